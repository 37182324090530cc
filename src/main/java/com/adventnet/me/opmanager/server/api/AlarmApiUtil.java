/*
 * Serves alarm and event data to API callers through one lazily built instance, mostly by building
 * SQL per database dialect against the Alert and event tables. Alarm listings flow through
 * getAlarmQuery: getAlarmFilterQuery stores a where clause and row count back into the filter map,
 * the rows are split into page queries, and getPrepareStatementForAlarmQuery binds values in the
 * placeholder order getWhereClause wrote. Per-user date formats and client parameters are cached
 * in static tables. getProductFilterAlertQuery limits alarms to the caller's modules, and
 * updateNfaAlarms applies changes sent from another server only when modification times allow.
 */
package com.adventnet.me.opmanager.server.api;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.la.util.nf.FwaAlertUtil;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.management.transaction.UserTransactionException;
import com.adventnet.me.itom.framework.usermgmnt.ITOMAAAUtil;
import com.adventnet.me.opmanager.server.NotificationFilter;
import com.adventnet.me.opmanager.server.alert.AlarmNotesHandler;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.cache.ITOMCacheUtil;
import com.adventnet.me.opmanager.server.dynamictables.DynamicTableHandler;
import com.adventnet.me.opmanager.server.dynamictables.EventTableHandler;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.syslog.SysLogDBUtil;
import com.adventnet.me.opmanager.server.util.APIThreadLocal;
import com.adventnet.me.opmanager.server.util.GroupUserUtil;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.util.MailServerHandler;
import com.adventnet.me.opmanager.server.util.NotificationHandler;
import com.adventnet.me.opmanager.server.util.OIDDataUtil;
import com.adventnet.me.opmanager.server.util.OpManagerAPICache;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.server.util.PDFUtil;
import com.adventnet.me.opmanager.server.util.UserCacheUtil;
import com.adventnet.me.opmanager.server.util.UserUtil;
import com.adventnet.me.opmanager.server.util.XLUtil;
import com.adventnet.me.opmanager.server.wineventlog.EventLogDBUtil;
import com.adventnet.me.opmanager.server.wineventlog.EventLogRule;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.urlmonitor.UrlObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.ncm.api.RESTApiQueryUtil;
import com.adventnet.ncm.util.NCMUserMgmtUtil;
import com.adventnet.netflow.api.ApiDBUtil;
import com.adventnet.nfaee.util.NFAEEUtil;
import com.adventnet.nms.alertdb.Alert;
import com.adventnet.nms.alertdb.AlertAPI;
import com.adventnet.nms.commonbe.BEServerContext;
import com.adventnet.nms.eventdb.EventMgr;
import com.adventnet.nms.poll.NmsPollException;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.store.NmsStorageException;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.ClientParameters;
import com.adventnet.nms.util.NmsLogMgr;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.nms.util.PureServerUtilsFE;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.opmanager.extranet.remote.services.common.model.RegionalServerInfo;
import com.me.opmanager.itomee.OpmeeHandler;

import java.io.File;
import java.rmi.RemoteException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One shared instance holds the alert API handle and two status flags, so every caller of
 * getInstance sees the same values; the per-user caches below are static and outlive any instance.
 */
public class AlarmApiUtil
{
    /**
     * Created on the first getInstance call and kept for the life of the class.
     */
    private static AlarmApiUtil handle = null;
    /**
     * Looked up once in the constructor; if the lookup returns null or throws, the problem is only
     * logged and the field stays null.
     */
    private AlertAPI apiHandle = null;
    /**
     * Set to true by performOperation after a successful Ack; nothing in this class sets it back
     * to false.
     */
    private boolean acknowledged = false;
    /**
     * Set to true by performOperation after a successful UnAck; likewise never reset in this
     * class.
     */
    private boolean unacknowledged = false;
    /**
     * Date format per user name, built by getDateFormat on first request and reused from then on,
     * so later changes to a user's DATE_FORMAT or TIMEZONE_PREFERENCE are not seen through this
     * cache.
     */
    private static Hashtable<String, DateFormat> userVsDateFormat;
    private static Hashtable moduleIncrements;
    /**
     * Server-wide client parameters, read once in the static initializer; getClientParameter falls
     * back to them when a user's own parameters lack a key.
     */
    private static Properties mainClientParamProps;
    /**
     * Client parameters per user name, read through ClientParameters on the first
     * getClientParameter call for that user and cached afterwards.
     */
    private static Hashtable<String, Properties> userClientParamHash;
    /**
     * Private so that getInstance is the only way to build the object; failures to get the alert
     * API are logged rather than thrown, so construction always completes.
     */
    private AlarmApiUtil() {
        try {
            apiHandle = (AlertAPI)NmsUtil.getAPI("AlertAPI");
            if (apiHandle == null) {
                NmsLogMgr.ALERTERR.fail(NmsUtil.GetString("Unable to Get the AlertAPI handle from the AlarmOperationsUtility"), null);
            }
        }
        catch (Exception e) {
            NmsLogMgr.ALERTERR.fail(NmsUtil.GetString("Unable to Get the AlertAPI handle from the AlarmOperationsUtility"), e);
        }
    }
    
    /**
     * Synchronized so that two threads arriving before the instance exists cannot both construct
     * one.
     */
    public static synchronized AlarmApiUtil getInstance() {
        if (AlarmApiUtil.handle == null) {
            AlarmApiUtil.handle = new AlarmApiUtil();
        }
        return AlarmApiUtil.handle;
    }
    
    /**
     * Returns the alert's properties as held by the alert API, or null when a RemoteException,
     * NmsStorageException or UserTransactionException is raised; each of those is logged under the
     * same message key, while any other exception reaches the caller.
     */
    public Properties getAlertProperties(final String currentuserName, final String alertKey) {
        Properties toReturn = null;
        try {
            toReturn = this.apiHandle.getPropertiesOfObject(alertKey);
        }
        catch (RemoteException excp) {
            NmsLogMgr.ALERTERR.fail(NmsUtil.GetString("webclient.fault.alarmdetails.exception.gettingalertproperties"), excp);
        }
        catch (NmsStorageException excp2) {
            NmsLogMgr.ALERTERR.fail(NmsUtil.GetString("webclient.fault.alarmdetails.exception.gettingalertproperties"), excp2);
        }
        catch (UserTransactionException excp3) {
            NmsLogMgr.ALERTERR.fail(NmsUtil.GetString("webclient.fault.alarmdetails.exception.gettingalertproperties"), excp3);
        }
        return toReturn;
    }
    
    /**
     * Rewrites alertProps in place for display and returns the same object. createTime and modTime
     * must both be present as decimal millisecond strings, because Long.parseLong fails on a
     * missing or non-numeric value before any other key is touched.
     */
    public Properties customizeTheProperties(final String userName, final Properties alertProps) {
        final ReportUtil reportUtil = ReportUtil.getInstance();
        alertProps.setProperty("createTimeStr", reportUtil.formatDefaultTime(Long.parseLong(alertProps.getProperty("createTime"))));
        alertProps.setProperty("modTimeStr", reportUtil.formatDefaultTime(Long.parseLong(alertProps.getProperty("modTime"))));
        // A missing or empty previous-severity text is shown as a dash.
        final String precheck = alertProps.getProperty("stringpreviousseverity");
        if (precheck == null || precheck.equals("")) {
            alertProps.setProperty("stringpreviousseverity", "-");
        }
        final String groupname = alertProps.getProperty("groupName");
        if (groupname == null) {
            alertProps.setProperty("groupName", "-");
        }
        // who is moved to owner: the old key is removed and its value, or a dash when it was
        // absent, is stored under owner.
        final String who = (String)alertProps.remove("who");
        if (who == null) {
            alertProps.setProperty("owner", "-");
        }
        else {
            alertProps.setProperty("owner", who);
        }
        // Only an absent or -1 previous severity gets the dash image marker; other values leave
        // prestatusImg unset.
        final String previousSeverity = (String)alertProps.remove("previousSeverity");
        if (previousSeverity == null || previousSeverity.equals("-1")) {
            alertProps.setProperty("prestatusImg", "-");
        }
        // These raw keys are dropped so that only display-ready keys go back to the caller.
        alertProps.remove("id");
        alertProps.remove("notes");
        alertProps.remove("stage");
        alertProps.remove("severity");
        return alertProps;
    }
    
    /**
     * Delegates to OpManagerServerUtil.actionForClearOrDeleteAlarm and turns its boolean into the
     * text true or false, which performOperation compares without regard to case.
     */
    public String clearOrDeleteAlarm(final String modifyuser, final String alertkey, final String operation, final String ipaddr) {
        boolean operaStatus = false;
        final OpManagerServerUtil opmServerUtil = new OpManagerServerUtil();
        operaStatus = opmServerUtil.actionForClearOrDeleteAlarm(modifyuser, alertkey, operation, ipaddr);
        return Boolean.toString(operaStatus);
    }
    
