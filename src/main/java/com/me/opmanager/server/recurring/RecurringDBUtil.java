package com.me.opmanager.server.recurring;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The recurring and delayed notifications of notification profiles. A profile's association with a
 * device (ProfileAssociation) may repeat its notifications (NotificationRecurring: ASSOCIATIONID,
 * PROFILEID, TRIGGERTYPE Recurring or Delay, TRIGGERINTERVAL and DELAYINTERVAL in ms,
 * TRIGGERCOUNT the times to repeat, 0 for no limit, ACK only for unacknowledged alarms, the
 * SEVERITIES and STATUSPOLL it applies to, TIMEWINDOW whether it follows the association's time
 * window). Each alarm being repeated is a trigger (NotificationRunnable: TRIGGERID, ASSOCIATIONID,
 * ENTITY, NEXTTRIGGERTIME, STATUS, TRIGGERCOUNT), kept in memory as well.
 */
public class RecurringDBUtil {

	/**
	 * Only triggers whose association has a NotificationRecurring row are read. Column 6 is the
	 * trigger's count so far and column 14 is the setting's limit.
	 */
	private static final String TRIGGERS = "SELECT nr.TRIGGERID, nr.ASSOCIATIONID, nr.ENTITY, nr.NEXTTRIGGERTIME, nr.STATUS, nr.TRIGGERCOUNT, rc.TRIGGERTYPE,"
			+ " rc.PROFILEID, rc.TRIGGERINTERVAL, rc.DELAYINTERVAL, rc.ACK, rc.SEVERITIES, rc.STATUSPOLL, rc.TRIGGERCOUNT"
			+ " FROM NotificationRunnable nr INNER JOIN NotificationRecurring rc ON rc.ASSOCIATIONID=nr.ASSOCIATIONID";

	private static RecurringDBUtil instance = null;

	/**
	 * Both maps are keyed by TRIGGERID and are cleared, filled and emptied together. maxCounts
	 * holds the association's TRIGGERCOUNT, where 0 means no limit.
	 */
	private final Map<Long, RecurringObject> runnable = new ConcurrentHashMap<Long, RecurringObject>();
	private final Map<Long, Integer> maxCounts = new ConcurrentHashMap<Long, Integer>();
	/**
	 * This is set even when the read failed, so a failing database is not read again on every
	 * call; only an explicit refresh retries.
	 */
	private volatile boolean loaded = false;

	private RecurringDBUtil() {
	}

	public static synchronized RecurringDBUtil getInstance() {
		if (instance == null) {
			instance = new RecurringDBUtil();
		}
		return instance;
	}

	private static Connection connection() throws Exception {
		return RelationalAPI.getInstance().getConnection();
	}

