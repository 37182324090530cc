package com.adventnet.me.opmanager.server.discovery;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.me.opmanager.server.SuperAdmin;
import com.adventnet.me.opmanager.server.WebApp;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.SchemaLoader;
import com.calvodex.opmanager.server.util.DBConfPopulator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The interface discovery rule properties (the discovery API's getInterfaceDiscoveryRuleProps,
 * through WebApp with the super admin's key): the interface rule keys (rule type 5) of the logical
 * group module, read from the rule tables through their module mapping, each as "key id_key type
 * id" with its name, in key order; the seventh is not offered.
 */
class InterfaceDiscoveryRulePropsJobTest {

    private static String key;

    @BeforeAll
    static void rows() throws Exception {
        SchemaLoader.load();
        NmsUtil.webNMSModulesStarted = true;
        // the logical group module as the module's data ships it
        new DBConfPopulator().populate();
        clean();
        // no data file ships rule types and keys, and the program has no operation that adds them
        OpManagerDBUtil.updateRows("INSERT INTO RULETYPES (RTID, RULETYPE, DISPLAYNAME, SUPPORTEDOS) VALUES (?, ?, ?, ?)", 5, "INTFPROPS", "Interface", "all");
        OpManagerDBUtil.updateRows("INSERT INTO RULETYPESVSMODULES (RTID, MODULEID) SELECT ?, MODULEID FROM OPMModule WHERE MODULENAME=?", 5, "logicalgroup");
        for (int id = 9507; id >= 9501; id--) {
            OpManagerDBUtil.updateRows("INSERT INTO RULEKEYS (RULEKEYID, RULEKEYTYPEID, RTID, DISPLAYNAME) VALUES (?, ?, ?, ?)", id, 1, 5, "Key " + id);
        }
        key = SuperAdmin.key();
    }

    @AfterAll
    static void clean() throws Exception {
        OpManagerDBUtil.updateRows("DELETE FROM RULEKEYS WHERE RULEKEYID BETWEEN ? AND ?", 9501, 9507);
        OpManagerDBUtil.updateRows("DELETE FROM RULETYPESVSMODULES WHERE RTID=?", 5);
        OpManagerDBUtil.updateRows("DELETE FROM RULETYPES WHERE RULETYPE=?", "INTFPROPS");
    }

    @Test
    void theInterfaceKeysOfTheLogicalGroupModuleAreOffered() throws Exception {
        JSONArray keys = new JSONObject(WebApp.call(key, "GET", "/api/json/discovery/getInterfaceDiscoveryRuleProps")).getJSONArray("INTERFACEPROPERTIES");
        assertEquals(6, keys.length());
        assertEquals("9501_1", keys.getJSONObject(0).getString("ruleKey"));
        assertEquals("Key 9501", keys.getJSONObject(0).getString("ruleName"));
        assertEquals("9506_1", keys.getJSONObject(5).getString("ruleKey"));
    }
}
