/*
 * Decides, for each framework message, whether the current user sees it and rewrites its content
 * or title to fit that user's role, the server's operating system, the edition flags and the
 * license state. modifyMsgProperty switches on the message name: returning true shows the message
 * and false suppresses it. Many cases only swap in a read-only text for non-admin users. Three
 * helpers cover business-view migration, map-key reconfiguration and the storage add-on; when the
 * condition they check is already met, they call MessageProvider.hideMessageForAction on a related
 * action name and suppress the message. The class keeps no fields and reads all state through
 * singletons on every call.
 */
package com.adventnet.me.opmanager.message.handler;

import com.adventnet.me.itom.framework.msp.MSPAllocatedLicenseQueryUtil;
import com.adventnet.me.itom.framework.usermgmnt.ITOMAAAUtil;
import com.adventnet.me.opmanager.message.MessageProvider;
import com.adventnet.me.opmanager.message.MsgHandler;
import com.adventnet.me.opmanager.message.cache.beans.MsgContent;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.util.BusinessViewUtil;
import com.adventnet.me.opmanager.server.util.InterfaceHandlingDBUtil;
import com.adventnet.me.opmanager.server.util.MapsDBUtil;
import com.adventnet.me.opmanager.server.util.UserUtil;
import com.adventnet.nms.eventdb.TrapUtil;
import com.adventnet.nms.eventdb.trapstore.TrapStore;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.server.pns.PNSManager;
import com.me.opmanager.server.discovery.ScheduleDiscoveryUtil;
import com.me.opmanager.server.license.LicenseFrameWorkAPI;
import com.me.opstor.license.SANLicenseChecker;

