/*
 * Reads and writes two tables through the persistence DataAccess API: the Jira field choices of
 * each notification profile, and the issue recorded for each alarm occurrence. Field rows are
 * replaced as a set by addDFFieldsInDB and read back by getDFFieldsFromDB and getCloseStatus. An
 * issue row is added once per alarm, then found by profile, entity and create time to learn its
 * issue id or close time, and updated in place when the issue closes, reopens or is replaced.
 * Every instance method catches its failures and logs or prints them, while the static lookups
 * pass DataAccessException on to the caller.
 */
package com.adventnet.me.opmanager.service.tpiservice.opmimplementation.dao;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.service.tpiservice.model.jira.JiraIssue;
import com.adventnet.me.opmanager.service.tpiservice.model.jira.JiraIssueResponse;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The Jira fields chosen in each notification profile (JiraDynamicFields, one row per "JOP_"
 * property of the profile) and the issue raised for each alarm occurrence (JiraIssueDetails,
 * keyed by profile, alarm entity and alarm create time, with the close time once the alarm
 * cleared).
 */
public class JiraDao
{
    /**
     * Uses the same error logger name that OPMCommonConfHandler reports.
     */
    private static final Logger TPILOGERR = Logger.getLogger("com.adventnet.opmanager.tpilogerr");

    private static JiraDao handle = null;

    /**
     * Creates the shared instance on the first call; the second check inside the lock stops a
     * thread that passed the outer check from building another instance.
     */
    public static JiraDao getInstance()
    {
        if (handle == null)
        {
            synchronized (JiraDao.class)
            {
                handle = (handle == null) ? new JiraDao() : handle;
            }
        }
        return handle;
    }

    /**
     * Looks the profile id up under three spellings, in the order profileId, profileID, PROFILEID,
     * and returns null if none is present.
     */
    private static String getProfileId(Properties props)
    {
        String id = props.getProperty("profileId");
        if (id == null)
        {
            id = props.getProperty("profileID");
        }
        if (id == null)
        {
            id = props.getProperty("PROFILEID");
        }
        return id;
    }

    /**
     * Replaces the profile's stored fields with its "JOP_" properties (without the prefix).
     */
    public void addDFFieldsInDB(Properties notifProp)
    {
        String profileId = getProfileId(notifProp);
        // Without a profile id, nothing is deleted or stored.
        if (profileId == null)
        {
            return;
        }
        try
        {
            // Old rows go first, so a profile whose new properties hold no JOP_ key ends with no
            // stored fields; a failed delete is only printed, and the adds still run.
            deleteDFFieldsInDB(profileId);
            DataObject dataObject = DataAccess.constructDataObject();
            boolean hasRows = false;
            // propertyNames includes names from the Properties defaults as well.
            Enumeration names = notifProp.propertyNames();
            while (names.hasMoreElements())
            {
                String name = (String) names.nextElement();
                // A length over four excludes the bare prefix, so every stored name is non-empty;
                // for example, "JOP_Priority" is stored as FIELDNAME "Priority".
                if (name.length() > 4 && name.startsWith("JOP_"))
                {
                    Row row = new Row("JiraDynamicFields");
                    row.set("PROFILEID", profileId);
                    row.set("FIELDNAME", name.substring(4));
                    row.set("FIELDVALUE", notifProp.getProperty(name));
                    dataObject.addRow(row);
                    hasRows = true;
                }
            }
            // The add runs only when at least one row was built, so an empty data object is never
            // written.
            if (hasRows)
            {
                DataAccess.add(dataObject);
            }
        }
        catch (Exception e)
        {
            // Failures are logged at INFO level and not rethrown, so the caller gets no sign that
            // the fields were not saved.
            TPILOGERR.log(Level.INFO, "JIRA :: Unable to store the fields of profile " + profileId + " " + e.getMessage());
        }
    }

