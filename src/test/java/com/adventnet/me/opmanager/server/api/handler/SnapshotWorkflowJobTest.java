/*
 * Drives the snapshot and workflow API handlers end to end as JUnit 5 tests. Each request goes
 * through call, which sends the static key to WebApp.call, so start must run first: it loads the
 * schema, populates the database configuration, obtains the key and adds the devices in DEVICES.
 * Tests create workflows by POSTing JSON to addWorkflow and find them again by name through wfID,
 * so each test builds a fresh name from System.nanoTime to avoid clashes. Runs finish
 * asynchronously, so tests poll the status or log endpoints every 100 ms for up to 100 tries,
 * about ten seconds. stop removes the devices again.
 */
package com.adventnet.me.opmanager.server.api.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.server.SuperAdmin;
import com.adventnet.me.opmanager.server.WebApp;
import com.adventnet.me.opmanager.server.eventdb.TriggerRunBook;
import com.adventnet.me.opmanager.server.rba.RBDynamicTables;
import com.adventnet.me.opmanager.server.rba.task.ExecuteScriptTask;
import com.adventnet.me.opmanager.server.util.UserCacheUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.alertdb.Alert;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.SchemaLoader;
import com.calvodex.opmanager.server.util.DBConfPopulator;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Snapshots and workflows on a new database, with the data that ships: the snapshots that the code
 * reads are listed and read by name; a workflow of one task given by its name checks the status
 * of two devices, each run's result being listed with the task's log, up for the device whose
 * state is up and down for the other; an update of a workflow deleted meanwhile is answered with
 * an error; a run is listed in the recent logs from their first row; a
 * workflow exported and imported under a new name runs, and so does one of a delay of no time; the
 * script task of a workflow that an alarm runs takes the alarm's message as text. The
 * API requests go to the program's API servlet (WebApp).
 */
class SnapshotWorkflowJobTest {

    /**
     * The three test devices, by index. start marks index 0 up, nothing in this class changes the
     * state of index 1, and the script test makes index 2 a Linux device. start and removeDevices
     * both loop over the whole array, so a name added here is also added and removed.
     */
    static final String[] DEVICES = {"wfjob-device-up", "wfjob-device-down", "wfjob-device-script"};
    /**
     * Set once in start and sent with every request, both by call and in the query string of the
     * multipart import post.
     */
    static String key;

    @BeforeAll
    static void start() throws Exception {
        SchemaLoader.load();
        NmsUtil.webNMSModulesStarted = true;
        String home = System.getProperty("server.home");
        // server.home points at target/classes only while DBConfPopulator runs. The finally
        // restores the earlier value even if populate throws, so the rest of the run sees the
        // original home.
        System.setProperty("server.home", new File("target/classes").getAbsolutePath());
        try {
            new DBConfPopulator().populate();
        } finally {
            System.setProperty("server.home", home);
        }
        // The super admin is ensured before the key is taken from DashboardJobTest.signedUpUser
        // for the Administrators group. The API user cache is loaded only after that sign-up, so
        // the cache is built with that user in place.
        SuperAdmin.ensure();
        key = DashboardJobTest.signedUpUser("Administrators");
        UserCacheUtil.getInstance().loadOpManagerAPICache();
        // two devices, the first up as its status poll would find it
        TopoAPI topo = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        // Devices left from an earlier run are removed first, so that each name is new when
        // addObject is asserted to succeed.
        removeDevices();
        for (String name : DEVICES) {
            OpManagerObject device = new OpManagerObject();
            device.setName(name);
            device.setClassname(OpManagerObject.class.getName());
            device.setType("Unknown");
            assertTrue(topo.addObject(device));
        }
        ManagedObject up = topo.getByName(DEVICES[0]);
        // Only the first device gets state 1. The workflow test expects the status check to report
        // it up and the second device, left as added, down.
        up.setState(1);
        assertTrue(topo.updateObject(up, false, true));
    }

