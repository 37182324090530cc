/*
 * Shows the latest polled value of one or more monitors in a dashboard widget, and loads and saves
 * that widget's settings. An "isMultiDevices" row in AddnlReportParams picks the mode. In single
 * mode the monitor and instance come from WidgetMonitorDetails, and one newest sample is read from
 * today's raw stats table. In multi-device mode a graph ID from MonitorReport selects every poll
 * mapped to that graph, and each poll's newest sample is averaged. generateWidget reads the flag
 * and runs the matching query, saveEdit writes the flag with the matching rows, and showEdit
 * preloads the edit form.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.exchange.ExchangeMonitoringUtil;
import com.adventnet.me.opmanager.mssql.MSSQLMonitoringUtil;
import com.adventnet.me.opmanager.server.apminteg.CustomerSiteHandler;
import com.adventnet.me.opmanager.server.apminteg.IT360Util;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.reports.DataNotFoundException;
import com.adventnet.me.opmanager.server.reports.ReportParams;
import com.adventnet.me.opmanager.server.reports.ReportResponse;
import com.adventnet.me.opmanager.server.script.ScriptUtil;
import com.adventnet.me.opmanager.server.util.CustomGraphInfoParser;
import com.adventnet.me.opmanager.server.util.GraphInfoDBUtil;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.me.opmanager.xchg.XchgUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Overrides the generate, edit and save hooks of MonitorsPolledValues, as well as
 * getMonitorInstance.
 */
public class SpecificMonitorsPolledValues extends MonitorsPolledValues {

