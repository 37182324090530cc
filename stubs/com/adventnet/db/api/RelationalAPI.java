/* Stand-in for the persistence framework's RelationalAPI: JDBC connections to the program's
 * PostgreSQL database (settings from database.properties; a system property of the same name
 * overrides a value), and query objects run or written out as SQL. Connections it hands out go back
 * to a small pool when closed. */
package com.adventnet.db.api;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SQLBuilder;

import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Properties;

public class RelationalAPI
{
    private static final RelationalAPI INSTANCE = new RelationalAPI();
    private static Properties settings;

    private final Deque<Connection> idle = new ArrayDeque<Connection>();
    private final DBAdapter adapter = new DBAdapter();

    public static RelationalAPI getInstance()
    {
        return INSTANCE;
    }

    /** The database settings: database.properties from the class path, overridden by system properties. */
    public static synchronized Properties getSettings()
    {
        if (settings == null) {
            Properties p = new Properties();
            try (InputStream in = RelationalAPI.class.getResourceAsStream("/database.properties")) {
                if (in != null) {
                    p.load(in);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            for (String k : p.stringPropertyNames()) {
                String v = System.getProperty(k);
                if (v != null) {
                    p.setProperty(k, v);
                }
            }
            settings = p;
        }
        return settings;
    }

    public static String getURL()
    {
        Properties p = getSettings();
        return "jdbc:postgresql://" + p.getProperty("db.host", "127.0.0.1") + ":" + p.getProperty("db.port", "5432") + "/"
                + p.getProperty("db.name", "opmanager") + "?stringtype=unspecified";
    }

    /** A new physical connection to the database. */
    public static Connection openConnection() throws SQLException
    {
        Properties p = getSettings();
        return DriverManager.getConnection(getURL(), p.getProperty("db.user"), p.getProperty("db.password"));
    }

    /** A connection from the pool; close() gives it back (rolled back and in auto-commit again). */
    public Connection getConnection() throws SQLException
    {
        Connection physical = null;
        while (physical == null) {
            synchronized (idle) {
                physical = idle.pollFirst();
            }
            if (physical == null) {
                physical = openConnection();
            }
            else if (!physical.isValid(2)) {
                closeQuietly(physical);
                physical = null;
            }
        }
        final Connection target = physical;
        return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[] {Connection.class}, new InvocationHandler()
        {
            private boolean closed;

            public Object invoke(Object proxy, Method m, Object[] args) throws Throwable
            {
                String name = m.getName();
                if ("close".equals(name)) {
                    if (!closed) {
                        closed = true;
                        release(target);
                    }
                    return null;
                }
                if ("isClosed".equals(name)) {
                    return closed || target.isClosed();
                }
                if ("equals".equals(name)) {
                    return proxy == args[0];
                }
                if ("hashCode".equals(name)) {
                    return System.identityHashCode(proxy);
                }
                if (closed) {
                    throw new SQLException("Connection is closed");
                }
                try {
                    return m.invoke(target, args);
                }
                catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            }
        });
    }

    private void release(Connection physical)
    {
        try {
            if (physical.isClosed()) {
                return;
            }
            if (!physical.getAutoCommit()) {
                physical.rollback();
                physical.setAutoCommit(true);
            }
            synchronized (idle) {
                if (idle.size() < Integer.parseInt(getSettings().getProperty("db.pool.idle", "8"))) {
                    idle.addFirst(physical);
                    return;
                }
            }
        }
        catch (SQLException e) {
            // broken: dropped below
        }
        closeQuietly(physical);
    }

    private static void closeQuietly(Connection c)
    {
        try {
            c.close();
        }
        catch (SQLException e) {
            // nothing more to do
        }
    }

    /** The adapter of this database (PostgreSQL). */
    public DBAdapter getDBAdapter()
    {
        return adapter;
    }

    /** Runs a select (or union) on the given connection; the DataSet is closed by the caller. */
    public DataSet executeQuery(Query query, Connection connection) throws QueryConstructionException, SQLException
    {
        SQLBuilder b = SQLBuilder.select(query, false);
        PreparedStatement ps = connection.prepareStatement(b.getSQL());
        try {
            b.bind(ps);
            return new DataSet(ps.executeQuery(), ps);
        }
        catch (SQLException e) {
            ps.close();
            throw e;
        }
    }

    /** The select as SQL text with its values written in. */
    public String getSelectSQL(Query query) throws QueryConstructionException
    {
        return SQLBuilder.select(query, true).getSQL();
    }

    public String getDeleteSQL(String tableName, Criteria criteria) throws QueryConstructionException
    {
        return SQLBuilder.delete(tableName, criteria, true).getSQL();
    }
}
