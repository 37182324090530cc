/*
 * Runs a runbook task that lists the processes on a managed device as a tab-separated text table
 * and records it as the task's log. executeTask reads the task's TASK_TYPE property and hands the
 * work to one of five handlers built in the constructor. The plain handler picks an SNMP, WMI or
 * CLI fetch depending on credentials and vendor, scales CPU and memory figures, and feeds each
 * process through addToList into a TreeSet. Subclasses override addToList to change the wrapper
 * and so the row order, while the disk handler fetches and sorts its own rows. All handlers share
 * the outer NumberFormat and the formatSize helper.
 */
package com.adventnet.me.opmanager.server.rba.task;

import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.apminteg.IT360Util;
import com.adventnet.me.opmanager.server.hostresource.HRDetails;
import com.adventnet.me.opmanager.server.process.ProcessDetails;
import com.adventnet.me.opmanager.server.process.ProcessMonitorUtil;
import com.adventnet.me.opmanager.server.rba.RBExecutionResult;
import com.adventnet.me.opmanager.server.rba.RunBookConstants;
import com.adventnet.me.opmanager.server.rba.RunBookTask;
import com.adventnet.me.opmanager.server.rba.RunBookUtil;
import com.adventnet.me.opmanager.server.rba.TaskInput;
import com.adventnet.me.opmanager.server.rba.TaskLog;
import com.adventnet.me.opmanager.server.util.HostDetail;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.util.ProcessUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.util.NmsUtil;

import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

public class ListProcesses extends AbstractExecution{
	/**
	 * Values accepted in the TASK_TYPE property; each one selects a single handler in dataSrcMap.
	 */
	public static final int LIST_PROCESSES = 11;
	public static final int LIST_PROCESSES_CPU = 12;
	public static final int LIST_PROCESSES_MEM = 13;
	public static final int LIST_PROCESSES_DISK_READ = 14;
	public static final int LIST_PROCESSES_DISK_WRITE = 15;
	
	
	ProcessMonitorUtil procUtil = ProcessMonitorUtil.getInstance();
	/**
	 * The constructor sets this to print no fraction digits, so the format-then-parse round trips
	 * below round CPU and memory figures to whole numbers; every handler shares it.
	 */
	NumberFormat nf = NumberFormat.getInstance(Locale.US);
	
	/**
	 * Maps each TASK_TYPE value to its handler; the two disk entries are separate instances that
	 * differ only in the type they carry.
	 */
	Map<Integer, ListProcess> dataSrcMap = null;
	
	public ListProcesses(){
		dataSrcMap = new HashMap<Integer, ListProcesses.ListProcess>();
		dataSrcMap.put(LIST_PROCESSES, new ListProcess());
		dataSrcMap.put(LIST_PROCESSES_CPU, new ListProcessCPU());
		dataSrcMap.put(LIST_PROCESSES_MEM, new ListProcessMem());
		dataSrcMap.put(LIST_PROCESSES_DISK_READ, new ListProcessDiskRW(LIST_PROCESSES_DISK_READ));
		dataSrcMap.put(LIST_PROCESSES_DISK_WRITE, new ListProcessDiskRW(LIST_PROCESSES_DISK_WRITE));
		nf.setMaximumFractionDigits(0);
	}
	
	@Override
	public int executeTask(RunBookTask rbTask, TaskInput taskInput, RBExecutionResult result){
		// TASK_TYPE must hold one of the five constants as a decimal integer; any other number
		// finds no handler, and a non-numeric value throws NumberFormatException.
		return dataSrcMap.get(Integer.parseInt(rbTask.definition.additionalProp.getProperty("TASK_TYPE"))).executeT(rbTask, taskInput, result);
	}
	
