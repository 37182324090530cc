/*
 * Creates and toggles the polled-data entries for FOS self-monitoring under the "FOSSelfMonitor"
 * policy. A lazily created singleton fixes the list of monitor names when it is built.
 * addFOSSelfMonitorPD then adds a poll for each name that is not already present and registers a
 * graph association with up to three threshold property sets for the same agent. activateFosPD and
 * inactivateFosPD change the active flag on those polls through the poll API, or through a direct
 * SQL update when the API is unavailable. Errors are logged and swallowed, so no caller sees an
 * exception.
 */
package com.adventnet.me.itom.framework.fos;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.management.log.LogMgr;
import com.adventnet.management.log.LogUser;
import com.adventnet.me.itom.framework.FrameworkUtil;
import com.adventnet.me.opmanager.server.sm.SelfMonitoringUtil;
import com.adventnet.me.opmanager.server.util.DataCollectionForDevice;
import com.adventnet.me.opmanager.server.util.GraphConstants;
import com.adventnet.me.opmanager.server.util.ThresholdSupport;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PollMgr;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.extranet.remote.communication.fw.probe.NOCServerCommAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

public class FOSSelfMonitorUtil {
	private static LogUser fosLogger = LogMgr.getLogUser("FOSLOGS");
	private static FOSSelfMonitorUtil fosSMUtil;
	private static ITOMFosUtil fosUtil;
	private SelfMonitoringUtil smUtil;
	private List<String> monitors;
	private PollAPI pollAPI = null;
	
	/**
	 * Builds the single instance on first use; the null check is repeated inside the lock so that
	 * two racing threads create only one instance.
	 */
	public static FOSSelfMonitorUtil getInstance(){
		if(fosSMUtil == null){
			synchronized (FOSSelfMonitorUtil.class) {
				fosSMUtil = fosSMUtil == null ? new FOSSelfMonitorUtil() : fosSMUtil;
			}
		}
		return fosSMUtil;
	}
	
	/**
	 * The monitor list is fixed here, so it reflects FrameworkUtil.isOpUtils as it stood when the
	 * singleton was first requested.
	 */
	private FOSSelfMonitorUtil() {
		smUtil = SelfMonitoringUtil.getInstance();
		fosUtil = ITOMFosUtil.getInstance();
		loadMonitors();
	}
	
	/**
	 * When isOpUtils is true, SharedFolderAccess is left out and PeerStatus is the only monitor.
	 */
	private void  loadMonitors() {
		monitors = new ArrayList<>();
		if(!FrameworkUtil.isOpUtils) {
			monitors.add("SharedFolderAccess");
		}
		monitors.add("PeerStatus");
	}
	/**
	 * Looks up the poll API once and caches it. If the lookup fails, the error is logged and null
	 * is returned; because the field stays null, the next call tries the lookup again.
	 */
	private PollAPI getPollAPI() {
		if(pollAPI != null) {
			return pollAPI;
		}
    	try {
    		pollAPI = (PollAPI)NmsUtil.getAPI("PollAPI");
    	}catch(Exception ex) {
    		fosLogger.logException(ex, 3);
    	}
    	return pollAPI;
    }
	 /**
	  * Returns this policy's polls keyed by name, so a repeated name keeps only the last poll.
	  * After an error, the map is returned as gathered so far, which may be empty.
	  */
	 private Map<String, PolledData> getExistingFosPds()  {
		 Map<String, PolledData> existingPDs = new HashMap<>();
		try {
			Properties matchProp = getFOSPDCriteria();
	        Vector<PolledData> pds = (Vector<PolledData>)getPollAPI().getObjects("PolledData", matchProp);
	        if(pds!=null && !pds.isEmpty()) {
	        	for (PolledData existingPD: pds) {
	        		existingPDs.put(existingPD.getName(), existingPD);
				}
	        }
	        fosLogger.log("FOSSelfMonitorUtil.getExistingFosPds() :: existingPDs :: "+existingPDs, 3);
		} catch (Exception e) {
			fosLogger.log("FOSSelfMonitorUtil.getExistingFosPds() :: Error occured ", 3);
			fosLogger.logException(e, 3);
		}
		return existingPDs;
	}

	private Properties getFOSPDCriteria() {
		Properties matchProp = new Properties();
        matchProp.setProperty("policyName", "FOSSelfMonitor");
		return matchProp;
	}

