/* Stand-in for the persistence framework's DataAccess: reads rows into DataObjects and writes
 * DataObjects (what was added, changed or deleted, in one transaction), update and delete queries,
 * on the program's PostgreSQL database through JDBC. Generated key values come from the columns'
 * PostgreSQL sequences and are put into every row that holds their UniqueValueHolder. Each write
 * that changed rows publishes an OperationInfo on the data model topic (DataModelTopic) of the
 * Messenger: per operation (insert, update, delete) a copy of the rows written, and for update and
 * delete queries the table as a bulk table with an empty DataObject. */
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.AlterTableQueryImpl;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SQLBuilder;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.mfw.message.Messenger;
import com.adventnet.persistence.internal.UniqueValueHolder;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DataAccess
{
    /** The Messenger topic the data model's listeners subscribe to. */
    public static final String DATA_MODEL_TOPIC = "DataModelTopic";

    public static DataObject constructDataObject() throws DataAccessException
    {
        return new WritableDataObject();
    }

    // ---- reading ----

    /** The rows of the table that match the criteria (all rows for null). */
    public static DataObject get(String tableName, Criteria criteria) throws DataAccessException
    {
        SelectQuery q = new SelectQueryImpl(new Table(tableName));
        q.addSelectColumn(new Column(tableName, "*"));
        q.setCriteria(criteria);
        return get(q);
    }

    /** The rows of the table whose values equal the ones set in the condition row. */
    public static DataObject get(String tableName, Row condition) throws DataAccessException
    {
        return get(tableName, criteriaOf(tableName, condition));
    }

    /**
     * The rows of the tables that match the criteria; each table after the first is joined (left
     * join) to one before it through their foreign key or their common key columns.
     */
    public static DataObject get(List tableNames, Criteria criteria) throws DataAccessException
    {
        String base = (String) tableNames.get(0);
        SelectQuery q = new SelectQueryImpl(new Table(base));
        q.addSelectColumn(new Column(base, "*"));
        List<String> joined = new ArrayList<String>();
        joined.add(base);
        for (int i = 1; i < tableNames.size(); i++) {
            String t = (String) tableNames.get(i);
            Join join = null;
            for (int j = joined.size() - 1; j >= 0 && join == null; j--) {
                join = joinOf(joined.get(j), t);
            }
            if (join == null) {
                throw new DataAccessException("No key joins table " + t + " to " + joined);
            }
            q.addJoin(join);
            q.addSelectColumn(new Column(t, "*"));
            joined.add(t);
        }
        q.setCriteria(criteria);
        return get(q);
    }

    /** A left join from table a to table b on a foreign key between them, or on b's (or a's) key columns found in both. */
    private static Join joinOf(String a, String b)
    {
        List<String[]> pairs = MetaDataUtil.getJoinColumns(a, b);
        if (pairs.isEmpty()) {
            TableDefinition ta = MetaDataUtil.findTableDefinition(a);
            TableDefinition tb = MetaDataUtil.findTableDefinition(b);
            if (ta == null || tb == null) {
                return null;
            }
            for (TableDefinition keys : new TableDefinition[] {tb, ta}) {
                TableDefinition other = keys == tb ? ta : tb;
                boolean all = !keys.getPrimaryKeyColumns().isEmpty();
                for (String k : keys.getPrimaryKeyColumns()) {
                    all &= other.getColumnDefinitionByName(k) != null;
                }
                if (all) {
                    for (String k : keys.getPrimaryKeyColumns()) {
                        pairs.add(new String[] {k, k});
                    }
                    break;
                }
            }
        }
        if (pairs.isEmpty()) {
            return null;
        }
        String[] ca = new String[pairs.size()];
        String[] cb = new String[pairs.size()];
        for (int i = 0; i < pairs.size(); i++) {
            ca[i] = pairs.get(i)[0];
            cb[i] = pairs.get(i)[1];
        }
        return new Join(a, b, ca, cb, Join.LEFT_JOIN);
    }

    /** The rows of the criteria's table and of the tables whose foreign keys refer to it. */
    public static DataObject getForPersonality(String personalityName, Criteria criteria) throws DataAccessException
    {
        String table = tableOf(criteria);
        List<String> tables = new ArrayList<String>();
        tables.add(table);
        TableDefinition td = MetaDataUtil.findTableDefinition(table);
        if (td != null) {
            tables.addAll(td.getReferringTables());
        }
        return get(tables, criteria);
    }

    /** A criteria that the columns equal the values set in the row (pending generated values left out). */
    private static Criteria criteriaOf(String tableName, Row condition) throws DataAccessException
    {
        if (condition == null) {
            return null;
        }
        Criteria c = null;
        for (Map.Entry<String, Object> e : condition.getValueMap().entrySet()) {
            Object v = e.getValue();
            if (v instanceof UniqueValueHolder) {
                if (((UniqueValueHolder) v).getValue() == null) {
                    continue;
                }
                v = ((UniqueValueHolder) v).getValue();
            }
            Criteria one = new Criteria(new Column(tableName, e.getKey()), v, 0);
            c = c == null ? one : c.and(one);
        }
        return c;
    }

    /** The rows of the query, per table of its select columns (one row per key). */
    public static DataObject get(SelectQuery query) throws DataAccessException
    {
        SQLBuilder b = build(query);
        Map<String, String> aliasToTable = new LinkedHashMap<String, String>();
        for (Table t : query.getTableList()) {
            aliasToTable.put(t.getTableAlias().toLowerCase(Locale.ROOT), t.getTableName());
        }
        List<Column> outputs = b.getOutputColumns();
        WritableDataObject dobj = new WritableDataObject();
        dobj.setJoins(query.getJoins());
        try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = c.prepareStatement(b.getSQL())) {
            b.bind(ps);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    Map<String, Row> rows = new LinkedHashMap<String, Row>();
                    Map<String, Boolean> anyValue = new LinkedHashMap<String, Boolean>();
                    for (int i = 0; i < outputs.size(); i++) {
                        Column col = outputs.get(i);
                        if (!col.isPlain() || col.getTableAlias() == null) {
                            continue;
                        }
                        String alias = col.getTableAlias().toLowerCase(Locale.ROOT);
                        String table = aliasToTable.containsKey(alias) ? aliasToTable.get(alias) : col.getTableAlias();
                        Row row = rows.get(alias);
                        if (row == null) {
                            row = new Row(table, false);
                            rows.put(alias, row);
                            anyValue.put(alias, false);
                        }
                        Object v = stream(rs.getObject(i + 1));
                        row.getValueMap().put(Row.key(col.getColumnName()), v);
                        if (v != null) {
                            anyValue.put(alias, true);
                        }
                    }
                    for (Map.Entry<String, Row> e : rows.entrySet()) {
                        if (anyValue.get(e.getKey())) {
                            dobj.addReadRow(e.getValue());
                        }
                    }
                }
            }
        }
        catch (SQLException e) {
            throw new DataAccessException("Select failed: " + b + ": " + e.getMessage(), e);
        }
        return dobj;
    }

    private static SQLBuilder build(SelectQuery query) throws DataAccessException
    {
        try {
            return SQLBuilder.select(query, false);
        }
        catch (QueryConstructionException e) {
            throw new DataAccessException(e.getMessage(), e);
        }
    }

    // ---- writing DataObjects ----

    /** Inserts the rows added to the object. */
    public static DataObject add(DataObject dataObject) throws DataAccessException
    {
        return write((WritableDataObject) dataObject, false);
    }

    /** Writes what changed in the object: deleted rows, added rows, then changed rows. */
    public static DataObject update(DataObject dataObject) throws DataAccessException
    {
        return write((WritableDataObject) dataObject, true);
    }

    private static DataObject write(WritableDataObject dobj, boolean all) throws DataAccessException
    {
        List<Row> deleted = new ArrayList<Row>();
        List<Row> inserted = new ArrayList<Row>();
        List<Row> updated = new ArrayList<Row>();
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            c.setAutoCommit(false);
            try {
                fillGeneratedValues(c, dobj);
                if (all) {
                    for (Row r : dobj.getDeletedRows()) {
                        deleteRow(c, r);
                        deleted.add(r);
                    }
                }
                List<Row> rows = dobj.allRows();
                for (Row r : rows) {
                    if (dobj.isAdded(r)) {
                        insertRow(c, r);
                        inserted.add(r);
                    }
                }
                if (all) {
                    for (Row r : rows) {
                        if (!dobj.isAdded(r) && updateRow(c, r, dobj.isBlind(r))) {
                            updated.add(r);
                        }
                    }
                }
                c.commit();
            }
            catch (SQLException | RuntimeException e) {
                c.rollback();
                throw e;
            }
        }
        catch (SQLException e) {
            throw new DataAccessException(e.getMessage(), e);
        }
        dobj.clearChanges();
        publish(OperationInfo.DELETE, deleted);
        publish(OperationInfo.INSERT, inserted);
        publish(OperationInfo.UPDATE, updated);
        return dobj;
    }

    /** Publishes the written rows (copies, as written) on the data model topic. */
    private static void publish(int operation, List<Row> rows) throws DataAccessException
    {
        if (rows.isEmpty()) {
            return;
        }
        WritableDataObject written = new WritableDataObject();
        for (Row r : rows) {
            written.addRow((Row) r.clone());
        }
        Messenger.publish(DATA_MODEL_TOPIC, new OperationInfo(operation, written, written.getTableNames(), null));
    }

    /** Publishes a write by an update or delete query on the table, when it changed rows. */
    private static int publishBulk(int operation, String tableName, int count)
    {
        if (count > 0) {
            Messenger.publish(DATA_MODEL_TOPIC, new OperationInfo(operation, new WritableDataObject(), null, new ArrayList<String>(Collections.singletonList(tableName))));
        }
        return count;
    }

    private static TableDefinition definition(String tableName) throws SQLException
    {
        TableDefinition td = MetaDataUtil.findTableDefinition(tableName);
        if (td == null) {
            throw new SQLException("No table " + tableName + " in the database");
        }
        return td;
    }

    private static Object value(TableDefinition td, String column, Object v)
    {
        ColumnDefinition cd = td.getColumnDefinitionByName(column);
        return SQLBuilder.convert(v, cd == null ? Types.OTHER : cd.getSQLType());
    }

    private static void set(PreparedStatement ps, int i, TableDefinition td, String column, Object v) throws SQLException
    {
        Object x = value(td, column, v);
        if (x == null) {
            ColumnDefinition cd = td.getColumnDefinitionByName(column);
            ps.setNull(i, cd == null ? Types.NULL : cd.getSQLType());
        }
        else {
            ps.setObject(i, x);
        }
    }

    private static void insertRow(Connection c, Row r) throws SQLException
    {
        TableDefinition td = definition(r.getTableName());
        List<String> cols = new ArrayList<String>();
        for (Map.Entry<String, Object> e : r.getValueMap().entrySet()) {
            if (e.getValue() != null && td.getColumnDefinitionByName(e.getKey()) != null) {
                cols.add(e.getKey());
            }
        }
        StringBuilder sql = new StringBuilder("INSERT INTO ").append(SQLBuilder.ident(r.getTableName()));
        if (cols.isEmpty()) {
            sql.append(" DEFAULT VALUES");
        }
        else {
            sql.append(" (");
            for (int i = 0; i < cols.size(); i++) {
                sql.append(i > 0 ? ", " : "").append(SQLBuilder.ident(cols.get(i)));
            }
            sql.append(") VALUES (");
            for (int i = 0; i < cols.size(); i++) {
                sql.append(i > 0 ? ", ?" : "?");
            }
            sql.append(")");
        }
        // RETURNING *, like the setval and pg_sequences query below and the nextval call in
        // fillGeneratedValues, is PostgreSQL-only SQL, so this stub writes only to PostgreSQL,
        // whereas the framework's DataAccess also works with the other databases it supports, such
        // as MSSQL.
        sql.append(" RETURNING *");
        try (PreparedStatement ps = c.prepareStatement(sql.toString())) {
            for (int i = 0; i < cols.size(); i++) {
                set(ps, i + 1, td, cols.get(i), r.getValueMap().get(cols.get(i)));
            }
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    readInto(rs, r);
                }
            }
        }
        for (String col : cols) {
            ColumnDefinition cd = td.getColumnDefinitionByName(col);
            Object v = r.getValueMap().get(col);
            if (cd.isGenerated() && cd.getSequenceName() != null && v instanceof Number) {
                // a value the caller gave: the sequence moves past it, so it is not handed out again
                try (PreparedStatement ps = c.prepareStatement("SELECT setval(?::regclass, ?) FROM pg_sequences"
                        + " WHERE (schemaname || '.' || sequencename)::regclass = ?::regclass AND COALESCE(last_value, 0) < ?")) {
                    long n = ((Number) v).longValue();
                    ps.setString(1, cd.getSequenceName());
                    ps.setLong(2, n);
                    ps.setString(3, cd.getSequenceName());
                    ps.setLong(4, n);
                    ps.executeQuery().close();
                }
            }
        }
    }

    /** A binary column's value as the framework gives it: a stream of its bytes. */
    private static Object stream(Object v)
    {
        return v instanceof byte[] ? new java.io.ByteArrayInputStream((byte[]) v) : v;
    }

    /** Puts the columns of the current result row into the row (as the database now has them). */
    private static void readInto(ResultSet rs, Row r) throws SQLException
    {
        ResultSetMetaData md = rs.getMetaData();
        for (int i = 1; i <= md.getColumnCount(); i++) {
            String k = Row.key(md.getColumnLabel(i));
            Object old = r.getValueMap().get(k);
            Object v = stream(rs.getObject(i));
            if (old instanceof UniqueValueHolder) {
                ((UniqueValueHolder) old).setValue(v);
            }
            r.getValueMap().put(k, v);
        }
    }

    /** Writes the row's changed columns; false when there was nothing to write. */
    private static boolean updateRow(Connection c, Row r, boolean blind) throws SQLException
    {
        TableDefinition td = definition(r.getTableName());
        List<String> changed = new ArrayList<String>();
        List<String> keys = new ArrayList<String>(td.getPrimaryKeyColumns());
        if (blind) {
            for (String k : r.getValueMap().keySet()) {
                if (!keys.contains(k) && td.getColumnDefinitionByName(k) != null) {
                    changed.add(k);
                }
            }
        }
        else {
            if (!r.isWritten()) {
                return false;
            }
            for (String k : r.getChangedColumns()) {
                if (td.getColumnDefinitionByName(k) != null) {
                    changed.add(k);
                }
            }
        }
        if (changed.isEmpty()) {
            return false;
        }
        Map<String, Object> where = blind ? r.getValueMap() : r.getOriginalMap();
        if (keys.isEmpty()) {
            keys.addAll(where.keySet());
            keys.removeIf(k -> td.getColumnDefinitionByName(k) == null);
        }
        StringBuilder sql = new StringBuilder("UPDATE ").append(SQLBuilder.ident(r.getTableName())).append(" SET ");
        for (int i = 0; i < changed.size(); i++) {
            sql.append(i > 0 ? ", " : "").append(SQLBuilder.ident(changed.get(i))).append(" = ?");
        }
        List<Object> whereValues = whereClause(sql, keys, where);
        try (PreparedStatement ps = c.prepareStatement(sql.toString())) {
            int i = 1;
            for (String k : changed) {
                set(ps, i++, td, k, r.getValueMap().get(k));
            }
            for (int j = 0; j < whereValues.size(); j++) {
                set(ps, i++, td, keys.get(j), whereValues.get(j));
            }
            ps.executeUpdate();
        }
        return true;
    }

    private static void deleteRow(Connection c, Row r) throws SQLException
    {
        TableDefinition td = definition(r.getTableName());
        Map<String, Object> where = r.isWritten() ? r.getOriginalMap() : r.getValueMap();
        List<String> keys = new ArrayList<String>(td.getPrimaryKeyColumns());
        if (keys.isEmpty() || !where.keySet().containsAll(keys)) {
            keys = new ArrayList<String>(where.keySet());
            keys.removeIf(k -> td.getColumnDefinitionByName(k) == null);
        }
        if (keys.isEmpty()) {
            return;
        }
        StringBuilder sql = new StringBuilder("DELETE FROM ").append(SQLBuilder.ident(r.getTableName()));
        List<Object> whereValues = whereClause(sql, keys, where);
        try (PreparedStatement ps = c.prepareStatement(sql.toString())) {
            for (int j = 0; j < whereValues.size(); j++) {
                set(ps, j + 1, td, keys.get(j), whereValues.get(j));
            }
            ps.executeUpdate();
        }
    }

    /** Appends " WHERE k1 = ? AND k2 IS NULL ..." and gives the values of the "?"s, in key order. */
    private static List<Object> whereClause(StringBuilder sql, List<String> keys, Map<String, Object> values)
    {
        List<Object> list = new ArrayList<Object>();
        List<String> bound = new ArrayList<String>();
        sql.append(" WHERE ");
        for (int i = 0; i < keys.size(); i++) {
            String k = keys.get(i);
            Object v = values.get(k);
            if (v instanceof UniqueValueHolder) {
                v = ((UniqueValueHolder) v).getValue();
            }
            sql.append(i > 0 ? " AND " : "").append(SQLBuilder.ident(k));
            if (v == null) {
                sql.append(" IS NULL");
            }
            else {
                sql.append(" = ?");
                bound.add(k);
                list.add(v);
            }
        }
        keys.retainAll(bound);
        keys.sort((a, b) -> Integer.compare(bound.indexOf(a), bound.indexOf(b)));
        return list;
    }

    // ---- generated values ----

    /** Gives every pending generated key of the object its value from the sequence, in all its rows. */
    public static DataObject fillGeneratedValues(DataObject dataObject) throws DataAccessException
    {
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            fillGeneratedValues(c, (WritableDataObject) dataObject);
        }
        catch (SQLException e) {
            throw new DataAccessException(e.getMessage(), e);
        }
        return dataObject;
    }

    private static void fillGeneratedValues(Connection c, WritableDataObject dobj) throws SQLException
    {
        List<Row> rows = dobj.allRows();
        rows.addAll(dobj.getDeletedRows());
        // the sequence of each holder: from a generated column that holds it, else its generator name
        Map<UniqueValueHolder, String> sequences = new IdentityHashMap<UniqueValueHolder, String>();
        for (Row r : rows) {
            TableDefinition td = null;
            for (Map.Entry<String, Object> e : r.getValueMap().entrySet()) {
                if (!(e.getValue() instanceof UniqueValueHolder)) {
                    continue;
                }
                UniqueValueHolder u = (UniqueValueHolder) e.getValue();
                if (u.getValue() != null) {
                    continue;
                }
                if (td == null) {
                    td = MetaDataUtil.findTableDefinition(r.getTableName());
                }
                ColumnDefinition cd = td == null ? null : td.getColumnDefinitionByName(e.getKey());
                if (cd != null && cd.isGenerated()) {
                    sequences.put(u, cd.getSequenceName());
                }
                else if (!sequences.containsKey(u)) {
                    sequences.put(u, null);
                }
            }
        }
        for (Map.Entry<UniqueValueHolder, String> e : sequences.entrySet()) {
            UniqueValueHolder u = e.getKey();
            String seq = e.getValue();
            if (seq == null) {
                seq = sequenceOf(u);
            }
            if (seq == null) {
                throw new SQLException("No sequence for the generated value " + u);
            }
            try (PreparedStatement ps = c.prepareStatement("SELECT nextval(?)")) {
                ps.setString(1, seq);
                try (ResultSet rs = ps.executeQuery()) {
                    rs.next();
                    u.setValue(rs.getLong(1));
                }
            }
        }
        for (Row r : rows) {
            for (Map.Entry<String, Object> e : r.getValueMap().entrySet()) {
                if (e.getValue() instanceof UniqueValueHolder && ((UniqueValueHolder) e.getValue()).getValue() != null) {
                    e.setValue(((UniqueValueHolder) e.getValue()).getValue());
                }
            }
        }
    }

    /** The sequence named by the holder ("Table.Column", or its table and column). */
    private static String sequenceOf(UniqueValueHolder u)
    {
        String table = u.getTableName();
        String column = u.getColumnName();
        String g = u.getGeneratorName();
        if (g != null && g.indexOf('.') > 0) {
            table = g.substring(0, g.indexOf('.'));
            column = g.substring(g.indexOf('.') + 1);
        }
        TableDefinition td = table == null ? null : MetaDataUtil.findTableDefinition(table);
        if (td == null) {
            return null;
        }
        ColumnDefinition cd = column == null ? null : td.getColumnDefinitionByName(column);
        if (cd != null && cd.isGenerated()) {
            return cd.getSequenceName();
        }
        for (ColumnDefinition d : td.getColumnList()) {
            if (d.isGenerated()) {
                return d.getSequenceName();
            }
        }
        return null;
    }

    // ---- update and delete queries ----

    public static int update(UpdateQuery query) throws DataAccessException
    {
        try {
            return publishBulk(OperationInfo.UPDATE, query.getTableName(), execute(SQLBuilder.update(query, false)));
        }
        catch (QueryConstructionException e) {
            throw new DataAccessException(e.getMessage(), e);
        }
    }

    /** Deletes the rows of the criteria's table (the table of its first column) that match it. */
    public static int delete(Criteria criteria) throws DataAccessException
    {
        return delete(tableOf(criteria), criteria);
    }

    public static int delete(String tableName, Criteria criteria) throws DataAccessException
    {
        try {
            return publishBulk(OperationInfo.DELETE, tableName, execute(SQLBuilder.delete(tableName, criteria, false)));
        }
        catch (QueryConstructionException e) {
            throw new DataAccessException(e.getMessage(), e);
        }
    }

    public static int delete(DeleteQuery query) throws DataAccessException
    {
        try {
            return publishBulk(OperationInfo.DELETE, query.getTableName(), execute(SQLBuilder.delete(query, false)));
        }
        catch (QueryConstructionException e) {
            throw new DataAccessException(e.getMessage(), e);
        }
    }

    /** Deletes the rows whose values equal the ones set in the row. */
    public static int delete(Row condition) throws DataAccessException
    {
        return delete(condition.getTableName(), condition);
    }

    public static int delete(String tableName, Row condition) throws DataAccessException
    {
        Criteria c = criteriaOf(tableName, condition);
        if (c == null) {
            throw new DataAccessException("No value set in the row to delete by: " + condition);
        }
        return delete(tableName, c);
    }

    private static String tableOf(Criteria c) throws DataAccessException
    {
        while (c != null && c.isComposite()) {
            c = c.getLeftCriteria();
        }
        if (c == null || c.getColumn() == null || c.getColumn().getTableAlias() == null) {
            throw new DataAccessException("The criteria names no table: " + c);
        }
        return c.getColumn().getTableAlias();
    }

    private static int execute(SQLBuilder b) throws DataAccessException
    {
        try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = c.prepareStatement(b.getSQL())) {
            b.bind(ps);
            return ps.executeUpdate();
        }
        catch (SQLException e) {
            throw new DataAccessException(b + ": " + e.getMessage(), e);
        }
    }

    // ---- tables ----

    /** Creates the table of the definition (when it is not there yet). */
    public static void createTable(String moduleName, TableDefinition td) throws DataAccessException
    {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(SQLBuilder.ident(td.getTableName())).append(" (");
        boolean first = true;
        for (ColumnDefinition cd : td.getColumnList()) {
            sql.append(first ? "" : ", ").append(SQLBuilder.ident(cd.getColumnName())).append(' ');
            first = false;
            String type = cd.getSQLTypeDefinition();
            if (cd.isGenerated()) {
                type = "INTEGER".equals(type) || "SERIAL".equals(type) ? "SERIAL" : "BIGSERIAL";
            }
            sql.append(type);
            if (!cd.isNullable()) {
                sql.append(" NOT NULL");
            }
            Object def = cd.getDefaultValue();
            if (def != null && !cd.isGenerated() && !String.valueOf(def).startsWith("nextval(")) {
                sql.append(" DEFAULT ").append(def);
            }
        }
        if (!td.getPrimaryKeyColumns().isEmpty()) {
            sql.append(", PRIMARY KEY (");
            for (int i = 0; i < td.getPrimaryKeyColumns().size(); i++) {
                sql.append(i > 0 ? ", " : "").append(SQLBuilder.ident(td.getPrimaryKeyColumns().get(i)));
            }
            sql.append(")");
        }
        sql.append(")");
        executeDDL(sql.toString(), td.getTableName());
        MetaDataUtil.addTableDefinition(moduleName, MetaDataUtil.findTableDefinition(td.getTableName()) != null
                ? MetaDataUtil.findTableDefinition(td.getTableName()) : td);
    }

    public static void alterTable(AlterTableQuery query) throws DataAccessException
    {
        try {
            executeDDL(((AlterTableQueryImpl) query).getSQL(), query.getTableName());
        }
        catch (QueryConstructionException e) {
            throw new DataAccessException(e.getMessage(), e);
        }
        if (query.getNewTableName() != null) {
            MetaDataUtil.removeTableDefinition(query.getNewTableName());
        }
    }

    public static void dropTable(String tableName) throws DataAccessException
    {
        executeDDL("DROP TABLE " + SQLBuilder.ident(tableName), tableName);
    }

    /** Runs DDL and forgets what was read of the table's columns. */
    static void executeDDL(String sql, String tableName) throws DataAccessException
    {
        try (Connection c = RelationalAPI.getInstance().getConnection(); Statement st = c.createStatement()) {
            st.execute(sql);
        }
        catch (SQLException e) {
            throw new DataAccessException(sql + ": " + e.getMessage(), e);
        }
        finally {
            MetaDataUtil.removeTableDefinition(tableName);
        }
    }
}
