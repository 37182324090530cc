package com.me.opmanager.server.util;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;

/**
 * Keeps the data dictionary (the table definitions the persistence layer works with) in step with
 * a custom field table after one of its columns was added or changed: the table's definition is
 * read again from the database.
 */
public class CustomFieldsDDGenerator {

	private boolean refresh(String tableName, String aliasName) {
		try {
			// The cached definition is dropped first so that the lookup below reads it from the
			// database again.
			MetaDataUtil.removeTableDefinition(tableName);
			TableDefinition td = MetaDataUtil.getTableDefinitionByName(tableName);
			// True only when the table is found and has a column of that name. Type and length are
			// not checked.
			boolean present = td != null && td.getColumnDefinitionByName(aliasName) != null;
			if (!present) {
				OpManagerLogger.printLog(1, "CustomFieldsDDGenerator : the column " + aliasName + " is not in the table " + tableName);
			}
			return present;
		} catch (Exception e) {
			OpManagerLogger.printErr(1, "CustomFieldsDDGenerator : unable to read the definition of " + tableName, e);
			return false;
		}
	}

	/** Takes a new custom field column into the table's definition. */
	public boolean addNewColumnInDD(String aliasName, String dataType, String fieldLength, String tableName) {
		// dataType and fieldLength are only logged. The table's definition comes from the
		// database.
		OpManagerLogger.printLog(4, "CustomFieldsDDGenerator : column " + aliasName + " (" + dataType + ", " + fieldLength + ") added to " + tableName);
		return refresh(tableName, aliasName);
	}

	/** Takes a changed custom field length into the table's definition. */
	public boolean updateFieldLengthInDD(String aliasName, String fieldLength, String tableName) {
		OpManagerLogger.printLog(4, "CustomFieldsDDGenerator : length of " + aliasName + " in " + tableName + " changed to " + fieldLength);
		return refresh(tableName, aliasName);
	}
}
