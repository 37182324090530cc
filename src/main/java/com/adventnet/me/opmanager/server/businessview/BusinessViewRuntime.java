package com.adventnet.me.opmanager.server.businessview;

import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.mapdb.MapAPI;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.util.NmsUtil;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the business view symbols of a device while it is recreated (a category change or a
 * rediscovery deletes and adds the object): their properties are cached before, and put back on
 * the business views when the new object is added.
 */
public class BusinessViewRuntime {

    /**
     * Only maps whose names end with this suffix are treated as business views.
     */
    private static final String BVIEW_SUFFIX = "_bview.netmap";

    private static BusinessViewRuntime runtime = null;

    /** object name -> (business view map -> symbol properties) */
    private final Map<String, Map<String, Properties>> symbolCache = new ConcurrentHashMap<String, Map<String, Properties>>();

    private BusinessViewRuntime() {
    }

    public static synchronized BusinessViewRuntime getInstance() {
        if (runtime == null) {
            runtime = new BusinessViewRuntime();
        }
        return runtime;
    }

    public void addBusinessViewSymbolsToCache(OpManagerObject obj, String newCategory) {
        addBusinessViewSymbolsToCache(obj.getName(), obj.getGroupNames(), newCategory);
    }

    /**
     * Caches the symbols of the object on every business view; the new category replaces the
     * old one in the cached properties.
     */
    public void addBusinessViewSymbolsToCache(String objName, String[] groups, String newCategory) {
        try {
            MapAPI mapAPI = (MapAPI) NmsUtil.getAPI("MapAPI");
            Vector<String> mapNames = mapAPI.getMapNames();
            // With no maps there is nothing to cache.
            if (mapNames == null) {
                return;
            }
            Map<String, Properties> symbols = new HashMap<String, Properties>();
            for (String mapName : mapNames) {
                if (!mapName.endsWith(BVIEW_SUFFIX)) {
                    continue;
                }
                Properties props = mapAPI.getSymbolProperties(mapName, objName);
                if (props == null || props.isEmpty()) {
                    continue;
                }
                // A copy is taken, so setting the new type does not touch the properties MapAPI
                // returned.
                Properties copy = (Properties) props.clone();
                if (newCategory != null) {
                    // A null category keeps the type the symbol had.
                    copy.setProperty("type", newCategory);
                }
                symbols.put(mapName, copy);
            }
            // Only an object that has a symbol on some business view gets an entry. The entry
            // replaces any earlier one for the same name.
            if (!symbols.isEmpty()) {
                symbolCache.put(objName, symbols);
            }
        } catch (Exception e) {
            // After a failure nothing is cached, so addMapSymbols for this object does nothing.
            OpManagerLogger.printLog(2, "BusinessViewRuntime: could not cache the business view symbols of " + objName + ": " + e.getMessage());
        }
    }

    /**
     * Puts the cached business view symbols of the added object back on their views.
     */
    public void addMapSymbols(ManagedObject mo) {
        // The entry is removed before adding, so the symbols are restored at most once. If adding
        // fails, they are not kept for another try.
        Map<String, Properties> symbols = symbolCache.remove(mo.getName());
        if (symbols == null) {
            return;
        }
        try {
            MapAPI mapAPI = (MapAPI) NmsUtil.getAPI("MapAPI");
            for (Map.Entry<String, Properties> e : symbols.entrySet()) {
                // A business view deleted in the meantime is skipped.
                if (mapAPI.doesTheMapExist(e.getKey())) {
                    mapAPI.addSymbol(e.getKey(), e.getValue());
                }
            }
        } catch (Exception e) {
            OpManagerLogger.printLog(2, "BusinessViewRuntime: could not add the business view symbols of " + mo.getName() + ": " + e.getMessage());
        }
    }
}
