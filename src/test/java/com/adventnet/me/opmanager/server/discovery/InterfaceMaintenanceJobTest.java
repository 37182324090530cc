package com.adventnet.me.opmanager.server.discovery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.me.itom.framework.ITOMSecurityUtil;
import com.adventnet.me.opmanager.server.SuperAdmin;
import com.adventnet.me.opmanager.server.WebApp;
import com.adventnet.me.opmanager.server.sm.ProblemHandler;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.SchemaLoader;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.opmanager.server.util.DBConfPopulator;
import com.me.opmanager.server.discovery.intf.InterfaceDiscovery;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.NavigableMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.Variable;

/**
 * An interface added through the discovery API (updateInterfaces) gets its type's poll interval,
 * which its summary shows, and at once its traffic poll (IntfStats) at that period. The interface
 * maintenance tasks of ProblemHandler (handleMissingIntfStatPD, encryptIntfCommunity) on it, its
 * traffic poll gone and the device's communities in plain text: it gets its traffic poll again with
 * the read community, and its communities are stored encrypted (64 characters), decrypting to the
 * device's; once the device no longer has it, the interface rediscovery (getAllInterfacesForDevice,
 * updateInterfaces) removes it with its traffic poll. Of two interfaces added, one deleted by the
 * user (deleteInterfaces): the rediscovery flags it removed by the user and the other existing, and
 * the interface discovery (InterfaceDiscovery.startDiscovery) does not add it back.
 */
class InterfaceMaintenanceJobTest {

    private static final String ADDRESS = "127.0.40.21";

