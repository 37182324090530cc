package com.adventnet.me.opmanager.server.util;

import com.adventnet.nms.util.PureUtils;

import java.io.File;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Names for temporary files under the server's temp directory, unique within the running server.
 */
public class GenerateTempFileName {

    /**
     * The counter is seeded with the start time, so names made after a restart usually differ from
     * those of the earlier run.
     */
    private static final AtomicLong COUNTER = new AtomicLong(System.currentTimeMillis());

    public static String getNextTempFileNameAbsPath(String extension) {
        File dir = new File(PureUtils.rootDir, "temp");
        dir.mkdirs();
        // The extension is appended as given and must carry its own dot. For example, ".pdf" gives
        // tmp_<n>.pdf.
        return new File(dir, "tmp_" + COUNTER.incrementAndGet() + (extension == null ? "" : extension)).getAbsolutePath();
    }
}
