/*
 * Moves failing polls through the watchdog's states. A failure is recorded in
 * FailedPDCacheHandler.failedPDs; once a poll has failed long enough, or at once if the preference
 * says so, processBulkOperations writes its FailedPolldata row and moves the id to suspendedPDs or
 * to the disabled cache. Scheduled jobs disable polls suspended too long, and a successful poll or
 * a resume event removes the rows and cache entries and makes disabled polls active again.
 * enableDataCollWatchDog must run first: until it does, failures and background actions are
 * dropped. DiagnosticSettings values are copied into FailedPDConstants fields.
 */
package com.adventnet.me.opmanager.watchdog.dc;

import com.adventnet.me.opmanager.server.audit.DataCollectionAudit;
import com.adventnet.me.opmanager.server.dynamictables.DynamicTableHandler;
import com.adventnet.me.opmanager.server.dynamictables.TableParams;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.util.NmsUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The data collection watchdog: follows the polls that fail, suspends those that keep failing
 * (FailedPolldata status 2, polled again after FailedPDConstants.delayedPollIntervalInMS), disables
 * those failing for long (status 6 and 7, the poll made inactive) and resumes them when they answer
 * again or their device, credential or interface is set right. The state is kept in
 * FailedPDCacheHandler and the FailedPolldata table; every change of a poll is written to the
 * PollAudit table. Background actions (FailedPDBackgroundActions) run one after another on one
 * thread.
 */
public class FailedPDUtil {

    /** Time stamps of the watchdog log. */
    public static final SimpleDateFormat dateFrmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /** Time stamps shown to the user and in the names of the watchdog threads. */
    public static final SimpleDateFormat uiDateFrmt = new SimpleDateFormat("dd MMM yyyy HH:mm:ss");

    /** Set once the FailedPolldata rows have been read into the caches. */
    public static boolean isFailedPDsLoadedFromDB = false;

    /** Keys of the failure details kept in FailedPDCacheHandler.failedPDs. */
    private static final String START_TIME = "startTime";
    private static final String LAST_TIME = "lastTime";
    /**
     * Properties holds only strings, so the count is stored in decimal and incremented by parsing
     * it and writing it back.
     */
    private static final String FAILURE_COUNT = "failureCount";
    private static final String MONITOR_TYPE = "monitorType";
    private static final String FAILURE_REASON = "failureReason";

    /**
     * Created lazily by the synchronized getInstance, so every caller shares one instance and one
     * action thread.
     */
    private static FailedPDUtil failedPDUtil = null;
    /**
     * Volatile, so polling threads see the write made by enableDataCollWatchDog without taking a
     * lock.
     */
    private static volatile boolean watchDogEnabled = false;
    /**
     * Stays -1 until setLastScheduleRunTime is first called.
     */
    private static long lastScheduleRunTime = -1;
    /**
     * Null until registerPollAuditTable runs; after that it is reused and never registered again.
     */
    private static TableParams pollAuditTP = null;

    /**
     * A single worker thread, so queued background actions run one at a time, in the order they
     * were submitted.
     */
    private final ExecutorService actionExecutor = Executors.newSingleThreadExecutor();

    public static synchronized FailedPDUtil getInstance() {
        if (failedPDUtil == null) {
            failedPDUtil = new FailedPDUtil();
        }
        return failedPDUtil;
    }

    private FailedPDUtil() {
    }

    // -- settings and state of the watchdog

    public static boolean isWatchDogEnabled() {
        return watchDogEnabled;
    }

    /**
     * Starts following failures: registers the audit table, applies the settings and loads the
     * failed polls kept in the database into the caches.
     */
    public static synchronized void enableDataCollWatchDog() {
        // The order matters. The audit table is registered before anything can be audited, and the
        // settings are applied before the rows are loaded. The enabled flag is set only after the
        // caches hold the database state, so earlier failures are dropped rather than recorded
        // against empty caches.
        registerPollAuditTable();
        applyDiagnosticSettings();
        FailedPDDBUtil.getInstance().loadExistingFPDsFromDB();
        // Gets the MonitorTypes singleton here, ahead of its first use; the returned instance is
        // not kept.
        MonitorTypes.getInstance();
        watchDogEnabled = true;
        // Runs after the caches are loaded, because it reads failedPDs to find devices that are
        // failing.
        getInstance().detuctFailureDevices();
        FailedPDLogger.printLog(1, "FailedPDUtil :: WatchDog enabled :: " + FailedPDCacheHandler.getCacheDetails(false));
    }

    public static void setLastScheduleRunTime(long time) {
        lastScheduleRunTime = time;
    }

    public static long getLastScheduleRunTime() {
        return lastScheduleRunTime;
    }

    /**
     * What to do when a device, credential or interface comes back: the resumePollPreference
     * setting, else test the suspended polls first (FailedPDConstants.TEST_THEN_ENABLE).
     */
    public static int getResumePollPreference() {
        String pref = FailedPDCacheHandler.getDiagnosticSettingsProp("resumePollPreference");
        if (pref != null) {
            try {
                // The value is trimmed before parsing, so " 2" is read as 2. A non-numeric value
                // is logged and falls through to the default below.
                return Integer.parseInt(pref.trim());
            } catch (NumberFormatException e) {
                FailedPDLogger.printLog(1, "FailedPDUtil :: invalid resumePollPreference :: " + pref);
            }
        }
        return FailedPDConstants.TEST_THEN_ENABLE;
    }

    /** The PollAudit table rows are written to now. */
    public static String getCurrentPollAuditTableName() {
        // Registers first, so pollAuditTP is not null when its currentTable is read.
        registerPollAuditTable();
        return pollAuditTP.currentTable;
    }

    private static synchronized void registerPollAuditTable() {
        // Registration happens only once. Later calls return whatever table name the dynamic table
        // handler has made current.
        if (pollAuditTP == null) {
            TableParams tp = new TableParams("PollAudit");
            tp.swapTime = TableParams.END_OF_HOUR;
            DynamicTableHandler.getInstance().register(tp);
            pollAuditTP = tp;
        }
    }

    /** Stores the setting in the DiagnosticSettings table and the cache, and applies it. */
    public static void updateDiagnosticValuseInCacheAndDB(String propName, String propVal) {
        if (propName == null || propVal == null) {
            return;
        }
        // Chooses between update and insert by whether the cache already holds the setting. This
        // relies on the cache mirroring the table, as loaded by loadDiagnosticSettingsProps. The
        // DB result is only logged: the cache and the constant are set either way.
        boolean stored = FailedPDCacheHandler.getDiagnosticSettingsProp(propName) != null
                ? FailedPDDBUtil.updateDiagnosticSettingsPropsInDB(propName, propVal)
                : FailedPDDBUtil.addDiagnosticSettingsProps(propName, propVal);
        FailedPDCacheHandler.setDiagnosticSettingsProp(propName, propVal);
        // Takes effect at once, e.g. turning isAdditionalLog on starts the detailed trace without
        // re-enabling the watchdog.
        applyDiagnosticSetting(propName, propVal);
        FailedPDLogger.printLog(1, "FailedPDUtil :: updateDiagnosticValuseInCacheAndDB :: " + propName + "::" + propVal + "::" + stored);
    }

