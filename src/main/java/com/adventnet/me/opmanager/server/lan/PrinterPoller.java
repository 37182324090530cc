/*
 * Polls printers over SNMP and turns what they report into alarm events. The constructor waits for
 * the topology and event APIs and reads severity levels once. poll hands each object to test. test
 * fetches four values in one get, parses them with the isValidNum and toHexString helpers, and
 * derives clear or major severity. It then refreshes the printer's cached fields, writes them to a
 * checked-out topology copy, and may build one event through getPrinterStatusMessage and
 * constructEvent. poll re-stamps that event's entity and time and submits it.
 */
package com.adventnet.me.opmanager.server.lan;

import com.adventnet.me.opmanager.server.DefaultCategoryPoller;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.StatusMessages;
import com.adventnet.me.opmanager.server.util.SuppressAlarmDBUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.eventdb.Event;
import com.adventnet.nms.eventdb.EventAPI;
import com.adventnet.nms.eventdb.InputEvent;
import com.adventnet.nms.poll.CollectedInfo;
import com.adventnet.nms.poll.MultiplePolledData;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.severity.SeverityIterator;
import com.adventnet.nms.topodb.DBServer;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.snmp.beans.SnmpTarget;

import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import test.Printer;

public class PrinterPoller extends DefaultCategoryPoller {

    /**
     * Both APIs are set by the constructor, which only returns once each lookup is non-null, so
     * poll and test use them without null checks.
     */
    private TopoAPI tApi;
    private EventAPI eApi;
	private int clearSeverity;
	private int warningSeverity;
	private int minorSeverity;
	private int majorSeverity;
	private int criticalSeverity;
	// hrDeviceStatus, hrPrinterStatus, hrPrinterDetectedErrorState, prtConsoleDisplayBufferText
	String oidList []= {
	        ".1.3.6.1.2.1.25.3.2.1.5.1",
	        ".1.3.6.1.2.1.25.3.5.1.1.1",
	        ".1.3.6.1.2.1.25.3.5.1.2.1",
	        ".1.3.6.1.2.1.43.16.5.1.2.1.1"
	};

    /**
     * Loops on each lookup and sleeps 100 ms after every attempt, including the successful one.
     * Interruptions are swallowed, so construction blocks for as long as an API stays
     * unregistered.
     */
    public PrinterPoller() {
        while (tApi == null) {
	    tApi = (TopoAPI) NmsUtil.getAPI("TopoAPI");
	    try
	    {
		Thread.sleep(100);
	    }
	    catch(Exception e){}
	}
	while (eApi == null) {
	    eApi = (EventAPI) NmsUtil.getAPI("EventAPI");
	    try
	    {
		Thread.sleep(100);
	    }
	    catch(Exception e){}
	}
	SeverityIterator iter = SeverityInfo.getInstance().getIterator();
	iter.moveToHighest();
	criticalSeverity = iter.getCurrent();
	// The iterator is reset to clear before each read, so every getPrevious offset (1, 2, 3) is
	// counted from clear.
	iter.moveToClear();
	clearSeverity = iter.getCurrent();
	iter.moveToClear();
	warningSeverity = iter.getPrevious(1);
	iter.moveToClear();
	minorSeverity = iter.getPrevious(2);
	iter.moveToClear();
	majorSeverity = iter.getPrevious(3);
    }

    /**
     * No per-category setup; everything this poller needs is prepared in the constructor.
     */
    @Override
    public void initialize(String category) {	
    }

