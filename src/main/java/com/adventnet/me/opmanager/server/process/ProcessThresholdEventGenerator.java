/*
 * Turns each collected sample of a monitored process (up or down, CPU, memory and instance count)
 * into alarms and a stored status row. generateThresholdEvent loads the previous status from
 * ProcessMonitorDBUtil and raises or clears the DOWN alarm on state changes. For an up sample it
 * runs each configured threshold through compareThresholdValue, which counts consecutive
 * violations up to a failure threshold and uses a rearm value to clear. Events fire only when a
 * state flips. The new states, severity and counts are then written back. While the device is in
 * suppression, only checks that are already violated are evaluated, so they can clear but no new
 * ones are raised.
 */
package com.adventnet.me.opmanager.server.process;

import com.adventnet.me.opmanager.server.availability.AvailabilityHandler;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.server.util.SuppressAlarmDBUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.topodb.ElementState;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.regex.Pattern;

public class ProcessThresholdEventGenerator implements ElementState {

	public static ProcessThresholdEventGenerator handle = null;
    private int clearSeverity=0;
    private int troubleSeverity=0;
    private static final String CPUCODE = "ProcessMonitor_CPU_";
    private static final String MEMCODE = "ProcessMonitor_MEM_";
    private static final String ICCODE = "ProcessMonitor_IC_";
    /**
     * matches() needs the whole untrimmed condition text to be exactly "<=" or "=", so ">=" and
     * padded text do not qualify.
     */
    private Pattern condnMatch = Pattern.compile("<=|="); //Instance count thresholds with a "<=" or "=" condition and a value of zero replace the process DOWN alarm.
    
	/**
	 * Both severities are read once here and reused for every sample.
	 */
	private ProcessThresholdEventGenerator(){
        clearSeverity = OpManagerUtil.getInstance().getClearSeverity();
        troubleSeverity=OpManagerUtil.getInstance().getTroubleSeverity();

    }
	
	/**
	 * Return a singleton instance
	 * @return the shared instance
	 */
	public static synchronized ProcessThresholdEventGenerator getInstance(){
		if(handle == null) {
			handle = new ProcessThresholdEventGenerator();
		}
		return handle;
	}
	    
