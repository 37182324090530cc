/*
 * Creates a ticket request for the "OnDemand" product from an alert and hands it to the TPI queue.
 * setProperties maps configuration keys to ticket fields and getProperties exports them. runAction
 * merges those fields with alert data: the subject and message after variable substitution,
 * entity, createTime and source. It then fetches a woId from SDPODTPIHandler for that entity and
 * time and queues an Integration.SDPCloud task. Errors follow the same pattern as the other
 * queue-based actions, and the alert is returned.
 */
package com.adventnet.me.opmanager.server.eventdb;

import com.adventnet.management.log.LogMgr;
import com.adventnet.management.log.LogUser;
import com.adventnet.me.opmanager.service.tpiservice.constants.Integration;
import com.adventnet.me.opmanager.service.tpiservice.handler.SDPODTPIHandler;
import com.adventnet.me.opmanager.service.tpiservice.queue.TPIQueueHandler;
import com.adventnet.me.opmanager.service.tpiservice.queue.TPIRequestQueueTask;
import com.adventnet.nms.alertdb.Alert;
import com.adventnet.nms.eventdb.FilterAction;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.server.util.OpmVariables;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class SDPODFilter extends FilterAction {

    /**
     * Empty defaults keep getProperties from putting nulls into a Properties, which would throw,
     * unless setProperties assigned null from a non-String value.
     */
    private String ticketCategory = "";
    private String ticketPriority = "";
    private String ticketTechnician = "";
    private String ticketSubCategory = "";
    private String ticketItem = "";
    private String ticketGroup = "";
    private String ticketUrgency = "";
    private String ticketImpact = "";
    private String siteName = "";
    private String message = "";
    private String subject = "";
    private String productName = "";

    public SDPODFilter() {
        super();
    }

    /**
     * The caller's profileID replaces the stored one before the action runs.
     */
    public void actionTrigger(Alert alert, String profileID) throws Exception {
        this.profileID = profileID;
        runAction(alert);
    }

    /**
     * Both "message" and "ticketCloseNotes" write the message field, so when both are present the
     * value enumerated last wins, and Properties gives no fixed order. Any failure, such as a
     * non-String value failing the cast, is rethrown as a RuntimeException.
     */
    public void setProperties(Properties p) {
        try {
            Enumeration e = p.propertyNames();
            while (e.hasMoreElements()) {
                String nam = (String) e.nextElement();
                String val = (String) p.get(nam);
                if (nam.equals("ticketCategory")) {            //No I18N
                    ticketCategory = val;
                } else if (nam.equals("ticketPriority")) {    //No I18N
                    ticketPriority = val;
                } else if (nam.equals("ticketTechnician")) {  //No I18N
                    ticketTechnician = val;
                } else if (nam.equalsIgnoreCase("ticketSubCategory")) { //No I18N
                    ticketSubCategory = val;
                } else if (nam.equals("ticketItem")) {   //No I18N
                    ticketItem = val;
                } else if (nam.equals("ticketGroup")) {   //No I18N
                    ticketGroup = val;
                } else if (nam.equals("ticketUrgency")) {   //No I18N
                    ticketUrgency = val;
                } else if (nam.equals("ticketImpact")) {   //No I18N
                    ticketImpact = val;
                } else if (nam.equals("ticketSite")) {   //No I18N
                    // The configuration key is "ticketSite", but getProperties writes this value
                    // back under "siteName".
                    siteName = val;
                } else if (nam.equals("subject")) {   //No I18N
                    subject = val;
                } else if (nam.equals("message")) {   //No I18N
                    message = val;
                } else if (nam.equals("ticketCloseNotes")) {
                    message = val;
                } else if (nam.equalsIgnoreCase("productName")) {
                    productName = val;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException("Exception occured while trying to set Properties in Log a Ticket Class", ex);      //No I18N
        }
    }

    /**
     * Exports only the ticket fields and productName; subject and message are not included, and
     * runAction adds them as "title" and "ticketDescription".
     */
    public Properties getProperties() {
        Properties p = new Properties();
        try {
            p.put("ticketCategory", ticketCategory);    //No I18N
            p.put("ticketPriority", ticketPriority);    //No I18N
            p.put("ticketSubCategory", ticketSubCategory);    //No I18N
            p.put("ticketItem", ticketItem);    //No I18N
            p.put("ticketGroup", ticketGroup);    //No I18N
            p.put("ticketTechnician", ticketTechnician);  //No I18N
            p.put("productName", productName);
            p.put("ticketUrgency", ticketUrgency);
            p.put("ticketImpact", ticketImpact);
            p.put("siteName", siteName);
            p.put("productName", productName);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return p;
    }

    public Alert runAction(Alert alert) {

        LogUser notificationLogs = LogMgr.getLogUser("NOTIFLOGS");
        try {
            // The alert properties supply the substitution values for subject and message, plus
            // the severity, entity, creation time and source.
            Properties prop = alert.getProperties();
            OpmVariables opmVar = new OpmVariables(prop);
            String subj = opmVar.replaceOpmVariables(subject);
            String msg = opmVar.replaceOpmVariables(message);
            String sev = prop.getProperty("stringseverity");
            // Starts from the exported ticket fields and layers the alert values on top. A missing
            // entity, createTime or source makes put throw a NullPointerException, which the
            // generic catch records.
            Properties postProps = getProperties();
            String entity = prop.getProperty("entity"); // No I18N 
            postProps.put("entity", entity); // No I18N 
            String time = prop.getProperty("createTime"); // No I18N 
            String source = prop.getProperty("source"); // No I18N 
            postProps.put("createTime", time); // No I18N 
            postProps.put("title", subj); // No I18N 
            postProps.put("ticketDescription", msg); // No I18N 
            postProps.put("source", source); // No I18N 
            // The match is exact, although setProperties accepts the productName key in any case;
            // other values build postProps but queue nothing.
            if (productName.equals("OnDemand")) { // No I18N 
                // Looked up from the entity and creation time and passed along as "woId"; the
                // lookup runs only for "OnDemand".
                String woID = SDPODTPIHandler.getInstance().getWOID(entity, time);
                Map<String, Object> details = new HashMap();
                details.put("severity", sev);
                details.put("properties", postProps);
                details.put("woId", woID);
                // Marks this as a real alert-driven request, not a test.
                details.put("isTest", false);
                TPIRequestQueueTask task = new TPIRequestQueueTask(details, Integration.SDPCloud);
                TPIQueueHandler.getInstance().addTaskInQueue(task);
            }
        } catch (IllegalStateException illegalStateException) {
            String errorMessage = "";
            // The queue-full case is detected only by its message text; a null message falls to
            // the unknown-error reason.
            if (illegalStateException.getMessage() != null && illegalStateException.getMessage().contains("Queue full")) {
                String errMessage = "Exception occurred while adding task to the queue for the entity  :  " + alert.getEntity() +" - " + "Queue limit exceeded.";
                notificationLogs.log(errMessage, 1);
                errorMessage = NmsUtil.GetString("webclient.availreport.seroesmames.downreason") + ": " + NmsUtil.GetString("webclient.queuelimit");
            } else {
                errorMessage = NmsUtil.GetString("webclient.availreport.seroesmames.downreason") + ": " + NmsUtil.GetString("webclient.general.unknownerror") + "," + illegalStateException.getMessage();
            }
            illegalStateException.printStackTrace();
            addErrorLog(alert, errorMessage);
        } catch (Exception e) {
            String errorMsg = "Exception occurred while executing SDPOD Action" + " :: Error Message " + e.getMessage();
            e.printStackTrace();
            // Logged at level 3 here, while the queue-full path logs at level 1.
            notificationLogs.log(errorMsg, 3);
            alert.setNotes(errorMsg);
            addErrorLog(alert, errorMsg);
        }
        // The alert is returned on every path, including after errors.
        return alert;
    }
}