    private static void applyDiagnosticSettings() {
        // Replaces the cached settings with the table's rows. A name missing from the table leaves
        // its FailedPDConstants field at its current value, because applyDiagnosticSetting returns
        // on null.
        FailedPDCacheHandler.loadDiagnosticSettingsProps();
        // Only these ten names are pushed into FailedPDConstants here. Other settings, such as
        // resumePollPreference, are read from the cache each time they are needed.
        String[] names = {"isAdditionalLog", "lastCredentialTestRunTime", "handleInterfaceFailures", "completelyUnManageInterface",
            "noCredAlertNeeded", "suspendPollOnSeverity", "diagnosticReportSendingHour", "cleanupScheduleRunningHour",
            "credentialTestRunningHour", "showPollingStatusColumn"};
        for (String name : names) {
            applyDiagnosticSetting(name, FailedPDCacheHandler.getDiagnosticSettingsProp(name));
        }
    }

    /** Sets the FailedPDConstants field of the same name as the setting. */
    private static void applyDiagnosticSetting(String propName, String propVal) {
        if (propVal == null) {
            return;
        }
        String val = propVal.trim();
        try {
            // Names matching no case fall to default, so they are kept only in the settings cache.
            switch (propName) {
                // Boolean.parseBoolean gives false for anything other than "true" (any case), so a
                // mistyped flag turns the flag off. A non-numeric value for an int or long field
                // instead throws, is caught below and leaves that field unchanged.
                case "isAdditionalLog": FailedPDConstants.isAdditionalLog = Boolean.parseBoolean(val); break;
                case "lastCredentialTestRunTime": FailedPDConstants.lastCredentialTestRunTime = Long.parseLong(val); break;
                case "handleInterfaceFailures": FailedPDConstants.handleInterfaceFailures = Boolean.parseBoolean(val); break;
                case "completelyUnManageInterface": FailedPDConstants.completelyUnManageInterface = Boolean.parseBoolean(val); break;
                case "noCredAlertNeeded": FailedPDConstants.noCredAlertNeeded = Boolean.parseBoolean(val); break;
                case "suspendPollOnSeverity": FailedPDConstants.suspendPollOnSeverity = Integer.parseInt(val); break;
                case "diagnosticReportSendingHour": FailedPDConstants.diagnosticReportSendingHour = Integer.parseInt(val); break;
                case "cleanupScheduleRunningHour": FailedPDConstants.cleanupScheduleRunningHour = Integer.parseInt(val); break;
                case "credentialTestRunningHour": FailedPDConstants.credentialTestRunningHour = Integer.parseInt(val); break;
                case "showPollingStatusColumn": FailedPDConstants.showPollingStatusColumn = Boolean.parseBoolean(val); break;
                default: break;
            }
        } catch (NumberFormatException e) {
            FailedPDLogger.printErr(1, "FailedPDUtil :: invalid setting :: " + propName + "::" + propVal, e);
        }
    }

    // -- failures of single polls

    /** Records a failure of the poll and suspends it once it has failed for suspendPollAfterInMS. */
    public void addOrUpdateFailedPDCache(PolledData pd, String errorMsg) {
        if (pd != null) {
            // Stamps the failure with the current time and the default monitor type; the overload
            // below applies FAIL_THEN_SUSPEND.
            addOrUpdateFailedPDCache(pd.getId(), FailedPDConstants.defaultMonitorTypeID, System.currentTimeMillis(), errorMsg);
        }
    }

    public void addOrUpdateFailedPDCache(long pollID, int monitorType, long time, String errorMsg) {
        doFailureActionForPD(pollID, monitorType, time, errorMsg, FailedPDConstants.FAIL_THEN_SUSPEND);
    }

    public void doFailureActionForPD(PolledData pd, String errorMsg, int preference) {
        if (pd != null) {
            doFailureActionForPD(pd.getId(), FailedPDConstants.defaultMonitorTypeID, System.currentTimeMillis(), errorMsg, preference);
        }
    }

    /**
     * Records a failure of the poll and acts on it as the preference says: DO_NOT_NOTIFY only
     * records it, FAIL_THEN_SUSPEND and TEST_THEN_SUSPEND suspend the poll once it has failed for
     * suspendPollAfterInMS, SUSPEND_IMMEDIATELY and DISABLE_IMMEDIATELY act at once. A failure of a
     * suspended poll delays its next poll again; polls whose failures are ignored, disabled or
     * about to be removed are left alone.
     */
    public void doFailureActionForPD(long pollID, int monitorType, long time, String errorMsg, int preference) {
        // Before the watchdog is enabled, failures are not even counted.
        if (!watchDogEnabled) {
            return;
        }
        Long id = Long.valueOf(pollID);
        try {
            if (FailedPDCacheHandler.isPDstoSkipContains(id) || FailedPDCacheHandler.isdisabledPDsContains(id)
                    || FailedPDCacheHandler.isPDstoRemoveContains(id)) {
                return;
            }
            // A null or blank message becomes DEFAULT_FAILURE_MSG, so the stored reason is never
            // empty.
            String reason = (errorMsg == null || errorMsg.trim().length() == 0) ? FailedPDConstants.DEFAULT_FAILURE_MSG : errorMsg;
            // A poll that is already suspended keeps no failure count: each new failure only
            // pushes its next poll time further out in the database.
            if (FailedPDCacheHandler.suspendedPDs.containsKey(id)) {
                List<Long> ids = new ArrayList<Long>();
                ids.add(id);
                FailedPDDBUtil.getInstance().updateNextPollTimeInBulk(ids, FailedPDConstants.UPDATE_OPERATION);
                return;
            }
            Properties failure = FailedPDCacheHandler.failedPDs.get(id);
            // This is the first failure of a run. START_TIME is set here and kept until the entry
            // is removed, by a successful poll or by suspension. The count starts at "0", so the
            // increment below makes it 1.
            if (failure == null) {
                failure = new Properties();
                failure.setProperty(START_TIME, String.valueOf(time));
                failure.setProperty(FAILURE_COUNT, "0");
                FailedPDCacheHandler.failedPDs.put(id, failure);
            }
            failure.setProperty(LAST_TIME, String.valueOf(time));
            failure.setProperty(FAILURE_COUNT, String.valueOf(Integer.parseInt(failure.getProperty(FAILURE_COUNT)) + 1));
            failure.setProperty(MONITOR_TYPE, String.valueOf(monitorType));
            failure.setProperty(FAILURE_REASON, reason);

            // For example, a first failure at 1,000,000 ms and this one at 1,300,000 ms give
            // failingFor 300,000. With suspendPollAfterInMS at 300,000 the >= test suspends the
            // poll on this failure, and a later run then starts again from a new START_TIME.
            long failingFor = time - Long.parseLong(failure.getProperty(START_TIME));
            Vector<Long> pds = new Vector<Long>();
            pds.add(id);
            Properties props = new Properties();
            props.setProperty("reason", reason);
            props.setProperty("isUserAction", "false");
            props.setProperty(MONITOR_TYPE, String.valueOf(monitorType));
            // DO_NOT_NOTIFY and any other value reach default: the failure is recorded and nothing
            // more is done.
            switch (preference) {
                case FailedPDConstants.FAIL_THEN_SUSPEND:
                case FailedPDConstants.TEST_THEN_SUSPEND:
                    if (failingFor >= FailedPDConstants.suspendPollAfterInMS) {
                        processBulkOperations(pds, FailedPDConstants.SUSPEND_OPERATION, props);
                    }
                    break;
                case FailedPDConstants.SUSPEND_IMMEDIATELY:
                    processBulkOperations(pds, FailedPDConstants.SUSPEND_OPERATION, props);
                    break;
                case FailedPDConstants.DISABLE_IMMEDIATELY:
                    processBulkOperations(pds, FailedPDConstants.DISABLE_OPERATION, props);
                    break;
                default:
                    break;
            }
            if (FailedPDConstants.isAdditionalLog) {
                // failure is the local reference, so it still prints even after a suspend or
                // disable has taken the entry out of failedPDs.
                FailedPDLogger.printAdditionalLog(1, "FailedPDUtil :: doFailureActionForPD :: " + pollID + "::" + preference + "::" + failure);
            }
        } catch (Exception e) {
            // Errors are logged and not rethrown to the polling code that reported the failure.
            FailedPDLogger.printErr(1, "FailedPDUtil :: Exception :: doFailureActionForPD :: " + pollID + "::" + e.getMessage(), e);
        }
    }

