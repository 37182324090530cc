/*
 * Sets up the schema and database once. A single uniquely named user is then taken through the
 * listener's update calls and UserUtil's role update, with sign-in and role checks after each
 * step. The steps must run in this order: the password change, the role change and the deletion
 * each act on the user the step before left behind.
 */
package com.adventnet.me.opmanager.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.me.itom.framework.usermgmnt.ITOMAAAUtil;
import com.adventnet.me.opmanager.server.util.MickeyLiteUtil;
import com.adventnet.me.opmanager.server.util.UserUtil;
import com.adventnet.persistence.SchemaLoader;
import com.calvodex.opmanager.server.util.DBConfPopulator;

import java.io.File;
import java.util.Collections;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A user's life through the program's user configuration listener and UserUtil: its password
 * changed (the old one no longer signs in), its role changed (roles and description follow), and
 * the user deleted (it no longer signs in).
 */
class OPMUserConfigListenerTest {

    @BeforeAll
    static void schema() throws Exception {
        SchemaLoader.load();
        // The previous server.home is saved so the finally block can put it back, or clear it if
        // it was unset. Later code then sees the property as it was, even if population throws.
        String home = System.getProperty("server.home");
        System.setProperty("server.home", new File("target/classes").getAbsolutePath());
        try {
            new DBConfPopulator().populate();
        } finally {
            if (home == null) {
                System.clearProperty("server.home");
            } else {
                System.setProperty("server.home", home);
            }
        }
        // Runs only after population, once the database holds its rows.
        ITOMAAAUtil.loadRolesAndPermissions();
    }

    @Test
    void passwordRoleAndDeletion() throws Exception {
        OPMUserConfigListener listener = new OPMUserConfigListener();
        // System.nanoTime makes the name unique per run, so a user left over from an earlier run
        // cannot collide with this one.
        String name = "lifecycle" + System.nanoTime() + "@example.com";
        Properties add = new Properties();
        add.setProperty("userName", name);
        add.setProperty("password", "first-pw");
        add.setProperty("group", "Administrator");
        // The second argument differs per call here: 1 with a password and group adds the user, 2
        // with newPassword changes it, 3 with only the name deletes it.
        listener.update(add, 1);
        Long userId = MickeyLiteUtil.getUserId(name);
        assertEquals(Collections.singletonList("Administrator"), UserUtil.getInstance().getRoleListForUser(userId));
        assertTrue(ITOMAAAUtil.verifyLocalAuth(name, "first-pw"));

        Properties change = new Properties();
        change.setProperty("userName", name);
        change.setProperty("newPassword", "second-pw");
        listener.update(change, 2);
        assertFalse(ITOMAAAUtil.verifyLocalAuth(name, "first-pw"));
        assertTrue(ITOMAAAUtil.verifyLocalAuth(name, "second-pw"));

        // The assert below shows that Operator replaces Administrator rather than being added
        // beside it. The user's description follows the new role name.
        UserUtil.getInstance().updateUserRole(userId, AuthUtil.getRoleId("Operator"), Collections.<String>emptyList(), null);
        assertEquals(Collections.singletonList("Operator"), UserUtil.getInstance().getRoleListForUser(userId));
        assertEquals("Operator", AuthDBUtil.getObject("AaaUser", "DESCRIPTION", "USER_ID", userId));

        Properties delete = new Properties();
        delete.setProperty("userName", name);
        listener.update(delete, 3);
        // Once deleted, the name resolves to no user id, and its last password no longer signs in.
        assertNull(MickeyLiteUtil.getUserId(name));
        assertFalse(ITOMAAAUtil.verifyLocalAuth(name, "second-pw"));
    }
}
