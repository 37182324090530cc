/*
 * Stores a DeviceExpert feed login through one CommonUtilPlugin and reads it back through
 * getDeviceExpertParams. It then checks that the login URL is built from protocol, host and port
 * alone. The plugin is deleted afterwards whether or not the checks pass.
 */
package com.adventnet.me.opmanager.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.SchemaLoader;

import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The feed login of the integrated DeviceExpert (CommonUtilPlugin): saved with a user and password,
 * its settings give them back for the feed's sign-in, and its login address carries neither.
 */
class CommonUtilPluginTest {

    /**
     * Runs once before the class's tests; the static flag set here is never reset, so it stays on
     * for later tests in the same JVM.
     */
    @BeforeAll
    static void schema() throws Exception {
        SchemaLoader.load();
        NmsUtil.webNMSModulesStarted = true;
    }

    @Test
    void theDeviceExpertLoginAddressCarriesNoCredentials() throws Exception {
        CommonUtilPlugin plugin = new CommonUtilPlugin();
        Properties login = new Properties();
        login.setProperty("protocol", "https");
        login.setProperty("host", "deviceexpert.example.com");
        login.setProperty("port", "6060");
        login.setProperty("userName", "feeduser");
        login.setProperty("password", "feedpass");
        try {
            plugin.addDeviceExpertFeedLoginParameters(login);
            Properties saved = plugin.getDeviceExpertParams();
            assertEquals("feeduser", saved.getProperty("userName"));
            assertEquals("feedpass", saved.getProperty("password"));
            String loginUrl = plugin.getPluginProps("DeviceExpert").getProperty("loginUrl");
            assertTrue(loginUrl.startsWith("https://deviceexpert.example.com:6060/NCMContainer.cc"), loginUrl);
            assertFalse(loginUrl.contains("feedpass") || loginUrl.contains("feeduser"), loginUrl);
        } finally {
            // Deleting in finally keeps a failed assertion from leaving the DeviceExpert plugin
            // saved for later tests.
            plugin.deletePlugin("DeviceExpert");
        }
    }
}
