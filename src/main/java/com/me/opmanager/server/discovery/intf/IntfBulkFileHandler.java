/*
 * Collects rows for bulk loading into per-table data files under a state folder. The handler
 * creates one IntfFileManager per table name. Each manager appends rows through an IntfFileWriter
 * and rolls to a fresh file once the current one passes MAXROWCOUNT rows, recording every file it
 * creates in tableVsFiles. Many threads can push to one manager. closeAll must run after all rows
 * are pushed, since it closes every channel before the files are read back and loaded.
 */
package com.me.opmanager.server.discovery.intf;

import com.adventnet.me.itom.framework.fos.ITOMFosUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

public class IntfBulkFileHandler {

    static final String MANAGEDOBJECT = "ManagedObject";

    static final String TOPOOBJECT = "TopoObject";
    static final String IPADDRESS = "IpAddress";
    static final String SNMPINTERFACE = "SnmpInterface";
    static final String POLLEDDATA = "PolledData";
    static final String AVAILABILITYELEMENTID = "AvailabilityElementID";

    static final String INTFTHRESHOLDSEVERITY = "IntfThresholdSeverity";
    static final String INTFUTILTHRESHOLD = "IntfUtilThreshold";
    static final String INTFDISCTHRESHOLD = "IntfDiscThreshold";
    static final String INTFERRTHRESHOLD = "IntfErrorThreshold";
    
    /**
     * Not final: init switches it to the FOS state folder, and every later createFile call in the
     * process uses the switched path.
     */
    static String STATE_DIR = NmsUtil.AIM_ROOT + File.separator + "state" + File.separator + "discovery" + File.separator;

    /**
     * Row threshold for rolling to a new file; push rolls only once the count is above it, e.g. at
     * 100001 rows.
     */
    static final int MAXROWCOUNT = 100000;

    /**
     * One manager per table name; a table whose manager could not be built is missing here.
     */
    ConcurrentHashMap<String, IntfFileManager> fileManagers;
    /**
     * Table name to the data files created for it, in creation order; read by the loader after
     * closeAll.
     */
    Map<String, List<String>> tableVsFiles;
    String[] tableNames = null;

    /**
     * checkDir runs before init, so the default folder is created even when init then switches to
     * the FOS folder, which createFile creates on first use.
     */
    IntfBulkFileHandler() {
        checkDir();
        fileManagers = new ConcurrentHashMap<>(6);
        tableVsFiles = new ConcurrentHashMap<>();
        init();
    }

    void init() {
        tableNames = new String[]{AVAILABILITYELEMENTID, POLLEDDATA, SNMPINTERFACE, IPADDRESS, TOPOOBJECT, MANAGEDOBJECT, INTFTHRESHOLDSEVERITY, INTFUTILTHRESHOLD, INTFDISCTHRESHOLD, INTFERRTHRESHOLD};
        // The switch happens before setValues, so the first file of every table is created
        // under the FOS folder too.
        if (ITOMFosUtil.getInstance().isMickeyFosEnabled()) {
            STATE_DIR = ITOMFosUtil.getInstance().getFOSStateFolder() + "discovery" + File.separator;
        }
        setValues(tableNames);
    }

    /**
     * mkdir creates only the last folder level, so parent folders must already exist; failures are
     * printed and ignored.
     */
    static void checkDir() {
        try {
            File file = new File(STATE_DIR);
            if (!file.exists()) {
                file.mkdir();
            }
        } catch (Exception x) {
            x.printStackTrace();
        }
    }

    /**
     * A failing table is printed and skipped, so the other tables still get managers.
     */
    void setValues(String[] tables) {
        for (String table : tables) {
            try {
                IntfFileManager fileManager = new IntfFileManager(table);
                fileManagers.put(table, fileManager);
            } catch (Exception x) {
                x.printStackTrace();
            }
        }
    }

    static public String createFile(String table) {
        checkDir();
        // Names are the table plus the current time in milliseconds with a .dat suffix; an
        // existing file of that name is left as it is.
        String fileName = STATE_DIR + table + "_" + System.currentTimeMillis() + ".dat";
        try {
            File f = new File(fileName);
            if (!f.exists()) {
                f.createNewFile();
            }
        } catch (Exception x) {
            x.printStackTrace();
        }
        return fileName;
    }

