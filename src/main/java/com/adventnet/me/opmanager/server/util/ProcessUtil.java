/*
 * Collects the busiest processes on a monitored device and formats them as percentages of CPU or
 * memory. The data comes over SNMP tables, over command-line output from Linux, Solaris, IBM AIX
 * and HP-UX hosts, or over WMI classes from Microsoft hosts. The raw rows become String arrays or
 * Vectors, which are sorted, cut to a count, and turned into LinkedHashMaps of Properties keyed by
 * process ID, each holding ProcID, ProcName and Usage. The getTopThree* methods pick the
 * collection path from the device's stored credentials and flatten the map into text such as "java
 * - 25%;sshd - 3.5%". Every percentage goes through one shared NumberFormat, and the command-line
 * path passes its command between methods through an instance field.
 */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.commlayer.RequestDispatcher;
import com.adventnet.me.opmanager.server.hostresource.HRDetails;
import com.adventnet.me.opmanager.server.hostresource.HostResourceAPI;
import com.adventnet.me.opmanager.server.hostresource.HostResourceUtil;
import com.adventnet.me.opmanager.server.hostresource.ProcessOutput;
import com.adventnet.me.opmanager.server.process.ProcessMonitorUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.me.opmanager.wmi.WMIDataFetcherUtil;
import com.adventnet.nms.applnfw.datacollection.server.PerformDataCollectionIfc;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsLogMgr;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.snmp.beans.SnmpTarget;
import com.adventnet.snmp.snmp2.SnmpOID;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.Vector;

public class ProcessUtil {
	/**
	 * Set by the constructor, which does not finish until this is non-null; releaseResources
	 * clears it.
	 */
	private TopoAPI topoApi;
	/**
	 * Set by each constructor call; many lookups for operating-system commands and protocol
	 * classes go through it.
	 */
	private static HostResourceUtil hrUtil = null;
	/**
	 * Shared instance handed out by getInstance; releaseResources sets it back to null so the next
	 * call builds a new one.
	 */
	private static ProcessUtil procUtil = null;
	/**
	 * Shared by every percentage formatter in the class; it starts at three fraction digits, but
	 * the HP-UX memory conversion lowers it to two for every later caller.
	 */
	NumberFormat nf;
	/**
	 * Command line built by getProcessesUsingCLI and read back by processOutputs as the key into
	 * the output table, so the two must run in that order on the same instance; if diagProp holds
	 * no command for the OS, the previous value stays in place.
	 */
	String cmd = null;

	/**
	 * Creates the instance on the first call and returns that same object to every later call.
	 */
	public static ProcessUtil getInstance() {
		if (procUtil == null) {
			procUtil = new ProcessUtil();
		}
		return procUtil;
	}

	public ProcessUtil() {
		// Polls every 100 ms until NmsUtil returns a TopoAPI, so building an instance blocks for
		// as long as that API is unavailable.
		while (topoApi == null) {
			topoApi = (TopoAPI) NmsUtil.getAPI("TopoAPI");
			try {
				Thread.sleep(100);
			} catch (Exception e) {
				//ignore
			}
		}
		nf = NumberFormat.getInstance();
		// Three fraction digits, for example 2.4414 is formatted as "2.441".
		nf.setMaximumFractionDigits(3);
		hrUtil = HostResourceUtil.getInstance();
	}
	
	/** 
     * Return the top 'N' Processes (cnt stores the value of 'N'), based on some criterion like Memory or CPU usage. 
     * The criterion mainly depends on the OID's sent through the diagProp property.
     * 
     */
	public LinkedHashMap getProcesses(final String deviceName, final Properties diagProp, int cnt) {
		// Stored only as the sortBy value for processResult, which knows the values "CPU_Usage"
		// and "Mem_Usage".
		final String orderBy = diagProp.getProperty("SORTBYCOLUMN");
		Properties sysProps = new Properties();  
		final String[][] result = getValuesFromDevice(deviceName,diagProp);
		// OID5 names the scalar read as total memory; its value is divided into each process's
		// memory figure.
		String oidMem = diagProp.getProperty("OID5");
		String totalMemoryinKB = getTotalMemory(deviceName, oidMem);
		long longMemVal = 0;
		// A missing value or the literal text "NULL" leaves the total at 0, and processResult then
		// reports "0" for every memory row.
		if ((totalMemoryinKB != null) && (!totalMemoryinKB.equalsIgnoreCase("NULL"))) {
			longMemVal = Long.parseLong(totalMemoryinKB.trim());
		}
		if ((result == null) || (0 == result.length)) { 
			return null;
		}
		// Rows are ordered by TheStringArrayComparator before the first cnt are kept.
		Arrays.sort(result, new TheStringArrayComparator());
		LinkedHashMap lhm = processResult(result, longMemVal, orderBy, cnt);
		return lhm;
	}

