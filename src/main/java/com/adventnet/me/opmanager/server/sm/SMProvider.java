/*
 * Polls self-monitoring metrics for the local host and its own server: system CPU and memory, JVM
 * CPU and memory, database process usage, disk space, thread and DB connection counts, transaction
 * log fill, and event and trap counters. collectData sends each PolledData by name to a per-metric
 * method, and every method writes into one shared CollectedInfo. Process-based monitors are
 * deferred into a list and resolved by a single process query. Host name, database kind,
 * executable paths and optional shell commands are resolved once in the constructor and reused by
 * every poll.
 */
package com.adventnet.me.opmanager.server.sm;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.me.opmanager.server.SystemPerformanceDetails;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.audit.DataCollectionAudit;
import com.adventnet.me.opmanager.server.process.ProcessMonitorUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.server.util.OpmCommonUtil;
import com.adventnet.me.opmanager.server.util.SystemInfoUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.me.opmanager.wmi.WMIDataFetcherInterface;
import com.adventnet.me.opmanager.wmi.WMIDataFetcherUtil;
import com.adventnet.nms.poll.CollectedInfo;
import com.adventnet.nms.poll.MultiplePolledData;
import com.adventnet.nms.poll.PollMgr;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.poll.ProtocolProvider;
import com.adventnet.nms.poll.StoreData;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.start.opm.StartupHandlerUtil;
import com.sun.management.OperatingSystemMXBean;

import java.io.File;
import java.io.FileInputStream;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

public class SMProvider implements ProtocolProvider{
	
	private WMIDataFetcherInterface df;
	private boolean isWindows;
	/**
	 * Chooses between the PostgreSQL-only monitors (process, connection count, folder size) and
	 * the MSSQL monitors in collectData.
	 */
	private boolean isPgsqlDB;
	/**
	 * Either the local IP address or the local host name, chosen in the constructor; sent as
	 * hostName in process polling requests.
	 */
	private String hostName;
	/**
	 * Executable path used to match the postgres process; resolved only when the database is
	 * PostgreSQL, otherwise left null.
	 */
	private String pgsqlPath;
	private String javaPath;
	private SelfMonitoringUtil smUtil;
	private DataCollectionAudit audit;
	private OperatingSystemMXBean osBean;
	private NumberFormat nft;
	private SystemPerformanceDetails spd;
	/**
	 * Optional commands loaded from sysPerfPollCmds.properties; when a command is absent, the
	 * matching metric falls back to the OS MXBean.
	 */
	private Properties sysPerfPollCmds;
	private SystemInfoUtil infoUtil;
    /**
     * MSSQL query for the transaction log file; SIZE and MAX_SIZE are in 8 KB pages, so dividing
     * by 128 gives MB, e.g. 12800 pages becomes 100.00.
     */
    private String txnLogsQuery = null;
	