    /**
     * Sends all alarm updates in one call by wrapping the vector under the key alarms; any
     * exception is printed and reported as false instead of propagating.
     */
    public boolean updateAlerts(final Vector successObj) {
        boolean flag = true;
        final Properties updateProps = new Properties();
        updateProps.put("alarms", successObj);
        try {
            flag = OpManagerServerUtil.updateAlertsDB(updateProps);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
        return flag;
    }
    
    /**
     * Formats epoch milliseconds with the user's cached format, so both the pattern and the time
     * zone come from getDateFormat.
     */
    public static String formatDate(final String userName, final long dateInLong) {
        final DateFormat dateFormat = getDateFormat(userName);
        final Date d = new Date(dateInLong);
        return dateFormat.format(d);
    }
    
    /**
     * Resolution order: the cached format, then the user's DATE_FORMAT and TIMEZONE_PREFERENCE via
     * getClientParameter, which itself falls back to server-wide values. For example, with neither
     * key set anywhere the pattern becomes MMM dd,yyyy hh:mm:ss a in the JVM's default time zone.
     */
    public static DateFormat getDateFormat(final String userName) {
        DateFormat dateFormat = AlarmApiUtil.userVsDateFormat.get(userName);
        if (dateFormat != null) {
            return dateFormat;
        }
        String dateFormatStr = null;
        String beTimeZone = null;
        dateFormatStr = getClientParameter(userName, "DATE_FORMAT");
        beTimeZone = getClientParameter(userName, "TIMEZONE_PREFERENCE");
        if (dateFormatStr == null) {
            NmsLogMgr.MISCUSER.log("DATE_FORMAT from conf file is null, So using default date format MMM dd,yyyy hh:mm:ss ", 3);
            dateFormatStr = "MMM dd,yyyy hh:mm:ss a";
        }
        dateFormat = new SimpleDateFormat(dateFormatStr);
        TimeZone tz = TimeZone.getDefault();
        // Only the exact preference value BE switches to the time zone reported by the back-end
        // server context; any other value keeps the JVM default.
        if (beTimeZone != null && beTimeZone.equals("BE")) {
            final BEServerContext beServerContext = PureServerUtilsFE.getBEServerContext();
            final Properties beProps = beServerContext.getProperties();
            final String timeZoneID = (String)beProps.get("TimeZoneID");
            // TimeZone.getTimeZone returns GMT for an ID it does not recognise, so an unknown
            // TimeZoneID yields GMT times.
            tz = TimeZone.getTimeZone(timeZoneID);
        }
        dateFormat.setTimeZone(tz);
        // Two threads building the same user's format at once simply store equal objects; the
        // later put wins.
        AlarmApiUtil.userVsDateFormat.put(userName, dateFormat);
        return dateFormat;
    }
    
    /**
     * Fetches the notes attached to one alarm entity; a lookup failure is printed and leaves the
     * result null, which customizeAlertAnnotations passes straight back.
     */
    public Vector getAnnotation(final String userName, final String entity) {
        Vector annotations = null;
        try {
            final AlarmNotesHandler notesHandler = AlarmNotesHandler.getInstance();
            annotations = notesHandler.getNotesForEntity(entity);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return customizeAlertAnnotations(userName, annotations);
    }
    
    /**
     * Copies each note into a new Properties with notes, modTime, a formatted modTimeStr and who.
     * Because Properties rejects null values, every note must carry notes and who, and modTime
     * must be stored as a Long for the cast to succeed; formatting uses ReportUtil's default time
     * format.
     */
    private static Vector customizeAlertAnnotations(final String userName, final Vector annotations) {
        if (annotations == null) {
            return annotations;
        }
        final Vector customizedVector = new Vector();
        final ReportUtil reportUtil = ReportUtil.getInstance();
        for (int i = 0; i < annotations.size(); ++i) {
            final Properties annotation = (Properties)annotations.get(i);
            final Properties p = new Properties();
            p.setProperty("notes", (String)annotation.get("notes"));
            p.setProperty("modTime", String.valueOf(annotation.get("modTime")));
            p.setProperty("modTimeStr", reportUtil.formatDefaultTime((long)annotation.get("modTime")));
            p.setProperty("who", (String)annotation.get("who"));
            customizedVector.add(p);
        }
        return customizedVector;
    }
    
    /**
     * Returns null when either argument is null. Otherwise the user's parameters are read once and
     * cached; a key the user lacks falls back to the server-wide table, which may itself give
     * null.
     */
    public static String getClientParameter(final String userName, final String key) {
        if (userName == null || key == null) {
            return null;
        }
        Properties userParam = AlarmApiUtil.userClientParamHash.get(userName);
        if (userParam == null) {
            userParam = new Properties();
            final ClientParameters cParams = new ClientParameters(userName);
            cParams.readClientParameters(userParam);
            AlarmApiUtil.userClientParamHash.put(userName, userParam);
        }
        final String value = userParam.getProperty(key);
        if (value == null) {
            return AlarmApiUtil.mainClientParamProps.getProperty(key);
        }
        return value;
    }
    
    /**
     * Maps NmsUtil.getServerRole to a label: 1 gives Central, 2 gives Probe, every other value
     * StandAlone. getDataForAlert only tells Central apart from the rest.
     */
    private String getServerRole() {
        final int ServerType = NmsUtil.getServerRole();
        String ServerRole = "StandAlone";
        switch (ServerType) {
            case 1: {
                ServerRole = "Central";
                break;
            }
            case 2: {
                ServerRole = "Probe";
                break;
            }
            default: {
                ServerRole = "StandAlone";
                break;
            }
        }
        return ServerRole;
    }
    
    /**
     * Returns one page of alarms plus the total count. fileIndex is rounded down to a page
     * boundary: with fileIndex 45 and truncate 20, modValue is 2 and the page starts at row 40.
     * truncate must be a non-zero integer string or the division throws. The result holds
     * alarmList, rows prepared for display, and totalRecords.
     */
    public Properties getDataForAlert(final String viewID, String truncate, String fileIndex, final String ordBy, final String isAccending, final String userName, final Properties sourceInfo) {
        final String ServerRole = this.getServerRole();
        final String colName = this.getColumnAlias(ordBy);
        String queryString = "";
        String preparedQuery = " SELECT Alert.SOURCE , Alert.SEVERITY , Alert.WHO , COALESCE(CategoryDefinition.MAPDISPLAY,Alert.CATEGORY) , Alert.MODTIME , Alert.MMESSAGE , Alert.DISPLAYNAME , Alert.ENTITY , Alert.OWNERNAME ";
        String tables = "";
        String criteria = "";
        String order_by = " ORDER BY ";
        String colum = "";
        String limit = " LIMIT ";
        final String db = PureServerUtils.getDatabaseName();
        final int tempStartIndex = Integer.parseInt(fileIndex);
        final int tempTruncate = Integer.parseInt(truncate);
        final int modValue = tempStartIndex / tempTruncate;
        // On a central server the FROM clause and its customer joins go into criteria while tables
        // stays empty; elsewhere the FROM is in tables and criteria starts empty. Every query
        // below concatenates tables then criteria, so both layouts give the same text order.
        if (ServerRole.equals("Central")) {
            preparedQuery += ", CustomerInfo.CUSTOMERNAME ";
            tables = "";
            criteria = " FROM Alert LEFT JOIN CategoryDefinition ON CategoryDefinition.CATEGORYNAME=Alert.CATEGORY LEFT JOIN ManagedObject ON ManagedObject.NAME = Alert.SOURCE LEFT JOIN CustomerInfo ON CustomerInfo.CUSTOMERID = ManagedObject.SITEID ";
        }
        else {
            tables += " FROM Alert LEFT JOIN CategoryDefinition ON CategoryDefinition.CATEGORYNAME=Alert.CATEGORY";
        }
        // Each named view adds a fixed condition; any other viewID adds none, so the query covers
        // every alarm the remaining filters allow.
        if (viewID.equals("ActiveAlarms")) {
            criteria = this.appendWhereCondition(criteria);
            criteria += " Alert.SEVERITY != 5 ";
        }
        else if (viewID.equals("EventLogAlarms")) {
            criteria = this.appendWhereCondition(criteria);
            criteria += " Alert.SEVERITY != 5 AND Alert.ALARMCODE LIKE 'EVENTLOG-ALARM-%' ";
        }
        else if (viewID.equals("SyslogAlarms")) {
            criteria = this.appendWhereCondition(criteria);
            criteria += " Alert.SEVERITY != 5 AND Alert.ALARMCODE LIKE 'SYSLOG-ALARM-%' ";
        }
        // Every sourceInfo key becomes a column name compared with a placeholder, except the pair
        // entType=URL, which becomes a literal ENTITY like '%URL%' test with no placeholder. The
        // binding loops below walk the same entrySet and skip the same pair, so they must stay in
        // step with this loop.
        if (sourceInfo != null) {
            for (final Map.Entry<Object, Object> entry2 : sourceInfo.entrySet()) {
                criteria = this.appendWhereCondition(criteria);
                if (entry2.getKey().equals("entType") && entry2.getValue().equals("URL")) {
                    criteria = criteria + " ENTITY like '%" + "URL" + "%'";
                }
                else {
                    criteria = criteria + entry2.getKey() + "=?";
                }
            }
        }
        // The count uses the same FROM and WHERE text as the data query but no ordering or paging,
        // so it reports every matching alarm.
        final String countQuery = "SELECT COUNT(*) " + tables + criteria;
        PreparedStatement stmt = null;
        Long count = null;
        try {
            // Values are bound in entrySet order, skipping the URL pair because it has no
            // placeholder; an unchanged Hashtable iterates in the same order each time.
            stmt = ConnectionPool.getInstance().getPreparedStatement(countQuery);
            if (sourceInfo != null) {
                int index = 1;
                for (final Map.Entry<Object, Object> entry2 : sourceInfo.entrySet()) {
                    if (entry2.getKey().equals("entType") && entry2.getValue().equals("URL")) {
                        continue;
                    }
                    stmt.setString(index, (String)entry2.getValue());
                    ++index;
                }
            }
            // If anything here throws, count stays null and the exception is only printed.
            count = (long)APIDBUtil.getInstance().execAndReturnCount(stmt);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if (stmt != null) {
                try {
                    stmt.close();
                }
                catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        }
        // getColumnAlias upper-cases the sort name, and only a result made of capitals, digits and
        // underscores is accepted because it is pasted into the SQL text; anything else, or a null
        // ordBy, sorts by MODTIME.
        if (ordBy == null || !colName.matches("[A-Z0-9_]+")) {
            colum = " Alert.MODTIME ";
        }
        else if (ordBy.equalsIgnoreCase("customerName")) {
            // customerName sorts on CustomerInfo, a table joined only on the central server path.
            colum = " CustomerInfo." + colName;
        }
        else {
            colum = " Alert." + colName;
        }
        // MSSQL pages with nested TOP queries: the inner one takes the first start rows in the
        // requested order, the middle one keeps the last end of those by reversing the order, and
        // the outer query restores the requested order.
        if (db.equalsIgnoreCase("MSSQL")) {
            final String firstCriteria = criteria;
            String ord1 = "";
            if (Boolean.parseBoolean(isAccending)) {
                ord1 = " ASC ";
            }
            else {
                ord1 = " DESC ";
            }
            String ord2 = "";
            if (Boolean.parseBoolean(isAccending)) {
                ord2 = " DESC ";
            }
            else {
                ord2 = " ASC ";
            }
            // start is the row just past the page. With count 45, truncate 20 and modValue 2,
            // start is 60, which exceeds 45, so end is 45 % 20 = 5 and the page holds rows 41 to
            // 45; for an earlier page end is the full truncate.
            int start = 0;
            Long end = 0L;
            start = modValue * tempTruncate + tempTruncate;
            if (start > count) {
                end = count % tempTruncate;
            }
            else {
                end = new Long(tempTruncate);
            }
            criteria = this.appendWhereCondition(criteria);
            // Inside the derived table T1 the sort column is unqualified, so its table prefix is
            // cut off after the first dot. The original criteria text appears both in this outer
            // WHERE and in the innermost subquery, so its placeholders occur twice.
            criteria = criteria + " Alert.ENTITY IN ( SELECT TOP " + end + " ENTITY FROM ( SELECT TOP " + start + " Alert.ENTITY , " + colum + tables + firstCriteria + order_by + colum + ord1 + " , Alert.ENTITY " + ord1 + ") AS T1 " + order_by + colum.substring(colum.indexOf(".") + 1) + ord2 + " , ENTITY " + ord2 + " ) " + order_by + colum + ord1 + " , Alert.ENTITY " + ord1;
            queryString = preparedQuery + tables + criteria;
        }
        else if (db.equalsIgnoreCase("MYSQL")) {
            // MySQL takes LIMIT offset, count; for modValue 2 and truncate 20 this is LIMIT 40 ,
            // 20.
            fileIndex = " " + modValue * tempTruncate + " , " + tempTruncate;
            limit += fileIndex;
            if (Boolean.parseBoolean(isAccending)) {
                order_by = order_by + colum + " ASC ";
            }
            else {
                order_by = order_by + colum + " DESC ";
            }
            queryString = preparedQuery + tables + criteria + order_by + limit;
        }
        else if (db.equalsIgnoreCase("POSTGRESQL")) {
            // PostgreSQL takes LIMIT count OFFSET offset; the same page gives LIMIT 20 OFFSET 40.
            fileIndex = " " + tempTruncate + " OFFSET " + modValue * tempTruncate;
            limit += fileIndex;
            if (Boolean.parseBoolean(isAccending)) {
                order_by = order_by + colum + " ASC ";
            }
            else {
                order_by = order_by + colum + " DESC ";
            }
            queryString = preparedQuery + tables + criteria + order_by + limit;
        }
        PreparedStatement pstmt = null;
        Vector vect = new Vector();
        try {
            pstmt = ConnectionPool.getInstance().getPreparedStatement(queryString);
            if (sourceInfo != null) {
                int index = 1;
                // Two passes for MSSQL because the sourceInfo placeholders appear twice in its
                // query; each pass binds the same values in the same order while the index keeps
                // counting.
                for (int pass = db.equalsIgnoreCase("MSSQL") ? 2 : 1; pass > 0; --pass) {
                    for (final Map.Entry<Object, Object> entry2 : sourceInfo.entrySet()) {
                        if (entry2.getKey().equals("entType") && entry2.getValue().equals("URL")) {
                            continue;
                        }
                        pstmt.setString(index, (String)entry2.getValue());
                        ++index;
                    }
                }
            }
            vect = executeAndGetData(ServerRole, pstmt);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if (pstmt != null) {
                try {
                    pstmt.close();
                }
                catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        }
        // executeAndGetData always returns a vector, possibly empty, so alarmList is normally
        // present; totalRecords carries the count from the separate count query.
        final Properties propToReturn = new Properties();
        if (vect != null) {
            customizeViewProperties(userName, vect);
            propToReturn.put("alarmList", vect);
        }
        propToReturn.put("totalRecords", count);
        return propToReturn;
    }
    
    /**
     * Turns an API sort name into a column name: null or blank gives MODTIME, message in any case
     * gives MMESSAGE, and anything else is upper-cased, so severity becomes SEVERITY.
     */
    public String getColumnAlias(final String columnName) {
        String colName = "";
        if (columnName == null || columnName.trim().equals("")) {
            colName = "MODTIME";
        }
        else if (columnName.equalsIgnoreCase("message")) {
            colName = "MMESSAGE";
        }
        else {
            colName = columnName.toUpperCase();
        }
        return colName;
    }
    
    /**
     * Adds WHERE the first time and AND afterwards, judged by whether the text already contains
     * the upper-case word WHERE anywhere.
     */
    private String appendWhereCondition(String criteria) {
        if (criteria.indexOf("WHERE") == -1) {
            criteria += " WHERE ";
        }
        else {
            criteria += " AND ";
        }
        return criteria;
    }
    
    /**
     * Reads each row by position in the order of getDataForAlert's SELECT list: source, severity,
     * who, mapped category, modTime, message, display name, entity, owner, and on a central server
     * the customer name as column 10. Properties refuses null values, so the first nine columns
     * must be non-null; an exception ends reading and returns the rows collected so far. The
     * statement is closed here as well.
     */
    private Vector executeAndGetData(final String ServerRole, final PreparedStatement pstmt) {
        final Vector retVector = new Vector();
        ResultSet rs = null;
        String colum = "";
        try {
            try {
                rs = pstmt.executeQuery();
                while (rs.next()) {
                    final Properties props = new Properties();
                    props.setProperty("source", colum = rs.getString(1));
                    props.setProperty("severity", colum = rs.getString(2));
                    props.setProperty("who", colum = rs.getString(3));
                    // The category is passed through NmsUtil.GetString, like the other display
                    // texts in this class.
                    props.setProperty("category", colum = NmsUtil.GetString(rs.getString(4)));
                    props.setProperty("modTime", colum = rs.getString(5));
                    props.setProperty("message", colum = rs.getString(6));
                    props.setProperty("displayName", colum = rs.getString(7));
                    props.setProperty("entity", colum = rs.getString(8));
                    props.setProperty("ownerName", colum = rs.getString(9));
                    if (ServerRole.equals("Central")) {
                        colum = rs.getString(10);
                        // A NULL customer name is stored as the text NULL, since Properties cannot
                        // hold a null value.
                        colum = ((colum != null) ? colum : "NULL");
                        props.setProperty("customerName", colum);
                    }
                    retVector.add(props);
                }
            }
            catch (Exception excp) {
                excp.printStackTrace();
                try {
                    if (rs != null)
                        rs.close();
                    if (pstmt != null)
                        pstmt.close();
                }
                catch (Exception excp2) {
                    excp2.printStackTrace();
                }
                return retVector;
            }
        }
        finally {
            try {
                if (rs != null)
                    rs.close();
                if (pstmt != null)
                    pstmt.close();
            }
            catch (Exception excp3) {
                excp3.printStackTrace();
            }
        }
        try {
            if (rs != null)
                rs.close();
            if (pstmt != null)
                pstmt.close();
        }
        catch (Exception excp4) {
            excp4.printStackTrace();
        }
        return retVector;
    }
    
    /**
     * Adds display fields to each row in place. Each row has its own try, so one bad row is logged
     * and the rest are still processed.
     */
    private void customizeViewProperties(final String userName, final Vector alertsVector) {
        final ReportUtil reportUtil = ReportUtil.getInstance();
        for (int i = 0; i < alertsVector.size(); ++i) {
            try {
                final Properties tempProp = (Properties)alertsVector.elementAt(i);
                // The display name wins when it has non-blank text; otherwise the raw source is
                // shown, both shortened by checkStrSize.
                if (tempProp.getProperty("displayName") != null && !tempProp.getProperty("displayName").trim().equals("")) {
                    tempProp.setProperty("sourceStr", checkStrSize(tempProp.getProperty("displayName")));
                }
                else {
                    tempProp.setProperty("sourceStr", checkStrSize(tempProp.getProperty("source")));
                }
                tempProp.setProperty("messageStr", checkStrSize(tempProp.getProperty("message")));
                // severity is first replaced by its name, and the next step looks that name up
                // again in SeverityInfo to get the numeric status, so these two lines must stay in
                // this order.
                tempProp.setProperty("severity", getStringStatus(tempProp.getProperty("severity")));
                tempProp.setProperty("status", String.valueOf(SeverityInfo.getInstance().getValue(tempProp.getProperty("severity"))));
                // The stored marker Unacknowledge becomes the localised unassigned label; any
                // other who value is the acknowledging user and is shown as is.
                if (tempProp.getProperty("who").equals("Unacknowledge")) {
                    tempProp.setProperty("AckBy", NmsUtil.GetString("webclient.admin.customgraphs.association.unassigned"));
                }
                else {
                    tempProp.setProperty("AckBy", tempProp.getProperty("who"));
                }
                // previousSeverity is handled only when the row carries it; -1 means there is none
                // and becomes a dash, any other value a severity name.
                final String prestatus = tempProp.getProperty("previousSeverity");
                if (prestatus != null) {
                    if (prestatus.equals("-1")) {
                        tempProp.setProperty("previousSeverity", "-");
                        tempProp.setProperty("preimgsrc", "-");
                    }
                    else {
                        tempProp.setProperty("previousSeverity", getStringStatus(prestatus));
                    }
                }
                // Each time field gets a formatted companion text when present, and the raw
                // millisecond string is kept alongside it.
                final String createTime = tempProp.getProperty("createTime");
                if (createTime != null) {
                    tempProp.setProperty("createTime", createTime);
                    tempProp.setProperty("createTimeStr", reportUtil.formatDefaultTime(Long.parseLong(createTime)));
                }
                final String modTime = tempProp.getProperty("modTime");
                if (modTime != null) {
                    tempProp.setProperty("modTime", modTime);
                    tempProp.setProperty("modTimeStr", reportUtil.formatDefaultTime(Long.parseLong(modTime)));
                }
            }
            catch (Exception ex2) {
                final String errMsg = NmsUtil.GetString("webclient.fault.alarmlist.exception.propertycustomization");
                NmsLogMgr.ALERTERR.fail(errMsg, ex2);
            }
        }
    }
    
    /**
     * Strings longer than 25 characters are cut to their first 22 plus three dots, so the result
     * is at most 25 characters; a 30-character name becomes 22 characters and an ellipsis. A null
     * value throws.
     */
    private String checkStrSize(String value) {
        if (value.length() > 25) {
            value = value.substring(0, 22) + "...";
        }
        return value;
    }
    
    /**
     * Converts a severity code, or a comma list of codes, into names; each token must parse as an
     * integer. In a list an unknown code leaves an empty slot, so 1,99,2 with 99 unknown gives the
     * name of 1, an empty slot and the name of 2 joined by commas; a single unknown code gives a
     * dash.
     */
    public static String getStringStatus(final String ipStr) {
        String statusStr = "";
        String str = "";
        StringTokenizer st = null;
        final SeverityInfo confMgrAPI = SeverityInfo.getInstance();
        if (ipStr.indexOf(",") != -1) {
            st = new StringTokenizer(ipStr, ",");
            for (int noOfTokens = st.countTokens(), i = 0; i < noOfTokens; ++i) {
                str = st.nextToken();
                final int ipInt = Integer.parseInt(str);
                if (confMgrAPI.contains(ipInt)) {
                    statusStr += confMgrAPI.getName(ipInt);
                }
                else {
                    statusStr += "";
                }
                if (i != noOfTokens - 1) {
                    statusStr += ",";
                }
            }
        }
        else {
            final int l = Integer.parseInt(ipStr);
            if (confMgrAPI.contains(l)) {
                statusStr = confMgrAPI.getName(l);
            }
            else {
                statusStr = statusStr + "-" + "";
            }
        }
        return statusStr;
    }
    
    /**
     * Prepares the message for embedding in HTML and a double-quoted string: links are converted
     * by OpManagerUtil.getUrlString, newlines become <BR>, each backslash is doubled, and double
     * quotes become &quot;. A missing message leaves the properties untouched.
     */
    public void customizeAlarmMessage(final Properties alarmProps) {
        String message = alarmProps.getProperty("message");
        if (message == null) {
            return;
        }
        message = OpManagerUtil.getInstance().getUrlString(message);
        Matcher matcher = null;
        Pattern pattern = Pattern.compile("\\n");
        matcher = pattern.matcher(message);
        message = matcher.replaceAll("<BR>");
        pattern = Pattern.compile("\\\\");
        matcher = pattern.matcher(message);
        // The replacement text stands for two literal backslashes, so a message with one backslash
        // ends up with two in its place.
        message = matcher.replaceAll("\\\\\\\\");
        message = message.replaceAll("\"", "&quot;");
        alarmProps.setProperty("message", message);
    }
    
    /**
     * Runs Clear, Delete, Ack or UnAck on the given alert key; an unknown operation does nothing
     * and leaves status false and msg null. When isFluidic is non-null, whatever its value, the
     * true or false status text is returned; otherwise the localised result message.
     */
    public String performOperation(final String alertkey, final String operation, final String modifyuser, final Properties valuesToWebActions, final String isFluidic) {
        final String source = valuesToWebActions.getProperty("source");
        String msg = null;
        String ack = null;
        String status = "false";
        if (operation.equals("Clear")) {
            status = this.clearOrDeleteAlarm(source, alertkey, "Clear", modifyuser);
            if (status.equalsIgnoreCase("true")) {
                msg = NmsUtil.GetString("webclient.fault.alarm.clear.status.success");
            }
            else {
                msg = NmsUtil.GetString("webclient.fault.alarm.clear.status.failure");
            }
        }
        else if (operation.equals("Delete")) {
            status = this.clearOrDeleteAlarm(source, alertkey, "Delete", modifyuser);
            if (status.equalsIgnoreCase("true")) {
                msg = NmsUtil.GetString("webclient.fault.alarm.delete.status.success");
            }
            else {
                msg = NmsUtil.GetString("webclient.fault.alarm.delete.status.failure");
            }
        }
        else if (operation.equals("Ack")) {
            ack = "true";
            status = String.valueOf(this.handleAckUnAck(alertkey, ack, modifyuser));
            if (status.equalsIgnoreCase("true")) {
                this.acknowledged = true;
                msg = NmsUtil.GetString("webclient.fault.alarm.acknowledge.status.success");
            }
            else {
                msg = NmsUtil.GetString("webclient.fault.alarm.acknowledge.status.failure");
            }
            // The owner shown to web actions becomes the acting user whether or not the
            // acknowledge succeeded.
            valuesToWebActions.setProperty("owner", modifyuser);
        }
        else if (operation.equals("UnAck")) {
            ack = "false";
            status = String.valueOf(this.handleAckUnAck(alertkey, ack, modifyuser));
            if (status.equalsIgnoreCase("true")) {
                this.unacknowledged = true;
                msg = NmsUtil.GetString("webclient.fault.alarm.unacknowledge.status.success");
            }
            else {
                msg = NmsUtil.GetString("webclient.fault.alarm.unacknowledge.status.failure");
            }
            // After UnAck the owner becomes the Unacknowledge marker, again regardless of the
            // outcome.
            valuesToWebActions.setProperty("owner", "Unacknowledge");
        }
        if (isFluidic != null) {
            return status;
        }
        return msg;
    }
    
    /**
     * Splits modifyenti on commas so several alert keys can be changed at once; each becomes a
     * Properties with entity, Acknowledge as true or false text, and who, and all go to
     * updateAlerts in one batch. The result is that batch's single success flag.
     */
    public boolean handleAckUnAck(final String modifyenti, final String statusOfAck, final String nowho) {
        boolean retVal = false;
        final StringTokenizer strk = new StringTokenizer(modifyenti, ",");
        final Vector v = new Vector();
        while (strk.hasMoreTokens()) {
            final Properties prop = new Properties();
            final String tempentity = strk.nextToken();
            prop.put("entity", tempentity);
            prop.put("Acknowledge", statusOfAck);
            prop.put("who", nowho);
            v.addElement(prop);
        }
        retVal = this.updateAlerts(v);
        return retVal;
    }
    
    /**
     * Lists up to 1000 events of one entity. The final SQL comes from
     * ReportUtil.getDynamicEventTableQuery, given the count query, the select text and the single
     * entity parameter that addPreparedStatementValues then binds. Errors are printed and the rows
     * read so far are returned; a failure before the vector exists returns null.
     */
    public Vector getData(final String viewID, final String userName, final String entityName) throws Exception {
        Vector vect = null;
        try {
            final String db = PureServerUtils.getDatabaseName();
            final StringBuilder eventQuery = new StringBuilder("SELECT ");
            final ArrayList paramVals = new ArrayList();
            final ArrayList<Integer> paramTypes = new ArrayList<Integer>();
            PreparedStatement pstmt = null;
            // For MSSQL only, the literal marker limitPrefix follows SELECT; other databases get
            // the select text without it.
            if (db.equals("MSSQL")) {
                eventQuery.append("limitPrefix");
            }
            eventQuery.append("SOURCE, SEVERITY, CATEGORY, TTIME, TEXT, ID, ENTITY FROM EventTable WHERE ENTITY = ?");
            paramVals.add(entityName);
            paramTypes.add(ReportUtil.STRING);
            final String countQ = "select count(*) from EventTable WHERE ENTITY = ?";
            final String execQuery = ReportUtil.getDynamicEventTableQuery(countQ, EventTableHandler.TABLE_COUNT_SNAPSHOT_PAGE, 0, 1000, null, eventQuery.toString(), paramVals, paramTypes);
            pstmt = NmsUtil.relapi.getConnection().prepareStatement(execQuery);
            ReportUtil.addPreparedStatementValues(pstmt, paramVals, paramTypes);
            vect = new Vector();
            ResultSet rs = null;
            try {
                try {
                    rs = NmsUtil.relapi.executeQuery(pstmt);
                    while (rs.next()) {
                        final Properties props = new Properties();
                        props.setProperty("entity", rs.getString(7));
                        props.setProperty("category", rs.getString(3));
                        props.setProperty("source", rs.getString(1));
                        // TTIME is read as text, parsed, and formatted with ReportUtil's default
                        // format.
                        props.setProperty("time", ReportUtil.getInstance().formatDefaultTime(Long.parseLong(rs.getString(4))));
                        props.setProperty("text", rs.getString(5));
                        props.setProperty("id", rs.getString(6));
                        // The image path embeds the numeric severity, and statusStr repeats the
                        // localised severity name.
                        props.setProperty("imgsrc", "/images/devices/status" + rs.getInt(2) + ".gif");
                        props.setProperty("severity", NmsUtil.GetString(SeverityInfo.getInstance().getName(rs.getInt(2))));
                        props.setProperty("statusNum", rs.getString(2));
                        props.setProperty("statusStr", props.getProperty("severity"));
                        vect.addElement(props);
                    }
                }
                catch (Exception exp) {
                    exp.printStackTrace();
                    try {
                        if (rs != null)
                            rs.close();
                    }
                    catch (Exception ex3) {}
                    return vect;
                }
            }
            finally {
                try {
                    if (rs != null)
                        rs.close();
                }
                catch (Exception ex4) {}
            }
            try {
                if (rs != null)
                    rs.close();
            }
            catch (Exception ex5) {}
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return vect;
    }
    
    /**
     * Same as the two-argument form with no count output.
     */
    public List getAllEvents(final Properties filterProps) {
        return this.getAllEvents(filterProps, null);
    }
    
    /**
     * Same as the full form with no per-severity or per-category tallies.
     */
    public List getAllEvents(final Properties filterProps, final Properties outputCntProps) {
        return this.getAllEvents(filterProps, outputCntProps, null, null);
    }
    
    /**
     * Lists recent events or, when outputCntProps is given, tallies them by category and severity.
     * filterProps is consumed: sortByCategory and eventCount are removed first, so only filter
     * keys reach getWhereClauseForEvent. eventCount is required; if it is absent the parse fails
     * before the list exists and null is returned.
     */
    public List getAllEvents(final Properties filterProps, final Properties outputCntProps, final Properties severityPropName, final Properties categoryPropName) {
        List listEventHistory = null;
        try {
            final String isSortByCat = (String)filterProps.remove("sortByCategory");
            final String db = PureServerUtils.getDatabaseName();
            final int limit = Integer.parseInt((String)filterProps.remove("eventCount"));
            final StringBuilder eventQuery = new StringBuilder("SELECT ");
            if (db.equals("MSSQL")) {
                eventQuery.append("limitPrefix");
            }
            final ArrayList paramVals = new ArrayList();
            final ArrayList<Integer> paramTypes = new ArrayList<Integer>();
            // Fills paramVals and paramTypes in the order of the placeholders it writes, which
            // addPreparedStatementValues relies on further down.
            String whereClause = getWhereClauseForEvent(filterProps, paramVals, paramTypes);
            // The product filter is written against the alias outerTable and joined with AND when
            // a where clause exists, or starts its own where otherwise.
            String cond = getInstance().getProductFilterAlertQuery("outerTable");
            if (!cond.equals("")) {
                if (!whereClause.equals("")) {
                    cond = " AND " + cond;
                }
                else {
                    cond = " where " + cond;
                }
            }
            eventQuery.append("SOURCE, SEVERITY, CATEGORY, TTIME, TEXT, EventTable.ID, ENTITY,DISPLAYNAME,EventTable.EVENTTYPE,EventTable.ALARMCODE FROM EventTable ");
            final String countQ = "select count(*) from EventTable ";
            // No parameters are passed here; all placeholders live in the where text spliced in
            // afterwards.
            final String execQuery = ReportUtil.getDynamicEventTableQuery(countQ, EventTableHandler.TABLE_COUNT_SNAPSHOT_PAGE, 0, limit, null, eventQuery.toString(), null, null);
            listEventHistory = new ArrayList();
            ResultSet rs = null;
            PreparedStatement pst = null;
            try {
                // The where text and product filter are inserted by replacing each occurrence of
                // outerTable in the generated SQL with that alias followed by the conditions, so
                // the conditions attach wherever the generated query names outerTable.
                final String qry = execQuery.replace("outerTable", "outerTable " + whereClause + cond);
                OpManagerLogger.printLog(4, "listEvents Query::::::::::::::" + qry);
                pst = NmsUtil.relapi.getConnection().prepareStatement(qry);
                ReportUtil.addPreparedStatementValues(pst, paramVals, paramTypes);
                rs = pst.executeQuery();
                while (rs.next()) {
                    final Properties props = new Properties();
                    final String cat = rs.getString(3);
                    final String sev = SeverityInfo.getInstance().getName(rs.getInt(2));
                    props.setProperty("category", NmsUtil.GetString(cat));
                    props.setProperty("displayname", rs.getString(8));
                    props.setProperty("prettyTime", ReportUtil.formatPrettyTime(rs.getLong(4)));
                    props.setProperty("statusStr", NmsUtil.GetString(sev));
                    props.setProperty("statusNum", rs.getString(2));
                    props.setProperty("text", rs.getString(5));
                    props.setProperty("modTimeLong", rs.getLong(4) + "");
                    // With outputCntProps, each row only updates counters and keeps the display
                    // fields set above; without it the row also gets source, time, id, image,
                    // severity and entity.
                    if (outputCntProps != null) {
                        // sortByCategory true: categoryPropName counts per category and
                        // outputCntProps nests severity, then category, then count; otherwise
                        // severityPropName counts per severity and outputCntProps nests category,
                        // then severity, then count.
                        if ("true".equals(isSortByCat)) {
                            if (categoryPropName != null) {
                                if (categoryPropName.containsKey(cat)) {
                                    // Counts are stored as Integer, so existing values unbox
                                    // through the int cast.
                                    categoryPropName.put(cat, (int)categoryPropName.get(cat) + 1);
                                }
                                else {
                                    categoryPropName.put(cat, 1);
                                }
                            }
                            setSeverityVsCountMap(outputCntProps, sev, cat);
                        }
                        else {
                            if (severityPropName != null) {
                                if (severityPropName.containsKey(sev)) {
                                    severityPropName.put(sev, (int)severityPropName.get(sev) + 1);
                                }
                                else {
                                    severityPropName.put(sev, 1);
                                }
                            }
                            setCategoryVsCountMap(outputCntProps, sev, cat);
                        }
                    }
                    else {
                        props.setProperty("source", rs.getString(1));
                        props.setProperty("time", ReportUtil.getInstance().formatDefaultTime(Long.parseLong(rs.getString(4))));
                        props.setProperty("id", rs.getString(6));
                        props.setProperty("imgsrc", "/images/devices/status" + rs.getInt(2) + ".gif");
                        props.setProperty("severity", sev);
                        props.setProperty("entity", rs.getString(7));
                    }
                    listEventHistory.add(props);
                }
            }
            catch (Exception exp) {
                // The wrapped exception is caught by the outer handler, which prints it and
                // returns the list with the rows read before the failure.
                throw new Exception(exp);
            }
            finally {
                try {
                    if (rs != null) {
                        rs.close();
                    }
                }
                catch (Exception ex2) {
                    throw new Exception(ex2);
                }
                try {
                    if (pst != null) {
                        pst.close();
                    }
                }
                catch (Exception ex3) {
                    throw new Exception(ex3);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return listEventHistory;
    }
    
    /**
     * Builds a where clause from params, appending each value that is not pasted in to paramValues
     * and its type to paramTypes in placeholder order; empty params give an empty string. For
     * example entity E1 and source S1 give " where ENTITY= ?  AND SOURCE= ? " with values E1 then
     * S1.
     */
    public String getWhereClauseForEvent(final Properties params, final ArrayList paramValues, final ArrayList<Integer> paramTypes) throws Exception {
        if (params.isEmpty()) {
            return "";
        }
        String whereOperator = " where";
        String op = "";
        // isAdmin is tested by presence only; when the device list from getDevListForAlert is
        // non-empty, SOURCE is restricted to it, and if that key is the only one in params the
        // clause is returned at once.
        if (params.containsKey("isAdmin")) {
            final String ads = ApiDBUtil.getInstance().getDevListForAlert();
            if (!"".equals(ads)) {
                whereOperator = whereOperator + " SOURCE" + " in (" + ApiDBUtil.getInstance().getDevListForAlert() + ")";
                if (params.size() == 1) {
                    return whereOperator;
                }
                op = " AND ";
            }
        }
        // isNCMUnAuthorisedUser likewise restricts SOURCE to the sources allowed for alarms, with
        // the same early return when it is the only key.
        if (params.containsKey("isNCMUnAuthorisedUser")) {
            final RESTApiQueryUtil apiUtil = RESTApiQueryUtil.getInstance();
            final String ads = apiUtil.getAllowedSourcesForAlarms(null);
            if (!"".equals(ads)) {
                whereOperator = whereOperator + op + " SOURCE" + " in (" + ads + ")";
                if (params.size() == 1) {
                    return whereOperator;
                }
                op = " AND ";
            }
        }
        // fwaOpr limits events to the user's profile names taken from ENTITY. On PostgreSQL the
        // regular expression drops an ending of the form _digits#digits after a run without
        // underscores, so abc_12#3 becomes abc; on other databases the text before the last
        // underscore is taken, which for abc_12#3 is also abc.
        if (params.getProperty("fwaOpr") != null) {
            final List oprProfile = FwaAlertUtil.getInstance().getUserProfile(params.getProperty("fwaOpr"));
            if ("POSTGRESQL".equals(PureServerUtils.getDatabaseName())) {
                whereOperator = whereOperator + op + " regexp_replace(entity,'([^_]+)_\\d+#\\d+','\\1')" + " in (" + ReportUtil.inQueryFormationStr(String.join(",", oprProfile), paramValues, paramTypes) + ")";
            }
            else {
                whereOperator = whereOperator + op + " REVERSE(SUBSTRING(REVERSE(ENTITY),CHARINDEX('_',REVERSE(ENTITY))+1,LEN(ENTITY)))" + " in (" + ReportUtil.inQueryFormationStr(String.join(",", oprProfile), paramValues, paramTypes) + ")";
            }
            op = " AND";
        }
        // Only when NmsUtil.isMSPCentral is set. regionID is removed from params while
        // selCustomerID stays; each is used only when numeric and not -1. With selCustomerID 5 and
        // regionID 7 the clause is SOURCE in (Select Name from ManagedObject where siteID = 5 and
        // ProbeID = 7 ). The size check runs after regionID was removed.
        if (NmsUtil.isMSPCentral && (params.containsKey("selCustomerID") || params.containsKey("regionID"))) {
            String custQuery = "";
            String regQuery = "";
            final String custId = params.containsKey("selCustomerID") ? ((String)params.get("selCustomerID")) : "";
            final String regId = params.containsKey("regionID") ? ((String)params.remove("regionID")) : "";
            if (!"-1".equals(custId) && APIUtil.getInstance().isNumber(custId)) {
                custQuery = " siteID = " + custId;
            }
            if (!"-1".equals(regId) && APIUtil.getInstance().isNumber(regId)) {
                regQuery = (custQuery.equals("") ? (" ProbeID = " + regId) : (" and ProbeID = " + regId));
            }
            if (!"".equals(custQuery) || !"".equals(regQuery)) {
                whereOperator = whereOperator + op + " SOURCE" + " in (Select Name from ManagedObject where" + custQuery + regQuery + " )";
            }
            if (params.size() == 1) {
                return whereOperator;
            }
            op = " AND ";
        }
        // The period name is turned into start and end milliseconds by APIUtil.getTimeForGraph,
        // and the numbers are written straight into the SQL.
        if (params.getProperty("period") != null) {
            final Properties tprop = APIUtil.getInstance().getTimeForGraph(params.getProperty("period"));
            final long startTime = Long.parseLong(tprop.getProperty("startTime"));
            final long endTime = Long.parseLong(tprop.getProperty("endTime"));
            whereOperator = whereOperator + op + " TTIME BETWEEN " + startTime + " AND " + endTime;
            op = " AND";
        }
        if (params.getProperty("entity") != null) {
            whereOperator = whereOperator + op + " ENTITY= ? ";
            paramValues.add(params.getProperty("entity"));
            paramTypes.add(ReportUtil.STRING);
            op = " AND";
        }
        if (params.getProperty("source") != null) {
            whereOperator = whereOperator + op + " SOURCE= ? ";
            paramValues.add(params.getProperty("source"));
            paramTypes.add(ReportUtil.STRING);
            op = " AND";
        }
        // eventType is a prefix match: the bound value gets a trailing %.
        if (params.getProperty("eventType") != null) {
            whereOperator = whereOperator + op + " EVENTTYPE like ? ";
            paramValues.add(params.getProperty("eventType") + "%");
            paramTypes.add(ReportUtil.STRING);
            op = " AND";
        }
        // category and statusNum are comma lists whose placeholders and values both come from
        // ReportUtil's in-list helpers, keeping the two aligned.
        if (params.getProperty("category") != null) {
            final String fltr = params.getProperty("category");
            whereOperator = whereOperator + op + " CATEGORY" + " IN (" + ReportUtil.inQueryFormationStr(fltr, paramValues, paramTypes) + ")";
            op = " AND ";
        }
        if (params.getProperty("statusNum") != null) {
            final String fltr = params.getProperty("statusNum");
            whereOperator = whereOperator + op + " SEVERITY" + " IN (" + ReportUtil.inQueryFormation(fltr, paramValues, paramTypes) + ")";
            op = " AND ";
        }
        // nfaCollID is compared with part of ENTITY: on PostgreSQL the sixth underscore-separated
        // field, so a_b_c_d_e_42 yields 42; other databases use an expression on the reversed
        // entity up to its first underscore.
        if (params.getProperty("nfaCollID") != null) {
            if ("POSTGRESQL".equals(PureServerUtils.getDatabaseName())) {
                whereOperator = whereOperator + op + " split_part(ENTITY,'_',6)= ? ";
            }
            else {
                whereOperator = whereOperator + op + " SUBSTRING(REVERSE(ENTITY) , 0, CHARINDEX('_' , REVERSE(ENTITY)))= ? ";
            }
            paramValues.add(params.getProperty("nfaCollID"));
            paramTypes.add(ReportUtil.STRING);
            op = " AND ";
        }
        // Severity names map to fixed codes here: Critical 1, Trouble 2, Attention 3, and Info
        // means Trap events with code 6. Any other name adds nothing. This is the last condition,
        // so op is not updated.
        if (params.getProperty("severity") != null) {
            final String severity = params.getProperty("severity");
            if ("Attention".equals(severity)) {
                whereOperator = whereOperator + op + " SEVERITY=3";
            }
            else if ("Trouble".equals(severity)) {
                whereOperator = whereOperator + op + " SEVERITY=2";
            }
            else if ("Critical".equals(severity)) {
                whereOperator = whereOperator + op + " SEVERITY=1";
            }
            else if ("Info".equals(severity)) {
                whereOperator = whereOperator + op + " EVENTTYPE='Trap' AND SEVERITY=6";
            }
        }
        return whereOperator;
    }
    
    /**
     * Matches the codes used above for 1 to 3 and adds 4 as Service Down; any other value gives an
     * empty string.
     */
    public String getStringSeverity(final int i) {
        switch (i) {
            case 1: {
                return "Critical";
            }
            case 2: {
                return "Trouble";
            }
            case 3: {
                return "Attention";
            }
            case 4: {
                return "Service Down";
            }
            default: {
                return "";
            }
        }
    }
    
    /**
     * Runs every page query getAlarmQuery builds for the filters, 5000 rows each since no page
     * details are passed, so the result holds all matching alarms. That call changes filters:
     * pageNumber, limit and the sort keys are removed and whereClause and rowCount added, which
     * the binding step then reads. Columns 1 to 8 follow the shared SELECT order; a failing page
     * is printed and skipped.
     */
    public Vector getAlarmData(final Map<String, String> filterProps) {
        ResultSet rs = null;
        PreparedStatement pst = null;
        final Vector alarmList = new Vector();
        final List<String> queryList = this.getAlarmQuery(filterProps);
        for (final String qry : queryList) {
            try {
                try {
                    pst = NmsUtil.relapi.getConnection().prepareStatement(qry);
                    this.getPrepareStatementForAlarmQuery(filterProps, pst);
                    rs = pst.executeQuery();
                    while (rs.next()) {
                        final Properties prop = new Properties();
                        prop.put("displayName", rs.getString(1));
                        prop.put("message", rs.getString(2));
                        final String textStatus = SeverityInfo.getInstance().getName(rs.getInt(3));
                        prop.put("severity", textStatus);
                        prop.put("modTime", ReportUtil.getInstance().formatDefaultTime(rs.getLong(4)));
                        prop.put("entity", rs.getString(5));
                        prop.put("deviceName", rs.getString(6));
                        String ack = rs.getString(7);
                        // The Unacknowledge marker is shown as the localised unassigned label.
                        if ("Unacknowledge".equals(ack)) {
                            ack = NmsUtil.GetString("webclient.admin.customgraphs.association.unassigned");
                        }
                        prop.put("AckBy", ack);
                        prop.put("category", NmsUtil.GetString(rs.getString(8)));
                        alarmList.add(prop);
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                    try {
                        if (rs != null) {
                            rs.close();
                        }
                        if (pst != null) {
                            pst.close();
                        }
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    continue;
                }
            }
            finally {
                try {
                    if (rs != null) {
                        rs.close();
                    }
                    if (pst != null) {
                        pst.close();
                    }
                }
                catch (Exception ex2) {
                    ex2.printStackTrace();
                }
            }
            try {
                if (rs != null) {
                    rs.close();
                }
                if (pst != null) {
                    pst.close();
                }
            }
            catch (Exception ex3) {
                ex3.printStackTrace();
            }
        }
        return alarmList;
    }
    
    /**
     * Exports the given rows; type matching is case-sensitive. PDF and XLS stream a file to the
     * response and return 0; EMAIL returns 0 when the mail was sent, 1 when sending failed and
     * 3021 when no primary mail server is set; any other type returns 3022. headerName defaults to
     * the localised active-alarm title.
     */
    public int exportAlarms(final Vector alarmList, final String type, final HttpServletResponse response, final HttpServletRequest request) {
        String headerName = request.getParameter("headerName");
        headerName = ((headerName != null) ? headerName : NmsUtil.GetString("webclient.tab.activealarm"));
        String fileExt = ".pdf";
        if (type.equalsIgnoreCase("XLS")) {
            fileExt = ".xlsx";
        }
        // Every export writes the same file name under AIM_ROOT's temp folder, with the extension
        // chosen just above.
        final String fileName = NmsUtil.AIM_ROOT + "temp" + File.separator + "Alarms" + fileExt;
        final String fName = "Alarms" + fileExt;
        final String[] fieldHeader = { NmsUtil.GetString("webclient.fault.alarm.source"), NmsUtil.GetString("webclient.fault.alarm.message"), NmsUtil.GetString("webclient.fault.alarm.severity"), NmsUtil.GetString("webclient.fault.alarm.operator"), NmsUtil.GetString("Category"), NmsUtil.GetString("webclient.fault.alarm.modTime") };
        final Map auditOperations = OpManagerServerUtil.auditOperations;
        if (type.equals("PDF")) {
            // An audit entry under the PDF export operation id is written after generatePdf
            // returns.
            this.generatePdf(headerName, fileName, fName, alarmList, request, response, fieldHeader);
            AuditUtil.getInstance().doAudit((Long)auditOperations.get("webclient.audit.reports.exportpdf"), NmsUtil.GetString("webclient.devices.details.alarm") + ":" + NmsUtil.GetString("webclient.audit.reports.exportpdf"), 3, null);
            return 0;
        }
        if (type.equals("XLS")) {
            this.generateXLS(headerName, fileName, fName, alarmList, response, fieldHeader);
            AuditUtil.getInstance().doAudit((Long)auditOperations.get("webclient.audit.reports.exportxls"), NmsUtil.GetString("webclient.devices.details.alarm") + ":" + NmsUtil.GetString("webclient.audit.reports.exportxls"), 3, null);
            return 0;
        }
        // Mail is attempted only when a primary mail server is configured; sendAlertasMail builds
        // and attaches the PDF.
        if (type.equals("EMAIL")) {
            MailServerHandler.getInstance();
            final Properties mailServerProp = MailServerHandler.getPrimaryMailServer();
            if (mailServerProp != null) {
                final boolean flag = this.sendAlertasMail(headerName, fileName, fName, alarmList, request, fieldHeader);
                return (flag) ? 0 : 1;
            }
            return 3021;
        }
        return 3022;
    }
    
    /**
     * Builds the alarm PDF at fileName, then sends it to the client as fName with the PDF content
     * type; errors are only printed.
     */
    private void generatePdf(final String headerName, final String fileName, final String fName, final Vector alertsVector, final HttpServletRequest request, final HttpServletResponse response, final String[] fieldHeader) {
        try {
            final PDFUtil pdfUtil = new PDFUtil();
            pdfUtil.getAlarmsPDF(fileName, alertsVector, fieldHeader, headerName);
            APIUtil.getInstance().saveFile(fileName, fName, request, response, "application/pdf");
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Same flow for the spreadsheet, written by XLUtil and sent with the Excel content type.
     */
    private void generateXLS(final String headerName, final String fileName, final String fName, final Vector alertsVector, final HttpServletResponse response, final String[] fieldHeader) {
        try {
            final XLUtil xlUtil = new XLUtil();
            xlUtil.createAlarmsXLSFile(fileName, alertsVector, fieldHeader, headerName);
            XLUtil.saveFile(fileName, fName, response, "application/vnd.ms-excel");
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Reads sender, recipients, subject and message from the request, with localised defaults for
     * subject and message. toEmailid is required: it is split on commas and trimmed before the
     * try, so a missing value throws to the caller. Returns true once sendMail returns without
     * throwing.
     */
    private boolean sendAlertasMail(final String headerName, final String fileName, final String fName, final Vector alertsVector, final HttpServletRequest request, final String[] fieldHeader) {
        boolean flag = false;
        String fromEmailId = request.getParameter("fromEmailid");
        String message = request.getParameter("message");
        message = ((message != null) ? message : NmsUtil.GetString("webclient.reports.default.mailmessage"));
        final String[] toEmailIds = APIUtil.getInstance().trimArray(request.getParameter("toEmailid").split(","));
        String emailSubject = request.getParameter("emailSubject");
        emailSubject = ((emailSubject != null) ? emailSubject : NmsUtil.GetString("webclient.reports.default.mailsubject"));
        try {
            final PDFUtil pdfUtil = new PDFUtil();
            pdfUtil.getAlarmsPDF(fileName, alertsVector, fieldHeader, headerName);
            final OpManagerUtil opMgrUtil = OpManagerUtil.getInstance();
            opMgrUtil.sendMail(message, null, null, null, emailSubject, toEmailIds, fromEmailId, fileName);
            flag = Boolean.TRUE;
        }
        catch (Exception ex) {
            OpManagerLogger.printLog(4, " Send Alert Email Error::::::::::::::" + ex);
            flag = Boolean.FALSE;
        }
        return flag;
    }
    
    /**
     * Enriches alarmActionProps with the flags and values that decide which actions are offered
     * for an alarm. entity must be present; ALARMCODE and EVENTTYPE may be absent. Ping and
     * traceroute start enabled and only the URL up/down branch turns them off.
     */
    public void setAlarmActions(final Properties alarmActionProps) throws RemoteException, NmsStorageException, UserTransactionException, DataAccessException, NmsPollException {
        final TopoAPI topo = (TopoAPI)NmsUtil.getAPI("TopoAPI");
        final PollAPI papi = (PollAPI)NmsUtil.getAPI("PollAPI");
        OpManagerObject opmObj = null;
        String urlDisplayname = "";
        final String ac = alarmActionProps.getProperty("ALARMCODE");
        final String eventtype = alarmActionProps.getProperty("EVENTTYPE");
        String os = "";
        String newPolledName = "";
        final String entity = alarmActionProps.getProperty("entity");
        alarmActionProps.put("showping", true);
        alarmActionProps.put("showtraceroute", true);
        // For entities that are not URL polls the source device is looked up; only OpManagerObject
        // devices add dnsName, and MON-AGENT devices hide the workflow action. opmObj otherwise
        // stays null, which disables the device-threshold branch below.
        if (entity.indexOf("_URL_Poll") == -1 && entity.indexOf("_Url") == -1) {
            final ManagedObject mObj = topo.getByName(alarmActionProps.getProperty("source"));
            if (mObj instanceof OpManagerObject) {
                opmObj = (OpManagerObject)mObj;
                alarmActionProps.setProperty("dnsName", opmObj.getDnsName());
                if (opmObj.getAgentType().equals("MON-AGENT")) {
                    alarmActionProps.put("hideExecuteWorkflow", true);
                }
            }
        }
        if (eventtype != null && eventtype.trim().equalsIgnoreCase("Trap")) {
            // The trap name is the alarm code after its first five characters, so Trap_cpuHigh
            // gives cpuHigh; an underscore left in that name marks it as coming from a MIB.
            // ALARMCODE must be at least five characters long here.
            final String trapName = ac.substring(5, ac.length());
            final boolean isFromMIB = trapName.indexOf("_") != -1;
            final String isFromMIBValuString = isFromMIB ? "true" : "false";
            alarmActionProps.setProperty("isFromMib", isFromMIBValuString);
            alarmActionProps.setProperty("trapName", trapName);
            final Criteria trapCriteria = new Criteria(new Column("TrapParsers", "NAME"), trapName, QueryConstants.EQUAL);
            final DataObject dJO = DataAccess.get("TrapParsers", trapCriteria);
            // Only when a TrapParsers row has that exact NAME are the parser id and the edit
            // option added.
            if (!dJO.isEmpty()) {
                alarmActionProps.put("parserID", (Long)dJO.getRow("TrapParsers").get("PARSERID"));
                alarmActionProps.put("editTrapProcessor", true);
            }
        }
        if (eventtype != null && ac != null && eventtype.indexOf("Threshold") != -1) {
            // URL thresholds copy in the URL object's properties, and newPolledName stays empty,
            // so in the poll loop below every polled data of the source passes the name test and
            // only the id and policy checks decide.
            if (ac.indexOf("THRESHOLD-UP_Url") != -1 || ac.indexOf("THRESHOLD-DOWN_Url") != -1) {
                alarmActionProps.put("testURL", true);
                alarmActionProps.setProperty("DisplayName", alarmActionProps.getProperty("displayName"));
                urlDisplayname = alarmActionProps.getProperty("displayName");
                final String urlName = alarmActionProps.getProperty("parentObj");
                final String source = alarmActionProps.getProperty("source");
                UrlObject mo = null;
                // When the source is the parent URL object itself it is used directly; otherwise
                // the name is rebuilt from the parent's prefix before its last underscore plus the
                // source and _URL, so parentObj site_A with source B looks up site_B_URL.
                if (source.equals(urlName)) {
                    mo = (UrlObject)topo.getByName(urlName);
                }
                else {
                    mo = (UrlObject)topo.getByName(urlName.substring(0, urlName.lastIndexOf("_")) + "_" + source + "_URL");
                }
                if (mo != null) {
                    alarmActionProps.putAll(mo.getProperties());
                }
            }
            else if (opmObj != null) {
                // Device thresholds: the monitor name is the alarm code after the threshold marker
                // and one separator. For THRESHOLD-UP_CPU Utilization the marker starts at 0 and
                // is 12 long, so alarmLength is 12 and substring(13) gives CPU Utilization. Dash
                // and underscore spellings are both handled; without a marker the whole code is
                // kept.
                os = opmObj.getOS();
                int alarmLength = -1;
                newPolledName = alarmActionProps.getProperty("ALARMCODE");
                if (ac.indexOf("THRESHOLD-DOWN") == -1 && ac.indexOf("THRESHOLD-UP") == -1) {
                    if (ac.indexOf("THRESHOLD_DOWN") != -1 || ac.indexOf("THRESHOLD_UP") != -1) {
                        alarmLength = ((ac.indexOf("THRESHOLD_UP") == -1) ? (ac.indexOf("THRESHOLD_DOWN") + 14) : (ac.indexOf("THRESHOLD_UP") + 12));
                    }
                }
                else {
                    alarmLength = ((ac.indexOf("THRESHOLD-UP") == -1) ? (ac.indexOf("THRESHOLD-DOWN") + 14) : (ac.indexOf("THRESHOLD-UP") + 12));
                }
                if (alarmLength != -1) {
                    newPolledName = newPolledName.substring(alarmLength + 1, newPolledName.length());
                }
            }
            final Vector v = papi.getPollsForAgent(alarmActionProps.getProperty("source"));
            final Enumeration e = v.elements();
            while (e.hasMoreElements()) {
                // A poll qualifies when its name contains newPolledName, its id equals the
                // entity's text before the first underscore (1234_CPU gives 1234), and its policy
                // is not OpManagerUrlStatusPoll. Each qualifying poll overwrites monitorProps, so
                // the last match wins.
                final String nxt = e.nextElement().toString();
                if (nxt.indexOf(newPolledName) != -1) {
                    boolean pdFlag = false;
                    final PolledData pd = papi.getPolledData(nxt);
                    final String pdId = String.valueOf(pd.getId());
                    final String policy = pd.getPolicyName();
                    final String tempEntity = entity.substring(0, (entity.indexOf("_") == -1) ? entity.length() : entity.indexOf("_"));
                    if (tempEntity.equals(pdId)) {
                        pdFlag = true;
                    }
                    if (!pdFlag || policy.equals("OpManagerUrlStatusPoll")) {
                        continue;
                    }
                    // Names containing backslashes are encoded for the web before being stored as
                    // graphName.
                    if (newPolledName.indexOf("\\") != -1) {
                        newPolledName = OpManagerUtil.getInstance().encodeStringforWeb(newPolledName);
                    }
                    final Properties monProps = new Properties();
                    monProps.setProperty("name", alarmActionProps.getProperty("source"));
                    monProps.setProperty("policyName", pd.getPolicyName());
                    monProps.setProperty("graphName", "" + newPolledName);
                    monProps.put("pollinterval", pd.getPeriod());
                    // getNumeric of 1 marks a numeric poll; any other value sets checkNumeric
                    // false.
                    if (pd.getNumeric() == 1) {
                        monProps.put("checkNumeric", true);
                    }
                    else {
                        monProps.put("checkNumeric", false);
                    }
                    alarmActionProps.put("isPerformanceMontor", true);
                    alarmActionProps.put("monitorProps", monProps);
                }
            }
        }
        else if (eventtype == null && ac != null && (ac.indexOf("URL-DOWN") != -1 || ac.indexOf("URL-UP") != -1)) {
            // URL up/down alarms without an event type offer a URL test but not ping or
            // traceroute. The display name is the entity before _URL_Poll, so shop_URL_Poll gives
            // shop; the entity must contain that text or the substring throws.
            alarmActionProps.put("testURL", true);
            alarmActionProps.put("showping", false);
            alarmActionProps.put("showtraceroute", false);
            alarmActionProps.put("DisplayName", entity.substring(0, entity.indexOf("_URL_Poll")));
            urlDisplayname = entity.substring(0, entity.indexOf("_URL_Poll"));
        }
        else if (ac != null && ac.indexOf("ProcessMonitor") != -1 && ac.indexOf("ProcessMonitor_0_") == -1) {
            // The process id is the entity's text after its last underscore and must parse as a
            // long; codes containing ProcessMonitor_0_ never reach this branch.
            final long processId = Long.parseLong(entity.substring(entity.lastIndexOf("_") + 1));
            alarmActionProps.put("editProcessThreshold", true);
            alarmActionProps.put("processId", processId);
        }
        else if (ac != null && ac.indexOf("EVENTLOG-ALARM") != -1) {
            alarmActionProps.put("editEventLogRule", true);
            // The event log rule id is the alarm code's text after its last underscore. The rule's
            // log file id is looked up by its decimal text in the log file properties to get the
            // file name.
            final int eventRuleId = Integer.parseInt(ac.substring(ac.lastIndexOf("_") + 1));
            final EventLogRule ruleObj = EventLogDBUtil.getInstance().getRuleObject(eventRuleId);
            if (ruleObj != null) {
                alarmActionProps.put("EVENTLOGRULENAME", NmsUtil.GetString(ruleObj.getName()));
                alarmActionProps.put("eventLogRuleID", ruleObj.getRuleID());
                final int logFileID = ruleObj.getLogFile();
                alarmActionProps.put("eventLogFileID", logFileID);
                final Properties prop = EventLogDBUtil.getInstance().getLogFileProperties();
                final String logFileName = prop.getProperty(logFileID + "");
                alarmActionProps.put("eventLogFileName", logFileName);
            }
        }
        else if (ac != null && ac.indexOf("SYSLOG-ALARM") != -1) {
            alarmActionProps.put("editSysLogRule", true);
            // The syslog rule id is likewise the alarm code's tail after the last underscore; the
            // rule name is added only when the rule and its SYSLOGRULESLIST row exist.
            final long sysLogRuleId = Long.parseLong(ac.substring(ac.lastIndexOf("_") + 1));
            final DataObject ruleDO = SysLogDBUtil.getInstance().getSysLogRuleObjectToModify(sysLogRuleId);
            if (ruleDO != null && ruleDO.getRow("SYSLOGRULESLIST") != null) {
                alarmActionProps.put("SYSLOGRULENAME", ruleDO.getRow("SYSLOGRULESLIST").get("RULENAME"));
            }
        }
        // For URL alarms the managed state is read from the display name plus _URL object instead
        // of the source device. The offered action is the opposite of the current state: a managed
        // device offers unmanage.
        ManagedObject device = topo.getByName(alarmActionProps.getProperty("source"));
        if (!urlDisplayname.equals("")) {
            device = topo.getByName(urlDisplayname + "_URL");
        }
        if (device != null) {
            final boolean managed = device.getManaged();
            final String action = managed ? "false" : "true";
            final String showDisplayString = managed ? NmsUtil.GetString("webclient.action.unmanage") : NmsUtil.GetString("webclient.action.manage");
            alarmActionProps.put("managed", device.getManaged());
            alarmActionProps.put("displayString", showDisplayString);
            alarmActionProps.put("elementId", device.getMoID());
        }
        // Regional server objects are flagged as probes.
        if ((Object)device instanceof RegionalServerInfo) {
            alarmActionProps.put("probe", true);
        }
        alarmActionProps.put("showAvailability", true);
        // The vendor name is added only for OpManagerObject devices whose vendor is known.
        if (opmObj != null) {
            final String vendor = OIDDataUtil.getInstance().getVendorName(opmObj.getName());
            if (vendor != null) {
                alarmActionProps.put("vendorName", vendor);
            }
        }
    }
    
    /**
     * Sends a test notification for the profile using the alarm's Alert. If fetching the alert
     * fails it is printed and notification is still attempted with a null alert; the result is
     * true when notify returns without throwing.
     */
    public boolean testAction(final String entity, final String profileId) {
        final NotificationHandler notifHandler = NotificationHandler.getInstance();
        boolean flag = false;
        Alert alt = null;
        AlertAPI alertAPI = null;
        alertAPI = (AlertAPI)NmsUtil.getAPI("AlertAPI");
        try {
            alt = alertAPI.getAlert(entity);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        try {
            notifHandler.notify(NotificationFilter.getInstance().getFilterAction(profileId), profileId, alt);
            flag = true;
        }
        catch (Exception e2) {
            e2.printStackTrace();
        }
        return flag;
    }
    
    /**
     * True when at least one of the given entities has an Alert row, not only when all do.
     */
    public boolean checkAlarmExists(final String[] entityArr) throws DataAccessException {
        final Criteria crit = new Criteria(new Column("Alert", "ENTITY"), entityArr, QueryConstants.IN);
        final DataObject obj = DataAccess.get("Alert", crit);
        if (obj.isEmpty()) {
            return false;
        }
        return true;
    }
    
    /**
     * Builds the join and where text for alarm queries. Only deviceName, selCustomerID, the
     * severity, category and entity lists, alarmCode, eventType, probeName, fromTime, toTime,
     * customCriteria, customIPSLACriteria, userID, hideNotification and nfaCollID add
     * placeholders, in the order getPrepareStatementForAlarmQuery binds them. isAcknowledge and
     * the view conditions are literal text.
     */
    private String getWhereClause(final Map<String, String> filters) {
        final StringBuilder sb = new StringBuilder("");
        // The WebAlarms view joins WebAlarms, which the userID and hideNotification conditions
        // need.
        if (filters != null && !filters.isEmpty() && "WebAlarms".equals(filters.get("viewId"))) {
            sb.append(" INNER JOIN WebAlarms ON Alert.ENTITY=WebAlarms.ENTITY");
        }
        String op = "";
        String wh = " WHERE ";
        // The user's product filter comes first; once written, later conditions start with AND and
        // no second WHERE is added.
        final String prodFilt = this.getProductFilterAlertQuery("ALERT");
        if (!prodFilt.equals("")) {
            sb.append(wh).append(prodFilt);
            op = " AND ";
            wh = "";
        }
        if (filters != null && !filters.isEmpty()) {
            // When rulesList is the only filter, only the join and product filter are returned;
            // getAlarmFilterQuery adds the rule conditions.
            if (filters.size() == 1 && filters.containsKey("rulesList") && filters.get("rulesList") != null) {
                return new String(sb);
            }
            sb.append(wh);
            if (filters.get("deviceName") != null) {
                sb.append(op).append("SOURCE=?");
                op = " AND ";
            }
            if (filters.get("selCustomerID") != null) {
                sb.append(op).append(" ProbeDetails.SITEID=?");
                op = " AND ";
            }
            if (filters.get("severity") != null) {
                sb.append(op).append(" SEVERITY IN (");
                // One placeholder per comma-separated value: severity 1,2 gives SEVERITY IN (?,?).
                final String[] tempSevArr = filters.get("severity").toString().split(",");
                for (int i = 0; i < tempSevArr.length; ++i) {
                    if (i == 0) {
                        sb.append("?");
                    }
                    else {
                        sb.append(",?");
                    }
                }
                sb.append(")");
                op = " AND ";
            }
            if (filters.get("category") != null) {
                sb.append(op).append("CATEGORY IN (");
                final String[] tempCatArr = filters.get("category").toString().split(",");
                for (int i = 0; i < tempCatArr.length; ++i) {
                    if (i == 0) {
                        sb.append("?");
                    }
                    else {
                        sb.append(",?");
                    }
                }
                sb.append(")");
                op = " AND ";
            }
            if (filters.get("entity") != null) {
                // Escaping quotes cannot add commas, so the number of placeholders equals the
                // number of comma-separated entities, matching the values bound later.
                final String str = filters.get("entity").toString().replace("'", "\\'");
                final String[] entity = str.split(",");
                String entityStr = "";
                for (int j = 0; j < entity.length; ++j) {
                    if (j == 0) {
                        entityStr = "?";
                    }
                    else {
                        entityStr += ",?";
                    }
                }
                if (!"".equals(entityStr)) {
                    sb.append(op).append("ENTITY IN (").append(entityStr).append(")");
                    op = " AND ";
                }
            }
            if (filters.get("alarmCode") != null) {
                sb.append(op).append("ALARMCODE=?");
                op = " AND ";
            }
            if (filters.get("eventType") != null) {
                sb.append(op).append("EVENTTYPE=?");
                op = " AND ";
            }
            if (filters.get("probeName") != null) {
                sb.append(op).append("ProbeDetails.PROBENAME=?");
                op = " AND ";
            }
            if (filters.get("fromTime") != null) {
                sb.append(op).append("MODTIME >= ?");
                op = " AND ";
            }
            if (filters.get("toTime") != null) {
                sb.append(op).append("MODTIME <= ?");
                op = " AND ";
            }
            // These exact texts are searched for and replaced by 1=1 in getAlertDetails, so
            // rewording them here breaks that replacement.
            if (filters.get("isAcknowledge") != null) {
                if (filters.get("isAcknowledge").equals("true")) {
                    sb.append(op).append(" Alert.WHO != 'Unacknowledge' ");
                }
                else {
                    sb.append(op).append(" Alert.WHO = 'Unacknowledge' ");
                }
                op = " AND ";
            }
            // customCriteria is pasted in as given; its placeholders are bound from pollID,
            // urlName and isPdNull, so it must hold two when isPdNull is set and one otherwise.
            if (filters.get("customCriteria") != null) {
                sb.append(op).append(filters.get("customCriteria"));
                op = " AND ";
            }
            // customIPSLACriteria must hold one placeholder, bound to a monitorType_ipslaProbeID%
            // pattern.
            if (filters.get("customIPSLACriteria") != null) {
                sb.append(op).append(filters.get("customIPSLACriteria"));
                op = " AND ";
            }
            // At most one view condition is added; viewId WebAlarms only adds the join above, and
            // unknown views add nothing.
            if (filters.get("viewId") != null && filters.get("viewId").equals("ActiveAlarms")) {
                sb.append(op).append(" Alert.SEVERITY != 5 ");
                op = " AND ";
            }
            else if (filters.get("viewId") != null && filters.get("viewId").equals("EventLogAlarms")) {
                sb.append(op).append(" Alert.SEVERITY != 5 AND Alert.ALARMCODE LIKE 'EVENTLOG-ALARM-%' ");
                op = " AND ";
            }
            else if (filters.get("viewId") != null && filters.get("viewId").equals("SyslogAlarms")) {
                sb.append(op).append(" Alert.SEVERITY != 5 AND Alert.ALARMCODE LIKE 'SYSLOG-ALARM-%' ");
                op = " AND ";
            }
            else if (filters.get("viewId") != null && filters.get("viewId").equals("TrapAlarms")) {
                sb.append(op).append(" Alert.SEVERITY != 5 AND Alert.ALARMCODE LIKE 'Trap%' ");
                op = " AND ";
            }
            else if (filters.get("viewId") != null && filters.get("viewId").equals("NCMAlarms")) {
                sb.append(op).append(" Alert.ALARMCODE LIKE 'NCM%' ");
                op = " AND ";
            }
            else if (filters.get("viewId") != null && filters.get("viewId").equals("APMAlarms")) {
                sb.append(op).append(" Alert.ALARMCODE LIKE 'APM%' ");
                op = " AND ";
            }
            else if (filters.get("viewId") != null && filters.get("viewId").equals("NFAAlarms")) {
                sb.append(op).append(" Alert.ALARMCODE LIKE 'NFA%' ");
                op = " AND ";
            }
            else if (filters.get("viewId") != null && filters.get("viewId").equals("FWAAlarms")) {
                sb.append(op).append(" Alert.ALARMCODE LIKE 'FWA%' ");
                op = " AND ";
            }
            else if (filters.get("viewId") != null && filters.get("viewId").equals("StorageAlarms")) {
                sb.append(op).append("( Alert.ALARMCODE LIKE 'STORAGE_%' or Alert.CATEGORY in ('RAID','FCSwitch','TapeLibrary')) ");
                op = " AND ";
            }
            if (filters.get("userID") != null) {
                sb.append(op).append(" WebAlarms.USERID=?");
                op = " AND ";
            }
            if (filters.get("hideNotification") != null) {
                sb.append(op).append(" WebAlarms.HIDE_NOTIFICATION=?");
                op = " AND ";
            }
            // Same collector id extraction as for events: the sixth underscore field on
            // PostgreSQL.
            if (filters.get("nfaCollID") != null) {
                if ("POSTGRESQL".equals(PureServerUtils.getDatabaseName())) {
                    sb.append(op).append(" split_part(ENTITY,'_',6)=?");
                }
                else {
                    sb.append(op).append(" SUBSTRING(REVERSE(ENTITY) , 0, CHARINDEX('_' , REVERSE(ENTITY)))=?");
                }
                op = " AND ";
            }
            return sb.toString();
        }
        return new String(sb);
    }
    
    /**
     * Resolves the filter map into a where clause and a row count, writing whereClause,
     * sortByColumn, sortByType and rowCount back into filters for getAlarmQuery and the binding
     * step. pageNumber, limit and the sort keys are removed first. When recordDetails and limit
     * are given, recordDetails also receives page, total, pageLength and records.
     */
    private void getAlarmFilterQuery(final Map filters, final HashMap recordDetails) {
        // Maps API field names to qualified columns, used both for sorting and for rule
        // conditions.
        final Properties prop = new Properties();
        prop.setProperty("displayName", "Alert.DISPLAYNAME");
        prop.setProperty("message", "Alert.MMESSAGE");
        prop.setProperty("category", "CATEGORY");
        prop.setProperty("technician", "Alert.WHO");
        prop.setProperty("who", "Alert.WHO");
        prop.setProperty("modTime", "Alert.MODTIME");
        prop.setProperty("statusNum", "Alert.SEVERITY");
        prop.setProperty("statusStr", "Alert.SEVERITY");
        prop.setProperty("alarmId", "Alert.ID");
        prop.setProperty("siteName", "ProbeDetails.PROBENAME");
        prop.setProperty("entity", "Alert.ENTITY");
        prop.setProperty("deviceName", "Alert.SOURCE");
        prop.setProperty("probeDisplayName", "ProbeDetails.PROBEDISPLAYNAME");
        final String pageNumber = (String)filters.remove("pageNumber");
        final String limitVal = (String)filters.remove("limit");
        String sortByType = (String)filters.remove("sortByType");
        String sortByColumn = (String)filters.remove("sortByColumn");
        if (sortByType == null) {
            sortByType = "desc";
        }
        if (sortByColumn == null) {
            sortByColumn = "modTime";
        }
        // A sort name missing from this map becomes null here, which getAlarmQuery replaces with
        // the MODTIME default.
        sortByColumn = prop.getProperty(sortByColumn);
        String whereClause = "";
        final Boolean pgres = PureServerUtils.getDatabaseName().equalsIgnoreCase("POSTGRESQL");
        // PostgreSQL's ilike makes rule matching case-insensitive; other databases use like.
        final String likeStr = pgres ? "ilike" : "like";
        try {
            JSONArray json = new JSONArray();
            // rulesList holds a JSONArray object rather than text, so the map is used untyped
            // here.
            if (filters.get("rulesList") != null) {
                json = (JSONArray)filters.get("rulesList");
            }
            whereClause = this.getWhereClause(filters);
            String andOpr = "";
            if (json != null && json.length() != 0) {
                String tempWhereClause = "";
                if (json.length() > 1) {
                    andOpr = " and";
                }
                // i runs one ahead of k, so and follows every rule but the last. Two rules on
                // displayName and statusNum give " Alert.DISPLAYNAME like ? and Alert.SEVERITY =
                // ?"; status fields, alarmId and PROBEDISPLAYNAME use equality, all other fields
                // like or ilike.
                for (int i = 1, k = 0; k < json.length(); ++k, ++i) {
                    final JSONObject obj = new JSONObject(String.valueOf(json.get(k)));
                    if (!obj.getString("field").equals("statusStr") && !obj.getString("field").equals("statusNum") && !obj.getString("field").equals("alarmId") && !obj.getString("field").equalsIgnoreCase("PROBEDISPLAYNAME")) {
                        tempWhereClause = tempWhereClause + " " + prop.getProperty(obj.getString("field")) + " " + likeStr + " ?" + ((i < json.length()) ? andOpr : "");
                    }
                    else {
                        tempWhereClause = tempWhereClause + " " + prop.getProperty(obj.getString("field")) + " = ?" + ((i < json.length()) ? andOpr : "");
                    }
                }
                // The rule conditions join an existing where clause with AND or start a new one
                // with WHERE.
                if (!"".equals(whereClause)) {
                    whereClause += ("".equals(tempWhereClause) ? "" : (" AND " + tempWhereClause));
                }
                else {
                    whereClause += ("".equals(tempWhereClause) ? "" : (" WHERE " + tempWhereClause));
                }
            }
            filters.put("whereClause", whereClause);
            filters.put("sortByColumn", sortByColumn);
            filters.put("sortByType", sortByType);
            // The count runs with the finished where clause and its bindings, so it agrees with
            // the rows fetched later.
            final int rowCount = this.getTotalAlarms(filters);
            if (recordDetails != null && limitVal != null) {
                int pages = 0;
                int pageLength = Integer.parseInt(limitVal);
                // The page count rounds up: 45 rows at 20 per page gives 3. A limit of 0 or less
                // means one page holding every row, reported as total 0 with pageLength equal to
                // the row count.
                if (pageLength > 0) {
                    pages = ((rowCount % pageLength == 0) ? (rowCount / pageLength) : (rowCount / pageLength + 1));
                }
                else {
                    pageLength = rowCount;
                }
                recordDetails.put("page", pageNumber);
                recordDetails.put("total", pages);
                recordDetails.put("pageLength", pageLength);
                recordDetails.put("records", rowCount);
            }
            // Stored as text because getAlarmQuery reads it back with Integer.parseInt.
            filters.put("rowCount", rowCount + "");
        }
        catch (JSONException je) {
            je.printStackTrace();
        }
    }
    
    /**
     * No page details, so getAlarmQuery falls back to 5000-row queries.
     */
    private List<String> getAlarmQuery(final Map<String, String> filters) {
        return this.getAlarmQuery(filters, null);
    }
    
    /**
     * Joins ManagedObject on the alarm's source and adds the probe join text from OpmeeHandler;
     * queries that select or filter ProbeDetails columns, or filter by customer, append this.
     */
    private String getCustomerFilterQuery() {
        return " LEFT JOIN ManagedObject ON ManagedObject.NAME=Alert.SOURCE " + OpmeeHandler.getInstance().getAlertProbeJoin("ManagedObject.SITEID", true, true, "ManagedObject.PROBEID") + " ";
    }
    
    /**
     * Returns one SQL string per page of matching alarms, paged by the requested page length or
     * 5000 rows. The getAlarmFilterQuery call below supplies whereClause and rowCount in filters;
     * the sort keys it stores are taken back out here.
     */
    private List<String> getAlarmQuery(final Map<String, String> filters, final HashMap recordDetails) {
        final List<String> queryList = new ArrayList<String>();
        // probeName is read before getAlarmFilterQuery runs; the MySQL-style branch uses it on
        // central servers.
        final String probeName = filters.get("probeName");
        this.getAlarmFilterQuery(filters, recordDetails);
        String sortByType = filters.remove("sortByType");
        String sortByColumn = filters.remove("sortByColumn");
        // Sort columns are checked against this lower-case list because the sort text is written
        // straight into ORDER BY.
        final List<String> columnList = Arrays.asList("id", "groupname", "category", "severity", "previousseverity", "entity", "createtime", "alert.modtime", "alert.mmessage", "source", "mapname", "alert.who", "stage", "webnms", "ownername", "priority", "alarmcode", "alert.displayname", "eventtype", "pollid", "alert.severity", "alert.id", "customerinfo.customername", "alert.entity", "alert.source", "probedetails.probedisplayname");
        if (sortByColumn == null) {
            sortByColumn = "Alert.MODTIME";
            sortByType = "desc";
        }
        else if ((!sortByType.equalsIgnoreCase("asc") && !sortByType.equalsIgnoreCase("desc")) || !columnList.contains(sortByColumn.toLowerCase())) {
            // A direction other than asc or desc, or a column outside the list, falls back to
            // MODTIME descending. sortByType is never null here, because getAlarmFilterQuery
            // stores desc when none was given.
            sortByColumn = "Alert.MODTIME";
            sortByType = "desc";
        }
        final String whereClause = filters.get("whereClause");
        String sdpSelectColumn = "";
        String sdpJoin = "";
        // An sdpRequest filter adds ProcessTicket.ID as an extra last column, which the readers
        // fetch by position after the probe columns.
        if (filters.get("sdpRequest") != null) {
            sdpSelectColumn = ",ProcessTicket.ID as RequestID ";
            sdpJoin = " LEFT JOIN ProcessTicket ON Alert.ENTITY = ProcessTicket.ENTITY ";
        }
        final int rowCount = Integer.parseInt(filters.get("rowCount"));
        int pageLength = -1;
        if (recordDetails != null && !recordDetails.isEmpty()) {
            pageLength = Integer.parseInt(recordDetails.get("pageLength").toString());
        }
        // With rowCount 12001 and limit 5000, quo is 2001 and runCount 3, giving pages that start
        // at 0, 5000 and 10000 with sizes 5000, 5000 and 2001. A rowCount of 0 builds no query, so
        // callers get an empty list; limit is always positive because a non-positive page length
        // was already replaced by the row count.
        if (rowCount > 0) {
            // One query per page of at most 'limit' rows.
            int limit = 5000;
            int startInd = 0;
            int endIndex = 0;
            int topLimit = 0;
            if (pageLength != -1) {
                limit = pageLength;
            }
            final int quo = rowCount % limit;
            int runCount = (quo != 0) ? (rowCount / limit + 1) : (rowCount / limit);
            StringBuilder query = null;
            final String db = PureServerUtils.getDatabaseName();
            while (runCount-- > 0) {
                endIndex = startInd + limit;
                // The WebAlarms view has no paging clause, so each iteration adds the same full
                // query. Its columns are 1 to 8 as in the other views, then MUTE, EVENTTYPE and ID
                // as 9 to 11, then the probe columns on a central server and RequestID when
                // requested.
                if (filters.get("viewId") != null && filters.get("viewId").equals("WebAlarms")) {
                    query = new StringBuilder("SELECT Alert.DISPLAYNAME,Alert.MMESSAGE,Alert.SEVERITY,Alert.MODTIME,Alert.ENTITY,Alert.SOURCE,Alert.WHO,COALESCE(cd.MAPDISPLAY,Alert.CATEGORY) as CATEGORY,WebAlarms.MUTE,EVENTTYPE,Alert.ID");
                    if (NmsUtil.getServerRole() == 1) {
                        query.append(",ProbeDetails.PROBENAME,ProbeDetails.PROBEDISPLAYNAME ").append(sdpSelectColumn).append(" FROM Alert ").append(sdpJoin);
                        query.append(this.getCustomerFilterQuery());
                    }
                    else {
                        query.append(sdpSelectColumn).append(" from Alert ").append(sdpJoin);
                    }
                    query.append(" LEFT JOIN CategoryDefinition cd ON cd.CATEGORYNAME=Alert.CATEGORY ");
                    query.append(whereClause).append(" ORDER BY " + sortByColumn + " " + sortByType);
                }
                else if (db.equals("MSSQL")) {
                    // MSSQL: the innermost query takes the newest endIndex rows by MODTIME and
                    // entity, the middle one keeps the oldest topLimit of those, which is this
                    // page, and the outer query sorts the page as requested. For the second
                    // 5000-row page that is the newest 10000 rows, of which rows 5001 to 10000
                    // remain. The page cut always uses MODTIME order.
                    topLimit = ((endIndex > rowCount) ? quo : limit);
                    final StringBuilder baseQuery = new StringBuilder("SELECT Alert.DISPLAYNAME, MMESSAGE, SEVERITY, MODTIME, Alert.ENTITY, SOURCE, WHO, CATEGORY,Alert.ID,EVENTTYPE");
                    if (NmsUtil.getServerRole() == 1) {
                        baseQuery.append(",ProbeDetails.PROBENAME,ProbeDetails.PROBEDISPLAYNAME").append(sdpSelectColumn);
                        // On a central server the customer join is written twice, once for the
                        // outer query and once for the innermost subquery, where the where clause
                        // is applied.
                        baseQuery.append(" FROM Alert").append(this.getCustomerFilterQuery()).append("WHERE ENTITY IN (SELECT TOP " + topLimit + " ENTITY FROM (SELECT TOP " + endIndex + " ENTITY, MODTIME FROM Alert");
                        (query = baseQuery.append(" ")).append(this.getCustomerFilterQuery()).append(sdpJoin);
                    }
                    else {
                        baseQuery.append(sdpSelectColumn).append(" FROM Alert ").append(sdpJoin).append(" WHERE Alert.ENTITY IN (SELECT TOP " + topLimit + " ENTITY FROM (SELECT TOP " + endIndex + " Alert.ENTITY, MODTIME FROM Alert");
                        query = baseQuery.append(" ");
                    }
                    query.append(" LEFT JOIN CategoryDefinition cd ON cd.CATEGORYNAME=Alert.CATEGORY ");
                    query.append(whereClause).append(" ORDER BY MODTIME DESC, Alert.ENTITY DESC) AS T1 ORDER BY MODTIME ASC, T1.ENTITY ASC) ORDER BY " + sortByColumn + " " + sortByType);
                }
                else if (db.equals("POSTGRESQL")) {
                    // The last page takes only the remainder: an endIndex past rowCount sets
                    // topLimit to quo.
                    topLimit = ((endIndex > rowCount) ? quo : limit);
                    final StringBuilder baseQuery = new StringBuilder("SELECT Alert.DISPLAYNAME, MMESSAGE, SEVERITY, MODTIME, Alert.ENTITY, SOURCE, WHO, CATEGORY,Alert.ID,EVENTTYPE");
                    if (NmsUtil.getServerRole() == 1) {
                        baseQuery.append(",ProbeDetails.PROBENAME,ProbeDetails.PROBEDISPLAYNAME").append(sdpSelectColumn).append(" FROM Alert ");
                        (query = baseQuery.append(" ")).append(this.getCustomerFilterQuery()).append(sdpJoin);
                    }
                    else {
                        baseQuery.append(sdpSelectColumn).append(" FROM Alert ").append(sdpJoin);
                        query = baseQuery.append(" ");
                    }
                    query.append(" LEFT JOIN CategoryDefinition cd ON cd.CATEGORYNAME=Alert.CATEGORY ");
                    // PostgreSQL pages with LIMIT size OFFSET start in the requested sort order.
                    query.append(whereClause).append(" ORDER BY " + sortByColumn + " " + sortByType + " LIMIT ").append(topLimit).append(" ").append("OFFSET").append(" ").append(startInd);
                }
                else {
                    topLimit = ((endIndex > rowCount) ? quo : limit);
                    final StringBuilder baseQuery = new StringBuilder("SELECT DISPLAYNAME, MMESSAGE, SEVERITY, MODTIME, Alert.ENTITY, SOURCE, WHO, CATEGORY,Alert.ID,EVENTTYPE");
                    if (NmsUtil.getServerRole() == 1) {
                        baseQuery.append(",ProbeDetails.PROBENAME,ProbeDetails.PROBEDISPLAYNAME").append(sdpSelectColumn).append(" FROM Alert ");
                        (query = baseQuery.append(" ")).append(this.getCustomerFilterQuery()).append(sdpJoin);
                        // When a probe name was given but is not already in the where clause, it
                        // is written in as a literal with backslashes doubled first and single
                        // quotes doubled after.
                        if (probeName != null && !whereClause.contains("ProbeDetails.PROBENAME")) {
                            query.append(" where ProbeDetails.PROBENAME='" + probeName.replace("\\", "\\\\").replace("'", "''") + "'");
                        }
                    }
                    else {
                        baseQuery.append(sdpSelectColumn).append(" FROM Alert ").append(sdpJoin);
                        query = baseQuery.append(" ");
                    }
                    query.append(" LEFT JOIN CategoryDefinition cd ON cd.CATEGORYNAME=Alert.CATEGORY ");
                    // The remaining databases use LIMIT start,size.
                    query.append(whereClause).append(" ORDER BY " + sortByColumn + " " + sortByType + " LIMIT ").append(startInd).append(",").append(topLimit);
                }
                // Each iteration moves the start by a full page.
                startInd += limit;
                OpManagerLogger.printLog(1, "OpManager API:: getAlarmQuery : " + query.toString());
                queryList.add(query.toString());
            }
        }
        return queryList;
    }
    
    /**
     * Counts alarms matching filters' whereClause, binding the same values as the data queries.
     * The customer join is added when probeName or selCustomerID is set or the clause refers to
     * ProbeDetails. Any failure, including a missing whereClause, is logged and gives 0, as does
     * an empty result.
     */
    public int getTotalAlarms(final Map<String, String> filters) {
        ResultSet rs = null;
        PreparedStatement pst = null;
        final String probeName = filters.get("probeName");
        StringBuilder query = null;
        try {
            try {
                query = new StringBuilder("SELECT COUNT(Alert.Entity) FROM Alert ");
                if (probeName != null || filters.get("whereClause").contains("ProbeDetails") || filters.get("selCustomerID") != null) {
                    query.append(this.getCustomerFilterQuery());
                }
                query.append(" ").append(filters.get("whereClause"));
                OpManagerLogger.printLog(1, "OpManager API:: getTotalAlarms : " + query);
                pst = NmsUtil.relapi.getConnection().prepareStatement(query.toString());
                this.getPrepareStatementForAlarmQuery(filters, pst);
                rs = pst.executeQuery();
                if (rs.next()) {
                    return rs.getInt(1);
                }
            }
            catch (Exception ex) {
                OpManagerLogger.printErr(1, "Exception occurred while getting getTotalAlarms : " + query, ex);
            }
            finally {
                try {
                    if (rs != null) {
                        rs.close();
                    }
                    if (pst != null) {
                        pst.close();
                    }
                }
                catch (Exception ex2) {
                    ex2.printStackTrace();
                }
            }
            try {
                if (rs != null) {
                    rs.close();
                }
                if (pst != null) {
                    pst.close();
                }
            }
            catch (Exception ex3) {
                ex3.printStackTrace();
            }
        }
        finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (pst != null) {
                    pst.close();
                }
            }
            catch (Exception ex4) {
                ex4.printStackTrace();
            }
        }
        return 0;
    }
    
    // Binds values in the same order as the placeholders built by getWhereClause and getAlarmFilterQuery.
    private void getPrepareStatementForAlarmQuery(final Map stmtFilter, final PreparedStatement pst) throws SQLException {
        try {
            JSONArray json = new JSONArray();
            if (stmtFilter.get("rulesList") != null) {
                json = (JSONArray)stmtFilter.get("rulesList");
            }
            int i = 1;
            if (stmtFilter != null && !stmtFilter.isEmpty()) {
                if (stmtFilter.get("deviceName") != null) {
                    final String str = stmtFilter.get("deviceName").toString().replace("'", "\\'");
                    pst.setString(i++, str);
                }
                if (stmtFilter.get("selCustomerID") != null) {
                    // selCustomerID is bound as a long after trimming; a non-numeric value throws
                    // NumberFormatException, which is not caught here and reaches the caller.
                    pst.setLong(i++, Long.parseLong(stmtFilter.get("selCustomerID").toString().trim()));
                }
                if (stmtFilter.get("severity") != null) {
                    final String[] tempSevArr = stmtFilter.get("severity").toString().split(",");
                    // Each severity is parsed as an int, one per placeholder written for the list.
                    for (final String elem : tempSevArr) {
                        pst.setInt(i++, Integer.parseInt(elem));
                    }
                }
                if (stmtFilter.get("category") != null) {
                    final String[] tempCatArr = stmtFilter.get("category").toString().split(",");
                    for (final String elem : tempCatArr) {
                        pst.setString(i++, elem);
                    }
                }
                if (stmtFilter.get("entity") != null) {
                    final String str = stmtFilter.get("entity").toString().replace("'", "\\'");
                    final String[] entity = str.split(",");
                    for (final String elem : entity) {
                        pst.setString(i++, elem);
                    }
                }
                if (stmtFilter.get("alarmCode") != null) {
                    final String str = stmtFilter.get("alarmCode").toString().replace("'", "\\'");
                    pst.setString(i++, str);
                }
                if (stmtFilter.get("eventType") != null) {
                    final String str = stmtFilter.get("eventType").toString().replace("'", "\\'");
                    pst.setString(i++, str);
                }
                if (stmtFilter.get("probeName") != null) {
                    pst.setString(i++, stmtFilter.get("probeName").toString());
                }
                if (stmtFilter.get("fromTime") != null) {
                    pst.setLong(i++, Long.parseLong(stmtFilter.get("fromTime").toString()));
                }
                if (stmtFilter.get("toTime") != null) {
                    pst.setLong(i++, Long.parseLong(stmtFilter.get("toTime").toString()));
                }
                // customCriteria takes two values when isPdNull is present, pollID with _Url and
                // urlName with _Poll, so pollID 12 and urlName shop give 12_Url and shop_Poll;
                // otherwise only the urlName value.
                if (stmtFilter.get("customCriteria") != null) {
                    if (stmtFilter.get("isPdNull") != null) {
                        pst.setString(i++, stmtFilter.get("pollID").toString() + "_Url");
                        pst.setString(i++, stmtFilter.get("urlName").toString() + "_Poll");
                    }
                    else {
                        pst.setString(i++, stmtFilter.get("urlName").toString() + "_Poll");
                    }
                }
                if (stmtFilter.get("customIPSLACriteria") != null) {
                    // monitorType icmp and ipslaProbeID 9 bind icmp_9%, a prefix match.
                    pst.setString(i++, stmtFilter.get("monitorType").toString() + "_" + stmtFilter.get("ipslaProbeID").toString() + "%");
                }
                if (stmtFilter.get("userID") != null) {
                    pst.setLong(i++, Long.parseLong(stmtFilter.get("userID").toString()));
                }
                if (stmtFilter.get("hideNotification") != null) {
                    final String hide = stmtFilter.get("hideNotification").toString().trim();
                    // hideNotification counts as true for true in any case or for 1; anything else
                    // binds false.
                    pst.setBoolean(i++, "true".equalsIgnoreCase(hide) || "1".equals(hide));
                }
                if (stmtFilter.get("nfaCollID") != null) {
                    pst.setString(i++, stmtFilter.get("nfaCollID").toString());
                }
            }
            // Rule values are bound after all filter values, matching where getAlarmFilterQuery
            // appended their conditions: status fields and alarmId as integers, PROBEDISPLAYNAME
            // as the exact text, and every other field wrapped in % for a contains match.
            if (json != null && json.length() != 0) {
                for (int j = 0; j < json.length(); ++j) {
                    final JSONObject obj = new JSONObject(String.valueOf(json.get(j)));
                    if (!obj.getString("field").equals("statusStr") && !obj.getString("field").equals("statusNum") && !obj.getString("field").equals("alarmId")) {
                        if (obj.getString("field").equalsIgnoreCase("PROBEDISPLAYNAME")) {
                            pst.setString(i++, obj.getString("data"));
                        }
                        else {
                            pst.setString(i++, "%" + obj.getString("data") + "%");
                        }
                    }
                    else {
                        pst.setInt(i++, Integer.parseInt(obj.getString("data")));
                    }
                }
            }
        }
        catch (JSONException jse) {
            jse.printStackTrace();
        }
    }
    
    /**
     * Adds lastNote, the first note or -1 when there are none, and totalNotes to each alarm map,
     * with one annotation lookup per alarm under the current API user name. The list must hold
     * HashMap entries, as getAlertDetails builds them.
     */
    private void getAnnotationCount(final List alarms) {
        for (int i = 0; i < alarms.size(); ++i) {
            final HashMap alarm = (HashMap)alarms.get(i);
            final String entity = (String)alarm.get("entity");
            final Vector ann = this.getAnnotation(APIUtil.getInstance().getUserName(), entity);
            if (ann == null || ann.size() == 0) {
                alarm.put("lastNote", -1);
                alarm.put("totalNotes", 0);
            }
            else {
                alarm.put("lastNote", ann.get(0));
                alarm.put("totalNotes", ann.size());
            }
        }
    }
    
    /**
     * Returns one page of alarms with counts for charts. getAlarmQuery fills toRet with page,
     * total, pageLength and records when a limit is given, and only the query for the requested
     * page runs, so page 3 runs the third query. The breakdowns and acknowledge counts cover all
     * matching alarms, not just the page.
     */
    public LinkedHashMap getAlertDetails(final Map<String, String> filters) {
        final LinkedHashMap toRet = new LinkedHashMap();
        ResultSet rs = null;
        PreparedStatement pst = null;
        Properties propObj = new Properties();
        final List alarmList = new ArrayList();
        final String alertType = filters.get("viewId");
        final String isSortByCat = filters.remove("sortByCategory");
        final String isNeedNote = filters.remove("isNotes");
        final List<String> queryList = this.getAlarmQuery(filters, toRet);
        int pageNumber = 1;
        // No page number means the first page.
        if (toRet.get("page") != null) {
            pageNumber = Integer.parseInt(toRet.get("page").toString());
        }
        for (int i = 0; i < queryList.size(); ++i) {
            final String query = queryList.get(i).toString();
            if (pageNumber - 1 == i) {
                final String qry = queryList.get(i).toString();
                try {
                    try {
                        pst = NmsUtil.relapi.getConnection().prepareStatement(qry);
                        this.getPrepareStatementForAlarmQuery(filters, pst);
                        rs = pst.executeQuery();
                        while (rs.next()) {
                            final String textStatus = SeverityInfo.getInstance().getName(rs.getInt(3));
                            final String entity = rs.getString(5);
                            final String who = rs.getString(7);
                            final String category = rs.getString(8);
                            final Map prop = new HashMap();
                            prop.put("displayName", rs.getString(1));
                            prop.put("message", rs.getString(2));
                            prop.put("statusNum", rs.getInt(3));
                            prop.put("statusStr", NmsUtil.GetString(textStatus));
                            prop.put("modTime", ReportUtil.getInstance().formatDefaultTime(rs.getLong(4)));
                            prop.put("entity", entity);
                            // For NetworkPath alarms deviceName is the managed object id of the
                            // source rather than its name.
                            if ("NetworkPath".equals(category)) {
                                prop.put("deviceName", MODBUtil.getInstance().getMoID(rs.getString(6)) + "");
                            }
                            else {
                                prop.put("deviceName", rs.getString(6));
                            }
                            prop.put("prettyTime", ReportUtil.formatPrettyTime(rs.getLong(4)));
                            prop.put("who", who);
                            prop.put("eventtype", rs.getString(10));
                            prop.put("category", NmsUtil.GetString(category));
                            // The Unacknowledge marker becomes the unassigned label under
                            // technician, while who keeps the raw value.
                            if (who.equals("Unacknowledge")) {
                                prop.put("technician", NmsUtil.GetString("webclient.admin.customgraphs.association.unassigned"));
                            }
                            else {
                                prop.put("technician", who);
                            }
                            if ("WebAlarms".equals(filters.get("viewId"))) {
                                prop.put("mute", rs.getBoolean(9));
                                prop.put("alarmId", rs.getInt(11));
                            }
                            else {
                                prop.put("alarmId", rs.getInt(9));
                            }
                            // the WebAlarms query has one more column (Alert.ID) before the probe and request ones
                            final int shift = "WebAlarms".equals(filters.get("viewId")) ? 1 : 0;
                            // So on a central server siteName and probeDisplayName are columns 11
                            // and 12, or 12 and 13 for WebAlarms, with a request id after them at
                            // 13 or 14; without probe columns the request id sits at 11 or 12.
                            if (NmsUtil.getServerRole() == 1) {
                                prop.put("siteName", rs.getString(11 + shift));
                                prop.put("probeDisplayName", rs.getString(12 + shift));
                            }
                            if (filters.get("sdpRequest") != null) {
                                if (NmsUtil.getServerRole() == 1) {
                                    prop.put("sdpRequestId", rs.getLong(13 + shift));
                                }
                                else {
                                    prop.put("sdpRequestId", rs.getLong(11 + shift));
                                }
                            }
                            alarmList.add(prop);
                            if ("true".equals(isSortByCat)) {
                                setSeverityVsCountMap(propObj, textStatus, category);
                            }
                            else {
                                setCategoryVsCountMap(propObj, textStatus, category);
                            }
                        }
                    }
                    catch (Exception e) {
                        // The failing SQL is logged before the trace, and the loop then moves on.
                        OpManagerLogger.printLog(4, qry);
                        e.printStackTrace();
                        try {
                            if (rs != null) {
                                rs.close();
                            }
                            if (pst != null) {
                                pst.close();
                            }
                        }
                        catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        continue;
                    }
                }
                finally {
                    try {
                        if (rs != null) {
                            rs.close();
                        }
                        if (pst != null) {
                            pst.close();
                        }
                    }
                    catch (Exception ex2) {
                        ex2.printStackTrace();
                    }
                }
                try {
                    if (rs != null) {
                        rs.close();
                    }
                    if (pst != null) {
                        pst.close();
                    }
                }
                catch (Exception ex3) {
                    ex3.printStackTrace();
                }
            }
        }
        // Notes are fetched only when isNotes was true, one lookup per alarm on the page.
        if ("true".equals(isNeedNote)) {
            this.getAnnotationCount(alarmList);
        }
        HashMap map = new LinkedHashMap();
        // Details maps each category to its severity counts, or each severity to its category
        // counts when sorting by category.
        map = getAlarmCountFilter(filters, "CATEGORY,SEVERITY", isSortByCat);
        toRet.put("Details", map);
        toRet.put("rows", alarmList);
        if ("true".equals(isSortByCat)) {
            // With sortByCategory true the category totals become a list of category, localised
            // title and value; otherwise severityVsCount maps severity names to totals.
            final HashMap categoryVsCount = getAlarmCountFilter(filters, "CATEGORY", isSortByCat);
            final Iterator categoryItr = categoryVsCount.keySet().iterator();
            final ArrayList catVsCntList = new ArrayList();
            while (categoryItr.hasNext()) {
                final String category2 = (String)categoryItr.next();
                final Properties tProp = new Properties();
                tProp.put("category", category2);
                tProp.put("title", NmsUtil.GetString(category2));
                tProp.put("value", categoryVsCount.get(category2));
                catVsCntList.add(tProp);
            }
            toRet.put("categoryVsCount", catVsCntList);
        }
        else {
            toRet.put("severityVsCount", getAlarmCountFilter(filters, "SEVERITY", isSortByCat));
        }
        // The acknowledge filter is dropped and its literal condition replaced with 1=1, so both
        // counts apply every other filter. That condition had no placeholder, so the bindings
        // still line up.
        filters.remove("isAcknowledge");
        filters.put("whereClause", filters.get("whereClause").replace(" Alert.WHO != 'Unacknowledge' ", " 1=1 ").replace(" Alert.WHO = 'Unacknowledge' ", " 1=1 "));
        final HashMap ackProp = this.getAckAndUnAcknowlegeCount(filters);
        toRet.put("Acknowledge", ackProp.get("Acknowledge"));
        toRet.put("Unacknowledge", ackProp.get("Unacknowledge"));
        // Only when NmsUtil.isOPM or NmsUtil.isOPMPLUS is set.
        if (NmsUtil.isOPM || NmsUtil.isOPMPLUS) {
            this.setAlarmPromo(toRet, alertType);
        }
        return toRet;
    }
    
    /**
     * Adds hint flags for the view: for ActiveAlarms or no view, whether any alert exists and
     * whether any notification profile not named like Workflow_ is associated; for TrapAlarms,
     * whether any alert has a Trap code. The two branches exclude each other, so at most one
     * result set is opened. Errors are printed and the flags are then left out.
     */
    public void setAlarmPromo(final LinkedHashMap toRet, final String viewID) {
        ResultSet rs = null;
        try {
            try {
                String query = "";
                if (viewID == null || viewID.equals("ActiveAlarms")) {
                    query = "SELECT (SELECT COUNT(*) FROM ALERT ) as C1,  (SELECT COUNT(*) from NotificationProfile NP INNER JOIN ProfileAssociation  PA ON NP.PROFILEID=PA.PROFILEID WHERE PROFILENAME NOT LIKE 'Workflow_') as C2";
                    boolean isAlarmPresent = false;
                    boolean isNotificationEnabled = false;
                    rs = APIDBUtil.getInstance().getResultSet(query);
                    int count = 0;
                    int countNotification = 0;
                    if (rs.next()) {
                        count = rs.getInt(1);
                        countNotification = rs.getInt(2);
                    }
                    if (count > 0) {
                        isAlarmPresent = true;
                    }
                    if (countNotification > 0) {
                        isNotificationEnabled = true;
                    }
                    toRet.put("alarmPresent", isAlarmPresent);
                    toRet.put("notificationEnabled", isNotificationEnabled);
                }
                if (viewID != null && viewID.equals("TrapAlarms")) {
                    query = "SELECT COUNT(*) from ALERT WHERE ALARMCODE LIKE 'Trap%'";
                    rs = APIDBUtil.getInstance().getResultSet(query);
                    int trapCount = 0;
                    if (rs.next()) {
                        trapCount = rs.getInt(1);
                    }
                    boolean isTrapConfigured = false;
                    if (trapCount > 0) {
                        isTrapConfigured = true;
                    }
                    toRet.put("isTrapConfigured", isTrapConfigured);
                }
            }
            finally {
                if (rs != null) {
                    try {
                        rs.close();
                    }
                    catch (final SQLException ex) {}
                }
            }
            if (rs != null) {
                try {
                    rs.close();
                }
                catch (final SQLException ex2) {}
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            if (rs != null) {
                try {
                    rs.close();
                }
                catch (final SQLException ex3) {}
            }
        }
    }
    
    /**
     * Counts acknowledged and unacknowledged alarms under filters' whereClause in one pass. SUM
     * over CASE yields NULL when nothing matches, which becomes 0; counts are returned as text.
     */
    public HashMap getAckAndUnAcknowlegeCount(final Map<String, String> filters) {
        final StringBuilder query = new StringBuilder("SELECT SUM(CASE WHEN WHO != 'Unacknowledge' THEN 1 END) , SUM(CASE WHEN WHO = 'Unacknowledge' THEN 1 END) FROM Alert");
        final String probeName = filters.get("probeName");
        // On a central server a probe name other than All Sites, a ProbeDetails reference in the
        // clause, or a customer id needs the customer join.
        if ((NmsUtil.getServerRole() == 1 && probeName != null && !"All Sites".equals(probeName)) || (filters.get("whereClause") != null && filters.get("whereClause").contains("ProbeDetails")) || filters.get("selCustomerID") != null) {
            query.append(this.getCustomerFilterQuery());
        }
        query.append(filters.get("whereClause"));
        final HashMap prop = new HashMap();
        ResultSet rs = null;
        PreparedStatement pst = null;
        try {
            try {
                pst = NmsUtil.relapi.getConnection().prepareStatement(query.toString());
                this.getPrepareStatementForAlarmQuery(filters, pst);
                rs = pst.executeQuery();
                while (rs.next()) {
                    final String ackCount = rs.getString(1);
                    prop.put("Acknowledge", (ackCount == null) ? "0" : ackCount);
                    final String unackCount = rs.getString(2);
                    prop.put("Unacknowledge", (unackCount == null) ? "0" : unackCount);
                }
            }
            catch (Exception ex) {
                OpManagerLogger.printErr(1, "OpManager API:: getAckAndUnAcknowlegeCount : " + query.toString(), ex);
            }
            finally {
                try {
                    if (rs != null) {
                        rs.close();
                    }
                    if (pst != null) {
                        pst.close();
                    }
                }
                catch (Exception ex2) {
                    ex2.printStackTrace();
                }
            }
            try {
                if (rs != null) {
                    rs.close();
                }
                if (pst != null) {
                    pst.close();
                }
            }
            catch (Exception ex3) {
                ex3.printStackTrace();
            }
        }
        finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (pst != null) {
                    pst.close();
                }
            }
            catch (Exception ex4) {
                ex4.printStackTrace();
            }
        }
        return prop;
    }
    
    /**
     * Counts matching alarms grouped by grpBy, which is written into SELECT, GROUP BY and ORDER
     * BY. For CATEGORY,SEVERITY the result nests per category a list of severity name, code and
     * value, or per severity name a list of category and value when isSortByCat is true; rows
     * (Router,1,4) and (Router,2,3) give Router two entries valued 4 and 3. A single column maps
     * name to count, with SEVERITY codes turned into names.
     */
    private HashMap getAlarmCountFilter(final Map filters, final String grpBy, final String isSortByCat) {
        final HashMap toRet = new HashMap();
        ResultSet rs = null;
        PreparedStatement pst = null;
        final StringBuilder sb = new StringBuilder("SELECT " + grpBy + ",COUNT(Alert.Entity) FROM Alert");
        try {
            try {
                final String probeName = (String)filters.get("probeName");
                if ((NmsUtil.getServerRole() == 1 && probeName != null && !"All Sites".equals(probeName)) || ((String)filters.get("whereClause")).contains("ProbeDetails") || filters.get("selCustomerID") != null) {
                    sb.append(this.getCustomerFilterQuery());
                }
                sb.append(filters.get("whereClause"));
                sb.append(" GROUP BY " + grpBy + " ORDER BY " + grpBy);
                pst = NmsUtil.relapi.getConnection().prepareStatement(sb.toString());
                this.getPrepareStatementForAlarmQuery(filters, pst);
                rs = pst.executeQuery();
                while (rs.next()) {
                    if ("CATEGORY,SEVERITY".equals(grpBy)) {
                        final String Category = rs.getString(1);
                        final int SeverityVal = rs.getInt(2);
                        final String Severity = SeverityInfo.getInstance().getName(rs.getInt(2));
                        final int val = rs.getInt(3);
                        if ("true".equals(isSortByCat)) {
                            ArrayList al = new ArrayList();
                            final Properties tProp = new Properties();
                            tProp.put("label", Category);
                            tProp.put("status", Category);
                            tProp.put("value", val);
                            if (toRet.containsKey(Severity)) {
                                al = (ArrayList)toRet.get(Severity);
                            }
                            al.add(tProp);
                            toRet.put(Severity, al);
                        }
                        else {
                            ArrayList al = new ArrayList();
                            final Properties tProp = new Properties();
                            tProp.put("label", Severity);
                            tProp.put("status", SeverityVal);
                            tProp.put("value", val);
                            if (toRet.containsKey(Category)) {
                                al = (ArrayList)toRet.get(Category);
                            }
                            al.add(tProp);
                            toRet.put(Category, al);
                        }
                    }
                    else {
                        String displayName = rs.getString(1);
                        if (grpBy.equals("SEVERITY")) {
                            displayName = SeverityInfo.getInstance().getName(rs.getInt(1));
                        }
                        toRet.put(displayName, rs.getInt(2));
                    }
                }
            }
            catch (Exception ex) {
                OpManagerLogger.printErr(1, "OpManager API:: getAlarmCountFilter: " + sb.toString(), ex);
            }
            finally {
                try {
                    if (rs != null) {
                        rs.close();
                    }
                    if (pst != null) {
                        pst.close();
                    }
                }
                catch (Exception ex2) {
                    ex2.printStackTrace();
                }
            }
            try {
                if (rs != null) {
                    rs.close();
                }
                if (pst != null) {
                    pst.close();
                }
            }
            catch (Exception ex3) {
                ex3.printStackTrace();
            }
        }
        finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (pst != null) {
                    pst.close();
                }
            }
            catch (Exception ex4) {
                ex4.printStackTrace();
            }
        }
        return toRet;
    }
    
    /**
     * Increments the count for severity inside the entry for category, creating the inner
     * Properties on first use. Calls with (Critical, Router) twice and (Trouble, Router) once
     * leave Router holding Critical 2 and Trouble 1. Counts are Integer values, and null keys
     * throw because Properties rejects them.
     */
    public void setCategoryVsCountMap(final Properties prop, final String currentSeverity, final String currentCategory) {
        if (prop.containsKey(currentCategory)) {
            final Properties temp = (Properties)prop.get(currentCategory);
            int tempCount = 1;
            if (temp.containsKey(currentSeverity)) {
                tempCount = (int)temp.get(currentSeverity) + 1;
            }
            temp.put(currentSeverity, tempCount);
            prop.put(currentCategory, temp);
        }
        else {
            final Properties temp = new Properties();
            temp.put(currentSeverity, 1);
            prop.put(currentCategory, temp);
        }
    }
    
    /**
     * Mirror of setCategoryVsCountMap with severity outside and category inside.
     */
    public void setSeverityVsCountMap(final Properties prop, final String currentSeverity, final String currentCategory) {
        if (prop.containsKey(currentSeverity)) {
            final Properties temp = (Properties)prop.get(currentSeverity);
            int tempCount = 1;
            if (temp.containsKey(currentCategory)) {
                tempCount = (int)temp.get(currentCategory) + 1;
            }
            temp.put(currentCategory, tempCount);
            prop.put(currentSeverity, temp);
        }
        else {
            final Properties temp = new Properties();
            temp.put(currentCategory, 1);
            prop.put(currentSeverity, temp);
        }
    }
    
    /**
     * Returns alarm rows as ordered maps. With pageNumber only that page's query runs; without it
     * all rows are gathered. No page details reach getAlarmQuery, so pages here are 5000 rows and
     * pageNumber 2 means rows 5001 to 10000. pageNumber is read before getAlarmQuery removes it
     * from filters.
     */
    public List getAlarms(final Map<String, String> filters) {
        ResultSet rs = null;
        PreparedStatement pst = null;
        final List alarmList = new ArrayList();
        final String reqGet = filters.get("pageNumber");
        final List<String> queryList = this.getAlarmQuery(filters);
        String query = "";
        int iteration = 0;
        for (int i = 0; i < queryList.size(); ++i) {
            try {
                try {
                    if (reqGet != null) {
                        if (i != Integer.parseInt(reqGet) - 1) {
                            continue;
                        }
                        query = queryList.get(i);
                        iteration = 1;
                    }
                    else {
                        query = queryList.get(i);
                    }
                    pst = NmsUtil.relapi.getConnection().prepareStatement(query);
                    this.getPrepareStatementForAlarmQuery(filters, pst);
                    rs = pst.executeQuery();
                    // WebAlarms rows: severity holds an image tag plus the localised name,
                    // category is always WebAlarm with the mapped category under coalesce, and
                    // mute and alarmId come from columns 9 and 11.
                    if (filters.get("viewId") != null && filters.get("viewId").equals("WebAlarms")) {
                        while (rs.next()) {
                            final Map prop = new LinkedHashMap();
                            prop.put("displayName", rs.getString(1));
                            prop.put("message", rs.getString(2));
                            final String status = "<img src='/images/devices/status" + rs.getInt(3) + ".gif'>&nbsp;" + NmsUtil.GetString(SeverityInfo.getInstance().getName(rs.getInt(3)));
                            prop.put("status", rs.getInt(3));
                            prop.put("severity", status);
                            prop.put("modTime", ReportUtil.getInstance().formatDefaultTime(rs.getLong(4)));
                            prop.put("modTimeLong", rs.getLong(4));
                            prop.put("entity", rs.getString(5));
                            prop.put("alarmId", rs.getString(11));
                            prop.put("deviceName", rs.getString(6));
                            final String who = rs.getString(7);
                            if (who.equals("Unacknowledge")) {
                                prop.put("who", NmsUtil.GetString("webclient.alert.unack"));
                            }
                            else {
                                prop.put("who", rs.getString(7));
                            }
                            prop.put("category", "WebAlarm");
                            prop.put("coalesce", NmsUtil.GetString(rs.getString(8)));
                            prop.put("mute", rs.getBoolean(9));
                            if (filters.get("sdpRequest") != null) {
                                if (NmsUtil.getServerRole() == 1) {
                                    prop.put("sdpRequestId", rs.getLong(14));
                                }
                                else {
                                    prop.put("sdpRequestId", rs.getLong(112));
                                }
                            }
                            alarmList.add(prop);
                        }
                    }
                    else {
                        while (rs.next()) {
                            final Map prop = new LinkedHashMap();
                            prop.put("displayName", rs.getString(1));
                            // Other views: the message is shortened by trimAlarmMessage, alarmId
                            // comes from column 9, and the severity appears as code, image text
                            // and localised name under several keys.
                            prop.put("message", OpManagerServerUtil.trimAlarmMessage(rs.getString(2)));
                            final String severityString = NmsUtil.GetString(SeverityInfo.getInstance().getName(rs.getInt(3)));
                            final String status = "<img src='/images/devices/status" + rs.getInt(3) + ".gif'>&nbsp;" + severityString;
                            prop.put("status", rs.getInt(3));
                            prop.put("severity", status);
                            prop.put("severityString", severityString);
                            prop.put("numericSeverity", rs.getInt(3));
                            prop.put("modTime", ReportUtil.getInstance().formatDefaultTime(rs.getLong(4)));
                            prop.put("modTimeLong", rs.getLong(4));
                            prop.put("entity", rs.getString(5));
                            prop.put("alarmId", rs.getString(9));
                            prop.put("deviceName", rs.getString(6));
                            String who = rs.getString(7);
                            if (who.equals("Unacknowledge")) {
                                who = NmsUtil.GetString("webclient.admin.customgraphs.association.unassigned");
                            }
                            prop.put("who", who);
                            prop.put("category", NmsUtil.GetString(rs.getString(8)));
                            // NFA Traffic alarms also get the graph type for their entity.
                            if ("NFA Traffic".equalsIgnoreCase(rs.getString(8))) {
                                final String graphType = ApiDBUtil.getInstance().getGraphType(rs.getString(5));
                                prop.put("graphType", graphType);
                            }
                            prop.put("statusNum", rs.getInt(3));
                            prop.put("statusStr", severityString);
                            // The request id column is 13 on a central server, after the two probe
                            // columns, and 11 otherwise.
                            if (filters.get("sdpRequest") != null) {
                                if (NmsUtil.getServerRole() == 1) {
                                    prop.put("sdpRequestId", rs.getLong(13));
                                }
                                else {
                                    prop.put("sdpRequestId", rs.getLong(11));
                                }
                            }
                            alarmList.add(prop);
                        }
                    }
                    switch (iteration) {
                        case 0: {
                            continue;
                        }
                        default: {
                            continue;
                        }
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                    try {
                        if (rs != null) {
                            rs.close();
                        }
                        if (pst != null) {
                            pst.close();
                        }
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    continue;
                }
            }
            finally {
                try {
                    if (rs != null) {
                        rs.close();
                    }
                    if (pst != null) {
                        pst.close();
                    }
                }
                catch (Exception ex2) {
                    ex2.printStackTrace();
                }
            }
        }
        return alarmList;
    }
    
    /**
     * Builds one time series per plugin event type, x being the second and y the event count.
     * Every series is padded with y 0 at each time seen in any series, so all share the same x
     * values: A with (t1,3) and B with (t2,5) become A (t1,3),(t2,0) and B (t1,0),(t2,5). TreeMap
     * keeps x ascending. Query errors propagate after the result set is closed.
     */
    public Map<String, Collection<Properties>> getPluginEventCount(final Map<String, String> filters) throws Exception {
        final Map<String, Map<Long, Properties>> pluginEventMap = new HashMap<String, Map<Long, Properties>>();
        ResultSet rs = null;
        final HashSet<Long> keySet = new HashSet<Long>();
        final List<String> queryList = this.getPluginEventQuery(filters);
        String eventtype = null;
        for (final String sQuery : queryList) {
            try {
                rs = NmsUtil.relapi.query(sQuery);
                // relapi.query may give no result set, and that query is then skipped.
                if (rs == null) {
                    continue;
                }
                while (rs.next()) {
                    final Properties prop = new Properties();
                    final Long time = rs.getLong(1);
                    // keySet gathers every time from every event type for the padding step.
                    keySet.add(time);
                    prop.put("x", time);
                    prop.put("y", rs.getInt(2));
                    eventtype = rs.getString(3);
                    Map<Long, Properties> pluginDataMap = pluginEventMap.get(eventtype);
                    if (pluginDataMap == null) {
                        pluginEventMap.put(eventtype, pluginDataMap = new TreeMap<Long, Properties>());
                    }
                    pluginDataMap.put(time, prop);
                }
            }
            finally {
                if (rs != null) {
                    try {
                        rs.close();
                    }
                    catch (SQLException ex) {}
                }
            }
        }
        final Map<String, Collection<Properties>> toRet = new HashMap<String, Collection<Properties>>();
        for (final Map.Entry<String, Map<Long, Properties>> entry : pluginEventMap.entrySet()) {
            final HashSet<Long> copyKeySet = (HashSet<Long>)keySet.clone();
            final Map<Long, Properties> plugInMap = entry.getValue();
            for (final Long timeVal : copyKeySet) {
                Properties newProp;
                if ((newProp = plugInMap.get(timeVal)) == null) {
                    newProp = new Properties();
                    newProp.put("x", timeVal);
                    newProp.put("y", 0);
                    plugInMap.put(timeVal, newProp);
                }
            }
            toRet.put(entry.getKey(), plugInMap.values());
        }
        // With no events at all, installed plugins get no zero series either.
        if (toRet.isEmpty()) {
            return toRet;
        }
        // Installed plugins whose event type had no events get an all-zero series over the same
        // times.
        final Map<Integer, Properties> installedPluginMap = OpManagerUtil.getInstance().getPluginDataMap();
        for (final Map.Entry<Integer, Properties> instPluginEntry : installedPluginMap.entrySet()) {
            final String eventType = instPluginEntry.getValue().getProperty("eventType");
            if (pluginEventMap.get(eventType) == null) {
                final Map plugInMap = new TreeMap();
                for (final Long timeVal2 : keySet) {
                    final Properties newProp2 = new Properties();
                    newProp2.put("x", timeVal2);
                    newProp2.put("y", 0);
                    plugInMap.put(timeVal2, newProp2);
                }
                toRet.put(eventType, plugInMap.values());
            }
        }
        return toRet;
    }
    
    /**
     * Builds one SQL text counting events per second and event type across every event table
     * covering fromTime to toTime, joined with UNION ALL. fromTime and toTime must be present as
     * numbers. If no table covers the range, the query stays null and the list holds that null.
     */
    private List<String> getPluginEventQuery(final Map<String, String> filters) {
        final List<String> queryList = new ArrayList<String>();
        this.getWhereClause(filters);
        String query = null;
        final String db = PureServerUtils.getDatabaseName();
        final Long fromTime = new Long(filters.get("fromTime"));
        final Long toTime = new Long(filters.get("toTime"));
        final List eventTables = DynamicTableHandler.getInstance().getTables("Event", (long)fromTime, (long)toTime);
        final Iterator itr = eventTables.iterator();
        if (itr.hasNext()) {
            final String eventTable = itr.next().toString();
            // Each dialect turns TTIME milliseconds into whole epoch seconds, so TTIME 5500 falls
            // into second 5. Only the four listed event types are counted, and rows with SEVERITY
            // 5 are excluded.
            if (db.equals("MSSQL")) {
                query = "SELECT DATEDIFF(s,'1970-01-01 00:00:00.000',DATEADD(s,TTIME/1000,'01-01-1970 00:00:00.000')), count(ID), EVENTTYPE FROM " + eventTable + " WHERE EVENTTYPE IN ('Applications_Alarm', 'IPAM_PLUGIN','NCM_EVENT','NFA_TRAFFIC') AND TTIME BETWEEN " + fromTime + " AND " + toTime + " AND SEVERITY != 5 GROUP BY DATEDIFF(s,'1970-01-01 00:00:00.000',DATEADD(s,TTIME/1000,'01-01-1970 00:00:00.000')),EVENTTYPE";
            }
            else if (db.equals("MYSQL")) {
                query = "SELECT UNIX_TIMESTAMP(FROM_UNIXTIME(TTIME/1000)), count(ID), EVENTTYPE FROM " + eventTable + " WHERE EVENTTYPE IN ('Applications_Alarm', 'IPAM_PLUGIN','NCM_EVENT','NFA_TRAFFIC') AND TTIME BETWEEN " + fromTime + " AND " + toTime + " AND SEVERITY != 5 GROUP BY UNIX_TIMESTAMP(FROM_UNIXTIME(TTIME/1000)),EVENTTYPE";
            }
            else {
                query = "(SELECT extract(epoch from (date_trunc('seconds', to_timestamp(TTIME/1000)))), count(ID), EVENTTYPE FROM " + eventTable + " WHERE EVENTTYPE IN ('Applications_Alarm', 'IPAM_PLUGIN','NCM_EVENT','NFA_TRAFFIC') AND TTIME BETWEEN " + fromTime + " AND " + toTime + " AND SEVERITY != 5 GROUP BY EVENTTYPE,date_trunc('seconds', to_timestamp(TTIME/1000)) ORDER BY date_trunc('seconds', to_timestamp(TTIME/1000)))";
            }
        }
        // Each further table is appended as a parenthesised UNION ALL part with the same filters.
        while (itr.hasNext()) {
            final String eventTable = itr.next().toString();
            if (db.equals("MSSQL")) {
                query += " UNION ALL (SELECT DATEDIFF(s,'1970-01-01 00:00:00.000',DATEADD(s,TTIME/1000,'01-01-1970 00:00:00.000')), count(ID), EVENTTYPE FROM " + eventTable + " WHERE EVENTTYPE IN ('Applications_Alarm', 'IPAM_PLUGIN','NCM_EVENT','NFA_TRAFFIC') AND TTIME BETWEEN " + fromTime + " AND " + toTime + " AND SEVERITY != 5 GROUP BY DATEDIFF(s,'1970-01-01 00:00:00.000',DATEADD(s,TTIME/1000,'01-01-1970 00:00:00.000')),EVENTTYPE)";
            }
            else if (db.equals("MYSQL")) {
                query += " UNION ALL (SELECT UNIX_TIMESTAMP(FROM_UNIXTIME(TTIME/1000)), count(ID), EVENTTYPE FROM " + eventTable + " WHERE EVENTTYPE IN ('Applications_Alarm', 'IPAM_PLUGIN','NCM_EVENT','NFA_TRAFFIC') AND TTIME BETWEEN " + fromTime + " AND " + toTime + " AND SEVERITY != 5 GROUP BY UNIX_TIMESTAMP(FROM_UNIXTIME(TTIME/1000)),EVENTTYPE)";
            }
            else {
                query += " UNION ALL (SELECT extract(epoch from (date_trunc('seconds', to_timestamp(TTIME/1000)))), count(ID), EVENTTYPE FROM " + eventTable + " WHERE EVENTTYPE IN ('Applications_Alarm', 'IPAM_PLUGIN','NCM_EVENT','NFA_TRAFFIC') AND TTIME BETWEEN " + fromTime + " AND " + toTime + " AND SEVERITY != 5 GROUP BY EVENTTYPE,date_trunc('seconds', to_timestamp(TTIME/1000)) ORDER BY date_trunc('seconds', to_timestamp(TTIME/1000)))";
            }
        }
        queryList.add(query);
        return queryList;
    }
    
    /**
     * Applies alarm changes sent from another server, one entity at a time: the alert is checked
     * out, changed only if the sent modification time allows, audited, and unlocked in finally.
     * operation 37 clears, 38 deletes, 39 acknowledges and 40 unacknowledges, as their audit keys
     * show. Entities that cannot be checked out are logged and skipped.
     */
    public void updateNfaAlarms(final String userName, final String[] entityArr, final int operation, final HashMap modTimeMap, final String who, final String notes, final String clientAddress, final long modiTime) {
        final Map auditOperations = OpManagerServerUtil.auditOperations;
        final AlertAPI api = (AlertAPI)NmsUtil.getAPI("AlertAPI");
        Alert alert = null;
        for (final String entity : entityArr) {
            try {
                alert = api.checkOutIfAvailable(entity);
            }
            catch (Exception ex) {
                Logger.getLogger(NFAEEUtil.class.getName()).log(Level.INFO, "Unable to checkout alert whose entity is " + entity, ex);
                try {
                    if (alert != null) {
                        api.unlock(alert);
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (alert != null) {
                final Properties auditProps = new Properties();
                String errMsg = null;
                String errMsgForAudit = null;
                auditProps.put("TIME", String.valueOf(System.currentTimeMillis()));
                auditProps.put("MOID", String.valueOf(-1L));
                auditProps.put("LEVEL", 3);
                auditProps.put("USERNAME", userName);
                auditProps.put("CLIENTADDRESS", clientAddress);
                try {
                    try {
                        switch (operation) {
                            case 37: {
                                auditProps.put("OPERATIONID", String.valueOf(((Long)auditOperations.get("webclient.audit.clearalert")).longValue()));
                                // Clear proceeds only when a time was sent for this entity and it
                                // is later than the stored one: with stored 1000, sent 1200 clears
                                // and sent 1000 does nothing.
                                if (!modTimeMap.containsKey(entity) || Long.valueOf((String)modTimeMap.get(entity)) <= alert.getModTime()) {
                                    break;
                                }
                                errMsg = "Error when clear operation from central server/collector server for the entity : {0} by {1} ";
                                errMsgForAudit = "webclient.audit.alarm.clear.status.failure";
                                EventMgr.getFaultMgr().clearAlert(alert, true, userName);
                                auditProps.put("DESCRIPTION", entity + " " + NmsUtil.GetString("webclient.fault.alarm.clear.status.success"));
                                AuditUtil.getInstance().auditEntry(auditProps);
                                break;
                            }
                            case 38: {
                                auditProps.put("OPERATIONID", String.valueOf(((Long)auditOperations.get("webclient.audit.deletealert")).longValue()));
                                // Delete uses the single time modiTime instead of the map; -1,
                                // meaning none was sent, or a time not later than the stored one
                                // skips it.
                                if (modiTime == -1L || modiTime <= alert.getModTime()) {
                                    break;
                                }
                                errMsg = "Error when delete operation from central server/collector server for the entity : {0} by {1} ";
                                errMsgForAudit = "webclient.audit.alarm.delete.status.failure";
                                EventMgr.getFaultMgr().deleteAlert(alert, userName, true);
                                auditProps.put("DESCRIPTION", entity + " " + NmsUtil.GetString("webclient.fault.alarm.delete.status.success"));
                                AuditUtil.getInstance().auditEntry(auditProps);
                                break;
                            }
                            case 39: {
                                auditProps.put("OPERATIONID", String.valueOf(((Long)auditOperations.get("webclient.audit.acknowledge")).longValue()));
                                // Acknowledge proceeds only when the sent time equals the stored
                                // time exactly, so a change made after the sender's copy blocks
                                // it.
                                if (!modTimeMap.containsKey(entity) || Long.valueOf((String)modTimeMap.get(entity)).longValue() != alert.getModTime()) {
                                    break;
                                }
                                errMsg = "Error when processing pickup alert operation from central server/collector server for the entity : {0} by {1} ";
                                errMsgForAudit = "webclient.audit.alarm.acknowledge.status.failure";
                                alert.setWho(who);
                                // The change is saved through the fault manager as Nocuser.
                                EventMgr.getFaultMgr().updateAlert(alert, "Nocuser", true, false);
                                auditProps.put("DESCRIPTION", entity + " " + NmsUtil.GetString("webclient.fault.alarm.acknowledge.status.success"));
                                AuditUtil.getInstance().auditEntry(auditProps);
                                break;
                            }
                            case 40: {
                                auditProps.put("OPERATIONID", String.valueOf(((Long)auditOperations.get("webclient.audit.unacknowledge")).longValue()));
                                if (!modTimeMap.containsKey(entity) || Long.valueOf((String)modTimeMap.get(entity)).longValue() != alert.getModTime()) {
                                    break;
                                }
                                errMsg = "Error when processing unpick alert operation from central server/collector server for the entity : {0} by {1} ";
                                errMsgForAudit = "webclient.audit.alarm.unacknowledge.status.failure";
                                alert.setWho("Unacknowledge");
                                EventMgr.getFaultMgr().updateAlert(alert, "Nocuser", true, false);
                                auditProps.put("DESCRIPTION", entity + " " + NmsUtil.GetString("webclient.fault.alarm.unacknowledge.status.success"));
                                AuditUtil.getInstance().auditEntry(auditProps);
                                break;
                            }
                        }
                    }
                    catch (Exception e2) {
                        // errMsg and errMsgForAudit are set just before the action, so the failure
                        // log and the audit description name the operation that failed.
                        Logger.getLogger(NFAEEUtil.class.getName()).log(Level.INFO, MessageFormat.format(errMsg, entity, userName), e2);
                        auditProps.put("DESCRIPTION", NmsUtil.GetString(errMsgForAudit) + " - " + entity);
                        AuditUtil.getInstance().auditEntry(auditProps);
                    }
                }
                finally {
                    try {
                        api.unlock(alert);
                    }
                    catch (Exception ex2) {
                        ex2.printStackTrace();
                    }
                }
            }
        }
    }
    
    /**
     * Parses a forwarded alarm request and passes it to updateNfaAlarms. userName,
     * NOC_CLIENTADDRESS, operation and who are required, plus at least one of modTime or notes; a
     * missing one is logged and the request dropped. The user is recorded as NOC\ followed by the
     * given name. entity is a comma list and must be present.
     */
    public void cstocollUpdater(final APIRequestParams apiParams, final HttpServletRequest requestd, final HttpServletResponse responsed) {
        if (requestd.getParameter("userName") == null || "".equalsIgnoreCase(requestd.getParameter("userName"))) {
            Logger.getLogger(NFAEEUtil.class.getName()).log(Level.INFO, "Error When processing alarm : Parameter [ userName ] is empty \null]");
            return;
        }
        if (requestd.getParameter("NOC_CLIENTADDRESS") == null || "".equalsIgnoreCase(requestd.getParameter("NOC_CLIENTADDRESS"))) {
            Logger.getLogger(NFAEEUtil.class.getName()).log(Level.INFO, "Error When processing alarm : Parameter [ NOC_CLIENTADDRESS ] is empty \null]");
            return;
        }
        if (requestd.getParameter("operation") == null) {
            Logger.getLogger(NFAEEUtil.class.getName()).log(Level.INFO, "Error When processing alarm : Parameter [ operation ] is empty \null]");
            return;
        }
        if (requestd.getParameter("modTime") == null && requestd.getParameter("notes") == null) {
            Logger.getLogger(NFAEEUtil.class.getName()).log(Level.INFO, "Error When processing alarm : Parameter [ modTime ] is empty \null]");
            return;
        }
        final String userName = "NOC\\" + requestd.getParameter("userName");
        final String[] entityArr = requestd.getParameter("entity").split(",");
        final int operation = Integer.parseInt(requestd.getParameter("operation"));
        String modTime = null;
        long modiTime = -1L;
        final HashMap map = new HashMap();
        // For delete, modTime is a single number; for the other operations it is a comma list of
        // entity and time pairs, such as E1 1000,E2 2000, parsed into map. A request with notes
        // but no modTime passes the checks above yet meets no guard in updateNfaAlarms, so nothing
        // changes.
        if (requestd.getParameter("modTime") != null && !"".equalsIgnoreCase(requestd.getParameter("modTime"))) {
            modTime = requestd.getParameter("modTime");
            if (38 != operation) {
                getModTime(modTime, map);
            }
            else {
                modiTime = Long.parseLong(modTime);
            }
        }
        if (requestd.getParameter("who") == null || "".equalsIgnoreCase(requestd.getParameter("who"))) {
            Logger.getLogger(NFAEEUtil.class.getName()).log(Level.INFO, "Error When processing alarm : Parameter [ who ] is empty \null]");
            return;
        }
        final String who = requestd.getParameter("who");
        String notes = null;
        if (requestd.getParameter("notes") != null && !"".equalsIgnoreCase(requestd.getParameter("notes"))) {
            notes = requestd.getParameter("notes");
        }
        final String clientAddress = requestd.getParameter("NOC_CLIENTADDRESS");
        this.updateNfaAlarms(userName, entityArr, operation, map, who, notes, clientAddress, modiTime);
    }
    
    public String isNfaAlarm(final String entity) {
        return this.isNfaAlarm(entity, false);
    }
    
    /**
     * Returns the entities from the comma list that have an Alert row with EVENTTYPE NFA_TRAFFIC,
     * comma-joined, or null when none do. With needModTime each entity is followed by a space and
     * its MODTIME, giving E1 1000,E2 2000, the form getModTime(String, HashMap) parses.
     */
    public String isNfaAlarm(final String entity, final boolean needModTime) {
        final StringBuilder entityArr = new StringBuilder();
        final SelectQuery sq = new SelectQueryImpl(new Table("Alert"));
        sq.addSelectColumn(new Column("Alert", "*"));
        final Criteria crit = new Criteria(new Column("Alert", "ENTITY"), entity.split(","), QueryConstants.IN);
        sq.setCriteria(crit.and(new Criteria(new Column("Alert", "EVENTTYPE"), "NFA_TRAFFIC", QueryConstants.EQUAL)));
        try {
            final DataObject dObj = DataAccess.get(sq);
            final Iterator itr = dObj.getRows("Alert");
            while (itr.hasNext()) {
                final Row row = (Row)itr.next();
                entityArr.append((String)row.get("ENTITY"));
                if (needModTime) {
                    entityArr.append(" ").append((Long)row.get("MODTIME"));
                }
                entityArr.append(",");
            }
        }
        catch (DataAccessException e) {
            e.printStackTrace();
        }
        // The trailing comma is cut off; an empty builder gives null.
        return entityArr.toString().isEmpty() ? null : entityArr.substring(0, entityArr.length() - 1);
    }
    
    /**
     * Returns the last underscore-separated part of the entity, or null when that part is -1.
     * a_b_7 gives 7, and an entity without underscores is returned whole.
     */
    public String getNfaCollectorID(final String entity) {
        final String[] arry = entity.split("_");
        if (arry != null && arry.length > 0) {
            final String collVal = arry[arry.length - 1];
            if (collVal != null && !"-1".equalsIgnoreCase(collVal)) {
                Logger.getLogger(NFAEEUtil.class.getName()).log(Level.FINER, "CS to case Alarm coll ID " + collVal);
                return collVal;
            }
        }
        return null;
    }
    
    /**
     * Entity and modification time pairs for the NFA alarms among the given entities.
     */
    public String getModTime(final String entity) {
        return this.isNfaAlarm(entity, true);
    }
    
    // Parses comma separated "entity modTime" pairs into the map.
    public void getModTime(final String modTimeDetails, final HashMap map) {
        // Each pair must contain a space or the second index throws; a later pair for the same
        // entity replaces the earlier one.
        final String[] modTimeArr = modTimeDetails.split(",");
        for (final String modTime : modTimeArr) {
            final String[] entity = modTime.split(" ");
            map.put(entity[0], entity[1]);
        }
    }
    
    /**
     * Returns the alarm's source device, the entity itself for Probe or OpManager category alarms,
     * or null when no alarm exists or the lookup fails.
     */
    public String getDeviceNameForEntity(final String entity) {
        String moName = null;
        try {
            final Criteria getObjectCriteria = new Criteria(new Column("Alert", "ENTITY"), entity, QueryConstants.EQUAL);
            final DataObject alertObj = DataAccess.get("Alert", getObjectCriteria);
            if (!alertObj.isEmpty()) {
                final Row r = alertObj.getFirstRow("Alert");
                final String category = (String)r.get("CATEGORY");
                if ("Probe".equals(category) || "OpManager".equals(category)) {
                    return entity;
                }
                moName = (String)r.get("SOURCE");
            }
        }
        catch (DataAccessException e) {
            Logger.getLogger(AlarmApiUtil.class.getName()).log(Level.INFO, "Exception occured while fetching devicename", e);
        }
        return moName;
    }
    
    /**
     * Reads SITEID of the managed object behind the alarm's source through a left join; returns 0
     * when the alarm does not exist or the query fails.
     */
    public Long getSiteIDForEntity(final String entity) {
        long siteID = 0L;
        try {
            final SelectQuery selQ = new SelectQueryImpl(new Table("Alert"));
            selQ.addSelectColumn(new Column("Alert", "*"));
            selQ.addSelectColumn(new Column("ManagedObject", "*"));
            selQ.addJoin(new Join("Alert", "ManagedObject", new String[] { "SOURCE" }, new String[] { "NAME" }, Join.LEFT_JOIN));
            final Criteria getObjectCriteria = new Criteria(new Column("Alert", "ENTITY"), entity, QueryConstants.EQUAL);
            selQ.setCriteria(getObjectCriteria);
            final DataObject alertObj = DataAccess.get(selQ);
            if (!alertObj.isEmpty()) {
                final Row r = alertObj.getFirstRow("ManagedObject");
                siteID = (Long)r.get("SITEID");
            }
        }
        catch (DataAccessException e) {
            Logger.getLogger(AlarmApiUtil.class.getName()).log(Level.INFO, "Exception occured while fetching devicename", e);
        }
        return siteID;
    }
    
    /**
     * Filter for the Alert table and the thread's user.
     */
    public String getProductFilterAlertQuery() {
        return this.getProductFilterAlertQuery("Alert");
    }
    
    /**
     * Filter for the given table name and the thread's user.
     */
    public String getProductFilterAlertQuery(final String schema) {
        return this.getProductFilterAlertQuery(schema, null);
    }
    
    /**
     * Returns a parenthesised condition limiting alarms to what the user's modules and rights
     * allow, written against the given schema name, or an empty string for no limit. Without
     * userId the user comes from APIThreadLocal; no thread context, a super admin, or any
     * exception means no limit.
     */
    public String getProductFilterAlertQuery(String schema, Long userId) {
        try {
            if (userId == null) {
                if (APIThreadLocal.get() == null) {
                    return "";
                }
                if (((Properties)APIThreadLocal.get()).isEmpty()) {
                    return "";
                }
                final String stringUserId = ((Properties)APIThreadLocal.get()).getProperty("USERID");
                userId = Long.parseLong(stringUserId);
            }
            if (ITOMAAAUtil.isSuperAdmin(userId)) {
                return "";
            }
            final Set<Integer> enabledModules = OpManagerServerUtil.getEnabledModuleIds(userId);
            String conditonConnector = "";
            String opmAlarmsString = "";
            StringBuilder query = new StringBuilder(" (");
            // Each enabled module adds its alarm clause joined with OR, and a module whose clause
            // comes back empty adds nothing. Module ids follow getProductIDForAlarmCode: 1 for
            // other codes, 2 NFA, 3 FWA, 4 NCM, 8 APM. With only module 1 enabled the result is
            // the getOPMAlarmsQuery text wrapped in two pairs of parentheses.
            if (NmsUtil.isOPM || NmsUtil.isOPMPLUS) {
                for (final int productID : enabledModules) {
                    switch (productID) {
                        case 4: {
                            opmAlarmsString = this.getNCMAlarmsQuery(schema, userId).toString();
                            if (!opmAlarmsString.trim().equals("")) {
                                query.append(conditonConnector).append(" (");
                                query.append(opmAlarmsString);
                                query.append(" ) ");
                                conditonConnector = " OR ";
                                continue;
                            }
                            continue;
                        }
                        case 2: {
                            opmAlarmsString = this.getNFAAlarmsQuery(schema).toString();
                            if (!opmAlarmsString.trim().equals("")) {
                                query.append(conditonConnector).append(" (");
                                query.append(opmAlarmsString);
                                query.append(" ) ");
                                conditonConnector = " OR ";
                                continue;
                            }
                            continue;
                        }
                        case 8: {
                            opmAlarmsString = this.getAPMAlarmsQuery(schema, userId).toString();
                            if (!opmAlarmsString.trim().equals("")) {
                                query.append(conditonConnector).append(" (");
                                query.append(opmAlarmsString);
                                query.append(" ) ");
                                conditonConnector = " OR ";
                                continue;
                            }
                            continue;
                        }
                        case 1: {
                            query.append(conditonConnector).append(" (");
                            query.append(this.getOPMAlarmsQuery(schema));
                            query.append(" ) ");
                            conditonConnector = " OR ";
                            continue;
                        }
                        case 3: {
                            opmAlarmsString = this.getFWAAlarmsQuery(schema).toString();
                            if (!opmAlarmsString.trim().equals("")) {
                                query.append(conditonConnector).append(" (");
                                query.append(opmAlarmsString);
                                query.append(" ) ");
                                conditonConnector = " OR ";
                                continue;
                            }
                            continue;
                        }
                    }
                }
                // No module added anything, so LIKE '%%', which matches every string, is negated
                // and hides every alarm that has a code.
                if (query.toString().equals(" (")) {
                    query.append(" ").append(schema).append(".ALARMCODE NOT LIKE '%%' ");
                }
            }
            else if (NmsUtil.isNetFlow || NmsUtil.isNetFlowDE) {
                // NetFlow: NCM codes are hidden when the user may not see that module, and
                // non-admins are limited to their device list. If neither applies the query stays
                // empty and no limit is returned.
                if (NmsUtil.isNetFlow) {
                    final boolean isUserNCMVisible = UserUtil.getInstance().isModuleVisible("isNCMVisible");
                    if (!isUserNCMVisible) {
                        query.append(" ").append(schema).append(".ALARMCODE NOT LIKE 'NCM%' ");
                        conditonConnector = " AND ";
                    }
                }
                if (!ITOMAAAUtil.checkUserPermission("adminAccess")) {
                    if ("POSTGRESQL".equals(PureServerUtils.getDatabaseName())) {
                        query.append(conditonConnector).append(" ").append(schema).append(".SOURCE in (").append(ApiDBUtil.getInstance().getDevListForAlert()).append(")");
                    }
                    else {
                        query.append(conditonConnector).append(" ").append(schema).append(".SOURCE in (").append(ApiDBUtil.getInstance().getDevListForAlert()).append(")");
                    }
                }
            }
            else if (NmsUtil.isNCM || NmsUtil.isNCMEE) {
                // NCM editions: users who are not admin on the server are limited to sources
                // allowed for alarms; if that lookup throws, no limit is added.
                if (!NCMUserMgmtUtil.getInstance().isAdminServer(APIUtil.getInstance().getLoginId())) {
                    try {
                        final String ads = RESTApiQueryUtil.getInstance().getAllowedSourcesForAlarms(null);
                        query.append(" ").append(schema).append(".SOURCE in (").append(ads).append(")");
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            else if (NmsUtil.isFWA && !ITOMAAAUtil.checkUserPermission("adminAccess")) {
                // FWA editions: non-admin users see only alarm codes made of FWA_ and one of their
                // profile names, so profiles a and b give ALARMCODE in ('FWA_a','FWA_b').
                final List oprProfile = FwaAlertUtil.getInstance().getUserProfile(((Properties)APIThreadLocal.get()).getProperty("USERID"));
                oprProfile.replaceAll(p -> "FWA_" + p);
                query.append(" ").append(schema).append(".ALARMCODE in ('").append(String.join("','", oprProfile)).append("')");
            }
            // The parenthesis opened at the start is closed only when something was added;
            // otherwise the result is empty.
            if (!query.toString().equals(" (")) {
                query.append(" ) ");
            }
            else {
                query = new StringBuilder("");
            }
            return new String(query);
        }
        catch (Exception e2) {
            e2.printStackTrace();
            return "";
        }
    }
    
    /**
     * Condition for alarms outside the NFA, NCM, FWA and APM code prefixes. When the API call has
     * a user name, the source must be a member of a group in one of that login's business views,
     * with quotes in the name doubled for the literal. Otherwise, for an interface group user, the
     * alarm's interface or its source must pass GroupUserUtil's filters.
     */
    public StringBuilder getOPMAlarmsQuery(final String schemaName) {
        final Long intfGrpLoginID = GroupUserUtil.getInstance().getIntfGroupUserLoginID();
        final StringBuilder opmAlarms = new StringBuilder("");
        opmAlarms.append(" ").append(schemaName).append(".ALARMCODE NOT LIKE 'NFA_%' AND").append(" ").append(schemaName).append(".ALARMCODE NOT LIKE 'NCM_%' AND").append(" ").append(schemaName).append(".ALARMCODE NOT LIKE 'FWA_%' AND").append(" ").append(schemaName).append(".ALARMCODE NOT LIKE 'APM_%'");
        if (APIUtil.getInstance().getUserName() != null) {
            opmAlarms.append(" AND ").append(" ").append(schemaName).append(".SOURCE IN ( Select GroupTable.MEMBERNAME from GroupTable inner join BusinessViewDetails on GroupTable.NAME=BusinessViewDetails.GROUPNAME inner join USERTOBUSINESSVIEWMAPPINGS on BusinessViewDetails.ID=USERTOBUSINESSVIEWMAPPINGS.BV_ID inner join AaaLogin on AaaLogin.LOGIN_ID=USERTOBUSINESSVIEWMAPPINGS.LOGIN_ID and AaaLogin.NAME='" + APIUtil.getInstance().getUserName().replace("'", "''") + "' )");
        }
        else if (intfGrpLoginID != null) {
            opmAlarms.append(" AND ").append(schemaName).append(".ENTITY in (select INTFALERT.ENTITY from (select ENTITY,case when EVENTTYPE IN ('IF_BANDWIDTH_EXCEEDED','IF_BANDWIDTH_EXCEEDED_CLEAR') then ");
            // PostgreSQL derives the interface name from the entity: the text after
            // IF_BANDWIDTH_EXCEEDED_ for bandwidth events, the text before _Poll for interface up
            // or down, and otherwise the name of the interface whose MOID is the third underscore
            // field.
            if ("POSTGRESQL".equals(PureServerUtils.getDatabaseName())) {
                opmAlarms.append("split_part(ENTITY,'IF_BANDWIDTH_EXCEEDED_',2) when EVENTTYPE in ('Interface Up','Interface Down') then split_part(ENTITY,'_Poll',1) else (select NAME from ManagedObject where TYPE = 'Interface' and MOID = cast(split_part(ENTITY,'_',3) as bigint)) end as INTFMONAME from Alert where EVENTTYPE in ('Interface Up','Interface Down', 'IF_BANDWIDTH_EXCEEDED','IF_BANDWIDTH_EXCEEDED_CLEAR','IF_UTIL_UP','IF_UTIL_DOWN','IF_ERROR_UP','IF_ERROR_DOWN','IF_DISCARD_UP','IF_DISCARD_DOWN')) as INTFALERT inner join ManagedObject on ManagedObject.NAME = INTFALERT.INTFMONAME");
            }
            else {
                // The other dialect skips the first 22 characters, the length of
                // IF_BANDWIDTH_EXCEEDED_, for bandwidth events, and for the remaining events reads
                // the MOID after the last underscore.
                opmAlarms.append("SUBSTRING(ENTITY,23,len(ENTITY)-22) when EVENTTYPE in ('Interface Up','Interface Down') then SUBSTRING(ENTITY,1,charindex('_Poll',ENTITY)-1) else (select NAME from ManagedObject where TYPE = 'Interface' and MOID = cast(REVERSE(SUBSTRING(REVERSE(ENTITY),1,CHARINDEX('_',REVERSE(ENTITY))-1)) as bigint)) end as INTFMONAME from Alert where EVENTTYPE in ('Interface Up','Interface Down', 'IF_BANDWIDTH_EXCEEDED','IF_BANDWIDTH_EXCEEDED_CLEAR','IF_UTIL_UP','IF_UTIL_DOWN','IF_ERROR_UP','IF_ERROR_DOWN','IF_DISCARD_UP','IF_DISCARD_DOWN')) as INTFALERT inner join ManagedObject on ManagedObject.NAME = INTFALERT.INTFMONAME");
            }
            opmAlarms.append(GroupUserUtil.getInstance().getQueryFilterIfGroupUser("ManagedObject.MOID", "interface", intfGrpLoginID));
            opmAlarms.append(") OR ").append(schemaName).append(".ENTITY in (select ENTITY from Alert");
            opmAlarms.append(GroupUserUtil.getInstance().getQueryFilterForGroup("Alert.SOURCE", intfGrpLoginID));
            opmAlarms.append(")");
        }
        return opmAlarms;
    }
    
    /**
     * NFA codes, unrestricted for admins; others are limited to their device list, and an empty
     * list returns an empty clause so the caller leaves NFA alarms out. On an exception the
     * unrestricted code clause is returned.
     */
    public StringBuilder getNFAAlarmsQuery(final String schemaName) {
        final StringBuilder nfaAlarms = new StringBuilder("");
        nfaAlarms.append(" ").append(schemaName).append(".ALARMCODE LIKE 'NFA_%' ");
        try {
            if (ITOMAAAUtil.checkUserPermission("adminAccess")) {
                return nfaAlarms;
            }
            final String sources = ApiDBUtil.getInstance().getDevListForAlert();
            if (!"".equals(sources.trim())) {
                if ("POSTGRESQL".equals(PureServerUtils.getDatabaseName())) {
                    nfaAlarms.append(" AND ").append(" ").append(schemaName).append(".SOURCE in (").append(sources).append(")");
                    return nfaAlarms;
                }
                nfaAlarms.append(" AND ").append(" ").append(schemaName).append(".SOURCE in (").append(sources).append(")");
                return nfaAlarms;
            }
            else {
                return new StringBuilder("");
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            return nfaAlarms;
        }
    }
    
    /**
     * NCM codes. The login id comes from the user id cache when userID is given, else from the
     * current API call. Server admins get the plain clause; others are limited to allowed sources,
     * and an empty or failed source lookup returns an empty clause so NCM alarms are left out.
     */
    public StringBuilder getNCMAlarmsQuery(final String schemaName, Long userID) {
        final StringBuilder ncmAlarms = new StringBuilder("");
        ncmAlarms.append(" ").append(schemaName).append(".ALARMCODE LIKE 'NCM_%' ");
        Long loginId = null;
        if (userID != null) {
            final OpManagerAPICache apiCache = (OpManagerAPICache)ITOMCacheUtil.getInstance().get("userIdcache", userID);
            loginId = apiCache.getLoginId();
        }
        else {
            loginId = APIUtil.getInstance().getLoginId();
        }
        try {
            if (NCMUserMgmtUtil.getInstance().isAdminServer(loginId)) {
                return ncmAlarms;
            }
            String sources = "";
            try {
                sources = RESTApiQueryUtil.getInstance().getAllowedSourcesForAlarms(userID);
            }
            catch (Exception e2) {
                e2.printStackTrace();
            }
            if (!"".equals(sources.trim())) {
                ncmAlarms.append(" AND ").append(" ").append(schemaName).append(".SOURCE in (").append(sources).append(")");
                return ncmAlarms;
            }
            return new StringBuilder("");
        }
        catch (Exception e) {
            e.printStackTrace();
            return ncmAlarms;
        }
    }
    
    /**
     * APM codes only for the APM roles ADMIN and USERS; any other role, or any error, gives an
     * empty clause.
     */
    public StringBuilder getAPMAlarmsQuery(final String schema, Long userID) {
        final StringBuilder apmAlarms = new StringBuilder("");
        try {
            userID = ((userID == null) ? APIUtil.getInstance().getUserId() : userID);
            final String userName = APIUtil.getInstance().getUserNameWithDomainName(userID);
            final String apmRole = UserCacheUtil.getInstance().getAPMRole(userID, userName);
            if ("ADMIN".equals(apmRole) || "USERS".equals(apmRole)) {
                apmAlarms.append(" ").append(schema).append(".ALARMCODE LIKE 'APM_%' ");
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return apmAlarms;
    }
    
    /**
     * FWA codes; non-admins are further limited to FWA_ plus their profile names, taken from the
     * thread's USERID. An empty profile list gives ALARMCODE in (''), which no FWA code matches.
     */
    public StringBuilder getFWAAlarmsQuery(final String schemaName) {
        final StringBuilder fwaAlarms = new StringBuilder("");
        fwaAlarms.append(" ").append(schemaName).append(".ALARMCODE LIKE 'FWA_%' ");
        if (!ITOMAAAUtil.checkUserPermission("adminAccess")) {
            final List oprProfile = FwaAlertUtil.getInstance().getUserProfile(((Properties)APIThreadLocal.get()).getProperty("USERID"));
            oprProfile.replaceAll(p -> "FWA_" + p);
            fwaAlarms.append(" AND ").append(" ").append(schemaName).append(".ALARMCODE in ('").append(String.join("','", oprProfile)).append("')");
        }
        return fwaAlarms;
    }
    
    /**
     * Groups the given entities by product id from their alarm codes, as comma lists: E1 with code
     * NFA_x, E2 with NCM_y and E3 with another code give 2 to E1, 4 to E2 and 1 to E3. Entities
     * without an Alert row are left out; an error ends the grouping and returns what was
     * collected.
     */
    public Map getProductIDForEntity(final String entities) {
        final Map<Integer, String> productIDVsEntities = new HashMap<Integer, String>();
        try {
            final String[] entityList = entities.split(",");
            final SelectQuery selQ = new SelectQueryImpl(new Table("Alert"));
            selQ.addSelectColumn(new Column("Alert", "*"));
            final Criteria getObjectCriteria = new Criteria(new Column("Alert", "ENTITY"), entityList, QueryConstants.IN);
            selQ.setCriteria(getObjectCriteria);
            final DataObject alertObj = DataAccess.get(selQ);
            if (!alertObj.isEmpty()) {
                final Iterator itr = alertObj.getRows("Alert");
                while (itr.hasNext()) {
                    final Row alertObjRow = (Row)itr.next();
                    final String alarmCode = (String)alertObjRow.get("ALARMCODE");
                    String entity = (String)alertObjRow.get("ENTITY");
                    final int productID = getProductIDForAlarmCode(alarmCode);
                    if (productIDVsEntities.containsKey(productID)) {
                        final String exsitingEntity = productIDVsEntities.get(productID);
                        entity = exsitingEntity + "," + entity;
                    }
                    productIDVsEntities.put(productID, entity);
                }
            }
        }
        catch (DataAccessException e) {
            Logger.getLogger(AlarmApiUtil.class.getName()).log(Level.INFO, "Exception occured while fetching productID", e);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return productIDVsEntities;
    }
    
    /**
     * Prefixes are tested in this order and case-sensitively; any other code, including one with
     * lower-case letters, belongs to product 1.
     */
    public int getProductIDForAlarmCode(final String alarmCode) throws Exception {
        if (alarmCode.startsWith("NFA")) {
            return 2;
        }
        if (alarmCode.startsWith("NCM")) {
            return 4;
        }
        if (alarmCode.startsWith("FWA")) {
            return 3;
        }
        if (alarmCode.startsWith("APM")) {
            return 8;
        }
        return 1;
    }
    
    /**
     * Same check without a source.
     */
    public boolean isEntityAuthorised(final int entitiesProductID, final String entity, final String userID, final boolean isFromWebSocket) throws Exception {
        return this.isEntityAuthorised(entitiesProductID, entity, userID, isFromWebSocket, null);
    }
    
    /**
     * Checks whether the user may see an alarm. With isOPM or isOPMPLUS set the product id picks
     * the check, and an id no case handles allows access. NCM editions always use the NCM check,
     * NetFlow and FWA editions the database entity check, and any other edition allows access.
     * userID must be numeric text.
     */
    public boolean isEntityAuthorised(final int entitiesProductID, final String entity, final String userID, final boolean isFromWebSocket, final String source) throws Exception {
        boolean isAuthorised = true;
        if (NmsUtil.isOPM || NmsUtil.isOPMPLUS) {
            switch (entitiesProductID) {
                case 1: {
                    // Product 1: customer logins go through the database authorisation; interface
                    // group users are refused for web socket updates and otherwise checked against
                    // their interfaces; everyone else is allowed, including an interface group
                    // user when no group login id is found.
                    if (UserUtil.getInstance().isCustomerLogin(Long.valueOf(userID))) {
                        isAuthorised = OpManagerDBUtil.getInstance().isAuthorised("entity", entity, userID);
                        break;
                    }
                    if (UserUtil.getInstance().isIntfGroupUser(Long.valueOf(userID))) {
                        if (isFromWebSocket) {
                            return false;
                        }
                        final Long intfGrpLoginID = GroupUserUtil.getInstance().getIntfGroupUserLoginID();
                        if (intfGrpLoginID != null) {
                            isAuthorised = GroupUserUtil.getInstance().isAuthorisedIntfAlarm(entity, intfGrpLoginID);
                            break;
                        }
                    }
                    isAuthorised = true;
                    break;
                }
                case 2: {
                    isAuthorised = OpManagerDBUtil.getInstance().isEntityAuthorised(entity, userID, false, isFromWebSocket, source);
                    break;
                }
                case 3: {
                    isAuthorised = OpManagerDBUtil.getInstance().isEntityAuthorised(entity, userID, true);
                    break;
                }
                case 4: {
                    isAuthorised = RESTApiQueryUtil.getInstance().isAlarmAuthorised(entity, Long.valueOf(userID));
                    break;
                }
                case 8: {
                    isAuthorised = OpManagerDBUtil.getInstance().isAPMAlarmAuthorised(Long.valueOf(userID));
                    break;
                }
            }
            if (!isAuthorised) {
                return false;
            }
        }
        else if (NmsUtil.isNCM || NmsUtil.isNCMEE) {
            isAuthorised = RESTApiQueryUtil.getInstance().isAlarmAuthorised(entity, Long.valueOf(userID));
        }
        else if (NmsUtil.isNetFlow || NmsUtil.isFWA) {
            isAuthorised = OpManagerDBUtil.getInstance().isEntityAuthorised(entity, userID, false, isFromWebSocket, source);
        }
        return isAuthorised;
    }
    
    static {
        // Runs once when the class loads, before any method can use the caches; the server-wide
        // client parameters read here give getClientParameter its fallback table.
        AlarmApiUtil.handle = null;
        AlarmApiUtil.userVsDateFormat = new Hashtable<String, DateFormat>();
        AlarmApiUtil.moduleIncrements = new Hashtable();
        AlarmApiUtil.mainClientParamProps = new Properties();
        AlarmApiUtil.userClientParamHash = new Hashtable<String, Properties>();
        final ClientParameters cParams = new ClientParameters();
        cParams.readClientParameters(AlarmApiUtil.mainClientParamProps);
    }
}
