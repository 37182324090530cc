/*
 * Wraps one polled Xen resource and, on construction, resolves what a poll needs: an optional
 * PollingInfo when stats are enabled, the reporting server, its Xen connection and the entity's
 * uuid. Each step of the resolution depends on the one before, so a missing server, a missing or
 * dead connection, or any exception stops it early and leaves the later fields null. Callers treat
 * a null uuid as "cannot poll".
 */
package com.calvodex.opmanager.virtual.xen.poll;

import com.adventnet.me.opmanager.server.audit.DataCollectionAudit;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.poll.PollingInfo;
import com.calvodex.opmanager.virtual.vcache.VirtualDeviceCacheHandler;
import com.calvodex.opmanager.virtual.xen.XenConnection;
import com.calvodex.opmanager.virtual.xen.XenSessionHandler;
import com.xensource.xenapi.Host;
import com.xensource.xenapi.VM;

import java.util.Collections;
import java.util.List;

/**
 * Class to hold the Xen Resource related info for polling
 * each resource will have one instance of this class
 */

public class XenPollEntity {
    /**
     * The polled data this entity was built from; every other field is derived from it.
     */
    private PolledData pdata;
    private String reportServer;
    private XenConnection connectionInfo;

    /**
     * Stays null unless the reporting server is set, its connection exists and is alive, and the
     * cache returns a uuid.
     */
    private String uuid = null;   // entity's uuid
    private List<String> enabledDataSources;

    private Host hostRef = null;
    private Host.Record hostRefRecord = null;
    private VM vmRef = null;
    private VM.Record vmRefRecord = null;
    /**
     * Null whenever the polled data has stats disabled, so callers must check before use.
     */
    private PollingInfo pinfo = null;

    public XenPollEntity(PolledData pd) {
        pdata = pd;
        if(pd.isStatsEnabled()){
            // Stamped with the construction time and the polled data's own id as its minimum id.
            pinfo = new PollingInfo(System.currentTimeMillis(), pd.getProtocol(), pd.getAgent(), pd.getName(), pd.getPeriod());
            pinfo.setMinID(pd.getId());
        }
        // Runs after pdata is assigned because every lookup reads it.
        updateEntityParams();
    }

    /**
     * Any exception, such as a null community, is printed and swallowed, so construction never
     * fails here; the uuid simply stays null.
     */
    private void updateEntityParams() {
        try {
            reportServer = pdata.getReportingServer();
            if(reportServer == null){
                DataCollectionAudit.getInstance().logFailure(pdata, "Reporting server info is not available", true);
                return;
            }

            connectionInfo = XenSessionHandler.getInstance().getXenConnectionInfoIfExists(reportServer);
            if(connectionInfo == null) {
                return;
            }
            if (!XenSessionHandler.getInstance().isAlive(connectionInfo.getServerConnection())) {
                return;
            }
            String eType = "VirtualMachine";
            if (pdata.getCommunity().equals("HostSystem") || pdata.getName().indexOf("Xen-host") != -1) {
                eType = "HostSystem";
            }

            // The uuid is keyed by the polled data's parent object, not by its own name.
            uuid = VirtualDeviceCacheHandler.getInstance().getXenEntityUuid(pdata.getParentObj());
            if (uuid != null) {
                return;
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    public PolledData getPolledData() {
        return pdata;
    }

    public String getEntityUuid() {
        return this.uuid;
    }

    public XenConnection getConnectionInfo() {
        return connectionInfo;
    }

    public Host getXenHostRef() {
        return this.hostRef;
    }

    public VM getXenVMRef() {
        return this.vmRef;
    }

    public List<String> getEnabledDataSources() {
        // Returns an empty list instead of null until a list has been set; the setter keeps the
        // caller's reference as is.
        if(enabledDataSources == null) {
            return Collections.EMPTY_LIST;
        }

        return enabledDataSources;
    }

    public void setEnabledDataSources(List<String> dsources) {
        enabledDataSources = dsources;
    }

    public PollingInfo getPollInfo() {
        return pinfo;
    }
}
