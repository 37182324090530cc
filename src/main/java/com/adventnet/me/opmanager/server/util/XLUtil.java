/*
 * Builds Excel (XLSX) workbooks with Apache POI from report, alarm, credential-test and graph data
 * and saves them to files; saveFile streams a finished file to an HTTP response. Each export
 * creates a workbook and opens a SheetWriter on a new sheet. The writer lays rows out top to
 * bottom by its own row counter, usually title, blank row, filters, tables and disclaimer, and
 * then write() saves the workbook. Data of no fixed form goes through SheetWriter.write, which
 * recurses into maps and turns lists into tables with PDFUtil.tableOf. The instance fields
 * skipColumns and skipHeaders are read only by createXLSFile, so their setters must be called
 * before it on the same instance.
 */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.reports.ReportResponse;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The spreadsheet exports of the reports, alarms, credential tests and graphs: a title, the
 * filters of the report, its data as tables (a header row and a row per entry) and the disclaimer.
 */
public class XLUtil {

    /**
     * Indexes of the cells that createXLSFile drops from rows given as lists; null keeps every
     * cell.
     */
    private int[] skipColumns = null;
    /**
     * Header names that createXLSFile removes from its header row, matched with List.contains, so
     * element equals decides a match.
     */
    private List skipHeaders = null;

    /**
     * A null list leaves the earlier setting in place. A non-Integer entry becomes -1, which
     * matches no column: [0, "2", 3] gives {0, -1, 3}, so column 2 is still written.
     */
    public void setSkipColumns(List skipColList) {
        if (skipColList != null) {
            skipColumns = new int[skipColList.size()];
            for (int i = 0; i < skipColList.size(); i++) {
                Object index = skipColList.get(i);
                skipColumns[i] = index instanceof Integer ? (Integer) index : -1;
            }
        }
    }

    public void setSkipTableHeader(List skipHeaderList) {
        this.skipHeaders = skipHeaderList;
    }

