/*
 * Manages forecast-based (adaptive) thresholds for polled data. It keeps in-memory caches of
 * per-monitor deviation settings, threshold names, model IDs and hourly forecasts, trains
 * time-series models from up to 14 days of hourly statistics, and serves the current hour's
 * forecast value. getInstance builds the single instance, which sets the forecast parameters and
 * seeds the global threshold mapping; initializeAdaptiveThresholds must then run to create both
 * schedulers, load the caches from ATDETAILS and queue retraining of stale models. Enabling paths
 * back up existing manual thresholds first, revert paths at every level restore those backups and
 * delete models, and device lists come from nested SQL strings shaped per database type.
 */
package com.adventnet.me.opmanager.adaptivethresholds;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.management.transaction.UserTransactionException;
import com.adventnet.me.itom.framework.concurrent.ITOMScheduledThreadPoolExecutor;
import com.adventnet.me.itom.framework.concurrent.ITOMThreadPoolExecutor;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.dynamictables.DynamicTableHandler;
import com.adventnet.me.opmanager.server.util.APIThreadLocal;
import com.adventnet.me.opmanager.server.util.GraphInfoDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.server.util.ThresholdSupport;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.store.NmsStorageException;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.zlabs.ml.timeseries.forecast.Forecast;
import com.zlabs.ml.timeseries.forecast.ForecastParameters;
import com.zlabs.ml.timeseries.forecast.ForecastTrainer;
import com.zlabs.ml.wrapper.api.ModelKey;
import com.zlabs.ml.wrapper.api.algorithm.Algorithm;
import com.zlabs.ml.wrapper.conf.MLConf;
import com.zlabs.ml.wrapper.exception.MLException;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.time.Duration;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class AdaptiveThresholdUtil {

    /**
     * Created lazily by getInstance. It holds the single instance, whose constructor configures
     * the ML library and the global threshold mapping.
     */
    private static AdaptiveThresholdUtil atUtil = null;
    /**
     * Training parameters for models of the Device instance (response time). The percentage
     * variant differs only by setAsPercentage(true), and configureATForPD uses it for every other
     * instance.
     */
    public static ForecastParameters forecastParams;
    public static ForecastParameters forecastParamsForPercentageMonitors;

    /**
     * Forecast JSON per poll, keyed "<pollID>_<instance>". populateCache loads only rows forecast
     * since today's midnight and configureATForPD adds fresh ones, so
     * getCurrentHrForecastValueForPD falls back to the DB on a miss.
     */
    public static HashMap<String, JSONObject> pdVsForecastValues = new HashMap<>();
    /**
     * Model ID per poll, using the same key. The value "-1" marks a poll that configureATForPD
     * registered but has not trained yet. The clear methods remove single entries and
     * deleteAllModelsAndATDetails empties the map.
     */
    public static HashMap<String, String> pdVsModel = new HashMap<>();
    /**
     * Maps an internal monitor key to the NAME stored in ATGlobalDeviation.
     * revertGlobalAdaptiveThresholdsForMonitor uses that NAME as its update criterion, so the
     * selected monitor must be one of these three keys.
     */
    public static Map<String, String> allowedATMonitors = new HashMap<>();
    /**
     * Deviation settings per monitor key, replaced as a whole by populateGlobalDevaiation. The
     * keys read in this class are id, is_at_enabled, thresholdtype, thresholdMessage and the
     * attention, trouble and critical values.
     */
    public static Map<String, Object> globalDeviation = new HashMap<>();
    /**
     * ML threshold names per monitor key. getGlobalATThresholdNamesFromCacheFor reads this map
     * before going to the DB.
     */
    public static Map<String, Vector> globalDeviationToThresholdMap = new HashMap<>();
    /**
     * PROPNAME of the global enable switch in SystemSettings, also used as the key into
     * systemSettingsProps.
     */
    public static String is_ADAPTIVETHRESHOLDS_ENABLED = "IS_ADAPTIVETHRESHOLDS_ENABLED";

    /**
     * Created in initializeAdaptiveThresholds, not in the constructor. Each executor has one
     * thread: the first runs the daily forecast task and the second the periodic DB correction
     * task.
     */
    ITOMScheduledThreadPoolExecutor exService = null;
    ITOMScheduledThreadPoolExecutor cleanupService = null;
    /**
     * Number of ATDETAILS rows known to this process. populateCache adds one per row and
     * configureATForPD one per registration; each deleted model subtracts one and a full delete
     * resets it to zero. Reaching MODEL_LIMIT makes registration return a limit message and
     * threshold-name lookups return an empty list.
     */
    public static int modelCount = 0;
    public static final int MODEL_LIMIT = 4000;
    /**
     * Minimum build number, compared as an integer, at which a fresh start switches AT on for CPU
     * and memory graphs.
     */
    public static int atReleaseBuild = 125452;
    /**
     * Database name captured in initialize. The history-query builders add their averaging prefix
     * only for the exact upper-case values they test.
     */
    public static String databaseType = "";

    /**
     * Runs once, through getInstance. MLConf.init points model storage at MLModels under the root
     * directory before any training can happen. The fresh-start check runs here, before
     * populateCache has filled globalDeviation, so its deviation lookups read the DB. Only
     * MLException is caught here because the fresh-start check catches its own exceptions.
     */
    private AdaptiveThresholdUtil() {
        try {
            forecastParams = new ForecastParameters().setForecast(25).setSuppressNegatives(true).setWindow(17520);    // 2 years Data
            forecastParamsForPercentageMonitors = new ForecastParameters().setForecast(25).setSuppressNegatives(true).setWindow(17520).setAsPercentage(true); //2 years
            MLConf.init(PureUtils.rootDir + File.separator + "MLModels", false, PureUtils.rootDir + File.separator + "MLModels");

            checkAndUpdateATForFreshStartCustomers();
        } catch (MLException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Must be called after getInstance and before any forecasting. initialize schedules work on
     * both executors, so they are created first. populateCache loads the caches that the threshold
     * and forecast lookups read.
     */
    public void initializeAdaptiveThresholds() {
        exService = new ITOMScheduledThreadPoolExecutor("ADAPTIVETHRESHOLD_DAILY_TASK_INVOKER", 1);
        cleanupService = new ITOMScheduledThreadPoolExecutor("ADAPTIVETHRESHOLD_CLEANUP_TASK", 1);
        populateCache();
        initialize();
    }

    /**
     * Lazy singleton: the first caller pays for the ML setup and the fresh-start DB update.
     */
    public static AdaptiveThresholdUtil getInstance() {
        if (atUtil == null) {
            atUtil = new AdaptiveThresholdUtil();
        }
        return atUtil;
    }

    private void populateCache() {
        try {
            populateGlobalDevaiation();

            // This is midnight today with the seconds zeroed; the sub-second part is kept. Rows
            // with a later LASTFORECAST_TIME were forecast today, so their forecast JSON is
            // cached. Older rows only register their model ID.
            ZonedDateTime lastRun = ZonedDateTime.now().withHour(0).withMinute(0).withSecond(0);
            long prevRun = lastRun.toInstant().toEpochMilli();
            DataObject forecastedPDsDO = AdaptiveThresholdDBUtil.getInstance().getATDetails();
            // An empty ATDETAILS leaves both caches and modelCount unchanged.
            if (forecastedPDsDO.isEmpty()) {
                return;
            }
            Iterator outputIter = forecastedPDsDO.getRows("ATDETAILS");
            while (outputIter.hasNext()) {
                Row atDetailRow = (Row) outputIter.next();
                // Every lookup in this class uses this key format. For example, poll 1201 with
                // instance Device gives "1201_Device".
                String key = (Long) atDetailRow.get("POLLID") + "_" + (String) atDetailRow.get("INSTANCE");
                String modelID = (String) atDetailRow.get("MODEL_ID");
                pdVsModel.put(key, modelID);
                long forecastedTime = (long) atDetailRow.get("LASTFORECAST_TIME");
                // Every row counts toward MODEL_LIMIT, including placeholder rows whose model has
                // not been trained yet.
                modelCount++;
                if (forecastedTime > prevRun) {
                    JSONObject forecastValues = new JSONObject((String) atDetailRow.get("FORECAST_VALUE"));
                    pdVsForecastValues.put(key, forecastValues);
                }
            }
        } catch (DataAccessException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Fills the three allowed monitor keys and replaces both deviation caches with copies from the
     * DB. These keys are the same normalized names that the lookup methods derive from poll and
     * policy names.
     */
    private void populateGlobalDevaiation() {
        allowedATMonitors.put("cpuUtilization", "webclient.vimonitor.snapshot.dial.CPUUtilization");
        allowedATMonitors.put("memoryUtilization", "webclient.vimonitor.snapshot.dial.MemoryUtilization");
        allowedATMonitors.put("responseTime", "webclient.monitor.responsetime");
        globalDeviation = AdaptiveThresholdDBUtil.getInstance().getGlobalDeviationSettings();
        globalDeviationToThresholdMap = AdaptiveThresholdDBUtil.getInstance().getGlobalDeviationToThresholdMap();
    }

    /**
     * Normalizes the name by case-insensitive substring, testing CPU first, then memory, then
     * response time; other names pass through unchanged. For example, "Win-CPUUtilization" becomes
     * "cpuUtilization". A cache miss reads the DB on every call, because the DB result is never
     * stored back into globalDeviation.
     */
    public Map getGlobalDeviationFromCacheFor(String pdName) {
        Map toRet = null;
        pdName = (pdName.toLowerCase().indexOf("cpuutilization") > -1) ? "cpuUtilization" :
                (pdName.toLowerCase().indexOf("memoryutilization") > -1) ? "memoryUtilization" : (pdName.toLowerCase().indexOf("responsetime") > -1) ? "responseTime" : pdName;
        if (globalDeviation.containsKey(pdName)) {
            toRet = (Map) globalDeviation.get(pdName);
        } else {
            toRet = AdaptiveThresholdDBUtil.getInstance().getGlobalDeviationFromDBFor(pdName);
        }
        return toRet;
    }

    /**
     * Uses the same normalization and cache-then-DB lookup as getGlobalDeviationFromCacheFor. A
     * null settings map yields false. Otherwise the map must hold a Boolean under is_at_enabled,
     * because the cast unboxes it.
     */
    public boolean isAdaptiveThresholdEnabledForMonitor(String pdName) {
        Map toRet = null;
        pdName = (pdName.toLowerCase().indexOf("cpuutilization") > -1) ? "cpuUtilization" :
                (pdName.toLowerCase().indexOf("memoryutilization") > -1) ? "memoryUtilization" : (pdName.toLowerCase().indexOf("responsetime") > -1) ? "responseTime" : pdName;
        if (globalDeviation.containsKey(pdName)) {
            toRet = (Map) globalDeviation.get(pdName);
        } else {
            toRet = AdaptiveThresholdDBUtil.getInstance().getGlobalDeviationFromDBFor(pdName);
        }

        if (toRet != null && (boolean) toRet.get("is_at_enabled")) {
            return true;
        }
        return false;
    }

    /**
     * For a "stat" poll the monitor key is responseTime whatever the policy; otherwise it comes
     * from the policy name. Each returned Properties is the object ThresholdSupport hands back,
     * with THRESHOLDNAME set to its own name property so callers can read either key.
     */
    public Set<Properties> getGlobalATThresholdSet(String policyName, String pdName) {
        Set<Properties> thresholdSet = new HashSet<>();

        String monitorName = pdName.equalsIgnoreCase("stat") ? "responseTime" : 
                (policyName.toLowerCase().indexOf("cpuutilization") != -1) ? "cpuUtilization" : 
                (policyName.toLowerCase().indexOf("memoryutilization") != -1) ? "memoryUtilization" : policyName;
        Vector<String> threshNames = getGlobalATThresholdNamesFromCacheFor(monitorName);
        ThresholdSupport thSupport = ThresholdSupport.getInstance();
        for (String threshName : threshNames) {
            Properties threshProps = thSupport.getThresholdObjectProps(threshName);
            threshProps.setProperty("THRESHOLDNAME", threshProps.getProperty("name"));
            thresholdSet.add(threshProps);
        }
        return thresholdSet;
    }

    /**
     * Resolves the device graph's name, maps CPU and memory names to their monitor key and reads
     * the threshold names. Any exception, including one caused by an unknown ID, is logged and
     * gives an empty Vector.
     */
    public Vector<String> getGlobalATThresholdNameForDeviceGraph(Long deviceGraphID) {
        Vector<String> threshNames = new Vector<>();
        try {
            String graphName = AdaptiveThresholdDBUtil.getInstance().getDeviceGraphName(deviceGraphID);
            String monitorName = (graphName.toLowerCase().indexOf("cpuutilization") != -1) ? "cpuUtilization" : 
                    (graphName.toLowerCase().indexOf("memoryutilization") != -1) ? "memoryUtilization" : graphName;

            threshNames = getGlobalATThresholdNamesFromCacheFor(monitorName);
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "[::AdaptiveThresholds::] Exception while getting threshold name for the deviceGraphID :" + deviceGraphID, e);
        }
        return threshNames;
    }

    /**
     * Same as the device-graph variant, but the name is resolved from the graph ID through
     * GraphInfoDBUtil.
     */
    public Vector<String> getGlobalATThresholdNameForGraph(Long graphID) {
        Vector<String> threshNames = new Vector<>();
        try {
            String graphName = GraphInfoDBUtil.getInstance().getGraphName(graphID);
            String monitorName = (graphName.toLowerCase().indexOf("cpuutilization") != -1) ? "cpuUtilization" : 
                    (graphName.toLowerCase().indexOf("memoryutilization") != -1) ? "memoryUtilization" : graphName;

            threshNames = getGlobalATThresholdNamesFromCacheFor(monitorName);
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "[::AdaptiveThresholds::] Exception while getting threshold name for the graphID :" + graphID, e);
        }
        return threshNames;
    }

    /**
     * Returns the ML threshold names for a monitor. The result is empty when the edition lacks the
     * feature or modelCount has reached MODEL_LIMIT. Because of that limit check, once 4000 models
     * exist, newly associated polls receive no adaptive threshold names.
     */
    public Vector getGlobalATThresholdNamesFromCacheFor(String pdName) {

        if(NmsUtil.isOPMLiteEdition || NmsUtil.isOPMStandardEdition){
            OpManagerLogger.printLog(1, "[ ::AT DEBUG:: ] AdaptiveThresholds is not supported for Standard and lite editions. Hence returning empty thresholdNames and skipping in ATDetails for " + pdName);
            return new Vector<>();
        }

        if (modelCount >= MODEL_LIMIT) {
            OpManagerLogger.printLog(1, "[ ::AT DEBUG:: ] ATDetails table limit exceeded " + MODEL_LIMIT + ". Hence returning empty thresholdNames and skipping in ATDetails for " + pdName);
            return new Vector<>();
        }

        Vector toRet = null;
        pdName = (pdName.toLowerCase().indexOf("cpuutilization") > -1) ? "cpuUtilization" :
                (pdName.toLowerCase().indexOf("memoryutilization") > -1) ? "memoryUtilization" : (pdName.toLowerCase().indexOf("responsetime") > -1) ? "responseTime" : pdName;
        OpManagerLogger.printLog(1, "[:: AdaptiveThreshold ::] monitor name finalized is :: " + pdName);
        // Looks in the cache first. On a miss the DB copy is used without being cached.
        if (globalDeviationToThresholdMap.containsKey(pdName)) {
            toRet = globalDeviationToThresholdMap.get(pdName);
        } else {
            toRet = AdaptiveThresholdDBUtil.getInstance().getGlobalATThresholdNamesFromDBFor(pdName);
        }
        if (toRet.isEmpty()) {      // Nothing mapped yet: populate the global thresholds and retry, falling back to the DB
            populateATGlobalDeviationToThresholdMap();
            toRet = globalDeviationToThresholdMap.get(pdName);
            if(toRet == null || toRet.isEmpty()){
                toRet = AdaptiveThresholdDBUtil.getInstance().getGlobalATThresholdNamesFromDBFor(pdName);
            }
        }
        return toRet;
    }

    /**
     * Runs in this order: schedule the correction task, re-forecast stale models at once, then
     * schedule the daily task for the next 00:15.
     */
    private void initialize() {
        ResultSet rs = null;
        PreparedStatement stmt = null;
        try{
        databaseType = PureServerUtils.getDatabaseName();
        ATDBCorrectionTask atTask = new ATDBCorrectionTask();
        // The correction task starts immediately and repeats every 308 minutes on its own
        // executor.
        cleanupService.scheduleAtFixedRate(atTask, 0, 308, TimeUnit.MINUTES);
        OpManagerLogger.printLog(4, "[::AdaptiveThresholds::] ::Fetching workload from DB::");
        ZonedDateTime now = ZonedDateTime.now();
        // This is today at 00:15:00. Subtracting 100 ms gives the cutoff, so a row qualifies when
        // its last forecast was before 00:14:59.9 today. Placeholder rows from configureATForPD
        // carry LASTFORECAST_TIME -1, so they always qualify while their poll is active.
        ZonedDateTime nextRun = now.withHour(0).withMinute(15).withSecond(0);
        long prevRun = nextRun.toInstant().toEpochMilli() - 100l;
        // The active flag is compared with the string "true", which is bound as the second
        // parameter.
        String query = "Select POLLID,INSTANCE,MODEL_ID,LASTFORECAST_TIME From ATDETAILS where LASTFORECAST_TIME < ? and POLLID in (Select ID from PolledData where ACTIVE =?)";
        
        stmt = ConnectionPool.getInstance().getPreparedStatement(query);
        stmt.setLong(1, prevRun);
        stmt.setString(2, "true");
        rs = stmt.executeQuery();
        // Ten worker threads with a queue bounded at 4000 entries, the same number as MODEL_LIMIT.
        ITOMThreadPoolExecutor exec = new ITOMThreadPoolExecutor("ADAPTIVETHRESHOLD_IMMEDIATE_FORECAST_TASK", 10, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(4000));
        while (rs.next()) {
            ForecastTask task = new ForecastTask(rs.getLong("POLLID"), rs.getString("INSTANCE"), rs.getLong("LASTFORECAST_TIME"), rs.getString("MODEL_ID"));
            exec.execute(task);
        }
        // Stops accepting tasks. The method does not wait for the queued forecasts before it
        // schedules the daily task.
        exec.shutdown();
        // If 00:15 has already passed today, the first daily run moves to tomorrow. At 09:00 the
        // delay is 15 h 15 min, which is 54900 s; at 00:10 it is 300 s. Later runs follow every
        // 86400 s.
        if (now.compareTo(nextRun) > 0) {
            nextRun = nextRun.plusDays(1);
        }
        Duration duration = java.time.Duration.between(now, nextRun);
        long delay = duration.getSeconds();
        OpManagerLogger.printLog(4, "[::AdaptiveThresholds::] Initial Delay is :: " + delay);
        ATDailyTask dailyTask = new ATDailyTask();
        this.exService.scheduleAtFixedRate(dailyTask, delay, TimeUnit.DAYS.toSeconds(1), TimeUnit.SECONDS);
        }catch(Exception ex){
            ex.printStackTrace();
            this.exService.shutdown();
        }finally{
         try{
            if(rs != null){ rs.close();}
            if(stmt != null){ stmt.close();}
         }catch(Exception ee) { ee.printStackTrace();}
        }
    }

    /**
     * Switches AT off globally, and acts only when systemSettingsProps already holds the enable
     * property. Without that property the result keeps isUpdationSuccess false and nothing
     * changes. When the stored value is "true", the steps are: persist the setting, update
     * in-memory flags, restore and clear per-poll thresholds, delete every model and ATDETAILS
     * row, revert device-type, graph-template and monitor-profile settings, then audit.
     */
    public Map revertGlobalAdaptiveThresholds() {
        Map<String, Object> toRet = new HashMap<>();
        toRet.put("isUpdationSuccess", Boolean.FALSE);
        OpManagerLogger.printLog(4, "[:: AdaptiveThreshold ::]   :: Going to revert Adaptive Thresholds globally");
        try {
            AdaptiveThresholdDBUtil dbUtil = AdaptiveThresholdDBUtil.getInstance();
            if (OpManagerServerUtil.systemSettingsProps.containsKey(is_ADAPTIVETHRESHOLDS_ENABLED)) {
                String previousValue = (String) OpManagerServerUtil.systemSettingsProps.get(is_ADAPTIVETHRESHOLDS_ENABLED);
                if (previousValue.equals("true")) {
                    UpdateQueryImpl updateQry = new UpdateQueryImpl("SystemSettings");
                    Criteria crit = new Criteria(new Column("SystemSettings", "PROPNAME"), is_ADAPTIVETHRESHOLDS_ENABLED, QueryConstants.EQUAL);
                    updateQry.setCriteria(crit);
                    updateQry.setUpdateColumn("PROPVAL", "disabled");
                    // The stored PROPVAL becomes "disabled" while the in-memory copy becomes
                    // "false". Both differ from "true", the only value the check above treats as
                    // enabled.
                    DataAccess.update(updateQry);
                    OpManagerServerUtil.systemSettingsProps.put(is_ADAPTIVETHRESHOLDS_ENABLED, "false");

                    globalDeviation.put("is_at_enabled", Boolean.FALSE);

                    dbUtil.revertPreviousManualThresholdIfExist(null, null, null);
                    dbUtil.revertThresholdsToFalse(null, null, null);
                    deleteAllModelsAndATDetails();
                    revertDTLevelManualThresholds();
                    revertGraphLevelManualThresholds();
                    revertMonitorProfileLevelManualThresholds();

                    auditAdaptiveThresholds(false, "");
                    OpManagerLogger.printLog(4, "[:: AdaptiveThreshold ::]   :: Successfully reverted Adaptive Thresholds globally");
                } else {
                    // Any stored value other than "true" is reported as already disabled, still
                    // with isUpdationSuccess true.
                    toRet.put("isAtAlreadyDisabled", Boolean.TRUE);
                }
                toRet.put("isUpdationSuccess", Boolean.TRUE);
                toRet.put("manualThresholds", new HashMap<>());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            toRet.put("isUpdationSuccess", Boolean.FALSE);
        }
        return toRet;
    }

    /**
     * Switches AT off for one monitor key: cpuUtilization, memoryUtilization or responseTime, as
     * held in allowedATMonitors. The previous state comes from the deviation settings. Missing or
     * empty settings count as disabled and return isAtAlreadyDisabled.
     */
    public Map revertGlobalAdaptiveThresholdsForMonitor(String selectedMonitor) {
        Map<String, Object> toRet = new HashMap<>();
        toRet.put("isUpdationSuccess", Boolean.FALSE);
        OpManagerLogger.printLog(4, "[:: AdaptiveThreshold ::]   :: Going to revert Adaptive Thresholds globally for monitor" + selectedMonitor);
        try {
            AdaptiveThresholdDBUtil dbUtil = AdaptiveThresholdDBUtil.getInstance();
            boolean previousValue = false;
            Map deviationSettings = getGlobalDeviationFromCacheFor(selectedMonitor);
            if (deviationSettings != null && !deviationSettings.isEmpty()) {
                previousValue = (boolean) deviationSettings.get("is_at_enabled");
            }
            if (previousValue) {
                UpdateQueryImpl updateQry = new UpdateQueryImpl("ATGlobalDeviation");
                // allowedATMonitors gives the NAME stored in ATGlobalDeviation for the monitor
                // key.
                Criteria crit = new Criteria(new Column("ATGlobalDeviation", "NAME"), allowedATMonitors.get(selectedMonitor), QueryConstants.EQUAL);
                updateQry.setCriteria(crit);
                updateQry.setUpdateColumn("IS_AT_ENABLED", Boolean.FALSE);
                DataAccess.update(updateQry);

                // Changes the settings map obtained above. When the monitor was cached, that map
                // is the cached entry, so later isAdaptiveThresholdEnabledForMonitor calls see
                // false without a reload.
                deviationSettings.put("is_at_enabled", Boolean.FALSE);
                // Only response time is selected by poll name ("stat"). For CPU and memory the
                // name is null and the monitor key selects the polls.
                String pdName = selectedMonitor.equalsIgnoreCase("responsetime") ? "stat" : null;
                // The associated polls are collected before the thresholds are reverted. They are
                // used afterwards to delete their models, ATDETAILS rows, backups and cache
                // entries.
                List associatedPDs = dbUtil.getAssociatedPDsForMonitor(selectedMonitor);
                dbUtil.revertPreviousManualThresholdIfExist(new ArrayList<>(), pdName, selectedMonitor);
                dbUtil.revertThresholdsToFalse(new ArrayList<>(), pdName, selectedMonitor);
                dbUtil.revertMonitorProfileThresholdsToFalse(selectedMonitor);
                OpManagerLogger.printLog(1, "[:: AdaptiveThreshold ::] Clearing the AT related entries for all polls of Monitor  :: " + selectedMonitor);
                clearATDataForRevertedPDs(associatedPDs, selectedMonitor);

                // Response time has no device-type or graph-template level reverted here; CPU and
                // memory revert both levels.
                if (!selectedMonitor.equalsIgnoreCase("responsetime")) {
                    revertDTLevelManualThresholdsForMonitor(selectedMonitor);
                    revertGraphLevelManualThresholdsForMonitor(selectedMonitor);
                }

                auditAdaptiveThresholds(false, selectedMonitor);
                OpManagerLogger.printLog(4, "[:: AdaptiveThreshold ::]   :: Successfully reverted Adaptive Thresholds globally for monitor " + selectedMonitor);
            } else {
                toRet.put("isAtAlreadyDisabled", Boolean.TRUE);
            }
            toRet.put("isUpdationSuccess", Boolean.TRUE);
            toRet.put("manualThresholds", new HashMap<>());
        } catch (Exception ex) {
            ex.printStackTrace();
            toRet.put("isUpdationSuccess", Boolean.FALSE);
        }
        return toRet;
    }

    /**
     * Restores the manual thresholds of one device-type/graph pair from the backup tables. A
     * non-numeric ID throws inside the try and returns isUpdationSuccess false. manualThresholds
     * starts from getDefaultThresholds, which always holds four message keys. The map is therefore
     * never empty and always replaces the empty map put in the already-disabled branch.
     */
    public Map revertDeviceToGraphAdaptiveThresholds(String deviceTypeID, String graphID, boolean updateDevicePackageVariable) {
        Map<String, Object> toRet = new HashMap<>();
        toRet.put("isUpdationSuccess", Boolean.FALSE);
        AdaptiveThresholdDBUtil dbUtil = AdaptiveThresholdDBUtil.getInstance();
        ThresholdSupport thSupport = ThresholdSupport.getInstance();
        List<Long> toDelPreviousThresh = new ArrayList<>();
        OpManagerLogger.printLog(4, "[:: AdaptiveThreshold ::]   :: Going to revert graph in DT " + deviceTypeID + "," + graphID + "," + updateDevicePackageVariable);
        try {
            Long dtID = Long.parseLong(deviceTypeID);
            Long grapID = Long.parseLong(graphID);
            Long deviceGraphID = null;
            Boolean previousAt = Boolean.FALSE;
            DataObject deviceGraphDO = dbUtil.getDeviceGraphID(dtID, grapID);
            if (deviceGraphDO != null && !deviceGraphDO.isEmpty()) {
                Row deviceGraphDORow = deviceGraphDO.getRow("DevicePackageToGraph");
                if (deviceGraphDORow != null) {
                    deviceGraphID = (Long) deviceGraphDORow.get("DEVICEGRAPHID");
                    previousAt = (Boolean) deviceGraphDORow.get("IS_AT_ENABLED");
                }
            }
            Map manualThresholds = getDefaultThresholds(grapID);
            // previousAt stays FALSE when no DevicePackageToGraph row is found, which leads to the
            // already-reverted branch.
            if (previousAt) {
                DataObject dObj = dbUtil.getPreviousDeviceToGraphThresholdDO(deviceGraphID);

                DataObject deviceToGraphToThresholdDO = new WritableDataObject();
                // Keeps the DTCONSECUTIVETIME of the last backup row read. All rows belong to the
                // same device graph, and this value is written back to the pair below.
                Integer failureThreshold = null;
                if (dObj != null && !dObj.isEmpty()) {
                    Iterator outputIter = dObj.getRows("ATDEVICEGRAPHTOPREVIOUSTHREHOLDMAP");
                    while (outputIter.hasNext()) {
                        Row deviceGraphToThresholdRow = (Row) outputIter.next();
                        Row previousThresholdRow = dObj.getRow("ATPREVIOUSTHRESHOLDOBJECTS", deviceGraphToThresholdRow);
                        String thresholdName = (String) previousThresholdRow.get("THRESHOLDNAME");
                        failureThreshold = (Integer) deviceGraphToThresholdRow.get("DTCONSECUTIVETIME");
                        Properties threshProps = thSupport.getThresholdObjectProps(thresholdName);
                        // A backed-up threshold that is no longer registered is rebuilt from its
                        // backup row and registered again, so the restored mapping points at an
                        // existing object.
                        if (threshProps == null) {
                            threshProps = createThresholdObjectsForPreviousThresholds(thresholdName, previousThresholdRow);
                        }
                        if ((threshProps != null) && (!threshProps.isEmpty())) {
                            addThresholdPropsForClient(threshProps, manualThresholds);
                        }
                        Row r = new Row("DeviceToGraphToThreshold");
                        r.set("DEVICEGRAPHID", deviceGraphID);
                        r.set("THRESHOLDNAME", thresholdName);
                        deviceToGraphToThresholdDO.addRow(r);
                        // Only one ID is ever collected, because every row shares deviceGraphID.
                        // The list feeds the IN delete of the backup map below.
                        if (!toDelPreviousThresh.contains(deviceGraphID)) {
                            toDelPreviousThresh.add(deviceGraphID);
                        }
                    }
                    // All existing mappings, adaptive ones included, are deleted before the
                    // restored rows are added. The pair then holds exactly the backed-up threshold
                    // names.
                    DataAccess.delete(new Criteria(new Column("DeviceToGraphToThreshold", "DEVICEGRAPHID"), deviceGraphID, QueryConstants.EQUAL));
                    if (deviceToGraphToThresholdDO != null && !deviceToGraphToThresholdDO.isEmpty()) {
                        DataAccess.add(deviceToGraphToThresholdDO);
                    }

                    UpdateQueryImpl updateQry = new UpdateQueryImpl("DevicePackageToGraph");
                    Criteria crit1 = new Criteria(new Column("DevicePackageToGraph", "DEVICETYPEID"), dtID, QueryConstants.EQUAL);
                    Criteria crit2 = new Criteria(new Column("DevicePackageToGraph", "GRAPHID"), grapID, QueryConstants.EQUAL);
                    updateQry.setCriteria(crit1.and(crit2));
                    updateQry.setUpdateColumn("DTCONSECUTIVETIME", new Long(failureThreshold));
                    DataAccess.update(updateQry);

                    // Backup rows are deleted only after the restore has been written. A failure
                    // above therefore leaves them in place.
                    if (toDelPreviousThresh != null && !toDelPreviousThresh.isEmpty()) {
                        DataAccess.delete(new Criteria(new Column("ATDEVICEGRAPHTOPREVIOUSTHREHOLDMAP", "DEVICEGRAPHID"), toDelPreviousThresh.toArray(), QueryConstants.IN));
                    }
                } else {
                    // No backup means the pair had no manual thresholds before AT, so its mappings
                    // are simply removed.
                    DataAccess.delete(new Criteria(new Column("DeviceToGraphToThreshold", "DEVICEGRAPHID"), deviceGraphID, QueryConstants.EQUAL));
                }
                // The bulk revert paths pass true, so IS_AT_ENABLED on the pair is cleared as
                // well.
                if (updateDevicePackageVariable) {
                    dbUtil.updateAdaptiveThresholdsForDevicePackageToGraph(deviceGraphID, Boolean.FALSE);
                }
                OpManagerLogger.printLog(4, "[:: AdaptiveThreshold ::]   :: Successfully reverted graph in DT " + deviceTypeID + "," + graphID + "," + updateDevicePackageVariable);
            } else {
                toRet.put("manualThresholds", new HashMap<>());
                toRet.put("isAtAlreadyDisabled", Boolean.TRUE);
                OpManagerLogger.printLog(4, "[:: AdaptiveThreshold ::]   :: Already reverted for graph in DT " + deviceTypeID + "," + graphID + "," + updateDevicePackageVariable);
            }
            if(!manualThresholds.isEmpty()){
                toRet.put("manualThresholds", manualThresholds);
            }
            toRet.put("isUpdationSuccess", Boolean.TRUE);
        } catch (Exception ex) {
            ex.printStackTrace();
            toRet.put("isUpdationSuccess", Boolean.FALSE);
        }
        return toRet;
    }

    /**
     * Graph-template counterpart of the device-type revert. It reads the graph's backup rows,
     * rebuilds missing threshold objects, replaces the THRESHOLDTEMPLATE rows with enabled
     * restored ones, then deletes the backup. Unlike the device-type path, manualThresholds starts
     * empty and is returned only when a restored threshold supplied values.
     */
    public Map revertGraphTemplateAdaptiveThresholds(String grapID) {
        Map<String, Object> toRet = new HashMap<>();
        toRet.put("isUpdationSuccess", Boolean.FALSE);
        AdaptiveThresholdDBUtil dbUtil = AdaptiveThresholdDBUtil.getInstance();
        List<Long> toDelPreviousThresh = new ArrayList<>();
        OpManagerLogger.printLog(4, "[:: AdaptiveThreshold ::]   :: Going to revert graph " + grapID);
        try {
            Long graphID = Long.parseLong(grapID);
            Boolean previousAt = dbUtil.isAtEnabledForGraph(graphID);
            Map manualThresholds = new HashMap<>();
            if (previousAt) {
                DataObject dObj = dbUtil.getPreviousGraphTemplateThresholds(graphID);
                if (dObj != null && !dObj.isEmpty()) {
                    DataObject graphTemplateThresholdDO = new WritableDataObject();
                    Integer failureThreshold = null;
                    Iterator outputIter = dObj.getRows("ATGRAPHTOPREVIOUSTHRESHOLDMAP");
                    while (outputIter.hasNext()) {
                        Row prevGraphThresholdDO = (Row) outputIter.next();
                        Row previousThresholdRow = dObj.getRow("ATPREVIOUSTHRESHOLDOBJECTS", prevGraphThresholdDO);
                        String thresholdName = (String) previousThresholdRow.get("THRESHOLDNAME");
                        // Each restored template row keeps its own failure threshold from the
                        // backup, widened to Long for the column.
                        failureThreshold = (Integer) prevGraphThresholdDO.get("FAILURETHRESHOLD");
                        Properties threshProps = ThresholdSupport.getInstance().getThresholdObjectProps(thresholdName);
                        if (threshProps == null) {
                            threshProps = createThresholdObjectsForPreviousThresholds(thresholdName, previousThresholdRow);
                        }
                        if ((threshProps != null) && (!threshProps.isEmpty())) {
                            addThresholdPropsForClient(threshProps, manualThresholds);
                        }
                        Row r = new Row("THRESHOLDTEMPLATE");
                        r.set("GRAPHID", graphID);
                        r.set("THRESHOLDNAME", thresholdName);
                        r.set("THRESHOLDENABLED", Boolean.TRUE);
                        r.set("FAILURETHRESHOLD", new Long(failureThreshold));
                        graphTemplateThresholdDO.addRow(r);
                        if (!toDelPreviousThresh.contains(graphID)) {
                            toDelPreviousThresh.add(graphID);
                        }
                    }
                    // Clearing the graph's template rows first keeps the restored rows from
                    // sitting beside the adaptive entries.
                    DataAccess.delete(new Criteria(new Column("THRESHOLDTEMPLATE", "GRAPHID"), graphID, QueryConstants.EQUAL));
                    if (graphTemplateThresholdDO != null && !graphTemplateThresholdDO.isEmpty()) {
                        DataAccess.add(graphTemplateThresholdDO);
                    }

                    if (toDelPreviousThresh != null && !toDelPreviousThresh.isEmpty()) {
                        DataAccess.delete(new Criteria(new Column("ATGRAPHTOPREVIOUSTHRESHOLDMAP", "GRAPHID"), toDelPreviousThresh.toArray(), QueryConstants.IN));
                    }
                } else {
                    // Without a backup, all of the graph's template thresholds are removed.
                    DataAccess.delete(new Criteria(new Column("THRESHOLDTEMPLATE", "GRAPHID"), graphID, QueryConstants.EQUAL));
                }
                if(!manualThresholds.isEmpty()){
                    toRet.put("manualThresholds", manualThresholds);
                }
                OpManagerLogger.printLog(4, "[:: AdaptiveThreshold ::]   :: Successfully reverted graph " + grapID);
            } else {
                toRet.put("isAtAlreadyDisabled", Boolean.TRUE);
                toRet.put("manualThresholds", new HashMap<>());
                OpManagerLogger.printLog(4, "[:: AdaptiveThreshold ::]   :: Already reverted for graph " + grapID);
            }
            toRet.put("isUpdationSuccess", Boolean.TRUE);
        } catch (Exception ex) {
            ex.printStackTrace();
            toRet.put("isUpdationSuccess", Boolean.FALSE);
        }
        return toRet;
    }

    /**
     * Reverts AT for one poll of one device. Response-time polls ("stat") are checked and resolved
     * by device and poll name, other polls by policy as well. When AT was on, the backed-up
     * thresholds are restored, the flags cleared and the poll's model, ATDETAILS row, backup and
     * cache entry deleted. The restored values are returned as manualThresholds.
     */
    public Map revertDeviceLevelAdaptiveThresholds(String moName, String graphName, String policyName) {
        Map<String, Object> toRet = new HashMap<>();
        toRet.put("isUpdationSuccess", Boolean.FALSE);
        Map<String, String> manualThresholds = new HashMap<>();
        OpManagerLogger.printLog(4, "[:: AdaptiveThreshold ::]   :: Going to revert device AT for " + moName + "," + graphName + "," + policyName);
        try {
            AdaptiveThresholdDBUtil dbUtil = AdaptiveThresholdDBUtil.getInstance();
            boolean isAtEnabled = graphName.equals("stat") ? dbUtil.isAtEnabledForStatPD(moName, graphName) : dbUtil.isAtEnabledForPD(moName, graphName, policyName);
            if (isAtEnabled) {
                List<String> moNameList = new ArrayList<>();
                moNameList.add(moName);
                manualThresholds = dbUtil.revertPreviousManualThresholdIfExist(moNameList, graphName, policyName);
                dbUtil.revertThresholdsToFalse(moNameList, graphName, policyName);
                Long pollID = 0l;
                if (graphName.equals("stat")) {
                    pollID = dbUtil.getAssociatedPDForStat(moName, graphName);
                } else {
                    pollID = dbUtil.getAssociatedPD(moName, graphName, policyName);
                }
                // The looked-up ID is unboxed into the long parameter of clearATDataForRemovedPD.
                clearATDataForRemovedPD(pollID, graphName);
            } else {
                toRet.put("isAtAlreadyDisabled", Boolean.TRUE);
            }
            toRet.put("isUpdationSuccess", Boolean.TRUE);
            toRet.put("manualThresholds", manualThresholds);
            OpManagerLogger.printLog(4, "[:: AdaptiveThreshold ::]   :: Successfully reverted device AT for " + moName + "," + graphName + "," + policyName);
        } catch (Exception ex) {
            ex.printStackTrace();
            toRet.put("isUpdationSuccess", Boolean.FALSE);
        }
        return toRet;
    }

    /**
     * Iterates every AT-enabled device-type/graph pair. revertDeviceToGraphAdaptiveThresholds
     * catches its own exceptions, so one failing pair does not stop the rest. Passing true also
     * clears each pair's IS_AT_ENABLED.
     */
    private void revertDTLevelManualThresholds() {
        try {
            DataObject atEnabledTemplate = AdaptiveThresholdDBUtil.getInstance().getATEnabledTemplate();
            if (atEnabledTemplate != null && !atEnabledTemplate.isEmpty()) {
                Iterator<Row> iter = atEnabledTemplate.getRows("DevicePackageToGraph");
                while (iter.hasNext()) {
                    Row templateRow = iter.next();
                    Long deviceTypeID = (Long) templateRow.get("DEVICETYPEID");
                    Long graphID = (Long) templateRow.get("GRAPHID");
                    OpManagerLogger.printLog(4, "[:: AdaptiveThreshold ::] Going to revert DT manual thresholds configuration alone  :: " + deviceTypeID + "\t" + graphID);
                    revertDeviceToGraphAdaptiveThresholds(String.valueOf(deviceTypeID), String.valueOf(graphID), true);
                    OpManagerLogger.printLog(4, "[:: AdaptiveThreshold ::] Successfully reverted DT manual thresholds configuration alone  :: " + deviceTypeID + "\t" + graphID);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reverts each graph template returned by getGraphEnabledTemplate. Failures inside one graph
     * are caught by the called method and the loop continues.
     */
    private void revertGraphLevelManualThresholds() {
        try {
            DataObject graphThresholdDO = AdaptiveThresholdDBUtil.getInstance().getGraphEnabledTemplate();
            if (graphThresholdDO != null && !graphThresholdDO.isEmpty()) {
                Iterator<Row> iter = graphThresholdDO.getRows("THRESHOLDTEMPLATE");
                while (iter.hasNext()) {
                    Row graphThresholdRow = iter.next();
                    Long graphID = (Long) graphThresholdRow.get("GRAPHID");
                    OpManagerLogger.printLog(4, "[:: AdaptiveThreshold ::] Going to revert graph level manual thresholds configuration alone  :: " + graphID);
                    revertGraphTemplateAdaptiveThresholds(String.valueOf(graphID));
                    OpManagerLogger.printLog(4, "[:: AdaptiveThreshold ::] Successfully reverted graph level manual thresholds configuration alone  :: " + graphID);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Joins graphs to monitor-profile monitors (GRAPHID = MONITORID) and to their threshold
     * associations, keeping associations whose INSTANCE is "ML_Threshold". Each matching
     * association is then disabled and its threshold associations deleted. An association ID may
     * appear once per matching row, which the IN lists tolerate.
     */
    private void revertMonitorProfileLevelManualThresholds() {
        List<Long> toDelPreviousThresholds = new ArrayList<>();
        try {
            SelectQuery sq = new SelectQueryImpl(new Table("GRAPHDETAILS"));
            sq.addSelectColumn(new Column("GRAPHDETAILS", "GRAPHNAME"));
            sq.addSelectColumn(new Column("GRAPHDETAILS", "GRAPHID"));
            sq.addSelectColumn(new Column("MonitorGroupToPerformanceMonitors", "ASSOCIATIONID"));
            sq.addSelectColumn(new Column("MonitorGroupToPerformanceMonitors", "MONITORID"));
            sq.addSelectColumn(new Column("MonitorGroupThresholdAssociation", "MONITORASSOCIATIONID"));
            sq.addSelectColumn(new Column("MonitorGroupThresholdAssociation", "INSTANCE"));
            sq.addJoin(new Join("GRAPHDETAILS", "MonitorGroupToPerformanceMonitors", new String[]{"GRAPHID"}, new String[]{"MONITORID"}, Join.INNER_JOIN));
            sq.addJoin(new Join("MonitorGroupToPerformanceMonitors", "MonitorGroupThresholdAssociation", new String[]{"ASSOCIATIONID"}, new String[]{"MONITORASSOCIATIONID"}, Join.INNER_JOIN));
            Criteria crit = new Criteria(new Column("MonitorGroupThresholdAssociation", "INSTANCE"), "ML_Threshold", QueryConstants.EQUAL);
            sq.setCriteria(crit);

            DataObject dObj = DataAccess.get(sq);
            if (dObj != null && !dObj.isEmpty()) {
                // Only ASSOCIATIONID is needed here; it keys both the update and the delete below.
                Iterator<Row> itr = dObj.getRows("MonitorGroupToPerformanceMonitors");
                while (itr.hasNext()) {
                    Row graphRow = itr.next();
                    toDelPreviousThresholds.add((Long) graphRow.get("ASSOCIATIONID"));
                }
            }

            UpdateQueryImpl updateQry = new UpdateQueryImpl("MonitorGroupToPerformanceMonitors");
            updateQry.setUpdateColumn("THRESHOLDENABLED", Boolean.FALSE);
            Criteria updateCriteria = new Criteria(new Column("MonitorGroupToPerformanceMonitors", "ASSOCIATIONID"), toDelPreviousThresholds.toArray(), QueryConstants.IN);
            updateQry.setCriteria(updateCriteria);
            DataAccess.update(updateQry);

            OpManagerLogger.printLog(4, "[:: AdaptiveThreshold ::] Going to revert monitor level manual thresholds configuration from monitor profiles  :: " + toDelPreviousThresholds);
            DataAccess.delete(new Criteria(new Column("MonitorGroupThresholdAssociation", "MONITORASSOCIATIONID"), toDelPreviousThresholds.toArray(), QueryConstants.IN));
            OpManagerLogger.printLog(4, "[:: AdaptiveThreshold ::] Successfully reverted monitor level manual thresholds configuration from monitor profile  :: " + toDelPreviousThresholds);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Same as revertDTLevelManualThresholds, but the templates are limited to the selected
     * monitor.
     */
    private void revertDTLevelManualThresholdsForMonitor(String selectedMonitor) {
        try {
            DataObject atEnabledTemplate = AdaptiveThresholdDBUtil.getInstance().getATEnabledTemplate(selectedMonitor);
            if (atEnabledTemplate != null && !atEnabledTemplate.isEmpty()) {
                Iterator<Row> iter = atEnabledTemplate.getRows("DevicePackageToGraph");
                while (iter.hasNext()) {
                    Row templateRow = iter.next();
                    Long deviceTypeID = (Long) templateRow.get("DEVICETYPEID");
                    Long graphID = (Long) templateRow.get("GRAPHID");
                    OpManagerLogger.printLog(4, "[:: AdaptiveThreshold ::] Going to revert DT manual thresholds configuration alone  :: " + deviceTypeID + "\t" + graphID);
                    revertDeviceToGraphAdaptiveThresholds(String.valueOf(deviceTypeID), String.valueOf(graphID), true);
                    OpManagerLogger.printLog(4, "[:: AdaptiveThreshold ::] Successfully reverted DT manual thresholds configuration alone  :: " + deviceTypeID + "\t" + graphID);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as revertGraphLevelManualThresholds, but the templates are limited to the selected
     * monitor.
     */
    private void revertGraphLevelManualThresholdsForMonitor(String selectedMonitor) {
        try {
            DataObject graphThresholdDO = AdaptiveThresholdDBUtil.getInstance().getGraphEnabledTemplate(selectedMonitor);
            if (graphThresholdDO != null && !graphThresholdDO.isEmpty()) {
                Iterator<Row> iter = graphThresholdDO.getRows("THRESHOLDTEMPLATE");
                while (iter.hasNext()) {
                    Row graphThresholdRow = iter.next();
                    Long graphID = (Long) graphThresholdRow.get("GRAPHID");
                    OpManagerLogger.printLog(4, "[:: AdaptiveThreshold ::] Going to revert graph level manual thresholds configuration alone  :: " + graphID);
                    revertGraphTemplateAdaptiveThresholds(String.valueOf(graphID));
                    OpManagerLogger.printLog(4, "[:: AdaptiveThreshold ::] Successfully reverted graph level manual thresholds configuration alone  :: " + graphID);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Flattens one threshold object into the client map. The severity number is turned into its
     * SeverityInfo name, which prefixes the Type, Val and Message keys. The first threshold added
     * also supplies the rearm keys and later ones leave them alone. A threshold without a severity
     * adds nothing.
     */
    protected void addThresholdPropsForClient(Properties threshProps, Map requiredThresholdProps) {
        try {
            String severity = threshProps.getProperty("severity");
            String kind = threshProps.getProperty("kind");
            if (severity != null) {
                severity = SeverityInfo.getInstance().getName(Integer.parseInt(severity));
                String thresholdType = threshProps.getProperty("thresholdType");
                requiredThresholdProps.put(severity + "Type", thresholdType);
                // A kind starting with "multiple" reports the allowed string as is. Otherwise the
                // value is truncated to a whole number unless the kind is "double". For example,
                // kind "long" with "85.0" gives "85", while kind "double" keeps "85.0".
                String thresholdValue = (kind != null && kind.startsWith("multiple")) ? threshProps.getProperty("allowed") : threshProps.getProperty("thresholdValue");
                if (kind != null && !(kind.startsWith("multiple")) && !kind.equals("double")) {
                    thresholdValue = ((new Double(thresholdValue)).longValue()) + "";
                }
                requiredThresholdProps.put(severity + "Val", thresholdValue);
                requiredThresholdProps.put(severity + "Message", threshProps.getProperty("message"));
                if (requiredThresholdProps.get("rearmType") == null) {
                    // The rearm type comes from APIUtil's opposite-condition lookup on the
                    // threshold type.
                    requiredThresholdProps.put("rearmType", APIUtil.getInstance().getOppSeverityCond(thresholdType));
                    requiredThresholdProps.put("rearmMessage", threshProps.getProperty("clrMessage"));
                    // Follows the same rule as the trigger value: disAllowed for multiple kinds,
                    // otherwise rearmValue, truncated unless the kind is double.
                    String rearmValue = (kind != null && kind.startsWith("multiple")) ? threshProps.getProperty("disAllowed") : threshProps.getProperty("rearmValue");
                    if (kind != null && !(kind.startsWith("multiple")) && !kind.equals("double")) {
                        rearmValue = ((new Double(rearmValue)).longValue()) + "";
                    }
                    requiredThresholdProps.put("rearmVal", rearmValue);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Rebuilds a threshold object from an ATPREVIOUSTHRESHOLDOBJECTS row and registers it under
     * its old name with is_AT_enabled "false", so later backup checks treat it as manual.
     * Properties rejects null values, so a null column throws at that key. The exception is
     * caught, and the partly filled Properties is returned unregistered; callers still use it when
     * it is non-empty.
     */
    private Properties createThresholdObjectsForPreviousThresholds(String thresholdName, Row prevThresholdRow) {
        Properties threshProps = new Properties();
        try {
            threshProps.setProperty("name", thresholdName);
            threshProps.setProperty("kind", (String) prevThresholdRow.get("KIND"));
            threshProps.setProperty("severity", ((Integer) prevThresholdRow.get("SEVERITY")).toString());
            threshProps.setProperty("triggerSeverity", ((Integer) prevThresholdRow.get("TRIGGERSEVERITY")).toString());
            threshProps.setProperty("resetSeverity", ((Integer) prevThresholdRow.get("RESETSEVERITY")).toString());
            threshProps.setProperty("thresholdType", (String) prevThresholdRow.get("THRESHOLDTYPE"));
            threshProps.setProperty("category", (String) prevThresholdRow.get("CATEGORY"));
            threshProps.setProperty("thresholdValue", ((Double) prevThresholdRow.get("THRESHOLDVALUE")).toString());
            threshProps.setProperty("rearmValue", ((Double) prevThresholdRow.get("REARMVALUE")).toString());
            threshProps.setProperty("message", (String) prevThresholdRow.get("MMESSAGE"));
            threshProps.setProperty("clrMessage", (String) prevThresholdRow.get("CLEARMESSAGE"));
            threshProps.setProperty("sendClear", (String) prevThresholdRow.get("SENDCLEAR"));
            threshProps.setProperty("allowed", (String) prevThresholdRow.get("ALLOWED"));
            threshProps.setProperty("disAllowed", (String) prevThresholdRow.get("DISALLOWED"));
            threshProps.setProperty("oid", (String) prevThresholdRow.get("OID"));
            threshProps.setProperty("oidType", (String) prevThresholdRow.get("OIDTYPE"));
            threshProps.setProperty("is_AT_enabled", "false");
            ThresholdSupport.getInstance().addThresholdObject(thresholdName, threshProps);
            OpManagerLogger.printLog(4, "[:: AdaptiveThreshold ::] Added thresholdObject for backup  :: " + thresholdName);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return threshProps;
    }

    /**
     * Enables AT on the selected devices for one monitor in three steps: back up the current
     * thresholds, overwrite the listed polls with adaptive thresholds, then register the polls in
     * ATDETAILS. The backup runs first because it fills both lists that drive the other two steps.
     * An empty list skips its step.
     */
    public void associateAndOverwriteAdaptiveThresholdsToDevices(String selectedDevices, String selectedMonitor) {
        OpManagerLogger.printLog(4, "[:: AdaptiveThreshold ::] Going to associate " + selectedMonitor + " to " + selectedDevices);
        List<String> pdKeysToOverwrite = new ArrayList<>();
        Map<Long, String> pdIDVsInstance = new HashMap<>();
        AdaptiveThresholdDBUtil dbUtil = AdaptiveThresholdDBUtil.getInstance();
        try {
            dbUtil.backupExistingThresholdsToPreviousThresholdTable(selectedDevices, selectedMonitor, pdKeysToOverwrite, pdIDVsInstance);
            if (pdKeysToOverwrite.size() > 0) {
                dbUtil.OverwriteAdaptiveThresholdsToDevices(pdKeysToOverwrite);
            }
            if (pdIDVsInstance.size() > 0) {
                dbUtil.addNewlyAssociatedPDsToATDetails(pdIDVsInstance, false);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Selects polls of the chosen devices that are not hrStorage and have THRESHOLD 'false', then
     * attaches ML thresholds. Response-time polls ("stat") get POLLTOTHRESHOLDMAP rows under
     * instance Device, while CPU and memory polls get threshold names set on their PolledData.
     * pdIDVsInstance is filled for the caller (Device for stat, otherwise the poll name), and IDs
     * already present are not overwritten.
     */
    public void associateAdaptiveThresholdsToDevices(String selectedDevices, String selectedMonitor, Map<Long, String> pdIDVsInstance) {
        OpManagerLogger.printLog(4, "[::AdaptiveThreshold::]::going to associate " + selectedDevices + "\tfor " + selectedMonitor);
        ResultSet rs = null;
        PreparedStatement ps = null;
        try {
            StringBuilder query = new StringBuilder();
            query.append("SELECT NAME,ID,AGENT,POLICYNAME,OID from PolledData where (NAME NOT LIKE 'hrStorage%') AND (THRESHOLD='false')");
            // The order matters: the monitor filter wraps the base query as temp1 and the device
            // filter wraps that result as temp2. The device IN list therefore also applies to rows
            // added by the response-time UNION.
            query = filterQueryForSelectedMonitor(query, selectedMonitor);
            query = filterQueryForSelectedDevice(query, selectedDevices);

            ps = ConnectionPool.getInstance().getPreparedStatement(query.toString());
            rs = ps.executeQuery();
            DataObject dObj = new WritableDataObject();
            PollAPI pollAPI = (PollAPI) NmsUtil.getAPI("PollAPI");
            while (rs.next()) {
                String pdName = rs.getString(1);
                Long pdID = rs.getLong(2);
                String agent = rs.getString(3);
                String oid = rs.getString(5);
                // The PollAPI key is name, tab, trimmed agent, tab, OID. For example, name "stat",
                // agent " r1 " and OID "x" give "stat\tr1\tx".
                String key = pdName + "\t" + agent.trim() + "\t" + oid;
                PolledData pd = null;
                if (pollAPI != null) {
                    pd = pollAPI.getPolledData(key);
                }
                if (!pdIDVsInstance.containsKey(pdID)) {
                    pdIDVsInstance.put(pdID, pdName.equals("stat") ? "Device" : pdName);
                }
                // Map rows are queued even when PollAPI does not find the poll. All of them are
                // written in one add after the loop.
                if (pdName.equals("stat")) {
                    Vector<String> thresholdNames = getGlobalATThresholdNamesFromCacheFor("responseTime");
                    for (String thresholdName : thresholdNames) {
                        ThresholdSupport.getInstance().addPoll2ThresholdMapEntry(dObj, pdID, "Device", thresholdName, 1);
                    }
                    if (pd != null) {
                        pd.setFailureCount(0);
                        pd.setThreshold(true);
                        pollAPI.modifyPoll(pd, true);
                        // A stat poll that was found is saved here and skips the policy checks.
                        // One that was not found falls through to them.
                        continue;
                    }
                }
                String policyname = rs.getString(4);
                // This policy test is case-sensitive, unlike the lower-cased tests elsewhere. A
                // matched poll has its failure count reset and its threshold flag set before the
                // new names are applied.
                if (policyname.indexOf("CPUUtilization") != -1) {
                    if (pd != null) {
                        pd.setFailureCount(0);
                        pd.setThreshold(true);
                        pd.setThresholdNames(getGlobalATThresholdNamesFromCacheFor("cpuUtilization"));
                    }
                } else if (policyname.indexOf("MemoryUtilization") != -1) {
                    if (pd != null) {
                        pd.setFailureCount(0);
                        pd.setThreshold(true);
                        pd.setThresholdNames(getGlobalATThresholdNamesFromCacheFor("memoryUtilization"));
                    }
                }
                // Every poll that was found is saved, including ones whose policy matched neither
                // branch.
                if (pd != null) {
                    pollAPI.modifyPoll(pd, true);
                }
            }
            if (dObj != null && !dObj.isEmpty()) {
                DataAccess.add(dObj);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (ps != null) {
                    ps.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Joins the device names with commas; for example, r1 and r2 give "r1,r2". Response-time
     * thresholds are associated only when that monitor is AT-enabled. The collected polls are then
     * registered through the three-argument addNewlyAssociatedPDsToATDetails.
     */
    public void associateAdaptiveThresholdForStatPD(Vector devices) {
        if (isAdaptiveThresholdEnabledForMonitor("responseTime")) {
            Map<Long, String> pdKeys = new HashMap<>();
            String selDevices = "";
            for (int j = 0; j < devices.size(); j++) {
                if (j == 0) {
                    selDevices = ((OpManagerObject) devices.elementAt(j)).getName();
                } else {
                    selDevices = selDevices + "," + ((OpManagerObject) devices.elementAt(j)).getName();
                }
            }
            associateAdaptiveThresholdsToDevices(selDevices, "responseTime", pdKeys);
            if (pdKeys.size() > 0) {
                AdaptiveThresholdDBUtil.getInstance().addNewlyAssociatedPDsToATDetails(pdKeys, true, true);
            }
        }
    }

    /**
     * Compares the new attention, trouble and critical values with the previous row and stages
     * changes to ATGlobalDeviationToThresholdMap. New mappings go to writableDObj, changed
     * mappings are updated in readDObj, and names of removed severities go to toDelThresholds; the
     * caller persists and deletes. The mapping for a severity is found by monitor ID plus a
     * threshold name ending in that severity number.
     */
    protected void checkAndCreateThresholdObjects(Row monitorRow, DataObject writableDObj, DataObject readDObj, Double attentionVal, Double troubleVal, Double criticalVal,
            String threshType, Boolean is_AT_enabled, String monitorName, List<String> toDelThresholds, Set<String> deviationChangedMonitors) {
        try {
            Double prevAttentionVal = (Double) monitorRow.get("ATTENTION");
            Double prevTroubleVal = (Double) monitorRow.get("TROUBLE");
            Double prevCriticalVal = (Double) monitorRow.get("CRITICAL");
            String prevThreshType = (String) monitorRow.get("THRESHOLDTYPE");
            String alertMessage = (String) monitorRow.get("THRESHOLD_MESSAGE");
            Long monitorID = (Long) getGlobalDeviationFromCacheFor(monitorName).get("id");

            Criteria idCrit = new Criteria(new Column("ATGlobalDeviationToThresholdMap", "ID"), monitorID, QueryConstants.EQUAL);

            // A changed threshold type rewrites every severity that still has a value, so that
            // each object carries the new type. This branch does not add the monitor to
            // deviationChangedMonitors.
            if (!prevThreshType.equals(threshType)) {
                if (attentionVal != null && !(attentionVal.equals(0))) {
                    int sev = SeverityInfo.getInstance().getValue("attention");
                    String threshName = createThresholdObject(sev, attentionVal, NmsUtil.GetString(alertMessage), threshType);
                    Criteria sevCrit = new Criteria(new Column("ATGlobalDeviationToThresholdMap", "THRESHOLDNAME"), "*" + sev, QueryConstants.LIKE);
                    Row existingRow = readDObj.getRow("ATGlobalDeviationToThresholdMap", idCrit.and(sevCrit));
                    if (existingRow == null) {
                        Row newRow = new Row("ATGlobalDeviationToThresholdMap");
                        newRow.set("ID", monitorID);
                        newRow.set("THRESHOLDNAME", threshName);
                        writableDObj.addRow(newRow);
                    } else {
                        existingRow.set("THRESHOLDNAME", threshName);
                        readDObj.updateRow(existingRow);
                    }
                } else if (attentionVal == null && prevAttentionVal != null) {
                    int sev = SeverityInfo.getInstance().getValue("attention");
                    Criteria sevCrit = new Criteria(new Column("ATGlobalDeviationToThresholdMap", "THRESHOLDNAME"), "*" + sev, QueryConstants.LIKE);
                    Row existingRow = readDObj.getRow("ATGlobalDeviationToThresholdMap", idCrit.and(sevCrit));
                    if (existingRow != null) {
                        String existingThresholdName = (String) existingRow.get("THRESHOLDNAME");
                        toDelThresholds.add(existingThresholdName);
                    }
                }
                if (troubleVal != null && !(troubleVal.equals(0))) {
                    int sev = SeverityInfo.getInstance().getValue("trouble");
                    String threshName = createThresholdObject(sev, troubleVal, NmsUtil.GetString(alertMessage), threshType);
                    Criteria sevCrit = new Criteria(new Column("ATGlobalDeviationToThresholdMap", "THRESHOLDNAME"), "*" + sev, QueryConstants.LIKE);
                    Row existingRow = readDObj.getRow("ATGlobalDeviationToThresholdMap", idCrit.and(sevCrit));
                    if (existingRow == null) {
                        Row newRow = new Row("ATGlobalDeviationToThresholdMap");
                        newRow.set("ID", monitorID);
                        newRow.set("THRESHOLDNAME", threshName);
                        writableDObj.addRow(newRow);
                    } else {
                        existingRow.set("THRESHOLDNAME", threshName);
                        readDObj.updateRow(existingRow);
                    }
                } else if (troubleVal == null && prevTroubleVal != null) {
                    int sev = SeverityInfo.getInstance().getValue("trouble");
                    Criteria sevCrit = new Criteria(new Column("ATGlobalDeviationToThresholdMap", "THRESHOLDNAME"), "*" + sev, QueryConstants.LIKE);
                    Row existingRow = readDObj.getRow("ATGlobalDeviationToThresholdMap", idCrit.and(sevCrit));
                    if (existingRow != null) {
                        String existingThresholdName = (String) existingRow.get("THRESHOLDNAME");
                        toDelThresholds.add(existingThresholdName);
                    }
                }
                if (criticalVal != null && !(criticalVal.equals(0))) {
                    int sev = SeverityInfo.getInstance().getValue("critical");
                    String threshName = createThresholdObject(sev, criticalVal, NmsUtil.GetString(alertMessage), threshType);
                    Criteria sevCrit = new Criteria(new Column("ATGlobalDeviationToThresholdMap", "THRESHOLDNAME"), "*" + sev, QueryConstants.LIKE);
                    Row existingRow = readDObj.getRow("ATGlobalDeviationToThresholdMap", idCrit.and(sevCrit));
                    if (existingRow == null) {
                        Row newRow = new Row("ATGlobalDeviationToThresholdMap");
                        newRow.set("ID", monitorID);
                        newRow.set("THRESHOLDNAME", threshName);
                        writableDObj.addRow(newRow);
                    } else {
                        existingRow.set("THRESHOLDNAME", threshName);
                        readDObj.updateRow(existingRow);
                    }
                } else if (criticalVal == null && prevCriticalVal != null) {
                    int sev = SeverityInfo.getInstance().getValue("critical");
                    Criteria sevCrit = new Criteria(new Column("ATGlobalDeviationToThresholdMap", "THRESHOLDNAME"), "*" + sev, QueryConstants.LIKE);
                    Row existingRow = readDObj.getRow("ATGlobalDeviationToThresholdMap", idCrit.and(sevCrit));
                    if (existingRow != null) {
                        String existingThresholdName = (String) existingRow.get("THRESHOLDNAME");
                        toDelThresholds.add(existingThresholdName);
                    }
                }
            } else {
                // Threshold type unchanged: only severities whose value changed are updated and recorded as deviation changes
                if (attentionVal != null && !(attentionVal.equals(0))) {
                    // Example with type max: previous values 70/80/90 and new values 70/85/null.
                    // Attention is left unchanged. A new trouble object replaces the name in the
                    // existing mapping. The old critical name is queued for deletion, and the
                    // monitor is recorded as deviation-changed.
                    if ((prevAttentionVal != null && !prevAttentionVal.equals(attentionVal)) || (prevAttentionVal == null)) {
                        int sev = SeverityInfo.getInstance().getValue("attention");
                        String threshName = createThresholdObject(sev, attentionVal, NmsUtil.GetString(alertMessage), threshType);
                        Criteria sevCrit = new Criteria(new Column("ATGlobalDeviationToThresholdMap", "THRESHOLDNAME"), "*" + sev, QueryConstants.LIKE);
                        Row existingRow = readDObj.getRow("ATGlobalDeviationToThresholdMap", idCrit.and(sevCrit));
                        deviationChangedMonitors.add(monitorName);
                        if (existingRow == null) {
                            Row newRow = new Row("ATGlobalDeviationToThresholdMap");
                            newRow.set("ID", monitorID);
                            newRow.set("THRESHOLDNAME", threshName);
                            writableDObj.addRow(newRow);
                        } else {
                            existingRow.set("THRESHOLDNAME", threshName);
                            readDObj.updateRow(existingRow);
                        }
                    }
                } else if (attentionVal == null && prevAttentionVal != null) {
                    int sev = SeverityInfo.getInstance().getValue("attention");
                    Criteria sevCrit = new Criteria(new Column("ATGlobalDeviationToThresholdMap", "THRESHOLDNAME"), "*" + sev, QueryConstants.LIKE);
                    Row existingRow = readDObj.getRow("ATGlobalDeviationToThresholdMap", idCrit.and(sevCrit));
                    deviationChangedMonitors.add(monitorName);
                    if (existingRow != null) {
                        String existingThresholdName = (String) existingRow.get("THRESHOLDNAME");
                        toDelThresholds.add(existingThresholdName);
                    }
                }
                if (troubleVal != null && !(troubleVal.equals(0))) {
                    if ((prevTroubleVal != null && !prevTroubleVal.equals(troubleVal)) || (prevTroubleVal == null)) {
                        int sev = SeverityInfo.getInstance().getValue("trouble");
                        String threshName = createThresholdObject(sev, troubleVal, NmsUtil.GetString(alertMessage), threshType);
                        Criteria sevCrit = new Criteria(new Column("ATGlobalDeviationToThresholdMap", "THRESHOLDNAME"), "*" + sev, QueryConstants.LIKE);
                        Row existingRow = readDObj.getRow("ATGlobalDeviationToThresholdMap", idCrit.and(sevCrit));
                        deviationChangedMonitors.add(monitorName);
                        if (existingRow == null) {
                            Row newRow = new Row("ATGlobalDeviationToThresholdMap");
                            newRow.set("ID", monitorID);
                            newRow.set("THRESHOLDNAME", threshName);
                            writableDObj.addRow(newRow);
                        } else {
                            existingRow.set("THRESHOLDNAME", threshName);
                            readDObj.updateRow(existingRow);
                        }
                    }
                } else if (troubleVal == null && prevTroubleVal != null) {
                    int sev = SeverityInfo.getInstance().getValue("trouble");
                    Criteria sevCrit = new Criteria(new Column("ATGlobalDeviationToThresholdMap", "THRESHOLDNAME"), "*" + sev, QueryConstants.LIKE);
                    Row existingRow = readDObj.getRow("ATGlobalDeviationToThresholdMap", idCrit.and(sevCrit));
                    deviationChangedMonitors.add(monitorName);
                    if (existingRow != null) {
                        String existingThresholdName = (String) existingRow.get("THRESHOLDNAME");
                        toDelThresholds.add(existingThresholdName);
                    }
                }
                if (criticalVal != null && !(criticalVal.equals(0))) {
                    if ((prevCriticalVal != null && !prevCriticalVal.equals(criticalVal)) || (prevCriticalVal == null)) {
                        int sev = SeverityInfo.getInstance().getValue("critical");
                        String threshName = createThresholdObject(sev, criticalVal, NmsUtil.GetString(alertMessage), threshType);
                        Criteria sevCrit = new Criteria(new Column("ATGlobalDeviationToThresholdMap", "THRESHOLDNAME"), "*" + sev, QueryConstants.LIKE);
                        Row existingRow = readDObj.getRow("ATGlobalDeviationToThresholdMap", idCrit.and(sevCrit));
                        deviationChangedMonitors.add(monitorName);
                        if (existingRow == null) {
                            Row newRow = new Row("ATGlobalDeviationToThresholdMap");
                            newRow.set("ID", monitorID);
                            newRow.set("THRESHOLDNAME", threshName);
                            writableDObj.addRow(newRow);
                        } else {
                            existingRow.set("THRESHOLDNAME", threshName);
                            readDObj.updateRow(existingRow);
                        }
                    }
                } else if (criticalVal == null && prevCriticalVal != null) {
                    int sev = SeverityInfo.getInstance().getValue("critical");
                    Criteria sevCrit = new Criteria(new Column("ATGlobalDeviationToThresholdMap", "THRESHOLDNAME"), "*" + sev, QueryConstants.LIKE);
                    Row existingRow = readDObj.getRow("ATGlobalDeviationToThresholdMap", idCrit.and(sevCrit));
                    deviationChangedMonitors.add(monitorName);
                    if (existingRow != null) {
                        String existingThresholdName = (String) existingRow.get("THRESHOLDNAME");
                        toDelThresholds.add(existingThresholdName);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Registers a new ML_Threshold object of kind double with is_AT_enabled "true". It returns the
     * name ThresholdSupport assigns for the severity. A null message falls back to the localized
     * default. On any exception the empty name is returned, which
     * populateATGlobalDeviationToThresholdMap skips.
     */
    protected String createThresholdObject(int severity, Double threshVal, String alertMessage, String thresholdType) {
        String name = "";
        try {
            Properties thresProps = new Properties();
            thresProps.setProperty("severity", severity + "");
            thresProps.setProperty("message", alertMessage != null ? alertMessage : NmsUtil.GetString("webclient.alarmmessage.atthreshold.utilalarmmsg"));
            thresProps.setProperty("thresholdValue", threshVal + "");
            thresProps.setProperty("thresholdType", thresholdType);
            thresProps.setProperty("clrMessage", NmsUtil.GetString("webclient.alarmmessage.atthreshold.clearalarmmsg"));
            thresProps.setProperty("triggerSeverity", "-1");
            thresProps.setProperty("resetSeverity", "5");
            thresProps.setProperty("category", "ML_Threshold");
            thresProps.setProperty("kind", "double");
            thresProps.setProperty("is_AT_enabled", "true");

            ThresholdSupport thSupport = ThresholdSupport.getInstance();
            name = thSupport.getThresholdName(severity);
            thresProps.setProperty("name", name);
            thSupport.addThresholdObject(name, thresProps);
            OpManagerLogger.printLog(1, "[::AdaptiveThreshold::]::created a new ML_Threshold " + name);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return name;
    }

    /**
     * Checks the order of the supplied levels: for max each higher severity must be strictly
     * greater, for min strictly smaller; with two values only those two are compared. Max 70/80/90
     * passes, max 70/70/90 fails, and min 90/null/70 passes. A single non-null value always
     * passes, no values fail, and any other type with two or more values fails.
     */
    protected boolean validateThresholdValues(Double attention, Double trouble, Double critical, String thresholdType) {
        if (attention != null && trouble != null && critical != null) {
            if (thresholdType.equals("max") && (Double.compare(attention, trouble) < 0) && (Double.compare(trouble, critical) < 0)) {
                return true;
            } else if (thresholdType.equals("min") && (Double.compare(attention, trouble) > 0) && (Double.compare(trouble, critical) > 0)) {
                return true;
            } else {
                return false;
            }
        } else if (attention != null && trouble != null && critical == null) {
            if (thresholdType.equals("max") && (Double.compare(attention, trouble) < 0) || thresholdType.equals("min") && (Double.compare(attention, trouble) > 0)) {
                return true;
            }
            return false;
        } else if (attention == null && trouble != null && critical != null) {
            if (thresholdType.equals("max") && (Double.compare(trouble, critical) < 0) || thresholdType.equals("min") && (Double.compare(trouble, critical) > 0)) {
                return true;
            }
            return false;
        } else if (attention != null && trouble == null && critical != null) {
            if (thresholdType.equals("max") && (Double.compare(attention, critical) < 0) || thresholdType.equals("min") && (Double.compare(attention, critical) > 0)) {
                return true;
            }
            return false;
        } else if (attention == null && trouble == null && critical == null) {
            return false;
        }
        return true;
    }

    /**
     * Splits managed devices into those with at least one AT-enabled threshold (selectedDevices)
     * and the rest (remainingDevices), each mapping device name to display name. A device moves to
     * selected as soon as one of its rows is enabled; rows r1/false then r1/true leave r1 only in
     * selected. getBoolean returns false for SQL NULL, so a poll without a matching threshold
     * object counts as not enabled.
     */
    public Map listAllATDevices(String selectedMonitor) {
        Map<String, Map> toRet = new HashMap<>();
        ResultSet rs = null;
        PreparedStatement ps = null;
        try {
            StringBuilder query = new StringBuilder();
            getGeneralListQuery(query);
            if (selectedMonitor != null && !selectedMonitor.equals("")) {
                query = filterQueryWithSelectedMonitors(query, selectedMonitor);
            }
            query = joinWithManagedObject(query);
            Map<String, String> atTrueMap = new HashMap<>();
            Map<String, String> atFalseMap = new HashMap<>();

            ps = ConnectionPool.getInstance().getPreparedStatement(query.toString());
            rs = ps.executeQuery();

            while (rs.next()) {
                String displayname = rs.getString(1);
                String moName = rs.getString(2);
                Boolean is_at_enabled = rs.getBoolean(3);
                if (is_at_enabled != null && is_at_enabled) {
                    if (atFalseMap.containsKey(moName)) {
                        atFalseMap.remove(moName);
                    }
                    if (!atTrueMap.containsKey(moName)) {
                        atTrueMap.put(moName, displayname);
                    }
                } else if (!atFalseMap.containsKey(moName) && !atTrueMap.containsKey(moName)) {
                    atFalseMap.put(moName, displayname);
                }
            }
            toRet.put("selectedDevices", atTrueMap);
            toRet.put("remainingDevices", atFalseMap);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (ps != null) {
                    ps.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return toRet;
    }

    /**
     * Same listing, limited to devices in any logical group, category or group-table entry,
     * depending on whether filter1 contains group, iv or bv. Other values list all devices.
     */
    public Map listAllATDevicesForFilter1(String filter1, String selectedMonitor) {
        Map<String, Map> toRet = new HashMap<>();
        ResultSet rs = null;
        PreparedStatement ps = null;
        try {
            StringBuilder query = new StringBuilder();
            getGeneralListQuery(query);
            filterQueryforALLAgent(query, filter1);
            if (selectedMonitor != null && !selectedMonitor.equals("")) {
                query = filterQueryWithSelectedMonitors(query, selectedMonitor);
            }
            query = joinWithManagedObject(query);
            Map<String, String> atTrueMap = new HashMap<>();
            Map<String, String> atFalseMap = new HashMap<>();

            ps = ConnectionPool.getInstance().getPreparedStatement(query.toString());
            rs = ps.executeQuery();

            while (rs.next()) {
                String displayname = rs.getString(1);
                String moName = rs.getString(2);
                Boolean is_at_enabled = rs.getBoolean(3);
                if (is_at_enabled != null && is_at_enabled) {
                    if (atFalseMap.containsKey(moName)) {
                        atFalseMap.remove(moName);
                    }
                    if (!atTrueMap.containsKey(moName)) {
                        atTrueMap.put(moName, displayname);
                    }
                } else if (!atFalseMap.containsKey(moName) && !atTrueMap.containsKey(moName)) {
                    atFalseMap.put(moName, displayname);
                }
            }
            toRet.put("selectedDevices", atTrueMap);
            toRet.put("remainingDevices", atFalseMap);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (ps != null) {
                    ps.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return toRet;
    }

    /**
     * Same listing for one group, category or group-table owner, given as "group_<id>", "iv_<id>"
     * or "bv_<id>".
     */
    public Map listAllATDevicesForFilter2(String filter2, String selectedMonitor) {
        Map<String, Map> toRet = new HashMap<>();
        ResultSet rs = null;
        PreparedStatement ps = null;
        try {
            StringBuilder query = new StringBuilder();
            getGeneralListQuery(query);
            filterQueryWithAgent(query, filter2);
            if (selectedMonitor != null && !selectedMonitor.equals("")) {
                query = filterQueryWithSelectedMonitors(query, selectedMonitor);
            }
            query = joinWithManagedObject(query);

            ps = ConnectionPool.getInstance().getPreparedStatement(query.toString());
            // The ID after the prefix fills the single placeholder added by filterQueryWithAgent;
            // "group_12" gives 12 and "iv_5" gives 5. Without one of these prefixes no placeholder
            // exists and none is set.
            if (filter2.indexOf("group_") != -1) {      // Logical groups
                int groupID = Integer.parseInt(filter2.substring(6));
                ps.setInt(1, groupID);
            } else if ((filter2.indexOf("iv_") != -1) || (filter2.indexOf("bv_") != -1)) {
                int id = Integer.parseInt(filter2.substring(3));
                ps.setInt(1, id);
            }
            rs = ps.executeQuery();

            Map<String, String> atTrueMap = new HashMap<>();
            Map<String, String> atFalseMap = new HashMap<>();

            while (rs.next()) {
                String displayname = rs.getString(1);
                String moName = rs.getString(2);
                Boolean is_at_enabled = rs.getBoolean(3);
                if (is_at_enabled != null && is_at_enabled) {
                    if (atFalseMap.containsKey(moName)) {
                        atFalseMap.remove(moName);
                    }
                    if (!atTrueMap.containsKey(moName)) {
                        atTrueMap.put(moName, displayname);
                    }
                } else if (!atFalseMap.containsKey(moName) && !atTrueMap.containsKey(moName)) {
                    atFalseMap.put(moName, displayname);
                }
            }
            toRet.put("selectedDevices", atTrueMap);
            toRet.put("remainingDevices", atFalseMap);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (ps != null) {
                    ps.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return toRet;
    }

    /**
     * Wraps the query as temp2 and keeps rows whose AGENT is among the comma-separated names.
     * Single quotes are doubled so each name stays one SQL literal; "a,b'c" becomes
     * IN('a','b''c').
     */
    private StringBuilder filterQueryForSelectedDevice(StringBuilder query, String selectedDevices) {
        StringBuilder newQuery = new StringBuilder();
        newQuery.append("SELECT * FROM (");
        newQuery.append(query);
        newQuery.append(") as temp2 ");

        newQuery.append("WHERE temp2.AGENT IN(");
        if (!selectedDevices.equals("")) {
            int count = 0;
            String[] monameArray = selectedDevices.split(",");
            for (String moName : monameArray) {
                count++;
                newQuery.append("'");
                newQuery.append(moName.replace("'", "''"));
                newQuery.append("'");
                if (count != monameArray.length) {
                    newQuery.append(",");
                }
            }
        }
        newQuery.append(")");
        return newQuery;
    }

    /**
     * For responseTime, limits the base query to stat polls and uses a UNION to add every stat
     * poll without a Device row in POLLTOTHRESHOLDMAP, whatever its THRESHOLD flag. For CPU or
     * memory, it keeps rows whose policy name contains the monitor text. The substring tests run
     * in that order, so any selectedMonitor containing one of the keys is handled.
     */
    private StringBuilder filterQueryForSelectedMonitor(StringBuilder query, String selectedMonitor) {
        if (selectedMonitor.indexOf("responseTime") != -1) {
            query.append(" AND NAME='stat'");
        }
        StringBuilder newQuery = new StringBuilder();
        newQuery.append("SELECT * FROM (");
        newQuery.append(query);
        newQuery.append(") as temp1 ");

        if (selectedMonitor.indexOf("responseTime") != -1) {
            newQuery.append("UNION SELECT NAME,ID,AGENT,POLICYNAME,OID from PolledData WHERE NAME='stat' and ID NOT IN (SELECT POLLID FROM POLLTOTHRESHOLDMAP WHERE INSTANCE IN ('Device'))");
        } else if (selectedMonitor.indexOf("cpuUtilization") != -1) {
            newQuery.append("WHERE temp1.POLICYNAME like '%CPUUtilization%'");
        } else if (selectedMonitor.indexOf("memoryUtilization") != -1) {
            newQuery.append("WHERE temp1.POLICYNAME like '%MemoryUtilization%'");
        }
        return newQuery;
    }

    /**
     * Produces one row per poll and threshold name, together with the threshold's IS_AT_ENABLED,
     * under the alias temp. The comma-separated THRESHOLDLIST is split per database ("t1,t2" gives
     * two rows): MSSQL uses an XML cast with CROSS APPLY, PostgreSQL uses regexp_split_to_table.
     * Stat polls are added through POLLTOTHRESHOLDMAP with the map's INSTANCE in POLICYNAME, which
     * is why the response-time filter tests POLICYNAME for NULL or Device.
     */
    protected void getGeneralListQuery(StringBuilder query) {
        query.append("SELECT * FROM (SELECT pd.ID,POLICYNAME,AGENT,THRESHOLDNAME,IS_AT_ENABLED FROM (");
        String dbType = PureServerUtils.getDatabaseName();
        if (dbType.equalsIgnoreCase("mssql")) {
            query.append("SELECT ID,NAME,AGENT,POLICYNAME,THRESHOLDNAME FROM (SELECT ID,NAME,AGENT,POLICYNAME,thresholdlist.value('.', 'VARCHAR(30)') AS THRESHOLDNAME FROM (SELECT ID,NAME,AGENT,POLICYNAME,CAST ('<M>' + REPLACE(THRESHOLDLIST, ',', '</M><M>') + '</M>' AS XML) AS xmlString FROM  PolledData) AS pd CROSS APPLY xmlString.nodes ('/M') AS temptable(thresholdlist)) AS mssqlpdquery");
        } else if (dbType.equalsIgnoreCase("postgresql")) {
            query.append("SELECT ID,NAME,AGENT,POLICYNAME,regexp_split_to_table(thresholdlist, E',') as THRESHOLDNAME FROM PolledData");
        }
        query.append(") as pd LEFT JOIN ThresholdObjects t on pd.THRESHOLDNAME=t.NAME WHERE pd.NAME NOT LIKE '%hrStorage%'");
        query.append(" UNION SELECT ID,ptmap.INSTANCE as POLICYNAME,AGENT,t.NAME as THRESHOLDNAME,IS_AT_ENABLED FROM PolledData pd LEFT JOIN POLLTOTHRESHOLDMAP ptmap on pd.ID=ptmap.POLLID LEFT JOIN ThresholdObjects t on ptmap.THRESHOLDNAME=t.NAME WHERE pd.NAME='stat' ) as temp ");
    }

    /**
     * Wraps the list query as temp1 and keeps rows for the monitor. CPU and memory match on policy
     * name. Response time matches a NULL POLICYNAME (a stat poll with no map row) or Device.
     */
    protected StringBuilder filterQueryWithSelectedMonitors(StringBuilder query, String selectedMonitor) {
        StringBuilder newQuery = new StringBuilder();
        newQuery.append("SELECT * FROM (");
        newQuery.append(query.toString());
        newQuery.append(") as temp1 ");

        if (selectedMonitor.indexOf("cpuUtilization") != -1) {
            newQuery.append(" WHERE ( ");
            newQuery.append("temp1.POLICYNAME LIKE '%CPUUtilization%'");
            newQuery.append(" ) ");
        } else if (selectedMonitor.indexOf("memoryUtilization") != -1) {
            newQuery.append(" WHERE ( ");
            newQuery.append("temp1.POLICYNAME LIKE '%MemoryUtilization%'");
            newQuery.append(" ) ");
        } else if (selectedMonitor.indexOf("responseTime") != -1) {
            newQuery.append(" WHERE ( ");
            newQuery.append("temp1.POLICYNAME IS NULL OR temp1.POLICYNAME LIKE 'Device'");
            newQuery.append(" ) ");
        }
        return newQuery;
    }

    /**
     * Appends a parameterized agent filter right after the alias temp for group_, iv_ or bv_
     * values. It adds exactly one ?, which listAllATDevicesForFilter2 binds. Because it extends
     * the temp query directly, it must run before any wrapping filter.
     */
    private void filterQueryWithAgent(StringBuilder query, String filter2) {
        if ((filter2.indexOf("group_") == -1) && (filter2.indexOf("iv_") == -1) && (filter2.indexOf("bv_") == -1)) {
            return;
        }
        query.append(" WHERE ( ");
        query.append(" temp.AGENT IN");
        if (filter2.indexOf("group_") != -1) {
            query.append(" (SELECT NAME FROM ManagedObject WHERE MOID in ( SELECT MOID FROM LOGICALGROUPTODEVICE WHERE GROUPID=(SELECT GROUPID FROM LOGICALGROUP WHERE GROUPID = ? )) )");
        } else if (filter2.indexOf("iv_") != -1) {
            query.append(" (SELECT NAME FROM OpManagerObject WHERE CATEGORY=(SELECT CATEGORYNAME FROM CategoryDefinition WHERE CATEGORYID = ? ) )");
        } else if (filter2.indexOf("bv_") != -1) {
            query.append(" (SELECT MEMBERNAME FROM GroupTable WHERE NAME=( SELECT NAME FROM ManagedObject WHERE MOID = ? ) )");
        }
        query.append(" )");
    }

    /**
     * Parameterless counterpart for filter1. The substrings group, iv or bv select devices in any
     * logical group, of any category, or any group-table member.
     */
    private void filterQueryforALLAgent(StringBuilder query, String filter1) {
        if ((filter1.indexOf("group") == -1) && (filter1.indexOf("iv") == -1) && (filter1.indexOf("bv") == -1)) {
            return;
        }
        query.append(" WHERE ( ");
        query.append(" temp.AGENT IN");
        if (filter1.indexOf("group") != -1) {
            query.append(" ( SELECT NAME FROM ManagedObject WHERE MOID IN ( SELECT MOID FROM LOGICALGROUPTODEVICE ) ) ");
        } else if (filter1.indexOf("iv") != -1) {
            query.append(" ( SELECT NAME FROM OpManagerObject WHERE CATEGORY IN (SELECT CATEGORYNAME FROM CategoryDefinition ) ) ");
        } else if (filter1.indexOf("bv") != -1) {
            query.append(" ( SELECT MEMBERNAME FROM GroupTable ) ");
        }
        query.append(") ");
    }

    /**
     * The list methods read the columns by position 1 to 3, so the order DISPLAYNAME, NAME,
     * IS_AT_ENABLED matters. The inner join also drops agents that are not managed objects.
     */
    private StringBuilder joinWithManagedObject(StringBuilder query) {
        StringBuilder newQuery = new StringBuilder();
        newQuery.append("SELECT DISPLAYNAME,NAME,IS_AT_ENABLED FROM (");
        newQuery.append(query.toString());
        newQuery.append(") as atthreshold INNER JOIN ManagedObject mo ON atthreshold.AGENT=mo.NAME ");
        return newQuery;
    }

    /**
     * On a fresh start whose build number is at least atReleaseBuild, switches AT on for every
     * device-package graph whose name contains CPUUtilization or MemoryUtilization, then records
     * feature usage. The global threshold mapping is seeded unless the system property
     * isDataPrePopulationStart is true. A build number that does not parse is caught along with
     * the other errors.
     */
    private void checkAndUpdateATForFreshStartCustomers() {
        try {
            OpManagerLogger.printLog(1, "Fresh Starup code checks isFreshStart::" + NmsUtil.isFreshStart() + "  Build number required :" + atReleaseBuild);
            if (NmsUtil.isFreshStart() && (Integer.parseInt(OpManagerUtil.getInstance().getBuildNumber())) >= atReleaseBuild) {
                // Updating the DevicePackageToGraph table for CPUUtilization and MemoryUtilization graphs 
                UpdateQueryImpl updateQry = new UpdateQueryImpl("DevicePackageToGraph");
                Criteria cpuCrit = new Criteria(new Column("GRAPHDETAILS", "GRAPHNAME"), "*CPUUtilization*", QueryConstants.LIKE);
                Criteria memCrit = new Criteria(new Column("GRAPHDETAILS", "GRAPHNAME"), "*MemoryUtilization*", QueryConstants.LIKE);
                Criteria crit = cpuCrit.or(memCrit);
                Join join = new Join("DevicePackageToGraph", "GRAPHDETAILS", new String[]{"GRAPHID"}, new String[]{"GRAPHID"}, Join.INNER_JOIN);
                updateQry.addJoin(join);
                updateQry.setCriteria(crit);
                updateQry.setUpdateColumn("IS_AT_ENABLED", Boolean.TRUE);
                DataAccess.update(updateQry);
                OpManagerLogger.printLog(1, "[AdaptiveThresholds]:: Going to add entry for METrack feature usage start EXE::");
                APIDBUtil.getInstance().updateMETrackFeatureDetails("AdaptiveThresholds");
            }
            if (!Boolean.getBoolean("isDataPrePopulationStart")) {
                populateATGlobalDeviationToThresholdMap();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Seeds ATGlobalDeviationToThresholdMap only while that table is empty. For each of the three
     * monitors and each severity with a configured value, it creates a threshold object and maps
     * it to the monitor's deviation ID. Once rows exist, repeated calls from
     * getGlobalATThresholdNamesFromCacheFor add nothing.
     */
    private void populateATGlobalDeviationToThresholdMap() {
        try {
            SelectQuery selQ = new SelectQueryImpl(new Table("ATGlobalDeviationToThresholdMap"));
            selQ.addSelectColumn(new Column("ATGlobalDeviationToThresholdMap", "*"));
            DataObject dObj = DataAccess.get(selQ);
            String[] atMonitorArr = {"cpuUtilization", "memoryUtilization", "responseTime"};
            String[] severityArr = {"attention", "trouble", "critical"};
            int severity;
            if (dObj != null && dObj.isEmpty()) {
                for (String monitor : atMonitorArr) {
                    Map deviationSettings = getGlobalDeviationFromCacheFor(monitor);
                    String thresholdType = (String) deviationSettings.get("thresholdtype");
                    String alertMessage = NmsUtil.GetString((String) deviationSettings.get("thresholdMessage"));
                    for (String sevString : severityArr) {
                        Double threshVal = (Double) deviationSettings.get(sevString);
                        severity = SeverityInfo.getInstance().getValue(sevString);
                        if (threshVal != null) {
                            String thresholdName = createThresholdObject(severity, threshVal, alertMessage, thresholdType);
                            if (thresholdName != null && !thresholdName.equals("")) {
                                Row globalDeviationToThresholdMapRow = new Row("ATGlobalDeviationToThresholdMap");
                                globalDeviationToThresholdMapRow.set("ID", (Long) deviationSettings.get("id"));
                                globalDeviationToThresholdMapRow.set("THRESHOLDNAME", thresholdName);
                                // Rows go into the fetched, empty DataObject, so the single add
                                // below inserts them all.
                                dObj.addRow(globalDeviationToThresholdMapRow);
                            }
                        }
                    }
                }
                OpManagerLogger.printLog(1, "[AdaptiveThresholds]:: Going to populate thresholds for default global deviation");
                DataAccess.add(dObj);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Removes AT data for every poll of one device. Models are deleted first, because
     * deleteModelsForPDs reads their IDs from ATDETAILS. Then the ATDETAILS rows and the backed-up
     * threshold links, selected through the device's agent name, are deleted.
     */
    public void clearATDataForRemovedPDs(String moName) {
        PreparedStatement stmt = null;
        PreparedStatement delStmt = null;
        try {
            OpManagerLogger.printLog(1, "[:: AdaptiveThreshold ::] Clearing the AT related entries for polls of Device  :: " + moName);
            List associatedPDs = AdaptiveThresholdDBUtil.getInstance().getAssociatedPDs(moName);
            deleteModelsForPDs(associatedPDs);
            Criteria delCri = new Criteria(new Column("ATDETAILS", "POLLID"), associatedPDs.toArray(), QueryConstants.IN);
            DataAccess.delete(delCri);
            String prevThresholdDelQuery = "Delete from ATPOLLTOPREVIOUSTHRESHOLDMAP where POLLID IN (Select ID from PolledData where AGENT =?)";
            delStmt = ConnectionPool.getInstance().getPreparedStatement(prevThresholdDelQuery);
            delStmt.setString(1, moName);
            delStmt.executeUpdate();
        } catch (DataAccessException | NmsStorageException | UserTransactionException | SQLException ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (delStmt != null) {
                    delStmt.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Single-poll version that also drops the poll's pdVsModel entry: the Device key for stat
     * polls, -1 otherwise. Poll 77 of stat gives "77_Device". Models are again deleted before the
     * ATDETAILS row that holds their IDs.
     */
    public void clearATDataForRemovedPD(long pollID, String pdName) {
        PreparedStatement stmt = null;
        PreparedStatement delStmt = null;
        try {
            OpManagerLogger.printLog(1, "[:: AdaptiveThreshold ::] Clearing the AT related entries for poll ID  :: " + pollID);
            List<Long> pdIDs = new ArrayList<>();
            pdIDs.add(pollID);
            deleteModelsForPDs(pdIDs);
            Criteria delCri = new Criteria(new Column("ATDETAILS", "POLLID"), pollID, QueryConstants.EQUAL);
            DataAccess.delete(delCri);
            String prevThresholdDelQuery = "Delete from ATPOLLTOPREVIOUSTHRESHOLDMAP where POLLID =?";
            delStmt = ConnectionPool.getInstance().getPreparedStatement(prevThresholdDelQuery);
            delStmt.setLong(1, pollID);
            delStmt.executeUpdate();

            String keyToRemove = pollID + "_" + (pdName.equals("stat") ? "Device" : "-1");
            if (pdVsModel.get(keyToRemove) != null) {
                pdVsModel.remove(keyToRemove);
                OpManagerLogger.printLog(4, "[AdaptiveThresholds]:: Removing " + pollID + " from AT Cache");
            }
        } catch (DataAccessException | NmsStorageException | UserTransactionException | SQLException ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (delStmt != null) {
                    delStmt.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Bulk clear after a monitor revert: models first, then ATDETAILS and backup rows for all
     * given IDs, then cache entries. Here pdName is the monitor key, so responseTime selects the
     * Device instance and every other monitor selects -1.
     */
    public void clearATDataForRevertedPDs(List associatedPDs, String pdName) {
        try {
            OpManagerLogger.printLog(1, "[AdaptiveThresholds]:: clearing AT related data for reverted PDs " + associatedPDs);
            deleteModelsForPDs(associatedPDs);
            Object[] pollIDArr = associatedPDs.toArray();
            Criteria delCri = new Criteria(new Column("ATDETAILS", "POLLID"), pollIDArr, QueryConstants.IN);
            DataAccess.delete(delCri);
            Criteria delCri1 = new Criteria(new Column("ATPOLLTOPREVIOUSTHRESHOLDMAP", "POLLID"), pollIDArr, QueryConstants.IN);
            DataAccess.delete(delCri1);

            String keyToRemove = "";
            for (Object pdID : associatedPDs) {
                keyToRemove = ((Long) pdID) + "_" + (pdName.equals("responseTime") ? "Device" : "-1");
                if (pdVsModel.get(keyToRemove) != null) {
                    pdVsModel.remove(keyToRemove);
                    OpManagerLogger.printLog(4, "[AdaptiveThresholds]:: Removing " + pdID + " from AT Cache");
                }
            }
        } catch (DataAccessException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns the forecast for the current hour, or null on Standard or Lite editions, when no
     * forecast exists, or when the hour is missing from it. The cache is tried first. A miss reads
     * today's forecast from the DB without caching it.
     */
    public Double getCurrentHrForecastValueForPD(long pollID, String policyName) {
        if (NmsUtil.isOPMStandardEdition || NmsUtil.isOPMLiteEdition) {
            return null;
        }
        try {
            String inst = policyName.equalsIgnoreCase("stat") ? "Device" : "-1";
            JSONObject forecastedValues = pdVsForecastValues.get(pollID + "_" + inst);
            ZonedDateTime hrTime = ZonedDateTime.now();
            if (forecastedValues == null) {
                long dayBegin = hrTime.withHour(0).withMinute(0).toInstant().toEpochMilli();
                forecastedValues = AdaptiveThresholdDBUtil.getInstance().getForecastedValues(pollID, dayBegin);
                OpManagerLogger.printLog(4, "[:: AdaptiveThreshold ::]   :: forecastedValues from DB for pollid  " + pollID + "," + dayBegin);
            } else {
                OpManagerLogger.printLog(4, "[:: AdaptiveThreshold ::]   :: forecastedValues from Cache for pollid  " + pollID);
            }
            if (forecastedValues != null && !forecastedValues.isEmpty()) {
                // Forecast JSON is keyed by the epoch-millis string of the start of the hour, so
                // the lookup truncates now to the whole hour. Example: 10:37:12 becomes the
                // 10:00:00.000 instant. An absent hour falls through to null, so this method
                // only returns a value for hours covered by the forecast.
                long hrKey = hrTime.withMinute(0).withSecond(0).withNano(0).toInstant().toEpochMilli();
                if (forecastedValues.has(hrKey + "")) {
                    return forecastedValues.getDouble(hrKey + "");
                }
            }
        } catch (DataAccessException ex) {
            ex.printStackTrace();
        }
        OpManagerLogger.printLog(4, "[:: AdaptiveThreshold ::]   :: forecastedValues going to return null " + pollID);
        return null;
    }

    /**
     * Backs up the graph template's current thresholds only while AT is still off for the graph. A
     * later call, made after AT is on, does not back up again.
     */
    public void checkAndEnableAdaptiveThresholdsForGraphTemplate(Long graphID, DataObject dObj) {
        try {
            Boolean existingAT = AdaptiveThresholdDBUtil.getInstance().isAtEnabledForGraph(graphID);
            if (existingAT == Boolean.FALSE) {
                if (dObj != null && !dObj.isEmpty()) {
                    AdaptiveThresholdDBUtil.getInstance().backupExistingThresholdsForGraphTemplate(graphID, dObj);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Backs up a poll's manual thresholds when it switches from manual to adaptive. The new set's
     * first threshold must have is_AT_enabled "true" and the first remaining old name must have
     * "false". Example: previous [m1, a1] with a1 adaptive filters to [m1], so m1 is backed up
     * with the failure threshold. An empty new set, empty previous names or only adaptive names do
     * nothing.
     */
    public void checkAndBackupExistingDeviceThresholds(Long pdID, String pdName, int failureThreshold, Vector<String> previousThresholdNames, Set<Properties> newThresholds) {
        try {
            if (newThresholds != null && !newThresholds.isEmpty()) {
                if (!previousThresholdNames.isEmpty()) {
                    Properties threshProps = newThresholds.iterator().next();
                    // The filtering works on a clone, so the caller's list of previous names is
                    // not changed.
                    Vector<String> oldThresNames = (Vector<String>) previousThresholdNames.clone();
                    removeAdaptiveThresholdsFromManualThresholds(oldThresNames);
                    if (oldThresNames != null && oldThresNames.size() > 0) {
                        Properties existingThreshProps = ThresholdSupport.getInstance().getThresholdObjectProps(oldThresNames.get(0));
                        if (threshProps != null && threshProps.containsKey("is_AT_enabled")) {
                            if ((threshProps.get("is_AT_enabled").equals("true")) && (existingThreshProps != null && existingThreshProps.containsKey("is_AT_enabled"))) {
                                if (existingThreshProps.get("is_AT_enabled").equals("false")) {
                                    OpManagerLogger.printLog(4, "[AdaptiveThresholds]:: Going to backup existing thresholds for " + pdName + "," + pdID);
                                    AdaptiveThresholdDBUtil.getInstance().backupExistingThresholdsForDeviceLevel(pdID, pdName, failureThreshold, oldThresNames);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // Modifies the oldThresNames 
    private void removeAdaptiveThresholdsFromManualThresholds(Vector<String> oldThresNames) {
        try {
            // Walks backwards so removing index i does not shift indices still to be visited; for
            // [m1, a1, a2] it removes a2, then a1, and keeps m1. Names without a registered object
            // are kept.
            for (int i = (oldThresNames.size() - 1); i >= 0; i--) {
                String thresholdName = oldThresNames.get(i);
                Properties threshProps = ThresholdSupport.getInstance().getThresholdObjectProps(thresholdName);
                if (threshProps != null) {
                    if (threshProps.get("is_AT_enabled").equals("true")) {
                        oldThresNames.remove(i);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes every stored model, then every ATDETAILS row, then clears pdVsModel and sets
     * modelCount to zero. Model IDs are read before the table is emptied, because they cannot be
     * found afterwards. One ModelKey is reused, with its model ID reset for each row.
     */
    private void deleteAllModelsAndATDetails() {
        try {
            DataObject atDetailsDO = AdaptiveThresholdDBUtil.getInstance().getATDetailsWithModel();
            if (atDetailsDO != null && !atDetailsDO.isEmpty()) {
                Iterator<Row> outputIter = atDetailsDO.getRows("ATDETAILS");
                ModelKey modelKey = new ModelKey(Algorithm.getAlgorithm("timeseriesforecast"));
                ForecastTrainer ft = new ForecastTrainer();
                while (outputIter.hasNext()) {
                    Row atDetailRow = outputIter.next();
                    String modelID = (String) atDetailRow.get("MODEL_ID");
                    Long pollID = (Long) atDetailRow.get("POLLID");
                    modelKey.setModelId(modelID);
                    OpManagerLogger.printLog(1, "[:: AdaptiveThreshold ::] Deleting the model " + modelID + " for " + pollID);
                    ft.delete(modelKey);
                }
            }
            DataAccess.delete("ATDETAILS", (Criteria) null);
            pdVsModel.clear();
            modelCount = 0;
            OpManagerLogger.printLog(4, "[:: AdaptiveThreshold ::] Cleared the AT Cache fully");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Deletes the models of the given polls and lowers modelCount once per ATDETAILS row found,
     * placeholder rows included. The ATDETAILS rows themselves are left for the caller to delete.
     */
    private void deleteModelsForPDs(List<Long> pdIDs) {
        try {
            DataObject atDetailsDO = AdaptiveThresholdDBUtil.getInstance().getATDetailsDOForPDs(pdIDs);
            if (atDetailsDO != null && !atDetailsDO.isEmpty()) {
                Iterator<Row> outputIter = atDetailsDO.getRows("ATDETAILS");
                ModelKey modelKey = new ModelKey(Algorithm.getAlgorithm("timeseriesforecast"));
                ForecastTrainer ft = new ForecastTrainer();
                while (outputIter.hasNext()) {
                    Row atDetailRow = outputIter.next();
                    String modelID = (String) atDetailRow.get("MODEL_ID");
                    Long pollID = (Long) atDetailRow.get("POLLID");
                    modelKey.setModelId(modelID);
                    OpManagerLogger.printLog(1, "[:: AdaptiveThreshold ::] Deleting the model " + modelID + " for " + pollID);
                    modelCount--;
                    ft.delete(modelKey);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers one poll for AT and trains its model right away. It stops at MODEL_LIMIT, counts
     * the model, returns Success for polls already in ATDETAILS, and inserts a placeholder row. It
     * then reads up to 14 days of hourly statistics; with more than 70 points it trains, stores
     * the model ID and forecast, and updates both caches. Other outcomes return a localized
     * message.
     */
    public String configureATForPD(long pdID, String instance) {
        String toReturn = "Success";
        try {
            OpManagerLogger.printLog(1, "[ ::AT DEBUG:: ] Adding Thresholds to AT Table :: " + pdID);
            DataObject dObj = new WritableDataObject();

            if (modelCount >= MODEL_LIMIT) {
                OpManagerLogger.printLog(1, "[ ::AT DEBUG:: ] ATDetails table limit exceeded " + MODEL_LIMIT + ". Hence skipping in ATDetails for " + pdID);
                return NmsUtil.GetString("webclient.atthreshold.limit.exceeded");
            }

            modelCount++;
            Set<Long> pdSet = new HashSet<>();
            pdSet.add(pdID);
            // Removes the poll from the set when it already has an ATDETAILS entry. An emptied set
            // returns Success without writing anything.
            AdaptiveThresholdDBUtil.getInstance().excludeAlreadyModelCreatedPDs(pdSet);
            String modelID = "-2";
            if (pdSet != null && pdSet.size() == 1) {
                // The placeholder's LASTFORECAST_TIME of -1 lies before initialize's cutoff. If
                // training below does not complete, the next startup queues a forecast for this
                // row while its poll is active.
                Row r = new Row("ATDETAILS");
                r.set("POLLID", pdID);
                r.set("INSTANCE", instance);
                r.set("MODEL_ID", modelID);
                r.set("CREATED_TIME", System.currentTimeMillis());
                r.set("FORECAST_VALUE", "-1");
                r.set("LASTFORECAST_TIME", -1l);
                r.set("FALSEALARM_COUNT", 0);
                dObj.addRow(r);
                // The cache marks the poll as registered with model ID -1, while the row holds -2
                // until training replaces it.
                pdVsModel.put(pdID + "_" + instance, "-1");
            } else {
                return toReturn;
            }
            if (dObj != null && !dObj.isEmpty()) {
                DataAccess.add(dObj);
            }
            long currentTime = System.currentTimeMillis();
            // 14 days in milliseconds: 86400000 * 14 = 1209600000, which still fits in int range.
            long startTime = currentTime - (86400000 * 14);
            List tableList = DynamicTableHandler.getInstance().getTables("STATSDATA_HOURLY", startTime, currentTime);

            if (tableList.isEmpty()) {
                OpManagerLogger.printLog(4, "[AdaptiveThresholds] No hourly tables returned for time between " + startTime + " & " + currentTime);
                return NmsUtil.GetString("webclient.atthreshold.pd.nodata");
            }

            PreparedStatement ps = null;
            // The Device instance gets the query with an extra instance filter; other instances
            // are filtered by poll ID only.
            if (instance.equals("Device")) {
                ps = getDataFetchingQueryForInstance(pdID, tableList, startTime, instance);
            } else {
                ps = getDataFetchingQuery(pdID, tableList, startTime);
            }
            ResultSet rs = null;
            try {
                rs = ps.executeQuery();
                // isBeforeFirst is false for an empty result, which returns the no-data message.
                if (!rs.isBeforeFirst()) {
                    OpManagerLogger.printLog(4, "[AdaptiveThresholds] ::No data collected for the PD::" + pdID + " instance :" + instance);
                    return NmsUtil.GetString("webclient.atthreshold.pd.nodata");
                } else {
                    ArrayList<Long> timestamps = new ArrayList<>();
                    ArrayList<Double> valSeries = new ArrayList<>();
                    while (rs.next()) {
                        timestamps.add(rs.getLong(1));
                        valSeries.add(rs.getDouble(2));
                    }
                    try{ 
                        // Needs at least 71 hourly points. For example, 3 days give at most 72 and
                        // qualify only if no more than one hour is missing.
                        if (timestamps.size() > 70) {
                            ModelKey modelKey = new ModelKey(Algorithm.getAlgorithm("timeseriesforecast"));
                            OpManagerLogger.printLog(4, "[::AdaptiveThresholds::] Creating model for PD:: " + pdID);
                            Forecast forecast;
                            // The Device instance uses the plain forecast parameters; all others
                            // use the percentage parameters.
                            if (instance.equals("Device")) {
                                forecast = new ForecastTrainer().train(timestamps, valSeries, forecastParams, modelKey);
                            } else {
                                forecast = new ForecastTrainer().train(timestamps, valSeries, forecastParamsForPercentageMonitors, modelKey);
                            }
                            modelID = modelKey.getModelId();
                            JSONObject forecastValues = forecast.getForecast();
                            UpdateQueryImpl updtQuery = new UpdateQueryImpl("ATDetails");
                            Criteria cri = new Criteria(new Column("ATDetails", "POLLID"), pdID, QueryConstants.EQUAL);
                            updtQuery.setCriteria(cri);
                            updtQuery.setUpdateColumn("MODEL_ID", modelID);
                            updtQuery.setUpdateColumn("FORECAST_VALUE", forecastValues.toString());
                            updtQuery.setUpdateColumn("LASTFORECAST_TIME", currentTime);
                            DataAccess.update(updtQuery);
                            AdaptiveThresholdDBUtil.getInstance().addForecastedValues(pdID, modelID, instance, currentTime, forecastValues.toString());
                            // Both caches are updated only after both DB writes above have
                            // succeeded.
                            pdVsModel.put(pdID + "_" + instance, modelID);
                            pdVsForecastValues.put(pdID + "_" + instance, forecastValues);
                            toReturn = "Success";
                        } else {
                            OpManagerLogger.printLog(4, "[AdaptiveThresholds] ::Less than 70 data points are available for ::" + pdID + " instance :" + instance);
                            return NmsUtil.GetString("webclient.atthreshold.pd.limiteddata");
                        }
                    }catch(Exception ex){
                        toReturn = NmsUtil.GetString("webclient.atthreshold.pd.nodata");
                        OpManagerLogger.printErr(1, "[::AdaptiveThresholds::] unable to Create or update model for the PD :" + pdID, ex);
                    }
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                try {
                    if (rs != null) {
                        rs.close();
                    }
                    if (ps != null) {
                        ps.close();
                    }
                } catch (Exception ee) {
                    ee.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return toReturn;
    }

    /**
     * Builds a query that averages each hour's values across the given hourly tables, rounded to
     * two decimals, with two parameters per table. With three tables, pollid binds to 1, 3 and 5
     * and startTime to 2, 4 and 6. The caller owns the returned statement and closes it; null
     * comes back when preparing fails.
     */
    public PreparedStatement getDataFetchingQuery(long pollid, List tableList, long startTime) {
        StringBuilder query = new StringBuilder();
        if (databaseType != null && databaseType.equals("POSTGRESQL")) {
            query.append("Select ttime,ROUND(avg(val),2) as avg from (");
        } else if (databaseType != null && databaseType.equals("MSSQL")) {
            query.append("Select ttime,CAST(ROUND(avg(val),2,0) as decimal(6,2)) as avg from (");
        }
        for (int i = 0; i < tableList.size(); i++) {
            if (i == 0) {
                query.append("Select ttime,val").append(" from ").append(tableList.get(i)).append(" where pollid = ? and ttime > ?");
            } else {
                query.append(" Union all Select ttime,val").append(" from ").append(tableList.get(i)).append(" where pollid = ? and ttime > ?");
            }
        }
        query.append(" )as temp group by ttime order by ttime");
        OpManagerLogger.printLog(4, "[::AdaptiveThresholds::] Query for fetching history data is :: " + query.toString());
        PreparedStatement stmt = null;
        try {
            stmt = ConnectionPool.getInstance().getPreparedStatement(query.toString());
            for (int j = 0; j < tableList.size(); j++) {
                stmt.setLong(2 * j + 1, pollid);
                stmt.setLong(2 * j + 2, startTime);
            }
            OpManagerLogger.printLog(4, "[::AdaptiveThresholds::] PreparedStatement for fetching history data is :: " + stmt.toString());
        } catch (NmsStorageException | UserTransactionException | SQLException ex) {
            ex.printStackTrace();
        }
        return stmt;
    }

    /**
     * Instance-filtered variant with three parameters per table. With two tables, pollid binds to
     * 1 and 4, instance to 2 and 5, and startTime to 3 and 6.
     */
    public PreparedStatement getDataFetchingQueryForInstance(long pollid, List tableList, long startTime, String instance) {
        StringBuilder query = new StringBuilder();
        if (databaseType != null && databaseType.equals("POSTGRESQL")) {
            query.append("Select ttime,ROUND(avg(val),2) as avg from (");
        } else if (databaseType != null && databaseType.equals("MSSQL")) {
            query.append("Select ttime,CAST(ROUND(avg(val),2,0) as decimal(6,2)) as avg from (");
        }
        for (int i = 0; i < tableList.size(); i++) {
            if (i == 0) {
                query.append("Select ttime,val").append(" from ").append(tableList.get(i)).append(" where pollid = ? and instance = ? and ttime > ?");
            } else {
                query.append(" Union all Select ttime,val").append(" from ").append(tableList.get(i)).append(" where pollid = ? and instance = ? and ttime > ?");
            }
        }
        query.append(" )as temp group by ttime order by ttime");
        OpManagerLogger.printLog(4, "[::AdaptiveThresholds::] Query for fetching history data is :: " + query.toString());
        PreparedStatement stmt = null;
        try {
            stmt = ConnectionPool.getInstance().getPreparedStatement(query.toString());
            for (int j = 0; j < tableList.size(); j++) {
                stmt.setLong(3 * j + 1, pollid);
                stmt.setString(3 * j + 2, instance);
                stmt.setLong((3 * j) + 3, startTime);
            }
            OpManagerLogger.printLog(4, "[::AdaptiveThresholds::] PreparedStatement for fetching history data is :: " + stmt.toString());
        } catch (NmsStorageException | UserTransactionException | SQLException ex) {
            ex.printStackTrace();
        }
        return stmt;
    }

    /**
     * Writes one audit entry for enabling or disabling AT: globally when monitorName is empty,
     * otherwise for the monitor, whose key is mapped to a display resource key. User and client
     * address come from the request's thread-local; without one, the entry is attributed to System
     * on the local host. Errors are logged and never thrown.
     */
    protected void auditAdaptiveThresholds(boolean enable, String monitorName) {
        try {
            Map auditOperations = OpManagerServerUtil.auditOperations;
            Properties auditMap = (Properties) APIThreadLocal.get();
            String operationID = "";
            String auditMessage = "";
            if (monitorName != null) {
                monitorName = (monitorName.toLowerCase().indexOf("cpuutilization") > -1) ? "CPUUtilization" :
                        (monitorName.toLowerCase().indexOf("memoryutilization") > -1) ? "MemoryUtilization" : (monitorName.toLowerCase().indexOf("responsetime") > -1) ? "ResponseTime" : monitorName;
            }
            if (enable) {
                auditMessage = monitorName.equals("") ? NmsUtil.GetString("webclient.audit.adaptivethreshold.global.enable") : MessageFormat.format(NmsUtil.GetString("webclient.audit.adaptivethreshold.enable"), NmsUtil.GetString(monitorName));
                // Operation IDs come from the shared audit-operation table and are turned into
                // strings, so a missing key yields "null".
                operationID = auditOperations.get("webclient.audit.adaptivethreshold.enable") + "";
            } else {
                auditMessage = monitorName.equals("") ? NmsUtil.GetString("webclient.audit.adaptivethreshold.global.disable") : MessageFormat.format(NmsUtil.GetString("webclient.audit.adaptivethreshold.disable"), NmsUtil.GetString(monitorName));
                operationID = auditOperations.get("webclient.audit.adaptivethreshold.disable") + "";
            }
            Properties auditProps = new Properties();
            auditProps.put("OPERATIONID", operationID);
            auditProps.put("TIME", System.currentTimeMillis() + "");
            auditProps.put("MOID", "-1");
            auditProps.put("DESCRIPTION", auditMessage);
            if (auditMap == null) {
                auditProps.put("CLIENTADDRESS", NmsUtil.localHostName);
                auditProps.put("USERNAME", "System");
            } else {
                auditProps.put("USERNAME", auditMap.getProperty("USERNAME"));
                // A client address matching this fixed pattern is recorded as the local host name
                // instead.
                if (Pattern.matches("0{1}:0{1}:0{1}:0{1}:0{1}:0{1}:0{1}:1{1}", auditMap.getProperty("clientAddress"))) {
                    auditProps.put("CLIENTADDRESS", NmsUtil.localHostName);
                } else {
                    auditProps.put("CLIENTADDRESS", auditMap.getProperty("clientAddress"));
                }
            }
            auditProps.put("LEVEL", 3);
            AuditUtil.getInstance().auditEntry(auditProps);
        } catch (Exception ex) {
            OpManagerLogger.printErr(1, "Exception while auditing entry for AdaptiveThresholds " + monitorName, ex);
        }
    }

    /**
     * Same audit entry shape for a deviation change. An empty monitor name leaves the message
     * argument empty.
     */
    protected void auditAdaptiveThresholdsForDeviationChange(String monitorName) {
        try {
            Map auditOperations = OpManagerServerUtil.auditOperations;
            Properties auditMap = (Properties) APIThreadLocal.get();
            String operationID = "";
            String auditMessage = "";
            if (monitorName != null) {
                monitorName = (monitorName.toLowerCase().indexOf("cpuutilization") > -1) ? "CPUUtilization" : (monitorName.toLowerCase().indexOf("memoryutilization") > -1) ? "MemoryUtilization" : (monitorName.toLowerCase().indexOf("responsetime") > -1) ? "ResponseTime" : monitorName;
            }
            String toAppend = monitorName.equals("") ? "" : NmsUtil.GetString(monitorName);
            auditMessage = MessageFormat.format(NmsUtil.GetString("webclient.audit.adaptivethreshold.deviation.changed"), toAppend);
            operationID = auditOperations.get("webclient.audit.adaptivethreshold.deviation.changed") + "";
            Properties auditProps = new Properties();
            auditProps.put("OPERATIONID", operationID);
            auditProps.put("TIME", System.currentTimeMillis() + "");
            auditProps.put("MOID", "-1");
            auditProps.put("DESCRIPTION", auditMessage);
            if (auditMap == null) {
                auditProps.put("CLIENTADDRESS", NmsUtil.localHostName);
                auditProps.put("USERNAME", "System");
            } else {
                auditProps.put("USERNAME", auditMap.getProperty("USERNAME"));
                if (Pattern.matches("0{1}:0{1}:0{1}:0{1}:0{1}:0{1}:0{1}:1{1}", auditMap.getProperty("clientAddress"))) {
                    auditProps.put("CLIENTADDRESS", NmsUtil.localHostName);
                } else {
                    auditProps.put("CLIENTADDRESS", auditMap.getProperty("clientAddress"));
                }
            }
            auditProps.put("LEVEL", 3);
            AuditUtil.getInstance().auditEntry(auditProps);
        } catch (Exception ex) {
            OpManagerLogger.printErr(1, "Exception while auditing entry for AdaptiveThresholds " + monitorName, ex);
        }
    }

    /**
     * Default alarm messages for a graph. Graphs whose type is neither null nor node get the
     * multiple-instance messages; all others get the single ones. Index 0 is the trigger message
     * and 1 the rearm message, and all four keys are always present.
     */
    Map getDefaultThresholds(Long graphID) {
        Map<String, String> defaultThresholdMessage = new HashMap<>();
        String graphType = AdaptiveThresholdDBUtil.getInstance().getGraphType(graphID);
        if ((graphType != null) && (!graphType.equals("node"))) {
            defaultThresholdMessage.put("AttentionMessage", GraphInfoDBUtil.STRING_MULTIPLE_ALARM_MESSAGES[0]);
            defaultThresholdMessage.put("TroubleMessage", GraphInfoDBUtil.STRING_MULTIPLE_ALARM_MESSAGES[0]);
            defaultThresholdMessage.put("CriticalMessage", GraphInfoDBUtil.STRING_MULTIPLE_ALARM_MESSAGES[0]);
            defaultThresholdMessage.put("rearmMessage", GraphInfoDBUtil.STRING_MULTIPLE_ALARM_MESSAGES[1]);
        } else {
            defaultThresholdMessage.put("AttentionMessage", GraphInfoDBUtil.STRING_ALARM_MESSAGES[0]);
            defaultThresholdMessage.put("TroubleMessage", GraphInfoDBUtil.STRING_ALARM_MESSAGES[0]);
            defaultThresholdMessage.put("CriticalMessage", GraphInfoDBUtil.STRING_ALARM_MESSAGES[0]);
            defaultThresholdMessage.put("rearmMessage", GraphInfoDBUtil.STRING_ALARM_MESSAGES[1]);
        }
        return defaultThresholdMessage;
    }

    /**
     * Default alarm messages for a poll. Stat uses the response-time texts and memory policies the
     * utilization texts. CPU policies use the multiple or utilization texts, depending on whether
     * isMultiplePD returns "true". Any other policy gets an empty map, and pdPolicy must be
     * non-null for non-stat polls.
     */
    Map getDefaultThresholds(String agent, String pdName, String pdPolicy) {
        Map<String, String> defaultThresholdMessage = new HashMap<>();
        String[] messages = null;
        // Each template is formatted with these literal tokens, so argument positions 0 to 4 come
        // out as $MONITOR, $CURRENTVALUE, $THRESHOLDVALUE, $INSTANCE and $UNITS.
        Object[] param = {"$MONITOR", "$CURRENTVALUE", "$THRESHOLDVALUE", "$INSTANCE", "$UNITS"};
        String[] MULTIPLE_ALARM_MESSAGES = {MessageFormat.format(NmsUtil.GetString("webclient.alarmmessage.threshold.multiplealarmmsg"), param), MessageFormat.format(NmsUtil.GetString("webclient.alarmmessage.rearm.multiplealarmmsg"), param)};
        String[] UTIL_ALARM_MESSAGES = {MessageFormat.format(NmsUtil.GetString("webclient.alarmmessage.threshold.utilalarmmsg"), param), MessageFormat.format(NmsUtil.GetString("webclient.alarmmessage.rearm.utilalarmmsg"), param)};
        String[] RESPONSE_TIME_MESSAGES = {MessageFormat.format(NmsUtil.GetString("webclient.alarmmessage.threshold.responsetimealarmmsg"), param), MessageFormat.format(NmsUtil.GetString("webclient.alarmmessage.rearm.responsetimealarmmsg"), param)};
        if (pdName != null && pdName.equalsIgnoreCase("stat")) {
            defaultThresholdMessage.put("AttentionMessage", RESPONSE_TIME_MESSAGES[0]);
            defaultThresholdMessage.put("TroubleMessage", RESPONSE_TIME_MESSAGES[0]);
            defaultThresholdMessage.put("CriticalMessage", RESPONSE_TIME_MESSAGES[0]);
            defaultThresholdMessage.put("rearmMessage", RESPONSE_TIME_MESSAGES[1]);
        } else {
            if (pdPolicy.toLowerCase().indexOf("memoryutilization") != -1) {
                defaultThresholdMessage.put("AttentionMessage", UTIL_ALARM_MESSAGES[0]);
                defaultThresholdMessage.put("TroubleMessage", UTIL_ALARM_MESSAGES[0]);
                defaultThresholdMessage.put("CriticalMessage", UTIL_ALARM_MESSAGES[0]);
                defaultThresholdMessage.put("rearmMessage", UTIL_ALARM_MESSAGES[1]);
            } else {
                if (pdPolicy.toLowerCase().indexOf("cpuutilization") != -1) {
                    String isMultiplePD = AdaptiveThresholdDBUtil.getInstance().isMultiplePD(pdName, agent, pdPolicy);
                    if (isMultiplePD != null && isMultiplePD.equals("true")) {
                        defaultThresholdMessage.put("AttentionMessage", MULTIPLE_ALARM_MESSAGES[0]);
                        defaultThresholdMessage.put("TroubleMessage", MULTIPLE_ALARM_MESSAGES[0]);
                        defaultThresholdMessage.put("CriticalMessage", MULTIPLE_ALARM_MESSAGES[0]);
                        defaultThresholdMessage.put("rearmMessage", MULTIPLE_ALARM_MESSAGES[1]);
                    } else {
                        defaultThresholdMessage.put("AttentionMessage", UTIL_ALARM_MESSAGES[0]);
                        defaultThresholdMessage.put("TroubleMessage", UTIL_ALARM_MESSAGES[0]);
                        defaultThresholdMessage.put("CriticalMessage", UTIL_ALARM_MESSAGES[0]);
                        defaultThresholdMessage.put("rearmMessage", UTIL_ALARM_MESSAGES[1]);
                    }
                }
            }
        }
        return defaultThresholdMessage;
    }
}
