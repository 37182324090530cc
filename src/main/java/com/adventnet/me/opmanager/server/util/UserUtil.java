/*
 * Answers user, role and permission questions for the server, and maintains per-user records in
 * the AAA tables and the module tables. Reads go one of three ways: DataAccess lookups over
 * AaaLogin, AaaUser, AaaAccount, AaaAuthorizedRole and AaaRole, narrowed to ITOMAAAUtil's role
 * names; OpManagerAPICache entries held in ITOMCacheUtil under "userIdcache" (by user id) and
 * "apicache" (by API key); or the request-bound Properties in APIThreadLocal. It builds
 * selected/remaining maps for the flow-group, firewall and approval screens, and applies add,
 * update and delete messages for users sent from a central server. It also keeps per-user and
 * per-domain module flags and pushes HTTPS-restart popups to open websocket sessions, with an
 * optional one-shot daemon timer. The shared state is the lazily created singleton, the static
 * restart fields read by getSSLRestartTimer, and the cached admin-delete flag.
 */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.fa.server.FAServerUtil;
import com.adventnet.fa.webclient.FwUtil;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.la.enterprise.AdminServerUtil;
import com.adventnet.la.enterprise.startup.StartUPUtil;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.appmanager.AppManagerAuthUtil;
import com.adventnet.me.appmanager.AppManagerRequestUtil;
import com.adventnet.me.itom.framework.FrameworkUtil;
import com.adventnet.me.itom.framework.ITOMConstants;
import com.adventnet.me.itom.framework.ITOMSecurityUtil;
import com.adventnet.me.itom.framework.MenuTabsUtil;
import com.adventnet.me.itom.framework.usermgmnt.ITOMAAAUtil;
import com.adventnet.me.itom.framework.usermgmnt.tfa.TFAUtil;
import com.adventnet.me.opmanager.rebrand.RebrandingUtil;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.api.APIKeyGenerator;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.api.handler.AdminApiHandler;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.cache.ITOMCacheUtil;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.ncm.api.RESTApiQueryUtil;
import com.adventnet.ncm.ncmee.NCMEEUtil;
import com.adventnet.netflow.api.ApiDBUtil;
import com.adventnet.netflow.credential.NFACredentialBean;
import com.adventnet.netflow.credential.NFACredentialHandler;
import com.adventnet.netflow.credential.NFACredentialThreadLocal;
import com.adventnet.netflow.flow.util.TimeZoneUtil;
import com.adventnet.netflow.profile.UserManagement;
import com.adventnet.nms.admin.BEFailOverManager;
import com.adventnet.nms.util.FailOverUtil;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.start.opm.StartupHandlerUtil;
import com.calvodex.opmanager.agent.utils.AgentUtil;
import com.calvodex.opmanager.server.adauthentication.WinDomainDiscoveryUtil;
import com.calvodex.server.pns.PNSManager;
import com.calvodex.server.pns.PNSProvider;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.utils.common.LicenseQueryUtil;
import com.me.opmanager.server.license.LicenseFrameWorkAPI;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.websocket.Session;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Apart from its static fields, all state lives in the single instance: the restart timer, the
 * admin-delete flag and the cache handle. Only getInstance is synchronized, so the other methods
 * give no mutual exclusion of their own.
 */
public class UserUtil
{
    /**
     * Stays null until the first getInstance call creates the one instance.
     */
    private static UserUtil util = null;
    /**
     * A single-element role array, shaped to be passed to the varargs role checks such as
     * isCurrentUserInRole or isUserInGivenRole.
     */
    public static final String[] ADMIN_ROLES = new String[] {"Administrator"};
    public static final String[] OPERATOR_ROLES = new String[] {"Operator"};
    /**
     * Error codes that getUserDetailsByMail writes under "ErrorCode" when a mail lookup fails;
     * IsUniqueEmail compares the result against EMAIL_NOUSER.
     */
    public static final String EMAIL_NOUSER = "EmailNoUser";
    public static final String EMAIL_MULTIPLE_USERS = "EmailMultipleUsers";
    /**
     * Epoch milliseconds at which the scheduled restart popup fires, or -1 while nothing has been
     * scheduled. getSSLRestartTimer counts down from it, and once the moment has passed that
     * method returns null again.
     */
    public static long remTimeForRestart = -1;
    /**
     * Each pushHTTPSRestartPopup call overwrites this with its showRestartOption argument, so it
     * tracks the latest push rather than any one session.
     */
    public static boolean showSSLRestartAlert = false;
    /**
     * Created at most once: scheduleSSLRestartTimer returns early while this is non-null, and
     * nothing here sets it back to null, so only one restart popup is ever scheduled per instance.
     */
    private Timer sslRestartTimer = null;
    /**
     * Filled by calling isAdminDeleteAllowed during field initialization. The field is still null
     * at that moment, so the call reads the system property, or returns true on the RMM edition,
     * and the result becomes the cached value.
     */
    private Boolean adminDeleteAllowed = isAdminDeleteAllowed();
    /**
     * Handle for the OpManagerAPICache lookups; "userIdcache" is keyed by user id and "apicache"
     * by API key, and handleUpdateUserFromCentral re-puts an edited entry under both.
     */
    private ITOMCacheUtil cacheUtil = ITOMCacheUtil.getInstance();
    /**
     * Holds the mapped status keys of five modules, taken from MODULE_STATUS_KEY_MAP, not the
     * short module codes themselves.
     */
    public static final Set<String> ITOM_CORE_MODULES = new HashSet<String>(Arrays.asList(new String[]{ITOMConstants.MODULE_STATUS_KEY_MAP.get("OPM"), ITOMConstants.MODULE_STATUS_KEY_MAP.get("NFA"), ITOMConstants.MODULE_STATUS_KEY_MAP.get("NCM"), ITOMConstants.MODULE_STATUS_KEY_MAP.get("FWA"), ITOMConstants.MODULE_STATUS_KEY_MAP.get("IPAM")}));
    
    /**
     * Private so that instances come only through getInstance.
     */
    private UserUtil()
    {
        
    }
    
    /**
     * Synchronized so that two threads making the first call together cannot each create an
     * instance and replace the other's.
     */
    public static synchronized UserUtil getInstance()
    {
        if(util == null)
        {
            util = new UserUtil();
        }
        return util;
    }
    
    /**
     * Fetches the related AAA rows of the given user and returns the NAME of each AaaRole row in
     * the result. Only names in ITOMAAAUtil.getRoleNamesList() are matched, so other authorized
     * roles of the same user are left out. An unknown user id yields an empty list, not null.
     */
    public List<String> getRoleListForUser(long userId) throws DataAccessException
    {
        List tables = new ArrayList();
        tables.add("AaaLogin");
        tables.add("AaaUser");
        tables.add("AaaAccount");
        tables.add("AaaAuthorizedRole");
        tables.add("AaaRole");
        // USER_ID is matched on AaaLogin, so every login of the user contributes its roles.
        Criteria crit = new Criteria(new Column("AaaLogin", "USER_ID"), userId, QueryConstants.EQUAL);
        Criteria rolecrit = new Criteria(new Column("AaaRole", "NAME"), ITOMAAAUtil.getRoleNamesList().toArray(), QueryConstants.IN);
        crit = crit.and(rolecrit);
        DataObject dObj = DataAccess.get(tables, crit);
        Iterator<Row> itr = dObj.getRows("AaaRole");
        List<String> roles = new ArrayList<String>();
        while(itr.hasNext())
        {
            Row r = itr.next();
            String role = (String)r.get("NAME");
            roles.add(role);
        }
        return roles;
    }
    
    /**
     * Returns null, rather than an empty list, when the key maps to no user, so callers can tell
     * an unknown key from a user without matching roles.
     */
    public List<String> getRoleListForApiKey(String apiKey) throws DataAccessException
    {
        DataObject dataObj = APIDBUtil.getInstance().getAPIKeyDOForKey(apiKey);
        if (dataObj.isEmpty()) {
            return null;
        }
        // The user id is read through toString and Long.valueOf, so any numeric type stored in
        // ApiKeyToUserMap.USERID is accepted.
        Long userId = Long.valueOf(dataObj.getFirstValue("ApiKeyToUserMap", "USERID").toString());
        return this.getRoleListForUser(userId);
    }
    
    /**
     * Works like getRoleListForUser but matches one login by LOGIN_ID instead of all logins of a
     * user.
     */
    public List<String> getRoleListForLoginId(Long loginId) throws DataAccessException
    {
        List tables = new ArrayList();
        tables.add("AaaLogin");
        tables.add("AaaUser");
        tables.add("AaaAccount");
        tables.add("AaaAuthorizedRole");
        tables.add("AaaRole");
        Criteria crit = new Criteria(new Column("AaaLogin", "LOGIN_ID"), loginId, QueryConstants.EQUAL);
        Criteria rolecrit = new Criteria(new Column("AaaRole", "NAME"), ITOMAAAUtil.getRoleNamesList().toArray(), QueryConstants.IN);
        crit = crit.and(rolecrit);
        DataObject dObj = DataAccess.get(tables, crit);
        Iterator<Row> itr = dObj.getRows("AaaRole");
        List<String> roles = new ArrayList<String>();
        while(itr.hasNext())
        {
            Row r = itr.next();
            String role = (String)r.get("NAME");
            roles.add(role);
        }
        return roles;
    }
    
    /**
     * Builds a map from display user name to the role names found for that name. The key is
     * produced by getUserNameWithDomainName after the domain is normalized, so logins of the same
     * name in different domains stay apart.
     */
    public Hashtable getUserGroups() throws DataAccessException
    {
        Hashtable<String, List> userGroups = new Hashtable<String, List>();
        List tables = new ArrayList();
        tables.add("AaaLogin");
        tables.add("AaaUser");
        tables.add("AaaAccount");
        tables.add("AaaAuthorizedRole");
        tables.add("AaaRole");
        Criteria crit = new Criteria(new Column("AaaRole", "NAME"), ITOMAAAUtil.getRoleNamesList().toArray(), QueryConstants.IN);
        DataObject dObj = DataAccess.get(tables, crit);
        // One AaaLogin row becomes one list entry: the role of its first account's first
        // authorized role. A login holding several matching roles therefore records only one of
        // them here.
        Iterator<Row> itr = dObj.getRows("AaaLogin");
        while(itr.hasNext())
        {
            Row r = itr.next();
            Row accRow = dObj.getFirstRow("AaaAccount", r);
            Row authRow = dObj.getFirstRow("AaaAuthorizedRole", accRow);
            Row roleRow = dObj.getFirstRow("AaaRole", authRow);
            String userName = (String) r.get("NAME");
            String domainName = null;
            // A missing DOMAINNAME or the placeholder "-" both become the literal "NULL";
            // getPasswordDO and the central handlers turn "NULL" back into "-" when querying.
            if (r.get("DOMAINNAME") != null) {
                domainName = r.get("DOMAINNAME").toString();
                if ("-".equals(domainName)) {
                    domainName = "NULL";
                }
            }
            else {
                domainName = "NULL";
            }
            String role	=	roleRow.get("NAME").toString();
            userName = OpManagerUtil.getInstance().getUserNameWithDomainName(userName, domainName);
            List groupList;
            // The list is created on the first sight of a name and appended to afterwards, so two
            // logins that map to the same display name share one list, e.g. ["Administrator",
            // "Operator"].
            if((groupList = userGroups.get(userName))==null)
            {
                userGroups.put(userName, groupList = new ArrayList());
            }
            groupList.add(role);
        }
        return userGroups;
    }
    
    /**
     * Returns one Properties per login with matching roles, carrying DOMAINNAME, groupName (the
     * role name), id and USERID (both the user id), LOGIN_ID, USERNAME and USERSTATUS. As in
     * getUserGroups, the role and status come from the first related rows of each login.
     */
    public List getUsersList() throws DataAccessException
    {
        List userList = new ArrayList();
        List tables = new ArrayList();
        tables.add("AaaLogin");
        tables.add("AaaUser");
        tables.add("AaaAccount");
        tables.add("AaaAuthorizedRole");
        tables.add("AaaRole");
        tables.add("AaaAccountStatus");
        Criteria crit = new Criteria(new Column("AaaRole", "NAME"), ITOMAAAUtil.getRoleNamesList().toArray(), QueryConstants.IN);
        DataObject dObj = DataAccess.get(tables, crit);
        Iterator<Row> itr = dObj.getRows("AaaLogin");
        while(itr.hasNext())
        {
            Properties userProp = new Properties();
            Row r = itr.next();
            Row accRow = dObj.getFirstRow("AaaAccount", r);
            Row authRow = dObj.getFirstRow("AaaAuthorizedRole", accRow);
            Row roleRow = dObj.getFirstRow("AaaRole", authRow);
            // Status is looked up from the account row, which is why AaaAccountStatus is in the
            // table list here and not in getUserGroups.
            Row accStatusRow = dObj.getFirstRow("AaaAccountStatus", accRow);
            String userName = (String) r.get("NAME");
            String userId   =   r.get("USER_ID").toString();
            String loginId  =   r.get("LOGIN_ID").toString();
            if(r.get("DOMAINNAME")!=null){
            	String domainName = r.get("DOMAINNAME").toString();
            	if("-".equals(domainName)){
            		domainName = "NULL";
            	}
                userProp.setProperty("DOMAINNAME",domainName);
            }else{
                userProp.setProperty("DOMAINNAME","NULL");
            }
            String role	=	roleRow.get("NAME").toString();
            String status	=	(String) accStatusRow.get("STATUS");
            userProp.setProperty("groupName",role);
            userProp.setProperty("id", userId);
            userProp.setProperty("USERID",userId);
            userProp.setProperty("LOGIN_ID", loginId);
            userProp.setProperty("USERNAME", userName);
            userProp.setProperty("USERSTATUS", status);
            // The flag is stored with put as a Boolean rather than with setProperty, so
            // getProperty("superadmin") returns null and callers must read it with get.
            if(ITOMAAAUtil.getSuperAdminUserId().equals(r.get("USER_ID")) )
            {
                userProp.put("superadmin", true);
            }
            userList.add(userProp);
        }
        return userList;
    } 

    /**
     * Returns an empty Properties when no login of the user holds a matching role. A non-numeric
     * userId makes Long.valueOf throw NumberFormatException before any query runs.
     */
    public Properties getUserDetailsForUserId(String userId) throws DataAccessException
    {
        Properties userProp = new Properties();
        List tables = new ArrayList();
        tables.add("AaaLogin");
        tables.add("AaaUser");
        tables.add("AaaAccount");
        tables.add("AaaAuthorizedRole");
        tables.add("AaaRole");
        Criteria usercrit = new Criteria(new Column("AaaLogin", "USER_ID"), Long.valueOf(userId), QueryConstants.EQUAL);
        Criteria crit = new Criteria(new Column("AaaRole", "NAME"), ITOMAAAUtil.getRoleNamesList().toArray(), QueryConstants.IN);
        DataObject dObj = DataAccess.get(tables, usercrit.and(crit));
        Iterator<Row> itr = dObj.getRows("AaaLogin");
        // With several matching login rows, each pass overwrites the same keys, so the last row
        // read wins.
        while(itr.hasNext())
        {
            Row r = itr.next();
            Row accRow = dObj.getFirstRow("AaaAccount", r);
            Row authRow = dObj.getFirstRow("AaaAuthorizedRole", accRow);
            Row roleRow = dObj.getFirstRow("AaaRole", authRow);
            String userName = (String) r.get("NAME");
            userId = r.get("USER_ID").toString();
            String loginId	=	r.get("LOGIN_ID").toString();
            if(r.get("DOMAINNAME")!=null){
            	String domainName = r.get("DOMAINNAME").toString();
            	if("-".equals(domainName)){
            		domainName = "NULL";
            	}
            	userProp.setProperty("DOMAINNAME",domainName);
            }else{
            	userProp.setProperty("DOMAINNAME","NULL");
            }
            // Here "privilege" holds the numeric ROLE_ID and groupName is that number with "s"
            // appended: role id 2 gives "2s". This differs from getUsersList, which stores the
            // role name.
            Long role	=	 (Long)roleRow.get("ROLE_ID");
            userProp.put("privilege",role);
            userProp.setProperty("groupName",role+"s");
            userProp.setProperty("id", userId);
            userProp.setProperty("USERID",userId);
            userProp.setProperty("LOGIN_ID", loginId);
            userProp.setProperty("USERNAME", userName);
        }
        return userProp;
    }
    
    /**
     * Reads the current request's flags from APIThreadLocal: an authorized non-customer counts as
     * admin. Both keys must be present as Booleans, because a null would fail on unboxing.
     */
    public boolean isAdminUser() throws Exception
    {
        Properties userProps		=	(Properties)APIThreadLocal.get();
        boolean isUserAuthorized	=	(Boolean)userProps.get("isUserAuthorized");
        boolean isCustomer		=	(Boolean)userProps.get("isCustomer");
        
        if(isUserAuthorized && !isCustomer)
        {
            return true;
        }
        return false;
    }
    
    /**
     * The operator case is the remaining combination: neither authorized nor a customer. An
     * authorized customer is neither admin nor operator here.
     */
    public boolean isOPMOperatorUser() throws Exception
    {
    	Properties userProps		=	(Properties)APIThreadLocal.get();
        boolean isUserAuthorized	=	(Boolean)userProps.get("isUserAuthorized");
        boolean isCustomer		=	(Boolean)userProps.get("isCustomer");
        
        return (!isUserAuthorized && !isCustomer);
    }
    
    /**
     * Reports only the request-bound "isUserAuthorized" flag and ignores the customer flag.
     */
    public boolean isUserAuthorized() throws Exception
    {
        Properties userProps		=	(Properties)APIThreadLocal.get();
        boolean isUserAuthorized	=	(Boolean)userProps.get("isUserAuthorized");

        if(!isUserAuthorized)
        {
            return false;
        }
        return true;

    }
    
    /**
     * Applies the same rule as the no-argument isAdminUser, but takes both flags from the cached
     * entry of the user looked up by name and domain rather than from the current request.
     */
    public boolean isAdminUser(String userName,String domainName) throws Exception
    {
        Long userId = MickeyLiteUtil.getUserId(userName, domainName);
        boolean isUserAuthorized = this.isUserAuthorized( userId);
        boolean isCustomer = this.isCustomerLogin(userId);

        if(isUserAuthorized && !isCustomer)
        {
            return true;
        }
        return false;
    }
    
    /**
     * Answers from the OpManagerAPICache entry stored under the API key; the call relies on the
     * cache returning an entry for that key.
     */
    public boolean isUserAuthorized(String apiKey) throws DataAccessException
    {
        OpManagerAPICache apicache = (OpManagerAPICache)cacheUtil.get("apicache", apiKey);
    	return apicache.isUserAuthorized();
    }
    
    public boolean isUserAuthorized(String userName,String domainName) throws DataAccessException
    {
        Long userId = MickeyLiteUtil.getUserId(userName, domainName);
        return this.isUserAuthorized(userId);
    }
    
    /**
     * Keyed by user id in "userIdcache"; the name-and-domain overload resolves the id first and
     * then lands here.
     */
    public boolean isUserAuthorized(long userId) throws DataAccessException
    {
        OpManagerAPICache apicache = (OpManagerAPICache)cacheUtil.get("userIdcache", userId);
        return apicache.isUserAuthorized();
    }
    
