/* Stand-in for the persistence framework's WritableDataObject: the DataObject that holds rows per
 * table in memory and remembers what was added, changed (values differ from the ones read) or
 * deleted, so that DataAccess.add/update can write exactly that to PostgreSQL. */
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SortColumn;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class WritableDataObject implements DataObject
{
    /** Rows per table, keyed by the lower case table name, in the order the tables came in. */
    private LinkedHashMap<String, List<Row>> tables = new LinkedHashMap<String, List<Row>>();
    private Set<Row> added = Collections.newSetFromMap(new IdentityHashMap<Row, Boolean>());
    private Set<Row> blind = Collections.newSetFromMap(new IdentityHashMap<Row, Boolean>());
    private List<Row> deleted = new ArrayList<Row>();
    /** The joins of the query that read the rows (DataAccess.get). */
    private List<Join> joins = Collections.<Join>emptyList();

    public WritableDataObject()
    {
    }

    void setJoins(List<Join> joins)
    {
        this.joins = joins;
    }

    private static String key(String tableName)
    {
        return tableName.toLowerCase(Locale.ROOT);
    }

    private List<Row> list(String tableName)
    {
        List<Row> l = tables.get(key(tableName));
        return l == null ? Collections.<Row>emptyList() : l;
    }

    private List<Row> listFor(String tableName)
    {
        List<Row> l = tables.get(key(tableName));
        if (l == null) {
            l = new ArrayList<Row>();
            tables.put(key(tableName), l);
        }
        return l;
    }

    private boolean holds(Row row)
    {
        for (Row r : list(row.getTableName())) {
            if (r == row) {
                return true;
            }
        }
        return false;
    }

    /** The row of this object with the same table and key values, or null. */
    private Row findSame(Row row)
    {
        if (holds(row)) {
            return row;
        }
        List<String> pk = row.getPKColumns();
        if (pk.isEmpty()) {
            return null;
        }
        for (Row r : list(row.getTableName())) {
            if (samePK(r, row)) {
                return r;
            }
        }
        return null;
    }

    static boolean samePK(Row a, Row b)
    {
        List<String> pk = a.getPKColumns();
        if (pk.isEmpty() || !a.getTableName().equalsIgnoreCase(b.getTableName())) {
            return false;
        }
        for (String c : pk) {
            if (!Row.same(a.get(c), b.get(c))) {
                return false;
            }
        }
        return true;
    }

    // ---- changes ----

    /** Adds the row; it is inserted by the next DataAccess.add or update. */
    public void addRow(Row row) throws DataAccessException
    {
        if (holds(row)) {
            return;
        }
        listFor(row.getTableName()).add(row);
        added.add(row);
    }

    /** Takes the row's values as changed; a row not held here replaces the held row of the same key. */
    public void updateRow(Row row) throws DataAccessException
    {
        Row held = findSame(row);
        if (held == null) {
            updateBlindly(row);
            return;
        }
        if (held != row) {
            for (Map.Entry<String, Object> e : row.getValueMap().entrySet()) {
                held.getValueMap().put(e.getKey(), e.getValue());
            }
        }
    }

    /** The row is written as an UPDATE by its key values, without having been read. */
    public void updateBlindly(Row row) throws DataAccessException
    {
        if (!holds(row)) {
            listFor(row.getTableName()).add(row);
        }
        blind.add(row);
    }

    public void deleteRow(Row row) throws DataAccessException
    {
        Row held = findSame(row);
        if (held == null) {
            if (row.isWritten() || !row.getPKColumns().isEmpty()) {
                deleted.add(row);
            }
            return;
        }
        Iterator<Row> it = list(held.getTableName()).iterator();
        while (it.hasNext()) {
            if (it.next() == held) {
                it.remove();
            }
        }
        if (added.remove(held)) {
            return;
        }
        blind.remove(held);
        deleted.add(held);
    }

    public void deleteRows(String tableName, Criteria criteria) throws DataAccessException
    {
        for (Row r : new ArrayList<Row>(list(tableName))) {
            if (criteria == null || criteria.matches(r)) {
                deleteRow(r);
            }
        }
    }

    /** Deletes the rows of the table related to the given row (all rows for null). */
    public void deleteRows(String tableName, Row joinedRow) throws DataAccessException
    {
        for (Row r : new ArrayList<Row>(list(tableName))) {
            if (joinedRow == null || related(r, joinedRow)) {
                deleteRow(r);
            }
        }
    }

    /** Like deleteRows; this stand-in does not cascade deletes to referring rows anyway. */
    public void deleteRowsIgnoreFK(String tableName, Criteria criteria) throws DataAccessException
    {
        deleteRows(tableName, criteria);
    }

    /** The row held here with the same table and key values (or the same values), or null. */
    public Row findRow(Row row) throws DataAccessException
    {
        Row held = findSame(row);
        return held != null ? held : row.getPKColumns().isEmpty() ? findEqual(row) : null;
    }

    /** The actions pending for the operation ("insert", "update", "delete"): table to ActionInfos. */
    public HashMap<String, List<ActionInfo>> getActionsFor(String operation)
    {
        HashMap<String, List<ActionInfo>> map = new HashMap<String, List<ActionInfo>>();
        List<Row> rows = new ArrayList<Row>();
        if ("delete".equalsIgnoreCase(operation)) {
            rows.addAll(deleted);
        }
        else {
            for (Row r : allRows()) {
                boolean insert = added.contains(r);
                boolean update = !insert && (blind.contains(r) || r.isWritten() && !r.getChangedColumns().isEmpty());
                if ("insert".equalsIgnoreCase(operation) ? insert : update) {
                    rows.add(r);
                }
            }
        }
        if (rows.isEmpty()) {
            return null;
        }
        for (Row r : rows) {
            List<ActionInfo> l = map.get(r.getTableName());
            if (l == null) {
                l = new ArrayList<ActionInfo>();
                map.put(r.getTableName(), l);
            }
            l.add(new ActionInfo(operation.toLowerCase(Locale.ROOT), r));
        }
        return map;
    }

    // ---- reading ----

    /**
     * The rows of the table that match the criteria, where the criteria may also name the other
     * table of the join: then a row matches when a row of that table joined to it matches.
     */
    public Iterator<Row> getRows(String tableName, Criteria criteria, Join join) throws DataAccessException
    {
        boolean base = join.getBaseTable().getTableName().equalsIgnoreCase(tableName);
        String other = base ? join.getReferencedTable().getTableName() : join.getBaseTable().getTableName();
        String[] mine = base ? join.getBaseTableColumns() : join.getReferencedTableColumns();
        String[] theirs = base ? join.getReferencedTableColumns() : join.getBaseTableColumns();
        List<Row> result = new ArrayList<Row>();
        for (Row r : list(tableName)) {
            boolean ok = false;
            for (Row o : list(other)) {
                boolean joined = true;
                for (int i = 0; mine != null && i < mine.length; i++) {
                    if (r.get(mine[i]) == null || !Row.same(r.get(mine[i]), o.get(theirs[i]))) {
                        joined = false;
                        break;
                    }
                }
                if (joined && (criteria == null || criteria.matches(merged(r, o)))) {
                    ok = true;
                    break;
                }
            }
            if (ok) {
                result.add(r);
            }
        }
        return rows(result);
    }

    /** An iterator over the rows whose remove() deletes the row last given from this object. */
    private Iterator<Row> rows(List<Row> result)
    {
        final Iterator<Row> it = result.iterator();
        return new Iterator<Row>()
        {
            private Row last;

            public boolean hasNext()
            {
                return it.hasNext();
            }

            public Row next()
            {
                return last = it.next();
            }

            public void remove()
            {
                try {
                    deleteRow(last);
                }
                catch (DataAccessException ex) {
                    throw new IllegalStateException(ex);
                }
            }
        };
    }

    /** The values of both rows in one (the first row's win), for evaluating a criteria over a join. */
    private static Row merged(Row a, Row b)
    {
        Row m = (Row) b.clone();
        m.getValueMap().putAll(a.getValueMap());
        return m;
    }

    public Row getFirstRow(String tableName, Row joinedRow) throws DataAccessException
    {
        Row r = getRow(tableName, joinedRow);
        if (r == null) {
            throw new DataAccessException("No row of table " + tableName + " for " + joinedRow);
        }
        return r;
    }

    /** The given row and the rows of the listed tables related to it, directly or through each other. */
    public DataObject getDataObject(List tableNames, Row row) throws DataAccessException
    {
        WritableDataObject result = new WritableDataObject();
        List<Row> found = new ArrayList<Row>();
        found.add(row);
        result.listFor(row.getTableName()).add(row);
        for (int i = 0; i < found.size(); i++) {
            Row from = found.get(i);
            for (Object t : tableNames) {
                for (Row r : list((String) t)) {
                    if (indexOf(found, r) < 0 && related(r, from)) {
                        found.add(r);
                        result.listFor(r.getTableName()).add(r);
                    }
                }
            }
        }
        return result;
    }

    public Iterator<Row> getRows(String tableName) throws DataAccessException
    {
        return rows(new ArrayList<Row>(list(tableName)));
    }

    public Iterator<Row> getRows(String tableName, Criteria criteria) throws DataAccessException
    {
        List<Row> result = new ArrayList<Row>();
        for (Row r : list(tableName)) {
            if (criteria == null || criteria.matches(r)) {
                result.add(r);
            }
        }
        return rows(result);
    }

    /**
     * The rows of the table that refer to, or are referred to by, the given row, or that a join of
     * the query that read them joins to it (all of them for no row).
     */
    public Iterator<Row> getRows(String tableName, Row joinedRow) throws DataAccessException
    {
        List<Row> result = new ArrayList<Row>();
        for (Row r : list(tableName)) {
            if (joinedRow == null || (related(r, joinedRow) || joined(r, joinedRow) || joined(joinedRow, r))) {
                result.add(r);
            }
        }
        return result.iterator();
    }

    /**
     * Two rows are related through a foreign key between their tables (from the database), or
     * else through the key columns of one that the other also has.
     */
    static boolean related(Row a, Row b)
    {
        List<String[]> pairs = MetaDataUtil.getJoinColumns(a.getTableName(), b.getTableName());
        if (pairs.isEmpty()) {
            List<String> keys = hasAll(a.getColumns(), b.getPKColumns()) ? b.getPKColumns()
                    : hasAll(b.getColumns(), a.getPKColumns()) ? a.getPKColumns() : Collections.<String>emptyList();
            for (String k : keys) {
                pairs.add(new String[] {k, k});
            }
        }
        if (pairs.isEmpty()) {
            return false;
        }
        if (pairs.size() > 1 && oneColumnOnOneSide(pairs)) {
            // several foreign keys to one key column (AaaImpliedRole's ROLE_ID and IMPLIEDROLE_ID
            // to AaaRole's ROLE_ID): the rows are related through any one of them
            for (String[] p : pairs) {
                Object va = a.get(p[0]);
                if (va != null && Row.same(value(va), value(b.get(p[1])))) {
                    return true;
                }
            }
            return false;
        }
        for (String[] p : pairs) {
            Object va = a.get(p[0]);
            Object vb = b.get(p[1]);
            if (va == null || !Row.same(value(va), value(vb))) {
                return false;
            }
        }
        return true;
    }

    /** A join of the query from the table of a to the table of b whose column pairs (or criteria) match. */
    private boolean joined(Row a, Row b)
    {
        for (Join j : joins) {
            String[] ca = j.getBaseTableColumns();
            if (!j.getBaseTable().getTableName().equalsIgnoreCase(a.getTableName())
                    || !j.getReferencedTable().getTableName().equalsIgnoreCase(b.getTableName())) {
                continue;
            }
            if (ca == null) {
                if (j.getCriteria() != null && j.getCriteria().matches(a, b)) {
                    return true;
                }
                continue;
            }
            boolean match = true;
            for (int i = 0; i < ca.length && match; i++) {
                Object va = a.get(ca[i]);
                match = va != null && Row.same(value(va), value(b.get(j.getReferencedTableColumns()[i])));
            }
            if (match) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasAll(List<String> columns, List<String> keys)
    {
        if (keys.isEmpty()) {
            return false;
        }
        for (String k : keys) {
            if (!columns.contains(k)) {
                return false;
            }
        }
        return true;
    }

    /** Whether all the column pairs have the same column on one side. */
    private static boolean oneColumnOnOneSide(List<String[]> pairs)
    {
        boolean first = true;
        boolean second = true;
        for (String[] p : pairs) {
            first &= p[0].equalsIgnoreCase(pairs.get(0)[0]);
            second &= p[1].equalsIgnoreCase(pairs.get(0)[1]);
        }
        return first || second;
    }

    private static Object value(Object v)
    {
        if (v instanceof com.adventnet.persistence.internal.UniqueValueHolder && ((com.adventnet.persistence.internal.UniqueValueHolder) v).getValue() != null) {
            return ((com.adventnet.persistence.internal.UniqueValueHolder) v).getValue();
        }
        return v;
    }

    public Row getRow(String tableName) throws DataAccessException
    {
        List<Row> l = list(tableName);
        return l.isEmpty() ? null : l.get(0);
    }

    public Row getRow(String tableName, Criteria criteria) throws DataAccessException
    {
        Iterator<Row> it = getRows(tableName, criteria);
        return it.hasNext() ? it.next() : null;
    }

    public Row getRow(String tableName, Row joinedRow) throws DataAccessException
    {
        Iterator<Row> it = getRows(tableName, joinedRow);
        return it.hasNext() ? it.next() : null;
    }

    /** The first row of the table, null when the DataObject has none (as its callers test). */
    public Row getFirstRow(String tableName) throws DataAccessException
    {
        return getRow(tableName);
    }

    public Object getFirstValue(String tableName, String columnName) throws DataAccessException
    {
        Row r = getFirstRow(tableName);
        return r == null ? null : r.get(columnName);
    }

    public Object getValue(String tableName, String columnName, Criteria criteria) throws DataAccessException
    {
        Row r = getRow(tableName, criteria);
        return r == null ? null : r.get(columnName);
    }

    public Object getValue(String tableName, String columnName, Row row) throws DataAccessException
    {
        Row r = getRow(tableName, row);
        return r == null ? null : value(r.get(columnName));
    }

    public Iterator get(String tableName, String columnName) throws DataAccessException
    {
        List<Object> values = new ArrayList<Object>();
        for (Row r : list(tableName)) {
            values.add(r.get(columnName));
        }
        return values.iterator();
    }

    /** Sets the column in every row of the table. */
    public void set(String tableName, String columnName, Object value) throws DataAccessException
    {
        for (Row r : list(tableName)) {
            r.set(columnName, value);
        }
    }

    public int size(String tableName)
    {
        return list(tableName).size();
    }

    /** True when no table holds a row and nothing is left to delete. */
    public boolean isEmpty()
    {
        for (List<Row> l : tables.values()) {
            if (!l.isEmpty()) {
                return false;
            }
        }
        return deleted.isEmpty();
    }

    public boolean containsTable(String tableName)
    {
        return !list(tableName).isEmpty();
    }

    public List<String> getTableNames() throws DataAccessException
    {
        List<String> names = new ArrayList<String>();
        for (List<Row> l : tables.values()) {
            if (!l.isEmpty()) {
                names.add(l.get(0).getTableName());
            }
        }
        return names;
    }

    /** Takes in the rows and pending changes of the other object; rows of the same key are replaced. */
    public void merge(DataObject dataObject) throws DataAccessException
    {
        WritableDataObject other = (WritableDataObject) dataObject;
        for (List<Row> l : other.tables.values()) {
            for (Row r : l) {
                Row held = findSame(r);
                if (held == null) {
                    listFor(r.getTableName()).add(r);
                }
                else if (held != r) {
                    List<Row> mine = list(r.getTableName());
                    mine.set(indexOf(mine, held), r);
                    added.remove(held);
                    blind.remove(held);
                }
                if (other.added.contains(r)) {
                    added.add(r);
                }
                if (other.blind.contains(r)) {
                    blind.add(r);
                }
            }
        }
        for (Row d : other.deleted) {
            Row held = findSame(d);
            if (held != null) {
                deleteRow(held);
            }
            else {
                deleted.add(d);
            }
        }
    }

    private static int indexOf(List<Row> l, Row row)
    {
        for (int i = 0; i < l.size(); i++) {
            if (l.get(i) == row) {
                return i;
            }
        }
        return -1;
    }

    public void append(DataObject dataObject) throws DataAccessException
    {
        merge(dataObject);
    }

    /**
     * What changes this object into the given one: rows only there are added, rows only here are
     * deleted, rows of the same key with other values are updated.
     */
    public DataObject diff(DataObject dataObject) throws DataAccessException
    {
        WritableDataObject before = this;
        WritableDataObject after = (WritableDataObject) dataObject;
        WritableDataObject result = new WritableDataObject();
        for (List<Row> l : after.tables.values()) {
            for (Row r : l) {
                Row old = before.findSame(r);
                if (old == null && r.getPKColumns().isEmpty()) {
                    old = before.findEqual(r);
                }
                if (old == null) {
                    result.listFor(r.getTableName()).add(r);
                    result.added.add(r);
                }
                else if (!old.getValueMap().equals(r.getValueMap()) && !sameValues(old, r)) {
                    Row changed = (Row) r.clone();
                    changed.getValueMap().clear();
                    changed.getValueMap().putAll(old.getValueMap());
                    changed.markWritten();
                    changed.getValueMap().putAll(r.getValueMap());
                    result.listFor(r.getTableName()).add(changed);
                }
            }
        }
        for (List<Row> l : before.tables.values()) {
            for (Row r : l) {
                if (after.findSame(r) == null && (!r.getPKColumns().isEmpty() || after.findEqual(r) == null)) {
                    result.deleted.add(r);
                }
            }
        }
        return result;
    }

    private Row findEqual(Row row)
    {
        for (Row r : list(row.getTableName())) {
            if (sameValues(r, row)) {
                return r;
            }
        }
        return null;
    }

    /** Whether the rows hold the same values; a column not set in a new row holds its default or null, as a row read holds it. */
    private static boolean sameValues(Row a, Row b)
    {
        Set<String> columns = new HashSet<String>(a.getValueMap().keySet());
        columns.addAll(b.getValueMap().keySet());
        for (String c : columns) {
            if (!Row.same(a.get(c), b.get(c))) {
                return false;
            }
        }
        return true;
    }

    public void sortRows(String tableName, final SortColumn[] sortColumns) throws DataAccessException
    {
        List<Row> l = tables.get(key(tableName));
        if (l == null) {
            return;
        }
        l.sort(new Comparator<Row>()
        {
            public int compare(Row a, Row b)
            {
                for (SortColumn s : sortColumns) {
                    String c = s.getColumn().getColumnName();
                    int r = compareValues(a.get(c), b.get(c), s.isCaseSensitive());
                    if (r != 0) {
                        return s.isAscending() ? r : -r;
                    }
                }
                return 0;
            }
        });
    }

    @SuppressWarnings("unchecked")
    private static int compareValues(Object a, Object b, boolean caseSensitive)
    {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : 1) : -1;
        }
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof Comparable && a.getClass() == b.getClass() && !(a instanceof String)) {
            return ((Comparable<Object>) a).compareTo(b);
        }
        return caseSensitive ? a.toString().compareTo(b.toString()) : a.toString().compareToIgnoreCase(b.toString());
    }

    /** A deep copy: the rows are copied, and so is what is pending for them. */
    public Object clone()
    {
        WritableDataObject copy = new WritableDataObject();
        for (Map.Entry<String, List<Row>> e : tables.entrySet()) {
            List<Row> rows = new ArrayList<Row>();
            for (Row r : e.getValue()) {
                Row c = (Row) r.clone();
                rows.add(c);
                if (added.contains(r)) {
                    copy.added.add(c);
                }
                if (blind.contains(r)) {
                    copy.blind.add(c);
                }
            }
            copy.tables.put(e.getKey(), rows);
        }
        for (Row d : deleted) {
            copy.deleted.add((Row) d.clone());
        }
        return copy;
    }

    // ---- used by DataAccess ----

    List<Row> allRows()
    {
        List<Row> all = new ArrayList<Row>();
        for (List<Row> l : tables.values()) {
            all.addAll(l);
        }
        return all;
    }

    boolean isAdded(Row row)
    {
        return added.contains(row);
    }

    boolean isBlind(Row row)
    {
        return blind.contains(row);
    }

    List<Row> getDeletedRows()
    {
        return deleted;
    }

    /** Called after a successful write: all rows are now as in the database. */
    void clearChanges()
    {
        added.clear();
        blind.clear();
        deleted.clear();
        for (Row r : allRows()) {
            r.markWritten();
        }
    }

    /** Adds a row read from the database, unless a row of the same key (or values) is already here. */
    void addReadRow(Row row)
    {
        List<Row> l = listFor(row.getTableName());
        for (Row r : l) {
            if (row.getPKColumns().isEmpty() || !hasAll(row, row.getPKColumns()) ? sameValues(r, row) : samePK(r, row)) {
                return;
            }
        }
        row.markWritten();
        l.add(row);
    }

    private static boolean hasAll(Row row, List<String> columns)
    {
        for (String c : columns) {
            if (!row.getValueMap().containsKey(c)) {
                return false;
            }
        }
        return true;
    }

    public String toString()
    {
        StringBuilder sb = new StringBuilder("<DataObject");
        for (List<Row> l : tables.values()) {
            for (Row r : l) {
                sb.append("\n  ").append(r);
            }
        }
        return sb.append(">").toString();
    }
}
