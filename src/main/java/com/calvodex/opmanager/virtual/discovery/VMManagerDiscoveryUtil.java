package com.calvodex.opmanager.virtual.discovery;

import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.virtual.util.VMDiscoveryStatus;
import com.calvodex.opmanager.virtual.util.VirtualLogger;
import com.calvodex.opmanager.virtual.vmware.poll.VMwareSessionHandler;
import com.calvodex.opmanager.virtual.vmware.util.VMwareCredInfo;
import com.calvodex.opmanager.virtual.vmware.util.VMwareCredentialUtil;
import com.calvodex.opmanager.virtual.vmware.util.VMwareUtil;
import com.calvodex.opmanager.virtual.xen.XenConnection;
import com.calvodex.opmanager.virtual.xen.XenSessionHandler;
import com.calvodex.opmanager.virtual.xen.util.XenCredInfo;
import com.calvodex.opmanager.virtual.xen.util.XenCredentialUtil;
import com.vmware.vim25.mo.ServiceInstance;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Starts the inventory discovery of a virtualization server once one of the given credentials
 * logs in to it: a XenServer pool master, or a VMware vCenter or ESX server. The discovery itself
 * runs queued in {@link VMManagerDiscoveryHdlr}.
 */
public class VMManagerDiscoveryUtil {

    /** Discovery type of a first discovery, in which the server's hosts and VMs are added; 2 is a rediscovery. */
    static final int FIRST_DISCOVERY = VMDiscoveryStatus.FIRST_DISCOVERY;

    private VMManagerDiscoveryUtil() {
    }

    private static XenCredInfo toXenCred(VMwareCredInfo cred) {
        XenCredInfo xen = new XenCredInfo();
        xen.setCredentialName(cred.getCredentialName());
        xen.setUserName(cred.getUserName());
        xen.setPassword(cred.getPassword());
        xen.setProtocol(cred.getProtocol());
        xen.setPort(cred.getPort());
        return xen;
    }

    public static Properties checkForXenDiscovery(String moName, String dnsName, String[] credNames, int discoveryType) {
        return checkForXenDiscovery(moName, dnsName, credNames, discoveryType, Boolean.FALSE);
    }

    /**
     * Tries the credentials on the server; the first that reaches a pool master becomes the
     * server's credential (VICredentialMap) and the pool's discovery is queued. "success" and
     * "message" tell the outcome.
     *
     * @param isRediscovery the server is already monitored and is discovered again
     */
    public static Properties checkForXenDiscovery(String moName, String dnsName, String[] credNames, int discoveryType, Boolean isRediscovery) {
        Properties result = new Properties();
        result.setProperty("success", "false");
        result.setProperty("message", NmsUtil.GetString("webclient.virtual.xen.nocred"));
        for (VMwareCredInfo cred : VMwareCredentialUtil.getVMwareCredList(credNames)) {
            XenCredInfo xenCred = toXenCred(cred);
            XenConnection conn = null;
            try {
                conn = XenSessionHandler.createXenSession(dnsName, xenCred);
            } catch (Exception ex) {
                VirtualLogger.printErr(1, "Xen discovery : login to " + dnsName + " with " + cred.getCredentialName() + " failed", ex);
            }
            Properties connResult = XenCredentialUtil.getConnectedResult(conn);
            if (!"true".equals(connResult.getProperty("success"))) {
                if (conn != null) {
                    XenSessionHandler.clearXenSessionConnectionInfo(conn);
                }
                result.setProperty("message", connResult.getProperty("message"));
                if (connResult.getProperty("masterIP") != null) {
                    result.setProperty("masterIP", connResult.getProperty("masterIP"));
                }
                continue;
            }
            VMwareCredentialUtil.getInstance().setVMwareServerCredential(moName, cred);
            VMDiscoveryStatus.getInstance().setParentMOName(dnsName, moName);
            VMDiscoveryStatus.getInstance().setCredentialArray(dnsName, credNames);
            String status = VMManagerDiscoveryHdlr.getInstance().discoverXenPool(dnsName, xenCred, discoveryType);
            result.setProperty("status", status);
            if ("INPROGRESS".equals(status)) {
                result.setProperty("success", "true");
                result.setProperty("message", MessageFormat.format(NmsUtil.GetString("webclient.vimonitor.discovery.inventory.started"), new Object[] {moName}));
            } else {
                result.setProperty("message", NmsUtil.GetString("webclient.virtual.discovery.inprogress"));
            }
            return result;
        }
        return result;
    }

