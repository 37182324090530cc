/*
 * Builds the rows for device inventory reports and copies their definitions. generateReport
 * resolves a report type and dispatches to one generate method per type; types with no case fall
 * back to the plain device list. The type comes from the viewDetails or viewActionDetails request
 * parameter, or else from the report's DeviceInventoryDefinition row. Each generate method builds
 * SQL, either inline or through a construct method, and collects prepared-statement values and
 * types in lists whose order must follow the placeholders in the text. It then turns result rows
 * into lists, or maps of lists, inside a ReportResponse along with headers and a page definition.
 * Exceptions inside a generate method's try block are printed, and the response keeps whatever
 * rows were already collected.
 */
package com.adventnet.me.opmanager.server.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.availability.AvailRepGenerator;
import com.adventnet.me.opmanager.server.availability.TimeObject;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.server.util.TopoDBUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.me.opmanager.watchdog.dc.FailedPDDBUtil;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Serves both ReportDataSource calls, copyAs and generateReport, and holds no per-request fields;
 * all request data travels in InventoryReportParams instances.
 */
public class DeviceInventory implements ReportDataSource {

    /**
     * Report type codes. getReportType reads one of these from DeviceInventoryDefinition.TYPE and
     * generateReport switches on it. DETAILS_VIEW and ACTION_DETAILS_VIEW are instead chosen by
     * constructInventoryParams from request parameters. INTERFACES_BY_TYPE and
     * INTERFACE_DETAILS_VIEW have no case in generateReport, so they produce the device list.
     */
    public static final int DEVICE_LIST = 1;
    public static final int DEVICE_SUMMARY = 2;
    public static final int DEVICES_GROUPED_BY = 3;
    public static final int DETAILS_VIEW = 4;
    public static final int ACTION_SUMMARY = 5;
    public static final int ACTION_DETAILS_VIEW = 6;
    public static final int DEVICES_BY_ACTION = 7;
    public static final int ACTIONS_BY_DEVICE = 8;
    public static final int INTERFACES_BY_TYPE = 9;
    public static final int INTERFACE_DETAILS_VIEW = 10;
    public static final int THRESHOLD_DETAILS_VIEW = 11;
    public static final int DEVICE_ASSOCIATED_CREDENTIALS = 12;
    public static final int AP_VIEW = 13;
    public static final int ROUGE_AP_VIEW = 14;
    public static final int DEVICES_ADDED_TIME = 15;
    public static final int UPLINK_DEPENDENCY_DEVICES = 16;
 
    /**
     * Singleton helpers fetched when the instance is built and visible to subclasses; the methods
     * below call OpManagerDBUtil.getInstance directly instead.
     */
    protected OpManagerUtil opmUtil = OpManagerUtil.getInstance();
    protected OpManagerDBUtil dbUtil = OpManagerDBUtil.getInstance();

    /**
     * Copies the Device Inventory Properties of one device inventory as another
     * @param originalID ID of the report to be copied.
     * @param toCopyID Id of the copied report
     * @param toWrite DataObject to which the written rows will be added.
     * @return true as the data has been copied successfully to toWrite dataobject;
     * @throws ReportException if the inventory rows of the original report could not be read
     */
    @Override
    public boolean copyAs(Object originalID, Object toCopyID, DataObject toWrite) throws ReportException {
        // One query fetches the definition row and every inventory row attached to it. The props
        // and summary joins match on either the MO field ID or the custom field ID, because both
        // kinds of field take their IDs from InventoryFieldUID. Left joins keep the definition row
        // even when the report has no fields or no inventory definition.
        SelectQuery sqi = new SelectQueryImpl(new Table("ReportDefinition"));
        sqi.addSelectColumn(new Column("ReportDefinition", "*"));
        sqi.addSelectColumn(new Column("InventoryMOFields", "*"));
        sqi.addSelectColumn(new Column("InventoryCustomFields", "*"));
        sqi.addSelectColumn(new Column("InventoryFieldProps", "*"));
        sqi.addSelectColumn(new Column("InventorySummaryField", "*"));
        sqi.addSelectColumn(new Column("DeviceInventoryDefinition", "*"));
        sqi.addJoin(new Join("ReportDefinition", "InventoryMOFields",
                                                            new String[]{"ID"}, new String[] {"REPORTID"}, Join.LEFT_JOIN));
        sqi.addJoin(new Join("ReportDefinition", "InventoryCustomFields",
                                                            new String[]{"ID"}, new String[] {"REPORTID"}, Join.LEFT_JOIN));
        sqi.addJoin(
            new Join("ReportDefinition", "InventoryFieldProps",
                     new Criteria(new Column("InventoryMOFields", "ID"),
                                   new Column("InventoryFieldProps", "ID"), QueryConstants.EQUAL)
                    .or(
                        new Column("InventoryCustomFields", "ID"),
                        new Column("InventoryFieldProps", "ID"), QueryConstants.EQUAL),
                    Join.LEFT_JOIN));
        sqi.addJoin(
            new Join("ReportDefinition", "InventorySummaryField",
                     new Criteria(new Column("InventoryMOFields", "ID"),
                                   new Column("InventorySummaryField", "ID"), QueryConstants.EQUAL)
                    .or(
                        new Column("InventoryCustomFields", "ID"),
                        new Column("InventorySummaryField", "ID"), QueryConstants.EQUAL),
                    Join.LEFT_JOIN));
        sqi.addJoin(new Join("ReportDefinition", "DeviceInventoryDefinition",
                             new String[] {"ID"}, new String[] {"REPORTID"},
                             Join.LEFT_JOIN));
        sqi.setCriteria(new Criteria(new Column("ReportDefinition","ID"),
                        originalID, QueryConstants.EQUAL));
        try {
            DataObject repDO = DataAccess.get(sqi);
            Row defRow = repDO.getRow("ReportDefinition");
            // MO fields and custom fields go through the same routine, each field getting a new ID
            // in the copy.
            copyInventoryFields(toWrite, repDO, toCopyID, defRow, "InventoryMOFields");
            copyInventoryFields(toWrite, repDO, toCopyID, defRow, "InventoryCustomFields");
            // The inventory definition row, which carries the report type, is cloned with only
            // REPORTID changed; a source report without one gets no such row in the copy.
            Row invRow = repDO.getRow("DeviceInventoryDefinition", defRow);
            if (invRow != null) {
                Row tempRow = (Row) invRow.clone();
                tempRow.set("REPORTID", toCopyID);
                toWrite.addRow(tempRow);
            }
        } catch (DataAccessException dae) {
            // Rows already added to toWrite before the failure stay in it; the caller's DataObject
            // is not rolled back here.
            throw new ReportException(dae);
        }

        // Nothing is persisted here; the copy exists only in toWrite until the caller writes it.
        return true;
    }

    /**
     * Clones every row of table tName that is related to defRow. For each one, a fresh
     * InventoryFieldUID row is added first. Its ID is reused for the cloned field row and for the
     * field's InventoryFieldProps and InventorySummaryField clones, so the four rows stay linked
     * in toWrite, and REPORTID is set to toCopyID. Example: a report with MO fields 11 and 12
     * yields two new UID rows, and the props of field 11 are copied under the first new ID. At
     * most one props row and one summary row are copied per field.
     */
    private void copyInventoryFields(DataObject toWrite, DataObject repDO, Object toCopyID, Row defRow,String tName) throws DataAccessException {
        Iterator it = repDO.getRows(tName, defRow);
        while (it.hasNext()) {
            Row uRow = new Row("InventoryFieldUID");
            // The UID row is added before any row that carries its ID.
            toWrite.addRow(uRow);
            Row tempRow;
            Row origRow = (Row) it.next();
            tempRow = (Row) origRow.clone();
            tempRow.set("ID", uRow.get("ID"));
            tempRow.set("REPORTID", toCopyID);
            toWrite.addRow(tempRow);
            // The props and summary rows are looked up by the original field ID, since the clone
            // already carries the new one.
            Iterator fieldIt = repDO.getRows("InventoryFieldProps", new Criteria(new Column("InventoryFieldProps", "ID"),
                    origRow.get("ID"), QueryConstants.EQUAL));
            if (fieldIt.hasNext()) {
                tempRow = (Row) ((Row)fieldIt.next()).clone();
                tempRow.set("ID", uRow.get("ID"));
                toWrite.addRow(tempRow);
            }
            
            fieldIt = repDO.getRows("InventorySummaryField", new Criteria(new Column("InventorySummaryField","ID"), origRow.get("ID"), QueryConstants.EQUAL));
            if (fieldIt.hasNext()) {
                tempRow = (Row) ((Row) fieldIt.next()).clone();
                tempRow.set("ID", uRow.get("ID"));
                toWrite.addRow(tempRow);
            }
        }
    }

    /**
     * Generates the Device Inventory Property Data for a reports
     * @param params The Report Params which will have the ReportID. This is used to find out the report type
     * and also fields present in the Report
     * @return The DeviceProperties based on the Inventory Report Type.
     * @throws DataNotFoundException if the report type could not be read
     */
    @Override
    public ReportResponse generateReport(ReportParams params) throws DataNotFoundException {
        // The type is resolved before dispatch. A DataNotFoundException from that step is the only
        // checked exception leaving this method, because each generate method catches its own
        // failures.
        InventoryReportParams reqParams = constructInventoryParams(params);
        switch (reqParams.reportType) {
            case ACTION_SUMMARY :
                return generateActionSummaryReport(reqParams);
            case ACTION_DETAILS_VIEW :
                return generateActionDetailsReport(reqParams);
            case ACTIONS_BY_DEVICE :
                return generateActionsByDeviceReport(reqParams);
            case DEVICE_SUMMARY :
                return generateSummaryReport(reqParams);
            case DEVICES_BY_ACTION :
                return generateDevicesByActionReport(reqParams);
            case DEVICES_GROUPED_BY :
                return generateGroupByReport(reqParams);
            case DETAILS_VIEW :
                return generateDetailsReport(reqParams);
            case THRESHOLD_DETAILS_VIEW:
                return generateThresholdDetailsReport(reqParams);
            case DEVICE_ASSOCIATED_CREDENTIALS:
                return generateDeviceAssociatedCrendentialsReport(reqParams);
            case AP_VIEW:
                return generateAPDetailsReport(reqParams);
            case ROUGE_AP_VIEW:
                return generateRougeAPDetailsReport(reqParams);
            case DEVICES_ADDED_TIME :
                return generateDeviceAddedTime(reqParams);
            case UPLINK_DEPENDENCY_DEVICES :
                return generateUplinkDependencyReport(reqParams);
            // DEVICE_LIST, both interface types and any unrecognised code end up here.
            default :
                return generateDeviceList(reqParams);
        }
    }
    
