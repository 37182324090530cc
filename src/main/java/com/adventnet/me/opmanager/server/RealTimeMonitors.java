/*
 * Starts, reuses, reads and stops real-time polling listeners for performance monitors and
 * interface traffic, all kept in the shared RealTimeHandler.requestMap. Widget requests are keyed
 * by the widgetID parameter; snapshot requests get a random non-positive ID that is returned to
 * the caller. A start sets the poll interval (seconds to ms) and time window (minutes to ms), adds
 * the caller's PNS session, starts the poll and registers the listener. isApiclientCount counts
 * clients per listener. getRealTimeCollectedData serves data until stopPolling removes the
 * session, audits and destroys the listener. The static runningMonitors and isUpdate flag
 * coordinate start, update and stop audit entries.
 */
package com.adventnet.me.opmanager.server;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.itom.framework.usermgmnt.ITOMAAAUtil;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.realtime.MonitorListener;
import com.adventnet.me.opmanager.server.realtime.MonitorRTCListener;
import com.adventnet.me.opmanager.server.realtime.RealTimeHandler;
import com.adventnet.me.opmanager.server.realtime.TrafficListener;
import com.adventnet.me.opmanager.server.realtime.TrafficRTCListener;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.opmanager.server.cache.DeviceCache;
import com.me.opmanager.server.cache.DeviceCacheHandler;

import java.io.File;
import java.security.SecureRandom;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

/**
 * Lazily created singleton obtained through getInstance; the constructor loads the per-dashboard
 * widget limit.
 */
public class RealTimeMonitors {

    /**
     * Source of the random snapshot request IDs produced by startTrafficPoll and startMonitorPoll.
     */
    static final Random RD = new SecureRandom();
    /**
     * US-locale formatter, limited to two fraction digits in the constructor.
     */
    NumberFormat nf = NumberFormat.getInstance(Locale.US);

    private static RealTimeMonitors rtMonitors = null;
    /**
     * Maps audit operation keys to operation IDs; auditRealTimeMon reads one entry from it.
     */
    private static Map auditOperations = OpManagerServerUtil.auditOperations;

    /**
     * Request IDs recorded by startMonitorPoll. stopPolling writes a stop audit only for an ID
     * found here and then clears every entry.
     */
    public static Vector<String> runningMonitors = new Vector<String>();
    /**
     * When true, the next startMonitorPoll audits an update instead of a start and resets the
     * flag, and stopPolling skips its stop audit.
     */
    public static boolean isUpdate = false;
    /**
     * Default limit, replaced by the RANGE value of the matching OPMEntityLimits row when one
     * exists.
     */
    public static int maxRealtimeWidgetsCountPerDashboard = 30;

    private RealTimeMonitors() {
        nf.setMaximumFractionDigits(2);
        setMaxRealtimeWidgetsCountPerDashboard();
    }

    /**
     * Synchronized so that concurrent first calls cannot create two instances.
     */
    public synchronized static RealTimeMonitors getInstance() {
        if (rtMonitors == null) {
            rtMonitors = new RealTimeMonitors();
        }
        return rtMonitors;
    }

    /**
     * Reads the RealtimeWidgetsCountPerDashboard row. With no row, or on any query failure
     * (logged), the current value, 30 by default, is kept.
     */
    public static void setMaxRealtimeWidgetsCountPerDashboard() {
        try {
            SelectQuery sq = new SelectQueryImpl(new Table("OPMEntityLimits"));
            sq.addSelectColumn(new Column("OPMEntityLimits", "*"));
            Criteria crit = new Criteria(new Column("OPMEntityLimits", "ENTITYNAME"), "RealtimeWidgetsCountPerDashboard", QueryConstants.EQUAL);
            sq.setCriteria(crit);
            DataObject dObj = DataAccess.get(sq);
            Row entityRow = dObj.getFirstRow("OPMEntityLimits");
            if (entityRow != null) {
                maxRealtimeWidgetsCountPerDashboard = (Integer) entityRow.get("RANGE");
                OpManagerLogger.printLog(4, "RealTimeMonitors :: Max Number of Realtime widgets per dashboard count => " + maxRealtimeWidgetsCountPerDashboard);
            }
        } catch (Exception ex) {
            OpManagerLogger.printErr(1, "RealTimeMonitors :: Exception while getting the Max Number of Realtime widgets per dashboard count => ", ex);
        }
    }

