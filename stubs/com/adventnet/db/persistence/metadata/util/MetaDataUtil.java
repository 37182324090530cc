/* Stand-in for the persistence framework's MetaDataUtil: the table definitions, read from PostgreSQL
 * itself (JDBC DatabaseMetaData: columns, primary key, foreign keys; a column is generated when
 * PostgreSQL has a sequence for it, i.e. serial or identity) and kept per table. */
package com.adventnet.db.persistence.metadata.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MetaDataUtil
{
    private static final Map<String, TableDefinition> DEFINITIONS = new ConcurrentHashMap<String, TableDefinition>();
    private static final Map<String, String> MODULES = new ConcurrentHashMap<String, String>();

    private static String key(String tableName)
    {
        return tableName.toLowerCase(Locale.ROOT);
    }

    /** The table's definition from the database, or null when there is no such table. */
    public static TableDefinition getTableDefinitionByName(String tableName) throws Exception
    {
        TableDefinition td = DEFINITIONS.get(key(tableName));
        if (td == null) {
            Connection c = RelationalAPI.getInstance().getConnection();
            try {
                td = read(c, tableName);
            }
            finally {
                c.close();
            }
            if (td != null) {
                DEFINITIONS.put(key(tableName), td);
            }
        }
        return td;
    }

    /** Like getTableDefinitionByName, but null also when the database cannot be reached. */
    public static TableDefinition findTableDefinition(String tableName)
    {
        if (tableName == null) {
            return null;
        }
        TableDefinition td = DEFINITIONS.get(key(tableName));
        if (td != null) {
            return td;
        }
        try {
            return getTableDefinitionByName(tableName);
        }
        catch (Exception e) {
            return null;
        }
    }

    /** Registers a definition under a module; the table itself is made by DataAccess.createTable. */
    public static void addTableDefinition(String moduleName, TableDefinition td)
    {
        DEFINITIONS.put(key(td.getTableName()), td);
        MODULES.put(key(td.getTableName()), moduleName);
    }

    public static String getModuleNameOfTable(String tableName)
    {
        return MODULES.get(key(tableName));
    }

    /** Forgets what was read for the table (after its columns changed). */
    public static void removeTableDefinition(String tableName)
    {
        DEFINITIONS.remove(key(tableName));
    }

    /** Forgets every definition read (after the schema was applied). */
    public static void clearTableDefinitions()
    {
        DEFINITIONS.clear();
    }

    /** Pairs {column of a, column of b} of a foreign key between the two tables, either way. */
    public static List<String[]> getJoinColumns(String a, String b)
    {
        List<String[]> pairs = new ArrayList<String[]>();
        TableDefinition ta = findTableDefinition(a);
        TableDefinition tb = findTableDefinition(b);
        if (ta != null) {
            for (String[] fk : ta.getForeignKeys()) {
                if (fk[1].equalsIgnoreCase(b)) {
                    pairs.add(new String[] {fk[0], fk[2]});
                }
            }
        }
        if (pairs.isEmpty() && tb != null) {
            for (String[] fk : tb.getForeignKeys()) {
                if (fk[1].equalsIgnoreCase(a)) {
                    pairs.add(new String[] {fk[2], fk[0]});
                }
            }
        }
        return pairs;
    }

    private static TableDefinition read(Connection c, String tableName) throws SQLException
    {
        DatabaseMetaData md = c.getMetaData();
        String table = key(tableName);
        String schema = c.getSchema();
        TableDefinition td = new TableDefinition(tableName);
        try (ResultSet rs = md.getColumns(null, schema, table, null)) {
            while (rs.next()) {
                ColumnDefinition cd = new ColumnDefinition();
                cd.setTableName(tableName);
                cd.setColumnName(rs.getString("COLUMN_NAME").toUpperCase(Locale.ROOT));
                cd.setSQLType(rs.getInt("DATA_TYPE"));
                cd.setDataType(rs.getString("TYPE_NAME").toUpperCase(Locale.ROOT));
                cd.setMaxLength(rs.getInt("COLUMN_SIZE"));
                cd.setNullable(rs.getInt("NULLABLE") != DatabaseMetaData.columnNoNulls);
                String def = rs.getString("COLUMN_DEF");
                cd.setDefaultValue(def);
                if ((def != null && def.startsWith("nextval(")) || "YES".equals(rs.getString("IS_AUTOINCREMENT"))) {
                    cd.setSequenceName(table + "." + cd.getColumnName());
                }
                td.addColumnDefinition(cd);
            }
        }
        if (td.getColumnList().isEmpty()) {
            return null;
        }
        for (ColumnDefinition cd : td.getColumnList()) {
            if (cd.getSequenceName() != null) {
                try (PreparedStatement ps = c.prepareStatement("SELECT pg_get_serial_sequence(?, ?)")) {
                    ps.setString(1, table);
                    ps.setString(2, cd.getColumnName().toLowerCase(Locale.ROOT));
                    try (ResultSet rs = ps.executeQuery()) {
                        cd.setSequenceName(rs.next() ? rs.getString(1) : null);
                    }
                }
            }
        }
        List<Object[]> pk = new ArrayList<Object[]>();
        try (ResultSet rs = md.getPrimaryKeys(null, schema, table)) {
            while (rs.next()) {
                pk.add(new Object[] {rs.getInt("KEY_SEQ"), rs.getString("COLUMN_NAME").toUpperCase(Locale.ROOT)});
            }
        }
        pk.sort((x, y) -> Integer.compare((Integer) x[0], (Integer) y[0]));
        for (Object[] p : pk) {
            td.getPrimaryKeyColumns().add((String) p[1]);
        }
        try (ResultSet rs = md.getImportedKeys(null, schema, table)) {
            while (rs.next()) {
                td.getForeignKeys().add(new String[] {rs.getString("FKCOLUMN_NAME").toUpperCase(Locale.ROOT),
                        rs.getString("PKTABLE_NAME"), rs.getString("PKCOLUMN_NAME").toUpperCase(Locale.ROOT)});
            }
        }
        try (ResultSet rs = md.getExportedKeys(null, schema, table)) {
            while (rs.next()) {
                String t = rs.getString("FKTABLE_NAME");
                if (!td.getReferringTables().contains(t)) {
                    td.getReferringTables().add(t);
                }
            }
        }
        return td;
    }
}
