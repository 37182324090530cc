/* Stand-in for the host framework's TopoDB, the topology database: each managed object is kept
   in the ManagedObject table and in the table of each of its kinds that the schema has (a table
   named after the class: TopoObject, Node, SnmpNode, IpAddress, SnmpInterface, Network, and the
   program's own kinds; a printer's is OPMPrinter, a VLAN's VlanInfo), its other properties in
   TOPOUSERPROPS. Objects are locked by name while checked out; registered listeners and
   observers are told of each
   addition (all its properties taken as changed), change and deletion, an object that the
   program's discovery adds without notification (its speedyDiscovery property "true") as
   "SpeedyDiscovery_Added", the program's own (the "topoListeners" entry of the interfaces list)
   registered before the first once the server's modules have started (the program's listeners
   wait for them when made). An update that writes an object as a parent of its stored kind (the
   status poll's OpManagerObject) keeps that kind; a change of state is told even by an update
   without notification, and a change of status rolls up to the groups that hold the object (each
   takes its members' worst status). A new object's id is a new row of MANAGEDOBJECTID. A delete with
   notification first hands each topology listener (addTopoListener) the object while it is
   stored, as a PROPS child naming it (parentkey) and a DATA child with its name and id
   (parentObjectKey, moID), once for the object and its children, then takes with the object its
   polls (those of its agent or parent object), the
   thresholds of those polls that no other poll names, its rows in the credential maps,
   DeviceStatusPollProps, OpmDeviceDetails, HardwareComponent and MANAGEDOBJECTID, and its alarms;
   a quiet delete removes only the object itself: its kinds' rows, its properties in TOPOUSERPROPS
   and its ManagedObject row, and an interface's (an IpAddress's) polls. Either, when asked,
   deletes the object's children (parentKey, parentNode or parentNet the object) the same way.
   Discovery itself
   (reaching devices) is the program's: a refresh of an object hands its
   address to the program's discovery (NetworkDiscovery), which updates the object from what the
   device answers; the discovery parameters are kept here. */
package com.adventnet.nms.topodb;

import com.adventnet.me.opmanager.server.discovery.NetworkDiscovery;
import com.adventnet.me.opmanager.server.util.CredentialsUtil;
import com.adventnet.me.opmanager.server.util.ThresholdSupport;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.store.NmsStorageException;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.XMLNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

public class TopoDB implements TopoAPI
{
    /** Packages where the kinds of managed object named in the CLASSNAME column are looked for. */
    private static final String[] PACKAGES = {"com.adventnet.nms.topodb", "test", "com.adventnet.me.opmanager.topodb",
        "com.adventnet.nms.applnfw.discovery.server.model", "com.adventnet.me.opmanager.urlmonitor",
        "com.adventnet.me.opmanager.server.script", "com.adventnet.me.opmanager.server.service",
        "com.adventnet.me.opmanager.server.discovery", "com.adventnet.me.opmanager.server.util",
        "com.adventnet.me.opmanager.wireless.topoobject", "com.calvodex.opmanager.server.vlan",
        "com.me.opmanager.extranet.remote.services.common.model"};

    /** Tables searched, in this order, for a column named in a criterion. */
    private static final String[] SEARCH_TABLES = {"ManagedObject", "TopoObject", "Node", "SnmpNode", "IpAddress",
        "SnmpInterface", "OPMNetwork"};

    private static final Map<String, Class<?>> KINDS = new ConcurrentHashMap<String, Class<?>>();

    /** Kinds whose table is not named after their class: the printer's is OPMPrinter, the VLAN's VlanInfo, the network's OPMNetwork. */
    private static final Map<String, String> TABLES = Map.of("Printer", "OPMPrinter", "VlanObject", "VlanInfo", "Network", "OPMNetwork");

    public final TopoDB comapi = this;
    public final TopoDB comtorel = this;
    public final AnalyzeUser au = new AnalyzeUser();

    private final List<TopoActionListener> actionListeners = new CopyOnWriteArrayList<TopoActionListener>();
    private final List<TopoObserver> observers = new CopyOnWriteArrayList<TopoObserver>();
    private final List<TopoListener> topoListeners = new CopyOnWriteArrayList<TopoListener>();

    private final NameLocks locks = new NameLocks();
    private boolean configuredLoaded;

    private final Properties discoveryParameters = new Properties();
    private final Vector<String[]> addressRanges = new Vector<String[]>();

    private Long siteID;

    private ElementStateIfc elementState;
    private boolean elementStateLoaded;

