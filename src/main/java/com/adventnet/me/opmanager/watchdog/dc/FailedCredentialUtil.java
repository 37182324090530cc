/*
 * Tests the credential a device uses for one monitoring protocol (SNMP, WMI, CLI, VMware, Xen,
 * Nutanix, UCS, IPMI or ACI) and acts on the outcome. testCredential looks up the credential in
 * the database, runs a protocol-specific probe, and turns the probe's reason string into a result
 * of Passed, Failed, NoCredential or Skipped. That result can then suspend, disable or re-enable
 * the device's poll definitions through perfromAddtionalActions. It also passes through
 * notifyFailures, which raises or clears a credential alarm and records failures. Failures are
 * kept in a static device-to-protocols cache and mirrored in the database, and static flags set
 * outside this class decide which notifications fire.
 */
package com.adventnet.me.opmanager.watchdog.dc;

import com.adventnet.cli.CLISession;
import com.adventnet.cli.transport.ConnectException;
import com.adventnet.cli.transport.LoginException;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.credential.ScheduleTestCredentialUtil;
import com.adventnet.me.opmanager.server.discovery.OSFinder;
import com.adventnet.me.opmanager.server.hostresource.CLITelnetHandler;
import com.adventnet.me.opmanager.server.snmp.OPMSnmpAPIUtil;
import com.adventnet.me.opmanager.server.ucs.UCSLoginHandler;
import com.adventnet.me.opmanager.server.util.CredentialTest;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.server.wineventlog.EventLogDBUtil;
import com.adventnet.netflow.flow.util.NetFlowExtendedUtil;
import com.adventnet.netflow.flow.util.NetFlowUtil;
import com.adventnet.nms.alertdb.Alert;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.snmp.beans.ErrorMessages;
import com.adventnet.snmp.beans.SnmpTarget;
import com.adventnet.snmp.mibs.MibOperations;
import com.adventnet.snmp.snmp2.SnmpSession;
import com.calvodex.opmanager.ipmi.IPMIUtil;
import com.calvodex.opmanager.nutanix.NutanixConstants;
import com.calvodex.opmanager.nutanix.NutanixCredential;
import com.calvodex.opmanager.nutanix.NutanixDiscoveryUtil;
import com.calvodex.opmanager.virtual.vmware.VMwareAPIUtil;
import com.calvodex.opmanager.virtual.vmware.util.VMwareCredInfo;
import com.calvodex.opmanager.virtual.vmware.util.VMwareCredentialUtil;
import com.calvodex.opmanager.virtual.vmware.util.VMwareServerObject;
import com.calvodex.opmanager.virtual.xen.XenConnection;
import com.calvodex.opmanager.virtual.xen.XenSessionHandler;
import com.calvodex.opmanager.virtual.xen.util.XenCredInfo;
import com.calvodex.opmanager.virtual.xen.util.XenCredentialUtil;
import com.me.opmanager.server.cache.DeviceCache;
import com.me.opmanager.server.cache.DeviceCacheHandler;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

public class FailedCredentialUtil
{
	/**
	 * Single shared instance, created lazily on the first getInstance call; building it runs
	 * initialize, which fills testCredenActions.
	 */
	private static FailedCredentialUtil fcUtil;
	/**
	 * Notification switches read by notifyFailures: the alarm flag gates generatealarm, and the
	 * email and push flags gate the two notification hooks. They are public and static, so other
	 * code sets them; here they are only read.
	 */
	public static boolean isAlertNeededForFailedCred = false;
	public static boolean isEmailNeededForFailedCred = false;
	public static boolean isPushNoficNeedForFailedCred = false;
	/**
	 * Severity given to the event raised when a credential test fails. generatealarm also compares
	 * it with an existing alert's severity to decide whether a new event is needed.
	 */
	public static int severityForCredentialAlert = 1;
	/**
	 * Resume and suspend preferences are only exposed through the static getters at the end of the
	 * class; nothing in this class reads them to choose an action.
	 */
	public static int credBasedResumePreference = FailedPDConstants.TEST_CRED_THEN_TEST_AND_ENABLE;
	public static int credBasedSuspendPreference = 0;
	/**
	 * Action codes that involve a credential test. The list is static, but entries are added in
	 * the constructor, so the list is empty until getInstance first builds the instance.
	 */
	public static List<Integer> testCredenActions = new ArrayList<Integer>();
	/**
	 * Device name mapped to the protocol values whose credential is currently marked failed.
	 * checkAndUpdateFailedCredentialDBandCache keeps it in step with the failed-credential table,
	 * and isAlreadyCredentilalFailed reads it so a repeated failure is not written twice.
	 */
	private static ConcurrentHashMap<String,Vector<String>> failedCredentails = new ConcurrentHashMap<String,Vector<String>>();
	
	/**
	 * Returns the shared instance, creating it on first use; callers should go through this rather
	 * than the private constructor.
	 */
	public static FailedCredentialUtil getInstance()
	{
		if(fcUtil == null)
		{
			fcUtil = new FailedCredentialUtil();
		}
		return fcUtil;
	}
	
	private FailedCredentialUtil()
	{
		initialize();
	}
	
	/**
	 * Loads the credential-test action codes into the static testCredenActions list; it runs once
	 * for each instance that is built.
	 */
	private void initialize()
	{
		testCredenActions.add(FailedPDConstants.TEST_CRED_AND_NOTIFY);
		testCredenActions.add(FailedPDConstants.TEST_CRED_AND_ENABLE);
		testCredenActions.add(FailedPDConstants.TEST_CRED_THEN_TEST_AND_ENABLE);
		testCredenActions.add(FailedPDConstants.TEST_CRED_AND_SUSPEND);
		testCredenActions.add(FailedPDConstants.TEST_CRED_AND_DISABLE);
		testCredenActions.add(FailedPDConstants.TEST_CRED_AND_NOTIFY);
	}
	
	/**
	 * Convenience form with action 0 and no prior reason; because action 0 is excluded from the
	 * additional-action step, this form never suspends, disables or enables poll definitions.
	 */
	public Properties testCredential(String deviceName ,Protocols protocol)
	{
		return testCredential(deviceName, protocol, 0, null);
	}

	//Tests the credential associated with the device for the given protocol, if any
	public Properties testCredential(String deviceName ,Protocols protocol,int actionToDo,String oldReason)
	{
		// Stays null if an exception escapes before the result is built, so callers can receive
		// null rather than a Properties object.
		Properties resultProps = null;
		try
		{
			String failReason = null;
			Properties credProps = null;
			// The down state is taken before the credential test but only used later in the result
			// chain. A down device with no credential is still reported as NoCredential, while a
			// down device with a credential is reported as Skipped whatever its test returned.
			boolean isDeviceDown = isDeviceDown(deviceName);
			if(isDeviceDown && FailedPDConstants.isAdditionalLog){FailedPDLogger.printAdditionalLog(1, "Credential :: testCredential :: isDeviceDown :: "+isDeviceDown);}
			DeviceCache cache = null;
			// Each case sets credProps to the looked-up credential (null when none is associated)
			// and failReason to the probe outcome. An empty string means passed, "Skipped" means
			// not tested, other text is the failure message, and null means no probe ran or none
			// matched.
			switch(protocol){
			case SNMP:
				if((credProps = getDeviceAssociatedSNMPCredential(deviceName)) != null)
				{
					String ipAddress = null;
					if(((cache = DeviceCacheHandler.getInstance().getDevice(deviceName)) != null) && ((ipAddress = cache.getIpAddress()) != null) && NetFlowUtil.ipVsId.get(ipAddress) != null
							&& !ipAddress.equalsIgnoreCase((String) NetFlowExtendedUtil.ridVsmip.get(NetFlowUtil.ipVsId.get(ipAddress))))
					{
						failReason = "Skipped";
						FailedPDLogger.printLog(1, "Credential :: testCredential operation is skipped for "+ipAddress+" since its mapped with Management IP.");
					}
					else
					{
						// Only the stored snmpProtocol values "snmpv2" and "snmpv3" are tested;
						// any other value leaves failReason null, which the chain below reports as
						// Failed with the generic error message.
						if("snmpv2".equals(credProps.getProperty("snmpProtocol")))
						{
							failReason = testSNMPV2Credential(credProps);
						}else if("snmpv3".equals(credProps.getProperty("snmpProtocol")))
						{
							failReason = testSNMPV3Credential(credProps);
						}
					}
				}
				break;
			case WMI:
				OpManagerUtil opUtil = OpManagerUtil.getInstance();
				// WMI is tested only for devices OpManagerUtil classes as Microsoft; other devices
				// are reported as Skipped without a database lookup.
				if(opUtil.isMicrosoftDevice(deviceName))
				{
					if((credProps = getDeviceAssociatedWMICredential(deviceName)) != null)
					{
						failReason = testWMICredential(credProps);
					}
				}else
				{
					failReason = "Skipped";
					FailedPDLogger.printLog(1, "Credential :: testCredential :: Skipped test credential for "+deviceName+" because it is not based on WMI protocol.");
				}
				break;
			case CLI:
				OpManagerUtil opUtl = OpManagerUtil.getInstance();
				// CLI is tested only when OpManagerUtil says the device supports CLI; otherwise
				// the result is Skipped.
				if(opUtl.isCLISupportedDevice(deviceName))
				{
					if((credProps = getDeviceAssociatedCLICredential(deviceName)) != null)
					{
						failReason = testCLICredential(credProps);
					}
				}
				else
				{
					failReason = "Skipped";
					FailedPDLogger.printLog(1, "Credential :: testCredential :: Skipped test credential for "+deviceName+" because it is not based on CLI protocol or devicetype is Unknown");
				}
				break;
			case VIWEBSERVICE:
				if((credProps = getDeviceAssociatedVMWareCredential(deviceName)) != null)
				{
					failReason = testVMWareCredential(credProps);
				}
				break;
			case XENSERVICE:
				if((credProps = getDeviceAssociatedXenCredential(deviceName)) != null)
				{
					failReason = testXenCredential(credProps);
				}
				break;
			case PRISMAPI:
				if((credProps = getDeviceAssociatedNutanixCredential(deviceName)) != null)
				{
					failReason = testNutanixCredential(credProps);
				}
				break;
			case UCS:
				if((credProps = getDeviceAssociatedUCSCredential(deviceName)) != null)
				{
					failReason = testUCSCredential(credProps);
				}
				break;
			case IPMI:
				// IPMI and ACI share one REST API credential lookup, distinguished only by the
				// MODEL value passed as the filter.
				if((credProps = getDeviceAssociatedRESTAPICredential(deviceName,"IPMI")) != null)
				{
					failReason = testIPMICredential(credProps);
				}
				break;
			case ACI:
				if((credProps = getDeviceAssociatedRESTAPICredential(deviceName,"ACI")) != null)
				{
					failReason = testACICredential(credProps);
				}
				break;
			default:
				break;
			}
			// The order of these checks decides the result. Skipped beats everything, then a
			// missing credential, then device down, then pass ("") and fail. For example, a down
			// device whose credential passed still reports Skipped with the device-down message,
			// because isDeviceDown is checked before the empty reason.
			resultProps = new Properties();
			// The protocol's friendly name is used as the property key for the human-readable
			// message, so callers read resultProps.getProperty(credType) next to the "result" key.
			String credType = MonitorTypes.getInstance().getFriendlyNameOfType(protocol.getValue());
			if("Skipped".equals(failReason))
			{
				resultProps.setProperty("result", "Skipped");
				resultProps.setProperty(credType, NmsUtil.GetString("webclient.api.searchdevices.notfound"));
			}
			else if(credProps == null)
			{
				resultProps.setProperty("result", "NoCredential");
				resultProps.setProperty(credType, MessageFormat.format(NmsUtil.GetString("opm.perf.watchdog.no.credential"),credType));
			}
			else if(isDeviceDown)
			{
				resultProps.setProperty("result", "Skipped");
				resultProps.setProperty(credType, NmsUtil.GetString("webclient.general.devicedown"));

			}
			else if("".equals(failReason))
			{
				resultProps.setProperty("result", "Passed");
				resultProps.setProperty(credType, NmsUtil.GetString("opm.perf.watchdog.credential.test.passed"));
			}else if(failReason == null)
			{
				resultProps.setProperty("result", "Failed");
				resultProps.setProperty(credType, NmsUtil.GetString("opm.perf.watchdog.credential.test.error"));
				FailedPDLogger.printLog(4, "Credential :: testCredential :: Result ::"+deviceName+"::"+protocol.getValue()+" - credential test not success and failReason is Null");
			}else{
				resultProps.setProperty("result", "Failed");
				resultProps.setProperty(credType,failReason);
			}
			FailedPDLogger.printLog(4, "Credential :: testCredential :: Result ::"+deviceName+"::"+protocol.getValue()+" is "+resultProps);
			if(FailedPDConstants.isAdditionalLog)
			{FailedPDLogger.printAdditionalLog(1, "Credential :: testCredential :: actionToDo- :"+actionToDo+", and resultProps ::"+resultProps);}//No I18n
			// Follow-up poll actions run only when a real action code was passed: 0 means none,
			// and DO_NOT_NOTIFY suppresses both actions and notifications.
			if(actionToDo != 0 && actionToDo != FailedPDConstants.DO_NOT_NOTIFY){
				perfromAddtionalActions(deviceName, protocol, resultProps,actionToDo);
			}
			// The message passed on is the text stored under the friendly-name key, so the alarm
			// carries the same wording as the test result.
			if(actionToDo != FailedPDConstants.DO_NOT_NOTIFY){
				notifyFailures(deviceName, protocol, resultProps.getProperty("result"),resultProps.getProperty(credType),null);
			}
		}catch(Exception e)
		{
			FailedPDLogger.printErr(1, "Credential :: Exception in Test - "+deviceName+"::"+protocol.getValue()+" - "+e.getMessage(),e);
		}
		return resultProps;
	}
	
