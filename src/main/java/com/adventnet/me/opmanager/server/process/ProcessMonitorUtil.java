/*
 * Collects per-process data from monitored hosts over WMI, SNMP, a CLI session or a monitoring
 * agent. It turns that data either into id-keyed listings of name, path and arguments for the web
 * request, or into CPU and memory figures for polling, and it also builds process-monitor report
 * data from the database. Listing methods parse rows or command output into TreeMaps keyed by
 * process id and set processesList, deviceName, ErrorMsg and link attributes on the request. CPU
 * percentages over WMI, SNMP and the agent come from two successive samples: the previous counters
 * of a device sit in devMap under "<id>_WMI" or "<id>_SNMP", so the first poll of a device only
 * records a baseline. pollProcessDetails runs the polling path end to end: it samples CPU and
 * memory, groups the samples by process name, and lets calculateValues match them to configured
 * processes and write pcpu, pmem and abspmem back into those maps.
 */
package com.adventnet.me.opmanager.server.process;

import com.adventnet.cli.CLISession;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.NoDataFoundException;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.hostresource.CLITelnetHandler;
import com.adventnet.me.opmanager.server.hostresource.HRDetails;
import com.adventnet.me.opmanager.server.hostresource.HostResourceAPI;
import com.adventnet.me.opmanager.server.hostresource.HostResourceUtil;
import com.adventnet.me.opmanager.server.hostresource.ProcessOutput;
import com.adventnet.me.opmanager.server.sm.SelfMonitoringUtil;
import com.adventnet.me.opmanager.server.util.CredentialsUtil;
import com.adventnet.me.opmanager.server.util.HostDetail;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.server.util.ProcessUtil;
import com.adventnet.me.opmanager.server.util.WindowsMgmtUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.me.opmanager.wmi.WMIDataException;
import com.adventnet.me.opmanager.wmi.WMIDataFetcherUtil;
import com.adventnet.nms.alertdb.Alert;
import com.adventnet.nms.alertdb.AlertAPI;
import com.adventnet.nms.applnfw.datacollection.server.PerformDataCollectionIfc;
import com.adventnet.nms.topodb.DBServer;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.snmp.beans.SnmpTarget;
import com.calvodex.opmanager.agent.logger.AgentLogger;
import com.calvodex.opmanager.agent.utils.AgentUtil;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;

import java.io.File;
import java.io.FileInputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

public class ProcessMonitorUtil  {

    /**
     * Single shared instance, created on the first getInstance call and never replaced afterwards.
     */
    private static ProcessMonitorUtil handle = null;
    /**
     * Maps an OS type string, as returned by HRDetails.getType() or held in the "type" host
     * property, to the command that lists running processes; a type with no entry makes
     * showProcessUsingCLI and listProcessUsingCLI report the type as unsupported.
     */
    public Properties runningProcessCmdProp;
    /**
     * Maps an OS type to the polling command whose output lines removeAdditionalSpacesForPolling
     * splits into pid, name, CPU, memory, size, path and arguments; pollProcessDetailsForLinux
     * replaces the looked-up value for any type containing "Linux".
     */
    public Properties pollProcessCmdProp;
    /**
     * Holds the commands read from installedSoftCLICmds.properties, loaded the same way as the two
     * tables above.
     */
    public Properties installedSoftCmdProp;
    /**
     * Topology API handle; the constructor does not return until it is non-null, so setRamSizeinDB
     * and getOpmObj use it without a null check.
     */
    private TopoAPI topoApi;
    /**
     * Previous-sample cache for rate-based CPU figures. A "<deviceID>_WMI" key maps process id
     * strings to MemoryObjects holding PercentProcessorTime and Timestamp_Sys100NS, written by
     * setCurrentValues and setCurrentValuesUsingAgent; a "<deviceID>_SNMP" key maps ids to
     * MemoryObjects holding the CPU counter and the poll time, written by setCurrentValuesForSNMP.
     * Every poll swaps in a whole new inner map, so ids that vanished from the device drop out of
     * the baseline.
     */
    Map devMap =new Hashtable();
    
    /**
     * Creates a new instance of ProcessMonitorUtil
     */
    private ProcessMonitorUtil() {
        runningProcessCmdProp = new Properties();
        pollProcessCmdProp = new Properties();
        installedSoftCmdProp = new Properties();
        String propFileLocation1 = FileConstants.CONF_DIR+"RunningProcCLICmds.properties";
        String propFileLocation2 = FileConstants.CONF_DIR+"PollProcCLICmds.properties";
        String propFileLocation3 = FileConstants.CONF_DIR+"installedSoftCLICmds.properties";
        try{
            // All three loads share one try block, so a failure on the first or second file leaves
            // the later tables empty as well; lookups in an empty table return null, which the
            // callers treat as an unsupported type. The exception is printed and construction
            // continues.
            runningProcessCmdProp.load(new FileInputStream(new File(propFileLocation1)));
            pollProcessCmdProp.load(new FileInputStream(new File(propFileLocation2)));
            installedSoftCmdProp.load(new FileInputStream(new File(propFileLocation3)));
        }catch(Exception e){
            e.printStackTrace();
        }
        // Polls NmsUtil every 100 ms, with no upper bound, until the TopoAPI is registered.
        // Because getInstance is synchronized, every caller of getInstance waits on this loop the
        // first time.
        while(topoApi == null){
            topoApi = (TopoAPI) NmsUtil.getAPI("TopoAPI");
            try{
                Thread.sleep(100);
            }catch(Exception e){
                
            }
        }
    }
    
    /**
     * Lazy creation under the class lock, so concurrent first calls cannot build two instances;
     * later calls just return handle.
     */
    public static synchronized ProcessMonitorUtil getInstance(){
        if(handle == null){
            handle = new ProcessMonitorUtil();
        }
        return handle;
    }
    
    /**
     * Turns WMI Win32_Process rows into the process listing: each entry holds path, name and
     * arguments, plus copies cut to 43, 18 and 43 characters by getCompactName. tableVect is the
     * row vector from getDataVector(); the type "Windows 2000" means the rows carry no CommandLine
     * cell.
     */
    public Map discoverProcessesFromWinDevice(Vector tableVect,String type){
        // TreeMap with Long keys, so the listing comes out in ascending process-id order; a
        // repeated id keeps the last row.
        Map toReturn = new TreeMap();
        for(int i=0;i<tableVect.size();i++){
            Vector proVect = (Vector) tableVect.get(i);
            // The inner while runs once per row: each pass reads every cell of the row, or reads
            // the id and leaves through continue, so the enumeration is used up before the next
            // row.
            Enumeration enu = proVect.elements();
            while(enu.hasMoreElements()){
                Properties pr = new Properties();
                String cmdLineArgs = "";
                // Cells are read in the order CommandLine (absent for Windows 2000),
                // ExecutablePath, Handle, Name, ProcessId, which is alphabetical rather than the
                // order in which showProcessUsingWMI lists the query columns.
                if(!type.equals("Windows 2000")){
                    cmdLineArgs = (String) enu.nextElement();
                }
                String path = (String) enu.nextElement();
                // When the command line contains the path, the arguments start one character past
                // the path, skipping the separator. Example: "C:\app\x.exe -v" with path
                // "C:\app\x.exe" gives index 0+12+1 = 13, so the arguments become "-v"; if nothing
                // follows the path, the index reaches the length and the arguments become "".
                if(cmdLineArgs.indexOf(path)!=-1){
                    int index;
                    cmdLineArgs = ((index=(cmdLineArgs.indexOf(path)+path.length()+1))<cmdLineArgs.length())?cmdLineArgs.substring(index):"";
                }
                String handleProcID = (String) enu.nextElement();
                String name = (String) enu.nextElement();
		// Names longer than 100 characters are left out; the pending ProcessId cell is consumed so
		// the row is finished before continue.
		if(name.length() > 100) {
		    enu.nextElement();
		    continue;
		}
		else {
                pr.setProperty("path",path);
                pr.setProperty("trimPath",getCompactName(path,43));
                pr.setProperty("name",name);
                pr.setProperty("trimName",getCompactName(name,18));
                pr.setProperty("cmdLineArgs",cmdLineArgs);
                pr.setProperty("trimArgs",getCompactName(cmdLineArgs,43));
                // The trimmed ProcessId must parse as a long; otherwise NumberFormatException
                // leaves the method and the whole listing is lost.
                String id = enu.nextElement().toString().trim();
                toReturn.put(new Long(id),pr);
            	}
            }
        }
        return toReturn;
    }
    
    /**
     * Builds the same kind of id-keyed listing from the output of the running-process command. ht
     * is the table from getOutputHashtable or CLITelnetHandler, where cmd maps to a ProcessOutput;
     * a missing entry or an output that was not collected gives an empty map.
     */
    public Map discoverProcessesFromLinuxDevice(Hashtable ht, String cmd,String type){
        Map toReturn = new TreeMap();
        ProcessOutput outputObj = (ProcessOutput)ht.get(cmd);
        Vector output = new Vector();
        if(outputObj != null && outputObj.getCollectedStatus()){
            output = outputObj.getOutputData();
        }
        for(int i=0;i<output.size();i++){
            String eachVal = ((String)output.elementAt(i)).trim();
            String[] val=new String[4];
            try{
                // A limit of 4 routes to removeAdditionalSpaces, which yields pid, name, path and
                // arguments, with arguments "" when the line has none.
                val = getValuesForCLI(type,eachVal,4);
                // Names of 100 characters or more are dropped, as are lines without pid or path.
                if((val[0] != null) && (val[1]!=null) && (val[1].length() < 100) && (val[2] != null)){
                    String id = val[0];
                    Properties pr = new Properties();
                    pr.setProperty("name",val[1]);
                    pr.setProperty("trimName",getCompactName(val[1],18));
                    pr.setProperty("path",val[2]);
                    pr.setProperty("trimPath",getCompactName(val[2],43));
                    if(val[3] != null){
                        pr.setProperty("cmdLineArgs",val[3]);
                        pr.setProperty("trimArgs",getCompactName(val[3],43));
                    }
                    toReturn.put(new Long(id.trim()),pr);
                }
            }catch(Exception e){
                System.err.println("Process Monitoring :: Exception thrown while discover running processes using CLI protocol");
                continue;
            }
        }
        return toReturn;
    }
    
    /**
     * result rows come from getSNMPResult, with cell 0 the process id, 1 the name, 2 the path and
     * 3 the arguments, following the order of its OID list. Rows named "." and names over 100
     * characters are skipped; the rest go into an id-sorted TreeMap.
     */
    public Map discoverProcessesFromSNMPDevice(String[][] result){
        Map toReturn = new TreeMap();
        for(int i=0;i<result.length;i++){
            Properties pr = new Properties();
            String name = result[i][1];
	    if(!name.equals(".") && name.length() <= 100) {
            String path = result[i][2];
            pr.setProperty("name",name);
            pr.setProperty("trimName",getCompactName(name,18));
            pr.setProperty("path",path);
            pr.setProperty("trimPath",getCompactName(path,43));
            pr.setProperty("cmdLineArgs",result[i][3]);
            pr.setProperty("trimArgs",getCompactName(result[i][3],43));
            // The id cell is trimmed and parsed as a long; a non-numeric id throws out of the
            // method.
            toReturn.put(new Long(result[i][0].trim()),pr);
	    }
        }
        return toReturn;
    }
    
    /**
     * Walks four columns of the process table on deviceName and returns one String array per
     * process. A non-null credential selects the target through CredentialsUtil; otherwise
     * ProcessUtil supplies it.
     */
    public String[][] getSNMPResult(String deviceName,String credential) throws NoDataFoundException{
        String oids[] = new String[4];
        oids[0] = ".1.3.6.1.2.1.25.4.2.1.1";
        oids[1] = ".1.3.6.1.2.1.25.4.2.1.2";
        oids[2] = ".1.3.6.1.2.1.25.4.2.1.4";
        oids[3] = ".1.3.6.1.2.1.25.4.2.1.5";
        SnmpTarget target;
        if(credential != null){
            target = CredentialsUtil.getInstance().getTarget(deviceName, credential);
        }else{
            target = ProcessUtil.getInstance().getTarget(deviceName);
        }
        // Caps the walk at 2000 rows.
        target.setMaxNumRows(2000);
        target.setObjectIDList(oids);
        String[][] result = target.snmpGetAllList();
        // Resources are released before the null check; the error text is still read from the
        // target afterwards and becomes the NoDataFoundException message that the SNMP listing
        // methods put in ErrorMsg.
        target.releaseResources();
        if(result==null){
            throw new NoDataFoundException(target.getErrorString());
        }
        return result;
    }
    
    /**
     * Get the per-process 'Read' or 'Write' disk I/O rates.
     */
    public Vector<Vector<String>>  getProcessByDiskOperation(String hostIP, HRDetails hrd,String type){
        Vector<Vector<String>> dataVector=null;
        try{
            ArrayList<String> variableColumns=new ArrayList<String>();
            // "Read" selects IOReadBytesPerSec; any other type value selects IOWriteBytesPerSec.
            // Rows come back as the fetcher returns them, with IDProcess, the chosen counter and
            // Name, and no further arithmetic here.
            Collections.addAll(variableColumns,new String[]{"IDProcess",type.equals("Read")?"IOReadBytesPerSec":"IOWriteBytesPerSec","Name"});
            dataVector= (Vector)WMIDataFetcherUtil.getWMIDataFetcherInterface().getWMIDataAsTableModel(WMIDataFetcherUtil.getDataFetcherProps(hostIP,hrd, null,"Win32_PerfRawData_PerfProc_Process",variableColumns,null,true)).getDataVector();
        }catch(WMIDataException ex){
            ex.printStackTrace();
            // On a WMI failure the stack trace is printed and an empty vector is returned, so
            // callers iterate nothing instead of receiving null.
            dataVector= new Vector<Vector<String>>();
        }
        hrd=null;
        return dataVector;
    }
    