	public void activateFosPD() {
		updateFosPD(true);
	}
	
	public void inactivateFosPD() {
		updateFosPD(false);
	}

	/**
	 * With no poll API, it falls back to a single SQL update covering every row with this policy.
	 * Otherwise it clears the owner on each existing poll, sets the new flag and writes the poll
	 * back.
	 */
	private void updateFosPD(boolean isActive) {
		try {
			if (getPollAPI() == null) {
				updateFosPdQuery(isActive);
				return;
			}
			Map<String, PolledData> existingFosPds = getExistingFosPds();
			Set<Map.Entry<String, PolledData>> pdSet = existingFosPds.entrySet();
			PollAPI pollAPI = getPollAPI();
			for (Map.Entry<String, PolledData> pdEntry : pdSet) {
				PolledData polledData = pdEntry.getValue();
				polledData.setOwnerName(null);
				polledData.setActive(isActive);
				pollAPI.modifyPoll(polledData,true);
				fosLogger.log("FOSSelfMonitorUtil.updateFosPD() :: [" + polledData.getName() + "] updated with active : " + isActive, 3);
			}
		} catch (Exception e) {
			fosLogger.log("FOSSelfMonitorUtil.updateFosPD() :: Error occured ", 3);
			fosLogger.logException(e, 3);
		}
	}

	/**
	 * Updates the active state of the FOS polled data directly in the database.
	 * @param isActive - boolean
	 *
	 */
	private void updateFosPdQuery(boolean isActive) {
		try {
			try (Connection con = RelationalAPI.getInstance().getConnection();) {
				try (PreparedStatement updatePs = con
						.prepareStatement("update PolledData set ACTIVE=? where POLICYNAME='FOSSelfMonitor'");) {
					// ACTIVE is stored as the text "true" or "false".
					updatePs.setString(1, String.valueOf(isActive));
					int executeUpdate = updatePs.executeUpdate();
					fosLogger.log("updateFosPdQuery() : update PolledData  : Affected row count : " + executeUpdate, 3);
				}
			}
		}catch (Exception ex) {
			fosLogger.log("FOSSelfMonitorUtil.updateFosPdQuery() :: Error occured ", 3);
			fosLogger.logException(ex, 3);
		}
	}
	/**
	 * Names that already have a poll are skipped, so repeated calls add only the missing monitors.
	 * A failure for one monitor is logged and the loop moves on; if it happens after addPoll, that
	 * poll stays without thresholds or an association.
	 */
	public void addFOSSelfMonitorPD() {
		PollAPI pollAPI = getPollAPI();
		Set<String> existingMonitors = getExistingFosPds().keySet();
		for (String monitorName : monitors) {
			if (existingMonitors.contains(monitorName)) {
				fosLogger.log("FOSSelfMonitorUtil.addFOSSelfMonitorPD() :: [" + monitorName + "] already exists in polleddata.", 3);
				continue;
			}
			try {
				PolledData pd = new PolledData();
				// Server roles 2 and 6 use the region ID from NOCServerCommAPI as agent and
				// parent, and all other roles use "localhost". The same choice is made again for
				// the device association below.
				pd.setAgent(fosUtil.getServerRole() == 2 || fosUtil.getServerRole() == 6 ? NOCServerCommAPI.getInstance().getRegionID() : "localhost");
				pd.setParentObj(fosUtil.getServerRole() == 2 || fosUtil.getServerRole() == 6 ? NOCServerCommAPI.getInstance().getRegionID() : "localhost");
				pd.setDnsName(smUtil.getLocalHostName());
				pd.setName(monitorName);
				pd.setPolicyName("FOSSelfMonitor");
				pd.setOid("2.2.1" + ".16");
				pd.setId(PollMgr.getNextPollId());
				// The first poll is scheduled 120000 ms (two minutes) from now.
				pd.setTimeVal(System.currentTimeMillis() + 120000);
				pd.setProtocol("FOSSM_POLL");
				pd.setActive(true);
				// Roles 2 and 1 poll every 60 seconds and the other roles every 300. PeerStatus
				// overrides this with 3600 seconds and a failure threshold of 3 instead of 1.
				int period = (fosUtil.getServerRole() == 2
						|| fosUtil.getServerRole() == 1) ? 60 : 300;
				pd.setPeriod("PeerStatus".equals(monitorName) ? 3600 : period);
				pd.setFailureThreshold("PeerStatus".equals(monitorName) ? 3 : 1);
				pollAPI.addPoll(pd);

				//Add Thresholds 
				Properties criticalThreshold = getCriticalThresholdObjects(monitorName);
				Properties troubleThreshold = getTroubleThresholdObjects(monitorName);
				Properties attnThreshold = getAttnThresholdObjects(monitorName);

				String thresholdList = getThresholdList(criticalThreshold, troubleThreshold, attnThreshold);
				fosLogger.log(
						"FOSSelfMonitorUtil.addFOSSelfMonitorPD() :: thresholdList :: " + thresholdList, 3);
				Properties pollProp = new Properties();
				pollProp.setProperty(GraphConstants.GRAPHNAME, pd.getName());
				pollProp.setProperty(GraphConstants.OID, pd.getOid());
				// The interval is expressed in minutes: 3600 / 60 gives 60 for PeerStatus, and 300
				// / 60 gives 5 or 60 / 60 gives 1 for SharedFolderAccess.
				pollProp.setProperty(GraphConstants.TIMEINTERVAL, Integer.toString(pd.getPeriod() / 60));
				pollProp.setProperty("FAILURETHRESHOLD", "PeerStatus".equals(monitorName) ? "3" : "1");
				pollProp.setProperty(GraphConstants.GRAPHTYPENAME, "multiple");
				pollProp.setProperty(GraphConstants.THRESHOLDENABLED, "true");
				pollProp.setProperty(GraphConstants.THRESHOLDNAME, thresholdList);

				// Holds only the non-null threshold objects, so PeerStatus carries just its
				// critical one.
				Set<Properties> thresholdSet = new HashSet<>();
				if(attnThreshold != null) {
					thresholdSet.add(attnThreshold);
				}
				if(troubleThreshold != null) {
					thresholdSet.add(troubleThreshold);
				}
				if(criticalThreshold != null) {					
					thresholdSet.add(criticalThreshold);
				}

				pollProp.put("thresholdSet", thresholdSet);

				Vector<Properties> v = new Vector<>();
				v.add(pollProp);
				DataCollectionForDevice.getInstance().editAssociationsForDevice(fosUtil.getServerRole() == 2 || fosUtil.getServerRole() == 6 ? NOCServerCommAPI.getInstance().getRegionID() : "localhost", v);

				fosLogger.log("FOSSelfMonitorUtil.addFOSSelfMonitorPD() :: [" + monitorName + "] FOS SM PD added successfully." , 3);
			} catch (Exception ex) {
				fosLogger.log("FOSSelfMonitorUtil.addFOSSelfMonitorPD() :: [" + monitorName + "] ::error occured.", 3);
				fosLogger.logException(ex, 3);
			}
		}

	}