    /**
     * params are passed on unchanged as name, value pairs, for example "wfID", id, "triggerType",
     * "3".
     */
    static String call(String method, String path, String... params) throws Exception {
        return WebApp.call(key, method, path, params);
    }

    /** The id of the workflow of the name. */
    static String wfID(String name) throws Exception {
        // Scans the whole list and keeps the last match, so a duplicated name yields the id listed
        // last. It returns null when no workflow has the name. rbID is turned into a string
        // whatever JSON type it comes as.
        String wfID = null;
        JSONArray workflows = new JSONArray(call("GET", "/api/json/workflow/getWorkflowList"));
        for (int i = 0; i < workflows.length(); i++) {
            if (name.equals(workflows.getJSONObject(i).getString("name"))) {
                wfID = String.valueOf(workflows.getJSONObject(i).get("rbID"));
            }
        }
        return wfID;
    }

    static void removeDevices() throws Exception {
        TopoAPI topo = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        for (String name : DEVICES) {
            // A missing device is skipped, so calling this after the devices are gone does
            // nothing. The lookup is repeated to get the object that deleteObject takes.
            if (topo.getByName(name) != null) {
                topo.deleteObject(topo.getByName(name), false, true);
            }
        }
    }

    @AfterAll
    static void stop() throws Exception {
        removeDevices();
    }

    @Test
    void snapshotsAreListedAndReadByName() throws Exception {
        // general stays null if the list has no General entry. The first assertEquals then fails
        // against the id that the read by name returns.
        JSONArray list = new JSONObject(call("GET", "/api/json/snapshot/getSnapshotList")).getJSONArray("snapshotList");
        String general = null;
        for (int i = 0; i < list.length(); i++) {
            if ("General".equals(list.getJSONObject(i).getString("snapName"))) {
                general = String.valueOf(list.getJSONObject(i).get("snapID"));
            }
        }
        JSONObject snapshot = new JSONObject(call("GET", "/api/json/snapshot/getSnapList", "snapshotName", "General"));
        assertEquals(general, snapshot.getString("snapshotID"), snapshot.toString());
        assertEquals(1, snapshot.getInt("maxColumns"));
        // An unknown snapshot name is answered with error code 5011, which
        // DashboardJobTest.errorCode reads out of the reply.
        assertEquals(5011, DashboardJobTest.errorCode(call("GET", "/api/json/snapshot/getSnapList", "snapshotName", "wfjob none")));
    }

