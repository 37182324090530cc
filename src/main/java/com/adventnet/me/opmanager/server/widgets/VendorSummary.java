/*
 * Summarises devices per vendor: alerts below severity 5, distinct alerting devices, and device
 * totals. A stored "viewName" (Servers, Network or Storage) can narrow the summary to those device
 * categories. generateWidget reads that value, picks the matching query builder, runs the SQL and
 * forwards rows to "vendorSummary". Each builder joins VendorDetails to OpManagerObject and LEFT
 * JOINs two subqueries grouped by vendor id. When a user name is given, the user filter goes
 * inside those subqueries.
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

/**
 * Report for Vendors
 */
public class VendorSummary extends DefaultWidgetDataSource {


	public WidgetResponse generateWidget(WidgetParams params) throws DataNotFoundException {
		
		WidgetResponse response = new WidgetResponse();
		String query = null;
		// A missing view selects the unrestricted query; a stored value other than the three names
		// leaves query null.
		String viewName = getAddnlReportParamVal(params.reportID);
		if ( viewName == null) {
			query = getQuery(params.userName);
		} else if( "Servers".equals(viewName)) {
			query = getServersQuery(params.userName);
		} else if( "Network".equals(viewName)) {
			query = getNetworkQuery(params.userName);
		} else if( "Storage".equals(viewName)) {
			query = getStorageQuery(params.userName);
		}
		OpManagerLogger.printLog(4,"WidgetID : "+params.reportID +" : "+params.name+" Widget Query : \n"+query);		
		// Rows come back as arrays in select-list order; the storage view adds oo.category as a
		// fifth column.
		List siteWiseData = DBQueryUtil.getDataAsArrays(query, false, true);
		response.reportData = siteWiseData;
		response.forward = "vendorSummary";
		return response;
	}
	
	private String getAddnlReportParamVal(Long reportID) {
		try {
			// Only the row with KEYCOLUMN "viewName" for this id is read, so other keys stored
			// under the same id, such as groupBy, are ignored. A DataAccessException is treated as
			// no view.
			DataObject addnlParamsDO = DataAccess.get("AddnlReportParams", new Criteria(new Column("AddnlReportParams", "ID"), reportID, QueryConstants.EQUAL).and(new Column("AddnlReportParams","KEYCOLUMN"),"viewName",QueryConstants.EQUAL));
			Row addnlParamRow = addnlParamsDO.getRow("AddnlReportParams");
			if(addnlParamRow == null){
				return null;
			}
			return (String) addnlParamRow.get("VALUECOLUMN");
		}catch(DataAccessException dae){
			dae.printStackTrace();
			return null;	
		}
	}
	
	private String getQuery(String userName) {
		StringBuffer selQueryBuf = new StringBuffer();
		// DISTINCT applies to the whole selected row. The join yields one row per device, but the
		// other columns depend only on vendor id, so rows collapse to one per vendor.
		selQueryBuf.append("select distinct(vd.name),AlertDetails.alertCount,DeviceDetails.TOTALDEVCOUNT,AlertDetails.ERRDEV from VendorDetails vd inner join OpManagerObject oo on oo.vendorid=vd.vendorid LEFT JOIN "); 
		selQueryBuf.append("(SELECT OpManagerObject.vendorid, Count(Alert.ENTITY) as alertCount, Count(DISTINCT(Alert.SOURCE)) as ERRDEV from OpManagerObject inner join Alert on OpManagerObject.NAME=Alert.SOURCE ");
		if(userName != null) {
			selQueryBuf.append(OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("OpManagerObject.NAME", userName));
		}
		selQueryBuf.append(" where Alert.SEVERITY<5 "); 
		// LEFT JOIN keeps vendors without qualifying alerts, giving them null alertCount and
		// ERRDEV.
		selQueryBuf.append("GROUP BY OpManagerObject.vendorid) as AlertDetails on AlertDetails.vendorid=oo.vendorid LEFT JOIN "); 
		selQueryBuf.append("(SELECT OpManagerObject.vendorid,COUNT(OpManagerObject.NAME) as TOTALDEVCOUNT FROM OpManagerObject ");
		if(userName != null) {
			selQueryBuf.append(OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("OpManagerObject.NAME", userName));
		}
		selQueryBuf.append(" GROUP BY OpManagerObject.vendorid) as DeviceDetails on DeviceDetails.vendorid=oo.vendorid order by vd.name");
		return selQueryBuf.toString();
	}
	
