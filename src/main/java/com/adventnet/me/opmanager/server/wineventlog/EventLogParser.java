/*
 * Matches incoming Windows event log messages against cached rules and raises alarms for the
 * matches. A singleton loads the rules once into a two-level table (log file name, then rule ID
 * string), which addToCache and deleteFromCache keep current under that table's lock. The public
 * filterEvents narrows the device's rule IDs to those cached for each log file. The private
 * overload then tests every message against them and merges all counted rules into one severity
 * and one alarm code. generateEvent turns that into an Event for EventMgr, using a timestamp that
 * getUTCTime converts from the message's string to milliseconds.
 */
package com.adventnet.me.opmanager.server.wineventlog;

import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.SuppressAlarmDBUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.eventdb.Event;
import com.adventnet.nms.eventdb.EventMgr;
import com.adventnet.nms.poll.PollingInfo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.TimeZone;

public class EventLogParser {

    /**
     * Created lazily by the synchronized getInstance, so only one instance exists, and its
     * constructor loads the rule cache.
     */
    private static EventLogParser handle = null;
    private AdvancedELCriteria advancedCriteria = null;
    private Hashtable allEventRules = null;

    private EventLogParser()
    {
        /* initializing the hashtable
         * allEventRules will have keys as logFile name and values will be the hashtable.
         * This hashtable will have keys as rules ID and values will be the corresponding rules objects
         */
        this.initialize();
        this.advancedCriteria = AdvancedELCriteria.getInstance();
    }

    public static synchronized EventLogParser getInstance()
    {
        if (handle == null)
            handle = new EventLogParser();
        return handle;
    }

    private void initialize()
    {
        this.allEventRules = EventLogDBUtil.getInstance().getAllEventLogRules();
    }

    public void addToCache(EventLogRule ruleObj,String logFileName)
    {
        synchronized(this.allEventRules)
        {
            // A log file seen for the first time gets its own inner table before the rule is
            // stored.
            Hashtable ruleHash = (Hashtable)this.allEventRules.get(logFileName);
            if (ruleHash == null)
            {
                ruleHash = new Hashtable();
                this.allEventRules.put(logFileName,ruleHash);
            }
            // Rule IDs are stored as strings so they match the string IDs used by deleteFromCache
            // and getSpecificRules; adding an ID that is already present replaces the old rule
            // object.
            ruleHash.put(ruleObj.getRuleID()+"",ruleObj);
        }
    }

    public void deleteFromCache(String ruleID,String logFileName)
    {
        synchronized(this.allEventRules)
        {
            Hashtable ruleHash = (Hashtable)this.allEventRules.get(logFileName);
            // Deleting from an unknown log file, or deleting an absent rule ID, changes nothing.
            if (ruleHash != null)
                ruleHash.remove(ruleID);
        }
    }

    /**
     * To filter the events against the eventlog rules configured for the device
     * @param deviceName :::
     * @param events :::: Hashtable having the list of messages got. The keys will be log file names
     * and values will be the list of messages. The list contains properties.
     */
    public void filterEvents(String deviceName,Hashtable events)
    {
        this.filterEvents(deviceName, events, null);
    }

    public void filterEvents(String deviceName,Hashtable events, PollingInfo pinfo)
    {
        // Checking the whole cache first avoids the per-device database lookup when no rule exists
        // anywhere.
        if (this.allEventRules.isEmpty() )
        {
            //There is no rules in the system
            return;
        }

        ArrayList rules = EventLogDBUtil.getInstance().getRulesForDevice(deviceName);
        if (rules.isEmpty())
        {
            //There is not rule configured for this device. So need not check
            return;
        }

        Enumeration en = events.keys();
        while(en.hasMoreElements())
        {
            String logFileName = (String)en.nextElement();
            Hashtable rulesForThisLog = (Hashtable)this.allEventRules.get(logFileName);
            if (rulesForThisLog == null)
            {
                continue;
            }
            // Log files with no cached rules are skipped; for the rest, only the device rule IDs
            // that also belong to this log are passed on.
            this.filterEvents((ArrayList)events.get(logFileName),rulesForThisLog,
                    this.getSpecificRules(rules, rulesForThisLog),logFileName,deviceName, pinfo);
        }
    }

