package com.adventnet.me.opmanager.server.report;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.availability.AvailRepGenerator;
import com.adventnet.me.opmanager.server.availability.TimeObject;
import com.adventnet.me.opmanager.server.dynamictables.DynamicTableHandler;
import com.adventnet.me.opmanager.server.reports.AlertHistoryDataSource;
import com.adventnet.me.opmanager.server.reports.ReportParams;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.TopoDBUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.opmanager.server.util.BusinessHoursInReport;
import com.calvodex.opmanager.server.util.ExcludeDaysInReport;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.swing.table.DefaultTableModel;

/**
 * The helpers the reports share: bind values of prepared statements, running report queries,
 * time and number formats, the statistics tables of a time range, the criteria blocks for
 * category, business view, logical group and time window, and the stored report settings.
 */
public class ReportUtil
{
    /**
     * Types of the values bound to a prepared statement. They are the constants of TopoDBUtil,
     * so that lists filled with either class's types can be bound by both.
     */
    public static final Integer INT = TopoDBUtil.INT;
    public static final Integer LONG = TopoDBUtil.LONG;
    public static final Integer STRING = TopoDBUtil.STRING;
    public static final Integer TIMESTAMP = TopoDBUtil.TIMESTAMP;

    private static final String DEFAULT_TIME_FORMAT = "d MMM yyyy hh:mm:ss a z";
    private static final int ROUND_OFF_VALUE = 2;

    private static ReportUtil reportUtil = null;

    private ReportUtil()
    {
    }

    /**
     * One shared instance, made on first use. synchronized, so two threads never make two.
     */
    public static synchronized ReportUtil getInstance()
    {
        if (reportUtil == null)
        {
            reportUtil = new ReportUtil();
        }
        return reportUtil;
    }

    // ---------------------------------------------------------------------------------------
    // Bind values and queries
    // ---------------------------------------------------------------------------------------

    /**
     * Binds values[i] to placeholder i+1 with the type types[i] (INT, LONG, TIMESTAMP, anything
     * else as a string). Numbers may come as numbers or as their text.
     */
    public static void addPreparedStatementValues(PreparedStatement ps, ArrayList values, ArrayList types) throws SQLException
    {
        // With no statement or no lists, nothing is bound.
        if (ps == null || values == null || types == null)
        {
            return;
        }
        for (int i = 0; i < values.size(); i++)
        {
            Object value = values.get(i);
            // A missing or null type binds as a string. Types are compared by int value, so any
            // Number with the right value works. Types beyond the last value are ignored.
            int type = (i < types.size() && types.get(i) != null) ? ((Number) types.get(i)).intValue() : STRING.intValue();
            if (type == INT.intValue())
            {
                if (value == null)
                {
                    ps.setNull(i + 1, Types.INTEGER);
                }
                else
                {
                    // Text that is not a whole number throws NumberFormatException, not
                    // SQLException.
                    ps.setInt(i + 1, Integer.parseInt(value.toString().trim()));
                }
            }
            else if (type == LONG.intValue())
            {
                if (value == null)
                {
                    ps.setNull(i + 1, Types.BIGINT);
                }
                else
                {
                    ps.setLong(i + 1, Long.parseLong(value.toString().trim()));
                }
            }
            else if (type == TIMESTAMP.intValue())
            {
                if (value == null)
                {
                    ps.setNull(i + 1, Types.TIMESTAMP);
                }
                else if (value instanceof Timestamp)
                {
                    ps.setTimestamp(i + 1, (Timestamp) value);
                }
                else if (value instanceof Date)
                {
                    ps.setTimestamp(i + 1, new Timestamp(((Date) value).getTime()));
                }
                else
                {
                    // Any other value must be text in the JDBC form "yyyy-mm-dd hh:mm:ss[.f...]";
                    // otherwise Timestamp.valueOf throws IllegalArgumentException.
                    ps.setTimestamp(i + 1, Timestamp.valueOf(value.toString()));
                }
            }
            else
            {
                if (value == null)
                {
                    ps.setNull(i + 1, Types.VARCHAR);
                }
                else
                {
                    ps.setString(i + 1, value.toString());
                }
            }
        }
    }

    /**
     * As TopoDBUtil binds them: nothing when the two lists differ in length, failures logged.
     */
    public void setPSValues(PreparedStatement ps, ArrayList values, ArrayList types)
    {
        TopoDBUtil.setPSValues(ps, values, types);
    }

    /**
     * One placeholder per element of the comma separated list, "?,?,?"; the elements are added to
     * the bind lists with the given type (INT, LONG or STRING).
     */
    public String setQuesCommasSetValuesAndTypes(String list, ArrayList values, ArrayList types, int type)
    {
        TopoDBUtil.getInstance().addPsValueTypeForList(list, values, types, type);
        return TopoDBUtil.getInstance().getQuesCommasforPS(list);
    }

    /**
     * The IN list of a comma separated list of ids, bound as longs.
     */
    public static String inQueryFormation(String ids, ArrayList values, ArrayList types)
    {
        return getInstance().setQuesCommasSetValuesAndTypes(ids, values, types, LONG.intValue());
    }

    /**
     * The IN list of a comma separated list of names, bound as strings.
     */
    public static String inQueryFormationStr(String names, ArrayList values, ArrayList types)
    {
        return getInstance().setQuesCommasSetValuesAndTypes(names, values, types, STRING.intValue());
    }

    /**
     * "?,?,?" for the comma separated ids; populateQueryParamsMapFromIdsList binds them.
     */
    public static String getQueryParamsFromIdsList(String ids)
    {
        return TopoDBUtil.getInstance().getQuesCommasforPS(ids);
    }

    /**
     * Puts the ids under the placeholder numbers from key on and returns the next free number.
     */
    public static int populateQueryParamsMapFromIdsList(String ids, LinkedHashMap<Integer, Long> params, int key)
    {
        // With no ids, the key is returned unchanged.
        if (ids == null)
        {
            return key;
        }
        for (String id : ids.split(","))
        {
            // "4, 7" with key 3 gives {3=4, 4=7} and returns 5. An element that is not a number
            // throws NumberFormatException.
            params.put(key++, Long.valueOf(id.trim()));
        }
        return key;
    }

    public static boolean isValidLong(String value)
    {
        if (value == null)
        {
            return false;
        }
        try
        {
            Long.parseLong(value.trim());
            return true;
        }
        catch (NumberFormatException nfe)
        {
            return false;
        }
    }

    /**
     * True when the query is not one plain read: more than one statement, a comment, or a
     * keyword that writes or changes the database.
     */
    public static boolean checkForSQLInjection(String query)
    {
        if (query == null)
        {
            // A null query is not flagged.
            return false;
        }
        // Lower case by English rules, so a default locale such as Turkish cannot change the i in
        // the keywords.
        String lower = query.toLowerCase(Locale.ENGLISH).trim();
        // One trailing semicolon is allowed. Any other semicolon flags the query as more than one
        // statement.
        if (lower.endsWith(";"))
        {
            lower = lower.substring(0, lower.length() - 1);
        }
        if (lower.indexOf(';') != -1 || lower.contains("--") || lower.contains("/*"))
        {
            return true;
        }
        String[] words = {"insert", "update", "delete", "drop", "alter", "truncate", "create", "grant", "revoke", "exec", "execute", "copy", "merge", "pg_sleep", "into"};
        for (String word : words)
        {
            // Matches whole words only. "update" is found, but "updated" and "last_update" are
            // not, because letters and the underscore are word characters.
            if (java.util.regex.Pattern.compile("\\b" + word + "\\b").matcher(lower).find())
            {
                return true;
            }
        }
        // After the checks above, a query is also flagged when it starts with anything other than
        // select, an opening parenthesis or with.
        return !(lower.startsWith("select") || lower.startsWith("(") || lower.startsWith("with"));
    }

    /**
     * A path is accepted when it climbs no directory: no ".." part and no NUL character.
     */
    public boolean checkLFI(String path)
    {
        if (path == null || path.indexOf('\0') != -1)
        {
            return false;
        }
        // Splits on both slash and backslash, so "a\..\b" is rejected as well as "a/../b". A part
        // such as "..x" is accepted.
        for (String part : path.split("[/\\\\]"))
        {
            if (part.equals(".."))
            {
                OpManagerLogger.printLog(1, "checkLFI: the path " + path + " climbs a directory");
                return false;
            }
        }
        return true;
    }

    /**
     * A file name is accepted when it lies inside the directory.
     */
    public boolean checkLFI(String fileName, String directory)
    {
        if (fileName == null || directory == null)
        {
            return false;
        }
        try
        {
            String dir = new File(directory).getCanonicalPath();
            File file = new File(fileName);
            // A relative name is taken inside the directory. An absolute name is checked as it
            // stands.
            if (!file.isAbsolute())
            {
                file = new File(directory, fileName);
            }
            String filePath = file.getCanonicalPath();
            // The canonical path must start with the directory plus a separator. The directory
            // itself fails, and so does a sibling such as "reports2" next to "reports". The path
            // as given must also pass the ".." check.
            return filePath.startsWith(dir + File.separator) && checkLFI(file.getPath());
        }
        catch (Exception e)
        {
            // Any failure to resolve either path rejects the name.
            OpManagerLogger.printLog(1, "checkLFI: could not resolve " + fileName + " : " + e);
            return false;
        }
    }

    /**
     * The index of the n-th occurrence of the character, counted from the start, or from the end
     * when fromLast is set; -1 when there are fewer.
     */
    public int ordinalIndexOf(String str, char c, int n, boolean fromLast)
    {
        if (str == null || n <= 0)
        {
            return -1;
        }
        // Starting at the length, or at -1, lets the first search reach the last, or the first,
        // character. In "a.b.c" the 2nd '.' is at 3; counted from the end it is at 1.
        int pos = fromLast ? str.length() : -1;
        for (int i = 0; i < n; i++)
        {
            pos = fromLast ? str.lastIndexOf(c, pos - 1) : str.indexOf(c, pos + 1);
            if (pos == -1)
            {
                return -1;
            }
        }
        return pos;
    }

    /**
     * Replaces each key of the properties by its value, as plain text (keys such as "$tableName"
     * hold regular expression characters).
     */
    public String replaceKeysByValues(String str, Properties keyValues)
    {
        if (str == null || keyValues == null)
        {
            return str;
        }
        String toRet = str;
        // String.replace treats the key as plain text. The order of the keys is not fixed, so a
        // value that holds another key may or may not be replaced in turn.
        for (String key : keyValues.stringPropertyNames())
        {
            toRet = toRet.replace(key, keyValues.getProperty(key));
        }
        return toRet;
    }

