/*
 * Discovers interfaces for a batch of devices in parallel and bulk-loads the results into the
 * database. The public entry points resolve a device list and call doInvoke. doInvoke reads the
 * devices' existing interfaces and sub-interfaces and packs them, with a shared
 * IntfBulkFileHandler and MO id counter, into one IntfParams. It then schedules one
 * GetAllInterfaces task per known node on a fresh Scheduler. A shared AtomicInteger counts
 * finished devices, and doWait polls it until it equals the device count; after that the scheduler
 * is stopped and the row files written by the tasks are closed and loaded table by table.
 */
package com.me.opmanager.server.discovery.intf;

import com.adventnet.management.scheduler.Scheduler;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.intfmonitoring.IntfTemplatesDBUtil;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpmCommonUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.netwatch.DiscoveryAPI;
import com.adventnet.nms.topodb.SnmpNode;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.extranet.remote.communication.fw.probe.NOCServerCommAPI;
import com.me.opmanager.server.util.DBDumpUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class InterfaceDiscovery {

    /**
     * Default pool size when threads.conf gives none: 20 threads per processor, e.g. 160 on an
     * 8-processor host; doInvoke still caps it by the device count and by 300.
     */
    private static final int WORKER_COUNT = Runtime.getRuntime().availableProcessors() * 20;
    /**
     * Error file name passed to every DBDumpUtil load in loadDataFromFile.
     */
    private static final String ERRFILENAME = "sqlerr_intfdiscovery.txt";
    
    /**
     * Number of devices in the current run; doWait compares the progress counter against it.
     */
    int total_count;

    /**
     * Progress counter shared with every task of a run and reset to zero at the start of doInvoke;
     * a device counts once it is skipped here or accounted for by its task, and the run only
     * finishes when this reaches total_count.
     */
    AtomicInteger counter = new AtomicInteger(0);
    final TopoAPI topo;

    public InterfaceDiscovery() {
        topo = (TopoAPI) NmsUtil.getAPI("TopoAPI");
    }

    /**
     * Accepts a comma-separated device list, or the token $SelectAll$ for every device returned by
     * OpManagerDBUtil, and runs with rediscovery on and no rediscovery properties. Returns at once
     * for null or empty input or on the lite edition. Being synchronized with startDiscovery, only
     * one run per instance proceeds at a time, which the shared counter and total_count rely on.
     */
    public synchronized void startIntfDiscovery(String devices, IntfFilterObject filter) {
        if (devices == null || devices.isEmpty() || NmsUtil.isOPMLiteEdition) {
            return;
        }
        final List devicesList;
        if (devices.equals("$SelectAll$")) {
            devicesList = OpManagerDBUtil.getInstance().getAllDevices(new ArrayList());
        } else {
            devicesList = getDevices(devices);
        }
        doInvoke(devicesList, true, filter, null);
    }

    /**
     * Same as startIntfDiscovery but takes an already split list and passes the caller's
     * rediscovery properties through to the tasks.
     */
    public synchronized void startDiscovery(final List<String> devices, final Properties rediscoveryProps, final IntfFilterObject filter) {
        if (devices == null || devices.isEmpty() || NmsUtil.isOPMLiteEdition) {
            return;
        }
        doInvoke(devices, true, filter, rediscoveryProps);
    }

    /**
     * Splits on commas without trimming, so "a, b" yields "a" and " b"; empty entries in the
     * middle are kept, while String.split drops trailing ones.
     */
    List getDevices(String devices) {
        String[] devices_arr = devices.split(",");
        List deviceList = new ArrayList(devices_arr.length);
        for (String device : devices_arr) {
            deviceList.add(device);
        }
        return deviceList;
    }

    /**
     * Runs one discovery pass synchronously: it returns only after every device has been counted
     * and the bulk files are loaded. Any exception is printed and swallowed, so callers get no
     * failure signal.
     */
    void doInvoke(final List devices, final boolean doRediscovery, IntfFilterObject filter, Properties rediscoveryProps) {
        try {
            counter.set(0);
            total_count = devices.size();
            int conf_intf_threads = getTheWorkersCount();
            // Pool size is the smaller of device count and configured threads, then capped at 300;
            // e.g. 50 devices with 160 configured gives 50, and 1000 devices with 500 configured
            // gives 300.
            int workers_count = total_count < conf_intf_threads ? total_count : conf_intf_threads;
            workers_count = workers_count > 300 ? 300 : workers_count;
            DiscoveryAPI.println("#InterfaceDiscovery## Interface Discovery workers_count ..." + workers_count + " total device count :: " + total_count);
            // A new scheduler per run, named with the current time, so runs do not share worker
            // threads.
            Scheduler intf_disc_scheduler = Scheduler.createScheduler("InterfaceDiscovery_" + System.currentTimeMillis(), workers_count);
            intf_disc_scheduler.start();
            final IntfBulkFileHandler bfh = new IntfBulkFileHandler();
            final AtomicLong moid_counter;
            // With leeEnabled the MO id sequence continues from MODBUtil; otherwise ids for this
            // run start from a fresh counter at 0.
            if (NmsUtil.leeEnabled) {
                moid_counter = MODBUtil.getInstance().getMOCounterID();
            } else {
                moid_counter = new AtomicLong(0);
            }
            // Existing interface and sub-interface maps are loaded once for all devices before any
            // task starts, so tasks read them instead of querying per device.
            final IntfParams params = new IntfParams(topo, bfh, moid_counter, getDeviceVsIntf(devices), getDeviceVsSubIntf(devices), doRediscovery, filter, rediscoveryProps);

            DiscoveryAPI.println("#InterfaceDiscovery## Interface Discovery started ...");
            final Iterator itr = devices.iterator();
            String deviceName;
            while (itr.hasNext()) {
                deviceName = (String) itr.next();
                SnmpNode node = (SnmpNode) topo.getNode(deviceName);
                // Devices with no topology node get no task, so they must be counted here or
                // doWait would never see the counter reach total_count.
                if (node == null) {
                    counter.incrementAndGet();
                    DiscoveryAPI.println("#InterfaceDiscovery## SnmpNode is NULL for the device ..." + deviceName);
                    continue;
                }
                // Scheduled for the current time, so each task is eligible to run at once on a
                // free worker.
                intf_disc_scheduler.scheduleTask(new GetAllInterfaces(node, counter, params), System.currentTimeMillis());
            }
            // The scheduler is stopped and files are closed only after every device is counted, so
            // no task is still writing rows when the channels close.
            doWait();
            intf_disc_scheduler.stopThis();
            doFinalize(bfh);
        } catch (Exception x) {
            x.printStackTrace();
        }
    }

    /**
     * Polls every 100 ms until the counter equals total_count; there is no timeout, and an
     * interruption is ignored and polling resumes.
     */
    private void doWait() {
        DiscoveryAPI.println("#InterfaceDiscovery## Before waiting in Interface discovery doWait ...");
        do {
            try {
                Thread.sleep(100);
            } catch (InterruptedException ex) {
            }
        } while (total_count != counter.get());
        DiscoveryAPI.println("#InterfaceDiscovery## After waiting in doWait ...");
    }

    /**
     * Closes all writer channels first so the data files are complete before they are handed to
     * the bulk loader.
     */
    void doFinalize(IntfBulkFileHandler bfh) {
        bfh.closeAll();
        executeUpdate(bfh);
        DiscoveryAPI.println("#InterfaceDiscovery## Interface discovery finished ...");
    }

    /**
     * AvailabilityElementID files are loaded first, which also feeds MANAGEDOBJECTID, and the loop
     * then skips that table; the remaining tables follow in the order of bfh.tableNames.
     */
    void executeUpdate(IntfBulkFileHandler bfh) {
        loadDataFromFile(IntfBulkFileHandler.AVAILABILITYELEMENTID, bfh.tableVsFiles.get(IntfBulkFileHandler.AVAILABILITYELEMENTID));
        for (String tableName : bfh.tableNames) {
            if (tableName.equals(IntfBulkFileHandler.AVAILABILITYELEMENTID)) {
                continue;
            }
            List<String> files = bfh.tableVsFiles.get(tableName);
            loadDataFromFile(tableName, files);
        }
    }
    
    /**
     * On a successful load each file is forwarded when the server role is 2 and then deleted,
     * while a file whose load fails stays in the state folder. Errors are caught per file, so one
     * bad file does not stop the rest.
     */
    void loadDataFromFile(String tableName, List<String> files) {
        for (String fileName : files) {
            try {
                boolean dumpStatus;
                if (tableName.equals(IntfBulkFileHandler.AVAILABILITYELEMENTID)) {
                    // availability element ids are also loaded into the MANAGEDOBJECTID table
                    String availFile = IntfBulkFileHandler.createFile("MANAGEDOBJECTID");
                    // The copy gets its own MANAGEDOBJECTID file name, so the original can still
                    // be loaded into its own table below and deleted independently.
                    OpmCommonUtil.copyFile(new File(fileName), new File(availFile), true);
                    dumpStatus = DBDumpUtil.getInstance().loadDataFromFile(availFile, "MANAGEDOBJECTID", DBDumpUtil.COLUMN_SEPERATOR, null, null, ERRFILENAME, false);
                    if (dumpStatus) {
                        if (NmsUtil.getServerRole() == 2) {
                            NOCServerCommAPI.getInstance().copyAndSendHPFile(availFile, "MANAGEDOBJECTID", 1, 1);
                        }
                        DBDumpUtil.getInstance().deleteFile(availFile);
                    }
                }
                // Runs for every table, including AvailabilityElementID after its MANAGEDOBJECTID
                // copy.
                dumpStatus = DBDumpUtil.getInstance().loadDataFromFile(fileName, tableName, DBDumpUtil.COLUMN_SEPERATOR, null, null, ERRFILENAME, false);
                if (dumpStatus) {
                    if (NmsUtil.getServerRole() == 2) {
                        NOCServerCommAPI.getInstance().copyAndSendHPFile(fileName, tableName, 1, 1);
                    }
                    DBDumpUtil.getInstance().deleteFile(fileName);
                }
            } catch (Exception x) {
                x.printStackTrace();
            }
        }
    }

    /**
     * Names each thread with a fixed prefix and its creation time.
     */
    class InterfaceDiscoveryTF implements ThreadFactory {

        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "Interface_Discovery_" + new Date());
            return t;
        }
    }

    /**
     * Read-only bundle shared by every GetAllInterfaces task of one run, so all tasks write to the
     * same file handler and draw ids from the same counter.
     */
    static class IntfParams {

        final TopoAPI topo;
        final IntfBulkFileHandler bfh;
        final AtomicLong moid_counter;
        final Map<String, Map<Long, String>> deviceVsIntf;
        final Map<String, Map<String, String>> deviceVsSubIntf;
        final boolean doRediscovery;
        final IntfFilterObject filter;
        final Properties rediscoveryProps;
        final boolean logReport;
        final Map<Long, Properties> intfTemplatesMap;

        IntfParams(TopoAPI topo, IntfBulkFileHandler bfh, AtomicLong moid_counter, Map<String, Map<Long, String>> deviceVsIntf, Map<String, Map<String, String>> deviceVsSubIntf, boolean doRediscovery, IntfFilterObject filter, Properties rediscoveryProps) {
            this.topo = topo;
            this.bfh = bfh;
            this.moid_counter = moid_counter;
            this.deviceVsIntf = deviceVsIntf;
            this.deviceVsSubIntf = deviceVsSubIntf;
            this.doRediscovery = doRediscovery;
            this.filter = filter;
            this.rediscoveryProps = rediscoveryProps;
            // logReport is true only when rediscoveryProps is present and its logReport property
            // parses as true.
            this.logReport = rediscoveryProps != null ? Boolean.parseBoolean(rediscoveryProps.getProperty("logReport", "false")) : false;
            // Default interface template values are read once per run here, not per task.
            this.intfTemplatesMap = IntfTemplatesDBUtil.getInstance().getDefaultTemplateValues();
        }
    }

    /**
     * Maps each parent device to its sub-interfaces, keyed by IFINDEX joined to the TopoObject
     * IPADDRESS with '~' (index 3 gives "3~" followed by the address), with the interface NAME as
     * value. On any exception, the entries read so far are returned.
     */
    public Map<String, Map<String, String>> getDeviceVsSubIntf(List devices) {
        final Map<String, Map<String, String>> toRet = new HashMap<>();
        ResultSet rs = null;
        PreparedStatement ps = null;
        try {
            int size = devices.size();
            StringBuffer sb = new StringBuffer("select ip.PARENTNODE, si.IFINDEX, si.NAME, topo.IPADDRESS from SnmpInterface si inner join IpAddress ip on si.NAME=ip.NAME and si.ISSUBINTERFACE = 'true' inner join TopoObject topo on topo.name = si.name where ip.PARENTNODE IN(");
            // One placeholder per device, then the trailing comma is cut: three devices give
            // "?,?,?".
            for (int i = 0; i < size; i++) {
                sb.append("?,");
            }
            sb.setLength(sb.length() - 1);
            sb.append(") order by PARENTNODE");
            NmsUtil.relapi.getConnectionPool();
            ps = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement(sb.toString());

            for (int i = 0; i < size; i++) {
                ps.setString(i + 1, (String) devices.get(i));
            }

            rs = NmsUtil.relapi.executeQuery(ps);

            while (rs.next()) {
                String parentNode = rs.getString(1);
                String ifIndex = rs.getString(2);
                String ifName = rs.getString(3);
                String ipAddress = rs.getString(4);
                String ifIndIpAddr = ifIndex + '~' + ipAddress;
                // Reuses the device's inner map when one exists; rows arrive ordered by
                // PARENTNODE, but the lookup works in any order.
                final Map<String, String> indexVsSubIfname = toRet.get(parentNode) == null ? new HashMap<String, String>() : toRet.get(parentNode);
                indexVsSubIfname.put(ifIndIpAddr, ifName);
                toRet.put(parentNode, indexVsSubIfname);
            }
        } catch (Exception x) {
            x.printStackTrace();
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        return toRet;
    }

    /**
     * Maps each parent device to its non-sub-interfaces as IFINDEX (read as a long) to interface
     * NAME; devices with none are absent from the result. Exceptions are printed and the partial
     * map is returned.
     */
    public Map<String, Map<Long, String>> getDeviceVsIntf(List devices) {
        final Map<String, Map<Long, String>> toRet = new HashMap<>();
        ResultSet rs = null;
        PreparedStatement ps = null;
        try {
            int size = devices.size();
            StringBuffer sb = new StringBuffer("select ip.PARENTNODE, si.IFINDEX, si.NAME from SnmpInterface si, IpAddress ip where si.NAME=ip.NAME and si.ISSUBINTERFACE = 'false' and ip.PARENTNODE IN(");
            for (int i = 0; i < size; i++) {
                sb.append("?,");
            }
            sb.setLength(sb.length() - 1);
            sb.append(") order by PARENTNODE");
            NmsUtil.relapi.getConnectionPool();
            ps = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement(sb.toString());

            for (int i = 0; i < size; i++) {
                ps.setString(i + 1, (String) devices.get(i));
            }

            rs = NmsUtil.relapi.executeQuery(ps);
            DiscoveryAPI.println("#InterfaceDiscovery## Interface discovery getDeviceVsIntf query :: " + ps);
            while (rs.next()) {
                String parentNode = rs.getString(1);
                Long ifIndex = rs.getLong(2);
                String ifName = rs.getString(3);
                final Map<Long, String> indexVsName = toRet.get(parentNode) == null ? new HashMap<Long, String>() : toRet.get(parentNode);
                indexVsName.put(ifIndex, ifName);
                toRet.put(parentNode, indexVsName);
            }
        } catch (Exception x) {
            x.printStackTrace();
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        DiscoveryAPI.println("#InterfaceDiscovery## Interface discovery getDeviceVsIntf :: " + toRet);
        return toRet;
    }

    /**
     * Builds a quoted, comma-separated list of the trimmed device names, e.g. a and b give
     * 'a','b'; the regex removes the final comma.
     */
    private String getParentNodeCriteria(List devices) {
        StringBuilder criteria = new StringBuilder("");
        String quote = "'";
        String comma = ",";
        final Iterator itr = devices.iterator();
        while (itr.hasNext()) {
            criteria.append(quote).append(((String) itr.next()).trim()).append(quote).append(comma);
        }
        return criteria.toString().replaceAll("," + "$", "");
    }

    /**
     * Reads conf/threads.conf, relative to the working directory, for a line "INTF_DISCOVERY <n>"
     * (name matched ignoring case) and returns n from the first such line. Falls back to
     * WORKER_COUNT when the file is missing or unreadable, has no such line, or n is not an
     * integer.
     */
    public int getTheWorkersCount() {
        File ff = new File("conf/threads.conf");
        if (!ff.exists()) {
            return WORKER_COUNT;
        }
        String line = null;
        try (BufferedReader is = new BufferedReader(new InputStreamReader(new FileInputStream(ff)));) {
            while ((line = is.readLine()) != null) {
                // Only lines with # in the first column are comments; an indented # line is split
                // into tokens like any other.
                if (line.trim().equals("") || line.startsWith("#")) {
                    continue;
                }
                StringTokenizer tok = new StringTokenizer(line);
                // Lines with other than two tokens are logged and skipped; a two-token line for
                // another name is skipped silently.
                if (tok.countTokens() == 2) {
                    String s = tok.nextToken();
                    int numb = WORKER_COUNT;
                    try {
                        numb = Integer.parseInt(tok.nextToken());
                    } catch (NumberFormatException nfe) {
                    }
                    if (s.equalsIgnoreCase("INTF_DISCOVERY")) {
                        return numb;
                    }
                } else {
                    OpManagerLogger.printLog(3, "Invalid line in the conf file threads.conf :" + line);
                }
            }
        } catch (Exception x) {
            OpManagerLogger.printErr(3, "Scheduler  File read Error:threads.conf : ", x);
        }
        return WORKER_COUNT;
    }
}
