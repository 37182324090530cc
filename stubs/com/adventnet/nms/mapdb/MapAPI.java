/* Stand-in for the host framework's MapAPI: maps kept in the MapDB table, their symbols in the
   MapSymbol table, their containers in the MapContainer table and their links in the MapLink table
   (a row per map and name); the symbols' other properties in MAPUSERPROPS. */
package com.adventnet.nms.mapdb;

import com.adventnet.management.transaction.UserTransactionException;
import com.adventnet.nms.store.NmsStorageException;
import com.adventnet.nms.topodb.TableStore;
import com.adventnet.nms.util.CommonModuleAPI;

import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;

public class MapAPI implements CommonModuleAPI
{
    // -- maps

    public synchronized boolean addMap(String mapName, Properties props) throws RemoteException, NmsStorageException, UserTransactionException
    {
        if (mapName == null || doesTheMapExist(mapName)) {
            return false;
        }
        try {
            Properties p = props == null ? new Properties() : (Properties) props.clone();
            p.setProperty("name", mapName);
            TableStore.insert("MapDB", TableStore.toColumns("MapDB", p));
            return true;
        } catch (Exception e) {
            TableStore.LOG.log(Level.WARNING, "Adding map " + mapName, e);
            return false;
        }
    }

    public boolean doesTheMapExist(String mapName) throws RemoteException, NmsStorageException, UserTransactionException
    {
        try {
            return mapName != null && TableStore.count("MapDB", "NAME", mapName) > 0;
        } catch (Exception e) {
            return false;
        }
    }

    /** The map's properties (its MapDB row) as a symbol; null when there is no such map. */
    public MapSymbol getMap(String mapName) throws RemoteException, NmsStorageException, UserTransactionException
    {
        try {
            Properties row = mapName == null ? null : TableStore.selectOne("MapDB", "NAME", mapName);
            if (row == null) {
                return null;
            }
            MapSymbol m = new MapSymbol();
            m.setProperties(row);
            m.setName(mapName);
            return m;
        } catch (Exception e) {
            TableStore.LOG.log(Level.WARNING, "Reading map " + mapName, e);
            return null;
        }
    }

    public Vector<String> getMapNames() throws RemoteException, NmsStorageException, UserTransactionException
    {
        Vector<String> v = new Vector<String>();
        try {
            v.addAll(TableStore.queryColumn("SELECT NAME FROM MapDB ORDER BY NAME"));
        } catch (Exception e) {
            TableStore.LOG.log(Level.WARNING, "Reading maps", e);
        }
        return v;
    }

    public synchronized boolean deleteMap(String mapName) throws RemoteException, NmsStorageException, UserTransactionException
    {
        try {
            for (String t : new String[] {"MapSymbol", "MapContainer", "MapLink", "MAPUSERPROPS"}) {
                TableStore.execute("DELETE FROM " + t + " WHERE MAPNAME=?", mapName);
            }
            return TableStore.delete("MapDB", "NAME", mapName) > 0;
        } catch (Exception e) {
            TableStore.LOG.log(Level.WARNING, "Deleting map " + mapName, e);
            return false;
        }
    }

    // -- symbols, containers, links

    private static void saveUserProps(String mapName, String name, Properties props, String table)
    {
        try {
            TableStore.execute("DELETE FROM MAPUSERPROPS WHERE NAME=? AND MAPNAME=?", name, mapName);
            Map<String, Object> cols = TableStore.toColumns(table, props);
            for (Enumeration<?> en = props.propertyNames(); en.hasMoreElements();) {
                String k = String.valueOf(en.nextElement());
                if (!cols.containsKey(k.toLowerCase()) && props.getProperty(k) != null) {
                    TableStore.execute("INSERT INTO MAPUSERPROPS (NAME, MAPNAME, PROPNAME, PROPVAL) VALUES (?,?,?,?)", name, mapName, k, props.getProperty(k));
                }
            }
        } catch (Exception e) {
            TableStore.LOG.log(Level.WARNING, "Properties of symbol " + name, e);
        }
    }

    private synchronized boolean add(String table, String mapName, Properties props)
    {
        if (mapName == null || props == null || props.getProperty("name") == null) {
            return false;
        }
        String name = props.getProperty("name");
        try {
            if (!TableStore.queryColumn("SELECT NAME FROM " + table + " WHERE NAME=? AND MAPNAME=?", name, mapName).isEmpty()) {
                return false;
            }
            Properties p = (Properties) props.clone();
            p.setProperty("mapName", mapName);
            TableStore.insert(table, TableStore.toColumns(table, p));
            saveUserProps(mapName, name, p, table);
            return true;
        } catch (Exception e) {
            TableStore.LOG.log(Level.WARNING, "Adding " + name + " to map " + mapName, e);
            return false;
        }
    }

    private synchronized boolean update(String table, String mapName, Properties props)
    {
        if (mapName == null || props == null || props.getProperty("name") == null) {
            return false;
        }
        String name = props.getProperty("name");
        try {
            Properties p = (Properties) props.clone();
            p.setProperty("mapName", mapName);
            Map<String, Object> cols = TableStore.toColumns(table, p);
            cols.remove("name");
            cols.remove("mapname");
            int n = 0;
            if (!cols.isEmpty()) {
                StringBuilder sql = new StringBuilder("UPDATE " + table + " SET ");
                Object[] params = new Object[cols.size() + 2];
                int i = 0;
                for (Map.Entry<String, Object> e : cols.entrySet()) {
                    sql.append(i == 0 ? "" : ",").append(e.getKey()).append("=?");
                    params[i++] = e.getValue();
                }
                sql.append(" WHERE NAME=? AND MAPNAME=?");
                params[i++] = name;
                params[i] = mapName;
                n = TableStore.execute(sql.toString(), params);
            }
            saveUserProps(mapName, name, p, table);
            return n > 0;
        } catch (Exception e) {
            TableStore.LOG.log(Level.WARNING, "Changing " + name + " on map " + mapName, e);
            return false;
        }
    }

