/*
 * Stores and reads everything a layer-2 topology map keeps in the database: the map's
 * configuration and its subnet, credential, protocol and visual-property child rows, the
 * per-layout node coordinates, the raw discovery caches (CDP, LLDP, routes, ARP, FDB) grouped by
 * map and discovery level, and the diff rows recorded when a map's links change. A map is created
 * with addLayer2Configuration, which yields the generated MAPID; the add*(mapId, ..., dObj)
 * helpers then only stage child rows in a caller-owned DataObject that the caller persists.
 * Discovery results go through updateCacheToDO into a DataObject that addDOToDB writes under the
 * handler's lock. The getNextLevel* and get*Mapping readers turn those cache rows into next-hop
 * sets and link maps. MAC-to-IP resolution reads the per-map map in Layer2Cache, which
 * updateMacVsIpCacheToDO fills.
 */
package com.calvodex.opmanager.server.layer2;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.persistence.ActionInfo;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Process-wide singleton reached through getInstance; it holds no per-map state of its own, only
 * the lock used by addDOToDB.
 */
public class Layer2DBHandler {

    /**
     * Fair lock, so waiting threads take it in arrival order; only addDOToDB acquires it, so it
     * serializes those inserts and no other database call here.
     */
    private final ReentrantLock syncLock;

    /**
     * Volatile so a thread that sees a non-null reference in the unsynchronized first check also
     * sees a fully constructed handler.
     */
    private volatile static Layer2DBHandler dbHandler = null;

    /**
     * Double-checked lazy creation: the unsynchronized test skips locking once the instance
     * exists, and the second test inside the class lock stops two racing threads from each
     * building an instance.
     */
    public static Layer2DBHandler getInstance() {
        if (dbHandler == null) {
            synchronized (Layer2DBHandler.class) {
                dbHandler = dbHandler == null ? new Layer2DBHandler() : dbHandler;
            }
        }
        return dbHandler;
    }

    private Layer2DBHandler() {
        this.syncLock = new ReentrantLock(true);
    }

    /**
     * MAPID is never set here; it is read back from the DataObject that DataAccess.add returns, so
     * the value returned is the key the persistence layer generated for the new row. Callers pass
     * that id to the staging helpers below for the child tables.
     */
    public long addLayer2Configuration(String mapName, String seedDevice, int scheduleInterval, boolean autoDependency, boolean autoDiscovery) throws Exception {
        DataObject dObj = new WritableDataObject();
        Row configRow = new Row("LAYER2CONFIGURATION");
        configRow.set("MAPNAME", mapName);
        configRow.set("SEEDDEVICE", seedDevice);
        configRow.set("SCHEDULEINTERVAL", scheduleInterval);
        configRow.set("AUTODEPENDENCY", autoDependency);
        configRow.set("AUTODISCOVERY", autoDiscovery);
        // The creation time becomes the first LASTUPDATED, which performLayer2Updation later
        // stamps onto diff rows as their TIME.
        configRow.set("LASTUPDATED", System.currentTimeMillis());
        dObj.addRow(configRow);
        dObj = DataAccess.add(dObj);
        return (Long) dObj.getRow("LAYER2CONFIGURATION").get("MAPID");
    }

    public boolean addSubnetConfiguration(long mapId, String startIp, String endIp, String subnetMask, DataObject dObj) throws DataAccessException {
        String[] startIps = startIp.split(",");
        String[] endIps = endIp.split(",");
        for (int i = 0; i < startIps.length; i++) {
            Row l2SRow = new Row("LAYER2SUBNETCONFIGURATION");
            l2SRow.set("MAPID", mapId);
            l2SRow.set("STARTIP", startIps[i]);
            l2SRow.set("ENDIP", endIps[i]);
            l2SRow.set("SUBNETMASK", subnetMask);
            dObj.addRow(l2SRow);
        }
        return true;
    }

    /**
     * Returns false without staging anything when the set is null or empty or when none of the
     * names match a CredentialManager row. Names with no matching row are dropped silently,
     * because the IN lookup only returns the credentials that exist.
     */
    public boolean addCredentialMap(long mapId, Set<String> credSet, DataObject dObj) throws DataAccessException {
        if (credSet == null || credSet.isEmpty()) {
            return false;
        }
        Object[] credentialArray = credSet.toArray();
        List credentialIds = getCredentialIds(credentialArray);
        if (credentialIds == null) {
            return false;
        }
        Iterator ite = credentialIds.iterator();
        while (ite.hasNext()) {
            Row l2SRow = new Row("LAYER2CREDENTIALMAP");
            l2SRow.set("MAPID", mapId);
            l2SRow.set("CREDENTIALID", (Long) ite.next());
            dObj.addRow(l2SRow);
        }
        return true;
    }

    /**
     * Each comma-separated token must be an integer with no surrounding spaces: "1,2" stages
     * PROTOCOL 1 and PROTOCOL 2, while "1, 2" throws NumberFormatException on " 2".
     * StringTokenizer skips empty tokens, so "1,,2" also gives two rows. A null or blank string
     * returns false and stages nothing.
     */
    public boolean addDiscoveryProtocolMapping(long mapId, String discoveryProtocols, DataObject dObj) throws DataAccessException {
        if (discoveryProtocols == null || discoveryProtocols.trim().equals("")) {
            return false;
        }
        StringTokenizer strTok = new StringTokenizer(discoveryProtocols, ",");
        while (strTok.hasMoreElements()) {
            Row l2ProtRow = new Row("LAYER2PROTOCOLMAPPING");
            l2ProtRow.set("MAPID", mapId);
            l2ProtRow.set("PROTOCOL", new Integer(strTok.nextElement().toString()));
            dObj.addRow(l2ProtRow);
        }
        return true;
    }

    /**
     * Deletes only the LAYER2CONFIGURATION row matching the id; the call itself names no other
     * table.
     */
    public void deleteLayer2Map(long mapId) throws DataAccessException {
        DataAccess.delete("LAYER2CONFIGURATION", new Criteria(new Column("LAYER2CONFIGURATION", "MAPID"), mapId, QueryConstants.EQUAL));
    }

    /**
     * Array form of the delete: one IN criteria removes all listed maps in a single call.
     */
    public void deleteLayer2Map(Long[] mapIdArr) throws DataAccessException {
        DataAccess.delete("LAYER2CONFIGURATION", new Criteria(new Column("LAYER2CONFIGURATION", "MAPID"), mapIdArr, QueryConstants.IN));
    }

    /**
     * Staged defaults for a new map; only LAYOUT and the columns updateVisualProps writes for that
     * layout change later.
     */
    public boolean addDefaultVisualProps(long mapId, DataObject dObj) throws DataAccessException {
        Row visualRow = new Row("LAYER2VISUALPROPS");
        visualRow.set("MAPID", mapId);
        visualRow.set("LAYOUT", "RadialTree");
        visualRow.set("RADIALRADIUS", 200);
        visualRow.set("BALLOONRADIUS", 80);
        visualRow.set("ORIENTATION", "TopToBottom");
        visualRow.set("DEPTHSPACE", 70);
        visualRow.set("SIBLINGSPACE", 80);
        visualRow.set("SUBTREESPACE", 60);
        dObj.addRow(visualRow);
        return true;
    }

    /**
     * Matches on MAPNAME, not MAPID, so every configuration row with that name gets the new
     * timestamp.
     */
    public boolean updateLayer2Configuration(String mapName, Long updatedTime) throws DataAccessException {
        UpdateQuery updateQuery = new UpdateQueryImpl("LAYER2CONFIGURATION");
        updateQuery.setCriteria(new Criteria(new Column("LAYER2CONFIGURATION", "MAPNAME"), mapName, QueryConstants.EQUAL));
        updateQuery.setUpdateColumn("LASTUPDATED", updatedTime);
        DataAccess.update(updateQuery);
        return true;
    }

    /**
     * Loads all rows of the given layout table for the map once, edits them in memory, then writes
     * them back with one update. Each coordinate is rounded to two decimals HALF_UP before
     * storing: "12.345" becomes 12.35 and "12.344" becomes 12.34. Nodes with no stored row are
     * skipped, not inserted. Every entry needs xVal and yVal, since a missing property makes the
     * BigDecimal constructor throw.
     */
    public boolean updateLayoutEntries(long mapId, String tableName, Map<String, Properties> coordinates) throws DataAccessException {
        DataObject dObj = DataAccess.get(tableName, new Criteria(new Column(tableName, "MAPID"), mapId, QueryConstants.EQUAL));
        for (String endNode : coordinates.keySet()) {
            Properties props = coordinates.get(endNode);
            BigDecimal x = new BigDecimal(props.getProperty("xVal"));
            BigDecimal y = new BigDecimal(props.getProperty("yVal"));
            double xVal = x.setScale(2, RoundingMode.HALF_UP).doubleValue();
            double yVal = y.setScale(2, RoundingMode.HALF_UP).doubleValue();
            // All rows of this map for the end node get the same position, so duplicate rows stay
            // in step.
            Iterator<Row> itr = dObj.getRows(tableName, new Criteria(new Column(tableName, "ENDNODEADDRESS"), endNode, QueryConstants.EQUAL));
            while (itr.hasNext()) {
                Row row = itr.next();
                row.set("XVALUE", xVal);
                row.set("YVALUE", yVal);
                dObj.updateRow(row);
            }
        }
        DataAccess.update(dObj);
        return true;
    }

    /**
     * Mutates the Properties objects inside devList and returns that same list. One IN query
     * fetches the icons for all listed device types, and each device gets "/" plus its type's
     * ICONNAME or "/pc.png" when its type has no DEVICEPACKAGE row. If two rows share a
     * DEVICETYPE, the one iterated last wins.
     */
    public List getDeviceIcon(List<Properties> devList, List devType) throws DataAccessException {
        Map iconMap = new HashMap();
        String[] devTypeArr = new String[devType.size()];
        devType.toArray(devTypeArr);
        DataObject dObj = DataAccess.get("DEVICEPACKAGE", new Criteria(new Column("DEVICEPACKAGE", "DEVICETYPE"), devTypeArr, QueryConstants.IN));
        Iterator<Row> itr = dObj.getRows("DEVICEPACKAGE");
        while (itr.hasNext()) {
            Row row = itr.next();
            iconMap.put((String) row.get("DEVICETYPE"), "/" + (String) row.get("ICONNAME"));
        }
        for (Properties devProp : devList) {
            String type = devProp.getProperty("type");
            if (iconMap.containsKey(type)) {
                devProp.setProperty("iconName", (String) iconMap.get(type));
            } else {
                devProp.setProperty("iconName", "/pc.png");
            }
        }

        return devList;
    }

    /**
     * In update mode the coordinates are written over existing rows and returned unchanged.
     * Otherwise only link destinations with no stored row are inserted, and for destinations
     * already stored, the caller's map entry is replaced by the stored position. So the returned
     * map shows stored positions for known nodes and the caller's positions for new ones, while
     * the stored rows of new nodes get the offset. coordinates must hold an entry for every new
     * destination in respList's "linkProperties".
     */
    public Map addEntriesinDB(long mapId, Map<String, List> respList, String tableName, Map<String, Properties> coordinates, boolean isUpdate) throws DataAccessException {
        if (isUpdate) {
            updateLayoutEntries(mapId, tableName, coordinates);
            return coordinates;
        }

        // Read before any insert, so nodes added in this call are judged against the layout as it
        // stood on entry.
        Map existingCoordinates = getCoordinatesFromDB(mapId, tableName);

        DataObject dObj = new WritableDataObject();
        List<Properties> linkProp = respList.get("linkProperties");
        for (Properties link : linkProp) {
            String endNode = link.getProperty("destination");
            // True when the map has no stored layout yet or this destination has no stored row;
            // those links become new rows.
            if ((existingCoordinates == null || existingCoordinates.isEmpty() || !existingCoordinates.containsKey(endNode))) {

                Row newRow = new Row(tableName);
                newRow.set("MAPID", mapId);
                // An empty source marks a link hanging off the seed, stored under the literal
                // "Seed Device".
                newRow.set("FROMNODEADDRESS", "".equals(link.getProperty("source")) ? "Seed Device" : link.getProperty("source"));
                newRow.set("ENDNODEADDRESS", endNode);

                // Same two-decimal HALF_UP rounding as updateLayoutEntries. With an existing
                // layout, "100.004" and "50" are stored as 125.0 and 75.0.
                BigDecimal x = new BigDecimal(coordinates.get(endNode).getProperty("xVal"));
                BigDecimal y = new BigDecimal(coordinates.get(endNode).getProperty("yVal"));
                double xVal = x.setScale(2, RoundingMode.HALF_UP).doubleValue();
                double yVal = y.setScale(2, RoundingMode.HALF_UP).doubleValue();
                // Newly added nodes are offset when the map already has a layout
                newRow.set("XVALUE", (existingCoordinates == null || existingCoordinates.isEmpty()) ? xVal : xVal + 25);
                newRow.set("YVALUE", (existingCoordinates == null || existingCoordinates.isEmpty()) ? yVal : yVal + 25);

                dObj.addRow(newRow);

            } else if ((existingCoordinates != null || !existingCoordinates.isEmpty())) {

                // Known nodes keep their stored position, so the caller receives the layout the
                // user already has instead of the freshly computed one.
                if (existingCoordinates.containsKey(endNode)) {
                    coordinates.put(endNode, (Properties) existingCoordinates.get(endNode));
                }
            }
        }
        // Skips the insert when every destination was already stored.
        if (!dObj.isEmpty()) {
            DataAccess.add(dObj);
        }
        return coordinates;

    }

