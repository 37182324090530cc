/*
 * Schedules the SDP housekeeping jobs. startUpdateScheduler first runs one-time asset renames
 * controlled by two stored flags. When asked, it then starts a daily timer that drops local
 * mappings whose device SDP no longer reports, and refreshes the stored SDP version details when
 * they look outdated. runTimeConfigCheckSDPMSP starts a separate daily MSP check.
 * checkAndUpdateSDPVersionDetails can set SDPConstants.isLatestSDPMSP, and that flag decides which
 * branch the check takes on later runs.
 */
package com.adventnet.me.opmanager.service.tpiservice.opmimplementation.scheduler;

import com.adventnet.me.opmanager.service.tpiservice.constants.SDPConstants;
import com.adventnet.me.opmanager.service.tpiservice.exception.TPIException;
import com.adventnet.me.opmanager.service.tpiservice.handler.SDPTPIHandler;
import com.adventnet.me.opmanager.service.tpiservice.model.TPIProps;
import com.adventnet.me.opmanager.service.tpiservice.model.TPISettings;
import com.adventnet.me.opmanager.service.tpiservice.model.sdp.xml.SDPAssetRecord;
import com.adventnet.me.opmanager.service.tpiservice.opmimplementation.dao.SDPDao;
import com.adventnet.me.opmanager.service.tpiservice.opmimplementation.util.SDPAssetUtil;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.util.NmsUtil;

