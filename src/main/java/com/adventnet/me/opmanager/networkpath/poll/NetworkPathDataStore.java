/*
 * Creates and tracks day-suffixed tables for network path hop and link details, and writes poll
 * results into them. Unless the server role is 1, construction registers both lookup tables with
 * the cleanup handler and makes sure today's tables exist. Creating tables first closes each
 * lookup table's open MetaTable entry (ENDTIME -1) by stamping the current time. It then registers
 * a new archive table whose name ends in the date suffix and whose FROMTIME is that same time. Hop
 * and link rows go to the table named by the current date, so that table must exist before they
 * are stored; overall packet loss and latency go through CollectedInfo and StoreData instead.
 */
package com.adventnet.me.opmanager.networkpath.poll;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.networkpath.server.NetworkPathDBUtils;
import com.adventnet.me.opmanager.server.dynamictables.DefaultTableListener;
import com.adventnet.me.opmanager.server.dynamictables.TableCleanUpTaskHandler;
import com.adventnet.me.opmanager.server.dynamictables.TableParams;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.poll.CollectedInfo;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.poll.StoreData;
import com.adventnet.nms.util.NmsLogMgr;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class NetworkPathDataStore
{
	// Singleton Class

	private static NetworkPathDataStore dataStore = null;

	/**
	 * SimpleDateFormat pattern appended after an underscore to a lookup table name, giving archive
	 * names of the form NetworkPathHopDetails_<year>_<month>_<day>; the same pattern is used to
	 * build names when storing, so both must stay in step.
	 */
	private String tableSuffix = "yyyy_MM_dd";

	/**
	 * Read once when the singleton is built and written into every MetaTable row this instance
	 * creates.
	 */
	private String buildNumber = OpManagerUtil.getInstance().getBuildNumber();

	/**
	 * Lazily builds the single instance; synchronized so concurrent first calls cannot run
	 * initialize twice.
	 */
	public static synchronized NetworkPathDataStore getInstance()
	{
		if (dataStore == null)
		{
			dataStore = new NetworkPathDataStore();
		}
		return dataStore;
	}

	private NetworkPathDataStore()
	{
		initialize();
	}

	private void initialize()
	{
		try
		{
			// With server role 1 nothing is registered or created, and the same check is repeated
			// in checkAndCreateNewTables and addDataObject.
			if(NmsUtil.getServerRole() == 1)
			{
				return;
			}

			TableParams tableParams = new TableParams("NetworkPathHopDetails");
			tableParams.tableType = 2;

			TableCleanUpTaskHandler.getInstance().addTable(tableParams);

			tableParams = new TableParams("NetworkPathLinkDetails");
			tableParams.tableType = 2;

			TableCleanUpTaskHandler.getInstance().addTable(tableParams);

			createTodaysTableIfNotExist();
		}
		catch(Exception ee)
		{
			// Failures are only printed, so the singleton is still returned even if table setup
			// did not finish.
			ee.printStackTrace();
		}
	}

	public void createTodaysTableIfNotExist()
	{
		// Only the hop table's MetaTable entry is checked; the link table is assumed to exist
		// whenever the hop table does, because both are created together.
		if(!isTodaysTableAvailable()){
			checkAndCreateNewTables(System.currentTimeMillis());
		}
	}

	/**
	 * date only picks the suffix of the new archive names; the FROMTIME stored for them comes from
	 * the swap time.
	 */
	public void checkAndCreateNewTables(long date)
	{
		 if(NmsUtil.getServerRole() == 1)
			{
				return;
			}
		String networkPathAdded = NetworkPathDBUtils.getInstance().getNetworkPathSettings("NETWORKPATH_ADDED");
		// parseBoolean yields true only for "true" in any letter case, so a missing or other
		// setting creates no tables.
		boolean isNetworkPathAdded = Boolean.parseBoolean(networkPathAdded);
		if(isNetworkPathAdded)
		{
			try
			{
				// Both swaps run before either register call, because register only creates a
				// table when no MetaTable entry with ENDTIME -1 remains for that lookup table;
				// without the swap the old entry would still be open and no new table would be
				// made.
				long hopDetailsTime = swapTables("NetworkPathHopDetails");
				long linkDetailsTime = swapTables("NetworkPathLinkDetails");
				registerTable("NetworkPathHopDetails",date,hopDetailsTime);
				registerTable("NetworkPathLinkDetails",date,linkDetailsTime);
			}
			catch(Exception ee)
			{
				ee.printStackTrace();
			}
		}
	}
	/**
	 * Closes the open MetaTable entry for the lookup table by setting its ENDTIME to now, and
	 * returns that time whether or not an open entry was found; if several match, only the first
	 * row returned is updated.
	 */
	private long swapTables(String lookUpTableName) throws Exception{
		DataObject dObj = null;
		Row colRow = null;
		SelectQueryImpl selQuery = new SelectQueryImpl(new Table("MetaTable"));
		selQuery.addSelectColumn(new Column("MetaTable","*"));
		Criteria baseCrit = new Criteria(new Column("MetaTable","LOOKUPTABLENAME"),lookUpTableName,QueryConstants.EQUAL);
		selQuery.setCriteria(baseCrit.and(new Criteria(new Column("MetaTable","ENDTIME"),new Long(-1),QueryConstants.EQUAL)));
		try
		{
			dObj = DataAccess.get(selQuery);
			colRow = dObj.getRow("MetaTable");
		}
		catch(Exception e)
		{
			e.printStackTrace();
			// Rethrown so checkAndCreateNewTables stops before registering any new table.
			throw e;
		}

		// Set endTime of latest table from Meta Table
		Long curTime = new Long (Calendar.getInstance().getTimeInMillis());

		if(colRow != null)
		{
			colRow.set("ENDTIME",curTime);
			try
			{
				dObj.updateRow(colRow);
				DataAccess.update(dObj);
			}
			catch(Exception e)
			{
				e.printStackTrace();
				throw e;
			}
		}
		// Returned time becomes the FROMTIME of the next table, so the closed and new entries meet
		// with no gap.
		return curTime;
	}
	/**
	 * Looks for a MetaTable entry whose archive name is today's hop table; any lookup error counts
	 * as absent, which makes the caller try to create the tables.
	 */
	private boolean isTodaysTableAvailable()
	{	
		try{
			String tableName = "NetworkPathHopDetails" +"_"+ new SimpleDateFormat(tableSuffix).format(new Date());
			try
			{
				DataObject metaDO = DataAccess.get("MetaTable", new Criteria(new Column("MetaTable","ARCHIVETABLENAME"), tableName, QueryConstants.EQUAL));
				if(metaDO.isEmpty())
				{
					return false;
				}
				else
				{
					return true;
				}
			}
			catch(DataAccessException dae)
			{
				dae.printStackTrace();
				return false;
			}
		}
		catch(Exception e)
		{
			return false;
		}
	}

	private void registerTable(String lookUpTableName, long date,long time)
	{
		TableParams tableParams = new TableParams(lookUpTableName);
		tableParams.tableType = 2;
		tableParams.tableSuffix = tableSuffix;
		tableParams.upperBound = 1000000;
		register(tableParams,date,time);
	}

	private void register(TableParams tableParams, long date,long time)
	{
		// When the isDataPrePopulationStart system property is "true", registration is skipped
		// entirely, including the cleanup handler.
		if ("true".equals(System.getProperty("isDataPrePopulationStart")) ) {
			return;
		}

		if(tableParams.listener == null) {
			tableParams.listener = new DefaultTableListener();
		}

		try 
		{
			Criteria cr1 = new Criteria(new Column("MetaTable","LOOKUPTABLENAME"),tableParams.lookupTable,QueryConstants.EQUAL);
			Criteria cr2 = new Criteria(new Column("MetaTable","ENDTIME"),new Long(-1),QueryConstants.EQUAL);
			DataObject metaDO = DataAccess.get("MetaTable",cr1.and(cr2));
			NmsLogMgr.CONFIG.log("Inside NetworkPathDataStore - Metadata in initialize::"+metaDO, 4);
			// A table is made only when no open entry exists; if one is still open, the params
			// reach the cleanup handler without currentTable being set.
			if(metaDO.isEmpty()) 
			{
				// The suffix comes from the date argument, not from the current clock.
				String suffix = new SimpleDateFormat(tableParams.tableSuffix).format(new Date(date));
				String archiveTable = tableParams.lookupTable + "_" + suffix;
				tableParams.listener.createTable(tableParams, suffix);
				tableParams.currentTable = archiveTable;
				try
				{
					Row metaRow = new Row("MetaTable");
					metaRow.set("LOOKUPTABLENAME",tableParams.lookupTable);
					metaRow.set("ARCHIVETABLENAME",archiveTable);
					metaRow.set("FROMTIME",Long.valueOf(time));
					metaRow.set("ENDTIME",new Long(-1));
					metaRow.set("BUILDNUMBER",buildNumber);
					metaRow.set("PROBEID",Long.valueOf(NmsUtil.getBatch_StartID()));
					metaDO.addRow(metaRow);
					DataAccess.update(metaDO);
				}
				catch(DataAccessException dae)
				{
					dae.printStackTrace();
				}
			}
		}
		catch (DataAccessException dae) {
			dae.printStackTrace();
		}
		// Runs even when the lookup or the insert failed, so the table is still handed to the
		// cleanup handler.
		TableCleanUpTaskHandler.getInstance().addTable(tableParams);
	}

	void storeHopDetails(long collectedTime, PolledData pd, List<TraceTCPHopDetails> hopDetailsList)
	{
		try
		{
			// The name comes from the current clock rather than collectedTime, so data collected
			// before midnight but stored after it lands in the next day's table.
			String tableName = "NetworkPathHopDetails" + "_" + new SimpleDateFormat(tableSuffix).format(new Date());
			OpManagerLogger.printLog(4, "NetworkPathDataStore.storeHopDetails: Today's table name : " + tableName + ", for collectedTime: " + collectedTime);
			DataObject hopDetailsDO = new WritableDataObject();
			for(TraceTCPHopDetails hopDetails : hopDetailsList)
			{
				// A failing row is skipped on its own; the other hops are still collected and
				// stored.
				try
				{
					Row row = new Row(tableName);
					row.set("POLLID", Long.valueOf(pd.getId()));
					row.set("TTIME", Long.valueOf(collectedTime));
					row.set("REQUESTID", Integer.valueOf(hopDetails.getRequestID()));
					row.set("HOPNUMBER", Integer.valueOf(hopDetails.getHopNumber()));
					row.set("HOPIP", hopDetails.getIPAddress());
					row.set("MINRTT", hopDetails.getMinRTTValue());
					row.set("MAXRTT", hopDetails.getMaxRTTValue());
					row.set("AVGRTT", hopDetails.getAvgRTTValue());
					row.set("RAWRTT", hopDetails.getRawRTTValues());
					row.set("PACKETLOSS", Double.valueOf(hopDetails.getPacketLossPercentage()));
					hopDetailsDO.addRow(row);
				}
				catch(DataAccessException e)
				{
					e.printStackTrace();
				}
			}

			// An empty list leads to no insert at all.
			if(!hopDetailsList.isEmpty())
			{
				addDataObject(hopDetailsDO);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	void storeLinkDetails(long collectedTime, PolledData pd, Map<String, TraceTCPLinkDetails> linkDetailsLst) 
	{
		try
		{
			String tableName = "NetworkPathLinkDetails" + "_" + new SimpleDateFormat(tableSuffix).format(new Date());
			OpManagerLogger.printLog(4, "NetworkPathDataStore.storeLinkDetails: Today's table name : " + tableName + ", for collectedTime: " + collectedTime);
			DataObject linkDetailsDO = new WritableDataObject();
			// Keys are used only to look up values; each map entry becomes one row.
			for(String linkID : linkDetailsLst.keySet())
			{
				try
				{
					TraceTCPLinkDetails linkDetails = linkDetailsLst.get(linkID);
					Row row = new Row(tableName);
					row.set("POLLID", Long.valueOf(pd.getId()));
					row.set("TTIME", Long.valueOf(collectedTime));
					row.set("SOURCE", linkDetails.getSourceIP());
					row.set("DESTINATION", linkDetails.getDestinationIP());
					row.set("LIKELYPATHCOUNT", Long.valueOf(linkDetails.getLikelyPathCount()));
					row.set("TIMEOUTHOPCOUNT", Long.valueOf(linkDetails.getTimeOutHopCount()));
					row.set("DESTINATIONASN", null);
					row.set("MINRTT", linkDetails.getMinRTTValue());
					row.set("MAXRTT", linkDetails.getMaxRTTValue());
					row.set("AVGRTT", linkDetails.getAvgRTTValue());
					row.set("PACKETLOSS", Double.valueOf(linkDetails.getPacketLossPercentage()));
					linkDetailsDO.addRow(row);
				}catch(DataAccessException e)
				{
					e.printStackTrace();
				}
			}

			if(!linkDetailsLst.isEmpty())
			{
				addDataObject(linkDetailsDO);
			}
		}catch(Exception e){e.printStackTrace();}
	}

	void storePacketLossAndLatency(long collectedTime, PolledData polledData, TraceTCPCMDOutput traceTCPCMDOutput) 
	{
		// An unreachable destination stores nothing, not even zero values for loss or latency.
		if(!traceTCPCMDOutput.isDestinationReachable())
		{
			OpManagerLogger.printLog(4, "NetworkPathDataStore.storePacketLossAndLatency: Destination unreachable. Noting to store, Collected Time: "
					+ collectedTime);
			return;
		}
		CollectedInfo cinfo = new CollectedInfo();
		cinfo.setTime(collectedTime);
		cinfo.setStoreTime(System.currentTimeMillis());
		cinfo.addPolledData(polledData);
		Double overAllPacketLoss = traceTCPCMDOutput.getOverlAllPacketLossPercent();
		// Each metric is set only when non-null, so StoreData may receive an info object with the
		// polled data but no values.
		if(overAllPacketLoss != null)
		{
			OpManagerLogger.printLog(4, "NetworkPathDataStore.storePacketLossAndLatency: Overall PacketLoss: " + overAllPacketLoss + ", for PollKey: "
					+ polledData.getKey() + ", Collected Time: " + collectedTime);
			cinfo.setValue(polledData, overAllPacketLoss.doubleValue(), "NETWORK_PATH_PACKETLOSS");
		}
		Double overAllAvgLatency = traceTCPCMDOutput.getOverAllAvgLatency();
		if(overAllAvgLatency != null)
		{
			OpManagerLogger.printLog(4, "NetworkPathDataStore.storePacketLossAndLatency: Overall Latency: " + overAllAvgLatency + ", for PollKey: "
					+ polledData.getKey() + ", Collected Time: " + collectedTime);
			cinfo.setValue(polledData, overAllAvgLatency.doubleValue(), "NETWORK_PATH_LATENCY");
		}
		new StoreData(cinfo);
	}

	/**
	 * Inserts a clone of the given object in one add call; skipped for server role 1, and any
	 * failure is printed and dropped.
	 */
	private void addDataObject(DataObject dObj)
	{
		try
		{
			if(NmsUtil.getServerRole() != 1)
			{
				DataAccess.add((DataObject)dObj.clone());
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
}
