package com.adventnet.me.opmanager.server.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.me.opmanager.server.discovery.Discovery;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.SchemaLoader;

import java.util.HashMap;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The add of a device stays behind the device licence: without one, nothing is discovered. */
class DiscoverySettingsApiTest {

    @BeforeAll
    static void schema() throws Exception {
        SchemaLoader.load();
        NmsUtil.webNMSModulesStarted = true;
    }

    @Test
    void withoutALicenceTheAddIsRefusedAndNothingIsAdded() throws Exception {
        Discovery discovery = new Discovery();
        // The map must not be empty, so the refusal below comes from the licence and not from a
        // discovery that found nothing.
        HashMap found = discovery.performNmapDiscoveryForADevice("127.0.0.7", "255.255.255.0", null, null, false, null, null, false);
        assertFalse(found.isEmpty());
        Properties userProps = new Properties();
        userProps.setProperty("isAddDevice", "true");

        // The same Discovery object supplies the network ID, so the add refers to the discovery
        // just run.
        Properties result = DiscoverySettingsApi.getHandle().addDevice(found, "127.0.0.7", null, discovery.getNetworkID(), userProps);

        assertEquals("LicenseCountExecceed", result.getProperty("result"));
        Properties criteria = new Properties();
        criteria.setProperty("ipAddress", "127.0.0.7");
        // An empty name list at the address shows the refusal left nothing in the topology.
        assertTrue(((TopoAPI) NmsUtil.getAPI("TopoAPI")).getObjectNamesWithProps(criteria).isEmpty());
    }
}
