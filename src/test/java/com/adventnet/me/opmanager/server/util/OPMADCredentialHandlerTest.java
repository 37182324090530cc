package com.adventnet.me.opmanager.server.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.SchemaLoader;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The business views that the users of an AD group may see (kept serialized with the domain and
 * filter, AD_Authorization.GROUP_ID): a business view that is deleted is dropped from them, the
 * others are kept.
 */
class OPMADCredentialHandlerTest {

    @BeforeAll
    static void schema() throws Exception {
        SchemaLoader.load();
        NmsUtil.webNMSModulesStarted = true;
    }

    @Test
    void aDeletedBusinessViewIsDroppedFromTheGroupsViews() throws Exception {
        // nanoTime makes the domain ID and the view names unique to each run.
        long domain = System.nanoTime();
        BusinessViewUtil views = BusinessViewUtil.getInstance();
        long kept = views.addBusinessView("adjob" + domain + "kept", "adjob kept", false, false);
        long deleted = views.addBusinessView("adjob" + domain + "deleted", "adjob deleted", false, false);
        OPMADCredentialHandler handler = OPMADCredentialHandler.getInstance();
        // 5L is the group whose views are kept. Both views are stored for it.
        handler.addOPMADAuthConfig(domain, 5L, new Long[] {kept, deleted});

        assertTrue(views.deleteBusinessView(deleted));
        // Only the kept view is left, and the array comparison also checks that it is the sole
        // entry.
        assertArrayEquals(new Long[] {kept}, handler.getOPMADAuthConfig(domain, 5L));
    }
}
