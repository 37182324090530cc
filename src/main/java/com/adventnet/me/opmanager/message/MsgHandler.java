package com.adventnet.me.opmanager.message;

import com.adventnet.me.opmanager.message.cache.MessageCache;
import com.adventnet.me.opmanager.message.cache.beans.MsgContent;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * The product specific handling of the messages of the messaging framework: decides whether a
 * message is shown and fills its text, and records that a user closed a message on a page.
 */
public abstract class MsgHandler {

    /** The MsgContentUserStatus status of a message the user closed. */
    public static final int MSG_CLOSED = 0;

    /**
     * Fills or changes the message for this showing; true shows it, false suppresses it. dataMap
     * carries values between the messages of one page.
     */
    public abstract boolean modifyMsgProperty(MsgContent msg, Map<String, Object> dataMap, HttpServletRequest request) throws Exception;

    /** Records that the user closed the message on the page, so it is not shown to them there again. */
    public void closeMessage(Long userId, String pageName, Long msgId, HttpServletRequest request) {
        // Both userId and msgId are needed to key the row.
        if (msgId == null || userId == null) {
            return;
        }
        try {
            // A message id that is not in MsgContent records nothing.
            MsgContent msg = MessageCache.getInstance().getMsgContent(msgId);
            if (msg == null) {
                return;
            }
            Criteria crit = new Criteria(new Column("MsgContentUserStatus", "MSG_CONTENT_ID"), msgId, QueryConstants.EQUAL)
                    .and(new Criteria(new Column("MsgContentUserStatus", "USER_ID"), userId, QueryConstants.EQUAL))
                    .and(new Criteria(new Column("MsgContentUserStatus", "PAGE_ID"), pageName, QueryConstants.EQUAL));
            DataObject dobj = DataAccess.get("MsgContentUserStatus", crit);
            Row row = dobj.getRow("MsgContentUserStatus");
            // The table holds one row per message, user and page. The first close inserts it; a
            // later close only sets the status back to closed and keeps the display count.
            if (row == null) {
                DataObject newDO = new WritableDataObject();
                row = new Row("MsgContentUserStatus");
                row.set("MSG_CONTENT_ID", msgId);
                row.set("USER_ID", userId);
                row.set("PAGE_ID", pageName);
                row.set("MSG_STATUS", Integer.valueOf(MSG_CLOSED));
                row.set("MSG_DISPLAY_COUNT", Integer.valueOf(0));
                newDO.addRow(row);
                DataAccess.add(newDO);
            } else {
                row.set("MSG_STATUS", Integer.valueOf(MSG_CLOSED));
                dobj.updateRow(row);
                DataAccess.update(dobj);
            }
        } catch (Exception e) {
            // Failures are logged and not thrown, so the caller cannot tell whether the close was
            // stored.
            OpManagerLogger.printErr(1, "MsgHandler.closeMessage :: " + userId + "::" + pageName + "::" + msgId, e);
        }
    }
}
