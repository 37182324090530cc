/*
 * Answers wireless-controller and access-point questions for API callers by querying the
 * controller, AP, SSID, polled-data, client and template tables, and shapes the rows into
 * Properties lists, maps or count strings. Most readers build a SelectQuery, run it on a pooled
 * connection and close the DataSet and connection in finally; the raw-SQL readers use a prepared
 * statement and close it through a shared helper. Nearly all methods print exceptions and return
 * an empty or partial result, or "NA" or false. Polling and rediscovery requests are handed to
 * executors or the dispatcher, so they return before that work finishes. A static synchronized
 * list caches controller IP addresses for isWLCDevice.
 */
package com.adventnet.me.opmanager.wireless.api;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.management.scheduler.Scheduler;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.devicetype.DevicePackageHandler;
import com.adventnet.me.opmanager.server.util.APIThreadLocal;
import com.adventnet.me.opmanager.server.util.CustomFieldsUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.server.util.TopoDBUtil;
import com.adventnet.me.opmanager.server.widgets.DevicesDown;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.me.opmanager.wireless.discovery.WLCTopoUtil;
import com.adventnet.me.opmanager.wireless.utils.WLCConstants;
import com.adventnet.me.opmanager.wireless.utils.WLCThreadDispatcher;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.opmanager.hardwaremonitoring.util.HardwareSensorUtil;
import com.me.opmanager.extranet.remote.services.noc.CustomerHandler;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class WLCAPIUtil {

	/**
	 * Lazily created single instance, guarded by the synchronized getInstance.
	 */
	private static WLCAPIUtil wlcapiUtil = null;
	
	/**
	 * Static cache of controller IP addresses shared by every caller; a synchronized list, so
	 * single add, contains and remove calls are thread-safe, but duplicates are not rejected.
	 */
	private static List wlcDeviceCache=Collections.synchronizedList(new ArrayList());

	/**
	 * Synchronized so two threads calling at once cannot each create an instance.
	 */
	public synchronized static WLCAPIUtil getInstance() {
		if (wlcapiUtil == null) {
			wlcapiUtil = new WLCAPIUtil();
		}
		return wlcapiUtil;
	}

	private WLCAPIUtil() {

	}

	/**
	 * Sums the client counts from the SSID last-polled data of every AP whose REPORTSERVER is this
	 * controller; returns "NA" when nothing matched or on any error.
	 */
	public String getClientCount(String deviceName) {
		Connection conn = null;
		DataSet ds = null;
		try {
			RelationalAPI relAPI = RelationalAPI.getInstance();

			SelectQuery sq = new SelectQueryImpl(new Table("APDetails"));
			// An aggregate with no GROUP BY yields exactly one row; the sum in it is SQL NULL when
			// the join matched no rows.
			Column c1 = new Column("WLCSSIDLastPolledData", "CLIENTCOUNT")
					.summation();
			c1.setColumnAlias("CLIENTCOUNT");
			sq.addSelectColumn(c1);

			// Inner join on AP name to polled-data AGENT, so APs without polled SSID data add
			// nothing to the sum.
			sq.addJoin(new Join("APDetails", "WLCSSIDLastPolledData",
					new String[] { "NAME" }, new String[] { "AGENT" },
					Join.INNER_JOIN));

			Criteria crit = new Criteria(
					new Column("APDetails", "REPORTSERVER"), deviceName,
					QueryConstants.EQUAL);
			sq.setCriteria(crit);

			conn = relAPI.getConnection();
			ds = relAPI.executeQuery(sq, conn);
			if (ds.next()) {
				String count = ds.getAsString("CLIENTCOUNT");
				// A NULL sum (no matching rows) falls through to "NA" instead of returning null.
				if (!ds.wasNull()) {
					return count;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Closes the DataSet before its connection; failures here are only printed so the
			// method still returns.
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
		return "NA";
	}

	/**
	 * Counts distinct SSID names broadcast by the APs reporting to this controller, e.g. three APs
	 * each broadcasting "guest" and one also "staff" give "2".
	 */
	public String getNetworkCount(String deviceName) {
		Connection conn = null;
		DataSet ds = null;
		try {
			RelationalAPI relAPI = RelationalAPI.getInstance();

			SelectQuery sq = new SelectQueryImpl(new Table("APDetails"));
			// distinct().count() counts each SSID name once even when several APs broadcast it.
			Column c1 = new Column("WLCAPSSIDDetails", "SSIDNAME").distinct()
					.count();
			c1.setColumnAlias("NETWORKCOUNT");
			sq.addSelectColumn(c1);

			sq.addJoin(new Join("APDetails", "WLCAPSSIDDetails",
					new String[] { "NAME" }, new String[] { "PARENTOBJ" },
					Join.INNER_JOIN));

			Criteria crit = new Criteria(
					new Column("APDetails", "REPORTSERVER"), deviceName,
					QueryConstants.EQUAL);
			sq.setCriteria(crit);

			conn = relAPI.getConnection();
			ds = relAPI.executeQuery(sq, conn);
			if (ds.next()) {
				String count = ds.getAsString("NETWORKCOUNT");
				if (!ds.wasNull()) {
					return count;
				}
			}
		} catch (Exception e) {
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
		return "NA";
	}

	/**
	 * Counts APDetails rows whose REPORTSERVER is this controller by loading them and taking the
	 * DataObject row count; query failures propagate as DataAccessException.
	 */
	public String getAPCount(String deviceName) throws DataAccessException {
		SelectQuery sq = new SelectQueryImpl(new Table("APDetails"));
		sq.addSelectColumn(new Column("APDetails", "*"));
		sq.setCriteria(new Criteria(
				new Column("APDetails", "REPORTSERVER"), deviceName, QueryConstants.EQUAL));
		DataObject apCountDO = DataAccess.get(sq);

		int apCount = apCountDO.size("APDetails");
		if (apCount >= 0) {
			return String.valueOf(apCount);
		} else {
			return "NA";
		}
	}

	/**
	 * Counts rogue AP rows whose PARENTKEY is the controller name; like getAPCount it loads every
	 * row and throws DataAccessException to the caller.
	 */
	public String getRogueAPCount(String deviceName) throws DataAccessException {
		DataObject rogueAPDO = DataAccess.get("WLCRogueAPDetails",
				new Criteria(new Column("WLCRogueAPDetails", "PARENTKEY"),
						deviceName, QueryConstants.EQUAL));

		int rogueAPcount = rogueAPDO.size("WLCRogueAPDetails");
		if (rogueAPcount >= 0) {
			return String.valueOf(rogueAPcount);
		} else {
			return "NA";
		}
	}

	/**
	 * Queues AP rediscovery only for a name that exists in WLCObject; returns false for an unknown
	 * controller or any exception, otherwise whatever the dispatcher reports.
	 */
	public boolean reDiscoverAPs(String deviceName) {
		try {
			if(!isWLCExist(deviceName))
			{
				return false;
			}
			
			return WLCThreadDispatcher.getInstance().initateAPDiscovery(
					deviceName);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Same guard as reDiscoverAPs, then asks the dispatcher for rogue AP discovery instead.
	 */
	public boolean reDiscoverRogueSSIDs(String deviceName) {
		try {
			if(!isWLCExist(deviceName))
			{
				return false;
			}
			
			return WLCThreadDispatcher.getInstance().initateRogueAPDiscovery(
					deviceName);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * True only when a WLCObject row has this exact NAME; a query failure also yields false, so
	 * callers treat errors as "not a controller".
	 */
	private boolean isWLCExist(String moName) {
		try {
			SelectQueryImpl sqi = new SelectQueryImpl(new Table("WLCObject"));
			sqi.addSelectColumn(new Column("WLCObject", "*"));

			sqi.setCriteria(new Criteria(new Column("WLCObject", "NAME"),
					moName, QueryConstants.EQUAL));

			DataObject doj = DataAccess.get(sqi);
			Row dRow = doj.getRow("WLCObject");
			if (dRow == null) {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Makes the SSID statistics polled data of each affected AP due about one second from now;
	 * returns true once the task is queued, not when the polls are updated.
	 */
	public boolean scheduleSSIDStatsPolling(final String deviceName,
			final boolean isAP) {
		ExecutorService executor = null;
		try {
			// The pool is sized from the scheduler thread setting, though only one Runnable is
			// submitted below.
			int threadCount = Scheduler
					.getNoOfThreadsSpecified("accesspoint_discovery");
			executor = Executors.newFixedThreadPool(threadCount);
			Runnable worker = new Runnable() {
				public void run() {
					Vector<String> apVector = new Vector<String>();
					// For a controller the AP names come from a query of stale active polled data;
					// for an AP (isAP true) only that AP itself is rescheduled.
					if (!isAP) {
						apVector = getAPSSIDStatsPDAgentName(deviceName);
					} else {
						apVector.add(deviceName);
					}
					OpManagerLogger.WIRELESS_OUT
							.log("WLCAPIUtil.scheduleSSIDStatsPolling :: Client polling initiated for Access Points. AP Polled data Count - "
									+ apVector.size(), 1);
					PollAPI pollAPI = (PollAPI) OpManagerServerUtil
							.getAPI("PollAPI");
					for (String apName : apVector) {
						// Polled-data key is the stats constant, the AP name and a fixed instance
						// string joined by tab characters; it must match the key format the poller
						// stores or getPolledData returns null and the AP is skipped.
						String key = WLCConstants.AP_SSID_STATS_PD_NAME + "\t" + apName + "\t"
								+ "2.2.1.16";
						PolledData pd = null;
						try {
							pd = pollAPI.getPolledData(key);
							if (pd != null) {
								// Setting the next poll time one second ahead and calling
								// modifyPoll moves the poll up; a failure for one AP is printed
								// and the loop continues with the next.
								pd.setTimeVal(System.currentTimeMillis() + 1000);
								pollAPI.modifyPoll(pd, false);
							}
						} catch (Exception exc) {
							exc.printStackTrace();
						}
					}
				}
			};
			executor.execute(worker);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if (executor != null) {
				// shutdown stops new submissions but lets the already queued worker run to
				// completion, so the pool threads end after it.
				executor.shutdown();
			}
		}
		return true;
	}

	/**
	 * Lists the controller's rogue APs ordered by DETECTEDTIME ascending, one Properties per row
	 * with null columns turned into empty strings.
	 */
	public Vector<Properties> getAllRogueAPs(String deviceName)
			throws DataAccessException {
		Vector<Properties> toRetVect = new Vector<Properties>();

		SelectQuery sq = new SelectQueryImpl(new Table("WLCRogueAPDetails"));
		sq.addSelectColumn(new Column("WLCRogueAPDetails", "*"));

		sq.setCriteria(new Criteria(new Column("WLCRogueAPDetails", "PARENTKEY"),
				deviceName, QueryConstants.EQUAL));
		sq.addSortColumn(new SortColumn("WLCRogueAPDetails", "DETECTEDTIME", true));
		DataObject rogueAPDO = DataAccess.get(sq);

			Iterator itr = rogueAPDO.getRows("WLCRogueAPDetails");

			while (itr.hasNext()) {
				Row row = (Row) itr.next();

				Properties rowData = new Properties();
				rowData.setProperty("SSIDName", getResultStringData((String) row.get("SSIDNAME")));
				rowData.setProperty("macAddress", getResultStringData((String) row.get("MACADDRESS")));
				rowData.setProperty("ipAddress", getResultStringData((String) row.get("IPADDRESS")));
				rowData.setProperty("channels", getResultStringData((String) row.get("CHANNEL")));
				// The key is spelled "rougeclient"; callers read the rogue client count under that
				// exact key.
				rowData.setProperty("rougeclient", getResultStringData((String) row.get("CLIENTCOUNT")));
				rowData.setProperty("time", getResultStringData((String) row.get("DETECTEDTIME")));

				toRetVect.add(rowData);
			}
		return toRetVect;
	}

	/**
	 * Returns the clients of one AP sorted by SNR ascending, optionally asking the dispatcher to
	 * rediscover that AP's clients first; expects an APDetails row named deviceName, whose
	 * MACINDECIMAL and LASTCLIENTPOLLTIME are read.
	 */
	public Vector<Properties> getActiveClients(String deviceName, boolean schedule)
			throws DataAccessException {

		DataObject apDetailsDO = DataAccess.get("APDetails",
				new Criteria(new Column("APDetails", "NAME"), deviceName, QueryConstants.EQUAL));
		Row apDetailsRow = apDetailsDO.getRow("APDetails");		
		// The discovery request is queued before the client table is read, so this call returns
		// the rows stored so far, not the rediscovered ones.
		if(schedule){			
			WLCThreadDispatcher.getInstance().initateAPClientDiscovery(
					deviceName, (String)apDetailsRow.get("MACINDECIMAL"));
		}
		Vector<Properties> toRetVect = new Vector<Properties>();

		SelectQuery sq = new SelectQueryImpl(new Table("WLCAPClientDetails"));
		sq.addSelectColumn(new Column("WLCAPClientDetails", "*"));

		sq.addSortColumn(new SortColumn("WLCAPClientDetails", "SNR", true));
		sq.setCriteria(new Criteria(
				new Column("WLCAPClientDetails", "PARENTOBJ"), deviceName, QueryConstants.EQUAL));
		DataObject clientsDO = DataAccess.get(sq);
		Iterator<Row> itr = clientsDO.getRows("WLCAPClientDetails");

		while (itr.hasNext()) {
			Row row = itr.next();

			Properties rowData = new Properties();
			rowData.setProperty("client", getResultStringData((String) row
					.get("CLIENTNAME")));
			rowData.setProperty("macAddress", getResultStringData((String) row
					.get("MACADDRESS")));
			rowData.setProperty("ipAddress", getResultStringData((String) row
					.get("IPADDRESS")));
			rowData.setProperty("ssidName", getResultStringData((String) row
					.get("SSID")));
			// Stored with put as an Integer (-1 when SNR is null), so Properties.getProperty
			// returns null for "signal"; read it with get.
			rowData.put("signal", getResultIntData((String) row
					.get("SNR")));
			rowData.setProperty("connected", getResultStringData(
					(String) row.get("CONNECTEDTIME")));
                        rowData.setProperty("speed","");
			// Every row carries the same AP-level last client poll time, formatted by
			// getTimeFormat, which gives "NA" for 0.
			rowData.setProperty("lastPolledTime",getTimeFormat((Long)apDetailsRow.get("LASTCLIENTPOLLTIME")));

			toRetVect.add(rowData);
		}
		return toRetVect;
	}

	/**
	 * Per-SSID totals for a controller: number of distinct APs broadcasting each SSID and the
	 * summed client count, sorted by AP count descending.
	 */
	public Vector<Properties> getSSIDAPClientList(String deviceName) {

		Vector<Properties> toRetVect = new Vector<Properties>();

		Connection conn = null;
		DataSet ds = null;
		try {
			RelationalAPI relAPI = RelationalAPI.getInstance();

			SelectQuery sq = new SelectQueryImpl(new Table("APDetails"));

			Column clientCount = new Column("WLCSSIDLastPolledData",
					"CLIENTCOUNT").summation();
			clientCount.setColumnAlias("CLIENTCOUNT");
			sq.addSelectColumn(clientCount);

			Column apCount = new Column("WLCAPSSIDDetails", "PARENTOBJ")
					.distinct().count();
			apCount.setColumnAlias("APCOUNT");
			sq.addSelectColumn(apCount);

			Column ssidName = new Column("WLCAPSSIDDetails", "SSIDNAME");
			sq.addSelectColumn(ssidName);

			sq
					.addJoin(new Join("APDetails", "WLCSSIDLastPolledData",
							new String[] { "NAME" }, new String[] { "AGENT" },
							Join.INNER_JOIN));

			// The second join matches polled data to SSID details on both AGENT/PARENTOBJ and
			// INSTANCE, so each SSID row is paired only with its own statistics.
			Criteria crit = new Criteria(new Column("WLCSSIDLastPolledData",
					"AGENT"), new Column("WLCAPSSIDDetails", "PARENTOBJ"),
					QueryConstants.EQUAL);
			crit = crit.and(new Criteria(new Column("WLCSSIDLastPolledData",
					"INSTANCE"), new Column("WLCAPSSIDDetails", "INSTANCE"),
					QueryConstants.EQUAL));

			// An inner join, so SSIDs with no polled data are left out here, unlike
			// getWirelessNetworkDetails.
			sq.addJoin(new Join("WLCSSIDLastPolledData", "WLCAPSSIDDetails",
					crit, Join.INNER_JOIN));

			Criteria whereCrit = new Criteria(new Column("APDetails",
					"REPORTSERVER"), deviceName, QueryConstants.EQUAL);

			sq.setCriteria(whereCrit);

			List<Column> groupByColumns = new ArrayList<Column>();
			groupByColumns.add(ssidName);

			GroupByClause groupBy = new GroupByClause(groupByColumns);
			sq.setGroupByClause(groupBy);

			sq.addSortColumn(new SortColumn(apCount, false));

			conn = relAPI.getConnection();
			ds = relAPI.executeQuery(sq, conn);
			while (ds.next()) {
				Properties rowData = new Properties();
				String ssid = ds.getAsString("SSIDNAME");
				// A NULL SSID name group is reported as "NONE".
				if (ds.wasNull()) {
					ssid = "NONE";
				}
				rowData.setProperty("SSIDName", ssid);

				rowData.setProperty("APCount", ds.getAsString("APCOUNT"));
				rowData
						.setProperty("ClientCount", ds.getAsString("CLIENTCOUNT"));
				toRetVect.add(rowData);
			}
		} catch (Exception e) {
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
		return toRetVect;
	}

	/**
	 * Per-SSID network summary for a controller with AP count, client count and formatted total
	 * bytes, ordered by total bytes descending.
	 */
	public Vector<Properties> getWirelessNetworkDetails(String deviceName) {
		Vector<Properties> toRetVect = new Vector<Properties>();
		
		Connection conn = null;
		DataSet ds = null;
		try {
			RelationalAPI relAPI = RelationalAPI.getInstance();
			
			SelectQuery sq = new SelectQueryImpl(new Table("APDetails"));
			
			Column totalBytes= (new Column("WLCSSIDLastPolledData", "TOTALBYTES")).summation();
			totalBytes.setColumnAlias("TOTALBYTES");
			sq.addSelectColumn(totalBytes);
			
			Column clientCount= (new Column("WLCSSIDLastPolledData", "CLIENTCOUNT")).summation();
			clientCount.setColumnAlias("CLIENTCOUNT");
			sq.addSelectColumn(clientCount);
			
			Column ssidName= new Column("WLCAPSSIDDetails", "SSIDNAME");
			sq.addSelectColumn(ssidName);
			
			Column apCount= (new Column("WLCAPSSIDDetails", "PARENTOBJ")).distinct().count();
			apCount.setColumnAlias("APCOUNT");
			sq.addSelectColumn(apCount);
			
			sq.addJoin(new Join("APDetails", "WLCAPSSIDDetails", new String[] {"NAME"}, new String[] {"PARENTOBJ"}, Join.INNER_JOIN));
			
			Criteria crit= new Criteria(new Column("WLCAPSSIDDetails", "PARENTOBJ"), new Column("WLCSSIDLastPolledData", "AGENT"), QueryConstants.EQUAL);
			crit= crit.and(new Criteria(new Column("WLCAPSSIDDetails", "INSTANCE"), new Column("WLCSSIDLastPolledData", "INSTANCE"), QueryConstants.EQUAL));
			// Left join keeps SSIDs that have no polled data; their sums are NULL and
			// getCountValue turns a NULL client count into "NA".
			sq.addJoin(new Join("WLCAPSSIDDetails", "WLCSSIDLastPolledData", crit, Join.LEFT_JOIN));
			
			Criteria whereCrit= new Criteria(new Column("APDetails", "REPORTSERVER"), deviceName, QueryConstants.EQUAL);
			sq.setCriteria(whereCrit);
			
			List<Column> groupByColumns= new ArrayList<Column>();
			groupByColumns.add(ssidName);
			
			GroupByClause groupBy= new GroupByClause(groupByColumns);
			sq.setGroupByClause(groupBy);
			
			sq.addSortColumn(new SortColumn(totalBytes, false));
			
			conn = relAPI.getConnection();
			ds = relAPI.executeQuery(sq, conn);
			while(ds.next()){
				Properties rowData= new Properties();
				rowData.setProperty("SSIDName", ds.getAsString("SSIDNAME"));
				rowData.setProperty("APCount", getCountValue(ds.getAsString("APCOUNT")));
				rowData.setProperty("ClientCount", getCountValue(ds.getAsString("CLIENTCOUNT")));
				// Total bytes pass through getFormattedIfSpeed and get "Bps" appended, so the
				// value is a display string, not a number.
				rowData.setProperty("TotalBytes", OpManagerUtil.getInstance().getFormattedIfSpeed(ds.getAsLong("TOTALBYTES"))+"Bps");
				toRetVect.add(rowData);
			}
			
		} 
		catch (Exception e) 
		{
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
		return toRetVect;
	}

	/**
	 * Maps a null count to "NA" and returns any other value unchanged.
	 */
	static String getCountValue(String value){
		if(value == null)
			return "NA";
		else
			return value;
	}
	
	/**
	 * Maps null to the empty string so Properties.setProperty, which rejects null values, never
	 * receives one.
	 */
	static String getResultStringData(String value){
		if(value == null)
			return "";
		else
			return value;
	}

	/**
	 * Null becomes -1 and anything else is parsed, e.g. "42" gives 42; a non-numeric string throws
	 * NumberFormatException to the caller.
	 */
	static Integer getResultIntData(String value){
		if(value == null)
			return -1;
		else
			return Integer.parseInt(value);
	}
	
	/**
	 * Lists a controller's APs with their ManagedObject status and display name; rows sorted by
	 * ADVANCEMONITORING descending, so "true" sorts ahead of "false".
	 */
	public Vector<Properties> getWirelessAPList(String deviceName) throws DataAccessException {
		Vector<Properties> toRetVect = new Vector<Properties>();
		
		SelectQuery sq = new SelectQueryImpl(new Table("APDetails"));
		sq.addSelectColumn(new Column("APDetails", "*"));
		sq.addSelectColumn(new Column("ManagedObject", "*"));
		
		sq.addJoin(new Join("APDetails", "ManagedObject", new String[]  {"NAME"}, new String[]  {"NAME"}, Join.INNER_JOIN));
		
		sq.addSortColumn(new SortColumn("APDetails","ADVANCEMONITORING",false));
		
		sq.setCriteria(new Criteria(
				new Column("APDetails", "REPORTSERVER"), deviceName, QueryConstants.EQUAL));
		
		DataObject apDetailsDO = DataAccess.get(sq);
		Iterator<Row> itr = apDetailsDO.getRows("APDetails");
		while(itr.hasNext()){
			Row row = itr.next();
			// Fetches the ManagedObject row joined to this AP row from the same DataObject, so no
			// extra query is made per AP.
			Row moRow = apDetailsDO.getRow("ManagedObject", row);
			
			Properties rowData= new Properties();
			int status=((Integer)moRow.get("STATUS")).intValue();
			String advanceMonitoring =  getResultStringData((String)row.get("ADVANCEMONITORING"));
			
			rowData.put("statusNum", status +"");
			// With advance monitoring on, status 7 is labelled by the "UnManaged" key and any
			// other status by its severity name; with it off, statusNum is overwritten to "7" and
			// the label says not monitored.
			if(advanceMonitoring.equals("true")){
				if(status == 7){
					rowData.put("statusStr", NmsUtil.GetString("UnManaged"));
				}else{
					rowData.put("statusStr", NmsUtil.GetString(SeverityInfo.getInstance().getName(status)));
				}
			}
			else{
				rowData.put("statusNum", "7");
				rowData.put("statusStr", NmsUtil.GetString("webclient.reports.tags.notmonitored"));
			}
			rowData.setProperty("apName", getResultStringData((String)row.get("NAME")));
			rowData.setProperty("apDisplayName", getResultStringData((String)moRow.get("DISPLAYNAME")));
			rowData.setProperty("macAddress", getResultStringData((String)row.get("MACADDRESS")));
			rowData.setProperty("ipAddress", getResultStringData((String)row.get("IPADDRESS")));
			rowData.setProperty("channels", getResultStringData((String)row.get("CHANNEL")));
			rowData.setProperty("advanceMonitoringEnabled", advanceMonitoring);
			toRetVect.add(rowData);
		}
		return toRetVect;
	}
	
	/**
	 * Returns up to topCount APs of the controller ranked by summed TOTALBYTES descending, each
	 * with MO name, display name and advance-monitoring flag.
	 */
	public Vector<Properties> getTopAPByNetworkUsage(String deviceName, int topCount) 
	{
		Vector<Properties> toRetVect = new Vector<Properties>();
		Connection conn = null;
		DataSet ds = null;
		try {
			RelationalAPI relAPI = RelationalAPI.getInstance();

			SelectQuery sq = new SelectQueryImpl(new Table("APDetails"));

			Column totalBytes= (new Column("WLCSSIDLastPolledData", "TOTALBYTES")).summation();
			totalBytes.setColumnAlias("TOTALBYTES");
			sq.addSelectColumn(totalBytes);

			// The three-argument Column sets an alias, so the AP's NAME is read back as APMONAME
			// and the display name as APNAME.
			Column apName =new Column("APDetails", "NAME","APMONAME");
			sq.addSelectColumn(apName);

			Column apMOName =new Column("ManagedObject", "DISPLAYNAME","APNAME");
			sq.addSelectColumn(apMOName);

			Column advanceMonitoring =new Column("APDetails", "ADVANCEMONITORING");
			sq.addSelectColumn(advanceMonitoring);

			sq.addJoin(new Join("APDetails", "WLCSSIDLastPolledData", new Criteria(	new Column("APDetails", "NAME"), 
					new Column("WLCSSIDLastPolledData", "AGENT"), QueryConstants.EQUAL), Join.INNER_JOIN));

			sq.addJoin(new Join("APDetails", "ManagedObject", new String[]  {"NAME"}, new String[]  {"NAME"}, Join.INNER_JOIN));

			Criteria whereCrit= new Criteria(new Column("APDetails", "REPORTSERVER"), deviceName, QueryConstants.EQUAL);

			sq.setCriteria(whereCrit);

			// Every non-aggregated select column is grouped on, giving one sum per AP.
			List<Column> groupByColumns= new ArrayList<Column>();
			groupByColumns.add(apName);
			groupByColumns.add(apMOName);
			groupByColumns.add(advanceMonitoring);

			GroupByClause groupBy= new GroupByClause(groupByColumns);
			sq.setGroupByClause(groupBy);

			sq.addSortColumn(new SortColumn(totalBytes, false));
			// The range applied after the descending sort keeps only the first topCount rows.
			sq.setRange(new Range(1, topCount));

			conn = relAPI.getConnection();
			ds = relAPI.executeQuery(sq, conn);
			while(ds.next()){
				Properties rowData= new Properties();

				rowData.setProperty("APName", ds.getAsString("APNAME"));
				rowData.setProperty("APMOName", ds.getAsString("APMONAME"));
				rowData.setProperty("advanceMonitoringEnabled", ds.getAsString("ADVANCEMONITORING"));
				rowData.setProperty("TotalBytes", OpManagerUtil.getInstance().getFormattedIfSpeed(ds.getAsLong("TOTALBYTES"))+"Bps");

				toRetVect.add(rowData);
			}

		} 
		catch (Exception e) 
		{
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
		return toRetVect;
	}
	
	/**
	 * With exactly one device the update runs on the calling thread and its result is returned;
	 * otherwise, including an empty list, the updates run one after another on a pool thread and
	 * true is returned at once.
	 */
	public boolean updateAdvanceMonitoring(final List<String> deviceList, final String action) {
		ExecutorService executor = null;
		try {
			int totalDevices=deviceList.size();
			if(totalDevices==1)
			{
				return updateAdvanceMonitoring(deviceList.get(0), action);
			}
			else
			{
				int threadCount = Scheduler
				.getNoOfThreadsSpecified("accesspoint_discovery");
				executor = Executors.newFixedThreadPool(threadCount);
				Runnable worker = new Runnable() {
					public void run() {
						try{
							// A failure on one device ends the loop, so later devices in the list
							// are not updated.
							for(String deviceName:deviceList)
							{
								updateAdvanceMonitoring(deviceName, action);							
							}
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
					}
				};
				executor.execute(worker);				
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if (executor != null) {
				executor.shutdown();
			}
		}
		return true;
	}
	
	/**
	 * Delegates to WLCTopoUtil; exceptions reach the caller, which is the catch of the public
	 * overload.
	 */
	private boolean updateAdvanceMonitoring(String device, String action) throws Exception
	{
		return WLCTopoUtil.getInstance().updateAdvanceMonitoring(device,action);
	}
	
	/**
	 * Lists the controller's APs with STATE 2 and advance monitoring enabled, with the down-time
	 * start where one exists.
	 */
	public Vector<Properties> getAllDownAPs(String deviceName) {
		Vector<Properties> toRetVect = new Vector<Properties>();
		ResultSet rs = null;
		PreparedStatement ps = null;
		DevicesDown devicesDown = new DevicesDown();
		try {		
			// The inner query filters APs by REPORTSERVER and STATE, the left join keeps APs with
			// no DownTimeStart row, and the outer join to APDetails applies the advance-monitoring
			// filter.
			String query = "SELECT temp.NAME,temp.DISPLAYNAME,dt.STARTTIME,ap.ADVANCEMONITORING FROM"
				+ "(SELECT mo.NAME,mo.DISPLAYNAME,mo.MOID FROM ManagedObject mo JOIN APDetails ap"
				+ " ON mo.NAME=ap.NAME WHERE REPORTSERVER=? AND STATE=2) temp "
				+ "LEFT JOIN DownTimeStart dt ON dt.ELEMENTID=temp.MOID "
				+ "INNER JOIN APDetails ap ON ap.NAME=temp.NAME WHERE ap.ADVANCEMONITORING='true'";
			NmsUtil.relapi.getConnectionPool();
			ps=ConnectionPool.getInstance().getRestAPIConnection().prepareStatement(query);
			ps.setString(1, deviceName);
			
			rs=APIDBUtil.getInstance().getResultSet(ps);
			while(rs.next()){
				Properties prop=new Properties();
				prop.setProperty("apName", rs.getString(1));
				prop.setProperty("displayName", rs.getString(2));				
				String time = rs.getString(3);
				// A missing start time, as SQL NULL or the string "NULL", gives time "NA" and
				// timeInLong "-1"; otherwise the millisecond value is formatted and also kept raw.
				if (time != null && !time.equals("NULL")) {
					prop.setProperty("time", devicesDown.getDowntimeInDateFormat(Long.valueOf(time)));
					prop.setProperty("timeInLong", time);
				}
				else{
					prop.setProperty("time", "NA");
					prop.setProperty("timeInLong", "-1");
				}
				prop.setProperty("advanceMonitoringEnabled", rs.getString(4));
				toRetVect.add(prop);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
		}
		return toRetVect;
	}	
	/**
	 * Maps MOID to display name for every controller; with a non-null userName the business-view
	 * filter string is appended to the SQL, and null means no filter.
	 */
	public Map<Long,String> getAllWLCDevices(String userName) {
		Map<Long,String> wlcDevices=new HashMap<Long,String>();
		String bvQuery="";
		if(userName!=null){
		 bvQuery=OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("ManagedObject.NAME", userName);
		}
		ResultSet rs=null;
		String query="Select ManagedObject.MOID,ManagedObject.DISPLAYNAME from ManagedObject INNER JOIN WLCObject ON ManagedObject.NAME=WLCObject.NAME "+bvQuery;
		PreparedStatement ps=null;
		try {
			NmsUtil.relapi.getConnectionPool();
			ps=ConnectionPool.getInstance().getRestAPIConnection().prepareStatement(query);
			rs=APIDBUtil.getInstance().getResultSet(ps);
			while(rs.next()){
				// A HashMap keyed by MOID, so duplicate MOIDs keep the last display name read.
				wlcDevices.put(rs.getLong(1), rs.getString(2));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally{
			OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
		}
		return wlcDevices;
	}

	/**
	 * Names of controllers whose ManagedObject MANAGED column is "true"; an error returns the
	 * names collected so far.
	 */
	public ArrayList<String> getAllManagedWLCs() {
		ArrayList<String> wlcList = new ArrayList<String>();
		try {
			SelectQueryImpl sqi = new SelectQueryImpl(new Table("WLCObject"));
			sqi.addSelectColumn(new Column("WLCObject", "*"));
			sqi.addSelectColumn(new Column("ManagedObject", "*"));

			sqi.addJoin(new Join("WLCObject", "ManagedObject", new String[] { "NAME" },
					new String[] { "NAME" }, Join.INNER_JOIN));
			sqi.setCriteria(new Criteria(
					new Column("ManagedObject", "MANAGED"), "true", QueryConstants.EQUAL));
			DataObject doj = DataAccess.get(sqi);
			Iterator<Row> itr = doj.getRows("WLCObject");
			while (itr.hasNext()) {
				Row row = itr.next();
				wlcList.add((String) row.get("NAME"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return wlcList;
	}
	/**
	 * Controller names, filtered by business view when the thread-local user properties mark the
	 * user as a customer.
	 */
	public List<String> getAllWLCMoNames(){
		List<String> wlcMoName=new ArrayList<String>();
		Properties userProps = (Properties) APIThreadLocal.get();
		String bvQuery="";
		// The isCustomer entry is cast to Boolean and unboxed, so non-empty user properties must
		// contain it.
		if(userProps!=null && !userProps.isEmpty() && (Boolean)userProps.get("isCustomer"))
			bvQuery=OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("WLCObject.NAME", userProps.getProperty("USERNAME"));
		
		ResultSet rs = null;
		String query="Select WLCObject.NAME from WLCObject "+bvQuery;
		PreparedStatement ps=null;
		try {
			NmsUtil.relapi.getConnectionPool();
			ps=ConnectionPool.getInstance().getRestAPIConnection().prepareStatement(query);
			rs=APIDBUtil.getInstance().getResultSet(ps);
			while(rs.next()){
				wlcMoName.add(rs.getString(1));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally{
			OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
		}
		return wlcMoName;
	}

	/**
	 * Builds a map with "clientData" (per-SSID client counts, sorted by count descending then name
	 * ascending) and "clientCount" (their total).
	 */
	public Map<Object,Object> getSSIDClientList(String deviceName) {
		Map<Object,Object> toRet=new HashMap<Object,Object>();
		List<Properties> toRetVect = new ArrayList<Properties>();

		Connection conn = null;
		DataSet ds = null;
		try {
			RelationalAPI relAPI = RelationalAPI.getInstance();

			SelectQuery sq = new SelectQueryImpl(new Table("APDetails"));

			Column clientCount = new Column("WLCSSIDLastPolledData",
					"CLIENTCOUNT").summation();
			clientCount.setColumnAlias("CLIENTCOUNT");
			sq.addSelectColumn(clientCount);

			Column ssidName = new Column("WLCAPSSIDDetails", "SSIDNAME");
			sq.addSelectColumn(ssidName);

			sq
			.addJoin(new Join("APDetails", "WLCSSIDLastPolledData",
					new String[] { "NAME" }, new String[] { "AGENT" },
					Join.INNER_JOIN));

			Criteria crit = new Criteria(new Column("WLCSSIDLastPolledData",
			"AGENT"), new Column("WLCAPSSIDDetails", "PARENTOBJ"),
			QueryConstants.EQUAL);
			crit = crit.and(new Criteria(new Column("WLCSSIDLastPolledData",
			"INSTANCE"), new Column("WLCAPSSIDDetails", "INSTANCE"),
			QueryConstants.EQUAL));

			sq.addJoin(new Join("WLCSSIDLastPolledData", "WLCAPSSIDDetails",
			crit, Join.INNER_JOIN));

			Criteria whereCrit = new Criteria(new Column("APDetails",
			"REPORTSERVER"), deviceName, QueryConstants.EQUAL);

			sq.setCriteria(whereCrit);

			List<Column> groupByColumns = new ArrayList<Column>();
			groupByColumns.add(ssidName);

			GroupByClause groupBy = new GroupByClause(groupByColumns);
			sq.setGroupByClause(groupBy);

			sq.addSortColumn(new SortColumn(clientCount, false));

			sq.addSortColumn(new SortColumn(ssidName, true));

			conn = relAPI.getConnection();
			ds = relAPI.executeQuery(sq, conn);
			int totalCount=0;
			while (ds.next()) {
				Properties rowData = new Properties();
				String ssid = ds.getAsString("SSIDNAME");
				if (ds.wasNull()) {
					ssid = "NONE";
				}
				rowData.setProperty("displayName", ssid);
				String clientCountStr=ds.getAsString("CLIENTCOUNT");
				// Running total of the per-SSID counts, e.g. rows of 5 and 3 give 8; a NULL or
				// non-numeric count throws and leaves the map without both keys.
				totalCount+=Integer.parseInt(clientCountStr);
				rowData
				.setProperty("ClientCount", clientCountStr);
				toRetVect.add(rowData);
			}
			// Both keys are put only after every row is read, so on any failure the returned map
			// is empty.
			toRet.put("clientData", toRetVect);
			toRet.put("clientCount", totalCount);
			
		} catch (Exception e) {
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
		return toRet;
	}

	/**
	 * Per-AP figures for one SSID on a controller: display and MO name, advance-monitoring flag,
	 * client count and formatted total bytes, sorted by bytes then clients, both descending.
	 */
	public List<Properties> getClientDetails(String deviceName,
			String ssidName) {

		Vector<Properties> toRetVect = new Vector<Properties>();
		Connection conn = null;
		DataSet ds = null;
		try {
			RelationalAPI relAPI = RelationalAPI.getInstance();

			SelectQuery sq = new SelectQueryImpl(new Table("APDetails"));

			Column totalBytes = new Column("WLCSSIDLastPolledData",
					"TOTALBYTES").summation();
			totalBytes.setColumnAlias("TOTALBYTES");
			sq.addSelectColumn(totalBytes);

			Column apMOName = new Column("WLCAPSSIDDetails", "PARENTOBJ","APMONAME");
			sq.addSelectColumn(apMOName);

			Column apName = new Column("ManagedObject", "DISPLAYNAME","APNAME");
			sq.addSelectColumn(apName);

			Column clientCount = new Column("WLCSSIDLastPolledData",
					"CLIENTCOUNT").summation();
			clientCount.setColumnAlias("CLIENTCOUNT");

			Column advanceMonitoring =new Column("APDetails", "ADVANCEMONITORING");
			sq.addSelectColumn(advanceMonitoring);
			

			sq.addSelectColumn(clientCount);

			sq
			.addJoin(new Join("APDetails", "WLCAPSSIDDetails",
					new String[] { "NAME" }, new String[] { "PARENTOBJ" },
					Join.INNER_JOIN));

			Criteria crit = new Criteria(new Column("WLCAPSSIDDetails",
			"PARENTOBJ"), new Column("WLCSSIDLastPolledData", "AGENT"),
			QueryConstants.EQUAL);
			crit = crit.and(new Criteria(new Column("WLCAPSSIDDetails",
			"INSTANCE"), new Column("WLCSSIDLastPolledData", "INSTANCE"),
			QueryConstants.EQUAL));

			// Left join keeps APs that broadcast the SSID but have no polled data; their NULL
			// client count is shown as "0".
			sq.addJoin(new Join("WLCAPSSIDDetails", "WLCSSIDLastPolledData",
			crit, Join.LEFT_JOIN));

			sq.addJoin(new Join("APDetails", "ManagedObject", new String[] { "NAME" },
					new String[] { "NAME" }, Join.INNER_JOIN));			
			// This criteria is replaced by the setCriteria call below, which adds the SSID name
			// condition.
			sq.setCriteria(new Criteria(new Column("APDetails",
			"REPORTSERVER"), deviceName, QueryConstants.EQUAL));

			Criteria whereCrit = new Criteria(new Column("APDetails",
			"REPORTSERVER"), deviceName, QueryConstants.EQUAL);
			whereCrit = whereCrit.and(new Criteria(new Column(
			"WLCAPSSIDDetails", "SSIDNAME"), ssidName,
			QueryConstants.EQUAL));

			sq.setCriteria(whereCrit);

			List<Column> groupByColumns = new ArrayList<Column>();
			groupByColumns.add(apName);
			groupByColumns.add(apMOName);
			groupByColumns.add(advanceMonitoring);

			GroupByClause groupBy = new GroupByClause(groupByColumns);
			sq.setGroupByClause(groupBy);

			sq.addSortColumn(new SortColumn(totalBytes, false));
			sq.addSortColumn(new SortColumn(clientCount, false));

			conn = relAPI.getConnection();
			ds = relAPI.executeQuery(sq, conn);
			while (ds.next()) {
				Properties rowData = new Properties();
				rowData.setProperty("apName", ds
						.getAsString("APNAME"));
				rowData.setProperty("APMOName", ds
						.getAsString("APMONAME"));
				rowData.setProperty("advanceMonitoringEnabled", ds
						.getAsString("ADVANCEMONITORING"));
				
				String clientCountStr=ds.getAsString("CLIENTCOUNT");
				// A NULL summed client count becomes "0" here, not the "NA" used by
				// getWirelessNetworkDetails.
				clientCountStr=clientCountStr==null?"0":clientCountStr;
				rowData.setProperty("ClientCount",clientCountStr);
				rowData.setProperty("TotalBytes", OpManagerUtil.getInstance().getFormattedIfSpeed(
						ds.getAsLong("TOTALBYTES"))
						+ "Bps");		

				toRetVect.add(rowData);
			}

		} catch (Exception e) {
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
		return toRetVect;
	}
	
	/**
	 * Returns a map whose "ssidList" entry holds the distinct SSID names broadcast by the
	 * controller's APs, with NULL names as "NONE"; the map is empty if the query fails.
	 */
	public Map<Object,Object> getSSIDForWLCDevice(String deviceName) {
		Map<Object,Object> toRet = new HashMap<Object, Object>();
		List<String> ssidList = new ArrayList<String>();
		Connection conn=null;
		DataSet ds=null;
		try {
			RelationalAPI relAPI = RelationalAPI
					.getInstance();
			SelectQuery sq= new SelectQueryImpl(
					new Table("WLCAPSSIDDetails"));
			
			Column c1=new Column("WLCAPSSIDDetails", "SSIDNAME").distinct();
			c1.setColumnAlias("SSIDNAME");
			sq.addSelectColumn(c1);
			
			sq.addJoin(new Join("WLCAPSSIDDetails", "APDetails", new String[] {
					"PARENTOBJ"}, new String[] {
					"NAME" }, Join.INNER_JOIN));
			
			sq.setCriteria(new Criteria(new Column("APDetails",
                    "REPORTSERVER"), deviceName, QueryConstants.EQUAL));
			
			conn = relAPI.getConnection();
			ds = relAPI.executeQuery(sq,conn);
			while(ds.next())
			{
				String ssidName=ds.getAsString("SSIDNAME");
				if(ds.wasNull())
				{
					ssidName="NONE";
				}
				ssidList.add(ssidName);
			}
			toRet.put("ssidList", ssidList);
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally{
			try{
				if(ds!=null)
				{
					ds.close();
				}
				if(conn!=null)
				{
					conn.close();
				}
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
		return toRet;
	}
	
	/**
	 * Collects WLCOBJECT from every template row, one entry per row, so repeated values are kept;
	 * an exception ends the loop and the names gathered so far are returned.
	 */
	public List<String> getWLCModelNames() {
		List<String> wlcModelList=new ArrayList<String>();
		
		try {
			SelectQuery sq=new SelectQueryImpl(new Table("WLCTemplate"));
			sq.addSelectColumn(new Column("WLCTemplate","*"));
			DataObject dObj=DataAccess.get(sq);
			
			Iterator itr=dObj.getRows("WLCTemplate");
			while(itr.hasNext())
			{
				Row row=(Row)itr.next();
				wlcModelList.add(row.get("WLCOBJECT").toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return wlcModelList;
	}

	/**
	 * Same scan as getWLCModelNames but collects the APOBJECT column.
	 */
	public List<String> getAPModelNames() {
		List<String> wlcModelList=new ArrayList<String>();
		
		try {
			SelectQuery sq=new SelectQueryImpl(new Table("WLCTemplate"));
			sq.addSelectColumn(new Column("WLCTemplate","*"));
			DataObject dObj=DataAccess.get(sq);
			
			Iterator itr=dObj.getRows("WLCTemplate");
			while(itr.hasNext())
			{
				Row row=(Row)itr.next();
				wlcModelList.add(row.get("APOBJECT").toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return wlcModelList;
	}

	
	/**
	 * SYSOID of the first template whose WLCOBJECT equals modelName, or null when none matches or
	 * the query fails.
	 */
	public String getSysOIDforWLCModelName(String modelName) {
		String sysOIDName=null;
		try {
			SelectQuery sq=new SelectQueryImpl(new Table("WLCTemplate"));
			sq.addSelectColumn(new Column("WLCTemplate","*"));
			Criteria crit=new Criteria(new Column("WLCTemplate","WLCOBJECT"),modelName,QueryConstants.EQUAL);
			sq.setCriteria(crit);
			DataObject dObj=DataAccess.get(sq);
			
			Iterator itr=dObj.getRows("WLCTemplate");
			if(itr.hasNext()){
				Row row=(Row)itr.next();
				return row.get("SYSOID").toString();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sysOIDName;
		
	}
	
	/**
	 * True only when a template for the model exists and its VENDORNAME is non-empty; a missing
	 * row or any error gives false.
	 */
	public boolean isVendorModel(String modelName) {
		try {
			SelectQuery sq=new SelectQueryImpl(new Table("WLCTemplate"));
			sq.addSelectColumn(new Column("WLCTemplate","*"));
			Criteria crit=new Criteria(new Column("WLCTemplate","WLCOBJECT"),modelName,QueryConstants.EQUAL);
			sq.setCriteria(crit);
			DataObject dObj=DataAccess.get(sq);
			
			Row row=dObj.getRow("WLCTemplate");
			if(row == null){
				return false;
			} else {
				String vendorName = row.get("VENDORNAME").toString();
				if(vendorName != null && !"".equals(vendorName)) {
					return true;
				} else {
					return false;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Writes the controller name and display name of the AP's REPORTSERVER into the caller's map;
	 * with no match the map is left unchanged and with several the last row wins.
	 */
	public void fillWLCDetails(String apName, Map<String,String> deviceSummary) {
		String query="SELECT mo.NAME,mo.DISPLAYNAME FROM ManagedObject mo JOIN APDetails ap ON mo.NAME=ap.REPORTSERVER WHERE ap.NAME=?";
		ResultSet rs=null;
		PreparedStatement stmt=null;
		try{
			NmsUtil.relapi.getConnectionPool();
			stmt=ConnectionPool.getInstance().getRestAPIConnection().prepareStatement(query);
			stmt.setString(1, apName);
			rs=stmt.executeQuery();
			while(rs.next()){
				deviceSummary.put("controllerName", rs.getString(1));
				deviceSummary.put("controllerDisplayName", rs.getString(2));
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		finally{
			try{
				if(rs!=null){
					rs.close();
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			try{
				if(stmt!=null){
					stmt.close();
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Per-SSID usage for one AP, found by PARENTOBJ, optionally making that AP's SSID stats poll
	 * due first via scheduleSSIDStatsPolling with isAP true.
	 */
	public Vector<Properties> getNetworkUsage(String deviceName,boolean schedule)
	{
		Vector<Properties> toRetVect=new Vector<Properties>();
		
		Connection conn = null;
		DataSet ds = null;
		try {
			
			if(schedule)
			{
				// That polling runs on another thread, so the rows read below are the last stored
				// values, not the result of this request.
				scheduleSSIDStatsPolling(deviceName, true);
			}
			
			RelationalAPI relAPI = RelationalAPI.getInstance();
			
			SelectQuery sq = new SelectQueryImpl(new Table("WLCAPSSIDDetails"));
			
			Column totalBytes= (new Column("WLCSSIDLastPolledData", "TOTALBYTES")).summation();
			totalBytes.setColumnAlias("TOTALBYTES");
			sq.addSelectColumn(totalBytes);
			
			Column ssidName= new Column("WLCAPSSIDDetails", "SSIDNAME");
			sq.addSelectColumn(ssidName);
			
			Column clientCount= (new Column("WLCSSIDLastPolledData", "CLIENTCOUNT")).summation();
			clientCount.setColumnAlias("CLIENTCOUNT");
			sq.addSelectColumn(clientCount);
			
			Column lastPolledTime= new Column("WLCSSIDLastPolledData", "TTIME");
			sq.addSelectColumn(lastPolledTime);
			
			
			Criteria crit= new Criteria(new Column("WLCAPSSIDDetails", "PARENTOBJ"), new Column("WLCSSIDLastPolledData", "AGENT"), QueryConstants.EQUAL);
			crit= crit.and(new Criteria(new Column("WLCAPSSIDDetails", "INSTANCE"), new Column("WLCSSIDLastPolledData", "INSTANCE"), QueryConstants.EQUAL));
			sq.addJoin(new Join("WLCAPSSIDDetails", "WLCSSIDLastPolledData", crit, Join.INNER_JOIN));
			
			Criteria whereCrit= new Criteria(new Column("WLCAPSSIDDetails", "PARENTOBJ"), deviceName, QueryConstants.EQUAL);
			sq.setCriteria(whereCrit);
			
			// Grouping also on TTIME means one SSID yields a row per distinct last-polled time.
			List<Column> groupByColumns= new ArrayList<Column>();
			groupByColumns.add(ssidName);
			groupByColumns.add(lastPolledTime);
			
			GroupByClause groupBy= new GroupByClause(groupByColumns);
			sq.setGroupByClause(groupBy);
						
			sq.addSortColumn(new SortColumn(totalBytes, false));
			
			conn = relAPI.getConnection();
			ds = relAPI.executeQuery(sq, conn);
			while(ds.next()){
				Properties rowData= new Properties();
				
				rowData.setProperty("ssidName", ds.getAsString("SSIDNAME"));
				rowData.setProperty("ClientCount", getCountValue(ds.getAsString("CLIENTCOUNT")));
				rowData.setProperty("lastPolledTime", getTimeFormat(ds.getAsLong("TTIME")));
				rowData.setProperty("TotalBytes", OpManagerUtil.getInstance().getFormattedIfSpeed(ds.getAsLong("TOTALBYTES"))+"Bps");
				
				toRetVect.add(rowData);
			}
			
		} 
		catch (Exception e) 
		{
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
		return toRetVect;
	}
	
	/**
	 * Formats epoch milliseconds with the COMMON_TIMEFORMAT system setting when system settings
	 * are loaded, otherwise with the built-in pattern; 0 gives "NA".
	 */
	public String getTimeFormat(long time) throws DataAccessException{
		if(time==0){
			return "NA";
		}
		String format="d MMM yyyy hh:mm:ss a z";
		if(OpManagerServerUtil.systemSettingsProps!=null)
		{
			format=(String)OpManagerServerUtil.systemSettingsProps.get("COMMON_TIMEFORMAT");
		}
		// A new SimpleDateFormat per call, since that class is not thread-safe and this method is
		// reached from concurrent API requests.
		SimpleDateFormat sdf=new SimpleDateFormat(format);
		Date date=new Date(time);
		
		return sdf.format(date);
	}
	
	/**
	 * AGENT names of the controller's active SSID stats polled data whose last poll is older than
	 * MIN_DISCOVERY_TIME_GAP, so recently polled APs are not rescheduled; errors yield the names
	 * found so far.
	 */
	private Vector<String> getAPSSIDStatsPDAgentName(String wlcDevice)
	{
		Vector<String> toRetVect=new Vector<String>();
		ResultSet rs=null;
		PreparedStatement ps=null;
		try{
			String query="SELECT AGENT FROM PolledData WHERE ACTIVE='true' AND REPORTSERVER=? AND NAME='WLCAPSSIDStats' AND LASTTIMEVALUE < ?";
			NmsUtil.relapi.getConnectionPool();
			ps=ConnectionPool.getInstance().getRestAPIConnection().prepareStatement(query);
			
			ps.setString(1, wlcDevice);
			// The cutoff is now minus the gap; only rows with LASTTIMEVALUE strictly before it are
			// returned.
			ps.setLong(2, System.currentTimeMillis()-WLCConstants.MIN_DISCOVERY_TIME_GAP);
			rs=APIDBUtil.getInstance().getResultSet(ps);
			while(rs.next())
			{
				toRetVect.add(rs.getString(1));
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		finally{
			try{
				if(rs!=null){
					rs.close();
				}
			
				if(ps!=null){
					ps.close();
				}
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
		return toRetVect;
	}
	
	/**
	 * True when a controller template exists for the node's SNMP SYSOID and the node has not
	 * already been given the WirelessLANController device type through TopoUserProps.
	 */
	public boolean hasWLCDTAvailable(String moName) {
		ResultSet rs=null;
		PreparedStatement ps=null;
		// The same moName fills both placeholders: the SnmpNode lookup and the exclusion of an
		// already typed node.
		String query="SELECT TEMPLATEFILENAME FROM WLCTemplate WHERE SYSOID IN "
			+ "(SELECT SYSOID FROM SnmpNode WHERE NAME=? AND NAME NOT IN "
			+ "(SELECT NAME FROM TopoUserProps WHERE NAME=? AND PROPNAME='addDeviceType' AND PROPVAL='WirelessLANController'))";
		try {
			NmsUtil.relapi.getConnectionPool();
			ps=ConnectionPool.getInstance().getRestAPIConnection().prepareStatement(query);
			
			ps.setString(1, moName);
			ps.setString(2, moName);
			rs=APIDBUtil.getInstance().getResultSet(ps);
			if(rs.next()){
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally{
			try{
				if(rs!=null){
					rs.close();
				}
			
				if(ps!=null){
					ps.close();
				}
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
		return false;
		
	}
	
	/**
	 * Builds the hardware-info map for one device and stores it, then adds custom fields for that
	 * device; "vendorID" and "moID" must be numeric strings or parsing throws before anything is
	 * written.
	 */
	public void updateHardwareDetails(Properties prop){
		
		String deviceName=prop.getProperty("name");
		String[] deviceNames={deviceName};
		HashMap hardwareInfoMap =new HashMap();
		hardwareInfoMap.put("HW_MANUFACTURER", DevicePackageHandler.getInstance().getVendorName(Long.parseLong(prop.getProperty("vendorID"))));
		hardwareInfoMap.put("HW_MODEL", prop.getProperty("type"));
		// Fields the device properties do not supply are put as explicit nulls.
		hardwareInfoMap.put("HW_ARCHITECTURE", null);
		hardwareInfoMap.put("HW_SERVICETAG", null);
		hardwareInfoMap.put("HW_SERIALNUMBER", prop.getProperty("SERIALNUMBER"));
		hardwareInfoMap.put("HW_UUID", null);
		hardwareInfoMap.put("HW_OS", null);
		hardwareInfoMap.put("HW_OSVERSION", prop.getProperty("SOFTWAREVERSION"));
		Timestamp st=new Timestamp(System.currentTimeMillis());
		hardwareInfoMap.put("LAST_UPDATED_TIME", st);
		hardwareInfoMap.put("MOID", Long.parseLong(prop.getProperty("moID")));
		HardwareSensorUtil.addOrUpdateHardwareInfo(hardwareInfoMap);
		try{
			// Custom-field failures are printed and do not undo the hardware info already stored.
			CustomFieldsUtil.getInstance().addCustomField(deviceNames);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Removes both community keys from the given object and returns that same object, so the
	 * caller's Properties is changed.
	 */
	public static Properties getPropertiesWithoutCoummunity(Properties prop) {
		prop.remove("community");
		prop.remove("writeCommunity");
		return prop;
	}
	/**
	 * Removes in place every name that already has an ApDetails row, e.g. for [a, b, c] with b an
	 * AP the vector becomes [a, c]; an empty vector returns at once, before any SQL with an empty
	 * IN list is built.
	 */
	public void excludeAPDevices(Vector vector) {
		if(vector.isEmpty()) return;
		PreparedStatement ps = null;
		ResultSet rs = null;
			try {
				String inCondition = "";
				// One placeholder per element, e.g. three names build "?,?,?," and the trailing
				// comma is cut to "?,?,?".
				for (int i = 0; i < vector.size(); i++) {
					inCondition += "?,";
				}
				inCondition = inCondition.endsWith(",") ? inCondition.substring(0, inCondition.length() - 1) : inCondition;
				String query = "select NAME from ApDetails where NAME IN (" + inCondition + ")";
				NmsUtil.relapi.getConnectionPool();
				ps = ConnectionPool.getInstance().getRestAPIPreparedStatement(query);
				int index = 1;
				for (int i = 0; i < vector.size(); i++) {
					ps.setString(index++, (String) vector.elementAt(i));
				}
				rs = APIDBUtil.getInstance().getResultSet(ps);
				while (rs.next()) {
					// Vector.remove(Object) drops the first equal element, so a name listed twice
					// keeps one copy.
					vector.remove(rs.getString(1));
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
		 }
	}
 
	/**
	 * True when a template row has WLCOBJECT equal to deviceType; errors give false.
	 */
	public boolean isWLCTemplate(String deviceType) {
		try {
			SelectQueryImpl sqi = new SelectQueryImpl(new Table("WLCTemplate"));
			sqi.addSelectColumn(new Column("WLCTemplate", "*"));

			sqi.setCriteria(new Criteria(new Column("WLCTemplate", "WLCOBJECT"),
					deviceType, QueryConstants.EQUAL));
			DataObject devDO = DataAccess.get(sqi);
			Row devTypeRow=devDO.getRow("WLCTemplate");
			if(devTypeRow==null)
			{
				return false;
			}
			else
			{
				return true;
			}

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Removes in place from deviceList the names that have an APDetails row with the given
	 * ADVANCEMONITORING value, so the list must support remove.
	 */
	public void removeExistingAPs(List<String> deviceList, String advanceMonitoring) {
		try {
			SelectQueryImpl sqi = new SelectQueryImpl(new Table("APDetails"));
			sqi.addSelectColumn(new Column("APDetails", "*"));

			sqi.setCriteria(new Criteria(new Column("APDetails", "NAME"),
					deviceList.toArray(), QueryConstants.IN).and(new Criteria(new Column("APDetails", "ADVANCEMONITORING"),advanceMonitoring, QueryConstants.EQUAL)));
			DataObject devDO = DataAccess.get(sqi);
			Iterator rows=devDO.getRows("APDetails");
			while(rows.hasNext()){
				Row row=(Row)rows.next();
				deviceList.remove((String)row.get("NAME"));
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Names of every object in either the controller or access-point category; errors give the
	 * names read so far.
	 */
	public List<String> getAllWLCDeviceNames(){
		List<String> deviceNames=new ArrayList<String>();
		ResultSet rs = null;
		PreparedStatement ps=null;
		String query="SELECT NAME FROM OpManagerObject WHERE CATEGORY IN ('WirelessLANController','WirelessAccessPoint')";
		try {
			NmsUtil.relapi.getConnectionPool();
			ps=ConnectionPool.getInstance().getRestAPIConnection().prepareStatement(query);
			rs=APIDBUtil.getInstance().getResultSet(ps);
			while(rs.next()){
				deviceNames.add(rs.getString(1));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally{
			OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
		}
		return deviceNames;
	}
	/**
	 * Non-customer users are always allowed; for a customer the device must be the single match of
	 * the business-view filter plus the name condition.
	 */
	public boolean isValidDeviceForUser(String deviceName) {
		Properties userProps = (Properties) APIThreadLocal.get();
    	boolean isCustomer=(Boolean)userProps.get("isCustomer");
    	if(isCustomer){
		    	ResultSet rs = null;
				String query="Select count(OpManagerObject.NAME) from OpManagerObject "+OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("OpManagerObject.NAME", userProps.getProperty("USERNAME"))+" AND OpManagerObject.NAME = ?";
				PreparedStatement ps=null;
				try {
					NmsUtil.relapi.getConnectionPool();
					ps=ConnectionPool.getInstance().getRestAPIConnection().prepareStatement(query);
					ps.setString(1, deviceName);
					rs=APIDBUtil.getInstance().getResultSet(ps);
					while(rs.next()){
						// Only a count of exactly 1 passes; 0 ends the loop and the method returns
						// false.
						if(rs.getInt(1) == 1){
							return true;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				finally{
					OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
				}
				return false;
    	}
		return true;
	}
	/**
	 * True when the name is a ManagedObject in one of the four AP-like categories listed in the
	 * query.
	 */
	public boolean isAPExist(String moName) {
		ResultSet rs=null;
		PreparedStatement ps=null;
		ArrayList psStmtValues = new ArrayList();
		ArrayList psStmtValTypes = new ArrayList();
		String query="select ManagedObject.NAME from ManagedObject inner join OpManagerObject on ManagedObject.NAME=OpManagerObject.NAME AND OpManagerObject.CATEGORY in ('WirelessAccessPoint','MerakiRadio','MerakiVision','MerakiCellularGateway') WHERE ManagedObject.NAME = ?";

		try{
		    psStmtValues.add(moName);
		    psStmtValTypes.add(TopoDBUtil.STRING);
	        rs= TopoDBUtil.getInstance().getResultSet(ps,query, psStmtValues, psStmtValTypes);
			if(rs.next()){
					return true;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally{
			OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
		}
		return false;
	}
	/**
	 * Lists the APs reported by one controller from both AP detail tables, with name, display
	 * name, IP, type and a managed flag.
	 */
	public List<Properties> getDiscoveredAPsInWLC(String deviceName, String isManaged) {

		// A deviceName equal to the localized no-controller label, the name getCategorizedAPsCount
		// gives its pseudo-controller row, lists the APs that have no controller instead.
		if(NmsUtil.GetString("webclient.opmplus.aplicense.nocontroller.name").equals(deviceName)){
			return getCategorizedAPsList(isManaged);
		}

		ResultSet rs = null;
		PreparedStatement ps = null;
		List<Properties> apList = new ArrayList<Properties>();

		// The UNION merges APDetails and the second device-details table under common aliases, so
		// the CONTROLLER placeholder filters both.
		String query="SELECT oo.NAME, mo.DISPLAYNAME, AccessPoints.IP, mo.TYPE, mo.MANAGED, mo.STATE FROM OpManagerObject oo INNER JOIN ManagedObject"
				+ " mo ON mo.NAME=oo.NAME and oo.CATEGORY not in ('MerakiSecurity','MerakiSwitch') INNER JOIN (SELECT NAME as MOName,REPORTSERVER as CONTROLLER,"
				+ " IPADDRESS as IP from APDetails UNION Select DEVICEMONAME as MOName,CONTROLLERMONAME as CONTROLLER, IPADDRESS as IP from MerakiDeviceDetails)"
				+ " AS AccessPoints on oo.NAME=AccessPoints.MOName WHERE AccessPoints.CONTROLLER=?";
		try {

			// With isManaged "true" only MANAGED 'true' rows or MANAGED 'false' rows with STATE 5
			// are kept.
			if(isManaged!=null && "true".equalsIgnoreCase(isManaged)){
				query = query + " AND (mo.MANAGED='true' OR (mo.MANAGED='false' AND STATE=5))";
			}

			NmsUtil.relapi.getConnectionPool();
			ps=ConnectionPool.getInstance().getRestAPIConnection().prepareStatement(query);
			ps.setString(1, deviceName);

			rs=APIDBUtil.getInstance().getResultSet(ps);
			while(rs.next()) {
				Properties props = new Properties();
				props.setProperty("name", rs.getString("NAME"));
				props.setProperty("displayName", rs.getString("DISPLAYNAME"));
				props.setProperty("ipAddress", rs.getString("IP"));
				props.setProperty("type", rs.getString("TYPE"));

				String managed = rs.getString("MANAGED");
				// A MANAGED 'false' row with STATE 5 is reported as managed "true", matching the
				// filter above.
				if("false".equalsIgnoreCase(managed) && rs.getInt("STATE")==5){
					props.setProperty("managed", "true");
				}else{
					props.setProperty("managed", managed);
				}

				apList.add(props);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally {
			OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
		}
		return apList;
	}
	
	/**
	 * Lists AP-category objects that appear in neither AP detail table, using the left join with
	 * an IS NULL test, with the same managed rules as getDiscoveredAPsInWLC.
	 */
	public List<Properties> getCategorizedAPsList(String isManaged) {
		ResultSet rs = null;
		PreparedStatement ps = null;
		List<Properties> apList = new ArrayList<Properties>();
		String query="SELECT mo.NAME, mo.DISPLAYNAME, TopoObject.IPADDRESS, mo.TYPE,mo.MANAGED, mo.STATE from ManagedObject mo INNER JOIN TopoObject on mo.NAME=TopoObject.NAME INNER JOIN OpManagerObject oo ON mo.NAME=oo.NAME left JOIN (SELECT NAME as MOName from APDetails UNION Select DEVICEMONAME as MOName from MerakiDeviceDetails) as AccessPoints on AccessPoints.MOName=oo.NAME WHERE AccessPoints.MOName is NULL AND oo.CATEGORY in ('MerakiRadio','MerakiVision','MerakiCellularGateway','WirelessAccessPoint')";
		try {
			if(isManaged != null && "true".equalsIgnoreCase(isManaged)){
				query = query + " AND (mo.MANAGED='true' OR (mo.MANAGED='false' AND STATE=5))";
			}
			rs = TopoDBUtil.getInstance().getResultSet(ps, query, new ArrayList(), new ArrayList());
			while(rs.next()) {
				Properties props = new Properties();
				props.setProperty("name", rs.getString("NAME"));
				props.setProperty("displayName", rs.getString("DISPLAYNAME"));
				props.setProperty("ipAddress", rs.getString("IPADDRESS"));
				props.setProperty("type", rs.getString("TYPE"));

				String managed = rs.getString("MANAGED");
				if("false".equalsIgnoreCase(managed) && rs.getInt("STATE")==5){
					props.setProperty("managed", "true");
				}else{
					props.setProperty("managed", managed);
				}

				apList.add(props);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally {
			OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
		}
		return apList;
	}

	/**
	 * Lists controllers that have AP rows, each with managed/total AP counts such as "3/10", and
	 * appends the no-controller row unless a device type filter is given.
	 */
	public List<Properties> getWLCDevices(String deviceType, String isAPLicenseView, String isAPExceedView, String customerID, String regionID) {
		ResultSet rs = null;
		PreparedStatement ps = null;
		boolean isDevicetypeFilter = false;
		List<Properties> wlcDetails = new ArrayList<Properties>();
		try {
			StringBuffer query = new StringBuffer();
			// The derived table counts APs per controller from each detail table; a controller
			// with no AP rows is dropped by the inner join.
			query.append("SELECT ManagedObject.NAME, ManagedObject.DISPLAYNAME, TopoObject.IPADDRESS, ManagedObject.TYPE, APCountDetails.MANAGEDAPS, APCountDetails.TOTALAPS from ManagedObject INNER JOIN TopoObject on ManagedObject.NAME=TopoObject.NAME INNER JOIN (SELECT REPORTSERVER as CONTROLLER,COUNT(CASE WHEN mo.MANAGED='true' OR (mo.MANAGED='false' AND STATE=5) THEN 1 END) as MANAGEDAPS, COUNT(APDetails.NAME) as TOTALAPS from APDetails inner join OpManagerObject oo on oo.NAME=APDetails.NAME INNER JOIN ManagedObject mo on mo.NAME=oo.NAME GROUP BY APDetails.REPORTSERVER UNION Select CONTROLLERMONAME as CONTROLLER,COUNT(CASE WHEN mo.MANAGED='true' OR (mo.MANAGED='false' AND STATE=5) THEN 1 END) as MANAGEDAPS, COUNT(DEVICEMONAME) as TOTALAPS from MerakiDeviceDetails inner join OpManagerObject oo on oo.NAME=DEVICEMONAME AND oo.CATEGORY in ('MerakiRadio','MerakiVision','MerakiCellularGateway','WirelessAccessPoint') INNER JOIN ManagedObject mo on mo.NAME=oo.NAME GROUP BY MerakiDeviceDetails.CONTROLLERMONAME) as APCountDetails on APCountDetails.CONTROLLER=ManagedObject.NAME");

			String mspCentral = "";
			// The customer filter applies only when central mode is on and both IDs are given;
			// customer "-1" uses the unfiltered customer clause and region "-1" adds no PROBEID
			// condition.
			if(NmsUtil.isMSPCentral && customerID != null && regionID != null){
				mspCentral = "-1".equals(customerID) ? (CustomerHandler.getInstance().getCustomerFilter("ManagedObject")) : (CustomerHandler.getInstance().getCustomerFilter("ManagedObject",Long.valueOf(customerID).longValue()));
				StringBuffer stringBuffer = new StringBuffer(" and ManagedObject.PROBEID=").append(Long.valueOf(regionID));
				mspCentral = "-1".equals(regionID) ? mspCentral : mspCentral.concat(stringBuffer.toString());
			}
			query.append(mspCentral);

			String whereClause = "";
			// The license view takes precedence: when both flags are "true", only TOTALAPS > 0 is
			// applied.
			if("true".equalsIgnoreCase(isAPLicenseView)){
				whereClause = whereClause + " WHERE APCountDetails.TOTALAPS > 0";
			}else if("true".equalsIgnoreCase(isAPExceedView)){
				whereClause = whereClause + " WHERE APCountDetails.MANAGEDAPS > 0";
			}

			if(deviceType != null && !"".equals(deviceType.trim())) {
				isDevicetypeFilter = true;
				String dbType = PureServerUtils.getDatabaseName();
				// On PostgreSQL ilike gives a case-insensitive match; other databases use like.
				String like = "POSTGRESQL".equals(dbType)?"ilike":"like";
				if("".equals(whereClause.trim())) {
					whereClause = whereClause + " WHERE ManagedObject.TYPE " + like + " ?";
				} else {
					whereClause = whereClause + " AND ManagedObject.TYPE " + like + " ?";
				}
			}

			query.append(whereClause);

			NmsUtil.relapi.getConnectionPool();
			ps=ConnectionPool.getInstance().getRestAPIConnection().prepareStatement(query.toString());

			int i=0;
			if(deviceType != null && !"".equals(deviceType.trim())) {
				i++;
				// The single placeholder gets the type wrapped in % wildcards, so any type
				// containing it matches.
				ps.setString(i, "%" + deviceType + "%");
			}
			rs=APIDBUtil.getInstance().getResultSet(ps);
			while(rs.next()){
				Properties wlcProps = new Properties();
				wlcProps.setProperty("displayName", rs.getString("DISPLAYNAME"));
				wlcProps.setProperty("ipaddress", rs.getString("IPADDRESS"));
				wlcProps.setProperty("type", rs.getString("TYPE"));
				wlcProps.setProperty("managedVsTotalAPs", rs.getString("MANAGEDAPS")+"/"+rs.getString("TOTALAPS"));
				wlcProps.setProperty("name", rs.getString("NAME"));

				wlcDetails.add(wlcProps);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
		}

		// The pseudo-controller row has no type, so it is added only when no type filter was
		// applied.
		if(!isDevicetypeFilter){
			getCategorizedAPsCount(isAPLicenseView, isAPExceedView, wlcDetails);
		}

		return wlcDetails;
	}

	/**
	 * Appends one row, labelled with the no-controller text, counting managed and total APs that
	 * have no controller record, and returns the same list it was given.
	 */
	public List<Properties> getCategorizedAPsCount(String isAPLicenseView,
			String isAPExceedView, List<Properties> wlcDetails) {
		ResultSet rs = null;
		PreparedStatement ps = null;
		try {
			List<Column> groupBy = new ArrayList<Column>();
			List<Column> selectCols = new ArrayList<Column>();
			StringBuffer query = new StringBuffer();
			// The aggregate without GROUP BY gives exactly one row, which the optional WHERE on
			// the counts can filter out, and then nothing is appended.
			query.append("select MANAGEDAPS,TOTALAPS from (SELECT COUNT(CASE WHEN mo.MANAGED='true' OR (mo.MANAGED='false' AND STATE=5) THEN 1 END) as MANAGEDAPS, COUNT(oo.NAME) as TOTALAPS FROM OpManagerObject oo INNER JOIN ManagedObject mo ON mo.NAME=oo.NAME left JOIN (SELECT NAME as MOName from APDetails UNION Select DEVICEMONAME as MOName from MerakiDeviceDetails) as AccessPoints on AccessPoints.MOName=oo.NAME WHERE AccessPoints.MOName is NULL AND oo.CATEGORY in ('MerakiRadio','MerakiVision','MerakiCellularGateway','WirelessAccessPoint')) as APCountDetails");
			String whereClause = "";
			if("true".equalsIgnoreCase(isAPLicenseView)){
				whereClause = whereClause + " WHERE APCountDetails.TOTALAPS > 0";
			}else if("true".equalsIgnoreCase(isAPExceedView)){
				whereClause = whereClause + " WHERE APCountDetails.MANAGEDAPS > 0";
			}
			query.append(whereClause);
			rs = TopoDBUtil.getInstance().getResultSet(ps, query.toString(), new ArrayList(), new ArrayList());
			if(rs.next()){
				Properties wlcProps = new Properties();
				wlcProps.setProperty("displayName", NmsUtil.GetString("webclient.opmplus.aplicense.nocontroller.name"));
				wlcProps.setProperty("ipaddress", "-");
				wlcProps.setProperty("type", "-");
				wlcProps.setProperty("managedVsTotalAPs", rs.getString("MANAGEDAPS")+"/"+rs.getString("TOTALAPS"));
				wlcProps.setProperty("name", NmsUtil.GetString("webclient.opmplus.aplicense.nocontroller.name"));

				wlcDetails.add(wlcProps);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
		}
		return wlcDetails;
	}
	
	/**
	 * To add device to WLC Cache
	 */
	public void addWLCToCache(String ipAddress){
		// Does not check for an existing entry, so repeated calls store duplicates.
		wlcDeviceCache.add(ipAddress);
	}
	
	/**
	 * To check whether device is WLC
	 * @param ipAddress
	 * @return true. if device is WLC else False
	 */
	public boolean isWLCDevice(String ipAddress){
		// A cache hit returns true without a query; a database match found below is not added to
		// the cache.
		boolean isWLCDevice=wlcDeviceCache.contains(ipAddress);
		if(!isWLCDevice)
		{
			try{
				TopoAPI topoAPI=(TopoAPI)NmsUtil.getAPI("TopoAPI");
				// getByName may do a name lookup and converts the input to its textual IP, which
				// is compared with TopoObject.IPADDRESS; a resolution failure is printed and gives
				// false.
				InetAddress inetAddr = InetAddress.getByName(ipAddress);
				ipAddress=inetAddr.getHostAddress();
				SelectQueryImpl sqi=new SelectQueryImpl(new Table("TOPOUSERPROPS"));
				sqi.addSelectColumn(new Column("TOPOUSERPROPS","*"));
				sqi.addSelectColumn(new Column("TOPOUSERPROPS","*"));
				sqi.addJoin(new Join("TOPOUSERPROPS","TopoObject",new String[] {"NAME"}, new String[]{"NAME"}, Join.INNER_JOIN));
				Criteria c1=new Criteria(new Column("TOPOUSERPROPS","PROPNAME"),"addDeviceType",QueryConstants.EQUAL);
				Criteria c2=new Criteria(new Column("TOPOUSERPROPS","PROPVAL"),"WirelessLANController",QueryConstants.EQUAL);
				Criteria c3=new Criteria(new Column("TopoObject","IPADDRESS"),ipAddress,QueryConstants.EQUAL);
				// A match needs the addDeviceType property set to WirelessLANController on a
				// topology object with this IP.
				sqi.setCriteria(c1.and(c2).and(c3));
				
				DataObject devDO=DataAccess.get(sqi);
				if(devDO!=null)
				{
					Row row=devDO.getRow("TOPOUSERPROPS");
					if (row != null) {
						isWLCDevice = true;
					} 
				}
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
		return isWLCDevice;
	}
	

	/**
	 * To remove device from WLC cache
	 * @param ipAddress
	 */
	public void removeWLCFromCache(String ipAddress){
		// Removes only the first matching entry, so an address added twice stays cached once.
		wlcDeviceCache.remove(ipAddress);
	}
	
}
