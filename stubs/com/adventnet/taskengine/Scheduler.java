/*
 * Stand-in for the host framework's task engine Scheduler: runs the scheduled tasks kept in the
 * tables Schedule, Periodic, TaskEngine_Task and Scheduled_Task on a ScheduledExecutorService. A
 * task (a Task class) runs for each Scheduled_Task row of admin status 3 (enabled; 4 is disabled),
 * first at its schedule's START_DATE and then every TIME_PERIOD UNIT_OF_TIME (seconds, minutes,
 * hours or days) when a period is set.
 */
package com.adventnet.taskengine;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.DataObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Scheduler {

    private static final Logger LOGGER = Logger.getLogger(Scheduler.class.getName());

    public static final int ENABLED = 3;
    public static final int DISABLED = 4;

    private static Scheduler instance;

    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(2, r -> {
        Thread t = new Thread(r, "TaskEngine");
        t.setDaemon(true);
        return t;
    });

    /** The pending run of each scheduled task, keyed "scheduleId:taskId". */
    private final Map<String, ScheduledFuture<?>> runs = new ConcurrentHashMap<>();

    public static synchronized Scheduler getInstance() {
        if (instance == null) {
            instance = new Scheduler();
            instance.scheduleAll();
        }
        return instance;
    }

    private Scheduler() {
    }

    private void scheduleAll() {
        try (Connection con = RelationalAPI.getInstance().getConnection();
                PreparedStatement ps = con.prepareStatement("SELECT SCHEDULE_ID, TASK_ID FROM Scheduled_Task WHERE ADMIN_STATUS=?")) {
            ps.setInt(1, ENABLED);
            List<long[]> ids = new ArrayList<>();
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    ids.add(new long[] {rs.getLong(1), rs.getLong(2)});
                }
            }
            for (long[] id : ids) {
                schedule(id[0], id[1]);
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Cannot load the scheduled tasks", e);
        }
    }

    /** Sets the admin status of a scheduled task: 3 schedules its runs, any other stops them. */
    public void setScheduledTaskAdminStatus(Long scheduleId, Long taskId, int status) throws Exception {
        try (Connection con = RelationalAPI.getInstance().getConnection();
                PreparedStatement ps = con.prepareStatement("UPDATE Scheduled_Task SET ADMIN_STATUS=? WHERE SCHEDULE_ID=? AND TASK_ID=?")) {
            ps.setInt(1, status);
            ps.setLong(2, scheduleId);
            ps.setLong(3, taskId);
            if (ps.executeUpdate() == 0) {
                throw new Exception("Task " + taskId + " is not scheduled under schedule " + scheduleId);
            }
        }
        cancel(scheduleId, taskId);
        if (status == ENABLED) {
            schedule(scheduleId, taskId);
        }
    }

    /**
     * Stores the Periodic row of the schedule (its START_DATE, TIME_PERIOD and UNIT_OF_TIME) and
     * schedules the enabled tasks of the schedule again from it.
     */
    public void updateSchedule(DataObject scheduleDO) throws Exception {
        Object id = scheduleDO.getFirstValue("Periodic", "SCHEDULE_ID");
        if (id == null) {
            id = scheduleDO.getFirstValue("Schedule", "SCHEDULE_ID");
        }
        if (id == null) {
            throw new Exception("The schedule has no SCHEDULE_ID");
        }
        long scheduleId = ((Number) id).longValue();
        Date start = toDate(scheduleDO.getFirstValue("Periodic", "START_DATE"));
        Object period = scheduleDO.getFirstValue("Periodic", "TIME_PERIOD");
        Object unit = scheduleDO.getFirstValue("Periodic", "UNIT_OF_TIME");
        List<Long> tasks = new ArrayList<>();
        try (Connection con = RelationalAPI.getInstance().getConnection()) {
            try (PreparedStatement ps = con.prepareStatement("UPDATE Periodic SET START_DATE=?, TIME_PERIOD=?, UNIT_OF_TIME=? WHERE SCHEDULE_ID=?")) {
                ps.setTimestamp(1, start == null ? null : new Timestamp(start.getTime()));
                if (period == null) {
                    ps.setNull(2, java.sql.Types.BIGINT);
                } else {
                    ps.setLong(2, ((Number) period).longValue());
                }
                ps.setString(3, unit == null ? null : unit.toString());
                ps.setLong(4, scheduleId);
                if (ps.executeUpdate() == 0) {
                    throw new Exception("No Periodic row for schedule " + scheduleId);
                }
            }
            try (PreparedStatement ps = con.prepareStatement("SELECT TASK_ID FROM Scheduled_Task WHERE SCHEDULE_ID=? AND ADMIN_STATUS=?")) {
                ps.setLong(1, scheduleId);
                ps.setInt(2, ENABLED);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        tasks.add(rs.getLong(1));
                    }
                }
            }
        }
        for (Long taskId : tasks) {
            cancel(scheduleId, taskId);
            schedule(scheduleId, taskId);
        }
    }

    private void cancel(long scheduleId, long taskId) {
        ScheduledFuture<?> run = runs.remove(scheduleId + ":" + taskId);
        if (run != null) {
            run.cancel(false);
        }
    }

    /** Schedules the next run of the task from its schedule's Periodic row. */
    private void schedule(long scheduleId, long taskId) {
        try (Connection con = RelationalAPI.getInstance().getConnection();
                PreparedStatement ps = con.prepareStatement("SELECT p.START_DATE, p.TIME_PERIOD, p.UNIT_OF_TIME, t.TASK_NAME, t.CLASS_NAME"
                        + " FROM Periodic p, TaskEngine_Task t WHERE p.SCHEDULE_ID=? AND t.TASK_ID=?")) {
            ps.setLong(1, scheduleId);
            ps.setLong(2, taskId);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    LOGGER.warning("Schedule " + scheduleId + " or task " + taskId + " not found");
                    return;
                }
                Timestamp start = rs.getTimestamp(1);
                long period = rs.getLong(2);
                long periodMillis = rs.wasNull() ? 0 : toMillis(period, rs.getString(3));
                String taskName = rs.getString(4);
                String className = rs.getString(5);
                long now = System.currentTimeMillis();
                long next = start == null ? now : start.getTime();
                if (next < now) {
                    if (periodMillis <= 0) {
                        return;
                    }
                    next += ((now - next) / periodMillis + 1) * periodMillis;
                }
                final long nextRun = next;
                final long every = periodMillis;
                runs.put(scheduleId + ":" + taskId, executor.schedule(() -> {
                    run(scheduleId, taskId, taskName, className);
                    if (every > 0 && runs.containsKey(scheduleId + ":" + taskId)) {
                        schedule(scheduleId, taskId);
                    }
                }, Math.max(0, nextRun - now), TimeUnit.MILLISECONDS));
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Cannot schedule task " + taskId + " of schedule " + scheduleId, e);
        }
    }

    private void run(long scheduleId, long taskId, String taskName, String className) {
        try {
            Task task = (Task) Class.forName(className).getDeclaredConstructor().newInstance();
            task.executeTask(new TaskContext(scheduleId, taskId, taskName));
        } catch (Throwable t) {
            LOGGER.log(Level.WARNING, "Task " + taskName + " failed", t);
        }
    }

    private static long toMillis(long period, String unit) {
        if (unit == null) {
            return TimeUnit.SECONDS.toMillis(period);
        }
        switch (unit.trim().toLowerCase()) {
            case "minutes":
                return TimeUnit.MINUTES.toMillis(period);
            case "hours":
                return TimeUnit.HOURS.toMillis(period);
            case "days":
                return TimeUnit.DAYS.toMillis(period);
            default:
                return TimeUnit.SECONDS.toMillis(period);
        }
    }

    /** A date from a Date value or from text such as "2024-05-01 9:5:00". */
    private static Date toDate(Object value) throws Exception {
        if (value == null) {
            return null;
        }
        if (value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(value.toString().trim());
    }
}
