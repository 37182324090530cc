package com.adventnet.me.opmanager.server.util;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Map;
import java.util.Properties;

/**
 * The persistence beans of the framework and the user accounts (AaaUser, AaaLogin, AaaAccount,
 * AaaPassword, AaaAuthorizedRole): ids by name, creation, password change and deletion.
 */
public class MickeyLiteUtil {

    public static Persistence getPersistence() {
        return lookup("Persistence");
    }

    public static Persistence getCachedPersistence() {
        return lookup("PureCachedPersistence");
    }

    private static Persistence lookup(String bean) {
        try {
            return (Persistence) BeanUtil.lookup(bean);
        } catch (Exception e) {
            throw new IllegalStateException("The " + bean + " bean is not available", e);
        }
    }

    private static boolean noDomain(String domainName) {
        return domainName == null || "".equals(domainName) || "-".equals(domainName) || "NULL".equalsIgnoreCase(domainName);
    }

    private static Long loginValue(String column, String userName, String domainName) {
        String sql = "select " + column + " from AaaLogin where NAME=? and " + (noDomain(domainName) ? "(DOMAINNAME is null or DOMAINNAME='-' or upper(DOMAINNAME)='NULL')" : "DOMAINNAME=?");
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = ConnectionPool.getInstance().getPreparedStatement(sql);
            ps.setString(1, userName);
            if (!noDomain(domainName)) {
                ps.setString(2, domainName);
            }
            rs = ps.executeQuery();
            return rs.next() ? rs.getLong(1) : null;
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "MickeyLiteUtil :: Unable to read the " + column + " of the user " + userName, e);
            return null;
        } finally {
            OpManagerDBUtil.closeResultSetAndPreparedStmt(rs, ps);
        }
    }

    /** The user id of the local (or domain) user, null when there is no such user. */
    public static Long getUserId(String userName) {
        return getUserId(userName, null);
    }

    public static Long getUserId(String userName, String domainName) {
        return loginValue("USER_ID", userName, domainName);
    }

    public static Long getLoginId(String userName) {
        return getLoginId(userName, null);
    }

    public static Long getLoginId(String userName, String domainName) {
        return loginValue("LOGIN_ID", userName, domainName);
    }

    public static String getUserNameById(Long userId) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = ConnectionPool.getInstance().getPreparedStatement("select NAME from AaaLogin where USER_ID=?");
            ps.setLong(1, userId);
            rs = ps.executeQuery();
            return rs.next() ? rs.getString(1) : null;
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "MickeyLiteUtil :: Unable to get the name of user " + userId, e);
            return null;
        } finally {
            OpManagerDBUtil.closeResultSetAndPreparedStmt(rs, ps);
        }
    }

    /**
     * The account rows of a new user from its properties (userName, password, domainName, group,
     * emailId); null when a user of that name already exists.
     */
    public static DataObject constructAddUserDO(Properties props) throws Exception {
        String userName = props.getProperty("userName");
        String domainName = props.getProperty("domainName");
        if (userName == null || getUserId(userName, domainName) != null) {
            return null;
        }
        DataObject dobj = new WritableDataObject();
        Row user = new Row("AaaUser");
        user.set("FIRST_NAME", userName);
        dobj.addRow(user);
        Row login = new Row("AaaLogin");
        login.set("USER_ID", user.get("USER_ID"));
        login.set("NAME", userName);
        login.set("DOMAINNAME", noDomain(domainName) ? "-" : domainName);
        dobj.addRow(login);
        Row account = new Row("AaaAccount");
        account.set("LOGIN_ID", login.get("LOGIN_ID"));
        account.set("SERVICE_ID", AuthUtil.getServiceId("System"));
        account.set("ACCOUNTPROFILE_ID", AuthUtil.getAccountProfileId(props.getProperty("accountProfile", "Profile 2")));
        dobj.addRow(account);
        if (props.getProperty("password") != null) {
            Row password = new Row("AaaPassword");
            password.set("PASSWORD", props.getProperty("password"));
            password.set("PASSWDPROFILE_ID", AuthUtil.getPasswordProfileId(props.getProperty("passwordProfile", "Profile 1")));
            dobj.addRow(password);
        }
        if (props.getProperty("group") != null) {
            Row role = new Row("AaaAuthorizedRole");
            role.set("ACCOUNT_ID", account.get("ACCOUNT_ID"));
            role.set("ROLE_ID", AuthUtil.getRoleId(props.getProperty("group")));
            dobj.addRow(role);
        }
        return dobj;
    }

    /**
     * Sets the new password (newPassword) of the user (userName) for the System service; the old
     * one was checked where the change was asked for.
     */
    public static void updateUserDetails(Properties props) throws Exception {
        AuthUtil.changePassword(props.getProperty("userName"), "System", props.getProperty("newPassword"));
    }

    /** Records the domain (domainName, domainController) that users may sign in with. */
    public static boolean addDomainDetails(Map props) {
        PreparedStatement ps = null;
        try {
            ps = ConnectionPool.getInstance().getPreparedStatement("insert into ADDomainDetails (DOMAINNAME, DOMAINCONTROLLER) values (?, ?)");
            ps.setString(1, String.valueOf(props.get("domainName")));
            ps.setString(2, props.get("domainController") == null ? null : String.valueOf(props.get("domainController")));
            ps.executeUpdate();
            return true;
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "MickeyLiteUtil :: Unable to add the domain " + props.get("domainName"), e);
            return false;
        } finally {
            OpManagerDBUtil.closeResultSetAndPreparedStmt(null, ps);
        }
    }

    public static boolean deleteUserDetails(String userName) throws DataAccessException {
        Long userId = getUserId(userName);
        return userId != null && deleteUserDetails(userId.longValue());
    }

    public static boolean deleteUserDetails(long userId) {
        return deleteUserDetails(new Long[] {userId});
    }

    /** Deletes the users and their accounts; true when all were deleted. */
    public static boolean deleteUserDetails(Long[] userIds) {
        boolean deleted = true;
        for (Long userId : userIds) {
            deleted &= OpManagerDBUtil.getInstance().executeUpdatePS("delete from AaaUser where USER_ID=?", java.util.Arrays.asList((Object) userId));
        }
        return deleted;
    }
}
