/*
 * Turns an alert into a queued webhook request. The profile ID set before the call picks a stored
 * webhook, and alert variables are substituted into its URL and into every property value. The
 * result is handed to a shared request queue for sending later. No failure is thrown to the
 * caller: each one is logged and recorded in the alert's error log, and the TPI and generic
 * failures are also written into the alert notes.
 */
package com.adventnet.me.opmanager.server.eventdb;

import com.adventnet.management.log.LogMgr;
import com.adventnet.management.log.LogUser;
import com.adventnet.me.opmanager.service.tpiservice.constants.Integration;
import com.adventnet.me.opmanager.service.tpiservice.exception.TPIException;
import com.adventnet.me.opmanager.service.tpiservice.model.webhook.Webhook;
import com.adventnet.me.opmanager.service.tpiservice.model.webhook.WebhookProps;
import com.adventnet.me.opmanager.service.tpiservice.opmimplementation.dao.WebhookDao;
import com.adventnet.me.opmanager.service.tpiservice.queue.TPIQueueHandler;
import com.adventnet.me.opmanager.service.tpiservice.queue.TPIRequestQueueTask;
import com.adventnet.nms.alertdb.Alert;
import com.adventnet.nms.eventdb.FilterAction;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.server.util.OpmVariables;

import java.util.HashMap;
import java.util.Map;

public class WebhookAction extends FilterAction {

    public void actionTrigger(Alert alert, String profileID) {
        // runAction reads this inherited field, so it must be set before the call; a non-numeric
        // value fails in Long.valueOf and ends up in the generic catch.
        this.profileID = profileID;
        runAction(alert);
    }

    @Override
    public Alert runAction(Alert alert) {
        LogUser notificationLogs = LogMgr.getLogUser("NOTIFLOGS");
        try {
            // Reset at the start of every run, before any error can be recorded for this alert.
            isErrorLogged = false;
            OpmVariables opmVar = new OpmVariables(alert.getProperties());
            Long id = Long.valueOf(profileID);
            // Two lookups: the profile ID resolves to a webhook ID, which then loads the full
            // webhook definition.
            Long webhookId = WebhookDao.getInstance().getWebhookID(id);
            Webhook webhook = WebhookDao.getInstance().getWebhookData(webhookId);

            // Variables are taken from the alert's properties, so the URL sent carries this
            // alert's values.
            String replacedURL = opmVar.replaceOpmVariables(webhook.getUrl());
            webhook.setUrl(replacedURL);

            for( WebhookProps prop : webhook.getWebhookProps() ){
                String replaceMessage = opmVar.replaceOpmVariables(prop.getValue());
                prop.setValue(replaceMessage);
            }
            
            // The task carries only this map, with the prepared webhook under the "webhook" key.
            Map<String, Object> details = new HashMap<>();
            details.put("webhook", webhook);

            TPIRequestQueueTask task = new TPIRequestQueueTask(details, Integration.Webhook);
            // This only enqueues the task. A bounded queue that is full shows up as an
            // IllegalStateException, which is handled below.
            TPIQueueHandler.getInstance().addTaskInQueue(task);

        } catch(IllegalStateException illegalStateException) {
            String errorMessage = "";
            // The message can be null, so it is checked before matching the "Queue full" text that
            // marks a full queue.
            if ((illegalStateException.getMessage() != null) && (illegalStateException.getMessage().contains("Queue full"))) {
                String errMsg = "Exception occurred while adding task to the queue for the entity  :  " + alert.getEntity() + " - Queue limit exceeded.";
                notificationLogs.log(errMsg, 1);
                errorMessage = NmsUtil.GetString("webclient.availreport.seroesmames.downreason") + ": " + NmsUtil.GetString("webclient.queuelimit");
            }
            else {
                errorMessage = NmsUtil.GetString("webclient.availreport.seroesmames.downreason") + ": " + NmsUtil.GetString("webclient.general.unknownerror") + "," + illegalStateException.getMessage();
            }
            illegalStateException.printStackTrace();
            addErrorLog(alert, errorMessage);
        } catch(TPIException te){
            String errorMsg = " Exception occurred while executing webhook action :: Error Message : " + te.getMessage();
            // The error identifier is appended only when present, e.g. " - " followed by the
            // identifier.
            if (te.getErrorIdentifier() != null) {
                errorMsg += " - " + te.getErrorIdentifier();
            }
            notificationLogs.log("Exception occurred while executing webhook action :: " + te.getErrorCode() + " Error Message " + te.getMessage(), 1);
            alert.setNotes(errorMsg);
            addErrorLog(alert, errorMsg);
        }catch (Exception e) {
            notificationLogs.log(NmsUtil.GetString("Exception occurred while executing Webhook Action : ") + e.getMessage(), 1);
            alert.setNotes(e.getMessage());
            addErrorLog(alert, e);
            e.printStackTrace();
        }
        // The alert is returned whether or not queuing succeeded, with its notes possibly replaced
        // by the error text.
        return alert;
    }

}
