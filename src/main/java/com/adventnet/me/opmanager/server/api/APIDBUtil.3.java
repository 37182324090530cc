package com.adventnet.me.opmanager.server.api;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.server.category.CategoryHandler;
import com.adventnet.me.opmanager.server.util.APIThreadLocal;
import com.adventnet.me.opmanager.server.util.BusinessViewUtil;
import com.adventnet.me.opmanager.server.util.GroupUserUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.TopoDBUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.opmanager.extranet.remote.services.noc.CustomerHandler;
import com.me.opmanager.itomee.OpmeeHandler;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class APIDBUtil
{
    public List getDeviceTreeforGroupsSummary(boolean showIntfGrp)
    {
        List resultList = new ArrayList();
        Map<Long, Map> groupDetails = new HashMap<>();
        Connection conn = null;
        DataSet ds = null;
        List<Long> authorisedGroupID = null;
        Long intfLoginID;
        Long[] authorisedGroupIDArray = null;
        HashSet<Long> intfGrps = new HashSet<>();
        HashSet<Long> keysToRemove = new HashSet<>();
        try {
            intfLoginID = GroupUserUtil.getInstance().getIntfGroupUserLoginID();
            if (intfLoginID != null) {
                authorisedGroupID = GroupUserUtil.getInstance().getAuthorisedGroupIDs(intfLoginID, "interface");
            }
            RelationalAPI relAPI = RelationalAPI.getInstance();
            SelectQuery sq = new SelectQueryImpl(new Table("LOGICALGROUP"));
            Column groupName = new Column("LOGICALGROUP", "NAME");
            groupName.setColumnAlias("GROUPMONAME");
            sq.addSelectColumn(groupName);
            Column groupID = new Column("LOGICALGROUP", "GROUPID");
            sq.addSelectColumn(groupID);
            Column grouptype = new Column("LOGICALGROUP", "GROUPTYPE");
            sq.addSelectColumn(grouptype);
            Column grpDispName = new Column("ManagedObject", "DISPLAYNAME");
            sq.addSelectColumn(grpDispName);
            Column status = new Column("ManagedObject", "STATUS");
            sq.addSelectColumn(status);
            Column deviceCount = new Column("LOGICALGROUPTODEVICE", "MOID").count();
            deviceCount.setColumnAlias("DEVICECOUNT");
            sq.addSelectColumn(deviceCount);
            Column groupCount = new Column("LOGICALGROUPTOSUBGROUP", "MOID").count();
            groupCount.setColumnAlias("GROUPCOUNT");
            sq.addSelectColumn(groupCount);
            sq.addJoin(new Join("LOGICALGROUP", "ManagedObject", new String[]{"NAME"}, new String[]{"NAME"}, 2));
            sq.addJoin(new Join("LOGICALGROUP", "LOGICALGROUPTODEVICE", new String[]{"GROUPID"}, new String[]{"GROUPID"}, 1));
            sq.addJoin(new Join("LOGICALGROUP", "LOGICALGROUPTOSUBGROUP", new String[]{"GROUPID"}, new String[]{"GROUPID"}, 1));
            if (showIntfGrp) {
            	Column intfCount = new Column("LOGICALGROUPTOINTERFACE", "MOID").count();
                intfCount.setColumnAlias("INTERFACECOUNT");
                sq.addSelectColumn(intfCount);
            	sq.addJoin(new Join("LOGICALGROUP", "LOGICALGROUPTOINTERFACE", new String[]{"GROUPID"}, new String[]{"GROUPID"}, 1));
            }
            else {
				sq.setCriteria(new Criteria(new Column("LOGICALGROUP", "GROUPTYPE"), "interface", 1));
            }
            // Restricts to authorised groups only when the interface login has at least one; a
            // null login or an empty list leaves all groups in.
            if (authorisedGroupID != null && authorisedGroupID.size() > 0) {
                sq.setCriteria(new Criteria(new Column("LOGICALGROUP", "GROUPID"), authorisedGroupID.toArray(), 8));
            }
            List<Column> groupByColumns = new ArrayList<>();
            groupByColumns.add(groupName);
            groupByColumns.add(groupID);
            groupByColumns.add(grpDispName);
            groupByColumns.add(status);
            groupByColumns.add(grouptype);
            GroupByClause groupBy = new GroupByClause(groupByColumns);
            sq.setGroupByClause(groupBy);
            conn = relAPI.getConnection();
            ds = relAPI.executeQuery(sq, conn);
            while (ds.next()) {
                int count = 0;
                boolean children = false;
                Long grpID = ds.getAsLong("GROUPID");
                String groupType = ds.getAsString("GROUPTYPE");
                String groupDispName = ds.getAsString("DISPLAYNAME");
                String groupMOName = ds.getAsString("GROUPMONAME");
                Map map = new HashMap();
                map.put("id", groupMOName);
                map.put("groupName", groupMOName);
                // Icon name is "status" plus the raw value, e.g. STATUS 2 gives "status2".
                map.put("icon", "status" + ds.getValue("STATUS"));
                map.put("type", "group");
                map.put("loaded", false);
                // Capitalises the first letter, e.g. "device" gives "Device". A null or empty type
                // throws, and the outer catch returns an empty list.
                String upperGroupType = groupType.substring(0, 1).toUpperCase() + groupType.substring(1);
                map.put("groupType", upperGroupType);
                String text = (String) groupDispName;
                if ("device".equals(groupType)) {
                    count =  (Integer) ds.getValue("DEVICECOUNT");
                    if (count > 0) {
                          children=true;
                    }
                    map.put("children", children);
                }
                else if ("interface".equals(groupType)) {
                    count =  (Integer) ds.getValue("INTERFACECOUNT");
                    if (count > 0) {
                    	children=true;
                    }
                    map.put("children", children);
                }
            	// Nested tree view for groups 
                        else if ("group".equals(groupType)) {
	            	 	// Group-type entries with subgroups get an empty list that
	            	 	// constructTreeViewForGroups fills; "loaded" true means the children come
	            	 	// with this response.
	            	 	count =  (Integer) ds.getValue("GROUPCOUNT");
	            	    if (count > 0) {
	            	    	map.put("children",new ArrayList<>());
	            	    	map.put("loaded",true);
	            	    }
	            	    else {
	            	    	// With no subgroups the group is recorded in intfGrps, and it is
	            	    	// dropped from the result when interface groups are hidden.
	            	    	map.put("children",false);
	            	    	intfGrps.add(grpID);
	            	    	 if(!showIntfGrp){
	            	    		 keysToRemove.add(grpID);//Remove group having no child group
	            	         }
	            	    }
	            }
                // Text must end in "(count)", because checkAndRemoveIntfGroup parses the number
                // after the last '('.
                text = text + "(" + count + ")";
                map.put("text", text);
                Map a_attr = new HashMap();
                a_attr.put("title", text);
                map.put("a_attr", a_attr);
                // Keyed by GROUPID, since constructTreeViewForGroups looks up both parent and
                // child by this key.
                groupDetails.put(grpID, map);
            }
            // groupDetails, keysToRemove and intfGrps are changed in place by the tree pass.
            resultList = constructTreeViewForGroups(groupDetails,authorisedGroupID,showIntfGrp,keysToRemove,intfGrps);				   
        } catch (Exception e) {
            // On any failure the result stays empty; entries built so far are discarded.
            e.printStackTrace();
        } finally {
            try {
                if (ds != null) {
                    ds.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return resultList;
    }
    
  public List constructTreeViewForGroups(Map<Long, Map> groupDetails,List<Long> authorisedGroupID,boolean showIntfGrp,HashSet<Long> keysToRemove,HashSet<Long> intfGrps) {
	  List resultList = new ArrayList();
	  try {
		  SelectQueryImpl sq = new SelectQueryImpl(new Table("LOGICALGROUP"));
		  sq.addSelectColumn(new Column("LOGICALGROUP", "*"));
		  sq.addSelectColumn(new Column("LOGICALGROUPTOSUBGROUP", "*"));
		  sq.addJoin(new Join("LOGICALGROUP", "LOGICALGROUPTOSUBGROUP", new String[]{"GROUPID"}, new String[]{"MOID"}, 2));
		  if (authorisedGroupID != null && authorisedGroupID.size() > 0) {
	            sq.setCriteria(new Criteria(new Column("LOGICALGROUP", "GROUPID"), authorisedGroupID.toArray(), 8));
	      }
            DataObject dObj = DataAccess.get(sq);
		    if (dObj != null) {
		        Iterator<Row> itr;
		        itr = dObj.getRows("LOGICALGROUP", new Criteria(new Column("LOGICALGROUP", "GROUPTYPE"), "group", 1));
		        while (itr.hasNext()) {
		            Row row = itr.next();
			        Iterator<Row> itr1 = dObj.getRows("LOGICALGROUPTOSUBGROUP", row);
	                while (itr1.hasNext()) {
	                	Row subGrpRow = itr1.next();
	                    Long groupID = (Long) subGrpRow.get("GROUPID");
	                    Long subGroupID = (Long) subGrpRow.get("MOID");
	                    if (groupDetails.containsKey(groupID)) {
	                        Map grpMap = (Map) groupDetails.get(groupID);
	                    	// The parent must hold a List under "children", which the summary sets
	                    	// only for group-type groups that have subgroups.
	                    	List children = (List) grpMap.get("children");
	                        if(groupDetails.containsKey(subGroupID)) {
	                        	// Copy so the per-parent id does not alter the top-level entry.
	                        	// The id becomes "parent_child", e.g. "Core_Edge", so a group
	                        	// nested under two parents gets two ids. The copy is shallow, so
	                        	// its children list and a_attr map are shared with the original.
	                        	Map childGrp = new HashMap(groupDetails.get(subGroupID));
	                        	childGrp.put("id", (String)grpMap.get("groupName") + "_" + (String)childGrp.get("groupName"));
	                        	children.add(childGrp);
	                        	keysToRemove.add(subGroupID);
	                        }
	                        else if (!showIntfGrp) { // show group list without interface
	                        	// The child has no entry of its own, so it is not nested; the
	                        	// parent's count drops by one instead.
	                        	intfGrps.add(subGroupID);
		                        checkAndRemoveIntfGroup(groupID, grpMap, keysToRemove, intfGrps);
	                        }
	                    } 
	                }
	              }
		        // Nested children leave the top level between the two passes. A group nested in
		        // the first pass then has no entry, so the second pass can neither nest it again
		        // nor give it children. This call also empties keysToRemove for reuse.
		        removeSubGroups(groupDetails,keysToRemove);	//Removing child groups in the first level due to nested group view
	            itr = dObj.getRows("LOGICALGROUP", new Criteria(new Column("LOGICALGROUP", "GROUPTYPE"), "group", 0));
		        while (itr.hasNext()) {
		            Row row = itr.next();
			        Iterator<Row> itr1 = dObj.getRows("LOGICALGROUPTOSUBGROUP", row);
	                while (itr1.hasNext()) {
	                	Row subGrpRow = itr1.next();
	                    Long groupID = (Long) subGrpRow.get("GROUPID");
	                    Long subGroupID = (Long) subGrpRow.get("MOID");
	                    if (groupDetails.containsKey(groupID)) {
	                        Map grpMap = (Map) groupDetails.get(groupID);
	                    	List children = (List) grpMap.get("children");
	                    	// Children already in intfGrps only lower the parent's count here and
	                    	// are never nested.
	                    	if (!showIntfGrp && intfGrps.contains(subGroupID)) {
		                        checkAndRemoveIntfGroup(groupID, grpMap, keysToRemove, intfGrps);
	                    	}
	                    	else if (groupDetails.containsKey(subGroupID)) {
	                        	Map childGrp = new HashMap(groupDetails.get(subGroupID));
	                        	childGrp.put("id", (String)grpMap.get("groupName") + "_" + (String)childGrp.get("groupName"));
	                        	children.add(childGrp);
	                        	keysToRemove.add(subGroupID);
	                    	}
	                    }
	                }
		        }
		    }
		    removeSubGroups(groupDetails,keysToRemove);	//Removing child groups in the first level due to nested group view
		    // Order of top-level groups follows the HashMap and is not fixed.
		    resultList = new ArrayList(groupDetails.values());
		  }
		  catch (Exception e) {
			  e.printStackTrace();
		  }	    
	    return resultList;
  }
    
  private void removeSubGroups(Map<Long, Map> groupDetails, HashSet<Long> keysToRemove) {
	  try {
		  for (Long groupID : keysToRemove) {
			  groupDetails.remove(groupID);
		  }
		  // Cleared so the next pass collects only its own removals.
		  keysToRemove.clear();
	  }
	  catch (Exception e) {
		  e.printStackTrace();
	  }
  }
    
  /**
   * Reads the trailing "(n)" of the group's text, lowers it by one, and writes both the text and
   * the tooltip back. For example "Core(1)" becomes "Core(0)", the group is queued for removal and
   * added to intfGrps, so a parent handled later in the second pass is lowered in turn. Text
   * without a "(n)" ending fails to parse and leaves the map unchanged.
   */
  private void checkAndRemoveIntfGroup(Long groupID, Map grpMap, HashSet<Long> keysToRemove, HashSet<Long> intfGrps) {
	  try {
		  String text = (String) grpMap.get("text");
		  int countIndex = text.lastIndexOf('(');
		  String countStr = text.substring(countIndex + 1, text.length() - 1);
          if (countStr != null && !(countStr.isEmpty())) {
        	  int count = Integer.valueOf(countStr);
        	  --count;	//remove interface group count
        	  if (count <= 0) {
        		  keysToRemove.add(groupID);
        		  intfGrps.add(groupID);
        	  }
        	  text = text.substring(0, countIndex) + "(" + count + ")";
        	  Map a_attr = (Map) grpMap.get("a_attr");
        	  a_attr.put("title", text);
        	  grpMap.put("text", text);
          }
	  }
	  catch (Exception e) {
		  e.printStackTrace();
	  }
  }
    
  
 public List getDevicesTreeParent(String groupBy,Map filter) {
	List resultList = new ArrayList();
	ResultSet rs = null;  
	PreparedStatement ps = null;
	ArrayList psStmtValues = new ArrayList();
	ArrayList<Integer> psStmtValTypes = new ArrayList();
	StringBuffer query=new StringBuffer();
	String groupByQuery=null;
	Map tempMap = new HashMap();
	Map groupByVsCount = new HashMap();
	try
	{
		// Any other groupBy value builds no SELECT, so the query fails and an empty list is
		// returned.
		if(groupBy.equals("category")) {
			query.append("SELECT OpManagerObject.CATEGORY as GROUPBY,COUNT(DISTINCT(OpManagerObject.NAME)) as TOTALDEVICE,MIN(ManagedObject.STATUS) as STATUS, TOPOUSERPROPS.PROPVAL as REACHABLE from OpManagerObject INNER JOIN ManagedObject on OpManagerObject.NAME=ManagedObject.NAME LEFT JOIN TOPOUSERPROPS on OpManagerObject.NAME=TOPOUSERPROPS.NAME and TOPOUSERPROPS.PROPNAME='DeviceReachable' ");
			groupByQuery = " GROUP BY OpManagerObject.CATEGORY, TOPOUSERPROPS.PROPVAL";
		}
		else if(groupBy.equals("vendor")) {
			query.append("SELECT VENDORDETAILS.NAME as GROUPBY,VENDORDETAILS.VENDORID,COUNT(DISTINCT(OpManagerObject.NAME)) as TOTALDEVICE,MIN(ManagedObject.STATUS) as STATUS, TOPOUSERPROPS.PROPVAL as REACHABLE from OpManagerObject INNER JOIN ManagedObject on OpManagerObject.NAME=ManagedObject.NAME LEFT JOIN VENDORDETAILS on OpManagerObject.VENDORID=VENDORDETAILS.VENDORID LEFT JOIN TOPOUSERPROPS on OpManagerObject.NAME=TOPOUSERPROPS.NAME and TOPOUSERPROPS.PROPNAME='DeviceReachable' ");
			groupByQuery = " GROUP BY VENDORDETAILS.VENDORID, TOPOUSERPROPS.PROPVAL, VENDORDETAILS.NAME ";
		}
		
		else if(groupBy.equals("probe")) {
			query.append("select ProbeDetails.PROBEID as PROBEID,ProbeDetails.PROBEDISPLAYNAME as GROUPBY,count(DISTINCT(ManagedObject.NAME)) as TOTALDEVICE,MIN(ManagedObject.STATUS) as STATUS, TOPOUSERPROPS.PROPVAL as REACHABLE from OpManagerObject INNER JOIN ManagedObject on OpManagerObject.NAME=ManagedObject.NAME LEFT JOIN TOPOUSERPROPS on OpManagerObject.NAME=TOPOUSERPROPS.NAME and TOPOUSERPROPS.PROPNAME='DeviceReachable' ");
			query.append(OpmeeHandler.getInstance().getProbeJoin("ManagedObject.SITEID",true,false,"ManagedObject.PROBEID"));
			groupByQuery = " GROUP BY ProbeDetails.PROBEID, ProbeDetails.PROBEDISPLAYNAME, TOPOUSERPROPS.PROPVAL ";
		}
		else if(groupBy.equals("bv")) {
			query.append("SELECT GroupTable.NAME as BVNAME, MapDB.LABEL as GROUPBY, COUNT(DISTINCT(GroupTable.MEMBERNAME)) as TOTALDEVICE, MIN(ManagedObject.STATUS) as STATUS, TOPOUSERPROPS.PROPVAL as REACHABLE from GroupTable inner join ManagedObject on GroupTable.MEMBERNAME=ManagedObject.NAME INNER JOIN ManagedGroupObject on GroupTable.NAME=ManagedGroupObject.NAME INNER JOIN MapDB on MapDB.NAME=concat(ManagedGroupObject.NAME,'iew.netmap')");
			query.append(BusinessViewUtil.getInstance().getCentralBVSkipFilter("GroupTable.NAME"));
			query.append(" LEFT JOIN TOPOUSERPROPS on GroupTable.MEMBERNAME=TOPOUSERPROPS.NAME AND TOPOUSERPROPS.PROPNAME='DeviceReachable' ");
			groupByQuery = " GROUP BY GroupTable.NAME, TOPOUSERPROPS.PROPVAL, MapDB.LABEL ";
		}
		
		String customerID = (String)filter.get("customerID");
		String regionID = (String)filter.get("regionID");
		// The customer filter is added only when both ids are given. A customer of "-1" uses the
		// filter without a customer id, and a region of "-1" adds no probe clause.
		if(NmsUtil.isMSPCentral && customerID != null && regionID != null){
			String mspCentral = "-1".equals(customerID)?CustomerHandler.getInstance().getCustomerFilter("ManagedObject"):CustomerHandler.getInstance().getCustomerFilter("ManagedObject",Long.valueOf(customerID).longValue());
			// regionID goes through Long.valueOf before it joins the SQL, so only a number is
			// appended; anything else throws and an empty list is returned.
			StringBuffer stringBuffer = new StringBuffer(" and ManagedObject.PROBEID=").append(Long.valueOf(regionID));
			mspCentral = "-1".equals(regionID)?mspCentral:mspCentral.concat(stringBuffer.toString());
			query.append(mspCentral);
		}
		Properties userProps = (Properties) APIThreadLocal.get();
		boolean isCustomer = false;
		String userName = null;
		if (userProps != null) {
			// When thread-local properties exist they must hold a Boolean under "isCustomer", or
			// unboxing throws.
			isCustomer = (Boolean)userProps.get("isCustomer");
			userName = userProps.getProperty("USERNAME");
		}
		if(isCustomer&&userName!=null){
			if(groupBy.equals("bv"))				
			{
				// The user name is bound to the '?', so psStmtValues and psStmtValTypes must be
				// added in the same order as the placeholders.
				query.append(" INNER JOIN BusinessViewDetails on GroupTable.NAME=BusinessViewDetails.GROUPNAME inner join USERTOBUSINESSVIEWMAPPINGS on BusinessViewDetails.ID=USERTOBUSINESSVIEWMAPPINGS.BV_ID inner join AaaLogin on AaaLogin.LOGIN_ID=USERTOBUSINESSVIEWMAPPINGS.LOGIN_ID and AaaLogin.NAME= ? ");
				psStmtValues.add(userName);
				psStmtValTypes.add(TopoDBUtil.STRING);
			}
			else
			{
				query.append(OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("ManagedObject.NAME",userName,psStmtValues,psStmtValTypes));
			}
		}

		// GROUP BY has to come after every join and filter appended above.
		query.append(groupByQuery);
		TopoDBUtil.getInstance();
		rs = TopoDBUtil.getResultSet(ps,query.toString(),psStmtValues,psStmtValTypes);
		while(rs.next()) {
			Map resultMap = new HashMap();
			int count  = 0;
			String groupByName = rs.getString("GROUPBY");
			if(groupByName == null) {
				groupByName = "Unknown";
			}
			int status = rs.getInt("STATUS");		//Add reachability in icon image
			String isReachable = rs.getString("REACHABLE");
			// An unreachable row shows status 7 whatever its worst status, though merging with
			// another row of the same name keeps the lower value.
			if("no".equalsIgnoreCase(isReachable)){
				status = 7 ;
			}
			
			String displayName = null;
			if(groupBy.equals("category")) {
				displayName = CategoryHandler.getInstance().getMapDisplay(groupByName);
			}
			else {
				displayName = groupByName;
			}
			count = rs.getInt("TOTALDEVICE");
			String text="";
			Map a_attr = new HashMap();
			// Rows are also grouped by reachability, so one name can arrive in several rows; they
			// are merged here by keeping the lowest status and adding the counts. Example:
			// "Server" with 3 devices at status 1, then 2 unreachable devices forced to 7, gives
			// "status1" and "Server(5)". For "bv" the merge key is the map label, so views sharing
			// a label merge.
			if(tempMap.containsKey(groupByName)) {
				Map temp1 = (Map)tempMap.get(groupByName);
				String statusIcon = (String)temp1.get("icon");
				// "status3" splits into "" and "3", giving the status stored by the earlier row.
				statusIcon = statusIcon.split("status")[1];	//remove status to get icon value
				int statusVal = Integer.valueOf(statusIcon);
				status = Math.min(status, statusVal);
				temp1.put("icon", "status" + status);
				if (groupByVsCount.containsKey(groupByName)) {	//If groupByName is in list, update count
					int prevCount = (Integer)groupByVsCount.get(groupByName);
					count = prevCount + count;
				}
				text = displayName + "(" + count + ")";
				temp1.put("text", text);
				a_attr.put("title", text);
				temp1.put("a_attr", a_attr);
				groupByVsCount.put(groupByName, count);
				tempMap.put(groupByName, temp1);
			}
			else {
				if(groupBy.equals("probe")) {
					Long probeID =rs.getLong("PROBEID");
					resultMap.put("id",probeID);
					resultMap.put("probeName" , OpmeeHandler.getInstance().getProbeName(probeID.toString()));
				}
				else if(groupBy.equals("bv"))
				{
					resultMap.put("id", rs.getString("BVNAME"));
				}
				else{
					resultMap.put("id",groupBy + "_" + groupByName);
				}
				resultMap.put("icon", "status"+status);
				resultMap.put("type", groupBy);
				text = displayName + "(" + count + ")";
				resultMap.put("text", text);
				groupByVsCount.put(groupByName, count);
				a_attr.put("title", text);
				resultMap.put("a_attr", a_attr);
				// Groups with a zero count get no "children" key.
				if(count>0) {
					resultMap.put("children",true);
				}
				tempMap.put(groupByName, resultMap);
			}
		}
		// Order of groups follows the HashMap and is not fixed.
		resultList = (List)new ArrayList(tempMap.values());
	}
	catch(Exception e)
	{
		e.printStackTrace();
	}
	finally
	{
		OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
	}
	return resultList;
}
}
