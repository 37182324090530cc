package com.adventnet.me.opmanager.server.scheduler;

import com.adventnet.me.opmanager.server.scheduler.datastore.AbstractStore;
import com.adventnet.me.opmanager.server.scheduler.persistence.DataObject;
import com.adventnet.me.opmanager.server.scheduler.persistence.Row;

import java.sql.Timestamp;

/**
 * A task input waiting in the TimeMap: the input, whether its store keeps it in memory, and the
 * store that runs and reschedules it.
 */
public class TaskInputWrapper {

    private final DataObject taskInput;
    private final boolean memoryStore;
    private final AbstractStore store;

    public TaskInputWrapper(DataObject taskInput, boolean memoryStore, AbstractStore store) {
        this.taskInput = taskInput;
        this.memoryStore = memoryStore;
        this.store = store;
    }

    public DataObject getTaskInput() {
        return taskInput;
    }

    public boolean isMemoryStore() {
        return memoryStore;
    }

    public AbstractStore getStore() {
        return store;
    }

    private Row row() {
        return taskInput.getFirstRow("TaskInput");
    }

    public Long getInstanceID() {
        Row r = row();
        // The value is cast, so anything but a Long in TI_INSTANCEID throws ClassCastException.
        return r == null ? null : (Long) r.get("TI_INSTANCEID");
    }

    public Long getScheduleID() {
        Row r = row();
        return r == null ? null : (Long) r.get("TI_SCHEDULEID");
    }

    /**
     * When the task is due; -1 when it has no time.
     */
    public long getScheduleTime() {
        // Accepts a Timestamp or epoch milliseconds. A missing row or any other type gives -1,
        // which addToTimeMap refuses.
        Row r = row();
        Object t = r == null ? null : r.get("TI_SCHEDULETIME");
        if (t instanceof Timestamp) {
            return ((Timestamp) t).getTime();
        }
        if (t instanceof Number) {
            return ((Number) t).longValue();
        }
        return -1;
    }
}
