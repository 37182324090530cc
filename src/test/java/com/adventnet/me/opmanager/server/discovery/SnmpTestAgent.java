package com.adventnet.me.opmanager.server.discovery;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.concurrent.ConcurrentSkipListMap;

import org.snmp4j.CommandResponderEvent;
import org.snmp4j.MessageDispatcherImpl;
import org.snmp4j.PDU;
import org.snmp4j.ScopedPDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.MPv3;
import org.snmp4j.mp.StatusInformation;
import org.snmp4j.security.AuthSHA;
import org.snmp4j.security.SecurityLevel;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.security.UsmUser;
import org.snmp4j.smi.Gauge32;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * A small SNMP agent of the tests on a loopback address (SNMP4J, any free port or the given one): it answers from
 * its values, a get each OID, a get-next the next OID of each, a get-bulk that as often as asked. One made with an
 * SNMPv3 user answers that user's authenticated requests alone.
 */
public class SnmpTestAgent implements AutoCloseable {

    private final Snmp snmp;
    public final int port;

    public SnmpTestAgent(String address, NavigableMap<OID, Variable> values) throws Exception {
        this(address, 0, values);
    }

    /** The agent on the port (0: any free one) of the address. */
    public SnmpTestAgent(String address, int port, NavigableMap<OID, Variable> values) throws Exception {
        this(address, port, values, null, null);
    }

    /**
     * The agent on the port (0: any free one) of the address that, given a user, answers SNMPv3
     * alone, to the user with SHA authentication by the password and no privacy, and no request of
     * a lower level.
     */
    public SnmpTestAgent(String address, int port, NavigableMap<OID, Variable> values, String user, String authPassword) throws Exception {
        DefaultUdpTransportMapping transport = new DefaultUdpTransportMapping(new UdpAddress(address + "/" + port));
        if (user == null) {
            snmp = new Snmp(transport);
        } else {
            OctetString engineID = new OctetString(MPv3.createLocalEngineID(new OctetString(address)));
            USM usm = new USM(SecurityProtocols.getInstance().addDefaultProtocols(), engineID, 0);
            usm.addUser(new OctetString(user), engineID, new UsmUser(new OctetString(user), AuthSHA.ID, new OctetString(authPassword), null, null));
            MessageDispatcherImpl dispatcher = new MessageDispatcherImpl();
            dispatcher.addMessageProcessingModel(new MPv3(usm));
            snmp = new Snmp(dispatcher, transport);
        }
        snmp.addCommandResponder((CommandResponderEvent e) -> {
            if (user != null && e.getSecurityLevel() < SecurityLevel.AUTH_NOPRIV) {
                e.setProcessed(true);
                return;
            }
            PDU request = e.getPDU();
            PDU response = request instanceof ScopedPDU ? new ScopedPDU((ScopedPDU) request) : new PDU();
            response.clear();
            response.setType(PDU.RESPONSE);
            response.setRequestID(request.getRequestID());
            List<OID> current = new ArrayList<OID>();
            for (VariableBinding vb : request.getVariableBindings()) {
                current.add(vb.getOid());
            }
            int rounds = request.getType() == PDU.GETBULK ? Math.max(1, request.getMaxRepetitions()) : 1;
            for (int r = 0; r < rounds; r++) {
                for (int c = 0; c < current.size(); c++) {
                    OID oid = current.get(c);
                    if (request.getType() == PDU.GET) {
                        Variable v = values.get(oid);
                        response.add(new VariableBinding(oid, v == null ? Null.noSuchObject : v));
                    } else {
                        Map.Entry<OID, Variable> next = values.higherEntry(oid);
                        response.add(next == null ? new VariableBinding(oid, Null.endOfMibView) : new VariableBinding(next.getKey(), next.getValue()));
                        current.set(c, next == null ? oid : next.getKey());
                    }
                }
            }
            try {
                e.getMessageDispatcher().returnResponsePdu(e.getMessageProcessingModel(), e.getSecurityModel(), e.getSecurityName(),
                    e.getSecurityLevel(), response, e.getMaxSizeResponsePDU(), e.getStateReference(), new StatusInformation());
            } catch (Exception x) {
                throw new IllegalStateException(x);
            }
            e.setProcessed(true);
        });
        transport.listen();
        this.port = transport.getListenAddress().getPort();
    }