    public TopoDB()
    {
        discoveryParameters.setProperty("SNMP_TIMEOUT", "5");
        discoveryParameters.setProperty("SNMP_RETRIES", "1");
    }

    // -- tables of a kind

    /** The tables of the object's class and its super classes that the schema has, base first. */
    static List<String> tablesOf(Class<?> c)
    {
        List<String> tables = new ArrayList<String>();
        for (Class<?> k = c; k != null && ManagedObject.class.isAssignableFrom(k); k = k.getSuperclass()) {
            KINDS.putIfAbsent(k.getSimpleName(), k);
            String table = TABLES.getOrDefault(k.getSimpleName(), k.getSimpleName());
            if (TableStore.exists(table)) {
                tables.add(0, table);
            }
        }
        return tables;
    }

    static Class<?> kind(String classname)
    {
        if (classname == null) {
            return ManagedObject.class;
        }
        String simple = classname.substring(classname.lastIndexOf('.') + 1);
        Class<?> c = KINDS.get(simple);
        if (c != null) {
            return c;
        }
        List<String> names = new ArrayList<String>();
        if (classname.indexOf('.') > 0) {
            names.add(classname);
        }
        for (String p : PACKAGES) {
            names.add(p + "." + simple);
        }
        for (String n : names) {
            try {
                c = Class.forName(n);
                if (ManagedObject.class.isAssignableFrom(c)) {
                    KINDS.put(simple, c);
                    return c;
                }
            } catch (Throwable t) {
                // not in this package
            }
        }
        return ManagedObject.class;
    }

    /** Stores the object as the given kind: its own class, or the stored kind of which its class is a parent. */
    private void store(ManagedObject obj, Class<?> kind, boolean insert) throws Exception
    {
        String name = obj.getName();
        Properties props = obj.getProperties();
        props.remove("stringstatus"); // follows the status, not stored
        if (props.getProperty("classname") == null || kind(props.getProperty("classname")) != kind) {
            // none, or copied from the object it replaces: the kind it is kept as is the given one
            props.setProperty("classname", kind.getSimpleName());
        }
        List<String> tables = tablesOf(kind);
        Properties rest = new Properties();
        rest.putAll(props);
        for (String table : tables) {
            Map<String, Object> values = TableStore.toColumns(table, props);
            for (String col : values.keySet()) {
                for (Object k : new ArrayList<Object>(rest.keySet())) {
                    if (String.valueOf(k).equalsIgnoreCase(col)) {
                        rest.remove(k);
                    }
                }
            }
            if (insert) {
                values.put("name", name);
                TableStore.insert(table, values);
            } else {
                TableStore.save(table, values, "NAME", name);
            }
        }
        TableStore.delete("TOPOUSERPROPS", "NAME", name);
        for (Enumeration<?> en = rest.propertyNames(); en.hasMoreElements();) {
            String k = String.valueOf(en.nextElement());
            String v = rest.getProperty(k);
            if (v != null) {
                TableStore.execute("INSERT INTO TOPOUSERPROPS (NAME, PROPNAME, PROPVAL) VALUES (?,?,?)", name, k, v);
            }
        }
    }

    private ManagedObject load(String name) throws Exception
    {
        Properties mo = TableStore.selectOne("ManagedObject", "NAME", name);
        if (mo == null) {
            return null;
        }
        Class<?> c = kind(mo.getProperty("classname"));
        ManagedObject obj = (ManagedObject) c.getDeclaredConstructor().newInstance();
        Properties props = new TableStore.CaseInsensitiveProperties();
        for (String table : tablesOf(c)) {
            Properties row = "ManagedObject".equals(table) ? mo : TableStore.selectOne(table, "NAME", name);
            if (row != null) {
                props.putAll(row);
            }
        }
        for (Properties p : TableStore.query("SELECT PROPNAME, PROPVAL FROM TOPOUSERPROPS WHERE NAME=?", name)) {
            if (p.getProperty("propname") != null && p.getProperty("propval") != null) {
                props.put(p.getProperty("propname"), p.getProperty("propval"));
            }
        }
        obj.setProperties(props);
        return obj;
    }

    // -- adding, changing, deleting

    public boolean addObject(ManagedObject obj)
    {
        return addObject(obj, true);
    }