    /**
     * A state of 2 is handled as DOWN and any other value as UP; any exception is printed and no
     * status row is written for that sample.
     */
    public void generateThresholdEvent(long id,float pcpu,float pmem,long abspmem,int instanceCount,Timestamp collectionTime,int state, String dispName,OpManagerObject obj)
    {
        // These defaults are what gets stored for a check that is not evaluated in this call: a
        // failure count of 0 and the clear severity.
        int cpuFailureCount = 0;
        int memFailureCount = 0;
        int icFailureCount = 0;
        int cpuSeverity = clearSeverity;
        int memSeverity = clearSeverity;
        int icSeverity = clearSeverity;
        
        boolean cpuState = true;
        boolean memState = true;
        boolean icState = true;
        
        long start = System.currentTimeMillis();
        try
        {
            DataObject editDO = ProcessMonitorDBUtil.getInstance().getProcessDetails(id);
            String idStr = Long.toString(id);
            
            Row statusRow = editDO.getRow("ProcessStatus");
            // The casts expect non-null columns; a null here throws, which ends in the catch below
            // without a write.
            int prevState = (Integer)statusRow.get("STATE");
            int prevStatus = (Integer) statusRow.get("STATUS");
            
            String entity = "ProcessMonitor_"+idStr;
            // The code includes the sample's state, for example "ProcessMonitor_2_42" for a DOWN
            // sample of process 42.
            String alarmCode = "ProcessMonitor_"+state+"_"+idStr;
            Object[] param = new Object[]{dispName};
            String clearMessage = MessageFormat.format(NmsUtil.GetString("webclient.process.clearalarm"), param);        
            String alarmMessage = MessageFormat.format(NmsUtil.GetString("webclient.process.downalarm"), param);
            boolean isAlarmSuppressed = SuppressAlarmDBUtil.isDeviceInSuppressionState(obj.getName());
            
            cpuState = (Boolean)statusRow.get("CPUSTATE");
            memState = (Boolean)statusRow.get("MEMSTATE");
            icState = (Boolean)statusRow.get("ICSTATE");
            
            Row icRow = editDO.getRow("ProcessInstanceCountThreshold");
            int status;
            Row cpuRow, memRow;
            
            if(state == 2)
            {	//	DOWN         	
            	/* If an instance count threshold of zero is configured,
            	 * discard the Process Status DOWN alarm and check the instance count threshold instead
            	 */
            	if(icRow != null && icRow.get("THRESHOLDVALUE").equals(0) && condnMatch.matcher(icRow.get("THRESHOLDCONDITION").toString()).matches()) {
	    			// A zero "<=" or "=" instance-count threshold stands in for the DOWN alarm, so
	    			// the previous state and status are carried over unless that threshold is
	    			// violated now. equals(0) compares with an Integer, so a zero stored as
	    			// another number type does not match.
	    			status = prevStatus;
	    			state = prevState;
            		// A null result means suppression skipped the check; the IC defaults then
            		// stand, with state from the row and a count of 0.
            		ResultObject result = compareICThreshold(statusRow, icRow, obj, instanceCount, idStr, dispName, isAlarmSuppressed);
            		if(result != null)
            		{
            			icState = result.state;
            			icFailureCount = result.failureCount;
            			icSeverity = result.severity;
                		if(!icState) {
        					// An instance-count violation turns the sample into a real DOWN and
        					// starts downtime.
        					status = troubleSeverity;
        	    			state = 2;
                			AvailabilityHandler.getInstance().startDownState(id,(new java.util.Date()).getTime());
                		}
            		}
            	}
            	else	{
            		status = troubleSeverity;
            		// Only the first DOWN after UP, or after a clear status, raises the alarm and
            		// starts downtime; later DOWN samples only keep the trouble status.
            		if(prevState == 1 || prevStatus == clearSeverity){
	            		/* If alarm is not suppressed */
            			if(isAlarmSuppressed == false){
	                		OpManagerServerUtil.generateEvent(obj.getName(), status, entity,obj.getCategory(),alarmMessage,alarmCode,obj.getDisplayName(),"Process Monitor DOWN");
	                	}
	                	else
	                	{
	                		// Keeping the old status while suppressed means a clear status stays
	                		// clear, so the next DOWN sample goes through this branch again.
	                		status = prevStatus;
	                	}
	            		AvailabilityHandler.getInstance().startDownState(id,(new java.util.Date()).getTime());
            		}
            	}
            }
            else	{	// UP
            	status = clearSeverity;
            	// Downtime ends on any return from DOWN, including one caused by the
            	// instance-count path.
            	if(prevState == 2){
	            	
            		AvailabilityHandler.getInstance().endDownState(id,(new java.util.Date()).getTime());
            		/* Clear the DOWN alarm only if one was raised and no zero instance count
            		 * threshold stands in for it
            		 */
            		if(prevStatus != clearSeverity && (icRow == null || !icRow.get("THRESHOLDVALUE").equals(0) || !condnMatch.matcher(icRow.get("THRESHOLDCONDITION").toString()).matches()))
	        			{
	        			OpManagerServerUtil.generateEvent(obj.getName(), status, entity,obj.getCategory(),clearMessage,alarmCode,obj.getDisplayName(),"Process Monitor UP",idStr);//clear alarm
	        			}
            	}
	            if((cpuRow=editDO.getRow("ProcessCPUThreshold")) != null)	{
	            	boolean prevCPUState = cpuState;
	            	int prevCPUFailureCount = (Integer)statusRow.get("CPUFAILURECOUNT");
	            	// While suppressed, only a check that is already violated is evaluated, so it
	            	// can clear; otherwise its count is stored as 0.
	            	if(isAlarmSuppressed == false || (isAlarmSuppressed == true && prevCPUState == false)){
		            	ResultObject result = compareThresholdValue(cpuRow, prevCPUState, prevCPUFailureCount, pcpu);
		            	cpuState = result.state;
		            	cpuFailureCount = result.failureCount;
		            	cpuSeverity = result.severity;
		            	
		            	// An event fires only on a flip: a clear when the check recovers, or the
		            	// threshold's severity when it is violated.
		            	if(cpuState != prevCPUState){
		            		if(cpuState){
		            			generateCPUThresholdEvent(obj,idStr,dispName,clearSeverity,pcpu);
		            		}
		            		else {
		            			generateCPUThresholdEvent(obj,idStr,dispName,cpuSeverity,pcpu);
		            		}
		            	}
	            	}
	            }
	            if((memRow=editDO.getRow("ProcessMEMThreshold")) != null)	{
	            	// A unit of "%" keeps pmem; otherwise the float overload divides abspmem, so
	            	// 1610612736 with "GB" gives 1.5, and an unrecognised unit leaves the raw
	            	// value.
	            	String unit = (String)memRow.get("THRESHOLDUNIT");
	            	/* If the unit is not % then convert absmem usage based on unit(GB/MB/KB) */
	            	pmem = "%".equals(unit)?pmem:convertToUnit((float)abspmem, unit);
	            	boolean prevMEMState = memState;
	            	int prevMEMFailureCount = (Integer)statusRow.get("MEMFAILURECOUNT");
	            	 if(isAlarmSuppressed == false || (isAlarmSuppressed == true && prevMEMState == false)){
		            	ResultObject result = compareThresholdValue(memRow, prevMEMState, prevMEMFailureCount, pmem);
		            	memState = result.state;
		            	memFailureCount = result.failureCount;
		            	memSeverity = result.severity;
		            	if(memState != prevMEMState){
		            		if(memState){
		            			generateMEMThresholdEvent(obj,idStr,dispName,clearSeverity,pmem,unit);
		            		}
		            		else {
		            			generateMEMThresholdEvent(obj,idStr,dispName,memSeverity,pmem,unit);
		            		}
		            	}
	            	}
	            }
	            
	            // The instance count is checked here again in the UP path; compareICThreshold
	            // applies the suppression rule once more itself.
	            if(icRow != null)	{
	            	boolean prevICState = icState;
	            	int prevICFailureCount = (Integer)statusRow.get("ICFAILURECOUNT");
	            	if(isAlarmSuppressed == false || (isAlarmSuppressed == true && prevICState == false)){
		            	ResultObject result = compareICThreshold(statusRow, icRow, obj, instanceCount, idStr, dispName, isAlarmSuppressed);
		            	if(result != null)
		            	{
	                        icState = result.state;
	                        icFailureCount = result.failureCount;
	                        icSeverity = result.severity;
		            	}
	            	}
	            }
	            
	            // A passing or skipped check adds clearSeverity, so the status becomes the
	            // smallest of the three severities; with no check violated, status stays
	            // clearSeverity.
	            if(!cpuState || !memState || !icState){
	            	int minSeverity = Math.min(cpuSeverity,memSeverity);
	            	status = Math.min(icSeverity, minSeverity);
	            }
            }
            // After a DOWN sample without the instance-count path, the CPU and memory states are
            // stored unchanged and all three failure counts are reset to 0.
            ProcessMonitorDBUtil.getInstance().insertProcessStatus(id,status,state,cpuState,memState,icState,collectionTime,cpuFailureCount,memFailureCount,icFailureCount);
        }
        catch(Exception e)
        {
        	e.printStackTrace();
        }
    }
    
