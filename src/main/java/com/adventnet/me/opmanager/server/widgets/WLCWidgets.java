/*
 * Supplies data for the wireless LAN controller dashboard widgets by building joined, grouped
 * queries over the AP, SSID and polled-data tables and turning each result row into a Properties
 * map. generateWidget picks a helper by widget name. The summary covers every controller from
 * WLCAPIUtil, while the other four widgets first resolve their configured device through
 * getDeviceName and get an empty list unless that name is in the controller list. showEdit and
 * saveEdit read and write each widget's device selection, plus the SSID for the AP client count
 * widget. The query helpers open their own connection, close it in finally and print any error.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.server.reports.DataNotFoundException;
import com.adventnet.me.opmanager.server.reports.ReportParams;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.wireless.api.WLCAPIUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Widget data source for the wireless LAN controller widgets (WLC summary,
 * AP / SSID client counts, AP traffic usage and SSID AP counts).
 */
public class WLCWidgets extends DefaultWidgetDataSource {

	/**
	 * Forward name set on a response only when generateWidget gets through its switch without an
	 * exception.
	 */
	protected String widgetForward = "WLCWidget";
	
	/**
	 * Resolves the device chosen for a widget association by joining ManagedObject on MOID with
	 * the widget's selection table. The AP client count widget keeps its choice in
	 * ReportDefaultSSID and every other widget in WidgetMOIDDetails. Returns deviceName
	 * (DISPLAYNAME) and moName (NAME). When no row matches, the Properties stays empty, so callers
	 * read null for both keys and the query helpers then return empty lists.
	 */
	public Properties getDeviceName(long reportId, String widgetName) throws DataAccessException{
		Properties deviceProps = new Properties();
		String moidTable = "WidgetMOIDDetails";
		if("widget.name.APClientCount".equals(widgetName)) {
		    moidTable = "ReportDefaultSSID";
		}
		SelectQuery sq = new SelectQueryImpl(new Table("ManagedObject"));
		sq.addSelectColumn(new Column("ManagedObject","*"));
		sq.addJoin(new Join("ManagedObject",moidTable,new Criteria(new Column("ManagedObject", "MOID"), new Column(moidTable, "MOID"), QueryConstants.EQUAL),Join.INNER_JOIN));
		sq.setCriteria(new Criteria(new Column(moidTable, "ID"), reportId, QueryConstants.EQUAL));
		// getRow gives the first matching ManagedObject row; with one selection row per ID, that
		// is the selected device.
		Row row = DataAccess.get(sq).getRow("ManagedObject");
		if (row != null){
		    deviceProps.setProperty("deviceName", (String)row.get("DISPLAYNAME"));
		    deviceProps.setProperty("moName", (String)row.get("NAME"));
		}
		return deviceProps ;
	}

	/**
	 * Returns false only when the association's selected device is not found under the
	 * user-specific filter, or when any lookup throws. WidgetMOIDDetails is checked first and
	 * ReportDefaultSSID second. An ID present in neither, such as a summary widget with no device,
	 * is allowed. A null result from executeQuery is read as the device being outside the user's
	 * view.
	 */
	@Override
	public boolean checkUserAccess(Long widgetAssocID, String userName) {
		try {
			Row idRow = DataAccess.get("WidgetMOIDDetails",new Criteria(new Column("WidgetMOIDDetails", "ID"), widgetAssocID, QueryConstants.EQUAL)).getRow("WidgetMOIDDetails");
			if(idRow == null){
			    idRow = DataAccess.get("ReportDefaultSSID",new Criteria(new Column("ReportDefaultSSID", "ID"), widgetAssocID, QueryConstants.EQUAL)).getRow("ReportDefaultSSID");
			}
			// The filter text for the user is concatenated directly ahead of the MOID condition,
			// so the two form a single WHERE clause on the ManagedObject query.
			if(idRow != null && OpManagerDBUtil.getInstance().executeQuery("select * from ManagedObject mo "+OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("mo.NAME", userName)+"AND mo.MOID="+idRow.get("MOID").toString()) == null){
				return false;
			}
		} catch (Exception e) {
			return false;
		}
		return true;
	}
	