    /**
     * Lists devices whose ADDED_TIME falls inside the period that
     * AvailRepGenerator.constructTimeQuery builds from the request. Each row holds display name,
     * device name, IP address and the formatted added time. The SQL is built inline in a fixed
     * order: optional joins for a business view, then logical groups, then the user's business
     * views, then the time range, then an optional category. Parameters are bound afterwards in
     * exactly that order.
     */
    private ReportResponse generateDeviceAddedTime(InventoryReportParams reqParams) {
    	
    	ReportParams params = reqParams.params;
        ReportResponse toRet = new ReportResponse();
        List<ArrayList> reportData = new ArrayList<ArrayList>();
        toRet.reportData = reportData;
        toRet.pageDef = "DevicesAddedTime";
        toRet.headers = new ArrayList<String>(Arrays.asList(new String[] { NmsUtil.GetString("webclient.devices.details.devicename"),
        		NmsUtil.GetString("webclient.topo.actions.deviceinfo.ipaddress"),
        		NmsUtil.GetString("webclient.inventoryreport.seriesname.addedtime")}));
        // Picks the dialect for the hour-of-day filter further down.
        String dbType = PureServerUtils.getDatabaseName();
        
    	TimeObject timeObj = AvailRepGenerator.getInstance().constructTimeQuery(params);
        ResultSet rs = null;
        PreparedStatement ps = null;
        try {
            String query = "select Displayname,mo.name,tob.ipaddress,Added_TIME from managedobject mo inner join opmanagerobject opm on mo.name=opm.name inner join topoobject tob on opm.name=tob.name inner join opmdevicedetails opd on opd.moid=mo.moid";
            // A non-null user name limits the devices to those in business views mapped to that
            // login through USERTOBUSINESSVIEWMAPPINGS.
            String userName = APIUtil.getInstance().getUserName();
            // Filled by groupIdPlaceholders while the IN list is built, then bound right after the
            // business view value.
            List<Long> groupIds = new ArrayList<Long>();
            if(params.bview != null) {
              query=query+" inner join GroupTable GT on mo.NAME=GT.MEMBERNAME AND GT.NAME=?";
            }
            if(params.logicalGroupId !=0) {
            	query=query+" INNER JOIN LOGICALGROUPTODEVICE ON LOGICALGROUPTODEVICE.MOID=mo.MOID" +
                " INNER JOIN LOGICALGROUP ON LOGICALGROUPTODEVICE.GROUPID=LOGICALGROUP.GROUPID and LOGICALGROUP.GROUPID IN("+groupIdPlaceholders(String.valueOf(params.selectedGroupIds), groupIds)+")";
            }
            if (userName != null) {
            	query=query+" inner join GroupTable on mo.NAME=GroupTable.MEMBERNAME inner join BusinessViewDetails on GroupTable.NAME=BusinessViewDetails.GROUPNAME inner join USERTOBUSINESSVIEWMAPPINGS on BusinessViewDetails.ID=USERTOBUSINESSVIEWMAPPINGS.BV_ID inner join AaaLogin on AaaLogin.LOGIN_ID=USERTOBUSINESSVIEWMAPPINGS.LOGIN_ID and AaaLogin.NAME=?";
            }
            // The period bounds are millisecond values written straight into the SQL, while values
            // from the request are placeholders. Both bounds are inclusive.
            query=query+ " where opd.ADDED_TIME>="  +timeObj.startTime.getTime()+" and opd.ADDED_TIME<=" + timeObj.endTime.getTime();
            if (params.category != null) {
            	query=query+" and opm.category=?";
            }
            // With a time window, only devices added from startHour up to but not including
            // endHour are kept. For example, 9 and 17 keep an ADDED_TIME at 16:59 but not one at
            // 17:00. ADDED_TIME is divided by 1000 to get seconds before the hour is taken.
            // Databases other than these two get no hour filter.
            if (params.time.timeWindow) {
              if (dbType.equals("POSTGRESQL")) {
               query = query+" and  EXTRACT(HOUR FROM to_timestamp(opd.ADDED_TIME/1000)) >= "+params.time.startHour+" AND EXTRACT(HOUR FROM to_timestamp(opd.ADDED_TIME/1000)) < "+params.time.endHour;
                } else if(dbType.equals("MSSQL")) {
              // This form adds the server's local offset from UTC to the epoch-based time before
              // taking the hour.
              query=query+" and  DATEPART(Hh,DATEADD(ms, DATEDIFF(ms, GETUTCDATE(), GETDATE()), dateadd(ss,opd.ADDED_TIME/1000,'1970-01-01'))) >= "+params.time.startHour+" AND DATEPART(Hh,DATEADD(ms, DATEDIFF(ms, GETUTCDATE(), GETDATE()), dateadd(ss,ADDED_TIME/1000,'1970-01-01'))) < "+params.time.endHour;
               }
              }

            NmsUtil.relapi.getConnectionPool();
            ps= com.adventnet.management.transaction.ConnectionPool.getInstance().getConnection().prepareStatement(query);
            // The placeholder index grows with each bound value. The order bview, group ids, user
            // name, category mirrors the order in which the clauses were appended; changing one
            // order without the other binds values to the wrong placeholders.
            int i =1;
            if(params.bview != null) {
              ps.setString(i++, params.bview);
            }
            for (Long groupId : groupIds) {
              ps.setLong(i++, groupId.longValue());
            }
            if(userName != null) {
              ps.setString(i++, userName);
            }
            if (params.category != null) {
            	ps.setString(i++,params.category);
            }
            rs = ps.executeQuery();

            while (rs.next()) {
                ArrayList<String> devAddDetails = new ArrayList<String>();
                devAddDetails.add(rs.getString(1));
                devAddDetails.add(rs.getString(2));
                devAddDetails.add(rs.getString(3));
                // Column 4 is the raw millisecond ADDED_TIME, shown through the shared default
                // time format.
                devAddDetails.add(ReportUtil.getInstance().formatDefaultTime(rs.getLong(4)));
                reportData.add(devAddDetails);
             }
        } catch (Exception ex) {
            // Any failure, including a malformed group id, is printed, and the response keeps the
            // rows read so far.
            ex.printStackTrace();
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
       return toRet;
    }
    
    /**
     * Lists devices that name another device in their dependent column, sorted by that parent so
     * all children of one parent arrive together. Filter joins and parameter binding follow the
     * same order as in generateDeviceAddedTime. Each row holds the parent display name or a blank,
     * child display name, parent name, child name and a trailing blank.
     */
    private ReportResponse generateUplinkDependencyReport(InventoryReportParams reqParams) {
    	
    	ReportParams params = reqParams.params;
        ReportResponse toRet = new ReportResponse();
        List<ArrayList> reportData = new ArrayList<ArrayList>();
        // Parent display names already written to a row; a later child of the same parent gets a
        // blank in the first column instead.
        HashSet<String> checkDuplicate = new HashSet<String>();
        toRet.reportData = reportData;
        toRet.pageDef = "DependencyDevices";
        toRet.headers = new ArrayList<String>(Arrays.asList(new String[] { NmsUtil.GetString("webclient.devices.details.devicename"), NmsUtil.GetString("webclient.devices.inventory.dependency")}));
        ResultSet rs = null;
        PreparedStatement ps = null;
        try {
            // Columns: 1 child display name, 2 child name, 3 dependent (the parent's name), 4
            // parent display name, found by a subselect on that name.
            String query = "select displayname as childDispName,mo.name,dependent,(select displayname from managedobject where name=dependent) as parentDispName from opmanagerobject opm inner join managedobject mo on opm.name=mo.name";
            String userName = APIUtil.getInstance().getUserName();
            List<Long> groupIds = new ArrayList<Long>();
            if(params.bview != null) {
              query=query+" inner join GroupTable GT on mo.NAME=GT.MEMBERNAME AND GT.NAME=?";
            }
            if(params.logicalGroupId !=0) {
            	query=query+" INNER JOIN LOGICALGROUPTODEVICE ON LOGICALGROUPTODEVICE.MOID=mo.MOID" +
                " INNER JOIN LOGICALGROUP ON LOGICALGROUPTODEVICE.GROUPID=LOGICALGROUP.GROUPID and LOGICALGROUP.GROUPID IN("+groupIdPlaceholders(String.valueOf(params.selectedGroupIds), groupIds)+")";
            }
            if (userName != null) {
            	query=query+" inner join GroupTable on mo.NAME=GroupTable.MEMBERNAME inner join BusinessViewDetails on GroupTable.NAME=BusinessViewDetails.GROUPNAME inner join USERTOBUSINESSVIEWMAPPINGS on BusinessViewDetails.ID=USERTOBUSINESSVIEWMAPPINGS.BV_ID inner join AaaLogin on AaaLogin.LOGIN_ID=USERTOBUSINESSVIEWMAPPINGS.LOGIN_ID and AaaLogin.NAME=?";
            }
            // Devices with an empty dependent value have no parent and are left out.
            query=query+ " where dependent !=''";
            if (params.category != null) {
            	query=query+" and opm.category=?";
            }
            // Sorting by dependent is what keeps each parent's children in one block, so the
            // blanking below reads as a group.
            query=query+" order by dependent";

            NmsUtil.relapi.getConnectionPool();
            ps= com.adventnet.management.transaction.ConnectionPool.getInstance().getConnection().prepareStatement(query);
            int i =1;
            if(params.bview != null) {
              ps.setString(i++, params.bview);
            }
            for (Long groupId : groupIds) {
              ps.setLong(i++, groupId.longValue());
            }
            if(userName != null) {
              ps.setString(i++, userName);
            }
            if (params.category != null) {
            	ps.setString(i++,params.category);
            }
            rs = ps.executeQuery();

            // Example: children sw2 and sw3 of parent core1 arrive in turn; the first row starts
            // with core1's display name and the second with a blank.
            while (rs.next()) {
                ArrayList<String> devAddDetails = new ArrayList<String>();
                // the parent's name is shown only on the first row of its dependents
                if(checkDuplicate.contains(rs.getString(4))) {
                  devAddDetails.add(" ");
                  devAddDetails.add(rs.getString(1));
                  devAddDetails.add(rs.getString(3));
                  devAddDetails.add(rs.getString(2));
                  devAddDetails.add(" ");
                }
                else {
                  checkDuplicate.add(rs.getString(4));
                  devAddDetails.add(rs.getString(4));
                  devAddDetails.add(rs.getString(1));
                  devAddDetails.add(rs.getString(3));
                  devAddDetails.add(rs.getString(2));
                  devAddDetails.add(" ");
                }   
                reportData.add(devAddDetails);
             }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
			// The result set and statement are closed separately here, and a failure while closing
			// is only printed.
			try {
				if(rs!=null)rs.close();
				if(ps!=null)ps.close();
			} catch (Exception es) {
				es.printStackTrace();
			} 
		}
       return toRet;
    }
    /**
     * Turns a comma-separated id list into one question mark per id and appends each parsed id to
     * values in the same order. Example: "4, 9,12" gives "?,?,?" and adds 4, 9 and 12. Whitespace
     * around ids is trimmed. An empty or non-numeric entry throws NumberFormatException, which the
     * callers' catch blocks print.
     */
    private static String groupIdPlaceholders(String groupIds, List<Long> values) {
        StringBuilder marks = new StringBuilder();
        for (String id : groupIds.split(",")) {
            if (marks.length() > 0) {
                marks.append(",");
            }
            marks.append("?");
            values.add(Long.valueOf(id.trim()));
        }
        return marks.toString();
    }

    /**
     * One row per device and credential: display name, device name, IP address, credential name,
     * credential type and device type. Query columns 6 and 7 (MOID and SITEID) are selected for
     * filtering and grouping but are not copied into the row.
     */
    private ReportResponse generateDeviceAssociatedCrendentialsReport(InventoryReportParams reqParams) {
        ReportResponse toRet = new ReportResponse();
        List reportData = new ArrayList();
        toRet.reportData = reportData;
        toRet.pageDef = "deviceAssociatedCredentials";
        toRet.headers = new ArrayList<String>(Arrays.asList(new String[] { NmsUtil.GetString("webclient.common.widgets.devicename"), NmsUtil.GetString("webclient.admin.profiledetails.message.IpAddress"),NmsUtil.GetString("opm.storagecredentials.credentialname"), NmsUtil.GetString("webclient.discovery.credtype"), NmsUtil.GetString("webclient.admin.devices.DeviceType") }));
        List dataList = null;
        ResultSet rs = null;
        PreparedStatement ps = null;
        ArrayList stmtValues = new ArrayList();
        ArrayList<Integer> stmtTypes = new ArrayList();
        try {
            // Statement values are collected while the SQL is built, so the query must be built
            // before addPreparedStatementValues binds them.
            ps = NmsUtil.relapi.getConnection().prepareStatement(constructCrendentialsAssociatedQuery(reqParams, stmtValues, stmtTypes));
            ReportUtil.addPreparedStatementValues(ps,stmtValues,stmtTypes);            
            rs = ps.executeQuery();
            while(rs.next()) {
                dataList = new ArrayList();                
                dataList.add(rs.getObject(1));
                dataList.add(rs.getObject(2));
                dataList.add(rs.getObject(3));
                dataList.add(rs.getObject(4));
                dataList.add(rs.getObject(5));
                dataList.add(rs.getObject(8));
                reportData.add(dataList);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // The statement is closed before the result set, and close failures are ignored.
            try {
                if (ps != null) ps.close();
            } catch (Exception e) {
            }
            if(rs != null){
                try{
                rs.close(); }               
                catch(Exception e){
                }
            }
        }
       return toRet;
    }
    
    /**
     * Counts devices per value of the report's summary field. Each row holds the value's localized
     * text, the value passed through the field's formatter, and the count.
     */
    private ReportResponse generateSummaryReport(InventoryReportParams reqParams) {
        ReportResponse toRet = new ReportResponse();
        List reportData = new ArrayList();
        toRet.reportData = reportData;
        toRet.pageDef = "deviceSummary";
        List dataList = null;
        ResultSet rs = null;
        PreparedStatement ps = null;
        try {
            // Falls back to ManagedObject.TYPE when the report has no summary field.
            FieldObject fo = getSummaryProp(reqParams.params);
            toRet.headers = new ArrayList<String>(Arrays.asList(new String[] { NmsUtil.GetString(fo.displayName), NmsUtil.GetString("webclient.devices.intfgraph.Total")}));
            ArrayList psStmtValues = new ArrayList();
            ArrayList<Integer> psStmtValTypes = new ArrayList();
            rs = TopoDBUtil.getInstance().getResultSet(ps,constructSummaryQuery(reqParams, fo, psStmtValues, psStmtValTypes), psStmtValues, psStmtValTypes);
            while (rs.next()) {
                dataList = new ArrayList();
                Object value = rs.getObject(1);
                // Devices with no value are shown as N/A. When the user drills into that group,
                // constructDetailsQuery turns this text back into an IS NULL test.
                if (value == null) {
                    value = "N/A";
                }
                dataList.add(NmsUtil.GetString(value.toString()));
                // Strings are shown as they are, while numbers such as STATUS or STATE codes go
                // through the formatter. Example: STATE 5 becomes On Maintenance. A STATE code
                // missing from idVsText formats to null, so the raw code's text is kept.
                Object shown = (value instanceof String) ? value : fo.format(value);
                dataList.add(shown != null ? shown.toString() : value.toString());
                dataList.add(Integer.toString(rs.getInt(2)));
                reportData.add(dataList);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        return toRet;
    }

    /**
     * Counts devices per notification profile and action. Each row holds profile name, profile ID,
     * count and action name.
     */
    private ReportResponse generateActionSummaryReport(InventoryReportParams reqParams) {
        ReportResponse toRet = new ReportResponse();
        List reportData = new ArrayList();
        toRet.reportData = reportData;
        toRet.pageDef = "actionSummary";
        toRet.headers = new ArrayList<String>(Arrays.asList(new String[] { NmsUtil.GetString("webclient.common.widgets.profilename"), NmsUtil.GetString("webclient.devices.intfgraph.Total")}));
        List dataList = null;
        ResultSet rs = null;
        PreparedStatement ps = null;
        try {
            ArrayList psStmtValues = new ArrayList();
            ArrayList<Integer> psStmtValTypes = new ArrayList();
            rs = TopoDBUtil.getInstance().getResultSet(ps,constructActionSummaryQuery(reqParams, psStmtValues, psStmtValTypes), psStmtValues, psStmtValTypes);
            while (rs.next()) {
                dataList = new ArrayList();
                dataList.add(rs.getString(2));
                dataList.add(rs.getString(1));
                dataList.add(Integer.toString(rs.getInt(3)));
                dataList.add(rs.getString(4));
                reportData.add(dataList);
            }
            // Row positions 1 and 3, counted from zero, hold the profile ID and action name and
            // are listed as columns to skip. That leaves name and count to match the two headers.
            Map addnlMap = new HashMap();
            ArrayList skipCol = new ArrayList();
            skipCol.add(new Integer(1));
            skipCol.add(new Integer(3));
            addnlMap.put("SKIPCOLUMNS", skipCol);
            toRet.additionalRespData = addnlMap;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(rs != null){
                try{
                rs.close(); }                
                catch(Exception e){
                }
            }
        }
        return toRet;
    }

    /**
     * Drill-down from a summary group: lists devices whose summary field equals the value in the
     * first detailsBy parameter. The page header names the field and the value, showing None for
     * empty text. Rows hold display name, device name, IP, type and localized category.
     */
    private ReportResponse generateDetailsReport(InventoryReportParams reqParams) {
        ReportResponse toRet = new ReportResponse();
        List reportData = new ArrayList();
        toRet.reportData = reportData;
        toRet.headers = new ArrayList<String>(Arrays.asList(new String[] { NmsUtil.GetString("webclient.common.widgets.devicename"), NmsUtil.GetString("IP Address"), NmsUtil.GetString("Type"), NmsUtil.GetString("Category")}));
        // Only the first detailsBy value is read. A missing parameter throws here, before the try
        // block.
        String val = ((String[]) reqParams.params.parameterMap.get("detailsBy"))[0];
        toRet.pageDef = "deviceList";
        List dataList = null;
        ResultSet rs = null;
        PreparedStatement ps = null;
        try {
            FieldObject fo = getSummaryProp(reqParams.params);
            Object[] args = new Object[] { NmsUtil.GetString(fo.displayName), val.equals("") ? "None" : val };
            toRet.pageHeader = MessageFormat.format(NmsUtil.GetString("webclient.report.inventory.header.devicetype"), args);
            ArrayList psStmtValues = new ArrayList();            
            ArrayList<Integer> psStmtValTypes = new ArrayList();
            rs = TopoDBUtil.getInstance().getResultSet(ps,constructDetailsQuery(reqParams, fo, psStmtValues,psStmtValTypes), psStmtValues, psStmtValTypes);
            while (rs.next()) {
                dataList = new ArrayList();
                dataList.add(rs.getString(1));
                dataList.add(rs.getString(2));
                dataList.add(rs.getString(3));
                dataList.add(rs.getString(4));
                dataList.add(NmsUtil.GetString(rs.getString(5)));
                reportData.add(dataList);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        return toRet;
    }

    /**
     * Lists devices associated with one notification profile, whose ID arrives in detailsBy.
     * Device rows come first. URL monitor rows are appended only when no category, business view
     * or logical group filter is set, because the URL query applies none of those filters.
     */
    private ReportResponse generateActionDetailsReport(InventoryReportParams reqParams) {
        ReportResponse toRet = new ReportResponse();
        List reportData = new ArrayList();
        toRet.reportData = reportData;
        toRet.headers = new ArrayList<String>(Arrays.asList(new String[] { NmsUtil.GetString("webclient.common.widgets.devicename"), NmsUtil.GetString("IP Address"), NmsUtil.GetString("Type"), NmsUtil.GetString("Category")}));
        String iDStr = ((String[]) reqParams.params.parameterMap.get("detailsBy"))[0];
        // getProfileName returns the ID text itself if the lookup fails, so the header still shows
        // something.
        Object[] args = new Object[] { getProfileName(iDStr) };
        toRet.pageHeader = MessageFormat.format(NmsUtil.GetString("webclient.report.inventory.header.profile"), args);
        toRet.pageDef = "deviceList";
        List dataList = null;
        ResultSet rs = null;
        PreparedStatement ps = null;
        try {
            ArrayList psStmtValues = new ArrayList();
            ArrayList<Integer> psStmtValTypes = new ArrayList();
            rs = TopoDBUtil.getInstance().getResultSet(ps,constructActionDetailsQuery(reqParams, iDStr, psStmtValues,psStmtValTypes), psStmtValues, psStmtValTypes);
            while (rs.next()) {
                dataList = new ArrayList();
                dataList.add(rs.getString(1));
                dataList.add(rs.getString(2));
                dataList.add(rs.getString(3));
                dataList.add(rs.getString(4));
                dataList.add(NmsUtil.GetString(rs.getString(5)));
                reportData.add(dataList);
            }
            if(reqParams.params.category == null && reqParams.params.bview == null && reqParams.params.logicalGroupId==0) {
               // The second query has its own placeholders, so both lists are replaced before it
               // is built.
               psStmtValues=new ArrayList();
               psStmtValTypes=new ArrayList();
               rs.close();
               rs  = TopoDBUtil.getInstance().getResultSet(ps,constructURLActionDetailsQuery(reqParams, iDStr, psStmtValues,psStmtValTypes), psStmtValues, psStmtValTypes);
               while (rs.next()) {
                 dataList = new ArrayList();
                 dataList.add(rs.getString(1));
                 dataList.add(rs.getString(2));
                 // URL monitors have no IP address. A dash takes the IP position, and the type
                 // fills both the type and category positions so the row has five values like a
                 // device row.
                 dataList.add("-");
                 dataList.add(rs.getString(3));
                 dataList.add(rs.getString(3));
                 reportData.add(dataList);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(rs != null){
                try{
                rs.close(); }               
                catch(Exception e){
                }
            }
        }
        return toRet;
    }
    
    /**
     * Groups devices under each profile and action pair. reportData is a TreeMap keyed by profile
     * name, " :: " and localized action name, so the groups come out sorted by that text. Each
     * value maps profileID, profileType and repList, the list of device rows. Example: profile P1
     * with action Email, associated with two devices, gives one key P1 :: Email (action localized)
     * holding two rows.
     */
    private ReportResponse generateDevicesByActionReport(InventoryReportParams reqParams) {
        ReportResponse toRet = new ReportResponse();
        Map reportData = new TreeMap();
        toRet.reportData = reportData;
        toRet.headers = new ArrayList<String>(Arrays.asList(new String[] { NmsUtil.GetString("webclient.common.widgets.devicename"), NmsUtil.GetString("webclient.admin.profiledetails.message.IpAddress"), NmsUtil.GetString("webclient.common.widgets.type"), NmsUtil.GetString("webclient.common.widgets.category")}));
        toRet.pageDef = "deviceActionGroup";
        List dataList = null;
        List repList = null;
        ResultSet rs = null;
        PreparedStatement ps = null;
        try {
            ArrayList psStmtValues = new ArrayList();
            ArrayList<Integer> psStmtValTypes = new ArrayList();
            rs = TopoDBUtil.getInstance().getResultSet(ps,constructDevicesByActionQuery(reqParams, psStmtValues,psStmtValTypes), psStmtValues, psStmtValTypes);
            while (rs.next()) {
                String profileName = rs.getString(2) + " :: " + NmsUtil.GetString(rs.getString(3));
                // A group is created the first time its key appears and reused afterwards, so the
                // result does not depend on the order in which rows arrive.
                Map dataForAnNP = (Map)reportData.get(profileName);
                if (dataForAnNP == null) {
                    dataForAnNP = new HashMap();
                    dataForAnNP.put("profileID", rs.getObject(1));
                    dataForAnNP.put("profileType", NmsUtil.GetString(rs.getString(3)));
                    repList = new ArrayList();
                    dataForAnNP.put("repList", repList);
                    reportData.put(profileName, dataForAnNP);
                } else {
                    repList = (List)dataForAnNP.get("repList");
                }
                dataList = new ArrayList();
                repList.add(dataList);
                // Columns 4 to 8 are display name, device name, IP, type and category. Only the
                // category, column 8, is localized.
                for (int i = 4; i < 9; i++) {
                    if(i==8) {
                       dataList.add(NmsUtil.GetString(rs.getObject(i).toString()));
                    }
                    else {
                        dataList.add(rs.getObject(i));
                    }
                }
            }
            // URL monitor rows go into the same map, so they join an existing group when their
            // profile and action match a device group.
            if(reqParams.params.category == null && reqParams.params.bview == null && reqParams.params.logicalGroupId==0) {
               psStmtValues=new ArrayList();
               psStmtValTypes=new ArrayList();
              rs.close();
              rs = TopoDBUtil.getInstance().getResultSet(ps,constructDevicesByURLActionQuery(reqParams, psStmtValues,psStmtValTypes), psStmtValues, psStmtValTypes);
              while (rs.next()) {
                String profileName = rs.getString(2) + " :: " + NmsUtil.GetString(rs.getString(3));
                Map dataForAnNP = (Map)reportData.get(profileName);
                if (dataForAnNP == null) {
                    dataForAnNP = new HashMap();
                    dataForAnNP.put("profileID", rs.getObject(1));
                    dataForAnNP.put("profileType", NmsUtil.GetString(rs.getString(3)));
                    repList = new ArrayList();
                    dataForAnNP.put("repList", repList);
                    reportData.put(profileName, dataForAnNP);
                } else {
                    repList = (List)dataForAnNP.get("repList");
                }
                dataList = new ArrayList();
                repList.add(dataList);
                // URL monitors have no IP address; the type fills both the type and category columns
                for (int i = 4; i < 7; i++) {
                    if(i==6) {                   
                       dataList.add("-");
                       dataList.add(rs.getObject(i));
                    }                   
                        dataList.add(rs.getObject(i));
                     
                }
              }    
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(rs != null){                   
                try{
                rs.close(); }
                catch(Exception e){
                  }
               }               
        }
        return toRet;
    }

    /**
     * Lists each device's profile associations: display name, device name, profile name, localized
     * action name and criteria ID, ordered by profile name. URL monitor rows carry a sixth value,
     * URL, and follow all device rows, under the same no-filter condition as the other action
     * reports.
     */
    private ReportResponse generateActionsByDeviceReport(InventoryReportParams reqParams) {
        ReportResponse toRet = new ReportResponse();
        List reportData = new ArrayList();
        toRet.reportData = reportData;
        toRet.headers = new ArrayList<String>(Arrays.asList(new String[] { NmsUtil.GetString("webclient.reports.tags.DeviceName"), NmsUtil.GetString("webclient.admin.qcw.notif.name"), NmsUtil.GetString("webclient.admin.qcw.notif.type")}));
        toRet.pageDef = "actionByDeviceGroup";
        ResultSet rs = null;
        PreparedStatement ps = null;
        try {
            ArrayList psStmtValues = new ArrayList();
            ArrayList<Integer> psStmtValTypes = new ArrayList();
            rs = TopoDBUtil.getInstance().getResultSet(ps,constructActionsByDeviceQuery(reqParams,psStmtValues,psStmtValTypes), psStmtValues, psStmtValTypes);
            while (rs.next()) {
                List dataList = new ArrayList();
                dataList.add(rs.getObject(1));
                dataList.add(rs.getObject(2));
                dataList.add(rs.getObject(3));
                dataList.add(NmsUtil.GetString(rs.getString(4)));
                dataList.add(rs.getString(5));
                reportData.add(dataList);
            }
            if(reqParams.params.category == null && reqParams.params.bview == null && reqParams.params.logicalGroupId==0) {
              psStmtValues=new ArrayList();
              psStmtValTypes=new ArrayList();
              rs.close();
              rs = TopoDBUtil.getInstance().getResultSet(ps,constructURLActionsByDeviceQuery(reqParams,psStmtValues,psStmtValTypes), psStmtValues, psStmtValTypes);
              while (rs.next()) {
                List dataList = new ArrayList();
                dataList.add(rs.getObject(1));
                dataList.add(rs.getObject(2));
                dataList.add(rs.getObject(3));
                dataList.add(NmsUtil.GetString(rs.getString(4)));
                dataList.add(rs.getString(5));
                dataList.add("URL");
                reportData.add(dataList);
               }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(rs != null){
                try{
                rs.close();}               
                catch(Exception e){
                }
           }
        }
        return toRet;
    }

    /**
     * The same device list as generateDeviceList, grouped by the summary field. reportData is a
     * TreeMap from each formatted group value to its list of device rows. The query puts the group
     * column first, then display name, device name and the report fields.
     */
    private ReportResponse generateGroupByReport(InventoryReportParams reqParams) {
        ReportResponse toRet = new ReportResponse();
        Map reportData = new TreeMap();
        toRet.reportData = reportData;
        toRet.pageDef = "deviceGroupBy";
        List dataList = null;
        List repList = null;
        ResultSet rs = null;
        PreparedStatement ps = null;
        try {
            FieldObject fo = getSummaryProp(reqParams.params);
            Collection fieldList = getFieldList(reqParams);
            // The query has fields + 3 columns, and column 1 is the group key, so the loop reads
            // columns 2 to fields + 3; that is why columnCount is fields + 4. Example: 2 fields
            // give columnCount 6 and a 5-column query, and columns 2 to 5 are formatted by
            // tempList[0] to tempList[3].
            int columnCount = fieldList.size() + 4;
            FieldObject[] tempList = new FieldObject[columnCount - 2];
            int j = 0;
            // tempList follows the row columns after the group key. Two fixed entries come first,
            // for the display name and device name columns; neither has a formatter, so those
            // values pass through unchanged. The fields follow in the order constructDevListQuery
            // selected them.
            tempList[j++] = new FieldObject("ManagedObject", "NAME", "Name");
            tempList[j++] = new FieldObject("ManagedObject", "DISPLAYNAME", "Display Name");
            // The empty-bodied loop copies the sorted fields into tempList through its update
            // clause.
            for (Iterator it = fieldList.iterator(); it.hasNext(); tempList[j++] = (FieldObject) it.next());
            ArrayList psStmtValues = new ArrayList();
            ArrayList<Integer> psStmtValTypes = new ArrayList();
            rs = TopoDBUtil.getInstance().getResultSet(ps,constructDevListQuery(reqParams.params, toRet, fieldList, fo, psStmtValues, psStmtValTypes), psStmtValues, psStmtValTypes);
            while (rs.next()) {
                Object value = rs.getObject(1);
                // A null group value becomes N/A before formatting, so those devices form their
                // own group.
                if (value == null) {
                    value = "N/A";
                }
                value = fo.format(value);
                // Rows that share a formatted value collect in one list, and the TreeMap keeps the
                // groups ordered by that value.
                repList = (List)reportData.get(value);
                if (repList == null) {
                    repList = new ArrayList();
                    reportData.put(value, repList);
                }
                dataList = new ArrayList();
                repList.add(dataList);
                for (int i = 2; i < columnCount; i++) {
                    // Null column values are shown as a dash; other values go through the matching
                    // formatter.
                    if ((value = rs.getObject(i)) != null) {
                        dataList.add(tempList[i - 2].format(value));
                        continue;
                    }
                    dataList.add("-");
                }

            }
        } catch (Exception dae) {
            dae.printStackTrace();
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        return toRet;
    }

    /**
     * Plain device list with the report's chosen fields. Each row is display name, device name,
     * then one formatted value per field, with a dash for nulls.
     */
    private ReportResponse generateDeviceList(InventoryReportParams reqParams) {
        ReportResponse toRet = new ReportResponse();
        List reportData = new ArrayList();
        toRet.reportData = reportData;
        
        String reportName = reqParams.params.name;
        // A report named Agent Devices, compared ignoring case, gets its own page definition; the
        // data is built the same way.
        if(reportName.equalsIgnoreCase("Agent Devices")){
        	toRet.pageDef = "agentDeviceList";
        }else{
        	toRet.pageDef = "deviceList";
        }
        
        List dataList = null;
        ResultSet rs = null;
        PreparedStatement ps = null;
        try {
            Collection fieldList = getFieldList(reqParams);
            // The query returns fields + 2 columns, and columnCount is one past the last, so the
            // loop reads columns 1 to fields + 2 and tempList[i - 1] holds their formatters.
            // Example: 3 fields give columnCount 6, columns 1 to 5 and tempList entries 0 to 4.
            int columnCount = fieldList.size() + 3;
            FieldObject[] tempList = new FieldObject[columnCount - 1];
            int j = 0;
            tempList[j++] = new FieldObject("ManagedObject", "NAME", "Name");
            tempList[j++] = new FieldObject("ManagedObject", "DISPLAYNAME", "Display Name");
            for (Iterator it = fieldList.iterator(); it.hasNext(); tempList[j++] = (FieldObject) it.next());
            ArrayList psStmtValues = new ArrayList();
            ArrayList<Integer> psStmtValTypes = new ArrayList();
            rs = TopoDBUtil.getInstance().getResultSet(ps,constructDevListQuery(reqParams.params, toRet, fieldList, psStmtValues, psStmtValTypes), psStmtValues, psStmtValTypes);
            while (rs.next()) {
                dataList = new ArrayList();
                reportData.add(dataList);
                for (int i = 1; i < columnCount; i++) {
                    Object value;
                    if ((value = rs.getObject(i)) != null) {
                        dataList.add(tempList[i - 1].format(value));
                        continue;
                    }
                    dataList.add("-");
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        return toRet;
    }

    /**
     * viewDetails is checked before viewActionDetails, and neither case touches the database.
     * Otherwise the stored type is read, and a DataAccessException is rethrown as
     * DataNotFoundException.
     */
    private InventoryReportParams constructInventoryParams(ReportParams params) throws DataNotFoundException {
        InventoryReportParams toRet = new InventoryReportParams(params);
        if (params.parameterMap.get("viewDetails") != null) {
            toRet.reportType = DETAILS_VIEW;
            return toRet;
        }
        if (params.parameterMap.get("viewActionDetails") != null) {
            toRet.reportType = ACTION_DETAILS_VIEW;
            return toRet;
        }
        try {
            toRet.reportType = getReportType(params);
        } catch (DataAccessException dae) {
            throw new DataNotFoundException(dae);
        }
        return toRet;
    }

    /**
     * Gets the Inventory Report Type for a particular report ID
     */
    protected int getReportType(ReportParams params) throws DataAccessException {
        // Reads TYPE from the DeviceInventoryDefinition row whose REPORTID matches, and unboxes
        // the Integer to the code that generateReport switches on.
        return (((Integer) DataAccess
            .get("DeviceInventoryDefinition",
                 new Criteria(new Column("DeviceInventoryDefinition",
                                         "REPORTID"), params.reportID, QueryConstants.EQUAL))
                .getRow("DeviceInventoryDefinition").get("TYPE"))).intValue();
    }

    /**
     * Fetches the report's summary field. The MO and custom field joins carry the report ID in
     * their conditions, so for field UIDs of other reports those columns stay null. The inner join
     * on InventorySummaryField, matching either ID, then keeps only UIDs that are this report's
     * summary field. For custom fields, the chain CustomFieldsDefinition, RelationshipTable,
     * FieldsMetaData leads to the column alias; CustomFieldType is limited to FIELDTYPE Device.
     */
    private FieldObject getSummaryProp(ReportParams params) throws DataAccessException {
        SelectQuery sqi = new SelectQueryImpl(new Table("InventoryFieldUID"));
        sqi.addSelectColumn(new Column("InventoryFieldUID", "*"));
        sqi.addSelectColumn(new Column("InventoryMOFields", "*"));
        sqi.addSelectColumn(new Column("MOPropsForReport", "*"));
        sqi.addSelectColumn(new Column("InventoryCustomFields", "*"));
        sqi.addSelectColumn(new Column("CustomFieldsDefinition", "*"));
        sqi.addSelectColumn(new Column("FieldsMetaData", "*"));
        sqi.addSelectColumn(new Column("CustomFieldType", "*"));
        sqi.addSelectColumn(new Column("RelationshipTable", "*"));
        sqi.addSelectColumn(new Column("InventorySummaryField", "*"));
        sqi.addJoin(new Join("InventoryFieldUID", "InventoryMOFields",
                             new Criteria(new Column("InventoryFieldUID","ID"),
                                          new Column("InventoryMOFields","ID"), QueryConstants.EQUAL).and(
                                          new Column("InventoryMOFields","REPORTID"),
                                          params.reportID, QueryConstants.EQUAL),
                             Join.LEFT_JOIN));

        sqi.addJoin(new Join("InventoryFieldUID", "MOPropsForReport",
                             new Criteria(new Column("InventoryMOFields", "PROPID"),
                                          new Column("MOPropsForReport", "ID"), QueryConstants.EQUAL),
                             Join.LEFT_JOIN));
        sqi.addJoin(new Join("InventoryFieldUID", "InventoryCustomFields",
                new Criteria(new Column("InventoryFieldUID","ID"),
                             new Column("InventoryCustomFields","ID"), QueryConstants.EQUAL).and(
                                            new Column("InventoryCustomFields","REPORTID"),
                                            params.reportID, QueryConstants.EQUAL),
                Join.LEFT_JOIN));
        sqi.addJoin(new Join("InventoryFieldUID", "CustomFieldsDefinition",
                             new Criteria(new Column("InventoryCustomFields", "FIELDID"),
                                          new Column("CustomFieldsDefinition", "CUSTOMFIELDID"), QueryConstants.EQUAL),
                             Join.LEFT_JOIN));
        sqi.addJoin(new Join("InventoryFieldUID", "CustomFieldType",
                             new Criteria(new Column("CustomFieldsDefinition", "OBJECTTYPE"),
                                          new Column("CustomFieldType", "TYPEID"), QueryConstants.EQUAL).and(
                                          new Column("CustomFieldType", "FIELDTYPE"),
                                          "Device",QueryConstants.EQUAL),
                             Join.LEFT_JOIN));
        sqi.addJoin(new Join("InventoryFieldUID", "RelationshipTable",
                             new Criteria(new Column("CustomFieldsDefinition", "CUSTOMFIELDID"),
                                          new Column("RelationshipTable", "CUSTOMFIELDID"), QueryConstants.EQUAL),
                             Join.LEFT_JOIN));

        sqi.addJoin(new Join("InventoryFieldUID", "FieldsMetaData",
                             new Criteria(new Column("RelationshipTable", "ID"),
                                          new Column("FieldsMetaData", "ID"), QueryConstants.EQUAL),
                             Join.LEFT_JOIN));
        sqi.addJoin(
            new Join("InventoryFieldUID", "InventorySummaryField",
                     new Criteria(new Column("InventoryMOFields", "ID"),
                                   new Column("InventorySummaryField", "ID"), QueryConstants.EQUAL)
                    .or(
                        new Column("InventoryCustomFields", "ID"),
                        new Column("InventorySummaryField", "ID"), QueryConstants.EQUAL),
                    Join.INNER_JOIN));

        // The fetched DataObject is decoded by the overload below.
        return getSummaryProp(DataAccess.get(sqi));
    }

    /**
     * Turns the fetched rows into a FieldObject. MO fields are checked first and take table,
     * column and display name from MOPropsForReport. A custom field becomes table
     * CustomFieldsForDevices, with the column named by the FieldsMetaData alias and the custom
     * field's name as display name. With no summary row, or a summary ID that matches neither
     * field table, the default ManagedObject.TYPE field is returned.
     */
    private FieldObject getSummaryProp(DataObject summaryDO) throws DataAccessException {
        Row summaryRow = summaryDO.getRow("InventorySummaryField");
        if (summaryRow == null) {
            return new FieldObject();
        }
        Iterator moIt = summaryDO.getRows("InventoryMOFields",
                                          new Criteria(new Column("InventoryMOFields","ID"),
                                                       summaryRow.get("ID"),
                                                       QueryConstants.EQUAL));
        if (moIt.hasNext()) {
            Row moRow = summaryDO.getRow("MOPropsForReport", (Row)moIt.next());
            return new FieldObject((String) moRow.get("TABLENAME"),
                                   (String) moRow.get("FIELDNAME"),
                                   (String) moRow.get("DISPLAYNAME"));
        }

        Iterator custIt = summaryDO.getRows("InventoryCustomFields",
                                            new Criteria(new Column("InventoryCustomFields", "ID"),
                                            summaryRow.get("ID"), QueryConstants.EQUAL));
        if (custIt.hasNext()) {
            Row custRow = summaryDO.getRow("CustomFieldsDefinition", (Row)custIt.next());
            return new FieldObject("CustomFieldsForDevices",
                                   (String) (summaryDO.getRow("FieldsMetaData", summaryDO.getRow("RelationshipTable",custRow)).get("ALIASNAME")),
                                   (String) custRow.get("FIELDNAME"));
        }
        return new FieldObject();//default
    }

    /**
     * Uses the same join layout as getSummaryProp, but the inner join on InventoryFieldProps keeps
     * every field of this report that has a props row; those rows supply the LEVEL used for column
     * order.
     */
    private Collection getFieldList(InventoryReportParams repParams) throws DataAccessException {
        SelectQuery sqi = new SelectQueryImpl(new Table("InventoryFieldUID"));
        sqi.addSelectColumn(new Column("InventoryFieldUID", "*"));
        sqi.addSelectColumn(new Column("InventoryMOFields", "*"));
        sqi.addSelectColumn(new Column("MOPropsForReport", "*"));
        sqi.addSelectColumn(new Column("InventoryCustomFields", "*"));
        sqi.addSelectColumn(new Column("CustomFieldsDefinition", "*"));
        sqi.addSelectColumn(new Column("FieldsMetaData", "*"));
        sqi.addSelectColumn(new Column("CustomFieldType", "*"));
        sqi.addSelectColumn(new Column("RelationshipTable", "*"));
        sqi.addSelectColumn(new Column("InventoryFieldProps", "*"));
        sqi.addJoin(new Join("InventoryFieldUID", "InventoryMOFields",
                             new Criteria(new Column("InventoryFieldUID","ID"),
                                          new Column("InventoryMOFields","ID"), QueryConstants.EQUAL).and(
                                          new Column("InventoryMOFields","REPORTID"),
                                          repParams.params.reportID, QueryConstants.EQUAL),
                             Join.LEFT_JOIN));

        sqi.addJoin(new Join("InventoryFieldUID", "MOPropsForReport",
                             new Criteria(new Column("InventoryMOFields", "PROPID"),
                                          new Column("MOPropsForReport", "ID"), QueryConstants.EQUAL),
                             Join.LEFT_JOIN));
        sqi.addJoin(new Join("InventoryFieldUID", "InventoryCustomFields",
                new Criteria(new Column("InventoryFieldUID","ID"),
                             new Column("InventoryCustomFields","ID"), QueryConstants.EQUAL).and(
                                            new Column("InventoryCustomFields","REPORTID"),
                                            repParams.params.reportID, QueryConstants.EQUAL),
                Join.LEFT_JOIN));
        sqi.addJoin(new Join("InventoryFieldUID", "CustomFieldsDefinition",
                             new Criteria(new Column("InventoryCustomFields", "FIELDID"),
                                          new Column("CustomFieldsDefinition", "CUSTOMFIELDID"), QueryConstants.EQUAL),
                             Join.LEFT_JOIN));
        sqi.addJoin(new Join("InventoryFieldUID", "CustomFieldType",
                             new Criteria(new Column("CustomFieldsDefinition", "OBJECTTYPE"),
                                          new Column("CustomFieldType", "TYPEID"), QueryConstants.EQUAL).and(
                                          new Column("CustomFieldType", "FIELDTYPE"),
                                          "Device",QueryConstants.EQUAL),
                             Join.LEFT_JOIN));
        sqi.addJoin(new Join("InventoryFieldUID", "RelationshipTable",
                             new Criteria(new Column("CustomFieldsDefinition", "CUSTOMFIELDID"),
                                          new Column("RelationshipTable", "CUSTOMFIELDID"), QueryConstants.EQUAL),
                             Join.LEFT_JOIN));

        sqi.addJoin(new Join("InventoryFieldUID", "FieldsMetaData",
                             new Criteria(new Column("RelationshipTable", "ID"),
                                          new Column("FieldsMetaData", "ID"), QueryConstants.EQUAL),
                             Join.LEFT_JOIN));
        sqi.addJoin(
            new Join("InventoryFieldUID", "InventoryFieldProps",
                     new Criteria(new Column("InventoryMOFields", "ID"),
                                   new Column("InventoryFieldProps", "ID"), QueryConstants.EQUAL)
                    .or(
                        new Column("InventoryCustomFields", "ID"),
                        new Column("InventoryFieldProps", "ID"), QueryConstants.EQUAL),
                    Join.INNER_JOIN));
        return getFieldList(DataAccess.get(sqi));
    }

    /**
     * Builds one FieldObject per MO property row and per custom field definition, each with the
     * LEVEL from its InventoryFieldProps row, and returns them in a TreeSet ordered by level.
     * compareTo never reports equality, so fields sharing a level are all kept and a later one
     * sorts after earlier ones; MO fields therefore come before custom fields at the same level.
     * Example: MO fields at levels 2 and 1 plus a custom field at level 1 come out as MO 1, custom
     * 1, MO 2.
     */
    private Collection getFieldList(DataObject moDO) throws DataAccessException {
        SortedSet toSort = new TreeSet();
        FieldObject fo = null;
        Iterator moRows = moDO.getRows("MOPropsForReport");
        while (moRows.hasNext()) {
            Row moRow = (Row) moRows.next();
            fo = new FieldObject((String) moRow.get("TABLENAME"), (String) moRow.get("FIELDNAME"), (String) moRow.get("DISPLAYNAME"));
            Iterator itT = moDO.getRows("InventoryFieldProps", new Criteria(new Column("InventoryFieldProps", "ID"),
                moDO.getRow("InventoryMOFields", moRow).get("ID"), QueryConstants.EQUAL));
            if (itT.hasNext()) {
                // Without a props row the level stays 0, which sorts the field ahead of any
                // positive level.
                fo.level = ((Integer)((Row) itT.next()).get("LEVEL")).intValue();
            }
            toSort.add(fo);
        }
        Iterator custRows = moDO.getRows("CustomFieldsDefinition");
        while (custRows.hasNext()) {
            Row custRow = (Row) custRows.next();
            fo = new FieldObject("CustomFieldsForDevices",
                    (String) (moDO.getRow("FieldsMetaData", moDO.getRow("RelationshipTable",       custRow)).get("ALIASNAME")),
                                   (String) custRow.get("FIELDNAME"));
            Iterator itT = moDO.getRows("InventoryFieldProps", new Criteria(new Column("InventoryFieldProps", "ID"),
                moDO.getRow("InventoryCustomFields", custRow).get("ID"), QueryConstants.EQUAL));
            if (itT.hasNext()) {
                fo.level = ((Integer)((Row) itT.next()).get("LEVEL")).intValue();
            }
            toSort.add(fo);
        }
        return toSort;
    }

    /**
     * Builds one query over all credential map tables. Each map table is joined to its devices and
     * to CredentialManager, and the per-table selects are combined with union. The derived table
     * CredentialVsDevices is then joined to OpmanagerObject and the optional filters. Statement
     * values are appended to stmtValues and stmtTypes in the order their placeholders appear in
     * the text.
     */
    private String constructCrendentialsAssociatedQuery(InventoryReportParams reqParams, ArrayList stmtValues,ArrayList<Integer> stmtTypes) throws Exception{
        ReportParams params = reqParams.params;
        StringBuffer queryBuf = new StringBuffer("select displayname as \"Device Name\",OpmanagerObject.name, ipaddress as \"Device IP\", credentialname as \"Credential Name\", type as \"Credential Type\",moid,SITEID, devicetype as \"Device Type\" from (");
        // Adding a table to this list adds another union arm, and its credential reference column
        // must be handled by the branch below.
        List tablesList = Arrays.asList("UCSCredentialMap", "SnmpCredentialMap", "CLICredentialMap", "WmiCredentialMap", "VICredentialMap", "SANCLICredentialMap", "SANSMICredentialMap", "SANNetAppAPICredentialMap", "SANStorageAPICredentialMap", "NXCREDENTIALMAP", "RESTAPICREDENTIALMAP");
        Iterator it = tablesList.iterator();
        // the first table is joined on CRED_ID, the rest are added with union
        if (it.hasNext()) {
            String tableName = (String)it.next();
            queryBuf.append("(select topo.name, mo.displayname, topo.ipaddress, cred.credentialname, cred.type, mo.moid, mo.SITEID, mo.type as devicetype from topoobject topo inner join managedobject mo on mo.name=topo.name inner join ");
            queryBuf.append(tableName).append(" on ").append(tableName).append(".moid = mo.moid inner join CredentialManager cred on cred.CREDENTIALID=").append(tableName).append(".CRED_ID)");
        }
        
        while (it.hasNext()) {
            // UNION also removes duplicate rows between arms.
            queryBuf.append(" union ");
            String tableName = (String)it.next();
            queryBuf.append("(select topo.name, mo.displayname, topo.ipaddress, cred.credentialname, cred.type, mo.moid, mo.SITEID, mo.type as devicetype from topoobject topo inner join managedobject mo on mo.name=topo.name inner join ");
            queryBuf.append(tableName).append(" on ").append(tableName).append(".moid = mo.moid inner join CredentialManager cred on cred.CREDENTIALID=");
            // NXCREDENTIALMAP keeps its reference in CRED_ID, while the other tables after the
            // first use CREDENTIALID.
            if (tableName.equals("NXCREDENTIALMAP")) {
                queryBuf.append(tableName).append(".CRED_ID)");
            }
            else{
                queryBuf.append(tableName).append(".CREDENTIALID)");
            }
        }  
        queryBuf.append(")as CredentialVsDevices inner join OpmanagerObject on OpmanagerObject.name=CredentialVsDevices.name ");
        String customerId = reqParams.params.customerId!=null?reqParams.params.customerId.toString():null;
        if(customerId!=null){
	    // The customer filter becomes part of the ON condition of the OpmanagerObject join, so it
	    // must be appended before the joins below.
	    queryBuf.append(" and CredentialVsDevices.SITEID in( "+ReportUtil.inQueryFormation(customerId, stmtValues, stmtTypes)+")");
	}
        if ((params.category != null) && !params.category.equals("")) {
            queryBuf.append(" AND OpmanagerObject.CATEGORY=? ");
            stmtValues.add(params.category);
            stmtTypes.add(ReportUtil.STRING);
        }
        // A logical group filter takes precedence over a business view; only one of the two is
        // applied.
        if (params.logicalGroupId != 0L) {
            queryBuf.append(" INNER JOIN (SELECT DISTINCT ManagedObject.MOID as MANAGEDID from ManagedObject INNER JOIN LOGICALGROUPTODEVICE as LGD ON ManagedObject.MOID=LGD.MOID  INNER JOIN LOGICALGROUP LG ON LG.GROUPID=LGD.GROUPID and LG.GROUPID IN (" + ReportUtil.inQueryFormation(params.selectedGroupIds,stmtValues,stmtTypes) +")) as GroupMO ON CredentialVsDevices.MOID=GroupMO.MANAGEDID");
        } else if ((params.bview != null) && !params.bview.equals("")) {
            queryBuf.append(" INNER JOIN GroupTable as GT ON CredentialVsDevices.NAME=GT.MEMBERNAME AND GT.NAME=? ");
            stmtValues.add(params.bview);
            stmtTypes.add(ReportUtil.STRING);
        }
        // The user filter is applied on its own, in addition to either group filter.
        if ((params.userName != null) && !params.userName.equals("")) {
            queryBuf.append(" INNER JOIN GroupTable as UGT ON CredentialVsDevices.NAME=UGT.MEMBERNAME INNER JOIN BusinessViewDetails on UGT.NAME=BusinessViewDetails.GROUPNAME inner join USERTOBUSINESSVIEWMAPPINGS on BusinessViewDetails.ID=USERTOBUSINESSVIEWMAPPINGS.BV_ID inner join AaaLogin on AaaLogin.LOGIN_ID=USERTOBUSINESSVIEWMAPPINGS.LOGIN_ID and AaaLogin.NAME=? ");
            stmtValues.add(params.userName);
            stmtTypes.add(ReportUtil.STRING);
        }
        // Grouping on every selected column collapses repeated device and credential pairs
        // produced by the joins, for example a device that sits in two of the user's business
        // views.
        queryBuf.append(" group by credentialname,OpmanagerObject.name,displayname,ipaddress,type,moid,SITEID,devicetype order by OpmanagerObject.name,type,credentialname ");

        return queryBuf.toString();
    }
    /**
     * Counts devices per value of the summary column. Example: for the default field, the query
     * starts select ManagedObject.TYPE as summaryColumn, count(*) and ends GROUP BY
     * ManagedObject.TYPE ORDER BY ManagedObject.TYPE. Customer site ids are bound before the
     * report filter values, matching their order in the text.
     */
    private String constructSummaryQuery(InventoryReportParams reqParams, FieldObject fo, ArrayList psStmtValues, ArrayList<Integer> psStmtValTypes) {
        ReportParams params = reqParams.params;
        StringBuffer queryBuf = new StringBuffer("select ");
        queryBuf.append(fo.tableName);
        queryBuf.append(".");
        queryBuf.append(fo.fieldName);
        String ordBy = fo.tableName + "." + fo.fieldName;
        queryBuf.append(" as summaryColumn, count(*) from ManagedObject INNER JOIN OpManagerObject ON ManagedObject.NAME=OpManagerObject.NAME");
        String customerId = reqParams.params.customerId!=null?reqParams.params.customerId.toString():null;
        if(customerId!=null){
            queryBuf.append(" and ManagedObject.SITEID in(").append(TopoDBUtil.getInstance().getQuesCommasforPS(customerId)).append(")");
            TopoDBUtil.getInstance().addPsValueTypeForList(customerId, psStmtValues, psStmtValTypes, TopoDBUtil.LONG);
        }
        queryBuf.append(ReportUtil.getQueryForReportFilters(params, psStmtValues, psStmtValTypes));
        // CategoryDefinition and TopoObject are inner joins, so only devices with both rows are
        // counted. CustomFieldsForDevices is a left join so a custom summary column can be read
        // without dropping devices that lack custom values; those devices are counted under a null
        // value.
        queryBuf.append(" INNER JOIN CategoryDefinition ON CategoryDefinition.CATEGORYNAME=OpManagerObject.CATEGORY INNER JOIN TopoObject ON ManagedObject.NAME=TopoObject.NAME LEFT JOIN CustomFieldsForDevices ON ManagedObject.NAME=CustomFieldsForDevices.DEVICENAME");
        String additionalCriteria = ReportUtil.getAdditionalCriteria(params);
        if (additionalCriteria!= null)
            queryBuf.append(" WHERE ").append(additionalCriteria);
        queryBuf.append(" GROUP BY "+ordBy +" ORDER BY "+ordBy);
        return queryBuf.toString();
    }

    /**
     * One row per profile and action, with the number of devices associated with it; devices are
     * matched through ProfileAssociation.AGENT equal to the device name.
     */
    private String constructActionSummaryQuery(InventoryReportParams reqParams, ArrayList psStmtValues, ArrayList<Integer> psStmtValTypes) {
        ReportParams params = reqParams.params;
        StringBuffer queryBuf = new StringBuffer("select NotificationProfile.PROFILEID, PROFILENAME, count(*),ACTIONNAME from NotificationProfile INNER JOIN ProfileAssociation ON NotificationProfile.PROFILEID=ProfileAssociation.PROFILEID");
        queryBuf.append(" INNER JOIN ManagedObject ON ProfileAssociation.AGENT=ManagedObject.NAME");
        String customerId = reqParams.params.customerId!=null?reqParams.params.customerId.toString():null;
        if(customerId!=null){
            queryBuf.append(" and ManagedObject.SITEID in(").append(TopoDBUtil.getInstance().getQuesCommasforPS(customerId)).append(")");
            TopoDBUtil.getInstance().addPsValueTypeForList(customerId, psStmtValues, psStmtValTypes, TopoDBUtil.LONG);
        }
        // The OpManagerObject join is where the report filter joins are attached.
        queryBuf.append(" INNER JOIN OpManagerObject ON ManagedObject.NAME=OpManagerObject.NAME");
        queryBuf.append(ReportUtil.getQueryForReportFilters(params, psStmtValues, psStmtValTypes));
        String additionalCriteria = ReportUtil.getAdditionalCriteria(params);
        if (additionalCriteria!= null)
            queryBuf.append(" WHERE ").append(additionalCriteria);
        queryBuf.append(" GROUP BY NotificationProfile.PROFILEID, PROFILENAME,ACTIONNAME ORDER BY PROFILENAME");
        return queryBuf.toString();
    }

    /**
     * Uses the same joins as constructSummaryQuery, but lists the devices whose summary column
     * equals the drilled-down value instead of counting them, ordered by display name.
     */
    private String constructDetailsQuery(InventoryReportParams reqParams, FieldObject fo, ArrayList psStmtValues, ArrayList<Integer> psStmtValTypes) {
        ReportParams params = reqParams.params;
        StringBuffer queryBuf = new StringBuffer("select DISPLAYNAME,ManagedObject.NAME,TopoObject.IPADdRESS,ManagedObject.TYPE,CategoryDefinition.MAPDISPLAY from ManagedObject INNER JOIN OpManagerObject ON ManagedObject.NAME=OpManagerObject.NAME");
        String customerId = reqParams.params.customerId!=null?reqParams.params.customerId.toString():null;
        if(customerId!=null){
            queryBuf.append(" and ManagedObject.SITEID in (").append(TopoDBUtil.getInstance().getQuesCommasforPS(customerId)).append(") ");
            TopoDBUtil.getInstance().addPsValueTypeForList(customerId, psStmtValues, psStmtValTypes, TopoDBUtil.LONG);
        }
        StringBuffer finalCriteria = new StringBuffer();
        queryBuf.append(ReportUtil.getQueryForReportFilters(params, psStmtValues, psStmtValTypes));
        queryBuf.append(" INNER JOIN CategoryDefinition ON CategoryDefinition.CATEGORYNAME=OpManagerObject.CATEGORY INNER JOIN TopoObject ON ManagedObject.NAME=TopoObject.NAME LEFT JOIN CustomFieldsForDevices ON ManagedObject.NAME=CustomFieldsForDevices.DEVICENAME");
        queryBuf.append(" WHERE ");
        queryBuf.append(fo.tableName);
        queryBuf.append(".");
        queryBuf.append(fo.fieldName);
        String val = ((String[]) params.parameterMap.get("detailsBy"))[0];
        // The state text is turned back into its numeric key. Keys 4 and 7 both map to "On Hold",
        // so which key is returned depends on HashMap iteration order. Text that is not in the map
        // is kept as it is.
        if(fo.fieldName.equalsIgnoreCase("STATE") && getStateFromidVsText(val) != null)
          val = getStateFromidVsText(val);
        // Status text is turned into its severity number through SeverityInfo before the
        // comparison.
        if(fo.fieldName.equalsIgnoreCase("STATUS")){
          val =  Integer.toString(SeverityInfo.getInstance().getValue(val));}
        // Empty text and N/A, the label generateSummaryReport uses for nulls, select devices where
        // the column IS NULL. Any other value is bound as a string parameter.
        if (!val.equals("") && !(val.equals("N/A"))) {
            queryBuf.append("=? ");
            psStmtValues.add(val);
            psStmtValTypes.add(TopoDBUtil.STRING);
        }
        else {
            queryBuf.append(" IS NULL");
        }    
        String additionalCriteria = ReportUtil.getAdditionalCriteria(params);
        if (additionalCriteria!= null)
            queryBuf.append(" AND ").append(additionalCriteria);
        queryBuf.append(" ORDER BY ManagedObject.DISPLAYNAME");
        return queryBuf.toString();        
    }

    /**
     * Reverse lookup in idVsText: returns, as text, the key of the first entry whose text equals
     * val, or null when none does.
     */
    private String getStateFromidVsText(String val) {
        Iterator itr = idVsText.entrySet().iterator();
        Map.Entry me = null;
        while(itr.hasNext()) {
            me = (Map.Entry)itr.next();
            if(me.getValue().equals(val))
                return me.getKey().toString();
        }
        return null;
    }

    /**
     * Selects the devices associated with profile iDStr. The profile ID is bound as LONG after the
     * customer and filter values, matching its place in the ProfileAssociation join.
     */
    private String constructActionDetailsQuery(InventoryReportParams reqParams, String iDStr, ArrayList psStmtValues, ArrayList<Integer> psStmtValTypes) {
        ReportParams params = reqParams.params;
        StringBuffer queryBuf = new StringBuffer("select DISPLAYNAME,ManagedObject.NAME,TopoObject.IPADdRESS,ManagedObject.TYPE,CategoryDefinition.MAPDISPLAY from ManagedObject INNER JOIN OpManagerObject ON ManagedObject.NAME=OpManagerObject.NAME");
        String customerId = reqParams.params.customerId!=null?reqParams.params.customerId.toString():null;
        if(customerId!=null){
            queryBuf.append(" and ManagedObject.SITEID in(").append(TopoDBUtil.getInstance().getQuesCommasforPS(customerId)).append(")");
            TopoDBUtil.getInstance().addPsValueTypeForList(customerId, psStmtValues, psStmtValTypes, TopoDBUtil.LONG);
        }
        queryBuf.append(ReportUtil.getQueryForReportFilters(params, psStmtValues, psStmtValTypes));
        queryBuf.append(" INNER JOIN CategoryDefinition ON CategoryDefinition.CATEGORYNAME=OpManagerObject.CATEGORY INNER JOIN TopoObject ON ManagedObject.NAME=TopoObject.NAME INNER JOIN ProfileAssociation ON ManagedObject.NAME=ProfileAssociation.AGENT AND ProfileAssociation.PROFILEID=?");
        TopoDBUtil.getInstance().addPsValueTypeForList(iDStr, psStmtValues, psStmtValTypes, TopoDBUtil.LONG);

        queryBuf.append(" INNER JOIN NotificationProfile ON ProfileAssociation.PROFILEID=NotificationProfile.PROFILEID");
        String additionalCriteria = ReportUtil.getAdditionalCriteria(params);
        if (additionalCriteria!= null)
            queryBuf.append(" WHERE ").append(additionalCriteria);        
        queryBuf.append(" ORDER BY ManagedObject.DISPLAYNAME");
        return queryBuf.toString();
    }
    /**
     * Selects URL monitors, meaning ManagedObject rows that have a UrlObject row, associated with
     * the profile. It has no OpManagerObject join and no report filter joins, and the callers run
     * it only when no category, business view or logical group is set.
     */
    private String constructURLActionDetailsQuery(InventoryReportParams reqParams, String iDStr, ArrayList psStmtValues, ArrayList<Integer> psStmtValTypes) {
        ReportParams params = reqParams.params;
        StringBuffer queryBuf = new StringBuffer("select DISPLAYNAME,ManagedObject.NAME,ManagedObject.TYPE from ManagedObject ");
        queryBuf.append(" INNER JOIN UrlObject  ON  UrlObject.NAME = ManagedObject.NAME ");
        String customerId = reqParams.params.customerId!=null?reqParams.params.customerId.toString():null;
        if(customerId!=null){
            queryBuf.append(" and ManagedObject.SITEID in(").append(TopoDBUtil.getInstance().getQuesCommasforPS(customerId)).append(")");
            TopoDBUtil.getInstance().addPsValueTypeForList(customerId, psStmtValues, psStmtValTypes, TopoDBUtil.LONG);
        }
        queryBuf.append(" INNER JOIN ProfileAssociation ON ManagedObject.NAME=ProfileAssociation.AGENT AND ProfileAssociation.PROFILEID=?");
        TopoDBUtil.getInstance().addPsValueTypeForList(iDStr, psStmtValues, psStmtValTypes, TopoDBUtil.LONG);

        queryBuf.append(" INNER JOIN NotificationProfile ON ProfileAssociation.PROFILEID=NotificationProfile.PROFILEID");
        String additionalCriteria = ReportUtil.getAdditionalCriteria(params);
        if (additionalCriteria!= null)
            queryBuf.append(" WHERE ").append(additionalCriteria);        
        queryBuf.append(" ORDER BY ManagedObject.DISPLAYNAME");
        return queryBuf.toString();
    }

    /**
     * One row per device and associated profile. Profile ID, name and action come before the
     * device columns that generateDevicesByActionReport reads from position 4 on.
     */
    private String constructDevicesByActionQuery(InventoryReportParams reqParams, ArrayList psStmtValues, ArrayList<Integer> psStmtValTypes) {
        ReportParams params = reqParams.params;
        StringBuffer queryBuf = new StringBuffer("select NotificationProfile.PROFILEID,PROFILENAME,ACTIONNAME,DISPLAYNAME,ManagedObject.NAME,TopoObject.IPADdRESS,ManagedObject.TYPE,CategoryDefinition.MAPDISPLAY from ManagedObject INNER JOIN OpManagerObject ON ManagedObject.NAME=OpManagerObject.NAME");
        String customerId = reqParams.params.customerId!=null?reqParams.params.customerId.toString():null;
        if(customerId!=null){
            queryBuf.append(" and ManagedObject.SITEID in(").append(TopoDBUtil.getInstance().getQuesCommasforPS(customerId)).append(")");
            TopoDBUtil.getInstance().addPsValueTypeForList(customerId, psStmtValues, psStmtValTypes, TopoDBUtil.LONG);
        }
        queryBuf.append(ReportUtil.getQueryForReportFilters(params, psStmtValues, psStmtValTypes));
        queryBuf.append(" INNER JOIN CategoryDefinition ON CategoryDefinition.CATEGORYNAME=OpManagerObject.CATEGORY INNER JOIN TopoObject ON ManagedObject.NAME=TopoObject.NAME INNER JOIN ProfileAssociation ON ManagedObject.NAME=ProfileAssociation.AGENT INNER JOIN NotificationProfile ON ProfileAssociation.PROFILEID=NotificationProfile.PROFILEID");
        String additionalCriteria = ReportUtil.getAdditionalCriteria(params);
        if (additionalCriteria!= null)
            queryBuf.append(" WHERE ").append(additionalCriteria);
        queryBuf.append(" ORDER BY ManagedObject.DISPLAYNAME");
        return queryBuf.toString();
    }
    
    /**
     * URL monitor form of the devices-by-action query. Its six columns end with the type, which
     * the caller spreads over the type and category positions.
     */
    private String constructDevicesByURLActionQuery(InventoryReportParams reqParams, ArrayList psStmtValues, ArrayList<Integer> psStmtValTypes) {
        ReportParams params = reqParams.params;
        StringBuffer queryBuf = new StringBuffer("select NotificationProfile.PROFILEID,PROFILENAME,ACTIONNAME,DISPLAYNAME,ManagedObject.NAME,ManagedObject.TYPE from ManagedObject INNER JOIN UrlObject  ON  UrlObject.NAME = ManagedObject.NAME ");
        String customerId = reqParams.params.customerId!=null?reqParams.params.customerId.toString():null;
        if(customerId!=null){
            queryBuf.append(" and ManagedObject.SITEID in(").append(TopoDBUtil.getInstance().getQuesCommasforPS(customerId)).append(")");
            TopoDBUtil.getInstance().addPsValueTypeForList(customerId, psStmtValues, psStmtValTypes, TopoDBUtil.LONG);
        }
        queryBuf.append(" INNER JOIN ProfileAssociation ON ManagedObject.NAME=ProfileAssociation.AGENT INNER JOIN NotificationProfile ON ProfileAssociation.PROFILEID=NotificationProfile.PROFILEID  ");
        String additionalCriteria = ReportUtil.getAdditionalCriteria(params);
        if (additionalCriteria!= null)
            queryBuf.append(" WHERE ").append(additionalCriteria);
        queryBuf.append(" ORDER BY ManagedObject.DISPLAYNAME");
        return queryBuf.toString();
    }

    /**
     * URL monitor form of the actions-by-device query. It has the same five columns, and the
     * caller adds the URL marker.
     */
    private String constructURLActionsByDeviceQuery(InventoryReportParams reqParams, ArrayList psStmtValues, ArrayList<Integer> psStmtValTypes) {
        ReportParams params = reqParams.params;
        StringBuffer queryBuf = new StringBuffer("select DISPLAYNAME,ManagedObject.NAME,PROFILENAME,ACTIONNAME,CRITERIAID from ManagedObject INNER JOIN UrlObject  ON  UrlObject.NAME = ManagedObject.NAME ");
        String customerId = reqParams.params.customerId!=null?reqParams.params.customerId.toString():null;
        if(customerId!=null){
            queryBuf.append(" and ManagedObject.SITEID in(").append(TopoDBUtil.getInstance().getQuesCommasforPS(customerId)).append(")");
            TopoDBUtil.getInstance().addPsValueTypeForList(customerId, psStmtValues, psStmtValTypes, TopoDBUtil.LONG);
        }
        queryBuf.append(" INNER JOIN ProfileAssociation ON ManagedObject.NAME=ProfileAssociation.AGENT INNER JOIN NotificationProfile ON ProfileAssociation.PROFILEID=NotificationProfile.PROFILEID   ");
        String additionalCriteria = ReportUtil.getAdditionalCriteria(params);
        if (additionalCriteria!= null)
            queryBuf.append(" WHERE ").append(additionalCriteria);
        queryBuf.append(" ORDER BY PROFILENAME");
        return queryBuf.toString();
    }

    /**
     * Device associations ordered by profile name. The report filters attach to the
     * OpManagerObject join as in the other device queries.
     */
    private String constructActionsByDeviceQuery(InventoryReportParams reqParams, ArrayList psStmtValues, ArrayList<Integer> psStmtValTypes) {
        ReportParams params = reqParams.params;
        StringBuffer queryBuf = new StringBuffer("select DISPLAYNAME,ManagedObject.NAME,PROFILENAME,ACTIONNAME,CRITERIAID from ManagedObject INNER JOIN OpManagerObject ON ManagedObject.NAME=OpManagerObject.NAME");
        String customerId = reqParams.params.customerId!=null?reqParams.params.customerId.toString():null;
        if(customerId!=null){
            queryBuf.append(" and ManagedObject.SITEID in(").append(TopoDBUtil.getInstance().getQuesCommasforPS(customerId)).append(")");
            TopoDBUtil.getInstance().addPsValueTypeForList(customerId, psStmtValues, psStmtValTypes, TopoDBUtil.LONG);
        }
        queryBuf.append(ReportUtil.getQueryForReportFilters(params, psStmtValues, psStmtValTypes));
        queryBuf.append(" INNER JOIN ProfileAssociation ON ManagedObject.NAME=ProfileAssociation.AGENT INNER JOIN NotificationProfile ON ProfileAssociation.PROFILEID=NotificationProfile.PROFILEID");
        String additionalCriteria = ReportUtil.getAdditionalCriteria(params);
        if (additionalCriteria!= null)
            queryBuf.append(" WHERE ").append(additionalCriteria);
        queryBuf.append(" ORDER BY PROFILENAME");
        return queryBuf.toString();
    }

    /**
     * Device list without a group column.
     */
    private String constructDevListQuery(ReportParams params, ReportResponse resp, Collection fieldList, ArrayList psStmtValues, ArrayList<Integer> psStmtValTypes) {
        return constructDevListQuery(params, resp, fieldList, null, psStmtValues, psStmtValTypes);
    }

    /**
     * Selects the optional group column, then DISPLAYNAME and ManagedObject.NAME, then each field
     * in the collection's order. It also writes matching headers into resp: the device name header
     * first, then one per field; the group column and device name get no header. Callers rely on
     * this column order when indexing their formatter arrays.
     */
    private String constructDevListQuery(ReportParams params, ReportResponse resp, Collection fieldList, FieldObject groupFO, ArrayList psStmtValues, ArrayList<Integer> psStmtValTypes) {
        List headers = new ArrayList(Arrays.asList(new String[] {NmsUtil.GetString("webclient.widget.devicename")}));
        resp.headers = headers;
        StringBuffer queryBuf = new StringBuffer("select ");
        if (groupFO != null) {
            queryBuf.append(groupFO.tableName).append(".").append(groupFO.fieldName).append(",");
        }
        queryBuf.append("DISPLAYNAME,ManagedObject.NAME");
        for (Iterator fIt = fieldList.iterator(); fIt.hasNext();) {
            FieldObject fo = (FieldObject) fIt.next();
            queryBuf.append(",").append(fo.tableName).append(".").append(fo.fieldName);
            // A few known display names map to fixed resource keys; any other display name is used
            // as the lookup key itself.
            if ("Dependent".equals(fo.displayName)) {
                headers.add(NmsUtil.GetString("webclient.admin.profiledetails.message.Dependent"));
            } else if ("SNMP Enabled".equals(fo.displayName)) {
                headers.add(NmsUtil.GetString("webclient.admin.profiledetails.message.SnmpEnabled"));
            } else if ("IP Address".equals(fo.displayName)) {
                headers.add(NmsUtil.GetString("webclient.admin.profiledetails.message.IpAddress"));
            } else if ("Device Type".equals(fo.displayName)) {
                headers.add(NmsUtil.GetString("webclient.admin.devices.DeviceType"));
            } else if ("Status".equals(fo.displayName)) {
                headers.add(NmsUtil.GetString("ScheduleStatus"));
            } else if ("Name".equals(fo.displayName)) {
                headers.add(NmsUtil.GetString("webclient.map.devcie.name"));
            } else {
                headers.add(NmsUtil.GetString(fo.displayName));
            }
        }
        queryBuf.append(" from ManagedObject INNER JOIN OpManagerObject ON ManagedObject.NAME=OpManagerObject.NAME");
        String customerId = params.customerId!=null?params.customerId.toString():null;
        if(customerId!=null){
            // Customer site ids are bound first, since their placeholders come before the report
            // filter joins.
            queryBuf.append(" and ManagedObject.SITEID in(").append(TopoDBUtil.getInstance().getQuesCommasforPS(customerId)).append(")");
            TopoDBUtil.getInstance().addPsValueTypeForList(customerId, psStmtValues, psStmtValTypes, TopoDBUtil.LONG);
        }
        queryBuf.append(ReportUtil.getQueryForReportFilters(params, psStmtValues, psStmtValTypes));
        queryBuf.append(" INNER JOIN TopoObject ON ManagedObject.NAME=TopoObject.NAME INNER JOIN CategoryDefinition ON CategoryDefinition.CATEGORYNAME=OpManagerObject.CATEGORY LEFT JOIN CustomFieldsForDevices ON ManagedObject.NAME=CustomFieldsForDevices.DEVICENAME");
        String additionalCriteria = ReportUtil.getAdditionalCriteria(params);
        if (additionalCriteria!= null)
            queryBuf.append(" WHERE ").append(additionalCriteria);
        queryBuf.append(" ORDER BY ManagedObject.DISPLAYNAME");
        return queryBuf.toString();
    }

    /**
     * Looks up PROFILENAME for the numeric profile ID and returns the ID text itself on a
     * DataAccessException. A non-numeric ID throws NumberFormatException from new Long, and
     * generateActionDetailsReport calls this outside its try block.
     */
    private String getProfileName(String iDStr) {  try {
           return  (String) DataAccess
            .get("NotificationProfile",
                 new Criteria(new Column("NotificationProfile",
                                         "PROFILEID"), new Long(iDStr), QueryConstants.EQUAL))
            .getRow("NotificationProfile")
            .get("PROFILENAME");    } 
        catch(DataAccessException dae) {
           dae.printStackTrace();
           return iDStr;
        }
    }

    /**
     * Pairs the request parameters with the resolved report type, which stays DEVICE_LIST until
     * constructInventoryParams sets it.
     */
    class InventoryReportParams {
        int reportType = DEVICE_LIST;
        ReportParams params = null;
        public InventoryReportParams(ReportParams params) {
           this.params = params;
       }
    }

    /**
     * One selectable column: table, column, display name, ordering level and an optional formatter
     * that turns stored codes into text.
     */
    class FieldObject implements Comparable{
        String tableName;
        String fieldName;
        String displayName;
        int level;
        FormatValue formVal = null;

        /**
         * The default field, used when a report defines no summary field.
         */
        public FieldObject() {
            this("ManagedObject", "TYPE", "Type");
        }
        public FieldObject(String tableName, String fieldName, String displayName) {
            this.tableName = tableName;
            this.fieldName = fieldName;
            this.displayName = displayName;
            // Only ManagedObject STATUS and STATE get a formatter; every other column is shown as
            // read.
            if (tableName.equals("ManagedObject")) {
                if (fieldName.equals("STATUS")) {
                    formVal = new FormatStatus();
                } else if (fieldName.equals("STATE")) {
                    formVal = new FormatState();
                }
            }
        }

        /**
         * Orders fields by level and returns 1 instead of 0 for equal levels, so a TreeSet never
         * drops a field as a duplicate. A FieldObject sorts before any object of another type.
         */
        @Override
        public int compareTo(Object o) {
            if (!(o instanceof FieldObject)) {
                return -1;
            }
            int toRet = level - ((FieldObject)o).level;
            return toRet==0? 1 : toRet; 
        }

        /**
         * Without a formatter the value is returned unchanged.
         */
        public Object format(Object value) {
            return (formVal!=null)? formVal.doFormat(value) :value;
        }
    }



    /**
     * Converts a raw column value into the text shown in a report.
     */
    static interface FormatValue {
        public Object doFormat(Object value);
    }

    /**
     * Casts the value to Integer and returns the severity name SeverityInfo gives for it; a value
     * of another type throws ClassCastException.
     */
    class FormatStatus implements FormatValue {
        SeverityInfo sevInfo = SeverityInfo.getInstance();
        @Override
        public Object doFormat(Object value) {
            return sevInfo.getName(((Integer)value).intValue());
        }
    }

    /**
     * Looks the state code up in idVsText; a code missing from the map gives null.
     */
    class FormatState implements FormatValue {
        @Override
        public Object doFormat(Object value) {
            return idVsText.get(value);
        }
    }

    /**
     * State code to text table, read forward by FormatState and backward by getStateFromidVsText.
     * Codes 4 and 7 share the same text.
     */
    static Map idVsText = new HashMap();
    static {
        idVsText.put(new Integer(1), "Up");
        idVsText.put(new Integer(2), "Down");
        idVsText.put(new Integer(3), "Dependent Unavailable");
        idVsText.put(new Integer(4), "On Hold");
        idVsText.put(new Integer(5), "On Maintenance");
        idVsText.put(new Integer(6), "Parent Down");
        idVsText.put(new Integer(7), "On Hold");
    }
    
    /**
     * Lists threshold settings per monitor in two passes. The first query covers polled monitors
     * whose THRESHOLDLIST names their thresholds. The second covers stat polls mapped through
     * POLLTOTHRESHOLDMAP, such as response time and packet loss. Each row holds device display
     * name, device name, monitor, threshold type, attention, trouble and critical values, rearm
     * value, and a true or false label driven by IS_AT_ENABLED.
     */
    private ReportResponse generateThresholdDetailsReport(InventoryReportParams reqParams) {
        ReportResponse toRet = new ReportResponse();
        List reportData = new ArrayList();
        toRet.reportData = reportData;       
        toRet.headers = new ArrayList<String>(Arrays.asList(new String[] { NmsUtil.GetString("webclient.common.widgets.devicename"), NmsUtil.GetString("webclient.reports.tags.monitorname"), NmsUtil.GetString("webclient.reports.tags.thresholdtype"), NmsUtil.GetString("webclient.map.view.attention"), NmsUtil.GetString("webclient.map.view.trouble"), NmsUtil.GetString("webclient.map.view.critical"), NmsUtil.GetString("webclient.reports.tags.rearmvalue"), NmsUtil.GetString("webclient.atthreshold.inventory.reports")}));
        
        toRet.pageDef = "deviceList";
        List dataList = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            Object[] args = new Object[] { "none" };
            toRet.pageHeader = MessageFormat.format(NmsUtil.GetString("Threshold Details of All Devices"), args);
           
            ArrayList psStmtValues = new ArrayList();
            ArrayList<Integer> psStmtValTypes = new ArrayList();
            rs = TopoDBUtil.getInstance().getResultSet(ps,constructThresholdQuery(reqParams,psStmtValues, psStmtValTypes), psStmtValues, psStmtValTypes);

            // Read here so the row loop knows whether the KIND column exists.
            String dbType = PureServerUtils.getDatabaseName();
            int mssqlVersion = FailedPDDBUtil.getMSSQLServerVersion();
            while (rs.next()) {                  
                dataList = new ArrayList();             
                dataList.add(rs.getString(1));
                dataList.add(rs.getString(2));
                dataList.add(rs.getString(3));
                dataList.add(rs.getString(4));
                // Column 10 holds IS_AT_ENABLED; only the exact text true counts as enabled below.
                String is_AT_enabled = rs.getString(10);
                String kind = null;               
                // the KIND column is only selected where STRING_AGG is available
                if(!dbType.equals("MSSQL") || mssqlVersion >= 2017) {
                    kind = rs.getString("KIND");
                }
                // A threshold of a multiple kind carries text in columns 5 to 8: the allowed
                // values per severity, and the disallowed value as rearm. Each is shown as is, or
                // as a dash when empty, and the last column always gets the false label.
                if(kind != null && !kind.isEmpty() && kind.startsWith("multiple")) {
                    if(rs.getString(5)!=null && !rs.getString(5).isEmpty()) {
                        dataList.add(rs.getString(5));
                    }
                    else {
                        dataList.add("-");
                    }
                    if(rs.getString(6)!=null && !rs.getString(6).isEmpty()) {
                        dataList.add(rs.getString(6));
                    }
                    else {
                        dataList.add("-");
                    }
                    if(rs.getString(7)!=null && !rs.getString(7).isEmpty()) {
                        dataList.add(rs.getString(7));
                    }
                    else {
                        dataList.add("-");
                    }
                    
                    if(rs.getString(8)!=null && !rs.getString(8).isEmpty()) {
                        dataList.add(rs.getString(8));
                    }
                    else {
                        dataList.add("-");
                    }
                    dataList.add(NmsUtil.GetString("webclient.reports.isfavourite.false"));   
                }
                else {
                    // Outside the multiple kind, a missing severity appears as -1 from the
                    // MAX-based queries or as empty text from the STRING_AGG ones, and both become
                    // a dash. Example: a monitor with only a critical threshold of 90 shows a dash
                    // for attention and trouble and 90 for critical.
                    if(rs.getString(5)==null || rs.getString(5).isEmpty() || rs.getDouble(5) == -1.0) {
                    dataList.add("-");
                    }
                    else  {  
                    // For NUMERICTYPE 3, values go through the graph decimal format. Otherwise
                    // attention is printed as the column's text, and trouble, critical and rearm
                    // through getLong.
                    if(rs.getInt(9)==3 ) {
                        dataList.add(ReportUtil.getGraphDecimalFormat(rs.getDouble(5)));                    
                    }
                    else {
                    dataList.add(""+(rs.getString(5)));
                    }
                }
                                                       
                if(rs.getString(6)==null || rs.getString(6).isEmpty() || rs.getDouble(6) == -1.0) {
                    dataList.add("-");
                    }
                else {
                    if(rs.getInt(9)==3 ) {
                        dataList.add(ReportUtil.getGraphDecimalFormat(rs.getDouble(6)));                    
                    }
                    else {
                    dataList.add(""+rs.getLong(6));
                    }
                }
                if(rs.getString(7)==null || rs.getString(7).isEmpty() || rs.getDouble(7) == -1.0) {
                    dataList.add("-");
                    }
                else {
                    if(rs.getInt(9)==3 ) {
                        dataList.add(ReportUtil.getGraphDecimalFormat(rs.getDouble(7)));                    
                    }
                    else {
                    dataList.add(""+rs.getLong(7));
                    }
                }
                // When IS_AT_ENABLED is true, the rearm value is replaced by a dash and the last
                // column shows the true label; otherwise the rearm value and the false label are
                // shown.
                if(rs.getInt(9)==3 ) {
                    if(is_AT_enabled!=null && is_AT_enabled.equals("true")) {
                        dataList.add("-");
                        dataList.add(NmsUtil.GetString("webclient.reports.isfavourite.true"));
                    }
                    else {
                        dataList.add(ReportUtil.getGraphDecimalFormat(rs.getDouble(8)));
                        dataList.add(NmsUtil.GetString("webclient.reports.isfavourite.false"));
                    }                    
                }
                else {
                    if(is_AT_enabled!=null && is_AT_enabled.equals("true")) {
                        dataList.add("-");
                        dataList.add(NmsUtil.GetString("webclient.reports.isfavourite.true"));
                    }
                    else {
                    dataList.add(""+rs.getLong(8));
                    dataList.add(NmsUtil.GetString("webclient.reports.isfavourite.false"));
                    }                    
                }
            }
               reportData.add(dataList);
        }            
            
            // The second query has its own placeholders, so fresh value and type lists are built
            // for it.
            psStmtValues = new ArrayList();
            psStmtValTypes = new ArrayList();
            rs.close();
            rs = TopoDBUtil.getInstance().getResultSet(ps,constructThresholdSubQuery(reqParams,psStmtValues, psStmtValTypes), psStmtValues, psStmtValTypes);
            while (rs.next()) {
                dataList = new ArrayList();             
                dataList.add(rs.getString(1));
                dataList.add(rs.getString(2));
                dataList.add(rs.getString(3));
                dataList.add(rs.getString(4));
                String is_AT_enabled = rs.getString(9);
                // The stat thresholds come from MAX with a -1 default in every dialect, so -1
                // alone marks a missing severity. Values are printed through getLong, and column 9
                // holds IS_AT_ENABLED.
                if(rs.getDouble(5) == -1.0) {
                    dataList.add("-");
                    }
                else {
                    dataList.add(""+rs.getLong(5));
                }
                if(rs.getDouble(6) == -1.0) {
                    dataList.add("-");
                    }
                else {
                    dataList.add(""+rs.getLong(6));
                }
                if(rs.getDouble(7) == -1.0) {
                    dataList.add("-");
                    }
                else {
                    dataList.add(""+rs.getLong(7));
                }
                if(is_AT_enabled!=null && is_AT_enabled.equals("true")) {
                    dataList.add("-");
                    dataList.add(NmsUtil.GetString("webclient.reports.isfavourite.true"));
                }
                else {
                    // The rearm value is added as a Long object here, while the first pass adds
                    // text.
                    dataList.add(Long.valueOf(rs.getLong(8)));
                    dataList.add(NmsUtil.GetString("webclient.reports.isfavourite.false"));
                }                
                reportData.add(dataList);
            }
        }

         catch (Exception e) {
            e.printStackTrace();
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        return toRet;
    }
    
    /**
     * Lists access points with SSIDs and client counts. The inner query sums CLIENTCOUNT per AP
     * and SSID. The outer query adds the display name of the device named in the AP's
     * REPORTSERVER, shown under the wlcName header, and orders by client count, highest first.
     */
    private ReportResponse generateAPDetailsReport(InventoryReportParams reqParams) {
        ReportResponse toRet = new ReportResponse();
        List reportData = new ArrayList();
        toRet.reportData = reportData;
        toRet.headers = new ArrayList<String>(Arrays.asList(new String[] {NmsUtil.GetString("webclient.reports.tags.wlcName"), NmsUtil.GetString("webclient.reports.tags.apName"), NmsUtil.GetString("webclient.reports.tags.ssid"), NmsUtil.GetString("webclient.reports.tags.clients"), ""}));
        toRet.pageDef = "apSummary";
        ResultSet rs = null;
        PreparedStatement ps = null;
        Map<String, List> apMap = new HashMap<String, List>();
        try {
            Object[] args = new Object[] { "none" };
            toRet.pageHeader = MessageFormat.format(NmsUtil.GetString("webclient.reports.tags.rougeAPDetails"), args);

            String query = "SELECT  mo.DISPLAYNAME,asd.SSIDNAME, SUM(stats.CLIENTCOUNT) as CLIENTCOUNT, ap.REPORTSERVER, mo.NAME from WLCSSIDLastPolledData stats INNER JOIN WLCAPSSIDDetails asd on stats.AGENT=asd.PARENTOBJ and stats.INSTANCE=asd.INSTANCE INNER JOIN OpManagerObject ON OpManagerObject.NAME=asd.PARENTOBJ INNER JOIN ManagedObject mo on mo.NAME=asd.PARENTOBJ INNER JOIN APDetails ap ON mo.NAME=ap.NAME";
            String groupByClause=" GROUP BY mo.DISPLAYNAME, asd.SSIDNAME, mo.NAME, ap.REPORTSERVER";
            String orderByClause = " ORDER BY CLIENTCOUNT DESC";
            ReportParams params = reqParams.params;

            // A logical group filter takes precedence; otherwise a business view or user name adds
            // the category and business view block. With none of these, no block is appended and
            // nothing is bound, so the category is not applied on this path.
            if(params.logicalGroupId != 0L) {
                query += ReportUtil.getCategoryAndLogicalGroupBlockDev(params, "mo");
            } else if (params.bview != null || params.userName != null) {
                query += ReportUtil.getCategoryAndBVBlockForPs(params);
            }
            query += groupByClause;
            query= "SELECT mo.DISPLAYNAME as wlcname,temp.* from ("+query+") temp JOIN ManagedObject mo ON mo.NAME=temp.REPORTSERVER";
            query += orderByClause;
            OpManagerLogger.WIRELESS_OUT.log("DeviceInventory.generateAPDetailsReport :: query : "+query , 1);

            NmsUtil.relapi.getConnectionPool();
            ps= com.adventnet.management.transaction.ConnectionPool.getInstance().getConnection().prepareStatement(query);

            // Values are bound in the order of the placeholders that the appended ReportUtil block
            // contains, category first; a change to either block needs the same change here.
            int i=1;
            if(params.logicalGroupId != 0L) {
                if(params.category != null) {
                    ps.setString(i++, params.category);
                }
                if(params.userName != null) ps.setString(i++, params.userName);
                
            } else if (params.bview != null || params.userName != null) {
                if(params.category != null) {
                    ps.setString(i++, params.category);
                }
                if(params.bview != null) {
                    ps.setString(i++, params.bview);
                } else if (params.userName != null) {
                    ps.setString(i++, params.userName);
                }
            }

            rs = ps.executeQuery();
            // one row per access point; the SSIDs and client counts of further rows are merged into it
            while (rs.next()) {
                // Columns: 1 REPORTSERVER display name, 2 AP display name, 3 SSID, 4 summed
                // clients, 5 REPORTSERVER, 6 AP name, used as the merge key.
                String apName = rs.getString(6);
                List dataList = apMap.get(apName);
                if(dataList==null) {
                    dataList = new ArrayList();
                    dataList.add(rs.getString(1));
                    dataList.add(rs.getString(2));
                    dataList.add(rs.getString(3));
                    dataList.add(rs.getLong(4)+"");
                    dataList.add(rs.getString(5));

                    apMap.put(apName, dataList);
                    reportData.add(dataList);
                } else {
                    // Example: AP ap1 arrives with SSID corp and 5 clients, then guest with 3. The
                    // single row becomes corp, guest with 8. Because rows come sorted by count,
                    // the first SSID listed is the AP's busiest one.
                    String ssid = dataList.get(2) +", "+rs.getString(3);
                    long count = Long.parseLong(dataList.get(3)+"")+rs.getLong(4);
                    dataList.set(2, ssid);
                    dataList.set(3, count+"");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        // Position 4, counted from zero, holds REPORTSERVER and is listed to skip. This is set
        // after the finally block, so even a failed query returns it.
        Map addnlMap = new HashMap();
            ArrayList skipCol = new ArrayList();
            skipCol.add(new Integer(4));
            addnlMap.put("SKIPCOLUMNS", skipCol);
            toRet.additionalRespData=addnlMap;
        return toRet;
    }
    
    /**
     * Lists rows of WLCRogueAPDetails per reporting device: device display name, SSID, channel,
     * detected time and device name. The query has no ORDER BY, so rows keep the database's order.
     * Filters and binding follow the same rules as generateAPDetailsReport.
     */
    private ReportResponse generateRougeAPDetailsReport(InventoryReportParams reqParams) {
        ReportResponse toRet = new ReportResponse();
        List reportData = new ArrayList();
        toRet.reportData = reportData;
        toRet.headers = new ArrayList<String>(Arrays.asList(new String[] {NmsUtil.GetString("webclient.reports.tags.wlcName"), NmsUtil.GetString("webclient.widget.ssidname"), NmsUtil.GetString("webclient.reports.tags.channels"), NmsUtil.GetString("webclient.reports.tags.detectedtime"), ""}));
        toRet.pageDef = "apSummary";
        ResultSet rs = null;
        PreparedStatement ps = null;
        try {
            Object[] args = new Object[] { "none" };
            toRet.pageHeader = MessageFormat.format(NmsUtil.GetString("webclient.reports.tags.rougeAPDetails"), args);

            String query = "SELECT mo.DISPLAYNAME,WLCRogueAPDetails.SSIDNAME,WLCRogueAPDetails.CHANNEL,WLCRogueAPDetails.DETECTEDTIME,mo.NAME FROM WLCRogueAPDetails WLCRogueAPDetails INNER JOIN ManagedObject mo ON WLCRogueAPDetails.PARENTKEY=mo.NAME INNER JOIN OpManagerObject ON OpManagerObject.NAME=mo.NAME";
            ReportParams params = reqParams.params;

            if(params.logicalGroupId != 0L) {
                query += ReportUtil.getCategoryAndLogicalGroupBlockDev(params, "mo");
            } else if (params.bview != null || params.userName != null) {
                query += ReportUtil.getCategoryAndBVBlockForPs(params);
            }

            NmsUtil.relapi.getConnectionPool();
            ps= com.adventnet.management.transaction.ConnectionPool.getInstance().getConnection().prepareStatement(query);

            int i=1;
            if(params.logicalGroupId != 0L) {
                if(params.category != null) {
                    ps.setString(i++, params.category);
                }
                if(params.userName != null) ps.setString(i++, params.userName);
                
            } else if (params.bview != null || params.userName != null) {
                if(params.category != null) {
                    ps.setString(i++, params.category);
                }
                if(params.bview != null) {
                    ps.setString(i++, params.bview);
                } else if (params.userName != null) {
                    ps.setString(i++, params.userName);
                }
            }
            rs = ps.executeQuery();
            while (rs.next()) {
                List dataList = new ArrayList();
                dataList.add(rs.getString(1));
                dataList.add(rs.getString(2));
                dataList.add(rs.getString(3));
                dataList.add(rs.getString(4));
                dataList.add(rs.getString(5));
                reportData.add(dataList);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        Map addnlMap = new HashMap();
            ArrayList skipCol = new ArrayList();
            // Position 4, counted from zero, is the device name and is listed to skip.
            skipCol.add(new Integer(4));
            addnlMap.put("SKIPCOLUMNS", skipCol);
            toRet.additionalRespData=addnlMap;
        return toRet;
    }

    /**
     * Builds the per-monitor threshold query for the dialect named by dbType. THRESHOLDLIST is
     * split into up to three comma-separated names, and ThresholdObjects rows matching any of them
     * are joined. Each device, monitor and threshold type then gets one row, with severities 3, 2
     * and 1 folded into ATTENTION, TROUBLE and CRITICAL. Polls named stat, and those whose name is
     * listed in OTHEROIDDETAILS, are left out.
     */
    private String constructThresholdQuery(InventoryReportParams reqParams, ArrayList psStmtValues, ArrayList<Integer> psStmtValTypes) {
        ReportParams params = reqParams.params;
        String dbType = PureServerUtils.getDatabaseName();
        StringBuffer queryBuf=new StringBuffer();
        StringBuffer queryCrit=new StringBuffer();
        int mssqlVersion = FailedPDDBUtil.getMSSQLServerVersion();
        // The filter block is built first. Its placeholders are the only ones in this query, and
        // their values are appended at the end: category, then business view or user name.
        if(params.logicalGroupId !=0){
        queryCrit = ReportUtil.getCategoryAndLogicalGroupBlockPS(params,"response","");
        }
        else{
            queryCrit = ReportUtil.getCategoryAndBVBlockForPs(params);
        }
        // This dialect uses MAX with -1 for a missing severity and skips string and multiple
        // kinds. SUBSTRING_INDEX example: a list a,b,c gives col1 a, col2 b, col3 c, while a
        // single name a fills all three with a.
        if(dbType.equals("MYSQL")){
            queryBuf = new StringBuffer("SELECT MO.DISPLAYNAME AS DEVICENAME,MO.NAME as DEVNAME,(CASE WHEN PD.NAME!=PD.POLICYNAME THEN CONCAT(PD.NAME,'-',POLICYNAME) WHEN NAMEDINSTANCENAME!='' THEN CONCAT(PD.NAME ,'_' ,NAMEDINSTANCENAME) ELSE PD.NAME END) AS MONITORNAME,TObj.THRESHOLDTYPE as THRESHOLDTYPE,MAX(CASE TObj.severity WHEN 3 THEN TObj.THRESHOLDVALUE ELSE -1 END) as ATTENTION,MAX(CASE TObj.severity WHEN 2 THEN TObj.THRESHOLDVALUE ELSE -1 END) as TROUBLE,MAX(CASE TObj.severity WHEN 1 THEN TObj.THRESHOLDVALUE ELSE -1 END) as CRITICAL,TObj.REARMVALUE AS REARMVALUE, PD.NUMERICTYPE AS NUMERICTYPE,TObj.IS_AT_ENABLED AS IS_AT_ENABLED, TObj.KIND"
                    + " FROM PolledData PD INNER JOIN ManagedObject MO ON PD.AGENT = MO.NAME and PD.NAME!='stat' and PD.NAME not in (SELECT GRAPHNAME FROM OTHEROIDDETAILS) INNER JOIN OpManagerObject on OpManagerObject.NAME=MO.NAME ");            
            queryBuf.append(queryCrit);
            queryBuf.append(" INNER JOIN (SELECT ID,SUBSTRING_INDEX(THRESHOLDLIST, ',', 1) as col1,SUBSTRING_INDEX(SUBSTRING_INDEX(THRESHOLDLIST, ',', 2), ',', -1) as col2,SUBSTRING_INDEX(THRESHOLDLIST, ',', -1) as col3 FROM (SELECT ID,THRESHOLDLIST FROM "
                    + "PolledData WHERE THRESHOLDLIST!='') as t1) as t2 ON PD.ID=t2.ID");
            queryBuf.append(" INNER JOIN ThresholdObjects TObj ON (t2.col1=TObj.NAME or t2.col2=TObj.NAME or t2.col3=TObj.NAME) and TObj.KIND not like 'string%' and TObj.KIND not like 'multiple%' LEFT JOIN NamedInstanceObject ni ON POSITION(ni.NAMEDINSTANCENAME in PD.OID)!=0 and PD.THRESHOLDLIST!='' and ni.PARENTDEVICENAME=PD.AGENT");
        }
        else if(dbType.equals("POSTGRESQL")){
            // This dialect joins, with STRING_AGG, the one value of each severity as text and uses
            // empty text for the others. It includes multiple kinds, showing ALLOWED for the
            // severities and DISALLOWED as rearm. split_part returns empty text for missing parts,
            // so a list a,b leaves col3 empty.
            queryBuf = new StringBuffer("SELECT MO.DISPLAYNAME AS DEVICENAME,MO.NAME as DEVNAME,(CASE WHEN PD.NAME!=PD.POLICYNAME THEN (PD.NAME ||'-'|| POLICYNAME) WHEN NAMEDINSTANCENAME!='' THEN (PD.NAME ||'_'|| NAMEDINSTANCENAME) ELSE PD.NAME END) AS MONITORNAME,TObj.THRESHOLDTYPE as THRESHOLDTYPE,STRING_AGG((CASE TObj.SEVERITY WHEN 3 THEN (CASE WHEN Tobj.KIND like 'multiple%' THEN TObj.ALLOWED  ELSE CAST(TObj.THRESHOLDVALUE as VARCHAR) END) ELSE '' END), '') as ATTENTION, STRING_AGG((CASE TObj.SEVERITY WHEN 2 THEN (CASE WHEN Tobj.KIND like 'multiple%' THEN TObj.ALLOWED  ELSE CAST(TObj.THRESHOLDVALUE as VARCHAR) END) ELSE '' END), '') as TROUBLE, STRING_AGG((CASE TObj.SEVERITY WHEN 1 THEN (CASE WHEN Tobj.KIND like 'multiple%' THEN TObj.ALLOWED  ELSE CAST(TObj.THRESHOLDVALUE as VARCHAR) END) ELSE '' END), '') as CRITICAL, (CASE WHEN Tobj.KIND like 'multiple%' THEN TObj.DISALLOWED ELSE CAST(Tobj.REARMVALUE as VARCHAR) END) AS REARMVALUE, PD.NUMERICTYPE AS NUMERICTYPE,TObj.IS_AT_ENABLED AS IS_AT_ENABLED, TObj.KIND"
                + " FROM PolledData PD INNER JOIN ManagedObject MO ON PD.AGENT = MO.NAME and PD.NAME!='stat' and PD.NAME not in (SELECT GRAPHNAME FROM OTHEROIDDETAILS) INNER JOIN OpManagerObject on OpManagerObject.NAME=MO.NAME");
            queryBuf.append(queryCrit);
            queryBuf.append(" INNER JOIN (SELECT ID,split_part(THRESHOLDLIST, ',', 1) as col1,split_part(THRESHOLDLIST, ',', 2) as col2,split_part(THRESHOLDLIST, ',', 3) as col3 FROM (SELECT ID,THRESHOLDLIST FROM PolledData WHERE THRESHOLDLIST!='') as t1) as t2 ON PD.ID=t2.ID");
            queryBuf.append(" INNER JOIN ThresholdObjects TObj ON (t2.col1=TObj.NAME or t2.col2=TObj.NAME or t2.col3=TObj.NAME) and TObj.KIND not ilike 'string%' LEFT JOIN NamedInstanceObject ni ON position(ni.NAMEDINSTANCENAME in PD.OID)!=0 and PD.THRESHOLDLIST!='' and ni.PARENTDEVICENAME=PD.AGENT");
        }
        else if(dbType.equals("MSSQL")) {
            // Before version 2017, STRING_AGG is unavailable, so this form uses MAX, leaves out
            // multiple kinds and selects no KIND column.
            if(mssqlVersion<2017) {
                queryBuf = new StringBuffer("SELECT MO.DISPLAYNAME AS DEVICENAME,MO.NAME as DEVNAME,(CASE WHEN PD.NAME!=PD.POLICYNAME THEN PD.NAME +'-'+ PD.POLICYNAME WHEN NAMEDINSTANCENAME!='' THEN PD.NAME +'_'+ NAMEDINSTANCENAME ELSE PD.NAME END) AS MONITORNAME,TObj.THRESHOLDTYPE as THRESHOLDTYPE,MAX(CASE TObj.severity WHEN 3 THEN TObj.THRESHOLDVALUE ELSE -1 END) as ATTENTION,MAX(CASE TObj.severity WHEN 2 THEN TObj.THRESHOLDVALUE ELSE -1 END) as TROUBLE,MAX(CASE TObj.severity WHEN 1 THEN TObj.THRESHOLDVALUE ELSE -1 END) as CRITICAL,TObj.REARMVALUE AS REARMVALUE, PD.NUMERICTYPE AS NUMERICTYPE,TObj.IS_AT_ENABLED AS IS_AT_ENABLED"
                        + " FROM PolledData PD INNER JOIN ManagedObject MO ON PD.AGENT = MO.NAME and PD.NAME!='stat' and PD.NAME not in (SELECT GRAPHNAME FROM OTHEROIDDETAILS) INNER JOIN OpManagerObject on OpManagerObject.NAME=MO.NAME");            
                queryBuf.append(queryCrit);
                queryBuf.append(" INNER JOIN (SELECT ID,SUBSTRING(LEFT(THRESHOLDLIST,CHARINDEX(',', THRESHOLDLIST +',')-1),1,LEN(LEFT(THRESHOLDLIST,CHARINDEX(',', THRESHOLDLIST +',')-1)))AS 'col1',SUBSTRING(THRESHOLDLIST, CHARINDEX (',', THRESHOLDLIST)+1, CHARINDEX (',', THRESHOLDLIST+',')-1)AS 'col2',SUBSTRING(RIGHT(THRESHOLDLIST,CHARINDEX(',', THRESHOLDLIST +',')-1),1,LEN(RIGHT(THRESHOLDLIST,CHARINDEX(',', THRESHOLDLIST +',')-1)))AS 'col3' FROM (SELECT ID,THRESHOLDLIST FROM "
                        + "PolledData WHERE THRESHOLDLIST!='') as t1) as t2 ON PD.ID=t2.ID");
                queryBuf.append(" INNER JOIN ThresholdObjects TObj ON (t2.col1=TObj.NAME or t2.col2=TObj.NAME or t2.col3=TObj.NAME) and TObj.KIND not like 'string%' and TObj.KIND not like 'multiple%' LEFT JOIN NamedInstanceObject ni ON CHARINDEX(ni.NAMEDINSTANCENAME,PD.OID)!=0 and PD.THRESHOLDLIST!='' and ni.PARENTDEVICENAME=PD.AGENT");
            }
            else {
                queryBuf = new StringBuffer("SELECT MO.DISPLAYNAME AS DEVICENAME,MO.NAME as DEVNAME,(CASE WHEN PD.NAME!=PD.POLICYNAME THEN PD.NAME +'-'+ PD.POLICYNAME WHEN NAMEDINSTANCENAME!='' THEN PD.NAME +'_'+ NAMEDINSTANCENAME ELSE PD.NAME END) AS MONITORNAME,TObj.THRESHOLDTYPE as THRESHOLDTYPE,STRING_AGG((CASE TObj.SEVERITY WHEN 3 THEN (CASE WHEN Tobj.KIND like 'multiple%' THEN TObj.ALLOWED  ELSE CAST(TObj.THRESHOLDVALUE as VARCHAR) END) ELSE '' END), '') as ATTENTION, STRING_AGG((CASE TObj.SEVERITY WHEN 2 THEN (CASE WHEN Tobj.KIND like 'multiple%' THEN TObj.ALLOWED  ELSE CAST(TObj.THRESHOLDVALUE as VARCHAR) END) ELSE '' END), '') as TROUBLE, STRING_AGG((CASE TObj.SEVERITY WHEN 1 THEN (CASE WHEN Tobj.KIND like 'multiple%' THEN TObj.ALLOWED  ELSE CAST(TObj.THRESHOLDVALUE as VARCHAR) END) ELSE '' END), '') as CRITICAL, (CASE WHEN Tobj.KIND like 'multiple%' THEN TObj.DISALLOWED ELSE CAST(Tobj.REARMVALUE as VARCHAR) END) AS REARMVALUE, PD.NUMERICTYPE AS NUMERICTYPE,TObj.IS_AT_ENABLED AS IS_AT_ENABLED, TObj.KIND"
                        + " FROM PolledData PD INNER JOIN ManagedObject MO ON PD.AGENT = MO.NAME and PD.NAME!='stat' and PD.NAME not in (SELECT GRAPHNAME FROM OTHEROIDDETAILS) INNER JOIN OpManagerObject on OpManagerObject.NAME=MO.NAME");            
                queryBuf.append(queryCrit);
                queryBuf.append(" INNER JOIN (SELECT ID,SUBSTRING(LEFT(THRESHOLDLIST,CHARINDEX(',', THRESHOLDLIST +',')-1),1,LEN(LEFT(THRESHOLDLIST,CHARINDEX(',', THRESHOLDLIST +',')-1)))AS 'col1',SUBSTRING(THRESHOLDLIST, CHARINDEX (',', THRESHOLDLIST)+1, CHARINDEX (',', THRESHOLDLIST+',')-1)AS 'col2',SUBSTRING(RIGHT(THRESHOLDLIST,CHARINDEX(',', THRESHOLDLIST +',')-1),1,LEN(RIGHT(THRESHOLDLIST,CHARINDEX(',', THRESHOLDLIST +',')-1)))AS 'col3' FROM (SELECT ID,THRESHOLDLIST FROM "
                        + "PolledData WHERE THRESHOLDLIST!='') as t1) as t2 ON PD.ID=t2.ID");
                queryBuf.append(" INNER JOIN ThresholdObjects TObj ON (t2.col1=TObj.NAME or t2.col2=TObj.NAME or t2.col3=TObj.NAME) and TObj.KIND not like 'string%' LEFT JOIN NamedInstanceObject ni ON CHARINDEX(ni.NAMEDINSTANCENAME,PD.OID)!=0 and PD.THRESHOLDLIST!='' and ni.PARENTDEVICENAME=PD.AGENT"); 
            }
            
        }
        // GROUP BY must name every non-aggregated selected column. The older form selects neither
        // KIND nor DISALLOWED, so its grouping leaves them out.
        if(dbType.equals("MSSQL") && mssqlVersion<2017) {
            queryBuf.append(" GROUP BY MO.DISPLAYNAME,MO.NAME,PD.NAME,PD.POLICYNAME,NAMEDINSTANCENAME,TObj.THRESHOLDTYPE,PD.ID,TObj.REARMVALUE,PD.NUMERICTYPE,TObj.IS_AT_ENABLED");}
        else {
            queryBuf.append(" GROUP BY MO.DISPLAYNAME,MO.NAME,PD.NAME,PD.POLICYNAME,NAMEDINSTANCENAME,TObj.THRESHOLDTYPE,PD.ID,TObj.REARMVALUE,TObj.DISALLOWED,PD.NUMERICTYPE,TObj.IS_AT_ENABLED,TObj.KIND");
        }
        queryBuf.append(" ORDER BY DEVICENAME");
        // Values are appended in the same order as the placeholders that queryCrit contains.
        if (params.category != null) {
            psStmtValues.add(params.category);
            psStmtValTypes.add(TopoDBUtil.STRING);
        }
        if (params.bview != null) {
            psStmtValues.add(params.bview);
            psStmtValTypes.add(TopoDBUtil.STRING);
        } else if (params.userName != null) {
            psStmtValues.add(params.userName);
            psStmtValTypes.add(TopoDBUtil.STRING);
        }
        
        return queryBuf.toString();
    }
    
    /**
     * Builds the threshold query for stat polls, whose thresholds are linked per instance through
     * POLLTOTHRESHOLDMAP. It unions two grouped selects. The first matches devices to
     * OpManagerObject when that name appears inside ManagedObject.NAME; the second matches through
     * PARENTKEY using the local URL blocks. The instance names Device and Packet_Loss are shown as
     * Response Time and Packet Loss.
     */
    private String constructThresholdSubQuery(InventoryReportParams reqParams, ArrayList psStmtValues, ArrayList<Integer> psStmtValTypes) {
        ReportParams params = reqParams.params;
        String dbType = PureServerUtils.getDatabaseName();
        StringBuffer subQuery=new StringBuffer();
        StringBuffer queryCrit=new StringBuffer();
        StringBuffer queryCritForURL = new StringBuffer();
        if(params.logicalGroupId !=0){
            queryCrit = ReportUtil.getCategoryAndLogicalGroupBlockPS(params,"device","MO");
        }
        else{
            queryCrit = ReportUtil.getCategoryAndBVBlockForPs(params);                   
}
        // Values for the first block are appended before the URL block adds its own, matching the
        // order in which the two blocks appear in the text.
        if (params.category != null) {
            psStmtValues.add(params.category);
	    psStmtValTypes.add(TopoDBUtil.STRING);
        }
        if (params.bview != null) {
            psStmtValues.add(params.bview);
	    psStmtValTypes.add(TopoDBUtil.STRING);
	} else if (params.userName != null) {
            psStmtValues.add(params.userName);
	    psStmtValTypes.add(TopoDBUtil.STRING);
	}
        // Logical groups use the group variant of the URL block; otherwise the business view
        // variant is used.
        queryCritForURL = (params.logicalGroupId!=0)?getCategoryAndLgicalGroupBlockLocalUrl(params,psStmtValues,psStmtValTypes):getCategoryAndBVBlockLocalUrl(params,psStmtValues,psStmtValTypes);
        subQuery = new StringBuffer("SELECT DEVICENAME,DEVNAME,MONITORNAME,THRESHOLDTYPE,ATTENTION,TROUBLE,CRITICAL,REARMVALUE,IS_AT_ENABLED");
        if(dbType.equals("POSTGRESQL")){
            subQuery.append(" FROM (SELECT MO.DISPLAYNAME AS DEVICENAME,MO.NAME as DEVNAME,(CASE WHEN PT.INSTANCE='Device' THEN 'Response Time' ELSE CASE WHEN PT.INSTANCE='Packet_Loss' THEN 'Packet Loss' ELSE PT.INSTANCE END END) AS MONITORNAME,TObj.THRESHOLDTYPE as THRESHOLDTYPE,MAX(CASE TObj.severity WHEN 3 THEN TObj.THRESHOLDVALUE ELSE -1 END) as ATTENTION,MAX(CASE TObj.severity WHEN 2 THEN TObj.THRESHOLDVALUE ELSE -1 END) as TROUBLE,MAX(CASE TObj.severity WHEN 1 THEN TObj.THRESHOLDVALUE ELSE -1 END) as CRITICAL,TObj.REARMVALUE AS REARMVALUE,TObj.IS_AT_ENABLED AS IS_AT_ENABLED");
            // ilike makes the agent match ignore case in this dialect.
            subQuery.append(" FROM PolledData PD INNER JOIN ManagedObject MO ON PD.AGENT ilike MO.NAME and PD.NAME='stat' INNER JOIN OpManagerObject ON POSITION(OpManagerObject.NAME in MO.NAME)!=0 ");
            subQuery.append(queryCrit);
            subQuery.append(" LEFT JOIN POLLTOTHRESHOLDMAP PT on PT.POLLID=PD.ID INNER JOIN ThresholdObjects TObj ON PT.THRESHOLDNAME=TObj.NAME GROUP BY MO.DISPLAYNAME,MO.NAME,PD.NAME,PT.INSTANCE,TObj.THRESHOLDTYPE,PD.ID,TObj.REARMVALUE,TObj.IS_AT_ENABLED) as tab1");
            subQuery.append(" UNION (SELECT MO.DISPLAYNAME AS DEVICENAME,MO.NAME as DEVNAME,(CASE WHEN PT.INSTANCE='Device' THEN 'Response Time' ELSE CASE WHEN PT.INSTANCE='Packet_Loss' THEN 'Packet Loss' ELSE PT.INSTANCE END END) AS MONITORNAME,TObj.THRESHOLDTYPE as THRESHOLDTYPE,MAX(CASE TObj.severity WHEN 3 THEN TObj.THRESHOLDVALUE ELSE -1 END) as ATTENTION,MAX(CASE TObj.severity WHEN 2 THEN TObj.THRESHOLDVALUE ELSE -1 END) as TROUBLE,MAX(CASE TObj.severity WHEN 1 THEN TObj.THRESHOLDVALUE ELSE -1 END) as CRITICAL,TObj.REARMVALUE AS REARMVALUE,TObj.IS_AT_ENABLED AS IS_AT_ENABLED");                        
            subQuery.append(" FROM PolledData PD INNER JOIN ManagedObject MO ON PD.AGENT ilike MO.NAME and PD.NAME='stat'");
            subQuery.append(queryCritForURL);
            subQuery.append(" LEFT JOIN POLLTOTHRESHOLDMAP PT on  PT.POLLID=PD.ID INNER JOIN ThresholdObjects TObj ON PT.THRESHOLDNAME=TObj.NAME GROUP BY MO.DISPLAYNAME,MO.NAME,PD.NAME,PT.INSTANCE,TObj.THRESHOLDTYPE,PD.ID,TObj.REARMVALUE,TObj.REARMVALUE,TObj.IS_AT_ENABLED) ");
        }
        else if(dbType.equals("MYSQL")){
            subQuery.append(" FROM (SELECT MO.DISPLAYNAME AS DEVICENAME,MO.NAME as DEVNAME,(CASE WHEN PT.INSTANCE='Device' THEN 'Response Time' ELSE CASE WHEN PT.INSTANCE='Packet_Loss' THEN 'Packet Loss' ELSE PT.INSTANCE END END) AS MONITORNAME,TObj.THRESHOLDTYPE as THRESHOLDTYPE,MAX(CASE TObj.severity WHEN 3 THEN TObj.THRESHOLDVALUE ELSE -1 END) as ATTENTION,MAX(CASE TObj.severity WHEN 2 THEN TObj.THRESHOLDVALUE ELSE -1 END) as TROUBLE,MAX(CASE TObj.severity WHEN 1 THEN TObj.THRESHOLDVALUE ELSE -1 END) as CRITICAL,TObj.REARMVALUE AS REARMVALUE");
            subQuery.append(" FROM PolledData PD INNER JOIN ManagedObject MO ON PD.AGENT = MO.NAME and PD.NAME='stat' INNER JOIN OpManagerObject ON POSITION(OpManagerObject.NAME in MO.NAME)!=0 ");
            subQuery.append(queryCrit);
            subQuery.append(" LEFT JOIN POLLTOTHRESHOLDMAP PT on  PT.POLLID=PD.ID INNER JOIN ThresholdObjects TObj ON PT.THRESHOLDNAME=TObj.NAME GROUP BY MO.DISPLAYNAME,MO.NAME,PD.NAME,PT.INSTANCE,TObj.THRESHOLDTYPE,PD.ID,TObj.REARMVALUE) as tab1");
            subQuery.append(" UNION (SELECT MO.DISPLAYNAME AS DEVICENAME,MO.NAME as DEVNAME,(CASE WHEN PT.INSTANCE='Device' THEN 'Response Time' ELSE CASE WHEN PT.INSTANCE='Packet_Loss' THEN 'Packet Loss' ELSE PT.INSTANCE END END) AS MONITORNAME,TObj.THRESHOLDTYPE as THRESHOLDTYPE,MAX(CASE TObj.severity WHEN 3 THEN TObj.THRESHOLDVALUE ELSE -1 END) as ATTENTION,MAX(CASE TObj.severity WHEN 2 THEN TObj.THRESHOLDVALUE ELSE -1 END) as TROUBLE,MAX(CASE TObj.severity WHEN 1 THEN TObj.THRESHOLDVALUE ELSE -1 END) as CRITICAL,TObj.REARMVALUE AS REARMVALUE");
            subQuery.append(" FROM PolledData PD INNER JOIN ManagedObject MO ON PD.AGENT = MO.NAME and PD.NAME='stat'");
            subQuery.append(queryCritForURL);
            subQuery.append(" LEFT JOIN POLLTOTHRESHOLDMAP PT on  PT.POLLID=PD.ID INNER JOIN ThresholdObjects TObj ON PT.THRESHOLDNAME=TObj.NAME GROUP BY MO.DISPLAYNAME,MO.NAME,PD.NAME,PT.INSTANCE,TObj.THRESHOLDTYPE,PD.ID,TObj.REARMVALUE,TObj.REARMVALUE) ");
        }
        else if(dbType.equals("MSSQL")){
            subQuery.append(" FROM (SELECT MO.DISPLAYNAME AS DEVICENAME,MO.NAME as DEVNAME,(CASE WHEN PT.INSTANCE='Device' THEN 'Response Time' ELSE CASE WHEN PT.INSTANCE='Packet_Loss' THEN 'Packet Loss' ELSE PT.INSTANCE END END) AS MONITORNAME,TObj.THRESHOLDTYPE as THRESHOLDTYPE,MAX(CASE TObj.severity WHEN 3 THEN TObj.THRESHOLDVALUE ELSE -1 END) as ATTENTION,MAX(CASE TObj.severity WHEN 2 THEN TObj.THRESHOLDVALUE ELSE -1 END) as TROUBLE,MAX(CASE TObj.severity WHEN 1 THEN TObj.THRESHOLDVALUE ELSE -1 END) as CRITICAL,TObj.REARMVALUE AS REARMVALUE,TObj.IS_AT_ENABLED AS IS_AT_ENABLED");
            subQuery.append(" FROM PolledData PD INNER JOIN ManagedObject MO ON PD.AGENT = MO.NAME and PD.NAME='stat' INNER JOIN OpManagerObject ON CHARINDEX(OpManagerObject.NAME,MO.NAME)!=0 ");
            subQuery.append(queryCrit);
            subQuery.append(" LEFT JOIN POLLTOTHRESHOLDMAP PT on  PT.POLLID=PD.ID INNER JOIN ThresholdObjects TObj ON PT.THRESHOLDNAME=TObj.NAME GROUP BY MO.DISPLAYNAME,MO.NAME,PD.NAME,PT.INSTANCE,TObj.THRESHOLDTYPE,PD.ID,TObj.REARMVALUE,TObj.IS_AT_ENABLED) as tab1");
            subQuery.append(" UNION (SELECT MO.DISPLAYNAME AS DEVICENAME,MO.NAME as DEVNAME,(CASE WHEN PT.INSTANCE='Device' THEN 'Response Time' ELSE CASE WHEN PT.INSTANCE='Packet_Loss' THEN 'Packet Loss' ELSE PT.INSTANCE END END) AS MONITORNAME,TObj.THRESHOLDTYPE as THRESHOLDTYPE,MAX(CASE TObj.severity WHEN 3 THEN TObj.THRESHOLDVALUE ELSE -1 END) as ATTENTION,MAX(CASE TObj.severity WHEN 2 THEN TObj.THRESHOLDVALUE ELSE -1 END) as TROUBLE,MAX(CASE TObj.severity WHEN 1 THEN TObj.THRESHOLDVALUE ELSE -1 END) as CRITICAL,TObj.REARMVALUE AS REARMVALUE,TObj.IS_AT_ENABLED AS IS_AT_ENABLED");
            subQuery.append(" FROM PolledData PD INNER JOIN ManagedObject MO ON PD.AGENT = MO.NAME and PD.NAME='stat'");
            subQuery.append(queryCritForURL);
            subQuery.append(" LEFT JOIN POLLTOTHRESHOLDMAP PT on  PT.POLLID=PD.ID INNER JOIN ThresholdObjects TObj ON PT.THRESHOLDNAME=TObj.NAME GROUP BY MO.DISPLAYNAME,MO.NAME,PD.NAME,PT.INSTANCE,TObj.THRESHOLDTYPE,PD.ID,TObj.REARMVALUE,TObj.IS_AT_ENABLED) ");
        }
        subQuery.append(" ORDER BY DEVICENAME");
        // Logs the full SQL with the report ID and name at level 4.
        OpManagerLogger.printLog(4, "ReportID : "+params.reportID+" : "+params.name+" Widget Query : \n" + subQuery.toString());
        return subQuery.toString();
    }
    
    /**
     * SQL fragment that joins rows to a parent device: OpManagerObject rows whose name occurs in
     * MO.PARENTKEY. CHARINDEX or POSITION is used for the two dialects handled, and other dialects
     * get no join. Category becomes an extra ON condition. A business view filters PARENTKEY
     * through GroupTable; otherwise a user name adds the filter that OpManagerDBUtil returns for
     * that user. Values are appended in placeholder order.
     */
    public static StringBuffer getCategoryAndBVBlockLocalUrl(ReportParams params, ArrayList psStmtValues, ArrayList<Integer> psStmtValTypes) {
        StringBuffer toRetUrl=new StringBuffer();
        String dbType = PureServerUtils.getDatabaseName();
        if(dbType.equals("MSSQL")){
            toRetUrl.append(" INNER JOIN OpManagerObject ON CHARINDEX(OpManagerObject.NAME,MO.PARENTKEY)!=0 ");
        }
        else if(dbType.equals("POSTGRESQL")){
            toRetUrl.append(" INNER JOIN OpManagerObject ON POSITION(OpManagerObject.NAME in MO.PARENTKEY)!=0 ");
        }
        if (params.category != null) {
            toRetUrl.append(" AND OpManagerObject.CATEGORY=? ");
            psStmtValues.add(params.category);
            psStmtValTypes.add(TopoDBUtil.STRING);
        }
        if (params.bview != null) {
            toRetUrl.append(" INNER JOIN GroupTable as GT ON MO.PARENTKEY=GT.MEMBERNAME AND GT.NAME=? ");
            psStmtValues.add(params.bview);
            psStmtValTypes.add(TopoDBUtil.STRING);
        } else if (params.userName != null) {
            toRetUrl.append(OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("MO.PARENTKEY", params.userName, psStmtValues, psStmtValTypes));
        }
        return toRetUrl;
    }

    /**
     * Logical group variant. After the same parent join and category condition, a logical group
     * limits parents to devices in the selected groups, binding one LONG per id. The user filter
     * applies only when no logical group is set, and the business view is not used here.
     */
    public static StringBuffer getCategoryAndLgicalGroupBlockLocalUrl(ReportParams params, ArrayList psStmtValues, ArrayList<Integer> psStmtValTypes) {
        StringBuffer urlWithGroupFilter = new StringBuffer();   
        String dbType = PureServerUtils.getDatabaseName();
        if(dbType.equals("MSSQL")){
            urlWithGroupFilter.append(" INNER JOIN OpManagerObject ON CHARINDEX(OpManagerObject.NAME,MO.PARENTKEY)!=0 ");
        }
        else if(dbType.equals("POSTGRESQL")){
            urlWithGroupFilter.append(" INNER JOIN OpManagerObject ON POSITION(OpManagerObject.NAME in MO.PARENTKEY)!=0 ");
        } 
        if (params.category != null) {
            urlWithGroupFilter.append(" AND OpManagerObject.CATEGORY=? ");
            psStmtValues.add(params.category);
            psStmtValTypes.add(TopoDBUtil.STRING);
        }
        if (params.logicalGroupId != 0L) {
            String groupIds = String.valueOf(params.selectedGroupIds);
            urlWithGroupFilter.append(" INNER JOIN (SELECT DISTINCT ManagedObject.Name as ParentMOName from ManagedObject INNER JOIN LOGICALGROUPTODEVICE as LGD ON ManagedObject.MOID=LGD.MOID INNER JOIN LOGICALGROUP LG ON LG.GROUPID=LGD.GROUPID and LG.GROUPID IN (").append(TopoDBUtil.getInstance().getQuesCommasforPS(groupIds)).append(")) as GroupMO ON OpManagerObject.name=GroupMO.ParentMOName");
            TopoDBUtil.getInstance().addPsValueTypeForList(groupIds, psStmtValues, psStmtValTypes, TopoDBUtil.LONG);
        } else if (params.userName != null) {
            urlWithGroupFilter.append(OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("MO.PARENTKEY", params.userName, psStmtValues, psStmtValTypes));
        }
        return urlWithGroupFilter;
    }
}
