/* Stand-in for the host framework's FaultMgr: turns recorded events into alarms (through the event
   to alarm correlator named by the "eventToAlert" entry of the interfaces list, else the default
   one), gives the alarm's source the worst severity of its alarms as its status (anew when one is
   cleared or deleted), and carries out users' changes of alarms. */
package com.adventnet.nms.alertdb;

import com.adventnet.nms.eventdb.Event;
import com.adventnet.nms.store.NmsStorageException;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.topodb.TableStore;
import com.adventnet.nms.util.NmsUtil;

import java.util.List;
import java.util.Properties;
import java.util.logging.Level;

public class FaultMgr
{
    public static AlertAPI alertapi = new AlertAPI();

    private DefaultEventToAlertCorrelator correlator;
    private FaultToTopoIfc faultToTopo;
    private boolean faultToTopoLoaded;

    private static Object configured(String key)
    {
        try {
            Properties ifcs = NmsUtil.loadInterfacesList();
            String cls = ifcs == null ? null : ifcs.getProperty(key);
            return cls == null ? null : Class.forName(cls.trim()).getDeclaredConstructor().newInstance();
        } catch (Throwable t) {
            TableStore.LOG.log(Level.WARNING, "Interface " + key, t);
            return null;
        }
    }

    /** Instances of the classes named, comma separated, by the entry of the interfaces list. */
    public static java.util.List<Object> configuredList(String key)
    {
        java.util.List<Object> list = new java.util.ArrayList<Object>();
        Properties ifcs = NmsUtil.loadInterfacesList();
        String names = ifcs == null ? null : ifcs.getProperty(key);
        if (names == null) {
            return list;
        }
        for (String cls : names.split(",")) {
            if (cls.trim().length() == 0) {
                continue;
            }
            try {
                list.add(Class.forName(cls.trim()).getDeclaredConstructor().newInstance());
            } catch (Throwable t) {
                TableStore.LOG.log(Level.WARNING, "Interface " + key + ": " + cls, t);
            }
        }
        return list;
    }

    private synchronized DefaultEventToAlertCorrelator correlator()
    {
        if (correlator == null) {
            Object c = configured("eventToAlert");
            correlator = c instanceof DefaultEventToAlertCorrelator ? (DefaultEventToAlertCorrelator) c : new DefaultEventToAlertCorrelator();
        }
        return correlator;
    }

    /**
     * The class named by the "faultToTopo" entry; without one, the alarms' severity becomes the
     * status of the topology object of that name, when there is one.
     */
    public synchronized FaultToTopoIfc getFaultToTopoImpl()
    {
        if (!faultToTopoLoaded) {
            Object c = configured("faultToTopo");
            faultToTopo = c instanceof FaultToTopoIfc ? (FaultToTopoIfc) c : new FaultToTopoIfc() {
                public void updateStatus(String name, int status)
                {
                    Object topo = NmsUtil.getAPI("TopoAPI");
                    try {
                        if (topo instanceof TopoAPI && ((TopoAPI) topo).isManagedObjectPresent(name)) {
                            ((TopoAPI) topo).updateStatus(name, status);
                        }
                    } catch (Exception e) {
                        TableStore.LOG.log(Level.WARNING, "Status of " + name, e);
                    }
                }
            };
            faultToTopoLoaded = true;
        }
        return faultToTopo;
    }

    /** The alarm's source takes the worst severity of its alarms as its status. */
    Alert carryOver(Alert alert)
    {
        if (alert != null && alert.getSource() != null) {
            getFaultToTopoImpl().updateStatus(alert.getSource(), getStatus(alert.getSource()));
        }
        return alert;
    }

    /**
     * The alarm of the event's entity is made or brought up to date; an event of clear severity
     * (5) with no alarm open makes none. The listeners are told of it in a batch (EVENT_BATCH).
     */
    public Alert processEvent(Event event)
    {
        if (event == null || event.getEntity() == null) {
            return null;
        }
        synchronized (this) {
            Alert old = alertapi.getAlert0(event.getEntity());
            if (old == null) {
                if (event.getSeverity() == 5) {
                    return null;
                }
                Alert alert = correlator().createNewAlert(event);
                return alertapi.addAlert0(alert, AlertActionInformer.EVENT_BATCH) ? carryOver(alert) : null;
            }
            Alert alert = correlator().createUpdatedAlert(event, old);
            return alertapi.updateAlert0(alert, false, AlertActionInformer.EVENT_BATCH) ? carryOver(alert) : null;
        }
    }

    public Alert getAlert(String entity)
    {
        return alertapi.getAlert0(entity);
    }

    public Properties getPropertiesOfAlert(String entity)
    {
        return alertapi.propertiesOf(entity);
    }

    /** The worst (lowest) severity of the open alarms of the source; clear (5) when it has none. */
    public int getStatus(String source)
    {
        try {
            List<String> v = TableStore.queryColumn("SELECT MIN(SEVERITY) FROM Alert WHERE SOURCE=?", source);
            return v.isEmpty() || v.get(0) == null ? 5 : Integer.parseInt(v.get(0));
        } catch (Exception e) {
            TableStore.LOG.log(Level.WARNING, "Status of " + source, e);
            return 5;
        }
    }

    public boolean updateAlert(Alert alert, String user, boolean unlock, boolean notify)
    {
        if (alert == null) {
            return false;
        }
        alert.setModTime(System.currentTimeMillis());
        return alertapi.updateAlert0(alert, unlock);
    }

    public boolean clearAlert(Alert alert, boolean unlock, String user)
    {
        if (alert != null) {
            alert.setModTime(System.currentTimeMillis());
        }
        return alertapi.clearAlert0(alert, unlock);
    }

    public boolean deleteAlert(Alert alert, String user, boolean unlock)
    {
        return alertapi.deleteAlert0(alert, unlock);
    }

    /** The entities of the alarms with these ids, separated by commas. */
    public String getEntityForAlarm(String[] ids) throws NmsStorageException
    {
        StringBuilder sb = new StringBuilder();
        for (String id : ids == null ? new String[0] : ids) {
            try {
                List<String> v = TableStore.queryColumn("SELECT ENTITY FROM Alert WHERE ID=?", Long.valueOf(id.trim()));
                if (!v.isEmpty()) {
                    sb.append(sb.length() == 0 ? "" : ",").append(v.get(0));
                }
            } catch (NumberFormatException nfe) {
                continue;
            } catch (Exception e) {
                TableStore.LOG.log(Level.WARNING, "Entity of alarm " + id, e);
            }
        }
        return sb.toString();
    }
}
