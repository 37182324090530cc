package com.adventnet.me.opmanager.server.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.SchemaLoader;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The business views that the users of an AD group may see are kept, serialized, with the domain
 * and filter (AD_Authorization.GROUP_ID), read back, and replaced by an update.
 */
class OPMADCredentialHandlerTest {

    @BeforeAll
    static void schema() throws Exception {
        SchemaLoader.load();
        NmsUtil.webNMSModulesStarted = true;
    }

    @Test
    void businessViewsOfAnADGroupAreKeptAndReplaced() throws Exception {
        long domain = System.nanoTime();
        OPMADCredentialHandler handler = (OPMADCredentialHandler) OPMADCredentialHandler.getInstance();

        handler.addOPMADAuthConfig(domain, 5L, new Long[] {3L, 4L});
        assertArrayEquals(new Long[] {3L, 4L}, handler.getOPMADAuthConfig(domain, 5L));

        handler.updateOPMADAuthconfig(domain, 5L, new Long[] {9L});
        assertArrayEquals(new Long[] {9L}, handler.getOPMADAuthConfig(domain, 5L));
    }
}
