/*
 * Builds PDF exports with iText: each public entry point opens an A4 document through open, adds a
 * title, an optional filter table, content and a disclaimer, and closes the document in a finally
 * block even when a step throws. Row data in many forms (maps of keyed properties, lists, arrays,
 * nested maps, image paths, report responses) is first flattened into string headers and rows,
 * then drawn by table. Report responses take an extra round trip: reportTable flattens them,
 * getPDFRootElementForReport stores the result as XML, and convertXML2PDF reads that XML back. The
 * skip settings, parentHeaders and the cell fonts are instance state, so they must be set on the
 * same instance before the export call.
 */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.reports.ReportResponse;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.NodeList;

/**
 * The PDF exports of the reports, alarms, credential tests, discovery reports and graphs: a page
 * header and footer (PdfEventHelper), the filters of the report, its data as tables (one column
 * per header, rows from lists, vectors or maps), the images of its graphs and the disclaimer.
 */
public class PDFUtil {

    /** Font of the header cells of the advanced reports. */
    public Font newCellHeaderFont;
    /** Font of the value cells of the advanced reports. */
    public Font newCellValueFont;
    /** Headers that span the columns below them, for reports with two header rows. */
    public List parentHeaders = null;

    /**
     * Zero-based column positions dropped from list rows in reportTable; while null, reportTable
     * drops columns by its own count-based rule.
     */
    private int[] skipColumns = null;
    /**
     * Header texts removed from reportTable's headers, matched against the text after translation
     * for list headers and against the raw key for map headers.
     */
    private List skipHeaders = null;

    /**
     * Fill of header cells; ODD_BG and EVEN_BG shade data rows alternately, starting with ODD_BG
     * on the first row.
     */
    private static final Color HEADER_BG = new Color(167, 191, 222);
    private static final Color ODD_BG = new Color(237, 242, 248);
    private static final Color EVEN_BG = new Color(211, 223, 238);

    public PDFUtil() {
        // Both cell fonts are built once per instance and shared by every table, filter table and
        // "no data" cell this instance writes.
        newCellHeaderFont = new Font(getPDFHeaderFont(), 8, getHeaderFontStyle(), new Color(49, 46, 46));
        newCellValueFont = new Font(getPDFFont(), 8, Font.NORMAL, new Color(49, 46, 46));
    }

    // ---------------------------------------------------------------- fonts and cells

