package com.adventnet.me.opmanager.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads of the custom fields: their definitions (CustomFieldsDefinition) with the column that
 * holds each (FieldsMetaData.ALIASNAME, through RelationshipTable), and the values of a device or
 * interface (one row per object in CustomFieldsForDevices / CustomFieldsForInterfaces, one column
 * per field). Object type 1 is a device, 2 an interface.
 */
public class CustomFieldsDBUtil {

    private static CustomFieldsDBUtil instance = null;

    private static final String DEVICE_TABLE = "CustomFieldsForDevices";
    private static final String INTERFACE_TABLE = "CustomFieldsForInterfaces";

    /**
     * A field without a RelationshipTable and FieldsMetaData row is not listed. Rows come in field
     * ID order for the callers' LinkedHashMaps.
     */
    private static final String ASSIGNED_FIELDS = "select cfd.CUSTOMFIELDID, cfd.FIELDNAME, cfd.DATATYPE, cfd.FIELDLENGTH, cfd.DESCRIPTION, fm.ALIASNAME from CustomFieldsDefinition cfd inner join RelationshipTable rt on rt.CUSTOMFIELDID=cfd.CUSTOMFIELDID inner join FieldsMetaData fm on fm.ID=rt.ID where cfd.OBJECTTYPE=? order by cfd.CUSTOMFIELDID";

    /**
     * Matches "$name(arg)". For "$cf(Location)", group 1 is "cf" and group 2 is "Location". The
     * argument ends at the first ')'.
     */
    private static final Pattern TOKEN = Pattern.compile("\\$(\\w+)\\(([^)]*)\\)");

    public static synchronized CustomFieldsDBUtil getInstance() {
        if (instance == null) {
            instance = new CustomFieldsDBUtil();
        }
        return instance;
    }

    /** The value table under its own spelling; null for a table that holds no custom field values. */
    private static String valueTable(String tableName) {
        // Matched ignoring case but returned as the constant, so only these two names are ever put
        // into SQL text.
        if (DEVICE_TABLE.equalsIgnoreCase(tableName)) {
            return DEVICE_TABLE;
        }
        if (INTERFACE_TABLE.equalsIgnoreCase(tableName)) {
            return INTERFACE_TABLE;
        }
        OpManagerLogger.printLog(2, "CustomFieldsDBUtil :: " + tableName + " holds no custom field values");
        return null;
    }

    /** A stored value as text; numbers without a needless fraction. */
    private String text(Object value) {
        if (value == null) {
            return null;
        }
        // A numeric value of 12 becomes "12", and 12.50 becomes "12.5".
        if (value instanceof Number) {
            return doubleToString(((Number) value).doubleValue());
        }
        return String.valueOf(value).trim();
    }

