/*
 * Turns hardware-status SNMP traps from managed devices into sensor alarms and sensor status
 * updates. applyTrapFilter resolves the sending device in the topology and then picks a vendor
 * branch. Version 1 PDUs are matched by trap OID, and version 0 PDUs by enterprise OID and
 * specific trap type. Each branch pulls a sensor name and a raw state from fixed varbind
 * positions; for some traps it first reads the name back from the device with an SNMP GET. It maps
 * the state to a severity and finds the sensor's database id. It then raises an event through
 * generateEvent and writes the new status through updateSensorStatus, in that order. A handled
 * trap yields null; any trap that cannot be matched to a known sensor is returned unchanged.
 */
package com.adventnet.me.opmanager.server.trap;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.server.HWProvider;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.SuppressAlarmDBUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.eventdb.TrapFilter;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.topodb.SnmpNode;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsLogMgr;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.snmp.beans.SnmpTarget;
import com.adventnet.snmp.mibs.LeafSyntax;
import com.adventnet.snmp.mibs.MibNode;
import com.adventnet.snmp.mibs.MibOperations;
import com.adventnet.snmp.mibs.MibTrap;
import com.adventnet.snmp.snmp2.SnmpInt;
import com.adventnet.snmp.snmp2.SnmpOID;
import com.adventnet.snmp.snmp2.SnmpPDU;
import com.adventnet.snmp.snmp2.SnmpVar;
import com.adventnet.snmp.snmp2.SnmpVarBind;
import com.calvodex.opmanager.hardwaremonitoring.util.HardwareSensorUtil;
import com.me.opmanager.extranet.remote.communication.fw.MonitorNotifier;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements the platform's TrapFilter contract; the fields are filled once in the constructor and
 * shared by every call to applyTrapFilter.
 */
public class HardwareMonitoringTrapFilter implements TrapFilter
{
	TopoAPI tApi = null;
	/**
	 * MIB access, used to name traps, label trap OIDs and render enumerated varbind values as
	 * text.
	 */
	MibOperations mibops = null;
	HardwareSensorUtil sutil = null;
	/**
	 * ALARM_CODE and ALARM_CODE_CLEAR are suffixed with the sensor id to form per-sensor alarm
	 * codes, and ALARM_CODE also forms the entity key in generateEvent.
	 */
	public static final String ALARM_CODE = "Hardware_Critical";
	public static final String EVENT_TYPE = "Hardware";
	public static final String ALARM_CODE_CLEAR = "Hardware_Clear";
	
	/**
	 * Takes the topology API and the MIB operations from the running server, so the filter must be
	 * created after those are available.
	 */
	public HardwareMonitoringTrapFilter()
	{
		tApi  = NmsWrapperUtil.getTopoAPI();
		NmsLogMgr.EVENTUSER.log("HardwareMonitoringTrapFilter : Trap Filter instantiated", 3);
		mibops = PureServerUtils.getSnmpTarget().getMibOperations();
		sutil = new HardwareSensorUtil();
	}

