/*
 * Runs VACUUM ANALYZE on a pooled connection and then hands itself back to the scheduler for the
 * next occurrence of the configured time of day, whether the vacuum succeeded or not. The
 * constructor reads the time once from a system property. nextScheduleTime turns an hour and
 * minute into an absolute time in milliseconds, and run reschedules through it. The hour and
 * minute fields are public and are read each time the task reschedules, so a change to them
 * applies from the next scheduling on.
 */
package com.adventnet.me.opmanager.server.vacuumscheduler;

import com.adventnet.management.scheduler.Scheduler;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.sql.Connection;
import java.sql.Statement;
import java.util.Calendar;

/**
 * Vacuums and analyzes the PostgreSQL database once a day at VACUUM_ANALYZE_TIME (HH:mm, 02:00
 * when not set) and schedules itself for the next day.
 */
public class VacuumAnalyzeTask implements Runnable {

    public int vacuumAnalyzeScheduleHour = 2;
    public int vacuumAnalyzeScheduleMinute = 0;

    private final Scheduler scheduler;

    public VacuumAnalyzeTask(Scheduler scheduler) {
        this.scheduler = scheduler;
        String time = System.getProperty("VACUUM_ANALYZE_TIME");
        // matches needs the whole string to fit, one or two digits on each side; anything else
        // keeps the 02:00 default.
        if (time != null && time.matches("\\d{1,2}:\\d{1,2}")) {
            // The modulo folds values that are out of range instead of rejecting them: "25:75"
            // gives hour 1 and minute 15.
            vacuumAnalyzeScheduleHour = Integer.parseInt(time.split(":")[0]) % 24;
            vacuumAnalyzeScheduleMinute = Integer.parseInt(time.split(":")[1]) % 60;
        }
    }

    /**
     * The next time of the day at hour:minute, today if it is still to come, else tomorrow.
     */
    public long nextScheduleTime(int hour, int minute) {
        Calendar cal = Calendar.getInstance();
        long now = cal.getTimeInMillis();
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        // Using <= means a time equal to now also moves to tomorrow, so a run finishing at
        // 02:00:00.4 schedules 02:00 of the next day and not the moment just passed; at 14:30 with
        // hour 2, today's 02:00 is past and tomorrow's is returned.
        if (cal.getTimeInMillis() <= now) {
            cal.add(Calendar.DATE, 1);
        }
        return cal.getTimeInMillis();
    }

    public void run() {
        long start = System.currentTimeMillis();
        Connection con = null;
        Statement stmt = null;
        try {
            con = ConnectionPool.getInstance().getConnection();
            stmt = con.createStatement();
            stmt.execute("VACUUM ANALYZE");
            OpManagerLogger.printLog(3, "VacuumAnalyzeTask: vacuum analyze done in " + (System.currentTimeMillis() - start) + " ms");
        } catch (Exception e) {
            // Only the message is logged and nothing is rethrown, so the finally block still
            // reschedules.
            OpManagerLogger.printLog(2, "VacuumAnalyzeTask: vacuum analyze failed: " + e.getMessage());
        } finally {
            // Close errors are swallowed so they cannot skip the rescheduling below.
            try {
                if (stmt != null) {
                    stmt.close();
                }
                if (con != null) {
                    con.close();
                }
            } catch (Exception e) {
            }
            // Rescheduling sits in finally so a failed vacuum does not end the daily cycle; with a
            // null scheduler the task runs only once.
            if (scheduler != null) {
                scheduler.scheduleTask(this, nextScheduleTime(vacuumAnalyzeScheduleHour, vacuumAnalyzeScheduleMinute));
            }
        }
    }
}
