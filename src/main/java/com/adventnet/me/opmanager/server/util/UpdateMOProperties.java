/*
 * Works out a new display name for one managed object, found by name in the topology store, and
 * writes it back. run() loads the object and its IP address, then sets displayName from an SNMP
 * get, the DNS canonical name, or that name's first label, depending on type. Any other type keeps
 * the name given to the constructor. The name is dropped if it is empty or unchanged, if unique
 * names are required and it is already taken, or, unless type is csv, if it equals the IP.
 * Otherwise the object is updated and the rename is logged.
 */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.me.opmanager.server.discovery.DiscoveryUtil;
import com.adventnet.nms.netwatch.DiscoveryAPI;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.topodb.TopoDB;
import com.adventnet.nms.topodb.TopoObject;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.snmp.beans.SnmpTarget;
import com.adventnet.snmp.snmp2.SnmpOID;
import com.me.opstor.utils.SANUtil;

import java.net.InetAddress;
import java.util.Properties;

class UpdateMOProperties implements Runnable {
	private String host;
	private String moname;
	private String displayName;
	String type;
	/**
	 * Set in run() and used by its later steps; both stay null until the lookup succeeds.
	 */
	TopoAPI tApi=null;
	ManagedObject mo=null;
	boolean isUniqueDisplayName;

	public UpdateMOProperties(String moname,String type) {
		this.moname = moname;
		this.host=null;
		this.type=type;
		
	}

	/**
	 * For callers that already hold the name, as with type csv, which matches no resolving branch
	 * below.
	 */
	public UpdateMOProperties(String moname, String displayName,String type) {
		this.type=type;
		this.moname = moname;
		this.host=null;
		this.displayName = displayName;
		
	}
	
	public void run() {

		// Get mo using its name
		try {
			tApi = (TopoAPI) NmsUtil.getAPI("TopoAPI");  //NO I18N
			mo = tApi.getByName(moname);  
			host=((TopoObject)mo).getIpAddress();
		} 
		catch (Exception e) {
			DiscoveryAPI.println(1, "Can't get the ManagedObject for the ipAddress: '" + host + "'");  //NO I18N
			e.printStackTrace();
			return;
		}

		//Get sysname using snmp, fqdn and hostname using DNS
		if (type.equalsIgnoreCase("SysName")) {  //NO I18N
			SnmpTarget st = null;
			try {
				// Credentials are found by the object's database id, and the IP is added so the
				// target points at this host.
				long deviceId = MODBUtil.getInstance().getMoID(moname);
				Properties deviceProps = CredentialsUtil.getInstance().getOpStorSNMPDeviceCredentials(deviceId);
				deviceProps.put("ipAddress",host); //NO I18N
				st = new SANUtil().buildSNMPTarget(deviceProps);
				st.setSnmpOID(new SnmpOID(".1.3.6.1.2.1.1.5.0"));  //NO I18N
				displayName = st.snmpGet();
			} 
			catch (Exception ex) {
				DiscoveryAPI.println(1, "Problem while resolving the SysName for the device - '" + mo.getDisplayName() + "'"); //NO I18N
				ex.printStackTrace();
				return;
			}
			finally {
				// Runs on both success and failure, so the SNMP target's resources are always
				// released.
				if (st != null) {
					st.releaseResources();
				}
			}
		}
		else if (type.equalsIgnoreCase("FQDN")) {  //NO I18N
			try {
				InetAddress addr =InetAddress.getByName(host);
				displayName = addr.getCanonicalHostName();
				
				
			} 
			catch (Exception e) {
				DiscoveryAPI.println(1, "Problem while resolving the FQDN for the device with ip - '" + ((TopoObject)mo).getIpAddress() + "'");  //NO I18N
				e.printStackTrace();
				return;
			}
		}
		else if (type.equalsIgnoreCase("HostName")) { //NO I18N
			try {
				InetAddress addr =InetAddress.getByName(host);
				displayName = addr.getCanonicalHostName();
				
				String ipAddress = InetAddress.getByName(host).getHostAddress(); 
				// If reverse lookup finds no name, the canonical name is the IP itself, and
				// splitting it would keep only the first octet. Only a real name is cut, e.g.
				// host1.example.com becomes host1.
				if(!ipAddress.equals(displayName)){
				String[] hName = displayName.split("\\.");
				displayName=hName[0];
				}
				
			} 
			catch (Exception e) {
				e.printStackTrace();
				DiscoveryAPI.println(1, "Problem while resolving the HostName for the device with IP - '" + ((TopoObject)mo).getIpAddress() + "'");  //NO I18N
				return;
			}
			
		}
				try {
			
			// A missing setting throws here and stops the update without renaming.
			isUniqueDisplayName = Boolean.valueOf(OpManagerServerUtil.getSystemSettings().get("UNIQUE_SYSNAME").toString());  //NO I18N
			
			if(isUniqueDisplayName && DiscoveryUtil.getInstance().getAllExistingDisplayNameList().contains(displayName)) {
				DiscoveryAPI.println(1, " For the device with IP - "+((TopoObject)mo).getIpAddress() + ", the display name '"+displayName+"' is already exists");  //NO I18N
				return;
			}
		} catch (Exception e) {
			DiscoveryAPI.println(1, "The property UNIQUE_SYSNAME is missing (or) There must be no devices in the OpManager"); //NO I18N
			e.printStackTrace();
			return;
		}
		if (displayName == null || displayName.equals("")) {
			return;
		}
		// update displayName in TopoDb
		try {
			if (mo != null) {
				String name = mo.getDisplayName();
				// A name equal to the current one needs no store write.
				if (name.equals(displayName)) return;
					if(!type.equalsIgnoreCase("csv")){
					// A name equal to the IP means DNS found no name, so it is not applied. Names
					// of type csv are taken as given.
					String ipAddress = InetAddress.getByName(host).getHostAddress(); 
					if (displayName.equals(ipAddress)) return;
					}
				mo.setDisplayName(displayName);
				((TopoDB)tApi).updateObject(mo);
				DiscoveryAPI.println(1, "For device with IP - "+((TopoObject)mo).getIpAddress() + ", the display name '" + name + "' is renamed as '" +displayName + "'. ");  //NO I18N
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}

	}

}
