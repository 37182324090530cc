/* Stand-in for the SNMP reachability check: one GET of sysObjectID with SNMP4J; true when the agent answers. */
package com.adventnet.netutils.fw.util;

import java.io.IOException;
import java.net.InetAddress;

import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

public class SnmpPing {
    private static final OID SYS_OBJECT_ID = new OID("1.3.6.1.2.1.1.2.0");

    /** version 1 or 2 (v2c); timeout in seconds. */
    public boolean snmpping(String host, String community, int port, int retries, int timeout, int version) {
        Snmp snmp = null;
        try {
            snmp = new Snmp(new DefaultUdpTransportMapping());
            snmp.listen();
            CommunityTarget target = new CommunityTarget();
            target.setAddress(new UdpAddress(InetAddress.getByName(host), port));
            target.setCommunity(new OctetString(community == null ? "" : community));
            target.setVersion(version == 1 ? SnmpConstants.version1 : SnmpConstants.version2c);
            target.setRetries(retries);
            target.setTimeout(timeout * 1000L);
            PDU pdu = new PDU();
            pdu.setType(PDU.GET);
            pdu.add(new VariableBinding(SYS_OBJECT_ID));
            ResponseEvent event = snmp.send(pdu, target);
            PDU response = event == null ? null : event.getResponse();
            return response != null && response.getErrorStatus() == PDU.noError;
        } catch (IOException e) {
            return false;
        } finally {
            if (snmp != null) {
                try {
                    snmp.close();
                } catch (IOException e) {
                    // already closed
                }
            }
        }
    }
}
