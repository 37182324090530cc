package com.adventnet.me.opmanager.server.filefolder;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * The thresholds of the file and folder monitors, from the form the monitor is saved with: per
 * instance a COMMONTHRESHOLDVALUES row (value in bytes or minutes, condition, units, severity,
 * message, consecutive times) with its COMMONREARMVALUES row, tied to the monitor by a
 * COMMONTHRESHOLDASSOCIATION row whose ID is the threshold's; the text a file must contain in
 * FILECONTAINSVALUES with its FILECONTAINSASSOCIATION.
 */
public class FileMonitorThresholdUtil implements FileMonitorConstants
{
	private static FileMonitorThresholdUtil util = null;

	/**
	 * Per instance of a file monitor and of a folder monitor, the names of its form fields:
	 * instance, condition, units, value, severity, message, consecutive times, rearm value, rearm
	 * units. Existence instances keep their choice (1 exists, 2 does not, 0 not monitored) as the
	 * value; the modified instances are on when their check box is.
	 */
	private static final String[][] FILE_FIELDS = {
		{FILE_EXIST, null, null, "fileExistanceThresholdType", "fileExistanceSeverity", "fileExistAlarmMessage", "fileExistConsecutiveTimes", null, null},
		{FILE_SIZE, "fileSizeThresholdType", "fileSizeThresholdMeasureType", "fileSizeThresholdVal", "fileSizeSeverity", "fileSizeAlarmMessage", "fileSizeConsecutiveTimes", "fileSizeRearmVal", "filesizeRearmMeasureType"},
		{FILE_AGE, "fileAgeThresholdType", "fileAgeThresholdMeasureType", "fileAgeThresholdVal", "fileAgeSeverity", "fileAgeAlarmMessage", "fileAgeConsecutiveTimes", "fileAgeRearmVal", "fileageRearmMeasureType"},
		{FILE_MODIFIED, null, null, "chkModified", "fileLastModifiedDateSeverity", "fileLastModifiedAlarmMessage", "fileLastModifiedConsecutiveTimes", null, null}};

	/**
	 * Same layout as FILE_FIELDS. File count has no units field, so its value and rearm reach
	 * toBase with null units.
	 */
	private static final String[][] FOLDER_FIELDS = {
		{FOLDER_EXIST, null, null, "folderExistanceThresholdType", "folderExistanceSeverity", "folderExistAlarmMessage", "folderExistConsecutiveTimes", null, null},
		{FOLDER_SIZE, "folderSizeThresholdType", "folderSizeThresholdMeasureType", "folderSizeThresholdVal", "folderSizeSeverity", "folderSizeAlarmMessage", "folderSizeConsecutiveTimes", "folderSizeRearmVal", "folderSizeRearmMeasureType"},
		{FILE_COUNT, "fileCountThresholdType", null, "fileCountThresholdVal", "fileCountSeverity", "fileCountAlarmMessage", "fileCountConsecutiveTimes", "fileCountRearmVal", null},
		{FILE_CONTAINS, null, null, "filterFilesExistanceThresholdType", "filterFilesExistanceSeverity", "filterFilesExistAlarmMessage", "filterFilesExistConsecutiveTimes", null, null},
		{FILTER_FILE_SIZE, "filterFileSizeThresholdType", "filterFileSizeThresholdMeasureType", "filterFileSizeThresholdVal", "filterFileSizeSeverity", "filterFileSizeAlarmMessage", "filterFileSizeConsecutiveTimes", "filterFileSizeRearmVal", "filterFileSizeRearmMeasureType"},
		{FILTER_FILE_AGE, "filterFileAgeThresholdType", "filterFileAgeThresholdMeasureType", "filterFileAgeThresholdVal", "filterFileAgeSeverity", "filterFileAgeAlarmMessage", "filterFileAgeConsecutiveTimes", "filterFileAgeRearmVal", "filterFileageRearmMeasureType"},
		{FOLDER_MODIFIED, null, null, "chkfldrModified", "folderLastModifiedDateSeverity", "folderLastModifiedAlarmMessage", "folderLastModifiedConsecutiveTimes", null, null}};

