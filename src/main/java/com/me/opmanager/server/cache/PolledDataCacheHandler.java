package com.me.opmanager.server.cache;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.poll.PolledData;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The polled data cache: the state of each polled data (numeric type, failures, last severity)
 * and its last collected values, loaded from the database when first asked for (an on-demand
 * load) and kept until removed.
 */
public class PolledDataCacheHandler {

	private static PolledDataCacheHandler instance = null;

	private final Map<Long, PolledDataCache> cache = new ConcurrentHashMap<Long, PolledDataCache>();
	private final AtomicLong ondemandLoads = new AtomicLong();

	private PolledDataCacheHandler() {
	}

	public static synchronized PolledDataCacheHandler getInstance() {
		if (instance == null) {
			instance = new PolledDataCacheHandler();
		}
		return instance;
	}

	/** How many entries have been loaded from the database on demand. */
	public long getOndemandLoads() {
		return ondemandLoads.get();
	}

	public PolledDataCache getPolledData(long pollID) {
		return getPolledData(pollID, null, null);
	}

	public PolledDataCache getPolledData(Long pollID, String protocol) {
		return pollID == null ? null : getPolledData(pollID.longValue(), protocol, null);
	}

	public PolledDataCache getPolledData(long pollID, String protocol) {
		return getPolledData(pollID, protocol, null);
	}

	public PolledDataCache getPolledData(PolledData polledData) {
		return polledData == null ? null : getPolledData(polledData.getId(), polledData.getProtocol(), null);
	}

	/** The cached state of the polled data; null when there is no such polled data. */
	public PolledDataCache getPolledData(long pollID, String protocol, String groupName) {
		// This is double-checked: the lock is taken only on a miss, and the second get inside it
		// keeps two threads from loading the same id twice.
		PolledDataCache pdc = cache.get(pollID);
		if (pdc == null) {
			// There is one lock for every poll id, so a slow database load also holds up misses
			// for other ids.
			synchronized (this) {
				pdc = cache.get(pollID);
				if (pdc == null) {
					pdc = load(pollID);
					// An unknown id, or a failed load, is not cached, so the next call goes to the
					// database again.
					if (pdc != null) {
						cache.put(pollID, pdc);
						// Only loads that produced an entry are counted.
						ondemandLoads.incrementAndGet();
					}
				}
			}
		}
		return pdc;
	}

	/** Forgets the cached state of the polled data. */
	public void remove(long pollID) {
		cache.remove(pollID);
	}

	private PolledDataCache load(long pollID) {
		String sql = "SELECT NUMERICTYPE, FAILURETHRESHOLD, FAILURECOUNT, PREVIOUSSEVERITY, LASTTIMEVALUE, PROTOCOL, STATSDATATABLENAME FROM PolledData WHERE ID=?";
		try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
			ps.setLong(1, pollID);
			try (ResultSet rs = ps.executeQuery()) {
				if (!rs.next()) {
					return null;
				}
				// The table name is read first so the latest values can be queried on the same
				// connection while this result set is still open.
				String statsTable = rs.getString(7);
				Map<String, Object> lastValues = loadLastValues(con, pollID, statsTable);
				// Columns are read by position, in the order of the SELECT. SQL NULLs read through
				// getInt or getLong come back as 0, and a null PROTOCOL becomes empty text.
				return new PolledDataCache(pollID, rs.getInt(1), rs.getInt(2), rs.getInt(3), rs.getInt(4), 0L, rs.getLong(5), rs.getString(6) == null ? "" : rs.getString(6), lastValues);
			}
		} catch (Exception e) {
			// Any error loads nothing, so the caller gets null, just as for an unknown id.
			OpManagerLogger.CACHE_ERR.fail("PolledDataCache:: unable to load the polled data " + pollID, e);
			return null;
		}
	}

	/** The values of the latest collection in the polled data's table, by instance. */
	private Map<String, Object> loadLastValues(Connection con, long pollID, String statsTable) {
		Map<String, Object> values = new HashMap<String, Object>();
		// The table name is concatenated into the SQL, so only letters, digits and underscores are
		// accepted. Any other name, or no name, gives no values.
		if (statsTable == null || !statsTable.matches("[A-Za-z0-9_]+")) {
			return values;
		}
		// This selects only the rows at the latest TTIME of this poll id: one row per instance.
		// Both placeholders take the same id.
		String sql = "SELECT INSTANCE, VAL FROM " + statsTable + " WHERE POLLID=? AND TTIME=(SELECT MAX(TTIME) FROM " + statsTable + " WHERE POLLID=?)";
		try (PreparedStatement ps = con.prepareStatement(sql)) {
			ps.setLong(1, pollID);
			ps.setLong(2, pollID);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					String instance = rs.getString(1);
					// A row without an instance is stored under "-1", the key that
					// getInstanceValuesMap uses for a single value.
					values.put(instance == null ? "-1" : instance, rs.getObject(2));
				}
			}
		} catch (Exception e) {
			// A missing table or a failed query leaves the entry with no last values instead of
			// failing the whole load.
			OpManagerLogger.CACHE_ERR.log("PolledDataCache:: no collected values of " + pollID + " in " + statsTable, 4);
		}
		return values;
	}
}
