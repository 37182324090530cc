/*
 * Sends an alert as an SNMP trap: setProperties loads the receiver, version, community, credential
 * id and newline-separated varbind lines into fields, and runAction maps each line to an OID and a
 * value before passing both arrays to sendSnmpTrap. sendSnmpTrap builds an SnmpTarget and sends a
 * v1 trap, a v2c notification or a v3 notification. For v3 it looks up the credential by id and
 * stores it in v3CredentialProp, then setV3TargetDetails fills the target and registers a USM user
 * through createUSMTable. setProperties must run before runAction, because varArr is only filled
 * there.
 */
package com.adventnet.me.opmanager.server.eventdb;

import com.adventnet.management.log.LogMgr;
import com.adventnet.management.log.LogUser;
import com.adventnet.me.opmanager.server.OpManagerTrapParserInfo;
import com.adventnet.me.opmanager.server.util.CredentialsUtil;
import com.adventnet.nms.alertdb.Alert;
import com.adventnet.nms.eventdb.FilterAction;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.snmp.beans.SnmpTarget;
import com.adventnet.snmp.snmp2.usm.USMUserEntry;
import com.adventnet.snmp.snmp2.usm.USMUserTable;
import com.adventnet.snmp.snmp2.usm.USMUtils;
import com.me.opmanager.server.util.OpmVariables;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class SendTrap extends FilterAction
{

    private LogUser notificationLogs = LogMgr.getLogUser("NOTIFLOGS");
	/**
	 * OID lookup table read from the trap parser singleton when the instance is built; its keys
	 * are variable names or the CustomField and IntfCustomField keys, and its values become the
	 * OIDs sent in the trap.
	 */
	private Properties oidProps = OpManagerTrapParserInfo.getInstance().getOidVsAlertProps();
	private TopoAPI topoAPI = null;
	
	//Setting default values for all params

	String enterprise = ".1.3.6.1.4.1.2162.100.5.1.2.1"; // OPMANAGER-MIB
	String peername = "localhost"; //trap receiver host
	String version = "V1"; //SNMP version
	String community = "public";
	String trap_port = "162"; //trap port
	String varbind = ""; //Variable Bind Strings
	/**
	 * Generic type, specific type and timeticks are fixed here; runAction and the short
	 * sendSnmpTrap overload pass them through unchanged, and setProperties never alters them.
	 */
	int generic = 6;
	int specific = 0;
	long timeticks = 0;
	/**
	 * One entry per line of varbind, filled by setProperties; runAction reads its length, so a
	 * call before setProperties fails inside the try and is logged.
	 */
	String[] varArr;

	/**
	 * Refilled from the credential store on each v3 send and read by setV3TargetDetails;
	 * setProperties resets it to null.
	 */
	Properties v3CredentialProp = null;
	String credentialId = "";
        
        String defaultEngineId = "";

	public SendTrap(){
            // The hex bytes are kept as an ISO-8859-1 String, which maps each byte to one char, so
            // getBytes(ISO_8859_1) in setV3TargetDetails returns exactly the same bytes.
            defaultEngineId = new String(getHexValue("0x123456789A"), StandardCharsets.ISO_8859_1);
	}
	
	/**
	 * community keeps its default "public" when absent, while peername, trap_port, version and
	 * varbind are copied as given. varbind is split on newlines, so "a\nb" yields two varbind
	 * lines; profileID falls back to "-1".
	 */
	public void setProperties(Properties p){
		peername = p.getProperty("peername");
		trap_port = p.getProperty("trap_port");
		version = p.getProperty("version");
		if(p.getProperty("community")!=null){
			community = p.getProperty("community");
		}
		varbind = p.getProperty("varbind");
		varArr = varbind.split("\\n");
		credentialId = p.getProperty("credentialId");
		v3CredentialProp = null;
		profileID = p.getProperty("profileID","-1");
		profileName = p.getProperty("name");
		name = p.getProperty("type");
		
	}

	/**
	 * Inverse of setProperties for storage; community is written even when it still holds the
	 * default, and profileID is not included.
	 */
	public Properties getProperties(){
		Properties p = new Properties();
		p.setProperty("peername",peername);
		p.setProperty("trap_port",trap_port);
		p.setProperty("version",version);
		p.setProperty("community",community);
		p.setProperty("varbind",varbind);
		p.setProperty("credentialId", credentialId);
		p.setProperty("name", profileName);
		p.setProperty("type", name);
		
		return p;
	}

	/**
	 * On a false send result or any exception, the alert's notes get the trap failure text and an
	 * error log is added; the alert is returned in every case.
	 */
	public Alert runAction(Alert alt)
	{
		isErrorLogged = false;
		String oid = null, oidValue = null;
		List varOids = new ArrayList();
		List varBinds = new ArrayList();
		try {
			// Wraps the alert's properties so replaceOpmVariables can substitute alert values into
			// each varbind line.
			OpmVariables variables = new OpmVariables(alt.getProperties());//Trap Action
			int varlen  = varArr.length;
			for(int i =0 ; i < varlen ; i++){
				String varBind = varArr[i].trim();
				oid = null;
				// "IntfCustomField" also contains "CustomField", so this first branch excludes it
				// and leaves it to the IntfCustomField branch below.
				if(varBind.contains("CustomField") && !varBind.contains("IntfCustomField")){
					oid = oidProps.getProperty("CustomField");
				}
				//Added for IntfCustomField
				else if (varBind.contains("IntfCustomField"))
				{
					oid = oidProps.getProperty("IntfCustomField");
				}
				else{
					// Other lines look up the OID by the name getVariableName extracts from the
					// line; a name with no entry gives a null OID.
					oid = oidProps.getProperty(getVariableName(varBind));
				}
				// The value is the whole line with its variables replaced, and both lists grow
				// together so oids[i] pairs with values[i].
				oidValue = variables.replaceOpmVariables(varBind);
				varOids.add(oid);
				varBinds.add(oidValue);

			}
			String[] oids = (String[])varOids.toArray(new String[0]);
			String[] values = (String[])varBinds.toArray(new String[0]);

			// trap_port must parse as an int; a non-numeric port throws NumberFormatException and
			// is handled by the catch below.
			boolean sendTrap = sendSnmpTrap(peername, Integer.parseInt(trap_port), community, version, enterprise, generic, specific, timeticks, oids, values);
			if(sendTrap) {
				notificationLogs.log(version+" Trap Alert Notification Sent Successfully to : "+peername+":"+trap_port + " With VarBinds:"+varBinds,1);
			} else {
				alt.setNotes(NmsUtil.GetString("webclient.admin.trapsentfailure"));
				notificationLogs.log("Unable to send Alert object as "+version+" trap to :"+peername+":"+trap_port + " With VarBinds:"+varBinds,1);
				addErrorLog(alt, "");
			}

		} catch (Exception ex) {
			alt.setNotes(NmsUtil.GetString("webclient.admin.trapsentfailure"));
			notificationLogs.log(NmsUtil.GetString("Exception occured while executing trap action:")+ex,1);
			ex.printStackTrace();
			addErrorLog(alt, ex);
		}
		return alt;
		}	
	
	/**
	 * Overload that uses this action's enterprise OID, generic type, specific type and timeticks.
	 */
	public boolean sendSnmpTrap(String hostName, int portNum, String community, String snmpVersion, String[] oidArr, String[] valueArr){
		return sendSnmpTrap(hostName, portNum, community, snmpVersion, enterprise, generic, specific, timeticks,oidArr,valueArr );
	}

	/**
	 * Returns true when the send call completes without throwing. Returns false on any exception
	 * or when no v3 credential is found, and the target's resources are released on every path.
	 * Any version other than "V2C" or "V3", including null, sends a v1 trap.
	 */
	public boolean sendSnmpTrap(String hostName, int portNum, String community, String snmpVersion, String enterpriseOid, int genericType, int specificType, long timeTick, String[] oidArr, String[] valueArr)
	{
		SnmpTarget snmptarget = new SnmpTarget();		
		try { 
			snmptarget.setCharacterEncoding("UTF-8");
			snmptarget.setTargetHost(hostName);
			snmptarget.setTargetPort(portNum);
			snmptarget.setCommunity(community);
			snmptarget.setObjectIDList(oidArr);
			snmptarget.setMibModules(com.adventnet.nms.util.FileConstants.MIBS_DIR+"OPMANAGER-MIB");

			if("V2C".equals(snmpVersion)){	//V2c sendTrap
				snmptarget.setSnmpVersion(1);
				snmptarget.snmpSendNotification(timeTick,enterpriseOid,valueArr);
			} else if("V3".equals(snmpVersion)){ //v3 sendTrap
				snmptarget.setSnmpVersion(3);
				Properties v3Prop = new Properties();
				v3Prop.setProperty("credentialId",credentialId);
		        v3Prop.setProperty("type","SNMP v3");
				// The credential is fetched by id and type on every v3 send, so a changed
				// credential applies to the next alert.
				v3CredentialProp=CredentialsUtil.getInstance().getCredentialValues(v3Prop);
				if(v3CredentialProp.size()!=0){
					setV3TargetDetails(snmptarget);
					snmptarget.snmpSendNotification(timeTick, enterpriseOid,valueArr);
				}else{
					notificationLogs.log("Unable to send v3 trap due to SNMP v3 Credential details could not found for this profile. CredentialID :"+credentialId,1);
					return false;
				}
			}
			//sendTrap v1
			else{
				// v1 traps carry this host's own address as the agent address, along with the
				// generic and specific types.
				snmptarget.snmpSendTrap(enterpriseOid,InetAddress.getLocalHost().getHostAddress(),genericType ,specificType,timeTick, valueArr);
			}
		}

		catch(Exception ex){
			ex.printStackTrace();
			return false;
		} finally{
			snmptarget.releaseResources();
		}
		return true;
	}
	
	/**
	 * The security level starts at 0. It becomes 1 when the auth protocol is neither empty nor
	 * "None", and 3 when a privacy protocol is also set; privacy is never applied without auth. An
	 * auth name outside the four listed still gives level 1 but leaves the target's protocol as it
	 * was.
	 */
	private void setV3TargetDetails(SnmpTarget snmptarget){
		snmptarget.setPrincipal(v3CredentialProp.getProperty("userName"));
		snmptarget.setContextName(v3CredentialProp.getProperty("contextName"));
		String privProtocol  = v3CredentialProp.getProperty("privProtocol");
		String privPassword = v3CredentialProp.getProperty("privPassword");
		String authProtocol = v3CredentialProp.getProperty("authProtocol");
		String authPassword = v3CredentialProp.getProperty("authPassword");
		
		byte level = 0;
		if(authProtocol != null && !"".equalsIgnoreCase(authProtocol) && !"None".equalsIgnoreCase(authProtocol)) {
			snmptarget.setAuthPassword(authPassword);
			if(authProtocol.equals("MD5")) {
				snmptarget.setAuthProtocol(21);
			}else if(authProtocol.equals("SHA")) {
				snmptarget.setAuthProtocol(22);
			}else if(authProtocol.equals("SHA-256"))
			{
				snmptarget.setAuthProtocol(23);
			}else if(authProtocol.equals("SHA-512"))
			{
				snmptarget.setAuthProtocol(24);
			}

			level = 1;
			if(privProtocol != null && !privProtocol.equalsIgnoreCase("") && !"None".equalsIgnoreCase(privProtocol)){
				snmptarget.setPrivPassword(privPassword);
				if(privProtocol.equals("DES")) { 
					snmptarget.setPrivProtocol(50);
				}else if (privProtocol.equals("AES-128")) { 
					snmptarget.setPrivProtocol(49);  
				}
				level = 3;
			}
		}
		snmptarget.setSecurityLevel(level);
		// The target and the USM key derivation both use the same default engine id, so the
		// localized keys match the engine the target reports.
		snmptarget.setSnmpEngineID(defaultEngineId.getBytes(StandardCharsets.ISO_8859_1));
		createUSMTable(snmptarget.getPrincipal().getBytes(), defaultEngineId.getBytes(StandardCharsets.ISO_8859_1), snmptarget.getAuthProtocol(), snmptarget.getAuthPassword(), snmptarget.getPrivProtocol(), snmptarget.getPrivPassword(), snmptarget);
	}

	/**
	 * Registers a user entry for the target host in the target's USM table, with keys derived from
	 * the passwords and the engine id. The auth key is built only when authProtocol is not 20 and
	 * authPassword is non-null, giving level 1. A non-empty privPassword then ORs in 2, so the
	 * level ends at 3. Privacy codes 49 and 50 use the password_to_key overload that also takes
	 * the privacy protocol.
	 */
	public static void createUSMTable(byte[] name, byte[] engineID, int authProtocol, String authPassword, int privProtocol, String privPassword, SnmpTarget target)
	{
		byte level = 0;
		USMUserTable uut = target.getUSMTable();

		USMUserEntry entry = new USMUserEntry(name, engineID);
		entry.setAuthProtocol(authProtocol);
		if (authProtocol != 20 && authPassword != null) 
		{
			byte[] authKey;
			authKey = USMUtils.password_to_key(authProtocol, authPassword.getBytes(), authPassword.getBytes().length, engineID);			 
			entry.setAuthKey(authKey);
			level = 1;
			if (privPassword != null && privPassword.length() > 0) 
			{
				byte[] tempkey = null;
				byte[] privKey = null;
				if ((privProtocol == 49) || (privProtocol == 50)) {
					tempkey = USMUtils.password_to_key(authProtocol, privPassword.getBytes(), privPassword.length(), engineID, privProtocol);
				} else {
					tempkey = USMUtils.password_to_key(authProtocol, privPassword.getBytes(), privPassword.length(), engineID);			}
				// The derived key is copied into a fresh array of the same length before the entry
				// stores it.
				privKey = new byte[tempkey.length];
				System.arraycopy(tempkey, 0, privKey, 0, tempkey.length);
				entry.setPrivProtocol(privProtocol);
				entry.setPrivKey(privKey);
				level |= 2;
			}
		}

		entry.setSecurityLevel(level);
		uut.addEntry(entry, target.getTargetHost());
	}

    /**
     * Parses a hex string with a two-character prefix into bytes. For example, "0x12AB" has length
     * 6, so the array holds 6/2-1 = 2 bytes, and the pairs "12" and "AB" become 0x12 and 0xAB. The
     * digit count after the prefix must be even.
     */
    private static byte[] getHexValue(String param) 
	{
        byte key[] = new byte[(param.length() / 2) - 1];
        String ss = param.substring(2);
        for (int i = 0; i < ss.length(); i += 2) {
            String str = ss.substring(i, i + 2);
            byte temp = (byte) Integer.parseInt(str, 16);
            key[i / 2] = temp;
        }
        return key;
    }
}