    /**
     * Convenience overload with no WQL criteria, so every Win32_Process row is fetched.
     */
    public Map getMemUtilization(String deviceName,String hostIP,HRDetails hrd){
        Map resultMap=getMemUtilization(deviceName, hostIP, hrd, null);
        hrd=null;
        return resultMap;
    }
    
    /**
     * Passes false for isntResolveToDns to the full overload.
     */
    public Map getMemUtilization(String collectMachineName,String hostIP,HRDetails hrd,String criteria){
        Map resultMap=getMemUtilization(collectMachineName, hostIP, hrd, criteria,false);
        hrd=null;
        return resultMap;
    }
    
    /**
     * Reads the working-set size of the processes on collectMachineName from Win32_Process. It
     * returns a map of process id string to ProcessDetails (path, arguments, name, and memUtil
     * holding the raw WorkingSetSize), plus the Long or Integer entries pollreqSentTime,
     * pollResRecTime, pollOffset and reqSent. Code that walks the map must skip these timing
     * entries, as combineCpuMemoryUtilization does with its instanceof test. A non-null criteria
     * is handed to the fetcher to narrow the rows.
     */
    public Map getMemUtilization(String collectMachineName,String hostIP,HRDetails hrd,String criteria, boolean isntResolveToDns){
        Map toReturn = new HashMap();
        ArrayList variableColumns = new ArrayList();
        String type = hrd.getType();
        variableColumns.add("ProcessId");
        variableColumns.add("Name");
        variableColumns.add("ExecutablePath");
        variableColumns.add("WorkingSetSize");
        variableColumns.add("Handle");
        // Windows 2000 hosts get no CommandLine column; the type string also tells
        // getResultForMemUtilization whether a CommandLine cell leads each row.
        if(!type.equals("Windows 2000")){
          variableColumns.add("CommandLine");
        }
        String className="Win32_Process";
        Vector tableVector;
        long pollReqTime = 0;
        long pollRespRecTime = 0;
        long pollOffset = 0;
        int reqSent = 0;
        try{
            try {
                pollReqTime = System.currentTimeMillis();
                 tableVector = WMIDataFetcherUtil.getWMIDataFetcherInterface().getWMIDataAsTableModel(WMIDataFetcherUtil.getDataFetcherProps(collectMachineName,hrd, null, className, variableColumns,criteria, isntResolveToDns)).getDataVector();
                pollRespRecTime = System.currentTimeMillis();
                // pollOffset adds up the time spent in each successful fetch, and reqSent counts
                // those fetches.
                pollOffset += (pollRespRecTime - pollReqTime);
                reqSent++;
                // Only a successful first attempt records pollreqSentTime; after a retry the key
                // is absent.
                toReturn.put("pollreqSentTime",pollReqTime);
                toReturn = getResultForMemUtilization(tableVector,toReturn,type);
                
            }catch (WMIDataException wmiex) {
                // A host that rejects the query as invalid is retried without CommandLine, and the
                // rows are parsed as "Windows 2000" so the reader stops expecting a command-line
                // cell. Any other WMI error leaves the map without process entries.
                if(wmiex.toString().indexOf("Query was not syntactically valid")!=-1){
                    variableColumns.remove("CommandLine");
                    try {
                        pollReqTime = System.currentTimeMillis();
                        tableVector = WMIDataFetcherUtil.getWMIDataFetcherInterface().getWMIDataAsTableModel(WMIDataFetcherUtil.getDataFetcherProps(collectMachineName,hrd, null, className, variableColumns,criteria, isntResolveToDns)).getDataVector();
                        pollRespRecTime = System.currentTimeMillis();
                        pollOffset += (pollRespRecTime - pollReqTime);
                        reqSent++;
                        toReturn = getResultForMemUtilization(tableVector,toReturn,"Windows 2000");
                    }catch(WMIDataException wmiex1){
                        wmiex1.printStackTrace();
                    }
                }else{
                    wmiex.printStackTrace();
                }
            }
        }finally{
            hrd=null;
        }
        // These keys are added even when both attempts failed, then with 0 values. Example: the
        // first query is rejected and the retry takes 300 ms, giving pollOffset 300, reqSent 1 and
        // no pollreqSentTime.
        toReturn.put("pollResRecTime",pollRespRecTime);
        toReturn.put("pollOffset",pollOffset);
        toReturn.put("reqSent",reqSent);        
        return toReturn;
    }
    
    /**
     * Overload that passes false for isntResolveToDns.
     */
    public Map getCpuUtilization(String collectMachineName,String hostIP,long deviceId,HRDetails hrd){
        Map resultmap=getCpuUtilization(collectMachineName, hostIP, deviceId, hrd, false);
        hrd=null;
        return resultmap;
    }
    
    /**
     * Requests the raw CPU counter, Name, Timestamp_Sys100NS and WorkingSetPrivate from
     * Win32_PerfRawData_PerfProc_Process and hands the work to getCpuUtilizationForWin2k. The
     * result therefore depends on the devMap baseline for deviceId, and the first call for a
     * device returns null.
     */
    public Map getCpuUtilization(String collectMachineName,String hostIP,long deviceId,HRDetails hrd, boolean isntResolveToDns){
        Map toReturn = new HashMap();
        ArrayList variableColumns = new ArrayList();
        String type = hrd.getType();
        variableColumns.add("IDProcess");
        variableColumns.add("PercentProcessorTime");
        variableColumns.add("Name");
        variableColumns.add("Timestamp_Sys100NS");
        variableColumns.add("WorkingSetPrivate");
        toReturn=getCpuUtilizationForWin2k(collectMachineName, hrd, variableColumns, "Win32_PerfRawData_PerfProc_Process", deviceId, isntResolveToDns);
        hrd=null;
        return toReturn;
    }
    
    /**
     * Overload that passes false for isntResolveToDns.
     */
    public int getTotalMemory(String collectMachineName,String hostIP,HRDetails hrd){
        int tempResult=getTotalMemory(collectMachineName, hostIP, hrd, false);
        hrd=null;
        return tempResult;
    }
    /**
     * To get the total memory of the machine
     * @param hrd
     * @return int
     */
    public int getTotalMemory(String collectMachineName,String hostIP,HRDetails hrd, boolean isntResolveToDns){
        ArrayList variableColumns = new ArrayList();
        int totalMem = 0;
        variableColumns.add("TotalVisibleMemorySize");
        String className="Win32_OperatingSystem";
        Vector tableVector;
        try{       
            try {
                tableVector = WMIDataFetcherUtil.getWMIDataFetcherInterface().getWMIDataAsTableModel(WMIDataFetcherUtil.getDataFetcherProps(collectMachineName, hrd, null, className, variableColumns,null, isntResolveToDns)).getDataVector();
                Vector totmemVec = (Vector) tableVector.get(0);
                // The total is the last cell of the first Win32_OperatingSystem row, parsed as an
                // int; calculateValues divides by it for WMI memory percentages. A WMI error
                // returns 0.
                totalMem = Integer.parseInt(totmemVec.lastElement().toString());
            }catch (WMIDataException wmiex) {
                wmiex.printStackTrace();
            }
        }finally{
            hrd=null;
        }
        return totalMem;
    }
    
    /**
     * Overload that passes false for isntResolveToDns.
     */
    public int getProcessorCount(String collectMachineName,String hostIP,HRDetails hrd){
        int tempResult=getProcessorCount(collectMachineName, hostIP, hrd, false);
        hrd=null;
        return tempResult;
    }
    /**
     * To get the number of processors of the machine
     * @param hrd
     * @return int
     */
    public int getProcessorCount(String collectMachineName,String hostIP,HRDetails hrd, boolean isntResolveToDns){
        ArrayList variableColumns = new ArrayList();
        // Defaults to 1, so a failed lookup still gives calculateValues a usable divisor for WMI
        // CPU.
        int processorCount = 1;
        variableColumns.add("NumberOfLogicalProcessors");
        String className="Win32_ComputerSystem";
        Vector tableVector;
        try{       
        tableVector = WMIDataFetcherUtil.getWMIDataFetcherInterface().getWMIDataAsTableModel(WMIDataFetcherUtil.getDataFetcherProps(collectMachineName, hrd, null, className, variableColumns,null, isntResolveToDns)).getDataVector();
        // An empty answer for NumberOfLogicalProcessors is retried once with NumberOfProcessors on
        // the same class.
        if(tableVector.isEmpty()){
           variableColumns = new ArrayList();
           variableColumns.add("NumberOfProcessors");
           tableVector=WMIDataFetcherUtil.getWMIDataFetcherInterface().getWMIDataAsTableModel(WMIDataFetcherUtil.getDataFetcherProps(collectMachineName, hrd, null, className, variableColumns,null, isntResolveToDns)).getDataVector();
        }
        // Uses the last cell of the first row; a table still empty after the retry keeps the
        // default of 1.
        if(tableVector.size() > 0){
          Vector prCountVec = (Vector) tableVector.get(0);
          processorCount = Integer.parseInt(prCountVec.lastElement().toString());
        }
        }catch(WMIDataException wmiex){
        	String message=wmiex.getMessage();
        	// A host that rejects NumberOfLogicalProcessors as an invalid query gets the same
        	// NumberOfProcessors retry; other errors keep the default.
        	if(message!=null && message.indexOf("Query was not syntactically valid")!=-1){
        		try {
                variableColumns = new ArrayList();
                variableColumns.add("NumberOfProcessors");
                tableVector = WMIDataFetcherUtil.getWMIDataFetcherInterface().getWMIDataAsTableModel(WMIDataFetcherUtil.getDataFetcherProps(collectMachineName, hrd, null, className, variableColumns,null, isntResolveToDns)).getDataVector();
                if(tableVector.size() > 0){
                    Vector prCountVec = (Vector) tableVector.get(0);
                    processorCount = Integer.parseInt(prCountVec.lastElement().toString());
                }
        		}catch (WMIDataException wmiex1){
                    wmiex1.printStackTrace();
                }
        	}
        	else{
        		wmiex.printStackTrace();
        	}
        }finally{
            hrd=null;
        }
        return processorCount;
    }
    
    
    /**
     * Summarises the monitored processes of a device as proStatusIcon and proStatusMsg. Each
     * Properties in proList must carry numeric "status" and "state" values, or
     * NumberFormatException leaves the method.
     */
    public Properties fetchProcessDetails(long deviceId,List proList){
	int down=0;
	int clr=0;
	for(Iterator itr = proList.iterator();itr.hasNext();){
            Properties pr = (Properties)itr.next();
	    int status = Integer.parseInt(pr.getProperty("status"));
	    int state = Integer.parseInt(pr.getProperty("state"));
	    // A status of 5 counts as clear; every other status counts as down.
	    if(status == 5){
		clr++;
	    }else{
		down++;
	    }
	}
	Properties msgProp = new Properties();
	int total = down + clr;
	Object[] param = {total+""};
	Object[] downParam = {total+"",down+""};
	// One down process is enough for the servicestatus4 icon.
	String proStatusIcon = (down >0)?"/webclient/devices/images/servicestatus4.gif":"/webclient/devices/images/servicestatus5.gif"; 
	// Example: 3 processes with 1 down give the errstatus text formatted with "3" and "1"; 3 that
	// are all clear give errstatus1 with "3"; an empty list gives the noasso text.
	String proStatusMsg = (total > 0)?((down > 0)?MessageFormat.format(NmsUtil.GetString("webclient.devices.snapshot.monitor.process.errstatus"),downParam):MessageFormat.format(NmsUtil.GetString("webclient.devices.snapshot.monitor.process.errstatus1"),param)):NmsUtil.GetString("webclient.devices.snapshot.monitor.process.noasso");
	
	
	msgProp.setProperty("proStatusIcon",proStatusIcon);
	msgProp.setProperty("proStatusMsg",proStatusMsg);
	return msgProp;
    }
    
    /**
     * Overload that passes false for isntResolveToDns.
     */
    public Map getCpuUtilizationForWin2k(String collectMachineName,HRDetails hrd,ArrayList variableColumns,String className,long deviceID){
        Map resultMap= getCpuUtilizationForWin2k(collectMachineName, hrd, variableColumns, className, deviceID,false);
        hrd=null;
        return resultMap;
    }
    
