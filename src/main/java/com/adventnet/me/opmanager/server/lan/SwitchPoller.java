/*
 * Polls the status of a switch's ports and keeps those ports in step with the switch's own
 * lifecycle. poll looks up the switch's managed, status-poll-enabled PortObject entries in the
 * topology store by parent key. It splits them into batches of at most half the per-poll OID limit
 * and starts a RouterInterfaceStatusPoller for each batch. The lifecycle overrides (down,
 * dependent unavailable, active, managed, unmanaged) select the switch's ports by property
 * criteria, check each one out and rewrite its status and state. Clearing or deleting a PORT_DOWN
 * alarm sets the named port back to clear severity.
 */
package com.adventnet.me.opmanager.server.lan;

import com.adventnet.me.opmanager.server.DefaultCategoryPoller;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.server.wan.RouterInterfaceStatusPoller;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.alertdb.Alert;
import com.adventnet.nms.poll.CollectedInfo;
import com.adventnet.nms.poll.DataCollectionConstants;
import com.adventnet.nms.poll.MultiplePolledData;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.topodb.DBServer;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import test.PortObject;
import test.SwitchObject;

/**
 * A sample switch poller which polls all the managed interfaces of a switch for
 * its status (up or down).
 *
 */
public class SwitchPoller extends DefaultCategoryPoller {

    /**
     * Topology API used for every port lookup and update; the constructor fills it in before any
     * other method can run.
     */
    private TopoAPI tApi;

    public SwitchPoller() {
        // Retries every 100 ms until the API registry returns a TopoAPI, so construction blocks
        // until the topology service is available; an interrupted sleep is ignored and the loop
        // goes on.
        while (tApi == null) {
            tApi = (TopoAPI) NmsUtil.getAPI("TopoAPI");
            try {
                Thread.sleep(100L);
            } catch (Exception ex) {
            }
        }
    }

    @Override
    public void initialize(String category) {
    }

    @Override
    public Vector poll(OpManagerObject empObj, PolledData pdata, CollectedInfo info, MultiplePolledData mpd) {
        // Only switch objects are handled; any other category object gets null and nothing is
        // polled.
        if (!(empObj instanceof SwitchObject)) {
            return null;
        }
        SwitchObject sObj = (SwitchObject) empObj;
        Vector portObjects = getPortObjects(sObj.getName());
        if (portObjects == null || portObjects.isEmpty()) {
            return null;
        }

        // Batch size is half of DataCollectionConstants.MAX_OIDS_IN_ONE_POLL. For example, with a
        // batch size of 20, 45 ports give numOfRequests 2 and remSize 5: two batches of 20 and a
        // final batch of 5.
        int maxOids = (DataCollectionConstants.MAX_OIDS_IN_ONE_POLL / 2);
        int size = portObjects.size();
        SwitchStatusUpdater ssu = null;
        int numOfRequests = size / maxOids;
        int remSize = size % maxOids;
        int i = 0;
        for (int j = 0; j < numOfRequests; j++) {
            ArrayList portList = new ArrayList(maxOids);
            // i lives outside the loop, so it is reset to 0 after each batch. Each remove(0)
            // drains the front of the vector, so the next batch starts with the next unpolled
            // port.
            for (; i < maxOids; i++) {
                portList.add(portObjects.remove(0));
            }
            i = 0;
            new RouterInterfaceStatusPoller(empObj, portList, pdata).startDataPoll();
        }
        if (remSize > 0) {
            // After the full batches have been removed, exactly remSize ports are left, and they
            // are copied into the last batch.
            ArrayList remainingPorts = new ArrayList(portObjects);
            portObjects.clear();
            new RouterInterfaceStatusPoller(empObj, remainingPorts, pdata).startDataPoll();
        }
        // Returns null on every path; the per-batch pollers are started here and nothing collected
        // is returned to the caller.
        return null;
    }