    public static String getMaxRealtimeWidgetsCountPerDashboard() {
        return String.valueOf(maxRealtimeWidgetsCountPerDashboard);
    }

    /**
     * Registers the session at most once, since indexOf guards against duplicates. The lock on
     * sessionVector matches the one stopPolling takes when removing the session. Without a
     * PNS_SESSION_ID the request is only logged.
     */
    private void addDwrSession(final MonitorRTCListener rtcListener, HttpServletRequest request) {
        if (request.getSession().getAttribute("PNS_SESSION_ID") != null) {
            String pnsSessionID = request.getSession().getAttribute("PNS_SESSION_ID").toString();

            synchronized (rtcListener.rtParams.sessionVector) {
                if (rtcListener.rtParams.sessionVector.indexOf(pnsSessionID) == -1) {
                    rtcListener.rtParams.sessionVector.add(pnsSessionID);
                }
            }
        } else {
            OpManagerLogger.MSERR.log("**** REALTIME : addDwrSession PNS_SESSION_ID is null for :: " + rtcListener.rtParams.mainPD.getKey(), 3);
        }
    }

    /**
     * A non-numeric widgetWidth throws NumberFormatException to the caller's catch. darkTheme is a
     * counter, raised once per dark-theme request and lowered in stopPolling. isEmbed is read from
     * a request attribute, not a parameter.
     */
    private void setClientProps(final MonitorRTCListener rtcListener, HttpServletRequest request) {
        if (request.getParameter("widgetWidth") != null) {
            rtcListener.rtParams.width = Integer.parseInt(request.getParameter("widgetWidth").toString());
        }
        if ("darkTheme".equals(request.getParameter("Theme"))) {
            rtcListener.rtParams.darkTheme++;
        }
        if (request.getAttribute("isEmbed") != null) {
            rtcListener.rtParams.isEmbedView = Boolean.parseBoolean(request.getAttribute("isEmbed").toString());
        }
    }

    /**
     * Converts seconds and minutes to milliseconds, e.g. pollInterval "5" becomes 5000 and
     * timeWindow "10" becomes 600000. It marks test data in sync before starting the poll, then
     * registers the listener under the widgetID parameter.
     */
    private void setWidgetChartProps(final MonitorRTCListener rtcListener, HttpServletRequest request) throws Exception {
        rtcListener.rtParams.pollInterval = Long.parseLong((String) request.getAttribute("pollInterval")) * 1000L;
        rtcListener.rtParams.timeWindow = Long.parseLong((String) request.getAttribute("timeWindow")) * 60 * 1000L;
        setClientProps(rtcListener, request);
        rtcListener.rtParams.mainPD.setTestDataInSync(true);
        rtcListener.rtParams.mainPD.rt_listener.startPoll();
        String requestID = request.getParameter("widgetID");
        RealTimeHandler.requestMap.put(requestID, rtcListener);
        rtcListener.rtParams.requestID = requestID;
    }

