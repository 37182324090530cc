/*
 * Discovers the device behind a trap's source address on a background scheduler.
 * initiateTrapBasedDiscovery queues initiateDiscovery, which resolves the address and then takes
 * one of three paths: it does nothing if the IP is already stored, updates the stored IP of a
 * device found by DNS name, or waits, scans the address and adds the device. Updates and additions
 * are audited. The shared tempThreadList holds the IPs whose discovery is in progress, so a second
 * trap from the same address is skipped, and each path removes its entry once done.
 */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.discovery.Discovery;
import com.adventnet.me.opmanager.server.discovery.DiscoveryUtil;
import com.adventnet.me.opmanager.server.discovery.FillCredentialDetails;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.eventdb.TrapInput;
import com.adventnet.nms.eventdb.TrapUtil;
import com.adventnet.nms.netwatch.DiscoveryAPI;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.topodb.TopoDB;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.server.vlan.util.VlanUtil;

import java.net.InetAddress;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TrapDiscovery
{

    /**
     * Obtained once in the constructor; if that throws, it stays null and
     * initiateTrapBasedDiscovery fails with the exception printed by its catch.
     */
    TrapDiscoveryScheduler	trapDiscoveryScheduler	= null;
    private static TrapDiscovery trapDiscovery = null;
	/**
	 * IP addresses currently being handled by initiateDiscovery, shared by every call and thread.
	 */
	public static List	tempThreadList	= Collections.synchronizedList(new ArrayList());

    private TrapDiscovery()
    {
        try
        {
            trapDiscoveryScheduler = TrapDiscoveryScheduler.getInstance();           
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
    
    public static TrapDiscovery getInstance()
    {
        if (trapDiscovery == null)
        {
            trapDiscovery = new TrapDiscovery();
        }
        return trapDiscovery;
    }

    public void initiateTrapBasedDiscovery(String ipAddress)
    {
        try
        {
            // The Runnable only forwards the address to initiateDiscovery; when scheduleNow
            // returns false, only a busy message is logged and the address isn't retried here.
            boolean scheduled = trapDiscoveryScheduler.scheduleNow(new Runnable()
            {
                @Override
                public void run()
                {
                    initiateDiscovery(ipAddress);
                }

            });

            if (!scheduled)
            {
                OpManagerLogger.printLog(1,"Trap Discovery.. Trap Discovery Scheduler is busy with some other jobs ");
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
    
    public void initiateDiscovery(String ipAddress)
    {
        // isRemove is true while this call still owns its tempThreadList entry. It turns false
        // when another call already listed the IP, or once this call has removed the entry, so no
        // path removes an entry twice or removes another call's entry. isAdded records that this
        // call added the entry, for the catch block.
        boolean isRemove = true;
		boolean toUpdate = false;
		boolean isAdded = false;
		boolean isErrorOccured = false;
    	String ip = ipAddress;
		String dnsName = ipAddress;
		OpManagerObject opmObj=null;
        try
        {
			DiscoveryAPI.println(1,"Trap Discovery ::");
			DiscoveryAPI.println(1,"Trap Discovery :: Initiated for device :: " + ipAddress);
            // Normalises a host name or address to its IP text, so the guard list and the DB
            // lookups use one form; an unresolvable name throws to the catch below before anything
            // is added to the list.
            ip = InetAddress.getByName(ipAddress).getHostAddress();
			DiscoveryAPI.println(1,"Trap Discovery :: After InetAddress :: " + ip);
			// Only the first call for an IP passes this check; later ones return with isRemove
			// false so that the first call's entry is kept.
			if(tempThreadList.contains(ip)){
				DiscoveryAPI.println(1,"Trap Discovery :: Device :: "+ ip + " exists in OpManager --> Skipping the discovery call..");
				isRemove  = false;
				return;
				
			}
			else{
				tempThreadList.add(ip);
				isAdded = true;
				DiscoveryAPI.println(1,"Trap Discovery ::  Device :: " + ip + " added in tempThreadList " + tempThreadList);
			}
            Discovery discovery = new Discovery();
			dnsName = discovery.getDeviceName(ip).toLowerCase();
			// The map's ipaddress and dnsname entries decide the path below: IP already stored,
			// DNS name stored under another IP, or new device.
			HashMap deviceDBList = DiscoveryUtil.getInstance().getDeviceNameFromIP(ip,dnsName);
			if(ip.equalsIgnoreCase((String) deviceDBList.get("ipaddress"))){

				DiscoveryAPI.println(1,"Trap Discovery :: Device :: "+ ip + " IpAddress exists in DB in OpManager");
				if(isRemove){
					DiscoveryAPI.println(1,"Trap Discovery inside remove when Ip Exist in DB " + tempThreadList);
					tempThreadList.remove(ip);
				}
				return;
			}
			else if(dnsName.equalsIgnoreCase((String) deviceDBList.get("dnsname"))){
				DiscoveryAPI.println(1,"Trap Discovery :: Device :: "+ dnsName + " DNS Name exists in DB in OpManager New Ipaddress :: " + ip);
				String oldIP = ((String) deviceDBList.get("ipaddress")).trim();
				if(!ip.equalsIgnoreCase(oldIP)){
					String name = (String)deviceDBList.get("moname");
					opmObj = OpManagerDBUtil.getInstance().getMO(name);
					if(opmObj != null){
						opmObj.setIpAddress(ip);
						TopoAPI tApi = (TopoAPI) NmsUtil.getAPI("TopoAPI");
						if(tApi !=null){
							DiscoveryAPI.println(1,"Trap Discovery :: Device :: "+ name + " exists in DB in OpManager --> Updating the Node");
							((com.adventnet.nms.topodb.TopoDB) tApi).updateObject(opmObj);
							toUpdate = true;
						}
					}
					try
					{
						String localHostAddress = "";
						Properties auditProps = new Properties();
						HashMap auditOperations = OpManagerServerUtil.auditOperations;
						auditProps.put("TIME", System.currentTimeMillis()+"");
						auditProps.put("LEVEL", 3);
						// The operation id and description are only set when the topology update
						// was made.
						if(toUpdate)
						{
							if(isErrorOccured)
							{
								auditProps.put("OPERATIONID", auditOperations.get("webclient.device.audit.ipaddress.failure")+"");
								auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.device.audit.ipaddress.failure"), new Object[]{oldIP,ip}));
							}
							else
							{
								auditProps.put("OPERATIONID", auditOperations.get("webclient.device.audit.ipaddress.success")+"");
								auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.device.audit.ipaddress.success"), new Object[]{oldIP,ip}));
							}
						}
						localHostAddress = java.net.InetAddress.getLocalHost().getCanonicalHostName();
						auditProps.put("CLIENTADDRESS", localHostAddress);
						auditProps.put("USERNAME", "Trap Discovery");
						if(opmObj != null){
							auditProps.setProperty("MOID",String.valueOf(opmObj.getMoID()));
						}
						AuditUtil.getInstance().auditEntry(auditProps);
					}
					catch(Exception x)
					{
						x.printStackTrace();
					}
				}
				if(isRemove){
					DiscoveryAPI.println(1,"Trap Discovery inside remove during node updating " + tempThreadList);
					tempThreadList.remove(ip);
				}
				return;	
			}
			else{
				Discovery disc = new Discovery();
				DiscoveryAPI.println(1,"Trap Discovery :: Device :: "+ ipAddress + " not exists in OpManager --> Triggering the discovery call..");
				DiscoveryAPI.println(4,"Trap Discovery will initiate in " +DiscoveryUtil.getInstance().trapDiscoveryWaitTime + " seconds" );
				// trapDiscoveryWaitTime is in seconds, so a value of 30 sleeps 30000 ms; this
				// call's IP stays listed meanwhile, so repeat traps from it are skipped.
				Thread.sleep(DiscoveryUtil.trapDiscoveryWaitTime*1000L);
				DiscoveryAPI.println(4,"Trap Discovery is being triggered" );
				String[] credentialDetails = new FillCredentialDetails().getAllCredentials();
				DiscoveryAPI.println(1,"Trap Discovery :: calling deleteExternalObjectMO for IP Address ::: " +ip + "& DNS Name ::: "+dnsName);
				List<String> extNodes = new ArrayList<>();
				extNodes.add(ip);
				extNodes.add(dnsName);
				DiscoveryUtil.getInstance().deleteExternalObjectMO(extNodes,true);

				HashMap masterMap = disc.performNmapDiscoveryForADevice(ipAddress,"255.255.255.0",credentialDetails);
				if(masterMap != null && !masterMap.isEmpty()){
					long rangeID = disc.getNetworkID();
					Properties resProp = DiscoverySettingsApi.getHandle().addDevice(masterMap,ipAddress,credentialDetails,rangeID);
					DiscoveryAPI.println(4,"The Discovery resprop is :: "+resProp);
					if(!resProp.isEmpty()){
						String result = (resProp.getProperty("result") != null ? resProp.getProperty("result"):"");
						// Success is detected by the word "successfully" in the result text; any
						// other result skips the setup below, and the entry is removed at the end.
						if(result.contains("successfully")){
							String moName = VlanUtil.getInstance().getMOName(ipAddress);
							ManagedObject mObj = OpManagerDBUtil.getInstance().getMO(moName);
							// The entry is dropped as soon as the device is added, before the
							// managed-state, module and audit steps.
							if(isRemove){
								DiscoveryAPI.println(1,"Trap Discovery inside remove during adding " + tempThreadList);
								tempThreadList.remove(ip);
								isRemove = false;
							}
							// Devices are managed unless the trapDiscoveryManagedState parameter
							// is "false" in any case, so a missing parameter counts as managed;
							// the state is only changed when it differs.
							boolean trapDiscManagedState = !"false".equalsIgnoreCase(NmsUtil.getParameter("trapDiscoveryManagedState"));
							if(mObj != null){
								if(mObj.getManaged() != trapDiscManagedState){
									APIUtil.getInstance().setManaged("",mObj.getName(),"Device",trapDiscManagedState);
								}
								OPMCommonTopoListener.getInstance().addDevicesToOtherModules(mObj,String.valueOf(DiscoveryUtil.addToNCM),String.valueOf(DiscoveryUtil.addToIPAM));
							}
							try{
								String localHostAddress="";
								Properties auditProps=new Properties();
								HashMap auditOperations=OpManagerServerUtil.auditOperations;
								auditProps.put("TIME",System.currentTimeMillis()+"");
								auditProps.put("LEVEL",3);

								auditProps.put("OPERATIONID",OpManagerServerUtil.auditOperations.get("webclient.audit.adddevice")+"");
								auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.addnode.success.added"),new Object[]{moName}));
								localHostAddress=java.net.InetAddress.getLocalHost().getCanonicalHostName();
								auditProps.put("CLIENTADDRESS", localHostAddress);
								auditProps.put("USERNAME", "Trap Discovery");
								auditProps.setProperty("MOID",String.valueOf(mObj.getMoID()));
								AuditUtil.getInstance().auditEntry(auditProps);
							}
							catch(Exception e){
							e.printStackTrace();
							}
							// Registers the new device for trap processing once it has been added
							// and audited.
							TrapUtil.getInstance().addDeviceToTrapProcessing(mObj.getName(), mObj.getMoID());

						}
					}
				}
				if(isRemove){
					DiscoveryAPI.println(1, "Trap Discovery inside remove " + tempThreadList);
					tempThreadList.remove(ip);
				}
			}
        }
        catch (Exception ex)
        {
            Logger.getLogger(TrapInput.class.getName()).log(Level.SEVERE, null, ex);
            // Only an entry this call added and still owns is removed, so a failure before the
            // add, or after the earlier removal, leaves the list unchanged.
            if(isAdded && isRemove){
                tempThreadList.remove(ip);
            }
        }
		finally{
			DiscoveryAPI.println(1,"Trap Discovery Finally ");
		}

    }

}
