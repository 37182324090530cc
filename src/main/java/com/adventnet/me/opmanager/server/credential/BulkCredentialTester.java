/*
 * Loads stored credentials for a set of devices from the database into per-protocol maps keyed by
 * device name, one query per credential family, then runs tester tasks for them on a fixed thread
 * pool and collects the outcomes in a TestCredentialReports. The constructor decides what is
 * loaded. The String constructor loads every family for a comma list. The Map constructor loads
 * only the families named in protocolVsDevices and writes the device list and the
 * missing-credential entries into the task properties. test() reads "devices", submits up to four
 * tasks per device and waits at most two hours. It then either returns results directly for the
 * daily profile or also reports devices without credentials, dumps, optionally emails and records
 * the last run.
 */
package com.adventnet.me.opmanager.server.credential;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.watchdog.dc.FailedPDConstants;
import com.adventnet.me.opmanager.watchdog.dc.FailedPDLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.opmanager.server.restapi.RESTAPIUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

//Class to test the credentials for devices in parallel
public class BulkCredentialTester {    
    
    /**
     * Comma-separated device names given to the String constructor; they are used once, to load
     * every credential map, and are not read again by test().
     */
    private String devices = null;
    
    
    /**
     * Each credential map holds, per device name, the Properties handed to one tester. The key is
     * the ManagedObject NAME, except WMI and CLI, which use the HRDetails AGENTNAME. Loaders only
     * add entries, so a later row for the same name replaces an earlier one. test() writes a
     * "protocol" entry into the SNMP and WMI Properties in place.
     */
    private Map wmiMap = new HashMap();
    /**
     * Filled only from HRDetails rows that have a CLIDetails row and a device that OpManagerUtil
     * reports as CLI-supported; such a row never also lands in wmiMap.
     */
    private Map cliMap = new HashMap();
    private Map snmpv2Map = new HashMap();
    /**
     * Filled only for credential rows with no SNMP v1/v2 details; test() looks here only when the
     * device is absent from snmpv2Map.
     */
    private Map snmpv3Map = new HashMap();
    private Map ucsMap = new HashMap();
    private Map vmMap = new HashMap();
    private Map xenMap = new HashMap();
    private Map nutanixMap = new HashMap();
    /**
     * Holds only credentials whose RESTAPICREDENTIAL MODEL is ACI or IPMI, because
     * getRestAPIMappings filters on those two models.
     */
    private Map restAPIMap = new HashMap();
    
    public static final String WMI = "wmi";
    public static final String SNMPV2 = "snmpv2";
    public static final String SNMPV3 = "snmpv3";
    public static final String TELNET = "telnet";
    public static final String SSH = "ssh";
    public static final String ENABLED = "Enabled";
    public static final String DISABLED = "Disabled";
    public static final String SYS_OBJECT_ID = ".1.3.6.1.2.1.1.2.0";
    public static final String PASSED = "Passed";
    public static final String FAILED = "Failed";
    public static final String SKIPPED = "Skipped";
    public static final String DEVICE_DOWN = "Device is down";
    public static final String NO_CREDENTIAL = "NoCredential";
    
    /**
     * When String.valueOf(profileId) equals this name, test() skips the no-credential report,
     * dump, email and last-run update, and instead writes completion counts into the task
     * properties.
     */
    public static final String DAILY_CREDENTIAL_CHECK_PROFILE = "_OpmDailyCredentialCheck";
    
    /**
     * Pool size used by test(). The String constructor keeps 1 unless
     * SCHEDULE_TEST_CREDENTIAL_THREADS parses as an int; the Map constructor always recomputes it
     * from the device count.
     */
    private int threadCount = 1;
    /**
     * Reset to false at the start of each test() and set true only when the executor terminates
     * before the two-hour limit.
     */
    boolean completed = false;
    /**
     * Replaced on every test() call with a new reporter for that run's profileId; tester tasks
     * report into it and handleNoCredentialDevices adds rows to it.
     */
    private TestCredentialReports reporter = null;
    
    /**
     * Loads all seven credential families for the comma list before reading the thread setting. It
     * puts nothing into task properties, so whoever calls test() must provide a "devices" list.
     */
    BulkCredentialTester(String devices){
        this.devices = devices;
        getCredentialsMapping(this.devices);//Populate the maps before doing anything else
        String noOfThreads = NmsUtil.getParameter("SCHEDULE_TEST_CREDENTIAL_THREADS");
        // A missing parameter, or one that Integer.parseInt rejects such as "four", is ignored and
        // the pool stays at 1 thread.
        try{
            if(noOfThreads != null){
                threadCount = Integer.parseInt(noOfThreads);
            }
        }
        catch(Exception e){
            
        }
    }
    
    /**
     * Prepares a periodic run from a map of protocol key to device names, loading only the
     * families present. findCredentialNotAssociatedDevice removes credentialed names from most of
     * the lists passed in, so this call changes the caller's protocolVsDevices lists.
     */
    public BulkCredentialTester(Map<String, List<String>> protocolVsDevices, Properties taskProps){
        
        	List<String> noCredAssoDevice =new ArrayList<>();
	        // Returns every listed device, with or without credentials, and fills noCredAssoDevice
	        // with "name::protocol" entries as a side effect.
	        List<String> allDevices =  periodicTestCredentail(protocolVsDevices, noCredAssoDevice);
	        // A device listed under several protocol keys appears once per key in the returned
	        // list; distinct() keeps the first occurrence so test() visits each name once.
	        allDevices = allDevices.stream().distinct().collect(Collectors.toList());
	        
	        if(FailedPDConstants.isAdditionalLog) FailedPDLogger.printLog(1, "BulkCredTest :: BulkCredentialTester :: Starting Test Credentials of devices ::"+allDevices.size()+"-"+allDevices);
	        
	        // test() reads back only the "devices" entry; it drives the submission loop there.
	        taskProps.put("devices",allDevices);
	        taskProps.put("noCredAssoDevice", noCredAssoDevice);
	        // The division is integer division, so Math.ceil receives an already truncated value:
	        // 199 devices give 0 + 1 = 1 thread, 450 give 2 + 1 = 3, and 600 give 3 + 1 = 4.
	        threadCount=(int) (Math.ceil(allDevices.size()/200)+1);       
    } 
    
