package com.adventnet.me.opmanager.server.discovery;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.me.opmanager.server.SuperAdmin;
import com.adventnet.me.opmanager.server.WebApp;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.SchemaLoader;
import com.calvodex.opmanager.server.util.DBConfPopulator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The interface discovery rule properties (the discovery API's getInterfaceDiscoveryRuleProps,
 * through WebApp with the super admin's key), from the rule catalogue as the module's data ships
 * it: the device keys of the rule engine's module, the interface keys of the logical group module
 * but the interface's device, each as "key id_key type id" with its name, and the string and
 * numeric operators.
 */
class InterfaceDiscoveryRulePropsJobTest {

    /**
     * The super admin's key, taken once for the whole class and passed with every WebApp call.
     */
    private static String key;

    @BeforeAll
    static void rows() throws Exception {
        SchemaLoader.load();
        NmsUtil.webNMSModulesStarted = true;
        new DBConfPopulator().populate();
        key = SuperAdmin.key();
    }

    @Test
    void theShippedKeysAndOperatorsAreOffered() throws Exception {
        JSONObject props = new JSONObject(WebApp.call(key, "GET", "/api/json/discovery/getInterfaceDiscoveryRuleProps"));
        JSONArray device = props.getJSONObject("DEVICEPROPERTIES").getJSONArray("PROPERTIES");
        // Seven device keys and six interface keys, in the order the shipped data has them. A key
        // reads "key id_key type id", so "105_1" is key 105 of type 1.
        assertEquals(7, device.length());
        assertEquals("105_1", device.getJSONObject(4).getString("ruleKey"));
        assertEquals("IP Address", device.getJSONObject(4).getString("ruleName"));
        JSONArray intf = props.getJSONArray("INTERFACEPROPERTIES");
        assertEquals(6, intf.length());
        // Position 2 and position 5 both come from the interface keys. Their type ids differ (1
        // and 2).
        assertEquals("503_1", intf.getJSONObject(2).getString("ruleKey"));
        assertEquals("506_2", intf.getJSONObject(5).getString("ruleKey"));
        assertEquals("Speed", intf.getJSONObject(5).getString("ruleName"));
        assertEquals(6, props.getJSONArray("STRINGOPERATORS").length());
        assertEquals(6, props.getJSONArray("NUMERICOPERATORS").length());
    }
}
