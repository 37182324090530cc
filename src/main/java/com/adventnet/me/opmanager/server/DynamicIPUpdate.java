/*
 * Periodically re-resolves the DNS names of devices that are not polled by IP address. When a name
 * now resolves to a different address, the new address is pushed into the device, its matching
 * interface, its inet services, its polled data and its SNMPv3 credentials, and an audit entry is
 * written. A single lazily created instance runs on its own scheduler: the first pass starts 15
 * minutes after initialization, and each pass schedules the next from the DYNAMICIPTIMER setting
 * in hours. The stored IP and DNS name are read from a TopoObject/Node join, not from the
 * checked-out object. Each device stays checked out while it is processed and is unlocked
 * afterwards.
 */
package com.adventnet.me.opmanager.server;

import com.adventnet.management.scheduler.Scheduler;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.snmp.OPMSNMPUtils;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.TopoDBUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.DefaultLogger;
import com.adventnet.nms.applnfw.discovery.server.model.InetService;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.topodb.IpAddress;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.server.topo.CoreTopoUtil;
import com.me.opmanager.server.topo.DeviceTopoUtil;
import com.me.opmanager.server.topo.UpdateTopoTable;

import java.net.InetAddress;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;

/*
 * Resolves the ipAddress from the DNS Name. If a device's ipAddress
 * differs from the old ip Address, it updates the ipAddress in topo.
 */

public class DynamicIPUpdate implements Runnable
{
    /**
     * Created on the first getInstance call; the synchronized accessor keeps two concurrent
     * callers from building two instances and two schedulers.
     */
    private static DynamicIPUpdate ipInstance = null;
    private TopoAPI topoAPI = null;
    Scheduler scheduler = null;

    private DynamicIPUpdate()
    {
	// Blocks the first caller of getInstance, retrying every 100 ms until the TopoAPI is
	// available, with no upper bound on the wait.
	while (topoAPI == null) {
	    topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
	    try {
		Thread.sleep(100);
	    } catch (Exception e) {
	    }
	}

	initialize();
    }

    private void initialize()
    {
	scheduler = Scheduler.createScheduler("DynamicIPUpdate",1);
	scheduler.start();
	// The first pass is set for now + 15 × 60 × 1000 = 900000 ms; each later pass is scheduled by
	// run itself.
	scheduler.scheduleTask(this, System.currentTimeMillis()+(15 * 60 * 1000L));
    }

    public static synchronized DynamicIPUpdate getInstance()
    {
	if (ipInstance == null) {
	    ipInstance = new DynamicIPUpdate();
	}
	return ipInstance;

    }

    public void run(){
	List<String> allDevices=null;
	long nextScheduleTime = 0;
	try {
	    // The next run time is fixed before the pass starts, so the interval counts from the start
	    // of this pass; for example, DYNAMICIPTIMER "6" gives now + 6 × 3600000 = 21600000 ms. A
	    // missing or non-numeric setting throws here and leaves nextScheduleTime at 0, so the task
	    // is not rescheduled.
	    nextScheduleTime = System.currentTimeMillis() + (Long.parseLong((String) OpManagerServerUtil.systemSettingsProps.get("DYNAMICIPTIMER")) * 60 * 60 * 1000L) ;
	    String pollWithIP=null;
	    allDevices = OpManagerDBUtil.getInstance().getAllDevices(new ArrayList());
	    String pollApi=null;
	    OpManagerObject opmObj = null;
	    long startTime = System.currentTimeMillis();
	    DefaultLogger.AVAIL_DEBUG.printLog(Level.FINE, "Dynamic IP Update started for "+allDevices.size()+" devices.");
	    for(String deviceName : allDevices){
		try{
                opmObj = (OpManagerObject)DeviceTopoUtil.getInstance().checkOutDeviceObject(deviceName);
                if(opmObj != null) {
		    pollWithIP = opmObj.getPollUsingIPAddress();
		    if(pollWithIP != null){
			// Only devices whose poll-using-IP flag equals "false", ignoring case, are
			// re-resolved; a null flag or any other value leaves the device untouched.
			if (pollWithIP.equalsIgnoreCase("false")) {
			    updateIpAddress(opmObj,deviceName);
			}
		    }
		}
		}catch(Exception ex){
		    ex.printStackTrace();
		}finally{
		    // Unlocking in finally releases the device even when its update throws; that exception
		    // is printed and the loop moves on to the next name.
		    topoAPI.unlock(opmObj);
		}
	    }
	    DefaultLogger.AVAIL_DEBUG.printLog(Level.FINE, "Dynamic IP Update completed for "+allDevices.size()+" devices. Total time taken : "+(System.currentTimeMillis()-startTime)+", Next Schedule : "+nextScheduleTime);
	}catch(Exception ex){
	    ex.printStackTrace();
	}finally{
	    // The task is rescheduled from here, so an exception earlier in the pass does not end
	    // the periodic updates.
	    if (nextScheduleTime > 0) {
		scheduler.scheduleTask(this, nextScheduleTime);
	    }
	    // The completion audit is written even after a failed pass, at level 2, with the device
	    // count as the message argument.
	    Properties auditProps = new Properties();
	    auditProps.put("TIME",System.currentTimeMillis()+"");
	    auditProps.put("LEVEL",2);
	    auditProps.put("OPERATIONID",OpManagerServerUtil.auditOperations.get("webclient.dhcp.ipupdate.success")+"");
	    auditProps.put("DESCRIPTION",MessageFormat.format(NmsUtil.GetString("webclient.dhcp.ipupdate.success"), allDevices.size()));
	    AuditUtil.getInstance().auditEntry(auditProps);
	}
    }

