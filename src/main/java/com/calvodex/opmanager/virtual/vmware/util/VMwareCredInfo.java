/*
 * Holds one named VMware web service credential as a mutable bean. The defaults https, 443 and 60
 * stay in force until a setter replaces them. clearCredential nulls only the user name and
 * password, so the name, protocol, port and timeout remain readable afterwards.
 */
package com.calvodex.opmanager.virtual.vmware.util;

/**
 * A VMware web service credential: user name, password, protocol, port and timeout (seconds).
 */
public class VMwareCredInfo {

    private String credentialName;
    private String userName;
    private String password;
    /**
     * These defaults survive when the stored credential leaves a column empty, because
     * VMwareCredentialUtil.toCredInfo calls setProtocol, setPort and setTimeOut only for non-null
     * columns.
     */
    private String protocol = "https";
    private int port = 443;
    private int timeOut = 60;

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

    public int getTimeOut() {
        return timeOut;
    }

    public void setTimeOut(int timeOut) {
        this.timeOut = timeOut;
    }

    /**
     * Forgets the user name and password once they are no longer needed.
     */
    public void clearCredential() {
        this.userName = null;
        this.password = null;
    }
}
