/*
 * Starts an in-memory LDAP directory on the loopback address and runs the monitor's test against
 * it twice with one shared Properties. The first run sets only the port and must succeed. The
 * second adds simple authentication with a password the directory refuses, and must fail with the
 * bind-failure message. The directory is shut down in the finally block whether or not the asserts
 * pass.
 */
package com.adventnet.me.opmanager.discovery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.nms.applnfw.statuspoll.server.TestResult;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.net.InetAddress;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/**
 * The LDAP monitor's test (LDAPTest) against a directory on loopback: an anonymous connection
 * answers, and a monitor with an authentication method binds with it, so a bind that the directory
 * refuses fails the test.
 */
class LDAPMonitorTest {

    @Test
    void monitorBindsWithItsAuthenticationMethod() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        // Port 0 lets the system choose a free port; getListenPort below reads back the port
        // actually bound.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
        InMemoryDirectoryServer directory = new InMemoryDirectoryServer(config);
        directory.startListening();
        try {
            Properties props = new Properties();
            props.setProperty("portNo", String.valueOf(directory.getListenPort()));
            assertTrue(test(props).getTestSucceded());

            // The same Properties object is reused, so this run keeps portNo from above and only
            // adds the authentication settings.
            props.setProperty("authenticationMethod", "simple");
            props.setProperty("password", "wrong");
            TestResult refused = test(props);
            assertFalse(refused.getTestSucceded());
            assertEquals("LDAP bind request failed", refused.getMessageToMgr());
        } finally {
            // The argument true also closes any client connections still open.
            directory.shutDown(true);
        }
    }

    /**
     * Each call builds a fresh LDAPTest, so the two runs share nothing but the Properties passed
     * in.
     */
    private static TestResult test(Properties props) {
        LDAPTest ldap = new LDAPTest();
        ldap.setTargetAddress("127.0.0.1");
        ldap.setProperties(props);
        return ldap.test();
    }
}
