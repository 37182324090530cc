/*
 * Adds a user through the same listener the program uses, switches two-factor sign-in to TOTP, and
 * checks that the user gets a handler and a TOTP secret. It then inserts two remembered-browser
 * tokens on either side of the configured validity and runs the cleanup. Finally it turns
 * two-factor off and confirms that the user's handler and tokens are gone. The finally block turns
 * two-factor off even when a check fails, so no other test runs with TOTP still in force.
 */
package com.adventnet.me.itom.framework.usermgmnt.tfa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.me.opmanager.server.OPMUserConfigListener;
import com.adventnet.me.opmanager.server.util.MickeyLiteUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.SchemaLoader;
import com.calvodex.opmanager.server.util.DBConfPopulator;

import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Two-factor sign-in while TOTP is the kind in force (TFAUtil.configureTFA): a new user gets the
 * TOTP handler and a secret; the token cleanup drops the remembered-browser tokens older than the
 * cookie validity and keeps the newer ones; turning two-factor off takes every user's handler and
 * token away.
 */
class TFAUtilTest {

    @BeforeAll
    static void schema() throws Exception {
        SchemaLoader.load();
        NmsUtil.webNMSModulesStarted = true;
        new DBConfPopulator().populate();
    }

    @Test
    void totpForNewUserTokenCleanupAndDisable() throws Exception {
        // The timestamp makes the user name unique, so repeated runs never hit an existing user.
        String name = "tfa" + System.nanoTime() + "@example.com";
        Properties add = new Properties();
        add.setProperty("userName", name);
        add.setProperty("password", "pw");
        add.setProperty("group", "Operator");
        // The user is created before TOTP is configured, and the check below confirms it starts
        // with no two-factor handler; handleNewUser is what gives it one.
        new OPMUserConfigListener().update(add, 1);
        Long userId = MickeyLiteUtil.getUserId(name);
        assertFalse(AuthUtil.isTwofactorLoginEnabled(userId));

        // Turning two-factor off first means configureTFA always starts from the off state,
        // whatever an earlier run left behind.
        TFAUtil.disableTFA();
        // The 7 is the validity the cleanup measures against: the 8-day-old token is past it and
        // goes, while the 6-day-old one is within it and stays.
        assertTrue(TFAUtil.configureTFA(TFAUtil.TOTP, 7));
        try {
            TFAUtil.handleNewUser(userId);
            assertTrue(AuthUtil.isTwofactorLoginEnabled(userId));
            assertEquals(TOTPTwoFactorAuth.class.getName(), AuthUtil.getTwoFactorImpl(userId).getClass().getName());
            assertFalse(DataAccess.get("TOTPDetails", new Criteria(new Column("TOTPDetails", "USER_ID"), userId, 0)).isEmpty());

            // tokens of browsers trusted 8 and 6 days ago (the program adds them when they are trusted)
            long day = 24L * 60 * 60 * 1000;
            DataObject tokens = DataAccess.constructDataObject();
            for (String age : new String[] {"8", "6"}) {
                Row token = new Row("TFATokenDetails");
                token.set("USER_ID", userId);
                token.set("TOKEN", age);
                // Each token's value is its age in days, and its CREATED_TIME is now minus that
                // many days; 8 * day is computed as a long because day is a long. Using the age as
                // the value lets the assertion below name the survivor.
                token.set("CREATED_TIME", System.currentTimeMillis() - Integer.parseInt(age) * day);
                tokens.addRow(token);
            }
            DataAccess.add(tokens);
            TFAUtil.twoFactorTokenCleanUp();
            DataObject left = DataAccess.get("TFATokenDetails", new Criteria(new Column("TFATokenDetails", "USER_ID"), userId, 0));
            assertEquals(1, left.size("TFATokenDetails"));
            // One token must be left, and it must be the "6" token; this shows the cleanup removed
            // the older one rather than just any one.
            assertEquals("6", left.getFirstValue("TFATokenDetails", "TOKEN"));
        } finally {
            TFAUtil.disableTFA();
        }
        assertFalse(AuthUtil.isTwofactorLoginEnabled(userId));
        // The tokens are checked after two-factor is turned off, and even the 6-day token kept by
        // the cleanup must be gone.
        assertTrue(DataAccess.get("TFATokenDetails", new Criteria(new Column("TFATokenDetails", "USER_ID"), userId, 0)).isEmpty());
        assertFalse((Boolean) TFAUtil.getTFAConfig().get("enabled"));
    }
}
