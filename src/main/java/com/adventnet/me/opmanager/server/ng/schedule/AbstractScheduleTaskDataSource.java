package com.adventnet.me.opmanager.server.ng.schedule;

/**
 * The work of a kind of schedule: initialize when it is scheduled, executeTask at every run and
 * notify after the run (when the schedule's state is already updated).
 */
public abstract class AbstractScheduleTaskDataSource {

    /**
     * ScheduleHandler logs exceptions from here and still records the run, then reschedules or
     * completes the schedule.
     */
    public abstract void executeTask(ScheduleTaskInput taskInput);

    public abstract void notify(ScheduleTaskInput taskInput);

    public abstract void initialize(ScheduleTaskInput taskInput);
}
