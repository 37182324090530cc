/*
 * Runs the configured script for each PolledData in the batch, records failures and passes the
 * result on for events and storage. For each entry it builds a MultiplePolledData view, executes a
 * ScriptObject through ExecuteScriptHandler, then has ScriptUtil raise events and save data. When
 * the watchdog is enabled it either parks the PolledData as failed or resumes it. An exception for
 * one entry is logged, and the loop moves on to the next.
 */
package com.adventnet.me.opmanager.server.poll;

import com.adventnet.me.opmanager.server.audit.DataCollectionAudit;
import com.adventnet.me.opmanager.server.script.ExecuteScriptHandler;
import com.adventnet.me.opmanager.server.script.ScriptObject;
import com.adventnet.me.opmanager.server.script.ScriptResult;
import com.adventnet.me.opmanager.server.script.ScriptUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.me.opmanager.watchdog.dc.FailedPDUtil;
import com.adventnet.nms.poll.MultiplePolledData;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.poll.ProtocolProvider;

import java.util.Enumeration;
import java.util.Vector;

public class ScriptProvider implements ProtocolProvider {

	private static DataCollectionAudit audit = DataCollectionAudit.getInstance();

	public void collectData(Vector pdatas) {
		Enumeration pdEnu = pdatas.elements();
		while(pdEnu.hasMoreElements()) {

			PolledData pd = (PolledData)pdEnu.nextElement();
			pd.setScheduleTime(System.currentTimeMillis());

            MultiplePolledData mpd = null;
			// A PolledData flagged as multiple is used directly when it is a MultiplePolledData
			// and copied field by field otherwise; unflagged entries leave mpd null for the steps
			// below.
			if(pd.getIsMultiplePolledData()) {
				try{
					mpd=(MultiplePolledData)pd;
				}catch(ClassCastException cce) {
					mpd = new MultiplePolledData();
					mpd.setId(pd.getId());
					mpd.setProperties(pd.getProperties());
					mpd.enableStats(pd.isStatsEnabled());
					mpd.setThreadProcessID(pd.getThreadProcessID());
                    mpd.setScheduleTime(pd.getScheduleTime());
				}
			}

			try {

				ScriptObject scriptObj	= new ScriptObject(mpd);

				OpManagerLogger.printLog(4, "SCRIPT:: PolledData:"+pd.getId()+";ScriptObject:" + scriptObj.completeScriptDetails());//No I18N

				ExecuteScriptHandler scriptHandler	= new ExecuteScriptHandler();
				ScriptResult scriptResult			= scriptHandler.executeScript(scriptObj);

				String errorMsg = scriptResult.getErrMessage();
				// A script counts as failed when it reports an error message or a nonzero exit
				// code.
				if(errorMsg != null || scriptResult.getExitCode() != 0)
					audit.incrementScriptFailureCount();

				OpManagerLogger.printLog(4, "SCRIPT:: PolledData:"+pd.getId()+";scriptResult:" + scriptResult);//No I18N
				ScriptUtil.getInstance().generateEvent(mpd,scriptObj, scriptResult);
				ScriptUtil.getInstance().saveData(mpd, scriptResult);

				if(FailedPDUtil.isWatchDogEnabled()){
					// A stop flag from the result or exit code 4 parks the PolledData; an empty
					// error message falls back to the result message, or to "Polling has failed"
					// when that is blank.
					if(scriptResult.canStopDataColl() || scriptResult.getExitCode() == 4){
						if(errorMsg == null || errorMsg.equals("")){
							errorMsg = scriptResult.getMessage().trim().length() > 0 ? scriptResult.getMessage() : "Polling has failed";
						}
						FailedPDUtil.getInstance().addOrUpdateFailedPDCache(mpd, errorMsg);
					}else{
						FailedPDUtil.getInstance().resumeFailedPD(pd.getId());
					}
				}
			}
			catch(Exception e) {
				OpManagerLogger.printErr(1, "SCRIPT:: Exception caught in ScriptProvider for pd :"+ pd.getId(), e);//No I18N
			}
		}
	}
}