    /**
     * Adds the object, and keeps it checked out for the caller when lock is set; answers
     * "<name> Successfully Added to Database" or "<name> Already Exists in the database", and
     * throws when the store fails.
     */
    public String addObject(ManagedObject obj, boolean notify, boolean lock) throws NmsStorageException
    {
        if (obj == null || obj.getName() == null) {
            throw new NmsStorageException("An object without a name cannot be added");
        }
        synchronized (this) {
            try {
                if (TableStore.count("ManagedObject", "NAME", obj.getName()) > 0) {
                    return obj.getName() + " Already Exists in the database";
                }
            } catch (Exception e) {
                throw new NmsStorageException("Adding " + obj.getName() + " failed", e);
            }
            add(obj);
        }
        tellAdded(obj, notify);
        if (lock) {
            locks.lock(obj.getName(), 0L);
        }
        return obj.getName() + " " + NmsUtil.GetString("Successfully Added to Database");
    }

    public synchronized boolean addObject(ManagedObject obj, boolean notify)
    {
        if (obj == null || obj.getName() == null) {
            return false;
        }
        try {
            if (TableStore.count("ManagedObject", "NAME", obj.getName()) > 0) {
                return false;
            }
            add(obj);
        } catch (Exception e) {
            TableStore.LOG.log(Level.WARNING, "Adding " + obj.getName(), e);
            return false;
        }
        tellAdded(obj, notify);
        return true;
    }

    /** Tells of an object added: "Added" when asked to, "SpeedyDiscovery_Added" for one of discovery. */
    private void tellAdded(ManagedObject obj, boolean notify)
    {
        if (notify || "true".equals(obj.getUserProperty("speedyDiscovery"))) {
            tell(notify ? "Added" : "SpeedyDiscovery_Added", null, obj, modifiedKeys(new Properties(), obj.getProperties()));
        }
    }

    /** The class named by the "elementState" entry of the interfaces list, which sets the state of a new object. */
    private ElementStateIfc elementState()
    {
        if (!elementStateLoaded) {
            try {
                Properties ifcs = NmsUtil.loadInterfacesList();
                String cls = ifcs == null ? null : ifcs.getProperty("elementState");
                elementState = cls == null ? null : (ElementStateIfc) Class.forName(cls.trim()).getDeclaredConstructor().newInstance();
            } catch (Throwable t) {
                TableStore.LOG.log(Level.WARNING, "Interface elementState", t);
            }
            elementStateLoaded = true;
        }
        return elementState;
    }

    /**
     * Stores the new object, giving it an id (a new row of MANAGEDOBJECTID, where the program takes
     * its own objects' ids), the site when it has none, its display name (its name) when it has
     * none and its first state.
     */
    private void add(ManagedObject obj) throws NmsStorageException
    {
        try {
            if (obj.getMoID() <= 0) {
                obj.setMoID(Long.parseLong(TableStore.queryColumn("INSERT INTO MANAGEDOBJECTID DEFAULT VALUES RETURNING MOID").get(0)));
            }
            if (obj.getSiteID() == null && siteID != null) {
                obj.setSiteID(siteID);
            }
            obj.setDisplayName(obj.getDisplayName());
            if (elementState() != null) {
                elementState.changeState(obj);
            }
            store(obj, obj.getClass(), true);
        } catch (Exception e) {
            throw new NmsStorageException("Adding " + obj.getName() + " failed", e);
        }
    }

    public boolean updateObject(ManagedObject obj)
    {
        return updateObject(obj, true, true);
    }

    public boolean updateObject(ManagedObject obj, boolean notify, boolean unlock)
    {
        return updateObject(obj, notify, unlock, true);
    }

    /** Stores the object; a change of its state is told when asked to (tellState), alone when notify is not set. */
    private boolean updateObject(ManagedObject obj, boolean notify, boolean unlock, boolean tellState)
    {
        if (obj == null || obj.getName() == null) {
            return false;
        }
        ManagedObject old;
        try {
            synchronized (this) {
                old = load(obj.getName());
                if (old == null) {
                    return false;
                }
                if (obj.getMoID() <= 0) {
                    obj.setMoID(old.getMoID());
                }
                // an object written as a parent of its stored kind (the status poll's) keeps that kind
                store(obj, obj.getClass().isAssignableFrom(old.getClass()) ? old.getClass() : obj.getClass(), false);
            }
        } catch (Exception e) {
            TableStore.LOG.log(Level.WARNING, "Updating " + obj.getName(), e);
            return false;
        } finally {
            if (unlock) {
                unlock(obj);
            }
        }
        if (notify || tellState && old.getState() != obj.getState()) {
            Vector<String> keys = notify ? modifiedKeys(old.getProperties(), obj.getProperties()) : new Vector<String>(List.of("state"));
            if (!keys.isEmpty()) {
                for (String type : updateTypes(keys)) {
                    tell(type, old, obj, keys);
                }
            }
        }
        if (old.getStatus() != obj.getStatus()) {
            for (String group : obj.getGroupNames()) {
                ManagedObject g = getByName(group);
                if (g != null) {
                    g.pollStatus();
                }
            }
        }
        return true;
    }