	/**
	 * Finds the SNMP credential mapped to the device by joining the credential map to the managed
	 * object, with left joins to the v2 and v3 detail tables. Only the first map row is used. When
	 * a v2 details row exists it wins over a v3 row, and null is returned when there is no map row
	 * or neither detail row exists.
	 */
	private Properties getDeviceAssociatedSNMPCredential(String deviceName)
	{
		try
		{
			SelectQuery selectQuery = new SelectQueryImpl(new Table("SNMPCREDENTIALMAP"));
			selectQuery.addSelectColumn(new Column("SNMPCREDENTIALMAP", "*"));
			selectQuery.addSelectColumn(new Column("MANAGEDOBJECT", "*"));
			selectQuery.addSelectColumn(new Column("SNMPCREDENTIALDETAILS", "*"));
			selectQuery.addSelectColumn(new Column("SNMPV3CREDENTIALDETAILS", "*"));
			selectQuery.addJoin(new Join("SNMPCREDENTIALMAP", "MANAGEDOBJECT", new String[]{"MOID"}, new String[]{"MOID"}, Join.INNER_JOIN));
			selectQuery.addJoin(new Join("SNMPCREDENTIALMAP", "SNMPCREDENTIALDETAILS", new String[]{"CREDENTIALID"}, new String[]{"CREDENTIALID"}, Join.LEFT_JOIN));
			selectQuery.addJoin(new Join("SNMPCREDENTIALMAP", "SNMPV3CREDENTIALDETAILS", new String[]{"CREDENTIALID"}, new String[]{"CREDENTIALID"}, Join.LEFT_JOIN));
			selectQuery.setCriteria(new Criteria(new Column("MANAGEDOBJECT", "NAME"), deviceName, QueryConstants.EQUAL));
			selectQuery.addSortColumn(new SortColumn("MANAGEDOBJECT", "NAME", true));
			DataObject dataObj = DataAccess.get(selectQuery);
			Iterator itr = dataObj.getRows("SNMPCREDENTIALMAP");
			if(!itr.hasNext())
			{
				return null;
			}
			Row snmpCredentialMapRow =  (Row)itr.next();
			Row managedObjectRow = dataObj.getRow("MANAGEDOBJECT",snmpCredentialMapRow);
			Row snmpCredetailsRow = dataObj.getRow("SNMPCREDENTIALDETAILS",snmpCredentialMapRow);
			Row snmpV3CredetailsRow = dataObj.getRow("SNMPV3CREDENTIALDETAILS",snmpCredentialMapRow);
			String agentName = (String) managedObjectRow.get("NAME");
			if(snmpCredetailsRow != null)
			{
				String snmpv2ReadCommunity = (String) snmpCredetailsRow.get("READCOMMUNITY");
				
				Properties v2Props = new Properties();
				v2Props.setProperty("deviceName", agentName);
				v2Props.setProperty("community", snmpv2ReadCommunity);
				// PORT is converted through toString and parsed, so it is stored as an Integer
				// whatever numeric type the column returns; testSNMPV2Credential casts it back to
				// Integer.
				v2Props.put("port", Integer.parseInt(snmpCredetailsRow.get("PORT").toString()));
				v2Props.put("retries", (Integer)snmpCredetailsRow.get("RETRIES"));
				v2Props.put("timeout", (Integer)snmpCredetailsRow.get("TIMEOUT"));
				v2Props.put("snmpProtocol", "snmpv2");
				return v2Props;
			}else if(snmpV3CredetailsRow != null)
			{
				Properties v3Props = new Properties();
				v3Props.setProperty("deviceName", agentName);
				String userName = (String) snmpV3CredetailsRow.get("USERNAME");
				// Properties rejects null values, so each optional v3 field is only set when the
				// column is non-null; a missing field simply reads back as null in
				// testSNMPV3Credential.
				if(userName != null)
				{
					v3Props.setProperty("userName", userName);
				}
				String contextName = (String) snmpV3CredetailsRow.get("CONTEXTNAME");
				if(contextName != null)
				{
					v3Props.setProperty("contextName", contextName);
				}
				v3Props.put("port", (Integer)snmpV3CredetailsRow.get("PORT"));
				
				String authProtocol = (String) snmpV3CredetailsRow.get("AUTHPROTOCOL");
				String authPassword = (String) snmpV3CredetailsRow.get("AUTHPASSWORD");
				String privProtocol = (String) snmpV3CredetailsRow.get("PRIVPROTOCOL");
				String privPassword = (String) snmpV3CredetailsRow.get("PRIVPASSWORD");
				Integer securityLevelStr = (Integer)snmpV3CredetailsRow.get("SECURITYLEVEL");
				if(authProtocol != null)
				{
					v3Props.setProperty("authProtocol", authProtocol);
				}
				if(authPassword != null)
				{
					v3Props.setProperty("authPassword", authPassword);
				}
				if(privProtocol != null)
				{
					v3Props.setProperty("privProtocol", privProtocol);
				}
				if(privPassword != null)
				{
					v3Props.setProperty("privPassword", privPassword);
				}
				if(securityLevelStr != null)
				{
					v3Props.put("securityLevel", securityLevelStr);
				}
				v3Props.put("timeout", (Integer)snmpV3CredetailsRow.get("TIMEOUT"));
				v3Props.put("retries", (Integer)snmpV3CredetailsRow.get("RETRIES"));
				v3Props.put("snmpProtocol", "snmpv3");
				return v3Props;
			}
		} catch (Exception e)
		{
			FailedPDLogger.printErr(1, "Credential :: Exception :: Getting SNMP :: "+deviceName+" :: "+e.getMessage(), e);
		}
		return null;
	}
	
	/**
	 * Probes an SNMP v2 credential with one GET to the device's polling address and returns "" on
	 * success or an error text on failure. When no polling address is found, it returns the empty
	 * reason untested, which testCredential reads as a pass.
	 */
	public String testSNMPV2Credential(Properties snmpProps)
	{
		String deviceName = snmpProps.getProperty("deviceName");
		String community =  snmpProps.getProperty("community");
		int port = (Integer) snmpProps.get("port");
		int timeout = (Integer)snmpProps.get("timeout");
		int retries = (Integer) snmpProps.get("retries");
		SnmpTarget target = null;
		boolean result = true;
		String reason = "";
		try
		{
			// The probe targets the address returned by getPollUsing rather than the stored device
			// name, so it reaches the device the same way polling does.
			String collectMachineName = APIUtil.getInstance().getPollUsing(deviceName, true);
			if(collectMachineName == null)
			{
				FailedPDLogger.printAdditionalLog(1, "Credential :: Test Skipped ::"+deviceName+"::SNMPV2 :: due to collectMachineName is null");
				return reason;
			}
			if(FailedPDConstants.isAdditionalLog){FailedPDLogger.printAdditionalLog(4, "HADebug :: FailedCredentialUtil.testSNMPV2Credential :: address for "+deviceName+" is "+collectMachineName);}
			target = new SnmpTarget();
			target.setTargetHost(collectMachineName);
			target.setObjectID(".1.3.6.1.2.1.1.2.0");
			// The GET is tried first with version setting 1; only when that returns null is it
			// retried with setting 0. Either response counts as success, so a device answering
			// only the second form still passes.
			target.setSnmpVersion(1);
			target.setTargetPort(port);
			target.setCommunity(community);
			target.setTimeout(timeout);
			target.setRetries(retries);
			String v2Result = target.snmpGet();
			if(v2Result != null)
			{
				result = true;
			}else
			{
				target.setSnmpVersion(0);
				String v1Result = target.snmpGet();
				result = v1Result != null;
			}
			if(!result)
			{
				// On failure the SnmpTarget error string becomes the reason, with the "Error:"
				// label removed so it reads cleanly inside the alarm text.
				reason = target.getErrorString().replaceAll("Error:", "");
			}
			if(FailedPDConstants.isAdditionalLog) FailedPDLogger.printAdditionalLog(1,"Credential :: Test Result - SNMPV2 :: "+deviceName+" :: Error? : "+reason);
		} catch (Exception e)
		{
			FailedPDLogger.printErr(1, "Credential :: Exception :: SNMPV2 Test :: "+deviceName+" :: "+e.getMessage(), e);
			reason = NmsUtil.GetString("opm.perf.watchdog.credential.test.error");
		}
		return reason;
	}
	
