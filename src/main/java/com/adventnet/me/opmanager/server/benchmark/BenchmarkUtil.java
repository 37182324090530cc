package com.adventnet.me.opmanager.server.benchmark;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.FileConstants;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

/**
 * The benchmark settings: whether feature usage (metrackupload) and device template details
 * (dtdetailsupload) may be uploaded, from benchmark.conf in the configuration folder. Nothing is
 * uploaded unless the setting says true.
 */
public class BenchmarkUtil {

    public static final String BENCHMARK_CONF = FileConstants.CONF_DIR + "benchmark.conf";

    private static BenchmarkUtil util = null;

    private BenchmarkUtil() {
    }

    public static synchronized BenchmarkUtil getInstance() {
        if (util == null) {
            util = new BenchmarkUtil();
        }
        return util;
    }

    /**
     * The file is read on every call, so an edit takes effect without a restart. A missing file,
     * an unreadable file or a missing key all give false.
     */
    public boolean fetchBenchMarkProps(String param) {
        File conf = new File(BENCHMARK_CONF);
        if (!conf.exists()) {
            return false;
        }
        Properties props = new Properties();
        try (FileInputStream in = new FileInputStream(conf)) {
            props.load(in);
        } catch (Exception e) {
            OpManagerLogger.printLog(2, "BenchmarkUtil: could not read " + BENCHMARK_CONF + ": " + e.getMessage());
            return false;
        }
        // Only "true" counts, in any case and with surrounding spaces ignored. Any other value
        // gives false.
        return "true".equalsIgnoreCase(props.getProperty(param, "false").trim());
    }
}
