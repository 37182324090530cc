/* Stand-in for the host framework's TaskContext: which scheduled task a run is for. */
package com.adventnet.taskengine;

public class TaskContext {

    private final Long scheduleId;
    private final Long taskId;
    private final String taskName;

    public TaskContext(Long scheduleId, Long taskId, String taskName) {
        this.scheduleId = scheduleId;
        this.taskId = taskId;
        this.taskName = taskName;
    }

    public Long getScheduleId() {
        return scheduleId;
    }

    public Long getTaskId() {
        return taskId;
    }

    public String getTaskName() {
        return taskName;
    }
}