    public void startWidgetMonitorPoll(HttpServletRequest request) {
        try {
            String widgetAssocID = request.getParameter("widgetID");

            MonitorRTCListener rtcListener = (MonitorRTCListener) RealTimeHandler.requestMap.get(widgetAssocID);
            // Tab-joined pdName, deviceName and oid. The existing listener is reused only when its
            // main key matches this after trimming.
            String key = request.getAttribute("pdName") + "\t" + request.getAttribute("deviceName") + "\t" + request.getAttribute("oid");
            if (rtcListener != null && rtcListener.rtParams.mainPD.getKey().trim().equals(key.trim())) {
                // Reuse the listener for the new request....
                rtcListener.rtParams.pollInterval = Long.parseLong((String) request.getAttribute("pollInterval")) * 1000L;
                rtcListener.rtParams.timeWindow = Long.parseLong((String) request.getAttribute("timeWindow")) * 60 * 1000L;
                setClientProps(rtcListener, request);
                // Post-increment leaves the previous count in apiClientCount. The poll is
                // restarted only when that count was -1, i.e. the count moves from -1 to 0.
                int apiClientCount = rtcListener.rtParams.isApiclientCount++;
                if (apiClientCount == -1) {
                    rtcListener.rtParams.mainPD.rt_listener.startPoll();
                }
                addDwrSession(rtcListener, request);
                return;
            }

            // The widget now shows a different key. The old listener is flagged to stop and
            // dropped from the map so the new one can take its widgetID slot; it is not destroyed
            // here.
            if (rtcListener != null) {
                // Stop the existing listener registered for this widget
                rtcListener.rtParams.stopPolling = true;
                RealTimeHandler.requestMap.remove(widgetAssocID);
                rtcListener = null;
            }

            rtcListener = new MonitorRTCListener();
            rtcListener.initialize(request, request.getAttribute("policyName").toString(), request.getAttribute("pdName").toString(), request.getAttribute("deviceName").toString());
            // Counts this request as the first client on top of the listener's initial count.
            rtcListener.rtParams.isApiclientCount = rtcListener.rtParams.isApiclientCount + 1;
            addDwrSession(rtcListener, request);
            // A missing chartDispName attribute throws on toString and is logged by the catch
            // below, leaving the listener unregistered.
            rtcListener.rtParams.chartTitle = request.getAttribute("chartDispName").toString();
            setWidgetChartProps(rtcListener, request);
            OpManagerLogger.MSERR.log("REALTIME : startWidgetMonitorPoll initialized polling for " + rtcListener.rtParams.mainPD.getKey(), 3);
        } catch (Exception e) {
            OpManagerLogger.MSERR.logException(e, 1);
        }
    }

    public void startWidgetTrafficPoll(HttpServletRequest request) {
        try {
            String widgetAssocID = request.getParameter("widgetID");
            TrafficRTCListener rtcListener = (TrafficRTCListener) RealTimeHandler.requestMap.get(widgetAssocID);
            // The key must equal the string the traffic listener builds so the reuse test can
            // match. It is the in-octets counter OID for ifIndex times 8, over $DELTA_TIME. For
            // BWUtilization it becomes times 8 times 100, over $DELTA_TIME times ifInSpeed, e.g.
            // ifIndex 3 and speed 1000000 give "(...10.3*8*100)/($DELTA_TIME*1000000)".
            String key = "RealTimeInTraffic" + "\t" + request.getAttribute("deviceName") + "\t" + "(.1.3.6.1.2.1.2.2.1.10." + request.getAttribute("ifIndex") + "*8)/" + "$DELTA_TIME";
            if (request.getAttribute("widgetType") != null && request.getAttribute("widgetType").equals("BWUtilization")) {
                // A non-numeric ifInSpeed throws NumberFormatException, caught and logged below.
                long speed = new Long((String) request.getAttribute("ifInSpeed"));
                key = "RealTimeInTraffic" + "\t" + request.getAttribute("deviceName") + "\t" + "(.1.3.6.1.2.1.2.2.1.10." + request.getAttribute("ifIndex") + "*8*100)/(" + "$DELTA_TIME" + "*" + speed + ")";
            }
            if (rtcListener != null && rtcListener.rtParams.mainPD.getKey().trim().equals(key.trim())) {
                // Reuse the listener for the new request....
                rtcListener.rtParams.pollInterval = Long.parseLong((String) request.getAttribute("pollInterval")) * 1000L;
                rtcListener.rtParams.timeWindow = Long.parseLong((String) request.getAttribute("timeWindow")) * 60 * 1000L;
                setClientProps(rtcListener, request);
                int apiClientCount = rtcListener.rtParams.isApiclientCount++;
                if (apiClientCount == -1) {
                    rtcListener.rtParams.mainPD.rt_listener.startPoll();
                }
                addDwrSession(rtcListener, request);
                return;
            }

            if (rtcListener != null) {
                // Stop the existing listener registered for this widget
                rtcListener.rtParams.stopPolling = true;
                RealTimeHandler.requestMap.remove(widgetAssocID);
                rtcListener = null;
            }

            rtcListener = new TrafficRTCListener();
            rtcListener.initialize(request, (String) request.getAttribute("intfID"), (String) request.getAttribute("type"));
            rtcListener.rtParams.isApiclientCount = rtcListener.rtParams.isApiclientCount + 1;
            addDwrSession(rtcListener, request);
            setWidgetChartProps(rtcListener, request);
            OpManagerLogger.MSERR.log("REALTIME : startWidgetTrafficPoll initialized polling for " + rtcListener.rtParams.mainPD.getKey(), 3);
        } catch (Exception e) {
            OpManagerLogger.MSERR.logException(e, 1);
        }
    }