    //Given the comma separated string of device names, method to populate the various credential related maps
    private void getCredentialsMapping(String csvDevices){
        // Runs each loader on the same list. Every loader catches its own exceptions, so a failing
        // query in one family leaves the maps of the others filled.
        this.getWmiAndCliMappings(csvDevices);
        this.getSnmpMappings(csvDevices);
        this.getVMWareMappings(csvDevices);
        this.getXenMappings(csvDevices);
        this.getUcsMappings(csvDevices);
        this.getNutanixMappings(csvDevices);
        this.getRestAPIMappings(csvDevices);
    }
    //Method that actually performs the credentials testing 
    public List<Properties> test(Properties taskProps){
        // Works from the maps a constructor has already filled. For each name in taskProps
        // "devices" it submits at most one SNMP task (v1/v2 before v3), and at most one of WMI,
        // CLI or UCS in that order. It also submits at most one of VMware, Xen or Nutanix, plus a
        // REST API task: up to four tasks per device. It waits for them, then finishes reporting
        // and returns the reporter's result properties.
        List <Properties> resultProps=null;
        long credTestStartTime = System.currentTimeMillis();
        // Unchecked cast; the entry must be a List of names, as the Map constructor stores. If it
        // is absent, the for-each loop below throws NullPointerException.
        List<String> devices = (List<String>) taskProps.get("devices");
          
        List<String> noCredentialDevices = new ArrayList();
        
        // A new pool is created on every call. A threadCount of 0 or less, possible through the
        // parameter, makes newFixedThreadPool throw IllegalArgumentException before any task runs.
        ExecutorService executor = Executors.newFixedThreadPool(threadCount);
        Object profileId = taskProps.get("profileId");
        reporter = new TestCredentialReports(profileId);
        // Passed devices are kept unless the property equals "true" in any letter case; the
        // default "false" applies when it is absent.
        reporter.setSkipPassedDevices("true".equalsIgnoreCase(taskProps.getProperty("skipPassedDevices","false")));
        // This sets the field that isCompleted() returns.
        completed = false;
        boolean forceStopped = false;
        int processedDev = 0;
              
        // task execution
        for(String device:devices){
            // Stays true only if none of the maps holds the device; such names are collected for
            // the "No credentials associated" report.
            boolean noCredentials = true;
            //SNMP
            Set<String> snmpv2Association = snmpv2Map.keySet();
            Set<String> snmpv3Association = snmpv3Map.keySet();
            // v1/v2 credentials take priority, so a device present in both SNMP maps gets only the
            // v2 tester.
            if(snmpv2Association.size()>0 && snmpv2Association.contains(device)){
                noCredentials = false;
                Properties v2Props = (Properties) snmpv2Map.get(device);
                // The label is written into the map's own Properties object, the same one the
                // tester receives; a repeated test() run simply overwrites it.
                v2Props.setProperty("protocol", "SNMP V1/V2");
                Runnable worker = new SNMPV2Tester(v2Props,taskProps,reporter);
                executor.execute(worker);
            }
            else if((snmpv3Association.size()>0) && snmpv3Association.contains(device)){
                noCredentials = false;
                Properties v3Props = (Properties) snmpv3Map.get(device);
                v3Props.setProperty("protocol", "SNMP V3");
                Runnable worker = new SNMPV3Tester(v3Props,taskProps,reporter);
                executor.execute(worker);
            }
            //WMI
            Set<String> wmiAssociation = wmiMap.keySet();
            Set<String> cliAssociation = cliMap.keySet();
            Set<String> ucsAssociation = ucsMap.keySet();
            // WMI, CLI and UCS are alternatives checked in this order; a device holding both a WMI
            // entry and a UCS credential is tested over WMI only.
            if(wmiAssociation.size()>0 && wmiAssociation.contains(device)){
                noCredentials = false;
                Properties wmiDeviceProps = (Properties) wmiMap.get(device);
                wmiDeviceProps.setProperty("protocol", "WMI");
                Runnable worker = new WMITester(wmiDeviceProps,taskProps,reporter);
                executor.execute(worker);
            }
            //CLI
            else if(cliAssociation.size()>0 && cliAssociation.contains(device)){
                noCredentials = false;
                Properties cliDeviceProps = (Properties) cliMap.get(device);
                // No protocol is set here because the CLI entry already carries the PROTOCOL
                // column read by getWmiAndCliMappings.
                Runnable worker = new CLITester(cliDeviceProps,taskProps,reporter);
                executor.execute(worker);
            }
            else if(ucsAssociation.size()>0 && ucsAssociation.contains(device)){
                noCredentials = false;
                Properties ucsDeviceProps = (Properties) ucsMap.get(device);
                Runnable worker = new UCSTester(ucsDeviceProps,taskProps,reporter);
                executor.execute(worker);
            }
            
            
            //VM Ware
            Set<String> vmAssociation = vmMap.keySet();
            Set<String> xenAssociation = xenMap.keySet();
            Set<String> nxAssociation = nutanixMap.keySet();
            // The virtualization families follow the same exclusive pattern: VMware first, then
            // Xen, then Nutanix.
            if(vmAssociation.size()>0 && vmAssociation.contains(device)){
                noCredentials = false;
                Properties vmDeviceProps = (Properties) vmMap.get(device);
                Runnable worker = new VmwareTester(vmDeviceProps,taskProps,reporter);
                executor.execute(worker);
            }
            else if(xenAssociation.size()>0 && xenAssociation.contains(device)){
                noCredentials = false;
                Properties xenDeviceProps = (Properties) xenMap.get(device);
                Runnable worker = new XenTester(xenDeviceProps,taskProps,reporter);
                executor.execute(worker);
            }
            else if(nxAssociation.size()>0 && nxAssociation.contains(device)){
                noCredentials = false;
                Properties nxDeviceProps = (Properties) nutanixMap.get(device);
                Runnable worker = new NutanixTester(nxDeviceProps,taskProps,reporter);
                executor.execute(worker);
            }
            
            //REST API

            Set<String> restAPIAssociation = restAPIMap.keySet();
            // REST API is checked independently of the groups above, so a device can get this task
            // in addition to the others.
            if(restAPIAssociation.size()>0 && restAPIAssociation.contains(device)){
                noCredentials = false;
                Properties restAPIDeviceProps = (Properties) restAPIMap.get(device);
                Runnable worker = new RESTAPITester(restAPIDeviceProps,taskProps,reporter);
                executor.execute(worker);
            }
            
            // These devices are reported later by handleNoCredentialDevices, but only on the
            // non-daily path.
            if(noCredentials == true){
                noCredentialDevices.add(device);
            }
            
            // Incremented on every iteration with no early exit, so after the loop it equals
            // devices.size(); it counts devices visited, not tests finished.
            processedDev++;
            // String.valueOf turns a missing profileId into "null", which never matches the daily
            // profile name.
            String dailyTask = String.valueOf(profileId);
            if(FailedPDConstants.isAdditionalLog && DAILY_CREDENTIAL_CHECK_PROFILE.equals(dailyTask))
            {
                // The per-device log is written only for the daily profile and only when
                // additional logging is switched on.
                FailedPDLogger.printLog(1,"BulkCredTest :: test :: Credentail Test done for ::"+device);
            }
        }
        
        // Queued tasks still run while new ones are rejected; isTerminated() below becomes true
        // only after every submitted task has ended.
        executor.shutdown();
        
        
        // Polls every 300000 ms (5 minutes) while less than 7200000 ms has passed since
        // credTestStartTime, which was taken before submission. Tasks that all finish 12 minutes
        // in are seen at the check around 15 minutes, so the call can return up to 5 minutes after
        // the work ends.
        while (!executor.isTerminated()) {
        	if((System.currentTimeMillis() - credTestStartTime) <  7200000L) {
        		completed = false; // this status flag is used to notify if the executor is completed within 2 hrs
        		try {
				Thread.sleep(300000L);
			} catch (InterruptedException ie) {
				// An interrupt is only printed; the loop carries on waiting, so interrupting this
				// thread does not end the wait early.
				ie.printStackTrace();
			}
        	} else {
        		FailedPDLogger.printLog(1,"BulkCredTest :: test :: Credentail Test is running for more than 2 hours. So force stopping it ::"+credTestStartTime+" :: "+System.currentTimeMillis());
        		// After the limit, shutdownNow attempts to stop running tasks and returns the
        		// queued ones that never started; only their count is logged, and those devices
        		// get no tester result.
        		List<Runnable> pendingRunnables = executor.shutdownNow();
				if(pendingRunnables != null) {
					FailedPDLogger.printLog(1,"BulkCredTest :: test :: Pending device count while stoping the credential test executor ::"+pendingRunnables.size());
				}
				forceStopped = true;
				break;
        	}
        }
        // True only when every task ended within the limit; isCompleted() reports this value.
        completed = !forceStopped;
        String dailyTask = String.valueOf(profileId);
        // The daily profile returns straight away, so its results contain no rows for devices
        // without credentials, and nothing is dumped, emailed or recorded as last run.
        if(DAILY_CREDENTIAL_CHECK_PROFILE.equals(dailyTask))
        {
            FailedPDLogger.printLog(1,"BulkCredTest :: test :: Daily Credential Test Task Completed::"+(devices.size()==processedDev)+", ActualDevCount::"+devices.size()+", ProcessedDevCount::"+processedDev);
            // These are Boolean and Integer objects stored in a Properties; readers must use
            // get(), because getProperty returns null for values that are not Strings.
            taskProps.put("isCompleted",devices.size()==processedDev);
            taskProps.put("ActualDevCount", devices.size());
            taskProps.put("ProcessedDevCount", processedDev);
            return reporter.getResultProps();
        }
        else
        {
            // Runs before dump() and sendEmail so the no-credential rows are already in the
            // reporter when those run.
            handleNoCredentialDevices(noCredentialDevices, taskProps);
            reporter.dump();
            String toEmailId = taskProps.getProperty("email"); // No I18N
            // A null or empty "email" property disables mail; any other value, including only
            // spaces, is passed to sendEmail with the subject and message properties.
            boolean sendEmail = toEmailId == null || toEmailId.equals("")? false: true;
            if(sendEmail){
                    String subject = taskProps.getProperty("subject"); // No I18N
                    String message = taskProps.getProperty("message"); // No I18N
                    reporter.sendEmail(String.valueOf(profileId), toEmailId, subject, message);
            }
            if(reporter != null){
                // Reached after every non-daily run, including force-stopped ones, so the
                // profile's last-run time is updated even when tests were cut short.
                ScheduleTestCredentialUtil.getInstance().updateLastRun(profileId,reporter.getCurrentTime());
                return reporter.getResultProps();
            }
        }
        return resultProps;
    }
    