	public LinkedHashMap processResult(final String[][] result, long longMemVal, final String sortBy, int cnt) {
		LinkedHashMap lhm = new LinkedHashMap();
		int len=result.length;
		// Keeps at most cnt rows, taken from the start of the array in its current order.
		if (len>cnt) {
			len=cnt;
		}
		for (int i = 0; i < len; i++) {
			Properties resultProp = new Properties();
			// Column 0 is the process ID and also the map key, column 1 the name, column 2 the
			// usage figure.
			resultProp.put("ProcID", result[i][0]);
			resultProp.put("ProcName", result[i][1]);
			String cpuPerc="";
			String memPerc="";
			long resVal=0;
			String finVal="0";
			// When sortBy is neither known value, the row carries only ProcID and ProcName, with
			// no Usage.
			if (sortBy != null && sortBy.equals("CPU_Usage")) {
				cpuPerc = result[i][2];
				resultProp.put("Usage", cpuPerc);
			} else if (sortBy != null && sortBy.equals("Mem_Usage")) {
				memPerc = result[i][2];
				resVal=Long.parseLong(memPerc.trim());
				// Example: a process using 2048 out of 8192 gives 2048*100/8192 = 25.0, formatted
				// "25"; a zero on either side leaves "0".
				if(resVal>0 && longMemVal>0) {								
					finVal=nf.format(((double)(resVal*100))/longMemVal);
				}
				resultProp.put("Usage", finVal);
			}
			lhm.put(result[i][0], resultProp);
		}
		return lhm;
	}
	
	public String[][] getValuesFromDevice(String deviceName, Properties diagProp) {
		// OID1 to OID3 are fetched together as table columns, so each row of the result is [ID,
		// name, usage] in the order that processResult reads.
		final String oids[] = new String[3];
		oids[0] = diagProp.getProperty("OID1");
		oids[1] = diagProp.getProperty("OID2");
		oids[2] = diagProp.getProperty("OID3");

		SnmpTarget target = null;
		target = getTarget(deviceName);
		target.setObjectIDList(oids);
		// Read the whole table in one call; the target is released right after.
		final String[][] firstResult = target.snmpGetAllList();
		target.releaseResources();
		return firstResult;
	}

	public String getTotalMemory(String deviceName, String memOidVal) {
		SnmpTarget target = null;
		String result = null;
		try {
			target = getTarget(deviceName);
			// Fetches one value from the single OID passed in, read as a string.
			final SnmpOID memOid = new SnmpOID(memOidVal);
			target.setSnmpOID(memOid);
			result = target.snmpGet();
		} finally {
			target.releaseResources();
		}
		return result;
	}

	public SnmpTarget getTarget(final String deviceName) {
		// Resolves the name through TopoAPI; an unknown name gives a null object, and the overload
		// below then returns null.
		return getTarget(getOpManagerObject(deviceName));
	}

	public SnmpTarget getTarget(final OpManagerObject obj) {
		final SnmpTarget target = new SnmpTarget();
		if (obj == null) {
			return null;
		}
		// Polls through whatever address APIUtil gives for this device, not necessarily the
		// device's own address.
		String collectMachineName = APIUtil.getInstance().getPollUsing(obj.getName(), true);
		OpManagerLogger.printLog(4, "HADebug :: ProcessUtil.getTarget :: address for "+ obj.getName() +
				" is "+collectMachineName);
		target.setTargetHost(collectMachineName);
		try {
			target.setTimeout(obj.getSnmpTimeout());
			target.setRetries(obj.getSnmpRetries());
		}catch(final Exception e){
			e.printStackTrace();
		}
		target.setTargetPort(obj.getSnmpport());
		target.setCommunity(obj.getCommunity());
		// Allows partial results, so a multi-OID request can return what it gets.
		target.setAttemptPartial(true);
		final String snmpVersion = obj.getVersion();
		// Maps "v3" to version 3 with the stored user and context names, "v2" to 1, and any other
		// value to 0; a null version leaves the SnmpTarget default in place.
		if (snmpVersion != null) {
			if (snmpVersion.equals("v3")) {
				target.setSnmpVersion(3);
				final String userName = obj.getUserName();
				target.setPrincipal(userName);
				String contextName = obj.getContextName();
				target.setContextName(contextName);
			} else if (snmpVersion.equals("v2")) {
				target.setSnmpVersion(1);
			} else {
				target.setSnmpVersion(0);
			}
		}
		return target;
	}

	/** Returns the OpManagerObject. */
	public OpManagerObject getOpManagerObject(String objName) {
		OpManagerObject obj = null;
		// Asks NmsUtil for the API on every call rather than using the topoApi field; the result
		// is null if the API is missing, the name is unknown, or the lookup throws.
		TopoAPI tApi = (TopoAPI) NmsUtil.getAPI("TopoAPI");
		try {
			if (tApi == null) {
				return null;
			}
			if ((obj = (OpManagerObject) tApi.getByName(objName)) == null) {
				return null;
			}
		} catch (final Exception e) {
			e.printStackTrace();
			return null;
		}
		return obj;
	}

	/** Returns HRProps for a device. */
	public Properties getHRProps(final String deviceName) {
		// Returns null when the device is unknown or has no HRDetails, and also when it is not the
		// local host and lacks a user name or password.
		final OpManagerObject obj = getOpManagerObject(deviceName);
		if (obj == null) {
			return null;
		}
		String dnsName = obj.getDnsName();
		final HRDetails hrd = HostResourceAPI.getInstance().getObject(deviceName, obj.getType());
		Properties hrProp = null;
		if (hrd != null) {
			hrProp = hrd.getProperties();
			final String userName = hrProp.getProperty("userName");
			final String password = hrProp.getProperty("passWord");
			if (((userName == null) || (userName.equals("")) || (password == null) || (password.equals(""))) && (!OpmCommonUtil.isResourceLocalHost(dnsName))) {
				return null;
			}
			// Adds the DNS name to the Properties obtained from HRDetails, where the collectors
			// can read it.
			hrProp.setProperty("dnsName", obj.getDnsName());
		}
		return hrProp;
	}

