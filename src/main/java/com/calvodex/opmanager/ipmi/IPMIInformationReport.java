/*
 * Builds the IPMI information report. generateReport sets the page definition and the nine column
 * headers. getData then builds one SQL query over hardware, device and topology tables, narrowed
 * by optional joins for the logged-in user's business views, device category, a business view or
 * logical groups, and site. Placeholder values are recorded by position while the query grows and
 * are bound after preparation. Each result row becomes a list of nine strings in header order. A
 * query failure is logged, and the caller gets whatever rows were read before it, so an empty list
 * is a possible result.
 */
package com.calvodex.opmanager.ipmi;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.reports.DataNotFoundException;
import com.adventnet.me.opmanager.server.reports.ReportDataSource;
import com.adventnet.me.opmanager.server.reports.ReportException;
import com.adventnet.me.opmanager.server.reports.ReportParams;
import com.adventnet.me.opmanager.server.reports.ReportResponse;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataObject;
import com.calvodex.opmanager.hardwaremonitoring.util.HardwareLogger;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class IPMIInformationReport implements ReportDataSource {

    /**
     * Header order must match the nine values added per row in getData (display name, name, IP,
     * manufacturer, type, service tag, serial, UUID, server count).
     */
    private String[] localisedColumnNames = {NmsUtil.GetString("webclient.widget.devicename"), "Name", NmsUtil.GetString("webclient.report.hardware.ipaddress"),
                NmsUtil.GetString("webclient.report.hardware.manufacturer"), NmsUtil.GetString("webclient.admin.devices.DeviceType"),
                NmsUtil.GetString("webclient.report.hardware.servicetag"), NmsUtil.GetString("webclient.report.hardware.serialnumber"),
                "UUID", NmsUtil.GetString("webclient.tabname.ManagedServers")};

    @Override
    public ReportResponse generateReport(ReportParams params) throws DataNotFoundException {
        ReportResponse toRet = new ReportResponse();
        toRet.pageDef = "ipmiinfo";
        // Copying into a new ArrayList keeps the header list apart from the field array, so later
        // changes to toRet.headers don't write back into localisedColumnNames.
        toRet.headers = new ArrayList<>(Arrays.asList(localisedColumnNames));
        toRet.reportData = getData(params, toRet);
        return toRet;
    }

    private Object getData(ReportParams params, ReportResponse toRet) throws DataNotFoundException {
        List toReturn = new ArrayList();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // Keys are 1-based JDBC placeholder positions shared by both maps. Strings and longs
            // are kept apart only to choose setString or setLong, so paramsKey must advance once
            // per ? in the order the fragments are appended.
            LinkedHashMap<Integer, String> paramsStrMap = new LinkedHashMap<>();
            LinkedHashMap<Integer, Long> paramsLongMap = new LinkedHashMap<>();
            int paramsKey = 1;
            String query = "Select ManagedObject.DISPLAYNAME,ManagedObject.NAME,TopoObject.IPADDRESS,HW_MANUFACTURER,TYPE,HW_SERVICETAG,HW_SERIALNUMBER,HW_UUID,MS_COUNT from HardwareInformation inner join ManagedObject on ManagedObject.MOID=HardwareInformation.MOID INNER JOIN TopoObject on ManagedObject.NAME=TopoObject.NAME";
            String userName = APIUtil.getInstance().getUserName();
            StringBuilder ipmiQuery = new StringBuilder(query);
            // With a user name, only devices in business views mapped to that login are kept; when
            // it is null, no per-user restriction is added.
            if (userName != null) {
                ipmiQuery.append(" inner join GroupTable on ManagedObject.NAME=GroupTable.MEMBERNAME inner join BusinessViewDetails on GroupTable.NAME=BusinessViewDetails.GROUPNAME inner join USERTOBUSINESSVIEWMAPPINGS on BusinessViewDetails.ID=USERTOBUSINESSVIEWMAPPINGS.BV_ID inner join AaaLogin on AaaLogin.LOGIN_ID=USERTOBUSINESSVIEWMAPPINGS.LOGIN_ID and AaaLogin.NAME=?");
                paramsStrMap.put(paramsKey, userName);
                paramsKey++;
            }
            if(params.category != null){
                ipmiQuery.append(" JOIN OpManagerObject ON ManagedObject.NAME=OpManagerObject.NAME AND OpManagerObject.CATEGORY=?");
                paramsStrMap.put(paramsKey, params.category);
                paramsKey++;
            }
            // A business view takes priority over logical groups: the group filter applies only
            // when bview is null and logicalGroupId is nonzero, and it then matches any id in
            // params.selectedGroupIds.
            if (params.bview != null) {
                ipmiQuery.append(" INNER JOIN GroupTable as GT ON ManagedObject.NAME=GT.MEMBERNAME AND GT.NAME=?");
                paramsStrMap.put(paramsKey, params.bview);
                paramsKey++;
            } else if (params.logicalGroupId != 0) {
                ipmiQuery.append("  INNER JOIN (SELECT DISTINCT ManagedObject.MOID as MANAGEDID from ManagedObject INNER JOIN LOGICALGROUPTODEVICE as LGD ON ManagedObject.MOID=LGD.MOID  INNER JOIN LOGICALGROUP LG ON LG.GROUPID=LGD.GROUPID and LG.GROUPID IN ("+ReportUtil.getQueryParamsFromIdsList(params.selectedGroupIds)+")) as GroupMO ON ManagedObject.MOID=GroupMO.MANAGEDID");
                // The helper adds one long parameter per selected group id starting at paramsKey,
                // and its return value becomes the next free position; for example, the user is at
                // 1, the category at 2 and the group ids from 3.
                paramsKey = ReportUtil.populateQueryParamsMapFromIdsList(params.selectedGroupIds, paramsLongMap, paramsKey);
            }
            // With no WHERE clause in the query, this condition joins the ON clause of the join
            // appended just before it; a null or zero customerId skips the site filter.
            if (params.customerId != null && params.customerId!=0L) {
                ipmiQuery.append(" AND ManagedObject.SITEID=?");
                paramsLongMap.put(paramsKey, params.customerId);
                paramsKey++;
            }
            // The inner join to per-IPMI_ID counts drops devices with no rows in
            // IPMIManagedServers. The GROUP BY over every selected column merges the duplicate
            // rows that several matching group or business view memberships would produce.
            ipmiQuery.append(" INNER JOIN IPMIToMOMapping ON ManagedObject.MOID = IPMIToMOMapping.IPMI_MOID INNER JOIN (Select IPMI_ID,COUNT(*) as MS_COUNT from IPMIManagedServers GROUP BY IPMI_ID) as MSTable ON MSTable.IPMI_ID = IPMIToMOMapping.IPMI_ID GROUP BY ManagedObject.DISPLAYNAME,ManagedObject.NAME,TopoObject.IPADDRESS,HW_MANUFACTURER,TYPE,HW_SERVICETAG,HW_SERIALNUMBER,HW_UUID,MS_COUNT");
            NmsUtil.relapi.getConnectionPool();
            ps = ConnectionPool.getInstance().getConnection().prepareStatement(ipmiQuery.toString());
            // Binding order doesn't matter here, since each value goes to the position recorded
            // when its fragment was appended.
            for (Map.Entry<Integer, String> entry : paramsStrMap.entrySet()) {
                ps.setString(entry.getKey(), entry.getValue());
            }
            for (Map.Entry<Integer, Long> entry : paramsLongMap.entrySet()) {
                ps.setLong(entry.getKey(), entry.getValue());
            }
            rs = APIDBUtil.getInstance().getResultSet(ps);
            while (rs.next()) {
                // Nulls become empty strings so every row has nine non-null cells; MS_COUNT is
                // also read as a string.
                String displayName = rs.getString("DISPLAYNAME") != null ? rs.getString("DISPLAYNAME") : "";
                String deviceName = rs.getString("NAME") != null ? rs.getString("NAME") : "";
                String ipAddress = rs.getString("IPADDRESS") != null ? rs.getString("IPADDRESS") : "";
                String manufacturer = rs.getString("HW_MANUFACTURER") != null ? rs.getString("HW_MANUFACTURER") : "";
                String type = rs.getString("TYPE") != null ? rs.getString("TYPE") : "";
                String servicetag = rs.getString("HW_SERVICETAG") != null ? rs.getString("HW_SERVICETAG") : "";
                String serialnumber = rs.getString("HW_SERIALNUMBER") != null ? rs.getString("HW_SERIALNUMBER") : "";
                String uuid = rs.getString("HW_UUID") != null ? rs.getString("HW_UUID") : "";
                String mscount = rs.getString("MS_COUNT") != null ? rs.getString("MS_COUNT") : "";
                List result = new ArrayList();
                result.add(displayName);
                result.add(deviceName);
                result.add(ipAddress);
                result.add(manufacturer);
                result.add(type);
                result.add(servicetag);
                result.add(serialnumber);
                result.add(uuid);
                result.add(mscount);
                toReturn.add(result);
            }
        } catch (Exception ex) {
            // Errors don't propagate: rows already added stay in toReturn, and no
            // DataNotFoundException is thrown from this method.
            HardwareLogger.error("IPMIInformationReport :: getData : Exception while fetching data for IPMI Information Report : " + ex.getMessage(), ex);
        } finally {
            // The connection is the thread's shared one, which stays open.
            OpManagerDBUtil.closeResultSetAndStmt(rs, ps);
        }
        return toReturn;
    }

    @Override
    public boolean copyAs(Object originalID, Object toCopyID, DataObject toWrite) throws ReportException {
        // Returns false without touching toWrite, so this report takes no part in copying.
        return false;
    }
}
