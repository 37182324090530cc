/*
 * Turns the outcome of one status poll into a severity by counting consecutive failed polls on the
 * device object and comparing that count with the attention, trouble and critical thresholds from
 * DevicePollingConfigurations; a successful poll resets the count to zero.
 */
package com.adventnet.me.opmanager.server.statuspoll;

import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.severity.SeverityIterator;

public class DebounceCheck {
	
	int criticalSeverity = 0;
	int majorSeverity = 0;
	int minorSeverity = 0;
	int clearSeverity = 0;
	
	public DebounceCheck() {
		com.adventnet.nms.severity.SeverityIterator iter = SeverityInfo.getInstance().getIterator();
		iter.moveToHighest();
		criticalSeverity = iter.getCurrent();
		iter.moveToClear();
		this.majorSeverity = iter.getPrevious(3);
		// Going back to clear before each lookup makes every offset count from the clear position.
		iter.moveToClear();
		this.minorSeverity = iter.getPrevious(2);
		iter.moveToClear();
		this.clearSeverity = iter.getCurrent();
	}
	
	public int checkDebounce(OpManagerObject eObj, boolean isPollSucceeded, DevicePollingConfigurations devPoll){
		// -1 is returned for a failure whose count has not reached any enabled threshold; a
		// threshold of -1 turns its level off.
		int severity = -1;
		int debounceCount = 0;
		
		if(isPollSucceeded){
			severity = this.clearSeverity;
		}else{
			
			debounceCount = eObj.getDebounceCount();
			debounceCount++;
			// the count stops growing once the critical threshold is reached
			if(devPoll.criticalPollCount != -1 && debounceCount >= devPoll.criticalPollCount ){
				debounceCount = devPoll.criticalPollCount;
				severity = criticalSeverity;
			}else if(devPoll.troublePollCount != -1 && debounceCount >= devPoll.troublePollCount ){
				severity = majorSeverity;
			}else if(devPoll.attentionPollCount != -1 && debounceCount >= devPoll.attentionPollCount){
				severity = minorSeverity;
		    }
			
		}
		eObj.setDebounceCount(debounceCount);
		
		return severity;
	}
	
}