    /** A number as plain text, without exponent and without trailing zeros (12.0 is 12). */
    public String doubleToString(double value) {
        // BigDecimal.valueOf throws on NaN and infinities, so they keep Double's text, e.g. "NaN".
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return String.valueOf(value);
        }
        // 1.0E7 becomes "10000000" rather than "1E+7".
        return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
    }

    // ---------------------------------------------------------------- field definitions

    /**
     * The fields of an object type, field id vs its properties: CUSTOMFIELDID, FIELDNAME,
     * DATATYPE, FIELDLENGTH, DESCRIPTION and ALIASNAME (the column of its values).
     */
    public Map getAssignedDeviceCFAsProps(Integer objectType) {
        Map fields = new LinkedHashMap();
        for (Object[] row : OpManagerDBUtil.selectRows(ASSIGNED_FIELDS, objectType)) {
            Properties props = new Properties();
            // The ID stays in its stored type and is also the map key. Lookups must use that same
            // type.
            props.put("CUSTOMFIELDID", row[0]);
            props.setProperty("FIELDNAME", String.valueOf(row[1]));
            props.setProperty("DATATYPE", String.valueOf(row[2]));
            // Properties rejects null values, so a missing length is left out rather than put.
            if (row[3] != null) {
                props.put("FIELDLENGTH", row[3]);
            }
            props.setProperty("DESCRIPTION", row[4] == null ? "" : String.valueOf(row[4]));
            props.setProperty("ALIASNAME", String.valueOf(row[5]));
            fields.put(row[0], props);
        }
        return fields;
    }

    public Map getAssignedDeviceCFAsProps(int objectType) {
        return getAssignedDeviceCFAsProps(Integer.valueOf(objectType));
    }

    /** Field name vs column, for the device fields. */
    public Map getEnabledCustomFieldsWithAliasNames() {
        Map fields = new LinkedHashMap();
        // Object type 1 is a device. If a field name repeats, the later column in ID order wins.
        for (Object[] row : OpManagerDBUtil.selectRows(ASSIGNED_FIELDS, Integer.valueOf(1))) {
            fields.put(String.valueOf(row[1]), String.valueOf(row[5]));
        }
        return fields;
    }

    /** Column vs data type (Text, Numeric, Date) of the fields of an object type. */
    public Map getCFType(int objectType) {
        Map types = new HashMap();
        for (Object[] row : OpManagerDBUtil.selectRows(ASSIGNED_FIELDS, Integer.valueOf(objectType))) {
            types.put(String.valueOf(row[5]), String.valueOf(row[2]));
        }
        return types;
    }

    /** Field name vs column of the given device fields (those that exist). */
    public HashMap getCustomFieldAliasNames(String[] fieldNames) {
        HashMap aliases = new HashMap();
        for (String fieldName : fieldNames) {
            // One query per name. Names with no device field definition are left out of the map.
            Object alias = OpManagerDBUtil.selectValue("select fm.ALIASNAME from CustomFieldsDefinition cfd inner join RelationshipTable rt on rt.CUSTOMFIELDID=cfd.CUSTOMFIELDID inner join FieldsMetaData fm on fm.ID=rt.ID where cfd.OBJECTTYPE=1 and cfd.FIELDNAME=?", fieldName);
            if (alias != null) {
                aliases.put(fieldName, String.valueOf(alias));
            }
        }
        return aliases;
    }

    public boolean doesThisFieldAlreadyExists(String fieldName, Integer objectType) {
        return OpManagerDBUtil.selectValue("select CUSTOMFIELDID from CustomFieldsDefinition where FIELDNAME=? and OBJECTTYPE=?", fieldName, objectType) != null;
    }

    // ---------------------------------------------------------------- values

    /** Whether the device (or interface) already has a row of values in the table. */
    public boolean isItUpdateForThisDevice(String deviceName, String tableName) {
        String table = valueTable(tableName);
        // An unknown table gives false without a query.
        return table != null && OpManagerDBUtil.selectValue("select DEVICENAME from " + table + " where DEVICENAME=?", deviceName) != null;
    }

    /** The fields of the object type, each with the object's value under its column name. */
    public Map getCFsForThisDevice(String deviceName, Integer objectType, String tableName) {
        Map fields = getAssignedDeviceCFAsProps(objectType);
        String table = valueTable(tableName);
        // With an unknown table, the definitions are still returned, just without values.
        if (table == null) {
            return fields;
        }
        Map<String, Object> values = rowByColumn(table, deviceName);
        for (Object f : fields.values()) {
            Properties props = (Properties) f;
            String alias = props.getProperty("ALIASNAME");
            // Stored values are keyed in upper case, so the alias is upper-cased to find them. The
            // value is then stored under the alias as spelt.
            String value = text(values.get(alias.toUpperCase()));
            // No row or a null column leaves the alias property unset.
            if (value != null) {
                props.setProperty(alias, value);
            }
        }
        return fields;
    }

    public Map getCFsForThisDevice(String deviceName, int objectType, String tableName) {
        return getCFsForThisDevice(deviceName, Integer.valueOf(objectType), tableName);
    }

    /** The values of the row of an object, upper-case column name vs value. */
    private Map<String, Object> rowByColumn(String table, String deviceName) {
        Map<String, Object> values = new HashMap<String, Object>();
        try {
            DataObject dobj = DataAccess.get(table, new Criteria(new Column(table, "DEVICENAME"), deviceName, QueryConstants.EQUAL));
            if (dobj != null && !dobj.isEmpty()) {
                // Only the first row for the name is used.
                Row row = dobj.getFirstRow(table);
                List<String> columns = row.getColumns();
                for (String column : columns) {
                    values.put(column.toUpperCase(), row.get(column));
                }
            }
        } catch (Exception e) {
            // A failed read gives an empty map, so callers see the fields without values.
            OpManagerLogger.printErr(1, "CustomFieldsDBUtil :: Unable to read the custom field values of " + deviceName, e);
        }
        return values;
    }

    /** Field name vs value of each field of the object ("" when it has none), for text tokens. */
    public Properties customFieldReplacement(String deviceName, Integer objectType, String tableName) {
        Properties values = new Properties();
        Map fields = getCFsForThisDevice(deviceName, objectType, tableName);
        for (Object f : fields.values()) {
            Properties props = (Properties) f;
            // A field with no value maps to "".
            values.setProperty(props.getProperty("FIELDNAME"), props.getProperty(props.getProperty("ALIASNAME"), ""));
        }
        return values;
    }

    /** Replaces each $token(FieldName) in the text by the field's value; unknown fields stay. */
    public String replaceCustomFieldTokens(String text, Properties values, String token) {
        // Null text or values return the text unchanged.
        if (text == null || values == null) {
            return text;
        }
        Matcher m = TOKEN.matcher(text);
        // StringBuffer because appendReplacement takes one.
        StringBuffer result = new StringBuffer();
        while (m.find()) {
            // Only tokens named as the given token are replaced. The argument is trimmed, so "$cf(
            // Location )" looks up "Location".
            String value = m.group(1).equals(token) ? values.getProperty(m.group(2).trim()) : null;
            // quoteReplacement keeps any '$' or '\' in a value literal. An unknown field or other
            // token name puts the matched text back as it was.
            m.appendReplacement(result, Matcher.quoteReplacement(value != null ? value : m.group()));
        }
        m.appendTail(result);
        return result.toString();
    }

    public DataObject getCustomFieldsForDevices() throws Exception {
        // A null criteria reads every row.
        return DataAccess.get(DEVICE_TABLE, (Criteria) null);
    }

    public DataObject getCustomFieldsForInterfaces() throws Exception {
        return DataAccess.get(INTERFACE_TABLE, (Criteria) null);
    }

    // ---------------------------------------------------------------- serial numbers

    /** Device vs the serial number found in its hardware details, for the devices that have one. */
    public HashMap<String, String> getSerialNumberforDevice(String[] deviceNames) {
        HashMap<String, String> serials = new HashMap<String, String>();
        for (String deviceName : deviceNames) {
            // One query per device, matched by the ManagedObject name.
            Object serial = OpManagerDBUtil.selectValue("select HardwareInformation.HW_SERIALNUMBER from HardwareInformation inner join ManagedObject on ManagedObject.MOID=HardwareInformation.MOID where ManagedObject.NAME=?", deviceName);
            // Blank serial numbers are left out. Stored ones are trimmed.
            if (serial != null && !String.valueOf(serial).trim().isEmpty()) {
                serials.put(deviceName, String.valueOf(serial).trim());
            }
        }
        return serials;
    }

    /** Whether the serial number field of a device may be filled: it has no value yet. */
    public boolean isItUpdateSerialNumber(String deviceName, String tableName, String aliasName) {
        String table = valueTable(tableName);
        // A null alias, or one with characters outside [A-Za-z0-9_], gives false.
        if (table == null || aliasName == null || !aliasName.matches("\\w+")) {
            return false;
        }
        String value = text(rowByColumn(table, deviceName).get(aliasName.toUpperCase()));
        // A missing row, a null value, and whitespace-only text (trimmed by text()) all count as
        // empty.
        return value == null || value.isEmpty();
    }

    // ---------------------------------------------------------------- central server

    /** Values sent by a probe: each row of the data object replaces or adds the object's row. */
    public void customFieldDataCentralSync(DataObject incoming) throws Exception {
        for (String table : new String[]{DEVICE_TABLE, INTERFACE_TABLE}) {
            // Either table may be absent from the incoming object.
            if (!incoming.containsTable(table)) {
                continue;
            }
            List<Row> rows = new ArrayList<Row>();
            for (Iterator<Row> it = incoming.getRows(table); it.hasNext();) {
                rows.add(it.next());
            }
            for (Row row : rows) {
                Object deviceName = row.get("DEVICENAME");
                // Each row is looked up by DEVICENAME and written on its own. An exception ends
                // the sync with earlier rows already stored.
                DataObject existing = DataAccess.get(table, new Criteria(new Column(table, "DEVICENAME"), deviceName, QueryConstants.EQUAL));
                if (existing == null || existing.isEmpty()) {
                    DataObject toAdd = new WritableDataObject();
                    // A clone is added, so the incoming data object keeps its own rows.
                    toAdd.addRow((Row) row.clone());
                    DataAccess.add(toAdd);
                } else {
                    existing.updateRow((Row) row.clone());
                    DataAccess.update(existing);
                }
            }
        }
    }
}
