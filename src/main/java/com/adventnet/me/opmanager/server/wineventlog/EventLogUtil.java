package com.adventnet.me.opmanager.server.wineventlog;

import com.adventnet.me.opmanager.server.util.WindowsMgmtUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * EventLogUtil
 * Utility class for Windows event log management.
 */
public class EventLogUtil
{
    private static EventLogUtil handle = null;
    private static boolean doesOpMSupportWinEvtLogMgmt;

    // This holds the list of devices for which the server shutdown is detected during 
    // the polling of windows device. 
    public static ArrayList<String> serverDownDuringPollDeviceList = new ArrayList<String>(); 
    int evtTypeVal[] = {7,11,5,1,2,24};
    String[] severityList = {"Critical","Trouble","Attention","Clear","Or, ignore the event"};
    String[] secEvtType = {"audit success", "audit failure"};
    String[] othEvtType = {"error","warning","information","critical"};

    static
    {
        if(WindowsMgmtUtil.doesOpMSupportWinMgmt())
        {
            doesOpMSupportWinEvtLogMgmt = true;
        }
    }
    private EventLogUtil()
    {
    }
    public static synchronized EventLogUtil getInstance()
    {
        if (handle == null)
            handle = new EventLogUtil();
        return handle;
    }

    public boolean isFreshStart()
    {
        return EventLogDBUtil.getInstance().isFreshStart();
    }

    public int getEventType(int index)
    {
        // Only indexes 0 to 5 are valid, matching the six entries of evtTypeVal; any other index
        // gives -1.
        return (index>= 0 && index<= 5)?evtTypeVal[index]:-1;
    }

    public String[] getSeverityList()
    {
        return this.severityList;
    }

    public String[] getSecurityEventTypes()
    {
        return this.secEvtType;
    }

    public String[] getOtherEventTypes()
    {
        return this.othEvtType;
    }

    public static boolean doesOpMSupportWinEvtLogMgmt()
    {
        return doesOpMSupportWinEvtLogMgmt;
    }
    
    /**
     * Builds a WHERE fragment ending in " AND ", e.g. one log "System" with IDs {1,2} gives
     * "(Logfile = 'System' AND (EventCode = 1 OR EventCode = 2)) AND ". "ALL" means no filter, and
     * the caller must test for it.
     */
    public String getQueryConditonForRules(Map<String,Set<String>> assocatedLogsAndRules)
    {
        StringBuffer condition = new StringBuffer(); 
        try
        {
            int logsFilesCount = assocatedLogsAndRules.size();
            //If no rules created or more than 10 log files if monitored, then we fetch all records in a log file.
            if (logsFilesCount == 0 || logsFilesCount > 10)
            {
                // No logs, or more than 10 logs, gives an unfiltered query, because a per-log
                // condition would make the query too long.
                return "ALL";
            }
            else
            {   
                Set<String> assocatedEventIds = null; 
                // With several logs the OR-ed groups are wrapped in parentheses, so the trailing
                // AND applies to all of them.
                if (logsFilesCount > 1)
                {
                    condition.append("(");
                }
                Iterator<Map.Entry<String,Set<String>>> logFileIterator = assocatedLogsAndRules.entrySet().iterator();

                while (logFileIterator.hasNext())
                {
                    Map.Entry<String,Set<String>> logFileEntry = logFileIterator.next();
                    String logFile = logFileEntry.getKey();
                    assocatedEventIds = logFileEntry.getValue();
                    // Log names and event IDs go into the query as they are, with no quoting or
                    // escaping.
                    condition.append("(")
                    .append("Logfile").append(" = ").append("'").append(logFile).append("'");

                    /**
                     * If there are zero event ids or event IDs more than 15 to be included in query or ALL events of the associated logs are to be fetched,
                     * we do not add the EventCode section in the query.
                     */ 
                    if ( assocatedEventIds.size() == 0 || assocatedEventIds.size() > 15 || assocatedEventIds.contains("ALL") )
                    {
                    }
                    else
                    {
                        /**
                         * If the assicated event IDs are more than one, we need to have a OR condition between them.
                         */    
                        condition.append(" AND ");
                        Iterator<String> eventIDIterator = assocatedEventIds.iterator();
                        condition.append("(");
                        while (eventIDIterator.hasNext()) 
                        {
                            String eventID = eventIDIterator.next();
                            condition.append("EventCode").append(" = ").append(eventID);
                            if(eventIDIterator.hasNext())
                            {
                                condition.append(" OR ");
                            }
                        }
                        condition.append(")");
                    }
                    condition.append(")");
                    if (logFileIterator.hasNext()) 
                    {
                        condition.append(" OR ");
                    }
                }
                if (logsFilesCount > 1)
                {
                    condition.append(")");
                }
                condition.append(" AND ");
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            // Any failure falls back to fetching everything instead of sending a partial
            // condition.
            return "ALL"; 
        }
        return condition.toString();
    }
}
