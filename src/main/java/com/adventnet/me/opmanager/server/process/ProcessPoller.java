/*
 * Polls the process monitors configured on a device and turns the results into per-process CPU,
 * memory and instance-count statistics, threshold events and availability state. poll hands each
 * device to a scheduler, which runs pollProcesses; that loads the device's monitor rows, and
 * getPollingDetails splits them by protocol into SNMP, WMI and CLI paths, or an agent path fed
 * from pushed data. Each path gathers per-process utilization maps, groups them by process name,
 * and calls calculateValues, which matches rows to instances, normalizes and caps the values, and
 * buffers statistics rows in a lock-guarded shared DataObject that addDO flushes. currentIDs holds
 * the IDs of devices whose polling is in progress, so overlapping polls are skipped, and
 * PollingInfo sub-records time each request when statistics collection is enabled.
 */
package com.adventnet.me.opmanager.server.process;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.server.DefaultCategoryPoller;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.audit.PollDataCollAudit;
import com.adventnet.me.opmanager.server.hostresource.HRDetails;
import com.adventnet.me.opmanager.server.hostresource.HostResourceAPI;
import com.adventnet.me.opmanager.server.util.HostDetail;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.server.util.ProcessUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.eventdb.EventAPI;
import com.adventnet.nms.poll.CollectedInfo;
import com.adventnet.nms.poll.MultiplePolledData;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.poll.PollingInfo;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.opmanager.agent.logger.AgentLogger;

import java.sql.Timestamp;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Poller class for Process Monitors for a device.
 */
public class ProcessPoller extends DefaultCategoryPoller{

	/**
	 * Lazily created by getInstance; the constructor is also public, so other instances can still
	 * be built directly.
	 */
	private static ProcessPoller utilInstance = null;
	private TopoAPI tApi;
	private EventAPI eApi;
	private int unmanagedSeverity;
	ProcessMonitorDBUtil procDBUtil = ProcessMonitorDBUtil.getInstance();
	ProcessMonitorUtil procUtil = ProcessMonitorUtil.getInstance();
	ProcessMonitoringScheduler schd = null;
	/**
	 * Device MO IDs whose process polling is running; poll returns early for an ID found here, and
	 * every polling path removes the ID again when it finishes or fails.
	 */
	List currentIDs=new Vector(); //TO check getPollingDetails is called previously for same device or not.

	//Method to get instance of ProcessPoller
	public static synchronized ProcessPoller getInstance() {
		if (utilInstance == null) {
			utilInstance = new ProcessPoller();
		}
		return utilInstance;
	}


	//Create a scheduler to poll processes.
	public ProcessPoller() {
		// Retries the lookup every 100 ms until TopoAPI is available, so construction blocks until
		// then; the EventAPI loop below works the same way.
		while (tApi == null) {
			tApi = (TopoAPI) NmsUtil.getAPI("TopoAPI");
			try {
				Thread.sleep(100);
			} catch (Exception e) {
			}
		}

		while (eApi == null) {
			eApi = (EventAPI) NmsUtil.getAPI("EventAPI");
			try {
				Thread.sleep(100);
			} catch (Exception e) {
			}
		}
		// Severity written by startOnHold and startMaintenance, fetched once at construction.
		unmanagedSeverity = SeverityInfo.getInstance().getUnknown();
		// The scheduler and the statistics timer are created only when the server role is not 1;
		// otherwise schd stays null.
		if(NmsUtil.getServerRole()!=1)
		{
			try {
				schd = ProcessMonitoringScheduler.getInstance();
			} catch (ProcessMonitorException pme) {
				pme.printStackTrace();
			}

			// addDOTimer is static, so each construction replaces the timer held by the class.
			addDOTimer = new Timer("PROCESS_STATISTICS");
		}
	}

	public void initialize(String category)
	{
		//NOOP
	}

	/**
	 * Always returns null, because the statistics are produced later by pollProcesses on the
	 * scheduler thread, not by this call.
	 */
	public Vector poll(final OpManagerObject empObj, PolledData pdata, CollectedInfo info,MultiplePolledData mpd) {
		Long moID = new Long(empObj.getMoID());
		// Skips the whole poll when the same device is still inside getPollingDetails from an
		// earlier cycle.
		if (currentIDs.contains(moID)){ //Already get in to Process Polling for this device. So skip this polling.
			System.err.println("Looks like process polling is still pending for  "+empObj.getName());
			return null;
		}
		// With statistics enabled, a PollingInfo stamped with the current time and the policy's
		// protocol, agent, name and period is attached to the object, and the protocol paths add
		// their sub-records to it.
		if(mpd.isStatsEnabled())
		{
			// Polling Info for process poller..
			PollingInfo pInfo=new PollingInfo(System.currentTimeMillis(),mpd.getProtocol(),mpd.getAgent(),mpd.getPolicyName(),mpd.getPeriod());
			pInfo.setMinID(mpd.getId());
			empObj.setPollingInfo(pInfo);
		}
		//Schedule getPollingDetails call to given host.
		if (!schd.scheduleNow(new Runnable() {
				public void run() {
					pollProcesses(empObj);
				}
		})) {
			System.err
					.println("Process Monitoring.. ProcessMonitoringScheduler is busy with some other jobs :: "
							+ empObj.getName());
			currentIDs.remove(moID);
		}

		//No data will be available in this poll. So just return null.
		return null;
	}//End of poll()


