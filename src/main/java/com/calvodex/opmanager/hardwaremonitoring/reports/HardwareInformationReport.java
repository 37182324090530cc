/*
 * Builds a hardware inventory report of device names, address, vendor, model, service tag, OS,
 * serial number and last update time. generateReport fixes the page definition and localised
 * headers, then getData assembles one SQL query whose optional joins depend on the current user
 * and on the report parameters. While the query grows, each placeholder's bind value goes into a
 * string map or a long map keyed by its position, and these maps are applied once the statement is
 * prepared. Each result row becomes a ten-value list.
 */
package com.calvodex.opmanager.hardwaremonitoring.reports;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.reports.DataNotFoundException;
import com.adventnet.me.opmanager.server.reports.ReportDataSource;
import com.adventnet.me.opmanager.server.reports.ReportParams;
import com.adventnet.me.opmanager.server.reports.ReportResponse;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataObject;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class HardwareInformationReport implements ReportDataSource {

    /**
     * Resolved once per instance; the array order sets the column order of the report headers.
     */
    private String[] localisedColumnNames = new String[]{
        NmsUtil.GetString("webclient.widget.devicename"),
        NmsUtil.GetString("webclient.report.hardware.ipaddress"),
        NmsUtil.GetString("webclient.report.hardware.manufacturer"),
        NmsUtil.GetString("webclient.report.hardware.model"),
        NmsUtil.GetString("webclient.report.hardware.servicetag"),
        NmsUtil.GetString("webclient.report.hardware.os"),
        NmsUtil.GetString("webclient.report.hardware.osversion"),
        NmsUtil.GetString("webclient.report.hardware.serialnumber"),
        NmsUtil.GetString("webclient.report.hardware.lastupdatedtime")
    };

    @Override
    public ReportResponse generateReport(ReportParams params) throws DataNotFoundException {
        ReportResponse toRet = new ReportResponse();
        toRet.pageDef = "hardwareinfo";
        // Arrays.asList gives a fixed-size view, so the names are copied into a resizable
        // ArrayList.
        toRet.headers = new ArrayList<>(Arrays.asList(localisedColumnNames));
        toRet.reportData = getData(params, toRet);
        return toRet;
    }

    /**
     * Returns a list of row lists, empty when nothing matches. Any failure is printed rather than
     * thrown, and the rows collected before the failure are returned.
     */
    private Object getData(ReportParams params, ReportResponse toRet) throws DataNotFoundException {
        List toReturn = new ArrayList();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // String and long bind values are kept apart so each can be bound with its own setter.
            // Keys are 1-based JDBC positions, and paramsKey always holds the next free one. For
            // example, a user name, a category and a customer id end up at positions 1, 2 and 3.
            LinkedHashMap<Integer, String> paramsStrMap = new LinkedHashMap<Integer, String>();
            LinkedHashMap<Integer, Long> paramsLongMap = new LinkedHashMap<Integer, Long>();
            int paramsKey=1;
            String query = "Select ManagedObject.DISPLAYNAME,ManagedObject.NAME,TopoObject.IPADDRESS,HW_MANUFACTURER,HW_MODEL,HW_OS,HW_OSVERSION,HW_SERIALNUMBER,HW_SERVICETAG,LAST_UPDATED_TIME"
                + " from HardwareInformation inner join ManagedObject on ManagedObject.MOID=HardwareInformation.MOID INNER JOIN TopoObject on ManagedObject.NAME=TopoObject.NAME";
            String userName = APIUtil.getInstance().getUserName();
            // With a known user, only devices in groups that belong to business views mapped to
            // that login are kept.
            if(userName != null){
                query = query + " inner join GroupTable on ManagedObject.NAME=GroupTable.MEMBERNAME inner join BusinessViewDetails on GroupTable.NAME=BusinessViewDetails.GROUPNAME inner join USERTOBUSINESSVIEWMAPPINGS on BusinessViewDetails.ID=USERTOBUSINESSVIEWMAPPINGS.BV_ID inner join AaaLogin on AaaLogin.LOGIN_ID=USERTOBUSINESSVIEWMAPPINGS.LOGIN_ID and AaaLogin.NAME=?";
                paramsStrMap.put(paramsKey, userName);
                paramsKey++;
            }
            if (params.category != null) {
            query = query + " JOIN OpManagerObject ON ManagedObject.NAME=OpManagerObject.NAME AND OpManagerObject.CATEGORY=?";
            paramsStrMap.put(paramsKey, params.category);
            paramsKey++;
        }
            if (params.bview != null) {
                query = query + " INNER JOIN GroupTable as GT ON ManagedObject.NAME=GT.MEMBERNAME AND GT.NAME=?";
                paramsStrMap.put(paramsKey, params.bview);
                paramsKey++;
            } else if (params.logicalGroupId != 0) {
                query = query + "  INNER JOIN (SELECT DISTINCT ManagedObject.MOID as MANAGEDID from ManagedObject INNER JOIN LOGICALGROUPTODEVICE as LGD ON ManagedObject.MOID=LGD.MOID  INNER JOIN LOGICALGROUP LG ON LG.GROUPID=LGD.GROUPID and LG.GROUPID IN (" + ReportUtil.getQueryParamsFromIdsList(params.selectedGroupIds) + ")) as GroupMO ON ManagedObject.MOID=GroupMO.MANAGEDID";
                paramsKey = ReportUtil.populateQueryParamsMapFromIdsList(params.selectedGroupIds, paramsLongMap, paramsKey);
            }
            // This appends no join of its own. It extends the ON condition of whichever join was
            // added last, so the site filter still applies.
            if (params.customerId != null && params.customerId != 0) {
            query = query + " AND ManagedObject.SITEID=?";
            paramsLongMap.put(paramsKey, params.customerId);
            paramsKey++;
            }
            // The user and group joins can reach a device through several groups, and the GROUP BY
            // over every selected column folds those repeats into one row. Devices listed as IPMI
            // MOIDs are left out.
            query = query + " WHERE ManagedObject.MOID NOT IN (SELECT IPMI_MOID from IPMIToMOMapping)"
                            + " GROUP BY ManagedObject.DISPLAYNAME,ManagedObject.NAME,TopoObject.IPADDRESS,HW_MANUFACTURER,HW_MODEL,HW_OS,HW_OSVERSION,HW_SERIALNUMBER,HW_SERVICETAG,LAST_UPDATED_TIME";
            NmsUtil.relapi.getConnectionPool();
            ps = ConnectionPool.getInstance().getConnection().prepareStatement(query);
            
            // Every value carries its explicit position, so binding all strings before all longs
            // still lines up with the placeholders.
            for (Map.Entry<Integer, String> entry : paramsStrMap.entrySet()) {
                ps.setString(entry.getKey(), entry.getValue());
            }

            for (Map.Entry<Integer, Long> entry : paramsLongMap.entrySet()) {
                ps.setLong(entry.getKey(), entry.getValue());
            }
            
            rs = APIDBUtil.getInstance().getResultSet(ps);
            while (rs.next()) {
                // Null text columns become empty strings. The timestamp below is passed through as
                // is and may be null.
                String displayName = rs.getString("DISPLAYNAME") != null ? rs.getString("DISPLAYNAME") : "";
                String deviceName = rs.getString("NAME") != null ? rs.getString("NAME") : "";
                String ipAddress = rs.getString("IPADDRESS") != null ? rs.getString("IPADDRESS") : "";
                String manufacturer = rs.getString("HW_MANUFACTURER") != null ? rs.getString("HW_MANUFACTURER") : "";
                String model = rs.getString("HW_MODEL") != null ? rs.getString("HW_MODEL") : "";
                String servicetag = rs.getString("HW_SERVICETAG") != null ? rs.getString("HW_SERVICETAG") : "";
                String os = rs.getString("HW_OS") != null ? rs.getString("HW_OS") : "";
                String osVersion = rs.getString("HW_OSVERSION") != null ? rs.getString("HW_OSVERSION") : "";
                String serialnumber = rs.getString("HW_SERIALNUMBER") != null ? rs.getString("HW_SERIALNUMBER") : "";
                // The row order is not the SELECT order. It runs display name, name, IP,
                // manufacturer, model, service tag, OS, OS version, serial number, timestamp.
                List result = new ArrayList();
                result.add(displayName);
                result.add(deviceName);
                result.add(ipAddress);
                result.add(manufacturer);
                result.add(model);
                result.add(servicetag);
                result.add(os);
                result.add(osVersion);
                result.add(serialnumber);
                result.add(rs.getTimestamp("LAST_UPDATED_TIME"));
                toReturn.add(result);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // Each close has its own try, so a failure closing the result set still lets the
            // statement close.
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            if (ps != null) {
                try {
                    ps.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        return toReturn;
    }

    @Override
    public boolean copyAs(Object originalID, Object toCopyID, DataObject toWrite) {
        return true;
    }

}
