/*
 * Keeps one pending poll per file or folder monitor, keyed by monitor ID, on a two-thread daemon
 * scheduler. Each scheduling records the runnable and its due time in two shared maps. A task
 * checks both maps when it fires and runs only if neither has changed, so rescheduling or deleting
 * a monitor voids its earlier task. Monitors are scheduled from FileMonitorDBUtil's lists on first
 * use, from added or changed rows of a DataObject, and when their device is named as reachable.
 * Folder monitors carry the size and age filters read from the common threshold tables, and each
 * poll's values are stored as rows of POLLID, time, instance and a whole-number value.
 */
package com.adventnet.me.opmanager.server.filefolder;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Schedules the file and folder monitors: each poll runs in its runnable, which asks for the next
 * one through updateInRunnable. Their values go to the day's statistics table under the
 * monitor's ID.
 */
public class FileMonitorPollOperation implements FileMonitorConstants
{
	/**
	 * Created only by getInstance, which holds the class lock while doing so.
	 */
	private static FileMonitorPollOperation pollOperation = null;

	/**
	 * Daemon threads, so pending polls never keep the JVM alive; with two threads, one long poll
	 * or the initial load still leaves the other thread free.
	 */
	private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(2, r -> {
		Thread t = new Thread(r, "FileFolderMonitor");
		t.setDaemon(true);
		return t;
	});
	/** The runnable of each monitor, by its ID. */
	private final Map<Long, Runnable> runnables = new ConcurrentHashMap<Long, Runnable>();
	/**
	 * Due time in milliseconds of the latest scheduling of each monitor. A fired task whose own
	 * time differs from this value is outdated.
	 */
	private final Map<Long, Long> nextPollTimes = new ConcurrentHashMap<Long, Long>();

	private FileMonitorPollOperation()
	{
	}

	/** Made once, with every configured monitor scheduled to poll now. */
	public static synchronized FileMonitorPollOperation getInstance()
	{
		if(pollOperation == null) {
			pollOperation = new FileMonitorPollOperation();
			// scheduleAll only submits the load to the scheduler, so getInstance returns before
			// any monitor has been read from the database.
			pollOperation.scheduleAll();
		}
		return pollOperation;
	}

	private void scheduleAll()
	{
		scheduler.execute(() -> {
			try {
				// Every monitor starts with a poll due now, so the first polls run as soon as a
				// scheduler thread is free.
				for(Object o : FileMonitorDBUtil.getInstance().getFileMonitorObject()) {
					schedule(((FileMonitorObject)o).getFileMonitorID(), new FileMonitorRunnable((FileMonitorObject)o), System.currentTimeMillis());
				}
				for(Object o : FileMonitorDBUtil.getInstance().getFolderMonitorObjects()) {
					schedule(((FolderMonitorObject)o).getFolderMonitorID(), new FolderMonitorRunnable((FolderMonitorObject)o), System.currentTimeMillis());
				}
			} catch(Exception e) {
				// A failure here stops the remaining monitors from being scheduled; monitors
				// scheduled before it stay scheduled.
				OpManagerLogger.printErr(1, "FileMonitorPollOperation : cannot schedule the file and folder monitors", e);
			}
		});
	}

