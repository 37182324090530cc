/*
 * Reads device templates from XML elements and stores each one as a DevicePackage row, together
 * with its SysOID, category, vendor and monitor links. importDT(String) checks the format and
 * parses the file. importDT(Element) collects the CustomDevicePackage elements and passes each to
 * importTemplate, then refreshes the OID data of DBServer's filter list once. importTemplate
 * gathers all new rows in one WritableDataObject. For a type that is already stored, it first
 * updates the type's row and deletes its old link rows, so the stored links end up matching the
 * element.
 */
package com.adventnet.me.opmanager.server.devicetype;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.me.opmanager.server.category.CategoryHandler;
import com.adventnet.me.opmanager.server.util.GraphInfoDBUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.topodb.DBServer;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Element;

/**
 * Stores device templates from their element form (see DevicePackageHandler): the template files
 * of the device package directory, and the templates the central sends. A template of a type that
 * is stored already replaces it (its id stays); its monitors that are not stored are added from
 * their Graph elements.
 */
public class ImportDeviceTemplate {

    private final String format;
    private final boolean isCustom;

    /**
     * @param format the form of the files; "xml" is the one there is
     * @param isCustom whether the templates are the user's own (custom) templates
     */
    public ImportDeviceTemplate(String format, Boolean isCustom) {
        this.format = format;
        // Boolean.TRUE.equals turns a null argument into false.
        this.isCustom = Boolean.TRUE.equals(isCustom);
    }

    /** Imports the templates of a file of the device package directory; false on any failure. */
    public boolean importDT(String fileName) {
        // A null format also fails here, because equalsIgnoreCase(null) returns false.
        if (!"xml".equalsIgnoreCase(format)) {
            OpManagerLogger.printLog(1, "ImportDeviceTemplate : templates in " + format + " form cannot be read: " + fileName);
            return false;
        }
        Element root = ImportMonitors.readPackageFile(fileName);
        // A null root means the file could not be read, and it counts as a failure.
        return root != null && importDT(root);
    }

    /** Imports the CustomDevicePackage elements of the element; false when one is not stored. */
    public boolean importDT(Element root) {
        boolean done = true;
        // The root is used directly when it is itself a template; otherwise every
        // CustomDevicePackage below it is used.
        List<Element> packs = "CustomDevicePackage".equals(root.getNodeName()) ? Collections.singletonList(root) : ImportMonitors.descendants(root, "CustomDevicePackage");
        for (Element pack : packs) {
            // The non-short-circuit &= means every template is still tried after one of them
            // fails.
            done &= importTemplate(pack);
        }
        // The refresh runs once whenever at least one template element was found, even if all of
        // them failed.
        if (!packs.isEmpty()) {
            DBServer.filterList.refreshOIDData();
        }
        return done;
    }

    /** A DevicePackageToGraph row of the template's monitor, with its thresholds, into dObj. */
    static void addTemplateGraph(DataObject dObj, Object typeID, Long graphID, Element graph) throws Exception {
        Row row = new Row("DevicePackageToGraph");
        row.set("DEVICETYPEID", typeID);
        row.set("GRAPHID", graphID);
        String period = graph.getAttribute("period");
        // An absent period gives 900 and period="300" gives 300. A non-numeric value throws
        // NumberFormatException, which importTemplate catches, so the whole template fails.
        row.set("DTINTERVAL", Long.valueOf(period.equals("") ? "900" : period));
        String failureThreshold = graph.getAttribute("failureThreshold");
        row.set("DTCONSECUTIVETIME", Long.valueOf(failureThreshold.equals("") ? "1" : failureThreshold));
        boolean atEnabled = false;
        for (Element th : ImportMonitors.children(graph, "Threshold")) {
            // The flag becomes true when any Threshold child has is_AT_enabled set to true,
            // ignoring case.
            atEnabled |= "true".equalsIgnoreCase(th.getAttribute("is_AT_enabled"));
        }
        row.set("IS_AT_ENABLED", Boolean.valueOf(atEnabled));
        dObj.addRow(row);
        for (String thresholdName : ImportMonitors.importThresholds(graph)) {
            Row thRow = new Row("DeviceToGraphToThreshold");
            // Each threshold link takes the DEVICEGRAPHID of the monitor row built just above,
            // within the same data object.
            thRow.set("DEVICEGRAPHID", row.get("DEVICEGRAPHID"));
            thRow.set("THRESHOLDNAME", thresholdName);
            dObj.addRow(thRow);
        }
    }