    private synchronized boolean delete(String table, String mapName, String name)
    {
        try {
            TableStore.execute("DELETE FROM MAPUSERPROPS WHERE NAME=? AND MAPNAME=?", name, mapName);
            return TableStore.execute("DELETE FROM " + table + " WHERE NAME=? AND MAPNAME=?", name, mapName) > 0;
        } catch (Exception e) {
            TableStore.LOG.log(Level.WARNING, "Deleting " + name + " from map " + mapName, e);
            return false;
        }
    }

    public boolean addSymbol(String mapName, Properties props) throws RemoteException, NmsStorageException, UserTransactionException
    {
        return add("MapSymbol", mapName, props);
    }

    public boolean addContainer(String mapName, Properties props) throws RemoteException, NmsStorageException, UserTransactionException
    {
        return add("MapContainer", mapName, props);
    }

    public boolean addLink(String mapName, Properties props) throws RemoteException, NmsStorageException, UserTransactionException
    {
        return add("MapLink", mapName, props);
    }

    /** Adds each symbol (or container) to the map it names. */
    public boolean addObjects(String classname, Vector symbols) throws RemoteException, NmsStorageException, UserTransactionException
    {
        boolean all = true;
        for (Object o : symbols == null ? new Vector() : symbols) {
            if (o instanceof MapSymbol) {
                MapSymbol s = (MapSymbol) o;
                all &= s instanceof MapContainer ? addContainer(s.getMapName(), s.getProperties()) : addSymbol(s.getMapName(), s.getProperties());
            }
        }
        return all;
    }

    public boolean updateSymbol(String mapName, Properties props) throws RemoteException, NmsStorageException, UserTransactionException
    {
        return update("MapSymbol", mapName, props);
    }

    public boolean updateContainer(String mapName, Properties props) throws RemoteException, NmsStorageException, UserTransactionException
    {
        return update("MapContainer", mapName, props);
    }

    public boolean deleteSymbol(String mapName, String name) throws RemoteException, NmsStorageException, UserTransactionException
    {
        return delete("MapSymbol", mapName, name);
    }

    public boolean deleteContainer(String mapName, String name) throws RemoteException, NmsStorageException, UserTransactionException
    {
        return delete("MapContainer", mapName, name);
    }

    /** The properties of the symbol of the object on the map; null when there is none. */
    public Properties getSymbolProperties(String mapName, String objName) throws RemoteException, NmsStorageException, UserTransactionException
    {
        try {
            List<Properties> rows = TableStore.query("SELECT * FROM MapSymbol WHERE MAPNAME=? AND (OBJNAME=? OR NAME=?)", mapName, objName, objName);
            if (rows.isEmpty()) {
                return null;
            }
            MapSymbol s = new MapSymbol();
            s.setProperties(rows.get(0));
            for (Properties u : TableStore.query("SELECT PROPNAME, PROPVAL FROM MAPUSERPROPS WHERE MAPNAME=? AND NAME=?", mapName, s.getName())) {
                s.setUserProperty(u.getProperty("propname"), u.getProperty("propval"));
            }
            return s.getProperties();
        } catch (Exception e) {
            TableStore.LOG.log(Level.WARNING, "Symbol of " + objName, e);
            return null;
        }
    }

    /** The container (or else the symbol) of the key "object name, tab, map name"; null when there is none. */
    public Object getObject(String key) throws RemoteException, NmsStorageException, UserTransactionException
    {
        if (key == null || key.indexOf('\t') < 0) {
            return null;
        }
        String name = key.substring(0, key.indexOf('\t'));
        String mapName = key.substring(key.indexOf('\t') + 1);
        try {
            for (String table : new String[] {"MapContainer", "MapSymbol"}) {
                List<Properties> rows = TableStore.query("SELECT * FROM " + table + " WHERE NAME=? AND MAPNAME=?", name, mapName);
                if (!rows.isEmpty()) {
                    MapSymbol s = "MapContainer".equals(table) ? new MapContainer() : new MapSymbol();
                    s.setProperties(rows.get(0));
                    return s;
                }
            }
        } catch (Exception e) {
            TableStore.LOG.log(Level.WARNING, "Map object " + name, e);
        }
        return null;
    }

    /** Names of the symbols ("symbol") or containers ("container") of the object, on any map. */
    public Vector getSymbolNamesAssociatedWithObject(String type, String objName) throws RemoteException, NmsStorageException, UserTransactionException
    {
        Vector v = new Vector();
        String table = "container".equalsIgnoreCase(type) ? "MapContainer" : "MapSymbol";
        try {
            v.addAll(TableStore.queryColumn("SELECT NAME FROM " + table + " WHERE OBJNAME=?", objName));
        } catch (Exception e) {
            TableStore.LOG.log(Level.WARNING, "Symbols of " + objName, e);
        }
        return v;
    }
}
