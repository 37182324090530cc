package com.adventnet.me.itom.framework.usermgmnt.tfa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.me.opmanager.server.OPMUserConfigListener;
import com.adventnet.me.opmanager.server.util.MickeyLiteUtil;
import com.adventnet.persistence.SchemaLoader;
import com.calvodex.opmanager.server.util.DBConfPopulator;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Two-factor sign-in while TOTP is the kind in force: a new user gets the TOTP handler and a
 * secret; the token cleanup drops the remembered-browser tokens older than the cookie validity
 * and keeps the newer ones; turning two-factor off takes every user's handler and token away.
 */
class TFAUtilTest {

    @BeforeAll
    static void schema() throws Exception {
        SchemaLoader.load();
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
    }

    @Test
    void totpForNewUserTokenCleanupAndDisable() throws Exception {
        String name = "tfa" + System.nanoTime() + "@example.com";
        Properties add = new Properties();
        add.setProperty("userName", name);
        add.setProperty("password", "pw");
        add.setProperty("group", "Operator");
        new OPMUserConfigListener().update(add, 1);
        Long userId = MickeyLiteUtil.getUserId(name);
        assertFalse(AuthUtil.isTwofactorLoginEnabled(userId));

        TFAUtil.disableTFA();
        sql("INSERT INTO TFAConfig (TFA_TYPE, COOKIE_VALIDITY) VALUES ('TOTP_AUTHENTICATOR', 7)");
        try {
            TFAUtil.handleNewUser(userId);
            assertTrue(AuthUtil.isTwofactorLoginEnabled(userId));
            assertEquals(TOTPTwoFactorAuth.class.getName(), AuthUtil.getTwoFactorImpl(userId).getClass().getName());
            assertEquals(1, count("SELECT count(*) FROM TOTPDetails WHERE USER_ID=" + userId));

            long day = 24L * 60 * 60 * 1000;
            sql("INSERT INTO TFATokenDetails (USER_ID, TOKEN, CREATED_TIME) VALUES (" + userId + ", 'old', " + (System.currentTimeMillis() - 8 * day) + ")");
            sql("INSERT INTO TFATokenDetails (USER_ID, TOKEN, CREATED_TIME) VALUES (" + userId + ", 'new', " + (System.currentTimeMillis() - 6 * day) + ")");
            TFAUtil.twoFactorTokenCleanUp();
            assertEquals(0, count("SELECT count(*) FROM TFATokenDetails WHERE TOKEN='old' AND USER_ID=" + userId));
            assertEquals(1, count("SELECT count(*) FROM TFATokenDetails WHERE TOKEN='new' AND USER_ID=" + userId));
        } finally {
            TFAUtil.disableTFA();
        }
        assertFalse(AuthUtil.isTwofactorLoginEnabled(userId));
        assertEquals(0, count("SELECT count(*) FROM TFATokenDetails WHERE USER_ID=" + userId));
        assertFalse((Boolean) TFAUtil.getTFAConfig().get("enabled"));
    }

    private static void sql(String sql) throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            ps.executeUpdate();
        }
    }

    private static int count(String sql) throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = c.prepareStatement(sql);
                ResultSet rs = ps.executeQuery()) {
            rs.next();
            return rs.getInt(1);
        }
    }
}
