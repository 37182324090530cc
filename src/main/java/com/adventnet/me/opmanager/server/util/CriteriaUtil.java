/*
 * Reads rule mappings from the CriteriaOptions table and answers lookups between tasks, alarm
 * codes and rule IDs. The constructor registers three parameterized queries with NmsUtil.relapi,
 * then loads every row into a cached map of task to (alarm code to rule ID). getRulesList(task)
 * and getRuleID read that map, and updateRules reloads it. The loading methods also record rule ID
 * to alarm code pairs in a second map that getAlarmCode reads, so getAlarmCode only knows rule IDs
 * seen by an earlier load. Device-specific lists are queried fresh on each call and not cached,
 * while the alarm-code parsing, rule matching and day-flag helpers need no database.
 */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.management.transaction.PreparedStatementWrapper;
import com.adventnet.me.opmanager.server.availability.AvailabilityReportConstants;
import com.adventnet.nms.util.NmsUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Instances normally come from getInstance, but the constructor is public, and each construction
 * re-registers the queries and overwrites the shared statement IDs.
 */
public class CriteriaUtil
{
    /**
     * Created lazily inside getInstance, which holds the class lock.
     */
    private static CriteriaUtil criteriaUtil = null;
    /**
     * Task name to a Properties of alarm code to rule ID text, as built by getRulesList().
     * updateRules replaces it as a whole.
     */
    private Properties criteriaProp = null;
    /**
     * Rule ID text to alarm code, filled by the loading methods and never cleared. Entries from
     * earlier loads stay, and a later row with the same rule ID overwrites the earlier one.
     */
    private Properties ruleIdProp = new Properties();
    /**
     * IDs returned by getPreparedStatementID in initialize and passed later to
     * fetchPreparedStatement. They stay 0 until the first instance is built.
     */
    private static int prepareStmtForGetAllServicesForAlarmCodeFromDev = 0;
    private static int prepareStmtForGetAllServicesForAlarmCode = 0;
    private static int prepareStmtToGetDuplicatedServices = 0;

    public CriteriaUtil()
    {
        // The queries must be registered before anything fetches them by ID, so this runs first;
        // the rule cache is then filled once.
        this.initialize();
        this.criteriaProp = this.getRulesList();
    }

    public static synchronized CriteriaUtil getInstance()
    {
        if (CriteriaUtil.criteriaUtil == null)
        {
            CriteriaUtil.criteriaUtil = new CriteriaUtil();
        }
        return CriteriaUtil.criteriaUtil;
    }

    private void initialize()
    {
        // Joins each device's NT services to their definitions and keeps NTSERVICES rows whose
        // alarm code is the definition ID as text. Its only parameter is the device's MO ID.
        final String sqlStringForGetAllServicesForAlarmCodeFromDev = "select co.RULEID,co.TASK,co.ALARMCODE from CriteriaOptions co,NTServices nts,ntServicesDefinition ntd where ntd.ID=nts.ntServiceID and co.ALARMCODE=(CAST(ntd.ID AS VARCHAR)) and co.task ='"
                + "NTSERVICES" + "' and nts.deviceMoid=?";
        CriteriaUtil.prepareStmtForGetAllServicesForAlarmCodeFromDev = NmsUtil.relapi
                .getPreparedStatementID(sqlStringForGetAllServicesForAlarmCodeFromDev);

        // Every NTSERVICES row, with no parameters.
        final String sqlStringForGetAllServicesForAlarmCode = "select RULEID,TASK,ALARMCODE from CriteriaOptions where task ='"
                + "NTSERVICES" + "'";
        CriteriaUtil.prepareStmtForGetAllServicesForAlarmCode = NmsUtil.relapi
                .getPreparedStatementID(sqlStringForGetAllServicesForAlarmCode);

        // Rows for NTSERVICES alarm codes that occur in more than one NTSERVICES row, sorted by
        // alarm code and then rule ID descending. That sort fixes the list order in
        // getDuplicatesInCriteriaOptions.
        final String sqlStringToGetDuplicatedServices = "select ALARMCODE,RULEID FROM CriteriaOptions co WHERE co.task='"
                + "NTSERVICES"
                + "' and co.ALARMCODE in (select alarmcode FROM CriteriaOptions where task='"
                + "NTSERVICES" + "' group by alarmcode,task having count(*)>1) order by alarmcode,ruleid desc";
        CriteriaUtil.prepareStmtToGetDuplicatedServices = NmsUtil.relapi
                .getPreparedStatementID(sqlStringToGetDuplicatedServices);
    }

