/*
 * Evaluates one poll result of a file monitor against its stored thresholds and raises or clears
 * alarms. parseThresholdValues is the entry point: unless the device is in alarm suppression, it
 * first runs the error-code check (sendErrorMessages, then generateErrorEvent). It then walks each
 * threshold association in the monitor's details DataObject (compareThresholdValues), building a
 * map of alarm details per instance that generateThresoldEvent turns into a raise or clear event.
 * Alarm state lives in per-instance status rows read and written through FileMonitorDBUtil: a
 * status, a consecutive failure count and an error code. Status 5 is the state written after a
 * clear, and any other status is handled as an active alarm waiting for a rearm.
 */
package com.adventnet.me.opmanager.server.filefolder;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.OpmDataUtil;
import com.adventnet.me.opmanager.server.util.SuppressAlarmDBUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FileMonitorEventGenerator {
	/**
	 * Singleton instance, created lazily by getInstance; the static helpers below are shared by
	 * every call.
	 */
	public static FileMonitorEventGenerator handle =null;
	static OpmDataUtil graphUtil = OpmDataUtil.getInstance();
	static FileMonitorThresholdUtil threshUtil = FileMonitorThresholdUtil.getInstance();
	static FileMonitorDBUtil fmDBUtil=FileMonitorDBUtil.getInstance();
	/**
	 * Returns the cached instance, creating it on the first call.
	 */
	public static FileMonitorEventGenerator getInstance()
	{
	    if(handle==null)
	    {
	    	handle = new FileMonitorEventGenerator();
	    }
	    return handle;
	}
    /**
	 * This method checks the error state and the threshold values of the
	 * given file monitor, unless alarms of its device are suppressed.
	 * @param currentValue
	 * @param fmObject
	 * @param statsTableName
	 */
    public void parseThresholdValues(Map currentValue,FileMonitorObject fmObject,String statsTableName)
	{
    	OpManagerObject obj=fmObject.getOpmanagerObject();
    	// Suppression is looked up by device name; when it is on, no event is raised and no status
    	// row is touched for this poll.
    	boolean isAlarmSuppressed = SuppressAlarmDBUtil.isDeviceInSuppressionState(obj.getName());
		try
		{
			if(!isAlarmSuppressed)
			{
				// Association, threshold-value and rearm rows for this monitor arrive in one
				// DataObject and are filtered by association id in compareThresholdValues.
				DataObject detailsDO = fmDBUtil.getMonitorDetailsDO("FILE", fmObject.getFileMonitorID());
				// Error codes are handled before thresholds; an exception from either call is
				// printed and ends this poll, so a failure in sendErrorMessages also skips the
				// threshold check.
				sendErrorMessages(currentValue,fmObject);
				compareThresholdValues(detailsDO,currentValue,fmObject);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
    /**
     * This method is used to compare the threshold values.
     * @param detailsDO
     * @param currentVal
     * @param fmObject
     */
    private void compareThresholdValues(DataObject detailsDO,Map currentVal,FileMonitorObject fmObject)
    {
    	int choice =0; String currVal=null;Double thresholdVal=new Double(0.0);String thresholdValue=null;double value=0.0;
    	boolean checkCond=false;Row statusRow=null;
    	String threshSeverity =null;String threshFailure =null;;
    	try
    	{
	    	if(!detailsDO.isEmpty())
			{
	    		// FileSize and FileAge checks run only when the poll reported FileExist as "Yes"
	    		// (case-insensitive), so a missing file leaves their status rows untouched.
	    		String isExists = (String)currentVal.get("FileExist");
	    	    Iterator iter=detailsDO.getRows("COMMONTHRESHOLDASSOCIATION");
	    	    while(iter.hasNext())
	    	    {
	    	    	Row threshAssoc=(Row)iter.next();
	    	    	// The INSTANCE name of each association selects which of the four checks runs
	    	    	// for it.
	    	    	if( ((String)threshAssoc.get("INSTANCE")).equals("FileExist"))
	    	    	{
	    	    		choice = FileMonitorConstants.CHOICE_FILE_EXIST;
	    	    	}
	    	    	if( ((String)threshAssoc.get("INSTANCE")).equals("FileSize"))
	    	    	{
	    	    		choice = FileMonitorConstants.CHOICE_FILE_SIZE;
	    	    	}
	    	    	if( ((String)threshAssoc.get("INSTANCE")).equals("FileAge"))
	    	    	{
	    	    		choice = FileMonitorConstants.CHOICE_FILE_AGE;
	    	    	}
	    	    	if( ((String)threshAssoc.get("INSTANCE")).equals("FileModified"))
	    	    	{
	    	    		choice = FileMonitorConstants.CHOICE_FILE_MODIFIED;
	    	    	}
	    	    	// COMMONPOLLID keys the status row and the entity name, while the alarm code
	    	    	// built later uses the file monitor id from fmObject.
	    	    	long monitorId=(Long)threshAssoc.get("COMMONPOLLID");
	    	    	long commonAssociateId=((Long)threshAssoc.get("COMMONASSOCIATIONID")).longValue();
	    	    	Row commonThresRow=null;
	    	    	Row rearmRow=null;
	    	    	Iterator iterRows=null;
	    	    	Iterator commonThresRows=null;
	    	    	String thresholdCond =null;
	    	    	String thresholdUnits =null;
	    	    	String threshMessage=null;
	    	    	Map genThreshMap=new HashMap();
	    	    	
	    	    	
	    	    	//each threshold will be having one row
	    	    	//get the threshold value row for each threshold instance
	    	    	if(( commonThresRows=detailsDO.getRows("COMMONTHRESHOLDVALUES",new Criteria(new Column("COMMONTHRESHOLDVALUES","COMMONTHRESHOLDID"),new Long(commonAssociateId),QueryConstants.EQUAL))).hasNext())
	    	    	{
	    	    		commonThresRow=(Row)commonThresRows.next();
	    	    		thresholdCond = (String)commonThresRow.get("THRESHOLDCONDITION");
	    	    		thresholdUnits = (String)commonThresRow.get("THRESHOLDUNITS");	    	    			
	    	    		thresholdVal = (Double)commonThresRow.get("THRESHOLDVALUES");
	    	    		threshSeverity = String.valueOf(commonThresRow.get("SEVERITY"));
	    	    		threshFailure = String.valueOf(commonThresRow.get("FAILURETHRESHOLD"));
	    	    		threshMessage = ((String)commonThresRow.get("MESSAGE")).trim();
	    	    	}
	    	    	//get the rearm value row for each threshold instance
	    	    	try
	    	    	{
	    	    		if(( iterRows=detailsDO.getRows("COMMONREARMVALUES",new Criteria(new Column("COMMONREARMVALUES","COMMONREARMID"),new Long(commonAssociateId),QueryConstants.EQUAL))).hasNext())
	    	    		{
	    	    			rearmRow=(Row)iterRows.next();
	    	    		}
	    	    	}
	    	    	catch(DataAccessException dae)
	    	    	{
	    	    		dae.printStackTrace();
	    	    	}
	    	    	switch(choice) {
		        		case FileMonitorConstants.CHOICE_FILE_EXIST : currVal=(String)currentVal.get("FileExist");
		        				 {
		        					// A stored threshold of 2.0 selects the "file does not exist"
		        					// state, and any other value selects "file exists".
		        					thresholdValue=(thresholdVal.doubleValue()==2.0)?FileMonitorConstants.SELECT_FILE_DOES_NOT_EXIST:FileMonitorConstants.SELECT_FILE_EXITS;
		        					// Current status and consecutive failure count for this poll
		        					// id and instance, from which generateThresoldEvent decides
		        					// whether to raise or clear.
		        					statusRow=fmDBUtil.getFileMonitorStatusDetails(monitorId,"FileExist");
		        					genThreshMap.put("status",statusRow.get("status").toString());
		    		        		genThreshMap.put("failurecount",statusRow.get("failurecount").toString());
		    		        		genThreshMap.put("entity","FileMonitor_FileExist_"+monitorId);
		    		        		genThreshMap.put("alarmCode","FileMonitor_FileExist_");
		    		        		genThreshMap.put("eventType","FileMonitor Alarm");
		    		        		genThreshMap.put("threshFailure",threshFailure);
		    		        		genThreshMap.put("threshSeverity",threshSeverity);
		    		        		genThreshMap.put("alarmMessage",customizeMessage(threshMessage,fmObject.getMonitorName(),currVal,thresholdValue,"no"));
		    		        		if (currVal != null) {
		    		        			// True when the reported state matches the selected one,
		    		        			// e.g. currVal "No" with a stored threshold of 2.0 gives
		    		        			// true; with a null currVal customizeMessage also returns
		    		        			// a null message.
		    		        			checkCond = currVal.equalsIgnoreCase("Yes")
		    							&& thresholdValue.equalsIgnoreCase(FileMonitorConstants.SELECT_FILE_EXITS)
		    							|| currVal.equalsIgnoreCase("No")
		    							&& thresholdValue.equalsIgnoreCase(FileMonitorConstants.SELECT_FILE_DOES_NOT_EXIST);
		    		        		}
		    		        		genThreshMap.put("rearmRow",rearmRow);
		    		        		genThreshMap.put("instance","FileExist");
		    		        		generateThresoldEvent(genThreshMap,checkCond,currVal,fmObject);
		        				 }
		        				 break;
		        		case FileMonitorConstants.CHOICE_FILE_SIZE : if(isExists != null && isExists.equalsIgnoreCase("Yes")){
		        				 	currVal=(String)currentVal.get("FileSize");
		        					if(currVal !=null)
		        					{
		        						value=Double.valueOf(currVal);
		        					}
		        					// restoreConversionData converts the stored value to the
		        					// configured units for the message only; the comparisons below
		        					// use the raw stored thresholdVal.
		        					thresholdValue=FileMonitorUtil.restoreConversionData(thresholdVal,"FileSize",thresholdUnits).toString();
		        					statusRow=fmDBUtil.getFileMonitorStatusDetails(monitorId,"FileSize");
		        					genThreshMap.put("status",statusRow.get("status").toString());
		    		        		genThreshMap.put("failurecount",statusRow.get("failurecount").toString());
		    		        		genThreshMap.put("entity","FileMonitor_FileSize_"+monitorId);
		    		        		genThreshMap.put("alarmCode","FileMonitor_FileSize_");
		    		        		genThreshMap.put("eventType","FileMonitor Alarm");
		    		        		genThreshMap.put("threshFailure",threshFailure);
		    		        		genThreshMap.put("threshSeverity",threshSeverity);
		    		        		genThreshMap.put("alarmMessage",customizeMessage(threshMessage,fmObject.getMonitorName(),FileMonitorUtil.getInstance().conversionForDisplayFormat(value,"FileSize"),thresholdValue,thresholdUnits));
		    		        		// ">=" and "<=" compare the polled value directly with the
		    		        		// stored threshold; "=" first passes both through
		    		        		// highLevelConversion with the threshold units and then needs
		    		        		// exact equality.
		    		        		if(thresholdCond.equals(">="))
		    		        		{
		    		        			checkCond= value>=thresholdVal;
		    		        		}
		    		        		else if(thresholdCond.equals("<="))
		    		        		{
		    		        			checkCond= value<=thresholdVal;
		    		        		}
		    		        		else if(thresholdCond.equals("="))
		    		        		{
		    		        			thresholdVal=FileMonitorUtil.getInstance().highLevelConversion(thresholdVal,thresholdUnits);
		    		        			value=FileMonitorUtil.getInstance().highLevelConversion(value,thresholdUnits);
		    		        			checkCond= value==thresholdVal.doubleValue();
		    		        		}
		    		        		genThreshMap.put("rearmRow",rearmRow);
		    		        		genThreshMap.put("instance","FileSize");
		    		        		generateThresoldEvent(genThreshMap,checkCond,currVal,fmObject);
		        				 }
		        				 break;
		        		case FileMonitorConstants.CHOICE_FILE_AGE : if(isExists != null && isExists.equalsIgnoreCase("Yes")){
		        				 	currVal=(String)currentVal.get("FileAge");
		        					// Unlike FileSize, an empty age string is also skipped before
		        					// parsing.
		        					if(currVal !=null && currVal.length() !=0)
		        					{
		        						value=Double.valueOf(currVal);
		        					}	
		        		        	Double thresValue=FileMonitorUtil.restoreConversionData(thresholdVal,"FileAge",thresholdUnits);
		        		        	// The threshold shown in the message is truncated, not
		        		        	// rounded, to at most two decimals, e.g. 2.4789 becomes
		        		        	// "2.47"; a space is appended before the units.
		        		        	DecimalFormat df = new DecimalFormat();
		                			df.setRoundingMode(RoundingMode.DOWN);
		                			df.setMaximumFractionDigits(2);
		        					statusRow=fmDBUtil.getFileMonitorStatusDetails(monitorId,"FileAge");
		        					genThreshMap.put("status",statusRow.get("status").toString());
		    		        		genThreshMap.put("failurecount",statusRow.get("failurecount").toString());
		    		        		genThreshMap.put("entity","FileMonitor_FileAge_"+monitorId);
		    		        		genThreshMap.put("alarmCode","FileMonitor_FileAge_");
		    		        		genThreshMap.put("eventType","FileMonitor Alarm");
		    		        		genThreshMap.put("threshFailure",threshFailure);
		    		        		genThreshMap.put("threshSeverity",threshSeverity);
		    		        		genThreshMap.put("alarmMessage",customizeMessage(threshMessage,fmObject.getMonitorName(),FileMonitorUtil.getInstance().conversionForDisplayFormat(value,"FileAge"),df.format(thresValue)+" ",thresholdUnits));
		    		        		// For age, the stored ">=" and "<=" conditions are evaluated
		    		        		// as strict > and <, so a value equal to the threshold does
		    		        		// not meet them; "=" converts both sides as FileSize does.
		    		        		if(thresholdCond.equals(">="))
		    		        		{
		    		        			checkCond= value>thresholdVal;
		    		        		}
		    		        		else if(thresholdCond.equals("<="))
		    		        		{
		    		        			checkCond= value<thresholdVal;
		    		        		}
		    		        		else if(thresholdCond.equals("="))
		    		        		{
		    		        			thresholdVal=FileMonitorUtil.getInstance().highLevelConversion(thresholdVal,thresholdUnits);
		    		        			value=FileMonitorUtil.getInstance().highLevelConversion(value,thresholdUnits);
		    		        			checkCond= value==thresholdVal.doubleValue();
		    		        		}
		    		        		genThreshMap.put("rearmRow",rearmRow);
		    		        		genThreshMap.put("instance","FileAge");
		    		        		generateThresoldEvent(genThreshMap,checkCond,currVal,fmObject);
		        				} 
		        				 break;
		        		case FileMonitorConstants.CHOICE_FILE_MODIFIED : currVal=(String)currentVal.get("LastModifiedDate");
	        					if(currVal != null){
	        						// The reported modification date becomes a millisecond string
	        						// through convertDateintoMilliseconds, and that number is what
	        						// gets compared and stored.
	        						currVal= String.valueOf(FileMonitorUtil.getInstance().convertDateintoMilliseconds((String)currentVal.get("LastModifiedDate")));
	        					}
	        					thresholdValue=thresholdVal.toString();
	        					statusRow=fmDBUtil.getFileMonitorStatusDetails(monitorId,"FileModified");
	        					genThreshMap.put("status",statusRow.get("status").toString());
	    		        		genThreshMap.put("failurecount",statusRow.get("failurecount").toString());
	    		        		genThreshMap.put("entity","FileMonitor_FileModified_"+monitorId);
	    		        		genThreshMap.put("alarmCode","FileMonitor_FileModified_");
	    		        		genThreshMap.put("eventType","FileMonitor Alarm");
	    		        		genThreshMap.put("threshFailure",threshFailure);
	    		        		genThreshMap.put("threshSeverity",threshSeverity);
	    		        		// THRESHOLDVALUES doubles as the stored reference time: while it
	    		        		// is 0.0, the first poll with a date records that date below and
	    		        		// raises nothing.
	    		        		if(thresholdVal.doubleValue() !=0.0){
	    		        			
	    		        			if(currVal !=null){
	        		        			Double currentValToCompare=Double.parseDouble(currVal);
	        		        			// The condition holds when the modification time is later
	        		        			// than the reference, e.g. reference 1000 and current 1500
	        		        			// gives true; a current value of 0 never matches, and the
	        		        			// reference itself is not changed here.
	        		        			checkCond = (currentValToCompare.doubleValue()!= 0.0) ?currentValToCompare.doubleValue()> thresholdVal.doubleValue():false;
	        		        			if(rearmRow != null){
	        		        				genThreshMap.put("rearmRow",rearmRow);
	        		        			}
	        		        			// The raw date string is passed as the threshold value, so
	        		        			// both $THRESHOLDVALUE and $MODIFIEDTIME in the message
	        		        			// show it.
	        		        			genThreshMap.put("alarmMessage",customizeMessage(threshMessage,fmObject.getMonitorName(),currVal,(String)currentVal.get("LastModifiedDate"),"no"));
	        		        			genThreshMap.put("instance","FileModified");
	        		        			generateThresoldEvent(genThreshMap,checkCond,currVal,fmObject);
	    		        			}
	        						
	    		        		}
	    		        		else{
	    		        			// no reference time stored yet: remember the current modification time
	    		        			if(currVal != null)
	    		        			{
	    		             			// Writes the current time into the threshold row and
	    		             			// persists the whole DataObject, so later polls compare
	    		             			// against it.
	    		             			commonThresRow.set("THRESHOLDVALUES",Double.valueOf(currVal));
										detailsDO.updateRow(commonThresRow);
		    		        			DataAccess.update(detailsDO);
	    		        			}
	    		        		}
	    		        		
		        				break;

	    	        }
	    	    }
	    	}
    	}
    	catch(DataAccessException dae)
    	{
    		dae.printStackTrace();
    	}	
    	
	}
    /**
	 * This method is used to customize the error message given in the dialogs
	 * with the properties of the current resource
	 * @param message
	 * @param monitorName
	 * @param currVal
	 * @param threshVal
	 * @param units
	 * @return the customized message, or null when there is no current value
	 */
	private static String customizeMessage(String message, String monitorName,String currVal,String threshVal,String units)
	{
		// A null currVal yields null, which is then passed on as the alarm message.
		if(currVal!=null)
		{
			// Placeholders are replaced in a fixed order; $MODIFIEDTIME receives threshVal, the
			// same value as $THRESHOLDVALUE.
			String msg=graphUtil.findAndReplaceAll(message , "\\$MONITOR", monitorName);
			msg=graphUtil.findAndReplaceAll(msg , "\\$CURRENTVALUE", currVal);
			msg=graphUtil.findAndReplaceAll(msg , "\\$THRESHOLDVALUE", threshVal);
			msg=graphUtil.findAndReplaceAll(msg , "\\$UNITS", units);
			msg=graphUtil.findAndReplaceAll(msg , "\\$MODIFIEDTIME", threshVal);
			// Carriage returns, line feeds and double quotes become spaces, so the message stays
			// one line without quotes.
			msg = msg.replaceAll("(\\r|\\n|\")", " ");
			return msg;
		}
		return null;
	}
    /**
     * Raises the threshold alarm or the clear event for one threshold instance
     * and stores the resulting status.
     * @param genThreshMap  alarm details of the threshold instance
     * @param checkCond     whether the threshold condition is met
     * @param currVal       current value
     * @param fmObj         file monitor
     */
    private void generateThresoldEvent(Map genThreshMap,boolean checkCond,String currVal,FileMonitorObject fmObj){	
    	boolean checkRearmCond=false;String clearMessage=null;
    	OpManagerObject opmObj=fmObj.getOpmanagerObject();
    	long monitorId=fmObj.getFileMonitorID();
    	// Status, failure count, failure limit and severity arrive in the map as strings and are
    	// parsed here; a non-numeric entry throws NumberFormatException.
    	int status=Integer.parseInt(genThreshMap.get("status").toString());
		int failureCount=Integer.parseInt(genThreshMap.get("failurecount").toString());
		int threshFailure=Integer.parseInt(genThreshMap.get("threshFailure").toString());
		int threshSeverity=Integer.parseInt(genThreshMap.get("threshSeverity").toString());
		String alarmCode=(String)genThreshMap.get("alarmCode");
    	String alarmMessage=(String)genThreshMap.get("alarmMessage");
    	String entity=(String)genThreshMap.get("entity");
    	String instance=(String)genThreshMap.get("instance");
    	String eventType=(String)genThreshMap.get("eventType");
    	// A new alarm can be raised only from status 5; in any other state, only a rearm can
    	// change the status.
    	if(status==5)
    	{
    		if(checkCond)
    		{
    			// Consecutive polls that meet the condition are counted: with threshFailure 3 the
    			// count goes 1, 2, 3, and the third poll raises the alarm, resets the count to 0
    			// and stores the severity as the new status. A poll that misses the condition
    			// before then resets the count to 0.
    			failureCount++;
    			if(failureCount >=threshFailure)
    			{
    				// The code becomes prefix plus "DOWN_" plus the monitor id, e.g.
    				// "FileMonitor_FileSize_DOWN_12".
    				alarmCode = alarmCode + "DOWN_" + monitorId;
    				failureCount = 0;
    				status = threshSeverity;
    				OpManagerServerUtil.generateEvent(opmObj.getName(), threshSeverity, entity, opmObj.getCategory(), alarmMessage, alarmCode, opmObj.getDisplayName(), eventType,String.valueOf(monitorId));
    			}
    		}
    		else if (!checkCond && failureCount > 0)
			{
				failureCount = 0;
			}
    	}
    	else {
    		// Without a rearm row, checkRearmCond stays false and the alarm is not cleared here.
    		if(((Row)genThreshMap.get("rearmRow"))!= null)
    		{
    			checkRearmCond=compareRearmValues((Row)genThreshMap.get("rearmRow"),currVal,instance);
		    }
    		if(checkRearmCond && (currVal!=null))
    		{
    			// For FileExist, a value other than "Yes" or "No" leaves clearMessage null; the
    			// other instances parse currVal as a number and format it for display.
    			if(instance.equalsIgnoreCase("FileExist"))
    			{
    				if(currVal.equalsIgnoreCase("Yes")){
    				clearMessage=MessageFormat.format(NmsUtil.GetString("webclient.map.alarmmessage.file.exist"),fmObj.getMonitorName());
    				}
    				else if(currVal.equalsIgnoreCase("No")){
        				clearMessage=MessageFormat.format(NmsUtil.GetString("webclient.map.alarmmessage.file.doesnotexist"),fmObj.getMonitorName());
        			}
    			}
				else{
					String displayCurrRes = FileMonitorUtil.getInstance().conversionForDisplayFormat(Double.parseDouble(currVal), instance);
					Object[] args = { instance, fmObj.getMonitorName(), displayCurrRes };		
					clearMessage=MessageFormat.format(NmsUtil.GetString("webclient.map.alarmmessage.rearm.backtonormal"),args);
				}
				// The clear event uses "UP_" and status 5, and unlike the raise it passes no
				// monitor id argument.
				alarmCode = alarmCode + "UP_" + monitorId;
				status =5;
				OpManagerServerUtil.generateEvent(opmObj.getName(), status, entity, opmObj.getCategory(), clearMessage, alarmCode, opmObj.getDisplayName(), eventType);	
    		}
    	}
		// Status and failure count are written on each call, with error code 0, even when no event
		// was raised.
		fmDBUtil.updateFileMonitorStatus(monitorId,instance, status, failureCount,0);
     }
    /**
      * This method is used to generate the error messages to user 
      * when the returned values failes.
      * @param genErrorMap
      * @param dbErrorCode
      * @param scriptErrorCode
      * @param checkCond
      * @param fmObj
      */
    private void generateErrorEvent(Map genErrorMap,int dbErrorCode,int scriptErrorCode,boolean checkCond,FileMonitorObject fmObj){	
    	boolean checkRearmCond=false;String clearMessage=null;
    	OpManagerObject opmObj=fmObj.getOpmanagerObject();
    	int status=Integer.parseInt(genErrorMap.get("status").toString());
		String alarmCode=(String)genErrorMap.get("alarmCode");
		String eventType=(String)genErrorMap.get("eventType");
    	String alarmMessage=(String)genErrorMap.get("alarmMessage");
    	String entity=(String)genErrorMap.get("entity");
    	String instance=(String)genErrorMap.get("instance");
    	// From status 5, a changed error code raises a DOWN alarm with status 2, keyed by the
    	// managed object id rather than the monitor id.
    	if(status==5)
    	{
    		if(checkCond)
    		{
    			alarmCode = alarmCode + "DOWN_" + fmObj.getMOID();
    			status = 2;
    			OpManagerServerUtil.generateEvent(opmObj.getName(), status, entity, opmObj.getCategory(), alarmMessage, alarmCode, opmObj.getDisplayName(), eventType,String.valueOf(fmObj.fileMonitorId));
    		}
    	}
    	else {
    		// In an alarm state only a change of error code matters: a new non-zero code raises
    		// another DOWN event, and a return to 0 sends a clear.
    		checkRearmCond=(dbErrorCode!=scriptErrorCode)?true:false;
    		if(checkRearmCond)
    		{
        		if(scriptErrorCode!=0)
        		{
        			alarmCode = "FileFolderMonitor_ErrorMsg_DOWN_" + fmObj.getMOID();
        			status = 2;
        			OpManagerServerUtil.generateEvent(opmObj.getName(), status, entity, opmObj.getCategory(), alarmMessage, alarmCode, opmObj.getDisplayName(), eventType);
        		}
        		else
        		{
		    		alarmCode = "FileFolderMonitor_ErrorMsg_UP_" + fmObj.getMOID();
		    		status = 5;
		    		// Only stored codes 70 and 462 have a clear message; for any other code the
		    		// clear event carries a null message.
		    		if(dbErrorCode==70)
		    		{
		    			clearMessage=NmsUtil.GetString("webclient.map.rearmmessage.wmiaunthenication.succeeded");
		    		}
		    		else if(dbErrorCode==462)
		    		{
		    			clearMessage=NmsUtil.GetString("opm.monitoring.fileMonitor")+" - "+fmObj.getMonitorName()+": "+NmsUtil.GetString("webclient.map.rearmmessage.remotemachine.available");;
		    		}
					OpManagerServerUtil.generateEvent(opmObj.getName(), status, entity, opmObj.getCategory(), clearMessage, alarmCode, opmObj.getDisplayName(), eventType);
        		}
    		}
    	}
    	// The resulting status and script error code are copied, with failure count 0, to each
    	// monitor id returned for this managed object and instance, so one error result updates
    	// all of them.
    	List fileList=fmDBUtil.getFileDetailsForCriteria(fmObj.getMOID(), instance,status,scriptErrorCode);
    	OpManagerLogger.printLog(4,"FileMonitor - Update ErrStatus for monitors :: "+fileList.toString()+"under device "+opmObj.getName());
		if(!fileList.isEmpty())
		{
			Iterator itr=fileList.iterator();
			while(itr.hasNext())
			{
				long monitorId=(Long)itr.next();
				fmDBUtil.updateFileMonitorStatus(monitorId, instance,status, 0,scriptErrorCode);
			}
		}	
     }
    /**
     * This method is used to compare the rearm value definition which is used to clear  
     * the  down state of the alarm.
     * @param rearmRow  rearm value row
     * @param currVal   current value
     * @param instance  threshold instance
     */
	private boolean compareRearmValues(Row rearmRow, String currVal, String instance)
	{
		String rearmCond=null;
		// REARMVALUES is parsed from its string form; for FileExist it uses the same 2.0 encoding
		// as the threshold.
		double rearmVal= Double.parseDouble(rearmRow.get("REARMVALUES").toString());
		boolean checkRearmCond=false;double value=0.0;String rearmValue=null;
		 if(instance.equalsIgnoreCase("FileExist"))
		  {
			 rearmValue=(rearmVal==2.0)?FileMonitorConstants.SELECT_FILE_DOES_NOT_EXIST:FileMonitorConstants.SELECT_FILE_EXITS;
			 if(currVal != null){
				 checkRearmCond = (currVal.equalsIgnoreCase("Yes")
					&& rearmValue.equalsIgnoreCase(FileMonitorConstants.SELECT_FILE_EXITS)
					|| currVal.equalsIgnoreCase("No")
					&& rearmValue.equalsIgnoreCase(FileMonitorConstants.SELECT_FILE_DOES_NOT_EXIST));
			 }
		 }
		 else if(instance.equalsIgnoreCase("FileSize"))
		 {
			 rearmCond =(String)rearmRow.get("REARMCONDITION");
			 if(currVal !=null)
			 {
				 value=Double.valueOf(currVal);
			 }
		     // FileSize and FileAge rearm on ">=", "<=" or "!="; any other condition returns
		     // false. For example, rearm "<=" 100 with a current value of 80 gives true and the
		     // alarm clears; a null currVal compares as 0.0.
		     if(rearmCond.equals(">="))
			 {
				 checkRearmCond = (value>=rearmVal);
			 }
	    	 else if(rearmCond.equals("<="))
			 {
			     checkRearmCond = (value<=rearmVal);
			 }
			 else if(rearmCond.equals("!="))
			 {
				 checkRearmCond = (value!=rearmVal);
			 }
		 }
		 else if(instance.equalsIgnoreCase("FileAge"))
		 {
			 rearmCond =(String)rearmRow.get("REARMCONDITION");
			 if(currVal !=null)
			 {
				 value=Double.valueOf(currVal);
			 }
		     if(rearmCond.equals(">="))
			 {
				 checkRearmCond = (value>=rearmVal);
			 }
	    	 else if(rearmCond.equals("<="))
			 {
			     checkRearmCond = (value<=rearmVal);
			 }
			 else if(rearmCond.equals("!="))
			 {
				 checkRearmCond = (value!=rearmVal);
			 }
		 }
		return checkRearmCond;
	}
    /**
     * This method is used to send error message to the
     * user if it fails to monitor.
     * @param currentVal   current value
     * @param fmObject     file monitor
     */
    private void sendErrorMessages(Map currentVal,FileMonitorObject fmObject)
    {
    	boolean checkCond=false;Map genErrorMap=new HashMap();int scriptErrorCode=0;
    	long monitorId=fmObject.getFileMonitorID();
		Row statusRow=fmDBUtil.getFileMonitorStatusDetails(monitorId,"ErrorMsg");
		// The error code stored by the previous poll is compared with the code reported now.
		int dbErrorCode=Integer.parseInt(statusRow.get("errorcode").toString());
		String alarmMessage=null;
		// Without an ErrorCode entry the script code counts as 0 and no alarm message is set. For
		// example, stored 70 at status 2 then gives 0 not equal to 70, so generateErrorEvent sends
		// the clear for code 70 and stores status 5.
		if((String)currentVal.get("ErrorCode") != null)
		{
			scriptErrorCode = Integer.parseInt((String)currentVal.get("ErrorCode"));
			alarmMessage=FileMonitorUtil.getErrorDescription(scriptErrorCode, (String)currentVal.get("ErrorMsg"));			
			genErrorMap.put("alarmMessage",NmsUtil.GetString("opm.monitoring.fileMonitor")+" - "+fmObject.getMonitorName()+": "+alarmMessage);
			// checkCond is true only when the code changed, e.g. stored 0 and reported 462.
			checkCond = (scriptErrorCode!=dbErrorCode)?true:false;
		}
		genErrorMap.put("status",statusRow.get("status").toString());
		genErrorMap.put("entity","FileFolderMonitor_ErrorMsg_"+fmObject.getMOID());
		genErrorMap.put("alarmCode","FileFolderMonitor_ErrorMsg_");
		genErrorMap.put("eventType","FileMonitor Alarm");
		genErrorMap.put("instance","ErrorMsg");
		// Code 53 is skipped entirely: no event and no status update for this poll.
		if(scriptErrorCode != 53)
		{
			generateErrorEvent(genErrorMap,dbErrorCode,scriptErrorCode,checkCond,fmObject);
		}
    }
}
