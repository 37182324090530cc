/* Stand-in for the host framework's RelationalManagedObject: the relational mapping of a stored
 * object's row in the ManagedObject table, keyed by NAME. Its statements set the properties whose
 * names are columns of that table (the columns come from the database). Subclasses add the
 * statements of their own tables to the Vectors it returns; the store runs them in order. */
package com.adventnet.nms.store.relational;

import com.adventnet.management.transaction.PreparedStatementWrapper;
import com.adventnet.nms.store.DBInterface;
import com.adventnet.nms.util.NmsLogMgr;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

public class RelationalManagedObject
{
    protected static final String TABLE = "ManagedObject";
    private static List<String> columns = null;

    protected RelationalAPI relapi;

    public void init(RelationalAPI relapi)
    {
        this.relapi = relapi;
    }

    /** Puts the properties read from the store into the object; false when they name no object. */
    public boolean fillProperties(DBInterface dbObj, Properties p)
    {
        if (dbObj == null || p == null || p.get("name") == null)
        {
            return false;
        }
        dbObj.setProperties(p);
        return true;
    }

    /** The statements that read the object named args[0]. */
    public Vector getStatementsForGet(String[] args)
    {
        Vector v = new Vector();
        if (args == null || args.length == 0 || args[0] == null)
        {
            return v;
        }
        PreparedStatementWrapper ps = fetch("select * from " + TABLE + " where " + RelationalUtil.getAlias("NAME") + " = ?");
        if (ps != null)
        {
            try
            {
                ps.getPreparedStatement().setString(1, args[0]);
                v.addElement(ps);
            }
            catch (SQLException e)
            {
                NmsLogMgr.TOPOERR.fail("Exception setting prepared statement for " + args[0] + ":", e);
            }
        }
        return v;
    }

    /** Further statements a subclass reads with; none here. */
    public Vector getCustomStatements(DBInterface dbObj, String[] args)
    {
        return new Vector();
    }

    /** Further properties a subclass reads from the result of a custom statement; none here. */
    public void fillCustomProperties(DBInterface dbObj, ResultSet rs, String text)
    {
    }

    public void fillCustomProperties(DBInterface dbObj, ResultSet rs, PreparedStatement prstmt)
    {
    }

    public void fillCustomProperties(DBInterface dbObj, ResultSet rs, int id)
    {
    }

    /** The statement that inserts the object's row: the properties that are columns of the table. */
    public Vector getStatementsForAdd(DBInterface dbObj)
    {
        Vector v = new Vector();
        Properties p = dbObj.getProperties();
        List<String> names = new ArrayList<String>();
        for (String col : getColumns())
        {
            String prop = RelationalUtil.getAntiAlias(col);
            if (p.getProperty(prop) != null)
            {
                names.add(prop);
            }
        }
        if (names.isEmpty())
        {
            return v;
        }
        StringBuilder sql = new StringBuilder("insert into " + TABLE + " (");
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < names.size(); i++)
        {
            sql.append(i > 0 ? "," : "").append(RelationalUtil.getAlias(names.get(i)));
            marks.append(i > 0 ? ",?" : "?");
        }
        sql.append(") values (").append(marks).append(")");
        PreparedStatementWrapper ps = fetch(sql.toString());
        if (ps != null)
        {
            try
            {
                for (int i = 0; i < names.size(); i++)
                {
                    ps.getPreparedStatement().setObject(i + 1, p.getProperty(names.get(i)), java.sql.Types.OTHER);
                }
                v.addElement(ps);
            }
            catch (SQLException e)
            {
                NmsLogMgr.TOPOERR.fail("Exception setting preparedStatement for " + dbObj.getKey() + " :", e);
            }
        }
        return v;
    }

    /** The statement that deletes the object's row. */
    public Vector getStatementsForDelete(DBInterface dbObj)
    {
        Vector v = new Vector();
        PreparedStatementWrapper ps = fetch("delete from " + TABLE + " where " + RelationalUtil.getAlias("NAME") + " = ?");
        if (ps != null)
        {
            try
            {
                ps.getPreparedStatement().setString(1, db2str(dbObj.getKey()));
                v.addElement(ps);
            }
            catch (SQLException e)
            {
                NmsLogMgr.TOPOERR.fail("Exception setting preparedStatement for " + dbObj.getKey() + " :", e);
            }
        }
        return v;
    }

    /** The statement that writes the object's properties that are columns of the table into its row. */
    public Vector getStatementsForUpdate(DBInterface dbObj)
    {
        Vector v = new Vector();
        Properties p = dbObj.getProperties();
        List<String> names = new ArrayList<String>();
        for (String col : getColumns())
        {
            String prop = RelationalUtil.getAntiAlias(col);
            if (p.getProperty(prop) != null && !"name".equalsIgnoreCase(prop))
            {
                names.add(prop);
            }
        }
        if (names.isEmpty())
        {
            return v;
        }
        StringBuilder sql = new StringBuilder("update " + TABLE + " set ");
        for (int i = 0; i < names.size(); i++)
        {
            sql.append(i > 0 ? ", " : "").append(RelationalUtil.getAlias(names.get(i))).append(" = ?");
        }
        sql.append(" where ").append(RelationalUtil.getAlias("NAME")).append(" = ?");
        PreparedStatementWrapper ps = fetch(sql.toString());
        if (ps != null)
        {
            try
            {
                PreparedStatement st = ps.getPreparedStatement();
                for (int i = 0; i < names.size(); i++)
                {
                    st.setObject(i + 1, p.getProperty(names.get(i)), java.sql.Types.OTHER);
                }
                st.setString(names.size() + 1, db2str(dbObj.getKey()));
                v.addElement(ps);
            }
            catch (SQLException e)
            {
                NmsLogMgr.TOPOERR.fail("Exception setting preparedStatement for " + dbObj.getKey() + " :", e);
            }
        }
        return v;
    }

    /** A string as the store keeps it: null as the empty string. */
    protected String db2str(String s)
    {
        return s == null ? "" : s;
    }

    private PreparedStatementWrapper fetch(String sql)
    {
        RelationalAPI api = relapi != null ? relapi : RelationalAPI.getInstance();
        return api.fetchPreparedStatement(api.getPreparedStatementID(sql));
    }

    private List<String> getColumns()
    {
        synchronized (RelationalManagedObject.class)
        {
            if (columns != null)
            {
                return columns;
            }
        }
        List<String> found = new ArrayList<String>();
        try
        {
            Connection c = (relapi != null ? relapi : RelationalAPI.getInstance()).getConnection();
            try (ResultSet rs = c.getMetaData().getColumns(null, null, TABLE.toLowerCase(), null))
            {
                while (rs.next())
                {
                    found.add(rs.getString("COLUMN_NAME"));
                }
            }
        }
        catch (SQLException e)
        {
            NmsLogMgr.TOPOERR.fail("Cannot read the columns of " + TABLE, e);
            return found;
        }
        synchronized (RelationalManagedObject.class)
        {
            columns = found;
        }
        return found;
    }
}
