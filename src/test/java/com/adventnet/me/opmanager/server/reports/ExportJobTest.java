package com.adventnet.me.opmanager.server.reports;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.nms.util.NmsUtil;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * An on-demand export, as the device graphs export builds it: its PDF is made in the installation's
 * Export/output folder and handed to the page exporter (PhantomJS), which is not installed here, so
 * no file is given back.
 */
class ExportJobTest {

    @Test
    void deviceGraphsExportReachesTheExporter() throws Exception {
        NmsUtil.webNMSModulesStarted = true;
        CustomReportParams cs = new CustomReportParams();
        cs.reportName = "export-" + System.nanoTime();
        cs.policyName = "DeviceGraphsPolicyName";
        cs.timeKey = "Today";
        cs.timeToDisplay = "Today";
        cs.inventorysnapType = "MonitoringDevice";
        cs.moduleTypeForExport = "12";
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try {
            assertNull(CustomReportUtil.getInstance().generateZChart(new JSONObject().put("DataArray", new Object[0]), null, cs));
        } finally {
            System.setErr(err);
        }
        assertTrue(log.toString().contains("export.api.CustomExportUtil.exportFromPhantomjs"), log.toString());
    }
}