	/**
	 * Everything is set up inside one try, so an exception part way through leaves later fields at
	 * their defaults, e.g. isPgsqlDB false and javaPath null.
	 */
	public SMProvider(){
		try {
			smUtil = SelfMonitoringUtil.getInstance();
			spd = SystemPerformanceDetails.getInstance();
			SMEventNotifier.getInstance();
			this.df= WMIDataFetcherUtil.getWMIDataFetcherInterface();
			this.audit = DataCollectionAudit.getInstance();
			this.osBean = ManagementFactory.getPlatformMXBean(OperatingSystemMXBean.class);
			this.isWindows = OpManagerUtil.getInstance().isWinServer();
			String devMoName = InetAddress.getLocalHost().getCanonicalHostName();
	    	// A canonical name ending in '.' loses that dot, so the name matches the form used for
	    	// the poll string lookup.
	    	devMoName = devMoName.endsWith(".") ? devMoName.substring(0, devMoName.length()-1) : devMoName;
			String pingUsingIpAddress= APIUtil.getInstance().getPollString(devMoName);
			// A poll string of "true" in any case selects the IP address; null or any other value
			// selects the host name.
			if(pingUsingIpAddress != null && pingUsingIpAddress.equalsIgnoreCase("true")){
				this.hostName = smUtil.getLocalHostAddress();
			}else{
				this.hostName = smUtil.getLocalHostName();
			}
			isPgsqlDB = OpmCommonUtil.getInstance().isPgsqlDB();
			if(isPgsqlDB){
				this.pgsqlPath = smUtil.getPgsqlPath();
			}
			javaPath = smUtil.getJavaPath();
			nft = NumberFormat.getInstance();
			nft.setMaximumFractionDigits(2);
			nft.setGroupingUsed(false);
			sysPerfPollCmds= new Properties();
			File cmdFile = new File(FileConstants.CONF_DIR+"sysPerfPollCmds.properties");
			// Without the file the Properties stays empty and load is never called.
			if(cmdFile.exists()){
				sysPerfPollCmds.load(new FileInputStream(cmdFile));
			}
			infoUtil= SystemInfoUtil.getInstance();
            txnLogsQuery="SELECT  NAME, PHYSICAL_NAME, "
                                          + " CONVERT(DECIMAL(12,2),ROUND(MAX_SIZE/128.000,2)) AS [MAX_FILE_SIZE_MB],"
                                          + " CONVERT(DECIMAL(12,2),ROUND(SIZE/128.000,2)) AS [CURRENT_FILE_SIZE_MB],"
                                          + " CONVERT(DECIMAL(12,2), ROUND(FILEPROPERTY(NAME,'SPACEUSED')/128.000,2)) AS [SPACE_USED_MB] "
                                          + " FROM SYS.DATABASE_FILES "
                                          + "WHERE TYPE =1 AND STATE=0 AND MAX_SIZE > 0";
		} catch (Exception ex) {
			OpManagerLogger.DAIO_ERR.logException(ex, 3);
		}
	}