    /** Writes the object without telling listeners (its writer tells them: TopoNotifyObservers). */
    public boolean updateObjectInMemoryOnly(ManagedObject obj)
    {
        return updateObject(obj, false, false, false);
    }

    public boolean lockAndUpdateObjectProp(ManagedObject obj, boolean notify)
    {
        if (obj == null || checkOut(obj.getName(), getLockTimeout()) == null) {
            return false;
        }
        return updateObject(obj, notify, true);
    }

    private static Vector<String> modifiedKeys(Properties oldProps, Properties newProps)
    {
        Vector<String> keys = new Vector<String>();
        for (Enumeration<?> en = newProps.propertyNames(); en.hasMoreElements();) {
            String k = String.valueOf(en.nextElement());
            if (!newProps.getProperty(k, "").equals(oldProps.getProperty(k))) {
                keys.add(k);
            }
        }
        for (Enumeration<?> en = oldProps.propertyNames(); en.hasMoreElements();) {
            String k = String.valueOf(en.nextElement());
            if (!newProps.containsKey(k)) {
                keys.add(k);
            }
        }
        return keys;
    }

    private static List<String> updateTypes(Vector<String> keys)
    {
        List<String> types = new ArrayList<String>();
        boolean other = false;
        for (String k : keys) {
            if ("managed".equals(k)) {
                types.add("Manage Update");
            } else if ("status".equals(k)) {
                types.add("Status Update");
            } else if ("ipAddress".equals(k)) {
                types.add("IpAddress Update");
            } else if ("discover".equals(k)) {
                types.add("Discover Update");
            } else {
                other = true;
            }
        }
        if (other) {
            types.add("Property Update");
        }
        return types;
    }

    public boolean deleteObject(ManagedObject obj)
    {
        return deleteObject(obj, true, true);
    }

    /**
     * With notification the topology listeners are told first, and the object's polls and rows
     * named in the header and its alarms go with it; without, the object alone (its kinds' rows and
     * properties), an interface (an IpAddress) with the polls whose parent object it is.
     */
    public boolean deleteObject(ManagedObject obj, boolean notify, boolean deleteChildren)
    {
        if (obj == null || obj.getName() == null) {
            return false;
        }
        if (notify) {
            tellDeletion(obj.getName());
        }
        return delete(obj, notify, deleteChildren);
    }

    private boolean delete(ManagedObject obj, boolean notify, boolean deleteChildren)
    {
        String name = obj.getName();
        if (deleteChildren) {
            for (Object child : childNames(name)) {
                ManagedObject c = getByName((String) child);
                if (c != null) {
                    delete(c, notify, true);
                }
            }
        }
        try {
            synchronized (this) {
                List<String> tables = tablesOf(kind(obj.getClassname()));
                for (String table : tablesOf(obj.getClass())) {
                    if (!tables.contains(table)) {
                        tables.add(table);
                    }
                }
                List<String> moid = TableStore.queryColumn("SELECT MOID FROM ManagedObject WHERE NAME=?", name);
                if (moid.isEmpty()) {
                    return false;
                }
                for (String table : tables) {
                    if (!"ManagedObject".equals(table)) {
                        TableStore.delete(table, "NAME", name);
                    }
                }
                TableStore.delete("TOPOUSERPROPS", "NAME", name);
                TableStore.delete("ManagedObject", "NAME", name);
                if (!notify && !(obj instanceof IpAddress)) {
                    // replaced under the same name (a category change): its polls, credentials, details and alarms stay
                    unlock(obj);
                    return true;
                }
                // an interface dropped quietly (by interface rediscovery or the user) takes its polls alone
                if (notify) {
                    for (String map : TableStore.queryColumn("SELECT TABLE_NAME FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA=CURRENT_SCHEMA() AND COLUMN_NAME='moid' AND TABLE_NAME LIKE '%credentialmap'")) {
                        TableStore.delete(map, "MOID", Long.valueOf(moid.get(0)));
                    }
                    TableStore.delete("DeviceStatusPollProps", "MONAME", name);
                    TableStore.delete("OpmDeviceDetails", "MOID", Long.valueOf(moid.get(0)));
                    TableStore.delete("HardwareComponent", "MOID", Long.valueOf(moid.get(0)));
                    TableStore.delete("MANAGEDOBJECTID", "MOID", Long.valueOf(moid.get(0)));
                    TableStore.delete("Alert", "SOURCE", name);
                }
            }
            PollAPI polls = (PollAPI) NmsUtil.getAPI("PollAPI");
            Properties parent = new Properties();
            parent.setProperty("parentObj", name);
            Vector pds = polls.getPollsForAgent(name);
            pds.addAll(polls.getObjects(null, parent));
            Set<Object> thresholds = new HashSet<Object>();
            for (Object pd : pds) {
                thresholds.addAll(((PolledData) pd).getThresholdNames());
                polls.removePoll((PolledData) pd, true);
            }
            for (Object threshold : thresholds) {
                if (TableStore.queryColumn("SELECT ID FROM PolledData WHERE POSITION(','||?||',' IN ','||THRESHOLDLIST||',')>0", threshold).isEmpty()) {
                    ThresholdSupport.getInstance().deleteThresholdObject((String) threshold);
                }
            }
        } catch (Exception e) {
            TableStore.LOG.log(Level.WARNING, "Deleting " + name, e);
            return false;
        }
        unlock(obj);
        if (notify) {
            tell("Deleted", obj, null, null);
        }
        return true;
    }