	/**
	 * Divides by 1024 until the value drops below 1, then returns the last value before that
	 * division, rounded by nf, with the matching suffix. Example: 3,500,000 becomes 3417.97, then
	 * 3.34, then 0.003, so it returns "3 M". Values under 1024 come back rounded with no suffix.
	 */
	String formatSize(float formatSize){
		String [] units = {"", " K", " M", " G"};
		float toWork = 0;
		for(int i=0; i<units.length; i++){
			toWork = formatSize;
			if((formatSize/=1024) < 1)
				return nf.format(toWork)+units[i];
		}
		// Reached only when the value is 1024 G or more; the G figure is then appended unrounded,
		// as Float.toString prints it.
		return toWork+units[units.length-1];
	}
	
	/**
	 * Base handler that chooses how to fetch the process table and wraps each process with
	 * addToList; this version orders rows by ascending PID.
	 */
	class ListProcess{
		
		int executeT(RunBookTask rbTask, TaskInput taskInput, RBExecutionResult result){
			OpManagerObject devObj = rbTask.devObj; 
			HRDetails hrDet = rbTask.hrDet;
			String deviceType = devObj.getType().toLowerCase();
			String vendorName = null;
			// For an external managed object, the vendor comes from the object's own user property
			// rather than from the vendor lookup by device type.
			boolean externalMO = IT360Util.isIT360 && RunBookUtil.getInstance().isExternalMO(taskInput.moID.toString());
			if (externalMO) {
				vendorName = devObj.getUserProperty("vendorname");
			}
			else {
				vendorName = MODBUtil.getInstance().getVendorName(deviceType);
			}
			if(deviceType.equals("unknown"))
				return result.addLog(rbTask, new TaskLog(RunBookConstants.ERROR_STATUS, NmsUtil.GetString("webclient.general.configuredevicetype")), 1);
			// Without host-resource credentials only SNMP can be used, and only if the device is
			// SNMP-enabled; otherwise the task fails asking for credentials.
			if (hrDet == null) {
				if (rbTask.devObj.getIsSNMP()) {
					return showProcessUsingSNMP(rbTask, taskInput, result);
				}
				return result.addLog(rbTask, new TaskLog(RunBookConstants.ERROR_STATUS, NmsUtil.GetString("webclient.general.credentialnotgiven")), 1);
			}
			// A vendor name containing the marker string is fetched through WMI; any other vendor,
			// including null, goes to the CLI fetch, which relies on hrDet being non-null as
			// checked above.
			if (vendorName != null && vendorName.toLowerCase().indexOf("microsoft") != -1) {
				return showProcessUsingWMI(rbTask, taskInput, result);
			}
			return showProcessUsingCLI(rbTask, taskInput, result);
		}
		
		/**
		 * Hook deciding which wrapper, and therefore which order, the TreeSet uses. Because a
		 * TreeSet drops entries whose compareTo gives 0, a second process with the same PID is
		 * dropped here.
		 */
		void addToList(ProcessDetails pDet, Set finalSet){
			finalSet.add(new DefaultProcessDetails(pDet));
		}
		
