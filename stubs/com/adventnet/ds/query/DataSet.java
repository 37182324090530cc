/* Stand-in for the persistence framework's DataSet: the rows of a select run by RelationalAPI, read
 * by column (1-based index, or name/alias, case-insensitive); a thin wrapper of the JDBC ResultSet. */
package com.adventnet.ds.query;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class DataSet implements AutoCloseable
{
    private final ResultSet rs;
    private final Statement stmt;

    public DataSet(ResultSet rs, Statement stmt)
    {
        this.rs = rs;
        this.stmt = stmt;
    }

    public boolean next() throws SQLException
    {
        return rs.next();
    }

    public Object getValue(int columnIndex) throws SQLException
    {
        return rs.getObject(columnIndex);
    }

    public Object getValue(String columnName) throws SQLException
    {
        return rs.getObject(columnName);
    }

    public String getAsString(int columnIndex) throws SQLException
    {
        return rs.getString(columnIndex);
    }

    public String getAsString(String columnName) throws SQLException
    {
        return rs.getString(columnName);
    }

    public Long getAsLong(int columnIndex) throws SQLException
    {
        long v = rs.getLong(columnIndex);
        return rs.wasNull() ? null : v;
    }

    public Long getAsLong(String columnName) throws SQLException
    {
        long v = rs.getLong(columnName);
        return rs.wasNull() ? null : v;
    }

    public Boolean getAsBoolean(String columnName) throws SQLException
    {
        boolean v = rs.getBoolean(columnName);
        return rs.wasNull() ? null : v;
    }

    public java.math.BigDecimal getAsDecimal(String columnName) throws SQLException
    {
        return rs.getBigDecimal(columnName);
    }

    public int getColumnCount() throws SQLException
    {
        return rs.getMetaData().getColumnCount();
    }

    public String getColumnName(int columnIndex) throws SQLException
    {
        return rs.getMetaData().getColumnLabel(columnIndex);
    }

    public boolean wasNull() throws SQLException
    {
        return rs.wasNull();
    }

    public ResultSet getResultSet()
    {
        return rs;
    }

    public void close() throws SQLException
    {
        try {
            rs.close();
        }
        finally {
            if (stmt != null) {
                stmt.close();
            }
        }
    }
}
