/*
 * Makes the disk space report rank disks by their FreeMB column. range.type 1 puts the most free
 * space first and type 2 the least, limited to showOnly rows on MySQL and PostgreSQL. MSSQL gets
 * only the sort.
 */
package com.adventnet.me.opmanager.server.reports;

public class MostFreeDiskSpace extends DiskSpaceReports
{
	protected String getOrderBy(ReportParams params,String dbType)
	{
		if(dbType.equals("MYSQL") )
		{
				switch(params.range.type){
					case 1:
						return " order by FreeMB DESC LIMIT 0, "+params.range.showOnly;
					case 2:
						return " order by FreeMB LIMIT 0, "+params.range.showOnly;
					// With no range type, or on any other database, an empty clause leaves the
					// rows unsorted.
					default: 
						return "";
				}
		}
		else if(dbType.equals("MSSQL"))
                {
                	switch(params.range.type){
                        	case 1:
                               		return " order by FreeMB DESC ";
                        	case 2:
                                	return " order by FreeMB ";
				default:
				return "";
                   	}
                }
		else if(dbType.equals("POSTGRESQL"))
		{
			switch(params.range.type){
                               case 1:
                                       return " order by FreeMB DESC LIMIT "+params.range.showOnly+" OFFSET 0";
                               case 2:
                                       return " order by FreeMB LIMIT "+params.range.showOnly+" OFFSET 0";
                               default:
                                       return "";
                        }
			
			
		}
		return "";
	}
}