    /**
     * Hands each topology listener the deletion of the stored object and what hangs from it, as
     * the listeners read it: a PROPS child naming it (parentkey) and a DATA child with its name and
     * id (parentObjectKey, moID).
     */
    private void tellDeletion(String name)
    {
        List<String> moid;
        try {
            moid = TableStore.queryColumn("SELECT MOID FROM ManagedObject WHERE NAME=?", name);
        } catch (Exception e) {
            TableStore.LOG.log(Level.WARNING, "Reading " + name, e);
            return;
        }
        if (moid.isEmpty()) {
            return;
        }
        Hashtable<String, String> props = new Hashtable<String, String>();
        props.put("parentkey", name);
        Hashtable<String, String> data = new Hashtable<String, String>();
        data.put("parentObjectKey", name);
        data.put("moID", moid.get(0));
        XMLNode node = new XMLNode();
        node.addChildNode(element("PROPS", props));
        node.addChildNode(element("DATA", data));
        for (TopoListener l : topoListeners) {
            try {
                l.deleteObject(node);
            } catch (Throwable t) {
                TableStore.LOG.log(Level.WARNING, "Topology listener " + l, t);
            }
        }
    }

    private static XMLNode element(String name, Hashtable<String, String> attributes)
    {
        XMLNode node = new XMLNode();
        node.setNodeType(org.w3c.dom.Node.ELEMENT_NODE);
        node.setNodeName(name);
        node.setAttributeList(attributes);
        return node;
    }

    /** Objects whose parent (parentKey, parentNode or parentNet) is the named one. */
    private Vector childNames(String name)
    {
        Vector names = new Vector();
        try {
            names.addAll(TableStore.queryColumn("SELECT NAME FROM ManagedObject WHERE PARENTKEY=? AND NAME<>?", name, name));
            for (String n : TableStore.queryColumn("SELECT NAME FROM IpAddress WHERE (PARENTNODE=? OR PARENTNET=?) AND NAME<>?", name, name, name)) {
                if (!names.contains(n)) {
                    names.add(n);
                }
            }
        } catch (Exception e) {
            TableStore.LOG.log(Level.FINE, "Children of " + name, e);
        }
        return names;
    }

    public boolean deleteObjectAndSubElements(String name)
    {
        ManagedObject obj = getByName(name);
        return obj != null && deleteObject(obj, true, true);
    }

    public boolean deleteObjects(String classname, Properties criteria)
    {
        boolean all = true;
        for (Object o : getObjects(classname, criteria)) {
            all &= deleteObject((ManagedObject) o, true, false);
        }
        return all;
    }

    // -- looking up

    public ManagedObject getByName(String name)
    {
        if (name == null) {
            return null;
        }
        try {
            return load(name);
        } catch (Exception e) {
            TableStore.LOG.log(Level.WARNING, "Reading " + name, e);
            return null;
        }
    }

    public OpManagerObject getOpManagerObject(String name)
    {
        ManagedObject mo = getByName(name);
        return mo instanceof OpManagerObject ? (OpManagerObject) mo : null;
    }

    public String getDisplayName(String name)
    {
        try {
            List<String> v = TableStore.queryColumn("SELECT DISPLAYNAME FROM ManagedObject WHERE NAME=?", name);
            return v.isEmpty() || v.get(0) == null ? name : v.get(0);
        } catch (Exception e) {
            return name;
        }
    }

    public Properties getPropertiesOfObject(String name)
    {
        ManagedObject mo = getByName(name);
        return mo == null ? null : mo.getProperties();
    }

