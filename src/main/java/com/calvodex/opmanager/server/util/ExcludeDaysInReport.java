/*
 * Builds SQL condition fragments that leave out rows falling on configured weekdays.
 * getExcludedDays reads the comma-separated weekday names from the "excludedDays" parameter. Each
 * getExcludeQuery variant splits those names and turns each lowercase name into a day-of-week
 * number, using the static table that matches PureServerUtils.getDatabaseName(). It then hands the
 * list to a builder that adds one "<> number" test per day. The builders differ only in the date
 * expression they test and in whether each test starts with AND. Unknown names, or a database
 * other than MSSQL, PostgreSQL or MySQL, add nothing, so the result can be an empty string.
 */
package com.calvodex.opmanager.server.util;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ExcludeDaysInReport 
{
    /**
     * PostgreSQL table: lowercase weekday name to the EXTRACT(DOW) number as a string, from Sunday
     * "0" to Saturday "6". It is shared by every caller and filled by
     * initializeExcludeWeekDayValues.
     */
    public static HashMap<String, String> excludeDayPgSQLMap = new HashMap<String, String>();
    /**
     * MSSQL table: lowercase weekday name to the DATEPART(dw) number as a string, with Sunday "1"
     * and Saturday "7".
     */
    public static HashMap<String, String> excludeDayMsSQLMap = new HashMap<String, String>();
    /**
     * MySQL table: lowercase weekday name to the DAYOFWEEK number as a string, with Sunday "1" and
     * Saturday "7".
     */
    public static HashMap<String, String> excludeDayMySQLMap = new HashMap<String, String>();
    /**
     * Set to true by getExcludedDays once the parameter is found; nothing in this class sets it
     * back to false.
     */
    public static boolean isReportDaysExclude = Boolean.FALSE;
    public static List<String> excludedDaysValues = new ArrayList();
    
    /**
     * Returns the raw weekday list as configured, for example "Saturday, Sunday". It returns null
     * when the parameter is absent, and "" when reading the parameter throws. The lookup tables
     * are filled first, so any getExcludeQuery call made afterwards finds them ready.
     */
    public static String getExcludedDays()
    {
        // Stays "" if getParameter throws, so a failed lookup returns an empty string while an
        // absent parameter returns null.
        String excludedDays = "";
        //Store the exclude week days values
        initializeExcludeWeekDayValues();
        
        try
        {
            excludedDays = NmsUtil.getParameter("excludedDays");

            if(excludedDays == null)
            {
                // An absent parameter returns here without touching isReportDaysExclude.
                return null;
            }
            else
            {
                isReportDaysExclude = Boolean.TRUE;
            }
        }
        catch(Exception ex)
        {
            // The exception is logged and not rethrown, so the method goes on to return the "" set
            // at the start.
            OpManagerLogger.printLog(4, "Error occured while retrieving the excludedDays parameter :: "+ex);
        }
        
        
        return excludedDays;
        
    }
    
    /**
     * Produces " AND ..." tests on COLLECTIONTIME. On PostgreSQL, "saturday,sunday" gives " AND
     * EXTRACT(DOW FROM  COLLECTIONTIME) <> 6  AND EXTRACT(DOW FROM  COLLECTIONTIME) <> 0 ".
     * excludeDays must not be null, since split is called on it directly.
     */
    public static String getExcludeQuery(String excludeDays)
    {
        String queryString = "";
        // The regex swallows spaces on both sides of each comma: "Saturday , Sunday" becomes
        // ["Saturday", "Sunday"]. Spaces before the first name or after the last one are kept, so
        // " sunday" will not match its table key.
        String days[] =  excludeDays.split("\\s*,\\s*");
        // For any non-null input split returns at least one element, and "" gives [""]. The block
        // therefore runs, and blank input simply matches no day and yields "".
        if(days != null && days.length > 0)
        {
            OpManagerLogger.printLog(4,"Days to exclude reports are :: "+days);
            final String dbName = PureServerUtils.getDatabaseName();
            ArrayList<String> dayIndexList = new ArrayList();
             // Fills the tables when the MSSQL or the PostgreSQL table is empty. The MySQL table
             // is filled in the same call.
             if(excludeDayMsSQLMap.size() <= 0 || excludeDayPgSQLMap.size() <= 0){
                initializeExcludeWeekDayValues();
            }
            // Each name is looked up only in the table of the current database. Names missing from
            // that table are skipped, and a repeated name adds its number twice, which repeats the
            // same test.
            for(int i=0; i < days.length; i++)
            {
                OpManagerLogger.printLog(1, days[i]);

                // Lowercasing makes the lookup case-insensitive: "Sunday", "SUNDAY" and "sunday"
                // all reach the key "sunday".
                String index = days[i].toLowerCase();

                //Get DAY index based on DB Server
                if(dbName.equalsIgnoreCase("MSSQL") && excludeDayMsSQLMap.containsKey(index))
                {
                    dayIndexList.add(excludeDayMsSQLMap.get(index));
                }
                else if(dbName.equalsIgnoreCase("POSTGRESQL") && excludeDayPgSQLMap.containsKey(index))
                {
                    dayIndexList.add(excludeDayPgSQLMap.get(index));
                }
                else  if(dbName.equalsIgnoreCase("MYSQL") && excludeDayMySQLMap.containsKey(index))
                {
                    dayIndexList.add(excludeDayMySQLMap.get(index));
                }
            }
            
            OpManagerLogger.printLog(4, "The excluded days index are: "+dayIndexList);

            // An empty dayIndexList makes the builder return "", so callers can append the result
            // to their WHERE clause whether or not any day matched.
            queryString = getExcludeConditionQueryByDayIndex(dayIndexList, dbName);

        }
        
        return queryString.toString();
    }
    
    /**
     * Same lookup as the COLLECTIONTIME overload, but the tests apply to the caller's column. On
     * MySQL, ("sunday", "POLLEDTIME") gives " AND DAYOFWEEK(POLLEDTIME) <> 1 ".
     */
    public static String getExcludeQuery(String excludeDays, String timeField)
    {
        String queryString = "";
        String days[] =  excludeDays.split("\\s*,\\s*");
        if(days != null && days.length > 0)
        {
            OpManagerLogger.printLog(4,"Days to exclude reports are :: "+days);
            final String dbName = PureServerUtils.getDatabaseName();
            ArrayList<String> dayIndexList = new ArrayList();
             if(excludeDayMsSQLMap.size() <= 0 || excludeDayPgSQLMap.size() <= 0){
                initializeExcludeWeekDayValues();
            }
            for(int i=0; i < days.length; i++)
            {
                OpManagerLogger.printLog(1, days[i]);

                String index = days[i].toLowerCase();

                //Get DAY index based on DB Server
                if(dbName.equalsIgnoreCase("MSSQL") && excludeDayMsSQLMap.containsKey(index))
                {
                    dayIndexList.add(excludeDayMsSQLMap.get(index));
                }
                else if(dbName.equalsIgnoreCase("POSTGRESQL") && excludeDayPgSQLMap.containsKey(index))
                {
                    dayIndexList.add(excludeDayPgSQLMap.get(index));
                }
                else  if(dbName.equalsIgnoreCase("MYSQL") && excludeDayMySQLMap.containsKey(index))
                {
                    dayIndexList.add(excludeDayMySQLMap.get(index));
                }
            }
            
            OpManagerLogger.printLog(4, "The excluded days index are: "+dayIndexList);

            // Three arguments here pick the builder that takes the column name, not the
            // alias-qualified one.
            queryString = getExcludeConditionQueryByDayIndex(dayIndexList,timeField, dbName);

        }
        
        return queryString;
    }
    
      /**
       * Same lookup as getExcludeQuery(excludeDays, timeField), but the result has no leading AND.
       * The caller must place it after WHERE or after its own connector.
       */
      public static String getExcludeDaysQuery(String excludeDays, String timeField)
    {
        String queryString = "";
        String days[] =  excludeDays.split("\\s*,\\s*");
        if(days != null && days.length > 0)
        {
            OpManagerLogger.printLog(4,"Days to exclude reports are :: "+days);
            final String dbName = PureServerUtils.getDatabaseName();
            ArrayList<String> dayIndexList = new ArrayList();
             if(excludeDayMsSQLMap.size() <= 0 || excludeDayPgSQLMap.size() <= 0){
                initializeExcludeWeekDayValues();
            }
            for(int i=0; i < days.length; i++)
            {
                OpManagerLogger.printLog(1, days[i]);

                String index = days[i].toLowerCase();

                //Get DAY index based on DB Server
                if(dbName.equalsIgnoreCase("MSSQL") && excludeDayMsSQLMap.containsKey(index))
                {
                    dayIndexList.add(excludeDayMsSQLMap.get(index));
                }
                else if(dbName.equalsIgnoreCase("POSTGRESQL") && excludeDayPgSQLMap.containsKey(index))
                {
                    dayIndexList.add(excludeDayPgSQLMap.get(index));
                }
                else  if(dbName.equalsIgnoreCase("MYSQL") && excludeDayMySQLMap.containsKey(index))
                {
                    dayIndexList.add(excludeDayMySQLMap.get(index));
                }
            }
            
            OpManagerLogger.printLog(4, "The excluded days index are: "+dayIndexList);

            // The AVL builder joins the tests with AND between them only.
            queryString = getAVLExcludeConditionQueryByDayIndex(dayIndexList,timeField, dbName);

        }
        
        return queryString;
    }
     
    
    
    /**
     * For columns that store epoch milliseconds rather than a date type. The builder converts the
     * value to a date before taking the weekday.
     */
    public static String getExcludeQuery(String excludeDays, String timeField, boolean isMilliSecond)
    {
        String queryString = "";
        String days[] =  excludeDays.split("\\s*,\\s*");
        if(days != null && days.length > 0)
        {
            OpManagerLogger.printLog(4,"Days to exclude reports are :: "+days);
            final String dbName = PureServerUtils.getDatabaseName();
            ArrayList<String> dayIndexList = new ArrayList();
            // Unlike the other variants, this one also refills when only the MySQL table is empty.
            if(excludeDayMsSQLMap.size() <= 0 || excludeDayPgSQLMap.size() <= 0 || excludeDayMySQLMap.size() <= 0){
                initializeExcludeWeekDayValues();
            }
            for(int i=0; i < days.length; i++)
            {
                OpManagerLogger.printLog(1, days[i]);

                String index = days[i].toLowerCase();

                //Get DAY index based on DB Server
                if(dbName.equalsIgnoreCase("MSSQL") && excludeDayMsSQLMap.containsKey(index))
                {
                    dayIndexList.add(excludeDayMsSQLMap.get(index));
                }
                else if(dbName.equalsIgnoreCase("POSTGRESQL") && excludeDayPgSQLMap.containsKey(index))
                {
                    dayIndexList.add(excludeDayPgSQLMap.get(index));
                }
                else  if(dbName.equalsIgnoreCase("MYSQL") && excludeDayMySQLMap.containsKey(index))
                {
                    dayIndexList.add(excludeDayMySQLMap.get(index));
                }
            }

            OpManagerLogger.printLog(4, "The excluded days index are: "+dayIndexList);

            // The boolean argument routes the call to the private millisecond builder.
            queryString = getExcludeConditionQueryByDayIndex(dayIndexList,timeField, isMilliSecond, dbName);

        }
       
        return queryString;
    }
    
    
    /**
     * Each number becomes " AND DATEPART/EXTRACT/DAYOFWEEK(COLLECTIONTIME) <> n ", with a leading
     * AND, so the result extends an existing WHERE condition. For MSSQL ["7","1"] it gives " AND
     * DATEPART(dw, COLLECTIONTIME) <> 7  AND DATEPART(dw, COLLECTIONTIME) <> 1 ".
     */
    public static String getExcludeConditionQueryByDayIndex(ArrayList<String> dayIndexList, String dbName){
        
        StringBuilder queryStringBuilder = new StringBuilder("");
        // With no matched days, the empty string adds no condition to the caller's query.
        if(dayIndexList.size() <= 0){
            OpManagerLogger.printLog(1, "DayIndexList is empty");
            return queryStringBuilder.toString();
        }
        // The database name is compared ignoring case. Any other name falls through all branches,
        // and the empty builder is logged and returned.
        if(dbName.equalsIgnoreCase("MSSQL"))
        {
            for (int i = 0; i < dayIndexList.size(); i++) 
            {
                queryStringBuilder.append(" AND ");
                // Sunday is 1 in the MSSQL table, which matches DATEPART(dw) under the default
                // DATEFIRST setting of 7.
                queryStringBuilder.append("DATEPART(dw, COLLECTIONTIME)");
                queryStringBuilder.append(" <> ");
                queryStringBuilder.append(dayIndexList.get(i));
                queryStringBuilder.append(" ");
            }
        }
        else if(dbName.equalsIgnoreCase("POSTGRESQL"))
        {
            for (int i = 0; i < dayIndexList.size(); i++) 
            {
                queryStringBuilder.append(" AND ");
                // EXTRACT(DOW) counts Sunday as 0, which is why the PostgreSQL table runs from 0
                // to 6 instead of 1 to 7.
                queryStringBuilder.append("EXTRACT(DOW FROM  COLLECTIONTIME)");
                queryStringBuilder.append(" <> ");
                queryStringBuilder.append(dayIndexList.get(i));
                queryStringBuilder.append(" ");
            }
        }
        else if(dbName.equalsIgnoreCase("MYSQL"))
        {
            for (int i = 0; i < dayIndexList.size(); i++) 
            {
                queryStringBuilder.append(" AND ");
                // DAYOFWEEK counts Sunday as 1 and Saturday as 7, the same numbering as the MSSQL
                // table.
                queryStringBuilder.append("DAYOFWEEK(COLLECTIONTIME)");
                queryStringBuilder.append(" <> ");
                queryStringBuilder.append(dayIndexList.get(i));
                queryStringBuilder.append(" ");
            }
        }
        
        OpManagerLogger.printLog(4, "The queryString is:: "+queryStringBuilder.toString());
        return queryStringBuilder.toString();
    }
    
     /**
      * Same as the COLLECTIONTIME builder, but the caller's column name is used inside each
      * function call.
      */
     public static String getExcludeConditionQueryByDayIndex(ArrayList<String> dayIndexList, String timeField, String dbName){
        
        StringBuilder queryStringBuilder = new StringBuilder("");
        if(dayIndexList.size() <= 0){
            OpManagerLogger.printLog(1, "DayIndexList is empty");
            return queryStringBuilder.toString();
        }
        if(dbName.equalsIgnoreCase("MSSQL"))
        {
            for (int i = 0; i < dayIndexList.size(); i++) 
            {
                queryStringBuilder.append(" AND ");
                queryStringBuilder.append("DATEPART(dw, ");
                // timeField is placed into the SQL text exactly as given, so it must be a valid
                // column expression for the current database.
                queryStringBuilder.append(timeField);
                queryStringBuilder.append(") <> ");
                queryStringBuilder.append(dayIndexList.get(i));
                queryStringBuilder.append(" ");
            }
        }
        else if(dbName.equalsIgnoreCase("POSTGRESQL"))
        {
            for (int i = 0; i < dayIndexList.size(); i++) 
            {
                queryStringBuilder.append(" AND ");
                queryStringBuilder.append("EXTRACT(DOW FROM  ");
                queryStringBuilder.append(timeField);
                queryStringBuilder.append(")");
                queryStringBuilder.append(" <> ");
                queryStringBuilder.append(dayIndexList.get(i));
                queryStringBuilder.append(" ");
            }
        }
        else if(dbName.equalsIgnoreCase("MYSQL"))
        {
            for (int i = 0; i < dayIndexList.size(); i++) 
            {
                queryStringBuilder.append(" AND ");
                queryStringBuilder.append("DAYOFWEEK(");
                queryStringBuilder.append(timeField);
                queryStringBuilder.append(")");
                queryStringBuilder.append(" <> ");
                queryStringBuilder.append(dayIndexList.get(i));
                queryStringBuilder.append(" ");
            }
        }
        
        OpManagerLogger.printLog(4, "The queryString is:: "+queryStringBuilder.toString());
        return queryStringBuilder.toString();
    }
    
    /**
     * Tests alias.column instead of a bare column. This variant does not fill the lookup tables
     * itself, so an earlier call such as getExcludedDays must have filled them. With empty tables
     * every name is skipped and "" is returned.
     */
    public static String getExcludeQuery(String excludeDays, String tableAliasName, String timeField)
    {
        String queryString = "";
        String days[] =  excludeDays.split("\\s*,\\s*");
        if(days != null && days.length > 0)
        {
            OpManagerLogger.printLog(4,"Days to exclude reports are :: "+days);
            final String dbName = PureServerUtils.getDatabaseName();
            ArrayList<String> dayIndexList = new ArrayList();
            for(int i=0; i < days.length; i++)
            {
                OpManagerLogger.printLog(1, days[i]);

                String index = days[i].toLowerCase();

                //Get DAY index based on DB Server
                if(dbName.equalsIgnoreCase("MSSQL") && excludeDayMsSQLMap.containsKey(index))
                {
                    dayIndexList.add(excludeDayMsSQLMap.get(index));
                }
                else if(dbName.equalsIgnoreCase("POSTGRESQL") && excludeDayPgSQLMap.containsKey(index))
                {
                    dayIndexList.add(excludeDayPgSQLMap.get(index));
                }
                else  if(dbName.equalsIgnoreCase("MYSQL") && excludeDayMySQLMap.containsKey(index))
                {
                    dayIndexList.add(excludeDayMySQLMap.get(index));
                }
            }
            
            OpManagerLogger.printLog(4, "The excluded days index are: "+dayIndexList);

            // The alias and column are passed separately; the builder joins them with a dot.
            queryString = getExcludeConditionQueryByDayIndex(dayIndexList, tableAliasName,timeField, dbName);

        }
        
        return queryString;
    }
    
    /**
     * The MSSQL form with alias "d", column "COLLECTIONTIME" and list ["1"] gives " AND
     * DATEPART(dw, d.COLLECTIONTIME) <> 1 ".
     */
    public static String getExcludeConditionQueryByDayIndex(ArrayList<String> dayIndexList, String tableAliasName, String timeField, String dbName){
        
        StringBuilder queryStringBuilder = new StringBuilder("");
        if(dayIndexList.size() <= 0){
            OpManagerLogger.printLog(1, "DayIndexList is empty");
            return queryStringBuilder.toString();
        }
        if(dbName.equalsIgnoreCase("MSSQL"))
        {
            for (int i = 0; i < dayIndexList.size(); i++) 
            {
                queryStringBuilder.append(" AND ");
                // The alias is inserted without quoting, so it must match the alias used in the
                // caller's FROM clause.
                queryStringBuilder.append("DATEPART(dw, ").append(tableAliasName).append(".");
                queryStringBuilder.append(timeField);
                queryStringBuilder.append(") <> ");
                queryStringBuilder.append(dayIndexList.get(i));
                queryStringBuilder.append(" ");
            }
        }
        else if(dbName.equalsIgnoreCase("POSTGRESQL"))
        {
            for (int i = 0; i < dayIndexList.size(); i++) 
            {
                queryStringBuilder.append(" AND ");
                queryStringBuilder.append("EXTRACT(DOW FROM  ").append(tableAliasName).append(".");
                queryStringBuilder.append(timeField);
                queryStringBuilder.append(")");
                queryStringBuilder.append(" <> ");
                queryStringBuilder.append(dayIndexList.get(i));
                queryStringBuilder.append(" ");
            }
        }
        else if(dbName.equalsIgnoreCase("MYSQL"))
        {
            for (int i = 0; i < dayIndexList.size(); i++) 
            {
                queryStringBuilder.append(" AND ");
                queryStringBuilder.append("DAYOFWEEK(").append(tableAliasName).append(".");
                queryStringBuilder.append(timeField);
                queryStringBuilder.append(")");
                queryStringBuilder.append(" <> ");
                queryStringBuilder.append(dayIndexList.get(i));
                queryStringBuilder.append(" ");
            }
        }
        
        OpManagerLogger.printLog(4, "The queryString is:: "+queryStringBuilder.toString());
        return queryStringBuilder.toString();
    }
    
    
    /**
     * Fills all three tables with string values, which the builders append straight into SQL. Each
     * database uses its own weekday numbering, so the same name can map to different numbers;
     * Saturday, for example, is "7" for MSSQL and MySQL but "6" for PostgreSQL.
     */
    public static void initializeExcludeWeekDayValues()
    {
    
        //MSSQL DAY Indexes
        excludeDayMsSQLMap.put("monday",        "2");
        excludeDayMsSQLMap.put("tuesday",       "3");
        excludeDayMsSQLMap.put("wednesday",     "4");
        excludeDayMsSQLMap.put("thursday",      "5");
        excludeDayMsSQLMap.put("friday",        "6");
        excludeDayMsSQLMap.put("saturday",      "7");
        excludeDayMsSQLMap.put("sunday",        "1");

        //POSTGRESQL DAY Indexes
        excludeDayPgSQLMap.put("sunday",        "0");
        excludeDayPgSQLMap.put("monday",        "1");
        excludeDayPgSQLMap.put("tuesday",       "2");
        excludeDayPgSQLMap.put("wednesday",     "3");
        excludeDayPgSQLMap.put("thursday",      "4");
        excludeDayPgSQLMap.put("friday",        "5");
        excludeDayPgSQLMap.put("saturday",      "6");

        //MYSQL DAY Indexes
        excludeDayMySQLMap.put("monday",        "2");
        excludeDayMySQLMap.put("tuesday",       "3");
        excludeDayMySQLMap.put("wednesday",     "4");
        excludeDayMySQLMap.put("thursday",      "5");
        excludeDayMySQLMap.put("friday",        "6");
        excludeDayMySQLMap.put("saturday",      "7");
        excludeDayMySQLMap.put("sunday",        "1");
        
        OpManagerLogger.printLog(4, "Exclude values are initialized");
    }
    
     /**
      * The column holds epoch milliseconds, and each branch divides by 1000 to get seconds before
      * converting to a date. For example, 86400000 becomes 86400 seconds, which is 1970-01-02
      * 00:00 UTC before any time-zone shift.
      */
     private static String getExcludeConditionQueryByDayIndex(final ArrayList<String> dayIndexList, final String timeField, final boolean milliSecond, final String dbName) {
        final StringBuilder queryStringBuilder = new StringBuilder("");
        if (dayIndexList.size() <= 0) {
            OpManagerLogger.printLog(1, "DayIndexList is empty");
            return queryStringBuilder.toString();
        }
        if (dbName.equalsIgnoreCase("MSSQL")) {
            // Each number adds one " AND ... <> n " test, the same leading-AND shape as the other
            // non-AVL builders.
            for (final String dayIndex : dayIndexList) {
                queryStringBuilder.append(" AND ");
                // DATEADD(ss, ...) from 1970-01-01 gives the UTC datetime. DATEDIFF(ms,
                // GETUTCDATE(), GETDATE()) is the server's current local offset, which moves that
                // datetime to server local time before DATEPART picks the weekday.
                queryStringBuilder.append("DATEPART(dw, (DATEADD(ms, DATEDIFF(ms, GETUTCDATE(), GETDATE()),dateadd(ss, ").append(timeField).append("/1000,'1970-01-01')))) ");
                queryStringBuilder.append("<> ");
                queryStringBuilder.append(dayIndex);
                queryStringBuilder.append(" ");
            }
        }
        else if (dbName.equalsIgnoreCase("POSTGRESQL")) {
            for (final String dayIndex : dayIndexList) {
                queryStringBuilder.append(" AND ");
                // to_timestamp turns epoch seconds into a timestamp with time zone, and
                // EXTRACT(DOW) reads the weekday in the session time zone.
                queryStringBuilder.append("EXTRACT(DOW FROM  to_timestamp(").append(timeField).append("/1000)");
                queryStringBuilder.append(") <> ");
                queryStringBuilder.append(dayIndex);
                queryStringBuilder.append(" ");
            }
        }
        else if (dbName.equalsIgnoreCase("MYSQL")) {
            for (final String dayIndex : dayIndexList) {
                queryStringBuilder.append(" AND ");
                // FROM_UNIXTIME converts epoch seconds in the session time zone, and DAYOFWEEK
                // then uses the same Sunday-1 numbering as the MySQL table.
                queryStringBuilder.append("DAYOFWEEK(FROM_UNIXTIME(").append(timeField).append("/1000))");
                queryStringBuilder.append(" <> ");
                queryStringBuilder.append(dayIndex);
                queryStringBuilder.append(" ");
            }
        }
        OpManagerLogger.printLog(4, "The queryString is:: " + queryStringBuilder.toString());
        return queryStringBuilder.toString();
    }
    
   /**
    * Like the column builder, but the first test has no leading AND, so the result can stand on
    * its own after WHERE. For MySQL ["1","7"] with column "T" it gives "DAYOFWEEK(T) <> 1  AND
    * DAYOFWEEK(T) <> 7 ".
    */
   public static String getAVLExcludeConditionQueryByDayIndex(ArrayList<String> dayIndexList, String timeField, String dbName){
        
        StringBuilder queryStringBuilder = new StringBuilder("");
        if(dayIndexList.size() <= 0){
            OpManagerLogger.printLog(1, "DayIndexList is empty");
            return queryStringBuilder.toString();
        }
        if(dbName.equalsIgnoreCase("MSSQL"))
        {
            for (int i = 0; i < dayIndexList.size(); i++) 
            {
                // Skipping AND for the first entry puts AND only between tests, so a single day
                // gives one bare condition.
                if(i>0){
                    queryStringBuilder.append(" AND ");
                }
                queryStringBuilder.append("DATEPART(dw, ");
                queryStringBuilder.append(timeField);
                queryStringBuilder.append(") <> ");
                queryStringBuilder.append(dayIndexList.get(i));
                queryStringBuilder.append(" ");
            }
        }
        else if(dbName.equalsIgnoreCase("POSTGRESQL"))
        {
            for (int i = 0; i < dayIndexList.size(); i++) 
            {
                // Same rule as the MSSQL branch: only entries after the first are joined with AND.
                if(i>0){
                    queryStringBuilder.append(" AND ");
                }
                queryStringBuilder.append("EXTRACT(DOW FROM  ");
                queryStringBuilder.append(timeField);
                queryStringBuilder.append(")");
                queryStringBuilder.append(" <> ");
                queryStringBuilder.append(dayIndexList.get(i));
                queryStringBuilder.append(" ");
            }
        }
        else if(dbName.equalsIgnoreCase("MYSQL"))
        {
            for (int i = 0; i < dayIndexList.size(); i++) 
            {
                // Same rule again for MySQL, so all three databases produce the same shape of
                // condition.
                if(i>0){
                    queryStringBuilder.append(" AND ");
                }
                queryStringBuilder.append("DAYOFWEEK(");
                queryStringBuilder.append(timeField);
                queryStringBuilder.append(")");
                queryStringBuilder.append(" <> ");
                queryStringBuilder.append(dayIndexList.get(i));
                queryStringBuilder.append(" ");
            }
        }
        
        OpManagerLogger.printLog(4, "The queryString is:: "+queryStringBuilder.toString());
        return queryStringBuilder.toString();
    }
}