	/**
	 * The ID is not among these, so a stored row keeps its own ID when the form's values are
	 * copied onto it.
	 */
	private static final String[] THRESHOLD_COLUMNS = {"THRESHOLDVALUES", "THRESHOLDCONDITION", "THRESHOLDUNITS", "SEVERITY", "MESSAGE", "FAILURETHRESHOLD"};
	/**
	 * Copied only when not null, so a missing source value leaves the monitor's value unchanged.
	 */
	private static final String[] CONTAINS_COLUMNS = {"STRINGVALUE", "MATCHCASE", "USEREGEXP", "USELOGICALOPERATORS", "SEVERITY", "MESSAGE", "FAILURETHRESHOLD"};

	private FileMonitorThresholdUtil()
	{
	}

	public static synchronized FileMonitorThresholdUtil getInstance()
	{
		if(util == null) {
			util = new FileMonitorThresholdUtil();
		}
		return util;
	}

	private static String param(HttpServletRequest request, String name)
	{
		if(name == null) {
			return null;
		}
		String value = request.getParameter(name);
		// A blank value counts as not given. A null name, a field the instance does not have, also
		// gives null.
		return value == null || value.trim().equals("") ? null : value.trim();
	}

	private static boolean isExistence(String instance)
	{
		// FileContains is handled as an existence instance: its choice is the value, and it gets
		// no rearm.
		return FILE_EXIST.equals(instance) || FOLDER_EXIST.equals(instance) || FILE_CONTAINS.equals(instance);
	}

	private static boolean isModified(String instance)
	{
		return FILE_MODIFIED.equals(instance) || FOLDER_MODIFIED.equals(instance);
	}

	/** A value in the units given as bytes or minutes. */
	private static double toBase(String value, String units)
	{
		// A value that is not a number throws NumberFormatException; the callers catch it and
		// return false.
		return Double.parseDouble(value) * FileMonitorUtil.factor(units);
	}

	/**
	 * The threshold row the form sets for the instance; null when the instance is not watched
	 * (no value, existence choice 0, modified box off). The file's last modified time (from the
	 * values just read) is the reference of the modified instance.
	 */
	private Row getThresholdRow(HttpServletRequest request, String[] f, Map dataFetchVal)
	{
		String instance = f[0];
		String value = param(request, f[3]);
		// A modified box is off only for "false" in any case; any other non-blank value turns it
		// on.
		if(value == null || (isExistence(instance) && value.equals(SELECT_DO_NOT_MONITOR_OPT)) || (isModified(instance) && value.equalsIgnoreCase("false"))) {
			return null;
		}
		Row row = new Row("COMMONTHRESHOLDVALUES");
		if(isModified(instance)) {
			long reference = System.currentTimeMillis();
			if(dataFetchVal != null && dataFetchVal.get(LAST_MODIFIED_DATE) != null) {
				long modified = FileMonitorUtil.getInstance().convertDateintoMilliseconds(String.valueOf(dataFetchVal.get(LAST_MODIFIED_DATE)));
				// A last modified time that does not convert to a positive number falls back to
				// now.
				reference = modified > 0 ? modified : reference;
			}
			row.set("THRESHOLDVALUES", Double.valueOf(reference));
		} else if(isExistence(instance)) {
			row.set("THRESHOLDVALUES", Double.valueOf(value));
		} else {
			String units = param(request, f[2]);
			// Stored rounded to hundredths: a product of 1536.456 becomes 1536.46.
			row.set("THRESHOLDVALUES", Double.valueOf(Math.round(toBase(value, units) * 100) / 100.0));
			// Without a condition, the first condition of FILE_THRM_CONDS is used.
			row.set("THRESHOLDCONDITION", param(request, f[1]) == null ? FILE_THRM_CONDS[0] : param(request, f[1]));
			row.set("THRESHOLDUNITS", units);
		}
		String severity = param(request, f[4]);
		row.set("SEVERITY", Integer.valueOf(severity == null ? SeverityInfo.getInstance().getValue(FILE_ALARM_SEVERITY[0]) : SeverityInfo.getInstance().getValue(severity)));
		row.set("MESSAGE", param(request, f[5]));
		String times = param(request, f[6]);
		row.set("FAILURETHRESHOLD", Integer.valueOf(times == null ? CONSECUTIVE_TIMES : times));
		return row;
	}