    /**
     * Integer division truncates: 1610612736 with "GB" gives 1, returned as 1.0.
     */
    public float convertToUnit(long absMem, String unit){
    	//  unit = GB/MB/KB
         if(("GB").equals(unit)){
            absMem = absMem/(1024L*1024L*1024);
        }
        else if(("MB").equals(unit)){
            absMem = absMem/(1024L*1024);
        }
        else if(("KB").equals(unit)){
            absMem = absMem/1024L;
        }
    	return absMem;
    }
    
    /**
     * Keeps the fraction: 1610612736 with "GB" gives 1.5.
     */
    public float convertToUnit(float absMem, String unit){
    	//  unit = GB/MB/KB
         if(("GB").equals(unit)){
            absMem /= (1024F*1024F*1024F);
        }
        else if(("MB").equals(unit)){
            absMem /= (1024F*1024F);
        }
        else if(("KB").equals(unit)){
            absMem /= 1024F;
        }
    	return absMem;
    }
    
    /**
     * The entity is "ProcessMonitor_CPU_" plus the id; a severity equal to clearSeverity builds
     * the UP clear code and message, and any other severity builds the violation code and a
     * message with the CPU value.
     */
    public void generateCPUThresholdEvent(OpManagerObject obj,String proId,String dispName,int severity,float pcpu){
    	String entity = CPUCODE;
    	String alarmCode = entity;
    	
    	entity+=proId;
    	String alarmMessage,eventType;
    	if(severity == clearSeverity){
    		Object[] param = new Object[]{dispName};
    		alarmMessage = MessageFormat.format(NmsUtil.GetString("webclient.process.cputhreshold.clearalarm"), param);
    		alarmCode+="UP_"+proId;
    		eventType = "Process Monitor UP";
    	}
    	else{
    		Object[] param = new Object[]{dispName, pcpu};
        	alarmMessage = MessageFormat.format(NmsUtil.GetString("webclient.process.cputhreshold.violatedalarm"), param);
        	alarmCode+="DOWN_ "+proId;
        	eventType= "Process Monitor DOWN";
    	}
    	
    	OpManagerServerUtil.generateEvent(obj.getName(), severity, entity,obj.getCategory(),alarmMessage,alarmCode,obj.getDisplayName(),eventType,proId);    	 
    }