	/**
	 * Returns null when the trap was turned into a sensor event and status update. Returns the
	 * same pdu when the device is unknown, the trap is not one of the listed hardware traps, a
	 * needed varbind is missing or of an unexpected type, or no matching sensor row exists.
	 */
	public  Object applyTrapFilter(SnmpPDU pdu)
    {
		
		NmsLogMgr.EVENTUSER.log("HardwareMonitoringTrapFilter : HOSTNAME = "+pdu.getRemoteHost()+" AgentAddr :"+pdu.getAgentAddr(),4);
		OpManagerObject omObject = null;
		
		try {
			// Version 0 PDUs are resolved only through the agent address field, mapped from IP to
			// node name.
			if(pdu.getVersion()==0)
			{
				omObject = (OpManagerObject)tApi.getByName(tApi.getNodeNameByIP(pdu.getAgentAddr()));			
			}
			else
			{
				String agentAddr = pdu.getAgentAddr();
				// For other versions the agent address is tried first as an IP and then directly
				// as a node name; with no agent address the packet's remote host name is used as
				// the node name.
				if(agentAddr !=null )
				{
					omObject = (OpManagerObject)tApi.getByName(tApi.getNodeNameByIP(pdu.getAgentAddr()));
					if(omObject == null)
					{
						omObject = (OpManagerObject)tApi.getByName(agentAddr);
					}
					
				}
				else
				{
					omObject = (OpManagerObject)tApi.getByName(pdu.getRemoteHost());
				}
			}
		} catch (Exception e) {
			OpManagerLogger.printLog(4,e);
		}

		if(omObject!=null)
		{	
			// The node's managed-object id scopes the sensor lookup in getSensorID and is passed
			// on to generateEvent.
			long moid = omObject.getMoID();
			if(pdu.getVersion()==1)
			{
				// Version 1 traps carry their identity in the trap OID, compared as text against
				// fixed lists below.
				String trapoid = pdu.getTrapOID().toString();
				/**
				 * Check if the Trap is being sent from a CISCO device
				 */
				if((trapoid.equalsIgnoreCase(".1.3.6.1.4.1.9.9.13.3.0.2")) ||(trapoid.equalsIgnoreCase(".1.3.6.1.4.1.9.9.13.3.0.3")) || (trapoid.equalsIgnoreCase(".1.3.6.1.4.1.9.9.13.3.0.4")) ||(trapoid.equalsIgnoreCase(".1.3.6.1.4.1.9.9.13.3.0.5")) ||(trapoid.equalsIgnoreCase(".1.3.6.1.4.1.9.9.13.3.0.8")) ||(trapoid.equalsIgnoreCase(".1.3.6.1.4.1.9.9.13.3.0.9")) || (trapoid.equalsIgnoreCase(".1.3.6.1.4.1.9.9.13.3.0.6")) ||(trapoid.equalsIgnoreCase(".1.3.6.1.4.1.9.9.13.3.0.7")))
				{
					
					String fanDescr = null;
					String fanState = null;
					String enumeratedState = null;
					// The category string feeds both HWProvider.getStatus and the alarm message
					// text.
					String category = getCategory(trapoid,"Cisco");
					SnmpVar value = pdu.getVariable(2);
					if(value != null)
					{
						// The sensor description is taken only when the varbind has type code 4,
						// which is read as text through toString; any other type leaves fanDescr
						// null and the trap unhandled.
						if(value.getType() == 4)
						{
							fanDescr = value.toString();
						}
					}
					SnmpVarBind bind = null;
					// The state varbind sits at position 4 for four of the listed OIDs and at
					// position 3 for the other four.
					if((trapoid.equalsIgnoreCase(".1.3.6.1.4.1.9.9.13.3.0.2")) || (trapoid.equalsIgnoreCase(".1.3.6.1.4.1.9.9.13.3.0.3")) || (trapoid.equalsIgnoreCase(".1.3.6.1.4.1.9.9.13.3.0.6")) ||(trapoid.equalsIgnoreCase(".1.3.6.1.4.1.9.9.13.3.0.7")))
					{
						bind = pdu.getVariableBinding(4);
					}
					else
					{
						bind = pdu.getVariableBinding(3);
					}
					if(bind != null)
					{
						SnmpVar stateValue = bind.getVariable();
						// Only type code 2 is cast to SnmpInt; a state of any other type leaves
						// fanState null.
						if(stateValue.getType()==2)
						{
							int status = ((SnmpInt)stateValue).intValue();
							String state = (new Integer(status)).toString();
							// HWProvider.getStatus turns the raw integer state into a severity
							// string for this vendor, category and device type. It is later parsed
							// with new Long, so it must be numeric.
							fanState = HWProvider.getStatus(state, "Cisco",category,((SnmpNode)omObject).getType().toLowerCase());
							// Keeps the readable state, for example a label with its number when
							// the MIB defines the value as an enumeration, for the message and the
							// STATUSSTR column.
							enumeratedState=convertToEnumeratedInteger(bind);
						}
					}
					if((fanDescr != null) && (fanState != null))
					{
						// The description is trimmed before matching, since getSensorID compares
						// SENSORNAME exactly.
						long sensorid = getSensorID(moid,fanDescr.trim());
						if(sensorid != -1)
						{
							long fanSt = new Long(fanState).longValue();
							String trapName = getV2TrapDescription(trapoid);
							// Builds the alarm text from localized resource strings, the MIB label
							// of the trap OID, the device display name, the sensor name, the
							// category and the readable state.
							String message = NmsUtil.GetString("webclient.report.trap.message.prefix")+" "+trapName+" "+MessageFormat.format(NmsUtil.GetString("webclient.report.trap.message.trapfrom"),omObject.getDisplayName())+" "+NmsUtil.GetString("webclient.report.trap.message.trapfor")+" "+NmsUtil.GetString("webclient.report.status.hardwaresensor")+" : "+fanDescr+". "+NmsUtil.GetString("webclient.report.status.message.cateory")+" "+category+". "+NmsUtil.GetString("webclient.report.status.message.currentsensorstate")+" "+enumeratedState;
							// The event is raised before the stored status changes. A failure
							// inside generateEvent is logged there and does not stop the status
							// update.
							generateEvent(sensorid,(int)fanSt,message,moid);
							updateSensorStatus(sensorid, fanDescr, fanSt,enumeratedState);
							// Returning null marks the trap as consumed by this filter.
							return null;
						}
					}
				}
					/**
					 * Check if the Trap is being sent from a Juniper device
					 */
				else if((trapoid.equals(".1.3.6.1.4.1.2636.4.1.1")) || (trapoid.equals(".1.3.6.1.4.1.2636.4.1.2")) || (trapoid.equals(".1.3.6.1.4.1.2636.4.1.3")) || (trapoid.equals(".1.3.6.1.4.1.2636.4.2.1")) || (trapoid.equals(".1.3.6.1.4.1.2636.4.2.2")) ||(trapoid.equals(".1.3.6.1.4.1.2636.4.2.3")))
				{
					String sensorName = null;
					String operState = null;
					String enumeratedState = null;
					String category = getCategory(trapoid,"Juniper");
					// In this branch the sensor name comes from varbind 6 and must also have type
					// code 4.
					SnmpVar value = pdu.getVariable(6);
					if(value != null)
					{
						if(value.getType() == 4)
						{
							sensorName = value.toString();
						}
					}
					// The two OIDs handled here get a fixed severity and state text, so they need
					// no state varbind. Both share the same category in getCategory, one producing
					// a Critical severity and the other a Clear one.
					if(trapoid.equals(".1.3.6.1.4.1.2636.4.1.3"))
					{
						operState = String.valueOf(SeverityInfo.getInstance().getValue("Critical"));
						enumeratedState="down(6)";
					}
					else if(trapoid.equals(".1.3.6.1.4.1.2636.4.2.3"))
					{
						operState = String.valueOf(SeverityInfo.getInstance().getValue("Clear"));
						enumeratedState="ready(3)";
					}
					else
					{
						SnmpVarBind bind = null;
						// Every other OID in this branch reads its raw state from varbind 7.
						bind = pdu.getVariableBinding(7);
						if(bind != null)
						{
							SnmpVar stateValue = bind.getVariable();
							if(stateValue.getType()==2)
							{
								int status = ((SnmpInt)stateValue).intValue();
								String state = (new Integer(status)).toString();
								operState = HWProvider.getStatus(state, "Juniper",category,((SnmpNode)omObject).getType().toLowerCase());
								enumeratedState=convertToEnumeratedInteger(bind);
							}
						}
					}
					if((sensorName != null) && (operState != null))
					{
						long sensorid = getSensorID(moid,sensorName.trim());
						if(sensorid != -1)
						{
							long sensorState = new Long(operState).longValue();
							String trapName = getV2TrapDescription(trapoid);
							String message = NmsUtil.GetString("webclient.report.trap.message.prefix")+" "+trapName+" "+MessageFormat.format(NmsUtil.GetString("webclient.report.trap.message.trapfrom"),omObject.getDisplayName())+" "+NmsUtil.GetString("webclient.report.trap.message.trapfor")+" "+NmsUtil.GetString("webclient.report.status.hardwaresensor")+" : "+sensorName+". "+NmsUtil.GetString("webclient.report.status.message.cateory")+" "+category+". "+NmsUtil.GetString("webclient.report.status.message.currentsensorstate")+" "+enumeratedState;
							generateEvent(sensorid,(int)sensorState,message,moid);
							updateSensorStatus(sensorid, sensorName, sensorState,enumeratedState);
							return null;
						}
					}
				}
			}
			else if(pdu.getVersion()==0)
			{
			// Version 0 traps are told apart by their enterprise OID string, then by generic and
			// specific trap type.
			String enterpriseOid = pdu.getEnterprise().toString();
			/**
			 * HP Enterprise Sub tree
			 */
			if((enterpriseOid != null) && (enterpriseOid.equals(".1.3.6.1.4.1.232")))
			{
				int genericTrap = pdu.getTrapType();
				// Only generic type 6 is examined; its specific type then selects the sensor kind.
				if (genericTrap == 6)
				{
					int specificTrap = pdu.getSpecificType();
					// getCategory returns an empty string for specific types it does not list,
					// which then reach none of the handlers below.
					String category = getCategory(specificTrap,"HP");
					if((specificTrap == 6036) || (specificTrap == 6035))
					{
						// -1 marks an index that was not read as an integer; both must be present
						// to build the sensor OID.
						int chassisIndex = -1;
						int fanIndex = -1; 
						SnmpVar chassisValue = pdu.getVariable(2);
						if (chassisValue.getType() == 2)
						{
							chassisIndex = ((SnmpInt)chassisValue).intValue();
						}
						SnmpVar fanValue = pdu.getVariable(3);
						if (fanValue.getType() == 2)
						{
							fanIndex = ((SnmpInt)fanValue).intValue();
						}
						if((chassisIndex != -1) && (fanIndex != -1))
						{
							// Asks HWProvider whether the device implements the first column OID,
							// and falls back to the second column when it does not.
							boolean isPresent = HWProvider.checkIfHwLocationOidisImplemented(omObject,".1.3.6.1.4.1.232.6.2.6.7.1.11");
							String fanoid = null;
							if(isPresent)
							{
								fanoid = ".1.3.6.1.4.1.232.6.2.6.7.1.11";
							}
							else
							{
								fanoid = ".1.3.6.1.4.1.232.6.2.6.7.1.3";			
							}
							// The two indexes are appended as the instance suffix; with chassis 0
							// and fan 2 the column OID gets ".0.2" appended.
							fanoid=fanoid+"."+chassisIndex+"."+fanIndex;
							// The sensor name is read live from the device by an SNMP GET on that
							// instance; a failed GET returns null and the trap is left unhandled.
							String sensorName = getSensorDescr(omObject,fanoid);
							if(sensorName != null )
							{
								long sensorid = getSensorID(moid,sensorName.trim());
								if(sensorid != -1)
								{
									// -1 is only a placeholder; the two specific types checked
									// below are the only ones that reach this point, and each sets
									// a severity.
									long sensorState = -1;
									String enumeratedState = null;
									if(specificTrap == 6036)
									{
										sensorState = SeverityInfo.getInstance().getValue("Critical");
										enumeratedState=" failed(4)";
									}
									else if(specificTrap == 6035)
									{
										sensorState = SeverityInfo.getInstance().getValue("Trouble");
										enumeratedState=" degraded(3)";
									}
									// Version 0 traps are named through the MIB trap definition;
									// an unknown trap gives an empty name in the message.
									String trapName = getv1TrapName(enterpriseOid, genericTrap, specificTrap);
									String message = NmsUtil.GetString("webclient.report.trap.message.prefix")+" "+trapName+" "+MessageFormat.format(NmsUtil.GetString("webclient.report.trap.message.trapfrom"),omObject.getDisplayName())+" "+NmsUtil.GetString("webclient.report.trap.message.trapfor")+" "+NmsUtil.GetString("webclient.report.status.hardwaresensor")+" : "+sensorName+". "+NmsUtil.GetString("webclient.report.status.message.cateory")+" "+category+". "+NmsUtil.GetString("webclient.report.status.message.currentsensorstate")+" "+enumeratedState;
									generateEvent(sensorid,(int)sensorState,message,moid);
									updateSensorStatus(sensorid, sensorName, sensorState,enumeratedState);
									return null;
								}
							}
						}
					}
					else if(specificTrap == 1006)
					{
						// Processor traps build the sensor name from a text varbind and an integer
						// index rather than querying the device.
						int cpuIndex = -1;
						String cpuName = null;
						String operState = null;
						String enumeratedState = null;
						String sensorName = null;
						SnmpVar indexValue = pdu.getVariable(2);
						if (indexValue.getType() == 2)
						{
							cpuIndex = ((SnmpInt)indexValue).intValue();
						}
						SnmpVar nameValue = pdu.getVariable(4);
						if(nameValue.getType() == 4)
						{
							cpuName = nameValue.toString();
						}
						SnmpVarBind bind = pdu.getVariableBinding(7);
						if(bind != null)
						{
							SnmpVar stateValue = bind.getVariable();
							if(stateValue.getType()==2)
							{
								int status = ((SnmpInt)stateValue).intValue();
								String state = (new Integer(status)).toString();
								operState = HWProvider.getStatus(state, "HP",category,((SnmpNode)omObject).getType().toLowerCase());
								enumeratedState=convertToEnumeratedInteger(bind);
							}
						}
						if((cpuIndex != -1) && (cpuName != null) && (operState != null))
						{
							// The stored name joins the name and index with a dot, for example
							// "CPU" and 1 become "CPU.1".
							sensorName = cpuName+"."+cpuIndex;
							long sensorid = getSensorID(moid,sensorName.trim());
							if(sensorid != -1)
							{
								long sensorState = new Long(operState).longValue();
								String trapName = getv1TrapName(enterpriseOid, genericTrap, specificTrap);
								String message = NmsUtil.GetString("webclient.report.trap.message.prefix")+" "+trapName+" "+MessageFormat.format(NmsUtil.GetString("webclient.report.trap.message.trapfrom"),omObject.getDisplayName())+" "+NmsUtil.GetString("webclient.report.trap.message.trapfor")+" "+NmsUtil.GetString("webclient.report.status.hardwaresensor")+" : "+sensorName+". "+NmsUtil.GetString("webclient.report.status.message.cateory")+" "+category+". "+NmsUtil.GetString("webclient.report.status.message.currentsensorstate")+" "+enumeratedState;
								generateEvent(sensorid,(int)sensorState,message,moid);
								updateSensorStatus(sensorid, sensorName, sensorState,enumeratedState);
								return null;
							}
						}
					}
					else if((specificTrap == 6048) || (specificTrap == 6049) || (specificTrap ==6050))
					{
						String sensorName = null;
						String operState = null;
						String enumeratedState = null;
						// Power traps take the name from varbind 6 (text) and the raw state from
						// varbind 4.
						SnmpVar value = pdu.getVariable(6);
						if(value != null)
						{
							if(value.getType() == 4)
							{
								sensorName = value.toString();
							}
						}
						SnmpVarBind bind = null;
						bind = pdu.getVariableBinding(4);
						if(bind != null)
						{
							SnmpVar stateValue = bind.getVariable();
							if(stateValue.getType()==2)
							{
								int status = ((SnmpInt)stateValue).intValue();
								String state = (new Integer(status)).toString();
								operState = HWProvider.getStatus(state, "HP",category,((SnmpNode)omObject).getType().toLowerCase());
								enumeratedState=convertToEnumeratedInteger(bind);
							}
						}
						if((sensorName != null) && (operState != null))
						{
							long sensorid = getSensorID(moid,sensorName.trim());
							if(sensorid != -1)
							{
								long sensorState = new Long(operState).longValue();
								String trapName = getv1TrapName(enterpriseOid, genericTrap, specificTrap);
								String message = NmsUtil.GetString("webclient.report.trap.message.prefix")+" "+trapName+" "+MessageFormat.format(NmsUtil.GetString("webclient.report.trap.message.trapfrom"),omObject.getDisplayName())+" "+NmsUtil.GetString("webclient.report.trap.message.trapfor")+" "+NmsUtil.GetString("webclient.report.status.hardwaresensor")+" : "+sensorName+". "+NmsUtil.GetString("webclient.report.status.message.cateory")+" "+category+". "+NmsUtil.GetString("webclient.report.status.message.currentsensorstate")+" "+enumeratedState;
								generateEvent(sensorid,(int)sensorState,message,moid);
								updateSensorStatus(sensorid, sensorName, sensorState,enumeratedState);
								return null;
							}
						}
					}
					else if(specificTrap == 6067)
					{
						String sensorName = null;
						// Only the integer in varbind 3 is used; it names the sensor, so 3 becomes
						// "Board 3".
						SnmpVar value = pdu.getVariable(3);
						int sensorNum = -1;
						if(value != null)
						{
							if(value.getType() == 2)
							{
								sensorNum = ((SnmpInt)value).intValue();
							}
						}
						if(sensorNum != -1)
						{
							sensorName = "Board "+sensorNum;
							long sensorid = getSensorID(moid,sensorName.trim());
							if(sensorid != -1)
							{
								// This trap always reports the Critical severity with a fixed
								// state text, whatever else the PDU carries.
								int sensorState = SeverityInfo.getInstance().getValue("Critical");
								String enumeratedState="failed(4)";
								String trapName = getv1TrapName(enterpriseOid, genericTrap, specificTrap);
								String message = NmsUtil.GetString("webclient.report.trap.message.prefix")+" "+trapName+" "+MessageFormat.format(NmsUtil.GetString("webclient.report.trap.message.trapfrom"),omObject.getDisplayName())+" "+NmsUtil.GetString("webclient.report.trap.message.trapfor")+" "+NmsUtil.GetString("webclient.report.status.hardwaresensor")+" : "+sensorName+". "+NmsUtil.GetString("webclient.report.status.message.cateory")+" "+category+". "+NmsUtil.GetString("webclient.report.status.message.currentsensorstate")+" "+enumeratedState;
								generateEvent(sensorid,sensorState,message,moid);
								updateSensorStatus(sensorid, sensorName, sensorState,enumeratedState);
								return null;
							}
						}
					}
				}
			}
			/**
			 * Dell Enterprise sub-tree
			 */
			else if(enterpriseOid.equals(".1.3.6.1.4.1.674.10892.1"))
			{
				int genericTrap = pdu.getTrapType();
				if (genericTrap == 6)
				{
					int specificTrap = pdu.getSpecificType();
					if((specificTrap == 1052) || (specificTrap == 1053) || (specificTrap == 1054) || (specificTrap == 1055) || (specificTrap == 1103) || (specificTrap == 1104) || (specificTrap == 1105) || (specificTrap == 1602) || (specificTrap == 1603) || (specificTrap == 1604) || (specificTrap == 1152) || (specificTrap == 1153) || (specificTrap == 1154) || (specificTrap == 1155) || (specificTrap == 1702) || (specificTrap == 1703) || (specificTrap == 1704))
					{
						// The specific type chooses both the category and, through getColumnOid,
						// the column whose instance holds the sensor name.
						String category = getCategory(specificTrap,"Dell");
						SnmpVar value = pdu.getVariable(1);
						String oidWithIndex = null;
						String operState = null;
						String enumeratedState = null;
						// Varbind 1 must have type code 6; its dotted text carries the instance
						// index of the sensor that changed.
						if(value.getType() == 6)
						{
							oidWithIndex = value.toString();
						}
						SnmpVarBind bind = null;
						bind = pdu.getVariableBinding(3);
						if(bind != null)
						{
							SnmpVar stateValue = bind.getVariable();
							if(stateValue.getType()==2)
							{
								int status = ((SnmpInt)stateValue).intValue();
								String state = (new Integer(status)).toString();
								operState = HWProvider.getStatus(state, "Dell",category,((SnmpNode)omObject).getType().toLowerCase());
								enumeratedState=convertToEnumeratedInteger(bind);
							}
						}
						if(oidWithIndex != null)
						{
							// The last two dot-separated parts form the index; for a value ending
							// in ".1.3" the index is ".1.3", which is appended to the column OID
							// from getColumnOid.
							String[] parts = oidWithIndex.split("\\.");
							int length = parts.length;
							String index = "."+parts[length-2]+"."+parts[length-1];
							String columnOid = getColumnOid(specificTrap);
							String sensorOid = columnOid+index;
							String sensorName = getSensorDescr(omObject,sensorOid);
							// For these three specific types the index is added to the name read
							// from the device, so "CPU" with index ".1.3" becomes "CPU.1.3",
							// matching how those sensors are stored.
							if((specificTrap == 1602) || (specificTrap == 1603) || (specificTrap == 1604))
							{
								sensorName = sensorName+index;
							}
							if((sensorName != null) && (operState != null))
							{
								long sensorid = getSensorID(moid,sensorName.trim());
								if(sensorid != -1)
								{
									long sensorState = new Long(operState).longValue();
									String trapName = getv1TrapName(enterpriseOid, genericTrap, specificTrap);
									String message = NmsUtil.GetString("webclient.report.trap.message.prefix")+" "+trapName+" "+MessageFormat.format(NmsUtil.GetString("webclient.report.trap.message.trapfrom"),omObject.getDisplayName())+" "+NmsUtil.GetString("webclient.report.trap.message.trapfor")+" "+NmsUtil.GetString("webclient.report.status.hardwaresensor")+" : "+sensorName+". "+NmsUtil.GetString("webclient.report.status.message.cateory")+" "+category+". "+NmsUtil.GetString("webclient.report.status.message.currentsensorstate")+" "+enumeratedState;
									generateEvent(sensorid,(int)sensorState,message,moid);
									updateSensorStatus(sensorid, sensorName, sensorState,enumeratedState);
									return null;
								}
							}
						}
					}
				}			
			}
			/**
			 * Dell Enterprise sub-tree
			 */
			else if(enterpriseOid.equals(".1.3.6.1.4.1.674.10893.1.20.200"))
			{
				int genericTrap = pdu.getTrapType();
				if (genericTrap == 6)
				{
					int specificTrap = pdu.getSpecificType();
					if((specificTrap == 901) || (specificTrap == 902) || (specificTrap == 903) || (specificTrap == 904) || (specificTrap == 905))
					{
						String category = getCategory(specificTrap,"Dell");
						// Here the instance text comes from varbind 4 as type code 4 and the raw
						// state from varbind 6.
						SnmpVar value = pdu.getVariable(4);
						String oidWithIndex = null;
						String operState = null;
						String enumeratedState = null;
						if(value.getType() == 4)
						{
							oidWithIndex = value.toString();
						}
						SnmpVarBind bind = null;
						bind = pdu.getVariableBinding(6);
						if(bind != null)
						{
							SnmpVar stateValue = bind.getVariable();
							if(stateValue.getType()==2)
							{
								int status = ((SnmpInt)stateValue).intValue();
								String state = (new Integer(status)).toString();
								operState = HWProvider.getStatus(state, "Dell",category,((SnmpNode)omObject).getType().toLowerCase());
								enumeratedState=convertToEnumeratedInteger(bind);
							}
						}
						if(oidWithIndex != null)
						{
							String[] parts = oidWithIndex.split("\\.");
							int length = parts.length;
							// Only the last dot-separated part is used as the index, for example
							// ".5" from a value ending in ".5".
							String index = "."+parts[length-1];
							String columnOid = getColumnOid(specificTrap);
							String sensorOid = columnOid+index;
							String sensorName = getSensorDescr(omObject,sensorOid);
							if((sensorName != null) && (operState != null))
							{
								long sensorid = getSensorID(moid,sensorName.trim());
								if(sensorid != -1)
								{
									long sensorState = new Long(operState).longValue();
									String trapName = getv1TrapName(enterpriseOid, genericTrap, specificTrap);
									String message = NmsUtil.GetString("webclient.report.trap.message.prefix")+" "+trapName+" "+MessageFormat.format(NmsUtil.GetString("webclient.report.trap.message.trapfrom"),omObject.getDisplayName())+" "+NmsUtil.GetString("webclient.report.trap.message.trapfor")+" "+NmsUtil.GetString("webclient.report.status.hardwaresensor")+" : "+sensorName+". "+NmsUtil.GetString("webclient.report.status.message.cateory")+" "+category+". "+NmsUtil.GetString("webclient.report.status.message.currentsensorstate")+" "+enumeratedState;
									generateEvent(sensorid,(int)sensorState,message,moid);
									updateSensorStatus(sensorid, sensorName, sensorState,enumeratedState);
									return null;
								}
							}
						}
					}
				}
			}
		}
		}
		// Reached for unknown devices and for any trap no branch handled.
		return pdu;
	}
	