    /** Suspends the poll at once, e.g. one polled more often than the watchdog allows. */
    public void suspendFailedPD(PolledData pd, String reason) {
        if (pd == null) {
            return;
        }
        Vector<Long> pds = new Vector<Long>();
        pds.add(Long.valueOf(pd.getId()));
        Properties props = new Properties();
        props.setProperty("reason", reason == null ? FailedPDConstants.DEFAULT_FAILURE_MSG : reason);
        props.setProperty("isUserAction", "false");
        // Skipped and to-be-removed ids are filtered inside processBulkOperations, and an already
        // suspended poll only has its next poll time pushed. watchDogEnabled is not checked on
        // this path.
        processBulkOperations(pds, FailedPDConstants.SUSPEND_OPERATION, props);
    }

    /** A successful poll: forgets its failures and resumes it if it was suspended or disabled. */
    public void resumeFailedPD(long pollID) {
        Long id = Long.valueOf(pollID);
        // Polls whose failures are ignored keep no watchdog state, so there is nothing to clear.
        if (FailedPDCacheHandler.isPDstoSkipContains(id)) {
            return;
        }
        // A success ends the run of failures, so the next failure starts a new START_TIME.
        FailedPDCacheHandler.failedPDs.remove(id);
        // Only polls that are suspended or disabled go through the database resume, so a
        // successful poll of a healthy poll costs just a map removal.
        if (FailedPDCacheHandler.suspendedPDs.containsKey(id) || FailedPDCacheHandler.isdisabledPDsContains(id)) {
            resumeFailedPD(id, FailedPDConstants.LOW_PRIORITY, FailedPDConstants.DEFAULT_RESUME_MSG);
        }
    }

    public void resumeFailedPD(Long pollID, int priority, String message) {
        if (pollID == null) {
            return;
        }
        List<Long> pds = new ArrayList<Long>();
        pds.add(pollID);
        resumePDsInBulk(pds, priority, message);
    }

    /**
     * Removes the polls from FailedPolldata and the caches, makes the disabled ones active again
     * and audits the resume with the message.
     */
    public void resumePDsInBulk(List<Long> pollIDs, int priority, String message) {
        // validIds drops nulls, ids of zero or below, and duplicates: [5, null, 5, 0, 7] becomes
        // [5, 7].
        List<Long> pds = validIds(pollIDs);
        if (pds.isEmpty()) {
            return;
        }
        try {
            String msg = message == null ? FailedPDConstants.DEFAULT_RESUME_MSG : message;
            // Collected before removeFromAllCaches, which erases the disabled mark that decides
            // which polls must be made active again.
            List<Long> disabled = new ArrayList<Long>();
            for (Long id : pds) {
                if (FailedPDCacheHandler.isdisabledPDsContains(id)) {
                    disabled.add(id);
                }
            }
            FailedPDDBUtil.getInstance().removePDsFromFailedPolldataInBulk(pds);
            for (Long id : pds) {
                FailedPDCacheHandler.removeFromAllCaches(id);
            }
            // Only polls that were disabled are made active. Suspended polls were never made
            // inactive, so they need no change.
            setPollsActive(disabled, true);
            // Audited under the default monitor type, user and address, with the text cut to
            // AUDIT_MSG_SIZE characters.
            audit(pds, FailedPDConstants.defaultMonitorTypeID, null, null, truncateString(msg, FailedPDConstants.AUDIT_MSG_SIZE));
            // Here the priority only changes the log text.
            FailedPDLogger.printLog(1, "FailedPDUtil :: resumePDsInBulk :: " + (priority == FailedPDConstants.HIGH_PRIORITY ? "High" : "Low")
                    + " priority :: count :: " + pds.size() + "::" + msg);
        } catch (Exception e) {
            FailedPDLogger.printErr(1, "FailedPDUtil :: Exception :: resumePDsInBulk :: " + pds + "::" + e.getMessage(), e);
        }
    }

    // -- actions on many polls

    public void processBulkOperations(Vector<Long> pollIDs, int operation) {
        // A status of -1 means DISABLE_OPERATION falls back to FailedPDConstants.DISABLED, because
        // only a status above zero is used.
        processBulkOperations(pollIDs, operation, null, -1);
    }

    public void processBulkOperations(Vector<Long> pollIDs, int operation, Properties props) {
        processBulkOperations(pollIDs, operation, props, -1);
    }