	/**
	 * Get all process monitors for the given host ,
	 * get the process details
	 * and write process statistics.
	 */
	private void pollProcesses(OpManagerObject empObj)
	{
		DataObject procDO=null;
		// Set only when the device has monitor rows, so devices without monitors produce no audit
		// record.
		boolean hasData=Boolean.FALSE;
		PollingInfo pInfo=empObj.getPollingInfo();
		 try{
			 procDO=procDBUtil.getProcessDetailsDO(empObj.getMoID()); //Get ProcessMonitors DataObject for the given host..
			 // An empty DataObject means no process monitors exist for this host; nothing is
			 // polled or audited.
			 if(!procDO.isEmpty())
			 {
			 	hasData=Boolean.TRUE;
			 	// The ID is added only after the rows are loaded, so poll's duplicate check covers
			 	// just the time spent in getPollingDetails.
			 	currentIDs.add(new Long(empObj.getMoID()));
			 	long reqToDevTime=System.currentTimeMillis();
			 	getPollingDetails(empObj,procDO);
			 	// Records the request time only when no path has already set it; the offset spans
			 	// the whole getPollingDetails call.
			 	if(pInfo!=null && pInfo.getReqToDevTime()==0){
			 		pInfo.setReqToDevTime(reqToDevTime);
			 		pInfo.setReqProcessOffset(reqToDevTime, System.currentTimeMillis(), true);
			 		empObj.setPollingInfo(pInfo);
			 	}
			 	currentIDs.remove(new Long(empObj.getMoID())); //After polling for particular host removed from pending pollList..
			 }
		 }catch(Exception e){
			System.err.println("Problem in Polling Process Monitors for the device= " + empObj.getName());
			currentIDs.remove(new Long(empObj.getMoID()));
			e.printStackTrace();
			// A failure clears hasData, so no audit record is written for a failed poll.
			hasData=Boolean.FALSE;
		}//End of catch()
		//Writing data Collection Info..
		if(empObj.getPollingInfo()!=null && hasData){
			try{
				PollDataCollAudit.getInstance().checkThresholdAndWrite(empObj.getPollingInfo(), System.currentTimeMillis(),System.currentTimeMillis(),Boolean.TRUE.booleanValue() );
			}catch(Exception exTest){
				exTest.printStackTrace();
			}
		}
	}//End of pollProcesses()
	
	/**
    *  Saves the process data received from an agent for the device named in the data.
    *  
    *  @param processData - data collected by the agent, including the "deviceName" key.
    *                 
    */
   public void saveProcessesdataUsingAgent(Map processData){

	   	// The device name is removed so that only process data keys remain in the map passed on.
	   	String deviceName=(String)processData.remove("deviceName");
	   	
	   	if(tApi==null){
	   		tApi = (TopoAPI) NmsUtil.getAPI("TopoAPI");
	   	}
	     
	   	OpManagerObject opmObj=null;
		try{
			// A lookup failure is only logged and leaves opmObj null.
			opmObj =(OpManagerObject) tApi.getByName(deviceName);			
		}catch(Exception ex){
		  ex.printStackTrace();
		}
	   	DataObject procDO=null;
	   	try{
	        procDO=procDBUtil.getProcessDetailsDO(opmObj.getMoID()); //Get ProcessMonitors DataObject for the given host..
	   		if(!procDO.isEmpty())
			 {
	   			currentIDs.add(new Long(opmObj.getMoID()));
	   			// Agent data goes through the same split as scheduled polling; with processData
	   			// present, agent-monitored devices use it instead of polling.
	   			getPollingDetails(opmObj,procDO,processData);	   			
	   			currentIDs.remove(new Long(opmObj.getMoID())); //After polling for particular host removed from pending pollList..
			 }
	   	}catch(Exception e){
	   		currentIDs.remove(new Long(opmObj.getMoID()));
	   		e.printStackTrace();
	   	}

	   	try{
			// The unlock is attempted whether or not the processing above threw, because that
			// block catches every Exception.
			tApi.unlock(opmObj);
		}catch(Exception ex){
			ex.printStackTrace();
		}
	   	
   }//End of saveProcessesdataUsingAgent();
   
   	/**
	 * Get all process monitors for the given host,
	 * get the process details
	 * and write process statistics.
	 */
  public void getPollingDetails(OpManagerObject empObj,DataObject procDO) throws ProcessMonitorException {
	   
	   // Passes null processData, which only the agent path reads.
	   getPollingDetails(empObj,procDO,null);
  }
     