	/**
	 * Looks up the trap definition by enterprise OID, generic and specific type in the loaded MIBs
	 * and returns its name, or an empty string if none is loaded.
	 */
	private String getv1TrapName(String enterpriseOid,int genericTrap,int specificTrap)
	{
		MibTrap trap  = mibops.getMibTrap(new SnmpOID(enterpriseOid), genericTrap, specificTrap);
		String message="";
		if(trap != null)
		{
			message= trap.getName();
		}
		return message;
	}
	/** 
	 * This method is used to get the Trap Description
	 */
	private String getV2TrapDescription(String trapoid)
	{
		// Returns the label of the MIB node for the trap OID, or an empty string when no loaded
		// MIB defines it.
		MibNode node = mibops.getMibNode(trapoid);
		String message = "";
		if(node != null)
		{
			message = node.getLabel();
		}
		return message;
	}
	
	/**
	 * Maps a specific trap type to the table column whose instances hold sensor names; any
	 * unlisted type gives an empty string, which would make the later GET target only the index.
	 */
	private String getColumnOid(int specificTrap)
	{
		String columnOid="";
		if((specificTrap == 1052) || (specificTrap == 1053) || (specificTrap == 1054) || (specificTrap == 1055))
		{
			columnOid = ".1.3.6.1.4.1.674.10892.1.700.20.1.8";				
		}
		else if((specificTrap == 1103) || (specificTrap == 1104) || (specificTrap == 1105))
		{
			columnOid =  ".1.3.6.1.4.1.674.10892.1.700.12.1.8";
		}
		else if((specificTrap == 1602) || (specificTrap == 1603) || (specificTrap == 1604))
		{
			columnOid = ".1.3.6.1.4.1.674.10892.1.1100.30.1.23";
		}
		else if((specificTrap == 1152) || (specificTrap == 1153) || (specificTrap == 1154) || (specificTrap == 1155))
		{
			columnOid = ".1.3.6.1.4.1.674.10892.1.600.20.1.8";
		}
		else if((specificTrap == 1702) || (specificTrap == 1703) || (specificTrap == 1704))
		{
			columnOid = ".1.3.6.1.4.1.674.10892.1.600.50.1.7";
		}
		else if((specificTrap == 901) || (specificTrap == 902) || (specificTrap == 903) || (specificTrap == 904) || (specificTrap == 905))
		{
			columnOid = ".1.3.6.1.4.1.674.10893.1.20.130.4.1.2";
		}
		return columnOid;
	}
	/**
	 * Vendor keys are compared exactly; a vendor or specific type not listed here yields an empty
	 * category.
	 */
	private String getCategory(int specificTrap,String vendor)
	{
		String category="";
		if(vendor.equals("HP"))
		{
			if((specificTrap == 6036) || (specificTrap == 6035))
			{
				category = "fan";		
			}
			else if(specificTrap == 1006)
			{
				category = "processors";
			}
			else if((specificTrap == 6048) || (specificTrap == 6049) || (specificTrap ==6050))
			{
				category = "power";
			}
			else if(specificTrap == 6067)
			{
				category="Memory";
			}
		}
		if(vendor.equals("Dell"))
		{
			if((specificTrap == 1052) || (specificTrap == 1053) || (specificTrap == 1054) || (specificTrap == 1055))
			{
				category = "temperature";				
			}
			else if((specificTrap == 1103) || (specificTrap == 1104) || (specificTrap == 1105))
			{
				category = "fan";			
			}
			else if((specificTrap == 1602) || (specificTrap == 1603) || (specificTrap == 1604))
			{
				category = "processors";
			}
			else if((specificTrap == 1152) || (specificTrap == 1153) || (specificTrap == 1154) || (specificTrap == 1155))
			{
				category = "voltage";
			}
			else if((specificTrap == 1702) || (specificTrap == 1703) || (specificTrap == 1704))
			{
				category = "na";
			}
			else if((specificTrap == 901) || (specificTrap == 902) || (specificTrap == 903) || (specificTrap == 904) || (specificTrap == 905))
			{
				category = "Disk Array Data";
			}
		}
		return category;
	}
	