    /**
     * Whether an ESX server may be discovered on its own. One managed by a vCenter that is
     * already monitored comes with that vCenter's inventory. Proceed is "true" or "false";
     * PassedCredentialName is the credential that logged in, ManagementServer the vCenter's
     * address.
     *
     * @return null when no credential logs in
     */
    public static Map<String, String> checkIfParentDiscovered(String moName, String[] credNames) {
        for (VMwareCredInfo cred : VMwareCredentialUtil.getVMwareCredList(credNames)) {
            ServiceInstance si = null;
            try {
                si = VMwareSessionHandler.getInstance().login(moName, cred);
                Map<String, String> info = new HashMap<String, String>();
                info.put("PassedCredentialName", cred.getCredentialName());
                String mgmtServer = "HostAgent".equalsIgnoreCase(si.getAboutInfo().getApiType()) ? VMwareSessionHandler.getManagementServerIp(si) : null;
                boolean parentMonitored = false;
                if (mgmtServer != null && !mgmtServer.isEmpty()) {
                    info.put("ManagementServer", mgmtServer);
                    String parentMO = com.calvodex.opmanager.virtual.vmware.util.VMwareDBUtil.getInstance().getMONamefromDNS(mgmtServer);
                    parentMonitored = VMwareUtil.getvCenterId(parentMO) != null;
                }
                info.put("Proceed", String.valueOf(!parentMonitored));
                return info;
            } catch (Exception ex) {
                VirtualLogger.printErr(1, "VMware discovery : login to " + moName + " with " + cred.getCredentialName() + " failed", ex);
            } finally {
                if (si != null) {
                    VMwareSessionHandler.logout(si);
                }
            }
        }
        return null;
    }

    public static Properties performVMwareInventoryDiscovery(boolean isCredSelected, String[] credNames, String dnsName, String moName, Boolean isNewDiscovery) {
        return performVMwareInventoryDiscovery(isCredSelected, credNames, dnsName, moName, isNewDiscovery, null, null, null, Boolean.TRUE);
    }

    /**
     * Tries the credentials on the server; with the first that logs in (on a new discovery the
     * server's credential from then on), the inventory discovery is queued. "finalMessage" says
     * what happened, "result" gives the credential test's code.
     *
     * @param virtualMachines    the VMs chosen to be monitored as devices, comma separated; null
     *                           for all
     * @param scanInterval       minutes between inventory updates, or null for the default
     * @param displayNameAsEntityName name the entities' devices after their display names
     * @param raiseEntityAlerts  raise alarms for the entities' events
     */
    public static Properties performVMwareInventoryDiscovery(Boolean isCredSelected, String[] credNames, String dnsName, String moName, Boolean isNewDiscovery,
                                                             String virtualMachines, String scanInterval, Boolean displayNameAsEntityName, Boolean raiseEntityAlerts) {
        Properties result = new Properties();
        result.setProperty("finalMessage", NmsUtil.GetString("webclient.virtual.discovery.failed"));
        result.setProperty("initiateStatus", "false");
        if (!Boolean.TRUE.equals(isCredSelected)) {
            return result;
        }
        List<VMwareCredInfo> creds = VMwareCredentialUtil.getVMwareCredList(credNames);
        VMwareCredentialUtil credUtil = VMwareCredentialUtil.getInstance();
        // the server's own credential after the ones given (a scheduled rediscovery gives only the
        // vCenter's child credentials)
        VMwareCredInfo serverCred = credUtil.getVMwareServerCredential(dnsName);
        if (serverCred != null && (credNames == null || !java.util.Arrays.asList(credNames).contains(serverCred.getCredentialName()))) {
            creds.add(serverCred);
        }
        for (VMwareCredInfo cred : creds) {
            String code = VMwareCredentialUtil.checkWebService(dnsName, cred, !Boolean.TRUE.equals(isNewDiscovery), false);
            result.setProperty("result", code);
            if (!VMwareCredentialUtil.SUCCESS.equals(code)) {
                result.setProperty("finalMessage", credUtil.getErrorMessage(code));
                continue;
            }
            if (Boolean.TRUE.equals(isNewDiscovery)) {
                credUtil.setVMwareServerCredential(moName, cred);
            }
            VMDiscoveryStatus status = VMDiscoveryStatus.getInstance();
            status.setParentMOName(dnsName, moName);
            status.setCredentialArray(dnsName, credNames);
            if (scanInterval != null && !"null".equals(scanInterval)) {
                try {
                    status.setInventoryUpdtInterval(dnsName, Long.valueOf(scanInterval));
                } catch (NumberFormatException ex) {
                    VirtualLogger.printErr(1, "VMware discovery : scan interval " + scanInterval + " ignored for " + dnsName, null);
                }
            }
            if (displayNameAsEntityName != null) {
                status.setDisplayNameAsEntityName(dnsName, displayNameAsEntityName);
            }
            if (raiseEntityAlerts != null) {
                status.setRaiseEntityAlerts(dnsName, raiseEntityAlerts);
            }
            if (virtualMachines != null && !virtualMachines.trim().isEmpty()) {
                status.setDiscoveredDevicesList(dnsName, new java.util.ArrayList<String>(java.util.Arrays.asList(virtualMachines.split(","))));
            }
            String serverType = getServerType(dnsName, cred);
            String discStatus = VMManagerDiscoveryHdlr.getInstance().discoverVMwareServer(dnsName, cred, serverType, Boolean.TRUE.equals(isNewDiscovery) ? FIRST_DISCOVERY : 2);
            result.setProperty("status", discStatus);
            result.setProperty("initiateStatus", String.valueOf("INPROGRESS".equals(discStatus)));
            result.setProperty("finalMessage", "INPROGRESS".equals(discStatus)
                    ? MessageFormat.format(NmsUtil.GetString("webclient.vimonitor.discovery.inventory.started"), new Object[] {moName})
                    : NmsUtil.GetString("webclient.virtual.discovery.inprogress"));
            return result;
        }
        return result;
    }