    /**
     * Builds an end-node-address to Properties map with xVal and yVal as strings. The values are
     * made by string concatenation, so a null column becomes the text "null". If a map holds two
     * rows for one address, the later row overwrites the earlier. An unknown map gives an empty
     * map, not null.
     */
    public Map getCoordinatesFromDB(long mapId, String tableName) throws DataAccessException {
        Map coordinates = new HashMap();
        DataObject dObj = DataAccess.get(tableName, new Criteria(new Column(tableName, "MAPID"), mapId, QueryConstants.EQUAL));
        Iterator<Row> itr = dObj.getRows(tableName);
        while (itr.hasNext()) {
            Row row = itr.next();
            Properties props = new Properties();
            props.setProperty("xVal", row.get("XVALUE") + "");
            props.setProperty("yVal", row.get("YVALUE") + "");
            coordinates.put((String) row.get("ENDNODEADDRESS"), props);
        }
        return coordinates;
    }

    /**
     * LAYOUT is always written, defaulting to "RadialTree". Only the sizing columns of the chosen
     * layout are updated, and absent properties use the shown defaults, so for "BalloonTree" with
     * no balloonRadius the column becomes 80 and RADIALRADIUS keeps its stored value. Any other
     * layout name writes only LAYOUT. A non-numeric size throws NumberFormatException before the
     * update runs.
     */
    public boolean updateVisualProps(long mapId, Properties visualProps) throws DataAccessException {
        Criteria crit = new Criteria(new Column("LAYER2VISUALPROPS", "MAPID"), mapId, QueryConstants.EQUAL);
        UpdateQuery updateQuery = new UpdateQueryImpl("LAYER2VISUALPROPS");
        updateQuery.setCriteria(crit);
        String layOut = visualProps.getProperty("layOut", "RadialTree");
        updateQuery.setUpdateColumn("LAYOUT", layOut);
        if (layOut.equals("RadialTree")) {
            updateQuery.setUpdateColumn("RADIALRADIUS", Integer.parseInt(visualProps.getProperty("radialRadius", "200")));
        } else if (layOut.equals("BalloonTree")) {
            updateQuery.setUpdateColumn("BALLOONRADIUS", Integer.parseInt(visualProps.getProperty("balloonRadius", "80")));
        } else if (layOut.equals("NodeLink")) {
            updateQuery.setUpdateColumn("ORIENTATION", visualProps.getProperty("orientation", "LeftToRight"));
            updateQuery.setUpdateColumn("DEPTHSPACE", Integer.parseInt(visualProps.getProperty("depthSpace", "70")));
            updateQuery.setUpdateColumn("SIBLINGSPACE", Integer.parseInt(visualProps.getProperty("siblingSpace", "80")));
            updateQuery.setUpdateColumn("SUBTREESPACE", Integer.parseInt(visualProps.getProperty("subtreeSpace", "60")));
        }
        DataAccess.update(updateQuery);
        return true;
    }

    /**
     * The column name is passed straight into the update, so it must be an existing
     * LAYER2VISUALPROPS column.
     */
    public boolean updateLayer2Zoom(long mapId, String columnName, Double zoomVal) throws DataAccessException {
        Criteria crit = new Criteria(new Column("LAYER2VISUALPROPS", "MAPID"), mapId, QueryConstants.EQUAL);
        UpdateQuery updateQuery = new UpdateQueryImpl("LAYER2VISUALPROPS");
        updateQuery.setCriteria(crit);
        updateQuery.setUpdateColumn(columnName, zoomVal);
        DataAccess.update(updateQuery);
        return true;
    }

    /**
     * Returns the visual-props rows for the map, or an empty DataObject when the map has none.
     */
    public DataObject getVisualProps(long mapId) throws DataAccessException {
        SelectQuery sq = new SelectQueryImpl(new Table("LAYER2VISUALPROPS"));
        sq.addSelectColumn(new Column("LAYER2VISUALPROPS", "*"));
        Criteria crit = new Criteria(new Column("LAYER2VISUALPROPS", "MAPID"), mapId, QueryConstants.EQUAL);
        sq.setCriteria(crit);
        return DataAccess.get(sq);
    }

    /**
     * The inner join on MAPNAME pulls in the subnet rows of the named map, and deleting them from
     * the fetched DataObject followed by DataAccess.update turns them into database deletes. A map
     * with no subnet rows yields an empty DataObject and nothing is removed.
     */
    public void deleteSubnetConfiguration(String mapName) throws DataAccessException {
        SelectQuery sq = new SelectQueryImpl(new Table("LAYER2CONFIGURATION"));
        sq.addSelectColumn(new Column("LAYER2SUBNETCONFIGURATION", "*"));
        sq.addJoin(new Join("LAYER2CONFIGURATION", "LAYER2SUBNETCONFIGURATION", new String[]{"MAPID"}, new String[]{"MAPID"}, Join.INNER_JOIN));
        sq.setCriteria(new Criteria(new Column("LAYER2CONFIGURATION", "MAPNAME"), mapName.trim(), QueryConstants.EQUAL));
        DataObject dObj = DataAccess.get(sq);
        dObj.deleteRows("LAYER2SUBNETCONFIGURATION", (Criteria) null);
        DataAccess.update(dObj);
    }

    // Handling only the existing fields
    public int editLayer2Map(String mapName, String seedDevice, String scheduleInterval, String startAddr, String endAddr, String subnetMask, String discoveryProtocols, Set<String> credSet, Boolean autoDependency, Boolean autoDiscovery) throws DataAccessException {
        // Subnet rows are deleted in the database before the full configuration is read, so the
        // LEFT JOIN in getCompleteL2Configuration returns none of them and the ranges passed here
        // replace the old ones. The other INNER JOINs require the map to have at least one
        // credential mapping, a visual-props row and a protocol mapping; without them the lookup
        // yields no LAYER2CONFIGURATION row. A null argument leaves that field as stored. This
        // step commits on its own, separately from the final update, and the result is always 1.
        deleteSubnetConfiguration(mapName);
        DataObject dObj = getCompleteL2Configuration(mapName);
        Row confRow = dObj.getRow("LAYER2CONFIGURATION");
        Long mapId = (Long) confRow.get("MAPID");
        subnetMask = (subnetMask == null) ? "255.255.255.0" : subnetMask;
        if (startAddr != null && endAddr != null) {
            addSubnetConfiguration(mapId, startAddr, endAddr, subnetMask, dObj);
        }
        if (discoveryProtocols != null) {
            // Any non-null protocol string replaces every stored protocol row for the map, using
            // the same integer parsing rules as addDiscoveryProtocolMapping.
            dObj.deleteRows("LAYER2PROTOCOLMAPPING", (Criteria) null);
            StringTokenizer strTok = new StringTokenizer(discoveryProtocols, ",");
            while (strTok.hasMoreElements()) {
                Row l2ProtRow = new Row("LAYER2PROTOCOLMAPPING");
                l2ProtRow.set("MAPID", mapId);
                l2ProtRow.set("PROTOCOL", new Integer(strTok.nextElement().toString()));
                dObj.addRow(l2ProtRow);
            }
        }
        if (scheduleInterval != null) {
            // The interval arrives as text and is parsed here, so a non-numeric value throws
            // before anything else is written.
            confRow.set("SCHEDULEINTERVAL", Integer.parseInt(scheduleInterval));
        }
        if (autoDependency != null) {
            confRow.set("AUTODEPENDENCY", autoDependency);
        }
        if (autoDiscovery != null) {
            confRow.set("AUTODISCOVERY", autoDiscovery);
        }
        dObj.updateRow(confRow);
        // Credentials are replaced only when at least one given name resolves to an id; otherwise
        // the stored mappings remain.
        if (credSet != null && !credSet.isEmpty()) {
            List credentialIds = getCredentialIds(credSet.toArray());
            if (credentialIds != null) {
                dObj.deleteRows("LAYER2CREDENTIALMAP", new Criteria(new Column("LAYER2CREDENTIALMAP", "MAPID"), mapId, QueryConstants.EQUAL));
                Iterator ite = credentialIds.iterator();
                while (ite.hasNext()) {
                    Row l2SRow = new Row("LAYER2CREDENTIALMAP");
                    l2SRow.set("MAPID", mapId);
                    l2SRow.set("CREDENTIALID", (Long) ite.next());
                    dObj.addRow(l2SRow);
                }
            }
        }
        // One update writes the new subnet rows, the protocol replacement, the configuration
        // changes and the credential replacement together.
        DataAccess.update(dObj);

        return 1;
    }

    // Clone of getLayer2Configuration to get all tables join
    public DataObject getCompleteL2Configuration(String mapName) {
        // Returns every table tied to the named map in one DataObject, joined as listed above. The
        // name is trimmed before matching. On failure the exception is logged and null returned,
        // so callers must handle null as well as empty.
        try {
            SelectQuery sq = new SelectQueryImpl(new Table("LAYER2CONFIGURATION"));
            sq.addSelectColumn(new Column("LAYER2CONFIGURATION", "*"));
            sq.addSelectColumn(new Column("LAYER2CREDENTIALMAP", "*"));
            sq.addSelectColumn(new Column("LAYER2SUBNETCONFIGURATION", "*"));
            sq.addSelectColumn(new Column("LAYER2VISUALPROPS", "*"));
            sq.addSelectColumn(new Column("LAYER2PROTOCOLMAPPING", "*"));
            sq.addSelectColumn(new Column("CredentialManager", "*"));
            sq.addJoin(new Join("LAYER2CONFIGURATION", "LAYER2CREDENTIALMAP", new String[]{"MAPID"}, new String[]{"MAPID"}, Join.INNER_JOIN));
            sq.addJoin(new Join("LAYER2CONFIGURATION", "LAYER2SUBNETCONFIGURATION", new String[]{"MAPID"}, new String[]{"MAPID"}, Join.LEFT_JOIN));
            sq.addJoin(new Join("LAYER2CONFIGURATION", "LAYER2VISUALPROPS", new String[]{"MAPID"}, new String[]{"MAPID"}, Join.INNER_JOIN));
            sq.addJoin(new Join("LAYER2CONFIGURATION", "LAYER2PROTOCOLMAPPING", new String[]{"MAPID"}, new String[]{"MAPID"}, Join.INNER_JOIN));
            sq.addJoin(new Join("LAYER2CREDENTIALMAP", "CredentialManager", new String[]{"CREDENTIALID"}, new String[]{"CREDENTIALID"}, Join.INNER_JOIN));
            sq.setCriteria(new Criteria(new Column("LAYER2CONFIGURATION", "MAPNAME"), mapName.trim(), QueryConstants.EQUAL));
            return DataAccess.get(sq);
        } catch (Exception ex) {
            OpManagerLogger.printErr(1, "Layer2DBHandler: Exception Occurred while getting complete layer2 DO", ex);
            return null;
        }
    }

    /**
     * Summarizes every map as a HashMap with mapId, mapName, scheduleInterval and lastUpdated, in
     * the order the rows are iterated.
     */
    public List<Map> getAllLayer2Configuration() throws Exception {
        SelectQuery sq = new SelectQueryImpl(new Table("LAYER2CONFIGURATION"));
        sq.addSelectColumn(new Column("LAYER2CONFIGURATION", "*"));
        DataObject dObj = DataAccess.get(sq);
        if (dObj == null) {
            return null;
        }
        List<Map> l2List = new ArrayList<Map>();
        Iterator<Row> ite = dObj.getRows("LAYER2CONFIGURATION");
        while (ite.hasNext()) {
            Row lRow = ite.next();
            Map l2Map = new HashMap();
            l2Map.put("mapId", lRow.get("MAPID"));
            l2Map.put("mapName", lRow.get("MAPNAME"));
            l2Map.put("scheduleInterval", lRow.get("SCHEDULEINTERVAL"));
            l2Map.put("lastUpdated", lRow.get("LASTUPDATED"));
            l2List.add(l2Map);
        }
        return l2List;
    }

