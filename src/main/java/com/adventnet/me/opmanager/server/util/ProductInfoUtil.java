/*
 * Gathers host hardware, build, license and database details and writes them as one text block to
 * a dedicated logger, then schedules a daily log of managed versus allowed device, interface and,
 * where enabled, IP and port counts. Hardware figures go into the shared static cpuInfo map, from
 * WMI queries on Windows and from dmidecode output elsewhere, plus JVM memory sizes. That map is
 * compared with the newest snapshot in the SystemSpecification table, and a new timestamped batch
 * of rows is inserted when they differ. getSysInfoHistory regroups all stored rows by timestamp
 * for the history table in the log. cpuInfo stays empty until writeProductInfoLog has run
 * getProcessorInfo, so the public snapshot methods depend on that call coming first.
 */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.me.itom.framework.usermgmnt.ITOMAAAUtil;
import com.adventnet.me.opmanager.server.sm.SelfMonitoringUtil;
import com.adventnet.netutils.fw.OpUtilsLicenseManager;
import com.adventnet.netutils.fw.util.CommonUtil;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.opmanager.agent.utils.AgentUtil;
import com.me.opmanager.server.license.LicenseFrameWorkAPI;
import com.sun.management.OperatingSystemMXBean;

import java.io.File;
import java.io.FileInputStream;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 *This Class will gives you system Information and the database Information where product is running
 */
public class ProductInfoUtil {