    /** Sends a file to the client as an attachment. */
    public static void saveFile(String filePath, String fileName, HttpServletResponse response, String contentType) {
        File file = new File(filePath);
        try (InputStream in = new FileInputStream(file)) {
            response.setContentType(contentType);
            // Double quotes are removed so the name cannot end the quoted filename parameter
            // early.
            response.setHeader("Content-Disposition", "attachment; filename=\"" + fileName.replace("\"", "") + "\"");
            response.setContentLength((int) file.length());
            OutputStream out = response.getOutputStream();
            // Copies until end of stream; any failure here or when opening the file is only
            // logged, so the caller cannot tell the download failed.
            in.transferTo(out);
            out.flush();
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "XLUtil :: Unable to send the file " + filePath, e);
        }
    }

    // ---------------------------------------------------------------- sheet writing

    /** Writes into one sheet, a row after the other. */
    private static class SheetWriter {
        final XSSFWorkbook wb;
        final XSSFSheet sheet;
        final CellStyle titleStyle;
        final CellStyle headerStyle;
        /**
         * Index of the next row to create; every writing method moves it forward, so rows never
         * overwrite each other, and blank() leaves an empty row just by skipping an index.
         */
        int row = 0;

        SheetWriter(XSSFWorkbook wb, String name) {
            this.wb = wb;
            // Excel forbids \ / ? * [ ] : in sheet names and allows at most 31 characters. A null
            // or blank name becomes "Sheet" plus one more than the current sheet count, e.g.
            // "Sheet3" when two sheets exist. POI rejects a name already used in the workbook, so
            // two names that are equal after cutting to 31 characters make createSheet throw.
            String sheetName = name == null || name.trim().isEmpty() ? "Sheet" + (wb.getNumberOfSheets() + 1) : name.replaceAll("[\\\\/?*\\[\\]:]", "_");
            this.sheet = wb.createSheet(sheetName.length() > 31 ? sheetName.substring(0, 31) : sheetName);
            // Each SheetWriter adds its own two fonts and two styles to the workbook, even when
            // several sheets share one workbook.
            XSSFFont tf = wb.createFont();
            tf.setBold(true);
            tf.setFontHeightInPoints((short) 14);
            tf.setColor(IndexedColors.ORANGE.getIndex());
            titleStyle = wb.createCellStyle();
            titleStyle.setFont(tf);
            XSSFFont hf = wb.createFont();
            hf.setBold(true);
            hf.setColor(IndexedColors.DARK_BLUE.getIndex());
            headerStyle = wb.createCellStyle();
            headerStyle.setFont(hf);
            headerStyle.setFillForegroundColor(IndexedColors.PALE_BLUE.getIndex());
            headerStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        }

        /**
         * Fills cells from column 0. Numbers become numeric cells, Dates become text formatted by
         * ReportUtil, null becomes an empty string and anything else its String.valueOf. A null
         * style keeps the default look.
         */
        void line(CellStyle style, Object... values) {
            XSSFRow r = sheet.createRow(row++);
            for (int i = 0; i < values.length; i++) {
                Cell c = r.createCell(i);
                Object v = values[i];
                if (v instanceof Number) {
                    c.setCellValue(((Number) v).doubleValue());
                } else {
                    c.setCellValue(v == null ? "" : v instanceof Date ? ReportUtil.getInstance().formatDefaultTime((Date) v) : String.valueOf(v));
                }
                if (style != null) {
                    c.setCellStyle(style);
                }
            }
        }

        void blank() {
            row++;
        }

        /**
         * A null or empty title writes nothing and uses no row.
         */
        void title(String text) {
            if (text != null && !text.isEmpty()) {
                line(titleStyle, text);
            }
        }

        /**
         * Each entry is a two-cell row, the localized key and the raw value, in the map's
         * iteration order. The blank row after them is added only for a non-null map.
         */
        void filters(Map hdrMap) {
            if (hdrMap != null) {
                for (Object o : hdrMap.entrySet()) {
                    Map.Entry e = (Map.Entry) o;
                    line(null, NmsUtil.GetString(String.valueOf(e.getKey())), e.getValue());
                }
                blank();
            }
        }

        /**
         * Header labels pass through NmsUtil.GetString. With no rows, one localized no-data line
         * is written under the header.
         */
        void table(List<String> headers, List<List<String>> rows) {
            Object[] h = new Object[headers.size()];
            for (int i = 0; i < h.length; i++) {
                h[i] = NmsUtil.GetString(headers.get(i));
            }
            line(headerStyle, h);
            if (rows.isEmpty()) {
                line(null, NmsUtil.GetString("webclient.reports.view.nodata"));
            }
            for (List<String> r : rows) {
                Object[] values = new Object[r.size()];
                for (int i = 0; i < values.length; i++) {
                    String v = r.get(i);
                    // Only plain decimal strings shorter than 16 characters become numeric cells:
                    // "12.50" becomes 12.5, while "1e3", "+5", "1,000" or a 16-digit identifier
                    // stay text, so long digit strings keep every digit.
                    values[i] = v != null && v.matches("-?\\d+(\\.\\d+)?") && v.length() < 16 ? (Object) Double.valueOf(v) : v;
                }
                line(null, values);
            }
            blank();
        }

        void disclaimer() {
            blank();
            line(null, "*** NOTE ::: " + NmsUtil.GetString("webclient.pdfxls.disclaimer"));
        }

        /** Writes data of any form: maps as sections, lists as tables, anything else as "name, value". */
        void write(String name, Object value, int depth) {
            if (value == null) {
                return;
            }
            if (value instanceof Map) {
                if (depth > 0) {
                    line(headerStyle, NmsUtil.GetString(name));
                }
                for (Object o : ((Map) value).entrySet()) {
                    Map.Entry e = (Map.Entry) o;
                    write(String.valueOf(e.getKey()), e.getValue(), depth + 1);
                }
            } else if (value instanceof List || value instanceof Object[]) {
                // Object arrays are wrapped as lists so both go through the same PDFUtil.tableOf
                // conversion.
                List list = value instanceof List ? (List) value : java.util.Arrays.asList((Object[]) value);
                if (depth > 0) {
                    line(headerStyle, NmsUtil.GetString(name));
                }
                PDFUtil.TableData t = PDFUtil.tableOf(list);
                table(t.headers, t.rows);
            } else {
                line(null, NmsUtil.GetString(name), value);
            }
        }
    }

    /**
     * FileOutputStream replaces any existing file; the stream is closed even when writing fails,
     * and the exception reaches the caller.
     */
    private void write(XSSFWorkbook wb, String fileName) throws Exception {
        try (OutputStream out = new FileOutputStream(fileName)) {
            wb.write(out);
        }
    }

    private List<String> list(String[] values) {
        List<String> l = new ArrayList<String>();
        for (String v : values) {
            l.add(v);
        }
        return l;
    }

    /**
     * Every item must be a Map (a Properties object is one), or the cast throws
     * ClassCastException. Columns follow the order of keys, and a missing key gives an empty cell.
     * Nothing checks that the header array has the same length.
     */
    private List<List<String>> rowsOf(List items, String... keys) {
        List<List<String>> rows = new ArrayList<List<String>>();
        for (Object item : items) {
            Map m = (Map) item;
            List<String> row = new ArrayList<String>();
            for (String key : keys) {
                Object v = m.get(key);
                row.add(v == null ? "" : String.valueOf(v));
            }
            rows.add(row);
        }
        return rows;
    }

    /**
     * The title is used both as the sheet name and as the first row; the workbook is closed after
     * saving.
     */
    private void keyedTable(String fileName, List items, String[] header, String title, String... keys) throws Exception {
        try (XSSFWorkbook wb = new XSSFWorkbook()) {
            SheetWriter s = new SheetWriter(wb, title);
            s.title(title);
            s.blank();
            s.table(list(header), rowsOf(items, keys));
            s.disclaimer();
            write(wb, fileName);
        }
    }

    /** Any data with its title and filters into one sheet. */
    private void dataXLS(String fileName, String title, Map hdrMap, Object data) throws Exception {
        // Layout: title, blank row, filters with their own trailing blank row, the data in any
        // form, then the disclaimer.
        try (XSSFWorkbook wb = new XSSFWorkbook()) {
            SheetWriter s = new SheetWriter(wb, title);
            s.title(title);
            s.blank();
            s.filters(hdrMap);
            s.write("", data, 0);
            s.disclaimer();
            write(wb, fileName);
        }
    }

    // ---------------------------------------------------------------- exports

    public void createAlarmsXLSFile(String fileName, Vector alerts, String[] fieldHeader, String title) throws Exception {
        // Cells follow this key order, so fieldHeader has to list its labels in the same order.
        keyedTable(fileName, alerts, fieldHeader, title, "displayName", "message", "severity", "AckBy", "category", "modTime");
    }

    public void getTestCredentialReportXLS(String fileName, List<Properties> details, String[] fieldHeader, String title) throws Exception {
        // The keys give four columns in this order, to be matched by fieldHeader.
        keyedTable(fileName, details, fieldHeader, title, "displayName", "protocol", "result", "reason");
    }

    /** Adds the disclaimer sheet to a workbook that several reports are merged into. */
    public void addDisclaimerForXls(XSSFWorkbook wb) {
        // Puts only the disclaimer line, after one blank row, on a sheet named "Disclaimer"; the
        // workbook is neither saved nor closed here.
        SheetWriter s = new SheetWriter(wb, "Disclaimer");
        s.disclaimer();
    }

    /**
     * A sheet per table: each value maps row keys to the values of a row, "column" to the column
     * names and "message" or "error" to what went wrong. True when the file was written.
     */
    public boolean createXLFile(Map tables, String fileName, HttpServletResponse response) {
        // One sheet per entry, named and titled by the key. Any exception, including one from
        // writing the file, is logged and gives false; the workbook is closed in both cases.
        try (XSSFWorkbook wb = new XSSFWorkbook()) {
            for (Object o : tables.entrySet()) {
                Map.Entry e = (Map.Entry) o;
                SheetWriter s = new SheetWriter(wb, String.valueOf(e.getKey()));
                s.title(String.valueOf(e.getKey()));
                Object data = e.getValue();
                // Only a Map whose "column" value is a List takes the table path; everything else
                // is written with SheetWriter.write.
                if (data instanceof Map && ((Map) data).get("column") instanceof List) {
                    Map m = (Map) data;
                    List<String> headers = new ArrayList<String>();
                    for (Object h : (List) m.get("column")) {
                        headers.add(String.valueOf(h));
                    }
                    List<List<String>> rows = new ArrayList<List<String>>();
                    // Rows are the other entries whose value is a List, in the map's order. String
                    // entries such as "message" or "error" are skipped on this path.
                    for (Object r : m.entrySet()) {
                        Map.Entry row = (Map.Entry) r;
                        if (!"column".equals(row.getKey()) && row.getValue() instanceof List) {
                            List<String> values = new ArrayList<String>();
                            for (Object v : (List) row.getValue()) {
                                values.add(v == null ? "" : String.valueOf(v));
                            }
                            rows.add(values);
                        }
                    }
                    s.table(headers, rows);
                } else {
                    s.write("", data, 0);
                }
            }
            write(wb, fileName);
            return true;
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "XLUtil :: Unable to write " + fileName, e);
            return false;
        }
    }

    /** An advanced report ("headers" and "result" rows), into a file or as a sheet of the given workbook. */
    public void createXlsForAdvReport(Map data, String title, String fileName, String reportName, String description) throws Exception {
        // Closes its own workbook once the single report sheet has been saved to fileName.
        try (XSSFWorkbook wb = new XSSFWorkbook()) {
            createXlsForAdvReport(data, title, fileName, reportName, description, wb);
        }
    }

    /**
     * The workbook belongs to the caller and is not closed here. With a null fileName nothing is
     * saved, so a caller can add several reports, and addDisclaimerForXls, to one workbook and
     * save it later.
     */
    public void createXlsForAdvReport(Map data, String title, String fileName, String reportName, String description, XSSFWorkbook wb) throws Exception {
        SheetWriter s = new SheetWriter(wb, reportName);
        s.title(title + " - " + reportName);
        if (description != null && !description.isEmpty()) {
            s.line(null, description);
        }
        s.blank();
        // A missing or non-list "headers" or "result" becomes an empty list, so the table shows
        // only the no-data line.
        List headers = data.get("headers") instanceof List ? (List) data.get("headers") : new ArrayList();
        List result = data.get("result") instanceof List ? (List) data.get("result") : new ArrayList();
        List<String> h = new ArrayList<String>();
        for (Object o : headers) {
            // "$-$" is shown as " - " in labels, but the raw header is still used as the row key
            // below: header "CPU$-$Avg" is displayed as "CPU - Avg" and looked up as "CPU$-$Avg".
            h.add(String.valueOf(o).replace("$-$", " - "));
        }
        List<List<String>> rows = new ArrayList<List<String>>();
        for (Object o : result) {
            Map m = (Map) o;
            List<String> row = new ArrayList<String>();
            for (Object key : headers) {
                // An absent key gives "-", while a key present with a null value gives "null"
                // through String.valueOf.
                row.add(m.containsKey(key) ? String.valueOf(m.get(key)) : "-");
            }
            rows.add(row);
        }
        s.table(h, rows);
        // Only the presence of the key matters; its value is ignored.
        if (data.containsKey("disclaimer")) {
            s.disclaimer();
        }
        if (fileName != null) {
            write(wb, fileName);
        }
    }

    /** A report of the reports page: its filters and its data table. */
    public void createXLSFile(String reportName, String pageHdr, String fileName, ReportResponse resp, Map hdrMap) throws Exception {
        try (XSSFWorkbook wb = new XSSFWorkbook()) {
            SheetWriter s = new SheetWriter(wb, reportName);
            s.title(pageHdr);
            s.blank();
            s.filters(hdrMap);
            List<String> headers = new ArrayList<String>();
            // Header order is the map's key order or the list's order; any other type leaves the
            // header row empty.
            if (resp.headers instanceof Map) {
                for (Object k : ((Map) resp.headers).keySet()) {
                    headers.add(String.valueOf(k));
                }
            } else if (resp.headers instanceof List) {
                for (Object k : (List) resp.headers) {
                    headers.add(String.valueOf(k));
                }
            }
            // This filters header names only. List rows are cut by index through skip(), so the
            // skip headers and skip columns must name the same columns to keep headers over the
            // right cells. Map rows follow the filtered headers and need no column skip.
            if (skipHeaders != null) {
                headers.removeIf(x -> skipHeaders.contains(x));
            }
            List<List<String>> rows = new ArrayList<List<String>>();
            if (resp.reportData instanceof List) {
                for (Object o : (List) resp.reportData) {
                    List<String> row = new ArrayList<String>();
                    if (o instanceof List) {
                        List values = (List) o;
                        for (int j = 0; j < values.size(); j++) {
                            if (!skip(j)) {
                                row.add(values.get(j) == null ? "" : String.valueOf(values.get(j)));
                            }
                        }
                    } else if (o instanceof Map) {
                        for (String header : headers) {
                            Object v = ((Map) o).get(header);
                            row.add(v == null ? "" : String.valueOf(v));
                        }
                    } else {
                        // A row that is neither list nor map becomes one cell holding its
                        // String.valueOf.
                        row.add(String.valueOf(o));
                    }
                    rows.add(row);
                }
            }
            s.table(headers, rows);
            s.disclaimer();
            write(wb, fileName);
        }
    }

    /**
     * Linear scan of the configured indexes; false when none are set.
     */
    private boolean skip(int column) {
        if (skipColumns != null) {
            for (int c : skipColumns) {
                if (c == column) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The at a glance report of a device. */
    public void createXLSDevAtaGlance(String reportName, String header, String fileName, Map data, HttpServletRequest request, String period) throws Exception {
        // The only filter row is the period, under a key that SheetWriter.filters localizes.
        Map hdrMap = new LinkedHashMap();
        hdrMap.put("webclient.reports.period", period);
        dataXLS(fileName, header == null ? reportName : header, hdrMap, data);
    }

    /** A report of the report builder, with the filters of its time period. */
    public void createXLSFileRepBuilder(String reportName, String title, String fileName, Map reportData, HttpServletRequest request, boolean isInterface, Map timePeriodFilter) throws Exception {
        // Same export with no request properties.
        createXLSFileRepBuilder(reportName, title, fileName, reportData, request, isInterface, timePeriodFilter, null);
    }

    public void createXLSFileRepBuilder(String reportName, String title, String fileName, Map reportData, HttpServletRequest request, boolean isInterface, Map timePeriodFilter, Map requestProperties) throws Exception {
        // The filters shown are the time-period map.
        dataXLS(fileName, title + " - " + reportName, timePeriodFilter, reportData);
    }

    /** The statistics of a process monitor: "headerMap", "graphName" and the data in "imgProp", into "fileName". */
    public void generateProcMonitorXLSReport(Map props) throws Exception {
        // "fileName" must hold a String, or the cast throws ClassCastException.
        dataXLS((String) props.get("fileName"), NmsUtil.GetString("webclient.reports.processstatistics") + " - " + props.get("graphName"), (Map) props.get("headerMap"), props.get("imgProp"));
    }

    /** The data of a scheduled graph report: "headerMap", "graphName" and the data, into "fullFilePath". */
    public void generateXLSReport(Properties props) throws Exception {
        // Works on a copy, so removing "headerMap" and "fullFilePath" leaves the caller's
        // Properties unchanged. Every remaining entry, graphName and deviceDisplayName included,
        // is written as data, in the Hashtable's iteration order.
        Map data = new LinkedHashMap(props);
        Map hdrMap = (Map) data.remove("headerMap");
        String fileName = (String) data.remove("fullFilePath");
        dataXLS(fileName, props.getProperty("deviceDisplayName", "") + " - " + props.getProperty("graphName", ""), hdrMap, data);
    }

    /** The values of a graph: a column per series, a row per time; or a table per series of points. */
    public void generateXLData(JSONArray data, String fileName, JSONArray colHeader, String title, String subTitle, HttpServletResponse response,
                               JSONArray reportHeader, JSONObject subHeaders, boolean withDisclaimer, boolean isRaw) throws Exception {
        // Sheet top: title, optional subtitle, one "name, value" row per sub-header, then the
        // report headers joined on a single row.
        try (XSSFWorkbook wb = new XSSFWorkbook()) {
            SheetWriter s = new SheetWriter(wb, title);
            s.title(title);
            if (subTitle != null && !subTitle.isEmpty()) {
                s.line(null, subTitle);
            }
            if (subHeaders != null) {
                for (String key : subHeaders.keySet()) {
                    s.line(null, NmsUtil.GetString(key), subHeaders.opt(key));
                }
            }
            if (reportHeader != null && reportHeader.length() > 0) {
                // JSONArray.join quotes strings, so the quotes are stripped: ["A","B"] becomes
                // "\"A\", \"B\"" and then A, B.
                s.line(null, reportHeader.join(", ").replace("\"", ""));
            }
            s.blank();
            List<String> headers = new ArrayList<String>();
            for (int i = 0; colHeader != null && i < colHeader.length(); i++) {
                headers.add(String.valueOf(colHeader.get(i)));
            }
            List<List<String>> rows = new ArrayList<List<String>>();
            boolean series = false;
            for (int i = 0; data != null && i < data.length(); i++) {
                Object o = data.get(i);
                List<String> row = new ArrayList<String>();
                // An element counts as a series when its first item is itself an array.
                if (o instanceof JSONArray && ((JSONArray) o).opt(0) instanceof JSONArray) {
                    // a series of points [time, value in the series' unit, value with its unit, ...]:
                    // its name (of reportHeader), then a row per point, the time and the values with unit
                    List<List<String>> points = new ArrayList<List<String>>();
                    for (Object p : (JSONArray) o) {
                        List<String> point = new ArrayList<String>();
                        for (int j = 0; j < ((JSONArray) p).length(); j++) {
                            // Skipping index 1 turns a point [t, 12.5, "12.5 %"] into [t, "12.5
                            // %"], so colHeader should name one column fewer than each point has.
                            if (j != 1) {
                                point.add(String.valueOf(((JSONArray) p).get(j)));
                            }
                        }
                        points.add(point);
                    }
                    // The series title is the reportHeader entry at the same index; without
                    // reportHeader the line has one empty cell.
                    s.line(null, reportHeader == null ? null : reportHeader.opt(i));
                    s.table(headers, points);
                    series = true;
                } else if (o instanceof JSONArray) {
                    for (int j = 0; j < ((JSONArray) o).length(); j++) {
                        row.add(String.valueOf(((JSONArray) o).get(j)));
                    }
                } else if (o instanceof JSONObject) {
                    for (String h : headers) {
                        // A key missing from the object gives the text "null", because opt returns
                        // null and String.valueOf turns it into that word.
                        row.add(String.valueOf(((JSONObject) o).opt(h)));
                    }
                } else {
                    row.add(String.valueOf(o));
                }
                rows.add(row);
            }
            // Once any element is a series, only the per-series tables appear; rows gathered from
            // the other elements are not written.
            if (!series) {
                s.table(headers, rows);
            }
            if (withDisclaimer) {
                s.disclaimer();
            }
            write(wb, fileName);
        }
    }
}
