package com.calvodex.opmanager.server.dohandler;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * After a standalone server's data is migrated into the central (enterprise edition) server, the
 * migrated ids are shifted into the central range, but the unique value generators
 * (UVHValues.GENVALUES) of the tables may still stand below the ids now stored. This handler
 * raises each generator to the largest id of its column, so new rows do not collide with
 * migrated ones.
 */
public class MigratedEEUVHHandler {

    private static final MigratedEEUVHHandler INSTANCE = new MigratedEEUVHHandler();

    /** Table and column names are put into the SQL text, so only plain identifiers are taken. */
    private static final Pattern IDENTIFIER = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

    public static MigratedEEUVHHandler getInstance() {
        return INSTANCE;
    }

    /** @return the number of generators raised */
    public int handleMigratedEEUVHForMigration() {
        int raised = 0;
        Connection con = null;
        try {
            con = NmsUtil.relapi.getConnection();
            // All generators are read first and the result set is closed before UVHValues itself
            // is updated in the loop.
            List<String[]> generators = new ArrayList<String[]>();
            try (Statement stmt = con.createStatement();
                 ResultSet rs = stmt.executeQuery("SELECT TABLE_NAME, COLUMN_NAME, GENVALUES FROM UVHValues")) {
                while (rs.next()) {
                    // getLong reads a null GENVALUES as 0, so such a generator is raised to any
                    // positive max id.
                    generators.add(new String[] {rs.getString(1), rs.getString(2), String.valueOf(rs.getLong(3))});
                }
            }
            for (String[] gen : generators) {
                String table = gen[0];
                String column = gen[1];
                // Names go into the SQL text, so a null or non-identifier name is skipped, never
                // queried.
                if (table == null || column == null || !IDENTIFIER.matcher(table).matches() || !IDENTIFIER.matcher(column).matches()) {
                    continue;
                }
                long genValue = Long.parseLong(gen[2]);
                long maxId;
                try (Statement stmt = con.createStatement();
                     ResultSet rs = stmt.executeQuery("SELECT MAX(" + column + ") FROM " + table)) {
                    // MAX over an empty table is SQL NULL, which getLong returns as 0, so an empty
                    // table never raises its generator.
                    maxId = rs.next() ? rs.getLong(1) : 0L;
                } catch (Exception ex) {
                    // The generator's table or column is gone or not numeric.
                    OpManagerLogger.printLog(4, "MigratedEEUVHHandler :: skipping " + table + "." + column + " :: " + ex.getMessage());
                    continue;
                }
                // Generators are only raised, never lowered, and an equal value is left alone. For
                // example, a generator at 1000 with a max id of 250000 is set to 250000.
                if (maxId > genValue) {
                    try (PreparedStatement ps = con.prepareStatement("UPDATE UVHValues SET GENVALUES=? WHERE TABLE_NAME=? AND COLUMN_NAME=?")) {
                        ps.setLong(1, maxId);
                        ps.setString(2, table);
                        ps.setString(3, column);
                        ps.executeUpdate();
                    }
                    raised++;
                    OpManagerLogger.printLog(1, "MigratedEEUVHHandler :: " + table + "." + column + " generator raised from " + genValue + " to " + maxId);
                }
            }
        } catch (Exception ex) {
            // An error here ends the loop. Generators already updated stay raised and are counted
            // in the value returned.
            OpManagerLogger.printErr(1, "MigratedEEUVHHandler :: Error while handling the migrated UVH values", ex);
        } finally {
            try {
                if (con != null) {
                    con.close();
                }
            } catch (Exception ex) {
                // nothing to do
            }
        }
        return raised;
    }
}
