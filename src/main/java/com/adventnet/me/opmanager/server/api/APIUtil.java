package com.adventnet.me.opmanager.server.api;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.util.APIThreadLocal;
import com.adventnet.me.opmanager.server.util.MickeyLiteUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.server.util.UserUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.server.cache.DeviceCache;
import com.me.opmanager.server.cache.DeviceCacheHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Helpers shared by the REST API handlers: the user of the current request (from the per-request
 * user properties), request parameter checks, conversions between maps/lists and JSON, time
 * ranges of graphs, device lookups and file downloads.
 */
public class APIUtil {

    private static APIUtil instance = null;

    /** Dial values cached per device for the snapshot page; removed when a device's data changes. */
    public static final Map dialsMap = new ConcurrentHashMap();
    /** Interfaces whose idle state must be recomputed at the next idle interface update. */
    public static final Set<Long> interfacesMOIDForIdleInterfaceUpdate = ConcurrentHashMap.newKeySet();
    /** Report id of the workflow (run book) report. */
    public static final String rbReportID = "10010";

    private static final Pattern IPV4 = Pattern.compile("^((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)$");
    private static final Pattern DNS_NAME = Pattern.compile("^(?=.{1,253}$)([A-Za-z0-9_]([A-Za-z0-9_-]{0,61}[A-Za-z0-9_])?)(\\.[A-Za-z0-9_]([A-Za-z0-9_-]{0,61}[A-Za-z0-9_])?)*\\.?$");
    private static final Pattern HTML_CONTENT = Pattern.compile("(?is).*<\\s*/?\\s*[a-z!][^>]*>.*");
    private static final Pattern JS_EVENT = Pattern.compile("(?is).*(\\bon[a-z]+\\s*=|javascript\\s*:|<\\s*script).*");