	/** The rearm row of the form for the instance; null when the instance has no rearm. */
	private Row getRearmRow(HttpServletRequest request, String[] f)
	{
		// With no rearm value, assocToUpdateCommonRearm gives the rearm the threshold's own value.
		if(f[7] == null || param(request, f[7]) == null) {
			return null;
		}
		Row row = new Row("COMMONREARMVALUES");
		String units = param(request, f[8]);
		row.set("REARMVALUES", Double.valueOf(Math.round(toBase(param(request, f[7]), units) * 100) / 100.0));
		row.set("REARMUNITS", units);
		return row;
	}

	private String[][] fields(String monitorType)
	{
		return MONITOR_TYPE_FOLDER.equals(monitorType) ? FOLDER_FIELDS : FILE_FIELDS;
	}

	/**
	 * Adds to the DataObject the thresholds the form sets for the new monitor (or template).
	 * False when the form's values cannot be read.
	 */
	public boolean addThresholdsAndRearm(HttpServletRequest request, DataObject addDO, long monitorId, String monitorType, Map dataFetchVal, boolean isTemplate)
	{
		try {
			// Rows are only added to addDO; the caller writes them. On false, the rows of the
			// instances before the failing one are already in addDO.
			for(String[] f : fields(monitorType)) {
				Row thresh = getThresholdRow(request, f, dataFetchVal);
				if(thresh == null) {
					continue;
				}
				addDO.addRow(thresh);
				if(!isExistence(f[0]) && !isModified(f[0])) {
					// The rearm and the association take the threshold's COMMONTHRESHOLDID, so all
					// three rows share one ID.
					addDO.addRow(assocToUpdateCommonRearm(getRearmRow(request, f), new Row("COMMONREARMVALUES"), thresh, false));
				}
				addDO.addRow(insertThresholdAssociation(new Row("COMMONTHRESHOLDASSOCIATION"), thresh.get("COMMONTHRESHOLDID"), Long.valueOf(monitorId), f[0]));
				// A template gets no status rows.
				if(!isTemplate) {
					Row status = new Row("filemonitorstatus");
					status.set("filemonitorid", Long.valueOf(monitorId));
					status.set("instance", f[0]);
					addDO.addRow(status);
				}
			}
			return true;
		} catch(Exception e) {
			OpManagerLogger.printErr(1, "FileMonitorThresholdUtil : cannot read the thresholds of the monitor " + monitorId, e);
			return false;
		}
	}

