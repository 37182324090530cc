/*
 * Collects device information for a network-management server from the topology API, the poll API
 * and direct SQL over OpManagerObject, ManagedObject and related tables. Most results come back as
 * Properties holding parallel Vectors or nested maps. getDeviceDetails is the aggregate entry
 * point: it calls the dependency, managed-object, service, type, device-list and data-collection
 * helpers. getMOProperties routes topology properties through getPollInformation(Properties),
 * which builds and registers a "stat" polled data through addStatPD when none exists, so reading
 * details can add a poll. The list queries share one pattern: append optional filters, bind them
 * in the same order, collect rows, print and swallow errors, and close resources in finally. The
 * count methods and the license check combine database counts with license figures.
 */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.itom.framework.msp.CustomerSelection;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.category.CategoryHandler;
import com.adventnet.me.opmanager.server.discovery.NetworkDiscovery;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.poll.MultiplePolledData;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.poll.PollingObject;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.topodb.TopoObject;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.me.opmanager.server.license.LicenseFrameWorkAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/**
 * Most members are static; getSnmpDeviceLists, both isMonitoredDevCountExceeded overloads,
 * getManagedCount and updateSnmpDevices are instance methods, so callers need an instance for
 * those.
 */
public class DeviceDetailsUtil
{
	/**
	 * getAllDevicesWithDisplayName puts this between a device name and its display name. It is
	 * public and mutable, so changing it affects every caller that splits those entries.
	 */
	public static String device_seperator = "#£¤¥#";

	/**
	 * Returns an empty Properties when deviceName is null. Otherwise each helper runs in turn and
	 * any exception propagates. The stored values have mixed types (Properties, Vector, String),
	 * so callers must read them with get, not getProperty, except for displayName.
	 */
	public static Properties getDeviceDetails(String deviceName)
	throws Exception{
		TopoAPI topoAPI = (TopoAPI)NmsUtil.getAPI("TopoAPI");
		Properties deviceProps = new Properties();
		Properties prop = new Properties();
		if(deviceName != null){
			OpManagerObject eObject = (OpManagerObject)topoAPI.getByName(deviceName);
			// Because deviceName is a String, this resolves to getDependency(String), which
			// returns Properties, not to the String-returning getDependency(Properties) overload.
			deviceProps.put("DEPENDENCY", getDependency(deviceName));
			// Through getPollInformation, this step may create and register a stat polled data for
			// the device when none exists yet.
			deviceProps.put("MO_PROPERTIES", getMOProperties(deviceName));
			deviceProps.put("DISCOVERED_SERVICES", getDiscoveredServices(deviceName));
			deviceProps.put("ALL_DEVICE_TYPES", getAllDeviceTypes());
			deviceProps.put("DEPENDENCY_DEVICES", getAllDevices());
			deviceProps.put("DATA_COLLECTION_PROPERTIES", getDataCollection(deviceName));

			deviceProps.put("displayName" , deviceName);
		}


		return deviceProps;
	}
    /**
     * Starts from the topology properties of the named object, then adds pollEnabled and
     * pollPeriod to that same object and returns it.
     */
    public static Properties  getMOProperties(String devicename) throws Exception{
		TopoAPI topoAPI = (TopoAPI)NmsUtil.getAPI("TopoAPI");
		Properties moProps = topoAPI.getPropertiesOfObject(devicename);
		moProps = getPollInformation(moProps);
		return moProps;
	}
	
	/**
	 * Delegates to the DataCollectionForDevice singleton and adds nothing of its own.
	 */
	public static Properties getDataCollection(String deviceName)
	{
		return DataCollectionForDevice.getInstance().getAllDataCollPropsAssociatedWithAgent(deviceName);
	}
	
	public static Properties getDiscoveredServices(String devicename) throws Exception{
		
		return OpManagerServerUtil.getDiscoveredServices(devicename);
		
	}

	/**
	 * Read-only variant keyed by device name. Unlike the Properties overload, it never creates a
	 * missing polled data, and it also reports the protocol. If PollAPI is unavailable, it returns
	 * an empty Properties.
	 */
	public static Properties getPollInformation(String devicename) throws Exception{
		Properties moProps = new Properties();
		// The key joins the poll name, the device name and the OID with tab characters, the same
		// three values addStatPD sets on the polled data it builds.
		String pollKey = "stat"+"\t"+devicename+"\t"+"2.2.1.16";
		PollAPI pollAPI = (PollAPI) NmsUtil.getAPI("PollAPI");
		if(pollAPI!=null){
			PolledData pData = (PolledData)pollAPI.getPolledData(pollKey);
			moProps.setProperty("pollEnabled",""+pData.getActive());
			moProps.setProperty("pollPeriod",""+pData.getPeriod());
			moProps.setProperty("protocol",""+pData.getProtocol());
		 }
		return moProps;
	}
	
	/**
	 * Builds a "stat" polled data from managed-object properties. The period and policy come from
	 * the device category. The active flag comes from "managed" or from the existing polling
	 * object. The poll is registered unless discovery is running. Any exception is printed and
	 * swallowed, and the possibly half-filled PolledData is still returned, so callers always get
	 * a non-null object.
	 */
	public static PolledData addStatPD(Properties moProps, PollAPI pollAPI)
	{
		String deviceName = moProps.getProperty("name");
		PolledData pd =null;
		pd = new PolledData();        
        try {
            // If moProps has no "name", toLowerCase throws. The catch then logs it, and a
            // PolledData with no fields set is returned and not registered.
            pd.setAgent(deviceName.toLowerCase());
            // Without a "dnsName" property, the device name serves as the DNS name.
            String dnsName = moProps.getProperty("dnsName", deviceName);
            pd.setDnsName(dnsName);
            pd.setName("stat");
            pd.setCommunity(moProps.getProperty("community"));
            pd.setOid("2.2.1.16");
            pd.setProtocol("SPOLL");
            pd.setThreshold(false);
            pd.setIsMultiplePolledData(true);
			pd.setParentObj(deviceName);
			String category =	moProps.getProperty("category");
			String pollInterval = moProps.getProperty("pollInterval");
			// An explicit interval is used only when it is non-empty and contains no '-'. For
			// example, "300" gives period 300, while "-1" or "" falls back to the category
			// default. A non-numeric value such as "abc" makes parseInt throw; the catch leaves
			// the period and all later fields unset.
			if( pollInterval != null && !pollInterval.equals("") && pollInterval.indexOf("-") == -1){
				pd.setPeriod(Integer.parseInt(pollInterval));
			}
			else{
				pd.setPeriod(CategoryHandler.getInstance().getPollInterval(category));
			}
			// The policy name doubles as the key for looking up the shared polling object in
			// PollAPI.
			String policyName = CategoryHandler.getInstance().getPolicyName(category);
			pd.setPolicyName(policyName);
			PollingObject statPoll = pollAPI.getPollingObject(policyName);
			String managed = moProps.getProperty("managed");
			// When the policy has no polling object yet, one is created for the category and the
			// poll defaults to active. Otherwise the default follows that object's status. In both
			// branches a non-empty "managed" value wins. Boolean.valueOf yields true only for
			// "true" in any case, so a value like "yes" deactivates the poll.
			if(statPoll == null){
				CategoryHandler.getInstance().addPollingObject(category);
				if(managed != null && !managed.equals("")){
					pd.setActive(Boolean.valueOf(managed));
				}else{
					pd.setActive(true);
				}
			}else{
				if(managed != null && !managed.equals("")){
					pd.setActive(Boolean.valueOf(managed));
				}else{
					pd.setActive(statPoll.getStatus());
				}
			}
			// While discovery is in progress, the polled data is built and returned but not added
			// to PollAPI. A later getPollInformation call would find none and build it again.
			if(!NetworkDiscovery.getInstance().isDiscoveryInProgress)
			{
				pollAPI.addPoll(pd);
			}
        }
        catch (Exception exc) {
			System.err.println("Problem in adding stat polled data");
            exc.printStackTrace();
        }
        return pd;
	}