		private int showProcessUsingSNMP(RunBookTask rbTask, TaskInput taskInput, RBExecutionResult result) {
			OpManagerObject devObj = rbTask.devObj; 
			HRDetails hrDet = rbTask.hrDet;
			
			Map memPollingMap = procUtil.getMemCpuUtilizationForSNMP(devObj.getName(), devObj.getMoID());
			// A map of two or fewer entries is taken to hold no process rows, so the poll is
			// repeated once before giving up. Values that are not ProcessDetails are skipped in
			// the loop below.
			if (memPollingMap.size() <= 2) {
				//Retry
				memPollingMap = procUtil.getMemCpuUtilizationForSNMP(devObj.getName(), devObj.getMoID());
			}
			if(memPollingMap.size() <= 2){
				//No processes found
				return result.addLog(rbTask, new TaskLog(RunBookConstants.ERROR_STATUS, NmsUtil.GetString("webclient.process.fetchfail")), 1);
			}
			// Memory percentages need the device total. When the stored RAM size is zero, it is
			// polled over SNMP, saved for non-external objects and converted by HostDetail before
			// being multiplied by 1024.
			int totalMemInKB = devObj.getRamSize() * 1024;
			if (totalMemInKB == 0) {
				int totalMem = Integer.parseInt(ProcessUtil.getInstance().getTotalMemory(devObj.getName(), ".1.3.6.1.2.1.25.2.2.0"));
				if (totalMem == 0) {
					return result.addLog(rbTask, new TaskLog(RunBookConstants.ERROR_STATUS, NmsUtil.GetString("Unable to get the RAM memory size of the device.")), 1);
				}
				boolean externalMO = IT360Util.isIT360 && RunBookUtil.getInstance().isExternalMO(taskInput.moID.toString());
				if (!externalMO) {
					procUtil.setRamSizeinDB(totalMem, devObj.getName());
				}
				totalMemInKB = new HostDetail().getRamSizeInMB(totalMem) * 1024;
			}
			int processorCount = procUtil.getProcessorCountForSNMP(devObj.getName());
			Set<DefaultProcessDetails> finalSet = new TreeSet<DefaultProcessDetails>();
			Iterator it = memPollingMap.keySet().iterator();
			while(it.hasNext()){
				Object id = it.next();
				if(!(memPollingMap.get(id) instanceof ProcessDetails))
					continue;
				ProcessDetails memDet = (ProcessDetails)memPollingMap.get(id);
				// CPU is divided by processorCount and rounded by nf; for example, 37.6 on 4
				// processors gives 9.4, stored and printed as 9.0.
				memDet.cpuUtil = Float.parseFloat(nf.format(memDet.cpuUtil / processorCount));
				memDet.processID = Long.parseLong(id.toString());
				// Memory becomes a percentage of totalMemInKB; for example, 204800 against
				// 4,194,304 gives 4.88, which is rounded to 5.
				memDet.memUtil	= Float.parseFloat(nf.format(memDet.memUtil * 100 / totalMemInKB));
				addToList(memDet, finalSet);
			}
			ProcessDetails toDump = null;
			// The tab-separated header must match the column order of the rows appended below.
			StringBuffer sb = new StringBuffer(NmsUtil.GetString("PID\tProcess Name\tCPU Usage(%)\tMem Usage(%)"));
			for(Iterator<DefaultProcessDetails> it1 = finalSet.iterator();it1.hasNext();){
				// formatSize on a percentage under 1024 only rounds it and adds no suffix.
				sb.append("\n")
				.append((toDump = it1.next().pDet).processID)
				.append("\t")
				.append(toDump.name)
				.append("\t")
				.append(toDump.cpuUtil)
				.append("\t")
				.append(formatSize(toDump.memUtil));
			}
			// Success is logged with CLEAR_STATUS and return code 0; the failures above use
			// ERROR_STATUS and 1.
			return result.addLog(rbTask, new TaskLog(RunBookConstants.CLEAR_STATUS, sb.toString()), 0);
		}

