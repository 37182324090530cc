/*
 * Keeps per-server discovery settings in one shared instance, in a concurrent map keyed by the
 * server's DNS name. Setters create the server's entry on first use. Getters only look it up and
 * return the same defaults as a fresh entry when there is none, so a read never adds a server. The
 * parent managed object's name and id fall back to database lookups in the Node and ManagedObject
 * tables, and the result is cached only when the server already has an entry. After
 * releaseResources, every getter returns defaults again until a setter runs.
 */
package com.calvodex.opmanager.virtual.util;

import com.adventnet.nms.util.NmsUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * What is known of each virtualisation server (vCenter, ESX host, Xen pool master, Hyper-V host)
 * while its inventory is discovered, by the server's DNS name: its managed object, the kind and
 * mode of the discovery, the credentials and netmask for discovering its hosts and virtual
 * machines, and the devices found. releaseResources forgets a server once its discovery is over.
 */
public class VMDiscoveryStatus {

    /** Discovery of a server that is added now; 2 is a rediscovery. */
    public static final int FIRST_DISCOVERY = 1;

    /**
     * Created eagerly at class load; the private constructor makes this the only instance, so all
     * callers share one map.
     */
    private static final VMDiscoveryStatus INSTANCE = new VMDiscoveryStatus();

    /**
     * ConcurrentHashMap rejects null keys, so any setter called with a null server throws
     * NullPointerException; the getters and releaseResources check for null first.
     */
    private final Map<String, DiscoveryInfo> servers = new ConcurrentHashMap<String, DiscoveryInfo>();

    /**
     * These field defaults must match the fallbacks the getters return for an unknown server (type
     * 2, mode 0, the netmask, auto discovery on, alerts off, interval 2, FALSE, ""), or a server
     * would read differently before and after its first setter call.
     */
    private static class DiscoveryInfo {
        String status;
        String parentMOName;
        Long parentMOID;
        int discoveryType = 2;
        int discoveryMode = 0;
        String[] credentialArray;
        String netmask = "255.255.255.0";
        List<String> discoveredDevicesList = new ArrayList<String>();
        boolean autoVMDiscovery = true;
        boolean raiseEntityAlerts = false;
        Long inventoryUpdtInterval = 2L;
        Boolean displayNameAsEntityName = Boolean.FALSE;
        String discoveryServerType = "";
        String selectedVMRefs;
    }

    private VMDiscoveryStatus() {
    }

    public static VMDiscoveryStatus getInstance() {
        return INSTANCE;
    }

    /**
     * Used only by setters, so writing any single value registers the server with defaults for
     * everything else.
     */
    private DiscoveryInfo info(String server) {
        return servers.computeIfAbsent(server, k -> new DiscoveryInfo());
    }

    /**
     * Read-only lookup: it never creates an entry, and a null server gives null instead of the
     * exception a map lookup would throw.
     */
    private DiscoveryInfo peek(String server) {
        return server == null ? null : servers.get(server);
    }

    /** Forgets everything kept for the server. */
    public void releaseResources(String server) {
        if (server != null) {
            servers.remove(server);
        }
    }

    public String getStatus(String server) {
        DiscoveryInfo info = peek(server);
        return info != null ? info.status : null;
    }

    public void setStatus(String server, String status) {
        info(server).status = status;
    }

    /**
     * The managed object of the server: the one set for it, else the device whose DNS name it is,
     * else the name itself.
     */
    public String getParentMOName(String server) {
        DiscoveryInfo info = peek(server);
        if (info != null && info.parentMOName != null) {
            return info.parentMOName;
        }
        // Reached when nothing is cached, including for servers with no entry; those are never
        // cached, so each call queries the database again.
        String moName = getMONameForDNS(server);
        if (moName != null && info != null) {
            info.parentMOName = moName;
        }
        return moName != null ? moName : server;
    }

    public void setParentMOName(String server, String moName) {
        info(server).parentMOName = moName;
    }

