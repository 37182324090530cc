/*
 * Manages saved credential-test profiles: it stores each profile's settings, device list, mail
 * parameters and optional schedule across four linked tables, reads them back for listing, editing
 * and running, and produces result reports. addProfile and updateProfile collect every row change
 * in one DataObject and persist it in a single DataAccess call at the end. Any schedule is
 * registered with ScheduleHandler first, and its trigger description is written back into the
 * schedule table. Execution turns the mapped device names into a quoted CSV for
 * BulkCredentialTester, and callers record run times through updateLastRun and
 * updateLastScheduleStatus.
 */
package com.adventnet.me.opmanager.server.credential;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.server.NoDataFoundException;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.ng.schedule.Schedule;
import com.adventnet.me.opmanager.server.ng.schedule.ScheduleHandler;
import com.adventnet.me.opmanager.server.ng.schedule.ScheduleTaskInput;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.util.PDFUtil;
import com.adventnet.me.opmanager.server.util.XLUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.alertdb.Alert;
import com.adventnet.nms.alertdb.AlertAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;

public class ScheduleTestCredentialUtil {
	/**
	 * Lazily created shared instance; it is volatile so the double-checked test in getInstance
	 * sees a fully built object.
	 */
	private volatile static ScheduleTestCredentialUtil testCredentialUtil;
	/**
	 * The values of now and later are what the EXECUTE column holds; getAllProfiles compares them
	 * ignoring case to choose the status text.
	 */
	private String now = "NOW";
	private String later = "LATER";
	private String testCredentialProfile = "TestCredentialProfile";
	private String testCredentialDeviceMap = "TestCredentialDeviceMap";
	private String testCredentialAddlnParams = "TestCredentialAddlnParams";
	private String testCredentialTaskSchedule = "TestCredentialTaskSchedule";
	/**
	 * Separates device name from MOID in each entry of the "devices" JSON array, e.g.
	 * "router1#MOID#123".
	 */
	private String moid_separator = "#MOID#";
	/**
	 * Only keys in this list are compared by equalMaps, so other request fields cannot make a
	 * schedule look changed.
	 */
	private List<String> scheduleKeys = new ArrayList<>();
	
	public static ScheduleTestCredentialUtil getInstance() {
		// The first null check skips locking once the instance exists; the second, inside the
		// lock, stops two racing threads from each building one.
		if(testCredentialUtil == null) {
			synchronized (ScheduleTestCredentialUtil.class) {
				testCredentialUtil = testCredentialUtil == null ? new ScheduleTestCredentialUtil() : testCredentialUtil;
			}
		}
		return testCredentialUtil;
	}
	
	ScheduleTestCredentialUtil() {
		setScheduleKeys();
	}

	/**
	 * Lists every field of the once, daily, weekly, monthly and yearly schedule forms that affects
	 * when a task runs.
	 */
	private void setScheduleKeys() {
		scheduleKeys.add("onceDate");
		scheduleKeys.add("onceHour");
		scheduleKeys.add("onceMin");
		scheduleKeys.add("dailyStartDate");
		scheduleKeys.add("dailyHour");
		scheduleKeys.add("dailyMin");
		scheduleKeys.add("weeklyDay");
		scheduleKeys.add("weeklyHour");
		scheduleKeys.add("weeklyMin");
		scheduleKeys.add("monthlyDay");
		scheduleKeys.add("monthlyHour");
		scheduleKeys.add("monthlyMin");
		scheduleKeys.add("monthlyType");
		scheduleKeys.add("monthlyDate");
		scheduleKeys.add("monthlyWeekNum");
		scheduleKeys.add("yearlyMonth");
		scheduleKeys.add("yearlyDate");
		scheduleKeys.add("yearlyHour");
		scheduleKeys.add("yearlyMin");
	}
	
	/**
	 * taskProps must hold a List<String> under "devices", as getProfileDetails puts it; the names
	 * go to the tester as one CSV string of quoted names.
	 */
	public List<Properties> invokeCredentialTest(Properties taskProps) {
		List<String> devices = (List<String>) taskProps.get("devices");
		String singleQuotedCSV = getDeviceListAsSingleQuotedCSV(devices);
		BulkCredentialTester tester = new BulkCredentialTester(singleQuotedCSV);
		return tester.test(taskProps);
	}