    /**
     * Every product and device-count block is written to this named logger at INFO level.
     */
    public static final Logger PRDTINFOLOGGER = Logger.getLogger("com.adventnet.me.opmanager.server.util.ProductInfoUtil");
    public static LicenseUtil licenseUtil = LicenseUtil.getInstance();
    /**
     * Timer(String) creates a non-daemon thread; each call to writeProductInfoLog schedules one
     * more daily task on it.
     */
    public static Timer pdtInfoLogScheduler = new Timer("PRODUCTDEVICEINFOLOG_SCHEDULER");
    /**
     * Insertion-ordered hardware properties (Architecture, Manufacturer, RAM, TotalCores and so
     * on). The order fixes both the column order of the history table and the rows written per
     * snapshot. Entries are never removed, and a key that detection did not fill prints as "null"
     * in the log.
     */
    public static LinkedHashMap<String,String> cpuInfo = new LinkedHashMap<>();
    private static SystemInfoUtil infoUtil = SystemInfoUtil.getInstance();
    /**
     * Read once when the class loads; when false, the SQL Server section is added to the log.
     */
    private static boolean isPgsqlDB = OpmCommonUtil.getInstance().isPgsqlDB();
    /**
     * Writes the Product Information Log with required info's from customerInfo.txt and about.properties file.
     */
    public static void writeProductInfoLog() {
    	
        FileInputStream fileInput = null;
        // Runs first so cpuInfo is filled, and any changed snapshot is already stored, before the
        // history is read further down.
        getProcessorInfo();
        try {
            File aboutprop = new File(FileConstants.ABOUT_PROPERTIES);
            fileInput = new FileInputStream(aboutprop);
            Properties properties = new Properties();
            properties.load(fileInput);
            String buildNumberMsg = (String) properties.get("BUILD_NUMBER");
            String releaseVersionMsg = (String) properties.get("BUILD_VERSION");
            String licenseType = licenseUtil.getLicenseTypeString();
            File customerinfo = new File(PureUtils.rootDir + File.separator + "blog" + File.separator + "customerInfo.txt");
            // The same Properties object is reused, so customerInfo.txt keys are loaded on top of
            // the about.properties keys; the build values were already taken out above.
            fileInput.close();
            fileInput = new FileInputStream(customerinfo);
            properties.load(fileInput);
            String installationDate = (String) properties.get("Date");
            String osType = System.getProperty("os.name");
            String dbInfoMsg = PureServerUtils.getDatabaseName();

            StringBuffer productMessage = new StringBuffer();

            productMessage.append("\n******************* Messages on " + new Date().toString() + "********************\n");
            productMessage.append("Product Name       : " + licenseUtil.getApplicationName() + "\n");
            productMessage.append("Installation Date  : " + installationDate + "\n");
            productMessage.append("Installation DIR   : " + System.getProperty("server.dir") + "\n");
            productMessage.append("OS Type            : " + osType + "\n");
            productMessage.append("Architecture       : "+cpuInfo.get("Architecture")+"\n");
            productMessage.append("Manufacturer       : "+cpuInfo.get("Manufacturer")+"\n");
            productMessage.append("JDK Version        : " + System.getProperty("java.runtime.version") + "\n");
            productMessage.append("Release Version    : " + releaseVersionMsg + "\n");
            productMessage.append("Build Number       : " + buildNumberMsg + "\n");
            productMessage.append("License Type       : " + licenseType + "\n");
            productMessage.append("Database Type      : " + dbInfoMsg + "\n");
            productMessage.append("SQL Version        : " + infoUtil.getDBInfo("SQLVersion") +"\n");
            productMessage.append("Processor Name     : "+cpuInfo.get("ProcessorName")+"\n");
            productMessage.append("Number of Sockets  : "+cpuInfo.get("NumberOfSockets")+"\n");
            productMessage.append("Cores Per Socket   : "+cpuInfo.get("CoresPerSocket")+"\n");
            productMessage.append("Threads Per Core   : "+cpuInfo.get("ThreadsPerCore")+"\n");
            productMessage.append("Total Cores        : "+cpuInfo.get("TotalCores")+"\n");
            productMessage.append("Logical Processors : "+cpuInfo.get("LogicalProcessors")+"\n");
            productMessage.append("RAM                : "+cpuInfo.get("RAM")+"\n");
            productMessage.append("Virtual Memory     : "+cpuInfo.get("VirtualMemory")+"\n");

            // Each SQL Server field is appended only when getDBInfo returns a non-empty value, so
            // missing details leave no blank line.
            if (!isPgsqlDB) {
                productMessage.append("******************************Mssql Server Details*****************************\n");
                Object val = infoUtil.getDBInfo("OSType");
                if (!val.equals("")) {
                    productMessage.append("Operating System   : " + val + "\n");
                }
                val = infoUtil.getDBInfo("VirtualMachineType");
                if (!val.equals("")) {
                    productMessage.append("VM Type     \t\t  : " + val + "\n");
                }
                val = infoUtil.getDBInfo("SQLServerEdition");
                if (!val.equals("")) {
                    productMessage.append("SQL Server Edition : " + val + "\n");
                }
                val = infoUtil.getDBInfo("NumberOfCores");
                if (!val.equals("")) {
                    productMessage.append("Number Of Cores    : " + val + "\n");
                }
                val = infoUtil.getDBInfo("LogicalProcessors");
                if (!val.equals("")) {
                    productMessage.append("Logical Processors : " + val + "\n");
                }
                val = infoUtil.getDBInfo("RAM");
                if (!val.equals("")) {
                    productMessage.append("RAM                : " + val + "\n");
                }
                val = infoUtil.getDBInfo("VirtualMemory");
                if (!val.equals("")) {
                    productMessage.append("Virtual Memory     : " + val + "\n");
                }
            }
            // Key 0 holds the total agent count, key 2 the log-file agents and key 3 the
            // monitoring agents; the section appears only when the total is positive, and missing
            // per-type keys print as 0.
            HashMap<Integer, Integer> countMap = AgentUtil.getAgentsTypeVsCount();
            if (countMap != null && countMap.containsKey(0) && countMap.get(0) > 0) {
                productMessage.append("******************************OpManager Agent Details*****************************\n");
                productMessage.append("Total Agents Count       : " + countMap.get(0) + "\n");
                productMessage.append("Logfile Agent Count\t: " + countMap.getOrDefault(2, 0) + "\n");
                productMessage.append("Monitoring Agent Count\t: " + countMap.getOrDefault(3, 0) + "\n");
            }

            ArrayList<HashMap> history = ProductInfoUtil.getSysInfoHistory();
            // UPDATEDTIME comes first, then the current cpuInfo keys in insertion order, so the
            // history columns follow what was detected on this run.
            Set columns = new LinkedHashSet<>();
            columns.add("UPDATEDTIME");
            columns.addAll(ProductInfoUtil.cpuInfo.keySet());
            List<String> toWrite = infoUtil.getDataAsTableToWrite(history,columns);
            if(!toWrite.isEmpty()){
                productMessage.append("\n***********************System Specification Update History**********************\n");
                for(String line:toWrite){
                    productMessage.append(line+"\n");
                }
            }

            productMessage.append("\n********************************************************************************\n");
            PRDTINFOLOGGER.log(Level.INFO, productMessage.toString());
            //Schedules the DeviceInfoLog Every 24 hrs
            pdtInfoLogScheduler.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    writeProductDevInfoLog();
                }
            }, 5*60*1000, 24 * 60 * 60 * 1000L);
            PRDTINFOLOGGER.log(Level.INFO, "ProductDeviceInfo LogScheduler started at fixed interval : 24 hrs");

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closes whichever stream is open at that point, which is the customerInfo.txt stream
            // once the second file was opened.
            if (fileInput != null) {
                try {
                    fileInput.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }
    /**
     * Writes the information of maximum and managed count of devices and NI 
     * in writeProductInfoLog method for every 24 hours
     */
    public static void writeProductDevInfoLog() {

        try {
            licenseUtil.getManagedDeviceIntfCount();
            int managedDeviceCount = licenseUtil.getManagedDeviceCount();
            String maxDeviceCount = LicenseFrameWorkAPI.getInstance().getAllowedModuleCountAsString(1);
            int managedIntfCount = licenseUtil.getManagedIntfCount();
            String maxInterfaceCount = licenseUtil.getMaxInterfacesCountAllowed();
            // A null or empty allowed count from the license layer is logged as "unlimited".
            if ((maxDeviceCount == null) || "".equals(maxDeviceCount)) {
                maxDeviceCount = "unlimited";
            }
            if ((maxInterfaceCount == null) || ("".equals(maxInterfaceCount))) {
                maxInterfaceCount = "unlimited";
            }
            StringBuffer productMessage = new StringBuffer();
            productMessage.append("\n******************* Messages on " + new Date().toString() + "********************\n");
            productMessage.append("Maximum Devices    : " + maxDeviceCount + "\n");
            productMessage.append("DeviceCount        : " + managedDeviceCount + "\n");
            productMessage.append("Maximum Interfaces : " + maxInterfaceCount + "\n");
            productMessage.append("InterfaceCount     : " + managedIntfCount + "\n");
            // The IP and port section is added when running as OpUtils or OPMPLUS, or when module
            // 5 is among the super admin's enabled modules.
            if (NmsUtil.isOpUtils || NmsUtil.isOPMPLUS || OpManagerServerUtil.getEnabledModuleIds(ITOMAAAUtil.getSuperAdminUserId()).contains(5)) {
                HashMap opUtilslicMap = LicenseUtil.getOpUtilsLicensedCount();
                String licensedIPCount = (String) opUtilslicMap.get("NumberOfIPs");
                String licensedPortCount = (String) opUtilslicMap.get("NumberOfPorts");
                int managedIPCount = OpUtilsLicenseManager.getManagedIPsCount();
                int managedPortCount = OpUtilsLicenseManager.getManagedPortsCount();
                productMessage.append("Number Of User     : " + CommonUtil.getNoOfUser() + "\n");
                productMessage.append("Number Of Port     : " + licensedPortCount + "\n");
                productMessage.append("No Of Used Ports   : " + managedPortCount + "\n");
                productMessage.append("Number Of IPs      : " + licensedIPCount + "\n");
                productMessage.append("No Of Used IPs     : " + managedIPCount + "\n");
            }
            productMessage.append("********************************************************************************\n");
            PRDTINFOLOGGER.log(Level.INFO, productMessage.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void getProcessorInfo(){
        // The com.sun.management interface is needed for the physical memory and swap sizes read
        // at the end of this method.
        OperatingSystemMXBean mxbean = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        cpuInfo.put("Architecture",mxbean.getArch());

        try {
            String os = System.getProperty("os.name");
            // On Windows the details come from WMI queries against the local host name; on other
            // systems from dmidecode.
            if(os.contains("Windows")){
                String hostName = InetAddress.getLocalHost().getHostName();
                ArrayList params = new ArrayList();
                params.add("Manufacturer");
                // The first column of the first returned row is taken as the system manufacturer.
                Vector manufacturerInfo = OpManagerUtil.getInstance().getWMIData(hostName,"Win32_ComputerSystem",params,null);
                if(manufacturerInfo!=null && manufacturerInfo.size()!=0){
                    Vector paramValues = (Vector)manufacturerInfo.get(0);
                    cpuInfo.put("Manufacturer",(String)paramValues.get(0));
                }
                params = new ArrayList();
                params.add("name");
                params.add("numberofcores");
                params.add("numberoflogicalprocessors");
                Vector processorInfo = OpManagerUtil.getInstance().getWMIData(hostName,"Win32_Processor",params,null);
                // WMI returns one row per processor, so the row count is used as the socket count,
                // and the first row's figures are assumed for every socket. Example: 2 rows with 8
                // cores and 16 logical processors give LogicalProcessors 32, ThreadsPerCore 2 and
                // TotalCores 16.
                if(processorInfo!=null && processorInfo.size()!=0){
                    Vector paramValues = (Vector)processorInfo.get(0);
                    cpuInfo.put("ProcessorName",String.valueOf(paramValues.get(0)).replaceAll("\\s+"," "));
                    String cores_per_socket = String.valueOf(paramValues.get(1));
                    cpuInfo.put("CoresPerSocket",cores_per_socket);
                    String logicalProcessors_per_socket = String.valueOf(paramValues.get(2));
                    Integer number_of_sockets = processorInfo.size();
                    Integer total_logicalProcessors = (Integer.parseInt(logicalProcessors_per_socket)) * number_of_sockets;
                    cpuInfo.put("LogicalProcessors",String.valueOf(total_logicalProcessors));
                    cpuInfo.put("NumberOfSockets",String.valueOf(number_of_sockets));
                    Integer threads_per_core = (Integer.parseInt(logicalProcessors_per_socket)) / (Integer.parseInt(cores_per_socket));
                    cpuInfo.put("ThreadsPerCore",String.valueOf(threads_per_core));
                    int totalCores = number_of_sockets * (Integer.parseInt(cores_per_socket));
                    cpuInfo.put("TotalCores",String.valueOf(totalCores));
                }
            } else {
                // The awk filter leaves only the Version, Core Count and Thread Count lines of
                // each processor entry for setProcessorInfo_CLI to parse.
                String[] demidecodeCmd = {"dmidecode", "-s", "system-manufacturer"};
                String cmdOut = OpmCommonUtil.getInstance().executeCommand(demidecodeCmd).getProperty("output");
                cpuInfo.put("Manufacturer",cmdOut);
                String processorInfoCmd = "dmidecode -t processor | awk '/Version|Core\\ Count|Thread\\ Count/'";
                Vector output = SelfMonitoringUtil.getInstance().executeCmd(processorInfoCmd);
                setProcessorInfo_CLI(output);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Bytes are divided by 1073741824 (2^30) and rounded up, so 17179869184 bytes becomes
        // "16.0 GB "; the ".0" and the trailing space are part of the stored value and of any
        // later comparison.
        cpuInfo.put("RAM",Math.ceil((mxbean.getTotalPhysicalMemorySize())/ 1073741824.0)+" GB ");
        cpuInfo.put("VirtualMemory",Math.ceil((mxbean.getTotalSwapSpaceSize())/ 1073741824.0)+" GB ");

        // A new snapshot is stored only when it differs from the last one and the system property
        // isDataPrePopulationStart is not set to true.
        if (isSystemInfoUpdateRequired() && !Boolean.getBoolean("isDataPrePopulationStart")) {
            updateSystemInformation();
        }
    }

    private static void setProcessorInfo_CLI(Vector outputLines){
        String version = null;
        String cores = null;
        String threads = null;
        int sockets = 0;
        if (outputLines != null) {
            for (int i = 0; i < outputLines.size(); i++) {
                String temp = String.valueOf(outputLines.get(i));
                String entry = temp.toLowerCase();
                // The first line mentioning "version" gives the processor name: the text after the
                // first colon, with runs of whitespace collapsed to one space.
                if (version == null && entry.contains("version")) {
                    version = temp.split(":")[1].trim();
                    version = version.replaceAll("\\s+"," ");
                    cpuInfo.put("ProcessorName", version);
                } else {
                    // dmidecode prints one Core Count line per processor, so each later line
                    // containing "core" adds one socket, while only the first value is kept as the
                    // per-socket core count.
                    if (entry.contains("core")) {
                        sockets++;
                        if (cores == null) {
                            cores = temp.split(":")[1].trim();
                            // Skips the thread check, since a core line is not also a thread line.
                            continue;
                        }
                    }

                    if (threads == null && entry.contains("thread")) {
                        threads = temp.split(":")[1].trim();
                    }
                }
            }
        }

        // Derived figures need both counts. Example: 2 sockets with Core Count 8 and Thread Count
        // 16 give ThreadsPerCore 2, LogicalProcessors 2*8*2 = 32 and TotalCores 16. Integer
        // division means 12 threads on 8 cores gives 1 thread per core.
        if ((cores != null) && (threads != null)) {
            int cores_per_socket = Integer.parseInt(cores);
            int threads_per_core = (Integer.parseInt(threads)) / cores_per_socket;
            int logicalProcessors = sockets * cores_per_socket * threads_per_core;
            int totalCores = sockets * cores_per_socket;
            cpuInfo.put("CoresPerSocket",cores);
            cpuInfo.put("ThreadsPerCore",String.valueOf(threads_per_core));
            cpuInfo.put("LogicalProcessors",String.valueOf(logicalProcessors));
            cpuInfo.put("TotalCores",String.valueOf(totalCores));
        }
        // Always recorded, and stays 0 when no core lines were found.
        cpuInfo.put("NumberOfSockets", String.valueOf(sockets));
    }

    /**
     * Reports whether cpuInfo differs from the newest stored snapshot, reading as many of the
     * latest rows as cpuInfo has keys. Any mismatch, and also an empty table, returns true; a
     * query error returns false, so no snapshot is written then.
     */
    public static boolean isSystemInfoUpdateRequired(){
        SelectQueryImpl sql = new SelectQueryImpl(new Table("SystemSpecification"));
        sql.addSelectColumn(new Column("SystemSpecification","*"));
        sql.addSortColumn(new SortColumn("SystemSpecification","UPDATEDTIME",false));
        Range range = new Range(0,cpuInfo.size());
        sql.setRange(range);
        DataObject dataObject;
        try {
            dataObject = DataAccess.get(sql);
            // A different row count means no matching snapshot exists, for example an empty table
            // or a snapshot with fewer properties.
            if(dataObject.size("SystemSpecification")!=cpuInfo.size()){
                return true;
            }
            Iterator itr = dataObject.getRows("SystemSpecification");
            int batch = 0;
            long temp = System.currentTimeMillis();
            while(itr.hasNext()){
                Row r = (Row)itr.next();
                String propName = (String)r.get("PROPNAME");
                String propVal = (String)r.get("PROPVAL");
                Timestamp updatedTime = (Timestamp)r.get("UPDATEDTIME");
                String currentVal = cpuInfo.get(propName);
                // Values are compared case-insensitively; a stored property that the current run
                // did not detect is skipped rather than treated as a change.
                if(currentVal!=null && !currentVal.equalsIgnoreCase(propVal)){
                    return true;
                }
                // batch counts distinct timestamps while walking rows newest first: it increases
                // whenever a row is older than the last time seen, starting from now.
                if(temp>updatedTime.getTime()){
                    batch++;
                    temp = updatedTime.getTime();
                }
            }
            // All fetched rows must share one timestamp. If the newest snapshot has 10 rows but 11
            // are fetched, the 11th comes from an older batch, batch becomes 2, and a new snapshot
            // is requested.
            if(batch!=1){
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Inserts one row per cpuInfo entry, all stamped with the same time so later reads treat them
     * as one snapshot; earlier snapshots are kept, building the history.
     */
    public static void updateSystemInformation(){
        DataObject dataObject;
        try {
            dataObject = DataAccess.constructDataObject();
            Timestamp currentTime = new Timestamp(System.currentTimeMillis());
            for(Map.Entry entry:cpuInfo.entrySet()){
                Row row = new Row("SystemSpecification");
                row.set("PROPNAME",entry.getKey());
                row.set("PROPVAL",entry.getValue());
                row.set("UPDATEDTIME",currentTime);
                dataObject.addRow(row);
            }
            DataAccess.add(dataObject);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns one map per stored snapshot, newest first, each holding the UPDATEDTIME text and
     * that snapshot's property values. The list is empty when the table is empty or the query
     * fails.
     */
    public static ArrayList getSysInfoHistory(){
        ArrayList toRet = new ArrayList();
        long temp = System.currentTimeMillis();
        Iterator itr;
        SelectQueryImpl sql = new SelectQueryImpl(new Table("SystemSpecification"));
        sql.addSelectColumn(new Column("SystemSpecification","*"));
        SortColumn column = new SortColumn("SystemSpecification","UPDATEDTIME",false);
        sql.addSortColumn(column);
        DataObject dataObject;
        try {
            dataObject = DataAccess.get(sql);
            if(dataObject.isEmpty()){
                return toRet;
            }
            itr = dataObject.getRows("SystemSpecification");
            HashMap data = null;
            while(itr.hasNext()){
                Row r = (Row)itr.next();
                String propName = (String)r.get("PROPNAME");
                String propVal = (String)r.get("PROPVAL");
                Timestamp updatedTime = (Timestamp)r.get("UPDATEDTIME");
                // Rows arrive newest first, so an older timestamp marks the start of the next
                // snapshot. Example: 10 rows at T2 followed by 10 at T1 give two maps, T2's first.
                if(temp>updatedTime.getTime()){
                    temp = updatedTime.getTime();
                    data = new HashMap();
                    data.put("UPDATEDTIME",updatedTime.toString());
                    toRet.add(data);
                }
                // Each property is added to the map of the snapshot currently being collected.
                data.put(propName,propVal);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return toRet;
    }
}
