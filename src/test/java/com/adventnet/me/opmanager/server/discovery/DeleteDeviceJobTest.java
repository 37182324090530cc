package com.adventnet.me.opmanager.server.discovery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.adventnet.me.opmanager.server.util.APIThreadLocal;
import com.adventnet.me.opmanager.server.util.DiscoverySettingsApi;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.SchemaLoader;
import com.calvodex.opmanager.server.util.DBConfPopulator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Properties;
import java.util.Vector;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Deleting a device as the API's deleteDevice does (DiscoverySettingsApi.deleteObject, a
 * DeleteObject for each device) by a user who may write discovery: with the system settings of a
 * new installation the device leaves the topology.
 */
class DeleteDeviceJobTest {

    private static final String ADDRESS = "127.0.0.63";

    @BeforeAll
    static void schema() throws Exception {
        SchemaLoader.load();
        new DBConfPopulator().populate();
        NmsUtil.webNMSModulesStarted = true;
        // the settings as the start reads them, after the module's data
        OpManagerServerUtil.getSystemSettings();
    }

    @Test
    void aDeviceDeletedByAUserWhoMayWriteDiscoveryLeavesTheTopology() throws Exception {
        DiscoveryJobTest.removeDevicesAt(ADDRESS);
        NetworkDiscovery.getInstance().startDiscovery(null, null, new ArrayList(Arrays.asList(ADDRESS)), null,
            "255.255.255.0", null, false, -1, false);
        Vector names = DiscoveryJobTest.at(ADDRESS);
        assertFalse(names.isEmpty());
        String name = (String) names.get(0);

        Properties user = new Properties();
        user.put("PERMISSIONS", Collections.singleton("discoveryWrite"));
        APIThreadLocal.set(user);
        try {
            assertEquals(DiscoverySettingsApi.BEING_PROCESSED, DiscoverySettingsApi.deleteObject("admin", "-", name));
        } finally {
            APIThreadLocal.remove();
        }
        TopoAPI topo = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        for (int i = 0; i < 300 && topo.getByName(name) != null; i++) {
            Thread.sleep(100);
        }
        assertNull(topo.getByName(name));
    }
}
