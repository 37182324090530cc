/*
 * Keeps schedules in the NGBaseSchedule table, with one NGScheduleDetails row per setting, and
 * runs their tasks on a two-thread daemon timer. The first getInstance call arms every active
 * schedule. Each arming places a single delayed run. When it fires, run re-reads the rows, skips
 * schedules that are no longer active, loads the task class named in CLASSNAME and executes it. It
 * then records the run time and either re-arms the schedule or marks it completed. The maps
 * scheduled and inputs, keyed by schedule ID, hold the pending future and the last armed input for
 * each schedule.
 */
package com.adventnet.me.opmanager.server.ng.schedule;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.server.NoDataFoundException;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * The schedules of workflows (task type 1), discoveries (2) and credential tests (4): each is an
 * NGBaseSchedule row (its type, the class that runs it, its status: 1 active, 2 paused, 3
 * completed, and when it last ran) with its settings in NGScheduleDetails. Active schedules are
 * run at their times; after its last run a schedule is completed.
 */
public class ScheduleHandler {

    public static final int WORKFLOW_TASK = 1;
    public static final int DISCOVERY_TASK = 2;
    public static final int CREDENTIAL_TEST_TASK = 4;

    /**
     * Maps a task type to the class stored in CLASSNAME. A type with no entry, such as 3, stores
     * null, and getDataSource then returns null, so its runs only record their time.
     */
    private static final Map<Integer, String> TASK_CLASSES = new HashMap<Integer, String>();

    static {
        TASK_CLASSES.put(Integer.valueOf(WORKFLOW_TASK), "com.adventnet.me.opmanager.server.rba.WorkflowScheduleTask");
        TASK_CLASSES.put(Integer.valueOf(DISCOVERY_TASK), "com.me.opmanager.server.discovery.ScheduleDiscoveryTask");
        TASK_CLASSES.put(Integer.valueOf(CREDENTIAL_TEST_TASK), "com.adventnet.me.opmanager.server.credential.ScheduleTestCredentialTask");
    }

    private static ScheduleHandler handler = null;

    /**
     * With two threads, at most two runs execute at once. The threads are daemons, so pending
     * schedules do not keep the JVM alive.
     */
    private final ScheduledExecutorService timer = Executors.newScheduledThreadPool(2, r -> {
        Thread t = new Thread(r, "NGScheduler");
        t.setDaemon(true);
        return t;
    });
    /**
     * Holds at most one pending future per schedule ID. An entry is removed when it fires or is
     * cancelled.
     */
    private final Map<Long, ScheduledFuture<?>> scheduled = new ConcurrentHashMap<Long, ScheduledFuture<?>>();
    /**
     * Keeps the input each schedule was last armed with, so run can re-arm it when re-reading the
     * rows fails.
     */
    private final Map<Long, ScheduleTaskInput> inputs = new ConcurrentHashMap<Long, ScheduleTaskInput>();

    private ScheduleHandler() {
    }

    /**
     * Synchronized, so the stored schedules are armed by only one instance.
     */
    public static synchronized ScheduleHandler getInstance() {
        if (handler == null) {
            handler = new ScheduleHandler();
            handler.scheduleActive();
        }
        return handler;
    }

    /**
     * Runs the active schedules that are stored.
     */
    private void scheduleActive() {
        try {
            // Status 1 selects the active schedules.
            DataObject dObj = DataAccess.get("NGBaseSchedule", new Criteria(new Column("NGBaseSchedule", "SCHED_STATUS"), Integer.valueOf(1), QueryConstants.EQUAL));
            for (Iterator it = dObj.getRows("NGBaseSchedule"); it.hasNext();) {
                Long id = (Long) ((Row) it.next()).get("ID");
                // The try wraps the whole loop, so an exception on one row stops the arming of the
                // rows after it.
                ScheduleTaskInput ti = getTaskInput(id);
                scheduleTask(ti);
            }
        } catch (Exception e) {
            OpManagerLogger.printLog(2, "ScheduleHandler: cannot schedule the stored schedules: " + e);
        }
    }

    public ScheduleTaskInput addSchedule(Map schedMap) throws DataAccessException, NoDataFoundException {
        return addSchedule(schedMap, WORKFLOW_TASK);
    }

    /**
     * Stores a new active schedule of the task type with the settings of schedMap.
     */
    public ScheduleTaskInput addSchedule(Map schedMap, int taskType) throws DataAccessException, NoDataFoundException {
        // The settings are parsed before anything is stored, and the parsed Schedule supplies
        // SCHED_TYPE.
        Schedule schedule = new Schedule(schedMap);
        Row base = new Row("NGBaseSchedule");
        base.set("SCHED_TYPE", Integer.valueOf(schedule.getSchedType()));
        base.set("TASKTYPE", Integer.valueOf(taskType));
        base.set("CLASSNAME", TASK_CLASSES.get(Integer.valueOf(taskType)));
        base.set("SCHED_STATUS", Integer.valueOf(1));
        base.set("CREATEDTIME", Long.valueOf(System.currentTimeMillis()));
        DataObject dObj = DataAccess.constructDataObject();
        dObj.addRow(base);
        // DataAccess.add returns the stored object, whose row carries the generated ID that the
        // detail rows need.
        dObj = DataAccess.add(dObj);
        Long id = (Long) dObj.getFirstRow("NGBaseSchedule").get("ID");
        addDetails(id, schedMap);
        // The new schedule is returned but not armed here.
        return getTaskInput(id);
    }