	/**
	 * Writes pollEnabled and pollPeriod into the given moProps and returns that same object; a
	 * null argument comes back as null. When no stat poll exists under the key, addStatPD creates
	 * and normally registers one, so this read path can change poll state.
	 */
	public static Properties getPollInformation(Properties moProps) throws Exception{
		if( moProps!=null){
		String devicename = moProps.getProperty("name");
		String pollKey = "stat"+"\t"+devicename+"\t"+"2.2.1.16";
		PollAPI pollAPI = (PollAPI) NmsUtil.getAPI("PollAPI");
			if(pollAPI!=null){
				PolledData pData = (PolledData)pollAPI.getPolledData(pollKey);
				// The fallback relies on addStatPD never returning null, so the two getters below
				// always have an object.
				if (pData ==null)
				{
					pData = addStatPD(moProps,pollAPI);
				}
				moProps.setProperty("pollEnabled",""+pData.getActive());
				moProps.setProperty("pollPeriod",""+pData.getPeriod());
			}
		}
		return moProps;
	}


    /**
     * Takes the device name from the "ObjectName" property and runs the full String-based
     * aggregation.
     */
    public static Properties getDeviceDetails(Properties deviceProps) throws Exception{
		String deviceName = deviceProps.getProperty("ObjectName");
		return getDeviceDetails(deviceName);
	}

    /**
     * Returns the ObjectName value itself, or "None" when it is absent. No topology lookup is
     * made, unlike the String overload.
     */
    public static String getDependency(Properties deviceprops) throws Exception{
		String deviceName = deviceprops.getProperty("ObjectName");
		if ( deviceName !=null){
			return deviceName;
		}
		else{
			return "None";
		}
	}

	/**
	 * Returns the device's dependent trimmed, or "None". A missing device, a null or blank
	 * dependent, or any lookup error ends in the catch or the fall-through below, so the declared
	 * exception is not raised by this body for those cases.
	 */
	public static String getDependentDevice(String deviceName)
        throws Exception{
            try{
                
                TopoAPI topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
                OpManagerObject eObject = (OpManagerObject)topoAPI.getByName(deviceName);
                String dependent = null;
                dependent  = eObject.getDependent().trim();
                // Logged at level 4 before the emptiness check, so blank values are logged too.
                OpManagerLogger.printLog(4,"dependent: "+dependent);
                
                //Fall back to "None" when no dependent is set
                if( (dependent != null) && (dependent.trim().length() >0)){
		    OpManagerLogger.printLog(4,"Inside dependent has some values");
		    return dependent.trim();
                }
            }
            catch (Exception e){
		e.printStackTrace();
            }
            return "None";

        }
    
    

