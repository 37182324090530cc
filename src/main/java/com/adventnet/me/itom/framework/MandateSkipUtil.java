package com.adventnet.me.itom.framework;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

/**
 * Keeps the time a mandated setting (two-factor login, SSL) was last skipped by the administrator,
 * one SystemSettings entry per key (for example TFA_LastSkipTime), the value in milliseconds.
 */
public class MandateSkipUtil {

	private static final String TABLE = "SystemSettings";

	/** The last skip time stored under the key; null when none is stored or it cannot be read. */
	public static Long getLastMandateSkipTime(String key) {
		// A stored value that is not a whole number is logged and read as null, the same as no
		// value.
		try {
			Row row = getRow(key);
			if (row != null && row.get("PROPVAL") != null) {
				return Long.valueOf(row.get("PROPVAL").toString().trim());
			}
		} catch (Exception e) {
			OpManagerLogger.printErr(1, "MandateSkipUtil : Unable to read the last skip time of " + key, e);
		}
		return null;
	}

	/** Stores the current time as the last skip time of the key. */
	public static void updateLastMandateSkipTime(String key) {
		try {
			String now = String.valueOf(System.currentTimeMillis());
			Row row = getRow(key);
			// With no row for the key a new one is inserted; otherwise the first row under the key
			// is overwritten.
			if (row == null) {
				DataObject dObj = new WritableDataObject();
				row = new Row(TABLE);
				row.set("PROPNAME", key);
				row.set("PROPVAL", now);
				dObj.addRow(row);
				DataAccess.add(dObj);
			} else {
				DataObject dObj = DataAccess.get(TABLE, criteria(key));
				row = dObj.getFirstRow(TABLE);
				row.set("PROPVAL", now);
				dObj.updateRow(row);
				DataAccess.update(dObj);
			}
			// Failures are only logged, so the caller cannot tell whether the time was stored.
			OpManagerLogger.printLog(1, "MandateSkipUtil : " + key + " updated to " + now);
		} catch (Exception e) {
			OpManagerLogger.printErr(1, "MandateSkipUtil : Unable to update the last skip time of " + key, e);
		}
	}

	/** Removes the stored skip time of the key. */
	public static void deleteLastSkipTime(String key) {
		try {
			// Deletes every row under the key; a key with no row is not an error.
			DataAccess.delete(TABLE, criteria(key));
		} catch (Exception e) {
			OpManagerLogger.printErr(1, "MandateSkipUtil : Unable to delete the last skip time of " + key, e);
		}
	}

	private static Row getRow(String key) throws Exception {
		DataObject dObj = DataAccess.get(TABLE, criteria(key));
		// If several rows share the key, only the first one is used.
		return dObj.isEmpty() ? null : dObj.getFirstRow(TABLE);
	}

	private static Criteria criteria(String key) {
		return new Criteria(new Column(TABLE, "PROPNAME"), key, QueryConstants.EQUAL);
	}
}
