/*
 * Pushes a user's new password data out to probes when a password row is updated. For a change
 * that touches only AaaPassword with operation 2, it joins the password to its account's login row
 * to get the user and domain name. It then sets the account back to ACTIVE if its status is
 * EXPIRED, and sends an "Update" message with the probe password data through the module listener.
 * Every exception, including bad casts and missing rows, is caught and only printed.
 */
package com.adventnet.me.itom.framework.usermgmnt;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.server.util.GetModuleListener;
import com.adventnet.me.opmanager.server.util.UserUtil;
import com.adventnet.mfw.message.MessageListener;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.OperationInfo;
import com.adventnet.persistence.Row;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RMMPasswordSyncListener implements MessageListener {

    @Override
    public void onMessage(Object message) {
        try {
            OperationInfo opInf = (OperationInfo) message;
            DataObject dobj = opInf.getDataObject();
            List tables = dobj.getTableNames();
            int opType = opInf.getOperation();
            // only react to password updates (operation 2)
            if (tables.size() == 1 && "AaaPassword".equals((String) tables.get(0)) && opType == 2) {
                SelectQuery accSq = new SelectQueryImpl(Table.getTable("AaaPassword"));
                accSq.addJoin(new Join("AaaPassword", "AaaAccPassword", new String[]{"PASSWORD_ID"}, new String[]{"PASSWORD_ID"}, Join.INNER_JOIN));
                // The account ID from AaaAccPassword is matched against the login's USER_ID, and
                // the status lookup below uses that same USER_ID as the account ID.
                accSq.addJoin(new Join("AaaAccPassword", "AaaLogin", new String[]{"ACCOUNT_ID"}, new String[]{"USER_ID"}, Join.INNER_JOIN));
                // Only the first AaaPassword row of the change is used, so one password is synced
                // per message.
                Criteria criteria = new Criteria(Column.getColumn("AaaPassword", "PASSWORD_ID"), dobj.getFirstRow("AaaPassword").get("PASSWORD_ID"), QueryConstants.EQUAL);
                accSq.setCriteria(criteria);
                accSq.addSelectColumn(Column.getColumn("AaaLogin", "*"));
                DataObject accDO = DataAccess.get(accSq);
                Row accRow = accDO.getFirstRow("AaaLogin");
                String userName = accRow.get("NAME").toString();
                String domainName = accRow.get("DOMAINNAME").toString();
                DataObject userDO = DataAccess.get("AaaAccountStatus", new Criteria(Column.getColumn("AaaAccountStatus", "ACCOUNT_ID"), (Long) accRow.get("USER_ID"), QueryConstants.EQUAL));
                Row userRow = userDO.getFirstRow("AaaAccountStatus");
                String status = (String) userRow.get("STATUS");
                // A password change on an expired account returns it to ACTIVE before the probes
                // are sent the new data.
                if (status.equals("EXPIRED")) {
                    UserUtil.getInstance().updateUserStatus((Long) userRow.get("ACCOUNT_ID"), "ACTIVE");
                }
                Map passMap = new HashMap();
                // The password data travels together with the user and domain names it belongs to.
                passMap.put("passwordUpdateDO", UserUtil.getInstance().getPasswordDOForProbes(userName, domainName));
                passMap.put("username", userName);
                passMap.put("domainName", domainName);
                GetModuleListener.getInstance().sendData("Update", passMap, 404, null, 1);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