	/**
	 * Returns the rows changed, or -1 when the statement fails. Errors are logged, not thrown, so
	 * callers go on to change the cache either way.
	 */
	private static int execute(String sql, Object... params) {
		try (Connection con = connection(); PreparedStatement ps = con.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				ps.setObject(i + 1, params[i]);
			}
			return ps.executeUpdate();
		} catch (Exception e) {
			OpManagerLogger.printErr(1, "RecurringDBUtil : unable to run " + sql, e);
			return -1;
		}
	}

	/** Reads the triggers from the database again. */
	public synchronized void refreshRunnableCache() {
		// If the read fails, the cache stays empty or partly filled until the next refresh.
		runnable.clear();
		maxCounts.clear();
		try (Connection con = connection(); PreparedStatement ps = con.prepareStatement(TRIGGERS); ResultSet rs = ps.executeQuery()) {
			while (rs.next()) {
				String severities = rs.getString(12);
				// An empty or blank SEVERITIES value gives an empty list. The copy into an
				// ArrayList makes the list resizable, which Arrays.asList is not.
				List<String> severityList = severities == null || severities.trim().isEmpty() ? new ArrayList<String>()
						: new ArrayList<String>(Arrays.asList(severities.split(",")));
				RecurringObject ro = new RecurringObject(rs.getLong(1), rs.getLong(2), rs.getString(3), rs.getLong(4), rs.getBoolean(5),
						rs.getInt(6), rs.getString(7), rs.getLong(8), rs.getLong(9), rs.getLong(10), rs.getBoolean(11), severityList,
						rs.getString(13) == null ? "no" : rs.getString(13));
				runnable.put(ro.getTriggerId(), ro);
				maxCounts.put(ro.getTriggerId(), rs.getInt(14));
			}
		} catch (Exception e) {
			OpManagerLogger.printErr(1, "RecurringDBUtil : unable to read the recurring triggers", e);
		}
		loaded = true;
	}

	private void ensureLoaded() {
		if (!loaded) {
			refreshRunnableCache();
		}
	}

	/** The active triggers due at the given time. */
	public List<RecurringObject> getQueueList(long time) {
		ensureLoaded();
		List<RecurringObject> due = new ArrayList<RecurringObject>();
		for (RecurringObject ro : runnable.values()) {
			// A paused trigger (STATUS false) is never due, however late it is.
			if (ro.getStatus() && ro.getNextTriggerTime() <= time) {
				due.add(ro);
			}
		}
		return due;
	}

	/**
	 * Records a run of the trigger and when it runs next; a trigger that has now run as often as
	 * its notification repeats is removed.
	 */
	public void updateNextTriggerTime(long triggerId, long nextTriggerTime, int triggerCount) {
		ensureLoaded();
		// The count includes this run. With a limit of 3, calls with 0 and 1 store 1 and 2, and
		// the call with 2 removes the trigger. A limit of 0, or no entry, never removes.
		int count = triggerCount + 1;
		Integer max = maxCounts.get(triggerId);
		if (max != null && max > 0 && count >= max) {
			removeFromRunnable(triggerId);
			return;
		}
		// The row is written before the cache, so a trigger missing from the cache still has its
		// row updated.
		execute("UPDATE NotificationRunnable SET NEXTTRIGGERTIME=?, TRIGGERCOUNT=? WHERE TRIGGERID=?", nextTriggerTime, count, triggerId);
		RecurringObject ro = runnable.get(triggerId);
		if (ro != null) {
			ro.setNextTriggerTime(nextTriggerTime);
			ro.setTriggerCount(count);
		}
	}

	/** Removes the trigger. */
	public void removeFromRunnable(long triggerId) {
		execute("DELETE FROM NotificationRunnable WHERE TRIGGERID=?", triggerId);
		runnable.remove(triggerId);
		maxCounts.remove(triggerId);
	}

	/** Removes the triggers of the alarm (its entity), once it is cleared or deleted. */
	public void removeFromRunnable(String entity) {
		if (entity == null) {
			return;
		}
		// Entities are matched exactly and with case. Removing through the values iterator is
		// supported by ConcurrentHashMap.
		execute("DELETE FROM NotificationRunnable WHERE ENTITY=?", entity);
		for (Iterator<RecurringObject> it = runnable.values().iterator(); it.hasNext();) {
			RecurringObject ro = it.next();
			if (entity.equals(ro.getEntity())) {
				maxCounts.remove(ro.getTriggerId());
				it.remove();
			}
		}
	}

	/** Pauses (unmanaged) or resumes the triggers of the alarms raised on the device. */
	public void updateStatus(boolean managed, String deviceName) {
		// The rows are chosen in SQL through the Alert table, so the whole cache is read again
		// rather than patched.
		execute("UPDATE NotificationRunnable SET STATUS=? WHERE ENTITY IN (SELECT ENTITY FROM Alert WHERE SOURCE=?)", managed, deviceName);
		refreshRunnableCache();
	}

	/** Removes the recurring settings and triggers of the associations (ProfileAssociation rows). */
	public void deleteCacheBulk(DataObject associations) {
		try {
			// A failing execute is only logged and the loop goes on. An exception from getRows
			// stops the loop, but the cache is still refreshed.
			for (Iterator<Row> it = associations.getRows("ProfileAssociation"); it.hasNext();) {
				Object id = it.next().get("ID");
				execute("DELETE FROM NotificationRunnable WHERE ASSOCIATIONID=?", id);
				execute("DELETE FROM NotificationRecurring WHERE ASSOCIATIONID=?", id);
			}
		} catch (Exception e) {
			OpManagerLogger.printErr(1, "RecurringDBUtil : unable to remove the recurring settings of the associations", e);
		}
		refreshRunnableCache();
	}

	/**
	 * The recurring settings of the profile's association (triggerType, triggerInterval,
	 * delayInterval, triggerCount, acknowledge); null when it has none.
	 */
	public Properties getRecurringDetails(long profileId, Long associationId, String agent) {
		// Both ids must match. A null associationId fails when it is unboxed for setLong; that is
		// caught, logged and returns null.
		String sql = "SELECT TRIGGERTYPE, TRIGGERINTERVAL, DELAYINTERVAL, TRIGGERCOUNT, ACK FROM NotificationRecurring WHERE PROFILEID=? AND ASSOCIATIONID=?";
		try (Connection con = connection(); PreparedStatement ps = con.prepareStatement(sql)) {
			ps.setLong(1, profileId);
			ps.setLong(2, associationId);
			try (ResultSet rs = ps.executeQuery()) {
				if (!rs.next()) {
					return null;
				}
				Properties props = new Properties();
				// A null TRIGGERTYPE reads as Recurring, the same default the insert uses. Null
				// numbers read as 0 and a null ACK as false.
				props.setProperty("triggerType", rs.getString(1) == null ? "Recurring" : rs.getString(1));
				props.setProperty("triggerInterval", String.valueOf(rs.getLong(2)));
				props.setProperty("delayInterval", String.valueOf(rs.getLong(3)));
				props.setProperty("triggerCount", String.valueOf(rs.getInt(4)));
				props.setProperty("acknowledge", String.valueOf(rs.getBoolean(5)));
				if (agent != null) {
					props.setProperty("agent", agent);
				}
				return props;
			}
		} catch (Exception e) {
			OpManagerLogger.printErr(1, "RecurringDBUtil : unable to read the recurring settings of " + associationId, e);
			return null;
		}
	}

	private static long longValue(Properties props, String key) {
		Object value = props.get(key);
		// A missing key gives 0. A value that is not a number throws NumberFormatException, which
		// callers here do not catch.
		return value == null ? 0L : Long.parseLong(value.toString().trim());
	}

	/**
	 * Gives an association (profileId, associationId) the recurring settings in the properties,
	 * replacing those it had when isUpdate.
	 */
	public void associateRecurringNotification(Properties props, boolean isUpdate) {
		long associationId = longValue(props, "associationId");
		// Without isUpdate, an existing row is left in place and the insert runs as well.
		if (isUpdate) {
			execute("DELETE FROM NotificationRecurring WHERE ASSOCIATIONID=?", associationId);
		}
		// SEVERITIES, STATUSPOLL and TIMEWINDOW are not set here, and the cache is not refreshed.
		execute("INSERT INTO NotificationRecurring (ASSOCIATIONID, PROFILEID, TRIGGERTYPE, TRIGGERINTERVAL, DELAYINTERVAL, TRIGGERCOUNT, ACK) VALUES (?, ?, ?, ?, ?, ?, ?)",
				associationId, longValue(props, "profileId"), String.valueOf(props.getOrDefault("triggerType", "Recurring")),
				longValue(props, "triggerInterval"), longValue(props, "delayInterval"), (int) longValue(props, "triggerCount"),
				Boolean.parseBoolean(String.valueOf(props.getOrDefault("acknowledge", "false"))));
	}

	/** Sets the severities and the status poll setting the association's notifications repeat for. */
	public void updateSeverityListAndStatusPoll(long associationId, List<String> severities, String statusPoll) {
		execute("UPDATE NotificationRecurring SET SEVERITIES=?, STATUSPOLL=? WHERE ASSOCIATIONID=?",
				severities == null ? "" : String.join(",", severities), statusPoll, associationId);
		refreshRunnableCache();
	}

	/** Sets whether the association's repeated notifications follow its time window. */
	public void updateTimeWindow(long associationId, boolean timeWindowEnabled) {
		// No refresh is needed because TIMEWINDOW is not held in the cache.
		execute("UPDATE NotificationRecurring SET TIMEWINDOW=? WHERE ASSOCIATIONID=?", timeWindowEnabled, associationId);
	}

	/**
	 * An association of the profile other than the given one, with its time window, criteria and
	 * severities (ProfileAssociation, NotificationTimeWindow, ProfileCriteria,
	 * NotificationSeverity), to copy to the new association.
	 */
	public DataObject getTWAndGetRecurringDO(Long profileId, long associationId) throws Exception {
		SelectQuery sq = new SelectQueryImpl(new Table("ProfileAssociation"));
		sq.addJoin(new Join("ProfileAssociation", "NotificationTimeWindow", new String[] {"ID"}, new String[] {"ID"}, Join.LEFT_JOIN));
		// The inner join leaves out associations without criteria. The left joins keep
		// associations that have no time window or severities.
		sq.addJoin(new Join("ProfileAssociation", "ProfileCriteria", new String[] {"CRITERIAID"}, new String[] {"CRITERIAID"}, Join.INNER_JOIN));
		sq.addJoin(new Join("ProfileCriteria", "NotificationSeverity", new String[] {"CRITERIAID"}, new String[] {"CRITERIAID"}, Join.LEFT_JOIN));
		sq.addSelectColumn(new Column(null, "*"));
		sq.setCriteria(new Criteria(new Column("ProfileAssociation", "PROFILEID"), profileId, QueryConstants.EQUAL)
				.and(new Criteria(new Column("ProfileAssociation", "ID"), associationId, QueryConstants.NOT_EQUAL)));
		return DataAccess.get(sq);
	}
}
