/*
 * Polls one folder monitor the way the file runnable does, but through Folder.vbs. Its arguments
 * come from updateArgs: the folder path, whether to include subfolders, a wildcard filter and any
 * size or age filter conditions. executeCommand times the script call and returns the two
 * timestamps inside the result map. pollMyMonitors takes them out before the map is stored and
 * checked against thresholds, then puts them in the audit record. Polls skipped on a probe with
 * the share disconnected are still rescheduled.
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
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

public class FolderMonitorRunnable implements Runnable{

	private FolderMonitorObject folderMonitorObj = null;
        static FileMonitorPollOperation fileMonPollOper = FileMonitorPollOperation.getInstance();
	/**
	 * Null until a poll runs with stats enabled.
	 */
	private PollingInfo pInfo = null;
	private long storeTime = 0l;

        public FolderMonitorRunnable(FolderMonitorObject fmObj) 
	{
		this.folderMonitorObj = fmObj;
	}

        public void run() 
	{
	  // Returning here also skips rescheduling.
	  if(NmsUtil.isOPMLiteEdition)
	  {
		  return;
	  }
	  pollMyMonitors();
        }

        private void pollMyMonitors() 
		{
		if(!(NmsUtil.isOPMProbe || NmsUtil.isMSPProbe) || !SharedFolderConnectionChecker.isNetworkShareDisconnected()){
        long monitorId = folderMonitorObj.getFolderMonitorID();
        long schTime = System.currentTimeMillis();
        if(folderMonitorObj.isStatsEnabled())
        {
                pInfo = new PollingInfo(-1L,"FOLDERMON",folderMonitorObj.opmObj.getDisplayName(),folderMonitorObj.monitorName,folderMonitorObj.getPollInterval());
                pInfo.setMinID(monitorId);
        }
        
        Map folderAttr = executeCommand();
        
        
		if(folderAttr != null)
		{
		// The two timing keys must come out of the map before storing, or they would be written to
		// stats and parsed as folder attributes. executeCommand always adds them when it returns a
		// map, so the unboxing never meets null.
		long reqToDev = (Long)folderAttr.remove("reqToDev");
			long respFromDev = (Long)folderAttr.remove("respFromDev");
			//Store StatsData
			String statTableName = "STATSDATA" + OpManagerDBUtil.getInstance().getTableName(System.currentTimeMillis());
			if(NmsUtil.getServerRole() == 2) 
			{
				statTableName = statTableName +"_"+NmsUtil.getProbeKey();
			}
			this.storeTime = System.currentTimeMillis();
			fileMonPollOper.addFolderPropertiesToStatsData(statTableName,monitorId,folderAttr,folderMonitorObj);
			
			//Generate Alert if defined
			FolderMonitorEventGenerator.getInstance().parseThresholdValues(folderAttr, folderMonitorObj, statTableName);
			
			// Unlike the file runnable, the audit is written only when data came back, and before
			// the next poll is scheduled.
			if(pInfo != null)
			{
			   try{
					pInfo.setScheduleTime(schTime);
					pInfo.setReqToDevTime(reqToDev);
					pInfo.setRespFromDevTime(respFromDev);
					PollDataCollAudit.getInstance().checkThresholdAndWrite(pInfo, System.currentTimeMillis(), storeTime,Boolean.TRUE);
				}catch(Exception exTest){
					exTest.printStackTrace();
				}
			}
		}
		scheduleForNextPoll(folderMonitorObj);
        }else{
            OpManagerLogger.WMI_SCRIPT.log("FolderMonitorRunnable::: - Skipped for  "+folderMonitorObj.opmObj.getDisplayName()+" due to Shared fodler disconnection.",3);
            scheduleForNextPoll(folderMonitorObj);
        }
    }

    /**
     * Builds the arguments, runs the script and returns its parsed values plus reqToDev and
     * respFromDev. It returns null when there is no Folder.vbs output or any step throws,
     * including updateArgs.
     */
    private Map executeCommand() 
	{
		Map toReturn = null;
        
        try
        {
			
			OpManagerObject opmObj = folderMonitorObj.getOpmanagerObject();
			HRDetails hrd=HostResourceAPI.getInstance().getObject(opmObj.getName(), opmObj.getType());
			Hashtable<String,String> args = updateArgs(folderMonitorObj);
			
			// The two timestamps bracket only the script call, so argument building and parsing do
			// not count as device time.
			long reqToDev = System.currentTimeMillis();
			Hashtable dataFetchHash = FileMonitorUtil.getInstance().executeVBScripting(opmObj,hrd,args);
			long respFromDev = System.currentTimeMillis();
			ProcessOutput outputObj = (ProcessOutput)dataFetchHash.get("Folder.vbs");
			hrd = null;
			if(outputObj != null)
			{
				toReturn = FileMonitorUtil.getInstance().getMonitorvalues(dataFetchHash);
				toReturn.put("reqToDev",reqToDev);
				toReturn.put("respFromDev",respFromDev);
			}
        }catch(Exception e)
        {
            e.printStackTrace();
        }
        return toReturn;
    }

    private void scheduleForNextPoll(FolderMonitorObject folderMonitorObj)
    {
        // The due time is now plus the interval in seconds; an interval of 60 gives now + 60000
        // ms.
        fileMonPollOper.updateInRunnable(folderMonitorObj.getFolderMonitorID(),System.currentTimeMillis()+(folderMonitorObj.getPollInterval() * 1000l));
    }
	/**
	 * Args to be passed to executeVBScripting.
	 */
	protected Hashtable<String,String> updateArgs(FolderMonitorObject fmObj) throws Exception
	{
		boolean check= fmObj.isSubFolder();
		// A subfolder flag of true is sent as "1" and false as "0".
		int subFldr = check == true ? 1:0;
		Hashtable<String,String> args = new Hashtable<String,String>();
		args.put("folderPath",fmObj.getFolderPath());
		args.put("subFolders",String.valueOf(subFldr));
		// The operation code is fixed at 2 for every poll.
		args.put("operation",String.valueOf(2));
		args.put("filter",fmObj.getWildCard());
		
		Map filterMap = fmObj.getFilterBasedThresh();
		// Without a filter map only the four base arguments are sent, and filterType is left out.
		if(filterMap != null)
		{
			args.put("filterType",String.valueOf(fmObj.getAlertBasedOn()));
			
			for (Iterator it = filterMap.entrySet().iterator(); it.hasNext();) {
				Map.Entry entry = (Map.Entry) it.next();
				String instance = entry.getKey().toString();
				Properties props = (Properties)entry.getValue();
				// Only FileSize and FileAge entries are copied, each as a condition and a value,
				// and other keys are ignored. Hashtable rejects null values, so a missing
				// property, path or wildcard throws, and executeCommand then returns null for that
				// poll.
				if(instance.equals("FileSize") ){
					args.put("sizeCond", props.getProperty("sizeCond"));
					args.put("fileSize", props.getProperty("fileSize"));
				}
				if (instance.equals("FileAge")) {
					args.put("ageCond", props.getProperty("ageCond"));
					args.put("fileAge", props.getProperty("fileAge"));
				}
			}
		}
		return args;
	}

}
