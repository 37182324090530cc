/*
 * Runs a fixed set of periodic repair jobs that find missing, orphaned, stale or inconsistent rows
 * in the topology, polling, availability, schedule and group tables, and then insert, update or
 * delete rows to bring them back in line. The private constructor, reached through getInstance,
 * builds a one-thread scheduled executor and schedules every job that getProblems returns, but
 * only when NmsUtil.isOPM or NmsUtil.isOPMPLUS is set. Each job is a ProblemObject that names a
 * public method of this class; ProblemRunnable looks that method up by name and invokes it on the
 * singleton. Most jobs read rows with SQL, queue parameterized statements as three index-aligned
 * lists (SQL text, values, value types) and hand them to executeUpdate, which runs them one at a
 * time. All jobs share the single executor thread, so no two jobs ever run at the same moment, and
 * a slow job delays the jobs queued behind it.
 */
package com.adventnet.me.opmanager.server.sm;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.itom.framework.ITOMSecurityUtil;
import com.adventnet.me.opmanager.server.availability.AvailabilityHandler;
import com.adventnet.me.opmanager.server.discovery.DiscoveryUtil;
import com.adventnet.me.opmanager.server.discovery.NetworkDiscovery;
import com.adventnet.me.opmanager.server.intfmonitoring.IntfDataPollHandler;
import com.adventnet.me.opmanager.server.scheduler.DoMaintenance;
import com.adventnet.me.opmanager.server.scheduler.ScheduleUtil;
import com.adventnet.me.opmanager.server.scheduler.persistence.DataObject;
import com.adventnet.me.opmanager.server.scheduler.persistence.PersistenceUtil;
import com.adventnet.me.opmanager.server.scheduler.persistence.Row;
import com.adventnet.me.opmanager.server.util.DeviceDetailsUtil;
import com.adventnet.me.opmanager.server.util.InterfaceHandlingDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.server.util.OpmanagerLogicalGroupCache;
import com.adventnet.me.opmanager.server.util.TopoDBUtil;
import com.adventnet.me.opmanager.server.util.UserScopeSyncUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.DefaultLogger;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.me.opmanager.wireless.discovery.WLCAPDiscovery;
import com.adventnet.nms.netwatch.DiscoveryAPI;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PollMgr;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.topodb.DBServer;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.Network;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.IPv6UtilManager;
import com.adventnet.nms.util.NetWatchUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.opmanager.server.dependencymapping.UnifiedLayer2MapSchedule;
import com.me.opmanager.server.discovery.intf.ReDiscoverIntfAPI;

import java.lang.reflect.Method;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.stream.Collectors;

public class ProblemHandler  {

    /**
     * Singleton that getInstance creates; ProblemRunnable reads this static field directly as the
     * target object for every reflective job call.
     */
    private static ProblemHandler handler = null;

    /**
     * Created only by the constructor when the product check passes; otherwise it stays null and
     * nothing is ever scheduled on it. Its single thread runs every job in turn.
     */
    private static ScheduledExecutorService executor = null;

    /**
     * Lazily creates the singleton, checking the field a second time under the class lock so that
     * two threads racing past the first check still construct only one instance. The first call
     * has a side effect: it schedules every job.
     */
    public static ProblemHandler getInstance()  {
        if (handler == null) {
            synchronized(ProblemHandler.class)  {
                handler = (handler == null) ? new ProblemHandler() : handler;
            }
        }
        return handler;
    }

    /**
     * Schedules jobs only when one of the two product flags is set; in any other case the instance
     * exists but has no executor and no jobs.
     */
    private ProblemHandler()    {
        if (NmsUtil.isOPM || NmsUtil.isOPMPLUS)
        {
            executor = Executors.newScheduledThreadPool(1);
            scheduleAll();
        }
    }