    /** The values of a net-snmp host of the name (sysObjectID and sysName), to which a test adds its own. */
    public static NavigableMap<OID, Variable> system(String sysName) {
        NavigableMap<OID, Variable> values = new ConcurrentSkipListMap<OID, Variable>();
        values.put(new OID("1.3.6.1.2.1.1.2.0"), new OID("1.3.6.1.4.1.8072.3.2.10"));
        values.put(new OID("1.3.6.1.2.1.1.5.0"), new OctetString(sysName));
        return values;
    }

    /** Adds the host's interface eth0 (ifIndex 1, ethernet, of the speed, up) with the address (/24) on it. */
    public static void eth0(NavigableMap<OID, Variable> values, String address, long speed) {
        Variable[] eth0 = {new Integer32(1), new OctetString("eth0"), new Integer32(6), new Gauge32(speed),
            new OctetString(new byte[] {2, 0, 0, 0, 0, 1}), new Integer32(1), new Integer32(1)};
        int[] columns = {1, 2, 3, 5, 6, 7, 8};
        for (int i = 0; i < columns.length; i++) {
            values.put(new OID("1.3.6.1.2.1.2.2.1." + columns[i] + ".1"), eth0[i]);
        }
        values.put(new OID("1.3.6.1.2.1.4.20.1.1." + address), new IpAddress(address));
        values.put(new OID("1.3.6.1.2.1.4.20.1.2." + address), new Integer32(1));
        values.put(new OID("1.3.6.1.2.1.4.20.1.3." + address), new IpAddress("255.255.255.0"));
    }

    /** A new SNMP v2c credential (community public) of the port; the program has no operation that adds one. */
    public static String credential(int port) throws Exception {
        String name = "snmpcred_" + System.nanoTime();
        DataObject d = new WritableDataObject();
        Row cm = new Row("CredentialManager");
        cm.set("CREDENTIALNAME", name);
        cm.set("TYPE", "SNMP v1/v2");
        d.addRow(cm);
        Row snmp = new Row("SnmpCredentialDetails");
        snmp.set("CREDENTIALID", cm.get("CREDENTIALID"));
        snmp.set("READCOMMUNITY", "public");
        snmp.set("WRITECOMMUNITY", "private");
        snmp.set("PORT", port);
        snmp.set("TIMEOUT", 1);
        snmp.set("RETRIES", 0);
        snmp.set("VERSION", "v2");
        d.addRow(snmp);
        DataAccess.add(d);
        return name;
    }

    /** A new SNMP v3 credential of the port: the user with SHA authentication by the password, no privacy. */
    public static String v3Credential(int port, String user, String authPassword) throws Exception {
        String name = "snmpv3cred_" + System.nanoTime();
        DataObject d = new WritableDataObject();
        Row cm = new Row("CredentialManager");
        cm.set("CREDENTIALNAME", name);
        cm.set("TYPE", "SNMP v3");
        d.addRow(cm);
        Row snmp = new Row("SNMPV3CREDENTIALDETAILS");
        snmp.set("CREDENTIALID", cm.get("CREDENTIALID"));
        snmp.set("USERNAME", user);
        snmp.set("CONTEXTNAME", "");
        snmp.set("AUTHPROTOCOL", "SHA");
        snmp.set("AUTHPASSWORD", authPassword);
        snmp.set("PORT", port);
        snmp.set("TIMEOUT", 1);
        snmp.set("RETRIES", 0);
        d.addRow(snmp);
        DataAccess.add(d);
        return name;
    }

    @Override
    public void close() throws Exception {
        snmp.close();
    }
}
