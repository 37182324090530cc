/*
 * Pauses a runbook for a configured number of milliseconds, then logs a clear-status entry with
 * the delay in readable units. An interruption is logged as a warning instead.
 */
package com.adventnet.me.opmanager.server.rba.task;

import com.adventnet.me.opmanager.server.rba.RBExecutionResult;
import com.adventnet.me.opmanager.server.rba.RunBookTask;
import com.adventnet.me.opmanager.server.rba.TaskInput;
import com.adventnet.me.opmanager.server.rba.TaskLog;
import com.adventnet.nms.util.NmsUtil;

import java.text.MessageFormat;

public class DelayExecution extends AbstractExecution {

	/**
	 * The method is synchronized because wait() needs the object's monitor. A zero delay skips the
	 * wait, since wait(0) would block until notified.
	 */
	@Override
	public synchronized int executeTask(RunBookTask mainTask,TaskInput taskInput,RBExecutionResult result) {

		try {
			long delayPeriod = Long.parseLong(mainTask.additionalProp.getProperty("delayInMilliSecond", "1000"));
			if (delayPeriod != 0) {
				wait(delayPeriod);
			}
			return result.addLog(mainTask,new TaskLog(CLEAR_STATUS,MessageFormat.format(NmsUtil.GetString("webclient.workflow.wfdelay"), formatThis(delayPeriod))));
		} catch (InterruptedException ie) {
			ie.printStackTrace();
			return result.addLog(mainTask, new TaskLog(WARNING_STATUS,NmsUtil.GetString("Someone has interrupted before the wait period is over.")), 1);
		}
	}

	/**
	 * Reduces the delay to whole seconds and picks the largest even unit. For example, 90000 ms
	 * becomes 90 seconds, 120000 ms becomes 2 minutes, and 7200000 ms becomes 2 hours. Anything
	 * under one second shows as 0 seconds.
	 */
	private String formatThis(long millis) {

		millis = millis / 1000;
		if(millis % 60 > 0 || millis <= 0){
			return MessageFormat.format(NmsUtil.GetString("webclient.general.nseconds"), millis);
		}
		millis = millis / 60;
		if(millis % 60 > 0){
			return MessageFormat.format(NmsUtil.GetString("webclient.general.nminutes"), millis);
		}
		return MessageFormat.format(NmsUtil.GetString("webclient.general.nhours"), (millis / 60));
	}
}
