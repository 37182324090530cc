/*
 * Queries a host over SNMP for its RAM size, rounded to megabytes, and its fixed-disk size,
 * rounded to gigabytes, and keeps both in fields that the getters read afterwards. A caller either
 * passes an IP, which is resolved through the topology API to an interface and then to its managed
 * object, or passes the managed object directly. The SNMP settings come from that object, and the
 * disk query builds a fresh target with the same host and settings.
 */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.topodb.IpAddress;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.snmp.beans.SnmpTarget;
import com.calvodex.opmanager.server.util.SnmpLogger;

/**
 * HostDetail : Gives the details of RAM and Harddisk size of a host
 */
public class HostDetail
{
	/**
	 * Both sizes hold 0 until a query sets them; a reply that is null, empty or "NULL" leaves
	 * ramSize unchanged.
	 */
	private int ramSize = 0;
	private int diskSize = 0;
	private static final String[] DEVICETYPEOID = { ".1.3.6.1.2.1.25.3.2.1.2",
			".1.3.6.1.2.1.25.3.2.1.1" };

	private static final String DEVICEDISKSTORAGE =  ".1.3.6.1.2.1.25.3.1.6";
	private static final String HRDISKSTORAGEENTRY =  ".1.3.6.1.2.1.25.3.6.1.4.";
	private static final String HRRAMSIZE =  ".1.3.6.1.2.1.25.2.2.0";
	
  private long oneGB = 1024l * 1024l * 1024l; 

	/**
	 * Static and reassigned by each constructor, so all instances share the most recently
	 * looked-up API.
	 */
	private static TopoAPI tApi = null;

	public HostDetail() {
		try {
				tApi = (TopoAPI) NmsUtil.getAPI("TopoAPI");
		} catch (Exception nme) {
			OpManagerLogger.printErr(2,"Exception while looking up server APIs ",nme);
		}

	}

	public int getRAMSize() {
		return ramSize;
	}

	public int getDiskSize() {
		return diskSize;
	}

	public void getHostDetail(String ip) {
		IpAddress addr = new IpAddress();
		try {
			addr = tApi.getInterface(ip);

		} catch (Exception e) {
			OpManagerLogger.printErr(2,"Exception while getting object values from db : ",e);
		}
		if (addr == null) {
			return;
		}
		OpManagerObject mo = null;
		// The device name is the interface name with its first three characters removed.
		String name = addr.getName().substring(3);
		if (name == null) {
			return;
		}
		try {
			mo = (OpManagerObject) tApi.getByName(name);
		} catch (Exception ex) {
			OpManagerLogger.printErr(2,"Exception while getting ManagedObject values from db : ",ex);
		}
		if (mo == null) {
			return;
		}
		getHostDetail(mo);
	}

	/* Gets the RAMsize and Disk size of a host using SNMP. */

	public void getHostDetail(OpManagerObject mo) {
		String commString = mo.getCommunity();
		int snmpPort = mo.getSnmpport();
		SnmpTarget target = new SnmpTarget();
		
		String pollUsingIPorDNS = APIUtil.getInstance().getPollUsing(mo.getName(), true);
		// Polls by the configured IP or DNS name when one is set, otherwise by the object's IP
		// address.
		pollUsingIPorDNS = pollUsingIPorDNS != null && !pollUsingIPorDNS.isEmpty() ? pollUsingIPorDNS : mo.getIpAddress();
		
		target.setTargetHost(pollUsingIPorDNS);
		target.setTargetPort(snmpPort);
		target.setCommunity(commString);
		try
		{
		target.setTimeout(mo.getSnmpTimeout());
		target.setRetries(mo.getSnmpRetries());
		}catch (Exception e){e.printStackTrace();}

		String snmpVersion = mo.getVersion();
		// "v3" maps to 3 with user and context, "v2" to 1, and any other string to 0; a null
		// version leaves the target's default.
		if (snmpVersion != null) {
			if (snmpVersion.equals("v3")) {
				target.setSnmpVersion(3);
				target.setPrincipal(mo.getUserName());
				target.setContextName(mo.getContextName());
			} else if (snmpVersion.equals("v2")) {
				target.setSnmpVersion(1);
			} else {
				target.setSnmpVersion(0);
			}
		}

		/*------------RAM Detail-------------*/
		target.setObjectID(HRRAMSIZE);
		target.getMibOperations();

		try {
			String result = target.snmpGet();
			if ((result != null) && !(result.equalsIgnoreCase("NULL"))
					&& (result.length() > 0)) {
				// A non-numeric reply throws here, is logged by the outer catch, and skips the
				// disk query.
				ramSize = Integer.parseInt(result.trim());
				OpManagerLogger.printLog(4,"RAM Value queried from device : "+ramSize);
				// Zero or negative readings are stored as 0.
				if (ramSize > 0) {
					ramSize = getRamSizeInMB(ramSize);
				}
				else
				{
					ramSize=0;
				}
				OpManagerLogger.printLog(4,"HostDetail : Inside IF" + ramSize);
			}
			if (mo.getName() == null) {
				return;
			}
			if (mo.getType() == null) {
				return;
			}
			String deviceType = mo.getType();
			mo.getOS();
			if (deviceType == null) {
				return;
			}
			

			/*----------HardDisk Size-----------*/
				queryDeviceForDiskSize(pollUsingIPorDNS, snmpPort, commString,mo);
		} catch (Exception e) {
			OpManagerLogger.printErr(2,"SNMP method to get OS failed ", e);
		}
		if (target != null) {
			target.releaseResources();
		}
	}

