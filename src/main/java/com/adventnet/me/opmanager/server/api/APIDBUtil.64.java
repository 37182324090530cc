package com.adventnet.me.opmanager.server.api;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.management.transaction.PreparedStatementWrapper;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.urlmonitor.UrlObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.start.opm.StartupHandlerUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class APIDBUtil {

	public Map getAssociatedServicesInMonitorProfile(long monitorGroupID){
		Map<String,Map> servicesMap = new HashMap<>();
		try{
			SelectQuery sq = new SelectQueryImpl(new Table("MonitorGroupToServiceMonitors"));
			sq.addSelectColumn(new Column("MonitorGroupToServiceMonitors", "*"));
			sq.addSelectColumn(new Column("TCPServicesDefinition", "*"));
			// join type 2: inner join
			sq.addJoin(new Join("MonitorGroupToServiceMonitors","TCPServicesDefinition",new String[]{"MONITORNAME"},new String[]{"SERVICENAME"},2));
			// comparator 0: equal
			sq.setCriteria(new Criteria(new Column("MonitorGroupToServiceMonitors","MONITORGROUPID"),Long.valueOf(monitorGroupID),0));
			DataObject dObj = DataAccess.get(sq);
			if(!dObj.isEmpty()){
				Iterator itr = dObj.getRows("MonitorGroupToServiceMonitors");
				while(itr.hasNext()){
					Row serviceRow = (Row)itr.next();
					Map<String,Integer> detailsMap = new HashMap<>();
					detailsMap.put("timeout", (Integer) serviceRow.get("TIMEOUT"));
					detailsMap.put("failureThreshold", (Integer) serviceRow.get("FAILURETHRESHOLD"));
					// Keyed by monitor name, so a later row with the same name replaces an earlier
					// one.
					servicesMap.put((String)serviceRow.get("MONITORNAME"), detailsMap);
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		// An empty map means no services or a failed query; callers cannot tell which.
		return servicesMap;
	}

	/**
	 * True only when a URL-type ManagedObject with this name and a PARENTKEY equal to "NULL"
	 * exists. Query errors return false.
	 */
	public boolean isGlobalURLMonitor(String moName){
			SelectQuery sq = new SelectQueryImpl(new Table("ManagedObject"));
			sq.addSelectColumn(new Column("ManagedObject", "*"));
			sq.setCriteria(new Criteria(new Column("ManagedObject", "NAME"),
											moName,0).and(new Criteria(new Column("ManagedObject","PARENTKEY"),"NULL",0)).and(new Column("ManagedObject","TYPE"),"URL",0));
				try{
					DataObject dObj = DataAccess.get(sq);
					if(dObj == null || dObj.isEmpty()){
						return false;
					}
					return true;
				}catch(Exception e){
					e.printStackTrace();
				}
				return false;
	}

	public void saveStartupLogsinDB(){
		BufferedReader br = null;
		try{
			File startupLogFile = new File(FileConstants.STARTUP_LOGACTION_FILE);
			if(startupLogFile.exists()){
				br = new BufferedReader(new FileReader(startupLogFile));
				String line = null;
				DataObject data = DataAccess.constructDataObject();
				while ((line = br.readLine()) != null) {
					// Each stored message holds at most the first 500 characters of a line.
					if(line.length()>500){
						line = line.substring(0, 500);
					}
					Row row = new Row("StartupLogDetails");
					row.set("Message",line);
					row.set("LASTUPDATEDTIME",new Timestamp(System.currentTimeMillis()));
					data.addRow(row);
				}
				// All lines are inserted in a single add, so an insert failure stores none of
				// them.
				DataAccess.add(data);
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			try{
				if(br != null){
					br.close();
				}
			}catch(Exception ex){
				ex.printStackTrace();
			}
			// The action file is deleted in finally, so its lines are lost if reading or inserting
			// failed.
			StartupHandlerUtil.getInstance().deleteStartupLogActionFile();
		}
	}


  public Map<String, Properties> getAgentDialsInfo() {
		Map<String, Properties> toRet = new HashMap<>();
		java.sql.ResultSet rs = null;
		java.sql.PreparedStatement ps = null;
		try{
                     String query = "SELECT GRAPHNAME, YAXISTEXT, DISPLAYNAME FROM GRAPHDETAILS WHERE GRAPHNAME IN ('WMI-CPUUtilization', 'WMI-MemoryUtilization', 'WMI-DiskUtilization')";
                     ps = ConnectionPool.getInstance().getPreparedStatement(query);
                     rs = ps.executeQuery();
                     while(rs.next()){
                   	  Properties prp = new Properties();
                   	  String graphName = rs.getString("GRAPHNAME");
                   	  String yAxisText = rs.getString("YAXISTEXT");
                   	  String dialType = "number";
                   	  // Percent units are drawn as a meter and all other units as a plain number.
                   	  // The localized "Percentage" text is also accepted.
                   	  if(yAxisText.equals("%") || yAxisText.equalsIgnoreCase("percentage") || yAxisText.equalsIgnoreCase(NmsUtil.GetString("Percentage"))){
                   		  dialType = "meter";
                   	  }
                   	  prp.setProperty("dialType", dialType); // No I18N
                   	  prp.setProperty("unit", yAxisText); // No I18N
                   	  prp.setProperty("displayName", rs.getString("DISPLAYNAME")); //No i18N
                   	  // The map is keyed by graph name, matching the policyName lookup in
                   	  // getAgentDialData.
                   	  toRet.put(graphName, prp);
                     }
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			try {
				if(rs != null){
					rs.close();
				}
				if(ps != null){
					ps.close();
				}
			}catch(Exception e) {
				e.printStackTrace();
			}
		}
		return toRet;
	}

  public HashMap getAgentDialData(String objName,String statTableName,Map<String, Properties> dialGraphs) {
		Map perfMonitors = APIUtil.getInstance().getDevicePerformanceMonitors(objName, statTableName);
		List monitorsList = (ArrayList)perfMonitors.get("monitors");
		HashMap dialDataMap = new HashMap();
                try{
                     Properties temp = null;
                     HashMap tempHash = null;
                     Map dataMap = null;
                     List dataList = null;
                     Iterator itrList = monitorsList.iterator();
                     while(itrList.hasNext()){
                          try{
                        	  temp = (Properties) itrList.next();
                        	  String pollKey = temp.getProperty("policyName","");
                        	  // Only monitors whose policy name is one of the requested dial
                        	  // graphs are kept.
                        	  if(dialGraphs.get(pollKey) == null){
                        		  continue;
                        	  }
                        	 tempHash = new HashMap();
                        	 tempHash.put("displayName",temp.getProperty("DISPLAYNAME",""));
                        	 String dialType = dialGraphs.get(pollKey).getProperty("dialType");
                        	 tempHash.put("dialType",dialType);
                             if (temp.getProperty("lastCollectedTime") != null && temp.get("data") != null) {
                            	tempHash.put("protocol", temp.getProperty("Protocol",""));
                            	tempHash.put("pollKey",pollKey);
                            	tempHash.put("pollId",temp.getProperty("pollId"));
                            	tempHash.put("period",temp.getProperty("interval",""));
                            	dataList =  (ArrayList)temp.get("data");
                           		// Only the first data sample is shown on the dial.
                           		dataMap = (HashMap)dataList.get(0);
                            	tempHash.put("value", dataMap.get("value"));
                            	String pdName = temp.getProperty("name","");
                            	tempHash.put("pdName", pdName);
                            	String graphType = temp.getProperty("graphType");
                            	tempHash.put("unit", dialGraphs.get(pollKey).getProperty("unit"));
                            	String graphId = temp.getProperty("GRAPHID");
                                String thresholdEnabled = temp.getProperty("THRESHOLDENABLED");
                                tempHash.put("thresholdEnabled", thresholdEnabled);
                                // 5 is the severity when thresholds are off or no image matches.
                                // The checks run in order, so attention (3) wins over trouble (2),
                                // which wins over critical (1), if a name holds several.
                                int severity = 5;
                                if(thresholdEnabled != null && thresholdEnabled.equalsIgnoreCase("true")){
                             		String thresholdImg = temp.getProperty("thresholdImg");
                             		if(thresholdImg != null){
                             			if(thresholdImg.indexOf("thresholdConAttention") > -1){
                             				severity = 3;
                             			} else if(thresholdImg.indexOf("thresholdConTrouble") > -1){
                             				severity = 2;
                             			}else if(thresholdImg.indexOf("thresholdConCritical") > -1){
                             				severity = 1;
                             			}
                             		}
                             	}
                                tempHash.put("severity", severity);
                             }else{
                              	  tempHash.put("value", "NODATA");
                             }
                             dialDataMap.put(pollKey, tempHash);
                             // Removing the matched entry from the caller's map leaves only graphs
                             // with no monitor, which then get NODATA entries below. The caller's
                             // map is changed by this call.
                             dialGraphs.remove(pollKey);
                          }catch(Exception e){
                             e.printStackTrace();
                          }
                     }
                     if(!dialGraphs.isEmpty()){
                    	 HashMap tempData = null;
                    	 Iterator dialItr = dialGraphs.keySet().iterator();
                    	 while(dialItr.hasNext()){
                    		 tempData = new HashMap();
                    		 String graphName = (String) dialItr.next();
                    		 Properties prp = dialGraphs.get(graphName);
                    		 tempData.put("displayName", prp.getProperty("displayName"));
                    		 tempData.put("value","NODATA");
                    		 tempData.put("dialType", prp.getProperty("dialType"));
                    		 dialDataMap.put(graphName, tempData);
                    	 }
                     }
                  }catch(Exception ex){
                     ex.printStackTrace();
                  }
		return dialDataMap;
	}

  public Map<String, List<String>> getCategoryVsDeviceTypes() {
		PreparedStatementWrapper ps = null;
		ResultSet rs = null;
		// A LinkedHashMap keeps the ORDER BY order, so categories and each category's types come
		// out sorted.
		Map<String, List<String>> categoryVsDevType = new LinkedHashMap<>();
		String catName = null;
		String devType = null;
		List temp = null;
		try {
			StringBuffer stbuf = new StringBuffer();
			stbuf.append("SELECT DISTINCT CATEGORY,TYPE FROM Managedobject mo INNER JOIN OpManagerObject oo ON mo.name=oo.name ");
			// This filter goes between the join and ORDER BY, so it must be either empty or a
			// clause valid in that position.
			stbuf.append(OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("oo.name", APIUtil.getInstance().getUserName()));
			stbuf.append(" ORDER BY CATEGORY,TYPE");
			int prepareStmtForGetDevicesID = NmsUtil.relapi.getPreparedStatementID(stbuf.toString());
			ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtForGetDevicesID);
			PreparedStatement preparedStmt = ps.getPreparedStatement();
			rs = getInstance().getResultSet(preparedStmt);
			while (rs.next()) {
				catName = rs.getString("CATEGORY");
				devType = rs.getString("TYPE");

				if ((temp = categoryVsDevType.get(catName)) == null) {
					temp = new ArrayList<String>();
					categoryVsDevType.put(catName, (List<String>) temp);
				}
				temp.add(devType);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeResultSet(rs);
			// The statement goes back to the shared pool even after a failure.
			NmsUtil.relapi.returnPreparedStatement(ps);
		}
		return categoryVsDevType;
	}

  public boolean isAuthorisedURL(String urlName){
		boolean isAuthorised = false;
    try{
          TopoAPI tAPI = (TopoAPI)NmsUtil.getAPI("TopoAPI");
          UrlObject urlObj = (UrlObject) tAPI.getByName(urlName);
          if(urlObj != null){
              // A URL's parent key is its device name, and the URL takes that device's
              // authorisation. A URL with no parent, or an unknown name, is not authorised.
              String deviceName = urlObj.getParentKey();
              if(deviceName != null){
                    isAuthorised = isAuthorised(deviceName);
              }
          }
    }catch(Exception ex){
        OpManagerLogger.printLog(1, "Error in checking authorised URL");
    	ex.printStackTrace();
    }
		return isAuthorised;
  }

  public boolean isAuthorisedIPAddress(String ipAddress){
		boolean isAuthorised = false;
    try{
        TopoAPI tAPI = (TopoAPI)NmsUtil.getAPI("TopoAPI");
        String deviceName = tAPI.getNodeNameByIP(ipAddress);
        // An address that maps to no node is not authorised.
        if(deviceName != null){
                 isAuthorised = isAuthorised(deviceName);
        }
      }catch(Exception ex){
        OpManagerLogger.printLog(1, "Error in checking authorised URL");
    	ex.printStackTrace();
      }
		return isAuthorised;
  }

  public boolean isAuthorisedDevices(String devices) {
		// An empty string still splits into one empty name, giving one placeholder that has to
		// match a member.
		String[] deviceArr = devices.split(",");
		List<String> deviceList = Arrays.asList(deviceArr);
        Set<String> deviceSet = new LinkedHashSet();
        deviceSet.addAll(deviceList);
        java.sql.ResultSet rs = null;
		java.sql.PreparedStatement ps = null;
		boolean isAuthorised = false; 
		try {
			// The first placeholder is the login name and the rest are the devices, so binding
			// below must start at index 1 for the user and then follow the set's iteration order.
			String query = "select count(distinct(GroupTable.MEMBERNAME)) from GroupTable,"
					+"BusinessViewDetails,USERTOBUSINESSVIEWMAPPINGS,AaaLogin where GroupTable.NAME=BusinessViewDetails.GROUPNAME "
					+"AND BusinessViewDetails.ID=USERTOBUSINESSVIEWMAPPINGS.BV_ID AND USERTOBUSINESSVIEWMAPPINGS.LOGIN_ID=AaaLogin.LOGIN_ID "
					+"AND AaaLogin.NAME=? AND GroupTable.MEMBERNAME IN (";
			int i = 0;
			for (String device : deviceSet) {
				if (i == 0) {
					query = query + "?";
					i++;
				} else {
					query = query + "," + "?";
				}					
			}
			query = query + ")";
			ps = ConnectionPool.getInstance().getPreparedStatement(query);
			int j = 0;
			j++;
			ps.setString(j, APIUtil.getInstance().getUserName());
			for (String device : deviceSet) {
				j++;
				ps.setString(j, device);
			}
			rs = ps.executeQuery();
			int deviceCount = 0;
			while (rs.next()) {
				deviceCount = rs.getInt(1);				
			}
			// Authorised only when every distinct requested device is a member of a business view
			// mapped to the current user. The set removes duplicates so the count can match:
			// "a,b,a" gives two placeholders and needs a count of 2.
			if(deviceSet.size() == deviceCount) isAuthorised = true;
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			try {
				if (rs != null && rs.getStatement() != null) {
					rs.getStatement().close();
				}
				if (rs != null) {
					rs.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return isAuthorised;
	}

  public boolean isAuthorisedUsingIDs(String ids, String param) {
		if (ids != null && !"".equals(ids.trim())) {
			if (APIUtil.getInstance().isCommaSeparatedNumber(ids)) {
				String subQuery = "";
				// Any other param value is denied before a query is built.
				if (param.equals("serviceId")) {
					subQuery = "select distinct(parentdevicename) as AGENT from services ss inner join servicesdefinition sd on ss.servicedefinitionid=sd.servicedefinitionid where SERVICEID in (" + ReportUtil.getQueryParamsFromIdsList(ids) + ")";
				} else if (param.equals("pollid")) {
					subQuery = "select distinct(agent) as AGENT from polleddata where id in (" + ReportUtil.getQueryParamsFromIdsList(ids) + ")";
				} else {
					return false;
				}
				java.sql.ResultSet rs = null;
				java.sql.PreparedStatement ps = null;
                boolean isAuthorised = false;
				try {
					// The subquery appears twice, first in FROM and again inside the IN list, with
					// the login name placeholder between them. The binding below follows that text
					// order: ids, user name, ids again.
					String query = "select authorizeddevs.DEVICE_MONAME, totalparentdevs.AGENT from (" + subQuery + ") as totalparentdevs "
							+ "left join (select distinct(GroupTable.MEMBERNAME) as DEVICE_MONAME from GroupTable,BusinessViewDetails,"
							+ "USERTOBUSINESSVIEWMAPPINGS,AaaLogin where GroupTable.NAME=BusinessViewDetails.GROUPNAME AND BusinessViewDetails.ID=USERTOBUSINESSVIEWMAPPINGS.BV_ID "
							+ "AND USERTOBUSINESSVIEWMAPPINGS.LOGIN_ID=AaaLogin.LOGIN_ID AND AaaLogin.NAME=? AND GroupTable.MEMBERNAME in (" + subQuery + ")) as authorizeddevs "
							+ "on authorizeddevs.DEVICE_MONAME = totalparentdevs.AGENT";
					ps = ConnectionPool.getInstance().getPreparedStatement(query);
                    // The two binding loops are only correct if
                    // ReportUtil.getQueryParamsFromIdsList yields one placeholder per
                    // comma-separated id.
                    int pos = 1;
                    if(param.equals("serviceId") || param.equals("pollid")){
                    	String[] idArray = ids.split(",");
                    	for(int i=0; i<idArray.length; i++){
                    		ps.setLong(pos, Long.parseLong(idArray[i]));
                    		++pos;
                    	}
                    }
					ps.setString(pos++, APIUtil.getInstance().getUserName());
					if(param.equals("serviceId") || param.equals("pollid")){
                    	String[] idArray = ids.split(",");
                    	for(int i=0; i<idArray.length; i++){
                    		ps.setLong(pos, Long.parseLong(idArray[i]));
                    		++pos;
                    	}
                    }
					rs = ps.executeQuery();
					String authorizedDevName = null;
					boolean firstItr = true;
					// The left join leaves DEVICE_MONAME null for any agent the user cannot see,
					// so one null row denies the whole request. No rows at all leaves the result
					// false.
					while(rs.next()){
						authorizedDevName = rs.getString(1);
						if(authorizedDevName == null){
							isAuthorised = false;
							break;
						}
						if(firstItr){
							isAuthorised = true;
							firstItr = false;
						}
					}
				} catch (Exception ex) {
					// A bad id or a query error denies access rather than granting it.
					isAuthorised = false;
					ex.printStackTrace();
				} finally {
					try {
						if (rs != null && rs.getStatement() != null) {
							rs.getStatement().close();
						}
						if (rs != null) {
							rs.close();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				return isAuthorised;
			}
		}
		return false;
	}
}
