package com.adventnet.me.opmanager.server.api;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.management.transaction.PreparedStatementWrapper;
import com.adventnet.management.transaction.UserTransactionException;
import com.adventnet.me.itom.framework.usermgmnt.ITOMAAAUtil;
import com.adventnet.me.opmanager.server.availability.AvailRepGenerator;
import com.adventnet.me.opmanager.server.availability.AvailabilityDataTableHandler;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.nms.store.NmsStorageException;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.opmanager.nutanix.NutanixConstants;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

public class APIDBUtil {
    private static APIDBUtil dbUtil = null;
    
    public Map getCredMappedDevices(String credentialID, String credentialType, boolean excludeAP)throws DataAccessException, NmsStorageException, UserTransactionException, SQLException{
        
        Map toRet = new LinkedHashMap();
        ResultSet rs = null;
        boolean windowsFlag = Boolean.FALSE;
        // only a numeric credential id is put into the query text
        String safeCredentialID = (credentialID != null && credentialID.trim().matches("-?\\d+")) ? credentialID.trim() : "null";
        // A non-numeric id leaves "CREDENTIALID=null" in the query, and an SQL comparison with
        // null matches no row, so the map comes back empty instead of failing.
        StringBuffer queryString;
        // credentialType must not be null. Matching ignores case, and any type other than snmp,
        // windows, vmware or RESTAPI is looked up in the CLI credential map.
        if(credentialType.equalsIgnoreCase("snmp")){
            // excludeAP is honoured only for SNMP credentials; the other branches ignore it.
            if(excludeAP){
                queryString = new StringBuffer("select ManagedObject.Name,ManagedObject.DisplayName from ManagedObject,SNMPCredentialMap,OpManagerObject where SNMPCredentialMap.CREDENTIALID=" + safeCredentialID);
                queryString.append(" and SNMPCredentialMap.MOID=ManagedObject.MOID and OpManagerObject.NAME=ManagedObject.NAME and OpManagerObject.CATEGORY!='WirelessAccessPoint'");
            }else{
                 queryString = new StringBuffer("select ManagedObject.Name,ManagedObject.DisplayName from ManagedObject,SNMPCredentialMap where SNMPCredentialMap.CREDENTIALID=" + safeCredentialID);
                 queryString.append(" and SNMPCredentialMap.MOID=ManagedObject.MOID");
            }
        }else if(credentialType.equalsIgnoreCase("windows")){
            queryString = new StringBuffer("select ManagedObject.Name,ManagedObject.DisplayName from ManagedObject,WMICredentialMap where WMICredentialMap.CREDENTIALID="+safeCredentialID);
            queryString.append(" and WMICredentialMap.MOID=ManagedObject.MOID");	    
            // Marks the one credential type for which the local host's own entry is dropped from
            // the result.
            windowsFlag = Boolean.TRUE;
        }else if(credentialType.equalsIgnoreCase("vmware")){
            queryString = new StringBuffer("select ManagedObject.Name,ManagedObject.DisplayName from ManagedObject,VICredentialMap where VICredentialMap.CREDENTIALID="+safeCredentialID);
            queryString.append(" and VICredentialMap.MOID=ManagedObject.MOID");	    
        }else if(credentialType.equalsIgnoreCase("RESTAPI")){
	    queryString = new StringBuffer("select ManagedObject.Name,ManagedObject.DisplayName from ManagedObject,RESTAPICREDENTIALMAP where RESTAPICREDENTIALMAP.CREDENTIALID="+safeCredentialID);
            queryString.append(" and RESTAPICREDENTIALMAP.MOID=ManagedObject.MOID");	    
	}else {
            queryString = new StringBuffer("select ManagedObject.Name,ManagedObject.DisplayName from ManagedObject,CLICredentialMap where CLICredentialMap.CREDENTIALID="+safeCredentialID);
            queryString.append(" and CLICredentialMap.MOID=ManagedObject.MOID");	    
        }
        // The LinkedHashMap below keeps this display-name order. Rows are keyed by Name, so a
        // repeated name keeps its first position but takes the last row's values.
        queryString.append(" ORDER BY ManagedObject.DisplayName");
        try {
			rs = getResultSet(queryString.toString());

            while(rs.next()){
                String name=rs.getString(1);
                String displayName=rs.getString(2);
                Properties prop=new Properties();
		if(windowsFlag && NmsUtil.localhostDeviceName.equals(name)){
		    continue;
		}
                prop.setProperty("name",name);
                prop.setProperty("displayName",displayName);
                prop.setProperty("compactName", APIUtil.getInstance().getCompactName(displayName,13));
                toRet.put(name,prop);
            }

        }catch (NmsStorageException e) {
            throw e;
        } catch (UserTransactionException e) {
            throw e;
        } catch (SQLException e) {
            throw e;
        } finally{
			// A failure while closing the result set is swallowed so it cannot hide the outcome of
			// the query.
			try{
				if(rs!=null){
					rs.close();
				}
			}catch(Exception e){

			}
        }
        return toRet;
        
    }

