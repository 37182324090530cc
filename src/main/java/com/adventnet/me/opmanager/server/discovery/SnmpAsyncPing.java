/*
 * Discovers a device's SNMP system details by trying the discovery's credentials one at a time.
 * getRequiredSystemDetails walks the credential rows and calls query for each; query builds a
 * fresh SnmpTarget from the row, sends one GET for SYSTEM_OIDS and repackages the answer as an
 * SnmpPDU. The first non-null PDU goes to discovery.processSnmp with its row and stops the search.
 * If no row answers, no rows exist, or reading the rows throws, the host goes to
 * addNonSnmpTempList instead.
 */
package com.adventnet.me.opmanager.server.discovery;

import com.adventnet.me.opmanager.server.util.CredentialsUtil;
import com.adventnet.nms.netwatch.DiscoveryAPI;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.snmp.beans.SnmpTarget;
import com.adventnet.snmp.snmp2.SnmpPDU;
import com.adventnet.snmp.snmp2.SnmpVarBind;

import java.util.Iterator;

import org.snmp4j.PDU;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;

/**
 * Asks a device for its system details (sysDescr, sysObjectID, sysName, ipForwarding) with each
 * SNMP credential of the discovery in turn; the discovery gets the first answer with its
 * credential, or hears that the device gave none.
 */
public class SnmpAsyncPing {

    /**
     * The order fixes the positions: binding i of the reply fills variable i of the built PDU, and
     * slot 0 must be answered.
     */
    static final String[] SYSTEM_OIDS = {".1.3.6.1.2.1.1.1.0", ".1.3.6.1.2.1.1.2.0", ".1.3.6.1.2.1.1.5.0", ".1.3.6.1.2.1.4.1.0"};

    private final Discovery discovery;

    public SnmpAsyncPing(Discovery discovery) {
        this.discovery = discovery;
    }

    /**
     * The credentials are the SnmpCredentialDetails rows, then the SNMPV3CREDENTIALDETAILS rows; a
     * credential's own timeout and retries win over the discovery's.
     */
    public void getRequiredSystemDetails(String hostIP, DataObject snmpCredentials, int timeout, int retries) {
        try {
            if (snmpCredentials != null) {
                for (String table : new String[] {"SnmpCredentialDetails", "SNMPV3CREDENTIALDETAILS"}) {
                    for (Iterator it = snmpCredentials.getRows(table); it.hasNext();) {
                        Row cred = (Row) it.next();
                        SnmpPDU pdu = query(hostIP, cred, timeout, retries);
                        if (pdu != null) {
                            discovery.processSnmp(hostIP, pdu, cred);
                            // Returning here skips addNonSnmpTempList, so an answering host never
                            // lands in both lists.
                            return;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // An exception while reading rows ends the whole search, and the host is then treated
            // as non-SNMP.
            DiscoveryAPI.println(1, "SnmpAsyncPing: SNMP request to " + hostIP + " failed: " + e);
        }
        discovery.addNonSnmpTempList(hostIP);
    }

    private SnmpPDU query(String hostIP, Row cred, int timeout, int retries) {
        SnmpTarget target = new SnmpTarget();
        try {
            target.setTargetHost(hostIP);
            target.setTargetPort(intValue(cred.get("PORT"), 161));
            target.setTimeout(intValue(cred.get("TIMEOUT"), timeout));
            target.setRetries(intValue(cred.get("RETRIES"), retries));
            // Rows of the v3 table are always v3, whatever their VERSION column holds.
            int version = "SNMPV3CREDENTIALDETAILS".equalsIgnoreCase(cred.getTableName()) ? 3 : getVersion(cred.get("VERSION"));
            target.setSnmpVersion(version);
            if (version == 3) {
                target.setPrincipal((String) cred.get("USERNAME"));
                if (cred.get("CONTEXTNAME") != null) {
                    target.setContextName((String) cred.get("CONTEXTNAME"));
                }
                CredentialsUtil.setV3Keys(target, (String) cred.get("AUTHPROTOCOL"), (String) cred.get("AUTHPASSWORD"), (String) cred.get("PRIVPROTOCOL"), (String) cred.get("PRIVPASSWORD"));
                // The result of manage_v3_tables is not checked; a failed setup shows up later as
                // a missing or empty reply.
                if (target.create_v3_tables() == -3) {
                    target.manage_v3_tables();
                }
            } else {
                target.setCommunity((String) cred.get("READCOMMUNITY"));
            }
            // Partial answers let the GET return bindings even when some objects fail, so a device
            // without ipForwarding still counts as answering.
            target.setAttemptPartial(true);
            target.setObjectIDList(SYSTEM_OIDS);
            SnmpVarBind[] vbs = target.snmpGetVariableBindings();
            if (vbs == null || vbs.length < SYSTEM_OIDS.length || vbs[0] == null) {
                return null;
            }
            PDU response = new PDU();
            for (String oid : SYSTEM_OIDS) {
                // substring(1) drops the leading dot, so ".1.3.6.1.2.1.1.1.0" becomes
                // "1.3.6.1.2.1.1.1.0" for the snmp4j OID.
                response.add(new VariableBinding(new OID(oid.substring(1))));
            }
            SnmpPDU pdu = new SnmpPDU(response, version, new UdpAddress(java.net.InetAddress.getByName(hostIP), target.getTargetPort()));
            for (int i = 0; i < SYSTEM_OIDS.length; i++) {
                // Unanswered slots keep the empty variable of the new binding.
                if (vbs[i] != null) {
                    pdu.setVariable(i, vbs[i].getVariable());
                }
            }
            return pdu;
        } catch (Exception e) {
            DiscoveryAPI.println(4, "SnmpAsyncPing: no answer from " + hostIP + " : " + e);
            return null;
        } finally {
            // Runs after the return as well, so every attempt frees its target.
            target.releaseResources();
        }
    }

    /**
     * 0 for v1, 1 for v2c, 3 for v3, from "v1", "v2", "v3" or the numbers.
     */
    static int getVersion(Object version) {
        // "v2c" gives 1, "v1" or null gives 0, but a bare "1" also gives 1, so the number 1 means
        // v2c here.
        String v = version == null ? "v1" : version.toString().trim().toLowerCase();
        if (v.contains("3")) {
            return 3;
        }
        if (v.contains("2") || v.equals("1")) {
            return 1;
        }
        return 0;
    }

    private static int intValue(Object value, int defaultValue) {
        // A numeric column is used as is; a string such as " 5 " parses to 5, while "abc" or null
        // falls back to the default.
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        try {
            return value == null ? defaultValue : Integer.parseInt(value.toString().trim());
        } catch (NumberFormatException nfe) {
            return defaultValue;
        }
    }
}