    @Test
    void workflowOfATaskByNameRunsOnTwoDevicesAndItsResultsAreListed() throws Exception {
        String name = "wfjob" + System.nanoTime();
        // The task name is left as %s, so one JSON text serves both the real task and the unknown
        // one. The workflow name is joined in before formatting.
        String workflow = "{\"taskProps\":{\"mainTask\":{\"taskName\":\"%s\",\"name\":\"status\"}},"
                + "\"triggerProps\":{\"workflowDetails\":{\"wfName\":\"" + name + "\",\"wfDescription\":\"job\",\"triggerType\":\"3\"}}}";
        assertTrue(call("POST", "/api/json/workflow/addWorkflow", "jsonData", String.format(workflow, "CHECK_DEVICE_STATUS")).contains("result"));
        // The unknown-task workflow is renamed to name plus x so it cannot collide with the first
        // one. Its reply carries the wfnotsupported message key rather than a numeric code.
        assertEquals("webclient.workflow.wfnotsupported", new JSONObject(call("POST", "/api/json/workflow/addWorkflow",
                "jsonData", String.format(workflow, "wfjob none").replace(name, name + "x"))).getJSONObject("error").getString("message"));
        // any other error is answered too
        assertEquals(5000, DashboardJobTest.errorCode(call("POST", "/api/json/workflow/addWorkflow", "jsonData", "{\"taskProps\":{}}")));
        String wfID = wfID(name);
        TopoAPI topo = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        long[] moIDs = {topo.getByName(DEVICES[0]).getMoID(), topo.getByName(DEVICES[1]).getMoID()};
        // Both moIDs go in one comma-separated deviceName. The reply is an array of execution ids,
        // and the loop below assumes runs.get(i) belongs to moIDs[i].
        JSONArray runs = new JSONArray(call("POST", "/api/json/workflow/executeWorkflow", "wfID", wfID, "deviceName", moIDs[0] + "," + moIDs[1], "triggerType", "3"));
        String ids = runs.get(0) + "," + runs.get(1);
        JSONArray status = null;
        // Waits until no run is RUNNING or NOT_STARTED. If the 100 tries run out, the loop just
        // ends and the assertions check the last status read.
        for (int i = 0; i < 100 && (status == null || status.toString().contains("RUNNING") || status.toString().contains("NOT_STARTED")); i++) {
            Thread.sleep(100);
            status = new JSONArray(call("GET", "/api/json/workflow/getWorkflowExecutionStatus", "executionID", ids));
        }
        for (int i = 0; i < 2; i++) {
            // Each status entry holds its run under exectionlogs, keyed by the execution id. The
            // key is spelled as the reply spells it.
            JSONObject run = status.getJSONObject(i).getJSONObject("exectionlogs").getJSONObject(String.valueOf(runs.get(i)));
            assertEquals(name, run.getString("rbName"));
            assertEquals(moIDs[i], run.getLong("moID"));
            JSONObject task = run.getJSONArray("logData").getJSONObject(0);
            assertEquals("status", task.getString("taskName"));
            // Device 0 got state 1 in start, so its run logs deviceup, and device 1 logs
            // devicedown.
            assertEquals(i == 0 ? "webclient.general.deviceup" : "webclient.general.devicedown", task.getString("logMessage"), run.toString());
        }
    }

    /** An update of a workflow that was deleted meanwhile is answered with an error. */
    @Test
    void anUpdateOfADeletedWorkflowIsAnsweredWithAnError() throws Exception {
        String name = "wfjob" + System.nanoTime();
        String workflow = "{\"taskProps\":{\"mainTask\":{\"taskName\":\"CHECK_DEVICE_STATUS\",\"name\":\"status\"}},"
                + "\"triggerProps\":{\"workflowDetails\":{\"wfID\":\"%s\",\"wfName\":\"" + name + "\",\"wfDescription\":\"job\",\"triggerType\":\"3\"}}}";
        // The workflow is added with an empty wfID and then deleted. The update reuses the same
        // JSON with the old id filled in and must be answered with code 5000.
        call("POST", "/api/json/workflow/addWorkflow", "jsonData", String.format(workflow, ""));
        String wfID = wfID(name);
        assertTrue(call("POST", "/api/json/workflow/deleteWorkflow", "wfID", wfID).contains("result"));
        assertEquals(5000, DashboardJobTest.errorCode(call("POST", "/api/json/workflow/updateWorkflow", "jsonData", String.format(workflow, wfID))));
    }

    /** The recent workflow logs asked from their first row (FROM_INDEX, a request parameter) list a run. */
    @Test
    void recentLogsFromTheFirstRowListARun() throws Exception {
        String name = "wfjob" + System.nanoTime();
        call("POST", "/api/json/workflow/addWorkflow", "jsonData", "{\"taskProps\":{\"mainTask\":{\"taskName\":\"CHECK_DEVICE_STATUS\",\"name\":\"status\"}},"
                + "\"triggerProps\":{\"workflowDetails\":{\"wfName\":\"" + name + "\",\"wfDescription\":\"job\",\"triggerType\":\"3\"}}}");
        long moID = ((TopoAPI) NmsUtil.getAPI("TopoAPI")).getByName(DEVICES[0]).getMoID();
        call("POST", "/api/json/workflow/executeWorkflow", "wfID", wfID(name), "deviceName", String.valueOf(moID), "triggerType", "3");
        String logs = "";
        for (int i = 0; i < 100 && !logs.contains(name); i++) {
            Thread.sleep(100);
            // The loop waits only until the name appears anywhere in the reply. The final check is
            // stricter and needs it as the exact rbName field.
            logs = call("GET", "/api/json/workflow/getRecentLogs", "FROM_INDEX", "1");
        }
        assertTrue(logs.contains("\"rbName\":\"" + name + "\""), logs);
    }

