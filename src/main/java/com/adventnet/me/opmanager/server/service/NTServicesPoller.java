/*
 * Polls the Windows services configured for one device, compares them with the services reported
 * running, stores status changes and raises up and down events, then runs any configured recovery
 * actions on a background thread. test registers one poller per device DNS name in a static map
 * and hands it to WMIServicesScheduler. run then executes active_service.vbs through
 * WindowsScriptExecuter, retries once on failed or short output, and passes the running-service
 * list to doPostProcess. Agent-collected data enters instead through saveNTpollsUsingAgent. Both
 * paths share checkStatus, which updates failure counts, states and availability, and
 * doNotification, which starts a NotificationThread to restart services or the server and report
 * the outcome as info events.
 */
package com.adventnet.me.opmanager.server.service;

import com.adventnet.management.transaction.PreparedStatementWrapper;
import com.adventnet.me.opmanager.server.BadInitializeException;
import com.adventnet.me.opmanager.server.WMIServicesScheduler;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.audit.PollDataCollAudit;
import com.adventnet.me.opmanager.server.availability.AvailabilityHandler;
import com.adventnet.me.opmanager.server.hostresource.HRDetails;
import com.adventnet.me.opmanager.server.hostresource.HostResourceAPI;
import com.adventnet.me.opmanager.server.hostresource.ProcessOutput;
import com.adventnet.me.opmanager.server.hostresource.WMIProvider;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.server.util.StatusMessages;
import com.adventnet.me.opmanager.server.util.SuppressAlarmDBUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.eventdb.Event;
import com.adventnet.nms.eventdb.EventAPI;
import com.adventnet.nms.extranet.utils.server.WindowsScriptExecuter;
import com.adventnet.nms.poll.PollingInfo;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.agent.utils.AgentUtil;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;
import com.me.opmanager.itomee.SharedFolderConnectionChecker;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NTServicesPoller implements Runnable {
	
	/**
	 * Per-poll state filled in by test. When a poller for the same DNS name is still pending, test
	 * copies these onto that pending instance instead of scheduling a second one.
	 */
	boolean needClear;
	OpManagerObject obj;
	String acUp;
	Vector evtVect;
	Vector servicesForThisDevice;
	boolean needNTDown;

	/**
	 * Credentials used to run the script on a remote host. run sets this to null when it finishes
	 * so the details are not kept on the instance.
	 */
	HRDetails hrDet;

	/**
	 * Severities are read once when the class loads. checkStatus uses the clear severity for
	 * service-up events and the warning severity for service-down events.
	 */
	private static final int CLEAR_SEVERITY = OpManagerUtil.getInstance()
			.getClearSeverity();
	private static final int WARNING_SEVERITY = OpManagerUtil.getInstance()
			.getWarningSeverity();

	/**
	 * Maps a device DNS name to its pending poller so that polls for one device do not overlap.
	 * test holds the table's lock across its get-then-put. Single removals rely on Hashtable's own
	 * synchronized methods.
	 */
	private static Hashtable deviceMap = new Hashtable();
	/**
	 * Fetched lazily on the first agent-data call and then reused.
	 */
	private TopoAPI tApi = null;
	/**
	 * Static id of the registered status query. It is overwritten by every constructor call, and
	 * isDeviceManaged reads it, so at least one instance must exist before that static method is
	 * used.
	 */
	public static int prepareStmtToGetCurrentDeviceStatus;

	public NTServicesPoller() {
		String sqlQueryToGetCurrentDeviceStatus = "SELECT MANAGED,NAME,MOID,STATE FROM MANAGEDOBJECT WHERE MOID =?";

		prepareStmtToGetCurrentDeviceStatus = NmsUtil.relapi
				.getPreparedStatementID(sqlQueryToGetCurrentDeviceStatus);
	}
	
	/**
	 * Thin wrapper around getServicesFromDevice. Setting hrProp to null only clears the local
	 * parameter.
	 */
	private Hashtable queryTheDevice(String name, HRDetails hrProp, String command)
	{	
		Hashtable htable = getServicesFromDevice(name, hrProp, command);
		
		hrProp = null;
		
		return htable;
	}

	/**
	 * Optional polling-audit record set by test(obj, pInfo). Every timing or audit call is skipped
	 * while it is null.
	 */
	PollingInfo pInfo = null;

	/**
	 * Runs on the scheduler thread. It queries the device and checks both the managed state and
	 * the script's ErrorMsg. Output that failed to collect is retried at once, and output of fewer
	 * than 4 lines is retried after a 2 second pause; a second failure abandons the poll. Each
	 * exit path removes the device from deviceMap, either directly or through doPostProcess.
	 */
	public void run() {
		
		Vector v = null;
		// The script name is also the key under which the executor returns its ProcessOutput.
		String command = "active_service.vbs";
		
		// The host actually queried comes from getPollUsing and may differ from the object's own
		// name.
		String collectMachineName = APIUtil.getInstance().getPollUsing(obj.getName(), true);

		// Appends the script name to the audit category, e.g. a category "WMI" becomes
		// "WMI-active_service.vbs".
		if (pInfo != null) {
			pInfo.setCategory(pInfo.getCategory() + "-" + command);
		}
		Hashtable hash = null; // contains all the collected data
		ProcessOutput outputObj = null;

		long moid = obj.getMoID();
		boolean isDeviceManaged = Boolean.valueOf(true).booleanValue();
		// On probe installations with a disconnected network share, polling is skipped altogether
		// and the map entry is freed so a later test call can schedule again.
		if ((NmsUtil.isOPMProbe || NmsUtil.isMSPProbe)
				&& SharedFolderConnectionChecker.isNetworkShareDisconnected()) {
			deviceMap.remove(obj.getDnsName());
			OpManagerLogger.WMI_SCRIPT.log(
					"NTServicesPoller::: - Skipped for the device "
							+ obj.getName() + ", due to Shared fodler disconnection.",
					3);
		} else {
			hash = queryTheDevice(collectMachineName, hrDet, command);
			outputObj = (ProcessOutput) hash.get(command);
			// Goes to the skip branch when the device is not in state 1 or when the executor
			// reported an ErrorMsg.
			if (isDeviceManaged(moid)
					&& !hash.containsKey("ErrorMsg")) {
				if (outputObj.getCollectedStatus()) {
					v = (Vector) outputObj.getOutputData();
					// Output with fewer than 4 lines counts as incomplete. For example, 3 lines
					// trigger a 2 second sleep and one more query; if that query also gives fewer
					// than 4 lines, the poll is dropped without processing.
					if (v.size() < 4) {
						try {
							Thread.sleep(2000);
						} catch (Exception e) {
						}
						hash = queryTheDevice(collectMachineName, hrDet, command);
						outputObj = (ProcessOutput) hash.get(command);
						// The retry result is checked for null because the second query may return
						// no entry for the script.
						if (outputObj == null || !outputObj.getCollectedStatus()) {
							deviceMap.remove(obj.getDnsName());
							if (WMIProvider.isWMIDebug()) {
								OpManagerLogger.WMI_SCRIPT.log(
										"NTServicesPoller::: - dopostprocess missed for the device "
												+ obj.getName() + " as the hashvector size is empty",
										3);
							}
							hrDet = null;
							return;
						}
						v = (Vector) outputObj.getOutputData();
						if (v.size() < 4) {
							deviceMap.remove(obj.getDnsName());
							if (WMIProvider.isWMIDebug()) {
								OpManagerLogger.WMI_SCRIPT.log(
										"NTServicesPoller::: - dopostprocess missed for the device "
												+ obj.getName() + " as the hashvector size is empty",
										3);
							}
							hrDet = null;
							return;
						}
					}
					// The store time is stamped just before the results are processed.
					if (pInfo != null) {
						pInfo.setStoreTime(System.currentTimeMillis());
					}

					doPostProcess(v);
				} else {
					// When the first collection was unsuccessful, one immediate retry is made with
					// no pause.
					hash = queryTheDevice(collectMachineName, hrDet, command);
					if (WMIProvider.isWMIDebug()) {
						OpManagerLogger.WMI_SCRIPT.log(
								"NTServicesPoller::: Windows Retry for the device "
										+ obj.getName() + " and Hash value is : " + hash, 3);
					}
					outputObj = (ProcessOutput) hash.get(command);
					if (outputObj == null || !outputObj.getCollectedStatus()) {
						deviceMap.remove(obj.getDnsName());
						if (WMIProvider.isWMIDebug()) {
							OpManagerLogger.WMI_SCRIPT.log(
									"NTServicesPoller::: - dopostprocess missed for the device "
											+ obj.getName()
											+ " as the hashvector size is empty", 3);
						}
						hrDet = null;
						return;
					}
					v = (Vector) outputObj.getOutputData();
					if (v.size() < 4) {
						deviceMap.remove(obj.getDnsName());
						if (WMIProvider.isWMIDebug()) {
							OpManagerLogger.WMI_SCRIPT.log(
									"NTServicesPoller::: - dopostprocess missed for the device "
											+ obj.getName()
											+ " as the hashvector size is empty", 3);
						}
						hrDet = null;
						return;
					}
					if (pInfo != null) {
						pInfo.setStoreTime(System.currentTimeMillis());
					}

					doPostProcess(v);
				}
				hrDet = null;
				if (pInfo != null) {
					// Audit failures are only printed and do not affect the poll result.
					try {
						PollDataCollAudit
								.getInstance()
								.checkThresholdAndWrite(
										pInfo,
										System.currentTimeMillis(),
										0,
										Boolean.valueOf(Boolean.TRUE.booleanValue())
												.booleanValue());
					} catch (Exception exTest) {
						exTest.printStackTrace();
					}
				}

			} else {
				// This is null when the skip came from the device's managed state rather than from
				// a script error.
				String errmsg = (String) hash.get("ErrorMsg");
				if (WMIProvider.isWMIDebug()) {
					OpManagerLogger.WMI_SCRIPT.log("NTServicesPoller::: - Skipped for the device " + obj.getName()+ ", due to MOState/Data Collection Error." , 3);
				}
				deviceMap.remove(obj.getDnsName());
				if (errmsg != null) {
					if (WMIProvider.isWMIDebug()) {
						OpManagerLogger.WMI_SCRIPT.log(
								"NTServicesPoller::: - Failed for the device "
										+ obj.getName() + ", with error message : "
										+ errmsg, 3);
					}
				}
				hrDet = null;
			}

		}
	}

	// to check whether the device is managed or unmanaged
	public static boolean isDeviceManaged(long moid) {
		// Runs the registered query for this MOID. The result stays true unless a returned row has
		// a STATE other than 1. It also stays true when no row is found or when the query or the
		// integer parse throws, because the exception is caught.
		ResultSet rs = null;
		boolean isManaged = true;

		PreparedStatementWrapper ps = NmsUtil.relapi
				.fetchPreparedStatement(prepareStmtToGetCurrentDeviceStatus);

		try {
			PreparedStatement preparedStmt = ps.getPreparedStatement();

			preparedStmt.setLong(1, moid);
			rs = NmsUtil.relapi.executeQuery(preparedStmt);

			while (rs.next()) {
				int state = Integer.parseInt(rs.getString("STATE"));

				if (WMIProvider.isWMIDebug()) {
					OpManagerLogger.WMI_SCRIPT.log(
							"NTServicesPoller::: Device state for the MOID : "
									+ moid + " is " + state, 3);
				}

				if (state != 1) {
					isManaged = false;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}

				// The pooled statement is handed back in finally, so it is returned even when the
				// query fails.
				NmsUtil.relapi.returnPreparedStatement(ps);
			} catch (Exception e) {
			}
		}
		return isManaged;
	}

	/**
	 * Schedules without a polling-audit record.
	 */
	public void test(OpManagerObject obj) {

		test(obj, null);
	}

	/**
	 * Schedules a poll only when the device has configured services and host-resource details with
	 * an agent name. pInfo is stored on this instance before the duplicate check, so it is kept
	 * even when the call only updates an already pending poller.
	 */
	public void test(OpManagerObject obj, PollingInfo pInfo) {
		String type = obj.getType();
		String name = obj.getName();
		this.pInfo = pInfo;

		Vector servicesForThisDevice = WinServicesDBUtil.getInstance()
				.getServices(name);
		if ((servicesForThisDevice != null) && (!servicesForThisDevice.isEmpty())) {
			HRDetails hrDet = HostResourceAPI.getInstance().getObject(name, obj.getType());
			if (hrDet != null && hrDet.getAgentName() != null) {
				// The lookup and the registration happen under one lock, so two concurrent callers
				// cannot both schedule a poll for the same DNS name.
				synchronized (deviceMap) {
					NTServicesPoller nsp = (NTServicesPoller) deviceMap.get(obj.getDnsName());
					if (nsp != null) {
						nsp.needClear = needClear;
						nsp.acUp = this.acUp;
						nsp.evtVect = evtVect;
						nsp.servicesForThisDevice = servicesForThisDevice;
						nsp.needNTDown = this.needNTDown;

						return;
					}
					// The poller is registered before it is scheduled, so any test call made in
					// the meantime finds it and only refreshes its fields.
					deviceMap.put(obj.getDnsName(), this);
				}

				this.needClear = needClear;
				this.obj = obj;
				this.acUp = acUp;
				this.evtVect = evtVect;
				this.servicesForThisDevice = servicesForThisDevice;
				this.needNTDown = needNTDown;
				// The details are kept on the instance for run and the notification thread; only
				// the local reference is cleared.
				this.hrDet = hrDet;
				hrDet = null;

				if (pInfo != null) {
					// The number of configured services is recorded as the audit's max ID.
					pInfo.setMaxID(servicesForThisDevice.size());
				}

				try {
					// When the scheduler refuses the task or throws, the map entry is removed so
					// the device is not blocked from later polls.
					if (WMIServicesScheduler.getInstance().scheduleNow(this)) {
						// Successfully scheduled
					} else {
						if (WMIProvider.isWMIDebug()) {
							OpManagerLogger.WMI_SCRIPT.log(
									"NTServicesPoller::: Unable to schedule NTServicesPoller for " + name,
									3);
						}
						deviceMap.remove(obj.getDnsName());
					}

				} catch (BadInitializeException bie) {
					deviceMap.remove(obj.getDnsName());
					bie.printStackTrace();
				}
			}
		}
	}

	/**
	 * Handles data pushed by an agent. processData must carry "deviceName" and may carry
	 * "DATACOLLECTTIME" in seconds and "windows_services" as a list of maps with Name and
	 * DisplayName. The device object is unlocked through TopoAPI at the end.
	 */
	public void saveNTpollsUsingAgent(Map processData) {
		Vector activeServices = new Vector();
		String deviceName = (String) processData.remove("deviceName");
		if (tApi == null) {
			tApi = (TopoAPI) NmsUtil.getAPI("TopoAPI");
		}
		OpManagerObject opmObj = null;
		try {
			opmObj = (OpManagerObject) tApi.getByName(deviceName);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		Vector servicesForThisDevice = WinServicesDBUtil.getInstance().getServices(deviceName);
		// Devices without configured services return here, before any status is evaluated.
		if (servicesForThisDevice == null || servicesForThisDevice.isEmpty()) {
			return;
		}
		Long collectionTime_Agent = null;
		String dataCollectionTime = (String) processData.get("DATACOLLECTTIME");
		if (dataCollectionTime != null) {
			// The agent time is converted from seconds to milliseconds, e.g. "42" becomes 42000,
			// and is later used as the down-state start or end time.
			collectionTime_Agent = Long.parseLong(dataCollectionTime) * 1000;
		}
		List data = (List) processData.remove("windows_services");
		if (data != null) {
			Iterator itr = data.iterator();
			Map serviceProp;
			while (itr.hasNext()) {
				serviceProp = (Map) itr.next();
				// Both the service name and the display name are added, trimmed and lowercased, so
				// checkStatus's lowercased lookup can match against this list.
				activeServices.addElement(((String) serviceProp.get("Name")).trim().toLowerCase());
				activeServices.addElement(((String) serviceProp.get("DisplayName")).trim().toLowerCase());
			}
		}
		Vector failedObjects = checkStatus(servicesForThisDevice, activeServices, opmObj, collectionTime_Agent);
		if (!failedObjects.isEmpty()) {
			// HRDetails is null here because the agent path restarts services through the agent
			// rather than with credentials.
			doNotification(opmObj.getName(), failedObjects, null, opmObj.getCategory(),
					APIUtil.getInstance().getPollUsing(opmObj.getName(), true));
		}
		String message = StatusMessages.DEVICEUPMSG;
		try {
			tApi.unlock(opmObj);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * The map entry is removed first, so the device can be polled again even while notifications
	 * are still running.
	 */
	private void doPostProcess(Vector activeServices) {
		deviceMap.remove(obj.getDnsName());
		if (activeServices == null) {
			return;
		}
		Vector failedObjects = checkStatus(servicesForThisDevice, activeServices, obj, null);

		if (!failedObjects.isEmpty()) {
			doNotification(obj.getName(), failedObjects, hrDet, obj.getCategory(), APIUtil.getInstance().getPollUsing(obj.getName(), true));
		}

		String message = StatusMessages.DEVICEUPMSG;

	}

	/**
	 * The local host is queried with empty credentials; any other host uses the user name and
	 * password from hrDet. Request and response times are passed to pInfo, and the
	 * request-to-device time is set only while it is still 0, so a retry keeps the first attempt's
	 * time.
	 */
	private Hashtable getServicesFromDevice(String name,
			HRDetails hrDet, String cmd) {
		WindowsScriptExecuter winMonitor = new WindowsScriptExecuter();

		Hashtable commandHash = new Hashtable();
		commandHash.put(cmd, new Vector());

		Hashtable outputHash = null;
		long reqSentTime = 0;
		long respFromDev = 0;
		if (winMonitor.isResourceLocalHost(name)) {
			reqSentTime = System.currentTimeMillis();
			outputHash = winMonitor.executeCommands(name, "", "", commandHash,
					new Vector());
			respFromDev = System.currentTimeMillis();
		} else {
			reqSentTime = System.currentTimeMillis();
			String password = hrDet.getPassWord();
			outputHash = winMonitor.executeCommands(name,
					hrDet.getUserName(), password, commandHash,
					new Vector());
			respFromDev = System.currentTimeMillis();
			password = null;
		}

		hrDet = null;
		if (pInfo != null) {
			pInfo.setReqProcessOffset(reqSentTime, respFromDev, Boolean.TRUE.booleanValue());
			if (pInfo.getReqToDevTime() == 0) {
				pInfo.setReqToDevTime(reqSentTime);
			}
		}

		return outputHash;
	}

	/**
	 * Splits a line at its last tab into a service name and a status, e.g. "Print
	 * Spooler\tRunning" stores Print Spooler=Running. Lines without a tab are ignored.
	 */
	private void parse(String str, Properties prop) {
		str = str.trim();
		int lastInd = str.lastIndexOf("\t");

		if (lastInd == -1) {
			// Ignore
			return;
		}

		String serviceName = str.substring(0, lastInd).trim();
		String status = str.substring(lastInd).trim();

		prop.setProperty(serviceName, status);
	}

	/**
	 * Checks each configured service against the lowercased running list. A running service in
	 * state 2 is marked recovered, its down state ends, and a clear event is raised. A service
	 * that is not running but is in state 1, or has status 5, counts toward its failure threshold
	 * and, once the threshold is reached, is marked down and returned in the failed list.
	 */
	private Vector checkStatus(Vector configuredServices,
			Vector activeServices, OpManagerObject obj, Long dataCollectionTime) {
		Vector failedObjects = new Vector();
		boolean isAlarmSuppressed = SuppressAlarmDBUtil
				.isDeviceInSuppressionState(obj.getName());
		Properties evtPrp = null;
		long moid = -1;
		List<String> uniqueDispName = NTServicesDBUtil.getInstance()
				.isUniqueDispNameInDeviceLevel(obj.getMoID());
		// devMoid keys the DB updates for the device, while each service's own MOID, taken inside
		// the loop, keys availability and the event entity.
		long devMoid = obj.getMoID();

		for (Enumeration en = configuredServices.elements(); en
				.hasMoreElements();) {
			NTService serObj = (NTService) en.nextElement();
			boolean isActive = activeServices.contains(serObj.getServiceName()
					.trim().toLowerCase());
			String name = serObj.getServiceDisplayName();
			long serviceID = serObj.getID();
			String id = String.valueOf(serObj.getID());
			int status = serObj.getStatus();
			int state = serObj.getState();
			moid = serObj.getMoid();
			int failureThreshold = serObj.getFailureThreshold();
			int failureCount = serObj.getFailureCount();

			// When the lowercased display name is in the list returned for this device, the
			// service name is appended in brackets, e.g. "Print Spooler" becomes "Print
			// Spooler[Spooler]".
			if (uniqueDispName.contains(name.toLowerCase())) {
				name = name + "[" + serObj.getServiceName() + "]";
			}
			if (isActive) {
				if (state == 2) {
					// It was previously down
					evtPrp = new Properties();
					evtPrp.put("ALARMCODE", "WINNT-SERVICE-UP_" + serviceID);
					evtPrp.put("EVENTTYPE", "Windows Services Up");
					evtPrp.put("displayName", obj.getDisplayName());
					WinServicesDBUtil.getInstance().updateStatus(devMoid, id,
							5, 1);
					// Agent data supplies its own collection time; a scripted poll uses the
					// current time.
					if (dataCollectionTime != null) {
						AvailabilityHandler.getInstance().endDownState(moid, dataCollectionTime);
					} else {
						AvailabilityHandler.getInstance().endDownState(moid, System.currentTimeMillis());
					}
					// The clear event is skipped while the device object itself is in state 2, but
					// the DB update and the end of the down state still happen.
					if (obj.getState() != 2) {
						OpManagerServerUtil.generateEvent(obj.getName(), CLEAR_SEVERITY, obj.getName() + "_"
								+ moid, obj.getCategory(), getUpMessage(name), evtPrp);
					}
				}
				// Any partial failure count is reset once the service is seen running.
				if (failureCount != 0) {
					WinServicesDBUtil.getInstance().updateFailureCount(devMoid,
							id, 0);
				}
				continue;
			}
			if ((state == 1) || (status == 5)) {
				// Example with threshold 3: the first miss stores count 1 and the second stores 2;
				// on the third miss ++ gives 3, which is not below 3, so the alarm path runs. A
				// threshold of 0 or 1 alarms on the first miss.
				if ((failureThreshold > 1) && (failureThreshold > ++failureCount)) {
					WinServicesDBUtil.getInstance().updateFailureCount(devMoid, id, failureCount);
					continue;
				}
				if (!isAlarmSuppressed) {
					evtPrp = new Properties();
					evtPrp.put("ALARMCODE", "WINNT-SERVICE-DOWN_" + serviceID);
					evtPrp.put("EVENTTYPE", "Windows Services Down");
					evtPrp.put("displayName", obj.getDisplayName());
					// After an alarm the state becomes 2 and the status 1, so this branch no
					// longer matches and later polls do not raise the alarm again.
					WinServicesDBUtil.getInstance().updateStatus(devMoid, id,
							1, 2);
					OpManagerServerUtil.generateEvent(obj.getName(),
							WARNING_SEVERITY, obj.getName() + "_" + moid,
							obj.getCategory(), getDownMessage(name), evtPrp);
				} else {
					// While alarms are suppressed, status 5 is stored, so this branch matches
					// again on the next poll and can raise the event once suppression ends.
					WinServicesDBUtil.getInstance().updateStatus(devMoid, id,
							5, 2);
				}
				if (dataCollectionTime != null) {
					AvailabilityHandler.getInstance().startDownState(moid, dataCollectionTime);
				} else {
					AvailabilityHandler.getInstance().startDownState(moid, System.currentTimeMillis());
				}
				failedObjects.addElement(serObj);
			}

		}

		return failedObjects;
	}

	/**
	 * The name fills placeholder {0} of the message pattern.
	 */
	private String getUpMessage(String name) {
		String[] args = { name };
		return MessageFormat
				.format(
						StatusMessages.NTSERVICECAMEUPSINGULARMSG,
						(Object[]) args);
	}

	private String getDownMessage(String name) {
		String[] args = { name };
		return MessageFormat
				.format(
						StatusMessages.NTSERVICEWENTDOWNSINGULARMSG,
						(Object[]) args);
	}

	/**
	 * Joins names for plural messages, e.g. [A, B, C] gives "A, B and C", [A, B] gives "A and B",
	 * and a single name is returned unchanged.
	 */
	private String formatString(Vector serviceNames) {
		int size = serviceNames.size();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < size; i++) {
			String serName = (String) serviceNames.elementAt(i);
			if (i == 0) {
				sb.append(serName);
			} else if (i == (size - 1)) {
				sb.append(" and ");
				sb.append(serName);
			} else {
				sb.append(", ");
				sb.append(serName);
			}
		}
		return sb.toString();
	}

	/**
	 * Recovery runs on its own thread, so the polling thread does not wait for restarts.
	 */
	private void doNotification(String name, Vector failedObjects,
			HRDetails hrDet, String category, String deviceIPorDNSName) {
		NotificationThread nt = new NotificationThread(name, failedObjects, hrDet, category, deviceIPorDNSName);
		nt.start();
		hrDet = null;
	}

	/**
	 * Carries one device's failed services to the recovery thread. It uses the outer instance's
	 * formatString to build messages.
	 */
	class NotificationThread extends Thread {

		String name;
		String	deviceIPorDNS;
		Vector failedObjects;
		HRDetails hrDet;
		String category;

		public NotificationThread(String n, Vector failedOs,
				HRDetails hrD, String cate, String deviceIPOrDNSName) {
			name = n;
			failedObjects = failedOs;
			hrDet = hrD;
			hrD = null;
			category = cate;
			deviceIPorDNS = deviceIPOrDNSName;
		}

		/**
		 * Action 0 is skipped, action 1 queues a restart of the service (display name mapped to
		 * service name), and action 2 requests a server restart. When the server restart succeeds,
		 * the queued services are reported as not tried. When it fails, they are restarted one by
		 * one. The agent route is used when the device's agent type is MON-AGENT.
		 */
		public void run() {

			Hashtable restartSvcs = new Hashtable();
			boolean restartServer = false;
			boolean agentBasedMonitor = Boolean.FALSE;
			String agentType = APIUtil.getInstance().getDeviceAgentType(name);

			if ((agentType != null) && (agentType.equalsIgnoreCase("MON-AGENT"))) {
				agentBasedMonitor = Boolean.TRUE;
			}
			for (Enumeration en = failedObjects.elements(); en.hasMoreElements();) {
				NTService serObj = (NTService) en.nextElement();
				int action = serObj.getAction();
				if (action == 0) {
					continue;
				} else if (action == 1) {
					restartSvcs.put(serObj.getServiceDisplayName(), serObj.getServiceName());
				} else if (action == 2) {
					restartServer = true;
				}
			}
			if (restartServer) {
				boolean result = agentBasedMonitor ? restartServerUsingAgent() : restartServer(deviceIPorDNS, hrDet);

				if (!restartSvcs.isEmpty()) {
					if (result) {
						generateNotTriedEvent(restartSvcs, name);

					} else { // Server restartation failed so we have to start the services
						if (agentBasedMonitor) {
							restartServicesUsingAgent(name, restartSvcs);
						} else {
							restartServices(name, restartSvcs, hrDet);
						}
					}

				}
			} else if (!restartSvcs.isEmpty()) {
				if (agentBasedMonitor) {
					restartServicesUsingAgent(name, restartSvcs);
				} else {
					restartServices(name, restartSvcs, hrDet);
				}
			}

			hrDet = null;
		}

		/**
		 * Returns false, so on agent-monitored devices the queued services are always restarted
		 * individually.
		 */
		private boolean restartServerUsingAgent() {
			return false;
		}

		/**
		 * Runs restart_server.vbs with operation "2", using credentials only for non-local hosts.
		 * The output is matched against ": Ret Code:N - text". A nonzero N, e.g. "Ret Code:5 -
		 * Access denied", gives the reason " Access denied" and a false result. A zero code or no
		 * match counts as success.
		 */
		private boolean restartServer(String dnsName, HRDetails hrDet) {
			WindowsScriptExecuter winMonitor = new WindowsScriptExecuter();
			String command = "restart_server.vbs";
			String userName = "";
			String password = "";
			boolean toRet = false;

			if (!winMonitor.isResourceLocalHost(dnsName)) {
				userName = hrDet.getUserName();
				password = hrDet.getPassWord();
			}

			Hashtable commandHash = new Hashtable();
			commandHash.put(command, new Vector());

			Hashtable argsHash = new Hashtable();
			argsHash.put("operation", "2");

			Hashtable outputHash = winMonitor.executeCommands(
					"/deviceName:" + dnsName, "/userName:" + userName,
					"/password:" + password, commandHash, argsHash);
			userName = null;
			password = null;
			hrDet = null;
			Matcher m = Pattern.compile(": Ret Code:([\\d]+) - (.*)").
					matcher(outputHash.get("restart_server.vbs").toString());
			String reason = null;
			if (m.find() && Integer.parseInt(m.group(1)) != 0) {
				reason = " " + m.group(2);
			}

			String[] args = { name };
			if (reason != null) {
				// The reason is appended to the pattern itself before formatting, so {0} still
				// becomes the server name.
				generateInfoEvent(name, MessageFormat.format(StatusMessages.SERVERRESTARTFAILMSG + reason,
								(Object[]) args));
			} else {
				generateInfoEvent(
						name,
						MessageFormat
								.format(
										StatusMessages.SERVERRESTARTSUCCESSMSG,
										(Object[]) args));
				try {

					for (Enumeration e = outputHash.keys(); e
							.hasMoreElements();) {
						ProcessOutput output = (ProcessOutput) outputHash
								.get(e.nextElement());
						if (WMIProvider.isWMIDebug()) {
							OpManagerLogger.WMI_SCRIPT.log(
									"NTServicesPoller::: restart_server.vbs output data:: "
											+ output.getOutputData(), 3);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				toRet = true;

			}

			return toRet;
		}

		/**
		 * Sends one RESTART_SERVICE request per service through AgentUtil and reads the reply
		 * stored under the service name. A reply containing "Started" counts as success and one
		 * containing "Service Already Running" as already running. A missing reply or an ErrMsg
		 * leads to a failure event. One audit entry is written per service; the shared auditProps
		 * has its DESCRIPTION overwritten on each pass.
		 */
		private void restartServicesUsingAgent(String serverName,
				Hashtable services) {
			Vector successfullyStarted = new Vector();
			Vector restartFailed = new Vector();
			Vector alreadyRunning = new Vector();
			Vector notExist = new Vector();
			Properties auditProps = new Properties();
			auditProps.put("TIME", System.currentTimeMillis() + "");
			auditProps
					.put("OPERATIONID",
							OpManagerServerUtil.auditOperations
									.get("webclient.audit.agent.ntservice.restart")
									+ "");
			auditProps.put("USERNAME", "System");
			auditProps.put("LEVEL", 3);
			auditProps.put("MOID", MODBUtil.getInstance().getMoID(serverName)
					+ "");
			try {
				auditProps.put("CLIENTADDRESS", NmsUtil.localHostName);
			} catch (Exception e) {
				e.printStackTrace();
			}

			for (Enumeration en = services.keys(); en.hasMoreElements();) {
				String origName = (String) en.nextElement();
				String serviceName = (String) services.get(origName);
				serviceName = serviceName.trim();
				Map processData = null;
				try {
					Properties requestDetails = new Properties();
					requestDetails.setProperty("REQUEST_TYPE",
							"RESTART_SERVICE");
					requestDetails.setProperty("SERVICE_NAME", serviceName);
					requestDetails.setProperty("actionToCall", "discover");
					processData = (Map) AgentUtil.getDataforRequestViaAgent(
							requestDetails, serverName, Boolean.TRUE);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if ((processData == null)
						|| (processData.containsKey("ErrMsg"))) {
					generateFailureEvent(processData != null ? (String) processData.get("ErrMsg") : null,
							origName, serverName);
					auditProps
							.put(
									"DESCRIPTION",
									MessageFormat
											.format(
													NmsUtil
															.GetString(StatusMessages.NTSERVICERESTARTFAILEDMSG),
													new Object[] { serviceName }));
				} else {
					String result = (String) processData.get(serviceName);
					if (result == null) {
						restartFailed.addElement(origName);
						auditProps
								.put(
										"DESCRIPTION",
										MessageFormat
												.format(
														NmsUtil
																.GetString(StatusMessages.NTSERVICERESTARTFAILEDMSG),
														new Object[] { serviceName }));
					}
					if ((result != null) && (result.contains("Started"))) {
						auditProps
								.put(
										"DESCRIPTION",
										MessageFormat
												.format(
														NmsUtil
																.GetString(StatusMessages.NTSERVICERESTARTSUCCESSSINGULARMSG),
														new Object[] { serviceName }));
						successfullyStarted.addElement(origName);
					} else if ((result != null)
							&& (result.contains("Service Already Running"))) {
						auditProps
								.put(
										"DESCRIPTION",
										MessageFormat
												.format(
														NmsUtil
																.GetString(StatusMessages.NTSERVICEALREADYRUNNINGSINGULARMSG),
														new Object[] { serviceName }));
						alreadyRunning.addElement(origName);
					} else {
						auditProps
								.put(
										"DESCRIPTION",
										MessageFormat
												.format(
														NmsUtil
																.GetString(StatusMessages.NTSERVICENOTEXISTSINGULARMSG),
														new Object[] { serviceName }));
						notExist.addElement(origName);
					}
				}
				AuditUtil.getInstance().auditEntry(auditProps);
			}
			// Summary events are raised after the loop, one per non-empty outcome list.
			if (!restartFailed.isEmpty()) {
				generateInfoEvent(restartFailed, serverName,
						StatusMessages.NTSERVICERESTARTFAILEDMSG,
						StatusMessages.NTSERVICERESTARTFAILEDMSG);
			}
			if (!successfullyStarted.isEmpty()) {
				generateInfoEvent(successfullyStarted, serverName,
						StatusMessages.NTSERVICERESTARTSUCCESSSINGULARMSG,
						StatusMessages.NTSERVICERESTARTSUCCESSPLURALMSG);
			}
			if (!alreadyRunning.isEmpty()) {
				generateInfoEvent(alreadyRunning, serverName,
						StatusMessages.NTSERVICEALREADYRUNNINGSINGULARMSG,
						StatusMessages.NTSERVICEALREADYRUNNINGPLURALMSG);
			}
			if (!notExist.isEmpty()) {
				generateInfoEvent(notExist, serverName,
						StatusMessages.NTSERVICENOTEXISTSINGULARMSG,
						StatusMessages.NTSERVICENOTEXISTPLURALMSG);
			}
		}

		/**
		 * Runs restart_service.vbs with the service name as the argument, once per service. An
		 * ErrorMsg raises a failure event and moves on to the next service. Unlike the agent path,
		 * Vector.contains requires a whole output line equal to "Started" or "Service Already
		 * Running".
		 */
		private void restartServices(String serverName, Hashtable services,
				HRDetails hrDet) {
			WindowsScriptExecuter winMonitor = new WindowsScriptExecuter();
			String command = "restart_service.vbs";
			Vector args = null;
			Hashtable commandHash = null;
			String userName = "";
			String password = "";
			Vector successfullyStarted = new Vector();
			Vector restartFailed = new Vector();
			Vector alreadyRunning = new Vector();
			Vector notExist = new Vector();

			if (!winMonitor.isResourceLocalHost(deviceIPorDNS)) {
				userName = hrDet.getUserName();
				password = hrDet.getPassWord();
			}

			for (Enumeration en = services.keys(); en.hasMoreElements();) {
				String origName = (String) en.nextElement();
				String serviceName = (String) services.get(origName);
				serviceName = serviceName.trim();

				args = new Vector();
				commandHash = new Hashtable();
				commandHash.put(command, new Vector());

				args.addElement(serviceName);
				Hashtable outputHash = winMonitor.executeCommands(deviceIPorDNS,
						userName, password, commandHash, args);

				if (outputHash.containsKey("ErrorMsg")) {
					// Script execution has failed
					generateFailureEvent(
							(String) outputHash.get("ErrorMsg"), origName,
							serverName);
					continue;
				}
				Vector outputVec = null;
				ProcessOutput outputObj = (ProcessOutput) outputHash
						.get(command);
				if (outputObj.getCollectedStatus()) {
					outputVec = (Vector) outputObj.getOutputData();
				}

				if (outputVec == null) {
					restartFailed.addElement(origName);
				}

				if ((outputVec != null) && (outputVec.contains("Started"))) {
					successfullyStarted.addElement(origName);
				} else if ((outputVec != null)
						&& (outputVec.contains("Service Already Running"))) {
					alreadyRunning.addElement(origName);
				} else {
					notExist.addElement(origName);
				}
			}
			userName = null;
			password = null;
			hrDet = null;

			if (!restartFailed.isEmpty()) {
				generateInfoEvent(restartFailed, serverName,
						StatusMessages.NTSERVICERESTARTFAILEDMSG,
						StatusMessages.NTSERVICERESTARTFAILEDMSG);
			}
			if (!successfullyStarted.isEmpty()) {
				generateInfoEvent(successfullyStarted, serverName,
						StatusMessages.NTSERVICERESTARTSUCCESSSINGULARMSG,
						StatusMessages.NTSERVICERESTARTSUCCESSPLURALMSG);
			}
			if (!alreadyRunning.isEmpty()) {
				generateInfoEvent(alreadyRunning, serverName,
						StatusMessages.NTSERVICEALREADYRUNNINGSINGULARMSG,
						StatusMessages.NTSERVICEALREADYRUNNINGPLURALMSG);
			}
			if (!notExist.isEmpty()) {
				generateInfoEvent(notExist, serverName,
						StatusMessages.NTSERVICENOTEXISTSINGULARMSG,
						StatusMessages.NTSERVICENOTEXISTPLURALMSG);
			}
		}

		/**
		 * The table keys are display names, so the event lists the names users see.
		 */
		private void generateNotTriedEvent(Hashtable services, String serverName) {
			Vector serviceNames = new Vector();
			for (Enumeration en = services.keys(); en.hasMoreElements();) {
				serviceNames.addElement(en.nextElement());
			}
			generateInfoEvent(serviceNames, serverName,
					StatusMessages.NTSERVICENOTTRIEDSINGULARMSG,
					StatusMessages.NTSERVICENOTTRIEDPLURALMSG);
		}

		/**
		 * One name uses the singular pattern; several are joined by formatString into the plural
		 * pattern, e.g. three names give "A, B and C".
		 */
		private void generateInfoEvent(Vector serviceNames, String serverName,
				String singularMsg, String pluralMsg) {
			int size = serviceNames.size();
			String text;
			if (size == 1) {
				String[] args = { (String) serviceNames.elementAt(0) };
				text = MessageFormat.format(singularMsg, (Object[]) args);
			} else {
				String[] args = { formatString(serviceNames) };
				text = MessageFormat.format(pluralMsg, (Object[]) args);
			}
			generateInfoEvent(serverName, text);
		}

		/**
		 * {0} is the service and {1} the error text; on the agent path the error is null when no
		 * reply came back at all.
		 */
		private void generateFailureEvent(String errorMsg, String serviceName,
				String serverName) {
			String[] args = { serviceName, errorMsg };
			String text = MessageFormat.format(
					StatusMessages.NTSERVICERESTRATFAILEDWITHTEXTMSG,
					(Object[]) args);
			generateInfoEvent(serverName, text);
		}

		/**
		 * Every recovery message uses entity serverName + "_Poll" and EVENTTYPE "Server Restart".
		 * If EventAPI is unavailable, the event is not added, and any exception is only printed.
		 */
		private void generateInfoEvent(String serverName, String text) {
			Event evt = new Event();
			evt.setCategory(category);
			evt.setEntity(serverName + "_Poll");
			evt.setSeverity(NTServicesUtil.getInstance().getInfoSeverity());
			evt.setSource(serverName);
			evt.setText(text);
			evt.setTime(System.currentTimeMillis());

			Properties evtProp = new Properties();
			evtProp.put("EVENTTYPE", "Server Restart");
			evt.setProperties(evtProp);

			try {
				EventAPI eApi = (EventAPI) NmsWrapperUtil.getAPI("EventAPI");
				if (eApi != null) {
					eApi.addEvent(evt);
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
}
