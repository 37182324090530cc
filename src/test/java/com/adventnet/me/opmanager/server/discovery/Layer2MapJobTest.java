/*
 * Starts the four agents once for the whole class and adds one LLDP map in @BeforeAll. Every test
 * reads or extends that shared map, and one test adds a second map built from the forwarding
 * table. For each of agents two to four, the seed's value map holds a bridge port, a forwarding
 * entry and an ARP entry that share one MAC, so a MAC ties a port to an address. Map nodes are
 * looked up by address through getDiscoveredLayer2Map. The last test starts the server in a child
 * JVM and watches its log for the scheduling of the stored map.
 */
package com.adventnet.me.opmanager.server.discovery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.me.opmanager.server.SuperAdmin;
import com.adventnet.me.opmanager.server.WebApp;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.mfw.Starter;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.SchemaLoader;
import com.calvodex.opmanager.server.util.DBConfPopulator;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.NavigableMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.Variable;

/**
 * Layer 2 maps through the discovery API, of four agents on one port: a seed switch (LLDP-MIB,
 * BRIDGE-MIB, ipNetToMediaTable) whose LLDP neighbours are the second and third agent, the second's
 * the fourth, and whose forwarding and ARP tables hold the other three's MACs and addresses.
 */
class Layer2MapJobTest {

    /**
     * Entry n − 1 is agent n's address, with the seed first; the helpers index it by agent number
     * minus one.
     */
    private static final String[] AT = {"127.0.69.1", "127.0.69.2", "127.0.69.3", "127.0.69.4"};
    /**
     * Filled in address order, so AGENTS.get(0) is the seed, whose port the others reuse.
     */
    private static final List<SnmpTestAgent> AGENTS = new ArrayList<SnmpTestAgent>();
    private static String key;
    private static String credential;
    /** The LLDP map (with dependencies) and addLayer2Map's answer for it. */
    private static JSONObject lldp;

    @BeforeAll
    static void agentsAndMap() throws Exception {
        SchemaLoader.load();
        new DBConfPopulator().populate();
        NmsUtil.webNMSModulesStarted = true;
        key = SuperAdmin.key();
        NavigableMap<OID, Variable> seed = SnmpTestAgent.system("l2switch1");
        // Agent n sits on seed bridge port n − 1. For n = 3 that is port 2, MAC 2.0.0.69.0.3, and
        // an ARP index of 1 followed by agent three's address.
        for (int n = 2; n <= 4; n++) {
            int port = n - 1;
            String mac = "2.0.0.69.0." + n;
            // ipNetToMediaTable is indexed by ifIndex and then the IP address, and every entry
            // here uses ifIndex 1.
            String arp = "1." + AT[n - 1];
            seed.put(new OID("1.3.6.1.2.1.31.1.1.1.1." + port), new OctetString("port" + port));
            // dot1dBasePortIfIndex: each bridge port maps to the ifIndex of the same number.
            seed.put(new OID("1.3.6.1.2.1.17.1.4.1.2." + port), new Integer32(port));
            // dot1dTpFdbTable is indexed by the MAC's six bytes in decimal, which must equal
            // mac(n); status 3 marks the entry as learned.
            seed.put(new OID("1.3.6.1.2.1.17.4.3.1.1." + mac), mac(n));
            seed.put(new OID("1.3.6.1.2.1.17.4.3.1.2." + mac), new Integer32(port));
            seed.put(new OID("1.3.6.1.2.1.17.4.3.1.3." + mac), new Integer32(3));
            // ipNetToMediaTable columns 1 to 4: ifIndex, physical address, network address, and
            // type 3 (dynamic).
            seed.put(new OID("1.3.6.1.2.1.4.22.1.1." + arp), new Integer32(1));
            seed.put(new OID("1.3.6.1.2.1.4.22.1.2." + arp), mac(n));
            seed.put(new OID("1.3.6.1.2.1.4.22.1.3." + arp), new IpAddress(AT[n - 1]));
            seed.put(new OID("1.3.6.1.2.1.4.22.1.4." + arp), new Integer32(3));
        }
        // The LLDP tree: seed port 1 sees agent two and port 2 sees agent three; agent two's port
        // 1 sees agent four.
        lldpNeighbour(seed, 1, 2);
        lldpNeighbour(seed, 2, 3);
        NavigableMap<OID, Variable> second = SnmpTestAgent.system("l2host2");
        lldpNeighbour(second, 1, 4);
        List<NavigableMap<OID, Variable>> values = Arrays.asList(seed, second, SnmpTestAgent.system("l2host3"), SnmpTestAgent.system("l2host4"));
        for (int n = 0; n < values.size(); n++) {
            // Every agent reports sysDescr Linux.
            values.get(n).put(new OID("1.3.6.1.2.1.1.1.0"), new OctetString("Linux"));
            // The seed is built with port 0 and each later agent with the seed's port, so the one
            // credential made from that port reaches all four addresses.
            AGENTS.add(new SnmpTestAgent(AT[n], n == 0 ? 0 : AGENTS.get(0).port, values.get(n)));
        }
        credential = SnmpTestAgent.credential(AGENTS.get(0).port);
        // Made with autoDependency true; the link, node, export and dependency tests all read this
        // map.
        lldp = addMap("2", "true");
    }

