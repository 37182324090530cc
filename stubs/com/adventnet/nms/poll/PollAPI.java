/* Stand-in for the host framework's PollAPI: the polls (PolledData) kept in the PolledData table,
   added, changed, removed, looked up and locked by key (name, agent, OID); their collected values
   read back from the statistics tables that StoreData writes. Starting and stopping data polling
   records the state, which the data poller (Collector) and the status poller of DBServer follow.
   The program's poll unit observers (the "pollUnitObservers" entry of the interfaces list) are
   told of each poll added (22), changed (21) and removed (26). */
package com.adventnet.nms.poll;

import com.adventnet.management.transaction.UserTransactionException;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.NameLocks;
import com.adventnet.nms.topodb.SnmpInterface;
import com.adventnet.nms.topodb.TableStore;
import com.adventnet.nms.util.CommonModuleAPI;
import com.adventnet.nms.util.NmsUtil;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

public class PollAPI implements CommonModuleAPI
{
    private static final String TABLE = "PolledData";

    private final NameLocks locks = new NameLocks();
    private final Map<String, PollingObject> pollingObjects = new ConcurrentHashMap<String, PollingObject>();
    private volatile boolean polling = true;
    private List<PollUnitObserver> unitObservers;

    public boolean isInitialized() throws RemoteException, NmsPollException, UserTransactionException
    {
        return true;
    }

    // -- storing

    /** Columns of the poll's row: its properties, save in SSAVE and reportingServer in REPORTSERVER. */
    private static Map<String, Object> columns(PolledData pd)
    {
        Properties p = pd.getProperties();
        p.setProperty("SSAVE", String.valueOf(pd.getSave()));
        if (pd.getReportingServer() != null) {
            p.setProperty("REPORTSERVER", pd.getReportingServer());
        }
        return TableStore.toColumns(TABLE, p);
    }

    public synchronized boolean addPoll(PolledData pd) throws RemoteException, NmsPollException, UserTransactionException
    {
        if (pd == null || pd.getName() == null || pd.getAgent() == null) {
            return false;
        }
        try {
            if (getPolledData(pd.getKey()) != null) {
                return false;
            }
            if (pd.getId() <= 0) {
                pd.setId(PollMgr.getNextPollId());
            }
            TableStore.insert(TABLE, columns(pd));
            tell(22, pd);
            return true;
        } catch (Exception e) {
            TableStore.LOG.log(Level.WARNING, "Adding poll " + pd.getKey(), e);
            return false;
        }
    }

    /**
     * Adds the polls of an object and answers those added. An interface gets its traffic poll
     * (IntfStats, protocol INTF, OID 2.2.1.10.<its MOID>, its ifIndex as suffix) from its parent
     * device with the SNMP settings and the poll interval it holds, as the program builds a missing
     * one (ProblemHandler); the polls of other objects are made by the program when it adds them.
     */
    public Vector addPolledDataForMO(ManagedObject obj) throws RemoteException, NmsPollException, UserTransactionException
    {
        Vector added = new Vector();
        if (obj instanceof SnmpInterface) {
            SnmpInterface intf = (SnmpInterface) obj;
            PolledData pd = new PolledData();
            pd.setName("IntfStats");
            pd.setAgent(intf.getParentNode());
            pd.setCommunity(intf.getCommunity());
            pd.setPeriod(intf.getPollInterval());
            pd.setActive(intf.getManaged());
            pd.setOid("2.2.1.10." + intf.getMoID());
            pd.setSuffix(String.valueOf(intf.getIfIndex()));
            pd.setPort(intf.getSnmpport());
            pd.setDnsName(intf.getParentDNS());
            pd.setOwnerName(intf.getOwnerName());
            pd.setParentObj(intf.getName());
            pd.setSnmpVersion(intf.getVersion());
            pd.setSnmpTimeout(intf.getSnmpTimeout());
            pd.setSnmpRetries(intf.getSnmpRetries());
            pd.setUserName(intf.getUserName());
            pd.setPolicyName("IntfTemplate_InterfaceTraffic");
            pd.setProtocol("INTF");
            pd.setSave(false);
            pd.setTimeVal(System.currentTimeMillis());
            if (addPoll(pd)) {
                added.add(pd);
            }
        }
        return added;
    }

    public boolean modifyPoll(PolledData pd) throws RemoteException, NmsPollException, UserTransactionException
    {
        return modifyPoll(pd, true);
    }

    public boolean modifyPoll(PolledData pd, Boolean unlock) throws RemoteException, NmsPollException, UserTransactionException
    {
        return modifyPoll(pd, unlock != null && unlock.booleanValue());
    }

