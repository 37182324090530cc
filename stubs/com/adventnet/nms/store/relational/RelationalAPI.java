/* Stand-in for the host framework's relational store API: plain JDBC over the connection of the
 * persistence stand-in's ConnectionPool (or, when built with a URL, over a connection of its own),
 * with SQL registered once under a number and prepared statements handed out and taken back per
 * number and connection. */
package com.adventnet.nms.store.relational;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.management.transaction.PreparedStatementWrapper;
import com.adventnet.management.transaction.UserTransactionException;
import com.adventnet.nms.store.NmsStorageException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RelationalAPI
{
    private static RelationalAPI instance = null;

    public String url;
    public String userName;
    public String password;
    public String driverName;

    private Connection ownConnection = null;

    private final List<String> statementSQL = new ArrayList<String>();
    private final Map<String, Integer> statementIDs = new HashMap<String, Integer>();
    private final Map<Integer, LinkedList<PreparedStatementWrapper>> freeStatements = new HashMap<Integer, LinkedList<PreparedStatementWrapper>>();
    private final Map<PreparedStatementWrapper, Integer> lentStatements = new IdentityHashMap<PreparedStatementWrapper, Integer>();
    private final Map<PreparedStatementWrapper, Connection> connectionOf = new IdentityHashMap<PreparedStatementWrapper, Connection>();

    /** The shared instance, working on the ConnectionPool's connection. */
    public static synchronized RelationalAPI getInstance()
    {
        if (instance == null)
        {
            instance = new RelationalAPI();
        }
        return instance;
    }

    private RelationalAPI()
    {
    }

    /** An instance working on a connection of its own, opened on first use with these parameters. */
    public RelationalAPI(String url, String userName, String password, String driverName, boolean transactional,
            int transactionalConnections, int nonTransactionalConnections, String dbName)
    {
        this.url = url;
        this.userName = userName;
        this.password = password;
        this.driverName = driverName;
    }

    public ConnectionPool getConnectionPool()
    {
        return ConnectionPool.getInstance();
    }

    /** The connection; null (the failure logged) when this instance's own database cannot be reached. */
    public Connection getConnection()
    {
        try
        {
            return connection();
        }
        catch (SQLException e)
        {
            Logger.getLogger(RelationalAPI.class.getName()).log(Level.WARNING, "No connection to " + url, e);
            return null;
        }
    }

    private synchronized Connection connection() throws SQLException
    {
        if (url == null || instance == this)
        {
            return ConnectionPool.getInstance().getConnection();
        }
        if (ownConnection == null || ownConnection.isClosed())
        {
            if (driverName != null)
            {
                try
                {
                    Class.forName(driverName);
                }
                catch (ClassNotFoundException e)
                {
                    throw new SQLException("JDBC driver not found: " + driverName, e);
                }
            }
            ownConnection = DriverManager.getConnection(url, userName, password);
        }
        return ownConnection;
    }

    /** The number under which this SQL is registered; registers it when new. */
    public synchronized int getPreparedStatementID(String sql)
    {
        Integer id = statementIDs.get(sql);
        if (id == null)
        {
            id = Integer.valueOf(statementSQL.size());
            statementSQL.add(sql);
            statementIDs.put(sql, id);
        }
        return id.intValue();
    }

    /**
     * A prepared statement of the SQL registered under this number, on the calling thread's
     * connection, to give back with returnPreparedStatement; null on failure.
     */
    public PreparedStatementWrapper fetchPreparedStatement(int id)
    {
        Connection con;
        String sql;
        try
        {
            con = connection();
        }
        catch (SQLException e)
        {
            e.printStackTrace();
            return null;
        }
        synchronized (this)
        {
            if (id < 0 || id >= statementSQL.size())
            {
                return null;
            }
            LinkedList<PreparedStatementWrapper> free = freeStatements.get(Integer.valueOf(id));
            if (free != null)
            {
                for (Iterator<PreparedStatementWrapper> it = free.iterator(); it.hasNext();)
                {
                    PreparedStatementWrapper psw = it.next();
                    if (connectionOf.get(psw) == con)
                    {
                        it.remove();
                        try
                        {
                            if (!psw.getPreparedStatement().isClosed())
                            {
                                lentStatements.put(psw, Integer.valueOf(id));
                                return psw;
                            }
                        }
                        catch (SQLException e)
                        {
                            // a statement that cannot tell is dropped
                        }
                        connectionOf.remove(psw);
                    }
                }
            }
            sql = statementSQL.get(id);
        }
        try
        {
            PreparedStatementWrapper psw = new PreparedStatementWrapper(con.prepareStatement(sql));
            synchronized (this)
            {
                lentStatements.put(psw, Integer.valueOf(id));
                connectionOf.put(psw, con);
            }
            return psw;
        }
        catch (SQLException e)
        {
            e.printStackTrace();
            return null;
        }
    }

    /** Takes back a statement from fetchPreparedStatement, for the next fetch of its number on its connection. */
    public void returnPreparedStatement(PreparedStatementWrapper psw)
    {
        if (psw == null)
        {
            return;
        }
        Integer id;
        synchronized (this)
        {
            id = lentStatements.remove(psw);
        }
        PreparedStatement ps = psw.getPreparedStatement();
        try
        {
            if (id == null || ps == null || ps.isClosed())
            {
                synchronized (this)
                {
                    connectionOf.remove(psw);
                }
                return;
            }
            ps.clearParameters();
            synchronized (this)
            {
                freeStatements.computeIfAbsent(id, k -> new LinkedList<PreparedStatementWrapper>()).add(psw);
            }
        }
        catch (SQLException e)
        {
            synchronized (this)
            {
                connectionOf.remove(psw);
            }
            try
            {
                ps.close();
            }
            catch (SQLException ignore)
            {
                // closed anyway
            }
        }
    }

    /** A new prepared statement of this SQL on the connection. */
    public PreparedStatement getPreparedStatement(String sql) throws NmsStorageException, UserTransactionException, SQLException
    {
        return connection().prepareStatement(sql);
    }

    public ResultSet executeQuery(PreparedStatement ps) throws NmsStorageException, UserTransactionException, SQLException
    {
        return ps.executeQuery();
    }

    /** Runs a query; the statement closes with its result set. */
    public ResultSet executeQuery(String sql) throws NmsStorageException, UserTransactionException, SQLException
    {
        return query(sql);
    }

    /** Runs a query; the statement closes with its result set. */
    public ResultSet query(String sql) throws SQLException
    {
        Statement st = connection().createStatement();
        try
        {
            ResultSet rs = st.executeQuery(sql);
            st.closeOnCompletion();
            return rs;
        }
        catch (SQLException e)
        {
            st.close();
            throw e;
        }
    }

    /** Runs any SQL and returns its statement, whose result set (if any) the caller reads and closes. */
    public Statement query(String sql, boolean keepStatement) throws SQLException
    {
        Statement st = connection().createStatement();
        try
        {
            st.execute(sql);
            return st;
        }
        catch (SQLException e)
        {
            st.close();
            throw e;
        }
    }

    /** Runs an SQL statement that returns no rows. */
    public void execute(String sql) throws SQLException
    {
        try (Statement st = connection().createStatement())
        {
            st.execute(sql);
        }
    }

    public int executeUpdate(PreparedStatement ps) throws SQLException
    {
        return ps.executeUpdate();
    }

    public boolean executeTheStatement(PreparedStatement ps) throws SQLException
    {
        return ps.execute();
    }
}
