/*
 * Holds a XenServer credential that is filled field by field, as XenServerObject does when it
 * copies a stored credential, and then passed to pool discovery. Any field that is never set keeps
 * its default: https, port 443, and automatic virtual machine discovery on.
 */
package com.calvodex.opmanager.virtual.xen.util;

/**
 * A XenServer credential: user name, password, protocol and port, and whether the virtual machines
 * of a pool discovered with it are discovered automatically.
 */
public class XenCredInfo {

    private String credentialName;
    private String userName;
    private String password;
    private String protocol = "https";
    private int port = 443;
    /**
     * Stays true unless it is set. XenServerObject never sets it, so its rediscoveries use true.
     */
    private boolean autoVMDiscovery = true;

    public String getCredentialName() {
        return credentialName;
    }

    public void setCredentialName(String credentialName) {
        this.credentialName = credentialName;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public boolean getAutoVMDiscovery() {
        return autoVMDiscovery;
    }

    public void setAutoVMDiscovery(boolean autoVMDiscovery) {
        this.autoVMDiscovery = autoVMDiscovery;
    }
}