    /**
     * Same scheme as the CPU event; the violation message shows the value with its unit, such as
     * "1.5 GB".
     */
    public void generateMEMThresholdEvent(OpManagerObject obj,String proId,String dispName,int severity,float pmem,String unit){
    	String entity = MEMCODE;
    	String alarmCode = entity;
    	
    	entity+=proId;
    	String alarmMessage,eventType;
    	if(severity == clearSeverity){
    		Object[] param = new Object[]{dispName};
    		alarmMessage = MessageFormat.format(NmsUtil.GetString("webclient.process.memthreshold.clearalarm"), param);
    		alarmCode+="UP_"+proId;
    		eventType = "Process Monitor UP";
    	}
    	else{
    		Object[] param = new Object[]{dispName, pmem+" "+unit};
        	alarmMessage = MessageFormat.format(NmsUtil.GetString("webclient.process.memthreshold.violatedalarm"), param);
        	alarmCode+="DOWN_ "+proId;
        	eventType= "Process Monitor DOWN";
    	}
    	
    	OpManagerServerUtil.generateEvent(obj.getName(), severity, entity,obj.getCategory(),alarmMessage,alarmCode,obj.getDisplayName(),eventType,proId);
    }
    
    /**
     * Same scheme as the CPU event, with the instance count shown in the violation message.
     */
    public void generateICThresholdEvent(OpManagerObject obj,String proId,String dispName,int severity,int instanceCount){
    	String entity = ICCODE;
    	String alarmCode = entity;
    	
    	entity+=proId;
    	String alarmMessage,eventType;
    	if(severity == clearSeverity){
    		Object[] param = new Object[]{dispName};
    		alarmMessage = MessageFormat.format(NmsUtil.GetString("webclient.process.icthreshold.clearalarm"), param);
    		alarmCode+="UP_"+proId;
    		eventType = "Process Monitor UP";
    	}
    	else{
    		Object[] param = new Object[]{dispName, instanceCount};
        	alarmMessage = MessageFormat.format(NmsUtil.GetString("webclient.process.icthreshold.violatedalarm"), param);
        	alarmCode+="DOWN_ "+proId;
        	eventType= "Process Monitor DOWN";
    	}
    	
    	OpManagerServerUtil.generateEvent(obj.getName(), severity, entity,obj.getCategory(),alarmMessage,alarmCode,obj.getDisplayName(),eventType,proId);    	 
    }
    