    public boolean isManagedObjectPresent(String name)
    {
        try {
            return name != null && TableStore.count("ManagedObject", "NAME", name) > 0;
        } catch (Exception e) {
            return false;
        }
    }

    public boolean isNodePresent(String name)
    {
        try {
            return name != null && TableStore.count("Node", "NAME", name) > 0;
        } catch (Exception e) {
            return false;
        }
    }

    public Vector getObjectNamesWithProps(Properties criteria)
    {
        return names(null, criteria);
    }

    public Vector getObjects(String classname, Properties criteria)
    {
        Vector objects = new Vector();
        for (Object n : names(classname, criteria == null ? new Properties() : criteria)) {
            ManagedObject mo = getByName((String) n);
            if (mo != null) {
                objects.add(mo);
            }
        }
        return objects;
    }

    /** Names of the objects (of the kind, when given) that match every criterion. */
    private Vector names(String classname, Properties criteria)
    {
        Vector result = new Vector();
        List<Object> params = new ArrayList<Object>();
        StringBuilder from = new StringBuilder("SELECT m.NAME FROM ManagedObject m");
        StringBuilder where = new StringBuilder();
        Map<String, Properties> byTable = new LinkedHashMap<String, Properties>();
        Properties rest = new Properties();
        if (criteria != null) {
            for (Enumeration<?> en = criteria.propertyNames(); en.hasMoreElements();) {
                String k = String.valueOf(en.nextElement());
                String table = null;
                for (String t : SEARCH_TABLES) {
                    if (TableStore.hasColumn(t, k)) {
                        table = t;
                        break;
                    }
                }
                if (table == null) {
                    for (String t : KINDS.keySet()) {
                        if (TableStore.hasColumn(t, k)) {
                            table = t;
                            break;
                        }
                    }
                }
                if (table == null) {
                    rest.put(k, criteria.get(k));
                } else {
                    byTable.computeIfAbsent(table, t -> new Properties()).put(k, criteria.get(k));
                }
            }
        }
        int i = 0;
        for (Map.Entry<String, Properties> e : byTable.entrySet()) {
            String alias = "m";
            if (!"ManagedObject".equals(e.getKey())) {
                alias = "t" + (i++);
                from.append(" INNER JOIN ").append(e.getKey()).append(' ').append(alias).append(" ON ").append(alias).append(".NAME=m.NAME");
            }
            String w = TableStore.where(e.getKey(), alias, e.getValue(), params, null);
            if (w.length() > 0) {
                where.append(where.length() == 0 ? "" : " AND ").append(w);
            }
        }
        for (Enumeration<?> en = rest.propertyNames(); en.hasMoreElements();) {
            String k = String.valueOf(en.nextElement());
            where.append(where.length() == 0 ? "" : " AND ")
                .append("EXISTS (SELECT 1 FROM TOPOUSERPROPS u WHERE u.NAME=m.NAME AND u.PROPNAME=? AND u.PROPVAL=?)");
            params.add(k);
            params.add(String.valueOf(rest.get(k)));
        }
        if (classname != null) {
            String simple = classname.substring(classname.lastIndexOf('.') + 1);
            where.append(where.length() == 0 ? "" : " AND ");
            if (TableStore.exists(simple)) {
                where.append("m.NAME IN (SELECT NAME FROM ").append(simple).append(')');
            } else {
                where.append("(m.CLASSNAME=? OR m.CLASSNAME=?)");
                params.add(simple);
                params.add(classname);
            }
        }
        String sql = from + (where.length() == 0 ? "" : " WHERE " + where) + " ORDER BY m.NAME";
        try {
            result.addAll(TableStore.queryColumn(sql, params.toArray()));
        } catch (Exception e) {
            TableStore.LOG.log(Level.WARNING, "Looking up objects with " + criteria, e);
        }
        return result;
    }

    public Vector getNodes()
    {
        Vector v = new Vector();
        try {
            v.addAll(TableStore.queryColumn("SELECT NAME FROM Node ORDER BY NAME"));
        } catch (Exception e) {
            TableStore.LOG.log(Level.WARNING, "Reading nodes", e);
        }
        return v;
    }

    /** Names of the network's nodes (the parent nodes of the IpAddress rows whose parentNet it is). */
    public Vector getNodesOfNetwork(String network)
    {
        Vector v = new Vector();
        try {
            v.addAll(TableStore.queryColumn("SELECT DISTINCT PARENTNODE FROM IpAddress WHERE PARENTNET=? AND PARENTNODE IS NOT NULL ORDER BY PARENTNODE", network));
        } catch (Exception e) {
            TableStore.LOG.log(Level.WARNING, "Nodes of " + network, e);
        }
        return v;
    }