    /**
     * Unlike setWidgetChartProps, registers under the requestID request attribute, which callers
     * must set first, and applies client props after the poll has started.
     */
    private void setChartProps(final MonitorRTCListener rtcListener, HttpServletRequest request) throws Exception {
        rtcListener.rtParams.mainPD.setTestDataInSync(true);
        rtcListener.rtParams.mainPD.rt_listener.startPoll();
        RealTimeHandler.requestMap.put(request.getAttribute("requestID"), rtcListener);
        rtcListener.rtParams.requestID = (String) request.getAttribute("requestID");
        setClientProps(rtcListener, request);
    }

    public String startTrafficPoll(HttpServletRequest request) {
        // nextInt(Integer.MAX_VALUE) gives 0 to 2147483646, and negating it makes the ID zero or
        // negative, e.g. 12345 becomes "-12345".
        String requestID = Integer.toString(RD.nextInt(Integer.MAX_VALUE) * -1);
        try {
            String intfID = request.getParameter("intfID");
            TrafficRTCListener rtcListener = (TrafficRTCListener) RealTimeHandler.requestMap.get(requestID);
            if (rtcListener != null) {
                // Reuse the listener for the new request....
                rtcListener.rtParams.pollInterval = Long.parseLong(request.getParameter("pollInterval")) * 1000L;
                rtcListener.rtParams.timeWindow = Long.parseLong(request.getParameter("timeWindow")) * 60 * 1000L;
                setClientProps(rtcListener, request);
                int apiClientCount = rtcListener.rtParams.isApiclientCount++;
                if (apiClientCount == -1) {
                    rtcListener.rtParams.mainPD.rt_listener.startPoll();
                }
                return "";
            }

            if (rtcListener == null) {
                rtcListener = new TrafficRTCListener();
            }

            rtcListener.initialize(request, intfID, request.getParameter("type"));
            rtcListener.rtParams.isApiclientCount = rtcListener.rtParams.isApiclientCount + 1;
            rtcListener.rtParams.pollInterval = Long.parseLong(request.getParameter("pollInterval")) * 1000L;
            rtcListener.rtParams.timeWindow = Long.parseLong(request.getParameter("timeWindow")) * 60 * 1000L;
            addDwrSession(rtcListener, request);
            // Must precede setChartProps, which reads this attribute to register the listener.
            request.setAttribute("requestID", requestID);
            setChartProps(rtcListener, request);
            OpManagerLogger.MSERR.log("REALTIMESNAPSHOT : startTrafficPoll initialized polling for " + rtcListener.rtParams.mainPD.getKey(), 3);
        } catch (Exception e) {
            OpManagerLogger.MSERR.logException(e, 1);
        }
        // On an exception the ID is still returned, though the listener may not be in the map.
        return requestID;
    }

    /**
     * The finally block sends the entry even if building it fails, e.g. a missing operation key.
     * In that case only the properties set before the failure are included.
     */
    public void auditRealTimeMon(String descr, String moid) {
        Properties auditProps = new Properties();
        try {
            auditProps.put("OPERATIONID", auditOperations.get("webclient.api.performancemonitors.add.success").toString());
            auditProps.put("TIME", Long.toString(System.currentTimeMillis()));
            auditProps.put("MOID", moid);
            auditProps.put("DESCRIPTION", descr);
            auditProps.put("LEVEL", 3);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            AuditUtil.getInstance().auditEntry(auditProps);
        }
    }

