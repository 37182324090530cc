/* Stand-in for the persistence framework's Row: the values of one table row, read and set by column
 * name (case-insensitive; names are kept upper case). A new row of a table whose key column is
 * generated in PostgreSQL holds a UniqueValueHolder there until it is written, and reads the column
 * defaults of its table (a constant default: 'text'::type, a number, true or false) for the columns
 * not set, until it is written; they are not values set in it. The values read from
 * the database are kept as the original values, so that a write sends only what changed. */
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.SQLBuilder;
import com.adventnet.persistence.internal.UniqueValueHolder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Row implements Serializable, Cloneable
{
    private String tableName;
    private LinkedHashMap<String, Object> values = new LinkedHashMap<String, Object>();
    /** The values as read from (or last written to) the database; null for a row not yet written. */
    private LinkedHashMap<String, Object> originals;
    private List<String> columns;
    private List<String> pkColumns = Collections.emptyList();
    private LinkedHashMap<String, Object> defaults = new LinkedHashMap<String, Object>();

    public Row(String tableName)
    {
        this(tableName, true);
    }

    Row(String tableName, boolean generate)
    {
        this.tableName = tableName;
        TableDefinition td = MetaDataUtil.findTableDefinition(tableName);
        if (td != null) {
            columns = new ArrayList<String>();
            for (String c : td.getColumnNames()) {
                columns.add(key(c));
            }
            pkColumns = new ArrayList<String>();
            for (String c : td.getPrimaryKeyColumns()) {
                pkColumns.add(key(c));
            }
            if (generate) {
                for (ColumnDefinition cd : td.getColumnList()) {
                    if (cd.isGenerated()) {
                        values.put(key(cd.getColumnName()), new UniqueValueHolder(tableName, key(cd.getColumnName())));
                    }
                    else if (cd.getDefaultValue() != null) {
                        Matcher m = Pattern.compile("'(.*)'::[\\w ]+").matcher(cd.getDefaultValue().toString());
                        String d = m.matches() ? m.group(1).replace("''", "'") : cd.getDefaultValue().toString();
                        if (m.matches() || d.matches("-?[\\d.]+|true|false")) {
                            defaults.put(key(cd.getColumnName()), SQLBuilder.convert(d, cd.getSQLType()));
                        }
                    }
                }
            }
        }
    }

    static String key(String column)
    {
        return column.toUpperCase(Locale.ROOT);
    }

    public String getTableName()
    {
        return tableName;
    }

    public Object get(String columnName)
    {
        String k = key(columnName);
        return values.containsKey(k) || originals != null ? values.get(k) : defaults.get(k);
    }

    /** The value of the column at this 1-based position. */
    public Object get(int columnIndex)
    {
        return values.get(getColumns().get(columnIndex - 1));
    }

    public void set(String columnName, Object value)
    {
        String k = key(columnName);
        if (columns != null && !columns.contains(k)) {
            throw new IllegalArgumentException("No column " + columnName + " in table " + tableName);
        }
        values.put(k, value);
    }

    public void set(int columnIndex, Object value)
    {
        values.put(getColumns().get(columnIndex - 1), value);
    }

    public String getString(String columnName)
    {
        Object v = get(columnName);
        return v == null ? null : v.toString();
    }

    public Integer getInt(String columnName)
    {
        Object v = get(columnName);
        return v == null ? null : v instanceof Number ? ((Number) v).intValue() : Integer.valueOf(v.toString().trim());
    }

    public Long getLong(String columnName)
    {
        Object v = get(columnName);
        return v == null ? null : v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString().trim());
    }

    /** Sets the columns named by the map's keys. */
    public void setAll(Map values)
    {
        for (Object e : values.entrySet()) {
            Map.Entry entry = (Map.Entry) e;
            set(String.valueOf(entry.getKey()), entry.getValue());
        }
    }

    /** Sets the columns in table order from the list's values. */
    public void setAll(List values)
    {
        List<String> cols = getColumns();
        if (values.size() > cols.size()) {
            throw new IllegalArgumentException(values.size() + " values for " + cols.size() + " columns of " + tableName);
        }
        for (int i = 0; i < values.size(); i++) {
            values(cols.get(i), values.get(i));
        }
    }

    private void values(String column, Object value)
    {
        this.values.put(column, value);
    }

    /** The column names of the table (upper case), or the ones set when the table is unknown. */
    public List<String> getColumns()
    {
        return columns != null ? columns : new ArrayList<String>(values.keySet());
    }

    public List<Object> getValues()
    {
        List<Object> list = new ArrayList<Object>();
        for (String c : getColumns()) {
            list.add(values.get(c));
        }
        return list;
    }

    public Object getOriginalValue(String columnName)
    {
        return originals == null ? null : originals.get(key(columnName));
    }

    public List<String> getPKColumns()
    {
        return pkColumns;
    }

    public List<Object> getPKValues()
    {
        List<Object> list = new ArrayList<Object>();
        for (String c : pkColumns) {
            list.add(values.get(c));
        }
        return list;
    }

    /** Marks every column as changed, so that the next write sends all of them. */
    public void markAsDirty()
    {
        if (originals != null) {
            originals.clear();
        }
    }

    /** Marks the column at this 1-based position as changed; with no column there, every column. */
    public void markAsDirty(int columnIndex)
    {
        List<String> cols = getColumns();
        if (columnIndex < 1 || columnIndex > cols.size()) {
            markAsDirty();
        }
        else if (originals != null) {
            originals.remove(cols.get(columnIndex - 1));
        }
    }

    // ---- used by DataAccess and WritableDataObject ----

    boolean isWritten()
    {
        return originals != null;
    }

    /** The columns whose values differ from the ones read from the database. */
    List<String> getChangedColumns()
    {
        List<String> changed = new ArrayList<String>();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            if (originals == null || !originals.containsKey(e.getKey()) || !same(originals.get(e.getKey()), e.getValue())) {
                changed.add(e.getKey());
            }
        }
        return changed;
    }

    Map<String, Object> getValueMap()
    {
        return values;
    }

    Map<String, Object> getOriginalMap()
    {
        return originals;
    }

    /** Takes these values as the ones now in the database. */
    void markWritten()
    {
        originals = new LinkedHashMap<String, Object>(values);
    }

    void markNew()
    {
        originals = null;
    }

    static boolean same(Object a, Object b)
    {
        if (a == b) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }
        if (a instanceof Number && b instanceof Number) {
            return a.toString().equals(b.toString()) || ((Number) a).doubleValue() == ((Number) b).doubleValue();
        }
        if (a instanceof byte[] && b instanceof byte[]) {
            return java.util.Arrays.equals((byte[]) a, (byte[]) b);
        }
        return a.equals(b);
    }

    public Object clone()
    {
        try {
            Row r = (Row) super.clone();
            r.values = new LinkedHashMap<String, Object>(values);
            r.originals = originals == null ? null : new LinkedHashMap<String, Object>(originals);
            return r;
        }
        catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public String toString()
    {
        return "<" + tableName + " " + values + ">";
    }
}