    /**
     * Lists devices whose DEPENDENT column equals the argument, or every device when it is null,
     * sorted by display name. The result holds two parallel Vectors: index i of "list" and of
     * "displayList" describe the same device. If the query fails midway, both hold the rows read
     * so far.
     */
    public static Properties getDependentDevices(String dependent){
	Properties p = new Properties();
        PreparedStatement ps = null;
        StringBuffer sql = new StringBuffer("select OpManagerObject.NAME, ManagedObject.DISPLAYNAME from OpManagerObject, ManagedObject where OpManagerObject.NAME = ManagedObject.NAME ");
        // The placeholder is appended only for a non-null argument and bound below under the same
        // test, which keeps the parameter count in step with the SQL.
        if( dependent != null){
            sql.append (" and DEPENDENT = ?");
        }
        sql.append(" order by DISPLAYNAME ");
        ResultSet rs = null;
	Vector list = new Vector();
	Vector displayList = new Vector();
        try
        {
            // The statement comes from the REST API connection. Only the result set and statement
            // are handed to closeResultSetAndPreparedStmt in finally.
            ps = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement(sql.toString());
            if( dependent != null){
                ps.setString(1,dependent);
            }
            rs = ps.executeQuery();
            while( rs.next())
            {
		String name = rs.getString(1);
		String displayName = rs.getString(2);
		list.add(name);
		displayList.add(displayName);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        finally
        {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
	p.put("list",list);
	p.put("displayList", displayList);
	return p;
    }
    
	/**
	 * Returns "device" set to the dependent name and "dependency" set to the fixed text "Up" when
	 * a dependent is recorded, and an empty Properties otherwise. The "Up" value is constant and
	 * is not read from device state.
	 */
	public static Properties getDependency(String deviceName) throws Exception{
		TopoAPI topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
		OpManagerObject eObject = (OpManagerObject) topoAPI.getByName(deviceName);
		Properties dependency = new Properties();
		if ( deviceName !=null){
			String dependent = eObject.getDependent();
			if(dependent != null){
			dependency.setProperty("device",dependent);
			dependency.setProperty("dependency", "Up");
			}
		}
		return dependency;
	}

	/**
	 * Returns the node Vector from the topology API as given, without filtering or sorting.
	 */
	public static Vector getAllDevices() throws Exception{
		TopoAPI topoAPI = (TopoAPI)NmsUtil.getAPI("TopoAPI");
		Vector depDevices = topoAPI.getNodes();
		return depDevices;
	}
	public static Properties getAllDevicesWithDisplayName() throws Exception{

		Properties p = new Properties();
        String sql = "select OpManagerObject.NAME, ManagedObject.DISPLAYNAME from OpManagerObject, ManagedObject where OpManagerObject.NAME = ManagedObject.NAME ORDER BY ManagedObject.DISPLAYNAME";
        ResultSet rs = null;
		Vector devNamePlusDispName = new Vector();
		Vector deviceDisplayName = new Vector();
		try
		{
			rs = NmsUtil.relapi.query(sql.toString());
			while( rs.next())
			{
				String name = rs.getString(1);
				String displayName = rs.getString(2);
				devNamePlusDispName.add(name+device_seperator+displayName);
				deviceDisplayName.add(displayName);
			}
			p.put("devNamePlusDispName",devNamePlusDispName);
			p.put("deviceDisplayName", deviceDisplayName);

		}catch (Exception e){
			e.printStackTrace();
		}
		finally{
			try{if(rs != null){ rs.close();}}catch(Exception e){}
		}
		return p;
	}

	/**
	 * Reads only the "type" entry of the topology properties. The result is null when the object
	 * has no such property.
	 */
	public static String getDeviceType(String devicename) throws Exception{
		TopoAPI topoAPI = (TopoAPI)NmsUtil.getAPI("TopoAPI");
		Properties  moProps = new Properties();
	    moProps = topoAPI.getPropertiesOfObject(devicename);
		String devicetype = moProps.getProperty("type");
		return devicetype;
	}

	public static Vector getAllDeviceTypes() throws Exception{
		return OpManagerServerUtil.getDeviceTypes();
	}


	/**
	 * A null category means no CATEGORY filter, so this lists every device.
	 */
	public static Properties getDeviceLists(){
		return getDeviceLists(null);
	}

	/**
	 * Delegates with a null category, so matching runs across all categories.
	 */
	public static Properties getMatchingDeviceLists(String matchStr){
		return getMatchingDeviceLists(null, matchStr);
	}

	/**
	 * When getServerRole returns 1, the query also joins CustomerInfo on SITEID, and each display
	 * name gets the customer name in brackets. For example, "core-sw" at customer "Site1" shows as
	 * "core-sw[Site1]". Devices whose SITEID has no CustomerInfo row are dropped by that join in
	 * this mode.
	 */
	public static Properties getDeviceLists(String category)
	{
		Properties p = new Properties();
		PreparedStatement stmt = null;
                StringBuffer sql = null;
		if (NmsUtil.getServerRole() == 1) 
		{
			sql = new StringBuffer("SELECT OpManagerObject.NAME, ManagedObject.DISPLAYNAME,CustomerInfo.CUSTOMERNAME FROM OpManagerObject, ManagedObject, CustomerInfo WHERE OpManagerObject.NAME = ManagedObject.NAME AND CustomerInfo.CUSTOMERID = ManagedObject.SITEID");
        }
        else
        {
			sql = new StringBuffer("select OpManagerObject.NAME, ManagedObject.DISPLAYNAME from OpManagerObject, ManagedObject where OpManagerObject.NAME = ManagedObject.NAME ");
        }
        
        // The CATEGORY filter is appended to whichever base query was chosen above. The
        // unqualified ORDER BY DISPLAYNAME resolves to the ManagedObject column in both.
        if (category != null){
            sql.append(" and CATEGORY = ?");
        }
        sql.append(" order by DISPLAYNAME ");
        ResultSet rs = null;
		Vector list = new Vector();
		Vector displayList = new Vector();
		try
		{
                        stmt = NmsUtil.relapi.getPreparedStatement(sql.toString());
                        if (category != null){
                            stmt.setString(1, category);
                        }
			rs = stmt.executeQuery();
			String displayName = null;
			while( rs.next())
			{
				String name = rs.getString(1);
				// This must agree with the role test used when building the SQL, because column 3
				// exists only in the customer-joined query.
				if (NmsUtil.getServerRole() == 1)
				{
					displayName = rs.getString(2) + "[" +rs.getString(3) + "]";
				}
				else
				{
					displayName = rs.getString(2);
				}
				list.add(name);
				displayList.add(displayName);
			}
		}catch (Exception e){
			e.printStackTrace();
		}
		finally{
			try{if(rs != null){ rs.close();}}catch(Exception e){}
                        if(stmt != null)
                        {
                            try {stmt.close();}catch(Exception ex){}
                        }
		}
		p.put("list", list);
		p.put("displayList", displayList);
		return p;
	}

    /**
     * Maps column 1 as a string key to column 2 as an Integer. Later rows with the same key
     * overwrite earlier ones. On any error it returns null rather than the partial map, so callers
     * must check for null.
     */
    private static Properties executeQuery(String query)
    {
        ResultSet rs = null;
        Properties p = new Properties();
        try
        {
            rs = NmsUtil.relapi.query(query);
            while (rs.next())
            {
                p.put(rs.getString(1), new Integer(rs.getInt(2)));
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return null;
        }
        finally
        {
            try
            {
                if (rs != null)
                {
                    rs.close();
                }
            }
            catch (Exception e)
            {
            }
        }
        return p;
    }

	/**
	 * Matches devices whose display name contains matchStr, optionally within one category.
	 * PostgreSQL uses ilike, which ignores case. Other databases use like, whose case handling
	 * depends on their collation.
	 */
	public static Properties getMatchingDeviceLists(String category, String matchStr)
	{
		Properties p = new Properties();
		PreparedStatement stmt = null;
		StringBuffer sql = new StringBuffer("select OpManagerObject.NAME, ManagedObject.DISPLAYNAME from OpManagerObject, ManagedObject where OpManagerObject.NAME = ManagedObject.NAME and ManagedObject.DISPLAYNAME ");
		sql.append(PureServerUtils.getDatabaseName().equals("POSTGRESQL") ? "ilike " : "like ").append("?");
		if(category != null){
			sql.append(" and CATEGORY = ?");
		}
		sql.append(" order by DISPLAYNAME ");
		ResultSet rs = null;
		Vector list = new Vector();
		Vector displayList = new Vector();
		try
		{
			stmt = NmsUtil.relapi.getPreparedStatement(sql.toString());
			// The pattern is parameter 1 and the category parameter 2, matching the order in which
			// the placeholders were appended. "core" becomes "%core%". A null matchStr becomes
			// "%null%", and any % or _ inside matchStr also acts as a wildcard.
			stmt.setString(1, "%"+matchStr+"%");
			if(category != null){
				stmt.setString(2, category);
			}
			rs = stmt.executeQuery();
			while( rs.next())
			{
				String name = rs.getString(1);
				String displayName = rs.getString(2);
				list.add(name);
				displayList.add(displayName);
			}
		}catch (Exception e){
			e.printStackTrace();
		}
		finally{
			try{if(rs != null){ rs.close();}}catch(Exception e){}
			if(stmt != null)
			{
				try {stmt.close();}catch(Exception ex){}
			}
		}
		p.put("list", list);
		p.put("displayList", displayList);
		return p;
	}

    /**
     * Returns names of URL monitors whose PARENTKEY is the literal string 'NULL', which is not SQL
     * NULL, sorted by display name. Rows read before an error are still returned.
     */
    public static Vector getURLs()
    {
		StringBuffer sql = new StringBuffer("select UrlObject.NAME from UrlObject, ManagedObject where UrlObject.NAME = ManagedObject.NAME and ManagedObject.PARENTKEY='NULL' and ManagedObject.TYPE='URL'");
		sql.append(" order by DISPLAYNAME ");
		ResultSet rs = null;
		Vector list = new Vector();
		try
		{
			rs = NmsUtil.relapi.query(sql.toString());
			while( rs.next())
			{
				String name = rs.getString(1);
				list.add(name);
			}
		}catch (Exception e){
			e.printStackTrace();
		}
		finally{
			try{if(rs != null){ rs.close();}}catch(Exception e){}
		}
		return list;
    }
    
  
    /**
     * Method to get the devices by category
     * @param category
     * @return List of devices
     */
    public static Vector getDevicesByCategory(String category)
    {
    	PreparedStatement ps = null;
		StringBuffer sql = new StringBuffer("select OpManagerObject.NAME from OpManagerObject, ManagedObject where OpManagerObject.NAME = ManagedObject.NAME ");
		// Unlike getDeviceLists, a blank or whitespace-only category also counts as no filter. The
		// same test guards the bind below so the placeholder count matches.
		if(category != null && !category.trim().equals("")){
			sql.append(" and CATEGORY = ?");
		}
		sql.append(" order by DISPLAYNAME ");
		ResultSet rs = null;
		Vector list = new Vector();
		try
		{
			ps = ConnectionPool.getInstance().getPreparedStatement(sql.toString());
			if(category != null && !category.trim().equals("")){
				ps.setString(1, category);
			}
			// Execution goes through APIDBUtil rather than executeQuery on the statement, and the
			// statement comes from ConnectionPool.
			rs = APIDBUtil.getInstance().getResultSet(ps);
			while( rs.next())
			{
				String name = rs.getString(1);
				list.add(name);
			}
		}catch (Exception e){
			e.printStackTrace();
		}
		finally{
			OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
		}
		return list; 
    }
    
    /**
     * Returns the members of a group, leaving out members that are themselves MOGroup objects, so
     * nested groups are not listed. name must be non-null, because endsWith runs before the try.
     */
    public static Vector getDevicesInBusinessView(String name)
    {
    	// Strips the map-file suffix so the group name is queried. "Core_bview.netmap" becomes
    	// "Core"; a name without the suffix is used unchanged.
    	if(name.endsWith("_bview.netmap")){
    		name = name.substring(0,name.indexOf("_bview.netmap"));
    	}
    	PreparedStatement ps = null;
		StringBuffer sql = new StringBuffer("select MEMBERNAME, TYPE from GroupTable Inner Join ManagedObject on  GroupTable.MEMBERNAME=ManagedObject.NAME where  ManagedObject.TYPE<>'MOGroup' and GroupTable.NAME= ?");
		ResultSet rs = null;
		Vector list = new Vector();
		try
		{
			ps = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement(sql.toString());
			ps.setString(1, name);
			rs = ps.executeQuery();
			
			while( rs.next())
			{
				list.add(rs.getString(1));
			}
		}catch (Exception e){
			e.printStackTrace();
		}
		finally{
			OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
		}
		return list; 
    }
   
    /**
     * Like getDevicesInBusinessView but without the join to ManagedObject. Every member name is
     * returned, including nested groups and names with no ManagedObject row.
     */
    public static Vector getDevicesByGroups(String name)
    {
    	PreparedStatement ps = null;
    	if(name.endsWith("_bview.netmap")){
    		name = name.substring(0,name.indexOf("_bview.netmap"));
    	}
    	StringBuffer sql = new StringBuffer("select MEMBERNAME from GroupTable where NAME=?");
		ResultSet rs = null;
		Vector list = new Vector();
		try
		{
			ps = ConnectionPool.getInstance().getPreparedStatement(sql.toString());
			ps.setString(1, name);
			rs = APIDBUtil.getInstance().getResultSet(ps);
			while( rs.next())
			{
				list.add(rs.getString(1));
			}
		}catch (Exception e){
			e.printStackTrace();
		}
		finally{
			OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
		}
		return list;    	
    }
	/**
	 * @param category
	 * @return a Properties Object contains device list & display list.
	 */
	public static Properties getInventoryLists(String category){
		// Same two parallel Vectors as getDeviceLists, but with no server-role variant and no
		// customer suffix on display names.
		Properties p = new Properties();
		PreparedStatement stmt = null;
		StringBuffer sql = new StringBuffer("select OpManagerObject.NAME, ManagedObject.DISPLAYNAME from OpManagerObject, ManagedObject where OpManagerObject.NAME = ManagedObject.NAME ");
		if(category != null){
			sql.append(" and CATEGORY = ?");
		}
		sql.append(" order by DISPLAYNAME ");
		ResultSet rs = null;
		Vector list = new Vector();
		Vector displayList = new Vector();
		try {
			stmt = NmsUtil.relapi.getPreparedStatement(sql.toString());
			if(category != null){
				stmt.setString(1, category);
			}
			rs = stmt.executeQuery();
			while ( rs.next() ) {
				String name = rs.getString(1);
				String displayName = rs.getString(2);
				list.add(name);
				displayList.add(displayName);
			}
		}catch (Exception e){
			e.printStackTrace();
		}
		finally{
			try{if(rs != null){ rs.close();}}catch(Exception e){}
			if(stmt != null)
			{
				try {stmt.close();}catch(Exception ex){}
			}
		}
		p.put("list", list);
		p.put("displayList", displayList);
		return p;
	}
	
	/**
	 * Collects each distinct TYPE among InetService managed objects. No ORDER BY is given, so the
	 * order is whatever the database returns.
	 */
	public static Vector getServicesLists()
	{
		StringBuffer sql = new StringBuffer("select distinct TYPE from ManagedObject where CLASSNAME='InetService'");
		ResultSet rs = null;
		Vector list = new Vector();
		try {
			rs = NmsUtil.relapi.query(sql.toString());
			while ( rs.next() ) {
				String type = rs.getString(1);
				list.add(type);
			}
		}catch (Exception e){
			e.printStackTrace();
		}
		finally{
			try{if(rs != null){ rs.close();}}catch(Exception e){}
		}
		return list;
	}
	
	/**
	 * For "WINDOWS", devices are filtered by the VENDORID looked up in VENDORDETAILS by the fixed
	 * vendor name, and no parameter is bound. Any other value is an exact TYPE match. The
	 * isWindows flag governs both the SQL and the bind, keeping them consistent. type must be
	 * non-null.
	 */
	public static Properties getDeviceListsByType(String type)
	{
		Properties p = new Properties();
		PreparedStatement stmt = null;
		StringBuffer sql = new StringBuffer("select OpManagerObject.NAME, ManagedObject.DISPLAYNAME from OpManagerObject, ManagedObject where OpManagerObject.NAME = ManagedObject.NAME ");
		boolean isWindows = type.equals("WINDOWS");
		if(isWindows){
			sql.append(" and VENDORID = (select VENDORID from VENDORDETAILS where NAME='Microsoft')");
		}else{
			sql.append(" and TYPE = ?");
		}
			
		sql.append(" order by DISPLAYNAME ");
		ResultSet rs = null;
		Vector list = new Vector();
		Vector displayList = new Vector();
		try {
			stmt = NmsUtil.relapi.getPreparedStatement(sql.toString());
			if(!isWindows){
				stmt.setString(1, type);
			}
			rs = stmt.executeQuery();
			while ( rs.next() ) {
				String name = rs.getString(1);
				String displayName = rs.getString(2);
				list.add(name);
				displayList.add(displayName);
			}
		}catch (Exception e){
			e.printStackTrace();
		}
		finally{
			try{if(rs != null){ rs.close();}}catch(Exception e){}
			if(stmt != null)
			{
				try {stmt.close();}catch(Exception ex){}
			}
		}
		p.put("list", list);
		p.put("displayList", displayList);
		return p;
	}
       
        /**
         * Complement of the WINDOWS branch of getDeviceListsByType. Under SQL comparison rules,
         * devices whose VENDORID is NULL do not satisfy != and are left out.
         */
        public static Properties getNonWindowsDevicesList()
        {
            Properties p = new Properties();
            String sql = "select OpManagerObject.NAME, ManagedObject.DISPLAYNAME from OpManagerObject, ManagedObject where OpManagerObject.NAME = ManagedObject.NAME and VENDORID != (select VENDORID from VENDORDETAILS where NAME='Microsoft') order by DISPLAYNAME";
            ResultSet rs = null;
            Vector list = new Vector();
            Vector displayList = new Vector();
            try 
            {
                rs = NmsUtil.relapi.query(sql);
                while ( rs.next() ) 
                {
                    String name = rs.getString(1);
                    String displayName = rs.getString(2);
                    list.add(name);
                    displayList.add(displayName);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                try
                {
                    if(rs != null)
                    {
                        rs.close();
                    }
                }
                catch(Exception e)
                {
                }
            }
            p.put("list", list);
            p.put("displayList", displayList);
            return p;

        }
    
	/**
	 * Lists hardware-resource agents by HRDetails.TYPE. "WINDOWS" becomes the prefix pattern
	 * "WINDOWS%", so any type starting with it matches; other values must match exactly. Both
	 * branches bind exactly one parameter.
	 */
	public static Properties getHRDetailsListsByType(String type)
	{
		Properties p = new Properties();
		PreparedStatement stmt = null;
		StringBuffer sql = new StringBuffer("select HRDetails.AGENTNAME, ManagedObject.DISPLAYNAME from HRDetails, ManagedObject where HRDetails.AGENTNAME = ManagedObject.NAME ");
		String typeParam = type;
		if(type.equals("WINDOWS")){
			sql.append(" and HRDetails.TYPE like ?");
			typeParam = type+"%";
		}else{
			sql.append(" and HRDetails.TYPE = ?");
		}
			
		sql.append(" order by DISPLAYNAME ");
		ResultSet rs = null;
		Vector list = new Vector();
		Vector displayList = new Vector();
		try {
			stmt = NmsUtil.relapi.getPreparedStatement(sql.toString());
			stmt.setString(1, typeParam);
			rs = stmt.executeQuery();
			while ( rs.next() ) {
				String name = rs.getString(1);
				String displayName = rs.getString(2);
				list.add(name);
				displayList.add(displayName);
			}
		}catch (Exception e){
			e.printStackTrace();
		}
		finally{
			try{if(rs != null){ rs.close();}}catch(Exception e){}
			if(stmt != null)
			{
				try {stmt.close();}catch(Exception ex){}
			}
		}
		p.put("list", list);
		p.put("displayList", displayList);
		return p;
	}
	
	/**
	 * Maps each alert ENTITY raised by the given source to its SEVERITY as a string. If two rows
	 * share an entity, the later one overwrites the earlier.
	 */
	public static Properties getAlertPropForDevice(String source)
	{
		Properties p = new Properties();
		StringBuffer sql = new StringBuffer("select ENTITY, SEVERITY from Alert where source=?");
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = ConnectionPool.getInstance().getPreparedStatement(sql.toString());
			stmt.setString(1,source);
			rs = stmt.executeQuery(); 
			while ( rs.next() ) {
				String entity = rs.getString(1);
				String severity = rs.getInt(2)+"";
				p.setProperty(entity,severity);
			}
		}catch (Exception e){
			e.printStackTrace();
		}
		finally{
			try{
				if(rs != null){ rs.close(); }
				if(stmt != null){ stmt.close(); }
			}catch(Exception e){}
		}
		return p;
	}
	
	/**
	 * @param category
	 * @return a Properties object mapping each device of the category to its
	 * CPU, Memory and Disk monitors, each with its severity and severity name.
	 */
	public static Properties getHRInventoryDetails(String category)
	{
		// Set when getServerRole returns 1. It selects a query that left-joins Alert and makes the
		// row loop read severity from column 7 instead of asking MultiplePolledData.
		boolean flag = false;
		String dbType = PureServerUtils.getDatabaseName();
		Properties props = new Properties();
		Map<String, List<String>> monitors = new HashMap<String, List<String>>();
		// The CASE expression labels each poll name as CPU, Memory or Disk. Ordering by parentobj
		// puts all rows of one device together, and the grouping loop below depends on that.
		StringBuffer sql = new StringBuffer("select case when pd.name in('Win-CPUUtilization','CPUUtilization','Lin-CPUUtilization','WMI-CPUUtilization','Telnet-CPUUtilization','Solaris-CPUUtilization') then 'CPU' when pd.name in ('MemoryUtilization','Win-MemoryUtilization','WMI-MemoryUtilization','Telnet-MemoryUtilization','Solaris-MemoryUtilization','ESX-MemoryUtilization' )then 'Memory' when pd.name in ('DiskUtilization','Telnet-DiskUtilization','WMI-DiskUtilization','Solaris-DiskUtilization') then 'Disk'  end as monitor, id, pd.name, policyname, parentobj, mo.managed from PolledData pd, OpManagerObject oo, ManagedObject mo where pd.parentobj=oo.name and oo.category=?  and oo.name=mo.name and pd.name in('Win-CPUUtilization','CPUUtilization','Lin-CPUUtilization','WMI-CPUUtilization','Telnet-CPUUtilization','Solaris-CPUUtilization','MemoryUtilization','Win-MemoryUtilization','WMI-MemoryUtilization','Telnet-MemoryUtilization','Solaris-MemoryUtilization','ESX-MemoryUtilization','DiskUtilization','Telnet-DiskUtilization','WMI-DiskUtilization','Solaris-DiskUtilization') order by parentObj");
		if(NmsUtil.getServerRole() == 1)
		{
			flag = true;
			// On MySQL, an alert is joined when its entity matches the poll id as a regular
			// expression. Other databases use a prefix match on the id cast to text.
			if(dbType.equals("MYSQL"))
			{
				sql = new StringBuffer("select case when pd.name in('Win-CPUUtilization','CPUUtilization','Lin-CPUUtilization','WMI-CPUUtilization','Telnet-CPUUtilization','Solaris-CPUUtilization') then 'CPU' when pd.name in ('MemoryUtilization','Win-MemoryUtilization','WMI-MemoryUtilization','Telnet-MemoryUtilization','Solaris-MemoryUtilization','ESX-MemoryUtilization' )then 'Memory' when pd.name in ('DiskUtilization','Telnet-DiskUtilization','WMI-DiskUtilization','Solaris-DiskUtilization') then 'Disk'  end as monitor,pd.id,pd.name,policyname,parentobj,mo.managed, Alert.severity from PolledData pd left join Alert on Alert.entity regexp pd.id left join ManagedObject mo on pd.agent = mo.name left join OpManagerObject oo on pd.agent =oo.name where pd.name in('Win-CPUUtilization','CPUUtilization','Lin-CPUUtilization','WMI-CPUUtilization','Telnet-CPUUtilization','Solaris-CPUUtilization','MemoryUtilization','Win-MemoryUtilization','WMI-MemoryUtilization','Telnet-MemoryUtilization','Solaris-MemoryUtilization','ESX-MemoryUtilization','DiskUtilization','Telnet-DiskUtilization','WMI-DiskUtilization','Solaris-DiskUtilization') and oo.category = ? order by parentobj");
			}
			else
			{
				sql = new StringBuffer("select case when pd.name in('Win-CPUUtilization','CPUUtilization','Lin-CPUUtilization','WMI-CPUUtilization','Telnet-CPUUtilization','Solaris-CPUUtilization') then 'CPU' when pd.name in ('MemoryUtilization','Win-MemoryUtilization','WMI-MemoryUtilization','Telnet-MemoryUtilization','Solaris-MemoryUtilization','ESX-MemoryUtilization' )then 'Memory' when pd.name in ('DiskUtilization','Telnet-DiskUtilization','WMI-DiskUtilization','Solaris-DiskUtilization') then 'Disk'  end as monitor,pd.id,pd.name,policyname,parentobj,mo.managed, Alert.severity from PolledData pd left join Alert on Alert.entity like cast(pd.id as varchar)+'%' left join ManagedObject mo on pd.agent = mo.name left join OpManagerObject oo on pd.agent =oo.name where pd.name in('Win-CPUUtilization','CPUUtilization','Lin-CPUUtilization','WMI-CPUUtilization','Telnet-CPUUtilization','Solaris-CPUUtilization','MemoryUtilization','Win-MemoryUtilization','WMI-MemoryUtilization','Telnet-MemoryUtilization','Solaris-MemoryUtilization','ESX-MemoryUtilization','DiskUtilization','Telnet-DiskUtilization','WMI-DiskUtilization','Solaris-DiskUtilization') and oo.category = ? order by parentobj");
			}
		}
		PollAPI pollAPI = (PollAPI) NmsUtil.getAPI("PollAPI");
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = NmsUtil.relapi.getPreparedStatement(sql.toString());
			stmt.setString(1, category);
			rs = stmt.executeQuery();
			// temp holds the device whose monitors are being gathered. It starts empty, so the
			// first row always opens a new group.
			String temp = ""; String parentObj = "";
			while (rs.next()) {
				List<String> values = new ArrayList<String>();
				String monitor = rs.getString(1);
				String pollId = rs.getLong(2)+"";
				int severity = 5;
				// The Boolean string constructor yields true only for "true" in any case; a null
				// managed value reads as false.
				boolean deviceManaged = new Boolean(rs.getString(6));
				MultiplePolledData mulPD = new MultiplePolledData();		
				if(flag)
				{
					String severityStr = rs.getInt(7) + "";
					// getInt returns 0 for a SQL NULL, so a poll with no joined alert, or a 0
					// severity, is reported as 5.
					severity = severityStr.equals("0") ? 5 : Integer.parseInt(severityStr);
				}
				else
				{
					severity = mulPD.getCurrentStatus(pollId);
				}
				String sevName = SeverityInfo.getInstance().getName(severity);
				parentObj = rs.getString(5);
				// Rows of the same managed device add to its current map. Several poll names share
				// one monitor label, so a later row overwrites an earlier one. For example,
				// CPUUtilization and Win-CPUUtilization on one device keep only the last row read.
				if(parentObj.equals(temp) && deviceManaged){
					values.add(severity+"");
					values.add(sevName);
					monitors.put(monitor, values);
				}
				else{
					if(!temp.equals(""))
					props.put(temp, monitors);
					monitors = new HashMap<String, List<String>>();
					if(deviceManaged){
						values.add(severity+"");
						values.add(sevName);
						monitors.put(monitor, values);
					}
					temp = parentObj;
				}
			}
			// Stores the last group. With no rows, this puts an empty map under the empty-string
			// key.
			props.put(temp, monitors);
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (Exception e) {
			}
			if (stmt != null) {
				try {stmt.close();}catch(Exception ex){}
			}
		}
		return props;
	}

	/**
	 * @return a Properties object with HRDetails. Will be of the form
	 * (server=>(CPU=>SEVERITY, Memory=>SEVERITY)) for the category server.
	 */
	public static Properties getHRInventoryDetails()
	{
		// Same grouping as the category version, with three differences: the category is fixed to
		// 'Server', each monitor maps to a plain severity string in a Properties, and severity
		// always comes from MultiplePolledData.
		Properties props = new Properties();
		Properties monitors = new Properties();
		StringBuffer sql = new StringBuffer("select case when pd.name in('Win-CPUUtilization','CPUUtilization','Lin-CPUUtilization','WMI-CPUUtilization','Telnet-CPUUtilization','Solaris-CPUUtilization') then 'CPU' when pd.name in ('MemoryUtilization','Win-MemoryUtilization','WMI-MemoryUtilization','Telnet-MemoryUtilization','Solaris-MemoryUtilization','ESX-MemoryUtilization' )then 'Memory' when pd.name in ('DiskUtilization','Telnet-DiskUtilization','WMI-DiskUtilization','Solaris-DiskUtilization') then 'Disk'  end as monitor, id, pd.name, policyname, parentobj, mo.managed from PolledData pd, OpManagerObject oo, ManagedObject mo where pd.parentobj=oo.name and oo.category='Server' and oo.name=mo.name and pd.name in('Win-CPUUtilization','CPUUtilization','Lin-CPUUtilization','WMI-CPUUtilization','Telnet-CPUUtilization','Solaris-CPUUtilization','MemoryUtilization','Win-MemoryUtilization','WMI-MemoryUtilization','Telnet-MemoryUtilization','Solaris-MemoryUtilization','ESX-MemoryUtilization','DiskUtilization','Telnet-DiskUtilization','WMI-DiskUtilization','Solaris-DiskUtilization') order by parentObj");
		PollAPI pollAPI = (PollAPI) NmsUtil.getAPI("PollAPI");
		ResultSet rs = null;
		try {
			rs = NmsUtil.relapi.query(sql.toString());
			String temp = ""; String parentObj = "";
			while (rs.next()) {
				String monitor = rs.getString(1);
				String pollId = rs.getInt(2)+"";
				boolean deviceManaged = new Boolean(rs.getString(6));
				MultiplePolledData mulPD = new MultiplePolledData();
				int severity = mulPD.getCurrentStatus(pollId);
				parentObj = rs.getString(5);
				// As in the category version, consecutive rows of one managed device share a
				// Properties, unmanaged devices end with an empty one, and an empty result stores
				// an empty Properties under "".
				if(parentObj.equals(temp) && deviceManaged){
					monitors.setProperty(monitor, severity+"");
				}
				else{
					if(!temp.equals(""))
					props.put(temp, monitors);
					monitors = new Properties();
					if(deviceManaged){
						monitors.setProperty(monitor, severity+"");
					}
					temp = parentObj;
				}
			}
			props.put(temp, monitors);
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (Exception e) {
			}
		}
		return props;
	}
        
        /**
         * Maps each InetService TYPE under the given parent to a one-entry Properties from
         * severity number to severity name. For example, STATUS 1 yields {"1": name of severity
         * 1}. A repeated TYPE keeps the last row.
         */
        public static Properties getServerInetServiceDetails(String serverName) 
        {
            Properties props = new Properties();
            StringBuffer sql = new StringBuffer("select TYPE, STATUS  from ManagedObject where CLASSNAME='InetService' and PARENTKEY=?");
            PreparedStatement stmt = null;
            ResultSet rs = null;
            try     
            {
                stmt = NmsUtil.relapi.getPreparedStatement(sql.toString());
                stmt.setString(1, serverName);
                rs = stmt.executeQuery();
                while (rs.next()) 
                {
                    int severity = rs.getInt(2);
                    Properties temp = new Properties();
                    temp.setProperty(severity+"", SeverityInfo.getInstance().getName(severity));
                    props.put(rs.getString(1),temp);                                                   
                }
            } 
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally 
            {
                try 
                {
                    if (rs != null) 
                    {
                        rs.close();
                    }
                } 
                catch (Exception e) 
                {
                }
                if (stmt != null)
                {
                    try {stmt.close();}catch(Exception ex){}
                }
            }
            return props;        
        }


        /**
         * Lists SNMP-enabled devices. Only "snmpV3" adds the version filter; any other value lists
         * every SNMP device, and a null version throws. The keys here are displayList and
         * deviceMOList, unlike the "list" key of the other list methods.
         */
        public Properties getSnmpDeviceLists(String version)
        {
            Properties p = new Properties();

            StringBuffer sql = new StringBuffer("select ManagedObject.DISPLAYNAME,ManagedObject.NAME from OpManagerObject, ManagedObject INNER JOIN TopoObject ON ManagedObject.NAME = TopoObject.NAME where OpManagerObject.NAME = ManagedObject.NAME and TopoObject.ISSNMP='true'");
            if(version.equals("snmpV3"))
            {
                sql.append(" and TopoObject.VERSION='v3'");
            }
            sql.append(" order by DISPLAYNAME");
            ResultSet rs = null;
            Vector displayList = new Vector();
            Vector deviceMOList = new Vector();

            try
            {
                rs = NmsUtil.relapi.query(sql.toString());
                while( rs.next())
                {
                    String displayName = rs.getString(1);
                    String name        = rs.getString(2);
                    displayList.add(displayName);
                    deviceMOList.add(name);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                try
                {
                    if(rs != null)
                    {
                        rs.close();
                    }
                }
                catch(Exception exc) 
                {
                }
            }
            p.put("displayList", displayList);
            p.put("deviceMOList", deviceMOList);
            return p;
        }

	
	/**
	 * A single row carries two scalar subqueries: interfaces whose parent is managed, and devices
	 * that are managed or unmanaged with STATE 5. The counts are stored as strings, and both keys
	 * are missing if the query fails.
	 */
	public static Properties getDeviceIntfCount()
	{
		Properties p = new Properties();
		StringBuffer sql = new StringBuffer("select (select count(*) as rows from SnmpInterface si INNER JOIN ManagedObject mo ON mo.NAME=si.NAME AND mo.MANAGED='true')as interfacecount,(select count(*) as rows from OpManagerObject oo INNER JOIN ManagedObject mo ON mo.NAME=oo.NAME AND (mo.MANAGED='true' OR( mo.MANAGED='false' AND STATE=5))) as devicecount");
		ResultSet rs = null;
		try {
			rs = NmsUtil.relapi.query(sql.toString());
			String intfCount = null;
			String deviceCount = null;
			while ( rs.next() ) {
				intfCount = rs.getString(1);
				deviceCount = rs.getString(2);
				p.setProperty("intfCount", intfCount);
				p.setProperty("deviceCount", deviceCount);
			}
		}catch (Exception e){
			e.printStackTrace();
		}
		finally{
			try{if(rs != null){ rs.close();}}catch(Exception e){}
		}
		return p;
	}
	
	/**
	 * Scopes the count to the selected customer and region only on an MSP central that is not an
	 * RMM central and has a selection. Otherwise both ids stay -1 and nothing is filtered.
	 */
	public static Integer getDeviceCount()
	{
		long customerID = -1;
		long probeID = -1;
		if (NmsUtil.isMSPCentral && !NmsUtil.isRMMCentral){
			if (CustomerSelection.getCustomerSelection() != null){
				customerID = CustomerSelection.getCustomerSelection().getSelCustomerId();
				probeID = CustomerSelection.getCustomerSelection().getRegionId();
			}
		}
		return getDeviceCount(customerID, probeID);
	}
	/**
	 * The count excludes devices with an ApDetails row, found by the left join and IS NULL, and
	 * the listed categories. The value -1 for either id skips that filter; other ids are appended
	 * as numbers. It returns 0 when the query fails.
	 */
	public static Integer getDeviceCount(long customerID, long probeID)
	{
		StringBuffer sql = new StringBuffer("select count(*) as rows from OpManagerObject oo INNER JOIN ManagedObject mo ON mo.NAME=oo.NAME AND (mo.MANAGED='true' OR( mo.MANAGED='false' AND STATE=5)) AND oo.CATEGORY NOT IN ('MerakiRadio','MerakiVision','MerakiCellularGateway','WirelessAccessPoint') LEFT JOIN ApDetails ap on oo.NAME = ap.NAME where ap.NAME IS NULL");
		if (customerID != -1){
			sql.append(" AND mo.SITEID="+customerID);
		}
		if (probeID != -1){
			sql.append(" AND mo.PROBEID="+probeID);
		}
		int deviceCount = 0;
		ResultSet rs = null;
		try {
			rs = NmsUtil.relapi.query(sql.toString());
			while ( rs.next() ) {
				deviceCount = rs.getInt(1);
			}
		}catch (Exception e){
			e.printStackTrace();
		}
		finally{
			try{if(rs != null){ rs.close();}}catch(Exception e){}
		}
		return deviceCount;

	}

	/**
	 * Same device rule as getDeviceCount but without customer scoping and with the RAID, FCSwitch
	 * and TapeLibrary categories also excluded. The connection and statement close through
	 * try-with-resources, and the result set in finally.
	 */
	public static int getManagedDeviceCountExcludingStorage()
	{
		int deviceManagedCount = 0;
		ResultSet rs = null;
		String query = "SELECT COUNT(oo.NAME) AS ROWS FROM OpManagerObject oo INNER JOIN ManagedObject mo ON mo.NAME=oo.NAME AND (mo.MANAGED='true' OR( mo.MANAGED='false' AND STATE=5)) LEFT JOIN ApDetails ap ON oo.NAME = ap.NAME WHERE ap.NAME IS NULL AND oo.CATEGORY NOT IN ('RAID','FCSwitch','TapeLibrary','MerakiRadio','MerakiVision','MerakiCellularGateway','WirelessAccessPoint')";
		
		try
		{
			try (Connection conn = RelationalAPI.getInstance().getConnection();PreparedStatement stmt = conn.prepareStatement(query)){
				rs = stmt.executeQuery();
				while (rs.next())
				{
					deviceManagedCount = rs.getInt(1);
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally{
			try{if(rs != null){ rs.close();}}catch( Exception e){ e.printStackTrace();}
		}
		return deviceManagedCount;
	}
	
	/**
	 * Counts the complement of getManagedDeviceCountExcludingStorage under the same exclusions:
	 * MANAGED 'false' with STATE other than 5. Rows with another MANAGED value or a NULL STATE
	 * fall into neither count.
	 */
	public static int getUnManagedDeviceCountExcludingStorage()
	{
		int deviceUnManagedCount = 0;
		ResultSet rs = null;
		String query = "SELECT COUNT(oo.NAME) AS ROWS FROM OpManagerObject oo INNER JOIN ManagedObject mo ON mo.NAME=oo.NAME AND mo.MANAGED='false' AND STATE<>5 LEFT JOIN ApDetails ap ON oo.NAME = ap.NAME WHERE ap.NAME IS NULL AND oo.CATEGORY NOT IN ('RAID','FCSwitch','TapeLibrary','MerakiRadio','MerakiVision','MerakiCellularGateway','WirelessAccessPoint')";
		
		try
		{
			try (Connection conn = RelationalAPI.getInstance().getConnection();PreparedStatement stmt = conn.prepareStatement(query))
			{
				rs = stmt.executeQuery();
				while (rs.next())
				{
					deviceUnManagedCount = rs.getInt(1);
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally{
			try{if(rs != null){rs.close();}}catch( Exception e){ e.printStackTrace();}
		}
		return deviceUnManagedCount;
	}
        
        /**
         * Counts UCSDevice rows whose managed object has type 'UCS System' and is managed or has
         * STATE 5. It returns 0 on failure.
         */
        public static Integer getUCSDeviceCount()
        {
            StringBuffer sql = new StringBuffer("select count(UCS_ID) as rows from UCSDevice inner join ManagedObject mo ON mo.moid=UCSDevice.moid AND mo.TYPE='UCS System' AND (mo.MANAGED='true' OR( mo.MANAGED='false' AND STATE=5))");
            int deviceCount = 0;
            ResultSet rs = null;
            try
            {
                rs = NmsUtil.relapi.query(sql.toString());
                while ( rs.next() )
                {
                    deviceCount = rs.getInt(1);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                try
                {
                    if(rs != null)
                    {
                        rs.close();
                    }
                }
                catch(Exception e)
                {
                }
            }
            return deviceCount;
        }
        
        /**
         * Delegates with isManageOperation false, which uses the strict greater-than limit.
         */
        public  Boolean isMonitoredDevCountExceeded(boolean isFromBulkSelect,String device)
        {
        	return isMonitoredDevCountExceeded(isFromBulkSelect,device,false);
        }
        /**
         * An "unlimited" license never blocks. Otherwise, a bulk selection adjusts the count
         * through getManagedCount before comparing it with the allowed total. A manage operation
         * blocks at >= and any other call only at >. For example, with 50 allowed, 48 counted and
         * three qualifying devices in bulk: 48+3-1 = 50, so a manage call blocks while the other
         * does not. A non-numeric total makes parseInt throw and returns true.
         */
        public  Boolean isMonitoredDevCountExceeded(boolean isFromBulkSelect,String device, boolean isManageOperation)
        {
        	int deviceCount =0;
        	// Both license calls sit outside the try, so their exceptions reach the caller instead
        	// of returning true.
        	deviceCount = LicenseFrameWorkAPI.getInstance().getAvailableModuleCount(1);// 1 is for monitored count 
        	
        	String totalDevices  = LicenseFrameWorkAPI.getInstance().getAllowedModuleCountAsString(1);
        	
            try
            {
            	if("unlimited".equalsIgnoreCase(totalDevices)){
            		return false;
            	}
            	int noOfDevices = Integer.parseInt(totalDevices);
				if (isFromBulkSelect)
				{
					deviceCount = getManagedCount(deviceCount, device) - 1;//Subtracts one as 1 Device is invoked
				}
				if (isManageOperation && deviceCount >= noOfDevices || !isManageOperation && deviceCount > noOfDevices)
				{
					OpManagerLogger.printLog(1, "Unable to manage the device as managed device count reached the licensed count " + device);
					return true;
				}
            }
            catch(Exception e)
            {
            	e.printStackTrace();
            	return true;
            }
            return false;
        }
        
		/**
		 * Adds to deviceCount the number of named devices that are unmanaged with STATE '4'.
		 * device must be a quoted list such as "'sw1','sw2'". If it is null, malformed or empty,
		 * or if the query fails, deviceCount is returned unchanged.
		 */
		public Integer getManagedCount(int deviceCount, String device)
		{
			ResultSet rs = null;
			PreparedStatement stmt = null;
			try
			{
				List<String> names = (device != null) ? parseQuotedNames(device) : null;
				if (names != null && !names.isEmpty())
				{
					// Count the given devices that are unmanaged with state 4
					StringBuilder sql = new StringBuilder("SELECT count(*) from ManagedObject mo, OpManagerObject oo where mo.NAME=oo.NAME and mo.MANAGED='false' and mo.STATE='4' and mo.NAME in (");
					// One placeholder per parsed name, bound in the same order below, so names are
					// never placed in the SQL text. Three names give "in (?,?,?)".
					for (int i = 0; i < names.size(); i++)
					{
						sql.append(i == 0 ? "?" : ",?");
					}
					sql.append(")");
					stmt = NmsUtil.relapi.getPreparedStatement(sql.toString());
					for (int i = 0; i < names.size(); i++)
					{
						stmt.setString(i + 1, names.get(i));
					}
					rs = stmt.executeQuery();
					if (rs.next())
					{
						deviceCount += rs.getInt(1);
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				try
				{
					if (rs != null)
					{
						rs.close();
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				if (stmt != null)
				{
					try {stmt.close();}catch(Exception ex){}
				}
			}
			return deviceCount;
		}

		/**
		 * Parses a comma- or whitespace-separated list of single-quoted names, where a doubled
		 * quote inside stands for one quote. For example, "'sw1', 'it''s'" yields [sw1, it's], and
		 * "''" yields one empty name. It returns null on any unquoted character other than a
		 * separator or on an unterminated quote, so "'a'b" fails. An empty input gives an empty
		 * list.
		 */
		private static List<String> parseQuotedNames(String device)
		{
			List<String> names = new ArrayList<String>();
			int i = 0;
			int len = device.length();
			while (i < len)
			{
				char c = device.charAt(i);
				if (c == ',' || Character.isWhitespace(c))
				{
					i++;
					continue;
				}
				if (c != '\'')
				{
					return null;
				}
				StringBuilder sb = new StringBuilder();
				boolean closed = false;
				i++;
				while (i < len)
				{
					char ch = device.charAt(i);
					if (ch == '\'')
					{
						// A quote followed by another quote is a literal quote and does not close
						// the name; both characters are consumed.
						if (i + 1 < len && device.charAt(i + 1) == '\'')
						{
							sb.append('\'');
							i += 2;
							continue;
						}
						i++;
						closed = true;
						break;
					}
					sb.append(ch);
					i++;
				}
				if (!closed)
				{
					return null;
				}
				names.add(sb.toString());
			}
			return names;
		}


	/**
	 * Three query variants. When getServerRole returns 1, every device is listed with the customer
	 * in brackets and no managed filter. In CIM mode, only UCS System devices that are managed or
	 * have STATE '5' are listed. Otherwise the same filter applies to every type except UCS
	 * System. The role test in the loop must match the first branch, because only that query has
	 * column 3.
	 */
	public static Properties getMonitoredDeviceLists(){
		Properties p = new Properties();
		StringBuffer sql = null;
		if (NmsUtil.getServerRole() == 1) 
		{
			sql = new StringBuffer("SELECT OpManagerObject.NAME, ManagedObject.DISPLAYNAME,CustomerInfo.CUSTOMERNAME FROM OpManagerObject, ManagedObject, CustomerInfo WHERE OpManagerObject.NAME = ManagedObject.NAME AND CustomerInfo.CUSTOMERID = ManagedObject.SITEID");
        }
		else if(NmsUtil.isCIM){
			sql = new StringBuffer("select OpManagerObject.NAME, ManagedObject.DISPLAYNAME from OpManagerObject, ManagedObject where OpManagerObject.NAME = ManagedObject.NAME AND ManagedObject.TYPE='UCS System' AND (ManagedObject.STATE='5' OR ManagedObject.MANAGED='true')");
		}
        else
        {
			sql = new StringBuffer("select OpManagerObject.NAME, ManagedObject.DISPLAYNAME from OpManagerObject, ManagedObject where OpManagerObject.NAME = ManagedObject.NAME AND ManagedObject.TYPE!='UCS System' AND (ManagedObject.STATE='5' OR ManagedObject.MANAGED='true')");
        }        
        ResultSet rs = null;
		Vector list = new Vector();
		Vector displayList = new Vector();
		try
		{
			rs = NmsUtil.relapi.query(sql.toString());
			String displayName = null;
			while( rs.next())
			{
				String name = rs.getString(1);
				if (NmsUtil.getServerRole() == 1)
				{
					displayName = rs.getString(2) + "[" +rs.getString(3) + "]";
				}
				else
				{
					displayName = rs.getString(2);
				}
				list.add(name);
				displayList.add(displayName);
			}
		}catch (Exception e){
			e.printStackTrace();
		}
		finally{
			try{if(rs != null){ rs.close();}}catch(Exception e){}
		}
		p.put("list", list);
		p.put("displayList", displayList);
		return p;
	}
    
    /**
     * Marks as SNMP-enabled every node TopoObject that has ISSNMP 'false' and an SNMP credential
     * mapping. A failure on one device is printed and the loop moves on to the next row.
     */
    public void updateSnmpDevices(){       
        ResultSet resultSet = null;      
        PreparedStatement ps=null;
        TopoAPI topoAPI = (TopoAPI)OpManagerServerUtil.getAPI("TopoAPI");
        TopoObject topoObj = null;
        try{
            String qry="select TopoObject.NAME from TopoObject "
            + "inner join ManagedObject "
            + "on TopoObject.NAME = ManagedObject.NAME "
            + " inner join SNMPCredentialMap "
            + "on ManagedObject.MOID = SNMPCredentialMap.MOID "
            + "where TopoObject.ISNODE='true' and "
            + "TopoObject.ISSNMP='false'";
	    
	     NmsUtil.relapi.getConnectionPool();
             ps = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement(qry);
            resultSet = APIDBUtil.getInstance().getResultSet(ps);
           while(resultSet.next())
            {
		try{
			// checkOut takes the object by name before it is changed and saved. The inner finally
			// unlocks it whether or not the update succeeds.
			topoObj = (TopoObject)topoAPI.checkOut(resultSet.getString("NAME"), 5);
			topoObj.setIsSNMP(true);
			topoAPI.updateObject(topoObj, false, true);
		}
		catch(Exception ee){
			ee.printStackTrace();
		}
		finally{
			if(topoObj != null)
			topoAPI.unlock(topoObj);
		}
            }   
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        finally{
            try
            {
                OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(resultSet, ps);
            }
            catch(Exception eeee)
            {
                eeee.printStackTrace();
            }
        }

    }
}
