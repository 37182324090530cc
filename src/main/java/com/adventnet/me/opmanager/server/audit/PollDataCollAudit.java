/*
 * Collects polling statistics per protocol and dumps them to the poll log at a fixed interval. The
 * constructor reads the threshold and the logging flags through PollingStatsUtil. Each
 * checkThresholdAndWrite overload walks the polled items and passes each one to its protocol's
 * PollStatsAudit, which getProtocolAuditStats creates on first use. initPollDataDumpScheduler
 * starts a timer that calls writePollStatsLog every five minutes to dump and clear each protocol's
 * stats. stopPollStatsDataColl waits for PollDataStatsCollection to finish, cancels that timer and
 * deletes the temp files. setMonitorLog and debugLog turn per-protocol debug logging on and off
 * and check it through the static protoDebugMap.
 */
package com.adventnet.me.opmanager.server.audit;

import com.adventnet.me.opmanager.server.util.PollDataStatsCollection;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.poll.PollingInfo;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

public class PollDataCollAudit
{
	/**
	 * Built lazily by getInstance.
	 */
	private static PollDataCollAudit pdAuditInst =  null;

	// to maintain the stats for each protocol
	public static ConcurrentHashMap<String,PollStatsAudit> protoStatsMap = new ConcurrentHashMap<String,PollStatsAudit>();

	//This map brings together each protocol with the number of thread allocated to collect the
	//polldata for that particular protocol.
	public static ConcurrentHashMap<String,Integer> protoThreadMap = new ConcurrentHashMap<String,Integer>();

	//To check whether debug log has to be written for a specific protocol
	public static ConcurrentHashMap<String,Boolean> protoDebugMap = new ConcurrentHashMap<String,Boolean>();

	// To list the Audit stats
	public PollStatsAudit[] auditList = null;

	// Poll data processing time threshold
	private long pollTTime = 3000L;
	/**
	 * Set from PD_STATSLOG_DEBUG in the constructor and passed to every updatePollDataStats call.
	 */
	public static boolean isPDStatsLog = Boolean.FALSE;
	private static Logger pollLogger = Logger.getLogger("MONITOR_POLLLOG");

	/**
	 * This flag and the two below are switched on by STAT_OPTDATA tokens in the constructor and
	 * are never reset to false here.
	 */
	public static boolean showAgent = Boolean.FALSE;

	public static boolean showSaveTime = Boolean.FALSE;

	public static boolean showRespGenTime = Boolean.FALSE;

	/**
	 * A Timer made with this constructor runs on a non-daemon thread; once stopPollStatsDataColl
	 * cancels it, it cannot schedule again.
	 */
	Timer pollDataAuditScheduleExec = new Timer("POLLSTATSLOG_SCHEDULER") ;

	// Constructor
	private PollDataCollAudit() {
		PollingStatsUtil pollingStatsUtil = PollingStatsUtil.getInstance();
		// A value that is not numeric makes Long.parseLong throw, and that exception leaves both
		// the constructor and getInstance.
		pollTTime = pollingStatsUtil.getProperty("PD_PROCTIME_THRESHOLD") != null ? Long.parseLong(pollingStatsUtil.getProperty("PD_PROCTIME_THRESHOLD")) : 3000L;
		String pdStatsDebug = pollingStatsUtil.getProperty("PD_STATSLOG_DEBUG");
		// Only the exact lowercase string "true" turns this on.
		isPDStatsLog =  pdStatsDebug != null && "true".equals(pdStatsDebug);
		
		// Only WMI and CLI are seeded here; other protocols have no entry until setMonitorLog is
		// called, and debugLog treats a missing entry as off.
		protoDebugMap.put("WMI",("true".equals(pollingStatsUtil.getProperty("WMI_MONSTATS"))));
		protoDebugMap.put("CLI",("true".equals(pollingStatsUtil.getProperty("CLI_MONSTATS"))));
		
		pollLogger.info("Monitor Data Stats Log Enabled :"+isPDStatsLog+" PD ProcTime Threshod:"+pollTTime);
	
		// Tokens must match exactly with no trimming: "AGENT,SAVETIME" sets two flags, but "
		// SAVETIME" with a leading space sets none.
		String [] optData = pollingStatsUtil.getProperty("STAT_OPTDATA")!= null ? pollingStatsUtil.getProperty("STAT_OPTDATA").split(",") : null;
		if(optData != null){
			for(int i =0;i<optData.length;i++){
				if("AGENT".equals(optData[i])) {
					showAgent = Boolean.TRUE;
				} else if("SAVETIME".equals(optData[i])){
					showSaveTime = Boolean.TRUE;
				} else if("RESPGT".equals(optData[i])){
					showRespGenTime = Boolean.TRUE;
				}
			}
		}
	}

