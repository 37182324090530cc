/*
 * Delivers self-monitoring alerts asynchronously: notify puts each alert on an unbounded queue,
 * and one worker thread, started by the private constructor, takes them in order. Codes starting
 * with FOS_SM_ go to failover handling, which pushes an instant notification, may email the
 * configured addresses, and can restart the service. SM_THRESHOLD_DOWN and SM_THRESHOLD_CLEAR
 * codes are mapped to a monitor name, whose SMConfiguration receives the alert severity before
 * notification and email. One SendEmail instance is used for every mail, and all mail is sent from
 * the worker thread. Its properties are set in layers: defaults at construction, then a subject,
 * then from and to addresses, before each runAction.
 */
package com.adventnet.me.opmanager.server.sm;

import com.adventnet.management.log.LogMgr;
import com.adventnet.management.log.LogUser;
import com.adventnet.me.itom.framework.fos.ITOMFosUtil;
import com.adventnet.me.opmanager.server.SystemPerformanceDetails;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.admin.ShutDownServer;
import com.adventnet.nms.alertdb.Alert;
import com.adventnet.nms.eventdb.SendEmail;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.util.NmsUtil;

import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;

public class SMEventNotifier {

	/**
	 * Unbounded, so put in notify does not wait for capacity.
	 */
	private LinkedBlockingQueue<Alert> queue;
	private static SMEventNotifier singleton;
	private SendEmail sendEmail;
	private ITOMFosUtil fosUtil;
	
	private static LogUser fosLogger = LogMgr.getLogUser("FOSLOGS");

	private SMEventNotifier(){
		queue = new LinkedBlockingQueue<>();
		sendEmail = new SendEmail();
		setDefaultEmailProps();
		fosUtil = ITOMFosUtil.getInstance();
		// getInstance constructs this class only once, so only one worker thread is started.
		new Thread(new SMNotifierRunnable()).start();
	}

	/**
	 * The lock rechecks the field, so concurrent first calls construct a single instance.
	 */
	public static SMEventNotifier getInstance(){
		if(singleton == null){
			synchronized(SMEventNotifier.class){
				singleton = (singleton == null ? new SMEventNotifier() : singleton);
			}
		}

		return singleton;
	}

	/**
	 * If put fails, for example on interrupt, the exception is logged and the alert is dropped.
	 */
	public void notify(Alert alert){
		try{
			queue.put(alert);
		}
		catch(Exception ex){
			OpManagerLogger.DAIO_ERR.logException(ex,3);
		}
	}

	private class SMNotifierRunnable implements Runnable{

		public void run(){
			// Runs for the life of the process; an exception on one alert is logged by the catch
			// below, and the loop moves to the next alert.
			while(true){
				try{
					Alert alt = queue.take();
					Properties alarmProps = alt.getProperties();
					// A missing ALARMCODE throws here, and that alert is skipped through the
					// catch.
					String alarmCode = alarmProps.get("ALARMCODE").toString();

					String monitorName = null;
					boolean isCriticalAlarm = false;
					
					if(alarmCode.startsWith("FOS_SM_")){
						fosSelfMonitoringAlertHandling(alt);
						continue;
					}
					else if(alarmCode.startsWith("SM_THRESHOLD_DOWN")){
						// Any code with this prefix maps to DataArchiving; other codes take the
						// rest of the code, so "SM_THRESHOLD_DOWN_JavaCpuUtilization" gives
						// "JavaCpuUtilization".
						if(alarmCode.startsWith("SM_THRESHOLD_DOWN_DataArchiving")){
							monitorName = "DataArchiving";
						}
						else{
							monitorName = alarmCode.substring(("SM_THRESHOLD_DOWN_").length());
						}
						// Only DOWN codes count as critical, and that decides whether an email is
						// sent below.
						isCriticalAlarm = true;
					}else if(alarmCode.startsWith("SM_THRESHOLD_CLEAR")){
						if(alarmCode.startsWith("SM_THRESHOLD_CLEAR_DataArchiving")){
							monitorName = "DataArchiving";
						}
						else{
							monitorName = alarmCode.substring(("SM_THRESHOLD_CLEAR_").length());
						}
					}

					if(monitorName == null){
						OpManagerLogger.DAIO_ERR.log("SelfMonitoring: Alarm code not recognized by the event notifier "+alarmCode, 3);
						continue;
					}

					SystemPerformanceDetails spDetails = SystemPerformanceDetails.getInstance();
					SMConfiguration sm = spDetails.getConfiguration(monitorName);

					if(sm == null){
						OpManagerLogger.DAIO_ERR.log("SelfMonitoring: Configuration not found for the alarm code "+alarmCode, 3);
						continue;
					}
					
					// An alert severity of -1 is stored as clear.
					int severity = (alt.getSeverity() == -1 ? SeverityInfo.getInstance().getClear() : alt.getSeverity());
					sm.setSeverity(severity);
					
					if(sm.isEnabled()){
						if(sm.isNotificationEnabled()){
							spDetails.notify(alt, sm);
						}
						if(sm.isSendEmailEnabled()){
							// The $stringseverity token is kept literally in the subject, in the
							// same token form as the default message body.
							String subject = "SelfMonitoring - "+SelfMonitoringUtil.getInstance().getProductName()+" "+monitorName+" - $stringseverity";
							Properties props = new Properties();
							props.setProperty("subject", subject);
							// When email is enabled, critical alarms are always mailed, while
							// clear alarms are mailed only for BCPLogFull.
							if(isCriticalAlarm){
								sendEmail.setProperties(props);
								sendEmail(alt,alarmCode);
							//BCPLogFull sends email only when severity gets cleared
							}else if(monitorName.equals("BCPLogFull") && severity == SeverityInfo.getInstance().getClear()){
								sendEmail.setProperties(props);
								sendEmail(alt,alarmCode);
							}
						}
					}
					else{
						OpManagerLogger.DAIO_ERR.log("SelfMonitoring: Monitoring not enabled for "+monitorName, 3);
					}
				}
				catch(Exception ex){
					OpManagerLogger.DAIO_ERR.logException(ex,3);
				}
			}
		}
	}

