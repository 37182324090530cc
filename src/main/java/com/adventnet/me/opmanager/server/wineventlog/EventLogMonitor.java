/*
 * Polls one device's Windows event logs per run and feeds the collected events to EventLogParser
 * for rule filtering. monitorLogs loads the device details and works out how many seconds of
 * history to request. It then builds a query from the logs and event IDs that the device's rules
 * monitor, and runs ProcessEventLogRules against the device or localhost. parseEvent turns each
 * returned line into Properties grouped by lowercase log file name, and the groups are flushed to
 * the parser every 10000 events and at the end. After the device details are found, the early
 * exits, the error path and the normal end all call scheduleForNextPoll to store the last polled
 * time and the next run time.
 */
package com.adventnet.me.opmanager.server.wineventlog;

import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.audit.PollDataCollAudit;
import com.adventnet.me.opmanager.server.hostresource.WMIProvider;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.extranet.utils.server.WindowsScriptExecuter;
import com.adventnet.nms.poll.PollingInfo;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.itomee.SharedFolderConnectionChecker;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

public class EventLogMonitor implements Runnable{

    private static String command = "event.vbs";
    String deviceName;
    /**
     * Events parsed since the last flush; reaching 10000 triggers an early filterEvents call and a
     * reset.
     */
    int eventsCount=0;
    /**
     * Refreshed from WMIProvider at the start of each poll; when true, raw event lines are kept
     * and logged.
     */
    boolean isDebug = false;
    /**
     * Encoding used by parseEvent to re-decode text fields; read once when the monitor is created.
     */
    String charset = NmsUtil.getParameter("CHAR_ENCODING");

    public EventLogMonitor(String devName) {
        this.deviceName = devName;
    }

    @Override
    public void run() {
        // The lite edition skips polling entirely and schedules nothing.
        if(NmsUtil.isOPMLiteEdition)
        {
            return ;
        }
        this.monitorLogs();
    }