	/**
	 * Joins the threshold names in attention, trouble, critical order with commas and trims a
	 * trailing comma. For example, attention "a" and trouble "b" with no critical give "a,b," and
	 * then "a,b"; all three null give an empty string.
	 */
	private String getThresholdList(Properties criticalThreshold,
			Properties troubleThreshold, Properties attnThreshold) {
		String thresholdList = "";
		if(attnThreshold != null) {
			thresholdList = thresholdList + attnThreshold.getProperty("THRESHOLDNAME") + ",";
		}
		if(troubleThreshold != null) {
			thresholdList = thresholdList + troubleThreshold.getProperty("THRESHOLDNAME") + ",";
		}
		if(criticalThreshold != null) {					
			thresholdList = thresholdList + criticalThreshold.getProperty("THRESHOLDNAME");
		}
		if(thresholdList.endsWith(",")) {
			thresholdList = thresholdList.substring(0, thresholdList.length()-1);
		}
		return thresholdList;
	}
	
	/**
	 * The critical level (severity 1) fires when the value equals 3 for SharedFolderAccess or
	 * equals 1 for PeerStatus. For any other name, message stays null, Properties.setProperty
	 * throws on the null value, and the method logs the error and returns null.
	 */
	private Properties getCriticalThresholdObjects(String monitorName) {
		try {
			Properties props = new Properties();
			props.setProperty("THRESHOLDNAME", ThresholdSupport.getInstance().getThresholdName(1));
			props.setProperty("severity", "1");
			props.setProperty("category", "FOSSelfMonitor");
			props.setProperty("sendClear", "true");
			props.setProperty("thresholdType", "equal");
			props.setProperty("consecutiveTime", "1");
			props.setProperty("thresholdValue", "3"); 
			props.setProperty("rearmValue", "0");
			String clrMessage = null;
			String message = null;
			if (monitorName.startsWith("SharedFolderAccess")) {
				message = "webclient.fossm.sharedfolderaccess.critical";
				clrMessage = "webclient.fossm.sharedfolderaccess.clear";
			} else if ("PeerStatus".equals(monitorName)) {
				props.setProperty("thresholdValue", "1");
				message = "webclient.fossm.peerstatus.critical";
				clrMessage = "webclient.fossm.peerstatus.clear";
			} 
			props.setProperty("message", message);
			props.setProperty("clrMessage", clrMessage);
			fosLogger.log("FOSSelfMonitorUtil.getCriticalThresholdObjects() :: props :: "+props, 3);

			return props;
		} catch (Exception ex) {
			fosLogger.log("FOSSelfMonitorUtil.getCriticalThresholdObjects() :: error occured.", 3);
			fosLogger.logException(ex, 3);
		}
		return null;
	}

