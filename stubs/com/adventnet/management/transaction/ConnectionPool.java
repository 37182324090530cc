/* Stand-in for the host framework's ConnectionPool: shared JDBC connections to the program's
 * PostgreSQL database (from RelationalAPI's settings). The code borrows them without closing them,
 * so each thread gets one of a few long-lived connections (auto-commit on); their close() does
 * nothing. Read-only connections for reports come from RelationalAPI's pool and are closed. */
package com.adventnet.management.transaction;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.nms.store.NmsStorageException;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class ConnectionPool
{
    private static final ConnectionPool INSTANCE = new ConnectionPool();

    private final Connection[] shared;
    private final Connection[] handed;
    /** The back-end connection for bulk work (archiving, clean-up), used by one thread at a time. */
    private final ReentrantLock beLock = new ReentrantLock();
    private Connection beConnection;

    private ConnectionPool()
    {
        int n = Integer.parseInt(RelationalAPI.getSettings().getProperty("db.pool.shared", "4"));
        shared = new Connection[Math.max(1, n)];
        handed = new Connection[shared.length];
    }

    public static ConnectionPool getInstance()
    {
        return INSTANCE;
    }

    /**
     * The shared connection of the calling thread, opened again when it was lost. The callers take
     * it without handling SQLException: a database that cannot be reached is an IllegalStateException.
     */
    public Connection getConnection()
    {
        try {
            return sharedConnection();
        }
        catch (SQLException e) {
            throw new IllegalStateException("Cannot connect to the database " + RelationalAPI.getURL() + ": " + e.getMessage(), e);
        }
    }

    private Connection sharedConnection() throws SQLException
    {
        int i = (int) (Thread.currentThread().getId() % shared.length);
        synchronized (shared) {
            if (shared[i] == null || shared[i].isClosed()) {
                shared[i] = RelationalAPI.openConnection();
                handed[i] = unclosable(shared[i]);
            }
            else if (!shared[i].getAutoCommit()) {
                shared[i].rollback();
                shared[i].setAutoCommit(true);
            }
            return handed[i];
        }
    }

    private static Connection unclosable(final Connection target)
    {
        return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[] {Connection.class}, new InvocationHandler()
        {
            public Object invoke(Object proxy, Method m, Object[] args) throws Throwable
            {
                if ("close".equals(m.getName())) {
                    return null;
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

    public Connection getRestAPIConnection()
    {
        return getConnection();
    }

    public Connection getReportConnection()
    {
        return getConnection();
    }

    public PreparedStatement getPreparedStatement(String sql) throws NmsStorageException, UserTransactionException, SQLException
    {
        return getConnection().prepareStatement(sql);
    }

    public PreparedStatement getRestAPIPreparedStatement(String sql) throws SQLException
    {
        return getConnection().prepareStatement(sql);
    }

    public PreparedStatement prepareStatement(String sql) throws SQLException
    {
        return getConnection().prepareStatement(sql);
    }

    /** Runs the query; closing the result set also closes its statement. */
    public ResultSet executeQueryStmt(String sql) throws SQLException
    {
        Statement st = getConnection().createStatement();
        try {
            ResultSet rs = st.executeQuery(sql);
            st.closeOnCompletion();
            return rs;
        }
        catch (SQLException e) {
            st.close();
            throw e;
        }
    }

    /** A read-only connection of its own, given back with closeROConnection. */
    public Connection createROConnection() throws SQLException
    {
        Connection c = RelationalAPI.getInstance().getConnection();
        c.setReadOnly(true);
        return c;
    }

    public void closeROConnection(Connection connection)
    {
        try {
            if (connection != null) {
                connection.setReadOnly(false);
                connection.close();
            }
        }
        catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /** Takes the back-end connection for this thread; false when another thread keeps it for a minute. */
    public boolean lockBEConnectionForCurrentThread()
    {
        try {
            return beLock.tryLock(60, TimeUnit.SECONDS);
        }
        catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /** Gives the back-end connection back (when this thread holds it). */
    public void returnBEConnection()
    {
        if (beLock.isHeldByCurrentThread()) {
            beLock.unlock();
        }
    }

    /** Runs a statement on the back-end connection, which this thread must have locked. */
    public int executeUsingBECon(String sql) throws SQLException
    {
        if (!beLock.isHeldByCurrentThread()) {
            throw new SQLException("The back-end connection is not locked by this thread");
        }
        if (beConnection == null || beConnection.isClosed()) {
            beConnection = RelationalAPI.openConnection();
        }
        try (Statement st = beConnection.createStatement()) {
            st.execute(sql);
            return st.getUpdateCount();
        }
    }

    /** Column store indexes are a feature of another database; PostgreSQL tables have none to drop. */
    public void dropArchiveTableIndex(String tableName)
    {
    }

    /** Column store indexes are a feature of another database; none is made on PostgreSQL. */
    public void createColumnStoreIndexForArchiveTables(String tableName)
    {
    }
}