    /**
     * Deletes every field row of the profile in one call; errors are printed, not thrown.
     */
    public void deleteDFFieldsInDB(String profileId)
    {
        try
        {
            DataAccess.delete(new Criteria(new Column("JiraDynamicFields", "PROFILEID"), profileId, QueryConstants.EQUAL));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * The profile's field rows (PROFILEID, FIELDNAME, FIELDVALUE); empty when none or on error.
     */
    public Iterator<Row> getDFFieldsFromDB(String profileId)
    {
        try
        {
            // Fetches all field rows of the profile at once, and the returned iterator walks that
            // fetched data object.
            DataObject obj = DataAccess.get("JiraDynamicFields", new Criteria(new Column("JiraDynamicFields", "PROFILEID"), profileId, QueryConstants.EQUAL));
            return obj.getRows("JiraDynamicFields");
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // On any failure an empty iterator comes back, which callers see the same way as a
            // profile with no fields.
            return Collections.<Row>emptyList().iterator();
        }
    }

    /**
     * Records the issue raised for the alarm that the issue's custom properties name.
     */
    public void addIssueDetailsInDB(JiraIssue issue, JiraIssueResponse response, String profileID)
    {
        try
        {
            DataObject dataObject = DataAccess.constructDataObject();
            Row row = new Row("JiraIssueDetails");
            // Long.valueOf throws on a non-numeric response id; like any failure here, that is
            // only logged, and no row is written.
            row.set("ISSUEID", Long.valueOf(response.getId()));
            row.set("ISSUEKEY", response.getKey());
            row.set("PROFILEID", profileID);
            // Entity and create time come from the issue's opmEntity and opmCreateTime custom
            // properties; together with the profile id, they form the key that the lookups below
            // search by.
            row.set("ENTITY", issue.getCustomProperties().get("opmEntity"));
            row.set("CREATETIME", issue.getCustomProperties().get("opmCreateTime"));
            dataObject.addRow(row);
            DataAccess.add(dataObject);
        }
        catch (Exception e)
        {
            TPILOGERR.log(Level.INFO, "JIRA :: Unable to store the issue " + response.getKey() + " " + e.getMessage());
        }
    }

    /**
     * Matches on profile, entity and create time together; both callers below treat a null row as
     * no recorded issue.
     */
    private static Row getIssueRow(String profileID, String entity, String time) throws DataAccessException
    {
        SelectQuery sq = new SelectQueryImpl(new Table("JiraIssueDetails"));
        // Selects every column, so ISSUEID and CLOSETIME can be read from the same row.
        sq.addSelectColumn(new Column("JiraIssueDetails", "*"));
        sq.setCriteria(new Criteria(new Column("JiraIssueDetails", "PROFILEID"), profileID, QueryConstants.EQUAL)
                .and(new Criteria(new Column("JiraIssueDetails", "ENTITY"), entity, QueryConstants.EQUAL))
                .and(new Criteria(new Column("JiraIssueDetails", "CREATETIME"), time, QueryConstants.EQUAL)));
        DataObject obj = DataAccess.get(sq);
        return obj.getRow("JiraIssueDetails");
    }

    /**
     * The id of the issue raised for this alarm occurrence, or null.
     */
    public static String checkForAvailableinDB(String profileID, String entity, String time) throws DataAccessException
    {
        Row row = getIssueRow(profileID, entity, time);
        // A row whose ISSUEID is null also gives null; otherwise the id is returned as text, so
        // 10234 becomes "10234".
        return row != null && row.get("ISSUEID") != null ? row.get("ISSUEID").toString() : null;
    }

    /**
     * When the alarm's issue was closed (milliseconds), or null while it is open or unknown.
     */
    public static Long getCloseTime(String profileID, String entity, String time) throws DataAccessException
    {
        Row row = getIssueRow(profileID, entity, time);
        // CLOSETIME is read back through its string form, so a stored 86400000 returns as
        // 86400000L; an unparsable value throws NumberFormatException to the caller.
        return row != null && row.get("CLOSETIME") != null ? Long.valueOf(row.get("CLOSETIME").toString()) : null;
    }

    /**
     * The id of the status that closes the profile's issues: the value of its "Status" field, or
     * null when the profile has none.
     */
    public static Long getCloseStatus(String profileID) throws DataAccessException
    {
        // Reads every field row of the profile, and the first one that both matches and parses
        // gives the result.
        DataObject obj = DataAccess.get("JiraDynamicFields", new Criteria(new Column("JiraDynamicFields", "PROFILEID"), profileID, QueryConstants.EQUAL));
        Iterator<Row> rows = obj.getRows("JiraDynamicFields");
        while (rows.hasNext())
        {
            Row row = rows.next();
            String name = (String) row.get("FIELDNAME");
            // Only the part after the first underscore is compared, ignoring case, and a name
            // without an underscore is compared whole; for example, "12_status" and "Status" both
            // match, but "StatusCode" does not.
            if (name != null && name.substring(name.indexOf("_") + 1).equalsIgnoreCase("Status"))
            {
                try
                {
                    // FIELDVALUE must be JSON object text with a value member; for example,
                    // {"value":" 6 "} gives 6 after trimming, and a numeric 6 gives 6 too.
                    JSONObject value = new JSONObject((String) row.get("FIELDVALUE"));
                    return Long.valueOf(String.valueOf(value.get("value")).trim());
                }
                catch (Exception e)
                {
                    // A bad value is logged and the loop goes on, so a later matching row can
                    // still supply the id.
                    TPILOGERR.log(Level.INFO, "JIRA :: Close status of profile " + profileID + " is not a status id");
                }
            }
        }
        // Null when no row matches or none parses.
        return null;
    }

    /**
     * Sets, or with a null close time clears, the close time of the alarm's issue.
     */
    public void updateCloseTimeInDB(String issueId, String time, String entity, String closeTime, String profileID)
    {
        // Unlike the shared lookup, this also requires the issue id to match, so a row already
        // moved to another issue by updateIssueIdInDB is left alone.
        try
        {
            SelectQuery sq = new SelectQueryImpl(new Table("JiraIssueDetails"));
            sq.addSelectColumn(new Column("JiraIssueDetails", "*"));
            // A non-numeric issueId throws here, before any query runs, and the catch below prints
            // it.
            sq.setCriteria(new Criteria(new Column("JiraIssueDetails", "ISSUEID"), Long.valueOf(issueId), QueryConstants.EQUAL)
                    .and(new Criteria(new Column("JiraIssueDetails", "PROFILEID"), profileID, QueryConstants.EQUAL))
                    .and(new Criteria(new Column("JiraIssueDetails", "ENTITY"), entity, QueryConstants.EQUAL))
                    .and(new Criteria(new Column("JiraIssueDetails", "CREATETIME"), time, QueryConstants.EQUAL)));
            DataObject obj = DataAccess.get(sq);
            Row row = obj.getRow("JiraIssueDetails");
            // When no row matches, nothing is written and no error is raised.
            if (row != null)
            {
                // A null closeTime stores null, which getCloseTime then reports as open; a
                // non-numeric one throws, and nothing is updated.
                row.set("CLOSETIME", closeTime != null ? Long.valueOf(closeTime) : null);
                // The change is recorded on the fetched data object and then written back in one
                // update.
                obj.updateRow(row);
                DataAccess.update(obj);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Points the alarm's row at a new issue.
     */
    public void updateIssueIdInDB(String issueId, String time, String entity, String profileID)
    {
        // Finds the row by profile, entity and create time only, whatever issue it pointed to
        // before.
        try
        {
            SelectQuery sq = new SelectQueryImpl(new Table("JiraIssueDetails"));
            sq.addSelectColumn(new Column("JiraIssueDetails", "*"));
            sq.setCriteria(new Criteria(new Column("JiraIssueDetails", "PROFILEID"), profileID, QueryConstants.EQUAL)
                    .and(new Criteria(new Column("JiraIssueDetails", "ENTITY"), entity, QueryConstants.EQUAL))
                    .and(new Criteria(new Column("JiraIssueDetails", "CREATETIME"), time, QueryConstants.EQUAL)));
            DataObject obj = DataAccess.get(sq);
            Row row = obj.getRow("JiraIssueDetails");
            if (row != null)
            {
                row.set("ISSUEID", Long.valueOf(issueId));
                // Clears the close time, so getCloseTime reports the new issue as open.
                row.set("CLOSETIME", null);
                obj.updateRow(row);
                DataAccess.update(obj);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void deleteIssueDetailsInDB(Long issueId)
    {
        try
        {
            // Removes every row holding this issue id, across all profiles and alarms.
            DataAccess.delete(new Criteria(new Column("JiraIssueDetails", "ISSUEID"), issueId, QueryConstants.EQUAL));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