	public HRDetails getHRDetails(final String deviceName) {
		final OpManagerObject obj = getOpManagerObject(deviceName);
		if (obj == null) {
			return null;
		} 
		String dnsName = obj.getDnsName();
		// Applies the same credential check as getHRProps but returns the whole HRDetails object
		// and adds nothing to it.
		final HRDetails hrd = HostResourceAPI.getInstance().getObject(deviceName, obj.getType());
		Properties hrProp = null;
		if (hrd != null) {
			hrProp = hrd.getProperties();
			final String userName = hrProp.getProperty("userName");
			final String password = hrProp.getProperty("passWord");
			if (((userName == null) || (userName.equals("")) || (password == null) || (password.equals(""))) && (!OpmCommonUtil.isResourceLocalHost(dnsName))) {
				return null;
			}
		}
		return hrd;
	}

	public LinkedHashMap getSortedMap(String[][] res, int cnt) {
		LinkedHashMap lhm = new LinkedHashMap();
		// Sorts the caller's array in place with TheStringArrayComparator, then keeps up to cnt
		// rows as [ID, name, usage].
		Arrays.sort(res, new TheStringArrayComparator());
		int len=res.length;
		if (len>cnt) {
			len=cnt;
		}
		for (int s = 0; s < len; s++) {
			Properties valProp = new Properties();
			valProp.put("ProcID", res[s][0]);
			valProp.put("ProcName", res[s][1]);
			valProp.put("Usage", res[s][2]);
			lhm.put(res[s][0], valProp);
		}
		return lhm;
	}
	
	/**Builds the map of process details from the WMI rows, skipping _Total, System and Idle*/
	public LinkedHashMap getSortedMapForWMI(Object va[], int cnt, int totalMemInKB, int cpuCount) {
		int length = va.length;
		LinkedHashMap map = new LinkedHashMap();
		// The three names skipped below do not count toward cnt: each one skipped adds one to
		// length, so with cnt 3 and "Idle" in the first three rows, four rows are read.
		if (length>cnt) {
			length=cnt;
		}
		for (int i = 0; i < length; i++) {
			Vector procVect = (Vector) va[i];
			Properties procProps = new Properties();
			// A positive totalMemInKB selects the memory layout; otherwise a cpuCount other than
			// -1 selects the CPU layout, in which columns 0 and 1 are in the other order.
			if(totalMemInKB > 0)
			{
				procProps.put("ProcID", procVect.get(1));
				procProps.put("ProcName", procVect.get(0));
				// Column 2 is divided by 1024 and then taken as a share of the total in KB, for
				// example 104857600/1024 = 102400 KB out of 4194304 KB gives "2.441".
				String memoryPercent = nf.format(((Double.parseDouble((String) procVect.get(2)))/1024)*100/totalMemInKB);
				procProps.put("Usage", memoryPercent);
			}
			else if(cpuCount!=-1)
			{
				procProps.put("ProcID", procVect.get(0));
				procProps.put("ProcName", procVect.get(1));
				// Column 2 is the counter delta and column 3 the timestamp delta; for example
				// 5000000 over 2 CPUs against 10000000 gives 2500000*100/10000000 = 25.
				String usage = nf.format(((Double.parseDouble((String) procVect.get(2)))/cpuCount)*100/Double.parseDouble((String) procVect.get(3)));
				procProps.put("Usage", usage);
			}
			if( (procProps != null)&&
					(!((String) procProps.get("ProcName")).equalsIgnoreCase("_Total"))&&
					(!((String) procProps.get("ProcName")).equalsIgnoreCase("System"))&&
					(!((String) procProps.get("ProcName")).equalsIgnoreCase("Idle")) )
			{
				map.put(procProps.get("ProcID"), procProps);
			}
			else
			{
				length++;//to get the count as expected (cnt)
			}
		}
		return map;
	}
	/**
	 * Two WMI samples are matched by the value in column 0; only processes present in both samples
	 * are kept, and each one's counter and timestamp are replaced by the difference between the
	 * second sample and the first.
	 */
	public LinkedHashMap getCounterTypeMap(Vector v1, Vector v2, int cnt, int cpuCount) {
		if ((v1 != null) && (v2 != null)) {
			Hashtable ht1 = getHashTable(v1);
			Hashtable ht2 = getHashTable(v2);
			Vector finalVect = new Vector();
			for (final Enumeration en = ht1.keys(); en.hasMoreElements();) {
				String key = (String) en.nextElement();
				Vector tempVec = new Vector();
				if (ht2.containsKey(key)) {
					Vector procVec1 = (Vector) ht1.get(key);
					Vector procVec2 = (Vector) ht2.get(key);
					tempVec.add(0, procVec1.get(0));
					tempVec.add(1, procVec1.get(1));
					// Differences are stored back as strings so getSortedMapForWMI can parse them
					// like raw values.
					tempVec.add(2, (Double.parseDouble((String) procVec2.get(2)) - Double.parseDouble((String) procVec1.get(2))) + "");
					tempVec.add(3, (Double.parseDouble((String) procVec2.get(3)) - Double.parseDouble((String) procVec1.get(3))) + "");
					finalVect.add(tempVec);
				}
			}
			Object o3[] = finalVect.toArray();
			Arrays.sort(o3, new VectorofVectorComparator());
			// Passes 0 as total memory so that getSortedMapForWMI takes the CPU branch.
			return getSortedMapForWMI(o3, cnt, 0, cpuCount);
		}
		return null;
	}

