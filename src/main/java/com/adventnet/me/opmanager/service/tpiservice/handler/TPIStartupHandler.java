/*
 * Runs the startup work for one ticketing or messaging integration, chosen by name, on whatever
 * thread runs this Runnable. The constructor looks up the service object for SDP, SERVICENOW or
 * SDPOD from that integration's singleton handler. run dispatches on the same name to one private
 * task method. MSTeams gets no stored service and reads its own handler directly. Each task method
 * catches any exception and prints it, so a failure in one integration's startup never leaves run.
 * A null or unknown name leaves currentService null and run does nothing.
 */
package com.adventnet.me.opmanager.service.tpiservice.handler;

import com.adventnet.me.opmanager.service.tpiservice.constants.SDPConstants;
import com.adventnet.me.opmanager.service.tpiservice.dao.TPIDao;
import com.adventnet.me.opmanager.service.tpiservice.model.TPIProps;
import com.adventnet.me.opmanager.service.tpiservice.model.TPISettings;
import com.adventnet.me.opmanager.service.tpiservice.opmimplementation.scheduler.SDPAssetSyncScheduler;
import com.adventnet.me.opmanager.service.tpiservice.opmimplementation.scheduler.TicketFieldsRefresher;
import com.adventnet.me.opmanager.service.tpiservice.service.TPIService;
import com.adventnet.nms.util.NmsUtil;

import java.util.List;

public class TPIStartupHandler implements Runnable{

	/**
	 * Set once in the constructor and null for MSTeams or any other name, which is why the SDP and
	 * SDPOD task methods test it before use.
	 */
	private TPIService currentService;
    
    private String serviceName;
    
    public TPIStartupHandler(String service)
    {
        this.serviceName=service;
        // A null or empty name skips every lookup, so currentService stays null.
        if (this.serviceName != null && !this.serviceName.equals("")) {
            if (this.serviceName.equals("SDP")) {
                currentService = SDPTPIHandler.getInstance().getService();
            }
            else if (this.serviceName.equals("SERVICENOW")) {
                currentService = ServiceNowTPIHandler.getInstance().getService();
            }
            else if (this.serviceName.equals("SDPOD")) {
                currentService = SDPODTPIHandler.getInstance().getService();
            }
        }
    }
    
    /**
     * Names are compared exactly and case-sensitively; for example "sdp" matches no branch and
     * nothing runs.
     */
    public void run(){
        if (this.serviceName != null) {
            if (this.serviceName.equals("SDP")) {
                performSDPStartupTasks();
            }
            else if (this.serviceName.equals("SERVICENOW")) {
                performServiceNowTasks();
            }
            else if (this.serviceName.equals("SDPOD")) {
                performSDPODStartupTasks();
            }
            else if (serviceName.equals("MSTeams")) {
                performMSTeamsTasks();
            }
            // whenever integration configurations need to be performed here, else if part needs to be introduced here with appropriate integration items
        }
    }
    
    /**
     * The steps run in order: asset sync scheduling, connection check and REST API version, then
     * either the ticket field refresh or the MSP central flag, then the MSP version and status
     * steps, then the MSP config check. The inner try means a failure in the version or status
     * steps is only printed and runTimeConfigCheckSDPMSP still runs.
     */
    private void performSDPStartupTasks(){
        try {
            if (this.currentService != null && this.currentService.getTpiSettings() != null) {
                // SDPRESTAPI always starts asset sync, while SDPMSPRESTAPI starts it only on an
                // MSP central server. A null product name throws here, and the outer catch prints
                // it and ends the remaining steps.
                if (this.currentService.getTpiSettings().getProductName().equals("SDPRESTAPI") || (NmsUtil.isMSPCentral && this.currentService.getTpiSettings().getProductName().equals("SDPMSPRESTAPI"))) {
                    SDPAssetSyncScheduler.startUpdateScheduler(true);
                }
                SDPTPIHandler.getInstance().checkConnection();
                SDPTPIHandler.getInstance().setSDPRestApiVersion();
                // Ticket fields are refreshed only off MSP central; on MSP central the static
                // SDPConstants.isOPMMSPCentral flag is set instead.
                if (!NmsUtil.isMSPCentral) {
                    TicketFieldsRefresher.startRefresh();
                }
                else {
                    SDPConstants.isOPMMSPCentral = true;
                }
                try {
                    if (this.currentService.getTpiSettings().getProductName() != null && this.currentService.getTpiSettings().getProductName().equals("SDPMSPRESTAPI")) {
                    	SDPTPIHandler.getInstance().getSDPMSPVersion(this.currentService.getTpiSettings().getServerURL(), this.currentService.getTpiSettings().getApikey());
                    	SDPTPIHandler.getInstance().isSDPMSPLatestVersion();
                    	// Statuses are fetched only if SDPConstants.isLatestSDPMSP is true after
                    	// the two calls above, the server is not MSP central, and both URL and API
                    	// key are non-null.
                    	if (SDPConstants.isLatestSDPMSP && !NmsUtil.isMSPCentral && this.currentService.getTpiSettings().getServerURL() != null && this.currentService.getTpiSettings().getApikey() != null) {
                    		SDPTPIHandler.getInstance().getAllStatus(this.currentService.getTpiSettings().getServerURL(), this.currentService.getTpiSettings().getApikey());
                    	}
                    }
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
                if (this.currentService.getTpiSettings().getProductName().equals("SDPMSPRESTAPI")) {
                    SDPAssetSyncScheduler.runTimeConfigCheckSDPMSP(true);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    private void performServiceNowTasks(){
        try {
            if (ServiceNowTPIHandler.getInstance().isIntegrationEnabled()) {
                TicketFieldsRefresher.refreshServiceNowFields();
                ServiceNowTPIHandler.getInstance().syncPluginKey();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    private void performSDPODStartupTasks(){
        try {
            // Runs only when OnDemandFutureSync is absent and OnDemandAutoSync is present, so a
            // settings object that already has the future key is left alone.
            if (this.currentService != null && this.currentService.getTpiSettings() != null && this.currentService.getTpiSettings().getTPIPropWithKey("OnDemandFutureSync") == null && this.currentService.getTpiSettings().getTPIPropWithKey("OnDemandAutoSync") != null) {
                TPISettings tpiSettings = this.currentService.getTpiSettings();
                // The list from getTpiProps gets the new OnDemandFutureSync entry, copied from
                // OnDemandAutoSync's value, and is set back before the settings go to
                // updateTicketDetails.
                List propList = this.currentService.getTpiSettings().getTpiProps();
                propList.add(new TPIProps("OnDemandFutureSync", this.currentService.getTpiSettings().getTPIPropWithKey("OnDemandAutoSync").getValue()));
                tpiSettings.setTpiProps(propList);
                SDPODTPIHandler.getInstance().updateTicketDetails(tpiSettings);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    private void performMSTeamsTasks(){
        try {
            if (MSTeamsTPIHandler.getInstance().isIntegrationEnabled()) {
                // The OAuth client is built from stored credentials before the queue is
                // initialized: the settings id yields an OAuth id, and that id yields the
                // credentials.
                MSTeamsTPIHandler.getInstance().getService().initializeOAuthClient(TPIDao.getInstance().getOAuthCredentials(TPIDao.getInstance().getOAuthIDForTPI(MSTeamsTPIHandler.getInstance().getService().getTpiSettings().getId())));
                MSTeamsTPIHandler.getInstance().initializeQueue();
            }
        } 
        catch (Exception e){
            e.printStackTrace();
        }
    }
}