	/**
	 * Returns the stored PROFILEID, or null when building or persisting fails, because the
	 * exception is logged and swallowed.
	 */
	public Object addProfile(Properties profileProps) throws DataAccessException {
		boolean added = true;
		Object addedProfileId = null;
		try {
			DataObject profileDO = new WritableDataObject();
			// Rows are only added to the in-memory profileDO here; nothing is written until
			// DataAccess.add below, and the returned id is what the child rows link to.
			Object profileId = handleTestCredentialProfile(profileDO,profileProps,false);
			handleTestCredentialDeviceMap(profileId,profileDO,profileProps, false);
			handleTestCredentialAddlnParams(profileId,profileDO,profileProps,false);
			// A missing or non-"true" executeNow counts as false, so such profiles always get a
			// schedule.
			if(!Boolean.valueOf(profileProps.getProperty("executeNow")))
			{
				// The schedule is registered with ScheduleHandler before the profile rows are
				// persisted.
				addSchedule(profileId,profileDO,profileProps);
			}
			DataAccess.add(profileDO);
		} catch (Exception e) {
			added = false;
			OpManagerLogger.printErr(4,"ScheduleTestCredentialUtil.addProfile() :: Failed to add profile:::: ",e);
			e.printStackTrace();
		}
		if(added) {
			// The id is read back by profile name after the add; when several profiles share a
			// name, the last row returned wins.
			DataObject addedDO =  getProfileID(profileProps.getProperty("profileName"));
			Iterator<Row> itr = addedDO.getRows(testCredentialProfile);
			while(itr.hasNext()){
				Row profileRow = itr.next();
				addedProfileId = profileRow.get("PROFILEID");
			}
		}
		return addedProfileId;
	}
	
	/**
	 * Returns false on any failure. profileProps must hold "profileId" and the same form fields as
	 * addProfile; existingProfile is read before the rows change so it reflects the stored
	 * schedule.
	 */
	public boolean updateProfile(Properties profileProps) throws DataAccessException {
		boolean updated = true;
		ScheduleTaskInput taskInput = null;
		try {
			Object profileId = profileProps.get("profileId");
			DataObject profileDO = getProfileDO(profileId);
			Properties existingProfile = getProfile(profileId);
			handleTestCredentialProfile(profileDO,profileProps,true);
			// Old device mappings are deleted in the database at once, ahead of DataAccess.update,
			// and the new ones are added to profileDO.
			handleTestCredentialDeviceMap(profileId,profileDO,profileProps, true);
			handleTestCredentialAddlnParams(profileId,profileDO,profileProps,true);
			// With no schedule row and execution set to later, a new schedule is created as in
			// addProfile; when executeNow is true, any existing schedule row is left as it is.
			if(profileDO.getRow(testCredentialTaskSchedule) == null && !Boolean.valueOf(profileProps.getProperty("executeNow")))
			{
				addSchedule(profileId,profileDO,profileProps);
			}
			else if(profileDO.getRow(testCredentialTaskSchedule) != null && !Boolean.valueOf(profileProps.getProperty("executeNow"))) {
				Map existingSchMap = (Map)existingProfile.get("scheduleDetails");
				// The comma lists for weekly days, monthly days or yearly months are split into
				// arrays, as addSchedule stores them, before the new map is compared with the
				// stored one.
				Map newMap = convertPropertiesToMap(profileProps);
				String frequency = (String) newMap.get("schedType");
				if("3".equals(frequency)){
					String weeklyDayStr = (String)newMap.get("weeklyDay");
					newMap.put("weeklyDay",weeklyDayStr.split(","));
				}
				else if("5".equals(frequency)) {
					String monthlyDayStr = (String)newMap.get("monthlyDay");
					newMap.put("monthlyDay",monthlyDayStr.split(","));
				}
				else if("6".equals(frequency)) {
					String yearlyMonthStr = (String)newMap.get("yearlyMonth");
					newMap.put("yearlyMonth",yearlyMonthStr.split(","));
				}
				// The schedule is rescheduled only when stored details exist and equalMaps finds a
				// change; the update reuses the stored SCHEDULEID so the same task is changed
				// rather than a new one added.
				if(existingSchMap != null && !equalMaps(newMap, existingSchMap))
				{
					newMap.put("schedID",profileDO.getFirstValue(testCredentialTaskSchedule, "SCHEDULEID"));
					taskInput = ScheduleHandler.getInstance().updateSchedule(newMap);
					taskInput.getSchedule().scheduleTask(taskInput);
					updateScheduleDescription(taskInput);
				}
			}
			DataAccess.update(profileDO);
		} catch (Exception e) {
			updated = false;
			OpManagerLogger.printErr(4,"ScheduleTestCredentialUtil.updateProfile() :: Failed to update profile:::: ",e);
			e.printStackTrace();
		}
		return updated;
	}
	
