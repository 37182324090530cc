/*
 * Gathers the port status results of one switch from several poll callbacks, then applies them all
 * at once. Each setResult or setError call counts as one callback, and the call that brings the
 * count to numOfRequests runs updatePortObjects. Ports that came up, including those in the
 * no-link list, are written as "up" with clear severity. Ports that went down are written as
 * "down" with trouble severity, and PORT_UP or PORT_DOWN events are raised for them.
 */
package com.adventnet.me.opmanager.server.lan;

import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.server.util.SuppressAlarmDBUtil;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;

import java.util.ArrayList;
import java.util.Iterator;

import test.PortObject;
import test.SwitchObject;

/**
 *
 * Class used to update the state of the port objects after receiving callback
 * from the polling of interface status.
 *
 */
public class SwitchStatusUpdater {

    private static final String UP_AC = "PORT_UP";
    private static final String DOWN_AC = "PORT_DOWN";
    private TopoAPI tApi;
    SwitchObject sObj;
    int numOfRequests;
    int numReceived;
    /**
     * These lists collect results across callbacks. Each is locked on its own monitor while being
     * appended to.
     */
    ArrayList portsCameUp = new ArrayList();
    ArrayList portsWentDown = new ArrayList();
    ArrayList portsRemainingDown = new ArrayList();
    ArrayList portsNoLinkCameUp = new ArrayList();

    public SwitchStatusUpdater(SwitchObject switchObj, int numReqs) {
        sObj = switchObj;
        numOfRequests = numReqs;
        // Blocks, retrying every 100 ms, until the TopoAPI is available.
        while (tApi == null) {
            tApi = (TopoAPI) NmsUtil.getAPI("TopoAPI");
            try {
                Thread.sleep(100L);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * An error still counts as a received callback, so the update runs even when some batches
     * fail.
     */
    public void setError(String errorMessage) {
        System.err.println(errorMessage);
        if (incrementAndCheckForUpdate()) {
            updatePortObjects();
        }
    }

    public void setResult(ArrayList cameUp, ArrayList wentDown, ArrayList remainingDown, ArrayList noLinkCameUp) {
        synchronized (portsCameUp) {
            portsCameUp.addAll(cameUp);
        }
        synchronized (portsWentDown) {
            portsWentDown.addAll(wentDown);
        }
        synchronized (portsRemainingDown) {
            portsRemainingDown.addAll(remainingDown);
        }
        synchronized (portsNoLinkCameUp) {
            portsNoLinkCameUp.addAll(noLinkCameUp);
        }
        if (incrementAndCheckForUpdate()) {
            updatePortObjects();
        }
    }

    /**
     * Synchronized, so concurrent callbacks each get a distinct count. With numOfRequests 3, the
     * third call returns true; every later call also returns true and runs the update again.
     */
    private synchronized boolean incrementAndCheckForUpdate() {
        numReceived++;
        return (numReceived >= numOfRequests);
    }

    private void updatePortObjects() {
        boolean isUpEmpty = portsCameUp.isEmpty();
        boolean isDownEmpty = portsWentDown.isEmpty();
        boolean isDownRemaining = portsRemainingDown.isEmpty();
        int majorSeverity = OpManagerUtil.getInstance().getTroubleSeverity();
        int clearSeverity = OpManagerUtil.getInstance().getClearSeverity();
        // No-link ports are marked up without raising any event.
        Iterator itr = portsNoLinkCameUp.iterator();
        for (; itr.hasNext();) {
            updatePortObject((PortObject) itr.next(), clearSeverity, "up");
        }
        if (!isUpEmpty) {
            Iterator itr1 = portsCameUp.iterator();
            for (; itr1.hasNext();) {
                PortObject po = (PortObject) itr1.next();
                updatePortObject(po, clearSeverity, "up");
                String text = "Port " + po.getDisplayName() + " is up";
                // Code and entity are built as PORT_UP_<ifIndex> and <portName>_Poll, for example
                // PORT_UP_12. SwitchPoller's alarm clear handling strips the entity at its last
                // underscore to find the port again.
                String code = UP_AC + "_" + po.getPortIfIndex();
                OpManagerServerUtil.generateEvent(sObj.getName(), clearSeverity, po.getName() + "_Poll", sObj.getCategory(), text, code.toString(), sObj.getDisplayName(), "Port Up");
            }
        }
        if (!isDownEmpty) {
            boolean isSuppressed = SuppressAlarmDBUtil.isDeviceInSuppressionState(sObj.getName());
            Iterator itr1 = portsWentDown.iterator();
            for (; itr1.hasNext();) {
                PortObject po = (PortObject) itr1.next();
                int severity = majorSeverity;
                String text = "Port " + po.getDisplayName() + " is down";
                String code = DOWN_AC + "_" + po.getPortIfIndex();
                // While the switch is in a suppression state no down event is raised, but the port
                // is still written as down.
                if (isSuppressed) {
                    severity = clearSeverity;
                } else {
                    OpManagerServerUtil.generateEvent(sObj.getName(), majorSeverity, po.getName() + "_Poll", sObj.getCategory(), text, code.toString(), sObj.getDisplayName(), "Port Down");
                }
                updatePortObject(po, majorSeverity, "down");
            }
        }
    }

    /**
     * Reloads the current port from the store by name and writes the new port state and status
     * onto it. The availability state is kept from the polled snapshot. If the lookup throws or
     * finds nothing, no update is made.
     */
    private void updatePortObject(PortObject pObj, int status, String portState) {
        PortObject portObject = null;
        int availState = pObj.getState();
        try {
            portObject = (PortObject) tApi.getByName(pObj.getName());
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (portObject == null) {
            return;
        }
        portObject.setPortState(portState);
        portObject.setStatus(status);
        portObject.setState(availState);
        try {
            tApi.updateObject(portObject);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
