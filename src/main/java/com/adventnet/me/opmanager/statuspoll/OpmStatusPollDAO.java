/*
 * Stores which protocol is used to poll the status of devices and interfaces, in two database
 * tables that are mirrored in in-memory key sets. The sets are loaded once, when the single
 * instance is built. A device row means the device is polled over SNMP instead of ICMP or TCP. An
 * interface row means the interface is polled by the protocol opposite to the global
 * PingPatternHandler.useICMPForIntf default. The setStatusPollProtocol methods change the table
 * and the set together, while the read methods answer from the sets without querying the tables.
 */
package com.adventnet.me.opmanager.statuspoll;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.me.opmanager.wireless.discovery.WLCTopoUtil;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.SnmpInterface;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.opmanager.server.statuspoll.PingPatternHandler;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class OpmStatusPollDAO
{
	/**
	 * These table names are used both in the select queries and in the raw SQL delete in
	 * clearIntfStatusPollConfig.
	 */
	private String deviceStatusPollPropsTable = "DeviceStatusPollProps";
	private String intfStatusPollPropsTable = "IntfStatusPollProps";

	private String icmpProtocol = "ICMP";
	private String snmpProtocol = "SNMP";
	private String tcpProtocol = "TCP";
	
	/**
	 * These maps act as concurrent sets: each key is stored as its own value, and only
	 * containsKey, put, remove and clear are used on them.
	 */
	private Map<String,String> deviceCache = new ConcurrentHashMap<String, String>();
	private Map<String,String> intfCache   = new ConcurrentHashMap<String, String>();
	
	/**
	 * Holds the parent device name of each interface that has a row, so isICMPPollAssocAvail can
	 * answer per device without a query.
	 */
	private Map<String,String> deviceVsIntfCache = new ConcurrentHashMap<String, String>();
	
	private APIDBUtil apiDBUtil = null;
	
	/**
	 * Created lazily by getInstance; building it loads both caches from the database.
	 */
	private static OpmStatusPollDAO opmStatusPollDAO = null;
	
    public static OpmStatusPollDAO getInstance() 
    {
    		if(opmStatusPollDAO == null) 
    		{
    			opmStatusPollDAO = new OpmStatusPollDAO();
    		}
    		return opmStatusPollDAO;
	}
    
	private OpmStatusPollDAO()
	{
		initDeviceCache();
		initIntfCache();
		apiDBUtil = APIDBUtil.getInstance();
	}
	
	/**
	 * Only MONAME is selected, because the cache only needs names; if DataAccessException is
	 * thrown, the cache keeps whatever rows were read before it.
	 */
	private void initDeviceCache()
	{
		SelectQuery moPropsTableQuery = new SelectQueryImpl(new Table(deviceStatusPollPropsTable));
		moPropsTableQuery.addSelectColumn(new Column(deviceStatusPollPropsTable, "MONAME"));
		try
		{
			DataObject moPropsObj = DataAccess.get(moPropsTableQuery);
			Iterator iter = moPropsObj.getRows(deviceStatusPollPropsTable);
			while(iter.hasNext())  
			{
				Row moProps = (Row)iter.next();
				String ifName = (String)moProps.get("MONAME");
				deviceCache.put(ifName, ifName);
			}
		}
		catch (DataAccessException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Each interface row fills two caches: the interface name goes into intfCache and its
	 * DEVICENAME goes into deviceVsIntfCache.
	 */
	private void initIntfCache()
	{
		SelectQuery moPropsTableQuery = new SelectQueryImpl(new Table(intfStatusPollPropsTable));
		moPropsTableQuery.addSelectColumn(new Column(intfStatusPollPropsTable, "*"));
		try
		{
			DataObject moPropsObj = DataAccess.get(moPropsTableQuery);
			Iterator iter = moPropsObj.getRows(intfStatusPollPropsTable);
			while(iter.hasNext())  
			{
				Row moProps = (Row)iter.next();
				deviceVsIntfCache.put((String)moProps.get("DEVICENAME"), (String)moProps.get("DEVICENAME"));
				intfCache.put((String)moProps.get("MONAME"), (String)moProps.get("MONAME"));
			}
		}
		catch (DataAccessException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns false on an exception, or when the request cannot be applied; otherwise it returns
	 * true after the row and the cache agree with the request.
	 */
	public boolean setStatusPollProtocol(OpManagerObject deviceMo, String protocol)
	{
		try
		{
			// Access points store nothing; they accept the request only when it is SNMP, and
			// useSNMP reports SNMP for them in any case.
			if(WLCTopoUtil.getInstance().isAccessPointObj(deviceMo)) //access points accept only SNMP
			{
				if(snmpProtocol.equals(protocol))
				{
					return true;
				}
				return false;
			}
			else if(snmpProtocol.equals(protocol))
			{
				// A device already in the cache already has its row, so repeating the request
				// inserts no duplicate.
				if(deviceCache.containsKey(deviceMo.getName()))
				{
					return true;
				}
				// SNMP is accepted only if the device's credential protocol list contains it.
				List credentialProtocol = OpManagerDBUtil.getInstance().getProtocolListForADeviceType(deviceMo.getName(), deviceMo.getMoID(), deviceMo.getType());
				if(!credentialProtocol.contains(snmpProtocol)) {
					return false;
				}
				addDeviceConfig(deviceMo);
				deviceCache.put(deviceMo.getName(), deviceMo.getName());
				return true;
			}
			// Any protocol other than SNMP, such as ICMP or TCP, is a return to the default: the
			// row and the cache entry are removed.
			removeConfigForMo(deviceMo,deviceStatusPollPropsTable);
			deviceCache.remove(deviceMo.getName());
			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}
	
	public boolean setStatusPollProtocol(SnmpInterface snmpInterface, String protocol)
	{
		try
		{
			String intfIPAddress = snmpInterface.getIpAddress();
			// Interfaces without a usable IP address can only be polled over SNMP, so no override
			// is stored for them.
			if(intfIPAddress == null || intfIPAddress.trim().equals("") || intfIPAddress.trim().equals("0.0.0.0"))
			{
				return false;
			}
			
			// When the requested protocol equals the global default, any stored override is
			// removed. For example, with useICMPForIntf true and protocol "ICMP", this is true ==
			// true; with useICMPForIntf false and protocol "SNMP", it is false == false.
			if((PingPatternHandler.useICMPForIntf() == icmpProtocol.equals(protocol)))
			{
				if(intfCache.containsKey(snmpInterface.getName())) 
				{
					removeConfigForMo(snmpInterface,intfStatusPollPropsTable);
					intfCache.remove(snmpInterface.getName());
					// The table is checked again after the delete, so the parent is dropped only
					// when it has no interface rows left.
					if(!hasIntfConfig(snmpInterface.getParentNode()))
					{
						deviceVsIntfCache.remove(snmpInterface.getParentNode());
					}
				}
				return true;
			}
			else if(intfCache.containsKey(snmpInterface.getName())) 
			{
				return true;
			}
			// The stored protocol is always the opposite of the current global default.
			addIntfConfig(snmpInterface, PingPatternHandler.useICMPForIntf() ? snmpProtocol : icmpProtocol);
			intfCache.put(snmpInterface.getName(), snmpInterface.getName());
			deviceVsIntfCache.put(snmpInterface.getParentNode(),snmpInterface.getParentNode());
			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}
	
	private void addDeviceConfig(ManagedObject managedObject)
	{
		try
		{
			DataObject objToSave = DataAccess.constructDataObject();
			Row tableRow = new Row(deviceStatusPollPropsTable);
			tableRow.set("MOID", managedObject.getMoID());
			tableRow.set("MONAME", managedObject.getName());
			objToSave.addRow(tableRow);
			DataAccess.add(objToSave);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	private void addIntfConfig(SnmpInterface snmpInterface, String protocol)
	{
		try
		{
			DataObject objToSave = DataAccess.constructDataObject();
			Row tableRow = new Row(intfStatusPollPropsTable);
			tableRow.set("DEVICENAME", snmpInterface.getParentNode());
			tableRow.set("MOID", snmpInterface.getMoID());
			tableRow.set("MONAME", snmpInterface.getName());
			tableRow.set("PROTOCOL", protocol);
			objToSave.addRow(tableRow);
			DataAccess.add(objToSave);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Deletes only the first row that the query returns; when no row matches, nothing changes.
	 */
	private void removeConfigForMo(ManagedObject managedObject, String statusPollPropsTable)
	{
		try
		{
			SelectQuery moPropsTableQuery = getQueryForMo(managedObject,statusPollPropsTable);
			DataObject moPropsObj = DataAccess.get(moPropsTableQuery);
			Iterator iter = moPropsObj.getRows(statusPollPropsTable);
			if(!iter.hasNext())  
			{
				return;
			}
			Row moProps = (Row)iter.next();
			DataAccess.delete(moProps);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns false when the query fails, as well as when no row carries this DEVICENAME.
	 */
	private boolean hasIntfConfig(String deviceName)
	{
		try
		{
			SelectQuery moPropsTableQuery = new SelectQueryImpl(new Table(intfStatusPollPropsTable));
			moPropsTableQuery.addSelectColumn(new Column(intfStatusPollPropsTable, "*"));
			moPropsTableQuery.setCriteria(new Criteria(new Column(intfStatusPollPropsTable, "DEVICENAME"), deviceName, QueryConstants.EQUAL));
			DataObject moPropsObj = DataAccess.get(moPropsTableQuery);
			return moPropsObj.getRows(intfStatusPollPropsTable).hasNext();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * removeConfigForMo runs the returned query against whichever of the two tables it is given.
	 */
	private SelectQuery getQueryForMo(ManagedObject managedObject, String statusPollPropsTable) 
	{
		SelectQuery moPropsTableQuery = new SelectQueryImpl(new Table(statusPollPropsTable));
		moPropsTableQuery.addSelectColumn(new Column(statusPollPropsTable, "*"));
		Criteria condition = new Criteria(new Column(statusPollPropsTable, "MOID"), managedObject.getMoID(), QueryConstants.EQUAL);
		Criteria condition2 = new Criteria(new Column(statusPollPropsTable, "MONAME"), managedObject.getName(), QueryConstants.EQUAL);
		moPropsTableQuery.setCriteria(condition);
		moPropsTableQuery.setCriteria(condition2);
		return moPropsTableQuery;
	}
	
	/**
	 * Every object that is not an SnmpInterface is cast to OpManagerObject.
	 */
	public Map<String,Object> getStatusPollProps(ManagedObject managedObject)
	{
		if(managedObject instanceof SnmpInterface)
		{
			return getIntfStatusPollProps((SnmpInterface)managedObject);
		}
		return getDeviceStatusPollProps((OpManagerObject)managedObject);
	}
	
	/**
	 * The order of checks is SNMP, then TCP when a port is set, then ICMP. For example, a device
	 * that is neither an access point nor cached, with port 80, gets TCP.
	 */
	public String getStatusPollProtocol(OpManagerObject obj)
	{
		if(useSNMP(obj))
		{
			return snmpProtocol;
		}
		else if(obj.getPortNumber() != 0)
		{
			return tcpProtocol;
		}
		return icmpProtocol;
	}
	
	/**
	 * Uses the same order of checks as getStatusPollProtocol, and also returns the port when the
	 * protocol is TCP.
	 */
	private Map<String,Object> getDeviceStatusPollProps(OpManagerObject opManagerObject)
	{
		Map<String,Object> returnMap = new HashMap<String,Object>();
		if(useSNMP(opManagerObject))
		{
			returnMap.put("pollUsing", snmpProtocol);
		}
		else
		{
			if(opManagerObject.getPortNumber() != 0)
			{
				returnMap.put("portNumber", opManagerObject.getPortNumber());
				returnMap.put("pollUsing", tcpProtocol);
			}
			else
			{
				returnMap.put("pollUsing", icmpProtocol);
			}
		}
		return returnMap;
	}
	
	private Map<String,Object> getIntfStatusPollProps(SnmpInterface snmpInterface)
	{
		String intfIPAddress = snmpInterface.getIpAddress();
		Map<String,Object> returnMap = new HashMap<String,Object>();
		// An interface without an IP is reported as polled over SNMP.
		if(intfIPAddress == null || intfIPAddress.trim().equals("") || intfIPAddress.trim().equals("0.0.0.0"))
		{
			returnMap.put("isIPAvailable", false);
			returnMap.put("statusPolledVia", snmpProtocol);
		}
		else
		{
			// A cached interface reports the protocol opposite to the default. For example, with
			// useICMPForIntf false it reports ICMP, and without a cache entry it reports SNMP.
			if(intfCache.containsKey(snmpInterface.getName())) 
			{
				returnMap.put("statusPolledVia", PingPatternHandler.useICMPForIntf() ? snmpProtocol : icmpProtocol);
			}
			else
			{
				returnMap.put("statusPolledVia", PingPatternHandler.useICMPForIntf() ? icmpProtocol : snmpProtocol);
			}
			returnMap.put("isIPAvailable", true);
		}
		return returnMap;
	}
	
	/**
	 * True only when the default is SNMP and this interface has an override, which must then be
	 * ICMP.
	 */
	public boolean useICMP(SnmpInterface ifc)
	{
		return !PingPatternHandler.useICMPForIntf() && intfCache.containsKey(ifc.getName());
	}
	
	public boolean isICMPPollAssocAvail(String deviceName)
	{
		return !PingPatternHandler.useICMPForIntf() && deviceVsIntfCache.containsKey(deviceName);
	}
	
	/**
	 * Access points count as SNMP even without a row in the device table.
	 */
	public boolean useSNMP(OpManagerObject empObj)
	{
		if(WLCTopoUtil.getInstance().isAccessPointObj(empObj))
		{
			return true;
		}
		return deviceCache.containsKey(empObj.getName());
	}
	
	/**
	 * Clears only the cache entry; the DeviceStatusPollProps row goes with the device's deletion
	 * from the topology or by DeleteDevices.
	 */
	public void clearSNMP(String devMOName)
	{
		deviceCache.remove(devMOName);
	}
	
	/**
	 * Does nothing when intfCache is empty. Otherwise it deletes every interface row through raw
	 * SQL, and clears both caches only if the update reports success.
	 */
	public void clearIntfStatusPollConfig(String protocol)
	{
		if(intfCache.isEmpty())
		{
			return;
		}
		try
		{
			String query = "delete from "+intfStatusPollPropsTable;
			if(OpManagerDBUtil.getInstance().executeUpdatePS(query, null))
			{
				intfCache.clear();
				deviceVsIntfCache.clear();
				OpManagerLogger.printLog(1, "Query executed to delete intfStatusPollPropsTable ::::::::"+query);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
}