	/**
	 * Network categories are not fixed here. They come from APIDBUtil for the "Network"
	 * classification, and the IN list is built three times per query.
	 */
	private String getNetworkQuery(String userName) {
		StringBuffer selQueryBuf = new StringBuffer();
		selQueryBuf.append("select distinct(vd.name),AlertDetails.alertCount,DeviceDetails.TOTALDEVCOUNT,AlertDetails.ERRDEV from VendorDetails vd inner join OpManagerObject oo on oo.vendorid=vd.vendorid LEFT JOIN "); 
		selQueryBuf.append("(SELECT OpManagerObject.vendorid, Count(Alert.ENTITY) as alertCount, Count(DISTINCT(Alert.SOURCE)) as ERRDEV from OpManagerObject inner join Alert on OpManagerObject.NAME=Alert.SOURCE ");
		if(userName != null) {
			selQueryBuf.append(OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("OpManagerObject.NAME", userName));
		}
		// The alert subquery uses the same category list, so alertCount and ERRDEV also cover only
		// network devices.
		selQueryBuf.append(" where Alert.SEVERITY<5 and OpManagerObject.category in "+getFilterQuery("Network")+" GROUP BY OpManagerObject.vendorid) as AlertDetails on AlertDetails.vendorid=oo.vendorid LEFT JOIN "); 
		selQueryBuf.append("(SELECT OpManagerObject.vendorid,COUNT(OpManagerObject.NAME) as TOTALDEVCOUNT FROM OpManagerObject  ");
		if(userName != null) {
			selQueryBuf.append(OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("OpManagerObject.NAME", userName));
		}
		// The outer category filter limits which vendors appear. The TOTALDEVCOUNT subquery here
		// uses the same category filter, so it counts only a vendor's network devices.
		selQueryBuf.append(" where OpManagerObject.category in "+getFilterQuery("Network")+" GROUP BY OpManagerObject.vendorid) as DeviceDetails on DeviceDetails.vendorid=oo.vendorid where oo.category in "+getFilterQuery("Network")+" order by vd.name");
		return selQueryBuf.toString();
	}
	
	private String getServersQuery(String userName) {
		StringBuffer selQueryBuf = new StringBuffer();
		selQueryBuf.append(" select distinct(vd.name),AlertDetails.alertCount,DeviceDetails.TOTALDEVCOUNT,AlertDetails.ERRDEV from VendorDetails vd inner join OpManagerObject oo on oo.vendorid=vd.vendorid LEFT JOIN "); 
		selQueryBuf.append("(SELECT OpManagerObject.vendorid, Count(Alert.ENTITY) as alertCount, Count(DISTINCT(Alert.SOURCE)) as ERRDEV from OpManagerObject inner join Alert on OpManagerObject.NAME=Alert.SOURCE ");
		if(userName != null) {
			selQueryBuf.append(OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("OpManagerObject.NAME", userName));
		}		
		// Categories are fixed to Server and DomainController in the alert subquery, the count
		// subquery and the outer query alike.
		selQueryBuf.append("  where Alert.SEVERITY<5 and OpManagerObject.category in ('Server','DomainController') GROUP BY OpManagerObject.vendorid) as AlertDetails on AlertDetails.vendorid=oo.vendorid LEFT JOIN "); 
		selQueryBuf.append("(SELECT OpManagerObject.vendorid,COUNT(OpManagerObject.NAME) as TOTALDEVCOUNT FROM OpManagerObject ");
		if(userName != null) {
			selQueryBuf.append(OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("OpManagerObject.NAME", userName));
		}
		selQueryBuf.append(" where OpManagerObject.CATEGORY in ('Server','DomainController') GROUP BY OpManagerObject.vendorid) as DeviceDetails on DeviceDetails.vendorid=oo.vendorid ");
		// The outer filter on oo.NAME limits the listed vendors to those that own devices visible
		// to the user.
		if(userName != null) {
			selQueryBuf.append(OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("oo.NAME", userName));
		}		
		selQueryBuf.append(" where oo.category in ('Server','DomainController') order by vd.name");
		return selQueryBuf.toString();
	}
	
	private String getStorageQuery(String userName) {
		StringBuffer selQueryBuf = new StringBuffer();
		// Selecting oo.category makes rows distinct per vendor and category. A vendor with both
		// RAID and FCSwitch devices returns two rows carrying the same counts.
		selQueryBuf.append("select distinct(vd.name),AlertDetails.alertCount,DeviceDetails.TOTALDEVCOUNT,AlertDetails.ERRDEV,oo.category from VendorDetails vd inner join OpManagerObject oo on oo.vendorid=vd.vendorid LEFT JOIN "); 
		selQueryBuf.append("(SELECT OpManagerObject.vendorid, Count(Alert.ENTITY) as alertCount, Count(DISTINCT(Alert.SOURCE)) as ERRDEV from OpManagerObject inner join Alert on OpManagerObject.NAME=Alert.SOURCE ");
		if(userName != null) {
			selQueryBuf.append(OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("OpManagerObject.NAME", userName));
		}
		selQueryBuf.append(" where Alert.SEVERITY<5 and OpManagerObject.category in('RAID','TapeLibrary','FCSwitch') GROUP BY OpManagerObject.vendorid) as AlertDetails on AlertDetails.vendorid=oo.vendorid LEFT JOIN "); 
		selQueryBuf.append("(SELECT OpManagerObject.vendorid,COUNT(OpManagerObject.NAME) as TOTALDEVCOUNT FROM OpManagerObject ");
		if(userName != null) {
			selQueryBuf.append(OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("OpManagerObject.NAME", userName));
		}
		selQueryBuf.append(" where OpManagerObject.category in('RAID','TapeLibrary','FCSwitch') GROUP BY OpManagerObject.vendorid) as DeviceDetails on DeviceDetails.vendorid=oo.vendorid ");
		if(userName != null) {
			selQueryBuf.append(OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("oo.NAME", userName));
		}		
		selQueryBuf.append(" where oo.category in('RAID','TapeLibrary','FCSwitch') order by vd.name");
		return selQueryBuf.toString();
	}
	
	/**
	 * The IN text from APIDBUtil is placed straight after "in" by the callers, so it has to be the
	 * full parenthesised list.
	 */
	private String getFilterQuery(String classification){
		String filterVal=APIDBUtil.getInstance().getInCondtion(APIDBUtil.getInstance().getCategoryListForClassification(classification));
		return filterVal;
	}
}