    /**
     * Replaces a user's role set with newRole plus the roles named in restrictionPrivileges, and
     * also rewrites AaaUser.DESCRIPTION. All changes, including the owner-profile update, are
     * saved in one persistence update at the end. mspUserType matters only in MSP central mode and
     * may be null.
     */
    public void updateUserRole(long userId,Long newRole,List<String> restrictionPrivileges,String mspUserType) throws DataAccessException{
        List updateTables	=	new ArrayList();
        updateTables.add("AaaLogin");
        updateTables.add("AaaUser");
        updateTables.add("AaaAccount");
        updateTables.add("AaaAuthorizedRole");
        updateTables.add("AaaRole");
        updateTables.add("AaaAccOwnerProfile");
        Criteria upCrit		=	new Criteria(new Column("AaaLogin","USER_ID"),userId,QueryConstants.EQUAL);
        List<String> validRoles = new ArrayList<>();
        validRoles.addAll(ITOMAAAUtil.getRoleNamesList());
        validRoles.addAll(ITOMAAAUtil.RESTRICTION_PERMISSIONS);
        // Both ordinary role names and restriction permissions are loaded, so the rows of both
        // kinds can be compared against the new set further down.
        Criteria crit		=	new Criteria( new Column("AaaRole", "NAME"), validRoles.toArray(), QueryConstants.IN);
        DataObject dObj		=	DataAccess.get(updateTables,upCrit.and(crit));
        // The account id is taken from an already existing authorized-role row, so the user must
        // hold at least one role the query matches.
        Object acctID		=	dObj.getFirstRow("AaaAuthorizedRole").get("ACCOUNT_ID");
        Row userRow			=	dObj.getFirstRow("AaaUser");
        Row aaaOwnerProfile		=	dObj.getFirstRow("AaaAccOwnerProfile");
        String roleName		=	ITOMAAAUtil.getRoleName(newRole);
        // In MSP central mode an Administrator or Operator gets the user type as a prefix. For
        // example, type "Customer" with "Operator" gives "Customer Operator"; any type starting
        // with "User" gives just "User"; a null type gives "Operator". Every other role name is
        // stored unchanged.
        if(NmsUtil.isMSPCentral)
        {
            if ("Administrator".equals(roleName) || ("Operator".equals(roleName)))
            {
                String mspPrefix = "";
                if (mspUserType != null)
                    mspPrefix = mspUserType + " ";
                userRow.set("DESCRIPTION", mspPrefix.startsWith("User") ? "User": mspPrefix + roleName);
            }
            else
            {
                userRow.set("DESCRIPTION", roleName);
            }
        }
        else
        {
            userRow.set("DESCRIPTION", roleName);
        }
        // contains() accepts any name with "Administrator" in it except custom roles; such
        // accounts get ALLOWED_SUBACCOUNT set to -1, and other roles leave the profile value as
        // loaded.
        if(roleName.contains("Administrator") && !ITOMAAAUtil.isCustomRole(roleName)){
            aaaOwnerProfile.set("ALLOWED_SUBACCOUNT", new Integer(-1));
        }
        dObj.updateRow(userRow);
        dObj.updateRow(aaaOwnerProfile);
        // The new primary role comes first, followed by one id per restriction name; the capacity
        // of 3 is only the starting size of the list.
        List<Long> rolesToAssign	=	new ArrayList<Long>(3);
        rolesToAssign.add(newRole);
        for (String restriction : restrictionPrivileges)
        {
            rolesToAssign.add(AuthUtil.getRoleId(restriction));
        }
        // Only rows loaded by the role filter can be deleted, so authorized roles outside that
        // filter stay untouched. A role kept from the old set is not deleted and not re-added.
        dObj.deleteRows("AaaAuthorizedRole",new Criteria(Column.getColumn("AaaAuthorizedRole", "ROLE_ID"), rolesToAssign.toArray(),QueryConstants.NOT_IN));
        for (Long role : rolesToAssign)
        {
            Row newRoleRow = new Row("AaaAuthorizedRole");
            newRoleRow.set("ACCOUNT_ID", acctID);
            newRoleRow.set("ROLE_ID", role);
            // findRow prevents a second row for a role the account already holds, e.g. keeping
            // Operator while adding one restriction adds a single row.
            if (dObj.findRow(newRoleRow) == null)
            {
                dObj.addRow(newRoleRow);
            }
        }
        MickeyLiteUtil.getPersistence().update(dObj);
    }
    
    /**
     * Combines the API-key lookup with getUserDetailsForUserId. It returns null both for an
     * unknown key and for any exception, and logs the exception first.
     */
    public Properties getUserDetailsForKey(String apiKey){
        
        try{
            DataObject dataObj = APIDBUtil.getInstance().getAPIKeyDOForKey(apiKey);
            if(dataObj.isEmpty()){
                return null;
            }
            return this.getUserDetailsForUserId(dataObj.getFirstValue("ApiKeyToUserMap","USERID").toString());
        }catch(Exception ex){
            OpManagerLogger.printErr(1, "OpManager API:: Exception Occured : ", ex);
            return null;
        }
    }
    
    /**
     * Passes a null domain, so the lookup in MickeyLiteUtil.getUserId runs without one.
     */
    public boolean isCustomerLogin(String userName) throws DataAccessException
    {
        return this.isCustomerLogin(userName,null);
    }
    
    public boolean isCustomerLogin(String userName,String domainName) throws DataAccessException
    {
        Long userId = MickeyLiteUtil.getUserId(userName, domainName);
        return this.isCustomerLogin(userId);

    }

    /**
     * A customer is a user whose cached permissions include "bvRestricted"; disjoint over a
     * one-element list is the same test as contains.
     */
    public boolean isCustomerLogin(long  userId) throws DataAccessException{
        
        OpManagerAPICache apicache = (OpManagerAPICache)cacheUtil.get("userIdcache", userId);
        return !Collections.disjoint(Arrays.asList("bvRestricted"),apicache.getPermissions());
    }

    /**
     * True when the cached permissions include "intfGroupRestricted".
     */
    public boolean isIntfGroupUser(long userId) throws DataAccessException{
        OpManagerAPICache apicache = (OpManagerAPICache)cacheUtil.get("userIdcache", userId);
        return apicache.getPermissions().contains("intfGroupRestricted");
    }
    /**
     * Uses the request's TimeZone parameter when it is present, not the text "null", and accepted
     * by TimeZoneUtil. Otherwise it falls back to the zone stored for the request's apiKey
     * parameter. The chosen zone is also stored as "userTimeZone" in the session, which is created
     * if missing.
     */
    public String getTZone(HttpServletRequest req,HttpServletResponse res)
    {
        String tZone = req.getParameter("TimeZone");
        if (tZone == null || "null".equalsIgnoreCase(tZone) || !TimeZoneUtil.checkForTimeZone(tZone)) {
            tZone = ApiDBUtil.getInstance().getTimeZone(req.getParameter("apiKey"));
        }
        req.getSession(true).setAttribute("userTimeZone", tZone);
        return tZone;
    }
    
    /**
     * Collects a user's flow-analysis group assignments into an ordered map and hands it, together
     * with obj, to UserManagement.doWithNFAResources. The Map must hold "operation" (a String),
     * "group" (a Long role id), "userId", "userName" and "tZone"; a missing operation or group
     * throws on dereference or unboxing.
     */
    public void addNFAUserProperties(DataObject obj, Map userProps){
        LinkedHashMap map = new LinkedHashMap();
        this.addNFADevicesUsingId(userProps, map);
        // Name lists are consulted only when none of the five id lists produced an entry, so as
        // soon as any id list is given, every name list is ignored.
        if (map.get("groupList") == null && map.get("groupListIP") == null && map.get("groupListBuss") == null && map.get("groupListAP") == null && map.get("groupListSSID") == null) {
            this.addNFADevicesUsingName(userProps, map);
        }
        String operation	=	(String)userProps.get("operation");
        long group			=	(Long)userProps.get("group");
        // isAdmin is true only when the role id resolves to exactly "Administrator", ignoring
        // case; other admin-like role names do not qualify.
        boolean isAdminprivilege	=	"Administrator".equalsIgnoreCase(ITOMAAAUtil.getRoleName(group));
        map.put("userId", (Long)userProps.get("userId"));
        map.put("userName", (String)userProps.get("userName"));
        map.put("group", group);
        map.put("tZone", (String)userProps.get("tZone"));
        map.put("isAdmin", isAdminprivilege);
        // "modify" sets editField and "add" sets addField, both as the string "true"; any other
        // operation sets neither.
        if(operation.equalsIgnoreCase("modify")) {
            map.put("editField", "true");
        }
        else if(operation.equalsIgnoreCase("add")) {
            map.put("addField", "true");
        }
        UserManagement usrmgmt	=	new UserManagement();
        usrmgmt.doWithNFAResources(map, obj);
    }
    
    /**
     * Resolves comma-separated group names into id arrays under the same keys that
     * addNFADevicesUsingId uses. Names resolving to -1 are dropped: for "Core,Edge" with Edge
     * unknown, groupList is [idOfCore]. The key is still written with an empty array when no name
     * resolves.
     */
    private void addNFADevicesUsingName(Map userProps, LinkedHashMap map){
        String devGrpList   	= (String)userProps.get("devGrpList");
        String IPGrpList	= (String)userProps.get("IPGrpList");
        String InfGrpList  	= (String)userProps.get("InfGrpList");
        String apGrpList    	= (String)userProps.get("apGrpList");
        String SSIDGrpList    	= (String)userProps.get("SSIDGrpList");
        
        if((devGrpList != null) && (!devGrpList.equals(""))){
            
        	List<Long> devGrpIdList = new ArrayList<Long>();
            
            // split keeps inner empty items, so "A,,B" also sends an empty name to the lookup.
            String grp[]		=	devGrpList.split(",");
            
            for(int i=0;i<grp.length;i++){

                // The lookup returns text that is parsed with Long.parseLong, so a null or
                // non-numeric answer throws NumberFormatException out of this method.
                long id = Long.parseLong(ApiDBUtil.getInstance().getDeviceGroupID(grp[i]));

                if(id != -1){
                	devGrpIdList.add(id);
                }
            }
            
            map.put("groupList", devGrpIdList.toArray(new Long[devGrpIdList.size()]));
        }
        if((IPGrpList != null) && (!IPGrpList.equals(""))){
        	
        	List<Long> ipGrpIdList = new ArrayList<Long>();
            
            String IPGrp[]	= IPGrpList.split(",");
            
            for(int i=0;i<IPGrp.length;i++){
                
            	long id = Long.parseLong(ApiDBUtil.getInstance().getIPGroupID(IPGrp[i]));
                if(id != -1){
                	ipGrpIdList.add(id);
                }
            }
            map.put("groupListIP", ipGrpIdList.toArray(new Long[ipGrpIdList.size()]));
        }
        if((InfGrpList != null) && (!InfGrpList.equals(""))){
        	List<Long> intfGrpIdList = new ArrayList<Long>();
        	String InfGrp[] = InfGrpList.split(",");

            for(int i=0;i<InfGrp.length;i++){	

            	long id = Long.parseLong(ApiDBUtil.getInstance().getInfGroupID(InfGrp[i]));

                if(id != -1){
                	intfGrpIdList.add(id); 
                }
            }
            map.put("groupListBuss", intfGrpIdList.toArray(new Long[intfGrpIdList.size()]));
        }
        
        if((apGrpList != null) && (!apGrpList.equals(""))){
        	List<Long> apGrpIdList = new ArrayList<Long>();
            
            String apGrp[]	=	apGrpList.split(",");

            for(int i=0;i<apGrp.length;i++){	

            	long id = Long.parseLong(ApiDBUtil.getInstance().getAPGroupID(apGrp[i]));

                if(id != -1){
                	apGrpIdList.add(id); 
                }
            }
            map.put("groupListAP", apGrpIdList.toArray(new Long[apGrpIdList.size()]));
        }
        
        if((SSIDGrpList != null) && (!SSIDGrpList.equals(""))){
        	List<Long> SSIDGrpIdList = new ArrayList<Long>();
            
            String SSIDGrp[]	=	SSIDGrpList.split(",");

            for(int i=0;i<SSIDGrp.length;i++){	

            	long id = Long.parseLong(ApiDBUtil.getInstance().getSSIDGroupID(SSIDGrp[i]));

                if(id != -1){
                	SSIDGrpIdList.add(id); 
                }
            }
            map.put("groupListSSID", SSIDGrpIdList.toArray(new Long[SSIDGrpIdList.size()]));
        }
    }
    
    /**
     * Turns "3,7,12" into {3, 7, 12}; null or empty input gives null, which callers read as "no
     * list given". Items must be bare digits, because Long.parseLong rejects " 7" with
     * NumberFormatException.
     */
    private long[] getDevIdArr(String idList){
    	
    	long[] intArr = null;
    	
    	if(!StringUtils.isEmpty(idList)){
    		String[] strArr = idList.split(",");
            intArr = new long[strArr.length];

    		for(int i=0; i<strArr.length; i++)
    		  intArr[i] = Long.parseLong(strArr[i]);
    	}
    	return intArr;
    }
    