	/**
	 * Any failure in either mode is wrapped in DataNotFoundException, and both modes forward to
	 * "SpecificMonPollVal".
	 */
	@Override
	public WidgetResponse generateWidget(WidgetParams wp) throws DataNotFoundException {
		WidgetResponse widgetPage = new WidgetResponse(); 
		Long widgetAssocID = wp.reportID;
		PreparedStatement pst = null;
		ResultSet rs = null;
		String isMultiDevices = null;

		try {
			DataObject widgetDO = getWidgetDO(widgetAssocID);
			// Only the first row whose KEYCOLUMN is "isMultiDevices" is read; if there is no such
			// row, isMultiDevices stays null.
			Iterator multiDevItr = widgetDO.getRows("AddnlReportParams", new Criteria(new Column("AddnlReportParams","KEYCOLUMN"), "isMultiDevices", QueryConstants.EQUAL));
			if(multiDevItr.hasNext()) {
				Row multiDevRow = (Row)multiDevItr.next();
				isMultiDevices = multiDevRow.get("VALUECOLUMN").toString();
			}
		}catch(Exception ex) {
			throw new DataNotFoundException(ex);
		}


		// The comparison is case-sensitive, so a missing flag, "false" or "TRUE" all fall through
		// to single-monitor mode.
		if(isMultiDevices != null && isMultiDevices.equals("true")) {

			try {
				ArrayList stmtValues = new ArrayList();
				ArrayList<Integer> stmtTypes = new ArrayList<Integer>();
				// getQuery sets widgetPage.additionalRespData (through getGraphNameBlock) before
				// the loop below reads "monitorDispName" and "units" from it. It also fills
				// stmtValues and stmtTypes in the order the placeholders appear.
				String query = getQuery(wp,widgetPage,stmtValues,stmtTypes);
				pst = NmsUtil.relapi.getConnection().prepareStatement(query);  				
				ReportUtil.addPreparedStatementValues(pst,stmtValues,stmtTypes);
				rs = pst.executeQuery();
				List dataList = new ArrayList();
				Properties prop = null;
				while(rs.next()) {
					prop = new Properties();
					prop.put("deviceDispName", rs.getString(1));
					prop.put("deviceName", rs.getString(2)); 
					// Column 3 is PolledData.NAME and column 6 is POLICYNAME. When they match,
					// only the graph's display name is used; otherwise the poll name is added, so
					// a graph named X and a poll named Y give "X - Y".
					if(rs.getString(3).equals(rs.getString(6))) {
						prop.put("monitorName", widgetPage.additionalRespData.get("monitorDispName"));
					}else {
						prop.put("monitorName", widgetPage.additionalRespData.get("monitorDispName")+ " - "+ rs.getString(3));
					}
					
					// Column 5 is NUMERICTYPE. When it equals 3, avg(VAL) is decimal-formatted;
					// for any other type, getLong drops the fraction.
					if(rs.getInt(5)==3) {
						prop.put("value",ReportUtil.getGraphDecimalFormat(rs.getDouble(4)) + " " + widgetPage.additionalRespData.get("units"));
					}else {
						prop.put("value",rs.getLong(4) + " " + widgetPage.additionalRespData.get("units"));
					}
					dataList.add(prop);
				}
				widgetPage.reportData = dataList;
			}catch(Exception ex) {
				throw new DataNotFoundException(ex);
			}finally {
				// Close errors on the result set are ignored so that the statement still gets
				// closed.
				if(rs != null) try{rs.close();}catch(Exception ex){}
				closeStatement(pst);
			}
		}else {

			try {
				// Single mode: the numeric flag picks both today's raw table and whether the VAL
				// or VALUE column is read.
				boolean isNumeric = isNumericPoll(widgetAssocID);
				String pollIDCrit = getMonitor(widgetAssocID); 
				String instanceCrit = getMonitorInstance(widgetAssocID);
				String statsTableName =  ReportUtil.getInstance().getTodayRawTableName(isNumeric);
				// The subquery finds the newest TTIME for each POLLID in today's table, restricted
				// to this widget's monitor and instance. The same pollIDCrit text is also spliced
				// into the outer query.
				String subQuery = "Select POLLID as PID, MAX(TTIME) as MAXTIME from "+statsTableName+" where POLL"+pollIDCrit.trim()+instanceCrit+" group by POLLID";
				// Joining on maxTimes keeps only the newest sample. The result columns are: 1
				// value, 2 graph display name, 3 PARENTOBJ, 4 device display name, 5 instance, 6
				// graph name, 7 Y-axis text, 8 poll name, 9 numeric type. ASSOCIATIONID is the
				// only bound parameter.
				String query = "select "+ (isNumeric?"VAL":"VALUE") +",GRAPHDETAILS.DISPLAYNAME,PARENTOBJ,ManagedObject.DISPLAYNAME,WidgetMonitorDetails.INSTANCE,GRAPHDETAILS.GRAPHNAME,GRAPHDETAILS.YAXISTEXT,PolledData.NAME,PolledData.NUMERICTYPE from "+statsTableName+",PolledData,("+ subQuery +") as maxTimes,WidgetMonitorDetails,ManagedObject,GRAPHDETAILS where"+pollIDCrit+instanceCrit+" and GRAPHDETAILS.GRAPHNAME=PolledData.POLICYNAME and ManagedObject.NAME=PolledData.PARENTOBJ and ID=maxTimes.PID and ID=POLLID and TTIME=maxTimes.MAXTIME and ASSOCIATIONID=? and SSAVE='true'";

				OpManagerLogger.printLog(4, "WidgetID : "+ wp.reportID + " : "+ wp.name +" Widget Query : \n"+query);
				pst = NmsUtil.relapi.getConnection().prepareStatement(query);
				pst.setLong(1, widgetAssocID);
				rs = pst.executeQuery();
				// If there is no sample today, no data is reported. Only the first row is used
				// even if several match.
				if (!rs.next()) {
					throw new DataNotFoundException("Empty result set");
				}
				Properties prop = new Properties();
				if(isNumeric) {
					if(rs.getInt(9)==3) {
						prop.setProperty("value", ReportUtil.getGraphDecimalFormat(rs.getDouble(1))+ " "+ rs.getObject(7).toString());
					}else{
						prop.setProperty("value", rs.getLong(1)+ " "+ rs.getObject(7).toString());
					}
				}else {
					// A non-numeric value is shown as stored, followed by the Y-axis text.
					prop.setProperty("value", rs.getObject(1).toString() + " "+ rs.getObject(7).toString());
				}
				String source = rs.getObject(3).toString();
				// In the SP edition, a device outside the selected customer site is reported as no
				// data, even though its value has already been read.
				if (IT360Util.isSPEdition &&
						!CustomerSiteHandler.isObjectUnderSelectedCustomerSite(source)) {
					throw new DataNotFoundException("Empty result set");
				}
				prop.setProperty("deviceName", rs.getObject(3).toString());
				prop.setProperty("deviceDispName", rs.getObject(4).toString());
				String graphName = rs.getObject(6).toString();
				String polledDataName = rs.getObject(8).toString();
				Object instance = rs.getObject(5);
				// The map is replaced rather than merged, so only name, displayName and
				// monitorName reach the response.
				widgetPage.additionalRespData = new HashMap<>();
				widgetPage.additionalRespData.put("name", rs.getObject(3).toString());
				widgetPage.additionalRespData.put("displayName", rs.getObject(4).toString());
				
				// When the poll name equals the graph name, the instance is added in brackets, so
				// "CPU" with instance "0" gives "CPU (0)". Otherwise the result is "CPU-
				// pollname", with no space before the dash, which differs from the multi-device
				// label.
				if(polledDataName.equals(graphName)) {
					if(instance != null) {
						prop.setProperty("monitorName", rs.getObject(2).toString()+" ("+instance+")");
						widgetPage.additionalRespData.put("monitorName", rs.getObject(2).toString()+" ("+instance+")");
					}else {
						prop.setProperty("monitorName", rs.getObject(2).toString());
						widgetPage.additionalRespData.put("monitorName", rs.getObject(2).toString());
					}
				}else {
					prop.setProperty("monitorName", rs.getObject(2).toString()+"- "+polledDataName);
					widgetPage.additionalRespData.put("monitorName", rs.getObject(2).toString()+"- "+polledDataName);

				}
				
				// The view reads the same Properties from the request attribute "monitorProp".
				wp.request.setAttribute("monitorProp",prop);
				// The "v2" API expects a one-element Vector; any other version gets the bare
				// Properties.
				if("v2".equals(wp.apiVersion)) {
					Vector toRet = new Vector();
					toRet.add(prop);
					widgetPage.reportData = toRet;
				} else {
					widgetPage.reportData = prop;
				}
			} catch (Exception ex) {
				throw new DataNotFoundException(ex);
			} finally {
				try {
					if(rs != null) {
						rs.close();
					}
				} catch(Exception exc) {
					exc.printStackTrace();
				}
				closeStatement(pst);
			}
		}

		widgetPage.forward = "SpecificMonPollVal";
		return widgetPage;
	}


