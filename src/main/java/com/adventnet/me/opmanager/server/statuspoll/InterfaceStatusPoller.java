/*
 * Tracks devices whose status poll has failed and moves their interfaces between the clear and
 * attention severities to follow them. One shared instance keeps failed device names in a list
 * guarded by that list's monitor: handleDeviceFail lowers interfaces and records the device,
 * initialize(category) rebuilds the list after a restart, and poll or a matching alarm clears the
 * interfaces again.
 */
package com.adventnet.me.opmanager.server.statuspoll;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.alertdb.Alert;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.severity.SeverityIterator;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

public class InterfaceStatusPoller {
    /**
     * Created lazily by getInstance and reset to null by releaseResources.
     */
    private static InterfaceStatusPoller handle = null;
    TopoAPI tApi = null;
    int attnSeverity;
    int clearSeverity;
    int criticalSeverity;
    private ArrayList failedDevices = new ArrayList();

    private InterfaceStatusPoller() {
        this.tApi = null;
        this.initialize();
    }

    private void initialize() {
        this.tApi = (TopoAPI)OpManagerServerUtil.getAPI("TopoAPI");
        com.adventnet.nms.severity.SeverityIterator iter = SeverityInfo.getInstance().getIterator();
        iter.moveToHighest();
        this.criticalSeverity = iter.getCurrent();
        iter.moveToClear();
        this.clearSeverity = iter.getCurrent();
        // Attention is the severity two steps before clear, read while the iterator is at clear.
        this.attnSeverity = iter.getPrevious(2);
    }

    public static synchronized InterfaceStatusPoller getInstance() {
        if (handle == null) {
            handle = new InterfaceStatusPoller();
        }
        return handle;
    }

    /**
     * On a fresh start there is no earlier state, so the list is not rebuilt; otherwise devices of
     * this category that have attention interfaces are recorded as failed.
     */
    public void initialize(String category) {
        if (NmsUtil.isFreshStart()) {
            return;
        }
        List failDevList = this.getFailedDevices(category);
        synchronized (this.failedDevices) {
            this.failedDevices.addAll(failDevList);
        }
    }

    private List getFailedDevices(String category) {
        ArrayList<String> toReturn = new ArrayList<String>();
        ResultSet rs = null;
        Statement stmt = null;
        try {
            // The attention severity is written into the SQL text as a number, and only the
            // category is bound; distinct returns each parent device once.
            PreparedStatement pstmt = ConnectionPool.getInstance().getConnection().prepareStatement("select distinct(PARENTNODE) from IpAddress,ManagedObject,OpManagerObject where IpAddress.NAME=ManagedObject.NAME AND ManagedObject.STATUS=" + 
            		this.attnSeverity + " AND IpAddress.PARENTNODE=OpManagerObject.NAME AND OpManagerObject.CATEGORY=?");
            stmt = pstmt;
            pstmt.setString(1, category);
            rs = pstmt.executeQuery();
            while (rs.next()) {
                toReturn.add(rs.getString(1));
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            }
            catch (Exception exception) {}
            try {
                if (stmt != null) {
                    stmt.close();
                }
            }
            catch (Exception exception) {}
        }
        return toReturn;
    }

    public void handleDeviceFail(OpManagerObject opmObj) {
        try {
            ManagedObject intfMO;
            Vector interfaces = this.tApi.getInterfacesOfNode(opmObj.getName());
            Enumeration en = interfaces.elements();
            while (en.hasMoreElements()) {
                intfMO = this.tApi.getByName((String)en.nextElement());
                // Only interfaces that are currently clear are lowered, so an interface with any
                // other status keeps it.
                if (intfMO == null || intfMO.getStatus() != this.clearSeverity) continue;
                intfMO.setStatus(this.attnSeverity);
                this.tApi.updateObject(intfMO);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        // The device is recorded even when the interface updates failed, so a later successful
        // poll still tries to clear them.
        synchronized (this.failedDevices) {
            this.failedDevices.add(opmObj.getName());
        }
    }

    public void poll(OpManagerObject opmObj) {
        // For each recorded entry only one caller's removal succeeds, so that caller alone clears
        // the interfaces, and the updates run outside the lock.
        synchronized (this.failedDevices) {
            if (!this.failedDevices.remove(opmObj.getName())) {
                return;
            }
        }
        this.clearInterfaces(opmObj);
    }

    private void clearInterfaces(OpManagerObject opmObj) {
        try {
            ManagedObject intfMO;
            Vector interfaces = this.tApi.getInterfacesOfNode(opmObj.getName());
            Enumeration en = interfaces.elements();
            while (en.hasMoreElements()) {
                intfMO = this.tApi.getByName((String)en.nextElement());
                // Only attention interfaces go back to clear, leaving any other severity as found.
                if (intfMO == null || intfMO.getStatus() != this.attnSeverity) continue;
                intfMO.setStatus(this.clearSeverity);
                this.tApi.updateObject(intfMO);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void handleAlarmClearOrDelete(OpManagerObject opmObj, Alert alert, PolledData pdata) {
        String alarmCode = alert.getProperties().getProperty("ALARMCODE");
        // For these codes the interfaces are cleared, but the device stays in failedDevices, so
        // its next poll clears them again.
        if (alarmCode.equals("ONE POLL") || alarmCode.equals("THREE POLL") || alarmCode.equals("DEVICE DOWN")) {
            this.clearInterfaces(opmObj);
        }
    }

    /**
     * The next getInstance builds a fresh instance; callers still holding this one see a null
     * tApi.
     */
    public void releaseResources() {
        this.tApi = null;
        handle = null;
    }
}
