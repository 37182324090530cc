package com.adventnet.me.opmanager.server.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Map;
import java.util.Properties;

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
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * The MIB browser on a new installation: the tree of the default MIB (RFC1213-MIB and the modules it
 * imports, from the installation's mibs folder) is loaded; a get of sysName.0 by name and a walk of
 * ifTable reach a small agent on this machine and show its answers under the MIB's names.
 */
class MibBrowserJobTest {

    @Test
    void defaultMibLoadsAndTheAgentIsReadByName() throws Exception {
        DefaultUdpTransportMapping transport = new DefaultUdpTransportMapping(new UdpAddress("127.0.0.1/0"));
        Snmp agent = new Snmp(transport);
        agent.addCommandResponder((CommandResponderEvent e) -> {
            PDU response = new PDU(e.getPDU());
            response.setType(PDU.RESPONSE);
            for (VariableBinding vb : response.getVariableBindings()) {
                OID oid = vb.getOid();
                if (e.getPDU().getType() == PDU.GET) {
                    vb.setVariable("1.3.6.1.2.1.1.5.0".equals(oid.toDottedString()) ? new OctetString("mibagent") : Null.noSuchObject);
                } else if (oid.size() == 10) {
                    // a column of ifTable (ifEntry.n): one row, of ifIndex 1, whose value is n
                    vb.setOid(new OID(oid).append(1));
                    vb.setVariable(new Integer32(oid.last()));
                } else {
                    vb.setVariable(Null.endOfMibView);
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
        try {
            MibBrowserApiUtil mib = new MibBrowserApiUtil();
            assertNull(mib.loadMibModulesAndNodes("RFC1213-MIB", null).get("error"));
            Properties detail = new Properties();
            detail.setProperty("host", "127.0.0.1");
            detail.setProperty("port", String.valueOf(transport.getListenAddress().getPort()));
            detail.setProperty("community", "public");
            detail.setProperty("SnmpVersion", "Snmp_Version2c");
            detail.setProperty("oid", "sysName.0");
            detail.setProperty("MibName", "RFC1213-MIB");
            detail.setProperty("resultstr", "");
            assertEquals("[sysName.0: mibagent]", String.valueOf(mib.snmpGet(detail, "127.0.0.1").get("result")));
            // RFC1158-MIB, imported on the way, defines the same table: the columns are RFC1213-MIB's
            detail.setProperty("oid", "ifTable");
            Map row = (Map) ((List) mib.snmpTable(detail, "127.0.0.1").get("result")).get(0);
            assertEquals("4", row.get("ifMtu"));
        } finally {
            agent.close();
        }
    }
}
