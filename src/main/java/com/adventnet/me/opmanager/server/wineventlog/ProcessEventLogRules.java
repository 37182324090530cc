/*
 * Runs an event-log script through cscript against a remote host, reads its text output line by
 * line and groups the event lines into records that it stores in an EventLogBuffer. execute starts
 * the process with the password passed through the child's environment and schedules a task that
 * destroys the process after 300 seconds. It then parses marker lines: a TotalCount line picks the
 * kind of buffer, and Event: lines start records that storeEventLogRulesInBuffer assembles in the
 * shared strBuf. Error, query and timing lines are recorded or logged. Request timing goes to the
 * optional PollingInfo once the process has started.
 */
package com.adventnet.me.opmanager.server.wineventlog;

import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.audit.DataCollectionAudit;
import com.adventnet.me.opmanager.server.util.WMICleanUpScheduler;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.poll.PollingInfo;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.server.cache.DeviceCacheHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class ProcessEventLogRules
{

    /**
     * Event count at or above which the file-based buffer is chosen over the in-memory one: a
     * TotalCount of 10000 goes to a file, while 9999 stays in memory.
     */
    public static final int MAX_EVENTLOGS_IN_MEMORY = 10000;
    
    private static final String SCRIPTPATH = "\"" + NmsUtil.AIM_ROOT + File.separator + "conf" + File.separator + "OpManager" + File.separator + "application" + File.separator + "scripts" + File.separator + "event.vbs" + "\"";
    /**
     * Holds the most recent script line containing "Error #" under the key "ErrorMsg"; each later
     * error line overwrites the earlier one.
     */
    Hashtable errorHash = null;

    /**
     * Event record being assembled across calls to storeEventLogRulesInBuffer; it is flushed when
     * the next Event: line arrives or after the output ends, and cleared in the finally block.
     */
    StringBuffer strBuf = null;

    /**
     * Assigned when a non-zero TotalCount line is read; a zero count leaves it at its previous
     * value.
     */
    EventLogBuffer buffer = null;
    /**
     * Handle of the scheduled process-destroy task, cancelled in the finally block if it has not
     * yet run.
     */
    ScheduledFuture future;

    PollingInfo pinfo = null;
    
	public ProcessEventLogRules(){
	errorHash = new Hashtable();
	}
	
    public void setPollingInfo(PollingInfo p){
        this.pinfo = p; 
    }
    public PollingInfo getPollingInfo(){
        return this.pinfo; 
    }
	public void execute(String host,   String username,
						String password, 
						long interval,
						String queryCondition,
						String deviceName
						) 
	{
        BufferedReader br = null;
        Process p = null;
        Map<String,String> env = null;
		long t1=System.currentTimeMillis();		
        if(this.pinfo != null){ 
            this.pinfo.setReqToDevTime(t1);
        }
        long t2 = 0L;
        long t3 = 0L;
		Thread.currentThread().setName("WMI_EVENTLOG ::  " + new Date() + " HOST NAME == " + host + " Command = event.vbs - Interval = " + interval);

        // Both credentials are encoded before use; the username goes on the command line, while
        // the password goes only into the child process environment, with a fixed masked value in
        // its argument slot.
        username = APIUtil.getInstance().getEncodedString(username);
        password = APIUtil.getInstance().getEncodedString(password);
		try
		{
			
			List<String> scriptExecute = new ArrayList<String>(Arrays.asList("cscript", SCRIPTPATH,
																	 host,"\""+username+"\"",
																	 "\"*****\"",																	 
																	 String.valueOf(interval),
																	 "\""+queryCondition+"\""
																	 ));
            ProcessBuilder pb = new ProcessBuilder(scriptExecute);
            env = pb.environment();
            // The environment entry is keyed by the host name, and the finally block removes it
            // again.
            env.put(host, password);
            p= pb.start();
            InterruptTimerTask interrupter = new InterruptTimerTask(Thread.currentThread(),p);
            // After 300 seconds the task destroys the script process, which ends the readLine loop
            // below if the script hangs.
            future = WMICleanUpScheduler.cleanUpScheduler.schedule(interrupter, 300, TimeUnit.SECONDS);
			br = new BufferedReader((new InputStreamReader( p.getInputStream())));	
            t2 = System.currentTimeMillis();			
			String str=null;
			int i=0;
            int totalCnt = 0;
			while(((str= br.readLine())!=null))
			{	
				if(str.trim().equals(""))
				{
					continue;
				}

				// The first two non-blank lines are skipped and never parsed.
				if(++i <= 2)
				{
					continue;
				}
				
                if(str.indexOf("Error #")!=-1)
                {
                    errorHash.put("ErrorMsg",str);
                }
                else if(str.startsWith("WMI_QUERY:"))
                {
                    OpManagerLogger.WMI_SCRIPT_EVENTLOG.log("EventLog Monitor ::" + host + " - " + str,3);		
                    
                }
                else if(str.startsWith("SCRIPT_EXECUTION_TIME:"))
                {   
                    DataCollectionAudit.getInstance().incrementEventLogProcessedCount();
                    OpManagerLogger.WMI_SCRIPT_EVENTLOG.log("EventLog Monitor ::" + host + " - TotalCount: "+totalCnt+", " + str,3);		
                }
                else if(!str.startsWith("TotalCount:"))
                {
                    // Any other line is part of an event record; it reaches the buffer only when
                    // the following Event: line or the end of output flushes it.
                    storeEventLogRulesInBuffer(str,buffer);

                }
                else if(str.startsWith("TotalCount:"))
                {
                	totalCnt = Integer.parseInt(str.substring("TotalCount:".length()));//parse the integer from the string starting with the length of total count string
                	
                	if(totalCnt != 0)
                	{
                		String moid = DeviceCacheHandler.getInstance().getDeviceMoID(deviceName)+"" ;
                  		// The count picks the buffer; the file-based one is named from the MoID
                  		// looked up for deviceName.
                  		buffer = totalCnt >= MAX_EVENTLOGS_IN_MEMORY ? new FileBasedEventBuffer(moid == null ? host : moid) : new InMemoryEventBuffer();
                	}
                	else
                	{
                		try
                		{
                			// With nothing to collect, the next line, or the one after it if the
                			// first read returns null, is read only to be logged with the zero
                			// count.
                			str = br.readLine();
                			if(str == null)
                			{
                				str = br.readLine();
                			}
                			OpManagerLogger.WMI_SCRIPT_EVENTLOG.log("EventLog Monitor ::" + host + " - TotalCount: "+totalCnt+", " + str,3);
                		}
                		catch(Exception e)
                		{
                			
                		}
                		
                	}
                	
                }
			}
            
            // Flushes the last record, since no following Event: line would store it.
            if(strBuf != null)
            {
                storeEventLogRulesInBuffer(strBuf.toString(),buffer);
            }
            p.waitFor();
            t3=System.currentTimeMillis();
        }
        catch(InterruptedException ite)
        {
            OpManagerLogger.WMI_SCRIPT_EVENTLOG.log("EventLog Monitor ::" + host + " - InterruptedException thrown - ErrorMessage :" +ite.getMessage(),3);		

        }
        catch(Exception exc)
        {
            OpManagerLogger.WMI_SCRIPT_EVENTLOG.log("EventLog Monitor ::"+ host + " - Error in process event log event - ErrorMessage :"+exc.getMessage(),3);		
			exc.printStackTrace();
		}
        finally
        {
            try
            {
                if(env != null)
                {
                    env.remove(host);
                }
                if(br != null)
                {
                    br.close() ;
                    br = null;
                }
				if(strBuf!=null)
				{
					strBuf = null;
				}
                if(!future.isDone())
                {
                    future.cancel(false);
                }
	            // t2 is set only once the process has started and its output reader is open, so a
	            // failed launch reports no processing offset; t3 stays 0 if waitFor was not
	            // reached.
	            if(this.pinfo != null && t2 > 0L){
            		this.pinfo.setReqProcessOffset(t1,t3,true);
	            }
            }
            catch(Exception exc)
            {
                OpManagerLogger.WMI_SCRIPT_EVENTLOG.log("EventLog Monitor ::" + host + " - Error in finally block - ErrorMessage :" +exc.getMessage(),3);		
                exc.printStackTrace();
            }
        }
	}
	/**
	 * A line beginning with Event: starts a new record, first storing any record in progress;
	 * other lines are appended with no separator. For "Event:A", "x", "Event:B" the buffer gets
	 * "Event:Ax" here, and "Event:B" is left in strBuf for the caller to flush.
	 */
	private void storeEventLogRulesInBuffer(String str, EventLogBuffer buffer) 
	{
	    if(str.startsWith("Event:"))
	    {
	        if(strBuf!=null)
	        {
	            buffer.storeEvent(strBuf.toString());
	            strBuf= null;
	        }
	        strBuf = new StringBuffer();
	        strBuf.append(str);
	    }
	    else
	    {
	        // Assumes an Event: line has already started a record, since strBuf is otherwise null.
	        strBuf.append(str);
	    }
    }
	/**
	 * Timer task that destroys the script process; the thread is kept only to name it in log
	 * messages.
	 */
	class InterruptTimerTask implements Runnable
    {
        private Thread thread;
        private Process p;
        public InterruptTimerTask(Thread t,Process p)
        {
            this.thread = t;
            this.p = p;
        }
        public void run()
        {
            OpManagerLogger.WMI_SCRIPT_EVENTLOG.log("EventLog Monitor ::Going to interrupt the EventLog Thread  == "+this.thread.getName(),3);
            try
            {
                if(this.p != null)
                {
                    p.destroy();
                }
            }
            catch(Exception excp)
            {
                OpManagerLogger.WMI_SCRIPT_EVENTLOG.log("EventLog Monitor ::Error in interrupting the Thread =  "+this.thread.getName(),3);    
                this.p = null;
                excp.printStackTrace();
            }
        }
    }
}