    /**
     * The id of the server's managed object; null when it has none.
     */
    public Long getParentMOID(String server) {
        DiscoveryInfo info = peek(server);
        if (info != null && info.parentMOID != null) {
            return info.parentMOID;
        }
        Long moid = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = NmsUtil.relapi.getPreparedStatement("SELECT MOID FROM ManagedObject WHERE NAME = ?");
            // The name comes from getParentMOName, so an uncached call may cost two queries: Node
            // first, then ManagedObject.
            ps.setString(1, getParentMOName(server));
            rs = ps.executeQuery();
            if (rs.next()) {
                moid = rs.getLong(1);
            }
        } catch (Exception ex) {
            // Database failures are logged and the method returns null, the same as when no row is
            // found.
            VirtualLogger.printErr(1, "Exception while getting the MOID of the server " + server, ex);
        } finally {
            close(rs, ps);
        }
        // Only a found id on an existing entry is cached; a miss is asked again next time.
        if (moid != null && info != null) {
            info.parentMOID = moid;
        }
        return moid;
    }

    public void setParentMOID(String server, Long moid) {
        info(server).parentMOID = moid;
    }

    private static String getMONameForDNS(String dnsName) {
        if (dnsName == null) {
            return null;
        }
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // Matches the DNS name against either column; with several matching rows the first one
            // returned wins, and the query sets no order.
            ps = NmsUtil.relapi.getPreparedStatement("SELECT NAME FROM Node WHERE DNSNAME = ? OR NAME = ?");
            ps.setString(1, dnsName);
            ps.setString(2, dnsName);
            rs = ps.executeQuery();
            if (rs.next()) {
                return rs.getString(1);
            }
        } catch (Exception ex) {
            VirtualLogger.printErr(1, "Exception while getting the device of " + dnsName, ex);
        } finally {
            close(rs, ps);
        }
        return null;
    }

    /**
     * Closes the result set before its statement; a close failure is logged, not thrown, so it
     * never hides the caller's result.
     */
    private static void close(ResultSet rs, PreparedStatement ps) {
        try {
            if (rs != null) {
                rs.close();
            }
            if (ps != null) {
                ps.close();
            }
        } catch (Exception ex) {
            VirtualLogger.printErr(1, "Exception while closing the statement", ex);
        }
    }

    /** 1 for the first discovery of the server, 2 for a rediscovery. */
    public int getDiscoveryType(String server) {
        DiscoveryInfo info = peek(server);
        // With no entry this reports a rediscovery (2), not FIRST_DISCOVERY.
        return info != null ? info.discoveryType : 2;
    }

    public void setDiscoveryType(String server, int discoveryType) {
        info(server).discoveryType = discoveryType;
    }

    /** 1 when the server's hosts and virtual machines are to be discovered as devices too. */
    public int getDiscoveryMode(String server) {
        DiscoveryInfo info = peek(server);
        return info != null ? info.discoveryMode : 0;
    }

    public void setDiscoveryMode(String server, int discoveryMode) {
        info(server).discoveryMode = discoveryMode;
    }

    public String[] getCredentialArray(String server) {
        DiscoveryInfo info = peek(server);
        return info != null ? info.credentialArray : null;
    }

    public void setCredentialArray(String server, String[] credentialArray) {
        info(server).credentialArray = credentialArray;
    }

    public String getNetmask(String server) {
        DiscoveryInfo info = peek(server);
        return info != null ? info.netmask : "255.255.255.0";
    }

    public void setNetmask(String server, String netmask) {
        // A null or blank netmask is ignored, so the earlier value or the default stays and no
        // entry is created.
        if (netmask != null && !netmask.trim().isEmpty()) {
            info(server).netmask = netmask;
        }
    }

    public List<String> getDiscoveredDevicesList(String server) {
        DiscoveryInfo info = peek(server);
        // For an unknown server a new empty list is returned on each call, so items added to it
        // are lost. For a known server the stored list itself is returned, and changes the caller
        // makes land in the shared state.
        return info != null ? info.discoveredDevicesList : new ArrayList<String>();
    }

    public void setDiscoveredDevicesList(String server, List<String> devices) {
        // Stores a copy, so later changes to the caller's list do not reach the stored state; null
        // becomes an empty list.
        info(server).discoveredDevicesList = devices != null ? new ArrayList<String>(devices) : new ArrayList<String>();
    }

    public boolean isAutoVMDiscoveryEnabledForHost(String server) {
        DiscoveryInfo info = peek(server);
        // Unknown servers count as enabled, matching the entry default.
        return info == null || info.autoVMDiscovery;
    }

    public void setAutoVMDiscoveryForHost(String server, boolean autoVMDiscovery) {
        info(server).autoVMDiscovery = autoVMDiscovery;
    }

    public boolean getRaiseEntityAlerts(String server) {
        DiscoveryInfo info = peek(server);
        return info != null && info.raiseEntityAlerts;
    }

    public void setRaiseEntityAlerts(String server, boolean raiseEntityAlerts) {
        info(server).raiseEntityAlerts = raiseEntityAlerts;
    }

    /** Hours between two inventory updates of the server. */
    public Long getInventoryUpdtInterval(String server) {
        DiscoveryInfo info = peek(server);
        return info != null ? info.inventoryUpdtInterval : Long.valueOf(2L);
    }

    public void setInventoryUpdtInterval(String server, Long interval) {
        // A null interval is ignored and creates no entry.
        if (interval != null) {
            info(server).inventoryUpdtInterval = interval;
        }
    }

    public Boolean getDisplayNameAsEntityName(String server) {
        DiscoveryInfo info = peek(server);
        return info != null ? info.displayNameAsEntityName : Boolean.FALSE;
    }

    public void setDisplayNameAsEntityName(String server, Boolean displayNameAsEntityName) {
        // Null is stored as FALSE, so the getter never returns null.
        info(server).displayNameAsEntityName = displayNameAsEntityName != null ? displayNameAsEntityName : Boolean.FALSE;
    }

    /** "vCenter" or "ESX" for a VMware server; empty when not known. */
    public String getDiscoveryServerType(String server) {
        DiscoveryInfo info = peek(server);
        // A null type set explicitly is still read back as "".
        return info != null && info.discoveryServerType != null ? info.discoveryServerType : "";
    }

    public void setDiscoveryServerType(String server, String serverType) {
        info(server).discoveryServerType = serverType;
    }

    /** The references of the virtual machines chosen for discovery, comma separated. */
    public String getSelectedVMRefs(String server) {
        DiscoveryInfo info = peek(server);
        return info != null ? info.selectedVMRefs : null;
    }

    public void setSelectedVMRefs(String server, String selectedVMRefs) {
        info(server).selectedVMRefs = selectedVMRefs;
    }
}