    private void filterEvents(ArrayList eventsList, Hashtable rules, ArrayList deviceRules,
                              String logFileName,String deviceName, PollingInfo pinfo)
    {
        if (deviceRules.isEmpty())
        {
            return;
        }

        Iterator it = eventsList.iterator();
        while(it.hasNext())
        {
            Properties mesgProps = (Properties)it.next();
            // Integer.MAX_VALUE marks "no rule counted yet"; each counted rule lowers it, so the
            // smallest status among the counted rules wins.
            int severity = Integer.MAX_VALUE;
            // Each counted rule appends its ID, so if rules 3 and 7 both count for one message,
            // the alarm code is EVENTLOG-ALARM-DOWN_3_7.
            StringBuffer sb = new StringBuffer("EVENTLOG-ALARM-DOWN");

            Iterator itr = deviceRules.iterator();
            while(itr.hasNext())
            {
                EventLogRule ruleObj = (EventLogRule)rules.get((String)itr.next());
                if (new CheckCriteria().criteriaMatched(mesgProps, ruleObj,logFileName))
                {
                    // This replaces the raw string with a Long. If a second rule matches the same
                    // message, the value is already a Long and is kept as it is.
                    if (!(mesgProps.get("generatedAt") instanceof Long))
                        mesgProps.put("generatedAt",this.getUTCTime(mesgProps.getProperty("generatedAt")));

                    //check advanced criteria
                    if (! this.advancedCriteria.check(deviceName, ruleObj, mesgProps) )
                    {
                        // A rule that fails the advanced check is not counted, so it changes
                        // neither the severity, the alarm code nor pinfo.
                        continue;
                    }

                    if (severity > ruleObj.getStatus())
                    {
                        severity = ruleObj.getStatus();
                    }
                    sb.append("_").append(ruleObj.getRuleID());
                    // MinID holds the first counted rule ID and MaxID the number of counted
                    // matches, across every message and log passed with the same pinfo; for
                    // example, counted matches of rules 4, 9 and 4 leave MinID 4 and MaxID 3.
                    if ( pinfo != null )
                    {
                        if (pinfo.getMinID() == 0)
                        {
                            pinfo.setMinID(ruleObj.getRuleID());
                            pinfo.setMaxID(1);
                        }
                        else
                        {
                            pinfo.setMaxID(pinfo.getMaxID()+1);
                        }
                    }
                }
            }

            //Generate event only if a rule matched (severity is not Max_Value)
            if (severity != Integer.MAX_VALUE)
            {
                // Because the smallest status wins, a counted rule with status -2 overrides
                // counted rules with higher statuses.
                if(severity == -2)
                {
                    // the matched rule ignores the event
                    continue;
                }
                // Matching still runs while the device is in suppression state, but no event is
                // raised.
                if (! SuppressAlarmDBUtil.isDeviceInSuppressionState(deviceName))
                {
                    this.generateEvent(deviceName, mesgProps, severity, sb.toString());
                }
            }
        }
    }

    private ArrayList getSpecificRules(ArrayList deviceRules, Hashtable rulesForALog)
    {
        // Keeps the device's order, including any duplicates, and drops IDs that are not cached
        // for this log.
        ArrayList toReturn = new ArrayList();
        Iterator it = deviceRules.iterator();
        while(it.hasNext())
        {
            String ruleID = (String)it.next();
            if (rulesForALog.containsKey(ruleID))
            {
                toReturn.add(ruleID);
            }
        }

        return toReturn;
    }

    private void generateEvent(String deviceName,Properties mesgProps,int severity, String alarmCode)
    {
        Properties evtProps = new Properties();
        evtProps.setProperty("ALARMCODE", alarmCode);
        evtProps.setProperty("EVENTTYPE", "Eventlog Alarm");
        evtProps.setProperty("displayName", OpManagerDBUtil.getInstance().getDisplayName(deviceName));

        String text = mesgProps.getProperty("message");
        text = (text != null )?text:"EventLog received from this device";

        String category = EventLogDBUtil.getInstance().getCategoryForDevice(deviceName);
        category = (category != null)?category:"EventLog";

        Event evt = new Event();
        evt.setCategory(category);
        evt.setNode(deviceName);
        evt.setSource(deviceName);
        // Node and source are the device name, while the entity adds the message source, so each
        // source on a device gets its own entity.
        evt.setEntity(deviceName + "_"+mesgProps.getProperty("source"));
        // generatedAt is a Long here because generateEvent is reached only after a match, and a
        // match converts the value.
        evt.setTime((Long)mesgProps.get("generatedAt"));

        // For example, this gives "ID=4625 Source=Security Type=audit failure Message=..." with
        // the fallback text used when there is no message.
        text = "ID="+mesgProps.getProperty("eventID")+" Source="+mesgProps.getProperty("source")+" Type="+mesgProps.getProperty("eventType")+" Message="+text;
        evt.setText(text);
        evt.setSeverity(severity);
        evt.setProperties(evtProps);
        // A failure to add the event is printed and swallowed, so the remaining messages are still
        // processed.
        try
        {
            EventMgr.emgr.addEvent(evt);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Reads the date and time from fixed positions: year at 0-3, month at 4-5, day at 6-7, hour at
     * 8-9, minute at 10-11 and second at 12-13.
     */
    private long getUTCTime(String format)
    {
        try
        {
            int year  = Integer.parseInt(format.substring(0,4));
            int month = Integer.parseInt(format.substring(4,6));
            int date  = Integer.parseInt(format.substring(6,8));
            int hr    = Integer.parseInt(format.substring(8,10));
            int min   = Integer.parseInt(format.substring(10,12));
            int sec   = Integer.parseInt(format.substring(12,14));
            //20091130093217.000000+000
            long offset = Long.parseLong(format.substring(22,25));
            String sign = format.substring(25,26);
            long tzoffset = Long.parseLong(format.substring(26,29));
            // When the numbers at positions 22-24 and 26-28 differ, the offset is the second
            // number taken as minutes, so 330 gives 19,800,000 ms; when they are equal, no offset
            // applies.
            offset = (offset!=tzoffset)?(tzoffset*60*1000):0;
            // The fields are read in the JVM's default time zone; the offset is then added for "+"
            // and subtracted for any other sign.
            Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
            calendar.set(year,month-1,date,hr,min,sec);
            long toRet =  calendar.getTimeInMillis();
            return sign.equals("+")?toRet+offset:toRet-offset;
        }
        catch(Exception x)
        {
            // Any parse or index failure is logged, and the current time is returned so the event
            // still gets a timestamp.
            OpManagerLogger.printLog(1, "Exception occured while getting UTC time in EventLog parser - format :"+format+"Exception :"+x.toString());
        }
        return System.currentTimeMillis();
    }


}
