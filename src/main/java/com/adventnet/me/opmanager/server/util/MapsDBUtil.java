/*
 * Stores per-user map display settings as PROPNAME/PROPVAL rows in a table named by the caller,
 * optionally narrowed to one widget by WIDGETID. getMapProperties reads those rows; when none
 * exist it seeds them, a widget from the user's own MapProps settings and a user from built-in
 * defaults, and writes the seed back through setMapProps so the next read finds stored rows.
 * updateMapProperties rewrites existing rows for the logged-in user and pushes a changed distance
 * unit to all of that user's MapWidgetProps rows. isGmapWidgetChoosen reports whether a named map
 * is placed on a given dashboard.
 */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public class MapsDBUtil {

    private static MapsDBUtil mapsDBUtil = null;

    private MapsDBUtil() {
    }

    public static synchronized MapsDBUtil getInstance() {
        if (mapsDBUtil == null) {
            mapsDBUtil = new MapsDBUtil();
        }
        return mapsDBUtil;
    }

    /**
     * With a null or empty widgetId the criteria match every row of the user in the table,
     * whatever the widget; a non-numeric widgetId throws NumberFormatException.
     */
    private DataObject getMapPropertiesDO(long userId, String widgetId, String tableName) throws DataAccessException {
        SelectQuery sq = new SelectQueryImpl(new Table(tableName));
        sq.addSelectColumn(new Column(tableName, "*"));
        Criteria crit = new Criteria(new Column(tableName, "USERID"), Long.valueOf(userId), QueryConstants.EQUAL);
        if (widgetId != null && !widgetId.isEmpty()) {
            crit = crit.and(new Criteria(new Column(tableName, "WIDGETID"), Long.valueOf(widgetId), QueryConstants.EQUAL));
        }
        sq.setCriteria(crit);
        DataObject mapsDO = DataAccess.get(sq);
        return mapsDO;
    }

    /**
     * Only rows that already exist are changed: a key without a stored row is skipped, not
     * inserted, and a key missing from prop sets PROPVAL to null.
     */
    public void updateMapProperties(String widgetId, Properties prop, List<String> propKey, String tableName) throws DataAccessException {
        long userId = APIUtil.getInstance().getUserId();
        DataObject mapDO = getMapPropertiesDO(userId, widgetId, tableName);
        for (String key : propKey) {
            Row row = mapDO.getRow(tableName, new Criteria(new Column(tableName, "PROPNAME"), key, QueryConstants.EQUAL));
            if (row != null) {
                row.set("PROPVAL", prop.getProperty(key));
                mapDO.updateRow(row);
            }
        }
        DataAccess.update(mapDO);

        // Changing the user-level unit also updates every MapWidgetProps row of that user named
        // ZMap_Unit, so widgets follow the user's unit.
        if ((widgetId == null || widgetId.isEmpty())
                && prop.getProperty("ZMap_Unit") != null) {
            UpdateQuery mapUpdate = new UpdateQueryImpl("MapWidgetProps");
            mapUpdate.setUpdateColumn("PROPVAL", prop.getProperty("ZMap_Unit"));
            Criteria updateCriteria = new Criteria(new Column("MapWidgetProps", "PROPNAME"), "ZMap_Unit", QueryConstants.EQUAL);
            updateCriteria = updateCriteria.and(new Criteria(new Column("MapWidgetProps", "USERID"), Long.valueOf(userId), QueryConstants.EQUAL));
            mapUpdate.setCriteria(updateCriteria);
            DataAccess.update(mapUpdate);           
        }
    }

    /**
     * A non-empty location is changed in place and returned, so the caller's object gains or
     * overwrites GMap_Mode and ZMap_Unit.
     */
    public Properties getDefaultMapProps(Properties location) throws DataAccessException {
        if (location == null || location.isEmpty()) {
            location = new java.util.Properties();
            location.put("LATITUDE", "37.4419");
            location.put("LONGITUDE", "-122.1419");
            location.put("ZOOM", "13");
        }
        location.put("GMap_Mode", "roadmap");
        location.put("ZMap_Unit", "kilometers");
        return location;
    }

    public Properties getMapProperties(long userId, Properties location, String widgetId, String tableName) throws DataAccessException {
        Properties mapProp = new Properties();
        // A userId of -1 gets defaults only, and nothing is read or stored.
        if (userId == -1) {
            return getDefaultMapProps(location);
        }
        DataObject mapsDO = getMapPropertiesDO(userId, widgetId, tableName);
        if (mapsDO == null || mapsDO.isEmpty()) {
            // No stored properties yet: fall back to the user's map or the defaults and store them
            if (widgetId != null && !widgetId.isEmpty()) {
                // The recursive call with no widget reads the user's MapProps rows, or seeds and
                // stores them first, so a new widget starts from the user's own settings.
                mapProp = getMapProperties(userId, location, null, "MapProps");
            } else {
                mapProp = getDefaultMapProps(location);
            }
            // Persisting the seeded values means the next call takes the stored-rows path below.
            setMapProps(userId, widgetId, new ArrayList<>(mapProp.stringPropertyNames()), mapProp, tableName);
            return mapProp;
        }
        Iterator it = mapsDO.getRows(tableName);
        // If two rows share a PROPNAME, the one read last wins.
        while (it.hasNext()) {
            Row row = (Row) it.next();
            mapProp.setProperty((String) row.get("PROPNAME"), (String) row.get("PROPVAL"));
        }
        return mapProp;
    }

    /**
     * Inserts one new row per key present in mapProp, adding WIDGETID only when a widget is given;
     * all rows are added together in one DataAccess.add call.
     */
    private void setMapProps(long userId, String widgetId, List<String> mapKey, Properties mapProp, String tableName) throws DataAccessException {
        DataObject dObj = (DataObject) new WritableDataObject();
        for (String key : mapKey) {
            if (mapProp.containsKey(key)) {
                Row row = new Row(tableName);
                row.set("USERID", Long.valueOf(userId));
                if (widgetId != null && !widgetId.isEmpty()) {
                    row.set("WIDGETID", Long.valueOf(widgetId));
                }
                row.set("PROPNAME", key);
                row.set("PROPVAL", mapProp.get(key));
                dObj.addRow(row);
            }
        }
        DataAccess.add(dObj);
    }

    /**
     * Joins map details to widgets on MAPID and widgets to dashboard associations on WIDGETID,
     * returning true when any row matches both the map name and the dashboard.
     */
    public boolean isGmapWidgetChoosen(String mapName, Long dashboardID) throws DataAccessException {
    	SelectQuery sq = new SelectQueryImpl(new Table("GMapDetails"));
        sq.addSelectColumn(new Column("GMapDetails", "*"));
        sq.addSelectColumn(new Column("GMapWidget", "*"));
        sq.addSelectColumn(new Column("WidgetAssociation", "*"));
        sq.addJoin(new Join("GMapDetails", "GMapWidget", new String[]{"MAPID"}, new String[]{"MAPID"},Join.INNER_JOIN));
        sq.addJoin(new Join("GMapWidget", "WidgetAssociation", new String[]{"WIDGETID"}, new String[]{"ASSOCIATIONID"},Join.INNER_JOIN));
        Criteria cri = new Criteria(new Column("GMapDetails", "MAPNAME"), mapName, QueryConstants.EQUAL);
        cri = cri.and(new Criteria(new Column("WidgetAssociation", "DASHBOARDID"), dashboardID, QueryConstants.EQUAL));
        sq.setCriteria(cri);
        DataObject mapObj = DataAccess.get(sq);
        if (mapObj.isEmpty()) {
            return false;
        }
        return true;
    }
}