    public static ResultSet getResultSet(String query, ArrayList values, ArrayList types) throws SQLException
    {
        // The statement is not closed here. The caller reaches it through getStatement on the
        // result set.
        PreparedStatement ps = ConnectionPool.getInstance().prepareStatement(query);
        addPreparedStatementValues(ps, values, types);
        return ps.executeQuery();
    }

    /**
     * The rows of the query, each a Vector of its column values.
     */
    public static List getResult(String query)
    {
        return getResult(query, null, null);
    }

    public static List getResult(String query, ArrayList values, ArrayList types)
    {
        PreparedStatement ps = null;
        try
        {
            OpManagerLogger.printLog(4, "ReportUtil: report query " + query);
            ps = ConnectionPool.getInstance().getPreparedStatement(query);
            addPreparedStatementValues(ps, values, types);
            return getResult(ps);
        }
        catch (Exception e)
        {
            OpManagerLogger.printErr(1, "ReportUtil: could not run the report query " + query, e);
            // A failed query gives an empty list, the same as a query with no rows; the error is
            // only logged.
            return new ArrayList();
        }
        finally
        {
            // The statement is closed here, after the rows have been copied into Vectors.
            close(null, ps);
        }
    }

    /**
     * Does not close the statement it is given; the caller owns it. A failure while reading keeps
     * the rows read so far.
     */
    public static List getResult(PreparedStatement ps)
    {
        List toRet = new ArrayList();
        if (ps == null)
        {
            return toRet;
        }
        ResultSet rs = null;
        try
        {
            rs = ps.executeQuery();
            int columnCount = rs.getMetaData().getColumnCount();
            while (rs.next())
            {
                Vector row = new Vector();
                for (int i = 1; i <= columnCount; i++)
                {
                    row.add(rs.getObject(i));
                }
                toRet.add(row);
            }
        }
        catch (Exception e)
        {
            OpManagerLogger.printErr(1, "ReportUtil: could not read the report rows", e);
        }
        finally
        {
            close(rs, null);
        }
        return toRet;
    }

