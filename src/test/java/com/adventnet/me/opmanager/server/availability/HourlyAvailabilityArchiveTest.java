/*
 * Checks the hourly availability archive for one new managed object. Each test adds the object to
 * the topology and to the availability handler, and records a down state from five to twenty
 * minutes into the current hour. It then waits until the availability scheduler has run a task
 * once, clears that hour's archived rows, and re-runs the archive jobs read from the archive list
 * for the hour. Before archiving, the second test also runs reRunArchiveSender for the same hour
 * on its own thread and joins it.
 */
package com.adventnet.me.opmanager.server.availability;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.me.opmanager.server.dataarchiver.DataMgmtXmlParser;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.SchemaLoader;

import java.sql.Timestamp;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.Test;

/**
 * The shipped hourly availability archive (DataManagement.xml) folds an element's down time of
 * the hour, ended through the availability handler, into the hourly availability.
 */
class HourlyAvailabilityArchiveTest {

    @Test
    void downTimeOfTheHourIsArchived() throws Exception {
        SchemaLoader.load();
        NmsUtil.webNMSModulesStarted = true;
        String device = "availarc-" + System.nanoTime();
        ManagedObject mo = new ManagedObject();
        mo.setName(device);
        TopoAPI topo = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        topo.addObject(mo);
        long id = topo.getByName(device).getMoID();
        // Floors the current time to the hour in epoch milliseconds: a time of 10:47:12 gives
        // 10:00:00.
        long hour = System.currentTimeMillis() / 3600000 * 3600000;
        AvailabilityHandler.getInstance().addAvailabilityElement(topo.getByName(device));
        // Down from hour+300000 to hour+1200000, which is 900000 ms, so the archive should record
        // 900 seconds of down time.
        AvailabilityHandler.getInstance().startDownState(id, hour + 300000);
        AvailabilityHandler.getInstance().endDownState(id, hour + 1200000);
        CountDownLatch done = new CountDownLatch(1);
        // The latch's countDown is the task handed to the scheduler, so await returns only once
        // the scheduler has run it.
        AvailabilityScheduler.getInstance().scheduleNow(done::countDown);
        done.await();
        String table = AvailabilityDataTableHandler.getInstance().getTableName("ElementAvailabilityHourly");
        // Archived hourly rows are looked up by a COLLECTIONTIME equal to the end of the hour.
        Timestamp end = new Timestamp(hour + 3600000);
        // an hour is archived once: a run of this hour before leaves its rows
        OpManagerDBUtil.updateRows("delete from " + table + " where COLLECTIONTIME=?", end);

        Vector jobs = (Vector) DataMgmtXmlParser.getInstance().getAllArchiveList().get("ElementAvailabilityHourly");
        // Re-runs the jobs for the span from hour to hour+3600000, the same hour the down state
        // was recorded in.
        new HourlyAvailabilityArchive().reRunArchive((Properties[]) jobs.toArray(new Properties[0]), hour, hour + 3600000, false);
        assertEquals(900L, OpManagerDBUtil.selectValue("select ELEMENTDOWN from " + table + " where ELEMENTID=? and COLLECTIONTIME=?", id, end));
        // Uptime, down time and not-monitored time together must fill the whole hour of 3600
        // seconds.
        assertEquals(3600L, OpManagerDBUtil.selectValue("select UPTIME+ELEMENTDOWN+NOTMONITORED from " + table + " where ELEMENTID=? and COLLECTIONTIME=?", id, end));
    }

    /**
     * The hour sent to the central server again on another thread (reRunArchiveSender) leaves the
     * backend connection free, so the archive of the hour still runs.
     */
    @Test
    void anHourSentAgainIsStillArchived() throws Exception {
        SchemaLoader.load();
        NmsUtil.webNMSModulesStarted = true;
        String device = "availsent-" + System.nanoTime();
        ManagedObject mo = new ManagedObject();
        mo.setName(device);
        TopoAPI topo = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        topo.addObject(mo);
        long id = topo.getByName(device).getMoID();
        long hour = System.currentTimeMillis() / 3600000 * 3600000;
        AvailabilityHandler.getInstance().addAvailabilityElement(topo.getByName(device));
        AvailabilityHandler.getInstance().startDownState(id, hour + 300000);
        AvailabilityHandler.getInstance().endDownState(id, hour + 1200000);
        CountDownLatch done = new CountDownLatch(1);
        AvailabilityScheduler.getInstance().scheduleNow(done::countDown);
        done.await();
        String table = AvailabilityDataTableHandler.getInstance().getTableName("ElementAvailabilityHourly");
        Timestamp end = new Timestamp(hour + 3600000);
        // Clears the hour's archived rows, as in the first test, so the re-run below writes them
        // again.
        OpManagerDBUtil.updateRows("delete from " + table + " where COLLECTIONTIME=?", end);

        // join waits for the sender to finish, so the archive afterwards runs strictly after it.
        Thread sender = new Thread(() -> new HourlyAvailabilityArchive().reRunArchiveSender(hour, hour + 3600000, false));
        sender.start();
        sender.join();
        Vector jobs = (Vector) DataMgmtXmlParser.getInstance().getAllArchiveList().get("ElementAvailabilityHourly");
        new HourlyAvailabilityArchive().reRunArchive((Properties[]) jobs.toArray(new Properties[0]), hour, hour + 3600000, false);
        assertEquals(900L, OpManagerDBUtil.selectValue("select ELEMENTDOWN from " + table + " where ELEMENTID=? and COLLECTIONTIME=?", id, end));
    }
}