		private int showProcessUsingWMI(RunBookTask rbTask, TaskInput taskInput, RBExecutionResult result){
			OpManagerObject devObj = rbTask.devObj; 
			HRDetails hrDet = rbTask.hrDet;
			// Resolves which machine performs the poll; the same address is used for the memory,
			// CPU, total memory and processor count queries.
			String addr = APIUtil.getInstance().getPollUsing(devObj.getName(), true);
			Map memPollingMap = procUtil.getMemUtilization(addr, devObj.getIpAddress(), hrDet, null, true);
			if(memPollingMap.isEmpty()){
				//No processes found
				return result.addLog(rbTask, new TaskLog(RunBookConstants.ERROR_STATUS, NmsUtil.GetString("webclient.process.fetchfail")), 1);
			}
			Map cpuPollingMap = procUtil.getCpuUtilization(addr, devObj.getIpAddress(), devObj.getMoID(), hrDet, true);
			// A null CPU map gets one retry after five seconds. The sleep sits inside a block
			// synchronized on rbTask, so other threads locking that task also wait. If the retry
			// is null too, an empty map makes every CPU figure 0.
			if(cpuPollingMap == null){
				synchronized(rbTask){
					try{
						Thread.sleep(5000);
					}catch(InterruptedException ie){
						ie.printStackTrace();
					}
				}
				if((cpuPollingMap = procUtil.getCpuUtilization(addr, devObj.getIpAddress(), devObj.getMoID(), hrDet, true)) == null)
					cpuPollingMap = new HashMap();
			}
			int totalMemInKB = devObj.getRamSize() * 1024;
			if (totalMemInKB == 0) {
				int totalMem = procUtil.getTotalMemory(addr, devObj.getIpAddress(), hrDet, true);
				if (totalMem == 0) {
					return result.addLog(rbTask, new TaskLog(RunBookConstants.ERROR_STATUS, NmsUtil.GetString("Unable to get the RAM memory size of the device.")), 1);
				}
				boolean externalMO = IT360Util.isIT360 && RunBookUtil.getInstance().isExternalMO(taskInput.moID.toString());
				if (!externalMO) {
					procUtil.setRamSizeinDB(totalMem, devObj.getName());
				}
				totalMemInKB = new HostDetail().getRamSizeInMB(totalMem) * 1024;
			}
			int processorCount = procUtil.getProcessorCount(addr,devObj.getIpAddress(), hrDet, true);
			Set<DefaultProcessDetails> finalSet = new TreeSet<DefaultProcessDetails>();
			Iterator it = memPollingMap.keySet().iterator();
			while(it.hasNext()){
				Object id = it.next();
				if(!(memPollingMap.get(id) instanceof ProcessDetails))
					continue;
				ProcessDetails cpuDet;
				ProcessDetails memDet = (ProcessDetails)memPollingMap.get(id);
				// Processes missing from the CPU map get 0 CPU instead of failing.
				memDet.cpuUtil = (cpuDet = (ProcessDetails)cpuPollingMap.get(id)) != null ? Float.parseFloat(nf.format(cpuDet.cpuUtil / processorCount)) : 0F;
				memDet.processID = Long.parseLong(id.toString());
				// Unlike the SNMP path, the WMI memory figure is divided by 1024 before the
				// percentage of totalMemInKB is taken.
				memDet.memUtil	= Float.parseFloat(nf.format((memDet.memUtil/1024) * 100 / totalMemInKB));
				addToList(memDet, finalSet);
			}
			ProcessDetails toDump = null;
			StringBuffer sb = new StringBuffer(NmsUtil.GetString("PID\tProcess Name\tCPU Usage(%)\tMem Usage(%)"));
			for(Iterator<DefaultProcessDetails> it1 = finalSet.iterator();it1.hasNext();){
				sb.append("\n")
				.append((toDump = it1.next().pDet).processID)
				.append("\t")
				.append(toDump.name)
				.append("\t")
				.append(toDump.cpuUtil)
				.append("\t")
				.append(formatSize(toDump.memUtil));
			}
			return result.addLog(rbTask, new TaskLog(RunBookConstants.CLEAR_STATUS, sb.toString()), 0);
		}
		
		private int showProcessUsingCLI(RunBookTask rbTask, TaskInput taskInput, RBExecutionResult result){
			OpManagerObject devObj = rbTask.devObj; 
			HRDetails hrDet = rbTask.hrDet;
			// The CLI map's figures are used as returned, with no division by processor count or
			// memory total. A null map means the fetch failed; an empty one yields a header-only
			// table.
			Map<String, ProcessDetails> processDetailsMap = ListProcesses.this.procUtil.getMapsForLinux(hrDet.getProperties(), devObj.getType());
			if (processDetailsMap == null) {
				return result.addLog(rbTask, new TaskLog(RunBookConstants.ERROR_STATUS, NmsUtil.GetString("webclient.process.fetchfail")), 1);
			}
			Set<DefaultProcessDetails> finalSet = new TreeSet<DefaultProcessDetails>();
			Iterator<String> it = processDetailsMap.keySet().iterator();
			while (it.hasNext()) {
				Object id = it.next();
				ProcessDetails memDet = processDetailsMap.get(id);
				// Keys must be numeric PIDs; Long.parseLong throws on anything else, and nothing
				// in this handler catches it.
				memDet.processID = Long.parseLong(id.toString());
				addToList(memDet, finalSet);
			}
			ProcessDetails toDump = null;
			StringBuffer sb = new StringBuffer(NmsUtil.GetString("PID\tProcess Name\tCPU Usage(%)\tMem Usage(%)"));
			for (Iterator<DefaultProcessDetails> it1 = finalSet.iterator(); it1.hasNext();) {
				sb.append("\n").append((toDump = it1.next().pDet).processID).append("\t").append(toDump.name).append("\t").append(toDump.cpuUtil).append("\t").append(formatSize(toDump.memUtil));
			}
			return result.addLog(rbTask, new TaskLog(RunBookConstants.CLEAR_STATUS, sb.toString()), 0);
		}
		
	}
	
