/*
 * Tests the interface archive from start to finish against a running SNMP agent. An interface is
 * discovered and added, and two raw rows are written into the hour just ended. The archive jobs
 * roll those rows into the hourly sum and rate tables, the Today traffic report reads them back,
 * and a rerun of the day rolls the hour into the daily tables. The test uses DiscoveryJobTest's
 * helpers for the device and the interface. The finally block deletes the interface's rows from
 * every archive table that MetaTable names, then closes the agent and removes the device.
 */
package com.adventnet.me.opmanager.server.discovery;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.me.opmanager.server.SuperAdmin;
import com.adventnet.me.opmanager.server.WebApp;
import com.adventnet.me.opmanager.server.dataarchiver.DataMgmtXmlParser;
import com.adventnet.me.opmanager.server.dataarchiver.RunArchiveHandler;
import com.adventnet.me.opmanager.server.dynamictables.DynamicTableHandler;
import com.adventnet.me.opmanager.server.intfmonitoring.IntfDataArchiveImpl;
import com.adventnet.me.opmanager.server.intfmonitoring.IntfDataTableHandler;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.SchemaLoader;
import com.calvodex.opmanager.server.util.DBConfPopulator;

import java.sql.Timestamp;
import java.util.List;
import java.util.NavigableMap;
import java.util.Properties;
import java.util.Vector;

import org.json.JSONArray;
import org.junit.jupiter.api.Test;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.Variable;

/**
 * The interface data archive of conf/DataManagement.xml: run at the end of an hour, it sums up the
 * raw rows of each interface over the hour into the hourly tables, where the traffic report of
 * today finds their lowest, highest and average rate; the day's rerun sums the hours up into the
 * daily tables.
 */
class InterfaceArchiveJobTest {

    /**
     * Loopback address the test agent listens on; removeDevicesAt clears it before discovery and
     * again at the end, so a rerun starts with no device there.
     */
    private static final String ADDRESS = "127.0.40.52";
    private static final long HOUR = 3600000L;

