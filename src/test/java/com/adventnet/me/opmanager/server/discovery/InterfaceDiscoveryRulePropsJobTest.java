package com.adventnet.me.opmanager.server.discovery;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.SchemaLoader;
import com.calvodex.opmanager.server.util.DBConfPopulator;

import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The interface discovery rule properties (getInterfaceDiscoveryRuleProps): the interface rule
 * keys (rule type 5) of the logical group module, read from the rule tables through their module
 * mapping, each as "key id_key type id" with its name, in key order; the seventh is not offered.
 */
class InterfaceDiscoveryRulePropsJobTest {

    @BeforeAll
    static void rows() throws Exception {
        SchemaLoader.load();
        // the logical group module as the module's data ships it
        new DBConfPopulator().populate();
        clean();
        // no data file ships rule types and keys, and the program has no operation that adds them
        NmsUtil.relapi.execute("INSERT INTO RULETYPES (RTID, RULETYPE, DISPLAYNAME, SUPPORTEDOS) VALUES (5, 'INTFPROPS', 'Interface', 'all')");
        NmsUtil.relapi.execute("INSERT INTO RULETYPESVSMODULES (RTID, MODULEID) SELECT 5, MODULEID FROM OPMModule WHERE MODULENAME='logicalgroup'");
        for (int key = 9507; key >= 9501; key--) {
            NmsUtil.relapi.execute("INSERT INTO RULEKEYS (RULEKEYID, RULEKEYTYPEID, RTID, DISPLAYNAME) VALUES (" + key + ", 1, 5, 'Key " + key + "')");
        }
    }

    @AfterAll
    static void clean() throws Exception {
        NmsUtil.relapi.execute("DELETE FROM RULEKEYS WHERE RULEKEYID BETWEEN 9501 AND 9507");
        NmsUtil.relapi.execute("DELETE FROM RULETYPESVSMODULES WHERE RTID=5");
        NmsUtil.relapi.execute("DELETE FROM RULETYPES WHERE RULETYPE='INTFPROPS'");
    }

    @Test
    void theInterfaceKeysOfTheLogicalGroupModuleAreOffered() {
        Map props = InterfaceDiscoveryUtil.getInstance().getIntfDiscCriteriaProps();
        List keys = (List) props.get("INTERFACEPROPERTIES");
        assertEquals(6, keys.size());
        assertEquals("9501_1", ((Properties) keys.get(0)).getProperty("ruleKey"));
        assertEquals("Key 9501", ((Properties) keys.get(0)).getProperty("ruleName"));
        assertEquals("9506_1", ((Properties) keys.get(5)).getProperty("ruleKey"));
    }
}