  /**
	 * Get all process monitors for the given host,
	 * get the process details
	 * and write process statistics.
	 */
  public void getPollingDetails(OpManagerObject empObj,DataObject procDO,Map processData) throws ProcessMonitorException{
    
     // Renames the running thread with a timestamp and the host name so thread dumps show which
     // host is being polled; the name is not restored afterwards.
     Thread.currentThread().setName("PROCESSMON ::  " +new Date()+" HOST NAME == "+empObj.getName());
     String deviceName=empObj.getName();
     long id=empObj.getMoID();
     // RAM size times 1024: for example 4096 becomes 4194304 KB. A value of 0 makes the SNMP, WMI
     // and agent paths fetch and store total memory first.
     int totalMemInKB=empObj.getRamSize()*1024;    
     int processorCount = 1;
     Iterator snmpItr=null;
     Iterator wmiItr=null;
     Iterator cliItr=null;
	     
     /**
      * Split the process monitors of the given host by their protocol.
      */
	 {
	     try{
	    	
	   		 // Three filtered iterators over the ProcessDetails rows; rows whose PROTOCOL is not
	   		 // SNMP, WMI or CLI are never polled.
	   		 snmpItr=procDO.getRows("ProcessDetails",new Criteria(new Column("ProcessDetails","PROTOCOL"),"SNMP",QueryConstants.EQUAL));
			 wmiItr=procDO.getRows("ProcessDetails",new Criteria(new Column("ProcessDetails","PROTOCOL"),"WMI",QueryConstants.EQUAL));
			 cliItr=procDO.getRows("ProcessDetails",new Criteria(new Column("ProcessDetails","PROTOCOL"),"CLI",QueryConstants.EQUAL));
	   	}catch(DataAccessException dae){
	   		throw new ProcessMonitorException (dae);
	   	}
	 }
	 
	 // For agent-monitored devices only WMI rows are handled, fed from the pushed data; SNMP and
	 // CLI rows are ignored for them.
	 if(APIUtil.getInstance().isAgentMonitoredDevice(deviceName)){
		 if(wmiItr.hasNext()){
			 pollUsingAgent(empObj, processData, wmiItr); //Agent data already has cpu, mem and processor count, so no polling required.
		 }
	 }else{
		if(snmpItr.hasNext()){
		   //start SNMP Check...                    	
         	pollUsingSNMP(empObj,totalMemInKB,snmpItr); //Calculate Values and generate events
        }//End of SNMP Check...

	   // WMI and CLI polling need host resource details; when none exist for this name and type,
	   // those rows are skipped this cycle while SNMP still runs.
	   HRDetails hrd=HostResourceAPI.getInstance().getObject(deviceName, empObj.getType());
		if(hrd!=null){
         //start WMI Check...
         if(wmiItr.hasNext()){
       	  pollUsingWMI(empObj,hrd,totalMemInKB, wmiItr); //Calculate Values and generate events.                     	
         }                      	     

         //start CLI Check...
         if(cliItr.hasNext()){
       	  pollUsingCLI(empObj, hrd, totalMemInKB, cliItr); //Calculate Values and generate events.
         } 
		}

         hrd=null;
      
   }//End of AgentCheck...
   }//End of getPollingDetails().
  
  
  	//Note : This method is to calculate values, write process statistics and also will generate events if any violation occurs.
	public void calculateValues(OpManagerObject empObj,Map combined,int processorCount,int totalMemInKB,Iterator proIter,String protocol){
	
		    // US locale keeps '.' as the decimal separator, so each rounded value parses back
		    // through Float.parseFloat; values keep at most two fraction digits.
		    NumberFormat nf = NumberFormat.getInstance(Locale.US);
		    nf.setMaximumFractionDigits(2);
		    // Defaults to now, replaced by the agent-supplied dataCollectionTime when the combined
		    // map carries one.
		    long currTime=System.currentTimeMillis();
		       if(combined!=null){
		    	 Long dataCollectionTime_Agent=(Long)combined.get("dataCollectionTime");
		    		 if(dataCollectionTime_Agent!=null){
		    			 currTime  = dataCollectionTime_Agent;
		    		 }			    		 	
		    	 } 		       
		       // The current ProcessStatistics table is resolved once, and all rows of this call
		       // go into it.
		       String currTable=procDBUtil.getCurrentTable("ProcessStatistics");
		       for(Iterator itr=proIter;itr.hasNext();){
		    	  // State 1 means at least one running instance matched the monitor row, and state
		    	  // 2 means none did.
		    	  int state=1;
		    	  int instanceCount=0;
		    	  float pcpu=0;
		    	  float pmem=0;
		    	  long abspmem=0; //Physical Memory.
		    	  ProcessDetails proDet=null;
		    	  boolean upDownCheck=false;		          
		          Row proRow=(Row)itr.next();
		          long id=((Long)proRow.get("ID")).longValue();
		          Timestamp collectionTime=new Timestamp(currTime);
		        		  
		          String tabName=(String)proRow.get("PROCESSNAME");
		          // The list holds every collected instance with this process name; each is
		          // compared with a ProcessDetails built from the row's path, arguments and
		          // MATCHPATH/MATCHARGS flags, and the matching ones are summed. Example: two
		          // matching instances at 10.5 and 4.25 CPU give pcpu 14.75 and instanceCount 2.
		          List valueList=(List) combined.get(tabName);
		          if(valueList==null || valueList.isEmpty()){
		        		  upDownCheck=false;
		          }else{
		        	  String tabPath=(String) proRow.get("EXECUTABLEPATH");
		        	  String tabArgs=(String) proRow.get("ARGUMENTS");
			          ProcessDetails tableProcDet=new ProcessDetails(tabName,tabPath,tabArgs,((Boolean)proRow.get("MATCHPATH")).booleanValue(),((Boolean)proRow.get("MATCHARGS")).booleanValue());//Include all exe path,args.. 
			          for(int i=0;i<valueList.size();i++){
			        	  proDet=(ProcessDetails) valueList.get(i);
			        	  if(tableProcDet.equals(proDet)){
			        		  	upDownCheck=true;
			        			pcpu+=proDet.cpuUtil;
			        			pmem+=proDet.memUtil;
			        			if("CLI".equals(protocol))
			        				abspmem+=proDet.absMem;
			        			instanceCount++;
			        		  
			        	  }	
			          }
		          }                                  
		          // Formats absolute memory without grouping separators so the result can be read
		          // by Long.parseLong.
		          NumberFormat nft=NumberFormat.getInstance();
		          nft.setMaximumFractionDigits(2);
		          nft.setGroupingUsed(false);
		          if(!upDownCheck){
		        	  state=2;
		          }else {		        	  
		        	  // CLI values are used as collected, only rounded to two decimals, and their
		        	  // absolute memory was already summed above.
		        	  if(protocol.equals("CLI")==true){
		        		  	pcpu=Float.parseFloat(nf.format(pcpu));
		        		  	pmem=Float.parseFloat(nf.format(pmem));
		        		  }else{
		        			// A negative CPU sum skips the row entirely, with no statistics row
		        			// and no event. combineCpuMemoryUtilization gives -0.001 to an
		        			// instance without CPU data, so a single such instance leads here.
		        			if(pcpu<0){
		        				continue;
		        			}else{
		        				// CPU is spread over the processor count: 150 summed across 4
		        				// processors gives 37.5.
		        				pcpu=Float.parseFloat(nf.format(pcpu/((float)processorCount)));
			        		  	  if(protocol.equals("WMI")==true){
			        		  		// WMI memory is in bytes: 524288000 bytes is 512000 KB, and on
			        		  		// 8388608 KB total that gives about 6.1 percent.
			        		  		abspmem = Long.parseLong(nft.format(pmem)); // WorkingSetSize value is retrieved in bytes
			        		  		float memPct=((pmem/1024)*100)/totalMemInKB;
			        		  		// With totalMemInKB of 0 the float division gives infinity,
			        		  		// which is kept unformatted and later capped to 100.
			        		  		pmem=Float.isInfinite(memPct)?memPct:Float.parseFloat(nf.format(memPct));
			        		  	  }else{			        		  		  	                                                           
			        		  		   // SNMP memory is in KB, so absolute bytes are KB times
			        		  		   // 1024; 262144 KB out of 4194304 KB gives 6.25 percent.
			        		  		   abspmem = Long.parseLong(nft.format(pmem*1024)); // memory value is in KB
			        		  		   float memPct=(pmem*100)/((float)totalMemInKB);
			        		  		   pmem = Float.isInfinite(memPct)?memPct:Float.parseFloat(nf.format(memPct));
			        		  	  }	
		        			}	
		        		  	
		        	  }                                     
		        		  // Both percentages are capped at 100, which also catches the infinite
		        		  // memory case.
		        		  if(pcpu>100){
		        			  pcpu=100.00f;
		        		  }
		        		  if(pmem>100){
		        			  pmem=100.00f;
		        		  }
		        		  // The lock guards processDO, which is shared with addDO and with every
		        		  // thread running a poll.
		        		  lock.lock();
		        		  try {
		        			  processDO.addRow(insertProcessStatistics(currTable,id,collectionTime,pcpu,pmem,instanceCount,abspmem));
		        		} catch (DataAccessException dae) {
		        			dae.printStackTrace();
		        		} finally {
		        			lock.unlock();
		        		}
		        		  // Flushes the buffer after each row, so each DataAccess.add usually
		        		  // carries only this row, plus any rows other threads buffered meanwhile.
		        		  addDO();				

		          }//up status check if else ends..					
				// Called for every row that was not skipped, including down rows whose values are
				// all zero with state 2.
				ProcessThresholdEventGenerator.getInstance().generateThresholdEvent(id, pcpu, pmem,abspmem, instanceCount, collectionTime,state,(String)proRow.get("DISPLAYNAME"),empObj);
		       }//Row Iteration Ends..
		       
		       
		       
	}
	/**
	 * Builds one statistics row for the given table; ID is the monitor row's ID, which links the
	 * sample to its monitor.
	 */
	Row insertProcessStatistics(String currentTable, long id, Timestamp collectionTime, float pcpu, float pmem, int instanceCount, long abspmem)
	{
		Row procRow = new Row(currentTable);
		procRow.set("ID",new Long(id));
        procRow.set("COLLECTIONTIME",collectionTime);
        procRow.set("PCPU",new Float(pcpu));
        procRow.set("PMEM",new Float(pmem));
        procRow.set("INSTANCECOUNT",new Integer(instanceCount));
        procRow.set("ABSPMEM",new Long(abspmem));
        return procRow;
	}
	
