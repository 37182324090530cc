package com.me.opmanager.server.discovery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.SchemaLoader;

import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Network discovery: a discovery profile of a CIDR range, run as it is added (as the API's
 * addDiscoveryProfile does), adds each address of the range that answers and reports the added
 * devices under the profile.
 */
class NetworkDiscoveryJobTest {

    @BeforeAll
    static void schema() throws Exception {
        SchemaLoader.load();
        NmsUtil.webNMSModulesStarted = true;
    }

    private static List at(String ipAddress) throws Exception {
        Properties criteria = new Properties();
        criteria.setProperty("ipAddress", ipAddress);
        criteria.setProperty("isNode", "true");
        return ((TopoAPI) NmsUtil.getAPI("TopoAPI")).getObjectNamesWithProps(criteria);
    }

    @Test
    void aCidrRangeIsDiscoveredAndReported() throws Exception {
        TopoAPI topo = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        PollAPI polls = (PollAPI) NmsUtil.getAPI("PollAPI");
        for (String ip : new String[] {"127.0.0.5", "127.0.0.6"}) {
            for (Object name : at(ip)) {
                for (Object pd : polls.getPollsForAgent((String) name)) {
                    polls.removePoll((PolledData) pd, true);
                }
                ManagedObject mo = topo.getByName((String) name);
                topo.deleteObject(mo, false, true);
            }
        }
        String profileName = "cidr_" + System.nanoTime();
        Properties profile = new Properties();
        profile.setProperty("profileName", profileName);
        profile.setProperty("discoveryType", "CIDR");
        profile.setProperty("ipVersion", "4");
        profile.setProperty("rangeDetails", "FromIP=127.0.0.4");
        profile.setProperty("netmask", "30");
        profile.setProperty("interfaceDiscovery", "false");
        profile.setProperty("executeNow", "true");
        profile.setProperty("clientAddress", "127.0.0.1");
        profile.setProperty("userName", "admin");

        long profileId = ScheduleDiscoveryUtil.getInstance().addProfile(profile);

        assertTrue(profileId > 0);
        assertEquals(1, at("127.0.0.5").size());
        assertEquals(1, at("127.0.0.6").size());
        Map report = null;
        for (Object r : ScheduleDiscoveryUtil.getInstance().getReports(null, null)) {
            if (profileName.equals(((Map) r).get("profileName"))) {
                report = (Map) r;
            }
        }
        Properties added = (Properties) ((Map) report.get("reportsMap")).get("ADD");
        assertEquals("2", String.valueOf(added.get("count")));
    }
}