    private void monitorLogs() {
        isDebug = WMIProvider.isWMIDebug();

        long startTime = System.currentTimeMillis();
        OpManagerLogger.WMI_SCRIPT_EVENTLOG.log("-----------------EventLog Polling Initiated for ::"+deviceName+"------------------------------",3);
        WindowsScriptExecuter scriptExec = new WindowsScriptExecuter();
        DeviceDetails devDetails = EventLogDBUtil.getInstance().getCompleteDeviceDetails(deviceName);
        // Without device details the poll ends without rescheduling.
        if(devDetails == null) {
            OpManagerLogger.WMI_SCRIPT_EVENTLOG.log("EventLog Monitor ::"+deviceName+" - EventLog details not found, Hence returning ",3);
            return;
        }
        // On a probe with the network share down the poll is skipped. The stored last polled time
        // is unchanged, so the next poll also requests the missed span, subject to the cap below.
        if((NmsUtil.isOPMProbe||NmsUtil.isMSPProbe)&&SharedFolderConnectionChecker.isNetworkShareDisconnected())
        {
             OpManagerLogger.WMI_SCRIPT_EVENTLOG.log("EventLog Monitor ::"+deviceName+" - EventLog dropped due to Shared fodler disconnection ",3);
             scheduleForNextPoll(devDetails);
             return;
        }
        boolean isLocalHost = scriptExec.isResourceLocalHost(devDetails.getDNSName());
        // Local polling runs without credentials, so the user name and password are blanked on
        // this details object.
        if(isLocalHost) {
            devDetails.setUserName("");
            devDetails.setPassword("");
        }
        Hashtable events = new Hashtable();
        long currTime = System.currentTimeMillis();

        // Seconds since the previous poll; this becomes how far back events are requested.
        long monitorInterval = (currTime - devDetails.getLastPolledTime())/1000;
        // A zero or negative gap, e.g. a stored time ahead of the current clock or two polls in
        // the same second, resets the stored time and skips this poll.
        if( monitorInterval <= 0) {
            OpManagerLogger.WMI_SCRIPT_EVENTLOG.log("EventLog Monitor ::"+deviceName+" - Monitoring interval is negative for "+deviceName+"  " +monitorInterval,3);
            devDetails.setLastPolledTime(currTime);
            scheduleForNextPoll(devDetails);
            return ;
        }
        // A long gap since the last poll is cut back to one polling period.
        if((monitorInterval > (2 * devDetails.getPeriod())) && (monitorInterval > 600))
        {
            OpManagerLogger.WMI_SCRIPT_EVENTLOG.log("EventLog Monitor ::"+deviceName+" - Monitoring interval reset to period : "+monitorInterval,3);
            // Both limits must be exceeded. With a 300 s period a 1000 s gap drops to 300, but
            // with a 60 s period a 500 s gap is kept because it is under 600.
            monitorInterval = devDetails.getPeriod();
        }

        // Set before the query runs, so the error path below also persists this time.
        devDetails.setLastPolledTime(currTime);
        Map<String, Set<String>> assocatedLogsAndRules = EventLogDBUtil.getInstance().getMonitoredLogFilesAndEventIDForDevice(deviceName);
        OpManagerLogger.WMI_SCRIPT_EVENTLOG.log("EventLog Monitor ::"+deviceName+" - Associated EventLogRules for : "+assocatedLogsAndRules,3);
        if(assocatedLogsAndRules.size() == 0) {
            OpManagerLogger.WMI_SCRIPT_EVENTLOG.log("EventLog Monitor ::"+deviceName+" - No Monitor has been Associated to the device, hence returning",3);
            scheduleForNextPoll(devDetails);
            return ;
        }
        String queryCondition = EventLogUtil.getInstance().getQueryConditonForRules(assocatedLogsAndRules);
        long endTime = System.currentTimeMillis();
        OpManagerLogger.WMI_SCRIPT_EVENTLOG.log("EventLog Monitor ::"+deviceName+" - Query Condition : "+queryCondition+", TimeTaken : " + ((endTime - startTime)/1000) ,3);

        // A device marked by an earlier RPC-unavailable error gets twice the interval, e.g. 300 s
        // becomes 600 s, to cover the missed poll. The mark is removed, so the doubling happens
        // once per failure.
        if(EventLogUtil.getInstance().serverDownDuringPollDeviceList.contains(deviceName)){
            monitorInterval = monitorInterval * 2;
            OpManagerLogger.WMI_SCRIPT_EVENTLOG.log(deviceName + ", doubled the monitorInterval as previous poll is missed, monitorInterval is "+monitorInterval,3);
            EventLogUtil.getInstance().serverDownDuringPollDeviceList.remove(deviceName);
        }

        ProcessEventLogRules eventRules = new ProcessEventLogRules();
        // PollingInfo exists only when stats are enabled, and the audit in the finally block runs
        // only then.
        if(EventLogScheduler.isStatsEnabled)
        {
            PollingInfo pinfo = new PollingInfo(System.currentTimeMillis(), "EVENTLOG", devDetails.getDNSName(), "EVENTLOG", devDetails.getPeriod());
            eventRules.setPollingInfo(pinfo);
        }
        if(isLocalHost){
                eventRules.execute("localhost",devDetails.getUserName(),devDetails.getPassword(), monitorInterval, queryCondition, deviceName);
        }
        else{
            // Remote devices are queried through the host that APIUtil returns for this device
            // name.
            String host = APIUtil.getInstance().getPollUsing(deviceName,true);
            eventRules.execute(host,devDetails.getUserName(),devDetails.getPassword(), monitorInterval, queryCondition, deviceName);
        }

        endTime = System.currentTimeMillis();
        OpManagerLogger.WMI_SCRIPT_EVENTLOG.log("EventLog Monitor ::"+deviceName+" - Responce Received - TimeTaken :" + (endTime - startTime)/1000 ,3);

        // A non-null ErrorMsg means collection failed, and no events are processed.
        String errMsg = (String)eventRules.errorHash.get("ErrorMsg");
        if(errMsg != null) {
            OpManagerLogger.WMI_SCRIPT_EVENTLOG.log("EventLog Monitor ::"+deviceName+" - Error while collecting event log - Error Message : "+errMsg,3);
            scheduleForNextPoll(devDetails);

            // Only the RPC-unavailable error marks the device for a doubled next interval; the
            // contains check keeps a single entry per device.
            if(errMsg.contains("The RPC server is unavailable")){
                if(!EventLogUtil.getInstance().serverDownDuringPollDeviceList.contains(deviceName)){
                    EventLogUtil.getInstance().serverDownDuringPollDeviceList.add(deviceName);
                    OpManagerLogger.WMI_SCRIPT_EVENTLOG.log("Added "+deviceName+" to downlist",3);
                }
            }
            // Scheduling has already been done above, so the call at the end is not repeated.
            return;
        }
        long storeTime = 0L ;
        try {
            // A null buffer means nothing matched the query.
            if(eventRules.buffer != null) {

                eventRules.buffer.initiateReading();
                Vector eventLogVector = new Vector();
                while(eventRules.buffer.hasMoreEvents()) {
                    String eventLog = eventRules.buffer.nextEvent();
                    if( isDebug )
                    {
                        eventLogVector.add(eventLog);
                    }
                    this.parseEvent(eventLog, events);
                }

                // Marks the end of collection for the audit record.
                storeTime = System.currentTimeMillis();
                // Sends whatever remains after the last 10000-event flush.
                if(!events.isEmpty()){
                    EventLogParser.getInstance().filterEvents(devDetails.getDeviceName(),events);
                }
                if( isDebug )
                {
                    OpManagerLogger.WMI_SCRIPT_EVENTLOG.log("EventLog Monitor ::"+deviceName+" - Collected Events : "+eventLogVector,3);
                }
            }
            else if( isDebug )
            {
                OpManagerLogger.WMI_SCRIPT_EVENTLOG.log("EventLog Monitor ::"+deviceName+" - No Events are Matched with given Criteria",3);
            }

        }
        catch(Exception exc) {
            OpManagerLogger.WMI_SCRIPT_EVENTLOG.log("EventLog Monitor ::"+deviceName+" - Error while collecting Events - ErrorMessage :" +exc.getMessage(), 3);
            exc.printStackTrace();
        }
        finally {
            // Cleanup runs even when reading or filtering failed; its own errors are logged so the
            // audit below still runs.
            try {
                if(eventRules.buffer != null) {
                    eventRules.buffer.cleanup();
                }
                endTime = System.currentTimeMillis();
                OpManagerLogger.WMI_SCRIPT_EVENTLOG.log("EventLog Monitor ::"+deviceName+" - Events are Processed, TimeTaken : " + ((endTime - startTime)/1000) ,3);
            }
            catch(Exception ec) {
                 OpManagerLogger.WMI_SCRIPT_EVENTLOG.log("EventLog Monitor ::"+deviceName+" - Error in event log clean up - ErrorMessage :" +ec.getMessage(), 3);
            }
            if(eventRules.getPollingInfo() != null) {
                try {
                    PollDataCollAudit.getInstance().checkThresholdAndWrite(eventRules.getPollingInfo(), System.currentTimeMillis(), storeTime, Boolean.TRUE);
                }
                catch(Exception exTest) {
                    exTest.printStackTrace();
                }
            }
        }
        // Reached after normal processing and also after a caught exception while reading events.
        scheduleForNextPoll(devDetails);
    }

