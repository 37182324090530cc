package com.adventnet.me.opmanager.server.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.adventnet.me.opmanager.server.discovery.SnmpTestAgent;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.Variable;

/**
 * The MIB browser on a new installation: the tree of the default MIB (RFC1213-MIB and the modules it
 * imports, from the installation's mibs folder) is loaded; a get of sysName.0 by name, a walk of
 * ifTable and a GETBULK reach a small agent on this machine and show its answers under the MIB's
 * names. The trees of the other modules of the mibs folder hold their own objects.
 */
class MibBrowserJobTest {

    @Test
    void defaultMibLoadsAndTheAgentIsReadByName() throws Exception {
        // A TreeMap keeps the OIDs sorted, so the key after each OID is the next object in tree
        // order, which a walk and a GETBULK step through.
        TreeMap<OID, Variable> values = new TreeMap<OID, Variable>();
        values.put(new OID("1.3.6.1.2.1.1.5.0"), new OctetString("mibagent"));
        // one row of ifTable, of ifIndex 1: each column ifEntry.n has the value n
        for (int n = 1; n <= 22; n++) {
            // Column n of row 1: n = 4 gives 1.3.6.1.2.1.2.2.1.4.1, ifMtu.1, with the value 4, as
            // the table check below expects.
            values.put(new OID("1.3.6.1.2.1.2.2.1." + n + ".1"), new Integer32(n));
        }
        SnmpTestAgent agent = new SnmpTestAgent("127.0.0.1", values);
        try {
            MibBrowserApiUtil mib = new MibBrowserApiUtil();
            // No "error" key means the module and its imports loaded. This must come before the
            // get, which names its object by the MIB's name and not by OID.
            assertNull(mib.loadMibModulesAndNodes("RFC1213-MIB", null).get("error"));
            Properties detail = new Properties();
            detail.setProperty("host", "127.0.0.1");
            detail.setProperty("port", String.valueOf(agent.port));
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
            // a GETBULK lists a row for each repetition asked: ifDescr.1, ifType.1, ifMtu.1
            detail.setProperty("oid", "ifDescr");
            detail.setProperty("maxrep", "3");
            // With only one row, the three successors of ifDescr are the first cells of the next
            // columns. Each one is a line of resultstr.
            assertEquals(3, mib.snmpGetBulk(detail, "127.0.0.1").getProperty("resultstr").split("\n").length);
        } finally {
            // Closed in finally, so the agent's port is freed even when an assertion fails.
            agent.close();
        }
    }

    /** HOST-RESOURCES-MIB has rows defined with AUGMENTS; IF-MIB has objects under mib-2 and snmpTraps. */
    @Test
    void theTreesOfHostResourcesAndIfMibHoldTheirObjectsBesideTheDefaultMib() throws Exception {
        MibBrowserApiUtil mib = new MibBrowserApiUtil();
        // The default MIB is loaded first, as on a new installation. Its tree is not looked at
        // here.
        mib.loadMibModulesAndNodes("RFC1213-MIB", null);
        assertNotNull(node(mib.loadMibModulesAndNodes("HOST-RESOURCES-MIB", null), "hrSWInstalledDate"));
        Map ifMib = mib.loadMibModulesAndNodes("IF-MIB", null);
        // ifHCInOctets has to be found inside the ifXTable node, not just anywhere in the module's
        // tree.
        assertNotNull(node(node(ifMib, "ifXTable"), "ifHCInOctets"));
        assertNotNull(node(ifMib, "ifDescr"));
    }

    /** The node of the tree (maps and lists) with the name given, or null. */
    private static Object node(Object tree, String name) {
        // A node is a map whose "Text" is its name.
        if (tree instanceof Map && name.equals(((Map) tree).get("Text"))) {
            return tree;
        }
        // Any other value has no children. The search is depth first and returns the first match.
        Collection children = tree instanceof Map ? ((Map) tree).values() : tree instanceof Collection ? (Collection) tree : List.of();
        for (Object child : children) {
            Object found = node(child, name);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
