/*
 * Periodically realigns the next-poll times of IPSLA polls so that all polls of one probe group
 * fire together, with different groups spaced apart. As a RunProcessInterface, the framework calls
 * callMain, which parses the interval arguments. If the IPSLA_SYNC parameter is "true", callMain
 * starts a named Timer whose task runs checkAndSyncNextPollTime and sets the static isRunning flag
 * around it. That method finds groups whose active polls have differing TIMEVAL values, gives each
 * group a time 15 seconds after the previous one, and writes it to every poll in the group through
 * PollAPI. shutDown cancels the timer. The path echo helpers apply a probe's assigned time to its
 * path echo polls.
 */
package com.adventnet.me.opmanager.server;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.RunProcessInterface;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Logger;

public class IPSLAPollSyncProcess implements RunProcessInterface {

    /**
     * Default repeat interval of one hour, in milliseconds. callMain may replace it.
     */
    long schedulingInterval = 3600000;
    /**
     * Default delay before the first run: ten minutes in milliseconds.
     */
    long delayInterval = 600000;
    /**
     * Static so that isRunning() can be asked without an instance. It is true only while a timer
     * run is inside checkAndSyncNextPollTime.
     */
    private static boolean isRunning = Boolean.FALSE;
    boolean initialized;
    Timer ipslaPollSyncExec = null;
    private static final Logger LOGGER = Logger.getLogger("IPSLA_OUT");

    /**
     * Arguments come as name/value pairs in seconds; for example "SCHEDULE_INTERVAL 1800" gives
     * 1800000 ms. A name with no value after it is ignored, unknown tokens are skipped, and an
     * unparsable value restores the default.
     */
    @Override
    public void callMain(String args[]) {
        int argc = args.length;
        for (int argn = 0; argn < argc; argn++) {
            if (args[argn].equals("SCHEDULE_INTERVAL") && (argn + 1) < argc) {
                argn++;
                try {
                    schedulingInterval = Long.parseLong(args[argn]) * 1000L;
                } catch (Exception e) {
                    schedulingInterval = 3600000;
                }
            } else if (args[argn].equals("DELAY_INTERVAL") && (argn + 1) < argc) {
                argn++;
                try {
                    delayInterval = Long.parseLong(args[argn]) * 1000L;
                } catch (Exception e) {
                    delayInterval = 600000;
                }
            }
        }
        // Set whether or not sync is enabled, so the process reports itself initialized even when
        // IPSLA_SYNC is not "true".
        initialized = Boolean.TRUE;
        if ("true".equals(NmsUtil.getParameter("IPSLA_SYNC"))) {
            startSyncProcess();
        }
    }

    /**
     * Timer.cancel stops future runs but lets a run already in progress finish. If sync was never
     * started, there is no timer to cancel.
     */
    public void shutDown() {
        if (ipslaPollSyncExec != null) {
            ipslaPollSyncExec.cancel();
        }
        OpManagerLogger.printLog(1, " IPSLASyncProcess stopped successfully");
    }

    @Override
    public boolean isInitialized() {
        return initialized;
    }

    public static boolean isRunning() {
        return isRunning;
    }