    /**
     * Replaces the settings of the schedule schedID; it is active again.
     */
    public ScheduleTaskInput updateSchedule(Map schedMap) throws DataAccessException, NoDataFoundException {
        // schedID may come as a number or a string. Either form goes through its string, and a
        // non-numeric value throws NumberFormatException.
        Long id = Long.valueOf(String.valueOf(schedMap.get("schedID")));
        DataObject dObj = DataAccess.get("NGBaseSchedule", new Criteria(new Column("NGBaseSchedule", "ID"), id, QueryConstants.EQUAL));
        if (dObj.isEmpty()) {
            throw new NoDataFoundException("No schedule with the ID " + id);
        }
        Row base = dObj.getFirstRow("NGBaseSchedule");
        base.set("SCHED_TYPE", Integer.valueOf(new Schedule(schedMap).getSchedType()));
        base.set("SCHED_STATUS", Integer.valueOf(1));
        dObj.updateRow(base);
        DataAccess.update(dObj);
        // Deleting the old detail rows first keeps a setting that was dropped from surviving.
        DataAccess.delete(new Criteria(new Column("NGScheduleDetails", "ID"), id, QueryConstants.EQUAL));
        addDetails(id, schedMap);
        // Any pending run is cancelled, and the schedule is not re-armed here.
        cancel(id);
        return getTaskInput(id);
    }

    private void addDetails(Long id, Map schedMap) throws DataAccessException {
        DataObject details = DataAccess.constructDataObject();
        for (Object key : schedMap.keySet()) {
            // schedID is already the row's key, so it is not stored as a setting.
            if ("schedID".equals(key)) {
                continue;
            }
            Object value = schedMap.get(key);
            Row row = new Row("NGScheduleDetails");
            row.set("ID", id);
            row.set("PROPNAME", key.toString());
            // A String[] value is joined with commas, so {"a","b"} becomes "a,b". A null value is
            // stored as "null".
            row.set("PROPVALUE", value instanceof String[] ? String.join(",", (String[]) value) : String.valueOf(value));
            details.addRow(row);
        }
        if (!details.isEmpty()) {
            DataAccess.add(details);
        }
    }

    /**
     * The schedule with its rows.
     */
    public ScheduleTaskInput getTaskInput(Long id) throws DataAccessException, NoDataFoundException {
        SelectQuery sq = new SelectQueryImpl(new Table("NGBaseSchedule"));
        sq.addSelectColumn(new Column("NGBaseSchedule", "*"));
        sq.addSelectColumn(new Column("NGScheduleDetails", "*"));
        // The left join keeps the base row when a schedule has no detail rows.
        sq.addJoin(new Join("NGBaseSchedule", "NGScheduleDetails", new String[]{"ID"}, new String[]{"ID"}, Join.LEFT_JOIN));
        sq.setCriteria(new Criteria(new Column("NGBaseSchedule", "ID"), id, QueryConstants.EQUAL));
        DataObject dObj = DataAccess.get(sq);
        if (dObj.isEmpty()) {
            throw new NoDataFoundException("No schedule with the ID " + id);
        }
        return new ScheduleTaskInput(id, dObj, new Schedule(getSettings(dObj)));
    }

    private static Map getSettings(DataObject dObj) throws DataAccessException {
        Map settings = new HashMap();
        for (Iterator it = dObj.getRows("NGScheduleDetails"); it.hasNext();) {
            Row row = (Row) it.next();
            settings.put(row.get("PROPNAME"), row.get("PROPVALUE"));
        }
        // When no schedType setting is stored, it is taken from the base row, so a SCHED_TYPE of 2
        // becomes "2".
        if (!settings.containsKey("schedType")) {
            settings.put("schedType", String.valueOf(dObj.getFirstRow("NGBaseSchedule").get("SCHED_TYPE")));
        }
        return settings;
    }

    /**
     * The settings of the schedule with its frequency (scheduleFrequency) and status.
     */
    public Map getScheduledDetails(Long schedID) {
        // On any failure the error is logged and the map is returned as filled so far, possibly
        // empty.
        Map details = new HashMap();
        try {
            ScheduleTaskInput ti = getTaskInput(schedID);
            details.putAll(ti.getSchedule().getSettings());
            details.put("scheduleFrequency", ti.getSchedule().toString());
            details.put("schedStatus", ti.metaData.getFirstRow("NGBaseSchedule").get("SCHED_STATUS"));
        } catch (Exception e) {
            OpManagerLogger.printLog(2, "ScheduleHandler: cannot read the schedule " + schedID + ": " + e);
        }
        return details;
    }