    /** Names of the node's interfaces (IpAddress rows whose parentNode it is). */
    public Vector getInterfacesOfNode(String node)
    {
        Vector v = new Vector();
        try {
            v.addAll(TableStore.queryColumn("SELECT NAME FROM IpAddress WHERE PARENTNODE=? ORDER BY NAME", node));
        } catch (Exception e) {
            TableStore.LOG.log(Level.WARNING, "Interfaces of " + node, e);
        }
        return v;
    }

    /** Rediscovers the object with the credentials associated with it. */
    public boolean refreshObject(ManagedObject obj)
    {
        return obj != null && refreshObject(obj, null);
    }

    /**
     * Rediscovers the object: the program's discovery of its address asks the device with the
     * credentials (none given: the device's associated ones) and updates the object from its
     * answers; false when the device does not answer.
     */
    public boolean refreshObject(ManagedObject obj, String[] credentials)
    {
        if (!(obj instanceof TopoObject) || ((TopoObject) obj).getIpAddress() == null) {
            return false;
        }
        if (credentials == null || credentials.length == 0) {
            credentials = CredentialsUtil.getInstance().getAssociatedCredentials(Arrays.asList(obj.getName()));
        }
        String ipAddress = ((TopoObject) obj).getIpAddress();
        Properties profile = new Properties();
        profile.setProperty("discoveryType", "SingleDevice");
        profile.setProperty("ipVersion", ((TopoObject) obj).getIsIpv6() ? "6" : "4");
        profile.setProperty("rangeDetails", "FromIP=" + ipAddress);
        profile.setProperty("netmask", ((TopoObject) obj).getNetmask());
        profile.setProperty("returnObj", "true");
        if (credentials != null && credentials.length > 0) {
            profile.setProperty("credentialNames", String.join(",", credentials));
        }
        return NetworkDiscovery.getInstance().invokeNetworkDiscovery(profile).containsKey(ipAddress) && isManagedObjectPresent(obj.getName());
    }

    public ManagedObject getNode(String name)
    {
        ManagedObject mo = getByName(name);
        return mo instanceof Node ? mo : null;
    }

    public IpAddress getInterface(String ipAddress)
    {
        try {
            List<String> v = TableStore.queryColumn("SELECT t.NAME FROM TopoObject t INNER JOIN IpAddress i ON i.NAME=t.NAME WHERE t.IPADDRESS=?", ipAddress);
            for (String n : v) {
                ManagedObject mo = getByName(n);
                if (mo instanceof IpAddress) {
                    return (IpAddress) mo;
                }
            }
        } catch (Exception e) {
            TableStore.LOG.log(Level.WARNING, "Reading interface " + ipAddress, e);
        }
        return null;
    }

    public Network getNet(String name)
    {
        ManagedObject mo = getByName(name);
        return mo instanceof Network ? (Network) mo : null;
    }

    public String getNodeNameByIP(String ipAddress)
    {
        try {
            List<String> v = TableStore.queryColumn("SELECT t.NAME FROM TopoObject t INNER JOIN Node n ON n.NAME=t.NAME WHERE t.IPADDRESS=?", ipAddress);
            if (!v.isEmpty()) {
                return v.get(0);
            }
            v = TableStore.queryColumn("SELECT i.PARENTNODE FROM TopoObject t INNER JOIN IpAddress i ON i.NAME=t.NAME WHERE t.IPADDRESS=?", ipAddress);
            return v.isEmpty() ? null : v.get(0);
        } catch (Exception e) {
            TableStore.LOG.log(Level.WARNING, "Reading node of " + ipAddress, e);
            return null;
        }
    }

    public Vector getGroupNames()
    {
        Vector v = new Vector();
        try {
            v.addAll(TableStore.queryColumn("SELECT DISTINCT NAME FROM GroupTable ORDER BY NAME"));
        } catch (Exception e) {
            TableStore.LOG.log(Level.WARNING, "Reading groups", e);
        }
        return v;
    }

    public boolean setManaged(String name, boolean managed)
    {
        ManagedObject mo = checkOut(name, getLockTimeout());
        if (mo == null) {
            return false;
        }
        mo.setManaged(managed);
        return updateObject(mo, true, true);
    }

    /** Sets the managed flag of a checked-out object and stores it. */
    public boolean setManaged(ManagedObject obj, boolean managed)
    {
        if (obj == null) {
            return false;
        }
        obj.setManaged(managed);
        return updateObject(obj, true, true);
    }

