/* Stand-in for the host framework's user configuration API (handed out as "UserConfigAPI"): the
 * user accounts are the sign-in framework's tables (AaaLogin, AaaAccount, AaaAuthorizedRole,
 * AaaRole). A group is the role of the same name, or of the name without its plural "s"
 * (Administrators: the Administrator role). Adding an account or assigning groups is handed to the
 * program's user configuration listeners (the USER_CONFIG_LISTENERS server parameter, comma
 * separated class names) with the account's properties: userName, password, domain and group (the
 * role's id). The details of a user come from the program's user utility (USER_UTIL). */
package com.adventnet.nms.authentication;

import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.nms.util.NmsLogMgr;
import com.adventnet.nms.util.NmsUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

public class UserConfigAPIImpl implements UserConfigAPI
{
    private List<UserConfigListener> listeners;

    @Override
    public boolean createNewAccount(String userName, String domainName, String password, String privilege, int passwordAge,
            int accountAge) throws Exception
    {
        if (userName == null || AuthUtil.getUserId(userName, domainName) != null)
        {
            return false;
        }
        Long roleId = roleOf(privilege);
        if (roleId == null)
        {
            NmsLogMgr.MISCERR.fail("No role for the group " + privilege + " of the new user " + userName, null);
            return false;
        }
        Properties props = new Properties();
        props.setProperty("userName", userName);
        if (password != null)
        {
            props.setProperty("password", password);
        }
        props.setProperty("domain", AuthDBUtil.toStoredDomain(domainName));
        props.put("group", roleId);
        tell(props, 1);
        return AuthUtil.getUserId(userName, domainName) != null;
    }

    @Override
    public boolean assignUserToGroup(String userName, String domainName, Vector groups) throws Exception
    {
        if (AuthUtil.getUserId(userName, domainName) == null)
        {
            return false;
        }
        Properties props = new Properties();
        props.setProperty("userName", userName);
        props.setProperty("domain", AuthDBUtil.toStoredDomain(domainName));
        props.put("group", groups);
        tell(props, 2);
        return true;
    }

    /** The names of the roles that accounts hold. */
    @Override
    public Vector getAllGroups() throws Exception
    {
        Vector groups = new Vector();
        try (Connection con = RelationalAPI.getInstance().getConnection();
                PreparedStatement ps = con.prepareStatement(
                        "SELECT DISTINCT r.NAME FROM AaaRole r JOIN AaaAuthorizedRole ar ON ar.ROLE_ID=r.ROLE_ID ORDER BY r.NAME");
                ResultSet rs = ps.executeQuery())
        {
            while (rs.next())
            {
                groups.add(rs.getString(1));
            }
        }
        return groups;
    }

    /** The users holding the group's role: USERID, USERNAME and DOMAINNAME ("NULL" for a local user) each. */
    @Override
    public Vector getUsers(String groupName) throws Exception
    {
        Vector users = new Vector();
        Long roleId = roleOf(groupName);
        if (roleId == null)
        {
            return users;
        }
        try (Connection con = RelationalAPI.getInstance().getConnection();
                PreparedStatement ps = con.prepareStatement("SELECT DISTINCT l.USER_ID, l.NAME, l.DOMAINNAME FROM AaaLogin l"
                        + " JOIN AaaAccount a ON a.LOGIN_ID=l.LOGIN_ID JOIN AaaAuthorizedRole ar ON ar.ACCOUNT_ID=a.ACCOUNT_ID WHERE ar.ROLE_ID=?"))
        {
            ps.setLong(1, roleId);
            try (ResultSet rs = ps.executeQuery())
            {
                while (rs.next())
                {
                    Properties user = new Properties();
                    user.setProperty("USERID", String.valueOf(rs.getLong(1)));
                    user.setProperty("USERNAME", rs.getString(2));
                    user.setProperty("DOMAINNAME", "-".equals(rs.getString(3)) ? "NULL" : rs.getString(3));
                    users.add(user);
                }
            }
        }
        return users;
    }

    /** The user's id; -1 when there is no such user. */
    @Override
    public long getUserIdForUserName(String userName, String domainName) throws Exception
    {
        Long id = AuthUtil.getUserId(userName, domainName);
        return id == null ? -1L : id;
    }

    @Override
    public Properties getUserDetailsForUserId(String userId) throws Exception
    {
        Object users = Class.forName(NmsUtil.getParameter("USER_UTIL")).getMethod("getInstance").invoke(null);
        return (Properties) users.getClass().getMethod("getUserDetailsForUserId", String.class).invoke(users, userId);
    }

    /** The id of the group's role: the role of that name, else of the name without a final "s"; null when none. */
    private static Long roleOf(String group) throws Exception
    {
        if (group == null)
        {
            return null;
        }
        Long id = AuthUtil.getRoleId(group);
        if (id == null && group.endsWith("s"))
        {
            id = AuthUtil.getRoleId(group.substring(0, group.length() - 1));
        }
        return id;
    }

    private void tell(Properties props, int operation) throws Exception
    {
        for (UserConfigListener listener : listeners())
        {
            listener.update(props, operation);
        }
    }

    /** Made on first use: a listener may ask for this API while it is made. */
    private synchronized List<UserConfigListener> listeners() throws Exception
    {
        if (listeners == null)
        {
            List<UserConfigListener> list = new ArrayList<UserConfigListener>();
            String names = NmsUtil.getParameter("USER_CONFIG_LISTENERS");
            if (names != null)
            {
                for (String name : names.split(","))
                {
                    if (!name.trim().isEmpty())
                    {
                        list.add((UserConfigListener) Class.forName(name.trim()).getDeclaredConstructor().newInstance());
                    }
                }
            }
            listeners = list;
        }
        return listeners;
    }
}
