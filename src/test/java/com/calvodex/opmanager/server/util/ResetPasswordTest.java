/*
 * Checks the ResetPassword tool by running it as a separate process with typed answers. First, the
 * user config listener gives the super admin a fresh password, and a reload of the module data
 * must leave the password row count unchanged. Then "n" and "yes" must leave that password
 * working, while "y" must make "admin" sign in and set IS_DEF_PWD_CHANGED to "reset". The finally
 * block writes the captured hash, salt, algorithm and property back through plain SQL, so the
 * account ends as it began whether the assertions pass or fail.
 */
package com.calvodex.opmanager.server.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.me.itom.framework.usermgmnt.ITOMAAAUtil;
import com.adventnet.me.opmanager.server.OPMUserConfigListener;
import com.adventnet.me.opmanager.server.SuperAdmin;
import com.adventnet.mfw.ToolProcess;
import com.adventnet.persistence.SchemaLoader;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The ResetPassword tool, run as its script runs it: asked "y", it resets the super admin's
 * password to "admin" (the old one no longer signs in) and marks it to be changed at the next
 * sign-in; "n" or another answer leaves the password as it was. The module's data, loaded again at
 * each start, adds no password row once the super admin's password was changed.
 */
class ResetPasswordTest {

    private static String superAdmin;

    @BeforeAll
    static void superAdmin() throws Exception {
        // The schema must be loaded before the module data is populated, and both must happen
        // before SuperAdmin.ensure; its returned name keys every lookup in the test.
        SchemaLoader.load();
        loadModuleData();
        superAdmin = SuperAdmin.ensure();
    }

    /** The module's data as the start loads it, from the installation folder. */
    private static void loadModuleData() throws Exception {
        String home = System.getProperty("server.home");
        // Points server.home at target/classes only for this call, so the module's data files are
        // found as in an installation.
        System.setProperty("server.home", new File("target/classes").getAbsolutePath());
        try {
            new DBConfPopulator().populate();
        } finally {
            // Puts back the earlier value, or clears the property if none was set, so later code
            // sees what it saw before.
            if (home == null) {
                System.clearProperty("server.home");
            } else {
                System.setProperty("server.home", home);
            }
        }
    }

    @Test
    void resetsTheSuperAdminPasswordOnlyWhenConfirmed() throws Exception {
        // The stored password fields and the default-password status are captured first; both are
        // written back in the finally block.
        AuthDBUtil.Account before = AuthDBUtil.getAccount(superAdmin, "-", "System");
        String statusBefore = defaultPasswordStatus(before.userId);
        try {
            Properties change = new Properties();
            change.setProperty("userName", superAdmin);
            // The nanoTime suffix makes the password differ on each run, so a value left by an
            // earlier run cannot pass verification.
            change.setProperty("newPassword", "Current-" + System.nanoTime());
            new OPMUserConfigListener().update(change, 2);
            // Counting before and after the reload shows that the reload inserts no password row
            // once the password was changed.
            long passwords = passwordRows();
            loadModuleData();
            assertEquals(passwords, passwordRows());

            assertEquals(0, ToolProcess.run(ResetPassword.class, "n\n").exitCode);
            assertTrue(ITOMAAAUtil.verifyLocalAuth(superAdmin, change.getProperty("newPassword")));
            // Only the exact answer "y" confirms; "yes" prints "Invalid Option!" yet still exits
            // with 0.
            ToolProcess invalid = ToolProcess.run(ResetPassword.class, "yes\n");
            assertEquals(0, invalid.exitCode);
            assertTrue(invalid.output.contains("Invalid Option!"), invalid.output);
            assertTrue(ITOMAAAUtil.verifyLocalAuth(superAdmin, change.getProperty("newPassword")));

            ToolProcess reset = ToolProcess.run(ResetPassword.class, "y\n");
            assertEquals(0, reset.exitCode, reset.output);
            assertTrue(ITOMAAAUtil.verifyLocalAuth(superAdmin, "admin"), reset.output);
            assertFalse(ITOMAAAUtil.verifyLocalAuth(superAdmin, change.getProperty("newPassword")));
            assertEquals("reset", defaultPasswordStatus(before.userId));
        } finally {
            // The rows are restored by PASSWORD_ID with direct SQL, because both the new password
            // and "admin" have replaced the original hash.
            try (Connection c = RelationalAPI.getInstance().getConnection();
                    PreparedStatement ps = c.prepareStatement("UPDATE AaaPassword SET PASSWORD=?, SALT=?, ALGORITHM=? WHERE PASSWORD_ID=?")) {
                ps.setString(1, before.password);
                ps.setString(2, before.salt);
                ps.setString(3, before.algorithm);
                ps.setLong(4, before.passwordId);
                ps.executeUpdate();
            }
            // A null status means no property row existed, so the row the reset created is
            // deleted; the user id is then parameter 1, otherwise 2.
            try (Connection c = RelationalAPI.getInstance().getConnection();
                    PreparedStatement ps = c.prepareStatement(statusBefore == null ? "DELETE FROM AaaUserProperty WHERE USER_ID=? AND PROP_NAME='IS_DEF_PWD_CHANGED'"
                        : "UPDATE AaaUserProperty SET PROP_VALUE=? WHERE USER_ID=? AND PROP_NAME='IS_DEF_PWD_CHANGED'")) {
                if (statusBefore != null) {
                    ps.setString(1, statusBefore);
                }
                ps.setLong(statusBefore == null ? 1 : 2, before.userId);
                ps.executeUpdate();
            }
        }
    }

    /**
     * Counts the rows of every account, not only the super admin's.
     */
    private static long passwordRows() throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection();
                PreparedStatement ps = c.prepareStatement("SELECT COUNT(*) FROM AaaPassword"); ResultSet rs = ps.executeQuery()) {
            rs.next();
            return rs.getLong(1);
        }
    }

    /**
     * Returns null when the user has no IS_DEF_PWD_CHANGED row.
     */
    private static String defaultPasswordStatus(long userId) throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection();
                PreparedStatement ps = c.prepareStatement("SELECT PROP_VALUE FROM AaaUserProperty WHERE USER_ID=? AND PROP_NAME='IS_DEF_PWD_CHANGED'")) {
            ps.setLong(1, userId);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }
}