    /**
     * Computes per-process CPU percentage from two successive Win32_PerfRawData_PerfProc_Process
     * samples. It returns null on a WMI error or when devMap holds no earlier sample for deviceID.
     * Otherwise it returns a map of process id string to ProcessDetails (name, cpuUtil, memUtil),
     * plus pollreqSentTime, pollResRecTime, pollOffset and reqSent. Each successful fetch becomes
     * the new baseline, so two calls are needed before figures appear.
     */
    public Map getCpuUtilizationForWin2k(String collectMachineName,HRDetails hrd,ArrayList variableColumns,String className,long deviceID, boolean isntResolveToDns){
        Map toReturn = new HashMap();
        
        long timeOffset=0;
	long respRecTime=0;
        int reqSent=0;
        Vector tableVector;
		long reqSentTime = 0;
		try{
			try {
	            reqSentTime = System.currentTimeMillis();
				tableVector = WMIDataFetcherUtil.getWMIDataFetcherInterface().getWMIDataAsTableModel(WMIDataFetcherUtil.getDataFetcherProps(collectMachineName, hrd, null, className, variableColumns,null, isntResolveToDns)).getDataVector();
	            toReturn.put("pollreqSentTime",reqSentTime);
	            respRecTime = System.currentTimeMillis();
	            timeOffset += (respRecTime-reqSentTime);
			}catch (WMIDataException wmiex) {
				wmiex.printStackTrace();
				String exStr = wmiex.toString();
				// Any error other than an invalid-query rejection returns null without touching
				// the baseline, so the next successful call still compares against the older
				// sample.
				if(exStr.indexOf("Query was not syntactically valid")==-1){
					wmiex.printStackTrace();
					return null;
				}else{
	            	try {
	            		// The retry drops WorkingSetPrivate from the caller's own list, so a
	            		// caller that reuses that list keeps querying without it.
	            		variableColumns.remove("WorkingSetPrivate");
	            		reqSentTime = System.currentTimeMillis();
						tableVector = WMIDataFetcherUtil.getWMIDataFetcherInterface().getWMIDataAsTableModel(WMIDataFetcherUtil.getDataFetcherProps(collectMachineName, hrd, null, className, variableColumns,null, isntResolveToDns)).getDataVector();	
	                    respRecTime = System.currentTimeMillis();
	                    timeOffset += (respRecTime-reqSentTime);
	            	}catch(WMIDataException wmiex1){
	            		wmiex1.printStackTrace();
	            		return null;
	            	}
	            }
			}
		}finally{
            hrd=null;
        }
        // No baseline for this device means this is the first sample: the result is null, and the
        // rows are only stored as the baseline below.
        Map prevMap =(Map)devMap.get(deviceID+ "_WMI");
        if(prevMap == null){
            toReturn = null;
        }else{
            for(int i=0;i<tableVector.size();i++){
                // Cells are read as IDProcess, Name, PercentProcessorTime, Timestamp_Sys100NS and,
                // when queried, WorkingSetPrivate.
                Vector vect = (Vector)tableVector.get(i);
                Enumeration en = vect.elements();
                while(en.hasMoreElements()){
                    double ppt = 0.0;
                    double time = 0.0;
                    ProcessDetails proDet = new ProcessDetails();
                    String id = (String)en.nextElement();
                    // A process absent from the previous sample is left out this round;
                    // setCurrentValues below gives it a baseline for the next call.
                    if(prevMap.get(id)==null)
                        break;
                    String name = (String)en.nextElement();
                    proDet.name = name;
                    String ppt1 = (String)en.nextElement();
                    String time1 = (String)en.nextElement();
                    MemoryObject memObj = (MemoryObject) prevMap.get(id);
                    String ppt2 = memObj.ppt;
                    String time2 = memObj.timeStamp;
                    // Both deltas span the same interval, from the stored row to the current row
                    // of that process id.
                    if(ppt1!=null && ppt2!=null)
                        ppt = Double.parseDouble(ppt1.trim()) - Double.parseDouble(ppt2.trim()); 
                    if(time1!=null && time2!=null)
                        time = Double.parseDouble(time1.trim()) - Double.parseDouble(time2.trim());
                    
                    float finVal = 0.0f;
                    // With no time elapsed the value stays 0, and a counter that went down gives 0
                    // rather than a negative figure.
                    if(time>0){
                        if(ppt<0){
                            finVal = 0.0f;
                        }else{
                            // Example: PercentProcessorTime rises by 2,000,000 while
                            // Timestamp_Sys100NS rises by 10,000,000, giving
                            // 2,000,000*100/10,000,000 = 20.0. The figure is not divided by
                            // processor count here; calculateValues does that for WMI.
                            finVal = (float)(ppt*100.0/time);
                        }   
                    }
                    proDet.cpuUtil = finVal;
                    // When WorkingSetPrivate was queried, memUtil takes its value; when the column
                    // was dropped, memUtil is -1, which combineCpuMemoryUtilization reads as keep
                    // the Win32_Process working set.
                    proDet.memUtil= en.hasMoreElements()?Float.parseFloat((String)en.nextElement()):-1;
                    toReturn.put(id,proDet);
                }
            }
        }
        // The baseline is replaced after every successful fetch, including the first, so the next
        // call measures from now.
        setCurrentValues(new Long(deviceID),tableVector);
        if(toReturn!= null){
            toReturn.put("pollResRecTime",respRecTime);
            toReturn.put("pollOffset",timeOffset);
            toReturn.put("reqSent",reqSent);
        }
        return toReturn;
    }

    /**
     * Stores the first four cells of each row (id, name, PercentProcessorTime, Timestamp_Sys100NS)
     * as the WMI baseline of deviceID, replacing the earlier map whole; rows with or without a
     * WorkingSetPrivate cell are read the same way.
     */
    public void setCurrentValues(Long deviceID,Vector tableVector) {
        Map idMap = new HashMap();
        for(int i=0;i<tableVector.size();i++){
            Vector vect = (Vector)tableVector.get(i);
            Enumeration en = vect.elements();
            String id = (String)en.nextElement();
            String name = (String)en.nextElement();
            String ppt = (String)en.nextElement();
            String timeStamp = (String)en.nextElement();
            MemoryObject mObj = new MemoryObject(ppt,timeStamp);
            idMap.put(id,mObj);
        }
        devMap.put(deviceID + "_WMI",idMap);
    }
    
    /**
     * Cuts name to trimValue characters by keeping trimValue-3 characters and appending "...".
     * Example: a 25-character name with trimValue 18 becomes its first 15 characters plus "...",
     * 18 characters in all; a name of exactly 18 characters is returned unchanged. name must not
     * be null.
     */
    public String getCompactName(String name,int trimValue){
	String compactName = "";
	int length = name.length();
	if(length > trimValue){
	    compactName = name.substring(0,(trimValue-3))+"...";
	}else{
	    compactName = name;
	}
	return compactName;
    }
    
    /**
     * Polls CPU and memory per process over the host's CLI protocol, using the polling command for
     * type. It returns process id string to ProcessDetails (name, cpuUtil, memUtil, absMem, path,
     * arguments), plus a "pollInfo" entry when the protocol reported timing. It returns null when
     * no command exists for type, when the output carries ErrorMsg, or when an HP-UX memory
     * percentage cannot be worked out.
     */
    public Map getMapsForLinux(Properties hrProp,String type){
        Map toReturn = new HashMap();
        String cmd = pollProcessCmdProp.getProperty(type);
        if(cmd==null){
            System.err.println("Process Monitoring :: Command to get Polling Details for this type "+ type +" is null");
            return null;
        }
        
        Hashtable outputs = getOutputHashtable(cmd,type,hrProp);
        // POLLING_INFO is taken out of the table, and its entry for this command is kept as
        // "pollInfo".
        Hashtable timestats=(Hashtable)outputs.remove("POLLING_INFO");
        if(timestats!=null && timestats.get(cmd)!=null){
            toReturn.put("pollInfo",timestats.get(cmd));
        }
        if(outputs.get("ErrorMsg")!= null){
          System.err.println(outputs.get("ErrorMsg"));
          return null;
        }
        ProcessOutput outputObj = (ProcessOutput)outputs.get(cmd);
        Vector result;
        // When the output was not collected, the map is returned with at most the pollInfo entry.
        if(outputObj.getCollectedStatus()){
            result = outputObj.getOutputData();
            for(int i=0;i<result.size();i++){
                String eachVal = ((String)result.elementAt(i)).trim();
                String[] val=new String[7];
                try{
                    // A limit of 6 routes to removeAdditionalSpacesForPolling, giving pid, name,
                    // CPU, memory, size, path and arguments.
                    val = getValuesForCLI(type,eachVal,6);
                    if((val[0] != null) && (val[1]!=null) && (val[2]!=null) && (val[3]!=null) && (val[4]!=null) && (val[5]!=null)){
                        ProcessDetails proDet = new ProcessDetails();
                        proDet.name = val[1];
                        proDet.cpuUtil = Float.parseFloat(val[2]);
                        // For HP-UX the fourth field is passed with the host name to ProcessUtil,
                        // which returns the memory share as a percentage string; the same field
                        // serves as the absolute size, since the parser copies it into val[4] as
                        // well.
                        if(type.equals("HP-UX")){
                            String memUtilizationInPercentage = ProcessUtil.getInstance().getMemUtilizationOfAHPUXProcessInPercentage(hrProp.getProperty( "agentName" ), val[3]);
                            if(memUtilizationInPercentage == null){
                            	System.err.println("Process Monitoring :: Total Memory for HP-UX machine is null");
                                // A null percentage abandons the whole poll, not just this line.
                                return null;
                            }
                            proDet.memUtil = Float.parseFloat(memUtilizationInPercentage);
                            proDet.absMem = Long.parseLong(val[3]);
                        }else{
                            proDet.memUtil = Float.parseFloat(val[3]);
                            proDet.absMem = Long.parseLong(val[4]);
                        }
                        proDet.processPath = (val[5] != null ? val[5].trim()  : "");
                        proDet.processArgs = (val[6] != null ? val[6].trim()  : "");
                        toReturn.put(val[0],proDet);
                    }
                }catch(Exception e){
                    // A line that fails to parse or convert is logged with the agent name and
                    // skipped.
                    System.err.println("Process Monitoring :: Exception thrown while calculating CLI CPU, Memory Utilization of "+hrProp.getProperty("agentName"));
                    continue;
                }
            }
            hrProp=null;
        }
        return toReturn;
    }
    
    /**
     * Splits a running-process line into pid, name, executable path and arguments. Example for
     * Linux, "123 my app 1 1 /usr/bin/myapp -x": the pid is 123; "app" does not parse as an int,
     * so it joins the name, giving "my app"; the first 1 stops the loop and is the ppid; the
     * second 1 is skipped; the path is /usr/bin/myapp and the arguments are "-x". Too few tokens
     * throw NoSuchElementException, which callers catch per line.
     */
    public String[] removeAdditionalSpaces(String eachVal,String type){
        StringTokenizer tok = new StringTokenizer(eachVal," ");
        String[] newVal = new String[4];
        newVal[0] = tok.nextToken();
        newVal[1] = tok.nextToken();
        String temp = tok.nextToken();
        // Name words are rejoined until a token parses as an int, so process names containing
        // spaces stay whole.
        while(tok.hasMoreTokens()){
            try{
                Integer.parseInt(temp);
                break;
            }catch(NumberFormatException nfe){
              newVal[1] = newVal[1]+" "+temp;
              temp = tok.nextToken();
            }
        }
        // Linux and HP-UX lines carry two numeric fields after the name, so one more token is
        // skipped; for other types only the numeric token already in temp is passed over.
        if(type.equalsIgnoreCase("Linux") || type.equalsIgnoreCase("HP-UX")){
            String ppid = temp;
            tok.nextToken();
        }
        newVal[2] = tok.nextToken();
        newVal[3] = "";
        if(tok.hasMoreTokens()){
            String temp2 = tok.nextToken();
            // A token that contains the name is taken as the rest of a path that has a space in it
            // and is joined to the path, and the arguments start after it; otherwise the arguments
            // are the line from that token to its end, with the original spacing kept.
            if(temp2.indexOf(newVal[1])!=-1){
                newVal[2] = newVal[2]+" "+temp2;
                if(tok.hasMoreTokens()){
                    newVal[3] = eachVal.substring(eachVal.indexOf(temp2)+temp2.length());
                }
            }else{
                newVal[3] = eachVal.substring(eachVal.indexOf(temp2));
            }
        }
        return newVal;
    }
    
    /**
     * Splits a polling line into seven fields: pid, name, CPU, memory, absolute size, path and
     * arguments. Example with the Linux command of pollProcessDetailsForLinux: "4321 java 2.5 1.2
     * 1 4321 20480 /usr/bin/java -Xmx1g" gives 4321, java, 2.5, 1.2, 20971520, /usr/bin/java and
     * "-Xmx1g".
     */
    public String[] removeAdditionalSpacesForPolling(String eachVal,String type){
        StringTokenizer tok = new StringTokenizer(eachVal," ");
        String[] newVal = new String[7];
        newVal[0] = tok.nextToken();
        newVal[1] = tok.nextToken();
        newVal[2] = tok.nextToken();
        // Words are added to the name until the token after it parses as a double, so a multi-word
        // name shifts the CPU field right until a number appears.
        while(tok.hasMoreTokens()){
            try{
                Double.parseDouble(newVal[2]);
                break;
            }catch(NumberFormatException nfe){
                newVal[1] = newVal[1]+" "+newVal[2];
                newVal[2] = tok.nextToken();
            }
        }
        newVal[3] = tok.nextToken();
        String temp = "";
        // Linux and HP-UX lines carry ppid and pgid after the memory field; both are skipped.
        if(type.equalsIgnoreCase("Linux") || type.equalsIgnoreCase("HP-UX")){
            temp = tok.nextToken();
            temp = tok.nextToken();
        }
        
        // The Linux size field is multiplied by 1024, so 20480 becomes 20971520; calculateValues
        // later divides CLI sizes by 1024 again. A bad value leaves newVal[4] null, which makes
        // callers drop the line.
        if(type.equalsIgnoreCase("Linux")) {
            try{
                Long aparamValue = Long.valueOf(tok.nextToken()).longValue();
                Long absMemory = aparamValue * ((long)1024);
                newVal[4] = Long.toString( absMemory.longValue() );
            }catch(Exception e){
                e.printStackTrace();
            }
        }else{
            // HP-UX lines have no separate size field here, so the fourth field is reused; other
            // types read the next token.
            newVal[4] = ( "HP-UX".equalsIgnoreCase(type)? newVal[3] : tok.nextToken() );
        }
        
        // Path and arguments follow the same rule as in removeAdditionalSpaces: a token containing
        // the name extends the path, and anything else starts the arguments.
        newVal[5] = tok.nextToken();
        newVal[6] = "";
        if(tok.hasMoreTokens()){
            String temp2 = tok.nextToken();
            if(temp2.indexOf(newVal[1])!=-1){
                newVal[5] = newVal[5]+" "+temp2;
                if(tok.hasMoreTokens()){
                    newVal[6] = eachVal.substring(eachVal.indexOf(temp2)+temp2.length());
                }
            }else{
                newVal[6] = eachVal.substring(eachVal.indexOf(temp2));
            }
        }
        return newVal;
    }
    
    /**
     * A limit of 6 selects the seven-field polling parser; every other limit selects the
     * four-field listing parser.
     */
    public String[] getValuesForCLI(String osType, String eachVal, int limit) {
        return ( limit == 6?   removeAdditionalSpacesForPolling(eachVal,osType) : removeAdditionalSpaces(eachVal,osType));
    }
    