	/**
	 * Trap OIDs here are compared case-sensitively with equals, while the matching check in
	 * applyTrapFilter ignores case.
	 */
	private String getCategory(String trapoid,String vendor)
	{
		String category="";	
		if(vendor.equals("Cisco"))
		{
			if(trapoid.equals(".1.3.6.1.4.1.9.9.13.3.0.2") || trapoid.equals(".1.3.6.1.4.1.9.9.13.3.0.6"))
			{
				category = "voltage";
			}
			else if(trapoid.equals(".1.3.6.1.4.1.9.9.13.3.0.3") || trapoid.equals(".1.3.6.1.4.1.9.9.13.3.0.7"))	
			{
				category = "temperature";
			}
			else if(trapoid.equals(".1.3.6.1.4.1.9.9.13.3.0.4") || trapoid.equals(".1.3.6.1.4.1.9.9.13.3.0.8"))
			{
				category = "fan";
			}
			else if(trapoid.equals(".1.3.6.1.4.1.9.9.13.3.0.5") || trapoid.equals(".1.3.6.1.4.1.9.9.13.3.0.9"))
			{
				category = "power";
			}		
		}
		else if(vendor.equals("Juniper"))
		{
			if(trapoid.equals(".1.3.6.1.4.1.2636.4.1.1") || trapoid.equals(".1.3.6.1.4.1.2636.4.2.1"))
			{
				category = "power";
			}
			else if(trapoid.equals(".1.3.6.1.4.1.2636.4.1.2") || trapoid.equals(".1.3.6.1.4.1.2636.4.2.2"))	
			{
				category = "fan";
			}
			else if(trapoid.equals(".1.3.6.1.4.1.2636.4.1.3") || trapoid.equals(".1.3.6.1.4.1.2636.4.2.3"))	
			{
				category = "temperature";
			}		
		}
		return category;
	}
	