    /**
     * Registers each job from getProblems on the executor. Intervals are in minutes. A recurring
     * job starts 10 minutes after this call and then repeats at its interval; for example
     * handleMissingStatPD (1440) runs at minute 10 and again every 1440 minutes. A job with
     * interval -1 runs once after 600 seconds, which is also 10 minutes. Calling this method a
     * second time would register every job again.
     */
    public void scheduleAll()
    {
        try {
            // If building the list throws, for example on the interface setting or the group
            // interval parameter, the catch below prints the exception and no job at all is
            // scheduled.
            List<ProblemObject> taskList = getProblems();
            for (ProblemObject problem : taskList)  {
                long interval = problem.interval;
                ProblemRunnable runnable = new ProblemRunnable(problem);
                // -1 is the default that the single-argument ProblemObject constructor leaves in
                // place, and it marks a one-shot job.
                if(interval!=-1)
                {
                    executor.scheduleAtFixedRate(runnable, 10, interval, TimeUnit.MINUTES);
                }
                else
                {
                    // 10 * 60 seconds equals the 10-minute first delay that the recurring jobs
                    // get.
                    long initDelay=10*60L;
                    executor.schedule(runnable, initDelay, TimeUnit.SECONDS);
                }
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Describes one job: the name of the method to invoke and, optionally, a repeat interval in
     * minutes. The same object is passed to the job method at every run, so anything a job stores
     * in it carries over to that job's later runs.
     */
    public class ProblemObject  {
        /**
         * Must exactly match the name of a public method of ProblemHandler that takes one
         * ProblemObject. A misspelt name makes getMethod throw on each run, and ProblemRunnable
         * only prints that exception.
         */
        String problem;
        /**
         * Minutes between runs; -1 means the job runs only once.
         */
        long interval = -1;
        Map<String, Object> addnlProps;

        public ProblemObject(String problem)    {
            this.problem = problem;
        }

        public ProblemObject(String problem, long interval)    {
            this.problem = problem;
            this.interval = interval;
        }

        public void addProps(Map<String, Object> addnlProps)    {
            this.addnlProps = addnlProps;
        }
    }

    /**
     * Adapts a ProblemObject to Runnable so the executor can run it. The job is resolved by name
     * at each run, not when it is scheduled.
     */
    public class ProblemRunnable implements Runnable    {

        ProblemObject pObj;

        ProblemRunnable(ProblemObject pObj) {
            this.pObj = pObj;
        }

        public void run()   {
            try {
                // Class.getMethod returns only public methods, so a job method that is made
                // private or gets its parameter type changed can no longer be found by this
                // lookup.
                Method method = ProblemHandler.class.getMethod(pObj.problem, new Class[] {ProblemObject.class});
                // Invokes the job on the static singleton and discards the returned ProblemObject.
                method.invoke(ProblemHandler.handler, pObj);
            }
            catch(Exception ex) {
                // Catching here keeps exceptions from reaching the executor. For a fixed-rate
                // task, an exception thrown out of run would suppress all of its later runs.
                ex.printStackTrace();
            }
        }
    }

    /**
     * Builds the job list in the order it is scheduled. Some jobs are added only for certain
     * server roles, for an interface setting or for a configuration parameter. Jobs built without
     * an interval run once.
     */
    private List<ProblemObject> getProblems() throws Exception {
        // The map must hold a String under UNMANAGE_IDLE_INTERFACE. The cast and equalsIgnoreCase
        // call below would throw on a missing value, and that exception would leave scheduleAll
        // with no jobs.
        HashMap interfacesettings = InterfaceHandlingDBUtil.getInterfaceSettings();
        List<ProblemObject> taskList = new ArrayList<ProblemObject>();
        // 1 * 60 minutes means this job and the next one run hourly.
        taskList.add(new ProblemObject("reInitializeIntfCount", 1 * 60));
        taskList.add(new ProblemObject("reInitializeAPCount", 1 * 60));
        taskList.add(new ProblemObject("handleMissingStatPD", 24 * 60));
        taskList.add(new ProblemObject("handleMissingAvailElmID", 24 * 60));
        // handleParentNode is scheduled, as a one-shot job, only when the server role is 2.
        if (NmsUtil.getServerRole() == 2) {
            taskList.add(new ProblemObject("handleParentNode"));
        }
        taskList.add(new ProblemObject("handleInterface", 2 * 24 * 60));
        taskList.add(new ProblemObject("handleOrphanInterfacs", 24 * 60));
        taskList.add(new ProblemObject("handleMissingIntfStatPD", 24 * 60));
        taskList.add(new ProblemObject("handleDownTimeSchedule", 2 * 24 * 60));
        taskList.add(new ProblemObject("handleStartTableStrayEntries", 24 * 60));
        taskList.add(new ProblemObject("updateTopoObject", 24 * 60));
        // This job and the other jobs without an interval run once, 10 minutes after scheduling.
        taskList.add(new ProblemObject("handleDailyWeeklyDowntimeSchedule"));
        taskList.add(new ProblemObject("clearStaleIntfPDs"));
        taskList.add(new ProblemObject("handleMissingMOID", 24 * 60)); //Once in every 24 hour
        taskList.add(new ProblemObject("clearDefaultIntfAvailElmID", 24 * 60));
        taskList.add(new ProblemObject("syncUnifiedLayer2Map"));
        taskList.add(new ProblemObject("encryptIntfCommunity", 24 * 60));
        taskList.add(new ProblemObject("handleCustomFieldsTableStrayEntries"));
        // handleSubnets is added for every server role except 1.
        if (NmsUtil.getServerRole() != 1) {
            taskList.add(new ProblemObject("handleSubnets"));
        }
        // Idle interfaces are handled only when the setting equals "true", case-insensitively, and
        // the server role is not 1.
        if (((String) interfacesettings.get("UNMANAGE_IDLE_INTERFACE")).equalsIgnoreCase("true") && (NmsUtil.getServerRole() != 1)) {
            taskList.add(new ProblemObject("handleIdleInterfaces", 24 * 60)); //Once in every 24 hour
        }

        // To auto sync device groups status
        String groupTimeInterval = NmsUtil.getParameter("GROUP_STATUS_SCHEDULER_INTERVAL");
        // A null or empty parameter adds no group job. A value that is not a number makes
        // Integer.parseInt throw out of this method.
        if (groupTimeInterval != null && !groupTimeInterval.equals("")) {
            int interval = Integer.parseInt(groupTimeInterval);
            // The interval must lie between 60 and 2880 minutes, inclusive. For example, "120"
            // runs the group check every two hours, while "30" or "3000" silently adds no job.
            if (interval >= 60 && interval <= 48 * 60) {
                taskList.add(new ProblemObject("handleGroupStatus", interval));
            }
        }
        return taskList;
    }

    /**
     * Recomputes the stored interface count, then clears the interface details that
     * ReDiscoverIntfAPI holds. Like every job method, it returns its argument unchanged.
     */
    public ProblemObject reInitializeIntfCount(ProblemObject pObj)    {
        OpManagerLogger.printLog(1, "ProblemHandler :: Re-Initializing Interface Count.");
        InterfaceHandlingDBUtil.reInitializeIntfCount();
        ReDiscoverIntfAPI.removeIntfDetails();
        return pObj;
    }

    /**
     * Hourly job that delegates the access point count recalculation to WLCAPDiscovery.
     */
    public ProblemObject reInitializeAPCount(ProblemObject pObj)    {
        OpManagerLogger.printLog(1, "ProblemHandler :: Re-Initializing Access Points Count.");
        WLCAPDiscovery.reInitializeAPCount();
        return pObj;
    }

    /**
     * Collects orphan interfaces and, at the same time, queues community encryption updates for
     * every row the scan returns. The queued updates are executed before the orphans are deleted
     * through TopoAPI. Any exception stops the remaining steps and is printed.
     */
    public ProblemObject handleOrphanInterfacs(ProblemObject pObj)    {
        try {
            List<String> topoUpdateQueries = new ArrayList<String>();
            ArrayList<ArrayList> psStmtValues = new ArrayList<ArrayList>();
            ArrayList<ArrayList<Integer>> psStmtValTypes = new ArrayList<ArrayList<Integer>>();
            List<String> orphanInterfaces = fetchOrphanInterfaces(topoUpdateQueries, psStmtValues, psStmtValTypes);
            executeUpdate(topoUpdateQueries, psStmtValues, psStmtValTypes);
            deleteOrphanInterfaces(orphanInterfaces);
        }
        catch (Exception ex)    {
            ex.printStackTrace();
        }
        return pObj;
    }

    /**
     * Daily job that delegates to DeviceDetailsUtil.updateSnmpDevices on a new helper instance.
     */
    public ProblemObject updateTopoObject(ProblemObject pObj)    {
        DeviceDetailsUtil devdetails = new DeviceDetailsUtil();
        devdetails.updateSnmpDevices();
        return pObj;
    }
    /**
     * Finds devices that have no 'stat' PolledData row, builds one INSERT per device with its
     * parameter lists, and executes them one by one.
     */
    public ProblemObject handleMissingStatPD(ProblemObject pObj)    {
        // Skipped completely while network discovery is running. The daily schedule then retries
        // at the next interval.
        if(NetworkDiscovery.getInstance().isDiscoveryInProgress){return pObj;}
        List<Map<String, Object>> missingPDList = fetchMissingStatPDs();
        OpManagerLogger.printLog(1, "ProblemHandler  missing stat PD list " + missingPDList);
        ArrayList<ArrayList> psStmtValues = new ArrayList<ArrayList>();
        ArrayList<ArrayList<Integer>> psStmtValTypes = new ArrayList<ArrayList<Integer>>();
        List<String> insertQueries = constructPDQuery(missingPDList,psStmtValues,psStmtValTypes);
        OpManagerLogger.printLog(1, "ProblemHandler  missing stat insert PDQueries " + insertQueries);
        executeUpdate(insertQueries, psStmtValues, psStmtValTypes);
        return pObj;
    }

    /**
     * ProblemHandler::handleMissingIntfStatPD
     *
     * Handles missing IntfStats PolledData for all interfaces properly
     *
     * @param pObj ProblemObject
     *
     * @return ProblemObject
     *
     */
    public ProblemObject handleMissingIntfStatPD(ProblemObject pObj)    {
        // Runs in two steps: it builds property sets for interfaces that lack IntfStats data, then
        // adds each one through the PollAPI rather than with direct SQL.
        List<Properties> missingPDList = fetchMissingIntfStatPDs();
        updateIntfPD(missingPDList);
        return pObj;
    }

    /**
     * Daily job, scheduled only when idle-interface unmanaging is enabled; the work is done by
     * IntfDataPollHandler.
     */
    public ProblemObject handleIdleInterfaces(ProblemObject pObj)    {
        OpManagerLogger.printLog(1, "ProblemHandler  handleIdleInterfaces ");
        IntfDataPollHandler.getInstance().unManagedIdleInterfaces();
        return pObj;
    }

    /**
     * Gets MOID-to-name pairs for objects that have no AvailabilityElementID row, then adds each
     * one and opens its availability state.
     */
    public ProblemObject handleMissingAvailElmID(ProblemObject pObj)    {
        Map<Long, String> missingIDList = fetchMissingElementIDs();
        OpManagerLogger.printLog(1, "ProblemHandler  Availability ElementID missingIDList " + missingIDList);

        insertAvailQuery(missingIDList);

        return pObj;
    }

    /**
     * One-shot job that deletes INTF PolledData whose agent no longer exists as an
     * OpManagerObject, using a single DELETE with one bound value per poll ID.
     */
    public ProblemObject clearStaleIntfPDs(ProblemObject pObj)    {
        try {
            Map<Long, String> stalePDs = fetchStaleIntfPDs();
            OpManagerLogger.printLog(1, "ProblemHandler  stale Intf pollIdList " + stalePDs);
            // The early return keeps the code below from building an IN clause with nothing in it.
            if (stalePDs == null || stalePDs.isEmpty()) {
                return pObj;
            }

            // The map keys are joined with commas; for example, {101, 205} gives "101,205". This
            // one string feeds both the placeholder list in the query and the LONG value list, so
            // both follow the same ID order.
            List<Long> pollIdList = stalePDs.keySet().stream().collect(Collectors.toList());
            String pollIdStr = pollIdList.stream().map(n -> String.valueOf(n)).collect(Collectors.joining(","));
            ArrayList tempValue = new ArrayList();
            ArrayList<Integer> tempValTypes = new ArrayList<Integer>();
            ArrayList<ArrayList> psStmtValues = new ArrayList<ArrayList>();
            ArrayList<ArrayList<Integer>> psStmtValTypes = new ArrayList<ArrayList<Integer>>();
            String query = "DELETE FROM PolledData WHERE ID IN (" + TopoDBUtil.getInstance().getQuesCommasforPS(pollIdStr) + ")";
            TopoDBUtil.getInstance().addPsValueTypeForList(pollIdStr, tempValue, tempValTypes, TopoDBUtil.LONG);
            // A single statement, so each of the three parallel lists holds exactly one entry, at
            // index 0.
            psStmtValues.add(tempValue);
            psStmtValTypes.add(tempValTypes);
            List<String> queryList = new ArrayList<String>();
            queryList.add(query);
            executeUpdate(queryList, psStmtValues, psStmtValTypes);
        }
        catch (Exception ex)    {
            OpManagerLogger.printErr(1,"ProblemHandler  clearStaleIntfPDst",ex);
        }
        return pObj;
    }


    /**
     * Finds interfaces whose IpAddress.PARENTNODE is empty and derives a parent device from each
     * name. For every interface whose parent resolves, it queues a PARENTNODE update and a
     * community encryption check. Parent updates run as one batch and community updates run
     * afterwards as a separate batch, each with its own parallel lists.
     */
    public ProblemObject handleInterface(ProblemObject pObj) {
        String query = "select IpAddress.NAME,TopoObject.COMMUNITY,TopoObject.WRITECOMMUNITY from IpAddress JOIN TopoObject ON IpAddress.NAME=TopoObject.NAME where IpAddress.PARENTNODE='';";
        ResultSet rs = null;
        String interfaces = "";
        List<String> updateQueries = new ArrayList<String>();
        List<String> topoUpdateQueries = new ArrayList<String>();
        ArrayList<ArrayList> psStmtValues = new ArrayList<ArrayList>();
        ArrayList<ArrayList<Integer>> psStmtValTypes = new ArrayList<ArrayList<Integer>>();
        ArrayList<ArrayList> psStmtValues1 = new ArrayList<ArrayList>();
        ArrayList<ArrayList<Integer>> psStmtValTypes1 = new ArrayList<ArrayList<Integer>>();
        try {
            rs = NmsUtil.relapi.executeQuery(NmsUtil.relapi.getPreparedStatement(query));
            while (rs.next()) {
                String interfaceName = rs.getString(1);
                String readCommunity=rs.getString(2);
                String writeCommunity=rs.getString(3);
                // This comma list is built only for the log line after the loop.
                interfaces += interfaceName + ",";
                // Returns "" when neither name pattern matches an existing device.
                String parentNode = getParentNodeForInterface(interfaceName);
                OpManagerLogger.printLog(1, "ProblemHandler :: handleInterface : interfaceName " + interfaceName + " | parentNode : " + parentNode);
                // An interface whose parent cannot be resolved gets no update of any kind,
                // including no encryption update.
                if (parentNode != "") {
                    String updateQuery = "UPDATE IpAddress SET PARENTNODE=? WHERE NAME=?;";
                    ArrayList tempVal = new ArrayList();
                    ArrayList<Integer> tempValTypes = new ArrayList<Integer>();
                    tempVal.add(parentNode);
                    tempValTypes.add(TopoDBUtil.STRING);
                    tempVal.add(interfaceName);
                    tempValTypes.add(TopoDBUtil.STRING);
                    updateQueries.add(updateQuery);
                    psStmtValues.add(tempVal);
                    psStmtValTypes.add(tempValTypes);
                    // Community updates go into the second set of lists so that they can run after
                    // all the PARENTNODE updates.
                    encryptTopoCommunity(interfaceName,readCommunity,writeCommunity,topoUpdateQueries,psStmtValues1,psStmtValTypes1);

                }
            }
            OpManagerLogger.printLog(1, "ProblemHandler :: Interfaces with Empty parentnode : " + interfaces);
            executeUpdate(updateQueries, psStmtValues, psStmtValTypes);
            executeUpdate(topoUpdateQueries, psStmtValues1, psStmtValTypes1);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            // Only the result set is passed for closing here; the prepared statement was created
            // inline and is not held in a variable.
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, null);
        }
        return pObj;
    }

    /**
     * Relinks interfaces whose parent node holds this server's probe ID but does not end in "."
     * plus it. The text before the first occurrence of the ID gets ".ID" appended: with probe ID
     * "12", "core12" becomes "core.12".
     */
    public ProblemObject handleParentNode(ProblemObject pObj){
        try {

            // The probe ID is the MOID of the first Region row, as a string, or "" if there is
            // none. An empty ID skips the whole job.
            String probeID = getProbeID();
            if(probeID!=null && !probeID.equals(""))
            {
                // The dot is added here because getFaultParentNode matches its argument as a
                // suffix.
                ArrayList<String> faultParentNode = getFaultParentNode("."+probeID);
                List<String> queryList= new ArrayList<String>();
                ArrayList<ArrayList> psStmtValues = new ArrayList<ArrayList>();
                ArrayList<ArrayList<Integer>> psStmtValTypes = new ArrayList<ArrayList<Integer>>();
                for(String parentNode : faultParentNode){
                    // A parent node that does not contain the probe ID is left as it is.
                    int probeIDIndex = parentNode.indexOf(probeID);
                    if (probeIDIndex == -1) {
                        continue;
                    }
                    String tempParentNode = parentNode.substring(0,probeIDIndex)+"."+probeID;
                    // One UPDATE per distinct faulty parent value. Each UPDATE rewrites every
                    // IpAddress row that shares that value.
                    String query = "UPDATE IpAddress SET PARENTNODE=? WHERE PARENTNODE=?";
                    ArrayList tempValues = new ArrayList();
                    ArrayList<Integer> tempValTypes = new ArrayList<Integer>();
                    tempValues.add(tempParentNode);
                    tempValTypes.add(TopoDBUtil.STRING);
                    tempValues.add(parentNode);
                    tempValTypes.add(TopoDBUtil.STRING);
                    queryList.add(query);
                    psStmtValues.add(tempValues);
                    psStmtValTypes.add(tempValTypes);
                }
                executeUpdate(queryList,psStmtValues,psStmtValTypes);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return pObj;
    }

    /**
     * Finds enabled one-time maintenance tasks whose start time has already passed and ends
     * maintenance for each device that is still attached to them.
     */
    public ProblemObject handleDownTimeSchedule(ProblemObject pObj) {
        List<Map<String, Object>> problematicTaskList = fetchProblematicTasks();
        OpManagerLogger.printLog(1, "ProblemHandler  DownTimeSchedule problematicTaskList" + problematicTaskList);
        stopProblematicTask(problematicTaskList);
        return pObj;
    }

    /**
     * Runs five independent cleanups in a fixed order. Each one catches its own database errors,
     * so a failure in one does not stop the ones after it.
     */
    public ProblemObject handleStartTableStrayEntries(ProblemObject pObj)    {
        handleDownTimeStart();
        handleDependentUnavailableStart();
        handleMaintenanceStart();
        handleOnHoldStart();
        handleElementsOnMaintenance();
        return pObj;
    }

    /**
     * Adds MOIDs that are present in ManagedObject but absent from MANAGEDOBJECTID as one JDBC
     * batch. Nothing is executed when the list is empty.
     */
    public ProblemObject handleMissingMOID(ProblemObject pObj) {
        List moidList = new ArrayList();
        moidList=getMissingMOIDList();
        if(!moidList.isEmpty()) {
            boolean isInsert=false;
            PreparedStatement ps = null;
            try {
                String query = "Insert into MANAGEDOBJECTID values (?)";
                ps = NmsUtil.relapi.getPreparedStatement(query);
                OpManagerLogger.printLog(1, "ProblemHandler handleMissingMOID: Going to insert missing MOIDs into MANAGEDOBJECTID.");
                for (int i = 0; i < moidList.size(); i++) {
                    // The list holds Long values from getMissingMOIDList, so the cast and unboxing
                    // cannot meet a null.
                    long moid = (Long) moidList.get(i);
                    ps.setLong(1, moid);
                    ps.addBatch();
                    isInsert=true;
                }
                if(isInsert) {
                    ps.executeBatch();
                    OpManagerLogger.printLog(1, "ProblemHandler handleMissingMOID: Successfully added missing MOIDs into MANAGEDOBJECTID table");

                }
            }
            catch (Exception e) {
                e.printStackTrace();
            } finally {
                OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(null, ps);
            }
        }
        return pObj;
    }
    /**
     * Excludes MOID -1. If the query fails partway, the MOIDs read so far are still returned and
     * inserted.
     */
    private List getMissingMOIDList() {
        List<Long> moidList= new ArrayList<Long>();
        String query = "select MOID from ManagedObject where moid not in (Select moid from MANAGEDOBJECTID) and moid != -1";
        ResultSet rs = null;
        try {
            rs = NmsUtil.relapi.executeQuery(NmsUtil.relapi.getPreparedStatement(query));
            while (rs.next()) {
                moidList.add(rs.getLong(1));
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, null);
        }
        OpManagerLogger.printLog(1, "ProblemHandler Missing MOIDs in ManagedObjectID table: "+ moidList);

        return moidList;
    }
    /**
     * Deletes AvailabilityElementID rows for MOIDs that getToRemoveMOIDList returns, using one
     * Criteria IN delete through DataAccess. An empty list skips the delete.
     */
    public ProblemObject clearDefaultIntfAvailElmID(ProblemObject pObj)    {
        List<Long> moidList = getToRemoveMOIDList();
        if(!moidList.isEmpty())
        {
            try
            {
                DataAccess.delete(new Criteria(new Column("AvailabilityElementID", "ELEMENTID"), moidList.toArray(),QueryConstants.IN));
                OpManagerLogger.printLog(1, "ProblemHandler clearDefaultIntfAvailElmID: ElementIDs are removed from AvailabilityElementID table");
            }
            catch(Exception e)  {
                e.printStackTrace();
            }
        }
        return pObj;
    }

    /**
     * Daily job that selects interfaces whose stored read community is not exactly 64 characters
     * long and passes each row to encryptTopoCommunity. That method decides, row by row, whether
     * an update is queued.
     */
    public ProblemObject encryptIntfCommunity(ProblemObject pObj) {
        String  query ="select IpAddress.NAME,TopoObject.COMMUNITY,TopoObject.WRITECOMMUNITY from IpAddress JOIN TopoObject ON IpAddress.NAME=TopoObject.NAME ";
        String dbType=PureServerUtils.getDatabaseName();
        // MSSQL uses LEN; every other database name falls through to LENGTH.
        if(dbType.equalsIgnoreCase("MSSQL")) {
            query+="where LEN(TopoObject.COMMUNITY)!=64;";
        }else {
            query+="where LENGTH(TopoObject.COMMUNITY)!=64;";

        }
        ResultSet rs = null;
        String interfaces = "";
        ArrayList<ArrayList> psStmtValues = new ArrayList<ArrayList>();
        ArrayList<ArrayList<Integer>> psStmtValTypes = new ArrayList<ArrayList<Integer>>();
        List<String> topoUpdateQueries = new ArrayList<String>();
        try {
            rs = NmsUtil.relapi.executeQuery(NmsUtil.relapi.getPreparedStatement(query));
            while (rs.next()) {
                String interfaceName = rs.getString(1);
                String readCommunity=rs.getString(2);
                String writeCommunity=rs.getString(3);
                interfaces += interfaceName + ",";
                encryptTopoCommunity(interfaceName,readCommunity,writeCommunity,topoUpdateQueries,psStmtValues,psStmtValTypes);

            }
            OpManagerLogger.printLog(1, "ProblemHandler :: Interfaces with UnEncrypted Community : " + interfaces);
            executeUpdate(topoUpdateQueries, psStmtValues, psStmtValTypes);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, null);
        }
        return pObj;
    }
    /**
     * Returns MOIDs of IpAddress objects that are not SnmpInterface rows but still have an
     * AvailabilityElementID entry. On failure, the MOIDs read so far are returned.
     */
    private List getToRemoveMOIDList() {
        List<Long> moidList= new ArrayList<Long>();
        String query = "Select moid from Managedobject mo inner join ipaddress ip on ip.name = mo.name where ip.name not in (Select name from SnmpInterface) and moid in (Select ElementID from AvailabilityElementID)";//fetching the Interfaces with default ElementIDs
        ResultSet rs = null;
        try {
            rs = NmsUtil.relapi.executeQuery(NmsUtil.relapi.getPreparedStatement(query));
            while (rs.next()) {
                moidList.add(rs.getLong(1));
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, null);
        }
        OpManagerLogger.printLog(1, "ProblemHandler ElementIDs to be removed from AvailabilityElementID table: "+ moidList);

        return moidList;
    }

    /**
     * One-shot job that delegates to UnifiedLayer2MapSchedule and prints any exception.
     */
    public ProblemObject syncUnifiedLayer2Map(ProblemObject pObj)   {
        try {
            UnifiedLayer2MapSchedule.getInstance().syncUnifiedLayer2Map();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return pObj;
    }

    /**
     * Reschedules repeating calendar tasks whose TaskInput schedule time is stuck at or before the
     * query's fixed cutoff. Each affected row gets the next time computed from its schedule.
     */
    public ProblemObject handleDailyWeeklyDowntimeSchedule(ProblemObject pObj) {
        DataObject problematicSchedulesDO = fetchProblematicSchedulesDO();
        OpManagerLogger.printLog(1, "ProblemHandler Daily Weekly DownTimeSchedule problematicScheduleDO:" + problematicSchedulesDO);
        scheduleProblematicSchedules(problematicSchedulesDO);
        return pObj;
    }

    /**
     * The CalendarSchedule join with "not like 'Once%'" keeps only repeating schedules. If the
     * query throws, the empty DataObject created first is returned, and the caller then does
     * nothing.
     */
    private DataObject fetchProblematicSchedulesDO() {
        DataObject TaskInput = new DataObject();
        try {
            String taskInputsql = "select ti.TI_INSTANCEID, ti.TI_SCHEDULEID, ti.TI_SCHEDULETIME, ti.TI_EXECUTION_START_TIME," +
                                  "ti.TI_EXECUTION_FINISH_TIME, ti.TI_ADMIN_STATUS, ti.TI_OPERATIONAL_STATUS from TaskInput ti " +
                                  "INNER JOIN CalendarSchedule ON ti.TI_SCHEDULEID = CalendarSchedule.CS_SCHEDULEID " +
                                  "Where ti.TI_SCHEDULETIME <= '1970-12-30 23:59:59.999' " +
                                  "AND CS_REPEAT_FREQUENCY not like 'Once%'";

            TaskInput = PersistenceUtil.constructDO(taskInputsql, "TaskInput", null, null);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return TaskInput;
    }

    /**
     * Works row by row: it loads the row's schedule, computes the next run time, writes it into
     * the row and persists the whole DataObject. Each row has its own try block, so one failing
     * schedule does not block the others.
     */
    private void scheduleProblematicSchedules(DataObject problematicSchedulesDO) {
        if (!problematicSchedulesDO.isEmpty() && problematicSchedulesDO.containsTable("TaskInput")) {
            List rowsList = problematicSchedulesDO.getRows("TaskInput");
            for (int i = 0; i < rowsList.size(); i++) {
                try {
                    Row taskInputRow = (Row)rowsList.get(i);
                    Long scheduleID = (Long)taskInputRow.get("TI_SCHEDULEID");
                    DataObject scheduleDO = PersistenceUtil.getSchedule(scheduleID, true);
                    // The -1 and true arguments are passed through unchanged to ScheduleUtil; the
                    // result is used as epoch milliseconds below.
                    Long nextScheduleTime = ScheduleUtil.calculateNextScheduleTime(scheduleDO, Long.valueOf(-1L), true);
                    taskInputRow.set("TI_SCHEDULETIME", new Timestamp(nextScheduleTime.longValue()));
                    problematicSchedulesDO.updateRow(taskInputRow);
                    PersistenceUtil.updateTaskInput(problematicSchedulesDO);

                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    //
    // public Static CoreMethods
    //

    public static List<String> fetchOrphanInterfaces(List<String> topoUpdateQueries, ArrayList<ArrayList> psStmtValues, ArrayList<ArrayList<Integer>> psStmtValTypes)
    {
        // The LEFT JOIN with the NULL test returns interfaces whose PARENTNODE has no
        // OpManagerObject. Only names with at least two hyphens are marked for deletion:
        // "if-core-7" (first hyphen at index 2, last at 7) is marked, while "eth-0" is not. Every
        // returned row, marked or not, still gets a community encryption check.
        List<String>orphanInterfaces = new ArrayList<String>();
        String query ="SELECT IpAddress.NAME,TopoObject.COMMUNITY,TopoObject.WRITECOMMUNITY FROM IpAddress JOIN TopoObject ON IpAddress.NAME=TopoObject.NAME LEFT JOIN OpManagerObject oo on IPAddress.PARENTNODE=oo.NAME WHERE oo.NAME IS NULL";
        ResultSet rs = null;
        PreparedStatement ps = null;
        try {
            OpManagerLogger.printLog(1, "ProblemHandler  fetchOrphanInterfaces query" + query);
            rs = TopoDBUtil.getInstance().getResultSet(ps,query, null, null);
            while (rs.next()) {
                String interfaceName = rs.getString(1);
                String readCommunity = rs.getString(2);
                String writeCommunity = rs.getString(3);
                if((interfaceName.indexOf("-") != -1) && (interfaceName.indexOf("-") != interfaceName.lastIndexOf("-")))
                {
                    orphanInterfaces.add(interfaceName);
                }
                OpManagerLogger.printLog(1, "ProblemHandler.java :: fetchOrphanInterfaces : interfaceName : " + interfaceName);
                encryptTopoCommunity(interfaceName, readCommunity, writeCommunity, topoUpdateQueries,psStmtValues, psStmtValTypes);
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        return orphanInterfaces;
    }

    /**
     * Looks up each name through TopoAPI, deletes the object if it still exists and decrements the
     * interface count only for objects that were managed. Names that are not found are skipped.
     * Each name has its own try block.
     */
    public static void deleteOrphanInterfaces(List<String> orphanInterfaces) {
        OpManagerLogger.printLog(1, "ProblemHandler :: orphanInterface List : " + orphanInterfaces);

        TopoAPI topoAPI = (TopoAPI) com.adventnet.nms.util.NmsUtil.getAPI("TopoAPI");
        for (String intfName : orphanInterfaces) {
            try {
                ManagedObject interfaceToDelete = topoAPI.getByName(intfName);
                if (interfaceToDelete != null) {
                    // Read before deleteObject so the count change reflects the object's state at
                    // the moment it was removed.
                    boolean isManaged = interfaceToDelete.getManaged();
                    topoAPI.deleteObject(interfaceToDelete, false, false);
                    if (isManaged) {
                        InterfaceHandlingDBUtil.decrementIntfCount();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Appends one UPDATE to the caller's three lists when the stored read community cannot be
     * decrypted with the topology key; both communities are then encrypted and written back. A
     * successful decryption queues nothing, and any exception other than
     * StringIndexOutOfBoundsException is ignored and also queues nothing.
     */
    public static void encryptTopoCommunity(String interfaceName, String readCommunity,String writeCommunity,List<String> topoUpdateQueries, ArrayList<ArrayList> psStmtValues, ArrayList<ArrayList<Integer>> psStmtValTypes)
    {
        // Comparing in the form "true".equals(...) also treats an unset property as false. During
        // data pre-population, or on a central server, nothing is ever queued.
        if ("true".equals(System.getProperty("isDataPrePopulationStart")) || NmsUtil.isCentral) {
            return;
        }
        String key = ITOMSecurityUtil.getInstance().getModuleSpecificEARKey("TOPOLOGY_COMMUNITY");
        try {
            ITOMSecurityUtil.getInstance().decryptWithKey(key, readCommunity);
        }
        catch(StringIndexOutOfBoundsException ex)  {
            // Decryption failed, so the stored community is still in plain text
            DefaultLogger.INTF_DEBUG.printLog(Level.INFO, "ENCRYPTING COMMUNITY FOR INTERFACE " + interfaceName);
            String cipherCommunity = ITOMSecurityUtil.getInstance().encryptWithKey(key, readCommunity);
            String cipherWriteCommunity = ITOMSecurityUtil.getInstance().encryptWithKey(key, writeCommunity);
            // Values and types are appended in placeholder order: COMMUNITY, WRITECOMMUNITY, NAME.
            String updateQuery = "UPDATE TopoObject SET COMMUNITY=?,WRITECOMMUNITY=? where NAME=?;";
            ArrayList tempVal= new ArrayList();
            ArrayList<Integer> tempValTypes = new ArrayList<Integer>();
            tempVal.add(cipherCommunity);
            tempValTypes.add(TopoDBUtil.STRING);
            tempVal.add(cipherWriteCommunity);
            tempValTypes.add(TopoDBUtil.STRING);
            tempVal.add(interfaceName);
            tempValTypes.add(TopoDBUtil.STRING);
            // The query, values and types are added together so that the caller's lists stay
            // index-aligned for executeUpdate.
            topoUpdateQueries.add(updateQuery);
            psStmtValues.add(tempVal);
            psStmtValTypes.add(tempValTypes);
        }
        catch (Exception e) {
        }
    }
    /**
     * First tries the text between the first and last hyphen, plus the interface's trailing dotted
     * suffix when that suffix comes after the last hyphen. For "if-core1-3.12" this gives
     * "core1.12". If no such device exists, it tries everything after the first hyphen
     * ("core1-3.12"); a name with one hyphen, "if-core", reaches "core" this way. If neither
     * candidate exists, or the name has no hyphen, it returns "".
     */
    public String getParentNodeForInterface(String interfaceName)
    {
        int startIndex  = interfaceName.indexOf("-");
        int endIndex    = interfaceName.lastIndexOf("-");
        String parentNode = "";
        if(startIndex!=-1 && endIndex!=-1 && endIndex > startIndex)
        {
            parentNode = interfaceName.substring(startIndex+1, endIndex);
            int dotIndex = interfaceName.lastIndexOf(".");
            if(dotIndex > endIndex)
            {
                parentNode = parentNode + interfaceName.substring(dotIndex);
            }
        }
        if(!OpManagerUtil.getInstance().isDeviceExist(parentNode, parentNode))
        {
            if(startIndex==-1){ return "";}
            parentNode = interfaceName.substring(startIndex+1);
            if(!OpManagerUtil.getInstance().isDeviceExist(parentNode, parentNode))
            {
                return "";
            }
        }
        return parentNode;
    }

    /**
     * Returns one map per device that has topology, node, OpManagerObject and category rows but no
     * 'stat' PolledData. The map keys must match the ones that constructPDQuery reads.
     */
    public List<Map<String, Object>> fetchMissingStatPDs()    {
        String query = "SELECT mo.NAME,mo.POLLINTERVAL, mo.MANAGED, mo.TYPE, tp.SNMPTIMEOUT, tp.SNMPRETRIES, tp.VERSION, tp.SNMPPORT, tp.OWNERNAME, tp.COMMUNITY, node.DNSNAME, cd.POLICYNAME FROM ManagedObject mo inner join TopoObject tp on tp.NAME=mo.NAME INNER JOIN Node on Node.NAME=mo.NAME INNER JOIN OpManagerObject oo ON oo.NAME=mo.NAME INNER JOIN CategoryDefinition cd ON cd.CATEGORYNAME=oo.CATEGORY LEFT JOIN PolledData ON mo.NAME=PolledData.AGENT AND PolledData.NAME='stat' WHERE PolledData.NAME IS NULL";
        ResultSet rs = null;
        PreparedStatement ps = null;
        List<Map<String, Object>> missingPDList = new ArrayList<Map<String, Object>>();
        ArrayList psStmtValues = new ArrayList();
        ArrayList<Integer> psStmtValTypes = new ArrayList<Integer>();
        try {
            OpManagerLogger.printLog(1, "ProblemHandler  fetchMissingStatPDs query" + query);
            // The query has no placeholders, so empty value and type lists are passed. On failure,
            // the maps built so far are returned.
            rs = TopoDBUtil.getInstance().getResultSet(ps,query, psStmtValues, psStmtValTypes);
            while (rs.next()) {
                Map<String, Object> missingStat = new HashMap<String, Object>();
                missingStat.put("name", rs.getString(1));
                missingStat.put("interval", rs.getInt(2));
                missingStat.put("isManaged", rs.getString(3));
                missingStat.put("type", rs.getString(4));
                missingStat.put("timeout", rs.getInt(5));
                missingStat.put("retries", rs.getInt(6));
                missingStat.put("version", rs.getString(7));
                missingStat.put("port", rs.getInt(8));
                missingStat.put("ownername", rs.getString(9));
                missingStat.put("community", rs.getString(10));
                missingStat.put("dnsName", rs.getString(11));
                missingStat.put("policyName", rs.getString(12));
                missingPDList.add(missingStat);

            }
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
        finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, null);
        }
        return missingPDList;
    }

    /**
     * ProblemHandler::fetchMissingIntfStatPDs
     *
     * Fetches all the missing IntfStats PolledData for all Interfaces modeled
     *
     * @return List
     *
     */
    public List<Properties> fetchMissingIntfStatPDs()    {
        String query = "select ip.PARENTNODE,tObj.COMMUNITY,mo.POLLINTERVAL,mo.MANAGED,mo.MOID,"
          + "tObj.SNMPPORT,Node.DNSNAME,sn.IFINDEX,tObj.OWNERNAME,mo.NAME parentObj,"
          + "tObj.VERSION,tObj.SNMPTIMEOUT, tObj.SNMPRETRIES, tObj.USERNAME "
          + "from ManagedObject mo JOIN SnmpInterface sn ON sn.NAME=mo.NAME JOIN TopoObject tObj ON tObj.NAME=mo.NAME "
          + "JOIN IpAddress ip ON mo.NAME=ip.NAME JOIN Node ON ip.PARENTNODE=Node.NAME "
          + "WHERE mo.NAME NOT IN (SELECT PARENTOBJ FROM PolledData WHERE NAME='IntfStats') AND mo.TYPE='Interface'";
        ResultSet rs = null;
        List<Properties> missingPDList = new ArrayList<Properties>();
        try {
            OpManagerLogger.printLog(1, "ProblemHandler  fetchMissingStatPDs query : " + query);
            // Returns before the key is fetched or the query is run, so no interface data is added
            // during data pre-population.
            if("true".equals(System.getProperty("isDataPrePopulationStart"))){
                return missingPDList;
            }
            // Fetched once and reused to decrypt every row's community.
            String key = ITOMSecurityUtil.getInstance().getModuleSpecificEARKey("TOPOLOGY_COMMUNITY");
            rs = NmsUtil.relapi.executeQuery(NmsUtil.relapi.getPreparedStatement(query));
            while (rs.next()) {
                Properties polledDataProp = new Properties();
                polledDataProp.setProperty("agent",rs.getString(1));

                String community = rs.getString(2);
                try {
                    // If decryption fails, the stored value is kept and used as the community.
                    community = ITOMSecurityUtil.getInstance().decryptWithKey(key, community);
                }
                catch(Exception ex) {
                    DefaultLogger.INTF_DEBUG.printErr(Level.INFO, "Exception while decrypting community : ", ex);
                }
                polledDataProp.setProperty("community",community);

                polledDataProp.setProperty("period",rs.getInt(3)+"");
                polledDataProp.setProperty("active",rs.getString(4));

                // The oid is a fixed prefix followed by the interface's MOID.
                polledDataProp.setProperty("oid","2.2.1.10."+rs.getLong(5));
                polledDataProp.setProperty("port",rs.getInt(6)+"");
                polledDataProp.setProperty("dnsName",rs.getString(7));
                // The interface's IFINDEX becomes the suffix, and mo.NAME, the interface itself,
                // becomes parentObj.
                polledDataProp.setProperty("suffix",rs.getLong(8)+"");
                polledDataProp.setProperty("ownerName",rs.getString(9));
                polledDataProp.setProperty("parentObj",rs.getString(10));
                polledDataProp.setProperty("snmpVersion",rs.getString(11));
                polledDataProp.setProperty("snmpTimeout",rs.getInt(12)+"");
                polledDataProp.setProperty("snmpRetries",rs.getInt(13)+"");
                polledDataProp.setProperty("userName",rs.getString(14));

                // Fixed values that every added IntfStats entry shares.
                polledDataProp.setProperty("name","IntfStats");
                polledDataProp.setProperty("previousSeverity","5");
                polledDataProp.setProperty("numericType","-1");
                polledDataProp.setProperty("webNMS","NULL");
                polledDataProp.setProperty("policyName","IntfTemplate_InterfaceTraffic");
                polledDataProp.setProperty("thresholdList","");
                polledDataProp.setProperty("statsDataTableName","STATSDATA%");
                polledDataProp.setProperty("protocol","INTF");
                polledDataProp.setProperty("save","false");
                missingPDList.add(polledDataProp);
            }

        }catch (Exception ex) {
            DefaultLogger.INTF_DEBUG.printErr(Level.INFO, "Exception while fetching IntfPD : ", ex);
        }
        finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, null);
        }
        return missingPDList;
    }

    /**
     * Builds one 42-column PolledData INSERT per missing device. Values and types are appended in
     * exactly the column order of the statement, so adding, removing or reordering a column means
     * changing the column list, the placeholders and both value lists together.
     */
    private List<String> constructPDQuery(List<Map<String, Object>> missingPDList,ArrayList<ArrayList> psValueList, ArrayList<ArrayList<Integer>> psValTypesList)
    {
        List<String> insertQueries = new ArrayList<String>();
        int serverRole = NmsUtil.getServerRole();
        for (Map<String, Object> missingPD : missingPDList) {
            String name = (String)missingPD.get("name");
            // These casts unbox the Integer values that fetchMissingStatPDs stored with getInt, so
            // the values are never null.
            int interval = (int)missingPD.get("interval");
            String active = (String)missingPD.get("isManaged");
            // For server role 1, every added stat entry is inactive, whatever the device's MANAGED
            // value.
            if(serverRole==1){ active= "false";}
            String type = (String)missingPD.get("type");
            int timeout = (int)missingPD.get("timeout");
            int retries = (int)missingPD.get("retries");
            String version = (String)missingPD.get("version");
            int port = (int)missingPD.get("port");
            String ownername = (String)missingPD.get("ownername");
            String community = (String)missingPD.get("community");
            String dnsName = (String)missingPD.get("dnsName");
            String policyName = (String)missingPD.get("policyName");
            // TIMEVAL is set 300,000 ms, that is 5 minutes, after the current time.
            long timeVal = System.currentTimeMillis() + (5 * 60 * 1000);
            // Each row takes a new poll ID from PollMgr.
            long pollId = PollMgr.getNextPollId();

            String pd="INSERT INTO PolledData (NAME, ID, AGENT, COMMUNITY, PERIOD, ACTIVE, OID, "+
                      "LOGDIRECTLY, LOGFILE, SSAVE, THRESHOLD, ISMULTIPLEPOLLEDDATA, PREVIOUSSEVERITY, "+
                      "NUMERICTYPE, SAVEABSOLUTES, TIMEAVG, PORT, WEBNMS, GROUPNAME, LASTCOUNTERVALUE, "+
                      "LASTTIMEVALUE, TIMEVAL, POLICYNAME, THRESHOLDLIST, DNSNAME, SUFFIX, STATSDATATABLENAME, "+
                      "POLLERNAME, FAILURECOUNT, FAILURETHRESHOLD, OWNERNAME, PARENTOBJ, PROTOCOL, SAVEPOLLCOUNT, "+
                      "CURRENTSAVECOUNT, SAVEONTHRESHOLD, SNMPVERSION, USERNAME, CONTEXTNAME, SNMPTIMEOUT, SNMPRETRIES, "+
                      "REPORTSERVER) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,? )";
            ArrayList psStmtValues = new ArrayList();
            ArrayList<Integer> psStmtValTypes = new ArrayList<Integer>();
            // This pair goes to NAME and the next to ID; the following pairs fill the columns in
            // the order they are listed.
            psStmtValues.add("stat");
            psStmtValTypes.add(TopoDBUtil.STRING);
            psStmtValues.add(pollId);
            psStmtValTypes.add(TopoDBUtil.LONG);
            psStmtValues.add(name);
            psStmtValTypes.add(TopoDBUtil.STRING);
            psStmtValues.add(community);
            psStmtValTypes.add(TopoDBUtil.STRING);
            psStmtValues.add(interval);
            psStmtValTypes.add(TopoDBUtil.INT);
            psStmtValues.add(active);
            psStmtValTypes.add(TopoDBUtil.STRING);
            psStmtValues.add("2.2".concat(".1.16"));
            psStmtValTypes.add(TopoDBUtil.STRING);
            psStmtValues.add("false");
            psStmtValTypes.add(TopoDBUtil.STRING);
            psStmtValues.add("");
            psStmtValTypes.add(TopoDBUtil.STRING);
            psStmtValues.add("true");
            psStmtValTypes.add(TopoDBUtil.STRING);
            psStmtValues.add("false");
            psStmtValTypes.add(TopoDBUtil.STRING);
            psStmtValues.add("true");
            psStmtValTypes.add(TopoDBUtil.STRING);
            // PREVIOUSSEVERITY gets 5 and NUMERICTYPE gets -1, the same values that
            // fetchMissingIntfStatPDs sets.
            psStmtValues.add(5);
            psStmtValTypes.add(TopoDBUtil.INT);
            psStmtValues.add(-1);
            psStmtValTypes.add(TopoDBUtil.INT);
            psStmtValues.add("false");
            psStmtValTypes.add(TopoDBUtil.STRING);
            psStmtValues.add("false");
            psStmtValTypes.add(TopoDBUtil.STRING);
            psStmtValues.add(port);
            psStmtValTypes.add(TopoDBUtil.INT);
            psStmtValues.add("");
            psStmtValTypes.add(TopoDBUtil.STRING);
            psStmtValues.add("default");
            psStmtValTypes.add(TopoDBUtil.STRING);
            psStmtValues.add(0);
            psStmtValTypes.add(TopoDBUtil.LONG);
            psStmtValues.add(0);
            psStmtValTypes.add(TopoDBUtil.LONG);
            psStmtValues.add(timeVal);
            psStmtValTypes.add(TopoDBUtil.LONG);
            psStmtValues.add(policyName);
            psStmtValTypes.add(TopoDBUtil.STRING);
            psStmtValues.add("");
            psStmtValTypes.add(TopoDBUtil.STRING);
            psStmtValues.add(dnsName);
            psStmtValTypes.add(TopoDBUtil.STRING);
            psStmtValues.add("");
            psStmtValTypes.add(TopoDBUtil.STRING);
            psStmtValues.add("STATSDATA%");
            psStmtValTypes.add(TopoDBUtil.STRING);
            psStmtValues.add("");
            psStmtValTypes.add(TopoDBUtil.STRING);
            psStmtValues.add(0);
            psStmtValTypes.add(TopoDBUtil.INT);
            psStmtValues.add(1);
            psStmtValTypes.add(TopoDBUtil.INT);
            psStmtValues.add(ownername);
            psStmtValTypes.add(TopoDBUtil.STRING);
            // The device name is written both as AGENT and as PARENTOBJ.
            psStmtValues.add(name);
            psStmtValTypes.add(TopoDBUtil.STRING);
            psStmtValues.add("SPOLL");
            psStmtValTypes.add(TopoDBUtil.STRING);
            psStmtValues.add(1);
            psStmtValTypes.add(TopoDBUtil.INT);
            psStmtValues.add(0);
            psStmtValTypes.add(TopoDBUtil.INT);
            psStmtValues.add("false");
            psStmtValTypes.add(TopoDBUtil.STRING);
            psStmtValues.add(version);
            psStmtValTypes.add(TopoDBUtil.STRING);
            psStmtValues.add("");
            psStmtValTypes.add(TopoDBUtil.STRING);
            psStmtValues.add("");
            psStmtValTypes.add(TopoDBUtil.STRING);
            psStmtValues.add(timeout);
            psStmtValTypes.add(TopoDBUtil.INT);
            psStmtValues.add(retries);
            psStmtValTypes.add(TopoDBUtil.INT);
            psStmtValues.add("");
            psStmtValTypes.add(TopoDBUtil.STRING);
            // Added together, so index i in all three lists describes the same INSERT.
            insertQueries.add(pd);
            psValueList.add(psStmtValues);
            psValTypesList.add(psStmtValTypes);
        }
        return insertQueries;
    }

    /**
     * ProblemHandler::updateIntfPD
     *
     * Adds missing IntfStats PolledData for the missing interfaces
     *
     * @param missingPDList  Missing PolledData as List containing Properties for each IntfStats PolledData
     *
     */
    private void updateIntfPD(List<Properties> missingPDList) {
        // For each interface, it sets TIMEVAL 5 minutes ahead, builds a PolledData from the
        // properties and adds it through the PollAPI. A failure on one interface is logged and the
        // loop continues.
        List<String> insertQueries = new ArrayList<String>();
        try{
            // This call blocks until the PollAPI reports that it is initialized.
            PollAPI pollAPI = getPollAPI();
            for (Properties polledDataProp : missingPDList) {
                long timeVal = (System.currentTimeMillis() + (5 * 60 * 1000));
                polledDataProp.setProperty("timeVal",timeVal+"");

                try {
                    PolledData pd=new PolledData();
                    pd.setProperties(polledDataProp);
                    pollAPI.addPoll(pd);
                } catch (Exception e) {
                    DefaultLogger.INTF_DEBUG.printErr(Level.INFO, "Exception while updating IntfPD : ", e);
                }
            }
        }
        catch (Exception e) {
            DefaultLogger.INTF_DEBUG.printErr(Level.INFO, "Exception while updating IntfPD : ", e);
        }
    }


    /**
     * ProblemHandler::getPollAPI
     *
     * Returns PollAPI after its been initialized
     *
     * @return PollAPI  PollAPI Instance
     *
     */
    private PollAPI getPollAPI() {
        // Sleeps in 100 ms steps until the API is initialized. While it waits it holds the single
        // job thread, so all other jobs wait as well.
        PollAPI pollAPI=null;
        try {
            pollAPI = (PollAPI) NmsUtil.getAPI("PollAPI");
            while(pollAPI==null || !pollAPI.isInitialized()) {
                try {
                    Thread.sleep(100);
                } catch (Exception ex) {
                    DefaultLogger.INTF_DEBUG.printErr(Level.INFO, "Exception while getting PollAPI : ", ex);
                }
            }
        }
        catch(Exception ex) {
            DefaultLogger.INTF_DEBUG.printErr(Level.INFO, "Exception while getting PollAPI : ", ex);
        }
        return pollAPI;
    }

    /**
     * MOIDs of OpManagerObjects that have no AvailabilityElementID row, mapped to their names,
     * with MOID -1 excluded.
     */
    private Map<Long, String> fetchMissingElementIDs(){
        String query = "SELECT MOID,ManagedObject.NAME FROM ManagedObject INNER JOIN OpManagerObject ON ManagedObject.NAME=OpManagerObject.NAME WHERE MOID NOT IN (SELECT ELEMENTID FROM AvailabilityElementID) AND MOID != -1";
        return fetchIDList(query);
    }

    /**
     * Maps each INTF PolledData ID to its PARENTOBJ when the poll's AGENT is no longer an
     * OpManagerObject.
     */
    private Map<Long, String> fetchStaleIntfPDs(){
        String query = "SELECT ID,PARENTOBJ FROM PolledData LEFT JOIN OpManagerObject on PolledData.AGENT=OpManagerObject.NAME WHERE PROTOCOL='INTF' AND OpManagerObject.NAME IS NULL";
        return fetchIDList(query);
    }

    /**
     * Turns a two-column result into a map from the first column, read as a long, to the second
     * column. A repeated key keeps the last row's value. On failure, the pairs read so far are
     * returned.
     */
    private Map<Long, String> fetchIDList(String query)
    {
        ResultSet rs = null;
        Map<Long, String> missingIDList = new HashMap<Long, String>();
        try{
            rs=NmsUtil.relapi.executeQuery(NmsUtil.relapi.getPreparedStatement(query));
            while(rs.next())
            {
                missingIDList.put(rs.getLong(1), rs.getString(2));
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, null);
        }
        return missingIDList;
    }

    /**
     * ProblemHandler::insertAvailQuery
     *
     * Inserts missing entry in Availability Table.
     *
     */
    private void insertAvailQuery(Map<Long, String> missingIDList)
    {
        try
        {
            // addAvailabilityElement catches its own exceptions, so one failed element does not
            // stop the others.
            for(Map.Entry<Long, String> entry : missingIDList.entrySet()) {
              Long elementID = entry.getKey();
              String moName = entry.getValue();
              addAvailabilityElement(elementID, moName);
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Inserts the AvailabilityElementID row first, then opens an availability period based on the
     * object's current state: on hold if it is unmanaged, down state if it is managed and its
     * state is 2, and nothing otherwise. If the object cannot be loaded, the row stays inserted
     * and no period is started.
     */
    public void addAvailabilityElement(Long elementID, String moName) {
        try {
            com.adventnet.persistence.DataObject availDO = new WritableDataObject();
            com.adventnet.persistence.Row elmRow = new com.adventnet.persistence.Row("AvailabilityElementID");
            elmRow.set("ELEMENTID", elementID);
            availDO.addRow(elmRow);
            DataAccess.add(availDO);
            long currTime = System.currentTimeMillis();

            OpManagerObject mo = OpManagerDBUtil.getInstance().getMO(moName);
            if (mo == null) { return; }
            if (!mo.getManaged()) {
                AvailabilityHandler.getInstance().startOnHold(mo.getMoID(), currTime);
            }
            else if (mo.getState() == 2) {
                AvailabilityHandler.getInstance().startDownState(mo.getMoID(), currTime);
            }
            OpManagerLogger.printLog(1, "Missing Element ID added into AvailabilityElementID-> " + moName);
        }
        catch(Exception ex) {
            ex.printStackTrace();
            OpManagerLogger.printErr(1, "Failed to add missing Element ID added into AvailabilityElementID-> " + moName,ex);
        }
    }

    /**
     * Selects OpManagerObjects whose name never appears as the PARENTNODE of an IpAddress row
     * outside SnmpInterface. It copies their topology fields into Properties and passes the list
     * to populateDefaultIntfs.
     */
    public ProblemObject handleSubnets(ProblemObject pObj)  {
    	ResultSet rs = null;
        PreparedStatement ps = null;
        OpManagerLogger.printLog(1, "ProblemHandler >>> Handle subnets for devices.");
    	try {
    		List<Properties> missingDefIntfs = new ArrayList<Properties>();
    		String missingDefIntfQ = "select topo.NAME, topo.OWNERNAME, topo.IPADDRESS, topo.NETMASK, "
    		+ "topo.DOMAINNAME from OpManagerObject opm inner join TopoObject topo on opm.NAME = topo.NAME "
    		+ "where opm.NAME not in (select PARENTNODE from IpAddress where NAME not in (select NAME from SnmpInterface))";
    		OpManagerLogger.printLog(1, "ProblemHandler >>> Missing Default Interfaces query ::: "+missingDefIntfQ);
    		rs=TopoDBUtil.getInstance().getResultSet(ps,missingDefIntfQ, null, null);
    		while(rs.next()){
                String devMOName = rs.getString(1);
                String ownerName = rs.getString(2);
                String ipAddress = rs.getString(3);
                String netmask = rs.getString(4);
                String domainName = rs.getString(5);

                Properties props = new Properties();
                props.setProperty("devMOName", devMOName);
                // Nulls become "" because Properties, being a Hashtable, throws on null values.
                props.setProperty("ownerName", ownerName == null ? "" : ownerName);
                props.setProperty("ipAddress", ipAddress == null ? "" : ipAddress);
                props.setProperty("netmask", netmask == null ? "" : netmask);
                props.setProperty("domainName", domainName == null ? "" : domainName);
    			missingDefIntfs.add(props);
    		}
    		if(missingDefIntfs.isEmpty()){
    			DiscoveryAPI.println("ProblemHandler >>> Default interfaces are present for all devices");
    		}else{
    			populateDefaultIntfs(missingDefIntfs);
    		}
    	}
    	catch(Exception ex) {
            ex.printStackTrace();
        }
        finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
    	return pObj;
    }
    /**
     * For each device, it skips empty names and IPs, fills in defaults for owner, netmask and
     * domain, creates the subnet Network if it is missing and then adds the default interface.
     * Each device has its own try block.
     */
    private void populateDefaultIntfs(List<Properties> missingDefIntfs) throws Exception{
        for (Properties props : missingDefIntfs) {
            try {
                String devMOName = props.getProperty("devMOName");
                String ownerName = props.getProperty("ownerName");
                String ipAddress = props.getProperty("ipAddress");
                String netmask = props.getProperty("netmask");
                String domainName = props.getProperty("domainName");
                boolean isIPv6 = false;
                String networkAddr = null;

                if(devMOName == null || devMOName.isEmpty()){
                    DiscoveryAPI.println("Subnets Handling >>> Skipped device ::: "+devMOName+" as its MO Name is empty or null");
                    continue;
                }

                // The literal "NULL" is treated the same as a missing IP address; the netmask and
                // domain checks below do the same.
                if(ipAddress == null || ipAddress.isEmpty() || "NULL".equals(ipAddress)){
                    DiscoveryAPI.println("Subnets Handling >>> Skipped device ::: "+devMOName+" as its IP Address ::: "+ipAddress+" is empty or null");
                    continue;
                }

                if(ownerName == null || ownerName.isEmpty()){
                    ownerName = "NULL";
                }

                isIPv6 = IPv6UtilManager.getIpv6Util().isIpv6Address(ipAddress);
                if(netmask == null || netmask.isEmpty() || "NULL".equals(netmask)){
                    if(isIPv6)  {
                        // With no stored netmask, an IPv6 address gets its network address by
                        // replacing the last colon group with 0; for example, "fe80::1:5" becomes
                        // "fe80::1:0". The mask is then derived from the address and that network.
                        networkAddr = ipAddress.substring(0, ipAddress.lastIndexOf(":"))+":0";
                        netmask = IPv6UtilManager.getIpv6Util().getNetMask(ipAddress, networkAddr);
                    }
                    else    {
                        netmask = "255.255.255.0";
                    }
                }

                if(domainName == null || domainName.isEmpty() || "NULL".equals(domainName)){
                    domainName = NetWatchUtil.getDomainName("");
                }

                DiscoveryAPI.println("Subnets Handling >>> Populate Default Interface for "+devMOName+" with IP Address ::: "+ipAddress+" >>> netmask ::: "+netmask+" >>> domainName ::: "+domainName);
                String netAddr = NetWatchUtil.getNetAddr(ipAddress, netmask, domainName);

                TopoAPI topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
                // A Network is created only when none exists for this address. It passes through
                // DBServer's filter list, and the object is added only if a filter result comes
                // back.
                if(topoAPI.getNet(netAddr) == null){
                    Network newNet = new Network(netAddr, netmask,domainName);
                    newNet.setOwnerName(ownerName);
                    newNet.setStatusPollEnabled(false);
                    Network filteredNet = (Network)DBServer.filterList.applyFilters(newNet,topoAPI);
                    if(filteredNet != null){
                        // The node entry is the device MO name and the owner, separated by a tab.
                        String key = devMOName + "\t" + ownerName;
                        filteredNet.getNodes().addElement(key);
                        filteredNet.getIpaddrs().addElement(NetWatchUtil.getRealName(ipAddress,domainName));
                        filteredNet.setDiscover(false);
                        topoAPI.addObject(filteredNet);
                    }

                    DiscoveryAPI.println("Subnets Handling >>> Subnet (OPMNetwork) ::: "+netAddr+" is newly added");
                }else{
                    DiscoveryAPI.println("Subnets Handling >>> Subnet (OPMNetwork) ::: "+netAddr+" already exists");
                }
                // For IPv6, the value passed as netmask is the network address, recomputed when
                // the stored mask meant networkAddr was never set: "fe80::1:5" gives "fe80::1:0".
                // For IPv4, it is the real netmask.
                netmask = isIPv6 ? networkAddr == null ? ipAddress.substring(0, ipAddress.lastIndexOf(":"))+":0" : networkAddr: netmask;
                DiscoveryUtil.getInstance().addDefaultInterface(devMOName, ipAddress, netmask,domainName,isIPv6);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Calls DoMaintenance.endMaintenance once per task and device row, using the device name and
     * the task's instance ID.
     */
    private void stopProblematicTask(List<Map<String, Object>> missingIDList)
    {
        for (Map<String, Object> taskMap:missingIDList) {
            // These casts read the Long values that fetchProblematicTasks stored, so the keys must
            // stay in step with that method.
            long taskId = (Long)taskMap.get("ms_ID");
            long elementID = (Long)taskMap.get("elementID");
            String name = (String)taskMap.get("name");
            DoMaintenance doMaintenance = new DoMaintenance();
            doMaintenance.endMaintenance(name,taskId);
            OpManagerLogger.printLog(1, "ProblemHandler endMaintenance called for the device " + name);
        }
    }

    /**
     * Lists each device under an enabled one-time maintenance schedule whose computed start time
     * is not in the future, one map per task and element pair. On failure, the pairs read so far
     * are returned.
     */
    private List<Map<String, Object>> fetchProblematicTasks()    {
        String query = "select MS_INSTANCEID,MS_NAME,CS_TIME_OF_DAY,CS_DAY_OF_WEEK,CS_DATE_OF_MONTH,CS_MONTH_OF_YEAR,CS_YEAR_OF_DECADE,ELEMENTID,NAME "
          +" from MaintenanceTask inner join CalendarSchedule on MaintenanceTask.MS_MANAGE_SCHEDULEID = CalendarSchedule.CS_SCHEDULEID "
          +" inner join ElementsOnMaintenance on MaintenanceTask.MS_INSTANCEID=ElementsOnMaintenance .TASKID "
          +" inner join ManagedObject ON ManagedObject.MOID=ElementsOnMaintenance.ELEMENTID"
          +" where cs_repeat_frequency like 'OnceOnly%'"
          +" and cs_scheduleid in (select MS_MANAGE_SCHEDULEID from MaintenanceTask where MS_STATUS='Enabled');";
        ResultSet rs = null;
        List<Map<String, Object>> missingIDList = new ArrayList<Map<String, Object>>();
        try{
            rs=NmsUtil.relapi.executeQuery(NmsUtil.relapi.getPreparedStatement(query));
            while(rs.next())
            {
                long min=rs.getLong("CS_TIME_OF_DAY");
                int month=rs.getInt("CS_MONTH_OF_YEAR");
                int year=rs.getInt("CS_YEAR_OF_DECADE");
                int date_l=rs.getInt("CS_DATE_OF_MONTH");

                long time = getDate(min,month,year,date_l);
                // Schedules that have not yet started are left alone.
                if(time > System.currentTimeMillis()) { continue; }

                Map<String, Object> problemanticTasks = new HashMap<String, Object>();
                long ms_ID = rs.getLong("MS_INSTANCEID");
                String ms_Name = rs.getString("MS_NAME");
                long elementID = rs.getLong("ELEMENTID");
                String name = rs.getString("NAME");

                problemanticTasks.put("ms_ID", ms_ID);
                problemanticTasks.put("ms_Name", ms_Name);
                problemanticTasks.put("elementID", elementID);
                problemanticTasks.put("name", name);

                missingIDList.add(problemanticTasks);
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, null);
        }
        OpManagerLogger.printLog(1, "ProblemHandler Problematic DownTime schedules " + missingIDList);
        return missingIDList;
    }

    /**
     * Builds a local-time Calendar at midnight of the given year, month and day, then sets MINUTE
     * to the whole minute-of-day value. Calendar is lenient by default, so the minutes roll over
     * into hours: 90 gives 01:30. Calendar months count from 0, and milliseconds keep the value
     * from the moment getInstance was called.
     */
    private long getDate(long min,int month,int year,int date_l) throws Exception{
        Calendar cal = Calendar.getInstance();
        cal.set(year, month, date_l, 0,0,0);
        cal.set(Calendar.MINUTE, Integer.parseInt(min+""));
        long val = cal.getTimeInMillis();
        return val;
    }

    /**
     * Runs each query with the values and types at the same index. A failing statement is printed,
     * and the loop moves on to the next one. It returns false if any statement failed and true for
     * an empty list. The value lists must be at least as long as the query list.
     */
    public boolean executeUpdate(List<String> queryList,ArrayList<ArrayList> psStmtValues, ArrayList<ArrayList<Integer>> psStmtValTypes)
    {
        boolean flag = true;
        PreparedStatement ps = null;
        for(int i=0;i<queryList.size();i++)
        {
            try{
                TopoDBUtil.execute(ps,queryList.get(i), psStmtValues.get(i), psStmtValTypes.get(i));
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
                flag = false;
            }
            finally{
                OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(null, ps);
            }
        }
        return flag;
    }

    /**
     * Method to get the probeID
     * @return probeID
     */
    public static String getProbeID() {
        // Returns the MOID of whichever Region row the database returns first, as a string, or ""
        // when there is none or the query fails.
        String query = "SELECT MOID FROM ManagedObject WHERE TYPE='Region'";
        ResultSet rs = null;
        String probeID = "";
        try {
            rs=NmsUtil.relapi.executeQuery(NmsUtil.relapi.getPreparedStatement(query));
            if(rs.next()){
                probeID = rs.getString(1);
                return probeID;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, null);
        }
        return probeID;
    }

    /**
     * Method to get interface from the Ip Address table which has the probeid other than the current server id.
     * @param probeID
     * @return faultParentNodeList
     */
    public static ArrayList<String> getFaultParentNode(String probeID){
        // The caller passes "." plus the probe ID, so LIKE '%' plus that text returns the
        // distinct, non-empty parent nodes that do not end with that suffix.
        String query = "select DISTINCT PARENTNODE from IpAddress where PARENTNODE!='' AND PARENTNODE NOT LIKE ? ";
        PreparedStatement ps = null;
        ArrayList<String> list = new ArrayList<String>();
        ResultSet rs = null;
        try {
            ps = NmsUtil.relapi.getPreparedStatement(query);
            ps.setString(1,"%"+ probeID);
            rs = NmsUtil.relapi.executeQuery(ps);
            while (rs.next()) {
                list.add(rs.getString(1));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        return list;
    }
    /**
     * Ends the down state for each DownTimeStart element whose object's state is no longer 2. It
     * then queries again and deletes any rows that are still stale directly. The next three
     * handlers follow the same two-pass pattern for their own tables.
     */
    private void handleDownTimeStart()
    {
        List<Long> staleIds = fetchStaleEntries("DownTimeStart");
        OpManagerLogger.printLog(1, "ProblemHandler handleDownTimeStart staleIds " + staleIds);
        AvailabilityHandler handler = AvailabilityHandler.getInstance();
        long time = System.currentTimeMillis();
        for (Long id : staleIds)
        {
            handler.endDownState(id,time);
            OpManagerLogger.printLog(1, "ProblemHandler endDownState " + id);
        }
        // The second query runs after the end calls, so only the rows those calls left behind are
        // deleted.
        List<Long> missedIds = fetchStaleEntries("DownTimeStart");
        if(!missedIds.isEmpty()) {
            ResultSet rs = null;
            try {
                // Builds the comma list from long IDs; for example, [11, 42] gives "11,42".
                StringBuilder sb = new StringBuilder();
                int size = missedIds.size();
                for(int i=0;i<size;i++) {
                    sb.append(missedIds.get(i));
                    if(i!=(size-1)) { sb.append(","); }
                }
                rs = NmsUtil.relapi.executeQuery(NmsUtil.relapi.getPreparedStatement("delete from DownTimeStart where ELEMENTID in ("+sb.toString()+")"));
                OpManagerLogger.printLog(1, "ProblemHandler Deleted DownyimeStart entries for " + sb.toString());
            }
            catch(Exception ex) {
                ex.printStackTrace();
            }
            finally {
                OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, null);
            }
        }
    }

    /**
     * Same two-pass cleanup for DependentUnavailableStart, where an entry is stale when the
     * object's state is no longer 3.
     */
    private void handleDependentUnavailableStart()
    {
        List<Long> staleIds = fetchStaleEntries("DependentUnavailableStart");
        OpManagerLogger.printLog(1, "ProblemHandler handleDependentUnavailableStart staleIds " + staleIds);
        AvailabilityHandler handler = AvailabilityHandler.getInstance();
        long time = System.currentTimeMillis();
        for (Long id : staleIds)
        {
            handler.endDependentUnavailable(id,time);
            OpManagerLogger.printLog(1, "ProblemHandler endDependentUnavailable " + id);
        }
        List<Long> missedIds = fetchStaleEntries("DependentUnavailableStart");
        if(!missedIds.isEmpty()) {
            ResultSet rs = null;
            try {
                StringBuilder sb = new StringBuilder();
                int size = missedIds.size();
                for(int i=0;i<size;i++) {
                    sb.append(missedIds.get(i));
                    if(i!=(size-1)) { sb.append(","); }
                }
                rs = NmsUtil.relapi.executeQuery(NmsUtil.relapi.getPreparedStatement("delete from DependentUnavailableStart where ELEMENTID in ("+sb.toString()+")"));
                OpManagerLogger.printLog(1, "ProblemHandler Deleted DependentUnavailableStart entries for " + sb.toString());
            }
            catch(Exception ex) {
                ex.printStackTrace();
            }
            finally {
                OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, null);
            }
        }
    }

    /**
     * Same two-pass cleanup for MaintenanceStart, where an entry is stale when the object's state
     * is no longer 5.
     */
    private void handleMaintenanceStart()
    {
        List<Long> staleIds = fetchStaleEntries("MaintenanceStart");
        OpManagerLogger.printLog(1, "ProblemHandler handleMaintenanceStart staleIds " + staleIds);
        AvailabilityHandler handler = AvailabilityHandler.getInstance();
        long time = System.currentTimeMillis();
        for (Long id : staleIds)
        {
            handler.endMaintenance(id, time);
            OpManagerLogger.printLog(1, "ProblemHandler endMaintenance " + id);
        }
        List<Long> missedIds = fetchStaleEntries("MaintenanceStart");
        if(!missedIds.isEmpty()) {
            ResultSet rs = null;
            try {
                StringBuilder sb = new StringBuilder();
                int size = missedIds.size();
                for(int i=0;i<size;i++) {
                    sb.append(missedIds.get(i));
                    if(i!=(size-1)) { sb.append(","); }
                }
                rs = NmsUtil.relapi.executeQuery(NmsUtil.relapi.getPreparedStatement("delete from MaintenanceStart where ELEMENTID in ("+sb.toString()+")"));
                OpManagerLogger.printLog(1, "ProblemHandler Deleted MaintenanceStart entries for " + sb.toString());
            }
            catch(Exception ex) {
                ex.printStackTrace();
            }
            finally {
                OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, null);
            }
        }
    }

    /**
     * Same two-pass cleanup for OnHoldStart, where an entry is stale when the object's state is no
     * longer 4.
     */
    private void handleOnHoldStart()
    {
        List<Long> staleIds = fetchStaleEntries("OnHoldStart");
        OpManagerLogger.printLog(1, "ProblemHandler handleOnHoldStart staleIds " + staleIds);
        AvailabilityHandler handler = AvailabilityHandler.getInstance();
        long time = System.currentTimeMillis();
        for (Long id : staleIds)
        {
            handler.endOnHold(id,time);
            OpManagerLogger.printLog(1, "ProblemHandler endOnHold " + id);
        }
        List<Long> missedIds = fetchStaleEntries("OnHoldStart");
        if(!missedIds.isEmpty()) {
            ResultSet rs = null;
            try {
                StringBuilder sb = new StringBuilder();
                int size = missedIds.size();
                for(int i=0;i<size;i++) {
                    sb.append(missedIds.get(i));
                    if(i!=(size-1)) { sb.append(","); }
                }
                rs = NmsUtil.relapi.executeQuery(NmsUtil.relapi.getPreparedStatement("delete from OnHoldStart where ELEMENTID in ("+sb.toString()+")"));
                OpManagerLogger.printLog(1, "ProblemHandler Deleted OnHoldStart entries for " + sb.toString());
            }
            catch(Exception ex) {
                ex.printStackTrace();
            }
            finally {
                OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, null);
            }
        }
    }

    /**
     * Only checks whether stale rows exist. If any do, one DELETE removes every
     * ElementsOnMaintenance row whose object, joined to OpManagerObject, has a state other than 5,
     * the same condition the check uses. Unlike the other handlers, it calls AvailabilityHandler
     * for none of these rows.
     */
    private void handleElementsOnMaintenance()
    {
        List<Long> staleIds = fetchStaleEntries("ElementsOnMaintenance");
        OpManagerLogger.printLog(1, "ProblemHandler handleElementsOnMaintenance staleIds " + staleIds);
        if(!staleIds.isEmpty()) {
            PreparedStatement ps = null;
            try {
                String query = "delete from ElementsOnMaintenance where ELEMENTID in (select MOID from ManagedObject INNER JOIN OpManagerObject ON ManagedObject.NAME=OpManagerObject.NAME where STATE!=5)";
                TopoDBUtil.execute(ps, query,null,null);
                OpManagerLogger.printLog(1, "ProblemHandler Deleted ElementsOnMaintenance entries!");
            }
            catch(Exception ex) {
                ex.printStackTrace();
            }
            finally {
                OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(null, ps);
            }
        }
    }
    
    /**
     * Returns the MOIDs, joined to OpManagerObject, that still have a row in the named start table
     * although their state differs from the one that table goes with: DownTimeStart 2,
     * DependentUnavailableStart 3, OnHoldStart 4, and MaintenanceStart or ElementsOnMaintenance 5.
     * Any other name returns an empty list without running a query.
     */
    private List<Long> fetchStaleEntries(String tableName) {
        String query = null;
        List<Long> staleList = new ArrayList<Long>();
        if(tableName.equals("DownTimeStart")) {
            query = "SELECT MOID FROM ManagedObject INNER JOIN OpManagerObject ON ManagedObject.NAME=OpManagerObject.NAME "
            + "INNER JOIN DownTimeStart ON ManagedObject.MOID=DownTimeStart.ELEMENTID WHERE ManagedObject .STATE != 2";
        }
        else if(tableName.equals("DependentUnavailableStart")) {
            query = "SELECT MOID FROM ManagedObject INNER JOIN OpManagerObject ON ManagedObject.NAME=OpManagerObject.NAME "
            + "INNER JOIN DependentUnavailableStart ON DependentUnavailableStart.ELEMENTID=ManagedObject.MOID WHERE ManagedObject .STATE !=3";
        }
        else if(tableName.equals("MaintenanceStart")) {
            query = "SELECT MOID FROM ManagedObject INNER JOIN OpManagerObject ON ManagedObject.NAME=OpManagerObject.NAME "
            + "INNER JOIN MaintenanceStart ON MaintenanceStart.ELEMENTID=ManagedObject.MOID WHERE ManagedObject.STATE != 5";
        }
        else if(tableName.equals("OnHoldStart")) {
            query = "SELECT MOID FROM ManagedObject INNER JOIN OpManagerObject ON ManagedObject.NAME=OpManagerObject.NAME "
            + "INNER JOIN OnHoldStart ON OnHoldStart.ELEMENTID=ManagedObject.MOID WHERE ManagedObject.STATE != 4";
        }
        else if(tableName.equals("ElementsOnMaintenance")) {
            query = "SELECT MOID FROM ManagedObject INNER JOIN OpManagerObject ON ManagedObject.NAME=OpManagerObject.NAME "
            + "INNER JOIN ElementsOnMaintenance ON ElementsOnMaintenance.ELEMENTID=ManagedObject.MOID WHERE ManagedObject.STATE != 5";
        }
        if(query==null) { return staleList; }
        ResultSet rs = null;
        try {
            rs = NmsUtil.relapi.executeQuery(NmsUtil.relapi.getPreparedStatement(query));
            while(rs.next()) {
                staleList.add(rs.getLong(1));
            }
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
        finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, null);
        }
        return staleList;
    }

    /**
     * ProblemHandler::fetchStaleEntriesMOName
     * To Fetch Stale Entry with DEVICENAME
     *
     * @param tableName
     * @return List containing stale device names
     *
     */
    private List<String> fetchStaleEntriesMOName(String tableName) {
        // Returns DEVICENAME values in a custom field table that have no matching name in the
        // table it refers to. An unknown table name gives an empty list.
        String query = null;
        List<String> staleList = new ArrayList<String>();
        if(tableName.equals("CustomFieldsForDevices")) {
            query = "SELECT DEVICENAME FROM CustomFieldsForDevices WHERE DEVICENAME NOT IN (SELECT NAME FROM OpManagerObject)";
        }
        else if(tableName.equals("CustomFieldsForInterfaces")) {
            query = "SELECT DEVICENAME FROM CustomFieldsForInterfaces WHERE DEVICENAME NOT IN (SELECT NAME FROM SNMPINTERFACE)";
        }
        if(query==null) { return staleList; }
        ResultSet rs = null;
        try {
            rs = NmsUtil.relapi.executeQuery(NmsUtil.relapi.getPreparedStatement(query));
            while(rs.next()) {
                staleList.add(rs.getString(1));
            }
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
        finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, null);
        }
        return staleList;
    }
    /**
     * The two arrays are paired by index, so each table is checked against its reference table.
     * The DELETE uses the same NOT IN condition as the check and runs only when the check found
     * stale names.
     */
    public ProblemObject handleCustomFieldsTableStrayEntries(ProblemObject pObj)    {
        OpManagerLogger.printLog(1, "ProblemHandler :: handleCustomFieldsTableStrayEntries.");
        String[] tableNames = {"CustomFieldsForDevices", "CustomFieldsForInterfaces"};
        String[] referenceTableNames = {"OpManagerObject", "SnmpInterface"};
        for(int i=0;i<tableNames.length;i++) {
            List<String> staleEntries = fetchStaleEntriesMOName(tableNames[i]);
            if(!staleEntries.isEmpty()) {
                String query = "DELETE FROM " + tableNames[i] + " WHERE DEVICENAME NOT IN (SELECT NAME FROM " + referenceTableNames[i] + ")";
                PreparedStatement ps = null;
                try {
                    TopoDBUtil.execute(ps, query,null,null);
                    OpManagerLogger.printLog(1, "ProblemHandler Deleted " + tableNames[i]+ "stale entries: "+ staleEntries + " !");
                }
                catch(Exception ex) {
                    ex.printStackTrace();
                }
                finally {
                    OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(null, ps);
                }
            }
        }
        return pObj;
    }
    /**
     * Starts UserScopeSyncUtil's re-sync of user data to the probes and prints any exception.
     */
    public ProblemObject reSyncUserEntities(ProblemObject pObj)   {
        OpManagerLogger.printLog(1, "ProblemHandler >>> Re-Sync Central user entities initiated.");
        try {
            UserScopeSyncUtil.getInstance().reSyncDataToProbes();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return pObj;
    }

    /**
     * For each group whose stored status differs from the lowest status among its members, it
     * queues an UPDATE that sets the group to that minimum; for example, members at 2 and 3 set
     * the group to 2. The statements run together at the end.
     */
    public ProblemObject handleGroupStatus(ProblemObject pObj)   {
        List groupsList = getIncorrectGroupStatus();
        try {
            if (groupsList != null && !groupsList.isEmpty()) {
                List<String> queryList = new ArrayList<String>();
                ArrayList<ArrayList> psStmtValues = new ArrayList<ArrayList>();
                ArrayList<ArrayList<Integer>> psStmtValTypes = new ArrayList<ArrayList<Integer>>();
                Map group = null;
                long groupID = 0;
                int currentStatus = 0;
                String query = null;
                for (int i = 0; i < groupsList.size(); i++) {
                    group = (Map) groupsList.get(i);
                    groupID = (Long) group.get("GroupID");
                    currentStatus = (Integer) group.get("GroupMinStatus");
                    query = "UPDATE ManagedObject SET STATUS= ? WHERE MOID= ? ";
                    ArrayList tempValues = new ArrayList();
                    ArrayList<Integer> tempValTypes = new ArrayList<Integer>();
                    tempValues.add(Integer.valueOf(currentStatus));
                    tempValTypes.add(TopoDBUtil.INT);
                    tempValues.add(Long.valueOf(groupID));
                    tempValTypes.add(TopoDBUtil.LONG);
                    queryList.add(query);
                    psStmtValues.add(tempValues);
                    psStmtValTypes.add(tempValTypes);
                    // The cache is updated while statements are queued, before executeUpdate
                    // writes them, so the cache holds the new value even if the database update
                    // later fails.
                    OpmanagerLogicalGroupCache.getInstance().updateStatusInCache(groupID, currentStatus);
                }
                OpManagerLogger.printLog(1, "ProblemHandler Incorrect Group queryList: " + queryList);
                executeUpdate(queryList, psStmtValues, psStmtValTypes);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return pObj;
    }
    /**
     * Groups by group ID and the group's own status, and HAVING keeps only the groups whose stored
     * status differs from their members' minimum. Each map carries GroupID, Groupstatus and
     * GroupMinStatus; handleGroupStatus reads only GroupID and GroupMinStatus.
     */
    private List getIncorrectGroupStatus() {
        List groupsList = new ArrayList();
        String query = "Select GROUPID,mogroup.STATUS,min(mo.STATUS) as MinStatus from ManagedObject mo inner join LOGICALGROUPMEMBERTOALERT lgt on mo.MOID=MEMBERID inner join ManagedObject mogroup on mogroup.MOID=GROUPID group by GROUPID,mogroup.STATUS having mogroup.STATUS!=min(mo.STATUS)";//fetching the Groups with incorrect status
        ResultSet rs = null;
        try {
            rs = NmsUtil.relapi.executeQuery(NmsUtil.relapi.getPreparedStatement(query));
            while (rs.next()) {
                Map groupMap = new HashMap();
                groupMap.put("GroupID", rs.getLong(1));
                groupMap.put("Groupstatus", rs.getInt(2));
                groupMap.put("GroupMinStatus", rs.getInt(3));
                groupsList.add(groupMap);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, null);
        }
        OpManagerLogger.printLog(1, "ProblemHandler Incorrect Group Status List: " + groupsList);

        return groupsList;
    }

}
