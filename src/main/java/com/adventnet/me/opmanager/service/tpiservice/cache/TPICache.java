package com.adventnet.me.opmanager.service.tpiservice.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * In-memory cache of values fetched from integrated applications (e.g. the ServiceNow incident
 * custom fields), shared by all services.
 */
public class TPICache {

    private static TPICache handle = null;

    /**
     * ConcurrentHashMap accepts no null keys or values, which is why get and put check for null.
     */
    private final Map<String, Object> cache = new ConcurrentHashMap<String, Object>();

    public static TPICache getInstance() {
        if (handle == null) {
            synchronized (TPICache.class) {
                handle = (handle == null) ? new TPICache() : handle;
            }
        }
        return handle;
    }

    /**
     * The cached value, or null when nothing is cached under the key.
     */
    public Object get(String key) {
        return key != null ? cache.get(key) : null;
    }

    /**
     * A null value removes the key.
     */
    public void put(String key, Object value) {
        if (key == null) {
            return;
        }
        if (value == null) {
            // Removing instead of storing null means a removed key reads back null, just like one
            // never set.
            cache.remove(key);
        } else {
            cache.put(key, value);
        }
    }
}
