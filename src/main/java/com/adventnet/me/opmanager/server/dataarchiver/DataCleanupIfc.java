package com.adventnet.me.opmanager.server.dataarchiver;

import java.util.Properties;

/**
 * A cleanup job: removes the data older than its settings say.
 */
public interface DataCleanupIfc {

    /**
     * False means the cleanup failed; CleanupRunnable only logs it.
     */
    public boolean doCleanup(Properties prop);
}
