package com.adventnet.me.opmanager.server.api;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.management.transaction.UserTransactionException;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.store.NmsStorageException;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.internal.UniqueValueHolder;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Database helpers for device templates, deleted users and interface listings. Most methods log or
 * print failures and return what they have; only the threshold, protocol and device package
 * queries let exceptions reach the caller.
 */
public class APIDBUtil {

	/**
	 * Turns each rule object into Properties with KEY, OPERATOR, VALUE and OIDVALUE. A KEY of
	 * "empty" skips the rule. A missing OIDVALUE is stored as "" so readers always find the key. A
	 * missing KEY, OPERATOR or VALUE makes getString throw, which ends the loop and returns only
	 * the rules parsed before it.
	 */
	private List setRulesList(JSONArray rules) {
		List ruleList = new ArrayList();		
		try {
			for (int i = 0; i < rules.length(); i++) {				
				JSONObject ruleObj = rules.getJSONObject(i);
				String keyVal = ruleObj.getString("KEY");
				if (keyVal != null && !keyVal.equals("empty")) {
					Properties p = new Properties();
					p.put("KEY",keyVal);
					p.put("OPERATOR",ruleObj.getString("OPERATOR"));
					p.put("VALUE",ruleObj.getString("VALUE"));
					if(ruleObj.has("OIDVALUE")){
						p.put("OIDVALUE",ruleObj.getString("OIDVALUE"));
					} else {
						p.put("OIDVALUE","");
					}
					ruleList.add(p);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ruleList;
	}	
	
	/**
	 * Collects only the top-level keys, which are OIDs here. JSONObject key order is not insertion
	 * order, so callers must not rely on the order of this list.
	 */
	private List oidListFrmJSONOBJ(JSONObject ruleObject) {
		List oidList = new ArrayList();		
		Iterator it = ruleObject.keys();
		while(it.hasNext()) {
			String oid = (String)it.next();
			oidList.add(oid);
		}		
		return oidList;
	}
	
	/**
	 * Syncs the DeviceTypeToSysOID rows in devTypeDO with the request. sysOID is a comma-separated
	 * list of OIDs to keep, and oidNewArrayString maps each OID to its rules. A row survives only
	 * if its SYSOID is a key of oidNewArrayString; any exception stops the update part-way and
	 * leaves devTypeDO partly changed.
	 */
	public void addDeviceTypeToSysOID(HttpServletRequest request, DataObject devTypeDO, Object devTypeID) {
		try {
			JSONObject oidArrayObj = new JSONObject(request.getParameter("oidNewArrayString"));
			ArrayList oidsToBeAdded = (ArrayList)oidListFrmJSONOBJ(oidArrayObj);
			HashMap oidvsRulesFrmJSONObj = (HashMap)parseJASONObj(oidArrayObj);
			
			Row oidRow = null;
			Object oid = null;
			
			String oidArr = request.getParameter("sysOID");
			int existingCount = devTypeDO.size("DeviceTypeToSysOID");
			if(oidArr != null){
				if(existingCount==0){		
					// Entries are used exactly as split, without trimming, so "a, b" stores " b"
					// with its leading space.
					for(String sysoid : oidArr.split(",")) {	
						Row oidR = new Row("DeviceTypeToSysOID");
						oidR.set("DEVICETYPEID", devTypeID);
						oidR.set("SYSOID", sysoid);
						devTypeDO.addRow(oidR);
					}
				} else {
					for(String sysoid : oidArr.split(",")){
						// Adds a row only when no row with this exact SYSOID exists, so
						// resubmitting an OID does not duplicate it.
						Criteria crit = new Criteria(new Column("DeviceTypeToSysOID", "SYSOID"), sysoid, 0);
						Row oidR = devTypeDO.getRow("DeviceTypeToSysOID", crit);
						if(oidR==null) {
							oidR = new Row("DeviceTypeToSysOID");
							oidR.set("DEVICETYPEID", devTypeID);
							oidR.set("SYSOID", sysoid);
							devTypeDO.addRow(oidR);
						}
					}
					
					Criteria crit = new Criteria(new Column("DeviceTypeToSysOID", "SYSOID"), oidArr.split(","), 9);
					devTypeDO.deleteRows("DeviceTypeToSysOID", crit); // remove unselected oids from the package
				}
			}
			
			devTypeDO.getRow("DevicePackage");
			Iterator oidRows = devTypeDO.getRows("DeviceTypeToSysOID");
			while(oidRows.hasNext()) {
				oidRow = (Row)oidRows.next();
				// The OID is removed from oidsToBeAdded once it is matched. A second row with the
				// same SYSOID therefore falls to the else branch and is deleted.
				if(oidsToBeAdded.contains(oid=oidRow.get("SYSOID"))) {
					oidsToBeAdded.remove(oid);
					List newRuleList = (List)oidvsRulesFrmJSONObj.get(oid);
					// Rows added during this call still hold a UniqueValueHolder instead of a real
					// ID. Stored rules are deleted only for rows that already carry an actual ID.
					if(!(oidRow.get("ID") instanceof UniqueValueHolder)){
						deleteSysOidVSRules(oidRow.get("ID"));
					}
					// A missing or empty rule list leaves the OID with no rules, because any old
					// rules were already deleted above.
					if(newRuleList!=null && !newRuleList.isEmpty()) {
						Object setId = addSysOidRuleNew(oid, devTypeDO,newRuleList);
						if(setId!=null) {
	        				Row sysOidvsRulRow = new Row("SYSOIDVSRULESET");		    			
	        				sysOidvsRulRow.set("ID", oidRow.get("ID"));
	        				sysOidvsRulRow.set("SETID", setId);
	        				devTypeDO.addRow(sysOidvsRulRow); 
	        			}
					}
					oidvsRulesFrmJSONObj.remove(oid);
				} else {
					// Drops rows whose SYSOID is not a key of oidNewArrayString. This includes
					// rows just added from sysOID, so an OID must appear in both parameters to be
					// kept.
					oidRows.remove();
					devTypeDO.deleteRow(oidRow);
				}
			}			

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adds a DevicePackage row and, for new templates, a CustomDevicePackage row that shares its
	 * DEVICETYPEID. If pingInterval is missing or not a number, the row is never added to
	 * devTypeDO, but its DEVICETYPEID is still returned.
	 */
	public Object addDeviceTemplate(HttpServletRequest request, DataObject devTypeDO, boolean isNewTemplate) {
		Row devPackRow = null;
		try {
			devPackRow = new Row("DevicePackage");
			devPackRow.set("DEVICETYPE", request.getParameter("deviceType"));
			devPackRow.set("ICONNAME", request.getParameter("IconName"));
			devPackRow.set("PINGINTERVAL", Long.parseLong(request.getParameter("pingInterval")));
			devTypeDO.addRow(devPackRow);
			
			if(isNewTemplate) {
				Row custRow = new Row("CustomDevicePackage");
				custRow.set("DEVICETYPEID", devPackRow.get("DEVICETYPEID"));
				devTypeDO.addRow(custRow);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return devPackRow.get("DEVICETYPEID");
	}
	
	 /**
	  * Writes all users in a single DataAccess.add call. Each row reads its own timestamp, so
	  * DELETEDTIME can differ by a few milliseconds between users.
	  */
	 public void archiveDeletedUser(Map<Long, String> userMap){
	        try {
	            DataObject deletedUsersDO = DataAccess.constructDataObject();
	            Long userId;
	            Row deletedUsersRow;
	            for (Iterator<Long> itr = userMap.keySet().iterator(); itr.hasNext();) {
	                userId = itr.next();
	                deletedUsersRow = new Row("DELETEDUSERS");
	                deletedUsersRow.set("USERID", userId);
	                deletedUsersRow.set("USERNAME", userMap.get(userId));
	                deletedUsersRow.set("DELETEDTIME", System.currentTimeMillis());
	                deletedUsersDO.addRow(deletedUsersRow);
	            }
	            DataAccess.add(deletedUsersDO);
	        } catch (Exception ex) {
	            ex.printStackTrace();
	        }
	    }
	   
	    public void archiveDeletedUser(Long userId, String userName){
	        try {
	            DataObject deletedUsersDO = DataAccess.constructDataObject();
	            Row deletedUsersRow = new Row("DELETEDUSERS");
	            deletedUsersRow.set("USERID", userId);
	            deletedUsersRow.set("USERNAME", userName);
	            deletedUsersRow.set("DELETEDTIME", System.currentTimeMillis());
	            deletedUsersDO.addRow(deletedUsersRow);
	            DataAccess.add(deletedUsersDO);
	        } catch (Exception ex) {
	            ex.printStackTrace();
	        }
	    }
	    
	  /**
	   * Every entry in monitors must hold GRAPHID as a Long, otherwise the cast throws to the
	   * caller. The result holds the package-to-graph rows for typeID together with their
	   * threshold rows wherever the joins match.
	   */
	  public DataObject getThresholdDO4TemplateMonitors(ArrayList<Properties> monitors, Long typeID) throws Exception {
	    	
	        SelectQuery devToGraphToThreshSQ = new SelectQueryImpl(new Table("DevicePackageToGraph"));
	        devToGraphToThreshSQ.addSelectColumn(new Column("DevicePackageToGraph", "*"));
	        devToGraphToThreshSQ.addSelectColumn(new Column("DeviceToGraphToThreshold", "*"));
	        devToGraphToThreshSQ.addSelectColumn(new Column("ThresholdObjects", "*"));
	        devToGraphToThreshSQ.addJoin(new Join("DevicePackageToGraph", "DeviceToGraphToThreshold", new String[]{"DEVICEGRAPHID"}, new String[]{"DEVICEGRAPHID"}, 1));
	        devToGraphToThreshSQ.addJoin(new Join("DeviceToGraphToThreshold", "ThresholdObjects", new String[]{"THRESHOLDNAME"}, new String[]{"NAME"}, 1));

	        Criteria selCrit = new Criteria(new Column("DevicePackageToGraph", "DEVICETYPEID"), typeID, 0);

	        Long grpID ;
	        List graphList = new ArrayList();
	        for (Properties prop : monitors) {
	            grpID = (Long) prop.get("GRAPHID");
	            graphList.add(grpID);
	        }

	        selCrit = selCrit.and(new Criteria(new Column("DevicePackageToGraph", "GRAPHID"), graphList.toArray(), 8));
	        devToGraphToThreshSQ.setCriteria(selCrit);
	        DataObject tempDO = DataAccess.get(devToGraphToThreshSQ);
	        return tempDO;
	    }
	  
	
	/**
    * Calls getAllInterfacesAndPortsForType(type, managed, null)     
    */
   public List getAllInterfacesAndPortsForType(String type,boolean managed) {		
       return (getAllInterfacesAndPortsForType(type, managed, null));
   }
	
	/**
	 * Parameters are bound in placeholder order: MANAGED (managed query only), then PHYSMEDIA from
	 * type, then PROBEID. type must be a numeric string. When managed is false, the MANAGED
	 * condition is dropped entirely rather than inverted.
	 */
	public List getAllInterfacesAndPortsForType(String type,boolean managed, String probeId) {
		
		List toRet = new ArrayList();
		int index=0;
		ResultSet rs = null;
		PreparedStatement ps = null;
		
		String query;
		if(managed) {
			// Ordering by column 2 (PARENTNODE) keeps each device's interfaces next to each other.
			query = "Select temp.DISPLAYNAME, temp.PARENTNODE, temp.NAME, temp.MOID, temp.MANAGED,mobj.DISPLAYNAME as PARENTDISPLAYNAME from ManagedObject mobj inner join (select mo.DISPLAYNAME, ia.PARENTNODE, mo.NAME, mo.MOID, mo.MANAGED from SnmpInterface si, IpAddress ia, ManagedObject mo where mo.MANAGED=? and ia.NAME=si.NAME and si.NAME=mo.NAME and si.PHYSMEDIA=?) as temp on temp.PARENTNODE=mobj.NAME order by 2";
		} else if (probeId != null) {
			query = "Select temp.DISPLAYNAME, temp.PARENTNODE, temp.NAME, temp.MOID, temp.MANAGED,mobj.DISPLAYNAME as PARENTDISPLAYNAME from ManagedObject mobj inner join (select mo.DISPLAYNAME, ia.PARENTNODE, mo.NAME, mo.MOID, mo.MANAGED from SnmpInterface si, IpAddress ia, ManagedObject mo where ia.NAME=si.NAME and si.NAME=mo.NAME and si.PHYSMEDIA=?) as temp on temp.PARENTNODE=mobj.NAME and mobj.PROBEID = ? order by 2";
		} else {
			query = "Select temp.DISPLAYNAME, temp.PARENTNODE, temp.NAME, temp.MOID, temp.MANAGED,mobj.DISPLAYNAME as PARENTDISPLAYNAME from ManagedObject mobj inner join (select mo.DISPLAYNAME, ia.PARENTNODE, mo.NAME, mo.MOID, mo.MANAGED from SnmpInterface si, IpAddress ia, ManagedObject mo where ia.NAME=si.NAME and si.NAME=mo.NAME and si.PHYSMEDIA=?) as temp on temp.PARENTNODE=mobj.NAME order by 2";
		}
		
		try {			
			ps = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement(query);								
			if(managed) {
				ps.setBoolean(++index, managed);
			}
			if(type!=null && !(type.trim()).equals("")) {
				ps.setLong(++index, Long.parseLong(type));
			}
			if(probeId != null) {
			 ps.setLong(++index, Long.valueOf(probeId));
			}
			rs = getResultSet(ps);
						
			while(rs.next()){
				Properties prop = new Properties();		
				prop.put("displayName", rs.getString(1));
				prop.put("parentName", rs.getString(2));
				prop.put("interfaceName", rs.getString(3));
				prop.put("moid", rs.getLong(4));
				// "checked" carries the MANAGED column as a string.
				prop.put("checked", rs.getString(5));
				prop.put("parentDisplayName", rs.getString(6));
				toRet.add(prop);				
			}
		} catch (UserTransactionException e) {
			OpManagerLogger.printErr(1,"UserTransactionException occured while fetching interfaces for type "+type, e);
		} catch (NmsStorageException e) {
			OpManagerLogger.printErr(1,"NmsStorageException occured while fetching interfaces for type "+type, e);
		}  catch (SQLException e) {
			OpManagerLogger.printErr(1,"SQLException occured while fetching interfaces for type "+type, e);
		} finally {
			// Runs on every path, so callers get a partial or empty list on error and never an
			// exception.
			OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs,ps);
		}
		
		return toRet;
	}
	
	/**
	 * Returns the first matching protocol name, or null when the graph is unknown or has no
	 * PROTOCOLDETAILS row.
	 */
	public String getGraphProtocol(Long graphID) throws Exception
    {
        String protocol = null;

        SelectQuery graphToProtocol = new SelectQueryImpl(new Table("GRAPHDETAILS"));
        graphToProtocol.addSelectColumn(new Column("GRAPHDETAILS", "*"));
        graphToProtocol.addSelectColumn(new Column("PROTOCOLDETAILS", "*"));
        graphToProtocol.addJoin(new Join("GRAPHDETAILS", "PROTOCOLDETAILS", new String[]{"PROTOCOLID"}, new String[]{"PROTOCOLID"}, 1));

        Criteria selCrit = new Criteria(new Column("GRAPHDETAILS", "GRAPHID"), graphID, 0);

        graphToProtocol.setCriteria(selCrit);
        DataObject dobj = DataAccess.get(graphToProtocol);

        Row row;
        Iterator rowData = dobj.getRows("PROTOCOLDETAILS");
        if (rowData.hasNext()) {
            row = (Row) rowData.next();
            protocol = (String) row.get("PROTOCOLNAME");
        }
        return protocol;
    }

    public Map getDevicePackageMap() throws Exception {
        return getDevicePackageMap(false);
    }

    /**
     * When excludeStorage is true, the query joins through the category tables and applies a
     * criteria on the RAID, FCSwitch and TapeLibrary category names.
     */
    public Map getDevicePackageMap(boolean excludeStorage) throws Exception {
        SelectQuery devPac = new SelectQueryImpl(new Table("DevicePackage"));
        Row row;
        devPac.addSelectColumn(new Column("DevicePackage", "*"));
        if (excludeStorage) {
            devPac.addJoin(new Join("DevicePackage", "DevicePackageToCategory", new String[]{"DEVICETYPEID"}, new String[]{"DEVICETYPEID"}, 2));
            devPac.addJoin(new Join("DevicePackageToCategory", "CategoryDefinition", new String[]{"CATEGORYID"}, new String[]{"CATEGORYID"}, 2));
            devPac.setCriteria(new Criteria(new Column("CategoryDefinition", "CATEGORYNAME"), new String[]{"RAID", "FCSwitch", "TapeLibrary"}, 9));
        }
        devPac.addSortColumn(new SortColumn("DevicePackage", "DEVICETYPE", true));
        DataObject dobj = DataAccess.get(devPac);
        Iterator rowData = dobj.getRows("DevicePackage");
        // The HashMap discards the DEVICETYPE sort, so callers that need ordered names must sort
        // again.
        Map devMap = new HashMap();
        while (rowData.hasNext()) {
            row = (Row) rowData.next();
            devMap.put((Long) row.get("DEVICETYPEID"), (String) row.get("DEVICETYPE"));
        }
        return devMap;
    }

    /**
     * Loads a package with all of its sysOID, category, graph, vendor and non-MO rows. Returns
     * null on any exception.
     */
    public DataObject getDevicePackData(Long devPackId)
    {
        try {
            SelectQueryImpl sqi = new SelectQueryImpl(new Table("DevicePackage"));
            sqi.addSelectColumn(new Column("DevicePackage", "*"));
            sqi.addSelectColumn(new Column("DeviceTypeToSysOID", "*"));
            sqi.addSelectColumn(new Column("DevicePackageToCategory", "*"));
            sqi.addSelectColumn(new Column("DevicePackageToGraph", "*"));
            sqi.addSelectColumn(new Column("DevicePackageToVendor", "*"));
            sqi.addSelectColumn(new Column("NonMODeviceType", "*"));
            sqi.addJoin(new Join("DevicePackage", "DeviceTypeToSysOID", new String[]{"DEVICETYPEID"}, new String[]{"DEVICETYPEID"}, 1)); //DevicePackage-DeviceTypeToSysOID
            sqi.addJoin(new Join("DevicePackage", "DevicePackageToCategory", new String[]{"DEVICETYPEID"}, new String[]{"DEVICETYPEID"}, 1)); //DevicePackage-DevicePackageToCategory
            sqi.addJoin(new Join("DevicePackage", "DevicePackageToGraph", new String[]{"DEVICETYPEID"}, new String[]{"DEVICETYPEID"}, 1)); //DevicePackage-DevicePackageToGraph
            sqi.addJoin(new Join("DevicePackage", "DevicePackageToVendor", new String[]{"DEVICETYPEID"}, new String[]{"DEVICETYPEID"}, 1)); //DevicePackage-DevicePackageToVendor
            sqi.addJoin(new Join("DevicePackage", "NonMODeviceType", new String[]{"DEVICETYPEID"}, new String[]{"DEVICETYPEID"}, 1)); //DevicePackage-NonMODeviceType

            sqi.setCriteria(new Criteria(new Column("DevicePackage", "DEVICETYPEID"), devPackId, 0));

            DataObject dobj = DataAccess.get(sqi);
            return dobj;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    
 	/**
 	 * Lists the interfaces whose IpAddress PARENTNODE equals objName, in IFINDEX order.
 	 */
 	public List getPortsAndManagedOnes(String objName){
 		List toReturn = new ArrayList();
 		ResultSet rs = null;
 		PreparedStatement ps = null;
 		String query = null;
 		try {		 			
 			query = "select mo.NAME,mo.DISPLAYNAME,mo.MANAGED,mo.STATUSPOLLENABLED,mo.MOID, si.IFINDEX as i,si.IFDESCR, si.IFSPEEDIN, si.IFSPEEDOUT,si.HCTRAFFIC from SnmpInterface si,IpAddress ipa,ManagedObject mo where si.NAME=mo.NAME AND mo.Name=ipa.NAME AND mo.NAME=ipa.NAME AND ipa.PARENTNODE=? order by i";
			NmsUtil.relapi.getConnectionPool();
 			ps = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement(query);
			ps.setString(1, objName);
			rs = getResultSet(ps);
						
			while(rs.next()){
				Properties portProp = new Properties();
				portProp.setProperty("name", rs.getString(1));
				portProp.setProperty("displayName", rs.getString(2));

				String managed = rs.getString(3);
				portProp.setProperty("managed", managed);

				String statuspoll = rs.getString(4);
				portProp.setProperty("statuspoll", statuspoll);

				String moID = rs.getString(5);
				portProp.setProperty("moID", moID);

			 	String ifIndex = rs.getString(6);
				portProp.setProperty("ifIndex", ifIndex);

				// put overwrites the string values set above with Booleans. After this,
				// getProperty("managed") and getProperty("statuspoll") return null, and readers
				// must use get().
				if(managed.equals("true")){
					portProp.put("managed", true);	
				} else {
					portProp.put("managed", false);
				}

				if(statuspoll.equals("true")){
					portProp.put("statuspoll", true);
				} else {
					portProp.put("statuspoll", false);
				}
			 		 	
			 	portProp.setProperty("ifDescr", rs.getString(7));
			 	// getLong returns 0 for SQL NULL, so an unknown speed reads as "0".
			 	portProp.setProperty("inSpeed", rs.getLong(8)+"");
			 	portProp.setProperty("outSpeed", rs.getLong(9)+"");

			 	portProp.setProperty("counter", rs.getString(10));	 		
				toReturn.add(portProp);				
			}
 		} catch (UserTransactionException e) {
 			OpManagerLogger.printErr(1,"UserTransactionException occured while getting interface & ports", e);
 		} catch (NmsStorageException e) {
 			OpManagerLogger.printErr(1,"NmsStorageException occured while getting interface & ports", e);
 		} catch (SQLException e) {
 			OpManagerLogger.printErr(1,"SQLException occured while getting interface & ports", e);
 		} finally{
 			try {
				OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs,ps);
			} catch (Exception e) {
				OpManagerLogger.printErr(1,"SQLException occured while getting interface & ports", e);
			}
 		}

 		return toReturn;
 	}
}