	/**
	 * The controller list is fetched once and passed to every helper. The summary uses it as an IN
	 * list; the other helpers use it as a membership check on the configured device. displayName
	 * is added only when rows came back, and for the AP client count widget it also needs an SSID,
	 * giving text such as "ap-ctrl - guest". An unknown widget name leaves reportData as an empty
	 * list.
	 */
	@Override
	public WidgetResponse generateWidget(WidgetParams params) throws DataNotFoundException {
		WidgetResponse response = new WidgetResponse();
		List<String> wlcList = WLCAPIUtil.getInstance().getAllWLCMoNames();
		List<Properties> responseData = new ArrayList<Properties>();
		Properties deviceProps;
		response.additionalRespData = new HashMap<String, String>();
		try {
			switch(params.widgetName) {
				case "widget.name.WLCSummary":
					responseData = getWLCSummary(params, wlcList);
					break;
				case "widget.name.APClientCount":
					deviceProps = getDeviceName(params.reportID, params.widgetName);
					responseData = getAPClientCount(params,deviceProps.getProperty("moName"), wlcList);
					if(!responseData.isEmpty() && params.ssidName != null){
						response.additionalRespData.put("displayName", deviceProps.getProperty("deviceName")+" - "+params.ssidName); 
					}
					break;
				case "widget.name.ssidclientcount":
					deviceProps = getDeviceName(params.reportID, params.widgetName);
					responseData = getSSIDClientCount(params,deviceProps.getProperty("moName"), wlcList);
					if(!responseData.isEmpty()) {
						response.additionalRespData.put("displayName", deviceProps.getProperty("deviceName")); 
					}
					break;
				case "widget.name.APTrafficUsage":
					deviceProps = getDeviceName(params.reportID, params.widgetName);
					responseData = getAPTrafficUsage(params,deviceProps.getProperty("moName"), wlcList);
					if(!responseData.isEmpty()) {
						response.additionalRespData.put("displayName", deviceProps.getProperty("deviceName")); 
					}
					break;
				case "widget.name.ssidApcount":
					deviceProps = getDeviceName(params.reportID, params.widgetName);
					responseData = getSSIDAPCount(deviceProps.getProperty("moName"), wlcList);
					if(!responseData.isEmpty()) {
						response.additionalRespData.put("displayName", deviceProps.getProperty("deviceName")); 
					}
					break;
			}
			response.reportData = responseData;
			response.forward = widgetForward;
		}catch(Exception dae){
			dae.printStackTrace();
		}
		return response;
	}