	/**
	 * Probes an SNMP v3 credential with one GET, using a session from OPMSnmpAPIUtil and the
	 * stored user and context names. It maps selected SnmpTarget error codes to localized
	 * messages, returns "" on success, and always releases the target in the finally block.
	 */
	private String testSNMPV3Credential(Properties snmpProps) {
		String deviceName = snmpProps.getProperty("deviceName");
		String userName = snmpProps.getProperty("userName");
		String contextName = snmpProps.getProperty("contextName");
		int port = (Integer) snmpProps.get("port");
		int timeout = (Integer)snmpProps.get("timeout");
		int retries = (Integer)snmpProps.get("retries");
		SnmpTarget target = null;
		String reason = "";
		try
		{
			String collectMachineName = APIUtil.getInstance().getPollUsing(deviceName, true);
			if(collectMachineName == null)
			{
				FailedPDLogger.printAdditionalLog(1, "Credential :: Test Skipped ::"+deviceName+"::SNMPV3 :: due to collectMachineName is null");
				return reason;
			}
			if(FailedPDConstants.isAdditionalLog){FailedPDLogger.printAdditionalLog(4, "HADebug :: FailedCredentialUtil.testSNMPV3Credential :: address for "+deviceName+" is "+collectMachineName);}
			SnmpSession snmpSession = OPMSnmpAPIUtil.getInstance().getSnmpSession(null);
			target = new SnmpTarget(snmpSession, new MibOperations());
			target.setTargetHost(collectMachineName);
			target.setTargetPort(port);
			target.setTimeout(timeout);
			target.setSnmpVersion(3);
			target.setPrincipal(userName);
			target.setContextName(contextName);
			target.setRetries(retries);
			target.setObjectID(".1.3.6.1.2.1.1.2.0");
			// Library debugging is switched on only when the SNMPV3LOG system setting holds the
			// exact string "true".
			String v3Debug = (String) OpManagerServerUtil.systemSettingsProps.get("SNMPV3LOG");
			if(v3Debug.equals("true"))
			{
				target.setDebug(true);
			}
			String resp = target.snmpGet();
			// A failure is either no response or an error code other than -1 and 0. For example, a
			// non-null response with code 0 passes, while a non-null response with code 16 fails
			// with the authentication message.
			if(resp == null || (target.getErrorCode() != -1 && target.getErrorCode() != 0)){
				int errorcode = target.getErrorCode();
				// Each listed code maps to its own resource key, and codes 49 and 53 share the
				// privacy-protocol message. Any code not listed falls through to
				// ErrorMessages.getErrorString, which supplies the library's own text for it.
				if (errorcode == 16) {
					reason = NmsUtil.GetString("webclient.admin.devicetype.rfc1213autherror");
				}
				else if (errorcode == 46) {
					reason = NmsUtil.GetString("webclient.admin.devicetype.unknownusername");
				}
				else if (errorcode == 51) {
					reason = NmsUtil.GetString("webclient.admin.devicetype.discoveryfailed");
				}
				else if (errorcode == 52) {
					reason = NmsUtil.GetString("webclient.admin.devicetype.timesyncfailed");
				}
				else if (errorcode == 48) {
					reason = NmsUtil.GetString("webclient.admin.devicetype.incorrectauthprotocol");
				}
				else if (errorcode == 49) {
					reason = NmsUtil.GetString("webclient.admin.devicetype.incorrectprivprotocol");
				}
				else if (errorcode == 47) {
					reason = NmsUtil.GetString("webclient.admin.devicetype.incorrectengineid");
				}
				else if (errorcode == 46) {
					reason = NmsUtil.GetString("webclient.admin.devicetype.unknownusername");
				}
				else if (errorcode == 44) {
					reason = NmsUtil.GetString("webclient.admin.devicetype.incorrectsecuritylevel");
				}
				else if (errorcode == 53) {
					reason = NmsUtil.GetString("webclient.admin.devicetype.incorrectprivprotocol");
				}
				else {
					reason = ErrorMessages.getErrorString(target.getErrorCode());
				}
			}
			if(FailedPDConstants.isAdditionalLog) FailedPDLogger.printAdditionalLog(1,"Credential :: Test Result - SNMPV3 :: "+deviceName+" :: Error? : "+reason);
		} catch (Exception e)
		{
			FailedPDLogger.printErr(1, "Credential :: Exception :: SNMPV3 Test :: "+deviceName+" :: "+e.getMessage(), e);
			reason = NmsUtil.GetString("opm.perf.watchdog.credential.test.error");
		}finally{
			// The target is released whether the GET succeeded, failed or threw, because it was
			// built on a session obtained from OPMSnmpAPIUtil.
			if(target != null){
				target.releaseResources();
			}
		}
		
		return reason;
	}
	
	/**
	 * Reads the WMI user and password from the first HRDetails row whose AGENTNAME equals the
	 * device name, and returns null when no row exists or the query fails. If setting a property
	 * throws, such as on a null column, the inner catch logs it and the partly filled Properties
	 * is still returned.
	 */
	private Properties getDeviceAssociatedWMICredential(String deviceName){
		Properties wmiCredProps = null;
		try
		{
			SelectQuery selectQuery = new SelectQueryImpl(new Table("HRDetails"));
			selectQuery.addSelectColumn(new Column("HRDetails", "*"));
			selectQuery.setCriteria(new Criteria(new Column("HRDetails", "AGENTNAME"), deviceName,
					QueryConstants.EQUAL));
			DataObject dataObj = DataAccess.get(selectQuery);
			Iterator itr = dataObj.getRows("HRDetails");
			if(itr.hasNext()){
				try{
					Row row = (Row)itr.next();
					wmiCredProps = new Properties();
					wmiCredProps.setProperty("deviceName", (String) row.get("AGENTNAME"));
					wmiCredProps.setProperty("userName", (String) row.get("USERNAME"));
					wmiCredProps.setProperty("password",(String) row.get("PASSWORD"));
				}catch(Exception ex){
					FailedPDLogger.printErr(1, "Credential :: Exception :: Getting WMI Inner :: "+deviceName+" :: "+ex.getMessage(), ex);
				}
			}
			return wmiCredProps;
		} catch (Exception e)
		{
			FailedPDLogger.printErr(1, "Credential :: Exception :: Getting WMI :: "+deviceName+" :: "+e.getMessage(), e);
		}
		return null;
	}
	
	/**
	 * Runs the WMI login check through OSFinder against the polling address and returns "" on
	 * success, the errMsg text on failure, or "Skipped". Skipped covers two cases: no polling
	 * address is known, or the device's agent type is MON-AGENT, which is not tested over WMI.
	 */
	private String testWMICredential(Properties wmiProps){
		String deviceName = wmiProps.getProperty("deviceName");
		String reason = "";
		try
		{
			String collectMachineName = APIUtil.getInstance().getPollUsing(deviceName, true);
			if(collectMachineName == null)
			{
				FailedPDLogger.printAdditionalLog(1, "Credential :: Test Skipped ::"+deviceName+"::WMI :: due to collectMachineName is null");
				return "Skipped";
			}
			if(FailedPDConstants.isAdditionalLog){FailedPDLogger.printAdditionalLog(4, "HADebug :: FailedCredentialUtil.testWMICredential :: address for "+deviceName+" is "+collectMachineName);}
			if("MON-AGENT".equalsIgnoreCase(APIUtil.getInstance().getDeviceAgentType(deviceName))){
				FailedPDLogger.printAdditionalLog(1, "Credential :: Test Skipped ::"+deviceName+"::WMI :: Since its Agent based device");
				return "Skipped";
			}
			Properties wmiTestResult = OSFinder.getInstance().wmiTestPrpWithErrorMessage(collectMachineName, wmiProps);
			// Boolean.valueOf treats a missing or non-"true" result property as false, so the test
			// fails and the reason becomes errMsg, which may itself be null.
			if(!Boolean.valueOf(wmiTestResult.getProperty("result")))
			{
				reason = wmiTestResult.getProperty("errMsg");
			}
			if(FailedPDConstants.isAdditionalLog) FailedPDLogger.printAdditionalLog(1,"Credential :: Test Result - WMI :: "+deviceName+" :: Error? : "+reason);
		} catch (Exception e)
		{
			FailedPDLogger.printErr(1, "Credential :: Exception :: WMI Test :: "+deviceName+" :: "+e.getMessage(), e);
			reason = NmsUtil.GetString("opm.perf.watchdog.credential.test.error");
		}
		return reason;
	}
	
	/**
	 * Builds CLI login properties from HRDetails with a left join to CLIDetails. Properties are
	 * returned only when a CLIDetails row exists; a device with HRDetails but no CLIDetails yields
	 * null, which testCredential reports as NoCredential.
	 */
	private Properties getDeviceAssociatedCLICredential(String deviceName)
	{
		Properties cliCredProps = null;
		try
		{
			SelectQuery selectQuery = new SelectQueryImpl(new Table("HRDetails"));
			selectQuery.addSelectColumn(new Column("HRDetails", "*"));
			selectQuery.addSelectColumn(new Column("CLIDetails", "*"));
			selectQuery.addJoin(new Join("HRDetails", "CLIDetails", new String[]{"AGENTNAME"}, new String[]{"AGENTNAME"}, Join.LEFT_JOIN));
			selectQuery.setCriteria(new Criteria(new Column("HRDetails", "AGENTNAME"), deviceName,
					QueryConstants.EQUAL));
			DataObject dataObj = DataAccess.get(selectQuery);
			Iterator itr = dataObj.getRows("HRDetails");
			if(itr.hasNext())
			{
				try{
					Row row = (Row)itr.next();
					Row cliDetailsRow = dataObj.getRow("CLIDetails", row);
					String userName = (String) row.get("USERNAME");
					String password = (String) row.get("PASSWORD");
					if(cliDetailsRow != null)
					{
						String cliPrompt = (String) cliDetailsRow.get("PROMPT");
						cliCredProps = new Properties();
						cliCredProps.setProperty("agentName", (String) row.get("AGENTNAME"));
						if(userName != null)
						{
							cliCredProps.setProperty("userName", userName);
						}
						if(password != null)
						{
							cliCredProps.setProperty("passWord", password);
						}
						cliCredProps.setProperty("deviceName", (String) row.get("AGENTNAME"));
						cliCredProps.setProperty("prompt", cliPrompt);
						cliCredProps.setProperty("loginPrompt", (String) cliDetailsRow.get("LOGINPROMPT"));
						cliCredProps.setProperty("passwordPrompt", (String) cliDetailsRow.get("PASSWORDPROMPT"));
						cliCredProps.setProperty("protocol", (String) cliDetailsRow.get("PROTOCOL"));
						// Numeric columns are stored as strings through String.valueOf, so a null
						// PORTNUMBER or TIMEOUT becomes the text "null" rather than throwing.
						cliCredProps.setProperty("port", String.valueOf(cliDetailsRow.get("PORTNUMBER")));
						String sshKeyFile = (String) cliDetailsRow.get("FILENAME");
						if(sshKeyFile != null)
						{
							cliCredProps.setProperty("sshKeyFile", sshKeyFile);
						}
						cliCredProps.setProperty("cliTimeout", String.valueOf(cliDetailsRow.get("TIMEOUT")));
					}
				}catch(Exception ex)
				{
					FailedPDLogger.printErr(1, "Credential :: Exception :: Getting CLI Inner :: "+deviceName+" :: "+ex.getMessage(), ex);
				}
			}
			return cliCredProps;
		} catch (Exception e)
		{
			FailedPDLogger.printErr(1, "Credential :: Exception :: Getting CLI :: "+deviceName+" :: "+e.getMessage(), e);
		}
		return null;
	}
	
	/**
	 * Treats a CLI login as successful when CLITelnetHandler returns without throwing; the session
	 * is closed at once because only the login matters. The reason is "" on success and "Skipped"
	 * when no polling address is known; otherwise it is a login-failure or connection-failure
	 * message chosen from the exception type.
	 */
	private String testCLICredential(Properties cliProps){
		String deviceName = cliProps.getProperty("agentName");
		String reason = "";
		try
		{
			String collectMachineName = APIUtil.getInstance().getPollUsing(deviceName, true);
			if(collectMachineName == null)
			{
				FailedPDLogger.printAdditionalLog(1, "Credential :: Test Skipped ::"+deviceName+"::CLI :: due to collectMachineName is null");
				return "Skipped";
			}
			if(FailedPDConstants.isAdditionalLog){FailedPDLogger.printAdditionalLog(4, "HADebug :: FailedCredentialUtil.testCLICredential :: address for "+deviceName+" is "+collectMachineName);}
			CLISession cliSession = CLITelnetHandler.getInstance().getSession(cliProps);
			if(cliSession != null)
			{
				cliSession.close();
			}
			if(FailedPDConstants.isAdditionalLog) FailedPDLogger.printAdditionalLog(1,"Credential :: Test Result - CLI :: "+deviceName+" :: Error? : "+reason);
		} catch (Exception e)
		{
			FailedPDLogger.printErr(1, "Credential :: Exception :: CLI Test :: "+deviceName+" :: "+e.getMessage(), e);
			// A LoginException normally means a login failure, but one whose message mentions
			// transport negotiation is reported as a connection failure. In that case a help link
			// is also stored on the caller's cliProps under helpURL.
			if(e instanceof LoginException){
				reason = NmsUtil.GetString("webclient.map.testcredential.loginfailure");
				if(e.getMessage() != null && e.getMessage().contains("Failed to negotiate a transport component")){
					reason = NmsUtil.GetString("webclient.map.testcredential.connectionfailure");
					cliProps.setProperty("helpURL", "https://support.example/portal/kb/articles/exception-during-logging-in-failed-to-negotiate-a-transport-component");
				}
			}
			else if(e instanceof ConnectException){
				reason = NmsUtil.GetString("webclient.map.testcredential.connectionfailure");
			}
			else{
				reason = NmsUtil.GetString("webclient.map.testcredential.loginfailure");
			}
		}finally{
			if(cliProps != null)
			{
				cliProps = null;
			}
		}
		return reason;
	}
	
