package com.adventnet.me.opmanager.server.api;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Database helpers for the API. These methods build and run paged queries for the
 * various monitor listings (performance, URL, script and process monitors) and
 * return their rows to the caller.
 */
public class APIDBUtil {

   /**
    * Returns one map per graph template with ids, names, protocol, vendor, custom flag and
    * associated device count. Any SQL failure is printed and swallowed, so the caller gets
    * whatever rows were read before it, possibly an empty list.
    */
   public List getPerformanceMonitorsList(boolean isCustomMonitorPage) throws Exception{
        PreparedStatement ps = null;
        ResultSet rs = null;
        List monitorsList = new ArrayList();
        try{

            // On the custom monitor page the inner join keeps only graphs that have a customgraph
            // row. Elsewhere the left join keeps every graph, and a null column 10 marks a graph
            // that is not custom. countTable counts distinct agents per policy name and is matched
            // to the graph by graphname.
            StringBuffer query = new StringBuffer( "select graphdetails.graphid, graphname, displayname, description, graphdetails.protocolid, polldatatemplate.oid,protocoldetails.protocolname, vendorgraphdetails.vendorid, vendordetails.name, customgraph.graphid as customgraph, countTable.count from graphdetails  inner join polldatatemplate on polldatatemplate.graphid = graphdetails.graphid "
                                                   +"  inner join protocoldetails on protocoldetails.protocolid = graphdetails.protocolid "+(isCustomMonitorPage ? "inner":"left")+" join customgraph on graphdetails.graphid = customgraph.graphid " 
                                                  + "left join (select count(distinct agent) as count,policyname from polleddata group by policyname) as countTable on countTable.policyname = graphdetails.graphname "
                                                  + "left join vendorgraphdetails on vendorgraphdetails.graphid = graphdetails.graphid  left join vendordetails on vendordetails.vendorid = vendorgraphdetails.vendorid "
                                                  );
            // Graphs listed in any of the four exclusion tables are left out, as are SCRIPT and
            // NCM protocols. Script monitors have their own listing in listScriptMonitors.
            query.append(" where graphdetails.graphid not in (select distinct graphid from ((select graphid from MSSQLGRAPHS) union (select graphid from ADGRAPHS) union (select graphid from XCHGMONITORS) union (select graphid from STORAGEGRAPHS)) as ExcludeGraphs) and protocolname not in ('SCRIPT','NCM')");
                ps=ConnectionPool.getInstance().getPreparedStatement(query.toString());
                rs = ps.executeQuery();
            while(rs.next()){
               Map map =new HashMap();
               map.put("graphId",rs.getString("graphid"));// NO I18N
               map.put("graphName",rs.getString("graphname"));// NO I18N
               map.put("monitorName",rs.getString("displayname"));// NO I18N
               // monitorName keeps the raw stored display name, while displayName and description
               // go through NmsUtil.GetString.
               map.put("displayName",NmsUtil.GetString(rs.getString("displayname")));// NO I18N
               map.put("description",NmsUtil.GetString(rs.getString("description")));// NO I18N
               map.put("Identifier",rs.getString("oid"));// NO I18N
               map.put("protocol",rs.getString("protocolname"));// NO I18N

               String vendorName = rs.getString("name");
               // A graph with no vendor mapping gets "-" rather than null.
               map.put("vendor",vendorName == null ? "-" : vendorName);// NO I18N

               String customGraph = "false";
               // Column 10 is the customgraph.graphid alias, so it is non-null only when the
               // customgraph join matched. On the custom monitor page this is always true.
               if(rs.getString(10) != null){
                   customGraph = "true";
               }
               map.put("customGraph" , customGraph);
               
               // Column 11 comes from the left-joined countTable. Graphs with no polled data have
               // no count row, so 0 is reported for them.
               if(rs.getString(11) != null){
                    map.put("associatedDeviceCount", rs.getString(11));
               }
               else{
						map.put("associatedDeviceCount", 0);
                     }	
				monitorsList.add(map);
                
            }

        }
        catch(Exception e){
            e.printStackTrace();
        }
        finally{
				try{
					if(ps!=null){
						ps.close();
					}
					if(rs!=null){
						rs.close();
					}
				}
				catch(Exception ex){
						ex.printStackTrace();
					}
				}
        return monitorsList;
        
    }
    