    @AfterAll
    static void stop() throws Exception {
        // Closes every agent and then removes any device a test discovered at the four addresses.
        for (SnmpTestAgent agent : AGENTS) {
            agent.close();
        }
        for (String address : AT) {
            DiscoveryJobTest.removeDevicesAt(address);
        }
    }

    private static OctetString mac(int n) {
        // The bytes match the dotted MAC text used in the forwarding and ARP indexes, so values
        // and indexes agree.
        return new OctetString(new byte[] {2, 0, 0, 69, 0, (byte) n});
    }

    /** The agent n's row of lldpRemTable on the local port, and its address in lldpRemManAddrTable. */
    private static void lldpNeighbour(NavigableMap<OID, Variable> values, int port, int n) {
        // lldpRemTable columns 4, 5, 8, 9 and 12: chassis id subtype (4, a MAC address), chassis
        // id, port description, system name and capabilities enabled.
        Variable[] row = {new Integer32(4), mac(n), new OctetString("eth" + port), new OctetString("l2host" + n), new OctetString(new byte[] {0x20, 0})};
        int[] columns = {4, 5, 8, 9, 12};
        for (int i = 0; i < columns.length; i++) {
            // The row index is time mark 0, then the local port, then remote index 1.
            values.put(new OID("1.0.8802.1.1.2.1.4.1.1." + columns[i] + ".0." + port + ".1"), row[i]);
        }
        // The index of lldpRemManAddrTable ends with address subtype 1 (IPv4), length 4 and the
        // neighbour's address, so the address is read from the index itself.
        values.put(new OID("1.0.8802.1.1.2.1.4.2.1.3.0." + port + ".1.1.4." + AT[n - 1]), new Integer32(2));
    }

    /** addLayer2Map's answer (its first object) for a new map of the seed with the protocols. */
    private static JSONObject addMap(String protocols, String autoDependency) throws Exception {
        // The nanoTime suffix gives each call a new map name, so the second map does not clash
        // with the first.
        return new JSONObject(new JSONTokener(WebApp.call(key, "POST", "/api/json/discovery/addLayer2Map", "mapName", "l2map" + System.nanoTime(),
            "seedDevice", AT[0], "startIp", AT[0], "endIp", "127.0.69.9", "discoveryProtocols", protocols, "credentialName", credential,
            "scheduleInterval", "1", "autoDependency", autoDependency)));
    }

    /** The map's nodes (getDiscoveredLayer2Map) by address. */
    private static JSONObject nodes(long mapId) throws Exception {
        String answer = WebApp.call(key, "GET", "/api/json/discovery/getDiscoveredLayer2Map", "mapId", String.valueOf(mapId));
        // The nodes sit under mapDetails.deviceProperties of the answer.
        JSONArray devices = new JSONObject(answer).getJSONObject("mapDetails").getJSONArray("deviceProperties");
        JSONObject byAddress = new JSONObject();
        for (int i = 0; i < devices.length(); i++) {
            // Keyed by endnodeaddress; if two devices share an address, the later one replaces the
            // earlier.
            byAddress.put(devices.getJSONObject(i).getString("endnodeaddress"), devices.getJSONObject(i));
        }
        return byAddress;
    }

    /** The walk's links are stored as a tree from the seed (the row iterator takes each link once); rediscovered unchanged, no link is recorded as removed. */
    @Test
    void anLldpMapOfTheNeighboursIsStored() throws Exception {
        // The whole answer goes with the assertion, so a different code shows what the server
        // said.
        assertEquals(3015, lldp.getInt("code"), lldp.toString());
        // Ordered by end address, so the expected order is seed > two, seed > three, two > four.
        List<Object[]> links = OpManagerDBUtil.selectRows("select FROMNODEADDRESS, ENDNODEADDRESS from LAYER2MAPPING where MAPID=? order by ENDNODEADDRESS", lldp.getLong("mapId"));
        assertEquals(Arrays.asList(AT[0] + ">" + AT[1], AT[0] + ">" + AT[2], AT[1] + ">" + AT[3]), Arrays.asList(links.stream().map(l -> l[0] + ">" + l[1]).toArray()));
        // Rediscovers the same map while the agents answer as before.
        WebApp.call(key, "POST", "/api/json/discovery/discoverLayer2Map", "mapId", String.valueOf(lldp.getLong("mapId")));
        assertEquals(0L, ((Number) OpManagerDBUtil.selectValue("select count(*) from LAYER2DIFFMAPPING where MAPID=? and ACTION=3", lldp.getLong("mapId"))).longValue());
    }