	/**
	 * Fills the device list (limited to the user when getUserNameIfCustomer returns a name), then
	 * preselects the saved monitor, instance, category and device, then adds either real-time or
	 * multi-device settings.
	 */
	@Override
	public EditWidgetResponse showEdit(Long widgetAssocID, HttpServletRequest request,
			HttpServletResponse response, EditWidgetResponse editResponse) throws WidgetException{
		try {
			String userName = WidgetUtil.getUserNameIfCustomer(request);
			if (userName != null) {
				editResponse.setResponse("devices", OpManagerDBUtil.getInstance().getAllDevicesAndID(userName));
			} else{
				editResponse.setResponse("devices", OpManagerDBUtil.getInstance().getAllDevicesAndID());
			}
			SelectQuery sq = new SelectQueryImpl(new Table("WidgetMonitorDetails"));
			sq.addSelectColumn(new Column("WidgetMonitorDetails","*"));
			// The caller must put isRealTime into editResponse before this call. It also decides
			// the branch at the end of this method.
			if (editResponse.getResponseValue("isRealTime") != null) {
				sq.addSelectColumn(new Column("RealTimeWidgetDetails","*"));
				sq.addJoin(new Join("WidgetMonitorDetails", "RealTimeWidgetDetails",
						new String[] {"ASSOCIATIONID"}, new String[] {"ASSOCIATIONID"},
						Join.LEFT_JOIN));
			}
			sq.setCriteria(new Criteria(new Column("WidgetMonitorDetails", "ASSOCIATIONID"), widgetAssocID, QueryConstants.EQUAL));
			DataObject monitorDO = DataAccess.get(sq);
			// When a user name is present, the saved selection is shown only if checkUserAccess
			// passes; without a name the check is skipped.
			if (userName == null || checkUserAccess(widgetAssocID, userName)) {
				Row monRow = monitorDO.getRow("WidgetMonitorDetails");
				if (monRow != null) {
					String monitorID = monRow.get("MONITORID").toString();
					editResponse.setResponse("selMon", monitorID);
					editResponse.setResponse("selInst", monRow.get("INSTANCE"));
					editResponse.setResponse("selCat", WidgetUtil.getDisplayCategoryID(monitorID));
					PreparedStatement pst = null;
					ResultSet rs = null;
					try {
						// The poll's AGENT is mapped to a managed-object ID so that the form can
						// preselect the device.
						String query = "select AGENT from POLLEDDATA where ID=?";
						pst = ConnectionPool.getInstance().getPreparedStatement(query);
						pst.setLong(1, Long.valueOf(monitorID));
						rs = pst.executeQuery();
						if(rs.next()){
							editResponse.setResponse("selDev", MODBUtil.getInstance().getMoID(rs.getObject(1).toString()));
						}
					} catch (Exception e) {
						throw new WidgetException(e);
					} finally {
						try {
							if(pst != null) {
								pst.close();
							}
							if(rs != null) {
								rs.close();
							}
						} catch(Exception exc) {
							exc.printStackTrace();
						}
					}
				}
			}
			if(editResponse.getResponseValue("isRealTime")!=null) {
				WidgetUtil.setPollIntervalTimeWindow(monitorDO,editResponse);
			}
			else {
				setDefaultValuesForMultiDevices(widgetAssocID,request,response,editResponse);
			}
		} catch (Exception e) {
			throw new WidgetException(e);
		}
		editResponse.setPage("editSpecificMonPolVal");
		return editResponse;
	}