    /**
     * Applies the operation to the polls, leaving out those whose failures are ignored:
     * TEST_AND_UPDATE_OPERATION lets the suspended ones be polled at once (after
     * allowNextPollAfterInMS), ENABLE_OPERATION resumes them, SUSPEND_OPERATION suspends them and
     * DISABLE_OPERATION disables them (FailedPolldata status, or the given status, e.g.
     * PARENT_UNMANAGED). props may give the "reason", and the "userName" and "hostAddress" audited.
     */
    public void processBulkOperations(Vector<Long> pollIDs, int operation, Properties props, int status) {
        List<Long> pds = validIds(pollIDs);
        for (Iterator<Long> it = pds.iterator(); it.hasNext();) {
            Long id = it.next();
            // Ignored and to-be-removed polls are left out of every operation. Disabled polls stay
            // in the list; the suspend case skips them itself.
            if (FailedPDCacheHandler.isPDstoSkipContains(id) || FailedPDCacheHandler.isPDstoRemoveContains(id)) {
                it.remove();
            }
        }
        if (pds.isEmpty()) {
            return;
        }
        Properties p = props == null ? new Properties() : props;
        // The reason is cut to ERROR_MSG_SIZE for the FailedPolldata row. The audit text built
        // from it is cut again, to AUDIT_MSG_SIZE.
        String reason = truncateString(p.getProperty("reason", FailedPDConstants.DEFAULT_FAILURE_MSG), FailedPDConstants.ERROR_MSG_SIZE);
        int monitorType = FailedPDConstants.defaultMonitorTypeID;
        try {
            // A missing or non-numeric monitorType property falls back to the default type.
            monitorType = Integer.parseInt(p.getProperty(MONITOR_TYPE, String.valueOf(monitorType)));
        } catch (NumberFormatException e) {
            monitorType = FailedPDConstants.defaultMonitorTypeID;
        }
        // One timestamp for the whole batch, so every row written by this call has the same
        // failure time.
        long now = System.currentTimeMillis();
        try {
            switch (operation) {
                case FailedPDConstants.TEST_AND_UPDATE_OPERATION: {
                    // Only suspended polls have a next poll time to bring forward; the other ids
                    // are ignored.
                    List<Long> suspended = new ArrayList<Long>();
                    for (Long id : pds) {
                        if (FailedPDCacheHandler.suspendedPDs.containsKey(id)) {
                            suspended.add(id);
                        }
                    }
                    if (!suspended.isEmpty()) {
                        FailedPDDBUtil.getInstance().updateNextPollTimeInBulk(suspended, FailedPDConstants.TEST_AND_UPDATE_OPERATION);
                    }
                    break;
                }
                case FailedPDConstants.ENABLE_OPERATION:
                    // The props reason becomes the resume message; without one it is
                    // DEFAULT_RESUME_MSG rather than the failure default used above.
                    resumePDsInBulk(pds, FailedPDConstants.LOW_PRIORITY, p.getProperty("reason", FailedPDConstants.DEFAULT_RESUME_MSG));
                    break;
                case FailedPDConstants.SUSPEND_OPERATION: {
                    List<Long> toSuspend = new ArrayList<Long>();
                    List<Long> toDelay = new ArrayList<Long>();
                    for (Long id : pds) {
                        // A disabled poll is not suspended, which would move it back from disabled
                        // to suspended.
                        if (FailedPDCacheHandler.isdisabledPDsContains(id)) {
                            continue;
                        }
                        (FailedPDCacheHandler.suspendedPDs.containsKey(id) ? toDelay : toSuspend).add(id);
                    }
                    // For example, now 1,000,000 and delayedPollIntervalInMS 900,000 give a next
                    // poll time of 1,900,000 for every poll in the batch.
                    long nextPollTime = now + FailedPDConstants.delayedPollIntervalInMS;
                    // The caches change only if the rows were added. Otherwise the ids stay in
                    // failedPDs, and the next failure tries the suspend again.
                    if (!toSuspend.isEmpty()
                            && FailedPDDBUtil.getInstance().processBulkAddInFailedPolldataTable(toSuspend, monitorType, now, nextPollTime,
                                    FailedPDConstants.SUSPENDED, reason, null)) {
                        FailedPDDBUtil.getInstance().updateFPDStausInBulkByIds(toSuspend, FailedPDConstants.SUSPENDED);
                        for (Long id : toSuspend) {
                            FailedPDCacheHandler.failedPDs.remove(id);
                            FailedPDCacheHandler.suspendedPDs.put(id, nextPollTime);
                        }
                        audit(toSuspend, monitorType, p.getProperty("userName"), p.getProperty("hostAddress"),
                                truncateString("Poll suspended - " + reason, FailedPDConstants.AUDIT_MSG_SIZE));
                    }
                    // Polls already suspended just have their next poll time pushed out in the
                    // database.
                    if (!toDelay.isEmpty()) {
                        FailedPDDBUtil.getInstance().updateNextPollTimeInBulk(toDelay, FailedPDConstants.UPDATE_OPERATION);
                    }
                    break;
                }
                case FailedPDConstants.DISABLE_OPERATION: {
                    // A status passed in, such as PARENT_UNMANAGED, is used as it is; -1 or 0
                    // gives DISABLED.
                    int fpdStatus = status > 0 ? status : FailedPDConstants.DISABLED;
                    // The next poll time is set to now. Unlike the suspend case, the caches below
                    // are updated whatever this call returns.
                    FailedPDDBUtil.getInstance().processBulkAddInFailedPolldataTable(pds, monitorType, now, now, fpdStatus, reason, null);
                    FailedPDDBUtil.getInstance().updateFPDStausInBulkByIds(pds, fpdStatus);
                    for (Long id : pds) {
                        FailedPDCacheHandler.failedPDs.remove(id);
                        FailedPDCacheHandler.suspendedPDs.remove(id);
                        FailedPDCacheHandler.addToDisabledPDsCache(id);
                    }
                    // The polls are marked inactive through PollAPI; resumePDsInBulk makes them
                    // active again.
                    setPollsActive(pds, false);
                    audit(pds, monitorType, p.getProperty("userName"), p.getProperty("hostAddress"),
                            truncateString("Poll disabled - " + reason, FailedPDConstants.AUDIT_MSG_SIZE));
                    break;
                }
                default:
                    FailedPDLogger.printLog(1, "FailedPDUtil :: processBulkOperations :: unknown operation :: " + operation);
                    // An unknown operation returns before the summary log, so only the line above
                    // records it.
                    return;
            }
            FailedPDLogger.printLog(4, "FailedPDUtil :: processBulkOperations :: " + operation + " :: count :: " + pds.size() + "::" + reason);
        } catch (Exception e) {
            FailedPDLogger.printErr(1, "FailedPDUtil :: Exception :: processBulkOperations :: " + operation + "::" + pds + "::" + e.getMessage(), e);
        }
    }

