/*
 * Drops old database tables on a schedule. The policy runs hourly, and its work happens only in
 * the hour that matches a configured cleanup hour. Three user properties (TableName, CleanupHour,
 * DeleteAfter) hold the configuration: the constructors set defaults, setProperties overwrites
 * them and getProperties exports them. executeAction reads these properties. A table name ending
 * in '%' is treated as a prefix and passed to checkAndDeleteTables, which drops the date-suffixed
 * tables for a range of days past retention; any other name is dropped as a single exact table.
 * Errors during the drops are logged rather than thrown.
 */
package com.adventnet.me.opmanager.server.policy;

import com.adventnet.management.policydb.PeriodicPolicyObject;
import com.adventnet.management.policydb.PolicyEvent;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.store.relational.RelationalAPI;
import com.adventnet.nms.util.NmsUtil;

import java.sql.PreparedStatement;
import java.util.Calendar;
import java.util.Properties;

public class SummaryDataCleanup extends PeriodicPolicyObject {
    public static final String POLICY_NAME = "statsDataCleanUp";
    public static final String STRINGDATA_CLEANUP_POLICY_NAME = "StringDataCleanUp";
    /**
     * Number of consecutive days past the retention window that each run looks at. For example,
     * with DeleteAfter 7 the days 8 through 17 back are checked.
     */
    public static final int NUM_DAYS_TO_DELETE = 10;

    public SummaryDataCleanup() {
        super();
        // Hourly runs pair with the CleanupHour check in executeAction, so the drop logic normally
        // fires in only one run per day.
        period=60*60; //every one hour
        // The trailing '%' marks a prefix, so the default cleans the date-suffixed STATSDATA
        // tables rather than a single table.
        setUserProperty("TableName","STATSDATA%");
        setUserProperty("CleanupHour","0");
        setUserProperty("DeleteAfter","7"); //In Days
        setName(POLICY_NAME);
    }

    /**
     * Lets other table families reuse the same logic. The policy name matters later, because
     * checkAndDeleteTables compares it against STRINGDATA_CLEANUP_POLICY_NAME.
     */
    public SummaryDataCleanup(String tableName, String policyObjectName){
        super();
        period=60*60; //every one hour
        setUserProperty("TableName",tableName);
        setUserProperty("CleanupHour","0");
        setUserProperty("DeleteAfter","7"); //In Days
        setName(policyObjectName);
    }



    /**
     * Sets the properties of the cleanup policy.
     * @param props
     */
    public void setProperties(Properties props){
        // Each known key is removed, so the properties handed to setBaseProperties hold only base
        // keys. Values are trimmed because executeAction parses two of them with Integer.parseInt,
        // which rejects surrounding spaces.
        String temp=(String)props.remove("TableName");
        if(temp!=null){
            setUserProperty("TableName",temp.trim());
        }
        temp=(String)props.remove("CleanupHour");
        if(temp!=null){
            setUserProperty("CleanupHour",temp.trim());
        }
        temp=(String)props.remove("DeleteAfter");
        if(temp!=null){
            setUserProperty("DeleteAfter",temp.trim());
        }
        super.setBaseProperties(props);
    }


    /**
     * Gets the properties of the cleanup policy.
     * @return Properties The properties of the cleanup policy
     */
    public Properties getProperties(){
        // Starts from the base properties and adds the three policy keys that are set, mirroring
        // setProperties.
        Properties props=super.getBaseProperties();
        String temp=getUserProperty("TableName");
        if(temp!=null){
            props.put("TableName",temp);
        }
        temp=getUserProperty("CleanupHour");
        if(temp!=null){
            props.put("CleanupHour",temp);
        }
        temp=getUserProperty("DeleteAfter");
        if(temp!=null){
            props.put("DeleteAfter",temp);
        }
        return props;
    }

    /**
     * Gets the help URL for the policy.
     * @return String The help URL, always empty
     */
    public String getHelpURL(){return "";}

    /**
     * Returns the policy object customizer
     * @return String
     */
    public String getPolicyObjectCustomizer(){return policyObjectCustomizer;}

