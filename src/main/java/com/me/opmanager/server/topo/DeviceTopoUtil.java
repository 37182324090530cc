/*
 * Reads device details for the topology layer from two sources: the in-memory DeviceCache, which
 * feeds the property-map getters, and the relational store, which backs the direct lookups and the
 * building of full ManagedObject instances. Batch checkout builds one parameterized join over the
 * OpManagerObject, Node, TopoObject, ManagedObject, TOPOUSERPROPS and SnmpNode tables, binds each
 * comma-separated name, and turns the result rows into OpManagerObject instances keyed by name.
 * The cache getters copy fixed fields into a fresh map and decrypt a 64-character community string
 * when a topology key is available. Four single-value getters take a flag that lets a cache hit
 * answer; otherwise they query the table that owns the column. Most methods print and swallow
 * errors, so callers see null, -1 or an empty map rather than exceptions.
 */
package com.me.opmanager.server.topo;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.itom.framework.ITOMSecurityUtil;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.discovery.DiscoveryUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.store.relational.RelationalUtil;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.opmanager.server.cache.DeviceCache;
import com.me.opmanager.server.cache.DeviceCacheHandler;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * Holds no per-instance state: the instance methods and the static helpers share only static
 * fields, so the static helpers work without calling getInstance first.
 */
public class DeviceTopoUtil {

	private static Map<String, Object> tableVsColumns = null;

	private static TopoAPI topoAPI = null;

	private static DeviceTopoUtil singleton;

	private static final String DEVICEDETAILQUERY = "Select op.*,node.*,topo.*,mo.*,up.*,snmpnode.* from "
			+ "OpManagerObject op inner join Node node on op.Name=node.Name and op.ownerName=node.ownerName"
			+ " inner join TopoObject topo on op.Name=topo.Name and op.ownerName=topo.ownerName"
			+ " inner join ManagedObject mo on op.Name=mo.Name and op.ownerName=mo.ownerName"
			+ " left join TOPOUSERPROPS up ON op.name= up.name and op.ownername=up.ownername"
			+ " left join SnmpNode on snmpnode.name=mo.name " 
			+ "where op.name ";

	/**
	 * Creates the singleton on the first call, and on every call it also ensures the TopoAPI
	 * handle is set and re-reads the scalability setting, so each call costs a properties read.
	 */
	public static synchronized DeviceTopoUtil getInstance() {

		if (singleton == null) {
			synchronized (DeviceTopoUtil.class) {
				singleton = (singleton == null ? new DeviceTopoUtil() : singleton);
			}
		}
		// Repeats the lookup until NmsUtil returns a non-null TopoAPI, so this call does not
		// return until a handle is obtained.
		while (topoAPI == null) {
			topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
		}
		initScalabilityParam();
		return singleton;
	}

	private DeviceTopoUtil() {

	}

