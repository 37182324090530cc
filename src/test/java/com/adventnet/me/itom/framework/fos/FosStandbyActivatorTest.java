/*
 * Runs the standby activator as a separate tool process and reads its exit code to see whether
 * this node may start. The outcome depends only on whether any row in FOSNodeDetails has status
 * "serving", so the test adds such a row and then removes it. The "activate" and unknown actions
 * are checked after the cleanup.
 */
package com.adventnet.me.itom.framework.fos;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.mfw.ToolProcess;
import com.adventnet.persistence.SchemaLoader;
import com.adventnet.persistence.fos.DBUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;

import com.adventnet.db.api.RelationalAPI;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The standby's start decision: while a node serves, this one must not start (10); when no node
 * answers as serving, it may (20). Activating a standby with no failover settings fails (1).
 */
class FosStandbyActivatorTest {

    @BeforeAll
    static void schema() throws Exception {
        SchemaLoader.load();
    }

    @Test
    void standbyStartsOnlyWhenNoNodeServes() throws Exception {
        // A name unique to each run, stored as the row's IP, so the row cannot clash with rows
        // from earlier runs or from real nodes.
        String node = "fostest-" + System.nanoTime();
        // Before the row is added, the expected 20 holds only if no other row in the table is
        // serving.
        assertEquals(20, ToolProcess.run(FosStandbyActivator.class, null, "start_opm").exitCode);
        DBUtil.updateStatus(node, "serving");
        try {
            assertEquals(10, ToolProcess.run(FosStandbyActivator.class, null, "start_opm").exitCode);
            // Setting the same node to "down" must turn the answer back to 20, so only the
            // "serving" status counts and a row that merely exists does not.
            DBUtil.updateStatus(node, "down");
            assertEquals(20, ToolProcess.run(FosStandbyActivator.class, null, "start_opm").exitCode);
        } finally {
            // The row is deleted whether or not the checks pass, so a leftover serving row cannot
            // make later runs get 10.
            try (Connection c = RelationalAPI.getInstance().getConnection();
                    PreparedStatement ps = c.prepareStatement("DELETE FROM FOSNodeDetails WHERE IP=?")) {
                ps.setString(1, node);
                ps.executeUpdate();
            }
        }
        assertEquals(1, ToolProcess.run(FosStandbyActivator.class, null, "activate").exitCode);
        assertEquals(1, ToolProcess.run(FosStandbyActivator.class, null, "unknown").exitCode);
    }
}
