/* Stand-in for the SNMP library's USMUserEntry: one SNMPv3 user of one remote engine, with its
 * protocols and either its passwords or keys already localised to that engine. Protocol codes:
 * auth 20 none, 21 MD5, 22 SHA, 23 SHA-256, 24 SHA-512; privacy 51 none, 50 DES, 49 AES-128,
 * 48 AES-192, 47 AES-256; security level 0 noAuthNoPriv, 1 authNoPriv, 3 authPriv. */
package com.adventnet.snmp.snmp2.usm;

import org.snmp4j.security.AuthHMAC192SHA256;
import org.snmp4j.security.AuthHMAC384SHA512;
import org.snmp4j.security.AuthMD5;
import org.snmp4j.security.AuthSHA;
import org.snmp4j.security.PrivAES128;
import org.snmp4j.security.PrivAES192;
import org.snmp4j.security.PrivAES256;
import org.snmp4j.security.PrivDES;
import org.snmp4j.security.SecurityLevel;
import org.snmp4j.smi.OID;

import com.adventnet.snmp.snmp2.SnmpEngineEntry;

public class USMUserEntry {

    public static final int NO_AUTH = 20;
    public static final int NO_PRIV = 51;

    private final byte[] userName;
    private byte[] engineID;
    private byte[] securityName;
    private byte securityLevel;
    private int authProtocol = NO_AUTH;
    private int privProtocol = NO_PRIV;
    private byte[] authPassword;
    private byte[] privPassword;
    private byte[] authKey;
    private byte[] privKey;
    private int engineBoots;
    private int engineTime;
    private long localTime;
    private SnmpEngineEntry engineEntry;
    String host;
    int port = -1;

    public USMUserEntry(byte[] userName, byte[] engineID) {
        this.userName = userName;
        this.engineID = engineID;
    }

    /** SNMP4J's OID of an authentication protocol code, or null for none or an unknown code. */
    public static OID authOID(int code) {
        switch (code) {
            case 21: return AuthMD5.ID;
            case 22: return AuthSHA.ID;
            case 23: return AuthHMAC192SHA256.ID;
            case 24: return AuthHMAC384SHA512.ID;
            default: return null;
        }
    }

    /** SNMP4J's OID of a privacy protocol code, or null for none or an unknown code. */
    public static OID privOID(int code) {
        switch (code) {
            case 50: return PrivDES.ID;
            case 49: return PrivAES128.ID;
            case 48: return PrivAES192.ID;
            case 47: return PrivAES256.ID;
            default: return null;
        }
    }

    /** SNMP4J's security level of a level byte (bit 1 auth, bit 2 privacy). */
    public static int snmp4jLevel(byte level) {
        if ((level & 2) != 0) {
            return SecurityLevel.AUTH_PRIV;
        }
        return (level & 1) != 0 ? SecurityLevel.AUTH_NOPRIV : SecurityLevel.NOAUTH_NOPRIV;
    }

    public byte[] getUserName() {
        return userName;
    }

    public byte[] getEngineID() {
        return engineID;
    }

    public void setEngineID(byte[] engineID) {
        this.engineID = engineID;
    }

    public void setSecurityName(byte[] securityName) {
        this.securityName = securityName;
    }

    public byte getSecurityLevel() {
        return securityLevel;
    }

    public void setSecurityLevel(byte securityLevel) {
        this.securityLevel = securityLevel;
    }

    public int getAuthProtocol() {
        return authProtocol;
    }

    public void setAuthProtocol(int authProtocol) {
        this.authProtocol = authProtocol;
    }

    public int getPrivProtocol() {
        return privProtocol;
    }

    public void setPrivProtocol(int privProtocol) {
        this.privProtocol = privProtocol;
    }

    public byte[] getAuthPassword() {
        return authPassword;
    }

    public void setAuthPassword(byte[] authPassword) {
        this.authPassword = authPassword;
    }

    public byte[] getPrivPassword() {
        return privPassword;
    }

    public void setPrivPassword(byte[] privPassword) {
        this.privPassword = privPassword;
    }

    public byte[] getAuthKey() {
        return authKey;
    }

    public void setAuthKey(byte[] authKey) {
        this.authKey = authKey;
    }

    public byte[] getPrivKey() {
        return privKey;
    }

    public void setPrivKey(byte[] privKey) {
        this.privKey = privKey;
    }

    public void setEngineBoots(int engineBoots) {
        this.engineBoots = engineBoots;
    }

    public void setEngineTime(int engineTime) {
        this.engineTime = engineTime;
    }

    public void setLocalTime(long localTime) {
        this.localTime = localTime;
    }

    public void setEngineEntry(SnmpEngineEntry engineEntry) {
        this.engineEntry = engineEntry;
    }

    /** The port of the agent this entry is for, or -1 when not known. */
    public int getPort() {
        if (port < 0 && engineEntry != null) {
            return engineEntry.getPort();
        }
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getHost() {
        return host;
    }
}