	/**
	 * Loads the VMware credential of a managed object through inner joins to the credential,
	 * credential manager and vCenter property tables. A device missing any joined row returns
	 * null, and only the first map row is used.
	 */
	private Properties getDeviceAssociatedVMWareCredential(String deviceName){
		
		//Select * from VICredentialMap, VICredential, CredentialManager, ManagedObject Where  VICredentialMap.CREDENTIALID = CredentialManager.CREDENTIALID && VICredentialMap.CREDENTIALID = VICredential.CRED_ID && VICredentialMap.MOID=ManagedObject.MOID order by ManagedObject.NAME
		try {
			SelectQuery selQ = new SelectQueryImpl(new Table ("VICredentialMap"));
			selQ.addSelectColumn(new Column ("VICredentialMap","*"));
			selQ.addSelectColumn(new Column ("VICredential","*"));
			selQ.addSelectColumn(new Column ("CredentialManager","*"));
			selQ.addSelectColumn(new Column ("ManagedObject","*"));
			selQ.addSelectColumn(new Column ("VwVCENTERPROPS","*"));
			selQ.addSortColumn(new SortColumn("ManagedObject","NAME",true));
			
			selQ.addJoin (new Join("VICredentialMap","VICredential",new String[]{"CREDENTIALID"},new String[]{"CRED_ID"},Join.INNER_JOIN));
			selQ.addJoin (new Join("VICredentialMap","CredentialManager",new String[]{"CREDENTIALID"},new String[]{"CREDENTIALID"},Join.INNER_JOIN));
			selQ.addJoin (new Join("VICredentialMap","ManagedObject",new String[]{"MOID"},new String[]{"MOID"},Join.INNER_JOIN));
			selQ.addJoin (new Join("ManagedObject","VwVCENTERPROPS",new String[]{"MOID"},new String[]{"MOID"},Join.INNER_JOIN));
			
			Criteria selCrit = new Criteria(new Column ("ManagedObject","NAME"), deviceName, QueryConstants.EQUAL);
			selQ.setCriteria(selCrit);
			DataObject dObj = null;
			try {
				dObj =  DataAccess.get(selQ);
				if (dObj == null || dObj.isEmpty()) {
					return null;
				}
				Row VICM, MO, VCPROPS, VIC;
				Iterator credIterator = dObj.getRows("VICredentialMap");
				if (!credIterator.hasNext())return null;
				VICM = (Row)credIterator.next();
				MO				   	   = dObj.getRow("ManagedObject", 			  VICM);
				VCPROPS				   = dObj.getRow("VwVCENTERPROPS", 			  MO);
				VIC					   = dObj.getRow("VICredential", 			  VICM);
				Properties vmProps = new Properties();
				vmProps.setProperty("moName", (String)MO.get("NAME"));
				vmProps.setProperty("vcenterId", String.valueOf(VCPROPS.get("VCENTER_ID")));
				vmProps.setProperty("userName", (String)VIC.get("USERNAME"));
				vmProps.setProperty("password", (String)VIC.get("PASSWORD"));
				vmProps.setProperty("protocol", (String)VIC.get("PROTOCOL"));
				vmProps.put("port", (Integer)VIC.get("PORT"));
				vmProps.put("timeout", (Integer)VIC.get("TIMEOUT"));
				vmProps.put("retries", (Integer)VIC.get("RETRIES"));
				vmProps.put("vmDiscovery", (Boolean)VIC.get("VM_DISCOVERY"));
				return vmProps;
			}catch(DataAccessException dae){
				FailedPDLogger.printErr(1, "Credential :: Exception :: Getting VMWare Inner :: "+deviceName+" :: "+dae.getMessage(), dae);
				return null;
			}
			
		}catch(Exception e){
			FailedPDLogger.printErr(1, "Credential :: Exception :: Getting VMWare :: "+deviceName+" :: "+e.getMessage(), e);
			return null;
		}
	}
	
	/**
	 * Checks a VMware credential through VMwareCredentialUtil.checkWebService and returns "" on
	 * pass or the mapped error message. The responses "SUCCESS" and "VM-103" both count as
	 * passing.
	 */
	private String testVMWareCredential(Properties vmProps) {
		String moName = vmProps.getProperty("moName") ;
		String userName = vmProps.getProperty("userName");
		String password = vmProps.getProperty("password");
		String protocol = vmProps.getProperty("protocol");
		int port = (Integer)vmProps.get("port");
		String reason = "";
		try
		{
			VMwareCredInfo vmCredInfo = new VMwareCredInfo();
			vmCredInfo.setUserName(userName);
			vmCredInfo.setPassword(password);
			vmCredInfo.setPort(port);
			vmCredInfo.setProtocol(protocol);
			
			String response = VMwareCredentialUtil.checkWebService(moName,vmCredInfo,false,false);
			if(!"SUCCESS".equalsIgnoreCase(response) && !"VM-103".equalsIgnoreCase(response))
			{
				reason = VMwareCredentialUtil.getInstance().getErrorMessage(response);
			}
			else
			{
				// On a pass, the server's performance counter list is loaded into
				// VMwareServerObject if it is still empty; an empty reply from the API leaves the
				// cache untouched.
				Map countersMap = VMwareServerObject.getInstance(moName).getCountersInfo();
				if(countersMap.isEmpty()){
					countersMap = VMwareAPIUtil.getServerAvailablePerfCounters(moName);
					if(!countersMap.isEmpty())
					{
						VMwareServerObject.getInstance(moName).setCountersInfo(countersMap);
					}
				}
			}
			DeviceCache moCache = DeviceCacheHandler.getInstance().getDevice(moName);
			// For a cached device in state 4 or 5, the VMware service cache for it is cleared
			// after the test.
			if(moCache != null && (moCache.getState() == 4 || moCache.getState() == 5)){
				VMwareCredentialUtil.getInstance().clearServiceCache(moName);
			}
			if(FailedPDConstants.isAdditionalLog) FailedPDLogger.printAdditionalLog(1,"Credential :: Test Result - VMWare :: "+moName+" :: Error? : "+reason);
		} catch (Exception e)
		{
			FailedPDLogger.printErr(1, "Credential :: Exception :: VMWare Test :: "+moName+" :: "+e.getMessage(), e);
			reason = NmsUtil.GetString("opm.perf.watchdog.credential.test.error");
		}
		return reason;
	}

	/**
	 * Loads the Xen credential by joining the credential map through XenEntityMOMap to
	 * XenServerProps on ENTITY_ID = XENSERVER_ID; all joins are inner, so any missing link returns
	 * null.
	 */
	private Properties getDeviceAssociatedXenCredential(String deviceName){
		try {
			
			SelectQuery selQ = new SelectQueryImpl(new Table ("VICredentialMap"));
			selQ.addSelectColumn(new Column ("VICredentialMap","*"));
			selQ.addSelectColumn(new Column ("VICredential","*"));
			selQ.addSelectColumn(new Column ("CredentialManager","*"));
			selQ.addSelectColumn(new Column ("ManagedObject","*"));
			selQ.addSelectColumn(new Column ("XenServerProps","*"));
			selQ.addSelectColumn(new Column ("XenEntityMOMap","*"));
			selQ.addSortColumn(new SortColumn("ManagedObject","NAME",true));
			
			selQ.addJoin (new Join("VICredentialMap","VICredential",new String[]{"CREDENTIALID"},new String[]{"CRED_ID"},Join.INNER_JOIN));
			selQ.addJoin (new Join("VICredentialMap","CredentialManager",new String[]{"CREDENTIALID"},new String[]{"CREDENTIALID"},Join.INNER_JOIN));
			selQ.addJoin (new Join("VICredentialMap","ManagedObject",new String[]{"MOID"},new String[]{"MOID"},Join.INNER_JOIN));
			selQ.addJoin (new Join("ManagedObject","XenEntityMOMap",new String[]{"MOID"},new String[]{"MOID"},Join.INNER_JOIN));
			selQ.addJoin (new Join("XenEntityMOMap","XenServerProps",new String[]{"ENTITY_ID"},new String[]{"XENSERVER_ID"},Join.INNER_JOIN));
			
			Criteria selCrit = new Criteria(new Column ("ManagedObject","NAME"), deviceName, QueryConstants.EQUAL);
			selQ.setCriteria(selCrit);
			DataObject dObj = null;
			try {
				dObj =  DataAccess.get(selQ);
				if (dObj == null || dObj.isEmpty()) {
					return null;
				}
				Row VICM, MO, XMOMAP, VIC, XENPROPS;
				Iterator credIterator = dObj.getRows("VICredentialMap");

				if (!credIterator.hasNext())return null;
				VICM = (Row)credIterator.next();
				
				MO				   	   = dObj.getRow("ManagedObject", 			  VICM);
				XMOMAP				   = dObj.getRow("XenEntityMOMap", 				 	  MO);
				XENPROPS			   = dObj.getRow("XenServerProps", 			  XMOMAP);
				VIC					   = dObj.getRow("VICredential", 			  VICM);
				Properties xenProps = new Properties();
				xenProps.setProperty("moName", (String)MO.get("NAME"));
				xenProps.setProperty("xenServerId", String.valueOf(XENPROPS.get("XENSERVER_ID")));
				xenProps.setProperty("userName", (String)VIC.get("USERNAME"));
				xenProps.setProperty("password", (String)VIC.get("PASSWORD"));
				xenProps.setProperty("protocol", (String)VIC.get("PROTOCOL"));
				xenProps.put("port",Integer.valueOf((Integer)VIC.get("PORT")));
				xenProps.put("timeout", (Integer)VIC.get("TIMEOUT"));
				xenProps.put("retries", (Integer)VIC.get("RETRIES"));
				xenProps.put("vmDiscovery", (Boolean)VIC.get("VM_DISCOVERY"));
				return xenProps;
			}catch(DataAccessException dae){
				FailedPDLogger.printErr(1, "Credential :: Exception :: Getting Xen Inner :: "+deviceName+" :: "+dae.getMessage(), dae);
				return null;
			}
		}catch(Exception e){
			FailedPDLogger.printErr(1, "Credential :: Exception :: Getting Xen :: "+deviceName+" :: "+e.getMessage(), e);
			return null;
		}
	}
	