    /**
     * Reads the previous IC state and count from the status row itself, and returns null when
     * suppression skips the check. It sends an IC event only when the state flips.
     */
    private ResultObject compareICThreshold(Row statusRow, Row icRow, OpManagerObject obj, int instanceCount, String idStr, String dispName, boolean isAlarmSuppressed)
    {
    	ResultObject result = null;
    	boolean prevICState = (Boolean)statusRow.get("ICSTATE");
    	int prevICFailureCount = (Integer)statusRow.get("ICFAILURECOUNT");
    	if(isAlarmSuppressed == false || (isAlarmSuppressed == true && prevICState == false)){
        	result = compareThresholdValue(icRow, prevICState, prevICFailureCount, instanceCount);
        	if(result.state != prevICState){
        		if(result.state){
        			generateICThresholdEvent(obj,idStr,dispName,clearSeverity,instanceCount);
        		}
        		else {
        			generateICThresholdEvent(obj,idStr,dispName,result.severity,instanceCount);
        		}
        	}
    	}
    	return result;
    }
    
	/**
	 * While UP, a violation adds to the count: with ">=" 90, a failure threshold of 3 and a count
	 * of 1, a value of 95 returns UP with count 2, and the next 95 returns DOWN. While DOWN, ">="
	 * clears at or below rearm, "<=" at or above rearm, and "=" as soon as the value differs. A
	 * missing rearm becomes -1. Any other condition never matches, so the state stays as it was.
	 */
	public ResultObject compareThresholdValue(Row thresRow, boolean state, int currentFailureCount, float val){
		float threshold = ((Number)thresRow.get("THRESHOLDVALUE")).floatValue();
		float rearm = -1;
		if(thresRow.get("REARMVALUE") != null)
		{
			rearm = ((Number)thresRow.get("REARMVALUE")).floatValue();
		}
		int failureCount = ((Number)thresRow.get("FAILURETHRESHOLD")).intValue();
		String condition = ((String)thresRow.get("THRESHOLDCONDITION")).trim();
		
		// The result starts with a count of 0, so a passing sample and a sample that turns DOWN
		// both return 0, which resets the count of consecutive violations.
		ResultObject toRet = new ResultObject(0,state,(Integer)thresRow.get("SEVERITY"));
		
		boolean check = false;
		if (state) { //Current state is UP
			if(condition.equals(">=")){
				check = val>=threshold;
			}
			else if(condition.equals("<=")){
				check = val<=threshold;
			}
			else if(condition.equals("=")){
				// This is an exact float comparison, so an instance count of 0 matches a threshold
				// of 0.
				check = val==threshold;
			}
	   
			if(check){	//violated
				currentFailureCount++;
				if(currentFailureCount>=failureCount){
					toRet.state = false;  //DOWN state
					return toRet;
				}
				else{
					toRet.failureCount = currentFailureCount;  //still UP, count the violation
					return toRet;
				}
			}
		}
		else{ //Current state is DOWN
			if(condition.equals(">=")){
	            check = val<=rearm;
	        }
	        else if(condition.equals("<=")){
	            check = val>=rearm;
	        }
	        else if(condition.equals("=")){
	            check = val!=threshold;
	        }
	        
	        if(check){	//Reached up state
	        	toRet.state = true; // UP state
	        	// A check that stays DOWN keeps the threshold's SEVERITY; only a recovery reports
	        	// clearSeverity.
	        	toRet.severity = clearSeverity; // update the severity to the clear severity
				return toRet;
			}
		}
	    return toRet;
	}
    
    /**
     * Holds the outcome of one threshold check: the consecutive violation count, whether the check
     * passes (true) or is violated, and the severity to report.
     */
    class ResultObject {
		int failureCount;
		boolean state;
		int severity;
		
		public ResultObject(int failureCount, boolean state,int severity){
			this.failureCount = failureCount;
			this.state = state;
			this.severity = severity;
		}
		
		@Override
		public String toString(){
			StringBuffer sb = new StringBuffer();
			sb.append("Failure Count : ").append(failureCount);
			sb.append(" State : ").append(state);
			sb.append(" Severity : ").append(severity);
			return sb.toString();
		}
	}
}