    /**
     * Runs one command on the host through the protocol class registered for type and returns its
     * result table. cmd is sent mapped to an empty Vector; callers read back cmd mapped to a
     * ProcessOutput, and check for "ErrorMsg" and "POLLING_INFO" entries.
     */
    public Hashtable getOutputHashtable(String cmd,String type, Properties hrProp){
        Hashtable cmdVsOutputVec = new Hashtable();
        cmdVsOutputVec.put(cmd,new Vector());
        PerformDataCollectionIfc pdcifc = HostResourceUtil.getInstance().getProtocolClass(type);        
        Hashtable result = pdcifc.doAndGetResult(hrProp,cmdVsOutputVec);
        hrProp=null;
        return result;
    }
    
    /**
     * Samples process CPU and memory over SNMP and returns process id to ProcessDetails, plus
     * reqSentTime and respRecTime in milliseconds; it returns null when the walk fails. CPU
     * figures need a baseline in devMap under "<deviceID>_SNMP", so the first call returns only
     * the two times.
     */
    public Map getMemCpuUtilizationForSNMP(String deviceName,long deviceID){
        Map toReturn = new HashMap();
        String oids[] = new String[6];
        oids[0] = ".1.3.6.1.2.1.25.4.2.1.1";
        oids[1] = ".1.3.6.1.2.1.25.4.2.1.2";
        oids[2] = ".1.3.6.1.2.1.25.4.2.1.4";
        oids[3] = ".1.3.6.1.2.1.25.4.2.1.5";
        // Cell 4 of each row is the CPU counter differenced below and cell 5 the value stored as
        // memUtil; the first four cells match getSNMPResult.
        oids[4] = ".1.3.6.1.2.1.25.5.1.1.1";
        oids[5] = ".1.3.6.1.2.1.25.5.1.1.2";
        SnmpTarget target = ProcessUtil.getInstance().getTarget(deviceName);
        target.setMaxNumRows(2000);
        long t1 = System.currentTimeMillis();
        target.setObjectIDList(oids);
        String[][] result = target.snmpGetAllList();
        long t2 = System.currentTimeMillis();
        target.releaseResources();
        // Any error text other than "No error" is treated as failure, even when rows came back.
        if (result == null || !target.getErrorString().equals("No error")) {
            System.err.println(target.getErrorString());
            return null;
        }
        Map prevMap = (Map)devMap.get(deviceID+ "_SNMP");
        if(prevMap != null){
            String perfCPU2 = null;
            long timeDiff = 0;
            long currTime2;
            float perfCPU = 0;
            // One clock reading serves every process in this walk; the baseline likewise stamps
            // all its processes with one reading.
            long currTime1 = System.currentTimeMillis();
            for(int i=0;i<result.length;i++){
                String id = result[i][0];
                ProcessDetails proDet = new ProcessDetails();
                proDet.name = result[i][1];
                if(proDet.name.equals("."))
                    continue;
                proDet.processPath = (result[i][2]!=null ? result[i][2].trim()  : "");
                proDet.processArgs = (result[i][3]!=null ? result[i][3].trim() : "");
                MemoryObject mObj=null;
                // Only ids seen in the previous walk get a computed figure.
                if((mObj = (MemoryObject) prevMap.get(id))!=null){
                    String perfCPU1 = result[i][4];
                    perfCPU2 = mObj.perfCPU;
                    currTime2=mObj.currTime;
                    if(perfCPU1 != null && perfCPU2!= null){
                        // Both deltas run from the stored walk to now.
                        perfCPU = Float.parseFloat(perfCPU1.trim()) - Float.parseFloat(perfCPU2.trim());
                        timeDiff = currTime1 - currTime2;
                    }
                    float finVal = 0.0f;
                    // No elapsed time, or a counter that went down, gives 0.
                    if(timeDiff > 0){
                        if(perfCPU < 0){
                            finVal = 0.0f;
                        }else{
                            // Example: the counter rises by 50 over 5000 ms, giving
                            // (50/5000)*10*100 = 10.0.
                            finVal = ((perfCPU/timeDiff)*10)*100;
                        }
                    }
                    proDet.cpuUtil = finVal;
                }else{
                    // New ids get -0.001, a negative marker; calculateValues stores nothing for a
                    // process whose summed CPU stays below zero.
                    proDet.cpuUtil = -0.001f;
                }
                // The memory cell must parse as a float; a bad value throws out of the method.
                proDet.memUtil = Float.parseFloat(result[i][5]);
                toReturn.put(id,proDet);
            }
        }
        // The baseline is replaced after every successful walk, the first one included.
        setCurrentValuesForSNMP(result,new Long(deviceID));
        // The times are added even on the first walk, so a non-null map with no process entries
        // means only a baseline was taken.
        toReturn.put("reqSentTime",t1);
        toReturn.put("respRecTime",t2);
        return toReturn;
    }

    /**
     * Stores the CPU counter of every row except "." names, all stamped with one time in
     * milliseconds, as the SNMP baseline of deviceID.
     */
    public void setCurrentValuesForSNMP(String[][] result,Long deviceID) {
        Map idMap = new HashMap();
        long currTime = System.currentTimeMillis();
        for(int i=0;i<result.length;i++){
            if(result[i][1].equals("."))
                continue;
            MemoryObject obj = new MemoryObject(result[i][4],currTime);
            idMap.put(result[i][0],obj);
        }
        devMap.put(deviceID + "_SNMP",idMap);
    }
    
    /**
     * Counts the rows of a one-column walk as the processor count; a failed walk returns 1.
     */
    public int getProcessorCountForSNMP(String deviceName){
        String oid = ".1.3.6.1.2.1.25.3.3.1.1";
        SnmpTarget target = ProcessUtil.getInstance().getTarget(deviceName);
        target.setObjectID(oid);
        String[][] processorCount = target.snmpGetAllList();
        target.releaseResources();
        if(processorCount == null)
            return 1;
        return processorCount.length;
    }
    
    /**
     * Previous-sample record kept in devMap. The String-pair constructor serves WMI and agent
     * samples (PercentProcessorTime and Timestamp_Sys100NS); the String-long constructor serves
     * SNMP (CPU counter and wall-clock milliseconds). The fields of the other kind stay null or 0.
     */
    class MemoryObject {
        String ppt;
        String timeStamp;
        String perfCPU;
        long currTime;
        public MemoryObject(String ppt,String timeStamp){
            this.ppt = ppt;
            this.timeStamp = timeStamp;
        }
        public MemoryObject(String perfCPU,long currTime){
            this.perfCPU = perfCPU;
            this.currTime = currTime;
        }
        /**
         * Lists all four fields, whichever kind of sample this is, for logging.
         */
        @Override
        public String toString(){
            StringBuffer sb = new StringBuffer();
            sb.append("Percent Processor Time : ");
            sb.append(ppt);
            sb.append(" TimeStamp : ");
            sb.append(timeStamp);
            sb.append(" PerfCPU : ");
            sb.append(perfCPU);
            sb.append(" Current Time : ");
            sb.append(currTime);
            return sb.toString();
        }
    }
    