	@Override
	public void saveEdit(Long widgetAssocID, HttpServletRequest request,
			HttpServletResponse response) throws WidgetException{
		String isMultiDevices = request.getParameter("isMultiDevices");
		if(isMultiDevices != null && isMultiDevices.equals("true")) {
			// The graph ID is read from a parameter named "repTypeSel" followed by typeID, so
			// typeID "4" reads "repTypeSel4". A missing or non-numeric value throws
			// NumberFormatException before anything is written.
			Long graphID = Long.valueOf(request.getParameter("repTypeSel"+request.getParameter("typeID")));
			
			try {
				DataObject widgetDO = getWidgetDO(widgetAssocID);
				WidgetUtil.setValuesinDO(widgetDO,request);
				Row monRepRow = widgetDO.getRow("MonitorReport");
				// MonitorReport is updated in place or inserted, keyed by REPORTID set to the
				// association ID.
				if (monRepRow != null) {
					monRepRow.set("GRAPHID", graphID);
					widgetDO.updateRow(monRepRow);
				} else {
					monRepRow = new Row("MonitorReport");
					monRepRow.set("REPORTID", widgetAssocID);
					monRepRow.set("GRAPHID", graphID);
					widgetDO.addRow(monRepRow);
				}
				// The flag is set to "true", either on the existing row or on a new one. The
				// DataAccess.update below then commits the MonitorReport and flag changes
				// together.
				Iterator multiDevItr = widgetDO.getRows("AddnlReportParams", new Criteria(new Column("AddnlReportParams","KEYCOLUMN"), "isMultiDevices", QueryConstants.EQUAL));
				if(multiDevItr.hasNext()) {
					Row multiDevRow = (Row)multiDevItr.next();
					multiDevRow.set("VALUECOLUMN", "true");
					widgetDO.updateRow(multiDevRow);
				} else {
					Row multiDevRow = new Row("AddnlReportParams");
					multiDevRow.set("ID", widgetAssocID);
					multiDevRow.set("KEYCOLUMN", "isMultiDevices");
					multiDevRow.set("VALUECOLUMN", "true");
					widgetDO.addRow(multiDevRow);
				}
				DataAccess.update(widgetDO);
			} catch (DataAccessException dae) {
				throw new WidgetException(dae);
			}
		} else {
			// Single mode: the access check runs before any write, so a denied user changes
			// nothing.
			Long monitorID = Long.valueOf(request.getParameter("monID"));
			String instance = request.getParameter("instID");
			String userName = WidgetUtil.getUserNameIfCustomer(request);
			if (userName != null && !WidgetUtil.isMonitorAccessible(monitorID, userName)) {
				throw new WidgetException("Access denied");
			}

			try {
				DataObject monitorDO = getMonitorDO(widgetAssocID);
				Row monitorRow = monitorDO.getRow("WidgetMonitorDetails");
				// WidgetMonitorDetails is updated in place or inserted, keyed by ASSOCIATIONID.
				if (monitorRow != null) {
					monitorRow.set("MONITORID", monitorID);
					monitorRow.set("INSTANCE", instance);
					monitorDO.updateRow(monitorRow);
				} else {
					monitorRow = new Row("WidgetMonitorDetails");
					monitorRow.set("ASSOCIATIONID", widgetAssocID);
					monitorRow.set("MONITORID", monitorID);
					monitorRow.set("INSTANCE", instance);
					monitorDO.addRow(monitorRow);
				}
				// The monitor row is committed here, separately from the flag update below, so a
				// failure there leaves this change in place.
				DataAccess.update(monitorDO);

				DataObject widgetDO = getWidgetDO(widgetAssocID);
				Iterator multiDevItr = widgetDO.getRows("AddnlReportParams", new Criteria(new Column("AddnlReportParams","KEYCOLUMN"), "isMultiDevices", QueryConstants.EQUAL));
				if(multiDevItr.hasNext()) {
					Row multiDevRow = (Row)multiDevItr.next();
					// The flag is set to "false" so that generateWidget takes single-monitor mode.
					multiDevRow.set("VALUECOLUMN", "false");
					widgetDO.updateRow(multiDevRow);
				} else {
					Row multiDevRow = new Row("AddnlReportParams");
					multiDevRow.set("ID", widgetAssocID);
					multiDevRow.set("KEYCOLUMN", "isMultiDevices");
					multiDevRow.set("VALUECOLUMN", "false");
					widgetDO.addRow(multiDevRow);
				}
				DataAccess.update(widgetDO);
			} catch (DataAccessException dae) {
				throw new WidgetException(dae);
			}
		}
	}