	// get the instance
	public static PollDataCollAudit getInstance() {
		if(pdAuditInst == null) {
			synchronized (DataCollectionAudit.class) {
				pdAuditInst = pdAuditInst == null ? new PollDataCollAudit() : pdAuditInst;
			}
		}
		return pdAuditInst;
	}

	/**
	 * The protocol is the part of protoKey before the first underscore, so "SERVICE-POLL_x" gives
	 * "SERVICE-POLL". SERVICE-POLL and INTFStat-POLL are linked, so setting either one sets both.
	 * protoDebugMap is updated even when no stats object exists yet, so debugLog follows the flag
	 * for protocols that have not been polled.
	 */
	public void setMonitorLog(String protoKey,String debugflag) {
		try{
		String monProto = protoKey.split("_")[0];

		PollStatsAudit pAudit =  protoStatsMap.get(monProto);
                 String otherPolls ="";
		if(pAudit != null) {
			pAudit.setDebugLog("true".equals(debugflag));
                        if("SERVICE-POLL".equals(monProto) || "INTFStat-POLL".equals(monProto)){
				PollStatsAudit serP = protoStatsMap.get("SERVICE-POLL");
				if(serP != null){
					serP.setDebugLog("true".equals(debugflag));
					otherPolls = serP.getProtocol()+" = "+serP.getDebugLog();	
				}
				PollStatsAudit routP = protoStatsMap.get("INTFStat-POLL");
				if(routP != null){
					routP.setDebugLog("true".equals(debugflag));
                                        otherPolls += " "+routP.getProtocol()+" = "+routP.getDebugLog();
				}
			}
			pollLogger.info(" Poll Audit Debug for protocol :"+pAudit.getProtocol()+" set to:"+pAudit.getDebugLog()+" protoKey:"+protoKey+" flag:"+debugflag+" "+otherPolls);
		}
		protoDebugMap.put(monProto,("true".equals(debugflag)));
		}catch(Exception ex){
		ex.printStackTrace();
		}
	}

	// set Thread Count
	public static void setThreadCount(String protocol,int threadCount) {
		protoThreadMap.put(protocol,threadCount);
	}

	// get Thread Count
	public int getThreadCount(String provider) {
		int thcount = 0;
		try {
		thcount = protoThreadMap.get(provider).intValue();
		} catch(Exception ex) {
		ex.printStackTrace();
		}
		return thcount;
	} 

	// get Threshold Time
	public long getThresholdTime() {
		return pollTTime;
	} // get proctime Threshold Time

