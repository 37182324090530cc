/*
 * Scheduler hook for the credential test: executeTask turns the task input into task properties
 * and passes them to invokeCredentialTest.
 */
package com.adventnet.me.opmanager.server.credential;

import com.adventnet.me.opmanager.server.ng.schedule.AbstractScheduleTaskDataSource;
import com.adventnet.me.opmanager.server.ng.schedule.ScheduleTaskInput;

import java.util.Properties;

public class ScheduleTestCredentialTask extends AbstractScheduleTaskDataSource{

	@Override
	public void executeTask(ScheduleTaskInput taskInput) {
		Properties taskDetails = ScheduleTestCredentialUtil.getInstance().getTaskDetails(taskInput);
		ScheduleTestCredentialUtil.getInstance().invokeCredentialTest(taskDetails);
	}

	@Override
	public void notify(ScheduleTaskInput taskInput) {
		// The schedule description is updated before the last status; an exception from either is
		// caught and printed here.
		try {
			ScheduleTestCredentialUtil.getInstance().updateScheduleDescription(taskInput);
			ScheduleTestCredentialUtil.getInstance().updateLastScheduleStatus(taskInput);
		} catch (Exception x) {
			x.printStackTrace();
		}

	}

	@Override
	public void initialize(ScheduleTaskInput taskInput){
		//nothing to do

	}

}
