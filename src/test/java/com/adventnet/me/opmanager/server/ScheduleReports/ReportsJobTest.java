package com.adventnet.me.opmanager.server.ScheduleReports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.me.opmanager.server.SuperAdmin;
import com.adventnet.me.opmanager.server.WebApp;
import com.adventnet.me.opmanager.server.availability.AvailabilityDataTableHandler;
import com.adventnet.me.opmanager.server.report.AtAGlanceReportImpl;
import com.adventnet.me.opmanager.server.report.ReportConstants;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.ScheduleReportUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.SchemaLoader;
import com.calvodex.opmanager.server.util.DBConfPopulator;

import java.io.File;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Reports: a device availability schedule, stored as the report API stores it, is found by the
 * schedule refresh (started at start) in its window and run: the run writes the availability of
 * the schedule's devices, read from the availability archive, into the report file of its folder,
 * its pages' footer naming the product. A device of the schedule deleted through the API's
 * deleteDevice leaves it (the schedule listener that the start makes is told by the topology).
 */
class ReportsJobTest {

    @BeforeAll
    static void schema() throws Exception {
        SchemaLoader.load();
        new DBConfPopulator().populate();
        NmsUtil.webNMSModulesStarted = true;
    }

    @Test
    void scheduledAvailabilityReportRunWritesItsFileWithoutADeletedDevice() throws Exception {
        String device = "repjob-" + System.nanoTime();
        ManagedObject mo = new ManagedObject();
        mo.setName(device);
        mo.setDisplayName(device + "-display");
        TopoAPI topo = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        topo.addObject(mo);
        long moID = topo.getByName(device).getMoID();
        OpManagerObject deleted = new OpManagerObject();
        deleted.setName("repdel-" + System.nanoTime());
        deleted.setCategory("Server");
        deleted.setType("Unknown");
        topo.addObject(deleted);
        long deletedID = topo.getByName(deleted.getName()).getMoID();
        // an hour of yesterday as the hourly availability archive keeps it (the last days are read
        // from the hourly archive, kept for 60 days): 45 minutes up, 15 down
        Calendar yesterdayNoon = Calendar.getInstance();
        yesterdayNoon.set(Calendar.HOUR_OF_DAY, 12);
        yesterdayNoon.set(Calendar.MINUTE, 0);
        yesterdayNoon.set(Calendar.SECOND, 0);
        yesterdayNoon.set(Calendar.MILLISECOND, 0);
        yesterdayNoon.add(Calendar.DATE, -1);
        OpManagerDBUtil.updateRows("insert into " + AvailabilityDataTableHandler.getInstance().getTableName("ElementAvailabilityHourly")
            + " (ELEMENTID, COLLECTIONTIME, UPTIME, ELEMENTDOWN, DEPENDENTUNAVAILABLE, ONHOLD, ONMAINTENANCE, PARENTDOWN, NOTMONITORED) values (?,?,2700,900,0,0,0,0,0)",
            moID, new Timestamp(yesterdayNoon.getTimeInMillis()));
        OpManagerDBUtil.updateRows("insert into " + AvailabilityDataTableHandler.getInstance().getTableName("ElementAvailabilityHourly")
            + " (ELEMENTID, COLLECTIONTIME, UPTIME, ELEMENTDOWN, DEPENDENTUNAVAILABLE, ONHOLD, ONMAINTENANCE, PARENTDOWN, NOTMONITORED) values (?,?,3600,0,0,0,0,0,0)",
            deletedID, new Timestamp(yesterdayNoon.getTimeInMillis()));

        String name = "avail" + System.nanoTime();
        Properties props = new Properties();
        props.setProperty("scheduleName", name);
        props.setProperty("reportType", "1");
        props.setProperty("reportFormat", "PDF");
        props.setProperty("sendtype", "EMAIL");
        props.setProperty("scheduleFrequency", "Daily");
        props.setProperty("hours", "0");
        props.setProperty("minutes", "0");
        props.setProperty("DeviceOption", "MANUAL");
        props.setProperty("availPeriod", "Last_7_Days");
        new ScheduleReports().update(props, Arrays.asList(device, deleted.getName()), false);
        Long id = (Long) OpManagerDBUtil.selectValue("select SCHEDULEID from ScheduleReports where SCHEDULENAME=?", name);
        ScheduleReportDeletionListener.getInstance();
        WebApp.call(SuperAdmin.key(), "POST", "/api/json/discovery/deleteDevice", "deviceName", deleted.getName());
        for (int i = 0; i < 100 && topo.getByName(deleted.getName()) != null; i++) {
            Thread.sleep(100);
        }
        assertEquals(0L, OpManagerDBUtil.selectValue("select count(*) from ScheduledMOIDs where MOID=?", deletedID));

        long now = System.currentTimeMillis();
        assertNotNull(ScheduleReportUtil.getInstance().getScheduleObjects(now, now + 25 * 3600 * 1000L).get(id));
        new ScheduleReports().scheduleReportForID(id);

        File[] runs = new File(ReportConstants.SCHEDULE_REPORT_HOME).listFiles((dir, n) -> n.startsWith(name + "-"));
        try {
            assertEquals(1, runs.length);
            File[] files = runs[0].listFiles();
            assertEquals(1, files.length);
            try (PDDocument pdf = PDDocument.load(files[0])) {
                // the table's cells wrap their text
                String text = new PDFTextStripper().getText(pdf).replaceAll("\\s", "");
                // the deleted device's row (100.0 up) is gone
                assertTrue(text.contains(device + "-display75.025.00.00.00.00.00.0"), text);
                assertFalse(text.contains("100.0"), text);
                // the page header: the logo beside the schedule's name and time
                assertTrue(text.contains(name + "GeneratedAt:"), text);
                // the page footer: the product name of conf/brandProps.properties and the page number
                assertTrue(text.contains("Network-monitoringserver1"), text);
            }
        } finally {
            for (File run : runs) {
                FileUtils.deleteDirectory(run);
            }
        }
    }

    /** The at a glance report of a device over the last days, older than the raw data's days. */
    @Test
    void atAGlanceReportOfTheLastDaysGivesItsGraphs() throws Exception {
        String device = "glance-" + System.nanoTime();
        OpManagerObject mo = new OpManagerObject();
        mo.setName(device);
        mo.setCategory("Server");
        ((TopoAPI) NmsUtil.getAPI("TopoAPI")).addObject(mo);
        long now = System.currentTimeMillis();
        AtAGlanceReportImpl report = new AtAGlanceReportImpl(device, now - 30 * 24 * 3600 * 1000L, now, null, null, null, "last30days");
        Map data = report.getZChartData(report.getChart(true));
        assertEquals("NODATA", data.get("PacketLoss"), data.toString());
        assertNotNull(data.get("Availability"), data.toString());
    }
}