	// get Protocol Stats
	public PollStatsAudit getProtocolAuditStats(String protocol) {
		PollStatsAudit pAudit = null;
		try {
			 pAudit = protoStatsMap.get(protocol);
			if(pAudit == null) {
				pollLogger.info(" Create Stats Audit for Protocol :"+protocol);
				pAudit = new PollStatsAudit(protocol);
				protoStatsMap.put(protocol,pAudit);
				// set the list to call the audit Info
				reinitList();
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	return pAudit;
	} // getProtocol Audit Stats

	/**
	 * Logs only when the protocol's flag is present and true.
	 */
	public void debugLog(String protocol, String msg){
	try{
	if((protoDebugMap.get(protocol) != null) && (protoDebugMap.get(protocol).booleanValue())){
	 pollLogger.info("PD_EVENT_REQ_LOG::"+msg);
	}
	}catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	// reinitList the list 
	private void reinitList() {
		auditList = null;
		Object[] values = protoStatsMap.values().toArray();
		auditList = new PollStatsAudit[values.length];
		System.arraycopy (values,0,auditList,0,values.length);
	}

	// PollList
	public PollStatsAudit[] getAuditStatsList() {
		if(protoStatsMap.size() == 0) {
			return null;
		}
		Object[] values = protoStatsMap.values().toArray();
		PollStatsAudit[] list = new PollStatsAudit[values.length];
		System.arraycopy (values,0,list,0,values.length);
	return list;
	}
	
	/**
	 * The test is strictly greater than: with the default 3000, an offset of 3000 gives false and
	 * 3001 gives true.
	 */
	public boolean thresholdExceeded(long offset)
	{
		return offset > pollTTime ;
	}

	/**
	 * Items whose schedule time is -1 are skipped. A positive store or collection time on an item
	 * replaces the parameter, and the new value carries on to later items: if item 1 has store
	 * time 50 and item 2 has 0, item 2 uses 50. An exception stops the rest of the list.
	 */
	public void checkThresholdAndWrite(Vector pdlist,long collTime,long storeTime,boolean pollInfo)
     	{
		if((pdlist != null) && pdlist.size() != 0)
        {
    		try {
    			int j = pdlist.size();
                for(int i = 0 ;i< j;i++)
    			{
    				PollingInfo pd = (PollingInfo)pdlist.get(i);
                    if(pd.getScheduleTime() != -1L) {
    					PollStatsAudit pAudit = getProtocolAuditStats(pd.getProtocol());
						if(pd.getStoreTime()> 0L) { storeTime = pd.getStoreTime();}
						if(pd.getCollectionTime() > 0L) { collTime = pd.getCollectionTime();}
						// pass true for polled data
                        pAudit.updatePollDataStats(pd,collTime,storeTime,isPDStatsLog,Boolean.TRUE);
                    }
                } // End For
    		} catch(Exception ex) {
    			ex.printStackTrace();
    			pollLogger.info("Exception while Poll Perf Data Loading .." +ex.getMessage());
            }
        } else {
        	pollLogger.info(" PD List is Null to Process:");
        }
     }

	 /**
	  * Null items and items marked for collection error handling are only logged. An item with a
	  * sub-poll list is not counted itself; its children go through the PollingInfo list overload
	  * instead.
	  */
	 public void checkThresholdAndWrite(PollingInfo pd,long collTime,long storeTime,boolean pollInfo)
	 {
		if(pd == null || pd.isForDataCollErrHandling()) {
            pollLogger.info(" PD List is Null to Process:");
		} else {
			try {
                if(pd.getScheduleTime() != -1L) {
					Vector sublist = pd.getSubPollList();
					if(sublist == null) {
						PollStatsAudit pAudit = getProtocolAuditStats(pd.getProtocol());
						// pass true for polled Data as true
						pAudit.updatePollDataStats(pd,collTime,storeTime,isPDStatsLog,Boolean.TRUE);
					} else {
						checkThresholdAndWrite(sublist,collTime,storeTime,Boolean.TRUE);
					}
				}
			} catch(Exception ex) {
                ex.printStackTrace();
                pollLogger.info("Exception while Poll Perf Data Loading .." +ex.getMessage());
			}
		}
	}

	/**
	 * Unlike the PollingInfo overload, each item also needs isStatsEnabled, and the given times
	 * are passed on unchanged.
	 */
	public void checkThresholdAndWrite(Vector pdlist,long collTime,long storeTime)
     	{
	    	if((pdlist != null) && pdlist.size() != 0)
            {
            	try {
            	    int j = pdlist.size();
	                for(int i = 0 ;i< j;i++)
					{
    					PolledData pd = (PolledData)pdlist.get(i);
                        if(pd.isStatsEnabled() && pd.getScheduleTime() != -1L) {
    						PollStatsAudit pAudit = getProtocolAuditStats(pd.getProtocol());
							// pass true for polled data as true
                            pAudit.updatePollDataStats(pd,collTime,storeTime,isPDStatsLog,Boolean.TRUE);
                        }
                    } // End For
                } catch(Exception ex) {
                    ex.printStackTrace();
                    pollLogger.info("Exception while Poll Perf Data Loading .." +ex.getMessage());
                }
            } else {
                pollLogger.info(" PD List is Null to Process:");
            }
     }

	/*
	 * PollDataDumpScheduler to dump the related debug pollData logs into file
	 */
	public void initPollDataDumpScheduler() {
		pollDataAuditScheduleExec.scheduleAtFixedRate(new TimerTask() {
			public void run() {
				writePollStatsLog();
			}
		    }, 0, (300*1000L));

		    pollLogger.info(" PollDataStatsCollection start at fixed interval : 5 Mins ");
	}

	/**
	 * Checks every 500 ms until the running stats collection finishes before cancelling the timer,
	 * so a dump in progress is not cut off by the file cleanup.
	 */
	public void stopPollStatsDataColl(){
		pollLogger.info("PollDataCollAudit stop PollStatsDataColl");
		while(PollDataStatsCollection.isPollStatsRunning()){
			try{
				Thread.sleep(500);
			}catch(Exception ex){ex.printStackTrace();}
		}

		if(pollDataAuditScheduleExec != null){
			pollDataAuditScheduleExec.cancel();
		}

		PollDataAuditFileWriter.getInstance().deleteTempFiles();
		pollLogger.info("PollDataCollAudit Delete WMI Temp Logs File");
	}

	/**
	 * getProtocolAuditStats creates missing stats, so null comes back only when that creation
	 * failed.
	 */
	public HashMap getPollRateDetails(String protocol, boolean genEvent){
		PollStatsAudit aduitInst = getProtocolAuditStats(protocol);
		return aduitInst != null ? PollDataAuditFileWriter.getInstance().getPollRateDetails(protocol, aduitInst.getLastHourPollRate(), genEvent) : null;
	}

	/*
	 * Log Poll rate details to file
	 */

	public void writePollStatsLog()
	{
		PollStatsAudit[] pollStatsAuditList = getAuditStatsList();
		if(pollStatsAuditList != null){
				for(PollStatsAudit psa :pollStatsAuditList){
						psa.dumpAndClearStatsLog();
						psa.dumpAndCleaTthrldStatsLog();
				}
		}
	}
}
