/*
 * Filters polled interface values for switches by the interface status stored in the database. A
 * singleton, built on the first getInstance call, loads the names of objects of class
 * SwitchObject. It registers itself for topology notifications so that update keeps that list in
 * step with adds and deletes, and it prepares the status query once. changeCollectedInfo checks
 * each polled instance through getInterfaceStatus, which caches one agent's interface table at a
 * time in plain instance fields, and keeps only instances with a known positive status.
 */
package com.adventnet.me.opmanager.server.poll;

import com.adventnet.management.transaction.PreparedStatementWrapper;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.poll.CollectedInfo;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.store.relational.RelationalUtil;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.topodb.TopoActionListener;
import com.adventnet.nms.topodb.TopoNotificationEvent;
import com.adventnet.nms.util.NmsUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import test.SwitchObject;

public class InterfaceDataCalculator implements TopoActionListener{

	/**
	 * Names of switch objects, seeded from the topology query and then kept current by update;
	 * isSwitchObjectAvailable scans it one entry at a time.
	 */
	private Vector switches=new Vector();

	private static InterfaceDataCalculator interfaceDataCalculator=null;

	/**
	 * If fetching, registering or preparing fails, the exception is only logged: the instance
	 * still exists but may have no switches, no listener and a statement ID left at 0.
	 */
	private InterfaceDataCalculator(){
		try{
			TopoAPI tApi=(TopoAPI)NmsUtil.getAPI("TopoAPI");

			Properties cri=new Properties();
			cri.setProperty("classname","SwitchObject");

			Vector switchObjs=tApi.getObjectNamesWithProps(cri);
			if(switchObjs!=null){
				switches=switchObjs;
			}
			tApi.register(this);
			initStatementIds();
		}catch(Exception e){
			OpManagerLogger.printErr(2,"Exception while getting or registering switch objects. Data will not be collected for switches.",e);
		}
	}

	public static InterfaceDataCalculator getInstance(){
		if(interfaceDataCalculator==null){
			interfaceDataCalculator=new InterfaceDataCalculator();
		}
		return interfaceDataCalculator;
	}


	public void update(TopoNotificationEvent evt) {
		ManagedObject newMO=evt.getNewManagedObject();
		ManagedObject oldMO=evt.getOldManagedObject();
		String updType=evt.getUpdateType();
		// Only SwitchObject adds and deletes matter; other update types and object classes leave
		// the list untouched, and a name already present is not added twice.
		if(updType.equals("Added")){
			if(newMO instanceof SwitchObject){
				if(!isSwitchObjectAvailable(newMO.getName())){
					switches.addElement(newMO.getName());
				}
	        }
		}
		if(updType.equals("Deleted")){

			if(oldMO instanceof SwitchObject){
				switches.remove(oldMO.getName());
			}
		}

	}
	public boolean isSwitchObjectAvailable(String deviceName){
		Enumeration enu=switches.elements();
		while(enu.hasMoreElements()){
			String switchName=enu.nextElement().toString();
			if(switchName.equals(deviceName)){
				return true;
			}
		}
		return false;
	}

	public void changeCollectedInfo(String key,CollectedInfo colinfo){
		long currentTime=System.currentTimeMillis();

		Hashtable values=colinfo.getInstanceValuePair(key);
		if(values==null){
			return;
		}
		PolledData polledData=colinfo.getPolledData(key);
		String agent=polledData.getAgent();
		// Each poll cycle reads the interface table again, even for the same agent.
		lastDevice="";

		Enumeration instances=values.keys();
		while(instances.hasMoreElements()){
			String instance=instances.nextElement().toString();
			// Each value is taken out and put back only if its status passes, so the Hashtable
			// inside colinfo is edited in place and rejected instances vanish from it; values must
			// be Long or the cast throws.
			long value=((Long)values.remove(instance)).longValue();
			int status=-1;
			status=getInterfaceStatus(instance,agent);

			// A status of -1 (index not in the table), zero or below, or the severity module's
			// unknown value drops the instance; for example a stored status of 1 keeps it.
			if(status>0 && status!=SeverityInfo.getInstance().getUnknown()){
				values.put(instance,new Long(value));
			}

		}
	}