	/** Gets the ram size of the device in MB. */

	public int getRamSizeInMB(int ramSizeArg) {
		// rounds the size in KB to the nearest 64 MB
		int _64MB = 65536; // 64*1024

		int rmSize = 0;

		rmSize = ramSizeArg;
		// Example: 1000000 KB leaves remainder 16960, below 32768, so the result is 983040 / 1024
		// = 960 MB; 2090000 KB leaves 58384, so it rounds up to 1984 + 64 = 2048 MB.
		int remainder = rmSize % _64MB;
		int size = rmSize - remainder;

		if (remainder >= (_64MB / 2)) {
			rmSize = (size / 1024) + (_64MB / 1024);
		} else {
			rmSize = size / 1024;
		}
		return rmSize;
	}

	/**
	 * Converts the hard disk size to GB with a precision of 1. i.e converts
	 * 37.591218 to 38
	 */

	private int getHardDiskSizeInGB(long hardDiskSizeArg, long oneGB) {
		long hdSize = hardDiskSizeArg;
		long remainder = hdSize % oneGB;
		long size = hdSize - remainder;
		int sizeInGB = 0;
		// Half a gigabyte or more rounds up: 2684354560 bytes leaves remainder 536870912, exactly
		// oneGB / 2, giving 3.
		if (remainder >= (oneGB / 2)) {
			sizeInGB = (int) (size / oneGB) + 1;
		} else {
			sizeInGB = (int) (size / oneGB);
		}

		return sizeInGB;
	}

	private String getLoginName() {
		return "guest";
	}

	private String getPassword() {
		return "guest";
	}


	/**
	 * Gets the harddisk size by SNMP.
	 */

	private void queryDeviceForDiskSize(String host, int snmpPort,
			String commString, OpManagerObject mo) {

		SnmpTarget target1 = new SnmpTarget();
		long totalSize = 0,hddAlloc=0,hddUsed=0;
		target1.setTargetHost(host);
		target1.setTargetPort(snmpPort);
		target1.setCommunity(commString);
		String snmpVersion = mo.getVersion();
		if(snmpVersion != null) {
			if (snmpVersion.equals("v3")) {
				target1.setSnmpVersion(3);
				target1.setPrincipal(mo.getUserName());
				target1.setContextName(mo.getContextName());
			}
			else if (snmpVersion.equals("v2"))
				target1.setSnmpVersion(1);
			else
				target1.setSnmpVersion(0);
		}
		
		try
		{
		target1.setTimeout(mo.getSnmpTimeout());
		target1.setRetries(mo.getSnmpRetries());
		}catch (Exception e){e.printStackTrace();}
		
		// Three walks are read as parallel columns: row i of result2 and result3 belongs to the
		// entry whose type is row i of result1.
		target1.setObjectID(".1.3.6.1.2.1.25.2.3.1.2");

		String[][] result1 = target1.snmpGetAllList();
		
		target1.setObjectID(".1.3.6.1.2.1.25.2.3.1.4");

		String[][] result2 = target1.snmpGetAllList();
		
		target1.setObjectID(".1.3.6.1.2.1.25.2.3.1.5");
		String[][] result3 = target1.snmpGetAllList();
		
		// Any failed walk is logged as the agent not running and leaves diskSize unchanged.
		if(result1 != null && result2!=null && result3!=null)
		{
			int len=result1.length;
			for(int i=0;i<len;i++)
				{
					// Only fixed-disk entries count, recognised by the type value's numeric suffix
					// or its symbolic name.
					if ((result1[i][0].endsWith(".25.2.1.4")) || (result1[i][0].indexOf("hrStorageFixedDisk") != -1) || (result1[i][0].endsWith("hrStorageTypes.4"))  ) {
						if(i<result2.length && i<result3.length)	
						{
							if( result2[i][0] != null && result3[i][0] != null ) {
								 hddAlloc = Long.parseLong(result2[i][0]);
								 hddUsed = Long.parseLong(result3[i][0]);
								
							        if(hddUsed<0)
									{
										SnmpLogger.logSnmpOut(4,
												"HostDetails :: Negative value obtained for HDDSize used in Hostdetails : "+hddUsed+" for device - "+host);
										// Adding 2^32 reads a wrapped signed 32-bit value as
										// unsigned; for example -1 becomes 4294967295.
										hddUsed=hddUsed+4294967296l;
										SnmpLogger.logSnmpOut(4,
												"HostDetails :: Negative value obtained for HDDSize used in Hostdetails corrected : "+hddUsed+" for device - "+host);
									}
		
								 // Each fixed disk contributes the product of its two values, and
								 // the products are summed across disks.
								 totalSize = totalSize + (hddUsed*hddAlloc);
								
		
								 SnmpLogger.logSnmpOut(4,
												"HostDetails :: TotalSize : "+totalSize+" | Used Size : "+hddUsed+" | Allocation Unit : "+hddAlloc);
							}
							else {return;}
						}
					}
				}
				if(totalSize>0)
				{
					long oneGB = 1024l * 1024l * 1024l;
		
					diskSize = getHardDiskSizeInGB(totalSize, oneGB);
		
				}
				else
				diskSize = 0;
				if (target1 != null) {
					target1.releaseResources();
				}
		}
		else
		{
			OpManagerLogger.printLog(2,("agent not running in "+host));
			target1.releaseResources();
		}
	}
}
