/*
 * Builds SQL that shifts user-related ID columns up by 10000000000 so they sit above the base
 * range. getUserIdsConversionQueries first checks AaaUser for any USER_ID below that bound. If
 * some exist, it picks a PostgreSQL template or a T-SQL one, fills it in for each table and column
 * pair read from UserMigrationTables.csv in the configuration directory, and joins the results.
 * Nothing is executed here: the caller receives the text, or null when no base IDs are found or
 * the lookup fails.
 */
package com.adventnet.me.itom.framework.usermgmnt;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class UserMigrationUtil {
    private static UserMigrationUtil umMigUtil;
    /**
     * Set on each call and read by getAlterQuery; as shared instance state it holds whichever
     * dialect was requested last.
     */
    private String idAlterQuery = "";

    private UserMigrationUtil() {

    }

    public static UserMigrationUtil getInstance() {
        if (umMigUtil == null) {
            umMigUtil = new UserMigrationUtil();
        }
        return umMigUtil;
    }

    public String getUserIdsConversionQueries(boolean isPgsql) {
        List<String> baseUserIds = getBaseIds("AaaUser", "USER_ID");
        // null means the lookup failed and an empty list means every ID is already at or above the
        // bound; both end in a null return.
        if (baseUserIds != null && !baseUserIds.isEmpty()) {
            // Each template lifts constraint or trigger checks on the table, adds the offset to
            // positive IDs below it, restores the checks, then raises the table's generator value
            // in UVHValues so new IDs continue above the offset. The WHERE guards stop a second
            // shift: ID 5 becomes 10000000005, while 10000000005 and 0 are left unchanged.
            idAlterQuery = isPgsql ? "ALTER TABLE $tableName DISABLE TRIGGER ALL;"
                    + "UPDATE $tableName SET $columnName = $columnName+10000000000 WHERE $columnName < 10000000000 and $columnName > 0;"
                    + "ALTER TABLE $tableName ENABLE TRIGGER ALL;"
                    + "UPDATE UVHValues set GENVALUES=GENVALUES+10000000000 WHERE TABLE_NAME='$tableName' and COLUMN_NAME='$columnName' and GENVALUES < 10000000000;"
                    : "ALTER TABLE $tableName NOCHECK CONSTRAINT ALL "
                    + "UPDATE $tableName SET $columnName = $columnName+10000000000 WHERE $columnName < 10000000000 and $columnName > 0 "
                    + "ALTER TABLE $tableName CHECK CONSTRAINT ALL "
                    + "UPDATE UVHValues set GENVALUES=GENVALUES+10000000000 WHERE TABLE_NAME='$tableName' and COLUMN_NAME='$columnName' and GENVALUES < 10000000000";
            StringBuilder procedureForMigration = new StringBuilder("");
            // Only the T-SQL output is wrapped as the stored procedure sp_centralUserIdsMigration;
            // the PostgreSQL output stays a plain list of statements.
            if (!isPgsql) {
                procedureForMigration.append("CREATE PROCEDURE sp_centralUserIdsMigration AS ");
            }
            File migrationTablesData = new File(FileConstants.CONF_DIR + "UserMigrationTables.csv");
            BufferedReader bReader = null;
            try {
                String line = null;
                bReader = new BufferedReader(new InputStreamReader(new FileInputStream(migrationTablesData)));
                while ((line = bReader.readLine()) != null) {
                    // A line is skipped as a comment only when it both starts and ends with "#".
                    if (line.startsWith("#") && line.endsWith("#")) {
                        continue;
                    }
                    String[] migrationData = line.split(",");
                    // Lines are not trimmed, and any line without exactly two comma-separated
                    // fields is dropped silently: "AaaUser,USER_ID" yields one block of
                    // statements, while "A,B,C" yields none.
                    if (migrationData.length == 2) {
                        String tableName = migrationData[0];
                        String columnName = migrationData[1];
                        procedureForMigration.append(getAlterQuery(tableName, columnName));
                    }
                }
            } catch (Exception ex) {
                // If reading fails partway, the statements built so far are still returned.
                ex.printStackTrace();
            } finally {
                if (bReader != null) {
                    try {
                        bReader.close();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
            return procedureForMigration.toString();
        }
        return null;
    }

    private String getAlterQuery(String table, String column) {
        // Plain text substitution: with table AaaUser and column USER_ID, the update becomes
        // "UPDATE AaaUser SET USER_ID = USER_ID+10000000000 ...".
        return idAlterQuery.replace("$tableName", table).replace("$columnName", column);
    }

    private List<String> getBaseIds(String tableName, String columnName) {
        // The IDs are kept as strings, and the caller only checks whether the list is empty.
        List<String> baseIds = new ArrayList<String>();
        try {
            SelectQuery sq = new SelectQueryImpl(new Table(tableName));
            sq.addSelectColumn(new Column(tableName, columnName));
            // ids below 10000000000 are still in the base (unmigrated) range
            sq.setCriteria(new Criteria(new Column(tableName, columnName), 10000000000l, QueryConstants.LESS_THAN));
            DataObject dObject = DataAccess.get(sq);
            if ((dObject != null) && !dObject.isEmpty()) {
                Iterator<Row> rows = dObject.getRows(tableName);
                while (rows.hasNext()) {
                    Row userRow = rows.next();
                    baseIds.add(String.valueOf((Long) userRow.get(columnName)));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // On failure null is returned rather than an empty list, and the caller then builds no
            // migration text.
            return null;
        }
        return baseIds;
    }
}
