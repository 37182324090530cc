/*
 * Polls one UPS device over SNMP on each call to poll, reading line status, battery status,
 * battery health, runtime remaining, last self-test result and date, and output volts and current.
 * Each attribute is read only when the device object already holds a non-null value for it, and
 * readings are first written into the passed-in UPSObject. UPSUtil turns status readings into text
 * and a severity, using the monitor table that UPSXmlParser holds for the device type. A change of
 * severity raises a DOWN or UP event. Changed fields are then copied into a locked copy checked
 * out of the topology database and saved through TopoAPI, while handleAlarmClearOrDelete resets
 * the matching status text when a UPS-DOWN alarm is cleared or deleted.
 */
package com.adventnet.me.opmanager.server.lan;

import com.adventnet.me.opmanager.server.DefaultCategoryPoller;
import com.adventnet.me.opmanager.server.lan.ups.ParamObject;
import com.adventnet.me.opmanager.server.lan.ups.UPSUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.SuppressAlarmDBUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.topodb.UPSObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.alertdb.Alert;
import com.adventnet.nms.eventdb.Event;
import com.adventnet.nms.poll.CollectedInfo;
import com.adventnet.nms.poll.MultiplePolledData;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.severity.SeverityIterator;
import com.adventnet.nms.topodb.DBServer;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.snmp.beans.SnmpTarget;
import com.adventnet.snmp.snmp2.SnmpOID;

import java.util.HashMap;
import java.util.Vector;
import java.util.regex.Pattern;

public class UPSPoller extends DefaultCategoryPoller 
{
	/**
	 * Obtained once in the constructor and used for the discovery SNMP settings, object checkouts
	 * and updates.
	 */
	private TopoAPI tApi;
	/**
	 * Clear and highest severities from SeverityInfo, fixed at construction; they are the
	 * severities given to the UP and DOWN events.
	 */
	private int clearSeverity,criticalSeverity;    
    /**
     * A status whose mapped severity equals this value raises the DOWN event; any other changed
     * severity raises the UP event.
     */
    private final int error_severity = 1;

	public UPSPoller()
	{
		// Retries every 100 ms until TopoAPI is registered, so construction blocks for as long as
		// the API is unavailable; an interrupt during the sleep is swallowed and the loop goes on.
		while(tApi == null)
		{
			tApi = (TopoAPI)NmsUtil.getAPI("TopoAPI");
			try{Thread.sleep(100);}catch(Exception e){}
		}
		SeverityIterator iter = SeverityInfo.getInstance().getIterator();
		iter.moveToClear();
		clearSeverity = iter.getCurrent();
		iter.moveToHighest();
		criticalSeverity = iter.getCurrent();		
	}
	
	/**
	 * Nothing is read per category; the monitor definitions come from UPSXmlParser each time a
	 * device is polled.
	 */
	public void initialize(String category)
	{
	}
	
	/**
	 * Returns a vector holding the event from updateStatus when it is non-null, else an empty
	 * vector; pdata, info and mpd are not used. Alarms raised during the poll are sent through
	 * OpManagerServerUtil.generateEvent inside updateStatus.
	 */
	public Vector poll(OpManagerObject empObj, PolledData pdata,CollectedInfo info,MultiplePolledData mpd)
	{
		Vector evtVect=new Vector();
		Event evt=null;
		evt=updateStatus(empObj);
		if(evt != null)
			evtVect.addElement(evt);
		return evtVect;
	}
	