	 public void pollUsingSNMP(OpManagerObject empObj,int totalMemInKB,Iterator snmpItr){
	    	String deviceName=empObj.getName();
	    	int processorCount = 1;
			PollingInfo pInfo=empObj.getPollingInfo();
			long currTime=System.currentTimeMillis();
			// Besides the process entries, the map carries reqSentTime and respRecTime, so a size
			// above 2 means at least one entry beyond those two keys.
			Map memCPUUtilMap=procUtil.getMemCpuUtilizationForSNMP(deviceName,empObj.getMoID()); 
			long reqSentT=0;
			
			PollingInfo pInfo1=null;
        	PollingInfo pInfo2=null;
        	
			if(memCPUUtilMap!=null && memCPUUtilMap.size() >2) {
				if(pInfo!=null){      		  
					// The timing keys are removed only when a parent PollingInfo exists; when they
					// remain, the combiner skips them because they are not ProcessDetails.
					pInfo1=pInfo!=null?pInfo.getSubPollingInfo(currTime,"PP-SNMP-MemCpuUtil","PROCESS"):null;
					long reqTime=(Long)memCPUUtilMap.remove("reqSentTime");
					long respRecTime=(Long)memCPUUtilMap.remove("respRecTime");
					pInfo1.setReqToDevTime(reqTime);
					pInfo1.setReqProcessOffset(reqTime, respRecTime, true);
				}   
				// Unknown RAM size is read over SNMP, stored in the database, and converted
				// through HostDetail to MB and then to KB.
				if(totalMemInKB==0){
        		  reqSentT=System.currentTimeMillis();
        		  int totalMem=Integer.parseInt(ProcessUtil.getInstance().getTotalMemory(deviceName, ".1.3.6.1.2.1.25.2.2.0"));
        		  if(pInfo1!=null) pInfo1.setReqProcessOffset(reqSentT, System.currentTimeMillis(), true);
        		  procUtil.setRamSizeinDB(totalMem, deviceName);	
        		  totalMemInKB = (new HostDetail().getRamSizeInMB(totalMem))*1024 ;
        	  	}  
				 reqSentT=System.currentTimeMillis();
				 currTime=System.currentTimeMillis();
				 // Processor count is needed because calculateValues divides SNMP CPU by it.
				 processorCount=procUtil.getProcessorCountForSNMP(deviceName);
				 
				 if(pInfo!=null){      		  
						pInfo2=pInfo!=null?pInfo.getSubPollingInfo(currTime,"PP-SNMP-Processor","PROCESS"):null;
						pInfo2.setReqToDevTime(reqSentT);
						pInfo2.setReqProcessOffset(reqSentT, System.currentTimeMillis(), true);
					}				 
				 // The SNMP map holds entries with both CPU and memory, the same shape as CLI
				 // data, so the CLI combiner is reused.
				 Map combined=combineCpuMemoryUtilizationForCLI(memCPUUtilMap);
				 // Store time is set before calculateValues and collection time after it,
				 // bracketing the write.
				 if(pInfo1!=null) pInfo1.setStoreTime(System.currentTimeMillis());
				 
				 if(pInfo2!=null) pInfo2.setStoreTime(System.currentTimeMillis());
				 
				 calculateValues(empObj, combined,processorCount, totalMemInKB, snmpItr, "SNMP");
				 
				 if(pInfo1!=null) pInfo1.setCollectionTime(System.currentTimeMillis());
				 if(pInfo2!=null) pInfo2.setCollectionTime(System.currentTimeMillis());
			}
	    }//End of pollUsingSNMP...
	    
