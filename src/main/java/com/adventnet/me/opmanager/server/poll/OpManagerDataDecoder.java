package com.adventnet.me.opmanager.server.poll;

import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.nms.poll.CollectedInfo;
import com.adventnet.nms.poll.PolledData;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The latest values collected for each poll (by poll ID: instance to value), kept as the polls
 * store them, with the polls of each device; a poll not seen since the start is read from the
 * device's statistics table of today.
 */
public class OpManagerDataDecoder
{
	/**
	 * Both maps are shared across threads. A poll's values stay until its device is removed, and
	 * polls collected without any agent are never listed under a device.
	 */
	private static final Map<Long, Hashtable> latestValues = new ConcurrentHashMap<Long, Hashtable>();
	private static final Map<String, Set<Long>> pollsOfDevice = new ConcurrentHashMap<String, Set<Long>>();

	/**
	 * Cuts to a whole number: 12.7 or " 12.7 " both give 12. Null or text that does not parse
	 * gives null, and the caller then drops that instance.
	 */
	private static Long toLong(Object value)
	{
		if(value instanceof Number) {
			return Long.valueOf(((Number)value).longValue());
		}
		try {
			return value == null ? null : Long.valueOf((long)Double.parseDouble(value.toString().trim()));
		} catch(NumberFormatException e) {
			return null;
		}
	}

	/** Keeps the values of the collection as the latest of their polls. */
	public static void updateCacheWithLatestCollectedValues(CollectedInfo cinfo)
	{
		if(cinfo == null) {
			return;
		}
		for(Enumeration en = cinfo.getKeys().elements(); en.hasMoreElements();) {
			String key = (String)en.nextElement();
			PolledData pd = cinfo.getPolledData(key);
			Hashtable collected = cinfo.getInstanceValuePair(key);
			if(pd == null || collected == null) {
				continue;
			}
			// A new table for each collection replaces the poll's previous one, so instances
			// missing from this collection are forgotten rather than kept.
			Hashtable values = new Hashtable();
			for(Iterator it = collected.entrySet().iterator(); it.hasNext();) {
				Map.Entry e = (Map.Entry)it.next();
				Long value = toLong(e.getValue());
				if(value != null) {
					values.put(e.getKey(), value);
				}
			}
			latestValues.put(Long.valueOf(pd.getId()), values);
			String agent = pd.getAgent() != null ? pd.getAgent() : cinfo.getAgent();
			if(agent != null) {
				// Device names are lower-cased here and on removal, so the case of the name does
				// not matter.
				pollsOfDevice.computeIfAbsent(agent.toLowerCase(), k -> ConcurrentHashMap.newKeySet()).add(Long.valueOf(pd.getId()));
			}
		}
	}

	/** Forgets the values of the device's polls (the device was deleted). */
	public static void removeDeviceDataCollectionCache(String deviceName)
	{
		if(deviceName == null) {
			return;
		}
		Set<Long> polls = pollsOfDevice.remove(deviceName.toLowerCase());
		if(polls != null) {
			for(Long pollID : polls) {
				latestValues.remove(pollID);
			}
		}
	}

	/** The latest value of a single-valued poll; null when none is known. */
	public static Long getLatestDataCollectionCacheForPD(long pollID)
	{
		Hashtable values = getValues(pollID);
		if(values.isEmpty()) {
			return null;
		}
		// The "-1" instance is tried first, then the empty one. Failing both, the value of
		// whichever instance the table yields first is returned.
		Object value = values.get("-1");
		if(value == null) {
			value = values.get("");
		}
		// The cast holds because only Long values are ever stored.
		return (Long)(value != null ? value : values.elements().nextElement());
	}

	/** Instance to the latest value of the poll (a VPN tunnel poll); empty when none is known. */
	public static Hashtable getLastPolledValueForVPN(long pollID)
	{
		return getValues(pollID);
	}

	private static Hashtable getValues(long pollID)
	{
		Hashtable values = latestValues.get(Long.valueOf(pollID));
		if(values == null) {
			values = readLastValues(pollID);
			// An empty read is not cached, so the table is read again on the next call. Values
			// read here are not listed under their device, so removing the device leaves them.
			if(!values.isEmpty()) {
				latestValues.put(Long.valueOf(pollID), values);
			}
		}
		return values;
	}

	/** The last value of each instance of the poll in its device's statistics table of today. */
	private static Hashtable readLastValues(long pollID)
	{
		Hashtable values = new Hashtable();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = ConnectionPool.getInstance().getPreparedStatement("SELECT AGENT FROM PolledData WHERE ID=?");
			ps.setLong(1, pollID);
			rs = ps.executeQuery();
			String agent = rs.next() ? rs.getString(1) : null;
			rs.close();
			ps.close();
			// A poll missing from PolledData has no device table, so nothing more is read.
			if(agent == null) {
				return values;
			}
			String table = ReportUtil.getInstance().getTodayRawTableName(agent);
			// For each instance, takes the rows at its latest TTIME. If two rows share that time,
			// both match and the one read last wins.
			ps = ConnectionPool.getInstance().getPreparedStatement("SELECT ST.INSTANCE, ST.VAL FROM " + table + " ST INNER JOIN (SELECT INSTANCE, MAX(TTIME) AS LASTTIME FROM " + table + " WHERE POLLID=? GROUP BY INSTANCE) L ON L.INSTANCE=ST.INSTANCE AND L.LASTTIME=ST.TTIME WHERE ST.POLLID=?");
			ps.setLong(1, pollID);
			ps.setLong(2, pollID);
			rs = ps.executeQuery();
			while(rs.next()) {
				Long value = toLong(rs.getString(2));
				if(rs.getString(1) != null && value != null) {
					values.put(rs.getString(1), value);
				}
			}
		} catch(Exception e) {
			OpManagerLogger.printLog(4, "OpManagerDataDecoder : no values of today for the poll " + pollID + " : " + e);
		} finally {
			try {
				if(rs != null) {
					rs.close();
				}
				if(ps != null) {
					ps.close();
				}
			} catch(Exception e) {
			}
		}
		return values;
	}
}
