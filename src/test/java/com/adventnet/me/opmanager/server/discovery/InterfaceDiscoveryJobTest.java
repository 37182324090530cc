/*
 * Drives interface discovery through the server's HTTP API and its push websocket, in the same way
 * a browser session would. The call helper signs in every request with basic authentication and
 * keeps the cookies in the shared HttpClient's jar. The session cookie it gets back is the one the
 * websocket handshake sends, so the server pushes each run's progress and found interfaces over
 * that socket. The tests wait on those pushes before they search, import or delete. SNMP test
 * agents on loopback addresses answer for the devices. Each test first removes its devices and
 * stops any earlier run, because the runs and their results are shared server state.
 */
package com.adventnet.me.opmanager.server.discovery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.me.opmanager.server.SuperAdmin;
import com.adventnet.me.opmanager.server.WebApp;
import com.adventnet.me.opmanager.server.api.QuerySniffer;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.SchemaLoader;
import com.calvodex.opmanager.server.util.DBConfPopulator;
import com.me.opmanager.server.discovery.intf.ShallowInterfaceDiscovery;

import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.snmp4j.smi.Gauge32;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.Variable;

/**
 * Interface discovery as the web client runs it: signed in to a web session (HTTP basic) with the
 * push websocket (/PNSHandler) open in it, the rules of getInterfaceDiscoveryRuleProps (a device
 * rule on the address, interface rules on the type and the description) find the interfaces of two
 * agents, one of them an l2vlan (IANAifType 135), pushed to the session and found by
 * searchInterfacesDuringShallow; importInterfaces adds the chosen ones with their traffic polls,
 * refuses a name that no run found; a later run offers neither the added nor a deleted interface;
 * stopInterfaceDiscovery drops what a run found. The interface of an agent without ifNames is
 * found by the search too.
 */
class InterfaceDiscoveryJobTest {

    private static final String[] ADDRESSES = {"127.0.40.61", "127.0.40.62"};

    /**
     * Under JUnit's default lifecycle each test gets its own instance, so each test signs in again
     * with an empty cookie jar; that jar then carries the session cookie to later calls and to the
     * websocket handshake.
     */
    private final HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
    /**
     * Set at the start of each test; call sends it as apiKey, so it must be set before the first
     * call.
     */
    private String key;