    public Map getDeviceLists()throws NmsStorageException, UserTransactionException, SQLException, Exception{
	return getDeviceLists(null);
    }

    public Map getDeviceLists(String type)throws NmsStorageException, UserTransactionException, SQLException, Exception{
	return getDeviceLists(type,null);
    }

    public Map getDeviceLists(String type,String category)throws NmsStorageException, UserTransactionException, SQLException, Exception{
	return getDeviceLists(type,category,false);
    }

    public Map getDeviceLists(String type,String category, boolean excludeStorage)throws NmsStorageException, UserTransactionException, SQLException, Exception{
        // The null literal can only bind to the String probeId overload, not to the boolean
        // excludeIPMI one.
        return getDeviceLists(type,category,excludeStorage,null);
     }
   
     
    public Map getDeviceLists(String type,String category, boolean excludeStorage, boolean excludeIPMI)throws NmsStorageException, UserTransactionException, SQLException, Exception{
        return getDeviceLists(type,category,excludeStorage, null, false, false, excludeIPMI);
    }
    
    public Map getDeviceLists(String type, String category, boolean excludeStorage, String probeId)throws NmsStorageException, UserTransactionException, SQLException, Exception{
        return getDeviceLists(type, category, excludeStorage, probeId, false);
    }

    public Map getDeviceLists(String type,String category, boolean excludeStorage,String probeId,boolean skipLocalhost)throws NmsStorageException, UserTransactionException, SQLException, Exception{
		return getDeviceLists(type,category,excludeStorage,probeId, skipLocalhost, false, false);
    }
    public Map getDeviceLists(String type,String category, boolean excludeStorage,String probeId,boolean skipLocalhost, boolean excludeAP, boolean excludeIPMI)throws NmsStorageException, UserTransactionException, SQLException, Exception{
    	return getDeviceLists(type,category,excludeStorage,probeId, skipLocalhost, excludeAP, excludeIPMI, false);
        }
    /**
     * Type names here are compared case-sensitively. Only the final branch of the type chain adds
     * a "TYPE =?" placeholder; every other recognised type is written into the SQL text.
     */
    public Map getDeviceLists(String type,String category, boolean excludeStorage,String probeId,boolean skipLocalhost, boolean excludeAP, boolean excludeIPMI, boolean excludeAllAccessPoints)throws NmsStorageException, UserTransactionException, SQLException, Exception{
        int index = 0;
        Map toRet = new LinkedHashMap();
        boolean windowsFlag = Boolean.FALSE;
	PreparedStatement ps = null;
        StringBuilder sql = new StringBuilder("select OpManagerObject.NAME, ManagedObject.DISPLAYNAME from OpManagerObject, ManagedObject where OpManagerObject.NAME = ManagedObject.NAME ");
        
        if(type!=null && type.equals("WINDOWS")){
            sql.append(" and VENDORID = (select VENDORID from VENDORDETAILS where NAME='Microsoft')");
            windowsFlag = Boolean.TRUE;
        }else if(type!=null && type.equals("LINUX")){
            sql.append(" and VENDORID != (select VENDORID from VENDORDETAILS where NAME='Microsoft')");
        }else if(type != null && type.equals("ESXServer")){
        sql.append(" AND OpManagerObject.VIRTUALTYPE = '").append("VMware-Host").append("'");
        }else if(type!= null && type.equals("VMwareVirtualMachine")){
        sql.append(" AND OpManagerObject.VIRTUALTYPE = '").append("VMware-VM").append("'");
        }else if(type != null && type.equals("XenServer")){
        sql.append(" AND OpManagerObject.VIRTUALTYPE = '").append("Xen-Host").append("'");
        }else if(type!= null && type.equals("HyperV-Host")){
        sql.append(" AND OpManagerObject.VIRTUALTYPE = '").append("HyperV-Host").append("'");    
        }else if(type!= null && type.equals("HyperV-VM")){
        sql.append(" AND OpManagerObject.VIRTUALTYPE = '").append("HyperV-VM").append("'");    
        }else if(type!= null && type.equals("XenVirtualMachine")){
        sql.append(" AND OpManagerObject.VIRTUALTYPE = '").append("Xen-VM").append("'");
        }else if(type!= null && type.equals(NutanixConstants.nutanix_VM_MOTYPE)){
        sql.append(" AND OpManagerObject.VIRTUALTYPE = '").append(NutanixConstants.nutanix_VM).append("'");
        }else if(type!= null && type.equals(NutanixConstants.nutanix_HOST_MOTYPE)){
        sql.append(" AND OpManagerObject.VIRTUALTYPE = '").append(NutanixConstants.nutanix_HOST).append("'");
        }else if(type!= null && type.equals(NutanixConstants.nutanix_CLUSTER_MOTYPE)){
        sql.append(" AND OpManagerObject.VIRTUALTYPE = '").append(NutanixConstants.nutanix_CLUSTER).append("'");    
        }else if(type!= null && type.equals("RESTAPI")){
        sql.append(" AND ManagedObject.MOID IN (select MOID from RESTAPICREDENTIALMAP) ");    
        }
        else if(type!= null && type.equals("notUnknown")){
        sql.append(" AND TYPE != 'Unknown'");   
        }else if(type!=null && !type.trim().equals("")){
            // A type that is only whitespace adds no filter, because of the trim check above.
            sql.append(" and TYPE =? ");
        }
        if(category!=null && !category.trim().equals("")){
            sql.append(" and CATEGORY = ? ");
        }
        if(excludeStorage){
            sql.append(" and CATEGORY not in ('RAID','FCSwitch','TapeLibrary')");
        }
        if(excludeAP){
            sql.append(" and CATEGORY not in ('WirelessAccessPoint')");
        }
        if(excludeAllAccessPoints){
            sql.append(" and CATEGORY not in (" + getAPCategoryQry() + ")");
        }
        if(excludeIPMI) {
            sql.append(" and CATEGORY not in ('IPMI')");
        }
		if(probeId!=null && !"".equals(probeId)){
			sql.append(" and PROBEID =? ");
		}
        // Placeholders appear in the fixed order type, category, probeId, and the binding below
        // must follow the same order.
        sql.append(" order by DISPLAYNAME ");
		ResultSet rs =null;
        try {        	
			 
			 ps = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement(sql.toString());
							
            // This list must name exactly the types that the chain above handles without a
            // placeholder. A type added there but not here would bind a value to a parameter that
            // does not exist, and every later index would shift.
            if(type!=null && !type.trim().equals("") && !type.equals("WINDOWS") && !type.equals("LINUX") && !type.equals("notUnknown") && !type.equals("ESXServer")
                    && !type.equals("VMwareVirtualMachine") && !type.equals("XenServer") && !type.equals("HyperV-Host") && !type.equals("HyperV-VM") && !type.equals("XenVirtualMachine") 
                    && !type.equals(NutanixConstants.nutanix_VM_MOTYPE) && !type.equals(NutanixConstants.nutanix_HOST_MOTYPE)
                    && !type.equals(NutanixConstants.nutanix_CLUSTER_MOTYPE) && !type.equals("RESTAPI")){
                index++;
                ps.setString(index, type);
            }
            if(category!=null && !category.trim().equals("")){
                index++;
                ps.setString(index, category);
            }
			if(probeId!=null && !"".equals(probeId)){
				index++;
				// A non-numeric probeId throws NumberFormatException here, after the statement is
				// prepared; the finally block still closes it.
				ps.setLong(index, Long.parseLong(probeId));
			}
			
			
			rs = getResultSet(ps);
			
            while(rs.next()){
                String name=rs.getString(1);
                String displayName=rs.getString(2);
                Properties prop=new Properties();
		// skipLocalhost only has an effect when type is WINDOWS.
		if(skipLocalhost && windowsFlag && NmsUtil.localhostDeviceName.equals(name)){
		    continue;
		}
                prop.setProperty("name",name);
                prop.setProperty("displayName",displayName);
                prop.setProperty("compactName", APIUtil.getInstance().getCompactName(displayName,13));
                toRet.put(name,prop);
            }

        }catch (NmsStorageException e) {
            throw e;
        } catch (UserTransactionException e) {
            throw e;
        } catch (SQLException e) {
            throw e;
        } finally{
			OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs,ps);
        }
        return toRet;
    }
	public List getAvailGraphDataForDevice(String deviceName){
		return getAvailGraphDataForDevice(deviceName,null);
	}

     /**
      * Returns "STATE,startMillis,endMillis" strings. Without "last24hours" the window starts at
      * midnight today.
      */
     public List getAvailGraphDataForDevice(String deviceName,String period){
        Timestamp endTime = null;
        Timestamp startTime = null;
        Date date= new Date();
        endTime=new Timestamp(date.getTime());
        startTime=(Timestamp)endTime.clone();
        if(period !=null && period.equals("last24hours")){
                // Timestamp accepts an out-of-range hour and rolls it back into the previous day:
                // at 14:30 the hour becomes -10, which gives 14:30 yesterday.
                startTime.setHours(endTime.getHours()-24);
        }else{
                // Only hours and minutes are cleared. At 14:30:45 the start becomes 00:00:45, with
                // the current milliseconds kept as well.
                startTime.setHours(0);
                startTime.setMinutes(0);
        }
        List toRet = new ArrayList();
        // An unreachable device gets a single "Not Monitored" segment covering the whole window,
        // and nothing else is queried.
        if(AvailRepGenerator.getInstance().isDeviceNotReachable(deviceName)){
            toRet.add("Not Monitored,"+startTime.getTime()+","+endTime.getTime());
            return toRet;
        }
        String[] tables=new String[]{"ParentDown","DownTime","DependentUnavailable","OnHold","OnMaintenance"};
        List tableList=null;
        long moID=MODBUtil.getInstance().getMoID(deviceName);
        Vector notClearList = new Vector();
        for(String tableName:tables){
            tableList=AvailabilityDataTableHandler.getInstance().getTableListForTimeFrame(new Long(startTime.getTime()),new Long(endTime.getTime()),tableName);
            dbUtil.getAvailabilityForDevice(moID,tableName,tableList,startTime,endTime,toRet,notClearList);
        }
       dbUtil.getNotMonitoredData(moID,toRet,notClearList,startTime,endTime);
        Collections.sort(notClearList);
        long todayStartTime = startTime.getTime();
        long endTimeVal = endTime.getTime();
        // The whole window counts as UP only when no outage row and no boundary time was recorded.
        // Rows in toRet with an empty notClearList add no UP segment.
        if(notClearList.isEmpty() && toRet.isEmpty()){
            toRet.add("UP,"+todayStartTime+","+endTimeVal);
        }
        int notClearSize = notClearList.size();
        // The loop needs at least two boundary times. With [a,b,c,d] sorted, i=0 adds UP from the
        // window start to a (if a is later than the start) and UP from d to the window end (if d
        // differs from the end). i=1 then adds UP from b to c and skips ahead by two.
        for(int i=0;i<notClearSize-1;i++){
            long outageStartTime = (Long)notClearList.get(i);
            long outageEndTime =  (Long)notClearList.get(notClearSize-1);
            if(i == 0){
                if(outageStartTime > todayStartTime){
                    toRet.add("UP,"+todayStartTime+","+outageStartTime);
                }
                if(outageEndTime != endTimeVal){
                    toRet.add("UP,"+outageEndTime+","+endTimeVal);
                }
            } else{
                toRet.add("UP,"+notClearList.get(i)+","+notClearList.get(i+1));
                i++;
            }
        }
		return toRet;
    }

	public Map showDevicesForEventLog()throws NmsStorageException, UserTransactionException, SQLException, Exception{

        // A HashMap does not keep the display-name order of the query.
        Map toRet = new HashMap();
		PreparedStatement stmt = null;
		// Only devices from the Microsoft vendor are listed. The left join leaves AGENTNAME null
		// for devices that have no HRDetails row.
		StringBuilder sql = new StringBuilder("select OpManagerObject.NAME, ManagedObject.DISPLAYNAME,HRDetails.AGENTNAME,OpManagerObject.AGENTTYPE from OpManagerObject inner join ManagedObject on OpManagerObject.NAME = ManagedObject.NAME  and VENDORID = (select VENDORID from VENDORDETAILS where NAME='Microsoft') left join HRDetails on HRDetails.AGENTNAME=ManagedObject.NAME order by DISPLAYNAME ");
        ResultSet rs =null;

        try {
			stmt = ConnectionPool.getInstance().getPreparedStatement(sql.toString());
			rs = getResultSet(stmt);


            while(rs.next()){
                String name=rs.getString(1);
                String displayName=rs.getString(2);
                Properties prop=new Properties();
                prop.setProperty("name",name);
                prop.setProperty("displayName",displayName);
                prop.setProperty("compactName", APIUtil.getInstance().getCompactName(displayName,13));
				String agentName = rs.getString(3);
				// Both a SQL null and the literal text "null" count as no associated credential.
				if(agentName!=null && !"null".equalsIgnoreCase(agentName)){
					// These flags are stored as Boolean objects through put, so
					// Properties.getProperty returns null for them; callers must use get.
					prop.put("credentialAssociated", true);
				}else{
					prop.put("credentialAssociated", false);
				}
				String agentType = rs.getString(4);
				if(agentType!=null && agentType.equals("MON-AGENT")){
					prop.put("isAgentDevice", true);
				}else{
					prop.put("isAgentDevice", false);
				}

                toRet.put(name,prop);
                    
            }

        }catch (NmsStorageException e) {
            throw e;
        } catch (UserTransactionException e) {
            throw e;
        } catch (SQLException e) {
            throw e;
        } finally{
			try{
				if(rs!=null){
					rs.close();
				}
			}catch(Exception e){
				throw e;
			}
			if(stmt!=null){
				try{
					stmt.close();
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}
			
        }
        return toRet;
    }

   

   public Map getDevicesForService(String serviceName, boolean isNtService)throws Exception{
       return getDevicesForService(serviceName,isNtService,true);
   }
   
   /**
    * When isNtService and isNTServiceID are both true, serviceName must be a numeric service id.
    * Otherwise it is matched as text: against the NT service name, or, for non-NT services,
    * against ManagedObject.TYPE. isNTServiceID is ignored for non-NT services.
    */
   public Map getDevicesForService(String serviceName,boolean isNtService,boolean isNTServiceID)throws Exception {
       Map toRet=new HashMap();
       String sqlStringForGetDevices=null;
       int prepareStmtForGetDevicesID;
       if(isNtService){
           sqlStringForGetDevices="select ManagedObject.NAME,ManagedObject.DISPLAYNAME from ManagedObject,NTServicesDefinition,NTServices where ManagedObject.MOID=NTServices.deviceMoid and NTServicesDefinition.ID=NTServices.ntServiceID and ";
           if(isNTServiceID){
               sqlStringForGetDevices=sqlStringForGetDevices+"NTServicesDefinition.ID=? order by ManagedObject.DISPLAYNAME";
           }else{
               sqlStringForGetDevices=sqlStringForGetDevices+"NTServicesDefinition.serviceName=? order by ManagedObject.DISPLAYNAME";
           }
       }else{
           // For non-NT services, the devices returned are the ones named by each matching
           // InetService's INTERFACENAME, not the service objects themselves.
           sqlStringForGetDevices="Select NAME,DISPLAYNAME from ManagedObject inner join (select INTERFACENAME from ManagedObject inner join InetService on InetService.NAME = ManagedObject.NAME and ManagedObject.TYPE=?) as ServiceDetails on ManagedObject.NAME=ServiceDetails.INTERFACENAME"; 
       }
       prepareStmtForGetDevicesID = NmsUtil.relapi.getPreparedStatementID(sqlStringForGetDevices);
       PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtForGetDevicesID);
       ResultSet rs = null;
      PreparedStatement preparedStmt = null;
       try{
           preparedStmt = ps.getPreparedStatement();
           if(isNtService && isNTServiceID){
               // A non-numeric id throws NumberFormatException; the finally block still hands the
               // statement back to the pool.
               preparedStmt.setLong(1, Long.parseLong(serviceName));
           } else{
               preparedStmt.setString(1,serviceName);
           }
           rs = getResultSet(preparedStmt);
           while(rs.next()){
              String name=rs.getString(1);
                String displayName=rs.getString(2);
                Properties prop = new Properties();
                prop.setProperty("name",name);
                prop.setProperty("displayName",displayName);
                prop.setProperty("compactName", APIUtil.getInstance().getCompactName(displayName,13));
                toRet.put(name,prop);
           }
       }catch (NmsStorageException e) {
            throw e;
        } catch (UserTransactionException e) {
            throw e;
        } catch (SQLException e) {
            throw e;
        } finally{
            try{
                if(rs!=null){
                    rs.close();
                }
            }catch(Exception e){

            }
            // The pooled statement is handed back rather than closed, so it must not be closed in
            // this method.
            NmsUtil.relapi.returnPreparedStatement(ps);
        }
       return toRet;
   }
     public List getCCTVList() throws Exception{
		List toRet = new ArrayList();
		SelectQuery sqi = new SelectQueryImpl(new Table("Cctv"));
    	// Users with the intfGroupRestricted permission only see CCTVs that are reached through
    	// CctvViews to dashboards, filtered on Dashboard.CREATEDBY against the current user id.
    	if (ITOMAAAUtil.checkUserPermission("intfGroupRestricted")) { //NO I18N
    		sqi.addJoin(new Join("Cctv", "CctvViews", new String[]{"ID"}, new String[] {"CCTVID"}, 2));  //NO I18N
    		sqi.addJoin(new Join("CctvViews", "Dashboard", new String[]{"DASHBOARDID"}, new String[] {"DASHBOARDID"}, 2)); //NO I18N
    		sqi.setCriteria(new Criteria(Column.getColumn("Dashboard", "CREATEDBY"), Long.valueOf(APIUtil.getInstance().getUserId()),0)); //NO I18N
    	}
    	sqi.addSelectColumn(new Column("Cctv","*")); //NO I18N
		DataObject cctvDO = DataAccess.get(sqi);
		Iterator it = cctvDO.getRows("Cctv"); //NO I18N
		while(it.hasNext()) {
			Properties prop = new Properties();
			Row tempRow = (Row)it.next();
			// Columns are read by position 1 to 4, so the mapping depends on the Cctv table's
			// column order. A null in any of them throws NullPointerException at toString.
			prop.setProperty("id",tempRow.get(1).toString()); //NO I18N
			prop.setProperty("name",NmsUtil.GetString(tempRow.get(2).toString())); //NO I18N
			// A non-integer interval throws NumberFormatException and aborts the whole list.
			int interval = Integer.parseInt(tempRow.get(3).toString());
			prop.setProperty("refreshinterval",interval+"");
			prop.setProperty("description",NmsUtil.GetString(tempRow.get(4).toString()));
			toRet.add(prop);
		}
		return toRet;
	}

}
