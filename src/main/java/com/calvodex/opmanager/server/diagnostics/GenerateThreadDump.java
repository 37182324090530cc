/*
 * Writes JVM thread dumps to text files under logs/supportAnalysis/ThreadDump in the server root
 * and limits how many are kept per dump type by deleting the oldest. One lazily created instance
 * holds the folder paths and, per type, a file name prefix, a cap and an AtomicInteger file
 * counter seeded from the files already on disk. Every generate overload ends in
 * generateThreadDump, which for each requested dump rolls old files and picks a timestamped name
 * under the instance lock, then writes the dump outside the lock. The caller gets back a list of
 * maps holding each new file's name and path relative to the server root.
 */
package com.calvodex.opmanager.server.diagnostics;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.PureUtils;

import java.io.File;
import java.io.FileWriter;
import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.lang.management.MonitorInfo;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class GenerateThreadDump {
    /**
     * Set in the constructor and read by the dump and basic-info methods.
     */
    private static ThreadMXBean tmbean;
    private static GenerateThreadDump threadDump = null;

    private String supportAnalysis ;
    private String relativeFolderPath ;
    private String absoluteFolderPath ;
    /**
     * Indexed by THREAD_DUMP and DC_THREAD_DUMP; the same index selects the counter in
     * threadDumpCount and the cap in maxThreadDumps, and each entry is also the file name prefix.
     */
    private String[] threadDumpType ;
    /**
     * Running file count per type, raised after each dump and set from disk again only when
     * rolling runs.
     */
    private AtomicInteger[] threadDumpCount ;
    private HashMap<Integer, Integer> maxThreadDumps;

    public static final int THREAD_DUMP = 0;
    public static final int DC_THREAD_DUMP = 1;

    private GenerateThreadDump(){
        tmbean = ManagementFactory.getThreadMXBean();
        supportAnalysis = PureUtils.rootDir+File.separator+"logs"+File.separator+"supportAnalysis"+File.separator;
        relativeFolderPath = File.separator+"logs"+File.separator+"supportAnalysis"+File.separator+"ThreadDump"+File.separator;
        absoluteFolderPath = supportAnalysis+File.separator+"ThreadDump"+File.separator;
        threadDumpType = new String[]  {"ThreadDump", "DataCollection_ThreadDump"};
        threadDumpCount = new AtomicInteger[threadDumpType.length];

        maxThreadDumps = new HashMap<>();
        maxThreadDumps.put(THREAD_DUMP, 10);
        // Caps per type: 10 general dumps and 2 data-collection dumps.
        maxThreadDumps.put(DC_THREAD_DUMP, 2);
        // Initialize with number of thread dumps in "{OpManTomcat}/logs/supportAnalysis/ThreadDump" folder
        for (int i = 0; i < threadDumpType.length; i++) {
            // Seeding from disk makes the cap apply to files left by earlier runs of the server.
            threadDumpCount[i] = new AtomicInteger(getThreadDumpFilesCount(threadDumpType[i]).intValue());
        }
    }

    public static synchronized GenerateThreadDump getInstance(){
        if(threadDump == null){
            threadDump = new GenerateThreadDump();
        }
        return threadDump;
    }

    /**
     * Defaults: one dump, no wait, basic info banner written, general dump type.
     */
    public List generate(){
        return generate(1, 0, true);
    }

    public List generate(boolean writeBasicInfo){
        return generate(1, 0, writeBasicInfo);
    }

    public List generate(int cnt, int interval){
        return generate(cnt, interval, true);
    }

    public List generate(int cnt, int interval, boolean writeBasicInfo){
        return generateThreadDump(cnt, interval, writeBasicInfo);
    }

    public List generate(int cnt, int interval, int type){
        return generateThreadDump(cnt, interval, true, type);
    }

    public List generate(int cnt, int interval, boolean writeBasicInfo, int type){
        return generateThreadDump(cnt, interval, writeBasicInfo, type);
    }

    private String getThreadDumpFileName(final String fileName, final String ext){
        // Year-first, zero-padded fields make names of one prefix sort by name in time order,
        // which rollThreadDumpFile relies on; resolution is one second.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
        Date currentDate = new Date(System.currentTimeMillis());
        return fileName+"_"+sdf.format(currentDate)+"."+ext;
    }

    /**
     * Get the current ThreadDump Count from "{OpManTomcat}/logs/supportAnalysis/ThreadDump" folder
     * @param type file name prefix of the thread dump type
     * @return Integer threadDumpCount
     */
    private Integer getThreadDumpFilesCount (String type) {
        Integer threadDumpCount = 0;

        String absoluteFolderPath = supportAnalysis+File.separator+"ThreadDump"+File.separator;
        try {
            File dir = new File(absoluteFolderPath);
            if (dir.exists()) {
                for (final File file : dir.listFiles()) {
                    // Counts names starting with the prefix and containing ".txt", leaving out a
                    // file named exactly ThreadDump.txt in any case. The prefix "ThreadDump" does
                    // not match "DataCollection_ThreadDump_..." names, so the two types are
                    // counted apart. A missing folder gives 0, and on an error it is logged and
                    // the count so far is returned.
                    if (file.getName().startsWith(type) && file.getName().contains(".txt") && !file.getName().equalsIgnoreCase("ThreadDump.txt")) {
                        threadDumpCount++;
                    }
                }
            }
        } catch(Exception e) {
            OpManagerLogger.DAIO_ERR.logException(e, 3);
        }
        return threadDumpCount;
    }

    private List generateThreadDump(final int cnt, final int interval, final boolean writeBasicInfo){
        return generateThreadDump(cnt, interval, writeBasicInfo, THREAD_DUMP);
    }

    /**
     * type must be THREAD_DUMP or DC_THREAD_DUMP; any other value throws inside the try, is
     * logged, and an empty list comes back. Any failure ends the loop and returns the entries made
     * so far.
     */
    private List generateThreadDump(final int cnt, final int interval, final boolean writeBasicInfo, final int type){
        String fileName;
        List files = new ArrayList();
        File file = new File(absoluteFolderPath);
        // The folder has to exist before rollThreadDumpFile lists it.
        if(!file.exists()){
            file.mkdirs();
        }
        try {
            for(int i=0;i<cnt;i++){
                // Rolling and naming run one caller at a time, so concurrent calls do not delete
                // the same files together; the slow dump write is kept outside the lock.
                synchronized(this) {
                    rollThreadDumpFile(threadDumpType[type], threadDumpCount[type], maxThreadDumps.get(type));
                    fileName = getThreadDumpFileName(threadDumpType[type], "txt");
                }
                // Each thread's stack is cut at 100 frames.
                generateThreadDump(absoluteFolderPath+fileName,100, writeBasicInfo);
                Map data = new HashMap();
                data.put("fileName",fileName);
                data.put("filePath",relativeFolderPath+fileName);
                files.add(data);
                // Raised after each dump so the next roll check sees the new file.
                threadDumpCount[type].incrementAndGet();
                // The wait follows every dump, the last one too: cnt 3 with interval 5 takes about
                // 15 seconds beyond the writing time, and interval 0 does not wait.
                Thread.sleep(interval*1000);
            }
        }catch (Exception e){
            OpManagerLogger.DAIO_ERR.logException(e, 3);
        }
        return files;
    }

    /**
     * Runs only once the counter has reached the cap. It resets the counter to the real number of
     * matching files, then deletes the rollingCount + 1 oldest, leaving cap - 1 files so the
     * coming dump brings the total back to the cap.
     */
    private void rollThreadDumpFile(final String type, AtomicInteger threadDumpCount, int maxThreadDumps){
        if (threadDumpCount.get() < maxThreadDumps) return;
        List files = new ArrayList();
        File dir = new File(absoluteFolderPath);
        for(final File file : dir.listFiles()){
            String fileName = file.getName();
            if(fileName.startsWith(type) && fileName.endsWith(".txt")){
                files.add(fileName);
            }
        }
        // Example: cap 10 with 12 files gives rollingCount 2, so indices 0 to 2 are deleted and 9
        // remain. With fewer files than the cap, rollingCount is negative, nothing is deleted and
        // only the counter is corrected.
        int count = files.size(), rollingCount = count - maxThreadDumps;
        threadDumpCount.set(count);
        if (count > 0)  {
            Collections.sort(files);

            for (int i = 0; i<=rollingCount; i++) {
                File file = new File(absoluteFolderPath + files.get(i));
                if (file.exists()) {
                    file.delete();
                    threadDumpCount.decrementAndGet();
                }
            }
        }

    }

    private void generateThreadDump(final String filePath, final int max_frames, final boolean writeBasicInfo) throws Exception{
        dumpThreadsWithLocks(filePath, max_frames, writeBasicInfo);
    }
    private void dumpThreadsWithLocks(final String filePath, final int max_frames, boolean writeBasicInfo) throws Exception{
        // Both flags are true so the result carries locked monitors and ownable synchronizers,
        // which getDumpStack prints.
        ThreadInfo tInfos[] = tmbean.dumpAllThreads(true, true);
        File file = new File(filePath);
        if(!file.exists()){
            file.createNewFile();
        }
        // FileWriter replaces any existing content. Write errors are logged and not rethrown, so
        // the caller still lists the file.
        try(FileWriter fw = new FileWriter(file);){
            if (writeBasicInfo) {
                fw.write(getBasicInfo() + "\n");
            }
            for (ThreadInfo tf : tInfos){
                fw.write(getDumpStack(tf,max_frames)+"\n");
            }
        }catch (Exception e){
            OpManagerLogger.DAIO_ERR.logException(e, 3);
        }
    }

    //Number of deadlocked Threads
    private int detectDeadlockCount(){
        // Covers only threads deadlocked on object monitors; the bean returns null when there are
        // none, which counts as 0.
        long ids [] = tmbean.findMonitorDeadlockedThreads();
        int deadlockedThreads = ids != null ? ids.length : 0 ;
        return deadlockedThreads;
    }

    /**
     * Each counter is read by its own call, so the values are not one consistent snapshot.
     */
    private Map getBasicThreadInfo(){
        DateFormat dateFormat = new SimpleDateFormat("EEE, d-MMM-yyyy HH:mm:ss");
        Date date = new Date();
        int deadLockCount = detectDeadlockCount();
        Map basicInfo = new HashMap();
        basicInfo.put("Generated At", dateFormat.format(date));
        basicInfo.put("JVM Version", System.getProperty("java.version"));
        basicInfo.put("Total Thread Count", tmbean.getThreadCount());
        basicInfo.put("Peak No Of Threads", tmbean.getPeakThreadCount());
        basicInfo.put("Daemon Threads", tmbean.getDaemonThreadCount());
        basicInfo.put("Threads Started", tmbean.getTotalStartedThreadCount());
        basicInfo.put("No. Of DeadLocks", deadLockCount);
        return basicInfo;
    }

    private String getBasicInfo(){
        String INDENT = "   ";
        StringBuilder basicThreadInfo = new StringBuilder();
        Map basicThreadInfoMap = getBasicThreadInfo();
        basicThreadInfo.append("\n").append("===================================");
        basicThreadInfo.append("\n").append(INDENT).append("Generated At  = ").append(basicThreadInfoMap.get("Generated At"));
        basicThreadInfo.append("\n").append(INDENT).append("JVM Version = ").append(basicThreadInfoMap.get("JVM Version"));
        basicThreadInfo.append("\n").append(INDENT).append("Total Thread Count = ").append(basicThreadInfoMap.get("Total Thread Count"));
        basicThreadInfo.append("\n").append(INDENT).append("Peak No Of Threads = ").append(basicThreadInfoMap.get("Peak No Of Threads"));
        basicThreadInfo.append("\n").append(INDENT).append("Daemon Threads     = ").append(basicThreadInfoMap.get("Daemon Threads"));
        basicThreadInfo.append("\n").append(INDENT).append("Threads Started    = ").append(basicThreadInfoMap.get("Threads Started"));
        basicThreadInfo.append("\n").append(INDENT).append("No. Of DeadLocks   = ").append(basicThreadInfoMap.get("No. Of DeadLocks"));
        basicThreadInfo.append("\n").append("====================================");
        return basicThreadInfo.toString();
    }

    /**
     * Layout: a header with name, id, state, lock and lock owner; up to max_frames frames, each
     * followed by the monitors locked at that depth; a "..." line if frames were cut; then the
     * locked synchronizers and a blank line.
     */
    private String getDumpStack(final ThreadInfo  info, final int max_frames){
        StringBuilder sb = new StringBuilder("\""  + info.getThreadName() + "\"" + " Id="
                        + info.getThreadId() + " " +info.getThreadState());

        if (info.getLockName() != null) {
            sb.append(" on " + info.getLockName());
        }
        if (info.getLockOwnerName() != null) {
            sb.append(" owned by \"" + info.getLockOwnerName()
                    + "\" Id=" + info.getLockOwnerId());
        }
        if (info.isSuspended()) {
            sb.append(" (suspended)");
        }
        if (info.isInNative()) {
            sb.append(" (in native)");
        }
        sb.append('\n');
        int i = 0;
        StackTraceElement[] stackTrace = info.getStackTrace();
        for (; i < stackTrace.length && i < max_frames; i++) {
            StackTraceElement ste = stackTrace[i];
            sb.append("\tat " + ste.toString());
            sb.append('\n');
            // The lock the thread blocks or waits on is shown under the top frame only, and only
            // in the BLOCKED, WAITING and TIMED_WAITING states.
            if (i == 0 && info.getLockInfo() != null) {
                Thread.State ts = info.getThreadState();
                switch (ts) {
                    case BLOCKED:
                        sb.append("\t-  blocked on " + info.getLockInfo());
                        sb.append('\n');
                        break;
                    case WAITING:
                        sb.append("\t-  waiting on " + info.getLockInfo());
                        sb.append('\n');
                        break;
                    case TIMED_WAITING:
                        sb.append("\t-  waiting on " + info.getLockInfo());
                        sb.append('\n');
                        break;
                    default:
                }
            }

            for (MonitorInfo mi : info.getLockedMonitors()) {
                // getLockedStackDepth is the frame index where the monitor was taken, so each
                // monitor prints under that frame.
                if (mi.getLockedStackDepth() == i) {
                    sb.append("\t-  locked " + mi);
                    sb.append('\n');
                }
            }

        }
        // i stops at max_frames when the trace is longer: 150 frames with a limit of 100 print 100
        // frames, then "...".
        if (i < stackTrace.length) {
            sb.append("\t...");
            sb.append('\n');
        }

        LockInfo[] locks = info.getLockedSynchronizers();
        if (locks.length > 0) {
            sb.append("\n\tNumber of locked synchronizers = " +locks.length);
            sb.append('\n');
            for (LockInfo li : locks) {
                sb.append("\t- " + li);
                sb.append('\n');
            }
        }
        sb.append('\n');
        return sb.toString();
    }

}
