/*
 * Carries out built-in run-book actions on a managed device, chosen by the numeric TASK_TYPE
 * property of the task definition. executeTask switches on that value. Maintenance changes, ping
 * and alarm suppression go through private helpers, while rediscovery, status checks, trace route
 * and DNS lookup are handled inline. Each path calls OpManager services and writes TaskLog entries
 * to the RBExecutionResult. Several branches replace or reload the task's device object, and when
 * it has the same name as the input device they update the task input too.
 */
package com.adventnet.me.opmanager.server.rba.task;

import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.rba.RBExecutionResult;
import com.adventnet.me.opmanager.server.rba.RunBookConstants;
import com.adventnet.me.opmanager.server.rba.RunBookTask;
import com.adventnet.me.opmanager.server.rba.TaskInput;
import com.adventnet.me.opmanager.server.rba.TaskLog;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.util.DiscoverySettingsApi;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.topodb.DBServer;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.OpManagerPing;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;

import java.text.MessageFormat;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OpManagerOperations extends AbstractExecution {
	
	/**
	 * TASK_TYPE values recognized by executeTask; any other value falls through the switch and
	 * returns 0.
	 */
	public static final int ENTER_MAINTENANCE = 1;
	
	public static final int EXIT_MAINTENANCE  = 2;
	
	public static final int REDISCOVER        = 3;
	
	public static final int CHECK_DEVICE_STATUS = 4;
	
	public static final int PING_DEVICE = 5;
	
	public static final int TRACE_ROUTE             = 6;
	
	public static final int DNS_LOOKUP              = 7;
	
	public static final int ALARM_SUPPRESS              = 8;
	
	/**
	 * Topology handle used to check out and unlock device objects when maintenance state changes.
	 */
	private TopoAPI tApi = NmsWrapperUtil.getTopoAPI();
	
	/**
	 * Matches one Windows hop line: a hop number from 1 to 30, then three round-trip times, each a
	 * value in ms with an optional leading < or an asterisk, captured as groups 1 to 3.
	 */
	private String windows_pattern = "(?:[1-9]|[12]\\d|30)\\s+(<?\\d*.\\d*\\sms|\\*)\\s+(<?\\d*.\\d*\\sms|\\*)\\s+(<?\\d*.\\d*\\sms|\\*)(?:.*)";
	/**
	 * Matches one non-Windows hop line: a hop number from 1 to 30, any host text, then three
	 * timings captured as groups 1 to 3, each a value in ms or an asterisk.
	 */
	private String linux_pattern   = "(?:[1-9]|[12]\\d|30)(?:.*)\\s+(\\d*.\\d*\\sms|\\*)\\s+(\\d*.\\d*\\sms|\\*)\\s+(\\d*.\\d*\\sms|\\*)";
	

	public int executeTask(RunBookTask rbTask, TaskInput taskInput, RBExecutionResult result) {
		
		OpManagerLogger.RBA_OUT.log(MessageFormat.format("OpManagerOperations executeTask called for the task {0}, task input is {1}",rbTask,taskInput),4);
		
		// A missing or non-numeric TASK_TYPE throws NumberFormatException here.
		int taskType = Integer.parseInt(rbTask.definition.additionalProp.getProperty("TASK_TYPE"));
		
		switch(taskType) {
			case ENTER_MAINTENANCE:
				// Entering maintenance passes false as toSet, which leaves the device unmanaged;
				// exiting passes true to manage it again.
				return setToMaintenance(rbTask, taskInput, result, false);
			case EXIT_MAINTENANCE:
				return setToMaintenance(rbTask, taskInput, result, true);
			case REDISCOVER:
				DiscoverySettingsApi.RediscoverResult reResult = DiscoverySettingsApi.getHandle().rediscoverNow(rbTask.devObj);
				// The input device is replaced by the rediscovered object only when rediscovery
				// clears, a new object exists and both refer to the same device name.
				if(reResult.status == RunBookConstants.CLEAR_STATUS && reResult.newObj != null){
					if(rbTask.devObj.getName().equals(taskInput.devObj.getName()))
						taskInput.devObj = reResult.newObj;//use the rediscovered device object
				}
				// The third addLog argument is 0 for a clear status and 1 for any other
				// rediscovery status.
				return result.addLog(rbTask,new TaskLog(reResult.status, reResult.message), reResult.status == RunBookConstants.CLEAR_STATUS ? 0 : 1);
			case  CHECK_DEVICE_STATUS:
				// Polls, then reloads the device object before reading its state; state 1 is
				// reported as up and any other state as down.
				rbTask.devObj.pollStatus();
				rbTask.reloadDeviceObject();
				if(rbTask.devObj.getName().equals(taskInput.devObj.getName()))
					taskInput.reloadDeviceObject();
				if(rbTask.devObj.getState() == 1)
					return result.addLog(rbTask, new TaskLog(RunBookConstants.CLEAR_STATUS, NmsUtil.GetString("webclient.general.deviceup")));
				else
					return result.addLog(rbTask, new TaskLog(RunBookConstants.ERROR_STATUS, NmsUtil.GetString("webclient.general.devicedown")), 2);
			case PING_DEVICE:
				return pingDevice(rbTask, taskInput, result);
			case TRACE_ROUTE:
				// maxHops must be set in the task properties, because toString is called on it.
				Properties traceResult = OpManagerPing.traceRoute(rbTask.devObj, rbTask.additionalProp.getProperty("maxHops").toString(),rbTask.additionalProp.getProperty("timeout"));
				// The command used is logged before success is judged, so it appears on both
				// outcomes.
				result.addLog(rbTask, new TaskLog(RunBookConstants.CLEAR_STATUS, MessageFormat.format( NmsUtil.GetString("webclient.tasks.traceroute.command"), traceResult.getProperty("command"))));
				String output = traceResult.getProperty("output");
				if(!isTraceRouteSuccess(output))
					return result.addLog(rbTask, new TaskLog(RunBookConstants.ERROR_STATUS, MessageFormat.format(NmsUtil.GetString("webclient.tasks.traceroute.failed"), output)), 2);
				else
					return result.addLog(rbTask, new TaskLog(RunBookConstants.CLEAR_STATUS, MessageFormat.format(NmsUtil.GetString("webclient.tasks.traceroute.success"), output)));
			case DNS_LOOKUP:
				OpManagerObject devObj = (OpManagerObject)rbTask.devObj;
				Properties resultProp = OpManagerPing.resolveDNS(devObj);
				result.addLog(rbTask, new TaskLog(RunBookConstants.CLEAR_STATUS, MessageFormat.format(NmsUtil.GetString("webclient.tasks.dnslookup.command"), resultProp.getProperty("command"))));
				String output1 = resultProp.getProperty("output");
				// Success depends only on whether Name: appears anywhere in the lookup output.
				if(output1.indexOf("Name:") != -1)
					return result.addLog(rbTask, new TaskLog(RunBookConstants.CLEAR_STATUS, MessageFormat.format(NmsUtil.GetString("webclient.tasks.dnslookup.success"),output1)));
				else
					return result.addLog(rbTask, new TaskLog(RunBookConstants.ERROR_STATUS, MessageFormat.format(NmsUtil.GetString("webclient.tasks.dnslookup.failed"),output1)), 2);
			case ALARM_SUPPRESS:
				return configureSuppressAlarm(rbTask, taskInput, result);
		}
		
		return 0;
	}
	
	private int configureSuppressAlarm(RunBookTask rbTask, TaskInput taskInput, RBExecutionResult result) {
		
		try {
			Properties suppressProperties = rbTask.additionalProp;
			String deviceName = suppressProperties.getProperty("deviceName");
			// Falls back to the task's own device name when the properties give none.
			if(deviceName == null){
				deviceName = ((OpManagerObject)rbTask.devObj).getName();
			}
			String suppressInterval = suppressProperties.getProperty("suppressInterval");
			String startTime = suppressProperties.getProperty("startTime");
			String endTime = suppressProperties.getProperty("endTime");
			
			// Rejects a missing device name, a blank or non-numeric interval, and an interval of
			// -2 that lacks a start or end time, since -2 selects an explicit time window.
			if(deviceName == null || suppressInterval == null || "".equals(suppressInterval.trim()) || !ReportUtil.isValidLong(suppressInterval) ||
					((suppressInterval.equals("-2") && (startTime == null || endTime == null)))){
				return result.addLog(rbTask, new TaskLog(ERROR_STATUS, NmsUtil.GetString("webclient.action.suppressalarms.add.failure")), 2);					
			}
			// Both stay at 1 unless the interval is -2, and they are passed to the API unchanged.
			long startTimeLong = 1;
			long endTimeLong = 1;
			String msg = null;
			if(suppressInterval.equals("-2")){
				java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyy-MM-dd HH:mm");
				java.util.Date date = sdf.parse(startTime);
				startTimeLong = date.getTime();
				date = sdf.parse(endTime);
				endTimeLong = date.getTime();
				// The window must end no earlier than it starts and must start in the future, so a
				// start of 10:00 with an end of 09:00 is refused.
				if(!(startTimeLong <= endTimeLong && startTimeLong > System.currentTimeMillis())){
					return result.addLog(rbTask, new TaskLog(ERROR_STATUS, NmsUtil.GetString("webclient.action.suppressalarms.add.failure")), 2);					
				}
			}
			Long moID = new Long(MODBUtil.getInstance().getMoID(deviceName));
			msg = APIUtil.getInstance().configureSuppressAlarm(deviceName, moID, suppressInterval, startTimeLong, endTimeLong);
			// Success is judged by comparing the returned message with the localized add and
			// update failure strings; any other message counts as success.
			if(msg.equals(NmsUtil.GetString("webclient.action.suppressalarms.add.failure")) || msg.equals(NmsUtil.GetString("webclient.action.suppressalarms.update.failure"))) {				
				return result.addLog(rbTask, new TaskLog(ERROR_STATUS, NmsUtil.GetString("webclient.action.suppressalarms.add.failure")), 2);
			}
			else {
				return result.addLog(rbTask, new TaskLog(CLEAR_STATUS, NmsUtil.GetString("webclient.device.add.alarmsuppression.success")));
			}
			
		} catch (Exception ex){
			// Date parse errors and any other exception end as the same add-failure error log.
			ex.printStackTrace();
			return result.addLog(rbTask, new TaskLog(ERROR_STATUS, NmsUtil.GetString("webclient.action.suppressalarms.add.failure")), 2);
		}
		
	}
	
	private int setToMaintenance(RunBookTask rbTask, TaskInput taskInput, RBExecutionResult result, boolean toSet) {
		
		OpManagerObject newObj = null;
		try {
			// Checks out the device within the topology lock timeout; the finally block unlocks it
			// whenever checkout returned an object.
			newObj = (OpManagerObject)tApi.checkOut(rbTask.devObj.getName(), DBServer.topodb.getLockTimeout());
			if(newObj == null)
				return result.addLog(rbTask, new TaskLog(RunBookConstants.ERROR_STATUS, NmsUtil.GetString("Unable to retrieve device details from database.")), 1);
			// From here the task, and the task input when the names match, hold the checked-out
			// object.
			rbTask.devObj = newObj;
			if(rbTask.devObj.getName().equals(taskInput.devObj.getName()))
				taskInput.devObj = newObj;
			if(toSet){
				// Exiting maintenance on a device that is already managed only logs a warning.
				if(newObj.getManaged()) 
					return result.addLog(rbTask, new TaskLog(RunBookConstants.WARNING_STATUS, NmsUtil.GetString("webclient.wf.tasks.exitmaintenance.failedmsg")));
				else {
					DBServer.topodb.setManaged(newObj, true);
					result.addLog(rbTask, new TaskLog(RunBookConstants.CLEAR_STATUS, NmsUtil.GetString("webclient.wf.tasks.exitmaintenance.successmsg")));
				}
			}
			else {
				if(newObj.getManaged()) {
					// Entering maintenance on an already unmanaged device takes the else branch
					// and only logs a warning.
					DBServer.topodb.setManaged(newObj, false, 5);
					result.addLog(rbTask, new TaskLog(RunBookConstants.CLEAR_STATUS, NmsUtil.GetString("webclient.wf.tasks.entermaintenance.successmsg")));
				}
				else 
					return result.addLog(rbTask, new TaskLog(RunBookConstants.WARNING_STATUS, NmsUtil.GetString("webclient.wf.tasks.entermaintenance.failedmsg")));
			}
		} catch(Exception e) {
			// Exceptions are logged and reported as a task error.
			OpManagerLogger.RBA_ERR.fail("OpManagerOperations - setToMaintenance for "+taskInput,e);
			return result.addLog(rbTask, new TaskLog(RunBookConstants.ERROR_STATUS, String.valueOf(e)), 1);
		} finally {
			// Unlock errors are ignored so that they cannot replace the result already chosen.
			try {
				if(newObj != null)
					tApi.unlock(newObj);
			} catch (Exception e) {	}
		}
		
		// Reached only after one of the two state-changing branches; these log success but return
		// 0 rather than the addLog value.
		return 0;
	}
	
	private boolean isTraceRouteSuccess(String output) {
		// Splits the output into lines and keeps only the non-blank ones, trimmed.
		StringTokenizer tokens = new StringTokenizer(output, "\n");
		String line = "";
		boolean isSuccess = true;
		boolean isWindows = OpManagerUtil.getInstance().isWinServer();
		
		Vector<String> lines = new Vector<String>();
		
		while(tokens.hasMoreElements()) {
			line = tokens.nextToken().trim();
			if(!line.equals("")){
				lines.add(line);
			}
		}
		int size = lines.size();
		// Windows output needs at least four lines, a Tracing route to header and a last line
		// ending in Trace complete.; other output needs three lines and a traceroute to header.
		if(isWindows) {
			if(size < 4 ||
					(!lines.get(0).startsWith("Tracing route to")) ||
					(!lines.get(size-1).endsWith("Trace complete.")))
				isSuccess = false;
		}
		else {
			if(size < 3 ||
					(!lines.get(0).startsWith("traceroute to")))
				isSuccess = false;
		}
		
		if(isSuccess) {
			Pattern pattern = Pattern.compile(isWindows?windows_pattern:linux_pattern);
			Matcher matcher = null;
			// Tests lines from index 2 up to but not including the last one, so with six lines
			// only indexes 2, 3 and 4 are checked.
			for(int i=2;i<lines.size()-1;i++) {
				matcher = pattern.matcher(lines.get(i));
				if(matcher.matches()) {
					// A hop fails the trace when all three timings are asterisks or when the line
					// does not match the pattern; the first failure stops the loop.
					if(matcher.group(1).equals("*") && matcher.group(2).equals("*") && matcher.group(3).equals("*"))
						isSuccess = false;
				}
				else
					isSuccess = false;
				if(!isSuccess)
					break;
			}
		}
		
		return isSuccess;
	}
	
	private int pingDevice(RunBookTask rbTask, TaskInput taskInput, RBExecutionResult result) {
		
		Properties resultProp = OpManagerPing.getPingResult(rbTask.devObj, rbTask.additionalProp , true);
		result.addLog(rbTask, new TaskLog(RunBookConstants.CLEAR_STATUS, MessageFormat.format(NmsUtil.GetString("webclient.wf.tasks.pingcmd.cmdused"), resultProp.getProperty("command"))));
		String output = resultProp.getProperty("output");
		// The command is always logged, but the output is logged only when present.
		if(output != null)
			result.addLog(rbTask, new TaskLog(RunBookConstants.CLEAR_STATUS, MessageFormat.format( NmsUtil.GetString("webclient.wf.tasks.pingcmd.cmdoutput"), output)));
		// A missing result property counts as reachable, because the default is true.
		boolean isReachable = Boolean.parseBoolean(resultProp.getProperty("result", "true"));
		if(!isReachable) {	
			return result.addLog(rbTask, new TaskLog(RunBookConstants.ERROR_STATUS, NmsUtil.GetString("webclient.wf.tasks.pingcmd.failedmsg")),2);
		}
		else 
			return result.addLog(rbTask, new TaskLog(RunBookConstants.CLEAR_STATUS, NmsUtil.GetString("webclient.wf.tasks.pingcmd.successmsg")));
	}

	
}