	/**
	 * Keys each row by its first element; when two rows have the same key, the later row wins.
	 */
	public Hashtable getHashTable(Vector v) {
		Hashtable ht = new Hashtable();
		for (int i = 0; i < v.size(); i++) {
			Vector procVec = (Vector) v.get(i);
			ht.put((String) procVec.get(0), procVec);
		}
		return ht;
	}

	private Properties getPropFromValues(String[] val, String monitorType, String osType, Properties hrProp)
	{
		Properties valProp = new Properties();
		// If any of the three fields is null, an empty Properties is returned; getStringFromMap
		// skips empty entries.
		if(val[0] != null && val[1] != null && val[2] != null){
			valProp.put("ProcID", val[0]);
			valProp.put("ProcName", val[1]);				
			// Only HP-UX memory figures are converted to a percentage here; every other case
			// passes the third field through as it is.
			if(monitorType.equals("Memory") && osType.equals("HP-UX"))
			{
				String memUtilizationInPercentage = getMemUtilizationOfAHPUXProcessInPercentage(hrProp.getProperty("agentName"),val[2]);
				hrProp = null;
				if(memUtilizationInPercentage == null){
					return null;
				}
				valProp.put("Usage", memUtilizationInPercentage);
				return valProp;
			}
			valProp.put("Usage", val[2]);				
		}
		hrProp = null;
		return valProp;
	}

	/**Converts the memory used by an HP-UX process (in KB) into a percentage of the device's RAM*/
	public String getMemUtilizationOfAHPUXProcessInPercentage(String deviceName, String memUtilizationInKB)
	{
		String toReturn = "";
		try
		{
			Properties moProps = new Properties();
			moProps.setProperty("MOName", deviceName);
			// Reads the RAM size in MB from the MO properties returned by the request dispatcher.
			int ramSize = Integer.parseInt(((Properties) RequestDispatcher.getInstance().getResultForRequest(moProps, 105, 0).get("MO_PROPS")).getProperty("ramSize"));
			// A stored size of zero triggers a run of the HP-UX "Total Memory" command; the result
			// is saved to the database and then converted back to MB.
			if(ramSize == 0)
			{
				String totMemCmd = hrUtil.getCategoryIdVsCmdForOs("HP-UX").getProperty("Total Memory");
				Hashtable ht = ProcessMonitorUtil.getInstance().getOutputHashtable(totMemCmd, "HP-UX", getHRProps(deviceName));
				ProcessOutput outputObj = (ProcessOutput) ht.get(totMemCmd);
				if(outputObj == null || !outputObj.getCollectedStatus()){
					OpManagerLogger.printLog(4, " Unable to get Total Memory Details  for de device::" + deviceName + "ProcessOutput ::" + outputObj);
					return null;
				}
				Vector result = outputObj.getOutputData();
				// The first output line is multiplied by 1024 to get KB, so the command's value is
				// treated as MB.
				int ramSizeInKB = Double.valueOf((String) result.get(0)).intValue() * 1024;
				ProcessMonitorUtil.getInstance().setRamSizeinDB(ramSizeInKB, deviceName);
				ramSize = new HostDetail().getRamSizeInMB(ramSizeInKB);
			}
			// This changes the shared formatter for the rest of the instance's life, not just for
			// this call.
			nf.setMaximumFractionDigits(2);
			// Example: 51200 KB against 2048 MB gives 51200*100/(2048*1024) = 2.44.
			toReturn = nf.format(Double.parseDouble(memUtilizationInKB) * 100 / (ramSize * 1024));
			return toReturn;
		}
		catch(Exception e)
		{
			OpManagerLogger.printLog(4, " Unable to get Total Memory Details  for de device::" + deviceName + "Exceptions are::" + e);
			return null;
		}
	}

	/**Get the Top Processes using CLI for Unix-like systems or WMI for Windows*/
	public LinkedHashMap getTopProcesses(final Properties hrProp,final String monitorType, final int cnt,final Properties diagProp){
		LinkedHashMap resultMap = null;
		final String osType= hrProp.getProperty("type");
		String vendorName = OpManagerUtil.getVendorName(hrProp.getProperty("agentName"));	
		// The OS type is checked first; the WMI path is taken only for other types whose vendor
		// name contains "microsoft". Anything else returns null.
		if( (osType != null)&&(osType.equals("Linux") || osType.equals("Solaris")||osType.equals("IBM AIX")||osType.equals("HP-UX")) ){
			resultMap = getProcessesUsingCLI(hrProp, monitorType, cnt, diagProp);
		}
		else if( (vendorName !=null)&&(vendorName.toLowerCase().indexOf("microsoft") != -1)){
			resultMap = getProcessesUsingWMI(hrProp, monitorType, cnt);
		}
		return resultMap;
	}
	/**Get the Top Processes for Linux, Solaris, IBM AIX and HP-UX through CLI*/
	public LinkedHashMap getProcessesUsingCLI(final Properties hrProp,final String monitorType, final int cnt,final Properties diagProp){
		final String osType= hrProp.getProperty("type");
		// diagProp is keyed by OS type, and its value is the command to which the row count is
		// appended, for example "<cmd> 3".
		String cmdFromFile = diagProp.getProperty(osType);
		if(cmdFromFile != null){
			cmd = cmdFromFile +" "+ cnt;
		}
		
		final Hashtable outputs =  processCommands(cmd, hrProp, osType);
		NmsLogMgr.MONITORS.log("CLI Output:"+outputs, 4);
		// Output is looked up by the exact command string, and a missing or failed result ends the
		// call with null.
		final ProcessOutput outputObj = (ProcessOutput)outputs.get(cmd);
		if(	(outputObj == null) || (!outputObj.getCollectedStatus())){
			return null;
		}		
		final LinkedHashMap lhm = processOutputs(outputs, osType, cnt, monitorType, hrProp);
		return lhm;	
	}