	/**
	 * Keeps one device's interface table cached and reloads it when the agent changes or a new
	 * poll cycle starts, so instances of the same agent polled together cost one query. Returns
	 * -1 when the index is not in the table.
	 */
	private int	getInterfaceStatus(String instance, String agent){
		int status=-1;
		if(!lastDevice.equals(agent)){
			lastDevice=agent;
			storeLastDeviceInterfaceDetail();
		}
		// The first character is dropped before lookup, so an instance "a12" is matched against
		// ifIndex "12"; an empty instance string throws here.
		instance=instance.substring(1, instance.length());
		String statusString=(String)lastDeviceInterfacesDetail.get(instance);
		if(statusString!=null){
			// The stored status must be numeric text; anything else throws NumberFormatException
			// out to changeCollectedInfo.
			status=Integer.parseInt(statusString);
		}
		return status;
	}
	
	private Hashtable lastDeviceInterfacesDetail=new Hashtable();

	private String lastDevice		= "";
	private int psIDForDeviceInterfacesSelect;

	private void storeLastDeviceInterfaceDetail() {
		// Clearing first means that if the statement is missing or the query fails, the cache
		// stays empty and every lookup returns -1 until the agent changes or a new cycle starts.
		lastDeviceInterfacesDetail.clear();
		ResultSet rs = null;
		PreparedStatementWrapper psw = null;
		try{
			psw = (PreparedStatementWrapper)NmsUtil.relapi.fetchPreparedStatement(psIDForDeviceInterfacesSelect);
			PreparedStatement prepareStatementForDeviceInterfaceSelect = psw.getPreparedStatement();

			if (prepareStatementForDeviceInterfaceSelect != null) {
				prepareStatementForDeviceInterfaceSelect.setString(1, lastDevice);

				rs = NmsUtil.relapi.executeQuery(prepareStatementForDeviceInterfaceSelect);
				if (rs != null) {
					while (rs.next()) {
						String index = rs.getString(1);
						String status = rs.getString(2);
						lastDeviceInterfacesDetail.put(index, status);
					}
					OpManagerLogger.printLog(4,"lastDeviceInterfacesDetail stored is "+lastDeviceInterfacesDetail);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			try{
				if(rs!=null){
					rs.close();
				}
				// The pooled statement is handed back in finally, so it is returned even after a
				// query error.
				if(psw!=null){
					NmsUtil.relapi.returnPreparedStatement(psw);
				}
			}catch(SQLException se){
				se.printStackTrace();
			}
		}
	}

	private void initStatementIds(){
		// Column order matters: ifIndex first and status second, as storeLastDeviceInterfaceDetail
		// reads them; the single parameter is the parent node, bound to the agent name.
		String prepareSqlStringForDeviceInterfaceSelect = "select "+RelationalUtil.getAlias("ifIndex") + ", "+RelationalUtil.getAlias("status") + " from SnmpInterface s, ManagedObject mo, IpAddress i where s." +RelationalUtil.getAlias("name")+"=mo."+RelationalUtil.getAlias("name")+" and i." +RelationalUtil.getAlias("name")+"=s."+RelationalUtil.getAlias("name")+" and i."+RelationalUtil.getAlias("parentNode")+" = ?";
		psIDForDeviceInterfacesSelect = NmsUtil.relapi.getPreparedStatementID(prepareSqlStringForDeviceInterfaceSelect);
	}

	/**
	 * Only clears the static reference so the next getInstance builds a fresh instance; this
	 * object's fields are left as they are.
	 */
	public void releaseResources(){
		if(interfaceDataCalculator!=null){
			interfaceDataCalculator=null;
		}
	}
}
