/*
 * Removes a device from monitoring, given its name and managed-object id, either on a thread
 * through run or directly through deleteObjects; both print any exception instead of throwing. The
 * private deleteObjects first clears data tied to the device elsewhere: adaptive thresholds, API
 * dials, agent mapping, file and process monitors, and ACI tenants. It then deletes the device
 * with its sub-elements from the topology and re-adds it as an external object when it is an
 * external node. Finally it resets interface counts, ACI endpoint state and SNMP poll status. moid
 * has to parse as a long.
 */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.me.opmanager.adaptivethresholds.AdaptiveThresholdUtil;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.discovery.DiscoveryUtil;
import com.adventnet.me.opmanager.server.filefolder.FileMonitorDBUtil;
import com.adventnet.me.opmanager.server.process.ProcessMonitorDBUtil;
import com.adventnet.me.opmanager.statuspoll.OpmStatusPollDAO;
import com.adventnet.me.opmanager.watchdog.dc.FailedPDCacheHandler;
import com.adventnet.me.opmanager.watchdog.dc.FailedPDUtil;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.agent.utils.AgentDetailsUtil;
import com.calvodex.opmanager.server.sdn.ACIDBHandler;
import com.calvodex.opmanager.server.sdn.ACIUtil;

import java.util.Arrays;
import java.util.Map;

public class DeleteObject implements Runnable {
    /**
     * Shared by all instances and reassigned from NmsUtil.getAPI on every deletion.
     */
    private static TopoAPI topoAPI = null;

    private final String device;

    private final String moid;

    public DeleteObject(final String device, final String moid) {
        this.device = device;
        this.moid = moid;
    }

    @Override
    public void run() {
        try {
            this.deleteObjects(this.device, this.moid);
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    public void deleteObjects() {
        try {
            this.deleteObjects(this.device, this.moid);
        } catch (final Exception ex) {
            ex.printStackTrace();
        }
    }

    private void deleteObjects(final String device, final String moid) throws Exception {
        ManagedObject mo = null;
        Map<String, Map> credMap = null;
        Map<String, Map> moidMap = null;
        // Adaptive-threshold data is cleared only when the system setting is the string true,
        // ignoring case.
        if(((String) OpManagerServerUtil.systemSettingsProps.get(AdaptiveThresholdUtil.is_ADAPTIVETHRESHOLDS_ENABLED)).equalsIgnoreCase("true")){
            AdaptiveThresholdUtil.getInstance().clearATDataForRemovedPDs(device);
        }
        if(NmsUtil.leeEnabled){
        	APIUtil.dialsMap.remove(device);
        }
        
        //Clean up agent details for agent mapped devices
        boolean isAgentMappedDevice = AgentDetailsUtil.isAgentDevice(device);
		if (isAgentMappedDevice) {
			AgentDetailsUtil.handleAgentDeletion(device, moid); 
		}
		  
        // File-monitor cleanup failures are printed and skipped so the rest of the deletion
        // continues. Later steps have no such guard, so an exception in any of them stops the
        // deletion at that point.
        try
        {
            FileMonitorDBUtil.getInstance().removeMonitors(Long.valueOf(moid));
        }catch(Exception e){
            e.printStackTrace();
        }

        ProcessMonitorDBUtil.getInstance().deleteDeviceProcesses(Long.parseLong(moid));
        ACIUtil.getInstance().handleTenantsDeletion(device, Long.valueOf(moid));

        topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        // For an external node, the object, its credentials and its moid mappings are read before
        // the topology delete, so that addExternalObject can recreate the node afterwards from the
        // same data.
        if (DiscoveryUtil.discoverExternalNode && DiscoveryUtil.isExternalNode(device)) {
            mo = topoAPI.getByName(device);
            credMap = CredentialsUtil.getInstance().getAssociatedCredentialMap(Long.parseLong(moid));
            moidMap = DiscoveryUtil.getInstance().fetchExternalMoidMappings(Arrays.asList(new String[]{device}));

        }
        boolean result=topoAPI.deleteObjectAndSubElements(device); //deleted the device in topology
        if (DiscoveryUtil.discoverExternalNode && DiscoveryUtil.isExternalNode(device)) {
            DiscoveryUtil.getInstance().addExternalObject(topoAPI, mo, credMap, moidMap);
        }
        InterfaceHandlingDBUtil.reInitializeIntfCount();
        //Remove interface count map entry
        InterfaceHandlingDBUtil.deleteFromDevIntfCountMap(device);

		ACIDBHandler.getInstance().updateEPMO(device, false);
        OpmStatusPollDAO.getInstance().clearSNMP(device);

        // The failed-PD cache is marked for refresh only when the topology delete succeeded and
        // the watchdog is enabled.
        if(result && FailedPDUtil.isWatchDogEnabled()) {
            FailedPDCacheHandler.refereshCache=true;
        }
    }
}
