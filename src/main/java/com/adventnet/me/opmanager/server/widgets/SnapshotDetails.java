/*
 * Loads a dashboard snapshot's layout from the database and turns it into plain maps and lists
 * that can be sent to a client. Each constructSnapshotDetails variant runs one left-joined query
 * through getSnapshotDO. populateDetails then fills the object in a fixed order: header fields,
 * column layout, then the tab and widget lists. The display flags set on the object before
 * populateSnapList runs decide which tabs and widgets are left out. getSnapDetailsList wraps the
 * result as a JSON object, and getStorageSnapDetails wraps it as a map with per-widget storage
 * data added.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.ipsla.IPSLADBUtil;
import com.adventnet.me.opmanager.server.api.SnapshotAdditionalDetailsMgr;
import com.adventnet.me.opmanager.switchstack.SwitchStackUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.ncm.api.APIUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.opstor.integration.service.OpStorSnapshotService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * One snapshot as read from the database: its id, name and description, the grid size, the widget
 * and tab lists, and the flags that filter them.
 */
public class SnapshotDetails {

	public long snapshotID;
	public String snapshotName;
	public String snapshotDescription;
	public int maxColumns;
	public int yScale;
	/**
	 * Filled by populateSnapList with one map per widget that survives filtering, holding keys
	 * such as id, type, rowNum, colNum, sizex, sizey, parameters and apiurl.
	 */
	public List widgetList;
	/**
	 * Holds two entries: "tabs", a list of maps with tabid, name and order, and "tabWidgets",
	 * which maps each kept TABID to its widgets as maps of ASSOCIATIONID and ROW.
	 */
	public Map tabs;	
	public boolean timeSelectionNeeded;
	public List trunWidgetList;
	/**
	 * Static and shared by every instance, this is read by the parameter comparator in
	 * populateSnapList; a higher number sorts a parameter earlier.
	 */
	public static Map<String, Integer> paramsOrderMap = new HashMap<String, Integer>();
	/**
	 * These flags are set only by the nine-argument constructSnapshotDetails and read in
	 * populateSnapList; IPSLA tabs default to shown, and the hardware, AD and Exchange tabs
	 * default to hidden.
	 */
	public boolean getIPSLASnapshotTab = Boolean.TRUE;
	public boolean getHardwareTab = Boolean.FALSE;
	public boolean isAgentMonitoring = Boolean.FALSE;
	public boolean getADTab = Boolean.FALSE;
	public boolean getExchangeTab = Boolean.FALSE;
	public boolean isDC = Boolean.FALSE;
	public String deviceName = null;
	static 
	{
		paramsOrderMap.put("widgetActions", 1);
		paramsOrderMap.put("radio", 2);
		paramsOrderMap.put("boolean", 3);
		paramsOrderMap.put("combo", 4);
		paramsOrderMap.put("tablegridviewtype", 5);
		paramsOrderMap.put("HyperLink", 6);
	}