    /** The properties a suspend or disable of the background action is done with. */
    public Properties getDefaultSuspendProperties(int actionToDo, Protocols protocol, String reason) {
        Properties props = new Properties();
        props.setProperty("isUserAction", "false");
        props.setProperty("reason", getMessageStrings(actionToDo, protocol, reason, false));
        props.setProperty("actionToDo", String.valueOf(actionToDo));
        return props;
    }

    /**
     * The audit text of a resume (isResume) or suspend done for the reason, one of the event
     * markers of FailedPDConstants (e.g. _DeviceIsUp) or a plain text.
     */
    public String getMessageStrings(int actionToDo, Protocols protocol, String reason, boolean isResume) {
        String cause;
        // The event markers become readable text, and any other reason is used as it is.
        // DEVICE_UNMANAGED and DEVICE_MANAGE_DISABLE both read "Device is unmanaged".
        if (reason == null) {
            cause = isResume ? FailedPDConstants.DEFAULT_RESUME_MSG : FailedPDConstants.DEFAULT_FAILURE_MSG;
        } else if (FailedPDConstants.DEVICE_UP.equals(reason)) {
            cause = "Device is up";
        } else if (FailedPDConstants.DEVICE_DOWN.equals(reason)) {
            cause = "Device is down";
        } else if (FailedPDConstants.DEVICE_MANAGED.equals(reason)) {
            cause = "Device is managed";
        } else if (FailedPDConstants.DEVICE_UNMANAGED.equals(reason)) {
            cause = "Device is unmanaged";
        } else if (FailedPDConstants.DEVICE_PROP_UPDATE.equals(reason)) {
            cause = "Device properties updated";
        } else if (FailedPDConstants.CREDENTIAL_ASSOCIATED.equals(reason)) {
            cause = "Credential associated";
        } else if (FailedPDConstants.CREDENTIAL_UPDATED.equals(reason)) {
            cause = "Credential updated";
        } else if (FailedPDConstants.CREDENTIAL_PASSED.equals(reason)) {
            cause = "Credential test passed";
        } else if (FailedPDConstants.CREDENTIAL_FAILED.equals(reason)) {
            cause = "Credential test failed";
        } else if (FailedPDConstants.CREDENTIAL_NOT_ASSOCIATED.equals(reason)) {
            cause = "No credential associated";
        } else if (FailedPDConstants.CREDENTIAL_DEASSOCITED.equals(reason)) {
            cause = "Credential removed";
        } else if (FailedPDConstants.LONG_TIME_FAIL_DISABLE.equals(reason)) {
            cause = "Failing for a long time";
        } else if (FailedPDConstants.DEVICE_MANAGE_DISABLE.equals(reason)) {
            cause = "Device is unmanaged";
        } else {
            cause = reason;
        }
        // A protocol other than DEFAULT adds its friendly name. A protocol whose friendly name is
        // "SNMP", suspended for DEVICE_DOWN, gives "Poll suspended - SNMP : Device is down".
        if (protocol != null && protocol != Protocols.DEFAULT) {
            cause = MonitorTypes.getInstance().getFriendlyNameOfType(protocol.getValue()) + " : " + cause;
        }
        // A resume takes its text from the resource bundle. Of the non-resume actions, only
        // DISABLE_IMMEDIATELY and TEST_CRED_AND_DISABLE read "Poll disabled"; every other
        // actionToDo reads "Poll suspended".
        String action = isResume ? NmsUtil.GetString("opm.perf.watchdog.poll.resumed")
                : (actionToDo == FailedPDConstants.DISABLE_IMMEDIATELY || actionToDo == FailedPDConstants.TEST_CRED_AND_DISABLE)
                        ? "Poll disabled" : "Poll suspended";
        return action + " - " + cause;
    }

    // -- suspended polls

    /** Lets the suspended poll be polled after the interval, in the cache and the database. */
    public void updateSuspendedTime(Long pollID, long interval) {
        updateSuspendedTime(pollID, Long.valueOf(interval), true);
    }

    public void updateSuspendedTime(Long pollID, Long interval, boolean updateDB) {
        if (pollID == null || interval == null) {
            return;
        }
        // put adds the id to suspendedPDs even if it was not suspended before.
        long nextPollTime = System.currentTimeMillis() + interval.longValue();
        FailedPDCacheHandler.suspendedPDs.put(pollID, nextPollTime);
        if (updateDB) {
            List<Long> ids = new ArrayList<Long>();
            ids.add(pollID);
            // An interval equal to delayedPollIntervalInMS is written as UPDATE_OPERATION, and any
            // other interval as TEST_AND_UPDATE_OPERATION.
            int operation = interval.longValue() == FailedPDConstants.delayedPollIntervalInMS ? FailedPDConstants.UPDATE_OPERATION
                    : FailedPDConstants.TEST_AND_UPDATE_OPERATION;
            FailedPDDBUtil.getInstance().updateNextPollTimeInBulk(ids, operation);
        }
    }

    /**
     * Sets the next poll time of the suspended polls in the cache: after delayedPollIntervalInMS for
     * UPDATE_OPERATION, else after allowNextPollAfterInMS.
     */
    public void updateTimeInSuspendedCacheInBulk(List<Long> pollIDs, int operation) {
        if (pollIDs == null) {
            return;
        }
        // UPDATE_OPERATION gives now + delayedPollIntervalInMS; any other operation gives now +
        // allowNextPollAfterInMS.
        long interval = operation == FailedPDConstants.UPDATE_OPERATION ? FailedPDConstants.delayedPollIntervalInMS
                : FailedPDConstants.allowNextPollAfterInMS;
        long nextPollTime = System.currentTimeMillis() + interval;
        for (Long id : pollIDs) {
            // Unlike updateSuspendedTime, this updates only ids already in suspendedPDs and never
            // adds new ones.
            if (id != null && FailedPDCacheHandler.suspendedPDs.containsKey(id)) {
                FailedPDCacheHandler.suspendedPDs.put(id, nextPollTime);
            }
        }
    }

