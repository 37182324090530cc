/*
 * Holds one device's SNMP target and credential settings as plain mutable fields with getters and
 * setters. Nothing is checked, so a version, protocol code or port is kept exactly as set.
 */
package com.calvodex.opmanager.server.util;

/**
 * The SNMP settings with which a device is asked: target host and port, timeout and retries, and
 * the credential (version, community, or the SNMPv3 user with its security level, protocols and
 * passwords) by its CredentialManager id and name. Version 0 is v1, 1 is v2c, 3 is v3.
 */
public class SnmpDevice {

    private Long id;
    private String name;
    private String targetHost;
    /**
     * Stays at 161, the standard SNMP agent port, until setTargetPort is called.
     */
    private int targetPort = 161;
    /**
     * Starts at 5; only a non-null argument to setTimeout changes it.
     */
    private int timeout = 5;
    /**
     * Starts at 1; only a non-null argument to setRetries changes it.
     */
    private int retries = 1;
    /**
     * Starts at 1, so a device is treated as v2c unless a credential sets another version.
     */
    private int version = 1;
    /**
     * Used for v1 and v2c; the user, context, protocol and password fields below belong to v3.
     */
    private String community;
    private String userName;
    private String contextName;
    /**
     * Protocol codes start at 0 when never set; their meaning is left to the code that reads them.
     */
    private int authProtocol;
    private String authPassword;
    private int privProtocol;
    private String privPassword;
    /**
     * A byte that starts at 0 until setSecurityLevel is called.
     */
    private byte securityLevel;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTargetHost() {
        return targetHost;
    }

    public void setTargetHost(String targetHost) {
        this.targetHost = targetHost;
    }

    public int getTargetPort() {
        return targetPort;
    }

    public void setTargetPort(int targetPort) {
        this.targetPort = targetPort;
    }

    public int getTimeout() {
        return timeout;
    }

    /** A null timeout keeps the one set before. */
    public void setTimeout(Integer timeout) {
        // The value is unboxed only after the null check, so a null argument never throws.
        if (timeout != null) {
            this.timeout = timeout;
        }
    }

    public int getRetries() {
        return retries;
    }

    /** Null retries keep the ones set before. */
    public void setRetries(Integer retries) {
        if (retries != null) {
            this.retries = retries;
        }
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getCommunity() {
        return community;
    }

    public void setCommunity(String community) {
        this.community = community;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getContextName() {
        return contextName;
    }

    public void setContextName(String contextName) {
        this.contextName = contextName;
    }

    public int getAuthProtocol() {
        return authProtocol;
    }

    public void setAuthProtocol(int authProtocol) {
        this.authProtocol = authProtocol;
    }

    public String getAuthPassword() {
        return authPassword;
    }

    public void setAuthPassword(String authPassword) {
        this.authPassword = authPassword;
    }

    public int getPrivProtocol() {
        return privProtocol;
    }

    public void setPrivProtocol(int privProtocol) {
        this.privProtocol = privProtocol;
    }

    public String getPrivPassword() {
        return privPassword;
    }

    public void setPrivPassword(String privPassword) {
        this.privPassword = privPassword;
    }

    public byte getSecurityLevel() {
        return securityLevel;
    }

    public void setSecurityLevel(byte securityLevel) {
        this.securityLevel = securityLevel;
    }
}
