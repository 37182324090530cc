package com.calvodex.opmanager.server.discovery;

import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;

import org.junit.jupiter.api.Test;

/**
 * An IPv6 ping where the raw socket cannot be opened (no RockSaw library, plain Java): Ipv6Util's
 * native ping ends with no reply once the wait is over, instead of waiting for ever.
 */
class Ping6Test {

    @Test
    void pingWithoutRawSocketEndsWithNoReply() {
        assertTrue(assertTimeoutPreemptively(Duration.ofSeconds(60), () -> new Ipv6Util().nativePing6("::1")).isEmpty());
    }
}