	/**
	 * Builds a new SnmpTarget from the node's own address, port, community, timeout and retries,
	 * and fetches a single value by OID.
	 */
	private String getSensorDescr(SnmpNode node,String fanoid)
	{
		String res = null;
		String host = node.getIpAddress();
		int port = node.getSnmpport();
		String community = node.getCommunity();
		String version = node.getVersion();
		SnmpTarget target = new SnmpTarget();
		target.setTargetHost(host);
		target.setTimeout(node.getSnmpTimeout());
		target.setRetries(node.getSnmpRetries());
		target.setTargetPort(port);
		target.setCommunity(community);
		// A node version of "v2", in any case, selects SnmpTarget version 1; any other value
		// selects version 0.
		if(version.equalsIgnoreCase("v2"))
		{
			target.setSnmpVersion(1);
		}
		else
		{
			target.setSnmpVersion(0);
		}
		target.setObjectID(fanoid);
		res = target.snmpGet();
      	if(res != null)
      	{
      		// For version 1 targets a positive error index means the agent reported an error for
      		// the requested variable, so the value is discarded.
      		if(target.getSnmpVersion() == 1)
      		{
      			if (target.getErrorIndex() > 0)
      			{
      				return null;
      			}
      		}
      		return res;
      	}
      	return null;
	}
	
