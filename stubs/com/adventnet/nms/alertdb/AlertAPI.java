/* Stand-in for the host framework's AlertAPI: the alarms kept in the Alert table (one per entity),
   added, changed, cleared, deleted, looked up and locked by entity; the alarm listeners are told
   of each change, of the alarms that events raise or change as a batch; the source of an alarm
   cleared or deleted takes its status anew from its remaining alarms (through FaultMgr). */
package com.adventnet.nms.alertdb;

import com.adventnet.management.transaction.UserTransactionException;
import com.adventnet.nms.eventdb.EventMgr;
import com.adventnet.nms.store.NmsStorageException;
import com.adventnet.nms.topodb.NameLocks;
import com.adventnet.nms.topodb.TableStore;
import com.adventnet.nms.util.CommonModuleAPI;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

public class AlertAPI implements CommonModuleAPI
{
    private static final String TABLE = "Alert";

    private final NameLocks locks = new NameLocks();
    private final List<AlertListener> listeners = new CopyOnWriteArrayList<AlertListener>();

    /** Registers a listener of alarm changes (the host does this for the configured listeners). */
    public void addAlertListener(AlertListener listener)
    {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    private boolean configuredLoaded;

    /** The listeners named by the "alertListeners" entry of the interfaces list (comma separated), once. */
    private synchronized void loadConfigured()
    {
        if (configuredLoaded) {
            return;
        }
        configuredLoaded = true;
        for (Object o : FaultMgr.configuredList("alertListeners")) {
            if (o instanceof AlertListener) {
                addAlertListener((AlertListener) o);
            }
        }
    }

    void tell(int operation, Alert alert)
    {
        loadConfigured();
        AlertActionInformer informer = operation == AlertActionInformer.EVENT_BATCH
            ? new AlertActionInformer(operation, new Vector(java.util.Collections.singletonList(alert)))
            : new AlertActionInformer(operation, alert);
        for (AlertListener l : listeners) {
            try {
                l.listenAlert(informer);
            } catch (Throwable t) {
                TableStore.LOG.log(Level.WARNING, "Alarm listener " + l, t);
            }
        }
    }

    // -- storing

    private static Map<String, Object> columns(Alert alert)
    {
        Properties p = alert.getProperties();
        if (alert.getMessage() != null) {
            p.setProperty("MMESSAGE", alert.getMessage());
        }
        return TableStore.toColumns(TABLE, p);
    }

    /** Column names of the alarm's and event's other properties, as the program names them. */
    static final String[] USER_KEYS = {"ALARMCODE", "EVENTTYPE", "displayName", "pollid"};

    /** Gives the other properties read from columns (lower case) the keys the program uses. */
    public static Properties userKeys(Properties row)
    {
        Properties p = new Properties();
        for (Object k : row.keySet()) {
            String key = String.valueOf(k);
            for (String u : USER_KEYS) {
                if (u.equalsIgnoreCase(key)) {
                    key = u;
                }
            }
            p.put(key, row.get(k));
        }
        return p;
    }

    static Alert fromRow(Properties row)
    {
        Alert a = new Alert();
        String m = row.getProperty("mmessage");
        row.remove("mmessage");
        a.setProperties(userKeys(row));
        if (m != null) {
            a.setMessage(m);
        }
        return a;
    }

    /** Adds the alarm, or changes the stored alarm of its entity. */
    synchronized boolean save(Alert alert)
    {
        try {
            if (alert.getModTime() == 0L) {
                alert.setModTime(System.currentTimeMillis());
            }
            if (TableStore.count(TABLE, "ENTITY", alert.getEntity()) == 0) {
                if (alert.getId() <= 0) {
                    alert.setId(TableStore.nextId(TABLE, "ID"));
                }
                if (alert.getCreateTime() == 0L) {
                    alert.setCreateTime(alert.getModTime());
                }
                TableStore.insert(TABLE, columns(alert));
                return true;
            }
            TableStore.update(TABLE, columns(alert), "ENTITY", alert.getEntity());
            return true;
        } catch (Exception e) {
            TableStore.LOG.log(Level.WARNING, "Saving alarm " + alert.getEntity(), e);
            return false;
        }
    }

    public boolean addAlert(Alert alert) throws RemoteException, NmsStorageException, UserTransactionException
    {
        return addAlert0(alert);
    }

    boolean addAlert0(Alert alert)
    {
        return addAlert0(alert, AlertActionInformer.ADDED);
    }

    boolean addAlert0(Alert alert, int operation)
    {
        if (alert == null || alert.getEntity() == null || getAlert0(alert.getEntity()) != null) {
            return false;
        }
        boolean ok = save(alert);
        if (ok) {
            tell(operation, alert);
        }
        return ok;
    }

    public boolean updateAlert(Alert alert, boolean unlock) throws RemoteException, NmsStorageException, UserTransactionException
    {
        return updateAlert0(alert, unlock);
    }

    boolean updateAlert0(Alert alert, boolean unlock)
    {
        return updateAlert0(alert, unlock, AlertActionInformer.UPDATED);
    }

    boolean updateAlert0(Alert alert, boolean unlock, int operation)
    {
        if (alert == null || alert.getEntity() == null) {
            return false;
        }
        try {
            boolean ok = save(alert);
            if (ok) {
                tell(operation, alert);
            }
            return ok;
        } finally {
            if (unlock) {
                release(alert);
            }
        }
    }

    /** Sets the alarm to the clear severity (5) and tells the listeners that a user cleared it. */
    public boolean clearAlert(Alert alert, boolean unlock) throws RemoteException, NmsStorageException, UserTransactionException
    {
        return clearAlert0(alert, unlock);
    }

    boolean clearAlert0(Alert alert, boolean unlock)
    {
        if (alert == null || alert.getEntity() == null) {
            return false;
        }
        try {
            if (alert.getSeverity() != 5) {
                alert.setPreviousSeverity(alert.getSeverity());
            }
            alert.setSeverity(5);
            if (alert.getModTime() == 0L) {
                alert.setModTime(System.currentTimeMillis());
            }
            boolean ok = save(alert);
            if (ok) {
                tell(AlertActionInformer.CLEARED, alert);
                EventMgr.getFaultMgr().carryOver(alert);
            }
            return ok;
        } finally {
            if (unlock) {
                release(alert);
            }
        }
    }

    /** Clears the alarm as of the given time. */
    public boolean clearAlert(Alert alert, boolean unlock, long modTime) throws RemoteException, NmsStorageException, UserTransactionException
    {
        if (alert != null && modTime > 0) {
            alert.setModTime(modTime);
        }
        return clearAlert0(alert, unlock);
    }

    public boolean deleteAlert(Alert alert, boolean unlock) throws RemoteException, NmsStorageException, UserTransactionException
    {
        return deleteAlert0(alert, unlock);
    }

    boolean deleteAlert0(Alert alert, boolean unlock)
    {
        if (alert == null || alert.getEntity() == null) {
            return false;
        }
        try {
            int n = TableStore.delete(TABLE, "ENTITY", alert.getEntity());
            if (n > 0) {
                tell(AlertActionInformer.DELETED, alert);
                EventMgr.getFaultMgr().carryOver(alert);
            }
            return n > 0;
        } catch (Exception e) {
            TableStore.LOG.log(Level.WARNING, "Deleting alarm " + alert.getEntity(), e);
            return false;
        } finally {
            if (unlock) {
                release(alert);
            }
        }
    }

    public boolean deleteAlert(String entity) throws RemoteException, NmsStorageException, UserTransactionException
    {
        Alert alert = getAlert0(entity);
        return alert != null && deleteAlert0(alert, true);
    }

    // -- looking up

    public Alert getAlert(String entity) throws RemoteException, NmsStorageException, UserTransactionException
    {
        return getAlert0(entity);
    }

    Alert getAlert0(String entity)
    {
        if (entity == null) {
            return null;
        }
        try {
            Properties row = TableStore.selectOne(TABLE, "ENTITY", entity);
            return row == null ? null : fromRow(row);
        } catch (Exception e) {
            TableStore.LOG.log(Level.WARNING, "Reading alarm " + entity, e);
            return null;
        }
    }

    public Properties getPropertiesOfObject(String entity) throws RemoteException, NmsStorageException, UserTransactionException
    {
        return propertiesOf(entity);
    }

    Properties propertiesOf(String entity)
    {
        Alert alert = getAlert0(entity);
        return alert == null ? null : alert.getProperties();
    }

    /** Alarms whose properties match every criterion (Alert columns, then other properties). */
    public Vector getObjects(String classname, Properties criteria) throws RemoteException, NmsStorageException, UserTransactionException
    {
        Vector result = new Vector();
        List<Object> params = new ArrayList<Object>();
        Properties rest = new Properties();
        Properties crit = new Properties();
        if (criteria != null) {
            crit.putAll(criteria);
            if (crit.containsKey("message")) {
                crit.put("MMESSAGE", crit.remove("message"));
            }
        }
        String where = TableStore.where(TABLE, "Alert", crit, params, rest);
        try {
            for (Properties row : TableStore.query("SELECT * FROM Alert" + (where.length() == 0 ? "" : " WHERE " + where) + " ORDER BY ID", params.toArray())) {
                Alert a = fromRow(row);
                Properties p = a.getProperties();
                boolean match = true;
                for (Enumeration<?> en = rest.propertyNames(); en.hasMoreElements();) {
                    String k = String.valueOf(en.nextElement());
                    if (!String.valueOf(rest.get(k)).equals(p.getProperty(k))) {
                        match = false;
                        break;
                    }
                }
                if (match) {
                    result.add(a);
                }
            }
        } catch (Exception e) {
            TableStore.LOG.log(Level.WARNING, "Reading alarms", e);
        }
        return result;
    }

    // -- locks

    public Alert checkOut(String entity, int timeoutSeconds) throws RemoteException, NmsStorageException, UserTransactionException
    {
        return checkOut0(entity, timeoutSeconds);
    }

    Alert checkOut0(String entity, int timeoutSeconds)
    {
        if (entity == null || !locks.lock(entity, timeoutSeconds * 1000L)) {
            return null;
        }
        Alert alert = getAlert0(entity);
        if (alert == null) {
            locks.release(entity);
        }
        return alert;
    }

    public Alert checkOutIfAvailable(String entity) throws RemoteException, NmsStorageException, UserTransactionException
    {
        return checkOut0(entity, 0);
    }

    public void unlock(Alert alert) throws RemoteException, NmsStorageException, UserTransactionException
    {
        release(alert);
    }

    void release(Alert alert)
    {
        if (alert != null && alert.getEntity() != null) {
            locks.release(alert.getEntity());
        }
    }
}