	/**
	 * Wraps a ProcessDetails so the TreeSet orders it by ascending PID; equals matches that
	 * ordering by comparing PIDs.
	 */
	class DefaultProcessDetails implements Comparable<DefaultProcessDetails>{
		ProcessDetails pDet = null;
		DefaultProcessDetails(ProcessDetails pDet){
			this.pDet = pDet;
		}
		
		public boolean equals(Object obj){
			return obj instanceof DefaultProcessDetails && pDet.processID == ((DefaultProcessDetails)obj).pDet.processID;
		}
		
		public int compareTo(DefaultProcessDetails toCompare){
			long thisVal = pDet.processID;
			long compVal = toCompare.pDet.processID;
			return thisVal < compVal ? -1 : (thisVal == compVal ? 0 : 1);
		}
	}
	
	/**
	 * Orders by descending CPU and falls back to ascending PID on ties, so the busiest processes
	 * print first.
	 */
	class CPUProcessDetails extends DefaultProcessDetails{
		
		CPUProcessDetails(ProcessDetails pDet){
			super(pDet);
		}
		
		public int compareTo(DefaultProcessDetails toCompare){
			float thisVal = pDet.cpuUtil;
			float compVal = toCompare.pDet.cpuUtil;
			return thisVal > compVal ? -1 :(thisVal == compVal ? super.compareTo(toCompare):1);
		}
	}
	
	/**
	 * Orders by descending memory and falls back to ascending PID on ties, so the largest users
	 * print first.
	 */
	class MemProcessDetails extends DefaultProcessDetails{
		
		MemProcessDetails(ProcessDetails pDet){
			super(pDet);
		}
		
		public int compareTo(DefaultProcessDetails toCompare){
			float thisVal = pDet.memUtil;
			float compVal = toCompare.pDet.memUtil;
			return thisVal > compVal ? -1 :(thisVal == compVal ? super.compareTo(toCompare):1);
		}
	}
	
	/**
	 * Uses CPU order and leaves out the entry whose PID is 0.
	 */
	class ListProcessCPU extends ListProcess{
		
		void addToList(ProcessDetails pDet, Set finalSet){
			if(pDet.processID==0)
				return;
			finalSet.add(new CPUProcessDetails(pDet));
		}
	}
		
	class ListProcessMem extends ListProcess{
			
		void addToList(ProcessDetails pDet, Set finalSet){
			finalSet.add(new MemProcessDetails(pDet));
		}
	}
	
	/**
	 * Lists processes by disk read or write amount for the marker vendor only, and acts as its own
	 * Comparator for the rows returned by getProcessByDiskOperation.
	 */
	class ListProcessDiskRW extends ListProcess implements Comparator<Vector<String>>{
		
		int task_type;
		
		ListProcessDiskRW(int task_type){
			this.task_type = task_type;
		}
		
