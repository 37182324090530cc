/*
 * Decides whether one recurring or delayed notification trigger should fire for its alert and, if
 * so, runs the notification profile's filter action. Each call takes an RLock entry keyed by the
 * trigger's entity, loads the alert, and notifies either through the status-poll check
 * (device-down alarm codes) or through the trigger's severity list (all other codes). After
 * dispatch, runAction writes the sent log and the success log under a static fair lock shared by
 * all instances. The returned RecurringObject carries the reschedule flag for the caller. The flag
 * is cleared, and the trigger is removed from the runnable set, when the alert is gone or the
 * trigger interval is zero.
 */
package com.me.opmanager.server.recurring;

import com.adventnet.management.log.LogMgr;
import com.adventnet.management.log.LogUser;
import com.adventnet.me.opmanager.server.NotificationFilter;
import com.adventnet.me.opmanager.server.eventdb.WebhookAction;
import com.adventnet.me.opmanager.server.sms.SMSUtility;
import com.adventnet.me.opmanager.server.util.CriteriaUtil;
import com.adventnet.me.opmanager.server.util.LogVariables;
import com.adventnet.me.opmanager.server.util.NotificationSentLogs;
import com.adventnet.me.opmanager.server.util.PersistLogs;
import com.adventnet.nms.alertdb.Alert;
import com.adventnet.nms.alertdb.AlertAPI;
import com.adventnet.nms.eventdb.FilterAction;
import com.adventnet.nms.eventdb.SendEmail;
import com.adventnet.nms.eventdb.SendSMS;
import com.adventnet.nms.util.NmsUtil;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.locks.ReentrantLock;

public class RecurringTriggerAction implements Callable<RecurringObject> {

    /**
     * Trigger settings read throughout; its reschedule flag is the result handed back from call().
     */
    private final RecurringObject ro;
    private final AlertAPI alertAPI;
    /**
     * Fair lock shared by every instance, so the NotificationSentLogs and PersistLogs writes in
     * runAction happen one thread at a time.
     */
    private static final ReentrantLock LOCKER = new ReentrantLock(true);
    /**
     * Shared by every instance; triggerAction takes an entry keyed by the alert entity string and
     * releases it last in its finally block.
     */
    private static final RLock<String> RLOCK = new RLock<>();
    private LogUser notificationLogs = LogMgr.getLogUser("NOTIFLOGS");

    protected RecurringTriggerAction(RecurringObject ro) {
        this.ro=ro;
        this.alertAPI = (AlertAPI) NmsUtil.getAPI("AlertAPI");
    }

    @Override
        public RecurringObject call() {
            return this.triggerAction();
        }

