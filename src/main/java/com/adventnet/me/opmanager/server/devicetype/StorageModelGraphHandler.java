package com.adventnet.me.opmanager.server.devicetype;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.util.Iterator;

import org.w3c.dom.Element;

/**
 * The monitors of the storage devices by storage monitor (STORAGEGRAPHS: MONITORID, GRAPHID). The
 * storage model files of the device package directory hold StorageModel elements (monitorID) with
 * the Graph elements of their monitors; a custom monitor of a storage template belongs to the
 * custom storage monitor.
 */
public class StorageModelGraphHandler {

    /** The storage monitor the custom monitors of the storage templates belong to. */
    public static final Long CUSTOM_STORAGE_MONITOR = Long.valueOf(78);

    private static StorageModelGraphHandler handler = null;

    private StorageModelGraphHandler() {
    }

    /**
     * Created on first use; synchronized so two threads cannot create two instances.
     */
    public static synchronized StorageModelGraphHandler getInstance() {
        if (handler == null) {
            handler = new StorageModelGraphHandler();
        }
        return handler;
    }

    /**
     * Whether the pair (monitorID, graphID) is already stored.
     */
    private boolean isAssociated(Long monitorID, Long graphID) throws Exception {
        Criteria crit = new Criteria(new Column("STORAGEGRAPHS", "MONITORID"), monitorID, QueryConstants.EQUAL).and(new Criteria(new Column("STORAGEGRAPHS", "GRAPHID"), graphID, QueryConstants.EQUAL));
        return !DataAccess.get("STORAGEGRAPHS", crit).isEmpty();
    }

    /** Imports a storage model file; false when it cannot be read or a monitor cannot be stored. */
    public boolean addStroageModelToGraphs(String fileName) {
        Element root = ImportMonitors.readPackageFile(fileName);
        if (root == null) {
            return false;
        }
        try {
            ImportMonitors monitors = new ImportMonitors();
            DataObject dObj = new WritableDataObject();
            boolean done = true;
            for (Element model : ImportMonitors.descendants(root, "StorageModel")) {
                // A missing or non-numeric monitorID throws here and ends the whole file, so none
                // of its rows are stored and the result is false.
                Long monitorID = Long.valueOf(model.getAttribute("monitorID").trim());
                for (Element graph : ImportMonitors.children(model, "Graph")) {
                    // A graph that cannot be stored makes the result false, but the other graphs
                    // of the file are still associated.
                    Long graphID = monitors.addGraph(graph, null);
                    if (graphID == null) {
                        done = false;
                    } else if (!isAssociated(monitorID, graphID) && dObj.getRow("STORAGEGRAPHS", new Criteria(new Column("STORAGEGRAPHS", "MONITORID"), monitorID, QueryConstants.EQUAL).and(new Criteria(new Column("STORAGEGRAPHS", "GRAPHID"), graphID, QueryConstants.EQUAL))) == null) {
                        Row row = new Row("STORAGEGRAPHS");
                        row.set("MONITORID", monitorID);
                        row.set("GRAPHID", graphID);
                        dObj.addRow(row);
                    }
                }
            }
            // All new rows are written in one add after the loop; an exception anywhere before
            // this loses every row of the file.
            DataAccess.add(dObj);
            return done;
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "StorageModelGraphHandler : storage monitors of " + fileName + " cannot be stored", e);
            return false;
        }
    }

    /**
     * A custom monitor added to a storage device template joins the custom storage monitor: its
     * row goes into the template's data object, written with the template, when it is not there.
     */
    public void checkAndAddCustomMonitorAssociation(DataObject devTypeDO, Object devTypeID, Long graphID, boolean isCustomMonitor) {
        // Only custom monitors with a stored graph join the custom storage monitor.
        if (!isCustomMonitor || graphID == null) {
            return;
        }
        try {
            if (isAssociated(CUSTOM_STORAGE_MONITOR, graphID)) {
                return;
            }
            // Any pending row for this graph counts as present, whatever its monitor.
            Iterator it = devTypeDO.getRows("STORAGEGRAPHS", new Criteria(new Column("STORAGEGRAPHS", "GRAPHID"), graphID, QueryConstants.EQUAL));
            if (it.hasNext()) {
                return;
            }
            Row row = new Row("STORAGEGRAPHS");
            row.set("MONITORID", CUSTOM_STORAGE_MONITOR);
            row.set("GRAPHID", graphID);
            // The row is only added to devTypeDO; it reaches the database when the caller writes
            // the template. A failure here is only logged, and the template is still written,
            // without the row.
            devTypeDO.addRow(row);
        } catch (Exception e) {
            OpManagerLogger.printErr(2, "StorageModelGraphHandler : custom monitor " + graphID + " of template " + devTypeID + " cannot join the storage monitors", e);
        }
    }
}