    /**
     * Passes each supplied id array through ApiDBUtil's validators and stores the accepted ids
     * under the keys addNFAUserProperties checks. Parsing runs before the try, so a malformed id
     * string propagates to the caller. A failure while validating is only printed and leaves the
     * later keys unset.
     */
    public void addNFADevicesUsingId(Map userProps, LinkedHashMap map) {
		long[] devGrpIdArr = getDevIdArr((String) userProps.get("DevGrpIdList"));
		long[] ipGrpIdArr = getDevIdArr((String) userProps.get("IPGrpIdList"));
		long[] infGrpIdArr = getDevIdArr((String) userProps.get("InfGrpIdList"));
		long[] apGrpIdArr = getDevIdArr((String) userProps.get("apGrpIdList"));
		long[] SSIDIdArr = getDevIdArr((String) userProps.get("SSIDGrpIdList"));
		try {
			if (devGrpIdArr != null) {
				map.put("groupList", ApiDBUtil.getInstance().getValidDevGrpIDArr(devGrpIdArr));
			}
			if(ipGrpIdArr != null){
				map.put("groupListIP", ApiDBUtil.getInstance().getValidIPGrpIDArr(ipGrpIdArr));
			}
			if(infGrpIdArr != null){
				map.put("groupListBuss", ApiDBUtil.getInstance().getValidInfGrpIDArr(infGrpIdArr));
			}
			if(apGrpIdArr != null){
				map.put("groupListAP", ApiDBUtil.getInstance().getValidAPGrpIDArr(apGrpIdArr));
			}
			if(SSIDIdArr != null){
				map.put("groupListSSID", ApiDBUtil.getInstance().getValidSSIDGrpIDArr(SSIDIdArr));
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
    
    // Returns the user's AUTH_METHOD property, or "local" when none is stored
    public String getAuthMethod(long loginId) {
        String authMethod = "local";
        try {
            Criteria crit = new Criteria(new Column("AaaUserProperty", "USER_ID"), loginId, QueryConstants.EQUAL);
            Criteria crit1 = new Criteria(new Column("AaaUserProperty", "PROP_NAME"), "AUTH_METHOD", QueryConstants.EQUAL);
            DataObject obj = DataAccess.get("AaaUserProperty", crit.and(crit1));
            // If several AUTH_METHOD rows exist, the first one wins; a lookup error is printed and
            // also leaves "local".
            if(!obj.isEmpty()){
                Row r = obj.getFirstRow("AaaUserProperty");
                authMethod = r.get("PROP_VALUE").toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return authMethod;
    }
    /**
     * Returns {"selectedGroups", "remainingGroups"}, both mapping IP group id to name. Remaining
     * starts as every active IP group the caller may see, and the ids in ipList are moved from
     * remaining to selected. Ids the caller cannot see never appear in selected.
     */
    public Map nfaIPGroup(Long[] ipList) throws Exception {
        Map ipGroups = new HashMap();
        Map selectedGroups = new HashMap();
        Map remainingGroups = new HashMap();
        ipGroups.put("selectedGroups", selectedGroups);
        ipGroups.put("remainingGroups", remainingGroups);
        Long[] roleMap = null;
        // For a client request from a non-admin, the allowed ids come from the thread-local
        // "IPGroupRole". A null array means no access, and the method returns both maps empty. The
        // assignment inside the condition leaves roleMap non-null whenever the later check
        // dereferences it.
        if (NFACredentialThreadLocal.isClntReq() && !NFACredentialThreadLocal.isUserRole("Administrator") && (roleMap = (Long[])NFACredentialThreadLocal.getVal("IPGroupRole")) == null) {
            return ipGroups;
        }
        // Top-site groups and groups whose IP_GROUP_STATE is not 0 are never offered.
        Criteria crit = new Criteria(new Column("IPGroups", "IS_TOPSITES"), 0, QueryConstants.EQUAL);
        crit = crit.and(new Criteria(new Column("IPGroups", "IP_GROUP_STATE"), 0, QueryConstants.EQUAL));
        // A first element of -1 means the caller may see every group, so the id filter is added
        // only for real id lists.
        if (NFACredentialThreadLocal.isClntReq() && !NFACredentialThreadLocal.isUserRole("Administrator") && roleMap[0] != -1L) {
        	crit = crit.and(new Criteria(new Column("IPGroups", "IP_GROUP_ID"), (Object)roleMap, QueryConstants.IN));
        }
        final DataObject obj = DataAccess.get("IPGroups", crit);
        if (!obj.isEmpty()) {
            final Iterator<Row> ipRows = obj.getRows("IPGroups");
            while (ipRows.hasNext()) {
                final Row ipRow = ipRows.next();
                final Long grpId = (Long)ipRow.get("IP_GROUP_ID");
                final String grpName = ipRow.get("IP_GROUP_NAME").toString();
                remainingGroups.put(grpId, grpName);
            }
        }
        if (ipList != null) {
            for (final Long val : ipList) {
                if (remainingGroups.containsKey(val)) {
                    selectedGroups.put(val, remainingGroups.remove(val));
                }
                else {
                    selectedGroups.remove(val);
                }
            }
        }
        return ipGroups;
    }
    
    
    
    /**
     * Same selected/remaining layout as nfaIPGroup for interface (BusinessView) groups. A null
     * query from getSelectQuery means the caller has no interface-group access, and both maps come
     * back empty.
     */
    public Map nfaIntfGroup(final Long[] intfList) throws Exception {
        final Map intfGroups = new HashMap();
        final Map selectedGroups = new HashMap();
        final Map remainingGroups = new HashMap();
        intfGroups.put("selectedGroups", selectedGroups);
        intfGroups.put("remainingGroups", remainingGroups);
        SelectQuery selQry  = this.getSelectQuery(false, false);
        if (selQry == null) {
            return intfGroups;
        }
        final DataObject obj = DataAccess.get(selQry);
        if (!obj.isEmpty()) {
            final Iterator<Row> intfRows = obj.getRows("BusinessView");
            while (intfRows.hasNext()) {
                final Row intfRow = intfRows.next();
                final Long grpId = (Long)intfRow.get("BUSS_ID");
                final String grpName = intfRow.get("BUSS_NAME").toString();
                remainingGroups.put(grpId, grpName);
            }
        }
        if (intfList != null) {
            for (final Long val : intfList) {
                if (remainingGroups.containsKey(val)) {
                    selectedGroups.put(val, remainingGroups.remove(val));
                }
                else {
                    selectedGroups.remove(val);
                }
            }
        }
        return intfGroups;
    }
    
    /**
     * Gathers device groups from three queries: groups reaching ordinary flow interfaces, groups
     * reaching wireless-controller AP entries, and groups reaching cloud network interfaces. Their
     * results are merged into one remaining map keyed by group id, so a group found by several
     * queries appears once. Selection then works as in nfaIPGroup.
     */
    public Map nfaDevGroup(Long[] devList) throws Exception {
        Map devGroups       = new HashMap();
        Map selectedGroups  = new HashMap();
        Map remainingGroups = new HashMap();
        SelectQuery sqlDevGrp;
        SelectQuery sqlWlcGrp;
        SelectQuery sqlCloudDev;
        DataObject obj;
        devGroups.put("selectedGroups", selectedGroups);
        devGroups.put("remainingGroups", remainingGroups);
        sqlDevGrp = this.getSelectQuery(true, false);
        sqlWlcGrp = this.getSelectQuery(true, true);
        sqlCloudDev = this.getSelectQuery(true, false,true);
        // All three queries pass the same "GroupRole" check, so within one call they are either
        // all null or all built, and this test covers the cloud query too.
        if (sqlDevGrp == null && sqlWlcGrp == null) {
            return devGroups;
        }
        if (sqlDevGrp != null) {
            this.getRemainGrps(DataAccess.get(sqlDevGrp), remainingGroups);
        }
        if (sqlWlcGrp != null) {
            this.getRemainGrps(DataAccess.get(sqlWlcGrp), remainingGroups);
        }
        if (sqlCloudDev != null) {
            this.getRemainGrps(DataAccess.get(sqlCloudDev), remainingGroups);
        }
        if (devList != null) {
            for (final Long val : devList) {
                if (remainingGroups.containsKey(val)) {
                    selectedGroups.put(val, remainingGroups.remove(val));
                }
                else {
                    selectedGroups.remove(val);
                }
            }
        }
        return devGroups;
    }

    
    
    /**
     * Adds each GroupInfo row as id to name; when a later query returns the same id again, the put
     * simply overwrites it with the same entry.
     */
    private void getRemainGrps(final DataObject obj, final Map remainingGroups) throws Exception {
        if (obj.isEmpty()) {
            return;
        }
        final Iterator<Row> devRows = obj.getRows("GroupInfo");
        while (devRows.hasNext()) {
            final Row devRow = devRows.next();
            final Long grpId = (Long)devRow.get("GROUP_ID");
            final String grpName = devRow.get("GROUP_NAME").toString();
            remainingGroups.put(grpId, grpName);
        }
    }
    
    /**
     * Defaults to the non-cloud form, with the router and interface tables of on-premise devices.
     */
    private SelectQuery getSelectQuery(final boolean isDevGrp, final boolean isWLC) {
    	return getSelectQuery(isDevGrp, isWLC, false);
    }
    
    /**
     * Builds the join that lists groups with at least one active member. Device groups chain
     * GroupInfo, GroupRouterMap, a router table and an interface table; interface groups chain
     * BusinessView and BussDeviceMap straight to the interface table. For example, (true, true,
     * false) joins NetFlow_Router to NetFlow_APMAC on ROUTER_ID, and (true, false, true) joins
     * AWSRegion to NetFlow_NetworkInterface on REGION_ID. It returns null when the caller's
     * thread-local role array for that kind is missing.
     */
    private SelectQuery getSelectQuery(final boolean isDevGrp, final boolean isWLC, final boolean isCloudDev) {
        Long[] roleMap = null;
        // Device groups use the "GroupRole" entry and interface groups use "INFGrpRole"; both are
        // consulted only for non-admin client requests.
        if (isDevGrp) {
            if (NFACredentialThreadLocal.isClntReq() && !NFACredentialThreadLocal.isUserRole("Administrator") && (roleMap = (Long[])NFACredentialThreadLocal.getVal("GroupRole")) == null) {
                return null;
            }
        }
        else if (NFACredentialThreadLocal.isClntReq() && !NFACredentialThreadLocal.isUserRole("Administrator") && (roleMap = (Long[])NFACredentialThreadLocal.getVal("INFGrpRole")) == null) {
            return null;
        }
        final String mainTable = isDevGrp ? "GroupInfo" : "BusinessView";
        final String mapTable = isDevGrp ? "GroupRouterMap" : "BussDeviceMap";
        final String routerTable = isCloudDev ? "AWSRegion" : "NetFlow_Router";
        final String interfaceTable = isCloudDev ? "NetFlow_NetworkInterface" : (isWLC ? "NetFlow_APMAC" : "NetFlow_Interface"); 
        final String idColumn = isDevGrp ? "GROUP_ID" : "BUSS_ID";
        final String rColName = isCloudDev ? "REGION_ID" : "ROUTER_ID";
        final SelectQuery sq = (SelectQuery)new SelectQueryImpl(new Table(mainTable));
        sq.addJoin(new Join(mainTable, mapTable, new Criteria(new Column(mainTable, idColumn), new Column(mapTable, idColumn), QueryConstants.EQUAL), Join.INNER_JOIN));
        if (isDevGrp) {
            // The map table's ROUTER_ID column is matched to ROUTER_ID, or to REGION_ID when the
            // router table is the cloud region table.
            sq.addJoin(new Join(mapTable, routerTable, new Criteria(new Column(mapTable, "ROUTER_ID"), (Object)new Column(routerTable, rColName), QueryConstants.EQUAL), Join.INNER_JOIN));
            sq.addJoin(new Join(routerTable, interfaceTable, new Criteria(new Column(routerTable, rColName), (Object)new Column(interfaceTable, rColName), QueryConstants.EQUAL), Join.INNER_JOIN));
            // Inner joins plus STATE 0 mean a group with no active interface is left out of the
            // result entirely.
            final Criteria cri = new Criteria(new Column(interfaceTable, "STATE"), 0L, QueryConstants.EQUAL);
            sq.setCriteria(cri);
            if (!isWLC || !isCloudDev) {
            	sq.getCriteria().and(new Column(interfaceTable, "INTERFACE_INDEX"), (Object)new Long(0), QueryConstants.NOT_EQUAL);
            }
            // The caller's allowed ids are added to the STATE criteria; a first element of -1
            // skips the filter and shows all groups.
            if (NFACredentialThreadLocal.isClntReq() && !NFACredentialThreadLocal.isUserRole("Administrator") && roleMap[0] != -1L) {
                sq.setCriteria(sq.getCriteria().and(new Criteria(new Column(mainTable, idColumn), (Object)roleMap, QueryConstants.IN)));
            }
        }
        else {
            // Interface groups map DEVICE_ID to INTERFACE_ID, and the STATE 0 condition sits in
            // the join itself rather than in the WHERE criteria.
            sq.addJoin(new Join(mapTable, interfaceTable, new Criteria(new Column(mapTable, "DEVICE_ID"), (Object)new Column(interfaceTable, "INTERFACE_ID"), QueryConstants.EQUAL).and(new Criteria(new Column(interfaceTable, "STATE"), 0L, QueryConstants.EQUAL)), Join.INNER_JOIN));
            if (NFACredentialThreadLocal.isClntReq() && !NFACredentialThreadLocal.isUserRole("Administrator") && roleMap[0] != -1L) {
                final Criteria devCrit = new Criteria(new Column(mainTable, idColumn), (Object)roleMap, QueryConstants.IN);
                // No criteria were set on this branch before, so setCriteria here holds only the
                // id filter.
                sq.setCriteria(devCrit);
            }
        }
        // Only the main table's columns are selected, so callers read groups from mainTable's rows
        // alone.
        sq.addSelectColumn(new Column(mainTable, "*"));
        return sq;
    }
    
    /**
     * Lists access-point groups with at least one AP entry in STATE 0, or returns null when a
     * non-admin client request has no "APGrpRole" array. A first element of -1 leaves the list
     * unfiltered.
     */
    public SelectQuery getSelectQueryForAPGrp() {
        Long[] roleMap = null;
        
        if (NFACredentialThreadLocal.isClntReq() && !NFACredentialThreadLocal.isUserRole("Administrator") && (roleMap = (Long[])NFACredentialThreadLocal.getVal("APGrpRole")) == null) {
            return null;
        }
       
        final String mainTable = "AccessPointGroupInfo";
        final String mapTable = "APGroupMap";
        final String interfaceTable = "NetFlow_APMAC"; 
        final String idColumn = "APG_ID";
        final SelectQuery sq = new SelectQueryImpl(new Table(mainTable));
        sq.addJoin(new Join(mainTable, mapTable, new Criteria(new Column(mainTable, idColumn), new Column(mapTable, idColumn), QueryConstants.EQUAL), Join.INNER_JOIN));
        sq.addJoin(new Join(mapTable,interfaceTable, new Criteria(new Column(mapTable, "AP_ID"), (Object)new Column(interfaceTable, "APMAC_ID"), QueryConstants.EQUAL).and(new Criteria(new Column(interfaceTable, "STATE"), 0L, QueryConstants.EQUAL)), Join.INNER_JOIN));
        if (NFACredentialThreadLocal.isClntReq() && !NFACredentialThreadLocal.isUserRole("Administrator") && roleMap[0] != -1L) {
            final Criteria devCrit = new Criteria(new Column(mainTable, idColumn), (Object)roleMap, QueryConstants.IN);
            sq.setCriteria(devCrit);
        }
        sq.addSelectColumn(new Column(mainTable, "*"));
        return sq;
    }
    
    /**
     * Lists SSID groups joined to their SSIDs, or returns null when a non-admin client request has
     * no "SSIDGrpRole" array. Unlike the other group queries, it applies no STATE condition.
     */
    public SelectQuery getSelectQueryForSSIDGrp() {
        Long[] roleMap = null;
        
        if (NFACredentialThreadLocal.isClntReq() && !NFACredentialThreadLocal.isUserRole("Administrator") && (roleMap = (Long[])NFACredentialThreadLocal.getVal("SSIDGrpRole")) == null) {
            return null;
        }
         
        final SelectQuery sq = new SelectQueryImpl(new Table("SSIDGroupInfo"));
        sq.addJoin(new Join("SSIDGroupInfo", "SSIDGroupMap", new Criteria(new Column("SSIDGroupInfo", "SSID_GROUP_ID"), new Column("SSIDGroupMap", "SSID_GROUP_ID"), QueryConstants.EQUAL), Join.INNER_JOIN));
        sq.addJoin(new Join("SSIDGroupMap", "NetFlow_SSID", new Criteria(new Column("SSIDGroupMap", "SSID_ID"), new Column("NetFlow_SSID", "SSID_ID"), QueryConstants.EQUAL), Join.INNER_JOIN));
        if (NFACredentialThreadLocal.isClntReq() && !NFACredentialThreadLocal.isUserRole("Administrator") && roleMap[0] != -1L) {
            final Criteria devCrit = new Criteria(new Column("SSIDGroupInfo", "SSID_GROUP_ID"), (Object)roleMap, QueryConstants.IN);
            sq.setCriteria(devCrit);
        }
        sq.addSelectColumn(new Column("SSIDGroupInfo", "*"));
        return sq;
      }
    
    /**
     * Returns five selected/remaining maps keyed ipGroup, interfaceGroup, deviceGroup,
     * accessPointGroup and ssidGroup. The selected ids come from the target user's stored
     * associations, while the offered groups are limited by the role of the request's own caller,
     * read from NFACredentialThreadLocal.
     */
    public Map getUserGroupRole(Long userId) throws Exception {
        final NFACredentialBean credBean = NFACredentialHandler.getInstance().getUserGroupRole(userId);
        final Long[] devGroups = credBean.getAssociatedDeviceGrpIds();
        final Long[] ipGroups = credBean.getAssociatedIpGrpIds();
        final Long[] intfGroups = credBean.getAssociatedIntfGrpIds();
        final Long[] apGroups = credBean.getAssociatedApGrpIds();
        final Long[] ssidGroups = credBean.getAssociatedSSIDGrpIds();
        final Map toRet = new HashMap();
        toRet.put("ipGroup", this.nfaIPGroup(ipGroups));
        toRet.put("interfaceGroup", this.nfaIntfGroup(intfGroups));
        toRet.put("deviceGroup", this.nfaDevGroup(devGroups));
        toRet.put("accessPointGroup", this.nfaAPGroup(apGroups));
        toRet.put("ssidGroup", this.nfaSSIDGroup(ssidGroups));
        return toRet;
    }
    
    /**
     * Returns the resource ids of the user's firewall view as strings, or null when there is none
     * or the lookup fails. Rows whose VIEW_RESOURCE is "1=1" are excluded; updateFwaColIdForUser
     * writes that value for collector-based views. When several rows remain, the last one read
     * wins.
     */
    public String[] getFirewallResourcesForUser(final long userId){
        String ids[] = null;
        try{
            Criteria crit = new Criteria(new Column("UserResourceView","USER_ID"),userId,QueryConstants.EQUAL);
            Criteria crit1 = new Criteria(new Column("UserResourceView","VIEW_RESOURCE"), "1=1", QueryConstants.NOT_EQUAL);
            DataObject obj = DataAccess.get("UserResourceView",crit.and(crit1));
            if(!obj.isEmpty()){
                Iterator<Row> itr = obj.getRows("UserResourceView");
                while(itr.hasNext()){
                    Row r = itr.next();
                    String resourceIds = (String)r.get("VIEW_RESOURCE");
                    ids = resourceIds.split(",");
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return ids;
    }
    
    /**
     * Returns "selectedDevices" and "remainingDevices" as id to name maps. On the admin server,
     * remaining starts empty and "selCollDevices" is filled from AdminServerUtil instead, so no
     * device can be selected there. Elsewhere, remaining starts as a copy of FAServerUtil's device
     * map and the user's resource ids are moved into selected.
     */
    public Map getFirewallResources(String userId) throws Exception{
        Map toRet = new HashMap();
        Map<Long, String> selectedDevices = new HashMap();
        Map<Long, String> remainingDevices = null;
        boolean isAdminServer = StartUPUtil.getInstance().isAdminServer();
        if (isAdminServer) {
            remainingDevices = new HashMap();
            toRet.put("selCollDevices", AdminServerUtil.getInstance().getColIdForOprUser(userId)); 
        }else{
            // The copy lets removals below leave FAServerUtil's own map untouched.
            remainingDevices = new HashMap(FAServerUtil.getIdResNameMap());
        } 
        if (userId != null) {
            final String[] ids = this.getFirewallResourcesForUser(Long.valueOf(userId));
            if (ids != null) {
                // Ids with no entry in remaining are skipped; a non-numeric id throws
                // NumberFormatException out of the method.
                for (final String id : ids) {
                    final Long val = Long.valueOf(id);
                    if (remainingDevices.containsKey(val)) {
                        selectedDevices.put(val, remainingDevices.remove(val));
                    }
                }
            }
        }
        toRet.put("selectedDevices", selectedDevices);
        toRet.put("remainingDevices", remainingDevices);
        return toRet;
    }
    
    /**
     * Replaces the user's firewall views with one "All Devices" view listing fwaResources, with
     * RA_MODE "0". Existing view rows are deleted first, so a null fwaResources leaves the user
     * with no view row. Exceptions are only printed, so a failure after the delete leaves the user
     * without a view.
     */
    public void updateFirewallResourcesForUser(final String fwaResources, final long userId) {
        try {
            Criteria crit = new Criteria(new Column("UserResourceView", "USER_ID"), userId, QueryConstants.EQUAL);
            DataAccess.delete(crit);
            if (fwaResources != null) {
                DataObject dobj = DataAccess.constructDataObject();
                Row resourceRow = new Row("UserResourceView");
                resourceRow.set("USER_ID", userId);
                resourceRow.set("VIEW_NAME", "All Devices");
                resourceRow.set("VIEW_RESOURCE", (Object)fwaResources);
                resourceRow.set("RA_MODE", "0");
                dobj.addRow(resourceRow);
                
                // DEFAULT_VIEWID points the view at itself, using the VIEW_ID read back from the
                // row after it was added to the DataObject.
                resourceRow.set("DEFAULT_VIEWID",dobj.getFirstRow("UserResourceView").get("VIEW_ID"));
                DataAccess.add(dobj);
                // Drops the user's entry from FwUtil's user map, but only on this branch where a
                // new view was written.
                FwUtil.removeFromUserMap(userId);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Rebuilds the user's firewall view for collectors: one "All Devices" view with VIEW_RESOURCE
     * "1=1", plus one CollectorToURVMapping row per id in collId. For "3,7", two mapping rows are
     * written, each tied to the new VIEW_ID and taking DISPLAYNAME from the first existing mapping
     * row of its collector. The view rows are deleted before the new ones are added.
     */
    public void updateFwaColIdForUser(final String collId, final long userId) {
        try {
            final Criteria crit = new Criteria(new Column("UserResourceView", "USER_ID"), userId, QueryConstants.EQUAL);
            DataAccess.delete(crit);
            if (collId != null) {
                final DataObject dobj = DataAccess.constructDataObject();
                final Row resourceRow = new Row("UserResourceView");
                resourceRow.set("USER_ID", userId);
                resourceRow.set("VIEW_NAME", "All Devices");
                resourceRow.set("VIEW_RESOURCE", "1=1");
                dobj.addRow(resourceRow);
                DataObject colToURV = null;
                resourceRow.set("DEFAULT_VIEWID", dobj.getFirstRow("UserResourceView").get("VIEW_ID"));
                Row colToURVRow = null;

                // Every item must parse as a long; a bad id throws inside the try, and the new
                // rows are then never added.
                final String[] arr = collId.split(",");
                for (int i = 0; i < arr.length; ++i) {
                	colToURVRow = new Row("CollectorToURVMapping");

                    final Long cid = Long.parseLong(arr[i]);                    
                    colToURV = DataAccess.get("CollectorToURVMapping", new Criteria(new Column("CollectorToURVMapping", "CID"), (Object)cid, QueryConstants.EQUAL));
                    
                    colToURVRow.set("CID", cid);
                    colToURVRow.set("VIEW_ID", dobj.getFirstRow("UserResourceView").get("VIEW_ID"));
                    colToURVRow.set("DISPLAYNAME", colToURV.getFirstRow("CollectorToURVMapping").get("DISPLAYNAME"));
                    colToURVRow.set("VIEW_RESOURCE", "1=1");
                    dobj.addRow(colToURVRow);
                }
                DataAccess.add(dobj);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Maps LOGIN_ID to login name for every login holding Administrator, FullAccessAdmin or
     * ROAdmin. These names are fixed here rather than taken from ITOMAAAUtil. A failed query
     * leaves the map empty.
     */
    public Map getAdminUserList() {
        final Map userList = new HashMap();
        try {
            final List tables = new ArrayList();
            final String[] roleList = {"Administrator","FullAccessAdmin","ROAdmin"};

            tables.add("AaaLogin");
            tables.add("AaaUser");
            tables.add("AaaAccount");
            tables.add("AaaAuthorizedRole");
            tables.add("AaaRole");
            final Criteria crit = new Criteria(new Column("AaaRole", "NAME"), roleList, QueryConstants.IN);
            final DataObject dObj = DataAccess.get(tables, crit);
            final Iterator<Row> itr = dObj.getRows("AaaLogin");
            while (itr.hasNext()) {
                final Row r = itr.next();
                userList.put((Long)r.get("LOGIN_ID"), (String)r.get("NAME"));
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return userList;
    }
    
    /**
     * Returns "selectedList" (the operator's current approvers) and "remainingList" (the other
     * admins), both login id to name. Approvers who are no longer admins are not in the admin
     * list, so they are dropped. A null loginId offers every admin unselected.
     */
    public Map getNCMApprovalUsers(Long loginId) {
        final Map usersMap = new HashMap();
        Map remainingList = null;
        remainingList = this.getAdminUserList();
        final Map selectedList = new HashMap();
        Criteria crit = null;
        try {
            if (loginId != null) {
                crit = new Criteria(new Column("NCMApprovalUsers", "OPERATOR_LOGIN_ID"), (Object)loginId, QueryConstants.EQUAL);
                final DataObject obj = DataAccess.get("NCMApprovalUsers", crit);
                final Iterator<Row> itr = obj.getRows("NCMApprovalUsers");
                while (itr.hasNext()) {
                    final Row r = itr.next();
                    final Long approverId = (Long)r.get("APPROVER_LOGIN_ID");
                    if (remainingList.containsKey(approverId)) {
                        selectedList.put(approverId, remainingList.remove(approverId));
                    }
                }
            }
            // These puts come after the query, so if the query throws, usersMap is returned
            // without either key.
            usersMap.put("selectedList", selectedList);
            usersMap.put("remainingList", remainingList);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return usersMap;
    }
    
    /**
     * Returns the stored ZONE_ID for the given id, or "" when the lookup fails.
     */
    public String getTimeZone(final long loginId) {
        String tZone = "";
        Row row;
        final SelectQuery sq = (SelectQuery)new SelectQueryImpl(new Table("User_TZone"));
        sq.addSelectColumn(new Column("User_TZone", "*"));
        sq.setCriteria(new Criteria(new Column("User_TZone", "USER_ID"), (Object)loginId, QueryConstants.EQUAL));
        try {
            final DataObject dObj = DataAccess.get(sq);
            if (dObj != null) {
                row = dObj.getRow("User_TZone");
                tZone = (String)row.get("ZONE_ID");
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return tZone;
    }
    
    /**
     * Outside the flow-analysis editions, privilege is the cached authorization flag. In those
     * editions, a request running with the thread-local role "OPERATOR" is always privileged; any
     * other request falls back to that flag.
     */
    public boolean isUserPrivileged(String apiKey) throws DataAccessException{
        if(!NmsUtil.isNetFlow && !NmsUtil.isNetFlowDE){
            return this.isUserAuthorized(apiKey);
        }
        if(NFACredentialThreadLocal.isUserRole("OPERATOR")){
            return true;
        }
        return this.isUserAuthorized(apiKey);
    }
    
    /**
     * False for an unknown key; otherwise the key's user is checked for the "guestAccess"
     * permission.
     */
    private boolean isGuestUser(String apiKey) throws DataAccessException{
        DataObject dataObj = APIDBUtil.getInstance().getAPIKeyDOForKey(apiKey);
        if (dataObj.isEmpty()) {
            return false;
        }
        Long userId = Long.valueOf(dataObj.getFirstValue("ApiKeyToUserMap", "USERID").toString());
        return this.isGuestUser(userId);
    }
    
    public boolean isGuestUser(long userId) throws DataAccessException{
        return ITOMAAAUtil.checkUserPermission(userId,"guestAccess");
    }
    
    /**
     * A flow-analysis guest is a guestAccess user on the NetFlow edition; every other edition
     * answers false.
     */
    public boolean isNetFlowGuest(String apiKey) throws DataAccessException{
        return (NmsUtil.isNetFlow && this.isGuestUser(apiKey)) ? true : false;
    }
    
    /**
     * Unlike the key and id overloads, this checks the current request's thread-local role
     * "VOUser" rather than the guestAccess permission.
     */
    public boolean isNetFlowGuest() {
        return NmsUtil.isNetFlow && NFACredentialThreadLocal.isUserRole("VOUser");
    }
    
    public boolean isNetFlowGuest(Long userId) throws DataAccessException{
        return (NmsUtil.isNetFlow && this.isGuestUser(userId)) ? true : false;
    }
    
    /**
     * True only on the NetFlow edition for a request whose thread-local role is "OPERATOR".
     */
    public boolean isNetFlowOperator() {
        return NmsUtil.isNetFlow && NFACredentialThreadLocal.isUserRole("OPERATOR");
    }
    
	/**
	 * Pushes a logout notice to, and closes, every websocket whose HTTP session belongs to one of
	 * userIds, except the caller's own session. If the caller is one of those users, AuthUtil
	 * closes the caller's other sessions. Otherwise a new thread sleeps 10 seconds and then closes
	 * all sessions of each user. Failures are logged and never reach the caller.
	 */
	public void logoutPassChangedUser(HttpServletRequest request, String... userIds) {
		try {
			// getSession(false) does not create a session. Without one, the websocket pass still
			// runs, and the later attribute read fails into the outer catch.
			HttpSession curSession = request.getSession(false);
			Set<String> userIdsSet = new HashSet<>(userIds.length);
			for (String userId : userIds)
				userIdsSet.add(userId);
			Properties props = new Properties();
            props.setProperty("message", NmsUtil.GetString("webclient.user.password.changed.logout.notify"));
            JSONObject dataObj = APIUtil.getInstance().propertiesToJSONObject(props);
            JSONObject notifObj = new JSONObject();
            notifObj.put("logoutPassChangedUser", dataObj);
            for (Object session : PNSProvider.getAllSessions().values()) {
                Session webSocketSession = (Session) session;
                HttpSession httpSession = (HttpSession) webSocketSession.getUserProperties().get("httpSession");
        		// The ids are compared as strings, so they must have the same text form as the
        		// session's "userId" attribute, e.g. "5".
        		String sessionUserId = (String) httpSession.getAttribute("userId");
        		// The reference comparison keeps the socket of the caller's own session open even
        		// when that session belongs to a listed user.
        		if (sessionUserId != null && userIdsSet.contains(sessionUserId) && curSession != httpSession) {
                	PNSProvider.sendToSession(webSocketSession, notifObj.toString());
                    webSocketSession.close();
            	}
            }
            String requestUserID = (String) curSession.getAttribute("userId");
    		if (userIdsSet.contains(requestUserID)) {
				AuthUtil.closeAllOtherSessions(request);  
        	}
        	else {
				// The sleep happens on the new thread, so this method returns at once; the thread
				// parses each id with Long.parseLong, and a bad id only logs.
				new Thread(new Runnable() {
					public void run() {
						try {
							Thread.sleep(10 * 1000);
								for (String userID : userIdsSet) {
									AuthUtil.closeAllSessions(Long.parseLong(userID)); 
								}
						}
					    catch (Exception e) {
							OpManagerLogger.printLog(3, "Exception occured while removing the cookie details of the password changed user.");
							e.printStackTrace();
					    }
					}
				}).start(); 
        	}   
		}		
        catch (Exception e) {
			OpManagerLogger.printLog(3, "Problem occurred while closing websocket for password changed user.");
			e.printStackTrace();
        }
	}
    /**
     * Access-point counterpart of nfaIPGroup: remaining holds the visible AP groups from
     * getSelectQueryForAPGrp, and the requested ids are moved into selected. A null query gives
     * two empty maps.
     */
    public Map nfaAPGroup(final Long[] apList) throws Exception {
        final Map apGroups = new HashMap();
        final Map selectedGroups = new HashMap();
        final Map remainingGroups = new HashMap();
        apGroups.put("selectedGroups", selectedGroups);
        apGroups.put("remainingGroups", remainingGroups);
        SelectQuery selQry  = this.getSelectQueryForAPGrp();
        if (selQry == null) {
            return apGroups;
        }
        final DataObject obj = DataAccess.get(selQry);
        if (!obj.isEmpty()) {
            final Iterator<Row> apgRows = obj.getRows("AccessPointGroupInfo");
            while (apgRows.hasNext()) {
                final Row apgRow = apgRows.next();
                final Long grpId = (Long)apgRow.get("APG_ID");
                final String grpName = apgRow.get("APG_NAME").toString();
                remainingGroups.put(grpId, grpName);
            }
        }
        if (apList != null) {
            for (final Long val : apList) {
                if (remainingGroups.containsKey(val)) {
                    selectedGroups.put(val, remainingGroups.remove(val));
                }
                else {
                    selectedGroups.remove(val);
                }
            }
        }
        return apGroups;
    }
    
    /**
     * SSID counterpart of nfaAPGroup, reading SSID_GROUP_ID and SSID_GROUP_NAME from the rows of
     * getSelectQueryForSSIDGrp.
     */
    public Map nfaSSIDGroup(final Long[] ssidList) throws Exception {
        final Map ssidGroups = new HashMap();
        final Map selectedGroups = new HashMap();
        final Map remainingGroups = new HashMap();
        ssidGroups.put("selectedGroups", selectedGroups);
        ssidGroups.put("remainingGroups", remainingGroups);
        SelectQuery selQry  = this.getSelectQueryForSSIDGrp();
        if (selQry == null) {
            return ssidGroups;
        }
        final DataObject obj = DataAccess.get(selQry);
        if (!obj.isEmpty()) {
            final Iterator<Row> ssidgRows = obj.getRows("SSIDGroupInfo");
            while (ssidgRows.hasNext()) {
                final Row ssidgRow = ssidgRows.next();
                final Long grpId = (Long)ssidgRow.get("SSID_GROUP_ID");
                final String grpName = ssidgRow.get("SSID_GROUP_NAME").toString();
                remainingGroups.put(grpId, grpName);
            }
        }
        if (ssidList != null) {
            for (final Long val : ssidList) {
                if (remainingGroups.containsKey(val)) {
                    selectedGroups.put(val, remainingGroups.remove(val));
                }
                else {
                    selectedGroups.remove(val);
                }
            }
        }
        return ssidGroups;
    }
 
    
    /**
     * Sets AaaAccountStatus.STATUS through the join AaaUser, AaaLogin, AaaAccount,
     * AaaAccountStatus. Only the first status row changes, so with several accounts the others
     * keep their status. The central handlers call it with "ACTIVE" and "EXPIRED".
     */
    public void updateUserStatus(long userId, String status)throws DataAccessException {
        SelectQuery sq=new SelectQueryImpl(new Table("AaaUser"));
        sq.addJoin(new Join("AaaUser", "AaaLogin", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.INNER_JOIN));
        sq.addJoin(new Join("AaaLogin", "AaaAccount", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.INNER_JOIN));
        sq.addJoin(new Join("AaaAccount", "AaaAccountStatus", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, Join.INNER_JOIN));
        sq.setCriteria(new Criteria(new Column("AaaUser", "USER_ID"),userId,QueryConstants.EQUAL));
        sq.addSelectColumn(new Column("AaaAccountStatus", "*"));

        DataObject userData = DataAccess.get(sq);
        Row accStatusRow = userData.getFirstRow("AaaAccountStatus");
        accStatusRow.set("STATUS", status);
        userData.updateRow(accStatusRow);
        DataAccess.update(userData);
    }



    /**
     * The RMM edition always allows deleting admins, without consulting the cache. Elsewhere the
     * system property "usermanagement.admin.allowdelete" is read once and cached;
     * Boolean.parseBoolean makes any value other than "true" (any case) mean false.
     */
    public boolean isAdminDeleteAllowed(){

        if(NmsUtil.isRMMEdition){
            return true;
        }
        if(this.adminDeleteAllowed!=null){
            return this.adminDeleteAllowed;
        }else{
            String prop = System.getProperty("usermanagement.admin.allowdelete", "false");
            this.adminDeleteAllowed = Boolean.parseBoolean(prop);
            return this.adminDeleteAllowed;
        }
    }
    
    /**
     * True when any given role appears in the request's "USERROLE" list, e.g. ("Administrator",
     * "Operator") for an Operator. Null roles give false. The request props must carry that list,
     * or contains throws.
     */
    public boolean isCurrentUserInRole(String... roles){
        Properties userProps = (Properties) APIThreadLocal.get();
        List<String> rolesList = (List<String>)userProps.get("USERROLE");
        if(roles != null){
            for (String role : roles) {
                if (rolesList.contains(role)) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Reads the user's roles from the database on every call. With roles [Operator] and the
     * arguments ("Administrator", "Operator"), the result is true. A null id or a user without
     * matching roles gives false.
     */
    public boolean isUserInGivenRole(Long userId, String... roles) throws DataAccessException{
        if(userId==null){
            return false;
        }
        List<String> userRoles = this.getRoleListForUser(userId);
        if(userRoles != null && !userRoles.isEmpty()){
            for (String role : roles) {
                if (userRoles.contains(role)) {
                    return true;
                }
            }
        }
        return false;

    }
    
    public boolean isUserInGivenRole(String userName, String domainName, String... roles) throws DataAccessException{
        Long userId = MickeyLiteUtil.getUserId(userName, domainName);
        return this.isUserInGivenRole(userId, roles);
    }

    /**
     * An unknown API key gives false rather than an exception.
     */
    public boolean isUserForKeyInGivenRole(String apiKey, String... roles) throws DataAccessException{
        DataObject dataObj = APIDBUtil.getInstance().getAPIKeyDOForKey(apiKey);
        if (dataObj.isEmpty()) {
            return false;
        }
        Long userId = Long.valueOf(dataObj.getFirstValue("ApiKeyToUserMap", "USERID").toString());
        return this.isUserInGivenRole(userId, roles);
    }
    
    /**
     * Non-customers always pass. For a customer, it counts devices named deviceName inside the
     * user's business-view filter and allows access only when the count is exactly 1. The filter
     * helper appends its own bind values to stmtValues first, so deviceName is added last to match
     * the trailing "?". Errors return false.
     */
    public boolean checkRDPAccessForUser(String userName, String deviceName)
    {
        Properties userProps = (Properties) APIThreadLocal.get();
        boolean isCustomer = (Boolean) userProps.get("isCustomer");
        if (!isCustomer)
            return true;
        ResultSet rs = null;
        ArrayList stmtValues = new ArrayList();
        ArrayList<Integer> stmtTypes = new ArrayList<Integer>();
        String query = "Select count(OpManagerObject.NAME) from OpManagerObject " + OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("OpManagerObject.NAME", userName, stmtValues, stmtTypes) + " AND OpManagerObject.NAME = ?";
        PreparedStatement stmt = null;
        try
        {
            stmt = ConnectionPool.getInstance().getPreparedStatement(query);
            // The order of these adds matters: the device name must come after the filter's
            // values, or the placeholders bind to the wrong values.
            stmtValues.add(deviceName);
            stmtTypes.add(ReportUtil.STRING);
            ReportUtil.addPreparedStatementValues(stmt, stmtValues, stmtTypes);
            rs = stmt.executeQuery();
            while (rs.next())
            {
                if (rs.getInt(1) == 1)
                {
                    return true;
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                if (rs != null)
                {
                    rs.close();
                }
                if (stmt != null)
                {
                    stmt.close();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Returns, comma-joined, the devices from the comma list that the user's business-view filter
     * allows. For "r1,r2,r3" the query ends "IN (?,?,?)"; if only r1 and r3 are visible, it
     * returns "r1,r3" in result-set order. Null input, no match or an error gives "".
     */
    public String getValidDeviceNames(String userName, String deviceName)
    {
        ResultSet rs = null;
        String devices = "";
        if (deviceName != null)
        {
            String query = "Select OpManagerObject.NAME from OpManagerObject " + OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("OpManagerObject.NAME", userName) + " AND OpManagerObject.NAME IN (";
            String[] paramArray = deviceName.split(",");
            for (int i = 0; i < paramArray.length; i++)
            {
                if (i == 0)
                {
                    query = query + "?";
                }
                else
                {
                    query = query + ",?";
                }
            }
            query = query + ")";
            PreparedStatement stmt = null;
            try
            {
                stmt = ConnectionPool.getInstance().getPreparedStatement(query);
                // Binding starts at index 1, which assumes the two-argument filter adds no
                // placeholders of its own.
                for (int i = 0; i < paramArray.length; i++)
                {
                    stmt.setString(i + 1, paramArray[i]);
                }
                rs = stmt.executeQuery();
                boolean isFirst = true;
                while (rs.next())
                {
                    if (isFirst)
                    {
                        devices = rs.getString(1);
                        isFirst = false;
                    }
                    else
                    {
                        devices = devices + "," + rs.getString(1);
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                try
                {
                    if (rs != null)
                    {
                        rs.close();
                    }
                    if (stmt != null)
                    {
                        stmt.close();
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
        return devices;
    }

    /**
     * Returns the distinct managed-object names from the list that have SNMP interface and IP
     * address rows and whose parent node passes the business-view filter of the current API user.
     * Results are comma-joined, as in getValidDeviceNames, and errors give "".
     */
    public String getValidInterfaceNames(String interfaceList)
    {
        PreparedStatement ps = null;
        ResultSet rs = null;
        String validInterfaces = "";
        if (interfaceList != null)
        {
            String[] interfaces = interfaceList.split(",");
            try
            {
                String query = "SELECT distinct ManagedObject.NAME from SnmpInterface inner join ManagedObject ON SnmpInterface.NAME=ManagedObject.NAME inner join IpAddress on SnmpInterface.NAME=IpAddress.NAME " + OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("IpAddress.PARENTNODE", APIUtil.getInstance().getUserName()) + " AND ManagedObject.NAME IN (";
                StringBuilder sb = new StringBuilder(query);
                // One "?," is appended per name and the last comma is then cut, so two names
                // produce "IN (?,?)".
                for (String interfaceName : interfaces)
                {
                    sb.append("?,");
                }
                sb.setLength(sb.length() - 1);
                sb.append(")");
                NmsUtil.relapi.getConnectionPool();
                ps = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement(sb.toString());
                int i = 1;
                for (String interfaceName : interfaces)
                {
                    ps.setString(i, interfaceName);
                    i++;
                }
                rs = ps.executeQuery();
                boolean isFirst = true;
                while (rs.next())
                {
                    if (isFirst)
                    {
                        validInterfaces = rs.getString(1);
                        isFirst = false;
                    }
                    else
                    {
                        validInterfaces = validInterfaces + "," + rs.getString(1);
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                // The helper closes both handles on every path, including when prepareStatement
                // fails and both are still null.
                OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
            }
        }
        return validInterfaces;
    }

    /**
     * True when the login with this name is mapped to a business view whose group name equals
     * bvName. Only the login NAME is matched, not the domain, and errors give false.
     */
    public boolean isValidBVForReport(String userName, String bvName)
    {
        ResultSet rs = null;
        PreparedStatement stmt = null;
        String query = "select count(GT.NAME) from grouptable GT INNER JOIN BusinessViewDetails on GT.NAME=BusinessViewDetails.GROUPNAME inner join USERTOBUSINESSVIEWMAPPINGS on BusinessViewDetails.ID=USERTOBUSINESSVIEWMAPPINGS.BV_ID inner join AaaLogin on AaaLogin.LOGIN_ID=USERTOBUSINESSVIEWMAPPINGS.LOGIN_ID and AaaLogin.NAME=? and GT.name = ?";
        try
        {
            stmt = ConnectionPool.getInstance().getPreparedStatement(query);
            stmt.setString(1, userName);
            stmt.setString(2, bvName);
            rs = stmt.executeQuery();
            while (rs.next())
            {
                if (rs.getInt(1) >= 1)
                {
                    return true;
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                if (rs != null)
                {
                    rs.close();
                }
                if (stmt != null)
                {
                    stmt.close();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Loads the login together with its account, service, password link and password rows, with
     * all columns of the joined tables. The domain "NULL" is turned back into "-" here, reversing
     * the normalization used in the user listings.
     */
    public DataObject getPasswordDO(String username, String domainName) throws DataAccessException
    {
        SelectQuery passSq = new SelectQueryImpl(Table.getTable("AaaLogin"));
        passSq.addJoin(new Join("AaaLogin", "AaaAccount", new String[] { "LOGIN_ID" }, new String[] { "LOGIN_ID" }, Join.INNER_JOIN));
        passSq.addJoin(new Join("AaaAccount", "AaaService", new String[] { "SERVICE_ID" }, new String[] { "SERVICE_ID" }, Join.INNER_JOIN));
        passSq.addJoin(new Join("AaaAccount", "AaaAccPassword", new String[] { "ACCOUNT_ID" }, new String[] { "ACCOUNT_ID" }, Join.INNER_JOIN));
        passSq.addJoin(new Join("AaaAccPassword", "AaaPassword", new String[] { "PASSWORD_ID" }, new String[] { "PASSWORD_ID" }, Join.INNER_JOIN));
        Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "NAME"), username, QueryConstants.EQUAL, false);
        criteria = criteria.and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), "NULL".equals(domainName) ? "-" : domainName, QueryConstants.EQUAL));
        passSq.setCriteria(criteria);
        passSq.addSelectColumn(Column.getColumn((String) null, "*"));
        DataObject passwordDO = DataAccess.get(passSq);
        return passwordDO;
    }

    /**
     * Prepares a user DataObject for sending to another server by replacing numeric ids with
     * names. ROLE_ID becomes the role name, and SERVICE_ID, ACCOUNTPROFILE_ID, PASSWDPROFILE_ID
     * and PASSWDRULE_ID become the matching names. handleAddUserFromCentral turns these names back
     * into local ids through AuthUtil and the rule table. The AaaAccountOwner row is removed
     * before returning.
     */
    public DataObject getUserDOForProbes(DataObject obj, long userId) throws Exception
    {
        DataObject userDO = DataAccess.constructDataObject();
        userDO.append(obj);

        Iterator<Row> roleRows = userDO.getRows("AaaAuthorizedRole");
        SelectQueryImpl rolesSq = new SelectQueryImpl(Table.getTable("AAARole"));
        rolesSq.addSelectColumn(Column.getColumn(null, "*"));
        DataObject rolesDO = DataAccess.get(rolesSq);
        while (roleRows != null && roleRows.hasNext())
        {
            Row roleRow = roleRows.next();
            Long roleId = (Long) roleRow.get("ROLE_ID");
            // Each role id is looked up in the full role table loaded once above, not with one
            // query per role.
            String roleName = (String) rolesDO.getRow("AAARole", new Criteria(Column.getColumn("AAARole", "ROLE_ID"), roleId, QueryConstants.EQUAL)).get("NAME");
            if(NmsUtil.isMSPCentral)
            {
                roleName = ITOMAAAUtil.getMSPProbeRoles(roleName);
            }
            // Custom role names get "_noc" appended, e.g. "NetOps" becomes "NetOps_noc"; in MSP
            // central mode the name is first mapped through getMSPProbeRoles.
            if(ITOMAAAUtil.isCustomRole(roleName)){
                roleName = roleName+"_noc";
            }
            roleRow.set("ROLE_ID", roleName);
        }
        SelectQueryImpl serviceSq = new SelectQueryImpl(Table.getTable("AaaService"));
        serviceSq.addSelectColumn(Column.getColumn(null, "*"));
        DataObject serviceDO = MickeyLiteUtil.getCachedPersistence().get(serviceSq);
        Long serviceId = (Long) userDO.getFirstValue("AaaAccount", "SERVICE_ID");
        // SERVICE_ID is overwritten with the service name; AaaAccount now carries a String in a
        // column that held an id.
        userDO.getFirstRow("AaaAccount").set("SERVICE_ID", serviceDO.getValue("AaaService", "NAME", new Criteria(Column.getColumn("AaaService", "SERVICE_ID"), serviceId, QueryConstants.EQUAL)));

        SelectQueryImpl accProfileSq = new SelectQueryImpl(Table.getTable("AaaAccAdminProfile"));
        accProfileSq.addSelectColumn(Column.getColumn(null, "*"));
        DataObject accProfileDO = MickeyLiteUtil.getCachedPersistence().get(accProfileSq);
        String accProfileId = (String) accProfileDO.getValue("AaaAccAdminProfile", "NAME", new Criteria(Column.getColumn("AaaAccAdminProfile", "ACCOUNTPROFILE_ID"), userDO.getFirstValue("AaaAccount", "ACCOUNTPROFILE_ID"), QueryConstants.EQUAL));
        userDO.getFirstRow("AaaAccount").set("ACCOUNTPROFILE_ID", accProfileId);

        SelectQueryImpl passSq = new SelectQueryImpl(Table.getTable("AaaPasswordProfile"));
        passSq.addSelectColumn(Column.getColumn(null, "*"));
        DataObject passDO = MickeyLiteUtil.getCachedPersistence().get(passSq);
        String passId = (String) passDO.getValue("AaaPasswordProfile", "NAME", new Criteria(Column.getColumn("AaaPasswordProfile", "PASSWDPROFILE_ID"), userDO.getFirstValue("AaaPassword", "PASSWDPROFILE_ID"), QueryConstants.EQUAL));
        userDO.getFirstRow("AaaPassword").set("PASSWDPROFILE_ID", passId);

        SelectQueryImpl passRuleSq = new SelectQueryImpl(Table.getTable("AaaPasswordRule"));
        passRuleSq.addSelectColumn(Column.getColumn(null, "*"));
        DataObject passRuleDO = MickeyLiteUtil.getCachedPersistence().get(passRuleSq);
        String passruleId = (String) passRuleDO.getValue("AaaPasswordRule", "NAME", new Criteria(Column.getColumn("AaaPasswordRule", "PASSWDRULE_ID"), userDO.getFirstValue("AaaPassword", "PASSWDRULE_ID"), QueryConstants.EQUAL));
        userDO.getFirstRow("AaaPassword").set("PASSWDRULE_ID", passruleId);
        // Both description checks use the value read before any suffix is added, so a custom
        // description gets "_noc" and skips the MSP split.
        Row userRow = userDO.getFirstRow("AaaUser");
        String description = (String) userRow.get("DESCRIPTION");
        if(ITOMAAAUtil.isCustomRole(description)){
            userRow.set("DESCRIPTION",description+"_noc");
        }
        if(NmsUtil.isMSPCentral){
            if(!ITOMAAAUtil.isCustomRole(description)){
                // Keeps the second space-separated word, e.g. "Customer Operator" becomes
                // "Operator"; a one-word description has no second word and throws
                // ArrayIndexOutOfBoundsException.
                userRow.set("DESCRIPTION", description.split(" ")[1]);
            }      	
        }
        Row accRow = userDO.getRow("AaaAccountOwner");
        if (accRow != null)
        {
            userDO.deleteRow(accRow);
        }

        return userDO;
    }

    /**
     * Returns {"item": PNG bytes, "userId": id} for the user's profile picture. It returns null
     * when the id would point outside the users directory or when the user's folder does not
     * exist. If the folder exists but userprofile.png is missing, Files.readAllBytes throws.
     */
    public Map getUserImageMap(String userId) throws Exception
    {
        Map<String,Object> imageMap = new HashMap<String,Object>();
        final String folderStoragePath = FileConstants.USERS_DIR+userId;
        File fileStorPath = new File(folderStoragePath);
        // The containment check runs before any file access, so an id like "../conf" never reaches
        // the file system.
        if (!isWithinUsersDir(fileStorPath))
        {
            return null;
        }
        if (fileStorPath.exists())
        {
            byte[] item = Files.readAllBytes(new File(folderStoragePath + File.separator + "userprofile.png").toPath());
            imageMap.put("item", item);
            imageMap.put("userId", userId);
            return imageMap;
        }
        return null;
    }

    /**
     * Sends one ExternalKeys row for ("ncm", "EEuserId") through GetModuleListener as an "ADD" of
     * message type 405. populateKeyDOinProbes consumes DataObjects of the same ExternalKeys shape.
     * Errors are only printed.
     */
    public void sendExternalKeysDO()
    {
        Map<String,Object> keyMap = new HashMap<String,Object>();
        try
        {
            DataObject dobj = DataAccess.constructDataObject();
            dobj.addRow(this.getExternalKeyRow("ncm", "EEuserId"));
            keyMap.put("externalKeys", dobj);
            GetModuleListener.getInstance().sendData("ADD", keyMap, 405, null, 1);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Builds an ExternalKeys row whose AUTHKEY comes from ITOMSecurityUtil for the same product
     * module and module name, with true passed as the third argument.
     */
    public Row getExternalKeyRow(String productModName, String moduleName)
    {
        Row extKeyProps = new Row("ExternalKeys");
        extKeyProps.set("PRODUCT_MODULE", productModName);
        extKeyProps.set("MODULENAME", moduleName);
        extKeyProps.set("AUTHKEY", ITOMSecurityUtil.getInstance().getExternalAuthKey(productModName, moduleName, true));
        return extKeyProps;
    }

    /**
     * Applies a user update from the central server, in this order: name check, password, role,
     * MSP user type, contacts, image, probe login permission, module flags, business-view scope,
     * in-memory refreshes, audit, then the APM plugin. Everything up to the audit shares one try,
     * so an exception prints and skips all later steps. The APM block has its own try, and its
     * failures are only logged.
     */
    public void handleUpdateUserFromCentral(com.me.opmanager.extranet.remote.communication.fw.DataObject dataObject)
    {
        try
        {
            String addnlPrivilege = "";
            Map<String, Object> dataMap = (Map<String,Object>) dataObject.getObjectData();
            Map userMap = (Map) dataMap.get("userMap");
            Properties contactProps = (Properties) dataMap.get("contactProps");
            contactProps.setProperty("reqFromCentral", "true");
            String ncmDeviceGroups = (String) dataMap.get("ncmDeviceGroups");
            Long userId = (Long) userMap.get("userId");
            String userStatus = "";
            Properties userProps = UserUtil.getInstance().getUserDetailsForUserId(userId.toString());
            String username = userProps.getProperty("USERNAME");
            String domainName = userProps.getProperty("DOMAINNAME");
            // Local lookups store an absent domain as "-", so the "NULL" form from
            // getUserDetailsForUserId is turned back first.
            domainName = "NULL".equals(domainName) ? "-" : domainName;
            OpManagerLogger.printLog(4,"Processing update request from central for the user ::::"+ username);
            Long loginId = MickeyLiteUtil.getLoginId(username, domainName);
            Row userRow = AuthDBUtil.getRowMatching("AaaUser", "USER_ID", userId);

            // A central user whose name was already taken locally was created as name+"_noc" (see
            // handleAddUserFromCentral). So "ops" matches either "ops" or "ops_noc" in FIRST_NAME.
            // Any other name ends the update without changes.
            if (! username.equals(userRow.get("FIRST_NAME")))
            {
                username = username + "_noc";
                if (!username.equals(userRow.get("FIRST_NAME")))
                {
                    return;
                }
            }

            if (userMap.containsKey("passwordUpdateDO"))
            {
                DataObject passwordDO = (DataObject) userMap.get("passwordUpdateDO");
                updatePasswordForUser(passwordDO, username, domainName, userId);
            }

            if (userMap.containsKey("newRole"))
            {
                List<String> curentUserRole = UserUtil.getInstance().getRoleListForUser(userId);
                String newRole = (String) userMap.get("newRole");
                // A role name unknown locally is taken to be a custom role that was stored with
                // the "_noc" suffix when the user was added.
                if(! ITOMAAAUtil.checkRoleExists(newRole)){
                  newRole = newRole + "_noc";
                }
                addnlPrivilege = (String) userMap.get("additionalPrivilege");
                UserUtil.getInstance().updateUserRole(userId.longValue(), AuthUtil.getRoleId(newRole), (List) userMap.get("restrictionPrivileges"), null);
                String s = "";
            }

            if(userMap.containsKey("userType"))
            {
               UserUtil.getInstance().updateMSPUserTypeRow(userId,(String)userMap.get("userType"));
            }
            UserContactInfoUtil uciUtil = UserContactInfoUtil.getInstance();
            uciUtil.modifyLoginDetails(username, domainName, contactProps);
            Map imageMap = (HashMap) dataMap.get("userImage");
            if(imageMap != null){
                updateUserImageinProbes(imageMap);
            }

            // The probe login option decides both the LOGIN_ALLOWED property and the account
            // status. A "_noc" user is never allowed, whatever the option says. A denied user is
            // set to EXPIRED and an allowed one to ACTIVE, and that status is passed on to the APM
            // plugin below.
            if (userMap.containsKey("probeLoginOpt"))
            {
                DataObject dobj = DataAccess.constructDataObject();
                Row propRow = new Row("AaaUserProperty");
                propRow.set("USER_ID", userId);
                propRow.set("PROP_NAME", "LOGIN_ALLOWED");
                boolean isLoginAllowed = (username.endsWith("_noc") ? false : this.isLoginAllowedOnThisProbe(userId, userMap) );
                propRow.set("PROP_VALUE", String.valueOf(isLoginAllowed));
                dobj.updateBlindly(propRow);
                if (!isLoginAllowed)
                {
                    this.updateUserStatus(userId, "EXPIRED");
                    userStatus = "EXPIRED";
                }
                else
                {
                    this.updateUserStatus(userId, "ACTIVE");
                    userStatus = "ACTIVE";
                }
                MickeyLiteUtil.getPersistence().update(dobj);
                // The edited cache entry is put back under both the user id and its API key, so
                // lookups by either key see the new login flag.
                OpManagerAPICache curApicache = (OpManagerAPICache) cacheUtil.get("userIdcache", userId);
                curApicache.setLoginAllowed(isLoginAllowed);
                cacheUtil.put("userIdcache", curApicache.getUserId(), curApicache);
                cacheUtil.put("apicache", curApicache.getAPIKey(), curApicache);
            }
            if (dataMap.containsKey("moduleMap"))
            {
                Map moduleMap = (Map) dataMap.get("moduleMap");
                MickeyLiteUtil.getPersistence().update(updateUserModuleMap(userId, moduleMap));
            }
            // The business-view scope is replaced, not merged: every view is first removed from
            // the login, then only the central views that exist locally are associated again.
            if (dataMap.containsKey("bvScopeData"))
            {
                BusinessViewUtil.getInstance().removeBVFromUser(null, loginId);
                Long[] scopeBvData = (Long[]) dataMap.get("bvScopeData");
                List<Long> probeBvIds = UserScopeSyncUtil.getInstance().getCentralBVsInProbe(Arrays.asList(scopeBvData));
                BusinessViewUtil.getInstance().associateBVToUser(probeBvIds.toArray(new Long[probeBvIds.size()]), loginId);
            }

            WinDomainDiscoveryUtil.getInstance().updateUserDetailsInMemory();

            MenuTabsUtil.getInstance().userUpdated(userId);

            AuditUtil.getInstance().userMgmtAuditEntry(MessageFormat.format(NmsUtil.GetString("webclient.audit.modifyuserprofile.probe.succes"),
                    new Object[] { username, addnlPrivilege }),
                    3, "webclient.audit.modifyuser");
            try{
                // userStatus is still "" here when no probe login option was sent, and that empty
                // status is what the plugin then receives.
                if(AppManagerAuthUtil.isAppManagerInstalled() && AppManagerAuthUtil.isAuthTokenBasedAPMPlugin){
                Properties apmUserProps = (Properties)dataMap.get("apmUserDetails");
                Properties delUserProps = (Properties)dataMap.get("delAPMUserDetails");
                DataObject apmDobj = (DataObject)dataMap.get("apmDObj");
                if(apmUserProps != null && !apmUserProps.isEmpty()){
                    apmUserProps.setProperty("userStatus", userStatus);
                    AppManagerRequestUtil.addModifyUserDetails(apmUserProps);
               }
               else if (delUserProps != null && !delUserProps.isEmpty()){
                   String delUserName = (String) delUserProps.get("delUserName");
                   AppManagerRequestUtil.deleteUser(delUserName);
                   DataAccess.delete(new Criteria(new Column("APMUserRoleMapping","LOGIN_ID"),loginId,QueryConstants.EQUAL));
               }
               if (!apmDobj.isEmpty()){
                   MickeyLiteUtil.getPersistence().update(apmDobj);
               }
            }
            }catch(Exception ex){
                OpManagerLogger.printErr(1,"APM_PLUGIN: Exception while updating user details from central : "+username,ex);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Overwrites the local password rows with those from central. When a login named
     * username+"_noc" exists, that login is updated instead and the incoming DataObject is renamed
     * to match. The profile and rule names from central are mapped back to local ids, reversing
     * getPasswordDOForProbes. APM sync failures are logged and do not affect the saved password.
     */
    public void updatePasswordForUser(DataObject passwordDO,String username, String domainName,Long userId) throws Exception
    {
        try{
            // A DataAccessException from this lookup is swallowed, and the update then targets the
            // plain username.
            if(AuthUtil.getUserId(username+"_noc",domainName)!=null){
                username = username+"_noc";
                passwordDO.set("AaaLogin", "NAME",username);
            }
        }catch(DataAccessException e){
            //ignore
        }
    	DataObject currPasswordDO = UserUtil.getInstance().getPasswordDO(username, domainName);
    	currPasswordDO.updateRow(passwordDO.getRow("AaaPassword"));
    	currPasswordDO.updateRow(passwordDO.getRow("AaaAccPassword"));
        SelectQueryImpl passSq = new SelectQueryImpl(Table.getTable("AaaPasswordProfile"));
        passSq.addSelectColumn(Column.getColumn(null, "*"));
        DataObject passDO = MickeyLiteUtil.getCachedPersistence().get(passSq);

        // passwordDO carries profile and rule names in the id columns, so each is matched against
        // NAME to find the local id.
        Long passId = (Long) passDO.getValue("AaaPasswordProfile", "PASSWDPROFILE_ID", new Criteria(Column.getColumn("AaaPasswordProfile", "NAME"), passwordDO.getFirstValue("AaaPassword", "PASSWDPROFILE_ID"), QueryConstants.EQUAL));
        currPasswordDO.getFirstRow("AaaPassword").set("PASSWDPROFILE_ID", passId);

        SelectQueryImpl passRuleSq = new SelectQueryImpl(Table.getTable("AaaPasswordRule"));
        passRuleSq.addSelectColumn(Column.getColumn(null, "*"));
        DataObject passRuleDO = MickeyLiteUtil.getCachedPersistence().get(passRuleSq);

        Long passruleId = (Long) passRuleDO.getValue("AaaPasswordRule", "PASSWDRULE_ID", new Criteria(Column.getColumn("AaaPasswordRule", "NAME"), passwordDO.getFirstValue("AaaPassword", "PASSWDRULE_ID"), QueryConstants.EQUAL));
        currPasswordDO.getFirstRow("AaaPassword").set("PASSWDRULE_ID", passruleId);
        DataAccess.update(currPasswordDO);
        try{
        if(AppManagerAuthUtil.isAppManagerInstalled() && AppManagerAuthUtil.isAuthTokenBasedAPMPlugin){
            AppManagerRequestUtil.syncAPMUser(userId, username, "", domainName);
        }
        }catch(Exception ex){
            OpManagerLogger.printErr(1,"APM_PLUGIN: Exception while updating pw : "+username,ex);

        }
        }

     /**
      * Creates a local copy of a user defined on the central server. If the name already exists
      * locally, the copy is named name+"_noc" instead, e.g. "ops" becomes "ops_noc", and that copy
      * can never log in on this server. Role, service, profile and rule names sent by central are
      * converted to local ids before the rows are added. The CENTRAL_USER and LOGIN_ALLOWED
      * properties are added in the same DataObject.
      */
     public void handleAddUserFromCentral(com.me.opmanager.extranet.remote.communication.fw.DataObject dataObject) throws DataAccessException
    {
        Map<String, Object> centralUserData = (Map<String,Object>) dataObject.getObjectData();
        DataObject userDO = (DataObject) centralUserData.get("userDO");
        Iterator<Row> userRolesItr = userDO.getRows("AaaAuthorizedRole");
        Properties userProps = (Properties) centralUserData.get("userProps");
        String ncmDeviceGroups = (String) centralUserData.get("ncmDeviceGroups");
        String userName = userProps.getProperty("userName");
        String domainName = userProps.getProperty("domainName");
        long privilege = (Long) centralUserData.get("privilege");
        List<String> privileges = (List<String>) centralUserData.get("privileges"); 
        OpManagerLogger.printLog(4,"Processing add request from central for the user ::::"+ userName);
        try {
            // A DataAccessException from this lookup is ignored, and the user is then added under
            // its original name.
            if(MickeyLiteUtil.getUserId(userName, domainName)!=null){
               userName = userName+"_noc";
               userDO.getRow("AaaUser").set("FIRST_NAME", userName);
               userDO.getRow("AaaLogin").set("NAME", userName);
            }
        } catch (DataAccessException e) {
            //ignore, the name is kept as it is
        }
        // ROLE_ID arrives as a role name string (see getUserDOForProbes) and is replaced in place
        // by the local role id.
        while (userRolesItr.hasNext())
        {
            Row roleRow = userRolesItr.next();
            Long roleId = AuthUtil.getRoleId((String) roleRow.get("ROLE_ID"));
            roleRow.set("ROLE_ID", roleId);
        }

        userDO.set("AaaAccount", "SERVICE_ID", AuthUtil.getServiceId((String) userDO.getFirstValue("AaaAccount", "SERVICE_ID")));
        userDO.set("AaaAccount", "ACCOUNTPROFILE_ID", AuthUtil.getAccountProfileId((String) userDO.getFirstValue("AaaAccount", "ACCOUNTPROFILE_ID")));
        userDO.set("AaaPassword", "PASSWDPROFILE_ID", AuthUtil.getPasswordProfileId((String) userDO.getFirstValue("AaaPassword", "PASSWDPROFILE_ID")));

        SelectQueryImpl passRuleSq = new SelectQueryImpl(Table.getTable("AaaPasswordRule"));
        passRuleSq.addSelectColumn(Column.getColumn(null, "*"));
        DataObject passRuleDO = MickeyLiteUtil.getCachedPersistence().get(passRuleSq);

        Long passruleId = (Long) passRuleDO.getValue("AaaPasswordRule", "PASSWDRULE_ID", new Criteria(Column.getColumn("AaaPasswordRule", "NAME"), userDO.getFirstValue("AaaPassword", "PASSWDRULE_ID"), QueryConstants.EQUAL));
        userDO.getFirstRow("AaaPassword").set("PASSWDRULE_ID", passruleId);

        Row userPropRow = new Row("AaaUserProperty");
        userPropRow.set("USER_ID", userDO.getFirstValue("AaaUser", "USER_ID"));
        userPropRow.set("PROP_NAME", "CENTRAL_USER");

        userPropRow.set("PROP_VALUE", "true");
        userDO.addRow(userPropRow);
        Row propRow = new Row("AaaUserProperty");
        Long userId = (Long) userDO.getFirstValue("AaaUser", "USER_ID");
        propRow.set("USER_ID", userId);
        propRow.set("PROP_NAME", "LOGIN_ALLOWED");
        // The && order means a "_noc" user skips the probe check and is always denied.
        boolean isLoginAllowed = (!userName.endsWith("_noc")) && this.isLoginAllowedOnThisProbe(userId, userProps);
        propRow.set("PROP_VALUE", String.valueOf(isLoginAllowed));
        userDO.addRow(propRow);
        Row suspectRow = userDO.getRow("AaaPasswordStatus");
        // A password status row missing a column is rebuilt with the extra value; it is swapped in
        // only when a repaired row was produced, and the original row is kept otherwise.
        Row rectifiedRow = repairRowDataOrTypeMismatch(suspectRow);
        if (rectifiedRow != null)
        {
            userDO.deleteRow(suspectRow);
            userDO.addRow(rectifiedRow);
        }
        MickeyLiteUtil.getPersistence().add(userDO);
        // Everything after the add runs in its own try, so a failure there leaves the user created
        // but skips the remaining steps and the audit entry.
        String userStatus = "ACTIVE";
        try {
            if(!isLoginAllowed){
                this.updateUserStatus(userId, "EXPIRED");
                userStatus = "EXPIRED";
            }else{
                this.updateUserStatus(userId, "ACTIVE");
            }
            Row loginRow = userDO.getFirstRow("AaaLogin");
            Long loginId = (Long)loginRow.get("LOGIN_ID");
            String ipAddress = "";
            APIKeyGenerator keyGenerator = new APIKeyGenerator();
            // Makes sure the new login has an API key, generated for the id found in the
            // user-password table.
            String apiKey = keyGenerator.checkAndGenerateApiKey(OpManagerDBUtil.getUserIdIfExistsInUserPasswordTable(userName, domainName),-1L);
            Properties prop = this.getUserDetailsForKey(apiKey);
            String updatedBy = prop != null ? prop.getProperty("USERNAME") : " ";
            if (centralUserData.containsKey("bvScopeData"))
            {
                Long[] scopeBvData = (Long[]) centralUserData.get("bvScopeData");
                List<Long> probeBvIds = UserScopeSyncUtil.getInstance().getCentralBVsInProbe(Arrays.asList(scopeBvData));
                BusinessViewUtil.getInstance().associateBVToUser(probeBvIds.toArray(new Long[probeBvIds.size()]), loginId);
            }
            String approvalAdmins = (String) centralUserData.get("approvalAdminList");
            if (approvalAdmins != null && !"".equals(approvalAdmins))
            {
                // "3,8" becomes the approver ids [3, 8]; a non-numeric entry throws
                // NumberFormatException and skips every later step of this try.
                String[] admins = approvalAdmins.split(",");
                Long[] authorityUsers = new Long[admins.length];
                int i = 0;
                for (String str : admins)
                {
                    authorityUsers[i] = Long.valueOf(str);
                    i++;
                }
                RESTApiQueryUtil.getInstance().updateApprovalUser(loginId, authorityUsers);
            }
            WinDomainDiscoveryUtil.getInstance().updateUserDetailsInMemory();
            UserContactInfoUtil uciUtil = UserContactInfoUtil.getInstance();
            if (centralUserData.containsKey("contactProps"))
            {
                uciUtil.modifyLoginDetails(userName, domainName, (Properties) centralUserData.get("contactProps"));
            }

            TFAUtil.handleNewUser(userId);
            ReportUtil.addFavReportsToNewUser(userName, domainName);
            LicenseQueryUtil.pushLicenceModuleCountToNOC();
            Map imageMap = (HashMap) centralUserData.get("userImage");
            if (imageMap != null)
            {
                updateUserImageinProbes(imageMap);
            }
            // A missing "language" entry still stores the default web-client state, only without a
            // language.
            Properties langProps = new Properties();
            if (centralUserData.containsKey("language")){
                String language = (String) centralUserData.get("language");
                langProps.setProperty("language", language);
            }
            APIDBUtil.getInstance().setDefaultWebClientStateProps(userId.longValue(), langProps);
            AuditUtil.getInstance().userMgmtAuditEntry(MessageFormat.format(NmsUtil.GetString("webclient.audit.adduser.probe.success"),
                    new Object[] { userName, privilege }),
                    3, "webclient.audit.adduser");
        }catch(Exception e){
             e.printStackTrace();
        }
        try{
            if(AppManagerAuthUtil.isAppManagerInstalled() && AppManagerAuthUtil.isAuthTokenBasedAPMPlugin){
                Properties apmUserProps = (Properties)centralUserData.get("apmUserDetails");
                  if(apmUserProps != null && !apmUserProps.isEmpty()){
                      apmUserProps.setProperty("userStatus", userStatus);
                      AppManagerRequestUtil.addModifyUserDetails(apmUserProps);
                      AppManagerRequestUtil.syncAPMUser(userId, userName,"", domainName);
                  }
            }
          }catch(Exception ex){
             OpManagerLogger.printErr(1,"APM_PLUGIN: Exception while adding user from Central: "+userName,ex);
          }
    }


    /**
     * probeLoginOpt -1 allows login on every probe, and 0 (also used when the option is absent)
     * allows none. 1 allows it only when "selectedProbes" contains this server's probe key. Any
     * other value, or 1 without a matching key, falls through to false. The option must be stored
     * as an Integer, or the cast fails.
     */
    private boolean isLoginAllowedOnThisProbe(Long userId, Map userProps)
    {
        Integer probeLoginOpt = (Integer)userProps.get("probeLoginOpt");
        if(probeLoginOpt == null){ probeLoginOpt = 0;}
        switch (probeLoginOpt)
        {
            case -1:
                return true;
            case 0:
                return false;
            case 1:
                List<String> probeIds = (List<String>) userProps.get("selectedProbes");
                if (probeIds.contains(NmsUtil.getProbeKey()))
                {
                    return true;
                }
        }
        return false;
    }

    /**
     * Writes the profile picture sent in imageMap to the user's folder. It then regenerates
     * thumbnails/user-thumbnail.png and rewrites userprofile.png, both re-encoded as PNG by
     * ImageIO. If ImageIO cannot decode the bytes, read returns null, the writes throw, and the
     * exception is only printed after the raw bytes were already saved.
     */
    public void updateUserImageinProbes(Map imageMap)
    {
        String userId = (String)imageMap.get("userId");
        byte[] item = (byte[])imageMap.get("item");
        try
        {
          final String folderStoragePath = FileConstants.USERS_DIR+userId;
          File fileStorPath = new File(folderStoragePath);
          // An id that resolves outside the users directory is logged and skipped before any
          // folder is created.
          if (!isWithinUsersDir(fileStorPath))
          {
              OpManagerLogger.printLog(1, "Skipping user image update for invalid user id : " + userId);
              return;
          }
          if (!fileStorPath.exists())
          {
              fileStorPath.mkdirs();
          }

          File uploadedFile = new File(folderStoragePath + File.separator + "userprofile.png");
          uploadedFile.setReadable(true);
          uploadedFile.setWritable(true);
          if(uploadedFile!=null && uploadedFile.exists()){
              boolean res = uploadedFile.delete();
              if (res)
              {
                  uploadedFile = new File(folderStoragePath + File.separator + "userprofile.png");
              }
          }
        // The raw bytes go to disk first, because ImageIO.read below decodes the image from this
        // file.
        OutputStream os = new FileOutputStream(uploadedFile);
        os.write(item);
        os.close();

        File thumbNailFile = new File(folderStoragePath + File.separator + "thumbnails" + File.separator + "user-thumbnail.png");
        if(thumbNailFile!=null && thumbNailFile.exists()){
            boolean res =thumbNailFile.delete();
            if(res)
                thumbNailFile = new File(folderStoragePath + File.separator + "thumbnails" + File.separator + "user-thumbnail.png");
        }
        File thumbStorPath = new File(folderStoragePath + File.separator + "thumbnails");
        if (!thumbStorPath.exists())
        {
            thumbStorPath.mkdirs();
        }

        BufferedImage imageRef1 = ImageIO.read(uploadedFile);
        ImageIO.write(imageRef1, "png", thumbNailFile);
        ImageIO.write(imageRef1, "png", uploadedFile);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Compares canonical paths, so ".." parts and links are resolved before the check.
     * Path.startsWith compares whole name elements, so a "users2" folder does not count as inside
     * "users". The base directory itself is rejected, which covers an empty user id.
     */
    private static boolean isWithinUsersDir(File folder) throws IOException
    {
        File base = new File(FileConstants.USERS_DIR).getCanonicalFile();
        File target = folder.getCanonicalFile();
        return target.toPath().startsWith(base.toPath()) && !target.equals(base);
    }

    /**
     * Deletes one user (userId) or several (userList) on instruction from central. It then removes
     * their picture folders, logs them out and refreshes their menu tabs. Names are read before
     * deletion, because the lookup needs the rows to still exist. The audit entry is written even
     * when deletion reports failure. The APM deletion runs in its own try, where errors are only
     * logged.
     */
    public void handleDeleteUserFromCentral(com.me.opmanager.extranet.remote.communication.fw.DataObject dataObj) throws Exception
    {
        Map<String,Object> userMap = (Map<String,Object>)dataObj.getObjectData();
        String userId = (String) userMap.get("userId");
        Long[] userList = (Long[]) userMap.get("userList");
        String[] userIdArr=null;
        String userNames="";
        if(userId != null){
            userNames = (String)UserUtil.getInstance().getUserDetailsForUserId(userId).get("USERNAME");
        }else if(userList != null){
            // Joining and splitting converts the Long array to string ids, e.g. [4, 9] becomes
            // "4,9" and then ["4", "9"].
            userIdArr=StringUtils.join(userList, ",").split(",");
            for(int i=0;i<userIdArr.length;i++){
                userNames += (String)UserUtil.getInstance().getUserDetailsForUserId(userIdArr[i]).get("USERNAME")+",";
            }
            // Cuts the trailing comma left by the loop, e.g. "a,b," becomes "a,b".
            userNames=userNames.substring(0,userNames.length()-1);
        }
        if (userId != null && MickeyLiteUtil.deleteUserDetails(Long.parseLong(userId)))
        {
            OpManagerLogger.printLog(4,"Processing delete request from central for the user ::::"+ userNames);
            final String folderStoragePath = FileConstants.USERS_DIR + userId;
            FileUtils.deleteDirectory(new File(folderStoragePath));
            AdminApiHandler.getInstance().logoutDeletedUser(userId);
            PNSManager.getInstance().disableAppNotification(String.valueOf(userId));
            MenuTabsUtil.getInstance().userUpdated(Long.parseLong(userId));
        }
        else if(userList != null && MickeyLiteUtil.deleteUserDetails(userList)){
            OpManagerLogger.printLog(4,"Processing delete request from central for the user ::::"+ userNames);
            // The list branch also updates the license counts at central and reloads the whole API
            // cache; the single-user branch disables app notifications instead.
            LicenseQueryUtil.pushLicenceModuleCountToNOC();
            AdminApiHandler.getInstance().logoutDeletedUser(userIdArr);
            for(int i=0; i<userIdArr.length;i++){
                final String folderStoragePath = FileConstants.USERS_DIR + userIdArr[i];
                FileUtils.deleteDirectory(new File(folderStoragePath));
                MenuTabsUtil.getInstance().userUpdated(Long.parseLong(userIdArr[i]));
            }
             UserCacheUtil.getInstance().reloadOpManagerAPICache();
        }

        AuditUtil.getInstance().userMgmtAuditEntry(NmsUtil.GetString("webclient.audit.username")+userNames+" : "+NmsUtil.GetString("webclient.admin.removeuser.probe.succes"), 3, "webclient.audit.deleteuser");
        try{
        if(AppManagerAuthUtil.isAppManagerInstalled() && AppManagerAuthUtil.isAuthTokenBasedAPMPlugin){
            Object isMultiple = userMap.get("isMultiple");
            if(isMultiple != null && "true".equals(isMultiple)){
                AppManagerRequestUtil.deleteUser(userNames,true);
            }else{
               String delUserName = (String)userMap.get("apmDelUser");
               AppManagerRequestUtil.deleteUser(delUserName);
            }
        }
        }catch(Exception ex){
            OpManagerLogger.printErr(1,"APM_PLUGIN: Exception while deleting user : "+userIdArr,ex);
        }
    }

    /**
     * With no ids, the question is whether any user has CENTRAL_USER. With ids, only those users'
     * property rows are read. The answer rests on the first row's value being "true";
     * handleAddUserFromCentral writes "true" for this property.
     */
    public boolean isCentralUser(Long... users) throws DataAccessException
    {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaUserProperty"));
        Criteria crit = new Criteria(Column.getColumn("AaaUserProperty", "PROP_NAME"), "CENTRAL_USER", QueryConstants.EQUAL);
        if (users.length != 0)
        {
            crit = crit.and(new Criteria(Column.getColumn("AaaUserProperty", "USER_ID"), users, QueryConstants.IN));
        }
        sq.setCriteria(crit);
        sq.addSelectColumn(Column.getColumn(null, "*"));
        DataObject obj = MickeyLiteUtil.getCachedPersistence().get(sq);
        if (obj != null && !obj.isEmpty())
        {
            if ("true".equals(obj.getFirstValue("AaaUserProperty", "PROP_VALUE")))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns {"probeLoginOpt": stored value, "selectedProbes": [probe ids]} for the user. A
     * failed lookup of the option yields "0", the same default isLoginAllowedOnThisProbe applies
     * to a missing option.
     */
    public JSONObject getUserSelectedProbes(Long userId) throws DataAccessException, JSONException
    {
        String probeLoginOpt = null;
        try{
             probeLoginOpt = (String) DataAccess.get("AaaUserProperty", new Criteria(Column.getColumn("AaaUserProperty", "USER_ID"), userId, QueryConstants.EQUAL).and(Column.getColumn("AaaUserProperty", "PROP_NAME"), "PROBE_LOGIN_OPT", QueryConstants.EQUAL)).getFirstValue("AaaUserProperty", "PROP_VALUE");
        }catch(Exception e){
            probeLoginOpt = "0";
        }
        JSONObject returnObj = new JSONObject();
        returnObj.put("probeLoginOpt", probeLoginOpt);
        SelectQuery sq = new SelectQueryImpl(Table.getTable("LoginSelectedProbe"));
        sq.setCriteria(new Criteria(Column.getColumn("LoginSelectedProbe", "USER_ID"), userId, QueryConstants.EQUAL));
        sq.addSelectColumn(Column.getColumn(null, "*"));
        DataObject dobj = DataAccess.get(sq);
        Iterator<Row> probeRows = dobj.getRows("LoginSelectedProbe");
        JSONArray probeIdsArray = new JSONArray();
        while(probeRows.hasNext())
        {
            Row row = probeRows.next();
            probeIdsArray.put(row.get("PROBE_ID"));
        }
        returnObj.put("selectedProbes", probeIdsArray);
        return returnObj;
    }

    /**
     * Stores only the incoming ExternalKeys rows whose auth key ITOMSecurityUtil does not already
     * accept, so keys that are already valid are not added again. It then reloads the key cache;
     * failures are only printed.
     */
    public void populateKeyDOinProbes(DataObject dobj){
        try{
            Iterator ite = dobj.getRows("ExternalKeys");
            DataObject dataObject = DataAccess.constructDataObject();
            while(ite.hasNext()){
                Row row = (Row)ite.next();
                String productModName = (String)row.get("PRODUCT_MODULE");
                String moduleName = (String)row.get("MODULENAME");
                String authKey = (String)row.get("AUTHKEY");
                if(!ITOMSecurityUtil.getInstance().isValidAuthKey(productModName, moduleName,authKey)){
                    dataObject.addRow(row);
                }
            }
            DataAccess.add(dataObject);
            ITOMSecurityUtil.getInstance().loadExternalKeyCache();
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Changes RA_MODE on the user's firewall view only when a view row exists; a user without a
     * view is left as is.
     */
    public void updateFwaRAMode(String raMode,long userId){
        try{
            Criteria crit = new Criteria(new Column("UserResourceView","USER_ID"),userId,QueryConstants.EQUAL);
            DataObject obj = DataAccess.get("UserResourceView",crit);
            if(!obj.isEmpty()){
                obj.set("UserResourceView", "RA_MODE", raMode);
                DataAccess.update(obj);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Adds the user's "raMode" from FwUtil to the map from getFirewallResources.
     */
    public Map getFwaUserDetails(String userId) throws Exception{
        Map userDetails = this.getFirewallResources(userId);
        userDetails.put("raMode", FwUtil.getRAMode(userId));
        return userDetails;
    }

    /**
     * Produces a status key to "true"/"false" map for module access. On the MSP edition the
     * request is ignored: only OPM, Storage, and NCM with a valid installation are enabled.
     * Elsewhere each status key is read from the request, and an absent key counts as "false". A
     * null request outside MSP fails on the first read and returns the map empty after logging.
     */
    public Map getModuleMap(JSONObject request){
        Map moduleMap = new HashMap();
        try
        {
            if(NmsUtil.isMSPEdition){
                for(String module:ITOMConstants.MODULE_STATUS_KEY_MAP.keySet())
                {
                    boolean isEnabled = module.equals("OPM") || module.equals("Storage") || (NCMEEUtil.getInstance().isValidInstallation() && module.equals("NCM"));
                    moduleMap.put(ITOMConstants.MODULE_STATUS_KEY_MAP.get(module), Boolean.toString(isEnabled));
                }
                return moduleMap;
            }
            // Copies the request's "enableOPMModule" value into "enableStorageModule" before the
            // keys are read.
            if(request != null && request.has("enableOPMModule")){
                request.put("enableStorageModule", request.get("enableOPMModule"));
            }
            for(String module:ITOMConstants.MODULE_STATUS_KEY_MAP.keySet())
            {
                String key = ITOMConstants.MODULE_STATUS_KEY_MAP.get(module);
                moduleMap.put(key, request.optString(key, "false"));
            }
        }
        catch(Exception ex)
        {
            OpManagerLogger.printLog(1,"Module association ::: One of the parameters missing in the request.");
            ex.printStackTrace();
        }
        return moduleMap;
    }

    /**
     * Returns status key to IS_ENABLED for each module row of the user; a user with no rows gets
     * an empty map.
     */
    public Map getUserModuleMap(long userId){
        Map userModuleMap = new HashMap();
        try
        {
            SelectQuery sq = new SelectQueryImpl(new Table("ITOMUserModules"));
            sq.setCriteria(new Criteria(new Column("ITOMUserModules","USER_ID"),userId,QueryConstants.EQUAL));
            sq.addSelectColumn(new Column("ITOMUserModules","*"));
            DataObject userModuleData = DataAccess.get(sq);
            Iterator<Row> rows =  userModuleData.getRows("ITOMUserModules");
            while (rows.hasNext())
            {
                Row userModuleRow = rows.next();
                String moduleName = (String) userModuleRow.get("MODULE");
                userModuleMap.put(ITOMConstants.MODULE_STATUS_KEY_MAP.get(moduleName), userModuleRow.get("IS_ENABLED"));
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return userModuleMap;
    }
    
    /**
     * Keys are built from the stored module code, e.g. MODULE "NCM" gives "isNCMVisible", the same
     * form updateUserVisibleModuleMap reads.
     */
    public Map getUserVisibleModuleMap(long userId) {
        Map visibleModuleMap = new HashMap();
        try {
            SelectQuery sq = new SelectQueryImpl(new Table("ITOMUserModules"));
            sq.setCriteria(new Criteria(new Column("ITOMUserModules", "USER_ID"), userId, QueryConstants.EQUAL));
            sq.addSelectColumn(new Column("ITOMUserModules", "*"));
            DataObject userModuleData = DataAccess.get(sq);
            Iterator<Row> rows = userModuleData.getRows("ITOMUserModules");
            while (rows.hasNext()) {
                Row userModuleRow = rows.next();
                String moduleName = (String) userModuleRow.get("MODULE");
                visibleModuleMap.put("is"+moduleName+"Visible", userModuleRow.get("IS_VISIBLE"));
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return visibleModuleMap;
    }

    /**
     * Returns the user's module rows updated from moduleMap without saving them; the caller must
     * persist the result. When the user has no rows yet, one row per module is created with
     * visibility equal to enabled. A userId that is not a Long is matched as -1, so it always
     * takes the create path.
     */
    public DataObject updateUserModuleMap(Object userId,Map moduleMap) throws Exception{
        SelectQuery sq = new SelectQueryImpl(new Table("ITOMUserModules"));
        sq.addSelectColumn(new Column("ITOMUserModules","*"));
        Criteria userAvailCrit = new Criteria(new Column("ITOMUserModules","USER_ID"),userId instanceof Long ? userId : -1,QueryConstants.EQUAL);
        sq.setCriteria(userAvailCrit);
        DataObject userModuleData = DataAccess.get(sq);

        Row userModuleRow;
        Iterator<Row> rows = userModuleData.getRows("ITOMUserModules");
        while(rows.hasNext())
        {
            userModuleRow = rows.next();
            String module = (String)userModuleRow.get("MODULE");
            boolean isAlreadyEnabled = (boolean) userModuleRow.get("IS_ENABLED");
            boolean isAlreadyHidden = !(boolean) userModuleRow.get("IS_VISIBLE");
            // A module missing from moduleMap reads as disabled, since Boolean.valueOf(null) is
            // false.
            boolean isEnabled = Boolean.valueOf((String) moduleMap.get(ITOMConstants.MODULE_STATUS_KEY_MAP.get(module)));
            userModuleRow.set("IS_ENABLED", isEnabled);
            // A module the user already had enabled but hidden stays hidden. Every other module's
            // visibility follows the new enabled flag, so disabling always hides and a newly
            // enabled module shows.
            userModuleRow.set("IS_VISIBLE", (isAlreadyEnabled && isAlreadyHidden) ? false : isEnabled);
            userModuleData.updateRow(userModuleRow);
        }
        if(userModuleData.isEmpty()){
            for(String module:ITOMConstants.MODULE_STATUS_KEY_MAP.keySet())
            {
                userModuleRow = new Row("ITOMUserModules");
                userModuleRow.set("USER_ID",userId);
                userModuleRow.set("MODULE", module);
                boolean isEnabled = Boolean.valueOf((String) moduleMap.get(ITOMConstants.MODULE_STATUS_KEY_MAP.get(module)));
                userModuleRow.set("IS_ENABLED", isEnabled);
                userModuleRow.set("IS_VISIBLE", isEnabled);
                userModuleData.addRow(userModuleRow);
            }
        }
        return userModuleData;
    }
    
    /**
     * Applies "is<MODULE>Visible" flags to the user's module rows and saves them. The whole update
     * is refused, returning false before anything is saved, if it would show a disabled module. On
     * central servers the change is also sent out as an "UPDATE" of type 423. Errors return false.
     */
    public boolean updateUserVisibleModuleMap(long userId,Map visibleModuleMap) {
        try {
            SelectQuery sq = new SelectQueryImpl(new Table("ITOMUserModules"));
            sq.setCriteria(new Criteria(new Column("ITOMUserModules", "USER_ID"), userId, QueryConstants.EQUAL));
            sq.addSelectColumn(new Column("ITOMUserModules", "*"));
            DataObject userVisibleModuleData = DataAccess.get(sq);

            Iterator<Row> rows = userVisibleModuleData.getRows("ITOMUserModules");
            while (rows.hasNext()) {
                Row userModuleRow = rows.next();
                String module = (String) userModuleRow.get("MODULE");
                boolean isEnabled = (boolean) userModuleRow.get("IS_ENABLED");
                boolean isVisible = Boolean.valueOf((String) visibleModuleMap.get("is"+module+"Visible"));
                if(!isEnabled && isVisible ) return false;
                userModuleRow.set("IS_VISIBLE", isVisible);
                userVisibleModuleData.updateRow(userModuleRow);
            }
            MickeyLiteUtil.getPersistence().update(userVisibleModuleData);
            if(NmsUtil.isOPMCentral){
                Map syncData = new HashMap();
                syncData.put("userId", userId);
                syncData.put("visibleModuleMap", visibleModuleMap);
                GetModuleListener.getInstance().sendData("UPDATE",syncData,423,null,1);
            }
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * -1 means "no filter", so only the domain id is matched.
     */
    public Map getADModuleMap(long adId){
        return getADModuleMap(adId, -1);
    }

    /**
     * Returns status key to flag for the mapping row of a domain, where each module's flag sits in
     * a column named after its code in upper case, e.g. "NCM".
     */
    public Map getADModuleMap(long adId, long filterId){
        Map userModuleMap = new HashMap();
        try
        {
            SelectQuery sq = new SelectQueryImpl(new Table("ADModuleMapping"));
            sq.setCriteria(new Criteria(new Column("ADModuleMapping","AD_ID"),adId,QueryConstants.EQUAL));
            if(filterId != -1){
                sq.setCriteria(new Criteria(new Column("ADModuleMapping", "FILTERID") ,filterId,QueryConstants.EQUAL));
            }
            sq.addSelectColumn(new Column("ADModuleMapping","*"));
            DataObject userModuleData = DataAccess.get(sq);
            Row userModuleRow = userModuleData.getFirstRow("ADModuleMapping");
            for(String module:ITOMConstants.MODULE_STATUS_KEY_MAP.keySet())
            {
                userModuleMap.put(ITOMConstants.MODULE_STATUS_KEY_MAP.get(module), userModuleRow.get(module.toUpperCase()));
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return userModuleMap;
    }

    public boolean updateADModuleMap(long adId,Map paramsMap) throws Exception{
        return updateADModuleMap(adId, -1, paramsMap);
    }

    /**
     * Writes a full domain mapping row, setting every module column from paramsMap. A row matching
     * the domain and filter is updated through its ID; otherwise a new row is inserted. Always
     * returns true; failures surface as exceptions.
     */
    public boolean updateADModuleMap(long adId, long filterId, Map paramsMap) throws Exception {
        SelectQuery sq = new SelectQueryImpl(new Table("AdModuleMapping"));
        sq.addSelectColumn(new Column("AdModuleMapping","*"));
        Criteria adAvailCrit = new Criteria(new Column("AdModuleMapping","AD_ID"),adId,QueryConstants.EQUAL);
        if(filterId != -1){
            Criteria adAvailFilterCrit = new Criteria(new Column("AdModuleMapping","FILTERID"), filterId, QueryConstants.EQUAL);
            adAvailCrit = adAvailCrit.and(adAvailFilterCrit);
        }
        sq.setCriteria(adAvailCrit);
        DataObject adModuleData = DataAccess.get(sq);

        Row adModuleRow = new Row("AdModuleMapping");
        adModuleRow.set("AD_ID", adId);
        if(filterId != -1){
            adModuleRow.set("FILTERID", filterId);
        }
        for(String module:ITOMConstants.MODULE_STATUS_KEY_MAP.keySet())
        {
            adModuleRow.set(module.toUpperCase(), paramsMap.get(ITOMConstants.MODULE_STATUS_KEY_MAP.get(module)));
        }
        Row adRow = adModuleData.getRow("AdModuleMapping");
        if(adRow != null){
            adModuleRow.set("ID",adRow.get("ID"));
            adModuleData.updateRow(adModuleRow);
        } else {
            // Before a filtered row is inserted, any row of the same domain without a filter is
            // deleted, so one domain never keeps both.
            if(filterId != -1){
                Criteria crit = new Criteria(new Column("AdModuleMapping","AD_ID"), adId ,QueryConstants.EQUAL);
                crit = crit.and(new Criteria(new Column("AdModuleMapping","FILTERID"),null,QueryConstants.EQUAL));
                sq.setCriteria(crit);
                if(!DataAccess.get(sq).isEmpty()){
                    DataAccess.delete(crit);
                }
            }
            adModuleData.addRow(adModuleRow);
        }
        DataAccess.update(adModuleData);
        return true;
    }

    /**
     * Gives the user one ITOMUserModules row per module, enabled and visible as the domain mapping
     * says, saves them, and returns a clone. It returns null when no mapping matches. With
     * filterId -1 only AD_ID is matched, so with several filter rows whichever the lookup returns
     * first is used.
     */
    public DataObject associateADModuleToUser(long adId, long filterId, long userId) throws Exception{
        SelectQuery sq = new SelectQueryImpl(new Table("AdModuleMapping"));
        sq.addSelectColumn(new Column("AdModuleMapping","*"));
        // The whole mapping table is loaded and the matching row is then picked in memory with
        // adAvailCrit.
        DataObject adModuleData = DataAccess.get(sq);
        DataObject userModuleData = DataAccess.constructDataObject();

        Criteria adAvailCrit = new Criteria(new Column("AdModuleMapping","AD_ID"),adId,QueryConstants.EQUAL);
        if(filterId != -1){
            Criteria adAvailFilterCrit = new Criteria(new Column("AdModuleMapping","FILTERID"), filterId, QueryConstants.EQUAL);
            adAvailCrit = adAvailCrit.and(adAvailFilterCrit);
        }

        if(adModuleData.getRow("AdModuleMapping", adAvailCrit) != null) {
            Row userModuleRow;
            Row adResultRow = adModuleData.getRow("AdModuleMapping", adAvailCrit);
            for (String module : ITOMConstants.MODULE_STATUS_KEY_MAP.keySet()) {
                userModuleRow = new Row("ITOMUserModules");
                userModuleRow.set("USER_ID", userId);
                userModuleRow.set("MODULE", module);
                boolean isEnabled = (Boolean) adResultRow.get(module.toUpperCase());
                userModuleRow.set("IS_ENABLED", isEnabled);
                userModuleRow.set("IS_VISIBLE", isEnabled);
                userModuleData.addRow(userModuleRow);
            }
            DataObject moduleData;
            moduleData = (DataObject) userModuleData.clone(); 
            DataAccess.update(userModuleData);
            return moduleData;
        }
        return null;
    }
    
    /**
     * Refuses when the new map enables a module that the acting user has disabled. For example, an
     * acting user with NCM off cannot grant NCM. Modules missing from the new map count as not
     * requested.
     */
    public boolean isAllowedToAdd(long userId, Map<String,String> newUserModuleMap){
        
        OpManagerAPICache apicache = (OpManagerAPICache)cacheUtil.get("userIdcache", userId);
        Map<String,Boolean> curUserModuleMap = apicache.getUserModuleMap();
        for(String keys : curUserModuleMap.keySet()){
            if(!curUserModuleMap.get(keys) && Boolean.valueOf(newUserModuleMap.get(keys))){
                return false;
            }
        }
        return true;
    }
    
    public boolean isAllModulesEnabled(long userId){
        OpManagerAPICache apicache = (OpManagerAPICache)cacheUtil.get("userIdcache", userId);   
        return apicache.isAllModulesEnabled();
    }
    
    /**
     * The "skipUserCheck" system setting is stored encrypted and is decrypted with the module key
     * "USERCHECK_KEY". Only a value of "true", ignoring case, enables the skip; any failure yields
     * false.
     */
    public boolean isSkipUserCheckEnabled(){
        boolean result = false;
        try{
        ITOMSecurityUtil itomSecUtil = ITOMSecurityUtil.getInstance();
        String key = itomSecUtil.getModuleSpecificEARKey("USERCHECK_KEY");
        Map systemSettingsMap = OpManagerServerUtil.getSystemSettings();
        String skipUserCheck = itomSecUtil.decryptWithKey(key, (String)systemSettingsMap.get("skipUserCheck"));
        if(skipUserCheck != null && skipUserCheck.equalsIgnoreCase("true")){
            result = true;
        }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        return result;
    }
    
    /**
     * A read-only admin is detected by the "ncmRestricted" permission in the cached entry.
     */
    public boolean isROAdmin(long userId){
        OpManagerAPICache apicache = (OpManagerAPICache)cacheUtil.get("userIdcache", userId);
        return !Collections.disjoint(Arrays.asList("ncmRestricted"),apicache.getPermissions());
    }
    
    /**
     * Returns userId to (status key to enabled) for all users, built in one pass by reusing a
     * user's inner map when the id was already seen.
     */
    public Map getAllUserModuleMap(){
        Map allUsersMap = new HashMap();
        Map userModuleMap;
        try
        {
            SelectQuery sq = new SelectQueryImpl(new Table("ITOMUserModules"));
            sq.addSelectColumn(new Column("ITOMUserModules","*"));
            DataObject userModuleData = DataAccess.get(sq);
            Iterator<Row> rows =  userModuleData.getRows("ITOMUserModules");
            while (rows.hasNext())
            {
                userModuleMap = new HashMap<String,Boolean>();
                Row userModuleRow = rows.next();
                long userId = (Long) userModuleRow.get("USER_ID");
                if(allUsersMap.containsKey(userId)){
                    userModuleMap = (Map) allUsersMap.get(userId);
                }
                String module = (String)userModuleRow.get("MODULE");
                userModuleMap.put(ITOMConstants.MODULE_STATUS_KEY_MAP.get(module), (boolean) userModuleRow.get("IS_ENABLED"));
                allUsersMap.put(userId, userModuleMap);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return allUsersMap;
    }
    
    /**
     * Keys are "adId:filterId", with -1 for a missing filter; domain 12 without a filter gives
     * "12:-1".
     */
    public Map getAllADModuleMap(){
        Map allDomainMap = new HashMap();
        Map adModuleMap;
        try
        {
            SelectQuery sq = new SelectQueryImpl(new Table("ADModuleMapping"));
            sq.addSelectColumn(new Column("ADModuleMapping","*"));
            DataObject adModuleData = DataAccess.get(sq);
            Iterator<Row> rows =  adModuleData.getRows("ADModuleMapping");
            while (rows.hasNext())
            {
                adModuleMap = new HashMap<String,Boolean>();
                Row adModuleRow = rows.next();
                long ad_id = (Long) adModuleRow.get("AD_ID");
                long filterId;
                if(adModuleRow.get("FILTERID") == null){
                    filterId = -1;
                }
                else{
                    filterId = (Long) adModuleRow.get("FILTERID");
                }
                for(String module:ITOMConstants.MODULE_STATUS_KEY_MAP.keySet())
                {
                    adModuleMap.put(ITOMConstants.MODULE_STATUS_KEY_MAP.get(module), (boolean) adModuleRow.get(module.toUpperCase()));
                }
                allDomainMap.put(ad_id +":"+ filterId, adModuleMap);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return allDomainMap;
    }
    
      /**
       * Stores the user type as the USER_TYPE property; getMSPUserType reads it back.
       */
      public void updateMSPUserTypeRow(Long userId, String userType) throws DataAccessException {

        Row userTypeRow = new Row("AaaUserProperty");
        userTypeRow.set("USER_ID", userId);
        userTypeRow.set("PROP_NAME", "USER_TYPE");
        userTypeRow.set("PROP_VALUE", userType);
        DataObject dObj = DataAccess.constructDataObject();
        dObj.updateBlindly(userTypeRow);
        DataAccess.update(dObj);

    }
      
      /**
       * Returns null outside the MSP edition or when the user has no USER_TYPE row.
       */
      public String getMSPUserType(Long userId) throws DataAccessException
      {
    	  if(!NmsUtil.isMSPEdition)
    	  {
    		  return null;
    	  }
      	String userType=null;
          DataObject dobj = DataAccess.get("AaaUserProperty", new Criteria(Column.getColumn("AaaUserProperty", "USER_ID"), userId, QueryConstants.EQUAL).and(Column.getColumn("AaaUserProperty", "PROP_NAME"), "USER_TYPE", QueryConstants.EQUAL));
          if(dobj.getRow("AaaUserProperty") !=null)
          {
        	  userType =  (String) dobj.getRow("AaaUserProperty").get("PROP_VALUE");
          }
          return userType;
      }
    /**
     * Same Properties layout as getUsersList, limited to the "VOUser" role and without the
     * superadmin flag.
     */
    public List getWebAlarmGuestUsersListForNFA() throws DataAccessException
    {
        List userList = new ArrayList();
        List tables = new ArrayList();
        tables.add("AaaLogin");
        tables.add("AaaUser");
        tables.add("AaaAccount");
        tables.add("AaaAuthorizedRole");
        tables.add("AaaRole");
        tables.add("AaaAccountStatus");
        Criteria crit = new Criteria(new Column("AaaRole", "NAME"), "VOUser", QueryConstants.EQUAL);
        DataObject dObj = DataAccess.get(tables, crit);
        Iterator<Row> itr = dObj.getRows("AaaLogin");
        while(itr.hasNext())
        {
            Properties userProp = new Properties();
            Row r = itr.next();
            Row accRow = dObj.getFirstRow("AaaAccount", r);
            Row authRow = dObj.getFirstRow("AaaAuthorizedRole", accRow);
            Row roleRow = dObj.getFirstRow("AaaRole", authRow);
            Row accStatusRow = dObj.getFirstRow("AaaAccountStatus", accRow);
            String userName = (String) r.get("NAME");
            String userId   =   r.get("USER_ID").toString();
            String loginId  =   r.get("LOGIN_ID").toString();
            if(r.get("DOMAINNAME")!=null){
            	String domainName = r.get("DOMAINNAME").toString();
            	if("-".equals(domainName)){
            		domainName = "NULL";
            	}
                userProp.setProperty("DOMAINNAME",domainName);
            }else{
                userProp.setProperty("DOMAINNAME","NULL");
            }
            String role	=	roleRow.get("NAME").toString();
            String status	=	(String) accStatusRow.get("STATUS");
            userProp.setProperty("groupName",role);
            userProp.setProperty("id", userId);
            userProp.setProperty("USERID",userId);
            userProp.setProperty("LOGIN_ID", loginId);
            userProp.setProperty("USERNAME", userName);
            userProp.setProperty("USERSTATUS", status);
            userList.add(userProp);
        }
        return userList;
    }
    
    /**
     * The returned map is the cached entry's own module map, as read from the cache.
     */
    public Map getEnabledModules(long userId){
        Map enabledModules = new HashMap();
        OpManagerAPICache apicache = (OpManagerAPICache) cacheUtil.get("userIdcache", userId);
        enabledModules = apicache.getUserModuleMap();
        return enabledModules;
    }
    
    /**
     * Returns isTaggedUser, plus the tag's DISPLAYNAME as ncmUserTagName, when the login has a
     * tag; otherwise false and "". The given id is matched against the LOGIN_ID column.
     */
    public Map getNCMTagsUserInfo(long userId) throws DataAccessException{
        Map returnMap = new HashMap();
        SelectQuery queryImpl = new SelectQueryImpl(new Table("NCMTag"));
        queryImpl.addSelectColumn(new Column("NCMTag","*"));
        queryImpl.addSelectColumn(new Column("NCMUserTagsInfo","*"));
        queryImpl.addJoin(new Join("NCMTag", "NCMUserTagsInfo", new String[]{"TAGID"}, new String[]{"TAG_ID"},Join.INNER_JOIN));
        Criteria crit = new Criteria( new Column("NCMUserTagsInfo","LOGIN_ID"),userId, QueryConstants.EQUAL);
        queryImpl.setCriteria(crit);
        DataObject dObj = DataAccess.get(queryImpl);
        if(dObj != null && dObj.containsTable("NCMUserTagsInfo")){
            returnMap.put("isTaggedUser", true);     
            returnMap.put("ncmUserTagName", (String)dObj.getFirstValue("NCMTag", "DISPLAYNAME"));
        }
        else{
            returnMap.put("isTaggedUser", false);
            returnMap.put("ncmUserTagName", "");
        }
        return returnMap;
    }
    
    /**
     * Returns the property value, or "" when the row is absent or the lookup fails.
     */
    public String getPropertyForUser(long userId, String property) throws DataAccessException{
        String propValue = "";
        String userPropTable = "AaaUserProperty";
        try{
        SelectQuery selectQuery = (SelectQuery) new SelectQueryImpl(new Table(userPropTable));
        selectQuery.addSelectColumn(new Column(userPropTable,"*"));
        selectQuery.setCriteria(new Criteria(new Column(userPropTable,"USER_ID"),userId,QueryConstants.EQUAL).and(new Criteria(new Column(userPropTable,"PROP_NAME"),property,QueryConstants.EQUAL)));
        DataObject object = DataAccess.get(selectQuery);
        Row row = object.getRow(userPropTable);
        if(row!=null){
            propValue = (String)row.get("PROP_VALUE");
        }
        }catch(Exception e){
            e.printStackTrace();
            OpManagerLogger.printErr(2, "Exception while getting user property "+userId+" : "+property,e);
            return "";
        }
        return propValue;
    }
    
    /**
     * True when the cached roles include "Administrator"; other admin-like roles do not count.
     */
    public boolean isAdministratorUser(long userId) {
        OpManagerAPICache apicache = (OpManagerAPICache)cacheUtil.get("userIdcache", userId);
        return !Collections.disjoint(Arrays.asList("Administrator"),apicache.getUserRole());
    }
    
    /**
     * Turns on and shows a module for the super admin; nothing happens when that user has no row
     * for the module. Errors are dropped without logging.
     */
    public void enableModuleForAdmin(String moduleName) {
        try
        {
            SelectQuery sq = new SelectQueryImpl(new Table("ITOMUserModules"));
            sq.addSelectColumn(new Column("ITOMUserModules","*"));
            long userId = ITOMAAAUtil.getSuperAdminUserId() ;
            Criteria userAvailCrit = new Criteria(new Column("ITOMUserModules","USER_ID"), userId, QueryConstants.EQUAL);
            userAvailCrit = userAvailCrit.and(new Criteria(new Column("ITOMUserModules","MODULE"), moduleName, QueryConstants.EQUAL));
            sq.setCriteria(userAvailCrit);
            DataObject userModuleData = DataAccess.get(sq);
            Row userModuleRow = userModuleData.getRow("ITOMUserModules");
            if(userModuleRow != null){
                userModuleRow.set("IS_ENABLED", true);
                userModuleRow.set("IS_VISIBLE", true);
                userModuleData.updateRow(userModuleRow);
                DataAccess.update(userModuleData);
            }
        } catch (Exception e) {
        }
    }
    /**
     * Deletes the named property row of the user; deleting a property that does not exist is not
     * treated as an error here.
     */
    public void removeUserProperty(long userId, String property) throws DataAccessException{
        String userPropTable = "AaaUserProperty";
        DeleteQuery query = new DeleteQueryImpl(userPropTable);
        query.setCriteria(new Criteria(new Column(userPropTable,"USER_ID"),userId,QueryConstants.EQUAL).and(new Criteria(new Column(userPropTable,"PROP_NAME"), property,QueryConstants.EQUAL)));
        DataAccess.delete(query);
    }
    
    /**
     * Reads the current request's "visibleModuleMap". A module missing from that map makes the
     * unboxing throw, and a request without props gives false.
     */
    public boolean isModuleVisible(String module){
        Properties userProps	=	(Properties)APIThreadLocal.get();
        if(userProps != null && !userProps.isEmpty()){
            return Boolean.valueOf(((Boolean)((Map)userProps.get("visibleModuleMap")).get(module)).booleanValue());
        }
        return false;
    }
    
    /**
     * Maps module code to status key for the modules a new product install enables by default. The
     * edition flags are checked in order MSP, Lite, OPM, NetFlow, and the first one set decides.
     * For example, on OPM only OPM, Storage and APM are included. If no flag is set, every module
     * is included.
     */
    public Map getDefaultModuleMapForProducts(){
        Map moduleMap = new HashMap();
        for(String module:ITOMConstants.MODULE_STATUS_KEY_MAP.keySet())
        {
            boolean isEnabled = true;

            if(NmsUtil.isMSPEdition){
                isEnabled = module.equals("OPM") || module.equals("Storage") || (NCMEEUtil.getInstance().isValidInstallation() && module.equals("NCM"));
            }
            else if(NmsUtil.isOPMLiteEdition){
                isEnabled = module.equals("OPM");
            }    
            else if(NmsUtil.isOPM){
                isEnabled = module.equals("OPM") || module.equals("Storage") || module.equals("APM");
            }
            else if(NmsUtil.isNetFlow){
                isEnabled = module.equals("NFA") || module.equals("NCM") || module.equals("IPAM") || module.equals("DPI");
            }
            if(isEnabled){
                moduleMap.put(module, ITOMConstants.MODULE_STATUS_KEY_MAP.get(module));
            }
        }
        return moduleMap;
    }
    
    /**
     * Answers from the cached user entry, fetched from ITOMCacheUtil directly rather than through
     * the cacheUtil field.
     */
    public boolean isAllCoreModulesEnabled(final long userId) {
        final OpManagerAPICache apicache = (OpManagerAPICache)ITOMCacheUtil.getInstance().get("userIdcache", userId);
        return apicache.isAllCoreModulesEnabled();
    }
    
    public boolean isMSPCustomerUser(final long userId) {
        final OpManagerAPICache apicache = (OpManagerAPICache)ITOMCacheUtil.getInstance().get("userIdcache", userId);
        return apicache.isMSPCustomer();
    }
    
    /**
     * Same lookup as getPasswordDO, but the password profile and rule ids are swapped for their
     * names so another server can map them to its own ids; updatePasswordForUser performs the
     * reverse.
     */
    public DataObject getPasswordDOForProbes(String userName, String domainName) throws Exception {
        DataObject passwordDO = UserUtil.getInstance().getPasswordDO(userName, domainName);

            SelectQueryImpl passSq = new SelectQueryImpl(Table.getTable("AaaPasswordProfile"));
            passSq.addSelectColumn(Column.getColumn(null, "*"));
            DataObject passDO = MickeyLiteUtil.getCachedPersistence().get(passSq);

            String passId = (String) passDO.getValue("AaaPasswordProfile", "NAME", new Criteria(Column.getColumn("AaaPasswordProfile", "PASSWDPROFILE_ID"), passwordDO.getFirstValue("AaaPassword", "PASSWDPROFILE_ID"), QueryConstants.EQUAL));
            passwordDO.getFirstRow("AaaPassword").set("PASSWDPROFILE_ID", passId);

            SelectQueryImpl passRuleSq = new SelectQueryImpl(Table.getTable("AaaPasswordRule"));
            passRuleSq.addSelectColumn(Column.getColumn(null, "*"));
            DataObject passRuleDO = MickeyLiteUtil.getCachedPersistence().get(passRuleSq);

            String passruleId = (String) passRuleDO.getValue("AaaPasswordRule", "NAME", new Criteria(Column.getColumn("AaaPasswordRule", "PASSWDRULE_ID"), passwordDO.getFirstValue("AaaPassword", "PASSWDRULE_ID"), QueryConstants.EQUAL));
            passwordDO.getFirstRow("AaaPassword").set("PASSWDRULE_ID", passruleId);

        return passwordDO;
    }

    /**
     * Runs the follow-up steps after a password change: app notifications are disabled, the APM
     * plugin is updated, the new password rows go to probes on central servers, sessions are
     * logged out, and the user is mailed. Errors are only printed.
     */
    public void changePasswordPostHandle(HttpServletRequest request, long userId, String userName, String newPassword, String domainName)
    {
        try
        {
            PNSManager.getInstance().disableAppNotification(String.valueOf(userId));
            if (AppManagerAuthUtil.isAppManagerInstalled())
            {
                AppManagerRequestUtil.updateAPMUserSyncStatus(userId, userName,newPassword,domainName);
            }
		List<String> curentUserRole = UserUtil.getInstance().getRoleListForUser(userId);
                // && binds tighter than ||, so the first pair must hold together, or else either
                // of the other two conditions must.
                if(FrameworkUtil.getProductId()==4 &&  FrameworkUtil.getProductContext()==1 || (NmsUtil.isMSPEdition && NmsUtil.getServerRole()==1) || NmsUtil.isOPMCentral){
                Map passMap = new HashMap();
                passMap.put("passwordUpdateDO", getPasswordDOForProbes(userName, domainName));
                passMap.put("username", userName);
                passMap.put("domainName", domainName);
                passMap.put("userId", userId);
                OpManagerLogger.printLog(4,"Sending change password request to probes for the user ::::"+ userName);
                GetModuleListener.getInstance().sendData("Update",DataObjectUtil.getDataObject(passMap,true),404,null,1);
                }
                // Logs out the user's other sessions first, then sends the notification mail.
                this.logoutPassChangedUser(request, Long.toString(userId));
                this.notifyPasswordChange(userId);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        
    }
    /**
     * Mails the user about the change only when a primary mail server is configured and the user
     * has an email. When another user made the change, that user's name goes into the message.
     * When the user changed their own password, or there is no request context, the self-change
     * text is used.
     */
    public void notifyPasswordChange(long userId){
         try{
            UserContactInfoUtil uciUtil = UserContactInfoUtil.getInstance();
            String emailId = uciUtil.getLoginContactDetails(userId).getProperty("eId","");
            OpManagerAPICache apicache = (OpManagerAPICache) cacheUtil.get("userIdcache", userId);
            String userName = apicache.getUserName();
	    if(NmsUtil.hasPrimaryMailServerSettings() && !(emailId == null || emailId.isEmpty())){   
            Properties userProps = (Properties)APIThreadLocal.get();
            String updatedByUser = userProps == null ? null : userName.equals((String)userProps.get("USERNAME")) ? null : (String)userProps.get("USERNAME");  
            OpManagerLogger.printLog(4,"Notifying the password change to the user through mail");
            this.sendChangePasswordMail(userName, updatedByUser, emailId);
	    }
         }catch(Exception ex){
             ex.printStackTrace();
         }
    }
    
    /**
     * Finds the login behind an email. Exactly one login gives STATUS "SUCCESS" with Username and
     * Domain; several give FAILED with EMAIL_MULTIPLE_USERS; none gives FAILED with EMAIL_NOUSER.
     * On an exception the result is logged and returned with no STATUS at all.
     */
    public Properties getUserDetailsByMail(final String email) {
        final Properties userDetails = new Properties();
        final String contactDetailsTable = "ContactDetails";
        try {
            final SelectQuery sq = new SelectQueryImpl(new Table(contactDetailsTable));
            final Criteria cri = new Criteria(new Column(contactDetailsTable, "EMAILID"), (Object)email, QueryConstants.EQUAL);
            sq.setCriteria(cri);
            sq.addJoin(new Join(contactDetailsTable, "AaaLogin", new String[] { "USERID" }, new String[] { "USER_ID" }, Join.INNER_JOIN));
            sq.addSelectColumn(Column.getColumn((String)null, "*"));
            final DataObject dataObject = DataAccess.get(sq);
            if (dataObject != null && !dataObject.isEmpty()) {
                final int noOfRows = dataObject.size("AaaLogin");
                if (noOfRows == 1) {
                    userDetails.setProperty("STATUS", "SUCCESS");
                    final Row row = dataObject.getRow("AaaLogin");
                    final String userName = (String)row.get("NAME");
                    userDetails.setProperty("Username", userName);
                    final String domainName = (String)row.get("DOMAINNAME");
                    userDetails.setProperty("Domain", domainName);
                }
                else {
                    userDetails.setProperty("STATUS", "FAILED");
                    userDetails.setProperty("ErrorCode", EMAIL_MULTIPLE_USERS);
                }
            }
            else {
                userDetails.setProperty("STATUS", "FAILED");
                userDetails.setProperty("ErrorCode", EMAIL_NOUSER);
            }
        }
        catch (Exception ex) {
            OpManagerLogger.printErr(1, "Exception occured:: Couldn't get the user details with given email: ", ex);
        }
        return userDetails;
    }
    
    /**
     * Groups login names by email and keeps only emails shared by two or more logins: {"a@x": [u1,
     * u2]} stays, while {"b@x": [u3]} is removed.
     */
    public Map<String, List<String>> getUsersWithSameEmail() throws DataAccessException {
        Map<String, List<String>> users = new HashMap<String, List<String>>();
        final String contactDetailsTable = "ContactDetails";
        SelectQuery sq = new SelectQueryImpl(new Table(contactDetailsTable));
        sq.addJoin(new Join(contactDetailsTable, "AaaLogin", new String[] { "USERID" }, new String[] { "USER_ID" }, Join.INNER_JOIN));
        sq.addSelectColumn(Column.getColumn((String)null, "*"));
        DataObject dataObject = DataAccess.get(sq);
        if (dataObject != null && !dataObject.isEmpty()) {
            for (Iterator<Row> itr = dataObject.getRows(contactDetailsTable); itr.hasNext();) {
                Row emailRow = itr.next();
                Row uNameRow = dataObject.getFirstRow("AaaLogin", emailRow);
                String email = (String) emailRow.get("EMAILID");
                String uname = (String) uNameRow.get("NAME");
                if (users.containsKey(email)) {
                    users.get(email).add(uname);
                } else {
                    List<String> newList = new ArrayList<>();
                    newList.add(uname);
                    users.put(email, newList);
                }

            }
        }
        for (Iterator<Map.Entry<String,List<String>>> itr = users.entrySet().iterator();itr.hasNext();) {
            Map.Entry<String,List<String>> entry = itr.next();
            if(entry.getValue().size() == 1) {
                itr.remove();
            }
        }
        return users;
    }
    
    /**
     * True only when no login has this email; an email already used by one or by several logins
     * both give false.
     */
    public boolean IsUniqueEmail(String email){
        Properties userDetails = getUserDetailsByMail(email);
        String status = userDetails.getProperty("STATUS");
        boolean emailStatus = status.equals("FAILED") && userDetails.getProperty("ErrorCode").equals(EMAIL_NOUSER) ? true:false;
        return emailStatus;
    }
    
    /**
     * Uses the assign-password template when another user made the change and the change-password
     * template otherwise, then sends it as HTML to the single address. Returns false after
     * printing any failure.
     */
    private boolean sendChangePasswordMail(String username, String updatedByUser, String email){
       try{
       String subject = NmsUtil.GetString("webclient.forgotpass.changepassword.subject");
       String productName = RebrandingUtil.getInstance().getRebrandProps().getProperty("productName");
       subject = MessageFormat.format(subject, new Object[] { productName });
       String message = null;
       if (updatedByUser != null) {
           message = MessageFormat.format(NmsUtil.GetString("webclient.usermgmt.assignpass.mail.message"), new Object[]{username, productName, updatedByUser, productName});
       } else {
           message = MessageFormat.format(NmsUtil.GetString("webclient.forgotpass.changepassword.content"), new Object[]{username, productName});
       }
       
       String msgContent = this.getChangePasswordMailContent(message, username, productName);
       OpManagerUtil.getInstance().sendMail(null, msgContent, "HTML", null, subject, new String[]{email}, null, null);
       
       
       return true;
      } catch (Exception e){
          e.printStackTrace();
      }
      return false;
    }
    
    /**
     * Fills the HTML template's placeholders, cutting the product name to 50 characters plus "..."
     * when longer. replaceAll reads "$" and "\" in the replacement text as group references and
     * escapes. An error leaves the content "" after logging.
     */
    private String getChangePasswordMailContent(String message, String userName, String productName)
    {
        String mailContent = "";
        try
        {
            StartupHandlerUtil.getInstance();
            Properties defaultBrandProps = StartupHandlerUtil.loadProperties(FileConstants.DEFAULTBRANDPROP_PROPERTIES);
        	Properties startupProperties = StartupHandlerUtil.getInstance().getStartupProperties();
        	String supportMailId = startupProperties.getProperty("SUPPORT_MAIL_ID", "product-support@vendor.example");
            mailContent = FailOverUtil.getContentsAsString(FileConstants.HTML_DIR + "changePassword_successMail_template.html");
            mailContent = mailContent.replaceAll("%productName%", productName.length() > 50 ? productName.substring(0, 50) + "..." : productName);
            mailContent = mailContent.replaceAll("%userName%", MessageFormat.format(NmsUtil.GetString("webclient.forgotpass.sendlinkmail.userdetails"), new Object[]{userName}));
            mailContent = mailContent.replaceAll("%mailContent%", message);
            mailContent = mailContent.replaceAll("%ignoreContent%", MessageFormat.format(NmsUtil.GetString("webclient.forgotpass.changepassword.ignorecontent"), new Object[]{supportMailId}));
            mailContent = mailContent.replaceAll("%auto_generated_email%", MessageFormat.format(NmsUtil.GetString("webclient.start.email.auto.generated"), new Object[]{defaultBrandProps.getProperty("trayDisplayName", "CalvoDex OpManager")}));
        }
        catch (Exception ex)
        {
            OpManagerLogger.printErr(1, "getChangePasswordMailContent() :: Exception occured while fetching change password mail content : ", ex);
        }
        return mailContent;
    }
    
    /**
     * A complete-access admin holds the Administrator role, has every module enabled, and has none
     * of the restriction permissions. A missing cache entry gives false.
     */
    public boolean isCompleteAccessAdminUser(long userId) {
        OpManagerAPICache apicache = (OpManagerAPICache)cacheUtil.get("userIdcache", userId);
        if (apicache != null) {
            boolean isAdministratorUser = !Collections.disjoint(apicache.getUserRole(), Arrays.asList("Administrator"));
            boolean isAllModulesEnabled = apicache.isAllModulesEnabled();
            boolean isNonRestrictedAdmin = Collections.disjoint(apicache.getPermissions(), ITOMAAAUtil.RESTRICTION_PERMISSIONS);
            return isAdministratorUser && isAllModulesEnabled && isNonRestrictedAdmin;
        }
        return false;
    }
    
    /**
     * Does nothing on RMM central. When agents exist (a count above zero for either agent type
     * queried), the restart prompt is delayed by a timer. Otherwise it is pushed at once to every
     * session, with the restart option.
     */
    public void showHTTPSRestartPopup() {
        if(NmsUtil.isRMMCentral){
            return;
        }

        boolean hasAgents;
        if(AgentUtil.getInstance().getOPMAgentsCount(2) > 0 || AgentUtil.getInstance().getOPMAgentsCount(1) > 0){
            hasAgents = true;
        } else {
            hasAgents = false;
        }
        boolean showTimerMessage = hasAgents;
        String message = showTimerMessage ? "logFileAgentsSync" : null;
        if (showTimerMessage) {
            showHTTPSRestartTimerPopup(message);
        } else {
            pushHTTPSRestartPopup(null, true);
            OpManagerLogger.printLog(1, "HTTPS Recommendation : Showing restart message in available sessions. UI will be accessible only after restart.");
        }
    }
    
    /**
     * In a failover setup with a secondary in "Standby", the caller's session flag that ignores
     * the alert is cleared and the delayed popup is shown. The delay then follows the backup
     * interval. In every other case it falls back to showHTTPSRestartPopup.
     */
    public void showLicenseHTTPSRestartPopup(){
        if(NmsUtil.isRMMCentral)
        {
            return;
        }
        boolean isPopupShown = false;
        if(BEFailOverManager.getInstance().isOpmFos()){
            HttpServletRequest req = null;
            Properties failOverProps = FailOverUtil.getFailoverDetails();
            if(failOverProps != null && failOverProps.containsKey("Secondary Server") && "Standby".equals(((Properties) failOverProps.get("Secondary Server")).get("Status")))
            {
                req = SecurityUtil.getCurrentRequest();
                req.getSession().removeAttribute("ignoreSSLRestartAlert");
                showHTTPSRestartTimerPopup("oldFOSLicenseSync");
                isPopupShown = true;
            }
        }
        if(!isPopupShown){
            showHTTPSRestartPopup();
        }
    }
    
    private void showHTTPSRestartTimerPopup(String messageType)
    {
        Map restartMessage = new HashMap();
        restartMessage.put("showTimerMessage", true);
        restartMessage.put("messageType", messageType);
        // "logFileAgentsSync" waits 5 minutes. Other types wait the backup interval divided by 60,
        // plus one: an interval of 600 gives 11.
        int timeToRestart = messageType.equals("logFileAgentsSync") ? 5 : (BEFailOverManager.getInstance().getBackupInterval()/60)+1;
        restartMessage.put("timeToRestartInMins", timeToRestart);
        pushHTTPSRestartPopup(restartMessage, false);
        OpManagerLogger.printLog(1, "HTTPS Recommendation : Restart message will be shown after "+timeToRestart+" minutes.");
        scheduleSSLRestartTimer(timeToRestart);
    }
    
    /**
     * Sends a "showCustomDynamicPopup" notice to each logged-in websocket session that has not
     * dismissed the alert. Only complete-access admins receive showRestartOption as given;
     * everyone else gets false. A session whose dismissal flag is set is skipped once and the flag
     * is cleared, so the next push reaches it.
     */
    private void pushHTTPSRestartPopup(Map restartMessage, boolean showRestartOption)
    {
        JSONObject dataObj = new JSONObject();
        if(restartMessage == null) {
            restartMessage = new HashMap();
        }
        restartMessage.put("popupId", "showSSLRestartMsg");
        try{
            showSSLRestartAlert = showRestartOption;
            for (Object session : PNSProvider.getAllSessions().values())
            {
                Session webSocketSession = (Session) session;
                HttpSession httpSession = (HttpSession) webSocketSession.getUserProperties().get("httpSession");
                String sessionUserId = (String) httpSession.getAttribute("userId");
                String ignoreSSLRestartAlert = (String) httpSession.getAttribute("ignoreSSLRestartAlert");
                if(sessionUserId != null && !sessionUserId.isEmpty() && (ignoreSSLRestartAlert == null || !ignoreSSLRestartAlert.equals("true"))){
                    // The same map is reused for every session, so showRestartOption must be set
                    // before it is serialized for that session.
                    if(this.isCompleteAccessAdminUser(Long.valueOf(sessionUserId))){
                        restartMessage.put("showRestartOption", showRestartOption);
                    }
                    else{
                        restartMessage.put("showRestartOption", false);
                    }
                    JSONObject notifObj = new JSONObject();
                    dataObj = new JSONObject(APIUtil.getInstance().mapToJSON(restartMessage));
                    notifObj.put("showCustomDynamicPopup", dataObj);
                    PNSProvider.sendToSession(webSocketSession, notifObj.toString());
                } else {
                    httpSession.removeAttribute("ignoreSSLRestartAlert");
                } 
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }
    
    /**
     * Schedules one popup push with the restart option at now plus timeToRestart minutes, on a
     * daemon Timer so the thread does not keep the JVM alive. A second call only logs the time
     * already scheduled.
     */
    private void scheduleSSLRestartTimer(int timeToRestart) {
        if (sslRestartTimer != null) {
            OpManagerLogger.printLog(1, "Already scheduled to show restart popup on :: " + new Date(remTimeForRestart));
            return;
        }
        sslRestartTimer = new Timer(true);

        remTimeForRestart = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(timeToRestart);
        sslRestartTimer.schedule(new TimerTask() {
            public void run() {
                pushHTTPSRestartPopup(null, true);
            }
        }, new Date(remTimeForRestart));
    }
    
    /**
     * Formats the time left as HH:MM:SS, e.g. 3,725,000 ms gives "01:02:05". It returns null
     * before scheduling or once the time has passed.
     */
    public static String getSSLRestartTimer() {

        if (remTimeForRestart != -1 && remTimeForRestart >= System.currentTimeMillis()) {
            long difference = remTimeForRestart - System.currentTimeMillis();
            long hours = TimeUnit.MILLISECONDS.toHours(difference);
            long minutes = TimeUnit.MILLISECONDS.toMinutes(difference) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(difference));
            long seconds = TimeUnit.MILLISECONDS.toSeconds(difference) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(difference));
            return timerFormat(hours) + ":" + timerFormat(minutes) + ":" + timerFormat(seconds);
        }
        return null;
    }
    
    /**
     * Pads single digits to two: 5 becomes "05", while 12 stays "12".
     */
    private static String timerFormat(long value) {
        return value > 9 ? value + "" : "0" + value;
    }
    
    /**
     * Makes modules with a licensed count above zero visible for the super admin and saves the map
     * through updateUserVisibleModuleMap. Licensing only turns flags on; a module already visible
     * stays so. Returns the save result, or false on error.
     */
    public boolean updateVisibleModulesForSuperAdmin(){
        boolean isVisiblityUpdated = false;
        try{
            LicenseFrameWorkAPI licFwAPI = LicenseFrameWorkAPI.getInstance();
            Map visibleMap = this.getUserVisibleModuleMap(ITOMAAAUtil.getSuperAdminUserId());
            // Values become strings because updateUserVisibleModuleMap casts each to String before
            // parsing. Replacing the value of an existing key is not a structural change, so the
            // keySet iteration is not broken.
            for(Object key : visibleMap.keySet()){
                String value = String.valueOf(visibleMap.get(key));
                visibleMap.put(key, value);
            }
            if(licFwAPI.getAllowedModuleCount(10) > 0){
                visibleMap.put("isNFAVisible", "true");
            }
            if(licFwAPI.getAllowedModuleCount(11) > 0){
                visibleMap.put("isNCMVisible", "true");
            }
            if(licFwAPI.getAllowedModuleCount(12) > 0){
                visibleMap.put("isFWAVisible", "true");
            }
            if(licFwAPI.getAllowedModuleCount(13) > 0 || licFwAPI.getAllowedModuleCount(14) > 0){
                visibleMap.put("isIPAMVisible", "true");
            }
            if(licFwAPI.getAllowedModuleCount(15) > 0){
                visibleMap.put("isStorageVisible", "true");
            }
            if(licFwAPI.getAllowedModuleCount(20) > 0){
                visibleMap.put("isDPIVisible", "true");
            }
            isVisiblityUpdated = this.updateUserVisibleModuleMap(ITOMAAAUtil.getSuperAdminUserId(), visibleMap);
            OpManagerLogger.printLog(1, "Based on license module count, updated visible modules for super admin user. Status :: " + isVisiblityUpdated);
        } catch (Exception e){
            e.printStackTrace();
        }
        return isVisiblityUpdated;
    }
    
    /**
     * Rebuilds a row whose value count differs from its column count; rows that already match,
     * other tables, and errors all give null. For AaaPasswordStatus, false is appended as the last
     * value. For AAARadiusConfig, the named fields are copied one by one, and SERVER_SECRET only
     * when present.
     */
    public Row repairRowDataOrTypeMismatch(Row prblmRow)
    {
        Row newRowData = null;
        try
        {
            String tableName = prblmRow.getTableName();
            if(prblmRow.getValues().size() == prblmRow.getColumns().size()){
                return null;
            }
            newRowData = new Row(tableName);
            OpManagerLogger.printLog(1, "UserUtil.repairRowDataOrTypeMismatch() :: Detected column size mismatch in the Row : "+tableName+". Reparing it with custom logic now.");
            switch (tableName){
                case "AaaPasswordStatus" :
                        List values = new ArrayList(prblmRow.getValues());
                        values.add(false);
                        newRowData.setAll(values);
                        break;
                case "AAARadiusConfig":
                        newRowData.set("SERVER_NAME",prblmRow.getString("SERVER_NAME"));
                        newRowData.set("SERVER_PORT",prblmRow.getInt("SERVER_PORT"));
                        if(prblmRow.getString("SERVER_SECRET")!=null){
                        newRowData.set("SERVER_SECRET", prblmRow.getString("SERVER_SECRET"));
                        }
                        newRowData.set("SERVER_PROTOCOL",prblmRow.getString("SERVER_PROTOCOL"));
                        newRowData.set("RETRIES",prblmRow.getInt("RETRIES"));
                        break;
                default : return null;
            }
        } 
        catch (Exception ex)
        {
            ex.printStackTrace();
            return null;
        }
        return newRowData;
    }
}