    private void startSyncProcess() {

        LOGGER.info(" IPSLA Sync Poll Process Started ...");
        ipslaPollSyncExec = new Timer("IPSLASYNC_SCHEDULER");
        
        ipslaPollSyncExec.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                isRunning = Boolean.TRUE;
                // A null probe id means every IPSLA group is examined.
                Map<String,Long> updateMap = checkAndSyncNextPollTime(null);
                isRunning = Boolean.FALSE;
                LOGGER.info("IPSLA SYNC POLL Completed {ProbeID-TIMEVAL}::"+updateMap);
            }
        }, delayInterval, schedulingInterval);
    }

    /**
     * Returns each resynced group mapped to its assigned time. If an exception reaches the outer
     * catch, it returns the groups assigned so far.
     */
    private Map<String,Long> checkAndSyncNextPollTime(final String probeId) {
        ResultSet rs = null; ResultSet rs1 = null;
        PreparedStatement ps=null;
        PreparedStatement ps1=null;
        final Map<String,Long> probeidMap = new HashMap<String,Long>();
        try {
            final PollAPI pollAPI = (PollAPI) NmsUtil.getAPI("PollAPI");
            String whrCls = "";
            if(probeId != null){
                // When given, the id limits the grouping query to that single group and is placed
                // quoted into the SQL text.
                whrCls = " AND GROUPNAME='"+probeId+"'";
            }
            String qry = "select MIN(TIMEVAL) as MINTT, MAX(TIMEVAL) as MAXTT, GROUPNAME, MAX(PERIOD) as TIMEPERIOD from PolledData where POLICYNAME='IPSLA' and ACTIVE='true' "+whrCls+" group by GroupName";
            NmsUtil.relapi.getConnectionPool();
            ps1 = ConnectionPool.getInstance().getRestAPIPreparedStatement(qry);
            rs1 = ps1.executeQuery();
            final StringBuilder probeIds = new StringBuilder();
            boolean isFirst=true;
            // Errors while reading rows are swallowed, and the groups collected so far are kept.
            try{
                while (rs1.next()) {
                   // MAX greater than MIN means the group's polls are due at different times. Only
                   // such groups are collected, as a quoted comma-separated list.
                   if(rs1.getLong(2) > rs1.getLong(1)){
                       if(isFirst){
                            probeIds.append("'").append(rs1.getString(3)).append("'");
                            isFirst = false;
                        } else {
                            probeIds.append(",'").append(rs1.getString(3)).append("'");
                        }
                   } 
                }
            } catch(Exception e){
            } finally {
                OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs1,ps1);
                // Nulling these after closing keeps the outer finally from closing them a second
                // time.
                ps1=null;
                rs1=null;
            }
            // An empty list means every group is already aligned, so the second query is skipped.
            if (!"".equals(probeIds.toString())) {
                // Ordering by GROUPNAME decides which group gets the earliest slot.
                qry = "SELECT PolledData.NAME, PolledData.AGENT, PolledData.OID, GROUPNAME FROM PolledData where POLICYNAME='IPSLA' and GROUPNAME in (" + probeIds + ") order by GROUPNAME";
                NmsUtil.relapi.getConnectionPool();
                ps = ConnectionPool.getInstance().getRestAPIPreparedStatement(qry);
                rs = ps.executeQuery();
                long currTime = System.currentTimeMillis();
                long prevCurrTime = currTime;
                String key;
                String grpName;
                while (rs.next()) {

                    // The lookup key passed to checkOutIfAvailable is NAME, a tab, the trimmed
                    // lowercase AGENT, a tab, then OID.
                    key = rs.getString(1) + "\t" + rs.getString(2).toLowerCase().trim() + "\t" + rs.getString(3);
                    grpName = rs.getString(4);
                    if(probeidMap.get(grpName) == null){
                        // Each newly seen group gets a time 15 seconds after the previous group,
                        // starting from now. Groups A, B and C get T+15000, T+30000 and T+45000,
                        // and every row of a group reuses its group's time.
                        currTime = prevCurrTime + 15000;
                        prevCurrTime = currTime;
                        probeidMap.put(grpName, currTime);
                    }
                    try {
                        // A failure on one poll is logged, and the loop continues with the next
                        // row.
                        final PolledData toEditPd = pollAPI.checkOutIfAvailable(key);
                        final Properties pollProp = new Properties();
                        pollProp.setProperty("timeVal", String.valueOf(currTime));
                        toEditPd.setProperties(pollProp);
                        pollAPI.modifyPoll(toEditPd, true);
                    } catch (Exception ex) {
                        LOGGER.info("IPSLA: Exception while updating Next Time Value for the pd " + key + " :: " + ex.getMessage());
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return probeidMap;
        }
        finally {
            OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs, ps);
            OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs1,ps1);
        }
        return probeidMap;
    }
    
    /**
     * probeIds must be a quoted comma-separated list like the one built above. Each path echo poll
     * gets the time its probe has in probeidMap, or the current time if the probe has none.
     */
    private void checkAndSyncPathEchoPoll(final String probeIds,Map<String,Long> probeidMap) {
        ResultSet rs = null;
        PreparedStatement ps=null;
        try {
            Map<String,String> pathEchoIDMap = getPathEchoIDDetails(probeIds);
            if(pathEchoIDMap == null || pathEchoIDMap.size() == 0){
                return;
            }
            OpManagerLogger.printLog(1, " PathEcho SYNC Poll started for {PathEchoID-ProbeID}::"+pathEchoIDMap);
            final String qry = "SELECT PolledData.NAME, PolledData.AGENT, PolledData.OID, GROUPNAME FROM PolledData where POLICYNAME='IPSLA' and ACTIVE='true' and GROUPNAME in (select CAST(PATHECHO_ID as VARCHAR) as PATHECHO_ID from IpPathEcho where PROBE_ID in ("+probeIds+") ) order by GROUPNAME";
            NmsUtil.relapi.getConnectionPool();
            ps=ConnectionPool.getInstance().getRestAPIPreparedStatement(qry);
            rs = ps.executeQuery();
            String key,probeID; Long timeVal;
            final PollAPI pollAPI = (PollAPI) NmsUtil.getAPI("PollAPI");
            while (rs.next()) {
                // The GROUPNAME of a path echo poll is its PATHECHO_ID as text. Rows whose id maps
                // to no probe are skipped.
                probeID = pathEchoIDMap.get(rs.getString(4));
                if(probeID == null) continue;
                key = rs.getString(1) + "\t" + rs.getString(2).toLowerCase().trim() + "\t" + rs.getString(3);
                timeVal = probeidMap.get(probeID);
                if(timeVal == null){
                    timeVal = System.currentTimeMillis();
                }
                try {
                    final PolledData toEditPd = pollAPI.checkOutIfAvailable(key);
                    final Properties pollProp = new Properties();
                    pollProp.setProperty("timeVal", timeVal.toString());
                    toEditPd.setProperties(pollProp);
                    pollAPI.modifyPoll(toEditPd, true);
                } catch (Exception ex) {
                    LOGGER.info("IPSLA: Exception while updating Next Time Value for the pd " + key + " :: " + ex.getMessage());
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs, ps);
        }
    }

    /**
     * Keys the map by PATHECHO_ID so that GROUPNAME lookups resolve to PROBE_ID; both are stored
     * as strings. On failure it returns the entries read so far.
     */
    private Map<String,String> getPathEchoIDDetails(final String probeIds) {
        ResultSet rs = null;
        PreparedStatement ps=null;
        final Map<String,String> pathEchoIDMap = new HashMap<String,String>();
        try {

            final String qry = " Select PROBE_ID, PATHECHO_ID from IPPathEcho where PROBE_ID in (" + probeIds + ")";
            NmsUtil.relapi.getConnectionPool();
            ps = ConnectionPool.getInstance().getRestAPIPreparedStatement(qry);
            rs = ps.executeQuery();
            while (rs.next()) {
                pathEchoIDMap.put(rs.getObject(2).toString(),rs.getObject(1).toString());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return pathEchoIDMap;
        }
        finally {
            OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs, ps);
        }
        return pathEchoIDMap;
    }
}
