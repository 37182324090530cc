/* Part of the persistence stand-in (no counterpart in the framework's API): turns the query objects
 * (SelectQuery, UpdateQuery, DeleteQuery, UnionQueryImpl, Criteria, Join) into PostgreSQL SQL with
 * their values as parameters, or with the values written in as literals for getSelectSQL and logs.
 * Table and column names stay unquoted (PostgreSQL folds them to lower case); only names that are
 * reserved words are quoted, in lower case, which is the same name. Values are converted to the
 * column's type as the database describes it. */
package com.adventnet.ds.query;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.persistence.internal.UniqueValueHolder;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class SQLBuilder
{
    private static final Set<String> RESERVED = new HashSet<String>(Arrays.asList(
            "all", "analyse", "analyze", "and", "any", "array", "as", "asc", "asymmetric", "both", "case", "cast",
            "check", "collate", "column", "constraint", "create", "current_catalog", "current_date", "current_role",
            "current_time", "current_timestamp", "current_user", "default", "deferrable", "desc", "distinct", "do",
            "else", "end", "except", "false", "fetch", "for", "foreign", "from", "grant", "group", "having", "in",
            "initially", "intersect", "into", "lateral", "leading", "limit", "localtime", "localtimestamp", "not",
            "null", "offset", "on", "only", "or", "order", "placing", "primary", "references", "returning", "select",
            "session_user", "some", "symmetric", "system_user", "table", "then", "to", "trailing", "true", "union",
            "unique", "user", "using", "variadic", "when", "where", "window", "with", "authorization", "binary",
            "collation", "concurrently", "cross", "current_schema", "freeze", "full", "ilike", "inner", "is",
            "isnull", "join", "left", "like", "natural", "notnull", "outer", "overlaps", "right", "similar",
            "tablesample", "verbose"));

    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<Object>();
    private final List<Integer> paramTypes = new ArrayList<Integer>();
    private final boolean inline;
    /** Table alias (lower case) to table name, for the column types. */
    private final Map<String, String> aliases = new HashMap<String, String>();
    /** The plain columns of a select, in order, with "*" written out. */
    private final List<Column> outputs = new ArrayList<Column>();

    private SQLBuilder(boolean inline)
    {
        this.inline = inline;
    }

    public String getSQL()
    {
        return sql.toString();
    }

    public List<Object> getParameters()
    {
        return params;
    }

    /** The columns of the select list in result order ("T.*" written out as T's columns). */
    public List<Column> getOutputColumns()
    {
        return outputs;
    }

    /** Puts the parameters into the statement, each as the column it is compared with expects. */
    public void bind(PreparedStatement ps) throws SQLException
    {
        for (int i = 0; i < params.size(); i++) {
            Object v = params.get(i);
            if (v == null) {
                ps.setNull(i + 1, paramTypes.get(i) == Types.OTHER ? Types.NULL : paramTypes.get(i));
            }
            else {
                ps.setObject(i + 1, v);
            }
        }
    }

    public String toString()
    {
        return sql + (params.isEmpty() ? "" : " " + params);
    }

    // ---- entry points ----

    public static SQLBuilder select(Query query, boolean inline) throws QueryConstructionException
    {
        SQLBuilder b = new SQLBuilder(inline);
        b.query(query);
        return b;
    }

    public static SQLBuilder update(UpdateQuery query, boolean inline) throws QueryConstructionException
    {
        SQLBuilder b = new SQLBuilder(inline);
        String table = query.getTableName();
        b.alias(new Table(table));
        for (Join j : query.getJoins()) {
            b.alias(j.getBaseTable());
            b.alias(j.getReferencedTable());
        }
        if (query.getUpdateColumns().isEmpty()) {
            throw new QueryConstructionException("No column to update in " + table);
        }
        b.sql.append("UPDATE ").append(ident(table)).append(" SET ");
        boolean first = true;
        for (Map.Entry<Column, Object> e : query.getUpdateColumns().entrySet()) {
            if (!first) {
                b.sql.append(", ");
            }
            first = false;
            b.sql.append(ident(e.getKey().getColumnName())).append(" = ");
            b.operand(e.getValue(), e.getKey());
        }
        b.whereWithJoins(table, query.getJoins(), query.getCriteria());
        return b;
    }

    public static SQLBuilder delete(DeleteQuery query, boolean inline) throws QueryConstructionException
    {
        SQLBuilder b = new SQLBuilder(inline);
        String table = query.getTableName();
        b.alias(new Table(table));
        for (Join j : query.getJoins()) {
            b.alias(j.getBaseTable());
            b.alias(j.getReferencedTable());
        }
        b.sql.append("DELETE FROM ").append(ident(table));
        b.whereWithJoins(table, query.getJoins(), query.getCriteria());
        return b;
    }

    public static SQLBuilder delete(String table, Criteria criteria, boolean inline) throws QueryConstructionException
    {
        DeleteQuery q = new DeleteQueryImpl(table);
        q.setCriteria(criteria);
        return delete(q, inline);
    }

    /** A WHERE clause alone (with " WHERE "), for the given tables. */
    public static SQLBuilder where(String table, Criteria criteria, boolean inline) throws QueryConstructionException
    {
        SQLBuilder b = new SQLBuilder(inline);
        b.alias(new Table(table));
        if (criteria != null) {
            b.sql.append(" WHERE ");
            b.criteria(criteria);
        }
        return b;
    }

    /** Text of a query object for logs and toString; never fails. */
    public static String describe(Object o)
    {
        try {
            SQLBuilder b = new SQLBuilder(true);
            if (o instanceof UpdateQuery) {
                return update((UpdateQuery) o, true).getSQL();
            }
            if (o instanceof DeleteQuery) {
                return delete((DeleteQuery) o, true).getSQL();
            }
            if (o instanceof Query) {
                b.query((Query) o);
            }
            else if (o instanceof Criteria) {
                b.criteria((Criteria) o);
            }
            else if (o instanceof Join) {
                b.join((Join) o);
            }
            return b.getSQL();
        }
        catch (Exception e) {
            return o.getClass().getSimpleName() + "[" + e.getMessage() + "]";
        }
    }

    // ---- select ----

    private void query(Query query) throws QueryConstructionException
    {
        if (query instanceof UnionQueryImpl) {
            UnionQueryImpl u = (UnionQueryImpl) query;
            List<Query> qs = u.getQueries();
            for (int i = 0; i < qs.size(); i++) {
                if (i > 0) {
                    sql.append(u.isRetainDuplicateRows(i) ? " UNION ALL " : " UNION ");
                }
                sql.append("(");
                SQLBuilder sub = new SQLBuilder(inline);
                sub.query(qs.get(i));
                append(sub);
                if (i == 0) {
                    outputs.addAll(sub.outputs);
                }
                sql.append(")");
            }
            return;
        }
        if (!(query instanceof SelectQuery)) {
            throw new QueryConstructionException("Not a select: " + query);
        }
        SelectQuery q = (SelectQuery) query;
        for (Table t : q.getTableList()) {
            alias(t);
        }
        sql.append("SELECT ");
        if (q.isDistinct()) {
            sql.append("DISTINCT ");
        }
        List<Column> cols = q.getSelectColumns();
        if (cols.isEmpty()) {
            cols = new ArrayList<Column>();
            for (Table t : q.getTableList()) {
                cols.add(new Column(t.getTableAlias(), "*"));
            }
        }
        boolean first = true;
        for (Column c : cols) {
            List<Column> expanded = new ArrayList<Column>();
            if (c.getFunction() == null && c.getOperation() == null && c.getTableAlias() == null && "*".equals(c.getColumnName())) {
                // "*" of no table: the columns of every table of the query
                for (Table t : q.getTableList()) {
                    expanded.addAll(expand(new Column(t.getTableAlias(), "*")));
                }
            }
            else {
                expanded = expand(c);
            }
            for (Column e : expanded) {
                if (!first) {
                    sql.append(", ");
                }
                first = false;
                expression(e);
                if (e.getColumnAlias() != null) {
                    sql.append(" AS ").append(ident(e.getColumnAlias()));
                }
                outputs.add(e);
            }
        }
        Table base = q.getTableList().get(0);
        sql.append(" FROM ").append(tableRef(base));
        for (Join j : q.getJoins()) {
            join(j);
        }
        if (q.getCriteria() != null) {
            sql.append(" WHERE ");
            criteria(q.getCriteria());
        }
        GroupByClause g = q.getGroupByClause();
        if (g != null && !g.getGroupByColumns().isEmpty()) {
            sql.append(" GROUP BY ");
            for (int i = 0; i < g.getGroupByColumns().size(); i++) {
                if (i > 0) {
                    sql.append(", ");
                }
                expression(g.getGroupByColumns().get(i));
            }
            if (g.getCriteriaForHavingClause() != null) {
                sql.append(" HAVING ");
                criteria(g.getCriteriaForHavingClause());
            }
        }
        if (!q.getSortColumns().isEmpty()) {
            sql.append(" ORDER BY ");
            for (int i = 0; i < q.getSortColumns().size(); i++) {
                SortColumn s = q.getSortColumns().get(i);
                if (i > 0) {
                    sql.append(", ");
                }
                Column c = s.getColumn();
                if (c.getTableAlias() == null && isSelectAlias(cols, c.getColumnName())) {
                    sql.append(ident(c.getColumnName()));
                }
                else if (!s.isCaseSensitive()) {
                    sql.append("LOWER(CAST(");
                    expression(c);
                    sql.append(" AS TEXT))");
                }
                else {
                    expression(c);
                }
                sql.append(s.isAscending() ? " ASC" : " DESC");
            }
        }
        Range r = q.getRange();
        if (r != null) {
            if (r.getNumberOfObjects() > 0) {
                sql.append(" LIMIT ").append(r.getNumberOfObjects());
            }
            if (r.getStartIndex() > 1) {
                sql.append(" OFFSET ").append(r.getStartIndex() - 1);
            }
        }
    }

    private static boolean isSelectAlias(List<Column> cols, String name)
    {
        for (Column c : cols) {
            if (c.getColumnAlias() != null && c.getColumnAlias().equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    /** "T.*" as the columns of T (from the database); other columns as they are. */
    private List<Column> expand(Column c) throws QueryConstructionException
    {
        if (c.getFunction() != null || c.getOperation() != null || !"*".equals(c.getColumnName()) || c.getTableAlias() == null) {
            return java.util.Collections.singletonList(c);
        }
        String table = tableOf(c.getTableAlias());
        TableDefinition td = MetaDataUtil.findTableDefinition(table);
        if (td == null) {
            throw new QueryConstructionException("No table " + table + " in the database");
        }
        List<Column> list = new ArrayList<Column>();
        for (String name : td.getColumnNames()) {
            list.add(new Column(c.getTableAlias(), name.toUpperCase(Locale.ROOT)));
        }
        return list;
    }

    private void join(Join j) throws QueryConstructionException
    {
        alias(j.getBaseTable());
        alias(j.getReferencedTable());
        sql.append(j.getJoinType() == Join.LEFT_JOIN ? " LEFT JOIN " : " INNER JOIN ").append(tableRef(j.getReferencedTable())).append(" ON ");
        if (j.getCriteria() != null) {
            criteria(j.getCriteria());
            return;
        }
        String[] b = j.getBaseTableColumns();
        String[] r = j.getReferencedTableColumns();
        if (b == null || r == null || b.length != r.length || b.length == 0) {
            throw new QueryConstructionException("Join columns do not pair up: " + j.getBaseTableAlias() + " - " + j.getReferencedTableAlias());
        }
        for (int i = 0; i < b.length; i++) {
            if (i > 0) {
                sql.append(" AND ");
            }
            sql.append(ident(j.getBaseTableAlias())).append('.').append(ident(b[i])).append(" = ")
                    .append(ident(j.getReferencedTableAlias())).append('.').append(ident(r[i]));
        }
    }

    private void whereWithJoins(String table, List<Join> joins, Criteria criteria) throws QueryConstructionException
    {
        if (joins.isEmpty()) {
            if (criteria != null) {
                sql.append(" WHERE ");
                criteria(criteria);
            }
            return;
        }
        sql.append(" WHERE ctid IN (SELECT ").append(ident(table)).append(".ctid FROM ").append(ident(table));
        for (Join j : joins) {
            join(j);
        }
        if (criteria != null) {
            sql.append(" WHERE ");
            criteria(criteria);
        }
        sql.append(")");
    }

    // ---- criteria ----

    private void criteria(Criteria c) throws QueryConstructionException
    {
        if (c.isNegated()) {
            sql.append("NOT ");
        }
        sql.append("(");
        if (c.isComposite()) {
            criteria(c.getLeftCriteria());
            sql.append(c.isAnd() ? " AND " : " OR ");
            criteria(c.getRightCriteria());
            sql.append(")");
            return;
        }
        if (c.isEmpty()) {
            sql.append("TRUE)");
            return;
        }
        Column col = c.getColumn();
        Object value = c.getValue();
        int cmp = c.getComparator();
        boolean ci = !c.isCaseSensitive() && !(value instanceof Column);
        switch (cmp) {
            case QueryConstants.EQUAL:
            case QueryConstants.NOT_EQUAL:
                if (value == null) {
                    expression(col);
                    sql.append(cmp == QueryConstants.EQUAL ? " IS NULL" : " IS NOT NULL");
                    break;
                }
                if (value.getClass().isArray() || value instanceof java.util.Collection) {
                    inList(col, value, cmp == QueryConstants.EQUAL, ci);
                    break;
                }
                compare(col, cmp == QueryConstants.EQUAL ? " = " : " <> ", value, ci && isText(value));
                break;
            case QueryConstants.GREATER_EQUAL:
                compare(col, " >= ", value, false);
                break;
            case QueryConstants.GREATER_THAN:
                compare(col, " > ", value, false);
                break;
            case QueryConstants.LESS_EQUAL:
                compare(col, " <= ", value, false);
                break;
            case QueryConstants.LESS_THAN:
                compare(col, " < ", value, false);
                break;
            case QueryConstants.IN:
            case QueryConstants.NOT_IN:
                if (value instanceof SelectQuery) {
                    expression(col);
                    sql.append(cmp == QueryConstants.IN ? " IN (" : " NOT IN (");
                    SQLBuilder sub = new SQLBuilder(inline);
                    sub.query((SelectQuery) value);
                    append(sub);
                    sql.append(")");
                    break;
                }
                inList(col, value, cmp == QueryConstants.IN, ci);
                break;
            case QueryConstants.BETWEEN:
            case QueryConstants.NOT_BETWEEN:
                List<Object> bounds = Criteria.valuesOf(value);
                if (bounds.size() != 2) {
                    throw new QueryConstructionException("BETWEEN needs two values: " + bounds);
                }
                expression(col);
                sql.append(cmp == QueryConstants.BETWEEN ? " BETWEEN " : " NOT BETWEEN ");
                operand(bounds.get(0), col);
                sql.append(" AND ");
                operand(bounds.get(1), col);
                break;
            case QueryConstants.LIKE:
            case QueryConstants.NOT_LIKE:
            case QueryConstants.CONTAINS:
            case QueryConstants.NOT_CONTAINS:
            case QueryConstants.STARTS_WITH:
            case QueryConstants.ENDS_WITH:
                if (value == null) {
                    throw new QueryConstructionException("No pattern for " + col);
                }
                boolean text = isTextColumn(col);
                if (!text) {
                    sql.append("CAST(");
                }
                expression(col);
                if (!text) {
                    sql.append(" AS TEXT)");
                }
                boolean not = cmp == QueryConstants.NOT_LIKE || cmp == QueryConstants.NOT_CONTAINS;
                sql.append(not ? " NOT" : "").append(c.isCaseSensitive() ? " LIKE " : " ILIKE ");
                String v = String.valueOf(value instanceof UniqueValueHolder ? ((UniqueValueHolder) value).getValue() : value);
                String pattern;
                if (cmp == QueryConstants.LIKE || cmp == QueryConstants.NOT_LIKE) {
                    pattern = escapeLike(v).replace('*', '%');
                }
                else if (cmp == QueryConstants.STARTS_WITH) {
                    pattern = escapeLike(v) + "%";
                }
                else if (cmp == QueryConstants.ENDS_WITH) {
                    pattern = "%" + escapeLike(v);
                }
                else {
                    pattern = "%" + escapeLike(v) + "%";
                }
                param(pattern, Types.VARCHAR);
                break;
            default:
                throw new QueryConstructionException("Unknown comparator " + cmp + " for " + col);
        }
        sql.append(")");
    }

    private static boolean isText(Object v)
    {
        return v instanceof CharSequence || v instanceof Character;
    }

    private static String escapeLike(String s)
    {
        return s.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
    }

    private void compare(Column col, String op, Object value, boolean lower) throws QueryConstructionException
    {
        if (lower) {
            sql.append("LOWER(");
            expression(col);
            sql.append(")").append(op).append("LOWER(");
            operand(value, col);
            sql.append(")");
            return;
        }
        expression(col);
        sql.append(op);
        operand(value, col);
    }

    private void inList(Column col, Object value, boolean in, boolean lower) throws QueryConstructionException
    {
        List<Object> values = Criteria.valuesOf(value);
        if (values.isEmpty()) {
            sql.append(in ? "1 = 0" : "1 = 1");
            return;
        }
        if (lower) {
            sql.append("LOWER(");
            expression(col);
            sql.append(")");
        }
        else {
            expression(col);
        }
        sql.append(in ? " IN (" : " NOT IN (");
        for (int i = 0; i < values.size(); i++) {
            if (i > 0) {
                sql.append(", ");
            }
            if (lower && isText(values.get(i))) {
                sql.append("LOWER(");
                operand(values.get(i), col);
                sql.append(")");
            }
            else {
                operand(values.get(i), col);
            }
        }
        sql.append(")");
    }

    // ---- columns and values ----

    private void expression(Column c) throws QueryConstructionException
    {
        if (c.getOperation() != null) {
            Operation op = c.getOperation();
            sql.append("(");
            operand(op.getLHSArgument(), null);
            sql.append(" ").append(op.getOperationType().sign).append(" ");
            operand(op.getRHSArgument(), op.getLHSArgument() instanceof Column ? (Column) op.getLHSArgument() : null);
            sql.append(")");
            return;
        }
        if (c.getFunction() != null) {
            Column inner = c.getColumn();
            if ("DISTINCT".equals(c.getFunction())) {
                sql.append("DISTINCT ");
                expression(inner);
            }
            else {
                sql.append(c.getFunction()).append("(");
                expression(inner);
                sql.append(")");
                if ("COUNT".equals(c.getFunction())) {
                    // the framework's count is an Integer: PostgreSQL's bigint is cast to integer
                    sql.append("::integer");
                }
            }
            return;
        }
        String name = c.getColumnName();
        if (c.getTableAlias() != null) {
            sql.append(ident(c.getTableAlias())).append('.');
        }
        sql.append("*".equals(name) ? "*" : ident(name));
    }

    /** A value: another column, a sub-select, or a parameter converted to the column's type. */
    private void operand(Object value, Column against) throws QueryConstructionException
    {
        if (value instanceof Column) {
            expression((Column) value);
            return;
        }
        if (value instanceof SelectQuery) {
            sql.append("(");
            SQLBuilder sub = new SQLBuilder(inline);
            sub.query((SelectQuery) value);
            append(sub);
            sql.append(")");
            return;
        }
        ColumnDefinition cd = against == null ? null : definition(against);
        int type = cd == null ? Types.OTHER : cd.getSQLType();
        param(convert(value, type), type);
    }

    private void param(Object value, int type)
    {
        if (inline) {
            sql.append(literal(value));
        }
        else {
            sql.append('?');
            params.add(value);
            paramTypes.add(type);
        }
    }

    private void append(SQLBuilder sub)
    {
        sql.append(sub.sql);
        params.addAll(sub.params);
        paramTypes.addAll(sub.paramTypes);
    }

    public static String literal(Object v)
    {
        if (v == null) {
            return "NULL";
        }
        if (v instanceof Number) {
            return v.toString();
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? "TRUE" : "FALSE";
        }
        if (v instanceof byte[]) {
            StringBuilder sb = new StringBuilder("'\\x");
            for (byte b : (byte[]) v) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.append("'").toString();
        }
        return "'" + v.toString().replace("'", "''") + "'";
    }

    private void alias(Table t)
    {
        aliases.put(t.getTableAlias().toLowerCase(Locale.ROOT), t.getTableName());
    }

    private String tableOf(String alias)
    {
        String t = aliases.get(alias.toLowerCase(Locale.ROOT));
        return t == null ? alias : t;
    }

    private static String tableRef(Table t)
    {
        return t.getTableName().equalsIgnoreCase(t.getTableAlias()) ? ident(t.getTableName())
                : ident(t.getTableName()) + " " + ident(t.getTableAlias());
    }

    private ColumnDefinition definition(Column c)
    {
        if (!c.isPlain() || c.getTableAlias() == null) {
            return null;
        }
        TableDefinition td = MetaDataUtil.findTableDefinition(tableOf(c.getTableAlias()));
        return td == null ? null : td.getColumnDefinitionByName(c.getColumnName());
    }

    private boolean isTextColumn(Column c)
    {
        ColumnDefinition cd = definition(c);
        if (cd == null) {
            return c.isPlain();
        }
        switch (cd.getSQLType()) {
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.LONGVARCHAR:
            case Types.NCHAR:
            case Types.NVARCHAR:
            case Types.CLOB:
                return true;
            default:
                return false;
        }
    }

    /** A name as written in SQL: unquoted, or quoted in lower case when it is a reserved word. */
    public static String ident(String name)
    {
        String lower = name.toLowerCase(Locale.ROOT);
        return RESERVED.contains(lower) ? "\"" + lower + "\"" : name;
    }

    /**
     * The value as the column's JDBC type expects it (e.g. "5" for an integer column, a long for a
     * timestamp, true for a boolean); a placeholder of a generated key gives its value.
     */
    public static Object convert(Object v, int sqlType)
    {
        if (v instanceof UniqueValueHolder) {
            v = ((UniqueValueHolder) v).getValue();
        }
        if (v == null) {
            return null;
        }
        if (v instanceof Character) {
            v = v.toString();
        }
        else if (v instanceof java.util.Date && !(v instanceof java.sql.Date || v instanceof java.sql.Time || v instanceof Timestamp)) {
            v = new Timestamp(((java.util.Date) v).getTime());
        }
        try {
            switch (sqlType) {
                case Types.BIGINT:
                    if (v instanceof Number) {
                        return ((Number) v).longValue();
                    }
                    if (v instanceof java.util.Date) {
                        return ((java.util.Date) v).getTime();
                    }
                    if (v instanceof Boolean) {
                        return ((Boolean) v) ? 1L : 0L;
                    }
                    return Long.valueOf(v.toString().trim());
                case Types.INTEGER:
                case Types.SMALLINT:
                case Types.TINYINT:
                    if (v instanceof Number) {
                        return sqlType == Types.INTEGER ? (Object) ((Number) v).intValue() : (Object) ((Number) v).shortValue();
                    }
                    if (v instanceof Boolean) {
                        return ((Boolean) v) ? 1 : 0;
                    }
                    return sqlType == Types.INTEGER ? (Object) Integer.valueOf(v.toString().trim()) : (Object) Short.valueOf(v.toString().trim());
                case Types.BOOLEAN:
                case Types.BIT:
                    if (v instanceof Boolean) {
                        return v;
                    }
                    if (v instanceof Number) {
                        return ((Number) v).intValue() != 0;
                    }
                    String s = v.toString().trim();
                    return "true".equalsIgnoreCase(s) || "1".equals(s) || "t".equalsIgnoreCase(s) || "yes".equalsIgnoreCase(s);
                case Types.DOUBLE:
                case Types.FLOAT:
                    return v instanceof Number ? ((Number) v).doubleValue() : Double.valueOf(v.toString().trim());
                case Types.REAL:
                    return v instanceof Number ? ((Number) v).floatValue() : Float.valueOf(v.toString().trim());
                case Types.NUMERIC:
                case Types.DECIMAL:
                    return v instanceof BigDecimal ? v : new BigDecimal(v.toString().trim());
                case Types.CHAR:
                case Types.VARCHAR:
                case Types.LONGVARCHAR:
                case Types.NCHAR:
                case Types.NVARCHAR:
                case Types.CLOB:
                    return v instanceof byte[] ? new String((byte[]) v, java.nio.charset.StandardCharsets.UTF_8) : v.toString();
                case Types.TIMESTAMP:
                case Types.TIMESTAMP_WITH_TIMEZONE:
                    if (v instanceof Number) {
                        return new Timestamp(((Number) v).longValue());
                    }
                    if (v instanceof java.sql.Date) {
                        return new Timestamp(((java.sql.Date) v).getTime());
                    }
                    if (v instanceof String) {
                        return Timestamp.valueOf(((String) v).trim());
                    }
                    return v;
                case Types.DATE:
                    if (v instanceof Number) {
                        return new java.sql.Date(((Number) v).longValue());
                    }
                    if (v instanceof Timestamp) {
                        return new java.sql.Date(((Timestamp) v).getTime());
                    }
                    if (v instanceof String) {
                        return java.sql.Date.valueOf(((String) v).trim());
                    }
                    return v;
                case Types.BINARY:
                case Types.VARBINARY:
                case Types.LONGVARBINARY:
                case Types.BLOB:
                    if (v instanceof java.io.InputStream) {
                        return ((java.io.InputStream) v).readAllBytes();
                    }
                    return v instanceof String ? ((String) v).getBytes(java.nio.charset.StandardCharsets.UTF_8) : v;
                default:
                    return v;
            }
        }
        catch (IllegalArgumentException | java.io.IOException e) {
            // Not convertible: left as it is, the database gives its own error.
            return v;
        }
    }
}
