/*
 * Changes only the sort clause of the inherited disk space utilisation query: range type 1 sorts
 * VAL ascending and type 2 descending, limited to showOnly rows on MySQL and PostgreSQL, while
 * other types sort by DisplayName.
 */
package com.adventnet.me.opmanager.server.reports;

public class LeastDiskSpaceUtilization extends DiskSpaceUtilization
{
    protected String getOrderBy(ReportParams params,String dbType)
    {
        if(dbType.equals("MYSQL")){
            switch(params.range.type){
                case 1:
                    return " order by VAL LIMIT 0, "+params.range.showOnly;//No i18N
                case 2:
                    return " order by VAL DESC LIMIT 0, "+params.range.showOnly;//No i18N
                default:
                    return " order by DisplayName ";//No i18N
            }
        }else if(dbType.equals("MSSQL")){
            // MSSQL gets only the ORDER BY with no row limit, and an unknown database type yields
            // an empty string with no ordering. With showOnly 5 on MySQL, type 1 gives LIMIT 0, 5.
            switch(params.range.type){
                case 1:
                    return " order by VAL ";//No i18N
                case 2:
                    return " order by VAL DESC ";//No i18N
                default:
                    return " order by DisplayName ";//No i18N
            }
        }else if(dbType.equals("POSTGRESQL")){
            switch(params.range.type){
                case 1:
                    return " order by VAL LIMIT "+params.range.showOnly+" OFFSET 0";//No i18N
                case 2:
                    return " order by VAL DESC LIMIT "+params.range.showOnly+" OFFSET 0";//No i18N
                default:
                    return " order by DisplayName ";//No i18N
            }
        }
        return "";
    }
}
