/*
 * Feeds two hours of received-error counts for one interface on each of two simulated SNMP hosts
 * straight into the hourly sum and rate tables. It then reads report 237 through the web API and
 * checks each interface's row. Each host is discovered through DiscoveryJobTest with its own
 * SnmpTestAgent, and the interface it adds gives the managed object ID that keys the inserted
 * rows. The finally block deletes those rows, closes the agents and removes the devices, even when
 * discovery stopped part way.
 */
package com.adventnet.me.opmanager.server.discovery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.adventnet.me.opmanager.server.SuperAdmin;
import com.adventnet.me.opmanager.server.WebApp;
import com.adventnet.me.opmanager.server.intfmonitoring.IntfDataTableHandler;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.SchemaLoader;
import com.calvodex.opmanager.server.util.DBConfPopulator;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.NavigableMap;

import org.json.JSONArray;
import org.junit.jupiter.api.Test;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.Variable;

/**
 * The report of the interfaces by their received errors (reportID 237) over the hourly interface
 * statistics, for two interfaces of two hosts: per interface the lowest and highest of the hours'
 * rates, and the average and the 95th percentile of each hour's errors per second, which are
 * fractions of a packet.
 */
class InterfaceErrorsReportJobTest {

    private static final String[] ADDRESSES = {"127.0.43.37", "127.0.43.38"};

    @Test
    void eachInterfacesHourlyErrorRatesShowInTheErrorsReport() throws Exception {
        SchemaLoader.load();
        new DBConfPopulator().populate();
        NmsUtil.webNMSModulesStarted = true;
        String key = SuperAdmin.key();
        // The hourly sum table's name; the rate table's name is the same with SUM_ replaced by
        // RATE_, so the two stay paired.
        String sum = IntfDataTableHandler.getInstance().getIfHCHourly();
        String rate = sum.replace("SUM_", "RATE_");
        // the hosts and their interfaces named in opposite orders; the errors of two hours of the
        // last day: 36 and 108 (0.01 and 0.03 a second), 72 and 72 (0.02)
        String[][] names = {{"zerrors", "aeth"}, {"aerrors", "zeth"}};
        long[][] errors = {{36, 108}, {72, 72}};
        SnmpTestAgent[] agents = new SnmpTestAgent[2];
        String[] intfs = new String[2];
        // The start of the current hour in milliseconds, so 7,250,000 becomes 7,200,000; both
        // inserted hours and the cleanup's lower bound are counted back from it.
        long hour = System.currentTimeMillis() / 3600000 * 3600000;
        try {
            for (int i = 0; i < 2; i++) {
                NavigableMap<OID, Variable> values = SnmpTestAgent.system(names[i][0]);
                SnmpTestAgent.eth0(values, ADDRESSES[i], 10000000);
                // Renames ifDescr of ifIndex 1 so each host's interface carries its own name.
                values.put(new OID("1.3.6.1.2.1.2.2.1.2.1"), new OctetString(names[i][1]));
                agents[i] = new SnmpTestAgent(ADDRESSES[i], values);
                DiscoveryJobTest.removeDevicesAt(ADDRESSES[i]);
                String device = DiscoveryJobTest.discover(ADDRESSES[i], new String[] {SnmpTestAgent.credential(agents[i].port)});
                intfs[i] = DiscoveryJobTest.addInterface(key, device);
                long moID = ((TopoAPI) NmsUtil.getAPI("TopoAPI")).getByName(intfs[i]).getMoID();
                for (int h = 0; h < 2; h++) {
                    Timestamp time = new Timestamp(hour - h * 3600000L);
                    // A DELTATIME of 3600000 ms makes each hour's errors a per-second rate over
                    // 3600 s, so 36 gives 0.01.
                    OpManagerDBUtil.updateRows("insert into " + sum + " (ID, COLLECTIONTIME, DELTATIME, INOCTETS, OUTOCTETS, INERRORS) values (?,?,3600000,0,0,?)",
                        moID, time, errors[i][h]);
                    // The stored lowest and highest rates, which the assertion below expects to
                    // see as 0.01 and 0.05.
                    OpManagerDBUtil.updateRows("insert into " + rate + " (ID, COLLECTIONTIME, INERRORS_TIME_MIN, INERRORS_TIME_MAX) values (?,?,0.00001,0.00005)",
                        moID, time);
                }
            }

            JSONArray rows = new JSONArray(WebApp.call(key, "GET", "/api/json/reports/getReportsData", "reportID", "237", "viewAs", "json"))
                .getJSONObject(0).getJSONArray("graphDetails");
            // The 95th percentile of each interface's two hourly rates: the larger 0.03 for 36 and
            // 108, and 0.02 for the equal 72s.
            double[] percentiles = {0.03, 0.02};
            for (int i = 0; i < 2; i++) {
                JSONArray row = null;
                for (int r = 0; r < rows.length(); r++) {
                    // Rows are found by the interface name in column 7, not by position, since the
                    // opposite name orders leave the report's sort order open; a later match
                    // replaces an earlier one.
                    if (intfs[i].equals(rows.getJSONArray(r).getString(7))) {
                        row = rows.getJSONArray(r);
                    }
                }
                assertNotNull(row, rows.toString());
                // Columns 2 to 5 are lowest, highest, average and 95th percentile; the average is
                // 0.02 for both interfaces, as (0.01 + 0.03) / 2 and (0.02 + 0.02) / 2.
                assertEquals(Arrays.asList(0.01, 0.05, 0.02, percentiles[i]), Arrays.asList(row.getDouble(2), row.getDouble(3), row.getDouble(4),
                    row.getDouble(5)), rows.toString());
            }
        } finally {
            for (int i = 0; i < 2; i++) {
                // A lower bound of one hour back covers both inserted hours of each interface.
                OpManagerDBUtil.updateRows("delete from " + sum + " where COLLECTIONTIME>=? and ID in (select MOID from ManagedObject where NAME=?)",
                    new Timestamp(hour - 3600000), intfs[i]);
                OpManagerDBUtil.updateRows("delete from " + rate + " where COLLECTIONTIME>=? and ID in (select MOID from ManagedObject where NAME=?)",
                    new Timestamp(hour - 3600000), intfs[i]);
                if (agents[i] != null) {
                    agents[i].close();
                }
                DiscoveryJobTest.removeDevicesAt(ADDRESSES[i]);
            }
        }
    }
}