    public boolean modifyPoll(PolledData pd, boolean unlock) throws RemoteException, NmsPollException, UserTransactionException
    {
        if (pd == null) {
            return false;
        }
        try {
            int n;
            synchronized (this) {
                if (pd.getId() > 0) {
                    n = TableStore.update(TABLE, columns(pd), "ID", Long.valueOf(pd.getId()));
                } else {
                    PolledData old = getPolledData(pd.getKey());
                    if (old == null) {
                        return false;
                    }
                    pd.setId(old.getId());
                    n = TableStore.update(TABLE, columns(pd), "ID", Long.valueOf(old.getId()));
                }
            }
            if (n > 0) {
                tell(21, pd);
            }
            return n > 0;
        } catch (Exception e) {
            TableStore.LOG.log(Level.WARNING, "Changing poll " + pd.getKey(), e);
            return false;
        } finally {
            if (unlock) {
                unlock(pd);
            }
        }
    }

    public boolean removePoll(PolledData pd, boolean unlock) throws RemoteException, NmsPollException, UserTransactionException
    {
        if (pd == null) {
            return false;
        }
        try {
            int n = pd.getId() > 0 ? TableStore.delete(TABLE, "ID", Long.valueOf(pd.getId()))
                : TableStore.execute("DELETE FROM PolledData WHERE NAME=? AND AGENT=? AND OID=?", pd.getName(), pd.getAgent(), pd.getOid());
            if (n > 0) {
                tell(26, pd);
            }
            return n > 0;
        } catch (Exception e) {
            TableStore.LOG.log(Level.WARNING, "Removing poll " + pd.getKey(), e);
            return false;
        } finally {
            if (unlock) {
                unlock(pd);
            }
        }
    }

    public boolean removePoll(String key) throws RemoteException, NmsPollException, UserTransactionException
    {
        PolledData pd = getPolledData(key);
        return pd != null && removePoll(pd, true);
    }

    // -- looking up

    static PolledData fromRow(Properties row)
    {
        PolledData pd = "true".equalsIgnoreCase(row.getProperty("ismultiplepolleddata")) ? new MultiplePolledData() : new PolledData();
        String save = (String) row.remove("ssave");
        String server = (String) row.remove("reportserver");
        pd.setProperties(row);
        if (save != null) {
            pd.setSave(Boolean.parseBoolean(save));
        }
        if (server != null) {
            pd.setReportingServer(server);
        }
        return pd;
    }

    private static List<PolledData> select(String where, Object... params)
    {
        List<PolledData> list = new ArrayList<PolledData>();
        try {
            for (Properties row : TableStore.query("SELECT * FROM PolledData" + (where == null ? "" : " WHERE " + where) + " ORDER BY ID", params)) {
                list.add(fromRow(row));
            }
        } catch (Exception e) {
            TableStore.LOG.log(Level.WARNING, "Reading polls", e);
        }
        return list;
    }

    /** The poll with this key (name, agent and OID separated by tabs), or with this id. */
    public PolledData getPolledData(String key) throws RemoteException, NmsPollException, UserTransactionException
    {
        if (key == null) {
            return null;
        }
        String[] parts = key.split("\t", -1);
        List<PolledData> list;
        if (parts.length == 3) {
            list = select("NAME=? AND AGENT=? AND OID=?", parts[0], parts[1], parts[2]);
        } else if (key.matches("[0-9]+")) {
            list = select("ID=?", Long.valueOf(key));
        } else {
            return null;
        }
        return list.isEmpty() ? null : list.get(0);
    }

    public PolledData checkOut(String key) throws RemoteException, NmsPollException, UserTransactionException
    {
        if (key == null || !locks.lock(key, 5000L)) {
            return null;
        }
        PolledData pd = getPolledData(key);
        if (pd == null) {
            locks.release(key);
        }
        return pd;
    }

    public PolledData checkOutIfAvailable(String key) throws RemoteException, NmsPollException, UserTransactionException
    {
        if (key == null || !locks.lock(key, 0L)) {
            return null;
        }
        PolledData pd = getPolledData(key);
        if (pd == null) {
            locks.release(key);
        }
        return pd;
    }

    public void unlock(PolledData pd) throws RemoteException, NmsPollException, UserTransactionException
    {
        if (pd != null) {
            locks.release(pd.getKey());
        }
    }

    public Vector getPollsForAgent(String agent) throws RemoteException, NmsPollException, UserTransactionException
    {
        return new Vector(select("AGENT=?", agent));
    }

