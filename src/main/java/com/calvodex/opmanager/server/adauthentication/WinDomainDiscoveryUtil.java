/*
 * Keeps the per-domain login configuration stored in the ActiveDirectoryInfo table and its joined
 * ADInfo, ADGroupFilter, ADGroupInfo and ADDomain tables, and creates local accounts for domain
 * users whose domain has auto-login turned on. A lazily built singleton shares three static
 * caches: per-domain auto-login flags, rebuilt by initializeAutoLoginDetails after configuration
 * writes, and two user maps keyed "DOMAIN::user", rebuilt by updateUserDetailsInMemory.
 * Configuration edits commit their rows first, then pass the caller's parameter map to each
 * handler in adHandlers and, on some editions, forward it through GetModuleListener. Account
 * creation runs createADUser, which picks a privilege from the all-users setting or from LDAP
 * group membership, then updateUser, which builds, stores and propagates the account.
 */
package com.calvodex.opmanager.server.adauthentication;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.fa.server.FWAADCredentialHandler;
import com.adventnet.la.enterprise.startup.StartUPUtil;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.appmanager.AppManagerAuthUtil;
import com.adventnet.me.appmanager.AppManagerRequestUtil;
import com.adventnet.me.itom.framework.FrameworkUtil;
import com.adventnet.me.itom.framework.ITOMSecurityUtil;
import com.adventnet.me.itom.framework.usermgmnt.ITOMAAAUtil;
import com.adventnet.me.itom.framework.usermgmnt.tfa.TFAUtil;
import com.adventnet.me.opmanager.server.api.APIKeyGenerator;
import com.adventnet.me.opmanager.server.api.handler.AdminApiHandler;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.util.BusinessViewUtil;
import com.adventnet.me.opmanager.server.util.GetModuleListener;
import com.adventnet.me.opmanager.server.util.MickeyLiteUtil;
import com.adventnet.me.opmanager.server.util.OPMADCredentialHandler;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.server.util.UserScopeSyncUtil;
import com.adventnet.me.opmanager.server.util.UserUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.ncm.api.NCMADCredentialHandler;
import com.adventnet.ncm.api.RESTApiQueryUtil;
import com.adventnet.ncm.devicemgmt.configlet.NCMConfigletGroupUtil;
import com.adventnet.ncm.importusers.ImportUsersUtil;
import com.adventnet.netflow.credential.NFAADCredentialHandler;
import com.adventnet.netflow.credential.NFACredentialHandler;
import com.adventnet.netutils.api.ipam.IPAMAPIUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.security.authorization.AuthorizationAdmin;
import com.calvodex.opmanager.server.ADCredentialHandler;
import com.calvodex.opmanager.server.ADScopeHandler;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

public class WinDomainDiscoveryUtil {

    /**
     * Single shared instance, created on the first getInstance call; its constructor fills the
     * auto-login cache and the handler map.
     */
    private static WinDomainDiscoveryUtil ddUtil = null;
    /**
     * Cache from "DOMAIN::user" to the group labels built by updateUserDetailsInMemory; null until
     * the first build, and lookups build it on demand. A user with no domain uses "NULL" as the
     * domain part, e.g. "NULL::admin".
     */
    private static Map<String, Vector> userGrpMap = null;
    /**
     * Cache from the same "DOMAIN::user" key to the user id as a string; rebuilt together with
     * userGrpMap.
     */
    private static Map<String, String> usernNameVsUserId = null;
    /**
     * Domain name exactly as stored in DEFAULTDOMAIN mapped to its ADInfo AUTOLOGIN flag. The
     * whole map is replaced by initializeAutoLoginDetails, and domains without an ADInfo row have
     * no entry.
     */
    private static Map<String, Boolean> autoLoginMap = new HashMap<String, Boolean>();
    public static final String DOMAININFOTABLE = "ActiveDirectoryInfo";
    public static final String ADGROUPFILTER = "ADGroupFilter";
    public static final String ADINFO = "ADInfo";
    /**
     * Values stored in the ADInfo LOGINTYPE column: ALL_USERS gives every domain user one
     * privilege, SELECTED_GROUPS grants privileges through ADGroupFilter rows.
     */
    public static final int ALL_USERS = 1;
    public static final int SELECTED_GROUPS = 2;
    public static final int READ_ONLY = 0;
    public static final int FULL_CONTROL = 1;
    public static final int GUEST = 2;
    /**
     * Integer key to scope handler, filled once by getADHandlers and wrapped unmodifiable; every
     * domain or group change loops over all entries so each handler records its own per-domain or
     * per-filter settings. Stays null if building it fails.
     */
    public static Map<Integer, ADScopeHandler> adHandlers = null;

    /**
     * Both steps catch their own exceptions, so construction completes even when the database read
     * fails; the cache is then simply empty.
     */
    private WinDomainDiscoveryUtil() {
        initializeAutoLoginDetails();
        getADHandlers();
    }