    /** Sets the managed flag and the state of a checked-out object and stores it. */
    public boolean setManaged(ManagedObject obj, boolean managed, int state)
    {
        if (obj == null) {
            return false;
        }
        obj.setState(state);
        return setManaged(obj, managed);
    }

    public boolean updateStatus(String name, int status)
    {
        ManagedObject mo = checkOut(name, getLockTimeout());
        if (mo == null) {
            return false;
        }
        mo.setStatus(status);
        return updateObject(mo, true, true);
    }

    public boolean areTheyEqual(boolean a, boolean b)
    {
        return a == b;
    }

    /** Nothing is held apart from the tables, so there is nothing to read again. */
    public void refreshDBObjects()
    {
    }

    // -- locks

    public int getLockTimeout()
    {
        return 5;
    }

    public ManagedObject checkOut(String name)
    {
        return checkOut(name, getLockTimeout());
    }

    public ManagedObject checkOut(String name, int timeoutSeconds)
    {
        if (name == null || !locks.lock(name, timeoutSeconds * 1000L)) {
            return null;
        }
        ManagedObject mo = getByName(name);
        if (mo == null) {
            locks.release(name);
        }
        return mo;
    }

    public ManagedObject checkOutIfAvailable(String name)
    {
        return checkOut(name, 0);
    }

    public void unlock(ManagedObject obj)
    {
        if (obj != null && obj.getName() != null) {
            locks.release(obj.getName());
        }
    }

    // -- discovery settings

    public Properties getDiscoveryParameters()
    {
        return (Properties) discoveryParameters.clone();
    }

    public boolean setDiscoveryParameters(Properties props)
    {
        if (props == null) {
            return false;
        }
        discoveryParameters.putAll(props);
        return true;
    }

    public void setAddressRangeToDiscover(String startIp, String endIp, String network, String netmask)
    {
        addressRanges.add(new String[] {startIp, endIp, network, netmask});
    }

    public void removeAddressRangeToDiscover(String startIp, String endIp, String network, String netmask)
    {
        for (String[] r : new ArrayList<String[]>(addressRanges)) {
            if (String.valueOf(startIp).equals(r[0]) && String.valueOf(endIp).equals(r[1]) && String.valueOf(network).equals(r[2])) {
                addressRanges.remove(r);
            }
        }
    }

    public Long getSiteID()
    {
        return siteID;
    }

    public void setSiteID(Long siteID)
    {
        this.siteID = siteID;
    }

    // -- listeners

    public void register(TopoActionListener listener)
    {
        if (listener != null && !actionListeners.contains(listener)) {
            actionListeners.add(listener);
        }
    }

    public void register(TopoObserver observer)
    {
        if (observer != null && !observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public void addTopoListener(TopoListener listener)
    {
        if (listener != null && !topoListeners.contains(listener)) {
            topoListeners.add(listener);
        }
    }

    /** Registers the listeners and observers named, comma separated, by the "topoListeners" entry. */
    private synchronized void loadConfigured()
    {
        if (configuredLoaded || !NmsUtil.webNMSModulesStarted) {
            return;
        }
        configuredLoaded = true;
        String names = NmsUtil.loadInterfacesList().getProperty("topoListeners");
        for (String cls : names == null ? new String[0] : names.split(",")) {
            if (cls.trim().length() == 0) {
                continue;
            }
            try {
                Object o = Class.forName(cls.trim()).getDeclaredConstructor().newInstance();
                if (o instanceof TopoActionListener) {
                    register((TopoActionListener) o);
                }
                if (o instanceof TopoObserver) {
                    register((TopoObserver) o);
                }
            } catch (Throwable t) {
                TableStore.LOG.log(Level.WARNING, "Topology listener " + cls, t);
            }
        }
    }

    /** Tells the listeners and observers of a change: this module's own and one the program wrote to the tables itself. */
    public void tell(String type, ManagedObject oldObj, ManagedObject newObj, Vector<String> keys)
    {
        loadConfigured();
        ManagedObject obj = newObj != null ? newObj : oldObj;
        for (TopoActionListener l : actionListeners) {
            try {
                // each listener its own event: a listener may trim the list of changed keys
                l.update(new TopoNotificationEvent(type, oldObj, newObj, keys == null ? null : new Vector<String>(keys)));
            } catch (Throwable t) {
                TableStore.LOG.log(Level.WARNING, "Topology listener " + l, t);
            }
        }
        for (TopoObserver o : observers) {
            try {
                o.update(type, obj);
            } catch (Throwable t) {
                TableStore.LOG.log(Level.WARNING, "Topology observer " + o, t);
            }
        }
    }
}