    /**
     * Does nothing unless EventLogDBUtil allows scheduling for the device. The next run time is
     * now plus the period converted from seconds to milliseconds, e.g. a period of 300 gives now +
     * 300000 ms.
     */
    private void scheduleForNextPoll(DeviceDetails devDetails) {
        if(EventLogDBUtil.getInstance().canBeScheduled(devDetails.getDeviceName())) {
            EventLogDBUtil.getInstance().updateLastPolledTime(devDetails.getDeviceName(),devDetails.getLastPolledTime());
            EventLogDBUtil.getInstance().updateInRunnable(devDetails.getDeviceName(), (System.currentTimeMillis() + (devDetails.getPeriod() * 1000)));
        }
    }
    /**
     * Expects tab-separated fields: an ignored first field, then log file, event ID, source,
     * category, user, event type, generated-at time, event type text and message. Each field
     * carries a four-character prefix that substring(4) drops, and tabs inside the message are
     * kept by re-joining the remaining tokens.
     */
    private void parseEvent(String event, Hashtable events) {
        try {
            // Counted before parsing, so a line that fails to parse still counts toward the flush
            // threshold.
            eventsCount++;
            StringTokenizer tok = new StringTokenizer(event,"\t");
            tok.nextToken();//skip the first field
            String logFileName = tok.nextToken().trim().substring(4);
            // Lowercased so one log's grouping key is the same whatever case the line used.
            logFileName = logFileName.toLowerCase();
            String eventID = tok.nextToken().trim().substring(4);
            String source = tok.nextToken().trim().substring(4);
            String category = tok.nextToken().trim().substring(4);
            String user = tok.nextToken().trim().substring(4);
            String eventTypeToken = tok.nextToken();
            String eventType = eventTypeToken.trim().substring(4);
            String generatedAt = tok.nextToken().trim().substring(4);//to read the generatedAt part
            String eventTypeString = tok.nextToken().trim().substring(4);

            StringBuffer messageBuf = new StringBuffer(tok.nextToken().trim().substring(4));//read the Message field
            while(tok.hasMoreElements()) { //to read the message part
                messageBuf.append("\t").append(tok.nextToken());
            }

            Properties mesgProp = new Properties();
            mesgProp.setProperty("eventID" , eventID.trim());
            // getBytes uses the platform default encoding, and the bytes are decoded again with
            // the configured charset; an unknown charset name throws and the event is dropped.
            mesgProp.setProperty("source", new String(source.trim().getBytes(), charset));
            mesgProp.setProperty("category", new String(category.trim().getBytes(), charset));
            mesgProp.setProperty("user" , new String(user.trim().getBytes(), charset));

            //map Critical and Information, localized or not, to their event type codes
            if(eventTypeString.equalsIgnoreCase(NmsUtil.GetString("webclient.alarm.critical")) || "Critical".equalsIgnoreCase(eventTypeString)  ){
                // The numeric type is replaced, so localized and English names give the same code,
                // which CheckCriteria decrements by one before lookup.
                eventType = "6";
            }
            if(eventTypeString.equalsIgnoreCase(NmsUtil.GetString("webclient.admin.syslogrules.information")) || "Information".equalsIgnoreCase(eventTypeString)){
                eventType = "3";
            }

            mesgProp.setProperty("eventType" , eventType.trim());
            mesgProp.setProperty("message", new String(messageBuf.toString().trim().getBytes(), charset));
            mesgProp.setProperty("generatedAt", generatedAt.trim());
            mesgProp.setProperty("eventTypeString", eventTypeString.trim());

            // Events are grouped in one ArrayList per lowercase log file name.
            ArrayList evtsForThisLog = (ArrayList) events.get(logFileName);
            if(evtsForThisLog == null) {
                evtsForThisLog = new ArrayList();
                evtsForThisLog.add(mesgProp);
                events.put(logFileName,evtsForThisLog);
            }
            else {
                evtsForThisLog.add(mesgProp);
            }


            // Flushing at 10000 bounds memory for large result sets. The map and its lists are
            // cleared and the counter reset, so later events start new groups.
            if(eventsCount == 10000){
                EventLogParser.getInstance().filterEvents(this.deviceName,events);
                evtsForThisLog.clear();
                events.clear();
                eventsCount = 0;
            }
        }
        catch(Exception e) {
            OpManagerLogger.WMI_SCRIPT_EVENTLOG.log("EventLog Monitor ::"+deviceName+" - Error occured while parsing event log - Error Message : "+e.getMessage(),3);
        }
    }

}