    /**
     * Turns the names collected by test() into result rows. Only names present in both
     * MANAGEDOBJECT and OPMANAGEROBJECT yield a row, ordered by name; other names are dropped
     * without a row. An empty list does nothing and opens no statement.
     */
    private void handleNoCredentialDevices(List<String> noCredentialDevices, Properties taskProps){
            
        if(noCredentialDevices.size()>0){
            PreparedStatement ps = null;
            ResultSet rs = null;
            
            StringBuilder listCSVNocredentialDevicesBuilder = new StringBuilder();
            int len=noCredentialDevices.size();
			// One "?," per name; for three names the builder holds "?,?,?," and the trailing comma
			// is removed below, giving "?,?,?".
			for(int i=0;i<len;i++) {
				listCSVNocredentialDevicesBuilder.append("?,");
			}
			String listCSVNocredentialDevices = null;
			// Always true here because the list is non-empty, so deleteCharAt has a trailing comma
			// to remove.
			if(listCSVNocredentialDevicesBuilder.length() > 0)
			{
				listCSVNocredentialDevices = listCSVNocredentialDevicesBuilder.deleteCharAt(listCSVNocredentialDevicesBuilder.length()-1).toString();
			}
            try{
                // Names are bound through placeholders rather than concatenated, so a name
                // containing quotes or commas is still matched as one value.
                String query = "SELECT MO.NAME, MO.DISPLAYNAME FROM MANAGEDOBJECT MO INNER JOIN OPMANAGEROBJECT OPMOBJ ON MO.NAME = OPMOBJ.NAME" +
                                        " WHERE MO.NAME IN ("+listCSVNocredentialDevices+")"
                                        + " ORDER BY MO.NAME";
                
                ps = NmsUtil.relapi.getPreparedStatement(query);
                
                // JDBC parameters start at 1 and are bound in list order, matching the
                // placeholders one to one.
                int counter = 1;
				for(String device : noCredentialDevices) {
					ps.setString(counter++, device);
				}
				
                rs = APIDBUtil.getInstance().getResultSet(ps);
                // A null result set ends the method early; the finally block still closes the
                // prepared statement.
                if(rs == null){
                        return;
                }
                while(rs.next()){
                    Properties noCredentials = new Properties();
                    // profileId is stored as the original object with put, not as text, so it
                    // keeps whatever type the task properties hold.
                    noCredentials.put("profileId", taskProps.get("profileId"));
                    noCredentials.setProperty("deviceName", rs.getString(1));
                    noCredentials.setProperty("displayName", rs.getString(2));
                    // Empty protocol and result, with the fixed reason below, distinguish these
                    // rows from tester outcomes.
                    noCredentials.setProperty("protocol", "");
                    noCredentials.setProperty("result", "");
                    noCredentials.setProperty("reason", "No credentials associated");
                    // Time is a Long object, readable only through get().
                    noCredentials.put("time", System.currentTimeMillis());
                    reporter.addResultProps(noCredentials);
                }
            }
            catch(Exception e){
                // Any database error is printed, and the devices without credentials are then
                // missing from the report.
                e.printStackTrace();
            }
            finally{
                // Placed in finally so the result set and statement are released after an early
                // return or an exception.
                OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
            }
        }
    }
    
    
    
    /**
     * For each protocol key present with a non-empty list, appends its names to the result, loads
     * that family's credentials for just those names, then records which have none. Keys read are
     * "SNMP", "WMI", "VIWMI", "CLI", "VIWebService", "XenService", "UCS", "PrismAPI" and
     * "RESTAPI"; other keys are ignored. The maps only grow, so entries from one key remain
     * visible to test() for every device.
     */
    private List<String> periodicTestCredentail(Map<String, List<String>> protocolVsDevices, List<String> noCredAssoDevice){
		    List<String> tempDevices = null;
	        List<String> allDevices=new ArrayList<String>();
	        
	        tempDevices = protocolVsDevices.get("SNMP");
	        if(tempDevices !=null && !tempDevices.isEmpty()){
	            allDevices.addAll(tempDevices);
	            
	            // Names are passed as a single-quoted comma list, and the loaders strip the quotes
	            // again before splitting on commas.
	            getSnmpMappings(ScheduleTestCredentialUtil.getInstance().getDeviceListAsSingleQuotedCSV(tempDevices));
	            
	            // An SNMP device counts as credentialed when either the v2 or the v3 map holds it.
	            List<String> snmpCredDevs = new ArrayList(snmpv2Map.keySet());
	            snmpCredDevs.addAll(snmpv3Map.keySet());
	            
	            findCredentialNotAssociatedDevice(tempDevices, snmpCredDevs, "SNMP",noCredAssoDevice );
	            
	        }
        
	        List<String> hostResourceCredentilas=new ArrayList<String>();
	        // WMI and VIWMI names are copied into this new list, so the removal done by
	        // findCredentialNotAssociatedDevice does not touch the caller's WMI or VIWMI lists.
	        List<String> wmiCredenDevices = new ArrayList();
	        
	        tempDevices=protocolVsDevices.get("WMI");
	        if(tempDevices !=null && !tempDevices.isEmpty()){
	        	wmiCredenDevices.addAll(tempDevices);
	        }
	        tempDevices=protocolVsDevices.get("VIWMI");
	        if(tempDevices !=null && !tempDevices.isEmpty()){
	            wmiCredenDevices.addAll(tempDevices);
	        }
	        
	        // WMI and CLI names are loaded together because getWmiAndCliMappings reads both from
	        // HRDetails in one query.
	        hostResourceCredentilas.addAll(wmiCredenDevices);
	        
	        tempDevices=protocolVsDevices.get("CLI");
	        if(tempDevices !=null && !tempDevices.isEmpty()){
	            hostResourceCredentilas.addAll(tempDevices);
	        }
	        
	        if(!hostResourceCredentilas.isEmpty()){
	            allDevices.addAll(hostResourceCredentilas);
	            
	            getWmiAndCliMappings(ScheduleTestCredentialUtil.getInstance().getDeviceListAsSingleQuotedCSV(hostResourceCredentilas));
	            
	            // A WMI-listed device whose HRDetails row has CLI details and is CLI-supported
	            // goes into cliMap, not wmiMap, so it is recorded here as lacking a WMI
	            // credential.
	            findCredentialNotAssociatedDevice(wmiCredenDevices, new ArrayList(wmiMap.keySet()), "WMI", noCredAssoDevice);
	            // tempDevices still holds the "CLI" list from its last assignment; the null check
	            // covers requests with WMI names but no CLI key.
	            if(tempDevices != null) {
		            findCredentialNotAssociatedDevice(tempDevices, new ArrayList(cliMap.keySet()), "CLI", noCredAssoDevice);
	            }
	        }
	        
	        tempDevices=protocolVsDevices.get("VIWebService");
	        if(tempDevices !=null && !tempDevices.isEmpty()){
	            allDevices.addAll(tempDevices);
	            getVMWareMappings(ScheduleTestCredentialUtil.getInstance().getDeviceListAsSingleQuotedCSV(tempDevices));
	            // The map key doubles as the protocol label, e.g. an uncredentialed vCenter "vc1"
	            // is recorded as "vc1::VIWebService".
	            findCredentialNotAssociatedDevice(tempDevices, new ArrayList(vmMap.keySet()), "VIWebService", noCredAssoDevice);
	        }
	         
	        tempDevices=protocolVsDevices.get("XenService");
	        if(tempDevices !=null && !tempDevices.isEmpty()){
	            allDevices.addAll(tempDevices);
	            getXenMappings(ScheduleTestCredentialUtil.getInstance().getDeviceListAsSingleQuotedCSV(tempDevices));
	            findCredentialNotAssociatedDevice(tempDevices, new ArrayList(xenMap.keySet()), "XenService", noCredAssoDevice);
	        }
	        
	        tempDevices=protocolVsDevices.get("UCS"); // UCS Devices
	        if(tempDevices !=null && !tempDevices.isEmpty()){
	            allDevices.addAll(tempDevices);
	            getUcsMappings(ScheduleTestCredentialUtil.getInstance().getDeviceListAsSingleQuotedCSV(tempDevices));
	            findCredentialNotAssociatedDevice(tempDevices, new ArrayList(ucsMap.keySet()), "UCS", noCredAssoDevice);
	        }
            
            // Nutanix devices arrive under the "PrismAPI" key and are loaded into nutanixMap.
            tempDevices=protocolVsDevices.get("PrismAPI");
            
            if(tempDevices != null && !tempDevices.isEmpty()){
                allDevices.addAll(tempDevices);
                getNutanixMappings(ScheduleTestCredentialUtil.getInstance().getDeviceListAsSingleQuotedCSV(tempDevices));
                findCredentialNotAssociatedDevice(tempDevices, new ArrayList(nutanixMap.keySet()), "PrismAPI", noCredAssoDevice);
            }
            
            tempDevices = protocolVsDevices.get("RESTAPI");
            
            if(tempDevices != null && !tempDevices.isEmpty()){
                allDevices.addAll(tempDevices);
                // Only ACI and IPMI models are loaded, so a REST API device with another model is
                // recorded here as having no credential.
                getRestAPIMappings(ScheduleTestCredentialUtil.getInstance().getDeviceListAsSingleQuotedCSV(tempDevices));
                findCredentialNotAssociatedDevice(tempDevices, new ArrayList(restAPIMap.keySet()), "RESTAPI", noCredAssoDevice);
            }
	        // The list may repeat a name listed under several keys; the Map constructor removes
	        // the duplicates.
	        return allDevices;
    }  
    