	public Hashtable processCommands(String cmd, final Properties hrProp,String osType){
		Hashtable cmdVsOutputVec = new Hashtable();
		if(cmd != null){
			// An empty Vector is registered under the command, and the collector fills it with
			// that command's output.
			cmdVsOutputVec.put(cmd,new Vector());
		}
		PerformDataCollectionIfc pdcifc = hrUtil.getProtocolClass(osType);
		String initCmd = hrUtil.getInitialCommand(osType);
		if(initCmd != null){
			// These two settings are written into the caller's hrProp, so they stay there after
			// the call.
			hrProp.setProperty("initialCommand",initCmd);
		}
		String maxSessions = hrUtil.getMaxSessions(osType);
		if(maxSessions != null){
			hrProp.setProperty("maxSessions",maxSessions);
		}

		final Hashtable outputs =  pdcifc.doAndGetResult(hrProp, cmdVsOutputVec);
		NmsLogMgr.MONITORS.log("Cmd Output:"+outputs, 4);
		return outputs;	
	}

	private LinkedHashMap processOutputs(final Hashtable outputs,String osType, final int cnt,String monitorType,final Properties hrProp) {
		if(outputs == null || outputs.isEmpty()){
			return null;
		}
		String vendorName = OpManagerUtil.getVendorName(hrProp.getProperty("agentName"));
		LinkedHashMap lhm = new LinkedHashMap();
		final ProcessOutput outputObj = (ProcessOutput)outputs.get(cmd);
		final Vector outVec = outputObj.getOutputData();
		if((outVec != null)&&(!outVec.isEmpty())){
			if( (osType != null)&&(osType.equals("Linux") || osType.equals("Solaris")||osType.equals("IBM AIX")||osType.equals("HP-UX")) ){
				int n=0;
				int totLen=outVec.size();
				// When there are more lines than cnt, Linux, IBM AIX and HP-UX read cnt+1 lines
				// and Solaris reads cnt; for example cnt 3 reads 4 or 3 lines.
				if(totLen>cnt){
					totLen=cnt;	
					if((osType.equals("Linux")) || (osType.equals("IBM AIX"))|| (osType.equals("HP-UX"))){ 
						totLen=cnt+1;
					}
				}
				for (int i = n; i < totLen; i++) {
					String eachVal = (String)outVec.elementAt(i);
					eachVal = eachVal.trim();
					String val[] = new String[3];
					val = getValuesForCLI(osType,eachVal);

					Properties valProp=null;
					if(val != null && val.length >= 3){
						valProp = getPropFromValues(val,monitorType,osType,hrProp);

					}

					if(valProp != null){
						// The key is the first token, so two lines with the same ID leave only the
						// later one.
						lhm.put(val[0], valProp);
					}
				}
			}

			// For a Microsoft vendor, the map built above is replaced by the two-space WMI parse
			// of the same output.
			if( (vendorName !=null)&&(vendorName.toLowerCase().indexOf("microsoft") != -1)){ 
				lhm = processWMIOutput(outVec, cnt);
			}

		}
		return lhm;

	}

	public LinkedHashMap processWMIOutput(Vector outVec, int cnt){
		// The first two lines and the last one are skipped; for example 10 lines give rows from
		// indexes 2 to 8, which is seven rows, and the array is sized size-3.
		if( (outVec != null)&&(outVec.size() > 3) ){
			final String res[][] = new String[outVec.size()-3][3];
			int j =0;
			for (int i = 2; i < outVec.size(); i++) {
				if (i != (outVec.size() - 1)) {
					String eachVal = (String) outVec.elementAt(i);
					eachVal = eachVal.trim();
					String val[] = new String[3];
					// Fields are split on two whitespace characters in a row, so single spaces
					// inside a value stay in that value.
					val = eachVal.split("\\s\\s");


					// One line with fewer than three fields makes the whole parse return null.
					if(val == null || val.length < 3) {
						return null;
					}
					if (val[0] != null && val[1] != null && val[2] != null) {
						res[j][0] = val[0];
						res[j][1] = val[1];
						res[j][2] = val[2];
						j++;
					}

				}
			}

			LinkedHashMap lhm = getSortedMap(res,cnt);
			return lhm;
		}
		return null;

	}

