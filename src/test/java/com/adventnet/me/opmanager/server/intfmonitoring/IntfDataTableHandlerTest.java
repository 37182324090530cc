package com.adventnet.me.opmanager.server.intfmonitoring;

import static org.junit.jupiter.api.Assertions.assertFalse;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.SchemaLoader;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The interface data's day tables are opened from their templates, so the device page's query of
 * an interface's last collected traffic answers, with no row for an interface that has none.
 */
class IntfDataTableHandlerTest {

    @BeforeAll
    static void schema() throws Exception {
        SchemaLoader.load();
        NmsUtil.webNMSModulesStarted = true;
    }

    @Test
    void lastCollectedTrafficOfAnInterfaceWithoutDataIsNoRow() throws Exception {
        String query = IntfTemplatesDBUtil.getInstance().getIntfLastPolledDataQuery();
        try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = c.prepareStatement(query)) {
            ps.setLong(1, -1L);
            assertFalse(ps.executeQuery().next());
        }
    }
}
