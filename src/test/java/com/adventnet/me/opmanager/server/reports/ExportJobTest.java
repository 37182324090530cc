package com.adventnet.me.opmanager.server.reports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.adventnet.nms.util.NmsUtil;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * An on-demand export, as the device graphs export builds it: its PDF is made in the installation's
 * Export/output folder and handed to the page exporter (PhantomJS), which is not installed here, so
 * no file is given back.
 */
class ExportJobTest {

    @Test
    void deviceGraphsExportMakesItsPdfInTheExportFolder() throws Exception {
        // Without this flag set, the export is not run as it is on a started server.
        NmsUtil.webNMSModulesStarted = true;
        CustomReportParams cs = new CustomReportParams();
        // The nanoTime suffix gives each run its own name, so its PDF is a new entry in the folder
        // rather than one an earlier run left.
        cs.reportName = "export-" + System.nanoTime();
        cs.policyName = "DeviceGraphsPolicyName";
        cs.timeKey = "Today";
        cs.timeToDisplay = "Today";
        cs.inventorysnapType = "MonitoringDevice";
        cs.moduleTypeForExport = "12";
        int before = CustomReportUtil.exportLocation.list().length;
        // The result is null because no page exporter is installed, though the PDF is still made.
        assertNull(CustomReportUtil.getInstance().generateZChart(new JSONObject().put("DataArray", new Object[0]), null, cs));
        // The export adds exactly one entry to the folder.
        assertEquals(before + 1, CustomReportUtil.exportLocation.list().length);
    }
}
