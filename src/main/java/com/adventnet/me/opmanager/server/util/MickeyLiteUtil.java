package com.adventnet.me.opmanager.server.util;

import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.itom.framework.usermgmnt.ITOMAAAUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The persistence beans of the framework and the user accounts (AaaUser, AaaLogin, AaaAccount,
 * AaaPassword, AaaAuthorizedRole and the rows beside them): ids by name, creation, password change
 * and deletion.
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
            // A lookup failure is thrown unchecked, so callers never get a null bean from here.
            return (Persistence) BeanUtil.lookup(bean);
        } catch (Exception e) {
            throw new IllegalStateException("The " + bean + " bean is not available", e);
        }
    }

    private static boolean noDomain(String domainName) {
        return domainName == null || "".equals(domainName) || "-".equals(domainName) || "NULL".equalsIgnoreCase(domainName);
    }

    private static Long loginValue(String column, String userName, String domainName) {
        // Without a domain, a login matches when DOMAINNAME is null, "-" or "NULL" in any case,
        // the same values noDomain treats as no domain; only the column name is joined into the
        // text, the values are bound.
        String sql = "select " + column + " from AaaLogin where NAME=? and " + (noDomain(domainName) ? "(DOMAINNAME is null or DOMAINNAME='-' or upper(DOMAINNAME)='NULL')" : "DOMAINNAME=?");
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = ConnectionPool.getInstance().getPreparedStatement(sql);
            ps.setString(1, userName);
            // Only the DOMAINNAME=? form has a second parameter, so it is bound only then.
            if (!noDomain(domainName)) {
                ps.setString(2, domainName);
            }
            rs = ps.executeQuery();
            // When several logins match, as the no-domain form allows, the first row returned is
            // used.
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

    /**
     * The groups (group, a list) that the user (userName, domain) is put in: a business view's
     * group ("name_bv") maps the user to that view, and a group's role (the role of its name, or
     * of the name without its plural "s") gives the user the restrictions that it implies
     * (ITOMAAAUtil.RESTRICTION_PERMISSIONS), as the Customers group gives bvRestricted.
     */
    public static void assignUserToGroups(Properties props) throws Exception {
        // For an unknown user loginId is null and goes into the following queries as null.
        Long loginId = getLoginId(props.getProperty("userName"), props.getProperty("domain"));
        Object accountId = OpManagerDBUtil.selectValue("select ACCOUNT_ID from AaaAccount where LOGIN_ID=?", loginId);
        for (Object o : (List) props.get("group")) {
            String group = String.valueOf(o);
            Object bvId = OpManagerDBUtil.selectValue("select ID from BusinessViewDetails where GROUPNAME=?", group);
            // A group without a business view skips the view mapping but still grants its
            // restrictions.
            if (bvId != null) {
                BusinessViewUtil.getInstance().associateBVToUser(new Long[] {((Number) bvId).longValue()}, loginId);
            }
            // Example: group "Customers" matches role "Customers" or "Customer"; s$ strips one
            // trailing s only. Each implied role found in RESTRICTION_PERMISSIONS is inserted
            // directly, so assigning the same group twice inserts it twice.
            for (Object[] implied : OpManagerDBUtil.selectRows("select i.ROLE_ID, i.NAME from AaaRole r inner join AaaImpliedRole ir on ir.ROLE_ID=r.ROLE_ID inner join AaaRole i on i.ROLE_ID=ir.IMPLIEDROLE_ID where r.NAME=? or r.NAME=?", group, group.replaceAll("s$", ""))) {
                if (ITOMAAAUtil.RESTRICTION_PERMISSIONS.contains(implied[1])) {
                    OpManagerDBUtil.updateRows("insert into AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) values (?,?)", accountId, implied[0]);
                }
            }
        }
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
     * The account rows of a new user from its properties: userName, password, domain, group (the
     * role, by id or by name), restrictionPrivileges (names of further roles) and authMeth (the
     * AUTH_METHOD user property); null when a user of that name already exists. The account is
     * active, with the owner profile row that UserUtil.updateUserRole changes.
     */
    public static DataObject constructAddUserDO(Properties props) throws Exception {
        String userName = props.getProperty("userName");
        String domainName = props.getProperty("domain");
        // Existence is checked with the same domain rules as the lookup; a missing userName also
        // gives null.
        if (userName == null || getUserId(userName, domainName) != null) {
            return null;
        }
        Object group = props.get("group");
        // group is a role id when it is a Number, else a role name turned to text and looked up.
        Long roleId = group instanceof Number ? Long.valueOf(((Number) group).longValue()) : group == null ? null : AuthUtil.getRoleId(group.toString());
        String roleName = roleId == null ? null : (String) AuthDBUtil.getObject("AaaRole", "NAME", "ROLE_ID", roleId);
        DataObject dobj = new WritableDataObject();
        Row user = new Row("AaaUser");
        user.set("FIRST_NAME", userName);
        user.set("DESCRIPTION", roleName);
        dobj.addRow(user);
        Row login = new Row("AaaLogin");
        // Each row takes its key from the row built before it (user, login, account, password), so
        // they are built in this order.
        login.set("USER_ID", user.get("USER_ID"));
        login.set("NAME", userName);
        // An absent domain is stored as "-", one of the forms the no-domain lookup matches.
        login.set("DOMAINNAME", noDomain(domainName) ? "-" : domainName);
        dobj.addRow(login);
        Row account = new Row("AaaAccount");
        account.set("LOGIN_ID", login.get("LOGIN_ID"));
        account.set("SERVICE_ID", AuthUtil.getServiceId("System"));
        account.set("ACCOUNTPROFILE_ID", AuthUtil.getAccountProfileId(props.getProperty("accountProfile", "Profile 2")));
        account.set("CREATEDTIME", System.currentTimeMillis());
        dobj.addRow(account);
        Row status = new Row("AaaAccountStatus");
        status.set("ACCOUNT_ID", account.get("ACCOUNT_ID"));
        status.set("STATUS", "ACTIVE");
        dobj.addRow(status);
        Row owner = new Row("AaaAccOwnerProfile");
        owner.set("ACCOUNT_ID", account.get("ACCOUNT_ID"));
        dobj.addRow(owner);
        // Without a password no password rows are made.
        if (props.getProperty("password") != null) {
            Row password = new Row("AaaPassword");
            password.set("PASSWORD", props.getProperty("password"));
            password.set("PASSWDPROFILE_ID", AuthUtil.getPasswordProfileId(props.getProperty("passwordProfile", "Profile 1")));
            dobj.addRow(password);
            Row accPassword = new Row("AaaAccPassword");
            accPassword.set("ACCOUNT_ID", account.get("ACCOUNT_ID"));
            accPassword.set("PASSWORD_ID", password.get("PASSWORD_ID"));
            dobj.addRow(accPassword);
        }
        List<Long> roles = new ArrayList<Long>();
        if (roleId != null) {
            roles.add(roleId);
        }
        Object restrictions = props.get("restrictionPrivileges");
        if (restrictions instanceof List) {
            for (Object restriction : (List) restrictions) {
                // Each restriction name becomes a role id; one equal to the group's role gives a
                // second row for that role.
                roles.add(AuthUtil.getRoleId(String.valueOf(restriction)));
            }
        }
        for (Long role : roles) {
            Row authorized = new Row("AaaAuthorizedRole");
            authorized.set("ACCOUNT_ID", account.get("ACCOUNT_ID"));
            authorized.set("ROLE_ID", role);
            dobj.addRow(authorized);
        }
        if (props.getProperty("authMeth") != null) {
            Row authMethod = new Row("AaaUserProperty");
            authMethod.set("USER_ID", user.get("USER_ID"));
            authMethod.set("PROP_NAME", "AUTH_METHOD");
            authMethod.set("PROP_VALUE", props.getProperty("authMeth"));
            dobj.addRow(authMethod);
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

    /**
     * Records the domain (domainName, domainController) that users may sign in with, where the
     * domain sign-in reads it (ActiveDirectoryInfo, WinDomainDiscoveryUtil).
     */
    public static boolean addDomainDetails(Map props) {
        PreparedStatement ps = null;
        try {
            ps = ConnectionPool.getInstance().getPreparedStatement("insert into ActiveDirectoryInfo (DEFAULTDOMAIN, SERVERNAME) values (?, ?)");
            ps.setString(1, String.valueOf(props.get("domainName")));
            // A missing domain controller is stored as null.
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
        // An unknown user name gives false without deleting anything.
        return userId != null && deleteUserDetails(userId.longValue());
    }

    public static boolean deleteUserDetails(long userId) {
        return deleteUserDetails(new Long[] {userId});
    }

    /** Deletes the users and their accounts; true when all were deleted. */
    public static boolean deleteUserDetails(Long[] userIds) {
        boolean deleted = true;
        for (Long userId : userIds) {
            // Each id is deleted on its own; a failure does not stop the rest, and the result is
            // false when any failed.
            deleted &= OpManagerDBUtil.getInstance().executeUpdatePS("delete from AaaUser where USER_ID=?", java.util.Arrays.asList((Object) userId));
        }
        return deleted;
    }
}
