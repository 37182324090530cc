/*
 * Drives one alarm through acknowledgement and checks the two places where its audit appears. A
 * device-down event with a unique host is added through the event API, and the properties of the
 * alert it raises are fetched. The acknowledge operation then runs while APIThreadLocal holds a
 * request that supplies the user and client address. The audit report is fetched before that
 * request is removed. Afterwards the current audit table, joined to Operation, and the report's
 * rows are both searched for descriptions that begin with the host.
 */
package com.adventnet.me.opmanager.server.audit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.me.opmanager.server.api.AlarmApiUtil;
import com.adventnet.me.opmanager.server.dynamictables.AuditTableHandler;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.util.APIThreadLocal;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.nms.alertdb.AlertAPI;
import com.adventnet.nms.eventdb.Event;
import com.adventnet.nms.eventdb.EventAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.SchemaLoader;
import com.calvodex.opmanager.server.util.DBConfPopulator;

import java.lang.reflect.Proxy;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The audit: an alarm that a user acknowledges through the alarm API is written to the current
 * audit table under the acknowledge operation, with the user and address of the request, and the
 * audit report of the day (a request of no parameters) lists it under the operation's module.
 */
class AuditJobTest {

    @BeforeAll
    static void schema() throws Exception {
        // Schema, module flag, populated configuration and audit operations must all be in place
        // before the test posts an event; @BeforeAll runs them once for the class.
        SchemaLoader.load();
        NmsUtil.webNMSModulesStarted = true;
        new DBConfPopulator().populate();
        OpManagerServerUtil.getAllAuditOperations();
    }

    @Test
    void anAcknowledgedAlarmIsAuditedUnderItsOperationAndReportedUnderItsModule() throws Exception {
        // The nanoTime suffix makes the host unique per run, so the LIKE 'host%' query and the
        // report search match only this run's rows.
        String host = "audit-" + System.nanoTime();
        Event down = new Event();
        down.setSource(host);
        down.setEntity(host + "_status");
        down.setSeverity(1);
        down.setText(host + " not responding");
        down.setCategory("Server");
        down.setUserProperty("ALARMCODE", "DEVICE DOWN");
        down.setUserProperty("EVENTTYPE", "Device Down");
        ((EventAPI) NmsUtil.getAPI("EventAPI")).addEvent(down);
        // The event's entity names the alert it creates, and that alert's properties are what
        // performOperation is handed.
        Properties props = ((AlertAPI) NmsUtil.getAPI("AlertAPI")).getAlert(host + "_status").getProperties();

        Properties request = new Properties();
        request.setProperty("USERNAME", "admin");
        request.setProperty("clientAddress", "127.0.0.1");
        request.put("USERROLE", Arrays.asList("Administrator"));
        // The audited user and address come from this thread-local request, which is why the audit
        // row must read admin and 127.0.0.1.
        APIThreadLocal.set(request);
        List report;
        try {
            AlarmApiUtil.getInstance().performOperation(host + "_status", "Ack", "admin", props, null);
            // Every method of this proxy returns null, so the report sees a request without
            // parameters.
            HttpServletRequest noParameters = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class[] {HttpServletRequest.class}, (proxy, method, args) -> null);
            report = (List) ReportUtil.getInstance().getAuditReportData(null, noParameters).get("auditData");
        } finally {
            // Removed in finally, so the request does not stay on this thread for later tests.
            APIThreadLocal.remove();
        }

        String table = AuditTableHandler.getInstance().getCurrentAuditTable();
        try (PreparedStatement ps = NmsUtil.relapi.getPreparedStatement("select op.OPERATIONNAME, au.USERNAME, au.HOSTADDRESS from "
                + table + " au inner join Operation op on au.OPERATIONID=op.OPERATIONID where au.DESCRIPTION like ?")) {
            ps.setString(1, host + "%");
            try (ResultSet rs = ps.executeQuery()) {
                assertTrue(rs.next());
                assertEquals("webclient.audit.acknowledge", rs.getString(1));
                assertEquals("admin", rs.getString(2));
                assertEquals("127.0.0.1", rs.getString(3));
            }
        }
        Map entry = null;
        // Keeps the last row whose description begins with the host; its module and user are then
        // checked.
        for (Object row : report) {
            if (((String) ((Map) row).get("DESCRIPTION")).startsWith(host)) {
                entry = (Map) row;
            }
        }
        assertEquals("alarms", entry.get("MODULENAME"));
        assertEquals("admin", entry.get("USERNAME"));
    }
}
