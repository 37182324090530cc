package com.me.opmanager.server.discovery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.me.opmanager.server.SuperAdmin;
import com.adventnet.me.opmanager.server.WebApp;
import com.adventnet.me.opmanager.server.discovery.ShallowDiscoveryUtil;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.SchemaLoader;
import com.calvodex.opmanager.server.util.DBConfPopulator;
import com.me.opmanager.server.cache.DeviceCacheHandler;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Network discovery: a discovery profile of a CIDR range, run as it is added (as the API's
 * addDiscoveryProfile does), adds each address of the range that answers and reports the added
 * devices under the profile; the v2 discovery API (through WebApp with the super admin's key)
 * pages that report, filtered by the profile type too. A profile keeps the address its reports are
 * mailed to, as added and as edited. A shallow discovery's devices are added with their status
 * poll once approved; the web client's multipart requests edit a profile and check a CSV file's
 * header (an empty file is answered invalid).
 */
class NetworkDiscoveryJobTest {

    /**
     * Set once in schema() and shared by the tests that read or edit the CIDR profile.
     */
    private static String key;
    private static String profileName;
    private static long profileId;

    @BeforeAll
    static void schema() throws Exception {
        SchemaLoader.load();
        NmsUtil.webNMSModulesStarted = true;
        new DBConfPopulator().populate();
        key = SuperAdmin.key();
        // Clears devices from earlier runs, so the profile's ADD report counts only devices this
        // run adds.
        removeDevicesAt("127.0.0.5", "127.0.0.6");
        // The time in nanoseconds makes the name unique per run; reports are matched by this name.
        profileName = "cidr_" + System.nanoTime();
        Properties profile = new Properties();
        profile.setProperty("profileName", profileName);
        profile.setProperty("discoveryType", "CIDR");
        profile.setProperty("ipVersion", "4");
        profile.setProperty("rangeDetails", "FromIP=127.0.0.4");
        profile.setProperty("netmask", "30");
        profile.setProperty("interfaceDiscovery", "false");
        // The tests read the results without waiting, so they rely on the run being done when
        // addProfile returns.
        profile.setProperty("executeNow", "true");
        profile.setProperty("clientAddress", "127.0.0.1");
        profile.setProperty("userName", "admin");
        profileId = ScheduleDiscoveryUtil.getInstance().addProfile(profile);
    }

    private static List at(String ipAddress) throws Exception {
        Properties criteria = new Properties();
        criteria.setProperty("ipAddress", ipAddress);
        // Only nodes count, not other objects at the same address.
        criteria.setProperty("isNode", "true");
        return ((TopoAPI) NmsUtil.getAPI("TopoAPI")).getObjectNamesWithProps(criteria);
    }

    private static void removeDevicesAt(String... ipAddresses) throws Exception {
        TopoAPI topo = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        PollAPI polls = (PollAPI) NmsUtil.getAPI("PollAPI");
        for (String ip : ipAddresses) {
            for (Object name : at(ip)) {
                for (Object pd : polls.getPollsForAgent((String) name)) {
                    polls.removePoll((PolledData) pd, true);
                }
                ManagedObject mo = topo.getByName((String) name);
                // Polls go before the device.
                topo.deleteObject(mo, false, true);
            }
        }
    }

    @Test
    void aCidrRangeIsDiscoveredAndReported() throws Exception {
        assertTrue(profileId > 0);
        assertEquals(1, at("127.0.0.5").size());
        assertEquals(1, at("127.0.0.6").size());
        Map report = null;
        // If several reports carry the profile's name, the last one is kept.
        for (Object r : ScheduleDiscoveryUtil.getInstance().getReports(null, null)) {
            if (profileName.equals(((Map) r).get("profileName"))) {
                report = (Map) r;
            }
        }
        Properties added = (Properties) ((Map) report.get("reportsMap")).get("ADD");
        // .5 and .6. The count is compared as text whatever type it is stored as.
        assertEquals("2", String.valueOf(added.get("count")));
    }

    @Test
    void theReportIsPagedByRowsAndPage() throws Exception {
        JSONObject page = new JSONObject(WebApp.call(key, "GET", "/api/json/v2/discovery/getNetworkDiscoveryReports",
            "profileId", String.valueOf(profileId), "rows", "1", "page", "2"));
        // One row per page over two report rows: records is the row count 2, and total is the page
        // count 2 / 1 = 2.
        assertEquals(2, page.getInt("records"));
        assertEquals(2, page.getInt("total"));
        assertEquals(1, page.getJSONArray("rows").length());
    }

    @Test
    void aReportFilteredByProfileTypeIsCountedForPaging() throws Exception {
        JSONObject page = new JSONObject(WebApp.call(key, "GET", "/api/json/v2/discovery/getNetworkDiscoveryReports",
            "profileId", String.valueOf(profileId), "rows", "1", "page", "2", "filters", "{\"rules\":[{\"field\":\"profileType\",\"data\":\"CIDR\"}]}"));
        assertEquals(2, page.getInt("records"));
        assertEquals(2, page.getInt("total"));
    }

    @Test
    void theReportAddressOfAProfileIsStoredWhenItIsAddedAndEdited() throws Exception {
        String name = "mail_" + System.nanoTime();
        Properties profile = new Properties();
        profile.setProperty("profileName", name);
        profile.setProperty("discoveryType", "IPRange");
        profile.setProperty("ipVersion", "4");
        profile.setProperty("rangeDetails", "FromIP=127.0.0.11,ToIP=127.0.0.11");
        profile.setProperty("emailId", "noc@reports.example");
        profile.setProperty("clientAddress", "127.0.0.1");
        profile.setProperty("userName", "admin");
        ScheduleDiscoveryUtil.getInstance().addProfile(profile);
        Long id = ScheduleDiscoveryUtil.getInstance().getProfileID(name);
        assertEquals("noc@reports.example", ScheduleDiscoveryUtil.getInstance().getProfiles(id).get(0).getProperty("emailId"));

        // The same properties are sent again with the profile id and only emailId changed.
        profile.setProperty("profileId", String.valueOf(id));
        profile.setProperty("emailId", "ops@reports.example");
        ScheduleDiscoveryUtil.getInstance().editProfile(profile);
        assertEquals("ops@reports.example", ScheduleDiscoveryUtil.getInstance().getProfiles(id).get(0).getProperty("emailId"));
    }

    @Test
    void approvedDevicesOfAShallowDiscoveryAreAddedWithTheirStatusPoll() throws Exception {
        // Must go first: approval has to add .9 as a new device.
        removeDevicesAt("127.0.0.9");
        String name = "shallow_" + System.nanoTime();
        Properties profile = new Properties();
        profile.setProperty("profileName", name);
        profile.setProperty("discoveryType", "IPRange");
        profile.setProperty("ipVersion", "4");
        profile.setProperty("rangeDetails", "FromIP=127.0.0.9,ToIP=127.0.0.9");
        profile.setProperty("interfaceDiscovery", "false");
        profile.setProperty("shallowDiscovery", "true");
        profile.setProperty("sessionId", "test");
        profile.setProperty("clientAddress", "127.0.0.1");
        profile.setProperty("userName", "admin");
        ScheduleDiscoveryUtil.getInstance().addProfile(profile);
        Long id = ScheduleDiscoveryUtil.getInstance().getProfileID(name);
        // Waits up to 60 × 500 ms = 30 s while the profile is still in the shallow-discovery map.
        // On timeout it goes on without failing.
        for (int i = 0; i < 60 && ShallowDiscoveryUtil.profileShallowDiscInstanceMap.containsKey(id); i++) {
            Thread.sleep(500);
        }

        assertTrue(ShallowDiscoveryUtil.getInstance().approveDevicesToDiscover(Arrays.asList("127.0.0.9"), id));

        PolledData statusPoll = null;
        // Up to 30 s for the device to appear and its status poll to exist. The key is "stat", the
        // device name and the OID, joined by tabs.
        for (int i = 0; i < 60 && statusPoll == null; i++) {
            Thread.sleep(500);
            statusPoll = at("127.0.0.9").isEmpty() ? null
                : ((PollAPI) NmsUtil.getAPI("PollAPI")).getPolledData("stat\t" + at("127.0.0.9").get(0) + "\t2.2.1.16");
        }
        assertNotNull(statusPoll);
        assertNotNull(DeviceCacheHandler.getInstance().getDeviceMoID((String) at("127.0.0.9").get(0)));
    }

    @Test
    void aShallowDiscoveryLeavesNoStatusThreadRunning() throws Exception {
        String name = "shallow_" + System.nanoTime();
        Properties profile = new Properties();
        profile.setProperty("profileName", name);
        profile.setProperty("discoveryType", "IPRange");
        profile.setProperty("ipVersion", "4");
        profile.setProperty("rangeDetails", "FromIP=127.0.0.10,ToIP=127.0.0.10");
        profile.setProperty("interfaceDiscovery", "false");
        profile.setProperty("shallowDiscovery", "true");
        profile.setProperty("sessionId", "test");
        profile.setProperty("clientAddress", "127.0.0.1");
        profile.setProperty("userName", "admin");
        ScheduleDiscoveryUtil.getInstance().addProfile(profile);
        Long id = ScheduleDiscoveryUtil.getInstance().getProfileID(name);
        for (int i = 0; i < 60 && ShallowDiscoveryUtil.profileShallowDiscInstanceMap.containsKey(id); i++) {
            Thread.sleep(500);
        }

        // Starts true so the loop runs at least once. It then checks all live threads every 500
        // ms, for up to 15 s.
        boolean running = true;
        for (int i = 0; i < 30 && running; i++) {
            Thread.sleep(500);
            running = false;
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                // Matched by class name, since the class is nested and only its name is used here.
                running |= t.getClass().getName().endsWith("ShallowDiscovery$DiscoveryStatusRunnable");
            }
        }
        assertFalse(running);
    }

    @Test
    void aMultipartEditOfTheWebClientIsStored() throws Exception {
        // Null file name and content send no file part. Parameter names such as sheduleDiscovery
        // are sent exactly as spelled. This edits the profile the other tests share.
        String answer = WebApp.multipart(key, "/api/json/v2/discovery/editDiscoveryProfile", null, null, "profileId",
            String.valueOf(profileId), "profileName", profileName, "discoveryType", "CIDR", "ipVersion", "4",
            "rangeDetails", "FromIP=127.0.0.8", "netmask", "30", "interfaceDiscovery", "false", "sheduleDiscovery", "false");

        // The answer is passed as the failure message.
        assertTrue(answer.contains("webclient.discovery.editprofile.success"), answer);
        assertEquals("FromIP=127.0.0.8", ScheduleDiscoveryUtil.getInstance().getProfiles(profileId).get(0).getProperty("rangeDetails"));
    }

    @Test
    void aCsvFileHeaderIsChecked() throws Exception {
        String path = "/api/json/v2/discovery/validateDiscoveryCSVFields";
        JSONObject header = new JSONObject(WebApp.multipart(key, path, "devices.csv", "IPAddress,DisplayName\n127.0.0.9,nine\n"));
        // Header columns are keyed by their position as a string.
        assertEquals("IPAddress", header.getString("0"));
        assertEquals("DisplayName", header.getString("1"));
        // A header of blank names is refused with code 5000.
        JSONObject refused = new JSONObject(WebApp.multipart(key, path, "devices.csv", ",,\n127.0.0.9\n"));
        assertEquals(5000, refused.getJSONObject("error").getInt("code"));
    }

    @Test
    void anEmptyCsvFileIsAnsweredInvalid() throws Exception {
        JSONObject refused = new JSONObject(WebApp.multipart(key, "/api/json/v2/discovery/validateDiscoveryCSVFields", "devices.csv", ""));
        assertEquals("webclient.api.import.fileinvalid", refused.getJSONObject("error").getString("message"));
    }
}