    public BaseFont getPDFFont() {
        try {
            // Helvetica with WinAnsi encoding is one of the standard PDF fonts, so it needs no
            // embedding; on failure the method logs and returns null.
            return BaseFont.createFont(BaseFont.HELVETICA, BaseFont.WINANSI, BaseFont.NOT_EMBEDDED);
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "PDFUtil :: Unable to create the font", e);
            return null;
        }
    }

    public BaseFont getPDFHeaderFont() {
        try {
            return BaseFont.createFont(BaseFont.HELVETICA_BOLD, BaseFont.WINANSI, BaseFont.NOT_EMBEDDED);
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "PDFUtil :: Unable to create the header font", e);
            return null;
        }
    }

    /**
     * Subclasses can override this, together with the font getters, to restyle every title and
     * header cell, because each caller reads them through these methods.
     */
    public int getHeaderFontStyle() {
        return Font.BOLD;
    }

    /** The size in points of the disclaimer text of the exports. */
    public short getDisclaimerFontSize() {
        return 8;
    }

    /** A cell of a report table: header cells bold and shaded, value cells plain. */
    public PdfPCell generateCellForAdvancedReport(Phrase phrase, boolean isHeader) {
        PdfPCell cell = new PdfPCell(phrase);
        cell.setPadding(3);
        cell.setBorderWidth(0.5f);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setHorizontalAlignment(isHeader ? Element.ALIGN_CENTER : Element.ALIGN_LEFT);
        if (isHeader) {
            cell.setBackgroundColor(HEADER_BG);
        }
        return cell;
    }

    public void setSkipColumns(List skipColList) {
        if (skipColList != null) {
            // The list order is kept, so skipColumns[i] corresponds to the i-th entry; a null list
            // leaves any earlier setting in place.
            skipColumns = new int[skipColList.size()];
            for (int i = 0; i < skipColList.size(); i++) {
                Object index = skipColList.get(i);
                // A non-Integer entry becomes -1, which never equals a column index, so that entry
                // skips nothing.
                skipColumns[i] = index instanceof Integer ? (Integer) index : -1;
            }
        }
    }

    public void setSkipTableHeader(List skipHeaderList) {
        this.skipHeaders = skipHeaderList;
    }

    // ---------------------------------------------------------------- document

    private Document open(String fileName, String title, PdfWriter[] writerOut) throws Exception {
        // Margins are in points, in the order left, right, top, bottom.
        Document doc = new Document(PageSize.A4, 10f, 10f, 40f, 20f);
        PdfWriter writer = PdfWriter.getInstance(doc, new FileOutputStream(fileName));
        // The page event is registered before doc.open, so it is already attached when the first
        // page starts; a null title is passed on as an empty string.
        writer.setPageEvent(new PdfEventHelper(doc, getPDFFont(), getPDFHeaderFont(), getHeaderFontStyle(), title == null ? "" : title));
        doc.open();
        // writerOut is an optional one-slot output parameter that lets a caller get the writer
        // while open still returns the document.
        if (writerOut != null) {
            writerOut[0] = writer;
        }
        return doc;
    }

    private Document open(String fileName, String title) throws Exception {
        return open(fileName, title, null);
    }

    private void title(Document doc, String text, int size) throws Exception {
        // Null or empty text adds nothing, so callers can pass optional titles such as a missing
        // description or time period without checking them.
        if (text == null || text.isEmpty()) {
            return;
        }
        Paragraph p = new Paragraph(new Phrase(text, new Font(getPDFHeaderFont(), size, getHeaderFontStyle(), new Color(49, 46, 46))));
        p.setSpacingBefore(8);
        p.setSpacingAfter(6);
        doc.add(p);
    }

    /** The filters of a report (name and value pairs) as a borderless table of two pairs a row. */
    private void filters(Document doc, Map hdrMap) throws Exception {
        if (hdrMap == null || hdrMap.isEmpty()) {
            return;
        }
        // Four columns hold two name and value pairs per row; keys go through NmsUtil.GetString,
        // values through text.
        PdfPTable t = new PdfPTable(4);
        t.setWidthPercentage(90);
        for (Object o : hdrMap.entrySet()) {
            Map.Entry e = (Map.Entry) o;
            PdfPCell k = new PdfPCell(new Phrase(NmsUtil.GetString(String.valueOf(e.getKey())) + " :", newCellHeaderFont));
            PdfPCell v = new PdfPCell(new Phrase(text(e.getValue()), newCellValueFont));
            k.setBorderWidth(0);
            v.setBorderWidth(0);
            t.addCell(k);
            t.addCell(v);
        }
        // With an odd number of pairs the last row is only half filled; completeRow fills it so
        // the last pair is still drawn.
        t.completeRow();
        t.setSpacingAfter(8);
        doc.add(t);
    }

    public void addNewDisclaimerForPdf(Document doc, PdfWriter writer) throws Exception {
        Font font = new Font(getPDFFont(), getDisclaimerFontSize(), Font.NORMAL, Color.BLACK);
        Paragraph p = new Paragraph(new Phrase("*** NOTE ::: " + NmsUtil.GetString("webclient.pdfxls.disclaimer"), font));
        p.setSpacingBefore(12);
        doc.add(p);
    }

    private String text(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof Date) {
            // Dates use the shared report time format; everything else uses String.valueOf, and
            // null becomes an empty cell.
            return ReportUtil.getInstance().formatDefaultTime((Date) value);
        }
        return String.valueOf(value);
    }

    /** A table with a header row and a row per entry, rows shaded alternately. */
    private PdfPTable table(List<String> headers, List<List<String>> rows) {
        // At least one column, so an empty header list still gives a valid table, for example a
        // single blank header above the "no data" cell.
        int cols = Math.max(1, headers.size());
        PdfPTable t = new PdfPTable(cols);
        t.setWidthPercentage(90);
        t.setSpacingBefore(6);
        // The first row is marked as the header, so it is repeated at the top of each page the
        // table spans.
        t.setHeaderRows(1);
        for (int i = 0; i < cols; i++) {
            t.addCell(generateCellForAdvancedReport(new Phrase(i < headers.size() ? NmsUtil.GetString(headers.get(i)) : "", newCellHeaderFont), true));
        }
        // With no rows, one value cell spanning every column shows the translated "no data" text.
        if (rows.isEmpty()) {
            PdfPCell none = generateCellForAdvancedReport(new Phrase(NmsUtil.GetString("webclient.reports.view.nodata"), newCellValueFont), false);
            none.setColspan(cols);
            t.addCell(none);
        }
        int r = 0;
        for (List<String> row : rows) {
            for (int i = 0; i < cols; i++) {
                // Short rows are padded with empty cells and long rows are cut at cols, so the
                // header count alone fixes the width: a row of 5 values under 3 headers shows its
                // first 3 values.
                PdfPCell cell = generateCellForAdvancedReport(new Phrase(i < row.size() ? row.get(i) : "", newCellValueFont), false);
                cell.setBackgroundColor(r % 2 == 0 ? ODD_BG : EVEN_BG);
                t.addCell(cell);
            }
            r++;
        }
        return t;
    }

    /** Rows of properties by the given keys, in order. */
    private List<List<String>> rowsOf(List items, String... keys) {
        List<List<String>> rows = new ArrayList<List<String>>();
        for (Object item : items) {
            // Every item must be a Map, which includes Properties; an absent key becomes an empty
            // cell, and the keys fix the column order under the given headers.
            Map m = (Map) item;
            List<String> row = new ArrayList<String>();
            for (String key : keys) {
                row.add(text(m.get(key)));
            }
            rows.add(row);
        }
        return rows;
    }

    private void keyedTablePDF(String fileName, List items, String[] header, String title, String... keys) throws Exception {
        Document doc = open(fileName, title);
        try {
            title(doc, title, 12);
            List<String> headers = new ArrayList<String>();
            for (String h : header) {
                headers.add(h);
            }
            doc.add(table(headers, rowsOf(items, keys)));
            // These exports always end with the disclaimer; createPdfForAdvReports adds it only on
            // request.
            addNewDisclaimerForPdf(doc, null);
        } finally {
            doc.close();
        }
    }

    // ---------------------------------------------------------------- tables of lists

    public void getAlarmsPDF(String fileName, Vector alerts, String[] fieldHeader, String title) throws Exception {
        keyedTablePDF(fileName, alerts, fieldHeader, title, "displayName", "message", "severity", "AckBy", "category", "modTime");
    }

    public void getCredentialCheckReportsPDF(String fileName, List<Properties> details, String[] fieldHeader, String title) throws Exception {
        keyedTablePDF(fileName, details, fieldHeader, title, "displayName", "protocol", "result", "reason");
    }

    public void getDiscoveryReportsPDF(String fileName, List<Properties> details, String[] fieldHeader, String title) throws Exception {
        keyedTablePDF(fileName, details, fieldHeader, title, "displayName", "ipAddress", "deviceType", "isSnmp", "action", "actionDescription");
    }

    /** An advanced report: its description, "headers" and the "result" rows (maps by header), the disclaimer when asked. */
    public void createPdfForAdvReports(Map data, String reportName, String description, String fileName) throws Exception {
        PdfWriter[] writer = new PdfWriter[1];
        Document doc = open(fileName, reportName, writer);
        try {
            title(doc, description, 9);
            // A missing or non-list "headers" or "result" becomes an empty list, which gives one
            // blank header column and the "no data" cell.
            List headers = data.get("headers") instanceof List ? (List) data.get("headers") : new ArrayList();
            List result = data.get("result") instanceof List ? (List) data.get("result") : new ArrayList();
            List<String> h = new ArrayList<String>();
            for (Object o : headers) {
                // "$-$" is replaced only in the displayed header; the row lookup below still uses
                // the original key.
                h.add(String.valueOf(o).replace("$-$", " - "));
            }
            List<List<String>> rows = new ArrayList<List<String>>();
            for (Object o : result) {
                Map m = (Map) o;
                List<String> row = new ArrayList<String>();
                for (Object key : headers) {
                    // A key absent from the row shows "-", while a key present with a null value
                    // shows an empty cell.
                    row.add(m.containsKey(key) ? text(m.get(key)) : "-");
                }
                rows.add(row);
            }
            doc.add(table(h, rows));
            // Only the presence of the "disclaimer" key matters, not its value.
            if (data.containsKey("disclaimer")) {
                addNewDisclaimerForPdf(doc, writer[0]);
            }
        } finally {
            doc.close();
        }
    }

    // ---------------------------------------------------------------- any data

    private boolean isImage(Object value) {
        if (!(value instanceof String)) {
            return false;
        }
        String s = ((String) value).toLowerCase();
        // The extension check ignores case and the file must exist, so a path to a missing file
        // falls through to plain text in write.
        return (s.endsWith(".png") || s.endsWith(".jpg") || s.endsWith(".gif") || s.endsWith(".jpeg")) && new File((String) value).exists();
    }

    /**
     * Writes data of any form: a map as a section per entry, a list of maps or of lists as a
     * table, an image file by its path, anything else as "name : value".
     */
    private void write(Document doc, String name, Object value, int depth) throws Exception {
        // Null values are skipped at every depth, so absent sections leave no title behind.
        if (value == null) {
            return;
        }
        // Images are scaled to fit within 500 by 300 points, keeping their aspect ratio, and are
        // centred.
        if (isImage(value)) {
            title(doc, NmsUtil.GetString(name), 10);
            Image img = Image.getInstance((String) value);
            img.scaleToFit(500, 300);
            img.setAlignment(Image.MIDDLE);
            doc.add(img);
        } else if (value instanceof Map) {
            // The top-level map (depth 0) has no title of its own; depth 1 uses size 11 and deeper
            // levels size 9, which marks the nesting.
            if (depth > 0) {
                title(doc, NmsUtil.GetString(name), depth == 1 ? 11 : 9);
            }
            List<Object[]> scalars = new ArrayList<Object[]>();
            for (Object o : ((Map) value).entrySet()) {
                Map.Entry e = (Map.Entry) o;
                Object v = e.getValue();
                // Nested maps, lists, arrays and images are written right away in entry order,
                // while plain values are collected and drawn afterwards as one filter table, so
                // within a section the sub-sections come before the section's own values.
                if (v instanceof Map || v instanceof List || v instanceof Object[] || isImage(v)) {
                    write(doc, String.valueOf(e.getKey()), v, depth + 1);
                } else if (v != null) {
                    scalars.add(new Object[]{e.getKey(), v});
                }
            }
            // The collected pairs are copied into a LinkedHashMap so filters shows them in their
            // entry order.
            if (!scalars.isEmpty()) {
                Map pairs = new LinkedHashMap();
                for (Object[] s : scalars) {
                    pairs.put(s[0], s[1]);
                }
                filters(doc, pairs);
            }
        } else if (value instanceof List || value instanceof Object[]) {
            // An array is wrapped as a list, so arrays and lists are drawn the same way.
            List list = value instanceof List ? (List) value : java.util.Arrays.asList((Object[]) value);
            if (depth > 0) {
                title(doc, NmsUtil.GetString(name), 10);
            }
            // Lists always become a table, even when their elements are image paths or nested
            // maps; these are shown as text.
            TableData t = tableOf(list);
            doc.add(table(t.headers, t.rows));
        } else {
            Map pair = new LinkedHashMap();
            pair.put(name, value);
            filters(doc, pair);
        }
    }

    /** Headers and rows of a list: of maps (their keys), of lists or arrays (numbered), or of values. */
    static TableData tableOf(List list) {
        TableData t = new TableData();
        Set<String> keys = new LinkedHashSet<String>();
        // Width starts at 1, so a list of plain values gets a single column headed "1".
        int width = 1;
        for (Object o : list) {
            if (o instanceof Map) {
                for (Object k : ((Map) o).keySet()) {
                    keys.add(String.valueOf(k));
                }
            } else if (o instanceof List) {
                width = Math.max(width, ((List) o).size());
            } else if (o instanceof Object[]) {
                width = Math.max(width, ((Object[]) o).length);
            }
        }
        // If any element is a map, the union of all map keys in first-seen order becomes the
        // header: [{a=1},{b=2}] gives headers a, b and rows [1, ""] and ["", 2].
        if (!keys.isEmpty()) {
            t.headers.addAll(keys);
        } else {
            // Without maps, the columns are numbered 1 to the longest list or array, for example
            // headers 1, 2, 3 for rows of 2 and 3 values.
            for (int i = 1; i <= width; i++) {
                t.headers.add(String.valueOf(i));
            }
        }
        for (Object o : list) {
            List<String> row = new ArrayList<String>();
            if (o instanceof Map) {
                for (String k : keys) {
                    Object v = ((Map) o).get(k);
                    row.add(v == null ? "" : String.valueOf(v));
                }
            } else if (o instanceof List || o instanceof Object[]) {
                // List and array rows keep their own positions, even when the headers come from
                // map keys; table pads or cuts them to the header width.
                for (Object v : o instanceof List ? (List) o : java.util.Arrays.asList((Object[]) o)) {
                    row.add(v == null ? "" : String.valueOf(v));
                }
            } else {
                // A plain element fills only the first cell; table pads the rest.
                row.add(String.valueOf(o));
            }
            t.rows.add(row);
        }
        return t;
    }

    /** Headers and rows of a table. */
    static class TableData {
        List<String> headers = new ArrayList<String>();
        List<List<String>> rows = new ArrayList<List<String>>();
    }

    private void dataPDF(String fileName, String title, Map hdrMap, Object data) throws Exception {
        Document doc = open(fileName, title);
        try {
            title(doc, title, 12);
            filters(doc, hdrMap);
            write(doc, "", data, 0);
            addNewDisclaimerForPdf(doc, null);
        } finally {
            doc.close();
        }
    }

    public void generateMonitorGraphPDF(Properties graphDetails, String header, String title, String fileName) throws Exception {
        // The headerMap entry becomes the filter table, then all of graphDetails goes to write, so
        // each entry, headerMap included, is drawn by its type.
        dataPDF(fileName, header + (title == null ? "" : " - " + title), (Map) graphDetails.get("headerMap"), graphDetails);
    }

    public void getProcessStatisticsGraphPDF(String fileName, Properties imgProp) throws Exception {
        // The title comes from the "title" property, or the translated process statistics name
        // when that property is absent.
        dataPDF(fileName, imgProp.getProperty("title", NmsUtil.GetString("webclient.reports.processstatistics")), null, imgProp);
    }

    /** The at a glance report of an interface: its details and its graphs. */
    public String getCustomPDF(String fileName, LinkedHashMap nameVsImageProps, String dirName, String timePeriod, String header, Hashtable interfaceProps) throws Exception {
        Document doc = open(fileName, header);
        try {
            title(doc, header, 12);
            title(doc, timePeriod, 9);
            if (interfaceProps != null) {
                // The interface details come before the graphs, and each map is written at depth
                // 0, so neither gets a section title of its own.
                write(doc, "", interfaceProps, 0);
            }
            write(doc, "", nameVsImageProps, 0);
            addNewDisclaimerForPdf(doc, null);
        } finally {
            doc.close();
        }
        return fileName;
    }

    /** The custom graphs of a device for a scheduled report. */
    public void getCustomPDF(String fileName, TreeMap customMap, String dirName, Map hdrMap, String home) throws Exception {
        // The TreeMap gives the sections in key order, under the translated custom report title.
        dataPDF(fileName, NmsUtil.GetString("webclient.reports.customreport"), hdrMap, customMap);
    }

    public void generateOverviewPDF(LinkedHashMap charts, Map hdrMap, String repName, String fileName, String title) throws Exception {
        dataPDF(fileName, title, hdrMap, charts);
    }

    // ---------------------------------------------------------------- report responses

    private TableData reportTable(ReportResponse resp) {
        TableData t = new TableData();
        Object hdrObj = resp.headers;
        if (hdrObj instanceof Map) {
            for (Object k : ((Map) hdrObj).keySet()) {
                t.headers.add(String.valueOf(k));
            }
        } else if (hdrObj instanceof List) {
            for (Object k : (List) hdrObj) {
                t.headers.add(NmsUtil.GetString(String.valueOf(k)));
            }
        }
        if (skipHeaders != null) {
            // The removal runs before the row loop, so the header count that the list rows are
            // compared with already excludes the skipped headers.
            t.headers.removeIf(h -> skipHeaders.contains(h));
        }
        if (!(resp.reportData instanceof List)) {
            return t;
        }
        // Fallback keys, matched to header positions, for map rows whose keys differ from the
        // header texts: the header in column 0 falls back to displayName, column 1 to uptime, and
        // so on up to availability.
        String[] availKeys = {"displayName", "uptime", "onHold", "maintenance", "dependentUnavailable", "down", "NOTMONITORED", "availability"};
        for (Object o : (List) resp.reportData) {
            List<String> row = new ArrayList<String>();
            if (o instanceof List) {
                List values = (List) o;
                // extra is how many more values a list row has than there are headers; with no
                // skip list set it picks which columns to drop.
                int extra = values.size() - t.headers.size();
                for (int j = 0; j < values.size(); j++) {
                    // Without a skip list: one extra value drops column 1; two extra drop column 1
                    // and the last column; three extra drop columns 2 to 4. For example, 4 headers
                    // and 6 values give extra 2, so values 0, 2, 3 and 4 are kept. With a skip
                    // list, only the listed positions are dropped.
                    if (skip(j) || (skipColumns == null && ((j == 1 && (extra == 1 || extra == 2)) || (extra == 2 && j == values.size() - 1) || (extra == 3 && j >= 2 && j <= 4)))) {
                        continue;
                    }
                    row.add(text(values.get(j)));
                }
            } else if (o instanceof Map) {
                Map m = (Map) o;
                for (int j = 0; j < t.headers.size(); j++) {
                    // The exact header text is tried first, then the fallback key at the same
                    // position; past the fallback keys a missing value gives an empty cell.
                    Object v = m.containsKey(t.headers.get(j)) ? m.get(t.headers.get(j)) : (j < availKeys.length ? m.get(availKeys[j]) : null);
                    row.add(text(v));
                }
            } else {
                // A row that is neither list nor map fills only the first cell.
                row.add(text(o));
            }
            t.rows.add(row);
        }
        return t;
    }

    private boolean skip(int column) {
        if (skipColumns != null) {
            // A linear scan, since the skip list is short; duplicate entries give the same result.
            for (int c : skipColumns) {
                if (c == column) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The report as XML: a Header element per column and a Row element (with a Column per value) per row. */
    public org.w3c.dom.Element getPDFRootElementForReport(String reportName, ReportResponse resp) throws Exception {
        org.w3c.dom.Document xml = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        org.w3c.dom.Element root = xml.createElement("Report");
        root.setAttribute("name", reportName);
        xml.appendChild(root);
        TableData t = reportTable(resp);
        for (String h : t.headers) {
            org.w3c.dom.Element e = xml.createElement("Header");
            e.setTextContent(h);
            root.appendChild(e);
        }
        for (List<String> row : t.rows) {
            org.w3c.dom.Element r = xml.createElement("Row");
            for (String v : row) {
                org.w3c.dom.Element c = xml.createElement("Column");
                c.setTextContent(v);
                r.appendChild(c);
            }
            root.appendChild(r);
        }
        return root;
    }

    /** Writes the report of the XML element, with its filters and, when asked, the images of the response. */
    public void convertXML2PDF(String title, org.w3c.dom.Element root, String fileName, ReportResponse resp, Map hdrMap, boolean imgReqd) throws Exception {
        Document doc = open(fileName, title);
        try {
            title(doc, title, 12);
            filters(doc, hdrMap);
            // Images of the response come before the filtered table; they are written at depth 1
            // with an empty name, so title adds no caption and each image is scaled as in write.
            if (imgReqd && resp.additionalRespData != null) {
                for (Object v : resp.additionalRespData.values()) {
                    if (isImage(v)) {
                        write(doc, "", v, 1);
                    }
                }
            }
            TableData t = new TableData();
            NodeList headers = root.getElementsByTagName("Header");
            for (int i = 0; i < headers.getLength(); i++) {
                t.headers.add(headers.item(i).getTextContent());
            }
            NodeList rows = root.getElementsByTagName("Row");
            for (int i = 0; i < rows.getLength(); i++) {
                List<String> row = new ArrayList<String>();
                NodeList cols = ((org.w3c.dom.Element) rows.item(i)).getElementsByTagName("Column");
                for (int j = 0; j < cols.getLength(); j++) {
                    row.add(cols.item(j).getTextContent());
                }
                t.rows.add(row);
            }
            // The parent headers are drawn as one line of text in the list's String.valueOf form,
            // for example "[A, B]", above the table.
            if (parentHeaders != null && !parentHeaders.isEmpty()) {
                title(doc, String.valueOf(parentHeaders), 9);
            }
            doc.add(table(t.headers, t.rows));
            addNewDisclaimerForPdf(doc, null);
        } finally {
            doc.close();
        }
    }

    /** The virtual machine monitor report of the response. */
    public void generateViMonitorPDF(ReportResponse resp, String fileName) throws Exception {
        String title = resp.pageHeader == null ? "" : NmsUtil.GetString(resp.pageHeader);
        // The translated page header serves as both the report name in the XML and the PDF title;
        // the images of the response are always included.
        convertXML2PDF(title, getPDFRootElementForReport(title, resp), fileName, resp, null, true);
    }

    /** The storage summary report of the response. */
    public void generatePDFForStorage(String pageHdr, String fileName, ReportResponse resp, Map hdrMap, boolean forMail) throws Exception {
        // The XML report name gets the raw pageHdr, while the PDF title gets its translation.
        convertXML2PDF(NmsUtil.GetString(pageHdr), getPDFRootElementForReport(pageHdr, resp), fileName, resp, hdrMap, true);
    }

    // ---------------------------------------------------------------- chart data

    /**
     * Rounds the numbers of the chart data to two decimals for the export; the count of the
     * values of the longest series (0 when there is nothing to draw).
     */
    public int formatJSONDataForPDF(Map data) {
        return format(data);
    }

    public int formatJSONDataForPDF(LinkedHashMap data) {
        return format(data);
    }

    private int format(Object value) {
        int count = 0;
        // Map values are rounded in place via setValue, so the caller's map is changed;
        // non-numeric values are searched recursively for series lengths.
        if (value instanceof Map) {
            for (Object o : ((Map) value).entrySet()) {
                Map.Entry e = (Map.Entry) o;
                // Only Double and Float are rounded; Integer, Long and text stay as they are.
                if (e.getValue() instanceof Double || e.getValue() instanceof Float) {
                    e.setValue(round(((Number) e.getValue()).doubleValue()));
                } else {
                    count = Math.max(count, format(e.getValue()));
                }
            }
        } else if (value instanceof List) {
            List list = (List) value;
            // A list is a leaf when it holds no nested map or list, for example one series of
            // values; its own size is then a candidate count.
            boolean leaf = true;
            for (int i = 0; i < list.size(); i++) {
                Object v = list.get(i);
                if (v instanceof Double || v instanceof Float) {
                    list.set(i, round(((Number) v).doubleValue()));
                } else if (v instanceof Map || v instanceof List) {
                    leaf = false;
                    count = Math.max(count, format(v));
                }
            }
            // A leaf list counts its size; a nested list whose first element is not a map, such as
            // [[x,1.5],[y,2.0]], also counts its size (2); a list of maps only keeps the largest
            // count found inside its maps.
            count = Math.max(count, leaf ? list.size() : list.size() > 0 && !(list.get(0) instanceof Map) ? list.size() : count);
        }
        return count;
    }

    private double round(double v) {
        // NaN and infinity are returned unchanged because BigDecimal.valueOf cannot represent
        // them; others round half up to two places, so 1.005 becomes 1.01 (valueOf uses the
        // decimal text "1.005").
        return Double.isNaN(v) || Double.isInfinite(v) ? v : BigDecimal.valueOf(v).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }


    /**
     * A date and time formatted in English (ReportUtil.formatDefaultTime) in the language of the
     * server: each of its words (month and day names, AM and PM) becomes its translation
     * (NmsUtil.GetString), the digits and separators stay. Empty for null.
     */
    public String I18nDataAndTime(String dateTime) {
        if (dateTime == null) {
            return "";
        }
        // Only runs of ASCII letters are looked up, so digits, colons, commas and spaces are
        // copied through unchanged by appendReplacement and appendTail.
        Matcher words = Pattern.compile("[A-Za-z]+").matcher(dateTime);
        StringBuffer sb = new StringBuffer();
        while (words.find()) {
            String translated = NmsUtil.GetString(words.group());
            // A word with no translation is kept as it is; quoteReplacement stops any "$" or "\"
            // in a translation from being read as a group reference.
            words.appendReplacement(sb, Matcher.quoteReplacement(translated == null ? words.group() : translated));
        }
        words.appendTail(sb);
        return sb.toString();
    }
}