    /**
     * The interface (or URL, or hardware monitor) of the failed poll was managed or unmanaged. An
     * unmanaged one no longer counts as failing: its row is removed (completelyUnManageInterface) or
     * marked PARENT_UNMANAGED. A managed one is suspended again and tested at the next poll.
     */
    public void updateFailedInterfaceManageUnManageProps(Long pollID, boolean managed, String reason) {
        if (pollID == null) {
            return;
        }
        try {
            List<Long> ids = new ArrayList<Long>();
            ids.add(pollID);
            // Unmanaged: every failure, suspend and disable mark is cleared, so the poll no longer
            // counts as failing. Whether its active flag is changed back is not decided here.
            if (!managed) {
                FailedPDCacheHandler.failedPDs.remove(pollID);
                FailedPDCacheHandler.suspendedPDs.remove(pollID);
                FailedPDCacheHandler.removeFromDisabledPDsCache(pollID);
                if (FailedPDConstants.completelyUnManageInterface) {
                    FailedPDDBUtil.getInstance().removePDFromFailedPolldata(pollID);
                } else {
                    FailedPDDBUtil.getInstance().updateFPDStaus(pollID, FailedPDConstants.PARENT_UNMANAGED);
                }
                audit(ids, FailedPDConstants.defaultMonitorTypeID, null, null, reason == null ? "Unmanaged" : reason);
            } else {
                // Read before the disabled mark is removed on the next line, because it decides
                // whether the poll must be made active again.
                boolean wasDisabled = FailedPDCacheHandler.isdisabledPDsContains(pollID);
                FailedPDCacheHandler.removeFromDisabledPDsCache(pollID);
                FailedPDDBUtil.getInstance().updateFPDStaus(pollID, FailedPDConstants.SUSPENDED);
                if (wasDisabled) {
                    setPollsActive(ids, true);
                }
                // The next poll time is set to now and the database row gets
                // TEST_AND_UPDATE_OPERATION, so the managed poll is tested soon instead of waiting
                // out a delayed interval.
                FailedPDCacheHandler.suspendedPDs.put(pollID, System.currentTimeMillis());
                FailedPDDBUtil.getInstance().updateNextPollTimeInBulk(ids, FailedPDConstants.TEST_AND_UPDATE_OPERATION);
                audit(ids, FailedPDConstants.defaultMonitorTypeID, null, null, reason == null ? "Managed" : reason);
            }
        } catch (Exception e) {
            FailedPDLogger.printErr(1, "FailedPDUtil :: Exception :: updateFailedInterfaceManageUnManageProps :: " + pollID + "::" + e.getMessage(), e);
        }
    }

    // -- background actions and the schedule

    /** Runs the action on the watchdog's action thread, after the ones queued before it. */
    public void reactForBackgroundAction(FailedPDBackgroundActions action) {
        if (action == null) {
            return;
        }
        // Actions that arrive before the watchdog is enabled are dropped, not queued for later.
        if (!watchDogEnabled) {
            FailedPDLogger.printLog(4, "FailedPDUtil :: reactForBackgroundAction :: skipped, watchdog not enabled");
            return;
        }
        // The returned Future is not kept, so an exception thrown by the action is held in it and
        // not logged here; an action must log its own errors.
        actionExecutor.submit(action);
    }

    /** Disables the polls suspended for more than disablePollAfterInMS. */
    public void disableLongTimeFailingPDs() {
        // For example, now 10,000,000 and disablePollAfterInMS 3,600,000 give a cutoff of
        // 6,400,000. The same cutoff is used both to select the polls and to update their rows.
        long before = System.currentTimeMillis() - FailedPDConstants.disablePollAfterInMS;
        Vector<Long> pds = FailedPDDBUtil.getInstance().getLongTimeFailingPDs(before);
        if (pds == null || pds.isEmpty()) {
            return;
        }
        // The caches and the active flags change only if the rows were updated.
        if (FailedPDDBUtil.getInstance().updateFPDsStatusAsDisabled(before)) {
            for (Long id : pds) {
                FailedPDCacheHandler.suspendedPDs.remove(id);
                FailedPDCacheHandler.addToDisabledPDsCache(id);
            }
            setPollsActive(pds, false);
            audit(pds, FailedPDConstants.defaultMonitorTypeID, null, null,
                    getMessageStrings(FailedPDConstants.DISABLE_IMMEDIATELY, null, FailedPDConstants.LONG_TIME_FAIL_DISABLE, false));
        }
        // Not reached when no polls were found, because of the early return above; the run time is
        // recorded only when some polls qualified.
        FailedPDConstants.lastDisablePollRunTime = System.currentTimeMillis();
        FailedPDLogger.printLog(1, "FailedPDUtil :: disableLongTimeFailingPDs :: count :: " + pds.size());
    }

    /** Removes the failed poll rows of unmanaged devices and makes their polls inactive. */
    public void disableUnManagedDevicePDs() {
        Vector<Long> pds = FailedPDDBUtil.getInstance().getUnmanagedDevicePDs();
        if (pds != null && !pds.isEmpty()) {
            FailedPDDBUtil.getInstance().removeUnManagedDevFPDs(pds);
            removePollIdsFromCaches(pds);
        }
        // Runs even when no failed rows were found above, and its row count is only logged.
        int rows = FailedPDDBUtil.getInstance().disableUnManagedDevicePDsAndFPDs();
        FailedPDLogger.printLog(1, "FailedPDUtil :: disableUnManagedDevicePDs :: " + (pds == null ? 0 : pds.size()) + "::" + rows);
    }

    /**
     * Brings the caches and the FailedPolldata table in line: rows of polls gone or no longer
     * suspended are removed, and cache entries without a row dropped.
     */
    public void checkAndCleanStaleCacheVsDBEntries() {
        try {
            FailedPDDBUtil dbUtil = FailedPDDBUtil.getInstance();
            // The database side is cleaned first, so the lookups below see the cleaned rows.
            dbUtil.getAndCleanSuspendedPDsListInDB();
            // A copy of the remove set is taken, so it can be extended and iterated while other
            // threads change the live set.
            List<Long> toRemove = new ArrayList<Long>(FailedPDCacheHandler.getPdsToRemove());
            Vector<Long> notInPolledData = dbUtil.getFailedPDsThoseNotExistinPolledData();
            if (notInPolledData != null) {
                for (Long id : notInPolledData) {
                    if (!toRemove.contains(id)) {
                        toRemove.add(id);
                    }
                }
            }
            // The caches are cleared only if the rows were removed. Otherwise the ids stay in the
            // remove cache, and the next run tries again.
            if (!toRemove.isEmpty() && dbUtil.removePDsFromFailedPolldataInBulk(toRemove)) {
                for (Long id : toRemove) {
                    FailedPDCacheHandler.removeFromAllCaches(id);
                }
            }
            // Passes a snapshot of the suspended ids, so the check is not affected by concurrent
            // changes to the map.
            dbUtil.checkAndCleanStalePDEntriesInCache(new Vector<Long>(FailedPDCacheHandler.suspendedPDs.keySet()));
            if (dbUtil.getStaleFailedCredentialsExists()) {
                dbUtil.removeStaleFailedCredsFromDB();
            }
            FailedPDLogger.printLog(1, "FailedPDUtil :: checkAndCleanStaleCacheVsDBEntries :: removed :: " + toRemove.size());
        } catch (Exception e) {
            FailedPDLogger.printErr(1, "FailedPDUtil :: Exception :: checkAndCleanStaleCacheVsDBEntries :: " + e.getMessage(), e);
        }
    }

