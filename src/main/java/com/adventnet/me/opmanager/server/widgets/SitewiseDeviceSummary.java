/*
 * Builds the per-site device summary widget: it picks one of five SQL texts by the report's saved
 * view, runs it and hands the rows to the sitewiseSummary page. Every query lists each Region-type
 * probe that has a RegionalServerInfo entry. Each probe is left-joined to its count of alerts
 * below severity 5, the number of distinct devices raising them and its device total, and the list
 * is ordered by probe display name. The four view queries add the same device filter to both count
 * subqueries. When a user name is given, every query appends the getQueryFilterIfBVUser fragment
 * to each subquery.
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

public class SitewiseDeviceSummary extends DefaultWidgetDataSource {
	@Override
	public WidgetResponse generateWidget(WidgetParams params) throws DataNotFoundException {
		WidgetResponse response = new WidgetResponse();
		String query = null;
		// The view comes from the AddnlReportParams row stored for this report. Null means no view
		// was saved or the lookup failed, and it selects the unfiltered query. A value other than
		// the four names below leaves query null.
		String viewName = getAddnlReportParamVal(params.reportID);
		if(viewName == null) {
			query = this.getQuery(params.userName);
		} else {
			if ("Servers".equals(viewName)) {
				query = this.getServersQuery(params.userName);
			} else if ("Network".equals(viewName)) {
				query = this.getNetworkQuery(params.userName);
			} else if ("Virtual".equals(viewName)) {
				query = this.getVirtualQuery(params.userName);
			} else if ("Storage".equals(viewName)) {
				query = this.getStorageQuery(params.userName);
			}
		}
		OpManagerLogger.printLog(4, "WidgetID : "+params.reportID + " : " + params.name + " Widget Query : \n"+query);
		// Rows come back as arrays in select-list order: PROBENAME, PROBEDISPLAYNAME, PROBEID,
		// SITEID, alertCount, TOTALDEVCOUNT, ERRDEV. Because the counts come from LEFT JOINs, a
		// probe with no alerts or no devices gets nulls in those columns, not zero.
		List siteWiseData = DBQueryUtil.getDataAsArrays(query, false, true);
		response.reportData = siteWiseData;
		response.forward = "sitewiseSummary";
		return response;
	}

	/**
	 * Looks up the row for this report ID whose KEYCOLUMN is 'viewName' and returns its
	 * VALUECOLUMN text. Returns null when no such row exists or when the read throws a
	 * DataAccessException, whose stack trace is printed.
	 */
	private String getAddnlReportParamVal(Long reportID) {
		try {
			DataObject addnlParamsDO = DataAccess.get("AddnlReportParams", new Criteria(new Column("AddnlReportParams", "ID"), reportID, QueryConstants.EQUAL).and(new Column("AddnlReportParams", "KEYCOLUMN"), "viewName", QueryConstants.EQUAL));
			Row addnlParamRow = addnlParamsDO.getRow("AddnlReportParams");
			if (addnlParamRow == null) {
				return null;
			}
			return (String)addnlParamRow.get("VALUECOLUMN");
		} catch (DataAccessException dae) {
			dae.printStackTrace();
		}
		return null;
	}

	/**
	 * Query over all devices. ProbeDetails takes MOID as PROBEID, and both count subqueries group
	 * ManagedObject rows by their PROBEID, so each device's counts land on its probe. alertCount
	 * counts every alert row below severity 5, while ERRDEV counts distinct alert sources: a probe
	 * with one device raising three such alerts shows alertCount 3 and ERRDEV 1.
	 */
	private String getQuery(String userName) {
		StringBuffer selQueryBuf = new StringBuffer();
		selQueryBuf.append("SELECT ProbeDetails.PROBENAME,ProbeDetails.PROBEDISPLAYNAME,ProbeDetails.PROBEID,ProbeDetails.SITEID,AlertDetails.alertCount,DeviceDetails.TOTALDEVCOUNT, AlertDetails.ERRDEV FROM (SELECT NAME as PROBENAME,DISPLAYNAME as PROBEDISPLAYNAME,STATUS,MOID as PROBEID,SITEID FROM ManagedObject WHERE TYPE='Region') as ProbeDetails INNER JOIN RegionalServerInfo on RegionalServerInfo.NAME=ProbeDetails.PROBENAME LEFT JOIN (SELECT mo.PROBEID, Count(Alert.ENTITY) as alertCount, Count(DISTINCT(Alert.SOURCE)) as ERRDEV from ManagedObject mo inner join OpManagerObject oo on oo.NAME=mo.NAME inner join Alert on oo.NAME=Alert.SOURCE ");
		if (userName != null) {
			// The filter text is spliced in after the joins and before the WHERE (or GROUP BY in
			// the second subquery), so the returned fragment has to read as SQL at that spot. It
			// is applied to each subquery separately so both counts cover the same devices.
			selQueryBuf.append(OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("oo.NAME", userName));
		}
		selQueryBuf.append("  where Alert.severity<5 GROUP BY mo.PROBEID) as AlertDetails on AlertDetails.PROBEID=ProbeDetails.PROBEID LEFT JOIN (SELECT ManagedObject.PROBEID,COUNT(ManagedObject.NAME) as TOTALDEVCOUNT FROM ManagedObject INNER JOIN OpManagerObject on OpManagerObject.NAME=ManagedObject.NAME ");
		if (userName != null) {
			selQueryBuf.append(OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("OpManagerObject.NAME", userName));
		}
		selQueryBuf.append("  GROUP BY ManagedObject.PROBEID) as DeviceDetails on DeviceDetails.PROBEID=ProbeDetails.PROBEID ORDER BY PROBEDISPLAYNAME");
		return selQueryBuf.toString();
	}

	/**
	 * Same shape as getQuery, with both subqueries limited to the Server and DomainController
	 * categories so the alert and device counts describe the same device set.
	 */
	private String getServersQuery(String userName) {
		StringBuffer selQueryBuf = new StringBuffer();
		selQueryBuf.append("SELECT ProbeDetails.PROBENAME,ProbeDetails.PROBEDISPLAYNAME,ProbeDetails.PROBEID,ProbeDetails.SITEID,AlertDetails.alertCount,DeviceDetails.TOTALDEVCOUNT, AlertDetails.ERRDEV FROM (SELECT NAME as PROBENAME,DISPLAYNAME as PROBEDISPLAYNAME,STATUS,MOID as PROBEID,SITEID FROM ManagedObject WHERE TYPE='Region') as ProbeDetails INNER JOIN RegionalServerInfo on RegionalServerInfo.NAME=ProbeDetails.PROBENAME LEFT JOIN (SELECT mo.PROBEID, Count(Alert.ENTITY) as alertCount, Count(DISTINCT(Alert.SOURCE)) as ERRDEV from ManagedObject mo inner join OpManagerObject oo on oo.NAME=mo.NAME inner join Alert on oo.NAME=Alert.SOURCE ");
		if (userName != null) {
			selQueryBuf.append(OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("oo.NAME", userName));
		}
		selQueryBuf.append("where oo.category in ('Server','DomainController') and Alert.SEVERITY<5 GROUP BY mo.PROBEID ) as AlertDetails on AlertDetails.PROBEID=ProbeDetails.PROBEID LEFT JOIN (SELECT ManagedObject.PROBEID,COUNT(ManagedObject.NAME) as TOTALDEVCOUNT FROM ManagedObject INNER JOIN OpManagerObject oo on oo.NAME=ManagedObject.NAME ");
		if (userName != null) {
			selQueryBuf.append(OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("oo.NAME", userName));
		}
		selQueryBuf.append(" where oo.category in ('Server','DomainController') GROUP BY ManagedObject.PROBEID) as DeviceDetails on DeviceDetails.PROBEID=ProbeDetails.PROBEID ORDER BY PROBEDISPLAYNAME");
		return selQueryBuf.toString();
	}

	/**
	 * Network view: the category list comes from getFilterQuery rather than a literal, and is
	 * fetched for each subquery so both use the same list.
	 */
	private String getNetworkQuery(String userName) {
		StringBuffer selQueryBuf = new StringBuffer();
		selQueryBuf.append("SELECT ProbeDetails.PROBENAME,ProbeDetails.PROBEDISPLAYNAME,ProbeDetails.PROBEID,ProbeDetails.SITEID,AlertDetails.alertCount,DeviceDetails.TOTALDEVCOUNT, AlertDetails.ERRDEV FROM (SELECT NAME as PROBENAME,DISPLAYNAME as PROBEDISPLAYNAME,STATUS,MOID as PROBEID,SITEID FROM ManagedObject WHERE TYPE='Region') as ProbeDetails INNER JOIN RegionalServerInfo on RegionalServerInfo.NAME=ProbeDetails.PROBENAME LEFT JOIN (SELECT mo.PROBEID, Count(Alert.ENTITY) as alertCount, Count(DISTINCT(Alert.SOURCE)) as ERRDEV from ManagedObject mo inner join OpManagerObject oo on oo.NAME=mo.NAME inner join Alert on oo.NAME=Alert.SOURCE  ");
		if (userName != null) {
			selQueryBuf.append(OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("oo.NAME", userName));
		}
		selQueryBuf.append(" where oo.category in " + getFilterQuery("Network") + " and Alert.SEVERITY<5 GROUP BY mo.PROBEID ) as AlertDetails on AlertDetails.PROBEID=ProbeDetails.PROBEID LEFT JOIN (SELECT ManagedObject.PROBEID,COUNT(ManagedObject.NAME) as TOTALDEVCOUNT FROM ManagedObject INNER JOIN OpManagerObject oo on oo.NAME=ManagedObject.NAME ");
		if (userName != null) {
			// This filter names oo.NAME, since the subquery aliases OpManagerObject as oo.
			selQueryBuf.append(OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("oo.NAME", userName));
		}
		selQueryBuf.append("  where oo.category in " + getFilterQuery("Network") + " GROUP BY ManagedObject.PROBEID) as DeviceDetails on DeviceDetails.PROBEID=ProbeDetails.PROBEID ORDER BY PROBEDISPLAYNAME");
		return selQueryBuf.toString();
	}

	/**
	 * Virtual view: keeps only devices whose virtualtype ends in '-VM', in both the alert and
	 * device subqueries.
	 */
	private String getVirtualQuery(String userName) {
		StringBuffer selQueryBuf = new StringBuffer();
		selQueryBuf.append("SELECT ProbeDetails.PROBENAME,ProbeDetails.PROBEDISPLAYNAME,ProbeDetails.PROBEID,ProbeDetails.SITEID,AlertDetails.alertCount,DeviceDetails.TOTALDEVCOUNT, AlertDetails.ERRDEV FROM (SELECT NAME as PROBENAME,DISPLAYNAME as PROBEDISPLAYNAME,STATUS,MOID as PROBEID,SITEID FROM ManagedObject WHERE TYPE='Region') as ProbeDetails INNER JOIN RegionalServerInfo on RegionalServerInfo.NAME=ProbeDetails.PROBENAME LEFT JOIN (SELECT mo.PROBEID, Count(Alert.ENTITY) as alertCount, Count(DISTINCT(Alert.SOURCE)) as ERRDEV from ManagedObject mo inner join OpManagerObject oo on oo.NAME=mo.NAME inner join Alert on oo.NAME=Alert.SOURCE ");
		if (userName != null) {
			selQueryBuf.append(OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("oo.NAME", userName));
		}
		selQueryBuf.append(" where oo.virtualtype like '%-VM' and Alert.SEVERITY<5 GROUP BY mo.PROBEID ) as AlertDetails on AlertDetails.PROBEID=ProbeDetails.PROBEID LEFT JOIN (SELECT ManagedObject.PROBEID,COUNT(ManagedObject.NAME) as TOTALDEVCOUNT FROM ManagedObject INNER JOIN OpManagerObject oo on oo.NAME=ManagedObject.NAME ");
		if (userName != null) {
			selQueryBuf.append(OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("oo.NAME", userName));
		}
		selQueryBuf.append(" where oo.virtualtype like '%-VM' GROUP BY ManagedObject.PROBEID) as DeviceDetails on DeviceDetails.PROBEID=ProbeDetails.PROBEID ORDER BY PROBEDISPLAYNAME");
		return selQueryBuf.toString();
	}

	/**
	 * Storage view, limited to the RAID, FCSwitch and TapeLibrary categories. Unlike the other
	 * views, it wraps the result in a GROUP BY over every selected column with HAVING
	 * TOTALDEVCOUNT > 0. A probe without storage devices gets a null count from the LEFT JOIN, and
	 * null > 0 is not true, so that probe is dropped.
	 */
	private String getStorageQuery(String userName) {
		StringBuffer selQueryBuf = new StringBuffer();
		selQueryBuf.append("SELECT ProbeDetails.PROBENAME,ProbeDetails.PROBEDISPLAYNAME,ProbeDetails.PROBEID,ProbeDetails.SITEID,AlertDetails.alertCount,DeviceDetails.TOTALDEVCOUNT, AlertDetails.ERRDEV FROM (SELECT NAME as PROBENAME,DISPLAYNAME as PROBEDISPLAYNAME,STATUS,MOID as PROBEID,SITEID FROM ManagedObject WHERE TYPE='Region') as ProbeDetails INNER JOIN RegionalServerInfo on RegionalServerInfo.NAME=ProbeDetails.PROBENAME LEFT JOIN (SELECT mo.PROBEID, Count(Alert.ENTITY) as alertCount, Count(DISTINCT(Alert.SOURCE)) as ERRDEV from ManagedObject mo inner join OpManagerObject on OpManagerObject.NAME=mo.NAME inner join Alert on mo.NAME=Alert.SOURCE");
		if (userName != null) {
			selQueryBuf.append(OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("OpManagerObject.NAME", userName));
		}
		selQueryBuf.append(" where OpManagerObject.category in ('RAID','FCSwitch','TapeLibrary') and Alert.SEVERITY<5 GROUP BY mo.PROBEID ) as AlertDetails on AlertDetails.PROBEID=ProbeDetails.PROBEID LEFT JOIN (SELECT ManagedObject.PROBEID,COUNT(ManagedObject.NAME) as TOTALDEVCOUNT FROM ManagedObject INNER JOIN OpManagerObject on OpManagerObject.NAME=ManagedObject.NAME");
		if (userName != null) {
			selQueryBuf.append(OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("OpManagerObject.NAME", userName));
		}
		selQueryBuf.append(" where OpManagerObject.category in ('RAID','FCSwitch','TapeLibrary') GROUP BY ManagedObject.PROBEID) as DeviceDetails on DeviceDetails.PROBEID=ProbeDetails.PROBEID GROUP BY ProbeDetails.PROBENAME,ProbeDetails.PROBEDISPLAYNAME,ProbeDetails.PROBEID,ProbeDetails.SITEID,AlertDetails.alertCount,DeviceDetails.TOTALDEVCOUNT, AlertDetails.ERRDEV HAVING DeviceDetails.TOTALDEVCOUNT > 0 ORDER BY PROBEDISPLAYNAME");
		return selQueryBuf.toString();
	}

	/**
	 * Turns the category list configured for a classification into IN-condition text; the callers
	 * place it directly after 'category in'.
	 */
	private String getFilterQuery(String classification) {
		String filterVal = APIDBUtil.getInstance().getInCondtion(APIDBUtil.getInstance().getCategoryListForClassification(classification));
		return filterVal;
	}
}