    /**
     * Returns "rows", "pageNumber", "totalPages" and "records". "rows" maps each MOID to the list
     * of its monitors on this page. Failures in either query are printed, not thrown, so an empty
     * or partial page can come back.
     */
    public Map listPerformanceMonitors(int pageLength,int currentPage,String dbType){
    	ArrayList stmtValues = new ArrayList();
		ArrayList<Integer> stmtTypes = new ArrayList<Integer>();
		String appendQuery = "";
		String userName = APIUtil.getInstance().getUserName() ;
		if(userName!=null){
			appendQuery = OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("ManagedObject.NAME", userName,stmtValues,stmtTypes);
		}
        // The count query must keep the same joins and filters as both page queries below.
        // Otherwise records and totalPages stop matching the rows that can be paged through, so
        // edit all three together.
        String countQuery = new String("select count(*) from PolledData inner join GraphToPollMap on PolledData.ID=GraphToPollMap.POLLID inner join GraphDetails on GraphToPollMap.GRAPHID=GraphDetails.GRAPHID inner join ManagedObject on PolledData.AGENT=ManagedObject.NAME "
                                                                +""+appendQuery+" where PROTOCOL != 'SCRIPT' and PolledData.NAME NOT IN ('hrStorageType_RAM','hrStorageAllocationUnits_RAM','hrStorageUsed_RAM','hrStorageType','hrStorageAllocationUnits','esxTotal_RAM','vmUsed_RAM')");
        PreparedStatement stmt1 = null;
        int count = 0;
        try {
            stmt1= ConnectionPool.getInstance().getPreparedStatement(countQuery);
            // Index 1 is bound only when a user name exists, which is also the only case where the
            // filter fragment was appended. The fragment must therefore carry exactly one
            // placeholder, and the count and page statements each bind it separately.
            if(userName!=null)
            {	
            	stmt1.setString(1,userName);
            }
            count = execAndReturnCount(stmt1);
            
        } catch (Exception e) {
            e.printStackTrace();
        }finally{
			if (stmt1 != null) {
				try {
					stmt1.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
        }
        String query="";
        if( "POSTGRESQL".equals(dbType) ){
            // currentPage is 1-based, so page 1 gives offset 0. A currentPage of 0 or less
            // produces a negative offset in the SQL text.
            query=" Select PolledData.ID,PolledData.NAME,AGENT,MOID,PROTOCOL,YAXISTEXT,GraphDetails.DISPLAYNAME from PolledData inner join GraphToPollMap on PolledData.ID=GraphToPollMap.POLLID inner join GraphDetails on GraphToPollMap.GRAPHID=GraphDetails.GRAPHID inner join ManagedObject on PolledData.AGENT=ManagedObject.NAME "
                                                                +""+appendQuery+" where PROTOCOL != 'SCRIPT' and PolledData.NAME NOT IN ('hrStorageType_RAM','hrStorageAllocationUnits_RAM','hrStorageUsed_RAM','hrStorageType','hrStorageAllocationUnits','esxTotal_RAM','vmUsed_RAM') order by MOID limit "+pageLength+" offset "+((currentPage - 1)*pageLength);
        }
        else {
            // Every dbType other than "POSTGRESQL", null included, takes this form. The inner
            // query skips rows with ORDER BY ... OFFSET n ROWS and the outer TOP keeps pageLength
            // of them. Page 3 at 20 per page skips 40 rows and keeps rows 41 to 60.
            query = "Select TOP " + pageLength + " * from ( Select PolledData.ID,PolledData.NAME,AGENT,MOID,PROTOCOL,YAXISTEXT,GraphDetails.DISPLAYNAME from PolledData inner join GraphToPollMap on PolledData.ID=GraphToPollMap.POLLID inner join GraphDetails on GraphToPollMap.GRAPHID=GraphDetails.GRAPHID inner join ManagedObject on PolledData.AGENT=ManagedObject.NAME "
                                                                +""+appendQuery+" where PROTOCOL != 'SCRIPT' and PolledData.NAME NOT IN ('hrStorageType_RAM','hrStorageAllocationUnits_RAM','hrStorageUsed_RAM','hrStorageType','hrStorageAllocationUnits','esxTotal_RAM','vmUsed_RAM') order by MOID OFFSET "+((currentPage - 1)*pageLength)   + " ROWS) as finalTable";
        }
        // Level 4 logging of the full SQL. The user name is bound as a parameter and does not
        // appear in this text.
        OpManagerLogger.printLog(4,"countQuery for listPerformanceMonitors -------->"+countQuery);
        OpManagerLogger.printLog(4,"Query for listPerformanceMonitors --->"+query);
        Map toRet = new HashMap();
        ResultSet rs = null;
        Map allMonitors = new HashMap();
        List list = null;
        PreparedStatement stmt2 = null;
        try {
            stmt2= ConnectionPool.getInstance().getPreparedStatement(query);
            if(userName!=null)
            {	
            	stmt2.setString(1,userName);
            }
            rs = getResultSet(stmt2);
            while (rs.next()) {
                Map monitors = new HashMap();
                monitors.put("pollID", rs.getLong(1));
                monitors.put("monitorName", rs.getString(2));
                monitors.put("deviceName", rs.getString(3));
                // Column 6 is YAXISTEXT, used as the unit label. Columns are read by position, so
                // the select list order must not change.
                monitors.put("Units", rs.getString(6));
                monitors.put("displayName", rs.getString(7));
                monitors.put("protocol", rs.getString(5));
                // Rows are grouped under the device's MOID, boxed to Long as the map key. The
                // HashMap does not keep device order, but each device's list keeps the query's
                // MOID order. A device whose monitors straddle a page boundary appears on both
                // pages with part of its list.
                long moid = rs.getLong(4);
                if (!allMonitors.containsKey(moid)) {
                    list = new ArrayList();
                } else {
                    list = (List) allMonitors.get(moid);
                }
                list.add(monitors);
                allMonitors.put(moid, list);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }finally{
			if(rs != null){
			try{
				rs.close();
			}
			catch(Exception e){}
         }
			if (stmt2 != null) {
                try {
                	stmt2.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
		}
        toRet.put("rows", allMonitors);
        toRet.put("pageNumber", currentPage);
        // Ceiling division turns the row count into a page count: 45 records at 20 per page gives
        // 2 remainder 5, so 3 pages, while 40 records gives exactly 2. This runs outside any try
        // block, so a pageLength of 0 throws ArithmeticException to the caller. If the count query
        // failed, count stays 0 and totalPages is 0 even when rows were returned.
        toRet.put("totalPages", count % pageLength == 0 ? (count / pageLength) : (count / pageLength) + 1);
        toRet.put("records", count);
        return toRet;
    }

    
    /**
     * Same result shape as listPerformanceMonitors, with each row carrying its URL and a fixed
     * unit.
     */
    public Map listURLMonitors(int pageLength,int currentPage,String dbType){
    	ArrayList stmtValues = new ArrayList();
		ArrayList<Integer> stmtTypes = new ArrayList<Integer>();
		String appendQuery = "";
		String appendQuery1 = "";
		String userName = APIUtil.getInstance().getUserName() ;
		if(userName!=null){
			// The count query filters on the URL object's own PARENTKEY. The page query joins the
			// parent device and filters on that device's NAME, which is why two fragments are
			// built here. Both bind the user name at index 1.
			appendQuery = OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("ManagedObject.PARENTKEY", userName,stmtValues,stmtTypes);
			appendQuery1 = OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("ManagedObject.NAME", userName,stmtValues,stmtTypes);
		}
        String countQuery = new String("select count(*) from PolledData inner join ManagedObject on PolledData.PARENTOBJ=ManagedObject.NAME inner join URLObject on ManagedObject.NAME=URLObject.NAME "
                                                                +""+appendQuery+" where PARENTKEY!='NULL' and TYPE='URL'");
        PreparedStatement stmt1 = null;
        int count = 0;
        try {
            stmt1= ConnectionPool.getInstance().getPreparedStatement(countQuery);
            if(userName!=null)
            {	
            	stmt1.setString(1,userName);
            }
            count = execAndReturnCount(stmt1);
            
        } catch (Exception e) {
            e.printStackTrace();
        }finally{
        	 if (stmt1 != null) {
                 try {
                	 stmt1.close();
                 } catch (Exception e) {
                     e.printStackTrace();
                 }
             }
         }
        String query="";
        if( "POSTGRESQL".equals(dbType) ){
            // The inner query picks URL-type polled data whose object has a parent key, and the
            // outer join attaches the parent device so results can be ordered and grouped by that
            // device's MOID.
            query="Select URLTable.ID,URLTable.DISPLAYNAME,URLTable.PARENTKEY,MOID,URL from (select ID,ManagedObject.DISPLAYNAME,PARENTKEY,URL from PolledData inner join ManagedObject on PolledData.PARENTOBJ=ManagedObject.NAME inner join URLObject on ManagedObject.NAME=URLObject.NAME where PARENTKEY!='NULL' and TYPE='URL') as URLTable inner join ManagedObject on URLTable.PARENTKEY=ManagedObject.NAME "
                    +""+appendQuery1+" order by MOID limit "+pageLength+" offset "+((currentPage - 1)*pageLength);
        }
        else {
        	query = "Select TOP " + pageLength + " * from (Select URLTable.ID,URLTable.DISPLAYNAME,URLTable.PARENTKEY,MOID,URL from (select ID,ManagedObject.DISPLAYNAME,PARENTKEY,URL from PolledData inner join ManagedObject on PolledData.PARENTOBJ=ManagedObject.NAME inner join URLObject on ManagedObject.NAME=URLObject.NAME where PARENTKEY!='NULL' and TYPE='URL') as URLTable inner join ManagedObject on URLTable.PARENTKEY=ManagedObject.NAME "
                    +""+appendQuery1+" order by MOID  OFFSET "+((currentPage - 1)*pageLength)+" ROWS) as finalTable";
        }
        OpManagerLogger.printLog(4,"countQuery for listURLMonitors -------->"+countQuery);
        OpManagerLogger.printLog(4,"Query for listURLMonitors --->"+query);
        Map toRet = new HashMap();
        ResultSet rs = null;
        Map allMonitors = new HashMap();
        List list = null;
        PreparedStatement stmt2 = null;
        try {
            stmt2= ConnectionPool.getInstance().getPreparedStatement(query);
            if(userName!=null)
            {	
            	stmt2.setString(1,userName);
            }
            rs = getResultSet(stmt2);
            while (rs.next()) {
                Map monitors = new HashMap();
                monitors.put("pollID", rs.getLong(1));
                monitors.put("monitorName", rs.getString(2));
                monitors.put("deviceName", rs.getString(3));
                monitors.put("URL", rs.getString(5));
                // URL monitors always report in milliseconds; no unit column is read.
                monitors.put("Units", "ms"); //No I18N 
                long moid = rs.getLong(4);
                if (!allMonitors.containsKey(moid)) {
                    list = new ArrayList();
                } else {
                    list = (List) allMonitors.get(moid);
                }
                list.add(monitors);
                allMonitors.put(moid, list);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }finally{
        	if(rs != null){
  			try{
  				rs.close();
  			}
  			catch(Exception e){}
           }
  			if (stmt2 != null) {
                  try {
                	  stmt2.close();
                  } catch (Exception e) {
                      e.printStackTrace();
                  }
              }
		}
        toRet.put("rows", allMonitors);
        toRet.put("pageNumber", currentPage);
        toRet.put("totalPages", count % pageLength == 0 ? (count / pageLength) : (count / pageLength) + 1);
        toRet.put("records", count);
         return toRet;
    }
    
    /**
     * Same result shape as listPerformanceMonitors, restricted to SCRIPT protocol polled data,
     * with YAXISTEXT as the unit.
     */
    public Map listScriptMonitors(int pageLength,int currentPage,String dbType) {
    	ArrayList stmtValues = new ArrayList();
		ArrayList<Integer> stmtTypes = new ArrayList<Integer>();
		String appendQuery = "";
		String userName = APIUtil.getInstance().getUserName() ;
		if(userName!=null){
			appendQuery = OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("ManagedObject.NAME", userName,stmtValues,stmtTypes);
		}
        String countQuery = new String("Select count(*) from PolledData inner join ManagedObject on PolledData.AGENT=ManagedObject.NAME inner join GraphToPollMap on PolledData.ID=GraphToPollMap.POLLID inner join GraphDetails on GraphToPollMap.GRAPHID=GraphDetails.GRAPHID "
                                                                +""+appendQuery+" where PROTOCOL='SCRIPT'");
        PreparedStatement stmt1 = null;
        int count = 0;
        try {
            stmt1= ConnectionPool.getInstance().getPreparedStatement(countQuery);
            if(userName!=null)
            {	
            	stmt1.setString(1,userName);
            }
            count = execAndReturnCount(stmt1);
            
        } catch (Exception e) {
            e.printStackTrace();
        }finally{
        	 if (stmt1 != null) {
                 try {
                	 stmt1.close();
                 } catch (Exception e) {
                     e.printStackTrace();
                 }
             }
         }
        String query="";
         if( "POSTGRESQL".equals(dbType) ){
        query="Select PolledData.ID as PollID,PolledData.NAME as MonitorName, AGENT as DeviceName, MOID, YAXISTEXT  from PolledData inner join ManagedObject on PolledData.AGENT=ManagedObject.NAME inner join GraphToPollMap on PolledData.ID=GraphToPollMap.POLLID inner join GraphDetails on GraphToPollMap.GRAPHID=GraphDetails.GRAPHID "
                     +""+appendQuery+"where PROTOCOL='SCRIPT' order by MOID limit "+pageLength+" offset "+((currentPage - 1)*pageLength);
         }
         else {
            query="Select TOP " + pageLength + " * from (Select PolledData.ID as PollID,PolledData.NAME as MonitorName, AGENT as DeviceName, MOID, YAXISTEXT  from PolledData inner join ManagedObject on PolledData.AGENT=ManagedObject.NAME inner join GraphToPollMap on PolledData.ID=GraphToPollMap.POLLID inner join GraphDetails on GraphToPollMap.GRAPHID=GraphDetails.GRAPHID "
                     +""+appendQuery+"where PROTOCOL='SCRIPT' order by MOID OFFSET "+((currentPage - 1)*pageLength)+" ROWS ) as finalTable";
         }
        OpManagerLogger.printLog(4,"countQuery for listScriptMonitors -------->"+countQuery);
        OpManagerLogger.printLog(4,"Query for listScriptMonitors --->"+query);
        Map toRet = new HashMap();
        ResultSet rs = null;
        Map allMonitors = new HashMap();
        List list = null;
        PreparedStatement stmt2 = null;
        try {
            stmt2= ConnectionPool.getInstance().getPreparedStatement(query);
            if(userName!=null)
            {	
            	stmt2.setString(1,userName);
            }
            rs = getResultSet(stmt2);
            while (rs.next()) {
                Map monitors = new HashMap();
                monitors.put("pollID", rs.getLong(1));
                monitors.put("monitorName", rs.getString(2));
                monitors.put("deviceName", rs.getString(3));
                // Column 5 is YAXISTEXT, selected last in this query.
                monitors.put("Units", rs.getString(5));
                long moid = rs.getLong(4);
                if (!allMonitors.containsKey(moid)) {
                    list = new ArrayList();
                } else {
                    list = (List) allMonitors.get(moid);
                }
                list.add(monitors);
                allMonitors.put(moid, list);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }finally{
        	if(rs != null){
  			try{
  				rs.close();
  			}
  			catch(Exception e){}
         }
  		    if (stmt2 != null) {
                try {
                	stmt2.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
		}
        
        toRet.put("rows", allMonitors);
        toRet.put("pageNumber", currentPage);
        toRet.put("totalPages", count % pageLength == 0 ? (count / pageLength) : (count / pageLength) + 1);
        toRet.put("records", count);
        return toRet;
    }

    
    /**
     * Same result shape as listPerformanceMonitors, built from ProcessDetails joined to devices by
     * DEVICEID = MOID. Process rows carry no unit.
     */
    public Map listProcessMonitors(int pageLength,int currentPage,String dbType) {
    	ArrayList stmtValues = new ArrayList();
		ArrayList<Integer> stmtTypes = new ArrayList<Integer>();
        String appendQuery="";
		String userName = APIUtil.getInstance().getUserName() ;
		if(userName!=null){
			appendQuery = OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("ManagedObject.NAME", userName,stmtValues,stmtTypes);
		}
        String countQuery = "select count(*) from ProcessDetails inner join ManagedObject on ProcessDetails.DEVICEID=ManagedObject.MOID "
                +appendQuery;
        PreparedStatement stmt1 = null;
        int count = 0;
        try {
            stmt1= ConnectionPool.getInstance().getPreparedStatement(countQuery);
            if(userName!=null)
            {	
            	stmt1.setString(1,userName);
            }
            count = execAndReturnCount(stmt1);
            
        } catch (Exception e) {
            e.printStackTrace();
        }finally{
        	 if (stmt1 != null) {
                 try {
                	 stmt1.close();
                 } catch (Exception e) {
                     e.printStackTrace();
                 }
             }
         }
        String query="";
         if( "POSTGRESQL".equals(dbType) ){
            query="Select ProcessDetails.ID as PollID,PROCESSNAME as MonitorName,ManagedObject.NAME as DeviceName,MOID from ProcessDetails inner join ManagedObject on ProcessDetails.DEVICEID=ManagedObject.MOID "
                 +""+appendQuery+" order by MOID limit "+pageLength+" offset "+((currentPage - 1)*pageLength); 
             
         }
         else {
            query="Select TOP " + pageLength + " * FROM (select ProcessDetails.ID as PollID,PROCESSNAME as MonitorName,ManagedObject.NAME as DeviceName,MOID from ProcessDetails inner join ManagedObject on ProcessDetails.DEVICEID=ManagedObject.MOID "
                 +""+appendQuery+" order by MOID OFFSET "+((currentPage - 1)*pageLength)+" ROWS) as finalTable";
         }
        OpManagerLogger.printLog(4,"countQuery for listProcessMonitors -------->"+countQuery);
        OpManagerLogger.printLog(4,"Query for listProcessMonitors --->"+query);
        Map toRet = new HashMap();
        ResultSet rs = null;
        Map allMonitors = new HashMap();
        List list = null;
        PreparedStatement stmt2 = null;
        try {
            stmt2= ConnectionPool.getInstance().getPreparedStatement(query);
            if(userName!=null)
            {	
            	stmt2.setString(1,userName);
            }
            rs = getResultSet(stmt2);
            while (rs.next()) {
                Map monitors = new HashMap();
                monitors.put("pollID", rs.getLong(1));
                monitors.put("monitorName", rs.getString(2));
                monitors.put("deviceName", rs.getString(3));
                long moid = rs.getLong(4);
                if (!allMonitors.containsKey(moid)) {
                    list = new ArrayList();
                } else {
                    list = (List) allMonitors.get(moid);
                }
                list.add(monitors);
                allMonitors.put(moid, list);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }finally{
        	if(rs != null){
  			try{
  				rs.close();
  			}
  			catch(Exception e){}
          }
  			if (stmt2 != null) {
                   try {
                	   stmt2.close();
                   } catch (Exception e) {
                       e.printStackTrace();
                   }
               }
		}
        toRet.put("rows", allMonitors);
        toRet.put("pageNumber", currentPage);
        toRet.put("totalPages", count % pageLength == 0 ? (count / pageLength) : (count / pageLength) + 1);
        toRet.put("records", count);
        return toRet;
    }


}
