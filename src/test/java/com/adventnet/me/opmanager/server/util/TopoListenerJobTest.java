/*
 * Checks what the topology listeners do as objects are added and deleted with or without
 * notification. device() deletes any object under the name and returns a new, unsaved
 * OpManagerObject at 127.0.0.3. The test adds one device without and one with notification and
 * checks the cache for each. It then adds a service tied to the notified device and deletes that
 * device with notification, after which the service must be gone.
 */
package com.adventnet.me.opmanager.server.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.applnfw.discovery.server.model.InetService;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.SchemaLoader;
import com.me.opmanager.server.cache.DeviceCacheHandler;

import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The program's topology listeners (named by the topoListeners entry of the server's settings): a
 * device added to the topology database with notification reaches OpManagerTopoListener, which
 * puts it into the device cache (one added without notification does not); a device deleted with
 * notification reaches ServiceObjectCleanup, which deletes the services of the device.
 */
class TopoListenerJobTest {

    @BeforeAll
    static void schema() throws Exception {
        SchemaLoader.load();
        NmsUtil.webNMSModulesStarted = true;
    }

    /**
     * Deletes an object left under the name without notification and returns a new device that is
     * not yet added; the caller chooses how to add it.
     */
    private static OpManagerObject device(TopoAPI topo, String name) throws Exception {
        ManagedObject old = topo.getByName(name);
        if (old != null) {
            topo.deleteObject(old, false, true);
        }
        OpManagerObject device = new OpManagerObject();
        device.setName(name);
        device.setIpAddress("127.0.0.3");
        device.setType("Unknown");
        device.setCategory("Unknown");
        device.setClassname(OpManagerObject.class.getName());
        return device;
    }

    @Test
    void aDeviceAddedWithNotificationReachesTheDeviceCache() throws Exception {
        TopoAPI topo = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        DeviceCacheHandler cache = DeviceCacheHandler.getInstance();

        OpManagerObject silent = device(topo, "parts-topo-silent");
        // Second argument false: added without notification, so the cache must not hold it.
        topo.addObject(silent, false, false);
        assertNull(cache.getDevice("parts-topo-silent"));

        OpManagerObject told = device(topo, "parts-topo-told");
        // Second argument true: the cache must then hold the device under the MoID that addObject
        // gave the object.
        topo.addObject(told, true, false);
        assertNotNull(cache.getDevice("parts-topo-told"));
        assertEquals(Long.valueOf(told.getMoID()), cache.getDeviceMoID("parts-topo-told"));

        // The silent device is no longer needed and is deleted without notification.
        topo.deleteObject(topo.getByName("parts-topo-silent"), false, true);

        InetService service = new InetService();
        service.setName("parts-topo-told_80");
        service.setClassname(InetService.class.getName());
        service.setPortNo(80);
        Properties props = new Properties();
        // interfaceName names the device the service belongs to; the service is named device_port,
        // port 80 here.
        props.setProperty("interfaceName", "parts-topo-told");
        service.setProperties(props);
        // A service left by an earlier run is removed so the add starts fresh.
        if (topo.getByName("parts-topo-told_80") != null) {
            topo.deleteObject(topo.getByName("parts-topo-told_80"), false, true);
        }
        topo.addObject(service, false, false);
        assertNotNull(topo.getByName("parts-topo-told_80"));
        // Deleted with notification (second argument true), which is what reaches the cleanup
        // listener.
        topo.deleteObject(topo.getByName("parts-topo-told"), true, true);
        // The service was added without notification, so its absence comes from the device's
        // deletion.
        assertNull(topo.getByName("parts-topo-told_80"));
    }
}
