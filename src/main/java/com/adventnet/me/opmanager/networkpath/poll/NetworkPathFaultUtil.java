/*
 * Raises and clears alarms for network paths. updateAvailabilityStatus compares a trace result
 * with the path's managed object state and acts only on a change: unreachable while state is 1, or
 * reachable while state is 2. On that change it flips the state and status, starts or ends the
 * down period, and sends an event unless the path is suppressed. The checksum alert is tracked by
 * one public static flag that the constructor seeds from the Alert table and generateChecksumAlert
 * toggles, so a repeated raise or clear is dropped; the flag is shared and not guarded by a lock.
 */
package com.adventnet.me.opmanager.networkpath.poll;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.networkpath.server.NetworkPathDetails;
import com.adventnet.me.opmanager.server.availability.AvailabilityHandler;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.server.util.SuppressAlarmDBUtil;
import com.adventnet.nms.topodb.DBServer;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

public class NetworkPathFaultUtil
{
	// Singleton Class 

	private static NetworkPathFaultUtil faultUtil = null;

	/**
	 * Prefix for the DOWN and UP alarm codes and for event entity names built with the managed
	 * object id.
	 */
	public static final String AVAILABITIY_ALARM_CODE = "NETWORK_PATH_";

	public static final String CHECKSUM_ALARM_CODE = "NETWORK_PATH_CHECKSUM";

	/**
	 * True while a checksum alert at trouble severity is held to be active.
	 */
	public static boolean checkSumAlertAvailable = false;

	public static synchronized NetworkPathFaultUtil getInstance()
	{
		if(faultUtil == null)
		{
			faultUtil = new NetworkPathFaultUtil();
		}
		return faultUtil;
	}

	private NetworkPathFaultUtil()
	{
		initializeChecksumAlert();
	}

	/**
	 * Throws a RuntimeException when no managed object exists under the path name.
	 */
	void updateAvailabilityStatus(NetworkPathDetails pathDetails, TraceTCPCMDOutput cmdOutput, long storeTime) 
	{
		ManagedObject mo = null;
		TopoAPI topoAPI = (TopoAPI)NmsUtil.getAPI("TopoAPI");
		if(topoAPI != null)
		{
			try
			{
				mo = topoAPI.getByName(pathDetails.getPathName());
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		
		if(mo == null)
		{
			throw new RuntimeException("Not able to retrive ManagedObject: " + pathDetails.getPathName());
		}

		// Stays at the default when there is no state change; then alarmCode remains null and no
		// event is sent.
		int currentSeverity = OpManagerUtil.getInstance().getClearSeverity();
		String alarmCode = null;
		String eventType = null;
		String eventMsg = null;

		boolean destinationReachable = cmdOutput.isDestinationReachable();

		if(!destinationReachable && mo.getState() == 1)
		{
			// Device is up but network path is down
			currentSeverity = OpManagerUtil.getInstance().getCriticalSeverity();
			updateMOStateAndStatus(mo.getName(), 2, currentSeverity);
			AvailabilityHandler.getInstance().startDownState(mo.getMoID(), storeTime);
			alarmCode = AVAILABITIY_ALARM_CODE + "DOWN";
			eventType = "NETWORK_PATH_DOWN";
			eventMsg = NmsUtil.GetString("webclient.alarmmessage.networkpath.down");
		}
		else if(destinationReachable && mo.getState() == 2)
		{
			// Device is up and Network path is also up, change level to clear
			
			currentSeverity = OpManagerUtil.getInstance().getClearSeverity();
			updateMOStateAndStatus(mo.getName(), 1, currentSeverity);
			AvailabilityHandler.getInstance().endDownState(mo.getMoID(), storeTime);
			alarmCode = AVAILABITIY_ALARM_CODE + "UP";
			eventType = "NETWORK_PATH_UP";
			eventMsg = NmsUtil.GetString("webclient.alarmmessage.networkpath.up");
		}

		if(alarmCode != null && eventType != null)
		{
			String source = pathDetails.getPathName();
			// Suppression only stops the event; the state update and the availability start or end
			// above have already run.
			if(!SuppressAlarmDBUtil.isDeviceInSuppressionState(source))
			{
				// For example, a managed object id of 42 gives the entity NETWORK_PATH_42.
				String entity = AVAILABITIY_ALARM_CODE+mo.getMoID();
				String displayName =  mo.getDisplayName();
				OpManagerServerUtil.generateEvent(source, currentSeverity, entity, "NetworkPath", 
						eventMsg, alarmCode, displayName, eventType, storeTime);
			}
		}
	}

	
	/**
	 * Reads Alert rows with the checksum alarm code and sets the flag only when the first row's
	 * severity equals trouble severity; otherwise the flag keeps its current value.
	 */
	void initializeChecksumAlert()
	{
		try
		{
			SelectQueryImpl sqi =new SelectQueryImpl(new Table("Alert"));
			sqi.addSelectColumn(new Column("Alert", "*"));
			Criteria crit = new Criteria(new Column("Alert", "ALARMCODE"),CHECKSUM_ALARM_CODE,QueryConstants.EQUAL);
			sqi.setCriteria(crit);

			DataObject dataObj = DataAccess.get(sqi);
			Row row = dataObj.getRow("Alert");
			if(row != null)
			{
				int severity = Integer.parseInt(row.get("SEVERITY").toString());
				if(severity == OpManagerUtil.getInstance().getTroubleSeverity())
				{
					checkSumAlertAvailable = true;
				}
				
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	void generateChecksumAlert(boolean isClearEvent)
	{
		// Raises only when no alert is active and clears only when one is; for example, a flag of
		// true with isClearEvent false returns here.
		if((checkSumAlertAvailable && !isClearEvent) || (!checkSumAlertAvailable && isClearEvent))
		{
			return;
		}

		String source = "localhost";
		String entity =  source + "_OpManager";
		String eventMsg = NmsUtil.GetString("webclient.alarmmessage.networkpath.checkSum.down");
		int severity = OpManagerUtil.getInstance().getTroubleSeverity();

		if(isClearEvent)
		{
			severity = OpManagerUtil.getInstance().getClearSeverity();
			eventMsg = NmsUtil.GetString("webclient.alarmmessage.networkpath.checkSum.up");
			checkSumAlertAvailable = false;
		}
		else{
			checkSumAlertAvailable = true;
		}
		
		// Source is "localhost" and entity "localhost_OpManager", so every checksum event refers
		// to the same alarm.
		OpManagerServerUtil.generateEvent(source, severity, entity, "NetworkPath", eventMsg, CHECKSUM_ALARM_CODE, source, CHECKSUM_ALARM_CODE);
	}

	/**
	 * checkOut takes the object's lock with the topology database timeout, and the unlock in
	 * finally releases it even when the update fails.
	 */
	private void updateMOStateAndStatus(String moName, int state, int currentSeverity)
	{
		ManagedObject mo = null;
		try
		{
			TopoAPI tApi = (TopoAPI)NmsUtil.getAPI("TopoAPI");
			mo = tApi.checkOut(moName, DBServer.topodb.getLockTimeout());
			// A clear severity is applied as is; otherwise Math.min keeps whichever severity is
			// more severe, assuming lower numbers mean more severe.
			int clearSeverity = OpManagerUtil.getInstance().getClearSeverity();
			mo.setStatus(currentSeverity == clearSeverity ? currentSeverity : Math.min(currentSeverity, mo.getStatus()));
			mo.setState(state);
			tApi.updateObject(mo,false,true);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		finally{
			try 
			{
				DBServer.topodb.unlock(mo);
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
	}
}