    /**
     * The clusters of a vCenter (or the ESX server itself) with their hosts, read from the
     * server for choosing what to monitor: entitydetails (a list of clusters, each with name
     * and hosts), cluster_first_node and host_first_node; ErrorMessage when the server cannot be
     * read.
     *
     * @param credInfo the credential to use, mapped to the server once it has read the inventory;
     *                 null for the one mapped to the server
     */
    public static Map<String, Object> checkAndGetBasicVMwareInventory(String dnsName, String moName, VMwareCredInfo credInfo, int discoveryType, String virtualType) {
        Map<String, Object> inventory = new HashMap<String, Object>();
        VMwareCredInfo cred = credInfo != null ? credInfo : VMwareCredentialUtil.getInstance().getVMwareServerCredential(dnsName);
        if (cred == null) {
            inventory.put("ErrorMessage", NmsUtil.GetString("webclient.map.bulkCredentialTest.noCredential"));
            return inventory;
        }
        ServiceInstance si = null;
        try {
            si = VMwareSessionHandler.getInstance().login(dnsName, cred);
            List<Map<String, Object>> clusters = new java.util.ArrayList<Map<String, Object>>();
            com.vmware.vim25.mo.ManagedEntity[] computeResources = new com.vmware.vim25.mo.InventoryNavigator(si.getRootFolder()).searchManagedEntities("ComputeResource");
            String firstHost = null;
            for (com.vmware.vim25.mo.ManagedEntity me : computeResources != null ? computeResources : new com.vmware.vim25.mo.ManagedEntity[0]) {
                com.vmware.vim25.mo.ComputeResource cr = (com.vmware.vim25.mo.ComputeResource) me;
                Map<String, Object> cluster = new HashMap<String, Object>();
                cluster.put("name", cr.getName());
                cluster.put("type", cr instanceof com.vmware.vim25.mo.ClusterComputeResource ? "ClusterComputeResource" : "ComputeResource");
                List<String> hosts = new java.util.ArrayList<String>();
                com.vmware.vim25.mo.HostSystem[] crHosts = cr.getHosts();
                for (com.vmware.vim25.mo.HostSystem h : crHosts != null ? crHosts : new com.vmware.vim25.mo.HostSystem[0]) {
                    hosts.add(h.getName());
                    if (firstHost == null) {
                        firstHost = h.getName();
                    }
                }
                cluster.put("hosts", hosts);
                clusters.add(cluster);
            }
            inventory.put("entitydetails", clusters);
            inventory.put("cluster_first_node", clusters.isEmpty() ? null : clusters.get(0).get("name"));
            inventory.put("host_first_node", firstHost);
            inventory.put("virtualType", virtualType);
            if (credInfo != null) {
                VMwareCredentialUtil.getInstance().setVMwareServerCredential(moName, cred);
            }
        } catch (Exception ex) {
            VirtualLogger.printErr(1, "VMware discovery : inventory of " + dnsName + " not read", ex);
            inventory.put("ErrorMessage", NmsUtil.GetString("webclient.virtual.discovery.failed"));
        } finally {
            if (si != null) {
                VMwareSessionHandler.logout(si);
            }
        }
        return inventory;
    }

    /** "vCenter" for a vCenter server, "HostSystem" for an ESX server. */
    private static String getServerType(String dnsName, VMwareCredInfo cred) {
        ServiceInstance si = null;
        try {
            si = VMwareSessionHandler.getInstance().login(dnsName, cred);
            return "HostAgent".equalsIgnoreCase(si.getAboutInfo().getApiType()) ? "HostSystem" : "vCenter";
        } catch (Exception ex) {
            VirtualLogger.printErr(1, "VMware discovery : server type of " + dnsName + " not read", ex);
            return "vCenter";
        } finally {
            if (si != null) {
                VMwareSessionHandler.logout(si);
            }
        }
    }
}