	/**
	 * Returns "" when there is no monitor row or the instance is null. Otherwise it returns a
	 * condition qualified with the same today's raw table name that generateWidget uses, so an
	 * instance a'b becomes " and <table>.INSTANCE='a''b'".
	 */
	@Override
	protected String getMonitorInstance(Long widgetAssocID)
			throws DataAccessException {
		String toRet = "";
		DataObject monDO = getMonitorDO(widgetAssocID);
		Row monRow = monDO.getRow("WidgetMonitorDetails");
		Object temp;
		if (monRow != null && (temp = monRow.get("INSTANCE"))!= null) {

			// the instance is embedded as a SQL literal, so quotes are doubled
			toRet = " and "+ReportUtil.getInstance().getTodayRawTableName(isNumericPoll(widgetAssocID))+".INSTANCE='"+temp.toString().replace("'", "''")+"'";
		}
		return toRet;
	}

	
	/**
	 * Resolves the widget's monitor ID and then asks WidgetUtil whether that poll is numeric.
	 */
	private boolean isNumericPoll(Long widgetAssocID) throws DataAccessException {
		return WidgetUtil.isNumericPoll(getMonitorID(widgetAssocID));
	}


	/**
	 * Loads the module and graph lists the multi-device form needs, then the saved flag as an
	 * explicit "true" or "false" string, then the saved graph selection if there is one.
	 */
	private void setDefaultValuesForMultiDevices(Long widgetAssocID,
			HttpServletRequest request, HttpServletResponse response,
			EditWidgetResponse editResponse) throws Exception{
		editResponse.setResponse("ExchangeModuleDisplayNames", XchgUtil.getInstance().getAllXchgModulesAndDispNamesAsProps());
		editResponse.setResponse("MSSQLModuleDisplayNames", MSSQLMonitoringUtil.getMSSQLModulesAndDispNamesAsProps());
		editResponse.setResponse("ADModuleDisplayNames", ExchangeMonitoringUtil.getADModulesAndDispNamesAsProps());
		editResponse.setResponse("ExchangeGraphInfo", CustomGraphInfoParser.getInstance().getAllGraphForExchange());
		editResponse.setResponse("MSSQLGraphInfo", CustomGraphInfoParser.getInstance().getAllGraphForMSSQL());
		editResponse.setResponse("ADGraphInfo", CustomGraphInfoParser.getInstance().getAllGraphForAD());
		editResponse.setResponse("ScriptGraphInfo", ScriptUtil.getInstance().getAllScriptTemplatesForWidget());
		editResponse.setResponse("Standards", GraphInfoDBUtil.getInstance().getAllStandardDetails());
		editResponse.setResponse("Vendors", GraphInfoDBUtil.getInstance().getAllVendorDetailsWithID());
		DataObject widgetDO = getWidgetDO(widgetAssocID);
		Iterator multiDevItr = widgetDO.getRows("AddnlReportParams", new Criteria(new Column("AddnlReportParams","KEYCOLUMN"), "isMultiDevices", QueryConstants.EQUAL));
		String isMultiDevices = null;
		if(multiDevItr.hasNext()) {
			Row multiDevRow = (Row)multiDevItr.next();
			isMultiDevices = multiDevRow.get("VALUECOLUMN").toString();
		}
		if(isMultiDevices != null && isMultiDevices.equals("true")) {
			editResponse.setResponse("isMultiDevices","true");
		}else {
			editResponse.setResponse("isMultiDevices","false");
		}
		WidgetUtil.setValuesInRequest(widgetDO,request,editResponse);
		Row monRepRow = widgetDO.getRow("MonitorReport");
		if (monRepRow != null) {
			// Assumes that a MonitorReport row, when present, has a non-null GRAPHID.
			String graphID = monRepRow.get("GRAPHID").toString();
			editResponse.setResponse("selGraphID", graphID);
			String catID = SpecificTopNValues.getDisplayCategoryID(graphID);
			// Only category "4" also gets a vendor or standard ID; the other categories get just
			// selTypeID.
			if(catID.equals("4")){
				editResponse.setResponse("selVenStdID", getVendorStandardID(graphID));
			}
			editResponse.setResponse("selTypeID",catID);
		}
	}