    /** Moves the next poll time of polls long overdue to now. */
    public void checkAndUpdatePollTimeExpiredPDs() {
        int rows = FailedPDDBUtil.getInstance().updatePollTimeExpiredPDs();
        FailedPDLogger.printLog(1, "FailedPDUtil :: checkAndUpdatePollTimeExpiredPDs :: rows :: " + rows);
    }

    /** Finds again the devices with a device level failure, and those with disabled polls. */
    public void detuctFailureDevices() {
        // Filled in place by the two lookups: first from FailedPolldata rows, then from polls
        // still counting failures in failedPDs.
        List<String> failedDevices = new Vector<String>();
        FailedPDDBUtil.getInstance().getFailedDeviceListFromFPDTable(failedDevices);
        Vector<Long> failed = new Vector<Long>(FailedPDCacheHandler.failedPDs.keySet());
        if (!failed.isEmpty()) {
            FailedPDDBUtil.getInstance().getFailedDeviceListFromFailureCache(failed, failedDevices);
        }
        // Replaces the set as a whole, so devices no longer failing drop out.
        FailedPDCacheHandler.setFailedMOs(failedDevices);
        FailedPDCacheHandler.detuctFailureMonitorInterfaceDevices();
        FailedPDConstants.lastDeviceLevelFailureCheckRunTime = System.currentTimeMillis();
    }

    public void printCaches(boolean withEntries) {
        // Entries are listed only if the caller asks for them and the additional log is on;
        // otherwise only the sizes are logged.
        FailedPDLogger.printLog(1, "FailedPDUtil :: Caches :: " + FailedPDCacheHandler.getCacheDetails(withEntries && FailedPDConstants.isAdditionalLog));
    }

    /** Mails the failed monitor, interface and credential reports to the administrators. */
    public void emailDiagnosticReport() {
        try {
            String mailIDs = FailedPDDBUtil.getInstance().getAdminUserMailIDs();
            if (mailIDs == null || mailIDs.trim().length() == 0) {
                FailedPDLogger.printLog(1, "FailedPDUtil :: emailDiagnosticReport :: no administrator mail id, report not sent");
                return;
            }
            StringBuilder html = new StringBuilder("<html><body>");
            int rows = 0;
            // The counts are added up so that the mail is sent only if at least one report has a
            // row.
            rows += appendReport(html, FailedPDConstants.FAILED_MONITOR_REPORT, FailedPDConstants.MONITOR_REPORT_HEADERS, "Failed Monitors");
            rows += appendReport(html, FailedPDConstants.FAILED_INTERFACE_REPORT, FailedPDConstants.INTERFACE_REPORT_HEADERS, "Failed Interfaces");
            rows += appendReport(html, FailedPDConstants.FAILED_CREDENTIAL_REPORT, FailedPDConstants.CREDENIAL_REPORT_HEADERS, "Failed Credentials");
            html.append("</body></html>");
            if (rows == 0) {
                FailedPDLogger.printLog(1, "FailedPDUtil :: emailDiagnosticReport :: nothing failed, report not sent");
                return;
            }
            // The address list is split on commas, and each part is passed on as it is.
            OpManagerUtil.getInstance().sendMail(null, html.toString(), "HTML", null, "Data Collection Diagnostic Report",
                    mailIDs.split(","), null, null);
            FailedPDLogger.printLog(1, "FailedPDUtil :: emailDiagnosticReport :: sent to :: " + mailIDs);
        } catch (Exception e) {
            FailedPDLogger.printErr(1, "FailedPDUtil :: Exception :: emailDiagnosticReport :: " + e.getMessage(), e);
        }
    }

    /**
     * The header values give the column titles and the header keys pick the cells. Both loops walk
     * the same map, so titles and cells line up as long as the map is not changed between them.
     */
    private int appendReport(StringBuilder html, int reportType, Map<String, String> headers, String title) {
        List<Properties> data = FailedPDDBUtil.getInstance().getDiasnosticReportData(reportType);
        if (data == null || data.isEmpty()) {
            return 0;
        }
        html.append("<h3>").append(escape(title)).append(" (").append(data.size()).append(")</h3><table border='1'><tr>");
        for (String header : headers.values()) {
            html.append("<th>").append(escape(header)).append("</th>");
        }
        html.append("</tr>");
        for (Properties row : data) {
            html.append("<tr>");
            for (String key : headers.keySet()) {
                html.append("<td>").append(escape(row.getProperty(key, ""))).append("</td>");
            }
            html.append("</tr>");
        }
        html.append("</table>");
        return data.size();
    }

