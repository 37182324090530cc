package com.adventnet.me.opmanager.message;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Shows and hides the message groups of the messaging framework by their action name (MsgGroup
 * table: ACTION_NAME and MSG_STATUS, true while the group's messages are shown). An action without
 * a group has no message to show.
 */
public class MessageProvider {

    private static MessageProvider messageProvider = null;

    /** Action name to whether its messages are shown, as last read or written. */
    private final Map<String, Boolean> actionStatus = new ConcurrentHashMap<String, Boolean>();

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized MessageProvider getInstance() {
        if (messageProvider == null) {
            messageProvider = new MessageProvider();
        }
        return messageProvider;
    }

    private MessageProvider() {
    }

    /** Whether the messages of the action are shown. */
    public boolean getStatusForAction(String actionName) {
        // ConcurrentHashMap rejects null keys, so a null name must be answered before the map is
        // used.
        if (actionName == null) {
            return false;
        }
        Boolean status = actionStatus.get(actionName);
        // The table is read only for an action not yet in the map. After that, only setStatus
        // changes the answer, so later changes to the table are not seen here.
        if (status == null) {
            // A missing group or an empty MSG_STATUS means hidden, and that answer is cached like
            // any other.
            status = Boolean.FALSE;
            try {
                Row row = getGroupRow(actionName);
                if (row != null && row.get("MSG_STATUS") != null) {
                    // Boolean.valueOf(String) is true only for "true" in any letter case; every
                    // other stored value reads as hidden.
                    status = Boolean.valueOf(String.valueOf(row.get("MSG_STATUS")));
                }
            } catch (Exception e) {
                OpManagerLogger.printErr(1, "MessageProvider.getStatusForAction :: " + actionName, e);
                // A failed read returns false without caching, so the next call reads the table
                // again.
                return false;
            }
            actionStatus.put(actionName, status);
        }
        return status.booleanValue();
    }

    public void hideMessageForAction(String actionName) {
        setStatus(actionName, false);
    }

    public void unhideMessageForAction(String actionName) {
        setStatus(actionName, true);
    }

    /**
     * A null action name is ignored.
     */
    private void setStatus(String actionName, boolean shown) {
        if (actionName == null) {
            return;
        }
        try {
            DataObject dobj = DataAccess.get("MsgGroup", new Criteria(new Column("MsgGroup", "ACTION_NAME"), actionName, QueryConstants.EQUAL));
            Row row = dobj.getRow("MsgGroup");
            if (row == null) {
                // No message group for the action: nothing to show or hide.
                actionStatus.put(actionName, Boolean.FALSE);
                return;
            }
            // The row is written only when the stored value differs. The cache is set either way.
            if (!Boolean.valueOf(shown).equals(Boolean.valueOf(String.valueOf(row.get("MSG_STATUS"))))) {
                row.set("MSG_STATUS", Boolean.valueOf(shown));
                dobj.updateRow(row);
                DataAccess.update(dobj);
                OpManagerLogger.printLog(4, "MessageProvider :: " + (shown ? "shown" : "hidden") + " messages of action " + actionName);
            }
            actionStatus.put(actionName, Boolean.valueOf(shown));
        } catch (Exception e) {
            // On failure the cache keeps its previous value for the action.
            OpManagerLogger.printErr(1, "MessageProvider.setStatus :: " + actionName + "::" + shown, e);
        }
    }

    private Row getGroupRow(String actionName) throws Exception {
        DataObject dobj = DataAccess.get("MsgGroup", new Criteria(new Column("MsgGroup", "ACTION_NAME"), actionName, QueryConstants.EQUAL));
        return dobj.getRow("MsgGroup");
    }
}