	// Returns "s_<standard id>" if the graph has a standard, else "v_<vendor id>", else ""
	private String getVendorStandardID(String graphID) throws SQLException{
		PreparedStatement pst = null;
		ResultSet rs = null;
		try {
			// The left joins still return a row for a graph with neither link. Only the first row
			// is read, and a standard ID wins over a vendor ID.
			String query = "select sg.STANDARDID,vg.VENDORID from GRAPHDETAILS gd left join VENDORGRAPHDETAILS vg on gd.GRAPHID=vg.GRAPHID left join STANDARDGRAPHDETAILS sg on gd.GRAPHID=sg.GRAPHID where gd.GRAPHID=?";
			pst = ConnectionPool.getInstance().getPreparedStatement(query);
			pst.setLong(1, Long.parseLong(graphID));
			rs = pst.executeQuery();
			if (rs.next()) {
				Object temp;
				if ((temp = rs.getObject(1)) != null) {
					return "s_"+temp.toString();
				} else if((temp = rs.getObject(2)) != null) {
					return "v_"+temp.toString();
				}
			}
		} catch (Exception e) {
			// SQL errors are printed and the method falls through to return "", so callers never
			// see a SQLException from here.
			e.printStackTrace();
		} finally {
			try {
				if(pst != null) {
					pst.close();
				}
				if(rs != null) {
					rs.close();
				}
			} catch(Exception exc) {
				exc.printStackTrace();
			}
		}
		return "";
	}

	/**
	 * The left join keeps widgets that have no MonitorReport row yet, which saveEdit relies on to
	 * insert one. Callers also read AddnlReportParams rows from the returned object.
	 */
	private DataObject getWidgetDO(Long widgetAssocID) throws DataAccessException {
		SelectQuery sq = WidgetUtil.getWidgetSQ(widgetAssocID);
		sq.addSelectColumn(new Column("MonitorReport","*"));
		sq.addJoin(new Join("WidgetAssociation", "MonitorReport",
				new String[] { "ASSOCIATIONID"}, new String[] { "REPORTID" },
				Join.LEFT_JOIN));
		return DataAccess.get(sq);
	}
	
	/**
	 * getQuery replaces '$CATEGORY', quotes included, with a placeholder bound to params.category.
	 */
	static final String CATEGORYBLOCK = " INNER JOIN OpManagerObject ON mo.NAME=OpManagerObject.NAME AND OpManagerObject.CATEGORY='$CATEGORY'";

