package com.calvodex.opmanager;

import com.adventnet.mfw.message.MessageFilter;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.OperationInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Lets through only the data model messages that touch one of the watched tables, whether as a
 * table of the message's data object, one of its table names or one of its bulk table names.
 */
public class OpManagerMessageFilter implements MessageFilter {

    private List<String> tableList = new ArrayList<String>();

    public void setTableList(List tableList) {
        // Copied, so later changes to the caller's list do not reach the filter. A null list
        // leaves the filter empty, and every message is then refused.
        this.tableList = tableList != null ? new ArrayList<String>(tableList) : new ArrayList<String>();
    }

    @Override
    public boolean accept(Object message) {
        if (!(message instanceof OperationInfo)) {
            return false;
        }
        try {
            OperationInfo opInf = (OperationInfo) message;
            DataObject dobj = opInf.getDataObject();
            // A message passes on the first of the three name sets that holds a watched table; a
            // null data object is skipped. Any error refuses the message.
            return (dobj != null && matches(dobj.getTableNames())) || matches(opInf.getTableNames()) || matches(opInf.getBulkTableNames());
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    private boolean matches(Collection names) {
        if (names == null) {
            return false;
        }
        for (String table : tableList) {
            if (names.contains(table)) {
                return true;
            }
        }
        return false;
    }
}