    @Test
    void anExportedWorkflowImportedUnderANewNameRuns() throws Exception {
        String name = "wfjob" + System.nanoTime();
        call("POST", "/api/json/workflow/addWorkflow", "jsonData", "{\"taskProps\":{\"mainTask\":{\"taskName\":\"CHECK_DEVICE_STATUS\",\"name\":\"status\"}},"
                + "\"triggerProps\":{\"workflowDetails\":{\"wfName\":\"" + name + "\",\"wfDescription\":\"job\",\"triggerType\":\"3\"}}}");
        String exported = call("GET", "/api/json/workflow/exportWorkflow", "wfID", wfID(name));
        // The export is XML carrying a version property of 1, and the same text is uploaded
        // unchanged.
        assertTrue(exported.contains("<Property key=\"version\" value=\"1\"/>"), exported);
        // The import is a multipart upload sent with its own HTTP client to the servlet's port.
        // The key and the new name, the old name plus i, go in the query string.
        HttpPost post = new HttpPost("http://127.0.0.1:" + WebApp.port() + "/api/json/workflow/importWorkflow?apiKey=" + key + "&wfName=" + name + "i");
        post.setEntity(MultipartEntityBuilder.create().addBinaryBody("workflowFile", exported.getBytes("UTF-8"), ContentType.TEXT_XML, "wf.xml").build());
        try (CloseableHttpClient client = HttpClients.createDefault()) {
            assertTrue(EntityUtils.toString(client.execute(post).getEntity()).contains("webclient.workflow.importsuccess"));
        }
        long moID = ((TopoAPI) NmsUtil.getAPI("TopoAPI")).getByName(DEVICES[0]).getMoID();
        Object run = new JSONArray(call("POST", "/api/json/workflow/executeWorkflow", "wfID", wfID(name + "i"), "deviceName", String.valueOf(moID),
                "triggerType", "3")).get(0);
        String status = "";
        // Only COMPLETED ends the wait. The imported copy runs the same device check, so the up
        // device must log deviceup.
        for (int i = 0; i < 100 && !status.contains("COMPLETED"); i++) {
            Thread.sleep(100);
            status = call("GET", "/api/json/workflow/getWorkflowExecutionStatus", "executionID", String.valueOf(run));
        }
        assertTrue(status.contains("webclient.general.deviceup"), status);
    }