	/**
	 * Opens a Xen connection with the stored credential and reads the outcome from
	 * XenCredentialUtil.getConnectedResult. It returns "" when "success" is "true", the message
	 * otherwise, or the generic error when there is no message or an exception occurs.
	 */
	private String testXenCredential(Properties xenProps){
		String moName = xenProps.getProperty("moName") ;
		String userName = xenProps.getProperty("userName");
		String password = xenProps.getProperty("password");
		String protocol = xenProps.getProperty("protocol");
		int port = (Integer)xenProps.get("port");
		String reason = "";
		XenCredInfo xenCredInfo = new XenCredInfo();
		XenConnection xenConnInfo = null;
		try
		{
			xenCredInfo.setUserName(userName);
			xenCredInfo.setPassword(password);
			xenCredInfo.setProtocol(protocol);
			xenCredInfo.setPort(port);
			xenConnInfo = XenSessionHandler.getInstance().getXenConnectionInfo(moName,xenCredInfo);
			Properties xenResult = XenCredentialUtil.getConnectedResult(xenConnInfo);
			if(!Boolean.valueOf(xenResult.getProperty("success")))
			{
				reason = xenResult.getProperty("message");
				reason = reason != null ? reason : NmsUtil.GetString("opm.perf.watchdog.credential.test.error");
			}
			if(FailedPDConstants.isAdditionalLog) FailedPDLogger.printAdditionalLog(1,"Credential :: Test Result - Xen :: "+moName+" :: Error? : "+reason);
		} catch (Exception e)
		{
			FailedPDLogger.printErr(1, "Credential :: Exception :: Xen Test :: "+moName+" :: "+e.getMessage(), e);
			reason = NmsUtil.GetString("opm.perf.watchdog.credential.test.error");
		}finally
		{
			// The connection info is cleared in every case, including when getXenConnectionInfo
			// threw and xenConnInfo is still null.
			XenSessionHandler.clearXenSessionConnectionInfo(xenConnInfo);
		}
		return reason;
	}
	
	/**
	 * Loads the UCS credential by joining the credential map on CRED_ID to UCSCredential and
	 * CredentialManager, and on MOID to ManagedObject and UCSDevice. Only devices with a UCSDevice
	 * row can return a credential.
	 */
	private Properties getDeviceAssociatedUCSCredential(String deviceName){
		try {
			
			/*Select * from UCSCredentialMap, UCSCredential, CredentialManager, ManagedObject, UCSDevice 
             Where  UCSCredentialMap.CRED_ID = UCSCredential.CRED_ID && UCSCredentialMap.CRED_ID = CredentialManager.CREDENTIALID && UCSCredentialMap.MOID=ManagedObject.MOID && ManagedObject.MOID = UCSDevice.MOID  order by ManagedObject.NAME*/
			SelectQuery selQ = new SelectQueryImpl(new Table ("UCSCredentialMap"));
			selQ.addSelectColumn(new Column ("UCSCredentialMap","*"));
			selQ.addSelectColumn(new Column ("UCSCredential","*"));
			selQ.addSelectColumn(new Column ("CredentialManager","*"));
			selQ.addSelectColumn(new Column ("ManagedObject","*"));
			selQ.addSelectColumn(new Column ("UCSDevice","*"));
			selQ.addSortColumn(new SortColumn("ManagedObject","NAME",true));
			
			selQ.addJoin (new Join("UCSCredentialMap","UCSCredential",new String[]{"CRED_ID"},new String[]{"CRED_ID"},Join.INNER_JOIN));
			selQ.addJoin (new Join("UCSCredentialMap","CredentialManager",new String[]{"CRED_ID"},new String[]{"CREDENTIALID"},Join.INNER_JOIN));
			selQ.addJoin (new Join("UCSCredentialMap","ManagedObject",new String[]{"MOID"},new String[]{"MOID"},Join.INNER_JOIN));
			selQ.addJoin (new Join("ManagedObject","UCSDevice",new String[]{"MOID"},new String[]{"MOID"},Join.INNER_JOIN));
			
			Criteria selCrit = new Criteria(new Column ("ManagedObject","NAME"), deviceName, QueryConstants.EQUAL);
			selQ.setCriteria(selCrit);
			DataObject dObj = null;
			try {
				dObj =  DataAccess.get(selQ);
				if (dObj == null || dObj.isEmpty()) {
					return null;
				}
				Row UCSMAP, MO, UCSCRED;
				Iterator credIterator = dObj.getRows("UCSCredentialMap");
				if (!credIterator.hasNext())return null;
				UCSMAP = (Row)credIterator.next();
				MO				   	   = dObj.getRow("ManagedObject", 			  UCSMAP);
				UCSCRED				   = dObj.getRow("UCSCredential", 			  UCSMAP);
				Properties ucsProps = new Properties();
				ucsProps.setProperty("deviceName", (String)MO.get("NAME"));
				ucsProps.setProperty("userName", (String)UCSCRED.get("USERNAME"));
				ucsProps.setProperty("password", (String)UCSCRED.get("PASSWORD"));
				ucsProps.setProperty("protocol", (String)UCSCRED.get("PROTOCOL"));
				ucsProps.put("port", (Integer)UCSCRED.get("PORT"));
				ucsProps.put("timeout", (Integer)UCSCRED.get("TIMEOUT"));
				ucsProps.put("retries", (Integer)UCSCRED.get("RETRIES"));
				return ucsProps;
			}catch(DataAccessException dae){
				FailedPDLogger.printErr(1, "Credential :: Exception :: Getting UCS Inner :: "+deviceName+" :: "+dae.getMessage(), dae);
				return null;
			}
		}catch(Exception e){
			FailedPDLogger.printErr(1, "Credential :: Exception :: Getting UCS :: "+deviceName+" :: "+e.getMessage(), e);
			return null;
		}
	}
	
	/**
	 * Logs in with UCSLoginHandler and returns "" on success or the generic error text on failure
	 * or exception.
	 */
	private String testUCSCredential(Properties ucsProps){
		String reason = "";
		String deviceName = ucsProps.getProperty("deviceName") ;
		String userName = ucsProps.getProperty("userName");
		String password = ucsProps.getProperty("password");
		String protocol = ucsProps.getProperty("protocol");
		int port = (Integer)ucsProps.get("port");
		try
		{
			boolean ucsTestResult = UCSLoginHandler.getInstance().ucsTestCredential(deviceName, userName, password, protocol, port);
			DeviceCache moCache = DeviceCacheHandler.getInstance().getDevice(deviceName);
			// After the test, the UCS session is removed for a cached device in state 4 or 5.
			if(moCache != null && (moCache.getState() == 4 || moCache.getState() == 5)){
				UCSLoginHandler.getInstance().removeUCSSession(deviceName);
			}
			if(!ucsTestResult)
			{
				reason = NmsUtil.GetString("opm.perf.watchdog.credential.test.error");
			}
			if(FailedPDConstants.isAdditionalLog) FailedPDLogger.printAdditionalLog(1,"Credential :: Test Result - UCS :: "+deviceName+" :: Error? : "+reason);
		} catch (Exception e)
		{
			FailedPDLogger.printErr(1, "Credential :: Exception :: UCS Test :: "+deviceName+" :: "+e.getMessage(), e);
			reason = NmsUtil.GetString("opm.perf.watchdog.credential.test.error");
		}
		return reason;
	}
	
	/**
	 * Finds a REST API credential of the given model, "IPMI" or "ACI" here, for the device. The
	 * managed object is joined to Node and TopoObject by NAME to pick up the DNS name and IP
	 * address. The result carries the credential's name rather than its secret, and the IPMI and
	 * ACI tests pass that name on.
	 */
	private Properties getDeviceAssociatedRESTAPICredential(String deviceName,String model){
		//SELECT * FROM RESTAPICREDENTIALMAP,RESTAPICREDENTIAL,ManagedObject,Node WHERE RESTAPICREDENTIALMAP.CREDENTIALID=RESTAPICREDENTIAL.CREDENTIALID AND RESTAPICREDENTIALMAP.MOID=ManagedObject.MOID AND ManagedObject.NAME=Node.NAME AND RESTAPICREDENTIAL.MODEL='IPMI'
		try {
			SelectQuery selQ = new SelectQueryImpl(new Table ("RESTAPICREDENTIALMAP"));
			selQ.addSelectColumn(new Column ("RESTAPICREDENTIALMAP","*"));
			selQ.addSelectColumn(new Column ("RESTAPICREDENTIAL","*"));
			selQ.addSelectColumn(new Column ("CredentialManager","*"));
			selQ.addSelectColumn(new Column ("ManagedObject","*"));
			selQ.addSelectColumn(new Column ("Node","*"));
			selQ.addSelectColumn(new Column ("TopoObject","*"));
			selQ.addSortColumn(new SortColumn("ManagedObject","NAME",true));
			
			selQ.addJoin (new Join("RESTAPICREDENTIALMAP","RESTAPICREDENTIAL",new String[]{"CREDENTIALID"},new String[]{"CREDENTIALID"},Join.INNER_JOIN));
			selQ.addJoin (new Join("RESTAPICREDENTIALMAP","CredentialManager",new String[]{"CREDENTIALID"},new String[]{"CREDENTIALID"},Join.INNER_JOIN));
			selQ.addJoin (new Join("RESTAPICREDENTIALMAP","ManagedObject",new String[]{"MOID"},new String[]{"MOID"},Join.INNER_JOIN));
			selQ.addJoin (new Join("ManagedObject","TopoObject",new String[]{"NAME"},new String[]{"NAME"},Join.INNER_JOIN));
			selQ.addJoin (new Join("ManagedObject","Node",new String[]{"NAME"},new String[]{"NAME"},Join.INNER_JOIN));
			
			Criteria selCrit = new Criteria(new Column ("RESTAPICREDENTIAL","MODEL"), model, QueryConstants.EQUAL);
			selCrit = selCrit.and(new Criteria(new Column ("ManagedObject","NAME"), deviceName, QueryConstants.EQUAL));
			selQ.setCriteria(selCrit);
			DataObject dObj = null;
			try {
				dObj =  DataAccess.get(selQ);
				if (dObj == null || dObj.isEmpty()) {
					return null;
				}
				Row credMapRow, moRow, topoRow, nodeRow, credRow;
				Iterator credIterator = dObj.getRows("RESTAPICREDENTIALMAP");
				if (!credIterator.hasNext())return null;
				credMapRow = (Row)credIterator.next();
				moRow = dObj.getRow("ManagedObject", credMapRow);
				topoRow =  dObj.getRow("TopoObject",moRow);
				nodeRow = dObj.getRow("Node", moRow);
				credRow = dObj.getRow("CredentialManager", credMapRow);

				String moName = (String)moRow.get("NAME");
				Properties restAPIProps = new Properties();
				restAPIProps.setProperty("moName", moName);
				restAPIProps.setProperty("deviceName", (String)nodeRow.get("DNSNAME"));
				restAPIProps.setProperty("ipAddress", (String)topoRow.get("IPADDRESS"));
				restAPIProps.setProperty("displayName", (String)moRow.get("DISPLAYNAME"));
				restAPIProps.setProperty("type", (String) moRow.get("TYPE"));
				restAPIProps.setProperty("credName", (String)credRow.get("CREDENTIALNAME"));
				return restAPIProps;
			}catch(DataAccessException de){
				FailedPDLogger.printErr(1, "Credential :: Exception :: Getting RESTAPI Inner :: "+deviceName+" with Model :: "+model+" :: "+de.getMessage(), de);
				return null;
			}
		}catch (Exception e) {
			FailedPDLogger.printErr(1, "Credential :: Exception :: Getting RESTAPI :: "+deviceName+" with Model :: "+model+" :: "+e.getMessage(), e);
			return null;
		}
	}
	
