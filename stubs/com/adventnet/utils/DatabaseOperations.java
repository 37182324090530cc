/* Stand-in for the SNMP library's DatabaseOperations: the JDBC settings an SnmpAPI keeps its USM data
 * under. No key is set up for encrypting passwords, so they are stored and read as given. */
package com.adventnet.utils;

public class DatabaseOperations {

    private String driver;
    private String url;
    private String user;
    private String password;

    public void setParams(String driver, String url, String user, String password) {
        this.driver = driver;
        this.url = url;
        this.user = user;
        this.password = password;
    }

    /** False: no password encryption key is configured. */
    public boolean isPasswordEncryptionNeeded() {
        return false;
    }
}