	/**
	 * Returns null for an object that is not a UPSObject and evt on every other path. Any
	 * exception inside the body is logged and ends the poll. The outer finally releases the
	 * SnmpTarget on all paths, early returns included.
	 */
	private Event updateStatus(OpManagerObject empObj) {
		UPSUtil upsUtil=new UPSUtil();
		boolean updateNeeded=false;
		SnmpTarget target=new SnmpTarget();
		Event evt=null;
		try
		{
			OpManagerObject newOpmObj=null;
			//Get the device properties.
			try{
				if(!(empObj instanceof UPSObject))
					return null;
				UPSObject upsObj=(UPSObject)empObj;
				String upsName=empObj.getName();
				String category=empObj.getCategory();
				// Read once per poll; suppression blocks only the DOWN events, while UP events are
				// still sent for a suppressed device.
				boolean isAlarmSuppressed = SuppressAlarmDBUtil.isDeviceInSuppressionState(upsName);
				String displayName=empObj.getDisplayName();
				String type=empObj.getType();
				int objStatus=empObj.getStatus();
				// Monitor definitions for this device type, or the default definitions when the
				// type has none.
				HashMap oidMap=UPSXmlParser.getInstance().getMonitors(type);
				try{
					target.setTargetHost(empObj.getDnsName());
					try{
						// A missing or non-numeric setting is printed and skips whatever is left
						// of this inner block, while port, community and version are still set.
						target.setTimeout(Integer.parseInt(tApi.getDiscoveryParameters().getProperty("SNMP_TIMEOUT")));
						target.setRetries(Integer.parseInt(tApi.getDiscoveryParameters().getProperty("SNMP_RETRIES")));
					}catch(Exception e){e.printStackTrace();}
					target.setTargetPort(empObj.getSnmpport());
					target.setCommunity(empObj.getCommunity());
					target.setAttemptPartial(true);
					String snmpVersion = empObj.getVersion();
					// The numbers follow the SNMP message version field, where v1 is 0, v2c is 1
					// and v3 is 3. Any text other than v2 or v3 is sent as v1, and a null version
					// leaves the target's default.
					if(snmpVersion!=null)
					{
						if(snmpVersion.equals("v3"))
						{
							target.setSnmpVersion(3);
							target.setPrincipal(empObj.getUserName());
							target.setContextName(empObj.getContextName());
						}					
						else if(snmpVersion.equals("v2"))
							target.setSnmpVersion(1);
						else
							target.setSnmpVersion(0);
					}
				}catch(Exception e){
					e.printStackTrace();
				}
				String resultStr=null;						
				
				// Alarms are off only when the upsAlarm setting is the text false, in any case; a
				// missing setting leaves them on. Readings and stored values are updated either
				// way.
				boolean disableUpsAlarm = "false".equalsIgnoreCase((String)OpManagerServerUtil.systemSettingsProps.get("upsAlarm"));			

				//UPS Line Status
				String prevLinkStatus=upsObj.getLinkStatus();

				// A null stored value skips the attribute entirely, with no SNMP request, no
				// update and no event; the same rule holds for every attribute below.
				if(prevLinkStatus != null)
				{
					String newVal = upsUtil.getValuesFromDevice(target, "linkState", oidMap);

					int currSeverity=-1,prevSeverity=0;
					// The reading is rejected both when null and when it is the literal text null.
					if(newVal!=null && !(newVal.equalsIgnoreCase("null")))
					{
						ParamObject lineParamObj = (ParamObject)oidMap.get("linkState");
						if(lineParamObj != null)
						{
							HashMap monProp=lineParamObj.getMonitorProps();
							resultStr=upsUtil.getStringValue(newVal,monProp);
							// The new reading and the stored text are mapped with the same monitor
							// properties so their severities can be compared. Suppose the stored
							// text gives 3 and the new reading gives 1: they differ and 1 equals
							// error_severity, so a critical UPS running on battery event is raised
							// unless the device is suppressed.
							currSeverity=upsUtil.getSeverityValue(newVal,monProp);
							prevSeverity=upsUtil.getSeverityFromValue(prevLinkStatus,monProp);	
							// A separate entity per attribute keeps the line-status alarm apart
							// from the battery alarms of the same device.
							String entity=upsName+"_LINESTATUS";
							
							if(resultStr!=null && !(resultStr.equalsIgnoreCase("null")))
							{
								upsObj.setLinkStatus(resultStr);
								updateNeeded=true;
								// Only a change of severity raises an event, so a UPS that stays
								// on battery raises one DOWN event rather than one per poll.
								if(!disableUpsAlarm && currSeverity!=prevSeverity)
								{
									if(currSeverity == error_severity) 
									{
										if (!isAlarmSuppressed){
											OpManagerLogger.printLog(4, "UPSPoller DEBUG ::: Link Status (UPS running on battery)--- upsName = "+upsName+"--- entity = "+entity+"--- category = "+category+"--- displayName = " + displayName);
											OpManagerServerUtil.generateEvent(upsName,criticalSeverity,entity,category,"UPS running on battery","UPS-DOWN_Line Status", displayName, "UPS DOWN");
										}
									}
									else
									{
										OpManagerLogger.printLog(4, "UPSPoller DEBUG ::: Link Status (UPS on line)--- upsName = "+upsName+"--- entity = "+entity+"--- category = "+category+"--- displayName = " + displayName);									
										OpManagerServerUtil.generateEvent(upsName,clearSeverity,entity,category,"UPS on line","UPS-UP_Line Status", displayName, "UPS UP");
									}
								}
							}
						}						
					}						
				}
				
				String prevBatStatus=upsObj.getBatteryStatus();

				if(prevBatStatus != null)
				{					
					// Battery status and health read their ParamObject's OID with a direct snmpGet
					// instead of getValuesFromDevice. The shared target keeps the OID set here
					// until the next attribute sets its own.
					ParamObject batStatusParamObj = (ParamObject)oidMap.get("batteryStatus");	
					int currSeverity=-1,prevSeverity=0;
					if(batStatusParamObj != null)
					{
						HashMap monProp=batStatusParamObj.getMonitorProps();
						SnmpOID batteryStatusOID = new SnmpOID(batStatusParamObj.getOID());
						target.setSnmpOID(batteryStatusOID);
						String result = target.snmpGet();
						currSeverity=upsUtil.getSeverityValue(result,monProp);
						prevSeverity=upsUtil.getSeverityFromValue(prevBatStatus,monProp);
						String entity=upsName+"_BATTERYSTATUS";
						if(result!=null && !(result.equalsIgnoreCase("null")))
						{
							resultStr=upsUtil.getStringValue(result,monProp);
                            if(resultStr!=null && !(resultStr.equalsIgnoreCase("null")))
                            {
                            	upsObj.setBatteryStatus(resultStr);
								updateNeeded=true;
								if(!disableUpsAlarm && currSeverity!=prevSeverity)
								{
									if(currSeverity==error_severity)
									{
										if (!isAlarmSuppressed){
											OpManagerLogger.printLog(4, "UPSPoller DEBUG ::: Battery Status (UPS battery is low)--- upsName = "+upsName+"--- entity = "+entity+"--- category = "+category+"--- displayName = " + displayName);
											OpManagerServerUtil.generateEvent(upsName,criticalSeverity,entity,category,"UPS battery is low","UPS-DOWN_Battery Status", displayName, "UPS DOWN");
										}
									}
									else
									{
										OpManagerLogger.printLog(4, "UPSPoller DEBUG ::: Battery Status (UPS battery is normal)--- upsName = "+upsName+"--- entity = "+entity+"--- category = "+category+"--- displayName = " + displayName);	
										OpManagerServerUtil.generateEvent(upsName,clearSeverity,entity,category,"UPS battery is normal","UPS-UP_Battery Status", displayName, "UPS UP");
									}
								}
							}
						}
					}
				}				

				String prevBatHlth=upsObj.getBatteryHealth();
				if(prevBatHlth != null)
				{					
					ParamObject healthParamObj = (ParamObject)oidMap.get("batteryHealth");
					int currSeverity=-1,prevSeverity=0;
					if(healthParamObj != null)
					{
                        HashMap monProp=healthParamObj.getMonitorProps();
						SnmpOID batteryHealthOID = new SnmpOID(healthParamObj.getOID());
						target.setSnmpOID(batteryHealthOID);
						String result = target.snmpGet();
						currSeverity=upsUtil.getSeverityValue(result,monProp);
						prevSeverity=upsUtil.getSeverityFromValue(prevBatHlth,monProp);	
						String entity=upsName+"_BATTERYHEALTH";
						if(result!=null && !(result.equalsIgnoreCase("null")))
						{
							resultStr=upsUtil.getStringValue(result,monProp);
                            if(resultStr!=null && !(resultStr.equalsIgnoreCase("null")))
                            {
                            	upsObj.setBatteryHealth(resultStr);
								updateNeeded=true;
								if(!disableUpsAlarm && currSeverity!=prevSeverity)
								{
									if(currSeverity==error_severity)
									{
										if (!isAlarmSuppressed){
											OpManagerLogger.printLog(4, "UPSPoller DEBUG ::: Battery Health (UPS battery needs replacement)--- upsName = "+upsName+"--- entity = "+entity+"--- category = "+category+"--- displayName = " + displayName);
											OpManagerServerUtil.generateEvent(upsName,criticalSeverity,entity,category,"UPS battery needs replacement","UPS-DOWN_Battery Health", displayName, "UPS DOWN");
										}
									}
									else
									{
										OpManagerLogger.printLog(4, "UPSPoller DEBUG ::: Battery Health (UPS battery health is good)--- upsName = "+upsName+"--- entity = "+entity+"--- category = "+category+"--- displayName = " + displayName);
										OpManagerServerUtil.generateEvent(upsName,clearSeverity,entity,category,"UPS battery health is good","UPS-UP_Battery Health", displayName, "UPS UP");
									}
								}
							}
						}
					}
				}				
				
				String prevRuntime = upsObj.getRuntimeRemaining();

				if(prevRuntime != null)
				{	
					String newVal = upsUtil.getValuesFromDevice(target, "batteryRuntime", oidMap);
					if(newVal!=null && !(newVal.equalsIgnoreCase("null")))
					{
							// Runtime, output volts, output current and self-test date are stored
							// as read, with no mapping and no event.
							upsObj.setRuntimeRemaining(newVal);
							updateNeeded=true;
							OpManagerLogger.printLog(4, "UPSPoller DEBUG ::: batteryRuntime --- upsName = "+upsName+"--- category = "+category+"--- displayName = " + displayName);
					}						
				}				

				
				String lastResult = upsObj.getLastSelfTestResult();
				if(lastResult != null)
				{
					String newVal = upsUtil.getValuesFromDevice(target, "lastTestResult", oidMap);
					if(newVal!=null && !(newVal.equalsIgnoreCase("null")))
					{		
							ParamObject testParamObj = (ParamObject)oidMap.get("lastTestResult");
							if(testParamObj != null)
							{
								HashMap monProp=testParamObj.getMonitorProps();
								resultStr=upsUtil.getStringValue(newVal,monProp);
								// The mapped string is stored only when it is not null or "null",
								// like the status fields above.
								if(resultStr!=null && !(resultStr.equalsIgnoreCase("null")))
								{
									upsObj.setLastSelfTestResult(resultStr);
									updateNeeded=true;
								}
								OpManagerLogger.printLog(4, "UPSPoller DEBUG ::: lastTestResult --- upsName = "+upsName+"--- category = "+category+"--- displayName = " + displayName);
							}
					}					
				}				
				
				String prevVolts = upsObj.getOutputVolts();
				if(prevVolts != null)
				{
					String newVal = upsUtil.getValuesFromDevice(target, "outputVolts", oidMap);
					if(newVal!=null && !(newVal.equalsIgnoreCase("null")))
					{
							upsObj.setOutputVolts(newVal);
							updateNeeded=true;
							OpManagerLogger.printLog(4, "UPSPoller DEBUG ::: outputVolts --- upsName = "+upsName+"--- category = "+category+"--- displayName = " + displayName);
					}					
				}				

				
				String prevCurrent = upsObj.getOutputCurrent();
				if(prevCurrent != null)
				{
					String newVal = upsUtil.getValuesFromDevice(target, "outputCurrent", oidMap);
					if(newVal!=null && !(newVal.equalsIgnoreCase("null")))
					{
							upsObj.setOutputCurrent(newVal);
							updateNeeded=true;
							OpManagerLogger.printLog(4, "UPSPoller DEBUG ::: outputCurrent --- upsName = "+upsName+"--- category = "+category+"--- displayName = " + displayName);
					}					
				}						
				
				String prevDate = upsObj.getLastSelfTestDate();
				if(prevDate != null)
				{
					String newVal = upsUtil.getValuesFromDevice(target, "lastSelfTestDate", oidMap);
					if(newVal!=null && !(newVal.equalsIgnoreCase("null")))
					{
						upsObj.setLastSelfTestDate(newVal);
						updateNeeded=true;
						OpManagerLogger.printLog(4, "UPSPoller DEBUG ::: lastSelfTestDate --- upsName = "+upsName+"--- category = "+category+"--- displayName = " + displayName);
					}					
				}			
				
				// Nothing changed locally, so the database is not touched.
				if(!updateNeeded)
					return evt;
						
				try{
					// The checkout locks the stored object for up to the lock timeout; each branch
					// below that receives a non-null object unlocks it.
					newOpmObj=(OpManagerObject)DBServer.topodb.checkOut(empObj.getName(),DBServer.topodb.getLockTimeout());
				}
				catch(Exception e){
					OpManagerLogger.printErr(2,"Exception when checkout opmanagerobject :"+empObj.getName(),e);
					e.printStackTrace();
				}
				// After a failed checkout the readings stay only on empObj and are not saved.
				if(newOpmObj==null)
				{			
					OpManagerLogger.printLog(4, "UPSPoller DEBUG ::: -- unable to check out OpManagerObject "+empObj.getName());
					return evt;
				}
				if(newOpmObj instanceof UPSObject)
				{
					// A field is copied only when this poll changed it against the value read at
					// the start. A field with no new reading therefore does not overwrite what the
					// stored copy now holds.
					UPSObject newUPSObj=(UPSObject)newOpmObj;
					//UPS Line Status
					if(prevLinkStatus != null && !(prevLinkStatus.equals(upsObj.getLinkStatus())))
						newUPSObj.setLinkStatus(upsObj.getLinkStatus());
					//Battery Status
					if(prevBatStatus != null && !(prevBatStatus.equals(upsObj.getBatteryStatus())))
						newUPSObj.setBatteryStatus(upsObj.getBatteryStatus());
					//Battery Health
					if(prevBatHlth != null && !(prevBatHlth.equals(upsObj.getBatteryHealth())))
						newUPSObj.setBatteryHealth(upsObj.getBatteryHealth());
					//Battery Remaining
					if(prevRuntime != null && !(prevRuntime.equals(upsObj.getRuntimeRemaining())))
						newUPSObj.setRuntimeRemaining(upsObj.getRuntimeRemaining());
					//last Test Result
					if(lastResult != null && !(lastResult.equals(upsObj.getLastSelfTestResult())))
						newUPSObj.setLastSelfTestResult(upsObj.getLastSelfTestResult());
					//Output Voltage
					if(prevVolts != null && !(prevVolts.equals(upsObj.getOutputVolts())))
						newUPSObj.setOutputVolts(upsObj.getOutputVolts());
					//Output Current
					if(prevCurrent != null && !(prevCurrent.equals(upsObj.getOutputCurrent())))
						newUPSObj.setOutputCurrent(upsObj.getOutputCurrent());
					//Self Test Date
					if(prevDate != null && !(prevDate.equals(upsObj.getLastSelfTestDate())))
						newUPSObj.setLastSelfTestDate(upsObj.getLastSelfTestDate());					
					try{
						OpManagerLogger.printLog(4, "UPSPoller DEBUG ::: UPDATE upsObject Status ==== "+objStatus+"upsObject NAME === " + upsName);
						// The unlock in finally runs whether or not the update throws.
						tApi.updateObject(newUPSObj);
					}catch(Exception ec){
						OpManagerLogger.printErr(2,"Exception when updating ups object :"+upsName,ec);
						ec.printStackTrace();
						return evt;
					}finally{
						DBServer.topodb.unlock(newOpmObj);
					}
				}
				else{
					// A stored object that is no longer a UPSObject is unlocked and left
					// unchanged.
					OpManagerLogger.printLog(4, "UPSPoller DEBUG ::: -- opmanagerobject not instance of upsobject "+newOpmObj.getName());
					DBServer.topodb.unlock(newOpmObj);
					return null;
				}
			}catch(Exception e){
    			// Exceptions from SNMP calls, severity mapping or the monitor map end the poll
    			// here. Fields already set on empObj keep their new values but are not saved.
    			OpManagerLogger.printLog(4,"Exception while performing the status polling for UPS:"+e);
    			e.printStackTrace();
    			return evt;
    		}
		}finally{
			target.releaseResources();
		}
		return evt;
	}		
    /**
     * Acts only on alarms whose ALARMCODE starts with UPS-DOWN; a missing code defaults to empty
     * and is ignored. The matching status field is set to a fixed text, so the next poll compares
     * the device reading against that text's severity. Pattern.matches requires the whole code to
     * equal the given text, since none of it holds regex metacharacters. An object that is not a
     * UPSObject fails the cast and is caught with the other exceptions.
     */
    public void handleAlarmClearOrDelete(OpManagerObject opObj, Alert alert, PolledData pd) {
        String alarmCode = alert.getProperties().getProperty("ALARMCODE","");
        if(!alarmCode.startsWith("UPS-DOWN")) {
            return ;
        }
        try {
            UPSObject upsObj = (UPSObject)tApi.checkOut(opObj.getName(), DBServer.topodb.getLockTimeout());
            if(upsObj == null) {
                return ;
            }
            if(Pattern.matches("UPS-DOWN_Line Status",alarmCode)) {
            	upsObj.setLinkStatus("On Line");
        	}
        	else if (Pattern.matches("UPS-DOWN_Battery Status",alarmCode)){
        		upsObj.setBatteryStatus("Normal");
        	}
        	else if (Pattern.matches("UPS-DOWN_Battery Health",alarmCode)){
        		upsObj.setBatteryHealth("Good");
        	}
            // State 1 is set for every UPS-DOWN code, including codes that match none of the three
            // above.
            upsObj.setState(1);
            tApi.updateObject(upsObj,false,true);
        } catch(Exception ee) {
            ee.printStackTrace();
        }
    }
}
