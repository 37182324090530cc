package com.adventnet.me.opmanager.server.ScheduleReports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.me.opmanager.ipsla.IPSLAUtil;
import com.adventnet.me.opmanager.ipsla.IpslaQueryGenerator;
import com.adventnet.me.opmanager.ipsla.reports.ChartUtil;
import com.adventnet.me.opmanager.ipsla.reports.IpslaReportChartObject;
import com.adventnet.me.opmanager.server.HealthReport;
import com.adventnet.me.opmanager.server.SuperAdmin;
import com.adventnet.me.opmanager.server.WebApp;
import com.adventnet.me.opmanager.server.availability.AvailabilityDataTableHandler;
import com.adventnet.me.opmanager.server.availability.TimeObject;
import com.adventnet.me.opmanager.server.dynamictables.DynamicTableHandler;
import com.adventnet.me.opmanager.server.dynamictables.StatsDataHourlyHandler;
import com.adventnet.me.opmanager.server.intfmonitoring.IntfDataTableHandler;
import com.adventnet.me.opmanager.server.report.AtAGlanceReportImpl;
import com.adventnet.me.opmanager.server.report.ReportConstants;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.report.ReportingAPI;
import com.adventnet.me.opmanager.server.reports.GrowthTrendReport;
import com.adventnet.me.opmanager.server.reports.ReportParams;
import com.adventnet.me.opmanager.server.reports.ReportResponse;
import com.adventnet.me.opmanager.server.reports.StorageForecastReport;
import com.adventnet.me.opmanager.server.widgets.OverNResponseTime;
import com.adventnet.me.opmanager.server.widgets.WidgetParams;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.ScheduleReportUtil;
import com.adventnet.me.opmanager.server.util.XLUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.SnmpInterface;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.SchemaLoader;
import com.calvodex.opmanager.hardwaremonitoring.reports.HardwareReport;
import com.calvodex.opmanager.server.advancedreports.AdvancedReportExportHelper;
import com.calvodex.opmanager.server.advancedreports.AdvancedReportsConfigParser;
import com.calvodex.opmanager.server.lazyloading.ReportLazyLoading;
import com.calvodex.opmanager.server.lazyloading.ReportLazyLoadingTask;
import com.calvodex.opmanager.server.reportbuilder.ReportBuilder;
import com.calvodex.opmanager.server.util.DBConfPopulator;

