package com.adventnet.me.opmanager.server;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.me.itom.framework.usermgmnt.ITOMAAAUtil;
import com.adventnet.me.opmanager.server.api.APIKeyGenerator;
import com.adventnet.me.opmanager.server.util.MickeyLiteUtil;
import com.adventnet.nms.authentication.UserConfigAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.SchemaLoader;
import com.calvodex.opmanager.server.util.DBConfPopulator;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Sign-in: a user added with the Operators privilege who gives a wrong password to the sign-in
 * servlet (WebApp) is refused, and no API key is made for it (ApiJobTest signs users in).
 */
class UserJobTest {

    @BeforeAll
    static void schema() throws Exception {
        SchemaLoader.load();
        NmsUtil.webNMSModulesStarted = true;
        new DBConfPopulator().populate();
        ITOMAAAUtil.loadRolesAndPermissions();
    }

    @Test
    void wrongPasswordIsRefusedWithoutAKey() throws Exception {
        String name = "operator" + System.nanoTime() + "@example.com";
        String password = "Pw-" + System.nanoTime();
        assertTrue(((UserConfigAPI) NmsUtil.getAPI("UserConfigAPI")).createNewAccount(name, "NULL", password, "Operators", 0, 0));

        JSONObject refused = WebApp.signIn(name, password + "x");
        assertTrue(refused.toString().contains("Failure"), refused.toString());
        assertFalse(new APIKeyGenerator().isAPIKeyExists(MickeyLiteUtil.getUserId(name)));
    }
}
