package com.adventnet.me.opmanager.service.tpiservice.opmimplementation.dao;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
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
 * notification profiles and workflows send to (TPIChannelReference, product "SLACK").
 */
public class SlackDao
{
    private static SlackDao handle = null;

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
            DeleteQuery delete = new DeleteQueryImpl("SlackSelectedChannels");
            DataAccess.delete(delete);
        }
        catch (Exception e)
        {
            e.printStackTrace();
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
            if (channels == null || channels.isEmpty())
            {
                return;
            }
            DataObject dataObject = DataAccess.constructDataObject();
            for (SlackChannel channel : channels)
            {
                Row row = new Row("SlackSelectedChannels");
                row.set("CHANNELID", channel.getId());
                row.set("CHANNELNAME", channel.getName());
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
        TPIModelList<SlackChannel> channels = new TPIModelList<SlackChannel>();
        try
        {
            SelectQuery sq = new SelectQueryImpl(new Table("SlackSelectedChannels"));
            sq.addSelectColumn(new Column("SlackSelectedChannels", "*"));
            DataObject obj = DataAccess.get(sq);
            Iterator<Row> rows = obj.getRows("SlackSelectedChannels");
            while (rows.hasNext())
            {
                Row row = rows.next();
                SlackChannel channel = new SlackChannel();
                channel.setId((String) row.get("CHANNELID"));
                channel.setName((String) row.get("CHANNELNAME"));
                channel.setIs_private(Boolean.TRUE.equals(row.get("ISPRIVATE")));
                channels.add(channel);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new TPIException(TPIConstants.SLACK_ERROR_CODES.get("fetch_channels_failed"), 7010);
        }
        return channels;
    }

    /**
     * The channel ids that notification profiles send Slack messages to.
     */
    public List<String> getChannelIDsFromNPTable() throws TPIException
    {
        return getReferencedChannels("SLACK", "NOTIFICATIONPROFILE");
    }

    /**
     * The channel ids that workflow tasks send Slack messages to.
     */
    public List<String> getChannelIDsFromWorkflow() throws TPIException
    {
        return getReferencedChannels("SLACK", "WORKFLOW");
    }

    /**
     * Channel ids of TPIChannelReference for the product; a null source reads every source.
     */
    static List<String> getReferencedChannels(String productName, String source) throws TPIException
    {
        List<String> ids = new ArrayList<String>();
        try
        {
            SelectQuery sq = new SelectQueryImpl(new Table("TPIChannelReference"));
            sq.addSelectColumn(new Column("TPIChannelReference", "*"));
            Criteria criteria = new Criteria(new Column("TPIChannelReference", "PRODUCTNAME"), productName, 0);
            if (source != null)
            {
                criteria = criteria.and(new Criteria(new Column("TPIChannelReference", "SOURCE"), source, 0));
            }
            sq.setCriteria(criteria);
            DataObject obj = DataAccess.get(sq);
            Iterator<Row> rows = obj.getRows("TPIChannelReference");
            while (rows.hasNext())
            {
                String id = (String) rows.next().get("CHANNELID");
                if (id != null && !ids.contains(id))
                {
                    ids.add(id);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new TPIException(TPIConstants.TPI_ERROR_CODES.get("common_db_error"), 6020);
        }
        return ids;
    }
}
