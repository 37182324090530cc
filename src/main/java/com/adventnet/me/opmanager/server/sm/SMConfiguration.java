/*
 * Holds the self-monitoring state of one monitor: its enable, notification and email flags, its
 * current severity, its last value and an optional detail map. The constructor picks defaults from
 * the monitor name, such as the notify interval, the starting severity and the admin-only flag.
 * For the CPU and disk monitors, the first call to setValue restores the previous severity and
 * queues an instant notification for this object. getInstantNotificationMessage builds a localized
 * text from the name, value and data, and returns empty while the severity is clear. A static
 * helper formats process usage for alert text.
 */
package com.adventnet.me.opmanager.server.sm;

import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.SystemInfoUtil;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.util.NmsUtil;

import java.text.MessageFormat;
import java.util.LinkedHashMap;
import java.util.Map;

public class SMConfiguration {

	private Long monitorID;
	private String monitorName; //As part alarmCode in alarm 
	private boolean isEnabled;  
	private boolean isShowNotification;
	private boolean isSendEmail = false;  
	private int severity;
	/**
	 * The default of 3600 is in the same unit as the 5*60 override below, so it is one hour when
	 * read as seconds.
	 */
	private int notifyInterval = 3600;
	private Object value;
	private Long collectedTime;
	/**
	 * Raw map read by getValue(key) and by the DataArchiving message, which expects "tableName"
	 * and "errorMsg" entries.
	 */
	private Map data;
	private Long lastCollectedTime;
	private Long alertInterval;
	private boolean isAdminOnly = false;
	
	/**
	 * Severity starts at clear, and at most one branch of the else-if chain applies, tested in
	 * order, so a name matched by the regex never reaches the BCP/VW branch.
	 */
	public SMConfiguration(Long monitorID, String monitorName){
		this.monitorID = monitorID;
		this.monitorName = monitorName;
		this.severity = SeverityInfo.getInstance().getClear();
		OpManagerDBUtil dbUtil = OpManagerDBUtil.getInstance();
		
		// matches needs the whole name to match one alternative, so "JavaCpuUtilizationX" keeps
		// the 3600 default.
		if(monitorName.matches("JavaCpuUtilization|PgsqlCpuUtilization|JavaMemoryUtilization|PgsqlMemoryUtilization"))//5min
		{
			this.notifyInterval = 5*60; // 5 min
		}
		else if(monitorName.equals("NFAFlowRate"))
		{
			// When no device of the named category is available, the monitor starts at severity 7
			// instead of clear.
			if(!dbUtil.isDeviceAvailable("NetFlow_Router"))
				severity = 7;

		}
		else if(monitorName.equals("FWALogsRate"))
		{
			if(!dbUtil.isDeviceAvailable("Resources"))
				severity = 7;

		}
		else if(monitorName.equals("NCMBackupRate"))
		{
			if(!dbUtil.isDeviceAvailable("NCMDevices"))
				severity = 7;
		}
		else if(monitorName.contains("BCP")||monitorName.contains("VW")){
			severity = 4;
			isAdminOnly = true;
		}
	}
	
	public Long getMonitorID() {
		return monitorID;
	}

	public String getMonitorName() {
		return monitorName;
	}

	public Object getValue() {
		return value;
	}
	
	/**
	 * Returns null both when no map was set and when the key is absent.
	 */
	public Object getValue(String key){
		return data != null ? data.get(key) : null;
	}

	public Boolean isEnabled() {
		return isEnabled;
	}

	public Boolean isNotificationEnabled() {
		return isShowNotification;
	}
	
	public Boolean isSendEmailEnabled() {
		return isSendEmail;
	}

	public Integer getSeverity() {
		return severity;
	}
	