	/**
	 * $LOGICALGROUP is replaced with the placeholder list built by ReportUtil.inQueryFormation
	 * from the selected group IDs.
	 */
	static final String LOGICALGROUPBLOCK = " INNER JOIN LOGICALGROUPTODEVICE ON LOGICALGROUPTODEVICE.MOID=mo.MOID INNER JOIN LOGICALGROUP ON LOGICALGROUPTODEVICE.GROUPID=LOGICALGROUP.GROUPID and LOGICALGROUP.GROUPID IN ( $LOGICALGROUP )";

	/**
	 * getQuery replaces '$BVIEW', quotes included, with a placeholder bound to params.bview.
	 */
	static final String BVBLOCK = " INNER JOIN GroupTable as GT ON mo.NAME=GT.MEMBERNAME AND GT.NAME='$BVIEW'";


	/**
	 * Builds the multi-device query. Its columns are DISPLAYNAME, PARENTOBJ, poll NAME, averaged
	 * value, NUMERICTYPE and policy name, matching the indexes 1 to 6 read in generateWidget.
	 */
	private String getQuery(ReportParams params,ReportResponse  resp,ArrayList stmtValues,ArrayList<Integer> stmtTypes) throws Exception {
		String dbType = PureServerUtils.getDatabaseName();
		StringBuffer queryBuf = new StringBuffer();
		String selPrefix = "";
		// Only POSTGRESQL and MSSQL get a select prefix; any other database name leaves it empty.
		if (dbType.equals("POSTGRESQL")) {
			selPrefix = "select DISPLAYNAME,PolledData.PARENTOBJ,PolledData.NAME,";
		} else if (dbType.equals("MSSQL")) {
			String topStr = "";
			// MSSQL limits rows with TOP. For example, range type 1 with showOnly 10 gives "select
			// Top 10 DISPLAYNAME,...". PostgreSQL applies its limit in getOrderBy instead.
			if(params.range.type != 0 && params.range.showOnly >0) {
				topStr = "Top "+params.range.showOnly;

			}
			selPrefix = "select "+topStr+" DISPLAYNAME,PolledData.PARENTOBJ,PolledData.NAME,";
		}

		// Besides returning the join fragment, this fills resp.additionalRespData with the graph's
		// names and units.
		StringBuffer graphNameBlock = getGraphNameBlock(params,resp);
		
		// The subquery finds the newest TTIME in today's raw table for each poll mapped to the
		// widget's graph.
		String subQuery = "(Select st.POLLID, MAX(TTIME) as MAXTIME from PolledData"+
				graphNameBlock + " INNER JOIN "+ReportUtil.getInstance().getTodayRawTableName()+" st"+
				" on st.POLLID=PolledData.ID group by st.POLLID) as maxTimes"; 

		queryBuf.append(selPrefix);
		// Rows of the same poll that share the newest TTIME are averaged into a single value.
		queryBuf.append("avg(VAL) as val,NUMERICTYPE, PolledData.POLICYNAME as policyname from ");
		queryBuf.append(subQuery);
		queryBuf.append(" INNER JOIN PolledData ON PolledData.ID=maxTimes.POLLID INNER JOIN ");
		queryBuf.append(ReportUtil.getInstance().getTodayRawTableName());
		queryBuf.append(" as statsD ON statsD.POLLID=PolledData.ID");
		// The graph join is repeated on the outer PolledData so that only polls of this graph are
		// kept.
		queryBuf.append(graphNameBlock);
		queryBuf.append(" INNER JOIN ManagedObject as mo ON PolledData.PARENTOBJ=mo.NAME ");

		// Fragments are appended in the same order as their values go into stmtValues, which keeps
		// the placeholders and bindings aligned.
		if (params.category != null) {
			queryBuf.append(OpManagerUtil.getInstance().findAndReplaceAll(CATEGORYBLOCK, "'\\$CATEGORY'", "?"));
			stmtValues.add(params.category);
			stmtTypes.add(ReportUtil.STRING);
		}
		if (params.logicalGroupId != 0) {
			queryBuf.append(OpManagerUtil.getInstance().findAndReplaceAll(LOGICALGROUPBLOCK, "\\$LOGICALGROUP",ReportUtil.inQueryFormation(params.selectedGroupIds,stmtValues,stmtTypes)));
		}
		// A business view filter takes the place of the per-user filter whenever both are set.
		if (params.bview != null) {
			queryBuf.append(OpManagerUtil.getInstance().findAndReplaceAll(BVBLOCK, "'\\$BVIEW'", "?"));
			stmtValues.add(params.bview);
			stmtTypes.add(ReportUtil.STRING);
		} else if (params.userName != null) {
			queryBuf.append(OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("mo.NAME", params.userName,stmtValues,stmtTypes));
		}

		queryBuf.append(" WHERE statsD.TTIME=maxTimes.MAXTIME and SSAVE='true' group by PARENTOBJ,PolledData.NAME,DISPLAYNAME,NUMERICTYPE,PolledData.POLICYNAME");

		queryBuf.append(getOrderBy(params,dbType));
		
		String query =  queryBuf.toString();
		OpManagerLogger.printLog(4, "WidgetID : "+ params.reportID + " : "+ params.name +" Widget Query : \n"+query);
		return query;
	}