	/**
	 * Lists each profile with its display status; a database failure is logged and yields the
	 * profiles gathered so far.
	 */
	public List<Properties> getAllProfiles() {
		List<Properties> profiles = new ArrayList<>();
		try {
			SelectQuery sq = new SelectQueryImpl(new Table(testCredentialProfile));
			sq.addSelectColumn(new Column(testCredentialProfile, "*"));
			sq.addSelectColumn(new Column(testCredentialTaskSchedule, "*"));
            // A left join keeps profiles that have no schedule row, and taskRow is then null.
            sq.addJoin(new Join(testCredentialProfile, testCredentialTaskSchedule, new String[]{"PROFILEID"}, new String[]{"PROFILEID"}, Join.LEFT_JOIN));
            DataObject profilesDO = DataAccess.get(sq);
            Iterator<Row> itr = profilesDO.getRows(testCredentialProfile);
            while(itr.hasNext()) {
            	Row profileRow = itr.next();
            	Properties profile = new Properties();
            	profile.setProperty("profileId",String.valueOf(profileRow.get("PROFILEID")));
            	profile.setProperty("profileName",(String) profileRow.get("PROFILENAME"));
            	profile.setProperty("status",(String) profileRow.get("STATUS"));
            	profile.setProperty("generateAlarm",(String) profileRow.get("GENERATEALARM"));
            	profile.setProperty("rearm",(String) profileRow.get("REARM"));
            	profile.setProperty("execute",(String) profileRow.get("EXECUTE"));
            	profile.setProperty("deviceFilter",(String) profileRow.get("DEVICEFILTER"));
                long lastRun = (Long) profileRow.get("LASTRUN");
                ((Long) profileRow.get("CREATEDTIME")).longValue();
            	profile.put("lastRun",lastRun);
            	Row taskRow = profilesDO.getRow(testCredentialTaskSchedule, profileRow);
            	// For LATER profiles the stored trigger description and last status are shown only
            	// when a schedule row exists; without one, neither property is set.
            	if( later.equalsIgnoreCase(profile.getProperty("execute")) && taskRow != null )
            	{
            		profile.setProperty("triggerDescription",(String) taskRow.get("TRIGGERDESCRIPTION"));
            		profile.setProperty("lastScheduleStatus",(String) taskRow.get("LASTSCHEDULESTATUS"));
            	}
            	else if(now.equalsIgnoreCase(profile.getProperty("execute"))){
            		if(taskRow != null && lastRun != 0)
            		{
            			profile.setProperty("triggerDescription",(String) taskRow.get("TRIGGERDESCRIPTION"));
            			String lasRunDesc = NmsUtil.GetString("webclient.schedule.credential.successmsg").concat(" ").concat(ReportUtil.getInstance().formatDefaultTime(lastRun));
            			profile.setProperty("lastScheduleStatus",lasRunDesc);
            		}
            		else if(taskRow == null  && lastRun != 0)
                	{
                		profile.setProperty("triggerDescription","");
                		String lasRunDesc = NmsUtil.GetString("webclient.schedule.credential.successmsg").concat(" ").concat(ReportUtil.getInstance().formatDefaultTime(lastRun));
                		profile.setProperty("lastScheduleStatus",lasRunDesc);
                	}
            		else {
            			profile.setProperty("lastScheduleStatus","");
                		profile.setProperty("triggerDescription","");
                	}
            	}
            	profiles.add(profile);
            }
		} catch (DataAccessException e) {
			OpManagerLogger.printErr(4,"ScheduleTestCredentialUtil.getAllProfiles() :: Failed to get all profiles:::: ",e);
			e.printStackTrace();
		}
		return profiles;
	}
	
	/**
	 * Loads a profile with the device lists the edit page needs, including which filtered devices
	 * are selected.
	 */
	public Properties getProfile(Object profileId) throws DataAccessException{
		DataObject profileDO = getProfileDO(profileId);
		Properties profileDetails = getProfileDetails(profileDO,true);
		return profileDetails;
	}

	/**
	 * Runs the test for a stored profile now, using only its mapped device names, and returns the
	 * tester's per-device results.
	 */
	public List<Properties> executeProfile(Object profileId) throws DataAccessException{
		DataObject profileDO = getProfileDO(profileId);
		Properties profileDetails = getProfileDetails(profileDO,false);
		return invokeCredentialTest(profileDetails);
	}
	