	@Override
	public void collectData(Vector pdatas) {
		try{
			CollectedInfo colInfo = new CollectedInfo();
			List<PolledData> pdList = new ArrayList<>();
			Enumeration<PolledData> enu = pdatas.elements();
			while(enu.hasMoreElements()){
				// Each monitor has its own try, so one failing metric is logged and the rest of
				// the batch is still polled.
				try {
					PolledData pd = enu.nextElement();
					// Agent and time are reset for every element, so the stored info carries those
					// of the last element processed.
					colInfo.setAgent(pd.getAgent());
					colInfo.setTime(System.currentTimeMillis());
					String name = pd.getName();
					if(name.equals("SystemCpuUtilization")){
						pollSystemCpu(pd, colInfo);
					}else if(name.equals("SystemMemoryUtilization")){
						pollSystemMemory(pd, colInfo);
					}else if(name.equals("PgsqlCpuUtilization")){
						// Process monitors are only queued here; they are polled together after
						// the loop so one process lookup serves them all.
						if(isPgsqlDB){
							pdList.add(pd);
						}
					}else if(name.equals("PgsqlMemoryUtilization")){
						if(isPgsqlDB){
							pdList.add(pd);
						}
					}else if(name.equals("JavaCpuUtilization")){
						this.pollJavaCpu(pd, colInfo);
					}else if(name.equals("JavaMemoryUtilization")){
						pdList.add(pd);
					}else if(name.equals("FreeJavaHeapSpace")){
						getFreeJavaHeapSpace(pd, colInfo);
					}else if(name.equals("DiskSpaceMonitor")){
						pollDiskSpace(pd,colInfo);
                    }else if(name.equals("DBConnectionCount") && isPgsqlDB ) {
                        getDBConnectionCount(pd, colInfo);
					}else if(name.equals("ThreadCount")){
						getThreadCount(pd, colInfo);
                    }else if("BCPLogFull".equals(name)){
                        getTransactionLogsSize(pd, colInfo);
					}else if(name.equals("EventLogReceived")){
						getEventLogReceived(pd,colInfo);
					}else if(name.equals("TrapReceived")){
						getTrapReceived(pd,colInfo);
					}else if(name.equals("MssqlCpuUtilization")&& !isPgsqlDB){
						getMssqlCpuUtilization(pd,colInfo);
					}else if(name.equals("MssqlMemoryUtilization")&& !isPgsqlDB){
						getMssqlMemoryUtilization(pd,colInfo);
					}
				} catch (Exception ex) {
					OpManagerLogger.DAIO_ERR.logException(ex, 3);
				}
			}
			if(!pdList.isEmpty()){
				pollMultiplePolledData(pdList, colInfo);
			}
			// The storing path depends on PollMgr.isSMPoll: the StoreData constructor in one case,
			// and setColinfo followed by storeData in the other.
			if(!PollMgr.isSMPoll){
				new StoreData(colInfo);
			}else{
				StoreData storeSMData = new StoreData();
				storeSMData.setColinfo(colInfo);
				storeSMData.storeData();  
			}
		}catch(Exception ex){
			OpManagerLogger.DAIO_ERR.logException(ex, 3);
		}
	}
	
	
	/**
	 * Sums numbackends over every database in pg_stat_database, giving the server-wide backend
	 * count; the result set is closed in finally with no statement passed.
	 */
	private void getDBConnectionCount(PolledData pd, CollectedInfo colInfo) {
        ResultSet rs = null;
        try{
            String qry = "select sum(numbackends) from pg_stat_database";
            rs = NmsUtil.relapi.query(qry);
            if(rs.next()){
                Integer connCount = rs.getInt(1);
                colInfo.setValue(pd, connCount.longValue(), "DBCONNECTION_COUNT");
            }
        }catch(Exception ex){
            OpManagerLogger.DAIO_ERR.logException(ex, 3);
        }finally {
            OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs, null);
        }
    }

    private void getThreadCount(PolledData pd, CollectedInfo colInfo) {
		// Counts the live threads of this JVM as the number of keys in the stack trace map.
		Integer threadCount = Thread.getAllStackTraces().keySet().size();
        colInfo.setValue(pd, threadCount.longValue(), "THREAD_COUNT");
	}

    /**
     * Stores the log file's used space as a whole percentage of its current size; it returns at
     * once on PostgreSQL.
     */
    private void getTransactionLogsSize(PolledData pd, CollectedInfo colInfo) {
        StartupHandlerUtil startupHandlerUtil=StartupHandlerUtil.getInstance();
        if(startupHandlerUtil.isPgsql()){
            return;
        }
        int txnLogsPercentage = -1;
        Properties txnLogsValProps = new Properties();
        // Connection, statement and result set are all closed by try-with-resources; only the
        // first matching log file is read.
        try (Connection con = RelationalAPI.getInstance().getConnection();
                Statement stmt = con.createStatement();
                ResultSet rs = stmt.executeQuery(txnLogsQuery);){
            if (rs.next()) {
                txnLogsValProps.setProperty("NAME", rs.getString("NAME" ));
                txnLogsValProps.setProperty("PHYSICAL_NAME", rs.getString("PHYSICAL_NAME" ));
                // getInt truncates the two-decimal MB values, e.g. 45.75 becomes 45.
                txnLogsValProps.put("MAX_FILE_SIZE_MB", rs.getInt("MAX_FILE_SIZE_MB"));
                txnLogsValProps.put("CURRENT_FILE_SIZE_MB", rs.getInt("CURRENT_FILE_SIZE_MB"));
                txnLogsValProps.put("SPACE_USED_MB", rs.getInt("SPACE_USED_MB"));
            }
            // No matching log file leaves the percentage at -1
            if (txnLogsValProps.containsKey("CURRENT_FILE_SIZE_MB")) {
                int spaceUsedInMB = (int) txnLogsValProps.get("SPACE_USED_MB");
                int currentSizeInMB = (int) txnLogsValProps.get("CURRENT_FILE_SIZE_MB");
                // Integer percentage, e.g. 45 MB used of 60 MB gives 4500 / 60 = 75.
                txnLogsPercentage = spaceUsedInMB * 100 / currentSizeInMB;
            }
            OpManagerLogger.DAIO_ERR.log("txnLogsValProps : "+txnLogsValProps , 3);
            OpManagerLogger.DAIO_ERR.log("txnLogsPercentage : "+txnLogsPercentage , 3);
            if (txnLogsPercentage != -1) {
                colInfo.setValue(pd, txnLogsPercentage, "TRANSACTION_LOG_SIZE");
            }
        } catch (SQLException e) {
            OpManagerLogger.DAIO_ERR.logException(e, 3);
        }
    }

    /**
     * Wraps the monitor in a MultiplePolledData so several values share its id and graph, with
     * only FREE_SPACE tied to the critical threshold.
     */
    private void pollDiskSpace(PolledData pd, CollectedInfo colInfo) {
			MultiplePolledData mpd = new MultiplePolledData();
			mpd.setId(pd.getId());
			mpd.setGraphID(pd.getGraphID());
			mpd.setProperties(pd.getProperties());
			mpd.setThresholdNames("FREE_SPACE", new Vector<String>(){{
					add("DiskSpaceMonitor_Critical");}} );
			// "." is the working directory, so the sizes are those of the partition holding it;
			// bytes become MB by integer division, e.g. 500 GiB gives 512000.
			File f = new File(".");
			long totalSizeInMB = f.getTotalSpace() / (1024 * 1024);
			long freeSpaceInMB = f.getFreeSpace() / (1024 * 1024);
			colInfo.setValue(mpd, totalSizeInMB, "TOTAL_SPACE");
			colInfo.setValue(mpd, freeSpaceInMB, "FREE_SPACE");
			spd.updateCache(pd.getName(),freeSpaceInMB, colInfo.getTime());
			if(isPgsqlDB){
				try {
					// Folder size is computed only on PostgreSQL, by walking the whole root
					// directory tree.
					long opmFolderSize = getDirSize(new File(PureUtils.rootDir)) / (1024 * 1024);
					colInfo.setValue(mpd, opmFolderSize, "FOLDER_SIZE");
				} catch (Exception e) {
					OpManagerLogger.DAIO_ERR.logException(e, 3);
				} 
			}
	}
	
	  /**
	   * Recursive sum: a directory contributes the sizes of all its children and a file its
	   * length; an exception inside a subtree ends that subtree early with the sum gathered so
	   * far.
	   */
	  private long getDirSize(File file) { 
	      long size = 0;
	      try {
	        if (file.isDirectory()) {
	            for (File f : file.listFiles()) {
	                size += getDirSize(f);
	            } 
	        } else {
	            size += file.length(); 
	        }
	      }catch(IllegalArgumentException ex){
	    	  //do nothing
	      }catch(Exception ex){
	    	  ex.printStackTrace();
	      }
	
	      return size; 
	  }

	private void getFreeJavaHeapSpace(PolledData pd, CollectedInfo colInfo) {
	}

	private void pollJavaCpu(PolledData pd,CollectedInfo colInfo) {
		try {
			// getProcessCpuLoad gives a fraction from 0 to 1, or a negative value when the load is
			// unavailable.
			Double val = osBean.getProcessCpuLoad();
			if(val < 0.0){
				this.audit.logFailure(pd,"Java cpu obtained is less than Zero "+val);
			}else{
				// Scaled to a percentage, e.g. 0.237 gives 24.
				Long javaCpu = Math.round(val * 100);
				// A rounded 0 is stored as 1, while the cache gets the unadjusted value.
				colInfo.setValue(pd, javaCpu == 0 ? 1 : javaCpu, "JAVA_CPU");
				spd.updateCache(pd.getName(),javaCpu, colInfo.getTime());
			}
		} catch (Exception ex) {
			OpManagerLogger.DAIO_ERR.logException(ex, 3);
		}
	}

	/**
	 * Builds one request listing every process to look up, calls ProcessMonitorUtil once, then
	 * reads the results back from the same property maps placed in processList.
	 */
	private void pollMultiplePolledData(List<PolledData> pdList, CollectedInfo colInfo) throws Exception {
		Map reqProps = new HashMap();
		List<Map> processList = new ArrayList<Map>();
		reqProps.put("hostName", hostName);
		// Physical memory is passed in KB, e.g. 16 GiB gives 16777216.
		reqProps.put("ramSize", Long.valueOf(osBean.getTotalPhysicalMemorySize() / 1024l).intValue());
		reqProps.put("processorCount", smUtil.getProcessorCount());
		reqProps.put("processList", processList);
		StringBuilder criteria = new StringBuilder();
		boolean isAdded = false;
		Map map = new HashMap();
		for(PolledData pd : pdList){
			// isAdded keeps a single PGSQL entry even when both the CPU and memory monitors are
			// present, since both read the same process.
			if(!isAdded && (pd.getName().equals("PgsqlCpuUtilization") || pd.getName().equals("PgsqlMemoryUtilization"))){
				if(criteria.length() > 0){
					criteria.append(" or ");
				}
				Map pollingProps = getPgsqlPollingprops();
				pollingProps.put("pdName", pd.getName());
				String processName = pollingProps.get("processName").toString();
				String executablePath = pollingProps.get("executablePath").toString();
				// Backslashes are doubled for the WMI query string, e.g. C:\pg\bin becomes
				// C:\\pg\\bin; entries are joined with " or ".
				criteria.append("(ExecutablePath='").append(executablePath.replace("\\", "\\\\")).append("' and Name='").append(processName).append("')");
				processList.add(pollingProps);
				map.put("PGSQL", pollingProps);
				isAdded = true;
			}else if(pd.getName().equals("JavaMemoryUtilization")){
				if(criteria.length() > 0){
					criteria.append(" or ");
				}
				Map pollingProps = getJavaPollingprops();
				pollingProps.put("pdName", pd.getName());
				String processName = pollingProps.get("processName").toString();
				String executablePath = pollingProps.get("executablePath").toString();
				criteria.append("(ExecutablePath='").append(executablePath.replace("\\", "\\\\")).append("' and Name='").append(processName).append("')");
				processList.add(pollingProps);
				map.put("JAVA", pollingProps);
			}
		}
		// The WMI criteria string is sent only on Windows; other systems get the CLI protocol and
		// the OS type instead.
		if(isWindows){
			reqProps.put("protocol", "WMI");
			reqProps.put("criteria", criteria.toString());
		}else{
			reqProps.put("protocol", "CLI");
			reqProps.put("osType", smUtil.getOsType());
		}
		ProcessMonitorUtil.getInstance().pollProcessDetails(reqProps);
		for(PolledData pd : pdList){
			Map processDetails = null;
			String monitorName = pd.getName();
			if(monitorName.equals("PgsqlCpuUtilization") || monitorName.equals("PgsqlMemoryUtilization")){
				processDetails = (Map) map.get("PGSQL");
			}else if(monitorName.equals("JavaMemoryUtilization")){
				processDetails = (Map) map.get("JAVA");
			}
			Boolean isSuccess =(Boolean) processDetails.get("isProcessAvailable");
			String processName = (String) processDetails.get("processName");
			// A null availability flag means no usable value this cycle, so the monitor is logged
			// and skipped without an audit failure.
			if(isSuccess == null){
				OpManagerLogger.DAIO_ERR.log("Either the collected value is taken for counter diff or unable to obtain process details - "+processName, 3);
				continue;
			}
			// An explicit false records an audit failure because the process is not running.
			if(!isSuccess){
				audit.logFailure(pd, "Process not running - "+ processName);
				continue;
			}
			if(monitorName.equals("PgsqlCpuUtilization")){
				Float val = (Float) processDetails.get("pcpu");
				long pcpu = Math.round(val);
				// Rounding alone would store a small nonzero load such as 0.3 as 0, so it is
				// raised to 1; a true 0.0 stays 0.
				if(pcpu == 0 && val > 0){
					pcpu = 1;
				}
				colInfo.setValue(pd,  pcpu, "PGSQL_CPU");
				spd.updateCache(monitorName,pcpu, colInfo.getTime());
			}else if (monitorName.equals("PgsqlMemoryUtilization")){
				Float val = (Float) processDetails.get("pmem");
				long pmem = Math.round(val);
				if(pmem == 0 && val > 0){
					pmem = 1;
				}
				colInfo.setValue(pd, pmem, "PGSQL_MEMORY");
				spd.updateCache(monitorName,pmem, colInfo.getTime());
			}else if (monitorName.equals("JavaMemoryUtilization")){
				Float val = (Float) processDetails.get("pmem");
				long pmem = Math.round(val);
				if(pmem == 0 && val > 0){
					pmem = 1;
				}
				colInfo.setValue(pd, pmem,"JAVA_MEMORY");
				spd.updateCache(pd.getName(),pmem, colInfo.getTime());
			}
		}
	}

	/**
	 * -1 marks "no value": nothing is stored or cached unless the command output or the MXBean
	 * produces a result.
	 */
	private void pollSystemMemory(PolledData pd,CollectedInfo colInfo) {
		try {
			Long memUtil = -1L;
			String cmd = sysPerfPollCmds.getProperty("SystemMemoryCLICmd");
			if(cmd != null){
				// The configured command runs through bash -c and its "output" is parsed as a
				// percentage, e.g. "63.7" gives 64; empty output keeps -1.
				String[] command = { "/bin/bash", "-c", cmd };
				Properties output =  OpmCommonUtil.getInstance().executeCommand(command);
				String memPercentage = output.getProperty("output");
				if(memPercentage != null && !memPercentage.equals("")){
					memUtil = Math.round(Double.parseDouble(memPercentage));
				}
			}else{
				// Used memory as a whole percentage of total, e.g. a total of 8000 with 2000 free
				// gives 6000 * 100 / 8000 = 75.
				memUtil= ((osBean.getTotalPhysicalMemorySize()-osBean.getFreePhysicalMemorySize())*100)/osBean.getTotalPhysicalMemorySize();
			}
			if(memUtil !=-1){
				colInfo.setValue(pd, memUtil.longValue(), "SYSTEM_MEMORY");
				spd.updateCache(pd.getName(),memUtil, colInfo.getTime());
			}
		} catch (Exception ex) {
			OpManagerLogger.DAIO_ERR.logException(ex, 3);
		}
	}

	private void pollSystemCpu(PolledData pd,CollectedInfo colInfo) {
		try {
			// getSystemCpuLoad gives a fraction from 0 to 1, negative when unavailable; e.g. 0.456
			// gives 46, and unlike Java CPU a 0 is stored as 0.
			Double systemCpu = osBean.getSystemCpuLoad();
			if(systemCpu < 0.0){
				this.audit.logFailure(pd,"System CPU obtained is less than Zero - "+systemCpu);
			}else{
				long val= Math.round(systemCpu * 100);
				colInfo.setValue(pd, val, "SYSTEM_CPU");
				spd.updateCache(pd.getName(),val, colInfo.getTime());
			}
		} catch (Exception ex) {
			OpManagerLogger.DAIO_ERR.logException(ex, 3);
		}
	}
	
	private Properties getCpuDataFetcherProps(){
		Properties props = new Properties();
		props.put("NAME_SPACE", "ROOT\\CIMV2");
        props.put("REMOTE_MACHINE_NAME",hostName);
        props.put("TABLE_NAME","Win32_Processor");
        props.put("COLUMNS", new ArrayList(){{add("LoadPercentage");add("DEVICEID");}});
		return props;
	}
	
	private Properties getMemoryDataFetcherProps(){
		Properties props = new Properties();
		props.put("NAME_SPACE", "ROOT\\CIMV2");
        props.put("REMOTE_MACHINE_NAME",hostName);
        props.put("TABLE_NAME","Win32_OperatingSystem");
        List<String> list = new ArrayList<String>();
        list.add("TotalVisibleMemorySize");
        list.add("FreePhysicalMemory");
        list.add("TotalVisibleMemorySize");
        props.put("COLUMNS", list);
		return props;
	}
	
	private Map getPgsqlPollingprops(){
		Map map = new HashMap();
		// The process is matched by name plus executable path, ignoring arguments; the name gets
		// ".exe" only on Windows.
		map.put("processName", "postgres"+(isWindows ? ".exe" : ""));
		map.put("executablePath", pgsqlPath);
		map.put("arguments", "");
		map.put("matchPath", true);
		map.put("matchArgs", false);
		return map;
	}
	
	private Map getJavaPollingprops(){
		Map map = new HashMap();
		// Same matching rules as the postgres entry, using the JVM executable path resolved in the
		// constructor.
		map.put("processName", "java"+(isWindows ? ".exe" : ""));
		map.put("executablePath", javaPath);
		map.put("arguments", "");
		map.put("matchPath", true);
		map.put("matchArgs", false);
		return map;
	}
	
	private void getEventLogReceived(PolledData pd, CollectedInfo colInfo) {
		// The count from the audit singleton is narrowed to int before being stored.
		colInfo.setValue(pd,DataCollectionAudit.getInstance().clearAndGetEventLogCount().intValue() , "EVENTLOG_COUNT");
	}
	
	private void getTrapReceived(PolledData pd, CollectedInfo colInfo) {
		colInfo.setValue(pd,DataCollectionAudit.getInstance().clearAndGetTrapReceivedCount().intValue() , "TRAP_COUNT");
	}
	
	/**
	 * Both values come from one map and share the monitor's id through a MultiplePolledData; each
	 * entry goes through toString before Float parsing, so a missing key throws and is logged by
	 * collectData.
	 */
	private void getMssqlCpuUtilization(PolledData pd, CollectedInfo colInfo) {
		MultiplePolledData mpd = new MultiplePolledData();
		mpd.setId(pd.getId());
		mpd.setGraphID(pd.getGraphID());
		mpd.setProperties(pd.getProperties());
		Map mssqlCpuUtlization = infoUtil.getMssqlCpuUtilization();
		colInfo.setValue(mpd, Float.valueOf(mssqlCpuUtlization.get("SqlServerCpuUtilization").toString()).floatValue(), "MSSQL_SERVER_CPU");
		colInfo.setValue(mpd, Float.valueOf(mssqlCpuUtlization.get("SqlProcessCpuUtilization").toString()).floatValue() , "MSSQL_PROCESS_CPU");
	}
	 
	private void getMssqlMemoryUtilization(PolledData pd, CollectedInfo colInfo) {
		MultiplePolledData mpd = new MultiplePolledData();
		mpd.setId(pd.getId());
		mpd.setGraphID(pd.getGraphID());
		mpd.setProperties(pd.getProperties());
		// Same pattern as the CPU method, reading the server-wide and process memory entries from
		// the memory map.
		Map mssqlCpuUtlization = infoUtil.getMssqlMemoryUtilization();
		colInfo.setValue(mpd, Float.valueOf(mssqlCpuUtlization.get("MemoryUsedBySqlServer").toString()).floatValue(), "MSSQL_SERVER_MEMORY");
		colInfo.setValue(mpd, Float.valueOf(mssqlCpuUtlization.get("MemoryUsedBySqlProcess").toString()).floatValue() , "MSSQL_PROCESS_MEMORY");
	}
}