    /**
     * Removes every credentialed name from monitorAssoDevice in place, then appends each remaining
     * name as "name::protocol". For example, ["a","b"] with a credential for "a" and protocol
     * "UCS" leaves ["b"] and adds "b::UCS". Callers that still need the full list must pass a
     * copy. An exception, such as an unmodifiable list rejecting removeAll, is printed and leaves
     * noCredentialList unchanged.
     */
    private void findCredentialNotAssociatedDevice(List<String> monitorAssoDevice, List<String> credAssoDevice, String protocol, List<String> noCredentialList){
		try{    
		        monitorAssoDevice.removeAll(credAssoDevice);
		        
		        for(String dev : monitorAssoDevice) {
		        	noCredentialList.add(dev + "::" + protocol);
		        }
		}
		catch(Exception e){
		    e.printStackTrace();
		}    
    }
    
    //Method to populate the WMI and CLI maps in a single db hit
    private void getWmiAndCliMappings(String csvDevices){
        // Left-joins CLIDetails so that HRDetails rows without CLI settings are still returned.
        // Inner joins with TopoObject and ManagedObject keep only agents present in both. Each row
        // goes to cliMap if it has CLI details and the device is CLI-supported, to wmiMap if the
        // device is a Microsoft device, and is otherwise logged as stale and skipped.
        try {
            // Strips the quotes so split(",") yields bare names for the IN criterion, e.g.
            // "'a','b'" becomes ["a","b"].
            csvDevices = csvDevices.replaceAll("'", "");
            SelectQuery selectQuery = new SelectQueryImpl(new Table("HRDetails"));
            selectQuery.addSelectColumn(new Column("HRDetails", "*"));
            selectQuery.addSelectColumn(new Column("CLIDetails", "*"));
            selectQuery.addSelectColumn(new Column("TopoObject", "*"));
            selectQuery.addSelectColumn(new Column("ManagedObject", "*"));
            selectQuery.addJoin(new Join("HRDetails", "CLIDetails", new String[]{"AGENTNAME"}, new String[]{"AGENTNAME"}, Join.LEFT_JOIN));
            selectQuery.addJoin(new Join("HRDetails", "TopoObject", new String[]{"AGENTNAME"}, new String[]{"NAME"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("TopoObject", "ManagedObject", new String[]{"NAME"}, new String[]{"NAME"}, Join.INNER_JOIN));
            selectQuery.setCriteria(new Criteria(new Column("HRDetails", "AGENTNAME"),csvDevices.split(","), QueryConstants.IN));
            selectQuery.addSortColumn(new SortColumn("HRDetails", "AGENTNAME", true));
            DataObject dataObj = DataAccess.get(selectQuery);
            // Rows come in AGENTNAME order because of the sort column; the related rows are looked
            // up from the same DataObject, not queried again.
            Iterator itr = dataObj.getRows("HRDetails");
            while (itr.hasNext()) {
                // A per-row try: one failing device, for example a null value passed to
                // setProperty, is printed and the loop continues with the next device.
                try{
                    Row row = (Row) itr.next();
                    Row cliDetailsRow = dataObj.getRow("CLIDetails", row);
                    Row topoobjectRow = dataObj.getRow("TopoObject", row);
                    // ManagedObject is reached through the TopoObject row, following the
                    // TopoObject-to-ManagedObject join on NAME.
                    Row managedobjectRow = dataObj.getRow("ManagedObject", topoobjectRow);
                    String deviceName = (String) row.get("AGENTNAME");
                    String ipAddress = (String) topoobjectRow.get("IPADDRESS");
                    String displayName = (String) managedobjectRow.get("DISPLAYNAME");
                    String userName = (String) row.get("USERNAME");
                    String password = (String) row.get("PASSWORD");
                    // The CLI check comes first; a device with CLI details that is not
                    // CLI-supported can still become a WMI entry below.
                    if(cliDetailsRow != null && OpManagerUtil.getInstance().isCLISupportedDevice(deviceName)){
                        String cliPrompt = (String) cliDetailsRow.get("PROMPT");
    
                        Properties cliProps = new Properties();
                        cliProps.setProperty("deviceName", deviceName);
                        cliProps.setProperty("ipAddress", ipAddress);
                        cliProps.setProperty("displayName", displayName);
                        // The CLI branch skips a null user name or password, whereas the WMI
                        // branch below sets them directly, and a null there makes Properties
                        // throw, skipping that device.
                        if(userName != null){
                            cliProps.setProperty("userName", userName);
                        }
                        if(password != null){
                            cliProps.setProperty("password", password);
                        }
                        cliProps.setProperty("prompt",cliPrompt);
                        cliProps.setProperty("loginPrompt", (String) cliDetailsRow.get("LOGINPROMPT"));
                        cliProps.setProperty("passwordPrompt", (String) cliDetailsRow.get("PASSWORDPROMPT"));
                        cliProps.setProperty("protocol", (String) cliDetailsRow.get("PROTOCOL"));
                        // Port and timeout are stored as Integer objects with put, so testers must
                        // read them with get().
                        cliProps.put("port", (Integer) cliDetailsRow.get("PORTNUMBER"));
                        
                        // The key file name is added only when the FILENAME column has a value.
                        String sshKeyFile = (String) cliDetailsRow.get("FILENAME");
                        if(sshKeyFile != null){
                            cliProps.setProperty("sshKeyFile", sshKeyFile);
                        }
                        cliProps.put("timeout", (Integer) cliDetailsRow.get("TIMEOUT"));
                        cliMap.put(deviceName, cliProps);
                    }
                    else if(OpManagerUtil.getInstance().isMicrosoftDevice(deviceName)){
                        Properties wmiProps = new Properties();
                        wmiProps.setProperty("deviceName", deviceName);
                        wmiProps.setProperty("ipAddress", ipAddress);
                        wmiProps.setProperty("displayName", displayName);
                        wmiProps.setProperty("userName", userName);
                        wmiProps.setProperty("password", password);
                        wmiMap.put(deviceName, wmiProps);
                    }else{
                    	FailedPDLogger.printLog(1,"TestCredential :: getWmiAndCliMappings :: Skipped Test Credentials for "+deviceName+" due to some stale entries present in credential related table");
                    }
                }catch (Exception ex){
                    ex.printStackTrace();
                }
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }
    //Method to populate snmp v2 and snmp v3 map in a single db hit
    private void getSnmpMappings(String csvDevices){
    	// Reaches both detail tables from SNMPCREDENTIALMAP through left joins on the same
    	// CREDENTIALID. A row with v1/v2 details goes to snmpv2Map, a row with only v3 details
    	// goes to snmpv3Map, and a row with neither is ignored. There is no per-row try, so one
    	// failing row stops the loop while entries already added remain.
    	csvDevices = csvDevices.replaceAll("'", "");
        try {
            SelectQuery selectQuery = new SelectQueryImpl(new Table("SNMPCREDENTIALMAP"));
            selectQuery.addSelectColumn(new Column("SNMPCREDENTIALMAP", "*"));
            selectQuery.addSelectColumn(new Column("MANAGEDOBJECT", "*"));
            selectQuery.addSelectColumn(new Column("TOPOOBJECT", "*"));
            selectQuery.addSelectColumn(new Column("SNMPCREDENTIALDETAILS", "*"));
            selectQuery.addSelectColumn(new Column("SNMPV3CREDENTIALDETAILS", "*"));
            selectQuery.addJoin(new Join("SNMPCREDENTIALMAP", "MANAGEDOBJECT", new String[]{"MOID"}, new String[]{"MOID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("MANAGEDOBJECT", "TOPOOBJECT", new String[]{"NAME"}, new String[]{"NAME"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("SNMPCREDENTIALMAP", "SNMPCREDENTIALDETAILS", new String[]{"CREDENTIALID"}, new String[]{"CREDENTIALID"}, Join.LEFT_JOIN));
            selectQuery.addJoin(new Join("SNMPCREDENTIALMAP", "SNMPV3CREDENTIALDETAILS", new String[]{"CREDENTIALID"}, new String[]{"CREDENTIALID"}, Join.LEFT_JOIN));
            // Matches on MANAGEDOBJECT.NAME with an IN list; names with no SNMP credential map row
            // simply return nothing.
            selectQuery.setCriteria(new Criteria(new Column("MANAGEDOBJECT", "NAME"),csvDevices.split(","), QueryConstants.IN));
            selectQuery.addSortColumn(new SortColumn("MANAGEDOBJECT", "NAME", true));
            DataObject dataObj = DataAccess.get(selectQuery);
            Iterator itr = dataObj.getRows("SNMPCREDENTIALMAP");
            while(itr.hasNext()){
                Row snmpCredentialMapRow = (Row) itr.next();
                Row managedObjectRow = dataObj.getRow("MANAGEDOBJECT", snmpCredentialMapRow);
                Row snmpCredetailsRow = dataObj.getRow("SNMPCREDENTIALDETAILS", snmpCredentialMapRow);
                Row snmpV3CredetailsRow = dataObj.getRow("SNMPV3CREDENTIALDETAILS", snmpCredentialMapRow);
                Row topoObjectRow = dataObj.getRow("TOPOOBJECT", managedObjectRow);
                String deviceName = (String) managedObjectRow.get("NAME");
                String ipAddress = (String) topoObjectRow.get("IPADDRESS");
                String displayName = (String) managedObjectRow.get("DISPLAYNAME");
                if(snmpCredetailsRow != null){
                    String snmpv2ReadCommunity = (String) snmpCredetailsRow.get("READCOMMUNITY");
                    Properties v2Props = new Properties();
                    v2Props.setProperty("deviceName", deviceName);
                    v2Props.setProperty("ipAddress", ipAddress);
                    v2Props.setProperty("displayName", displayName);
                    v2Props.setProperty("community", snmpv2ReadCommunity);
                    // PORT goes through toString and parseInt, so any column type whose text is a
                    // decimal integer works; RETRIES and TIMEOUT are cast and must already be
                    // Integer.
                    v2Props.put("port", Integer.parseInt(snmpCredetailsRow.get("PORT").toString()));
                    v2Props.put("retries", (Integer)snmpCredetailsRow.get("RETRIES"));
                    v2Props.put("timeout", (Integer)snmpCredetailsRow.get("TIMEOUT"));
                    snmpv2Map.put(deviceName, v2Props);
                }
                else if(snmpV3CredetailsRow != null){
                    Properties v3Props = new Properties();
                    v3Props.setProperty("deviceName", deviceName);
                    v3Props.setProperty("ipAddress", ipAddress);
                    v3Props.setProperty("displayName", displayName);
                    String userName = (String) snmpV3CredetailsRow.get("USERNAME");
                    // User name and context name are optional and added only when present, as are
                    // the auth and privacy values below.
                    if(userName != null)
                    v3Props.setProperty("userName", userName);
                    String contextName = (String) snmpV3CredetailsRow.get("CONTEXTNAME");
                    if(contextName != null)
                    v3Props.setProperty("contextName", contextName);
                    v3Props.put("port", (Integer) snmpV3CredetailsRow.get("PORT"));
                    String authProtocol = (String) snmpV3CredetailsRow.get("AUTHPROTOCOL");
                    String authPassword = (String) snmpV3CredetailsRow.get("AUTHPASSWORD");
                    String privProtocol = (String) snmpV3CredetailsRow.get("PRIVPROTOCOL");
                    String privPassword = (String) snmpV3CredetailsRow.get("PRIVPASSWORD");
                    // Despite its name this value is an Integer, and it is stored as an Integer
                    // under "securityLevel".
                    Integer securityLevelStr = (Integer) snmpV3CredetailsRow.get("SECURITYLEVEL");
                    if(authProtocol != null){
                        v3Props.setProperty("authProtocol", authProtocol);
                    }
                    if(authPassword != null){
                        v3Props.setProperty("authPassword", authPassword);
                    }
                    if(privProtocol != null){
                        v3Props.setProperty("privProtocol", privProtocol);
                    }
                    if(privPassword != null){
                        v3Props.setProperty("privPassword", privPassword);
                    }
                    if(securityLevelStr != null){
                        v3Props.put("securityLevel", securityLevelStr);
                    }
                    v3Props.put("timeout", (Integer)snmpV3CredetailsRow.get("TIMEOUT"));
                    v3Props.put("retries", (Integer)snmpV3CredetailsRow.get("RETRIES"));
                    snmpv3Map.put(deviceName, v3Props);
                }
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }
    //Method to populate the vCenter devices
    private void getVMWareMappings(String csvDevices){
    	// Turns the comma list into EQUAL criteria on ManagedObject NAME, each OR-ed onto the
    	// previous one, so "'a','b'" gives NAME = a OR NAME = b. Inner joins mean a device is
    	// found only with rows in VICredential, CredentialManager, VwVCENTERPROPS, TopoObject and
    	// Node; CredentialManager is never read and only narrows the match.
    	String[] devicelist = csvDevices.replaceAll("'", "").split(",");
        int len = devicelist.length;
        try{
        SelectQuery selQ = new SelectQueryImpl(new Table("VICredentialMap"));
        selQ.addSelectColumn(new Column("VICredentialMap","*"));
        selQ.addSelectColumn(new Column("VICredential","*"));
        selQ.addSelectColumn(new Column("CredentialManager","*"));
        selQ.addSelectColumn(new Column("ManagedObject","*"));
        selQ.addSelectColumn(new Column("Node","*"));
        selQ.addSelectColumn(new Column("VwVCENTERPROPS","*"));
        selQ.addSelectColumn(new Column("TopoObject","*"));

        selQ.addSortColumn(new SortColumn("ManagedObject", "NAME", true));

        selQ.addJoin(new Join("VICredentialMap","VICredential",new String[]{"CREDENTIALID"}, new String[]{"CRED_ID"}, Join.INNER_JOIN));
        selQ.addJoin(new Join("VICredentialMap","CredentialManager",new String[]{"CREDENTIALID"}, new String[]{"CREDENTIALID"}, Join.INNER_JOIN));
        selQ.addJoin(new Join("VICredentialMap","ManagedObject",new String[]{"MOID"}, new String[]{"MOID"}, Join.INNER_JOIN));
        selQ.addJoin(new Join("ManagedObject", "VwVCENTERPROPS",new String[]{"MOID"}, new String[]{"MOID"}, Join.INNER_JOIN));
        selQ.addJoin(new Join("ManagedObject", "TopoObject",new String[]{"NAME"}, new String[]{"NAME"}, Join.INNER_JOIN));
        selQ.addJoin(new Join("ManagedObject", "Node",new String[]{"NAME"}, new String[]{"NAME"}, Join.INNER_JOIN));

        Criteria selCrit = null;
        for(int i=0;i<len;i++) {
            String deviceName=devicelist[i];
            if (i == 0) {
                selCrit = new Criteria(new Column("ManagedObject", "NAME"), deviceName, QueryConstants.EQUAL);
            } else {
                Criteria orCrit = new Criteria(new Column("ManagedObject", "NAME"), deviceName, QueryConstants.EQUAL);
                selCrit = selCrit.or(orCrit);
            }
        }
        selQ.setCriteria(selCrit);
            try {
                DataObject dObj = DataAccess.get(selQ);
                // An empty result leaves vmMap unchanged. Query errors are printed by the inner
                // catch and any other exception by the outer one.
                if (dObj == null || dObj.isEmpty()) {
                    return;
                }
                Iterator credIterator = dObj.getRows("VICredentialMap");
                while (credIterator.hasNext()) {
                    Row VICM = (Row) credIterator.next();
                    Row MO = dObj.getRow("ManagedObject", VICM);
                    Row TOBJ = dObj.getRow("TopoObject", MO);
                    Row VCPROPS = dObj.getRow("VwVCENTERPROPS", MO);
                    Row VIC = dObj.getRow("VICredential", VICM);
                    Row NO = dObj.getRow("Node", MO);
                    String deviceName = (String) MO.get("NAME");
                    Properties vmProps = new Properties();
                    // The map key and "moName" are the managed object NAME, while "deviceName"
                    // holds the Node DNSNAME, so the two can differ.
                    vmProps.setProperty("moName", (String) MO.get("NAME"));
                    vmProps.setProperty("deviceName", (String) NO.get("DNSNAME"));
                    vmProps.setProperty("ipAddress", (String) TOBJ.get("IPADDRESS"));
                    vmProps.setProperty("displayName", (String) MO.get("DISPLAYNAME"));
                    // String.valueOf turns a null VCENTER_ID into the text "null" instead of
                    // throwing.
                    vmProps.setProperty("vcenterId", String.valueOf(VCPROPS.get("VCENTER_ID")));
                    vmProps.setProperty("userName", (String) VIC.get("USERNAME"));
                    vmProps.setProperty("password", (String) VIC.get("PASSWORD"));
                    vmProps.setProperty("protocol", (String) VIC.get("PROTOCOL"));
                    vmProps.put("port", (Integer) VIC.get("PORT"));
                    vmProps.put("timeout", (Integer) VIC.get("TIMEOUT"));
                    vmProps.put("retries", (Integer) VIC.get("RETRIES"));
                    // The VM_DISCOVERY flag is stored as a Boolean object, readable only through
                    // get().
                    vmProps.put("vmDiscovery",(Boolean) VIC.get("VM_DISCOVERY"));
                    vmMap.put(deviceName, vmProps);
                }
            } catch (DataAccessException dae) {
                dae.printStackTrace();
            }
            }
    	catch(Exception e) {
    		e.printStackTrace();
    	}
        
    }

    //Method to populate the Xenservers
    private void getXenMappings(String csvDevices){
    	// Follows the VMware loader's pattern, but a device must also map through XenEntityMOMap
    	// to a XenServerProps row whose XENSERVER_ID equals the ENTITY_ID.
    	String[] devicelist = csvDevices.replaceAll("'", "").split(",");
        int len = devicelist.length;
        try{

        SelectQuery selQ = new SelectQueryImpl(new Table("VICredentialMap"));
        selQ.addSelectColumn(new Column("VICredentialMap","*"));
        selQ.addSelectColumn(new Column("VICredential","*"));
        selQ.addSelectColumn(new Column("CredentialManager","*"));
        selQ.addSelectColumn(new Column("ManagedObject","*"));
        selQ.addSelectColumn(new Column("Node","*"));
        selQ.addSelectColumn(new Column("XenServerProps","*"));
        selQ.addSelectColumn(new Column("XenEntityMOMap","*"));
        selQ.addSelectColumn(new Column("TopoObject","*"));

        selQ.addSortColumn(new SortColumn("ManagedObject", "NAME", true));
        selQ.addJoin(new Join("VICredentialMap","VICredential",new String[]{"CREDENTIALID"}, new String[]{"CRED_ID"}, Join.INNER_JOIN));
        selQ.addJoin(new Join("VICredentialMap","CredentialManager",new String[]{"CREDENTIALID"}, new String[]{"CREDENTIALID"}, Join.INNER_JOIN));
        selQ.addJoin(new Join("VICredentialMap","ManagedObject",new String[]{"MOID"}, new String[]{"MOID"}, Join.INNER_JOIN));
        selQ.addJoin(new Join("ManagedObject","XenEntityMOMap",new String[]{"MOID"}, new String[]{"MOID"}, Join.INNER_JOIN));
        selQ.addJoin(new Join("XenEntityMOMap","XenServerProps",new String[]{"ENTITY_ID"}, new String[]{"XENSERVER_ID"}, Join.INNER_JOIN));
        selQ.addJoin(new Join("ManagedObject", "TopoObject",new String[]{"NAME"}, new String[]{"NAME"}, Join.INNER_JOIN));
        selQ.addJoin(new Join("ManagedObject", "Node",new String[]{"NAME"}, new String[]{"NAME"}, Join.INNER_JOIN));

        Criteria selCrit = null;
        for(int i=0;i<len;i++) {
            String deviceName=devicelist[i];
            if (i == 0) {
                selCrit = new Criteria(new Column("ManagedObject", "NAME"), deviceName, QueryConstants.EQUAL);
            } else {
                Criteria orCrit = new Criteria(new Column("ManagedObject", "NAME"), deviceName, QueryConstants.EQUAL);
                selCrit = selCrit.or(orCrit);
            }
        }
        selQ.setCriteria(selCrit);
        try {
            DataObject dObj = DataAccess.get(selQ);
            if (dObj == null || dObj.isEmpty()) {
                return;
            }
            Iterator credIterator = dObj.getRows("VICredentialMap");
            while (credIterator.hasNext()) {
                Row VICM = (Row) credIterator.next();
                Row MO = dObj.getRow("ManagedObject", VICM);
                Row TOBJ = dObj.getRow("TopoObject", MO);
                Row XMOMAP = dObj.getRow("XenEntityMOMap", MO);
                // XenServerProps is reached from the mapping row, not from ManagedObject, matching
                // the ENTITY_ID to XENSERVER_ID join.
                Row XENPROPS = dObj.getRow("XenServerProps", XMOMAP);
                Row VIC = dObj.getRow("VICredential", VICM);
                Row NO = dObj.getRow("Node", MO);
                String deviceName = (String) MO.get("NAME");
                Properties xenProps = new Properties();
                xenProps.setProperty("deviceName", (String) NO.get("DNSNAME"));
                xenProps.setProperty("moName", (String) MO.get("NAME"));
                xenProps.setProperty("ipAddress", (String) TOBJ.get("IPADDRESS"));
                xenProps.setProperty("displayName", (String) MO.get("DISPLAYNAME"));
                // The Xen server id is stored as text through String.valueOf, so a null id becomes
                // "null".
                xenProps.setProperty("xenServerId", String.valueOf(XENPROPS.get("XENSERVER_ID")));
                xenProps.setProperty("userName", (String) VIC.get("USERNAME"));
                xenProps.setProperty("password", (String) VIC.get("PASSWORD"));
                xenProps.setProperty("protocol", (String) VIC.get("PROTOCOL"));
                xenProps.put("port", (Integer) VIC.get("PORT"));
                xenProps.put("timeout", (Integer) VIC.get("TIMEOUT"));
                xenProps.put("retries", (Integer) VIC.get("RETRIES"));
                xenProps.put("vmDiscovery",(Boolean) VIC.get("VM_DISCOVERY"));
                xenMap.put(deviceName, xenProps);
            }
        } catch (DataAccessException dae) {
            dae.printStackTrace();
        }
        }catch(Exception e) {
            e.printStackTrace();
        }

    }

    //Method to populate the UCS devices
    private void getUcsMappings(String csvDevices){
        // Follows the same OR-chain pattern for UCS. Credentials are joined by CRED_ID, and a
        // matching UCSDevice row is required; as in the other loaders, CredentialManager is joined
        // but never read.
        String[] devicelist = csvDevices.replaceAll("'", "").split(",");
        int len = devicelist.length;
        try{

            SelectQuery selQ = new SelectQueryImpl(new Table("UCSCredentialMap"));
            selQ.addSelectColumn(new Column("UCSCredentialMap","*"));
            selQ.addSelectColumn(new Column("UCSCredential","*"));
            selQ.addSelectColumn(new Column("CredentialManager","*"));
            selQ.addSelectColumn(new Column("ManagedObject","*"));
            selQ.addSelectColumn(new Column("Node","*"));
            selQ.addSelectColumn(new Column("UCSDevice","*"));
            selQ.addSelectColumn(new Column("TopoObject","*"));

            selQ.addSortColumn(new SortColumn("ManagedObject", "NAME", true));

            selQ.addJoin(new Join("UCSCredentialMap","UCSCredential",new String[]{"CRED_ID"}, new String[]{"CRED_ID"}, Join.INNER_JOIN));
            selQ.addJoin(new Join("UCSCredentialMap","CredentialManager",new String[]{"CRED_ID"}, new String[]{"CREDENTIALID"}, Join.INNER_JOIN));
            selQ.addJoin(new Join("UCSCredentialMap","ManagedObject",new String[]{"MOID"}, new String[]{"MOID"}, Join.INNER_JOIN));
            selQ.addJoin(new Join("ManagedObject", "UCSDevice",new String[]{"MOID"}, new String[]{"MOID"}, Join.INNER_JOIN));
            selQ.addJoin(new Join("ManagedObject", "TopoObject",new String[]{"NAME"}, new String[]{"NAME"}, Join.INNER_JOIN));
            selQ.addJoin(new Join("ManagedObject", "Node",new String[]{"NAME"}, new String[]{"NAME"}, Join.INNER_JOIN));

            Criteria selCrit = null;
            for(int i=0;i<len;i++) {
                String deviceName=devicelist[i];
                if (i == 0) {
                    selCrit = new Criteria(new Column("ManagedObject", "NAME"), deviceName, QueryConstants.EQUAL);
                } else {
                    Criteria orCrit = new Criteria(new Column("ManagedObject", "NAME"), deviceName, QueryConstants.EQUAL);
                    selCrit = selCrit.or(orCrit);
                }
            }
            selQ.setCriteria(selCrit);
            try {
                DataObject dObj = DataAccess.get(selQ);
                if (dObj == null || dObj.isEmpty()) {
                    return;
                }
                Iterator credIterator = dObj.getRows("UCSCredentialMap");
                while (credIterator.hasNext()) {
                    Row UCSMAP = (Row) credIterator.next();
                    Row MO = dObj.getRow("ManagedObject", UCSMAP);
                    Row TOBJ = dObj.getRow("TopoObject", MO);
                    Row UCSCRED = dObj.getRow("UCSCredential", UCSMAP);
                    Row NO = dObj.getRow("Node", MO);
                    String deviceName = (String) MO.get("NAME");
                    Properties ucsProps = new Properties();
                    // "moName" and the map key are the managed object NAME, while "deviceName" is
                    // the Node DNSNAME.
                    ucsProps.setProperty("moName", deviceName);
                    ucsProps.setProperty("deviceName", (String) NO.get("DNSNAME"));
                    ucsProps.setProperty("ipAddress", (String) TOBJ.get("IPADDRESS"));
                    ucsProps.setProperty("displayName", (String) MO.get("DISPLAYNAME"));
                    ucsProps.setProperty("userName", (String) UCSCRED.get("USERNAME"));
                    ucsProps.setProperty("password", (String) UCSCRED.get("PASSWORD"));
                    ucsProps.setProperty("protocol", (String) UCSCRED.get("PROTOCOL"));
                    ucsProps.put("port", (Integer) UCSCRED.get("PORT"));
                    ucsProps.put("timeout", (Integer) UCSCRED.get("TIMEOUT"));
                    ucsProps.put("retries", (Integer) UCSCRED.get("RETRIES"));
                    ucsMap.put(deviceName, ucsProps);
                }
            } catch (DataAccessException dae) {
                dae.printStackTrace();
            }
        }catch(Exception e) {
            e.printStackTrace();
        }

    }
    
    
    /**
     * Method to populate the Nutanix devices
     * @param csvDevices
     */
    
    private void getNutanixMappings(String csvDevices){ // No I18N
        // Nutanix entries have no TopoObject join, so they carry no "ipAddress" and no retries
        // value. Their "type" comes from NXPARENTPROPS, reached through the NXCLUSTERTOMOMAP
        // cluster row.
        String[] devicelist = csvDevices.replaceAll("'", "").split(",");
        int len = devicelist.length;
        try
        {
        SelectQuery selQ = new SelectQueryImpl(new Table("NXCREDENTIALMAP")); // No I18N
        selQ.addSelectColumn(new Column("NXCREDENTIALMAP","*")); // No I18N
        selQ.addSelectColumn(new Column("NXCREDENTIALS","*")); // No I18N
        selQ.addSelectColumn(new Column("CredentialManager","*")); // No I18N
        selQ.addSelectColumn(new Column("ManagedObject","*")); // No I18N
        selQ.addSelectColumn(new Column("Node","*")); // No I18N
        selQ.addSelectColumn(new Column("NXCLUSTERTOMOMAP","*")); // No I18N
        selQ.addSelectColumn(new Column("NXPARENTPROPS","*")); // No I18N

        selQ.addSortColumn(new SortColumn("ManagedObject", "NAME", true)); // No I18N

        selQ.addJoin(new Join("NXCREDENTIALMAP","NXCREDENTIALS",new String[]{"CRED_ID"}, new String[]{"CRED_ID"}, Join.INNER_JOIN)); // No I18N
        selQ.addJoin(new Join("NXCREDENTIALMAP","CredentialManager",new String[]{"CRED_ID"}, new String[]{"CREDENTIALID"}, Join.INNER_JOIN)); // No I18N
        selQ.addJoin(new Join("NXCREDENTIALMAP","ManagedObject",new String[]{"MOID"}, new String[]{"MOID"}, Join.INNER_JOIN)); // No I18N
        selQ.addJoin(new Join("ManagedObject", "Node",new String[]{"NAME"}, new String[]{"NAME"}, Join.INNER_JOIN)); // No I18N
        selQ.addJoin(new Join("ManagedObject", "NXCLUSTERTOMOMAP",new String[]{"MOID"}, new String[]{"MOID"}, Join.INNER_JOIN)); // No I18N
        // Links the cluster mapping's CLUSTER_ID to NXPARENTPROPS ID; a device without a cluster
        // mapping is not returned.
        selQ.addJoin(new Join("NXCLUSTERTOMOMAP", "NXPARENTPROPS",new String[]{"CLUSTER_ID"}, new String[]{"ID"}, Join.INNER_JOIN)); // No I18N

        Criteria selCrit = null;
        for(int i=0;i<len;i++)
        {
            String deviceName = devicelist[i];
            if (i == 0) 
            {
                selCrit = new Criteria(new Column("ManagedObject", "NAME"), deviceName, QueryConstants.EQUAL); // No I18N
            } 
            else 
            {
                Criteria orCrit = new Criteria(new Column("ManagedObject", "NAME"), deviceName, QueryConstants.EQUAL); // No I18N
                selCrit = selCrit.or(orCrit);
            }
        }
        selQ.setCriteria(selCrit);
        try 
        {
            DataObject dObj = DataAccess.get(selQ);
            
            if (dObj == null || dObj.isEmpty())
            {
                return;
            }
            
            Iterator credIterator = dObj.getRows("NXCREDENTIALMAP"); // No I18N
            while (credIterator.hasNext()) 
            {
                Row nxCredMapRow = (Row) credIterator.next();
                Row moRow = dObj.getRow("ManagedObject", nxCredMapRow); // No I18N
                Row nxCredRow = dObj.getRow("NXCREDENTIALS", nxCredMapRow); // No I18N
                Row nxClMapRow = dObj.getRow("NXCLUSTERTOMOMAP", moRow); // No I18N
                Row nxRow = dObj.getRow("NXPARENTPROPS", nxClMapRow); // No I18N
                Row nodeRow = dObj.getRow("Node", moRow); // No I18N
                
                String deviceName = (String) moRow.get("NAME"); // No I18N
                
                Properties nxProps = new Properties();
                nxProps.setProperty("deviceName", (String) nodeRow.get("DNSNAME")); // No I18N
                nxProps.setProperty("moName", deviceName); // No I18N
                nxProps.setProperty("displayName", (String) moRow.get("DISPLAYNAME")); // No I18N
                nxProps.setProperty("userName", (String) nxCredRow.get("USERNAME")); // No I18N
                nxProps.setProperty("password", (String) nxCredRow.get("PASSWORD")); // No I18N
                nxProps.setProperty("protocol", (String) nxCredRow.get("PROTOCOL")); // No I18N
                // "type" holds the parent entity type from NXPARENTPROPS rather than the managed
                // object's type.
                nxProps.setProperty("type", (String) nxRow.get("ENTITY_TYPE")); // No I18N
                nxProps.put("port", (Integer) nxCredRow.get("PORT")); // No I18N
                nxProps.put("timeout", (Integer) nxCredRow.get("TIMEOUT")); // No I18N
                
                nutanixMap.put(deviceName, nxProps);
            }
        } 
        catch (DataAccessException de) 
        {
            de.printStackTrace();
        }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Method to populate the REST API devices
     * @param csvDevices
     */
    private void getRestAPIMappings(String csvDevices)
    {
        // Builds the same OR chain of device names, AND-ed with a model filter. Key authentication
        // and user authentication tables are left-joined, so a credential with only one of them is
        // still found. The credential fields come from RESTAPIUtil rather than being read column
        // by column.
        String[] devicelist = csvDevices.replaceAll("'", "").split(",");
        int len = devicelist.length;
        try
        {
            
            
        SelectQuery selQ = new SelectQueryImpl(new Table("RESTAPICREDENTIALMAP")); // No I18N
        selQ.addSelectColumn(new Column("RESTAPICREDENTIALMAP","*")); // No I18N
        selQ.addSelectColumn(new Column("RESTAPICREDENTIAL","*")); // No I18N
        selQ.addSelectColumn(new Column("RESTAPIUSERAUTH","*")); // No I18N
        selQ.addSelectColumn(new Column("RESTAPIKEYAUTH","*")); // No I18N
        selQ.addSelectColumn(new Column("CredentialManager","*")); // No I18N
        selQ.addSelectColumn(new Column("ManagedObject","*")); // No I18N
        selQ.addSelectColumn(new Column("Node","*")); // No I18N
        selQ.addSelectColumn(new Column("TopoObject","*")); // No I18N
        
        selQ.addSortColumn(new SortColumn("ManagedObject", "NAME", true)); // No I18N
        
        selQ.addJoin(new Join("RESTAPICREDENTIALMAP","RESTAPICREDENTIAL",new String[]{"CREDENTIALID"}, new String[]{"CREDENTIALID"}, Join.INNER_JOIN)); // No I18N
        selQ.addJoin(new Join("RESTAPICREDENTIALMAP","CredentialManager",new String[]{"CREDENTIALID"}, new String[]{"CREDENTIALID"}, Join.INNER_JOIN)); // No I18N
        // Left joins here keep credentials that use only key authentication or only user
        // authentication.
        selQ.addJoin(new Join("RESTAPICREDENTIAL","RESTAPIKEYAUTH",new String[]{"CREDENTIALID"}, new String[]{"CREDENTIALID"}, Join.LEFT_JOIN)); // No I18N
        selQ.addJoin(new Join("RESTAPICREDENTIAL","RESTAPIUSERAUTH",new String[]{"CREDENTIALID"}, new String[]{"CREDENTIALID"}, Join.LEFT_JOIN)); // No I18N
        selQ.addJoin(new Join("RESTAPICREDENTIALMAP","ManagedObject",new String[]{"MOID"}, new String[]{"MOID"}, Join.INNER_JOIN)); // No I18N
        selQ.addJoin(new Join("ManagedObject", "TopoObject",new String[]{"NAME"}, new String[]{"NAME"}, Join.INNER_JOIN)); // No I18N
        selQ.addJoin(new Join("ManagedObject", "Node",new String[]{"NAME"}, new String[]{"NAME"}, Join.INNER_JOIN)); // No I18N
		
		Criteria selCrit = null;
		for(int i=0;i<len;i++)
		{
			String deviceName = devicelist[i];
			if (i == 0)
			{
				selCrit = new Criteria(new Column("ManagedObject", "NAME"), deviceName, QueryConstants.EQUAL); // No I18N
			}
			else
			{
				Criteria orCrit = new Criteria(new Column("ManagedObject", "NAME"), deviceName, QueryConstants.EQUAL); // No I18N
				selCrit = selCrit.or(orCrit);
			}
		}
        
        // Only ACI and IPMI models pass this AND-ed filter, so other REST API credentials produce
        // no row.
        String models[] = {"ACI","IPMI"};
        Criteria modelCrit = new Criteria(new Column("RESTAPICREDENTIAL", "MODEL"), models, QueryConstants.IN);
        selCrit = selCrit.and(modelCrit);
        
		selQ.setCriteria(selCrit);
        try 
        {
            DataObject dObj = DataAccess.get(selQ);
            
            if (dObj == null || dObj.isEmpty())
            {
                return;
            }
            
            Iterator credIterator = dObj.getRows("RESTAPICREDENTIALMAP"); // No I18N
            while (credIterator.hasNext()) 
            {
                Row credMapRow = (Row) credIterator.next();
                Row moRow = dObj.getRow("ManagedObject", credMapRow); // No I18N
                Row topoRow = dObj.getRow("TopoObject", moRow); // No I18N
                Row nodeRow = dObj.getRow("Node", moRow); // No I18N
                // The CredentialManager row supplies the credential's display name under
                // "credName".
                Row credRow = dObj.getRow("CredentialManager", credMapRow); // No I18N
                
                String deviceName = (String) moRow.get("NAME"); // No I18N
                
                Properties restAPIProps = new Properties();
                restAPIProps.setProperty("moName", deviceName); // No I18N
                restAPIProps.setProperty("deviceName", (String) nodeRow.get("DNSNAME")); // No I18N
                restAPIProps.setProperty("ipAddress", (String) topoRow.get("IPADDRESS")); // No I18N
                restAPIProps.setProperty("displayName", (String) moRow.get("DISPLAYNAME")); // No I18N
                restAPIProps.setProperty("credName", (String) credRow.get("CREDENTIALNAME"));
                
                List<String> restAPICredTables = new ArrayList<>();
                restAPICredTables.add("RESTAPICREDENTIAL");
                restAPICredTables.add("RESTAPIUSERAUTH");
                restAPICredTables.add("RESTAPIKEYAUTH");
                restAPICredTables.add("CredentialManager");
                // Collects the four credential tables for this map row into a separate DataObject
                // for RESTAPIUtil to turn into a map of credential fields.
                DataObject restAPICredDO = dObj.getDataObject(restAPICredTables, credMapRow);
                Map restAPICredMap = RESTAPIUtil.getInstance().getRESTAPICredentialDetails(restAPICredDO);
                
                // putAll runs before "type" is set, so the managed object's TYPE replaces any
                // "type" key in the credential details.
                restAPIProps.putAll(restAPICredMap);
                
                restAPIProps.setProperty("type", (String) moRow.get("TYPE")); // No I18N
                restAPIMap.put(deviceName, restAPIProps);
            }
        } 
        catch (DataAccessException dae) 
        {
            dae.printStackTrace();
        }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
    
    /**
     * Returns whether the last test() run finished without being force stopped.
     */
    public boolean isCompleted() {
		// Returns false before the first test() call, since that is the field's initial value.
		return completed;
	}
}
