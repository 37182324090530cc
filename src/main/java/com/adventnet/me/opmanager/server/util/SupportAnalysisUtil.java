package com.adventnet.me.opmanager.server.util;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.PureUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.ThreadInfo;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The data for the analysis of a performance problem: when a self monitoring threshold is
 * violated, a snapshot of the resource consumption (top processes by CPU and memory, the Java
 * heap and the threads) is written to logs/supportAnalysis, beside the thread dumps
 * (GenerateThreadDump, in its folder ThreadDump); these are zipped for download or into the support
 * folder.
 */
public class SupportAnalysisUtil {

    private static SupportAnalysisUtil instance = null;

    private static final String SNAPSHOT_DIR = "logs" + File.separator + "supportAnalysis";
    /** The oldest snapshots are removed beyond this count. */
    private static final int MAX_SNAPSHOTS = 20;

    /**
     * Created on first use. The method is synchronized so that two first calls cannot create two
     * instances.
     */
    public static synchronized SupportAnalysisUtil getInstance() {
        if (instance == null) {
            instance = new SupportAnalysisUtil();
        }
        return instance;
    }

    private File snapshotDir() {
        return new File(PureUtils.rootDir, SNAPSHOT_DIR);
    }

    /** Writes a snapshot of the resource consumption of the machine and of this server. */
    public synchronized void collectResourceConsumption() throws Exception {
        File dir = snapshotDir();
        dir.mkdirs();
        // Year first and zero padded, so sorting by name is sorting by time. The pruning below
        // relies on this.
        String stamp = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date());
        File file = new File(dir, "ResourceConsumption_" + stamp + ".txt");
        try (PrintWriter out = new PrintWriter(new FileOutputStream(file), false, StandardCharsets.UTF_8)) {
            out.println("Time : " + new Date());
            out.println("---- Top processes by CPU (%)");
            for (Map.Entry<String, String> e : SystemInfoUtil.getInstance().getProcessVsUsage("cpu", 10).entrySet()) {
                out.println(e.getKey() + " : " + e.getValue());
            }
            out.println("---- Top processes by memory (%)");
            for (Map.Entry<String, String> e : SystemInfoUtil.getInstance().getProcessVsUsage("memory", 10).entrySet()) {
                out.println(e.getKey() + " : " + e.getValue());
            }
            MemoryMXBean memory = ManagementFactory.getMemoryMXBean();
            out.println("---- Java heap : " + memory.getHeapMemoryUsage());
            out.println("---- Java non heap : " + memory.getNonHeapMemoryUsage());
            out.println("---- Threads");
            for (ThreadInfo info : ManagementFactory.getThreadMXBean().dumpAllThreads(false, false)) {
                out.print(info.toString());
            }
        }
        // Listed after the new file is written, so the new file counts. With 21 files the oldest
        // one goes and 20 remain.
        File[] snapshots = dir.listFiles((d, n) -> n.startsWith("ResourceConsumption_"));
        if (snapshots != null && snapshots.length > MAX_SNAPSHOTS) {
            java.util.Arrays.sort(snapshots, (a, b) -> a.getName().compareTo(b.getName()));
            for (int i = 0; i < snapshots.length - MAX_SNAPSHOTS; i++) {
                // The result of delete is not checked. A file that cannot be deleted stays and is
                // counted again next time.
                snapshots[i].delete();
            }
        }
        OpManagerLogger.printLog(2, "SupportAnalysisUtil :: Resource consumption written to " + file.getName());
    }

    /**
     * Zips the snapshots: for download into the temp folder, else into the support folder. The
     * path of the zip relative to the installation folder; null when there is nothing to zip.
     */
    public String createZipOfSupportAnalysis(boolean forDownload) {
        // This is null when the folder does not exist yet, which happens before the first
        // snapshot.
        File[] files = snapshotDir().listFiles();
        if (files == null || files.length == 0) {
            OpManagerLogger.printLog(2, "SupportAnalysisUtil :: No support analysis data to zip");
            return null;
        }
        // A download name carries the current milliseconds, so two downloads do not overwrite each
        // other. The support zip has a fixed name and replaces the previous one.
        String relPath = forDownload
                ? "temp" + File.separator + "SupportAnalysis_" + System.currentTimeMillis() + ".zip"
                : "support" + File.separator + "SupportAnalysis.zip";
        File zip = new File(PureUtils.rootDir, relPath);
        zip.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (Path f : (Iterable<Path>) Files.walk(snapshotDir().toPath()).filter(Files::isRegularFile)::iterator) {
                out.putNextEntry(new ZipEntry("supportAnalysis/" + snapshotDir().toPath().relativize(f).toString().replace(File.separatorChar, '/')));
                Files.copy(f, out);
                out.closeEntry();
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "SupportAnalysisUtil :: Unable to zip the support analysis data", e);
            return null;
        }
        return relPath;
    }
}
