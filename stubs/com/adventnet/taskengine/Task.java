/* Stand-in for the host framework's task engine Task: the work a scheduled task runs. */
package com.adventnet.taskengine;

public interface Task {

    void executeTask(TaskContext taskContext) throws TaskExecutionException;

    void stopTask() throws TaskExecutionException;
}