    /**
     * Reschedule becomes true only when an alert exists and its severity is not 5, and the finally
     * block can still force it to false. Exceptions are printed and never thrown, so ro is always
     * returned.
     */
    private RecurringObject triggerAction() {
        Alert alert = null;
        RLock.LockEntry lockEntry = null;
        try {
            // The entity lock is taken before the alert is read, and the finally block releases it
            // even when getAlert or the action fails.
            lockEntry = RLOCK.lock(ro.getEntity());
            alert = this.alertAPI.getAlert(ro.getEntity());
            if (alert != null && alert.getSeverity() != 5) {
                List<String> severityList = ro.getSeverityList();
                String alarmcode = alert.getProperties().getProperty("ALARMCODE");
                Long profileId = ro.getProfileId();
                // Set before the notify decision, so a recurring trigger keeps its schedule even
                // in rounds where nothing is sent.
                ro.setReschedule(true);

                /**
                 * Device down alarms (ONE POLL, THREE POLL, DEVICE DOWN) are notified only when the
                 * status poll criteria of the trigger is met; other alarms are notified by severity.
                 */
                boolean isDeviceDownAlarm = alarmcode.matches("ONE POLL|THREE POLL|DEVICE DOWN");
                // For device-down codes only the status-poll check decides and the severity list
                // is ignored. For example, a "THREE POLL" alarm is not sent, even if its severity
                // is listed, unless checkStatusPollAndNotify returns true.
                boolean isStutusPollCriteriaWithPoll = (isDeviceDownAlarm) ? CriteriaUtil.getInstance().checkStatusPollAndNotify(alarmcode, ro.getStatusPoll()) : false;
                // For other codes an empty severity list never notifies. A severity-2 alert with a
                // list of ["1","2"] matches through the string form "2".
                if (isStutusPollCriteriaWithPoll || ((!isDeviceDownAlarm) && severityList.size() > 0 && severityList.contains(String.valueOf(alert.getSeverity())))) {
                    // When the trigger has the acknowledge option, sending happens only while the
                    // alert's "who" property equals "Unacknowledge".
                    if (ro.getAcknowledge() && !(alert.getProperties().getProperty("who").equals("Unacknowledge"))) {
                        //Alert Acknowledged, do not send notifications.
                    } else {
                        // The filter action is looked up by the profile id in string form.
                        runAction(alert, NotificationFilter.getInstance().getFilterAction(String.valueOf(profileId)), profileId);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (alert != null) {
                try {
                    this.alertAPI.unlock(alert);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            // An interval of zero marks a one-shot delay trigger (runAction labels it "Delay"), so
            // it is dropped after one run. A missing alert ends the trigger as well.
            if (alert == null || ro.getTriggerInterval() == 0) {
                RecurringDBUtil.getInstance().removeFromRunnable(ro.getTriggerId());
                ro.setReschedule(false);
            }
            RLOCK.unLock(lockEntry);
        }
        return ro;

    }

    /**Common method to use run the Action to execute for a particular trigger.
     * Also Set the properties for the specified trigger type of current action
     * and specific methods related to specific FilterActions is also called here
     */
    private void runAction(Alert alert,FilterAction action, long profileId) {
        try {
            String notifType = "Recurring";
            // A zero trigger interval gives the "Delay" label, any other value "Recurring". Both
            // intervals are passed along with the label.
            if(ro.getTriggerInterval() == 0) {
                notifType = "Delay";
            }
            action.setTriggerType(notifType, ro.getTriggerInterval(), ro.getDelayInterval());
            notificationLogs.log("Sending " + notifType + " Notification for " + alert.getSource() + ":: profileId ::  " + profileId + " Entity: " + alert.getEntity() + " triggerID ::" + ro.getTriggerId(), 1);
            if (action instanceof SendSMS) {
                // The gateway type name comes from the action's gatewayTypeId property. If parsing
                // fails, the outer catch skips the send and both logs.
                String gatewayTypeName = SMSUtility.getInstance().getGatewayTypeName(Integer.parseInt(action.getProperties().getProperty("gatewayTypeId")));
                notificationLogs.log("Sending Recurring SMS Notification for "+ alert.getSource()+":: profileId ::   "+ profileId+" :: gatewayTypeName ::  "+gatewayTypeName,4);
                ((SendSMS)action).runAction(alert, gatewayTypeName, String.valueOf(profileId));
            } else if (action instanceof SendEmail && "true".equals(System.getProperty("mailserver.retry.once"))) {
                ((SendEmail)action).setRetryMailConnection(true);
                // The email retry flag is set only when the system property is exactly "true";
                // otherwise email goes through the plain runAction branch.
                action.runAction(alert);
            } else if ( action instanceof WebhookAction ) {
                // Webhook failures are caught here, so the sent log and the success log below
                // still run.
                try {
                    WebhookAction webhookAction = (WebhookAction)action;
                    webhookAction.actionTrigger(alert, String.valueOf(profileId));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else {
                action.runAction(alert);
            }
            try {
                // The lock is taken inside the try so the finally always pairs it with unlock.
                LOCKER.lock();
                // Only one-shot delay notifications are recorded in NotificationSentLogs;
                // recurring ones are not.
                if(notifType.equals("Delay")){
                    NotificationSentLogs.getInstance().addNotifSentLog(profileId, alert);
                }
                // The success entry is persisted only when the action has not flagged an error.
                if(!action.isErrorLogged){
                    new PersistLogs().addNotificationLog(alert.getSource(),
                    profileId,LogVariables.getInstance().info,NmsUtil.GetString("webclient.admin.qcw.notif.type")+": "+NmsUtil.GetString(action.name)+"-"+NmsUtil.GetString(notifType)+" ,"+NmsUtil.GetString("webclient.fault.alarm.severity")+": "+NmsUtil.GetString("widget.status.success")+" "+NmsUtil.GetString("webclient.admin.syslogrules.eventmessage")+" "+alert.getMessage(),alert.getEntity());
                }
            }
            finally {
                LOCKER.unlock();
            }
        } catch (Exception ex) {
            // Any failure before the logging block leaves no sent or success log for this round.
            ex.printStackTrace();
        }
    }

}