    public String startMonitorPoll(HttpServletRequest request) {
        // Same non-positive random ID scheme as startTrafficPoll.
        String requestID = Integer.toString(RD.nextInt(Integer.MAX_VALUE) * -1);
        // Uses the cached MO ID when it is positive, otherwise asks MODBUtil. This runs outside
        // the try, so a failure here reaches the caller.
        DeviceCache devcache = DeviceCacheHandler.getInstance().getDevice(request.getParameter("deviceName"));
        String moid = "";
        if (devcache != null && devcache.getMoID() > 0) {
            moid = devcache.getMoID().toString();
        } else {
            moid = Long.toString(MODBUtil.getInstance().getMoID(request.getParameter("deviceName").toString()));
        }
        String descr = "";
        try {
            MonitorRTCListener rtcListener = (MonitorRTCListener) RealTimeHandler.requestMap.get(requestID);
            if (rtcListener != null) {
                // Reuse the listener for the new request....
                rtcListener.rtParams.pollInterval = Long.parseLong(request.getParameter("pollInterval")) * 1000L;
                rtcListener.rtParams.timeWindow = Long.parseLong(request.getParameter("timeWindow")) * 60 * 1000L;
                setClientProps(rtcListener, request);
                int apiClientCount = rtcListener.rtParams.isApiclientCount++;
                if (apiClientCount == -1) {
                    rtcListener.rtParams.mainPD.rt_listener.startPoll();
                }
                return "";
            }

            rtcListener = new MonitorRTCListener();
            rtcListener.initialize(request, request.getParameter("policyName").toString(), request.getParameter("pdName").toString(), request.getParameter("deviceName").toString());
            rtcListener.rtParams.pollInterval = Long.parseLong(request.getParameter("pollInterval")) * 1000L;
            rtcListener.rtParams.timeWindow = Long.parseLong(request.getParameter("timeWindow")) * 60 * 1000L;
            rtcListener.rtParams.isApiclientCount = rtcListener.rtParams.isApiclientCount + 1;
            addDwrSession(rtcListener, request);
            request.setAttribute("requestID", requestID);
            setChartProps(rtcListener, request);
            OpManagerLogger.MSERR.log("REALTIMESNAPSHOT : startMonitorPoll function initialized polling for " + rtcListener.rtParams.mainPD.getKey(), 3);
            // The start text is replaced by the update text only once per isUpdate, because the
            // flag is reset right away.
            descr = MessageFormat.format(NmsUtil.GetString("webclient.audit.realtime.start"), request.getParameter("pdName").toString());
            if (isUpdate) {
                descr = MessageFormat.format(NmsUtil.GetString("webclient.audit.realtime.update"), request.getParameter("pdName").toString());
                isUpdate = false;
            }
            auditRealTimeMon(descr, moid);
            // Recorded so stopPolling can write the matching stop audit.
            if (requestID != null && runningMonitors != null) {
                runningMonitors.addElement(requestID);
            }
        } catch (Exception e) {
            OpManagerLogger.MSERR.logException(e, 1);
        }
        return requestID;
    }

