/*
 * Turns an alert into a chat notification request that is queued for sending elsewhere.
 * setProperties copies the profile configuration into fields. runAction substitutes alert
 * variables into the subject and message, builds a detail map, and queues a TPIRequestQueueTask
 * for Integration.Slack when productName is "SLACK" or for Integration.MSTeams when it is
 * "MSTeams"; any other product name queues nothing. A full queue and other failures are recorded
 * on the alert through addErrorLog.
 */
package com.adventnet.me.opmanager.server.eventdb;

import com.adventnet.management.log.LogMgr;
import com.adventnet.management.log.LogUser;
import com.adventnet.me.opmanager.service.tpiservice.constants.Integration;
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

public class ChatFilter extends FilterAction {

    /**
     * Subject, message, channel and receiver type default to empty strings; the reference IDs and
     * productName stay null until setProperties supplies them.
     */
    private String message = "";
    private String subject = "";
    private String channel = "";
    private String receivertype = "";        //No I18N
    private String teamRefID;
    private String channelRefID;
    private String productName;

    public ChatFilter() {
        super();
    }

    /**
     * Sets profileID from the caller before running, so this value overrides any profileID given
     * to setProperties.
     */
    public void actionTrigger(Alert alert, String profileID) throws Exception {
        this.profileID = profileID;
        runAction(alert);
    }

    /**
     * Unknown keys are ignored and keys that are absent leave the current field values unchanged.
     * "message", "subject", "receiverid" and "receivertype" match in any case, while the other
     * keys must match exactly. "type" fills the inherited name field and "name" fills profileName.
     */
    public void setProperties(Properties p) {
        Enumeration e = p.propertyNames();
        while (e.hasMoreElements()) {
            String nam = (String) e.nextElement();
            String val = (String) p.get(nam);
            if (nam.equals("type")) {
                name = val;
            } else if (nam.equals("name")) {
                profileName = val;
            } else if (nam.equalsIgnoreCase("message")) {
                message = val;
            } else if (nam.equalsIgnoreCase("subject")) {
                subject = val;
            } else if (nam.equalsIgnoreCase("receiverid")) {
                channel = val;
            } else if (nam.equalsIgnoreCase("receivertype")) {
                receivertype = val;
            } else if (nam.equals("teamReferenceID")) {
                teamRefID = val;
            } else if (nam.equals("channelReferenceID")) {
                channelRefID = val;
            } else if (nam.equals("productName")) {
                productName = val;
            } else if (nam.equals("profileID")) {
                profileID = val;
            }
        }
    }

    /**
     * Runs the configured chat action for one alert and returns null on every path; failures are
     * reported through addErrorLog, not thrown.
     */
    public Alert runAction(Alert alert) {

        String errMsg = "";
        String entity = "";
        LogUser notificationLogs = LogMgr.getLogUser("NOTIFLOGS");
        try {
            // Reset at the start of each run so the inherited error flag reflects only this run.
            isErrorLogged = false;
            Properties alertProps = alert.getProperties();
            // A null productName skips both branches, so nothing is queued and nothing is logged.
            if (productName != null && productName.equals("SLACK")) {
                String color = "";
                int severity = alert.getSeverity();
                // Maps severities 1 to 7 to fixed color strings, with 6 and 7 sharing one; any
                // other severity leaves the color empty.
                switch (severity) {
                    case 1:
                        color = "#fa5b5a";//No I18N                                        
                        break;
                    case 2:
                        color = "#faad5a";//No I18N                                        
                        break;
                    case 3:
                        color = "#e8de65";//No I18N                                        
                        break;
                    case 4:
                        color = "#ac4cab";//No I18N                                        
                        break;
                    case 5:
                        color = "#46bb7d";//No I18N                                        
                        break;
                    case 6:
                        color = "#7f7f7f";//No I18N                                        
                        break;
                    case 7:
                        color = "#7f7f7f";//No I18N                                        
                        break;
                    default:
                        break;
                }
                OpmVariables opmVar = new OpmVariables(alertProps);
                String subj = opmVar.replaceOpmVariables(subject);
                String msg = opmVar.replaceOpmVariables(message);
                // Captured before queueing so the queue-full message can name the entity; if a
                // step before this line throws, the message shows an empty entity.
                entity = (String) alertProps.get("entity");
                Map<String, Object> detailsMap = new HashMap();
                detailsMap.put("subject", subj); //No I18N
                detailsMap.put("message", msg); //No I18N
                detailsMap.put("entity", entity); //No I18N
                detailsMap.put("channel", channel); //No I18N
                detailsMap.put("color", color);
                detailsMap.put("receiverType", receivertype); //No I18N
                // Only enqueues the map; the send itself happens later from TPIQueueHandler's
                // queue.
                TPIRequestQueueTask task = new TPIRequestQueueTask(detailsMap, Integration.Slack);
                TPIQueueHandler.getInstance().addTaskInQueue(task);
            } else if (productName != null && productName.equals("MSTeams")) {
                OpmVariables variables = new OpmVariables(alertProps);
                Map<String, Object> detailsMap = new HashMap();            //No I18N
                // Properties is a Hashtable and rejects null values, so a null teamRefID,
                // channelRefID or profileID, or a missing alert property, makes put throw a
                // NullPointerException that the generic catch records.
                Properties props = new Properties();

                props.put("subject", variables.replaceOpmVariables(subject));    //No I18N
                props.put("message", variables.replaceOpmVariables(message));    //No I18N
                props.put("profileID", profileID);   //No I18N
                props.put("entity",alertProps.getProperty("entity"));   //No I18N
                // The alarm ID comes from the alert's "id" property and the creation time from
                // "createTime".
                props.put("alarmID", alertProps.getProperty("id"));   //No I18N
                props.put("createdTime", alertProps.getProperty("createTime")); //No I18N
                props.put("teamReferenceID", teamRefID); //No I18N
                props.put("channelReferenceID", channelRefID); //No I18N
                detailsMap.put("properties", props); //No I18N
                TPIRequestQueueTask task = new TPIRequestQueueTask(detailsMap, Integration.MSTeams);
                TPIQueueHandler.getInstance().addTaskInQueue(task);
            }
        } catch (IllegalStateException illegalStateException) {
            String errorMessage = "";
            if (illegalStateException.getMessage() != null && illegalStateException.getMessage().contains("Queue full")) {
                errMsg = "Exception occurred while adding task to the queue for the entity  :  " + entity +" - " + "Queue limit exceeded.";
                // Only the queue-full case is written to NOTIFLOGS; the other
                // IllegalStateException case is only printed and added to the error log.
                notificationLogs.log(errMsg, 1);
                errorMessage = NmsUtil.GetString("webclient.availreport.seroesmames.downreason") + ": " + NmsUtil.GetString("webclient.queuelimit");
            } else {
                errorMessage = NmsUtil.GetString("webclient.availreport.seroesmames.downreason") + ": " + NmsUtil.GetString("webclient.general.unknownerror") + "," + illegalStateException.getMessage();
            }
            illegalStateException.printStackTrace();
            addErrorLog(alert, errorMessage);
        } catch (Exception e) {
            errMsg = "Exception occurred while executing chat action" + " :: Error Message " + e.getMessage() + " Entity :" + entity;
            e.printStackTrace();
            notificationLogs.log(errMsg, 1);
            alert.setNotes(errMsg);
            addErrorLog(alert, errMsg);
        }
        return null;
    }

}