	/**
	 * Counts distinct APs (PARENTOBJ) per SSID name for one controller, with the most APs first
	 * and no range limit. The inner join drops APs with no SSID rows. Example: AP1 and AP2 both
	 * serve "guest" and AP2 also serves "corp", giving rows guest=2 then corp=1.
	 */
	public List<Properties> getSSIDAPCount(String moName, List<String> wlcList) {
		List<Properties> toRetVect = new ArrayList<Properties>();
		Connection con = null;
		DataSet ds = null;
		try {
			// Returns before any connection is opened when the name is null, blank or not a known
			// controller; the same guard opens the other per-device helpers.
			if(moName == null || "".equals(moName.trim()) || !wlcList.contains(moName)) {
				return toRetVect;
			}
			RelationalAPI relAPI = RelationalAPI.getInstance();
			SelectQuery sq = new SelectQueryImpl(new Table("APDetails"));
			Column apCount = new Column("WLCAPSSIDDetails", "PARENTOBJ").distinct().count();
			apCount.setColumnAlias("APCOUNT");
			sq.addSelectColumn(apCount);
			Column ssidName = new Column("WLCAPSSIDDetails", "SSIDNAME");
			sq.addSelectColumn(ssidName);
			sq.addJoin(new Join("APDetails", "WLCAPSSIDDetails", new String[] { "NAME" }, new String[]{"PARENTOBJ"}, Join.INNER_JOIN));
			sq.setCriteria(new Criteria(new Column("APDetails", "REPORTSERVER"), moName,QueryConstants.EQUAL));
			List<Column> groupByColumns = new ArrayList<Column>();
			groupByColumns.add(ssidName);
			GroupByClause groupBy = new GroupByClause(groupByColumns);
			sq.setGroupByClause(groupBy);
			sq.addSortColumn(new SortColumn(apCount,false));
			
			con = relAPI.getConnection();
			ds = relAPI.executeQuery(sq, con);
			while (ds.next()) {
				Properties rowData = new Properties();
				String ssid = ds.getAsString("SSIDNAME");
				// Rows whose SSID name is null group together and are labelled NONE. wasNull
				// refers to the column read last, so it must directly follow the SSIDNAME read.
				if(ds.wasNull()){
					ssid = "NONE";
				}
				rowData.setProperty("SSIDName", ssid);							
				rowData.setProperty("APCount",ds.getAsString("APCOUNT"));
				toRetVect.add(rowData);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if(ds != null){
					ds.close();
				}
				if (null != con) {
					con.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return toRetVect;
	}

	/**
	 * Sums TOTALBYTES from WLCSSIDLastPolledData per AP, matching the polled AGENT to the AP name,
	 * for APs whose REPORTSERVER is this controller. Each sum is formatted with
	 * getFormattedIfSpeed plus a Bps suffix. getOrderBy may add a top or bottom sort on the sum
	 * and a row limit. The ascending display-name sort added after it only breaks ties, or is the
	 * sole order when no range type applies.
	 */
	public List<Properties> getAPTrafficUsage(ReportParams params, String moName, List<String> wlcList) throws DataNotFoundException {
		List<Properties> toRetVect = new ArrayList<Properties>();
		Connection con = null;
		DataSet ds = null;
		try {
			if(moName == null || "".equals(moName.trim()) || !wlcList.contains(moName)) {
				return toRetVect;
			}
			RelationalAPI relAPI = RelationalAPI.getInstance();
			SelectQuery sq = new SelectQueryImpl(new Table("APDetails"));
			Column totalBytes = new Column("WLCSSIDLastPolledData", "TOTALBYTES").summation();
			totalBytes.setColumnAlias("TOTALBYTES");
			sq.addSelectColumn(totalBytes);
			Column apMOName = new Column("APDetails", "NAME","APMONAME");
			sq.addSelectColumn(apMOName);
			Column apName = new Column("ManagedObject", "DISPLAYNAME","APNAME");
			sq.addSelectColumn(apName);
			
			Column advanceMonitoring = new Column("APDetails", "ADVANCEMONITORING");
			sq.addSelectColumn(advanceMonitoring);
			
			sq.addJoin(new Join("APDetails", "WLCSSIDLastPolledData", new Criteria(new Column("APDetails", "NAME"), new Column("WLCSSIDLastPolledData", "AGENT"),QueryConstants.EQUAL), Join.INNER_JOIN));
			// Joining ManagedObject by NAME supplies the AP display name; APs with no
			// ManagedObject row are left out.
			sq.addJoin(new Join("APDetails", "ManagedObject", new String[] { "NAME" }, new String[]{"NAME"}, Join.INNER_JOIN));
			sq.setCriteria(new Criteria(new Column("APDetails", "REPORTSERVER"), moName,QueryConstants.EQUAL));
			List<Column> groupByColumns = new ArrayList<Column>();
			// ADVANCEMONITORING is grouped along with the names because every non-aggregated
			// select column has to appear in the GROUP BY.
			groupByColumns.add(apName);
			groupByColumns.add(apMOName);
			groupByColumns.add(advanceMonitoring);
			
			GroupByClause groupBy = new GroupByClause(groupByColumns);
			sq.setGroupByClause(groupBy);
			sq = getOrderBy(params,sq,totalBytes);
			sq.addSortColumn(new SortColumn(apName,true));

			con = relAPI.getConnection();
			ds = relAPI.executeQuery(sq, con);
			while (ds.next()) {
				Properties rowData = new Properties();
				rowData.setProperty("displayName", ds.getAsString("APNAME"));
				rowData.setProperty("apName", ds.getAsString("APMONAME"));
				rowData.setProperty("advanceMonitoringEnabled", ds.getAsString("ADVANCEMONITORING"));
				rowData.setProperty("Usage",OpManagerUtil.getInstance().getFormattedIfSpeed(ds.getAsLong("TOTALBYTES")) + "Bps");
				
				
				toRetVect.add(rowData);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if(ds != null){
					ds.close();
				}
				if (null != con) {
					con.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return toRetVect;
	}
	
	/**
	 * Sums CLIENTCOUNT per AP for one SSID on one controller. Polled rows are tied to SSID details
	 * on both AGENT=PARENTOBJ and INSTANCE, so each count belongs only to the SSID of that
	 * instance, and the SSIDNAME filter keeps just those rows. Example: AP1 has instance 1 on
	 * guest with 5 clients and instance 2 on corp with 3 clients; for ssidName guest, AP1 shows
	 * ClientCount 5.
	 */
	public List<Properties> getAPClientCount(ReportParams params, String wlcMOName, List<String> wlcList) throws DataNotFoundException {
		List<Properties> toRetVect = new ArrayList<Properties>();
		Connection con = null;
		DataSet ds = null;
		try {
			if(wlcMOName == null || "".equals(wlcMOName.trim()) || !wlcList.contains(wlcMOName)) {
				return toRetVect;
			}
			RelationalAPI relAPI = RelationalAPI.getInstance();
			SelectQuery sq = new SelectQueryImpl(new Table("APDetails"));
			Column clientCount = new Column("WLCSSIDLastPolledData", "CLIENTCOUNT").summation();
			clientCount.setColumnAlias("CLIENTCOUNT");
			sq.addSelectColumn(clientCount);
			// The AP identifier is read from PARENTOBJ, which the join chain makes equal to
			// APDetails.NAME.
			Column apMOName = new Column("WLCAPSSIDDetails", "PARENTOBJ","APMONAME");
			sq.addSelectColumn(apMOName);
			Column apName = new Column("ManagedObject", "DISPLAYNAME","APNAME");
			sq.addSelectColumn(apName);

			Column advanceMonitoring = new Column("APDetails", "ADVANCEMONITORING");
			sq.addSelectColumn(advanceMonitoring);
			

			sq.addJoin(new Join("APDetails", "WLCSSIDLastPolledData",new String[] {"NAME"}, new String[]{"AGENT"}, Join.INNER_JOIN));
			Criteria crit = new Criteria(new Column("WLCSSIDLastPolledData", "AGENT"), new Column("WLCAPSSIDDetails", "PARENTOBJ"), QueryConstants.EQUAL);
			crit = crit.and(new Criteria(new Column("WLCSSIDLastPolledData", "INSTANCE"), new Column("WLCAPSSIDDetails", "INSTANCE"), QueryConstants.EQUAL));
			sq.addJoin(new Join("WLCSSIDLastPolledData", "WLCAPSSIDDetails", crit, Join.INNER_JOIN));
			sq.addJoin(new Join("APDetails", "ManagedObject", new String[] { "NAME" }, new String[]{"NAME"}, Join.INNER_JOIN));
			// Both conditions are combined, so APs of the controller that do not carry the
			// requested SSID drop out.
			sq.setCriteria(new Criteria(new Column("APDetails", "REPORTSERVER"), wlcMOName,QueryConstants.EQUAL).and(new Criteria(new Column("WLCAPSSIDDetails", "SSIDNAME"), params.ssidName,QueryConstants.EQUAL)));
			
			List<Column> groupByColumns = new ArrayList<Column>();
			groupByColumns.add(apName);
			groupByColumns.add(apMOName);
			groupByColumns.add(advanceMonitoring);
			
			GroupByClause groupBy = new GroupByClause(groupByColumns);
			sq.setGroupByClause(groupBy);
			sq = getOrderBy(params,sq,clientCount);
			sq.addSortColumn(new SortColumn(apName,true));

			con = relAPI.getConnection();
			ds = relAPI.executeQuery(sq, con);
			while (ds.next()) {
				Properties rowData = new Properties();
				rowData.setProperty("apName", ds.getAsString("APMONAME"));
				rowData.setProperty("displayName", ds.getAsString("APNAME"));
				rowData.setProperty("advanceMonitoringEnabled", ds.getAsString("ADVANCEMONITORING"));
				rowData.setProperty("ClientCount",ds.getAsString("CLIENTCOUNT"));
				toRetVect.add(rowData);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if(ds != null){
					ds.close();
				}
				if (null != con) {
					con.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return toRetVect;
	}
	
	/**
	 * Sums client counts per SSID across all APs of the controller, using the same AGENT plus
	 * INSTANCE match as the AP client count. Example: guest with 5 clients on AP1 and 4 on AP2
	 * gives guest=9. There is no ManagedObject join, so APs without one still count. SSID name
	 * ascending is the secondary sort after any getOrderBy sort.
	 */
	public List<Properties> getSSIDClientCount(ReportParams params, String moName, List<String> wlcList) throws DataNotFoundException {
		List<Properties> toRetVect = new ArrayList<Properties>();
		Connection con = null;
		DataSet ds = null;
		try {
			if(moName == null || "".equals(moName.trim()) || !wlcList.contains(moName)) {
				return toRetVect;
			}
			RelationalAPI relAPI = RelationalAPI.getInstance();
			SelectQuery sq = new SelectQueryImpl(new Table("APDetails"));
			Column clientCount = new Column("WLCSSIDLastPolledData", "CLIENTCOUNT").summation();
			clientCount.setColumnAlias("CLIENTCOUNT");
			sq.addSelectColumn(clientCount);
			Column ssidName = new Column("WLCAPSSIDDetails", "SSIDNAME");
			sq.addSelectColumn(ssidName);
			sq.addJoin(new Join("APDetails", "WLCSSIDLastPolledData",new String[] {"NAME"}, new String[]{"AGENT"}, Join.INNER_JOIN));
			Criteria crit = new Criteria(new Column("WLCSSIDLastPolledData", "AGENT"), new Column("WLCAPSSIDDetails", "PARENTOBJ"), QueryConstants.EQUAL);
			crit = crit.and(new Criteria(new Column("WLCSSIDLastPolledData", "INSTANCE"), new Column("WLCAPSSIDDetails", "INSTANCE"), QueryConstants.EQUAL));
			sq.addJoin(new Join("WLCSSIDLastPolledData", "WLCAPSSIDDetails", crit, Join.INNER_JOIN));
			sq.setCriteria(new Criteria(new Column("APDetails", "REPORTSERVER"), moName,QueryConstants.EQUAL));
			List<Column> groupByColumns = new ArrayList<Column>();
			groupByColumns.add(ssidName);
			GroupByClause groupBy = new GroupByClause(groupByColumns);
			sq.setGroupByClause(groupBy);
			sq = getOrderBy(params,sq,clientCount);
			sq.addSortColumn(new SortColumn(ssidName,true));

			con = relAPI.getConnection();
			ds = relAPI.executeQuery(sq, con);
			while (ds.next()) {
				Properties rowData = new Properties();
				String ssid = ds.getAsString("SSIDNAME");
				if(ds.wasNull()){
					ssid = "NONE";
				}
				rowData.setProperty("displayName", ssid);
				rowData.setProperty("ClientCount",ds.getAsString("CLIENTCOUNT"));
				toRetVect.add(rowData);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if(ds != null){
					ds.close();
				}
				if (null != con) {
					con.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return toRetVect;
	}
	
	
	/**
	 * Produces one row per controller in wlcList, with the total client count, distinct AP count
	 * and distinct SSID count, sorted by display name with no range. The left joins keep APs that
	 * have no SSID or polled rows. Such a controller still counts its APs, while the SQL COUNT of
	 * only nulls gives 0 and the SUM gives null, which getCountValue shows as NA. A controller
	 * with no AP rows produces no row.
	 */
	public List<Properties> getWLCSummary(ReportParams params, List<String> wlcList) throws DataNotFoundException {
		List<Properties> toRetVect = new ArrayList<Properties>();
		Connection con = null;
		DataSet ds = null;
		try {
			RelationalAPI relAPI = RelationalAPI.getInstance();
			SelectQuery sq = new SelectQueryImpl(new Table("APDetails"));
			Column clientCount = new Column("WLCSSIDLastPolledData", "CLIENTCOUNT").summation();
			clientCount.setColumnAlias("CLIENTCOUNT");
			sq.addSelectColumn(clientCount);
			Column apCount = new Column("APDetails", "NAME").distinct().count();
			apCount.setColumnAlias("APCOUNT");
			sq.addSelectColumn(apCount);
			Column ssidName = new Column("WLCAPSSIDDetails", "SSIDNAME").distinct().count();
			ssidName.setColumnAlias("SSIDCOUNT");
			sq.addSelectColumn(ssidName);
			
			Column wlcMOName = new Column("APDetails", "REPORTSERVER","WLCMONAME");
			sq.addSelectColumn(wlcMOName);
			Column wlcName = new Column("ManagedObject", "DISPLAYNAME");
			sq.addSelectColumn(wlcName);
			
			sq.addJoin(new Join("APDetails", "WLCAPSSIDDetails",new String[] {"NAME"}, new String[]{"PARENTOBJ"}, Join.LEFT_JOIN));
			// Matching on INSTANCE as well as the AP name stops each polled client count from
			// being repeated for every SSID of the same AP.
			Criteria crit = new Criteria(new Column("WLCAPSSIDDetails", "PARENTOBJ"), new Column("WLCSSIDLastPolledData", "AGENT"), QueryConstants.EQUAL);
			crit = crit.and(new Criteria(new Column("WLCAPSSIDDetails", "INSTANCE"), new Column("WLCSSIDLastPolledData", "INSTANCE"), QueryConstants.EQUAL));
			sq.addJoin(new Join("WLCAPSSIDDetails", "WLCSSIDLastPolledData", crit, Join.LEFT_JOIN));
			// The inner join on REPORTSERVER takes the controller's own display name, not the
			// AP's, for grouping and sorting.
			sq.addJoin(new Join("APDetails", "ManagedObject", new String[] { "REPORTSERVER" }, new String[]{"NAME"}, Join.INNER_JOIN));
			
			sq.setCriteria(new Criteria(new Column("APDetails", "REPORTSERVER"), wlcList.toArray(),QueryConstants.IN));
			List<Column> groupByColumns = new ArrayList<Column>();
			groupByColumns.add(wlcName);
			groupByColumns.add(wlcMOName);
			GroupByClause groupBy = new GroupByClause(groupByColumns);
			sq.setGroupByClause(groupBy);
			sq.addSortColumn(new SortColumn(wlcName,true));

			con = relAPI.getConnection();
			ds = relAPI.executeQuery(sq, con);
			while (ds.next()) {
				Properties rowData = new Properties();
				// Places the association ID on the request for the widget view; it is set again on
				// every row with the same value.
				params.request.setAttribute("assocID", params.reportID);
				rowData.setProperty("name", ds.getAsString("WLCMONAME"));				
				rowData.setProperty("displayName", ds.getAsString("DISPLAYNAME"));				
				rowData.setProperty("SSIDCount",getCountValue(ds.getAsString("SSIDCOUNT")));
				rowData.setProperty("APCount",getCountValue( ds.getAsString("APCOUNT")));
				rowData.setProperty("ClientCount",getCountValue(ds.getAsString("CLIENTCOUNT")));
				toRetVect.add(rowData);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if(ds != null){
					ds.close();
				}
				if (null != con) {
					con.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return toRetVect;
	}
	
	/**
	 * Turns a null aggregate into "NA" so the widget shows text instead of a missing property.
	 * Every other value, including "0", passes through unchanged.
	 */
	static String getCountValue(String value){
		if(value == null){
			value = "NA";
		}
		return value;
	}
	
	/**
	 * Returns SelectQuery after adding range values
	 * @param params reportParams
	 * @param sq selectQuery
	 * @param sortColumn SelectColumn on which selectQuery need to be sorted
	 * @return SelectQuery 
	 */
	public SelectQuery getOrderBy(ReportParams params, SelectQuery sq, Column sortColumn) {
		// Range type 1 sorts the metric descending and type 2 ascending, and both keep rows
		// starting at 1 up to showOnly. Example: type 1 with showOnly 10 gives the ten busiest
		// APs. Any other type adds neither sort nor limit. The same query object is changed and
		// returned, so callers' later sort columns rank below this one.
		switch (params.range.type) {
		case 1:
			sq.addSortColumn(new SortColumn(sortColumn,false));
			sq.setRange(new Range(1, params.range.showOnly));
			break;
		case 2:
			sq.addSortColumn(new SortColumn(sortColumn,true));
			sq.setRange(new Range(1, params.range.showOnly));
			break;
		}
		return sq;
	}
	
	/**
	 * Sets server list to edit widget page and all other required data from dataobject to request.
	 */
	@Override
	public EditWidgetResponse showEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response, EditWidgetResponse widgetResponse) throws WidgetException {
		// The summary widget has no device choice, so only the other widgets get the device map,
		// the saved time range and the current selection. The device map is limited by the
		// customer user name from the request. Every widget gets the wlcWidget page.
		try {
			DataObject widgetDO = DataAccess.get(WidgetUtil.getWidgetSQ(widgetAssocID));
			String name = (String)widgetDO.getFirstValue("Widget","WIDGETNAME");
			if(!"widget.name.WLCSummary".equals(name)){
			    Map<Long, String> wlcDevices = WLCAPIUtil.getInstance().getAllWLCDevices(WidgetUtil.getUserNameIfCustomer(request));
			    widgetResponse.setResponse("devices", wlcDevices);
			    WidgetUtil.setTimeRangeInRequest(widgetDO, widgetResponse);
			    setMoIDInRequest(widgetAssocID,widgetResponse,name);
			}
		} catch (DataAccessException e) {
			throw new WidgetException(e);
		}
		widgetResponse.setPage("wlcWidget");
		return widgetResponse;
	}


	/**
	 * Uses the same table choice as getDeviceName. It exposes the saved MOID as selectedDevice,
	 * and for the AP client count widget also the saved SSID. With no saved row nothing is set, so
	 * the edit page opens without a preselection.
	 */
	private void setMoIDInRequest(Long widgetAssocID, EditWidgetResponse widgetResponse, String name) throws WidgetException {
		try {
		    String moidTable = "WidgetMOIDDetails";
				if("widget.name.APClientCount".equals(name)){
				    moidTable = "ReportDefaultSSID";
				}
				Row idRow = DataAccess.get(moidTable, new Criteria(new Column(moidTable, "ID"), widgetAssocID, QueryConstants.EQUAL)).getRow(moidTable);
				if(idRow != null){
					widgetResponse.setResponse("selectedDevice", idRow.get("MOID"));
					if("widget.name.APClientCount".equals(name)){
					    widgetResponse.setResponse("selectedssidName", idRow.get("SSID"));
					}
			}
		} catch (DataAccessException dae) {
			throw new WidgetException(dae);
		}
	}
	
	/**
	 * Get relevant parameters from request, sets them to dataobject and saves the same in database.
	 */
	@Override
	public void saveEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response) throws WidgetException {
		// deviceID is read for every widget, but it is parsed only in the non-summary branches.
		// There, new Long throws NumberFormatException on null or non-numeric text, and because
		// that is not a DataAccessException it leaves the method unwrapped.
		String deviceID = request.getParameter("deviceID");
			DataObject widgetDO = null;
			try {
				widgetDO = DataAccess.get(WidgetUtil.getWidgetSQ(widgetAssocID));
				String name = (String)widgetDO.getFirstValue("Widget","WIDGETNAME");
				// The AP client count widget stores device and SSID through setSSIDInDO on the
				// plain widget data object. Other non-summary widgets load the association with
				// its WidgetMOIDDetails row first and set the MOID there. In both branches the
				// time range from the request is written before the single update. The summary
				// widget saves nothing.
				if("widget.name.APClientCount".equals(name)){
					String ssidName = request.getParameter("ssidName");
					WidgetUtil.setSSIDInDO(widgetDO, widgetAssocID, new Long(deviceID), ssidName);
					WidgetUtil.setTimeRangeInDO(widgetDO,request);
					DataAccess.update(widgetDO);
				}
				else if(!"widget.name.WLCSummary".equals(name)){
				    DataObject dObj = getDataObject(widgetAssocID);
				    WidgetUtil.setMoIDInDO(dObj, widgetAssocID, new Long(deviceID));
				    WidgetUtil.setTimeRangeInDO(dObj,request);
				    DataAccess.update(dObj);
				}
			} catch (DataAccessException dae) {
				throw new WidgetException(dae);
			}
	}
	

	/**
	 * Extends the widget query with a left join from WidgetMOIDDetails on ASSOCIATIONID=ID,
	 * filtered to this association. The result therefore carries any existing selection row and
	 * still holds the widget rows when there is none.
	 */
	private DataObject getDataObject(Long widgetAssocID) throws DataAccessException {
		SelectQuery sqi = WidgetUtil.getWidgetSQ(widgetAssocID);
		sqi.addSelectColumn(new Column("WidgetMOIDDetails","*"));
		sqi.addJoin(new Join("WidgetAssociation", "WidgetMOIDDetails", new String[] {"ASSOCIATIONID"},new String[] {"ID"}, Join.LEFT_JOIN));
		sqi.setCriteria(new Criteria(new Column("WidgetAssociation", "ASSOCIATIONID"), widgetAssocID, QueryConstants.EQUAL));
		return DataAccess.get(sqi);
	}
	
}