    /**
     * Synchronized so concurrent first calls create one instance. If the constructor throws, the
     * exception is printed, null is returned, and the next call tries again.
     */
    public static synchronized WinDomainDiscoveryUtil getInstance() {
        try {
            if (ddUtil == null) {
                ddUtil = new WinDomainDiscoveryUtil();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ddUtil;
    }

    private SelectQuery getDomainInfoQuery() throws Exception {
        SelectQuery sq = new SelectQueryImpl(new Table(DOMAININFOTABLE));
        sq.addSelectColumn(new Column(DOMAININFOTABLE, "*"));

        return sq;
    }

    /**
     * The null check comes after the query is built, and a null name yields null instead of an
     * empty DataObject, so callers that dereference the result, such as getDomainId, need a
     * non-null name.
     */
    public DataObject getDomainInfo(String domainName) throws Exception {
        SelectQuery sq = getDomainInfoQuery();
        if (domainName == null) {
            return null;
        }
        Criteria c = new Criteria(new Column(DOMAININFOTABLE, "DEFAULTDOMAIN"), domainName, QueryConstants.EQUAL, false);
        sq.setCriteria(c);
        DataObject dObject = DataAccess.get(sq);
        return dObject;
    }

    /**
     * Returns every configured domain row, or null on any failure so callers must check before
     * iterating.
     */
    public DataObject getAllDomainsInfo() {
        try {
            SelectQuery sq = new SelectQueryImpl(new Table(DOMAININFOTABLE));
            sq.addSelectColumn(new Column(DOMAININFOTABLE, "*"));
            DataObject dObject = DataAccess.get(sq);
            return (DataObject) dObject.clone();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Left joins keep a domain even when it has no ADInfo or ADGroupFilter rows; rows come sorted
     * by domain name, then server name. Returns null on failure, which initializeAutoLoginDetails
     * and getAllDomainsGroupInfo handle inside their own catch blocks.
     */
    public DataObject getAllDomainsGroupDO() {
        try {
            SelectQuery sq = new SelectQueryImpl(new Table(DOMAININFOTABLE));
            sq.addSelectColumn(new Column(DOMAININFOTABLE, "*"));
            sq.addSelectColumn(new Column(ADGROUPFILTER, "*"));
            sq.addSelectColumn(new Column(ADINFO, "*"));
            sq.addJoin(new Join(DOMAININFOTABLE, ADGROUPFILTER, new String[]{"AD_ID"}, new String[]{"AD_ID"}, Join.LEFT_JOIN));
            sq.addJoin(new Join(DOMAININFOTABLE, ADINFO, new String[]{"AD_ID"}, new String[]{"AD_ID"}, Join.LEFT_JOIN));
            sq.addSortColumn(new SortColumn(DOMAININFOTABLE, "DEFAULTDOMAIN", true));
            sq.addSortColumn(new SortColumn(DOMAININFOTABLE, "SERVERNAME", true));
            DataObject dObject = DataAccess.get(sq);
            return (DataObject) dObject.clone();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * A cache miss forces one full reload before giving up. Keys must match the stored name
     * exactly: editDomainDetails stores names upper-cased, so "CORP" hits while "corp" misses and
     * returns false after a reload. A domain without an ADInfo row reloads on every call.
     */
    public boolean getAutoLoginInfo(String domainName) {
        if (autoLoginMap.get(domainName) == null) {
            initializeAutoLoginDetails();
        }
        if (autoLoginMap.get(domainName) != null) {
            return autoLoginMap.get(domainName);
        }
        return false;
    }

    private void initializeAutoLoginDetails() {

        // Reads the domain rows with their joined ADInfo rows in one query.
        DataObject domainGroupDO = getAllDomainsGroupDO();
        try {
            Iterator<Row> itr = domainGroupDO.getRows(DOMAININFOTABLE);
            // The new map is assigned only after getRows succeeded, so a failed query (null
            // DataObject) leaves the previous cache in place.
            autoLoginMap = new HashMap<String, Boolean>();
            while (itr.hasNext()) {
                Row domainRow = itr.next();
                Row adInfoRow = domainGroupDO.getRow(ADINFO, domainRow);
                if (adInfoRow != null) {
                    // A null AUTOLOGIN value is stored as null, which getAutoLoginInfo treats the
                    // same as a missing domain.
                    autoLoginMap.put(domainRow.get("DEFAULTDOMAIN").toString(), (Boolean) adInfoRow.get("AUTOLOGIN"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the cache as last built and does not refresh it, so it reflects the most recent
     * initializeAutoLoginDetails call.
     */
    public List<String> getAutoLoginEnabledDomains() {

        List<String> domainNames = new ArrayList<String>();
        for (Entry<String, Boolean> domain : autoLoginMap.entrySet()) {
            if (domain.getValue()) {
                domainNames.add(domain.getKey());
            }
        }
        return domainNames;
    }

    /**
     * Builds one map per domain that has an ADInfo row; domains without one are left out. Each map
     * holds DOMAINID, DOMAINNAME, SERVER_NAME ("" when null), LOGINTYPE ("0" when null),
     * ALLUSERPRIVILEGE as a role name, and SELECTEDGROUPS as a list of per-filter maps. A failure
     * mid-way returns the domains collected so far.
     */
    public List<Map<String, String>> getAllDomainsGroupInfo() {

        List<Map<String, String>> domainsList = new ArrayList<Map<String, String>>();
        DataObject domainGroupDO = getAllDomainsGroupDO();
        try {
            Iterator itr = domainGroupDO.getRows(DOMAININFOTABLE);
            while (itr.hasNext()) {
                ArrayList selectedGroups = new ArrayList();
                Row domainRow = (Row) itr.next();
                Map domainMap = new HashMap();
                String domainID = domainRow.get("AD_ID").toString();
                String domainName = domainRow.get("DEFAULTDOMAIN").toString();
                domainMap.put("DOMAINID", domainID);
                domainMap.put("DOMAINNAME", domainName);
                // SERVERNAME may be null for a domain, so an empty string is put in its place.
                domainMap.put("SERVER_NAME", domainRow.get("SERVERNAME") != null? domainRow.get("SERVERNAME").toString() : "");
                Row adInfoRow = domainGroupDO.getRow(ADINFO, domainRow);
                if (adInfoRow != null) {
                    domainMap.put("LOGINTYPE", adInfoRow.get("LOGINTYPE") != null ? adInfoRow.get("LOGINTYPE").toString() : "0");
                    Long privilege = (Long) adInfoRow.get("ALLUSERPRIVILEGE");
                    // ALLUSERPRIVILEGE holds a role id; it is turned into a role name for display.
                    domainMap.put("ALLUSERPRIVILEGE", ITOMAAAUtil.getRoleName(privilege));
                    Iterator groupItr = domainGroupDO.getRows(ADGROUPFILTER, domainRow);
                    if (groupItr != null) {
                        while (groupItr.hasNext()) {
                            HashMap map = new HashMap();
                            // domainRow is reused for each filter row here; the outer loop
                            // reassigns it from the domain iterator at the top of each pass, so
                            // the next domain is still read correctly.
                            domainRow = (Row) groupItr.next();
                            String filterName = (String) domainRow.get("FILTERNAME");
                            map.put("DOMAINNAME", domainName);
                            map.put("DOMAINID", domainID);
                            // The unboxing cast requires FILTERID to be non-null on every filter
                            // row.
                            long filterid = (long) domainRow.get("FILTERID");
                            map.put("FILTERID", filterid);
                            map.put("GROUPNAME", filterName);
                            map.put("PRIVILEGE", ITOMAAAUtil.getRoleName((Long) domainRow.get("GROUPUSERPRIVILEGE")));
                            selectedGroups.add(map);
                        }
                        domainMap.put("SELECTEDGROUPS", selectedGroups);
                    }
                    domainsList.add(domainMap);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return domainsList;
    }

    /**
     * Asks the directory server for the user's group distinguished names and reduces them to plain
     * names with getGroupNames. Any failure yields an empty list, so updateADGroupUser then finds
     * no matching group and reports "notcontains".
     */
    public List<String> getMembersList(String machineName, String domainName, String userName, String password, boolean isSSL, String customContainer) {

        List<String> membersList = new ArrayList<String>();

        try {

            String[] members = LDAPAuthenticationUtil.getInstance().getMembers(machineName, domainName, userName, password, isSSL, customContainer);
            if (members != null) {
                membersList = getGroupNames(members);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        OpManagerLogger.printLog(4, "List Of Groups membersList::::" + membersList);
        return membersList;
    }

    /**
     * An unknown domain resolves to id 0 through getDomainId, which normally finds no filter rows
     * and gives an empty map.
     */
    public Map<Long, List<String>> getDomainGroups(String domainName) throws Exception {
        return getDomainGroups(getDomainId(domainName).longValue());
    }

    /**
     * Groups the filter names of one domain by their privilege. Example: rows (Admins, 7), (Ops,
     * 7), (Viewers, 9) give {7=[Admins, Ops], 9=[Viewers]}. A domain with no filters gives an
     * empty map.
     */
    public Map<Long, List<String>> getDomainGroups(long domainId) throws Exception {
        Map<Long, List<String>> groupMap = new HashMap<Long, List<String>>();
        Criteria crit = new Criteria(new Column(ADGROUPFILTER, "AD_ID"), Long.valueOf(domainId), QueryConstants.EQUAL);
        DataObject dgfObj = DataAccess.get(ADGROUPFILTER, crit);
        Iterator<Row> ite = dgfObj.getRows(ADGROUPFILTER);
        while (ite.hasNext()) {
            Row dgfRow = ite.next();
            // The unboxing cast requires GROUPUSERPRIVILEGE to be non-null on every filter row.
            long accessLevel = (long) dgfRow.get("GROUPUSERPRIVILEGE");
            if (!groupMap.containsKey(accessLevel)) {
                groupMap.put(accessLevel, new ArrayList<String>());
            }
            groupMap.get(accessLevel).add((String) dgfRow.get("FILTERNAME"));
        }
        OpManagerLogger.printLog(1, "Configured Groups For Auto Login::::" + groupMap);
        return groupMap;
    }

    /**
     * Returns 0 rather than null for an unknown domain, so id-based queries that follow find
     * nothing. A null name makes getDomainInfo return null, so this call throws.
     */
    public Long getDomainId(String domainName) throws Exception {
        DataObject dObj = getDomainInfo(domainName);
        Row dRow = dObj.getRow(DOMAININFOTABLE);
        if (dRow != null) {
            return (Long) dRow.get("AD_ID");
        } else {
            return 0L;
        }
    }

    /**
     * MickeyLiteUtil.addDomainDetails must report success first. The "addDomain" flag written into
     * the caller's map makes editDomainDetails insert the ADInfo row instead of updating it and
     * send "add" to probes.
     */
    public boolean addDomainDetails(Map paramsMap) {

        if (MickeyLiteUtil.addDomainDetails(paramsMap)) {
            paramsMap.put("addDomain", "true");
            return editDomainDetails(paramsMap);
        }
        return false;
    }

    /**
     * True when at least one ActiveDirectoryInfo row matches the name.
     */
    public boolean isDomainExists(String domainName) throws Exception {
        DataObject domainDO = DataAccess.get(DOMAININFOTABLE, new Criteria(new Column(DOMAININFOTABLE, "DEFAULTDOMAIN"), domainName, QueryConstants.EQUAL, false));
        if (domainDO != null && !domainDO.isEmpty()) {
            return true;
        }
        return false;
    }

    /**
     * The filter name is matched only inside the given domain; an unknown domain uses id 0 and
     * normally returns false.
     */
    public boolean isFilterExists(String domainName, String filterName) throws Exception {

        long domainId = getDomainId(domainName);
        Criteria filCrit = new Criteria(new Column(ADGROUPFILTER, "FILTERNAME"), filterName, QueryConstants.EQUAL);
        Criteria adCrit = new Criteria(new Column(ADGROUPFILTER, "AD_ID"), Long.valueOf(domainId), QueryConstants.EQUAL);

        DataObject domainDO = DataAccess.get(ADGROUPFILTER, filCrit.and(adCrit));
        if (domainDO != null && !domainDO.isEmpty()) {
            return true;
        }
        return false;
    }

    /**
     * Loads one domain with all four related tables. ADDomain is joined on the domain name, the
     * others on AD_ID, and left joins keep the domain row when any of them is absent. The
     * overloads below differ only in their criteria.
     */
    public DataObject getDomainDO(Long domainId) throws Exception {
        SelectQuery sq = new SelectQueryImpl(new Table(DOMAININFOTABLE));
        sq.addSelectColumn(new Column(DOMAININFOTABLE, "*"));
        sq.addSelectColumn(new Column(ADGROUPFILTER, "*"));
        sq.addSelectColumn(new Column(ADINFO, "*"));
        sq.addSelectColumn(new Column("ADDomain", "*"));
        sq.addSelectColumn(new Column("ADGroupInfo", "*"));

        sq.addJoin(new Join(DOMAININFOTABLE, ADGROUPFILTER, new String[]{"AD_ID"}, new String[]{"AD_ID"}, Join.LEFT_JOIN));
        sq.addJoin(new Join(DOMAININFOTABLE, ADINFO, new String[]{"AD_ID"}, new String[]{"AD_ID"}, Join.LEFT_JOIN));
        sq.addJoin(new Join(DOMAININFOTABLE, "ADDomain", new String[]{"DEFAULTDOMAIN"}, new String[]{"DOMAIN_NAME"}, Join.LEFT_JOIN));
        sq.addJoin(new Join(DOMAININFOTABLE, "ADGroupInfo", new String[]{"AD_ID"}, new String[]{"AD_ID"}, Join.LEFT_JOIN));

        Criteria crit = new Criteria(new Column(DOMAININFOTABLE, "AD_ID"), domainId, QueryConstants.EQUAL);
        sq.setCriteria(crit);

        return DataAccess.get(sq);
    }

    public DataObject getDomainDO(String domainName) throws Exception {
        SelectQuery sq = new SelectQueryImpl(new Table(DOMAININFOTABLE));
        sq.addSelectColumn(new Column(DOMAININFOTABLE, "*"));
        sq.addSelectColumn(new Column(ADGROUPFILTER, "*"));
        sq.addSelectColumn(new Column(ADINFO, "*"));
        sq.addSelectColumn(new Column("ADDomain", "*"));
        sq.addSelectColumn(new Column("ADGroupInfo", "*"));

        sq.addJoin(new Join(DOMAININFOTABLE, ADGROUPFILTER, new String[]{"AD_ID"}, new String[]{"AD_ID"}, Join.LEFT_JOIN));
        sq.addJoin(new Join(DOMAININFOTABLE, ADINFO, new String[]{"AD_ID"}, new String[]{"AD_ID"}, Join.LEFT_JOIN));
        sq.addJoin(new Join(DOMAININFOTABLE, "ADDomain", new String[]{"DEFAULTDOMAIN"}, new String[]{"DOMAIN_NAME"}, Join.LEFT_JOIN));
        sq.addJoin(new Join(DOMAININFOTABLE, "ADGroupInfo", new String[]{"AD_ID"}, new String[]{"AD_ID"}, Join.LEFT_JOIN));

        Criteria crit = new Criteria(new Column(DOMAININFOTABLE, "DEFAULTDOMAIN"), domainName, QueryConstants.EQUAL, false);
        sq.setCriteria(crit);

        return DataAccess.get(sq);
    }

    /**
     * Returns SERVERNAME of the first matching domain row, or null when none matches;
     * isAuthenticated treats null or blank as "no controller".
     */
    public String getDomainController(String domainName) throws Exception {
        DataObject uObj = DataAccess.get(DOMAININFOTABLE, new Criteria(new Column(DOMAININFOTABLE, "DEFAULTDOMAIN"), domainName, QueryConstants.EQUAL));
        if (uObj != null && !uObj.isEmpty()) {
            return (String) uObj.getRow(DOMAININFOTABLE).get("SERVERNAME");
        }
        return null;
    }

    /**
     * Writes a domain's full configuration: domain row, a new ADInfo row, an ADGroupInfo row for
     * group login, and freshly rebuilt filter rows, committed in one update, followed by cache
     * refresh, handler calls and module mapping. deleteADAuthConfig and deleteDomainGroups commit
     * on their own before that update, so an exception later still leaves them applied; the method
     * then returns false.
     */
    public boolean editDomainDetails(Map paramsMap) {
        try {
            String domainName = (String) paramsMap.get("domainName");
            DataObject dObj = getDomainDO(domainName);
            // Expects the domain row to exist; if none is found, the following set throws and the
            // method returns false.
            Row domainInfoRow = dObj.getFirstRow(DOMAININFOTABLE);
            // Stored upper-cased, the form the auto-login cache keys and the AaaLogin domain
            // lookups later use.
            domainInfoRow.set("DEFAULTDOMAIN", domainName.toUpperCase());
            domainInfoRow.set("SERVERNAME", paramsMap.get("domainController"));
            // isSSL must be a Boolean when present; when absent, false is stored.
            domainInfoRow.set("ISSSL", paramsMap.get("isSSL") != null ? (boolean) paramsMap.get("isSSL") : false);
            dObj.updateRow(domainInfoRow);
            // The fromOpUtilsPage path stops after the connection fields: ADInfo, group filters,
            // handlers and probes are left as they were.
            if ("true".equals(paramsMap.get("fromOpUtilsPage"))) {
                DataAccess.update(dObj);
                return true;
            }
            Object domainId = domainInfoRow.get("AD_ID");
            // A fresh ADInfo row with the domain's AD_ID; the addDomain flag below decides whether
            // it is inserted or replaces the stored one.
            Row adInfoRow = new Row(ADINFO);
            adInfoRow.set("AD_ID", domainId);
            // Only the exact string "Enable" turns auto-login on; any other value, including null,
            // stores false.
            boolean autoLogin = "Enable".equals(paramsMap.get("autoLogin"));
            adInfoRow.set("AUTOLOGIN", autoLogin);
            adInfoRow.set("SIPENABLED", false);
            if (paramsMap.get("timezone") != null) {
                adInfoRow.set("TIMEZONE", (String) paramsMap.get("timezone"));
            } else {
                // Without a timezone parameter, the JVM default zone id is stored, e.g. "UTC".
                adInfoRow.set("TIMEZONE", TimeZone.getDefault().getID());
            }
            if (autoLogin) {
                // When auto-login is on, loginType must be an Integer in the map; a missing value
                // fails unboxing and the method returns false.
                int loginType = (int) paramsMap.get("loginType");
                adInfoRow.set("LOGINTYPE", loginType);
                // ALL_USERS stores one privilege for everybody; any other login type is handled as
                // group login and gets an ADGroupInfo row with container and bind credentials.
                if (loginType == ALL_USERS) {
                    adInfoRow.set("ALLUSERPRIVILEGE", (Long) paramsMap.get("privilege"));
                } else {
                    Row groupInfoRow = new Row("ADGroupInfo");
                    groupInfoRow.set("AD_ID", domainId);
                    groupInfoRow.set("CONTAINER", paramsMap.get("container"));
                    String bindUserName = (String) paramsMap.get("bindUserName");
                    groupInfoRow.set("BIND_USERNAME", bindUserName);
                    // The bind password is kept only when a non-empty bind user name is given;
                    // otherwise the column is set to null.
                    if (bindUserName != null && !bindUserName.isEmpty()) {
                        groupInfoRow.set("BIND_PASSWORD", paramsMap.get("bindPassword"));
                    } else {
                        groupInfoRow.set("BIND_PASSWORD", null);
                    }
                    dObj.addRow(groupInfoRow);
                }
            }
            if ("true".equals(paramsMap.get("addDomain"))) {
                dObj.addRow(adInfoRow);
            } else {
                dObj.updateRow(adInfoRow);
            }
            // Clears scope settings for the domain (filter argument -1L) and all its filter rows
            // before new ones are added, so the selected groups in this request fully replace the
            // old set.
            ADCredentialHandler.getInstance().deleteADAuthConfig(((Long) domainId).longValue(), -1L);
            deleteDomainGroups(domainId);
            // The same product-id, edition and server-role condition appears in
            // deleteAllUsersInDomain and updateUser; when it holds, the raw parameter map is
            // forwarded with code 402 and operation "add" for a new domain or an empty string for
            // an edit.
            if ((FrameworkUtil.getProductId() == 4 && FrameworkUtil.getProductContext() == 1) || (NmsUtil.isMSPEdition && NmsUtil.getServerRole() == 1) || NmsUtil.isOPMCentral) {
                OpManagerLogger.printLog(4, "Sending add request to probes for the domain::::" + domainName);
                String operation = "true".equals(paramsMap.get("addDomain")) ? "add" : "";
                GetModuleListener.getInstance().sendData(operation, paramsMap, 402, null, 1);
            }
            // On an MSP central server, edits (not new domains) are also sent as "update" with
            // code 534.
            if (NmsUtil.isMSPCentral && !"true".equals(paramsMap.get("addDomain"))) {
                GetModuleListener.getInstance().sendData("update", paramsMap, 534, null, 1);
            }
            // Builds one filter row per selected group: names are trimmed, blank entries skipped,
            // and all share the request's privilege. Duplicate names in the list are not merged,
            // so each becomes its own row.
            if (autoLogin) {
                int loginType = (int) paramsMap.get("loginType");
                if (loginType == SELECTED_GROUPS) {
                    List selectedGroups = (List) paramsMap.get("selecGroupList");
                    if (selectedGroups != null) {
                        Iterator groups = selectedGroups.iterator();
                        while (groups.hasNext()) {
                            String groupName = ((String) groups.next()).trim();
                            if ("".equals(groupName)) {
                                continue;
                            }
                            Row domainFilterRow = new Row(ADGROUPFILTER);
                            domainFilterRow.set("AD_ID", domainId);
                            domainFilterRow.set("TYPEID", 1);
                            domainFilterRow.set("FILTERNAME", groupName);
                            domainFilterRow.set("GROUPUSERPRIVILEGE", (Long) paramsMap.get("privilege"));
                            dObj.addRow(domainFilterRow);
                        }
                    }
                }
            }
            // One commit for the domain row, ADInfo, ADGroupInfo and the new filter rows.
            DataAccess.update(dObj);
            // Refreshed after the commit so getAutoLoginInfo and getAutoLoginEnabledDomains see
            // the new flag.
            initializeAutoLoginDetails();
            if (autoLogin) {
                // Runs after the commit because getFilterId reads the FILTERID values of the rows
                // just stored. For ALL_USERS with no selecGroupList, getFilterId returns null and
                // each handler receives null as the filter list.
                for (Entry<Integer, ADScopeHandler> handler : adHandlers.entrySet()) {
                    handler.getValue().addADAuthConfig(paramsMap, (Long) domainId, getFilterId(((Long) domainId).longValue(), (List) paramsMap.get("selecGroupList")));
                }
            }
            // For group login, every AdModuleMapping row of the domain is deleted and then rebuilt
            // once per stored filter id; for all-users login one domain-level mapping is written.
            if (autoLogin && paramsMap.containsKey("modulesAllowed")) {
                int loginType = (int) paramsMap.get("loginType");
                if (loginType == SELECTED_GROUPS) {
                    Criteria adAvailCrit = new Criteria(new Column("AdModuleMapping", "AD_ID"), domainId, QueryConstants.EQUAL);
                    DataAccess.delete("AdModuleMapping",adAvailCrit);
                    List filterIdList = getFilterId(((Long) domainId).longValue(), (List) paramsMap.get("selecGroupList"));
                    Iterator filterIds = filterIdList.iterator();
                    while(filterIds.hasNext()){
                        long filterId = (Long)filterIds.next();
                        UserUtil.getInstance().updateADModuleMap(((Long) domainId).longValue(), filterId, paramsMap);
                    }
                } else {
                    UserUtil.getInstance().updateADModuleMap(((Long) domainId).longValue(), paramsMap);
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Collects a domain's settings for display into a map with keys domainName, serverName, isSSL,
     * autoLogin, timezone and, when auto-login is on, loginType plus allUserPrivilege or container
     * and bindUserName. The bind password is never returned. If the domain has no ADInfo row the
     * cast throws, and the map is returned with only the fields put before that point.
     */
    public Map getDomainDetails(Long domainId) {
        Map domainMap = new HashMap();
        try {
            DataObject domainDO = getDomainDO(new Long(domainId.longValue()));
            Row domainInfoRow = domainDO.getRow(DOMAININFOTABLE);
            String domainName = (String) domainInfoRow.get("DEFAULTDOMAIN");
            domainMap.put("domainName", domainName);
            domainMap.put("serverName", domainInfoRow.get("SERVERNAME"));
            domainMap.put("isSSL", domainInfoRow.get("ISSSL"));

            Row adInfoRow = domainDO.getRow(ADINFO, domainInfoRow);
            Row groupInfo = domainDO.getRow("ADGroupInfo", domainInfoRow);

            boolean autoLogin = (boolean) adInfoRow.get("AUTOLOGIN");
            domainMap.put("autoLogin", autoLogin);
            String timezone = (String) adInfoRow.get("TIMEZONE");
            domainMap.put("timezone", timezone);
            if (autoLogin) {
                // LOGINTYPE must be non-null when auto-login is on, or the unboxing cast throws.
                int loginType = (int) adInfoRow.get("LOGINTYPE");
                domainMap.put("loginType", adInfoRow.get("LOGINTYPE"));
                if (loginType == ALL_USERS) {
                    domainMap.put("allUserPrivilege", adInfoRow.get("ALLUSERPRIVILEGE"));
                } else {
                    // Group login expects an ADGroupInfo row; without one this line throws and the
                    // remaining fields are skipped.
                    String container = (String) groupInfo.get("CONTAINER");
                    String bindUserName = (String) groupInfo.get("BIND_USERNAME");
                    domainMap.put("container", container);
                    if (bindUserName != null) {
                        domainMap.put("bindUserName", bindUserName);
                    }
                }
            }
            // Resource scopes are read whenever an all-users privilege is stored, regardless of
            // the auto-login flag, each handler asked with -1L as the filter id.
            if (adInfoRow.get("ALLUSERPRIVILEGE") != null) {
                domainMap.put("NFAlluserResources", NFAADCredentialHandler.getInstance().getDomainGroup(domainId, -1L));
                domainMap.put("OPMAllUserResources", OPMADCredentialHandler.getInstance().getDomainGroup(domainId, -1L));
                domainMap.put("resourcesMap", FWAADCredentialHandler.getInstance().getDomainGroup(domainId, -1L));
                domainMap.put("NCMAllUserResources", NCMADCredentialHandler.getInstance().getDomainGroup(domainId, -1L));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return domainMap;
    }

    /**
     * Removes the domain's ADInfo and ADGroupInfo rows but keeps its filter rows and the
     * ActiveDirectoryInfo row. The two deletes are separate, so a failure on the second leaves the
     * first applied and returns false.
     */
    public boolean deleteDomainInfo(Object domainId) {
        try {
            DataAccess.delete(new Criteria(new Column(ADINFO, "AD_ID"), domainId, QueryConstants.EQUAL));
            DataAccess.delete(new Criteria(new Column("ADGroupInfo", "AD_ID"), domainId, QueryConstants.EQUAL));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Removes every ADGroupFilter row of the domain; editDomainDetails relies on this before
     * adding the new selection.
     */
    public boolean deleteDomainGroups(Object domainId) {
        try {
            DataAccess.delete(new Criteria(new Column(ADGROUPFILTER, "AD_ID"), domainId, QueryConstants.EQUAL));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Order: domain row deleted, cache refreshed, users of the domain removed, IPAM information
     * removed, then MSP central notified. Each step is committed independently, so an exception
     * returns false with earlier steps kept. deleteAllUsersInDomain swallows its own errors, so a
     * failed user cleanup does not change the result.
     */
    public boolean deleteSingleDomain(String domainName, HttpServletRequest request) {
        try {
            DataAccess.delete(new Criteria(new Column(DOMAININFOTABLE, "DEFAULTDOMAIN"), domainName, QueryConstants.EQUAL, false));
            OpManagerLogger.printLog(1, "Deleted Domain::::" + domainName);
            initializeAutoLoginDetails();
            deleteAllUsersInDomain(domainName, request);
            IPAMAPIUtil.deleteAdDomainInfo(request, domainName);
            if (NmsUtil.isMSPCentral) {
                GetModuleListener.getInstance().sendData("DELETE", domainName, 533, null, 1);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Removes every local account whose AaaLogin domain equals the upper-cased name, logging them
     * out first and notifying probes. With no users, only the user cache is refreshed. Returns
     * false on any exception, with earlier steps already applied.
     */
    private boolean deleteAllUsersInDomain(String domainName, HttpServletRequest request) {
        try {
            List<Long> usersList = getAllUserIdsUnderDomainName(domainName.toUpperCase());
            // The list is copied into an array because the business view lookup, the delete call
            // and the probe payload take Long[].
            Long[] userIds = new Long[usersList.size()];
            int i = 0;
            for (Long userId : usersList) {
                userIds[i] = userId;
                i++;
            }
            if (userIds.length != 0) {
                // Ids are turned into strings by joining and splitting: [12, 15] becomes "12,15"
                // and then ["12", "15"].
                AdminApiHandler.getInstance().logoutDeletedUser(StringUtils.join(usersList, ",").split(","));
                List<Long> lastAssociatedBVs = new ArrayList<Long>();
                if (NmsUtil.isOPMCentral) {
                    // Business views associated with the users are read before the users are
                    // deleted, then sent to probes with action "DELETE".
                    lastAssociatedBVs = BusinessViewUtil.getInstance().getBVAssociatedToUsers(userIds);
                }
                MickeyLiteUtil.deleteUserDetails(userIds);
                if (NmsUtil.isOPMCentral && lastAssociatedBVs != null && !lastAssociatedBVs.isEmpty()) {
                    Map scopeInfo = new HashMap();
                    scopeInfo.put("type", "BusinessView");
                    scopeInfo.put("action", "DELETE");
                    scopeInfo.put("lastAssociatedBvIds", lastAssociatedBVs);
                    scopeInfo.put("centralUserIds", Arrays.asList(userIds));
                    UserScopeSyncUtil.getInstance().sendDataToProbes(scopeInfo);
                }
                if ((FrameworkUtil.getProductId() == 4 && FrameworkUtil.getProductContext() == 1) || (NmsUtil.isMSPEdition && NmsUtil.getServerRole() == 1) || NmsUtil.isOPMCentral) {
                    OpManagerLogger.printLog(4, "Sending delete request to probes for the users under domain::::" + domainName);
                    Map<String, Long[]> dataMap = new HashMap<String, Long[]>();
                    dataMap.put("userList", userIds);
                    GetModuleListener.getInstance().sendData("DELETE", dataMap, 400, null, 1);
                }
            }
            // Runs even when no user was deleted, so the in-memory user maps always match the
            // database afterwards.
            updateUserDetailsInMemory();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Matches AaaLogin.DOMAINNAME against the upper-cased name. On a failure mid-way, the ids read
     * so far are returned, otherwise an empty list.
     */
    public List<Long> getAllUserIdsUnderDomainName(String domainName) {
        List<Long> toReturn = new ArrayList<Long>();
        try {
            SelectQuery sq = new SelectQueryImpl(new Table("AaaLogin"));
            Criteria domainCrit = new Criteria(new Column("AaaLogin", "DOMAINNAME"), domainName.toUpperCase(), QueryConstants.EQUAL);
            sq.addSelectColumn(new Column("AaaLogin", "*"));
            sq.setCriteria(domainCrit);
            DataObject userDO = DataAccess.get(sq);
            Iterator<Row> userRows = userDO.getRows("AaaLogin");
            while (userRows.hasNext()) {
                Row userRow = userRows.next();
                toReturn.add((Long) userRow.get("USER_ID"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return toReturn;
    }

    /**
     * Reads the database directly rather than autoLoginMap. Returns false for an unknown domain, a
     * missing ADInfo row, a null AUTOLOGIN value (the unboxing throws and is caught) or any other
     * error.
     */
    public boolean isAutoLoginEnabled(String domainName) {

        try {
            DataObject dObj = getDomainDO(domainName);
            Row dRow = dObj.getRow(DOMAININFOTABLE);
            if (dRow == null) {
                return false;
            }
            Row adInfoRow = dObj.getRow(ADINFO, dRow);
            if (adInfoRow == null) {
                return false;
            }
            return (Boolean) adInfoRow.get("AUTOLOGIN");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns "success" or a message key. The privilege comes from ALLUSERPRIVILEGE for all-users
     * login; otherwise updateADGroupUser resolves it from LDAP group membership using the stored
     * container. Unknown domain, missing ADInfo row or any exception gives the "failedcreate" key.
     */
    public String createADUser(String domainControllerName, String domainName, String userName, String passWord, HttpServletRequest request, HttpServletResponse response) {

        try {
            DataObject dObj = this.getDomainDO(domainName);
            Row dRow = dObj.getRow(DOMAININFOTABLE);
            if (dRow == null) {
                return "webclient.login.adgrouplogin.failedcreate";
            }
            Row adInfoRow = dObj.getRow(ADINFO, dRow);
            if (domainControllerName == null) {
                // A null controller argument falls back to the SERVERNAME stored for the domain.
                domainControllerName = (String) dRow.get("SERVERNAME");
            }
            if (adInfoRow == null) {
                return "webclient.login.adgrouplogin.failedcreate";
            }

            String timezone = (String) adInfoRow.get("TIMEZONE");

            // LOGINTYPE and ISSSL must be non-null; a null fails unboxing and ends in
            // "failedcreate".
            int loginType = (int) adInfoRow.get("LOGINTYPE");
            boolean isSSl = (boolean) dRow.get("ISSSL");
            if (loginType == ALL_USERS) {
                long privilege = (long) adInfoRow.get("ALLUSERPRIVILEGE");

                if (updateUser(userName, domainName, passWord, privilege, timezone, request, response, false, null)) {
                    return "success";
                } else {
                    return "webclient.login.adgrouplogin.failedcreate";
                }
            } else {
                // Group login expects an ADGroupInfo row; without one the exception path returns
                // "failedcreate".
                Row groupInfo = dObj.getRow("ADGroupInfo", dRow);
                String customContainer = (String) groupInfo.get("CONTAINER");
                return this.updateADGroupUser(domainControllerName, domainName, userName, passWord, timezone, request, response, false, isSSl, customContainer);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "webclient.login.adgrouplogin.failedcreate";
    }

    /**
     * The first match wins: the outer loop follows the order of the user's LDAP groups, the inner
     * loop the HashMap order of privileges. Example: user groups [Ops, Admins] and config
     * {7=[Admins], 9=[Ops]} pick Ops with privilege 9. Names are compared with List.contains, so
     * matching is exact and case-sensitive.
     */
    private String updateADGroupUser(String domainControllerName, String domainName, String userName, String passWord, String timezone, HttpServletRequest request, HttpServletResponse response, boolean sipenabled, boolean isSSL, String customContainer) {
        try {
            Long defGroup = null;
            String domaingroupName = null;
            List<String> userGroups = getMembersList(domainControllerName, domainName, userName, passWord, isSSL, customContainer);
            Map<Long, List<String>> allowedGroups = this.getDomainGroups(domainName);
            for (String group : userGroups) {
                for (Entry<Long, List<String>> config : allowedGroups.entrySet()) {
                    if (config.getValue().contains(group)) {
                        defGroup = config.getKey();
                        domaingroupName = group;
                        break;
                    }
                }
                // The inner break only leaves the privilege loop; this check leaves the group loop
                // once a match exists.
                if (defGroup != null) {
                    break;
                }
            }
            if (defGroup != null) {
                String msg = updateUser(userName, domainName, passWord, defGroup.longValue(), timezone, request, response, sipenabled, domaingroupName) ? "success" : "webclient.login.adgrouplogin.failedcreate";
                return msg;
            } else {
                OpManagerLogger.printLog(1, "Configured groups doesn't matched with user's group::::" + userGroups);
                return "webclient.login.adgrouplogin.notcontains";
            }

        } catch (Exception e) {
            OpManagerLogger.printErr(1, "Error Occurred while creating ADGroup User", e);
            e.printStackTrace();
        }
        return "webclient.login.adgrouplogin.failedcreate";
    }

    /**
     * Creates an account with no group name, so the filter lookup in updateUser finds no
     * group-specific scope unless such a row exists.
     */
    public boolean updateuser(String userName, String domainName, String passWord, long defGroup, String timezone, HttpServletRequest request, HttpServletResponse response) {
        boolean result = updateUser(userName, domainName, passWord, defGroup, timezone, request, response, false, null);
        return result;
    }

    /**
     * Delegates to the nine-argument form with false and a null group name.
     */
    public boolean updateUser(String userName, String domainName, String passWord, long defGroup, String timezone, HttpServletRequest request, HttpServletResponse response, boolean sipenabled) {
        boolean result = updateUser(userName, domainName, passWord, defGroup, timezone, request, response, false, null);
        return result;
    }

    /**
     * Returns -1 when no filter with that name exists in the domain, and the first row's id when
     * several match.
     */
    public long getFilterId(long adID, String groupName) throws DataAccessException {
        long filterId = -1;
        Criteria crit1 = new Criteria(new Column(ADGROUPFILTER, "AD_ID"), Long.valueOf(adID), QueryConstants.EQUAL);
        Criteria crit2 = new Criteria(new Column(ADGROUPFILTER, "FILTERNAME"), groupName, QueryConstants.EQUAL);
        DataObject dgfObj = DataAccess.get(ADGROUPFILTER, crit1.and(crit2));

        Iterator ite = dgfObj.getRows(ADGROUPFILTER);
        if (ite.hasNext()) {
            Row dgfRow = (Row) ite.next();

            filterId = (long) dgfRow.get("FILTERID");
        }
        return filterId;
    }

    /**
     * Returns null for a null list. Names are trimmed, blanks skipped, and names without a stored
     * filter are left out, so the result can be shorter than the input: ["Admins ", "", "Ghost"]
     * with only Admins stored gives [Admins' FILTERID]. One query runs per name.
     */
    public ArrayList getFilterId(long adID, List selectedGroups) throws DataAccessException {
        if (selectedGroups == null) {
            return null;
        }
        ArrayList list = new ArrayList();
        if (selectedGroups != null) {
            Iterator groups = selectedGroups.iterator();
            while (groups.hasNext()) {
                String groupName = ((String) groups.next()).trim();
                if ("".equals(groupName)) {
                    continue;
                }

                Criteria crit1 = new Criteria(new Column(ADGROUPFILTER, "AD_ID"), Long.valueOf(adID), QueryConstants.EQUAL);
                Criteria crit2 = new Criteria(new Column(ADGROUPFILTER, "FILTERNAME"), groupName, QueryConstants.EQUAL);
                DataObject dgfObj = DataAccess.get(ADGROUPFILTER, crit1.and(crit2));

                Iterator ite = dgfObj.getRows(ADGROUPFILTER);
                if (ite.hasNext()) {
                    Row dgfRow = (Row) ite.next();
                    list.add((Long) dgfRow.get("FILTERID"));
                }
            }
        }
        return list;
    }

    /**
     * Creates a domain-authenticated local account with privilege defGroup, applies the scope
     * settings stored for the domain and filter, and propagates it. Returns false when the user
     * already exists (nothing is changed) or creation fails. Once the new account is confirmed the
     * result is true, even if a later step throws.
     */
    public boolean updateUser(String userName, String domainName, String passWord, long defGroup, String timezone, HttpServletRequest request, HttpServletResponse response, boolean sipenabled, String domainGroupName) {
        boolean userAdditionOK = false;
        AuthorizationAdmin authorizationAPI = null;
        List privList = new ArrayList(5);
        List<String> restrictionPrivileges = new ArrayList<String>(2);
        Long nfadevIds[][] = null;
        Long[] bvIds = null;
        Map ncmCategory = new HashMap();
        String ncmDevices = null;
        String ncmConfigletGroup = null;
        String fwaResources = null;
        try {
            Long loginId = MickeyLiteUtil.getUserId(userName, domainName);
            long domainId = getDomainId(domainName);
            long filter_id = getFilterId(domainId, domainGroupName);

            // All four scope settings are fetched before the existence check; with no group name,
            // filter_id is -1 from getFilterId.
            ncmCategory = NCMADCredentialHandler.getInstance().getNCMADAuthConfig(domainId, filter_id);
            bvIds = OPMADCredentialHandler.getInstance().getOPMADAuthConfig(domainId, filter_id);
            nfadevIds = NFAADCredentialHandler.getInstance().getNFAADAuthConfig(domainId, filter_id);
            fwaResources = FWAADCredentialHandler.getInstance().getFWAADAuthConfig(domainId, filter_id);

            if (loginId != null) {
                OpManagerLogger.printLog(1, "WinDomainDiscoveryUtil user already exists ::::UserName::" + userName);
                return userAdditionOK;
            }
            Properties addUserProps = new Properties();
            addUserProps.setProperty("userName", userName);
            // The stored password is a random key; authMeth is set to "domain".
            addUserProps.setProperty("password", ITOMSecurityUtil.getInstance().getSecureRandomKey());
            addUserProps.put("group", defGroup);
            addUserProps.setProperty("domain", domainName);
            addUserProps.setProperty("authMeth", "domain");
            boolean isAdminServer = StartUPUtil.getInstance().isAdminServer();
            // fwaCollId is set only on an admin server and only with resources configured for the
            // domain or filter.
            if (isAdminServer && fwaResources != null) {
                addUserProps.setProperty("fwaCollId", fwaResources);
            }

            // On an admin server, or for a role named "Administrator", fwaResources is overwritten
            // with the literal "1=1", which replaces any handler value.
            if (isAdminServer || "Administrator".equals(ITOMAAAUtil.getRoleName(defGroup))) {
                fwaResources = "1=1";
            }
            if (fwaResources != null) {
                addUserProps.setProperty("fwaResources", fwaResources);
                addUserProps.setProperty("raMode", FWAADCredentialHandler.getInstance().getFWAADraMode(domainId, filter_id));
            }

            // The NCM privilege list starts as ["Administrator"]. With devices or device groups
            // configured it becomes the role name, or "ncmRestricted" when that role is
            // Administrator. Examples: role "Operator" with devices gives ["Operator"]; role
            // "Administrator" with devices gives ["ncmRestricted"]; no devices keeps
            // ["Administrator"].
            ArrayList ncmPrivileges = new ArrayList();
            ncmPrivileges.add("Administrator");
            try {
                if ((ncmCategory.get("ncmDevices") != null && !"".equals(ncmCategory.get("ncmDevices"))) || (ncmCategory.get("ncmDeviceGroups") != null && !"".equals(ncmCategory.get("ncmDeviceGroups")))) {
                    ncmPrivileges.remove("Administrator");
                    String roleName = ITOMAAAUtil.getRoleName(defGroup);
                    if (roleName == null || !roleName.equals("Administrator")) {
                        ncmPrivileges.add(roleName);
                    } else {
                        ncmPrivileges.add("ncmRestricted");
                    }
                }
                // Device ids take precedence over device groups; either one ends up as a string in
                // ncmDevices.
                if (ncmCategory.get("ncmDevices") != null && !"".equals(ncmCategory.get("ncmDevices"))) {
                    ncmDevices = NCMADCredentialHandler.getInstance().getDeviceIdsAsString((Long[]) ncmCategory.get("ncmDevices"));
                } else if (ncmCategory.get("ncmDeviceGroups") != null && !"".equals(ncmCategory.get("ncmDeviceGroups"))) {
                    ncmDevices = NCMADCredentialHandler.getInstance().getDeviceIdsAsString((Long[]) ncmCategory.get("ncmDeviceGroups"));
                }
                if (ncmCategory.get("ncmConfigletGroups") != null && !"".equals(ncmCategory.get("ncmConfigletGroups"))) {
                    ncmConfigletGroup = NCMADCredentialHandler.getInstance().getDeviceIdsAsString((Long[]) ncmCategory.get("ncmConfigletGroups"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // "bvRestricted" marks users with business view scope; "ncmRestricted" is added for a
            // flow device scope or a restricted NCM privilege, and both go into the account
            // properties.
            if (bvIds != null) {
                restrictionPrivileges.add("bvRestricted");
            }
            if (nfadevIds != null || (ncmPrivileges != null && ncmPrivileges.contains("ncmRestricted"))) {
                restrictionPrivileges.add("ncmRestricted");
            }

            addUserProps.put("group", defGroup);
            addUserProps.put("restrictionPrivileges", restrictionPrivileges);
            DataObject obj = MickeyLiteUtil.constructAddUserDO(addUserProps);

            // The timezone row uses the USER_ID of the AaaUser row inside the constructed
            // DataObject, so it must be added before createUserAccount stores the object.
            Row userTZoneRow = new Row("User_TZone");
            userTZoneRow.set("ZONE_ID", timezone);
            userTZoneRow.set("USER_ID", obj.getFirstValue("AaaUser", "USER_ID"));
            obj.addRow(userTZoneRow);

            AuthUtil.createUserAccount(obj);
            // Ids are read back after creation; a non-null user id is what confirms the account
            // exists.
            loginId = MickeyLiteUtil.getUserId(userName, domainName);
            long login_id = MickeyLiteUtil.getLoginId(userName, domainName);
            // Needs a non-null request for the remote address used in device updates and for
            // approvalAdminList below.
            String ipAddress = ImportUsersUtil.getRemoteHost(request.getRemoteAddr());

            if (loginId != null) {
                userAdditionOK = true;
                // Three cases: device ids, device groups (passed with the group flag true), or
                // neither, in which case only the privilege list is applied.
                if (ncmCategory.get("ncmDevices") != null && !"".equals(ncmCategory.get("ncmDevices"))) {
                    RESTApiQueryUtil.getInstance().updateDevicesForUser(login_id, false, null, ncmDevices, ncmPrivileges, userName, ipAddress);
                } else if (ncmCategory.get("ncmDeviceGroups") != null && !"".equals(ncmCategory.get("ncmDeviceGroups"))) {
                    RESTApiQueryUtil.getInstance().updateDevicesForUser(loginId, true, ncmDevices, null, ncmPrivileges, userName, ipAddress);
                } else {
                    RESTApiQueryUtil.getInstance().updateDevicesForUser(loginId, false, null, null, ncmPrivileges, userName, ipAddress);
                }
                NCMConfigletGroupUtil.getInstance().updateConfigletGroupSelectionForUser(loginId, ncmConfigletGroup);
                // isAdmin is true when the role's permissions include "administrator"; business
                // view and flow scope association take it as an argument.
                boolean isAdmin = ITOMAAAUtil.getAllPermissionsForRoles(Collections.singletonList(ITOMAAAUtil.getRoleName(Long.valueOf(defGroup)))).contains("administrator");

                if (bvIds != null) {
                    OPMADCredentialHandler.getInstance().associateBV(login_id, isAdmin, bvIds);
                    if (NmsUtil.isOPMCentral) {
                        Map scopeInfo = new HashMap();
                        scopeInfo.put("type", "BusinessView");
                        scopeInfo.put("action", "ADD");
                        scopeInfo.put("associcatedBVIds", Arrays.asList(bvIds));
                        UserScopeSyncUtil.getInstance().sendDataToProbes(scopeInfo);

                    }
                }
                if (nfadevIds != null) {
                    // nfadevIds must hold at least five arrays; entries 0 to 4 are passed in
                    // order.
                    NFACredentialHandler.getInstance().addNFAAuthConfig(loginId, isAdmin, nfadevIds[0], nfadevIds[1], nfadevIds[2], nfadevIds[3], nfadevIds[4]);
                }
                // Refreshes the user maps so getUserIdForUserName and getAllGroupNames see the new
                // account.
                updateUserDetailsInMemory();
                long userId = loginId;
                updateAutoLoginInfo(userId, true);
                ReportUtil.addFavReportsToNewUser(userName, domainName);
                TFAUtil.handleNewUser(userId);
                // Module rows are appended to obj, which is passed to getUserDOForProbes below.
                DataObject moduleDO = UserUtil.getInstance().associateADModuleToUser(domainId, filter_id, loginId);
                if(moduleDO!=null){
                    obj.append(moduleDO);
                }
                new APIKeyGenerator().checkAndGenerateApiKey(OpManagerDBUtil.getUserIdIfExistsInUserPasswordTable(userName, domainName), -1L);

                // Same edition condition as in editDomainDetails; the user gets a PROBE_LOGIN_OPT
                // property of 0 and an ADD message with code 400 carries the user rows, privilege,
                // properties, image and business view scope.
                if ((FrameworkUtil.getProductId() == 4 && FrameworkUtil.getProductContext() == 1) || (NmsUtil.isMSPEdition && NmsUtil.getServerRole() == 1) || NmsUtil.isOPMCentral) {
                    DataObject probeConfDO = DataAccess.constructDataObject();
                    Row probeLoginOptRow = new Row("AaaUserProperty");
                    probeLoginOptRow.set("USER_ID", userId);
                    probeLoginOptRow.set("PROP_NAME", "PROBE_LOGIN_OPT");
                    probeLoginOptRow.set("PROP_VALUE", 0);
                    probeConfDO.addRow(probeLoginOptRow);
                    DataAccess.add(probeConfDO);
                    DataObject userDO =  UserUtil.getInstance().getUserDOForProbes(obj, userId);
                    Map<String, Object> dataMap = new HashMap<String, Object>();
                    dataMap.put("userDO", userDO);
                    dataMap.put("privilege", defGroup);
                    dataMap.put("approvalAdminList", request.getParameter("approvalAdminList"));
                    dataMap.put("userProps", addUserProps);
                    dataMap.put("userImage", UserUtil.getInstance().getUserImageMap(Long.toString(userId)));
                    if (bvIds != null) {
                        dataMap.put("bvScopeData", bvIds);
                    }
                    OpManagerLogger.printLog(4, "Sending add request to probes for the autologin domain user ::::" + userName);
                    GetModuleListener.getInstance().sendData("ADD", dataMap, 400, null, 1);
                }
                OpManagerLogger.printLog(1, "WinDomainDiscoveryUtil user successfully created::::UserName::" + userName + " privilege::::" + defGroup);
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "WinDomainDiscoveryUtil Error occurred while creating user::::UserName::::" + userName + " privilege::::" + defGroup, e);
            e.printStackTrace();
        }
        return userAdditionOK;
    }

    /**
     * Writes one UserAutoLoginInfo row for the user through DataAccess.update; errors are printed
     * and not reported to the caller.
     */
    public void updateAutoLoginInfo(long userId, boolean isAutoLogin) {

        DataObject upObj = new WritableDataObject();
        try {
            Row uRow = new Row("UserAutoLoginInfo");
            uRow.set("USERID", userId);
            uRow.set("AUTOLOGIN", isAutoLogin);
            upObj.addRow(uRow);
            DataAccess.update(upObj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * False when the user has no row or on error; otherwise the flag of the first row read.
     */
    public boolean isAutoLoginUser(long userId) {
        try {
            DataObject uObj = DataAccess.get("UserAutoLoginInfo", new Criteria(new Column("UserAutoLoginInfo", "USERID"), Long.valueOf(userId), QueryConstants.EQUAL));
            if (uObj == null || uObj.isEmpty()) {
                return false;
            }
            return (Boolean) uObj.getRow("UserAutoLoginInfo").get("AUTOLOGIN");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Updates AaaLogin with plain SQL and returns what executeUpdate reports. A null name becomes
     * the quoted text 'null' in the statement.
     */
    public boolean updateDomainForUser(long userId, String domainName) throws Exception {

        // Quotes are doubled so the name cannot break out of the SQL string literal
        String safeDomainName = domainName != null ? domainName.replace("'", "''") : null;
        String query = "UPDATE AaaLogin SET DOMAINNAME='" + safeDomainName + "' WHERE USER_ID=" + userId;
        return OpManagerDBUtil.getInstance().executeUpdate(query);
    }

    /**
     * Fails fast without contacting the directory when the domain has no stored controller or only
     * a blank one; the domain's SSL flag decides how the bind is made. Any error gives false.
     */
    public boolean isAuthenticated(String domainName, String userName, String password) {

        try {
            String domainController = this.getDomainController(domainName);
            if (domainController == null || domainController.trim().equals("")) {
                return false;
            }
            boolean isSSL = this.getIsSSLForDomain(domainName);
            return ADAuthenticationUtil.getInstance().authenticateUser(domainController, domainName, userName, password, isSSL);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Removes the user's rows from five per-user tables and the user's API key, after removing the
     * user from the application manager when installed. AaaLogin rows are not touched here. Each
     * delete commits separately, so an exception returns false with earlier deletes kept.
     */
    public boolean deleteUser(long userId, HttpServletRequest request) {
        try {
            Properties userProps = UserUtil.getInstance().getUserDetailsForUserId(String.valueOf(userId));
            if (AppManagerAuthUtil.isAppManagerInstalled()) {
                AppManagerRequestUtil.deleteUser(OpManagerUtil.getInstance().getUserNameWithDomainName(userProps.getProperty("USERNAME"), userProps.getProperty("DOMAINNAME")));
            }
            DataAccess.delete(new Criteria(new Column("WebAlarms", "USERID"), userId + "", QueryConstants.EQUAL));
            DataAccess.delete(new Criteria(new Column("MyFavouriteReports", "USERID"), userId + "", QueryConstants.EQUAL));
            DataAccess.delete(new Criteria(new Column("USERWEBCLIENTSTATEPROPS", "USERID"), userId + "", QueryConstants.EQUAL));
            DataAccess.delete(new Criteria(new Column("UserAutoLoginInfo", "USERID"), userId + "", QueryConstants.EQUAL));
            DataAccess.delete(new Criteria(new Column("ZACCOUNTS", "USERID"), userId + "", QueryConstants.EQUAL));
            new APIKeyGenerator().deleteAPIKey(userId);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Lists every login except the local IntegrationUser as Properties with userId, userName and
     * domainName. Returns null on any error and an empty list when no rows match.
     */
    public List getUserDetailsForLicense() {
        Statement stmt = null;
        ResultSet rs = null;
        List userList = null;
        try {
            userList = new ArrayList();
            stmt = (ConnectionPool.getInstance().getConnection()).createStatement();
            String subQuery = "SELECT USER_ID FROM AaaLogin WHERE NAME='IntegrationUser' AND DOMAINNAME is null";
            String query = "SELECT USER_ID,NAME,DOMAINNAME FROM AaaLogin WHERE USER_ID NOT IN(" + subQuery + ")";
            rs = stmt.executeQuery(query);
            while (rs.next()) {
                Properties props = new Properties();
                props.setProperty("userId", rs.getInt(1) + "");
                props.setProperty("userName", rs.getString(2));
                props.setProperty("domainName", rs.getString(3));
                userList.add(props);
            }
            return userList;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs, stmt);
        }
    }

    /**
     * Counts logins, leaving out the local IntegrationUser, any csreporter account and users whose
     * AAAUSER description is NOC_USERDetails; 0 on error.
     */
    public int getNumberOfUsers() {
        Statement stmt = null;
        ResultSet rs = null;
        try {
            stmt = (ConnectionPool.getInstance().getConnection()).createStatement();
            String subQuery = "SELECT AaaLogin.USER_ID FROM AaaLogin INNER JOIN AAAUSER ON AAAUSER.USER_ID = AaaLogin.USER_ID WHERE (NAME='IntegrationUser' AND DOMAINNAME is null) OR (NAME = 'csreporter') OR (DESCRIPTION='NOC_USERDetails') ";
            String query = "SELECT COUNT(*) FROM AaaLogin WHERE USER_ID NOT IN(" + subQuery + ")";
            rs = stmt.executeQuery(query);
            if (rs.next()) {
                return rs.getInt(1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs, stmt);
        }
        return 0;
    }

    /**
     * Returns the row count of RackObject, or 0 when the query fails or returns no row.
     */
    public int getNumberOfRacks() {
        Statement stmt = null;
        ResultSet rs = null;
        try {
            stmt = (ConnectionPool.getInstance().getConnection()).createStatement();
            String query = "SELECT COUNT(*) FROM RackObject";
            rs = stmt.executeQuery(query);
            if (rs.next()) {
                return rs.getInt(1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs, stmt);
        }
        return 0;
    }

    /**
     * Builds both user maps from the current user list and swaps them in at the end, so readers
     * keep using the previous maps while the new ones are built. Labels: authorized users get
     * [Administrators, Operators], others [Operators], and customers also get "Customers". An
     * exception mid-way publishes the entries built up to that point.
     */
    public void updateUserDetailsInMemory() {

        Vector userGroupList = null;
        Map<String, Vector> newUserGrpMap = new HashMap<String, Vector>();
        Map<String, String> newUserNameVsUserId = new HashMap<String, String>();
        try {
            List users = UserUtil.getInstance().getUsersList();
            Iterator<Properties> itr = users.iterator();
            while (itr.hasNext()) {
                Properties userMap = itr.next();
                // A user without a domain is keyed with "NULL", e.g. "NULL::admin", matching what
                // getAllGroupNames uses for an empty domain.
                String domainName = userMap.getProperty("DOMAINNAME", "NULL");
                String userName = userMap.getProperty("USERNAME");
                String userId = userMap.getProperty("USERID");
                String key = domainName + "::" + userName;
                boolean adminUser = UserUtil.getInstance().isUserAuthorized(Long.valueOf(userId).longValue());
                userGroupList = new Vector();
                if (adminUser) {
                    userGroupList.add("Administrators");
                    userGroupList.add("Operators");
                } else {
                    userGroupList.add("Operators");
                }

                boolean isCustomer = UserUtil.getInstance().isCustomerLogin(Long.valueOf(userId).longValue());
                if (isCustomer) {
                    userGroupList.add("Customers");
                }
                newUserGrpMap.put(key, userGroupList);
                newUserNameVsUserId.put(key, userId);

            }
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "Error Occurred while cacheing User Groups::::", e);
            e.printStackTrace();
        }
        usernNameVsUserId = newUserNameVsUserId;
        userGrpMap = newUserGrpMap;
    }

    /**
     * Returns null for null inputs or an unknown key, and an empty string if the lookup throws.
     * Builds the cache on first use.
     */
    public String getUserIdForUserName(String userName, String domainName) {
        try {
            if (userName == null || domainName == null) {
                return null;
            }
            if (usernNameVsUserId == null) {
                updateUserDetailsInMemory();
            }
            String key = domainName + "::" + userName;
            return usernNameVsUserId.get(key);
        } catch (Exception ex) {
            ex.printStackTrace();

        }
        return "";
    }

    public Vector getAllGroupNames(String userName, String domainName) throws Exception {
        try {
            if (userName == null) {
                return new Vector();
            }
            if (userGrpMap == null) {
                updateUserDetailsInMemory();
            }
            // The pattern "\\\\" is the regex for a single backslash.
            String userDet[] = userName.split("\\\\");
            if (userDet.length == 2) {
                userName = userDet[1];
                domainName = userDet[0];
            }
            domainName = (domainName != null && !"".equals(domainName) ? domainName : "NULL");
            String key = domainName + "::" + userName;
            // Returns a copy so a caller changing the Vector leaves the cached entry as it was.
            return (Vector) userGrpMap.get(key).clone();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new Vector();
    }

    /**
     * Returns the row count of APPMANAGERUNASSOCIATEDMONITORS, or 0 on failure.
     */
    public int getAPMMonitorsCount() {
        Statement stmt = null;
        ResultSet rs = null;
        try {
            stmt = (ConnectionPool.getInstance().getConnection()).createStatement();
            String query = "SELECT COUNT(*) FROM APPMANAGERUNASSOCIATEDMONITORS";
            rs = stmt.executeQuery(query);
            if (rs.next()) {
                return rs.getInt(1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs, stmt);
        }
        return 0;
    }

    /**
     * Filtering on FILTERID after a left join drops domain rows with no matching filter, so an id
     * not belonging to the domain gives an empty DataObject.
     */
    public DataObject getDomainDO(Long domainId, Long filterId) throws Exception {
        SelectQuery sq = new SelectQueryImpl(new Table(DOMAININFOTABLE));
        sq.addSelectColumn(new Column(DOMAININFOTABLE, "*"));
        sq.addSelectColumn(new Column(ADGROUPFILTER, "*"));
        sq.addSelectColumn(new Column(ADINFO, "*"));
        sq.addSelectColumn(new Column("ADDomain", "*"));
        sq.addSelectColumn(new Column("ADGroupInfo", "*"));

        sq.addJoin(new Join(DOMAININFOTABLE, ADGROUPFILTER, new String[]{"AD_ID"}, new String[]{"AD_ID"}, Join.LEFT_JOIN));
        sq.addJoin(new Join(DOMAININFOTABLE, ADINFO, new String[]{"AD_ID"}, new String[]{"AD_ID"}, Join.LEFT_JOIN));
        sq.addJoin(new Join(DOMAININFOTABLE, "ADDomain", new String[]{"DEFAULTDOMAIN"}, new String[]{"DOMAIN_NAME"}, Join.LEFT_JOIN));
        sq.addJoin(new Join(DOMAININFOTABLE, "ADGroupInfo", new String[]{"AD_ID"}, new String[]{"AD_ID"}, Join.LEFT_JOIN));

        Criteria adCrit = new Criteria(new Column(DOMAININFOTABLE, "AD_ID"), domainId, QueryConstants.EQUAL);
        Criteria filCrit = new Criteria(new Column(ADGROUPFILTER, "FILTERID"), filterId, QueryConstants.EQUAL);

        sq.setCriteria(adCrit.and(filCrit));

        return DataAccess.get(sq);
    }

    /**
     * Collects one selected group's settings: domain fields, auto-login flag, timezone, group name
     * and privilege when FILTERNAME is set, container, bind user name and the four handlers'
     * scopes for this filter. A missing ADInfo or ADGroupInfo row throws, and the map is returned
     * as filled up to that point.
     */
    public Map getDomainselGrpDetails(Long domainId, Long filterId) {
        Map domainMap = new HashMap();
        try {
            DataObject domainDO = getDomainDO(new Long(domainId.longValue()), new Long(filterId.longValue()));
            Row domainInfoRow = domainDO.getRow(DOMAININFOTABLE);
            String domainName = (String) domainInfoRow.get("DEFAULTDOMAIN");
            domainMap.put("domainName", domainName);
            domainMap.put("serverName", domainInfoRow.get("SERVERNAME"));
            domainMap.put("isSSL", domainInfoRow.get("ISSSL"));
            Row adInfoRow = domainDO.getRow(ADINFO, domainInfoRow);
            Row groupInfo = domainDO.getRow("ADGroupInfo", domainInfoRow);

            domainMap.put("autoLogin", (Boolean) adInfoRow.get("AUTOLOGIN"));
            domainMap.put("timezone", (String) adInfoRow.get("TIMEZONE"));
            Iterator domainFilter = domainDO.getRows(ADGROUPFILTER);
            if (domainFilter.hasNext()) {
                Row domainFilterRow = (Row) domainFilter.next();
                String filterName = (String) domainFilterRow.get("FILTERNAME");
                if (filterName != null) {
                    long groupPriv = (long) domainFilterRow.get("GROUPUSERPRIVILEGE");
                    domainMap.put("groupName", filterName);
                    domainMap.put("groupUserPrivilege", groupPriv);
                }
            }
            String container = (String) groupInfo.get("CONTAINER");
            domainMap.put("container", container);
            if (groupInfo.get("BIND_USERNAME") != null) {
                domainMap.put("bindUserName", groupInfo.get("BIND_USERNAME"));
            }
            domainMap.put("NFAADResources", NFAADCredentialHandler.getInstance().getDomainGroup(domainId, filterId));
            domainMap.put("OPMADResources", OPMADCredentialHandler.getInstance().getDomainGroup(domainId, filterId));
            domainMap.put("resourcesMap", FWAADCredentialHandler.getInstance().getDomainGroup(domainId, filterId));
            domainMap.put("NCMADResources", NCMADCredentialHandler.getInstance().getDomainGroup(domainId, filterId));

        } catch (Exception e) {
            e.printStackTrace();
        }
        return domainMap;
    }

    // Reduces each distinguished name to the value of its first RDN, e.g. "CN=Admins,DC=x" -> "Admins"
    public List<String> getGroupNames(String members[]) {

        List<String> membersList = new ArrayList<String>();


        // An entry with no comma or equals sign is kept whole, e.g. "Admins" stays "Admins"; a
        // null entry throws.
        for (int i = 0; i < members.length; i++) {
            String distingushedName = members[i];
            String groupName = distingushedName;
            int cIdx = groupName.indexOf(",");
            groupName = cIdx != -1 ? groupName.substring(0, cIdx) : groupName;
            int eIdx = groupName.indexOf("=");
            groupName = eIdx != -1 ? groupName.substring(eIdx + 1) : groupName;
            membersList.add(groupName);
        }
        return membersList;
    }

    /**
     * Rewrites a domain as selected-groups login: connection fields are updated, the old ADInfo
     * and ADGroupInfo rows are deleted in their own commit, and new ones are added. Filter rows,
     * handler scopes and probes are not touched. Returns false on any exception, with the earlier
     * delete kept.
     */
    public boolean editSeleDomainDetails(Map paramsMap) {
        try {
            String domainName = (String) paramsMap.get("domainName");
            // getDomainInfo loads only the domain table, so after the delete the new ADInfo and
            // ADGroupInfo rows are plain inserts.
            DataObject dObj = getDomainInfo(domainName);
            Row domainInfoRow = dObj.getFirstRow(DOMAININFOTABLE);
            domainInfoRow.set("DEFAULTDOMAIN", domainName.toUpperCase());
            domainInfoRow.set("SERVERNAME", paramsMap.get("domainController"));
            domainInfoRow.set("ISSSL", paramsMap.get("isSSL") != null ? (boolean) paramsMap.get("isSSL") : false);
            dObj.updateRow(domainInfoRow);
            if ("true".equals(paramsMap.get("fromOpUtilsPage"))) {
                DataAccess.update(dObj);
                return true;
            }
            Object domainId = domainInfoRow.get("AD_ID");
            deleteDomainInfo(domainId);
            Row adInfoRow = new Row(ADINFO);
            Row groupInfo = new Row("ADGroupInfo");
            adInfoRow.set("AD_ID", domainId);
            groupInfo.set("AD_ID", domainId);
            boolean autoLogin = "Enable".equals(paramsMap.get("autoLogin"));
            adInfoRow.set("AUTOLOGIN", autoLogin);
            adInfoRow.set("SIPENABLED", false);
            if (paramsMap.get("timezone") != null) {
                adInfoRow.set("TIMEZONE", (String) paramsMap.get("timezone"));
            } else {
                adInfoRow.set("TIMEZONE", TimeZone.getDefault().getID());
            }
            adInfoRow.set("LOGINTYPE", SELECTED_GROUPS);
            groupInfo.set("CONTAINER", paramsMap.get("container"));
            String bindUserName = (String) paramsMap.get("bindUserName");
            groupInfo.set("BIND_USERNAME", bindUserName);
            if (bindUserName != null && !bindUserName.isEmpty()) {
                groupInfo.set("BIND_PASSWORD", paramsMap.get("bindPassword"));
            } else {
                groupInfo.set("BIND_PASSWORD", null);
            }
            dObj.addRow(adInfoRow);
            dObj.addRow(groupInfo);
            DataAccess.update(dObj);
            initializeAutoLoginDetails();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Adds filter rows to a domain without removing existing ones, then lets each handler and the
     * module mapping record settings for the new filter ids. Names are trimmed and blanks skipped;
     * existing names are not checked here (isFilterNameExists does that). An unknown domain uses
     * id 0.
     */
    public boolean addDomainGroupDetails(Map paramsMap) {
        try {
            long domainId = getDomainId((String) paramsMap.get("domainName"));
            DataObject dObj = DataAccess.constructDataObject();
            List selectedGroups = (List) paramsMap.get("selecGroupList");

            if (selectedGroups != null) {
                Iterator groups = selectedGroups.iterator();
                while (groups.hasNext()) {
                    String groupName = ((String) groups.next()).trim();
                    if ("".equals(groupName)) {
                        continue;
                    }
                    Row domainFilterRow = new Row(ADGROUPFILTER);
                    domainFilterRow.set("AD_ID", domainId);
                    domainFilterRow.set("TYPEID", 1);
                    domainFilterRow.set("FILTERNAME", groupName);
                    domainFilterRow.set("GROUPUSERPRIVILEGE", paramsMap.get("privilege"));
                    dObj.addRow(domainFilterRow);
                }
            }
            // Committed before the handler loop because getFilterId below has to read the FILTERID
            // values of the new rows.
            DataAccess.update(dObj);
            initializeAutoLoginDetails();
            for (Entry<Integer, ADScopeHandler> handler : adHandlers.entrySet()) {
                handler.getValue().addADAuthConfig(paramsMap, Long.valueOf(domainId), getFilterId(domainId, selectedGroups));
            }
            List filterIdList = getFilterId(domainId, (List) paramsMap.get("selecGroupList"));
            Iterator filterIds = filterIdList.iterator();
            if(paramsMap.containsKey("modulesAllowed")){
                while(filterIds.hasNext()){
                   UserUtil.getInstance().updateADModuleMap(domainId,((Long) filterIds.next()).longValue(), paramsMap);
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Finds the filter by the filterName parameter and rewrites its privilege, then clears and
     * re-adds the handlers' scope settings for that one filter. An unknown name gives filter id
     * -1, so the update matches no row.
     */
    public boolean updateDomainSelGroup(Map paramsMap) {
        try {
            long domainId = getDomainId((String) paramsMap.get("domainName"));
            long filterID = getFilterId(domainId, (String) paramsMap.get("filterName"));
            UpdateQueryImpl updateQ = new UpdateQueryImpl(ADGROUPFILTER);
            Criteria adcrit = new Criteria(new Column(ADGROUPFILTER, "AD_ID"), Long.valueOf(domainId), QueryConstants.EQUAL);
            Criteria filCrit = new Criteria(new Column(ADGROUPFILTER, "FILTERID"), Long.valueOf(filterID), QueryConstants.EQUAL);
            updateQ.setCriteria(adcrit.and(filCrit));
            updateQ.setUpdateColumn("FILTERNAME", (String) paramsMap.get("filterName"));
            updateQ.setUpdateColumn("GROUPUSERPRIVILEGE", (Long) paramsMap.get("privilege"));
            DataAccess.update(updateQ);
            ADCredentialHandler.getInstance().deleteADAuthConfig(domainId, filterID);
            for (Entry<Integer, ADScopeHandler> handler : adHandlers.entrySet()) {
                handler.getValue().updateADAuthConfig(paramsMap, Long.valueOf(domainId), Long.valueOf(filterID));
            }
            if (paramsMap.containsKey("modulesAllowed")) {
                UserUtil.getInstance().updateADModuleMap(domainId, filterID, paramsMap);
            }
            initializeAutoLoginDetails();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Deletes the single filter row found by name in the domain, then refreshes the cache. An
     * unknown name gives id -1, nothing is deleted and the result is still true.
     */
    public boolean deleteDomainSelGroup(Map paramsMap, HttpServletRequest request) {
        try {
            Properties opProps = new Properties();
            Map auditOperations = OpManagerServerUtil.auditOperations;

            long domainId = getDomainId((String) paramsMap.get("domainName"));
            long filterID = getFilterId(domainId, (String) paramsMap.get("filterName"));
            Criteria crit1 = new Criteria(new Column(ADGROUPFILTER, "FILTERID"), Long.valueOf(filterID), QueryConstants.EQUAL);
            Criteria crit2 = new Criteria(new Column(ADGROUPFILTER, "AD_ID"), Long.valueOf(domainId), QueryConstants.EQUAL);
            DataAccess.delete(crit1.and(crit2));
            initializeAutoLoginDetails();

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * True when any of the given names already exists as a filter in the domain, using one IN
     * query.
     */
    public boolean isFilterNameExists(long domainId, List selectedGroups) throws Exception {
        Criteria filCrit = new Criteria(new Column(ADGROUPFILTER, "FILTERNAME"), selectedGroups.toArray(new String[0]), QueryConstants.IN);
        Criteria adCrit = new Criteria(new Column(ADGROUPFILTER, "AD_ID"), Long.valueOf(domainId), QueryConstants.EQUAL);

        DataObject domainDO = DataAccess.get(ADGROUPFILTER, filCrit.and(adCrit));
        if (domainDO != null && !domainDO.isEmpty()) {
            return true;
        }
        return false;
    }

    /**
     * Keys 1 to 4 map to the OPM, NFA, FWA and NCM handlers. Three are created by reflection,
     * which needs a public no-argument constructor; the NCM one comes from getInstance. If any
     * creation throws, adHandlers stays null.
     */
    private void getADHandlers() {
        try {
            if (adHandlers == null) {
                Map<Integer, ADScopeHandler> handlers = new HashMap<Integer, ADScopeHandler>();
                handlers.put(2, (ADScopeHandler) Class.forName(NFAADCredentialHandler.class.getCanonicalName()).newInstance());
                handlers.put(1, (ADScopeHandler) Class.forName(OPMADCredentialHandler.class.getCanonicalName()).newInstance());
                handlers.put(4, NCMADCredentialHandler.getInstance());
                handlers.put(3, (ADScopeHandler) Class.forName(FWAADCredentialHandler.class.getCanonicalName()).newInstance());
                adHandlers = Collections.unmodifiableMap(handlers);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns ISSSL of the first matching domain row, or false when none matches.
     */
    public boolean getIsSSLForDomain(String domainName) throws Exception {
        DataObject dObj = DataAccess.get(DOMAININFOTABLE, new Criteria(new Column(DOMAININFOTABLE, "DEFAULTDOMAIN"), domainName, QueryConstants.EQUAL));
        if (dObj != null && !dObj.isEmpty()) {
            return (Boolean) dObj.getRow(DOMAININFOTABLE).get("ISSSL");
        }
        return false;
    }

    /**
     * Returns null unless the domain's ADGroupInfo row has a non-empty bind user name; otherwise a
     * map with bindUserName and the stored bindPassword. Errors also give null.
     */
    public Map getBindCredentials(String domainName) {
        Map<String, String> credentials = null;
        try {
            long domainId = getDomainId(domainName);
            SelectQuery sq = new SelectQueryImpl(new Table("ADGroupInfo"));
            sq.addSelectColumn(new Column("ADGroupInfo", "*"));
            Criteria crit = new Criteria(new Column("ADGroupInfo", "AD_ID"), Long.valueOf(domainId), QueryConstants.EQUAL);
            sq.setCriteria(crit);
            DataObject groupInfo = DataAccess.get(sq);
            Row groupRow = groupInfo.getRow("ADGroupInfo");
            if (groupRow != null) {
                String bindUserName = (String) groupRow.get("BIND_USERNAME");
                if (bindUserName != null && !bindUserName.isEmpty()) {
                    credentials = new HashMap<String, String>();
                    credentials.put("bindUserName", bindUserName);
                    credentials.put("bindPassword", (String) groupRow.get("BIND_PASSWORD"));
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return credentials;
    }
}