    private String[] getIPAndDnsName(String moName)
    {
	ResultSet rs = null;
        PreparedStatement ps = null;
	// Element 0 holds the IP address and element 1 the DNS name; both stay null when no row
	// matches or the query fails, so callers must handle nulls.
	String[] data = new String[2];
	try
	    {
            // Joining TopoObject and Node on NAME lets one row supply both the address and the DNS
            // name of the device.
            String query = "select IPADDRESS, DNSNAME from TopoObject,Node where TopoObject.NAME = Node.NAME and TopoObject.NAME= ?";
            ArrayList psStmtValues = new ArrayList();
            ArrayList<Integer> psStmtValTypes = new ArrayList<Integer>();
            psStmtValues.add(moName);
            psStmtValTypes.add(TopoDBUtil.STRING);
            rs = TopoDBUtil.getInstance().getResultSet(ps, query, psStmtValues, psStmtValTypes);
            if (rs.next())
                {
                    data[0] = rs.getString(1);
                    data[1] = rs.getString(2);
                }
	    }catch (Exception e)
	    {
		e.printStackTrace();
	    }finally
	    {
		try
		    {
			if(rs !=null){
			    rs.close();
			}
                        if(ps !=null){
			    ps.close();
			}
		    }catch(Exception ex)
		    {
		    }
	    }
	return data;
    }


    private void updateDNSname(OpManagerObject opmObj, String deviceName) throws Exception{
	String[] ipandDnsName = getIPAndDnsName(deviceName); //ipandDnsName[0] = ipAddress, ipandDnsName[1] = dnsName
	String prevDNSname = ipandDnsName[1];
	String currentDNSName=null;
	try
	    {
	    // Reverse-resolves the stored IP and strips one trailing dot before comparing, so
	    // "srv1.corp." becomes "srv1.corp".
	    currentDNSName = (InetAddress.getByName(ipandDnsName[0])).getCanonicalHostName().trim();
            currentDNSName = currentDNSName.endsWith(".") ? currentDNSName.substring(0,currentDNSName.length()-1): currentDNSName;

		    // case sensitive check
		    if (currentDNSName != null) {
			// The comparison is case-sensitive but the stored value is lowercased, so a resolved
			// name that differs only in case is written back as the same lowercase value.
			if (!prevDNSname.equals(currentDNSName)) { //DNS Name has been changed , So Update DNS Name
			    if (opmObj != null) {
				currentDNSName = currentDNSName.toLowerCase();
				opmObj.setDnsName(currentDNSName);
				topoAPI.updateObject(opmObj, false, true);
			    }
			    // Polled data keyed by the old DNS name is rekeyed to the new one.
			    updatePolledData(opmObj.getName(), prevDNSname, currentDNSName);
			}
		    }
	    }catch (Exception ex){
		    ex.printStackTrace();
	    }
    }