	    public void pollUsingWMI(OpManagerObject empObj,HRDetails hrd,int totalMemInKB,Iterator wmiItr){
	    	 int processorCount = 1;
	    	 String hostIP=empObj.getIpAddress();
			     String deviceName=empObj.getName();
			     // The collecting machine resolved here is used for every WMI query below.
			     String collectMachineName = APIUtil.getInstance().getPollUsing(deviceName,true);
			     Map memPollingMap=null;
			     Map cpuPollingMap=null;
			     Map combined=null;
			     long currTime = System.currentTimeMillis();
			     long t1=0;
			     long t2=0;
			     long t3=0;
			     int reqSent=0;
			     PollingInfo pInfo=empObj.getPollingInfo();
			     PollingInfo pInfo1=null;
		        	PollingInfo pInfo2=null;
		        	PollingInfo pInfo3=null;
		        	PollingInfo pInfo4=null;
		        	
			     // Besides the process entries, the CPU map carries four timing keys; they are
			     // removed only when pollreqSentTime is present.
			     cpuPollingMap=procUtil.getCpuUtilization(collectMachineName,hostIP,empObj.getMoID(),hrd, true);
		       	  //add sub Polling Info
		       	 
		       	  if(cpuPollingMap!=null && cpuPollingMap.get("pollreqSentTime")!=null){
		       		  t1 = (Long)cpuPollingMap.remove("pollResRecTime"); 
		       		  t2 = (Long)cpuPollingMap.remove("pollOffset");
		       		  t3 = (Long)cpuPollingMap.remove("pollreqSentTime"); 
		       		  reqSent = (Integer)cpuPollingMap.remove("reqSent");
		       		  if(pInfo!=null){
		       		   pInfo1=pInfo!=null?pInfo.getSubPollingInfo(currTime, "PP-WMI-CPUUtil","PROCESS"):null;   		          	  	
		       		 pInfo1.setReqToDevTime(t3);
		       		 pInfo1.setReqProcessOffset(t2, reqSent);
		       		}
		       	  }
			     
		    // Without CPU data nothing else is queried and no statistics are written for the WMI
		    // rows.
		    if(cpuPollingMap!=null && !cpuPollingMap.isEmpty()){
				int tot=0;
				    	  if(totalMemInKB==0){
				    	  t1 = System.currentTimeMillis();
				    	  tot=procUtil.getTotalMemory(collectMachineName,hostIP,hrd, true);
				    	  t2 = System.currentTimeMillis();
				    	  if(pInfo!=null) {
				    		  pInfo2=pInfo!=null?pInfo.getSubPollingInfo(t1, "PP-WMI-TotalMem","PROCESS"):null;
				    		  pInfo2.setReqToDevTime(t1);
					   		  pInfo2.setReqProcessOffset(t2-t1, t2, true);
				    	  }
				    	  procUtil.setRamSizeinDB(tot, deviceName);	
				    	  totalMemInKB = (new HostDetail().getRamSizeInMB(tot))*1024 ;
				    	  }
			     currTime = System.currentTimeMillis();
			      // The memory map's timing keys are removed so that only process entries and
			      // skipped extras reach the combiner.
			      memPollingMap=procUtil.getMemUtilization(collectMachineName,hostIP,hrd,null, true);
			      if(memPollingMap!=null){
			       	  //add sub Polling Info   
       		  		t1 = (Long)memPollingMap.remove("pollResRecTime"); 
		       		  t2 = (Long)memPollingMap.remove("pollOffset"); 
		       		  reqSent = (Integer)memPollingMap.remove("reqSent");
		       		  t3 = (Long)memPollingMap.remove("pollreqSentTime"); 
		       		  if(pInfo!=null){
		       		  pInfo3=pInfo!=null?pInfo.getSubPollingInfo(currTime, "PP-WMI-MemUtil","PROCESS"):null;   
		       		  pInfo3.setReqToDevTime(t3);
		       		  pInfo3.setReqProcessOffset(t2, reqSent);
		       		  }
			      }
			    
				 // Without memory data the method returns before any statistics are written, and
				 // the sub-records get no store or collection times.
				 if(memPollingMap==null || memPollingMap.isEmpty()){
				       		  hrd=null;
				       		return;
			    	  }	
				 t1 = System.currentTimeMillis();
			     // Logical processor count, used by calculateValues to divide the summed CPU.
			     processorCount=procUtil.getProcessorCount(collectMachineName,hostIP,hrd, true);
				 t2 = System.currentTimeMillis();
				 
				 if(pInfo!=null) {
		    		  pInfo4=pInfo!=null?pInfo.getSubPollingInfo(t1, "PP-WMI-NoOfLogicalProcessors","PROCESS"):null;
		    		  pInfo4.setReqToDevTime(t1);
			   		  pInfo4.setReqProcessOffset(t1, t2, true);
		    	 }
				 
				 hrd=null;
			     // Memory entries drive the grouping, so a process seen only in the CPU map
			     // produces no instance.
			     combined=combineCpuMemoryUtilization(memPollingMap,cpuPollingMap);
			     t1 = System.currentTimeMillis();
				     // t1 and t2 bracket calculateValues and become the store and collection times
				     // of every sub-record that was created.
				     calculateValues(empObj, combined,processorCount, totalMemInKB, wmiItr, "WMI");
				 t2 = System.currentTimeMillis();
				 
				 if(pInfo1!=null){ pInfo1.setCollectionTime(t2);pInfo1.setStoreTime(t1);}
				 if(pInfo2!=null){pInfo2.setCollectionTime(t2);pInfo2.setStoreTime(t1);}
				 if(pInfo3!=null){pInfo3.setCollectionTime(t2);pInfo3.setStoreTime(t1);}
				 if(pInfo4!=null){pInfo4.setCollectionTime(t2);pInfo4.setStoreTime(t1);}				 
		 }else{
			  hrd=null;
		}
				     
    }
	
