/*
 * Drives scheduled reports in five-minute windows. getInstance lazily creates the singleton and
 * records the current time as the start of the first window. The first run waits until the next
 * five-minute boundary, then creates and starts a Scheduler. If that fails, it reschedules itself
 * on the executor after five minutes. Each triggerSchedulerTask call fetches the schedules between
 * lastExecutedTime and a window end about five minutes ahead and queues each one on the
 * single-thread executor with its own delay. In a finally block it then registers itself with the
 * scheduler to run again at that window end, so the windows chain one after another.
 */
package com.adventnet.me.opmanager.server.ScheduleReports;

import com.adventnet.management.scheduler.Scheduler;
import com.adventnet.me.opmanager.server.BadInitializeException;
import com.adventnet.me.opmanager.server.util.ScheduleReportUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;

import java.util.Calendar;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ScheduleRefresh implements Runnable {

    /**
     * Five minutes, 300,000 ms, used both as the retry interval and as the window length.
     */
    private static final long WAIT_TIME = (5 * 60L * 1000L);

    private static ScheduleRefresh handle = null;
    private static Scheduler scheduler = null;


    /**
     * Start of the next query window, shared across calls; it is advanced to each window's end so
     * consecutive windows meet with no gap.
     */
    private static long lastExecutedTime = -1L;
    private boolean started = false;

    /**
     * One worker thread, so queued report callables and start retries run one at a time.
     */
    private ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);

    public static synchronized ScheduleRefresh getInstance() throws BadInitializeException {

        if (handle == null) {

            handle = new ScheduleRefresh();
            createScheduler();
        }
        return handle;
    }


    private static void createScheduler() throws BadInitializeException {

        Calendar rightnow = Calendar.getInstance();
        lastExecutedTime = rightnow.getTimeInMillis();
    }

    private void waitAndStart() {

        try {
            String name = "SCHEDULE_REPORTS";
            Calendar cal = Calendar.getInstance();
            int minutes = cal.get(Calendar.MINUTE);
            // Rounds up to the next five-minute boundary: at minute 17, mod is 2 and 3 minutes are
            // added, giving :20:00; at minute 0 or 5, mod is 0 and 5 minutes are added, giving :05
            // or :10.
            int mod = minutes % 5;
            if (minutes < 5 && minutes > 0) {
                mod = minutes;
            }

            cal.add(Calendar.MINUTE, mod == 0 ? 5 : (5 - mod));
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);

            long delay = cal.getTimeInMillis() - System.currentTimeMillis();

            OpManagerLogger.printLog(1, " ScheduleReports thread will be started in " + delay + "ms");

            // A boundary that has already passed by the time delay is computed means no sleep.
            if (delay >= 0) {
                Thread.sleep(delay); //sleep until the next trigger point
            }

            scheduler = Scheduler.createScheduler(name, 1);
            scheduler.start();

            OpManagerLogger.printLog(1, " ScheduleReports started...");

        } catch (Exception ex) {
            OpManagerLogger.printErr(1, "Error in schedule wait ", ex);

        }
    }

    @Override
    public void run() {

        if (!started) {
            waitAndStart();
            // Started only once a scheduler exists; otherwise the executor calls run again after
            // WAIT_TIME.
            started = scheduler != null;
            if (!started) {
                executor.schedule(this, WAIT_TIME, TimeUnit.MILLISECONDS);
                return;
            }
        }
        triggerSchedulerTask();

    }

    public void triggerSchedulerTask() {
        Calendar rightnow = Calendar.getInstance();
        // Window end example: now 10:02:37.400 plus five minutes is 10:07:37.400, and truncating
        // to the minute gives 10:07:00.000.
        long endTime = rightnow.getTimeInMillis() + WAIT_TIME; //5 minutes later
        try {
            rightnow.setTimeInMillis(endTime);
            rightnow.set(Calendar.SECOND, 0);
            rightnow.set(Calendar.MILLISECOND, 0);

            endTime = rightnow.getTimeInMillis();

            // In the standard edition no schedules are queued, but the window still advances and
            // the task still re-registers.
            if (!NmsUtil.isOPMStandardEdition) {
                Map<Long, ScheduleReportUtil.ScheduleObject> scheduleMap = ScheduleReportUtil.getInstance().getScheduleObjects(lastExecutedTime, endTime);

                for (Map.Entry<Long, ScheduleReportUtil.ScheduleObject> schedules : scheduleMap.entrySet()) {
                    Long scheduleID = schedules.getKey();
                    ScheduleReportUtil.ScheduleObject scheduleObj = schedules.getValue();
                    Long time = scheduleObj.getTime();

                    long delay = time - System.currentTimeMillis();

                    // Overdue schedules inside the window run at once.
                    delay = delay <= 0 ? 0 : delay; // In case Schedule Time is  less than current Time

                    OpManagerLogger.printLog(4, " ScheduleReports " + scheduleObj.toString() + " scheduled with delay " + delay + "ms");

                    ScheduleReports schrep = new ScheduleReports();
                    ScheduleCallable schedule = new ScheduleCallable(schrep, scheduleID);

                    executor.schedule(schedule, delay, TimeUnit.MILLISECONDS);
                }
            }

            // Reached only without an exception, so a failed window is queried again from the same
            // start next time.
            lastExecutedTime = endTime;

        } catch (Exception ex) {
            OpManagerLogger.printErr(1, "Error in trigger schedule reports ", ex);

        } finally {

            // Needs scheduler to be set, which run ensures before calling; runs even after a
            // failure, so the chain does not stop.
            scheduler.scheduleTask(this, endTime);
        }
    }

    /**
     * Runs one schedule ID's report on the executor and returns that ID.
     */
    class ScheduleCallable implements Callable<Long> {

        final ScheduleReports schrep;
        final Long scheduleID;

        ScheduleCallable(ScheduleReports schrep, Long scheduleID) {
            this.schrep = schrep;
            this.scheduleID = scheduleID;
        }

        @Override
        public Long call() throws Exception {

            OpManagerLogger.printLog(1, "ScheduleReports-DEBUG:Triggering Schedule Report for scheduleId : " + scheduleID);
            schrep.scheduleReportForID(scheduleID);
            return scheduleID;
        }

    }
}
