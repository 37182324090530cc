/*
 * Category poller whose only work is to hand each polled object to SwitchStackPollHandler as a
 * collection outside discovery. poll returns null at once, because collection runs later on the
 * handler's thread pool, and any node that fails the handler's checks is skipped quietly. This
 * class holds no state of its own, so the failure, alarm, state-change and managed/unmanaged hooks
 * below have nothing to update. Initialization with a category name needs no setup. Any
 * switch-stack data comes from the collector tasks, not from this poller's return values.
 */
package com.adventnet.me.opmanager.switchstack;

import com.adventnet.me.opmanager.server.DefaultCategoryPoller;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.alertdb.Alert;
import com.adventnet.nms.poll.CollectedInfo;
import com.adventnet.nms.poll.MultiplePolledData;
import com.adventnet.nms.poll.PolledData;

import java.util.Vector;

public class SwitchStackPoller extends DefaultCategoryPoller
{
	/**
	 * Passing false for isDiscovery marks this as a regular poll, not a discovery run; the null
	 * return means that no collected data is produced here.
	 */
	@Override
	public Vector poll(com.adventnet.me.opmanager.topodb.OpManagerObject empObj, PolledData pdata, com.adventnet.nms.poll.CollectedInfo info, com.adventnet.nms.poll.MultiplePolledData mpd) {
		SwitchStackPollHandler.getInstance().collectData(empObj, false);
		return null;
	}

	@Override
	public void initialize(String category)
	{
//		Not implemented
	}

	/**
	 * A device failure leaves nothing to clean up, because no stack data is cached by this poller.
	 */
	@Override
	public void handleDeviceFail(com.adventnet.me.opmanager.topodb.OpManagerObject empObj, PolledData pdata, com.adventnet.nms.poll.CollectedInfo info, com.adventnet.nms.poll.MultiplePolledData mpd) {
//		Not implemented
	}

	@Override
	public void handleAlarmClearOrDelete(com.adventnet.me.opmanager.topodb.OpManagerObject empObj, Alert alert, PolledData pdata) {
//		Not implemented

	}

	/**
	 * The state-start hooks do not stop collection: poll keeps queueing work whenever the
	 * framework calls it.
	 */
	@Override
	public void startDownState(com.adventnet.me.opmanager.topodb.OpManagerObject opmObj) {
//		Not implemented

	}

	@Override
	public void startDependentUnavailable(com.adventnet.me.opmanager.topodb.OpManagerObject opmObj) {
//		Not implemented

	}

	@Override
	public void startOnHold(com.adventnet.me.opmanager.topodb.OpManagerObject opmObj) {
//		Not implemented

	}

	@Override
	public void startMaintenance(com.adventnet.me.opmanager.topodb.OpManagerObject opmObj)
	{
//		Not implemented
	}

	@Override
	public void endDownState(OpManagerObject opmObj)
	{
//		Not implemented
	}

	@Override
	public void endDependentUnavailable(OpManagerObject opmObj)
	{
//		Not implemented
	}

	@Override
	public void endOnHold(OpManagerObject opmObj)
	{
//		Not implemented
	}

	@Override
	public void endMaintenance(OpManagerObject opmObj)
	{
//		Not implemented
	}

	/**
	 * Changing managed status keeps nothing here; whether polling continues is decided by whether
	 * the framework calls poll.
	 */
	@Override
	protected void setUnManaged(OpManagerObject opmObj, int state)
	{
//		Not implemented
	}

	@Override
	protected void setManaged(OpManagerObject opmObj, int prevState)
	{
//		Not implemented
	}

}