		/**
		 * Returns the GRAPHTOPOLLMAP join with the widget's graph ID written in as a literal. If
		 * there is no MonitorReport row for the report, the failure is wrapped in
		 * DataNotFoundException.
		 */
		private StringBuffer getGraphNameBlock(ReportParams params, ReportResponse resp) throws DataNotFoundException {
		StringBuffer sb = new StringBuffer();
		sb.append(" INNER JOIN GRAPHTOPOLLMAP ON PolledData.ID=GRAPHTOPOLLMAP.POLLID AND GRAPHTOPOLLMAP.GRAPHID=");
		SelectQuery sqi = new SelectQueryImpl(new Table("MonitorReport"));
		sqi.addSelectColumn(new Column("MonitorReport","*"));
		sqi.addSelectColumn(new Column("GRAPHDETAILS","*"));
		sqi.addJoin(new Join("MonitorReport","GRAPHDETAILS",new String[]{"GRAPHID"},new String[]{"GRAPHID"},Join.INNER_JOIN));
		sqi.setCriteria(new Criteria(new Column("MonitorReport","REPORTID"),params.reportID,QueryConstants.EQUAL));
		DataObject monDO = null;
		try {
			monDO = DataAccess.get(sqi);
			Row monRow = monDO.getRow("MonitorReport");
			sb.append(monRow.get("GRAPHID"));
			Map graphMap = new HashMap();
			String yAxisText = monDO.getRow("GRAPHDETAILS",monRow).get("YAXISTEXT").toString();
			graphMap.put("source",monDO.getRow("GRAPHDETAILS").get("GRAPHNAME"));
			// A graph shown as "CPU" with Y-axis text "%" gets the displayName "CPU (%)", while
			// monitorDispName stays "CPU".
			graphMap.put("displayName",monDO.getRow("GRAPHDETAILS").get("DISPLAYNAME") + " (" + yAxisText +")");
			graphMap.put("monitorDispName",monDO.getRow("GRAPHDETAILS").get("DISPLAYNAME"));
			graphMap.put("units",yAxisText);
			resp.additionalRespData = graphMap;
		}catch(Exception dae) {
			throw new DataNotFoundException(dae);
		}
		
		return sb;
	}

	/**
	 * Range type 1 sorts by value descending, type 2 ascending, and any other type by display
	 * name. On PostgreSQL, type 2 with showOnly 5 gives " order by val LIMIT 5 OFFSET 0"; any
	 * other database gets no ordering.
	 */
	private String getOrderBy(ReportParams params, String dbType) {
		if(dbType.equals("MSSQL")){
			switch(params.range.type){
				case 1 : return " order by val DESC";	
				case 2 : return " order by val";
				default : return  " order by DISPLAYNAME";
			}
			
		}else if(dbType.equals("POSTGRESQL")){
			switch(params.range.type){
				case 1 : return " order by val DESC LIMIT "+params.range.showOnly+" OFFSET 0";	
				case 2 : return " order by val LIMIT "+params.range.showOnly+" OFFSET 0";
				default : return " order by DISPLAYNAME";
			}
			
		}
		return "";
	}
	

}
