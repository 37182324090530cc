/*
 * Turns an IP SLA trap, handed over as properties such as Agent, OperationID, Status and Trap,
 * into a status update on the SLA monitor object and, when the severity changes, an event.
 * triggerAction resolves the agent device and its probe through IPSLAUtil and skips suppressed
 * devices. It builds the alarm text with getTrapMessage and formatMessage, then compares the
 * trap's severity with the one stored in the ALERT table. Only on a difference does it call
 * generateIPSLAEvent. The helpers read the Target, ProbeGroup, ThresholdValues, ALERT and TrapType
 * tables with plain SQL, print any exception and return a default value.
 */
package com.adventnet.me.opmanager.ipsla;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.util.SuppressAlarmDBUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.eventdb.Event;
import com.adventnet.nms.eventdb.EventAPI;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.severity.SeverityIterator;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.snmp.beans.SnmpTarget;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;

import java.text.MessageFormat;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

public class IPSLATriggerAction implements Runnable{

    private Properties trapProps;
    /**
     * Trap type codes, compared with IPSLAUtil.getInt of the "Trap" property in getTrapMessage to
     * choose a message key and threshold column family.
     */
    public static int RTT=3;
    public static int JITTER=5;
    public static int PACKETLOSS=4;
    public static int LATENCY=7;
	public static int AVAILABILITY=8;
    public static int MOS=6;
	
	/**
	 * These two types get messages with only device and target, never threshold values.
	 */
	public static int CONNECTIONLOSS=1;
    public static int TIMEOUT=2;


    /**
     * Holds the trap properties until run is called, so the work can be handed to a thread or
     * executor.
     */
    public IPSLATriggerAction(Properties trapProperties){
        this.trapProps = trapProperties;
    }
    
    /**
     * All work happens in the static triggerAction; the instance only carries its properties.
     */
    public void run() {
        triggerAction(trapProps);
    }

    public static void triggerAction(Properties trapProps) {
		
		SeverityIterator iter = SeverityInfo.getInstance().getIterator();
        
        iter.moveToClear();
        int clearSeverity = iter.getCurrent();

        // major severity is four steps above clear
        iter.moveToClear();
        // The iterator is set to clear again right before the step back, so the count of four
        // always starts at clear.
        int majorSeverity = iter.getPrevious(4);
					
		long currTime = System.currentTimeMillis();
		String hostName = trapProps.getProperty("Agent");
		String oprnId = trapProps.getProperty("OperationID");
		String trapStatus = trapProps.getProperty("Status");
        
		TopoAPI topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
		// An empty Properties stands in when the agent is not in the topology, so getSnmpTarget
		// still gets a non-null argument.
		Properties moProp = new Properties();
		try {
			ManagedObject mo = topoAPI.getByName(hostName);
			if (mo != null) {
				moProp = mo.getProperties();
			}
			SnmpTarget snmpTarget = IPSLAUtil.getInstance().getSnmpTarget(moProp);
			// Without an SNMP target nothing else runs: no event and no status update.
			if (snmpTarget == null) {
				System.err.println("Error: Could not trigger PathEcho operation for host - " + hostName);
				return;
			}
			Map probeMap = IPSLAUtil.getInstance().getMonitorDetailsForOperId(Long.valueOf(oprnId),hostName);
			if (probeMap != null) {
				String slaMonitorName = "IpSla_" + probeMap.get("ProbeID");
				Integer type = (Integer) probeMap.get("collectorType");
				// Only collector types 1 and 3 are acted on; any other type leaves the trap
				// ignored without a log line. generateIPSLAEvent treats 1 as echo and every other
				// type, so here 3, as VoIP.
				if(type!=null && (type.intValue() == 1 || type.intValue() == 3)) {
					// The suppression check comes before any table lookup or message building, so
					// a suppressed device costs no queries.
					if (SuppressAlarmDBUtil.isDeviceInSuppressionState(hostName)) {
						return;
					}
					Long probeId = (Long) probeMap.get("ProbeID");
					String targetName = getTargetforProbeId(probeId);
					String trapType = trapProps.getProperty("Trap");
					String trapMsg =  getTrapMessage(trapProps,targetName,probeId,moProp);
					ManagedObject mobj = topoAPI.getByName(slaMonitorName);
					int traptypeInt = IPSLAUtil.getInt(trapType);
					// getStoredStatus gives 5 when no ALERT row matches, so a first trap raises an
					// event whenever the new severity is not 5.
					int storedStatus = (getStoredStatus(traptypeInt, probeId));
					int moStatus = clearSeverity;
					// A non-numeric Status throws here and lands in the outer catch; a numeric
					// value other than 1 or 2 keeps the clear severity.
					int trStatus = Integer.parseInt(trapStatus);
					if (trStatus == 1) //IPSLA Trap State -- Failure (1)
					{
						moStatus = majorSeverity;
					} else if (trStatus == 2) //IPSLA Trap State -- Normal (2)
					{
						moStatus = clearSeverity;
					}
					// Events are raised only on a change. Example: a failure trap (Status 1) for a
					// probe whose ALERT row already holds the major severity makes no new event
					// and just writes the monitor's current status back.
					if(moStatus!=storedStatus){
						generateIPSLAEvent(trapProps, probeMap, trapMsg, currTime);
						topoAPI.updateStatus(slaMonitorName, moStatus);
					}else{
						// mobj comes from the monitor name built from the probe id; its present
						// status is applied again unchanged.
						topoAPI.updateStatus(slaMonitorName, mobj.getStatus());
					}
				}
			} else {
				System.err.println("Error: IPSLA Trap profile not configured for this operationId:" + oprnId);
			}
		} catch (Exception e) {
			System.err.println("Exception while triggering event for IPSLA Trap:" + e);
			e.printStackTrace();
		}
    }