	/**
	 * Writes the thresholds the form now sets for the monitor: changed ones are updated, new ones
	 * added and those no longer set removed.
	 */
	public boolean updateThresholdValues(HttpServletRequest request, long monitorId, String monitorType, Map dataFetchVal)
	{
		// Each instance is written by its own DataAccess calls. An exception stops the loop, and
		// the instances handled before it stay written.
		try {
			for(String[] f : fields(monitorType)) {
				Row thresh = getThresholdRow(request, f, dataFetchVal);
				// A failed lookup also gives null, so the form's threshold is then added as new.
				Object thresholdId = getThreshIdForDelete(Long.valueOf(monitorId), f[0], monitorType);
				if(thresholdId == null) {
					if(thresh != null) {
						DataObject addDO = new WritableDataObject();
						addDO.addRow(thresh);
						if(!isExistence(f[0]) && !isModified(f[0])) {
							addDO.addRow(assocToUpdateCommonRearm(getRearmRow(request, f), new Row("COMMONREARMVALUES"), thresh, false));
						}
						addDO.addRow(insertThresholdAssociation(new Row("COMMONTHRESHOLDASSOCIATION"), thresh.get("COMMONTHRESHOLDID"), Long.valueOf(monitorId), f[0]));
						Row status = new Row("filemonitorstatus");
						status.set("filemonitorid", Long.valueOf(monitorId));
						status.set("instance", f[0]);
						addDO.addRow(status);
						DataAccess.add(addDO);
					}
					continue;
				}
				Criteria byId = new Criteria(new Column("COMMONTHRESHOLDVALUES", "COMMONTHRESHOLDID"), thresholdId, QueryConstants.EQUAL);
				if(thresh == null) {
					// The rearm and the association have the threshold's ID, so one ID removes all
					// three. The dependent rows go before the threshold row.
					DataAccess.delete(new Criteria(new Column("COMMONREARMVALUES", "COMMONREARMID"), thresholdId, QueryConstants.EQUAL));
					DataAccess.delete(new Criteria(new Column("COMMONTHRESHOLDASSOCIATION", "COMMONASSOCIATIONID"), thresholdId, QueryConstants.EQUAL));
					DataAccess.delete(byId);
					DataAccess.delete(new Criteria(new Column("filemonitorstatus", "filemonitorid"), Long.valueOf(monitorId), QueryConstants.EQUAL).and(new Column("filemonitorstatus", "instance"), f[0], QueryConstants.EQUAL));
					continue;
				}
				DataObject editDO = DataAccess.get("COMMONTHRESHOLDVALUES", byId);
				Row stored = editDO.getFirstRow("COMMONTHRESHOLDVALUES");
				// Columns the form row leaves unset, such as the condition of an existence
				// instance, are written as null.
				editDO.updateRow(assocToUpdateCommonThresh(thresh, stored));
				DataAccess.update(editDO);
				// stored has just taken the new values, so a rearm without its own value follows
				// the new threshold.
				if(!isExistence(f[0]) && !isModified(f[0])) {
					DataObject rearmDO = DataAccess.get("COMMONREARMVALUES", new Criteria(new Column("COMMONREARMVALUES", "COMMONREARMID"), thresholdId, QueryConstants.EQUAL));
					if(rearmDO.isEmpty()) {
						rearmDO.addRow(assocToUpdateCommonRearm(getRearmRow(request, f), new Row("COMMONREARMVALUES"), stored, false));
						DataAccess.add(rearmDO);
					} else {
						Row rearm = rearmDO.getFirstRow("COMMONREARMVALUES");
						rearmDO.updateRow(assocToUpdateCommonRearm(getRearmRow(request, f), rearm, stored, false));
						DataAccess.update(rearmDO);
					}
				}
			}
			return true;
		} catch(Exception e) {
			OpManagerLogger.printErr(1, "FileMonitorThresholdUtil : cannot update the thresholds of the monitor " + monitorId, e);
			return false;
		}
	}

	public boolean updateThresholdValues(HttpServletRequest request, Long monitorId, String monitorType, Map dataFetchVal)
	{
		// A null monitorId throws here, outside the caught block.
		return updateThresholdValues(request, monitorId.longValue(), monitorType, dataFetchVal);
	}

	/** Copies the threshold's settings onto the row (a monitor's, from a template's); returns it. */
	public Row assocToUpdateCommonThresh(Row thresRow, Row monitorThresh)
	{
		for(String column : THRESHOLD_COLUMNS) {
			monitorThresh.set(column, thresRow.get(column));
		}
		return monitorThresh;
	}

	/**
	 * The rearm of the threshold: the rearm given, or with none the threshold's own value; it
	 * takes the threshold's ID.
	 */
	public Row assocToUpdateCommonRearm(Row rearmRow, Row monitorRearm, Row monitorThresh, boolean isFromMonitorProfile)
	{
		if(rearmRow != null) {
			monitorRearm.set("REARMVALUES", rearmRow.get("REARMVALUES"));
			monitorRearm.set("REARMUNITS", rearmRow.get("REARMUNITS"));
		} else {
			// With no rearm given, the rearm equals the threshold: same value, same units.
			monitorRearm.set("REARMVALUES", monitorThresh.get("THRESHOLDVALUES"));
			monitorRearm.set("REARMUNITS", monitorThresh.get("THRESHOLDUNITS"));
		}
		monitorRearm.set("COMMONREARMID", monitorThresh.get("COMMONTHRESHOLDID"));
		return monitorRearm;
	}

