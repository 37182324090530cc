package com.adventnet.me.opmanager.watchdog.dc;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The kinds of monitor the watchdog reports on, read once from the MonitorTypes table (id, type
 * name as the protocol is stored, display name key). Also keeps the type names last shown in the
 * failed monitor and failed credential lists, so a search on a shown name can be turned back into
 * its type.
 */
public class MonitorTypes {

    /**
     * Created on the first getInstance call, under that method's lock, and kept for good. A failed
     * load is therefore not retried until restart.
     */
    private static MonitorTypes monitorTypes = null;

    /** Type name (protocol) to the friendly name last listed; searched by value. */
    private static Map<String, String> lastUsedMonitorType = new HashMap<String, String>();
    /**
     * Credential types last shown, used the same way as lastUsedMonitorType.
     */
    private static Map<String, String> lastUsedCredType = new HashMap<String, String>();

    /**
     * These three maps are filled only by the constructor and only read afterwards.
     */
    private final Map<String, Integer> nameVsID = new ConcurrentHashMap<String, Integer>();
    private final Map<Integer, String> idVsName = new ConcurrentHashMap<Integer, String>();
    private final Map<String, String> nameVsDisplayName = new ConcurrentHashMap<String, String>();

    public static synchronized MonitorTypes getInstance() {
        if (monitorTypes == null) {
            monitorTypes = new MonitorTypes();
        }
        return monitorTypes;
    }

    /**
     * A load error is only logged. The maps stay empty or partly filled, so names then map to
     * defaultMonitorTypeID and friendly names fall back to the type name.
     */
    private MonitorTypes() {
        try {
            SelectQueryImpl sqi = new SelectQueryImpl(new Table("MonitorTypes"));
            sqi.addSelectColumn(new Column("MonitorTypes", "*"));
            DataObject dobj = DataAccess.get(sqi);
            Iterator rows = dobj.getRows("MonitorTypes");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                Object id = row.get("MonitorTypeID");
                String name = (String) row.get("MonitorTypeName");
                // Rows without an id or name are skipped. A row with no display name still gets an
                // id.
                if (id == null || name == null) {
                    continue;
                }
                // Going through String.valueOf accepts any numeric column type. A non-numeric id
                // throws, which ends the load with only the earlier rows kept.
                Integer typeID = Integer.valueOf(String.valueOf(id));
                nameVsID.put(name, typeID);
                idVsName.put(typeID, name);
                String dispName = (String) row.get("MonDisplayName");
                if (dispName != null) {
                    nameVsDisplayName.put(name, dispName);
                }
            }
            FailedPDLogger.printLog(4, "MonitorTypes :: loaded :: " + nameVsID);
        } catch (Exception e) {
            FailedPDLogger.printErr(1, "MonitorTypes :: Exception :: loading monitor types :: " + e.getMessage(), e);
        }
    }

    /** The localized display name of the type; the type name itself when the table has none. */
    public String getFriendlyNameOfType(String typeName) {
        if (typeName == null) {
            return null;
        }
        String dispName = nameVsDisplayName.get(typeName);
        // The stored display name is a resource key. It is resolved on every call.
        return dispName == null ? typeName : NmsUtil.GetString(dispName);
    }

    /** The id of the type; FailedPDConstants.defaultMonitorTypeID for a name the table lacks. */
    public int getTypeIDFromName(String typeName) {
        Integer id = typeName == null ? null : nameVsID.get(typeName);
        return id == null ? FailedPDConstants.defaultMonitorTypeID : id.intValue();
    }

    /** The type name of the id, or null when the table has no such id. */
    public String getTypeNameFromID(int typeID) {
        return idVsName.get(Integer.valueOf(typeID));
    }

    /**
     * This returns the live map, not a copy.
     */
    public static Map<String, String> getLastUsedMonitorType() {
        return lastUsedMonitorType;
    }

    public static void setLastUsedMonitorType(Map<String, String> monitorTypesShown) {
        // The whole map is replaced, not merged. It is copied, so later changes to the caller's
        // map do not show here.
        lastUsedMonitorType = new HashMap<String, String>(monitorTypesShown);
    }

    public static Map<String, String> getLastUsedCredType() {
        return lastUsedCredType;
    }

    public static void setLastUsedCredType(Map<String, String> credTypesShown) {
        lastUsedCredType = new HashMap<String, String>(credTypesShown);
    }
}
