/*
 * Worker thread that checks queued alerts against notification profiles. sendNotification queues
 * an alert with its alarm code and a vector of profile Properties. run takes entries in order,
 * polling every 50 ms when idle, and calls checkAndNotify for each profile. checkAndNotify loads
 * the profile's criteria data for the alert's source and decides whether to act from severity
 * rows, an earlier down alert, the alarm code and any time window. Accepted cases go to
 * NotificationHandler. testNotify runs one FilterAction directly on an alert, without the queue or
 * the criteria checks.
 */
package com.adventnet.me.opmanager.server;

import com.adventnet.me.itom.framework.concurrent.ITOMThread;
import com.adventnet.me.opmanager.server.eventdb.SendSysLog;
import com.adventnet.me.opmanager.server.eventdb.SendTrap;
import com.adventnet.me.opmanager.server.eventdb.servicedesk.LogaTicket;
import com.adventnet.me.opmanager.server.util.CriteriaDBUtil;
import com.adventnet.me.opmanager.server.util.NotificationHandler;
import com.adventnet.me.opmanager.server.util.NotificationSentLogs;
import com.adventnet.nms.alertdb.Alert;
import com.adventnet.nms.eventdb.FilterAction;
import com.adventnet.nms.eventdb.FilterCommand;
import com.adventnet.nms.eventdb.SendEmail;
import com.adventnet.nms.eventdb.SendSMS;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

public class NotificationThread extends ITOMThread 
{

	/**
	 * Queue of NotificationObject entries, appended by sendNotification and consumed from index 0
	 * by run.
	 */
	Vector profiles = new Vector();
	/**
	 * Alarm code, profile vector and alert of the current entry. checkAndNotify reads ac and alert
	 * from these fields rather than from parameters, so run must set them before calling it.
	 */
	String ac = null;
	Vector profile = null; 
	Alert alert = null;

	private String ONE_POLL = "ONE POLL";
	private String THREE_POLL = "THREE POLL";
	private String DEVICE_DOWN = "DEVICE DOWN";

	private CriteriaDBUtil dbUtil = CriteriaDBUtil.getInstance();
	private NotificationHandler handler = NotificationHandler.getInstance();

	public NotificationThread() 
	{
		// Registers applicable products through the ITOMThread base, adding one more for the RMM
		// edition. It also calls NotificationSentLogs.getInstance once during construction.
		addApplicableProduct(Integer.valueOf(1), Integer.valueOf(6), Integer.valueOf(4));
		if(NmsUtil.isRMMEdition)
		{
			addApplicableProduct(Integer.valueOf(7),"11");
		}
		NotificationSentLogs.getInstance();
	}

	public void sendNotification( Vector profileNameVec, String alarmCode, Alert alert) 
	{
		NotificationObject obj = new NotificationObject();
		obj.setAlert(alert);
		obj.setAlarmCode(alarmCode);
		obj.setProfileName(profileNameVec);

		profiles.addElement(obj);
	}

	class NotificationObject{
		Vector profileName = null;
		String ac = null;
		Alert alert = null;
		public void setAlert(Alert alert){
			this.alert = alert;
		}
		public void setAlarmCode(String alarmCode){
			this.ac = alarmCode;
		}
		public void setProfileName(Vector profileName){
			this.profileName = profileName;
		}
		public Alert getAlert(){return alert;}
		public String getAlarmCode(){return ac;}
		public Vector getProfileName(){return profileName;}
	}

	@Override
	public void run() {
		while (true) 
		{
			try 
			{
				if(!profiles.isEmpty())
				{
					NotificationObject obj = (NotificationObject) profiles.elementAt(0);
					ac = obj.getAlarmCode();
					profile = obj.getProfileName();
					alert = obj.getAlert();

					profiles.remove(0);
					// A null or empty profile vector drops the entry without notifying anyone.
					if(profile == null || profile.isEmpty()){
						continue;
					}
					Enumeration enProf = profile.elements();

					while(enProf.hasMoreElements()){
						// Each element must be a Properties. Any other type throws
						// ClassCastException, which the catch in run prints, and the remaining
						// profiles of that entry are skipped.
						checkAndNotify((Properties)enProf.nextElement());
					}
				}
				else{
					try{Thread.sleep(50);}catch(Exception e){}
				}
			} 
			catch (Exception ex) 
			{
				ex.printStackTrace();
			}
		}
	}