	/**
	 * Tests an IPMI credential by name against the device's IP address, using the vendor IPMIUtil
	 * derives from the device type. The test passes only when the returned message equals
	 * "success" ignoring case; any other message becomes the generic error text.
	 */
	private String testIPMICredential(Properties ipmiProps) 
	{
		String reason = "";
		String ipAddress = ipmiProps.getProperty("ipAddress") ;
		String credName = ipmiProps.getProperty("credName");
		String type = ipmiProps.getProperty("type");
		String deviceName = ipmiProps.getProperty("moName");
		try
		{
			String vendorName = IPMIUtil.getInstance().getIPMIVendorName(type,null);
			String testMessage = new CredentialTest().testIPMIAPICredential(ipAddress,credName,vendorName);
			FailedPDLogger.printLog(1, "Credential :: Test Credential - IPMI :: "+deviceName+" | "+credName+" | "+vendorName+" :: Message : "+testMessage);
			boolean ipmiTestResult = "success".equalsIgnoreCase(testMessage) ? true : false;
			if(!ipmiTestResult)
			{
				reason = NmsUtil.GetString("opm.perf.watchdog.credential.test.error");
			}
			if(FailedPDConstants.isAdditionalLog) FailedPDLogger.printAdditionalLog(1,"Credential :: Test Result - IPMI :: "+deviceName+" :: Error? : "+reason);
		} catch (Exception e)
		{
			FailedPDLogger.printErr(1, "Credential :: Exception :: IPMI Test :: "+deviceName+" :: "+e.getMessage(), e);
			reason = NmsUtil.GetString("opm.perf.watchdog.credential.test.error");
		}
		return reason;
	}
	
	/**
	 * Tests an ACI credential by name through CredentialTest.checkACICredential; a false result or
	 * an exception gives the generic error text.
	 */
	private String testACICredential(Properties aciProps) 
	{
		String reason = "";
		String credName = aciProps.getProperty("credName");
		String deviceName = aciProps.getProperty("moName");
		try
		{
			boolean aciTestResult = new CredentialTest().checkACICredential(deviceName,credName);
			FailedPDLogger.printLog(1, "Credential :: Test Credential - ACI :: "+deviceName+" | "+credName+" :: Message : "+aciTestResult);
			if(!aciTestResult)
			{
				reason = NmsUtil.GetString("opm.perf.watchdog.credential.test.error");
			}
			if(FailedPDConstants.isAdditionalLog) FailedPDLogger.printAdditionalLog(1,"Credential :: Test Result - ACI :: "+deviceName+" :: Error? : "+reason);
		} catch (Exception e)
		{
			FailedPDLogger.printErr(1, "Credential :: Exception :: ACI Test :: "+deviceName+" :: "+e.getMessage(), e);
			reason = NmsUtil.GetString("opm.perf.watchdog.credential.test.error");
		}
		return reason;
	}
	
	
	/**
	 * Loads the Nutanix credential and the entity type from NXPARENTPROPS, reached through
	 * NXCLUSTERTOMOMAP by CLUSTER_ID = ID. The type tells NutanixDiscoveryUtil which kind of
	 * entity it is testing.
	 */
	private Properties getDeviceAssociatedNutanixCredential(String deviceName){
		try {
			SelectQuery selQ = new SelectQueryImpl(new Table ("NXCREDENTIALMAP"));
			selQ.addSelectColumn(new Column ("NXCREDENTIALMAP","*"));
			selQ.addSelectColumn(new Column ("NXCREDENTIALS","*"));
			selQ.addSelectColumn(new Column ("CredentialManager","*"));
			selQ.addSelectColumn(new Column ("ManagedObject","*"));
			selQ.addSelectColumn(new Column ("NXCLUSTERTOMOMAP","*"));
			selQ.addSelectColumn(new Column ("NXPARENTPROPS","*"));
			selQ.addSortColumn(new SortColumn("ManagedObject","NAME",true));
			
			selQ.addJoin (new Join("NXCREDENTIALMAP","NXCREDENTIALS",new String[]{"CRED_ID"},new String[]{"CRED_ID"},Join.INNER_JOIN));
			selQ.addJoin (new Join("NXCREDENTIALMAP","CredentialManager",new String[]{"CRED_ID"},new String[]{"CREDENTIALID"},Join.INNER_JOIN));
			selQ.addJoin (new Join("NXCREDENTIALMAP","ManagedObject",new String[]{"MOID"},new String[]{"MOID"},Join.INNER_JOIN));
			selQ.addJoin (new Join("ManagedObject","NXCLUSTERTOMOMAP",new String[]{"MOID"},new String[]{"MOID"},Join.INNER_JOIN));
			selQ.addJoin (new Join("NXCLUSTERTOMOMAP","NXPARENTPROPS",new String[]{"CLUSTER_ID"},new String[]{"ID"},Join.INNER_JOIN));
			
			Criteria selCrit = new Criteria(new Column ("ManagedObject","NAME"), deviceName, QueryConstants.EQUAL);
			selQ.setCriteria(selCrit);
			DataObject dObj = null;
			try {
				dObj =  DataAccess.get(selQ);
				if (dObj == null || dObj.isEmpty()) {
					return null;
				}
				Row nxCredMapRow, moRow, nxCredRow, nxClMapRow, nxRow;
				Iterator credIterator = dObj.getRows("NXCREDENTIALMAP");
				if (!credIterator.hasNext())return null;
				nxCredMapRow = (Row)credIterator.next();
				moRow = dObj.getRow("ManagedObject",nxCredMapRow);
				nxCredRow = dObj.getRow("NXCREDENTIALS", nxCredMapRow);
				nxClMapRow = dObj.getRow("NXCLUSTERTOMOMAP", moRow);
				nxRow =  dObj.getRow("NXPARENTPROPS",nxClMapRow);
				Properties nxProps = new Properties();
				nxProps.setProperty("moName", (String)moRow.get("NAME"));
				nxProps.setProperty("userName", (String)nxCredRow.get("USERNAME"));
				nxProps.setProperty("password", (String)nxCredRow.get("PASSWORD"));
				nxProps.setProperty("protocol", (String)nxCredRow.get("PROTOCOL"));
				nxProps.setProperty("type", (String)nxRow.get("ENTITY_TYPE"));
				nxProps.put("port", (Integer)nxCredRow.get("PORT"));
				nxProps.put("timeout", (Integer)nxCredRow.get("TIMEOUT"));
				return nxProps;
			}catch(DataAccessException de){
				FailedPDLogger.printErr(1, "Credential :: Exception :: Getting Nutanix Inner :: "+deviceName+" :: "+de.getMessage(), de);
				return null;
			}
		}catch (Exception e) {
			FailedPDLogger.printErr(1, "Credential :: Exception :: Getting Nutanix :: "+deviceName+" :: "+e.getMessage(), e);
			return null;
		}
	}
	
	/**
	 * Runs the Nutanix credential test and reads the result map: "Success" equal to "false" means
	 * failure. The ErrorMsg value proxy_ENABLED is replaced with the proxy-specific message, and a
	 * missing ErrorMsg is replaced with the generic error. A map without a "Success" entry throws
	 * and is handled by the catch.
	 */
	private String testNutanixCredential(Properties nutanixProps){
		String moName = nutanixProps.getProperty("moName") ;
		String userName = nutanixProps.getProperty("userName");
		String password = nutanixProps.getProperty("password");
		int port = (Integer)nutanixProps.get("port");
		int timeout = (Integer)nutanixProps.get("timeout");
		String type = (String) nutanixProps.get("type");
		NutanixCredential nxCredInfo = new NutanixCredential();
		String reason = "";
		try
		{
			nxCredInfo.setUserName(userName);
			nxCredInfo.setPassword(password);
			nxCredInfo.setPort(port);
			nxCredInfo.setTimeout(timeout);
			Map<String,String> nxResult = new NutanixDiscoveryUtil().testCredential(moName,nxCredInfo,type,false);
			if(nxResult.get("Success").equals("false"))
			{
				reason = nxResult.get("ErrorMsg");
				reason = reason != null ? ((reason.equals(NutanixConstants.proxy_ENABLED))? NmsUtil.GetString("webclient.nutanix.test.credential.failed.proxy"):reason) : NmsUtil.GetString("opm.perf.watchdog.credential.test.error");
			}
			if(FailedPDConstants.isAdditionalLog) FailedPDLogger.printAdditionalLog(1,"Credential :: Test Result - Nutanix :: "+moName+" :: Error? : "+reason);
		} catch (Exception e)
		{
			FailedPDLogger.printErr(1, "Credential :: Exception :: Nutanix Test :: "+moName+" :: "+e.getMessage(), e);
			reason = NmsUtil.GetString("opm.perf.watchdog.credential.test.error");
		}
		return reason;
	}
	
	/**
	 * Applies the requested action to the device's poll definitions based on the test result;
	 * Skipped results and a null action do nothing. Failed and NoCredential results can suspend or
	 * disable the definitions, and Passed results can re-enable failed ones. Action codes not
	 * named in the matching switch are ignored.
	 */
	private void perfromAddtionalActions(String deviceName, Protocols protocol, Properties resultProps, Integer actionToDo)
	{
		String credType = null;
		String testResult = resultProps.getProperty("result");
		if(actionToDo == null || "Skipped".equals(testResult))
		{
			return;
		}
		try{
			credType = MonitorTypes.getInstance().getFriendlyNameOfType(protocol.getValue());
			if(FailedPDConstants.isAdditionalLog) FailedPDLogger.printAdditionalLog(1, "Credential :: perfromAddtionalActions :"+deviceName+"::"+credType+"::"+testResult+"::"+actionToDo);
			if("NoCredential".equals(testResult) || "Failed".equals(testResult)){
				switch(actionToDo){
			case FailedPDConstants.SUSPEND_IMMEDIATELY:
			case FailedPDConstants.TEST_CRED_AND_SUSPEND:
				Vector<Long> monitors = null;
				// Protocols listed in VM_PROTOCOLS look up poll definitions through the report
				// server; all others use the device-and-protocol lookup.
				if(FailedPDConstants.VM_PROTOCOLS.contains(protocol.getValue()))
				{
					monitors = FailedPDDBUtil.getInstance().getPDsOfaReportServer(deviceName, protocol);
				}else{
					monitors = FailedPDDBUtil.getInstance().getPDsOfaDeviceAndProtocol(deviceName,protocol);
				}
				if(FailedPDConstants.isAdditionalLog) FailedPDLogger.printAdditionalLog(1, "Credential :: perfromAddtionalActions :: Suspending Poll ::"+deviceName+"::"+credType+"::"+monitors);
				// The suspend reason constant records whether the credential failed its test or
				// was not associated at all.
				FailedPDUtil.getInstance().processBulkOperations(monitors, FailedPDConstants.SUSPEND_OPERATION, FailedPDUtil.getInstance().getDefaultSuspendProperties(actionToDo,protocol,"Failed".equals(testResult) ? FailedPDConstants.CREDENTIAL_FAILED : FailedPDConstants.CREDENTIAL_NOT_ASSOCIATED));
				break;
			case FailedPDConstants.DISABLE_IMMEDIATELY:
			case FailedPDConstants.TEST_CRED_AND_DISABLE:
				Properties otherProps = new Properties();
				otherProps.setProperty("isUserAction", "false");
				// The disable reason reuses the test's own message when there is one, falling back
				// to a generic "verify the credential" text for the protocol.
				if(resultProps.getProperty(credType) != null)
				{
					otherProps.setProperty("reason", resultProps.getProperty(credType));
				}else
				{
					otherProps.setProperty("reason",MessageFormat.format(NmsUtil.GetString("opm.perf.watchdog.credential.test.failed.verify"),credType));
				}
				Vector<Long> pollVector = null;
				if(FailedPDConstants.VM_PROTOCOLS.contains(protocol.getValue()))
				{
					pollVector = FailedPDDBUtil.getInstance().getPDsOfaReportServer(deviceName, protocol);
				}else{
					pollVector = FailedPDDBUtil.getInstance().getPDsOfaDeviceAndProtocol(deviceName,protocol);
				}
				if(FailedPDConstants.isAdditionalLog) FailedPDLogger.printAdditionalLog(1, "Credential :: perfromAddtionalActions :: Disabling Poll ::"+deviceName+"::"+credType+"::"+pollVector);
				FailedPDUtil.getInstance().processBulkOperations(pollVector, FailedPDConstants.DISABLE_OPERATION, otherProps);
				break;
		}
			}else if("Passed".equals(testResult))
			{
				switch(actionToDo){
				// A pass with a test-then-enable action re-tests the previously failed poll
				// definitions through the test-and-update operation rather than resuming them
				// directly.
				case FailedPDConstants.TEST_THEN_ENABLE:
				case FailedPDConstants.TEST_CRED_THEN_TEST_AND_ENABLE:
					Vector<Long> enableMons = null;
					if(FailedPDConstants.VM_PROTOCOLS.contains(protocol.getValue()))
					{
						enableMons = FailedPDDBUtil.getInstance().getFailedPDsOfaReportServer(deviceName, protocol);
					}else{
						enableMons = FailedPDDBUtil.getInstance().getFailedPDsOfaDeviceAndProtocol(deviceName,protocol);
					}
					if(FailedPDConstants.isAdditionalLog) FailedPDLogger.printAdditionalLog(1, "Credential :: perfromAddtionalActions :: Test And Enable ::"+deviceName+"::"+credType+"::"+enableMons);
					FailedPDUtil.getInstance().processBulkOperations(enableMons, FailedPDConstants.TEST_AND_UPDATE_OPERATION);
					break;
				// A pass with an enable action resumes the failed poll definitions straight away
				// at low priority. The reason built in otherProps is only used for the log line;
				// the resume messages come from getMessageStrings.
				case FailedPDConstants.ENABLE_IMMEDIATELY:
				case FailedPDConstants.TEST_CRED_AND_ENABLE:
					Properties otherProps = new Properties();
					otherProps.setProperty("isUserAction", "false");
					if(resultProps.getProperty(credType) != null)
					{
						otherProps.setProperty("reason", resultProps.getProperty(credType));
					}else
					{
						otherProps.setProperty("reason","Please verify the "+credType+" credential");
					}
					Vector<Long> pdsToEnable = null;
					if(FailedPDConstants.VM_PROTOCOLS.contains(protocol.getValue()))
					{
						pdsToEnable = FailedPDDBUtil.getInstance().getFailedPDsOfaReportServer(deviceName, protocol);
					}else{
						pdsToEnable = FailedPDDBUtil.getInstance().getFailedPDsOfaDeviceAndProtocol(deviceName,protocol);
					}
					if(FailedPDConstants.isAdditionalLog) FailedPDLogger.printAdditionalLog(1, "Credential :: perfromAddtionalActions :: Enabling Polls ::"+deviceName+"::"+credType+"::"+pdsToEnable);
					FailedPDUtil.getInstance().resumePDsInBulk(pdsToEnable, FailedPDConstants.LOW_PRIORITY, FailedPDUtil.getInstance().getMessageStrings(actionToDo, protocol, FailedPDConstants.CREDENTIAL_PASSED, true));
					break;
				}
			}
		}catch(Exception e)
		{
			FailedPDLogger.printErr(1, "Credential :: Exception :: perfromAddtionalActions :"+deviceName+"::"+credType+"::"+testResult+"::"+actionToDo+"::"+e.getMessage(),e);
		}
	}
	