    private final ThreadLocal<String> apiName = new ThreadLocal<String>();
    private final ThreadLocal<String> internalAPI = new ThreadLocal<String>();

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
        Properties props = userProps();
        Object id = props == null ? null : props.get("USERID");
        if (id == null) {
            return -1L;
        }
        try {
            return Long.valueOf(String.valueOf(id).trim());
        } catch (NumberFormatException e) {
            return -1L;
        }
    }

    /** The login id of the user of the current request, -1 when the request has no user. */
    public Long getLoginId() {
        Properties props = userProps();
        Object id = props == null ? null : props.get("LOGIN_ID");
        if (id == null) {
            return -1L;
        }
        try {
            return Long.valueOf(String.valueOf(id).trim());
        } catch (NumberFormatException e) {
            return -1L;
        }
    }

    public String getUserName() {
        Properties props = userProps();
        return props == null ? null : props.getProperty("USERNAME");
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
        Properties props = getUserDetailsForKey(apiKey);
        if (props == null || props.getProperty("USERID") == null) {
            return -1L;
        }
        return Long.valueOf(props.getProperty("USERID"));
    }

    /** The user of a request: from its api key, else the user properties of the request's thread. */
    public Properties getUserDetailsFromRequest(HttpServletRequest request) {
        String apiKey = request.getParameter("apiKey");
        Properties props = apiKey != null ? getUserDetailsForKey(apiKey) : null;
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
            longs[i] = Long.valueOf(values[i].trim());
        }
        return longs;
    }

    public boolean isNumber(String value) {
        return value != null && value.trim().matches("-?\\d+");
    }

    public boolean isCommaSeparatedNumber(String value) {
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
        return name != null && DNS_NAME.matcher(name.trim()).matches() && !IPV4.matcher(name.trim()).matches();
    }

    public boolean isValidSeverity(String severity) {
        if (!isNumber(severity)) {
            return false;
        }
        int sev = Integer.parseInt(severity.trim());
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

    public static String cdata(Object content) {
        String text = String.valueOf(content);
        return "<![CDATA[" + text.replace("]]>", "]]]]><![CDATA[>") + "]]>";
    }

    public String getEncodedString(String value) {
        if (value == null) {
            return null;
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (Exception e) {
            return value;
        }
    }

    /** A download file name in the form the browser of the user agent understands. */
    public String getEncodedFileName(String userAgent, String fileName) {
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
            return JSONObject.NULL;
        }
        if (value instanceof JSONObject || value instanceof JSONArray) {
            return value;
        }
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
        if (value instanceof Date) {
            return ((Date) value).getTime();
        }
        return String.valueOf(value);
    }

    public String toJSONString(Object value) {
        Object json = toJSONValue(value);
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
            if (value == JSONObject.NULL) {
                continue;
            }
            props.put(key, fromJSONValue(value));
        }
        return props;
    }

    public List JSONArrayToList(JSONArray arr) {
        List list = new ArrayList();
        for (int i = 0; i < arr.length(); i++) {
            Object value = arr.get(i);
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
        if (isNumber(value)) {
            return new Date(Long.parseLong(value));
        }
        String[] formats = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"};
        for (String format : formats) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.ENGLISH);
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
        if (startDate != null && endDate != null && ("custom".equalsIgnoreCase(p) || period == null)) {
            start = startDate.getTime();
            end = endDate.getTime();
        } else if ("yesterday".equalsIgnoreCase(p)) {
            setDayStart(cal);
            end = cal.getTimeInMillis() - 1;
            cal.add(Calendar.DATE, -1);
            start = cal.getTimeInMillis();
        } else if ("last7days".equalsIgnoreCase(p) || "7".equals(p)) {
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
            end = cal.getTimeInMillis() - 1;
            cal.add(Calendar.MONTH, -1);
            start = cal.getTimeInMillis();
        } else if ("lasthour".equalsIgnoreCase(p) || "1hour".equalsIgnoreCase(p)) {
            start = end - 3600L * 1000;
        } else if (p.matches("\\d+hours?")) {
            start = end - Long.parseLong(p.replaceAll("\\D", "")) * 3600L * 1000;
        } else {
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

    /** A duration in milliseconds split into value and unit (ms, secs, mins). */
    public Properties getFormattedTimeValue(String timeInMillis) {
        Properties props = new Properties();
        double value = Double.parseDouble(timeInMillis);
        String unit = "ms";
        if (value >= 60000) {
            value = value / 60000;
            unit = "mins";
        } else if (value >= 1000) {
            value = value / 1000;
            unit = "secs";
        }
        props.setProperty("value", OpManagerUtil.getInstance().roundOff(value));
        props.setProperty("unit", unit);
        return props;
    }

    // ---------------------------------------------------------------- speeds

    public String getIfSpeedUnit(double max) {
        if (max >= 1e9) {
            return "G";
        } else if (max >= 1e6) {
            return "M";
        } else if (max >= 1e3) {
            return "K";
        }
        return "";
    }

    public String getFormattedIfSpeed(String unit, double value) {
        double div = "G".equals(unit) ? 1e9 : "M".equals(unit) ? 1e6 : "K".equals(unit) ? 1e3 : 1;
        return OpManagerUtil.getInstance().roundOff(value, div);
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
        if (checkHA && device.getIsHAPair() && device.getPrimaryState() != 1 && device.getSecondaryIP() != null && !"".equals(device.getSecondaryIP().trim())) {
            return device.getSecondaryIP();
        }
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

    /** Manages or unmanages an object (a device, an interface, a URL, ...); true when done. */
    public boolean setManaged(String moID, String name, String type, boolean managed) {
        try {
            TopoAPI topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
            topoAPI.setManaged(name, managed);
            OpManagerLogger.printLog(2, "APIUtil :: " + type + " " + name + (managed ? " managed" : " unmanaged"));
            return true;
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "APIUtil :: Unable to change the managed state of " + type + " " + name, e);
            return false;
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
            Files.write(file.toPath(), content.replace(oldContent, newContent).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "APIUtil :: Unable to replace the content of " + path, e);
        }
    }

    /** The key of a map from its file name: the name without its extension and path. */
    public String getMapKey(String fileName) {
        String name = new File(fileName).getName();
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }
}
