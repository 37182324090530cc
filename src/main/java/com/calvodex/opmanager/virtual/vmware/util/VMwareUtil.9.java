package com.calvodex.opmanager.virtual.vmware.util;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.rba.task.VMTasks;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.opmanager.virtual.util.VirtualLogger;
import com.calvodex.opmanager.virtual.util.VirtualizationUtil;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class VMwareUtil {

    public Map<String,Long> vTaskMap = new HashMap<String,Long>();

    public static Map<String,String> nonPerfPollsForEntity = new HashMap<String,String>(2);
    
    static Map auditOperations = OpManagerServerUtil.auditOperations;
    
    /**
     * Builds one map per datastore that has at least one mapped host visible to the caller, with
     * host details under "ChildLists". Returns null when no datastore mapping exists at all, and
     * an empty list when datastores exist but none map to a visible host.
     */
    public static List getAllDatastoreHostMapping(Long customerSiteId) {
		List reptData = null;

		PreparedStatement pStmt = null;
		try {
			ArrayList psStmtValues = new ArrayList(2);
			ArrayList psStmtValTypes = new ArrayList(2);

			StringBuilder selQueryBuf = new StringBuilder();
			selQueryBuf.append("SELECT ENTITY_NAME, VwENTITYMOMAPPING.MOID, ManagedObject.NAME, DISPLAYNAME, ENTITY_ID, MEM_CAPACITY_MB FROM VwENTITYMOMAPPING "
					+ "JOIN VwHOSTPROPS ON VwENTITYMOMAPPING.ENTITY_ID=VwHOSTPROPS.VHOST_ID JOIN ManagedObject ON VwENTITYMOMAPPING.MOID=ManagedObject.MOID ");

			//BV PL
			if (APIUtil.getInstance().getUserName() != null) {
				// The filter adds its own bind values into psStmtValues, so it has to be appended
				// before the site id to keep placeholder order matching value order.
				selQueryBuf.append(OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("ManagedObject.NAME", APIUtil.getInstance().getUserName(), psStmtValues, psStmtValTypes));
			}

			if (customerSiteId != null) {//No I18N
				// This clause starts with WHERE, so it relies on the filter above not adding a
				// WHERE of its own.
				selQueryBuf.append(" WHERE ManagedObject.SITEID=?");
				psStmtValues.add(customerSiteId);
				psStmtValTypes.add(ReportUtil.LONG);
			}
			selQueryBuf.append(" ORDER BY ENTITY_ID");

			ResultSet rs = null;
			Map<Long, Map<String, Object>> hostData = null;

			try {
				pStmt = ConnectionPool.getInstance().getPreparedStatement(selQueryBuf.toString());
				ReportUtil.addPreparedStatementValues(pStmt, psStmtValues, psStmtValTypes);


				rs = pStmt.executeQuery();

				while (rs.next()) {
					// hostData stays null when the query returns no rows, and the lookups below
					// check for that.
					if (hostData == null) {
						hostData = new HashMap();
					}
					Map<String, Object> hData = new HashMap<String, Object>();
					hData.put("DISPLAYNAME", rs.getString("DISPLAYNAME"));//No I18N
					hData.put("NAME", rs.getString("NAME"));//No I18N
					hData.put("MEM_CAPACITY_MB", rs.getString("MEM_CAPACITY_MB"));//No I18N
					// Hosts are keyed by ENTITY_ID, so a datastore only lists hosts that passed
					// the user and site filters of this query.
					hostData.put(rs.getLong("ENTITY_ID"), hData);//No I18N

				}
			}catch (Exception e) {
				VirtualLogger.printErr(1, "API exception -> getAllDatastoreHostMapping -> Problem in getting All Monitored Host Details ", e);//No I18N
			} finally {
				if (rs != null) {
					try {
						rs.close();
						rs = null;
					} catch (Exception se) {
						se.printStackTrace();
					}
				}

				if (pStmt != null) {
					try {
						pStmt.close();
						pStmt = null;
					} catch (Exception e) {
						VirtualLogger.printErr(1, "API exception -> getAllDatastoreHostMapping -> Problem in closing pstmt ", e);//No I18N
					}
				}
			}
			DataObject hostDSObj = null;
			try {
				hostDSObj = VMwareDBUtil.getInstance().getAllDatastoreHostMapping();
			} catch (DataAccessException e) {
				VirtualLogger.printErr(1, "API exception -> getAllDatastoreHostMapping -> Problem in getting All Datastore's DataObject ", e);//No I18N
			}

			if (hostDSObj != null && !hostDSObj.isEmpty()) {
				reptData = new ArrayList();
				try {
					Iterator<Row> iter = hostDSObj.getRows("VwDATASTOREPROPS");//No I18N
					while (iter.hasNext()) {
						Row dRow = iter.next();
						List<Map<String,Object>> hostDetails = new ArrayList<Map<String,Object>>();
						Iterator<Row> innerIter = hostDSObj.getRows("VwHostDatastoreMap",dRow);//No I18N
						while (innerIter.hasNext()) {
							Row dHostMapRow = innerIter.next();
							Long mappedHostid = (Long)dHostMapRow.get("VHOST_ID");
							// Mapped hosts outside the filtered host set are skipped rather than
							// failing.
							if(hostData!=null && hostData.containsKey(mappedHostid)){
								hostDetails.add(hostData.get(mappedHostid));
							}
						}
						// Datastores with no visible host are left out of the report entirely.
						if(!hostDetails.isEmpty()){
							Long dEid = (Long)dRow.get("VDATASTORE_ID");
							Map<String,Object> dsDetails = new HashMap();
							dsDetails.put("FILESYSTEM_TYPE", (String)dRow.get("FILESYSTEM_TYPE"));
							dsDetails.put("CAPACITY_MB", (Long)dRow.get("CAPACITY_MB"));
							dsDetails.put("FREESPACE_MB", (Long)dRow.get("FREESPACE_MB"));
							Row eRow = hostDSObj.getRow("VwENTITYMOMAPPING",dRow);//No I18N
							if(eRow!=null){
								String datastoreName = (String)eRow.get("ENTITY_NAME");
								// The key is never present at this point, so the name from
								// VwENTITYMOMAPPING is always stored.
								if(!dsDetails.containsKey("ENTITY_NAME")){//No I18N
									dsDetails.put("ENTITY_NAME", datastoreName);//No I18N
								}
							}
							
							dsDetails.put("ChildLists", hostDetails);//No I18N
							reptData.add(dsDetails);
						}
					}
				} catch (Exception eee) {
					VirtualLogger.printErr(1, "API exception -> getAllDatastoreHostMapping -> Problem in collecting mapping details for collected datastore's & Host's ", eee);//No I18N
				}
			}
			return reptData;
		} catch (Exception e) {
			VirtualLogger.printErr(1, "API exception -> getAllDatastoreHostMapping -> Problem in getting Data for Datastore vs VMware-Host Mappings ", e);//No I18N
		}
		return reptData;
    }

  /**
   * Same shape as the host mapping, but children are VMs with a localized power state. Returns
   * null when no datastore mapping exists.
   */
  public static List getAllDatastoreVMMapping(Long customerSiteId) {
		List reptData = null;

		PreparedStatement pStmt = null;
		try {
			ArrayList psStmtValues = new ArrayList(2);
			ArrayList psStmtValTypes = new ArrayList(2);

			StringBuilder selQueryBuf = new StringBuilder();
			selQueryBuf.append("SELECT ENTITY_NAME, ManagedObject.NAME, DISPLAYNAME, ENTITY_ID, VM_POWERSTATE, MEMORY_MB FROM VwENTITYMOMAPPING "
					+ "JOIN VwVMPROPS ON VwENTITYMOMAPPING.ENTITY_ID=VwVMPROPS.VM_ID JOIN ManagedObject ON VwENTITYMOMAPPING.MOID=ManagedObject.MOID ");

			//BV PL
			if (APIUtil.getInstance().getUserName() != null) {
				selQueryBuf.append(OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("ManagedObject.NAME", APIUtil.getInstance().getUserName(), psStmtValues, psStmtValTypes));
			}

			if (customerSiteId != null) {//No I18N
				// Depends on the filter above adding no WHERE of its own; its bind values must
				// come first.
				selQueryBuf.append(" WHERE ManagedObject.SITEID=?");
				psStmtValues.add(customerSiteId);
				psStmtValTypes.add(ReportUtil.LONG);
			}
			selQueryBuf.append(" ORDER BY ENTITY_ID ");

			ResultSet rs = null;
			Map<Long, Map<String, Object>> vmData = null;

			try {
				pStmt = ConnectionPool.getInstance().getPreparedStatement(selQueryBuf.toString());
				ReportUtil.addPreparedStatementValues(pStmt, psStmtValues, psStmtValTypes);

				rs = pStmt.executeQuery();

				while (rs.next()) {
					if (vmData == null) {
						vmData = new HashMap();
					}
					Map<String, Object> vData = new HashMap<String, Object>();
					vData.put("DISPLAYNAME", rs.getString("DISPLAYNAME"));//No I18N
					vData.put("NAME", rs.getString("NAME"));//No I18N
					vData.put("MEMORY_MB", rs.getLong("MEMORY_MB"));//No I18N
					// A null VM_POWERSTATE throws here and ends the row loop; rows read so far are
					// kept.
					if(rs.getString("VM_POWERSTATE").equalsIgnoreCase("poweredOff")){//No I18N
						vData.put("POWER STATE",NmsUtil.GetString("webclient.reports.vmwarevm.poweredoff"));//No I18N
					}
					else if(rs.getString("VM_POWERSTATE").equalsIgnoreCase("poweredOn")){//No I18N * Pattern No check Required
						vData.put("POWER STATE",NmsUtil.GetString("webclient.reports.vmwarevm.poweredon"));//No I18N
					}
					else if(rs.getString("VM_POWERSTATE").equalsIgnoreCase("suspended")){//No I18N * Pattern No check Required
						vData.put("POWER STATE",NmsUtil.GetString("webclient.reports.vmwarevm.suspended"));//No I18N
					}
					else{
						// Power states other than the three known ones are shown as stored,
						// without translation.
						vData.put("POWER STATE", rs.getString("VM_POWERSTATE"));//No I18N
					}
					vmData.put(rs.getLong("ENTITY_ID"), vData);//No I18N

				}
			}catch (Exception e) {
				VirtualLogger.printErr(1, "API exception -> getAllDatastoreVMMapping -> Problem in getting All Monitored VM Details ", e);//No I18N
			} finally {
				if (rs != null) {
					try {
						rs.close();
						rs = null;
					} catch (Exception se) {
						se.printStackTrace();
					}
				}

				if (pStmt != null) {
					try {
						pStmt.close();
						pStmt = null;
					} catch (Exception e) {
						VirtualLogger.printErr(1, "API exception -> getAllDatastoreVMMapping -> Problem in closing pstmt ", e);//No I18N
					}
				}
			}
			DataObject vmDSObj = null;
			try {
				vmDSObj = VMwareDBUtil.getInstance().getAllDatastoreVMMapping();
			} catch (DataAccessException e) {
				VirtualLogger.printErr(1, "API exception -> getAllDatastoreVMMapping -> Problem in getting All Datastore's DataObject ", e);//No I18N
			}

			if (vmDSObj != null && !vmDSObj.isEmpty()) {
				reptData = new ArrayList();
				try {
					Iterator<Row> iter = vmDSObj.getRows("VwDATASTOREPROPS");//No I18N
					while (iter.hasNext()) {
						Row dRow = iter.next();
						List<Map<String,Object>> vmDetails = new ArrayList<Map<String,Object>>();
						Iterator<Row> innerIter = vmDSObj.getRows("VwVMDatastoreMap",dRow);//No I18N
						while (innerIter.hasNext()) {
							Row dVMMapRow = innerIter.next();
							Long mappedVMid = (Long)dVMMapRow.get("VM_ID");
							if(vmData!=null && vmData.containsKey(mappedVMid)){
								vmDetails.add(vmData.get(mappedVMid));
							}
						}
						// Datastores with no visible VM are omitted.
						if(!vmDetails.isEmpty()){
							Long dEid = (Long)dRow.get("VDATASTORE_ID");
							Map<String,Object> dsDetails = new HashMap();
							dsDetails.put("FILESYSTEM_TYPE", (String)dRow.get("FILESYSTEM_TYPE"));
							dsDetails.put("CAPACITY_MB", (Long)dRow.get("CAPACITY_MB"));
							dsDetails.put("FREESPACE_MB", (Long)dRow.get("FREESPACE_MB"));
							Row eRow = vmDSObj.getRow("VwENTITYMOMAPPING",dRow);//No I18N
							if(eRow!=null){
								String datastoreName = (String)eRow.get("ENTITY_NAME");
								if(!dsDetails.containsKey("ENTITY_NAME")){//No I18N
									dsDetails.put("ENTITY_NAME", datastoreName);//No I18N
								}
							}
							
							dsDetails.put("ChildLists", vmDetails);//No I18N
							reptData.add(dsDetails);
						}
					}
				} catch (Exception eee) {
					VirtualLogger.printErr(1, "API exception -> getAllDatastoreVMMapping -> Problem in collecting mapping details for collected datastore's & VM's ", eee);//No I18N
				}
			}
			return reptData;
		} catch (Exception e) {
			VirtualLogger.printErr(1, "API exception -> getAllDatastoreVMMapping -> Problem in getting Data for Datastore vs VMware-VM Mappings ", e);//No I18N
		}
		return reptData;
	}

    /**
     * Runs one VM task per device: a device already present in vTaskMap gets "infoerror" set to
     * the task name and a failure audit. The entry is cleared only on a "success" result or an
     * exception, so a result carrying neither "success" nor an exception leaves the device blocked
     * for later calls.
     */
    public Map executeTask(int taskID, String deviceName, long moID, String virtualType) {
        Map result = new HashMap();
        long taskCheck = -1l;
        Properties auditProps = new Properties();
        auditProps.put("TIME",System.currentTimeMillis()+"");
        auditProps.put("MOID",String.valueOf(moID));
        auditProps.put("LEVEL",3);
        String taskName = "";
        try
        {
             Map vTaskIDVsDetailMap = VirtualizationUtil.getTaskIdVsDetailMap(Long.valueOf(taskID));
             taskName = (String)vTaskIDVsDetailMap.get("TASKNAME");
             // A task already running on this device blocks a new one
             if(!vTaskMap.isEmpty() && vTaskMap.containsKey(deviceName))
             {
                taskCheck = vTaskMap.get(deviceName);
             }
             if(taskCheck != -1)
             {
                result.put("infoerror" , vTaskIDVsDetailMap.get("TASKNAME"));
                auditProps.put("OPERATIONID", auditOperations.get("webclient.audit.vmware.task.failure") + "");
                auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.vmware.task.failure.msg"), taskName));// No I18n
                AuditUtil.getInstance().auditEntry(auditProps);
                return result;
             }

             // The device is marked busy before the task starts, so a second call for the same
             // device name sees a non -1 value and is turned away.
             vTaskMap.put(deviceName , (long) taskID);
             OpManagerObject opObj = APIUtil.getInstance().getMO(deviceName);
             result = new VMTasks().executeVMTask(opObj,taskID);
             if(result.get("success") != null)
             {
                 // Busy mark is cleared only when the result carries "success"; an "error" result
                 // without an exception keeps the device in vTaskMap.
                 vTaskMap.remove(deviceName);
             String sucAction = (String)vTaskIDVsDetailMap.get("SUCCESSACTIONS");
                if (sucAction != null && sucAction.equals("PropertyUpdate") && virtualType.equalsIgnoreCase("VMware-VM")) // No I18N
                {
					DataObject moDO = VMwareDBUtil.getVirtualMachineMODO(moID);//NO I18N
					Row entityRow = moDO.getRow("VwENTITYMOMAPPING");
					String entityType = (String) entityRow.get("ENTITY_TYPE");
					Row vmRow = moDO.getRow("VwVMProps", entityRow);
					long vmID = (Long) vmRow.get("VM_ID");//No I18N
					String actionParams = (String)vTaskIDVsDetailMap.get("ACTIONPARAMS");
					// ACTIONPARAMS must hold at least three ';'-separated parts in fixed order,
					// e.g. "TableName=T;ColumnName=C;ColumnVal=V" gives column C set to V. Fewer
					// parts throw, which the catch below turns into a failure audit.
					String[] actionProps = actionParams.split(";");
					String tableName = actionProps[0].replace("TableName=", "");
					String columnName = actionProps[1].replace("ColumnName=", "");
					String columnVal = actionProps[2].replace("ColumnVal=", "");
                    Map propertyMap = new HashMap();
                    propertyMap.put(columnName, columnVal);
                    VMwareDBUtil.getInstance().updateEntityProperties(vmID, entityType, propertyMap);
                }
             }
             // The audit outcome depends only on "error"; a result with neither key is audited as
             // success.
             if(result.get("error") != null){
               auditProps.put("OPERATIONID", auditOperations.get("webclient.audit.vmware.task.failure") + "");
               auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.vmware.task.failure.msg"), taskName));// No I18n
               }                                               
                else{
                auditProps.put("OPERATIONID", auditOperations.get("webclient.audit.vmware.task.success") + "");
                auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.vmware.task.success.msg"), taskName));// No I18n
                }
        }
        catch(Exception e)
        {
             // An exception anywhere in the task frees the device so later calls are not blocked.
             vTaskMap.remove(deviceName);
             e.printStackTrace();
              auditProps.put("OPERATIONID", auditOperations.get("webclient.audit.vmware.task.failure") + "");
              auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.vmware.task.failure.msg"), taskName));// No I18n
              return result;
        }
		finally{
			// Every path writes one audit entry here, including the early-return path above, which
			// already wrote one itself, so that path audits twice.
			AuditUtil.getInstance().auditEntry(auditProps);
		}
        return result;
    }
	/**
	 * Only "Datastore" is handled; any other type, or null, returns null rather than an empty
	 * list.
	 */
	public static List<Map<String,Object>> getGraphNamesForVMwareEntity(String entityType)
	{
		List<Map<String,Object>> graphLists = null;
		if(entityType==null)return graphLists;
		DataObject vEntityGraphsDO = null;
		try
		{	if(entityType.equals("Datastore"))
			{
				vEntityGraphsDO = VMwareDBUtil.getInstance().getVMwareEntityGraphsDO("VMware-Datastore Monitors");//No I18n
			}
			
		}
		catch(DataAccessException e)
		{
			e.printStackTrace();
		}
		if(vEntityGraphsDO ==null || vEntityGraphsDO.isEmpty())
		{
			return graphLists;
		}
		try
		{
			graphLists = new ArrayList();
			Iterator<Row> iter = vEntityGraphsDO.getRows("VENDORSUBCATEGORYDETAILS");//No I18n
			while(iter.hasNext())
			{
				Map<String,Object> graphDetail = new HashMap<String, Object>();
				Row row = iter.next();
				// Each subcategory row is expected to join to one graph row and one poll row; a
				// missing one throws, and the list holds the entries built before it.
				Row graphRow = vEntityGraphsDO.getRow("GRAPHDETAILS",row);//No I18n
				Row pollRow = vEntityGraphsDO.getRow("POLLDATATEMPLATE",row);//No I18n
				graphDetail.put("GRAPHNAME", (String)graphRow.get("GRAPHNAME"));//No I18n
				graphDetail.put("GRAPHID",(Long)graphRow.get("GRAPHID"));//No I18n
				graphDetail.put("OID", (String)pollRow.get("OID"));//No I18n
				graphDetail.put("TIMEINTERVAL",(Long)pollRow.get("TIMEINTERVAL"));//No I18n
				
				graphLists.add(graphDetail);
			}
		}
		catch(Exception ee)
		{
			ee.printStackTrace();
		}
		return graphLists;
	}
	/**
	 * Null is treated as not a non-performance poll instead of being looked up.
	 */
	public static boolean isNonPerfPolling(String oid){
		if(oid==null)return Boolean.FALSE;
		return nonPerfPollsForEntity.containsKey(oid);
	}

	/**
	 * Returns only the first VwENTITYMOMAPPING row; null when nothing matches or on any error.
	 */
	public static Properties getEntityDetailsMODO(String moName){
		try{
			VMwareDBUtil dbUtil = VMwareDBUtil.getInstance();
			DataObject entityDO = VMwareDBUtil.getEntityDetailsMODO(moName);
			if(entityDO==null || entityDO.isEmpty())return null;
			Iterator<Row> entityIter = entityDO.getRows("VwENTITYMOMAPPING");//No I18N
			if(!entityIter.hasNext())return null;
			Row r = entityIter.next();

			Properties toRet = new Properties();
			// setProperty throws on a null ENTITY_TYPE, which the catch turns into a null return.
			toRet.setProperty("ENTITY_TYPE",(String)r.get("ENTITY_TYPE"));//No I18N
			toRet.put("ENTITY_ID",(Long)r.get("ENTITY_ID"));//No I18N
			toRet.put("ENTITY_NAME",(String)r.get("ENTITY_NAME"));//No I18N
			toRet.put("ENTITY_REFID",(String)r.get("ENTITY_REFID"));//No I18N
			return toRet;
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}
    /**
     * Never returns null: on error it returns whatever VMs were gathered before the failure.
     */
    public List<Map> getVMDetailsForDataStore(long vdID) {
        List<Map> vmList = new ArrayList<Map>();
        try {
            VMwareDBUtil dbUtil = VMwareDBUtil.getInstance();
            DataObject vmDO = dbUtil.getDatastoreMappedVirtualMachineDO(vdID);
            if(!vmDO.isEmpty()){
                Iterator entityItr = vmDO.getRows("VwENTITYMOMAPPING");
                while(entityItr.hasNext()){
                    Map vmMap = new HashMap();
                    Row entityRow = (Row) entityItr.next();
                    Row vmRow = vmDO.getRow("VwVMProps",entityRow);
                    Row moRow = vmDO.getRow("ManagedObject",entityRow);
                    
                    vmMap.put("OS_NAME",vmRow.get("OS_NAME"));
                    vmMap.put("VHOST_ID",vmRow.get("VHOST_ID"));
                    vmMap.put("NUM_VCPU",vmRow.get("NUM_VCPU"));
                    vmMap.put("NUM_VDISK",vmRow.get("NUM_VDISK"));
                    vmMap.put("NUM_ETHERNET",vmRow.get("NUM_ETHERNET"));
                    // A null power state throws here and stops the list at the VMs already added.
                    String powerState=vmRow.get("VM_POWERSTATE").toString();
                    if(powerState.equalsIgnoreCase("poweredOn")){//No I18n
                        powerState="On";
                    }else if(powerState.equalsIgnoreCase("poweredOff")){//No I18n
                        powerState="Off";
                    }
                    else if(powerState.equalsIgnoreCase("suspended")){//No I18n
                        powerState="Suspended";
                    }
                    vmMap.put("VM_POWERSTATE",powerState);
                    vmMap.put("VM_CONNECTIONSTATE",vmRow.get("VM_CONNECTIONSTATE"));
                    vmMap.put("MAX_CPU_MHZ",vmRow.get("MAX_CPU_MHZ"));
                    vmMap.put("MAX_MEMORY_MB",vmRow.get("MAX_MEMORY_MB"));
                    vmMap.put("MEM_OVERHEAD_MB",vmRow.get("MEM_OVERHEAD_MB"));
                    vmMap.put("MEMORY_MB",vmRow.get("MEMORY_MB"));
                    // A VM with no ManagedObject row is still listed, named by its entity name,
                    // with no status or IP.
                    if(moRow!=null){
                        vmMap.put("NAME",moRow.get("NAME"));
                        vmMap.put("DISPLAYNAME",moRow.get("DISPLAYNAME"));
                        // A null STATUS fails on unboxing, stopping the list at this VM.
                        int status = (Integer)moRow.get("STATUS");
                        vmMap.put("STATUS",status);
                        vmMap.put("STATUS_STR",VirtualizationUtil.getStatusString(status));
                        Row topoRow = vmDO.getRow("TopoObject", moRow);
                        vmMap.put("IPADDRESS",topoRow.get("IPADDRESS"));
                    }else{
                        vmMap.put("DISPLAYNAME",entityRow.get("ENTITY_NAME"));
                    }
                    vmMap.put("VM_ID",vmRow.get("VM_ID"));
                    // A null IS_ORPHANED fails on unboxing; the flag is stored as the string
                    // "true" or "false".
                    boolean isOrph = (Boolean)vmRow.get("IS_ORPHANED");
                    if(isOrph){
                        vmMap.put("IS_ORPHANED","true");
                    }
                    else{
                        vmMap.put("IS_ORPHANED","false");
                    }
                    vmList.add(vmMap);
                }

            }


        } catch (Exception e) {
            e.printStackTrace();
        }
        return vmList;
    }


}
