package com.adventnet.me.opmanager.server.api.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.me.opmanager.server.SuperAdmin;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.server.util.UserCacheUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.SchemaLoader;
import com.calvodex.opmanager.server.util.DBConfPopulator;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Diagnostics on a new database, with the data that ships and the start's database kind: the
 * current build number is the build of conf/About.properties, and the self-monitoring settings
 * give the monitors of a PostgreSQL installation, enabled (BCPLogFull with its alert interval in
 * minutes). The API requests go to the handlers as in DashboardJobTest.
 */
class DiagnosticsJobTest {

    static Tomcat tomcat;
    static String key;

    @BeforeAll
    static void start() throws Exception {
        SchemaLoader.load();
        NmsUtil.webNMSModulesStarted = true;
        // the database kind, as the start sets it (its other system properties, the key stores, not)
        Properties start = new Properties();
        try (InputStream in = new FileInputStream(new File(System.getProperty("server.home"), "conf/system_properties.conf"))) {
            start.load(in);
        }
        System.setProperty("dbType", start.getProperty("dbType"));
        new DBConfPopulator().populate();
        SuperAdmin.ensure();
        key = DashboardJobTest.signedUpUser("Administrators");
        UserCacheUtil.getInstance().loadOpManagerAPICache();
        tomcat = new Tomcat();
        tomcat.setBaseDir(new File("target/diagjob-tomcat").getAbsolutePath());
        tomcat.setPort(0);
        tomcat.getConnector();
        Context context = tomcat.addContext("", null);
        Tomcat.addServlet(context, "api", new DashboardJobTest.Dispatch());
        context.addServletMappingDecoded("/api/*", "api");
        tomcat.start();
        DashboardJobTest.port = tomcat.getConnector().getLocalPort();
    }

    @AfterAll
    static void stop() throws Exception {
        tomcat.stop();
        tomcat.destroy();
    }

    @Test
    void buildNumberIsThatOfTheInstallationAndSelfMonitoringSettingsAnswer() throws Exception {
        JSONObject build = new JSONObject(DashboardJobTest.callAs(key, "GET", "/api/json/diagnostics/getCurrentBuildNumber"));
        assertEquals(OpManagerUtil.getInstance().getBuildNumber(), build.getString("BuildNumber"));
        JSONObject settings = new JSONObject(DashboardJobTest.callAs(key, "GET", "/api/json/diagnostics/getSMSettings"));
        // the monitors of a PostgreSQL installation: not the other BCP ones (MSSQL) nor VW's
        assertEquals(7, settings.length(), settings.toString());
        assertEquals("true", settings.getJSONObject("DataCollection").getString("isMonitorEnabled"));
        assertEquals("60", settings.getJSONObject("BCPLogFull").getString("alertInterval"));
    }
}