    /**
     * Runs the schedule's task at its next run; a once schedule whose time has passed is not run.
     */
    void scheduleTask(final ScheduleTaskInput taskInput) {
        // Cancelling first keeps one pending run per schedule.
        cancel(taskInput.sched_id);
        long next = taskInput.getSchedule().nextAfter(System.currentTimeMillis());
        long now = System.currentTimeMillis();
        // If the schedule yields no time after now, it is left unarmed, and its earlier entry in
        // inputs stays.
        if (next < now) {
            return;
        }
        try {
            // The data source is initialized on every arming. A failure is only logged, and the
            // run is armed anyway.
            AbstractScheduleTaskDataSource ds = getDataSource(taskInput);
            if (ds != null) {
                ds.initialize(taskInput);
            }
        } catch (Exception e) {
            OpManagerLogger.printLog(2, "ScheduleHandler: cannot initialize the schedule " + taskInput.sched_id + ": " + e);
        }
        inputs.put(taskInput.sched_id, taskInput);
        // The delay is the gap from now to the next time, so a next time 60000 ms ahead fires
        // after 60 seconds.
        scheduled.put(taskInput.sched_id, timer.schedule(() -> run(taskInput.sched_id), next - now, TimeUnit.MILLISECONDS));
    }

    private void cancel(Long id) {
        ScheduledFuture<?> f = scheduled.remove(id);
        if (f != null) {
            // Passing false lets a run that is already executing finish.
            f.cancel(false);
        }
    }

    private AbstractScheduleTaskDataSource getDataSource(ScheduleTaskInput taskInput) throws Exception {
        String className = (String) taskInput.metaData.getFirstRow("NGBaseSchedule").get("CLASSNAME");
        if (className == null) {
            return null;
        }
        // The class needs a no-argument constructor and must extend
        // AbstractScheduleTaskDataSource, or the cast throws.
        return (AbstractScheduleTaskDataSource) Class.forName(className).getDeclaredConstructor().newInstance();
    }

    private void run(Long id) {
        // This future has fired, so its entry is dropped.
        scheduled.remove(id);
        ScheduleTaskInput taskInput;
        Row base;
        try {
            // Re-reading here picks up any edits made since the schedule was armed.
            taskInput = getTaskInput(id);
            base = taskInput.metaData.getFirstRow("NGBaseSchedule");
        } catch (Exception e) {
            OpManagerLogger.printLog(2, "ScheduleHandler: cannot read the schedule " + id + " for its run: " + e);
            ScheduleTaskInput last = inputs.remove(id);
            // A schedule that was deleted (NoDataFoundException) is not re-armed. Other read
            // failures re-arm the last known input.
            if (!(e instanceof NoDataFoundException) && last != null) {
                scheduleTask(last);
            }
            return;
        }
        // Paused or completed schedules end here without being re-armed.
        if (((Number) base.get("SCHED_STATUS")).intValue() != 1) {
            return;
        }
        AbstractScheduleTaskDataSource ds = null;
        try {
            ds = getDataSource(taskInput);
            if (ds != null) {
                ds.executeTask(taskInput);
            }
        } catch (Exception e) {
            // A failing task is logged, and its run is still recorded.
            OpManagerLogger.printLog(2, "ScheduleHandler: exception in the run of the schedule " + id + ": " + e);
        }
        // A schedule repeats only when a time after now exists and its type is not 1. A type-1
        // schedule is therefore completed after one run.
        boolean again = taskInput.getSchedule().nextAfter(System.currentTimeMillis()) > System.currentTimeMillis() && taskInput.getSchedule().getSchedType() != 1;
        try {
            // The base row is read fresh so the update applies to its current values.
            DataObject dObj = DataAccess.get("NGBaseSchedule", new Criteria(new Column("NGBaseSchedule", "ID"), id, QueryConstants.EQUAL));
            Row row = dObj.getFirstRow("NGBaseSchedule");
            row.set("LASTEXECUTIONTIME", new Timestamp(System.currentTimeMillis()));
            if (!again) {
                row.set("SCHED_STATUS", Integer.valueOf(3));
            }
            dObj.updateRow(row);
            DataAccess.update(dObj);
            // Re-reading lets notify see the new LASTEXECUTIONTIME and status.
            taskInput = getTaskInput(id);
            if (ds != null) {
                ds.notify(taskInput);
            }
        } catch (Exception e) {
            OpManagerLogger.printLog(2, "ScheduleHandler: cannot record the run of the schedule " + id + ": " + e);
        }
        // The schedule is re-armed with the re-read input, or with the earlier one if recording
        // the run failed.
        if (again) {
            scheduleTask(taskInput);
        }
    }
}
