/*
 * Keeps the Slack channels picked for notifications as rows of SlackSelectedChannels and reads
 * back which channel ids notification profiles and workflow tasks still reference. Writes and
 * reads of the selection print the cause of a failure and rethrow it as a TPIException with code
 * 7010 and a message keyed by the operation. The reference lookups run raw SQL through
 * OpManagerDBUtil.selectRows with bound parameters and share getReferencedChannels, which returns
 * distinct ids in the order first seen.
 */
package com.adventnet.me.opmanager.service.tpiservice.opmimplementation.dao;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.service.tpiservice.constants.TPIConstants;
import com.adventnet.me.opmanager.service.tpiservice.exception.TPIException;
import com.adventnet.me.opmanager.service.tpiservice.model.TPIModelList;
import com.adventnet.me.opmanager.service.tpiservice.model.slack.SlackChannel;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Slack channels chosen for notifications (SlackSelectedChannels), and the channels that
 * notification profiles and workflows send to (in their settings).
 */
public class SlackDao
{
    /**
     * Lazily created shared instance, filled in by getInstance.
     */
    private static SlackDao handle = null;

    /**
     * The check is repeated inside the lock so that a thread that waited reuses the instance
     * already made.
     */
    public static SlackDao getInstance()
    {
        if (handle == null)
        {
            synchronized (SlackDao.class)
            {
                handle = (handle == null) ? new SlackDao() : handle;
            }
        }
        return handle;
    }

    public void removeSelectedChannels() throws TPIException
    {
        try
        {
            // No criteria, so every selected channel is removed.
            DeleteQuery delete = new DeleteQueryImpl("SlackSelectedChannels");
            DataAccess.delete(delete);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // The caller gets the update_channels_failed message with code 7010, and the original
            // exception is only printed.
            throw new TPIException(TPIConstants.SLACK_ERROR_CODES.get("update_channels_failed"), 7010);
        }
    }

    /**
     * Adds every channel of the list; a channel id already stored makes the whole add fail.
     */
    public void populateSlackSelectedChannels(TPIModelList<SlackChannel> channels) throws TPIException
    {
        try
        {
            // A null or empty list neither adds rows nor touches the table.
            if (channels == null || channels.isEmpty())
            {
                return;
            }
            // All rows are collected in one DataObject and written by a single DataAccess.add
            // call.
            DataObject dataObject = DataAccess.constructDataObject();
            for (SlackChannel channel : channels)
            {
                Row row = new Row("SlackSelectedChannels");
                row.set("CHANNELID", channel.getId());
                row.set("CHANNELNAME", channel.getName());
                // Stored as returned by getIs_private. When read back, only Boolean.TRUE counts as
                // private.
                row.set("ISPRIVATE", channel.getIs_private());
                dataObject.addRow(row);
            }
            DataAccess.add(dataObject);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new TPIException(TPIConstants.SLACK_ERROR_CODES.get("update_channels_failed"), 7010);
        }
    }

    public TPIModelList<SlackChannel> getAllSelectedSlackChannels() throws TPIException
    {
        // Created before the try, so an empty table yields an empty list, never null.
        TPIModelList<SlackChannel> channels = new TPIModelList<SlackChannel>();
        try
        {
            SelectQuery sq = new SelectQueryImpl(new Table("SlackSelectedChannels"));
            // Selects every column with no criteria, so all selected channels are returned.
            sq.addSelectColumn(new Column("SlackSelectedChannels", "*"));
            DataObject obj = DataAccess.get(sq);
            Iterator<Row> rows = obj.getRows("SlackSelectedChannels");
            while (rows.hasNext())
            {
                Row row = rows.next();
                SlackChannel channel = new SlackChannel();
                channel.setId((String) row.get("CHANNELID"));
                channel.setName((String) row.get("CHANNELNAME"));
                // A null or non-Boolean ISPRIVATE reads as false.
                channel.setIs_private(Boolean.TRUE.equals(row.get("ISPRIVATE")));
                channels.add(channel);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Read failures use the fetch_channels_failed message, distinct from the one used by
            // writes.
            throw new TPIException(TPIConstants.SLACK_ERROR_CODES.get("fetch_channels_failed"), 7010);
        }
        return channels;
    }

    /**
     * The profile settings (NotificationProfileProps) of the chat profiles of a product (their
     * productName): the values of the named setting.
     */
    public static final String PROFILE_SETTING = "select r.PROPVALUE from NotificationProfileProps r inner join NotificationProfileProps p on p.PROFILEID=r.PROFILEID"
        + " where p.PROPNAME='productName' and p.PROPVALUE=? and r.PROPNAME=?";

    /**
     * The channel ids that notification profiles send Slack messages to (their receiverid).
     */
    public List<String> getChannelIDsFromNPTable() throws TPIException
    {
        // Profiles whose productName is SLACK contribute the value of their receiverid property.
        // For example, a profile with productName SLACK and receiverid C123 yields C123.
        return getReferencedChannels(PROFILE_SETTING, "SLACK", "receiverid");
    }

    /**
     * The channel ids that workflow tasks send Slack messages to (their slackChannelID).
     */
    public List<String> getChannelIDsFromWorkflow() throws TPIException
    {
        // Task attributes named slackChannelID hold the channel id in ATTRVALUE.
        return getReferencedChannels("select ATTRVALUE from RunBookTaskAttributes where ATTRNAME=?", "slackChannelID");
    }

    /**
     * The distinct values of the first column of the query with the given parameter values.
     */
    public static List<String> getReferencedChannels(String sql, Object... params)
    {
        // Duplicates are removed with List.contains, which keeps first-seen order at a cost that
        // grows with the square of the row count.
        List<String> ids = new ArrayList<String>();
        // Parameters bind to the ? placeholders in order, and only the first column of each row is
        // read.
        for (Object[] row : OpManagerDBUtil.selectRows(sql, params))
        {
            // Null values are skipped, and values are compared as text, so 5 and "5" count as one
            // id.
            if (row[0] != null && !ids.contains(String.valueOf(row[0])))
            {
                ids.add(String.valueOf(row[0]));
            }
        }
        return ids;
    }
}