    /**
     * Errors are caught per manager, so every table still gets its channels closed.
     */
    void closeAll() {
        for (IntfFileManager fileManager : fileManagers.values()) {
            try {
                fileManager.flush();
            } catch (Exception x) {
                x.printStackTrace();
            }
        }
    }

    /**
     * Appends rows to one data file and counts them in the table's line counter; flush closes
     * its channel.
     */
    static class IntfFileWriter {

        private final FileChannel channel;
        private final AtomicLong lineCounter;

        IntfFileWriter(String fileName, AtomicLong lineCounter) throws IOException {
            this.channel = FileChannel.open(Paths.get(fileName), StandardOpenOption.WRITE, StandardOpenOption.APPEND);
            this.lineCounter = lineCounter;
        }

        /** Writes the row (already ended by its row separator) in one piece. */
        synchronized void write(String line) throws IOException {
            ByteBuffer buf = ByteBuffer.wrap(line.getBytes(StandardCharsets.UTF_8));
            while (buf.hasRemaining()) {
                channel.write(buf);
            }
            lineCounter.incrementAndGet();
        }

        FileChannel getChannel() {
            return channel;
        }
    }

    class IntfFileManager {

        /**
         * Every writer created for the table, kept so flush can close rolled-over files as well as
         * the current one.
         */
        private ConcurrentHashMap<UUID, IntfFileWriter> fileWriters = new ConcurrentHashMap<>();
        /**
         * Row count of the current file only; each roll replaces it with a fresh counter.
         */
        private AtomicLong lineCounter;
        private UUID currentFileWriterId;
        private final String tableName;
        private final ReentrantLock lock;

        public IntfFileManager(String tableName) throws IOException {
            this.tableName = tableName;
            // Fair lock, so threads waiting to roll are served in arrival order.
            lock = new ReentrantLock(true);
            setNewFileWriter(true);
        }

        /**
         * Uses the writer that was current when the call started unless the count has passed
         * MAXROWCOUNT, in which case it rolls first. Write errors are printed and the row is not
         * retried.
         */
        public void push(String line) {
            try {
                UUID fileWriterId = currentFileWriterId;
                if (lineCounter.get() > MAXROWCOUNT) {
                    setNewFileWriter(false);
                    fileWriterId = currentFileWriterId;
                }
                fileWriters.get(fileWriterId).write(line);
            } catch (Exception x) {
                x.printStackTrace();
            }
        }

        /**
         * With isNewFile true a file is always created; otherwise the count is checked again under
         * the lock, so when several threads see an overflowing count only the first rolls and the
         * rest return.
         */
        private void setNewFileWriter(boolean isNewFile) throws IOException {
            try {
                lock.lock();
                if (!isNewFile && lineCounter.get() < MAXROWCOUNT) {
                    return;
                }

                UUID fileWriterId = UUID.randomUUID();
                String fileName = createFile(tableName);
                File tempFile = new File(fileName);
                // The new file is used only when its canonical path lies under server.home and
                // contains no ".."; otherwise the current writer and counter stay unchanged.
                if (tempFile.getCanonicalPath().contains("..") || !(tempFile.getCanonicalPath().startsWith(new File(System.getProperty("server.home")).getCanonicalPath()))) {
                    OpManagerLogger.printLog(1, "Bulk File Handler operation Skipped, since filepath is invalid/outof scope ");
                    return;
                }
                AtomicLong newCounter = new AtomicLong(0);
                fileWriters.put(fileWriterId, new IntfFileWriter(fileName, newCounter));
                // The counter and current id are switched only after the writer is registered in
                // fileWriters.
                lineCounter = newCounter;
                currentFileWriterId = fileWriterId;
                // The table's list is created with its first file and reused for each later roll.
                List fileLists = tableVsFiles.get(tableName) == null ? new CopyOnWriteArrayList() : tableVsFiles.get(tableName);
                fileLists.add(fileName);
                tableVsFiles.put(tableName, fileLists);
            } finally {
                lock.unlock();
            }
        }

        /**
         * Closes the channel of every writer, including rolled-over ones; rows pushed afterwards
         * cannot be written.
         */
        public void flush() throws IOException {
            for (Map.Entry<UUID, IntfFileWriter> entry : fileWriters.entrySet()) {
                fileWriters.get(entry.getKey()).getChannel().close();
            }
        }
    }
}