	public String[] getValuesForCLI(String osType,String eachVal){
		String val[] = new String[3];
		// Keeps the first three tokens that are not blank.
		val =   removeAdditionalSpaces(eachVal);			
		return val;
	}
	/**Get the Top Processes for windows platform*/
	public LinkedHashMap getProcessesUsingWMI(Properties hrProp, String monitorType, int cnt){
		try{
			int totalMemInKB = 0;
			String deviceName = hrProp.getProperty("agentName");
			// Only the local reference is cleared; the caller's Properties object is not touched.
			hrProp  = null;
			final OpManagerObject obj = getOpManagerObject(deviceName);
			if(obj == null){
				return null;
			}
			HRDetails hrd = HostResourceAPI.getInstance().getObject(deviceName, obj.getType());
			ProcessMonitorUtil procUtil = ProcessMonitorUtil.getInstance();
			ArrayList variableColumns = new ArrayList();
			String className = "";
			String collectMachineName = APIUtil.getInstance().getPollUsing(obj.getName(), true);
			if(monitorType != null&&monitorType.equals("Memory"))
			{
				// getRamSize is in MB; 2048 becomes 2097152 KB.
				totalMemInKB = obj.getRamSize() * 1024;
				// When no RAM size is stored, it is fetched from the device, saved, and then
				// converted through getRamSizeInMB back to KB.
				if(totalMemInKB == 0)
				{
					int totalMem = procUtil.getTotalMemory(collectMachineName, obj.getIpAddress(), hrd, true);
					procUtil.setRamSizeinDB(totalMem,deviceName);
					totalMemInKB = new HostDetail().getRamSizeInMB(totalMem) * 1024;
				}
				variableColumns.add("ProcessId");
				variableColumns.add("Name");
				variableColumns.add("WorkingSetSize");
				className = "Win32_Process";
				Vector tableVector = WMIDataFetcherUtil.getWMIDataFetcherInterface().getWMIDataAsTableModel(
						WMIDataFetcherUtil.getDataFetcherProps(collectMachineName, hrd, null, className, variableColumns, null, true)).getDataVector();
				Object va[] = tableVector.toArray();
				// Rows are ordered by VectorofVectorComparator before getSortedMapForWMI keeps the
				// first cnt.
				Arrays.sort(va, new VectorofVectorComparator());
				hrd = null;
				return getSortedMapForWMI(va,cnt,totalMemInKB, -1);
			}
			else if(monitorType != null&&monitorType.equals("CPU"))
			{
				variableColumns.add("IDProcess");
				variableColumns.add("PercentProcessorTime");
				variableColumns.add("Name");
				variableColumns.add("Timestamp_Sys100NS");
				className = "Win32_PerfRawData_PerfProc_Process";
				Vector tableVector1 = WMIDataFetcherUtil.getWMIDataFetcherInterface().getWMIDataAsTableModel(
						WMIDataFetcherUtil.getDataFetcherProps(collectMachineName, hrd, null, className, variableColumns, null, true)).getDataVector();
				// The two raw-counter samples are one second apart; both the counter and the
				// timestamp deltas are needed for the percentage.
				Thread.sleep(1000);
				Vector tableVector2 = WMIDataFetcherUtil.getWMIDataFetcherInterface().getWMIDataAsTableModel(
						WMIDataFetcherUtil.getDataFetcherProps(collectMachineName, hrd, null, className, variableColumns, null, true)).getDataVector();
				
				// The processor count divides the delta so that usage is per CPU.
				int cpuCount=procUtil.getProcessorCount(collectMachineName, obj.getIpAddress(), hrd, true);
				
				hrd = null;
				return getCounterTypeMap(tableVector1,tableVector2,cnt,cpuCount);
			}

		}
		catch(Exception e)
		{
			hrProp  = null;
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Runs the same commands twice with one second between them and passes both result tables to
	 * processWMIOutputForW2k to compute the deltas.
	 */
	public LinkedHashMap getResultForWin2k(String osType,Properties hrProp,Hashtable cmdVsOutputVec ,String cmd,int cnt){
		LinkedHashMap lhm =new LinkedHashMap();
		PerformDataCollectionIfc pdcifc = hrUtil.getProtocolClass(osType);
		Hashtable outputs =  pdcifc.doAndGetResult(hrProp, cmdVsOutputVec);
		NmsLogMgr.MONITORS.log("WMI Output(Win2k first iter):"+outputs, 4);
		try{
			Thread.sleep(1000);
		}
		catch(Exception e){
			System.out.println("Exception in Thread.sleep() in getResultForW2k:"+e);
		}
		Hashtable new_outputs =  pdcifc.doAndGetResult(hrProp, cmdVsOutputVec);
		NmsLogMgr.MONITORS.log("WMI Output(Win2k second iter):"+new_outputs, 4);
		lhm = processWMIOutputForW2k(outputs,new_outputs,cmd,cnt);
		hrProp = null;		
		return lhm;
	}

	public LinkedHashMap processWMIOutputForW2k(Hashtable outputs, Hashtable new_outputs,String cmd, int cnt){
		if((outputs == null)||(new_outputs == null)){
			return null;
		}

		final ProcessOutput outputObj = (ProcessOutput) outputs.get(cmd);
		final ProcessOutput newoutputObj = (ProcessOutput) new_outputs.get(cmd);

		// Only the first sample's collected status is checked before both samples are read.
		if (outputObj.getCollectedStatus()) {
			Vector outVec = outputObj.getOutputData();
			Vector new_outVec = newoutputObj.getOutputData();
			// Each sample is parsed into a table keyed by process ID with four fields per line; a
			// line that cannot be parsed makes getHash return null and ends the call with null.
			Hashtable ht1=getHash(outVec);
			Hashtable ht2=getHash(new_outVec);
			Vector resVec=null;
			if( (ht1 !=null)&&(ht2 !=null) ){
				resVec = getResultVector(ht1,ht2);
			}
			if( (resVec != null)&&(!resVec.isEmpty()) ){
				String res[][] = new String[resVec.size()][3];
				for(int i=0; i < resVec.size(); i++){
					String eachRes[]=(String[])resVec.elementAt(i);
					res[i][0] = eachRes[0];
					res[i][1] = eachRes[1];
					res[i][2] = eachRes[2];
				}

				LinkedHashMap lhm = getSortedMap(res,cnt);
				return lhm;
			}
			else{
				return null;
			}

		}
		return null;
	}

	public String getTopThreeProcesses(String deviceName, String diagName)
	{
		String result = "";
		// Only the two diagnostic names below set a monitor type; any other name passes null
		// along.
		Properties diagProp = DiagnosticsXMLParser.getInstance().getDiagnosticProperties(diagName);
		if(diagName != null)
		{
			String monitorType = null;
			if(diagName.equals("Lin-Win-Sol-CPU"))
			{
				monitorType = "CPU";
			}
			else if(diagName.equals("Lin-Win-Sol-Memory"))
			{
				monitorType = "Memory";
			}
			result = getTopThreeProcessesUsingHRProps(deviceName, monitorType, diagProp);
		}
		return result;
	}

	public String getTopThreeProcessesForMemory(String deviceName, Properties diagProp)
	{
		String result = "";
		Properties hrProp = getHRProps(deviceName);
		String monitorType = null;
		// Memory is read over the CLI or WMI path when credentials exist, and otherwise over SNMP
		// using the OIDs in diagProp.
		if(hrProp != null){
			monitorType = "Memory";  
			result = getTopThreeProcessesByCLI(deviceName,monitorType,diagProp);
		}
		else
		{
			result = getTopThreeProcessesBySNMP(deviceName, diagProp);
		}
		hrProp = null;
		return result;
	}
	
	 public String getTopThreeProcessesByCLI(String deviceName, String monitorType,Properties diagProp)
	 {
		 String res="";
		 Properties hrProp = getHRProps(deviceName);
		 if(hrProp == null){
			 return null;
		 }
		 if(hrProp != null)
		 {
			 String osType = hrProp.getProperty("type");
			 // The vendor is looked up by the device name here, whereas getTopProcesses uses the
			 // agentName property.
			 String vendorName = OpManagerUtil.getVendorName(deviceName);
			 if( (osType != null)&&(osType.equals("Linux") || osType.equals("Solaris")||osType.equals("IBM AIX")||osType.equals("HP-UX")) ){			
				 LinkedHashMap lhm = getProcessesUsingCLI(hrProp, monitorType, 3, diagProp);
				 res = getStringFromMap(lhm);
			 }
			 else if( (vendorName !=null)&&(vendorName.toLowerCase().indexOf("microsoft") != -1)){
				 LinkedHashMap lhm = getProcessesUsingWMI(hrProp, monitorType,3); 
				 // The WMI result is formatted with the three-entry helper; the CLI result uses
				 // getStringFromMap.
				 res  =  getTopThreeStringFromMap(lhm);
			 }
	 }
	 hrProp = null;
	 return res;
	 }

	public String getTopThreeProcessesBySNMP(String deviceName, Properties diagProp)
	{
		final LinkedHashMap lhm = getProcesses(deviceName, diagProp, 3);
		String result = getStringFromMap(lhm);
		return result;
	}


	public String getTopThreeProcessesUsingHRProps(String deviceName, String monitorType,Properties diagProp)
	{
		Properties hrProp = getHRProps(deviceName);
		LinkedHashMap outputs = new LinkedHashMap();
		if(hrProp == null){
			return null;
		}
		if(hrProp != null){
			outputs =  getTopProcesses(hrProp, monitorType, 3, diagProp);
		}
		hrProp = null;
		String result = getStringFromMap(outputs);
		return result;
	}
	
	public String getStringFromMap(LinkedHashMap lhm)
	{
		String result = "";
		if(lhm != null)
		{
			Iterator it = lhm.keySet().iterator();
			while(it.hasNext())
			{
				try{
				String key = (String)it.next();
				Properties prop = (Properties)lhm.get(key);
				// Entries that are empty or have zero usage are skipped; a usage that cannot be
				// parsed is printed and the entry is skipped.
				if((!prop.isEmpty())&&((Float.parseFloat(prop.getProperty("Usage"))) != 0)) 
				{
					result += prop.getProperty("ProcName") + " - "	+ prop.getProperty("Usage") + "%";
					// A separator is added when more keys follow, even if all of them are then
					// skipped, so the text can end in ";".
					if(it.hasNext())
					{
						result += ";";
					}
				}
				}catch(Exception ex)
				{
					ex.printStackTrace();
				}
			}
		}
		return result;
	}
	
	public String getTopThreeStringFromMap(LinkedHashMap lhm)
	{
		String result = "";
		if(lhm != null)
		{
			Iterator it = lhm.keySet().iterator();
			// Writes at most three entries and adds ";" after the first two, so a map with two
			// entries ends in ";".
			for(int i = 0; it.hasNext() && i < 3; i++)
			{
				String key = (String)it.next();
				Properties prop = (Properties)lhm.get(key);
				result += prop.getProperty("ProcName") + " - " + prop.getProperty("Usage") + "%";
				if(i < 2)
				{
					result += ";";
				}
			}
		}
		return result;
	}
		
	
	public Properties getPropsFromArray(String[][] res){
		Properties valProp = new Properties();
		int len=res.length;
		if(len>10){
			len=10;
		}
		for (int i = 0; i < len; i++) {
			valProp.put("ProcID", res[i][0]);
			valProp.put("ProcName", res[i][1]);
			valProp.put("Usage", res[i][2]);
		}
		return valProp;		

	}
	public Hashtable getHash(Vector outVec){
		if(outVec == null){
			return null;
		}
		Hashtable ht = new Hashtable();
		// Uses the same line window as processWMIOutput: it skips the first two lines and the last
		// one and splits on two whitespace characters, but needs four fields (ID, name, counter,
		// timestamp).
		for (int i = 2; i < outVec.size(); i++) {
			if (i != (outVec.size() - 1)) {
				String eachVal = (String) outVec.elementAt(i);
				eachVal = eachVal.trim();
				String val[] = new String[4];
				val = eachVal.split("\\s\\s");


				if(val == null || val.length < 4) {
					return null;
				}
				if (val[0] != null && val[1] != null && val[2] != null && val[3] != null) {
					Properties firstProp = new Properties();
					firstProp.put("ProcID", val[0]);
					firstProp.put("ProcName", val[1]);
					firstProp.put("Usage", val[2]);
					firstProp.put("TimeStamp", val[3]);
					ht.put(val[0], firstProp);
				}
			}
		}

		return ht;
	}

	/**
	 * Only IDs present in both samples give a row [ID, name, usage percent]; the name comes from
	 * the first sample.
	 */
	public Vector getResultVector(Hashtable ht1, Hashtable ht2){

		Vector vec1 = new Vector();
		for (final Enumeration en = ht1.keys(); en.hasMoreElements();) {
			String key = (String) en.nextElement();
			if (ht2.containsKey(key)) {
				Properties eachProp1 = (Properties) ht1.get(key);
				Properties eachProp2 = (Properties) ht2.get(key);
				String arr[] = new String[3];
				arr[0]=eachProp1.getProperty("ProcID");
				arr[1]=eachProp1.getProperty("ProcName");
				String usage1 = eachProp1.getProperty("Usage");
				String usage2 = eachProp2.getProperty("Usage");
				String time1 = eachProp1.getProperty("TimeStamp");
				String time2 = eachProp2.getProperty("TimeStamp");
				double usageVal=0;
				double timeVal=0;
				if( (usage1 != null)&&(usage2 != null) ){
					usageVal = Double.parseDouble(usage2.trim()) - Double.parseDouble(usage1.trim());
				}
				if( (time1 != null)&&(time2 != null) ){
					timeVal = Double.parseDouble(time2.trim())-Double.parseDouble(time1.trim());
				}
				String finVal="0";
				// Example: a counter delta of 200000 over a timestamp delta of 1000000 gives 20; a
				// zero or negative time delta gives "0".
				if(timeVal>0){				
					finVal=nf.format((usageVal*100)/timeVal);
				}
				arr[2]=finVal;
				vec1.addElement(arr);

			}
		}		
		return vec1;


	}

	public String[] removeAdditionalSpaces(String eachVal){
		// Splits on each single whitespace character, so "1234  java  12.5" gives empty tokens
		// between the words; these are dropped, leaving [1234, java, 12.5].
		String val[] = eachVal.split("\\s");
		String newVal[]=new String[3];
		int j=0;
		// Stops after three tokens, so a longer line loses its tail, and a shorter line leaves
		// null entries.
		for(int i=0;i<val.length && j<3; i++){
			val[i]=val[i].trim();
			if(	(val[i]!= null)  && (( val[i].equals("") )|| (val[i].equals(" "))) ){
				continue;
			}
			else{
				newVal[j]=val[i];
				j++;
			}
		}
		return newVal;
	}

	/**
	 * Takes one raw sample of the per-process CPU counters; a second sample is needed before a
	 * percentage can be computed, and any failure returns null.
	 */
	public Vector getWMICPUData4Process(HRDetails hrd,String collectMachineName)
	{

		ArrayList variableColumns = new ArrayList();
		variableColumns.add("IDProcess");
		variableColumns.add("PercentProcessorTime");
		variableColumns.add("Name");
		variableColumns.add("Timestamp_Sys100NS");
		String className = "Win32_PerfRawData_PerfProc_Process";
		try
		{
			Vector tempVec = WMIDataFetcherUtil.getWMIDataFetcherInterface().getWMIDataAsTableModel(
							 WMIDataFetcherUtil.getDataFetcherProps(collectMachineName, hrd, null, className, variableColumns, null, true)).getDataVector();
			
			hrd = null;
			return tempVec;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		hrd = null;
		return null;
	}
	
	/**
	 * Clears both static references, so the next getInstance call builds a fresh object, which
	 * again waits for TopoAPI.
	 */
	public void releaseResources() {
		if (topoApi != null) {
			topoApi = null;
		}
		hrUtil = null;
		procUtil = null;
	}
}