	public void notifyFailures(String deviceName, Protocols protocol,String resultStr)
	{
		notifyFailures(deviceName, protocol, resultStr,null,null);
	}
	
	/**
	 * Raises or clears the alarm, sends email or push according to the static flags, and always
	 * updates the failed-credential cache and table. That last step runs even when every flag is
	 * off, so the failure record never depends on notification settings.
	 */
	public void notifyFailures(String deviceName, Protocols protocol,String resultStr,String msg,Properties otherProps)
	{
		
		if(isAlertNeededForFailedCred)
		{
			generatealarm(deviceName, protocol, resultStr,msg);
		}
		if(isEmailNeededForFailedCred)
		{
			emailNotification(deviceName,protocol,otherProps);
		}
		if(isPushNoficNeedForFailedCred)
		{
			pushNotification(deviceName,protocol,otherProps);
		}
		checkAndUpdateFailedCredentialDBandCache(deviceName,protocol.getValue(),resultStr,msg);
	}
	
	/**
	 * Records result changes. Failed and NoCredential add a table row and a cache entry only if
	 * the cache does not already hold the pair, while Passed and Clear remove both. Any other
	 * result, such as Skipped, leaves the record unchanged. For Failed, a null reason is replaced
	 * by the protocol's "verify credential" message.
	 */
	private void checkAndUpdateFailedCredentialDBandCache(String deviceName,String protocol,String resultStr,String reason)
	{
		switch(resultStr){
		case "Failed":
			if(!isAlreadyCredentilalFailed(deviceName,protocol))
			{
				FailedPDDBUtil.getInstance().addFailedCredentialEntryToDB(deviceName, protocol, (reason != null ? reason :MessageFormat.format(NmsUtil.GetString("opm.perf.watchdog.credential.test.failed.verify"),MonitorTypes.getInstance().getFriendlyNameOfType(protocol))));
				addFailedCredentilalInfoToCache(deviceName, protocol);
			}
			break;
		case "NoCredential":
			if(!isAlreadyCredentilalFailed(deviceName,protocol))
			{
				addFailedCredentilalInfoToCache(deviceName, protocol);
				FailedPDDBUtil.getInstance().addFailedCredentialEntryToDB(deviceName, protocol,MessageFormat.format(NmsUtil.GetString("opm.perf.watchdog.no.credential"),MonitorTypes.getInstance().getFriendlyNameOfType(protocol)));
			}
			break;
		case "Passed":
		case "Clear":
			removeFailedCredentilalInfoFromCache(deviceName,protocol);
			FailedPDDBUtil.getInstance().removeFailedCredentialEntryFromDB(deviceName, protocol);
			break;
		}
	}
	
	/**
	 * Raises a credential-failure event or a clearing event for one device and protocol, keyed by
	 * an entity string so later calls find the same alert. It returns without an event on Skipped
	 * results and when an identical failure alert already exists. It also returns early when there
	 * is no alert to clear, or when the device is in a restricted state.
	 */
	public void generatealarm(String deviceName, Protocols protocol, String resultStr,String reason)
	{
		try{
			boolean isFailed = true;
			String alertMsg = null;String devDispName = null;
			String credentialType = MonitorTypes.getInstance().getFriendlyNameOfType(protocol.getValue());
			switch(resultStr)
			{
			case "Skipped" : 
				if(FailedPDConstants.isAdditionalLog) FailedPDLogger.printAdditionalLog(1, "Credential :: generatealarm :: Skipped due to "+(reason != null ? reason : "Device Down")+" :: "+deviceName+"::"+protocol.getValue());
				return;
			case "Failed" : 
				// A specific reason yields the "failed due to" message that includes it; a null
				// reason, or one equal to the generic error text, yields the plain "verify the
				// credential" message.
				alertMsg = (reason != null && !NmsUtil.GetString("opm.perf.watchdog.credential.test.error").equals(reason) ?
						MessageFormat.format(NmsUtil.GetString("opm.perf.watchdog.credential.test.error.dueto"),credentialType,reason) : MessageFormat.format(NmsUtil.GetString("opm.perf.watchdog.credential.test.failed.verify"),credentialType));
				break;
			case "NoCredential" : 
				alertMsg = reason != null ? reason : MessageFormat.format(NmsUtil.GetString("opm.perf.watchdog.no.credential"),credentialType);
				// The reason is overwritten with the standard no-credential text so the table
				// update below stores that wording rather than any caller text.
				reason = MessageFormat.format(NmsUtil.GetString("opm.perf.watchdog.no.credential"),credentialType);;
				break;
			case "Passed" : 
				isFailed = false;
				alertMsg = reason != null ? reason : MessageFormat.format(NmsUtil.GetString("opm.perf.watchdog.credential.test.passed.protocol"),credentialType);
				break;
			case "Clear" : 
				isFailed = false;
				alertMsg = reason != null ? reason : MessageFormat.format(NmsUtil.GetString("opm.perf.watchdog.clear.credential.alert"),credentialType);
				break;
			}
			// No-credential failures raise an alarm only when noCredAlertNeeded is enabled.
			if(isFailed && "NoCredential".equals(resultStr) && !FailedPDConstants.noCredAlertNeeded)
			{	
				FailedPDLogger.printLog(1, "Credential :: generatealarm :: Skipped due to respective Credential not associated and noCredAlert is Disabled :: "+deviceName+"::"+protocol.getValue());
				return;
			}
			String prefixName = null;
			// VMware, Xen and Nutanix use fixed prefixes, and other protocols use their own value.
			// For example, VIWEBSERVICE for device sw1 gives the entity "VM_CREDENTIAL_sw1" and
			// the failure alarm code "VM_TEST_FAIL_sw1".
			switch(protocol)
			{
			case VIWEBSERVICE:
				prefixName = "VM"; //No I18N
				break;
			case XENSERVICE:
				prefixName = "XEN"; //No I18N
				break;
			case PRISMAPI:
				prefixName = "NUTANIX"; //No I18N
				break;
			default:
				prefixName = protocol.getValue(); 
				break;
			}
			String entity = prefixName+"_"+"CREDENTIAL"+"_"+deviceName;
			if(FailedPDConstants.isAdditionalLog) FailedPDLogger.printAdditionalLog(1, "Credential :: generatealarm :: "+entity+"::"+isFailed);
			String category = getDeviceCategory(deviceName);
			Alert alert = ScheduleTestCredentialUtil.getInstance().getAlert(entity);
			Properties evtPrp=new Properties();
			if(isFailed)
			{
				// An existing alert with the same severity and the same trimmed message means
				// nothing has changed, so no duplicate event is raised.
				if(alert != null && alert.getSeverity() == severityForCredentialAlert && alert.getMessage().trim().equals(alertMsg.trim()))
				{
					return;
				}
				evtPrp.put("ALARMCODE", prefixName+"_TEST_FAIL_"+deviceName);
				evtPrp.put("EVENTTYPE", "Credential-Test-Failed");
				DeviceCache device = DeviceCacheHandler.getInstance().getDevice(deviceName);
				// The display name falls back to the device name when the device is not cached or
				// has no display name.
				devDispName = (device == null) ? deviceName : ((devDispName = device.getDisplayName()) == null ? deviceName : devDispName);
				evtPrp.put("displayName",devDispName);
				OpManagerServerUtil.generateEvent(deviceName, severityForCredentialAlert, entity, category, alertMsg, evtPrp);
				// The stored failure message is updated in two cases: there was no alert but the
				// cache already marks this pair failed, or the alert's message differs from the
				// new one.
				if((alert == null && isAlreadyCredentilalFailed(deviceName,protocol.getValue())) || (alert != null && !alert.getMessage().trim().equals(alertMsg.trim()))){
					FailedPDDBUtil.getInstance().updateFailedCredentialMessageInDB(deviceName, protocol.getValue(), reason);
				}
				if(FailedPDConstants.isAdditionalLog) FailedPDLogger.printAdditionalLog(1, "Credential :: generated Alarm for :: "+entity+"::"+alertMsg+"::"+evtPrp);
			}else
			{
				// Clearing applies only to an existing, uncleared alert; severity 5 is the clear
				// severity used when the event below is generated.
				if(alert == null || alert.getSeverity() == 5)
				{
					return;// Return if the alert is Clear or doesn't exist.
				}
				evtPrp.put("ALARMCODE", prefixName+"_TEST_PASS_"+deviceName);
				evtPrp.put("EVENTTYPE", "Credential-Test-Passed");
				DeviceCache device = DeviceCacheHandler.getInstance().getDevice(deviceName);
				devDispName = (device == null) ? deviceName : ((devDispName = device.getDisplayName()) == null ? deviceName : devDispName);
				evtPrp.put("displayName",devDispName);
				// A Clear result keeps the caller's message; every other non-failure result uses
				// the standard "test passed for protocol" text.
				if("Clear".equals(resultStr) && alertMsg != null)
				{
				}else{
					alertMsg = MessageFormat.format(NmsUtil.GetString("opm.perf.watchdog.credential.test.passed.protocol"),MonitorTypes.getInstance().getFriendlyNameOfType(protocol.getValue()));
				}
				// Devices whose state is a key of PD_OPERATION_RESTRICTED_STATE never get the
				// clear event.
				if(device != null && FailedPDConstants.PD_OPERATION_RESTRICTED_STATE.containsKey(device.getState())){
					FailedPDLogger.printLog(1, "Credential :: generatealarm :: Skipped due to device is in Unmanaged state :: "+deviceName+"::"+protocol.getValue());
					return;
				}
				OpManagerServerUtil.generateEvent(deviceName, 5, entity, category, alertMsg, evtPrp);
				if(FailedPDConstants.isAdditionalLog) FailedPDLogger.printAdditionalLog(1, "Credential :: generated Clear Alarm for :: "+entity+"::"+alertMsg+"::"+evtPrp);
			}
		}catch(Exception e)
		{
			FailedPDLogger.printErr(1, "Credential :: Exception :: generatealarm :"+deviceName+"::"+protocol.getValue()+"::"+resultStr+"::"+reason+"::"+e.getMessage(),e);
		}
	}
	