    /**
     * Returns a vector holding at most the single event from test. Any event returned has already
     * been passed to the event API. A failed submit is only printed, and the event still stays in
     * the vector.
     */
    @Override
    @SuppressWarnings("unchecked")
	public Vector poll(OpManagerObject empObj, PolledData pdata,
	                   CollectedInfo info, MultiplePolledData mpd) {
	Vector evtVect = new Vector();
    Event evt =  test(empObj);
    OpManagerLogger.printLog(1, "<<<< POLL event "+empObj.getName()+"  is   "+evt);
    if(evt!=null){
    	evtVect.addElement(evt);
    }
    OpManagerLogger.printLog(1, "evtVect in PrinterPoller"+evtVect);
	if(evtVect != null && evtVect.size()>0) {
		Enumeration enu = evtVect.elements();
		while(enu.hasMoreElements()) {
			Object obj= enu.nextElement();
			if(obj != null && obj instanceof Event) {
			Event evtT = (Event)obj;
			// Overwrites the _Print entity that constructEvent set, so events leaving this poller
			// carry source plus _Poll and the submit time.
			evtT.setEntity(evtT.getSource() + "_Poll");
			evtT.setTime(System.currentTimeMillis());
			OpManagerLogger.printLog(1, "Printer poller - Generating Event for " +  evtT.getEntity() + "  with message "+evtT.getText());
				try {
					eApi.addEvent(evtT);
				}catch(Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	return evtVect;
    }
    

    /**
     * Returns null when the object is not a Printer, the SNMP get yields nothing, any of the first
     * three values is missing or unparsable, or the checked-out copy is not a Printer. Otherwise
     * it returns whatever event was built, which may be null. printerObj is updated in place
     * before the topology copy is written.
     */
    private Event test(OpManagerObject empObj) {
    	boolean changed = false;
    	boolean updateNeeded = false;
    	SnmpTarget target = new SnmpTarget();
    	// The object's stored status before this poll; it is compared later with the severity
    	// derived from fresh values.
    	int prevSeverity = empObj.getStatus();
    	Printer printerObj = null;
    	Event evt = null;
    	String printerName = null;
         
    	try {
    		if(!(empObj instanceof Printer )){
    			return null;
    		}
    		printerObj =  (Printer)empObj;
    		printerName = empObj.getName();
    		String value = null;
    		int oldDeviceStatus   = printerObj.getDeviceStatus();
    		int oldPrinterStatus  = printerObj.getPrinterStatus();
    		int oldPrtErrStatus   = printerObj.getPrinterDetectedErrStatus();
    		target.setAttemptPartial(true);
    		target.setTargetHost(empObj.getDnsName());
    		target.setTargetPort(empObj.getSnmpport());
    		try{
    			// If the timeout setting is missing or non-numeric, the exception skips the
    			// retries line too, and both keep SnmpTarget defaults.
    			target.setTimeout((Integer.parseInt(tApi.getDiscoveryParameters().getProperty("SNMP_TIMEOUT"))));
        		target.setRetries(Integer.parseInt(tApi.getDiscoveryParameters().getProperty("SNMP_RETRIES")));
    		}catch(Exception e){
    			e.printStackTrace();
    		}
		target.setCommunity(empObj.getCommunity());
		String snmpVersion = empObj.getVersion();
		// "v3" maps to 3 with principal and context, "v2" maps to 1, and any other text maps to 0.
		// A null version leaves the target's default.
		if(snmpVersion != null) {
			if(snmpVersion.equals("v3")){
			    target.setSnmpVersion(3);
			    target.setPrincipal(empObj.getUserName());
			    target.setContextName(empObj.getContextName());
			}
			else if(snmpVersion.equals("v2"))
			    target.setSnmpVersion(1);
			else
			    target.setSnmpVersion(0);

		}	
		
		target.setObjectIDList(oidList);
		    // Slots follow oidList order, so indexes 0 to 3 below depend on that array's order.
		    String queriedResult[]= target.snmpGetList();
				OpManagerLogger.printLog(1, "<<<< Device status value got for "+empObj.getName()+"  is   "+queriedResult);
				if(queriedResult==null){
					return evt;
				}
			    value = queriedResult[0];
			    OpManagerLogger.printLog(1, "<<<< Device status value got for "+empObj.getName()+"  is   "+value);
			    if (value!= null && !value.equalsIgnoreCase("null")){
		    	// Keeps only the digits inside the parentheses, so text such as x(2) becomes 2;
		    	// bare numbers pass unchanged.
		    	if((value.indexOf("(") != -1) &&  value.indexOf(")") != -1){
		    		value = value.substring(value.indexOf("(") + 1 , value.indexOf(")"));
		    	}
		    	try{
		    	// A parse failure returns null before any field or topology update.
		    	oldDeviceStatus =   Integer.parseInt(value);
		    	}catch(Exception exp){
		    		OpManagerLogger.printErr(4,"Exception while parsing the 'device status'  fetched from the printer",exp);
		    		return null;
		    	}
				value = queriedResult[1];
				OpManagerLogger.printLog(1,"<<<< Printer status value got for "+empObj.getName()+"  is   "+value);
				if (value!= null && !value.equalsIgnoreCase("null") && !value.trim().equals("")){	
			    if((value.indexOf("(")!= -1) && (value.indexOf(")") != -1)){
			    	value = value.substring(value.indexOf("(") + 1 , value.indexOf(")"));
			    }
			    try{
			    oldPrinterStatus = Integer.parseInt(value);				
			    }catch(Exception exp){
		    		OpManagerLogger.printErr(4,"Exception while parsing the 'printer status' value fetched from the printer",exp);
		    		return null;
		    	}
			    
				value = queriedResult[2];
				OpManagerLogger.printLog(1,"<<<<Printer detected error status >>>>"+value);
				if (value!= null && !value.equalsIgnoreCase("null") && !value.trim().equals("") && (value.trim().length() != 0)){
				OpManagerLogger.printLog(1,"Inside else part :::: "+value);
				if((value.indexOf("(")!= -1) && (value.indexOf(")") != -1)){
			    value = value.substring(value.indexOf("(") + 1 , value.indexOf(")"));
			    }
				try{
					OpManagerLogger.printLog(1,"Initial value :: "+oldPrtErrStatus); 
					if(value.trim().length()> 0 ){
					// only the first octet is used; non-hex text is converted to its hex char codes
					String [] octets = value.split(" ");
					value = octets[0];
					// Example: "80" is valid hex and gives 128. "@" is not, so it becomes "40" and
					// gives 64. Text of five or more non-hex characters yields more than eight hex
					// digits, which overflows int, so parseInt throws and test returns null.
					if(!isValidNum(value)){
					value = toHexString(value);
					}
					oldPrtErrStatus = Integer.parseInt(value.trim(),16);					
					}
					OpManagerLogger.printLog(1,"Decimal equalent :: "+oldPrtErrStatus);   				
				}catch(Exception exp){
		    		OpManagerLogger.printErr(4,"Exception while parsing the value fetched from the printer",exp);
		    		return null;
		    	}
				
				OpManagerLogger.printLog(4,"<<<< Printer detected error status value got for "+empObj.getName()+"  is   "+value);
				value = queriedResult[3];
				OpManagerLogger.printLog(4 ,"<<<< Console display buffer value got for "+empObj.getName()+"  is   "+value);				
				// Null, "null" or blank console text becomes "", so later comparisons and
				// getPrinterStatusMessage see an empty string.
				if(value == null || value.equalsIgnoreCase("null") || value.trim().equals("") || value.trim().equals("NULL")){
				    value = "";
				}
 				OpManagerLogger.printLog(4,"Previous Values:::: " +printerObj.getDeviceStatus()+ ":::" + printerObj.getPrinterStatus()+ ":::"+printerObj.getPrinterDetectedErrStatus()+ "::"+printerObj.getConsoleDispBufferText());
				OpManagerLogger.printLog(4,"Current Values::::" +oldDeviceStatus+ "::::" + oldPrinterStatus + "::::"+ oldPrtErrStatus+":::"+ value);
				changed = false;
				int currentSeverity;
				// Clear only when device status is 2 or 3 and printer status is 3 or 4. For
				// example, device 2 with printer 5 gives major.
				if (((oldDeviceStatus == 2) || (oldDeviceStatus == 3)) && ((oldPrinterStatus == 3) || (oldPrinterStatus == 4))){
				    currentSeverity           = clearSeverity;
				}else{
				    currentSeverity          = majorSeverity;
				}
				OpManagerLogger.printLog(4,"PrevSeverity :: "+ prevSeverity+ "  CurrentSeverity :: "+currentSeverity);
				// With unchanged severity, only differing fields are copied and changed is set
				// only if one differed. A severity change copies all three and always sets
				// changed, so a transition always reaches the event logic.
				if (prevSeverity == currentSeverity){
				    if((printerObj.getDeviceStatus()) != oldDeviceStatus){
					OpManagerLogger.printLog(4,"Device status check ::" +printerObj.getDeviceStatus()+ "::"+ oldDeviceStatus);
					printerObj.setDeviceStatus(oldDeviceStatus);
					changed = true;
				    }
				    if((printerObj.getPrinterStatus()) != oldPrinterStatus){
					OpManagerLogger.printLog(4,"Printer status check ::" + printerObj.getPrinterStatus()+ "::"+ oldPrinterStatus);
					printerObj.setPrinterStatus(oldPrinterStatus);
					changed = true;
				    }
				    if((printerObj.getPrinterDetectedErrStatus()) != oldPrtErrStatus){
					OpManagerLogger.printLog(4,"Error Status check :: " + printerObj.getPrinterDetectedErrStatus() + "::"+ oldPrtErrStatus);
					printerObj.setPrinterDetectedErrStatus(oldPrtErrStatus);
					changed = true;
				    }
				    OpManagerLogger.printLog(4,"Previous Status & Current Status are same: Changed 1--->" + changed);
				}
				else{
	   			    printerObj.setDeviceStatus(oldDeviceStatus);
				    printerObj.setPrinterStatus(oldPrinterStatus);
				    printerObj.setPrinterDetectedErrStatus(oldPrtErrStatus);
				    changed = true; 
				    OpManagerLogger.printLog(4,"Previous Status & Current Status are different : Changed 2--->" + changed);
				}
				if(changed) 
				{		
				    OpManagerLogger.printLog(4,"----Changed---- oldDeviceStatus :: "+oldDeviceStatus);
				    // Alarms count as disabled only when the printerAlarm setting equals false,
				    // ignoring case; a missing setting leaves them enabled.
				    boolean disablePrinterAlarm = (Boolean.FALSE+"").equalsIgnoreCase((String) OpManagerServerUtil.systemSettingsProps.get("printerAlarm")); 
				    if( (oldDeviceStatus != 2) && (oldDeviceStatus != 3) )
				    {				 
					OpManagerLogger.printLog(4,"Error status check :: " + printerObj.getPrinterDetectedErrStatus() + "::"+ oldPrtErrStatus);
					if((printerObj.getPrinterDetectedErrStatus()) != oldPrtErrStatus){
					printerObj.setPrinterDetectedErrStatus(oldPrtErrStatus);
					changed = true;
				    }
				    // Reads the printer fields already updated above, plus the normalised console
				    // text.
				    Properties statusPrp = getPrinterStatusMessage(printerObj,value); 
				    String message = statusPrp.getProperty("message");
					OpManagerLogger.printLog(1,"Generate Event for majorSeverity--->" + message);
				    // No event if the message is null or the device is suppressed. With alarms
				    // disabled, only exact PRINTER-UP or PRINTER-DOWN codes pass; a composite code
				    // such as PRINTER-DOWN_No Paper, or a missing code is logged and dropped.
				    // Events that pass use major severity, and the code defaults to PRINTER-DOWN.
				    if((message != null) && !SuppressAlarmDBUtil.isDeviceInSuppressionState(empObj.getName())) {
				    		if( disablePrinterAlarm && 
				    				!"PRINTER-UP".equalsIgnoreCase(statusPrp.getProperty("alarmCode")) &&
				    				!"PRINTER-DOWN".equalsIgnoreCase(statusPrp.getProperty("alarmCode"))) {
				    			OpManagerLogger.printLog(1, "Printer_Detected_Error alert has been suppressed for --->"+empObj.getName() + " Alert Message --> "+statusPrp.getProperty("message"));
				    		} else {
				    			evt = constructEvent(empObj.getName(), majorSeverity,message,statusPrp.getProperty("alarmCode") != null ? statusPrp.getProperty("alarmCode"):"PRINTER-DOWN","PRINTER DOWN");	
				    		}
				    }
			    }
			    else if(oldPrinterStatus == 4){
			    	 if(!disablePrinterAlarm && !SuppressAlarmDBUtil.isDeviceInSuppressionState(empObj.getName())) {
			    		 OpManagerLogger.printLog(4,"Generate Event with clearSeverity---> "+StatusMessages.PRINTINGMSG);
					 evt = constructEvent(empObj.getName(), clearSeverity, StatusMessages.PRINTINGMSG,"PRINTER-UP_Printing","PRINTER UP");						
			    	}
				}
				else if(oldPrinterStatus == 3) {
					if(!disablePrinterAlarm && !SuppressAlarmDBUtil.isDeviceInSuppressionState(empObj.getName())) {
						OpManagerLogger.printLog(4,"Generate Event with  clearSeverity--->" + StatusMessages.PRINTERIDLEMSG);
					evt = constructEvent(empObj.getName(), clearSeverity,StatusMessages.PRINTERIDLEMSG,"PRINTER-UP_Idle","PRINTER UP");
					}
			    	}
			    updateNeeded = true;	
			}
			// The cache takes the new console text only if its current text is non-null and
			// differs ignoring case.
			if((printerObj.getConsoleDispBufferText() != null) && (!printerObj.getConsoleDispBufferText().equalsIgnoreCase(value))){
			    printerObj.setConsoleDispBufferText(value);
			    updateNeeded = true;
			}
			if(updateNeeded) {
				OpManagerObject newOpmObj = null;
				try {
				    // checkOut locks the object. A null result returns the event already built
				    // without writing anything. A non-Printer result is unlocked and returns null,
				    // dropping that event.
				    newOpmObj =  (OpManagerObject) DBServer.topodb.checkOut(printerObj.getName(), DBServer.topodb.getLockTimeout());
				}catch(Exception e){
					OpManagerLogger.printErr(2,"Exception when checkout opmanagerobject :" + printerObj.getName(), e );
					e.printStackTrace();
				}
				if (newOpmObj == null) {
					OpManagerLogger.printLog(4,"PrinterPoller DEBUG ::: unable to check out OpManagerObject "+printerObj.getName());
					return evt;
				}else if (!(newOpmObj instanceof Printer)) {
					OpManagerLogger.printLog(4,"Printerpoller DEBUG ::: opmanagerobject not instance of Printerobject "+newOpmObj.getName());
					DBServer.topodb.unlock(newOpmObj);
					return null;
				}
				Printer newPrinterObj = (Printer) newOpmObj;
				String newObjConsoleBuffer = newPrinterObj.getConsoleDispBufferText();
				// Copies the freshly polled values onto the locked copy so updateObject stores
				// them rather than the copy's older values.
				if(newPrinterObj.getDeviceStatus() != printerObj.getDeviceStatus()){
				    newPrinterObj.setDeviceStatus(printerObj.getDeviceStatus());
				}
				if(newPrinterObj.getPrinterStatus() != printerObj.getPrinterStatus()){
				    newPrinterObj.setPrinterStatus(printerObj.getPrinterStatus());
				}
				if(newPrinterObj.getPrinterDetectedErrStatus() != printerObj.getPrinterDetectedErrStatus()){
				    newPrinterObj.setPrinterDetectedErrStatus(printerObj.getPrinterDetectedErrStatus());
				}
				// Copied when the stored text is non-null and is not the same String reference as
				// the cached text.
				if((newObjConsoleBuffer != null) && (newObjConsoleBuffer != printerObj.getConsoleDispBufferText())){
				    newPrinterObj.setConsoleDispBufferText(printerObj.getConsoleDispBufferText());	
				}
				try {
					OpManagerLogger.printLog(4,"Update called for " +newPrinterObj.getName()+ "with status "+ newPrinterObj.getStatus());		    
					OpManagerLogger.printLog(4,"Printer object properties new object:::: " + NmsUtil.getLogMOProps(newPrinterObj.getProperties()));		    
					boolean updateObjectStatus = tApi.updateObject(newPrinterObj);
				    OpManagerLogger.printLog(4,"Update object status ::: " + updateObjectStatus);		    
				}catch(Exception exp){
					OpManagerLogger.printErr(2,"Exception when updating printer object :" + printerName,exp);
			    	exp.printStackTrace();
			    }finally {
				// Releases the checkout lock whether or not updateObject succeeds.
				DBServer.topodb.unlock(newOpmObj);
			    }	
			}
			}else{
					// A missing error-state value returns null even when both statuses parsed, so
					// nothing is cached, written or raised.
					OpManagerLogger.printLog(1, "Inside if part ::::"+value);
					return null;
				}
				}
			else{
				return null;
	   		   }
			}
			else{
				return null;
			}
			}
    	catch(Exception e){
    		OpManagerLogger.printLog(4,"Exception while performing the status polling for the printer --->"+e);
    		e.printStackTrace();
    	}finally {
    	    // Runs on every path, including the early returns inside the try.
    	    target.releaseResources();
    	}
    	return evt;
        }

    /**
     * True when the trimmed text parses as a base-16 int, for example "1F" or "-1". Null or
     * non-hex text gives false.
     */
    private boolean isValidNum(String val) {
    try{
	Integer.valueOf(Integer.parseInt(val.trim(),16));
	return true;
	}catch(Exception e){
	    return false;
	}
    }

    private String toHexString(String str){
	char[] ch = str.toCharArray();
	StringBuilder sb = new StringBuilder(); 
	for(int i=0;i<ch.length;i++){
	    sb.append(Integer.toHexString(ch[i]));
	}    
	return sb.toString();
    }
  
    /**
     * Returns message and alarmCode properties, or empty properties when device status is 2 or 3,
     * error status is 0 or below -1, or no tested bit is set. An empty result has no message, so
     * test raises nothing. An error status of -1 yields the active message with PRINTER-UP.
     */
    private Properties getPrinterStatusMessage(OpManagerObject empObj, String value){
    Printer pr          = (Printer)empObj;
    StringBuffer buff   = new StringBuffer();
    StringBuffer acbuff = new StringBuffer();
    Properties printerPrp = new Properties(); 
    int length;
    // flag tests 128, 64, 32, 16, then 4 and 1; the double shifts skip 8 and 2, and bits above 128
    // are never read.
    int flag = 128;
    OpManagerLogger.printLog(4,"Device Status ::: "+ pr.getDeviceStatus());
    if(!((pr.getDeviceStatus() == 2) || (pr.getDeviceStatus() == 3))){   
        int prErrStat = pr.getPrinterDetectedErrStatus();
        OpManagerLogger.printLog(4,"Printer error status :: "+prErrStat);
        if(prErrStat == -1){
            buff.append("Device Active and Responding");
            printerPrp.setProperty("message",buff.toString());
            printerPrp.setProperty("alarmCode","PRINTER-UP");
	    	return printerPrp;
        }
	else if(prErrStat > 0){
            buff.append("Internal Problem - ");
            if((flag & prErrStat) > 0){
		// With bit 128 set and console text present, the message is "Internal Problem - " plus
		// that text with no alarmCode, and all other bits are ignored.
		if (value != null && value.trim().length() > 0){
		    buff.append(value);
		    printerPrp.setProperty("message",buff.toString());
	            return printerPrp;
		}
		buff.append("Low Paper, ");
		acbuff.append("PRINTER-DOWN_Low Paper,");
	    }
            flag >>= 1;
            if((flag & prErrStat) > 0){
                // The 11-character span is "Low Paper, ". For example, 192 sets 128 then 64, so
                // "Low Paper, " becomes "No Paper, " and the code becomes PRINTER-DOWN_No Paper,.
                int index = buff.indexOf("Low Paper");
		if(index != -1){
		    buff.replace(buff.indexOf("Low Paper"), buff.indexOf("Low Paper") + 11, "No Paper, ");
		    acbuff.replace(acbuff.indexOf("Low Paper"), acbuff.indexOf("Low Paper") + 11, "No Paper,");
		}else{
                    buff.append("No Paper, ");
		    acbuff.append("PRINTER-DOWN_No Paper,");
		}
            }
            flag >>= 1;
            if((flag & prErrStat) > 0){
                buff.append("Toner Low, ");
		acbuff.append("PRINTER-DOWN_Toner Low,");
            }
            flag >>= 1;
            if((flag & prErrStat) > 0){
                int index = buff.indexOf("Toner Low");
		if(index != -1){
		    buff.replace(buff.indexOf("Toner Low"), buff.indexOf("Toner Low") + 11, "No Toner, ");
		    acbuff.replace(acbuff.indexOf("Toner Low"), acbuff.indexOf("Toner Low") + 11, "No Toner,");
		}
		else{
                    buff.append("No Toner, ");
		    acbuff.append("PRINTER-DOWN_No Toner,");
		}
            }
            flag >>= 1;
	flag >>= 1;
            if((flag & prErrStat) > 0){
                buff.append("Paper Jam, ");
		acbuff.append("PRINTER-DOWN_Paper Jam,");
            }
            flag >>= 1;
	flag >>= 1;
            if((flag & prErrStat) > 0){
                buff.append("Service Requested, ");
		acbuff.append("PRINTER-DOWN_Service Requested,");
            }
            length = buff.length();
            // Deletes the comma before the trailing space, so "Internal Problem - No Paper, " ends
            // as "Internal Problem - No Paper ". With no bit matched, the dash is removed and the
            // trimmed text "Internal Problem" returns empty properties.
            buff.replace(length-2, length-1, "");
	    String errorMsg=buff.toString().trim();
	    if(errorMsg.equals("Internal Problem")){
		OpManagerLogger.printLog(4,"Internal problem without any additional information");
		return printerPrp;
	    }
	    printerPrp.setProperty("message",buff.toString());
	    printerPrp.setProperty("alarmCode",acbuff.toString());
	}
    }
    return printerPrp;
}

/**
 * Builds an InputEvent with category Printer and ALARMCODE and EVENTTYPE properties. Every caller
 * passes non-null codes, which Properties needs because it rejects null values.
 */
private com.adventnet.nms.eventdb.Event constructEvent(String source, int severity, String message,String alarmCode, String eventType){
    InputEvent ievt = new InputEvent();
    ievt.setSource(source);
    ievt.setSeverity(severity);
    ievt.setCategory("Printer");
    ievt.setText(message);
    ievt.setEntity(source+"_Print");
    Properties evtPrp = new Properties();
    evtPrp.setProperty("ALARMCODE", alarmCode);
    evtPrp.setProperty("EVENTTYPE",eventType);
    ievt.setProperties(evtPrp);
    ievt.setTime(System.currentTimeMillis());
    OpManagerLogger.printLog(4,"Inside contruct event method :: "+ievt);
    return ievt;
	}
}