	private void checkAndNotify(Properties profile) {

		try {
			// A missing or non-numeric criteriaId throws here; the catch below then skips only
			// this profile.
			Long criteriaID = Long.valueOf(profile.getProperty("criteriaId"));

			String profileID = profile.getProperty("profileId");

			DataObject dataObj = dbUtil.getCriteriaDataObject(criteriaID, alert.getSource());

			boolean canNotify = false;
			
			// check if Severity criteria configured 
			int rowCount = dataObj.size("NotificationSeverity");
			
			// A size of 0 or -1 means no severity rows are configured, so every severity
			// qualifies.
			if(rowCount == 0 || rowCount == -1) {
				// So notify this severity
				canNotify = true;
			}		
			// For severity 5, a true result from isDownAlertSentAlready also permits the
			// notification.
			if(alert.getSeverity() == 5)
			{
				if(NotificationSentLogs.getInstance().isDownAlertSentAlready(profileID, dataObj, alert.getEntity(), ac, profile.getProperty("profileName"))){
					canNotify = true;
				}
			}
			
			// These three alarm codes bypass the severity filter, but the time window below still
			// applies.
			if(ac.equals(ONE_POLL) || ac.equals(THREE_POLL) || ac.equals(DEVICE_DOWN)){
				canNotify = true;
			}

			if(!canNotify)
			{
				// Check the severity
				Iterator<Row> ite = dataObj.getRows("NotificationSeverity");
				// Otherwise a severity row must match. With alert severity 3 and rows holding "1"
				// and "3", the second row matches and the loop stops. SEVERITY is stored as text
				// and parsed for each row.
				while(ite.hasNext()){
					Row rw = ite.next();
					int sev = Integer.parseInt((String) rw.get("SEVERITY"));
					if(sev == alert.getSeverity()) {
						canNotify = true;
						break;
					}
				}
			}

			// A configured time window must allow the action
			if(canNotify && dataObj.size("NotificationTimeWindow") > 0){
				// The time window row returned by getRow can veto a notification that has already
				// been accepted.
				canNotify = handler.doesTimeWindowAllowAction(dataObj.getRow("NotificationTimeWindow"));
			}
			if(canNotify){
				handler.checkAndNotify(alert, ac, profileID, criteriaID, dataObj);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}
	
	/**
	 * Runs one action on alt immediately and returns the alert that action returns, or null for an
	 * action type not listed. It uses a local alert, so the run loop's shared field is left alone.
	 */
	public Alert testNotify(Alert alt , FilterAction action)
	{
		Alert alert = null;
		if(action instanceof SendEmail)
		{					
			// A LogaTicket that passes the SendEmail check runs its own runAction instead of the
			// email handler.
			if(action instanceof LogaTicket)
			{
				LogaTicket logAction = (LogaTicket)action;
				alert = logAction.runAction(alt);
			}
			else
			{
				alert = NotificationHandler.getInstance().handleSendEmailAction((SendEmail)action,alt); 
			}
		}
		else if((Object) action instanceof SendSMS)
		{
			SendSMS smsAction = (SendSMS) (Object) action;
			alert = smsAction.runAction(alt);
		}
		else if((Object) action instanceof FilterCommand)
		{
			FilterCommand runCmd = (FilterCommand) (Object) action;
			alert = runCmd.runAction(alt);
		}
		else if(action instanceof SendSysLog)
		{
			SendSysLog syslog = (SendSysLog) action ;
			alert = syslog.runAction(alt);
			
		}
		else if(action instanceof SendTrap)
		{
			SendTrap trap = (SendTrap) action ;
			alert = trap.runAction(alt);
			
		}
		return alert;
	}

}
