package com.calvodex.opmanager.server.dependencymapping;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.opmanager.server.layer2.Layer2Constants;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Keeps the unified layer 2 map: the links of all layer 2 maps in one table
 * (UNIFIEDLAYER2MAPPING), each link once, with the map it was first found in. The uplink
 * dependencies pushed to the third party integrations (TPI) are read from it.
 * UNIFIEDMAPPROPERTIES records when the unified map was last built and whether the TPI side
 * changed since.
 */
public class UnifiedLayer2MapSchedule {

    /**
     * The only instance; its synchronized methods lock on it, so a full rebuild and a per-map
     * update never interleave.
     */
    private static final UnifiedLayer2MapSchedule INSTANCE = new UnifiedLayer2MapSchedule();

    static final String LAST_SYNC_TIME = "LASTSYNCTIME";
    static final String TPI_CHANGED = "TPICHANGED";

    public static UnifiedLayer2MapSchedule getInstance() {
        return INSTANCE;
    }

    /** Rebuilds the unified map from the links of every layer 2 map. */
    public synchronized void syncUnifiedLayer2Map() throws Exception {
        // The table is emptied first and the key set starts empty, so each link is kept once, with
        // the first map whose row comes back.
        DataAccess.delete(Layer2Constants.UNIFIEDLAYER2MAPPING, (Criteria) null);
        DataObject links = DataAccess.get(Layer2Constants.LAYER2NODELINKMAPPING, (Criteria) null);
        addLinks(links, new HashSet<String>());
        setProperty(LAST_SYNC_TIME, String.valueOf(System.currentTimeMillis()));
        // A full rebuild is the point at which the TPI side counts as unchanged again.
        setProperty(TPI_CHANGED, "false");
        OpManagerLogger.printLog(1, "UnifiedLayer2MapSchedule :: unified layer 2 map synced");
    }

    /**
     * Brings the links of one layer 2 map into the unified map after the map was rediscovered or,
     * when {@code isDeleted}, takes them out.
     */
    public synchronized void startUnifiedLayer2Mapping(long mapId, boolean isDeleted) throws Exception {
        DataAccess.delete(new Criteria(new Column(Layer2Constants.UNIFIEDLAYER2MAPPING, "MAPID"), mapId, QueryConstants.EQUAL));
        if (isDeleted) {
            // Links of the deleted map that other maps also hold come back from those maps.
            syncUnifiedLayer2Map();
            return;
        }
        // Keys of the links still held by other maps, so this map does not take them over.
        Set<String> known = new HashSet<String>();
        DataObject unified = DataAccess.get(Layer2Constants.UNIFIEDLAYER2MAPPING, (Criteria) null);
        Iterator<Row> it = unified.getRows(Layer2Constants.UNIFIEDLAYER2MAPPING);
        while (it.hasNext()) {
            Row row = it.next();
            known.add(linkKey(row.get("FROMNODEADDRESS"), row.get("ENDNODEADDRESS")));
        }
        DataObject links = DataAccess.get(Layer2Constants.LAYER2NODELINKMAPPING,
                new Criteria(new Column(Layer2Constants.LAYER2NODELINKMAPPING, "MAPID"), mapId, QueryConstants.EQUAL));
        // This map's new links go in first, under its own MAPID.
        addLinks(links, known);
        // Any link of another map that is not yet in the table is added too. The key set is
        // shared, so no link is added twice.
        addLinks(DataAccess.get(Layer2Constants.LAYER2NODELINKMAPPING, (Criteria) null), known);
        setProperty(LAST_SYNC_TIME, String.valueOf(System.currentTimeMillis()));
        OpManagerLogger.printLog(1, "UnifiedLayer2MapSchedule :: unified layer 2 map updated for the map " + mapId + (isDeleted ? " (deleted)" : ""));
    }

    /** Records that the devices synced to a TPI changed, so the next sync pushes the links again. */
    public void notifyToTPI() {
        try {
            setProperty(TPI_CHANGED, "true");
        } catch (Exception ex) {
            OpManagerLogger.printErr(1, "UnifiedLayer2MapSchedule :: Error while recording the TPI change", ex);
        }
    }

    /**
     * The known set is updated in place. Links without an end node are skipped, and the key keeps
     * direction, so A->B and B->A are separate links. All new rows are written in one add, and
     * nothing is written when there are none.
     */
    private void addLinks(DataObject links, Set<String> known) throws Exception {
        DataObject dObj = new WritableDataObject();
        Iterator<Row> it = links.getRows(Layer2Constants.LAYER2NODELINKMAPPING);
        while (it.hasNext()) {
            Row link = it.next();
            Object from = link.get("FROMNODEADDRESS");
            Object end = link.get("ENDNODEADDRESS");
            if (end == null || !known.add(linkKey(from, end))) {
                continue;
            }
            Row row = new Row(Layer2Constants.UNIFIEDLAYER2MAPPING);
            row.set("MAPID", link.get("MAPID"));
            row.set("FROMNODEADDRESS", from);
            row.set("ENDNODEADDRESS", end);
            dObj.addRow(row);
        }
        if (!dObj.isEmpty()) {
            DataAccess.add(dObj);
        }
    }

    private static String linkKey(Object from, Object end) {
        return from + "->" + end;
    }

    /**
     * Adds the row for the name on first use and updates it after that, so each property has one
     * row.
     */
    private void setProperty(String name, String value) throws Exception {
        Criteria crit = new Criteria(new Column(Layer2Constants.UNIFIEDMAPPROPERTIES, "PROPNAME"), name, QueryConstants.EQUAL);
        DataObject dObj = DataAccess.get(Layer2Constants.UNIFIEDMAPPROPERTIES, crit);
        Row row = dObj.getRow(Layer2Constants.UNIFIEDMAPPROPERTIES);
        if (row == null) {
            row = new Row(Layer2Constants.UNIFIEDMAPPROPERTIES);
            row.set("PROPNAME", name);
            row.set("PROPVALUE", value);
            dObj.addRow(row);
            DataAccess.add(dObj);
        } else {
            row.set("PROPVALUE", value);
            dObj.updateRow(row);
            DataAccess.update(dObj);
        }
    }
}