import java.io.File;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.json.JSONArray;
import org.jfree.data.XYDataset;
import org.json.JSONObject;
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

        // the table's cells wrap their text
        String text = runText(name).replaceAll("\\s", "");
        // the deleted device's row (100.0 up) is gone
        assertTrue(text.contains(device + "-display75.025.00.00.00.00.00.0"), text);
        assertFalse(text.contains("100.0"), text);
        // the page header: the logo beside the schedule's name and time
        assertTrue(text.contains(name + "GeneratedAt:"), text);
        // the page footer: the product name of conf/brandProps.properties and the page number
        assertTrue(text.contains("Network-monitoringserver1"), text);
    }

    /** The text of the one file of the schedule's one run, whose folder is then deleted. */
    private static String runText(String name) throws Exception {
        File[] runs = new File(ReportConstants.SCHEDULE_REPORT_HOME).listFiles((dir, n) -> n.startsWith(name + "-"));
        try {
            assertEquals(1, runs.length);
            File[] files = runs[0].listFiles();
            assertEquals(1, files.length);
            try (PDDocument pdf = PDDocument.load(files[0])) {
                return new PDFTextStripper().getText(pdf);
            }
        } finally {
            for (File run : runs) {
                FileUtils.deleteDirectory(run);
            }
        }
    }

    /** A device's monitor graph schedule, of a monitor that the device has no instances of, writes its report with that notice. */
    @Test
    void scheduledGraphOfAMonitorWithoutInstancesWritesItsFile() throws Exception {
        OpManagerObject mo = new OpManagerObject();
        mo.setName("graphjob-" + System.nanoTime());
        mo.setDisplayName(mo.getName() + "-display");
        mo.setCategory("Server");
        TopoAPI topo = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        topo.addObject(mo);
        String name = "graph" + System.nanoTime();
        Properties props = new Properties();
        props.setProperty("scheduleName", name);
        props.setProperty("reportType", String.valueOf(ScheduleReports.GRAPH));
        props.setProperty("reportFormat", "PDF");
        props.setProperty("scheduleFrequency", "Daily");
        props.setProperty("moID", String.valueOf(topo.getByName(mo.getName()).getMoID()));
        props.setProperty("graphName", "CPUUtilization");
        props.setProperty("domainRange", "Today");
        new ScheduleReports().update(props, null, false);
        new ScheduleReports().scheduleReportForID((Long) OpManagerDBUtil.selectValue("select SCHEDULEID from ScheduleReports where SCHEDULENAME=?", name));
        String text = runText(name);
        assertTrue(text.contains(mo.getName() + "-display") && text.contains(NmsUtil.GetString("webclient.devices.graph.notassign")), text);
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

    /** The at a glance report of a virtual device whose type has no dials of its own (a Xen pool). */
    @Test
    void atAGlanceReportOfAXenPoolGivesNoDials() throws Exception {
        String device = "glance-pool-" + System.nanoTime();
        OpManagerObject mo = new OpManagerObject();
        mo.setName(device);
        mo.setCategory("Server");
        mo.setVirtualType("Xen-Pool");
        ((TopoAPI) NmsUtil.getAPI("TopoAPI")).addObject(mo);
        long now = System.currentTimeMillis();
        AtAGlanceReportImpl report = new AtAGlanceReportImpl(device, now - 24 * 3600 * 1000L, now, null, null, null, "twfourhours");
        assertTrue(report.getSnapshotGraphs().isEmpty());
    }

    /** This week, on a server whose locale starts the week on Monday, starts on the Sunday past. */
    @Test
    void thisWeekStartsOnTheSundayPastWhereWeeksStartOnMonday() {
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.UK);
        try {
            long start = Long.parseLong((String) ReportUtil.getDates("thisweek").get("StartTime"));
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(start);
            assertEquals(Calendar.SUNDAY, cal.get(Calendar.DAY_OF_WEEK));
            assertTrue(start <= System.currentTimeMillis());
        } finally {
            Locale.setDefault(locale);
        }
    }

    /** An advanced report's XLS export, queued as exportAdvancedReport queues it, is written. */
    @Test
    void anAdvancedReportIsExported() throws Exception {
        String name = "advexp" + System.nanoTime();
        // the modules, read at start
        AdvancedReportsConfigParser.getInstance();
        JSONObject created = new JSONObject(WebApp.call(SuperAdmin.key(), "POST", "/api/json/reports/createAdvancedReport", "repName", name, "moduleId", "1",
            "selectedColumns", "{\"5\":[\"IPADDRESS\"]}", "headerSequence", "[{\"tableId\":\"5\",\"value\":\"IPADDRESS\"}]"));
        ReportLazyLoadingTask task = new ReportLazyLoadingTask(created.getJSONObject("result").getLong("ID"), "XLS", false);
        task.setExportSessionId("none");
        task.setApiThreadLocal(new Properties());
        assertTrue(ReportLazyLoading.getInstance().addToLazyQueue(task));
        File[] files = {};
        for (int i = 0; i < 100 && files.length == 0; i++) {
            Thread.sleep(100);
            File[] found = new File(AdvancedReportExportHelper.exportReportDirectory, "xlsx").listFiles((d, n) -> n.startsWith(name));
            files = found == null ? files : found;
        }
        assertEquals(1, files.length);
    }

    /**
     * A schedule of two advanced reports merged into one spreadsheet: the run writes one
     * workbook, a sheet per report, to the file of the schedule's folder, and hands that file and
     * its length on to delivery.
     */
    @Test
    void aMergedScheduleOfAdvancedReportsWritesOneWorkbook() throws Exception {
        String name = "advmerge" + System.nanoTime();
        AdvancedReportsConfigParser.getInstance();
        List<String> reports = Arrays.asList(name + "a", name + "b");
        for (String report : reports) {
            WebApp.call(SuperAdmin.key(), "POST", "/api/json/reports/createAdvancedReport", "repName", report, "moduleId", "1",
                "selectedColumns", "{\"5\":[\"IPADDRESS\"]}", "headerSequence", "[{\"tableId\":\"5\",\"value\":\"IPADDRESS\"}]");
        }
        Properties props = new Properties();
        props.setProperty("scheduleName", name);
        props.setProperty("reportType", "13");
        props.setProperty("reportFormat", "XLSMERGE");
        ScheduleReports schedule = new ScheduleReports();
        schedule.update(props, reports, false);
        Long id = (Long) OpManagerDBUtil.selectValue("select SCHEDULEID from ScheduleReports where SCHEDULENAME=?", name);
        schedule.scheduleReportForID(id);
        // the export queue runs the schedule's reports and records the files it wrote
        for (int i = 0; i < 200 && schedule.getlengthofReportFiles() == 0; i++) {
            Thread.sleep(100);
        }
        File[] runs = new File(ReportConstants.SCHEDULE_REPORT_HOME).listFiles((dir, n) -> n.startsWith(name + "-"));
        try {
            assertEquals(1, runs.length);
            File[] files = runs[0].listFiles();
            assertEquals(1, files.length, Arrays.toString(files));
            assertEquals(files[0].length(), schedule.getlengthofReportFiles());
            try (XSSFWorkbook wb = new XSSFWorkbook(files[0])) {
                List<String> sheets = new ArrayList<String>();
                wb.forEach(sheet -> sheets.add(sheet.getSheetName()));
                assertTrue(sheets.containsAll(reports), sheets.toString());
            }
        } finally {
            for (File run : runs) {
                FileUtils.deleteDirectory(run);
            }
        }
    }

    /**
     * A schedule of an on demand advanced report (devices with their response time) and an
     * ordinary one: the run makes the ordinary report too, into the schedule's folder.
     */
    @Test
    void aScheduleWithAnOnDemandReportMakesItsOrdinaryReport() throws Exception {
        String name = "advod" + System.nanoTime();
        AdvancedReportsConfigParser.getInstance();
        WebApp.call(SuperAdmin.key(), "POST", "/api/json/reports/createAdvancedReport", "repName", name + "od", "moduleId", "1",
            "selectedColumns", "{\"5\":[\"NAME\"],\"1001\":[\"ResponseTime\"]}", "headerSequence", "[{\"tableId\":\"5\",\"value\":\"NAME\"},{\"tableId\":\"1001\",\"value\":\"ResponseTime\"}]",
            "filtersData", "{\"timePeriod\":\"Today\"}");
        WebApp.call(SuperAdmin.key(), "POST", "/api/json/reports/createAdvancedReport", "repName", name + "inv", "moduleId", "1",
            "selectedColumns", "{\"5\":[\"IPADDRESS\"]}", "headerSequence", "[{\"tableId\":\"5\",\"value\":\"IPADDRESS\"}]");
        Properties props = new Properties();
        props.setProperty("scheduleName", name);
        props.setProperty("reportType", "13");
        props.setProperty("reportFormat", "XLS");
        ScheduleReports schedule = new ScheduleReports();
        schedule.update(props, Arrays.asList(name + "od", name + "inv"), false);
        schedule.scheduleReportForID((Long) OpManagerDBUtil.selectValue("select SCHEDULEID from ScheduleReports where SCHEDULENAME=?", name));
        for (int i = 0; i < 200 && !schedule.getFullfileNameforRep().contains(name + "inv"); i++) {
            Thread.sleep(100);
        }
        File[] runs = new File(ReportConstants.SCHEDULE_REPORT_HOME).listFiles((dir, n) -> n.startsWith(name + "-"));
        try {
            String file = schedule.getFullfileNameforRep().split(",")[0];
            assertTrue(file.contains(name + "inv") && new File(file).length() > 0, schedule.getFullfileNameforRep());
        } finally {
            for (File run : runs == null ? new File[0] : runs) {
                FileUtils.deleteDirectory(run);
            }
        }
    }

    /** An advanced report of devices with their response time gives a device's average response time of the period. */
    @Test
    void anAdvancedReportGivesTheResponseTimeOfADevice() throws Exception {
        OpManagerObject mo = new OpManagerObject();
        mo.setName("advrt-" + System.nanoTime());
        mo.setDisplayName(mo.getName());
        mo.setCategory("Server");
        ((TopoAPI) NmsUtil.getAPI("TopoAPI")).addObject(mo);
        PolledData pd = new PolledData();
        pd.setName("stat");
        pd.setAgent(mo.getName());
        pd.setParentObj(mo.getName());
        pd.setOid("2.2.1.16");
        pd.setProtocol("SNMP");
        pd.setPeriod(300);
        ((PollAPI) NmsUtil.getAPI("PollAPI")).addPoll(pd);
        Object pollID = OpManagerDBUtil.selectValue("select ID from PolledData where AGENT=? and NAME='stat'", mo.getName());
        String table = ReportUtil.getInstance().getTodayRawTableName();
        NmsUtil.relapi.execute("CREATE TABLE IF NOT EXISTS " + table + " (POLLID BIGINT, TTIME BIGINT, INSTANCE VARCHAR(250), VAL NUMERIC)");
        OpManagerDBUtil.updateRows("insert into " + table + " (POLLID, TTIME, INSTANCE, VAL) values (?, ?, 'Device', 12)", pollID, System.currentTimeMillis());
        String data;
        try {
            AdvancedReportsConfigParser.getInstance();
            JSONObject created = new JSONObject(WebApp.call(SuperAdmin.key(), "POST", "/api/json/reports/createAdvancedReport", "repName", mo.getName(), "moduleId", "1",
                "selectedColumns", "{\"5\":[\"NAME\"],\"1001\":[\"ResponseTime\"]}", "headerSequence", "[{\"tableId\":\"5\",\"value\":\"NAME\"},{\"tableId\":\"1001\",\"value\":\"ResponseTime\"}]",
                "filtersData", "{\"timePeriod\":\"Today\"}"));
            data = WebApp.call(SuperAdmin.key(), "GET", "/api/json/reports/getAdvancedReportData", "reportID", String.valueOf(created.getJSONObject("result").getLong("ID")),
                "fetchFromRowNumber", "1", "rowsToFetch", "1000");
        } finally {
            OpManagerDBUtil.updateRows("delete from " + table + " where POLLID=?", pollID);
        }
        JSONArray rows = new JSONObject(data).getJSONArray("rows");
        String responseTime = null;
        for (int i = 0; i < rows.length(); i++) {
            if (mo.getName().equals(rows.getJSONObject(i).optString("moName"))) {
                responseTime = rows.getJSONObject(i).optString("ResponseTime - MilliSeconds");
            }
        }
        assertEquals("12", responseTime, data);
    }

    /** A business rule saved without its description is listed, and those after it. */
    @Test
    void businessRulesWithoutADescriptionAreListed() throws Exception {
        String key = SuperAdmin.key();
        String name = "rule" + System.nanoTime();
        WebApp.call(key, "POST", "/api/json/reports/addBusinessRules", "businessRuleName", name, "timeSettings", "{\"Monday\":\"09:00-17:00\"}");
        WebApp.call(key, "POST", "/api/json/reports/addBusinessRules", "businessRuleName", name + "d", "timeSettings", "{\"Monday\":\"09:00-17:00\"}", "description", "d");
        String list = WebApp.call(key, "GET", "/api/json/reports/listBusinessRules");
        assertTrue(list.contains("{\"ruleName\":\"" + name + "\",\"description\":\"\"") && list.contains("\"" + name + "d\""), list);
    }

    /** The health report's timer, set going at start on the shipped schedule (here its first pass at once), lists a monitor without values. */
    @Test
    void theHealthReportListsAMonitorWithoutValues() throws Exception {
        String device = "health-" + System.nanoTime();
        ManagedObject mo = new ManagedObject();
        mo.setName(device);
        ((TopoAPI) NmsUtil.getAPI("TopoAPI")).addObject(mo);
        PolledData pd = new PolledData();
        pd.setName("CPUUtilization");
        pd.setPolicyName("CPUUtilization");
        pd.setAgent(device);
        pd.setOid(".1.3.6.1.2.1.25.3.3.1.2");
        pd.setProtocol("SNMP");
        pd.setPeriod(300);
        pd.setActive(true);
        ((PollAPI) NmsUtil.getAPI("PollAPI")).addPoll(pd);
        // today's statistics table, as the poll store makes it with a day's first value
        NmsUtil.relapi.execute("CREATE TABLE IF NOT EXISTS " + ReportUtil.getInstance().getTodayRawTableName() + " (POLLID BIGINT, TTIME BIGINT, INSTANCE VARCHAR(250), VAL NUMERIC)");
        OpManagerServerUtil.getSystemSettings();
        OpManagerServerUtil.systemSettingsProps.put("DIAGNOSTICS_SCHEDULE_DELAY", "0");
        HealthReport.getInstance().InitializeHealhReportTimer();
        String report = "";
        for (int i = 0; i < 100 && !report.contains(device); i++) {
            Thread.sleep(100);
            report = WebApp.call(SuperAdmin.key(), "GET", "/api/json/reports/getServerHealthReport", "protocol", "ALL");
        }
        assertTrue(report.contains("\"deviceName\":\"" + device + "\""), report);
    }

    /** An interface's at a glance report gives its traffic and utilisation, the charts of conf/IntfAtAGlance.xml. */
    @Test
    void anInterfacesAtAGlanceReportGivesItsTrafficAndUtilisation() throws Exception {
        ManagedObject device = new ManagedObject();
        device.setName("intfglance-" + System.nanoTime());
        device.setDisplayName(device.getName());
        TopoAPI topo = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        topo.addObject(device);
        SnmpInterface intf = new SnmpInterface();
        intf.setName("IF-" + device.getName());
        intf.setParentNode(device.getName());
        intf.setIfSpeedIn(1000000);
        intf.setIfSpeedOut(1000000);
        intf.setPhysMedia("6");
        topo.addObject(intf);
        // a poll of 125000 octets in and out in a second: 1 Mbps, all of the speed
        OpManagerDBUtil.updateRows("insert into " + IntfDataTableHandler.getInstance().getIfHCRaw() + " (ID, COLLECTIONTIME, DELTATIME, INOCTETS, OUTOCTETS) values (?,?,1000,125000,125000)",
            topo.getByName(intf.getName()).getMoID(), new Timestamp(System.currentTimeMillis() - 60000));
        String report = WebApp.call(SuperAdmin.key(), "GET", "/api/json/v2/device/getIntfAtAGlanceReportDetails", "InterfaceName", intf.getName(), "period", "Today");
        JSONObject graphs = new JSONObject(report).getJSONObject("graphData");
        assertEquals("1 M", graphs.getJSONArray("Traffic").getJSONObject(0).getJSONArray("data").getJSONArray(0).getString(2), report);
        assertEquals(100, graphs.getJSONArray("Utilization").getJSONObject(0).getJSONArray("data").getJSONArray(0).getInt(1), report);
    }

    /** The bandwidth report's sheet, a series of points as APIDBUtil gives them, lists time and value per point. */
    @Test
    void theBandwidthSheetListsEachPoint() throws Exception {
        File file = File.createTempFile("bwsheet", ".xlsx");
        new XLUtil().generateXLData(new JSONArray("[[[\"14 Dec 2026 00:10\",\"1.5\",\"1.5 Kbps\"],[\"14 Dec 2026 00:25\",\"2\",\"2 Kbps\"]]]"), file.getPath(),
            new JSONArray("[\"Time\",\"Avg\"]"), "bw", "", null, new JSONArray("[\"InTraffic\"]"), null, false, true);
        try (XSSFWorkbook wb = new XSSFWorkbook(file)) {
            XSSFSheet sheet = wb.getSheetAt(0);
            Row last = sheet.getRow(sheet.getLastRowNum());
            assertEquals("14 Dec 2026 00:25 2 Kbps", last.getCell(0).getStringCellValue() + " " + last.getCell(1).getStringCellValue());
        }
        file.delete();
    }

    /** The stacked power chart of a chassis (input and output power), a time without its output power: both series give their points at the same times. */
    @Test
    void theStackedChartGivesTheSeriesPointsAtTheSameTimes() throws Exception {
        List<Map> rows = new ArrayList<Map>();
        for (int minute = 1; minute <= 3; minute++) {
            Map<String, Object> row = new HashMap<String, Object>();
            row.put("time", minute);
            row.put("inputPower", 100 + minute);
            if (minute != 2) {
                row.put("outputPower", 50 + minute);
            }
            rows.add(row);
        }
        IpslaReportChartObject chart = new IpslaReportChartObject(rows);
        chart.xAxisKey = "time";
        chart.yAxisKeys = new String[]{"inputPower", "outputPower"};
        chart.yAxisDispNames = new String[]{"INPUTPOWER", "OUTPOWER"};
        XYDataset points = ChartUtil.createStackedXYAreaChart(chart).getXYPlot().getDataset();
        for (int i = 0; i < points.getItemCount(0); i++) {
            assertEquals(points.getXValue(0, i), points.getXValue(1, i), "point " + i);
        }
    }

    /** The availability dashboard of a category lists its least available devices of the hourly archive. */
    @Test
    void theAvailabilityDashboardOfACategoryListsItsLeastAvailable() throws Exception {
        OpManagerObject mo = new OpManagerObject();
        mo.setName("availdash-" + System.nanoTime());
        mo.setDisplayName(mo.getName());
        mo.setCategory("Server");
        TopoAPI topo = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        topo.addObject(mo);
        String table = AvailabilityDataTableHandler.getInstance().getTableName("ElementAvailabilityHourly");
        long id = topo.getByName(mo.getName()).getMoID();
        OpManagerDBUtil.updateRows("insert into " + table
            + " (ELEMENTID, COLLECTIONTIME, UPTIME, ELEMENTDOWN, DEPENDENTUNAVAILABLE, ONHOLD, ONMAINTENANCE, PARENTDOWN, NOTMONITORED) values (?,?,1800,1800,0,0,0,0,0)",
            id, new Timestamp(System.currentTimeMillis() - 60000));
        try {
            String dashboard = WebApp.call(SuperAdmin.key(), "GET", "/api/json/dashboard/getAvailabilityDashboardDetails", "filter", "CategoryDashboard",
                "category", "Server", "period", "1");
            assertEquals(50, new JSONObject(dashboard).getJSONObject("leastAvailable").optInt(mo.getName()), dashboard);
        } finally {
            // a row of the current hour would have the hourly archive take the hour as archived
            OpManagerDBUtil.updateRows("delete from " + table + " where ELEMENTID=?", id);
        }
    }

    /** The device inventory's details of a device type, the report without a summary field as shipped, list the devices of the type. */
    @Test
    void theDeviceInventoryDetailsOfATypeListItsDevices() throws Exception {
        OpManagerObject mo = new OpManagerObject();
        mo.setName("invtype-" + System.nanoTime());
        mo.setDisplayName(mo.getName());
        mo.setCategory("Server");
        mo.setType(mo.getName() + "-type");
        ((TopoAPI) NmsUtil.getAPI("TopoAPI")).addObject(mo);
        String report = WebApp.call(SuperAdmin.key(), "GET", "/api/json/reports/getReportsData", "reportID", "225", "viewAs", "json",
            "viewDetails", "true", "detailsBy", mo.getType());
        assertTrue(report.contains("[\"" + mo.getName() + "\",\"" + mo.getName() + "\","), report);
    }

    /** The disk forecasts by time and by usage of a partition with its value of the last hour and its daily values of the last days. */
    @Test
    void theDiskForecastsListAPartitionWithItsDailyValues() throws Exception {
        String device = "diskfc-" + System.nanoTime();
        Object pollID = partitionPoll(device);
        // the hourly and daily statistics' tables, as the archive opens them
        StatsDataHourlyHandler.getInstance();
        long now = System.currentTimeMillis();
        String hourly = DynamicTableHandler.getInstance().getCurrentHourlyStatsTables();
        List<String> dailies = DynamicTableHandler.getInstance().getTables(DynamicTableHandler.STATS_DAILY, now, now);
        String daily = dailies.get(dailies.size() - 1);
        String insert = "insert into %s (POLLID, INSTANCE, TTIME, VAL, MINVALUE, MAXVALUE) values (?, '', ?, ?, ?, ?)";
        try {
            OpManagerDBUtil.updateRows(String.format(insert, hourly), pollID, now - 3600000L, 60, 60, 60);
            for (int day = 4; day >= 2; day--) {
                OpManagerDBUtil.updateRows(String.format(insert, daily), pollID, now - day * 86400000L, 70 - 10 * day, 70 - 10 * day, 70 - 10 * day);
            }
            for (String reportID : new String[] {"227", "228"}) {
                String report = WebApp.call(SuperAdmin.key(), "GET", "/api/json/reports/getReportsData", "reportID", reportID, "viewAs", "json", "time", "Last_7_Days");
                assertTrue(report.contains("[\"" + device + "\",\"" + device + "\",\"PartitionWiseDiskDetails\","), report);
            }
        } finally {
            OpManagerDBUtil.updateRows("delete from " + hourly + " where POLLID=?", pollID);
            OpManagerDBUtil.updateRows("delete from " + daily + " where POLLID=?", pollID);
        }
    }

    /**
     * The widget of the response times over a threshold (none saved: over 10 ms) over days older
     * than the hourly data's, whose daily archive holds nothing yet: read from the hourly archive,
     * it lists a device over the threshold and leaves out one under it.
     */
    @Test
    void theResponseTimesOverTheThresholdOfTheHourlyArchiveLeaveOutADeviceUnderIt() throws Exception {
        // the statistics' tables, as the archive opens them
        StatsDataHourlyHandler.getInstance();
        long now = System.currentTimeMillis();
        String hourly = DynamicTableHandler.getInstance().getCurrentHourlyStatsTables();
        String under = "rtunder-" + System.nanoTime(), over = "rtover-" + System.nanoTime();
        List<Object> polls = new ArrayList<Object>();
        try {
            for (String device : new String[] {under, over}) {
                OpManagerObject mo = new OpManagerObject();
                mo.setName(device);
                mo.setDisplayName(device);
                mo.setCategory("Server");
                ((TopoAPI) NmsUtil.getAPI("TopoAPI")).addObject(mo);
                PolledData pd = new PolledData();
                pd.setName("stat");
                pd.setAgent(device);
                pd.setParentObj(device);
                pd.setOid("2.2.1.16");
                pd.setProtocol("SNMP");
                pd.setPeriod(300);
                ((PollAPI) NmsUtil.getAPI("PollAPI")).addPoll(pd);
                Object pollID = OpManagerDBUtil.selectValue("select ID from PolledData where AGENT=? and NAME='stat'", device);
                polls.add(pollID);
                int value = under.equals(device) ? 5 : 50;
                OpManagerDBUtil.updateRows("insert into " + hourly + " (POLLID, INSTANCE, TTIME, VAL, MINVALUE, MAXVALUE) values (?, 'Device', ?, ?, ?, ?)",
                    pollID, now - 86400000L, value, value, value);
            }
            WidgetParams params = new WidgetParams();
            params.reportID = now;
            params.parameterMap = new HashMap();
            params.parameterMap.put("instance", "Device");
            params.initializeTimeObject();
            params.time.startTime = now - 90 * 86400000L;
            params.time.endTime = now;
            params.initializeRange();
            String rows = String.valueOf(new OverNResponseTime().generateWidget(params).reportData);
            assertTrue(rows.contains(over), rows);
            assertFalse(rows.contains(under), rows);
        } finally {
            for (Object pollID : polls) {
                OpManagerDBUtil.updateRows("delete from " + hourly + " where POLLID=?", pollID);
            }
        }
    }

    /**
     * The storage forecast of a partition with its hourly values of the last days: of each row,
     * the columns shown (all but the agent's) have a header each.
     */
    @Test
    void theStorageForecastGivesEachShownColumnItsHeader() throws Exception {
        String device = "storfc-" + System.nanoTime();
        Object pollID = partitionPoll(device);
        // the statistics' tables, as the archive opens them
        StatsDataHourlyHandler.getInstance();
        long now = System.currentTimeMillis();
        String hourly = DynamicTableHandler.getInstance().getCurrentHourlyStatsTables();
        try {
            for (int day = 3; day >= 1; day--) {
                OpManagerDBUtil.updateRows("insert into " + hourly + " (POLLID, INSTANCE, TTIME, VAL, MINVALUE, MAXVALUE) values (?, '', ?, ?, ?, ?)",
                    pollID, now - day * 86400000L, 70 - 10 * day, 70 - 10 * day, 70 - 10 * day);
            }
            ReportParams params = new ReportParams();
            params.parameterMap = new HashMap();
            params.addnlParams = new HashMap();
            params.addnlParams.put("graphName", "PartitionWiseDiskDetails");
            params.initializeTimeObject();
            Map dates = ReportUtil.getDates("Last_7_Days");
            params.time.startTime = Long.parseLong((String) dates.get("StartTime"));
            params.time.endTime = Long.parseLong((String) dates.get("EndTime"));
            params.initializeRange();
            ReportResponse report = new StorageForecastReport().generateReport(params);
            int headers = ((List) report.headers).size() - ((List) report.additionalRespData.get("SKIPHEADERS")).size();
            int skipped = ((List) report.additionalRespData.get("SKIPCOLUMNS")).size();
            String rows = String.valueOf(report.reportData);
            assertTrue(rows.contains(device), rows);
            for (Object row : (List) report.reportData) {
                assertEquals(headers, ((List) row).size() - skipped, row + " under " + report.headers);
            }
        } finally {
            OpManagerDBUtil.updateRows("delete from " + hourly + " where POLLID=?", pollID);
        }
    }

    /**
     * The WAN links' report of the last days, a WAN interface with a sample in the working hours
     * (8 Kbps at 10:00) and one out of them (none at 22:00): the working hours' average is that of
     * the working hours' sample, the average that of both.
     */
    @Test
    void theWanLinksWorkingHoursAverageIsOfTheWorkingHoursSamples() throws Exception {
        ManagedObject device = new ManagedObject();
        device.setName("wanlink-" + System.nanoTime());
        device.setDisplayName(device.getName());
        TopoAPI topo = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        topo.addObject(device);
        SnmpInterface intf = new SnmpInterface();
        intf.setName("IF-" + device.getName());
        intf.setParentNode(device.getName());
        intf.setIfSpeed(1000000);
        // a WAN type of WANIntfTypes (PPP)
        intf.setPhysMedia("23");
        topo.addObject(intf);
        long id = topo.getByName(intf.getName()).getMoID();
        // the statistics' and the interfaces' tables, as the archive opens them
        StatsDataHourlyHandler.getInstance();
        IntfDataTableHandler.getInstance();
        long now = System.currentTimeMillis();
        List<String> tables = DynamicTableHandler.getInstance().getTables("IfHCHourly", now, now);
        String hourly = tables.get(tables.size() - 1);
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        yesterday.set(Calendar.MINUTE, 0);
        yesterday.set(Calendar.SECOND, 0);
        yesterday.set(Calendar.MILLISECOND, 0);
        try {
            for (int hour : new int[] {10, 22}) {
                yesterday.set(Calendar.HOUR_OF_DAY, hour);
                Timestamp time = new Timestamp(yesterday.getTimeInMillis());
                int octets = hour == 10 ? 1000 : 0;
                OpManagerDBUtil.updateRows("insert into IFHCHOURLYSUM_" + hourly + " (ID, COLLECTIONTIME, DELTATIME, INOCTETS, OUTOCTETS) values (?,?,1000,?,?)",
                    id, time, octets, octets);
                OpManagerDBUtil.updateRows("insert into IFHCHOURLYRATE_" + hourly + " (ID, COLLECTIONTIME, INOCTETS_MAX, OUTOCTETS_MAX) values (?,?,?,?)",
                    id, time, octets / 1000, octets / 1000);
            }
            String report = WebApp.call(SuperAdmin.key(), "GET", "/api/json/reports/getReportsData", "reportID", "263", "viewAs", "json", "time", "Last_7_Days");
            JSONArray rows = new JSONArray(report).getJSONObject(0).getJSONArray("graphDetails");
            String averages = null;
            for (int i = 0; i < rows.length(); i++) {
                JSONArray row = rows.getJSONArray(i);
                averages = intf.getName().equals(row.getString(13)) ? row.getString(2) + " " + row.getString(4) + " " + row.getString(5) : averages;
            }
            assertEquals("4 K 8 K 8 K", averages, report);
        } finally {
            for (String table : new String[] {"IFHCHOURLYSUM_", "IFHCHOURLYRATE_"}) {
                OpManagerDBUtil.updateRows("delete from " + table + hourly + " where ID=?", id);
            }
        }
    }

    /**
     * The hardware report of a site's chassis, then that of another site's: the component list
     * given with the first report still lists the first site's chassis alone.
     */
    @Test
    void aHardwareReportKeepsItsComponentListWhenAnotherSitesReportRuns() throws Exception {
        TopoAPI topo = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        long site = System.nanoTime();
        List<Map> components = new ArrayList<Map>();
        for (int i = 0; i < 2; i++) {
            OpManagerObject mo = new OpManagerObject();
            mo.setName("hwsite" + i + "-" + site);
            mo.setDisplayName(mo.getName());
            mo.setCategory("Server");
            topo.addObject(mo);
            long moid = topo.getByName(mo.getName()).getMoID();
            OpManagerDBUtil.updateRows("update ManagedObject set SITEID=? where MOID=?", site + i, moid);
            OpManagerDBUtil.updateRows("insert into HardwareComponent (MOID, COMPONENTNAME) values (?, 'chassis')", moid);
            ReportParams params = new ReportParams();
            params.parameterMap = new HashMap();
            params.parameterMap.put("listCategory", "");
            params.parameterMap.put("listComponent", "");
            params.customerId = site + i;
            params.initializeTimeObject();
            params.time.startTime = System.currentTimeMillis() - 3600000L;
            params.time.endTime = System.currentTimeMillis();
            components.add((Map) new HardwareReport().generateReport(params).additionalRespData.get("componentProps"));
        }
        assertEquals("[hwsite0-" + site + "]", String.valueOf(components.get(0).values()));
    }

    /**
     * An hourly query over two hourly tables (the current one and, for an earlier period, the
     * same table listed again): closing the result set that it gives closes its statement.
     */
    @Test
    void anHourlyQueryOverTwoTablesClosesItsStatementWithItsResultSet() throws Exception {
        StatsDataHourlyHandler.getInstance();
        String hourly = DynamicTableHandler.getInstance().getCurrentHourlyStatsTables();
        OpManagerDBUtil.updateRows("insert into MetaTable (LOOKUPTABLENAME, ARCHIVETABLENAME, FROMTIME, ENDTIME) values ('STATSDATA_HOURLY', ?, 0, 1)", hourly);
        try {
            ResultSet rs = ReportingAPI.getInstance().getResultSetForQuery("STATSDATA_HOURLY", "select POLLID from $tableName", 1, System.currentTimeMillis(),
                new ArrayList(), new ArrayList<Integer>());
            Statement statement = rs.getStatement();
            rs.close();
            assertTrue(statement.isClosed());
        } finally {
            OpManagerDBUtil.updateRows("delete from MetaTable where LOOKUPTABLENAME='STATSDATA_HOURLY' and ENDTIME=1");
        }
    }

    /**
     * The partitions' growth trend of the last days, whose last day (today) is in the raw tables,
     * which the report does not read: an empty report, not none.
     */
    @Test
    void thePartitionsGrowthTrendUpToTodayIsAnEmptyReport() throws Exception {
        assertEquals("[]", String.valueOf(growthTrend("Last_7_Days", 0, 0).reportData));
    }

    /**
     * The growth trend of two partitions from three days ago to yesterday (the hourly table kept
     * for those days), one of them without values yesterday: the report lists the other one.
     */
    @Test
    void thePartitionsGrowthTrendLeavesOutAPartitionWithoutValuesOnTheLastDay() throws Exception {
        StatsDataHourlyHandler.getInstance();
        String hourly = DynamicTableHandler.getInstance().getCurrentHourlyStatsTables();
        Calendar noon = Calendar.getInstance();
        noon.set(Calendar.HOUR_OF_DAY, 12);
        long last = noon.getTimeInMillis() - 86400000L, first = last - 2 * 86400000L;
        String name = "growth-" + System.nanoTime();
        List<Object> polls = new ArrayList<Object>();
        OpManagerDBUtil.updateRows("insert into MetaTable (LOOKUPTABLENAME, ARCHIVETABLENAME, FROMTIME, ENDTIME) values ('STATSDATA_HOURLY', ?, 0, -1)", hourly);
        try {
            for (String device : new String[] {name + "-a", name + "-b"}) {
                Object pollID = partitionPoll(device);
                polls.add(pollID);
                for (long time : device.endsWith("a") ? new long[] {first, last} : new long[] {first}) {
                    OpManagerDBUtil.updateRows("insert into " + hourly + " (POLLID, INSTANCE, TTIME, VAL, MINVALUE, MAXVALUE) values (?, '', ?, 50, 50, 50)", pollID, time);
                }
            }
            String rows = String.valueOf(growthTrend(null, first, last).reportData);
            assertTrue(rows.contains(name + "-a") && !rows.contains(name + "-b"), rows);
        } finally {
            for (Object pollID : polls) {
                OpManagerDBUtil.updateRows("delete from " + hourly + " where POLLID=?", pollID);
            }
            OpManagerDBUtil.updateRows("delete from MetaTable where LOOKUPTABLENAME='STATSDATA_HOURLY' and FROMTIME=0");
        }
    }

    /** A server of this name with a poll of its partitions' disk details; answers the poll's ID. */
    private static Object partitionPoll(String device) throws Exception {
        OpManagerObject mo = new OpManagerObject();
        mo.setName(device);
        mo.setDisplayName(device);
        mo.setCategory("Server");
        ((TopoAPI) NmsUtil.getAPI("TopoAPI")).addObject(mo);
        PolledData pd = new PolledData();
        pd.setName("PartitionWiseDiskDetails");
        pd.setPolicyName("PartitionWiseDiskDetails");
        pd.setAgent(device);
        pd.setParentObj(device);
        pd.setOid(".1.3.6.1.2.1.25.2.3.1.6");
        pd.setProtocol("SNMP");
        pd.setPeriod(900);
        ((PollAPI) NmsUtil.getAPI("PollAPI")).addPoll(pd);
        return OpManagerDBUtil.selectValue("select ID from PolledData where AGENT=?", device);
    }

    /** The partitions' growth trend of the period (or from start to end), forecast 30 days on. */
    private static ReportResponse growthTrend(String period, long start, long end) throws Exception {
        ReportParams params = new ReportParams();
        params.parameterMap = new HashMap();
        params.addnlParams = new HashMap();
        params.addnlParams.put("graphName", "PartitionWiseDiskDetails");
        params.addnlParams.put("noOfDaysToForeCast", "30");
        params.initializeTimeObject();
        Map dates = period == null ? null : ReportUtil.getDates(period);
        params.time.startTime = period == null ? start : Long.parseLong((String) dates.get("StartTime"));
        params.time.endTime = period == null ? end : Long.parseLong((String) dates.get("EndTime"));
        params.initializeRange();
        return new GrowthTrendReport().generateReport(params);
    }

    /** The VoIP packet loss of a probe over the last hour, source to destination and back. */
    @Test
    void theVoipPacketLossOfAProbeIsGivenBothWays() throws Exception {
        TimeObject hour = IPSLAUtil.getLastOneHour();
        com.adventnet.me.opmanager.server.util.DynamicTableHandler tables = com.adventnet.me.opmanager.server.util.DynamicTableHandler.getInstance();
        String totals = tables.getTotalStatsTable(hour.startTime, hour.endTime);
        long probe = System.nanoTime();
        Timestamp time = new Timestamp(hour.endTime.getTime() - 60000);
        // the daily tables as the IP SLA data collection keeps them: 5 calls completed, 500 packets lost each way
        OpManagerDBUtil.updateRows("create table if not exists " + totals + " (PROBE_ID BIGINT, COLLECTIONTIME TIMESTAMP, TOTALCOMPLETIONS BIGINT, TOTALATTEMPTS BIGINT)");
        OpManagerDBUtil.updateRows("insert into " + totals + " values (?,?,5,5)", probe, time);
        String[] ways = {tables.getVoipJitterSDTable(hour.startTime, hour.endTime), tables.getVoipJitterDSTable(hour.startTime, hour.endTime)};
        for (String way : ways) {
            OpManagerDBUtil.updateRows("create table if not exists " + way + " (PROBE_ID BIGINT, COLLECTIONTIME TIMESTAMP, PACKETLOSS BIGINT)");
            OpManagerDBUtil.updateRows("insert into " + way + " values (?,?,500)", probe, time);
        }
        try {
            for (String sql : new String[] {IpslaQueryGenerator.getInstance().getVoipPacketLossDataSD(String.valueOf(probe), hour),
                    IpslaQueryGenerator.getInstance().getVoipPacketLossDataDS(String.valueOf(probe), hour)}) {
                assertEquals(10, ((Number) OpManagerDBUtil.selectRows(sql).get(0)[3]).intValue(), sql);
            }
        } finally {
            for (String table : new String[] {totals, ways[0], ways[1]}) {
                OpManagerDBUtil.updateRows("delete from " + table + " where PROBE_ID=?", probe);
            }
        }
    }

    /** The interface report builder's series keep their values where the default locale writes decimals with a comma. */
    @Test
    void theInterfaceReportKeepsItsValuesUnderACommaLocale() throws Exception {
        OpManagerObject device = new OpManagerObject();
        device.setName("intfbuilder-" + System.nanoTime());
        device.setCategory("Server");
        TopoAPI topo = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        topo.addObject(device);
        SnmpInterface intf = new SnmpInterface();
        intf.setName("IF-" + device.getName());
        intf.setParentNode(device.getName());
        intf.setIfSpeedIn(1000000);
        intf.setIfSpeedOut(1000000);
        topo.addObject(intf);
        // 1000 octets in a second on a 1 Mbps interface: 0.8 % in
        OpManagerDBUtil.updateRows("insert into " + IntfDataTableHandler.getInstance().getIfHCRaw() + " (ID, COLLECTIONTIME, DELTATIME, INOCTETS, OUTOCTETS, INERRORS, OUTERRORS, INDISCARDS, OUTDISCARDS) values (?,?,1000,1000,1000,0,0,0,0)",
            topo.getByName(intf.getName()).getMoID(), new Timestamp(System.currentTimeMillis() - 60000));
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            Map data = new ReportBuilder().getintfData("Today", null, null, null, null, intf.getName(), new ArrayList(Arrays.asList("Interface Rx Utilization")), new ArrayList());
            List series = (List) data.get("Interface Rx Utilization");
            assertEquals(1, series.size(), data.toString());
            assertEquals(0.8, ((List) ((List) ((Map) series.get(0)).get("data")).get(0)).get(1));
        } finally {
            Locale.setDefault(locale);
        }
    }
}
