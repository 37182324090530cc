/*
 * Builds the data for a widget that counts devices by severity status. generateWidget looks up a
 * stored "viewName" value for the widget's report ID. It picks the all-devices query when none is
 * stored, or the network-only query when the value is "Network". It then runs the query and turns
 * each status/count row into a severity name, status and count triple for the "severitySummary"
 * view.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.reports.DataNotFoundException;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.opmanager.server.util.DBQueryUtil;

import java.util.ArrayList;
import java.util.List;

public class DeviceSeveritySummary extends DefaultWidgetDataSource {
	@Override
	public WidgetResponse generateWidget(WidgetParams params)
			throws DataNotFoundException {
		WidgetResponse response = new WidgetResponse();
		String query = null;
		// A null here also comes from a failed lookup, so a read error falls back to the query
		// over all devices.
		String viewName = getAddnlReportParamVal(params.reportID);
		if (viewName == null) {
			query = getQuery(params.userName);
		} else if ("Network".equals(viewName)) {
			query = getNetworkQuery(params.userName);
		}
		OpManagerLogger.printLog(4,
				"WidgetID : "+params.reportID + " : " + params.name + " Widget Query : \n" + query);

		List severityData = setAndGetSeverityNameManually(DBQueryUtil
				.getDataAsArrays(query, false, true));
		response.reportData = severityData;
		response.forward = "severitySummary";

		return response;
	}

	/**
	 * Matches on both the report ID and KEYCOLUMN "viewName". Returns VALUECOLUMN of the matching
	 * row, or null when no row exists or the read throws DataAccessException.
	 */
	private String getAddnlReportParamVal(Long reportID) {
		try {
			DataObject addnlParamsDO = DataAccess.get("AddnlReportParams", new Criteria(new Column("AddnlReportParams", "ID"), reportID, QueryConstants.EQUAL).and(new Column("AddnlReportParams", "KEYCOLUMN"), "viewName", QueryConstants.EQUAL));
			Row addnlParamRow = addnlParamsDO.getRow("AddnlReportParams");
			if (addnlParamRow == null) {
				return null;
			}
			return (String) addnlParamRow.get("VALUECOLUMN");
		} catch (DataAccessException dae) {
			dae.printStackTrace();
		}
		return null;
	}

	/**
	 * The inner join on name counts only devices present in both tables, giving one result row per
	 * status; a null user name skips the per-user filter.
	 */
	private String getQuery(String userName) {
		StringBuffer selQueryBuf = new StringBuffer();
		selQueryBuf.append("select mo.status,count(mo.name) from opmanagerobject oo inner join managedobject mo on mo.name=oo.name");
		if (userName != null) {
			selQueryBuf.append(OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("mo.NAME", userName));
		}
		selQueryBuf.append(" group by mo.status ");
		return selQueryBuf.toString();
	}
	
	private String getNetworkQuery(String userName) {
		StringBuffer selQueryBuf = new StringBuffer();
		selQueryBuf.append("select mo.status,count(mo.name) from opmanagerobject oo inner join managedobject mo on mo.name=oo.name");
		if (userName != null) {
			selQueryBuf.append(OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("mo.NAME", userName));
		}
		// The IN list is built from the categories listed under the "Network" classification, so
		// only devices of those categories are counted per status.
		selQueryBuf.append(" where oo.category in "+getFilterQuery("Network")+" group by mo.status");
		return selQueryBuf.toString();
	}
	
	private String getFilterQuery(String classification) {
		String filterVal = APIDBUtil.getInstance().getInCondtion(APIDBUtil.getInstance().getCategoryListForClassification(classification));
		return filterVal;
	}

	/**
	 * Reshapes each [status, count] row into [severity name, status, count]; for example ["2",
	 * "12"] becomes [getName(2), "2", "12"]. The status must parse as an int, or parseInt throws
	 * NumberFormatException.
	 */
	private List setAndGetSeverityNameManually(ArrayList<String[]> resultList) {
		List responseList = new ArrayList();
		for (String[] tempArr : resultList) {
			String[] newTempArr = new String[3];
			newTempArr[0] = SeverityInfo.getInstance().getName(Integer.parseInt(tempArr[0]));
			newTempArr[1] = tempArr[0];
			newTempArr[2] = tempArr[1];
			responseList.add(newTempArr);
		}
		return responseList;
	}
}
