/*
 * Runs a daily background scan that finds which applications run on Windows devices and records
 * them in the APMSupportedApplications table. Construction registers the task on the
 * apm_scheduler_thread scheduler to run fifteen minutes later. Each run lists Microsoft-vendor
 * devices not yet recorded, fetches each device's Win32_Process rows over WMI, matches them with
 * ADMProcessSearch, and stores the result. exisitingDevicesList is the state shared between the
 * query, which leaves out its names, and the insert step, which adds to it. The task queues itself
 * again only while AppManager is absent and the search is allowed.
 */
package com.adventnet.me.appmanager;

import com.adventnet.management.scheduler.Scheduler;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.hostresource.HRDetails;
import com.adventnet.me.opmanager.server.hostresource.HostResourceAPI;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.me.opmanager.wmi.WMIDataException;
import com.adventnet.me.opmanager.wmi.WMIDataFetcherUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * Scheduled task that runs once a day and searches the processes of
 * Windows devices for supported applications.
 */
public class APMProcessSearchScheduler implements Runnable {
	
	private static APMProcessSearchScheduler apmSchd = null;
	/**
	 * One day in milliseconds: 24*60*60*1000 = 86,400,000.
	 */
	private long interval = 24*60*60*1000L;
	Scheduler scheduler = null;
	/**
	 * Names already recorded. It is loaded from the database when empty and extended after each
	 * insert, so a recorded device is left out of later scans.
	 */
	private List<String> exisitingDevicesList = new ArrayList<>();
	private List apmSupportedDeviceList = new ArrayList();
	
	public APMProcessSearchScheduler() {
		initialize();
	}
	
	/**
	 * Synchronized so that concurrent first calls create and schedule only one instance; calling
	 * the public constructor directly schedules another run.
	 */
	public static synchronized APMProcessSearchScheduler getInstance(){
		if (apmSchd == null) {
			apmSchd = new APMProcessSearchScheduler();
		}
		return apmSchd;
	}
	
	private void initialize(){		
		String threadName = "apm_scheduler_thread";	//No I18N
		scheduler = Scheduler.getScheduler(threadName);		
		if(scheduler == null){
			// Reuses a scheduler with this name if one exists; otherwise creates and starts one.
			scheduler = Scheduler.createScheduler(threadName, 1);
			scheduler.start();
		}
		
		scheduler.scheduleTask(this,System.currentTimeMillis() + (15*60*1000L));
		OpManagerLogger.printLog(1,"[APMProcessSearchScheduler] is added to the scheduler");
	}