	/**
	 * Only ever switches CoreTopoUtil.isScalabilityEnabled on, when SCALABILITY_MODE_POLLING is
	 * "true" in any letter case; a later false value or a failed properties read leaves the flag
	 * as it was.
	 */
	private static void initScalabilityParam() {
		try {
			Properties discProps = DiscoveryUtil.getInstance().getDiscoveryProperties();
			if ("true".equalsIgnoreCase(discProps.getProperty("SCALABILITY_MODE_POLLING"))) {
				CoreTopoUtil.isScalabilityEnabled = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the device query with one placeholder per comma-separated name; executeDeviceQuery
	 * binds the values later, in the same split order.
	 */
	public String constructDeviceQuery(String names) {

		String deviceQuery = "";

		try {
	
			String []namesArr = names.split(",");
			
			String namesQuery = "";
			// Each name prepends ",?", so "r1,r2,r3" gives ",?,?,?", and the substring below drops
			// the leading comma to leave "?,?,?". An empty input still splits into one element, so
			// there is always at least one placeholder.
			for(String name : namesArr){
				namesQuery = ",?"+namesQuery;
			}
			namesQuery = namesQuery.substring(1);
			
			StringBuilder sb = new StringBuilder();
			// The inner joins mean a device missing from Node, TopoObject or ManagedObject yields
			// no row at all. The left joins keep devices that have no user props or SNMP row, and
			// each matching user-prop row repeats the device columns.
			sb.append("Select op.*,node.*,topo.*,mo.*,up.*,snmpnode.*"
					+ " from "+
					"OpManagerObject op inner join "+
					"Node node on op.Name=node.Name and op.ownerName=node.ownerName"+
					" inner join TopoObject topo on op.Name=topo.Name and op.ownerName=topo.ownerName"+
					" inner join ManagedObject mo on op.Name=mo.Name and op.ownerName=mo.ownerName"+
					" left join TOPOUSERPROPS up ON op.name= up.name and op.ownername=up.ownername"+
					" left join SnmpNode on snmpnode.name=mo.name ");
		
			sb.append("where op.name ");
			sb.append("in (");
			sb.append(namesQuery);
			sb.append(" ) ");
			
			deviceQuery = sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return deviceQuery;
	}

	/**
	 * Prepares the query, binds the names and converts the rows; returns null, not an empty map,
	 * when anything before formProperties throws.
	 */
	public Map executeDeviceQuery(String names) {
		ResultSet rs = null;
		PreparedStatement preparedStmt = null;
		Map deviceMap = null;
		try {
			String query = constructDeviceQuery(names);
			NmsUtil.relapi.getConnectionPool();
			Connection con = null;
			con = ConnectionPool.getInstance().getRestAPIConnection();
			preparedStmt = con.prepareStatement(query);
			if (preparedStmt != null) {
				// Splitting again with the same separator keeps the number of bound values equal
				// to the number of placeholders built by constructDeviceQuery.
				String[] namesArr = names.split(",");

				// bind the variable
				int index = 1;
				for (int i = 0; i < namesArr.length; i++) {
					preparedStmt.setString(index, namesArr[i]);

					index++;
				}
				rs = APIDBUtil.getInstance().getResultSet(preparedStmt);
				deviceMap = formProperties(rs);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs on both success and failure, so the result set and statement are released
			// either way.
			OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, preparedStmt);

		}

		return deviceMap;
	}

	/**
	 * Returns whatever executeDeviceQuery returns, so the empty map created here is replaced, by
	 * null when the query fails.
	 */
	public Map checkOutMultipleDeviceObject(String names) {

		Map mobjList = new HashMap();
		try {
			mobjList = executeDeviceQuery(names);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return mobjList;
	}

	/**
	 * Runs the batch query with a single name and picks the object whose "name" property equals
	 * the argument exactly.
	 */
	public ManagedObject checkOutDeviceObject(String name) {

		Map mobjList = new HashMap();
		try {
			mobjList = executeDeviceQuery(name);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return (ManagedObject) mobjList.get(name);
	}

	/**
	 * Turns each row into a Properties bag keyed through RelationalUtil.getAntiAlias. When two
	 * joined columns map to the same key, the one later in the select list overwrites the earlier,
	 * because Properties.put replaces.
	 */
	private Map formProperties(ResultSet rs) {
		Map mObjList = new HashMap();

		try {
			ResultSetMetaData rsmd = rs.getMetaData();
			int colcount = rsmd.getColumnCount();
			while (rs.next()) {
				try {
					Properties p = new Properties();
					for (int i = 1; i <= colcount; i++) {

						String propname = rsmd.getColumnName(i);
						int typ = rsmd.getColumnType(i);
						// Numeric columns are read with getLong and stored as decimal text, so 42
						// becomes "42"; an SQL NULL here becomes "0" because JDBC getLong returns
						// 0 for NULL, so these keys are never absent.
						if (typ == Types.BIGINT || typ == Types.DECIMAL || typ == Types.REAL
								|| typ == Types.NUMERIC || typ == Types.DOUBLE || typ == Types.FLOAT
								|| typ == Types.INTEGER) {
							long val = rs.getLong(i);
							p.put(RelationalUtil.getAntiAlias(propname), val + "");
						} else {
							// A column whose name contains "community" or "Community" and whose
							// value is exactly 64 characters long is treated as encrypted and
							// decrypted with the TOPOLOGY_COMMUNITY key. Any other length, or a
							// missing key, keeps the stored text.
							String propval = rs.getString(i);
							// Below code is for decrypting the community if it is
							// not null
							if ((propname.contains("community") || propname.contains("Community"))
									&& propval != null && (propval.length() == 64)) {
								String key = ITOMSecurityUtil.getInstance()
										.getModuleSpecificEARKey("TOPOLOGY_COMMUNITY");
								if (key != null) {
									propval = ITOMSecurityUtil.getInstance().decryptWithKey(key, propval);
								}
							}

							// SQL NULLs and the literal text "null" in any letter case are left
							// out, so an absent key means no value rather than a "null" string.
							if (propval != null && !propval.equalsIgnoreCase("null")) {
								p.put(RelationalUtil.getAntiAlias(propname), propval);

							}
						}

					}
					ManagedObject mObj = new OpManagerObject();

					// The map key is the "name" property. Rows that share a name, such as one row
					// per TOPOUSERPROPS entry from the left join, collapse to the last row read.
					String name = (String) p.get("name");
					mObj.setName(name);
					mObj.setProperties(p);
					mObjList.put(name, mObj);
				} catch (Exception ex) {
					// A failure while building one row skips only that row; the loop goes on with
					// the next.
					ex.printStackTrace();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return mObjList;
	}

	/**
	 * Copies six cache fields; a device that is not cached gives an empty map, never null.
	 */
	public static Map getManagedObjectProps(String deviceName) {

		DeviceCache deviceCache = DeviceCacheHandler.getInstance().getDevice(deviceName);

		Map deviceMOProps = new HashMap();

		try {
			if (deviceCache != null) {

				deviceMOProps.put("Name", deviceCache.getName());
				deviceMOProps.put("DisplayName", deviceCache.getDisplayName());
				deviceMOProps.put("DNSName", deviceCache.getDNSName());
				deviceMOProps.put("Managed", deviceCache.getManaged());
				deviceMOProps.put("State", deviceCache.getState());
				deviceMOProps.put("Moid", deviceCache.getMoID());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return deviceMOProps;
	}

	/**
	 * Follows the same pattern with the category, dependency, polling and agent fields; an
	 * uncached device gives an empty map.
	 */
	public static Map getOpManagerObjectProps(String deviceName) {

		DeviceCache deviceCache = DeviceCacheHandler.getInstance().getDevice(deviceName);

		Map deviceOpmProps = new HashMap();

		try {
			if (deviceCache != null) {

				deviceOpmProps.put("Name", deviceCache.getName());
				deviceOpmProps.put("Category", deviceCache.getCategory());
				deviceOpmProps.put("Dependent", deviceCache.getDependent());
				deviceOpmProps.put("DebounceCount", deviceCache.getDebounceCount());
				deviceOpmProps.put("PortNumber", deviceCache.getPortNumber());
				deviceOpmProps.put("VendorID", deviceCache.getVendorID());
				deviceOpmProps.put("POLLUSINGIPADDRESS", deviceCache.getPollUsingIPAddress());
				deviceOpmProps.put("AgentType", deviceCache.getAgentType());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return deviceOpmProps;
	}

	/**
	 * Decrypts the community with the same 64-character rule that formProperties uses, so the map
	 * holds plain text whenever the key exists.
	 */
	public static Map getTopoProps(String deviceName) {

		DeviceCache deviceCache = DeviceCacheHandler.getInstance().getDevice(deviceName);

		Map deviceTopoProps = new HashMap();

		try {
			if (deviceCache != null) {

				deviceTopoProps.put("Name", deviceCache.getName());
				deviceTopoProps.put("IpAddress", deviceCache.getIpAddress());

				// Below code is for decrypting the community if it is not null
				String community = deviceCache.getCommunity();
				if ((community != null) && (community.length() == 64)) {
					String key = ITOMSecurityUtil.getInstance()
							.getModuleSpecificEARKey("TOPOLOGY_COMMUNITY");
					if (key != null) {
						community = ITOMSecurityUtil.getInstance().decryptWithKey(key, community);
					}
				}
				deviceTopoProps.put("Community", community);
				deviceTopoProps.put("SnmpPort", deviceCache.getSnmpport());
				deviceTopoProps.put("Version", deviceCache.getVersion());
				deviceTopoProps.put("UserName", deviceCache.getUserName());
				deviceTopoProps.put("ContextName", deviceCache.getContextName());
				deviceTopoProps.put("SnmpTimeOut", deviceCache.getSnmpTimeout());
				deviceTopoProps.put("SmmpRetries", deviceCache.getSnmpRetries());
				deviceTopoProps.put("IsSnmp", deviceCache.getIsSNMP());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return deviceTopoProps;
	}

	/**
	 * Combines the fields of the three getters above in one cache read, and adds the probe, site
	 * and region IDs only when NmsUtil.isMSPCentral is set.
	 */
	public static Map getDeviceProps(String deviceName) {

		DeviceCache deviceCache = DeviceCacheHandler.getInstance().getDevice(deviceName);

		Map deviceProps = new HashMap();

		try {
			if (deviceCache != null) {

				deviceProps.put("Name", deviceCache.getName());
				deviceProps.put("DisplayName", deviceCache.getDisplayName());
				deviceProps.put("DNSName", deviceCache.getDNSName());
				deviceProps.put("Managed", deviceCache.getManaged());
				deviceProps.put("State", deviceCache.getState());
				deviceProps.put("Moid", deviceCache.getMoID());
				deviceProps.put("Category", deviceCache.getCategory());
				deviceProps.put("Dependent", deviceCache.getDependent());
				deviceProps.put("DebounceCount", deviceCache.getDebounceCount());
				deviceProps.put("PortNumber", deviceCache.getPortNumber());
				deviceProps.put("VendorID", deviceCache.getVendorID());
				deviceProps.put("POLLUSINGIPADDRESS", deviceCache.getPollUsingIPAddress());
				deviceProps.put("AgentType", deviceCache.getAgentType());
				deviceProps.put("IpAddress", deviceCache.getIpAddress());

				// Below code is for decrypting the community if it is not null
				String community = deviceCache.getCommunity();
				if ((community != null) && (community.length() == 64)) {
					String key = ITOMSecurityUtil.getInstance()
							.getModuleSpecificEARKey("TOPOLOGY_COMMUNITY");
					if (key != null) {
						community = ITOMSecurityUtil.getInstance().decryptWithKey(key, community);
					}
				}
				deviceProps.put("Community", community);
				deviceProps.put("SnmpPort", deviceCache.getSnmpport());
				deviceProps.put("Version", deviceCache.getVersion());
				deviceProps.put("UserName", deviceCache.getUserName());
				deviceProps.put("ContextName", deviceCache.getContextName());
				deviceProps.put("SnmpTimeOut", deviceCache.getSnmpTimeout());
				deviceProps.put("SmmpRetries", deviceCache.getSnmpRetries());
				deviceProps.put("IsSnmp", deviceCache.getIsSNMP());
				if (NmsUtil.isMSPCentral) {
					deviceProps.put("ProbeID", deviceCache.getProbeID());
					deviceProps.put("SiteID", deviceCache.getSiteID());
					deviceProps.put("RegionID", deviceCache.getRegionID());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return deviceProps;
	}

	/**
	 * Uses the cache only when isReqForCache is true and the device is cached. Otherwise it reads
	 * DNSNAME from the first NODE row with that name, and returns null when neither source yields
	 * a value or a lookup fails.
	 */
	public static String getDeviceDNSName(String deviceName, boolean isReqForCache) {

		String dnsName = null;
		try {

			DeviceCache deviceCache = DeviceCacheHandler.getInstance().getDevice(deviceName);

			if (isReqForCache && deviceCache != null) {
				dnsName = deviceCache.getDNSName();
			} else {
				SelectQueryImpl dnsNameSQI = new SelectQueryImpl(new Table("NODE"));
				dnsNameSQI.addSelectColumn(new Column("NODE", "*"));
				Criteria crit = new Criteria(new Column("NODE", "NAME"), deviceName,
						QueryConstants.EQUAL);
				dnsNameSQI.setCriteria(crit);

				DataObject dnsNameDO = DataAccess.get(dnsNameSQI);

				if (dnsNameDO != null && !dnsNameDO.isEmpty()) {
					dnsName = (String) dnsNameDO.getFirstValue("NODE", "DNSNAME");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return dnsName;

	}

	/**
	 * Follows the same cache-or-query rule, but reads IPADDRESS from the first TopoObject row that
	 * matches the name.
	 */
	public static String getDeviceIpAddress(String deviceName, boolean isReqForCache) {

		String ipAddress = null;

		try {

			DeviceCache deviceCache = DeviceCacheHandler.getInstance().getDevice(deviceName);

			if (isReqForCache && deviceCache != null) {
				ipAddress = deviceCache.getIpAddress();
			} else {
				SelectQueryImpl ipSQI = new SelectQueryImpl(new Table("TopoObject"));
				ipSQI.addSelectColumn(new Column("TopoObject", "*"));
				Criteria crit = new Criteria(new Column("TopoObject", "NAME"), deviceName,
						QueryConstants.EQUAL);
				ipSQI.setCriteria(crit);

				DataObject ipDO = DataAccess.get(ipSQI);

				if (ipDO != null && !ipDO.isEmpty()) {
					ipAddress = (String) ipDO.getFirstValue("TopoObject",
							"IPADDRESS");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ipAddress;
	}

	/**
	 * Returns -1 when the device is not answered from the cache under the flag, is absent from
	 * ManagedObject, or the lookup fails.
	 */
	public static long getDeviceMOID(String deviceName, boolean isReqForCache) {

		long moid = -1;
		try {

			DeviceCache deviceCache = DeviceCacheHandler.getInstance().getDevice(deviceName);

			if (isReqForCache && deviceCache != null) {
				moid = deviceCache.getMoID();
			} else {
				SelectQueryImpl moidSQI = new SelectQueryImpl(new Table("ManagedObject"));
				moidSQI.addSelectColumn(new Column("ManagedObject", "*"));
				Criteria crit = new Criteria(new Column("ManagedObject", "NAME"), deviceName,
						QueryConstants.EQUAL);
				moidSQI.setCriteria(crit);

				DataObject moidDO = null;
			
					moidDO = DataAccess.get(moidSQI);

				if (moidDO != null && !moidDO.isEmpty()) {
					moid = (Long) moidDO.getFirstValue("ManagedObject",
							"MOID");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return moid;
	}

	/**
	 * Performs the reverse lookup by MOID, using the Long overload of the cache getter and the
	 * ManagedObject MOID column for the query.
	 */
	public static String getDeviceMoName(Long moid, boolean isReqForCache) {

		String moName = null;
		try {

			DeviceCache deviceCache = DeviceCacheHandler.getInstance().getDevice(moid);

			if (isReqForCache && deviceCache != null) {
				moName = deviceCache.getName();
			} else {
				SelectQueryImpl moNameSQI = new SelectQueryImpl(new Table("ManagedObject"));
				moNameSQI.addSelectColumn(new Column("ManagedObject", "*"));
				Criteria crit = new Criteria(new Column("ManagedObject", "MOID"), moid,
						QueryConstants.EQUAL);
				moNameSQI.setCriteria(crit);

				DataObject moNameDO = DataAccess.get(moNameSQI);

				if (moNameDO != null && !moNameDO.isEmpty()) {
					moName = (String) moNameDO.getFirstValue("ManagedObject",
							"NAME");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return moName;
	}

	/**
	 * Delegates with no probe, which always takes the unfiltered query.
	 */
	public static String getDeviceMONameFromIP(String ipAddress) {
		return getDeviceMONameFromIP(ipAddress,null);
	}
	
	/**
	 * Finds the device name whose TopoObject IP matches. In central mode with a probe ID, it also
	 * limits the match to that probe through ManagedObject.PROBEID.
	 */
	public static String getDeviceMONameFromIP(String ipAddress,String probeID) {

		PreparedStatement ps = null;
		ResultSet rs = null;
		String moName = null;

		try {
			String query = "SELECT OpManagerObject.NAME FROM OpManagerObject"
					+ " INNER JOIN TopoObject ON TopoObject.NAME = OpManagerObject.NAME";
           

			String whereCondition = " WHERE TopoObject.IPADDRESS =  ?";
			  if(NmsUtil.isCentral && probeID!=null)
			  {
				  // The extra join must come before WHERE, so this branch places it between the
				  // base join and the shared condition, giving "... INNER JOIN ManagedObject ON
				  // ... WHERE TopoObject.IPADDRESS = ? and ManagedObject.PROBEID = ?".
				  query = query + " INNER JOIN ManagedObject ON ManagedObject.NAME = OpManagerObject.NAME "+
									whereCondition+" and ManagedObject.PROBEID = ?";
			  }
			  else
			  {
				  query = query + whereCondition;
			  }

			NmsUtil.relapi.getConnectionPool();
			Connection con = null;
			con = ConnectionPool.getInstance().getRestAPIConnection();
			ps = con.prepareStatement(query);
			ps.setString(1, ipAddress);
			if(NmsUtil.isCentral && probeID!=null)
			{
				// probeID must be numeric text: "12" binds as 12, while non-numeric text throws
				// and the method returns null.
				ps.setLong(2, Long.valueOf(probeID));
			}
			rs = APIDBUtil.getInstance().getResultSet(ps);

			if (rs != null) {
				// When several devices share the IP, the loop keeps the name from the last row;
				// the query has no ORDER BY, so which row comes last is not fixed.
				while (rs.next()) {
					moName = rs.getString(1);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);

		}
		return moName;
	}

	public static String getDeviceMONameFromDNS(String dnsName) {
		return getDeviceMONameFromDNS(dnsName,null);
	}
	
	/**
	 * Mirrors the IP variant, matching NODE.DNSNAME instead, with the same probe filtering and
	 * last-row rule.
	 */
	public static String getDeviceMONameFromDNS(String dnsName,String probeID) {

		PreparedStatement ps = null;
		ResultSet rs = null;
		String deviceMoName = null;

		try {
			// The trailing spaces keep the table name apart from "WHERE", because whereCondition
			// has no leading space of its own.
			String query = "SELECT OpManagerObject.NAME FROM OpManagerObject"
					+ " INNER JOIN NODE ON NODE.NAME = OpManagerObject.NAME  ";

			String whereCondition ="WHERE NODE.DNSNAME = ?";
			  if(NmsUtil.isCentral && probeID!=null)
			  {
				  query = query + " INNER JOIN ManagedObject ON ManagedObject.NAME = OpManagerObject.NAME "+
									whereCondition+" and ManagedObject.PROBEID = ?";
			  }
			  else
			  {
				  query = query + whereCondition;
			  }

			NmsUtil.relapi.getConnectionPool();
			Connection con = null;
			con = ConnectionPool.getInstance().getRestAPIConnection();
			ps = con.prepareStatement(query);
			ps.setString(1, dnsName);
			if(NmsUtil.isCentral && probeID!=null)
			{
				ps.setLong(2, Long.valueOf(probeID));
			}
			rs = APIDBUtil.getInstance().getResultSet(ps);

			if (rs != null) {
				while (rs.next()) {
					deviceMoName = rs.getString(1);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);

		}

		return deviceMoName;
	}

	/**
	 * Reads from the full cache map built by getDeviceProps; returns null when the device is not
	 * cached or the key is absent. The value is cast to String.
	 */
	public static String getAnyDeviceProp(String deviceName, String propName) {

		Map deviceProps = DeviceTopoUtil.getDeviceProps(deviceName);

		String value = null;
		if (deviceProps != null) {
			value = (String) deviceProps.get(propName);
		}

		return value;
	}

	/**
	 * Combines the cache properties with Status and three user props read from the database; the
	 * map from getDeviceProps is filled in place.
	 */
	public static Map getDeviceSPollProps(String deviceName) {

		Map deviceSPollProps = null;

		try {

			deviceSPollProps = DeviceTopoUtil.getDeviceProps(deviceName);
			getStatusAndUserProps(deviceSPollProps, deviceName);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return deviceSPollProps;
	}

	/**
	 * Adds entries to the given map in place rather than returning a new one.
	 */
	public static void getStatusAndUserProps(Map deviceSPollProps, String deviceName) {

		try {

			SelectQueryImpl getSPollSQI = new SelectQueryImpl(new Table("ManagedObject"));
			getSPollSQI.addSelectColumn(new Column("ManagedObject", "*"));
			getSPollSQI.addSelectColumn(new Column("TOPOUSERPROPS", "*"));
			Criteria crit = new Criteria(new Column("ManagedObject", "NAME"), deviceName,
					QueryConstants.EQUAL);
			getSPollSQI.setCriteria(crit);

			// The inner join matches on NAME only, and a device with no TOPOUSERPROPS row yields
			// no ManagedObject row, so Status is not added for it either.
			Join join = new Join("ManagedObject", "TOPOUSERPROPS",
					new String[] { "NAME" },
					new String[] { "NAME" }, Join.INNER_JOIN);
			getSPollSQI.addJoin(join);

			DataObject getSPollDO = DataAccess.get(getSPollSQI);
			if (getSPollDO != null) {

				// get status property
				Iterator itr = getSPollDO.getRows("ManagedObject");

				while (itr.hasNext()) {
					Row statusRow = (Row) itr.next();

					// If more than one ManagedObject row matches, the status from the last row
					// read is the one kept.
					int status = (int) statusRow.get("STATUS");
					deviceSPollProps.put("Status", status);

					// get TopoUserProps for DeviceReachable, apTemplate and contextEngineID
					Iterator propsItr = getSPollDO.getRows("TOPOUSERPROPS", statusRow);
					while (propsItr.hasNext()) {
					Row topoUserPropsRow = (Row) propsItr.next();

					// Property names match in any letter case but are stored under fixed keys; a
					// null PROPVAL is stored as the text "null" by String.valueOf.
					String value = String.valueOf(topoUserPropsRow.get("PROPNAME"));

					if (value.equalsIgnoreCase("DeviceReachable")) {
						deviceSPollProps.put("DeviceReachable",
								String.valueOf(topoUserPropsRow.get("PROPVAL")));
					} else if (value.equalsIgnoreCase("APTEMPLATE")) {
						deviceSPollProps.put("ApTemplate",
								String.valueOf(topoUserPropsRow.get("PROPVAL")));
					} else if (value.equalsIgnoreCase("contextEngineID")) {
						deviceSPollProps.put("contextEngineID",
								String.valueOf(topoUserPropsRow.get("PROPVAL")));
					}
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null when the device has no ManagedObject row; otherwise it returns Status and
	 * Managed taken from the first matching row.
	 */
	public static Properties getMOProps(String deviceName) {

		Properties props = null;
		try {

			SelectQueryImpl moNameSQI = new SelectQueryImpl(new Table("ManagedObject"));
			moNameSQI.addSelectColumn(new Column("ManagedObject", "*"));
			Criteria crit = new Criteria(new Column("ManagedObject", "NAME"), deviceName,
					QueryConstants.EQUAL);
			moNameSQI.setCriteria(crit);

			DataObject moNameDO = DataAccess.get(moNameSQI);

			if (moNameDO != null && !moNameDO.isEmpty()) {
				props = new Properties();
				props.put("Status", (Integer) moNameDO.getFirstValue("ManagedObject",
						"STATUS"));
				// Boolean.valueOf yields true only for "true" in any letter case, so any other
				// text, or null, gives false.
				props.put("Managed", Boolean.valueOf((String) moNameDO.getFirstValue(
						"ManagedObject", "MANAGED")));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return props;
	}
}
