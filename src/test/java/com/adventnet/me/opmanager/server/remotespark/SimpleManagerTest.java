package com.adventnet.me.opmanager.server.remotespark;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.SchemaLoader;
import com.toremote.gateway.client.ClientException;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The terminal gateway's handshake (SimpleManager's handshake plugin) for a NetFlow terminal: it
 * opens to a managed device, named by its address, and to no other host.
 */
class SimpleManagerTest {

    /**
     * The device's name, shared by the setup and the teardown so each can find the other's object.
     */
    static final String DEVICE = "rsjob-device";

    @BeforeAll
    static void device() throws Exception {
        SchemaLoader.load();
        NmsUtil.webNMSModulesStarted = true;
        // Clears a device left by an earlier run, since addObject must return true for the setup
        // to pass.
        removeDevice();
        OpManagerObject device = new OpManagerObject();
        device.setName(DEVICE);
        device.setClassname(OpManagerObject.class.getName());
        device.setType("Router");
        device.setIpAddress("127.0.0.91");
        assertTrue(((TopoAPI) NmsUtil.getAPI("TopoAPI")).addObject(device));
    }

    @AfterAll
    static void removeDevice() throws Exception {
        TopoAPI topo = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        // The lookup may find nothing on a clean database, so the delete runs only when the device
        // exists.
        if (topo.getByName(DEVICE) != null) {
            topo.deleteObject(topo.getByName(DEVICE), false, true);
        }
    }

    /**
     * Builds a new map on each call, so whatever one handshake does to its parameters never
     * reaches the next.
     */
    static Map<String, String> nfaTerminal(String server) {
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("server", server);
        parameters.put("isNFATerminal", "true");
        parameters.put("username", "admin");
        parameters.put("password", "secret");
        // the session's number, which the gateway adds to every handshake
        parameters.put("_PARAM_NUMERIC_ID", "1");
        return parameters;
    }

    @Test
    void anNFATerminalOpensToAManagedDeviceOnly() throws Exception {
        SimpleManager manager = new SimpleManager();
        assertEquals("127.0.0.91", manager.getHandshakePlugin().onHandshake(nfaTerminal("127.0.0.91")).get("server"));
        assertThrows(ClientException.class, () -> manager.getHandshakePlugin().onHandshake(nfaTerminal("127.0.0.92")));
    }
}
