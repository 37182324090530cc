package com.adventnet.me.opmanager.server.scheduler.datastore;

import com.adventnet.me.opmanager.server.scheduler.persistence.DataObject;

/**
 * Keeps the task inputs of the schedules (TaskInput rows) and runs them: a task is scheduled on
 * a schedule, run by executeTask when its time comes, and rescheduled after notifyListener.
 */
public interface DataStore {

    public boolean isMemoryStore();

    /**
     * The schedule is named by its ID here, and by its rows or by its name in the two overloads
     * below.
     */
    public DataObject scheduleWorkFlow(Long scheduleID, DataObject taskInput) throws Exception;

    public DataObject scheduleWorkFlow(DataObject schedule, DataObject taskInput) throws Exception;

    public DataObject scheduleWorkFlow(String scheduleName, DataObject taskInput) throws Exception;

    public DataObject addTaskInput(DataObject taskInput) throws Exception;

    public DataObject getTaskInput(Long instanceID) throws Exception;

    public DataObject updateTaskInput(DataObject taskInput) throws Exception;

    public DataObject updateTaskInput(DataObject taskInput, boolean reschedule) throws Exception;

    /**
     * Runs the task of the input now (the scheduler calls it when the task is due).
     */
    public void executeTask(DataObject taskInput) throws Exception;

    /**
     * Declares no checked exception, so a caller after a run need not handle one; the interface
     * comment has reschedule follow it.
     */
    public void notifyListener(DataObject taskInput);

    public void reschedule(DataObject taskInput) throws Exception;

    public void stop() throws Exception;
}