    /** A script task of a workflow that an alarm runs, with the alarm's message in its script, runs whatever the message's words. */
    @Test
    void aScriptTaskOfAnAlarmWorkflowTakesTheAlarmMessageAsText() throws Exception {
        String name = "wfjob" + System.nanoTime();
        call("POST", "/api/json/workflow/addWorkflow", "jsonData", "{\"taskProps\":{\"mainTask\":{\"taskName\":\"ExecuteScriptTask\",\"name\":\"script\"}},"
                + "\"triggerProps\":{\"workflowDetails\":{\"wfName\":\"" + name + "\",\"wfDescription\":\"job\",\"triggerType\":\"1\"}}}");
        Long wfID = Long.valueOf(wfID(name));
        Object assocID = DataAccess.get("RunBookTaskAssociation", new Criteria(new Column("RunBookTaskAssociation", "RBID"), wfID, QueryConstants.EQUAL))
                .getFirstValue("RunBookTaskAssociation", "ASSOCID");
        // the script of the task, run on this server
        Map<String, Object> script = new HashMap<String, Object>();
        // The body echoes ${message}, so the alarm text, with its parentheses and percent sign,
        // ends up in the script that sh runs. The test expects script success whatever those
        // characters are.
        script.put("cmdLine", "sh ${FileName}");
        script.put("scriptBody", "echo ${message}");
        script.put("timeout", "30");
        script.put("executeFrom", "false");
        script.put("workingDir", System.getProperty("java.io.tmpdir"));
        DataObject rbDO = DataAccess.constructDataObject();
        // associateTask only fills rbDO. Nothing is stored until DataAccess.add.
        new ExecuteScriptTask().associateTask(rbDO, assocID, script);
        DataAccess.add(rbDO);
        TopoAPI topo = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        OpManagerObject device = (OpManagerObject) topo.getByName(DEVICES[2]);
        // The third device gets a Linux type, a DNS name, the loopback address and a community
        // before the alarm names it as its source.
        device.setType("Linux");
        device.setDnsName(DEVICES[2]);
        device.setIpAddress("127.0.0.1");
        device.setCommunity("public");
        assertTrue(topo.updateObject(device, false, true));

        Alert alert = new Alert();
        alert.setSource(DEVICES[2]);
        alert.setEntity(DEVICES[2] + "_cpu");
        alert.setMessage("CPU utilization (95%) is above its threshold");
        Properties trigger = new Properties();
        // rbID is put as a Long, not a String, so Properties.put is used here; setProperty accepts
        // only strings.
        trigger.put("rbID", wfID);
        trigger.setProperty("profileID", "1");
        TriggerRunBook action = new TriggerRunBook();
        action.setProperties(trigger);
        // No polling loop follows this call, so the execution row must already exist when
        // runAction returns.
        action.runAction(alert);

        // The run is found in the current rbook_exec table by workflow id. The workflow is new, so
        // its first row is this run.
        Object run = DataAccess.get(RBDynamicTables.rbook_exec.currentTable, new Criteria(new Column(RBDynamicTables.rbook_exec.currentTable, "RBID"), wfID, QueryConstants.EQUAL))
                .getFirstValue(RBDynamicTables.rbook_exec.currentTable, "EXECUTIONID");
        JSONObject log = new JSONArray(call("GET", "/api/json/workflow/getWorkflowExecutionStatus", "executionID", String.valueOf(run))).getJSONObject(0)
                .getJSONObject("exectionlogs").getJSONObject(String.valueOf(run));
        assertTrue(log.getJSONArray("logData").toString().contains("\"webclient.workflow.script.success\""), log.toString());
    }

    @Test
    void aWorkflowOfADelayOfNoTimeRunsToItsEnd() throws Exception {
        String name = "wfjob" + System.nanoTime();
        // A delay of 0 ms must still run to COMPLETED and log the wfdelay message.
        call("POST", "/api/json/workflow/addWorkflow", "jsonData", "{\"taskProps\":{\"mainTask\":{\"taskName\":\"DelayExecution\",\"name\":\"wait\","
                + "\"delayInMilliSecond\":\"0\"}},\"triggerProps\":{\"workflowDetails\":{\"wfName\":\"" + name + "\",\"wfDescription\":\"job\",\"triggerType\":\"3\"}}}");
        // the device's name and address, as discovery gives them, fill the task's attributes
        TopoAPI topo = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        OpManagerObject device = (OpManagerObject) topo.getByName(DEVICES[0]);
        device.setDnsName(DEVICES[0]);
        device.setIpAddress("127.0.0.1");
        assertTrue(topo.updateObject(device, false, true));
        Object run = new JSONArray(call("POST", "/api/json/workflow/executeWorkflow", "wfID", wfID(name), "deviceName", String.valueOf(device.getMoID()),
                "triggerType", "3")).get(0);
        String status = "";
        for (int i = 0; i < 100 && !status.contains("COMPLETED"); i++) {
            Thread.sleep(100);
            status = call("GET", "/api/json/workflow/getWorkflowExecutionStatus", "executionID", String.valueOf(run));
        }
        assertTrue(status.contains("webclient.workflow.wfdelay"), status);
    }
}