    /**
     * Runs the query of the map ("query") with its bind values ("param", each "value~type" with
     * the type String, Integer or Long) and gives each row as Properties keyed by the lower case
     * column names, with queryUnits set to the unit.
     */
    public static List getResult(Map queryMap, String unit)
    {
        List toRet = new ArrayList();
        String query = (String) queryMap.get("query");
        List params = (List) queryMap.get("param");
        ArrayList values = new ArrayList();
        ArrayList types = new ArrayList();
        if (params != null)
        {
            for (Object param : params)
            {
                String str = String.valueOf(param);
                int ind = str.lastIndexOf('~');
                // The last '~' splits the value from the type, so "a~b~Long" binds "a~b" as a
                // long. Text without '~' is a string, and so is any type other than Long or
                // Integer.
                String type = ind == -1 ? "String" : str.substring(ind + 1);
                values.add(ind == -1 ? str : str.substring(0, ind));
                types.add("Long".equals(type) ? LONG : ("Integer".equals(type) ? INT : STRING));
            }
        }
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            ps = ConnectionPool.getInstance().getPreparedStatement(query);
            addPreparedStatementValues(ps, values, types);
            rs = ps.executeQuery();
            ResultSetMetaData md = rs.getMetaData();
            while (rs.next())
            {
                Properties row = new Properties();
                for (int i = 1; i <= md.getColumnCount(); i++)
                {
                    Object val = rs.getObject(i);
                    // Null values are left out because Properties cannot hold null. A missing key
                    // means a null column.
                    if (val != null)
                    {
                        // Keys are the column labels in lower case. When two columns share a
                        // label, the later value wins.
                        row.put(md.getColumnLabel(i).toLowerCase(Locale.ENGLISH), val.toString());
                    }
                }
                if (unit != null)
                {
                    row.setProperty("queryUnits", unit);
                }
                toRet.add(row);
            }
        }
        catch (Exception e)
        {
            OpManagerLogger.printErr(1, "ReportUtil: could not run the report query " + query, e);
        }
        finally
        {
            close(rs, ps);
        }
        return toRet;
    }

    /**
     * The rows as Vectors of strings. When the query selects NUMERICTYPE, the min, max and val
     * columns are given with decimals for numeric type 3 and as whole numbers otherwise.
     */
    public static List getResultWithNumericType(String query, ArrayList values, ArrayList types)
    {
        PreparedStatement ps = null;
        try
        {
            OpManagerLogger.printLog(4, "ReportUtil: report query " + query);
            ps = ConnectionPool.getInstance().getPreparedStatement(query);
            addPreparedStatementValues(ps, values, types);
            return getResultWithNumericType(ps);
        }
        catch (Exception e)
        {
            OpManagerLogger.printErr(1, "ReportUtil: could not run the report query " + query, e);
            return new ArrayList();
        }
        finally
        {
            close(null, ps);
        }
    }

    public static List getResultWithNumericType(PreparedStatement ps)
    {
        List toRet = new ArrayList();
        if (ps == null)
        {
            return toRet;
        }
        ResultSet rs = null;
        try
        {
            rs = ps.executeQuery();
            ResultSetMetaData md = rs.getMetaData();
            int columnCount = md.getColumnCount();
            int numericTypeCol = -1;
            List<Integer> valueCols = new ArrayList<Integer>();
            for (int i = 1; i <= columnCount; i++)
            {
                String name = md.getColumnLabel(i);
                // Labels match without regard to case, so "VAL" and "val" both count.
                if (name.equalsIgnoreCase("numerictype"))
                {
                    numericTypeCol = i;
                }
                else if (name.equalsIgnoreCase("min") || name.equalsIgnoreCase("max") || name.equalsIgnoreCase("val"))
                {
                    valueCols.add(i);
                }
            }
            while (rs.next())
            {
                Vector row = new Vector();
                // Decided per row: numeric type 3 gives two decimals, any other type is rounded.
                // VAL 12.456 gives "12.46" for type 3 and "12" otherwise.
                boolean isDecimal = numericTypeCol != -1 && rs.getInt(numericTypeCol) == 3;
                for (int i = 1; i <= columnCount; i++)
                {
                    // Without a NUMERICTYPE column, every value, min, max and val included, is
                    // read as a string. Nulls stay null.
                    if (numericTypeCol != -1 && valueCols.contains(i) && rs.getObject(i) != null)
                    {
                        row.add(isDecimal ? getGraphDecimalFormat(rs.getDouble(i)) : String.valueOf(Math.round(rs.getDouble(i))));
                    }
                    else
                    {
                        row.add(rs.getString(i));
                    }
                }
                toRet.add(row);
            }
        }
        catch (Exception e)
        {
            OpManagerLogger.printErr(1, "ReportUtil: could not read the report rows", e);
        }
        finally
        {
            close(rs, null);
        }
        return toRet;
    }

    public static DefaultTableModel getResultSetsAsTableModel(ResultSet rs, Object[] columnNames)
    {
        return getResultSetsAsTableModel(rs, columnNames, null);
    }

    /**
     * The rows of the result set under the given column names; the converter, when given, turns
     * each value into what the table shows.
     */
    public static DefaultTableModel getResultSetsAsTableModel(ResultSet rs, Object[] columnNames, DataConverter converter)
    {
        DefaultTableModel model = new DefaultTableModel(columnNames, 0);
        if (rs == null)
        {
            return model;
        }
        try
        {
            // Result columns beyond the given names are dropped. With fewer result columns, the
            // last cells of each row stay null.
            int columnCount = Math.min(rs.getMetaData().getColumnCount(), columnNames.length);
            int row = 0;
            while (rs.next())
            {
                Object[] rowData = new Object[columnNames.length];
                for (int i = 0; i < columnCount; i++)
                {
                    Object data = rs.getObject(i + 1);
                    // The converter gets the 0-based row and column of the value.
                    rowData[i] = converter == null ? data : converter.covertData(data, row, i);
                }
                model.addRow(rowData);
                row++;
            }
        }
        catch (Exception e)
        {
            OpManagerLogger.printErr(1, "ReportUtil: could not read the rows into a table", e);
        }
        // The result set is left open for the caller. A read failure keeps the rows added so far.
        return model;
    }

    public boolean isTableExist(String tableName)
    {
        if (tableName == null)
        {
            return false;
        }
        ResultSet rs = null;
        try
        {
            java.sql.DatabaseMetaData md = ConnectionPool.getInstance().getConnection().getMetaData();
            // Databases store unquoted names in upper or lower case, so the name is tried as
            // given, then in lower case, then in upper case.
            for (String name : new String[]{tableName, tableName.toLowerCase(Locale.ENGLISH), tableName.toUpperCase(Locale.ENGLISH)})
            {
                rs = md.getTables(null, null, name, new String[]{"TABLE"});
                boolean found = rs.next();
                rs.close();
                rs = null;
                if (found)
                {
                    return true;
                }
            }
        }
        catch (Exception e)
        {
            OpManagerLogger.printErr(1, "ReportUtil: could not look up the table " + tableName, e);
        }
        finally
        {
            close(rs, null);
        }
        return false;
    }

    /**
     * Each close is tried on its own and its failure ignored, so a failing result set close does
     * not leave the statement open.
     */
    private static void close(ResultSet rs, PreparedStatement ps)
    {
        try
        {
            if (rs != null)
            {
                rs.close();
            }
        }
        catch (Exception e)
        {
        }
        try
        {
            if (ps != null)
            {
                ps.close();
            }
        }
        catch (Exception e)
        {
        }
    }

    // ---------------------------------------------------------------------------------------
    // Times and numbers
    // ---------------------------------------------------------------------------------------

    /**
     * The time format of the system settings (COMMON_TIMEFORMAT), or the default one.
     */
    public SimpleDateFormat getDefaultDateTimeformat()
    {
        String format = null;
        if (OpManagerServerUtil.systemSettingsProps != null)
        {
            format = (String) OpManagerServerUtil.systemSettingsProps.get("COMMON_TIMEFORMAT");
        }
        if (format != null && !format.trim().equals(""))
        {
            // An invalid pattern is logged, and the default pattern is used instead.
            try
            {
                // A new format for every call. SimpleDateFormat holds state while it works and
                // must not be shared between threads.
                return new SimpleDateFormat(format);
            }
            catch (IllegalArgumentException iae)
            {
                OpManagerLogger.printLog(1, "ReportUtil: wrong time format " + format + ", the default is used");
            }
        }
        return new SimpleDateFormat(DEFAULT_TIME_FORMAT);
    }

    public String formatDefaultTime(Date date)
    {
        if (date == null)
        {
            return "";
        }
        return getDefaultDateTimeformat().format(date);
    }

    public String formatDefaultTime(Timestamp time)
    {
        return formatDefaultTime((Date) time);
    }

    public String formatDefaultTime(long time)
    {
        return formatDefaultTime(new Date(time));
    }

    public String formatDefaultTime(Long time)
    {
        if (time == null)
        {
            return "";
        }
        return formatDefaultTime(new Date(time.longValue()));
    }

    /**
     * How long ago the time was, as "2 Hrs 5 Mins" followed by "ago".
     */
    public static String formatPrettyTime(long time)
    {
        if (time <= 0)
        {
            return "";
        }
        long diff = System.currentTimeMillis() - time;
        if (diff < 0)
        {
            // A time in the future is shown as a plain time, not as "ago".
            return getInstance().formatDefaultTime(time);
        }
        if (diff < 60 * 1000L)
        {
            return formatDuration(diff) + " " + NmsUtil.GetString("ago");
        }
        // Beyond one minute the seconds are cut off, so 2 h 5 min 40 s ago shows only hours and
        // minutes.
        return formatDuration(diff - diff % (60 * 1000L)) + " " + NmsUtil.GetString("ago");
    }

    /**
     * The time between the two, as "1 Day 2 Hrs 3 Mins".
     */
    public String formatTimeDiff(long startTime, long endTime)
    {
        return formatDuration(Math.abs(endTime - startTime));
    }

    private static String formatDuration(long millis)
    {
        // 90061000 ms is 1 day, 1 hour, 1 minute and 1 second. Zero parts are skipped, and
        // anything under one second gives the zero-seconds text.
        long secs = millis / 1000;
        long days = secs / 86400;
        long hours = (secs % 86400) / 3600;
        long mins = (secs % 3600) / 60;
        secs = secs % 60;
        if (days == 0 && hours == 0 && mins == 0 && secs == 0)
        {
            return NmsUtil.GetString("webclient.zerosec");
        }
        StringBuilder sb = new StringBuilder();
        appendPart(sb, days, "webclient.rep.Day");
        appendPart(sb, hours, "webclient.rep.Hour");
        appendPart(sb, mins, "webclient.rep.Min");
        appendPart(sb, secs, "webclient.rep.Sec");
        return sb.toString();
    }

    private static void appendPart(StringBuilder sb, long value, String key)
    {
        if (value != 0)
        {
            // A space goes between parts, none before the first.
            if (sb.length() > 0)
            {
                sb.append(" ");
            }
            sb.append(value).append(NmsUtil.GetString(key));
        }
    }

    /**
     * Decimal places of the averages the report queries round (ROUND(avg(VAL), n)).
     */
    public int getRoundOffVal()
    {
        return ROUND_OFF_VALUE;
    }

    /**
     * The value with at most two decimals and a dot, so it reads back with Double.parseDouble.
     */
    public static String getGraphDecimalFormat(double value)
    {
        // NaN and infinity are given by String.valueOf ("NaN", "Infinity", "-Infinity"), which
        // Double.parseDouble reads back.
        if (Double.isNaN(value) || Double.isInfinite(value))
        {
            return String.valueOf(value);
        }
        // English symbols give a dot whatever the default locale. "0.##" drops trailing zeros:
        // 3.10 gives "3.1" and 3.0 gives "3".
        DecimalFormat df = new DecimalFormat("0.##", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
        return df.format(value);
    }

    public static String getGraphDecimalFormat(float value)
    {
        return getGraphDecimalFormat((double) value);
    }

    public static String getGraphDecimalFormat(Double value)
    {
        // A null value gives "0".
        return value == null ? "0" : getGraphDecimalFormat(value.doubleValue());
    }

    private static final String[] DATE_FORMATS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd HH", "yyyy-MM-dd", "dd-MM-yyyy", "MM/dd/yyyy"};

    private static Date parseDate(String date)
    {
        if (date == null || date.trim().equals(""))
        {
            throw new IllegalArgumentException("No date given");
        }
        String str = date.trim();
        // A string of digits alone is always read as epoch milliseconds, even when a date pattern
        // would also fit it.
        if (isValidLong(str))
        {
            return new Date(Long.parseLong(str));
        }
        // parse reads from the start and ignores trailing text, so the longer patterns must come
        // first. "yyyy-MM-dd" tried first would accept a date with a time and drop the time.
        for (String format : DATE_FORMATS)
        {
            try
            {
                SimpleDateFormat sdf = new SimpleDateFormat(format);
                // Not lenient, so a day 30 in February or a month 13 is rejected instead of
                // rolling over.
                sdf.setLenient(false);
                return sdf.parse(str);
            }
            catch (ParseException pe)
            {
            }
        }
        // When no pattern fits, IllegalArgumentException is thrown, as for a blank string.
        throw new IllegalArgumentException("Not a date: " + date);
    }

    /**
     * The day of the date string at the given hour ("9" or "9:30"), in the Date passed in.
     */
    public Date parseAndSetDateWithHour(Date dt, String date, String hour)
    {
        Calendar cal = Calendar.getInstance();
        cal.setTime(parseDate(date));
        int hr = 0;
        int min = 0;
        if (hour != null && !hour.trim().equals(""))
        {
            String[] parts = hour.trim().split(":");
            // "9:30" gives 9:30:00.000, and no hour gives midnight. Any time in the date string is
            // replaced. The calendar is lenient, so an hour of 25 rolls into the next day.
            hr = Integer.parseInt(parts[0].trim());
            if (parts.length > 1)
            {
                min = Integer.parseInt(parts[1].trim());
            }
        }
        cal.set(Calendar.HOUR_OF_DAY, hr);
        cal.set(Calendar.MINUTE, min);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        // The Date passed in is changed in place and returned. A new one is made only when null is
        // passed.
        Date toRet = dt == null ? new Date() : dt;
        toRet.setTime(cal.getTimeInMillis());
        return toRet;
    }

    public Long getMillisFromDate(String date)
    {
        return Long.valueOf(parseDate(date).getTime());
    }

    // ---------------------------------------------------------------------------------------
    // Statistics and event tables
    // ---------------------------------------------------------------------------------------

    /**
     * Today's raw statistics table of this server.
     */
    public String getTodayRawTableName()
    {
        return DynamicTableHandler.getRawTableName("STATSDATA", System.currentTimeMillis());
    }

    /**
     * Today's raw table of numeric polls (STATSDATA) or of string polls (STRINGDATA).
     */
    public String getTodayRawTableName(boolean isNumeric)
    {
        return DynamicTableHandler.getRawTableName(isNumeric ? "STATSDATA" : "STRINGDATA", System.currentTimeMillis());
    }

    /**
     * Today's raw table of the probe: on a central server the probe's tables carry its id, a
     * probe or a standalone server keeps its own.
     */
    public String getTodayRawTableName(long probeId)
    {
        String name = getTodayRawTableName();
        // Only a central server (role 1) with a probe id above 0 adds "_" and the id: probe 5
        // appends "_5".
        if (NmsUtil.getServerRole() == 1 && probeId > 0)
        {
            name = name + "_" + probeId;
        }
        return name;
    }

    public String getTodayRawTableName(Long probeId)
    {
        return getTodayRawTableName(probeId == null ? 0L : probeId.longValue());
    }

    /**
     * Today's raw table holding the device's data: the devices this server polls write to its
     * own raw table.
     */
    public String getTodayRawTableName(String deviceName)
    {
        return getTodayRawTableName();
    }

    /**
     * Today's raw table of a statistics family ("STATSDATA_SMIS" gives STATSDATA_SMIS3_5_2024).
     */
    public String getRawTableName(String statsTable)
    {
        // The "%" of a LIKE family such as "STATSDATA%" is removed before the name is built.
        return DynamicTableHandler.getRawTableName(statsTable.replace("%", "").trim(), System.currentTimeMillis());
    }

    public String getHourlyTableName()
    {
        return DynamicTableHandler.STATS_HOURLY;
    }

    public String getDailyTableName()
    {
        return DynamicTableHandler.STATS_DAILY;
    }

    /**
     * The statistics family of the range: the daily archives for a range that starts more than
     * 30 days back, the hourly ones otherwise.
     */
    public String getTable(long startTime, long endTime)
    {
        // Whole days since the start, rounded down. A start 30.9 days back gives 30 and the hourly
        // family; 31 days back gives the daily one.
        long days = (System.currentTimeMillis() - startTime) / (24 * 60 * 60 * 1000L);
        return days > 30 ? getDailyTableName() : getHourlyTableName();
    }

    /**
     * The first statistics table of the range (today's raw table, an hourly or a daily archive),
     * "" when there is none.
     */
    public String getStatsTable(long startTime, long endTime, boolean timeWindow)
    {
        return getStatsTable(startTime, endTime, timeWindow, false);
    }

    /**
     * As above; the advanced reports read the archives only, never today's raw table.
     */
    public String getStatsTable(long startTime, long endTime, boolean timeWindow, boolean isAdvReports)
    {
        // A time window asks for archive tables only, the same as an advanced report does. With no
        // table the result is "".
        List<String> tables = DynamicTableHandler.getInstance().getTables(startTime, endTime, timeWindow || isAdvReports);
        return tables.isEmpty() ? "" : tables.get(0);
    }

    /**
     * The statistics families ("STATSDATA%", "STATSDATA_SMIS%") of the polled data of the name.
     */
    public List<String> getStatsTables(String pdName)
    {
        ArrayList values = new ArrayList();
        ArrayList types = new ArrayList();
        values.add(pdName);
        types.add(STRING);
        // The name is bound twice, once for NAME and once for POLICYNAME.
        values.add(pdName);
        types.add(STRING);
        return getDistinctStatsTables("SELECT DISTINCT STATSDATATABLENAME FROM PolledData WHERE (NAME=? OR POLICYNAME=?)", values, types);
    }

    /**
     * The statistics families of the monitors (policy names).
     */
    public List<String> getStatsDataTable(String[] policyNames)
    {
        if (policyNames == null || policyNames.length == 0)
        {
            return new ArrayList<String>();
        }
        ArrayList values = new ArrayList();
        ArrayList types = new ArrayList();
        StringBuilder in = new StringBuilder();
        for (String policy : policyNames)
        {
            // One placeholder per policy, bound in the order of the array.
            in.append(in.length() == 0 ? "?" : ",?");
            values.add(policy);
            types.add(STRING);
        }
        return getDistinctStatsTables("SELECT DISTINCT STATSDATATABLENAME FROM PolledData WHERE POLICYNAME IN (" + in + ")", values, types);
    }

    /**
     * The statistics families of the polled data that the stored report criteria select.
     */
    public List<String> getStatsDataTable(String criteria)
    {
        return getDistinctStatsTables("SELECT DISTINCT STATSDATATABLENAME FROM PolledData WHERE " + criteria, null, null);
    }

    /**
     * The statistics family of the device's monitor, "STATSDATA%" when none is stored.
     */
    public String getStatsTableName(String agent, String policyName)
    {
        ArrayList values = new ArrayList();
        ArrayList types = new ArrayList();
        values.add(agent);
        types.add(STRING);
        values.add(policyName);
        types.add(STRING);
        List<String> tables = getDistinctStatsTables("SELECT DISTINCT STATSDATATABLENAME FROM PolledData WHERE AGENT=? AND POLICYNAME=?", values, types);
        return tables.isEmpty() ? "STATSDATA%" : tables.get(0);
    }

    /**
     * Today's raw tables of all the statistics families of the device.
     */
    public List<String> getDeviceRawTables(String agent, long probeId)
    {
        ArrayList values = new ArrayList();
        ArrayList types = new ArrayList();
        values.add(agent);
        types.add(STRING);
        List<String> toRet = new ArrayList<String>();
        for (String stats : getDistinctStatsTables("SELECT DISTINCT STATSDATATABLENAME FROM PolledData WHERE AGENT=?", values, types))
        {
            String name = getRawTableName(stats);
            if (NmsUtil.getServerRole() == 1 && probeId > 0)
            {
                name = name + "_" + probeId;
            }
            // Duplicates are removed after the probe suffix is added.
            if (!toRet.contains(name))
            {
                toRet.add(name);
            }
        }
        return toRet;
    }

    private List<String> getDistinctStatsTables(String query, ArrayList values, ArrayList types)
    {
        List<String> toRet = new ArrayList<String>();
        for (Object row : getResult(query, values, types))
        {
            Object name = ((List) row).get(0);
            // Names are trimmed, nulls skipped, and each name kept once, in the order first seen.
            if (name != null && !toRet.contains(name.toString().trim()))
            {
                toRet.add(name.toString().trim());
            }
        }
        return toRet;
    }

    /**
     * The archive families of the statistics families: "STATSDATA_SMIS%" with "_DAILY" gives
     * STATSDATA_SMIS_DAILY.
     */
    public List<String> changeStatsTableForStorage(List<String> statsTables, String suffix)
    {
        List<String> toRet = new ArrayList<String>();
        for (String stats : statsTables)
        {
            String name = stats.replace("%", "").trim() + suffix;
            // "STATSDATA%" and "STATSDATA" both give the same archive name, which is kept once.
            if (!toRet.contains(name))
            {
                toRet.add(name);
            }
        }
        return toRet;
    }

    /**
     * The archive tables of the families with data of the range.
     */
    public List<String> getArchiveTableList(List<String> lookupTables, long startTime, long endTime)
    {
        return DynamicTableHandler.getInstance().getTableList(lookupTables.toArray(), startTime, endTime);
    }

    /**
     * The values of one monitor instance in the tables, oldest first: TTIME, VAL, MINVALUE,
     * MAXVALUE and NUMERICTYPE. The bind lists are filled anew.
     */
    public String getQueryString(String name, String agent, String oid, String instance, long startTime, long endTime, List tableList, ArrayList values, ArrayList types)
    {
        return getValuesQuery("TTIME, VAL, MINVALUE, MAXVALUE", name, agent, oid, instance, startTime, endTime, tableList, values, types);
    }

    /**
     * As getQueryString for the summed statistics: TTIME, SSUM and NUMERICTYPE.
     */
    public String getQueryStringForStatSum(String name, String agent, String oid, String instance, long startTime, long endTime, List tableList, ArrayList values, ArrayList types)
    {
        return getValuesQuery("TTIME, VAL as SSUM", name, agent, oid, instance, startTime, endTime, tableList, values, types);
    }

    private String getValuesQuery(String columns, String name, String agent, String oid, String instance, long startTime, long endTime, List tableList, ArrayList values, ArrayList types)
    {
        // Both lists are emptied first, so they must hold nothing else. Each table adds name,
        // agent, oid, the instance when given, then start and end: two tables without an instance
        // give ten values.
        values.clear();
        types.clear();
        StringBuilder sb = new StringBuilder();
        for (Object table : tableList)
        {
            if (sb.length() > 0)
            {
                sb.append(" UNION ALL ");
            }
            sb.append("select ").append(columns).append(", pd.NUMERICTYPE as NUMERICTYPE from ").append(table)
                    .append(" s INNER JOIN PolledData pd ON s.POLLID=pd.ID where pd.NAME=? and pd.AGENT=? and pd.OID=?");
            values.add(name);
            types.add(STRING);
            values.add(agent);
            types.add(STRING);
            values.add(oid);
            types.add(STRING);
            // A null instance leaves out the instance test, so every instance of the monitor is
            // returned.
            if (instance != null)
            {
                sb.append(" and s.INSTANCE=?");
                values.add(instance);
                types.add(STRING);
            }
            sb.append(" and s.TTIME >= ? and s.TTIME <= ?");
            values.add(Long.valueOf(startTime));
            types.add(LONG);
            values.add(Long.valueOf(endTime));
            types.add(LONG);
        }
        // The order applies to the whole union. With no table the text is only " order by TTIME".
        sb.append(" order by TTIME");
        return sb.toString();
    }

    /**
     * The event tables of the report's range (all when params is null), newest first, at most
     * tableCount of them; the base Event table when none is listed.
     */
    public static List getEventTableList(int tableCount)
    {
        return getEventTableList(tableCount, null);
    }

    public static List getEventTableList(int tableCount, ReportParams params)
    {
        long startTime = 0;
        long endTime = System.currentTimeMillis();
        if (params != null && params.time != null)
        {
            startTime = params.time.startTime;
            endTime = params.time.endTime;
        }
        List<String> tables = DynamicTableHandler.getInstance().getTables("Event", startTime, endTime);
        List toRet = new ArrayList();
        // Takes tables from the end of the list backwards, at most tableCount of them. A
        // tableCount of zero or less, or no table in the range, leaves only "Event".
        for (int i = tables.size() - 1; i >= 0 && toRet.size() < tableCount; i--)
        {
            toRet.add(tables.get(i));
        }
        if (toRet.isEmpty())
        {
            toRet.add("Event");
        }
        return toRet;
    }

    /**
     * The data query ("EventTable" standing for the event table) over the event tables, newest
     * events first, rows startIndex to endIndex. The bind lists hold the values of one copy of
     * the query; they are repeated for each table. The count query, with the same bind values,
     * is not needed to cut the rows: the outer query (outerTable) pages them.
     */
    public static String getDynamicEventTableQuery(String countQuery, int tableCount, int startIndex, int endIndex, ReportParams params, String dataQuery, ArrayList values, ArrayList types)
    {
        List tables = getEventTableList(tableCount, params);
        String dbName = PureServerUtils.getDatabaseName();
        // Copies of the bind values of one copy of the query. The lists are then emptied and
        // refilled with one copy per table, so two tables and three values end with six values, in
        // the order of the union.
        ArrayList oneValues = values == null ? null : new ArrayList(values);
        ArrayList oneTypes = types == null ? null : new ArrayList(types);
        if (values != null)
        {
            values.clear();
        }
        if (types != null)
        {
            types.clear();
        }
        // The page size: startIndex 20 and endIndex 30 give 10 rows, LIMIT 10 OFFSET 20. An
        // endIndex not above startIndex is itself the count, so 20 and 10 also give LIMIT 10
        // OFFSET 20.
        int rows = endIndex > startIndex ? endIndex - startIndex : endIndex;
        StringBuilder sb = new StringBuilder();
        for (Object table : tables)
        {
            // Every occurrence of "EventTable" in the text is replaced, including inside longer
            // words.
            String query = dataQuery.replace("EventTable", table.toString());
            // On MSSQL each part takes its first startIndex+rows rows with TOP, because that
            // branch has no OFFSET. Elsewhere the placeholder becomes a single space.
            query = query.replace("limitPrefix", dbName.equals("MSSQL") ? " TOP " + (startIndex + rows) + " " : " ");
            if (sb.length() > 0)
            {
                sb.append(" UNION ALL ");
            }
            sb.append("(").append(query).append(")");
            if (values != null && oneValues != null)
            {
                values.addAll(oneValues);
            }
            if (types != null && oneTypes != null)
            {
                types.addAll(oneTypes);
            }
        }
        if (dbName.equals("MSSQL"))
        {
            // MSSQL returns the first startIndex+rows rows from the top, not only the page: start
            // 20 and end 30 return 30 rows.
            return "select TOP " + (startIndex + rows) + " * from (" + sb + ") as outerTable order by TTIME desc";
        }
        return "select * from (" + sb + ") as outerTable order by TTIME desc LIMIT " + rows + " OFFSET " + startIndex;
    }

    // ---------------------------------------------------------------------------------------
    // Time periods
    // ---------------------------------------------------------------------------------------

    /** The time periods the reports offer, and their texts. */
    public static List timeListValue = new ArrayList(Arrays.asList(new String[]{"twelvehours", "twfourhours", "Today", "Yesterday", "Last_7_Days", "Last_30_Days", "thisweek", "thismonth", "lastweek", "Last_Month"}));
    /**
     * Same order as timeListValue: the text at an index names the period at that index.
     */
    public static List timeList = new ArrayList(Arrays.asList(new String[]{NmsUtil.GetString("webclient.reports.timeframe.last12hrs"), NmsUtil.GetString("webclient.reports.timeframe.last24hrs"), NmsUtil.GetString("webclient.reports.topN.today"), NmsUtil.GetString("webclient.reports.topN.yesterday"), NmsUtil.GetString("webclient.reports.topN.last7days"), NmsUtil.GetString("webclient.reports.topN.last30days"), NmsUtil.GetString("webclient.reports.timeframe.thisweek"), NmsUtil.GetString("webclient.reports.timeframe.thismonth"), NmsUtil.GetString("webclient.reports.timeframe.lastweek"), NmsUtil.GetString("webclient.reports.timeframe.lastmonth")}));

    /** The numbers of rows a top-N report offers. */
    public static List topList = new ArrayList(Arrays.asList(new String[]{"10", "25", "50", "100"}));

    /**
     * The hours of the day a report offers ("8-20" is 8:00 to 20:00) and their texts, index by
     * index.
     */
    public static List timeWindows = new ArrayList(Arrays.asList(new String[]{"0-24", "8-20", "9-17", "9-18"}));
    /**
     * Built once from timeWindows when the class loads, index by index: "8-20" gives "08:00 -
     * 20:00".
     */
    public static List timeWindowsDisplay = getTimeWindowTexts(timeWindows);

    private static List getTimeWindowTexts(List windows)
    {
        List toRet = new ArrayList();
        for (Object window : windows)
        {
            String[] hours = window.toString().split("-");
            toRet.add(String.format("%02d:00 - %02d:00", Integer.parseInt(hours[0]), Integer.parseInt(hours[1])));
        }
        return toRet;
    }

    /**
     * The time windows ("list") and their texts ("displayList").
     */
    public static Properties getTimeWindows(String userName)
    {
        Properties toRet = new Properties();
        // Copies, so a caller that changes the lists leaves the shared ones as they are.
        toRet.put("list", new ArrayList(timeWindows));
        toRet.put("displayList", new ArrayList(timeWindowsDisplay));
        return toRet;
    }

    /**
     * The start and end of the time period, as text of epoch milliseconds under "StartTime" and
     * "EndTime". Today from midnight when the period is null or unknown.
     */
    public static HashMap getDates(String time)
    {
        HashMap dateHash = new HashMap();
        long currTime = System.currentTimeMillis();
        // Defaults to today's midnight until now, for a null or unknown period.
        long startTime = getDayStart(currTime, 0);
        long endTime = currTime;
        if ("onehour".equals(time) || "lastpolled".equals(time))
        {
            startTime = currTime - 60 * 60 * 1000L;
        }
        else if ("twohours".equals(time))
        {
            startTime = currTime - 2 * 60 * 60 * 1000L;
        }
        else if ("fourhours".equals(time))
        {
            startTime = currTime - 4 * 60 * 60 * 1000L;
        }
        else if ("sixhours".equals(time))
        {
            startTime = currTime - 6 * 60 * 60 * 1000L;
        }
        else if ("eighthours".equals(time))
        {
            startTime = currTime - 8 * 60 * 60 * 1000L;
        }
        else if ("twelvehours".equals(time))
        {
            startTime = currTime - 12 * 60 * 60 * 1000L;
        }
        else if ("twfourhours".equals(time) || "last24hours".equals(time))
        {
            startTime = currTime - 24 * 60 * 60 * 1000L;
        }
        else if ("Yesterday".equals(time))
        {
            startTime = getDayStart(currTime, -1);
            // Yesterday ends one second before today's midnight.
            endTime = getDayStart(currTime, 0) - 1000L;
        }
        else if ("Last_7_Days".equals(time))
        {
            // Counts today: midnight six days back until now. Last_30_Days below likewise starts
            // 29 days back.
            startTime = getDayStart(currTime, -6);
        }
        else if ("Last_30_Days".equals(time))
        {
            startTime = getDayStart(currTime, -29);
        }
        else if ("thisweek".equals(time))
        {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(getDayStart(currTime, 0));
            // SUNDAY minus DAY_OF_WEEK steps back to the Sunday: a Wednesday (4) moves back 3
            // days, and a Sunday stays.
            cal.add(Calendar.DATE, Calendar.SUNDAY - cal.get(Calendar.DAY_OF_WEEK));
            startTime = cal.getTimeInMillis();
        }
        else if ("lastweek".equals(time))
        {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(getDayStart(currTime, 0));
            cal.add(Calendar.DATE, Calendar.SUNDAY - cal.get(Calendar.DAY_OF_WEEK));
            // Last week ends one second before this Sunday's midnight and starts seven days before
            // that Sunday.
            endTime = cal.getTimeInMillis() - 1000L;
            cal.add(Calendar.DATE, -7);
            startTime = cal.getTimeInMillis();
        }
        else if ("thismonth".equals(time))
        {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(getDayStart(currTime, 0));
            cal.set(Calendar.DAY_OF_MONTH, 1);
            startTime = cal.getTimeInMillis();
        }
        else if ("Last_Month".equals(time))
        {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(getDayStart(currTime, 0));
            cal.set(Calendar.DAY_OF_MONTH, 1);
            // Last month ends one second before the first of this month and starts on the first of
            // the month before.
            endTime = cal.getTimeInMillis() - 1000L;
            cal.add(Calendar.MONTH, -1);
            startTime = cal.getTimeInMillis();
        }
        dateHash.put("StartTime", String.valueOf(startTime));
        dateHash.put("EndTime", String.valueOf(endTime));
        return dateHash;
    }

    private static long getDayStart(long time, int dayOffset)
    {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        // The day offset is added before the time of day is cleared, so months and years roll over
        // and the local midnight is taken.
        cal.add(Calendar.DATE, dayOffset);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    /**
     * A time given as its parts: year, month (1 to 12), day and optionally hour and minute, as
     * numbers or their text. Without an hour the start of the day, or its last second for the
     * end of a range. -1 when no time is given.
     */
    public static long getTime(List parts, boolean isEndTime)
    {
        // Fewer than three parts give -1, which callers read as no time.
        if (parts == null || parts.size() < 3)
        {
            return -1;
        }
        Calendar cal = Calendar.getInstance();
        // clear() keeps the milliseconds of the current time out of the result.
        cal.clear();
        int year = Integer.parseInt(parts.get(0).toString().trim());
        // Months arrive as 1 to 12, while Calendar counts from 0, so 3 becomes MARCH.
        int month = Integer.parseInt(parts.get(1).toString().trim()) - 1;
        int day = Integer.parseInt(parts.get(2).toString().trim());
        if (parts.size() > 3)
        {
            int hour = Integer.parseInt(parts.get(3).toString().trim());
            int min = parts.size() > 4 ? Integer.parseInt(parts.get(4).toString().trim()) : 0;
            cal.set(year, month, day, hour, min, 0);
        }
        else if (isEndTime)
        {
            // The end of a day given without an hour is 23:59:59 with 0 ms.
            cal.set(year, month, day, 23, 59, 59);
        }
        else
        {
            cal.set(year, month, day, 0, 0, 0);
        }
        return cal.getTimeInMillis();
    }

    /**
     * The range condition on the statistics time (TTIME) of the two times given as their parts.
     */
    public static String getTimeQuery(ArrayList startParts, ArrayList endParts)
    {
        long startTime = getTime(startParts, false);
        long endTime = getTime(endParts, true);
        if (startTime == -1)
        {
            // A missing start becomes today's midnight and a missing end becomes now. Both go into
            // the SQL as numbers.
            startTime = getDayStart(System.currentTimeMillis(), 0);
        }
        if (endTime == -1)
        {
            endTime = System.currentTimeMillis();
        }
        return " TTIME >= " + startTime + " AND TTIME <= " + endTime + " ";
    }

    /**
     * How many hours of HTML report data are kept for the user (REPORTHOURS in the user's
     * properties), at least 1.
     */
    public int getReportHours(String userId)
    {
        ArrayList values = new ArrayList();
        ArrayList types = new ArrayList();
        values.add(userId);
        types.add(LONG);
        values.add("REPORTHOURS");
        types.add(STRING);
        List rows = getResult("SELECT PROP_VALUE FROM AaaUserProperty WHERE USER_ID=? AND PROP_NAME=?", values, types);
        if (!rows.isEmpty())
        {
            Object val = ((List) rows.get(0)).get(0);
            if (val != null && isValidLong(val.toString()))
            {
                // A stored 0 or a negative value gives 1, as does a missing value or one that is
                // not a number.
                return Math.max(1, Integer.parseInt(val.toString().trim()));
            }
        }
        return 1;
    }

    // ---------------------------------------------------------------------------------------
    // Criteria blocks of the reports
    // ---------------------------------------------------------------------------------------

    private static final String LOGICAL_GROUP_BLOCK = " INNER JOIN (SELECT DISTINCT ManagedObject.MOID as MANAGEDID from ManagedObject INNER JOIN LOGICALGROUPTODEVICE as LGD ON ManagedObject.MOID=LGD.MOID INNER JOIN LOGICALGROUP LG ON LG.GROUPID=LGD.GROUPID and LG.GROUPID IN ($GROUPIDS)) as GroupMO ON $COLUMN=GroupMO.MANAGEDID";
    private static final String LOGICAL_GROUP_NAME_BLOCK = " INNER JOIN (SELECT DISTINCT ManagedObject.NAME as MANAGEDNAME from ManagedObject INNER JOIN LOGICALGROUPTODEVICE as LGD ON ManagedObject.MOID=LGD.MOID INNER JOIN LOGICALGROUP LG ON LG.GROUPID=LGD.GROUPID and LG.GROUPID IN ($GROUPIDS)) as GroupMO ON $COLUMN=GroupMO.MANAGEDNAME";
    private static final String INTERFACE_GROUP_BLOCK = " INNER JOIN (SELECT DISTINCT IpAddress.PARENTNODE as MANAGEDNAME from IpAddress INNER JOIN ManagedObject ON IpAddress.NAME=ManagedObject.NAME INNER JOIN LOGICALGROUPTODEVICE as LGD ON ManagedObject.MOID=LGD.MOID and LGD.GROUPID IN ($GROUPIDS)) as GroupIntfMO ON $COLUMN=GroupIntfMO.MANAGEDNAME";
    private static final String BVIEW_BLOCK = " INNER JOIN GroupTable as BVGT ON $COLUMN=BVGT.MEMBERNAME AND BVGT.NAME=?";
    private static final String USER_BVIEW_BLOCK = " INNER JOIN GroupTable as BVGT ON $COLUMN=BVGT.MEMBERNAME INNER JOIN BusinessViewDetails as BVD ON BVGT.NAME=BVD.GROUPNAME INNER JOIN USERTOBUSINESSVIEWMAPPINGS as UBVM ON BVD.ID=UBVM.BV_ID INNER JOIN AaaLogin as BVLOGIN ON BVLOGIN.LOGIN_ID=UBVM.LOGIN_ID AND BVLOGIN.NAME=?";
    private static final String CATEGORY_BLOCK = " AND OpManagerObject.CATEGORY=?";

    /**
     * $GROUPIDS is replaced before $COLUMN. Null ids leave an empty list.
     */
    private static String fill(String block, String groupIds, String column)
    {
        return block.replace("$GROUPIDS", groupIds == null ? "" : groupIds).replace("$COLUMN", column);
    }

    /**
     * The selected group ids as a checked list of numbers, for the SQL text.
     */
    private static String getGroupIds(ReportParams params)
    {
        String ids = params.selectedGroupIds;
        if (ids == null || ids.trim().equals(""))
        {
            // Without selected ids, the single logicalGroupId is used.
            ids = String.valueOf(params.logicalGroupId);
        }
        StringBuilder sb = new StringBuilder();
        for (String id : ids.split(","))
        {
            if (isValidLong(id))
            {
                sb.append(sb.length() == 0 ? "" : ",").append(Long.parseLong(id.trim()));
            }
        }
        // Elements that are not numbers are dropped, so "3, x,7" gives "3,7". With none left, "-1"
        // keeps the IN list from being empty.
        return sb.length() == 0 ? "-1" : sb.toString();
    }

    private static String getGroupIdsForPs(ReportParams params)
    {
        String ids = params.selectedGroupIds;
        if (ids == null || ids.trim().equals(""))
        {
            ids = String.valueOf(params.logicalGroupId);
        }
        // Only placeholders: "3,7" gives "?,?". The caller must bind the ids.
        return getQueryParamsFromIdsList(ids);
    }

    /**
     * Category of OpManagerObject, then the business view or the user's business views: the
     * placeholders take the category, then the business view or else the user name.
     */
    public static StringBuffer getCategoryAndBVBlockForPs(ReportParams params)
    {
        StringBuffer toRet = new StringBuffer();
        if (params.category != null)
        {
            toRet.append(CATEGORY_BLOCK);
        }
        if (params.bview != null)
        {
            // A business view wins over the user. Each block takes one placeholder, after the
            // category's.
            toRet.append(fill(BVIEW_BLOCK, null, "OpManagerObject.NAME"));
        }
        else if (params.userName != null)
        {
            toRet.append(fill(USER_BVIEW_BLOCK, null, "OpManagerObject.NAME"));
        }
        return toRet;
    }

    public static StringBuffer getCategoryAndBVBlockForPreparedStmt(ReportParams params)
    {
        return getCategoryAndBVBlockForPs(params);
    }

    /**
     * Category, then the devices of the logical groups (matched on alias.MOID), then the business
     * view or the user's business views on alias.NAME.
     */
    public static String getCategoryAndLogicalGroupBlockDev(ReportParams params, String alias)
    {
        StringBuilder toRet = new StringBuilder();
        if (params.category != null)
        {
            toRet.append(CATEGORY_BLOCK);
        }
        toRet.append(fill(LOGICAL_GROUP_BLOCK, getGroupIds(params), alias + ".MOID"));
        if (params.bview != null)
        {
            toRet.append(fill(BVIEW_BLOCK, null, alias + ".NAME"));
        }
        else if (params.userName != null)
        {
            toRet.append(fill(USER_BVIEW_BLOCK, null, alias + ".NAME"));
        }
        return toRet.toString();
    }

    /**
     * Category, then the logical groups with their ids as placeholders on ManagedObject: device
     * groups by the device, interface groups by the parent of the interface, other groups both
     * ways (the ids twice).
     */
    public static StringBuffer getCategoryAndLogicalGroupBlockDevForPreparedStmt(ReportParams params)
    {
        StringBuffer toRet = new StringBuffer();
        if (params.category != null)
        {
            toRet.append(CATEGORY_BLOCK);
        }
        String ids = getGroupIdsForPs(params);
        String sub = params.groupSubCategory == null ? "" : params.groupSubCategory;
        // "device" and "group" both match on the device. Anything other than interface, null
        // included, takes the union.
        if (sub.equalsIgnoreCase("device") || sub.equalsIgnoreCase("group"))
        {
            toRet.append(fill(LOGICAL_GROUP_BLOCK, ids, "ManagedObject.MOID"));
        }
        else if (sub.equalsIgnoreCase("interface"))
        {
            toRet.append(fill(INTERFACE_GROUP_BLOCK, ids, "ManagedObject.NAME"));
        }
        else
        {
            // The ids' placeholders appear twice, once in each half of the union, so the ids must
            // be bound twice.
            toRet.append(" INNER JOIN (SELECT DISTINCT ManagedObject.NAME as MANAGEDNAME from ManagedObject INNER JOIN LOGICALGROUPTODEVICE as LGD ON ManagedObject.MOID=LGD.MOID and LGD.GROUPID IN (").append(ids)
                    .append(") UNION SELECT DISTINCT IpAddress.PARENTNODE from IpAddress INNER JOIN ManagedObject ON IpAddress.NAME=ManagedObject.NAME INNER JOIN LOGICALGROUPTODEVICE as LGD ON ManagedObject.MOID=LGD.MOID and LGD.GROUPID IN (").append(ids)
                    .append(")) as GroupMO ON ManagedObject.NAME=GroupMO.MANAGEDNAME");
        }
        return toRet;
    }

    /**
     * Category, the logical groups, then the user's business views, after the join of
     * OpManagerObject. "device" matches the group members on alias.MOID; the other kinds
     * ("interface", "common", "response") match the devices of the groups on OpManagerObject.
     */
    public static StringBuffer getCategoryAndLogicalGroupBlockPS(ReportParams params, String type, String alias)
    {
        StringBuffer toRet = new StringBuffer();
        if (params.category != null)
        {
            toRet.append(CATEGORY_BLOCK);
        }
        if ("device".equalsIgnoreCase(type))
        {
            String column = (alias == null || alias.trim().equals("")) ? "ManagedObject.MOID" : alias + ".MOID";
            // An empty alias falls back to ManagedObject.MOID. Group ids go into the SQL as
            // numbers; only the category and the user name are placeholders.
            toRet.append(fill(LOGICAL_GROUP_BLOCK, getGroupIds(params), column));
        }
        else
        {
            toRet.append(fill(LOGICAL_GROUP_NAME_BLOCK, getGroupIds(params), "OpManagerObject.NAME"));
        }
        // Only the user's business views are added here; params.bview is not read.
        if (params.userName != null)
        {
            toRet.append(fill(USER_BVIEW_BLOCK, null, "OpManagerObject.NAME"));
        }
        return toRet;
    }

    /**
     * For interfaces: category, the interfaces whose parent node (alias.PARENTNODE) is in the
     * logical groups, then the user's business views.
     */
    public static StringBuffer getCategoryAndLogicalGroupBlockIntf(ReportParams params, String alias)
    {
        StringBuffer toRet = new StringBuffer();
        if (params.category != null)
        {
            toRet.append(CATEGORY_BLOCK);
        }
        toRet.append(fill(LOGICAL_GROUP_NAME_BLOCK, getGroupIds(params), alias + ".PARENTNODE"));
        if (params.userName != null)
        {
            toRet.append(fill(USER_BVIEW_BLOCK, null, "OpManagerObject.NAME"));
        }
        return toRet;
    }

    /**
     * For response times: category, the devices of the logical groups, then the user's business
     * views.
     */
    public static StringBuffer getCategoryAndLogicalGroupBlockResponse(ReportParams params)
    {
        // The empty alias is not used, because "response" matches on OpManagerObject.NAME.
        return getCategoryAndLogicalGroupBlockPS(params, "response", "");
    }

    /**
     * The devices of the logical groups, matched on alias.MOID; no placeholder.
     */
    public static String getLogicalGroupCriteriaForDevice(ReportParams params, String alias)
    {
        return fill(LOGICAL_GROUP_BLOCK, getGroupIds(params), alias + ".MOID");
    }

    /**
     * The devices of the logical groups on ManagedObject, the ids added to the bind lists.
     */
    public String getLogicalGroupQuery(ReportParams params, ArrayList values, ArrayList types)
    {
        String ids = params.selectedGroupIds;
        if (ids == null || ids.trim().equals(""))
        {
            ids = String.valueOf(params.logicalGroupId);
        }
        // The ids are added to the bind lists as longs, after any values already there.
        return fill(LOGICAL_GROUP_BLOCK, inQueryFormation(ids, values, types), "ManagedObject.MOID");
    }

    /**
     * Category, then the logical groups, or else the business view or the user's business views,
     * on ManagedObject joined with OpManagerObject; the values are added to the bind lists.
     */
    public static String getQueryForReportFilters(ReportParams params, ArrayList values, ArrayList types)
    {
        StringBuilder toRet = new StringBuilder();
        if (params.category != null)
        {
            toRet.append(CATEGORY_BLOCK);
            // Bind order follows the text: category, then the group ids, business view or user
            // name.
            values.add(params.category);
            types.add(STRING);
        }
        // A logical group wins over a business view and a user. selectedGroupIds is read only when
        // logicalGroupId is not 0.
        if (params.logicalGroupId != 0)
        {
            toRet.append(getInstance().getLogicalGroupQuery(params, values, types));
        }
        else if (params.bview != null)
        {
            toRet.append(fill(BVIEW_BLOCK, null, "ManagedObject.NAME"));
            values.add(params.bview);
            types.add(STRING);
        }
        else if (params.userName != null)
        {
            toRet.append(fill(USER_BVIEW_BLOCK, null, "ManagedObject.NAME"));
            values.add(params.userName);
            types.add(STRING);
        }
        return toRet.toString();
    }

    /**
     * The criteria block stored for the report, null when there is none.
     */
    public static String getAdditionalCriteria(ReportParams params)
    {
        try
        {
            Row critRow = DataAccess.get("ReportAdditionalCriteria", new Criteria(new Column("ReportAdditionalCriteria", "REPORTID"), params.reportID, QueryConstants.EQUAL)).getRow("ReportAdditionalCriteria");
            // The block of the first stored row. A DataAccessException gives null, the same as no
            // row.
            return critRow == null ? null : (String) critRow.get("CRITERIABLOCK");
        }
        catch (DataAccessException dae)
        {
            OpManagerLogger.printErr(1, "ReportUtil: could not read the criteria of report " + params.reportID, dae);
            return null;
        }
    }

    /**
     * Order of the top (range type 1) or bottom (2) rows by the column, limited to showOnly times
     * magnitude rows; by DISPLAYNAME otherwise.
     */
    public static String getOrderBy(ReportParams params, int magnitude, String dbType, String column)
    {
        int type = params.range == null ? 0 : params.range.type;
        // The limit is showOnly times magnitude: 10 with magnitude 2 gives 20 rows. Range types
        // other than 1 and 2 order by DISPLAYNAME with no limit.
        int limit = params.range == null ? 0 : params.range.showOnly * magnitude;
        if (type != 1 && type != 2)
        {
            return " order by DISPLAYNAME";
        }
        String order = " order by " + column + (type == 1 ? " DESC" : "");
        if ("MYSQL".equals(dbType))
        {
            return order + " LIMIT 0, " + limit;
        }
        if ("POSTGRESQL".equals(dbType))
        {
            return order + " LIMIT " + limit + " OFFSET 0";
        }
        // Databases other than MySQL and PostgreSQL get no limit here.
        return order;
    }

    /**
     * The order and limit of a report range "Top_N" or "Bottom_N", put after "order by column";
     * highest first for any other range. MSSQL limits with TOP in the select instead.
     */
    public static String getRangeQuery(String range)
    {
        String order = "DESC";
        String limit = "";
        if (range != null)
        {
            String[] parts = range.split("_");
            // "Top_10" gives "DESC LIMIT 10" and "bottom_5" gives "ASC LIMIT 5", ignoring case.
            // Any other first part keeps DESC with no limit.
            if (parts.length == 2 && isValidLong(parts[1]))
            {
                if (parts[0].equalsIgnoreCase("Bottom"))
                {
                    order = "ASC";
                }
                if (parts[0].equalsIgnoreCase("Top") || parts[0].equalsIgnoreCase("Bottom"))
                {
                    limit = " LIMIT " + Long.parseLong(parts[1].trim());
                }
            }
        }
        if ("MSSQL".equals(PureServerUtils.getDatabaseName()))
        {
            // On MSSQL only the order is returned.
            limit = "";
        }
        return order + limit;
    }

    // ---------------------------------------------------------------------------------------
    // Time criteria: the range, business hours, excluded days and the hours of the day
    // ---------------------------------------------------------------------------------------

    /** Business hours by rule id, and the rule names; kept up to date by BusinessHoursInReport. */
    public static Map<String, Map<String, String>> businessHour = new java.util.concurrent.ConcurrentHashMap<String, Map<String, String>>();
    public static Map<String, String> businessRule = new java.util.concurrent.ConcurrentHashMap<String, String>();

    static
    {
        try
        {
            // Runs once, when the class loads. If it fails, the maps stay empty until
            // getBusinessRuleNames loads them again.
            loadBusinessRules();
        }
        catch (Exception e)
        {
            OpManagerLogger.printLog(1, "ReportUtil: the business rules are not loaded: " + e);
        }
    }

    private static void loadBusinessRules() throws Exception
    {
        Map<String, String> rules = new LinkedHashMap<String, String>();
        Map<String, Map<String, String>> hours = new HashMap<String, Map<String, String>>();
        SelectQuery sq = new SelectQueryImpl(new Table("BusinessRule"));
        sq.addSelectColumn(new Column("BusinessRule", "*"));
        sq.addSelectColumn(new Column("BusinessRuleConfig", "*"));
        sq.addJoin(new Join("BusinessRule", "BusinessRuleConfig", new String[]{"RULEID"}, new String[]{"RULEID"}, Join.LEFT_JOIN));
        DataObject dObj = DataAccess.get(sq);
        for (java.util.Iterator it = dObj.getRows("BusinessRule"); it.hasNext();)
        {
            Row row = (Row) it.next();
            String ruleId = String.valueOf(row.get("RULEID"));
            rules.put(ruleId, (String) row.get("RULENAME"));
            Map<String, String> days = new HashMap<String, String>();
            // The left join keeps a rule that has no configuration rows; its day map stays empty.
            for (java.util.Iterator cit = dObj.getRows("BusinessRuleConfig", row); cit.hasNext();)
            {
                Row cRow = (Row) cit.next();
                days.put((String) cRow.get("BUSINESSDAY"), (String) cRow.get("BUSINESSTIME"));
            }
            hours.put(ruleId, days);
        }
        // retainAll drops the rules no longer stored and putAll overwrites the rest, so the shared
        // maps are never emptied while other threads read them.
        businessRule.keySet().retainAll(rules.keySet());
        businessRule.putAll(rules);
        businessHour.keySet().retainAll(hours.keySet());
        businessHour.putAll(hours);
    }

    /**
     * The business rules, id to name, as stored.
     */
    public static Map<String, String> getBusinessRuleNames()
    {
        try
        {
            // Reloads on every call, so a rule added or removed since the class loaded shows here
            // and in businessHour.
            loadBusinessRules();
        }
        catch (Exception e)
        {
            OpManagerLogger.printErr(1, "ReportUtil: could not read the business rules", e);
        }
        return businessRule;
    }

    /**
     * The rule of the report's business hours: the rule set on the report, or the one the
     * request asks for with isBusinessHour; null without business hours.
     */
    private static String getBusinessRuleID(ReportParams params)
    {
        if (params.businessRuleID != null)
        {
            return params.businessRuleID;
        }
        // The request is read only when isBusinessHour is exactly "true". A rule set on the report
        // wins over the request.
        if (params.request != null && "true".equals(params.request.getParameter("isBusinessHour")))
        {
            return params.request.getParameter("businessRuleID");
        }
        return null;
    }

    private static String getExcludedDays(ReportParams params)
    {
        // The parameter map wins over the request. A blank value counts as no excluded days.
        Object days = params.parameterMap == null ? null : params.parameterMap.get("excludedDays");
        if (days == null && params.request != null)
        {
            days = params.request.getParameter("excludedDays");
        }
        return (days == null || days.toString().trim().equals("")) ? null : days.toString();
    }

    public static String getTimeBlock(ReportParams params)
    {
        return getTimeBlock(params, "TTIME");
    }

    /**
     * The report's range on a column of epoch milliseconds, with its business hours, excluded
     * days and hours of the day.
     */
    public static String getTimeBlock(ReportParams params, String timeColumn)
    {
        StringBuilder sb = new StringBuilder(" ");
        // params.time must be set. The range bounds go into the SQL as literal numbers.
        sb.append(timeColumn).append(" >= ").append(params.time.startTime).append(" AND ").append(timeColumn).append(" <= ").append(params.time.endTime);
        if (params.addTimeWindowOrBHRule)
        {
            String ruleID = getBusinessRuleID(params);
            if (ruleID != null)
            {
                // The rule is written onto params itself before the call below: parameterMap gets
                // isBusinessHour "true", and a rule taken from the request becomes
                // params.businessRuleID for every later use of the same params.
                if (params.parameterMap == null)
                {
                    params.parameterMap = new HashMap();
                }
                params.parameterMap.put("isBusinessHour", "true");
                if (params.businessRuleID == null)
                {
                    params.businessRuleID = ruleID;
                }
            }
            sb.append(AlertHistoryDataSource.getTimeBlockForAddnlCriteria(params, timeColumn));
        }
        return sb.toString();
    }

    /**
     * Business hours, excluded days and hours of the day on a timestamp column, for raw data: an
     * hour window 8-20 keeps the rows of 8:00 to 19:59. Empty when none applies.
     */
    public static StringBuffer getTimeWindowBlock(ReportParams params, String timeColumn, String dbType)
    {
        return getTimeWindowBlock(params, timeColumn, dbType, false);
    }

    /**
     * As getTimeWindowBlock for the availability archives, whose time stamp is the end of the
     * archived hour: an hour window 8-20 keeps the rows stamped 9:00 to 20:00.
     */
    public static StringBuffer getAvlTimeWindowBlock(ReportParams params, String timeColumn, String dbType)
    {
        return getTimeWindowBlock(params, timeColumn, dbType, true);
    }

    private static StringBuffer getTimeWindowBlock(ReportParams params, String timeColumn, String dbType, boolean isEndOfHour)
    {
        List<String> conditions = new ArrayList<String>();
        if (params != null)
        {
            String ruleID = getBusinessRuleID(params);
            // A business rule, from the report or from the request, takes the place of the hour
            // window. The two are never both added.
            if (ruleID != null)
            {
                // For archive rows the business hours test the start of the hour the row closes,
                // not the stamp itself.
                String cond = BusinessHoursInReport.getBusinessConditionQuery(businessHour.get(ruleID), isEndOfHour ? BusinessHoursInReport.getHourStartOf(timeColumn) : timeColumn);
                if (cond != null && !cond.trim().equals(""))
                {
                    conditions.add(cond);
                }
            }
            else if (params.time != null && params.time.timeWindow && !(params.time.startHour == 0 && params.time.endHour == 24) && params.time.startHour != params.time.endHour)
            {
                // A window of 0-24, or one whose start equals its end, covers the whole day and
                // adds no condition.
                conditions.add(getHourCondition(timeColumn, dbType, params.time.startHour, params.time.endHour, isEndOfHour));
            }
            String excludedDays = getExcludedDays(params);
            if (excludedDays != null)
            {
                String cond = ExcludeDaysInReport.getExcludeDaysQuery(excludedDays, timeColumn);
                if (cond != null && !cond.trim().equals(""))
                {
                    conditions.add("(" + cond + ")");
                }
            }
            if (conditions.isEmpty() && params.time != null && params.time.timeWindow)
            {
                // With the time window on and no condition, "(1=1)" still gives an expression, so
                // the text is never empty in that case.
                conditions.add("(1=1)");
            }
        }
        StringBuffer toRet = new StringBuffer();
        for (String cond : conditions)
        {
            // The conditions are joined with AND. The first gets only a leading space, so the
            // caller writes the word that joins the block to its query.
            toRet.append(toRet.length() == 0 ? " " : " AND ").append(cond);
        }
        return toRet;
    }

    private static String getHourCondition(String timeColumn, String dbType, int startHour, int endHour, boolean isEndOfHour)
    {
        String hour;
        // Each database has its own function for the hour of a timestamp. MSSQL and MySQL get
        // theirs; every other database gets the standard EXTRACT.
        if ("MSSQL".equals(dbType))
        {
            hour = "DATEPART(hh, " + timeColumn + ")";
        }
        else if ("MYSQL".equals(dbType))
        {
            hour = "HOUR(" + timeColumn + ")";
        }
        else
        {
            hour = "EXTRACT(HOUR FROM " + timeColumn + ")";
        }
        String from;
        String to;
        if (isEndOfHour)
        {
            // the row of the hour h-1 to h is stamped h, that of 23:00 to 24:00 is stamped 0
            from = hour + " > " + startHour;
            // End-of-hour stamps: the window 8-20 gives hour > 8 and hour <= 20 but not 0, which
            // keeps the stamps 9 to 20. An end of 24 also takes 0, the stamp of 23:00 to 24:00.
            to = endHour >= 24 ? "(" + hour + " <= 23 OR " + hour + " = 0)" : "(" + hour + " <= " + endHour + (endHour == 0 ? "" : " AND " + hour + " <> 0") + ")";
            if (startHour == 0)
            {
                // A start of 0 keeps every stamp but 0, because 0 stamps the last hour of the
                // previous day.
                from = hour + " <> 0";
            }
        }
        else
        {
            from = hour + " >= " + startHour;
            // Raw rows: 8-20 gives hour >= 8 and hour < 20, so 19:59 is in and 20:00 is out. An
            // end of 24 takes the hours up to 23.
            to = endHour >= 24 ? hour + " <= 23" : hour + " < " + endHour;
        }
        if (startHour < endHour)
        {
            return "(" + from + " AND " + to + ")";
        }
        // A start after the end is a window across midnight, so the two bounds are joined by OR.
        // On raw rows, 20-8 keeps 20:00 to 7:59.
        return "(" + from + " OR " + to + ")";
    }

    /**
     * The availability time object of the report's range.
     */
    public static TimeObject getTimeObject(ReportParams params)
    {
        return AvailRepGenerator.getInstance().constructTimeQuery(params);
    }

    // ---------------------------------------------------------------------------------------
    // Stored report settings
    // ---------------------------------------------------------------------------------------

    /** The report types a distributed console serves. */
    public static List<String> distributeConsoleReportTypes = new ArrayList<String>(Arrays.asList(new String[]{"System", "Inventory", "Advanced Reports"}));

    /**
     * The additional parameters of the report or widget, key to value, from the AddnlReportParams
     * rows of its DataObject.
     */
    public static Map getReportAddnlParams(DataObject dObj)
    {
        Map toRet = new HashMap();
        try
        {
            for (java.util.Iterator it = dObj.getRows("AddnlReportParams"); it.hasNext();)
            {
                Row row = (Row) it.next();
                toRet.put(row.get("KEYCOLUMN"), row.get("VALUECOLUMN"));
            }
        }
        catch (Exception e)
        {
            OpManagerLogger.printErr(1, "ReportUtil: could not read the additional report parameters", e);
        }
        return toRet;
    }

    /**
     * Stores the parameters for the report or widget; a key already stored gets the new value.
     */
    public static void addAddnlParams(Long id, Map keyValues) throws DataAccessException
    {
        // Keys already stored but absent from the map are left as they are.
        DataObject existing = DataAccess.get("AddnlReportParams", new Criteria(new Column("AddnlReportParams", "ID"), id, QueryConstants.EQUAL));
        DataObject toAdd = DataAccess.constructDataObject();
        boolean updated = false;
        for (Object obj : keyValues.entrySet())
        {
            Map.Entry entry = (Map.Entry) obj;
            // Keys must match exactly. A null value is stored as null.
            Row row = existing.getRow("AddnlReportParams", new Criteria(new Column("AddnlReportParams", "KEYCOLUMN"), entry.getKey(), QueryConstants.EQUAL));
            if (row != null)
            {
                row.set("VALUECOLUMN", entry.getValue() == null ? null : entry.getValue().toString());
                existing.updateRow(row);
                updated = true;
            }
            else
            {
                row = new Row("AddnlReportParams");
                row.set("ID", id);
                row.set("KEYCOLUMN", entry.getKey());
                row.set("VALUECOLUMN", entry.getValue() == null ? null : entry.getValue().toString());
                toAdd.addRow(row);
            }
        }
        // Two separate writes: the changed rows first, then the new ones.
        if (updated)
        {
            DataAccess.update(existing);
        }
        if (!toAdd.isEmpty())
        {
            DataAccess.add(toAdd);
        }
    }

    public static void deleteAddnlParams(Long id) throws DataAccessException
    {
        // Removes every key stored for the id.
        DataAccess.delete(new Criteria(new Column("AddnlReportParams", "ID"), id, QueryConstants.EQUAL));
    }

    /**
     * Gives the new user the default favourite reports.
     */
    public static void addFavReportsToNewUser(String userName, String domainName)
    {
        try
        {
            ArrayList values = new ArrayList();
            ArrayList types = new ArrayList();
            values.add(userName);
            types.add(STRING);
            String query = "SELECT USER_ID FROM AaaLogin WHERE NAME=?";
            // A blank domain adds no domain test, so the first user with that name is taken.
            if (domainName != null && !domainName.trim().equals(""))
            {
                query = query + " AND DOMAINNAME=?";
                // a local user's domain NULL is stored as "-"
                values.add("NULL".equals(domainName) ? "-" : domainName);
                types.add(STRING);
            }
            List rows = getResult(query, values, types);
            if (rows.isEmpty())
            {
                OpManagerLogger.printLog(1, "ReportUtil: no user " + userName + " to give the favourite reports");
                return;
            }
            Long userId = Long.valueOf(((List) rows.get(0)).get(0).toString());
            DataObject defaults = DataAccess.get("DefaultFavouriteReports", (Criteria) null);
            DataObject mine = DataAccess.get("MyFavouriteReports", new Criteria(new Column("MyFavouriteReports", "USERID"), userId, QueryConstants.EQUAL));
            DataObject toAdd = DataAccess.constructDataObject();
            for (java.util.Iterator it = defaults.getRows("DefaultFavouriteReports"); it.hasNext();)
            {
                Object reportId = ((Row) it.next()).get("ID");
                // Only defaults the user lacks are added, so calling again adds nothing.
                if (mine.getRow("MyFavouriteReports", new Criteria(new Column("MyFavouriteReports", "ID"), reportId, QueryConstants.EQUAL)) == null)
                {
                    Row row = new Row("MyFavouriteReports");
                    row.set("ID", reportId);
                    row.set("USERID", userId);
                    toAdd.addRow(row);
                }
            }
            if (!toAdd.isEmpty())
            {
                DataAccess.add(toAdd);
            }
        }
        catch (Exception e)
        {
            // Failures are logged, never thrown.
            OpManagerLogger.printErr(1, "ReportUtil: could not add the favourite reports of " + userName, e);
        }
    }

    /**
     * The name of the report's type, null for an unknown report.
     */
    public static String getReportTypeNameById(long reportId)
    {
        ArrayList values = new ArrayList();
        ArrayList types = new ArrayList();
        values.add(Long.valueOf(reportId));
        types.add(LONG);
        List rows = getResult("SELECT ReportType.NAME FROM ReportDefinition INNER JOIN ReportType ON ReportDefinition.TYPE=ReportType.ID WHERE ReportDefinition.ID=?", values, types);
        if (rows.isEmpty() || ((List) rows.get(0)).get(0) == null)
        {
            return null;
        }
        return ((List) rows.get(0)).get(0).toString();
    }

    /**
     * Whether the report is of an interface type, whose logical groups are groups of interfaces.
     */
    public boolean getReportTypeForGroup(long reportId)
    {
        String type = getReportTypeNameById(reportId);
        // Matches any type name that contains "interface", in any case.
        return type != null && type.toLowerCase(Locale.ENGLISH).contains("interface");
    }

    /**
     * Whether a custom report has been made.
     */
    public boolean iscustomReportCreated()
    {
        List rows = getResult("SELECT COUNT(*) FROM ReportDefinition INNER JOIN ReportType ON ReportDefinition.TYPE=ReportType.ID WHERE ReportType.NAME IN ('Custom Reports','Advanced Reports')");
        // COUNT may come back as any Number type, hence the cast to Number.
        return !rows.isEmpty() && ((Number) ((List) rows.get(0)).get(0)).longValue() > 0;
    }

    /**
     * The audit entries of the modules (comma separated ids, all when null) for the range and page
     * of the request (startDate and endDate as "yyyy-MM-dd HH", today by default; fromIndex,
     * toIndex and viewLength; devicesMOID), with their count and range.
     */
    public Map getAuditReportData(String moduleIds, HttpServletRequest request)
    {
        Map repProp = new LinkedHashMap();
        try
        {
            String startIndex = request.getParameter("fromIndex");
            String endIndex = request.getParameter("toIndex");
            String viewLength = request.getParameter("viewLength");
            String devices = request.getParameter("devicesMOID");
            String[] modules = (moduleIds == null || moduleIds.trim().equals("")) ? null : moduleIds.split(",");
            repProp.put("fromIndex", startIndex);
            repProp.put("toIndex", endIndex);
            long start;
            long end;
            String startDate = request.getParameter("startDate");
            String endDate = request.getParameter("endDate");
            // Unless both dates are given, the range is today's midnight until now.
            if (startDate == null || endDate == null || startDate.trim().equals("") || endDate.trim().equals(""))
            {
                end = System.currentTimeMillis();
                start = getDayStart(end, 0);
            }
            else
            {
                // A default, lenient format: an hour of 25 rolls into the next day, and text after
                // the hour is ignored.
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH");
                start = df.parse(startDate).getTime();
                end = df.parse(endDate).getTime();
            }
            repProp.put("fromDate", formatDefaultTime(start));
            repProp.put("toDate", formatDefaultTime(end));
            AuditUtil au = AuditUtil.getInstance();
            boolean isMSSql = "MSSQL".equalsIgnoreCase(PureServerUtils.getDatabaseName());
            ArrayList values = new ArrayList();
            ArrayList types = new ArrayList();
            String template = au.getAuditQueryTemplate(start, end, modules, devices, startIndex, endIndex, viewLength, isMSSql, values, types);
            String countQuery = au.getCompleteQuery(template, start, end, startIndex, endIndex, viewLength, isMSSql, true, values, types);
            // With no count query, the result is a count of 0 and no rows.
            if (countQuery == null)
            {
                repProp.put("auditDataCount", Long.valueOf(0));
                repProp.put("auditData", new ArrayList());
                return repProp;
            }
            // The count runs on copies of the bind lists; the data query is built and bound with
            // the originals.
            ArrayList countValues = new ArrayList(values);
            ArrayList countTypes = new ArrayList(types);
            repProp.put("auditDataCount", Long.valueOf(au.getAuditDataCount(countQuery, countValues, countTypes)));
            String dataQuery = au.getCompleteQuery(template, start, end, startIndex, endIndex, viewLength, isMSSql, false, values, types);
            repProp.put("auditData", au.getAuditData(dataQuery, values, types));
        }
        catch (Exception e)
        {
            // A failure leaves the map holding whatever was put in before it.
            OpManagerLogger.printErr(1, "ReportUtil: could not read the audit report", e);
        }
        return repProp;
    }
}