	public void pollUsingCLI(OpManagerObject empObj,HRDetails hrd,int totalMemInKB,Iterator cliItr){
		int processorCount = 1;
		 // dnsName and, with statistics enabled, the collection flags are added to the properties
		 // object that hrd returns before it is passed on.
		 Properties hrProp= hrd.getProperties();
		 hrProp.setProperty("dnsName",empObj.getDnsName());
		 PollingInfo pInfo=empObj.getPollingInfo();
		 //Collecting Polling Info
		 if(pInfo!=null) {
				hrProp.setProperty("iscollStats","true");
				hrProp.put("isSimulated",Boolean.FALSE);
		 }
		 long t1=System.currentTimeMillis();
		 Map utilization =procUtil.getMapsForLinux(hrProp, hrd.getType());
		 PollingInfo pInfo1=null;
		 // getMapsForLinux returns its own PollingInfo under "pollInfo", which is removed so that
		 // only process data is combined; after that, more than one entry must remain.
		 if(utilization!=null)pInfo1=(PollingInfo)utilization.remove("pollInfo");
		 if(pInfo1!=null) pInfo1.setStoreTime(System.currentTimeMillis());
		 if(utilization!=null && utilization.size() >1){
			  Map combined=combineCpuMemoryUtilizationForCLI(utilization);
			  // processorCount stays 1 here, and calculateValues does not divide CLI CPU anyway.
			  calculateValues(empObj, combined,processorCount, totalMemInKB, cliItr, "CLI");
		 }
		 //add sub Polling Info
		 if(pInfo!=null && pInfo1!=null){
			 pInfo1.setScheduleTime(t1);
			 pInfo1.setAgent(pInfo.getAgent());
			 pInfo1.setCategory(pInfo.getCategory()+" PP-CLI-"+hrd.getType());
			 pInfo1.setProtocol("PROCESS");
			 pInfo1.setPeriod(pInfo.getPeriod());
			 pInfo1.setMinID(-1L);
			 // Response creation time is the time elapsed since the record's response-from-device
			 // time.
			 pInfo1.setRespCrTime(System.currentTimeMillis() - pInfo1.getRespFromDevTime(), 0);
			 pInfo1.setCollectionTime(System.currentTimeMillis());
			 pInfo.addSubPollList(pInfo1);
		 }
		 
		 hrd=null;
		 hrProp=null;
	}
	
