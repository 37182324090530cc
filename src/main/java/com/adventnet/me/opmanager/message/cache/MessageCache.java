/*
 * Loads messages from the MsgContent table one id at a time on first request and keeps them in a
 * map held by one lazily created instance. Every successful lookup hands back a clone, so a
 * handler that changes a copy's title or text leaves the cached message as it was read.
 */
package com.adventnet.me.opmanager.message.cache;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.message.cache.beans.MsgContent;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The messages of the messaging framework (MsgContent table), read on first use and kept by id.
 */
public class MessageCache {

    private static MessageCache messageCache = null;

    /**
     * Filled only by getMsgContent and never pruned by this class, so a row changed after its
     * first read keeps its cached text.
     */
    private final Map<Long, MsgContent> messages = new ConcurrentHashMap<Long, MsgContent>();

    public static synchronized MessageCache getInstance() {
        if (messageCache == null) {
            messageCache = new MessageCache();
        }
        return messageCache;
    }

    private MessageCache() {
    }

    /** A copy of the message with this id, or null when there is no such message. */
    public MsgContent getMsgContent(Long msgId) {
        if (msgId == null) {
            return null;
        }
        MsgContent msg = messages.get(msgId);
        if (msg == null) {
            try {
                DataObject dobj = DataAccess.get("MsgContent", new Criteria(new Column("MsgContent", "MSG_CONTENT_ID"), msgId, QueryConstants.EQUAL));
                Row row = dobj.getRow("MsgContent");
                // A missing row is not cached, so each later request for that id queries the table
                // again.
                if (row == null) {
                    return null;
                }
                msg = new MsgContent(msgId, (String) row.get("MSG_NAME"), (String) row.get("MSG_TITLE"), (String) row.get("MSG_CONTENT"));
                messages.put(msgId, msg);
            } catch (Exception e) {
                OpManagerLogger.printErr(1, "MessageCache.getMsgContent :: " + msgId, e);
                return null;
            }
        }
        // A shallow clone is enough here because the fields are a Long and immutable strings.
        return msg.clone();
    }
}