import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SDPAssetSyncScheduler {

    /**
     * The renames run on the caller's thread before any timer starts, and are skipped in MSP
     * central mode.
     */
    public static void startUpdateScheduler(boolean startTask) {
    	// To check whether the MO_Name of assets already renamed to dnsName or not
    	if(!NmsUtil.isMSPCentral) {
            TPIProps props = SDPTPIHandler.getInstance().getService().getTpiSettings().getTPIPropWithKey("isMoNameUpdated");
            TPIProps tpiProps = SDPTPIHandler.getInstance().getService().getTpiSettings().getTPIPropWithKey("isMoNameUpdatedAsDisplayName");
            // If isMoNameUpdated is missing or "false", the CI types are set up and the DNS-name
            // rename runs; that rename also sets the display-name flag. Only after that is a
            // missing or "false" isMoNameUpdatedAsDisplayName acted on. A prop whose value is null
            // falls through to the second test.
            if(props == null || (props.getValue()!=null && props.getValue().equals("false"))){
                SDPTPIHandler.getInstance().addCITypeandFields();
                updateDnsNameasMoName();
            } else if(tpiProps == null || (tpiProps.getValue()!=null && tpiProps.getValue().equals("false"))){
                updateMoNameasDisplayName();
            }
    	}

        if (startTask) {
            TimerTask repeatedTask = new TimerTask() {
                @Override
                public void run() {
                    // Settings are read again on every run, so a server URL set after startup is
                    // used the next day. With no URL, the run does nothing.
                    TPISettings model = SDPTPIHandler.getInstance().getService().getTpiSettings();
                    if(model == null || model.getServerURL() == null || model.getServerURL().isEmpty()) {
                            return;
                    }
                    performTask();
                    try {
                        // The empty-string checks short-circuit ahead of parseLong. For SDPRESTAPI
                        // with v3, a stored "10500" triggers a refresh because 10500 < 11000,
                        // while "11200" does not. Other products skip this call.
                        if(model.getProductName().equals("SDPRESTAPI") && 
                                (model.getTPIPropValueWithKey("SDPRestApiVersion").equals("") 
                                || !model.getTPIPropValueWithKey("SDPRestApiVersion").equalsIgnoreCase("v3")
                                || model.getTPIPropValueWithKey("SDPVersion").equals("")
                                || Long.parseLong(model.getTPIPropValueWithKey("SDPVersion")) < 11000)){
                            checkAndUpdateSDPVersionDetails(model);
                        }
                    } catch(Exception e) {
                        e.printStackTrace();
                        Logger.getLogger("com.adventnet.opmanager.tpilogerr").log(Level.INFO, " SDP Scheduler :: Failed to Update SDP Version Details in DB : "+e.getMessage());
                    }
                }
            };
            Timer timer = new Timer("Timer");

            // The first run comes after one second, then every 86,400,000 ms. Each call creates a
            // new Timer, so calling this twice with true schedules two daily jobs.
            long delay = 1000L;
            long period = 1000L * 60L * 60L * 24L;//every 24 hours 
            timer.scheduleAtFixedRate(repeatedTask, delay, period);
        }
    }

    /**
     * Any exception stops the loop, and the finally block then records false. startUpdateScheduler
     * treats that value as not done.
     */
    private static void updateMoNameasDisplayName() {
        boolean isUpdated = true;
        try {
            Map<Long, String> map = SDPDao.getAllAssetsMappings();
            Iterator iter = map.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry pair = (Map.Entry) iter.next();
                SDPTPIHandler.getInstance().updateMoNameasDisplayName((String) pair.getValue());
            }
        }
        catch (Exception e) {
            isUpdated = false;
            e.printStackTrace();
        }
        finally {
            SDPTPIHandler.getInstance().addNewPropsValue("isMoNameUpdatedAsDisplayName", String.valueOf(isUpdated));
        }
    }
    
    /**
     * Same pattern as above, but the result is written to both flags. A successful run therefore
     * also marks the display-name rename done.
     */
    private static void updateDnsNameasMoName() {
        boolean isUpdated = true;
        try {
            Map<Long, String> map = SDPDao.getAllAssetsMappings();
            Iterator iter = map.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry pair = (Map.Entry) iter.next();
                SDPTPIHandler.getInstance().updateDnsNameasMoName((String) pair.getValue());
            }
        }
        catch (Exception e) {
            isUpdated = false;
            e.printStackTrace();
        }
        finally {
            SDPTPIHandler.getInstance().addNewPropsValue("isMoNameUpdated", String.valueOf(isUpdated));
            SDPTPIHandler.getInstance().addNewPropsValue("isMoNameUpdatedAsDisplayName", String.valueOf(isUpdated));
        }
    }

    /**
     * Mappings whose managed object can't be found are left alone. callbackFlag is set to true
     * here and not reset.
     */
    private static void performTask() {
        ManagedObject object = null;
        SDPTPIHandler.getInstance().callbackFlag = true;
        try {
            Map<Long, String> map = SDPDao.getAllAssetsMappings();
            Iterator iter = map.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry pair = (Map.Entry) iter.next();
                object = SDPTPIHandler.getManagedObject((String) pair.getValue());
                if (object != null) {
                	boolean devicePresent;
                	// In MSP central with SDPMSPRESTAPI, presence is checked with a full asset
                	// record; otherwise it is checked by displayName.
                	if(NmsUtil.isMSPCentral && SDPTPIHandler.getInstance().getService().getTpiSettings().getProductName().equals("SDPMSPRESTAPI")){
                		SDPAssetRecord asset = null;
            			asset = SDPAssetUtil.getAssetModelFrommoobj(object);
                		devicePresent = SDPTPIHandler.getInstance().isDevicePresentInMSP(asset);
                	}
                	else{
                        Properties moProps = object.getProperties();
                        devicePresent = SDPTPIHandler.getInstance().isDevicePresent(moProps.getProperty("displayName"));
                		
                	}
                    if (!devicePresent) {
                        SDPDao.removeEntryfrommaptable((Long) pair.getKey());
                    }
                }
            }
        }
        catch (TPIException ex) {
            // A TPIException from any call ends the remaining checks and is only logged.
            Logger.getLogger("com.adventnet.opmanager.tpilogout").log(Level.INFO, ex.getMessage());
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public static void runTimeConfigCheckSDPMSP(boolean startTask) {
        if (startTask) {
            runTimeConfigCheckTask();
        }
    }
    
    // Runs the SDP MSP configuration check every 24 hours
    private static void runTimeConfigCheckTask() {
        TimerTask repeatedTask = new TimerTask() {
            public void run() {
            	performConfigCheck();
            }
        };
        Timer timer = new Timer("ConfigCheck");
        long period = 1000L * 60L * 60L * 24L;
        timer.scheduleAtFixedRate(repeatedTask, 0, period);
    }
    
    private static void performConfigCheck() {
    	// While isLatestSDPMSP is true, this re-reads the MSP version for SDPMSPRESTAPI settings.
    	// Otherwise it runs the version refresh, which can set the flag so that later runs take
    	// the first branch.
    	if(SDPConstants.isLatestSDPMSP) {
	    	try {
	    		if(SDPTPIHandler.getInstance().getService().getTpiSettings() != null){
	    			TPISettings localSettings = SDPTPIHandler.getInstance().getService().getTpiSettings();
	    			if(localSettings.getProductName() != null && localSettings.getProductName().equals("SDPMSPRESTAPI")){
	    				SDPTPIHandler.getInstance().getSDPMSPVersion(localSettings.getServerURL(), localSettings.getApikey());
			    		SDPTPIHandler.getInstance().isSDPMSPLatestVersion();
			    	}		    	
			    }
	    	} 
	    	catch(Exception e) {
	    		e.printStackTrace();
	    		Logger.getLogger("com.adventnet.opmanager.tpilogout").log(Level.INFO, "Error while performing SDP MSP run time configuration check - "+e.getMessage());
	    	}
    	} 
    	else if(!SDPConstants.isLatestSDPMSP){
    		// Null settings make the refresh throw on getProductName; its own catch logs that.
    		checkAndUpdateSDPVersionDetails(SDPTPIHandler.getInstance().getService().getTpiSettings());
    	}
    }
    
    private static void checkAndUpdateSDPVersionDetails(TPISettings model) {
    	try {
            // Threshold for the v3 API: 11000 for SDPRESTAPI and 10600 for SDPMSPRESTAPI.
            Long v3Version = 11000L;
            if(model.getProductName().equals("SDPMSPRESTAPI")) {
                v3Version = 10600L;
            }
    		String sdpVersionProp = model.getTPIPropValueWithKey("SDPVersion");
            String sdpRestApiVersionProp = model.getTPIPropValueWithKey("SDPRestApiVersion");
            // && binds tighter than ||, so the test is: either version empty, or (SDPRESTAPI and
            // not v3), or the stored version is below the threshold. For example, SDPMSPRESTAPI
            // with "10500" enters, since 10500 < 10600. The empty checks short-circuit before
            // parseLong.
            if(sdpRestApiVersionProp.equals("") || sdpVersionProp.equals("") 
                            || (model.getProductName().equals("SDPRESTAPI") && !sdpRestApiVersionProp.equalsIgnoreCase("v3") 
                                || Long.parseLong(sdpVersionProp) < v3Version))
            {
            	boolean isConnectedToSDP = false;
                    // Any other product leaves isConnectedToSDP false, so nothing is stored.
                    if(model.getProductName().equals("SDPRESTAPI")) {
                        isConnectedToSDP = SDPTPIHandler.getInstance().canConnectSDPfromOPM(model.getServerURL(), 
                                    model.getApikey(), model.getProductName(), "", "");
                    }
                    else if(model.getProductName().equals("SDPMSPRESTAPI")){
                        SDPTPIHandler.getInstance().getSDPMSPVersion(model.getServerURL(), model.getApikey());
                        // A fetched version of 10600 sets isLatestSDPMSP, while 10599 does not. An
                        // empty value throws here and goes to the catch.
                        if(Long.parseLong(SDPTPIHandler.sdpVersion) >= v3Version){
                                SDPConstants.isLatestSDPMSP = true;
                        }
                        // MSP central counts as connected without a test. Elsewhere the test is
                        // given the stored MSP account and site names.
                        if(NmsUtil.isMSPCentral){
                            isConnectedToSDP = true;
                        }
                        else{
                            isConnectedToSDP = SDPTPIHandler.getInstance().canConnectSDPfromOPM(model.getServerURL(), 
                                model.getApikey(),model.getProductName(), model.getTPIPropValueWithKey("mspAccountName"), 
                                model.getTPIPropValueWithKey("mspSiteName"));
                        }
                    }
                    if(isConnectedToSDP) {
                        // Empty props are added and differing ones updated from SDPTPIHandler's
                        // static fields. For SDPMSPRESTAPI, a non-empty REST API version is never
                        // rewritten.
                        if(sdpRestApiVersionProp.equals("")){
                            SDPTPIHandler.getInstance().addNewPropsValue("SDPRestApiVersion", SDPTPIHandler.sdpRestAPIVersion);
                        }
                        else if(model.getProductName().equals("SDPRESTAPI") && !sdpRestApiVersionProp.equalsIgnoreCase("v3")){
                            SDPTPIHandler.getInstance().updatePropValue("SDPRestApiVersion", SDPTPIHandler.sdpRestAPIVersion);
                        }
                        // If both the stored and the fetched version are empty, the else test
                        // matches as equal and nothing is written.
                        if(sdpVersionProp.equals("") && !SDPTPIHandler.sdpVersion.equals(""))
                            SDPTPIHandler.getInstance().addNewPropsValue("SDPVersion", SDPTPIHandler.sdpVersion);
                        else if(!sdpVersionProp.equalsIgnoreCase(SDPTPIHandler.sdpVersion))
                            SDPTPIHandler.getInstance().updatePropValue("SDPVersion", SDPTPIHandler.sdpVersion);
                    }
                }
                // This only logs. An empty or non-numeric SDPVersion can throw here, and that goes
                // to the catch below.
                if((model.getProductName().equals("SDPMSPRESTAPI") && Long.parseLong(model.getTPIPropValueWithKey("SDPVersion")) >= v3Version) || 
                		(model.getProductName().equals("SDPRESTAPI") && model.getTPIPropValueWithKey("SDPRestApiVersion").equalsIgnoreCase("v3") && Long.parseLong(model.getTPIPropValueWithKey("SDPVersion")) >= v3Version))
                	Logger.getLogger("com.adventnet.opmanager.tpilogout").log(Level.INFO, " SDP Scheduler:: "+model.getProductName()+" Version is in Latest in DB");
            }
    	 catch(Exception e) {
         	// Failures are logged and never propagate, so the timer thread keeps running.
         	Logger.getLogger("com.adventnet.opmanager.tpilogerr").log(Level.INFO, " SDP Scheduler:: Failed to Update SDP Version Details in checkAndUpdateSDPVersionDetails: "+e.getMessage());
         	e.printStackTrace();
         }
    }

}