	/**
	 * Writes the new severity and readable state into the HardwareSensor row matching both name
	 * and id, then persists and forwards the data object.
	 */
	private void updateSensorStatus(long sensorid,String sensorName, long status,String enumeratedStatus){
		//update the status of the sensor in HardwareSensor Table
		try{
			Row hardwareSensorRow = null;
			DataObject hardwareSensorStatsDataObject = null;
			// Matching on the trimmed name as well as the id keeps the update to the row that
			// getSensorID found.
			Criteria hardwareSensorCriteria = new Criteria(
					new Column("HardwareSensor", "SENSORNAME"), sensorName.trim(),QueryConstants.EQUAL).and(
					new Column("HardwareSensor", "SENSORID"), sensorid,QueryConstants.EQUAL);
			hardwareSensorStatsDataObject = DataAccess.get("HardwareSensor", hardwareSensorCriteria);
			// With no matching row the data object stays unchanged, but it still goes through the
			// persist and notify steps below.
			if (!hardwareSensorStatsDataObject.isEmpty()) {
				hardwareSensorRow = hardwareSensorStatsDataObject.getRow("HardwareSensor");
				hardwareSensorRow.set("SENSORSTATUS", status);
				hardwareSensorRow.set("STATUSSTR",enumeratedStatus);
				hardwareSensorStatsDataObject.updateRow(hardwareSensorRow);			
			}
			hardwareSensorStatsDataObject = DataAccess.fillGeneratedValues(hardwareSensorStatsDataObject);
			// The copy is taken after generated values are filled and before DataAccess.update,
			// and it is what gets handed to MonitorNotifier.
			DataObject centralClonedDO = (DataObject) hardwareSensorStatsDataObject
					.clone();
			DataAccess.update(hardwareSensorStatsDataObject);
			MonitorNotifier.sendData(centralClonedDO, 374, 1, 2);
		}catch (DataAccessException e) {
			e.printStackTrace();
		}		
	}
	
