package com.adventnet.me.opmanager.server.reports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.adventnet.me.opmanager.server.util.DOCXUtil;
import com.adventnet.nms.util.NmsUtil;

import java.io.FileInputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * An on-demand export, as the device graphs export builds it: its PDF is made in the installation's
 * Export/output folder and handed to the page exporter (PhantomJS), which is not installed here, so
 * no file is given back.
 */
class ExportJobTest {

    @Test
    void deviceGraphsExportMakesItsPdfInTheExportFolder() throws Exception {
        // The flag is set before any export call, so the code under test runs as in a started
        // server.
        NmsUtil.webNMSModulesStarted = true;
        CustomReportParams cs = new CustomReportParams();
        // A name unique to this run gives a new file in the folder rather than overwriting an
        // earlier one, which would leave the count unchanged.
        cs.reportName = "export-" + System.nanoTime();
        cs.policyName = "DeviceGraphsPolicyName";
        cs.timeKey = "Today";
        cs.timeToDisplay = "Today";
        cs.inventorysnapType = "MonitoringDevice";
        cs.moduleTypeForExport = "12";
        // The folder may already hold files from earlier runs, so the check is one entry more than
        // this count, not an exact total.
        int before = CustomReportUtil.exportLocation.list().length;
        // An empty DataArray is enough. Null comes back because the page exporter is absent, yet
        // the PDF is still made.
        assertNull(CustomReportUtil.getInstance().generateZChart(new JSONObject().put("DataArray", new Object[0]), null, cs));
        assertEquals(before + 1, CustomReportUtil.exportLocation.list().length);
    }

    /** A report of one row exported as a Word document, as the report API exports it: its table holds the header and the row. */
    @Test
    void oneRowReportIsExportedAsAWordDocument(@TempDir Path dir) throws Exception {
        NmsUtil.webNMSModulesStarted = true;
        ReportResponse resp = new ReportResponse();
        resp.headers = new ArrayList(Arrays.asList("Device", "Category"));
        List data = new ArrayList();
        data.add(new ArrayList(Arrays.asList("docx-host", "Server")));
        resp.reportData = data;
        String file = dir.resolve("report.docx").toString();
        new DOCXUtil().createDOCXFile("Devices", "Devices", file, resp, new HashMap());
        try (XWPFDocument doc = new XWPFDocument(new FileInputStream(file))) {
            // the filter table, then the data table
            XWPFTable table = doc.getTables().get(1);
            assertEquals("Device", table.getRow(0).getCell(0).getText());
            assertEquals("docx-host", table.getRow(1).getCell(0).getText());
        }
    }
}
