/* Stand-in for the host framework's EventMgr: the event module (its event filters, trap input and
   fault manager), and the sequence of event ids. Started as a back-end process module
   (conf/NmsProcessesBE.conf), it starts the trap input of the module (emgr) receiving traps. */
package com.adventnet.nms.eventdb;

import com.adventnet.nms.alertdb.FaultMgr;
import com.adventnet.nms.topodb.TableStore;
import com.adventnet.nms.util.RunProcessInterface;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

public class EventMgr implements RunProcessInterface
{
    public static EventMgr emgr = new EventMgr();

    private static final FaultMgr FAULT_MGR = new FaultMgr();

    private final List<FilterClient> filters = new CopyOnWriteArrayList<FilterClient>();
    private final TrapInput trapInput = new TrapInput();
    private long seqNum = -1;
    private Map<String, Long> eventCount = new ConcurrentHashMap<String, Long>();
    private final EventAPI eventAPI = new EventAPI();

    public void callMain(String[] args)
    {
        try {
            emgr.getTrapInput().start();
        } catch (Exception e) {
            TableStore.LOG.log(Level.WARNING, "Receiving SNMP traps", e);
        }
    }

    public boolean isInitialized()
    {
        return emgr.getTrapInput().isStarted();
    }

    public void shutDown()
    {
        emgr.getTrapInput().stop();
    }

    /** Records the event and raises or updates its alarm. */
    public boolean addEvent(Event event)
    {
        return eventAPI.addEvent(event);
    }

    /** Records the clear event of an alarm that a user clears; the alarm itself is cleared by the caller. */
    public boolean manualClear(Event event)
    {
        return eventAPI.record(event);
    }

    /** Events recorded since the last call, by event type (or category), and starts counting anew. */
    public synchronized Map<String, Long> getAndClearEventCount()
    {
        Map<String, Long> counts = eventCount;
        eventCount = new ConcurrentHashMap<String, Long>();
        return counts;
    }

    void count(Event event)
    {
        String type = event.getUserProperty("EVENTTYPE");
        if (type == null) {
            type = event.getCategory();
        }
        if (type != null) {
            eventCount.merge(type, Long.valueOf(1L), Long::sum);
        }
    }

    public static FaultMgr getFaultMgr()
    {
        return FAULT_MGR;
    }

    public TrapInput getTrapInput()
    {
        return trapInput;
    }

    /** Registers an event filter (the host does this for the configured filters). */
    public void addFilterClient(FilterClient client)
    {
        if (client != null && !filters.contains(client)) {
            client.init();
            filters.add(client);
        }
    }

    private boolean configuredLoaded;

    Event filter(Event event)
    {
        synchronized (this) {
            if (!configuredLoaded) {
                configuredLoaded = true;
                for (Object o : FaultMgr.configuredList("eventFilters")) {
                    if (o instanceof FilterClient) {
                        addFilterClient((FilterClient) o);
                    }
                }
            }
        }
        Event e = event;
        for (FilterClient f : filters) {
            if (e == null) {
                break;
            }
            try {
                e = f.filter(e);
            } catch (Throwable t) {
                TableStore.LOG.log(Level.WARNING, "Event filter " + f, t);
            }
        }
        return e;
    }

    synchronized long nextEventId(String table) throws Exception
    {
        // read each time: another process on the same database may have added events
        List<String> v = TableStore.queryColumn("SELECT COALESCE(MAX(ID),0) FROM " + table);
        seqNum = Math.max(seqNum, Long.parseLong(v.get(0)) + 1);
        return seqNum++;
    }

    /** Events are kept in one table here; the sequence is read again from the current table. */
    public synchronized void updateEventArchiveTable()
    {
        seqNum = -1;
    }
}