    /**
     * Reads the map's credential rows together with their v1/v2 and v3 detail rows. The detail
     * tables are LEFT JOINed so each credential needs only its own kind, while the credential-map
     * table is INNER JOINed so only credentials tied to mapId appear. The type criteria (either
     * SNMP type) is ANDed with the map criteria. On error it logs and returns null.
     */
    public DataObject getCredentialDO(long mapId) {
        try {
            SelectQuery sq = new SelectQueryImpl(new Table("CredentialManager"));
            sq.addSelectColumn(new Column("CredentialManager", "*"));
            sq.addSelectColumn(new Column("SnmpCredentialDetails", "*"));
            sq.addSelectColumn(new Column("SNMPV3CREDENTIALDETAILS", "*"));
            sq.addSelectColumn(new Column("LAYER2CREDENTIALMAP", "*"));
            sq.addJoin(new Join("CredentialManager", "SnmpCredentialDetails", new String[]{"CREDENTIALID"}, new String[]{"CREDENTIALID"}, Join.LEFT_JOIN));
            sq.addJoin(new Join("CredentialManager", "SNMPV3CREDENTIALDETAILS", new String[]{"CREDENTIALID"}, new String[]{"CREDENTIALID"}, Join.LEFT_JOIN));
            sq.addJoin(new Join("CredentialManager", "LAYER2CREDENTIALMAP", new String[]{"CREDENTIALID"}, new String[]{"CREDENTIALID"}, Join.INNER_JOIN));
            Criteria typeCriteria = new Criteria(new Column("CredentialManager", "TYPE"), "SNMP v1/v2", QueryConstants.LIKE).or(new Column("CredentialManager", "TYPE"), "SNMP v3", QueryConstants.LIKE);
            Criteria mapCriteria = new Criteria(new Column("LAYER2CREDENTIALMAP", "MAPID"), mapId, QueryConstants.EQUAL);
            Criteria finalSnmpCriteria = typeCriteria.and(mapCriteria);
            sq.setCriteria(finalSnmpCriteria);
            return DataAccess.get(sq);
        } catch (Exception ex) {
            OpManagerLogger.printErr(1, "Layer2DBHandler: Exception Occurred while getting Snmp Credential DO", ex);
            return null;
        }
    }

    /**
     * Collects the CREDENTIALNAME of each credential the map uses, in row order; an empty result
     * gives an empty list.
     */
    public List<String> getCredentialArray(long mapId) throws DataAccessException {
        DataObject dObj = getCredentialDO(mapId);
        List credList = new ArrayList();
        if (!dObj.isEmpty()) {
            Iterator<Row> itr = dObj.getRows("CredentialManager");
            while (itr.hasNext()) {
                Row cRow = itr.next();
                credList.add(cRow.get("CREDENTIALNAME"));
            }
        }
        return credList;
    }

    /**
     * -1 means no map has that name, which is also logged; otherwise the MAPID of the matched
     * configuration row.
     */
    public long getMapId(String mapName) throws DataAccessException {
        DataObject dObj = getLayer2Configuration(mapName);
        if (dObj != null && !dObj.isEmpty()) {
            return (Long) dObj.getRow("LAYER2CONFIGURATION").get("MAPID");
        }
        OpManagerLogger.printLog(1, "Layer2DBHandler: Unknown MapName::::" + mapName);
        return -1;
    }

    /**
     * The name is trimmed before the lookup, so "  core " matches a map stored as "core".
     */
    public DataObject getLayer2Configuration(String mapName) throws DataAccessException {
        SelectQuery sq = new SelectQueryImpl(new Table("LAYER2CONFIGURATION"));
        sq.addSelectColumn(new Column("LAYER2CONFIGURATION", "*"));
        Criteria mapCriteria = new Criteria(new Column("LAYER2CONFIGURATION", "MAPNAME"), mapName.trim(), QueryConstants.EQUAL);
        sq.setCriteria(mapCriteria);
        return DataAccess.get(sq);
    }

    public DataObject getLayer2Configuration(long mapId) throws DataAccessException {
        SelectQuery sq = new SelectQueryImpl(new Table("LAYER2CONFIGURATION"));
        sq.addSelectColumn(new Column("LAYER2CONFIGURATION", "*"));
        Criteria mapCriteria = new Criteria(new Column("LAYER2CONFIGURATION", "MAPID"), mapId, QueryConstants.EQUAL);
        sq.setCriteria(mapCriteria);
        return DataAccess.get(sq);
    }

    /**
     * Expects the map to exist, because the configuration row is read without checking for an
     * empty result.
     */
    public String getSeedDevice(long mapId) throws Exception {
        SelectQuery sq = new SelectQueryImpl(new Table("LAYER2CONFIGURATION"));
        sq.addSelectColumn(new Column("LAYER2CONFIGURATION", "*"));
        Criteria crit = new Criteria(new Column("LAYER2CONFIGURATION", "MAPID"), mapId, QueryConstants.EQUAL);
        sq.setCriteria(crit);
        DataObject dObj = DataAccess.get(sq);
        return (String) dObj.getRow("LAYER2CONFIGURATION").get("SEEDDEVICE");
    }

    /**
     * Returns an empty map when the name matches nothing; the keys are the same as in the id
     * overload below.
     */
    public Map getLayer2ConfigurationProps(String mapName) throws Exception {
        DataObject dObj = getLayer2Configuration(mapName);
        Map configProps = new HashMap();
        if (dObj != null && !dObj.isEmpty()) {
            Row configRow = dObj.getRow("LAYER2CONFIGURATION");
            configProps.put("mapId", configRow.get("MAPID"));
            configProps.put("mapName", configRow.get("MAPNAME"));
            configProps.put("seedDevice", configRow.get("SEEDDEVICE"));
            configProps.put("scheduleInterval", configRow.get("SCHEDULEINTERVAL"));
            configProps.put("autoDependency", configRow.get("AUTODEPENDENCY"));
            configProps.put("autoDiscovery", configRow.get("AUTODISCOVERY"));
        }
        return configProps;
    }

    /**
     * Same key set as the name overload, looked up by MAPID.
     */
    public Map getLayer2ConfigurationProps(long mapId) throws Exception {
        DataObject dObj = getLayer2Configuration(mapId);
        Map configProps = new HashMap();
        if (dObj != null && !dObj.isEmpty()) {
            Row configRow = dObj.getRow("LAYER2CONFIGURATION");
            configProps.put("mapId", configRow.get("MAPID"));
            configProps.put("mapName", configRow.get("MAPNAME"));
            configProps.put("seedDevice", configRow.get("SEEDDEVICE"));
            configProps.put("scheduleInterval", configRow.get("SCHEDULEINTERVAL"));
            configProps.put("autoDependency", configRow.get("AUTODEPENDENCY"));
            configProps.put("autoDiscovery", configRow.get("AUTODISCOVERY"));
        }
        return configProps;
    }

    /**
     * All diff rows of the map stamped with its latest TIME; null when the map has no diff rows.
     */
    public DataObject getLatestDiff(long mapId) throws DataAccessException {
        long maxTime = getMaxTimeInDiff(mapId);
        if (maxTime == -1) {
            return null;
        }
        SelectQuery sq = new SelectQueryImpl(new Table("LAYER2DIFFMAPPING"));
        sq.addSelectColumn(new Column("LAYER2DIFFMAPPING", "*"));
        Criteria crit = new Criteria(new Column("LAYER2DIFFMAPPING", "MAPID"), mapId, QueryConstants.EQUAL).and(new Criteria(new Column("LAYER2DIFFMAPPING", "TIME"), maxTime, QueryConstants.EQUAL));
        sq.setCriteria(crit);
        return DataAccess.get(sq);
    }