    /**
     * Returns the switch's ports that are managed and status-poll enabled, or null if the lookup
     * throws. poll treats null the same as an empty result.
     */
    private Vector getPortObjects(String switchName) {
        Properties matchCriteria = new Properties();
        matchCriteria.put("parentKey", switchName);
        matchCriteria.put("managed", "true");
        matchCriteria.put("statusPollEnabled", "true");//No I18N
        Vector pObjs = null;
        try {
            pObjs = tApi.getObjects("PortObject", matchCriteria); //No I18N
            OpManagerLogger.printLog(4, "SwitchPoller::getPortObjects::Port objects :"+pObjs);
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "Exception occured while getting the port objects", e);
        }

        return pObjs;
    }

    /**
     * Resets the port of a cleared or deleted PORT_DOWN alarm to state 1 with clear severity.
     * Alarms with any other code are ignored.
     */
    @Override
    public void handleAlarmClearOrDelete(OpManagerObject empObj, Alert alert, PolledData pdata) {
        try {
            // bring the port of a cleared or deleted port down alarm back to up
            Properties alertProps = alert.getProperties();

            String alarmCode = alertProps.getProperty("ALARMCODE");
            if(alarmCode.startsWith("PORT_DOWN")){
                String downPort = alertProps.getProperty("entity");
                // The alert entity is taken up to its last underscore to get the port name, so an
                // entity such as "Gi0/1_Poll" gives "Gi0/1". An entity with no underscore makes
                // substring throw, and a missing ALARMCODE throws too; both end in the catch below
                // with no update.
                PortObject portObject = (PortObject)tApi.getByName(downPort.substring(0, downPort.lastIndexOf("_")));
                if(portObject != null){
                    portObject.setState(1);
                    portObject.setStatus(OpManagerUtil.getInstance().getClearSeverity());
                    tApi.updateObject(portObject);
                }
            }
        } catch (Exception ex) {
            OpManagerLogger.printErr(1, "Exception occured while updating the port objects after alarm clear or deletion", ex);
        }
    }

    /**
     * Returns the names of the switch's managed objects whose status equals the trouble severity,
     * or null if the query throws.
     */
    private Vector getDownPorts(String switchName) {
        Properties matchCriteria = new Properties();
        matchCriteria.put("parentKey", switchName);
        matchCriteria.put("managed", "true");
        matchCriteria.put("status", String.valueOf(OpManagerUtil.getInstance().getTroubleSeverity()));
        Vector pObjs = null;
        try {
            pObjs = tApi.getObjectNamesWithProps(matchCriteria);
            OpManagerLogger.printLog(4, "SwitchPoller::getPortObjects::Port objects :"+pObjs);

        } catch (Exception e) {
            OpManagerLogger.printErr(1, "Exception occured while getting the down port objects", e);
        }
        return pObjs;
    }

    @Override
    public void startDownState(OpManagerObject opmObj) {
        // The base class handles the switch first; its ports are then marked with trouble severity
        // and state 6.
        super.startDownState(opmObj);
        Properties crit = new Properties();
        crit.setProperty("parentKey", opmObj.getName());
        crit.setProperty("managed","true");
        crit.setProperty("classname", "PortObject");//NO I18N
        crit.setProperty("status", "!" + String.valueOf(OpManagerUtil.getInstance().getAttentionSeverity()));//NO I18N
        try {
            ManagedObject portObj = null;
            // Each matching port is checked out with the store's lock timeout. A null checkout
            // skips that port, while an exception ends the loop for all remaining ports.
            for (Iterator it = tApi.getObjectNamesWithProps(crit).iterator(); it.hasNext();) {
                if ((portObj = tApi.checkOut((String) it.next(),DBServer.topodb.getLockTimeout())) == null) {
                    continue;
                }
                portObj.setStatus(OpManagerUtil.getInstance().getTroubleSeverity());
                portObj.setState(6);
                tApi.updateObject(portObj, false, true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    public void startDependentUnavailable(OpManagerObject opmObj) {
        super.startDependentUnavailable(opmObj);
        Properties crit = new Properties();
        crit.setProperty("parentKey", opmObj.getName());
        crit.setProperty("managed","true");
        crit.setProperty("classname", "PortObject");//NO I18N
        crit.setProperty("status", "!" + String.valueOf(OpManagerUtil.getInstance().getAttentionSeverity()));//NO I18N
        try {
            ManagedObject portObj = null;
            for (Iterator it = tApi.getObjectNamesWithProps(crit).iterator(); it.hasNext();) {
                if ((portObj = tApi.checkOut((String) it.next(),DBServer.topodb.getLockTimeout())) == null) {
                    continue;
                }
                // Ports get trouble severity only when the switch's own status is not clear. If it
                // is clear, their status is kept and only the state changes to 3.
                if (opmObj.getStatus() != OpManagerUtil.getInstance().getClearSeverity()) {
                    portObj.setStatus(OpManagerUtil.getInstance().getTroubleSeverity());
                }
                portObj.setState(3);
                tApi.updateObject(portObj, false, true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Restores only those ports whose state still equals the switch's previous state, so ports
     * moved to some other state in between are left alone.
     */
    @Override
    protected void setActive(OpManagerObject opmObj, int prevState) {
        Properties crit = new Properties();
        crit.setProperty("parentKey", opmObj.getName());
        crit.setProperty("managed","true");
        crit.setProperty("state",Integer.toString(prevState));
        crit.setProperty("classname", "PortObject");//NO I18N
        setActive(crit);
    }
    protected void setActive(Properties crit) {
        try{
            PortObject intfObj = null;
            for (Iterator it = tApi.getObjectNamesWithProps(crit).iterator(); it.hasNext();) {
                if ((intfObj = (PortObject) tApi.checkOut((String) it.next(),DBServer.topodb.getLockTimeout())) == null) {
                    continue;
                }
                // Status is recomputed from the port's stored admin and oper status. A clear
                // result gives state 1, and anything else gives state 2.
                int status = OpManagerUtil.getInstance().getIntfStatus(intfObj.getPortIfAdminStatus(), intfObj.getPortIfOperStatus());//no i18n
                intfObj.setStatus(status);
                if (status == OpManagerUtil.getInstance().getClearSeverity()) {
                    intfObj.setState(1);
                } else {
                    intfObj.setState(2);
                }
                tApi.updateObject(intfObj, false, true);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Builds the same port selection as startDownState and passes it, with the new state, to the
     * inherited criteria-based setUnManaged.
     */
    @Override
     protected void setUnManaged(OpManagerObject opmObj, int state) {
        Properties crit = new Properties();
        crit.setProperty("parentKey", opmObj.getName());
        crit.setProperty("managed","true");
        crit.setProperty("classname", "PortObject");//NO I18N
        crit.setProperty("status", "!" + String.valueOf(OpManagerUtil.getInstance().getAttentionSeverity()));//NO I18N
        setUnManaged(crit, state);
    }
    @Override
    protected void setManaged(OpManagerObject opmObj, int prevState) {
        Properties crit = new Properties();
        crit.setProperty("parentKey", opmObj.getName());
        crit.setProperty("managed","false");
        crit.setProperty("state",Integer.toString(prevState));
        crit.setProperty("classname", "PortObject");//NO I18N
        try{
            PortObject intfObj = null;
            for (Iterator it = tApi.getObjectNamesWithProps(crit).iterator(); it.hasNext();) {
                if ((intfObj = (PortObject) tApi.checkOut((String) it.next(),DBServer.topodb.getLockTimeout())) == null) {
                    continue;
                }
                // Each port has its own try and finally, so one failing port does not stop the
                // rest. unlock always releases the checkout taken above.
                try{
                    DBServer.topodb.setManaged(intfObj, true);
                    int status = OpManagerUtil.getInstance().getIntfStatus(intfObj.getPortIfAdminStatus(), intfObj.getPortIfOperStatus());//no i18n
                    // Ports whose computed status is clear are only re-managed; the rest also get
                    // state 2 and the computed status.
                    if (status != OpManagerUtil.getInstance().getClearSeverity()) {
                        intfObj.setState(2);
                        intfObj.setStatus(status);
                        tApi.updateObject(intfObj, false, false);
                    }
                }catch(Exception te){
                    te.printStackTrace();
                }finally{
                    tApi.unlock(intfObj);
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }    
}
