package com.adventnet.me.opmanager.server.api;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.devicetype.DevicePackageHandler;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.RackViewUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

public class APIDBUtil {

public Map getOverViewCount(String userName){
		
		ResultSet rs=null,rs1=null;
		HashMap toRet=new HashMap();
		String deviceCountQry="SELECT COUNT(DISTINCT(oo.NAME)),oo.Category,pc.PARENTNAME,ManagedObject.STATUS FROM ManagedObject INNER JOIN OpManagerObject oo ON oo.NAME=ManagedObject.NAME INNER JOIN CategoryDefinition cd ON cd.CATEGORYNAME=oo.CATEGORY LEFT JOIN ParentCategory pc ON pc.CATEGORYID=cd.CATEGORYID "+OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("ManagedObject.NAME", userName)+" GROUP BY oo.Category,ManagedObject.STATUS,pc.PARENTNAME";
		try{
			List<String>networkDevList=new ArrayList<String>(Arrays.asList("Router","Switch","Firewall","LoadBalancer","WANAccelerator","Wireless"));
			LinkedHashMap prop=new LinkedHashMap();
			 prop.put("Critical", 0);
			 prop.put("Trouble", 0);
			 prop.put("Attention", 0);
			 prop.put("Service Down", 0);
			 prop.put("Clear", 0);
			 	 
			 // The clones are taken while every count is still 0, so each chart starts with the
			 // same five severities in the same order. The values are immutable Integers, so a
			 // shallow clone keeps the maps independent.
			 LinkedHashMap networkProp=(LinkedHashMap)prop.clone();
			 LinkedHashMap serverProp=(LinkedHashMap)prop.clone();
			 LinkedHashMap virtualProp=(LinkedHashMap)prop.clone();
			 
			 LinkedHashMap alarmProp=(LinkedHashMap)prop.clone();
			 LinkedHashMap networkAlarmProp=(LinkedHashMap)prop.clone();
			 LinkedHashMap serverAlarmProp=(LinkedHashMap)prop.clone();
			 LinkedHashMap virtualAlarmProp=(LinkedHashMap)prop.clone();
			 
			 int totalDevCount=0;
			 int networkDevCount=0;
			 int serverDevCount=0;
			 
			 int totalAlarmCount=0;
			 int networkAlarmCount=0;
			 int serverAlarmCount=0;
			 
			 rs=getResultSet(deviceCountQry);
			 
			 while(rs.next()){
				 int count = rs.getInt(1);
				 String category=rs.getString(2);
				 String parentCategory=rs.getString(3);
				 int status = rs.getInt(4);
				 String severity=SeverityInfo.getInstance().getName(status);
					 if(networkDevList.contains(category) || networkDevList.contains(parentCategory)){
						 if(!networkDevList.contains(category)){
							 // Categories matched only through their parent are added here, so the
							 // alarm loop below also treats them as network. The device query must
							 // therefore run before the alarm query.
							 networkDevList.add(category);
						 }
						 networkDevCount+=count;
						 
						 // A severity name outside the five defaults is added after them and
						 // starts at 0.
						 if(networkProp.get(severity) == null) {
							 networkProp.put(severity, 0);
						 }
						 networkProp.put(severity, ((int)networkProp.get(severity)+count));
					 }
					 else if("Server".equals(category) || "Server".equals(parentCategory) || "DomainController".equals(category) || "DomainController".equals(parentCategory)){
						 serverDevCount+=count;
						 if(serverProp.get(severity) == null) {
							 serverProp.put(severity, 0);
						 }
						 serverProp.put(severity, ((int)serverProp.get(severity)+count));
					 }
					 
					 
					 // Every row counts toward the total, including categories that are neither
					 // network nor server. So allDeviceCount can exceed networkCount plus
					 // serverCount.
					 totalDevCount+=count;
					 if(prop.get(severity) == null) {
						 prop.put(severity, 0);
					 }
					 prop.put(severity, ((int)prop.get(severity)+count));
			 }
			 
			 toRet.put("allDeviceCount",totalDevCount);
			 toRet.put("allDevicesPie", getZCPieData(prop));
			 
			 toRet.put("networkCount",networkDevCount);
			 toRet.put("networkDevicesPie", getZCPieData(networkProp));
			 
			 toRet.put("serverCount",serverDevCount);
			 toRet.put("serverDevicesPie", getZCPieData(serverProp));
			 
			//active alarm count
			 
			 String activeAlarmCountQry = "SELECT COUNT(Alert.ENTITY),Alert.Category,Alert.SEVERITY,pc.PARENTNAME FROM Alert INNER JOIN (select Category,name from OpmanagerObject UNION select URL,NAME from UrlObject ) as oo ON oo.NAME=Alert.SOURCE LEFT JOIN CategoryDefinition cd ON cd.CATEGORYNAME=oo.CATEGORY  LEFT JOIN ParentCategory pc ON pc.CATEGORYID=cd.CATEGORYID "+ OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("Alert.SOURCE", userName) +" where Alert.SEVERITY != 5 GROUP BY Alert.CATEGORY,Alert.SEVERITY,pc.PARENTNAME";
			 
			 // Rows with severity 5 are left out. Alarm sources are matched against both
			 // OpManagerObject names and UrlObject names, so URL alarms count in the total but
			 // fall in neither the network nor the server group unless their category matches.
			 rs1=getResultSet(activeAlarmCountQry);
			 while(rs1.next()){
				 int count = rs1.getInt(1);
				 String category=rs1.getString(2);
				 int status = rs1.getInt(3);
				 String severity=SeverityInfo.getInstance().getName(status);
				 String parentCategory=rs1.getString(4);
				 if(networkDevList.contains(category) || networkDevList.contains(parentCategory)){
					 networkAlarmCount+=count;
					 
					 if(networkAlarmProp.get(severity) == null){
						 networkAlarmProp.put(severity, 0);
					 } 
					 networkAlarmProp.put(severity, (int)networkAlarmProp.get(severity)+count);
				 }
				 else if("Server".equals(category) || "Server".equals(parentCategory) || "DomainController".equals(category) || "DomainController".equals(parentCategory)){
					 serverAlarmCount+=count;
					 if(serverAlarmProp.get(severity) == null){
						 serverAlarmProp.put(severity, 0);
					 } 
					 serverAlarmProp.put(severity, (int)serverAlarmProp.get(severity)+count);
				 }
				 
				 totalAlarmCount+=count;
				 if(alarmProp.get(severity) == null){
					 alarmProp.put(severity, 0);
				 } 
				 alarmProp.put(severity, (int)alarmProp.get(severity)+count);
				 
			 }

			 toRet.put("activeAlarmCount", totalAlarmCount);
			 toRet.put("allAlarmBar", getZCBarData(alarmProp));
			 toRet.put("nwkAlertCount", networkAlarmCount);
			 toRet.put("networkAlarmBar", getZCBarData(networkAlarmProp));
			 toRet.put("alertServerCount", serverAlarmCount);
			 toRet.put("serverAlarmBar", getZCBarData(serverAlarmProp));
			 
			 
			 String vQuery="SELECT ManagedObject.STATUS,COUNT(OpManagerObject.NAME) FROM OpManagerObject INNER JOIN ManagedObject ON OpManagerObject.NAME=ManagedObject.NAME "+ OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("OpManagerObject.NAME", userName) +" WHERE OpManagerObject.VIRTUALTYPE!='' AND OpManagerObject.VIRTUALTYPE!='OPM-DEVICE' GROUP BY ManagedObject.STATUS";
			 int vDevAllCount=0;
				
			 rs1=getResultSet(vQuery);
				while(rs1.next()){
					int status=rs1.getInt(1);
					int devCount=rs1.getInt(2);
					String severity = SeverityInfo.getInstance().getName(status);
					vDevAllCount += devCount;
					// The query groups by status alone, so each status comes back once and put can
					// replace the zero default without adding to it.
					virtualProp.put(severity,devCount);
				}
				
				toRet.put("virtualDevCount", vDevAllCount);
				toRet.put("virtualDevPie", getZCPieData(virtualProp));
				
				String virtualActiveAlarmQry="SELECT Alert.SEVERITY,COUNT(Alert.ENTITY) FROM Alert INNER JOIN OpManagerObject ON OpManagerObject.NAME=Alert.SOURCE "+ OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("Alert.SOURCE", userName) +" WHERE OpManagerObject.VIRTUALTYPE!='' AND OpManagerObject.VIRTUALTYPE!='OPM-DEVICE' AND Alert.SEVERITY != 5 GROUP BY Alert.SEVERITY ";
				int virtualAlertCount=0;
				
				rs=getResultSet(virtualActiveAlarmQry);
				while(rs.next()){
					int status=rs.getInt(1);
					int count=rs.getInt(2);
					String severity= SeverityInfo.getInstance().getName(status);
					virtualAlertCount+=count;
					// As with the virtual devices, each severity arrives once, so put is enough.
					virtualAlarmProp.put(severity, count);
				}
				toRet.put("virtualAlertCount", virtualAlertCount);
				toRet.put("virtualAlertBar", getZCBarData(virtualAlarmProp));

		}catch(Exception e){
			e.printStackTrace();
		}finally{
			// This runs even after a failure. Because exceptions are caught, the caller gets
			// whatever keys were filled before the failure.
			OpManagerLogger.printLog(4, "Dashboard :: getOverviewCout Data ::: "+toRet);
			OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs, null);
			OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs1, null);
		}
		
		return toRet;
	}
	
	/**
	 * Produces one [severity, count] pair per key, in the map's iteration order.
	 */
	public ArrayList getZCPieData(Map prop){
		
		ArrayList toRet=new ArrayList();
		Iterator itrList=prop.keySet().iterator();
		while(itrList.hasNext()){
			String severity =(String)itrList.next();
			Object objArr[] = new Object[2];
			objArr[0]=severity;
			objArr[1]=prop.get(severity);
			toRet.add(objArr);
		}
		return toRet;
	}
	
	/**
	 * Produces one series per severity, each holding a single [severity, count] point.
	 */
	public ArrayList getZCBarData(Map prop){
	
		ArrayList toRet=new ArrayList();
		Iterator itrList=prop.keySet().iterator();
		while(itrList.hasNext()){
			String sev =(String)itrList.next();
			Object arr[] = new Object[2];
			arr[0]=sev;
			arr[1]=prop.get(sev);
			
			List dataList = new ArrayList();
			dataList.add(arr);
			Map newSeriesMap = new HashMap();
			newSeriesMap.put("seriesname",sev);
			newSeriesMap.put("data",dataList);
			
			toRet.add(newSeriesMap);
			
		} 	
		return toRet;
	}	
	
	/**
	 * id is a comma-separated list of numeric poll IDs. Each one is bound to the placeholder at
	 * its position, starting at 1. A token that is not a number throws, and the method returns
	 * whatever was collected so far, which here is an empty map.
	 */
	public Map<String,Properties> getGraphDetailsForPollId(String id) {
		ResultSet rs = null;
		Map<String,Properties> toRet = new HashMap();
		PreparedStatement stmt = null;
		try {
			String query = "Select GRAPHTOPOLLMAP.GRAPHID,GRAPHTYPENAME,POLLID,VendorSubCategory.SUBCATEGORYNAME from GRAPHTOPOLLMAP inner join GRAPHDETAILS on GRAPHDETAILS.GRAPHID=GRAPHTOPOLLMAP.GRAPHID inner join GRAPHTYPE on GRAPHDETAILS.GRAPHTYPEID=GRAPHTYPE.GRAPHTYPEID left join (Select * from VENDORSUBCATEGORYDETAILS where SUBCATEGORYNAME='VPN Monitors')  as VendorSubCategory on GRAPHTOPOLLMAP.GRAPHID=VendorSubCategory.GRAPHID where POLLID IN("+ReportUtil.getQueryParamsFromIdsList(id)+")";
			stmt = ConnectionPool.getInstance().getPreparedStatement(query);
			if(id != null) {
				String[] idArray = id.split(",");
				for(int i = 0; i < idArray.length; i++) {
					stmt.setLong(i+1, Long.parseLong(idArray[i]));
				}
			}
			rs = getResultSet(stmt);
			while(rs.next()) {
				Properties prop = new Properties();
				String graphId = rs.getString(1);
				String graphType = rs.getString(2);
				String pollId = rs.getString(3);
				String vendorSubCategory = rs.getString(4);
				prop.setProperty("graphID", graphId);
				prop.setProperty("graphType", graphType);
				// vendorSubCategory is non-null only when the left join matched a 'VPN Monitors'
				// row for this graph.
				if(vendorSubCategory != null) {
					prop.setProperty("vendorSubCategory", vendorSubCategory);
				}
				// If a poll ID maps to several graphs, the last row read replaces the earlier
				// ones.
				toRet.put(pollId, prop);
			}
			
		}catch(Exception e) {
			e.printStackTrace();
		}finally {
			if(rs != null) {
				try {
					rs.close();
				}catch(SQLException ex){}
			}
			if(stmt != null) {
				try {
					stmt.close();
				}catch(Exception e) {
					e.printStackTrace();
				}
			}
		}
		return toRet;
	}
	
	/**
	 * serviceTableName names a table that is joined on SERVICEDEFINITIONID. The result is sorted
	 * by display name. Returns null both when nothing matches and when the query fails.
	 */
	public DataObject getAppServicesForDevice(String deviceName, String serviceTableName) {
		try
        {
            SelectQuery serviceDefSQ = new SelectQueryImpl(new Table("ServicesDefinition"));
            serviceDefSQ.addSelectColumn(new Column("ServicesDefinition", "*"));
            serviceDefSQ.addSelectColumn(new Column(serviceTableName, "*"));
            serviceDefSQ.addSelectColumn(new Column("Services", "*"));
            serviceDefSQ.addJoin(new Join("ServicesDefinition", serviceTableName, new String[]{
                "SERVICEDEFINITIONID"
            }, new String[]{
                "SERVICEDEFINITIONID"
            }, 2));
            serviceDefSQ.addJoin(new Join("ServicesDefinition", "Services", new String[]{
                "SERVICEDEFINITIONID"
            }, new String[]{
                "SERVICEDEFINITIONID"
            }, 2));
            serviceDefSQ.addSortColumn(new SortColumn("ServicesDefinition", "DISPLAYNAME", true));
            Criteria serviceCri = new Criteria(new Column("Services", "PARENTDEVICENAME"), deviceName, 0);
            serviceDefSQ.setCriteria(serviceCri);
            DataObject servDO = DataAccess.get(serviceDefSQ);
            if (servDO.isEmpty())
            	servDO = null;
            return servDO;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
	}

	public void deleteCustomMonitor(String policyName,String protocol) {
		Properties crit = new Properties();
		crit.setProperty("policyName",policyName);
		crit.setProperty("protocol",protocol);
		List<Properties> auditPropsList=new ArrayList<Properties>();
		Map auditOperations = OpManagerServerUtil.auditOperations;
		try
		{
			PollAPI pollAPI = (PollAPI) NmsUtil.getAPI("PollAPI");
			// Polls are matched on both policyName and protocol.
			Vector<PolledData> pollVect = pollAPI.getObjects("PolledData", crit);
			if (pollVect != null) {
				Iterator<PolledData> itr = pollVect.iterator();
				while (itr.hasNext()) {
					PolledData pd = (PolledData) itr.next();
					pollAPI.removePoll(pd.getKey());
					// One audit entry is built per removed poll.
					Properties auditProps = new Properties();
					auditProps.put("OPERATIONID",auditOperations.get("webclient.api.performancemonitors.add.success") + "");
					auditProps.put("LEVEL", Integer.valueOf(3));
					auditProps.put("TIME", System.currentTimeMillis() + "");
					auditProps.put("MOID", MODBUtil.getInstance().getMoID(pd.getAgent()) + "");
					auditProps.put("DESCRIPTION", pd.getName() + " - " + NmsUtil.GetString("webclient.api.opmanager.ipsla.deletemonitorsuccess"));
					auditPropsList.add(auditProps);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The audit entries are written in finally, so polls removed before an exception are
			// still audited.
			AuditUtil.getInstance().addBulkAuditEntry(auditPropsList);
		}
	}
	
	/**
	 * With deviceAlone, the inner join keeps only members that also have an OpManagerObject row.
	 */
	public List getDeviceListByBV(String bvName,boolean deviceAlone){
		List toRet = new ArrayList();
		ResultSet rs = null;
		PreparedStatement ps=null;
		Map<String, Long> dtMap = DevicePackageHandler.getInstance().getDeviceTypeMap();
		try {
			StringBuffer query=new StringBuffer("select mo.name,mo.displayname, mo.status,mo.TYPE from ManagedObject mo inner join GroupTable gt on gt.membername = mo.name ");
			if(deviceAlone){
				query.append(" inner join OpManagerObject oo on mo.name=oo.name ");
			}
			query.append("  where gt.name =? order by displayname");
			NmsUtil.relapi.getConnectionPool();
			ps = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement(query.toString());
			ps.setString(1, bvName);
			rs = getResultSet(ps);
			while(rs.next()){
				Map map = new HashMap();
				String deviceName = rs.getString(1);
				map.put("deviceName",deviceName);
				map.put("displayName",rs.getString(2));
				int status = rs.getInt(3);
				map.put("statusNum",status);
				map.put("statusStr",SeverityInfo.getInstance().getName(status));
				String moType=rs.getString(4);
				// Floor, Rack and MOGroup keep their own type. Only Floor and Rack also carry a
				// moid.
				if(moType!=null && (moType.equals("Floor") || moType.equals("Rack") || moType.equals("MOGroup"))){
					map.put("type",moType);
					if(moType.equals("Floor") || moType.equals("Rack")){
						long moid=RackViewUtil.getInstance().getRackFloorMoId(deviceName, moType);
						map.put("moid", moid);
					}
				}else if(moType!=null && (dtMap.containsKey(moType) || moType.equals("Unknown"))){
					map.put("type","Device");
				}else{
					// This stores the string "null", not a null value.
					map.put("type","null");
				}
				toRet.add(map);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}finally{
			try {
				if( rs != null ) {
					rs.close();
				}
				if(ps != null){
					ps.close();
				}
			}catch (Exception e){
				e.printStackTrace();
			}
		}
		return toRet;
	}
	/**
	 * Both criteria values are compared as strings. Returns null on failure.
	 */
	private DataObject getDataObject(String tableName, String criCol, long criId, String secCol, String secCri) {
		try {
			Criteria idCriteria = new Criteria(new Column(tableName, criCol), criId + "", 0);
			if (secCol != null) {
				idCriteria = idCriteria.and(new Column(tableName, secCol), secCri + "", 0);
			}
			return DataAccess.get(tableName, idCriteria);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Returns true only when at least one row matched and every delete succeeded. Rows are deleted
	 * one at a time, so a failure partway leaves the earlier deletions in place and returns false.
	 * A null result from getDataObject ends up as false through the catch.
	 */
	public boolean deleteFromProfileCritRules(long critID,String tableName,String compCol,String compVal) {
		boolean flag=false;
		try{
			DataObject dbObj=getDataObject(tableName,"CRITERIAID",critID,compCol,compVal);
			Iterator itr=dbObj.getRows(tableName);
			flag=itr.hasNext();
			while(itr.hasNext()){
				Row row=(Row)itr.next();
				DataAccess.delete(row);
			}
		}catch(Exception e){
			flag=false;
			e.printStackTrace();
		}
		return flag;
	}
	
	public List getProfileCriteriaRules(long critId, String tableName, String critCol, String compCol, String compVal, String selCol) {
        List toRet = new ArrayList();
        try {
            Criteria idCriteria = new Criteria(new Column(tableName, critCol), critId + "", 0);
            if (compCol != null) {
                idCriteria = idCriteria.and(new Column(tableName, compCol), compVal + "", 0);
            }
            DataObject obj = DataAccess.get(tableName, idCriteria);
            Iterator itr = obj.getRows(tableName);
            while (itr.hasNext()) {
                Row r = (Row) itr.next();
                // String.valueOf turns a null column value into the string "null".
                toRet.add(String.valueOf(r.get(selCol)));
            }
        } catch (DataAccessException ex) {
            OpManagerLogger.printErr(1,
                    "Exception occurred while getting criteria rule list properties for the table " + tableName, ex);
        }
        return toRet;
    }

	public boolean hasProfileCriteriaRules(long critId, String tableName, String secCol, String comp) {
        try {
            Criteria idCriteria = new Criteria(new Column(tableName, "CRITERIAID"), critId + "", 0);
            if (secCol != null) {
                idCriteria = idCriteria.and(new Column(tableName, secCol), comp + "", 0);
            }
            DataObject obj = DataAccess.get(tableName, idCriteria);
            return obj.getRows(tableName).hasNext();
        } catch (DataAccessException ex) {
            OpManagerLogger.printErr(1,
                    "Exception occurred while getting criteria rules properties for the table " + tableName, ex);
        }
        // Reached only after a DataAccessException, so a lookup failure reads the same as having
        // no rules.
        return Boolean.FALSE;
    }

}