    @Test
    void theHourJustEndedShowsInTheTrafficReportAndTheDailyTables() throws Exception {
        SchemaLoader.load();
        new DBConfPopulator().populate();
        NmsUtil.webNMSModulesStarted = true;
        String key = SuperAdmin.key();
        NavigableMap<OID, Variable> values = SnmpTestAgent.system("archiveagent");
        SnmpTestAgent.eth0(values, ADDRESS, 10000000);
        SnmpTestAgent agent = new SnmpTestAgent(ADDRESS, values);
        // Declared outside the try so the cleanup can delete by it; it stays -1 if anything fails
        // before the interface lookup.
        long moID = -1;
        try {
            DiscoveryJobTest.removeDevicesAt(ADDRESS);
            String device = DiscoveryJobTest.discover(ADDRESS, new String[] {SnmpTestAgent.credential(agent.port)});
            String intf = DiscoveryJobTest.addInterface(key, device);
            moID = ((TopoAPI) NmsUtil.getAPI("TopoAPI")).getByName(intf).getMoID();

            // the interface tables opened before the hour just ended, as on a server up since then
            long end = RunArchiveHandler.getInstance().getCurHourOfMillis(System.currentTimeMillis());
            IntfDataTableHandler tables = IntfDataTableHandler.getInstance();
            // Only open tables (ENDTIME -1) that start after the hour's start are moved back to
            // it, so the current raw, hourly and daily tables cover the whole hour about to be
            // archived; tables already closed are left as they are.
            OpManagerDBUtil.updateRows("UPDATE MetaTable SET FROMTIME=? WHERE LOOKUPTABLENAME IN ('IfHCRaw','IfHCHourly','IfHCDaily') AND ENDTIME=-1 AND FROMTIME>?",
                end - HOUR, end - HOUR);
            // two raw rows of ten minutes in the hour: 10 and 30 octets received a millisecond, errors in the second
            String raw = tables.getIfHCRaw();
            // Each row spans ten minutes (600000 ms), so 6000000 octets give 10 octets a
            // millisecond and the second row's 18000000 give 30.
            OpManagerDBUtil.updateRows("INSERT INTO " + raw + " VALUES (?,?,600000,6000000,1200000,9000,1000,0,0,0,0,0,0,0,0,0)", moID, new Timestamp(end - 50 * 60000));
            OpManagerDBUtil.updateRows("INSERT INTO " + raw + " VALUES (?,?,600000,18000000,600000,19000,900,0,0,100,0,0,0,0,0,0)", moID, new Timestamp(end - 40 * 60000));

            // the hour archived anew, then the archive's jobs as the data management's scheduler runs them at its end
            String hourly = tables.getDestinationtable(end - HOUR, end, "IfHCHourly", "IFHCHOURLYSUM");
            // The rate table's name is the sum table's name with SUM_ swapped for RATE_; rows an
            // earlier run wrote at this collection time are deleted so that the archive writes
            // them again and get(0) reads this run's figures.
            for (String table : new String[] {hourly, hourly.replace("SUM_", "RATE_")}) {
                OpManagerDBUtil.updateRows("DELETE FROM " + table + " WHERE COLLECTIONTIME=?", new Timestamp(end));
            }
            // The jobs listed under IfHCData; the same array drives both the hourly run and the
            // day's rerun.
            Properties[] jobs = (Properties[]) ((Vector) DataMgmtXmlParser.getInstance().getAllArchiveList().get("IfHCData")).toArray(new Properties[0]);
            new IntfDataArchiveImpl().doArchive(jobs);

            // Expected sums: 600000 + 600000 = 1200000 ms, 6000000 + 18000000 = 24000000 octets, 0
            // + 100 errors, and the row is stamped with the hour's end.
            Object[] sum = OpManagerDBUtil.selectRows("SELECT DELTATIME, INOCTETS, INERRORS, COLLECTIONTIME FROM " + hourly + " WHERE ID=?", moID).get(0);
            assertEquals(1200000L, ((Number) sum[0]).longValue());
            assertEquals(24000000L, ((Number) sum[1]).longValue());
            assertEquals(100L, ((Number) sum[2]).longValue());
            assertEquals(end, ((Timestamp) sum[3]).getTime());
            // The lowest and highest rates are the per-row rates of 10 and 30; the error maximum
            // comes from the second row alone, because the first row has none.
            Object[] rate = OpManagerDBUtil.selectRows("SELECT INOCTETS_MIN, INOCTETS_MAX, INERRORS_PKTS_MAX FROM " + hourly.replace("SUM_", "RATE_") + " WHERE ID=?", moID).get(0);
            assertEquals(10, ((Number) rate[0]).doubleValue(), 1e-9);
            assertEquals(30, ((Number) rate[1]).doubleValue(), 1e-9);
            assertEquals(0.005, ((Number) rate[2]).doubleValue(), 1e-6);

            // Traffic report rows name the interface in column 7 and hold the lowest, highest and
            // average in columns 2 to 4. At 8000 bits a second per octet a millisecond, 10 gives
            // 80 K, 30 gives 240 K, and the average of 24000000 / 1200000 = 20 gives 160 K.
            String report = WebApp.call(key, "GET", "/api/json/reports/getReportsData", "reportID", "238", "viewAs", "json", "time", "Today");
            JSONArray rows = new JSONArray(report).getJSONObject(0).getJSONArray("graphDetails");
            String minMaxAvg = null;
            for (int i = 0; i < rows.length(); i++) {
                JSONArray row = rows.getJSONArray(i);
                // The loop keeps the last row whose name matches, so a later duplicate would win.
                minMaxAvg = intf.equals(row.getString(7)) ? row.getString(2) + " " + row.getString(3) + " " + row.getString(4) : minMaxAvg;
            }
            assertEquals("80 K 240 K 160 K", minMaxAvg, report);

            // the day of the hour, archived again by the rerun of the day: its sums summed, its lowest and highest rates
            long day = RunArchiveHandler.getInstance().getCurDayOfMillis(end - 1);
            // The day is taken from end - 1 so that the day holding the hour is chosen even when
            // end falls at midnight, where end itself would already belong to the next day.
            long nextDay = RunArchiveHandler.getInstance().getNextDayOfMillis(day);
            // Looks up the daily table in force at the day's last millisecond; when several tables
            // match, the last one in the list is used.
            List<String> daily = DynamicTableHandler.getInstance().getTables("IfHCDaily", nextDay - 1, nextDay - 1);
            String dailyName = daily.get(daily.size() - 1);
            // Rows stamped with nextDay are deleted from the day's sum and rate tables so that the
            // rerun writes them afresh.
            for (String table : new String[] {"IFHCDAILYSUM_", "IFHCDAILYRATE_"}) {
                OpManagerDBUtil.updateRows("DELETE FROM " + table + dailyName + " WHERE COLLECTIONTIME=?", new Timestamp(nextDay));
            }
            // Reruns the archive over the day from day to nextDay; with only this hour archived,
            // the day's sum equals the hour's 24000000 octets, and its rates are again 10 and 30.
            new IntfDataArchiveImpl().reRunArchive(jobs, day, nextDay, true);
            Object[] dailySum = OpManagerDBUtil.selectRows("SELECT INOCTETS, COLLECTIONTIME FROM IFHCDAILYSUM_" + dailyName + " WHERE ID=?", moID).get(0);
            assertEquals(24000000L, ((Number) dailySum[0]).longValue());
            assertEquals(nextDay, ((Timestamp) dailySum[1]).getTime());
            Object[] dailyRate = OpManagerDBUtil.selectRows("SELECT INOCTETS_MIN, INOCTETS_MAX FROM IFHCDAILYRATE_" + dailyName + " WHERE ID=?", moID).get(0);
            assertEquals(10, ((Number) dailyRate[0]).doubleValue(), 1e-9);
            assertEquals(30, ((Number) dailyRate[1]).doubleValue(), 1e-9);
        } finally {
            // Raw tables are named IFHCRAW_ plus the archive name; hourly and daily tables come in
            // pairs, such as IFHCHOURLYSUM_ and IFHCHOURLYRATE_ with the same archive name.
            for (Object[] table : OpManagerDBUtil.selectRows("SELECT LOOKUPTABLENAME, ARCHIVETABLENAME FROM MetaTable WHERE LOOKUPTABLENAME IN ('IfHCRaw','IfHCHourly','IfHCDaily')")) {
                String lookup = ((String) table[0]).toUpperCase();
                for (String prefix : "IFHCRAW".equals(lookup) ? new String[] {lookup} : new String[] {lookup + "SUM", lookup + "RATE"}) {
                    OpManagerDBUtil.updateRows("DELETE FROM " + prefix + "_" + table[1] + " WHERE ID=?", moID);
                }
            }
            // The agent is closed here, in the finally block, because it was opened outside the
            // try rather than as a resource.
            agent.close();
            DiscoveryJobTest.removeDevicesAt(ADDRESS);
        }
    }
}
