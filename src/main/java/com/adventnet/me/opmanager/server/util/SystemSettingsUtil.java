/*
 * Works out which system-setting, discovery and debug-logging parameter names the web API may read
 * or write, based on the running product edition and server role, and filters those reads and
 * writes by the current user's access. The private constructor fills the static name sets from
 * edition flags. getInstance builds the instance lazily, and reloadInstance drops it so the next
 * getInstance rebuilds the sets. Updates copy each allowed key's first value into a Properties
 * object passed to OpManagerServerUtil, auditing any change to the global poll-by-IP flag on the
 * way. Reads look names up in OpManagerServerUtil's settings map or in the DebugLoggingSettings
 * table.
 */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.itom.framework.usermgmnt.ITOMAAAUtil;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.benchmark.BenchmarkUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nfaee.util.NFAEEUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.opmanager.itomee.fw.EEFrameworkUtil;

import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class SystemSettingsUtil {

    private static SystemSettingsUtil systemSettingsUtil;
    /**
     * These static sets stay null until the first getInstance call, and each rebuild swaps in new
     * set objects, so any reference to a set kept from before a reloadInstance keeps pointing at
     * the old contents.
     */
    public static Set<String> loggingAPIParams = null;
    public static Set<String> adminAllDeviceAllModAccessParams = null;
    public static Set<String> settingsAPIParams = null;
    static Set<String> discoverySettingsAPIParams = null;
    static Set<String> otherTabParams = null;

    private SystemSettingsUtil() {
        // The sets are created before the try block, so a failure while filling them leaves them
        // partly filled but never null.
        discoverySettingsAPIParams = new HashSet();
        adminAllDeviceAllModAccessParams = new HashSet();
        otherTabParams = new HashSet();
        settingsAPIParams = new HashSet();
        loggingAPIParams = new HashSet();
        try {
            // Names in this set are hidden or blocked for any user that
            // isAdminWithAllModAllDevAccessUser reports true for, even when the tab's own set
            // allows them.
            adminAllDeviceAllModAccessParams.add("showDBQuery");
            adminAllDeviceAllModAccessParams.add("isWidgetActions");
            adminAllDeviceAllModAccessParams.add("operatorDashboardCreation");
            adminAllDeviceAllModAccessParams.add("guestDashboardCreation");
            adminAllDeviceAllModAccessParams.add("isSyncDT");
            adminAllDeviceAllModAccessParams.add("defaultDomain");
            if (NmsUtil.isNetFlow) {
                adminAllDeviceAllModAccessParams.add("showRemoteDesktop");
            }

            otherTabParams.add("showDBQuery");
            settingsAPIParams.add("showDBQuery");
            settingsAPIParams.add("enableAlertPopup");
            settingsAPIParams.add("defaultDomain");

            // Most tab parameters are offered only in OPM or OPMPLUS builds; the later checks
            // below apply to every product.
            if (NmsUtil.isOPM || NmsUtil.isOPMPLUS) {
                settingsAPIParams.add("DisclaimerText");
                if ("true".equals(NmsUtil.getParameter("showAlarmAutoRefresh"))) {
                    settingsAPIParams.add("alarmAutoRefresh");
                }
                if (!NmsUtil.isMSPEdition && !NmsUtil.isOPMLiteEdition && !NmsUtil.isOPMStandardEdition) {
                    settingsAPIParams.add("printerAlarm");
                    settingsAPIParams.add("upsAlarm");
                    settingsAPIParams.add("rackFloorEnabled");
                    if (NmsUtil.getServerRole() != 1) {
                        settingsAPIParams.add("renderingMode");
                    }
                    otherTabParams.add("rackFloorEnabled");
                }

                if (NmsUtil.getServerRole() != 1) {
                    discoverySettingsAPIParams.add("addDeviceToNCM");
                    discoverySettingsAPIParams.add("addDeviceToIPAM");
                }
                if (NmsUtil.getServerRole() != 1 && !NmsUtil.isOPMLiteEdition && !NmsUtil.isOPMStandardEdition) {
                    discoverySettingsAPIParams.add("DISCOVER_EXTERNAL_NODE");
                }
                // Several names, such as showRemoteDesktop and DISCOVERY_PROGRESS_POPUP, can be
                // added by more than one branch; each set keeps a name only once.
                if (NmsUtil.getServerRole() != 1) {
                    if (!NmsUtil.isOPMLiteEdition) {
                        otherTabParams.add("enableIPAddressAndRoutingTable");
                        settingsAPIParams.add("raiseBandwidthExceedAlarm");
                        if (!NmsUtil.isOPMStandardEdition) {
                            otherTabParams.add("showRemoteDesktop");
                            settingsAPIParams.add("showRemoteDesktop");
                        }
                    }
                    settingsAPIParams.add("DISCOVERY_PROGRESS_POPUP");
                    discoverySettingsAPIParams.add("DISCOVERY_PROGRESS_POPUP");
                    discoverySettingsAPIParams.add("discoverDeviceThroughTrap");
                    discoverySettingsAPIParams.add("DNS_AS_DISPLAYNAME");
                    discoverySettingsAPIParams.add("UNIQUE_SYSNAME");
                }
                if (NmsUtil.getServerRole() != 2 && !NmsUtil.isOPMLiteEdition) {
                    settingsAPIParams.add("isSyncDT");
                    settingsAPIParams.add("dtdetailsupload");
                }

            }
            if (!NmsUtil.isRMMEdition && !NmsUtil.isMSPProbe) {
                settingsAPIParams.add("showLiveChat");
            }
            if (!NmsUtil.isRMMEdition && !NmsUtil.isMSPProbe && !EEFrameworkUtil.isScalabilityModeCentral()) {
                settingsAPIParams.add("operatorDashboardCreation");
            }
            if (!NmsUtil.isMSPProbe) {
                settingsAPIParams.add("Product_Help_Band");
            }

            if (!NmsUtil.isMSPEdition) {
                settingsAPIParams.add("productRecommendation");
                settingsAPIParams.add("isWidgetActions");
                // isWidgetActions is added and then taken out again on a NetFlow reporting server
                // or in central scalability mode, so it is offered only in other non-MSP builds.
                if ((NmsUtil.isNetFlow && NFAEEUtil.getInstance().isReportingServer()) || EEFrameworkUtil.isScalabilityModeCentral()) {
                    settingsAPIParams.remove("isWidgetActions");
                }
            }

            if (NmsUtil.isNetFlow && !NFAEEUtil.getInstance().allowForInternalColl()) {
                settingsAPIParams.add("showRemoteDesktop");
            }

            if (!NmsUtil.isMSPProbe && !NmsUtil.isRMMCentral) {
                settingsAPIParams.add("SHOW_LOGIN_ADS");
            }

            if (!(NmsUtil.isNetFlow || NmsUtil.isNCM || NmsUtil.isFWA || NmsUtil.isMSPProbe)) {
                settingsAPIParams.add("COMMON_TIMEFORMAT");
            }

            if (!NmsUtil.isNetFlow) {
                settingsAPIParams.add("metrackupload");
                if (!NmsUtil.isNCM && !NmsUtil.isMSPProbe) {
                    settingsAPIParams.add("SHOW_QUICKLINKS");
                }
            } else {
                settingsAPIParams.add("guestDashboardCreation");
            }

            // DEBUGPRINTS is the only logging name that is always present; MSP central builds get
            // nothing else, and NCM or FWA builds stop after CLILOG.
            loggingAPIParams.add("DEBUGPRINTS");
            if (!NmsUtil.isMSPCentral) {
                loggingAPIParams.add("CLILOG");

                if (!(NmsUtil.isNCM || NmsUtil.isFWA)) {
                    if (!NmsUtil.isNetFlow) {
                        loggingAPIParams.add("HTTPClientLOG");
                        if (OpManagerUtil.getInstance().isWinServer()) {
                            loggingAPIParams.add("WMILOG");
                        }
                    }
                    loggingAPIParams.add("SNMPLOG");
                    loggingAPIParams.add("SNMPV3LOG");
                }
            }

            OpManagerLogger.printLog(1, "SystemSettingsUtil :: Default lists of all system settings params w.r.t product are loaded");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The first call runs the constructor under the class lock, and the second null check inside
     * the lock stops two racing callers from both building it.
     */
    public static SystemSettingsUtil getInstance() {
        if (systemSettingsUtil == null) {
            synchronized (SystemSettingsUtil.class) {
                systemSettingsUtil = systemSettingsUtil == null ? new SystemSettingsUtil() : systemSettingsUtil;
            }
        }
        return systemSettingsUtil;
    }

    /**
     * Only the reference is cleared here; the sets are rebuilt when the next getInstance call
     * constructs a new instance.
     */
    public static void reloadInstance() {
        if (systemSettingsUtil != null) {
            synchronized (SystemSettingsUtil.class) {
                systemSettingsUtil = null;
            }
        }
    }

    /**
     * Each map value is an array, such as a request parameter map, and only its first element is
     * stored. A null fromTab throws inside the try, so nothing is saved.
     */
    public void updateSystemSettings(Map<String, String[]> map, String fromTab) {
        try {
            Iterator<String> it;
            Properties sysProps = new Properties();
            for (it = map.keySet().iterator(); it.hasNext();) {
                String key = it.next();
                // A key is skipped when: on General it is not a settings name, or it is
                // admin-restricted for this user; it is showDBQuery for an MSP customer user on
                // any tab; on DiscoverySettings it is not a discovery name; or on
                // MonitoringSettings in Standard edition it is anything but POLL_USING_IPADDRESS.
                // Example: on any other tab name, every key except that showDBQuery case passes.
                if ((fromTab.equals("General") && (!settingsAPIParams.contains(key) || (adminAllDeviceAllModAccessParams.contains(key) && isAdminWithAllModAllDevAccessUser())))
                        || (key.equals("showDBQuery") && UserUtil.getInstance().isMSPCustomerUser(APIUtil.getInstance().getUserId()))
                        || (fromTab.equals("DiscoverySettings") && !discoverySettingsAPIParams.contains(key))
                        || (fromTab.equals("MonitoringSettings") && NmsUtil.isOPMStandardEdition && !key.equals("POLL_USING_IPADDRESS"))) {
                    continue;
                }
                // The audit runs before the new value is saved, so it still compares against the
                // value stored earlier.
                if( "POLL_USING_IPADDRESS".equalsIgnoreCase(key) ) {
                    checkAndAuditGlobalPollUsing(map.get(key)[0]);
                }
                sysProps.setProperty(key, map.get(key)[0]);
            }
            (new OpManagerServerUtil()).updateSystemSettings(sysProps);
            OpManagerLogger.printLog(1, "SystemSettingsUtil :: System Settings updated successfully");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * An audit entry is written only when the value really changes, compared case-insensitively.
     * Returning early leaves auditProps empty, so the finally block writes nothing.
     */
    private void checkAndAuditGlobalPollUsing(final String pollUsing){
        Properties auditProps = new Properties();
        try {
            String prevpollusing = (String) OpManagerServerUtil.systemSettingsProps.get("POLL_USING_IPADDRESS");
            if( pollUsing.equalsIgnoreCase(prevpollusing)){
                return;
            }
        Map auditOperations = OpManagerServerUtil.auditOperations;
        // If any later step throws, the entries already put are still audited by the finally
        // block, for example one without a DESCRIPTION.
        auditProps.put("OPERATIONID", auditOperations.get("webclient.audit.updatesyssettings").toString());
        auditProps.put("TIME", Long.toString(System.currentTimeMillis()));
        auditProps.put("LEVEL", 3);
            String ipDNS = "DNS Name"; 
            // Only "true" in any case is reported as IP Address; every other value, including
            // "false", is reported as DNS Name.
            if( pollUsing.equalsIgnoreCase("true")){
                ipDNS = "IP Address";
            }
            auditProps.put("DESCRIPTION",MessageFormat.format(NmsUtil.GetString("webclient.audit.global.pollusing"),ipDNS));  
        }
        catch (Exception ex){
            ex.printStackTrace();
        } finally{
            if(!auditProps.isEmpty()) {
                AuditUtil.getInstance().auditEntry(auditProps);
            }
        }
    }

    /**
     * Returns names mapped to their stored values for the SystemSettings or General tab. Any other
     * fromTab returns an empty map, and a throw partway through returns the entries collected so
     * far.
     */
    public Map<String, String> getSystemSettings(String fromTab) {
        Map settingsParams = new HashMap();
        try {
            HashMap settingsMap = OpManagerServerUtil.getSystemSettings();
            if ("SystemSettings".equals(fromTab)) {
                if (NmsUtil.isOPM || NmsUtil.isOPMPLUS) {
                    // These additions stay in the shared static set, so later calls, including the
                    // General-tab checks in updateSystemSettings, also accept these two names.
                    settingsAPIParams.add("addDeviceToNCM");
                    settingsAPIParams.add("addDeviceToIPAM");
                }
                for (String param : settingsAPIParams) {
                    if ((adminAllDeviceAllModAccessParams.contains(param) && isAdminWithAllModAllDevAccessUser())
                            || (param.equals("showDBQuery") && UserUtil.getInstance().isMSPCustomerUser(APIUtil.getInstance().getUserId()))) {
                        continue;
                    }

                    // The two pattern maps are merged into the result under their own keys,
                    // defaultPatternList and customPatternList. The COMMON_TIMEFORMAT value itself
                    // is still added by the final else branch.
                    if (param.equals("COMMON_TIMEFORMAT")) {
                        settingsParams.putAll(getDateandTimePatterns());
                    }

                    // The benchmark value is turned into a string by concatenation, so a null
                    // result becomes the text "null".
                    if (param.matches("metrackupload|dtdetailsupload")) {
                        settingsParams.put(param, BenchmarkUtil.getInstance().fetchBenchMarkProps(param) + "");
                    } else if (param.equals("defaultDomain") && settingsMap.get(param) == null) {
                        settingsParams.put(param, "local");
                    } else if (param.matches("showRemoteDesktop")) {
                        settingsParams.put(param, (String) settingsMap.get(param));
                        // isRDPChanged is copied as is, without the String cast the other values
                        // get.
                        settingsParams.put("isRDPChanged", OpManagerServerUtil.isRDPChanged);
                    } else {
                        settingsParams.put(param, (String) settingsMap.get(param));
                    }
                }
            } else if ("General".equals(fromTab)) {
                // The same lasting addition as on the SystemSettings tab, made to the General
                // tab's set.
                if (NmsUtil.isOPM || NmsUtil.isOPMPLUS) {
                    otherTabParams.add("addDeviceToNCM");
                    otherTabParams.add("addDeviceToIPAM");
                }
                for (String param : otherTabParams) {
                    //Skip admin-restricted params for users without full access, and DB query for MSP customer users.
                    if ((adminAllDeviceAllModAccessParams.contains(param) && isAdminWithAllModAllDevAccessUser())
                            || (param.equals("showDBQuery") && UserUtil.getInstance().isMSPCustomerUser(APIUtil.getInstance().getUserId()))) {
                        continue;
                    }
                    // showDBQuery, the two add-device names and the routing-table flag need no
                    // extra permission; rackFloorEnabled needs mapsRead. Any otherTabParams name
                    // whose permission check fails is left out of the result.
                    if (param.equals("showDBQuery") || param.equals("addDeviceToNCM") || param.equals("addDeviceToIPAM")
                            || param.equals("enableIPAddressAndRoutingTable")
                            || (param.equals("rackFloorEnabled") && (ITOMAAAUtil.checkUserPermission("mapsRead")))) {
                        settingsParams.put(param, (String) settingsMap.get(param));
                    } else if (param.matches("showRemoteDesktop")
                            && (ITOMAAAUtil.checkUserPermission("alarmsRead") || ITOMAAAUtil.checkUserPermission("monitoringWrite"))) {
                        settingsParams.put(param, (String) settingsMap.get(param));
                        settingsParams.put("isRDPChanged", OpManagerServerUtil.isRDPChanged);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return settingsParams;
    }

    // True when the current user lacks all-module or administrator access, or holds any restriction permission.
    public boolean isAdminWithAllModAllDevAccessUser() {
        // Starts as true so that a failed lookup treats the user as restricted and the
        // admin-restricted names stay hidden and blocked.
        boolean isAdminWithAllModAllDevAccessUser = true;
        try {
            isAdminWithAllModAllDevAccessUser = (!UserUtil.getInstance().isAllModulesEnabled(APIUtil.getInstance().getUserId())
                    || !UserUtil.getInstance().isAdministratorUser(APIUtil.getInstance().getUserId())
                    || ITOMAAAUtil.checkUserHasAnyPermission(ITOMAAAUtil.RESTRICTION_PERMISSIONS));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return isAdminWithAllModAllDevAccessUser;
    }

    /**
     * Returns a map from log name to a map holding status and enableDuration, read from every
     * DebugLoggingSettings row.
     */
    public Map getDebugLoggingSettings() {
        Map toRet = new HashMap();
        SelectQuery sq = new SelectQueryImpl(new Table("DebugLoggingSettings"));
        sq.addSelectColumn(new Column("DebugLoggingSettings", "*"));
        try {
            DataObject dObj = DataAccess.get(sq);
            Iterator ite = dObj.getRows("DebugLoggingSettings");
            while (ite.hasNext()) {
                Row dLogRow = (Row) ite.next();
                String logName = (String) dLogRow.get("LOG_NAME");
                // Rows for log names this edition does not offer are dropped. If two rows share a
                // name, the later row replaces the earlier one.
                if (!loggingAPIParams.contains(logName)) {
                    continue;
                }
                Map map = new HashMap();
                toRet.put(logName, map);
                map.put("status", (String) dLogRow.get("STATUS"));
                // A null ENABLE_DURATION throws here; the catch prints it and the rows read before
                // it are still returned.
                map.put("enableDuration", dLogRow.get("ENABLE_DURATION").toString());
            }
            OpManagerLogger.printLog(1, "getDebugLoggingSettings ::" + toRet);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return toRet;
    }
    
    /**
     * Every discovery name appears in the result, mapped to null when no value is stored for it.
     */
    public Map<String, String> getDiscoverySettings() {
        Map discoveryParams = new HashMap();
        try {
            HashMap settingsMap = OpManagerServerUtil.getSystemSettings();
            for (String param : discoverySettingsAPIParams) {
                discoveryParams.put(param, (String) settingsMap.get(param));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return discoveryParams;
    }

    /**
     * Builds two ordered maps from a date-time pattern to its display label. The defaults come
     * from the server language's locale; the custom patterns are fixed.
     */
    private Map getDateandTimePatterns() {
        // Only the language is used, with no country, so the default patterns are the generic ones
        // for that language.
        Locale locale = new Locale(NmsUtil.language);
        Map<String, Map> pattern = new LinkedHashMap<String, Map>();
        Map<String, String> defaultPatternList = new LinkedHashMap<String, String>();
        Map<String, String> customPatternList = new LinkedHashMap<String, String>();
        // The cast relies on the JDK returning a SimpleDateFormat here, which is what toPattern
        // needs.
        String longDf = ((SimpleDateFormat) DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG, locale)).toPattern();
        String mediumDf = ((SimpleDateFormat) DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, locale)).toPattern();
        String fullDf = ((SimpleDateFormat) DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL, locale)).toPattern();
        String shortDf = ((SimpleDateFormat) DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, locale)).toPattern();

        // Each label is a localized style name followed by the pattern. If two styles produce the
        // same pattern, the later label replaces the earlier one, and the entry keeps the first
        // one's position.
        defaultPatternList.put(shortDf, NmsUtil.GetString("webclient.admin.timeformat.short") + shortDf);
        defaultPatternList.put(mediumDf, NmsUtil.GetString("webclient.admin.timeformat.medium") + mediumDf);
        defaultPatternList.put(longDf, NmsUtil.GetString("webclient.admin.timeformat.long") + longDf);
        defaultPatternList.put(fullDf, NmsUtil.GetString("webclient.admin.timeformat.full") + fullDf);

        // For these patterns the key and the label are the same text; only the last entry differs,
        // where the label drops the quotes around T.
        customPatternList.put("d MMM yyyy hh:mm:ss a z", "d MMM yyyy hh:mm:ss a z");
        customPatternList.put("dd MM yy hh:mm:ss a z", "dd MM yy hh:mm:ss a z");
        customPatternList.put("dd-MM-yy HH:mm:ss", "dd-MM-yy HH:mm:ss");
        customPatternList.put("dd-MM-yy HH:mm:ss z", "dd-MM-yy HH:mm:ss z");
        customPatternList.put("dd-MM-yy hh:mm:ss a z", "dd-MM-yy hh:mm:ss a z");
        customPatternList.put("dd/MM/yy HH:mm", "dd/MM/yy HH:mm");
        customPatternList.put("dd/MM/yyyy hh:mm:ss a", "dd/MM/yyyy hh:mm:ss a");
        customPatternList.put("dd/MM/yyyy hh:mm:ss a z", "dd/MM/yyyy hh:mm:ss a z");
        customPatternList.put("dd.MM.yyyy HH:mm", "dd.MM.yyyy HH:mm");
        customPatternList.put("MM/dd/yyyy HH:mm", "MM/dd/yyyy HH:mm");
        customPatternList.put("MM/dd/yyyy hh:mm:ss a z", "MM/dd/yyyy hh:mm:ss a z");
        customPatternList.put("MM/dd/yyyy hh:mm:ss a", "MM/dd/yyyy hh:mm:ss a");
        customPatternList.put("yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd HH:mm:ss");
        customPatternList.put("yyyy/MM/dd hh:mm:ss a z", "yyyy/MM/dd hh:mm:ss a z");
        customPatternList.put("yyyy MM dd hh:mm a", "yyyy MM dd hh:mm a");
        customPatternList.put("yy-MM-dd HH:mm:ss z", "yy-MM-dd HH:mm:ss z");
        customPatternList.put("yy-MM-dd hh:mm:ss a z", "yy-MM-dd hh:mm:ss a z");
        customPatternList.put("HH:mm:ss,yyyy.MM.dd", "HH:mm:ss,yyyy.MM.dd");
        customPatternList.put("HH:mm:ss,dd.MM.yyyy", "HH:mm:ss,dd.MM.yyyy");
        customPatternList.put("EEE, dd MMM yyyy HH:mm:ss z", "EEE, dd MMM yyyy HH:mm:ss z");
        customPatternList.put("EEE,MMM d HH:mm:ss z yyyy", "EEE,MMM d HH:mm:ss z yyyy");
        customPatternList.put("yyyy-MM-dd'T'hh:mm:ss", "yyyy-MM-ddThh:mm:ss");

        // LinkedHashMap keeps both lists in insertion order, short to full and then the custom
        // patterns as listed, for whatever consumes them.
        pattern.put("defaultPatternList", defaultPatternList);
        pattern.put("customPatternList", customPatternList);

        return pattern;
    }

}
