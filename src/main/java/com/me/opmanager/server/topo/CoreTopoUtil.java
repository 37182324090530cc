/*
 * Writes changes to topology objects (state, status, debounce count, failure count, user
 * properties, managed flag) to the relational store, then refreshes the in-memory copy and
 * notifies observers with an update-type string. Callers get the single instance through
 * getInstance, which also waits until the TopoAPI can be fetched. Fixed-column updates use cached
 * prepared statements. The generic updateObject builds one UPDATE per table from an
 * UpdateTopoTable map whose keys encode table, column and data type, and setManaged fills such a
 * map before calling it. Each path writes to the database first, then updates memory, then
 * notifies, and exceptions are caught and logged rather than thrown.
 */
package com.me.opmanager.server.topo;

import com.adventnet.management.transaction.PreparedStatementWrapper;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.startnms.CvcMaintainer;
import com.adventnet.nms.store.relational.RelationalUtil;
import com.adventnet.nms.topodb.DBServer;
import com.adventnet.nms.topodb.ElementStateIfc;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.SnmpInterface;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.topodb.TopoToFaultIfc;
import com.adventnet.nms.util.NmsLogMgr;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;

import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class CoreTopoUtil {
	private static CoreTopoUtil handler = null;
	/**
	 * Loaded on first use in setManaged from the "topoToFault" entry of the NMS interface list,
	 * then reused by later calls on this instance.
	 */
	transient TopoToFaultIfc topo2FaultIfc=null;
	private static TopoAPI topoAPI = null;

	/**
	 * Creates the instance on the first call. The while loop keeps calling NmsUtil.getAPI until it
	 * returns non-null, so the first caller blocks until the TopoAPI is registered.
	 */
	public static synchronized CoreTopoUtil getInstance(){
		if(handler == null){
			synchronized (CoreTopoUtil.class) {
				 handler = (handler == null) ? new CoreTopoUtil() : handler;
			}
			
	    }
		while(topoAPI == null){
			topoAPI = (TopoAPI)NmsUtil.getAPI("TopoAPI");
		}
		return handler;
	}
	private CoreTopoUtil(){
	}

	/**
	 * Column names come from RelationalUtil.getAlias. Parameter 1 is the new value and parameter 2
	 * is the object name.
	 */
	public static final String UPDATESTATUSQUERY = "update ManagedObject set "+RelationalUtil.getAlias("status")+" = ? where "+RelationalUtil.getAlias("name")+"= ? ";
	public static final String UPDATESTATEQUERY = "update ManagedObject set "+RelationalUtil.getAlias("state")+" = ? where "+RelationalUtil.getAlias("name")+"= ? ";
	public static final String UPDATEDEBOUNCEQUERY = "update OpManagerObject set "+RelationalUtil.getAlias("debounceCount")+" = ? where "+RelationalUtil.getAlias("name")+"= ? ";
	/**
	 * The row is chosen by property name alone, not by object name.
	 */
	public static final String UPDATETOPOUSERQUERY =  "update TopoUserProps set PROPVAL  = ?  where PROPNAME= ? ";
	public static final String UPDATEFAILURECOUNT =  "update ManagedObject set "+RelationalUtil.getAlias("failureCount")+" = ? where "+RelationalUtil.getAlias("name")+"= ? ";
	
	public static final int CATEGORYPOLLERTHREADCOUNT = 4;
	public static boolean isScalabilityEnabled = false;

	
	
	/**
	 * Writes mobj's state. oldobj is only passed to observers as the before-image. If no statement
	 * can be fetched, nothing runs: no write, no memory update and no notification.
	 */
	public void updateStateByQuery(ManagedObject oldobj,ManagedObject mobj){
		try{
			PreparedStatement prepstmt = getPreparedStatements(UPDATESTATEQUERY);
			if (prepstmt!=null){
				prepstmt.setInt(1, mobj.getState());
				prepstmt.setString(2, mobj.getName());
				NmsUtil.relapi.executeTheStatement(prepstmt);
				updateObjectInMemory(mobj);
				TopoNotifyObservers.getInstance().notifyObservers(oldobj,mobj,"State Update");
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public void updateDebounceByQuery(ManagedObject oldobj,ManagedObject mobj){
		try{
			PreparedStatement prepstmt = getPreparedStatements(UPDATEDEBOUNCEQUERY);
			if (prepstmt!=null){
				prepstmt.setInt(1, ((OpManagerObject)mobj).getDebounceCount());
				prepstmt.setString(2, mobj.getName());
				NmsUtil.relapi.executeTheStatement(prepstmt);
				updateObjectInMemory(mobj);
				TopoNotifyObservers.getInstance().notifyObservers(oldobj,mobj,"Property Update");
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public void updateStatusByQuery(ManagedObject oldobj,ManagedObject mobj){
		try{
			PreparedStatement prepstmt = getPreparedStatements(UPDATESTATUSQUERY);
			if (prepstmt!=null){
				prepstmt.setInt(1, mobj.getStatus());
				prepstmt.setString(2, mobj.getName());
				NmsUtil.relapi.executeTheStatement(prepstmt);
				updateObjectInMemory(mobj);
				TopoNotifyObservers.getInstance().notifyObservers(oldobj,mobj,"Status Update");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns true in every case, including when the statement is null or the write throws.
	 */
	public boolean updateTopoUserProperty(ManagedObject oldObj, ManagedObject mobj, String userProperty)  {
		try{
			PreparedStatement prepstmt = getPreparedStatements(UPDATETOPOUSERQUERY);
			if (prepstmt!=null){
				prepstmt.setString(1, mobj.getUserProperty(userProperty));
				prepstmt.setString(2, userProperty);
				NmsUtil.relapi.executeTheStatement(prepstmt);
				updateObjectInMemory(mobj);
				TopoNotifyObservers.getInstance().notifyObservers(oldObj,mobj,"Property Update");
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return true;
	}

	public void updateFailureCount(SnmpInterface oldObj,SnmpInterface  intfObj){
		try{
			PreparedStatement prepstmt = getPreparedStatements(UPDATEFAILURECOUNT);
			if (prepstmt!=null){
				prepstmt.setInt(1, intfObj.getFailureCount());
				prepstmt.setString(2, intfObj.getName());
				NmsUtil.relapi.executeTheStatement(prepstmt);
				updateObjectInMemory(intfObj);
				TopoNotifyObservers.getInstance().notifyObservers(oldObj,intfObj,"Property Update");
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Resolves the SQL to a statement ID and fetches the pooled wrapper. Any failure yields null,
	 * which each caller treats as a signal to skip the whole update.
	 */
	public PreparedStatement getPreparedStatements(String sqlString){
		try{
			int psIDForUpdate = NmsUtil.relapi.getPreparedStatementID(sqlString);
			PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(psIDForUpdate);
			PreparedStatement prepstmt = ps.getPreparedStatement();
			return prepstmt;
		}catch(Exception e){
			e.printStackTrace();
			return null;
		}
	}

	public void updateObjectInMemory(ManagedObject mobj){
		try{
			DBServer.topodb.comapi.updateObjectInMemoryOnly(mobj);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Passing a null old object makes the three-argument overload check out the current device
	 * object under newMO's name.
	 */
	public void updateObject(ManagedObject newMO,UpdateTopoTable updateObj){
		ManagedObject oldMO = null;



		updateObject(newMO, updateObj, oldMO);
	}

	public void updateObject(ManagedObject newMO,UpdateTopoTable updateObj,String oldMOName){

		ManagedObject oldMO = DeviceTopoUtil.getInstance().checkOutDeviceObject(oldMOName);
		updateObject(newMO, updateObj, oldMO);
	}

	/**
	 * A null newMO stops the update before anything is written. The before-image is fetched before
	 * the write, so observers can compare old and new values.
	 */
	public void updateObject(ManagedObject newMO,UpdateTopoTable updateObj,ManagedObject oldMO){
		try{


			if(newMO == null){
				OpManagerLogger.printLog(1, "CoreTopoUtil ::: New Object is null. Hence cannot proceed with the update");
				return;
			}

			if(oldMO == null){
				oldMO = DeviceTopoUtil.getInstance().checkOutDeviceObject(newMO.getName());
			}

			// keys have the form "Table.COLUMN#@DT@#type"; group the columns per table
			Map<String, Object> updateProps = updateObj.updateMap;
			Set<String> colNames = updateProps.keySet();
			List<String> cNames;
			Map<String, Object> queryProps = new HashMap<String, Object> ();

			// Groups columns by table. For example, keys "ManagedObject.STATUS#@DT@#int" and
			// "ManagedObject.STATE#@DT@#int" become ManagedObject -> ["STATUS#@DT@#int",
			// "STATE#@DT@#int"]. A key without a dot throws, and the outer catch then abandons
			// every table.
			for(String colName : colNames){
				String tempArr[] = colName.split("\\.");
				String tableName = tempArr[0];
				String columnName = tempArr[1];
				if(!queryProps.keySet().contains(tableName)){
					List<String> tempList = new ArrayList<String> ();
					tempList.add(columnName);
					queryProps.put(tableName, tempList);
				}else{
					List<String> tempList = (List<String>)queryProps.get(tableName);
					tempList.add(columnName);
					queryProps.put(tableName, tempList);
				}
			}


			Set<String> tableNames = queryProps.keySet();

			for(String tName : tableNames){
				int count;
				// The LinkedHashMap keeps columns in the same order they are appended to the SET
				// clause, so the binding loop below fills placeholders 1..n in matching order.
				Map<String, String> dataType = new LinkedHashMap<String, String> ();
				Set<String> columnList = new HashSet<String>();

				String query = "";
				query = "Update "+tName+" set";
				cNames = (List<String>)queryProps.get(tName);
				int noOfColumns = cNames.size();

				// For the example above the text becomes "Update ManagedObject set STATUS = ?,
				// STATE = ?,". The next step cuts the trailing comma and the WHERE clause is added
				// after it.
				for(String colName : cNames){
					String[] dataTypeArr = colName.split("#@DT@#");
					String column = dataTypeArr[0];
					String dType = dataTypeArr[1];
					dataType.put(column,dType);
					columnList.add(column);
					query = query + " " + column + " = ?,";
				}

				query = (query.substring(0, query.length()-1));

				query = query + " where name = ?";

				// Try-with-resources closes this freshly prepared statement after execution,
				// unlike the pooled statements from getPreparedStatements.
				try (PreparedStatement ps = NmsUtil.relapi.getConnectionPool().getInstance().getRestAPIConnection().prepareStatement(query)) {
				count = 0;
				for(String cName : dataType.keySet()){
					String dType = dataType.get(cName);
					String key = tName+"."+cName+"#@DT@#"+dType;


					// An unrecognised type is logged and does not advance count.
					switch(dType){
					case "int":
						// The int, float and long cases cast to the boxed type, so a null or
						// mismatched value throws and is caught by the outer catch.
						ps.setInt(count + 1, (Integer)updateProps.get(key));
						count++;
						break;
					case "float":
						ps.setFloat(count + 1, (Float)updateProps.get(key));
						count++;
						break;
					case "long":
						ps.setLong(count + 1, (Long)updateProps.get(key));
						count++;
						break;
					case "String":
						// String.valueOf turns a Boolean such as the MANAGED flag into "true" or
						// "false", and turns null into "null".
						ps.setString(count + 1, String.valueOf(updateProps.get(key)));
						count++;
						break;
					default:
						OpManagerLogger.printLog(1, "CoreTopoUtil :: Wrong data type. Unable to perform update for the column : '"+cName+"' in DB");
						break;
					}
				}

				// The name fills the placeholder after the last column. With two columns bound,
				// count is 2, so the name goes to index 3.
				ps.setString(count+1, newMO.getName());
				NmsUtil.relapi.executeTheStatement(ps);
				}
				// The memory refresh and the notifications run once per table, so changing columns
				// in two tables refreshes and notifies twice.
				updateObjectInMemory(newMO);


				// Sends one notification per column. STATUS and STATE give "Status Update" and
				// "State Update", and other columns give "Property Update".
				for(String columnName : columnList){
					String notificationType = getNotificationType(columnName);
					TopoNotifyObservers.getInstance().notifyObservers(oldMO, newMO, notificationType);
				}

			}

		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public void setManaged(ManagedObject obj,boolean isManaged,int state){

		PureServerUtils.backUpInProcess();

		UpdateTopoTable updateObj = new UpdateTopoTable();

		if(obj == null){
			OpManagerLogger.printLog(1, "CoreTopoUtil ::: Object is null. Unable to update managed state");
			return;
		}

		// Does nothing if the managed flag already matches isManaged.
		if (!DBServer.topodb.areTheyEqual(obj.getManaged(),isManaged)){

			Properties oldProp = obj.getProperties();
			// The clone and oldProp are taken before any setter runs, so they hold the pre-change
			// values for observers and for CvcMaintainer.
			ManagedObject oldObj = (ManagedObject)obj.clone();

			try{
				obj.setManaged(isManaged);
				updateObj.setProperty("ManagedObject.MANAGED#@DT@#String", isManaged);

				// A positive state is applied directly. A negative state (the default from the
				// two-argument overload) is derived further down through ElementStateIfc. A state
				// of 0 leaves the state unchanged.
				if((state > 0)) {
					obj.setState(state);
					updateObj.setProperty("ManagedObject.STATE#@DT@#int", state);
				}

				if(topo2FaultIfc == null){
					Properties nmsIfcList = NmsUtil.loadInterfacesList();
					String className = (String)nmsIfcList.get("topoToFault");
					// Throwing here skips the database write; the outer catch logs it, although
					// obj.setManaged has already changed the passed object.
					if ( className == null ) {
						throw new Exception("CoreTopoUtil ::: Unable to get classname so can't update managed property");
					}
					topo2FaultIfc = (TopoToFaultIfc)Class.forName(className).newInstance();   		
				}

				// A managed object takes its status from the fault side by key. An unmanaged
				// object gets the unknown severity.
				if(obj.getManaged() && (topo2FaultIfc != null)){
					int status=topo2FaultIfc.getStatus(obj.getKey());
					obj.setStatus(status);
					updateObj.setProperty("ManagedObject.STATUS#@DT@#int", status);
				}else{
					int status=SeverityInfo.getInstance().getUnknown();
					obj.setStatus(status);
					updateObj.setProperty("ManagedObject.STATUS#@DT@#int", status);
				}
				if (state<0){
					// If the element-state lookup fails, the error is logged and the update goes
					// on without a STATE column.
					try{
						Properties nmsIfcList = NmsUtil.loadInterfacesList();
						ElementStateIfc elmStateIfc = (ElementStateIfc)Class.forName(nmsIfcList.getProperty("elementState")).newInstance();
						elmStateIfc.changeState(obj);
						updateObj.setProperty("ManagedObject.STATE#@DT@#int", obj.getState());	     
					}catch (Exception e) {
						NmsLogMgr.TOPOERR.fail(NmsUtil.GetString("CoreTopoUtil >> nmsIfcList null check : "),e);
					}
				}

				// Writes MANAGED, STATUS and possibly STATE in one UPDATE on ManagedObject, then
				// sends the old and new property sets to CvcMaintainer.
				updateObject(obj, updateObj,oldObj);
				CvcMaintainer.update("list","Update",obj.getKey(),oldProp,obj.getProperties());
			}catch(Exception ex){
			NmsLogMgr.TOPOERR.fail(NmsUtil.GetString("CoreTopoUtil ::: Exception while updating object in setManaged ")+obj.getName()+" ", ex);
			}
		}
	}

	/**
	 * Uses -1 so the state is derived through the element-state interface rather than set
	 * explicitly.
	 */
	public void setManaged(ManagedObject obj,boolean isManaged){
		setManaged(obj, isManaged, -1);
	}

	/**
	 * Matching is exact and case-sensitive on the bare column name, with "Property Update" as the
	 * default.
	 */
	public String getNotificationType(String columnName){
		String notificationType = "Property Update";
		switch(columnName){
		case "STATUS":
			notificationType = "Status Update";
			break;
		case "STATE":
			notificationType = "State Update";
			break;
		case "MANAGED":
			notificationType = "Manage Update";
			break;
		case "IPADDRESS":
			notificationType = "IpAddress Update";
			break;
		}

		return notificationType;
	}

}