	/**
	 * Reads the severity of the alert whose entity matches IPSLA_%_<probe>_<type>, the shape
	 * generateIPSLAEvent gives entities with either ECHO or VOIP in the middle. Example: probe 12,
	 * type 3 queries ENTITY like 'IPSLA_%_12_3'. With several rows the last one read wins; with
	 * none, or on failure, 5 is returned.
	 */
	public static int getStoredStatus(int type,Long probeId ) {
		int toReturn = 5;
		String qry = null;
		java.sql.Statement statement = null;
		java.sql.ResultSet rs = null;

		try {
			qry = "select SEVERITY from ALERT where ENTITY like 'IPSLA_%_" + probeId + "_"+type+"'";
			statement = ConnectionPool.getInstance().getConnection().createStatement();
			rs = statement.executeQuery(qry);
			while(rs.next()){
				toReturn = rs.getInt("SEVERITY");
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			try{
				if(rs!=null)rs.close();
				if(statement!=null)statement.close();
			}catch(Exception e){}
		}
		return toReturn;
    }

	/**
	 * Same lookup as getStoredStatus but returns the MESSAGE column, or an empty string when
	 * nothing matches or the query fails.
	 */
	public static String getStoredMessage(int type,Long probeId) {
		String toReturn = "";
		String qry = null;
		java.sql.Statement statement = null;
		java.sql.ResultSet rs = null;
		try {
			qry = "select MESSAGE from ALERT where ENTITY like 'IPSLA_%_" + probeId + "_"+type+"'";
			statement = ConnectionPool.getInstance().getConnection().createStatement();
			rs = statement.executeQuery(qry);
			while(rs.next()){
				toReturn = rs.getString("MESSAGE");
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			try{
				if(rs!=null)rs.close();
				if(statement!=null)statement.close();
			}catch(Exception e){}
		}
		return toReturn;
	}

    /**
     * Builds and adds one event for the trap and returns it. ALARMCODE includes the status, so
     * failure and normal traps for one probe carry different codes, while the entity depends only
     * on collector type, probe and trap type. Returns null when probeMap is null or a failure
     * happens before the event is created.
     */
    public static Event generateIPSLAEvent(Properties trapProps, Map probeMap, String trapMsg, long currTime) {
        
		SeverityIterator iter = SeverityInfo.getInstance().getIterator();
		iter.moveToClear();
		int clearSeverity = iter.getCurrent();
		iter.moveToClear();
		int majorSeverity = iter.getPrevious(4);
		Event evt = null;
		if (probeMap != null) {
			try {
				Integer type = (Integer) probeMap.get("collectorType");
				Long probeId = (Long) probeMap.get("ProbeID");
				String sourceName = trapProps.getProperty("Agent");
				String trapStatus = trapProps.getProperty("Status");
				String trapType = trapProps.getProperty("Trap");
				
				OpManagerObject opmObj = (OpManagerObject)((TopoAPI)NmsUtil.getAPI("TopoAPI")).getByName(sourceName);
				EventAPI eApi = (EventAPI)NmsWrapperUtil.getAPI("EventAPI");
				Properties prop = new Properties();
				prop.put("ALARMCODE", "IpslaTrap_"+probeId+"_"+trapStatus);
	            prop.put("displayName", opmObj.getDisplayName());
	            // The path prefix is added unless the IPSLA_ALERT_MSG parameter is exactly
	            // "false", giving text like "<device> -- <target> ( <collector> ) :::: <message>".
	            if (!"false".equals(NmsUtil.getParameter("IPSLA_ALERT_MSG"))) {
    	            StringBuilder pathSt = new StringBuilder();
        	        	pathSt.append(opmObj.getDisplayName()).append(" -- ");
            	    	pathSt.append(trapProps.getProperty("TARGETDISPLAYNAME")).append(" ( ");
                		pathSt.append(trapProps.getProperty("COLLECTORNAME")).append(" ) :::: ");
               			trapMsg = pathSt.toString()+trapMsg;
					}
				evt = new Event();
				evt.setSource(sourceName);
				evt.setCategory(opmObj.getCategory());
				// eventType stays "Trap" and no severity is set for a status other than 1 or 2.
				// The collector label is then prepended, e.g. Status 1 with type 1 gives "WAN RTT
				// SLA Violation".
				String eventType = "Trap";
				if (trapStatus != null && Integer.parseInt(trapStatus) == 1) {
					evt.setSeverity(majorSeverity);
					eventType = "Violation";
				} else if (trapStatus != null && Integer.parseInt(trapStatus) == 2) {
					evt.setSeverity(clearSeverity);
					eventType = "Violation Cleared";
				}
				if (type.intValue() == 1) {
					evt.setEntity("IPSLA_ECHO_" + probeId + "_"+trapType);
					eventType = "WAN RTT SLA "+eventType;
				} else {
					evt.setEntity("IPSLA_VOIP_" + probeId + "_"+trapType);
					eventType = "VoIP QoS "+eventType;
				}
				prop.put("EVENTTYPE", eventType);
				evt.setProperties(prop);
				evt.setText(trapMsg);
				evt.setTime(currTime);
				// Any failure, such as the source device missing from the topology, is only
				// printed; the event may then be returned without having been added.
				eApi.addEvent(evt);
			} catch (Exception e) {
				System.out.println("Exception while generating event for IPSLA trap:" + e);
				e.printStackTrace();
			}
		}
		return evt;
    }

	/**
	 * For Status 1 the result is the formatted threshold message. For any other status it is the
	 * trap type name from the TrapType table plus " cleared for <target>.".
	 */
	public static String getTrapMessage(Properties trapProps,String targetName,Long probeId,Properties moProp) {
		Properties trapMsgProps = getTrapTypes();
		String trapMsg = "";
		String str = "";
		String thresholdType = "";
		String msgKey = "";
		String trapType = trapProps.getProperty("Trap");
		int type = IPSLAUtil.getInt(trapType);
		String trapStatus = trapProps.getProperty("Status");
		String presentReactValue = trapProps.getProperty("presentReactValue");
		try {
			trapMsg = trapMsgProps.getProperty(trapType);
			// A missing Trap property or an unlisted code leaves type outside these cases, which
			// leads to the unknown key.
			if(type==CONNECTIONLOSS || type==TIMEOUT){
				msgKey = (type==CONNECTIONLOSS)?"webclient.ipsla.alarm.connectionloss":"webclient.ipsla.alarm.timeout";
			}else{
				if (type == RTT) {
					// An empty presentReactValue picks the oldmib key, whose text takes the
					// configured limits instead of the trap's values. A missing presentReactValue
					// makes equals throw, and the catch falls back to the unknown key.
					msgKey = (presentReactValue).equals("")?"webclient.ipsla.alarm.oldmib.rtt":"webclient.ipsla.alarm.rtt";
					thresholdType= "RTT";
				}else if (type == JITTER) {
					msgKey = (presentReactValue).equals("")?"webclient.ipsla.alarm.oldmib.jitter":"webclient.ipsla.alarm.jitter";
					thresholdType= "JITTER";
				}else if (type == PACKETLOSS) {
					msgKey = (presentReactValue).equals("")?"webclient.ipsla.alarm.oldmib.packetloss":"webclient.ipsla.alarm.packetloss";
					thresholdType= "PACKETLOSS";
				}else if (type == LATENCY) {
					msgKey = (presentReactValue).equals("")?"webclient.ipsla.alarm.oldmib.latency":"webclient.ipsla.alarm.latency";
					thresholdType= "LATENCY";
				}else if (type == MOS) {
					msgKey = (presentReactValue).equals("")?"webclient.ipsla.alarm.oldmib.mos":"webclient.ipsla.alarm.mos";
					thresholdType= "MOS";
				}else if (type == AVAILABILITY) {
					msgKey = "webclient.ipsla.alarm.availability";
					thresholdType= "AVAILABILITY";
				}else{
					msgKey = "webclient.ipsla.alarm.unknown";
				}
			}
			str=formatMessage(probeId,targetName,msgKey,thresholdType,trapProps,moProp);
		}catch(Exception e){
			msgKey = "webclient.ipsla.alarm.unknown";
			str=formatMessage(probeId,targetName,msgKey,thresholdType,trapProps,moProp);
		}
		int status = IPSLAUtil.getInt(trapStatus); 
		trapMsg = (status==1)?str:trapMsg+" cleared for "+targetName+".";
		return trapMsg;
	}
	
	/**
	 * Fills the resource text for msgKey using the device display name from moProp and the target
	 * name. Threshold values come from the trap when all three are present, otherwise from the
	 * ThresholdValues table, otherwise the common message is used.
	 */
	private static String formatMessage(Long probeId,String targetName,String msgKey,String thresholdType,Properties trapProps,Properties moProp) {
		String str = "";
		String msg = NmsUtil.GetString(msgKey);
		MessageFormat form = new MessageFormat(msg);
		try{
			String actualFallingThreshold = trapProps.getProperty("actualFallingThreshold");
			String actualRisingThreshold = trapProps.getProperty("actualRisingThreshold");
			String presentReactValue= trapProps.getProperty("presentReactValue");
			int presentvalue=IPSLAUtil.getIntForDoubleStr(presentReactValue);
			int fallingValue=IPSLAUtil.getIntForDoubleStr(actualFallingThreshold);	
			int risingValue=IPSLAUtil.getIntForDoubleStr(actualRisingThreshold);	
						
			// MOS values arrive scaled by 100 and are cut down by integer division, e.g. 435
			// becomes 4. Availability is shown inverted, e.g. 2 becomes 98.
			if(thresholdType.equals("MOS")){
				presentvalue= IPSLAUtil.getIntForDoubleStr(presentReactValue)/100;
				fallingValue= IPSLAUtil.getIntForDoubleStr(actualFallingThreshold)/100;
				risingValue= IPSLAUtil.getIntForDoubleStr(actualRisingThreshold)/100;
			}else if(thresholdType.equals("AVAILABILITY")){
				presentvalue = 100-presentvalue;
			}
			if(!msgKey.equals("webclient.ipsla.alarm.unknown") && !msgKey.equals("webclient.ipsla.alarm.timeout") && !msgKey.equals("webclient.ipsla.alarm.connectionloss")){
				if(!presentReactValue.equals("") && !actualFallingThreshold.equals("") && !actualRisingThreshold.equals("")){
					if(thresholdType.equals("AVAILABILITY")){
						// A rising value of 0 is shown as "<= 0", any other as "< <rising>".
						if(risingValue == 0){
							Object[] testArgs = {"<= "+risingValue,moProp.get("displayName")+"",(Object)targetName,presentvalue};
							str = form.format(testArgs);
						} else {
							Object[] testArgs = {"< "+risingValue,moProp.get("displayName")+"",(Object)targetName,presentvalue};
							str = form.format(testArgs);
						}
					}else{
						// Example with falling 10 and rising 100: present 5 gives "< 10", present
						// 150 gives "> 100", present 50 passes the raw trap value.
						if(presentvalue<=fallingValue){
							Object[] testArgs = {"< "+fallingValue,moProp.get("displayName")+"",(Object)targetName,presentvalue};
							str = form.format(testArgs);
						}else if(presentvalue>=risingValue){
							Object[] testArgs = {"> "+risingValue,moProp.get("displayName")+"",(Object)targetName,presentvalue};
							str = form.format(testArgs);
						}else {
							Object[] testArgs = {presentReactValue,moProp.get("displayName")+"",(Object)targetName,presentvalue};
							str = form.format(testArgs);
						} 				
					}
				}else{	
					// This path is reached only for threshold keys, so thresholdType is always set
					// and names the RISING_ and FALLING_ columns to read.
					Properties thrlimit = getThresholdlimitforProbeId(probeId,thresholdType);
					String fallingLimit = (String) thrlimit.get("fallingLimit");
					String risingLimit = (String) thrlimit.get("risingLimit");
					// No stored limits gives the common message naming the threshold type, device
					// and target.
					if(thrlimit.isEmpty()){
						Object[] testArgs = {thresholdType,moProp.get("displayName")+"",(Object)targetName};
						msgKey="webclient.ipsla.alarm.common";
						msg = NmsUtil.GetString(msgKey);
						form = new MessageFormat(msg);
						str = form.format(testArgs);
					}else{
						if(thresholdType.equals("MOS")){
							// Stored MOS limits are divided as doubles, so "350" becomes "3.5"
							// rather than being truncated.
							fallingLimit = (IPSLAUtil.getDouble(fallingLimit)/100)+"";
							risingLimit = (IPSLAUtil.getDouble(risingLimit)/100)+"";
						}
						Object[] testArgs = {moProp.get("displayName")+"",(Object)targetName,fallingLimit,risingLimit};
						str = form.format(testArgs);
					}
				}
			}else{
				// Unknown, timeout and connection-loss texts take only device and target.
				Object[] testArgs = {moProp.get("displayName")+"",(Object)targetName};
				str = form.format(testArgs);
			}
		}catch(Exception e){
			Object[] testArgs = {thresholdType,moProp.get("displayName")+"",(Object)targetName};
			msgKey="webclient.ipsla.alarm.common";
			msg = NmsUtil.GetString(msgKey);
			form = new MessageFormat(msg);
			str = form.format(testArgs);
		}
		return str;
	}

	/**
	 * Returns the target name joined to the probe through ProbeGroup. The last row read wins, and
	 * an empty string is returned when there is no match or on failure.
	 */
	public static String getTargetforProbeId(Long probeId){
		String target="";
		try{
			String qry = "select TARGETNAME from Target left join ProbeGroup on Target.TARGET_ID=ProbeGroup.TARGET_ID where ProbeGroup.PROBE_ID='"+probeId+"'";
			java.sql.Statement statement = ConnectionPool.getInstance().getConnection().createStatement();
			java.sql.ResultSet rs = statement.executeQuery(qry);
			while(rs.next()){
				target = rs.getString("TARGETNAME");
			}
			rs.close();
			statement.close();
		}catch(Exception ex){
			ex.printStackTrace();
		}

		return target;
	}

	/**
	 * Column names are built from the type, e.g. "RTT" reads RISING_RTT and FALLING_RTT. A null
	 * column value makes Properties.put throw, and the catch then returns whatever was stored so
	 * far.
	 */
	private static Properties getThresholdlimitforProbeId(Long probeId,String type) {
		java.sql.Statement statement = null;
		java.sql.ResultSet rs = null;
		Properties thresholdlimit = new Properties();
		try{
			String qry = "select RISING_"+type+" ,FALLING_"+type+" from ThresholdValues left join ProbeGroup on ProbeGroup.PROBEGROUP_ID=ThresholdValues.PROBEGROUP_ID where PROBE_ID='"+probeId+"';";
			statement = ConnectionPool.getInstance().getConnection().createStatement();
			rs = statement.executeQuery(qry);
			while(rs.next()){
				thresholdlimit.put("risingLimit",rs.getString("RISING_"+type));
				thresholdlimit.put("fallingLimit",rs.getString("FALLING_"+type));
			}
			rs.close();
			statement.close();
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			try{
				if(rs!=null)rs.close();
				if(statement!=null)statement.close();
			}catch(Exception e){}
		}
		return thresholdlimit;
	}

    /**
     * Maps each TRAP_ID, written as a decimal string, to its TRAPTYPE name, so a numeric Trap
     * property can be looked up directly. Returns an empty map when the read fails.
     */
    public static Properties getTrapTypes() {
        Properties trapProps = new Properties();
        try {
            SelectQuery colSQ = new SelectQueryImpl(new Table("TrapType"));
            colSQ.addSelectColumn(new Column("TrapType", "*"));
            DataObject colDo = DataAccess.get(colSQ);
            Iterator it = colDo.getRows("TrapType");
            while (it.hasNext()) {
                Row tempRow = (Row) it.next();
                Integer trapId = (Integer) tempRow.get("TRAP_ID");
                String trapType = (String) tempRow.get("TRAPTYPE");
                trapProps.put(trapId.intValue()+"",trapType);
            }
        } catch (Exception e) {
            System.out.println("Exception while getting trap types:" + e);
            e.printStackTrace();
        }
        return trapProps;
    }

}