	/**
	 * When fileType is "pdf" or "xls" and results exist, the file is written under the temp
	 * folder, sent through the response, and null is returned. In every other case, including a
	 * failed write, a map holding "reportDetails" is returned.
	 */
	public Map getReport(Object profileId,String fileType,HttpServletRequest request,HttpServletResponse response) throws DataAccessException {
		DataObject profileDO = getProfileDO(profileId);
		long lastRunTime = 0;
		String profileName = "";
		if(profileDO != null) {
			Iterator<Row> itr = profileDO.getRows(testCredentialProfile);
			while(itr.hasNext()){
				Row profileRow = itr.next();
				lastRunTime = (Long)profileRow.get("LASTRUN");
				profileName = (String)profileRow.get("PROFILENAME");
			}
		}
		List<Properties> reportDetails = new ArrayList<>();
		// A LASTRUN of 0 means the profile never ran, so no results are looked up and the list
		// stays empty.
		if(lastRunTime != 0) {
			reportDetails = TestCredentialReports.getReportDetails(profileId, lastRunTime);
		}
		Map resultMap = new HashMap<>();
		if (reportDetails != null && reportDetails.size() > 0 && fileType != null) {
			// Names combine the profile id and the current time, e.g. profile 7 gives
			// "TestCredential_7" followed by the milliseconds and ".pdf".
			String pdfReportName = "TestCredential_" + profileId + System.currentTimeMillis() + ".pdf";
			String pdfFileName = NmsUtil.AIM_ROOT + "temp" + File.separator + pdfReportName;
		    String xlsReportName = "TestCredential_" + profileId + System.currentTimeMillis() + ".xls";
		    String xlsFileName = NmsUtil.AIM_ROOT + "temp" + File.separator + xlsReportName;
		    String[] fieldHeader = { "Device Name", "Protocol", "Result", "Reason" };
		    try {
			    if ("pdf".equalsIgnoreCase(fileType)) {
					PDFUtil pdfUtil = new PDFUtil();
					pdfUtil.getCredentialCheckReportsPDF(pdfFileName, reportDetails, fieldHeader, "Test result - "+profileName);
					APIUtil.getInstance().saveFile(pdfFileName, pdfReportName, request, response, "application/pdf");
					return null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// A failed PDF write falls through to here, but with fileType "pdf" this block does
			// nothing and the results map is returned.
			try {
				if ("xls".equalsIgnoreCase(fileType)) {
					XLUtil xlUtil = new XLUtil();
					xlUtil.getTestCredentialReportXLS(xlsFileName,reportDetails, fieldHeader, "Test result - "+profileName);
					APIUtil.getInstance().saveFile(xlsFileName, xlsReportName, request, response, "application/vnd.ms-excel");
					return null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		resultMap.put("reportDetails", reportDetails);
		return resultMap;
	}
	
	/**
	 * Turns the profile row and its joined mail and schedule rows into Properties. If profileDO is
	 * null, has no profile row, or throws before the first add, the list stays empty and get(0)
	 * throws IndexOutOfBoundsException; with several rows only the first is returned.
	 */
	private Properties getProfileDetails(DataObject profileDO,boolean isEditPage) {
		List<Properties> profiles = new ArrayList<>();
		if(profileDO != null) {
			try {
				Iterator<Row> itr = profileDO.getRows(testCredentialProfile);
				while(itr.hasNext()){
					Properties profile = new Properties();
					Row profileRow = itr.next();
					Object profileId = profileRow.get("PROFILEID");
					String filterId = (String) profileRow.get("DEVICEFILTER");
					profile.put("profileId",profileId);
					profile.setProperty("profileName",(String) profileRow.get("PROFILENAME"));
					profile.setProperty("status",(String) profileRow.get("STATUS"));					
					profile.setProperty("generateAlarm",(String) profileRow.get("GENERATEALARM"));
					profile.setProperty("rearm",(String) profileRow.get("REARM"));
					profile.setProperty("execute",(String) profileRow.get("EXECUTE"));
					profile.setProperty("deviceFilter",filterId);
					profile.put("createdTime",profileRow.get("CREATEDTIME"));
					profile.put("lastRun",profileRow.get("LASTRUN"));
					Row addlnParamRow = profileDO.getRow(testCredentialAddlnParams,profileRow);
					if(addlnParamRow != null) {
						profile.setProperty("email",(String) addlnParamRow.get("EMAIL"));
						profile.setProperty("subject",(String) addlnParamRow.get("SUBJECT"));
						profile.setProperty("message",(String) addlnParamRow.get("MESSAGE"));
					}
					Row scheduleRow = profileDO.getRow(testCredentialTaskSchedule,profileRow);
					// scheduleDetails is the form map from ScheduleHandler, which updateProfile
					// later compares against the submitted values.
					if(scheduleRow != null) {
						profile.put("triggerDescription",(String) scheduleRow.get("TRIGGERDESCRIPTION"));
						profile.put("lastScheduleStatus",(String) scheduleRow.get("LASTSCHEDULESTATUS"));
						Long scheduleID = (Long) scheduleRow.get("SCHEDULEID");
						Map schMap = ScheduleHandler.getInstance().getScheduledDetails(scheduleID);
						profile.put("scheduleDetails",schMap);
					}
					List<String> selectedDeviceList = getMappedDeviceList(profileId);
					// The edit page needs every device the filter allows, split by name into
					// selected and remaining lists.
					if(isEditPage)
					{
						List<Properties> remainingDevices = new ArrayList<>();
						List<Properties> selectedDevices = new ArrayList<>();
						Properties exParams = new Properties();
						exParams.setProperty("embodyDCDevices","true");
						exParams.setProperty("excludeStorage","true");
						exParams.setProperty("excludeAP","true");
						// The filter value "AllDevices" is passed on as "4"; any other value is
						// passed unchanged.
						Map allDevices = "AllDevices".equals(filterId) ? APIUtil.getInstance().getFilteredDevicesWIthMOID("4",null,exParams) :  APIUtil.getInstance().getFilteredDevicesWIthMOID(filterId, null,exParams) ;
						Set<String> keySet = allDevices.keySet();
						for(String key : keySet)
						{
							LinkedHashMap map = (LinkedHashMap) allDevices.get(key);
							Properties prop = new Properties();
							prop.setProperty("name", (String) map.get("name"));
							prop.setProperty("displayName", (String) map.get("displayName"));
							prop.setProperty("moid", (String) map.get("moid"));
							// Matching uses the device name alone, since the mapping table holds
							// names as the key that getMappedDeviceList returns.
							if(selectedDeviceList.contains((String) map.get("name")))
							{
								selectedDevices.add(prop);
								continue;
							}
							remainingDevices.add(prop);
						}
						profile.put("selectedDevices",selectedDevices);
						profile.put("remainingDevices",remainingDevices);
						profile.put("totalDevices",selectedDevices.size());
					}
					profile.put("devices",selectedDeviceList);
					profiles.add(profile);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return profiles.get(0);
	}

	/**
	 * The inner join means a profile with no additional-params row gives no rows, while the left
	 * join keeps profiles that have no schedule.
	 */
	private DataObject getProfileDO(Object profileId) throws DataAccessException{
		SelectQuery sq = new SelectQueryImpl(new Table(testCredentialProfile));
		sq.addSelectColumn(new Column(testCredentialProfile, "*"));
		sq.addSelectColumn(new Column(testCredentialAddlnParams, "*"));
		sq.addSelectColumn(new Column(testCredentialTaskSchedule, "*"));
        sq.addJoin(new Join(testCredentialProfile, testCredentialAddlnParams, new String[]{"PROFILEID"}, new String[]{"PROFILEID"}, Join.INNER_JOIN));
        sq.addJoin(new Join(testCredentialProfile, testCredentialTaskSchedule, new String[]{"PROFILEID"}, new String[]{"PROFILEID"}, Join.LEFT_JOIN));
        Criteria criteria = new Criteria(new Column(testCredentialProfile, "PROFILEID"),profileId,QueryConstants.EQUAL );
        sq.setCriteria(criteria);
        return DataAccess.get(sq);
	}

	/**
	 * Finds the profile that owns the fired schedule and returns its details without edit lists;
	 * no match or any failure gives empty Properties, and with several matches the last wins.
	 */
	public Properties getTaskDetails(ScheduleTaskInput taskInput) {
		Properties taskDetails = new Properties();
		try {
			SelectQuery sq = new SelectQueryImpl(new Table(testCredentialProfile));
			sq.addSelectColumn(new Column(testCredentialProfile, "*"));
			sq.addSelectColumn(new Column(testCredentialTaskSchedule, "*"));
			sq.addSelectColumn(new Column(testCredentialAddlnParams, "*"));
			sq.addJoin(new Join(testCredentialProfile, testCredentialTaskSchedule, new String[]{"PROFILEID"}, new String[]{"PROFILEID"}, Join.INNER_JOIN));
			sq.addJoin(new Join(testCredentialProfile, testCredentialAddlnParams, new String[]{"PROFILEID"}, new String[]{"PROFILEID"}, Join.INNER_JOIN));
			sq.setCriteria(new Criteria(new Column(testCredentialTaskSchedule, "SCHEDULEID"), Long.valueOf(taskInput.sched_id), QueryConstants.EQUAL));
            DataObject taskDO = DataAccess.get(sq);
            Iterator<Row> itr = taskDO.getRows(testCredentialProfile);
            while(itr.hasNext()){
            	Row profileRow = itr.next();
            	// The profile is reloaded through getProfileDO so the result has the same shape as
            	// getProfile and executeProfile return.
            	DataObject profileDO = getProfileDO(profileRow.get("PROFILEID"));
            	taskDetails = getProfileDetails(profileDO, false);
            }
		} catch (Exception e) {
			OpManagerLogger.printErr(4,"ScheduleTestCredentialUtil.getTaskDetails() :: Failed to get getTaskDetails:::: "+taskInput,e);
			e.printStackTrace();
		} 
		return taskDetails;
	}
	
	/**
	 * Deletes the profile row matching profileId and reports false instead of throwing on failure.
	 */
	public boolean deleteProfile(String profileId) {
		boolean deleted = false;
		try {
			DataAccess.delete(testCredentialProfile, new Criteria(new Column(testCredentialProfile, "PROFILEID"), profileId, QueryConstants.EQUAL));
			OpManagerLogger.printLog(4,"ScheduleTestCredentialUtil.deleteProfile() :: Deleted Successfully:::: "+profileId);
			deleted = true;
		} catch (Exception e) {
			e.printStackTrace();
			OpManagerLogger.printErr(4,"ScheduleTestCredentialUtil.deleteProfile() :: Failed to delete :::: "+profileId,e);
		}
		return deleted;
	}
	
	/**
	 * Returns the device names mapped to the profile; on a query failure it returns an empty list.
	 */
	private List<String> getMappedDeviceList(Object profileId) {
		List<String> deviceList = new ArrayList<>();
		try {
			SelectQuery sq =new SelectQueryImpl(new Table(testCredentialDeviceMap));
			sq.addSelectColumn(new Column(testCredentialDeviceMap, "*"));
			sq.setCriteria(new Criteria(new Column(testCredentialDeviceMap, "PROFILEID"),profileId,QueryConstants.EQUAL));
			DataObject dObj = DataAccess.get(sq);
			Iterator<Row> itr = dObj.getRows(testCredentialDeviceMap);
			while (itr.hasNext()) {
				Row devicesRow = itr.next();
				deviceList.add((String) devicesRow.get("DEVICENAME"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return deviceList;
	}

	/**
	 * Fills the profile row from the form; on update it changes the row already loaded in
	 * profileDO, otherwise it adds a new one.
	 */
	private Object handleTestCredentialProfile(DataObject profileDO,Properties profileProps, boolean isUpdate) throws DataAccessException {
		Row profileRow = isUpdate ? profileDO.getRow(testCredentialProfile) :  new Row(testCredentialProfile);
		profileRow.set("PROFILENAME", profileProps.getProperty("profileName"));
		// Status is always set to "Enabled", and CREATEDTIME is reset to the current time on
		// updates as well.
		profileRow.set("STATUS", "Enabled");
		profileRow.set("GENERATEALARM", profileProps.getProperty("generateAlarm"));
		profileRow.set("REARM", profileProps.getProperty("rearm"));
		profileRow.set("EXECUTE", Boolean.valueOf(profileProps.getProperty("executeNow")) ? now : later);
		profileRow.set("DEVICEFILTER",profileProps.getProperty("deviceFilter"));
		profileRow.set("CREATEDTIME",System.currentTimeMillis());
		// A new profile starts at LASTRUN "0", which getAllProfiles and getReport read as never
		// run; an update keeps the stored value.
		profileRow.set("LASTRUN", isUpdate ? profileRow.get("LASTRUN") : "0");
		if(isUpdate)
		{
			profileDO.updateRow(profileRow);
		}
		else{
			profileDO.addRow(profileRow);
		}
		return profileRow.get("PROFILEID");
	}
	
	private void handleTestCredentialDeviceMap(Object profileId,DataObject profileDO, Properties profileProps,boolean isUpdate) throws DataAccessException {
		if(isUpdate) {
			DataAccess.delete(testCredentialDeviceMap, new Criteria(new Column(testCredentialDeviceMap, "PROFILEID"), profileId, QueryConstants.EQUAL));
		}
		
        // "devices" is a JSON array of strings joined by moid_separator; e.g. "router1#MOID#123"
        // is stored as name "router1" and MOID "123". An entry without the separator makes index 1
        // throw, and the exception aborts the add or update.
        JSONArray deviceNamesWithMoidJson = new JSONArray(profileProps.getProperty("devices"));
        List<String> deviceNamesWithMoid = new ArrayList<>();
        for(int i=0;i<deviceNamesWithMoidJson.length();i++)
        {
        	deviceNamesWithMoid.add(deviceNamesWithMoidJson.get(i).toString());
        }
		for(String deviceNameAndMoid : deviceNamesWithMoid) {
			String[] deviceNameMoidArray =  deviceNameAndMoid.split(moid_separator);
			Row  deviceMapRow = new Row(testCredentialDeviceMap);
			deviceMapRow.set("PROFILEID", profileId);
			deviceMapRow.set("DEVICENAME", deviceNameMoidArray[0]);
			deviceMapRow.set("MOID", deviceNameMoidArray[1]);
			profileDO.addRow(deviceMapRow);
		}
	}

	/**
	 * On update the row loaded by getProfileDO is changed in place, so that load must include the
	 * additional-params join.
	 */
	private void handleTestCredentialAddlnParams(Object profileId,DataObject profileDO, Properties profileProps, boolean isUpdate) throws DataAccessException {
		Row addlnParamRow = isUpdate ? profileDO.getRow(testCredentialAddlnParams) :  new Row(testCredentialAddlnParams);
		addlnParamRow.set("PROFILEID", profileId);
		addlnParamRow.set("EMAIL", profileProps.getProperty("email"));
		addlnParamRow.set("SUBJECT", profileProps.getProperty("subject"));
		addlnParamRow.set("MESSAGE", profileProps.getProperty("message"));
		if(isUpdate)
		{
			profileDO.updateRow(addlnParamRow);
		}
		else{
			profileDO.addRow(addlnParamRow);
		}
	}

	/**
	 * Registers a schedule from the form fields and adds its link row to profileDO. Note that
	 * profileProps is changed in place for weekly, monthly and yearly types.
	 */
	private void addSchedule(Object profileId,DataObject profileDO, Properties profileProps) throws DataAccessException, NoDataFoundException {
		// The key set is taken before the split values are stored; it is a snapshot that does not
		// follow later changes, so split keys are still copied even though their values are no
		// longer Strings.
		Set<String> propertyKeys = profileProps.stringPropertyNames();
		Map scheduleMap = new HashMap<>();
		String frequency = profileProps.getProperty("schedType");
		// Types "3", "5" and "6" carry comma lists, e.g. weeklyDay "1,3" becomes the array
		// {"1","3"}.
		if("3".equals(frequency)){
			profileProps.put("weeklyDay",profileProps.getProperty("weeklyDay").split(","));
		}
		else if("5".equals(frequency)) {
			profileProps.put("monthlyDay",profileProps.getProperty("monthlyDay").split(","));
		}
		else if("6".equals(frequency)) {
			profileProps.put("yearlyMonth",profileProps.getProperty("yearlyMonth").split(","));
		}
		for(String key : propertyKeys) {
			scheduleMap.put(key, profileProps.get(key));
		}
		ScheduleTaskInput taskInput = ScheduleHandler.getInstance().addSchedule(scheduleMap,4);
		taskInput.getSchedule().scheduleTask(taskInput);
		// The description is returned and stored in the new row, because that row reaches the
		// database only when the caller persists profileDO.
		String scheduleDescription = updateScheduleDescription(taskInput);
		DataAccess.constructDataObject();
		Row row = new Row(testCredentialTaskSchedule);
		row.set("SCHEDULEID",Long.valueOf(taskInput.sched_id));
		row.set("PROFILEID",profileId);
		row.set("TRIGGERDESCRIPTION",scheduleDescription);
		// The last status starts empty until a scheduled run calls updateLastScheduleStatus.
		row.set("LASTSCHEDULESTATUS","");
		profileDO.addRow(row);
	}

	/**
	 * Builds a readable trigger text from the schedule's state and writes it to every schedule row
	 * with this SCHEDULEID. It falls back to the not-available text when the next run cannot be
	 * found.
	 */
	public String updateScheduleDescription(ScheduleTaskInput taskInput) throws DataAccessException, NoDataFoundException
	{
		Schedule schedule = taskInput.getSchedule();
		String triggerDesc = null;
		triggerDesc = NmsUtil.GetString("webclient.general.notavailable");							
		// The state comes from the NGBaseSchedule row in the task's metadata whose ID equals
		// sched_id; if that row is missing, next() throws.
		Row ngBaseRow = (Row) taskInput.metaData.getRows("NGBaseSchedule", new Criteria(new Column("NGBaseSchedule", "ID"), Long.valueOf(taskInput.sched_id), QueryConstants.EQUAL)).next();
		Integer schedStatus = (Integer) ngBaseRow.get("SCHED_STATUS");

		switch(schedStatus.intValue()) {
		case 3: // completed
			if (schedule.toString().equals("Once")) {
				Date lastExecTime = (Date) ngBaseRow.get("LASTEXECUTIONTIME");
				if(lastExecTime != null){
					String time = ReportUtil.getInstance().formatDefaultTime(lastExecTime);
					triggerDesc = MessageFormat.format(NmsUtil.GetString("webclient.general.schedoncecompletedat"),time);
				}
				else {
					triggerDesc = NmsUtil.GetString("webclient.general.schedoncecompleted");
				}
			} else {
				triggerDesc = MessageFormat.format(NmsUtil.GetString("webclient.general.schedulecompleted"), NmsUtil.GetString("webclient.general."+ schedule));
			}
			break;

		case 2: // paused
			if (schedule.toString().equals("Once")) {
				triggerDesc = NmsUtil.GetString("webclient.general.schedoncepaused");
			} else {
				triggerDesc = MessageFormat.format(NmsUtil.GetString("webclient.general.schedulepaused"),schedule);
			}
			break;
		default:
			try {
				// Any other state is described by the next run time; a one-time schedule whose
				// time is at or before now is described as missed, e.g. a time one minute in the
				// past.
				Date nextRunDate = schedule.getNextSchedule(taskInput);
				String nextRun = ReportUtil.getInstance().formatDefaultTime(nextRunDate);

				if (schedule.toString().equals("Once")) {
					if((nextRunDate.compareTo(new Date()) < 0) || (nextRunDate.compareTo(new Date()) == 0 && nextRunDate.getTime()<=new Date().getTime())){
						triggerDesc = MessageFormat.format(NmsUtil.GetString("webclient.general.schedoncemissedat"),nextRun); 
					}
					else{
						triggerDesc = MessageFormat.format(NmsUtil.GetString("webclient.general.scheduledonceat"), nextRun);
					}
				}
				else{
					triggerDesc = MessageFormat.format(NmsUtil.GetString("webclient.general.schednextruntat"), NmsUtil.GetString("webclient.general." + schedule), nextRun);
				}
			}
			catch (NoDataFoundException nde) {
				nde.printStackTrace();
			}
			break;
		}
		//updating trigger description
		UpdateQuery updateQuery = new UpdateQueryImpl(testCredentialTaskSchedule);
		updateQuery.setCriteria(new Criteria(new Column(testCredentialTaskSchedule, "SCHEDULEID"), Long.valueOf(taskInput.sched_id), QueryConstants.EQUAL, true));
		updateQuery.setUpdateColumn("TRIGGERDESCRIPTION",triggerDesc);

		DataAccess.update(updateQuery);
		return triggerDesc;
	}
	
	/**
	 * Always records the success message with the current time for the schedule, whatever the test
	 * results were.
	 */
	public void updateLastScheduleStatus(ScheduleTaskInput taskInput) throws DataAccessException, NoDataFoundException
	{
		String currentTime = ReportUtil.getInstance().formatDefaultTime(new Date());
		String lastScheduleStatus = NmsUtil.GetString("webclient.schedule.credential.successmsg") + " " +currentTime;
		UpdateQuery updateQuery = new UpdateQueryImpl(testCredentialTaskSchedule);
		updateQuery.setCriteria(new Criteria(new Column(testCredentialTaskSchedule, "SCHEDULEID"), Long.valueOf(taskInput.sched_id), QueryConstants.EQUAL, true));
		updateQuery.setUpdateColumn("LASTSCHEDULESTATUS",lastScheduleStatus);
		DataAccess.update(updateQuery);
	}
	
	/**
	 * Sets LASTRUN for the profile, which getReport uses to choose the result set; a failure is
	 * only printed.
	 */
	public void updateLastRun(Object profileId,long executedTime) {
		try {
			UpdateQuery updateQuery = new UpdateQueryImpl(testCredentialProfile);
			updateQuery.setCriteria(new Criteria(new Column(testCredentialProfile, "PROFILEID"), profileId, QueryConstants.EQUAL));
			updateQuery.setUpdateColumn("LASTRUN",executedTime);
			DataAccess.update(updateQuery);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns only PROFILEID for each profile with the exact name; addProfile uses it to learn the
	 * stored id.
	 */
	private DataObject getProfileID(String profileName) throws DataAccessException {
		SelectQuery sq = new SelectQueryImpl(new Table(testCredentialProfile));
		sq.addSelectColumn(new Column(testCredentialProfile, "PROFILEID"));
		sq.setCriteria(new Criteria(new Column(testCredentialProfile, "PROFILENAME"), profileName, QueryConstants.EQUAL));
        return DataAccess.get(sq);
	}

	/**
	 * A lookup failure is reported as false, the same as a name not found.
	 */
	public boolean doesProfileExist(String profileName) {
		try {
			DataObject profileDO = DataAccess.get(testCredentialProfile,new Criteria(new Column(testCredentialProfile,"PROFILENAME"),profileName, QueryConstants.EQUAL));
			return (profileDO.isEmpty()) ? false : true;
		} catch (Exception x) {
			x.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Returns true when the submitted schedule has the same type and every schedule key in it
	 * matches the stored value. Keys present only in the stored map are ignored, and any
	 * exception, such as a missing schedType or value, counts as a change.
	 */
	private boolean equalMaps(Map schMap,Map extSchMap) {
		try {
			if(!schMap.get("schedType").equals(extSchMap.get("schedType")))
			{
				return false;
			}
			for(Object key : schMap.keySet()) {
				if(scheduleKeys.contains((String) key)) {
					// onceMin is compared as a number, so "05" and "5" are equal; a value that is
					// not a number throws and counts as a change.
					if(key.toString().equals("onceMin") && Integer.parseInt(schMap.get(key).toString()) == Integer.parseInt(extSchMap.get(key).toString()))
					{
						continue;
					}
					if(schMap.get(key).equals(extSchMap.get(key)))
					{
						continue;
					}
					else {
						return false;
					}
				}
				else {
					continue;
				}
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * stringPropertyNames skips entries whose key or value is not a String, so only plain form
	 * fields are copied.
	 */
	private Map convertPropertiesToMap(Properties properties) {
		Map map = new HashMap<>();
		Set<String> propertyKeys = properties.stringPropertyNames();
		for(String key : propertyKeys) {
			map.put(key, properties.get(key));
		}
		return map;
	}

	 /**
	  * Each name is quoted and its single quotes doubled, and the last comma is trimmed, e.g. [a,
	  * b'c] gives 'a','b''c'. With an empty list the result is null, and a null list throws.
	  */
	 String getDeviceListAsSingleQuotedCSV(List<String> devices) {
		String singleQuotedCSV = "";
		for (String device : devices) {
			singleQuotedCSV += "'" + device.replace("'", "''") + "'" + ",";
		}
		if (singleQuotedCSV != "") {
			singleQuotedCSV = singleQuotedCSV.substring(0, singleQuotedCSV.length() - 1);
			return singleQuotedCSV;
		}
		return null;
	}
	
	/**
	 * Returns the alert for the entity, or null when the API lookup or checkout fails or no alert
	 * exists. The checked-out alert is unlocked at once, so the caller holds no lock, and a failed
	 * unlock is only printed.
	 */
	public Alert getAlert(String entity) {
		AlertAPI api = null;
		try
		{
			api = (AlertAPI) NmsWrapperUtil.getAPI("AlertAPI");
		}
		catch(Exception e1){return null;}
		Alert alert = null;
		try
		{
			alert = api.checkOutIfAvailable(entity);
		}
		catch(Exception e2){return null;}
		if(api != null && alert != null){
			try{
				api.unlock(alert);
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
		return alert;
	}
	
}