	private void fosSelfMonitoringAlertHandling(Alert alt) {
		// FOS alerts with severity -1 are ignored completely: no notification, email or restart.
		if(alt.getSeverity() == -1){
			return;
		}
		Properties alarmProps = alt.getProperties();
		String alarmCode = alarmProps.get("ALARMCODE").toString();
		// The monitor name is the text after the last underscore, so "FOS_SM_SharedFolderAccess"
		// gives "SharedFolderAccess".
		String monitorName = alarmCode.substring(alarmCode.lastIndexOf("_")+1);
		String message = alt.getMessage();
		// The notification gets the unescaped message; the escaped text is written back into the
		// alert before the email is sent.
		fosUtil.pushInstantNotification(monitorName, alt.getSeverity(), message);
		message = message.replace("\\", "\\\\"); // escape backslashes before the message is used in the email
		alt.setMessage(message);
		// The property defaults to "false", so emails are sent unless it is set; they go to the
		// FOS notification addresses.
		boolean skipNotification = Boolean.valueOf(fosUtil.getFosParams().getProperty("SKIP_EMAIL_NOTIFICATION", "false"));

		if(!skipNotification){
			String subject = SelfMonitoringUtil.getInstance().getProductName() + " | "+NmsUtil.GetString("webclient.fos.failover.service")+" | "+NmsUtil.GetString(SeverityInfo.getInstance().getName(alt.getSeverity()));
			Properties props = new Properties();
			props.setProperty("subject", subject);
			sendEmail.setProperties(props);
			sendEmail(alt,monitorName,fosUtil.getNotificationEmailIds());
		}

		// startsWith also matches longer names; at severity 1 the service is restarted after the
		// email step.
		if(monitorName.startsWith("SharedFolderAccess")&& alt.getSeverity() == 1){
			fosLogger.log("Product will go to maintenance mode" , 1);
			fosLogger.log("Restarting service" , 1);
			ShutDownServer.restartService();
		}
	}

	/**
	 * With no active mail properties the mail is skipped. A null recipient falls back to the
	 * "emailid" property.
	 */
	private void sendEmail(Alert alt, String alarmCode,String toEmailID) {
		try{
			Properties activeMailProps = OpManagerUtil.getInstance().getActiveMailProps();
			if(activeMailProps.size() == 0){
				OpManagerLogger.DAIO_ERR.log("Primary Mail server & Secondary Mail server not configured. Hence skipping sending mail - "+alarmCode,4);
				return;
			}

			String fromEmailID = activeMailProps.getProperty("fromemailid");
			toEmailID = (toEmailID != null) ? toEmailID : activeMailProps.getProperty("emailid");
			setEmailIds(sendEmail,fromEmailID,toEmailID);

			sendEmail.runAction(alt);
		}
		catch(Exception ex){
			OpManagerLogger.DAIO_ERR.logException(ex,3);
		}
	}

	private void sendEmail(Alert alt, String alarmCode) {
		sendEmail(alt, alarmCode, null);
	}

	private void setDefaultEmailProps(){
		// Called once from the constructor; the body uses $-tokens such as $message and
		// $strModTime for each alert.
		String message = NmsUtil.GetString("webclient.admin.syslogrules.eventmessage")+" $message\n" +
		NmsUtil.GetString("webclient.report.status.message.cateory")+" $category\n" +
		NmsUtil.GetString("webclient.mail.error.condition")+" $stringseverity\n" +
		NmsUtil.GetString("Generated At")+": $strModTime";

		Properties props = new Properties();
		props.setProperty("message", message);
		props.setProperty("MAILFORMAT", "BOTH");
		sendEmail.setProperties(props);
	}
	
	/**
	 * Sets the sender and recipient on the shared SendEmail just before runAction.
	 */
	private void setEmailIds(SendEmail sendEmail,String fromEmailID,String toEmailID){
		Properties props = new Properties();
		props.setProperty("fromAddress", fromEmailID);
		props.setProperty("toAddress", toEmailID);
		sendEmail.setProperties(props);
	}
}
