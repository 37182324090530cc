/*
 * Produces the application server summary widget. generateWidget builds one SQL statement with
 * getQuery, logs it, runs it through DBQueryUtil and returns the rows as widget data for the
 * appSummary page. The statement unions three per-device branches, for Exchange, domain
 * controllers and MSSQL hosts, and then groups them by application type.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.me.opmanager.server.reports.DataNotFoundException;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.calvodex.opmanager.server.util.DBQueryUtil;

import java.util.List;

public class AppServerSummary extends DefaultWidgetDataSource{

	@Override
	public WidgetResponse generateWidget(WidgetParams params)throws DataNotFoundException{
		WidgetResponse response = new WidgetResponse();
		// A null user name leaves out the business view filter, so every matching device is
		// counted.
		String query = getQuery(params.userName);
		OpManagerLogger.printLog(4, "WidgetID : " + params.reportID + " : " + params.name + " Widget Query : \n" + query);
		List siteWiseData = DBQueryUtil.getDataAsArrays(query, false, true);
		response.reportData =  siteWiseData;
		response.forward = "appSummary";
		return response;
	}

     private String getQuery(String userName) {
	    	// The outer query sums the per-device rows of each branch. PROBLEMATIC_DEVICES counts
	    	// each device with at least one severity-not-5 alarm once, so one device with 3 such
	    	// alarms adds 1.
	    	StringBuffer selQueryBuf = new StringBuffer("Select APPTYPE, SUM (ALARMCOUNT) as AlarmCount, COUNT(NAME) as DEVICES, SUM(CASE WHEN STATUS > 0 THEN 1 ELSE 0 END) as PROBLEMATIC_DEVICES from ");

	    	// Each branch emits one row per device with its application type label, the number of
	    	// matching alerts from the left join (0 when none match), and STATUS, the number of
	    	// those alerts whose severity is not 5.
	    	selQueryBuf.append("((Select 'Exchange' as APPTYPE, oo.NAME, COUNT(SOURCE) as ALARMCOUNT, SUM(CASE WHEN SEVERITY != 5 THEN 1 ELSE 0 END) as STATUS from OpManagerObject oo left join Alert a on a.source = oo.NAME and "
	    			+ "(a.ALARMCODE like 'Exchage_%' or a.ALARMCODE like 'EXCHANGE_%') ");
                      if (userName != null) {
                            selQueryBuf.append(OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("oo.NAME", userName));
                      }
                      // Exchange rows are limited to devices whose EXCHANGE column is not -1,
                      // within the Server and DomainController categories.
                      selQueryBuf.append(" WHERE oo.EXCHANGE != -1 and oo.CATEGORY in ('Server','DomainController') GROUP BY oo.NAME) UNION ");

	    	selQueryBuf.append("(Select 'Domain Controller' as APPTYPE, oo.NAME, COUNT(SOURCE) as ALARMCOUNT, SUM(CASE WHEN SEVERITY != 5 THEN 1 ELSE 0 END) as STATUS from OpManagerObject oo left join Alert a on a.source = oo.NAME and "
	    			+ "(a.ALARMCODE like 'AD_%') ");
                      if (userName != null) {
                     	 selQueryBuf.append(OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("oo.NAME", userName));
                      }
                      selQueryBuf.append(" WHERE oo.CATEGORY='DomainController' and oo.CATEGORY in ('Server','DomainController') GROUP BY oo.NAME) UNION ");

	    	selQueryBuf.append("(Select 'MSSQL' as APPTYPE, oo.NAME, COUNT(SOURCE) as ALARMCOUNT, SUM(CASE WHEN SEVERITY != 5 THEN 1 ELSE 0 END) as STATUS from OpManagerObject oo left join Alert a on a.source = oo.NAME and (a.ALARMCODE like 'MSSQL_%') ");
                      if (userName != null) {
                     	 selQueryBuf.append(OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("oo.NAME", userName));
                      }
	    	// MSSQL hosts are the devices named as a parent in NamedInstanceObject.
	    	selQueryBuf.append(" WHERE oo.NAME in (Select PARENTDEVICENAME from NamedInstanceObject) and oo.CATEGORY in ('Server','DomainController') GROUP BY oo.NAME)) as AppDevices GROUP BY APPTYPE");
	    	
	    	return selQueryBuf.toString();
	    }
}
