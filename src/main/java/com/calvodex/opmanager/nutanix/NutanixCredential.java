/*
 * Holds one credential as a mutable bean. NutanixCredentialUtil fills it from a CredentialManager
 * row and its NXCREDENTIALS row, and NutanixRestAPIHandler reads the user name, password, port and
 * timeout to build each Prism request.
 */
package com.calvodex.opmanager.nutanix;

/**
 * A Prism credential of a Nutanix cluster: its CredentialManager name and id, and the NXCREDENTIALS
 * user name, password, protocol, port and timeout (seconds).
 */
public class NutanixCredential {

    private Long id;
    private String credentialName;
    private String userName;
    private String password;
    /**
     * These defaults stay whenever NXCREDENTIALS has no row or a null column, because toCredential
     * only overwrites them with non-null values; timeout is in seconds and is multiplied by 1000
     * for the connection.
     */
    private String protocol = "https";
    private int port = 9440;
    private int timeout = 30;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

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

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }
}
