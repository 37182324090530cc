package com.adventnet.me.opmanager.mssql;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.SchemaLoader;
import com.calvodex.opmanager.server.util.DBConfPopulator;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The databases of a device's MSSQL instance chosen for monitoring, as the API's
 * monitorToAddAndDeleteMSSQLDatabases keeps them (addDatabasesAndMSSQL), are read back through the
 * shipped stored queries (getNamedInstancesSQ, getDatabaseNamesSQ): a database chosen again is not
 * added a second time, and one removed is listed no more.
 */
class MSSQLDatabasesJobTest {

    @BeforeAll
    static void data() throws Exception {
        SchemaLoader.load();
        new DBConfPopulator().populate();
    }

    @Test
    void chosenDatabasesAreListedOnceUntilRemoved() throws Exception {
        String device = "mssqljob-" + System.nanoTime();
        MSSQLMonitoringUtil.addDatabasesAndMSSQL(device, "DEFAULT", new String[] {"master"}, null);
        MSSQLMonitoringUtil.addDatabasesAndMSSQL(device, "DEFAULT", new String[] {"master", "model"}, null);
        assertEquals(Arrays.asList("DEFAULT"), MSSQLMonitoringUtil.getSelectedInstancesForDevice(device));
        List databases = MSSQLMonitoringUtil.getSelectedDatabasesForDevice(device, "DEFAULT");
        assertEquals(new HashSet(Arrays.asList("master", "model")), new HashSet(databases));
        assertEquals(2, databases.size());

        MSSQLMonitoringUtil.addDatabasesAndMSSQL(device, "DEFAULT", null, new String[] {"master"});
        assertEquals(Arrays.asList("model"), MSSQLMonitoringUtil.getSelectedDatabasesForDevice(device, "DEFAULT"));
    }

    /**
     * The alarms and status of a device's MSSQL instance (getMSSQLAlarms, getMSSQLStatus) take the
     * alarms of the instance's own services and monitors and not those of another instance whose
     * service definition or monitor ID holds the instance's ID in its digits.
     */
    @Test
    void theAlarmsOfAnInstanceAreNotThoseOfAnotherWhoseIDsHoldItsOwn() throws Exception {
        NmsUtil.webNMSModulesStarted = true;
        String device = "mssqlalarmjob-" + System.nanoTime();
        // the default instance's and the named instance SQL2's service and monitor, the IDs of
        // SQL2's holding those of the default instance
        Object[][] instances = {{70000043, "MSSQLSERVER", 80000043L, "MSSQL.MSSQLUserConns"}, {170000043, "MSSQL$SQL2", 180000043L, "MSSQL$SQL2.MSSQLUserConns.SQL2"}};
        try {
            for (Object[] instance : instances) {
                OpManagerDBUtil.updateRows("insert into ServicesDefinition (SERVICEDEFINITIONID, SERVICENAME, DISPLAYNAME) values (?, ?, ?)", instance[0], instance[1], instance[1]);
                OpManagerDBUtil.updateRows("insert into MSSQLServicesDefinition (SERVICEDEFINITIONID) values (?)", instance[0]);
                MSSQLMonitoringUtil.addMSSQLService((Integer) instance[0], device);
                OpManagerDBUtil.updateRows("insert into PolledData (ID, NAME, AGENT, OID, PROTOCOL) values (?, 'MSSQLUserConns', ?, ?, 'WMI')", instance[2], device, instance[3]);
            }
            Object defaultMoid = OpManagerDBUtil.selectValue("select MOID from Services where SERVICEDEFINITIONID=?", instances[0][0]);
            Object sql2Moid = OpManagerDBUtil.selectValue("select MOID from Services where SERVICEDEFINITIONID=?", instances[1][0]);
            // the default instance's service is down (trouble); SQL2's service is down and its monitor past its threshold (critical)
            OpManagerServerUtil.generateEvent(device, 2, device + "_" + defaultMoid, "Server", "MSSQLSERVER is down", "MSSQL_SERVICE_DOWN_" + instances[0][0], device);
            OpManagerServerUtil.generateEvent(device, 1, device + "_" + sql2Moid, "Server", "MSSQL$SQL2 is down", "MSSQL_SERVICE_DOWN_" + instances[1][0], device);
            OpManagerServerUtil.generateEvent(device, 1, String.valueOf(instances[1][2]), "Server", "SQL2 connections above the threshold", "MSSQL_THRESHOLD_DOWN_MSSQLUserConns", device);

            Vector alarms = MSSQLMonitoringUtil.getMSSQLAlarms(device, "DEFAULT");
            assertEquals(1, alarms.size(), alarms.toString());
            Properties status = MSSQLMonitoringUtil.getMSSQLStatus(alarms);
            assertEquals("2", status.getProperty("status"));
            assertEquals(device + "_" + defaultMoid, status.getProperty("alarmEntity"));
            assertEquals(2, MSSQLMonitoringUtil.getMSSQLAlarms(device, "SQL2").size());
        } finally {
            OpManagerDBUtil.updateRows("delete from Alert where SOURCE=?", device);
            OpManagerDBUtil.updateRows("delete from PolledData where AGENT=?", device);
            for (Object[] instance : instances) {
                OpManagerDBUtil.updateRows("delete from ServicesDefinition where SERVICEDEFINITIONID=?", instance[0]);
            }
        }
    }
}
