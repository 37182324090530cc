/*
 * Summarises virtual machines per managed object type. For each type it gives the count of alerts
 * below severity 5, the number of distinct alerting sources, and the total device count.
 * generateWidget builds the SQL in getQuery, runs it, and forwards the rows to the "vmOsSummary"
 * page. When a user name is given, the user filter is applied to both subqueries and to the outer
 * query.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.me.opmanager.server.reports.DataNotFoundException;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.calvodex.opmanager.server.util.DBQueryUtil;

import java.util.List;

/**
 * Summary of virtual machines by type
 */
public class VMOSSummary extends DefaultWidgetDataSource {


	public WidgetResponse generateWidget(WidgetParams params) throws DataNotFoundException {
		
		WidgetResponse response = new WidgetResponse();
		String query = getQuery(params.userName);
		OpManagerLogger.printLog(4,"WidgetID : "+params.reportID +" : "+params.name+" Widget Query : \n"+query);		
		// Each row is an array in select-list order: type, alertCount, TOTALDEVCOUNT, ERRDEV.
		List siteWiseData = DBQueryUtil.getDataAsArrays(query, false, true);
		response.reportData = siteWiseData;
		response.forward = "vmOsSummary";
		return response;
	}
	
	private String getQuery(String userName) {
		StringBuffer selQueryBuf = new StringBuffer();
		selQueryBuf.append("select distinct(mo.type),AlertDetails.alertCount,DeviceDetails.TOTALDEVCOUNT,AlertDetails.ERRDEV from ManagedObject mo inner join OpManagerObject oo on oo.name=mo.name LEFT JOIN "); 
		// alertCount counts alert rows per type, while ERRDEV counts distinct alert sources. For
		// example, three alerts on two devices give 3 and 2.
		selQueryBuf.append("(SELECT ManagedObject.type, Count(Alert.ENTITY) as alertCount, Count(DISTINCT(Alert.SOURCE)) as ERRDEV from ManagedObject inner join Alert on ManagedObject.NAME=Alert.SOURCE ");
		if(userName != null) {
			selQueryBuf.append(OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("ManagedObject.NAME", userName));
		}
		selQueryBuf.append("where Alert.SEVERITY<5 "); 
		// Joined with LEFT JOIN, so a VM type with no matching alerts still appears, with null
		// alert columns.
		selQueryBuf.append("GROUP BY ManagedObject.type) as AlertDetails on AlertDetails.type=mo.type LEFT JOIN ");
		selQueryBuf.append("(SELECT ManagedObject.type,COUNT(ManagedObject.NAME) as TOTALDEVCOUNT FROM ManagedObject INNER JOIN OpManagerObject on OpManagerObject.NAME=ManagedObject.NAME ");
		if(userName != null) {
			selQueryBuf.append(OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("ManagedObject.NAME", userName));
		}
		selQueryBuf.append("GROUP BY ManagedObject.type) as DeviceDetails on DeviceDetails.type=mo.type ");
		if(userName != null) {
			selQueryBuf.append(OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("mo.NAME", userName));
		}		
		// The virtualtype filter applies only to the outer rows. The subqueries are grouped by
		// type alone, so TOTALDEVCOUNT and the alert counts cover every object of a listed type.
		selQueryBuf.append(" where oo.virtualtype like '%-VM' order by mo.type");
		return selQueryBuf.toString();
	}
}
