package com.adventnet.me.opmanager.server.snmp;

import com.adventnet.me.opmanager.server.util.CredentialsUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.Row;
import com.adventnet.snmp.beans.SnmpRequestServer;
import com.adventnet.snmp.beans.SnmpTarget;
import com.adventnet.snmp.snmp2.SnmpAPI;
import com.adventnet.snmp.snmp2.SnmpSession;
import com.adventnet.snmp.snmp2.usm.USMUserEntry;
import com.adventnet.snmp.snmp2.usm.USMUserTable;

import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 * SNMP targets and request servers on the server's utility SNMP API, and the SNMPv3 user (USM)
 * and engine entries of the devices.
 */
public class OPMSNMPUtils
{
	private static SnmpAPI snmpUtilityAPI = null;

	public static void setSnmpUtilityAPI(SnmpAPI api)
	{
		snmpUtilityAPI = api;
	}

	/** A target on the utility session when the utility API runs, else on the default one. */
	public static SnmpTarget getSNMPTargetInstance()
	{
		if(snmpUtilityAPI != null) {
			SnmpSession session = OPMSnmpAPIUtil.getInstance().getSnmpSessionForUtility(null);
			if(session != null) {
				return new SnmpTarget(session, null);
			}
		}
		return new SnmpTarget();
	}

	public static SnmpRequestServer getSnmpReqServer()
	{
		return OPMSnmpAPIUtil.getInstance().getSnmpReqServer();
	}

	private static int toInt(String value, int def)
	{
		try {
			return value == null || value.trim().equals("") ? def : Integer.parseInt(value.trim());
		} catch(NumberFormatException e) {
			return def;
		}
	}

	/**
	 * A target for the device from its SNMP settings: address, port, version (v1, v2, v3),
	 * community or SNMPv3 user and context, timeout and retries.
	 */
	public static SnmpTarget getSnmpTarget(ManagedObject mo)
	{
		return getSnmpTarget(mo.getProperties());
	}

	private static SnmpTarget getSnmpTarget(Properties props)
	{
		SnmpTarget target = getSNMPTargetInstance();
		String host = props.getProperty("ipAddress");
		target.setTargetHost(host != null && !host.equals("") ? host : props.getProperty("name"));
		target.setTargetPort(toInt(props.getProperty("snmpport"), 161));
		target.setTimeout(toInt(props.getProperty("snmpTimeout", props.getProperty("timeout")), NmsUtil.SNMP_TIMEOUT));
		target.setRetries(toInt(props.getProperty("snmpRetries", props.getProperty("retries")), 1));
		String version = props.getProperty("version", "v2");
		if(version.equalsIgnoreCase("v3")) {
			target.setSnmpVersion(3);
			target.setPrincipal(props.getProperty("userName"));
			target.setContextName(props.getProperty("contextName", ""));
		} else {
			target.setSnmpVersion(version.equalsIgnoreCase("v1") ? 0 : 1);
			target.setCommunity(props.getProperty("community"));
		}
		return target;
	}

	/**
	 * Drops the SNMPv3 users and engine kept for the target's agent, so that they are learnt
	 * afresh with the target's current settings.
	 */
	public static void removeOldUsmEngineStaticEntries(SnmpTarget target)
	{
		String host = target.getTargetHost();
		int port = target.getTargetPort();
		USMUserTable usmTable = target.getUSMTable();
		if(usmTable != null) {
			Vector entries = usmTable.getEntries(host, port);
			for(Enumeration en = entries.elements(); en.hasMoreElements();) {
				usmTable.removeEntry((USMUserEntry)en.nextElement());
			}
		}
		if(target.getSnmpEngineTable() != null) {
			target.getSnmpEngineTable().removeEntry(host, port);
		}
	}

	/**
	 * Builds the SNMPv3 user entry of the device (by its MOID) for the address: the engine is
	 * discovered and the keys made from the device's user settings and the authentication and
	 * privacy protocols and passwords of its SNMPv3 credential.
	 */
	public static void manageV3Tables(String ipAddress, long moid)
	{
		try {
			TopoAPI topoAPI = (TopoAPI)NmsUtil.getAPI("TopoAPI");
			Properties crit = new Properties();
			crit.setProperty("moID", String.valueOf(moid));
			Vector names = topoAPI.getObjectNamesWithProps(crit);
			if(names == null || names.isEmpty()) {
				OpManagerLogger.printLog(2, "OPMSNMPUtils : no device with MOID " + moid + " for the SNMPv3 tables");
				return;
			}
			Properties props = topoAPI.getPropertiesOfObject((String)names.firstElement());
			props.setProperty("ipAddress", ipAddress);
			SnmpTarget target = getSnmpTarget(props);
			Row cred = CredentialsUtil.getInstance().getSnmpCredDetailsDO(moid).getRow("SNMPV3CREDENTIALDETAILS");
			if(cred != null) {
				CredentialsUtil.setV3Keys(target, (String)cred.get("AUTHPROTOCOL"), (String)cred.get("AUTHPASSWORD"), (String)cred.get("PRIVPROTOCOL"), (String)cred.get("PRIVPASSWORD"));
			}
			removeOldUsmEngineStaticEntries(target);
			int result = target.create_v3_tables();
			if(result == -3) {
				result = target.manage_v3_tables();
			}
			if(result < 0) {
				OpManagerLogger.printLog(2, "OPMSNMPUtils : SNMPv3 tables of " + ipAddress + " not made (" + result + "): " + target.getErrorString());
			}
		} catch(Exception e) {
			OpManagerLogger.printErr(2, "OPMSNMPUtils : cannot make the SNMPv3 tables of " + ipAddress, e);
		}
	}

	public static void manageV3Tables(String ipAddress, Long moid)
	{
		manageV3Tables(ipAddress, moid.longValue());
	}

	/**
	 * After the device's address changed: its SNMPv3 entries of the old address go, and those of
	 * the new address are built when it polls with SNMPv3.
	 */
	public static void syncSNMPv3Credential(long moid, String name, String prevIpAddress, String newIpAddress)
	{
		try {
			TopoAPI topoAPI = (TopoAPI)NmsUtil.getAPI("TopoAPI");
			Properties props = topoAPI.getPropertiesOfObject(name);
			if(props == null || !"v3".equalsIgnoreCase(props.getProperty("version"))) {
				return;
			}
			props.setProperty("ipAddress", prevIpAddress);
			removeOldUsmEngineStaticEntries(getSnmpTarget(props));
			manageV3Tables(newIpAddress, moid);
		} catch(Exception e) {
			OpManagerLogger.printErr(2, "OPMSNMPUtils : cannot move the SNMPv3 entries of " + name + " to " + newIpAddress, e);
		}
	}
}