	/**
	 * Dispatches on a credential lifecycle reason. Association, update, failure, non-association
	 * and de-association all re-run the credential test with no poll action, while a passed reason
	 * only sends the Passed notification, unless actionToDo is DO_NOT_NOTIFY. Reasons not listed
	 * do nothing, and a null reason throws in the string switch and is logged by the catch.
	 */
	public void checkAndDoCredentialTestActions(String deviceName,Protocols protocol,int actionToDo,String reason)
	{
		try
		{
			if(FailedPDConstants.isAdditionalLog) FailedPDLogger.printAdditionalLog(1, "Credential :: checkAndDoCredentialTestActions :: "+deviceName+"::"+protocol.getValue()+"::"+actionToDo+"::"+reason);
			switch(reason)
			{
			case(FailedPDConstants.CREDENTIAL_ASSOCIATED):
			case(FailedPDConstants.CREDENTIAL_UPDATED):
			case(FailedPDConstants.CREDENTIAL_FAILED):
			case(FailedPDConstants.CREDENTIAL_NOT_ASSOCIATED):
			case(FailedPDConstants.CREDENTIAL_DEASSOCITED):
				testCredential(deviceName, protocol,0,reason);
				break;
			case(FailedPDConstants.CREDENTIAL_PASSED):
				if(actionToDo != FailedPDConstants.DO_NOT_NOTIFY)
				{
					notifyFailures(deviceName,protocol,"Passed");
				}
				break;
			}
		}catch(Exception e)
		{
			FailedPDLogger.printErr(1, "Credential :: Exception :: checkAndDoCredentialTestActions - "+deviceName+"::"+protocol.getValue()+"::"+reason+"::"+e.getMessage(),e);
		}
	}
	
	/**
	 * Maps the keys present in actionProps to protocols and tests each one without actions or
	 * notifications. Only passes are then notified, which clears the alarm and the failure record,
	 * so failures found here are never newly reported. If testCredential returns null, the
	 * exception from reading it ends the loop and is logged.
	 */
	public void testCredentialResultBasedAction(String deviceName,Map actionProps)
	{
		try{
			Properties resultProps = null;
			List<Protocols> assoCredTyps = new Vector<Protocols>();
			if(actionProps.containsKey("snmp"))
			{
				assoCredTyps.add(Protocols.SNMP);
			}
			if(actionProps.containsKey("wmi"))
			{
				assoCredTyps.add(Protocols.WMI);
			}
			if(actionProps.containsKey("cli"))
			{
				assoCredTyps.add(Protocols.CLI);
			}
			if(actionProps.containsKey("ucs"))
			{
				assoCredTyps.add(Protocols.UCS);
			}
			if(actionProps.containsKey("vmware"))
			{
				assoCredTyps.add(Protocols.VIWEBSERVICE);
			}
			if(actionProps.containsKey("citrix"))
			{
				assoCredTyps.add(Protocols.XENSERVICE);
			}
			if(actionProps.containsKey("nutanix"))
			{
				assoCredTyps.add(Protocols.PRISMAPI);
			}
			for(Protocols eachPro : assoCredTyps)
			{
				resultProps = testCredential(deviceName, eachPro, FailedPDConstants.DO_NOT_NOTIFY,null);
				String newTestStr = resultProps.getProperty("result");
				if("Passed".equals(newTestStr))
				{
					notifyFailures(deviceName,eachPro,"Passed");
				}
			}
		}catch(Exception e)
		{
			FailedPDLogger.printErr(1, "Credential :: Exception :: testCredentialResultBasedAction - "+deviceName+"::"+actionProps+"::"+e.getMessage(),e);
		}
	}
	
	private void emailNotification(String deviceName,Protocols protocol,Properties resultProps){
		if(FailedPDConstants.isAdditionalLog) FailedPDLogger.printAdditionalLog(1, "Credential :: emailNotification :: "+deviceName+"::"+protocol.getValue()+"::"+resultProps);
	}
	
	private void pushNotification(String deviceName,Protocols protocol,Properties resultProps){
		if(FailedPDConstants.isAdditionalLog) FailedPDLogger.printAdditionalLog(1, "Credential :: pushNotification :: "+deviceName+"::"+protocol.getValue()+"::"+resultProps);
	}
	
	/**
	 * Returns the device's category from the device cache, or from the event log tables when the
	 * device is not cached; an exception leaves the empty string.
	 */
	public String getDeviceCategory(String deviceMOName)
	{
		String category ="";
		try
		{	
			DeviceCache device = DeviceCacheHandler.getInstance().getDevice(deviceMOName);
			if(device != null){
				category = device.getCategory();
			}else{
				category = EventLogDBUtil.getInstance().getCategoryForDevice(deviceMOName);
			}
		} catch (Exception e)
		{
			FailedPDLogger.printErr(1, "Credential :: Exception :: Getting Category for - "+deviceMOName +"::"+e.getMessage(),e);
		}
		return category;
	}
	
	/**
	 * Reports whether the device is down, reading its state from the device cache or the database
	 * as deviceDownCheckbyCache selects. Only states 2 and 6 count as down. A device missing from
	 * the cache keeps state -1, and any lookup exception is logged, so both cases report not down.
	 */
	public static boolean isDeviceDown(String deviceMOName)
	{
		boolean isDeviceDown = false;
		int devState = -1;
		try
		{
			if(FailedPDConstants.deviceDownCheckbyCache)
			{
				DeviceCache device = DeviceCacheHandler.getInstance().getDevice(deviceMOName);
				if(device != null)
				{
					devState = device.getState();
				}
			}else
			{
				devState = OpManagerDBUtil.getInstance().getDeviceStateByDBQuery(deviceMOName);
			}
			if(devState == 2 || devState == 6)
			{
				isDeviceDown = true;
			}
		} catch (Exception e)
		{
			FailedPDLogger.printErr(1, "Credential :: isDeviceDown - "+deviceMOName+" - "+e.getMessage(),e);
		}finally
		{
			if(FailedPDConstants.isAdditionalLog){
				if(isDeviceDown)
					FailedPDLogger.printAdditionalLog(1, "Credential :: isDeviceDown :: deviceMoName::"+deviceMOName+", isDeviceDown::"+isDeviceDown+", devState::"+devState);}//No I18n
		}
		return isDeviceDown;
	}
	
	/**
	 * Re-queues a credential-failed background action for every device and protocol pair recorded
	 * as failed. It first loads the stored failures with true and the monitor-to-protocol
	 * associations, then fetches the list with false. Each entry is handled on its own, so one bad
	 * entry is logged without stopping the rest.
	 */
	public void testExistingFailedCredentials()
	{
		try{
			FailedPDDBUtil.getInstance().loadFailedCredentialDetailsFromDB(true);
			FailedPDDBUtil.getInstance().getMonitorsAssociatedProtocolsVsDevicesList();
			List<String> failedDevVsPro = FailedPDDBUtil.getInstance().loadFailedCredentialDetailsFromDB(false);
			if(failedDevVsPro == null || failedDevVsPro.isEmpty())
			{
				return;
			}
			String deviceName = null;
			String protocol = null;
			for(String previousFailure : failedDevVsPro)
			{
				try{
					// Entries have the form device::protocol, and the protocol is upper-cased to
					// match the enum. For example, "router1::snmp" gives device "router1" and
					// Protocols.SNMP, while an unknown protocol name throws and is logged by the
					// inner catch.
					String[] devVsPro = previousFailure.split("::");
					deviceName = devVsPro[0];
					protocol = devVsPro[1];
					FailedPDUtil.getInstance().reactForBackgroundAction(new FailedPDBackgroundActions(deviceName, Protocols.valueOf(protocol.toUpperCase()), FailedPDConstants.CREDENTIAL_FAILED));
				}catch(Exception e)
				{
					FailedPDLogger.printErr(1, "Credential :: Exception :: testExistingFailedCredentials ::"+deviceName+"::"+protocol+"::"+e.getMessage(),e);
				}
			}
		}catch(Exception ex)
		{
			FailedPDLogger.printErr(1, "Credential :: Exception :: testExistingFailedCredentials ::"+ex.getMessage(),ex);
		}
	}
	
	/**
	 * True only when the cache holds the exact protocol value under the device name; it reads
	 * memory only and never queries the database.
	 */
	public static boolean isAlreadyCredentilalFailed(String deviceName,String protocol){
		Vector<String> proList = null;
		if((proList = failedCredentails.get(deviceName)) != null  && proList.contains(protocol))
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Adds the protocol to the device's list, creating the list on the first failure. The contains
	 * check keeps each protocol at most once per device.
	 */
	public static void addFailedCredentilalInfoToCache(String deviceName,String protocol){
		Vector<String> proList = null;
		if((proList = failedCredentails.get(deviceName)) == null)
		{
			proList = new Vector<String>();
			proList.add(protocol);
			failedCredentails.put(deviceName,proList);
		}else if(!proList.contains(protocol))
		{
			proList.add(protocol);
		}
	}
	
	/**
	 * Removes the protocol from the device's list and drops the device key once its list is empty,
	 * so the map holds only devices with at least one failed protocol.
	 */
	public static void removeFailedCredentilalInfoFromCache(String deviceName,String protocol)
	{
		Vector<String> proList = null;
		if((proList = failedCredentails.get(deviceName)) == null)
		{
			return;
		}else if(proList.contains(protocol))
		{
			proList.remove(protocol);
			if(proList.isEmpty())
			{
				failedCredentails.remove(deviceName);
			}
		}
	}
	
	/**
	 * Empties the in-memory failure cache only; database rows are left as they are.
	 */
	public static void clearFailedCredentialCache()
	{
		failedCredentails.clear();
	}
	
	/**
	 * Static accessors for the notification flags and the resume and suspend preferences; each
	 * returns the current value of its public field.
	 */
	public static boolean isAlertNeededForFailedCred()
	{
		return isAlertNeededForFailedCred;
	}
	
	public static boolean isEmailNeededForFailedCred()
	{
		return isEmailNeededForFailedCred;
	}
	
	public static boolean isPushNoficNeedForFailedCred()
	{
		return isPushNoficNeedForFailedCred;
	}
	
	public static int getCredBasedResumePreference()
	{
		return credBasedResumePreference;
	}
	
	public static int getCredBasedSuspendPreference()
	{
		return credBasedSuspendPreference;
	}
}