import java.text.MessageFormat;
import java.util.Date;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class OPMMsgHandler extends MsgHandler
{
    /**
     * Mutates msg in place and returns its visibility; dataMap is never read, and request is used
     * only for the dashboard map case. Names with no matching case fall through to the default and
     * are shown unchanged.
     */
    @Override
    public boolean modifyMsgProperty(final MsgContent msg, final Map<String, Object> dataMap, final HttpServletRequest request) throws Exception {
        // Read once per call and compared, uppercased, against the prefix "WINDOWS", so any
        // Windows version counts as Windows.
        final String osname = System.getProperty("os.name");
        switch (msg.getMsgName()) {
            case "CUSTOMPERF_MONITOR_MESSAGE": {
                // Admins keep the stored content; only non-admins get the operator wording. The
                // same pattern repeats in the other admin-check cases below.
                if (!UserUtil.getInstance().isAdminUser()) {
                    msg.setMsgContent(NmsUtil.GetString("webclient.msgframework.performancemonitors.addcustom.operatormsg"));
                }
                return Boolean.TRUE;
            }
            case "NO_VIRTUALSERVERS": {
                // Four outcomes: non-Windows non-admin gets the operator Linux text, non-Windows
                // admin the Linux text, Windows non-admin the operator text, and a Windows admin
                // keeps the stored content.
                if (!osname.toUpperCase().startsWith("WINDOWS")) {
                    if (!UserUtil.getInstance().isAdminUser()) {
                        msg.setMsgContent(NmsUtil.GetString("webclient.msgframework.discover.virtualservers.operatorlinuxmsg"));
                    }
                    else {
                        msg.setMsgContent(NmsUtil.GetString("webclient.msgframework.discover.virtualservers.linuxmsg"));
                    }
                }
                else if (!UserUtil.getInstance().isAdminUser()) {
                    msg.setMsgContent(NmsUtil.GetString("webclient.msgframework.discover.virtualservers.operatormsg"));
                }
                return Boolean.TRUE;
            }
            // These four names share one body: shown unchanged on Windows, hidden everywhere else.
            case "NO_HYPERV":
            case "SERVERS_MSSQL_MESSAGE":
            case "SERVERS_EXCHANGE_MESSAGE":
            case "AD_MESSAGE": {
                if (!osname.toUpperCase().startsWith("WINDOWS")) {
                    return Boolean.FALSE;
                }
                return Boolean.TRUE;
            }
            case "NO_SERVERS": {
                if (!UserUtil.getInstance().isAdminUser()) {
                    msg.setMsgContent(NmsUtil.GetString("webclient.msgframework.discover.server.operatormsg"));
                }
                return Boolean.TRUE;
            }
            case "SERVERS_ADVANCED_INFO": {
                if (!osname.toUpperCase().startsWith("WINDOWS")) {
                    msg.setMsgContent(NmsUtil.GetString("webclient.msgframework.server.monitoring.linuxmsg"));
                }
                return Boolean.TRUE;
            }
            case "ADD_CISCO_DEVICE": {
                if (!UserUtil.getInstance().isAdminUser()) {
                    msg.setMsgContent(NmsUtil.GetString("opm.topo.mf.ipsla.cisco.ro"));
                }
                return Boolean.TRUE;
            }
            case "ADD_IPSLA_MONITORS": {
                if (!UserUtil.getInstance().isAdminUser()) {
                    msg.setMsgContent(NmsUtil.GetString("opm.topo.mf.devicenoipsla.ro"));
                }
                return Boolean.TRUE;
            }
            case "DEVICE_SNAP_UNKNOWN": {
                if (!UserUtil.getInstance().isAdminUser()) {
                    msg.setMsgContent(NmsUtil.GetString("opm.topo.mf.snapshotdeviceunknown.ro"));
                }
                return Boolean.TRUE;
            }
            case "DEVICE_NOT_MONITORED": {
                if (!UserUtil.getInstance().isAdminUser()) {
                    msg.setMsgContent(NmsUtil.GetString("opm.topo.mf.snapshotnotmonitored.ro"));
                }
                return Boolean.TRUE;
            }
            case "ADD_CUSTOM_FIELDS": {
                if (!UserUtil.getInstance().isAdminUser()) {
                    msg.setMsgContent(NmsUtil.GetString("opm.topo.mf.nocustomfields.ro"));
                }
                return Boolean.TRUE;
            }
            case "ADD_DEVICE": {
                if (!UserUtil.getInstance().isAdminUser()) {
                    msg.setMsgContent(NmsUtil.GetString("opm.topo.mf.inventorydefault.ro"));
                }
                return Boolean.TRUE;
            }
            case "SCHEDULED_DISCOVERY_RESULT_INFO": {
                // Both counts come from the last scheduled discovery. With 3 new and 5 updated
                // devices, the pattern receives {0}=3 and {1}=5 and is shown. With 0 new devices
                // it is hidden, even if 5 were updated. MessageFormat applies locale number
                // formatting, so 1200 may appear as "1,200".
                final int newDevices = ScheduleDiscoveryUtil.getInstance().getNewlyAddedDeviceCount();
                final int updatedDevices = ScheduleDiscoveryUtil.getInstance().getUpdatedDeviceCount();
                if (newDevices != 0) {
                    msg.setMsgContent(MessageFormat.format(NmsUtil.GetString("webclient.msgframework.discovery.result.msg"), newDevices, updatedDevices));
                    return Boolean.TRUE;
                }
                return Boolean.FALSE;
            }
            case "ADD_BUSINESSVIEW": {
                if (!UserUtil.getInstance().isAdminUser()) {
                    msg.setMsgContent(NmsUtil.GetString("opm.topo.mf.businessview.ro"));
                }
                return Boolean.TRUE;
            }
            case "ADD_LAYER2MAP": {
                if (!UserUtil.getInstance().isAdminUser()) {
                    msg.setMsgContent(NmsUtil.GetString("opm.topo.mf.layer2.ro"));
                }
                return Boolean.TRUE;
            }
            case "ADD_GMAP_ZMAP": {
                if (!UserUtil.getInstance().isAdminUser()) {
                    msg.setMsgContent(NmsUtil.GetString("opm.topo.mf.googleorzoho.ro"));
                }
                return Boolean.TRUE;
            }
            case "MIGRATE_FLASH_BV": {
                // The second argument names the action that is hidden once no old business view
                // remains.
                return this.flashBVExitsMessageCheck(msg, "MIGRATE_FLASH_BV_ACTION");
            }
            case "MIGRATE_FLASH_BV_MAPS_PAGE": {
                return this.flashBVExitsMessageCheck(msg, "MIGRATE_FLASH_BV_ACTION_MAPS_PAGE");
            }
            case "RECONFIGURE_GMAP": {
                return this.mapKeyExitsMessageCheck(msg, "RECONFIGURE_GMAP_ACTION", FileConstants.MAP_HTML_FILE, false);
            }
            case "RECONFIGURE_AMAP": {
                // Takes the text before the first underscore of the locale, so "zh_CN" gives "zh"
                // and a bare "zh" stays "zh". Only Chinese-language users get the region-map
                // check; all others have the action hidden and the message suppressed.
                final String language = APIUtil.getInstance().getUserLocale().split("_")[0];
                if (language.equals("zh")) {
                    return this.mapKeyExitsMessageCheck(msg, "RECONFIGURE_AMAP_ACTION", FileConstants.REGION_MAP_HTML_FILE, false);
                }
                MessageProvider.getInstance().hideMessageForAction("RECONFIGURE_AMAP_ACTION");
                return false;
            }
            case "RECONFIGURE_GMAP_DASHBOARD": {
                // A missing dashboardID suppresses the message. A non-numeric value makes
                // Long.valueOf throw, and that exception propagates out of this method. Only when
                // the chosen widget is the Google map does the key check run, with the flag always
                // true at that call.
                final String dashboardID = request.getParameter("dashboardID");
                boolean isGmapDashAction = false;
                if (dashboardID != null) {
                    isGmapDashAction = MapsDBUtil.getInstance().isGmapWidgetChoosen("Google_Map.netmap", Long.valueOf(dashboardID));
                    if (isGmapDashAction) {
                        return this.mapKeyExitsMessageCheck(msg, "RECONFIGURE_GMAP_ACTION_DASHBOARD", FileConstants.MAP_HTML_FILE, isGmapDashAction);
                    }
                    return false;
                }
                return false;
            }
            case "CENTRAL_PROBEINSTALL": {
                // Fills the stored pattern's single placeholder with the current build number.
                msg.setMsgContent(MessageFormat.format(NmsUtil.GetString("webclient.home.msgframework.Download.probe.msg19"), new Object[] { APIUtil.getInstance().getBuildNumber() }));
                return Boolean.TRUE;
            }
            case "STORAGE_ENABLE_ADDON": {
                return this.storageAddonMessageCheck("STORAGE_ENABLE_ADDON_INFO");
            }
            case "STORAGE_ENABLE_ADDON_PROBE": {
                return this.storageAddonMessageCheck("STORAGE_ENABLE_ADDON_INFO_PROBE");
            }
            case "APNS_MESSAGE": {
                // Treated as days left: 0 or less gives the expired text, exactly 1 the one-day
                // text, and for example 5 formats the plural pattern with {0}=5.
                final int expiry = PNSManager.getInstance().checkExpiry();
                String msgContent = null;
                if (expiry <= 0) {
                    msgContent = NmsUtil.GetString("webclient.apns.expired");
                }
                else if (expiry <= 1) {
                    msgContent = NmsUtil.GetString("webclient.apns.expiry.day");
                }
                else {
                    msgContent = MessageFormat.format(NmsUtil.GetString("webclient.apns.expiry.days"), expiry);
                }
                // A learn-more anchor to the help page, opening in a new tab, is appended after
                // the chosen text, so content is always set and the message always shown.
                msg.setMsgContent(msgContent + "<a target='_blank' href= 'https://www.calvodex.com/network-monitoring/help/mobile-app-notification.html'>" + NmsUtil.GetString("webclient.learnmore") + "</a>");
                return Boolean.TRUE;
            }
            case "TRAP_PORT_MESSAGE": {
                // The stored content is itself the pattern, so its placeholder {0} receives the
                // trap port; any quotes in it follow MessageFormat escaping.
                msg.setMsgContent(MessageFormat.format(msg.getMsgContent(), new Object[] { TrapUtil.getInstance().getTrapPort() }));
                return Boolean.TRUE;
            }
            case "TRAP_STOP_MESSAGE": {
                // Three values fill the stored pattern: the installation trap limit,
                // TrapStore.startTime as a Date, and the current time. A separately formatted
                // "know more" link is then appended.
                msg.setMsgContent(MessageFormat.format(msg.getMsgContent(), new Object[] { TrapUtil.getInstance().getInstallationLimit(), new Date(TrapStore.startTime), new Date(System.currentTimeMillis()) }) + MessageFormat.format(NmsUtil.GetString("click.here.to.know.more"), "https://www.calvodex.com/network-monitoring/help/limiting-traps-in-opmanager.html"));
                return Boolean.TRUE;
            }
            case "ADD_WLC": {
                if (!UserUtil.getInstance().isAdminUser()) {
                    msg.setMsgContent(NmsUtil.GetString("webclient.addwlc.message.operator"));
                }
                return Boolean.TRUE;
            }
            case "INTERFACE_RESTRICTION": {
                // Only the title changes; the interface limit from InterfaceHandlingDBUtil fills
                // the title's placeholder.
                final String msgTitle = MessageFormat.format(NmsUtil.GetString("opm.topo.mf.interfaceExceeded.title"), InterfaceHandlingDBUtil.MAX_INTF_COUNT);
                msg.setMsgTitle(msgTitle);
                return Boolean.TRUE;
            }
            case "Dashboard_msgName_customDashboard":
            case "Dashboard_msgName_nocview":
            case "ACTIVE_ALARMS_MESSAGE2": {
                // Outside the MSP edition these dashboard and alarm messages are always shown;
                // inside it they are hidden only for users whose MSP type is "Customer".
                if (NmsUtil.isMSPEdition) {
                    final long userId = APIUtil.getInstance().getUserId();
                    final String userType = UserUtil.getInstance().getMSPUserType(userId);
                    if (userType.equals("Customer")) {
                        return Boolean.FALSE;
                    }
                }
                return Boolean.TRUE;
            }
            case "ADD_IPMI": {
                if (!UserUtil.getInstance().isAdminUser()) {
                    msg.setMsgContent(NmsUtil.GetString("webclient.msgframework.perf.addipmi.operator"));
                }
                return Boolean.TRUE;
            }
            case "ADD_CISCO_ACI": {
                if (!UserUtil.getInstance().isAdminUser()) {
                    msg.setMsgContent(NmsUtil.GetString("webclient.addciscoaci.message.operator"));
                }
                return Boolean.TRUE;
            }
            case "LICENSE_EXCEED_MSG_OPERATOR":
            case "LICENSE_EXCEED_MSG_CUSTOMER_ADMIN":
            case "LICENSE_EXCEED_MSG_ADMIN": {
                // Only on an MSP central server that is not RMM central: if any element is already
                // over its allocation for this user, the exceed message is suppressed.
                if (NmsUtil.isMSPCentral && !NmsUtil.isRMMCentral) {
                    final boolean isAlreadyExceeded = MSPAllocatedLicenseQueryUtil.getInstance().isAnyElementExceededForUser(APIUtil.getInstance().getUserId());
                    if (isAlreadyExceeded) {
                        return Boolean.FALSE;
                    }
                }
                return Boolean.TRUE;
            }
            case "REPORTS_MESSAGE2": {
                // Shown only to users with adminAccess who hold neither bvRestricted nor
                // customerAdminAccess.
                if (ITOMAAAUtil.checkUserPermission("adminAccess") && !ITOMAAAUtil.checkUserPermission("bvRestricted") && !ITOMAAAUtil.checkUserPermission("customerAdminAccess")) {
                    return true;
                }
                return false;
            }
            default: {
                return true;
            }
        }
    }
    
    /**
     * Returns the inverse of "add-on available", so the prompt shows only while the storage add-on
     * is not allowed and the edition is not OPM Plus. When it is available, the related action
     * message is hidden and SANLicenseChecker is told the add-on is enabled. Exceptions are
     * swallowed: if isAllowed throws, toRet keeps its initial true and the prompt is hidden.
     */
    public boolean storageAddonMessageCheck(final String action) {
        boolean toRet = true;
        try {
            toRet = (LicenseFrameWorkAPI.getInstance().isAllowed(15) || NmsUtil.isOPMPLUS);
            if (toRet) {
                final MessageProvider provider = MessageProvider.getInstance();
                provider.hideMessageForAction(action);
                final SANLicenseChecker lc = SANLicenseChecker.getInstance();
                lc.editEnableStorageAddon(toRet);
            }
        }
        catch (final Exception ex) {}
        return !toRet;
    }
    
    /**
     * While an old business view exists the message is shown. Non-admins get a read-only text, and
     * admins get the stored content used as a resource key. Once none exists, the two known
     * migration actions are hidden and the message suppressed, while any other action name still
     * returns true. Any exception is printed and the message is shown.
     */
    public boolean flashBVExitsMessageCheck(final MsgContent msg, final String action) {
        try {
            if (BusinessViewUtil.getInstance().isOLDBV(null)) {
                if (!UserUtil.getInstance().isAdminUser()) {
                    msg.setMsgContent(NmsUtil.GetString("opm.topo.migrateflashBV.ro"));
                    return true;
                }
                // Here the stored content is a resource key, not text. Its resolved pattern
                // receives the content id wrapped in single quotes, so id 7 becomes '7'.
                msg.setMsgContent(MessageFormat.format(NmsUtil.GetString(msg.getMsgContent()), new Object[] { "'" + msg.getMsgContentId() + "'" }));
                return true;
            }
            else {
                if (action.equals("MIGRATE_FLASH_BV_ACTION_MAPS_PAGE") || action.equals("MIGRATE_FLASH_BV_ACTION")) {
                    MessageProvider.getInstance().hideMessageForAction(action);
                    return false;
                }
                return true;
            }
        }
        catch (final Exception e) {
            e.printStackTrace();
            return true;
        }
    }
    
    /**
     * A null or empty key for the given file hides the action and suppresses the message.
     * Otherwise non-admins get the operator text. For admins, the region-map action formats the
     * resolved pattern with "regionmap", and the Google-map action or a dashboard call formats it
     * with "gmap". Any other action returns false without hiding anything, and an exception is
     * printed and leaves the message shown.
     */
    public boolean mapKeyExitsMessageCheck(final MsgContent msg, final String action, final String fileName, final boolean isGmapDashAction) {
        try {
            final String mapKey = APIUtil.getInstance().getMapKey(fileName);
            if (mapKey == null || "".equals(mapKey)) {
                MessageProvider.getInstance().hideMessageForAction(action);
                return false;
            }
            if (!UserUtil.getInstance().isAdminUser()) {
                msg.setMsgContent(NmsUtil.GetString("opm.topo.updatehtml.map.op"));
                return true;
            }
            if (action.equals("RECONFIGURE_AMAP_ACTION")) {
                msg.setMsgContent(MessageFormat.format(NmsUtil.GetString(msg.getMsgContent()), new Object[] { "regionmap" }));
                return true;
            }
            if (isGmapDashAction || action.equals("RECONFIGURE_GMAP_ACTION")) {
                msg.setMsgContent(MessageFormat.format(NmsUtil.GetString(msg.getMsgContent()), new Object[] { "gmap" }));
                return true;
            }
            return false;
        }
        catch (final Exception e) {
            e.printStackTrace();
            return true;
        }
    }
}