    /**
     * Updates Rules List from Database
     */
    public void updateRules()
    {
        // If the query fails, the returned map may be empty or partial, and it still replaces the
        // cache.
        this.criteriaProp = this.getRulesList();
    }

    /**
     * Returns Rules List from Database
     */
    public Properties getRulesList()
    {
        Statement stmt = null;
        ResultSet rs = null;
        final Properties retProp = new Properties();
        try
        {
            stmt = NmsUtil.relapi.getConnectionPool().getConnection().createStatement();
            final String query = "select RULEID,TASK,ALARMCODE from CriteriaOptions";

            rs = stmt.executeQuery(query);

            Properties p = null;
            // Groups rows by task: the first row of a task creates its inner map, and a repeated
            // alarm code in one task keeps the last row's rule ID. Rows (PING, A1, 5) and (PING,
            // A2, 7) give PING -> {A1=5, A2=7}, and ruleIdProp gains 5=A1 and 7=A2.
            while (rs.next())
            {
                p = (Properties) retProp.get(rs.getString("TASK"));
                if (p == null)
                {
                    p = new Properties();
                    retProp.put(rs.getString("TASK"), p);
                }
                p = (Properties) retProp.get(rs.getString("TASK"));
                p.put(rs.getString("ALARMCODE"), rs.getLong("RULEID") + "");
                this.ruleIdProp.setProperty(rs.getLong("RULEID") + "", rs.getString("ALARMCODE"));

                retProp.put(rs.getString("TASK"), p);
            }
        }
        catch (final Exception e)
        {
            // Errors are only printed, and the rows read before the failure are still returned.
            e.printStackTrace();
        }
        finally
        {
            try
            {
                if (stmt != null)
                {
                    stmt.close();
                }
                if (rs != null)
                {
                    rs.close();
                }
            }
            catch (final Exception ex)
            {
                //ignore
            }
        }
        return retProp;
    }