	public void pollUsingAgent(OpManagerObject empObj,Map processData,Iterator wmiItr){
		Map memPollingMap=null;
	    Map cpuPollingMap=null;
	    Map combined=null;
	    int processorCount = 1;
		String deviceName=empObj.getName();
		int totalMemInKB = empObj.getRamSize() * 1024;
		
		  // The collection time arrives as a string of seconds and is converted to milliseconds
		  // below: "120" becomes 120000.
		  String dataCollectionTime = (String)processData.remove("DATACOLLECTTIME");
          // Agent data uses fixed keys: proc_CPU, proc_TVMS for total memory, proc_MEM and
          // proc_LGP for processor counts, each a list of row maps.
          List cpuList = (List)processData.get("proc_CPU");
          if(cpuList!=null && !cpuList.isEmpty())
          {
         	 cpuPollingMap = procUtil.getCpuUtilizationUsingAgent(cpuList, empObj.getMoID());					    	 
          }
          if(cpuPollingMap!=null && !cpuPollingMap.isEmpty()){
    		// Total memory comes from the first row's TotalVisibleMemorySize; when that list is
    		// missing, totalMem stays 0 and that 0 is still stored.
    		if(totalMemInKB==0){
    			int totalMem=0;
    			List totMemList=(List)processData.get("proc_TVMS"); //TotalVisibleMemory from win32_OperatingSystemTable
		        	 if(totMemList!=null && !totMemList.isEmpty()){								 
		        	 	String tMem = (String)((Map)totMemList.get(0)).get("TotalVisibleMemorySize");
		        	 	totalMem=Integer.parseInt(tMem);
		        	 }

		        	 procUtil.setRamSizeinDB(totalMem, deviceName);			    	
		        	 totalMemInKB = (new HostDetail().getRamSizeInMB(totalMem))*1024 ;
		         }
		     
			     List memList=(List)processData.get("proc_MEM");
			     if(memList!=null && !memList.isEmpty()){
			       	 memPollingMap=procUtil.getResultForMemUtilizationUsingAgent(memList);
			     }
			     if(memPollingMap!=null && !memPollingMap.isEmpty()){	
				      // The logical processor count is preferred, then NumberOfProcessors, and
				      // otherwise processorCount stays 1.
				      List processCntList=(List)processData.get("proc_LGP");						
					  if(processCntList!=null && !processCntList.isEmpty()){
						 Map procCount=(Map)processCntList.get(0);
						 String logicalProCount = (String)procCount.get("NumberOfLogicalProcessors");
						 if(logicalProCount!=null){
						 	processorCount= Integer.parseInt(logicalProCount);
						 }else{
							String noofProc = (String)procCount.get("NumberOfProcessors");
							processorCount = noofProc==null?processorCount:Integer.parseInt(noofProc);
						 }
					}								     
			     
			     	combined = combineCpuMemoryUtilization(memPollingMap,cpuPollingMap);
			     	if(dataCollectionTime!=null){		    		 	
			    		 	combined.put("dataCollectionTime",Long.parseLong(dataCollectionTime) * 1000);				    		 	
		    		 }
					// Passed as WMI so calculateValues treats the agent's memory as bytes and
					// divides CPU by the processor count.
					calculateValues(empObj, combined,processorCount, totalMemInKB, wmiItr, "WMI");
		    	}else{
		      	 	AgentLogger.printLog(1, "[ProcessPoller] No Data found for Process Monitor's Memory , since skipping this poll for device : "+deviceName);
		    	}
    	}else{
          	 AgentLogger.printLog(1, "[ProcessPoller] No Data found for Process Monitor's cpu , since skipping this poll for device : "+deviceName);
    	}
		
	}
	
