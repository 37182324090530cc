/*
 * Polls one file monitor. Unless the lite-edition flag is set, it runs File.vbs against the
 * monitor's device, stores the returned attributes in the current stats table, checks them against
 * thresholds and records when the next poll is due. A PollingInfo audit record is built only when
 * stats are enabled, and the script step and the audit step both fill it in. When isOPMProbe or
 * isMSPProbe is set and the network share is disconnected, the poll is skipped but still
 * rescheduled.
 */
package com.adventnet.me.opmanager.server.filefolder;

import com.adventnet.me.opmanager.server.audit.PollDataCollAudit;
import com.adventnet.me.opmanager.server.hostresource.HRDetails;
import com.adventnet.me.opmanager.server.hostresource.HostResourceAPI;
import com.adventnet.me.opmanager.server.hostresource.ProcessOutput;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.poll.PollingInfo;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.itomee.SharedFolderConnectionChecker;

import java.util.Hashtable;
import java.util.Map;

public class FileMonitorRunnable implements Runnable{

	private FileMonitorObject fileMonitorObj = null;
        static FileMonitorPollOperation fileMonPollOper = FileMonitorPollOperation.getInstance();

    /**
     * Audit record for the current poll. It stays null unless stats are enabled, and
     * executeScriptCommand reads it to stamp request timings.
     */
    private PollingInfo pInfo = null;
        /**
         * Time the attributes were handed to storage. If a poll returns no data it keeps its
         * earlier value, which is 0 on the first run.
         */
        private long storeTime = 0l;

	public FileMonitorRunnable(FileMonitorObject fileMonitorObj) {
		this.fileMonitorObj = fileMonitorObj;
	}

	public void run() 
        {
	  // Returning here also skips rescheduling, so no next poll time is set in this edition.
	  if(NmsUtil.isOPMLiteEdition)
	  {
		  return;
	  }
	  pollMyMonitors();
        }

    private void pollMyMonitors() 
    {
        // Polls when the server is neither kind of probe, or when the share is connected.
        if(!(NmsUtil.isOPMProbe || NmsUtil.isMSPProbe) ||!SharedFolderConnectionChecker.isNetworkShareDisconnected()){
        long monitorId = fileMonitorObj.getFileMonitorID();
        long schTime = System.currentTimeMillis();
        if(fileMonitorObj.isStatsEnabled())
        {
            pInfo = new PollingInfo(-1L,"FILEMON",fileMonitorObj.opmObj.getDisplayName(),fileMonitorObj.getMonitorName(),fileMonitorObj.getPollInterval());
            pInfo.setMinID(monitorId);
        }
        Map mapFileAttr = executeScriptCommand();
        String statTableName = "STATSDATA" + OpManagerDBUtil.getInstance().getTableName(System.currentTimeMillis());
        // The probe key is appended only for server role 2, giving STATSDATA plus the time-based
        // suffix, "_" and the key.
        if(NmsUtil.getServerRole() == 2) {
            statTableName = statTableName +"_"+NmsUtil.getProbeKey();
        }
        // A null map means the script threw or gave no File.vbs output. Nothing is stored or
        // checked, yet the monitor is still rescheduled and the audit is still written.
        if(mapFileAttr != null)
        {
            this.storeTime = System.currentTimeMillis();
            fileMonPollOper.addFilePropertiesToStatsData(statTableName,monitorId,mapFileAttr,fileMonitorObj);
            FileMonitorEventGenerator.getInstance().parseThresholdValues(mapFileAttr, fileMonitorObj, statTableName);
        
        }
        scheduleForNextPoll(fileMonitorObj);
         if(pInfo != null)
        {
           try
           {
                pInfo.setScheduleTime(schTime);
                PollDataCollAudit.getInstance().checkThresholdAndWrite(pInfo, System.currentTimeMillis(), storeTime,Boolean.TRUE);
        }
        catch(Exception exTest)
        {
                exTest.printStackTrace();
        }
        }

        }else{
            OpManagerLogger.WMI_SCRIPT.log("FileMonitorRunnable::: - Skipped for  "+fileMonitorObj.opmObj.getDisplayName()+" due to Shared fodler disconnection.",3);
            scheduleForNextPoll(fileMonitorObj);
        }
    }

    /**
     * Runs File.vbs for the monitor's path on its device and turns the script output into an
     * attribute map. It returns null when that output is missing or any step throws.
     */
    private Map executeScriptCommand() 
    {
        Map toReturn = null;
        String monitorPath = fileMonitorObj.getFilePath();
        try
        {
        String deviceName = "";
        OpManagerObject opmObj = fileMonitorObj.getOpmanagerObject();
        HRDetails hrd=HostResourceAPI.getInstance().getObject(deviceName=opmObj.getName(), opmObj.getType());
        deviceName=opmObj.getName();
                // t1 marks the request to the device. The offset below runs from t1 to just after
                // the script returns, and it is stamped only when stats are on.
                long t1 = System.currentTimeMillis();
                Hashtable dataFetchHash = FileMonitorUtil.getInstance().executeVBScripting(deviceName,opmObj,hrd,monitorPath,"File.vbs",2);
                ProcessOutput outputObj = (ProcessOutput)dataFetchHash.get("File.vbs");
                hrd = null;
        if(pInfo != null)
        {
            pInfo.setReqToDevTime(t1);
                    pInfo.setReqProcessOffset(t1, System.currentTimeMillis(),Boolean.TRUE);
        }
        // getMonitorvalues parses the whole result table, so outputObj serves only as the presence
        // check.
        if(outputObj != null)
        {
            toReturn = FileMonitorUtil.getInstance().getMonitorvalues(dataFetchHash);
                }
        }catch(Exception e)
        {
            e.printStackTrace();
        }
        return toReturn;
    }

    private void scheduleForNextPoll(FileMonitorObject fileMonitorObj)
    {
        // The next due time is now plus the interval in seconds, counted from the end of this
        // poll; an interval of 300 gives now + 300000 ms.
        fileMonPollOper.updateInRunnable(fileMonitorObj.getFileMonitorID(),System.currentTimeMillis()+(fileMonitorObj.getPollInterval() * 1000l));
    }
	

	
}