	/**
	 * Picks a message template by exact monitor name, then falls back to substring checks for BCP
	 * and VW, filling in the product name and the current value.
	 */
	public String getInstantNotificationMessage() {

		if (severity == SeverityInfo.getInstance().getClear()) {
			return "";
		}
		
		String productName = SelfMonitoringUtil.getInstance().getProductName();
		String msg = "";
		
		if(monitorName.equals("JavaCpuUtilization")){
			msg = MessageFormat.format(NmsUtil.GetString("webclient.sm.notification.cpuviolated"),productName+" Process",value);
		}
		else if(monitorName.equals("PgsqlCpuUtilization")){
			msg = MessageFormat.format(NmsUtil.GetString("webclient.sm.notification.cpuviolated"),productName+" DataBase",value);
		}
		else if(monitorName.equals("SystemCpuUtilization")){
			msg = MessageFormat.format(NmsUtil.GetString("webclient.sm.notification.systemcpuviolated"), productName, value);
		}
		else if(monitorName.equals("DiskSpaceMonitor")){
			// The value must be a Long here; it is divided by 1024, so 2560 gives "2.5 GB".
			Double valueInGB = (((Long)value).doubleValue()/1024.0);
			msg = MessageFormat.format(NmsUtil.GetString("webclient.sm.notification.diskspacenotenough"), productName, String.format( "%.1f %s" , valueInGB, "GB" )/*in GB*/);
		}
		else if(monitorName.equals("DataCollection")){
			msg = MessageFormat.format(NmsUtil.GetString("webclient.sm.notification.datacollectionfailedcritical"),"'"+SelfMonitoringUtil.getInstance().getDataCollectionReportId()+"'");
		}
		else if(monitorName.equals("DataArchiving"))
		{
			// With no data map the message stays empty.
			if(data != null){
				String tableName = data.get("tableName").toString();
				String errorMsg = data.get("errorMsg").toString();
				msg = MessageFormat.format(NmsUtil.GetString("webclient.sm.notification.dataarchivingfailed"),tableName , errorMsg);
			}
		}
		else if(monitorName.contains("BCP"))
		{
			// The resource key is built from the lowercased name, so "BCPLogFull" looks up
			// "webclient.sm.notification.bcperror.bcplogfull".
			msg = NmsUtil.GetString("webclient.sm.notification.bcperror."+monitorName.toLowerCase());
		}
		else if(monitorName.contains("VW"))
		{
			msg = NmsUtil.GetString("webclient.sm.notification.vwerror."+monitorName.toLowerCase());
		}
		
		// A non-clear monitor whose name matches no branch returns an empty string.
		return msg;
	}

	private String getProductName() {
		return NmsUtil.isNCM ? "NCM" : (NmsUtil.isNetFlow || NmsUtil.isNetFlowDE ? "NetFlow Analyzer" : (NmsUtil.isFWA ? "FireWall Analyzer" : (NmsUtil.isOpUtils?"OpUtils":"OpManager")));
	}

	public void setEnabled(boolean isEnabled) {
		// DataCollection and DataArchiving keep the requested flag only when isOPM or isOPMPLUS is
		// set and the server role is not 1; otherwise they are forced off.
		if(this.monitorName.matches("DataCollection|DataArchiving")) {
			this.isEnabled = (((NmsUtil.isOPM || NmsUtil.isOPMPLUS) && NmsUtil.getServerRole() != 1) ? isEnabled : false);
		}
		else {
			this.isEnabled = isEnabled;
		}
	}

	public void setShowNotification(boolean isShowNotification) {
		this.isShowNotification = isShowNotification;
	}
	
	public void setSendEmail(boolean isSendEmail) {
		this.isSendEmail = isSendEmail;
	}

	public void setSeverity(Integer severity) {
		this.severity = severity;
	}

	public void setValue(Object val) {
		// This runs only while value is still null, in practice on the first reading. The value is
		// stored before pushInstantNotification, so the queued message can format it.
		if(value == null && this.monitorName.matches("SystemCpuUtilization|PgsqlCpuUtilization|JavaCpuUtilization|DiskSpaceMonitor"))
		{
			value = val;
			SelfMonitoringUtil util = SelfMonitoringUtil.getInstance();
			severity = util.getPreviousSeverity(this.monitorName);
			
			if(severity != SeverityInfo.getInstance().getClear()) {		
				util.pushInstantNotification(this);
			}
		}
		
		// Later calls only overwrite the value and leave severity alone.
		value = val;
	}

	public void setData(Map hash) {
		data = hash;	
	}

	public void setCollectedTime(Long collectedTime) {
		this.collectedTime = collectedTime;
	}

	public Integer getNotifyInterval() {
		return notifyInterval;
	}

	public void setLastCollectedTime(Long lastCollectedTime) {
		this.lastCollectedTime = lastCollectedTime;
	}

	public Long getLastCollectedTime() {
		return lastCollectedTime;
	}

	public void setAlertInterval(Long alertInterval) {
		this.alertInterval = alertInterval;
	}

	public Long getAlertInterval() {
		return alertInterval;
	}

	public boolean isAdminOnly() {
		return isAdminOnly;
	}
	/**
	   * Returns a String listing the top 'cnt' processes with their usage
	   * for the given monitor type.
	   */
	
	public static String getTopProcessesForAlert(String monitorType,int cnt){

		// Builds "name - usage%; " for each process in map order.
		String message = new String();
		LinkedHashMap<String, String> processes = SystemInfoUtil.getInstance().getProcessVsUsage(monitorType, cnt);

		for (Map.Entry<String, String> entry : processes.entrySet()) {
			String process = entry.getKey();
			String usage = entry.getValue();
			message += process + " - " + usage + "%; ";
		}

		// Replaces the trailing "; " with ".", so {java=12.5, postgres=3} gives "java - 12.5%;
		// postgres - 3%."; an empty map returns "".
		if (message.length() >= 2) {
			message = message.substring(0, message.length() - 2) + ".";
		}
		
		return message;
	}
}