    /**
     * Runs MAX(TIME) directly through RelationalAPI on its own connection, which the finally block
     * always closes together with the DataSet. MAX over no rows yields null, leaving -1, and any
     * failure is logged and also gives -1, so callers cannot tell the two cases apart.
     */
    public long getMaxTimeInDiff(long mapId) throws DataAccessException {
        long maxTime = -1;
        DataSet ds = null;
        Connection conn = null;
        try {
            SelectQuery sq = new SelectQueryImpl(new Table("LAYER2DIFFMAPPING"));
            Column clmn = new Column("LAYER2DIFFMAPPING", "TIME").maximum();
            clmn.setColumnAlias("MAXTIME");
            sq.addSelectColumn(clmn);
            Criteria crit = new Criteria(new Column("LAYER2DIFFMAPPING", "MAPID"), mapId, QueryConstants.EQUAL);
            sq.setCriteria(crit);
            RelationalAPI relAPI = RelationalAPI.getInstance();
            conn = relAPI.getConnection();
            ds = relAPI.executeQuery(sq, conn);
            if (ds.next()) {
                Object maxVal = ds.getValue("MAXTIME");
                if (maxVal != null) {
                    maxTime = java.lang.Long.parseLong(maxVal.toString());
                }
            }
        } catch (Exception ex) {
            OpManagerLogger.printErr(1, "Layer2DBHandler: Exception Occurred While Getting MaxTime in DiffMapping::::" + mapId, ex);
        } finally {
            try {
                if (ds != null) {
                    ds.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return maxTime;
    }

    /**
     * An unknown name gives id -1, so the lookup then runs for MAPID -1.
     */
    public long getMaxTimeInDiff(String mapName) throws DataAccessException {
        return getMaxTimeInDiff(getMapId(mapName));
    }
    
    /**
     * Returns the distinct addresses, both ends, of the ACTION 1 diff rows from the latest diff
     * time, or null when there are none. The set removes repeats, so a node on several such links
     * appears once, and the list order is not defined.
     */
    public List<String> getDevicesToDiscover(long mapId) throws DataAccessException {
        DataObject dObj = getLatestDiff(mapId);
        if (dObj == null || dObj.isEmpty()) {
            return null;
        }
        long time = (Long) dObj.getRow("LAYER2DIFFMAPPING").get("TIME");
        SelectQuery sq = new SelectQueryImpl(new Table("LAYER2DIFFMAPPING"));
        sq.addSelectColumn(new Column("LAYER2DIFFMAPPING", "*"));
        Criteria crit = new Criteria(new Column("LAYER2DIFFMAPPING", "MAPID"), mapId, QueryConstants.EQUAL).and(new Criteria(new Column("LAYER2DIFFMAPPING", "TIME"), time, QueryConstants.EQUAL)).and(new Criteria(new Column("LAYER2DIFFMAPPING", "ACTION"), 1, QueryConstants.EQUAL));
        sq.setCriteria(crit);
        dObj = DataAccess.get(sq);
        if (dObj == null || dObj.isEmpty()) {
            return null;
        }
        Set<String> deviceSet = new HashSet<String>();
        Iterator<Row> ite = dObj.getRows("LAYER2DIFFMAPPING");
        while (ite.hasNext()) {
            Row insertRow = ite.next();
            deviceSet.add((String) insertRow.get("ENDNODEADDRESS"));
            deviceSet.add((String) insertRow.get("FROMNODEADDRESS"));
        }
        List<String> deviceList = new ArrayList<String>();
        deviceList.addAll(deviceSet);
        return deviceList;
    }

    /**
     * Resolves credential names to CREDENTIALID values with one IN query; null when none match,
     * otherwise only the ids of the names that exist.
     */
    public List getCredentialIds(Object[] credentialArray) throws DataAccessException {
        SelectQuery sq = new SelectQueryImpl(new Table("CredentialManager"));
        sq.addSelectColumn(new Column("CredentialManager", "*"));
        Criteria crit = new Criteria(new Column("CredentialManager", "CREDENTIALNAME"), credentialArray, QueryConstants.IN);
        sq.setCriteria(crit);
        DataObject dObj = DataAccess.get(sq);
        if (dObj == null || dObj.isEmpty()) {
            return null;
        }
        List credIdSet = new ArrayList();
        Iterator<Row> ite = dObj.getRows("CredentialManager");
        while (ite.hasNext()) {
            credIdSet.add(ite.next().get("CREDENTIALID"));
        }
        return credIdSet;
    }

    /**
     * Loads the named credentials with their v1/v2 or v3 details through LEFT JOINs, filtered by
     * type and by name. On any error it logs and returns null.
     */
    public DataObject getSnmpCredentialDO(String[] credNames) {
        try {
            SelectQuery sq = new SelectQueryImpl(new Table("CredentialManager"));
            sq.addSelectColumn(new Column("CredentialManager", "*"));
            sq.addSelectColumn(new Column("SnmpCredentialDetails", "*"));
            sq.addSelectColumn(new Column("SNMPV3CREDENTIALDETAILS", "*"));
            sq.addJoin(new Join("CredentialManager", "SnmpCredentialDetails", new String[]{"CREDENTIALID"}, new String[]{"CREDENTIALID"}, Join.LEFT_JOIN));
            sq.addJoin(new Join("CredentialManager", "SNMPV3CREDENTIALDETAILS", new String[]{"CREDENTIALID"}, new String[]{"CREDENTIALID"}, Join.LEFT_JOIN));
            Criteria typeCriteria = new Criteria(new Column("CredentialManager", "TYPE"), "SNMP v1/v2", QueryConstants.LIKE).or(new Column("CredentialManager", "TYPE"), "SNMP v3", QueryConstants.LIKE).and(new Column("CredentialManager", "CREDENTIALNAME"), credNames, QueryConstants.IN);
            sq.setCriteria(typeCriteria);
            return DataAccess.get(sq);
        } catch (Exception ex) {
            OpManagerLogger.printErr(1, "Layer2DBHandler: Exception Occurred while getting Snmp Credential DO", ex);
            return null;
        }
    }

    /**
     * Clears the map's rows from the seven discovery cache tables, each in its own delete call.
     */
    public void deleteLayer2Entries(long mapId) throws DataAccessException {
        DataAccess.delete("LAYER2ROUTINGTABLE", new Criteria(new Column("LAYER2ROUTINGTABLE", "MAPID"), mapId, QueryConstants.EQUAL));
        DataAccess.delete("ROUTERINTERFACETABLE", new Criteria(new Column("ROUTERINTERFACETABLE", "MAPID"), mapId, QueryConstants.EQUAL));
        DataAccess.delete("DTPFDBTABLE", new Criteria(new Column("DTPFDBTABLE", "MAPID"), mapId, QueryConstants.EQUAL));
        DataAccess.delete("SWITCHARPCACHE", new Criteria(new Column("SWITCHARPCACHE", "MAPID"), mapId, QueryConstants.EQUAL));
        DataAccess.delete("ROUTERARPCACHE", new Criteria(new Column("ROUTERARPCACHE", "MAPID"), mapId, QueryConstants.EQUAL));
        DataAccess.delete("CDPCACHE", new Criteria(new Column("CDPCACHE", "MAPID"), mapId, QueryConstants.EQUAL));
        DataAccess.delete("LLDPCACHE", new Criteria(new Column("LLDPCACHE", "MAPID"), mapId, QueryConstants.EQUAL));
    }

    /**
     * Loads the map's stored configuration, mapping and device props into dObj and clones it into
     * updateDO. When l2MapDO has rows, the stored mapping and device-props rows are deleted and
     * the new ones merged in. The diff of l2MapDO against the stored state becomes
     * LAYER2DIFFMAPPING rows via getUpdateDiffTable, and everything, with a fresh LASTUPDATED, is
     * written in one update. Afterwards the ACTION 3 diff rows from this run, read by the old
     * timestamp, supply end nodes whose rows are deleted from all three layout tables.
     */
    public DataObject performLayer2Updation(long mapId, DataObject l2MapDO, DataObject devicePropsDO) throws DataAccessException {
        DataObject dObj = new WritableDataObject();
        DataObject updateDO = new WritableDataObject();
        DataObject l2Config = DataAccess.get("LAYER2CONFIGURATION", new Criteria(new Column("LAYER2CONFIGURATION", "MAPID"), mapId, QueryConstants.EQUAL));
        if (l2Config != null && !l2Config.isEmpty()) {
            dObj = (DataObject) l2Config.clone();
        }
        DataObject l2Map = DataAccess.get("LAYER2MAPPING", new Criteria(new Column("LAYER2MAPPING", "MAPID"), mapId, QueryConstants.EQUAL));
        if (l2Map != null && !l2Map.isEmpty()) {
            dObj.merge(l2Map);
        }
        DataObject l2devProp = DataAccess.get("LAYER2DEVICEPROPS", new Criteria(new Column("LAYER2DEVICEPROPS", "MAPID"), mapId, QueryConstants.EQUAL));
        if (l2devProp != null && !l2devProp.isEmpty()) {
            dObj.merge(l2devProp);
        }
        // The previous LASTUPDATED is read before it is overwritten; it tags the new diff rows and
        // is later used to find them again. The map's configuration row must exist for this read.
        Long updatedTime = (Long) dObj.getRow("LAYER2CONFIGURATION").get("LASTUPDATED");
        if (dObj != null && !dObj.isEmpty()) {
            updateDO = (DataObject) dObj.clone();
            if (l2MapDO != null && !l2MapDO.isEmpty()) {
                updateDO.deleteRows("LAYER2MAPPING", new Criteria(new Column("LAYER2MAPPING", "MAPID"), mapId, QueryConstants.EQUAL));
                updateDO.deleteRows("LAYER2DEVICEPROPS", new Criteria(new Column("LAYER2DEVICEPROPS", "MAPID"), mapId, QueryConstants.EQUAL));
            }
        }
        // New device props are merged only together with a new mapping, since the stored device
        // props are deleted only in that case.
        if (devicePropsDO != null && !devicePropsDO.isEmpty() && l2MapDO != null && !l2MapDO.isEmpty()) {
            updateDO.merge(devicePropsDO);
        }
        if (l2MapDO != null && !l2MapDO.isEmpty()) {
            updateDO.merge(l2MapDO);
        }
        // l2MapDO is used here without a null check, so callers must pass a non-null mapping
        // DataObject.
        WritableDataObject diffObj = (WritableDataObject) l2MapDO.diff(dObj);
        DataObject diffUpdateObj = getUpdateDiffTable(diffObj, updatedTime);
        if (diffUpdateObj != null && !diffUpdateObj.isEmpty()) {
            updateDO.merge(diffUpdateObj);
        }
        Row configRow = updateDO.getRow("LAYER2CONFIGURATION");
        configRow.set("LASTUPDATED", System.currentTimeMillis());
        updateDO.updateRow(configRow);
        DataObject updatedObj = DataAccess.update(updateDO);
        SelectQuery select = new SelectQueryImpl(new Table("LAYER2DIFFMAPPING"));
        select.addSelectColumn(new Column("LAYER2DIFFMAPPING", "*"));
        // Uses the old timestamp, which matches the TIME that getUpdateDiffTable put on the rows
        // just written.
        Criteria cr = new Criteria(new Column("LAYER2DIFFMAPPING", "MAPID"), mapId, QueryConstants.EQUAL).and(new Criteria(new Column("LAYER2DIFFMAPPING", "ACTION"), 3, QueryConstants.EQUAL)).and(new Criteria(new Column("LAYER2DIFFMAPPING", "TIME"), updatedTime, QueryConstants.EQUAL));
        select.setCriteria(cr);
        DataObject dObject = DataAccess.get(select);
        List<String> removedDevices = new ArrayList<String>();
        Iterator itr = dObject.getRows("LAYER2DIFFMAPPING");
        while (itr.hasNext()) {
            Row row = (Row) itr.next();
            removedDevices.add((String) row.get("ENDNODEADDRESS"));
        }
        if (removedDevices != null && !removedDevices.isEmpty()) {
            String removedDevArr[] = new String[removedDevices.size()];
            removedDevArr = removedDevices.toArray(removedDevArr);
            DataAccess.delete(new Criteria(new Column("LAYER2RADIALTREEMAPPING", "ENDNODEADDRESS"), removedDevArr, QueryConstants.IN));
            DataAccess.delete(new Criteria(new Column("LAYER2BALLOONTREEMAPPING", "ENDNODEADDRESS"), removedDevArr, QueryConstants.IN));
            DataAccess.delete(new Criteria(new Column("LAYER2NODELINKMAPPING", "ENDNODEADDRESS"), removedDevArr, QueryConstants.IN));
        }

        return updatedObj;
    }

    /**
     * Reorients the mapping rows into a tree rooted at seedDevice, working on a clone so mappingDO
     * is left as it is. Edges are taken from the clone as they are used, so each row is written to
     * the result at most once, flipped when needed so FROMNODEADDRESS is the side nearer the seed.
     * Example with rows A→B and C→B and seed A: A→B is taken as is, then from B the row C→B is
     * flipped to B→C, giving A→B and B→C.
     */
    public DataObject checkParentChildRelationship(DataObject mappingDO, String seedDevice) throws DataAccessException {
        DataObject l2MapDO = (DataObject) mappingDO.clone();
        DataObject toWrite = new WritableDataObject();
        Set<String> childrenList = getChildrenListAfterReverse(toWrite, l2MapDO, seedDevice);
        Set<String> allChildrenList = new HashSet<String>();
        Set<String> dualConnectionList = new HashSet<String>();
        appendChildren(toWrite, l2MapDO, childrenList, allChildrenList, dualConnectionList);

        return toWrite;
    }

    /**
     * Depth-first walk over each child's own children. A child met a second time is put in
     * dualConnectionList. Recursion only continues when getChildrenListAfterReverse removed at
     * least one row, and rows are finite, so the walk ends once every row reachable from the seed
     * is consumed.
     */
    public void appendChildren(DataObject toWrite, DataObject l2MapDO, Set<String> childrenList, Set<String> allChildrenList, Set<String> dualConnectionList) throws DataAccessException {
        for (String child : childrenList) {
            if (!allChildrenList.add(child)) {
                dualConnectionList.add(child);
            }
            Set<String> newChildrenList = getChildrenListAfterReverse(toWrite, l2MapDO, child);
            if (!newChildrenList.isEmpty()) {
                appendChildren(toWrite, l2MapDO, newChildrenList, allChildrenList, dualConnectionList);
            }
        }

    }

    /**
     * First takes rows where parentNode is the source and keeps them as they are, then takes rows
     * where parentNode is the end and swaps their two addresses, so in both cases the other node
     * becomes a child. The iterator's remove drops each matched row from l2MapDO, which stops a
     * link from being used again from its other end.
     */
    public Set<String> getChildrenListAfterReverse(DataObject toWrite, DataObject l2MapDO, String parentNode) throws DataAccessException {
        Set<String> childrenList = new HashSet<String>();
        Criteria crit = new Criteria(new Column("LAYER2MAPPING", "FROMNODEADDRESS"), parentNode, QueryConstants.EQUAL);
        Iterator itr = l2MapDO.getRows("LAYER2MAPPING", crit);
        while (itr.hasNext()) {
            Row mappingRow = (Row) itr.next();
            toWrite.addRow(mappingRow);
            childrenList.add(mappingRow.get("ENDNODEADDRESS").toString());
            itr.remove();
        }
        crit = new Criteria(new Column("LAYER2MAPPING", "ENDNODEADDRESS"), parentNode, QueryConstants.EQUAL);
        itr = l2MapDO.getRows("LAYER2MAPPING", crit);
        while (itr.hasNext()) {
            Row mappingRow = (Row) itr.next();
            // The row is removed before its addresses are swapped, while it still matches the
            // lookup made by the end-node criteria.
            itr.remove();
            String temp = mappingRow.get("FROMNODEADDRESS").toString();
            mappingRow.set("FROMNODEADDRESS", mappingRow.get("ENDNODEADDRESS"));
            mappingRow.set("ENDNODEADDRESS", temp);
            toWrite.addRow(mappingRow);
            childrenList.add(mappingRow.get("ENDNODEADDRESS").toString());
        }
        return childrenList;
    }

    /**
     * Turns LAYER2MAPPING actions of the diff into LAYER2DIFFMAPPING rows stamped with
     * updatedTime. Rows from the "delete" actions get ACTION 1 and rows from the "insert" actions
     * get ACTION 3; actions on other tables are ignored. An empty diff, or any exception, gives
     * null, which performLayer2Updation treats as nothing to merge.
     */
    public DataObject getUpdateDiffTable(WritableDataObject diffObj, long updatedTime) {
        try {
            if (diffObj == null || diffObj.isEmpty()) {
                return null;
            }
            long time = updatedTime;
            HashMap diffDeleteMap = diffObj.getActionsFor("insert");
            HashMap diffInsertMap = diffObj.getActionsFor("delete");
            DataObject diffUpdateObj = new WritableDataObject();
            if (diffInsertMap != null) {
                List actionInfos = (List) diffInsertMap.get("LAYER2MAPPING");
                if (actionInfos != null) {
                    Iterator<ActionInfo> ite = actionInfos.iterator();
                    while (ite.hasNext()) {
                        ActionInfo actionInfo = ite.next();
                        Row tempRow = null;
                        Row actionRow = actionInfo.getValue();
                        tempRow = new Row("LAYER2DIFFMAPPING");
                        tempRow.set("ACTION", 1);
                        tempRow.set("TIME", time);
                        tempRow.set("MAPID", actionRow.get("MAPID"));
                        tempRow.set("FROMNODEADDRESS", actionRow.get("FROMNODEADDRESS"));
                        tempRow.set("IFINDEX", actionRow.get("IFINDEX"));
                        tempRow.set("IFNAME", actionRow.get("IFNAME"));
                        tempRow.set("ENDNODEADDRESS", actionRow.get("ENDNODEADDRESS"));
                        diffUpdateObj.addRow(tempRow);
                    }
                }
            }
            if (diffDeleteMap != null) {
                List actionInfos = (List) diffDeleteMap.get("LAYER2MAPPING");
                if (actionInfos != null) {
                    Iterator<ActionInfo> ite = actionInfos.iterator();
                    while (ite.hasNext()) {
                        ActionInfo actionInfo = ite.next();
                        Row tempRow = null;
                        Row actionRow = actionInfo.getValue();
                        tempRow = new Row("LAYER2DIFFMAPPING");
                        tempRow.set("ACTION", 3);
                        tempRow.set("TIME", time);
                        tempRow.set("MAPID", actionRow.get("MAPID"));
                        tempRow.set("FROMNODEADDRESS", actionRow.get("FROMNODEADDRESS"));
                        tempRow.set("IFINDEX", actionRow.get("IFINDEX"));
                        tempRow.set("IFNAME", actionRow.get("IFNAME"));
                        tempRow.set("ENDNODEADDRESS", actionRow.get("ENDNODEADDRESS"));
                        diffUpdateObj.addRow(tempRow);
                    }
                }
            }
            return diffUpdateObj;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Picks the cache builder by discovery type: 1 CDP, 2 LLDP, 3 IP routes, 4 ARP/MAC-vs-IP, 5
     * FDB; any other value stages nothing. Exceptions are printed and swallowed, so rows staged
     * before a failure stay in dObj.
     */
    public void updateCacheToDO(List<Map> mapsList, int discType, Layer2SnmpDevice l2SnmpDevice, DataObject dObj) {
        try {
            switch (discType) {
                case 1:
                    updateCdpCacheToDO(mapsList, dObj);
                    break;
                case 2:
                    updateLldpCacheToDO(mapsList, dObj);
                    break;
                case 3:
                    updateIpRouteCacheToDO(mapsList, dObj);
                    break;
                case 4:
                    updateMacVsIpCacheToDO(mapsList, dObj, l2SnmpDevice);
                    break;
                case 5:
                    updateFDBCacheToDO(mapsList, dObj);
                    break;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The insert runs under the fair lock, so concurrent callers write one at a time. A failure is
     * only printed, and the finally block still releases the lock on that path.
     */
    public void addDOToDB(DataObject dObj) {
        try {
            syncLock.lock();
            DataAccess.add(dObj);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        } finally {
            syncLock.unlock();
        }
    }

    /**
     * Each route map must carry routeType, mapId and level as boxed Integer/Long values; a missing
     * routeType fails on unboxing. Only DataAccessException is caught per row, so other errors end
     * the loop, and updateCacheToDO then catches them.
     */
    public void updateIpRouteCacheToDO(List<Map> ipRouteMapsList, DataObject dObj) throws Exception {
        for (Map routeMap : ipRouteMapsList) {
            try {
                int type = (Integer) routeMap.get("routeType");
                // Only remote routes are stored
                if (type != 4) {
                    continue;
                }
                Row routeRow = new Row("LAYER2ROUTINGTABLE");
                routeRow.set("MAPID", (Long) routeMap.get("mapId"));
                routeRow.set("LEVEL", (Integer) routeMap.get("level"));
                routeRow.set("DEVICEADDRESS", routeMap.get("routerAddress"));
                routeRow.set("IFINDEX", routeMap.get("ifIndex"));
                // Interface names are cut to 50 characters through trimString to fit the column.
                routeRow.set("IFNAME", trimString((String) routeMap.get("ifName"), 50));
                routeRow.set("ROUTENEXTHOP", routeMap.get("routeNextHop"));
                routeRow.set("ROUTEDEST", routeMap.get("routeDest"));
                routeRow.set("ROUTEMASK", routeMap.get("routeMask"));
                routeRow.set("ROUTETYPE", type);
                dObj.addRow(routeRow);
            } catch (DataAccessException ex) {
                OpManagerLogger.printErr(1, "Layer2DBHandler: Error while adding IpRoute row for ::::" + routeMap, ex);
            }
        }

    }

    /**
     * portStatus and devicePort arrive as strings and are parsed, while ifIndex must already be an
     * Integer; a non-numeric string throws NumberFormatException, which is not caught per row.
     */
    public void updateFDBCacheToDO(List<Map> fdbMapsList, DataObject dObj) throws DataAccessException {
        for (Map fdbMap : fdbMapsList) {
            try {
                int portStatus = Integer.parseInt((String) fdbMap.get("portStatus"));
                // Only learned FDB entries are stored
                if (portStatus != 3) {
                    continue;
                }
                Row fdpRow = new Row("DTPFDBTABLE");
                fdpRow.set("MAPID", (Long) fdbMap.get("mapId"));
                fdpRow.set("LEVEL", (Integer) fdbMap.get("level"));
                fdpRow.set("DEVICEADDRESS", fdbMap.get("deviceAddress"));
                fdpRow.set("DEVICEPORT", Integer.parseInt((String) fdbMap.get("devicePort")));
                fdpRow.set("IFINDEX", (Integer) fdbMap.get("ifIndex"));
                fdpRow.set("IFNAME", trimString((String) fdbMap.get("ifName"), 50));
                fdpRow.set("ENDPHYSADDRESS", fdbMap.get("endPhysAddress"));
                dObj.addRow(fdpRow);
            } catch (DataAccessException ex) {
                OpManagerLogger.printErr(1, "Layer2DBHandler: Error while adding fdp row for ::::" + fdbMap, ex);
            }
        }
    }

    /**
     * Stages ARP rows and updates the map's MAC-to-IP cache, then stores it back in Layer2Cache.
     * For device type 17, entries of type 4 become ROUTERINTERFACETABLE rows and map the MAC to
     * the device's own address unconditionally. Other entries become ARP rows and map MAC to IP
     * only if the MAC is not yet cached. So an interface mapping always wins: it overwrites an
     * earlier ARP entry, and a later ARP entry cannot replace it.
     */
    public void updateMacVsIpCacheToDO(List<Map> macVsIpMapList, DataObject dObj, Layer2SnmpDevice l2SnmpDevice) throws Exception {
        Long mapId = l2SnmpDevice.getMapId();
        int deviceType = l2SnmpDevice.getType();
        Map<String,String> macVsIPCache = Layer2Cache.getInstance().getMacVsIPMap(mapId);
        for (Map macVsIpMap : macVsIpMapList) {
            try {
                int type = Integer.parseInt((String) macVsIpMap.get("type"));
                // Router's own interface entries
                if (deviceType == 17 && type == 4) {
                    Row routerIntf = new Row("ROUTERINTERFACETABLE");
                    routerIntf.set("MAPID", (Long) macVsIpMap.get("mapId"));
                    routerIntf.set("LEVEL", (Integer) macVsIpMap.get("level"));
                    routerIntf.set("DEVICEADDRESS", macVsIpMap.get("deviceAddress"));
                    routerIntf.set("IFINDEX", (Integer) macVsIpMap.get("ifIndex"));
                    routerIntf.set("IFNAME", trimString((String) macVsIpMap.get("ifName"), 50));
                    routerIntf.set("ENDPHYSADDRESS", macVsIpMap.get("endPhysAddress"));
                    routerIntf.set("ENDNETADDRESS", macVsIpMap.get("endNetAddress"));
                    routerIntf.set("TYPE", type);
                    dObj.addRow(routerIntf);
                    macVsIPCache.put(macVsIpMap.get("endPhysAddress").toString(), macVsIpMap.get("deviceAddress").toString());
                    continue;
                }
                Row macVsIpRow;
                if (deviceType == 17) {
                    macVsIpRow = new Row("ROUTERARPCACHE");
                } else {
                    macVsIpRow = new Row("SWITCHARPCACHE");
                }
                macVsIpRow.set("MAPID", (Long) macVsIpMap.get("mapId"));
                macVsIpRow.set("LEVEL", (Integer) macVsIpMap.get("level"));
                macVsIpRow.set("DEVICEADDRESS", macVsIpMap.get("deviceAddress"));
                macVsIpRow.set("IFINDEX", (Integer) macVsIpMap.get("ifIndex"));
                macVsIpRow.set("IFNAME", trimString((String) macVsIpMap.get("ifName"), 50));
                // endPhysAddress and endNetAddress must be present, since toString is called on
                // them for the cache.
                String endPhysAddress = macVsIpMap.get("endPhysAddress").toString();
                macVsIpRow.set("ENDPHYSADDRESS", endPhysAddress);
                macVsIpRow.set("ENDNETADDRESS", macVsIpMap.get("endNetAddress"));
                macVsIpRow.set("TYPE", type);
                dObj.addRow(macVsIpRow);
                if(macVsIPCache.get(endPhysAddress) == null) {
                    macVsIPCache.put(endPhysAddress, macVsIpMap.get("endNetAddress").toString());
                }

            } catch (DataAccessException ex) {
                OpManagerLogger.printErr(1, "Layer2DBHanler: Error while adding macvsip row for ::::" + macVsIpMap, ex);
            }
        }
        Layer2Cache.getInstance().setMacVsIPMap(mapId, macVsIPCache);
    }

    /**
     * devicePort and ifIndex arrive as strings and are parsed; the two type fields are cut to 50
     * characters, while endNodeAddress is stored as given.
     */
    public void updateCdpCacheToDO(List<Map> cdpMapsList, DataObject dObj) throws Exception {

        for (Map cdpMap : cdpMapsList) {
            try {
                Row cdpCacheRow = new Row("CDPCACHE");
                cdpCacheRow.set("MAPID", (Long) cdpMap.get("mapId"));
                cdpCacheRow.set("LEVEL", cdpMap.get("level"));
                cdpCacheRow.set("DEVICEADDRESS", cdpMap.get("deviceAddress"));
                cdpCacheRow.set("ENDNODEADDRESS", cdpMap.get("endNodeAddress"));
                cdpCacheRow.set("DEVICEPORT", Integer.parseInt((String) cdpMap.get("devicePort")));
                cdpCacheRow.set("ENDNODETYPE", trimString((String) cdpMap.get("endNodeType"), 50));
                cdpCacheRow.set("ENDNODEPORTTYPE", trimString((String) cdpMap.get("endNodePortType"), 50));
                cdpCacheRow.set("IFINDEX", Integer.parseInt((String) cdpMap.get("ifIndex")));
                dObj.addRow(cdpCacheRow);
            } catch (DataAccessException ex) {
                OpManagerLogger.printErr(1, "Layer2DBHandler: Error while adding a cdp row for ::::" + cdpMapsList, ex);
            }
        }
    }

    /**
     * Unlike the CDP builder, endNodeAddress is also cut to 50 characters here.
     */
    public void updateLldpCacheToDO(List<Map> lldpMapsList, DataObject dObj) throws Exception {

        for (Map lldpMap : lldpMapsList) {
            try {
                Row lldpRow = new Row("LLDPCACHE");
                lldpRow.set("MAPID", (Long) lldpMap.get("mapId"));
                lldpRow.set("LEVEL", lldpMap.get("level"));
                lldpRow.set("DEVICEADDRESS", lldpMap.get("deviceAddress"));
                lldpRow.set("ENDNODEADDRESS", trimString((String) lldpMap.get("endNodeAddress"), 50));
                lldpRow.set("DEVICEPORT", Integer.parseInt((String) lldpMap.get("devicePort")));
                lldpRow.set("ENDNODETYPE", trimString((String) lldpMap.get("endNodeType"), 50));
                lldpRow.set("ENDNODEPORTTYPE", trimString((String) lldpMap.get("endNodePortType"), 50));
                lldpRow.set("IFINDEX", Integer.parseInt((String) lldpMap.get("ifIndex")));
                dObj.addRow(lldpRow);
            } catch (DataAccessException ex) {
                OpManagerLogger.printErr(1, "Layer2DBHandler: Error while adding a cdp row for ::::" + lldpMapsList, ex);
            }
        }
    }

    /**
     * Returns the name unchanged when it is null or within the limit; otherwise keeps length minus
     * 3 characters and adds "...", so a 60-character name with limit 50 becomes its first 47
     * characters plus "...", exactly 50.
     */
    public String trimString(String name, int length) {
        if (name != null && name.length() > length) {
            return name.substring(0, length - 3) + "...";
        }
        return name;
    }

    /**
     * Maps each router interface IP to its device's address, or returns null when the map has no
     * interface rows. Both columns must be non-null, since Properties rejects null keys and
     * values.
     */
    public Properties getRouterIntfProp(long mapId) throws DataAccessException {
        SelectQuery sq = new SelectQueryImpl(new Table("ROUTERINTERFACETABLE"));
        sq.addSelectColumn(new Column("ROUTERINTERFACETABLE", "*"));
        Criteria crit = new Criteria(new Column("ROUTERINTERFACETABLE", "MAPID"), mapId, QueryConstants.EQUAL);
        sq.setCriteria(crit);
        DataObject dObj = DataAccess.get(sq);
        if (!dObj.isEmpty()) {
            Properties props = new Properties();
            Iterator ite = dObj.getRows("ROUTERINTERFACETABLE");
            while (ite.hasNext()) {
                Row row = (Row) ite.next();
                props.setProperty((String) row.get("ENDNETADDRESS"), (String) row.get("DEVICEADDRESS"));
            }
            return props;
        }
        return null;
    }

    /**
     * Builds ENDPHYSADDRESS to DEVICEADDRESS from the map's routing-table rows; null when there
     * are none. The same non-null requirement as getRouterIntfProp applies to both columns.
     */
    public Map getRouterMacVsIpProp(long mapId) throws Exception {
        SelectQuery sq = new SelectQueryImpl(new Table("LAYER2ROUTINGTABLE"));
        sq.addSelectColumn(new Column("LAYER2ROUTINGTABLE", "*"));
        Criteria crit = new Criteria(new Column("LAYER2ROUTINGTABLE", "MAPID"), mapId, QueryConstants.EQUAL);
        sq.setCriteria(crit);
        DataObject dObj = DataAccess.get(sq);
        if (!dObj.isEmpty()) {
            Properties props = new Properties();
            Iterator ite = dObj.getRows("LAYER2ROUTINGTABLE");
            while (ite.hasNext()) {
                Row row = (Row) ite.next();
                props.setProperty((String) row.get("ENDPHYSADDRESS"), (String) row.get("DEVICEADDRESS"));
            }
            return props;
        }
        return null;
    }

    /**
     * One Properties per subnet row with startIp, endIp, and the SUBNETMASK value under the key
     * "netIp"; an empty list when the map has none.
     */
    public List<Properties> getSubnetIpRange(long mapId) throws Exception {
        SelectQuery sq = new SelectQueryImpl(new Table("LAYER2SUBNETCONFIGURATION"));
        sq.addSelectColumn(new Column("LAYER2SUBNETCONFIGURATION", "*"));
        Criteria crit = new Criteria(new Column("LAYER2SUBNETCONFIGURATION", "MAPID"), mapId, QueryConstants.EQUAL);
        sq.setCriteria(crit);
        DataObject dObj = DataAccess.get(sq);
        List<Properties> subnetProps = new ArrayList<Properties>();
        Iterator<Row> ite = dObj.getRows("LAYER2SUBNETCONFIGURATION");
        while (ite.hasNext()) {
            Row subnetRow = ite.next();
            Properties props = new Properties();
            props.setProperty("startIp", (String) subnetRow.get("STARTIP"));
            props.setProperty("endIp", (String) subnetRow.get("ENDIP"));
            props.setProperty("netIp", (String) subnetRow.get("SUBNETMASK"));
            subnetProps.add(props);
        }
        return subnetProps;
    }

    /**
     * Converts stored protocol numbers into the list of pollers to run, in row order. Example:
     * stored rows 2 and 1 give [6, 2, 1]. No rows gives an empty list.
     */
    public List<Integer> getLayer2DiscoveryProtocols(long mapId) throws Exception {
        List<Integer> pollerPerDeviceList = new ArrayList<Integer>();
        DataObject dObj = DataAccess.get("LAYER2PROTOCOLMAPPING", new Criteria(new Column("LAYER2PROTOCOLMAPPING", "MAPID"), mapId, QueryConstants.EQUAL));
        if (dObj.isEmpty()) {
            return pollerPerDeviceList;
        }
        Iterator<Row> itr = dObj.getRows("LAYER2PROTOCOLMAPPING");
        for (; itr.hasNext();) {
            Row protRow = itr.next();
            int protocol = (Integer) protRow.get("PROTOCOL");
            // Protocol 2 also needs poller 6
            if (protocol == 2) {
                pollerPerDeviceList.add(6);
            }
            pollerPerDeviceList.add(protocol);
        }
        return pollerPerDeviceList;
    }

    /**
     * Reads the named map's links joined with configuration and visual props. Device props are
     * LEFT JOINed on both map and address, so links without props still appear. Links whose source
     * is an orphaned node are filtered out with NOT IN, and that filter is added only when such
     * nodes exist.
     */
    public DataObject getLayer2Mapping(String mapName) throws DataAccessException {
        SelectQuery sql = new SelectQueryImpl(new Table("LAYER2MAPPING"));
        sql.addSelectColumn(new Column("LAYER2MAPPING", "*"));
        sql.addSelectColumn(new Column("LAYER2CONFIGURATION", "*"));
        sql.addSelectColumn(new Column("LAYER2DEVICEPROPS", "*"));
        sql.addSelectColumn(new Column("LAYER2VISUALPROPS", "*"));
        sql.addJoin(new Join("LAYER2MAPPING", "LAYER2CONFIGURATION", new String[]{"MAPID"}, new String[]{"MAPID"}, Join.INNER_JOIN));
        sql.addJoin(new Join("LAYER2MAPPING", "LAYER2DEVICEPROPS", new Criteria(new Column("LAYER2MAPPING", "MAPID"), new Column("LAYER2DEVICEPROPS", "MAPID"), QueryConstants.EQUAL).and(new Column("LAYER2MAPPING", "ENDNODEADDRESS"), new Column("LAYER2DEVICEPROPS", "DEVICEADDRESS"), QueryConstants.EQUAL), Join.LEFT_JOIN));
        sql.addJoin(new Join("LAYER2MAPPING", "LAYER2VISUALPROPS", new String[]{"MAPID"}, new String[]{"MAPID"}, Join.INNER_JOIN));
        Criteria cr = new Criteria(new Column("LAYER2CONFIGURATION", "MAPNAME"), mapName, QueryConstants.EQUAL);
        String[] orphanedSourceNodes = getOrphanedSourceNodes(mapName);
        if (orphanedSourceNodes != null && orphanedSourceNodes.length != 0) {
             cr = cr.and(new Criteria(new Column("LAYER2MAPPING", "FROMNODEADDRESS"), orphanedSourceNodes, QueryConstants.NOT_IN));
        }
        sql.setCriteria(cr);
        DataObject dObj = DataAccess.get(sql);
        return dObj;
    }

    /**
     * Finds sources that no row reaches. Example with seed S and rows S→A, A→B, X→C: non-seed
     * sources are {A, X}, and removing every end node {A, B, C} leaves {X}. Returns an empty array
     * when none remain, and null when the map has no links or the query fails.
     */
    public String[] getOrphanedSourceNodes(String mapName) {
        try {
            SelectQuery sql = new SelectQueryImpl(new Table("LAYER2MAPPING"));
            sql.addSelectColumn(new Column("LAYER2MAPPING", "*"));
            sql.addSelectColumn(new Column("LAYER2CONFIGURATION", "*"));
            sql.addJoin(new Join("LAYER2MAPPING", "LAYER2CONFIGURATION", new String[]{"MAPID"}, new String[]{"MAPID"}, Join.INNER_JOIN));
            sql.setCriteria(new Criteria(new Column("LAYER2CONFIGURATION", "MAPNAME"), mapName, QueryConstants.EQUAL));
            DataObject dObj = DataAccess.get(sql);
            if (dObj.isEmpty()) {
                return null;
            }
            Set list = new HashSet();
            String seedDevice = (String) dObj.getRow("LAYER2CONFIGURATION").get("SEEDDEVICE");
            Criteria crit1 = new Criteria(new Column("LAYER2MAPPING", "FROMNODEADDRESS"), seedDevice, QueryConstants.NOT_EQUAL);
            Iterator<Row> ite = dObj.getRows("LAYER2MAPPING", crit1);
            while (ite.hasNext()) {
                Row mapRow = ite.next();
                list.add(mapRow.get("FROMNODEADDRESS"));
            }
            // Source nodes that never appear as an end node are orphaned
            Iterator<Row> ite1 = dObj.getRows("LAYER2MAPPING");
            while (ite1.hasNext()) {
                Row mapRow = ite1.next();
                list.remove(mapRow.get("ENDNODEADDRESS"));
            }
            String[] array = (String[]) list.toArray(new String[0]);
            return array;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }
    
    /**
     * Unions the next-level addresses from ARP (only when ARP is selected for the map), CDP, LLDP
     * and IP routes. arpDevices keeps only addresses that no neighbor or route source confirmed.
     * Example: router ARP {a, b}, CDP {b} gives next level {a, b} and ARP-only {a}, which is
     * handed to Layer2Util.
     */
    public Set getNextLevelDevices(long mapId, int level) throws Exception {
        Set nextLevelSet = new HashSet();
        Set arpDevices = new HashSet();
        boolean arpSelected = Layer2Util.getInstance().isArpSelected(mapId);
        if (arpSelected) {
            Set rarpSet = getNextLevelRARP(mapId, level);
            if (rarpSet != null && !rarpSet.isEmpty()) {
                nextLevelSet.addAll(rarpSet);
                arpDevices.addAll(rarpSet);
            }
            Set sarpSet = getNextLevelSARP(mapId, level);
            if (sarpSet != null && !sarpSet.isEmpty()) {
                nextLevelSet.addAll(sarpSet);
                arpDevices.addAll(sarpSet);
            }
        }
        Set cdpSet = getNextLevelCdp(mapId, level);
        if (cdpSet != null && !cdpSet.isEmpty()) {
            nextLevelSet.addAll(cdpSet);
            arpDevices.removeAll(cdpSet);
        }
        Set lldpSet = getNextLevelLldp(mapId, level);
        if (lldpSet != null && !lldpSet.isEmpty()) {
            nextLevelSet.addAll(lldpSet);
            arpDevices.removeAll(lldpSet);
        }
        Set iprouteSet = getNextLevelIpRoute(mapId, level);
        if (iprouteSet != null && !iprouteSet.isEmpty()) {
            nextLevelSet.addAll(iprouteSet);
            arpDevices.removeAll(iprouteSet);
        }
        Layer2Util.getInstance().setARPDevices(mapId, arpDevices);
        return nextLevelSet;
    }

    /**
     * End-node addresses from the map's CDP rows at this level. Null means either no rows or a
     * logged failure, which is why getNextLevelDevices checks for null before use.
     */
    public Set getNextLevelCdp(long mapId, int level) {
        try {
            SelectQuery sq = new SelectQueryImpl(new Table("CDPCACHE"));
            sq.addSelectColumn(new Column("CDPCACHE", "*"));
            Criteria crit = new Criteria(new Column("CDPCACHE", "MAPID"), mapId, QueryConstants.EQUAL).and(new Criteria(new Column("CDPCACHE", "LEVEL"), level, QueryConstants.EQUAL));
            sq.setCriteria(crit);
            DataObject dObj = DataAccess.get(sq);
            if (dObj.isEmpty()) {
                return null;
            }
            Set cdpList = new HashSet();
            Iterator itr = dObj.getRows("CDPCACHE");
            while (itr.hasNext()) {
                Row cdpRow = (Row) itr.next();
                cdpList.add(cdpRow.get("ENDNODEADDRESS"));
            }
            return cdpList;
        } catch (Exception ex) {
            OpManagerLogger.printErr(1, "Layer2DBHandler: Exception Occurred While Getting Next Level Cdp Devices", ex);
        }
        return null;
    }

    /**
     * Same contract as getNextLevelCdp, reading LLDPCACHE end nodes.
     */
    public Set getNextLevelLldp(long mapId, int level) {
        try {
            SelectQuery sq = new SelectQueryImpl(new Table("LLDPCACHE"));
            sq.addSelectColumn(new Column("LLDPCACHE", "*"));
            Criteria crit = new Criteria(new Column("LLDPCACHE", "MAPID"), mapId, QueryConstants.EQUAL).and(new Criteria(new Column("LLDPCACHE", "LEVEL"), level, QueryConstants.EQUAL));
            sq.setCriteria(crit);
            DataObject dObj = DataAccess.get(sq);
            if (dObj.isEmpty()) {
                return null;
            }
            Set lldpList = new HashSet();
            Iterator itr = dObj.getRows("LLDPCACHE");
            while (itr.hasNext()) {
                Row cdpRow = (Row) itr.next();
                lldpList.add(cdpRow.get("ENDNODEADDRESS"));
            }
            return lldpList;
        } catch (Exception ex) {
            OpManagerLogger.printErr(1, "Layer2DBHandler: Exception Occurred While Getting Next Level Lldp Devices", ex);
        }
        return null;
    }

    /**
     * IP addresses (ENDNETADDRESS) from router ARP rows at this level; null on no rows or a logged
     * failure.
     */
    public Set getNextLevelRARP(long mapId, int level) {
        try {
            SelectQuery sq = new SelectQueryImpl(new Table("ROUTERARPCACHE"));
            sq.addSelectColumn(new Column("ROUTERARPCACHE", "*"));
            Criteria crit = new Criteria(new Column("ROUTERARPCACHE", "MAPID"), mapId, QueryConstants.EQUAL).and(new Criteria(new Column("ROUTERARPCACHE", "LEVEL"), level, QueryConstants.EQUAL));
            // The combined criteria from and() is kept, so only dynamic entries (TYPE 3) are read.
            crit = crit.and(new Criteria(new Column("ROUTERARPCACHE", "TYPE"), 3, QueryConstants.EQUAL));
            sq.setCriteria(crit);
            DataObject dObj = DataAccess.get(sq);
            if (dObj.isEmpty()) {
                return null;
            }
            Set rarpList = new HashSet();
            Iterator itr = dObj.getRows("ROUTERARPCACHE");
            while (itr.hasNext()) {
                Row cdpRow = (Row) itr.next();
                rarpList.add(cdpRow.get("ENDNETADDRESS"));
            }
            return rarpList;
        } catch (Exception ex) {
            OpManagerLogger.printErr(1, "Layer2DBHandler: Exception Occurred While Getting Next Level Router Arp Devices", ex);
        }
        return null;
    }

    /**
     * Switch-side counterpart of getNextLevelRARP, reading SWITCHARPCACHE with the same TYPE 3
     * filter kept through reassignment.
     */
    public Set getNextLevelSARP(long mapId, int level) {
        try {
            SelectQuery sq = new SelectQueryImpl(new Table("SWITCHARPCACHE"));
            sq.addSelectColumn(new Column("SWITCHARPCACHE", "*"));
            Criteria crit = new Criteria(new Column("SWITCHARPCACHE", "MAPID"), mapId, QueryConstants.EQUAL).and(new Criteria(new Column("SWITCHARPCACHE", "LEVEL"), level, QueryConstants.EQUAL));
            crit = crit.and(new Criteria(new Column("SWITCHARPCACHE", "TYPE"), 3, QueryConstants.EQUAL));
            sq.setCriteria(crit);
            DataObject dObj = DataAccess.get(sq);
            if (dObj.isEmpty()) {
                return null;
            }
            Set sarpList = new HashSet();
            Iterator itr = dObj.getRows("SWITCHARPCACHE");
            while (itr.hasNext()) {
                Row sarpRow = (Row) itr.next();
                sarpList.add(sarpRow.get("ENDNETADDRESS"));
            }
            return sarpList;
        } catch (Exception ex) {
            OpManagerLogger.printErr(1, "Layer2DBHandler: Exception Occurred While Getting Next Level Swithc Arp Devices", ex);
        }
        return null;
    }

    /**
     * The next hops of the stored routes at this level are the next devices to visit; null on no
     * rows or a logged failure.
     */
    public Set getNextLevelIpRoute(long mapId, int level) {
        try {
            SelectQuery sq = new SelectQueryImpl(new Table("LAYER2ROUTINGTABLE"));
            sq.addSelectColumn(new Column("LAYER2ROUTINGTABLE", "*"));
            Criteria crit = new Criteria(new Column("LAYER2ROUTINGTABLE", "MAPID"), mapId, QueryConstants.EQUAL).and(new Criteria(new Column("LAYER2ROUTINGTABLE", "LEVEL"), level, QueryConstants.EQUAL));
            sq.setCriteria(crit);
            DataObject dObj = DataAccess.get(sq);
            if (dObj.isEmpty()) {
                return null;
            }
            Set iprouteList = new HashSet();
            Iterator itr = dObj.getRows("LAYER2ROUTINGTABLE");
            while (itr.hasNext()) {
                Row iprouteRow = (Row) itr.next();
                iprouteList.add(iprouteRow.get("ROUTENEXTHOP"));
            }
            return iprouteList;
        } catch (Exception ex) {
            OpManagerLogger.printErr(1, "Layer2DBHandler: Exception Occurred While Getting Next Level IpRoute Devices", ex);
        }
        return null;
    }
    
    /**
     * Returns MAC addresses (ENDPHYSADDRESS), not IPs, so callers must resolve them before
     * treating them as device addresses.
     */
    public Set getNextLevelFdb(long mapId, int level) {
        try {
            SelectQuery sq = new SelectQueryImpl(new Table("DTPFDBTABLE"));
            sq.addSelectColumn(new Column("DTPFDBTABLE", "*"));
            Criteria crit = new Criteria(new Column("DTPFDBTABLE", "MAPID"), mapId, QueryConstants.EQUAL).and(new Criteria(new Column("DTPFDBTABLE", "LEVEL"), level, QueryConstants.EQUAL));
            crit.and(new Criteria(new Column("DTPFDBTABLE", "SWITCHPORTSTATUS"), 3, QueryConstants.EQUAL));
            sq.setCriteria(crit);
            DataObject dObj = DataAccess.get(sq);
            if (dObj.isEmpty()) {
                return null;
            }
            Set fdbArpList = new HashSet();
            Iterator itr = dObj.getRows("DTPFDBTABLE");
            while (itr.hasNext()) {
                Row cdpRow = (Row) itr.next();
                fdbArpList.add(cdpRow.get("ENDPHYSADDRESS"));
            }
            return fdbArpList;
        } catch (Exception ex) {
            OpManagerLogger.printErr(1, "Layer2DBHandler: Exception Occurred While Getting Next Level Fdb Devices", ex);
        }
        return null;
    }

    /**
     * All router interface IPs of the map as a set; null when none are stored.
     */
    public Set getRouterInterface(long mapId) throws Exception {
        SelectQuery sq = new SelectQueryImpl(new Table("ROUTERINTERFACETABLE"));
        sq.addSelectColumn(new Column("ROUTERINTERFACETABLE", "*"));
        Criteria crit = new Criteria(new Column("ROUTERINTERFACETABLE", "MAPID"), mapId, QueryConstants.EQUAL);
        sq.setCriteria(crit);
        DataObject dObj = DataAccess.get(sq);
        if (!dObj.isEmpty()) {
            Set netAddress = new HashSet();
            Iterator itr = dObj.getRows("ROUTERINTERFACETABLE");
            while (itr.hasNext()) {
                Row rrw = (Row) itr.next();
                netAddress.add((String) rrw.get("ENDNETADDRESS"));
            }
            return netAddress;
        }
        return null;
    }

    /**
     * The mapping readers share one link shape: mapId, fromAddress, ifIndex, ifName, endAddress.
     * Here the end is the route's next hop. Each link is a HashMap inside a HashSet, so rows with
     * identical values collapse into one entry. Null when the level has no rows.
     */
    public Set<Map> getIpRouteMapping(long mapId, int level) throws DataAccessException {
        SelectQuery sq = new SelectQueryImpl(new Table("LAYER2ROUTINGTABLE"));
        sq.addSelectColumn(new Column("LAYER2ROUTINGTABLE", "*"));
        Criteria crit = new Criteria(new Column("LAYER2ROUTINGTABLE", "MAPID"), mapId, QueryConstants.EQUAL).and(new Criteria(new Column("LAYER2ROUTINGTABLE", "LEVEL"), level, QueryConstants.EQUAL));
        sq.setCriteria(crit);
        DataObject dObj = DataAccess.get(sq);
        if (!dObj.isEmpty()) {
            Iterator itr = dObj.getRows("LAYER2ROUTINGTABLE");
            Set<Map> routeMappingList = new HashSet<Map>();
            while (itr.hasNext()) {
                Row rrw = (Row) itr.next();
                Map routeMap = new HashMap();
                routeMap.put("mapId", mapId);
                routeMap.put("fromAddress", rrw.get("DEVICEADDRESS"));
                routeMap.put("ifIndex", rrw.get("IFINDEX"));
                routeMap.put("ifName", rrw.get("IFNAME"));
                routeMap.put("endAddress", rrw.get("ROUTENEXTHOP"));
                routeMappingList.add(routeMap);
            }
            return routeMappingList;
        }
        return null;
    }

    /**
     * For CDP links, ifName is taken from ENDNODEPORTTYPE, the neighbor's port description, since
     * CDPCACHE has no interface-name column.
     */
    public Set<Map> getCdpMapping(long mapId, int level) throws DataAccessException {
        SelectQuery sq = new SelectQueryImpl(new Table("CDPCACHE"));
        sq.addSelectColumn(new Column("CDPCACHE", "*"));
        Criteria crit = new Criteria(new Column("CDPCACHE", "MAPID"), mapId, QueryConstants.EQUAL).and(new Criteria(new Column("CDPCACHE", "LEVEL"), level, QueryConstants.EQUAL));
        sq.setCriteria(crit);
        DataObject dObj = DataAccess.get(sq);
        if (!dObj.isEmpty()) {
            Iterator itr = dObj.getRows("CDPCACHE");
            Set<Map> cdpMappingList = new HashSet<Map>();
            while (itr.hasNext()) {
                Row rrw = (Row) itr.next();
                Map cdpMap = new HashMap();
                cdpMap.put("mapId", mapId);
                cdpMap.put("fromAddress", rrw.get("DEVICEADDRESS"));
                cdpMap.put("ifIndex", rrw.get("IFINDEX"));
                cdpMap.put("ifName", rrw.get("ENDNODEPORTTYPE"));
                cdpMap.put("endAddress", rrw.get("ENDNODEADDRESS"));
                cdpMappingList.add(cdpMap);
            }
            return cdpMappingList;
        }
        return null;
    }

    /**
     * Same shape and ifName source as getCdpMapping, reading LLDPCACHE.
     */
    public Set<Map> getLldpMapping(long mapId, int level) throws DataAccessException {
        SelectQuery sq = new SelectQueryImpl(new Table("LLDPCACHE"));
        sq.addSelectColumn(new Column("LLDPCACHE", "*"));
        Criteria crit = new Criteria(new Column("LLDPCACHE", "MAPID"), mapId, QueryConstants.EQUAL).and(new Criteria(new Column("LLDPCACHE", "LEVEL"), level, QueryConstants.EQUAL));
        sq.setCriteria(crit);
        DataObject dObj = DataAccess.get(sq);
        if (!dObj.isEmpty()) {
            Iterator itr = dObj.getRows("LLDPCACHE");
            Set<Map> lldpMappingList = new HashSet<Map>();
            while (itr.hasNext()) {
                Row rrw = (Row) itr.next();
                Map lldpMap = new HashMap();
                lldpMap.put("mapId", mapId);
                lldpMap.put("fromAddress", rrw.get("DEVICEADDRESS"));
                lldpMap.put("ifIndex", rrw.get("IFINDEX"));
                lldpMap.put("ifName", rrw.get("ENDNODEPORTTYPE"));
                lldpMap.put("endAddress", rrw.get("ENDNODEADDRESS"));
                lldpMappingList.add(lldpMap);
            }
            return lldpMappingList;
        }
        return null;
    }

    /**
     * Resolves each FDB MAC to an IP through the map's MAC-to-IP cache, falling back to the MAC
     * itself when unknown, and also keeps the raw MAC under endPhysAddress. The self-link check
     * compares against the looked-up IP only, so a MAC with no cached IP is never skipped.
     */
    public Set<Map> getDtpFdbMapping(long mapId, int level) throws DataAccessException {
        Map<String,String> macVsIp = getMacVsIp(mapId, null, false);
        SelectQuery sq = new SelectQueryImpl(new Table("DTPFDBTABLE"));
        sq.addSelectColumn(new Column("DTPFDBTABLE", "*"));
        Criteria crit = new Criteria(new Column("DTPFDBTABLE", "MAPID"), mapId, QueryConstants.EQUAL).and(new Criteria(new Column("DTPFDBTABLE", "LEVEL"), level, QueryConstants.EQUAL));
        sq.setCriteria(crit);
        DataObject dObj = DataAccess.get(sq);
        if (!dObj.isEmpty()) {
            Iterator itr = dObj.getRows("DTPFDBTABLE");
            Set<Map> fdbMappingList = new HashSet<Map>();
            while (itr.hasNext()) {
                Row rrw = (Row) itr.next();
                Map fdbMap = new HashMap();
                fdbMap.put("mapId", mapId);
                fdbMap.put("fromAddress", rrw.get("DEVICEADDRESS"));
                fdbMap.put("ifIndex", rrw.get("IFINDEX"));
                fdbMap.put("ifName", rrw.get("IFNAME"));
                String endMacAddress = (String) rrw.get("ENDPHYSADDRESS");
                String endAddress;
                fdbMap.put("endAddress", (endAddress = macVsIp.get(endMacAddress)) == null ? endMacAddress : endAddress);
                fdbMap.put("endPhysAddress",endMacAddress);
                // Skip entries that point back to the device itself
                if(fdbMap.get("fromAddress").toString().equals(endAddress)) {
                    continue;
                }
                fdbMappingList.add(fdbMap);
            }
            return fdbMappingList;
        }
        return null;
    }
    
    /**
     * Same MAC-to-IP resolution as getDtpFdbMapping but without dropping links that resolve back
     * to the device itself.
     */
    public Set<Map> getSwitchDtpFdbMapping(long mapId, int level) throws DataAccessException {
        Map<String,String> macVsIp = getMacVsIp(mapId, null, true);
        SelectQuery sq = new SelectQueryImpl(new Table("DTPFDBTABLE"));
        sq.addSelectColumn(new Column("DTPFDBTABLE", "*"));
        Criteria crit = new Criteria(new Column("DTPFDBTABLE", "MAPID"), mapId, QueryConstants.EQUAL).and(new Criteria(new Column("DTPFDBTABLE", "LEVEL"), level, QueryConstants.EQUAL));
        sq.setCriteria(crit);
        DataObject dObj = DataAccess.get(sq);
        if (!dObj.isEmpty()) {
            Iterator itr = dObj.getRows("DTPFDBTABLE");
            Set<Map> fdbMappingList = new HashSet<Map>();
            while (itr.hasNext()) {
                Row rrw = (Row) itr.next();
                Map fdbMap = new HashMap();
                fdbMap.put("mapId", mapId);
                fdbMap.put("fromAddress", rrw.get("DEVICEADDRESS"));
                fdbMap.put("ifIndex", rrw.get("IFINDEX"));
                fdbMap.put("ifName", rrw.get("IFNAME"));
                String endMacAddress = (String) rrw.get("ENDPHYSADDRESS");
                String endAddress;
                if((endAddress = macVsIp.get(endMacAddress)) == null) {
                    endAddress = endMacAddress;
                }
                fdbMap.put("endAddress", endAddress);
                fdbMap.put("endPhysAddress",endMacAddress);
                fdbMappingList.add(fdbMap);
            }
            return fdbMappingList;
        }
        return null;
    }

    /**
     * The result comes from Layer2Cache keyed only by mapId; it is the map that
     * updateMacVsIpCacheToDO fills.
     */
    public Map<String,String> getMacVsIp(long mapId, String routerAddress, boolean isSwitch) throws DataAccessException {
        return Layer2Cache.getInstance().getMacVsIPMap(mapId);
    }

    /**
     * Builds links from router ARP rows whose IP does not already appear in the given mapping.
     * Values from both ENDPHYSADDRESS and ENDNODEADDRESS of non-null mapping rows form the
     * exclusion list, and their sources form the allowed devices. Below the last level the query
     * is also limited to those devices and to this level; at the last level it spans every level
     * and device of the map. With a null or empty dObj both arrays stay empty.
     */
    public Set<Map> getRouterArpMapping(long mapId, int level, int lastLevel, DataObject dObj) throws DataAccessException {
        SelectQuery sq = new SelectQueryImpl(new Table("ROUTERARPCACHE"));
        sq.addSelectColumn(new Column("ROUTERARPCACHE", "*"));
        Object[] tempArray = new Object[0];
        Object[] availArray = new Object[0];
        if (dObj != null && !dObj.isEmpty()) {
            Criteria crit1 = new Criteria(new Column("LAYER2MAPPING", "ENDPHYSADDRESS"), null, QueryConstants.NOT_EQUAL);
            Set tempList = new HashSet();
            Set availList = new HashSet();
            Iterator<Row> ite = dObj.getRows("LAYER2MAPPING", crit1);
            while (ite.hasNext()) {
                Row mapRow = ite.next();
                tempList.add(mapRow.get("ENDPHYSADDRESS"));
                availList.add(mapRow.get("FROMNODEADDRESS"));
            }
            crit1 = new Criteria(new Column("LAYER2MAPPING", "ENDNODEADDRESS"), null, QueryConstants.NOT_EQUAL);
            Iterator<Row> ite1 = dObj.getRows("LAYER2MAPPING", crit1);
            while (ite1.hasNext()) {
                Row mapRow = ite1.next();
                tempList.add(mapRow.get("ENDNODEADDRESS"));
                availList.add(mapRow.get("FROMNODEADDRESS"));
            }
            tempArray = tempList.toArray(new Object[tempList.size()]);
            availArray = availList.toArray(new Object[availList.size()]);
        }
        
        Criteria criteria = new Criteria(new Column("ROUTERARPCACHE", "ENDNETADDRESS"), tempArray, QueryConstants.NOT_IN).and(new Criteria(new Column("ROUTERARPCACHE", "MAPID"), mapId, QueryConstants.EQUAL));
        if(level != lastLevel) {
            criteria = criteria.and(new Criteria(new Column("ROUTERARPCACHE", "DEVICEADDRESS"), availArray, QueryConstants.IN)).and(new Criteria(new Column("ROUTERARPCACHE", "LEVEL"), level, QueryConstants.EQUAL));
        }
        sq.setCriteria(criteria);
        DataObject arpObject = DataAccess.get(sq);
        
        if (arpObject != null && !arpObject.isEmpty()) {
            Set<Map> arpSet = new HashSet<Map>();
            Iterator<Row> ite = arpObject.getRows("ROUTERARPCACHE");
            while (ite.hasNext()) {
                Row arpRow = ite.next();
                Map arpMap = new HashMap();
                arpMap.put("mapId", mapId);
                arpMap.put("fromAddress", arpRow.get("DEVICEADDRESS"));
                arpMap.put("ifIndex", (Integer) arpRow.get("IFINDEX"));
                arpMap.put("ifName", arpRow.get("IFNAME"));
                arpMap.put("endAddress", arpRow.get("ENDNETADDRESS"));
                arpMap.put("endPhysAddress", arpRow.get("ENDPHYSADDRESS"));
                arpSet.add(arpMap);
            }
            return arpSet;
        }
        return null;
    }

    /**
     * Switch-side counterpart of getRouterArpMapping with the same exclusion and level rules on
     * SWITCHARPCACHE.
     */
    public Set<Map> getSwitchArpMapping(long mapId, int level, int lastLevel, DataObject dObj) throws DataAccessException {
        SelectQuery sq = new SelectQueryImpl(new Table("SWITCHARPCACHE"));
        sq.addSelectColumn(new Column("SWITCHARPCACHE", "*"));
        Object[] tempArray = new Object[0];
        Object[] availArray = new Object[0];
        if (dObj != null && !dObj.isEmpty()) {
            Criteria crit1 = new Criteria(new Column("LAYER2MAPPING", "ENDPHYSADDRESS"), null, QueryConstants.NOT_EQUAL);
            Set tempList = new HashSet();
            Set availList = new HashSet();
            Iterator<Row> ite = dObj.getRows("LAYER2MAPPING", crit1);
            while (ite.hasNext()) {
                Row mapRow = ite.next();
                tempList.add(mapRow.get("ENDPHYSADDRESS"));
                availList.add(mapRow.get("FROMNODEADDRESS"));
            }
            crit1 = new Criteria(new Column("LAYER2MAPPING", "ENDNODEADDRESS"), null, QueryConstants.NOT_EQUAL);
            Iterator<Row> ite1 = dObj.getRows("LAYER2MAPPING", crit1);
            while (ite1.hasNext()) {
                Row mapRow = ite1.next();
                tempList.add(mapRow.get("ENDNODEADDRESS"));
                availList.add(mapRow.get("FROMNODEADDRESS"));
            }
            tempArray = tempList.toArray(new Object[tempList.size()]);
            availArray = availList.toArray(new Object[availList.size()]);
        }
        Criteria criteria = new Criteria(new Column("SWITCHARPCACHE", "ENDNETADDRESS"), tempArray, QueryConstants.NOT_IN).and(new Criteria(new Column("SWITCHARPCACHE", "MAPID"), mapId, QueryConstants.EQUAL));
        if(level != lastLevel) {
            criteria = criteria.and(new Criteria(new Column("SWITCHARPCACHE", "DEVICEADDRESS"), availArray, QueryConstants.IN)).and(new Criteria(new Column("SWITCHARPCACHE", "LEVEL"), level, QueryConstants.EQUAL));
        }
        sq.setCriteria(criteria);
        DataObject arpObject = DataAccess.get(sq);
        
        if (arpObject != null && !arpObject.isEmpty()) {
            Set<Map> arpSet = new HashSet<Map>();
            Iterator<Row> ite = arpObject.getRows("SWITCHARPCACHE");
            while (ite.hasNext()) {
                Row arpRow = ite.next();
                Map arpMap = new HashMap();
                arpMap.put("mapId", mapId);
                arpMap.put("fromAddress", arpRow.get("DEVICEADDRESS"));
                arpMap.put("ifIndex", (Integer) arpRow.get("IFINDEX"));
                arpMap.put("ifName", arpRow.get("IFNAME"));
                arpMap.put("endAddress", arpRow.get("ENDNETADDRESS"));
                arpMap.put("endPhysAddress", arpRow.get("ENDPHYSADDRESS"));
                arpSet.add(arpMap);
            }
            return arpSet;
        }
        return null;
    }
    
    /**
     * All device-props rows of the map, or an empty DataObject when there are none.
     */
    public DataObject getLayer2DeviceProps(long mapId) throws DataAccessException {
        SelectQuery sq = new SelectQueryImpl(new Table("LAYER2DEVICEPROPS"));
        sq.addSelectColumn(new Column("LAYER2DEVICEPROPS", "*"));
        Criteria crit = new Criteria(new Column("LAYER2DEVICEPROPS", "MAPID"), mapId, QueryConstants.EQUAL);
        sq.setCriteria(crit);
        return DataAccess.get(sq);
    }

    /**
     * Picks the layout's coordinate table: null or "RadialTree" gives the radial table,
     * "BalloonTree" the balloon table, and any other value the node-link table.
     */
    public Map getLayoutCoordinates(long mapId, String layout) throws DataAccessException {
        Map coordinates = new HashMap();
        String layoutTable;
        if (layout == null || layout.equals("RadialTree")) {
            layoutTable = "LAYER2RADIALTREEMAPPING";
        } else if (layout.equals("BalloonTree")) {
            layoutTable = "LAYER2BALLOONTREEMAPPING";
        } else {
            layoutTable = "LAYER2NODELINKMAPPING";
        }
        coordinates = getCoordinatesFromDB(mapId, layoutTable);
        return coordinates;
    }

    // Adds the given device properties
    public void updateDeviceProps(DataObject dObj) throws DataAccessException {
        // A null or empty DataObject is ignored; otherwise its rows are inserted, not merged with
        // existing ones.
        if (dObj == null || dObj.isEmpty()) {
            return;
        }
        DataAccess.add(dObj);
    }

    /**
     * Without a device filter this returns the parent of every end node in the map.
     */
    public Map getParentMap(long mapId) throws DataAccessException {
        return getParentMap(mapId, null);
    }
    // Gets Parent Map for elements in the devices List
    public Map getParentMap(long mapId, List devices) throws DataAccessException {
        // Builds end node to source node from the mapping rows, limited to the listed end nodes
        // when a non-empty list is given. An end node with several incoming rows keeps whichever
        // source is iterated last. No rows gives an empty map, never null.
        SelectQuery sq = new SelectQueryImpl(new Table("LAYER2MAPPING"));
        sq.addSelectColumn(new Column("LAYER2MAPPING", "*"));
        Criteria crit = new Criteria(new Column("LAYER2MAPPING", "MAPID"), mapId, QueryConstants.EQUAL);
        if(devices != null && !devices.isEmpty()) {
            crit = crit.and(new Criteria(new Column("LAYER2MAPPING", "ENDNODEADDRESS"), devices.toArray(), QueryConstants.IN));
        }
        sq.setCriteria(crit);
        DataObject dObj = DataAccess.get(sq);
        Map parentMap = new HashMap();
        if (dObj == null || dObj.isEmpty()) {
            return parentMap;
        }
        Iterator<Row> ite = dObj.getRows("LAYER2MAPPING");
        while (ite.hasNext()) {
            Row pRow = ite.next();
            parentMap.put(pRow.get("ENDNODEADDRESS"), pRow.get("FROMNODEADDRESS"));
        }
        return parentMap;
    }
}