	/**
	 * Returns the SENSORID of the sensor with this exact name on a component of the given managed
	 * object, or -1 when nothing matches or the query fails.
	 */
	private long getSensorID(long moid, String sensorName)
	{				
		ResultSet rs = null;
		String query = "";
		long sensorID = -1;
		try {
			// Single quotes in the name are doubled so the name stays inside the SQL string
			// literal, for example "Fan 'A'" becomes "Fan ''A''".
			query = "select hs.SENSORID"+
			" from HardwareSensor hs"+
			" LEFT JOIN HardwareComponent hc ON hs.COMPONENTID=hc.COMPONENTID"+
			" where hc.MOID ="+moid+
			" AND hs.SENSORNAME ='"+sensorName.replace("'", "''")+"'";
			rs = NmsUtil.relapi
					.query(query);
			// When several rows match, the id from the last row read wins.
			while (rs.next()) {
				sensorID = rs.getLong(1);
			}
		} 
		catch (Exception se) {
			OpManagerLogger.printErr(1,"HardwareMonitoringTrapProcessor :: Error executing the query : " + query, se);			
		}
		finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
		return sensorID;
	}
	/**
	   * Converts ENUM Values to String.
	   * @param   varbind SnmpVarBind
	   * @return  String value of the Snmp Variable
	   */
	private String convertToEnumeratedInteger(SnmpVarBind varbind)
	{
		SnmpVar var = varbind.getVariable();
		// Enumerated MIB values are rendered through MibOperations as text; without MIB data, an
		// unknown OID or a non-enumerated syntax, the raw value's toString is used instead.
		if(mibops!=null)
		{
			MibNode node  = (MibNode) mibops.getMibNode(varbind.getObjectID());
			if (node != null)
			{
				LeafSyntax syntax = node.getSyntax();
				if (syntax != null && syntax.isEnumerated())
				{
					String stringval=mibops.toString(var,varbind.getObjectID());
					return stringval;
				}
			}
		}
		return var.toString();
	}
	/**
	 * Method for generating the event
	 * @param sensorID
	 * @param severity
	 * @param statusMessage
	 * @param moID
	 */
	private void generateEvent(long sensorID, int severity,String statusMessage,long moID){
		String entity = "";
		try{
			OpManagerDBUtil opmDBUtil = OpManagerDBUtil.getInstance();
			OpManagerObject opmObj = opmDBUtil.getOpmObj(moID);
			// The entity key is moID, ALARM_CODE and sensor id joined by underscores, for example
			// moID 12 and sensor 7 give "12_Hardware_Critical_7".
			entity = moID+"_"+ALARM_CODE+"_"+sensorID;
			MODBUtil modbutil  = MODBUtil.getInstance();
			// No event is raised while the whole device is in a suppression state or hardware
			// alarms are suppressed for it.
			boolean isAlarmSuppressed = SuppressAlarmDBUtil.isDeviceInSuppressionState(modbutil.getMONameForId(moID));
			boolean isHardwareAlarmSuppressed = HardwareSensorUtil.isHardwareAlarmSuppressed(moID);
			if(!isAlarmSuppressed && !isHardwareAlarmSuppressed){
				// Severity 5 is sent with the clear alarm code, for example "Hardware_Clear7".
				// Every other severity uses "Hardware_Critical7" with the same entity key, so both
				// events refer to one per-sensor entity.
				if(severity == 5){
					OpManagerServerUtil.generateEvent(opmObj.getName(), severity, entity, opmObj.getCategory(), statusMessage, ALARM_CODE_CLEAR+sensorID,opmObj.getDisplayName(),EVENT_TYPE);
				}else{
					OpManagerServerUtil.generateEvent(opmObj.getName(), severity, entity, opmObj.getCategory(), statusMessage, ALARM_CODE+sensorID,opmObj.getDisplayName(),EVENT_TYPE);
				}
			}
		}catch(Exception ex){
			OpManagerLogger.printErr(1,"[HardwareChassis Exception] :: Error while generate alert for the entity : "+entity,ex);
		}
	}
	
	/**
	 * Declares the single OID pattern this filter registers for; every trap that reaches
	 * applyTrapFilter is still checked against the fixed lists above.
	 */
	public List getProcessedOidList() {
		List oidList = new ArrayList();
	    oidList.add(".1.3.6.1.4.1*");
	    return oidList;
	}
}