    private static String escape(String s) {
        // The ampersand is replaced first, so the "&" of the entities added next is not escaped
        // again: "a<b&c" becomes "a&lt;b&amp;c".
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    // -- lookups

    /** The failure counts of the device; with needAdvancedInfo also its failed credentials. */
    public Properties getDeviceDiagnosticsInfo(String deviceName, boolean needAdvancedInfo) {
        Properties info = FailedPDDBUtil.getInstance().getDeviceDiagnosticsInfo(deviceName);
        // When the DB lookup returns null, null is returned and no extra details are added.
        if (info != null && needAdvancedInfo) {
            List<String> failedCreds = FailedPDDBUtil.getInstance().getDeviceCredentialFailureInfo(deviceName);
            List<String> credNames = new ArrayList<String>();
            if (failedCreds != null) {
                for (String protocol : failedCreds) {
                    // The failed credential protocols are shown by their friendly names.
                    credNames.add(MonitorTypes.getInstance().getFriendlyNameOfType(protocol));
                }
            }
            info.put("FailedCredentialTypes", credNames);
            // Reflects failedMOs as of the last detuctFailureDevices run, not the current rows.
            info.put("DeviceLevelFailure", Boolean.valueOf(FailedPDCacheHandler.isFailedMOsCacheContains(deviceName)));
        }
        return info;
    }

    /** The polls of the device with the policy (and monitor name, when given). */
    public Vector<PolledData> getPolleddataProps(String deviceName, String policyName, String monitorName) {
        Vector<PolledData> pds = new Vector<PolledData>();
        try {
            // Polls are matched on agent, and on policy and name only when these are given. On an
            // error, whatever was collected so far is returned.
            PollAPI pollAPI = (PollAPI) NmsUtil.getAPI("PollAPI");
            Properties match = new Properties();
            match.setProperty("agent", deviceName);
            if (policyName != null) {
                match.setProperty("policyName", policyName);
            }
            if (monitorName != null) {
                match.setProperty("name", monitorName);
            }
            Vector found = pollAPI.getObjects("PolledData", match);
            if (found != null) {
                for (Object o : found) {
                    pds.add((PolledData) o);
                }
            }
        } catch (Exception e) {
            FailedPDLogger.printErr(1, "FailedPDUtil :: Exception :: getPolleddataProps :: " + deviceName + "::" + policyName + "::"
                    + monitorName + "::" + e.getMessage(), e);
        }
        return pds;
    }

    /**
     * The MSSQL instance a WMI poll's OID is for: "MSSQL$X.Counter.X" is instance X, an OID without
     * an instance ("MSSQL.Counter") is the DEFAULT instance.
     */
    public String getMSSQLInstanceFromOID(String oid) {
        if (oid == null) {
            return "";
        }
        if (oid.startsWith("MSSQL$")) {
            int dot = oid.indexOf('.');
            // "MSSQL$SALES.Buffer" has its dot at 11, giving "SALES", and "MSSQL$SALES" has no
            // dot, giving "SALES". A dot at index 6 (an empty name) returns the whole rest, dot
            // included.
            return dot > 6 ? oid.substring(6, dot) : oid.substring(6);
        }
        // Any OID that does not start with "MSSQL$", such as "MSSQLServer.Counter", counts as the
        // default instance.
        return "DEFAULT";
    }

    public void removePollIdsFromCaches(Vector<Long> pollIDs) {
        if (pollIDs == null) {
            return;
        }
        for (Long id : pollIDs) {
            FailedPDCacheHandler.removeFromAllCaches(id);
        }
        if (FailedPDConstants.isAdditionalLog) {
            FailedPDLogger.printAdditionalLog(1, "FailedPDUtil :: removePollIdsFromCaches :: " + pollIDs);
        }
    }

    /**
     * Logs a failure for the polls named pdName of the device (e.g. its hardware monitor), and
     * hands them to the watchdog when handleDCFailure is set.
     */
    public void errorHandlingHWPD(String pdName, String deviceName, String errorMsg, boolean handleDCFailure) {
        Vector<PolledData> pds = getPolleddataProps(deviceName, null, pdName);
        for (PolledData pd : pds) {
            // Each matching poll is reported separately; handleDCFailure is passed on to decide
            // whether the watchdog acts.
            DataCollectionAudit.getInstance().logFailure(pd, errorMsg, handleDCFailure);
        }
    }

    /** Logs a failure for each poll of the list that got no answer in the poll just made. */
    public void handleMissingPDs(List<PolledData> pds, List<Long> responseReceivedPDs, String errorMsg, boolean handleDCFailure) {
        if (pds == null) {
            return;
        }
        String msg = errorMsg == null ? FailedPDConstants.DEFAULT_FAILURE_MSG : errorMsg;
        for (PolledData pd : pds) {
            // A null response list counts every poll as missing. Ids are boxed to Long, so
            // contains compares them by value.
            if (pd != null && (responseReceivedPDs == null || !responseReceivedPDs.contains(Long.valueOf(pd.getId())))) {
                DataCollectionAudit.getInstance().logFailure(pd, msg, handleDCFailure);
            }
        }
    }

    // -- helpers

    public String truncateString(String str, int maxLength) {
        // A null string is returned as null; one of 300 characters with maxLength 255 comes back
        // with its first 255.
        if (str == null || str.length() <= maxLength) {
            return str;
        }
        return str.substring(0, maxLength);
    }

    public static List<Integer> convertCommaSepeatedStringToListOfInt(String str) {
        List<Integer> list = new ArrayList<Integer>();
        if (str != null) {
            for (String s : str.split(",")) {
                // Blank parts are skipped, so "1, ,3" gives [1, 3]. A non-numeric part throws
                // NumberFormatException to the caller.
                if (s.trim().length() > 0) {
                    list.add(Integer.valueOf(s.trim()));
                }
            }
        }
        return list;
    }

    public static List<Long> convertCommaSepeatedStringToListOfLong(String str) {
        List<Long> list = new ArrayList<Long>();
        if (str != null) {
            for (String s : str.split(",")) {
                // Parses the same way as the int version: blank parts are skipped and a
                // non-numeric part throws.
                if (s.trim().length() > 0) {
                    list.add(Long.valueOf(s.trim()));
                }
            }
        }
        return list;
    }

    /** The first key of the map whose value is the given value, or null. */
    public static Object getKeyForValueFromMap(Map map, String value) {
        if (map == null || value == null) {
            return null;
        }
        // Returns the first match in the map's iteration order; for a HashMap that order is not
        // defined when several keys share the value.
        for (Object o : map.entrySet()) {
            Map.Entry entry = (Map.Entry) o;
            if (value.equals(entry.getValue())) {
                return entry.getKey();
            }
        }
        return null;
    }

    private static List<Long> validIds(List<Long> pollIDs) {
        List<Long> ids = new ArrayList<Long>();
        if (pollIDs != null) {
            for (Long id : pollIDs) {
                // Keeps first-seen order, and only ids above zero.
                if (id != null && id.longValue() > 0 && !ids.contains(id)) {
                    ids.add(id);
                }
            }
        }
        return ids;
    }

    private void audit(List<Long> pds, int monitorType, String userName, String hostAddress, String message) {
        // A null user or address is replaced by the audit defaults, and every row is stamped with
        // the current time.
        FailedPDDBUtil.getInstance().processAuditInBulk(pds, monitorType,
                userName == null ? FailedPDConstants.DEFAULT_AUDIT_USER : userName,
                hostAddress == null ? FailedPDConstants.DEFAULT_AUDIT_ADDRESS : hostAddress,
                System.currentTimeMillis(), message);
    }

    /** Makes the polls active or inactive through the poll module. */
    private void setPollsActive(List<Long> pds, boolean active) {
        if (pds == null || pds.isEmpty()) {
            return;
        }
        PollAPI pollAPI = (PollAPI) NmsUtil.getAPI("PollAPI");
        // Without the poll module nothing is changed, and no error is logged.
        if (pollAPI == null) {
            return;
        }
        for (Long id : pds) {
            try {
                Properties match = new Properties();
                match.setProperty("id", String.valueOf(id));
                // The poll is looked up by id, and only the first match is used.
                Vector found = pollAPI.getObjects("PolledData", match);
                if (found != null && !found.isEmpty()) {
                    PolledData pd = (PolledData) found.get(0);
                    // The poll is modified only when its state differs, so repeated calls cost no
                    // writes.
                    if (pd.getActive() != active) {
                        pd.setActive(active);
                        pollAPI.modifyPoll(pd);
                    }
                }
            } catch (Exception e) {
                // An error on one poll is logged and the loop goes on with the rest.
                FailedPDLogger.printErr(1, "FailedPDUtil :: Exception :: setPollsActive :: " + id + "::" + active + "::" + e.getMessage(), e);
            }
        }
    }
}
