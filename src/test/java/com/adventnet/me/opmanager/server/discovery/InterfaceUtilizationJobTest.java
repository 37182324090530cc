/*
 * Writes two hourly rows by SQL for one discovered interface, instead of polling, and checks that
 * a single utilisation query answers both. One row goes into an extra hourly table, created by the
 * test and registered in MetaTable with a time range that ends a day ago. The other row goes into
 * the table the handler names as current. The query over last7days must then join the hours of
 * both tables in time order. Everything the test adds is removed in finally, found by the
 * MetaTable suffix and the interface's MOID.
 */
package com.adventnet.me.opmanager.server.discovery;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.me.opmanager.server.SuperAdmin;
import com.adventnet.me.opmanager.server.WebApp;
import com.adventnet.me.opmanager.server.dataarchiver.RunArchiveHandler;
import com.adventnet.me.opmanager.server.intfmonitoring.IntfDataTableHandler;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.SchemaLoader;
import com.calvodex.opmanager.server.util.DBConfPopulator;

import java.sql.Timestamp;
import java.util.NavigableMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.Variable;

/**
 * The device API's interface utilisation over a period whose hourly interface data lie in two
 * hourly tables (the hourly table is swapped once a day): the hours of both tables are answered.
 */
class InterfaceUtilizationJobTest {

    private static final String ADDRESS = "127.0.40.44";
    /**
     * Stands for a table closed a day ago; the part after its underscore is the ARCHIVETABLENAME
     * registered in MetaTable.
     */
    private static final String OLD_TABLE = "IFHCHOURLYSUM_UTILJOB";

    @Test
    void theHoursOfTwoHourlyTablesAreAnswered() throws Exception {
        SchemaLoader.load();
        new DBConfPopulator().populate();
        NmsUtil.webNMSModulesStarted = true;
        String key = SuperAdmin.key();
        // Name of the hourly table in use now. The newer hour is written there, and the
        // interface's rows are deleted from it afterwards.
        String current = IntfDataTableHandler.getInstance().getIfHCHourly();
        NavigableMap<OID, Variable> values = SnmpTestAgent.system("utilagent");
        SnmpTestAgent.eth0(values, ADDRESS, 10000000);
        SnmpTestAgent agent = new SnmpTestAgent(ADDRESS, values);
        // Declared outside try so finally can delete the interface's rows; it stays 0 if discovery
        // fails first.
        long moID = 0;
        try {
            DiscoveryJobTest.removeDevicesAt(ADDRESS);
            String device = DiscoveryJobTest.discover(ADDRESS, new String[] {SnmpTestAgent.credential(agent.port)});
            String intf = DiscoveryJobTest.addInterface(key, device);
            moID = ((TopoAPI) NmsUtil.getAPI("TopoAPI")).getByName(intf).getMoID();

            // an hour two days ago in a table closed a day ago, and the last hour in the open table
            long lastHour = RunArchiveHandler.getInstance().getCurHourOfMillis(System.currentTimeMillis()) - 3600000L;
            // If the current hour starts at H, lastHour is H − 1 h and oldHour is H − 49 h.
            long oldHour = lastHour - 2 * 86400000L;
            // Gives the old table the raw table's columns, so one insert statement fits both
            // tables.
            OpManagerDBUtil.updateRows("CREATE TABLE IF NOT EXISTS " + OLD_TABLE + " (LIKE IFHCRAW INCLUDING ALL)");
            // FROMTIME is oldHour − 1 day and ENDTIME is lastHour − 1 day. The range holds oldHour
            // and ends a day ago, so lastHour belongs only to the current table.
            OpManagerDBUtil.updateRows("INSERT INTO MetaTable (LOOKUPTABLENAME, ARCHIVETABLENAME, FROMTIME, ENDTIME, PROBEID) VALUES (?, ?, ?, ?, ?)",
                "IfHCHourly", "UTILJOB", oldHour - 86400000L, lastHour - 86400000L, NmsUtil.getBatch_StartID());
            // Each row covers one full hour: DELTATIME is 3,600,000 ms.
            String insert = "INSERT INTO %s (ID, COLLECTIONTIME, DELTATIME, INOCTETS, OUTOCTETS) VALUES (?, ?, 3600000, ?, ?)";
            OpManagerDBUtil.updateRows(String.format(insert, OLD_TABLE), moID, new Timestamp(oldHour), 450000000L, 225000000L);
            // The newer hour carries twice the in and out octets of the older one.
            OpManagerDBUtil.updateRows(String.format(insert, current), moID, new Timestamp(lastHour), 900000000L, 450000000L);

            JSONObject answer = new JSONObject(WebApp.call(key, "GET", "/api/json/device/getInterfaceUtilization", "interfaceList", intf,
                "period", "last7days"));
            JSONArray rx = answer.getJSONArray("RxTraffic");
            // One point for each hour, oldest first, with x being the hour's start in seconds.
            assertEquals(2, rx.length(), answer.toString());
            assertEquals(oldHour / 1000, rx.getJSONObject(0).getLong("x"));
            assertEquals(100000000L, rx.getJSONObject(0).getLong("y"));
            assertEquals(lastHour / 1000, rx.getJSONObject(1).getLong("x"));
            // Doubling the octets doubles y, from 100,000,000 to 200,000,000.
            assertEquals(200000000L, rx.getJSONObject(1).getLong("y"));
            // Out octets of the newer hour are half its in octets, so Tx is half of Rx's
            // 200,000,000.
            assertEquals(100000000L, answer.getJSONArray("TxTraffic").getJSONObject(1).getLong("y"));
        } finally {
            agent.close();
            OpManagerDBUtil.updateRows("DELETE FROM MetaTable WHERE ARCHIVETABLENAME=?", "UTILJOB");
            OpManagerDBUtil.updateRows("DROP TABLE IF EXISTS " + OLD_TABLE);
            OpManagerDBUtil.updateRows("DELETE FROM " + current + " WHERE ID=?", moID);
            DiscoveryJobTest.removeDevicesAt(ADDRESS);
        }
    }
}