    public Properties getServiceRulesList(final String devName)
    {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // Matches services whose target name is the device to managed objects of the same name,
        // and takes the rules whose alarm code equals the object type.
        final String query = "select co.RULEID,co.TASK,co.ALARMCODE from CriteriaOptions co,InetService inet,ManagedObject mo where inet.name=mo.name and co.ALARMCODE=mo.type and inet.targetname=?";
        final Properties retProp = new Properties();
        try
        {
            stmt = NmsUtil.relapi.getConnectionPool().getConnection().prepareStatement(query);
            stmt.setString(1, devName);

            rs = stmt.executeQuery();

            Properties p = null;
            // Same grouping as getRulesList, task to (alarm code to rule ID); each pair is also
            // added to ruleIdProp.
            while (rs.next())
            {
                p = (Properties) retProp.get(rs.getString("TASK"));
                if (p == null)
                {
                    p = new Properties();
                    retProp.put(rs.getString("TASK"), p);
                }
                p.put(rs.getString("ALARMCODE"), rs.getLong("RULEID") + "");
                this.ruleIdProp.setProperty(rs.getLong("RULEID") + "", rs.getString("ALARMCODE"));

                retProp.put(rs.getString("TASK"), p);
            }
        }
        catch (final Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                if (stmt != null)
                {
                    stmt.close();
                }
                if (rs != null)
                {
                    rs.close();
                }
            }
            catch (final Exception ex)
            {
                ex.printStackTrace();
            }
        }
        return retProp;
    }

    // Fetch all the (RULEIDS, ALARMCODES) associated with the Device

    public Properties getNTRulesList(final String devName)
    {
        ResultSet rs = null;
        // Borrows the statement registered in initialize. The finally block hands it back, so it
        // returns to the pool even when the query fails.
        final PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(CriteriaUtil.prepareStmtForGetAllServicesForAlarmCodeFromDev);
        final Properties retProp = new Properties();
        // The device name is turned into its MO ID, which is the query's only parameter.
        final long devMoid = MODBUtil.getInstance().getMoID(devName);
        try
        {
            final PreparedStatement preparedStmt = ps.getPreparedStatement();
            preparedStmt.setLong(1, devMoid);

            rs = NmsUtil.relapi.executeQuery(preparedStmt);

            Properties p = null;
            String ruleID = "";
            String task = "";
            String alarmCode = "";
            // Unlike getRulesList, the inner map here is keyed by rule ID with the alarm code as
            // value, e.g. NTSERVICES -> {12=34}. Two rules for one alarm code therefore both
            // survive.
            while (rs.next())
            {
                ruleID = rs.getString("RULEID");
                task = rs.getString("TASK");
                alarmCode = rs.getString("ALARMCODE");
                p = (Properties) retProp.get(task);
                if (p == null)
                {
                    p = new Properties();
                    retProp.put(task, p);
                }
                p.put(ruleID, alarmCode);
                this.ruleIdProp.setProperty(ruleID, alarmCode);

                retProp.put(task, p);
            }
        }
        catch (final Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                if (rs != null)
                {
                    rs.close();
                }
            }
            catch (final Exception ex)
            {
                //ignore
            }
            NmsUtil.relapi.returnPreparedStatement(ps);
        }
        return retProp;
    }

    // Fetch all the (RULEIDS, ALARMCODES) 
    public Properties getAllNTRulesList()
    {
        ResultSet rs = null;
        // Builds a flat map of rule ID to alarm code for every NTSERVICES rule. It is not grouped
        // by task and is not added to ruleIdProp.
        final PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(CriteriaUtil.prepareStmtForGetAllServicesForAlarmCode);
        final Properties retProp = new Properties();
        try
        {
            final PreparedStatement preparedStmt = ps.getPreparedStatement();
            rs = NmsUtil.relapi.executeQuery(preparedStmt);

            String ruleID = "";
            String alarmCode = "";
            while (rs.next())
            {
                ruleID = rs.getString("RULEID");
                alarmCode = rs.getString("ALARMCODE");
                retProp.put(ruleID, alarmCode);
            }
        }
        catch (final Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                if (rs != null)
                {
                    rs.close();
                }
            }
            catch (final Exception ex)
            {
                //ignore
            }
            NmsUtil.relapi.returnPreparedStatement(ps);
        }
        return retProp;
    }

    public Map<String, ArrayList<String>> getDuplicatesInCriteriaOptions()
    {
        ResultSet rs = null;
        // Maps each duplicated alarm code to its rule IDs in the order the query returns them,
        // highest rule ID first. Alarm codes with a single rule are absent.
        final PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(CriteriaUtil.prepareStmtToGetDuplicatedServices);
        final Map<String, ArrayList<String>> toRet = new HashMap<String, ArrayList<String>>();
        try
        {
            final PreparedStatement preparedStmt = ps.getPreparedStatement();
            rs = NmsUtil.relapi.executeQuery(preparedStmt);

            String ruleID = "";
            String alarmCode = "";
            while (rs.next())
            {
                alarmCode = rs.getString("ALARMCODE");
                ruleID = rs.getString("RULEID");
                // The list is put back after every row, which also stores a newly created one.
                // Rows (A, 9) then (A, 4) give A -> [9, 4].
                ArrayList<String> alarVsRulesList = toRet.get(alarmCode);
                if (alarVsRulesList == null)
                {
                    alarVsRulesList = new ArrayList<String>();
                }
                alarVsRulesList.add(ruleID);
                toRet.put(alarmCode, alarVsRulesList);
            }
        }
        catch (final Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                if (rs != null)
                {
                    rs.close();
                }
            }
            catch (final Exception ex)
            {
                //ignore
            }
            NmsUtil.relapi.returnPreparedStatement(ps);
        }
        return toRet;
    }

    public String getAlarmCode(final String ruleid)
    {
        // Null for rule IDs that no loading method has seen yet.
        return this.ruleIdProp.getProperty(ruleid);
    }

    /**
     * Returns Rule List based on task..
     */
    public Properties getRulesList(final String task)
    {
        // The cached rules for a task, or null when the task had no rows at the last load.
        return (Properties) this.criteriaProp.get(task);
    }

    public Properties getServiceRulesList(final String task, final String devName)
    {
        // Runs the device query on every call. The result is null when the device has no rules for
        // that task.
        final Properties criteriaServProp = this.getServiceRulesList(devName);
        return (Properties) criteriaServProp.get(task);
    }

    public Properties getNTRulesList(final String task, final String devName)
    {
        // Runs the device query on every call. The inner map is keyed by rule ID, and the result
        // is null when the task has no rows for the device.
        final Properties criteriaNTProp = this.getNTRulesList(devName);
        return (Properties) criteriaNTProp.get(task);
    }

    /**
     * Returns RuleId for given AlarmCode and Task.
     */
    public String getRuleID(final String alarmCode, final String task)
    {
        // A task absent from the cache leaves p null, and the next line then throws
        // NullPointerException.
        final Properties p = (Properties) this.criteriaProp.get(task);
        return p.getProperty(alarmCode);
    }

    /**
     * Converts the Whole Alarm Code to String Vector
     */
    public Vector getAlarmCodeAsVector(final String ac, final String seperator)
    {
        final Vector v = new Vector();
        // Tokens are always split on commas, and seperator only chooses which part of each token
        // is kept. For "=" the text before the first "=" is kept, so "cpu=90,mem=80" gives [cpu,
        // mem]; a token with no "=" throws StringIndexOutOfBoundsException.
        final StringTokenizer stk = new StringTokenizer(ac, ",");
        String tempStr = null;
        while (stk.hasMoreElements())
        {
            tempStr = (String) stk.nextElement();
            if (tempStr.equals(""))
            {
                continue;
            }
            if (seperator.equals("="))
            {
                v.addElement(tempStr.substring(0, tempStr.indexOf(seperator)));
            }
            else if (seperator.equals("Trap-"))
            {
                // 5 is the length of "Trap-", so the text after its last occurrence is kept:
                // "x-Trap-12" gives "12".
                v.addElement(tempStr.substring(tempStr.lastIndexOf(seperator) + 5, tempStr.length()));
            }
            else if (ac.startsWith("WINNT-SERVICE") || ac.startsWith("SERVICE"))
            {
                // The whole ac string, not the token, picks this branch. Service codes keep the
                // text after the first separator, so with "_" the token "SERVICE_A_B" gives "A_B".
                v.addElement(tempStr.substring(tempStr.indexOf(seperator) + 1, tempStr.length()));
            }
            else
            {
                // Other codes keep the text after the last separator, so "DISK_A_B" gives "B". A
                // token without the separator is kept whole, since -1 + 1 is 0.
                v.addElement(tempStr.substring(tempStr.lastIndexOf(seperator) + 1, tempStr.length()));
            }
        }
        return v;
    }

    public boolean checkStatusPollAndNotify(final String alarmCode, final String rule)
    {
        boolean flag = false;
        final String type = "STATUSPOLL";
        // The rule ID is looked up in the STATUSPOLL task of the cached rules.
        final String ruleId = this.getRuleID(alarmCode, type);
        // A missing rule ID throws NullPointerException here. The rule string is then split on
        // every non-digit character and each whole rule ID is compared, so rule ID "1" does not
        // match "12".
        if (rule.contains(ruleId))
        {
            for (final String token : rule.split("\\D+"))
            {
                if (token.equals(ruleId))
                {
                    flag = true;
                }
            }
        }
        return flag;

    }

    public boolean checkVirtualDeviceRuleAndNotify(final String alertEntity, final Vector eventTypeVec)
    {
        // A null vector gives false, and so does an empty one, through the loop below.
        if (eventTypeVec == null)
        {
            return Boolean.FALSE;
        }
        final int count = eventTypeVec.size();
        // The first matching entry returns true. Event type "2" matches only the exact entity
        // "VMware". Type "1" matches entities containing THRESHOLD together with VMware, HyperV or
        // Xen, e.g. "VMware_THRESHOLD".
        for (int i = 0; i < count; i++)
        {
            final String eventType = eventTypeVec.get(i).toString();
            if (eventType.equals("2"))
            {
                if (alertEntity.equals("VMware"))
                {
                    return Boolean.TRUE;
                }
            }
            else if (eventType.equals("1"))
            {
                if (alertEntity.indexOf("THRESHOLD") != -1)
                {
                    if ((alertEntity.indexOf("VMware") != -1) || (alertEntity.indexOf("HyperV") != -1) || (alertEntity.indexOf("Xen") != -1))
                    {
                        return Boolean.TRUE;
                    }
                }
            }
        }
        return Boolean.FALSE;
    }

    public Boolean[] getDaysArr(final String[] daysSelected)
    {
        // Entry i is true unless checkStrInArray returns -1 for DAYS_VALUES[i], so there is one
        // flag per DAYS_VALUES entry, in that order.
        final Boolean[] newArray = new Boolean[AvailabilityReportConstants.DAYS_VALUES.length];
        for (int i = 0; i < AvailabilityReportConstants.DAYS_VALUES.length; i++)
        {
            newArray[i] = OpManagerUtil.getInstance().checkStrInArray(daysSelected, AvailabilityReportConstants.DAYS_VALUES[i]) != -1;
        }
        return newArray;
    }
}