    /** The API's answer in the web session, the first request signing it in. */
    private String call(String method, String operation, String... params) throws Exception {
        // params come as name and value pairs, and only the values are URL-encoded; for example
        // ("searchTerm", "vlan10") becomes &searchTerm=vlan10.
        StringBuilder query = new StringBuilder("apiKey=" + key);
        for (int i = 0; i < params.length; i += 2) {
            query.append('&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
        }
        // The port comes from WebApp, and every operation lives under /api/json/discovery/.
        String url = "http://127.0.0.1:" + WebApp.port() + "/api/json/discovery/" + operation;
        // A GET puts the query in the URL; a POST sends the same text as a form-encoded body.
        HttpRequest.Builder request = "GET".equals(method) ? HttpRequest.newBuilder(URI.create(url + "?" + query)).GET()
            : HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(query.toString()));
        // Basic credentials go on every request alongside whatever session cookie the jar already
        // holds.
        request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8)));
        // Returns the body whatever the status code, so callers check the text for message keys.
        return http.send(request.build(), HttpResponse.BodyHandlers.ofString()).body();
    }

    @Test
    void theInterfacesThatTheRulesFindArePushedListedAndImported() throws Exception {
        // The schema, the configuration and the started-modules flag are set before SuperAdmin.key
        // and discovery; each test repeats this so that it can run on its own.
        SchemaLoader.load();
        new DBConfPopulator().populate();
        NmsUtil.webNMSModulesStarted = true;
        key = SuperAdmin.key();
        // two hosts with eth0 (its ifName and ifAlias of IF-MIB), the second also with a VLAN
        List<NavigableMap<OID, Variable>> agents = new ArrayList<NavigableMap<OID, Variable>>();
        // Both agents get the same eth0 at ifIndex 1, with ifName eth0 and an empty ifAlias.
        for (int i = 0; i < 2; i++) {
            NavigableMap<OID, Variable> values = SnmpTestAgent.system("intfdisc" + i);
            SnmpTestAgent.eth0(values, ADDRESSES[i], 10000000);
            values.put(new OID("1.3.6.1.2.1.31.1.1.1.1.1"), new OctetString("eth0"));
            values.put(new OID("1.3.6.1.2.1.31.1.1.1.18.1"), new OctetString(""));
            agents.add(values);
        }
        NavigableMap<OID, Variable> first = agents.get(0);
        NavigableMap<OID, Variable> second = agents.get(1);
        // Each value goes into the ifTable column at the same position in columns, with index 2,
        // so the second agent lists ifIndex 1 and 2.
        Variable[] vlan = {new Integer32(2), new OctetString("eth0.10"), new Integer32(135), new Gauge32(10000000), new OctetString(new byte[] {2, 0, 0, 0, 0, 1}),
            new Integer32(1), new Integer32(1)};
        int[] columns = {1, 2, 3, 5, 6, 7, 8};
        for (int i = 0; i < columns.length; i++) {
            second.put(new OID("1.3.6.1.2.1.2.2.1." + columns[i] + ".2"), vlan[i]);
        }
        // The VLAN's ifName, vlan10, is the term that the search below finds.
        second.put(new OID("1.3.6.1.2.1.31.1.1.1.1.2"), new OctetString("vlan10"));
        second.put(new OID("1.3.6.1.2.1.31.1.1.1.18.2"), new OctetString(""));
        // As resources, both agents are closed when the try ends, before the finally block removes
        // their devices.
        try (SnmpTestAgent agent1 = new SnmpTestAgent(ADDRESSES[0], first); SnmpTestAgent agent2 = new SnmpTestAgent(ADDRESSES[1], second)) {
            String[] devices = new String[2];
            for (int i = 0; i < 2; i++) {
                DiscoveryJobTest.removeDevicesAt(ADDRESSES[i]);
                // Each device is discovered with the credential for its own agent's port.
                devices[i] = DiscoveryJobTest.discover(ADDRESSES[i], new String[] {SnmpTestAgent.credential((i == 0 ? agent1 : agent2).port)});
                // an interface that an earlier run deleted is forgotten
                OpManagerDBUtil.updateRows("DELETE FROM DeletedInterfaces WHERE PARENTDEVICE=?", devices[i]);
            }
            // what an earlier run left is dropped
            call("POST", "stopInterfaceDiscovery");
            String props = call("GET", "getInterfaceDiscoveryRuleProps");
            // The rule properties must offer the key and operator pair used by the first interface
            // rule below, 503 with 1.
            assertTrue(props.contains("\"503_1\""), props);

            // the push websocket in the signed-in session
            String session = http.cookieHandler().get().get(URI.create("http://127.0.0.1:" + WebApp.port() + "/"), Map.of())
                .get("Cookie").get(0);
            // The websocket's listener thread writes to this list while the test thread reads it,
            // which is why it is a copy-on-write list.
            List<JSONObject> pushed = new CopyOnWriteArrayList<JSONObject>();
            // This is the count of registered push clients before the socket opens; the wait below
            // ends when the count grows, after at most 100 × 100 ms = 10 s.
            int sockets = QuerySniffer.CLIENTSMAP.size();
            // The session cookie taken from the jar goes on the handshake, so the socket joins the
            // same session whose requests start the runs.
            WebSocket socket = http.newWebSocketBuilder().header("Cookie", session).buildAsync(URI.create("ws://127.0.0.1:" + WebApp.port() + "/PNSHandler"),
                new WebSocket.Listener() {
                    @Override
                    public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
                        // Keeps each message's shallowDiscoveryInterfaces object, then asks for
                        // the next message; the default onOpen requests only one, so without
                        // request(1) only the first push would arrive.
                        pushed.add(new JSONObject(data.toString()).getJSONObject("shallowDiscoveryInterfaces"));
                        ws.request(1);
                        // Returning null lets the WebSocket reuse the message data at once.
                        return null;
                    }
                }).get(10, TimeUnit.SECONDS);
            // the server registers the socket, and sets the session's PNS_SESSION_ID, after its handshake answer
            for (int i = 0; i < 100 && QuerySniffer.CLIENTSMAP.size() == sockets; i++) {
                Thread.sleep(100);
            }

            // The device rule's value is the common prefix of both addresses. The two interface
            // rules, type l2vlan and description eth0, are joined by or, so each agent's eth0 and
            // the VLAN all qualify.
            String rules = "{\"ruleSet\":{\"deviceRules\":[{\"key\":\"105\",\"operator\":\"3\",\"value\":\"127.0.40.6\"}],"
                + "\"interfaceRules\":[{\"key\":\"503\",\"operator\":\"1\",\"value\":\"l2vlan\"},{\"key\":\"502\",\"operator\":\"3\",\"value\":\"eth0\"}]},"
                + "\"deviceLogicForm\":\"or\",\"interfaceLogicForm\":\"or\"}";
            assertTrue(call("POST", "startInterfaceDiscovery", "intfRuleProps", rules).contains("webclient.discovery.interface.initiated"));
            // Waits at most 200 × 100 ms = 20 s for a push that reports 100 percent; optInt gives
            // 0 for a push without a percentage.
            for (int i = 0; i < 200 && pushed.stream().noneMatch(p -> p.optInt("percentage") == 100); i++) {
                Thread.sleep(100);
            }
            String found = pushed.toString();
            // Both device names must appear somewhere in the pushes for this run.
            assertTrue(found.contains("\"deviceName\":\"" + devices[0] + "\"") && found.contains("\"deviceName\":\"" + devices[1] + "\""), found);

            // Searching for vlan10 finds only the second device; its first data entry gives the
            // VLAN's interface name, which is used for the import.
            JSONArray search = new JSONArray(call("GET", "searchInterfacesDuringShallow", "searchTerm", "vlan10"));
            assertEquals(devices[1], search.getJSONObject(0).getString("deviceName"));
            String vlanName = search.getJSONObject(0).getJSONArray("data").getJSONObject(0).getString("name");
            // Searching by the first device's name gives its eth0, the other interface to import.
            String eth0Name = new JSONArray(call("GET", "searchInterfacesDuringShallow", "searchTerm", devices[0])).getJSONObject(0)
                .getJSONArray("data").getJSONObject(0).getString("name");

            // IF-none was found by no run, so the import refuses it as invalid.
            assertTrue(call("POST", "importInterfaces", "interfaceNames", "IF-none").contains("webclient.discovery.interface.invalid"));
            // Several interface names go in one comma-separated value.
            assertTrue(call("POST", "importInterfaces", "interfaceNames", vlanName + "," + eth0Name).contains("webclient.discovery.interface.added"));
            String listed = WebApp.call(key, "GET", "/api/json/device/getInterfaces", "name", devices[1]);
            assertTrue(listed.contains("\"name\":\"" + vlanName + "\""), listed);
            for (String name : new String[] {vlanName, eth0Name}) {
                // Each imported interface must have a PolledData row named IntfStats whose parent
                // is that interface.
                assertFalse(OpManagerDBUtil.selectRows("SELECT NAME FROM PolledData WHERE NAME='IntfStats' AND PARENTOBJ=?", name).isEmpty(), name);
            }

            // once the VLAN is deleted, a run with the same rules offers only the interface neither
            // added nor deleted: the second agent's eth0 (ifIndex 1)
            assertTrue(call("POST", "deleteInterfaces", "name", vlanName).contains("webclient.api.interface.delete.success"));
            // Cleared so that only the second run's pushes are counted.
            pushed.clear();
            assertTrue(call("POST", "startInterfaceDiscovery", "intfRuleProps", rules).contains("initiated"));
            for (int i = 0; i < 200 && pushed.stream().noneMatch(p -> p.optInt("percentage") == 100); i++) {
                Thread.sleep(100);
            }
            List<String> offered = new ArrayList<String>();
            for (JSONObject p : pushed) {
                // Pushes that carry only progress have no data object and add nothing to the list.
                JSONObject device = p.optJSONObject("data");
                JSONArray data = device == null ? new JSONArray() : device.getJSONArray("data");
                for (int i = 0; i < data.length(); i++) {
                    offered.add(device.getString("deviceName") + "/" + data.getJSONObject(i).getLong("ifIndex"));
                }
            }
            assertEquals(List.of(devices[1] + "/1"), offered);

            // a stopped run leaves nothing to search or import
            assertTrue(call("POST", "startInterfaceDiscovery", "intfRuleProps", rules).contains("initiated"));
            // The stop is sent while the run may still be going; the two seconds give it time to
            // drop the run's results, after which an empty search term matches no device.
            assertTrue(call("POST", "stopInterfaceDiscovery").contains("webclient.discovery.interface.stopped"));
            Thread.sleep(2000);
            assertEquals(0, new JSONArray(call("GET", "searchInterfacesDuringShallow", "searchTerm", "")).length());
            // abort closes the socket without the closing handshake.
            socket.abort();
        } finally {
            for (String address : ADDRESSES) {
                DiscoveryJobTest.removeDevicesAt(address);
            }
        }
    }

    @Test
    void theInterfaceOfAnAgentWithoutIfNamesIsFoundBySearch() throws Exception {
        SchemaLoader.load();
        new DBConfPopulator().populate();
        NmsUtil.webNMSModulesStarted = true;
        key = SuperAdmin.key();
        // eth0 without the ifName column of IF-MIB
        NavigableMap<OID, Variable> values = SnmpTestAgent.system("noifname");
        // eth0 comes only from the helper, with no ifName entry put for it.
        SnmpTestAgent.eth0(values, "127.0.40.71", 10000000);
        try (SnmpTestAgent agent = new SnmpTestAgent("127.0.40.71", values)) {
            DiscoveryJobTest.removeDevicesAt("127.0.40.71");
            String device = DiscoveryJobTest.discover("127.0.40.71", new String[] {SnmpTestAgent.credential(agent.port)});
            // Clears any earlier run so that the search below sees only this one.
            call("POST", "stopInterfaceDiscovery");
            // as InterfaceDiscoveryUtil.startIntfDiscovery starts the run of the devices that its rules take
            ShallowInterfaceDiscovery run = new ShallowInterfaceDiscovery();
            // The run starts directly on the one device, with the running flag set first. The
            // search follows at once without waiting on pushes, so it needs the results to be
            // stored by the time startIntfDiscovery returns.
            InterfaceDiscoveryUtil.isIntfDiscRunning = true;
            run.startIntfDiscovery(new ArrayList<String>(List.of(device)), null, run);

            JSONArray search = new JSONArray(call("GET", "searchInterfacesDuringShallow", "searchTerm", "eth0"));
            // Exactly one device entry is expected, and its first interface must be ifIndex 1, the
            // eth0 without an ifName.
            assertEquals(1, search.length(), search.toString());
            assertEquals(device, search.getJSONObject(0).getString("deviceName"));
            assertEquals(1, search.getJSONObject(0).getJSONArray("data").getJSONObject(0).getLong("ifIndex"));
        } finally {
            DiscoveryJobTest.removeDevicesAt("127.0.40.71");
        }
    }

    /**
     * An interface rule left without a value matches every interface, and a rule of several values
     * (comma separated) matches an interface of any of them: with AND logic eth0 is found.
     */
    @Test
    void aRuleWithoutValueAndARuleOfSeveralValuesFindTheInterface() throws Exception {
        SchemaLoader.load();
        new DBConfPopulator().populate();
        NmsUtil.webNMSModulesStarted = true;
        key = SuperAdmin.key();
        String address = "127.0.40.63";
        NavigableMap<OID, Variable> values = SnmpTestAgent.system("intfdisc2");
        SnmpTestAgent.eth0(values, address, 10000000);
        values.put(new OID("1.3.6.1.2.1.31.1.1.1.1.1"), new OctetString("eth0"));
        values.put(new OID("1.3.6.1.2.1.31.1.1.1.18.1"), new OctetString(""));
        try (SnmpTestAgent agent = new SnmpTestAgent(address, values)) {
            DiscoveryJobTest.removeDevicesAt(address);
            String device = DiscoveryJobTest.discover(address, new String[] {SnmpTestAgent.credential(agent.port)});
            // Drops anything an earlier test's run left before this run starts.
            call("POST", "stopInterfaceDiscovery");
            String session = http.cookieHandler().get().get(URI.create("http://127.0.0.1:" + WebApp.port() + "/"), Map.of()).get("Cookie").get(0);
            List<JSONObject> pushed = new CopyOnWriteArrayList<JSONObject>();
            int sockets = QuerySniffer.CLIENTSMAP.size();
            WebSocket socket = http.newWebSocketBuilder().header("Cookie", session).buildAsync(URI.create("ws://127.0.0.1:" + WebApp.port() + "/PNSHandler"),
                new WebSocket.Listener() {
                    @Override
                    public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
                        pushed.add(new JSONObject(data.toString()).getJSONObject("shallowDiscoveryInterfaces"));
                        ws.request(1);
                        return null;
                    }
                }).get(10, TimeUnit.SECONDS);
            // Waits up to 10 s for the server to register the new socket, as in the first test.
            for (int i = 0; i < 100 && QuerySniffer.CLIENTSMAP.size() == sockets; i++) {
                Thread.sleep(100);
            }
            // The device rule matches only this address. With and logic, eth0 has to pass both
            // interface rules: a description in the list eth0,lo, and a type rule with no value.
            String rules = "{\"ruleSet\":{\"deviceRules\":[{\"key\":\"105\",\"operator\":\"3\",\"value\":\"" + address + "\"}],"
                + "\"interfaceRules\":[{\"key\":\"502\",\"operator\":\"3\",\"value\":\"eth0,lo\"},{\"key\":\"503\",\"operator\":\"1\",\"value\":\"\"}]},"
                + "\"deviceLogicForm\":\"or\",\"interfaceLogicForm\":\"and\"}";
            assertTrue(call("POST", "startInterfaceDiscovery", "intfRuleProps", rules).contains("initiated"));
            // Waits up to 20 s for the push that reports 100 percent.
            for (int i = 0; i < 200 && pushed.stream().noneMatch(p -> p.optInt("percentage") == 100); i++) {
                Thread.sleep(100);
            }
            // Searching by the device's name returns one device entry only if eth0 was found.
            JSONArray found = new JSONArray(call("GET", "searchInterfacesDuringShallow", "searchTerm", device));
            assertEquals(1, found.length(), found.toString());
            assertEquals(device, found.getJSONObject(0).getString("deviceName"));
            // Stops the run so that its results are dropped before the next test.
            call("POST", "stopInterfaceDiscovery");
            socket.abort();
        } finally {
            DiscoveryJobTest.removeDevicesAt(address);
        }
    }
}