    @Test
    void anAddedInterfaceGetsItsTrafficPollAndItsCommunitiesEncrypted() throws Exception {
        SchemaLoader.load();
        new DBConfPopulator().populate();
        NmsUtil.webNMSModulesStarted = true;
        String key = SuperAdmin.key();
        NavigableMap<OID, Variable> values = SnmpTestAgent.system("maintagent");
        SnmpTestAgent.eth0(values, ADDRESS, 100000000);
        try (SnmpTestAgent agent = new SnmpTestAgent(ADDRESS, values)) {
            DiscoveryJobTest.removeDevicesAt(ADDRESS);
            String device = DiscoveryJobTest.discover(ADDRESS, new String[] {SnmpTestAgent.credential(agent.port)});
            String intf = DiscoveryJobTest.addInterface(key, device);
            Criteria poll = new Criteria(new Column("PolledData", "NAME"), "IntfStats", 0).and(new Criteria(new Column("PolledData", "PARENTOBJ"), intf, 0));
            String interval = new JSONObject(WebApp.call(key, "GET", "/api/json/device/getInterfaceSummary", "interfaceName", intf)).getString("pollInterval");
            assertTrue(Integer.parseInt(interval) > 0);
            assertEquals(interval, String.valueOf(DataAccess.get("PolledData", poll).getFirstValue("PolledData", "PERIOD")));
            DataAccess.delete(poll);

            // the two tasks run here; the schedule of all the tasks (an OPM edition's) is not set up in this JVM
            boolean opm = NmsUtil.isOPM;
            NmsUtil.isOPM = false;
            ProblemHandler handler = ProblemHandler.getInstance();
            NmsUtil.isOPM = opm;
            handler.handleMissingIntfStatPD(handler.new ProblemObject("handleMissingIntfStatPD"));
            handler.encryptIntfCommunity(handler.new ProblemObject("encryptIntfCommunity"));

            assertEquals("public", DataAccess.get("PolledData", poll).getFirstValue("PolledData", "COMMUNITY"));
            DataObject topo = DataAccess.get("TopoObject", new Criteria(new Column("TopoObject", "NAME"), intf, 0));
            String community = (String) topo.getFirstValue("TopoObject", "COMMUNITY");
            String topoKey = ITOMSecurityUtil.getInstance().getModuleSpecificEARKey("TOPOLOGY_COMMUNITY");
            assertEquals(64, community.length());
            assertEquals("public", ITOMSecurityUtil.getInstance().decryptWithKey(topoKey, community));
            assertEquals("private", ITOMSecurityUtil.getInstance().decryptWithKey(topoKey, (String) topo.getFirstValue("TopoObject", "WRITECOMMUNITY")));

            // the device has eth1 in place of eth0: the interface rediscovery removes eth0, and its poll with it
            for (int column : new int[] {1, 2, 3, 5, 6, 7, 8}) {
                values.put(new OID("1.3.6.1.2.1.2.2.1." + column + ".2"), values.remove(new OID("1.3.6.1.2.1.2.2.1." + column + ".1")));
            }
            values.put(new OID("1.3.6.1.2.1.2.2.1.1.2"), new Integer32(2));
            values.put(new OID("1.3.6.1.2.1.2.2.1.2.2"), new OctetString("eth1"));
            JSONArray listed = new JSONArray(WebApp.call(key, "GET", "/api/json/discovery/getAllInterfacesForDevice", "deviceName", device));
            String removed = null;
            for (int i = 0; i < listed.length(); i++) {
                removed = "2".equals(listed.getJSONObject(i).optString("ifStatusFlag")) ? listed.getJSONObject(i).optString("id") : removed;
            }
            WebApp.call(key, "POST", "/api/json/discovery/updateInterfaces", "deviceName", device, "update", "true", "interfaceIDs", "[" + removed + "]");
            assertNull(((TopoAPI) NmsUtil.getAPI("TopoAPI")).getByName(intf));
            assertTrue(DataAccess.get("PolledData", poll).isEmpty());

            // eth2 (ifIndex 3) beside eth1: both added, then eth1 deleted by the user
            for (int column : new int[] {1, 2, 3, 5, 6, 7, 8}) {
                values.put(new OID("1.3.6.1.2.1.2.2.1." + column + ".3"), values.get(new OID("1.3.6.1.2.1.2.2.1." + column + ".2")));
            }
            values.put(new OID("1.3.6.1.2.1.2.2.1.1.3"), new Integer32(3));
            values.put(new OID("1.3.6.1.2.1.2.2.1.2.3"), new OctetString("eth2"));
            WebApp.call(key, "GET", "/api/json/discovery/getAllInterfacesForDevice", "deviceName", device);
            WebApp.call(key, "POST", "/api/json/discovery/updateInterfaces", "deviceName", device, "update", "true", "interfaceIDs", "[1,2]");
            JSONArray added = new JSONObject(WebApp.call(key, "GET", "/api/json/device/getInterfaces", "name", device)).getJSONArray("interfaces");
            assertEquals(2, added.length(), added.toString());
            String eth1 = "2".equals(added.getJSONObject(0).getString("ifIndex")) ? added.getJSONObject(0).getString("name") : added.getJSONObject(1).getString("name");
            WebApp.call(key, "POST", "/api/json/discovery/deleteInterfaces", "name", eth1);
            // the rediscovery flags eth1 removed by the user (3) and eth2 existing (1)
            listed = new JSONArray(WebApp.call(key, "GET", "/api/json/discovery/getAllInterfacesForDevice", "deviceName", device));
            assertEquals(2, listed.length(), listed.toString());
            for (int i = 0; i < listed.length(); i++) {
                assertEquals("2".equals(listed.getJSONObject(i).optString("IFINDEX")) ? "3" : "1", listed.getJSONObject(i).optString("ifStatusFlag"), listed.toString());
            }
            // the interface discovery (of a scheduled discovery of existing devices) does not add eth1 back
            new InterfaceDiscovery().startDiscovery(new ArrayList<String>(Arrays.asList(device)), null, null);
            added = new JSONObject(WebApp.call(key, "GET", "/api/json/device/getInterfaces", "name", device)).getJSONArray("interfaces");
            assertEquals(1, added.length(), added.toString());
            assertEquals("3", added.getJSONObject(0).getString("ifIndex"));
        } finally {
            DiscoveryJobTest.removeDevicesAt(ADDRESS);
        }
    }

