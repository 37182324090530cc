package com.adventnet.me.opmanager.mssql;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.persistence.SchemaLoader;
import com.calvodex.opmanager.server.util.DBConfPopulator;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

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
        // A fresh device per run, so no rows of an earlier run are read back.
        String device = "mssqljob-" + System.nanoTime();
        MSSQLMonitoringUtil.addDatabasesAndMSSQL(device, "DEFAULT", new String[] {"master"}, null);
        // master is chosen again alongside model.
        MSSQLMonitoringUtil.addDatabasesAndMSSQL(device, "DEFAULT", new String[] {"master", "model"}, null);
        // The instance is listed once, though it was added twice.
        assertEquals(Arrays.asList("DEFAULT"), MSSQLMonitoringUtil.getSelectedInstancesForDevice(device));
        List databases = MSSQLMonitoringUtil.getSelectedDatabasesForDevice(device, "DEFAULT");
        assertEquals(new HashSet(Arrays.asList("master", "model")), new HashSet(databases));
        // The set comparison would hide a second master; the size catches it.
        assertEquals(2, databases.size());

        // Nothing to add, master to remove.
        MSSQLMonitoringUtil.addDatabasesAndMSSQL(device, "DEFAULT", null, new String[] {"master"});
        assertEquals(Arrays.asList("model"), MSSQLMonitoringUtil.getSelectedDatabasesForDevice(device, "DEFAULT"));
    }
}