	/**
	 * Looks the snapshot up by id; it returns null when no Snapshot row matches, and on any other
	 * exception it prints the trace and returns the partly filled object.
	 */
	public static SnapshotDetails constructSnapshotDetails(long snapshotId) {
		SnapshotDetails toRet = new SnapshotDetails();
		try {
			DataObject SnapshotDetailsDO = getSnapshotDO(new Criteria(new Column("Snapshot", "SNAPSHOTID"), new Long(snapshotId),
					QueryConstants.EQUAL));
			if (SnapshotDetailsDO.isEmpty()) {
				return null;
			}
			populateDetails(toRet, SnapshotDetailsDO);

		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return toRet;
	}

	
	
	public static SnapshotDetails constructSnapshotDetails(String snapshotName) {
		return constructSnapshotDetails(snapshotName, null);
	}
	/**
	 * Uses the defaults of the full overload: IPSLA tabs on, all other tab flags off, no device
	 * name.
	 */
	public static SnapshotDetails constructSnapshotDetails(String snapshotName,String widgetName) {
		return constructSnapshotDetails(snapshotName, widgetName,Boolean.TRUE,Boolean.FALSE,Boolean.FALSE,Boolean.FALSE,Boolean.FALSE, null,Boolean.FALSE);
	}
	/**
	 * The flags are copied onto the new object first because populateSnapList reads them from
	 * there while building the lists.
	 */
	public static SnapshotDetails constructSnapshotDetails(String snapshotName,String widgetName,boolean getIpslaTabs,boolean isHWMonitored,boolean isADEnabled,boolean isExchangeEnabled, boolean isdc, String deviceName, boolean isAgentDevice) {
		SnapshotDetails toRet = new SnapshotDetails();
		toRet.getIPSLASnapshotTab = getIpslaTabs;
		toRet.getHardwareTab = isHWMonitored;
		toRet.isDC = isdc;
		toRet.getADTab = isADEnabled;
		toRet.getExchangeTab = isExchangeEnabled;
		toRet.deviceName = deviceName;
		toRet.isAgentMonitoring = isAgentDevice;
		try {
			DataObject SnapshotDetailsDO = null;
			Criteria cr = new Criteria(new Column("Snapshot", "SNAPSHOTNAME"), snapshotName, QueryConstants.EQUAL);

			// With a widget name, the work goes to constructSnapshotDetailsBySnapAssociation, and
			// the object it builds is returned instead of toRet.
			if(widgetName != null) {
				return constructSnapshotDetailsBySnapAssociation(snapshotName, widgetName);
			}
			SnapshotDetailsDO = getSnapshotDO(cr);
			if (SnapshotDetailsDO.isEmpty()) {
				return null;

			}
			populateDetails(toRet, SnapshotDetailsDO);
		}
		catch(NullPointerException npe) {
			OpManagerLogger.printErr(1, "Snapshot '"+snapshotName+"' is not found.", null);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return toRet;
	}

	/**
	 * Matches on both the snapshot name and the association name and uses the widget-only query,
	 * so at most the widgets with that name are loaded; returns null when nothing matches.
	 */
	public static SnapshotDetails constructSnapshotDetailsBySnapAssociation(String snapshotName, String widgetName) {
		SnapshotDetails toRet = new SnapshotDetails();
		try {
			Criteria cr = new Criteria(new Column("Snapshot", "SNAPSHOTNAME"), snapshotName, QueryConstants.EQUAL);
			DataObject SnapshotDetailsDO = getSnapshotDO(cr.and(new Column("SnapshotAssociation", "NAME"), widgetName, QueryConstants.EQUAL), true);
			if (SnapshotDetailsDO.isEmpty()) {
				return null;

			}
			populateDetails(toRet, SnapshotDetailsDO);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return toRet;
	}

	/**
	 * Loads the snapshot that owns one association id, with the widget-only query; returns null
	 * when no row matches.
	 */
	public static SnapshotDetails constructSnapshotDetailsBySnapAssociation(long snapAssId) {
		SnapshotDetails toRet = new SnapshotDetails();
		try {
			DataObject SnapshotDetailsDO = getSnapshotDO(new Criteria(new Column("SnapshotAssociation", "ASSOCIATIONID"), new Long(snapAssId),
					QueryConstants.EQUAL), true);
			if (SnapshotDetailsDO.isEmpty()) {
				return null;

			}
			populateDetails(toRet, SnapshotDetailsDO);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return toRet;
	}

	private static DataObject getSnapshotDO(Criteria dashCriteria) throws Exception {
		return getSnapshotDO(dashCriteria, false);
	}

	/**
	 * Builds one query over the snapshot and all its related tables, all joined with left joins,
	 * so a snapshot with no widgets or tabs still yields its Snapshot row.
	 */
	private static DataObject getSnapshotDO(Criteria dashCriteria, boolean isWigetOnly) throws Exception {
		SelectQuery sq = new SelectQueryImpl(new Table("Snapshot")); // No I18N
		sq.addSelectColumn(new Column("Snapshot", "*")); // No I18N
		sq.addSelectColumn(new Column("SnapshotColumns", "*")); // No I18N
		sq.addSelectColumn(new Column("SnapshotAssociation", "*")); // No I18N
		sq.addSelectColumn(new Column("CustomSnapAssociation", "*")); // No I18N
		sq.addSelectColumn(new Column("SnapshotWidgetLevel", "*")); // No I18N
		sq.addSelectColumn(new Column("SnapshotAdditionalParams", "*")); // No I18N
		sq.addSelectColumn(new Column("SnapshotParamsData", "*")); // No I18N
		// In widget-only mode the tab and tab-association columns are not selected, and the
		// tab-association join and the sort columns are not added.
		if(!isWigetOnly) {
			sq.addSelectColumn(new Column("SnapshotTab", "*")); // No I18N
			sq.addSelectColumn(new Column("SnapshotTabAssociation", "*")); // No I18N
		}
		sq.addSelectColumn(new Column("Snap", "*")); // No I18N
		sq.addSelectColumn(new Column("SnapType", "*")); // No I18N

		sq.addJoin(new Join("Snapshot", "SnapshotColumns", new String[] { "SNAPSHOTID" }, new String[] { "SNAPSHOTID" }, Join.LEFT_JOIN)); // No I18N

		sq.addJoin(new Join("Snapshot", "SnapshotAssociation", new String[] { "SNAPSHOTID" }, new String[] { "SNAPSHOTID" }, Join.LEFT_JOIN)); // No I18N
		// This join is added in both modes, even though its columns are selected only when tabs
		// are wanted.
		sq.addJoin(new Join("Snapshot", "SnapshotTab", new String[] { "SNAPSHOTID" }, new String[] { "SNAPSHOTID" }, Join.LEFT_JOIN)); // No I18N
		sq.addJoin(new Join("SnapshotAssociation", "SnapshotWidgetLevel", new String[] { "ASSOCIATIONID" }, new String[] { "ASSOCIATIONID" },
				Join.LEFT_JOIN));
		sq.addJoin(new Join("SnapshotAssociation", "CustomSnapAssociation", new String[] { "ASSOCIATIONID" }, new String[] { "ASSOCIATIONID" },
				Join.LEFT_JOIN));
		sq.addJoin(new Join("SnapshotAssociation", "SnapshotAdditionalParams", new String[] { "ASSOCIATIONID" }, new String[] { "ASSOCIATIONID" },
				Join.LEFT_JOIN));
		// Joining on both ASSOCIATIONID and PARAMETER ties each data row to the one parameter of
		// one widget it belongs to.
		sq.addJoin(new Join("SnapshotAdditionalParams", "SnapshotParamsData", new String[] { "ASSOCIATIONID", "PARAMETER" }, new String[] { "ASSOCIATIONID", "PARAMETER" },
				Join.LEFT_JOIN));
		if(!isWigetOnly) {
			sq.addJoin(new Join("SnapshotTab", "SnapshotTabAssociation", new String[] { "TABID" }, new String[] { "TABID" }, Join.LEFT_JOIN));
		}
		sq.addJoin(new Join("SnapshotAssociation", "Snap", new String[] { "SNAPID" }, new String[] { "SNAPID" }, Join.LEFT_JOIN)); // No I18N
		sq.addJoin(new Join("Snap", "SnapType", new String[] { "TYPEID" }, new String[] { "TYPEID" }, Join.LEFT_JOIN)); // No I18N
		sq.setCriteria(dashCriteria);
		// Rows are sorted by tab order, then widget row, then association id, all ascending.
		if(!isWigetOnly) {
			sq.addSortColumn(new SortColumn(new Column("SnapshotTab", "TABORDER"), true)); // No I18N
			sq.addSortColumn(new SortColumn(new Column("SnapshotWidgetLevel", "ROW"), true)); // No I18N
			sq.addSortColumn(new SortColumn(new Column("SnapshotAssociation", "ASSOCIATIONID"), true)); // No I18N
		}
		DataObject SnapshotDetailsDO = DataAccess.get(sq);
		return SnapshotDetailsDO;
	}

	/**
	 * The order matters: populateSnapList reads toRet.snapshotName to decide whether to hide the
	 * process and software tabs, so populateSnapshotProps must run first.
	 */
	private static void populateDetails(SnapshotDetails toRet, DataObject snapshotDetailsDO) throws Exception {

		populateSnapshotProps(toRet, snapshotDetailsDO);
		populateColWidths(toRet, snapshotDetailsDO);
		populateSnapList(toRet, snapshotDetailsDO);
	}

	private static void populateSnapshotProps(SnapshotDetails toRet, DataObject snapshotDetailsDO) throws Exception {

		// getRow takes the first Snapshot row; the join repeats it for every widget and tab, with
		// the same values.
		Row tempRow = snapshotDetailsDO.getRow("Snapshot"); // No I18N
		toRet.snapshotID = (Long) tempRow.get("SNAPSHOTID"); // No I18N
		toRet.snapshotName = tempRow.get("SNAPSHOTNAME").toString(); // No I18N
		toRet.snapshotDescription = tempRow.get("DESCRIPTION").toString(); // No I18N

	}

	private static void populateColWidths(SnapshotDetails toRet, DataObject snapshotDetailsDO) throws Exception {

		// The column count and Y scale come from the first SnapshotColumns row joined to the
		// snapshot.
		Row tempRow = snapshotDetailsDO.getRow("SnapshotColumns"); // No I18N
		toRet.maxColumns = (Integer) tempRow.get("MAXCOLUMNS"); // No I18N
		toRet.yScale = (Integer) tempRow.get("YSCALE"); // No I18N

	}
	@SuppressWarnings("unchecked")
	private static void populateSnapList(SnapshotDetails toRet, DataObject snapshotDetailsDO) throws Exception {

		// This starts a fresh widget list on every call, and timeSelectionNeeded is collected
		// locally and stored on the object only at the end.
		toRet.widgetList = new ArrayList();
		boolean timeSelectionNeeded = false;
		List tabList = new ArrayList();
		Map tabs = new HashMap();
		Map tabWidgets = new HashMap();
		Map exclWidgetMap = new HashMap();
		/* Hide stack related widgets when no switch stack data is available for the device */
		boolean isStackDetailsAvail = toRet.deviceName==null || SwitchStackUtil.getInstance().switchStackDataAvailable(toRet.deviceName);

		Iterator it = snapshotDetailsDO.getRows("SnapshotTab"); // No I18N
		while (it.hasNext()) {
			Row temptabRow = (Row) it.next();
			Map tabProp = new HashMap();
			String tabName = (String) temptabRow.get("TABNAME");
			int monCount = 0;
			// The active IPSLA monitor count is fetched once for each tab row, and only when IPSLA
			// tabs are wanted.
			if(toRet.getIPSLASnapshotTab){
				monCount = IPSLADBUtil.getInstance().getDeviceActiveIPSLAMonitorCount(toRet.deviceName);
			}
			// The VoIP and WAN RTT tabs are kept only when IPSLA tabs are wanted and either no
			// device is given or the device has active monitors. Example: IPSLA on, device "r1"
			// with 0 monitors, so the condition is false and a tab named webclient.reports.voip is
			// excluded.
			boolean excludeWidget = (toRet.getIPSLASnapshotTab && (toRet.deviceName==null || monCount != 0))?false:("webclient.reports.voip".equals(tabName) || "webclient.reports.wanrtt".equals(tabName));
			boolean exclRouterGraph = toRet.getIPSLASnapshotTab?false:"webclient.snapshot.links.routergraphs".equals(tabName);
			boolean hideHWTab = toRet.getHardwareTab?false:"opu.common.HARDWARE".equals(tabName); 
			boolean excludeADTab = toRet.getADTab?false:"webclient.app.ad".equals(tabName);
			// Process and installed-software tabs are hidden only for the snapshot named "General"
			// (case ignored) and only when isDC is false.
			boolean hideProcessSoftware = (!toRet.isDC ? ("General".equalsIgnoreCase(toRet.snapshotName) ?("webclient.snapshot.name.Active.Processes".equals(tabName)
				|| "webclient.action.installedsoftware".equals(tabName)) : false ) : false);
			boolean excludeExchangeTab = toRet.getExchangeTab?false:"webclient.tab.exchange".equals(tabName);
			// The interface tab is hidden only for agent-monitored devices.
			boolean hideIntfTab = (toRet.isAgentMonitoring?"webclient.devices.details.intf".equals(tabName):false);
			tabProp.put("tabid", temptabRow.get("TABID")); // No I18N
			tabProp.put("name", tabName); // No I18N
			tabProp.put("order", temptabRow.get("TABORDER")); // No I18N			
			Iterator widgets = snapshotDetailsDO.getRows("SnapshotTabAssociation", new Criteria(new Column("SnapshotTabAssociation", "TABID"), temptabRow.get("TABID"),
					QueryConstants.EQUAL));

			List widgetList = new ArrayList();
			if (widgets != null) {
				while (widgets.hasNext()) {
					Row widget = (Row) widgets.next();
					// A widget in a hidden tab is recorded in exclWidgetMap by association id; the
					// second loop below skips those ids when it builds widgetList.
					if(excludeWidget) {
						exclWidgetMap.put(widget.get("ASSOCIATIONID"), "true");
					} else if(!hideHWTab) {
						if (hideProcessSoftware) {
							exclWidgetMap.put(widget.get("ASSOCIATIONID"), "true");
							continue;
						}
						if (hideIntfTab) {
							exclWidgetMap.put(widget.get("ASSOCIATIONID"), "true");
							continue;
						}
						if(excludeADTab)
						{
							exclWidgetMap.put(widget.get("ASSOCIATIONID"), "true");
							continue;
						}
						if(excludeExchangeTab){
							exclWidgetMap.put(widget.get("ASSOCIATIONID"), "true");
							continue;
						}
						if(exclRouterGraph){
							exclWidgetMap.put(widget.get("ASSOCIATIONID"), "true");
							continue;
						}
						// A kept widget stores only its association id and, when it has a
						// SnapshotWidgetLevel row, that row's ROW value, which the sort below
						// uses.
						Map sortedWidgetMap = new HashMap();
						sortedWidgetMap.put("ASSOCIATIONID", widget.get("ASSOCIATIONID"));
						if(snapshotDetailsDO.getRows("SnapshotWidgetLevel", new Criteria(new Column("SnapshotWidgetLevel", "ASSOCIATIONID"), widget.get("ASSOCIATIONID"), QueryConstants.EQUAL)).hasNext()) {
							Row widgetLevelRow = (Row)snapshotDetailsDO.getRows("SnapshotWidgetLevel", new Criteria(new Column("SnapshotWidgetLevel", "ASSOCIATIONID"), widget.get("ASSOCIATIONID"), QueryConstants.EQUAL)).next();
							sortedWidgetMap.put("ROW", widgetLevelRow.get("ROW"));
						}		
						widgetList.add(sortedWidgetMap);
					} else {
						exclWidgetMap.put(widget.get("ASSOCIATIONID"), "true");
					}
				}
			}
			// Only excludeWidget removes a tab from the tab list. Tabs hidden by the other flags
			// stay listed, with an empty widget list.
			if(!excludeWidget)
			{
				// sorting widgets based on row
				Collections.sort(widgetList, new Comparator<Map>() {

					public int compare(Map o1, Map o2) {
						// Widgets within a tab are ordered by ascending ROW from
						// SnapshotWidgetLevel.
						return ((Integer) o1.get("ROW")).compareTo((Integer) o2.get("ROW"));
					}
				});
				tabWidgets.put(temptabRow.get("TABID"), widgetList);
				tabList.add(tabProp);
			}
		}
		tabs.put("tabs", tabList);
		tabs.put("tabWidgets", tabWidgets);
		toRet.tabs = tabs;
		// indexCount numbers the widgets that pass every filter, from 0 up, in the order they are
		// added to widgetList.
		int indexCount = 0;
		// This loop goes over every positioned widget, not by tab, so the exclusions are taken
		// from exclWidgetMap, which the tab loop built.
		Iterator it1 = snapshotDetailsDO.getRows("SnapshotWidgetLevel"); // No I18N
		while (it1.hasNext()) {
			Row tempLevelRow = (Row) it1.next();
			Map widgetProp = new HashMap();
			widgetProp.put("id", tempLevelRow.get("ASSOCIATIONID")); // No I18N

			// The map's keys are the ASSOCIATIONID values taken from the tab-association rows, and
			// they are looked up here with the Long id of the widget-level row.
			if(exclWidgetMap.get((Long)widgetProp.get("id")) != null)
			{
				continue;
			}

			Row tempAssociaRow = (Row) snapshotDetailsDO.getRows("SnapshotAssociation", new Criteria(new Column("SnapshotAssociation", "ASSOCIATIONID"),
					tempLevelRow.get("ASSOCIATIONID"), QueryConstants.EQUAL)).next();
			String tmpAssociaName = (String)tempAssociaRow.get("NAME");
			// The three stack widgets are dropped only when a device name is given and
			// SwitchStackUtil reports no stack data for it.
			if(!isStackDetailsAvail && (tmpAssociaName.equals("webclient.opmstack.topology") || tmpAssociaName.equals("webclient.opmstack.switchsensor.info") || tmpAssociaName.equals("webclient.opmstack.switchdetails")))
			{
				continue;
			}

			Iterator additionalParms = snapshotDetailsDO.getRows("SnapshotAdditionalParams", new Criteria(new Column("SnapshotAdditionalParams",
					"ASSOCIATIONID"), tempLevelRow.get("ASSOCIATIONID"), QueryConstants.EQUAL));
			if (additionalParms != null) {
				List parameters = new ArrayList();
				boolean timeSelection = false;
				boolean expandtime = false;
				while (additionalParms.hasNext()) {
					Row tempAddRow = (Row) additionalParms.next();
					Map map = new HashMap();
					map.put("param", tempAddRow.get("PARAMETER"));
					map.put("value", tempAddRow.get("PARAMVALUE"));
					map.put("paramType", tempAddRow.get("PARAMTYPE"));
					// A widget whose parameter type is one of these four time types sets both its
					// own timeSelection and the snapshot-wide timeSelectionNeeded. The two
					// expand-time types set only expandtime.
					if ("fwatime".equals(tempAddRow.get("PARAMTYPE")) ||("opmtime".equals(tempAddRow.get("PARAMTYPE")))
							|| ("nfatime".equals(tempAddRow.get("PARAMTYPE"))) || ("fwatimeSel".equals(tempAddRow.get("PARAMTYPE")))) {
						timeSelectionNeeded = true;
						timeSelection = true;
					} else if("nfaexpandtime".equals(tempAddRow.get("PARAMTYPE"))|| "opmexpandtime".equals(tempAddRow.get("PARAMTYPE"))) {
						expandtime = true;
					}
					map.put("name", tempAddRow.get("DISPLAYNAME"));
					Iterator additionalParmsData = snapshotDetailsDO.getRows("SnapshotParamsData", new Criteria(new Column("SnapshotParamsData",
							"ASSOCIATIONID"), tempLevelRow.get("ASSOCIATIONID"),QueryConstants.EQUAL).and(new Column("SnapshotParamsData",
							"PARAMETER"), tempAddRow.get("PARAMETER"), QueryConstants.EQUAL));
					if (additionalParmsData != null) {

						List parametersData = new ArrayList();
						while (additionalParmsData.hasNext()) {
							Row tempDataRow = (Row) additionalParmsData.next();
							Map map1 = new HashMap();
							map1.put("key",tempDataRow.get("KEY"));
							map1.put("value",tempDataRow.get("VALUE"));
							parametersData.add(map1);
						}
						// Keys are compared as integers when both parse, otherwise as strings.
						// Example: "9" and "10" give 9 before 10, but "a" and "10" fall back to
						// string order, so "10" comes first.
						Collections.sort(parametersData,new Comparator<Map>() {
							public int compare(Map o1, Map o2) {

								String val1 = (String) o1.get("key");
								String val2 = (String) o2.get("key");
								try {

									Integer inVal1 = Integer.parseInt(val1);
									Integer inVal2 = Integer.parseInt(val2);

									return inVal1.compareTo(inVal2);
								}catch(Exception e) {

									return val1.compareTo(val2);
								}



							}
						});
						map.put("paramData", parametersData);
					}
					parameters.add(map);
				}
				widgetProp.put("expandtime", expandtime);
				widgetProp.put("timeSelection", timeSelection);
				// Parameters are sorted by descending rank from paramsOrderMap, and unlisted types
				// take 99999. Example: an unlisted type, then HyperLink (6), then widgetActions
				// (1).
				Collections.sort(parameters,new Comparator<Map>() {
					public int compare(Map o1, Map o2) {

						String val1 = (String) o1.get("paramType");
						String val2 = (String) o2.get("paramType");
						try {

							Integer inVal1 = paramsOrderMap.get(val1);
							Integer inVal2 = paramsOrderMap.get(val2);
							if(inVal1 == null)
							{
								inVal1 = 99999;
							}
							if(inVal2 == null)
							{
								inVal2 = 99999;
							}

							return inVal2.compareTo(inVal1);
						}catch(Exception e) {
							e.printStackTrace();
						}
						return 0;
					}
				});
				widgetProp.put("parameters", parameters);
			}

			// The snap row and its type row are found through the association's SNAPID and the
			// snap's TYPEID; they give the widget's type name, API path and parameter.
			Row snapRow = snapshotDetailsDO.getRow("Snap", new Criteria(new Column("Snap", "SNAPID"), tempAssociaRow.get("SNAPID"), QueryConstants.EQUAL));
			Row typeRow = snapshotDetailsDO.getRow("SnapType",
					new Criteria(new Column("SnapType", "TYPEID"), snapRow.get("TYPEID"), QueryConstants.EQUAL));
			widgetProp.put("type", typeRow.get("TYPENAME")); // No I18N
			// WirelessSummary widgets never get a header; for other types the answer comes from
			// SnapshotAdditionalDetailsMgr.
			widgetProp.put("header", "WirelessSummary".equals(typeRow.get("TYPENAME"))?false:SnapshotAdditionalDetailsMgr.getInstance().isSnapshotHasHeader((String)typeRow.get("TYPENAME")) );
			widgetProp.put("expand",SnapshotAdditionalDetailsMgr.getInstance().isExpandSnapshot((String)typeRow.get("TYPENAME"),snapRow.get("SNAPNAME").toString()));
			// Only OnDemandGrid widgets are marked as refreshable.
			widgetProp.put("refresh", "OnDemandGrid".equals(typeRow.get("TYPENAME")));
			widgetProp.put("rowNum", tempLevelRow.get("ROW"));
			widgetProp.put("colNum", tempLevelRow.get("COL"));
			widgetProp.put("sizex", tempLevelRow.get("SIZEX"));
			widgetProp.put("sizey", tempLevelRow.get("SIZEY"));
			widgetProp.put("indexCount", indexCount++);
			widgetProp.put("type", typeRow.get("TYPENAME")); // No I18N
			widgetProp.put("name", tempAssociaRow.get("NAME")); // No I18N
			widgetProp.put("desc", tempAssociaRow.get("DESCRIPTION")); // No I18N
			widgetProp.put("snapid", tempLevelRow.get("ASSOCIATIONID"));// No I18N
			// The snap's stored API path is prefixed with /client/api/json to form the widget's
			// request URL.
			widgetProp.put("apiurl", "/client/api/json" + snapRow.get("APIURL"));// No I18N 
			widgetProp.put("parameter", snapRow.get("PARMETER"));// No I18N 

			Row customSnapRow = snapshotDetailsDO.getRow("CustomSnapAssociation",new Criteria(
					new Column("CustomSnapAssociation", "ASSOCIATIONID"), tempLevelRow.get("ASSOCIATIONID"), QueryConstants.EQUAL));// No I18N

			// A CustomSnapAssociation row overrides the on-demand and enabled settings; without
			// one, on-demand comes from the association and the widget counts as enabled.
			if(customSnapRow != null){
				widgetProp.put("ondemandWidget", customSnapRow.get("ONDEMAND"));// No I18N 
				widgetProp.put("isEnabled", customSnapRow.get("ENABLED")); // No I18N
			}else{
				widgetProp.put("ondemandWidget", tempAssociaRow.get("ONDEMAND"));// No I18N 
				widgetProp.put("isEnabled", true);// No I18N
			}
			// Extra snapshot data is attached only when the manager reports data for this snap
			// name.
			if(SnapshotAdditionalDetailsMgr.getInstance().isSnapshotAvailable(snapRow.get("SNAPNAME").toString())){
				widgetProp.put("snapshotData", SnapshotAdditionalDetailsMgr.getInstance().getSnapshotData(snapRow.get("SNAPNAME").toString()));
			}

			toRet.widgetList.add(widgetProp);

		}
		// This is true when any kept widget has a time-selection parameter.
		toRet.timeSelectionNeeded = timeSelectionNeeded;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("\n***** Snapshot Details *****");
		sb.append("\nSnapshot ID: ").append(this.snapshotID);
		sb.append("\nSnapshot Name: ").append(this.snapshotName);
		sb.append("\nDescription: ").append(this.snapshotDescription);
		sb.append("\nMax No of Columns: ").append(this.maxColumns);
		sb.append("\nY-Scale: ").append(this.yScale);
		sb.append("\nWidgets list with properties: ").append(widgetList.toString());
		sb.append("\nTabs list with properties: ").append(tabs.toString());
		return sb.toString();
	}

	/**
	 * The id is returned as a string, for the JSON and map output.
	 */
	public String getSnapshotIDStr() {
		return this.snapshotID+"";
	}

	public static JSONObject getSnapDetailsList(String snapshotName) {
		return getSnapDetailsList(snapshotName, Boolean.TRUE,Boolean.FALSE,Boolean.FALSE,Boolean.FALSE,Boolean.FALSE, null,Boolean.FALSE);
	}

	/**
	 * Builds the snapshot with the given flags and copies its fields into a map for APIUtil to
	 * convert. The names and descriptions pass through NmsUtil.GetString. When no snapshot
	 * matches, or anything throws, the trace is printed and null is returned.
	 */
	public static JSONObject getSnapDetailsList(String snapshotName, boolean getIpslaTabs,boolean isHWMonitored,boolean isADEnabled,boolean isExchangeEnabled,boolean isDC, String deviceName, boolean isAgentDevice) {
		JSONObject jsonData = null;
		try {
			SnapshotDetails dashDetails = constructSnapshotDetails(snapshotName,null,getIpslaTabs,isHWMonitored,isADEnabled,isExchangeEnabled,isDC, deviceName,isAgentDevice);
			Map dashboardDetails= new HashMap();
			dashboardDetails.put("snapshotID", dashDetails.getSnapshotIDStr());
			dashboardDetails.put("snapshotName", NmsUtil.GetString(dashDetails.snapshotName));
			dashboardDetails.put("snapshotDesc", NmsUtil.GetString(dashDetails.snapshotDescription));
			dashboardDetails.put("maxColumns", dashDetails.maxColumns);
			dashboardDetails.put("yScale", dashDetails.yScale);
			dashboardDetails.put("snapList", dashDetails.widgetList);
			dashboardDetails.put("timeSelectionNeeded", dashDetails.timeSelectionNeeded);
			dashboardDetails.put("tabs", dashDetails.tabs);
			jsonData = APIUtil.getInstance().mapToJSONObject(dashboardDetails);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return jsonData;
	}


	/**
	 * Loads the snapshot with default flags and adds storage data for the managed object to each
	 * widget. The widget maps are changed in place. If the snapshot is missing or a step throws,
	 * the map holds only the entries added before that point.
	 */
	public static Map getStorageSnapDetails(String snapshotName, String moName)
	{
		Map snapMap = new HashMap();
		try
		{
			SnapshotDetails dashDetails = constructSnapshotDetails(snapshotName);
			snapMap.put("snapshotID", dashDetails.getSnapshotIDStr());
			snapMap.put("snapshotName", NmsUtil.GetString(dashDetails.snapshotName));
			snapMap.put("snapshotDesc", NmsUtil.GetString(dashDetails.snapshotDescription));
			snapMap.put("maxColumns", dashDetails.maxColumns);
			snapMap.put("yScale", dashDetails.yScale);
			snapMap.put("timeSelectionNeeded", dashDetails.timeSelectionNeeded);
			snapMap.put("tabs", dashDetails.tabs);
			OpStorSnapshotService snapshot = new OpStorSnapshotService();
			List widgetList = dashDetails.widgetList;
			List tempList = new ArrayList();
			for(Object widget : widgetList)
			{
				Map map = (Map) widget;
				// Storage data is looked up by the managed object name and the widget's name, and
				// it is attached only when the list is non-empty.
				List colData = snapshot.getSnapshotData(moName, (String) map.get("name"));
				if(colData != null && !colData.isEmpty())
				{
					map.put("storageData", colData);
				}
				// Every widget gets page 1 and offset 5, whether or not storage data was found for
				// it.
				map.put("page", 1);
				map.put("offset", 5);
				tempList.add(widget);
			}
			dashDetails.widgetList = tempList;
			snapMap.put("snapList", dashDetails.widgetList);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return snapMap;
	}
}
