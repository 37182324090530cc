package com.adventnet.me.opmanager.server.api;

import com.adventnet.iam.xss.XSSUtil;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.discovery.InventoryCollection;
import com.adventnet.me.opmanager.exchange.ExchangeMonitoringUtil;
import com.adventnet.me.opmanager.mssql.MSSQLMonitoringUtil;
import com.adventnet.me.opmanager.server.CommonUtilPlugin;
import com.adventnet.me.opmanager.server.availability.AvailRepGenerator;
import com.adventnet.me.opmanager.server.availability.AvailabilityHandler;
import com.adventnet.me.opmanager.server.availability.AvailabilityQueryGenerator;
import com.adventnet.me.opmanager.server.availability.TimeObject;
import com.adventnet.me.opmanager.server.businessview.BusinessViewRuntime;
import com.adventnet.me.opmanager.server.cache.ITOMCacheUtil;
import com.adventnet.me.opmanager.server.category.CategoryHandler;
import com.adventnet.me.opmanager.server.dataarchiver.DataMgmtHandler;
import com.adventnet.me.opmanager.server.hostresource.HRDetails;
import com.adventnet.me.opmanager.server.hostresource.HostResourceAPI;
import com.adventnet.me.opmanager.server.ng.schedule.ScheduleHandler;
import com.adventnet.me.opmanager.server.rba.RunBookUtil;
import com.adventnet.me.opmanager.server.realtime.RealTimeParams;
import com.adventnet.me.opmanager.server.rba.WorkflowScheduleHandler;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.service.NTServicesUtil;
import com.adventnet.me.opmanager.server.util.APIThreadLocal;
import com.adventnet.me.opmanager.server.util.CredentialTest;
import com.adventnet.me.opmanager.server.util.CredentialsUtil;
import com.adventnet.me.opmanager.server.util.CriteriaDBUtil;
import com.adventnet.me.opmanager.server.util.CustomFieldsDBUtil;
import com.adventnet.me.opmanager.server.util.CustomFieldsUtil;
import com.adventnet.me.opmanager.server.util.DataCollectionForDevice;
import com.adventnet.me.opmanager.server.util.GraphConstants;
import com.adventnet.me.opmanager.server.util.GraphInfoDBUtil;
import com.adventnet.me.opmanager.server.util.InterfaceHandlingDBUtil;
import com.adventnet.me.opmanager.server.util.LogicalGroupUtil;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.util.MailServerHandler;
import com.adventnet.me.opmanager.server.util.MickeyLiteUtil;
import com.adventnet.me.opmanager.server.util.NotificationHandler;
import com.adventnet.me.opmanager.server.util.NotificationUtil;
import com.adventnet.me.opmanager.server.util.OIDDataUtil;
import com.adventnet.me.opmanager.server.util.OpManagerAPICache;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.server.util.OpmCommonUtil;
import com.adventnet.me.opmanager.server.util.OpmanagerReportCache;
import com.adventnet.me.opmanager.server.util.PDFUtil;
import com.adventnet.me.opmanager.server.util.SuppressAlarmDBUtil;
import com.adventnet.me.opmanager.server.util.ThresholdSupport;
import com.adventnet.me.opmanager.server.util.UserContactInfoUtil;
import com.adventnet.me.opmanager.server.util.UserUtil;
import com.adventnet.me.opmanager.server.util.WindowsMgmtDBUtil;
import com.adventnet.me.opmanager.server.util.WindowsMgmtUtil;
import com.adventnet.me.opmanager.server.widgets.CCTVUtil;
import com.adventnet.me.opmanager.server.widgets.DashboardOperations;
import com.adventnet.me.opmanager.server.widgets.DashboardView;
import com.adventnet.me.opmanager.server.widgets.EditWidgetResponse;
import com.adventnet.me.opmanager.server.widgets.WidgetDataSource;
import com.adventnet.me.opmanager.server.widgets.WidgetUtil;
import com.adventnet.me.opmanager.statuspoll.OpmStatusPollDAO;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.urlmonitor.UrlObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.me.opmanager.watchdog.dc.FailedCredentialUtil;
import com.adventnet.me.opmanager.watchdog.dc.Protocols;
import com.adventnet.me.opmanager.wmi.WMIDataFetcherInterface;
import com.adventnet.me.opmanager.wmi.WMIDataFetcherUtil;
import com.adventnet.me.opmanager.xchg.XchgUtil;
import com.adventnet.nms.applnfw.discovery.server.model.InetService;
import com.adventnet.nms.poll.CollectedInfo;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.poll.RealTimeListener;
import com.adventnet.nms.poll.RealTimeRunPoll;
import com.adventnet.nms.poll.ThresholdObject;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.SnmpInterface;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.snmp.beans.SnmpTarget;
import com.calvodex.opmanager.hardwaremonitoring.hardware.HardwareDataArchiverUtil;
import com.calvodex.opmanager.hardwaremonitoring.util.HardwareSensorUtil;
import com.calvodex.opmanager.virtual.util.VirtualizationUtil;
import com.me.opmanager.extranet.remote.services.noc.CustomerHandler;
import com.me.opmanager.server.cache.DeviceCache;
import com.me.opmanager.server.cache.DeviceCacheHandler;
import com.me.opstor.utils.SANUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.swing.table.DefaultTableModel;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Helpers shared by the REST API handlers: the user of the current request (from the per-request
 * user properties), request parameter checks, conversions between maps/lists and JSON, time
 * ranges of graphs, device lookups and file downloads.
 */
public class APIUtil {

    /**
     * Created by getInstance on first use.
     */
    private static APIUtil instance = null;

    /** Dial values cached per device for the snapshot page; removed when a device's data changes. */
    public static final Map dialsMap = new ConcurrentHashMap();
    /** Interfaces whose idle state must be recomputed at the next idle interface update. */
    public static final Set<Long> interfacesMOIDForIdleInterfaceUpdate = ConcurrentHashMap.newKeySet();
    /** Report id of the workflow (run book) report. */
    public static final String rbReportID = "10010";

    private static final Pattern IPV4 = Pattern.compile("^((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)$");
    /**
     * Labels are 1-63 characters of letters, digits, _ and -, not starting or ending with -. The
     * whole name is at most 253 characters, and a trailing dot is allowed.
     */
    private static final Pattern DNS_NAME = Pattern.compile("^(?=.{1,253}$)([A-Za-z0-9_]([A-Za-z0-9_-]{0,61}[A-Za-z0-9_])?)(\\.[A-Za-z0-9_]([A-Za-z0-9_-]{0,61}[A-Za-z0-9_])?)*\\.?$");
    /**
     * A '<' followed by a letter, '!' or '/' and later a '>' counts as markup, so "a < b > c"
     * counts while "1<2" does not.
     */
    private static final Pattern HTML_CONTENT = Pattern.compile("(?is).*<\\s*/?\\s*[a-z!][^>]*>.*");
    /**
     * Any word starting with "on" followed by '=' counts, so "one = 1" is flagged too.
     * "javascript:" and "<script" count anywhere.
     */
    private static final Pattern JS_EVENT = Pattern.compile("(?is).*(\\bon[a-z]+\\s*=|javascript\\s*:|<\\s*script).*");

    /**
     * These are per thread, so concurrent requests on the shared instance keep their own values.
     * Nothing in this class clears them.
     */
    private final ThreadLocal<String> apiName = new ThreadLocal<String>();
    private final ThreadLocal<String> internalAPI = new ThreadLocal<String>();

    /**
     * A single shared instance, created on first use under the class lock.
     */
    public static synchronized APIUtil getInstance() {
        if (instance == null) {
            instance = new APIUtil();
        }
        return instance;
    }

    // ---------------------------------------------------------------- user of the request

    private Properties userProps() {
        Object props = APIThreadLocal.get();
        return props instanceof Properties ? (Properties) props : null;
    }

    /** The id of the user of the current request, -1 when the request has no user. */
    public Long getUserId() {
        return userPropId("USERID");
    }

    /** The login id of the user of the current request, -1 when the request has no user. */
    public Long getLoginId() {
        return userPropId("LOGIN_ID");
    }

    /** The id under the name in the current request's user properties, -1 when there is none. */
    private Long userPropId(String name) {
        Properties props = userProps();
        // A missing or non-numeric id gives -1.
        Object id = props == null ? null : props.get(name);
        if (id == null) {
            return -1L;
        }
        try {
            return Long.valueOf(String.valueOf(id).trim());
        } catch (NumberFormatException e) {
            return -1L;
        }
    }

    /**
     * The name of the current request's user when that user is restricted to business views (a
     * customer), else null: the callers narrow their queries to the user's business views, or
     * refuse, for a name.
     */
    public String getUserName() {
        Properties props = userProps();
        // Only a user marked isCustomer (Boolean TRUE) gives a name. All others give null, so
        // callers do not narrow for them.
        return props == null || !Boolean.TRUE.equals(props.get("isCustomer")) ? null : props.getProperty("USERNAME");
    }

    public String getUserLocale() {
        Properties props = userProps();
        String locale = props == null ? null : props.getProperty("userLocale");
        if (locale == null) {
            locale = NmsUtil.language != null ? NmsUtil.language : Locale.getDefault().toString();
        }
        return locale;
    }

    public Properties getUserDetailsForKey(String apiKey) {
        return UserUtil.getInstance().getUserDetailsForKey(apiKey);
    }

    /** The user id that an API key belongs to, -1 for an unknown key. */
    public Long getUserID(String apiKey) {
        OpManagerAPICache apicache = (OpManagerAPICache) ITOMCacheUtil.getInstance().get("apicache", apiKey);
        return apicache == null ? -1L : apicache.getUserId();
    }

    /** The user of a request: from its api key, else the user properties of the request's thread. */
    public Properties getUserDetailsFromRequest(HttpServletRequest request) {
        String apiKey = request.getParameter("apiKey");
        Properties props = apiKey != null ? getUserDetailsForKey(apiKey) : null;
        // An api key that matches no user falls back to the thread's user.
        return props != null ? props : userProps();
    }

