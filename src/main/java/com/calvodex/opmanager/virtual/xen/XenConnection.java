/*
 * Holds the state of one Xen connection through plain setters and getters with no validation: the
 * connected device, its Xen API Connection, whether it is a pool master, a slave's master IP, pool
 * mode and the pool's UUID, name and master host. XenAPIUtil reads the Connection through
 * getServerConnection.
 */
package com.calvodex.opmanager.virtual.xen;

import com.xensource.xenapi.Connection;
import com.xensource.xenapi.Host;

public class XenConnection {
    
    String connectedDevice = null; //IP/DNS
    boolean isServerMaster = false;
    /**
     * The master's IP recorded for a device connected as a slave.
     */
    String slaveMasterIP = null;
    boolean isPoolMode = false;
    String poolUuid = null;
    String poolName = null;
    Host poolMaster = null;
    /**
     * The client connection returned by getServerConnection. It stays null until
     * setServerConnection is called, and getXenPoolProps and getPoolEntities pass it straight to
     * the Xen API.
     */
    Connection xenConnect = null;
    
    /**
     * All fields start at null or false, so callers fill them in through the setters.
     */
    public XenConnection() {
        
    }
    
    public void setConnectedDevice(String devName) {
        connectedDevice = devName;
    }
    
    public void setServerConnection(Connection conn) {
        xenConnect = conn;
    }
    
    /**
     * Read back through isServerPoolMaster.
     */
    public void setIsPoolMaster(boolean isMaster) {
        isServerMaster = isMaster;
    }
    
    public void setSlaveMasterIP(String slaveMaster) {
        slaveMasterIP = slaveMaster;
    }
    
    /**
     * Read back through isConnectionPoolMode.
     */
    public void setIsPoolMode(boolean isPool) {
        isPoolMode = isPool;
    }
    
    public void setPoolUuid(String poolUuid) {
        this.poolUuid = poolUuid;
    }
    
    public void setPoolMaster(Host hostRef) {
        poolMaster = hostRef;
    }
    
    public void setPoolName(String poolName) {
        this.poolName = poolName;
    }
    
    public Connection getServerConnection() {
        return xenConnect;
    }
    
    public String getConnectedDevice() {
        return connectedDevice;
    }

    public boolean isServerPoolMaster() {
       return isServerMaster;
    }
    
    
    public String getSlaveMasterIP() {
        return slaveMasterIP;
    }

    
    public boolean isConnectionPoolMode() {
       return isPoolMode;
    }

    public String getPoolUuid() {
        return poolUuid;
    }
    
    public Host getPoolMaster() {
        return poolMaster;
    }
    
    public String getPoolName() {
        return poolName;
    }

}