    /** Polls whose properties match every criterion (columns of PolledData, then other properties). */
    public Vector getObjects(String classname, Properties criteria) throws RemoteException, NmsPollException, UserTransactionException
    {
        Vector result = new Vector();
        List<Object> params = new ArrayList<Object>();
        Properties rest = new Properties();
        String where = criteria == null ? "" : TableStore.where(TABLE, "PolledData", criteria, params, rest);
        for (PolledData pd : select(where.length() == 0 ? null : where, params.toArray())) {
            if ("MultiplePolledData".equals(classname) && !(pd instanceof MultiplePolledData)) {
                continue;
            }
            Properties p = pd.getProperties();
            boolean match = true;
            for (Enumeration<?> en = rest.propertyNames(); en.hasMoreElements();) {
                String k = String.valueOf(en.nextElement());
                if (!String.valueOf(rest.get(k)).equals(p.getProperty(k))) {
                    match = false;
                    break;
                }
            }
            if (match) {
                result.add(pd);
            }
        }
        return result;
    }

    /** Keys of the polls that match every criterion. */
    public Vector getObjectNamesWithProps(Properties criteria) throws RemoteException, NmsPollException, UserTransactionException
    {
        Vector keys = new Vector();
        for (Object o : getObjects(TABLE, criteria)) {
            keys.add(((PolledData) o).getKey());
        }
        return keys;
    }

    // -- collected data

    public Vector getInstances(MultiplePolledData mpd) throws RemoteException, NmsPollException, UserTransactionException
    {
        return PollMgr.instances(mpd);
    }

    public CollectedData getCollectedData(String instance, String key, long time) throws RemoteException, NmsPollException, UserTransactionException
    {
        return getCollectedData(instance, key, time, System.currentTimeMillis());
    }

    public CollectedData getCollectedData(String instance, String key, long startTime, long endTime) throws RemoteException, NmsPollException, UserTransactionException
    {
        return PollMgr.collected(getPolledData(key), instance, startTime, endTime);
    }

    public CollectedData getCollectedValues(String key, long startTime, long endTime) throws RemoteException, NmsPollException, UserTransactionException
    {
        return PollMgr.collected(getPolledData(key), null, startTime, endTime);
    }

    // -- polling objects and the scheduler

    public PollingObject getPollingObject(String name) throws RemoteException, NmsPollException, UserTransactionException
    {
        return name == null ? null : pollingObjects.get(name);
    }

    /** Adds the polling configuration; false when it has no name or one of its name is there. */
    public boolean addPollingObject(PollingObject po) throws RemoteException, NmsPollException, UserTransactionException
    {
        if (po == null || po.getName() == null) {
            return false;
        }
        return pollingObjects.putIfAbsent(po.getName(), po) == null;
    }

    public boolean modifyPollingObject(PollingObject po, boolean unlock) throws RemoteException, NmsPollException, UserTransactionException
    {
        if (po == null || po.getName() == null) {
            return false;
        }
        pollingObjects.put(po.getName(), po);
        return true;
    }

    public boolean startDataPoll() throws RemoteException, NmsPollException, UserTransactionException
    {
        polling = true;
        return true;
    }

    public boolean stopDataPoll() throws RemoteException, NmsPollException, UserTransactionException
    {
        polling = false;
        return true;
    }

    public boolean isDataPollStarted() throws RemoteException, NmsPollException, UserTransactionException
    {
        return polling;
    }

    // -- observers

    /** Tells the poll unit observers named, comma separated, by the "pollUnitObservers" entry (made on first use). */
    private void tell(int actionType, PolledData pd)
    {
        synchronized (this) {
            if (unitObservers == null) {
                unitObservers = new ArrayList<PollUnitObserver>();
                String names = NmsUtil.loadInterfacesList().getProperty("pollUnitObservers");
                for (String cls : names == null ? new String[0] : names.split(",")) {
                    try {
                        if (cls.trim().length() > 0) {
                            unitObservers.add((PollUnitObserver) Class.forName(cls.trim()).getDeclaredConstructor().newInstance());
                        }
                    } catch (Throwable t) {
                        TableStore.LOG.log(Level.WARNING, "Poll unit observer " + cls, t);
                    }
                }
            }
        }
        for (PollUnitObserver o : unitObservers) {
            try {
                o.update(actionType, pd);
            } catch (Throwable t) {
                TableStore.LOG.log(Level.WARNING, "Poll unit observer " + o, t);
            }
        }
    }
}