    /** The user's name with its domain (domain\\name) when the user belongs to a domain. */
    public String getUserNameWithDomainName(Long userId) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = ConnectionPool.getInstance().getPreparedStatement("select AaaLogin.NAME, AaaLogin.DOMAINNAME from AaaLogin where AaaLogin.USER_ID=?");
            ps.setLong(1, userId);
            rs = ps.executeQuery();
            if (rs.next()) {
                String name = rs.getString(1);
                String domain = rs.getString(2);
                // A domain that is empty, "-" or "null" counts as none: domain "D" and name "n"
                // give "D\n". No row, or an error, gives null.
                return (domain == null || "".equals(domain) || "-".equals(domain) || "null".equalsIgnoreCase(domain)) ? name : domain + "\\" + name;
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "APIUtil :: Exception while getting the user name of " + userId, e);
        } finally {
            OpManagerDBUtil.closeResultSetAndPreparedStmt(rs, ps);
        }
        return null;
    }

    public void setAPIName(String name) {
        apiName.set(name);
    }

    public void setInternalAPI(String internal) {
        internalAPI.set(internal);
    }

    /** Whether the operation of the current request is meant for the product's own pages only. */
    public boolean isInternalAPI() {
        return "true".equalsIgnoreCase(internalAPI.get());
    }

    /** Marks the session as used now, for the session's idle timeout. */
    public void setTimeInSession(HttpSession session) {
        if (session != null) {
            session.setAttribute("lastAccessedTime", System.currentTimeMillis());
        }
    }

    // ---------------------------------------------------------------- request parameters

    /** The names among params that the request does not carry. */
    public List getMissingParams(HttpServletRequest request, String[] params) {
        List missing = new ArrayList();
        for (String param : params) {
            if (request.getParameter(param) == null) {
                missing.add(param);
            }
        }
        return missing;
    }

    /** The names among params that the request carries with an empty value. */
    public List getEmptyParams(HttpServletRequest request, String[] params) {
        List empty = new ArrayList();
        for (String param : params) {
            String value = request.getParameter(param);
            // A parameter that is present but only whitespace counts as empty. An absent one is
            // reported by getMissingParams instead.
            if (value != null && value.trim().length() == 0) {
                empty.add(param);
            }
        }
        return empty;
    }

    public String getListAsString(List list) {
        StringBuilder sb = new StringBuilder();
        if (list != null) {
            for (Object o : list) {
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(o);
            }
        }
        return sb.toString();
    }

    public String[] trimArray(String[] values) {
        String[] trimmed = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            trimmed[i] = values[i] == null ? null : values[i].trim();
        }
        return trimmed;
    }

    public Long[] stringArrayToLongArray(String[] values) {
        Long[] longs = new Long[values.length];
        for (int i = 0; i < values.length; i++) {
            // A non-numeric entry throws NumberFormatException, and a null one
            // NullPointerException.
            longs[i] = Long.valueOf(values[i].trim());
        }
        return longs;
    }

    public boolean isNumber(String value) {
        return value != null && value.trim().matches("-?\\d+");
    }

    public boolean isCommaSeparatedNumber(String value) {
        // Only non-negative numbers separated by single commas count: "1, 2,3" does, "1,,2" and
        // "-1" do not.
        return value != null && value.trim().matches("\\d+(\\s*,\\s*\\d+)*");
    }

    public boolean isValidIP(String ip) {
        if (ip == null) {
            return false;
        }
        ip = ip.trim();
        if (IPV4.matcher(ip).matches()) {
            return true;
        }
        // Only text with a colon, made of hex digits, dots, % and letters, goes to getByName. It
        // counts only when it gives an IPv6 address.
        if (ip.indexOf(':') >= 0 && ip.matches("[0-9A-Fa-f:.%a-zA-Z]+")) {
            try {
                return InetAddress.getByName(ip) instanceof java.net.Inet6Address;
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    public boolean isValidDNSName(String name) {
        // A dotted IPv4 address also fits the name pattern, so it is ruled out here.
        return name != null && DNS_NAME.matcher(name.trim()).matches() && !IPV4.matcher(name.trim()).matches();
    }

    public boolean isValidSeverity(String severity) {
        if (!isNumber(severity)) {
            return false;
        }
        int sev = Integer.parseInt(severity.trim());
        // Only 1 to 5 is a valid severity.
        return sev >= 1 && sev <= 5;
    }

    public boolean validateEmail(String email) {
        return email != null && email.trim().matches("^[\\w.!#$%&'*+/=?^`{|}~-]+@[\\w-]+(\\.[\\w-]+)+$");
    }

    public boolean isHTMLContentPresent(String value) {
        return value != null && HTML_CONTENT.matcher(value).matches();
    }

    public boolean isHTMLContentPresent(InputStream in) {
        try {
            byte[] data = in.readAllBytes();
            return isHTMLContentPresent(new String(data, StandardCharsets.UTF_8));
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "APIUtil :: Unable to read the content to check", e);
            // Content that cannot be read counts as holding markup. The stream is closed in every
            // case.
            return true;
        } finally {
            try {
                in.close();
            } catch (Exception e) {
            }
        }
    }

    public boolean isJSEventExist(String value) {
        return value != null && JS_EVENT.matcher(value).matches();
    }

    /**
     * Like isJSEventExist(value); with decoded, a value sent URL-encoded (%3C, %28, ...) is also
     * checked as decoded.
     */
    public boolean isJSEventExist(String value, boolean decoded) {
        if (isJSEventExist(value)) {
            return true;
        }
        // Only a value with '%' is decoded, and only once. A decoding error leaves the result
        // false, since the raw value was already checked.
        if (!decoded || value == null || value.indexOf('%') == -1) {
            return false;
        }
        try {
            return isJSEventExist(URLDecoder.decode(value, "UTF-8"));
        } catch (Exception e) {
            return false;
        }
    }

    public static String cdata(Object content) {
        String text = String.valueOf(content);
        // A "]]>" in the text is split across two sections: "a]]>b" gives
        // "<![CDATA[a]]]]><![CDATA[>b]]>". Null becomes "null".
        return "<![CDATA[" + text.replace("]]>", "]]]]><![CDATA[>") + "]]>";
    }

    public String getEncodedString(String value) {
        if (value == null) {
            return null;
        }
        try {
            // URLEncoder writes spaces as "+".
            return URLEncoder.encode(value, "UTF-8");
        } catch (Exception e) {
            return value;
        }
    }

    /** A download file name in the form the browser of the user agent understands. */
    public String getEncodedFileName(String userAgent, String fileName) {
        // Spaces are removed before encoding. IE, Trident and Opera get percent-encoding, and all
        // others the MIME encoded-word form =?UTF-8?B?...?=.
        String name = fileName.replaceAll(" ", "");
        try {
            if (userAgent != null && (userAgent.contains("MSIE") || userAgent.contains("Trident") || userAgent.contains("Opera"))) {
                return URLEncoder.encode(name, "UTF-8");
            }
            return "=?UTF-8?B?" + Base64.getEncoder().encodeToString(name.getBytes(StandardCharsets.UTF_8)) + "?=";
        } catch (Exception e) {
            return name;
        }
    }

    // ---------------------------------------------------------------- JSON

    /** A JSON value for a Java value: maps become objects, lists and arrays become arrays. */
    public Object toJSONValue(Object value) {
        if (value == null) {
            // JSONObject.NULL is used instead of null because JSONObject.put removes the key when
            // given null. A null map value would otherwise disappear from the object.
            return JSONObject.NULL;
        }
        if (value instanceof JSONObject || value instanceof JSONArray) {
            return value;
        }
        // The order of the checks matters. Maps are tested before Collections, and Object[] before
        // other arrays, so only primitive arrays reach the reflection loop below.
        if (value instanceof Map) {
            return mapToJSONObject((Map) value);
        }
        if (value instanceof Collection) {
            return listToJSONArray(new ArrayList((Collection) value));
        }
        if (value instanceof Object[]) {
            return listToJSONArray(Arrays.asList((Object[]) value));
        }
        if (value.getClass().isArray()) {
            JSONArray arr = new JSONArray();
            for (int i = 0; i < java.lang.reflect.Array.getLength(value); i++) {
                arr.put(toJSONValue(java.lang.reflect.Array.get(value, i)));
            }
            return arr;
        }
        if (value instanceof Number || value instanceof Boolean || value instanceof String) {
            return value;
        }
        // A Date becomes its epoch milliseconds. Any other unknown type becomes its toString text.
        if (value instanceof Date) {
            return ((Date) value).getTime();
        }
        return String.valueOf(value);
    }

    public String toJSONString(Object value) {
        Object json = toJSONValue(value);
        // A string result is quoted so that the text is always valid JSON.
        return json instanceof String ? JSONObject.quote((String) json) : json.toString();
    }

    public JSONObject mapToJSONObject(Map map) {
        JSONObject json = new JSONObject();
        if (map != null) {
            for (Object o : map.entrySet()) {
                Map.Entry entry = (Map.Entry) o;
                json.put(String.valueOf(entry.getKey()), toJSONValue(entry.getValue()));
            }
        }
        return json;
    }

    public JSONObject propertiesToJSONObject(Properties props) {
        return mapToJSONObject(props);
    }

    public String propertiesToJson(Properties props) {
        return mapToJSONObject(props).toString();
    }

    public String propertyToJSON(Properties props) {
        return propertiesToJson(props);
    }

    public String mapToJSON(Map map) {
        return mapToJSONObject(map).toString();
    }

    public JSONArray listToJSONArray(List list) {
        JSONArray arr = new JSONArray();
        if (list != null) {
            for (Object o : list) {
                arr.put(toJSONValue(o));
            }
        }
        return arr;
    }

    public String listToJSON(List list) {
        return listToJSONArray(list).toString();
    }

    public Properties JSONObjectToMap(JSONObject json) {
        Properties props = new Properties();
        for (String key : json.keySet()) {
            Object value = json.get(key);
            // Properties is a Hashtable and cannot hold null, so JSON nulls are dropped here. The
            // key is then absent from the map rather than holding null.
            if (value == JSONObject.NULL) {
                continue;
            }
            props.put(key, fromJSONValue(value));
        }
        return props;
    }

    /** The array as a Vector (a List), the form that the rule sets' callers cast it to. */
    public List JSONArrayToList(JSONArray arr) {
        List list = new Vector();
        for (int i = 0; i < arr.length(); i++) {
            Object value = arr.get(i);
            // JSON nulls stay as null entries, which a Vector can hold.
            list.add(value == JSONObject.NULL ? null : fromJSONValue(value));
        }
        return list;
    }

    private Object fromJSONValue(Object value) {
        if (value instanceof JSONObject) {
            return JSONObjectToMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            return JSONArrayToList((JSONArray) value);
        }
        return value;
    }

    public String getStringFromJSONStringArray(String jsonArray) {
        return getListAsString(JSONArrayToList(new JSONArray(jsonArray)));
    }

    // ---------------------------------------------------------------- time

    public String getDateString() {
        return new SimpleDateFormat("MMM_dd_yyyy_HH_mm_ss", Locale.ENGLISH).format(new Date());
    }

    /** A date from its text: milliseconds, or yyyy-MM-dd HH:mm[:ss], or yyyy-MM-dd. */
    public Date getDate(String value) {
        if (value == null) {
            return null;
        }
        value = value.trim();
        // Any whole number, negative included, is taken as epoch milliseconds and not as a date
        // text.
        if (isNumber(value)) {
            return new Date(Long.parseLong(value));
        }
        // The longest format is tried first. SimpleDateFormat.parse reads from the start of the
        // text and ignores what follows, so "yyyy-MM-dd" tried first would accept a date with a
        // time and silently drop the time.
        String[] formats = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"};
        for (String format : formats) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.ENGLISH);
                // Non-lenient parsing rejects impossible fields such as month 13 or day 32,
                // instead of rolling them into the next month.
                sdf.setLenient(false);
                return sdf.parse(value);
            } catch (Exception e) {
            }
        }
        return null;
    }

    /** The start and end (startTime/endTime in milliseconds, as text) of a period of a graph. */
    public Properties getTimeForGraph(String period) {
        return getTimeForGraph(period, null, null);
    }

    public Properties getTimeForGraph(String period, Date startDate, Date endDate) {
        Properties props = new Properties();
        Calendar cal = Calendar.getInstance();
        long end = System.currentTimeMillis();
        long start;
        String p = period == null ? "today" : period.trim();
        // Dates are used only when both are given and the period is custom or not given at all. A
        // missing period without dates means today.
        if (startDate != null && endDate != null && ("custom".equalsIgnoreCase(p) || period == null)) {
            start = startDate.getTime();
            end = endDate.getTime();
        } else if ("yesterday".equalsIgnoreCase(p)) {
            setDayStart(cal);
            // Yesterday ends 1 ms before today's midnight and starts at the midnight before it.
            end = cal.getTimeInMillis() - 1;
            cal.add(Calendar.DATE, -1);
            start = cal.getTimeInMillis();
        } else if ("last7days".equalsIgnoreCase(p) || "7".equals(p)) {
            // A plain number of days is accepted only as "7" or "30".
            start = end - 7L * 24 * 3600 * 1000;
        } else if ("last30days".equalsIgnoreCase(p) || "30".equals(p)) {
            start = end - 30L * 24 * 3600 * 1000;
        } else if ("last12months".equalsIgnoreCase(p)) {
            cal.add(Calendar.MONTH, -12);
            start = cal.getTimeInMillis();
        } else if ("thisweek".equalsIgnoreCase(p)) {
            setDayStart(cal);
            cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());
            start = cal.getTimeInMillis();
        } else if ("thismonth".equalsIgnoreCase(p)) {
            setDayStart(cal);
            cal.set(Calendar.DAY_OF_MONTH, 1);
            start = cal.getTimeInMillis();
        } else if ("lastmonth".equalsIgnoreCase(p)) {
            setDayStart(cal);
            cal.set(Calendar.DAY_OF_MONTH, 1);
            // Last month ends 1 ms before the first of this month and starts on the first of the
            // month before.
            end = cal.getTimeInMillis() - 1;
            cal.add(Calendar.MONTH, -1);
            start = cal.getTimeInMillis();
        } else if ("lasthour".equalsIgnoreCase(p) || "1hour".equalsIgnoreCase(p)) {
            start = end - 3600L * 1000;
        } else if (p.matches("\\d+hours?")) {
            // "5hours" goes back 5 × 3600000 = 18000000 ms from now. Both "hour" and "hours" are
            // accepted.
            start = end - Long.parseLong(p.replaceAll("\\D", "")) * 3600L * 1000;
        } else {
            // Any other text, "today" included, means from midnight to now.
            setDayStart(cal);
            start = cal.getTimeInMillis();
        }
        props.setProperty("startTime", String.valueOf(start));
        props.setProperty("endTime", String.valueOf(end));
        return props;
    }

    private void setDayStart(Calendar cal) {
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
    }

    /** Today from midnight to now: startTime and endTime in milliseconds. */
    public Map getTodayStartEndTime() {
        Properties t = getTimeForGraph("today");
        Map map = new HashMap();
        map.put("startTime", Long.valueOf(t.getProperty("startTime")));
        map.put("endTime", Long.valueOf(t.getProperty("endTime")));
        return map;
    }

    public boolean isIntervalWithinDay(long intervalInMinutes) {
        return intervalInMinutes > 0 && intervalInMinutes <= 24 * 60;
    }

    /** A duration in milliseconds split into value and unit (ms, secs, mins), also as timeVal and Units. */
    public Properties getFormattedTimeValue(String timeInMillis) {
        Properties props = new Properties();
        double value = Double.parseDouble(timeInMillis);
        String unit = "ms";
        // 90000 gives 1.5 mins and 1500 gives 1.5 secs. Values under 1000 stay in ms.
        if (value >= 60000) {
            value = value / 60000;
            unit = "mins";
        } else if (value >= 1000) {
            value = value / 1000;
            unit = "secs";
        }
        props.setProperty("value", OpManagerUtil.getInstance().roundOff(value));
        props.setProperty("unit", unit);
        props.setProperty("timeVal", props.getProperty("value"));
        props.setProperty("Units", " " + unit);
        return props;
    }

    // ---------------------------------------------------------------- speeds

    public String getIfSpeedUnit(double max) {
        // 2.5e9 gives "G" and 999 gives "".
        if (max >= 1e9) {
            return "G";
        } else if (max >= 1e6) {
            return "M";
        } else if (max >= 1e3) {
            return "K";
        }
        return "";
    }

    /**
     * The speed in the unit (G, M or K, from getIfSpeedUnit; none for bits), cut to three
     * decimals as OpManagerUtil.roundOff does: 1234567 in M gives 1.234.
     */
    public double getFormattedIfSpeed(String unit, double value) {
        double div = "G".equals(unit) ? 1e9 : "M".equals(unit) ? 1e6 : "K".equals(unit) ? 1e3 : 1;
        return Double.parseDouble(OpManagerUtil.getInstance().roundOff(value, div));
    }

    public String getBuildNumber() {
        return OpManagerUtil.getInstance().getBuildNumber();
    }

    // ---------------------------------------------------------------- devices

    public OpManagerObject getMO(String name) {
        ManagedObject mo = getRealMO(name);
        return mo instanceof OpManagerObject ? (OpManagerObject) mo : null;
    }

    public ManagedObject getRealMO(String name) {
        try {
            TopoAPI topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
            return topoAPI.getByName(name);
        } catch (Exception e) {
            OpManagerLogger.printErr(2, "APIUtil :: Unable to get the object " + name, e);
            return null;
        }
    }

    /** "true" when the device is polled by its IP address, "false" when by its DNS name. */
    public String getPollString(String deviceName) {
        DeviceCache device = DeviceCacheHandler.getInstance().getDevice(deviceName);
        if (device == null || device.getPollUsingIPAddress() == null) {
            // An unknown device, or one without the setting, counts as polled by IP.
            return "true";
        }
        return device.getPollUsingIPAddress();
    }

    public String getPollUsing(String deviceName) {
        return getPollUsing(deviceName, false);
    }

    /**
     * The address to reach the device at: its IP address or its DNS name as its poll setting says.
     * With checkHA, a device of an HA pair whose primary is not up is reached at its secondary IP.
     */
    public String getPollUsing(String deviceName, boolean checkHA) {
        DeviceCache device = DeviceCacheHandler.getInstance().getDevice(deviceName);
        if (device == null) {
            return deviceName;
        }
        // The secondary IP is used only when the primary's state is not 1 and a secondary IP is
        // set.
        if (checkHA && device.getIsHAPair() && device.getPrimaryState() != 1 && device.getSecondaryIP() != null && !"".equals(device.getSecondaryIP().trim())) {
            return device.getSecondaryIP();
        }
        // Any setting but "false" means polling by IP. An unknown device or an empty address gives
        // back the device name itself.
        boolean usingIP = !"false".equalsIgnoreCase(device.getPollUsingIPAddress());
        String address = usingIP ? device.getIpAddress() : device.getDnsName();
        return address == null || "".equals(address) ? deviceName : address;
    }

    public String getDeviceAgentType(String deviceName) {
        DeviceCache device = DeviceCacheHandler.getInstance().getDevice(deviceName);
        return device == null ? null : device.getAgentType();
    }

    public String getAgentType(String deviceName) {
        return getDeviceAgentType(deviceName);
    }

    /** Whether the device's data is collected by an installed agent. */
    public boolean isAgentMonitoredDevice(String deviceName) {
        String agentType = getDeviceAgentType(deviceName);
        // Any agent type containing "agent", ignoring case, counts.
        return agentType != null && agentType.toLowerCase().contains("agent");
    }

    /** Maps each interface to the device it belongs to. */
    public static Map getIntfVsParentMap(List interfaces) {
        Map map = new HashMap();
        if (interfaces == null || interfaces.isEmpty()) {
            return map;
        }
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            StringBuilder sql = new StringBuilder("select NAME, PARENTNODE from IpAddress where NAME in (");
            // One placeholder per interface. Interfaces without a row are missing from the map,
            // and an error leaves the map as far as it got.
            for (int i = 0; i < interfaces.size(); i++) {
                sql.append(i == 0 ? "?" : ",?");
            }
            sql.append(")");
            ps = ConnectionPool.getInstance().getPreparedStatement(sql.toString());
            for (int i = 0; i < interfaces.size(); i++) {
                ps.setString(i + 1, String.valueOf(interfaces.get(i)));
            }
            rs = ps.executeQuery();
            while (rs.next()) {
                map.put(rs.getString(1), rs.getString(2));
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "APIUtil :: Exception while getting the devices of interfaces", e);
        } finally {
            OpManagerDBUtil.closeResultSetAndPreparedStmt(rs, ps);
        }
        return map;
    }

    /**
     * Manages or unmanages an object (type Device, Interface, URL, ...) for the user: 1 when done,
     * 6 when it failed, 7 when no more interfaces may be managed (InterfaceHandlingDBUtil
     * MAX_INTF_COUNT) and -1 when a storage device may not be managed in the free edition.
     */
    public int setManaged(String userName, String name, String type, boolean managed) {
        try {
            TopoAPI topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
            if (managed) {
                ManagedObject mo = topoAPI.getByName(name);
                // The interface limit is checked only when managing an interface that is not
                // managed yet.
                if ("Interface".equalsIgnoreCase(type) && mo != null && !mo.getManaged() && InterfaceHandlingDBUtil.checkIfCountExceeds()) {
                    return 7;
                }
                // In the free edition, a storage device is refused by its category, compared in
                // lowercase, unless the edition is RMM.
                if (mo instanceof OpManagerObject && NmsUtil.isFreeEdition && !NmsUtil.isRMMEdition
                        && SANUtil.storageTypes.contains(String.valueOf(((OpManagerObject) mo).getCategory()).toLowerCase())) {
                    return -1;
                }
            }
            // Unmanaging skips both checks.
            topoAPI.setManaged(name, managed);
            OpManagerLogger.printLog(2, "APIUtil :: " + type + " " + name + (managed ? " managed" : " unmanaged") + (userName != null && userName.length() > 0 ? " by " + userName : ""));
            return 1;
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "APIUtil :: Unable to change the managed state of " + type + " " + name, e);
            return 6;
        }
    }

    public void unManageDevices(List<String> names, String type) {
        for (String name : names) {
            setManaged(null, name, type, false);
        }
    }

    // ---------------------------------------------------------------- files

    /** Sends a file of the server to the browser as a download. */
    public void saveFile(String filePath, String fileName, HttpServletRequest request, HttpServletResponse response, String contentType) {
        File file = new File(filePath);
        try (InputStream in = new FileInputStream(file)) {
            response.setContentType(contentType);
            response.setHeader("Content-Disposition", "attachment; filename=\"" + getEncodedFileName(request.getHeader("user-agent"), fileName) + "\"");
            response.setContentLength((int) file.length());
            OutputStream out = response.getOutputStream();
            in.transferTo(out);
            out.flush();
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "APIUtil :: Unable to send the file " + filePath, e);
        }
    }

    public void replaceContentInExistingFile(String path, String oldContent, String newContent) {
        try {
            File file = new File(path);
            String content = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            // Every occurrence is replaced. The whole file is read into memory and written back as
            // UTF-8.
            Files.write(file.toPath(), content.replace(oldContent, newContent).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "APIUtil :: Unable to replace the content of " + path, e);
        }
    }

    /** The key of a map from its file name: the name without its extension and path. */
    public String getMapKey(String fileName) {
        // "maps/site.netmap" gives "site". A name starting with its only dot, like ".x", is kept
        // whole.
        String name = new File(fileName).getName();
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    // ---------------------------------------------------------------- workflows: tasks

    /** Keys of a task of the workflow editor that are not settings of the task. */
    private static final List<String> TASK_KEYS = Arrays.asList("taskID", "taskName", "name", "displayName", "moID", "deviceMOID",
            "attributes", "dynamicVariables", "success", "failure", "abort", "associationID", "nextTask", "abortTask", "failTask", "isMainTask");

    /**
     * Stores the tasks of the workflow wfID: the main task under "mainTask", each task with the
     * task that follows it on success ("success"), on failure ("failure") and on abort
     * ("abort"); a task names its kind by taskID or by the name of its definition (taskName), its
     * device by moID, and its settings in "attributes" (or as its other plain keys) and
     * "dynamicVariables". An exported workflow (a "tasks" list whose entries link by
     * associationID) is taken as well.
     */
    public void addWfTasks(Map taskProps) throws Exception {
        Long wfID = Long.valueOf(String.valueOf(taskProps.get("wfID")).trim());
        Object main = taskProps.get("mainTask");
        if (main instanceof Map) {
            addTask(wfID, (Map) main, true);
        } else if (taskProps.get("tasks") instanceof List) {
            addExportedTasks(wfID, (List) taskProps.get("tasks"));
        } else {
            OpManagerLogger.RBA_OUT.log("APIUtil :: The workflow " + wfID + " has no task", 4);
        }
    }

    /** Replaces the tasks of the workflow wfID with those of taskProps (see addWfTasks). */
    public void updateWfTasks(Map taskProps) throws Exception {
        Long wfID = Long.valueOf(String.valueOf(taskProps.get("wfID")).trim());
        OpManagerDBUtil.updateRows("delete from RunBookTaskAttributes where ASSOCID in (select ASSOCID from RunBookTaskAssociation where RBID=?)", wfID);
        OpManagerDBUtil.updateRows("delete from RunBookTaskAssociation where RBID=?", wfID);
        addWfTasks(taskProps);
    }

    /** Stores a task after the tasks that follow it; the id of its association. */
    private Long addTask(Long wfID, Map task, boolean isMain) throws Exception {
        // The tasks that follow are stored first. This task's row needs their ASSOCIDs in
        // NEXTASSOCID, FAILASSOCID and ABORTASSOCID at insert time, so the tree is written from
        // its leaves up. A task map reached from two parents is stored twice.
        Long next = task.get("success") instanceof Map ? addTask(wfID, (Map) task.get("success"), false) : null;
        Long fail = task.get("failure") instanceof Map ? addTask(wfID, (Map) task.get("failure"), false) : null;
        Long abort = task.get("abort") instanceof Map ? addTask(wfID, (Map) task.get("abort"), false) : null;
        Map attrs = new LinkedHashMap();
        if (task.get("attributes") instanceof Map) {
            attrs.putAll((Map) task.get("attributes"));
        }
        // Plain keys outside TASK_KEYS are put after the "attributes" map, so a plain key
        // overrides an attribute of the same name. Nested maps and null values are never taken as
        // settings.
        for (Object o : task.entrySet()) {
            Map.Entry e = (Map.Entry) o;
            if (!TASK_KEYS.contains(String.valueOf(e.getKey())) && !(e.getValue() instanceof Map) && e.getValue() != null) {
                attrs.put(e.getKey(), e.getValue());
            }
        }
        Map dynVars = task.get("dynamicVariables") instanceof Map ? (Map) task.get("dynamicVariables") : new HashMap();
        return insertTask(wfID, getTaskID(task), taskName(task), taskMOID(task), isMain, next, abort, fail, attrs, dynVars);
    }

    private void addExportedTasks(Long wfID, List tasks) throws Exception {
        // first the rows, then the links between them, as the exported ids are not the new ones
        Map<String, Long> newIDs = new HashMap<String, Long>();
        for (Object o : tasks) {
            Map task = (Map) o;
            Map attrs = task.get("attributes") instanceof Map ? (Map) task.get("attributes") : new HashMap();
            Map dynVars = task.get("dynamicVariables") instanceof Map ? (Map) task.get("dynamicVariables") : new HashMap();
            boolean isMain = "true".equalsIgnoreCase(String.valueOf(task.get("isMainTask")));
            Long id = insertTask(wfID, getTaskID(task), taskName(task), taskMOID(task), isMain, null, null, null, attrs, dynVars);
            // When two exported tasks share an associationID, the later one's new id wins. In the
            // second pass, a link to an id that is not in the export resolves to null here, and
            // that null is stored.
            newIDs.put(String.valueOf(task.get("associationID")), id);
        }
        for (Object o : tasks) {
            Map task = (Map) o;
            Long id = newIDs.get(String.valueOf(task.get("associationID")));
            // Every link is written in one update per task. A task with no nextTask, abortTask or
            // failTask gets null for that link, because String.valueOf(null) is "null" and that is
            // not a key of newIDs.
            OpManagerDBUtil.updateRows("update RunBookTaskAssociation set NEXTASSOCID=?, ABORTASSOCID=?, FAILASSOCID=? where ASSOCID=?",
                    newIDs.get(String.valueOf(task.get("nextTask"))), newIDs.get(String.valueOf(task.get("abortTask"))), newIDs.get(String.valueOf(task.get("failTask"))), id);
        }
    }

    private Long insertTask(Long wfID, Long taskID, String taskName, Long moID, boolean isMain, Long next, Long abort, Long fail, Map attrs, Map dynVars) throws Exception {
        List<Object[]> rows = OpManagerDBUtil.selectRows("insert into RunBookTaskAssociation (RBID, TASKID, TASKNAME, MOID, ISMAINTASK, NEXTASSOCID, ABORTASSOCID, FAILASSOCID) values (?,?,?,?,?,?,?,?) returning ASSOCID",
                wfID, taskID, taskName, moID, Boolean.valueOf(isMain), next, abort, fail);
        if (rows.isEmpty()) {
            throw new Exception("The task " + taskName + " of the workflow " + wfID + " could not be stored");
        }
        Long assocID = ((Number) rows.get(0)[0]).longValue();
        for (Object o : attrs.entrySet()) {
            Map.Entry e = (Map.Entry) o;
            OpManagerDBUtil.updateRows("insert into RunBookTaskAttributes (ASSOCID, ATTRNAME, ATTRVALUE, ISDYNAMIC) values (?,?,?,?)", assocID, String.valueOf(e.getKey()), e.getValue() == null ? null : String.valueOf(e.getValue()), Boolean.FALSE);
        }
        for (Object o : dynVars.entrySet()) {
            Map.Entry e = (Map.Entry) o;
            OpManagerDBUtil.updateRows("insert into RunBookTaskAttributes (ASSOCID, ATTRNAME, ATTRVALUE, ISDYNAMIC) values (?,?,?,?)", assocID, String.valueOf(e.getKey()), e.getValue() == null ? null : String.valueOf(e.getValue()), Boolean.TRUE);
        }
        return assocID;
    }

    /** The kind of a task: its taskID, else the definition named by its taskName. */
    private Long getTaskID(Map task) throws Exception {
        Object id = task.get("taskID");
        if (id != null && !"".equals(String.valueOf(id).trim())) {
            return Long.valueOf(String.valueOf(id).trim());
        }
        Object defID = OpManagerDBUtil.selectValue("select TASKID from RunBookTaskDefinition where NAME=?", String.valueOf(task.get("taskName")));
        if (defID == null) {
            throw new Exception("Workflow task not supported: " + task.get("taskName"));
        }
        return ((Number) defID).longValue();
    }

    private String taskName(Map task) {
        for (String key : new String[]{"name", "displayName", "taskName"}) {
            if (task.get(key) != null) {
                return String.valueOf(task.get(key));
            }
        }
        return null;
    }

    private Long taskMOID(Map task) {
        Object moID = task.get("moID") != null ? task.get("moID") : task.get("deviceMOID");
        if (moID == null || !isNumber(String.valueOf(moID))) {
            return null;
        }
        return Long.valueOf(String.valueOf(moID).trim());
    }

    // ---------------------------------------------------------------- workflows: alarm criteria

    /** Keys of the criteria of the workflow editor and the ProfileCriteria column that each sets. */
    private static final String[][] WF_CRITERIA_COLUMNS = {
        {"statusPollCheck", "STATUSPOLL"}, {"devicemissespolls", "DEVICEMISSESPOLLS"}, {"hardwareMonitorCheck", "HARDWAREMONITOR"},
        {"clearalarm", "CLEAR"}, {"agentDownCheck", "AGENTDOWN"}, {"probeDownCheck", "PROBEDOWN"}, {"interfaceAndPorts", "INTF"},
        {"serviceCheck", "SERVICE"}, {"NTserviceCheck", "WINSERVICE"}, {"mssqlServiceCheck", "MSSQLSERVICE"}, {"adServiceCheck", "ADSERVICE"},
        {"exchangeServiceCheck", "EXCHANGESERVICE"}, {"exchangeMonitorCheck", "EXCHANGEMONITOR"}, {"adMonitorCheck", "ADMONITOR"},
        {"mssqlMonitorCheck", "MSSQLMONITOR"}, {"trapsCheck", "TRAP"}, {"thresholdCheck", "THRESHOLD"}, {"urlCheck", "URL"},
        {"ScriptMonitorCheck", "SCRIPTMONITOR"}, {"processMonitorCheck", "PROCESSMONITOR"}, {"FileMonitorCheck", "FILEMONITOR"},
        {"FolderMonitorCheck", "FOLDERMONITOR"}, {"eventLogCheck", "EVENTLOG"}, {"sysLogCheck", "SYSLOG"}, {"ipslaMonitorCheck", "IPSLAMONITOR"}};

    /**
     * Makes the alarms of the chosen devices run the workflow (the request's wfID): a
     * notification profile that runs the workflow (RunBookNotification), a criteria built from
     * triggerProps' criteriaDetails and the profile's association with each device.
     */
    public void addCriteria(HttpServletRequest request, Properties triggerProps) throws Exception {
        // The request attribute takes precedence over the parameter. A missing or non-numeric wfID
        // ends in a NumberFormatException.
        Long wfID = Long.valueOf(String.valueOf(request.getAttribute("wfID") != null ? request.getAttribute("wfID") : request.getParameter("wfID")).trim());
        Properties criteriaDetails = triggerProps.get("criteriaDetails") instanceof Properties ? (Properties) triggerProps.get("criteriaDetails") : new Properties();
        Long profileID = getWorkflowProfile(wfID, true);
        long criteriaID = CriteriaDBUtil.getInstance().addCriteria(toCriteriaProps(criteriaDetails, "WORKFLOW_" + wfID));
        // At this point the profile may already have been created. It stays when the criteria
        // fails.
        if (criteriaID < 0) {
            throw new Exception("The criteria of the workflow " + wfID + " could not be stored");
        }
        // The devices come from triggerProps first and from criteriaDetails only when triggerProps
        // has none.
        for (String deviceName : getNames(triggerProps.get("selectedDevices") != null ? triggerProps.get("selectedDevices") : criteriaDetails.get("selectedDevices"))) {
            NotificationHandler.getInstance().associateProfileToDevice(profileID, criteriaID, deviceName, "WORKFLOW_ASSOCIATE");
        }
    }

    /** Replaces the alarm trigger of the workflow with the one of triggerProps. */
    public void updateCriteria(HttpServletRequest request, Properties triggerProps, RunBookUtil rbUtil) throws Exception {
        Long wfID = Long.valueOf(String.valueOf(request.getAttribute("wfID") != null ? request.getAttribute("wfID") : request.getParameter("wfID")).trim());
        deleteWorkflowCriteria(wfID);
        addCriteria(request, triggerProps);
    }

    /** Gives the device (the request's deviceName) its own criteria for the alarms that run the workflow (wfID). */
    public void addCriteriaForDevice(HttpServletRequest request, Map jsonProp) throws Exception {
        Long wfID = Long.valueOf(request.getParameter("wfID").trim());
        String deviceName = request.getParameter("deviceName");
        Properties criteriaDetails = new Properties();
        Object details = jsonProp.get("criteriaDetails") != null ? jsonProp.get("criteriaDetails") : jsonProp;
        criteriaDetails.putAll((Map) details);
        Long profileID = getWorkflowProfile(wfID, true);
        for (Object[] row : OpManagerDBUtil.selectRows("select CRITERIAID from ProfileAssociation where PROFILEID=? and AGENT=?", profileID, deviceName)) {
            // This must run before deleteAssociatedProfile, because the select finds the device's
            // criteria through its association rows. A criteria's severities are deleted only when
            // no other device's association still uses that criteria.
            OpManagerDBUtil.updateRows("delete from NotificationSeverity where CRITERIAID=? and CRITERIAID not in (select CRITERIAID from ProfileAssociation where AGENT<>?)", row[0], deviceName);
        }
        NotificationHandler.getInstance().deleteAssociatedProfile(profileID, deviceName);
        // The device's criteria is named WORKFLOW_<wfID>_<deviceName>, while the shared one from
        // addCriteria is WORKFLOW_<wfID>. Example: workflow 12 and device "sw1" give
        // WORKFLOW_12_sw1.
        long criteriaID = CriteriaDBUtil.getInstance().addCriteria(toCriteriaProps(criteriaDetails, "WORKFLOW_" + wfID + "_" + deviceName));
        if (criteriaID < 0) {
            throw new Exception("The criteria of " + deviceName + " for the workflow " + wfID + " could not be stored");
        }
        NotificationHandler.getInstance().associateProfileToDevice(profileID, criteriaID, deviceName, "WORKFLOW_ASSOCIATE");
    }

    /** The notification profile that runs the workflow; made when there is none and create is set, else null. */
    private Long getWorkflowProfile(Long wfID, boolean create) throws Exception {
        // When several profiles run the workflow, the lowest PROFILEID is used.
        Object id = OpManagerDBUtil.selectValue("select PROFILEID from RunBookNotification where RBID=? order by PROFILEID", wfID);
        if (id != null || !create) {
            return id == null ? null : ((Number) id).longValue();
        }
        // A new profile is named "Workflow_<wfID>". It is linked to the workflow twice: by its
        // rbID property and by a RunBookNotification row.
        List<Object[]> rows = OpManagerDBUtil.selectRows("insert into NotificationProfile (PROFILENAME, ACTIONNAME) values (?,?) returning PROFILEID", "Workflow_" + wfID, "Run Workflow");
        if (rows.isEmpty()) {
            throw new Exception("The notification profile of the workflow " + wfID + " could not be stored");
        }
        Long profileID = ((Number) rows.get(0)[0]).longValue();
        OpManagerDBUtil.updateRows("insert into NotificationProfileProps (PROFILEID, PROPNAME, PROPVALUE) values (?,?,?)", profileID, "rbID", String.valueOf(wfID));
        OpManagerDBUtil.updateRows("insert into RunBookNotification (RBID, PROFILEID) values (?,?)", wfID, profileID);
        return profileID;
    }

    /** Removes the criteria and device associations of the workflow's profile; the profile stays. */
    private void deleteWorkflowCriteria(Long wfID) throws Exception {
        Long profileID = getWorkflowProfile(wfID, false);
        if (profileID == null) {
            return;
        }
        // The criteria ids are read before the associations are deleted, since they can only be
        // found through those rows. The time windows go first because their subquery reads
        // ProfileAssociation.
        List<Object[]> criteria = OpManagerDBUtil.selectRows("select distinct CRITERIAID from ProfileAssociation where PROFILEID=?", profileID);
        OpManagerDBUtil.updateRows("delete from NotificationTimeWindow where ID in (select ID from ProfileAssociation where PROFILEID=?)", profileID);
        OpManagerDBUtil.updateRows("delete from ProfileAssociation where PROFILEID=?", profileID);
        for (Object[] row : criteria) {
            // A criteria that another profile's association still uses is kept, with its
            // severities.
            if (OpManagerDBUtil.selectValue("select ID from ProfileAssociation where CRITERIAID=?", row[0]) == null) {
                OpManagerDBUtil.updateRows("delete from NotificationSeverity where CRITERIAID=?", row[0]);
                OpManagerDBUtil.updateRows("delete from ProfileCriteria where CRITERIAID=?", row[0]);
            }
        }
    }

    /** The ProfileCriteria columns of the editor's criteria: all "yes" when every rule is chosen (selectAllRules). */
    private Properties toCriteriaProps(Properties criteriaDetails, String criteriaName) {
        Properties crit = new Properties();
        crit.setProperty("criteriaName", criteriaName);
        // Any value but "no" (ignoring case) selects all rules, and that includes "false".
        boolean all = criteriaDetails.get("selectAllRules") != null && !"no".equalsIgnoreCase(String.valueOf(criteriaDetails.get("selectAllRules")));
        for (String[] entry : WF_CRITERIA_COLUMNS) {
            // WF_CRITERIA_COLUMNS holds no NETWORKPATH entry, so this check never skips a column
            // of this table.
            if (isNPCriteriaRestrictedForStdEdition(entry[1])) {
                continue;
            }
            Object value = criteriaDetails.get(entry[0]);
            // The editor can also send a criteria as {key: {key: value}}, and the inner value is
            // used.
            if (value instanceof Map) {
                value = ((Map) value).get(entry[0]);
            }
            // "true" is stored as "yes" and blank as "no". Any other text is stored as it is, and
            // getCriteriaList reports such text back as "value".
            String text = value == null ? "no" : String.valueOf(value).trim();
            if (all || "true".equalsIgnoreCase(text)) {
                text = "yes";
            }
            crit.setProperty(entry[1], text.length() == 0 ? "no" : text);
        }
        List<String> severities = getNames(criteriaDetails.get("notifySeverity") != null ? criteriaDetails.get("notifySeverity") : criteriaDetails.get("severity"));
        if (severities.isEmpty()) {
            // With no severities given, severities 1, 2 and 3 are used.
            severities = Arrays.asList("1", "2", "3");
        }
        crit.put("notifySeverity", severities.toArray(new String[0]));
        return crit;
    }

    /** Names from a list, an array or a comma separated text. */
    private static List<String> getNames(Object value) {
        List<String> names = new ArrayList<String>();
        if (value == null) {
            return names;
        }
        Collection values = value instanceof Collection ? (Collection) value : value instanceof Object[] ? Arrays.asList((Object[]) value) : Arrays.asList(String.valueOf(value).split(","));
        for (Object o : values) {
            String name = o == null ? "" : String.valueOf(o).trim();
            if (name.length() > 0) {
                names.add(name);
            }
        }
        return names;
    }

    /**
     * The alarm trigger of the workflow for its editor: criteriaProp (each criteria and whether it
     * is chosen), the severities, the devices (selectedDevices) and the profile (profileID).
     */
    public Map getWFCriteria(Long wfID) throws Exception {
        Map critMap = new HashMap();
        Long profileID = getWorkflowProfile(wfID, false);
        Object criteriaID = profileID == null ? null : OpManagerDBUtil.selectValue("select CRITERIAID from ProfileAssociation where PROFILEID=? order by ID", profileID);
        critMap.put("profileID", profileID == null ? "-1" : String.valueOf(profileID));
        critMap.put("criteriaProp", getCriteriaList(criteriaID == null ? -1L : ((Number) criteriaID).longValue()));
        List severities = new ArrayList();
        for (Object[] row : OpManagerDBUtil.selectRows("select SEVERITY from NotificationSeverity where CRITERIAID=? order by SEVERITY", criteriaID)) {
            severities.add(String.valueOf(row[0]));
        }
        critMap.put("severities", severities);
        List devices = new ArrayList();
        if (profileID != null) {
            for (Object[] row : OpManagerDBUtil.selectRows("select pa.AGENT, mo.DISPLAYNAME from ProfileAssociation pa left join ManagedObject mo on mo.NAME=pa.AGENT where pa.PROFILEID=? order by mo.DISPLAYNAME", profileID)) {
                Properties p = new Properties();
                p.setProperty("name", String.valueOf(row[0]));
                p.setProperty("displayName", row[1] == null ? String.valueOf(row[0]) : String.valueOf(row[1]));
                devices.add(p);
            }
        }
        critMap.put("selectedDevices", devices);
        return critMap;
    }

    /**
     * The criteria of the profile's association with the device for its editor: each criteria
     * (name, displayName) and whether it is chosen (selected); none is chosen for profile -1 or
     * a device the profile is not associated with.
     */
    public List getProfileCriteriaList(long profileID, String deviceName) {
        Object criteriaID = null;
        if (profileID != -1L) {
            criteriaID = deviceName == null
                    ? OpManagerDBUtil.selectValue("select CRITERIAID from ProfileAssociation where PROFILEID=? order by ID", profileID)
                    : OpManagerDBUtil.selectValue("select CRITERIAID from ProfileAssociation where PROFILEID=? and AGENT=?", profileID, deviceName);
        }
        return getCriteriaList(criteriaID == null ? -1L : ((Number) criteriaID).longValue());
    }

    private List getCriteriaList(long criteriaID) {
        Map<String, String> chosen = new HashMap<String, String>();
        if (criteriaID != -1L) {
            for (String[] entry : WF_CRITERIA_COLUMNS) {
                // The column names come only from WF_CRITERIA_COLUMNS. This runs one query per
                // column, one criteria at a time.
                Object value = OpManagerDBUtil.selectValue("select " + entry[1] + " from ProfileCriteria where CRITERIAID=?", criteriaID);
                chosen.put(entry[1], value == null ? "no" : String.valueOf(value));
            }
        }
        List list = new ArrayList();
        Map<String, String> names = NotificationUtil.getCriteriaMap();
        for (String[] entry : WF_CRITERIA_COLUMNS) {
            if (isNPCriteriaRestrictedForStdEdition(entry[1])) {
                continue;
            }
            Properties p = new Properties();
            p.setProperty("name", entry[0]);
            p.setProperty("column", entry[1]);
            p.setProperty("displayName", NmsUtil.GetString(names.get(entry[1]) != null ? names.get(entry[1]) : entry[1]));
            String value = chosen.get(entry[1]);
            // A column counts as chosen unless its value is "no". A value other than yes or no is
            // shown as "value".
            p.put("selected", Boolean.valueOf(value != null && !"no".equalsIgnoreCase(value)));
            if (value != null && !"no".equalsIgnoreCase(value) && !"yes".equalsIgnoreCase(value)) {
                p.setProperty("value", value);
            }
            list.add(p);
        }
        return list;
    }

    /** Whether the criteria column is one that the standard edition leaves out: network paths. */
    public boolean isNPCriteriaRestrictedForStdEdition(String columnName) {
        return "NETWORKPATH".equalsIgnoreCase(columnName) && (NmsUtil.isOPMStandardEdition || NmsUtil.isOPMLiteEdition);
    }

    // ---------------------------------------------------------------- workflows: schedules

    /** Runs the workflow on a schedule: the schedule settings of triggerProps (see Schedule) on its selectedDevices. */
    public void addSchedule(Properties triggerProps, Long wfID) throws Exception {
        Map schedMap = toScheduleMap(triggerProps, wfID);
        new WorkflowScheduleHandler().addWfSchedule(schedMap);
    }

    /** Replaces the schedule of the workflow with the one of triggerProps. */
    public void updateSchedule(Properties triggerProps, Long wfID) throws Exception {
        // When several schedules exist, the lowest SCHED_TASK_ID is used. Without one, the update
        // becomes an add.
        Object schedID = OpManagerDBUtil.selectValue("select SCHED_TASK_ID from RBTaskSchedule where RBID=? order by SCHED_TASK_ID", wfID);
        if (schedID == null) {
            addSchedule(triggerProps, wfID);
            return;
        }
        Map schedMap = toScheduleMap(triggerProps, wfID);
        schedMap.put("schedID", String.valueOf(schedID));
        new WorkflowScheduleHandler().updateWfSchedule(schedMap);
    }

    private Map toScheduleMap(Properties triggerProps, Long wfID) throws Exception {
        // The schedule settings are read from scheduleDetails when it is a map, else from
        // triggerProps itself.
        Map source = triggerProps.get("scheduleDetails") instanceof Map ? (Map) triggerProps.get("scheduleDetails") : triggerProps;
        Map schedMap = new HashMap();
        for (Object o : source.entrySet()) {
            Map.Entry e = (Map.Entry) o;
            // Only text and numbers are copied, and they are stored as text. Lists come back below
            // only for the day and month keys.
            if (e.getValue() instanceof String || e.getValue() instanceof Number) {
                schedMap.put(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
            }
        }
        if (schedMap.get("schedType") == null) {
            throw new Exception("The schedule of the workflow " + wfID + " has no schedType");
        }
        for (String key : new String[]{"weeklyDay", "monthlyDay", "yearlyMonth"}) {
            if (source.get(key) instanceof Collection || source.get(key) instanceof Object[]) {
                // Day and month lists are joined by commas, for example [1, 3] becomes "1,3".
                schedMap.put(key, String.join(",", getNames(source.get(key))));
            }
        }
        // selectedDevices holds names. It is dropped here and replaced by selectedDevicesStr,
        // which holds MOIDs.
        schedMap.remove("selectedDevices");
        schedMap.put("rbID", String.valueOf(wfID));
        List<String> moIDs = new ArrayList<String>();
        Object devices = source.get("selectedDevicesStr") != null ? source.get("selectedDevicesStr") : source.get("selectedDevices");
        if (devices == null) {
            devices = triggerProps.get("selectedDevices");
        }
        for (String device : getNames(devices)) {
            // Numeric entries are taken as MOIDs as given. Names without a MOID (0 or less) are
            // dropped without notice.
            if (isNumber(device)) {
                moIDs.add(device);
            } else {
                long moID = MODBUtil.getInstance().getMoID(device);
                if (moID > 0) {
                    moIDs.add(String.valueOf(moID));
                }
            }
        }
        schedMap.put("selectedDevicesStr", moIDs.toArray(new String[0]));
        return schedMap;
    }

    /**
     * The schedule of the workflow for its editor: its settings with its frequency and status,
     * its id (schedID) and its devices (selectedDevices); empty when it has none or the trigger
     * has no schedule.
     */
    public Map getWFSchedules(String wfID, int triggerType) {
        Map schedules = new HashMap();
        // Only triggerType 0 (schedule) and 2 (schedule and alarm) have a schedule, matching
        // removeAssociatedWorkflow.
        if (triggerType != 0 && triggerType != 2) {
            return schedules;
        }
        Object schedID = OpManagerDBUtil.selectValue("select SCHED_TASK_ID from RBTaskSchedule where RBID=? order by SCHED_TASK_ID", Long.valueOf(wfID.trim()));
        if (schedID == null) {
            return schedules;
        }
        Long id = ((Number) schedID).longValue();
        schedules.putAll(ScheduleHandler.getInstance().getScheduledDetails(id));
        schedules.remove("selectedDevicesStr");
        schedules.remove("rbID");
        schedules.put("schedID", String.valueOf(id));
        List devices = new ArrayList();
        for (Object[] row : OpManagerDBUtil.selectRows("select mo.MOID, mo.NAME, mo.DISPLAYNAME from RBTaskScheduleVsElement se inner join ManagedObject mo on mo.MOID=se.MOID where se.SCHED_TASK_ID=? order by mo.DISPLAYNAME", id)) {
            Properties p = new Properties();
            p.setProperty("moid", String.valueOf(row[0]));
            p.setProperty("name", String.valueOf(row[1]));
            p.setProperty("displayName", String.valueOf(row[2]));
            devices.add(p);
        }
        schedules.put("selectedDevices", devices);
        return schedules;
    }

    /**
     * Stops the workflow from running on the device: triggerType 0 takes it out of the
     * workflow's schedules, 1 out of the alarm trigger, 2 out of both. False when it failed.
     */
    public boolean removeAssociatedWorkflow(String deviceName, Long wfID, int triggerType) {
        try {
            if (triggerType == 0 || triggerType == 2) {
                long moID = MODBUtil.getInstance().getMoID(deviceName);
                // Deleting no row counts as success. Only a negative result from updateRows fails.
                if (OpManagerDBUtil.updateRows("delete from RBTaskScheduleVsElement where MOID=? and SCHED_TASK_ID in (select SCHED_TASK_ID from RBTaskSchedule where RBID=?)", moID, wfID) < 0) {
                    return false;
                }
            }
            if (triggerType == 1 || triggerType == 2) {
                Long profileID = getWorkflowProfile(wfID, false);
                if (profileID != null) {
                    NotificationHandler.getInstance().deleteAssociatedProfile(profileID, deviceName);
                }
            }
            return true;
        } catch (Exception e) {
            OpManagerLogger.RBA_ERR.logException(e, 1);
            return false;
        }
    }

    // ---------------------------------------------------------------- dashboards and widgets

    /** Widths in percent of the columns of a dashboard with that many columns, when the request gives none. */
    private static int[] defaultColumnWidths(int columns) {
        int[] widths = new int[Math.max(columns, 1)];
        for (int i = 0; i < widths.length; i++) {
            // Integer division: 3 columns get 33 each, 99 in all.
            widths[i] = 100 / widths.length;
        }
        return widths;
    }

    /** The column count (noOfColumns, 1 to 4, 2 when not given) and widths (columnWidth1..4) of a dashboard request. */
    private int[] getColumnWidths(HttpServletRequest request) {
        String count = request.getParameter("noOfColumns") != null ? request.getParameter("noOfColumns") : request.getParameter("columns");
        // The column count is clamped to 1..4: "7" gives 4, "0" gives 1, and no value gives 2.
        int columns = isNumber(count) ? Math.min(4, Math.max(1, Integer.parseInt(count.trim()))) : 2;
        int[] widths = defaultColumnWidths(columns);
        for (int i = 0; i < columns; i++) {
            String width = request.getParameter("columnWidth" + (i + 1));
            if (isNumber(width)) {
                widths[i] = Integer.parseInt(width.trim());
            }
        }
        return widths;
    }

    public static Long[] getIDs(String ids) {
        List<Long> list = new ArrayList<Long>();
        for (String id : getNames(ids)) {
            // Entries that are not all digits are dropped without notice: "1,x,3" gives [1, 3].
            if (id.matches("\\d+")) {
                list.add(Long.valueOf(id));
            }
        }
        return list.toArray(new Long[0]);
    }

    /**
     * Creates the dashboard of the request (dashboardName, dashboardDesc, the columns, the
     * widgets to put on it in widgetIDs and its users in selectedUserIDs and selectedRoleIDs)
     * for the user of the request: its dashboardID and dashboardName.
     */
    public Map createDashboard(HttpServletRequest request) throws Exception {
        String name = request.getParameter("dashboardName").trim();
        String desc = request.getParameter("dashboardDesc") != null ? request.getParameter("dashboardDesc") : request.getParameter("description");
        int[] widths = getColumnWidths(request);
        Long[] widgets = getIDs(request.getParameter("widgetIDs") != null ? request.getParameter("widgetIDs") : request.getParameter("widgetID"));
        Set<Long> users = new java.util.HashSet<Long>();
        Set<Long> roles = new java.util.HashSet<Long>();
        for (String param : new String[]{"selectedUserIDs", "selectedRoleIDs"}) {
            String value = request.getParameter(param);
            // User and role ids are read only from a JSON array such as "[1,2]". Any other form
            // adds none, and a non-numeric entry throws.
            if (value != null && value.trim().startsWith("[")) {
                JSONArray arr = new JSONArray(value);
                for (int i = 0; i < arr.length(); i++) {
                    ("selectedUserIDs".equals(param) ? users : roles).add(arr.getLong(i));
                }
            }
        }
        String tabFrom = request.getParameter("tabFrom") == null ? "" : request.getParameter("tabFrom");
        long dashboardID = new DashboardOperations().createDashboard(name, desc, widths.length, widths, widgets, tabFrom, getUserId(), users, roles);
        Map result = new LinkedHashMap();
        result.put("dashboardID", dashboardID);
        result.put("dashboardName", name);
        return result;
    }

    /**
     * Saves the name, description and columns of the dashboard (dashboardId), the positions of
     * its widgets (widgetPosition, "associationID_level" pairs) and who may see it.
     */
    public Map updateDashboardLayout(HttpServletRequest request, Set<Long> userIDs, Set<Long> roleIDs, Long ownerID, boolean updateOwner) throws Exception {
        Long dashboardID = Long.valueOf(request.getParameter("dashboardId").trim());
        String name = request.getParameter("dashboardName").trim();
        String desc = request.getParameter("dashboardDesc") != null ? request.getParameter("dashboardDesc") : request.getParameter("description");
        if (desc == null) {
            // With no description in the request, the stored one is kept.
            Object old = OpManagerDBUtil.selectValue("select DESCRIPTION from Dashboard where DASHBOARDID=?", dashboardID);
            desc = old == null ? "" : String.valueOf(old);
        }
        int[] widths = getColumnWidths(request);
        new DashboardOperations().editDashboardLayout(dashboardID, name, desc, widths.length, widths);
        if (request.getParameter("widgetPosition") != null && request.getParameter("widgetPosition").trim().length() > 0) {
            new DashboardView().savePosition(dashboardID, request.getParameter("widgetPosition").trim());
        }
        UserApiUtil.getInstance().updateDashboardUserList(dashboardID, userIDs, roleIDs, ownerID, updateOwner);
        Map result = new LinkedHashMap();
        result.put("dashboardID", dashboardID);
        result.put("dashboardName", name);
        result.put("message", NmsUtil.GetString("webclient.api.dashboardLayout.update.success"));
        return result;
    }

    /** Deletes the dashboard with its widgets, columns and users. */
    public void deleteDashboard(long dashboardID) throws Exception {
        if (OpManagerDBUtil.selectValue("select DASHBOARDID from Dashboard where DASHBOARDID=?", dashboardID) == null) {
            throw new Exception("No dashboard with the id " + dashboardID);
        }
        List<Long> widgets = new ArrayList<Long>();
        for (Object[] row : OpManagerDBUtil.selectRows("select ASSOCIATIONID from WidgetAssociation where DASHBOARDID=?", dashboardID)) {
            widgets.add(((Number) row[0]).longValue());
        }
        // The widgets are removed first, then the columns and user and role mappings, and the
        // dashboard row last. The cache is updated only after the row is gone.
        for (Long widget : widgets) {
            removeWidget(widget);
        }
        OpManagerDBUtil.updateRows("delete from DashboardColumns where DASHBOARDID=?", dashboardID);
        OpManagerDBUtil.updateRows("delete from DashboardUserMapping where DASHBOARD_ID=?", dashboardID);
        OpManagerDBUtil.updateRows("delete from DashboardRoleMapping where DASHBOARD_ID=?", dashboardID);
        if (OpManagerDBUtil.updateRows("delete from Dashboard where DASHBOARDID=?", dashboardID) < 0) {
            throw new Exception("The dashboard " + dashboardID + " could not be deleted");
        }
        UserApiUtil.getInstance().updateCacheFordashboardDelete(dashboardID);
    }

    private boolean removeWidget(Long widgetAssocID) {
        // Levels and auth keys go before the association row. The result tells whether that row
        // existed.
        OpManagerDBUtil.updateRows("delete from WidgetLevel where ASSOCIATIONID=?", widgetAssocID);
        OpManagerDBUtil.updateRows("delete from WidgetAuthKey where WIDGETID=?", widgetAssocID);
        int deleted = OpManagerDBUtil.updateRows("delete from WidgetAssociation where ASSOCIATIONID=?", widgetAssocID);
        new DashboardView().deleteWidget(widgetAssocID);
        return deleted > 0;
    }

    /**
     * The widgets that can be put on a dashboard of the product (tabFrom NFA, FWA, NCM or the
     * product itself): widgetID, name, displayName, description and the preview image.
     */
    public List showWidgets(String tabFrom, HttpServletRequest request) {
        List widgets = new ArrayList();
        for (Object[] row : OpManagerDBUtil.selectRows("select WIDGETID, WIDGETNAME, WIDGETDESCRIPTION, IMAGELOCATION from Widget order by WIDGETNAME")) {
            String name = String.valueOf(row[1]);
            boolean nfaWidget = name.toLowerCase(Locale.ENGLISH).contains("nfa") || name.toLowerCase(Locale.ENGLISH).contains("netflow");
            // NFA and FWA tabs show only widgets whose name holds "nfa" or "netflow". Every other
            // tab shows only the others, and "all" shows every widget.
            if (("NFA".equalsIgnoreCase(tabFrom) || "FWA".equalsIgnoreCase(tabFrom)) != nfaWidget && !"all".equalsIgnoreCase(tabFrom)) {
                continue;
            }
            Properties p = new Properties();
            p.setProperty("widgetID", String.valueOf(row[0]));
            p.setProperty("name", name);
            p.setProperty("displayName", NmsUtil.GetString(name));
            p.setProperty("description", row[2] == null ? "" : NmsUtil.GetString(String.valueOf(row[2])));
            p.setProperty("image", row[3] == null ? "" : String.valueOf(row[3]));
            widgets.add(p);
        }
        return widgets;
    }

    /** Puts the widgets of the request (widgetIDs) on its dashboard (dashboardName); their association ids, none when it failed. */
    public Long[] addWidgets(HttpServletRequest request) {
        try {
            // An unknown dashboard, no widget ids, or any error gives an empty array.
            Long dashboardID = UserApiUtil.getInstance().getDashboardId(request.getParameter("dashboardName"));
            Long[] widgets = getIDs(request.getParameter("widgetIDs") != null ? request.getParameter("widgetIDs") : request.getParameter("widgetID"));
            if (dashboardID == null || widgets.length == 0) {
                return new Long[0];
            }
            return new DashboardOperations().associateWidgets(dashboardID, widgets);
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "APIUtil :: Unable to add the widgets to " + request.getParameter("dashboardName"), e);
            return new Long[0];
        }
    }

    /** The settings of the widget (widgetID, its association id) for its edit dialog, with the dialog's page. */
    public Map editWidget(HttpServletRequest request) throws Exception {
        Long widgetID = Long.valueOf(request.getParameter("widgetID").trim());
        EditWidgetResponse widgetResponse = new EditWidgetResponse();
        WidgetUtil.setBasicWidgetProps(widgetResponse, widgetID);
        WidgetUtil.setValuesInRequest(widgetID, request, widgetResponse);
        WidgetDataSource dataSource = WidgetUtil.getWidgetDataSource(widgetID);
        if (dataSource != null) {
            // The data source may replace the response with its own.
            widgetResponse = dataSource.showEdit(widgetID, request, null, widgetResponse);
        }
        Map result = new HashMap(widgetResponse.getResponseMap());
        result.put("page", widgetResponse.getPage());
        return result;
    }

    /** Saves the settings of the widget's edit dialog (widgetID and the dialog's fields); false when it failed. */
    public boolean updateWidget(HttpServletRequest request) {
        try {
            Long widgetID = Long.valueOf(request.getParameter("widgetID").trim());
            WidgetUtil.setNameDescInDO(widgetID, request);
            WidgetDataSource dataSource = WidgetUtil.getWidgetDataSource(widgetID);
            if (dataSource != null) {
                dataSource.saveEdit(widgetID, request, null);
            }
            // The widget cache is cleared so that the next read shows the new settings.
            OpmanagerReportCache.getInstance().clearWidgetCache();
            return true;
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "APIUtil :: Unable to update the widget " + request.getParameter("widgetID"), e);
            return false;
        }
    }

    /** Removes the widget (widgetID) from its dashboard; false when there was none. */
    public boolean deleteWidget(HttpServletRequest request) {
        try {
            Long widgetID = Long.valueOf(request.getParameter("widgetID").trim());
            // The dashboard is looked up before the widget is removed, since it is found through
            // the widget's association.
            Long dashboardID = UserApiUtil.getInstance().getAssociatedDashboardId(widgetID);
            boolean deleted = removeWidget(widgetID);
            UserApiUtil.getInstance().updateCacheForWidgetAssociation(dashboardID, null, new Long[]{widgetID});
            return deleted;
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "APIUtil :: Unable to delete the widget " + request.getParameter("widgetID"), e);
            return false;
        }
    }

    /** The key that shows the widget (widgetID) outside the product, made anew when regenerate is true, with its link. */
    public Map embedWidget(HttpServletRequest request) throws Exception {
        String widgetID = request.getParameter("widgetID").trim();
        // Only "true" in regenerate makes a new key. Any other value keeps the current one.
        String authKey = WidgetUtil.getWidgetAuthKey(widgetID, getUserId(), "true".equalsIgnoreCase(request.getParameter("regenerate")));
        Map result = new LinkedHashMap();
        result.put("widgetID", widgetID);
        result.put("authKey", authKey);
        result.put("embedURL", "/apiclient/ember/index.jsp#/EmbedWidget/" + widgetID + "?authKey=" + authKey);
        return result;
    }

    /** The key that shows the CCTV view (cctvID) outside the product, made anew when regenerate is true, with its link. */
    public Map embedCCTV(HttpServletRequest request) throws Exception {
        String cctvID = request.getParameter("cctvID").trim();
        String authKey = CCTVUtil.getCCTVAuthKey(cctvID, getUserId(), "true".equalsIgnoreCase(request.getParameter("regenerate")));
        Map result = new LinkedHashMap();
        result.put("cctvID", cctvID);
        result.put("authKey", authKey);
        result.put("embedURL", "/apiclient/ember/index.jsp#/EmbedCCTV/" + cctvID + "?authKey=" + authKey);
        return result;
    }

    private static Map apiGridContainer = null;

    /**
     * The columns of the grid widgets, by widget name: colNamesList (text keys of the column
     * titles) and colModelList, read once from the grid definitions (conf/apiGridContainer.json);
     * empty when there are none.
     */
    public synchronized Map getAPIGridContainer() {
        // Read only once. A missing or unreadable file leaves an empty or partial map that stays
        // cached until restart.
        if (apiGridContainer == null) {
            Map grids = new HashMap();
            File file = new File(FileConstants.CONF_DIR + "apiGridContainer.json");
            if (file.exists()) {
                try {
                    JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
                    for (String widgetName : json.keySet()) {
                        grids.put(widgetName, json.getJSONObject(widgetName));
                    }
                } catch (Exception e) {
                    OpManagerLogger.printErr(1, "APIUtil :: Unable to read the grid widgets of " + file, e);
                }
            }
            apiGridContainer = grids;
        }
        return apiGridContainer;
    }

    /**
     * The availability dashboard of a business view (filter ending in _bv), a category (filter
     * CategoryDashboard) or a group (its name) for the period: the availability per period
     * (availPercent), the distribution, the least available devices and the average availability.
     */
    public Map getAvailabilityDashboardData(String period, String filter, HttpServletRequest request, HttpServletResponse response, String category) throws Exception {
        AvailRepGenerator avr = AvailRepGenerator.getInstance();
        TimeObject timeQuery;
        // Period "23" is the custom one and needs startTime and endTime as dd/MM/yyyy HH:mm.
        // Otherwise the period code decides.
        if (period != null && "23".equals(period) && request.getParameter("startTime") != null && request.getParameter("endTime") != null) {
            SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm");
            timeQuery = AvailabilityQueryGenerator.getInstance().constructCustomTimeQuery(formatter.parse(request.getParameter("startTime")), formatter.parse(request.getParameter("endTime")), filter);
            timeQuery.reportGroup = "12";
        } else {
            timeQuery = avr.getTimeQuery(period, "12", request);
        }
        String vId = null;
        String categoryName = category;
        if (filter != null && filter.endsWith("_bv")) {
            timeQuery.groupID = 21;
            timeQuery.additionalGroups = new String[]{filter};
            // A filter ending in _bv names its map by appending "iew.netmap": "xyz_bv" becomes
            // "xyz_bview.netmap".
            vId = filter + "iew.netmap";
            if (categoryName == null || categoryName.trim().length() == 0) {
                categoryName = CategoryHandler.getInstance().getCategoryForMap(vId);
            }
        } else if ("CategoryDashboard".equals(filter)) {
            // the devices of the category (all of them without one), as the infrastructure reports take
            // them: those of the user's business views for a user restricted to them (getUserName)
            timeQuery.groupID = 17;
            timeQuery.userName = getUserName();
            if (categoryName != null && categoryName.trim().length() > 0) {
                timeQuery.reportGroup = categoryName;
            }
        } else if (filter != null) {
            timeQuery.groupID = 52;
            timeQuery.additionalGroups = new String[]{String.valueOf(LogicalGroupUtil.getInstance().getGroupId(filter))};
        }
        Map dashboard = new LinkedHashMap();
        dashboard.put("availPercent", avr.getAvailPercent(-1L, request, categoryName, filter, vId));
        dashboard.put("distribution", avr.getDistributionData(null, request, response, timeQuery));
        dashboard.put("leastAvailable", avr.getLeastData(request, timeQuery));
        dashboard.put("averageAvailability", avr.getAverageData(null, request, response, timeQuery));
        dashboard.put("period", timeQuery.shortTimeLabel);
        return dashboard;
    }

    // ---------------------------------------------------------------- graph formats

    /** The series as Rickshaw draws them: graphData, each series a name and its points (x in seconds, y). */
    public Properties getRickshawFormatData(String[] seriesNames, List time, List[] data) {
        Properties prop = new Properties();
        List series = new ArrayList();
        for (int i = 0; i < seriesNames.length; i++) {
            Map s = new LinkedHashMap();
            s.put("name", seriesNames[i]);
            List points = new ArrayList();
            // Points stop at the shorter of time and the series. A null series has no points.
            for (int j = 0; j < time.size() && data[i] != null && j < data[i].size(); j++) {
                Map point = new LinkedHashMap();
                // Rickshaw takes x in seconds, so a time of 1700000000000 ms becomes 1700000000.
                point.put("x", toMillis(time.get(j)) / 1000);
                point.put("y", toDouble(data[i].get(j)));
                points.add(point);
            }
            s.put("data", points);
            series.add(s);
        }
        prop.put("graphData", series);
        prop.put("seriesNames", Arrays.asList(seriesNames));
        return prop;
    }

    /** The series as the charts of the web client draw them: seriesname, xyTitles, suffix (the unit) and [time, value] points. */
    public List getZCFormatData(String[] seriesNames, List time, List[] data, String unit) {
        List chartList = new ArrayList();
        for (int i = 0; i < seriesNames.length; i++) {
            List points = new ArrayList();
            for (int j = 0; j < time.size() && data[i] != null && j < data[i].size(); j++) {
                points.add(new Object[]{toMillis(time.get(j)), toDouble(data[i].get(j))});
            }
            Map series = new HashMap();
            series.put("seriesname", seriesNames[i]);
            series.put("xyTitles", Arrays.asList(NmsUtil.GetString("webclient.devices.intftypes.time"), unit == null ? "" : unit));
            series.put("suffix", unit == null ? "" : unit);
            series.put("data", points);
            chartList.add(series);
        }
        return chartList;
    }

    /** The series as rows of a spreadsheet: the time in the default format, then a column per series. */
    public List getZCFormatDataXLS(String[] seriesNames, List time, List[] data, String unit) {
        List rows = new ArrayList();
        SimpleDateFormat format = ReportUtil.getInstance().getDefaultDateTimeformat();
        String suffix = unit == null || unit.length() == 0 ? "" : " (" + unit + ")";
        for (int j = 0; j < time.size(); j++) {
            Map row = new LinkedHashMap();
            row.put(NmsUtil.GetString("webclient.devices.intftypes.time"), format.format(new Date(toMillis(time.get(j)))));
            for (int i = 0; i < seriesNames.length; i++) {
                // A missing value is left blank in its cell.
                row.put(seriesNames[i] + suffix, data[i] != null && j < data[i].size() ? data[i].get(j) : "");
            }
            rows.add(row);
        }
        return rows;
    }

    /** A Rickshaw graph (graphData: series of {x in seconds, y} points) in the format of getZCFormatData. */
    public List convertRickshawGraphToZChart(Map graph) {
        List chartList = new ArrayList();
        Object graphData = graph == null ? null : graph.get("graphData");
        if (!(graphData instanceof List)) {
            return chartList;
        }
        for (Object o : (List) graphData) {
            Map series = (Map) o;
            List points = new ArrayList();
            if (series.get("data") instanceof List) {
                for (Object p : (List) series.get("data")) {
                    Map point = (Map) p;
                    // x comes back in seconds and toMillis turns it into milliseconds again.
                    points.add(new Object[]{toMillis(point.get("x")), toDouble(point.get("y"))});
                }
            }
            Map zSeries = new HashMap();
            zSeries.put("seriesname", series.get("name"));
            zSeries.put("data", points);
            chartList.add(zSeries);
        }
        return chartList;
    }

    /**
     * The process graph of a process monitor (its graphDataList: time, ttime, cpu, memory,
     * absmemory and ic a point) as a chart each: cpu, memory, absmemory and ic.
     */
    public Map convertProcessGraphDataToZChart(Properties processData) {
        Map charts = new LinkedHashMap();
        String[][] seriesKeys = {{"cpu", "CPU Utilization", "%"}, {"memory", "Memory Utilization", "%"}, {"absmemory", "Memory", "KB"}, {"ic", "Instance Count", ""}};
        List dataList = processData.get("graphDataList") instanceof List ? (List) processData.get("graphDataList") : new ArrayList();
        for (String[] key : seriesKeys) {
            List points = new ArrayList();
            // The list is read from its end, so the points come out in the reverse of
            // graphDataList's order. Entries without ttime or the value are skipped.
            for (int i = dataList.size() - 1; i >= 0; i--) {
                Map point = (Map) dataList.get(i);
                if (point.get("ttime") != null && point.get(key[0]) != null) {
                    points.add(new Object[]{toMillis(point.get("ttime")), toDouble(point.get(key[0]))});
                }
            }
            Map series = new HashMap();
            series.put("seriesname", NmsUtil.GetString(key[1]));
            series.put("xyTitles", Arrays.asList(NmsUtil.GetString("webclient.devices.intftypes.time"), key[2]));
            series.put("suffix", key[2]);
            series.put("data", points);
            List chart = new ArrayList();
            chart.add(series);
            charts.put(key[0], chart);
        }
        return charts;
    }

    /** A time as milliseconds: a Date, or a number in seconds (before 1973 as milliseconds) or in milliseconds. */
    private static long toMillis(Object time) {
        if (time instanceof Date) {
            return ((Date) time).getTime();
        }
        long value = time instanceof Number ? ((Number) time).longValue() : (long) Double.parseDouble(String.valueOf(time).trim());
        // Numbers below 100000000000 count as seconds and are multiplied by 1000, so 1700000000
        // becomes 1700000000000. Larger numbers are taken as milliseconds and returned unchanged.
        return value < 100000000000L ? value * 1000 : value;
    }

    private static Object toDouble(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        try {
            return Double.valueOf(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            // Text that is not a number is passed on unchanged.
            return value;
        }
    }

    // ---------------------------------------------------------------- checks of request values

    /** Status icons of the monitor groups of the device snapshot: all clear, or some down. */
    public static final String statusClearIcon = "/webclient/devices/images/servicestatus5.gif";
    public static final String statusDownIcon = "/webclient/devices/images/servicestatus4.gif";

    /**
     * Only < and > are forbidden in a name.
     */
    private static final Pattern NAME_FORBIDDEN = Pattern.compile("[<>]");
    private static final Pattern PROPERTY_FORBIDDEN = Pattern.compile("[\\\\/:*?\"<>|%#&]");

    /** Whether a request value is given: not null and not blank. */
    public boolean checkParameter(String value) {
        return value != null && value.trim().length() > 0;
    }

    /** Whether a device (or credential) name holds a character that a name may not hold (&lt; or &gt;). */
    public boolean isValidDeviceName(String name) {
        return name != null && NAME_FORBIDDEN.matcher(name).find();
    }

    /** Whether a device property holds a character that it may not hold: \ / : * ? " &lt; &gt; | % # &amp;. */
    public boolean isHTMLTagPresent(String value) {
        return value != null && PROPERTY_FORBIDDEN.matcher(value).find();
    }

    /** The name cut to length characters with "..." when it is longer; "" for none. */
    public String getCompactName(String name, int length) {
        if (name == null) {
            return "";
        }
        // The result is longer than length by the three dots: ("abcdefghijklmnop", 13) gives
        // "abcdefghijklm...".
        return name.length() > length ? name.substring(0, length) + "..." : name;
    }

    /** A number cut to three decimals as OpManagerUtil.roundOff does, as text. */
    public String roundOff(double value) {
        return OpManagerUtil.getInstance().roundOff(value);
    }

    /** A number in text cut to three decimals (roundOff(double)); the text itself when it is no number. */
    public String roundOff(String value) {
        if (value == null) {
            return "";
        }
        try {
            return OpManagerUtil.getInstance().roundOff(Double.parseDouble(value.trim()));
        } catch (NumberFormatException e) {
            return value;
        }
    }

    /** The average size of a packet: the octets over the packets, 0 without packets. */
    public double calculateAveragePackets(long octets, long packets) {
        // 1500 octets over 10 packets give 150.0.
        return packets <= 0 ? 0 : (double) octets / packets;
    }

    /** The condition that clears a threshold of the given condition: &gt; by &lt;=, &lt; by &gt;=, = by !=, contains by notcontains and the like. */
    public String getOppSeverityCond(String thresholdType) {
        if (thresholdType == null) {
            return null;
        }
        String[][] opposites = {{">", "<="}, {">=", "<"}, {"<", ">="}, {"<=", ">"}, {"=", "!="}, {"!=", "="}, {"contains", "notcontains"},
            {"notcontains", "contains"}, {"equals", "notequals"}, {"notequals", "equals"}, {"startswith", "notstartswith"}, {"endswith", "notendswith"}};
        String type = thresholdType.trim();
        for (String[] pair : opposites) {
            if (pair[0].equalsIgnoreCase(type)) {
                return pair[1];
            }
        }
        // An unknown condition is returned trimmed, as its own opposite.
        return type;
    }

    /** Text keys of the periods of the reports and widgets. */
    private static final String[][] TIME_PERIODS = {
        {"onehour", "webclient.reports.timeframe.last1hr"}, {"Last 1 hour", "webclient.reports.timeframe.last1hr"},
        {"twohours", "webclient.reports.timeframe.last2hrs"}, {"Last 2 hours", "webclient.reports.timeframe.last2hrs"},
        {"fourhours", "webclient.reports.timeframe.last4hrs"}, {"Last 4 hours", "webclient.reports.timeframe.last4hrs"},
        {"sixhours", "webclient.reports.timeframe.last6hrs"}, {"Last 6 hours", "webclient.reports.timeframe.last6hrs"},
        {"twelvehours", "webclient.reports.timeframe.last12hrs"}, {"Last 12 hours", "webclient.reports.timeframe.last12hrs"},
        {"twfourhours", "webclient.reports.timeframe.last24hrs"}, {"Last 24 hours", "webclient.reports.timeframe.last24hrs"}, {"LAST_24_HOURS", "webclient.reports.timeframe.last24hrs"},
        {"Today", "webclient.reports.topN.today"}, {"Yesterday", "webclient.reports.topN.yesterday"},
        {"thisweek", "webclient.reports.timeframe.thisweek"}, {"This week", "webclient.reports.timeframe.thisweek"},
        {"lastweek", "webclient.reports.timeframe.lastweek"}, {"Last week", "webclient.reports.timeframe.lastweek"},
        {"thismonth", "webclient.reports.timeframe.thismonth"}, {"This month", "webclient.reports.timeframe.thismonth"},
        {"Last_7_Days", "webclient.reports.topN.last7days"}, {"last7days", "webclient.reports.topN.last7days"}, {"Last 7 days", "webclient.reports.topN.last7days"},
        {"Last_30_Days", "webclient.reports.topN.last30days"}, {"last30days", "webclient.reports.topN.last30days"}, {"Last 30 days", "webclient.reports.topN.last30days"},
        {"Last_Month", "webclient.reports.timeframe.lastmonth"}, {"lastmonth", "webclient.reports.timeframe.lastmonth"}, {"Last month", "webclient.reports.timeframe.lastmonth"},
        {"custom", "webclient.reports.timeframe.custom"}};

    /** The shown text of a period of a report (Today, thisweek, Last_7_Days, ...); the period itself when it is not one of them. */
    public String getTimeListDisplayValue(String timePeriod) {
        if (timePeriod == null) {
            return null;
        }
        for (String[] period : TIME_PERIODS) {
            if (period[0].equalsIgnoreCase(timePeriod.trim())) {
                return NmsUtil.GetString(period[1]);
            }
        }
        // A period that is not in the table is returned as given, untrimmed.
        return timePeriod;
    }

    /** The date (yyyy-MM-dd, else the given date's day) at the hour (HH or HH:mm); seconds are zero. */
    public Date parseAndSetDateWithHour(Date date, String day, String hour) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date == null ? new Date() : date);
        if (day != null && day.trim().length() > 0) {
            Date parsed = getDate(day.trim());
            if (parsed != null) {
                Calendar dayCal = Calendar.getInstance();
                dayCal.setTime(parsed);
                cal.set(dayCal.get(Calendar.YEAR), dayCal.get(Calendar.MONTH), dayCal.get(Calendar.DATE));
            }
        }
        int h = 0;
        int m = 0;
        if (hour != null && hour.trim().length() > 0) {
            String[] parts = hour.trim().split(":");
            // "9:30" gives 09:30:00.000, and text that is not a number gives 0. Calendar is
            // lenient, so hour 25 rolls over to 01:00 of the next day.
            h = isNumber(parts[0]) ? Integer.parseInt(parts[0].trim()) : 0;
            m = parts.length > 1 && isNumber(parts[1]) ? Integer.parseInt(parts[1].trim()) : 0;
        }
        cal.set(Calendar.HOUR_OF_DAY, h);
        cal.set(Calendar.MINUTE, m);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    /** The text key of a credential type (SNMP v1/v2, SMI, CLI, ...) when the texts have one, else the type. */
    public String getInternationalizationKey(String type) {
        if (type == null) {
            return null;
        }
        String key = "webclient.credential.type." + type.toLowerCase(Locale.ENGLISH).replaceAll("[^a-z0-9]", "");
        // "SNMP v1" gives webclient.credential.type.snmpv1. When the texts return the key
        // unchanged, the type itself is returned.
        return key.equals(NmsUtil.GetString(key)) ? type : key;
    }

    /** How the values of a monitor are kept: 1 whole numbers, 2 text, 3 decimals; 1 for an unknown monitor. */
    public static int getPollNumericType(String pollID) {
        // Poll ids that are not numbers, and unknown polls, count as whole numbers (1).
        if (pollID == null || !pollID.trim().matches("\\d+")) {
            return 1;
        }
        Object type = OpManagerDBUtil.selectValue("select NUMERICTYPE from PolledData where ID=?", Long.valueOf(pollID.trim()));
        return type == null ? 1 : ((Number) type).intValue();
    }

    private static Map<String, String> categoryCache = null;

    /** The categories of devices: name vs shown name; read again when reload is set. */
    public synchronized Map<String, String> getCategoriesFromCache(boolean reload) {
        if (categoryCache == null || reload) {
            Map<String, String> categories = new LinkedHashMap<String, String>();
            for (Object[] row : OpManagerDBUtil.selectRows("select CATEGORYNAME, MAPDISPLAY from CategoryDefinition order by CATEGORYNAME")) {
                // A category without a shown name shows its own name.
                String name = String.valueOf(row[0]);
                categories.put(name, row[1] == null ? name : NmsUtil.GetString(String.valueOf(row[1])));
            }
            categoryCache = categories;
        }
        return categoryCache;
    }

    /** Whether a router of that type can send flows to the flow analyser: its vendor's routers export NetFlow, and the analyser is there. */
    public boolean isNetFlowSupported(String type) {
        if (type == null || !(NmsUtil.isNetFlow || NmsUtil.isOPMPLUS)) {
            return false;
        }
        String vendor = MODBUtil.getInstance().getVendorName(type);
        if (vendor == null) {
            return false;
        }
        String v = vendor.toLowerCase(Locale.ENGLISH);
        return v.contains("cisco") || v.contains("juniper") || v.contains("huawei") || v.contains("hp") || v.contains("fortinet") || v.contains("palo alto") || v.contains("sonicwall");
    }

    /** Whether the device's type is another than the given one. */
    public boolean isTypeChanged(String deviceName, String type) {
        ManagedObject mo = getRealMO(deviceName);
        // False for an unknown device or no type. The comparison is exact and case-sensitive.
        return mo != null && type != null && !type.trim().equals(mo.getType());
    }

    /** Whether the device is managed. */
    public boolean isDeviceActive(String deviceName) {
        DeviceCache device = DeviceCacheHandler.getInstance().getDevice(deviceName);
        return device != null && device.getManaged();
    }

    // ---------------------------------------------------------------- device settings

    /**
     * Polls the status of the device now: it is up when it answers at its poll address; the new
     * status is stored. False when there is no such device or it could not be stored.
     */
    public boolean UpdateStatus(String deviceName) {
        ManagedObject mo = getRealMO(deviceName);
        if (mo == null) {
            return false;
        }
        try {
            InetAddress address = InetAddress.getByName(getPollUsing(deviceName, true));
            // The timeout is SNMP_TIMEOUT seconds. InetAddress.isReachable uses ICMP echo when it
            // may, else a TCP connection to port 7.
            boolean reachable = address.isReachable(NmsUtil.SNMP_TIMEOUT * 1000);
            TopoAPI topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
            topoAPI.updateStatus(deviceName, reachable ? 5 : 1);
            OpManagerLogger.printLog(4, "APIUtil :: Status of " + deviceName + " polled: " + (reachable ? "reachable" : "not reachable"));
            return true;
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "APIUtil :: Unable to poll the status of " + deviceName, e);
            return false;
        }
    }

    /** The status polling of the device: statusPollEnabled, interval (minutes) and the protocol. */
    public Map getMonitoringDetails(String deviceName) {
        Map details = new LinkedHashMap();
        ManagedObject mo = getRealMO(deviceName);
        if (mo == null) {
            return details;
        }
        PolledData stat = statusPoll(deviceName);
        details.put("name", deviceName);
        details.put("statusPollEnabled", stat != null ? stat.getActive() : mo.getStatusPollEnabled());
        // The period is in seconds and the result in whole minutes: 90 seconds shows as 1.
        details.put("interval", (stat != null ? stat.getPeriod() : mo.getPollInterval()) / 60);
        if (mo instanceof OpManagerObject) {
            details.put("protocol", OpmStatusPollDAO.getInstance().getStatusPollProtocol((OpManagerObject) mo));
        }
        return details;
    }

    /** Sets the status polling of the device: on or off (pollenabled), the protocol and the interval in minutes. */
    public void setMonitoringInterval(String deviceName, String pollEnabled, String protocol, String interval) throws Exception {
        TopoAPI topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        ManagedObject mo = topoAPI.getByName(deviceName);
        if (mo == null) {
            throw new Exception("No device " + deviceName);
        }
        if (pollEnabled != null) {
            mo.setStatusPollEnabled("true".equalsIgnoreCase(pollEnabled.trim()));
        }
        if (isNumber(interval)) {
            // Minutes are stored as seconds: 5 becomes 300.
            mo.setPollInterval(Integer.parseInt(interval.trim()) * 60);
        }
        if (protocol != null && protocol.trim().length() > 0 && mo instanceof OpManagerObject) {
            OpmStatusPollDAO.getInstance().setStatusPollProtocol((OpManagerObject) mo, protocol.trim());
        }
        // The object is saved first. The status poll then follows it, changing only what the
        // request gave.
        topoAPI.updateObject(mo, true, false);
        PolledData stat = statusPoll(deviceName);
        if (stat != null) {
            stat.setActive(pollEnabled != null ? mo.getStatusPollEnabled() : stat.getActive());
            stat.setPeriod(isNumber(interval) ? mo.getPollInterval() : stat.getPeriod());
            ((PollAPI) NmsUtil.getAPI("PollAPI")).modifyPoll(stat, false);
        }
    }

    /** The status poll of the device ("stat" PolledData), which paces its status polling; null without one. */
    private PolledData statusPoll(String deviceName) {
        try {
            // The key is the poll name, the device name in lowercase and the OID, separated by
            // tabs.
            return ((PollAPI) NmsUtil.getAPI("PollAPI")).getPolledData("stat\t" + deviceName.toLowerCase() + "\t2.2.1.16");
        } catch (Exception e) {
            return null;
        }
    }

    /** Sets the interval (seconds) at which the status of the device is polled. */
    public void updatePollInterval(String deviceName, int intervalSeconds) throws Exception {
        TopoAPI topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        ManagedObject mo = topoAPI.getByName(deviceName);
        if (mo == null) {
            throw new Exception("No device " + deviceName);
        }
        mo.setPollInterval(intervalSeconds);
        topoAPI.updateObject(mo, true, false);
        PolledData stat = statusPoll(deviceName);
        if (stat != null) {
            stat.setPeriod(intervalSeconds);
            ((PollAPI) NmsUtil.getAPI("PollAPI")).modifyPoll(stat, false);
        }
    }

    /** Moves the device to the category. */
    public void changeCategory(String deviceName, String category) throws Exception {
        TopoAPI topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        ManagedObject mo = topoAPI.getByName(deviceName);
        if (!(mo instanceof OpManagerObject)) {
            throw new Exception("No device " + deviceName);
        }
        OpManagerObject obj = (OpManagerObject) mo;
        // No change when the category is null or already set.
        if (category == null || category.equals(obj.getCategory())) {
            return;
        }
        obj.setCategory(category);
        topoAPI.updateObject(obj, true, false);
        getCategoriesFromCache(false);
        OpManagerLogger.printLog(4, "APIUtil :: Category of " + deviceName + " changed to " + category);
    }

    /** The device no longer depends on another device (the one it depended on was deleted). */
    public void removeDependency(String deviceName) {
        try {
            TopoAPI topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
            ManagedObject mo = topoAPI.getByName(deviceName);
            if (mo instanceof OpManagerObject) {
                ((OpManagerObject) mo).setDependent("");
                topoAPI.updateObject(mo, true, false);
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "APIUtil :: Unable to remove the dependency of " + deviceName, e);
        }
    }

    /**
     * Turns the status polling of interfaces on or off (intfStat true or false): the interfaces
     * named (comma separated); the message of the result.
     */
    public String updateIntfStatusPoll(String moNames, String intfStat) {
        // Only "true" or "enable" turns polling on. Every other value turns it off.
        boolean enable = "true".equalsIgnoreCase(intfStat) || "enable".equalsIgnoreCase(intfStat);
        List<String> failed = new ArrayList<String>();
        TopoAPI topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        for (String name : getNames(moNames)) {
            try {
                ManagedObject intf = topoAPI.getByName(name);
                if (intf == null) {
                    failed.add(name);
                    continue;
                }
                intf.setStatusPollEnabled(enable);
                topoAPI.updateObject(intf, true, false);
            } catch (Exception e) {
                OpManagerLogger.printErr(1, "APIUtil :: Unable to change the status polling of " + name, e);
                failed.add(name);
            }
        }
        if (!failed.isEmpty()) {
            return NmsUtil.GetString("webclient.admin.intf.unabletoupdate") + " " + getListAsString(failed);
        }
        return NmsUtil.GetString("webclient.devices.intftypes.intfDetailsupdated");
    }

    /**
     * Saves the interfaces of the device as the ports page edits them (name, displayName,
     * managed, statuspoll, inSpeed, outSpeed and counter each); the interfaces whose display
     * name holds script and are left as they were.
     */
    public List updatePorts(String deviceName, JSONArray ports) throws Exception {
        List failed = new ArrayList();
        TopoAPI topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        for (int i = 0; i < ports.length(); i++) {
            JSONObject port = ports.getJSONObject(i);
            String name = port.optString("name", null);
            if (name == null) {
                continue;
            }
            String displayName = port.optString("displayName", null);
            // A display name with script or markup puts the interface in the failed list and skips
            // all its other changes.
            if (displayName != null && (XSSUtil.detectXSS(displayName) || isHTMLContentPresent(displayName))) {
                failed.add(name);
                continue;
            }
            ManagedObject mo = topoAPI.getByName(name);
            // A name that is not an SNMP interface is skipped and is not reported as failed.
            if (!(mo instanceof SnmpInterface)) {
                continue;
            }
            SnmpInterface intf = (SnmpInterface) mo;
            if (displayName != null && displayName.trim().length() > 0) {
                intf.setDisplayName(displayName.trim());
            }
            if (port.has("managed")) {
                intf.setManaged(port.optBoolean("managed"));
            }
            if (port.has("statuspoll")) {
                intf.setStatusPollEnabled(port.optBoolean("statuspoll"));
            }
            if (port.has("inSpeed") && isNumber(port.optString("inSpeed"))) {
                intf.setIfSpeedIn(Long.parseLong(port.optString("inSpeed").trim()));
            }
            if (port.has("outSpeed") && isNumber(port.optString("outSpeed"))) {
                intf.setIfSpeedOut(Long.parseLong(port.optString("outSpeed").trim()));
            }
            if (port.has("counter")) {
                // Only "true" or "64" turns HC traffic on. Any other value turns it off.
                intf.setHcTraffic("true".equalsIgnoreCase(port.optString("counter")) || "64".equals(port.optString("counter")));
            }
            topoAPI.updateObject(intf, true, false);
        }
        return failed;
    }

    // ---------------------------------------------------------------- alarm suppression

    /**
     * Suppresses the alarms of the device: suppressInterval -1 always, -2 from startTime to
     * endTime, 0 no more, else for that many minutes from now. The message of the result.
     */
    public String configureSuppressAlarm(String deviceName, Long moID, String suppressInterval, long startTime, long endTime) {
        SuppressAlarmDBUtil dbUtil = SuppressAlarmDBUtil.getInstance();
        Map existing = dbUtil.getSuppressAlarmRule(moID);
        // A device with a rule gets it updated, and one without gets a new rule.
        boolean update = existing != null && !existing.isEmpty();
        // The interval is in minutes: 30 gives an end 1800000 ms after now. A text that is not a
        // number throws.
        long interval = Long.parseLong(suppressInterval.trim());
        if (interval == 0) {
            return dbUtil.deleteSuppressAlarmRule(moID, deviceName) ? NmsUtil.GetString("webclient.action.suppressalarms.delete.success") : NmsUtil.GetString("webclient.action.suppressalarms.update.failure");
        }
        long now = System.currentTimeMillis();
        HashMap rule = new HashMap();
        rule.put("MOID", moID);
        rule.put("MONAME", deviceName.trim());
        if (interval == -1) {
            rule.put("STARTTIME", now);
            rule.put("ENDTIME", -1L);
        } else if (interval == -2) {
            rule.put("STARTTIME", startTime);
            rule.put("ENDTIME", endTime);
        } else {
            rule.put("STARTTIME", now);
            rule.put("ENDTIME", now + interval * 60 * 1000);
        }
        if (update) {
            return dbUtil.updateSuppressAlarmRule(rule) ? NmsUtil.GetString("webclient.action.suppressalarms.update.success") : NmsUtil.GetString("webclient.action.suppressalarms.update.failure");
        }
        return dbUtil.addSuppressAlarmRule(rule) ? NmsUtil.GetString("webclient.action.suppressalarms.add.success") : NmsUtil.GetString("webclient.action.suppressalarms.add.failure");
    }

    /** The alarm suppression of the device: isSuppressed and, when it has one, its start and end (-1 when it has none). */
    public Map getSuppressAlarmDetails(String deviceName) {
        Map details = new LinkedHashMap();
        long moID = MODBUtil.getInstance().getMoID(deviceName);
        Map rule = SuppressAlarmDBUtil.getInstance().getSuppressAlarmRule(moID);
        details.put("name", deviceName);
        details.put("isSuppressed", SuppressAlarmDBUtil.isDeviceInSuppressionState(deviceName.trim()));
        if (rule != null && !rule.isEmpty()) {
            long start = ((Number) rule.get("STARTTIME")).longValue();
            long end = ((Number) rule.get("ENDTIME")).longValue();
            details.put("startTime", start);
            details.put("endTime", end);
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            details.put("startTimeStr", format.format(new Date(start)));
            // End -1 means never, and that is reported back as suppressInterval "-1".
            details.put("endTimeStr", end == -1 ? NmsUtil.GetString("webclient.action.suppressalarms.never") : format.format(new Date(end)));
            details.put("suppressInterval", end == -1 ? "-1" : "-2");
        } else {
            details.put("suppressInterval", "0");
        }
        return details;
    }

    // ---------------------------------------------------------------- devices of a filter

    /** Categories of the storage devices, the wireless controllers and the access points, left out on request. */
    private static final String STORAGE_CATEGORIES = "'RAID','FCSwitch','TapeLibrary'";
    private static final String WLC_CATEGORIES = "'WirelessLANController','WirelessAccessPoint','MerakiController','SDN'";

    /**
     * The devices of a device filter, in display name order (MOID, NAME, DISPLAYNAME, CATEGORY):
     * iv_ or vm_ and a category id, bv_ and the id of a business view, group_ and the id of a
     * group, or a fixed filter: 1 Windows devices, 2 Unix devices, 3 network devices, 5 servers,
     * any other number all devices; for a user limited to business views only theirs. criteria
     * is a further condition on ManagedObject and OpManagerObject.
     */
    private List<Object[]> filterDevices(String filterID, String criteria, Properties exParams, String customerFilterID) {
        List<Object> values = new ArrayList<Object>();
        StringBuilder sql = new StringBuilder("select ManagedObject.MOID, ManagedObject.NAME, ManagedObject.DISPLAYNAME, OpManagerObject.CATEGORY from ManagedObject inner join OpManagerObject on OpManagerObject.NAME=ManagedObject.NAME");
        String userName = getUserName();
        if (userName != null) {
            ArrayList bvValues = new ArrayList();
            // This text goes before " where", so it can only be a join or empty. Its values are
            // added to the front of values because its placeholders come before all the others in
            // the statement.
            sql.append(OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("ManagedObject.NAME", userName, bvValues, new ArrayList()));
            values.addAll(bvValues);
        }
        sql.append(" where 1=1");
        // A missing filter becomes "4", which no case below handles, so every device is listed.
        String id = filterID == null ? "4" : filterID.trim();
        // Only a prefix followed by digits alone selects a category, view or group. Any other text
        // with these prefixes adds no condition and lists all devices.
        if ((id.startsWith("iv_") || id.startsWith("vm_")) && id.substring(3).matches("\\d+")) {
            sql.append(" and OpManagerObject.CATEGORY=(select CATEGORYNAME from CategoryDefinition where CATEGORYID=?)");
            values.add(Long.valueOf(id.substring(3)));
        } else if (id.startsWith("bv_") && id.substring(3).matches("\\d+")) {
            sql.append(" and ManagedObject.TYPE<>'MOGroup' and ManagedObject.NAME in (select MEMBERNAME from GroupTable where NAME=(select NAME from ManagedObject where MOID=?))");
            values.add(Long.valueOf(id.substring(3)));
        } else if (id.startsWith("group_") && id.substring(6).matches("\\d+")) {
            sql.append(" and ManagedObject.MOID in (select MOID from LOGICALGROUPTODEVICE where GROUPID=?)");
            values.add(Long.valueOf(id.substring(6)));
        } else if (id.matches("\\d+")) {
            switch (Integer.parseInt(id)) {
                case 1:
                    sql.append(" and OpManagerObject.VENDORID=(select VENDORID from VENDORDETAILS where NAME='Microsoft')");
                    break;
                case 2:
                    sql.append(" and (lower(ManagedObject.TYPE) like '%linux' or ManagedObject.TYPE in ('Solaris','HP-UX','HP-UX System','IBM AIX','IBM X'))");
                    break;
                case 3:
                    sql.append(" and (OpManagerObject.CATEGORY in ('Router','Firewall','Switch','Wireless') or OpManagerObject.CATEGORY in (select cd.CATEGORYNAME from CategoryDefinition cd inner join ParentCategory pc on pc.CATEGORYID=cd.CATEGORYID where pc.PARENTNAME in ('Router','Firewall','Switch','Wireless')))");
                    break;
                case 5:
                    sql.append(" and ManagedObject.TYPE<>'Unknown' and (OpManagerObject.CATEGORY in ('Desktop','DomainController','Server') or OpManagerObject.CATEGORY in (select cd.CATEGORYNAME from CategoryDefinition cd inner join ParentCategory pc on pc.CATEGORYID=cd.CATEGORYID where pc.PARENTNAME in ('Desktop','DomainController','Server')))");
                    break;
                default:
                    break;
            }
        }
        if (criteria != null && criteria.trim().length() > 0) {
            sql.append(" and (").append(criteria).append(")");
        }
        if (exParams != null) {
            if ("true".equalsIgnoreCase(exParams.getProperty("excludeStorage"))) {
                sql.append(" and OpManagerObject.CATEGORY not in (").append(STORAGE_CATEGORIES).append(")");
            }
            if ("true".equalsIgnoreCase(exParams.getProperty("excludeWLC"))) {
                sql.append(" and OpManagerObject.CATEGORY not in (").append(WLC_CATEGORIES).append(")");
            }
            if ("true".equalsIgnoreCase(exParams.getProperty("excludeAP"))) {
                sql.append(" and OpManagerObject.CATEGORY<>'WirelessAccessPoint'");
            }
            if ("true".equalsIgnoreCase(exParams.getProperty("excludeIPMI"))) {
                sql.append(" and OpManagerObject.CATEGORY<>'IPMI'");
            }
            // DomainControllers stay unless embodyDCDevices is set to something other than "true".
            if (!"true".equalsIgnoreCase(exParams.getProperty("embodyDCDevices", "true"))) {
                sql.append(" and OpManagerObject.CATEGORY<>'DomainController'");
            }
        }
        // On central, a customer id stands for its probes. Anywhere else, the id itself is used as
        // the probe id. A customer with no probes gets an empty list without a query.
        if (customerFilterID != null && customerFilterID.trim().matches("\\d+") && !"-1".equals(customerFilterID.trim())) {
            Long customer = Long.valueOf(customerFilterID.trim());
            List<Object> probes = new ArrayList<Object>();
            if (NmsUtil.isMSPCentral) {
                Map probeIDs = CustomerHandler.getInstance().getProbeIdVsNameForCustomer(customer);
                if (probeIDs != null) {
                    probes.addAll(probeIDs.keySet());
                }
            } else {
                probes.add(customer);
            }
            if (probes.isEmpty()) {
                return new ArrayList<Object[]>();
            }
            sql.append(" and ManagedObject.PROBEID in (");
            for (int i = 0; i < probes.size(); i++) {
                sql.append(i == 0 ? "?" : ",?");
                values.add(Long.valueOf(String.valueOf(probes.get(i))));
            }
            sql.append(")");
        }
        sql.append(" order by ManagedObject.DISPLAYNAME");
        return OpManagerDBUtil.selectRows(sql.toString(), values.toArray());
    }

    private static Properties exclusions(boolean storage, boolean wlc, boolean ap, boolean ipmi) {
        Properties exParams = new Properties();
        exParams.setProperty("excludeStorage", String.valueOf(storage));
        exParams.setProperty("excludeWLC", String.valueOf(wlc));
        exParams.setProperty("excludeAP", String.valueOf(ap));
        exParams.setProperty("excludeIPMI", String.valueOf(ipmi));
        return exParams;
    }

    /** The devices of the filter (see filterDevices): name vs name, displayName and compactName. */
    public Map getFilteredDevices(String filterID) {
        return getFilteredDevices(filterID, null, false, false, false, null, false);
    }

    public Map getFilteredDevices(String filterID, String criteria) {
        return getFilteredDevices(filterID, criteria, false, false, false, null, false);
    }

    /** As getFilteredDevices, leaving out the storage devices, wireless controllers, access points or IPMI devices as asked, and for a customer (customerFilterID) only its devices. */
    public Map getFilteredDevices(String filterID, String criteria, boolean excludeStorage, boolean excludeWLC, boolean excludeAP, String customerFilterID, boolean excludeIPMI) {
        Map devices = new LinkedHashMap();
        // Each filtered device gets a compactName cut to 13 characters.
        for (Object[] row : filterDevices(filterID, criteria, exclusions(excludeStorage, excludeWLC, excludeAP, excludeIPMI), customerFilterID)) {
            String name = String.valueOf(row[1]);
            String displayName = row[2] == null ? name : String.valueOf(row[2]);
            Properties p = new Properties();
            p.setProperty("name", name);
            p.setProperty("displayName", displayName);
            p.setProperty("compactName", getCompactName(displayName, 13));
            devices.put(name, p);
        }
        return devices;
    }

    /** The devices of the filter: name vs a map of moid, name and displayName. */
    public Map getFilteredDevicesWIthMOID(String filterID) {
        return getFilteredDevicesWIthMOID(filterID, null, null);
    }

    public Map getFilteredDevicesWIthMOID(String filterID, String criteria, Properties exParams) {
        Map devices = new LinkedHashMap();
        for (Object[] row : filterDevices(filterID, criteria, exParams, null)) {
            String name = String.valueOf(row[1]);
            LinkedHashMap device = new LinkedHashMap();
            device.put("moid", String.valueOf(row[0]));
            device.put("name", name);
            device.put("displayName", row[2] == null ? name : String.valueOf(row[2]));
            devices.put(name, device);
        }
        return devices;
    }

    /** The devices of the first map that are not in the second. */
    public Map getRemainingDevices(Map devices, Map associatedDevices) {
        Map remaining = new LinkedHashMap();
        if (devices == null) {
            return remaining;
        }
        for (Object o : devices.entrySet()) {
            Map.Entry e = (Map.Entry) o;
            // A null second map keeps every device.
            if (associatedDevices == null || !associatedDevices.containsKey(e.getKey())) {
                remaining.put(e.getKey(), e.getValue());
            }
        }
        return remaining;
    }

    /** The VMware datastores that are monitored: name vs display name. */
    public Map<String, String> getVmDataStores() {
        Map<String, String> datastores = new LinkedHashMap<String, String>();
        for (Object[] row : OpManagerDBUtil.selectRows("select ManagedObject.NAME, ManagedObject.DISPLAYNAME from ManagedObject where ManagedObject.TYPE=? order by ManagedObject.DISPLAYNAME", "VMwareDatastore")) {
            datastores.put(String.valueOf(row[0]), row[1] == null ? String.valueOf(row[0]) : String.valueOf(row[1]));
        }
        return datastores;
    }

    // ---------------------------------------------------------------- credentials of a device

    /**
     * The credentials associated with the device: SnmpCredentialName ("None" without one), the
     * other credentials (nonSnmpCredType "global" and nonSnmpCredentialName, with their
     * protocol), the user name of the device's own login (loginUserName) and all their names
     * (credentials).
     */
    public Map getAssociatedCredentials(String deviceName) {
        Map credMap = new LinkedHashMap();
        credMap.put("SnmpCredentialName", "None");
        long moID = MODBUtil.getInstance().getMoID(deviceName);
        if (moID <= 0) {
            return credMap;
        }
        List names = new ArrayList();
        Map<String, Map> associated = CredentialsUtil.getInstance().getAssociatedCredentialMap(moID);
        for (Map.Entry<String, Map> e : associated.entrySet()) {
            // A later SNMP credential replaces an earlier one. Only the first credential of
            // another kind is kept.
            for (Object name : e.getValue().values()) {
                if (name == null) {
                    continue;
                }
                names.add(String.valueOf(name));
                if ("SNMPCredentialMap".equals(e.getKey())) {
                    credMap.put("SnmpCredentialName", String.valueOf(name));
                } else if (credMap.get("nonSnmpCredentialName") == null) {
                    credMap.put("nonSnmpCredType", "global");
                    credMap.put("nonSnmpCredentialName", String.valueOf(name));
                    // The protocol is the map table name without its suffix: "WMICredentialMap"
                    // gives "WMI".
                    credMap.put("nonSnmpProtocol", e.getKey().replace("CredentialMap", "").replace("CREDENTIALMAP", ""));
                }
            }
        }
        credMap.put("credentials", names);
        try {
            ManagedObject mo = getRealMO(deviceName);
            if (mo != null) {
                Properties hrProps = HostResourceAPI.getInstance().getObject(deviceName, mo.getType(), true).getProperties();
                String user = hrProps == null ? null : hrProps.getProperty("userName");
                if (user != null && user.trim().length() > 0) {
                    credMap.put("loginUserName", user);
                    if (credMap.get("nonSnmpCredType") == null) {
                        credMap.put("nonSnmpCredType", "device");
                    }
                }
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(2, "APIUtil :: Unable to read the login of " + deviceName, e);
        }
        return credMap;
    }

    /** The protocol of the device's monitors other than SNMP: WMI for Windows, CLI for other known vendors, SNMP else. */
    public String getProtocolForDevice(String deviceName, long moID, String type) {
        String vendor = MODBUtil.getInstance().getVendorName(type);
        if (vendor == null) {
            return "SNMP";
        }
        if (vendor.equalsIgnoreCase("microsoft")) {
            return WindowsMgmtUtil.doesOpMSupportWinMgmt() || isAgentMonitoredDevice(deviceName) || CredentialsUtil.getInstance().isWMIPassedDevice(deviceName) ? "WMI" : "SNMP";
        }
        return "CLI";
    }

    // ---------------------------------------------------------------- custom fields

    /** Request values decoded from their URL form (UTF-8); a value that is no URL form stays. */
    public Properties getDecodedValues(Properties reqProps) {
        Properties decoded = new Properties();
        for (Object o : reqProps.entrySet()) {
            Map.Entry e = (Map.Entry) o;
            Object value = e.getValue();
            if (value instanceof String) {
                try {
                    // URLDecoder turns "+" into a space. Text with a broken % sequence throws and
                    // is kept as it was.
                    value = java.net.URLDecoder.decode((String) value, "UTF-8");
                } catch (Exception ex) {
                    // left as it is
                }
            }
            decoded.put(e.getKey(), value);
        }
        return decoded;
    }

    /**
     * The custom fields of the object type (1 device, 2 interface), field id vs its definition
     * (ALIASNAME is the column of its value); with the device's present values when it has a row
     * (isUpdate).
     */
    public Map constructDetailsForUpdate(String deviceName, String tableName, Integer objectType, boolean isUpdate) {
        if (isUpdate) {
            return CustomFieldsDBUtil.getInstance().getCFsForThisDevice(deviceName, objectType, tableName);
        }
        return CustomFieldsDBUtil.getInstance().getAssignedDeviceCFAsProps(objectType);
    }

    /**
     * Stores the values that the request gives (by column or by field name) for the custom fields
     * of the device; a number field takes only numbers. False when a value is wrong or it could
     * not be stored.
     */
    public boolean saveData(Map fieldProps, Properties reqProps, String deviceName, String tableName, boolean isUpdate) {
        String table = "customfieldsforinterfaces".equalsIgnoreCase(tableName) ? "CustomFieldsForInterfaces" : "CustomFieldsForDevices";
        Map toSave = new LinkedHashMap();
        for (Object o : fieldProps.entrySet()) {
            Map.Entry e = (Map.Entry) o;
            // Each field is cloned, so the given fieldProps are not changed.
            Properties field = (Properties) ((Properties) e.getValue()).clone();
            String alias = field.getProperty("ALIASNAME");
            Object value = reqProps.get(alias) != null ? reqProps.get(alias) : reqProps.get(field.getProperty("FIELDNAME"));
            // Fields are matched by ALIASNAME first and then by FIELDNAME. A field with neither in
            // the request is left as it is.
            if (alias == null || value == null) {
                continue;
            }
            String text = String.valueOf(value).trim();
            // A single non-numeric value for a Numeric field fails the whole save before anything
            // is stored. An empty value is allowed.
            if ("Numeric".equals(field.getProperty("DATATYPE")) && text.length() > 0) {
                try {
                    Double.parseDouble(text);
                } catch (NumberFormatException ex) {
                    OpManagerLogger.printLog(2, "APIUtil :: The value of " + field.getProperty("FIELDNAME") + " of " + deviceName + " is no number: " + text);
                    return false;
                }
            }
            field.setProperty(alias, text);
            toSave.put(e.getKey(), field);
        }
        // With nothing to store, the call counts as success.
        if (toSave.isEmpty()) {
            return true;
        }
        try {
            if (isUpdate) {
                CustomFieldsUtil.getInstance().updateFieldsForThisDevice(table, deviceName, toSave);
            } else {
                CustomFieldsUtil.getInstance().addFieldsForThisDevice(table, deviceName, toSave);
            }
            return true;
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "APIUtil :: Unable to store the custom fields of " + deviceName, e);
            return false;
        }
    }

    // ---------------------------------------------------------------- maintenance of groups

    /**
     * Keeps the downtime schedules of a group (logicalGroupID, else selectedLogicalGroups) in
     * step with its members: the members given in removedElements (their ids) leave the
     * schedules, the present members join them; a deleted group (isDeleteGroup) leaves them all.
     */
    public void associateMaintenanceElements(Properties groupProps) {
        try {
            Long groupID = null;
            if (isNumber(groupProps.getProperty("logicalGroupID"))) {
                groupID = Long.valueOf(groupProps.getProperty("logicalGroupID").trim());
            } else if (groupProps.getProperty("selectedLogicalGroups") != null) {
                groupID = LogicalGroupUtil.getInstance().getGroupId(groupProps.getProperty("selectedLogicalGroups"));
            }
            if (groupID == null || groupID <= 0) {
                return;
            }
            List<Object[]> schedules = OpManagerDBUtil.selectRows("select DOWNTIMESCHEDULEID from GroupToScheduleMap where GROUPID=?", groupID);
            if (schedules.isEmpty()) {
                return;
            }
            boolean subGroups = "group".equals(groupProps.getProperty("groupType"));
            List<String> removed = new ArrayList<String>();
            Object removedIDs = groupProps.get("removedElements");
            if (removedIDs instanceof Collection) {
                for (Object id : (Collection) removedIDs) {
                    // For a group of groups, each removed id is a group and stands for its
                    // devices. Otherwise each id is a MOID, or a name when it is not a number.
                    removed.addAll(subGroups ? groupDeviceNames(Long.valueOf(String.valueOf(id))) : namesOf(String.valueOf(id)));
                }
            }
            boolean deleteGroup = "true".equalsIgnoreCase(groupProps.getProperty("isDeleteGroup"));
            List<String> members = groupDeviceNames(groupID);
            if (deleteGroup) {
                removed.addAll(members);
                members = new ArrayList<String>();
            }
            for (Object[] schedule : schedules) {
                Long scheduleID = ((Number) schedule[0]).longValue();
                for (String name : removed) {
                    // A removed name that is still a member keeps its place in the schedules.
                    if (!members.contains(name)) {
                        OpManagerDBUtil.updateRows("delete from MaintenanceDevices where MD_INSTANCEID=? and MD_NAME=?", scheduleID, name);
                    }
                }
                for (String name : members) {
                    // Members are added only when missing, so running this again adds nothing.
                    if (OpManagerDBUtil.selectValue("select MD_NAME from MaintenanceDevices where MD_INSTANCEID=? and MD_NAME=?", scheduleID, name) == null) {
                        OpManagerDBUtil.updateRows("insert into MaintenanceDevices (MD_INSTANCEID, MD_NAME) values (?,?)", scheduleID, name);
                    }
                }
                if (deleteGroup) {
                    OpManagerDBUtil.updateRows("delete from GroupToScheduleMap where DOWNTIMESCHEDULEID=? and GROUPID=?", scheduleID, groupID);
                }
            }
            OpManagerLogger.printLog(4, "APIUtil :: Downtime schedules of the group " + groupID + " updated: " + members.size() + " members, " + removed.size() + " removed");
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "APIUtil :: Unable to update the downtime schedules of the group " + groupProps.getProperty("selectedLogicalGroups"), e);
        }
    }

    /** The devices of a group and of its sub-groups. */
    private List<String> groupDeviceNames(Long groupID) {
        List<String> names = new ArrayList<String>();
        // Only direct sub-groups are included, not their own sub-groups.
        for (Object[] row : OpManagerDBUtil.selectRows("select distinct ManagedObject.NAME from ManagedObject inner join LOGICALGROUPTODEVICE on LOGICALGROUPTODEVICE.MOID=ManagedObject.MOID where LOGICALGROUPTODEVICE.GROUPID=? or LOGICALGROUPTODEVICE.GROUPID in (select MOID from LOGICALGROUPTOSUBGROUP where GROUPID=?)", groupID, groupID)) {
            names.add(String.valueOf(row[0]));
        }
        return names;
    }

    private List<String> namesOf(String moID) {
        List<String> names = new ArrayList<String>();
        if (moID.matches("\\d+")) {
            String name = MODBUtil.getInstance().getMONameForId(Long.valueOf(moID));
            if (name != null) {
                names.add(name);
            }
        } else {
            names.add(moID);
        }
        return names;
    }

    // ---------------------------------------------------------------- maps and URLs

    /** Whether the device is on the world map. */
    public boolean isDeviceExistsinGMap(String deviceName) {
        return OpManagerDBUtil.selectValue("select OBJNAME from MapSymbol where MAPNAME='Google_Map.netmap' and OBJNAME=?", deviceName) != null;
    }

    /** Where the device is on the world map: latitude and longitude, a position each. */
    public List getDeviceCoordinates(String deviceName) {
        List coordinates = new ArrayList();
        for (Object[] row : OpManagerDBUtil.selectRows("select X, WIDTH, Y, HEIGHT from MapSymbol where MAPNAME='Google_Map.netmap' and OBJNAME=?", deviceName)) {
            Properties p = new Properties();
            p.setProperty("latitude", String.valueOf(APIDBUtil.getInstance().getCancatValue(((Number) row[0]).intValue(), ((Number) row[1]).intValue())));
            p.setProperty("longitude", String.valueOf(APIDBUtil.getInstance().getCancatValue(((Number) row[2]).intValue(), ((Number) row[3]).intValue())));
            coordinates.add(p);
        }
        return coordinates;
    }

    /** The URL monitor of that name; null when there is none. */
    public UrlObject getURLObject(String name) {
        ManagedObject mo = getRealMO(name);
        return mo instanceof UrlObject ? (UrlObject) mo : null;
    }

    /** The URL monitors of the device for its snapshot (see getDeviceURLPropertiesForDevice). */
    public Map getURLPropertiesForDevice(String deviceName, HttpServletRequest request) {
        return getDeviceURLPropertiesForDevice(deviceName, request);
    }

    /**
     * The URL monitors of the device: monitors (name, deviceName, urlName, completeURL,
     * compactURL, statusNum, stringstatus, RESPONSETIME and availPercentage, "-" when not known),
     * total, down and the status icon.
     */
    public Map getDeviceURLPropertiesForDevice(String deviceName, HttpServletRequest request) {
        List monitors = new ArrayList();
        int down = 0;
        for (Object[] row : OpManagerDBUtil.selectRows("select ManagedObject.NAME, ManagedObject.DISPLAYNAME, UrlObject.URL, ManagedObject.STATUS from ManagedObject inner join UrlObject on UrlObject.NAME=ManagedObject.NAME where ManagedObject.TYPE='URL' and ManagedObject.PARENTKEY=? order by ManagedObject.DISPLAYNAME", deviceName)) {
            // A device whose status is not known is shown as clear (5).
            int status = row[3] == null ? 5 : ((Number) row[3]).intValue();
            String url = row[2] == null ? "" : String.valueOf(row[2]);
            Properties p = new Properties();
            p.setProperty("name", String.valueOf(row[0]));
            p.setProperty("deviceName", deviceName);
            p.setProperty("urlName", row[1] == null ? String.valueOf(row[0]) : String.valueOf(row[1]));
            p.setProperty("completeURL", url);
            p.setProperty("compactURL", getCompactName(url, 30));
            p.setProperty("statusNum", String.valueOf(status));
            p.setProperty("stringstatus", NmsUtil.GetString(SeverityInfo.getInstance().getName(status)));
            p.setProperty("RESPONSETIME", "-");
            p.setProperty("availPercentage", "-");
            p.setProperty("statusIcon", status == 5 ? statusClearIcon : statusDownIcon);
            // Any status other than 5 counts the monitor as down.
            if (status != 5) {
                down++;
            }
            monitors.add(p);
        }
        return monitorGroup(monitors, down);
    }

    /** A group of monitors of the snapshot: monitors, total, down and the status icon. */
    private static Map monitorGroup(List monitors, int down) {
        Map group = new LinkedHashMap();
        group.put("monitors", monitors);
        group.put("total", monitors.size());
        group.put("down", down);
        group.put("statusIcon", down == 0 ? statusClearIcon : statusDownIcon);
        return group;
    }

    // ---------------------------------------------------------------- monitors and thresholds

    /** Keys of a custom monitor of the API and the graph properties they set. */
    private static final String[][] CUSTOM_GRAPH_KEYS = {
        {"graphName", GraphConstants.GRAPHNAME}, {"displayName", GraphConstants.DISPLAYNAME}, {"description", GraphConstants.DESCRIPTION},
        {"units", GraphConstants.YAXISTEXT}, {"YAXISTEXT", GraphConstants.YAXISTEXT}, {"protocol", GraphConstants.PROTOCOLNAME},
        {"graphType", GraphConstants.GRAPHTYPENAME}, {"type", GraphConstants.GRAPHTYPENAME}, {"oid", GraphConstants.OID},
        {"interval", GraphConstants.TIMEINTERVAL}, {"timeAvg", GraphConstants.TIMEAVG}, {"sSave", GraphConstants.SAVEABSOLUTES},
        {"numericType", GraphConstants.NUMERICTYPE}, {"isNumeric", GraphConstants.ISNUMERIC}, {"checkNumeric", "checkNumeric"},
        {"index", GraphConstants.INDEXCOLUMN}, {"displayColumn", GraphConstants.DISPLAYCOLUMN}, {"failureThreshold", "FAILURETHRESHOLD"},
        {"thresholdEnabled", GraphConstants.THRESHOLDENABLED}, {"vendorSubCategoryName", "vendorSubCategoryName"}, {"policyName", "policyName"}};

    /**
     * The graph properties of a custom monitor given to the API: name, display name, unit,
     * protocol (SNMP when none), type (multiple with an index column, else node), OID, interval
     * (seconds, 300 when none) and the kind of its values.
     */
    public Properties customGraphToProperties(JSONObject obj) {
        Properties props = new Properties();
        for (String[] key : CUSTOM_GRAPH_KEYS) {
            if (obj.has(key[0]) && !obj.isNull(key[0])) {
                props.setProperty(key[1], String.valueOf(obj.get(key[0])).trim());
            }
        }
        if (props.getProperty(GraphConstants.DISPLAYNAME) == null) {
            props.setProperty(GraphConstants.DISPLAYNAME, props.getProperty(GraphConstants.GRAPHNAME, ""));
        }
        if (props.getProperty(GraphConstants.PROTOCOLNAME) == null) {
            props.setProperty(GraphConstants.PROTOCOLNAME, "SNMP");
        }
        if (props.getProperty(GraphConstants.GRAPHTYPENAME) == null) {
            // With an index column the graph type is "multiple", and without one "node".
            props.setProperty(GraphConstants.GRAPHTYPENAME, props.getProperty(GraphConstants.INDEXCOLUMN) != null ? "multiple" : "node");
        }
        if (props.getProperty(GraphConstants.TIMEINTERVAL) == null) {
            props.setProperty(GraphConstants.TIMEINTERVAL, "300");
        }
        // Where two keys set the same property (units and YAXISTEXT, graphType and type), the
        // later entry in CUSTOM_GRAPH_KEYS wins.
        if (props.getProperty(GraphConstants.YAXISTEXT) == null) {
            props.setProperty(GraphConstants.YAXISTEXT, "");
        }
        String numericType = props.getProperty(GraphConstants.NUMERICTYPE);
        // isNumeric follows numericType when only that is given ("2" gives false), and numericType
        // follows isNumeric the other way ("false" gives "2", else "1").
        if (props.getProperty(GraphConstants.ISNUMERIC) == null) {
            props.setProperty(GraphConstants.ISNUMERIC, String.valueOf(!"2".equals(numericType)));
        }
        if (numericType == null) {
            props.setProperty(GraphConstants.NUMERICTYPE, "false".equals(props.getProperty(GraphConstants.ISNUMERIC)) ? "2" : "1");
        }
        if (props.getProperty(GraphConstants.SAVEABSOLUTES) == null) {
            props.setProperty(GraphConstants.SAVEABSOLUTES, "false");
        }
        if (props.getProperty("policyName") == null) {
            props.setProperty("policyName", props.getProperty(GraphConstants.GRAPHNAME, ""));
        }
        return props;
    }

    /**
     * The threshold of a severity given in a JSON monitor (criticalThresholdValue or
     * criticalThresholdTextValue, criticalThresholdType, criticalMessage, rearmValue or
     * rearmTextValue, clrMessage, failureThreshold; trouble and warning alike), stored under a new
     * name (THRESHOLDNAME); empty when the monitor has none for the severity.
     */
    public Properties getThresholdPropertyFor(OpmCommonUtil.Severity severity, JSONObject obj) {
        Map<String, String> values = new HashMap<String, String>();
        for (String key : obj.keySet()) {
            if (!obj.isNull(key) && !(obj.get(key) instanceof JSONObject) && !(obj.get(key) instanceof JSONArray)) {
                values.put(key, String.valueOf(obj.get(key)));
            }
        }
        return thresholdFor(severity, values);
    }

    /** As getThresholdPropertyFor, from the parameters of a request. */
    public Properties getThresholdPropertyForSeverity(OpmCommonUtil.Severity severity, HttpServletRequest request) {
        Map<String, String> values = new HashMap<String, String>();
        for (Object o : request.getParameterMap().keySet()) {
            String key = String.valueOf(o);
            values.put(key, request.getParameter(key));
        }
        return thresholdFor(severity, values);
    }

    /**
     * A numeric value takes precedence over a text value. With neither given, the result is empty
     * and nothing is registered.
     */
    private Properties thresholdFor(OpmCommonUtil.Severity severity, Map<String, String> values) {
        Properties props = new Properties();
        String sev = severity.toString().toLowerCase(Locale.ENGLISH);
        String value = trimmed(values.get(sev + "ThresholdValue"));
        String textValue = trimmed(values.get(sev + "ThresholdTextValue"));
        if (value == null && textValue == null) {
            return props;
        }
        props.setProperty("severity", String.valueOf(severity.getSeverity()));
        props.setProperty("message", values.get(sev + "Message") != null ? values.get(sev + "Message") : "");
        props.setProperty("clrMessage", values.get("clrMessage") != null ? values.get("clrMessage") : "");
        // With no failureThreshold given, one failed poll is enough.
        props.setProperty("failureThreshold", values.get("failureThreshold") != null ? values.get("failureThreshold").trim() : "1");
        if (value != null) {
            // Only an optionally signed whole number counts as "long". Any other text, "10.5" or
            // not a number at all, is typed "double" with numericType 3.
            String kind = value.matches("-?\\d+") ? "long" : "double";
            props.setProperty("kind", kind);
            props.setProperty("checkNumeric", "true");
            if ("double".equals(kind)) {
                props.setProperty("numericType", "3");
            }
            String type = trimmed(values.get(sev + "ThresholdType"));
            type = type == null ? ">" : type;
            props.setProperty("thresholdType", type);
            props.setProperty("thresholdValue", value);
            String rearmValue = trimmed(values.get("rearmValue"));
            // Without its own rearm, the threshold clears at the same value under the opposite
            // condition: "> 80" rearms at "<= 80".
            props.setProperty("rearmValue", rearmValue == null ? value : rearmValue);
            props.setProperty("rearmType", values.get("rearmType") != null ? values.get("rearmType").trim() : getOppSeverityCond(type));
        } else {
            String type = trimmed(values.get(sev + "ThresholdTextualType"));
            type = type == null ? "contains" : type;
            String rearmType = trimmed(values.get("rearmTextualType"));
            // A text threshold defaults to "contains" and clears on "notcontains". Its kind
            // carries the rearm type, as in "string-notcontains".
            rearmType = rearmType == null ? getOppSeverityCond(type) : rearmType;
            String rearmText = trimmed(values.get("rearmTextValue"));
            props.setProperty("kind", "string-" + rearmType);
            props.setProperty("checkNumeric", "false");
            props.setProperty("thresholdTextualType", type);
            props.setProperty("thresholdTextValue", textValue);
            props.setProperty("allowed", textValue);
            props.setProperty("rearmTextualType", rearmType);
            props.setProperty("rearmTextValue", rearmText == null ? "" : rearmText);
            props.setProperty("disAllowed", rearmText == null ? "" : rearmText);
        }
        if ("true".equalsIgnoreCase(values.get("isAtEnabled"))) {
            props.setProperty("is_AT_enabled", "true");
        }
        // Every call registers a new threshold object under a fresh name, even when the same
        // settings were registered before.
        String name = ThresholdSupport.getInstance().getThresholdName(severity.getSeverity());
        props.setProperty("name", name);
        props.setProperty(GraphConstants.THRESHOLDNAME, name);
        ThresholdSupport.getInstance().addThresholdObject(name, props);
        return props;
    }

    private static String trimmed(String value) {
        return value == null || value.trim().length() == 0 ? null : value.trim();
    }

    /**
     * A monitor instance for its threshold editor: its properties with the interval (seconds)
     * and threshold state of its poll and the thresholds of its instance (thresholdSet,
     * THRESHOLDNAME).
     */
    public Properties getGraphThresholdProperties(Properties instanceProps, Properties pollProps, Properties instanceThresholds, String mode) {
        Properties props = (Properties) instanceProps.clone();
        if (pollProps != null) {
            String interval = pollProps.getProperty("period", pollProps.getProperty("interval"));
            if (interval != null) {
                props.setProperty("interval", interval);
            }
            String enabled = pollProps.getProperty("threshold", pollProps.getProperty(GraphConstants.THRESHOLDENABLED));
            if (enabled != null) {
                props.setProperty(GraphConstants.THRESHOLDENABLED, enabled);
            }
        }
        String instance = props.getProperty("instance");
        Object thresholds = instanceThresholds == null || instance == null ? null : instanceThresholds.get(instance);
        // An exact instance match wins. Otherwise a match ignoring case is used, and the last such
        // key wins.
        if (thresholds == null && instanceThresholds != null && instance != null) {
            for (Object key : instanceThresholds.keySet()) {
                if (String.valueOf(key).equalsIgnoreCase(instance)) {
                    thresholds = instanceThresholds.get(key);
                }
            }
        }
        if (thresholds instanceof Set && !((Set) thresholds).isEmpty()) {
            List<String> names = new ArrayList<String>();
            for (Object th : (Set) thresholds) {
                if (th instanceof ThresholdObject) {
                    names.add(((ThresholdObject) th).getName());
                }
            }
            props.put("thresholdSet", thresholds);
            props.setProperty(GraphConstants.THRESHOLDNAME, String.join(",", names));
            // Found thresholds always turn thresholds on. Without thresholds, an existing setting
            // is kept, and false is used only when none is set.
            props.setProperty(GraphConstants.THRESHOLDENABLED, "true");
        } else if (props.getProperty(GraphConstants.THRESHOLDENABLED) == null) {
            props.setProperty(GraphConstants.THRESHOLDENABLED, "false");
        }
        props.setProperty("mode", mode == null ? "EDIT" : mode);
        return props;
    }

    /**
     * Starts collecting the monitor (graphProp, its interval in seconds as its poll template holds
     * it) on the device; the message of the result.
     */
    public String savePolledData(String deviceName, Properties graphProp) {
        try {
            String interval = graphProp.getProperty(GraphConstants.TIMEINTERVAL);
            // This changes graphProp in place and uses integer division: 300 becomes 5, 90 becomes
            // 1, and anything under 60 becomes 0. Passing the same Properties in twice divides the
            // interval twice.
            if (isNumber(interval)) {
                // addGraphForDevice takes the interval in minutes
                graphProp.setProperty(GraphConstants.TIMEINTERVAL, String.valueOf(Integer.parseInt(interval.trim()) / 60));
            }
            if (DataCollectionForDevice.getInstance().addGraphForDevice(deviceName, graphProp)) {
                dialsMap.remove(deviceName);
                return NmsUtil.GetString("webclient.devices.details.graphconf");
            }
            return NmsUtil.GetString("webclient.devices.details.graphunconf");
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "APIUtil :: Unable to add the monitor " + graphProp.getProperty(GraphConstants.GRAPHNAME) + " to " + deviceName, e);
            return NmsUtil.GetString("webclient.snapshot.polleddataapiex");
        }
    }

    /**
     * Saves the settings of a monitor of a device (deviceName, name, policyName, interval in
     * minutes, failure threshold and its thresholdSet); the message of the result, null when it
     * failed.
     */
    public String saveMonitorThreshold(Properties p) {
        String deviceName = p.getProperty("deviceName") != null ? p.getProperty("deviceName") : p.getProperty("agentName");
        String name = p.getProperty(GraphConstants.GRAPHNAME);
        if (deviceName == null || name == null) {
            return null;
        }
        try {
            if (p.getProperty(GraphConstants.OID) == null) {
                // The lowercased agent is tried first, then the name as given. The lowest ID wins.
                Object oid = OpManagerDBUtil.selectValue("select OID from PolledData where NAME=? and AGENT=? order by ID", name, deviceName.toLowerCase());
                if (oid == null) {
                    oid = OpManagerDBUtil.selectValue("select OID from PolledData where NAME=? and AGENT=? order by ID", name, deviceName);
                }
                if (oid == null) {
                    OpManagerLogger.printLog(2, "APIUtil :: No monitor " + name + " on " + deviceName);
                    return null;
                }
                p.setProperty(GraphConstants.OID, String.valueOf(oid));
            }
            if (p.get("thresholdSet") instanceof Set) {
                List<String> names = new ArrayList<String>();
                for (Object th : (Set) p.get("thresholdSet")) {
                    if (th instanceof Properties && ((Properties) th).getProperty(GraphConstants.THRESHOLDNAME) != null) {
                        names.add(((Properties) th).getProperty(GraphConstants.THRESHOLDNAME));
                    }
                }
                if (!names.isEmpty()) {
                    p.setProperty(GraphConstants.THRESHOLDNAME, String.join(",", names));
                }
            }
            Vector edits = new Vector();
            edits.add(p);
            DataCollectionForDevice.getInstance().editAssociationsForDevice(deviceName, edits);
            dialsMap.remove(deviceName);
            return NmsUtil.GetString("webclient.devices.details.thresholdconf");
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "APIUtil :: Unable to save the monitor " + name + " of " + deviceName, e);
            return null;
        }
    }

    /** The unit (its y axis text) and shown name of a monitor, with the instance when one is given; empty for an unknown monitor. */
    public HashMap getGraphUnitAndDisplayName(String deviceName, String policyName, String index, String instance) {
        HashMap map = new HashMap();
        List<Object[]> rows = OpManagerDBUtil.selectRows("select DISPLAYNAME, YAXISTEXT from GRAPHDETAILS where GRAPHNAME=?", policyName);
        if (rows.isEmpty()) {
            return map;
        }
        String displayName = rows.get(0)[0] == null ? policyName : NmsUtil.GetString(String.valueOf(rows.get(0)[0]));
        if (instance != null && instance.trim().length() > 0 && !"-1".equals(instance.trim())) {
            displayName = displayName + " - " + instance.trim();
        }
        map.put("displayName", displayName);
        map.put("unit", rows.get(0)[1] == null ? "" : NmsUtil.GetString(String.valueOf(rows.get(0)[1])));
        return map;
    }

    /** Stops collecting the monitors (their poll ids, comma separated) of the device. */
    public void deleteGraphForDevice(String deviceName, String pollIDs) {
        for (String id : getNames(pollIDs)) {
            // Ids that are not numbers, and ids of unknown polls, are skipped. The dials are
            // cleared in any case.
            if (!id.matches("\\d+")) {
                continue;
            }
            List<Object[]> rows = OpManagerDBUtil.selectRows("select NAME, OID, PERIOD from PolledData where ID=?", Long.valueOf(id));
            if (rows.isEmpty()) {
                continue;
            }
            Properties props = new Properties();
            props.put("id", Long.valueOf(id));
            props.setProperty("name", String.valueOf(rows.get(0)[0]));
            props.setProperty("oid", String.valueOf(rows.get(0)[1]));
            if (rows.get(0)[2] != null) {
                props.setProperty("interval", String.valueOf(rows.get(0)[2]));
            }
            if (!DataCollectionForDevice.getInstance().removeGraphForDevice(deviceName, props)) {
                OpManagerLogger.printLog(2, "APIUtil :: Unable to remove the monitor " + id + " of " + deviceName);
            }
        }
        dialsMap.remove(deviceName);
    }

    /**
     * Adds a monitor of the graph (graphProp) for each instance (index and name) found on the
     * device: its OID is the graph's with the index appended (OIDDataUtil.addMultipleInstances).
     */
    public void addMultipleInstances(Vector<Vector<String>> instances, String deviceName, Properties graphProp) {
        if (instances == null || deviceName == null) {
            return;
        }
        try {
            OIDDataUtil.getInstance().addMultipleInstances(instances, deviceName, graphProp, null, false);
            dialsMap.remove(deviceName);
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "APIUtil :: Unable to add the monitors of " + graphProp.getProperty(GraphConstants.GRAPHNAME) + " to " + deviceName, e);
        }
    }

    /**
     * Polls the monitor of the device (its graph, policy and instance) now, once, as a round of a
     * real-time view (nothing stored): the value of each instance; null when the device has no
     * such monitor.
     */
    public Map testMonitor(String deviceName, String policyName, String graphName, String instanceName) {
        // The graph name is looked up first and the policy name only when that finds nothing. The
        // agent may be stored as given or lowercased.
        List<Object[]> rows = OpManagerDBUtil.selectRows("select NAME, OID, ID from PolledData where (AGENT=? or AGENT=?) and NAME=? order by ID", deviceName, deviceName.toLowerCase(), graphName);
        if (rows.isEmpty()) {
            rows = OpManagerDBUtil.selectRows("select NAME, OID, ID from PolledData where (AGENT=? or AGENT=?) and NAME=? order by ID", deviceName, deviceName.toLowerCase(), policyName);
        }
        if (rows.isEmpty()) {
            return null;
        }
        // Only the first processData call completes the future. Later rounds, if any, are ignored.
        final CompletableFuture<CollectedInfo> collected = new CompletableFuture<CollectedInfo>();
        RealTimeListener listener = new RealTimeListener() {
            public void processData(CollectedInfo info) {
                collected.complete(info);
            }
            public void startPoll() {
            }
            public void destroy() {
            }
        };
        RealTimeParams round = new RealTimeParams();
        round.pdList = new Vector();
        CollectedInfo info = null;
        try {
            for (Object[] row : rows) {
                PolledData pd = ((PollAPI) NmsUtil.getAPI("PollAPI")).getPolledData(String.valueOf(row[2]));
                // These are the PolledData objects that PollAPI hands out. The test flag and
                // rt_listener are set on them before the round starts.
                pd.setTestDataInSync(true);
                pd.rt_listener = listener;
                round.pdList.add(pd);
            }
            new RealTimeRunPoll(round).startPoll();
            // After 60 seconds the wait fails and the exception is logged. info stays null, so
            // values is empty and the failed status is returned.
            info = collected.get(60, TimeUnit.SECONDS);
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "APIUtil :: Unable to test the monitor " + graphName + " of " + deviceName, e);
        }
        Map toRet = new LinkedHashMap();
        toRet.put("deviceName", deviceName);
        toRet.put("policyName", policyName);
        toRet.put("graphName", graphName);
        List values = new ArrayList();
        for (Object o : round.pdList) {
            PolledData pd = (PolledData) o;
            Map pairs = info == null ? null : info.getInstanceValuePair(pd.getKey());
            if (pairs == null) {
                continue;
            }
            for (Object inst : pairs.keySet()) {
                if (instanceName == null || instanceName.trim().length() == 0 || instanceName.equalsIgnoreCase(String.valueOf(inst))) {
                    Properties p = new Properties();
                    p.setProperty("instance", String.valueOf(inst));
                    p.setProperty("name", pd.getName());
                    p.setProperty("oid", pd.getOid());
                    p.setProperty("value", String.valueOf(pairs.get(inst)));
                    values.add(p);
                }
            }
        }
        toRet.put("values", values);
        toRet.put("status", values.isEmpty() ? NmsUtil.GetString("webclient.devices.details.testmonitor.failed") : NmsUtil.GetString("webclient.devices.details.testmonitor.success"));
        return toRet;
    }

    // ---------------------------------------------------------------- credentials

    /** Settings of a storage credential that are kept with it, besides user name and password. */
    private static final String[] STORAGE_CREDENTIAL_PROPS = {"port", "ssl", "namespace", "timeout", "prompt", "smiServerIP"};

    public boolean addOpStorCLICredential(Properties prop) {
        return saveStorageCredential(prop);
    }

    public boolean addOpStorSMICredential(Properties prop) {
        return saveStorageCredential(prop);
    }

    public boolean addOpStorNetAppAPICredential(Properties prop) {
        return saveStorageCredential(prop);
    }

    public boolean addOpStorStorageAPICredential(Properties prop) {
        return saveStorageCredential(prop);
    }

    /**
     * Adds a storage credential (credentialName, description, credentialType, username,
     * password and its settings) or, with update "true", changes the one of that name; a
     * password left out on update is kept. False when a new credential's name is taken, an
     * updated one does not exist or it could not be stored.
     */
    private boolean saveStorageCredential(Properties prop) {
        String name = prop.getProperty("credentialName");
        String type = prop.getProperty("credentialType");
        if (name == null || name.trim().length() == 0 || type == null) {
            return false;
        }
        name = name.trim();
        boolean update = "true".equalsIgnoreCase(prop.getProperty("update"));
        // A new name must not exist yet, and an updated one must exist.
        Object existing = OpManagerDBUtil.selectValue("select CREDENTIALID from CredentialManager where CREDENTIALNAME=?", name);
        Long credentialID;
        if (update) {
            if (existing == null) {
                OpManagerLogger.printLog(2, "APIUtil :: No credential " + name + " to update");
                return false;
            }
            credentialID = ((Number) existing).longValue();
            if (OpManagerDBUtil.updateRows("update CredentialManager set DESCRIPTION=? where CREDENTIALID=?", prop.getProperty("description", ""), credentialID) < 0) {
                return false;
            }
            // On update, a missing username or password leaves the stored one unchanged.
            if (prop.getProperty("username") != null) {
                OpManagerDBUtil.updateRows("update CommonCredential set USERNAME=? where CREDENTIALID=?", prop.getProperty("username"), credentialID);
            }
            if (prop.getProperty("password") != null) {
                OpManagerDBUtil.updateRows("update CommonCredential set PASSWORD=? where CREDENTIALID=?", prop.getProperty("password"), credentialID);
            }
        } else {
            if (existing != null) {
                OpManagerLogger.printLog(2, "APIUtil :: A credential named " + name + " exists already");
                return false;
            }
            List<Object[]> rows = OpManagerDBUtil.selectRows("insert into CredentialManager (CREDENTIALNAME, TYPE, DESCRIPTION) values (?,?,?) returning CREDENTIALID", name, type, prop.getProperty("description", ""));
            if (rows.isEmpty()) {
                return false;
            }
            credentialID = ((Number) rows.get(0)[0]).longValue();
            if (OpManagerDBUtil.updateRows("insert into CommonCredential (CREDENTIALID, USERNAME, PASSWORD) values (?,?,?)", credentialID, prop.getProperty("username"), prop.getProperty("password")) < 0) {
                return false;
            }
        }
        for (String key : STORAGE_CREDENTIAL_PROPS) {
            String value = prop.getProperty(key);
            if (value == null) {
                continue;
            }
            // Each setting given replaces its old value. Settings not given are kept.
            OpManagerDBUtil.updateRows("delete from CredentialProps where CREDENTIALID=? and PROPNAME=?", credentialID, key);
            OpManagerDBUtil.updateRows("insert into CredentialProps (CREDENTIALID, PROPNAME, PROPVALUE) values (?,?,?)", credentialID, key, value);
        }
        return true;
    }

    /**
     * Tests the credentials of the device (deviceName): the named credential (credentialName)
     * when one is given, else the one of the operation's protocol (snmpCredential,
     * wmiCredential, cliCredential, vmwareCredential, ucsCredential, ipmiCredential,
     * aciCredential) that the device has. "result" true or false with a "message".
     */
    public Map testCredential(Properties reqProps) {
        Map result = new LinkedHashMap();
        String deviceName = reqProps.getProperty("deviceName");
        String operation = reqProps.getProperty("operation", "").toLowerCase(Locale.ENGLISH);
        String credentialName = reqProps.getProperty("credentialName");
        try {
            if (credentialName != null && credentialName.trim().length() > 0) {
                Object type = OpManagerDBUtil.selectValue("select TYPE from CredentialManager where CREDENTIALNAME=?", credentialName.trim());
                // A named SNMP or ACI credential is tested directly. A name of any other type
                // falls through to the operation's protocol.
                if (type != null && String.valueOf(type).startsWith("SNMP")) {
                    Properties snmp = new CredentialTest().checkSnmpWithRetries(deviceName, credentialName.trim());
                    result.put("result", Boolean.valueOf(snmp.getProperty("result")));
                    result.put("message", "true".equals(snmp.getProperty("result")) ? NmsUtil.GetString("opm.perf.watchdog.credential.test.passed") : snmp.getProperty("message", NmsUtil.GetString("opm.perf.watchdog.credential.test.error")));
                    return result;
                }
                if (type != null && "ACI".equalsIgnoreCase(String.valueOf(type))) {
                    boolean ok = new CredentialTest().checkACICredential(deviceName, credentialName.trim());
                    result.put("result", ok);
                    result.put("message", NmsUtil.GetString(ok ? "opm.perf.watchdog.credential.test.passed" : "opm.perf.watchdog.credential.test.error"));
                    return result;
                }
            }
            // The first name found in the operation wins, in this order, so "snmp" is checked
            // before all others.
            Protocols protocol = operation.contains("snmp") ? Protocols.SNMP : operation.contains("wmi") ? Protocols.WMI : operation.contains("cli") ? Protocols.CLI
                    : operation.contains("vmware") ? Protocols.VIWEBSERVICE : operation.contains("ucs") ? Protocols.UCS : operation.contains("ipmi") ? Protocols.IPMI
                    : operation.contains("aci") ? Protocols.ACI : operation.contains("xen") ? Protocols.XENSERVICE : operation.contains("nutanix") ? Protocols.PRISMAPI : null;
            if (protocol == null) {
                result.put("result", false);
                result.put("message", NmsUtil.GetString("webclient.api.parameterinvalidvalue"));
                return result;
            }
            Properties tested = FailedCredentialUtil.getInstance().testCredential(deviceName, protocol);
            String outcome = tested == null ? "Failed" : tested.getProperty("result", "Failed");
            result.put("result", "Passed".equals(outcome));
            String message = null;
            if (tested != null) {
                for (Object key : tested.keySet()) {
                    if (!"result".equals(key)) {
                        message = tested.getProperty(String.valueOf(key));
                    }
                }
            }
            result.put("status", outcome);
            result.put("message", message != null ? message : NmsUtil.GetString("opm.perf.watchdog.credential.test.error"));
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "APIUtil :: Unable to test the credentials of " + deviceName, e);
            result.put("result", false);
            result.put("message", NmsUtil.GetString("opm.perf.watchdog.credential.test.error"));
        }
        return result;
    }

    /** Request parameters that name a credential of the device and the map table of its kind. */
    private static final String[][] CREDENTIAL_PARAMS = {{"wmiCredentialName", "WMICredentialMap"}, {"cliCredentialName", "CLICredentialMap"}, {"vmwareCredentialName", "VICredentialMap"}};

    /**
     * Gives the device (name) the SNMP credential snmpCredentialName ("" or "none" takes it
     * away) and the other credentials named by the request; the device polls with the SNMP
     * credential's settings from then on. The message of the result.
     */
    public String updateDevicePassword(Properties reqProps) {
        String deviceName = reqProps.getProperty("name");
        try {
            TopoAPI topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
            ManagedObject mo = topoAPI.getByName(deviceName);
            if (!(mo instanceof OpManagerObject)) {
                return NmsUtil.GetString("webclient.action.failuremessage");
            }
            OpManagerObject obj = (OpManagerObject) mo;
            Long moID = obj.getMoID();
            String snmpName = reqProps.getProperty("snmpCredentialName");
            if (snmpName != null) {
                snmpName = snmpName.trim();
                List<Object[]> cred = snmpName.length() > 0 && !"none".equalsIgnoreCase(snmpName) ? OpManagerDBUtil.selectRows("select CREDENTIALID, TYPE from CredentialManager where CREDENTIALNAME=?", snmpName) : null;
                // An unknown credential name ends here, before the device's mapping is touched.
                if (cred != null && cred.isEmpty()) {
                    return MessageFormat.format(NmsUtil.GetString("webclient.api.credential.notexist"), snmpName);
                }
                // "" or "none" only removes the SNMP mapping and leaves the device's SNMP settings
                // as they are.
                OpManagerDBUtil.updateRows("delete from SNMPCredentialMap where MOID=?", moID);
                if (cred != null) {
                    OpManagerDBUtil.updateRows("insert into SNMPCredentialMap (MOID, CREDENTIALID) values (?,?)", moID, cred.get(0)[0]);
                    Properties req = new Properties();
                    req.setProperty("credentialId", String.valueOf(cred.get(0)[0]));
                    req.setProperty("type", String.valueOf(cred.get(0)[1]));
                    Properties values = CredentialsUtil.getInstance().getCredentialValues(req);
                    boolean v3 = "SNMP v3".equalsIgnoreCase(req.getProperty("type"));
                    obj.setIsSNMP(true);
                    // An SNMP v3 type gives v3. Otherwise the stored VERSION "v1" gives v1, and
                    // anything else v2.
                    obj.setVersion(v3 ? "v3" : "v1".equalsIgnoreCase(String.valueOf(OpManagerDBUtil.selectValue("select VERSION from SnmpCredentialDetails where CREDENTIALID=?", cred.get(0)[0]))) ? "v1" : "v2");
                    if (v3) {
                        obj.setUserName(values.getProperty("userName"));
                        obj.setContextName(values.getProperty("contextName", ""));
                    } else if (values.getProperty("readCommunity") != null) {
                        obj.setCommunity(values.getProperty("readCommunity"));
                    }
                    topoAPI.updateObject(obj, true, false);
                }
            }
            for (String[] param : CREDENTIAL_PARAMS) {
                String credName = reqProps.getProperty(param[0]);
                if (credName == null) {
                    continue;
                }
                // The old mapping is removed even when the new name does not exist, which leaves
                // the device without that kind of credential.
                OpManagerDBUtil.updateRows("delete from " + param[1] + " where MOID=?", moID);
                Object credID = OpManagerDBUtil.selectValue("select CREDENTIALID from CredentialManager where CREDENTIALNAME=?", credName.trim());
                if (credID != null) {
                    OpManagerDBUtil.updateRows("insert into " + param[1] + " (MOID, CREDENTIALID) values (?,?)", moID, credID);
                }
            }
            DeviceCacheHandler.getInstance().updateDeviceDetails(obj, new Vector<String>(Arrays.asList("community", "version", "userName", "contextName")));
            return NmsUtil.GetString("webclient.action.message");
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "APIUtil :: Unable to update the credentials of " + deviceName, e);
            return NmsUtil.GetString("webclient.action.failuremessage");
        }
    }

    /** Gives an access point the SNMP credential of its controller (name, snmpCredentialName). */
    public String updateDevicePasswordForAccessPoint(Properties snmpCredential) {
        String message = updateDevicePassword(snmpCredential);
        OpManagerLogger.printLog(4, "APIUtil :: Credential of the access point " + snmpCredential.getProperty("name") + " from its controller " + snmpCredential.getProperty("reportServer") + ": " + message);
        return message;
    }

    // ---------------------------------------------------------------- collected values

    /**
     * The last values collected for the monitors of the device in the day's table of raw values:
     * poll id vs its time (lastCollectedTime) and its values (data: instance and value each).
     */
    private Map<Long, Map> lastCollected(String deviceName, String statsTable) {
        Map<Long, Map> values = new HashMap<Long, Map>();
        // The table name goes into the SQL text, so only a name of word characters is used.
        // Anything else, null included, gives no values.
        if (statsTable == null || !statsTable.matches("\\w+")) {
            return values;
        }
        // The subquery takes each poll's latest TTIME over the whole table. The join then returns
        // every instance row at that time.
        String sql = "select pd.ID, st.INSTANCE, st.VAL, st.TTIME from PolledData pd inner join (select POLLID, max(TTIME) as MAXTIME from " + statsTable
                + " group by POLLID) m on m.POLLID=pd.ID inner join " + statsTable + " st on st.POLLID=pd.ID and st.TTIME=m.MAXTIME where pd.AGENT=? or pd.AGENT=?";
        for (Object[] row : OpManagerDBUtil.selectRows(sql, deviceName, deviceName.toLowerCase())) {
            Long pollID = ((Number) row[0]).longValue();
            Map entry = values.get(pollID);
            if (entry == null) {
                entry = new HashMap();
                entry.put("lastCollectedTime", row[3]);
                entry.put("data", new ArrayList());
                values.put(pollID, entry);
            }
            HashMap data = new HashMap();
            data.put("instance", row[1] == null ? "" : String.valueOf(row[1]));
            data.put("value", row[2] == null ? "" : String.valueOf(row[2]));
            ((List) entry.get("data")).add(data);
        }
        return values;
    }

    /**
     * The performance monitors of the device with their last values: policyName, name,
     * DISPLAYNAME, pollId (and ID), oid, interval (minutes), Protocol, graphType, GRAPHID, unit,
     * THRESHOLDENABLED and, when collected today, lastCollectedTime and data.
     */
    public Map getDevicePerformanceMonitors(String deviceName, String statsTable) {
        List monitors = new ArrayList();
        Map<Long, Map> values = lastCollected(deviceName, statsTable);
        String sql = "select pd.ID, pd.NAME, pd.POLICYNAME, pd.OID, pd.PERIOD, pd.PROTOCOL, pd.THRESHOLD, g.GRAPHID, g.DISPLAYNAME, g.YAXISTEXT from PolledData pd left join GRAPHDETAILS g on g.GRAPHNAME=pd.POLICYNAME where (pd.AGENT=? or pd.AGENT=?) and pd.NAME<>'stat' order by g.DISPLAYNAME, pd.NAME";
        int down = 0;
        for (Object[] row : OpManagerDBUtil.selectRows(sql, deviceName, deviceName.toLowerCase())) {
            Long pollID = ((Number) row[0]).longValue();
            Properties p = new Properties();
            p.setProperty("pollId", String.valueOf(pollID));
            p.setProperty("ID", String.valueOf(pollID));
            p.setProperty("name", String.valueOf(row[1]));
            p.setProperty("policyName", row[2] == null ? String.valueOf(row[1]) : String.valueOf(row[2]));
            p.setProperty("oid", row[3] == null ? "" : String.valueOf(row[3]));
            p.setProperty("interval", row[4] == null ? "" : String.valueOf(((Number) row[4]).longValue() / 60));
            p.setProperty("Protocol", row[5] == null ? "SNMP" : String.valueOf(row[5]));
            p.setProperty("THRESHOLDENABLED", String.valueOf(Boolean.TRUE.equals(row[6]) || "true".equalsIgnoreCase(String.valueOf(row[6]))));
            if (row[7] != null) {
                p.setProperty("GRAPHID", String.valueOf(row[7]));
            }
            p.setProperty("DISPLAYNAME", row[8] == null ? String.valueOf(row[1]) : NmsUtil.GetString(String.valueOf(row[8])));
            p.setProperty("unit", row[9] == null ? "" : NmsUtil.GetString(String.valueOf(row[9])));
            // A monitor whose OID ends in ".*" is "multiple". This runs one extra query per
            // monitor.
            p.setProperty("graphType", OpManagerDBUtil.selectRows("select ID from PolledData where ID=? and OID like '%.*'", pollID).isEmpty() ? "node" : "multiple");
            Map last = values.get(pollID);
            if (last != null) {
                p.setProperty("lastCollectedTime", String.valueOf(last.get("lastCollectedTime")));
                p.put("data", last.get("data"));
            }
            String alarm = thresholdSeverity(deviceName, pollID);
            p.setProperty("thresholdImg", alarm);
            // Every non-clear image counts as down, since thresholdSeverity only gives these three
            // or clear.
            if (alarm.contains("Critical") || alarm.contains("Trouble") || alarm.contains("Attention")) {
                down++;
            }
            monitors.add(p);
        }
        return monitorGroup(monitors, down);
    }

    /** The image of the worst active threshold alarm of a monitor of the device (thresholdConCritical.gif, ...), thresholdConClear.gif without one. */
    private String thresholdSeverity(String deviceName, Long pollID) {
        // Clear alarms (severity 5) are left out. The lowest remaining severity is the worst, and
        // 1, 2 and 3 choose the image. Any other severity shows as clear.
        Object severity = OpManagerDBUtil.selectValue("select min(SEVERITY) from Alert where SOURCE=? and ENTITY like ? and SEVERITY<>5", deviceName, deviceName + "_" + pollID + "%");
        int sev = severity == null ? 5 : ((Number) severity).intValue();
        return "/webclient/devices/images/" + (sev == 1 ? "thresholdConCritical.gif" : sev == 2 ? "thresholdConTrouble.gif" : sev == 3 ? "thresholdConAttention.gif" : "thresholdConClear.gif");
    }

    /** The performance monitors of the device (see getDevicePerformanceMonitors). */
    public Map getPerformanceMonitors(String deviceName, String statsTable) {
        return getDevicePerformanceMonitors(deviceName, statsTable);
    }

    /**
     * The dials of the snapshot of a device of the type: the type's dial graphs
     * (updateSnapshotDials) with their monitors' last values, as APIDBUtil.getPollInfoData gives
     * them. A list that the caller may add to.
     */
    public List getDialValues(String type, String deviceName, String statsTable) {
        // A new list, so callers may add to it without changing APIDBUtil's data.
        return new ArrayList(APIDBUtil.getInstance().getPollInfoData(type, deviceName, statsTable).values());
    }

    /** The dials of a device that an agent monitors, by their monitor's name (see getDialValues). */
    public Map getAgentDialValues(String deviceName, String statsTable) {
        Map agentDials = new LinkedHashMap();
        DeviceCache device = DeviceCacheHandler.getInstance().getDevice(deviceName);
        // A device not in the cache is passed with no type.
        for (Object o : getDialValues(device == null ? null : device.getDeviceType(), deviceName, statsTable)) {
            Map dial = (Map) o;
            // Dials are keyed by their monitor's name, so the later of two dials with the same
            // name wins.
            agentDials.put(dial.get("pdName"), dial);
        }
        return agentDials;
    }

    /** The CPU and memory use of the device from its monitors: cpu and memory (percent, "-" when not collected). */
    public Properties getCPUAndMemoryForDevice(String deviceName) {
        Properties props = new Properties();
        props.setProperty("cpu", "-");
        props.setProperty("memory", "-");
        DeviceCache device = DeviceCacheHandler.getInstance().getDevice(deviceName);
        String statsTable = ReportUtil.getInstance().getTodayRawTableName(device == null ? -1L : device.getProbeID());
        for (Object o : (List) getDevicePerformanceMonitors(deviceName, statsTable).get("monitors")) {
            Properties monitor = (Properties) o;
            String policy = monitor.getProperty("policyName", "").toLowerCase(Locale.ENGLISH);
            String key = policy.contains("cpuutilization") ? "cpu" : policy.contains("memoryutilization") ? "memory" : null;
            // For each of cpu and memory, the first monitor with collected data wins, and its
            // first instance gives the value.
            if (key == null || !"-".equals(props.getProperty(key)) || !(monitor.get("data") instanceof List) || ((List) monitor.get("data")).isEmpty()) {
                continue;
            }
            props.setProperty(key, roundOff(String.valueOf(((Map) ((List) monitor.get("data")).get(0)).get("value"))));
        }
        return props;
    }

    // ---------------------------------------------------------------- application monitors

    /**
     * The monitors of an application (its collected graphs, each with the module in
     * "Monitor") grouped by the application's modules (modules holds their keys and shown
     * names): shown name vs its monitors; "Message" when there are none and the module images
     * in "icon". Only the monitors of the one module, when a module is given.
     */
    public Properties customizeMonitorDetails(Properties deviceGraphs, String deviceName, Object[] modules, String module) {
        Properties grouped = new Properties();
        // modules[0] holds the module keys, [1] their shown names and [3] their images. modules[2]
        // is not read here. Without shown names, the keys themselves are used.
        String[] keys = modules != null && modules.length > 0 ? (String[]) modules[0] : new String[0];
        String[] names = modules != null && modules.length > 1 ? (String[]) modules[1] : keys;
        String[] images = modules != null && modules.length > 3 ? (String[]) modules[3] : null;
        Map icons = new LinkedHashMap();
        int count = 0;
        for (Object o : deviceGraphs.entrySet()) {
            Map.Entry e = (Map.Entry) o;
            if (!(e.getValue() instanceof Properties)) {
                continue;
            }
            Properties graph = (Properties) e.getValue();
            String monitor = graph.getProperty("Monitor", "");
            if (module != null && !module.equalsIgnoreCase(monitor)) {
                continue;
            }
            int index = -1;
            // The loop does not stop at the first match, so the last matching key wins. A key also
            // matches when the two agree after all non-word characters are removed.
            for (int i = 0; i < keys.length; i++) {
                if (keys[i].equalsIgnoreCase(monitor) || (monitor.length() > 0 && keys[i].replaceAll("\\W", "").equalsIgnoreCase(monitor.replaceAll("\\W", "")))) {
                    index = i;
                }
            }
            String group = index >= 0 && index < names.length ? names[index] : (monitor.length() > 0 ? monitor : NmsUtil.GetString("Others"));
            if (index >= 0 && images != null && index < images.length) {
                icons.put(group, images[index]);
            }
            Properties p = new Properties();
            p.setProperty("name", String.valueOf(e.getKey()));
            p.setProperty("policyName", graph.getProperty("policyName", String.valueOf(e.getKey())));
            p.setProperty("displayName", graph.getProperty("DISPLAYNAME", String.valueOf(e.getKey())));
            p.setProperty("oid", graph.getProperty("oid", ""));
            p.setProperty("ID", graph.getProperty("id", ""));
            p.setProperty("interval", graph.getProperty("interval", ""));
            p.setProperty("YAXISTEXT", graph.getProperty("YAXISTEXT", ""));
            p.setProperty("Protocol", graph.getProperty("Provider", "WMI"));
            p.setProperty("Monitor", monitor);
            p.setProperty("thresholdStatus", "true".equalsIgnoreCase(graph.getProperty("THRESHOLDENABLED")) ? "Enabled" : "NotEnabled");
            List list = (List) grouped.get(group);
            if (list == null) {
                list = new ArrayList();
                grouped.put(group, list);
            }
            list.add(p);
            count++;
        }
        // "Message" and "icon" sit in the same map as the module lists. Readers must skip values
        // that are not Lists: getMonitorsAndLastCollectedValues skips them, and
        // applicationMonitors removes both keys.
        grouped.put("Message", count == 0 ? NmsUtil.GetString("webclient.devices.monitor.noasso") : "");
        grouped.put("icon", icons);
        return grouped;
    }

    /**
     * The monitors of customizeMonitorDetails with their last values (lastCollVals: name, device
     * and OID vs the values by instance, read when the values are not kept in memory): name vs
     * the monitor with its value ("N/A" when not collected).
     */
    public Map getMonitorsAndLastCollectedValues(String deviceName, Properties monitors, Map lastCollVals) {
        Map result = new LinkedHashMap();
        for (Object o : monitors.entrySet()) {
            Map.Entry e = (Map.Entry) o;
            if (!(e.getValue() instanceof List)) {
                continue;
            }
            for (Object m : (List) e.getValue()) {
                Properties monitor = (Properties) ((Properties) m).clone();
                monitor.setProperty("module", String.valueOf(e.getKey()));
                String key = monitor.getProperty("name") + "-" + deviceName + "-" + monitor.getProperty("oid");
                Map values = lastCollVals == null ? null : (Map) lastCollVals.get(key);
                // The key is "name-deviceName-oid". The device name is tried as given and then
                // lowercased.
                if (values == null && lastCollVals != null) {
                    values = (Map) lastCollVals.get(monitor.getProperty("name") + "-" + deviceName.toLowerCase() + "-" + monitor.getProperty("oid"));
                }
                if (values == null || values.isEmpty()) {
                    monitor.setProperty("value", "N/A");
                } else {
                    String unit = monitor.getProperty("YAXISTEXT", "");
                    // A monitor with several instances shows one of them, whichever the map gives
                    // first.
                    monitor.setProperty("value", values.values().iterator().next() + (unit.length() > 0 ? " " + unit : ""));
                }
                // Monitors of the same name in two modules keep only the later one.
                result.put(monitor.getProperty("name"), monitor);
            }
        }
        return result;
    }

    /** Whether Active Directory monitors or services are set up for the device. */
    public boolean isADEnabled(String deviceName) {
        return OpManagerDBUtil.selectValue("select PolledData.ID from GRAPHTOPOLLMAP inner join PolledData on PolledData.ID=GRAPHTOPOLLMAP.POLLID inner join ADGRAPHS on ADGRAPHS.GRAPHID=GRAPHTOPOLLMAP.GRAPHID where PolledData.AGENT=? or PolledData.AGENT=?", deviceName, deviceName.toLowerCase()) != null
                || OpManagerDBUtil.selectValue("select Services.SERVICEID from Services inner join ADServicesDefinition on ADServicesDefinition.SERVICEDEFINITIONID=Services.SERVICEDEFINITIONID where Services.PARENTDEVICENAME=?", deviceName) != null;
    }

    /**
     * What the page that adds Active Directory monitors shows: all AD graphs by module
     * (ADGraphInfo), the shown names of the modules, the monitors that the device has by module
     * and whether its Windows login is known.
     */
    public Map getADMonitors(String deviceName) throws Exception {
        Map toRet = new HashMap();
        toRet.put("ADGraphInfo", GraphInfoDBUtil.getInstance().getAllGraphForAD());
        toRet.put("ADModuleDisplayNames", ExchangeMonitoringUtil.getADModulesAndDispNamesAsProps());
        Properties deviceGraphs = DataCollectionForDevice.getInstance().getADDataCollPropsAssociatedWithAgent(deviceName);
        if (deviceGraphs != null) {
            toRet.put("ADMonitorsForDevice", customizeMonitorDetails(deviceGraphs, deviceName, ExchangeMonitoringUtil.getADModulesAndDispNamesAsArray(), null));
        }
        toRet.put("WMILoginPresent", WindowsMgmtDBUtil.getInstance().doesLoginDetailsPresent(deviceName));
        return toRet;
    }

    /**
     * The same as addADMonitors(reqProps, false).
     */
    public boolean addADMonitors(Properties reqProps) {
        return addADMonitors(reqProps, false);
    }

    /**
     * Starts the Active Directory monitors named in admonitors on the device (name), each at its
     * interval (its name and _PollInterval, in minutes); false when one could not be started.
     */
    public boolean addADMonitors(Properties reqProps, boolean fromV2) {
        String deviceName = reqProps.getProperty("name");
        List<String> graphs = getNames(reqProps.getProperty("admonitors"));
        if (deviceName == null || graphs.isEmpty()) {
            return false;
        }
        boolean ok = true;
        try {
            for (Object o : GraphInfoDBUtil.getInstance().getGraphDetails(graphs.toArray(new String[0]))) {
                Properties graph = (Properties) ((Properties) o).clone();
                String name = graph.getProperty(GraphConstants.GRAPHNAME);
                String interval = reqProps.getProperty(name + "_PollInterval");
                // The request gives minutes, and they are turned into seconds here (5 becomes
                // "300") because savePolledData divides by 60 again. A graph's own default
                // interval is already in seconds, so it is passed through unchanged.
                graph.setProperty(GraphConstants.TIMEINTERVAL, isNumber(interval) ? String.valueOf(Integer.parseInt(interval.trim()) * 60) : graph.getProperty(GraphConstants.TIMEINTERVAL, "300"));
                graph.setProperty("policyName", name);
                String message = savePolledData(deviceName, graph);
                ok &= NmsUtil.GetString("webclient.devices.details.graphconf").equals(message);
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "APIUtil :: Unable to add the AD monitors to " + deviceName, e);
            return false;
        }
        return ok;
    }

    /** The Active Directory monitors of the device for its snapshot, grouped by module, with their last values. */
    public Map getDeviceADDetails(String deviceName, String statsTable) {
        Properties deviceGraphs = DataCollectionForDevice.getInstance().getADDataCollPropsAssociatedWithAgent(deviceName);
        return applicationMonitors(deviceName, deviceGraphs, ExchangeMonitoringUtil.getADModulesAndDispNamesAsArray(), statsTable);
    }

    /** The Exchange monitors of the device for its snapshot, grouped by module, with their last values. */
    public Map getDeviceExchangeDetails(String deviceName, long moID, String statsTable) {
        Properties deviceGraphs = DataCollectionForDevice.getInstance().getExchangeDataCollPropsAssociatedWithAgent(deviceName);
        int version = OpManagerDBUtil.getInstance().getExchangeVersionFromDB(deviceName);
        Map modules = XchgUtil.getInstance().getXchgModulesDetails(version);
        return applicationMonitors(deviceName, deviceGraphs, modules == null ? null : (Object[]) modules.get("modulesInfo"), statsTable);
    }

    /** The MSSQL monitors of an instance of the device for its snapshot, grouped by module, with their last values. */
    public Map getMSSQLInstanceDetails(String deviceName, String instanceName, String statsTable) {
        Properties deviceGraphs = DataCollectionForDevice.getInstance().getMSSQLDataCollPropsAssociatedWithAgent(deviceName, MSSQLMonitoringUtil.getMSSQLMatchProps(instanceName));
        Map details = applicationMonitors(deviceName, deviceGraphs, MSSQLMonitoringUtil.getMSSQLModulesAndDispNamesAsArray(), statsTable);
        details.put("instanceName", instanceName);
        return details;
    }

    private Map applicationMonitors(String deviceName, Properties deviceGraphs, Object[] modules, String statsTable) {
        Map group;
        if (deviceGraphs == null || deviceGraphs.isEmpty()) {
            group = monitorGroup(new ArrayList(), 0);
            group.put("modules", new Properties());
            return group;
        }
        Properties grouped = customizeMonitorDetails(deviceGraphs, deviceName, modules, null);
        Map values = DataCollectionForDevice.getLastCollectedValuesForAllMonitors(deviceName, statsTable);
        // down is counted here from the threshold image, not from monitorGroup.
        List monitors = new ArrayList(getMonitorsAndLastCollectedValues(deviceName, grouped, values).values());
        int down = 0;
        for (Object o : monitors) {
            Properties m = (Properties) o;
            String alarm = thresholdSeverity(deviceName, isNumber(m.getProperty("ID")) ? Long.valueOf(m.getProperty("ID").trim()) : -1L);
            m.setProperty("thresholdImg", alarm);
            if (!alarm.endsWith("thresholdConClear.gif")) {
                down++;
            }
        }
        group = monitorGroup(monitors, down);
        grouped.remove("Message");
        grouped.remove("icon");
        group.put("modules", grouped);
        return group;
    }

    /** The Exchange monitors that the device has, grouped by module (modules: keys and shown names); null when it has none. */
    public Properties getExchangeAssociatedMonitors(String deviceName, Object[] modules) {
        Properties deviceGraphs = DataCollectionForDevice.getInstance().getExchangeDataCollPropsAssociatedWithAgent(deviceName);
        if (deviceGraphs == null || deviceGraphs.isEmpty()) {
            return null;
        }
        return customizeMonitorDetails(deviceGraphs, deviceName, modules, null);
    }

    /** The MSSQL monitors of an instance (matchProps) that the device has, grouped by module; null when it has none. */
    public Properties getMSSQLAssociatedMonitors(String deviceName, Properties matchProps, Object[] modules) {
        Properties deviceGraphs = DataCollectionForDevice.getInstance().getMSSQLDataCollPropsAssociatedWithAgent(deviceName, matchProps);
        if (deviceGraphs == null || deviceGraphs.isEmpty()) {
            return null;
        }
        return customizeMonitorDetails(deviceGraphs, deviceName, modules, null);
    }

    /** The MSSQL instances monitored on the device, DEFAULT for the default instance. */
    public List getMSSQLInstanceNames(String deviceName) {
        List instances = MSSQLMonitoringUtil.getSelectedInstancesForDevice(deviceName);
        return instances == null ? new ArrayList() : new ArrayList(instances);
    }

    /**
     * The values of the database monitors (databaseMonitors: policyName, displayName, oid, each)
     * for each database of the instance: database vs its monitors with the value of the database
     * ("N/A" when not collected).
     */
    public Map getMSSQLDatabaseMonitors(String deviceName, List<String> databases, List databaseMonitors, Map lastCollVals) {
        Map result = new LinkedHashMap();
        if (databases == null) {
            return result;
        }
        for (String database : databases) {
            List monitors = new ArrayList();
            for (Object o : databaseMonitors) {
                Properties monitor = (Properties) o;
                Properties p = new Properties();
                String policyName = monitor.getProperty("policyName", "");
                p.setProperty("policyName", policyName);
                p.setProperty("displayName", monitor.getProperty("displayName", policyName));
                Map values = lastCollVals == null ? null : (Map) lastCollVals.get(policyName + "-" + deviceName + "-" + monitor.getProperty("oid"));
                Object value = values == null ? null : values.get(database);
                p.setProperty("value", value == null ? "N/A" : value + (monitor.getProperty("YAXISTEXT", "").length() > 0 ? " " + monitor.getProperty("YAXISTEXT") : ""));
                monitors.add(p);
            }
            result.put(database, monitors);
        }
        return result;
    }

    // ---------------------------------------------------------------- services of applications

    /** The services of a kind (the table of its definitions) of the device: monitors (serviceID, name, displayName, status), total, down and the status icon. */
    private Map applicationServices(String deviceName, String definitionTable, String extraCondition, Object... extraValues) {
        List<Object> values = new ArrayList<Object>();
        values.add(deviceName);
        values.addAll(Arrays.asList(extraValues));
        List monitors = new ArrayList();
        int down = 0;
        for (Object[] row : OpManagerDBUtil.selectRows("select Services.SERVICEID, ServicesDefinition.SERVICENAME, ServicesDefinition.DISPLAYNAME, Services.STATUS, Services.MOID, ServicesDefinition.SERVICEDEFINITIONID from Services inner join ServicesDefinition on ServicesDefinition.SERVICEDEFINITIONID=Services.SERVICEDEFINITIONID inner join "
                + definitionTable + " d on d.SERVICEDEFINITIONID=Services.SERVICEDEFINITIONID where Services.PARENTDEVICENAME=?" + (extraCondition == null ? "" : extraCondition) + " order by ServicesDefinition.DISPLAYNAME", values.toArray())) {
            int status = row[3] == null ? -1 : ((Number) row[3]).intValue();
            Properties p = new Properties();
            p.setProperty("serviceID", String.valueOf(row[0]));
            p.setProperty("name", String.valueOf(row[1]));
            p.setProperty("serviceName", String.valueOf(row[1]));
            p.setProperty("displayName", row[2] == null ? String.valueOf(row[1]) : String.valueOf(row[2]));
            p.setProperty("serviceDefinitionID", String.valueOf(row[5]));
            p.setProperty("status", String.valueOf(status));
            p.setProperty("statusStr", status == -1 ? NmsUtil.GetString("webclient.general.notavailable") : NmsUtil.GetString(SeverityInfo.getInstance().getName(status)));
            // A service with no status (-1) shows the clear icon and is not counted as down.
            p.setProperty("statusIcon", status == 5 || status == -1 ? statusClearIcon : statusDownIcon);
            if (row[4] != null) {
                p.setProperty("moID", String.valueOf(row[4]));
            }
            if (status != 5 && status != -1) {
                down++;
            }
            monitors.add(p);
        }
        return monitorGroup(monitors, down);
    }

    /** The Active Directory services of the device (see applicationServices). */
    public Map getADServices(String deviceName) {
        return applicationServices(deviceName, "ADServicesDefinition", null);
    }

    /** The Exchange services of the device. */
    public Map getExchangeServices(String deviceName) {
        return applicationServices(deviceName, "XCHGSERVICES", null);
    }

    /** The Exchange services of the device of the Exchange version. */
    public Map getExchangeServices(String deviceName, int version) {
        return applicationServices(deviceName, "XCHGSERVICES", " and d.VERSION=?", Integer.valueOf(version));
    }

    /** The services of the MSSQL instances of the device (DEFAULT: all MSSQL$ services of the default instance). */
    public Map getMSSQLServices(String deviceName, List instances) {
        List monitors = new ArrayList();
        int down = 0;
        // The instances filter the services only after they have been read. down is counted again
        // from the icon of each service kept.
        for (Object o : (List) applicationServices(deviceName, "MSSQLServicesDefinition", null).get("monitors")) {
            Properties p = (Properties) o;
            String service = p.getProperty("serviceName", "");
            boolean wanted = instances == null || instances.isEmpty();
            if (!wanted) {
                for (Object inst : instances) {
                    String instance = String.valueOf(inst);
                    // DEFAULT takes the services without "$" and MSSQLSERVER. A named instance
                    // takes services ending in "$" plus its name, ignoring case: instance "sales"
                    // takes MSSQL$SALES.
                    wanted |= "DEFAULT".equals(instance) ? !service.contains("$") || service.equalsIgnoreCase("MSSQLSERVER") : service.toUpperCase(Locale.ENGLISH).endsWith("$" + instance.toUpperCase(Locale.ENGLISH));
                }
            }
            if (wanted) {
                monitors.add(p);
                if (statusDownIcon.equals(p.getProperty("statusIcon"))) {
                    down++;
                }
            }
        }
        return monitorGroup(monitors, down);
    }

    public boolean addADServices(String deviceName, String servicesList) {
        return addApplicationServices(deviceName, servicesList, "ADServicesDefinition");
    }

    public boolean addExchangeServices(String deviceName, String servicesList) {
        return addApplicationServices(deviceName, servicesList, "XCHGSERVICES");
    }

    /**
     * Starts monitoring the services (their definition ids, comma separated) of the kind on the
     * device: each gets its own element; those the device has already stay. False when a
     * service is of another kind or could not be added.
     */
    private boolean addApplicationServices(String deviceName, String servicesList, String definitionTable) {
        boolean ok = true;
        for (String id : getNames(servicesList)) {
            if (!id.matches("\\d+")) {
                ok = false;
                continue;
            }
            Long defID = Long.valueOf(id);
            // The definition must belong to this kind's table. An id of another kind is refused,
            // and the remaining ids are still tried.
            if (OpManagerDBUtil.selectValue("select SERVICEDEFINITIONID from " + definitionTable + " where SERVICEDEFINITIONID=?", defID) == null) {
                ok = false;
                continue;
            }
            if (OpManagerDBUtil.selectValue("select SERVICEID from Services where SERVICEDEFINITIONID=? and PARENTDEVICENAME=?", defID, deviceName) != null) {
                continue;
            }
            try {
                // One DataObject holds all three rows. The AvailabilityElementID and Services rows
                // take the MOID of the MANAGEDOBJECTID row by reference, so that row is added
                // first, and the id generated on add is shared by all three.
                DataObject dobj = DataAccess.constructDataObject();
                Row moidRow = new Row("MANAGEDOBJECTID");
                dobj.addRow(moidRow);
                Row availRow = new Row("AvailabilityElementID");
                availRow.set("ELEMENTID", moidRow.get("MOID"));
                dobj.addRow(availRow);
                Row serviceRow = new Row("Services");
                serviceRow.set("SERVICEDEFINITIONID", defID);
                serviceRow.set("PARENTDEVICENAME", deviceName);
                serviceRow.set("MOID", moidRow.get("MOID"));
                dobj.addRow(serviceRow);
                Object moID = DataAccess.add(dobj).getRow("MANAGEDOBJECTID").get("MOID");
                // The new element is recorded as not monitored from now on.
                AvailabilityHandler.getInstance().storeNotMonitoredState((Long) moID, new Timestamp(System.currentTimeMillis()));
            } catch (Exception e) {
                OpManagerLogger.printErr(1, "APIUtil :: Unable to add the service " + id + " to " + deviceName, e);
                ok = false;
            }
        }
        return ok;
    }

    /** The TCP services of a device (its InetService objects) with their response times: monitors (name, portNo, status, statusStr, responseTime), total, down and the status icon. */
    public static Map getServiceStatus(Vector servObjects, Properties respTimes, String deviceName) {
        List monitors = new ArrayList();
        int down = 0;
        if (servObjects != null) {
            for (Object o : servObjects) {
                InetService service = (InetService) o;
                int status = service.getStatus();
                Properties p = new Properties();
                p.setProperty("name", service.getType());
                p.setProperty("moName", service.getName());
                p.setProperty("portNo", String.valueOf(service.getPortNo()));
                p.setProperty("status", String.valueOf(status));
                p.setProperty("statusStr", NmsUtil.GetString(SeverityInfo.getInstance().getName(status)));
                p.setProperty("statusIcon", status == 5 ? statusClearIcon : statusDownIcon);
                // Response times are looked up by service type.
                String responseTime = respTimes == null ? null : respTimes.getProperty(service.getType());
                p.setProperty("responseTime", responseTime == null || responseTime.length() == 0 ? "-" : responseTime);
                if (deviceName != null) {
                    p.setProperty("deviceName", deviceName);
                }
                if (status != 5) {
                    down++;
                }
                monitors.add(p);
            }
        }
        return monitorGroup(monitors, down);
    }

    public static Map getDeviceServiceStatus(Vector servObjects, Properties respTimes) {
        return getServiceStatus(servObjects, respTimes, null);
    }

    // ---------------------------------------------------------------- Windows services

    /** The Windows services monitored on the device: monitors (serviceID, name, serviceName, status, statusStr, statusIcon, moID), total, down and the status icon. */
    public Map fetchNTServiceDetails(String deviceName) {
        List monitors = new ArrayList();
        int down = 0;
        for (Object[] row : OpManagerDBUtil.selectRows("select nts.ID, nts.NAME, nts.SERVICENAME, nt.STATUS, nt.MOID from NTServices nt inner join NTServicesDefinition nts on nts.ID=nt.NTSERVICEID inner join ManagedObject mo on mo.MOID=nt.DEVICEMOID where mo.NAME=? order by nts.NAME", deviceName)) {
            int status = row[3] == null ? -1 : ((Number) row[3]).intValue();
            Properties p = new Properties();
            p.setProperty("serviceID", String.valueOf(row[0]));
            p.setProperty("name", String.valueOf(row[1]));
            p.setProperty("serviceName", String.valueOf(row[2]));
            p.setProperty("status", String.valueOf(status));
            p.setProperty("statusStr", status == -1 ? NmsUtil.GetString("webclient.general.notavailable") : NmsUtil.GetString(SeverityInfo.getInstance().getName(status)));
            p.setProperty("statusIcon", status == 5 || status == -1 ? statusClearIcon : statusDownIcon);
            if (row[4] != null) {
                p.setProperty("moID", String.valueOf(row[4]));
            }
            if (status != 5 && status != -1) {
                down++;
            }
            monitors.add(p);
        }
        Map group = monitorGroup(monitors, 0);
        // monitorGroup is called with 0, and the count and icon are then overwritten. The monitors
        // are handed out as a Vector.
        group.put("monitors", new Vector(monitors));
        group.put("down", down);
        group.put("statusIcon", down == 0 ? statusClearIcon : statusDownIcon);
        return group;
    }

    public Map fetchDeviceNTServiceDetails(String deviceName) {
        return fetchNTServiceDetails(deviceName);
    }

    /**
     * The Windows services to choose from for the device: those found on it now
     * (discoverFromDevice true) or those known, each with whether the device has it
     * (associated); errorMsg when they could not be read from the device.
     */
    public Map getNTServiceDetails(String deviceName, String discoverFromDevice) {
        Map services = new TreeMap();
        Set<String> associated = new HashSet<String>();
        for (Object o : (List) fetchNTServiceDetails(deviceName).get("monitors")) {
            associated.add(((Properties) o).getProperty("serviceName", "").toLowerCase(Locale.ENGLISH));
        }
        if ("true".equalsIgnoreCase(discoverFromDevice)) {
            TreeMap found = new TreeMap();
            String error = isAgentMonitoredDevice(deviceName)
                    ? NTServicesUtil.getInstance().discoverServicesFromAgent(deviceName, found, "Select Name,DisplayName,State from Win32_Service", "root\\cimv2", "NTServices")
                    : NTServicesUtil.getInstance().discoverServicesFromDevice(deviceName, found);
            if (error != null) {
                // A discovery that fails with an empty message gets the generic text. The map then
                // holds errorMsg alone.
                services.put("errorMsg", error.length() == 0 ? NmsUtil.GetString("webclient.agent.ntservices.get.failed") : error);
                return services;
            }
            for (Object o : found.entrySet()) {
                Map.Entry e = (Map.Entry) o;
                if (e.getValue() instanceof Properties) {
                    Properties p = (Properties) ((Properties) e.getValue()).clone();
                    p.put("associated", associated.contains(p.getProperty("serviceName", "").toLowerCase(Locale.ENGLISH)));
                    services.put(String.valueOf(e.getKey()), p);
                }
            }
            return services;
        }
        for (Object[] row : OpManagerDBUtil.selectRows("select ID, NAME, SERVICENAME from NTServicesDefinition order by NAME")) {
            Properties p = new Properties();
            p.setProperty("serviceID", String.valueOf(row[0]));
            p.setProperty("displayName", String.valueOf(row[1]));
            p.setProperty("serviceName", String.valueOf(row[2]));
            p.put("associated", associated.contains(String.valueOf(row[2]).toLowerCase(Locale.ENGLISH)));
            // The keys are "name::serviceName", so the TreeMap sorts by shown name.
            services.put(row[1] + "::" + row[2], p);
        }
        return services;
    }

    /** The services (ids) that the device is to get: those chosen or found on it that it does not have yet. */
    public ArrayList normalize(ArrayList existingServices, String[] selectedServices, ArrayList servicesFromDevice) {
        // Ids chosen come first and ids found on the device after them. Each id appears once, and
        // any the device has are then removed. They are compared as trimmed text, so "05" and "5"
        // differ.
        LinkedHashSet<String> added = new LinkedHashSet<String>();
        if (selectedServices != null) {
            for (String id : selectedServices) {
                if (id != null && id.trim().length() > 0) {
                    added.add(id.trim());
                }
            }
        }
        if (servicesFromDevice != null) {
            for (Object id : servicesFromDevice) {
                if (id != null) {
                    added.add(String.valueOf(id).trim());
                }
            }
        }
        if (existingServices != null) {
            for (Object id : existingServices) {
                added.remove(String.valueOf(id).trim());
            }
        }
        return new ArrayList(added);
    }

    /** Starts monitoring the Windows services (their ids) on the device; false when one could not be added. */
    public boolean assignNTServicesToDevice(String deviceName, ArrayList serviceIDs) {
        long deviceMoID = MODBUtil.getInstance().getMoID(deviceName);
        if (deviceMoID <= 0) {
            return false;
        }
        boolean ok = true;
        for (Object o : serviceIDs) {
            String id = String.valueOf(o).trim();
            if (!id.matches("\\d+")) {
                ok = false;
                continue;
            }
            if (OpManagerDBUtil.selectValue("select MOID from NTServices where DEVICEMOID=? and NTSERVICEID=?", deviceMoID, Long.valueOf(id)) != null) {
                continue;
            }
            try {
                DataObject dobj = DataAccess.constructDataObject();
                Row moidRow = new Row("MANAGEDOBJECTID");
                dobj.addRow(moidRow);
                Row availRow = new Row("AvailabilityElementID");
                availRow.set("ELEMENTID", moidRow.get("MOID"));
                dobj.addRow(availRow);
                Row serviceRow = new Row("NTServices");
                serviceRow.set("MOID", moidRow.get("MOID"));
                serviceRow.set("DEVICEMOID", deviceMoID);
                serviceRow.set("NTSERVICEID", Long.valueOf(id));
                dobj.addRow(serviceRow);
                Object moID = DataAccess.add(dobj).getRow("MANAGEDOBJECTID").get("MOID");
                AvailabilityHandler.getInstance().storeNotMonitoredState((Long) moID, new Timestamp(System.currentTimeMillis()));
            } catch (Exception e) {
                OpManagerLogger.printErr(1, "APIUtil :: Unable to add the Windows service " + id + " to " + deviceName, e);
                ok = false;
            }
        }
        return ok;
    }

    /** Stops monitoring the Windows services (their ids) on the device; false when it failed. */
    public boolean removeNTService(String deviceName, ArrayList serviceIDs) {
        long deviceMoID = MODBUtil.getInstance().getMoID(deviceName);
        if (deviceMoID <= 0) {
            return false;
        }
        boolean ok = true;
        for (Object o : serviceIDs) {
            String id = String.valueOf(o).trim();
            // Non-numeric ids are skipped here without marking a failure, unlike in
            // assignNTServicesToDevice.
            if (!id.matches("\\d+")) {
                continue;
            }
            ok &= OpManagerDBUtil.updateRows("delete from NTServices where DEVICEMOID=? and NTSERVICEID=?", deviceMoID, Long.valueOf(id)) >= 0;
        }
        return ok;
    }

    // ---------------------------------------------------------------- SNMP tables of a device

    /** Columns of the SNMP tables that the device pages show: IP routing, IP addresses and the spanning tree ports. */
    private static final Map<String, String[]> SNMP_TABLES = new HashMap<String, String[]>();

    static {
        // The column order matters. getRouterInfoDetails rewrites cells by position: ROUTING cell
        // 1 (interface) and 3 (type), ADDRESS cell 1, and STP cells 2 (state) and 3.
        SNMP_TABLES.put("ROUTING", new String[]{".1.3.6.1.2.1.4.21.1.1", ".1.3.6.1.2.1.4.21.1.2", ".1.3.6.1.2.1.4.21.1.7", ".1.3.6.1.2.1.4.21.1.8"});
        SNMP_TABLES.put("ADDRESS", new String[]{".1.3.6.1.2.1.4.20.1.1", ".1.3.6.1.2.1.4.20.1.2", ".1.3.6.1.2.1.4.20.1.3"});
        SNMP_TABLES.put("STP", new String[]{".1.3.6.1.2.1.17.2.15.1.1", ".1.3.6.1.2.1.17.2.15.1.2", ".1.3.6.1.2.1.17.2.15.1.3", ".1.3.6.1.2.1.17.2.15.1.4",
            ".1.3.6.1.2.1.17.2.15.1.5", ".1.3.6.1.2.1.17.2.15.1.6", ".1.3.6.1.2.1.17.2.15.1.7", ".1.3.6.1.2.1.17.2.15.1.8", ".1.3.6.1.2.1.17.2.15.1.9", ".1.3.6.1.2.1.17.2.15.1.10"});
    }

    /**
     * Index 0 is empty so that the reported number indexes the array directly. A number of 0 or
     * past the end leaves the cell's text unchanged.
     */
    private static final String[] ROUTE_TYPES = {"", "other", "invalid", "direct", "indirect"};
    private static final String[] STP_STATES = {"", "disabled", "blocking", "listening", "learning", "forwarding", "broken"};

    /**
     * A table of the device read over SNMP with its credential: the routing table (ROUTING:
     * destination, interface, next hop, type), the IP addresses (ADDRESS: address, interface,
     * netmask) or the spanning tree ports (STP). SNMPData holds the column OIDs first, then a row
     * each; empty when the device has no SNMP credential or does not answer.
     */
    public Properties getRouterInfoDetails(String deviceName, String userName, int requestID, String info) {
        Properties result = new Properties();
        String[] columns = SNMP_TABLES.get(info);
        long moID = MODBUtil.getInstance().getMoID(deviceName);
        String credential = moID > 0 ? CredentialsUtil.getInstance().getSnmpCredentialName(moID) : null;
        if (columns == null || credential == null) {
            return result;
        }
        SnmpTarget target = CredentialsUtil.getInstance().getTarget(deviceName, credential);
        if (target == null) {
            return result;
        }
        try {
            target.setObjectIDList(columns);
            // At most 5000 rows are read per table.
            target.setMaxNumRows(5000);
            String[][] rows = target.snmpGetAllList();
            if (rows == null) {
                OpManagerLogger.printLog(2, "APIUtil :: " + info + " table of " + deviceName + " not read: " + target.getErrorString());
                return result;
            }
            Map<String, String> interfaces = interfaceNames(deviceName);
            Vector data = new Vector();
            data.add(new Vector(Arrays.asList(columns)));
            for (String[] row : rows) {
                Vector r = new Vector(Arrays.asList(row));
                if ("ROUTING".equals(info)) {
                    // Interface indexes are replaced by display names. An index with no known
                    // interface keeps its number.
                    r.set(1, interfaces.getOrDefault(row[1], row[1]));
                    int type = isNumber(row[3]) ? Integer.parseInt(row[3].trim()) : 0;
                    r.set(3, type > 0 && type < ROUTE_TYPES.length ? ROUTE_TYPES[type] : row[3]);
                } else if ("ADDRESS".equals(info)) {
                    r.set(1, interfaces.getOrDefault(row[1], row[1]));
                } else {
                    int state = isNumber(row[2]) ? Integer.parseInt(row[2].trim()) : 0;
                    r.set(2, state > 0 && state < STP_STATES.length ? STP_STATES[state] : row[2]);
                    r.set(3, "1".equals(row[3]) ? "enabled" : "2".equals(row[3]) ? "disabled" : row[3]);
                }
                data.add(r);
            }
            result.put("SNMPData", data);
            OpManagerLogger.printLog(4, "APIUtil :: " + info + " table of " + deviceName + " read for " + userName + ": " + rows.length + " rows");
        } finally {
            target.releaseResources();
        }
        return result;
    }

    /** The spanning tree ports of the switch (see getRouterInfoDetails). */
    public Properties getSwitchInfoDetails(String deviceName, String userName, int requestID, String info) {
        return getRouterInfoDetails(deviceName, userName, requestID, info);
    }

    /** The interfaces of the device: index vs shown name. */
    private Map<String, String> interfaceNames(String deviceName) {
        Map<String, String> names = new HashMap<String, String>();
        for (Object[] row : OpManagerDBUtil.selectRows("select SnmpInterface.IFINDEX, ManagedObject.DISPLAYNAME from SnmpInterface inner join IpAddress on IpAddress.NAME=SnmpInterface.NAME inner join ManagedObject on ManagedObject.NAME=SnmpInterface.NAME where IpAddress.PARENTNODE=?", deviceName)) {
            names.put(String.valueOf(row[0]), String.valueOf(row[1]));
        }
        return names;
    }

    /**
     * Ends a process (its id) on the device by setting its run status to invalid over SNMP (the
     * host resources MIB): result true or false and a message.
     */
    public Properties endProcess(String processID, String deviceName) {
        Properties result = new Properties();
        result.setProperty("result", "false");
        long moID = MODBUtil.getInstance().getMoID(deviceName);
        String credential = moID > 0 ? CredentialsUtil.getInstance().getSnmpCredentialName(moID) : null;
        if (credential == null || !isNumber(processID)) {
            result.setProperty("message", NmsUtil.GetString("webclient.device.spm.nosnmp"));
            return result;
        }
        SnmpTarget target = CredentialsUtil.getInstance().getTarget(deviceName, credential);
        if (target == null) {
            result.setProperty("message", NmsUtil.GetString("webclient.device.spm.nosnmp"));
            return result;
        }
        try {
            List<Object[]> cred = OpManagerDBUtil.selectRows("select CredentialManager.CREDENTIALID, CredentialManager.TYPE from CredentialManager where CREDENTIALNAME=?", credential);
            // An SNMP v3 credential is left as the target has it. Other versions get the
            // credential's write community when it has one.
            if (!cred.isEmpty() && !"SNMP v3".equalsIgnoreCase(String.valueOf(cred.get(0)[1]))) {
                Properties req = new Properties();
                req.setProperty("credentialId", String.valueOf(cred.get(0)[0]));
                req.setProperty("type", String.valueOf(cred.get(0)[1]));
                String write = CredentialsUtil.getInstance().getCredentialValues(req).getProperty("writeCommunity");
                if (write != null) {
                    target.setWriteCommunity(write);
                }
            }
            // The process id is appended to the column OID: process 1234 sets
            // .1.3.6.1.2.1.25.4.2.1.7.1234.
            target.setObjectID(".1.3.6.1.2.1.25.4.2.1.7." + processID.trim());
            String value = target.snmpSet("4");
            // Success needs both a reply and error code 0.
            boolean ok = value != null && target.getErrorCode() == 0;
            result.setProperty("result", String.valueOf(ok));
            result.setProperty("message", ok ? NmsUtil.GetString("webclient.devices.process.end.success") : String.valueOf(target.getErrorString()));
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "APIUtil :: Unable to end the process " + processID + " on " + deviceName, e);
            result.setProperty("message", String.valueOf(e.getMessage()));
        } finally {
            // The target is released even after a failure.
            target.releaseResources();
        }
        return result;
    }

    // ---------------------------------------------------------------- hardware and storage

    /**
     * The hardware of the device (moName): for its snapshot (snapshot true) its sensors, their
     * categories, its hardware details and when they were polled last; else the values of the
     * sensors of one kind (parameterName) in the period, a series each.
     */
    public Map getHardwareSensorDetails(Properties hwProps, boolean snapshot) {
        Map details = new LinkedHashMap();
        String moName = hwProps.getProperty("moName");
        try {
            Long moID = HardwareSensorUtil.getMOIDByMOName(moName);
            // A device without hardware, or an unknown one, gives an empty map.
            if (moID == null || moID == -1) {
                return details;
            }
            if (snapshot) {
                // For the snapshot, the sensor categories, details and last poll time are read,
                // and no series.
                details.put("sensors", HardwareSensorUtil.getHardwareChassisHealth(moID));
                details.put("categories", HardwareSensorUtil.getHardwareCategoriesByMOID(moID));
                details.put("hardwareInfo", HardwareSensorUtil.getHardwareInformation(moID));
                details.put("lastPolledTime", HardwareSensorUtil.getLastPolledTime(moID));
                return details;
            }
            String parameter = hwProps.getProperty("parameterName");
            Properties times = getTimeForGraph(hwProps.getProperty("period", "today"), getDate(hwProps.getProperty("startDate")), getDate(hwProps.getProperty("endDate")));
            String table = HardwareDataArchiverUtil.getCurrentTable("HardwareSensorStatistics");
            Map<String, List> series = new LinkedHashMap<String, List>();
            String unit = "";
            // The archive table name goes into the SQL text, so it must be word characters only.
            // Otherwise the graph is empty.
            if (table != null && table.matches("\\w+")) {
                for (Object[] row : OpManagerDBUtil.selectRows("select hsen.SENSORNAME, htt.COLLECTIONTIME, htt.VALUE, hp.UNITS from " + table + " htt inner join HardwareSensor hsen on hsen.SENSORID=htt.SENSORID inner join HardwareComponent hcom on hcom.COMPONENTID=hsen.COMPONENTID inner join HardwareParameter hp on hp.PARAMETERID=htt.PARAMETERID where hcom.MOID=? and hp.PARAMETERNAME=? and htt.COLLECTIONTIME>=? and htt.COLLECTIONTIME<=? order by htt.COLLECTIONTIME",
                        moID, parameter, new Timestamp(Long.parseLong(times.getProperty("startTime"))), new Timestamp(Long.parseLong(times.getProperty("endTime"))))) {
                    List points = series.get(String.valueOf(row[0]));
                    if (points == null) {
                        points = new ArrayList();
                        series.put(String.valueOf(row[0]), points);
                    }
                    points.add(new Object[]{toMillis(row[1]), toDouble(row[2])});
                    // The unit is taken from the last row that has one.
                    unit = row[3] == null ? unit : String.valueOf(row[3]);
                }
            }
            List chart = new ArrayList();
            for (Map.Entry<String, List> e : series.entrySet()) {
                Map s = new HashMap();
                s.put("seriesname", e.getKey());
                s.put("xyTitles", Arrays.asList(NmsUtil.GetString("webclient.devices.intftypes.time"), unit));
                s.put("suffix", unit);
                s.put("data", e.getValue());
                chart.add(s);
            }
            details.put("parameterName", parameter);
            details.put("unit", unit);
            details.put("graphData", chart);
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "APIUtil :: Unable to read the hardware of " + moName, e);
        }
        return details;
    }

    /** The sensors of the hardware of the device (its id) with their states and last values, and when they were polled last. */
    public Map getSensorTableData(Long hardwareMOID) {
        Map data = new LinkedHashMap();
        try {
            data.put("sensors", HardwareSensorUtil.getHardwareChassisHealth(hardwareMOID));
            data.put("lastPolledTime", HardwareSensorUtil.getLastPolledTime(hardwareMOID));
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "APIUtil :: Unable to read the sensors of " + hardwareMOID, e);
        }
        return data;
    }

    /**
     * The monitors of a storage device (of one component, when instance is given) with their
     * last values from the device's tables of raw values (the first table that has a value wins).
     */
    public Map getStorageInstanceDetails(String deviceName, String instance, List<String> statsTables) {
        List monitors = new ArrayList();
        int down = 0;
        List<Map<Long, Map>> tables = new ArrayList<Map<Long, Map>>();
        if (statsTables != null) {
            for (String table : statsTables) {
                tables.add(lastCollected(deviceName, table));
            }
        }
        // A null table is passed here so that only the monitors and their threshold images are
        // read. Their values come from statsTables below, in list order.
        for (Object o : (List) getDevicePerformanceMonitors(deviceName, null).get("monitors")) {
            Properties monitor = (Properties) o;
            // The instance is matched as a substring of the monitor's OID.
            if (instance != null && instance.trim().length() > 0 && !monitor.getProperty("oid", "").contains(instance.trim())) {
                continue;
            }
            Long pollID = Long.valueOf(monitor.getProperty("pollId"));
            for (Map<Long, Map> values : tables) {
                Map last = values.get(pollID);
                if (last != null) {
                    monitor.setProperty("lastCollectedTime", String.valueOf(last.get("lastCollectedTime")));
                    monitor.put("data", last.get("data"));
                    break;
                }
            }
            if (!monitor.getProperty("thresholdImg", "").endsWith("thresholdConClear.gif")) {
                down++;
            }
            monitors.add(monitor);
        }
        return monitorGroup(monitors, down);
    }

    /** The hosts that use the storage device (its id): storage (name, displayName) and hosts (moid, name, displayName, type, status). */
    public Map getStorageDependencyData(Long storageID) {
        Map data = new LinkedHashMap();
        // A storage id with no row leaves "storage" out, and its hosts are still listed.
        List<Object[]> storage = OpManagerDBUtil.selectRows("select NAME, DISPLAYNAME from ManagedObject where MOID=?", storageID);
        if (!storage.isEmpty()) {
            Map s = new LinkedHashMap();
            s.put("moid", storageID);
            s.put("name", storage.get(0)[0]);
            s.put("displayName", storage.get(0)[1]);
            data.put("storage", s);
        }
        List hosts = new ArrayList();
        for (Object[] row : OpManagerDBUtil.selectRows("select mo.MOID, mo.NAME, mo.DISPLAYNAME, mo.TYPE, mo.STATUS from STORAGEHOSTMAPPING shm inner join ManagedObject mo on mo.MOID=shm.HOSTMOID where shm.STORAGEMOID=? order by mo.DISPLAYNAME", storageID)) {
            Map host = new LinkedHashMap();
            host.put("moid", row[0]);
            host.put("name", row[1]);
            host.put("displayName", row[2]);
            host.put("type", row[3]);
            // A host with no status shows as clear (5).
            int status = row[4] == null ? 5 : ((Number) row[4]).intValue();
            host.put("status", status);
            host.put("statusStr", NmsUtil.GetString(SeverityInfo.getInstance().getName(status)));
            hosts.add(host);
        }
        data.put("hosts", hosts);
        return data;
    }

    // ---------------------------------------------------------------- availability

    /** The query of the availability percentages of an element in the period (see AvailabilityQueryGenerator). */
    public Properties getAvailPercentQuery(long moID, TimeObject timeObject) {
        return AvailabilityQueryGenerator.getInstance().getAvailPercentQuery(moID, timeObject);
    }

    /** Period names of the pages and the period codes of the availability reports. */
    private static final String[][] AVAIL_PERIODS = {{"Today", "6"}, {"Yesterday", "7"}, {"thisweek", "8"}, {"thismonth", "10"}, {"Last_7_Days", "4"}, {"last7days", "4"},
        {"Last_30_Days", "5"}, {"last30days", "5"}, {"Last_Month", "11"}, {"lastmonth", "11"}, {"twelvehours", "16"}, {"twfourhours", "3"}, {"LAST_24_HOURS", "3"}};

    /**
     * The outages of the device (or of an interface, instance "Interface", named deviceName) in
     * the period (a period name, or custom with startDate and endDate as dd/MM/yyyy HH:mm):
     * stateHistoryProps and the period (timeObject).
     */
    public Map getAvailabilityOutageHistory(String deviceName, String instance, String period, HttpServletRequest request) {
        Map history = new HashMap();
        try {
            TimeObject timeObject;
            // A custom period needs both dates, given as dd/MM/yyyy HH:mm. Otherwise the period
            // name decides.
            if ("custom".equalsIgnoreCase(period) && request.getParameter("startDate") != null && request.getParameter("endDate") != null) {
                SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm");
                timeObject = AvailabilityQueryGenerator.getInstance().constructCustomTimeQuery(formatter.parse(request.getParameter("startDate")), formatter.parse(request.getParameter("endDate")), null);
            } else {
                String code = "6";
                for (String[] p : AVAIL_PERIODS) {
                    // Period names ignore case. An unknown name falls back to code "6", the same
                    // code as Today.
                    if (p[0].equalsIgnoreCase(period)) {
                        code = p[1];
                    }
                }
                timeObject = AvailRepGenerator.getInstance().getTimeQuery(code, null, request);
            }
            long moID = MODBUtil.getInstance().getMoID(deviceName);
            // The MOID is passed as text. An unknown device gives the MOID that getMoID returns
            // for it.
            history.put("stateHistoryProps", AvailRepGenerator.getInstance().getStateHistoryProps(Long.toString(moID), timeObject));
            history.put("timeObject", timeObject);
            // Without an instance the outages are the device's.
            history.put("instance", instance == null ? "Device" : instance);
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "APIUtil :: Unable to read the outages of " + deviceName, e);
        }
        return history;
    }

    // ---------------------------------------------------------------- settings of the server

    /**
     * Keeps the data of the reports for the days given: rawdata, hourlydata, dailydata, eventdata
     * (days) and alarms (milliseconds); the graphs then show as many days.
     */
    public void setDBMaintenanceData(Properties prop) {
        long day = 24L * 60 * 60 * 1000;
        String[][] tables = {{"1", "RAW", "rawdata"}, {"2", "HOURLY", "hourlydata"}, {"3", "DAILY", "dailydata"}, {"4", "ALERT", "alarms"}, {"5", "EVENT", "eventdata"}};
        Properties dbProps = new Properties();
        for (String[] table : tables) {
            String value = prop.getProperty(table[2]);
            if (!isNumber(value)) {
                continue;
            }
            long days = Long.parseLong(value.trim());
            // Alarms are given in milliseconds and kept in whole days, at least one: 604800000
            // gives 7, and 3600000 gives 1.
            if ("alarms".equals(table[2])) {
                days = Math.max(1, days / day);
            }
            Properties p = new Properties();
            p.setProperty("ID", table[0]);
            p.setProperty("TABLETYPE", table[1]);
            p.setProperty("CLEANUPINTERVAL", String.valueOf(days));
            p.setProperty("CLEANUPUNIT", "DAYS");
            dbProps.put(table[2], p);
        }
        DataMgmtHandler.getInstance().updateTableCleanupParameters(dbProps);
        // The graph display settings change only when all three data kinds are given.
        if (prop.getProperty("rawdata") != null && prop.getProperty("hourlydata") != null && prop.getProperty("dailydata") != null) {
            APIDBUtil.getInstance().setGraphDisplayStatsMaintenance(prop);
        }
    }

    /** Sets for how long (minutes) a monitor must go without values before the server health report lists it. */
    public boolean updateConsecutiveTime(String consecutiveTime) {
        try {
            Properties props = new Properties();
            props.setProperty("DIAGNOSTICS_CONSECUTIVE_TIME", consecutiveTime.trim());
            new OpManagerServerUtil().updateSystemSettings(props);
            // The stored setting and the in-memory copy are updated together. A null value throws
            // and gives false.
            OpManagerServerUtil.systemSettingsProps.put("DIAGNOSTICS_CONSECUTIVE_TIME", consecutiveTime.trim());
            return true;
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "APIUtil :: Unable to store the consecutive time " + consecutiveTime, e);
            return false;
        }
    }

    /**
     * The monitors that collect no values (SERVERDIAGNOSTICS) of a protocol (ALL for every one)
     * whose device matches the search text: device, displayName, monitor, protocol and when the
     * last value came.
     */
    public List getServerHealthReport(String protocol, String searchText) {
        List report = new ArrayList();
        List<Object> values = new ArrayList<Object>();
        StringBuilder sql = new StringBuilder("select mo.NAME, mo.DISPLAYNAME, pd.NAME, sd.PROTOCOL, sd.LASTCOLTIME, pd.ID from SERVERDIAGNOSTICS sd inner join PolledData pd on pd.ID=sd.POLLID inner join ManagedObject mo on lower(mo.NAME)=lower(pd.AGENT) where 1=1");
        if (protocol != null && !"ALL".equalsIgnoreCase(protocol.trim())) {
            sql.append(" and sd.PROTOCOL=?");
            values.add(protocol.trim());
        }
        if (searchText != null && searchText.trim().length() > 0) {
            // The search ignores case and matches within the display name or the monitor name.
            sql.append(" and (lower(mo.DISPLAYNAME) like ? or lower(pd.NAME) like ?)");
            String like = "%" + searchText.trim().toLowerCase(Locale.ENGLISH) + "%";
            values.add(like);
            values.add(like);
        }
        sql.append(" order by mo.DISPLAYNAME, pd.NAME");
        for (Object[] row : OpManagerDBUtil.selectRows(sql.toString(), values.toArray())) {
            Map entry = new LinkedHashMap();
            entry.put("deviceName", row[0]);
            entry.put("displayName", row[1]);
            entry.put("monitor", row[2]);
            entry.put("protocol", row[3]);
            // A monitor with no value yet shows the "not available" text.
            entry.put("lastCollectedTime", row[4] == null ? NmsUtil.GetString("webclient.general.notavailable") : String.valueOf(row[4]));
            entry.put("pollId", row[5]);
            report.add(entry);
        }
        return report;
    }

    /** Whether a probe is in touch: its last report came within three of its intervals (seconds, five minutes when not known). */
    public boolean getProbeStatus(Properties probe) {
        String last = probe.getProperty("lastUpdateTime");
        if (!isNumber(last)) {
            return false;
        }
        String interval = probe.getProperty("pollInterval");
        // The interval is in seconds, at least 60 and 300 when not known. With 120 the probe
        // counts as in touch for 360000 ms after its last report.
        long seconds = isNumber(interval) ? Math.max(60, Long.parseLong(interval.trim())) : 300;
        return System.currentTimeMillis() - Long.parseLong(last.trim()) <= 3 * seconds * 1000;
    }

    /** The connection of an integrated product (AppManager, ...): host, port, protocol (also as HOST and PROTOCOL), loginUrl and contextPath; null when it is not integrated. */
    public Properties getPluginProps(String productName) {
        Properties props = new CommonUtilPlugin().getPluginProps(productName);
        if (props != null) {
            // The uppercase keys repeat host and protocol, empty when those are missing.
            props.setProperty("HOST", props.getProperty("host", ""));
            props.setProperty("PROTOCOL", props.getProperty("protocol", ""));
        }
        return props;
    }

    /** The parameters of a file or folder monitor template request, each as one text (several values joined by commas). */
    public Properties getTemplateParams(HttpServletRequest request) {
        Properties params = new Properties();
        for (Object o : request.getParameterMap().entrySet()) {
            Map.Entry e = (Map.Entry) o;
            String[] values = (String[]) e.getValue();
            if (values == null || values.length == 0) {
                continue;
            }
            // A single value is trimmed. Several values are joined by commas without trimming.
            params.setProperty(String.valueOf(e.getKey()), values.length == 1 ? values[0].trim() : String.join(",", values));
        }
        return params;
    }

    /** Puts the default image (defaultImage) back in place of the rebranded one (image), in the folder given or the images of the web client. */
    public void changeRebrandImage(String defaultImage, String image, String dir) {
        // The default folder is the web client's images folder under AIM_ROOT. An existing image
        // file is replaced.
        String folder = dir != null ? dir : NmsUtil.AIM_ROOT + FileConstants.FLUIDICV2_IMG_DIR;
        File source = new File(folder, defaultImage);
        if (!source.exists()) {
            OpManagerLogger.printLog(2, "APIUtil :: The default image " + source + " does not exist");
            return;
        }
        try {
            Files.copy(source.toPath(), new File(folder, image).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "APIUtil :: Unable to restore the image " + image, e);
        }
    }

    // ---------------------------------------------------------------- mail server

    /**
     * Adds the certificates of the mail server (host and port; STARTTLS on the ports that are not
     * 465) to the server's trust store, so that its secure connection is trusted.
     */
    public void importCertificate(String host, String port) {
        int p = isNumber(port) ? Integer.parseInt(port.trim()) : 465;
        try {
            javax.net.ssl.SSLContext context = javax.net.ssl.SSLContext.getInstance("TLS");
            final java.security.cert.X509Certificate[][] chain = new java.security.cert.X509Certificate[1][];
            // The trust manager only records the chain the server presents. This handshake exists
            // to read that chain, which is then written to the trust store below.
            context.init(null, new javax.net.ssl.TrustManager[]{new javax.net.ssl.X509TrustManager() {
                public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                    return new java.security.cert.X509Certificate[0];
                }

                public void checkClientTrusted(java.security.cert.X509Certificate[] certs, String authType) {
                }

                public void checkServerTrusted(java.security.cert.X509Certificate[] certs, String authType) {
                    chain[0] = certs;
                }
            }}, null);
            javax.net.ssl.SSLSocket ssl;
            // Port 465 starts with TLS. Any other port speaks plain SMTP until STARTTLS.
            if (p == 465) {
                ssl = (javax.net.ssl.SSLSocket) context.getSocketFactory().createSocket(host, p);
            } else {
                java.net.Socket plain = new java.net.Socket();
                plain.connect(new java.net.InetSocketAddress(host, p), 30000);
                plain.setSoTimeout(30000);
                java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(plain.getInputStream(), StandardCharsets.US_ASCII));
                OutputStream out = plain.getOutputStream();
                // The order is the greeting, then EHLO, then STARTTLS. Each reply is read up to
                // its last line before the next command is sent.
                readSmtpReply(in);
                out.write(("EHLO " + InetAddress.getLocalHost().getHostName() + "\r\n").getBytes(StandardCharsets.US_ASCII));
                readSmtpReply(in);
                out.write("STARTTLS\r\n".getBytes(StandardCharsets.US_ASCII));
                // Only a 220 reply to STARTTLS lets the TLS handshake start. Any other reply
                // closes the socket and stores nothing.
                if (!readSmtpReply(in).startsWith("220")) {
                    plain.close();
                    OpManagerLogger.printLog(2, "APIUtil :: The mail server " + host + ":" + p + " does not offer STARTTLS");
                    return;
                }
                // TLS is layered over the already connected socket. autoClose is true, so closing
                // ssl also closes plain.
                ssl = (javax.net.ssl.SSLSocket) context.getSocketFactory().createSocket(plain, host, p, true);
            }
            ssl.startHandshake();
            ssl.close();
            if (chain[0] == null || chain[0].length == 0) {
                return;
            }
            File store = new File(FileConstants.OPMANAGER_TRUSTSTORE);
            char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();
            java.security.KeyStore ks;
            if (store.isFile()) {
                // KeyStore.getInstance(File, char[]) works out the type of an existing store. The
                // password is the JVM's trust store password, empty when that property is not set.
                ks = java.security.KeyStore.getInstance(store, password);
            } else {
                ks = java.security.KeyStore.getInstance("PKCS12");
                ks.load(null, password);
            }
            for (java.security.cert.X509Certificate cert : chain[0]) {
                // The alias is host#serial in hex. Certificates of one host with different serials
                // sit side by side, and a certificate with the same serial replaces its entry.
                ks.setCertificateEntry(host + "#" + cert.getSerialNumber().toString(16), cert);
            }
            try (OutputStream out = Files.newOutputStream(store.toPath())) {
                ks.store(out, password);
            }
            OpManagerLogger.printLog(2, "APIUtil :: Certificates of the mail server " + host + ":" + p + " added to " + store);
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "APIUtil :: Unable to import the certificate of " + host + ":" + p, e);
        }
    }

    /** The last line of an SMTP reply (lines of a multi-line reply have a dash after the code). */
    private static String readSmtpReply(java.io.BufferedReader in) throws Exception {
        String line;
        while ((line = in.readLine()) != null) {
            // A line with '-' after the three-digit code, such as "250-SIZE", continues the reply.
            // "250 OK" ends it. End of stream gives "".
            if (line.length() < 4 || line.charAt(3) != '-') {
                return line;
            }
        }
        return "";
    }

    /** Tests the connection to the primary (or secondary) mail server as it is set up; the certificate of a secure server is imported when it is not trusted. */
    public boolean testMailServerConnection(boolean isSecondary) {
        Properties settings = isSecondary ? MailServerHandler.getSecondaryMailServer() : MailServerHandler.getPrimaryMailServer();
        if (settings == null) {
            return false;
        }
        // The flag is reset in finally, so a failed test does not leave it set for other mail.
        MailServerHandler.isTestWithoutTrust(true);
        try {
            boolean ok = MailServerHandler.checkMailServer(settings.getProperty("mailservername"), settings.getProperty("mailserverport"), settings.getProperty("mailusername"),
                    settings.getProperty("mailpassword"), "on".equalsIgnoreCase(settings.getProperty("securemode")), settings.getProperty("timeout", "30"),
                    "on".equalsIgnoreCase(settings.getProperty("tlsMode")), "true".equalsIgnoreCase(settings.getProperty("isOAuth")));
            OpManagerLogger.printLog(2, "APIUtil :: Connection to the " + (isSecondary ? "secondary" : "primary") + " mail server: " + (ok ? "ok" : MailServerHandler.getFailureReason()));
            return ok;
        } finally {
            MailServerHandler.isTestWithoutTrust(false);
        }
    }

    // ---------------------------------------------------------------- PDF of a list

    /**
     * Sends a list as a PDF: the rows (the first element of rows, an array of objects by column)
     * under the headers, with the title, as fileName.pdf.
     */
    public void generatePdfFile(JSONArray rows, String fileName, JSONArray headers, String title, String description, HttpServletResponse response) throws Exception {
        List headerList = JSONArrayToList(headers);
        List result = new ArrayList();
        // Rows may come wrapped in an outer array, as in [[{..},{..}]]. Only JSON objects become
        // rows.
        JSONArray data = rows.length() > 0 && rows.get(0) instanceof JSONArray ? rows.getJSONArray(0) : rows;
        for (int i = 0; i < data.length(); i++) {
            if (data.get(i) instanceof JSONObject) {
                result.add(JSONObjectToMap(data.getJSONObject(i)));
            }
        }
        Map pdfData = new HashMap();
        pdfData.put("headers", headerList);
        pdfData.put("result", result);
        // File.createTempFile needs a prefix of at least three characters, so a fileName shorter
        // than that throws. Without the product's temp folder, the system temp folder is used.
        File file = File.createTempFile(fileName, ".pdf", new File(FileConstants.OPM_TEMP_DIR).isDirectory() ? new File(FileConstants.OPM_TEMP_DIR) : null);
        try {
            new PDFUtil().createPdfForAdvReports(pdfData, title, description, file.getAbsolutePath());
            response.setContentType("application/pdf");
            response.setHeader("Content-Disposition", "attachment; filename=\"" + fileName + "_" + getDateString() + ".pdf\"");
            response.setContentLength((int) file.length());
            try (InputStream in = new FileInputStream(file)) {
                OutputStream out = response.getOutputStream();
                in.transferTo(out);
                out.flush();
            }
        } finally {
            // The temp file is deleted whether or not sending it succeeded.
            file.delete();
        }
    }


    // ---------------------------------------------------------------- users

    /**
     * Stores the contact details given with a new user (userName; its domain is the request
     * attribute domainName that the add user request sets): mail address (emailId, else the user
     * name, which is a mail address), phone (landLine), mobile (mobileNo), SMS mail (smsId) and
     * twitterId.
     */
    public void addUserContactInfo(HttpServletRequest request) {
        String userName = request.getParameter("userName");
        if (userName == null || userName.trim().length() == 0) {
            return;
        }
        Object domain = request.getAttribute("domainName");
        String domainName = domain != null ? String.valueOf(domain) : request.getParameter("domainName");
        Properties contactProps = new Properties();
        contactProps.setProperty("userName", userName.trim());
        // Without a domain, the text "NULL" is stored.
        contactProps.setProperty("domainName", domainName == null ? "NULL" : domainName);
        String emailId = firstParameter(request, "emailId", "email", "mailId");
        // Without a mail parameter, the user name is used as the address.
        contactProps.setProperty("emailId", emailId != null ? emailId : userName.trim());
        String[][] others = {{"landLine", "landLine", "phone", "phoneNo"}, {"mobileNo", "mobileNo", "mobile"}, {"smsId", "smsId", "smsMailId"}, {"twitterId", "twitterId"}};
        for (String[] keys : others) {
            String value = firstParameter(request, Arrays.copyOfRange(keys, 1, keys.length));
            if (value != null) {
                contactProps.setProperty(keys[0], value);
            }
        }
        UserContactInfoUtil.getInstance().insertIntoContactDetails(contactProps);
    }

    /** The first of the parameters that the request gives with a value, trimmed; null when none. */
    private String firstParameter(HttpServletRequest request, String... names) {
        for (String name : names) {
            String value = request.getParameter(name);
            if (value != null && value.trim().length() > 0) {
                return value.trim();
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- device details

    /**
     * The details of a device that its summary shows, with the keys of
     * APIDBUtil.getOPMDetails(ip): Moid, Name, Type, PollInterval, Monitoring, IPAddress, DNSName,
     * UpLinkDependency, Category and SysDescription, also displayName, vendorName and status.
     * Empty for no device.
     */
    public Map getOPMDetails(OpManagerObject obj) {
        Map toRet = new HashMap();
        if (obj == null) {
            return toRet;
        }
        Properties props = obj.getProperties();
        toRet.put("Moid", obj.getMoID());
        toRet.put("Name", obj.getName());
        toRet.put("Type", obj.getType());
        toRet.put("PollInterval", String.valueOf(obj.getPollInterval()));
        toRet.put("Monitoring", String.valueOf(obj.getManaged()));
        toRet.put("IPAddress", obj.getIpAddress());
        toRet.put("DNSName", obj.getDnsName());
        toRet.put("UpLinkDependency", obj.getDependent());
        toRet.put("Category", obj.getCategory());
        toRet.put("SysDescription", props.getProperty("sysDescr", ""));
        toRet.put("displayName", obj.getDisplayName());
        toRet.put("vendorName", OpManagerUtil.getVendorName(obj.getName()));
        toRet.put("status", String.valueOf(obj.getStatus()));
        return toRet;
    }

    /**
     * Fills info with the details of an interface: intfName, intfDisplayName, intfmanaged,
     * ifSpeedIn and ifSpeedOut (formatted; the raw speeds in ifSpeedInValue and ifSpeedOutValue),
     * instance (its ifIndex), ifDescr, ifName, ifAlias, circuitID, ifType, physAddr and its IP
     * address; the name of its device, null when it has none.
     */
    public String getDeviceAndPopulateInfo(ManagedObject intf, Properties info) {
        if (intf == null) {
            return null;
        }
        Properties props = intf.getProperties();
        info.setProperty("intfName", intf.getName());
        info.setProperty("intfDisplayName", intf.getDisplayName() == null ? intf.getName() : intf.getDisplayName());
        info.setProperty("intfmanaged", String.valueOf(intf.getManaged()));
        String[][] propKeys = {{"ifType", "ifType"}, {"physAddr", "physAddr"}, {"intfIpAddress", "ipAddress"}, {"intfStatus", "status"}};
        for (String[] key : propKeys) {
            if (props.getProperty(key[1]) != null) {
                info.setProperty(key[0], props.getProperty(key[1]));
            }
        }
        if (!(intf instanceof SnmpInterface)) {
            // A non-SNMP interface names its device by parentNode, else parentKey. A blank value
            // gives null.
            String parent = props.getProperty("parentNode", props.getProperty("parentKey"));
            return parent == null || parent.trim().length() == 0 ? null : parent.trim();
        }
        SnmpInterface snmpIntf = (SnmpInterface) intf;
        info.setProperty("ifSpeedIn", OpManagerUtil.getInstance().formatIfSpeed(snmpIntf.getIfSpeedIn()));
        info.setProperty("ifSpeedOut", OpManagerUtil.getInstance().formatIfSpeed(snmpIntf.getIfSpeedOut()));
        info.setProperty("ifSpeedInValue", String.valueOf(snmpIntf.getIfSpeedIn()));
        info.setProperty("ifSpeedOutValue", String.valueOf(snmpIntf.getIfSpeedOut()));
        info.setProperty("instance", String.valueOf(snmpIntf.getIfIndex()));
        String[][] texts = {{"ifDescr", snmpIntf.getIfDescr()}, {"ifName", snmpIntf.getIfName()}, {"ifAlias", snmpIntf.getIfAlias()}, {"circuitID", snmpIntf.getIfCircuitID()}};
        for (String[] text : texts) {
            // Empty texts show as "-".
            info.setProperty(text[0], text[1] == null || text[1].length() == 0 ? "-" : text[1]);
        }
        return snmpIntf.getParentNode();
    }

    /** Whether SQL Server is monitored on the device: it has an MSSQL monitor or MSSQL service. */
    public boolean isMSSQLEnabled(String deviceName) {
        if (deviceName == null) {
            return false;
        }
        // Any poll whose OID starts with "MSSQL" counts, whether the agent is stored as given or
        // in lowercase.
        if (OpManagerDBUtil.selectValue("select ID from PolledData where (AGENT=? or AGENT=?) and OID like ?", deviceName, deviceName.toLowerCase(), "MSSQL%") != null) {
            return true;
        }
        DataObject services = MSSQLMonitoringUtil.getMSSQLServicesForDevice(deviceName);
        try {
            return services != null && !services.isEmpty();
        } catch (Exception e) {
            return false;
        }
    }

    // ---------------------------------------------------------------- after a rediscovery

    /**
     * What follows the rediscovery of a device (obj, as it was before): waits up to 2 seconds for
     * the refreshed object, puts it back in its business views (groups), collects its inventory
     * (over WMI when it has a Windows login, else over SNMP), replaces a lone default status poll
     * by the monitors of its new category and fills an empty serial number over WMI. The
     * refreshed object, null when it did not come back.
     */
    public OpManagerObject doPostRefresh(OpManagerObject obj, TopoAPI api, String nameOfTheMO, String[] groups) {
        String objName = nameOfTheMO != null ? nameOfTheMO : obj.getName();
        long startTime = System.currentTimeMillis();
        OpManagerObject opmObj = null;
        try {
            opmObj = (OpManagerObject) api.getByName(objName);
            // This polls every 100 ms for up to 2 seconds. An interrupt restores the thread's
            // interrupt flag and ends the wait early.
            while (opmObj == null && System.currentTimeMillis() - startTime < 2000) {
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    break;
                }
                opmObj = (OpManagerObject) api.getByName(objName);
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(2, "APIUtil :: Unable to read " + objName + " after its rediscovery", e);
            return null;
        }
        if (opmObj == null) {
            return null;
        }
        BusinessViewRuntime.getInstance().addBusinessViewSymbolsToCache(objName, groups, opmObj.getCategory());
        boolean isWMIPassedDevice = CredentialsUtil.getInstance().isWMIPassedDevice(objName);
        // A Windows login is preferred for inventory. SNMP is used only without one.
        if (isWMIPassedDevice) {
            InventoryCollection.getInstance().performInventoryCollectionUsingWMI(objName, opmObj.getRamSize(), opmObj.getHardDiskSize());
        } else if (opmObj.getIsSNMP()) {
            InventoryCollection.getInstance().performInventoryCollection(opmObj);
        }
        try {
            PollAPI pApi = (PollAPI) NmsUtil.getAPI("PollAPI");
            Vector pds = pApi == null ? null : pApi.getPollsForAgent(objName);
            // The default status poll (its name ends with 2.2.1.16) alone means the monitors of
            // the category were never added.
            if (pds != null && pds.size() == 1) {
                String pdName = (String) pds.elementAt(0);
                if (pdName.startsWith("stat") && pdName.endsWith("2.2.1.16")) {
                    pApi.removePoll(pApi.getPolledData(pdName), false);
                    pApi.addPolledDataForMO(opmObj);
                }
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(2, "APIUtil :: Unable to reset the polls of " + objName, e);
        }
        if (isWMIPassedDevice) {
            try {
                HashMap fieldAliasNames = OpManagerServerUtil.fieldAlaisNames;
                boolean emptySerial = fieldAliasNames != null && CustomFieldsDBUtil.getInstance().isItUpdateSerialNumber(objName, "customfieldsfordevices", (String) fieldAliasNames.get("SerialNumber"));
                // A virtual type on the excluded list is not asked for a serial number.
                if (emptySerial && !VirtualizationUtil.getExcludedVTypetoFetchSerialNumber().contains(opmObj.getVirtualType())) {
                    updateSerialNumberusingWMI(opmObj, objName, fieldAliasNames);
                }
            } catch (Exception e) {
                OpManagerLogger.printErr(4, "APIUtil :: Unable to read the serial number of " + objName + " over WMI", e);
            }
        }
        return opmObj;
    }

    /**
     * Whether the DNS name found for a device (opmObj) differs from the one stored for it; if so,
     * prop gets oldDnsName and newDnsName for its monitors to follow. A device not stored yet or
     * found without a DNS name has no change.
     */
    public boolean updateDeviceDnsName(OpManagerObject opmObj, TopoAPI topoAPI, Properties prop) {
        if (opmObj == null || topoAPI == null) {
            return false;
        }
        String newDnsName = opmObj.getDnsName();
        if (newDnsName == null || newDnsName.trim().length() == 0) {
            return false;
        }
        try {
            ManagedObject stored = topoAPI.getByName(opmObj.getName());
            if (!(stored instanceof OpManagerObject)) {
                return false;
            }
            String oldDnsName = ((OpManagerObject) stored).getDnsName();
            // A stored name that is missing, or equal when case and spaces are ignored, is no
            // change.
            if (oldDnsName == null || oldDnsName.trim().equalsIgnoreCase(newDnsName.trim())) {
                return false;
            }
            prop.setProperty("oldDnsName", oldDnsName.trim());
            prop.setProperty("newDnsName", newDnsName.trim());
            return true;
        } catch (Exception e) {
            OpManagerLogger.printErr(2, "APIUtil :: Unable to compare the DNS name of " + opmObj.getName(), e);
            return false;
        }
    }

    // ---------------------------------------------------------------- serial numbers

    /** OID of entPhysicalSerialNum (ENTITY-MIB), the serial numbers of the parts of a device. */
    private static final String SERIAL_NUMBER_OID = ".1.3.6.1.2.1.47.1.1.1.1.11";

    /** Fills the serial number field of the device (name) with the one its agent reported. */
    public void updateSerialNumberusingAgent(String serialNo, String name, HashMap fieldAliasNames) {
        storeSerialNumber(name, serialNo, fieldAliasNames);
    }

    /**
     * Fills the serial number field of the device (name) with the serial number of its BIOS
     * (Win32_BIOS) read over WMI.
     */
    public void updateSerialNumberusingWMI(OpManagerObject opmObj, String name, HashMap fieldAliasNames) {
        String deviceName = name != null ? name : opmObj.getName();
        try {
            WMIDataFetcherInterface wdfi = WMIDataFetcherUtil.getWMIDataFetcherInterface();
            HRDetails hrd = HostResourceAPI.getInstance().getHRDetails(deviceName);
            ArrayList columns = new ArrayList();
            columns.add("SerialNumber");
            String address = getPollUsing(deviceName, true);
            Properties fetchProps = WMIDataFetcherUtil.getDataFetcherProps(address != null ? address : opmObj.getIpAddress(), hrd, "ROOT\\CIMV2", "Win32_BIOS", columns, null, true);
            DefaultTableModel table = wdfi.getWMIDataAsTableModel(fetchProps);
            // The first BIOS row with a non-blank serial is stored, and the method stops there.
            for (int i = 0; table != null && i < table.getRowCount(); i++) {
                Object serial = table.getValueAt(i, 0);
                if (serial != null && String.valueOf(serial).trim().length() > 0) {
                    storeSerialNumber(deviceName, String.valueOf(serial).trim(), fieldAliasNames);
                    return;
                }
            }
            OpManagerLogger.printLog(4, "APIUtil :: No serial number over WMI for " + deviceName);
        } catch (Exception e) {
            OpManagerLogger.printErr(4, "APIUtil :: Unable to read the serial number of " + deviceName + " over WMI", e);
        }
    }

    /**
     * Fills an empty serial number field of an SNMP device with the serial number of its hardware
     * details, else with the first one its parts report (entPhysicalSerialNum).
     */
    public void updateSerialNumberForSnmpDevices(OpManagerObject opmObj) {
        if (opmObj == null || !opmObj.getIsSNMP()) {
            return;
        }
        String deviceName = opmObj.getName();
        try {
            HashMap fieldAliasNames = OpManagerServerUtil.fieldAlaisNames;
            if (fieldAliasNames == null || !CustomFieldsDBUtil.getInstance().isItUpdateSerialNumber(deviceName, "customfieldsfordevices", (String) fieldAliasNames.get("SerialNumber"))) {
                return;
            }
            // The serial number from the hardware details is used before the device is asked over
            // SNMP.
            String serial = CustomFieldsDBUtil.getInstance().getSerialNumberforDevice(new String[]{deviceName}).get(deviceName);
            if (serial == null) {
                long moID = opmObj.getMoID();
                String credential = CredentialsUtil.getInstance().getSnmpCredentialName(moID);
                SnmpTarget target = credential == null ? null : CredentialsUtil.getInstance().getTarget(deviceName, credential);
                if (target == null) {
                    return;
                }
                target.setObjectIDList(new String[]{SERIAL_NUMBER_OID});
                String[][] rows = target.snmpGetAllList();
                // The first part that reports a non-blank serial wins.
                for (int i = 0; rows != null && i < rows.length && serial == null; i++) {
                    if (rows[i].length > 0 && rows[i][0] != null && rows[i][0].trim().length() > 0) {
                        serial = rows[i][0].trim();
                    }
                }
            }
            if (serial != null) {
                storeSerialNumber(deviceName, serial, fieldAliasNames);
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(4, "APIUtil :: Unable to read the serial number of " + deviceName + " over SNMP", e);
        }
    }

    /** Stores the serial number in the custom field of the device that holds it (its alias SerialNumber). */
    private void storeSerialNumber(String deviceName, String serialNo, HashMap fieldAliasNames) {
        if (deviceName == null || serialNo == null || serialNo.trim().length() == 0 || fieldAliasNames == null || fieldAliasNames.get("SerialNumber") == null) {
            return;
        }
        String aliasName = (String) fieldAliasNames.get("SerialNumber");
        Properties reqProps = new Properties();
        reqProps.put("ALIASNAME", aliasName);
        reqProps.put(aliasName, serialNo.trim());
        String tableName = "customfieldsfordevices";
        // The update or add is decided by whether the device already has a custom fields row.
        boolean isUpdate = CustomFieldsDBUtil.getInstance().isItUpdateForThisDevice(deviceName, tableName);
        Map fieldProps = constructDetailsForUpdate(deviceName, tableName, 1, isUpdate);
        if (!saveData(fieldProps, reqProps, deviceName, tableName, isUpdate)) {
            OpManagerLogger.printLog(2, "APIUtil :: Unable to store the serial number of " + deviceName);
        }
    }

    // ---------------------------------------------------------------- monitors of instances

    /**
     * Adds the monitor of a multiple-node graph (graphProp) that is not read over SNMP for each
     * instance the device has (its partitions by the agent, VMware or host resources; deviceType
     * and dnsName as the device is reached). UnknownHostException when the DNS name does not
     * resolve; an Exception with the message to show when no instance is found or none could be
     * added.
     */
    public void setNonSNMPData(String deviceName, String deviceType, Properties graphProp, String dnsName) throws Exception {
        // This resolves only to throw UnknownHostException before anything is stored.
        // InetAddress.getByName(null) gives the loopback address and does not throw.
        InetAddress.getByName(dnsName);
        OpManagerObject mo = getMO(deviceName);
        if (mo == null) {
            throw new Exception(NmsUtil.GetString("webclient.devices.graphs.error.unknown"));
        }
        Vector instances = OIDDataUtil.getInstance().getInstancesWithoutSNMP(mo, deviceType, graphProp, dnsName, OpManagerUtil.getVendorName(deviceName));
        if (instances == null || instances.isEmpty()) {
            throw new Exception(NmsUtil.GetString("webclient.mounted.partitions.does.not.exist.for.this.device"));
        }
        if (!OIDDataUtil.getInstance().addMultipleInstances(instances, deviceName, graphProp, null, false)) {
            throw new Exception(NmsUtil.GetString("webclient.devices.details.graphunconf"));
        }
        dialsMap.remove(deviceName);
    }

    /**
     * Adds the monitor of a multiple-node graph (graphProp, its Index and DisplayColumn columns)
     * for each instance found by walking the device (moProps, its SNMP settings) over SNMP. Null
     * when they were added, else the message to show.
     */
    public String setSNMPData(String deviceName, String graphName, Properties moProps, Properties graphProp) {
        OpManagerObject mo = getMO(deviceName);
        if (mo == null) {
            return NmsUtil.GetString("webclient.devices.graphs.error.unknown");
        }
        // Without SNMP or an SNMP port, the message asks to check the community string, and
        // nothing is walked.
        if (!mo.getIsSNMP() || moProps.getProperty("snmpport") == null) {
            return NmsUtil.GetString("webclient.devices.details.checkcomstring");
        }
        try {
            Vector instances = OIDDataUtil.getInstance().getInstancesUsingSNMP(mo, graphProp);
            if (instances == null || instances.isEmpty()) {
                return NmsUtil.GetString("webclient.devices.details.checkcomstring");
            }
            if (!OIDDataUtil.getInstance().addMultipleInstances(instances, deviceName, graphProp, null, false)) {
                return NmsUtil.GetString("webclient.devices.details.graphunconf");
            }
            dialsMap.remove(deviceName);
            // Null means success here. Every other outcome returns the message to show.
            return null;
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "APIUtil :: Unable to add the monitor " + graphName + " to " + deviceName, e);
            return NmsUtil.GetString("webclient.snapshot.polleddataapiex");
        }
    }
}
