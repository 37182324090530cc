/*
 * Stores named business-hour rules in the BusinessRule and BusinessRuleConfig tables and turns a
 * rule's day-to-hours map into SQL conditions for reports. The add, update and delete methods
 * write through DataAccess and then mirror each change into the ReportUtil.businessRule and
 * businessHour caches, keyed by rule ID as a string. A rule's hours form a map from a lowercase
 * day name to a window such as "9-18", stored as one config row per day. The two
 * getBusinessConditionQuery overloads turn such a map into OR-joined day and hour tests for MSSQL
 * or PostgreSQL, looking up day numbers in maps that initializeDayMap fills on first use.
 */
package com.calvodex.opmanager.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONObject;

public class  BusinessHoursInReport 
{
       /**
        * Map a lowercase English day name to the day number each database reports; they stay empty
        * until initializeDayMap runs, which the query builders trigger when either map is empty.
        */
       public static Map<String, String> dayMapPgsql = new HashMap<String, String>();
       public static Map<String, String> dayMapMsSql = new HashMap<String, String>();
       /**
        * An end hour of 24 marks a window that runs to midnight, so no upper hour test is written
        * for it.
        */
       private static final int ENDHOUR = 24;
   /* Saves a business rule and its per-day hours to the database */
    public static boolean addBusinessRule(String businessRuleName,JSONObject timeSettings,String description){
      try{
           // The rule row and all its config rows go into one DataObject, so a single
           // DataAccess.add inserts them together.
           DataObject businessRuleDO = DataAccess.constructDataObject();
          Row businessRuleRow = new Row("BusinessRule");
           businessRuleRow.set("RULENAME", businessRuleName);
           businessRuleRow.set("DESCRIPTION",description);
           businessRuleDO.addRow(businessRuleRow);
           Map<String, String> businessRuleConfig = new HashMap<String, String>();
           // Keys of timeSettings are day names and values are hour windows such as "9-18"; each
           // pair becomes one BusinessRuleConfig row and one entry in the cached map.
           Iterator itr = timeSettings.keys();
           while(itr.hasNext()){
             String dayName=(String) itr.next();
             String time= (String) timeSettings.get(dayName);
             Row businessRuleConfigRow = new Row("BusinessRuleConfig");
             // Each config row copies the RULEID that the rule row holds before the add; the ID
             // read back from the DataObject returned by the add is what keys the caches.
             businessRuleConfigRow.set("RULEID", businessRuleRow.get("RULEID"));
             businessRuleConfigRow.set("BUSINESSDAY", dayName);
             businessRuleConfigRow.set("BUSINESSTIME", time);
             businessRuleDO.addRow(businessRuleConfigRow);
             businessRuleConfig.put(dayName, time);
           }
             DataObject dObj = DataAccess.add(businessRuleDO);
              String  ruleID=String.valueOf(dObj.getFirstValue("BusinessRule", "RULEID"));
              // The caches change only after the insert succeeds; any exception skips them and the
              // method returns false.
              ReportUtil.businessRule.put(ruleID,businessRuleName);
              ReportUtil.businessHour.put(ruleID,businessRuleConfig);
             return true;
   } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
  }
    public static boolean updateBusinessRule(Long businessRuleID,String businessRuleName,JSONObject timeSettings,String description){
        try{
            UpdateQuery updateQuery = new UpdateQueryImpl("BusinessRule");
            updateQuery.setUpdateColumn("RULENAME", businessRuleName);
            updateQuery.setUpdateColumn("DESCRIPTION", description);
            Criteria updateCriteria = new Criteria(new Column("BusinessRule", "RULEID"), businessRuleID, QueryConstants.EQUAL);
            updateQuery.setCriteria(updateCriteria);
            DataAccess.update(updateQuery); 
            // All config rows for the rule are deleted and rebuilt from timeSettings, so a day
            // missing from the new settings loses its hours instead of keeping the old window.
            Criteria delCrit = new Criteria(new Column("BusinessRuleConfig", "RULEID"), businessRuleID, QueryConstants.EQUAL);
            DataAccess.delete(delCrit); 
            DataObject businessRuleDO = DataAccess.constructDataObject();
             Map<String, String> businessRuleConfig = new HashMap<String, String>();
           Iterator itr = timeSettings.keys();
           while(itr.hasNext()){
             String dayName=(String) itr.next();
             String time= (String) timeSettings.get(dayName);
             Row businessRuleConfigRow = new Row("BusinessRuleConfig");
             businessRuleConfigRow.set("RULEID", businessRuleID);
             businessRuleConfigRow.set("BUSINESSDAY", dayName);
             businessRuleConfigRow.set("BUSINESSTIME", time);
             businessRuleDO.addRow(businessRuleConfigRow);
             businessRuleConfig.put(dayName, time);
           }
             // Only config rows are inserted here; the rule row itself was changed in place by the
             // update query.
             DataAccess.add(businessRuleDO);
              String ruleID=String.valueOf(businessRuleID);
              // The cache entries are overwritten, not merged, in line with the rebuilt rows.
              ReportUtil.businessRule.put(ruleID,businessRuleName);
              ReportUtil.businessHour.put(ruleID,businessRuleConfig);
            return true;
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return false;
    }
    public static boolean deleteBusinessRule(String [] businessRuleID){
        try{
          // IDs are handled one at a time; a non-numeric ID throws at parseLong, earlier IDs stay
          // deleted and uncached, and the method returns false.
          for(String businessId:businessRuleID){
             Criteria delCrit = new Criteria(new Column("BusinessRule", "RULEID"),Long.parseLong(businessId),QueryConstants.EQUAL); 
             DataAccess.delete(delCrit);
             ReportUtil.businessRule.remove(businessId);
             ReportUtil.businessHour.remove(businessId);
            }
           return true;
        }catch(Exception ex){
           ex.printStackTrace();
        }
     return false;
}
    public static List listBusinessRules(){
        List toRet = new ArrayList();
        try{
            SelectQuery businessRuleQuery=new SelectQueryImpl(new Table("BusinessRule"));
            // Every rule is read with no filter or ordering, so the list follows whatever order
            // the query returns.
            businessRuleQuery.addSelectColumn(new Column("BusinessRule","*"));
            DataObject dObj = DataAccess.get(businessRuleQuery);
            Iterator it=dObj.getRows("BusinessRule");
            while(it.hasNext()){
              Row businessRuleRow = (Row) it.next();
              Properties prop=new Properties(); 
              // Each rule becomes one Properties with ruleID, ruleName and description; a null
              // description is stored as an empty string because Properties rejects null values.
              String  ruleID=String.valueOf(businessRuleRow.getOriginalValue("RULEID"));
              String  ruleName=(String) businessRuleRow.getOriginalValue("RULENAME");
              String description=(String) businessRuleRow.getOriginalValue("DESCRIPTION");
              prop.setProperty("ruleID",ruleID);
              prop.setProperty("ruleName",ruleName);
              prop.setProperty("description",description == null ? "" : description);
              toRet.add(prop);
            }
             // On an exception, whatever was collected before it is still returned.
             return toRet;
        }catch(Exception ex){
             ex.printStackTrace();
        }
        return toRet;
    }
    public static Map getBusinessRuleDetails(String businessRuleID){
       Map toRet = new HashMap();
        try{
            SelectQuery businessRuleQuery=new SelectQueryImpl(new Table("BusinessRule"));
            businessRuleQuery.addSelectColumn(new Column("BusinessRule","*"));
            businessRuleQuery.addSelectColumn(new Column("BusinessRuleConfig","*"));
            // The left join keeps the rule in the result even when it has no config rows, and then
            // timeSettings comes back as an empty map.
            businessRuleQuery.addJoin(new Join("BusinessRule","BusinessRuleConfig",new String[]{"RULEID"},new String[]{"RULEID"},Join.LEFT_JOIN));
            // A non-numeric ID throws at parseLong before any query runs, and the empty map is
            // returned.
            businessRuleQuery.setCriteria(new Criteria(new Column("BusinessRule", "RULEID"), Long.parseLong(businessRuleID), QueryConstants.EQUAL));
            DataObject dObj = DataAccess.get(businessRuleQuery);
            Row businessRuleRow = dObj.getRow("BusinessRule");
              String  ruleID=String.valueOf(businessRuleRow.getOriginalValue("RULEID"));
              String  ruleName=(String) businessRuleRow.getOriginalValue("RULENAME");
              String description=(String) businessRuleRow.getOriginalValue("DESCRIPTION");
              toRet.put("ruleID",ruleID);
              toRet.put("ruleName",ruleName);
              // Unlike listBusinessRules, description can be put here as null, since toRet is a
              // HashMap.
              toRet.put("description",description);
            Map<String, String> businessRuleConfig = new HashMap<String, String>();
            // Each config row becomes one day-to-window entry; if a day appears twice, only the
            // last row read is kept.
            Iterator it=dObj.getRows("BusinessRuleConfig");
               while(it.hasNext()){
              Row businessRuleConfigRow = (Row) it.next();
              businessRuleConfig.put((String) businessRuleConfigRow.getOriginalValue("BUSINESSDAY"),(String) businessRuleConfigRow.getOriginalValue("BUSINESSTIME"));
              }
              toRet.put("timeSettings",businessRuleConfig);
             return toRet;
        }catch(Exception ex){
             ex.printStackTrace();
        }
        return toRet;
    }
    public static boolean isBusinessRulePresent(String businessRuleName){
        try {
            SelectQuery nameQuery = new SelectQueryImpl(new Table("BusinessRule"));
            nameQuery.addSelectColumn(new Column("BusinessRule", "*"));
            Criteria namecriteria=new Criteria(new Column("BusinessRule","RULENAME"),businessRuleName,QueryConstants.EQUAL,false);
            nameQuery.setCriteria(namecriteria);
            DataObject dObj = DataAccess.get(nameQuery); 
             if(!dObj.isEmpty()){
             return true;
            }
             return false;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Any failure of the lookup returns true, so the name is treated as already present.
        return true;
    }

     /* timeField holds epoch milliseconds; the other overload takes a timestamp column */
     public static String getBusinessConditionQuery(Map<String, String> businessHour,
                                                    String             timeField,
                                                    boolean            isMilliSecond) {
         // The result starts with " AND (" so that it can be appended directly to an existing
         // WHERE clause; a null or empty map gives an empty string. Example on PostgreSQL with
         // timeField t and {monday=9-18}: AND ((EXTRACT(DOW FROM to_timestamp(t/1000)) = 1 AND
         // EXTRACT(HOUR FROM to_timestamp(t/1000)) >= 9 AND EXTRACT(HOUR FROM
         // to_timestamp(t/1000)) < 18)).
         StringBuilder queryStringBuilder = new StringBuilder("");

         try {
             boolean firstTime = true;
             String  dbName    = PureServerUtils.getDatabaseName();
             // If either map is empty, both are refilled, since initializeDayMap puts all fourteen
             // entries.
             if (dayMapMsSql.size() <= 0 || dayMapPgsql.size() <= 0) {
                 initializeDayMap();
             }

             if (businessHour != null && businessHour.size() > 0) {
                 queryStringBuilder.append(" AND (");

                 if (dbName.equalsIgnoreCase("MSSQL")) {
                     for (Map.Entry<String, String> entry : businessHour.entrySet()) {
                         String timeWindow = entry.getValue();
                         // Values that are null, empty or without a dash are skipped and leave
                         // firstTime unchanged, so OR only joins clauses that were actually
                         // written.
                         if (timeWindow != null && !timeWindow.equals("") && timeWindow.indexOf("-") != -1) {
                             // A window like "9-18" gives startHour 9 and endHour 18; the hour
                             // test is hour >= 9 and hour < 18, so hours 9 through 17 match.
                             int startHour = Integer.parseInt(timeWindow.substring(0, timeWindow.indexOf("-")));
                             // The text on each side of the dash must be a plain integer; a value
                             // like "9:00-18:00" throws NumberFormatException, which is caught
                             // below, and the method returns what it had built so far.
                             int endHour = Integer.parseInt(timeWindow.substring(timeWindow.indexOf("-") + 1));
                             // Day keys must be the lowercase names used in initializeDayMap, or
                             // the lookup finds no number.
                             String dayIndex = dayMapMsSql.get(entry.getKey());
                             if (!firstTime) {
                                 queryStringBuilder.append(" OR ");
                             }
                             // dateadd(ss, t/1000, '1970-01-01') turns epoch milliseconds into a
                             // UTC datetime, dropping the sub-second part, and adding the GETDATE
                             // minus GETUTCDATE difference in milliseconds shifts it to the
                             // server's local time before the weekday and hour are read.
                             queryStringBuilder.append("(DATEPART(dw, (DATEADD(ms, DATEDIFF(ms, GETUTCDATE(), GETDATE()),dateadd(ss, "  + timeField + "/1000,'1970-01-01')))) ");
                             queryStringBuilder.append("=");
                             queryStringBuilder.append(dayIndex);
                             queryStringBuilder.append(" AND ");
                             queryStringBuilder.append(
"DATEPART(Hh,(DATEADD(ms, DATEDIFF(ms, GETUTCDATE(), GETDATE()),dateadd(ss, "  + timeField + "/1000,'1970-01-01')))) "
                             ).append(" >= ").append(startHour);
                             // An end of 24 drops the upper bound, since no hour reaches 24;
                             // "0-24" then matches every hour.
                             if (endHour != ENDHOUR) {
                                 queryStringBuilder.append(" AND ");
                                 queryStringBuilder.append(
"DATEPART(Hh,(DATEADD(ms, DATEDIFF(ms, GETUTCDATE(), GETDATE()),dateadd(ss, "  + timeField + "/1000,'1970-01-01')))) "
                                 ).append(" < ").append(endHour);
                             }

                             queryStringBuilder.append(")");
                             firstTime = false;
                         }
                     }

                     // Closes the group opened by the leading " AND (" after all day clauses.
                     queryStringBuilder.append(")");
                 } else if (dbName.equalsIgnoreCase("POSTGRESQL")) {
                     for (Map.Entry<String, String> entry : businessHour.entrySet()) {
                         String timeWindow = entry.getValue();
                         if (timeWindow != null && !timeWindow.equals("") && timeWindow.indexOf("-") != -1) {
                             int startHour = Integer.parseInt(timeWindow.substring(0, timeWindow.indexOf("-")));
                             int endHour = Integer.parseInt(timeWindow.substring(timeWindow.indexOf("-") + 1));
                             String dayIndex = dayMapPgsql.get(entry.getKey());
                             if (!firstTime) {
                                 queryStringBuilder.append(" OR ");
                             }
                             // to_timestamp takes seconds, hence the division by 1000; EXTRACT
                             // then reads the day of week and the hour from the result in the
                             // session's time zone.
                             queryStringBuilder.append("(EXTRACT(DOW FROM  to_timestamp(").append(timeField).append("/1000))");

                             queryStringBuilder.append(" = ");
                             queryStringBuilder.append(dayIndex);
                             queryStringBuilder.append(" AND ");
                             queryStringBuilder.append("EXTRACT(HOUR FROM  to_timestamp(").append(timeField).append("/1000))").append(
                                 " >= "
                             ).append(startHour);
                             if (endHour != ENDHOUR) {
                                 queryStringBuilder.append(" AND ");
                                 queryStringBuilder.append("EXTRACT(HOUR FROM  to_timestamp(").append(timeField).append("/1000))").append(
                                     " < "
                                 ).append(endHour);
                             }

                             queryStringBuilder.append(")");
                             firstTime = false;
                         }
                     }

                     queryStringBuilder.append(")");
                 }
             }
         } catch (Exception e) {
             e.printStackTrace();
         }
         // The condition is logged at level 4 whether or not an exception cut it short.
         OpManagerLogger.printLog(4, "The queryString is::  " + queryStringBuilder.toString());

         return queryStringBuilder.toString();
     }

     /** The start of the hour of a timestamp column stamped at the end of its hour, as the availability archives are. */
     public static String getHourStartOf(String timeField) {
         // Example: an archive row stamped 10:00 covers 09:00 to 10:00, so the result is 09:00 and
         // an hour test on it sees hour 9.
         return PureServerUtils.getDatabaseName().equalsIgnoreCase("MSSQL") ? "DATEADD(hh, -1, " + timeField + ")" : "(" + timeField + " - INTERVAL '1 hour')";
     }

      /**
       * Applies the same day and hour tests as the epoch overload, but timeField is a datetime or
       * timestamp column used directly, and the result is wrapped only in parentheses with no
       * leading AND. Example on MSSQL with column c and {sunday=0-24}: ((DATEPART(dw,c) = 1 AND
       * DATEPART(Hh,c ) >= 0)), with no upper bound because the end is 24.
       */
      public static String getBusinessConditionQuery(Map<String, String> businessHour, String timeField) {
         StringBuilder queryStringBuilder = new StringBuilder("");

         try {
             boolean firstTime = true;
             String  dbName    = PureServerUtils.getDatabaseName();
             if (dayMapMsSql.size() <= 0 || dayMapPgsql.size() <= 0) {
                 initializeDayMap();
             }

             if (businessHour != null && businessHour.size() > 0) {
                 queryStringBuilder.append("(");

                 if (dbName.equalsIgnoreCase("MSSQL")) {
                     for (Map.Entry<String, String> entry : businessHour.entrySet()) {
                         String timeWindow = entry.getValue();
                         if (timeWindow != null && !timeWindow.equals("") && timeWindow.indexOf("-") != -1) {
                             int startHour = Integer.parseInt(timeWindow.substring(0, timeWindow.indexOf("-")));
                             int endHour = Integer.parseInt(timeWindow.substring(timeWindow.indexOf("-") + 1));
                             String dayIndex = dayMapMsSql.get(entry.getKey());
                             if (!firstTime) {
                                 queryStringBuilder.append(" OR ");
                             }
                             // DATEPART(dw, ...) depends on the server's first-day-of-week
                             // setting, and the numbers in dayMapMsSql assume that Sunday is day
                             // 1.
                             queryStringBuilder.append("(DATEPART(dw,");
                             queryStringBuilder.append(timeField );
                             queryStringBuilder.append(") = ");
                             queryStringBuilder.append(dayIndex);
                             queryStringBuilder.append(" AND ");
                             queryStringBuilder.append("DATEPART(Hh,").append(timeField).append(" ) ").append(" >= ").append(startHour);
                             if (endHour != ENDHOUR) {
                                 queryStringBuilder.append(" AND ");
                                 queryStringBuilder.append("DATEPART(Hh,").append(timeField).append(" ) ").append(" < ").append(endHour);
                             }
                             queryStringBuilder.append(")");
                             firstTime = false;
                         }
                     }

                     queryStringBuilder.append(")");
                 } else if (dbName.equalsIgnoreCase("POSTGRESQL")) {
                     for (Map.Entry<String, String> entry : businessHour.entrySet()) {
                         String timeWindow = entry.getValue();
                         if (timeWindow != null && !timeWindow.equals("") && timeWindow.indexOf("-") != -1) {
                             int startHour = Integer.parseInt(timeWindow.substring(0, timeWindow.indexOf("-")));
                             int endHour = Integer.parseInt(timeWindow.substring(timeWindow.indexOf("-") + 1));
                             String dayIndex = dayMapPgsql.get(entry.getKey());
                             if (!firstTime) {
                                 queryStringBuilder.append(" OR ");
                             }
                             // EXTRACT(DOW ...) numbers days from 0 for Sunday to 6 for Saturday,
                             // matching dayMapPgsql.
                             queryStringBuilder.append("(EXTRACT(DOW FROM  ").append(timeField);

                             queryStringBuilder.append(") = ");
                             queryStringBuilder.append(dayIndex);
                             queryStringBuilder.append(" AND ");
                             queryStringBuilder.append("EXTRACT(HOUR FROM ").append(timeField).append(" ) ").append(" >= ").append(startHour);
                             
                             if (endHour != ENDHOUR) {
                                 queryStringBuilder.append(" AND ");
                                 queryStringBuilder.append("EXTRACT(HOUR FROM ").append(timeField).append(" ) ").append(" < ").append(endHour);
                                 
                             }
                             queryStringBuilder.append(")");
                             firstTime = false;
                         }
                     }
                     queryStringBuilder.append(")");
                 }
             }
         } catch (Exception e) {
             e.printStackTrace();
         }
         OpManagerLogger.printLog( 4, "The queryString is::  "+queryStringBuilder.toString());
         return queryStringBuilder.toString();
     }


     /**
      * Fills both maps with all seven days, and calling it again only rewrites the same values.
      * The MSSQL numbers run from 1 for Sunday to 7 for Saturday, as DATEPART(dw) gives when
      * Sunday is the first day of the week, and the PostgreSQL numbers run from 0 to 6, as
      * EXTRACT(DOW) gives.
      */
     public static void initializeDayMap() { 
         dayMapMsSql.put("monday", "2");
         dayMapMsSql.put("tuesday", "3");
         dayMapMsSql.put("wednesday", "4");
         dayMapMsSql.put("thursday", "5");
         dayMapMsSql.put("friday", "6");
         dayMapMsSql.put("saturday", "7");
         dayMapMsSql.put("sunday", "1");
         dayMapPgsql.put("sunday", "0");
         dayMapPgsql.put("monday", "1");
         dayMapPgsql.put("tuesday", "2");
         dayMapPgsql.put("wednesday", "3");
         dayMapPgsql.put("thursday", "4");
         dayMapPgsql.put("friday", "5");
         dayMapPgsql.put("saturday", "6");
     }
}
