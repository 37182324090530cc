/*
 * Builds and runs one SQL summary of devices grouped by type, giving for each type the number of
 * alerts with severity below 5 (alertCount), the number of distinct alert sources (ERRDEV) and the
 * total device count (TOTALDEVCOUNT). generateWidget reads the "viewName" value stored for the
 * widget's report ID and uses it to pick one of four query builders: all devices, Servers, Network
 * or Storage. Each builder LEFT JOINs a grouped alert subquery and a grouped device-count subquery
 * onto the device list by type. When a user name is given, each builder splices in the per-user
 * filter fragment. The rows go back unchanged for the "deviceTypeSummary" page.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.reports.DataNotFoundException;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.opmanager.server.util.DBQueryUtil;

import java.util.List;

public class DeviceTypeSummary extends DefaultWidgetDataSource
{
	@Override
	public WidgetResponse generateWidget(WidgetParams params) throws DataNotFoundException 
	{
		WidgetResponse response = new WidgetResponse();
		String query = null;
		// Null here, whether from a missing row or a failed lookup, selects the unfiltered
		// all-types query.
		String viewName = getAddnlReportParamVal(params.reportID);
		 if(viewName==null){
			 query = getQuery(params.userName);
		 }
		 else if("Servers".equals(viewName)){
			 query = getServersQuery(params.userName);
		 }
		 else if("Network".equals(viewName)){
			 query = getNetworkQuery(params.userName);  
		 }
		 else if("Storage".equals(viewName)){
			 query = getStorageQuery(params.userName);
		 }
		OpManagerLogger.printLog(4,"WidgetID : "+params.reportID +" : "+ params.name + " Widget Query : \n" + query);
		// Gives one row per device type, ordered by type; the list is stored in reportData as
		// returned.
		List siteWiseData = DBQueryUtil.getDataAsArrays(query,false,true);
		
		response.reportData = siteWiseData;
		response.forward="deviceTypeSummary";
		return response;
	}

	/**
	 * Looks up the AddnlReportParams row whose ID equals reportID and whose KEYCOLUMN is
	 * "viewName", and returns its VALUECOLUMN; returns null when no row matches or when
	 * DataAccessException is thrown, after printing its stack trace.
	 */
	private String getAddnlReportParamVal(Long reportID) {
		try
		{
			// 0 is the equality comparator
			DataObject addnlParamsDO = DataAccess.get("AddnlReportParams", new Criteria(new Column("AddnlReportParams","ID"), reportID, QueryConstants.EQUAL).and(new Column("AddnlReportParams","KEYCOLUMN"),"viewName",QueryConstants.EQUAL));
			Row addnlParamRow = addnlParamsDO.getRow("AddnlReportParams");
			if(addnlParamRow==null)		return null;
		    return (String)addnlParamRow.get("VALUECOLUMN");
		}
		catch(DataAccessException dae)
		{
			dae.printStackTrace();
		}
			return null;
	}
	/**
	 * Covers every type, with no category limit. Because both subqueries are LEFT JOINed, a type
	 * with no open alerts still appears, with null alertCount and ERRDEV. For example, a type with
	 * 3 devices, 2 of which have 4 alerts of severity below 5 between them, yields alertCount 4,
	 * ERRDEV 2 and TOTALDEVCOUNT 3.
	 */
	private String getQuery(String userName)
	{
		StringBuffer selQueryBuf = new StringBuffer();
		selQueryBuf.append("select distinct(mo.type),AlertDetails.alertCount,DeviceDetails.TOTALDEVCOUNT,AlertDetails.ERRDEV from ManagedObject mo inner join OpManagerObject oo on oo.name=mo.name LEFT JOIN (SELECT mo.type, Count(Alert.ENTITY) as alertCount, Count(DISTINCT(Alert.SOURCE)) as ERRDEV from ManagedObject mo inner join OpManagerObject oo on oo.NAME=mo.NAME inner join Alert on oo.NAME=Alert.SOURCE ");
		// The fragment from getQueryFilterIfBVUser is spliced in directly after the joins and
		// before the subquery's WHERE, so it has to fit at that point in the SQL.
		if(userName!=null){
			selQueryBuf.append(OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("oo.NAME", userName));
		}
		selQueryBuf.append(" where Alert.severity<5 GROUP BY mo.type) as AlertDetails on AlertDetails.type=mo.type LEFT JOIN (SELECT ManagedObject.type,COUNT(ManagedObject.NAME) as TOTALDEVCOUNT FROM ManagedObject INNER JOIN OpManagerObject on OpManagerObject.NAME=ManagedObject.NAME ");
		if(userName!=null){
			selQueryBuf.append(OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("OpManagerObject.NAME", userName));
		}
		selQueryBuf.append(" GROUP BY ManagedObject.type) as DeviceDetails on DeviceDetails.type=mo.type order by mo.type");	 
		return selQueryBuf.toString();
	} 
	/**
	 * The category list comes from getFilterQuery("Network") and is built twice: once for the
	 * alert subquery and once for the outer WHERE that limits which types are listed.
	 */
	private String getNetworkQuery(String userName){
		StringBuffer selQueryBuf = new StringBuffer();
		selQueryBuf.append("select distinct(mo.type),AlertDetails.alertCount,DeviceDetails.TOTALDEVCOUNT,AlertDetails.ERRDEV from ManagedObject mo inner join OpManagerObject oo on oo.name=mo.name LEFT JOIN (SELECT mo.type, Count(Alert.ENTITY) as alertCount, Count(DISTINCT(Alert.SOURCE)) as ERRDEV from ManagedObject mo inner join OpManagerObject oo on oo.NAME=mo.NAME inner join Alert on mo.NAME=Alert.SOURCE ");
		if(userName!=null){
			selQueryBuf.append(OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("oo.NAME", userName));
		}
		selQueryBuf.append(" where oo.category in "+getFilterQuery("Network") );
		selQueryBuf.append(" and Alert.severity<5 GROUP BY mo.type) as AlertDetails on AlertDetails.type=mo.type " +
						   "LEFT JOIN (SELECT ManagedObject.type,COUNT(ManagedObject.NAME) as TOTALDEVCOUNT FROM ManagedObject INNER JOIN OpManagerObject on OpManagerObject.NAME=ManagedObject.NAME ");
		if(userName!=null){
			selQueryBuf.append(OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("OpManagerObject.NAME", userName));
		}
		selQueryBuf.append(" GROUP BY ManagedObject.type) as DeviceDetails on DeviceDetails.type=mo.type" +
						   " where oo.category in "+getFilterQuery("Network") +" order by mo.type");
		return selQueryBuf.toString();
	}
	/**
	 * Servers use the fixed categories 'Server' and 'DomainController' in the alert subquery, the
	 * device-count subquery and the outer WHERE.
	 */
	private String getServersQuery(String userName){
		StringBuffer selQueryBuf = new StringBuffer();
		selQueryBuf.append("select distinct(mo.type),AlertDetails.alertCount,DeviceDetails.TOTALDEVCOUNT,AlertDetails.ERRDEV from ManagedObject mo inner join OpManagerObject oo on oo.name=mo.name LEFT JOIN (SELECT mo.type, Count(Alert.ENTITY) as alertCount, Count(DISTINCT(Alert.SOURCE)) as ERRDEV from ManagedObject mo inner join OpManagerObject oo on oo.NAME=mo.NAME inner join Alert on mo.NAME=Alert.SOURCE ");
		if(userName!=null){
			selQueryBuf.append(OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("oo.NAME", userName));
		}
		selQueryBuf.append(" where oo.category in ('Server','DomainController') and Alert.severity<5 GROUP BY mo.type) as AlertDetails on AlertDetails.type=mo.type " +
						   "LEFT JOIN (SELECT ManagedObject.type,COUNT(ManagedObject.NAME) as TOTALDEVCOUNT FROM ManagedObject INNER JOIN OpManagerObject on OpManagerObject.NAME=ManagedObject.NAME ");
		if(userName!=null){
			selQueryBuf.append(OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("OpManagerObject.NAME", userName));
		}
		selQueryBuf.append(" where OpManagerObject.CATEGORY in ('Server','DomainController') GROUP BY ManagedObject.type) as DeviceDetails on DeviceDetails.type=mo.type ");
				// The outer query here also gets the oo.NAME filter, placed after the last join
				// and before the outer WHERE.
				if(userName!=null){
					selQueryBuf.append(OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("oo.NAME", userName));
				}
						   selQueryBuf.append(
						   " where oo.category in ('Server','DomainController')" +
						   " order by mo.type");
		return selQueryBuf.toString();
	}
	
	/**
	 * Storage also selects oo.category as a fifth column. Because DISTINCT then applies to type
	 * and category together, a type present in two of the RAID, FCSwitch and TapeLibrary
	 * categories gives one row per category.
	 */
	private String getStorageQuery(String userName){
		StringBuffer selQueryBuf = new StringBuffer();
		selQueryBuf.append("select distinct(mo.type),AlertDetails.alertCount,DeviceDetails.TOTALDEVCOUNT,AlertDetails.ERRDEV,oo.category from ManagedObject mo inner join OpManagerObject oo on oo.name=mo.name " +
				"LEFT JOIN (SELECT mo.type, Count(Alert.ENTITY) as alertCount, Count(DISTINCT(Alert.SOURCE)) as ERRDEV from ManagedObject mo inner join OpManagerObject oo on oo.NAME=mo.NAME inner join Alert on mo.NAME=Alert.SOURCE");
		if(userName!=null){
			selQueryBuf.append(OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("oo.NAME", userName));
		}
		selQueryBuf.append(" where oo.category in ('RAID','FCSwitch','TapeLibrary') and Alert.severity<5 GROUP BY mo.type) as AlertDetails on AlertDetails.type=mo.type " +
						   "LEFT JOIN (SELECT ManagedObject.type,COUNT(ManagedObject.NAME) as TOTALDEVCOUNT FROM ManagedObject INNER JOIN OpManagerObject oo on oo.NAME=ManagedObject.NAME ");
		if(userName!=null){
			selQueryBuf.append(OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("oo.NAME", userName));
		}
		selQueryBuf.append(" where oo.category in('RAID','TapeLibrary','FCSwitch') GROUP BY ManagedObject.type) as DeviceDetails on DeviceDetails.type=mo.type");
		if(userName!=null){
			selQueryBuf.append(OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("oo.NAME", userName));
		}
		selQueryBuf.append(" where oo.category in ('RAID','FCSwitch','TapeLibrary') order by mo.type");
		return selQueryBuf.toString();
	}
	
	
	/**
	 * Resolves the categories for a classification and turns them into an IN condition via
	 * getInCondtion; callers append it right after "in", so the string has to carry its own
	 * parentheses.
	 */
	private String getFilterQuery(String classification)
	    {
	        String categoryList = APIDBUtil.getInstance().getCategoryListForClassification(classification);
	        String filterVal = APIDBUtil.getInstance().getInCondtion(categoryList);
	        return filterVal;
	    }
}