    /**
     * Writes the RAM size of deviceName to its topology object: it checks the object out with the
     * database lock timeout, converts the KB figure to MB through HostDetail.getRamSizeInMB, and
     * updates the object. A null checkout changes nothing, and exceptions are printed.
     */
    public void setRamSizeinDB(int totalMemInKB,String deviceName){
        try{
            OpManagerObject empObj=null;
            if((empObj=(OpManagerObject)topoApi.checkOut(deviceName,DBServer.topodb.getLockTimeout())) != null){
                int totalMemInMB = new HostDetail().getRamSizeInMB(totalMemInKB);
                empObj.setRamSize(totalMemInMB);
                topoApi.updateObject(empObj,false,true);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    
    
    /**
     * Turns Win32_Process rows into process id string to ProcessDetails entries added to toReturn,
     * with memUtil set to the raw WorkingSetSize. Cells are read as CommandLine (absent for
     * "Windows 2000"), ExecutablePath, Handle, Name, ProcessId, WorkingSetSize.
     */
    public Map getResultForMemUtilization(Vector tableVector,Map toReturn,String type){
        for(int i=0;i<tableVector.size();i++){
            Vector memVect = (Vector)tableVector.get(i);
            Enumeration enu = memVect.elements();
            while(enu.hasMoreElements()){
                String cmdLine = "";
                ProcessDetails proDet = new ProcessDetails();
                if(!type.equals("Windows 2000")){
                    cmdLine = (String)enu.nextElement();
                }
                proDet.processPath = (String)enu.nextElement();
                if(cmdLine.indexOf(proDet.processPath)!=-1){
                    int index;
                    // The arguments start one character past the path in the command line and are
                    // trimmed. Example: "C:\x.exe  -v" with the path at 0 gives index 9, then "
                    // -v", then "-v".
                    cmdLine = ((index=(cmdLine.indexOf(proDet.processPath)+proDet.processPath.length()+1))<cmdLine.length())?(cmdLine.substring(index).trim()):"";
                }
                proDet.processArgs = cmdLine;
                String handleProcID = (String)enu.nextElement();
                proDet.name = (String)enu.nextElement();
                String id = (String)enu.nextElement();
                // WorkingSetSize must parse as a float; it goes into memUtil unscaled, and
                // calculateValues converts it.
                proDet.memUtil = Float.parseFloat((String)enu.nextElement());
                toReturn.put(id,proDet);
            }
        }
	return toReturn;
    }
    
    
    /**
     * Lists the Win32_Process rows of a Windows device through the machine that polls it.
     * deviceName is set first; processesList is set on success, while a failure sets ErrorMsg and
     * link and returns null.
     */
    public Map showProcessUsingWMI(HRDetails hrd,OpManagerObject opmObj,String deviceName,HttpServletRequest request,String type){
        ArrayList variableColumns = new ArrayList();
        variableColumns.add("ProcessId");
        variableColumns.add("Name");
        variableColumns.add("ExecutablePath");
        variableColumns.add("Handle");
        if(!type.equals("Windows 2000")){
          variableColumns.add("CommandLine");
        }
        String className="Win32_Process";
        Vector tableVector;
        APIUtil apiUtil=APIUtil.getInstance();
        // getPollUsing picks the collecting machine for deviceName, and the WMI query runs against
        // that name.
        String collectMachineName=apiUtil.getPollUsing(deviceName, true);
        try{
            try {
                request.setAttribute("deviceName",opmObj.getName());
                tableVector = WMIDataFetcherUtil.getWMIDataFetcherInterface().getWMIDataAsTableModel(WMIDataFetcherUtil.getDataFetcherProps(collectMachineName, hrd, null, className, variableColumns,null, true)).getDataVector();
                Map processesList = discoverProcessesFromWinDevice(tableVector,type);
                request.setAttribute("processesList",processesList);
                return processesList;
            }catch (WMIDataException wmiex) {
                String exStr = wmiex.toString();
                if(exStr.indexOf("Query was not syntactically valid")==-1){
                    // The message is the exception text after its first colon; for example, "X:
                    // Access denied" becomes " Access denied".
                    String ErrorMsg = exStr.substring((exStr.indexOf(":")+1),exStr.length());
                    request.setAttribute("link","http://support.example/troubleshooting-guide.html#wmi_monitoring");
                    request.setAttribute("ErrorMsg",ErrorMsg);
                    return null;
                }else{
                    try {
                        // On an invalid-query rejection the query is retried without CommandLine
                        // and the rows are parsed as Windows 2000; if the retry fails too, the
                        // text shown comes from the first exception.
                        variableColumns.remove("CommandLine");
                        tableVector = WMIDataFetcherUtil.getWMIDataFetcherInterface().getWMIDataAsTableModel(WMIDataFetcherUtil.getDataFetcherProps(collectMachineName, hrd, null, className, variableColumns,null, true)).getDataVector();
                        Map processesList = discoverProcessesFromWinDevice(tableVector,"Windows 2000");
                        request.setAttribute("processesList",processesList);
                        return processesList;
                    }catch(WMIDataException wmiex1){
                        String ErrorMsg = exStr.substring((exStr.indexOf(":")+1),exStr.length());
                        request.setAttribute("link","http://support.example/troubleshooting-guide.html#wmi_monitoring");
                        request.setAttribute("ErrorMsg",ErrorMsg);
                        return null;
                    }
                }
            }
        }finally{
            hrd=null;
        }
    }
    
    /**
     * Lists the running processes of a CLI-managed device with the command for its type.
     * processesList and deviceName are set on success; ErrorMsg and link are set on failure or for
     * an unsupported type.
     */
    public Map showProcessUsingCLI(String deviceName,HttpServletRequest request,HRDetails hrd,OpManagerObject opmObj){
        Properties hrProp = hrd.getProperties();
        hrProp.setProperty("dnsName",opmObj.getDnsName());   //We are sending dnsName to get the CLI details
        String type = hrd.getType();
        String cmd = runningProcessCmdProp.getProperty(type);
        if(cmd==null){
            request.setAttribute("ErrorMsg",NmsUtil.GetString("webclient.devices.snapshot.addprocessmonitor.notsupportedtype"));
            request.setAttribute("link","http://support.example/troubleshooting-guide.html#cli_issues");
            return null;
        }
        
        // The command output is read through the protocol class for type; an ErrorMsg entry means
        // the command did not run.
        Hashtable outputs = getOutputHashtable(cmd,type,hrProp);
        if(outputs.get("ErrorMsg") == null){
            Map processesList = discoverProcessesFromLinuxDevice(outputs, cmd,type);
            request.setAttribute("processesList",processesList);
            request.setAttribute("deviceName",deviceName);
            hrProp=null;
            hrd=null;
            return processesList;
        }else{
            request.setAttribute("ErrorMsg",outputs.get("ErrorMsg"));
            request.setAttribute("link","http://support.example/troubleshooting-guide.html#cli_issues");
            return null;
        }
    }
    
    /**
     * Lists SNMP processes with the device's own target; NoDataFoundException reaches the caller.
     */
    public Map showProcessUsingSNMP(String deviceName)throws NoDataFoundException{
        String[][] result=(String[][])null;
        result = getSNMPResult(deviceName,null);
        return discoverProcessesFromSNMPDevice(result);
    }
    
    /**
     * The request's "credential" parameter selects the SNMP target unless it is absent, empty or
     * the text "null". A failed walk sets ErrorMsg and returns null.
     */
    public Map showProcessUsingSNMPForSettings(String deviceName, HttpServletRequest request){
        String[][] result=(String[][])null;
        try{
            String credential = request.getParameter("credential");
            if(credential != null && !credential.equals("null") && !credential.equals("")){
                result = getSNMPResult(deviceName,credential);
            }else{
                result = getSNMPResult(deviceName,null);
            }
            return discoverProcessesFromSNMPDevice(result);
        }catch(NoDataFoundException nde){
            request.setAttribute("ErrorMsg",nde.getMessage());
            return null;
        }
    }
    
    /**
     * Wraps showProcessUsingSNMP for the page: success sets processesList and deviceName; failure
     * sets ErrorMsg, link and deviceName.
     */
    public Map showProcessUsingSNMP(String deviceName,HttpServletRequest request){
        try{
            Map processesList = showProcessUsingSNMP(deviceName);
            request.setAttribute("processesList",processesList);
            request.setAttribute("deviceName",deviceName);
            return processesList;
        }catch(NoDataFoundException nde){
            request.setAttribute("ErrorMsg",nde.getMessage());
            request.setAttribute("link","http://support.example/troubleshooting-guide.html#snmptips");
            request.setAttribute("deviceName",deviceName);
            return null;
        }
        
    }

    /**
     * Lists processes by opening a CLI session straight from hostProp and sets the page
     * attributes; it returns the listing, or null on error.
     */
    public Map listProcessUsingCLI(Properties hostProp,HttpServletRequest request, String deviceName){
        String type = hostProp.getProperty("type");
        String cmd = runningProcessCmdProp.getProperty(type);
        if(cmd==null){
            request.setAttribute("ErrorMsg",NmsUtil.GetString("webclient.devices.snapshot.addprocessmonitor.notsupportedtype"));
            request.setAttribute("link","http://support.example/troubleshooting-guide.html#cli_issues");
            hostProp=null;
            return null;
        }
        Map toRet = null;
        Hashtable cmdList = new Hashtable();
        Hashtable outputs = null;
        CLISession cliSession = null;
        cmdList.put(cmd,new Vector());
        try{
	    // cliTimeout is in seconds, with a default of 10, so "30" gives 30000 ms; a non-numeric
	    // value throws and is reported as the error.
	    int timeout = Integer.parseInt(hostProp.getProperty("cliTimeout", "10"))*1000;
            cliSession = CLITelnetHandler.getInstance().getSession(hostProp);
            outputs = CLITelnetHandler.getInstance().getCommandOutput(cliSession, cmdList,timeout);
            toRet = ProcessMonitorUtil.getInstance().discoverProcessesFromLinuxDevice(outputs,cmd,type);
            request.setAttribute("processesList",toRet);
            request.setAttribute("deviceName",deviceName);
        }catch(Exception e){
            String message = e.getMessage();
            if(message == null){
                // Exceptions without a message are shown as the not-reachable text.
                message = NmsUtil.GetString("webclient.admin.processtemplates.notreachable");
            }
            request.setAttribute("ErrorMsg",message);
            request.setAttribute("link","http://support.example/troubleshooting-guide.html#cli_issues");
        }finally{
            // The session is closed whatever happened, and close failures are ignored.
            try{
                if(cliSession!=null)
                    cliSession.close();
            }catch(Exception e){
            }
        }
        hostProp=null;
        return toRet;
    }
    
    /**
     * Same session-based listing without a request: it returns one array per output line as laid
     * out by processCLIOutput, or null for an unknown type or any failure. getCommandOutput is
     * called here without an explicit timeout.
     */
    public List<String[]> listProcessUsingCLI(Properties hostProp) {
        String type = hostProp.getProperty("type");
        String cmd = runningProcessCmdProp.getProperty(type);
        
        if(cmd==null)
        {
            hostProp=null;
            return null;
        }
        Hashtable cmdList = new Hashtable();
        Hashtable outputs = null;
        CLISession cliSession = null;
        cmdList.put(cmd, new Vector());
        try
        {
            cliSession = CLITelnetHandler.getInstance().getSession(hostProp);
            outputs = CLITelnetHandler.getInstance().getCommandOutput(cliSession, cmdList);
            ProcessOutput outputObj = (ProcessOutput)outputs.get(cmd);
            // A missing ProcessOutput for cmd throws here, and the catch turns that into a null
            // result.
            return this.formatProcessOutput(outputObj.getOutputData(), type);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            hostProp=null;
            return null;
        }
        finally
        {
            try
            {
                if(cliSession!=null)
                {
                    cliSession.close();                    
                }
                
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }
    
    
        
    
    
    /**
     * Applies processCLIOutput to every line; lines that throw, such as those with too few tokens,
     * are dropped silently, so the list can be shorter than output.
     */
    public List<String[]> formatProcessOutput(Vector<String> output, String type)
    {
        List<String[]> list = new ArrayList<>(output.size());
        int i = 0;
        for(String eachVal : output)
        {
            i++;
            try
            {
                String[] samp = this.processCLIOutput(type, eachVal);
                list.add(samp);
            }
            catch(Exception ex)
            {                
            }
        }  
        return list;
    }
    
    /**
     * This method processeses the CLI output of each process
     */ 
    public String[] processCLIOutput(String type,String eachVal) 
    {
        // Unlike removeAdditionalSpaces, no name words are rejoined and no numeric check is made:
        // field positions are fixed, and the result order is name, arguments, path, pid. Example
        // for Linux: "123 java 1 1 /usr/bin/java -Xmx1g" gives {"java", "-Xmx1g", "/usr/bin/java",
        // "123"}.
        StringTokenizer tok = new StringTokenizer(eachVal," ");
        // Token will be in the format -> PID NAME (ppid gpid) EXECUTABLEPATH ARGUMENT        
        String[] newVal = new String[4];
        newVal[3] = tok.nextToken().trim();   //PID
        newVal[0] = tok.nextToken().trim();   //NAME
        if(type.equalsIgnoreCase("Linux") || type.equalsIgnoreCase("HP-UX")){
            tok.nextToken().trim();        //ppid
            tok.nextToken().trim();        //gpid
        }
        newVal[2] = tok.nextToken().trim();   //EXECUTABLEPATH
                
        newVal[1] = "";
        if(tok.hasMoreTokens()){
            String temp2 = tok.nextToken().trim();  //EXECUTABLE ARGUMENTS
            if(temp2.indexOf(newVal[0])!=-1){       //If the first token of the command contains the exactly matching name of the process,then this token need to be considered along with the executable path
                newVal[2] = newVal[2]+" "+temp2;
                if(tok.hasMoreTokens()){
                    newVal[1] = eachVal.substring(eachVal.indexOf(temp2)+temp2.length());
                }
            }else{
                newVal[1] = eachVal.substring(eachVal.indexOf(temp2));
            }
        }
        return newVal;
    }
    
    /**
     * Finds the topology object whose moID property equals deviceId and loads it by name; if
     * nothing matches, get(0) throws.
     */
    public OpManagerObject getOpmObj(String deviceId) throws Exception{
        Properties matchCrit = new Properties();
        matchCrit.setProperty("moID",deviceId);
        Vector moVect = topoApi.getObjectNamesWithProps(matchCrit);
        return (OpManagerObject)topoApi.getByName((String)moVect.get(0));
    }
	
    /**
     * Routes the process listing to SNMP, the agent, WMI or CLI. SNMP needs no topology object; a
     * missing object sets the not-reachable ErrorMsg, and an agent type of "MON-AGENT" takes the
     * agent path before any host resource details are read.
     */
    public Map getActiveProcesses4Device(String deviceName, String protocol,HttpServletRequest request) throws Exception {        
        if("SNMP".equals(protocol)) {            
            return showProcessUsingSNMP(deviceName,request);
        }
        OpManagerObject opmObj = ProcessUtil.getInstance().getOpManagerObject(deviceName);
        if(opmObj == null){
            request.setAttribute("ErrorMsg",NmsUtil.GetString("webclient.snapshot.notreachable.title"));
            return null;
        }
        if(opmObj.getAgentType() != null && opmObj.getAgentType().equalsIgnoreCase("MON-AGENT")){
            return showProcessUsingAgent(deviceName,request,opmObj.getType());
        }
        HRDetails hrd = HostResourceAPI.getInstance().getObject(deviceName, opmObj.getType());
        if(hrd==null){
            request.setAttribute("ErrorMsg",NmsUtil.GetString("webclient.general.credentialnotgiven"));
            return null;
        }
        String type = hrd.getType();
        String vendorName = OpManagerUtil.getVendorName(deviceName);
        // WMI is used only when protocol is "WMI", the vendor name contains "microsoft" in any
        // case, and Windows management is supported; otherwise "CLI" is tried.
        if("WMI".equals(protocol) && vendorName!=null && vendorName.toLowerCase().indexOf("microsoft") != -1 && WindowsMgmtUtil.doesOpMSupportWinMgmt()){
                return showProcessUsingWMI(hrd, opmObj, deviceName,request, type);
        }else if("CLI".equals(protocol)) {
                return showProcessUsingCLI(deviceName,request, hrd, opmObj);
        }
        // Any other combination returns null without setting ErrorMsg.
        hrd=null;
        return null;
    }

    /**
     * Clears the four alarm entities of a monitored process; id 42 gives ProcessMonitor_42,
     * ProcessMonitor_CPU_42, ProcessMonitor_MEM_42 and ProcessMonitor_IC_42.
     */
    public void deleteProcAlarms(long processId){
        String[] entity = new String[] { "ProcessMonitor_"+processId,"ProcessMonitor_CPU_"+processId,"ProcessMonitor_MEM_"+processId,"ProcessMonitor_IC_"+processId };
        deleteAlarms(entity);
    }
    
    /**
     * Deletes each entity's alert if one exists and sends notification 38 for it. A single try
     * wraps the loop, so an exception on one entity leaves the later ones untouched.
     */
    public void deleteAlarms(String[] entity){
        AlertAPI api = null;
        try{
            api =(AlertAPI)NmsWrapperUtil.getAPI("AlertAPI");
            for(int i=0;i<entity.length;i++) {
                Alert alert = null;
                alert = api.checkOutIfAvailable(entity[i]);
                if(alert != null){
                    api.deleteAlert(alert,true);
                    OpManagerServerUtil.sendNotification(entity[i], 38, null,"rmiuser",null);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    /**
     * Adds to list one map per distinct process-monitor display name configured on any device
     * named in deviceArr. Each map sets policyName to the name and monitorName to the name plus
     * "(Process Monitor)".
     */
    public void getMonitorsList(String[] deviceArr, List list){
        String query, devices;
        Map<String, String> map;
        StringBuilder sb;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try{
            sb = new StringBuilder();
            for(String device : deviceArr){
                // One placeholder per device: three devices give "?,?,?" once the trailing comma
                // is removed, and the names are then bound in order from index 1.
                sb.append("?,");
            }
            devices = sb.toString().replaceAll(",$", "");
            query = "SELECT pd.DISPLAYNAME FROM ManagedObject mo INNER JOIN ProcessDetails pd on mo.MOID=pd.DEVICEID WHERE mo.NAME in (" + devices + ") GROUP BY pd.DISPLAYNAME";
            stmt = ConnectionPool.getInstance().getPreparedStatement(query);
            for(int i = 0; i < deviceArr.length; i++){
                stmt.setString(i + 1, deviceArr[i]);
            }
            rs = stmt.executeQuery();
            map = null;
            while(rs.next()){
                map = new HashMap<String, String>();
                String displayName = rs.getString(1);
                map.put("policyName", displayName);
                map.put("monitorName", displayName+"(Process Monitor)");
                list.add(map);
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        finally{
            try{
                if(rs != null){
                    rs.close();
                }
                // The result set and statement are closed in the finally block, and close errors
                // are ignored.
                if(stmt != null){
                    stmt.close();
                }
            }
            catch(Exception e){

            }
        }
    }
    /**
     * Fills resultMap with chart series for the selected process monitors on the selected devices
     * between startTime and endTime. Keys are "Process Monitor - <display name> - <graph>" for the
     * three graphs, and each value is a list of series maps {seriesname, yaxiscolumnorder, data}.
     * Each data point is [collection time in ms, value, process name].
     */
    public void getDataForMonitors(List<String> monitorsList, List<String> devicesList, Map resultMap, long startTime, long endTime, boolean isTimeWindow){
        try{
            DataObject dataDO, processDO;
            Row procRow, moRow, dataRow;
            Long procId, collectionTime;
            Map deviceMap;
            String[] monitorDpNames;
            String[] deviceNames;
            String displayName, processName, executablePath, arguments, deviceName, deviceDisplayName;
            List<String> tablesList;
            String graphName, columnName;
            List[] dataList;
            List deviceList;
            Iterator procRows, dataRows;
            String[] graphNameArr;
            String[] columnNames;
            int i, size;
            Long[] procIds;
            Iterator<Long> ite;
            Object data;
            if(monitorsList == null || monitorsList.isEmpty()){
                return;
            }
            ProcessMonitorDBUtil dbUtil = ProcessMonitorDBUtil.getInstance();
            // The DB util picks the tables to read for the range and isTimeWindow, and each is
            // read in turn.
            tablesList = dbUtil.selectLastingTableForReports(startTime, endTime, isTimeWindow,true);
            deviceNames = devicesList.toArray(new String[devicesList.size()]);
            monitorDpNames = monitorsList.toArray(new String[monitorsList.size()]);
            processDO = dbUtil.getProcessMonitorsDO(monitorDpNames, deviceNames);
            size = processDO.size("ProcessDetails");
            if(size <= 0){
                return;
            }
            procIds = new Long[size];
            i = 0;
            graphNameArr = new String[]{"CPU Usage(%)", "Memory Usage(%)", "Memory Usage(MB)"};
            columnNames = new String[]{"PCPU", "PMEM", "ABSPMEM"};
            ite = processDO.get("ProcessDetails", "ID");
            // All matching process ids go into one array, so each table is queried once.
            while(ite.hasNext()){
                procIds[i++] = ite.next(); 
            }
            ProcessThresholdEventGenerator pteg = ProcessThresholdEventGenerator.getInstance();
            for(String tableName1 : tablesList){
                dataDO = dbUtil.getProcessStaticsticsDataDO(tableName1, procIds, startTime,endTime);
                procRows = processDO.getRows("ProcessDetails");
                while(procRows.hasNext()){
                    procRow = (Row)procRows.next();
                    // The ManagedObject row linked to this process row supplies the device names.
                    moRow = processDO.getRow("ManagedObject", procRow);
                    procId = (Long)procRow.get("ID");
                    displayName = procRow.get("DISPLAYNAME").toString();
                    processName = procRow.get("PROCESSNAME").toString();
                    executablePath = procRow.get("EXECUTABLEPATH").toString();
                    arguments = procRow.get("ARGUMENTS").toString();
                    deviceName = moRow.get("NAME").toString();
                    deviceDisplayName = moRow.get("DISPLAYNAME").toString();
                    dataList = new ArrayList[3];
                    // A new series is appended per process row and per table, so a device gets one
                    // series in each graph for every table read.
                    for(i = 0; i < graphNameArr.length; i++){
                        graphName = "Process Monitor - "+displayName+" - "+graphNameArr[i];
                        deviceList = (List)resultMap.get(graphName);
                        if(deviceList == null){
                            deviceList = new ArrayList();
                            resultMap.put(graphName, deviceList);
                        }
                        deviceMap = new HashMap();
                        deviceMap.put("seriesname", deviceDisplayName);
                        deviceMap.put("yaxiscolumnorder", 0);
                        dataList[i] = new ArrayList();
                        deviceMap.put("data", dataList[i]);
                        deviceList.add(deviceMap);
                    }
                    // 0 selects rows whose ID equals procId
                    dataRows = dataDO.getRows(tableName1, new Criteria(new Column(tableName1, "ID"), procId, QueryConstants.EQUAL));
                    while(dataRows.hasNext()){
                        dataRow = (Row)dataRows.next();
                        // COLLECTIONTIME is turned into epoch milliseconds for the x value.
                        collectionTime = ((Timestamp)dataRow.get("COLLECTIONTIME")).getTime();
                        for(i = 0; i < columnNames.length; i++){
                            columnName = columnNames[i];
                            data = dataRow.get(columnName);
                            // ABSPMEM goes through convertToUnit with "MB", so the third graph is
                            // in megabytes; PCPU and PMEM go into the points unchanged.
                            if(columnName.equals("ABSPMEM")){
                                data = pteg.convertToUnit(((Long)data).longValue(), "MB");
                            }                                
                            List list = new ArrayList();
                            list.add(collectionTime);
                            list.add(data);
                            list.add(processName);
                            dataList[i].add(list);
                        }
                    }
                }
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Fills resultMap with one row per device for a combined table: "deviceName",
     * "deviceDiplayName", and, for each monitor display name, three columns holding average CPU %,
     * memory % and memory MB, or "-" when the device lacks that process. headers collects the
     * column names.
     */
    public void getCombinedTableReport(List<String> monitorsList, List<String> devicesList, Set headers, Map<String, Map<String, String>> resultMap, long startTime, long endTime, boolean isTimeWindow){
        Map devicesMap, processDetails, map;
        String monitors, devices, processName, deviceName, deviceDisplayName, qry, graphName;
        StringBuilder sb;
        PreparedStatement ps = null;
        ResultSet rs = null;
        Iterator ite;
        try{
            ProcessMonitorDBUtil dbUtil = ProcessMonitorDBUtil.getInstance();
            ProcessThresholdEventGenerator pteg = ProcessThresholdEventGenerator.getInstance();
            List<String> tableList = dbUtil.selectLastingTableForReports(startTime, endTime, isTimeWindow,true);
            // With no statistics table for the range, resultMap and headers are left untouched.
            if(tableList.isEmpty()){
                return;
            }
            sb = new StringBuilder();
            for(String monitorName : monitorsList){
                sb.append("?,");
            }
            monitors = sb.toString().replaceAll(",$", "");
            sb.setLength(0);
            for(String deviceName1 : devicesList){
                sb.append("?,");
            }
            devices = sb.toString().replaceAll(",$", "");
            sb.setLength(0);
            // One averaged subquery per table is joined with "union all", and the last "union all
            // " is cut off before wrapping.
            for(String tableName1 : tableList){
                sb.append("Select pd.DISPLAYNAME, mo.NAME, mo.DISPLAYNAME as DEVICEDISPLAYNAME, avg(PCPU) as PCPU, avg(PMEM) as PMEM, ").
                        append("avg(ABSPMEM) as ABSPMEM from ProcessDetails pd  inner join ManagedObject mo on pd.DEVICEID=mo.MOID inner join ").
                        append(tableName1).append(" p1 on pd.ID=p1.ID where pd.DISPLAYNAME in (").append(monitors).
                        append(") and mo.NAME in (").append(devices).append(") and COLLECTIONTIME >= '"+new Timestamp(startTime)+"' and COLLECTIONTIME <= '").
                        append(new Timestamp(endTime)).append("' group by pd.DISPLAYNAME,mo.NAME,mo.DISPLAYNAME union all ");
            }
            StringBuilder baseQuery = new StringBuilder();
            // PostgreSQL's round with a precision argument takes numeric, so the averages are cast
            // there; other databases get no cast.
            String cast = (PureServerUtils.getDatabaseName().equalsIgnoreCase("POSTGRESQL") ? "::numeric" : "");
            // The outer query averages the per-table averages, weighting each table equally: a
            // device at 10 in one table and 30 in another averages 20, whatever the row counts.
            baseQuery.append("select DISPLAYNAME,NAME,DEVICEDISPLAYNAME, Round(avg(PCPU)").append(cast).append(",0), Round(avg(PMEM)").append(cast).append(",0), avg(ABSPMEM) from (")
                    .append(sb.toString().replaceAll("union all $", "")).append(") as temp group by DISPLAYNAME,NAME,DEVICEDISPLAYNAME");
            qry = baseQuery.toString();

            ps = ConnectionPool.getInstance().getPreparedStatement(qry);
            // Monitor names are bound first and device names next, starting at index 1.
            int qIndex = 1;
            for (String monName : monitorsList) {
                ps.setString(qIndex, monName);
                qIndex++;
            }
            for (String devName : devicesList) {
                ps.setString(qIndex, devName);
                qIndex++;
            }
            OpManagerLogger.printLog(1, "ProcessMonitorUtil:: getCombinedTableReport:: qry : " + ps.toString());
            rs = ps.executeQuery();
            List<String> deviceList = new ArrayList();
            Map<String, Map> processesMap = new HashMap();
            while(rs.next()){
                processName = rs.getString(1);
                deviceName = rs.getString(2);
                deviceDisplayName = rs.getString(3);
                // deviceList keeps a device once per returned row.
                deviceList.add(deviceName);
                devicesMap = processesMap.get(processName);
                if(devicesMap == null){
                    devicesMap = new HashMap();
                    processesMap.put(processName, devicesMap);
                }
                processDetails = new HashMap();
                processDetails.put("deviceDisplayName", deviceDisplayName);
                processDetails.put("pcpu", rs.getInt(4));
                processDetails.put("pmem", rs.getInt(5));
                // The MB figure is truncated to an int.
                processDetails.put("abspmem", new Float(pteg.convertToUnit(rs.getLong(6), "MB")).intValue());
                devicesMap.put(deviceName, processDetails);
            }
            String[] graphNameArr = {"CPU Usage(%)", "Memory Usage(%)", "Memory Usage(MB)"};
            String[] columnNameArr = {"pcpu", "pmem", "abspmem"};
            // Each device gets an entry for every process seen anywhere in the result, so all rows
            // share the same columns.
            for(String deviceName1 : deviceList){
                map = (Map)resultMap.get(deviceName1);
                if(map == null){
                    map = new HashMap();
                    map.put("deviceName", deviceName1);
                    resultMap.put(deviceName1, map);
                }
                ite = processesMap.entrySet().iterator();
                while(ite.hasNext()){
                    Map.Entry<String, Map> entry = (Map.Entry)ite.next();
                    processName = entry.getKey();
                    devicesMap = entry.getValue();
                    processDetails = (Map)devicesMap.get(deviceName1);
                    if(processDetails != null){
                        deviceDisplayName = processDetails.get("deviceDisplayName").toString();
                        // Consumers read this key with the spelling used here.
                        map.put("deviceDiplayName", deviceDisplayName);
                        for(int i = 0; i < columnNameArr.length; i++){
                            graphName = "Process Monitor - "+processName+" - "+graphNameArr[i];
                            headers.add(graphName);
                            map.put(graphName, processDetails.get(columnNameArr[i]).toString());
                        }  
                    }
                    else{
                        for(int i = 0; i < graphNameArr.length; i++){
                            graphName = "Process Monitor - "+processName+" - "+graphNameArr[i];
                            headers.add(graphName);
                            map.put(graphName, "-");
                        } 
                    }
                }
            }                    
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        finally{
            try{
                if(ps != null){
                    ps.close();
                }
                if(rs != null){
                    rs.close();
                }
            }
            catch(Exception ex){
                ex.printStackTrace();
            }
        }
    }

    /**
     * Fills resultMap, keyed by "Process Monitor - <display name> - <graph>", with one map per
     * process and device (and per process id when withInstance is set). Each map holds min, max
     * and avg for CPU %, memory % and memory MB over the range.
     */
    public void getTopTableReport(List<String> devicesList, List<String> monitorsList, boolean withInstance, Map resultMap, long startTime, long endTime,boolean isTimeWindow) {
        Map processDetails;
        String monitors, devices, tableName, processName, deviceName, deviceDisplayName, qry, graphName, min, max, avg,columns;
        StringBuilder sb;
        List list;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try{
            ProcessMonitorDBUtil dbUtil = ProcessMonitorDBUtil.getInstance();
            ProcessThresholdEventGenerator pteg = ProcessThresholdEventGenerator.getInstance();
            List<String> tableList = dbUtil.selectLastingTableForReports(startTime, endTime, isTimeWindow,true);
            if(tableList.isEmpty()){
                return;
            }
            sb = new StringBuilder();
            for(String monitorName : monitorsList){
                sb.append("?,");
            }
            monitors = sb.toString().replaceAll(",$", "");
            sb.setLength(0);
            for(String deviceName1 : devicesList){
                sb.append("?,");
            }
            devices = sb.toString().replaceAll(",$", "");
            sb.setLength(0);
            // The column set is chosen from the first table only and used in every table's
            // subquery.
            tableName = tableList.get(0);
            columns = null;
            // For table names containing "hourly" or "daily" in any case, the pre-aggregated MIN
            // and MAX columns are read; other tables aggregate the raw PCPU, PMEM and ABSPMEM
            // values.
            if(tableName.matches("(?i).*(hourly|daily).*")){
                columns = "min(MINCPU) as MINCPU, max(MAXCPU) as MAXCPU, avg(PCPU) as AVGCPU, min(MINMEM) as MINMEM, max(MAXMEM) as MAXMEM, avg(PMEM) as AVGMEM, min(MINABSMEM) as MINABSMEM, max(MAXABSMEM) as MAXABSMEM, avg(ABSPMEM) as AVGABSMEM";
            }
            else{
                columns = "min(PCPU) as MINCPU, max(PCPU) as MAXCPU, avg(PCPU) as AVGCPU, min(PMEM) as MINMEM, max(PMEM) as MAXMEM, avg(PMEM) as AVGMEM, min(ABSPMEM) as MINABSMEM, max(ABSPMEM) as MAXABSMEM, avg(ABSPMEM) as AVGABSMEM";
            }
            // withInstance adds pd.ID to the select and the group by, so instances of one monitor
            // on a device are reported separately instead of merged.
            String pdId = withInstance ? "pd.ID, " : "";
            for(String tableName2 : tableList){
                sb.append("Select ").append(pdId).append("pd.DISPLAYNAME, mo.NAME, mo.DISPLAYNAME as DEVICEDISPLAYNAME, ").append(columns).
                        append(" from ProcessDetails pd ").append("inner join ManagedObject mo on pd.DEVICEID=mo.MOID inner join ").append(tableName2).append(" p1 on pd.ID=p1.ID where ").
                        append(" pd.DISPLAYNAME in (").append(monitors).append(") and mo.NAME in (").append(devices).
                        append(") and COLLECTIONTIME >= '"+new Timestamp(startTime)+"' and COLLECTIONTIME <='").append(new Timestamp(endTime)).append("' group by ").
                        append(pdId).append("pd.DISPLAYNAME,mo.NAME,mo.DISPLAYNAME union all ");
            }
            String cast = (PureServerUtils.getDatabaseName().equalsIgnoreCase("POSTGRESQL") ? "::numeric" : "");
            StringBuilder baseQuery = new StringBuilder();
            // The outer query takes the min of the minima, the max of the maxima and the plain
            // average of the per-table averages, all rounded to whole numbers; absolute memory is
            // rounded without a cast.
            baseQuery.append("select ").append(withInstance ? "ID, " : "").append("DISPLAYNAME, NAME, DEVICEDISPLAYNAME, Round(min(MINCPU)").append(cast).append(",0) as MINCPU, ").
                    append("Round(max(MAXCPU)").append(cast).append(",0) as MAXCPU, Round(Avg(AVGCPU)").append(cast).append(",0) as AVGCPU, Round(min(MINMEM)").append(cast).append(",0) as MINMEM, ").
                    append("Round(max(MAXMEM)").append(cast).append(",0) as MAXMEM, Round(avg(AVGMEM)").append(cast).append(",0) as AVGMEM, ").
                    append("Round(min(MINABSMEM),0) as MINABSMEM, Round(max(MAXABSMEM),0) as MAXABSMEM, Round(avg(AVGABSMEM),0) as AVGABSMEM").
                    append(" from (").append(sb.toString().replaceAll("union all $", "")).append(") as temp group by ").append(withInstance ? "ID," : "").
                    append("DISPLAYNAME,NAME,DEVICEDISPLAYNAME");
            qry = baseQuery.toString();

            ps = ConnectionPool.getInstance().getPreparedStatement(qry);
            int qIndex = 1;
            for (String monName : monitorsList) {
                ps.setString(qIndex, monName);
                qIndex++;
            }
            for (String devName : devicesList) {
                ps.setString(qIndex, devName);
                qIndex++;
            }
            OpManagerLogger.printLog(1, "ProcessMonitorUtil:: getTopTableReport:: qry : " + ps.toString());
            rs = ps.executeQuery();
            String[] graphNameArr = {"CPU Usage(%)", "Memory Usage(%)", "Memory Usage(MB)"};
            Map map = new HashMap();
            while(rs.next()){
                processName = rs.getString("DISPLAYNAME");
                deviceName = rs.getString("NAME");
                deviceDisplayName = rs.getString("DEVICEDISPLAYNAME");
                // Each row feeds all three graphs, with a fresh details map for each graph.
                for(int i = 0; i < graphNameArr.length; i++){
                    graphName = "Process Monitor - "+processName+" - "+graphNameArr[i];
                    list = (List)resultMap.get(graphName);
                    if(list == null){
                        list = new ArrayList();
                        resultMap.put(graphName, list);
                    }
                    processDetails = new HashMap();
                    processDetails.put("deviceDisplayName", deviceDisplayName);
                    processDetails.put("deviceName", deviceName);
                    if(graphNameArr[i].equals("CPU Usage(%)")){
                        min = rs.getString("MINCPU");
                        max = rs.getString("MAXCPU");
                        avg = rs.getString("AVGCPU");
                    }
                    else if(graphNameArr[i].equals("Memory Usage(%)")){
                        min = rs.getString("MINMEM");
                        max = rs.getString("MAXMEM");
                        avg = rs.getString("AVGMEM");
                    }
                    else{
                        // Absolute memory figures are converted to MB and kept as float strings;
                        // the percentages are kept as the database returns them.
                        min = Float.toString(pteg.convertToUnit(rs.getLong("MINABSMEM"), "MB"));
                        max = Float.toString(pteg.convertToUnit(rs.getLong("MAXABSMEM"), "MB"));
                        avg = Float.toString(pteg.convertToUnit(rs.getLong("AVGABSMEM"), "MB"));
                    }
                    processDetails.put("min", min);
                    processDetails.put("max", max);
                    processDetails.put("avg", avg);
                    // The instance entry carries the display name, not the id.
                    if(withInstance){
                        processDetails.put("instance", processName);
                    }
                    list.add(processDetails);                    
                }
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        finally{
            try{
                if(ps != null){
                    ps.close();
                }
                if(rs != null){
                    rs.close();
                }
            }
            catch(Exception ex){
                ex.printStackTrace();
            }
        }
    }
        
    /**
    * Calculate all the required values such as PCPU, PMEM, for a device/Process to store in DB.
    */
    
    public void calculateValues(Map combined, int processorCount, int totalMemInKB, List<Map> processList, String protocol) {
    	
    	long collectionTime = System.currentTimeMillis();
        
        // Each map in processList describes one configured process through processName,
        // executablePath, arguments, matchPath and matchArgs. It receives isProcessAvailable and,
        // when values were found, pcpu, pmem and abspmem.
        for (Map map : processList) {
			
            int instanceCount = 0;
            float pcpu = 0, pmem = 0;
            long abspmem = 0;
            boolean isProcessAvailable = false;
            
            String processName = (String) map.get("processName");					// Get the process name to store in DB.
            List valueList =(List)combined.get(processName);								// Get the utilized process values from the map
            // combined maps a process name to the list of running instances built by
            // combineCpuMemoryUtilization or combineCpuMemoryUtilizationForCLI; no list means no
            // instance of that name ran.
            if((valueList != null) && (valueList.isEmpty() == false)) {		                // To check where the values from WMI or CLI is empty or not.
				
                String execPath = (String) map.get("executablePath");				// Get the executable path to check equality with the obtained process.
                String arguments = (String) map.get("arguments");						// Get the process arguments to check equality with the obtained process.
                // matchPath and matchArgs are unboxed, so both must be present.
                boolean matchPath = (Boolean) map.get("matchPath");
                boolean matchArgs = (Boolean) map.get("matchArgs");
                
                ProcessDetails tableProcDet = new ProcessDetails(processName, execPath, arguments, matchPath, matchArgs);
                
                for(int i=0; i<valueList.size(); ++i) {
                    ProcessDetails proDet = (ProcessDetails)valueList.get(i);
                    // ProcessDetails.equals, applied to an object built from the configured name,
                    // path, arguments and match flags, decides which instances count; every
                    // matching instance is added in.
                    if(tableProcDet.equals(proDet)) {												// To check whether the process name and its arguments are equal in the obtained values.
                        isProcessAvailable = true;
                        // Instances are summed: two matching instances at 12.5 and 7.5 CPU give
                        // 20.0 before scaling.
                        pcpu = pcpu + proDet.cpuUtil;
                        pmem = pmem + proDet.memUtil;
                        if("CLI".equals(protocol)){
                            // Absolute memory is summed only for CLI; the WMI figure is derived
                            // from pmem below.
                            abspmem = abspmem + proDet.absMem;
                        }
                        ++instanceCount;
                    }
                }
            }
            
            map.put("isProcessAvailable", isProcessAvailable);
            // An unavailable process gets isProcessAvailable false and no pcpu, pmem or abspmem
            // entries.
            if(isProcessAvailable == false) {
				
                OpManagerLogger.DAIO_ERR.log("ProcessDetails : calculateValues :: Process is not available -"+processName,3);
                continue;
            }
            
            // A negative total, such as a lone instance carrying the -0.001 no-baseline marker,
            // leaves the map without values for this poll.
            if(pcpu < 0) {
                continue;
            }
            
    	    if(protocol.equals("WMI"))
                {
                    // WMI CPU is spread over processorCount, and memUtil holds a working-set size.
                    // Example: 150 CPU on 4 processors gives 37.5; a working set of 104,857,600
                    // gives abspmem 104,857,600/1024 = 102,400 and, with totalMemInKB 4,194,304,
                    // pmem 102,400*100/4,194,304 ≈ 2.44.
                    pcpu = pcpu/processorCount;
                    abspmem = ((long)pmem)/(1024);
                    pmem = ((pmem/(1024))*100)/(totalMemInKB);
                }
                else
                {
                    // CLI sizes were multiplied by 1024 in the Linux parser, so dividing here
                    // returns to the ps figure; pcpu and pmem already arrive as percentages.
                    abspmem=abspmem/1024;
                }
            
            
            // Both percentages are capped at 100.
            if (pcpu > 100) {
                                    pcpu = 100f;
                    }
            if (pmem > 100) {
                                    pmem = 100f;
            }
            
            map.put("pcpu", pcpu);																	// Assign the utilized CPU value in map
            map.put("pmem", pmem);																			// Assign the utilized MEM value in map
            map.put("abspmem", abspmem);																		// Assign the absolute memory value in map
        }
    }
    
    
    /**
	 * Combine the polled CPU and memory utilization values.
	 * 
	 * @param memPollingMap A Map containing the polled memory utilization values.
	 * @param cpuPollingMap A Map containing the polled CPU utilization values.
	 * @return Returns the combined Map which contains the CPU and Memory utilization together.
	 **/
	public Map combineCpuMemoryUtilization(Map memPollingMap,Map cpuPollingMap) {
		
            List valueList;
		Iterator it = memPollingMap.keySet().iterator(); // To get the process ID from the first map's Key, Which is the actual process ID.
		Map toReturn = new HashMap();
		while(it.hasNext()) {
			
                    Object id = it.next();
                    // Entries that are not ProcessDetails, such as the timing values
                    // getMemUtilization adds, are skipped.
                    if(!(memPollingMap.get(id) instanceof ProcessDetails)) {
                        continue;
                    }
                    ProcessDetails memDet = (ProcessDetails)memPollingMap.get(id);
                    String processName = memDet.name;								// Assign the process name to process name variable to store in process name field in the DB.
                    
                    valueList = (List) toReturn.get(processName);
                    if(valueList == null) {
						
                        valueList = new ArrayList();
                        toReturn.put(processName, valueList);
                    }
                    // The CPU sample is looked up under the same process id string, so a match
                    // needs both WMI classes to report the id as identical text.
                    ProcessDetails cpuDet = (ProcessDetails)cpuPollingMap.get(id);
                    float cpuUtil = -0.001f;														// Marks the CPU value as invalid when no CPU data is available for this process.
                    float memUtil = memDet.memUtil;													// Assign the utilized Memory value to memUtil variable.
                    if(cpuDet != null){
						
                        cpuUtil = cpuDet.cpuUtil;
                        // A memUtil of -1 means the CPU query carried no WorkingSetPrivate, so the
                        // Win32_Process working set stays; otherwise the private working set
                        // replaces it.
                        memUtil = cpuDet.memUtil == -1?memUtil:cpuDet.memUtil;
                    }
			
                    // Instances are grouped by process name, with one list entry per process id.
                    valueList.add(new ProcessDetails(memDet.processPath, memDet.processArgs, memUtil, cpuUtil, memDet.absMem));
		}
		return toReturn;
	}
        
        /**
         * Polls one host and fills the "processList" maps of reqProps with CPU and memory values.
         * reqProps must hold protocol, hostName, processorCount, ramSize and processList; WMI also
         * reads criteria, and other protocols read osType. The HRDetails built here carries only
         * the host name and, for WMI, the type "Windows".
         */
        public void pollProcessDetails(Map reqProps) throws Exception{
            String protocol = reqProps.get("protocol").toString();
            String hostName = reqProps.get("hostName").toString();
            Map cpuPollingMap, utilization,combined = new HashMap();
            HRDetails hrd = new HRDetails();
            hrd.setAgentName(hostName);
            if(protocol.equals("WMI")){
                ArrayList variableColumns = new ArrayList();
                variableColumns.add("IDProcess");
                variableColumns.add("PercentProcessorTime");
                variableColumns.add("Name");
                variableColumns.add("Timestamp_Sys100NS");
                variableColumns.add("WorkingSetPrivate");
                hrd.setType("Windows");
                // A deviceID of -1 makes every call share the "-1_WMI" baseline in devMap. The
                // first call only stores that baseline and returns null, so the method returns
                // without touching processList until a second poll.
                cpuPollingMap = getCpuUtilizationForWin2k(hostName, hrd, variableColumns, "Win32_PerfRawData_PerfProc_Process", -1);
                if(cpuPollingMap == null || cpuPollingMap.isEmpty()){
                    OpManagerLogger.DAIO_ERR.log("ProcessDetails : pollProcessDetails :: getCpuUtilizationForWin2k is null for variableColumns "+variableColumns,3);
                    return;
                }
                String criteria = (String)reqProps.get("criteria");
                // Memory is read after CPU, and criteria narrows the Win32_Process rows.
                Map memPollingMap = getMemUtilization(hostName, hostName, hrd, criteria);
                combined = combineCpuMemoryUtilization(memPollingMap, cpuPollingMap);
            }else{
                Properties hrProp = hrd.getProperties();
                hrProp.setProperty("agentName",hostName);
                // hrProp goes into reqProps because pollProcessDetailsForLinux reads the host name
                // from it.
                reqProps.put("hrProp",hrProp);
                utilization = pollProcessDetailsForLinux(reqProps);
                // With no parsed lines, combined stays empty and every configured process is
                // marked not available.
                if(utilization!=null && utilization.size()>=1){
                    combined = combineCpuMemoryUtilizationForCLI(utilization);
                }
                hrProp = null;
            }
            /**
             * Call the calculate values to find the utilized value of all the process available in the machine.
             * Prepare all the needed values to store in the database.
             */
            Integer processorCount = (Integer)reqProps.get("processorCount");
            Integer ramSize = (Integer)reqProps.get("ramSize");
            List<Map> processList = (List)reqProps.get("processList");
            // processorCount and ramSize are unboxed into ints here, so both must be present, even
            // for CLI.
            calculateValues(combined,processorCount,ramSize,processList,protocol);
            hrd = null;
            reqProps = null;
        }
        
        
        /**
         * Runs the polling command through SelfMonitoringUtil.executeCmd instead of a protocol
         * session, and parses each line with the seven-field polling parser into process id string
         * to ProcessDetails.
         */
        private Map pollProcessDetailsForLinux(Map reqProps) throws Exception{
            
            Map toReturn = new HashMap();
            
            String type = reqProps.get("osType").toString();
            String cmd = pollProcessCmdProp.getProperty(type);
            // For any osType containing "Linux", the table entry is replaced by a fixed ps command
            // whose columns match the parser's Linux layout; it keeps only lines mentioning java
            // or postgres and drops defunct ones.
            if(type.contains("Linux")){
                cmd = "export UNIX95=1;ps -eo pid,comm,pcpu,pmem,ppid,pgid,rss,args | grep -v 'defunct' | egrep 'java|postgres' | cat";
            }
            OpManagerLogger.DAIO_ERR.log("ProcessDetails : SelfMonitoring :: pollProcessDetailsForLinux :: Command executed is : "+cmd,4);
            // Only a type that is neither in the table nor a Linux type reaches this null.
            if(cmd==null){
                OpManagerLogger.DAIO_ERR.log("ProcessDetails : SelfMonitoring :: Command to get Polling Details for "+type+ " is null"+cmd,3);
                return null;
            }
            Vector result = SelfMonitoringUtil.getInstance().executeCmd(cmd);
            Properties hrDetails = (Properties)reqProps.get("hrProp");
            String deviceName = (String)hrDetails.get("agentName");
            hrDetails = null;
            reqProps = null;
            for(int i=0;i<result.size();i++){
                String eachVal = ((String)result.elementAt(i)).trim();
                String[] val=new String[7];
                try{
                    val = getValuesForCLI(type,eachVal,6);
                    if((val[0] != null) && (val[1]!=null) && (val[2]!=null) && (val[3]!=null) && (val[4]!=null) && (val[5]!=null)){
                        ProcessDetails proDet = new ProcessDetails();
                        proDet.name = val[1];
                        proDet.cpuUtil = Float.parseFloat(val[2]);
                        if(type.equals("HP-UX")){
                            String memUtilizationInPercentage = ProcessUtil.getInstance().getMemUtilizationOfAHPUXProcessInPercentage(deviceName, val[3]);
                            // On HP-UX a missing memory percentage skips only this line, whereas
                            // getMapsForLinux abandons the whole poll.
                            if(memUtilizationInPercentage == null){
                                OpManagerLogger.DAIO_ERR.log("ProcessDetails : memUtilizationInPercentage is null",3);
                                continue;
                            }
                            proDet.memUtil = Float.parseFloat(memUtilizationInPercentage);
                            proDet.absMem = Long.parseLong(val[3]);
                        }else{
                            proDet.memUtil = Float.parseFloat(val[3]);
                            proDet.absMem = Long.parseLong(val[4]);
                        }
                        proDet.processPath = (val[5] != null ? val[5].trim()  : "");
                        proDet.processArgs = (val[6] != null ? val[6].trim()  : "");
                        // A repeated pid keeps the later line.
                        toReturn.put(val[0],proDet);
                    }
                }catch(Exception ex){
                    OpManagerLogger.DAIO_ERR.log("ProcessDetails:: Exception while getting process details : "+ex,3);
                    continue;
                }
            }
            return toReturn;                        
        }
        
        
        /**
	 * Combine the prepared CPU and memory utilization for CLI protocol.
	 * 
	 * @param utilization A Map containing the polled CPU and memory utilization values.
	 * @return Returns the combined Map.
	 **/
        private Map combineCpuMemoryUtilizationForCLI(Map utilization) {
            // Groups polled instances by process name into lists for calculateValues; ps supplies
            // CPU directly, so no -0.001 marker is needed here.
            Map toReturn = new HashMap();
            List valueList;
            Iterator it = utilization.keySet().iterator();
            while(it.hasNext()) {
                Object id = it.next();
                ProcessDetails proDet = (ProcessDetails)utilization.get(id);
                String processName = proDet.name;								// Assign the process name to process name variable to store in process name field in the DB.
                
                valueList = (List) toReturn.get(processName);
                if(valueList == null) {
                    valueList = new ArrayList();
                    toReturn.put(processName, valueList);
                }                
                
                valueList.add(new ProcessDetails(proDet.processPath, proDet.processArgs, proDet.memUtil, proDet.cpuUtil, proDet.absMem));        
            }
            return toReturn;
        }
        
        /**
         * Asks the monitoring agent on devMOName to run wmiQuery in namespace and returns the
         * "Process_NameList" rows. It returns null when the agent answers nothing or reports
         * ErrMsg, and after an exception it returns the empty list made at the start.
         */
        public static List getProcessUsingAgent(String devMOName, String wmiQuery, String namespace){
            List resList = new ArrayList();
            try{
                Properties requestDetails = new Properties();
                requestDetails.setProperty("REQUEST_TYPE","DISCOVER_PROCESS");
                requestDetails.setProperty("NAMESPACE", namespace);
                requestDetails.setProperty("WMIQUERY", wmiQuery);
                requestDetails.setProperty("MONITOR_NAME", "Process_NameList");
                requestDetails.setProperty("actionToCall", "discover");
                Map resMap = (Map)AgentUtil.getDataforRequestViaAgent(requestDetails, devMOName, Boolean.TRUE);
                if((resMap == null)||(resMap.isEmpty())){
                    return null;
                }else{
                	if(resMap.containsKey("ErrMsg")){
                		AgentLogger.printLog(1,"Unable to Fetch Process details Using Agent for device "+devMOName+" Error Msg : "+resMap.get("ErrMsg"));
                        return null;                		
                	}
                    resList = (List)resMap.get("Process_NameList");
                }
            }catch(Exception e){
                AgentLogger.printLog(1,"Exception while Fetching Process details Using Agent for device "+devMOName);
                e.printStackTrace();
            }
            return resList;
        }

        /**
         * Agent counterpart of getCpuUtilizationForWin2k: procCPUData holds one map per process
         * with IDProcess, Name, PercentProcessorTime, Timestamp_Sys100NS and an optional
         * WorkingSetPrivate. It returns null on the first call for deviceID and process id to
         * ProcessDetails afterwards, with no timing entries added.
         */
        public Map getCpuUtilizationUsingAgent(List procCPUData,long deviceID) {
            Map toReturn = new HashMap();
            // Shares the "_WMI" key with getCpuUtilizationForWin2k, so agent and direct WMI
            // samples for one device id serve as each other's baseline.
            Map prevMap =(Map)devMap.get(deviceID  + "_WMI");
            if(prevMap != null)
            {
                Iterator cpuItr = procCPUData.iterator();
                while(cpuItr.hasNext())
                {
                    Map procCPU = (Map)cpuItr.next();
                    double ppt = 0.0;
                    double time =0.0;
                    ProcessDetails proDet = new ProcessDetails();
                    String id = (String)procCPU.get("IDProcess");
                    if(prevMap.get(id) == null)
                        break;
                    String name = (String)procCPU.get("Name");
                    proDet.name = name;
                    String ppt1 = (String)procCPU.get("PercentProcessorTime");
                    String time1 = (String)procCPU.get("Timestamp_Sys100NS");
                    String workSetPrvte = (String)procCPU.get("WorkingSetPrivate");
                    MemoryObject memObj = (MemoryObject) prevMap.get(id);
                    String ppt2 = memObj.ppt;
                    String time2 = memObj.timeStamp;
                    if(ppt1!=null && ppt2!=null)
                        ppt=Double.parseDouble(ppt1.trim()) - Double.parseDouble(ppt2.trim());
                    if(time1!=null && time2!=null)
                        time=Double.parseDouble(time1.trim()) - Double.parseDouble(time2.trim());
                    float finVal = 0.0f;
                    if(time>0){
                        if(ppt<0){
                            finVal = 0.0F;
                        }else{
                            // Same formula as the WMI path; for example, a counter that rises by
                            // 500,000 while the timestamp rises by 1,000,000 gives 50.0.
                            finVal = (float)((ppt*100)/time);
                        }
                    }
                    proDet.cpuUtil = finVal;
                    // A missing WorkingSetPrivate gives -1, the value combineCpuMemoryUtilization
                    // treats as keep the working set from the memory query.
                    proDet.memUtil= (workSetPrvte == null?-1:Float.parseFloat(workSetPrvte));
                    toReturn.put(id,proDet);
                }
            }else
            {
                toReturn = null;
            }
            // The baseline is replaced after every call, including the first.
            setCurrentValuesUsingAgent(new Long(deviceID),procCPUData);

            return toReturn;
        }


        /**
         * Stores the PercentProcessorTime and Timestamp_Sys100NS of each agent row under its
         * IDProcess as the new "_WMI" baseline of deviceID.
         */
        public void setCurrentValuesUsingAgent(Long deviceID, List procCPUData) {
            Map idMap = new HashMap();
            Iterator cpuItr = procCPUData.iterator();
            while(cpuItr.hasNext())
            {
                Map procCPU = (Map)cpuItr.next();
                String id = (String)procCPU.get("IDProcess");
                String name = (String)procCPU.get("Name");
                String ppt = (String)procCPU.get("PercentProcessorTime");
                String timeStamp = (String)procCPU.get("Timestamp_Sys100NS");
                MemoryObject mObj = new MemoryObject(ppt,timeStamp);
                idMap.put(id,mObj);
            }
            devMap.put(deviceID + "_WMI",idMap);

        }
        /**
         * Agent counterpart of getResultForMemUtilization, reading named keys instead of
         * positional cells; it returns process id to ProcessDetails, with memUtil holding the raw
         * WorkingSetSize.
         */
        public Map getResultForMemUtilizationUsingAgent(List procMem)
        {
            Map toReturn = new HashMap();
            Iterator memItr = procMem.iterator();
            while(memItr.hasNext())
            {
                Map procMeM = (Map)memItr.next();
                String cmdLine = (String)procMeM.get("CommandLine");
                // A missing CommandLine becomes "", so a row without one yields empty arguments.
                cmdLine=(cmdLine==null?"":cmdLine);
                String handleProcID = (String)procMeM.get("Handle");
                String id = (String)procMeM.get("ProcessId");
                ProcessDetails proDet = new ProcessDetails();
                proDet.processPath=(String)procMeM.get("ExecutablePath");
                if(cmdLine.indexOf(proDet.processPath)!=-1){
                    int index;
                    // Same path-skipping rule as the WMI parser, but the arguments are not trimmed
                    // here.
                    cmdLine =(((index=(cmdLine.indexOf(proDet.processPath)+proDet.processPath.length()+1))<cmdLine.length())?(cmdLine.substring(index)):"");
                }
                proDet.processArgs=cmdLine;
                proDet.name = (String)procMeM.get("Name");
                // WorkingSetSize must be present and numeric, or the method throws.
                proDet.memUtil = Float.parseFloat((String)procMeM.get("WorkingSetSize"));
                toReturn.put(id,proDet);
            }

            return toReturn;
        }
        /**
         * Lists processes through the monitoring agent and sets processesList and deviceName on
         * success. On failure it sets ErrorMsg, using the agent's own text when the agent sent
         * ErrMsg, and returns null.
         */
        public Map showProcessUsingAgent(String deviceName, HttpServletRequest request,String type) {
            List resList = new ArrayList();
            Properties requestDetails = new Properties();
            // The query mirrors the direct WMI listing: "Select ProcessId, Name, ExecutablePath,
            // Handle, CommandLine from Win32_Process", without CommandLine for Windows 2000.
            String wmiQuery = "Select ProcessId, Name, ExecutablePath, Handle";
            if(!type.equals("Windows 2000")){
              wmiQuery = wmiQuery + ", CommandLine";
            }
            wmiQuery = wmiQuery + " from Win32_Process";
            requestDetails.setProperty("REQUEST_TYPE","DISCOVER_PROCESS");
            requestDetails.setProperty("NAMESPACE", "ROOT\\CIMV2");  //No I18N
            requestDetails.setProperty("WMIQUERY", wmiQuery);
            requestDetails.setProperty("MONITOR_NAME", "Process_List");
            requestDetails.setProperty("actionToCall", "discover");
            Map resMap = (Map)AgentUtil.getDataforRequestViaAgent(requestDetails, deviceName, Boolean.TRUE);
            if((resMap == null)||(resMap.isEmpty())){
                request.setAttribute("ErrorMsg",NmsUtil.GetString("webclient.agent.process.get.failed"));
                return null;
            }else{
            	if(resMap.containsKey("ErrMsg")){
            		request.setAttribute("ErrorMsg",resMap.get("ErrMsg"));
            		AgentLogger.printLog(1,"Unable to Fetch Process details Using Agent for device "+deviceName+" Error Msg : "+resMap.get("ErrMsg"));
                    return null;            		
            	}else{
	                resList = (List)resMap.get("Process_List");
	
	                request.setAttribute("deviceName",deviceName);
		            Map processesList = discoverProcessFromAgent(resList,type);
		            request.setAttribute("processesList",processesList);
		            return processesList;
            	}
            }
        }
        /**
         * Builds the same id-sorted listing as discoverProcessesFromWinDevice from the agent's
         * per-process maps; a null resList gives an empty map.
         */
        public Map discoverProcessFromAgent(List resList,String type)
        {
            Map toReturn = new TreeMap();
            if(resList != null){
                for(Iterator itr = resList.iterator();itr.hasNext();){
                    Properties pr = new Properties();
                    Map procData = (Map)itr.next();
                    String procID = (String)procData.get("ProcessId");
                    String path = (String)procData.get("ExecutablePath");
                    String name = (String)procData.get("Name");
                    String handleProc = (String)procData.get("Handle");
                    String cmdLineArgs = "";
                        if(!type.equals("Windows 2000")){
                            cmdLineArgs = (String) procData.get("CommandLine");
                            cmdLineArgs = (cmdLineArgs==null?"":cmdLineArgs);
                        }
                        if(cmdLineArgs.indexOf(path)!=-1){
                            int index;
                            cmdLineArgs = ((index=(cmdLineArgs.indexOf(path)+path.length()+1))<cmdLineArgs.length())?cmdLineArgs.substring(index):"";
                        }
                        // Names longer than 100 characters are skipped once the arguments have
                        // been worked out.
                        if(name.length() > 100)
                            continue;
                        pr.setProperty("path",path);
                        pr.setProperty("trimPath",getCompactName(path, 43));
                        pr.setProperty("name",name);
                        pr.setProperty("trimName",getCompactName(name, 18));
                        pr.setProperty("cmdLineArgs",cmdLineArgs);
                        pr.setProperty("trimArgs",getCompactName(cmdLineArgs, 43));
                        // ProcessId must be numeric once trimmed; otherwise the method throws.
                        toReturn.put(new Long(procID.trim()),pr);
                }
            }
            return toReturn;
        }
}