    /** A node's properties (LAYER2DEVICEPROPS, joined by a criteria) give its category and name. */
    @Test
    void theMapShowsTheNodesCategories() throws Exception {
        // Agent four's node; its parent is agent two, its LLDP neighbour.
        JSONObject node = nodes(lldp.getLong("mapId")).getJSONObject(AT[3]);
        assertEquals("Server", node.getString("category"));
        assertEquals("l2host4", node.getString("displayname"));
        assertEquals(AT[1], node.getString("parentName"));
    }

    /** The ARP table polled anyway resolves the forwarding table's MACs to the neighbours. */
    @Test
    void aForwardingTableMapFindsTheNeighboursByTheirMacs() throws Exception {
        // A second map with other protocols and no dependencies. Agent three is found from its MAC
        // in the seed's forwarding table and parented on the seed.
        JSONObject fdb = addMap("5", "false");
        assertEquals(3015, fdb.getInt("code"), fdb.toString());
        assertEquals(AT[0], nodes(fdb.getLong("mapId")).getJSONObject(AT[2]).getString("parentName"));
    }

    /** Once a node is a managed device, the map shows it as discovered and exports to Visio. */
    @Test
    void aMapOfManagedDevicesIsShownAndExported() throws Exception {
        // Once agent three is a managed device, its map node carries the device's name as moName.
        String device = DiscoveryJobTest.discover(AT[2], new String[] {credential});
        JSONObject node = nodes(lldp.getLong("mapId")).getJSONObject(AT[2]);
        assertEquals("true", node.getString("discovered"));
        assertEquals(device, node.getString("moName"));
        String visio = WebApp.call(key, "GET", "/api/json/discovery/exportToVisio", "mapId", String.valueOf(lldp.getLong("mapId")));
        // The Visio export must hold a map symbol named by agent three's address.
        assertTrue(visio.contains("<MapSymbol") && visio.contains("name=\"" + AT[2] + "\""), visio);
    }

    /** The chosen nodes are added, each dependent on its parent in the map. */
    @Test
    void theChosenNodesAreAddedWithTheirDependency() throws Exception {
        // Both addresses are removed first, so the API call has to discover them anew.
        DiscoveryJobTest.removeDevicesAt(AT[1]);
        DiscoveryJobTest.removeDevicesAt(AT[3]);
        WebApp.call(key, "POST", "/api/json/discovery/discoverLayer2Devices", "mapId", String.valueOf(lldp.getLong("mapId")),
            "deviceNames", AT[1] + "," + AT[3]);
        String sql = "select o.DEPENDENT from OpManagerObject o inner join TopoObject t on t.NAME=o.NAME where t.IPADDRESS=?";
        Object parent = null;
        // Waits up to 30 seconds (300 × 100 ms) until agent four's object has a non-empty
        // DEPENDENT.
        for (int i = 0; i < 300 && (parent == null || parent.toString().isEmpty()); i++) {
            Thread.sleep(100);
            parent = OpManagerDBUtil.selectValue(sql, AT[3]);
        }
        // The expected parent is the device at agent two, which is agent four's LLDP parent.
        assertEquals(DiscoveryJobTest.at(AT[1]).get(0), parent);
    }

    /** The start (as the host's starter runs it) schedules the stored maps: one whose interval has passed runs in 30 minutes. */
    @Test
    void theStartSchedulesAStoredMapThatIsDue() throws Exception {
        long mapId = lldp.getLong("mapId");
        // LASTUPDATED is set two days back, so the map's interval has passed when the start reads
        // it.
        OpManagerDBUtil.updateRows("update LAYER2CONFIGURATION set LASTUPDATED=? where MAPID=?", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(2), mapId);
        int port;
        // Reserves a free port for the child's web server; the socket closes before the child
        // starts, so the port is free again.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // The child runs the same Java and classpath, with server.home pointing at the built
        // classes.
        List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
            "-Dserver.home=" + new File("target/classes").getAbsolutePath(), "-Dwebserver.port=" + port));
        // db.name is passed on only when this JVM has it set.
        if (System.getProperty("db.name") != null) {
            command.add("-Ddb.name=" + System.getProperty("db.name"));
        }
        command.add(Starter.class.getName());
        File out = File.createTempFile("l2start", ".log");
        out.deleteOnExit();
        Process server = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(out).start();
        // The trailing space stops a longer number that begins with 1800000 from matching.
        String scheduled = "Layer2 Map " + mapId + " going to schedule after 1800000 ";
        String log = "";
        try {
            // Rereads the whole log every 100 ms, for up to 120 seconds or until the child exits.
            for (int i = 0; i < 1200 && server.isAlive() && !log.contains(scheduled); i++) {
                Thread.sleep(100);
                log = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
            }
        } finally {
            // Runs in finally and waits up to 60 seconds, so the child server is stopped even when
            // the wait throws.
            server.toHandle().destroy();
            server.waitFor(60, TimeUnit.SECONDS);
        }
        assertTrue(log.contains(scheduled), log);
    }
}