	/**
	 * Copies the text rule (a template's, or the monitor group's on the profile path when the
	 * template has none) onto the monitor's row; returns it.
	 */
	public Row assocToUpdateFileContains(Row containsRow, Row monitorContains, boolean isFromMonitorProfile, Row monitorGroupFileContainsRow)
	{
		// The monitor group's rule is used only on the profile path and only when no template row
		// is given; with neither, the row is returned unchanged.
		Row source = containsRow != null ? containsRow : (isFromMonitorProfile ? monitorGroupFileContainsRow : null);
		if(source == null) {
			return monitorContains;
		}
		for(String column : CONTAINS_COLUMNS) {
			if(source.get(column) != null) {
				monitorContains.set(column, source.get(column));
			}
		}
		return monitorContains;
	}

	public Row insertThresholdAssociation(Row association, Object thresholdId, Long monitorId, String instance)
	{
		association.set("COMMONASSOCIATIONID", thresholdId);
		association.set("COMMONPOLLID", monitorId);
		association.set("INSTANCE", instance);
		return association;
	}

	public Row insertFileContainsAssociation(Row association, Object containsId, Long monitorId)
	{
		association.set("FILEASSOCIATIONID", containsId);
		association.set("COMMONPOLLID", monitorId);
		return association;
	}

	/**
	 * The ID of the monitor's threshold of the instance (of its text rule for FileContains of a
	 * file monitor); null when it has none.
	 */
	public Object getThreshIdForDelete(Long monitorId, String instance, String monitorType)
	{
		try {
			// A file monitor's FileContains ID is read from FILECONTAINSASSOCIATION by monitor
			// alone, taking the first row. Every other instance is looked up by monitor and
			// instance.
			if(FILE_CONTAINS.equals(instance) && !MONITOR_TYPE_FOLDER.equals(monitorType)) {
				DataObject dobj = DataAccess.get("FILECONTAINSASSOCIATION", new Criteria(new Column("FILECONTAINSASSOCIATION", "COMMONPOLLID"), monitorId, QueryConstants.EQUAL));
				return dobj.isEmpty() ? null : dobj.getFirstRow("FILECONTAINSASSOCIATION").get("FILEASSOCIATIONID");
			}
			DataObject dobj = DataAccess.get("COMMONTHRESHOLDASSOCIATION", new Criteria(new Column("COMMONTHRESHOLDASSOCIATION", "COMMONPOLLID"), monitorId, QueryConstants.EQUAL).and(new Column("COMMONTHRESHOLDASSOCIATION", "INSTANCE"), instance, QueryConstants.EQUAL));
			return dobj.isEmpty() ? null : dobj.getFirstRow("COMMONTHRESHOLDASSOCIATION").get("COMMONASSOCIATIONID");
		} catch(Exception e) {
			OpManagerLogger.printErr(1, "FileMonitorThresholdUtil : cannot read the " + instance + " threshold of " + monitorId, e);
			return null;
		}
	}

	/**
	 * After the modified alarm of a file (entity FileMonitor_FileModified_ID) was cleared by
	 * hand: changes from now on are reported again.
	 */
	public void updateFileModifiedThresh(String entity)
	{
		try {
			// The ID is the text after the last underscore: "FileMonitor_FileModified_42" gives
			// 42. A non-numeric tail throws and is logged.
			Long monitorId = Long.valueOf(entity.substring(entity.lastIndexOf('_') + 1));
			Object thresholdId = getThreshIdForDelete(monitorId, FILE_MODIFIED, MONITOR_TYPE_FILE);
			if(thresholdId == null) {
				return;
			}
			UpdateQueryImpl uq = new UpdateQueryImpl("COMMONTHRESHOLDVALUES");
			// The reference becomes the present time, not the file's last modified time that
			// getThresholdRow stores.
			uq.setUpdateColumn("THRESHOLDVALUES", Double.valueOf(System.currentTimeMillis()));
			uq.setCriteria(new Criteria(new Column("COMMONTHRESHOLDVALUES", "COMMONTHRESHOLDID"), thresholdId, QueryConstants.EQUAL));
			DataAccess.update(uq);
		} catch(Exception e) {
			OpManagerLogger.printErr(1, "FileMonitorThresholdUtil : cannot reset the modified time of " + entity, e);
		}
	}
}
