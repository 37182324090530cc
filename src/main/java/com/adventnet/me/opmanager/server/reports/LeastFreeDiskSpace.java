/*
 * Supplies the sort clause for the inherited disk space query, so that range type 1 lists the
 * lowest FreeMB first and type 2 the highest, capped at showOnly rows on MySQL and PostgreSQL.
 */
package com.adventnet.me.opmanager.server.reports;

public class LeastFreeDiskSpace extends DiskSpaceReports
{
    protected String getOrderBy(ReportParams params,String dbType)
    {
        if(dbType.equals("MYSQL")){
            switch(params.range.type){
                case 1:
                    return " order by FreeMB LIMIT 0, "+params.range.showOnly;//No i18N
                case 2:
                    return " order by FreeMB DESC LIMIT 0, "+params.range.showOnly;//No i18N
                default:
                    return "";
            }
        }else if(dbType.equals("MSSQL")){
            switch(params.range.type){
                case 1:
                    return " order by FreeMB ";//No i18N
                case 2:
                    return " order by FreeMB DESC ";//No i18N
                default:
                    return "";
            }
        }else if(dbType.equals("POSTGRESQL")){
            // For PostgreSQL, showOnly 10 with type 1 gives "order by FreeMB LIMIT 10 OFFSET 0";
            // any other range type adds no ordering or limit at all.
            switch(params.range.type){
                case 1:
                    return " order by FreeMB LIMIT "+params.range.showOnly+" OFFSET 0";//No i18N
                case 2:
                    return " order by FreeMB DESC LIMIT "+params.range.showOnly+" OFFSET 0";//No i18N
                default:
                    return "";
            }
        }
        return "";
    }
}
