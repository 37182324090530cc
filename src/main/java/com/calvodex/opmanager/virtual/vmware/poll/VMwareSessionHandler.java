package com.calvodex.opmanager.virtual.vmware.poll;

import com.calvodex.opmanager.virtual.util.VirtualLogger;
import com.calvodex.opmanager.virtual.vmware.util.VMwareCredInfo;
import com.calvodex.opmanager.virtual.vmware.util.VMwareCredentialUtil;
import com.me.opmanager.server.cache.DeviceCache;
import com.me.opmanager.server.cache.DeviceCacheHandler;
import com.vmware.vim25.HostListSummary;
import com.vmware.vim25.ServiceContent;
import com.vmware.vim25.VimPortType;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.ServerConnection;
import com.vmware.vim25.mo.ServiceInstance;

import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps one web service session per VMware server (vCenter or ESX host), by the server's managed
 * object name. A session is opened on first use with the credential mapped to the server; a server
 * that cannot be reached or refuses the login has no session (null).
 */
public class VMwareSessionHandler {

    /** Set when the server stops, so that no new discovery or session starts. */
    public static volatile boolean shutdown = false;

    /**
     * Only instance, so every caller shares one session map and one lock.
     */
    private static final VMwareSessionHandler INSTANCE = new VMwareSessionHandler();

    /**
     * A concurrent map, because putSession, getVimServiceIfExists and clearServerSessions read or
     * change it without holding the lock that getSession takes.
     */
    private final Map<String, ServiceInstance> sessions = new ConcurrentHashMap<String, ServiceInstance>();

    private VMwareSessionHandler() {
    }

    public static VMwareSessionHandler getInstance() {
        return INSTANCE;
    }

    /**
     * Opens a session with the credential; throws when the server does not answer or refuses it.
     */
    public ServiceInstance login(String host, VMwareCredInfo credInfo) throws Exception {
        String protocol = credInfo.getProtocol() != null ? credInfo.getProtocol() : "https";
        URL url = new URL(protocol + "://" + host + ":" + credInfo.getPort() + "/sdk");
        // The credential holds seconds and the connection takes milliseconds, so 60 becomes 60000.
        // The same value is passed for both timeout arguments.
        int timeout = credInfo.getTimeOut() * 1000;
        return new ServiceInstance(url, credInfo.getUserName(), credInfo.getPassword(), true, timeout, timeout);
    }

    /**
     * A failed logout is only logged, so callers can drop a dead or expired session without
     * handling an exception.
     */
    public static void logout(ServiceInstance si) {
        try {
            si.getServerConnection().logout();
        } catch (Exception ex) {
            VirtualLogger.printErr(4, "Exception while logging out of the VMware session", ex);
        }
    }

    /**
     * The address of the vCenter that manages the ESX host of this session; null for a vCenter or
     * an unmanaged host.
     */
    public static String getManagementServerIp(ServiceInstance si) throws Exception {
        // Only the first host found is read. For a session opened directly on an ESX host, that
        // host is the only one.
        ManagedEntity[] hosts = new InventoryNavigator(si.getRootFolder()).searchManagedEntities("HostSystem");
        if (hosts == null || hosts.length == 0) {
            return null;
        }
        HostListSummary summary = ((HostSystem) hosts[0]).getSummary();
        return summary != null ? summary.getManagementServerIp() : null;
    }

    /**
     * Keeps an open session for the server, logging out the one kept before.
     */
    public void putSession(String moName, ServiceInstance si) {
        // The new session is stored before the old one is logged out, so the map never holds a
        // logged-out session. Storing the same instance again does not log it out.
        ServiceInstance old = sessions.put(moName, si);
        if (old != null && old != si) {
            logout(old);
        }
    }

    /**
     * Address used for the login: the device's DNS name if it is not empty, then its IP address,
     * and otherwise the managed object name itself.
     */
    private static String getHost(String moName) {
        DeviceCache dc = DeviceCacheHandler.getInstance().getDevice(moName);
        if (dc != null) {
            if (dc.getDnsName() != null && !dc.getDnsName().isEmpty()) {
                return dc.getDnsName();
            }
            if (dc.getIpAddress() != null) {
                return dc.getIpAddress();
            }
        }
        return moName;
    }

    /**
     * Synchronized so that two threads missing the same server do not both log in. As a result
     * every login waits on the lock, and a server that does not answer holds it for up to the
     * timeout.
     */
    private synchronized ServiceInstance getSession(String moName) {
        // After shutdown no session is returned, not even one that is already open.
        if (moName == null || shutdown) {
            return null;
        }
        ServiceInstance si = sessions.get(moName);
        if (si != null) {
            return si;
        }
        String host = getHost(moName);
        // The credential is looked up by the resolved address first, then by the managed object
        // name.
        VMwareCredInfo credInfo = VMwareCredentialUtil.getInstance().getVMwareServerCredential(host);
        if (credInfo == null) {
            credInfo = VMwareCredentialUtil.getInstance().getVMwareServerCredential(moName);
        }
        if (credInfo == null) {
            VirtualLogger.printErr(1, "No VMware credential is mapped to " + moName, null);
            return null;
        }
        try {
            si = login(host, credInfo);
            // Only a successful login is stored. A failed one is tried again on the next call.
            sessions.put(moName, si);
            return si;
        } catch (Exception ex) {
            VirtualLogger.printErr(1, "Unable to open a VMware session with " + moName, ex);
            return null;
        } finally {
            // Runs after success and after failure alike, so this credential object can never log
            // in again. Each new login reads a fresh credential.
            credInfo.clearCredential();
        }
    }

    public ServerConnection getServerConnection(String moName) {
        ServiceInstance si = getSession(moName);
        return si != null ? si.getServerConnection() : null;
    }

    public ServiceContent getServiceContent(String moName) {
        ServiceInstance si = getSession(moName);
        return si != null ? si.getServiceContent() : null;
    }

    public VimPortType getVimService(String moName) {
        ServiceInstance si = getSession(moName);
        // May log in, like getServerConnection and getServiceContent.
        return si != null ? si.getServerConnection().getVimService() : null;
    }

    /**
     * The session's service only when a session is already open; no login is tried.
     */
    public VimPortType getVimServiceIfExists(String moName) {
        // No lock and no shutdown check: this only reads the map.
        ServiceInstance si = moName != null ? sessions.get(moName) : null;
        return si != null ? si.getServerConnection().getVimService() : null;
    }

    /**
     * Logs out and forgets the session of the server.
     */
    public void clearServerSessions(String moName) {
        if (moName == null) {
            return;
        }
        // Removed before the logout, so no other caller can get the session while it is being
        // closed.
        ServiceInstance si = sessions.remove(moName);
        if (si != null) {
            logout(si);
        }
    }
}