    public void executeAction( PolicyEvent policyEvt ){
        String table=getUserProperty("TableName");
        // Parsing happens before the try block, so a missing or non-numeric DeleteAfter or
        // CleanupHour throws NumberFormatException out of this method.
        int age=Integer.parseInt(getUserProperty("DeleteAfter"));
        int when=Integer.parseInt(getUserProperty("CleanupHour"));
        if(table==null||table.equals("")){
            OpManagerLogger.printLog(2,"Table name not specified in StatsTableCleanup Policy." +
                    "Can not execute Policy");
            return;
        }
        java.util.Calendar now=java.util.Calendar.getInstance();
        int hour=now.get(Calendar.HOUR_OF_DAY);
        // HOUR_OF_DAY runs from 0 to 23. With the default CleanupHour "0", only a run during the
        // midnight hour continues past this point.
        if(hour!=when){
            return;
        }
        java.util.Date date=new java.util.Date();
        // The cutoff is used only as a guard. For age 7 it is now minus 604,800,000 ms, and the
        // method stops if the window would reach before the epoch.
        long deleteAge=date.getTime()-age*3600*24*1000L;
        if(deleteAge<0)
            return;
        try{
            RelationalAPI api=NmsUtil.relapi;
            if(api==null){
                OpManagerLogger.printLog(2,"StatsTableCleanup Policy: cannot get access to Relational API");
                return;
            }
            /**A table name ending with % is a prefix of date-suffixed tables**/
            if(table.endsWith("%")){
                // Strips the '%', so "STATSDATA%" becomes the prefix "STATSDATA".
                String tableName = table.substring(0,table.length()-1);
                checkAndDeleteTables(tableName, age);
            } else{ /**Otherwise the exact table is dropped**/
                // Checking that the table exists first avoids issuing a drop for a table that is
                // not there.
                if(com.adventnet.me.opmanager.server.util.OpManagerUtil.getInstance().checkIfTableExists(table, false)){
                    String statement = "drop table "+table;
                    PreparedStatement pStat = null;
                    pStat = NmsUtil.relapi.getPreparedStatement(statement);
                    OpManagerLogger.printLog(4,"Executing Statement : "+statement);
                    NmsUtil.relapi.executeUpdate(pStat);
                    pStat.close();
                }
            }
            OpManagerLogger.printLog(4,"Cleanup complete..");
        }catch(Exception ex){
            OpManagerLogger.printErr(2,"StatsTableCleanup Policy exception",ex);
        }
    }
    
    /**
     * Checks for and drops the date-suffixed tables of the 10 days before the retention period
     * @param tableName
     * @param maintainFor 
     */
    public void checkAndDeleteTables(String tableName, int maintainFor){
        try {
            // The range starts one day past retention. With maintainFor 7 the loop covers days 8
            // through 17 back; tables older than that are not looked at.
            int startDay = maintainFor + 1;
            int endDay = maintainFor + NUM_DAYS_TO_DELETE;
            
            String sourceTableName = "";
            String appendDate = "";
            java.util.Calendar regCal = null;
            PreparedStatement preparedStatement = null;
            for (int i = startDay; i <= endDay; i++) {
                sourceTableName = "";
                regCal = Calendar.getInstance();
                // A fresh Calendar is taken on each pass, and the day-of-month is reduced by i.
                // The default lenient Calendar rolls zero or negative days into earlier months;
                // for example, on the 3rd minus 8 gives day -5, which resolves to a day in the
                // previous month.
                regCal.set(Calendar.DAY_OF_MONTH, regCal.get(Calendar.DAY_OF_MONTH) - i);
                // Builds the suffix as month_day_year with no zero padding. The +1 is needed
                // because Calendar.MONTH is zero-based, so month index 0 becomes "1".
                appendDate = (regCal.get(Calendar.MONTH) + 1) + "_" + regCal.get(Calendar.DAY_OF_MONTH) + "_" + regCal.get(Calendar.YEAR);

                sourceTableName = tableName + appendDate;
                // When getServerRole returns 2 and this is not the string-data policy, the probe
                // key is appended as a further suffix to the table name.
                if((com.adventnet.nms.util.NmsUtil.getServerRole() == 2) &&(!getName().equalsIgnoreCase(STRINGDATA_CLEANUP_POLICY_NAME))){
                    sourceTableName = sourceTableName + "_" + com.adventnet.nms.util.NmsUtil.getProbeKey();
                }
                
                OpManagerLogger.printLog(4, "Checking TableName : "+sourceTableName);
                if(com.adventnet.me.opmanager.server.util.OpManagerUtil.getInstance().checkIfTableExists(sourceTableName, false)){
                    String dropQuery = "drop table "+sourceTableName;
                    preparedStatement = com.adventnet.nms.util.NmsUtil.relapi.getPreparedStatement(dropQuery);
                    com.adventnet.nms.util.NmsUtil.relapi.executeUpdate(preparedStatement);
                    OpManagerLogger.printLog(4, "Deleted Table : "+sourceTableName);
                }
            }
            // Only the statement from the last drop is still referenced at this point, and it is
            // closed here.
            if(preparedStatement != null){
            	preparedStatement.close();
            }
        } catch (Exception nmsse) {
            // Any exception ends the loop, so the days not yet processed wait for the next day's
            // run.
            OpManagerLogger.printErr(2,"Exception while removing statsdata tables",nmsse);
        }
    }
}