    /**
     * Without monitoringWrite permission, only listeners whose main name is RealTimeInTraffic can
     * be stopped. An unknown requestID does nothing.
     */
    public void stopPolling(String requestID, HttpServletRequest request) {
        MonitorRTCListener rtListen = (MonitorRTCListener) RealTimeHandler.requestMap.get(requestID);
        if (rtListen != null) {
            if (!ITOMAAAUtil.checkUserPermission("monitoringWrite") && !("RealTimeInTraffic".equals(rtListen.rtParams.mainPD.getName()))) {
                return;
            }

            String rtPngFileNamePrefix = "opmanager-";
            if (request.getSession().getAttribute("PNS_SESSION_ID") != null) {
                String pnsSessionID = request.getSession().getAttribute("PNS_SESSION_ID").toString();

                synchronized (rtListen.rtParams.sessionVector) {
                    rtListen.rtParams.sessionVector.remove(pnsSessionID);
                }
            }
            // Lowered without a floor. The reuse branches of the start methods restart polling
            // when they find the count at -1.
            rtListen.rtParams.isApiclientCount--;
            if ("darkTheme".equals(request.getParameter("Theme"))) {
                rtListen.rtParams.darkTheme--;
                // The prefix must match the name used when the image was written, so the right PNG
                // is deleted.
                rtPngFileNamePrefix = "opmanagerDarkTheme-";
            }
            OpManagerLogger.MSERR.log("REALTIME : stopPolling for " + rtListen.rtParams.mainPD.getKey() + " isApiclientCount::: " + rtListen.rtParams.isApiclientCount, 3);
            // When isUpdate is set the stop is not audited, and runningMonitors is left untouched.
            if (!isUpdate) {
                if (runningMonitors != null && runningMonitors.contains(requestID)) {
                    String name = rtListen.rtParams.mainPD.getAgent();
                    DeviceCache devcache = DeviceCacheHandler.getInstance().getDevice(name);
                    String moid = "";
                    if (devcache != null && devcache.getMoID() > 0) {
                        moid = devcache.getMoID().toString();
                    } else {
                        moid = Long.toString(MODBUtil.getInstance().getMoID(name));
                    }
                    String descr = "";
                    descr = MessageFormat.format(NmsUtil.GetString("webclient.audit.realtime.stop"), rtListen.rtParams.mainPD.getName().toString());
                    auditRealTimeMon(descr, moid);
                    runningMonitors.clear();
                }
            }
            if (RealTimeHandler.isImageRenderingMode) {
                try {
                    // E.g. requestID "-12345" in dark theme gives "opmanagerDarkTheme--12345.png"
                    // under TEMP_RTDATA_DIR. It is deleted only if requestID is numeric and the
                    // canonical path stays inside that directory.
                    File rtPngFile = new File(FileConstants.TEMP_RTDATA_DIR + rtPngFileNamePrefix + requestID + ".png");
                    if (APIUtil.getInstance().isNumber(requestID) && rtPngFile.getCanonicalPath().startsWith(new File(FileConstants.TEMP_RTDATA_DIR).getCanonicalPath())) {
                        if (rtPngFile.exists()) {
                            rtPngFile.delete();
                        }
                    } else {
                        OpManagerLogger.MSERR.log("REALTIME : stopPolling : Imgfile deletion skipped, since filepath is invalid/outofscope for requestID : " + requestID, 3);
                    }
                } catch (Exception rt) {
                    OpManagerLogger.MSERR.logException(rt, 1);
                }
            }
            // Destroyed on every permitted call, whatever client count remains.
            rtListen.destroy();
        }
    }

    /**
     * isTrafficData selects which listener type the map entry is cast to. In image-rendering mode
     * it returns the listener's rendered image data, otherwise the chart dataset. It returns null
     * when no listener is registered.
     */
    public HashMap getRealTimeCollectedData(final String requestID, final boolean isTrafficData) {
        if (isTrafficData) {
            TrafficRTCListener rtcListener = (TrafficRTCListener) RealTimeHandler.requestMap.get(requestID);
            if (rtcListener != null) {
                if (RealTimeHandler.isImageRenderingMode) {
                    return ((TrafficListener) rtcListener.rtParams.mainPD.rt_listener).doImageRender();
                } else {
                    return (rtcListener.getCollectedDataSetForZChart());
                }
            }
        } else {
            MonitorRTCListener rtcListener = (MonitorRTCListener) RealTimeHandler.requestMap.get(requestID);
            if (rtcListener != null) {
                if (RealTimeHandler.isImageRenderingMode) {
                    return ((MonitorListener) rtcListener.rtParams.mainPD.rt_listener).doImageRender();
                } else {
                    return (rtcListener.getCollectedDataSetForZChart());
                }
            }
        }
        return null;
    }

    /**
     * Reports the stored settings back in their request units, e.g. 5000 ms gives 5 and 600000 ms
     * gives 10. It then restarts the poll and re-registers the listener. An unknown requestID
     * fails on the null listener and returns an empty map after logging.
     */
    public Map updateTrafficPoll(String requestID) {
        Map trafficMap = new HashMap();
        try {
            TrafficRTCListener rtcListener = (TrafficRTCListener) RealTimeHandler.requestMap.get(requestID);
            trafficMap.put("pollInterval", new Long((rtcListener.rtParams.pollInterval / 1000)));
            trafficMap.put("timeWindow", new Long(rtcListener.rtParams.timeWindow / (60 * 1000)));
            rtcListener.rtParams.mainPD.setTestDataInSync(true);
            rtcListener.rtParams.mainPD.rt_listener.startPoll();
            RealTimeHandler.requestMap.put(requestID, rtcListener);
            rtcListener.rtParams.requestID = requestID;
            trafficMap.put("requestID", requestID);

        } catch (Exception ex) {
            OpManagerLogger.MSERR.logException(ex, 1);
        }
        return trafficMap;
    }
}
