/* Stand-in for the SNMP library's SnmpAPI: the owner of a set of SnmpSessions. The SNMPv3 side (USM,
 * the local engine ID, the USM user and engine tables) is one per process, shared by every SnmpAPI,
 * so a user set up through one API answers requests sent through any other. SNMP4J runs its own
 * listener threads, so start() only marks the API started. With useDB the JDBC settings given are kept
 * for getDbOps(). */
package com.adventnet.snmp.snmp2;

import java.util.Vector;

import org.snmp4j.SNMP4JSettings;
import org.snmp4j.mp.MPv3;
import org.snmp4j.security.AuthHMAC192SHA256;
import org.snmp4j.security.AuthHMAC384SHA512;
import org.snmp4j.security.PrivAES192;
import org.snmp4j.security.PrivAES256;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.smi.OctetString;

import com.adventnet.snmp.snmp2.usm.USMUserTable;
import com.adventnet.utils.DatabaseOperations;

public class SnmpAPI {

    private static final byte[] LOCAL_ENGINE_ID = MPv3.createLocalEngineID();
    private static SecurityProtocols protocols;
    private static USM usm;
    private static final USMUserTable USM_TABLE = new USMUserTable();
    private static final SnmpEngineTable ENGINE_TABLE = new SnmpEngineTable();
    private static SnmpAPI defaultAPI;
    private static SnmpSession defaultSession;

    /** When true, the USM data of this API is meant to be kept in the database given to initJdbcParams. */
    public boolean useDB;

    private final Vector<SnmpSession> sessions = new Vector<>();
    private final DatabaseOperations dbOps = new DatabaseOperations();
    private volatile boolean started;

    static byte[] localEngineID() {
        return LOCAL_ENGINE_ID.clone();
    }

    /** The authentication and privacy protocols SNMP4J offers, SHA-2 and AES-192/256 included. */
    public static synchronized SecurityProtocols securityProtocols() {
        if (protocols == null) {
            protocols = SecurityProtocols.getInstance();
            protocols.addDefaultProtocols();
            protocols.addAuthenticationProtocol(new AuthHMAC192SHA256());
            protocols.addAuthenticationProtocol(new AuthHMAC384SHA512());
            protocols.addPrivacyProtocol(new PrivAES192());
            protocols.addPrivacyProtocol(new PrivAES256());
        }
        return protocols;
    }

    /** The process-wide user-based security model. */
    public static synchronized USM usm() {
        if (usm == null) {
            // take the agent's unauthenticated reports (wrong digest, unknown user) as the answer, so
            // that their reason reaches the caller instead of a time-out
            SNMP4JSettings.setReportSecurityLevelStrategy(SNMP4JSettings.ReportSecurityLevelStrategy.noAuthNoPrivIfNeeded);
            usm = new USM(securityProtocols(), new OctetString(LOCAL_ENGINE_ID), 0);
        }
        return usm;
    }

    /** The API and open session that targets and request servers made without one use. */
    public static synchronized SnmpSession getDefaultSession() throws SnmpException {
        if (defaultAPI == null) {
            defaultAPI = new SnmpAPI();
            defaultAPI.start();
        }
        if (defaultSession == null || !defaultSession.isOpen()) {
            defaultSession = new SnmpSession(defaultAPI);
            defaultSession.open();
        }
        return defaultSession;
    }

    public void start() {
        started = true;
    }

    /** Closes every session of this API. */
    public void close() {
        for (SnmpSession s : new Vector<>(sessions)) {
            s.close();
        }
        started = false;
    }

    void addSession(SnmpSession s) {
        if (!sessions.contains(s)) {
            sessions.add(s);
        }
    }

    void removeSession(SnmpSession s) {
        sessions.remove(s);
    }

    public Vector<SnmpSession> getSessionList() {
        return new Vector<>(sessions);
    }

    /** The request counters of the session of this API bound to the given local address and port,
     *  or null when none is. */
    public SnmpGroup getSnmpGroup(String localAddress, int localPort) {
        for (SnmpSession s : getSessionList()) {
            if (s.getLocalPort() == localPort) {
                for (String a : s.getLocalAddresses()) {
                    if (a.equals(localAddress)) {
                        return s.getGroup();
                    }
                }
            }
        }
        return null;
    }

    public SnmpEngineTable getSnmpEngine() {
        return ENGINE_TABLE;
    }

    public USMUserTable getUSMTable() {
        return USM_TABLE;
    }

    public DatabaseOperations getDbOps() {
        return dbOps;
    }

    public void initJdbcParams(String driver, String url, String user, String password) {
        dbOps.setParams(driver, url, user, password);
    }
}