	@Override
	public void run() {
		List<String> allWindowsDevicesList = null;
		int devCount = 0;
		try{
			allWindowsDevicesList = getAllWindowsDevices();
			if(allWindowsDevicesList == null) {
				// Null means 100 or more devices are already recorded; the run ends here without
				// rescheduling, so this class queues no further run.
				return;
			}
			
			OpManagerLogger.printLog(1,"[APMProcessSearchScheduler] is started ::");
			// Taken before the scan, so the next run is due one day after this run started,
			// however long the scan takes.
			long nextScheduleTime = (System.currentTimeMillis()) + interval;
			
			HashMap<String,List> apmSupportedDevices = new HashMap<>();
			//Executing the search for every device
			try{
				for(String devName : allWindowsDevicesList){
					HRDetails hrd = HostResourceAPI.getInstance().getHRDetails(devName);
						if(hrd != null) {
							ArrayList varColumns = new ArrayList();
								varColumns.add("ProcessId");
								varColumns.add("Name");
								varColumns.add("ExecutablePath");
								varColumns.add("CommandLine");
								String className = "Win32_Process";
							String nameOfTheMO = APIUtil.getInstance().getPollUsing(devName, true);
							
							// Throttles the WMI load. devCount rises only after a successful fetch
							// and search, so after every 100 such devices the loop pauses 30
							// seconds before the next fetch, on top of the 10 second pause after
							// each device.
							if(devCount == 100) {
								Thread.sleep(30*1000L);
								devCount = 0;
							}
						try{
							 Vector processList = WMIDataFetcherUtil.getWMIDataFetcherInterface().getWMIDataAsTableModel(WMIDataFetcherUtil.getDataFetcherProps(nameOfTheMO,hrd, null,className, varColumns, null, true)).getDataVector();							
							 List<String> apmList = ADMProcessSearch.searchProcessOutput(processList);
                             OpManagerLogger.printLog(1,"[APMProcessSearchScheduler] Supported applications list ::"+apmList);
                             if(!apmList.isEmpty()) {
                            	// Devices with no matching application are not recorded, so they
                            	// are scanned again on the next run.
                            	apmSupportedDevices.put(devName, apmList);
                             }
                             devCount++;
                             Thread.sleep(10*1000L);
						}catch(WMIDataException wmiex){
							OpManagerLogger.printErr(4,"[APMProcessSearchScheduler Exception] :: WMIDataException while getting supported applications details",wmiex);
						}catch(Exception ex){
							OpManagerLogger.printErr(4,"[APMProcessSearchScheduler Exception] :: Exception while getting supported applications details",ex);
						}						
					}
					hrd = null;
				}
	
				//adding APM Supported Applications to APMSupportedApplications table
				addAPMSupportedApplications(apmSupportedDevices);
			}catch(Exception ex){
				OpManagerLogger.printErr(4,"[APMProcessSearchScheduler Exception] :: Exception during the scheduler process",ex);
			}
			
			//Scheduling the APMProcessSearchScheduler again after one day
			//If AppManager is Installed, Daemon should not perform a loop
			if(!AppManagerAuthUtil.isAppManagerInstalled()){
				boolean isAPMAppSearchAllowed = OpManagerServerUtil.checkIfAPMAppSearchAllowed();
				if(isAPMAppSearchAllowed){					
					scheduler.scheduleTask(this,nextScheduleTime);
				}
			}
			OpManagerLogger.printLog(1,"[APMProcessSearchScheduler] is finished for :: "+apmSupportedDevices.size()+ " devices.");				
		}catch (Exception ex) {
			OpManagerLogger.printErr(4,"[APMProcessSearchScheduler Exception] :: Exception while starting APMProcessSearchScheduler",ex);			
		}
	}

	
	private List getAllWindowsDevices() {
		String[] devList = null;
		List<String> toReturn = new ArrayList<String>();
		StringBuilder query = new StringBuilder("select ManagedObject.NAME from ManagedObject inner join OpManagerObject on ManagedObject.NAME=OpManagerObject.NAME left join VENDORDETAILS on OpManagerObject.VENDORID=VENDORDETAILS.VENDORID inner join Node on Node.NAME=ManagedObject.NAME and OpManagerObject.VENDORID = (select VENDORID from VENDORDETAILS where NAME='Microsoft')");	 //No I18N
	 	StringBuilder subQuery = new StringBuilder(" where ManagedObject.NAME not in ( ");	 //No I18N	 	
	 	
	 	// An empty list triggers a reload from the database, so the first run, and any run after
	 	// nothing was recorded, reads it again.
	 	if(exisitingDevicesList == null || exisitingDevicesList.isEmpty()){
	 		exisitingDevicesList = APIDBUtil.getInstance().getDevicesList(apmSupportedDeviceList);
	 	}
	 	if(exisitingDevicesList.size() >= 100) {
	 		return null;
	 	}
	 	if(exisitingDevicesList != null && !exisitingDevicesList.isEmpty()){
	 		devList = exisitingDevicesList.toArray(new String[exisitingDevicesList.size()]);
		 	// Builds one placeholder per recorded name. For three names the clause becomes " where
		 	// ManagedObject.NAME not in ( ?,?,?)", and the values are bound below at indexes 1 to
		 	// 3.
		 	for(int i=0;i< devList.length;i++){
		 		if(i==0){
		 			subQuery.append("?");
		 		}else{
		 			subQuery.append(",?");	 //No I18N
		 		}		 		
		 	}
		 	subQuery.append(")");	 //No I18N
		 	query = query.append(subQuery);
	 	}
		ResultSet rs = null;
		PreparedStatement ps = null;
		try{
			ps = ConnectionPool.getInstance().getPreparedStatement(query.toString());
			if(devList != null) {
				for(int i=0;i < devList.length;i++){
					ps.setString(i+1,devList[i]);
				}
			}
			OpManagerLogger.printLog(4,"[APMProcessSearchScheduler] :: getAllWindowsDevices query ::"+query.toString());
			
			rs = ps.executeQuery();			
			while(rs.next()){
				String deviceName = rs.getString(1);
				toReturn.add(deviceName);
			}
			
		}catch(Exception ex){
			// A query failure is only logged and yields an empty list, so run scans no device but
			// still reschedules.
			OpManagerLogger.printErr(4,"[APMProcessSearchScheduler Exception] :: Exception while getting Windows Devices List",ex);
		}finally{
			try{
				if(rs != null){
					rs.close();
				}
				if(ps != null){
					ps.close();
				}
			}catch(Exception ex){
				OpManagerLogger.printErr(4,"[APMProcessSearchScheduler Exception] :: Exception while closing resultset and PreparedStatement",ex);
			}			
		}
		return toReturn;
	}
	
	private void addAPMSupportedApplications(HashMap<String,List> apmMap){
		try{
			DataObject apmDo = new WritableDataObject();
			for(String deviceName : apmMap.keySet()){
				
				// Skips devices already recorded, so no duplicate rows are written.
				if(!exisitingDevicesList.contains(deviceName)){
					List<String> apmList = apmMap.get(deviceName);
					for(String appName : apmList){
						Row row = new Row("APMSupportedApplications");		
						// On the local server's own device, PostgreSQL and MSSQL-DB-server matches
						// are not stored.
						if(NmsUtil.localhostDeviceName.equals(deviceName) && ("PostgreSQL".equals(appName) || "MSSQL-DB-server".equals(appName))){
							continue;
						}
						row.set("DeviceName", deviceName);
						row.set("ApplicationName", appName);
						apmDo.addRow(row);
					}
					// The device counts as recorded even when every match was skipped, so it is
					// not scanned again.
					exisitingDevicesList.add(deviceName);
				}
			}
			// All rows go in one DataAccess.add call. If it throws, the error is only logged, but
			// the names were already added to exisitingDevicesList, so those devices stay excluded
			// in memory.
			if(apmDo != null && !apmDo.isEmpty()){
				DataAccess.add(apmDo);
			}
		}catch(Exception ex){
			OpManagerLogger.printErr(4,"[APMProcessSearchScheduler Exception] :: Exception Occurred while adding entries in APMSupportedApplications table",ex);	
		}
	}
}
