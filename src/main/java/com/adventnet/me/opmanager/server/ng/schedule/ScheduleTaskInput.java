package com.adventnet.me.opmanager.server.ng.schedule;

import com.adventnet.persistence.DataObject;

/**
 * One schedule as it is run: its ID, its rows (NGBaseSchedule and its settings in
 * NGScheduleDetails) and its timing.
 */
public class ScheduleTaskInput {

    public Long sched_id;
    public DataObject metaData;
    private final Schedule schedule;

    public ScheduleTaskInput(Long schedID, DataObject metaData, Schedule schedule) {
        this.sched_id = schedID;
        this.metaData = metaData;
        this.schedule = schedule;
    }

    public Schedule getSchedule() {
        return schedule;
    }

    /**
     * Shows only the ID and the timing; the rows in metaData are left out of the text.
     */
    public String toString() {
        return "ScheduleTaskInput[" + sched_id + ", " + schedule + "]";
    }
}
