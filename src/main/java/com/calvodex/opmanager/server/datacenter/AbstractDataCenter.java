package com.calvodex.opmanager.server.datacenter;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Common work of the data center views (racks and floors): the managed objects live in the
 * topology under their full names, and their members are named in JSON arrays.
 */
public abstract class AbstractDataCenter {

    protected TopoAPI topoAPI = null;
    /**
     * Refers to this object itself.
     */
    protected final AbstractDataCenter dcUtil = this;

    protected AbstractDataCenter() {
        try {
            // If the API cannot be obtained, topoAPI stays null. The calls below then throw, are
            // caught and logged, and return their failure value.
            topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        } catch (Exception ex) {
            OpManagerLogger.printErr(1, "AbstractDataCenter: Error Occurred while getting the TopoAPI", ex);
        }
    }

    public abstract boolean addManagedObject(Properties props);

    public abstract boolean updateManagedObject(Properties props);

    public abstract int associateObjects(Properties props);

    public abstract int updateAssociation(Properties props);

    /**
     * The name under which the object is kept in the topology; subclasses add their suffix first.
     */
    public String getFullName(String name) {
        // The base only trims; null stays null.
        return name == null ? null : name.trim();
    }

    /**
     * Gives the properties the object's full name and, when the object exists, its id as "moID".
     */
    public Properties updateProperties(Properties props) {
        String name = props.getProperty("name");
        if (name != null) {
            name = getFullName(name);
            props.setProperty("name", name);
            try {
                ManagedObject mo = topoAPI.getByName(name);
                // moID is set only when the object exists. A moID already in props is kept when no
                // object is found.
                if (mo != null) {
                    props.setProperty("moID", String.valueOf(mo.getMoID()));
                }
            } catch (Exception ex) {
                OpManagerLogger.printErr(1, "AbstractDataCenter: Error Occurred while reading " + name, ex);
            }
        }
        return props;
    }

    /**
     * Removes the object from the topology; false when it does not exist or cannot be removed.
     */
    public boolean deleteObject(String name) {
        try {
            ManagedObject mo = topoAPI.getByName(getFullName(name));
            if (mo == null) {
                return false;
            }
            topoAPI.deleteObject(mo, false, false);
            return true;
        } catch (Exception ex) {
            OpManagerLogger.printErr(1, "AbstractDataCenter: Error Occurred while deleting " + name, ex);
            return false;
        }
    }

    /**
     * Releases the lock taken by checkOut; a null object is ignored.
     */
    public void unlockTopo(ManagedObject mo) {
        if (mo == null) {
            return;
        }
        try {
            topoAPI.unlock(mo);
        } catch (Exception ex) {
            OpManagerLogger.printErr(1, "AbstractDataCenter: Error Occurred while unlocking " + mo.getName(), ex);
        }
    }

    /**
     * The ids of the managed objects named in the array's entries (by their deviceName, rackName
     * or name), by name. Names that no object has are left out.
     */
    public Map<String, Long> getMONameVSIDMap(JSONArray array) {
        Map<String, Long> nameVsId = new HashMap<String, Long>();
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject obj = array.optJSONObject(i);
            // An entry may be a plain string or an object. For an object the name comes from
            // deviceName, else rackName, else name. Empty names are dropped.
            String name = obj == null ? array.optString(i, null) : obj.optString("deviceName", obj.optString("rackName", obj.optString("name", null)));
            if (name != null && !name.isEmpty()) {
                names.add(name);
            }
        }
        // With no names, the query is never built, since "IN ()" is not valid SQL.
        if (names.isEmpty()) {
            return nameVsId;
        }
        // There is one placeholder per name, e.g. three names give "IN (?,?,?)". The names are
        // bound as parameters, never spliced into the text.
        StringBuilder sql = new StringBuilder("SELECT NAME, MOID FROM ManagedObject WHERE NAME IN (");
        for (int i = 0; i < names.size(); i++) {
            sql.append(i == 0 ? "?" : ",?");
        }
        sql.append(")");
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = NmsUtil.relapi.getPreparedStatement(sql.toString());
            for (int i = 0; i < names.size(); i++) {
                ps.setString(i + 1, names.get(i));
            }
            rs = ps.executeQuery();
            // Names that no object has produce no row, and duplicate names yield one entry.
            while (rs.next()) {
                nameVsId.put(rs.getString("NAME"), rs.getLong("MOID"));
            }
        } catch (Exception ex) {
            // On failure the map keeps whatever rows were read before it.
            OpManagerLogger.printErr(1, "AbstractDataCenter: Error Occurred while reading the ids of " + names, ex);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (ps != null) {
                    ps.close();
                }
            } catch (Exception ex) {
                OpManagerLogger.printErr(1, "AbstractDataCenter: Error Occurred while closing the statement", ex);
            }
        }
        return nameVsId;
    }

    /**
     * The number with at most two decimals, as text.
     */
    public String parseDecimal(double value) {
        // Examples: 3.14159 gives "3.14", 2.0 gives "2". 100.0 gives "100" because toPlainString
        // avoids "1E+2". NaN or infinity throws.
        return new BigDecimal(value).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }
}