		int executeT(RunBookTask rbTask, TaskInput taskInput, RBExecutionResult result){
			try{
				OpManagerObject devObj = rbTask.devObj; 
				HRDetails hrDet = rbTask.hrDet;
				String deviceType = devObj.getType().toLowerCase();
				String vendorName = null;
				boolean externalMO = IT360Util.isIT360 && RunBookUtil.getInstance().isExternalMO(taskInput.moID.toString());
				if (externalMO) {
					vendorName = devObj.getUserProperty("vendorname");
				}
				else {
					vendorName = MODBUtil.getInstance().getVendorName(deviceType);
				}
				if(deviceType.equals("unknown"))
					return result.addLog(rbTask, new TaskLog(RunBookConstants.ERROR_STATUS, NmsUtil.GetString("webclient.general.configuredevicetype")), 1);
				// Unlike the base handler, only the marker vendor is accepted here; a null vendor
				// name is not rejected by this check.
				if(vendorName != null && vendorName.toLowerCase().indexOf("microsoft") == -1)
					return result.addLog(rbTask, new TaskLog(RunBookConstants.ERROR_STATUS, NmsUtil.GetString("webclient.workflow.supportsonlywin")), 1);
				if(hrDet == null)
					return result.addLog(rbTask, new TaskLog(RunBookConstants.ERROR_STATUS, NmsUtil.GetString("webclient.general.wmicrednotgiven")), 1);
				// Any task_type other than the read constant is treated as write.
				String type = task_type == LIST_PROCESSES_DISK_READ ? "Read" : "Write";
				String collectMachineName = APIUtil.getInstance().getPollUsing(rbTask.devObj.getName(), true);
				Vector dataVector = procUtil.getProcessByDiskOperation(collectMachineName, rbTask.hrDet, type);
				if(dataVector.isEmpty()){
					return result.addLog(rbTask, new TaskLog(RunBookConstants.ERROR_STATUS, NmsUtil.GetString("webclient.process.fetchfail")), 1);
				}
				Collections.sort(dataVector, this);
				
				// RANGE_VALUE caps how many sorted rows are read; for example, 5 with 12 rows
				// stops after 5, and a value above the row count is clamped. Rows with two or
				// fewer elements still use up a slot but print nothing.
				String rangeStr = rbTask.additionalProp.getProperty("RANGE_VALUE");
				int cutoff = rangeStr != null ? Math.min(Integer.parseInt(rangeStr), dataVector.size()) : dataVector.size();
				
				StringBuffer sb = new StringBuffer(NmsUtil.GetString("PID\tProcess Name\tDisk "+type));
				Enumeration<Vector> enu = dataVector.elements();
				for(int i=0; i < cutoff; i++){
					Vector<String> vec = enu.nextElement();
					// In each row, element 0 is printed as the PID, element 2 as the name and
					// element 1 as the amount, scaled by formatSize; for example, "3500000" gives
					// "3 M".
					if(vec.size() > 2)
						sb.append("\n")
						.append(vec.get(0))
						.append("\t")		
						.append(vec.get(2))
						.append("\t")
						.append(formatSize(Float.parseFloat(vec.get(1))));
				}
				return result.addLog(rbTask, new TaskLog(RunBookConstants.CLEAR_STATUS, sb.toString()), 0);
			}catch(Exception ex){
				ex.printStackTrace();
			}
			// Any exception from the lookup, fetch, parsing or sorting ends here and is reported
			// as a generic failure naming the managed object ID.
			return result.addLog(rbTask, new TaskLog(RunBookConstants.ERROR_STATUS, MessageFormat.format(NmsUtil.GetString("webclient.workflow.tasks.taskexecfailed"), taskInput.moID)), 1);
		}
				
		public int compare(Vector<String> v1, Vector<String> v2){
			// Both rows need at least three elements for the amount and PID to be read; otherwise
			// -1 is returned whatever the argument order.
			if(v1.size() > 2 && v2.size() > 2){
				float f1 = Float.parseFloat(v1.get(1));
				float f2 = Float.parseFloat(v2.get(1));
				// Sorts descending by amount, with ties ordered by PID, so the largest values come
				// first.
				return f1 > f2 ? -1 : (f1 < f2 ? 1 : (Float.parseFloat(v1.get(0)) > Float.parseFloat(v2.get(0)) ? 1 : -1) );
			}
			return -1;
		}
	}
}