    private void updateIpAddress(OpManagerObject omObj, String deviceName) throws Exception
    {
	String[] ipAndName = getIPAndDnsName(deviceName); //ipAndName[0] = ipAddress, ipAndName[1] = dnsName
	// Devices with no stored DNS name return here, before any lookup and without an audit entry.
	if (ipAndName[1] == null || ipAndName[1].trim().isEmpty()) {
	    return;
	}
        String prevIpAddress = ipAndName[0];
        String newIpAddress = null;
        boolean isUpdate = false;
        boolean isErrorOccured = false;
        UpdateTopoTable updateObj = new UpdateTopoTable();
        
	try
	    {
            // A 500 ms pause precedes each lookup, so a pass in which 200 devices reach this point
            // spends at least 100 s sleeping.
            Thread.sleep(500);
            InetAddress addr = InetAddress.getByName(ipAndName[1]);
	    newIpAddress = addr.getHostAddress().trim();

		    if (newIpAddress != null) {
			if (!prevIpAddress.equals(newIpAddress)) { //Ip Address has been changed , So Update IpAddress
			    if (omObj != null) {
				//to update IpAddress in tabel:TopoObject
				omObj.setIpAddress(newIpAddress);
                updateObj.setProperty("TopoObject.IPADDRESS#@DT@#String", newIpAddress);
                CoreTopoUtil.getInstance().updateObject(omObj, updateObj, omObj.getName());
			    }
			    // The interface, inet services and polled data updaters catch their own
			    // exceptions, so only a failure in the lookup, the device update or the SNMPv3
			    // sync reaches the catch below and marks the update as failed.
			    updateInterfaceAddress(omObj, topoAPI, newIpAddress, prevIpAddress);
			updateInetServices(omObj.getName(), newIpAddress, topoAPI);
			updatePolledData(omObj.getName(), prevIpAddress, newIpAddress);
			OPMSNMPUtils.syncSNMPv3Credential(omObj.getMoID(),omObj.getName(), prevIpAddress, newIpAddress);                   
                        isUpdate = true;
		    }
	    }
	    }catch (Exception ex) {
                isErrorOccured = true;
                isUpdate = false;
		    ex.printStackTrace();
	    }finally
	    {
                try{
                String localHostAddress = "";
                Properties auditProps = new Properties();
                HashMap auditOperations = OpManagerServerUtil.auditOperations;
                auditProps.put("TIME",System.currentTimeMillis()+"");
                auditProps.put("LEVEL",3);
                // Success and failure entries differ only in operation ID and message key; when
                // the address was unchanged neither flag is set, and the entry is still written
                // without an operation ID or description.
                if(isUpdate){
                auditProps.put("OPERATIONID",auditOperations.get("webclient.device.audit.ipaddress.success")+"");
                auditProps.put("DESCRIPTION",MessageFormat.format(NmsUtil.GetString("webclient.device.audit.ipaddress.success"), prevIpAddress, newIpAddress));
	    }else if (isErrorOccured){
                auditProps.put("OPERATIONID",auditOperations.get("webclient.device.audit.ipaddress.failure")+"");
                auditProps.put("DESCRIPTION",MessageFormat.format(NmsUtil.GetString("webclient.device.audit.ipaddress.failure"), prevIpAddress, newIpAddress));
}
                // The client address is this host's canonical name, and the user is recorded as
                // System.
                localHostAddress = InetAddress.getLocalHost().getCanonicalHostName();
                auditProps.put("CLIENTADDRESS",localHostAddress);
                auditProps.put("USERNAME","System");
                if(omObj != null){
                auditProps.setProperty("MOID", String.valueOf(omObj.getMoID()));
                }
                AuditUtil.getInstance().auditEntry(auditProps);
                }
                catch(Exception e){
                    e.printStackTrace();
                }
	    }
    }

    private void updateInterfaceAddress(OpManagerObject omobj, TopoAPI topoAPI, String ipAddress,String oldIp) {
	    try {
		//Update Interface IpAddress for this DeviceName
                IpAddress intf = null;
		//Get the interfaces of this device that still have the old ipAddress.
		Properties matchCriteria = new Properties();
		matchCriteria.setProperty("parentNode", omobj.getName());
		// Only interfaces of this device that still hold the old address match, and only the first
		// match is rewritten.
		matchCriteria.setProperty("ipAddress", oldIp);
                Vector interfaceObjects = topoAPI.getObjects("IpAddress", matchCriteria);
		
		if (interfaceObjects != null && !interfaceObjects.isEmpty() ) {
                    intf = (IpAddress)interfaceObjects.get(0);
		    if (intf != null) {
			System.out.println("inside intf not equals null");
			intf.setIpAddress(ipAddress);
			topoAPI.updateObject(intf, false, true);
		    }
		}
	    } catch (Exception e) {
		e.printStackTrace();
	    }
    }

    private void updateInetServices(String interfaceName, String ipAddress,TopoAPI tApi)
    {
	    Properties prop = new Properties();
	    // Called with the device name, so it matches services whose interfaceName equals that
	    // name; each one is checked out and retargeted to the new address.
	    prop.setProperty("interfaceName", interfaceName);
	    try{
		    Vector services = tApi.getObjectNamesWithProps(prop);
		    if(services != null) {
			    Enumeration enu = services.elements();
			    while(enu.hasMoreElements()){
				    String serviceName = (String)enu.nextElement();
				    InetService inetServ = (InetService)tApi.checkOut(serviceName);
				    inetServ.setTargetAddress(ipAddress);
				    tApi.updateObject(inetServ, false, true);
			    }
		    }
	    }catch(Exception e){
		    e.printStackTrace();
	    }
    }

    //This method is used to update polledData relevant to device
    // before modify keys for polldata and afer modifying keys based on new ipaddress
    private void updatePolledData(String agent,String prevIpAddress,String newIpAddress)
    {
       try
	    {
			PollAPI pollApi =  (PollAPI)NmsUtil.getAPI("PollAPI");
			Properties p = new Properties();
			Vector pdKeys;
			  //used polled data structure directly.
			p.put("dnsName",prevIpAddress);
			pdKeys = pollApi.getObjects("PolledData",p);

			for(int i=0;i<pdKeys.size();i++)
			{
			PolledData pd = (PolledData)pdKeys.elementAt(i);
			if (pd != null)
			    {
				pd.setDnsName(newIpAddress);            //changing the dnsName key required for pollwork
                                // The owner name is cleared on each matched entry before
                                // modifyPoll saves it.
                                pd.setOwnerName(null);
				pollApi.modifyPoll(pd,false);
				}
			}

		    }catch(Exception ex)
		    {ex.printStackTrace();
		      }
    }
}