    /**
     * The parent node fix of a probe (handleParentNode) gives an interface whose parent node holds
     * the probe's ID without the dot before it the parent node ending in "." and the ID; a parent
     * node without the ID at all is left as it is and does not stop the fix of the others.
     */
    @Test
    void theParentNodeFixRelinksAnInterfaceBesideOneWithoutTheProbeID() throws Exception {
        SchemaLoader.load();
        NmsUtil.webNMSModulesStarted = true;
        TopoAPI topo = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        ManagedObject probe = null;
        if (ProblemHandler.getProbeID().equals("")) {
            probe = new ManagedObject();
            probe.setName("parentnodejob-probe");
            probe.setType("Region");
            topo.addObject(probe);
        }
        String probeID = ProblemHandler.getProbeID();
        // the other interfaces' parent nodes, put back after the fix
        Map<Object, Object> others = new HashMap<Object, Object>();
        for (Object[] row : OpManagerDBUtil.selectRows("select NAME, PARENTNODE from IpAddress")) {
            others.put(row[0], row[1]);
        }
        String[][] interfaces = {{"IF-parentnodejob-core", "parentnodejobcore" + probeID}, {"IF-parentnodejob-edge", "parentnodejobedge"}};
        DataObject dobj = new WritableDataObject();
        for (String[] intf : interfaces) {
            Row row = new Row("IpAddress");
            row.set("NAME", intf[0]);
            row.set("PARENTNODE", intf[1]);
            dobj.addRow(row);
        }
        DataAccess.add(dobj);
        try {
            boolean opm = NmsUtil.isOPM;
            NmsUtil.isOPM = false;
            ProblemHandler handler = ProblemHandler.getInstance();
            NmsUtil.isOPM = opm;
            handler.handleParentNode(handler.new ProblemObject("handleParentNode"));

            assertEquals("parentnodejobcore." + probeID, OpManagerDBUtil.selectValue("select PARENTNODE from IpAddress where NAME=?", interfaces[0][0]));
            assertEquals("parentnodejobedge", OpManagerDBUtil.selectValue("select PARENTNODE from IpAddress where NAME=?", interfaces[1][0]));
        } finally {
            for (String[] intf : interfaces) {
                OpManagerDBUtil.updateRows("delete from IpAddress where NAME=?", intf[0]);
            }
            for (Object[] row : OpManagerDBUtil.selectRows("select NAME, PARENTNODE from IpAddress")) {
                if (others.containsKey(row[0]) && !String.valueOf(others.get(row[0])).equals(String.valueOf(row[1]))) {
                    OpManagerDBUtil.updateRows("update IpAddress set PARENTNODE=? where NAME=?", others.get(row[0]), row[0]);
                }
            }
            if (probe != null) {
                topo.deleteObject(topo.getByName(probe.getName()), false, true);
            }
        }
    }

    /**
     * The subnet fix (handleSubnets) gives an IPv6 device with its netmask stored but no default
     * interface an IPv6 default interface in the network of its address.
     */
    @Test
    void theSubnetFixAddsAnIPv6DefaultInterfaceForADeviceWithAStoredNetmask() throws Exception {
        SchemaLoader.load();
        NmsUtil.webNMSModulesStarted = true;
        String device = "subnetsjob-v6";
        OpManagerDBUtil.updateRows("insert into OpManagerObject (NAME) values (?)", device);
        OpManagerDBUtil.updateRows("insert into TopoObject (NAME, IPADDRESS, NETMASK) values (?, ?, ?)", device, "fd00:40::21", "fd00:40::0");
        try {
            boolean opm = NmsUtil.isOPM;
            NmsUtil.isOPM = false;
            ProblemHandler handler = ProblemHandler.getInstance();
            NmsUtil.isOPM = opm;
            handler.handleSubnets(handler.new ProblemObject("handleSubnets"));

            assertEquals("true", OpManagerDBUtil.selectValue("select ISIPV6 from IpAddress where NAME=?", "IF-" + device));
            assertEquals("fd00:40::0", OpManagerDBUtil.selectValue("select PARENTNET from IpAddress where NAME=?", "IF-" + device));
        } finally {
            TopoAPI topo = (TopoAPI) NmsUtil.getAPI("TopoAPI");
            if (topo.getByName("fd00:40::0") != null) {
                topo.deleteObject(topo.getByName("fd00:40::0"), false, true);
            }
            for (String name : new String[] {device, "IF-" + device}) {
                OpManagerDBUtil.updateRows("delete from IpAddress where NAME=?", name);
                OpManagerDBUtil.updateRows("delete from TopoObject where NAME=?", name);
            }
            OpManagerDBUtil.updateRows("delete from OpManagerObject where NAME=?", device);
        }
    }
}