	/**
	 * PeerStatus has no trouble level. For other names, trouble is severity 2 and fires when the
	 * value equals 2; unknown names end in null in the same way as the critical level.
	 */
	private Properties getTroubleThresholdObjects(String monitorName) {
		if ("PeerStatus".equals(monitorName)) {
			return null;
		}
		try {
			Properties props = new Properties();
			props.setProperty("THRESHOLDNAME", ThresholdSupport.getInstance().getThresholdName(1));
			props.setProperty("severity", "2");
			props.setProperty("category", "FOSSelfMonitor");
			props.setProperty("sendClear", "true");
			props.setProperty("thresholdType", "equal");
			props.setProperty("consecutiveTime", "1");
			props.setProperty("thresholdValue", "2");
			props.setProperty("rearmValue", "0");
			String clrMessage = null;
			String message = null;
			if (monitorName.startsWith("SharedFolderAccess")) {
				message = "webclient.fossm.sharedfolderaccess.trouble";
				clrMessage = "webclient.fossm.sharedfolderaccess.clear";
			}
			props.setProperty("message", message);
			props.setProperty("clrMessage", clrMessage);
			fosLogger.log("FOSSelfMonitorUtil.getTroubleThresholdObjects() :: props :: "+props, 3);

			return props;
		} catch (Exception ex) {
			fosLogger.log("FOSSelfMonitorUtil.getTroubleThresholdObjects() :: error occured.", 3);
			fosLogger.logException(ex, 3);
		}
		return null;
	}
	
	/**
	 * The attention level is severity 3 and fires when the value equals 1; PeerStatus has no
	 * attention level either. Together, SharedFolderAccess maps the values 1, 2 and 3 to
	 * severities 3, 2 and 1.
	 */
	private Properties getAttnThresholdObjects(String monitorName) {
		if ("PeerStatus".equals(monitorName)) {
			return null;
		}
		try {
			Properties props = new Properties();
			props.setProperty("THRESHOLDNAME", ThresholdSupport.getInstance().getThresholdName(1));
			props.setProperty("severity", "3");
			props.setProperty("category", "FOSSelfMonitor");
			props.setProperty("sendClear", "true");
			props.setProperty("thresholdType", "equal");
			props.setProperty("consecutiveTime", "1");
			props.setProperty("thresholdValue", "1");
			props.setProperty("rearmValue", "0");		
			String clrMessage = null;
			String message = null;
			if (monitorName.startsWith("SharedFolderAccess")) {
				message = "webclient.fossm.sharedfolderaccess.attn";
			    clrMessage = "webclient.fossm.sharedfolderaccess.clear";
			} 
			props.setProperty("message", message);
			props.setProperty("clrMessage", clrMessage);
			fosLogger.log("FOSSelfMonitorUtil.getAttnThresholdObjects() :: props :: "+props, 3);

			return props;
		} catch (Exception ex) {
			fosLogger.log("FOSSelfMonitorUtil.getAttnThresholdObjects() :: error occured.", 3);
			fosLogger.logException(ex, 3);
		}
		return null;
	}
	
}
