/* Stand-in for the host framework's DBServer: holds the topology database (TopoDB) and the
   discovery filter list that the program reaches through its static fields. Started as a back-end
   process module (conf/NmsProcessesBE.conf), it polls the status of the managed objects: each
   managed object whose tester is "usertest" is tested by its uClass (a UserTester), while polling
   is started (PollAPI): an object with a status poll ("stat" PolledData) while that poll is active,
   once every period of the poll; one without, while its status polling is on, once every poll
   interval of its own, the time of its last test kept by its MOID while it is polled (an object
   deleted and discovered again has a new MOID and is tested at once). The tester's polls raise
   and clear the alarms that give the object its status. */
package com.adventnet.nms.topodb;

import com.adventnet.nms.netwatch.UserTester;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.RunProcessInterface;

import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

public class DBServer implements RunProcessInterface
{
    public static final TopoDB topodb = new TopoDB();
    public static final TopoDB comapi = topodb;
    public static final FoundFilterList filterList = new FoundFilterList();

    /** How often (seconds) the objects whose poll is due are looked for. */
    private static final long TICK_SECONDS = 10;

    private final Map<String, Long> lastPolled = new ConcurrentHashMap<String, Long>();
    private final Map<String, UserTester> testers = new ConcurrentHashMap<String, UserTester>();
    private final Set<String> missing = ConcurrentHashMap.newKeySet();
    private ScheduledExecutorService statusPoller;
    private volatile boolean initialized;

    public void callMain(String[] args)
    {
        statusPoller = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "STATUS_POLLER");
            t.setDaemon(true);
            return t;
        });
        statusPoller.scheduleWithFixedDelay(this::pollDue, TICK_SECONDS, TICK_SECONDS, TimeUnit.SECONDS);
        initialized = true;
    }

    public boolean isInitialized()
    {
        return initialized;
    }

    public void shutDown()
    {
        if (statusPoller != null) {
            statusPoller.shutdownNow();
        }
        initialized = false;
    }

    /**
     * Tests each object whose poll interval has passed since its last test, while polling is on
     * (the program stops it while this server has lost its network).
     */
    private void pollDue()
    {
        try {
            Object polls = NmsUtil.getAPI("PollAPI");
            if (polls instanceof PollAPI && !((PollAPI) polls).isDataPollStarted()) {
                return;
            }
            long now = System.currentTimeMillis();
            Set<String> polled = new HashSet<String>();
            for (Properties p : TableStore.query("SELECT mo.MOID, mo.NAME, UCLASS, COALESCE(pd.PERIOD, POLLINTERVAL) AS POLLINTERVAL FROM ManagedObject mo"
                + " LEFT JOIN PolledData pd ON pd.NAME='stat' AND pd.AGENT=LOWER(mo.NAME) AND pd.OID='2.2.1.16' WHERE MANAGED='true'"
                + " AND (pd.ACTIVE='true' OR pd.ID IS NULL AND STATUSPOLLENABLED='true') AND TESTER='usertest' AND UCLASS IS NOT NULL AND UCLASS<>''")) {
                String name = p.getProperty("name");
                String moID = p.getProperty("moid");
                polled.add(moID);
                long interval = Math.max(1L, Long.parseLong(p.getProperty("pollinterval", "0").trim())) * 1000L;
                Long last = lastPolled.get(moID);
                if (last != null && now - last < interval) {
                    continue;
                }
                lastPolled.put(moID, now);
                ManagedObject mo = topodb.getByName(name);
                UserTester tester = tester(p.getProperty("uclass").trim());
                if (mo != null && tester != null) {
                    tester.test(mo, topodb);
                }
            }
            lastPolled.keySet().retainAll(polled);
        } catch (Throwable t) {
            TableStore.LOG.log(Level.WARNING, "Status poll", t);
        }
    }

    /** The tester of the class; null (reported once) when the class cannot be made. */
    private UserTester tester(String uClass)
    {
        UserTester tester = testers.get(uClass);
        if (tester == null && !missing.contains(uClass)) {
            try {
                tester = (UserTester) Class.forName(uClass).getDeclaredConstructor().newInstance();
                testers.put(uClass, tester);
            } catch (Throwable t) {
                missing.add(uClass);
                TableStore.LOG.log(Level.WARNING, "Status tester " + uClass, t);
            }
        }
        return tester;
    }
}
