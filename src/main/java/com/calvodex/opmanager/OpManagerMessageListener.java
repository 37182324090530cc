/*
 * Watches persistence change messages and, when a change touches user, role or API key tables,
 * reloads roles and permissions and the OpManager API cache. The watched table list is fixed once
 * in the static block; when NmsUtil reports server role 2, CommunicationKeys is watched as well.
 * onMessage checks the changed DataObject's tables, the operation's table names and its bulk table
 * names, and any single match triggers the reload. Failures are printed and not passed on to the
 * caller.
 */
package com.calvodex.opmanager;

import com.adventnet.me.itom.framework.usermgmnt.ITOMAAAUtil;
import com.adventnet.me.opmanager.server.util.UserCacheUtil;
import com.adventnet.mfw.message.MessageListener;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.OperationInfo;

import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OpManagerMessageListener implements MessageListener {

    private static final Logger LOGGER = Logger.getLogger("com.adventnet.opmanager");
    private static List userTables = null;

    static {
        if(NmsUtil.getServerRole() == 2) {
            userTables = Arrays.asList(new String[] {"ApiKey", "AaaAuthorizedRole", "User_TZone", "USERTOBUSINESSVIEWMAPPINGS", "USERTOGROUPMAP", "AaaRole","ITOMUserModules","CommunicationKeys"});
        }
        else {
            userTables = Arrays.asList(new String[] {"ApiKey", "AaaAuthorizedRole", "User_TZone", "USERTOBUSINESSVIEWMAPPINGS", "USERTOGROUPMAP", "AaaRole", "ITOMUserModules"});
        }
    }
    
    @Override
    public void onMessage(Object msg) {
        try {
            // A message that is not an OperationInfo throws here and ends up in the catch below.
            OperationInfo opInf = (OperationInfo) msg;
            DataObject dobj = opInf.getDataObject();
            if (dobj == null) {
                return;
            }
            List tables = dobj.getTableNames();
            List tableNames = opInf.getTableNames();
            List bulkTableNames = opInf.getBulkTableNames();
            LOGGER.log(Level.INFO, "Message listener ::: \ntables -> {0} \ntableNames -> {1} \nbulkTableNames -> {2}", new Object[]{tables, tableNames, bulkTableNames});
            // Only tableNames is null-checked. A null table list in the other two calls throws and
            // is swallowed by the catch.
            if(isTableNameMatches(tables) || (tableNames != null && isTableNameMatches(tableNames)) || isTableNameMatches(bulkTableNames)) {
                ITOMAAAUtil.loadRolesAndPermissions();
                UserCacheUtil.getInstance().reloadOpManagerAPICache();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Returns true as soon as any watched table appears in the given list, for example ["AaaRole"]
     * gives true and ["Alert"] gives false.
     */
    public boolean isTableNameMatches(List incomingTableNames) {
        for(int i=0;i<userTables.size();i++) {
            if(incomingTableNames.contains((String)userTables.get(i))) {
                return true;
            }
        }
        return false;
    }

}
