/*
 * Builds two dashboard widgets that list managed objects whose state is 2: either devices, or
 * interfaces together with their parent devices. generateWidget picks the list by widget name,
 * attaches headers resolved from resource keys and names the page to forward to. Each list method
 * builds SQL text from optional filters (business view, logical groups, the caller's business-view
 * mapping, probes, category) and then binds values in that same filter order, so the ? markers and
 * the setX calls must stay in step. showEdit and saveEdit load and store the widget's settings
 * through WidgetUtil.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.reports.DataNotFoundException;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DevicesInterfacesDown extends DefaultWidgetDataSource {
    @Override
    public WidgetResponse generateWidget(final WidgetParams params) throws DataNotFoundException {
        final WidgetResponse response = new WidgetResponse();
        ArrayList headers = null;
        try {
            // The name is compared case-insensitively, and any other widget name, including every
            // interface widget, falls through to the interfaces list.
            if (params.widgetName.equalsIgnoreCase("widget.name.currentdevicesdown")) {
                // Header texts come from NmsUtil.GetString resource keys rather than literal
                // strings.
                final String[] localisedColumnNames = { NmsUtil.GetString("webclient.widget.devicename"), NmsUtil.GetString("webclient.common.widgets.category") };
                response.reportData = getDownWidget(params);
                headers = new ArrayList(Arrays.asList(localisedColumnNames));
                response.headers = headers;
                response.forward = "DevicesDown";
            }
            else {
                final String[] localisedColumnNames = { NmsUtil.GetString("webclient.widget.devicename"), NmsUtil.GetString("webclient.common.widgets.intfname"), NmsUtil.GetString("webclient.common.widgets.category") };
                response.reportData = getDownInterfacesWidget(params);
                headers = new ArrayList(Arrays.asList(localisedColumnNames));
                response.headers = headers;
                response.forward = "InterfacesDown";
            }
            return response;
        }
        catch (final Exception e) {
            throw new DataNotFoundException(e);
        }
    }
    
    /**
     * Returns one map per matching device, with displayName, deviceMoname and category taken from
     * columns 1 to 3. Failures while building, binding or fetching are printed, and the rows
     * gathered so far are returned instead of an exception, possibly none.
     */
    public ArrayList<HashMap<String, String>> getDownWidget(final WidgetParams params) throws Exception {
        ResultSet rs = null;
        PreparedStatement ps = null;
        final ArrayList<HashMap<String, String>> devWidgets = new ArrayList<HashMap<String, String>>();
        try {
            String query = "select Displayname,mo.name,category from managedobject mo inner join opmanagerobject opm on mo.name=opm.name";
            // Whether APIUtil reports a user name decides if the business-view permission joins
            // are added and if a login name is bound further down.
            final String userName = APIUtil.getInstance().getUserName();
            if (params.bview != null) {
                // Keeps only members of the named group; when present this marker is always bind
                // index 1.
                query += " inner join GroupTable GT on mo.NAME=GT.MEMBERNAME AND GT.NAME=?";
            }
            if (params.logicalGroupId != 0L) {
                query += " INNER JOIN (SELECT DISTINCT ManagedObject.MOID as MANAGEDID from ManagedObject INNER JOIN LOGICALGROUPTODEVICE as LGI ON ManagedObject.MOID=LGI.MOID INNER JOIN LOGICALGROUP LG ON LG.GROUPID=LGI.GROUPID and LG.GROUPID IN (";
                // one bind placeholder per selected group id
                final String[] groupArr = params.selectedGroupIds.split(",");
                for (int i = 0; i < groupArr.length; ++i) {
                    // Example: selectedGroupIds "3, 7" splits into two parts and yields "?,?", the
                    // last part getting no trailing comma.
                    query += (i == groupArr.length - 1) ? "?" : "?,";
                }
                query += ")) as GroupMO ON mo.MOID=GroupMO.MANAGEDID";
            }
            if (userName != null) {
                // Keeps only devices that sit in a business view mapped to the login name bound at
                // this marker.
                query += " inner join GroupTable on mo.NAME=GroupTable.MEMBERNAME inner join BusinessViewDetails on GroupTable.NAME=BusinessViewDetails.GROUPNAME inner join USERTOBUSINESSVIEWMAPPINGS on BusinessViewDetails.ID=USERTOBUSINESSVIEWMAPPINGS.BV_ID inner join AaaLogin on AaaLogin.LOGIN_ID=USERTOBUSINESSVIEWMAPPINGS.LOGIN_ID and AaaLogin.NAME=?";
            }
            // The state condition is always present, so every later filter can be joined to it
            // with AND.
            query += " where mo.state=2";
            if (params.probeId != null) {
                query += " and mo.probeid in (";
                final String[] probeArr = params.probeId.split(",");
                // For probeId "1,2,3" this appends "?,?,?)", the last marker also closing the IN
                // list.
                for (int i = 0; i < probeArr.length; ++i) {
                    if (i == probeArr.length - 1) {
                        query += "?)";
                    }
                    else {
                        query += "?,";
                    }
                }
            }
            if (params.category != null) {
                query += " and opm.category=?";
            }
            OpManagerLogger.printLog(4, "Down time query for Devices : " + query);
            NmsUtil.relapi.getConnectionPool();
            // The connection comes from ConnectionPool after the pool is requested through
            // NmsUtil.relapi.
            ps = ConnectionPool.getInstance().getConnection().prepareStatement(query);
            // j is the next 1-based bind index; each block below mirrors a query block above in
            // the same order, so adding or reordering a filter means changing both places.
            int j = 1;
            if (params.bview != null) {
                ps.setString(j++, params.bview);
            }
            if (params.logicalGroupId != 0L) {
                final String[] groupArr2 = params.selectedGroupIds.split(",");
                for (int g = 0; g < groupArr2.length; ++g) {
                    // Group ids are trimmed before parsing, so "3, 7" binds 3 and 7.
                    ps.setLong(j++, Long.parseLong(groupArr2[g].trim()));
                }
            }
            if (userName != null) {
                ps.setString(j++, params.userName);
            }
            if (params.probeId != null) {
                final String[] probeArr2 = params.probeId.split(",");
                for (int k = 0; k < probeArr2.length; ++k) {
                    // Probe ids are not trimmed, so the list must be comma-separated with no
                    // spaces; "1, 2" fails to parse and the method then returns an empty list.
                    ps.setLong(j++, Long.parseLong(probeArr2[k]));
                }
            }
            if (params.category != null) {
                ps.setString(j++, params.category);
            }
            rs = ps.executeQuery();
            while (rs.next()) {
                final HashMap<String, String> devWidgetDetails = new HashMap<String, String>();
                // Column 1 is the display name, column 2 the managed object name used as the
                // device key, column 3 the category from opmanagerobject.
                devWidgetDetails.put("displayName", rs.getString(1));
                devWidgetDetails.put("deviceMoname", rs.getString(2));
                devWidgetDetails.put("category", rs.getString(3));
                devWidgets.add(devWidgetDetails);
            }
        }
        catch (final Exception ex) {
            ex.printStackTrace();
        }
        finally {
            // The ResultSet and the statement are closed here; the shared connection stays open.
            try {
                if (rs != null) {
                    rs.close();
                }
            }
            catch (final Exception ex2) {}
            try {
                if (ps != null) {
                    ps.close();
                }
            }
            catch (final Exception ex3) {}
        }
        return devWidgets;
    }
    
    /**
     * Returns one map per interface in state 2, with its name and display name plus its parent
     * device's name, display name and category. Errors are handled as in getDownWidget.
     */
    public ArrayList<HashMap<String, String>> getDownInterfacesWidget(final WidgetParams params) throws Exception {
        ResultSet rs = null;
        PreparedStatement ps = null;
        final ArrayList<HashMap<String, String>> intfWidgets = new ArrayList<HashMap<String, String>>();
        try {
            // The inner select finds interfaces that have SnmpInterface, IpAddress and
            // ManagedObject rows and state 2; joining on PARENTNODE gives the parent as mobj, so
            // view, user, probe and category filters act on the parent.
            String query = "Select temp.NAME, temp.DISPLAYNAME, temp.PARENTNODE,mobj.DISPLAYNAME as PARENTDISPLAYNAME,CATEGORY from ManagedObject mobj inner join opmanagerobject opm on mobj.name=opm.name inner join (select mo.DISPLAYNAME, ia.PARENTNODE, mo.NAME, mo.MOID, mo.MANAGED from SnmpInterface si, IpAddress ia, ManagedObject mo where  ia.NAME=si.NAME and si.NAME=mo.NAME and mo.STATE=2) as temp on temp.PARENTNODE=mobj.NAME ";
            final String userName = APIUtil.getInstance().getUserName();
            if (params.bview != null) {
                query += " inner join GroupTable GT on mobj.NAME=GT.MEMBERNAME AND GT.NAME=?";
            }
            if (params.logicalGroupId != 0L) {
                // Group membership comes from LOGICALGROUPTOINTERFACE and is matched on the
                // interface's MOID, so groups select interfaces, not their devices.
                query += " INNER JOIN (SELECT DISTINCT ManagedObject.MOID as MANAGEDID from ManagedObject INNER JOIN LOGICALGROUPTOINTERFACE as LGI ON ManagedObject.MOID=LGI.MOID INNER JOIN LOGICALGROUP LG ON LG.GROUPID=LGI.GROUPID and LG.GROUPID IN (";
                // one bind placeholder per selected group id
                final String[] groupArr = params.selectedGroupIds.split(",");
                for (int i = 0; i < groupArr.length; ++i) {
                    query += (i == groupArr.length - 1) ? "?" : "?,";
                }
                query += ")) as GroupMO ON temp.MOID=GroupMO.MANAGEDID";
            }
            if (userName != null) {
                query += " inner join GroupTable on mobj.NAME=GroupTable.MEMBERNAME inner join BusinessViewDetails on GroupTable.NAME=BusinessViewDetails.GROUPNAME inner join USERTOBUSINESSVIEWMAPPINGS on BusinessViewDetails.ID=USERTOBUSINESSVIEWMAPPINGS.BV_ID inner join AaaLogin on AaaLogin.LOGIN_ID=USERTOBUSINESSVIEWMAPPINGS.LOGIN_ID and AaaLogin.NAME=?";
            }
            // This query has no fixed WHERE, so the probe filter opens one and the category filter
            // below must choose between AND and WHERE.
            if (params.probeId != null) {
                query += " where mobj.probeid in (";
                final String[] probeArr = params.probeId.split(",");
                for (int i = 0; i < probeArr.length; ++i) {
                    if (i == probeArr.length - 1) {
                        query += "?)";
                    }
                    else {
                        query += "?,";
                    }
                }
            }
            // With both filters present the category is ANDed onto the probe clause; with only a
            // category it starts the WHERE clause.
            if (params.category != null && params.probeId != null) {
                query += " and opm.category=?";
            }
            else if (params.category != null) {
                query += " where opm.category=?";
            }
            OpManagerLogger.printLog(4, "Down time query for Interfaces : " + query);
            NmsUtil.relapi.getConnectionPool();
            ps = ConnectionPool.getInstance().getConnection().prepareStatement(query);
            // Binding follows the same order as getDownWidget: view, groups, user, probes,
            // category.
            int j = 1;
            if (params.bview != null) {
                ps.setString(j++, params.bview);
            }
            if (params.logicalGroupId != 0L) {
                final String[] groupArr2 = params.selectedGroupIds.split(",");
                for (int g = 0; g < groupArr2.length; ++g) {
                    ps.setLong(j++, Long.parseLong(groupArr2[g].trim()));
                }
            }
            if (userName != null) {
                ps.setString(j++, params.userName);
            }
            if (params.probeId != null) {
                final String[] probeArr2 = params.probeId.split(",");
                for (int k = 0; k < probeArr2.length; ++k) {
                    ps.setLong(j++, Long.parseLong(probeArr2[k]));
                }
            }
            if (params.category != null) {
                ps.setString(j++, params.category);
            }
            rs = ps.executeQuery();
            while (rs.next()) {
                final HashMap<String, String> intfWidgetDetails = new HashMap<String, String>();
                // Column 3 is the parent node, 4 the parent's display name and 5 the category,
                // while columns 1 and 2 are the interface's own name and display name.
                intfWidgetDetails.put("deviceMoname", rs.getString(3));
                intfWidgetDetails.put("deviceDisplayName", rs.getString(4));
                intfWidgetDetails.put("category", rs.getString(5));
                intfWidgetDetails.put("intfMoname", rs.getString(1));
                intfWidgetDetails.put("interfaceDisplayName", rs.getString(2));
                intfWidgets.add(intfWidgetDetails);
            }
        }
        catch (final Exception ex) {
            ex.printStackTrace();
        }
        finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            }
            catch (final Exception ex2) {}
            try {
                if (ps != null) {
                    ps.close();
                }
            }
            catch (final Exception ex3) {}
        }
        return intfWidgets;
    }
    
    @Override
    public EditWidgetResponse showEdit(final Long widgetAssocID, final HttpServletRequest request, final HttpServletResponse response, final EditWidgetResponse widgetResponse) throws WidgetException {
        try {
            WidgetUtil.setValuesInRequest(widgetAssocID, request, widgetResponse);
        }
        catch (final DataAccessException e) {
            throw new WidgetException(e);
        }
        widgetResponse.setPage("Down");
        return widgetResponse;
    }
    
    /**
     * Loads the widget's data object, copies request values and the probe selection into it
     * through WidgetUtil, then writes it back with a single update.
     */
    @Override
    public void saveEdit(final Long widgetAssocID, final HttpServletRequest request, final HttpServletResponse response) throws WidgetException {
        try {
            final DataObject toUpdate = DataAccess.get(WidgetUtil.getWidgetSQ(widgetAssocID));
            final String widgetName = (String) toUpdate.getFirstValue("Widget", "WIDGETNAME");
            WidgetUtil.setValuesinDO(toUpdate, request);
            WidgetUtil.setProbes(toUpdate, request);
            DataAccess.update(toUpdate);
        }
        catch (final DataAccessException e) {
            throw new WidgetException(e);
        }
    }
}
