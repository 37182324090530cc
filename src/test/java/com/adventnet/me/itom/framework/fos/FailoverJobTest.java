package com.adventnet.me.itom.framework.fos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.mfw.ToolProcess;
import com.adventnet.persistence.SchemaLoader;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Failover on a single server: the checks that the service's start makes (ITOMFosUtil) find no
 * failover pair, this server the primary with no peer and not in standby; the failover tools run
 * and end with their "failover not enabled" status (2).
 */
class FailoverJobTest {

    @BeforeAll
    static void schema() throws Exception {
        SchemaLoader.load();
    }

    @Test
    void singleServerIsThePrimaryWithNoPeer() throws Exception {
        ITOMFosUtil fos = ITOMFosUtil.getInstance();
        assertFalse(fos.isMickeyFosEnabled());
        assertTrue(fos.isPrimary());
        assertFalse(fos.isInStandbyMode());
        assertNull(fos.getPeerIP());
        assertNull(ITOMFosDbUtil.getServingNodeIP());

        // A fresh name per run, so a param left by an earlier run cannot meet this one.
        String name = "JOBTEST_" + System.nanoTime();
        assertTrue(fos.updateOrAddFosParams(name, "1"));
        // Updating an existing name replaces its value; it must show both in the table and in the
        // cached params.
        assertTrue(fos.updateOrAddFosParams(name, "2"));
        assertEquals("2", fos.getFosParamsValueFromDB(name));
        assertEquals("2", fos.getFosParams().getProperty(name));
        assertTrue(fos.deleteFromFosParam(name));
        assertNull(fos.getFosParamsValueFromDB(name));

        // Both tools end with status 2, failover not enabled, on a single server.
        assertEquals(2, ToolProcess.run(FosServerStatusCheck.class, null).exitCode);
        assertEquals(2, ToolProcess.run(FOSDetailsUpdator.class, null).exitCode);
    }
}