	private void schedule(long monitorId, Runnable runnable, long time)
	{
		// Both maps are written before the task is queued, so a task with zero delay still finds
		// itself current.
		runnables.put(Long.valueOf(monitorId), runnable);
		nextPollTimes.put(Long.valueOf(monitorId), Long.valueOf(time));
		// Example: monitor 7 scheduled for 1000 and then for 2000 holds 2000 in nextPollTimes. The
		// task queued for 1000 fires, sees 2000 and skips, and only the 2000 task polls. A time
		// already past gives a delay of zero, not a negative one.
		scheduler.schedule(() -> {
			Runnable current = runnables.get(Long.valueOf(monitorId));
			Long due = nextPollTimes.get(Long.valueOf(monitorId));
			// A monitor deleted or rescheduled meanwhile is not polled by this run.
			if(current == runnable && due != null && due.longValue() == time) {
				// Each task runs once, so a monitor keeps polling only while its runs go on asking
				// for the next poll.
				runnable.run();
			}
		}, Math.max(0, time - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
	}

	/** Schedules the next poll of the monitor at the time (milliseconds). */
	public void updateInRunnable(long monitorId, long nextPollTime)
	{
		// Reusing the stored runnable lets the new task pass the identity check. A deleted monitor
		// has no runnable and is not rescheduled.
		Runnable runnable = runnables.get(Long.valueOf(monitorId));
		if(runnable != null) {
			schedule(monitorId, runnable, nextPollTime);
		}
	}

	/** Polls the deleted monitors no more. */
	public void deleteFromRunnable(Object... monitorIds)
	{
		for(Object monitorId : monitorIds) {
			// With its entries gone, any queued task of the monitor finds no runnable and skips.
			// The IDs must be Long to match the map keys.
			runnables.remove(monitorId);
			nextPollTimes.remove(monitorId);
		}
	}

	/** Polls again now the file and folder monitors of the device (it became reachable). */
	public void updateFileFolderMonitorTimeVal(String deviceName)
	{
		try {
			List files = FileMonitorDBUtil.getInstance().getFileMonitorObject();
			for(Object o : files) {
				FileMonitorObject fmObj = (FileMonitorObject)o;
				if(fmObj.getOpmanagerObject() != null && deviceName.equals(fmObj.getOpmanagerObject().getName())) {
					// A new runnable replaces the stored one, so a poll already queued for this
					// monitor fails the identity check. Monitors without a device are skipped.
					schedule(fmObj.getFileMonitorID(), new FileMonitorRunnable(fmObj), System.currentTimeMillis());
				}
			}
			for(Object o : FileMonitorDBUtil.getInstance().getFolderMonitorObjects()) {
				FolderMonitorObject dmObj = (FolderMonitorObject)o;
				if(dmObj.getOpmanagerObject() != null && deviceName.equals(dmObj.getOpmanagerObject().getName())) {
					schedule(dmObj.getFolderMonitorID(), new FolderMonitorRunnable(dmObj), System.currentTimeMillis());
				}
			}
		} catch(Exception e) {
			OpManagerLogger.printErr(1, "FileMonitorPollOperation : cannot poll the monitors of " + deviceName, e);
		}
	}

	private OpManagerObject getDevice(DataObject dobj, Object monitorId) throws Exception
	{
		// Looks in the given DataObject first and reads the mapping table only when that
		// DataObject has no row for the monitor. The deviceid of the first matching row is used.
		Iterator it = dobj.getRows("filemonitorsvsmoid", new Criteria(new Column("filemonitorsvsmoid", "filefoldermonitorid"), monitorId, QueryConstants.EQUAL));
		if(!it.hasNext()) {
			DataObject map = DataAccess.get("filemonitorsvsmoid", new Criteria(new Column("filemonitorsvsmoid", "filefoldermonitorid"), monitorId, QueryConstants.EQUAL));
			it = map.getRows("filemonitorsvsmoid");
		}
		if(it.hasNext()) {
			return OpManagerDBUtil.getInstance().getOpmObj((Long)((Row)it.next()).get("deviceid"));
		}
		// With no mapping the result is null, and the callers skip the monitor without scheduling
		// it.
		return null;
	}

	/** Schedules the file monitors just added or changed (the filemonitors rows of the DataObject). */
	public void pollFileProperties(DataObject addDO)
	{
		try {
			for(Iterator it = addDO.getRows("filemonitors"); it.hasNext();) {
				Row row = (Row)it.next();
				FileMonitorObject fmObj = new FileMonitorObject();
				fmObj.setFileMonitorID(((Long)row.get("filemonitorid")).longValue());
				fmObj.setMonitorName((String)row.get("monitorname"));
				fmObj.setFilePath((String)row.get("filepath"));
				fmObj.setPollInterval(((Integer)row.get("pollinterval")).intValue());
				// protocolid may be null, and the protocol ID is then left as the new object set
				// it.
				if(row.get("protocolid") != null) {
					fmObj.setProtocolId(((Long)row.get("protocolid")).longValue());
				}
				OpManagerObject opmObj = getDevice(addDO, row.get("filemonitorid"));
				if(opmObj == null) {
					continue;
				}
				fmObj.setMOID(opmObj.getMoID());
				fmObj.setOpmanagerObject(opmObj);
				schedule(fmObj.getFileMonitorID(), new FileMonitorRunnable(fmObj), System.currentTimeMillis());
			}
		} catch(Exception e) {
			OpManagerLogger.printErr(1, "FileMonitorPollOperation : cannot schedule the file monitors", e);
		}
	}

	/** Schedules the folder monitors just added or changed (the foldermonitors rows of the DataObject). */
	public void pollFolderProperties(DataObject addDO)
	{
		try {
			for(Iterator it = addDO.getRows("foldermonitors"); it.hasNext();) {
				Row row = (Row)it.next();
				FolderMonitorObject dmObj = new FolderMonitorObject();
				Long monitorId = (Long)row.get("foldermonitorid");
				dmObj.setFolderMonitorID(monitorId);
				dmObj.setMonitorName((String)row.get("monitorname"));
				dmObj.setFolderPath((String)row.get("folderpath"));
				dmObj.setSubFolder((Boolean)row.get("subfolder"));
				dmObj.setPollInterval((Integer)row.get("pollinterval"));
				dmObj.setProtocolId((Long)row.get("protocolid"));
				dmObj.setWildCard((String)row.get("wildcard"));
				dmObj.setAlertBasedOn((Integer)row.get("basedon"));
				OpManagerObject opmObj = getDevice(addDO, monitorId);
				if(opmObj == null) {
					continue;
				}
				dmObj.setMOID(Long.valueOf(opmObj.getMoID()));
				dmObj.setOpmanagerObject(opmObj);
				// Threshold rows are read from the database for each monitor, so a filter applies
				// only if its rows are already stored.
				dmObj.setFilterBasedThresh(setFilterBasedThresh(monitorId));
				schedule(monitorId.longValue(), new FolderMonitorRunnable(dmObj), System.currentTimeMillis());
			}
		} catch(Exception e) {
			OpManagerLogger.printErr(1, "FileMonitorPollOperation : cannot schedule the folder monitors", e);
		}
	}

	/**
	 * The filter thresholds of the folder monitor that its script applies: FileSize (sizeCond,
	 * fileSize in bytes) and FileAge (ageCond, fileAge in minutes); null when it has none.
	 */
	public Map setFilterBasedThresh(Long monitorId)
	{
		Map filters = new HashMap();
		try {
			SelectQuery sq = new SelectQueryImpl(new Table("COMMONTHRESHOLDASSOCIATION"));
			sq.addSelectColumn(new Column("COMMONTHRESHOLDASSOCIATION", "*"));
			sq.addSelectColumn(new Column("COMMONTHRESHOLDVALUES", "*"));
			sq.addJoin(new Join("COMMONTHRESHOLDASSOCIATION", "COMMONTHRESHOLDVALUES", new String[]{"COMMONASSOCIATIONID"}, new String[]{"COMMONTHRESHOLDID"}, Join.INNER_JOIN));
			// Reads only the FileSize and FileAge instances associated with this monitor, joining
			// COMMONASSOCIATIONID to COMMONTHRESHOLDID.
			sq.setCriteria(new Criteria(new Column("COMMONTHRESHOLDASSOCIATION", "COMMONPOLLID"), monitorId, QueryConstants.EQUAL).and(new Criteria(new Column("COMMONTHRESHOLDASSOCIATION", "INSTANCE"), new String[]{FILTER_FILE_SIZE, FILTER_FILE_AGE}, QueryConstants.IN)));
			DataObject dobj = DataAccess.get(sq);
			for(Iterator it = dobj.getRows("COMMONTHRESHOLDASSOCIATION"); it.hasNext();) {
				Row assoc = (Row)it.next();
				Row values = dobj.getRow("COMMONTHRESHOLDVALUES", assoc);
				// Association rows with no joined values add no filter.
				if(values == null) {
					continue;
				}
				String instance = (String)assoc.get("INSTANCE");
				Properties p = new Properties();
				// The threshold is cut to a whole number, so 10.7 becomes "10".
				String value = String.valueOf(((Number)values.get("THRESHOLDVALUES")).longValue());
				if(FILTER_FILE_SIZE.equals(instance)) {
					p.setProperty("sizeCond", String.valueOf(values.get("THRESHOLDCONDITION")));
					p.setProperty("fileSize", value);
				} else {
					// Any other instance here is FileAge, because the criteria admit only these
					// two.
					p.setProperty("ageCond", String.valueOf(values.get("THRESHOLDCONDITION")));
					p.setProperty("fileAge", value);
				}
				filters.put(instance, p);
			}
		} catch(Exception e) {
			OpManagerLogger.printErr(1, "FileMonitorPollOperation : cannot read the filters of the folder monitor " + monitorId, e);
		}
		// Callers get null rather than an empty map when nothing was read, which includes a
		// failure before the first row.
		return filters.isEmpty() ? null : filters;
	}

	private void addToStatsData(String statTableName, long monitorId, Map values, String[] instances)
	{
		PreparedStatement ps = null;
		try {
			ps = ConnectionPool.getInstance().getPreparedStatement("INSERT INTO " + statTableName + " (POLLID, TTIME, INSTANCE, VAL) VALUES (?,?,?,?)");
			// One timestamp covers the whole poll, so all instances of the poll share TTIME.
			long time = System.currentTimeMillis();
			for(String instance : instances) {
				Object value = values.get(instance);
				// A missing or blank value adds no row for that instance.
				if(value == null || value.toString().trim().equals("")) {
					continue;
				}
				String text = value.toString().trim();
				long val;
				// Yes and No, in any letter case, store 1 and 0.
				if(text.equalsIgnoreCase("Yes") || text.equalsIgnoreCase("No")) {
					val = text.equalsIgnoreCase("Yes") ? 1 : 0;
				} else {
					try {
						// Numbers are truncated toward zero, so "12.9" stores 12 and "-3.5" stores
						// -3. Text that does not parse adds no row.
						val = (long)Double.parseDouble(text);
					} catch(NumberFormatException e) {
						continue;
					}
				}
				ps.setLong(1, monitorId);
				ps.setLong(2, time);
				ps.setString(3, instance);
				ps.setLong(4, val);
				ps.addBatch();
			}
			// All rows of the poll go in as one batch on a single statement.
			ps.executeBatch();
		} catch(Exception e) {
			OpManagerLogger.printErr(1, "FileMonitorPollOperation : cannot store the values of the monitor " + monitorId + " in " + statTableName, e);
		} finally {
			try {
				// A failure to close the statement is ignored, and the error from the insert, if
				// any, has already been logged.
				if(ps != null) {
					ps.close();
				}
			} catch(Exception e) {
			}
		}
	}

	/** Stores the file's existence (1 or 0), size and age of this poll. */
	public void addFilePropertiesToStatsData(String statTableName, long monitorId, Map values, FileMonitorObject fmObj)
	{
		// Each instance is checked on its own, so one poll may store fewer than three rows.
		addToStatsData(statTableName, monitorId, values, new String[]{FILE_EXIST, FILE_SIZE, FILE_AGE});
	}

	/** Stores the folder's existence (1 or 0), size and file count of this poll. */
	public void addFolderPropertiesToStatsData(String statTableName, long monitorId, Map values, FolderMonitorObject dmObj)
	{
		// Follows the same conversion and skipping rules as the file case, applied to the folder's
		// three instances.
		addToStatsData(statTableName, monitorId, values, new String[]{FOLDER_EXIST, FOLDER_SIZE, FILE_COUNT});
	}
}
