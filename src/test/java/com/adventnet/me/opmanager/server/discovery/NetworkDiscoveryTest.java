package com.adventnet.me.opmanager.server.discovery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.SchemaLoader;
import com.adventnet.persistence.WritableDataObject;

import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.StatusInformation;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * The discovery of a list of addresses: what answers no ping, what answers a ping but no SNMP, and
 * what answers SNMP (a small agent on this machine), which takes the device type of its sysOID.
 */
class NetworkDiscoveryTest {

    @BeforeAll
    static void schema() throws Exception {
        SchemaLoader.load();
        NmsUtil.webNMSModulesStarted = true;
    }

    private static OpManagerObject discover(String address, String[] credentials) throws Exception {
        DiscoveryJobTest.removeDevicesAt(address);
        NetworkDiscovery.getInstance().startDiscovery(null, null, new ArrayList(Arrays.asList(address)), credentials,
            "255.255.255.0", null, false, -1, false);
        TopoAPI topo = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        for (Object name : DiscoveryJobTest.at(address)) {
            ManagedObject mo = topo.getByName((String) name);
            if (mo instanceof OpManagerObject) {
                return (OpManagerObject) mo;
            }
        }
        return null;
    }

    /** An SNMP v2c credential of the port. */
    private static String credential(int port) throws Exception {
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

    @Test
    void anAddressThatDoesNotAnswerIsNotAdded() throws Exception {
        // a documentation address (TEST-NET-2) that no host here answers
        assertEquals(null, discover("198.51.100.23", null));
        assertTrue(DiscoveryJobTest.at("198.51.100.23").isEmpty());
    }

    @Test
    void aDeviceWithoutAnSnmpAgentIsAddedWithoutSnmp() throws Exception {
        int closedPort;
        try (DatagramSocket s = new DatagramSocket(0)) {
            closedPort = s.getLocalPort();
        }
        OpManagerObject device = discover("127.0.0.9", new String[] {credential(closedPort)});
        assertNotNull(device);
        assertFalse(device.getIsSNMP());
        assertEquals("Unknown", device.getType());
    }

    @Test
    void anSnmpDeviceTakesTheTypeOfItsSysOid() throws Exception {
        String sysOID = "1.3.6.1.4.1.99999." + (System.nanoTime() % 1000000);
        String type = "snmptype_" + System.nanoTime();
        DataObject d = new WritableDataObject();
        Row pack = new Row("DevicePackage");
        pack.set("DEVICETYPE", type);
        d.addRow(pack);
        Row oid = new Row("DeviceTypeToSysOID");
        oid.set("DEVICETYPEID", pack.get("DEVICETYPEID"));
        oid.set("SYSOID", sysOID);
        d.addRow(oid);
        DataAccess.add(d);
        Map<String, Variable> system = new HashMap<String, Variable>();
        system.put("1.3.6.1.2.1.1.1.0", new OctetString("test agent"));
        system.put("1.3.6.1.2.1.1.2.0", new OID(sysOID));
        system.put("1.3.6.1.2.1.1.5.0", new OctetString("testagent"));
        system.put("1.3.6.1.2.1.4.1.0", new Integer32(2));
        DefaultUdpTransportMapping transport = new DefaultUdpTransportMapping(new UdpAddress("127.0.0.11/0"));
        Snmp agent = new Snmp(transport);
        agent.addCommandResponder((CommandResponderEvent e) -> {
            PDU response = new PDU(e.getPDU());
            response.setType(PDU.RESPONSE);
            for (VariableBinding vb : response.getVariableBindings()) {
                Variable v = system.get(vb.getOid().toDottedString());
                vb.setVariable(v == null ? Null.noSuchObject : v);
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
        try {
            OpManagerObject device = discover("127.0.0.11", new String[] {credential(transport.getListenAddress().getPort())});
            assertNotNull(device);
            assertTrue(device.getIsSNMP());
            assertEquals(type, device.getType());
            assertEquals("testagent", device.getSysName());
        } finally {
            agent.close();
        }
    }
}
