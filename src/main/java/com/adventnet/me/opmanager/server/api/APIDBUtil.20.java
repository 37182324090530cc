package com.adventnet.me.opmanager.server.api;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.scheduler.DoMaintenance;
import com.adventnet.me.opmanager.server.scheduler.MaintenanceUtil;
import com.adventnet.me.opmanager.server.scheduler.TimeMap;
import com.adventnet.me.opmanager.server.scheduler.persistence.PersistenceUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.TopoDBUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.me.opmanager.server.cache.PolledDataCache;
import com.me.opmanager.server.cache.PolledDataCacheHandler;
import com.me.opmanager.server.cache.PolledDataCacheUtil;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class APIDBUtil {

    /**
     * Returns a device's packet loss for one poll as a whole-number string, or null when there is
     * no value. It normally averages every stored sample. With PACKETLOSS_LASTCOLLECTED set, it
     * uses the latest sample instead.
     */
    public String getPacketLossString(String objectName, long pollID, String statTableName) {
		ResultSet rs = null;
		PreparedStatement ps = null;
		String query = null;
		String packetLossStr = null;
		try {
			ArrayList psStmtValues = new ArrayList();
			ArrayList psStmtValTypes = new ArrayList();
			// The stat table name is spliced into the SQL because placeholders can carry only
			// values. PARENTOBJ and POLLID are bound below, in the order they appear in the text.
			query = "select avg(VAL) from PolledData, "+statTableName+ " where NAME='stat' AND PARENTOBJ=? AND OID='2.2.1.16' AND POLLID= ID AND POLLID=? AND INSTANCE='Packet_Loss' group by ID,INSTANCE";
			psStmtValues.add(objectName);
			psStmtValTypes.add(TopoDBUtil.STRING);
			psStmtValues.add(pollID);
			psStmtValTypes.add(TopoDBUtil.LONG);
			// Latest-sample mode. With the cache on, the answer comes only from the cache and the
			// database is not queried. A missing cache entry yields null.
			if(Boolean.valueOf(NmsUtil.getParameter("PACKETLOSS_LASTCOLLECTED"))){
				if(PolledDataCacheUtil.isCacheEnabled()){
					PolledDataCache pdc = PolledDataCacheHandler.getInstance().getPolledData(pollID);
					if(pdc!=null){
						// Holds the cached entry's monitor while its instance value is read.
						synchronized (pdc) {
							packetLossStr = PolledDataCacheUtil.getIntanceValueAsString(pdc, "Packet_Loss");
						}
					}
					if (packetLossStr != null) {
						packetLossStr = packetLossStr.trim();
						// A stored text of "null" counts as no value.
						if(!packetLossStr.equalsIgnoreCase("null")){
							try {
								// The cast applies before the multiply, so the fraction is dropped
								// toward zero and the *10/10 leaves the integer unchanged. For
								// example, "12.7" gives "12" and "-0.5" gives "0".
								int packetLoss = 10 *  (int) Float.parseFloat(packetLossStr) / 10;
								return String.valueOf(packetLoss);
							} catch (NumberFormatException nfe) {
								nfe.printStackTrace();
								return null;
							}
						}
					}
					return null;
				}
				String subQuery = "Select POLLID, MAX(TTIME) as MAXTIME from  "
						+ statTableName
						+ " where POLLID=? AND INSTANCE='Packet_Loss' group by POLLID";
				query = "Select VAL from PolledData pd inner join ("
						+ subQuery
						+ ") as maxTimes on ID=maxTimes.POLLID inner join "
						+ statTableName
						+ " st on st.TTIME=maxTimes.MAXTIME and NAME='stat' AND PARENTOBJ=? AND OID='2.2.1.16' AND st.POLLID=ID AND st.POLLID=? AND INSTANCE='Packet_Loss'";

				// Rebinds to match this query's placeholder order: the subquery's POLLID comes
				// first, then PARENTOBJ, then the outer POLLID.
				psStmtValues.clear();
				psStmtValTypes.clear();
				psStmtValues.add(pollID);
				psStmtValTypes.add(TopoDBUtil.LONG);

				psStmtValues.add(objectName);
				psStmtValTypes.add(TopoDBUtil.STRING);

				psStmtValues.add(pollID);
				psStmtValTypes.add(TopoDBUtil.LONG);
			}
			TopoDBUtil.getInstance();
			rs = TopoDBUtil.getResultSet(ps, query,psStmtValues,psStmtValTypes);
			if (rs.next()) {
				packetLossStr = rs.getString(1);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
		}
		// Shared parse for both database paths. A missing row, a swallowed exception and "null"
		// text all end in null.
		if (packetLossStr != null) {
			packetLossStr = packetLossStr.trim();
			if(!packetLossStr.equalsIgnoreCase("null")){
					try {
					int packetLoss = 10 *  (int) Float.parseFloat(packetLossStr) / 10;
					return String.valueOf(packetLoss);
				} catch (NumberFormatException nfe) {
					nfe.printStackTrace();
					return null;
				}
			}
		}
		return null;
	}
    
    /**
     * Lists maintenance schedules as maps of lower-cased column name to display text. With
     * filterType "Device", only device schedules that are not currently running are listed, and
     * they carry scheduleStopTime in place of status.
     */
    public List getDowntimeSchedules(HttpServletRequest request) throws SQLException,Exception{
    	String query =null;
    	ResultSet rs =null;
    	PreparedStatement ps = null;
    	List toRet = new ArrayList();
    	Map map = null;
    	try {
    		HttpSession session = request.getSession();
			String selectedLang = (String) session.getAttribute("language");
			// Sessions without a language format dates in English.
			if(selectedLang==null){
				selectedLang="en";
			}
			SimpleDateFormat sdf = new SimpleDateFormat("E, MMM d, yyyy HH:mm:ss",new Locale(selectedLang));
			String dbType = PureServerUtils.getDatabaseName();
			String filterType = request.getParameter("filterType");
			// Each database gets its own SQL for the same columns. type is the part of
			// CS_REPEAT_FREQUENCY before the first '/', so "Weekly/Device" gives "Weekly". status
			// is MS_STATUS with "Running" appended while the task has rows in
			// ElementsOnMaintenance.
			if(dbType.equals("MYSQL")){
				query ="select mt.MS_INSTANCEID as id , mt.MS_NAME as name,case when currentstatus is NULL "
						+"then mt.MS_STATUS  else concat(mt.MS_STATUS,'Running') end as status,SUBSTRING_INDEX(cs1.CS_REPEAT_FREQUENCY,'/',1) as type,"
						+"TI_SCHEDULETIME as nextScheduledTime from MaintenanceTask mt "
						+"left join CalendarSchedule cs1  on mt.MS_UNMANAGE_SCHEDULEID = cs1.CS_SCHEDULEID "
						+"left join CalendarSchedule cs2 on mt.MS_MANAGE_SCHEDULEID = cs2.CS_SCHEDULEID "
						+"left join TaskInput ti on mt.MS_UNMANAGE_SCHEDULEID = ti.TI_SCHEDULEID "
						+"left join (select distinct (TASKID) as currentstatus from ElementsOnMaintenance ) as currentstats on mt.MS_INSTANCEID=currentstats.currentstatus";					
			}else if(dbType.equals("POSTGRESQL")){
				query ="select mt.MS_INSTANCEID as id, mt.MS_NAME as name,case when currentstatus is NULL then mt.MS_STATUS  "
						+"else concat(mt.MS_STATUS,'Running') end as status,"
						+"split_part(cs1.CS_REPEAT_FREQUENCY,'/',1) as type,"
						+"TI_SCHEDULETIME as nextScheduledTime "
						+"from MaintenanceTask mt "
						+"left join CalendarSchedule cs1  on mt.MS_UNMANAGE_SCHEDULEID = cs1.CS_SCHEDULEID "
						+"left join CalendarSchedule cs2 on mt.MS_MANAGE_SCHEDULEID = cs2.CS_SCHEDULEID "
						+"left join TaskInput ti on mt.MS_UNMANAGE_SCHEDULEID = ti.TI_SCHEDULEID "
						+"left join (select distinct (TASKID) as currentstatus from ElementsOnMaintenance ) as currentstats on mt.MS_INSTANCEID=currentstats.currentstatus";
				// Device filter: the part after '/' must be DEVICE, and tasks with elements
				// currently on maintenance are excluded.
				if ("Device".equalsIgnoreCase(filterType)) {
					query = "select mt.MS_INSTANCEID as id, mt.MS_NAME as name, split_part(cs1.CS_REPEAT_FREQUENCY,'/',1) as type, umti.TI_SCHEDULETIME as nextScheduledTime, mti.TI_SCHEDULETIME as scheduleStopTime from MaintenanceTask mt " + "left join CalendarSchedule cs1 on mt.MS_UNMANAGE_SCHEDULEID = cs1.CS_SCHEDULEID " + "left join CalendarSchedule cs2 on mt.MS_MANAGE_SCHEDULEID = cs2.CS_SCHEDULEID " + "left join TaskInput umti on mt.MS_UNMANAGE_SCHEDULEID = umti.TI_SCHEDULEID " + "left join TaskInput mti on mt.MS_MANAGE_SCHEDULEID = mti.TI_SCHEDULEID " + "where mt.MS_INSTANCEID not in (select distinct (TASKID) as currentstatus from ElementsOnMaintenance) and upper(split_part(cs1.CS_REPEAT_FREQUENCY,'/',2)) = 'DEVICE'";
				}
			}else if(dbType.equals("MSSQL")){
				query = "select mt.MS_INSTANCEID as id, mt.MS_NAME as name,case when currentstatus is NULL then mt.MS_STATUS  " +
					"else mt.MS_STATUS+'Running' end as status, " +
					"SUBSTRING(cs1.CS_REPEAT_FREQUENCY,1,charindex('/',cs1.CS_REPEAT_FREQUENCY)-1) as type, "+
					"TI_SCHEDULETIME as nextScheduledTime from MaintenanceTask mt "+
					"left join CalendarSchedule cs1 on mt.MS_UNMANAGE_SCHEDULEID = cs1.CS_SCHEDULEID "+
					"left join CalendarSchedule cs2 on mt.MS_MANAGE_SCHEDULEID = cs2.CS_SCHEDULEID "+
					"left join TaskInput ti on mt.MS_UNMANAGE_SCHEDULEID = ti.TI_SCHEDULEID "+
					"left join(select distinct (TASKID) as currentstatus from ElementsOnMaintenance ) as currentstats on mt.MS_INSTANCEID=currentstats.currentstatus";
				
				if ("Device".equalsIgnoreCase(filterType)) {
					query = "select mt.MS_INSTANCEID as id, mt.MS_NAME as name, SUBSTRING(cs1.CS_REPEAT_FREQUENCY,1,charindex('/',cs1.CS_REPEAT_FREQUENCY)-1) as type, umti.TI_SCHEDULETIME as nextScheduledTime, mti.TI_SCHEDULETIME as scheduleStopTime from MaintenanceTask mt " + "left join CalendarSchedule cs1 on mt.MS_UNMANAGE_SCHEDULEID = cs1.CS_SCHEDULEID " + "left join CalendarSchedule cs2 on mt.MS_MANAGE_SCHEDULEID = cs2.CS_SCHEDULEID " + "left join TaskInput umti on mt.MS_UNMANAGE_SCHEDULEID = umti.TI_SCHEDULEID " + "left join TaskInput mti on mt.MS_MANAGE_SCHEDULEID = mti.TI_SCHEDULEID " + "where mt.MS_INSTANCEID not in (select distinct (TASKID) as currentstatus from ElementsOnMaintenance) and SUBSTRING(cs1.CS_REPEAT_FREQUENCY,charindex('/',cs1.CS_REPEAT_FREQUENCY)+1,6) = 'Device'";
				}
			}
			
			TopoDBUtil.getInstance();
			rs = TopoDBUtil.getResultSet(ps, query,new ArrayList(),new ArrayList());
			ResultSetMetaData metaData =  rs.getMetaData();
			int columnCount = metaData.getColumnCount();
			while(rs.next()){
				map = new HashMap();
				for (int i = 1 ; i <= columnCount ; i++) {
					String colName = metaData.getColumnName(i);
					String colValue = "";
					Object obj = rs.getObject(i);
					String value=null;
					// SQL NULL is shown as "Not Available", so every column still gets an entry.
					if(obj==null){
						if(value==null){
							value = "Not Available";
						}
					} else if(!(obj instanceof Timestamp)){
						value = obj.toString();
					} else {
						// format timestamp values with the user's locale
						if(obj!=null){
							// Timestamps become text in the session locale, so later checks on the
							// year work on formatted strings.
							value = ((java.sql.Timestamp)obj).getTime()+"";
							value = sdf.format(new Timestamp(Long.parseLong(value)));
						}
					}
					if(value!=null && !"".equals(value)){
						if("type".equalsIgnoreCase(colName)){
							if(value.equals("Daily")){
								colValue = NmsUtil.GetString("webclient.downtime.schedule.everyday");
							} else if(value.equals("Weekly")){
								colValue = NmsUtil.GetString("webclient.downtime.schedule.everyweek");
							} else if(value.equals("OnceOnly")){
								colValue = NmsUtil.GetString("webclient.downtime.schedule.once");
							} else if(value.startsWith("Monthly")){
								colValue = NmsUtil.GetString("webclient.admin.scheduledt.monthly");
							}
						} else if("status".equalsIgnoreCase(colName)){
							// statusNum gives a sortable code: 0 disabled, 1 enabled, 2 running, 3
							// finished. A status whose text contains 1970 or 1969 counts as
							// finished.
							if(value.indexOf("1970")!=-1 || value.indexOf("1969")!=-1){
								colValue = NmsUtil.GetString("webclient.swmigration.status.finished");
								map.put("statusNum", "3");
							} else if(value.equals("EnabledRunning")){
								colValue = NmsUtil.GetString("webclient.admin.scheduledt.progress");
								map.put("statusNum", "2");
							} else if(value.equals("Enabled")){
								colValue = NmsUtil.GetString("webclient.admin.scheduledt.enabled");
								map.put("statusNum", "1");
							} else if(value.equals("Disabled")){
								colValue = NmsUtil.GetString("webclient.admin.scheduledt.disabled");
								map.put("statusNum", "0");
							}
						} else if("id".equalsIgnoreCase(colName)) {
							colValue = value;
						} else{
							if(value.length()>30){
								colValue=value.substring(0,30)+"...";
							} else if(value.equals("Not Available")) {
								colValue = value;
							}else if(obj instanceof Timestamp){
								colValue = ReportUtil.getInstance().formatDefaultTime(sdf.parse(value));
							}
							colValue = value;
						}
						// A next run time that formats into 1970 or 1969 is shown as finished. For
						// a running task it shows "-" instead. This relies on status preceding
						// nextScheduledTime in the select list, so statusNum is already set when
						// this column is reached.
						if((colValue.indexOf("1970")!=-1 || colValue.indexOf("1969")!=-1) && "nextscheduledtime".equalsIgnoreCase(colName)){
							colValue = NmsUtil.GetString("webclient.swmigration.status.finished");
							if(map.get("statusNum")!=null && map.get("statusNum").equals("2")){
								colValue="-";
							}
						}
						if((colValue.indexOf("1970")!=-1 || colValue.indexOf("1969")!=-1) && "schedulestoptime".equalsIgnoreCase(colName)){
							colValue = NmsUtil.GetString("webclient.swmigration.status.finished");
						}
						
						// Keys are lower-cased, so callers read "nextscheduledtime" and
						// "schedulestoptime" whatever case the driver reports.
						map.put(colName.toLowerCase(), colValue);
					}
				}
				String onceOnlyType = NmsUtil.GetString("webclient.downtime.schedule.once");
				String finished = NmsUtil.GetString("webclient.swmigration.status.finished");
				// With the Device filter, once-only schedules that have already finished are
				// dropped from the list.
				if ("Device".equalsIgnoreCase(filterType) && (onceOnlyType.equalsIgnoreCase(map.get("type").toString())) && (finished.equalsIgnoreCase(map.get("nextscheduledtime").toString()))) {
					//for once only downtime schedule
				} else {
					toRet.add(map);
				}
			}
    	} catch(SQLException e){
    		e.printStackTrace();
    		// The original trace goes only to stderr. The caller receives a bare exception of the
    		// same broad kind.
    		throw new SQLException();
    	} catch(Exception exp){
    		exp.printStackTrace();
    		throw new Exception();
    	} finally{
    		OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
    	}
		return toRet;
	}

	/**
	 * True only if the task's status row ends with the "Running" suffix, meaning some element is
	 * on maintenance for it now. Every failure yields false.
	 */
	public boolean isDowntimeScheduleRunning(String scheduleId) throws SQLException{
		String dbType = PureServerUtils.getDatabaseName();
		String query = "";
		boolean isRunning = false;
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		// A null or empty id returns false without touching the database.
		if (scheduleId == null || "".equals(scheduleId)) {
			return isRunning;
		}
		
		if(dbType.equals("POSTGRESQL")){
			query = "select case when currentstatus is NULL then mt.MS_STATUS  "
					+"else concat(mt.MS_STATUS,'Running') end as status "
					+"from MaintenanceTask mt "
					+"left join CalendarSchedule cs1 on mt.MS_UNMANAGE_SCHEDULEID = cs1.CS_SCHEDULEID "
					+"left join CalendarSchedule cs2 on mt.MS_MANAGE_SCHEDULEID = cs2.CS_SCHEDULEID "
					+"left join TaskInput ti on mt.MS_UNMANAGE_SCHEDULEID = ti.TI_SCHEDULEID "
					+"left join (select distinct (TASKID) as currentstatus from ElementsOnMaintenance ) as currentstats on mt.MS_INSTANCEID=currentstats.currentstatus WHERE mt.MS_INSTANCEID = ?";
		} else if(dbType.equals("MSSQL")){
			query = "select case when currentstatus is NULL then mt.MS_STATUS  else mt.MS_STATUS+'Running' "
					+"end as status from MaintenanceTask mt "
					+"left join CalendarSchedule cs1 on mt.MS_UNMANAGE_SCHEDULEID = cs1.CS_SCHEDULEID "
					+"left join CalendarSchedule cs2 on mt.MS_MANAGE_SCHEDULEID = cs2.CS_SCHEDULEID "
					+"left join TaskInput ti on mt.MS_UNMANAGE_SCHEDULEID = ti.TI_SCHEDULEID "
					+"left join(select distinct (TASKID) as currentstatus from ElementsOnMaintenance ) "
					+"as currentstats on mt.MS_INSTANCEID=currentstats.currentstatus WHERE mt.MS_INSTANCEID = ?";
		}
		
		try {
			ps = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement(query);
			// A non-numeric id throws here and is caught below, giving false.
			ps.setLong(1, Long.parseLong(scheduleId));
			rs = getResultSet(ps);
			while (rs.next()) {
				if (rs.getString(1).contains("Running")) {
					isRunning = true;
					break;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
		}
		
		return isRunning;
		
	}

    /**
     * Deletes a maintenance task along with its manage and unmanage schedules and group mappings,
     * writes an audit entry, and ends maintenance on its devices. Failures are printed only, and
     * the method returns true in every case, including a null parameter.
     */
    public boolean deleteSchedules(String parameter) throws Exception {
    	Map operationsMap = OpManagerServerUtil.auditOperations;
		if (parameter != null) {
			try {
				// One row per schedule that the task uses, either as its manage or its unmanage
				// schedule. Both placeholders take the same id.
				String selectSQL = "select OPMSchedule.S_SCHEDULEID,mt1.MS_NAME from OPMSchedule  "+
					"left join  MaintenanceTask mt1 on  OPMSchedule.S_SCHEDULEID = mt1.MS_MANAGE_SCHEDULEID left join "+
					" MaintenanceTask mt2 on  OPMSchedule.S_SCHEDULEID = mt2.MS_UNMANAGE_SCHEDULEID "+
					"where mt1.MS_INSTANCEID in ( ? ) or mt2.MS_INSTANCEID in ( ? )";
				ArrayList psStmtValues = new ArrayList();
				ArrayList psStmtValTypes = new ArrayList();
				psStmtValues.add(parameter);
				psStmtValTypes.add(TopoDBUtil.LONG);

				psStmtValues.add(parameter);
				psStmtValTypes.add(TopoDBUtil.LONG);

				// The same query is read twice: as OPMSchedule rows for the schedule ids, and as
				// MaintenanceTask rows for the task names used in the audit text.
				com.adventnet.me.opmanager.server.scheduler.persistence.DataObject dataObj = PersistenceUtil
						.constructDO(selectSQL, "OPMSchedule",psStmtValues,psStmtValTypes);
				com.adventnet.me.opmanager.server.scheduler.persistence.DataObject mainObj = PersistenceUtil
						.constructDO(selectSQL, "MaintenanceTask",psStmtValues,psStmtValTypes);
				List rowsList = dataObj.getRows("OPMSchedule");
				List schList = mainObj.getRows("MaintenanceTask");
				long[] schedules = new long[rowsList.size()];
				for (int i = 0; i < schedules.length; i++) {
					com.adventnet.me.opmanager.server.scheduler.persistence.Row row = (com.adventnet.me.opmanager.server.scheduler.persistence.Row) rowsList
							.get(i);
					schedules[i] = row.getLong("S_SCHEDULEID");
					// Each schedule is dropped from the in-memory time map before its persisted
					// rows are removed.
					TimeMap.removeFromTimeMap(row.getLong("S_SCHEDULEID"));
				}
				// Mail for the downtime is updated before any rows are deleted.
				MaintenanceUtil.getInstance().updateMailForDowntime(Long.parseLong(parameter), null, "delete");
				Properties auditProps = new Properties();
				long[] mainRowsList = new long[schList.size()];
				StringBuffer mainRowName = new StringBuffer();
				for (int r = 0; r < mainRowsList.length; r++) {
					com.adventnet.me.opmanager.server.scheduler.persistence.Row mainRow = (com.adventnet.me.opmanager.server.scheduler.persistence.Row) schList
							.get(r);
					String mainName = mainRow.getString("MS_NAME");
					// Blank names and the text "null" are left out of the audit description.
					if (mainName != null && !mainName.equals("") && !mainName.equalsIgnoreCase("null")) {
						mainRowName.append(mainName);
						if (r + 1 != mainRowsList.length) {
							mainRowName.append(",");
						}
					}
				}
				// The audit entry is written in every case. Level 3 marks success; level 1 marks
				// failure, with the failure text in the description.
				try {
					auditProps.put("OPERATIONID",operationsMap.get("webclient.audit.deletedowntime")+ "");
					auditProps.put("TIME", System.currentTimeMillis() + "");
					auditProps.put("DESCRIPTION", mainRowName.toString()
							+ " - "
							+ NmsUtil.GetString("webclient.audit.deletedowntime"));
					auditProps.put("MOID", "-1");
					auditProps.put("LEVEL", 3);
					// Schedule and mapping removal sit inside this try so that their failure is
					// what the audit records.
					PersistenceUtil.removeSchedules(schedules);
					PersistenceUtil.removeGroupScheduleMappings(Long.parseLong(parameter));

				} catch (Exception ex) {
					ex.printStackTrace();
					auditProps.put("DESCRIPTION",mainRowName.toString()
							+ " - "
							+ NmsUtil.GetString("webclient.audit.downtimefailure"));
					auditProps.put("LEVEL", 1);
				} finally {
					AuditUtil.getInstance().auditEntry(auditProps);
				}
				// The device map is read before the task is removed, so it holds the task's
				// devices as they stood before deletion.
				Map deviceMap = getMaintenanceDeviceMap(parameter);
				PersistenceUtil.removeMaintenanceTask(Long.parseLong(parameter));

				DoMaintenance doMaintenance = new DoMaintenance();
				String[] taskIds = parameter.split(",");
				
				for(int i=0;i<taskIds.length;i++) {
					List deviceList = (List) deviceMap.get(taskIds[i]);
					// The dependency map is fetched again for each task id.
					Map dependencyDevicesMap = MaintenanceUtil.getDependencyWithSeverityMap();
					if (deviceList!=null) {
						for (int j = 0; j < deviceList.size(); j++) {
							// Ends maintenance for each device in turn. The full device list is
							// passed along with each one.
							doMaintenance.endMaintenance((String) deviceList.get(j),new Long(taskIds[i]),dependencyDevicesMap,deviceList);
						}	
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return true;
    }

}