	//Combining CPU and memory utilization data, grouped by process name.
	public Map combineCpuMemoryUtilization(Map memPollingMap,Map cpuPollingMap) {
		
		// Maps each process name to a list of instances; the memory and CPU maps share their keys,
		// which pair one instance's two readings.
		Map toReturn=new HashMap<String,List>();
		Object id = null;					
		for (Iterator it = memPollingMap.keySet().iterator(); it.hasNext();) {
			id = it.next();					
			// Only ProcessDetails values are combined, so timing or other extra keys left in the
			// map are ignored.
			if (memPollingMap.get(id) instanceof ProcessDetails) //Skipping extra keys in the Map
			{				
				ProcessDetails memDet=(ProcessDetails) memPollingMap.get(id);
				String processName=memDet.name;												
				List valueList=(List)toReturn.get(processName);							
				if(valueList==null){							
					 valueList=new ArrayList();
					 toReturn.put(processName, valueList);
				} 
				ProcessDetails cpuDet=(ProcessDetails)cpuPollingMap.get(id);
				 // -0.001 marks an instance with no CPU reading, which makes calculateValues skip
				 // a row matched only by such instances.
				 float cpuUtil=-0.001f;
				 float memUtil=memDet.memUtil;
				 if(cpuDet!=null){
					 cpuUtil=cpuDet.cpuUtil;
					 // A CPU memory value of -1 means none was collected there, so the memory
					 // map's value is kept.
					 memUtil=(cpuDet.memUtil==-1)?memUtil:cpuDet.memUtil;
				 }
				 // The group key is memDet.name, while the stored instance carries path,
				 // arguments, memory, CPU and absolute memory.
				 valueList.add(new ProcessDetails(memDet.processPath,memDet.processArgs,memUtil,cpuUtil,memDet.absMem));
			} 
		}
		return toReturn;
	}
	//Getting ProcessDetails(procesName,ProcesssPath....)
	public Map combineCpuMemoryUtilizationForCLI(Map utilization) {
		// Groups a single map whose entries already carry both CPU and memory, keyed by process
		// name like the two-map combiner.
		Map toReturn=new HashMap<String,List>();
		Object id = null;	
		for (Iterator it = utilization.keySet().iterator(); it.hasNext();) {
			id = it.next();	
			if (utilization.get(id) instanceof ProcessDetails) //Skipping extra keys in the Map
			{				
				ProcessDetails proDet=(ProcessDetails) utilization.get(id);
				String processName=proDet.name;												
				List valueList=(List)toReturn.get(processName);							
				if(valueList==null){							
					 valueList=new ArrayList();
					 toReturn.put(processName, valueList);
				} 
				
				valueList.add(new ProcessDetails(proDet.processPath,proDet.processArgs,proDet.memUtil,proDet.cpuUtil,proDet.absMem));
			}
		}
		
		return toReturn;
	}
	
	
	

	/**
	 * Handling availability state changes.
	 */
   

	public void startDownState(OpManagerObject opmObj) {
		// Each start method writes a fixed state code and a severity for the device's process
		// monitors through updateAvailState; each of the four end methods writes code 1 with the
		// clear severity.
		procDBUtil.updateAvailState(opmObj.getMoID(),
				6,
				OpManagerUtil.getInstance().getTroubleSeverity());
	}

	public void startDependentUnavailable(OpManagerObject opmObj) {
		procDBUtil.updateAvailState(opmObj.getMoID(),
				3,
				OpManagerUtil.getInstance().getTroubleSeverity());
	}

	/**
	 * On-hold and maintenance use the severity from SeverityInfo.getUnknown, stored at
	 * construction.
	 */
	public void startOnHold(OpManagerObject opmObj) {
		procDBUtil.updateAvailState(opmObj.getMoID(),
				7, unmanagedSeverity);
	}

	public void startMaintenance(OpManagerObject opmObj) {
		procDBUtil.updateAvailState(opmObj.getMoID(),
				5, unmanagedSeverity);
	}

	public void endDownState(OpManagerObject opmObj) {
		procDBUtil.updateAvailState(opmObj.getMoID(),
				1,
				OpManagerUtil.getInstance().getClearSeverity());
	}

	public void endDependentUnavailable(OpManagerObject opmObj) {

		procDBUtil.updateAvailState(opmObj.getMoID(),
				1,
				OpManagerUtil.getInstance().getClearSeverity());
	}

	public void endOnHold(OpManagerObject opmObj) {

		procDBUtil.updateAvailState(opmObj.getMoID(),
				1,
				OpManagerUtil.getInstance().getClearSeverity());
	}

	public void endMaintenance(OpManagerObject opmObj) {

		procDBUtil.updateAvailState(opmObj.getMoID(),
				1,
				OpManagerUtil.getInstance().getClearSeverity());
	}

	  /**
	   * Buffer of pending statistics rows, filled by calculateValues under the lock and swapped
	   * out by addDO.
	   */
	  private DataObject processDO = new WritableDataObject();
	    private  ReentrantLock lock = new ReentrantLock();
	    /**
	     * Swaps in a fresh buffer while holding the lock, then writes the old one outside it, so
	     * polling threads are not blocked by the database call. Rows added after the swap go into
	     * the new buffer, and a failed write is only logged, which drops the swapped rows.
	     */
	    private  void addDO(){
	        DataObject doCopy = null;
	        lock.lock();
	        doCopy = processDO;
	        processDO = new WritableDataObject();
	        lock.unlock();
	        try {
	            DataAccess.add(doCopy);
	        } catch (Exception dae) {
	        	dae.printStackTrace();
	        }
	        doCopy = null;
	    }
	    /**
	     * Static and assigned by the constructor, so every constructed instance shares one timer.
	     */
	    private static Timer addDOTimer;
}