    private boolean importTemplate(Element pack) {
        String deviceType = pack.getAttribute("deviceType");
        // DOM getAttribute returns an empty string for a missing attribute, so this test also
        // catches templates that have no deviceType at all.
        if (deviceType.equals("")) {
            OpManagerLogger.printLog(1, "ImportDeviceTemplate : a template without a device type is left out");
            return false;
        }
        try {
            DevicePackageHandler handler = DevicePackageHandler.getInstance();
            String pingInterval = pack.getAttribute("pingInterval");
            // The ping interval defaults to 15 when absent. A value that is not a number throws
            // and is caught below.
            Long interval = Long.valueOf(pingInterval.equals("") ? "15" : pingInterval);
            String iconName = pack.getAttribute("iconName").equals("") ? "default.png" : pack.getAttribute("iconName");
            DataObject dObj = new WritableDataObject();
            // The result is null when the type is not stored yet; that case takes the insert path.
            Object typeID = handler.getDeviceTemplateID(deviceType);
            UpdateQuery upd = null;
            if (typeID != null) {
                upd = new UpdateQueryImpl("DevicePackage");
                upd.setCriteria(new Criteria(new Column("DevicePackage", "DEVICETYPEID"), typeID, QueryConstants.EQUAL));
                upd.setUpdateColumn("ICONNAME", iconName);
                upd.setUpdateColumn("PINGINTERVAL", interval);
            } else {
                Row devRow = new Row("DevicePackage");
                devRow.set("DEVICETYPE", deviceType);
                devRow.set("ICONNAME", iconName);
                devRow.set("PINGINTERVAL", interval);
                dObj.addRow(devRow);
                // The id of the new row is taken from the row itself, and every link row below
                // uses it.
                typeID = devRow.get("DEVICETYPEID");
                // The custom mark is added only for a new type, and only when the constructor or
                // the element's isCustom attribute asks for it. A stored type keeps its current
                // custom state.
                if (isCustom || "true".equalsIgnoreCase(pack.getAttribute("isCustom"))) {
                    Row custRow = new Row("CustomDevicePackage");
                    custRow.set("DEVICETYPEID", typeID);
                    dObj.addRow(custRow);
                }
            }
            for (Element sysOID : ImportMonitors.descendants(pack, "SysOID")) {
                Row row = new Row("DeviceTypeToSysOID");
                row.set("DEVICETYPEID", typeID);
                row.set("SYSOID", sysOID.getAttribute("oid"));
                dObj.addRow(row);
            }
            List<Element> categories = ImportMonitors.children(pack, "Category");
            if (!categories.isEmpty()) {
                // Only the first Category child is used. An unknown category is logged and gets no
                // link, but the template is still stored.
                String category = categories.get(0).getAttribute("name");
                Long catID = CategoryHandler.getInstance().getCategoryID(category);
                if (catID != null) {
                    Row row = new Row("DevicePackageToCategory");
                    row.set("DEVICETYPEID", typeID);
                    row.set("CATEGORYID", catID);
                    dObj.addRow(row);
                } else {
                    OpManagerLogger.printLog(1, "ImportDeviceTemplate : no category " + category + " for the template " + deviceType);
                }
            }
            Long vendorID = null;
            List<Element> vendors = ImportMonitors.children(pack, "Vendor");
            if (!vendors.isEmpty()) {
                String vendor = vendors.get(0).getAttribute("name");
                vendorID = handler.getVendorID(vendor);
                if (vendorID == null) {
                    // An unknown vendor is added here, so a Vendor element always produces a
                    // vendor link.
                    vendorID = GraphInfoDBUtil.getInstance().addNewVendor(vendor);
                }
                Row row = new Row("DevicePackageToVendor");
                row.set("DEVICETYPEID", typeID);
                row.set("VENDORID", vendorID);
                dObj.addRow(row);
            }
            ImportMonitors monitors = new ImportMonitors();
            boolean done = true;
            Set<Long> graphIDs = new HashSet<Long>();
            for (Element graph : ImportMonitors.descendants(pack, "Graph")) {
                // vendorID is still null here when the template has no Vendor element.
                Long graphID = monitors.addGraph(graph, vendorID);
                if (graphID == null) {
                    // A monitor that cannot be added makes the result false, but the other
                    // monitors are still linked.
                    done = false;
                    continue;
                }
                // A graph that appears more than once gets only one link row.
                if (!graphIDs.add(graphID)) {
                    continue;
                }
                addTemplateGraph(dObj, typeID, graphID, graph);
            }
            if (upd != null) {
                // All database writes happen from here on, so an exception thrown while building
                // the rows leaves the stored template unchanged.
                DataAccess.update(upd);
                // The template's parts are replaced by those of the element.
                for (String table : new String[]{"DeviceTypeToSysOID", "DevicePackageToCategory", "DevicePackageToVendor", "DevicePackageToGraph"}) {
                    DataAccess.delete(new Criteria(new Column(table, "DEVICETYPEID"), typeID, QueryConstants.EQUAL));
                }
            }
            DataAccess.add(dObj);
            OpManagerLogger.printLog(1, "ImportDeviceTemplate : template " + deviceType + " stored");
            // The result is false when any monitor failed, even though the template itself was
            // stored.
            return done;
        } catch (Exception e) {
            // Any exception is logged and makes this template fail; the other templates are still
            // imported.
            OpManagerLogger.printErr(1, "ImportDeviceTemplate : template " + deviceType + " cannot be stored", e);
            return false;
        }
    }
}
