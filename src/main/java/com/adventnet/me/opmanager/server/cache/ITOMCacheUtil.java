/*
 * Gives the server one set of named key-value caches. Each call first asks ITOMCache for a
 * configured cache of that name. When the lookup returns null or throws, the call falls back to a
 * ConcurrentHashMap kept per name in localCaches and made on first use. Reads, writes, removals
 * and clears all take this same configured-then-local path, so a name stays with one store while
 * the configured lookup keeps answering the same way. Null keys are ignored and null values
 * refused, because the ConcurrentHashMap fallback cannot hold nulls.
 */
package com.adventnet.me.opmanager.server.cache;

import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.ehcache.Cache;

/**
 * Named caches of the server. A cache configured in the cache configuration is served by it;
 * any other name gets an in-memory map of this server, so every named cache can be used.
 */
public class ITOMCacheUtil {

    /**
     * Made lazily inside the synchronized getInstance, so threads that call it first at the same
     * time still share one instance.
     */
    private static ITOMCacheUtil util = null;

    /**
     * Fallback stores keyed by cache name. Both the outer and the inner maps are
     * ConcurrentHashMap, so threads can use them without extra locking, and neither accepts null
     * keys or values.
     */
    private final Map<String, Map<Object, Object>> localCaches = new ConcurrentHashMap<String, Map<Object, Object>>();

    private ITOMCacheUtil() {
    }

    public static synchronized ITOMCacheUtil getInstance() {
        if (util == null) {
            util = new ITOMCacheUtil();
        }
        return util;
    }

    /**
     * Any exception from the lookup is swallowed and reported as null, which sends the caller to
     * the local map instead of failing.
     */
    private Cache configured(String cacheName) {
        try {
            return ITOMCache.getInstance().getCache(cacheName);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * computeIfAbsent creates the map atomically, so two threads asking for a new name at once get
     * the same map. Even a read such as get or containsKey registers an empty map for an unknown
     * name, and that map then appears in getAllCacheStats with 0 entries.
     */
    private Map<Object, Object> local(String cacheName) {
        return localCaches.computeIfAbsent(cacheName, k -> new ConcurrentHashMap<Object, Object>());
    }

    /**
     * Every non-null name counts as present, because the local fallback can serve any name;
     * nothing is looked up.
     */
    public boolean containsCache(String cacheName) {
        return cacheName != null;
    }

    public boolean containsKey(String cacheName, Object key) {
        // A null key answers false without a lookup; the local map would throw
        // NullPointerException on it.
        if (key == null) {
            return false;
        }
        Cache cache = configured(cacheName);
        return cache != null ? cache.containsKey(key) : local(cacheName).containsKey(key);
    }

    public Object get(String cacheName, Object key) {
        if (key == null) {
            return null;
        }
        Cache cache = configured(cacheName);
        return cache != null ? cache.get(key) : local(cacheName).get(key);
    }

    public void put(String cacheName, Object key, Object value) {
        // A null key or value is logged at level 4 and dropped instead of reaching a store that
        // may reject it.
        if (key == null || value == null) {
            OpManagerLogger.CACHE_OUT.log("ITOMCacheUtil :: null key or value not cached in " + cacheName, 4);
            return;
        }
        Cache cache = configured(cacheName);
        if (cache != null) {
            cache.put(key, value);
        } else {
            local(cacheName).put(key, value);
        }
    }

    public void putAll(String cacheName, Map entries) {
        if (entries == null) {
            return;
        }
        // Each entry goes through put, so an entry with a null key or value is skipped with a log
        // line and the rest are still stored.
        for (Iterator it = entries.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            put(cacheName, e.getKey(), e.getValue());
        }
    }

    /**
     * Everything in the cache, as a copy.
     */
    public <K, V> Map<K, V> getAll(String cacheName) {
        // The result is a fresh HashMap, filled by iterating the configured cache or by copying
        // the local map; changes to it never reach the cache.
        Map<K, V> all = new HashMap<K, V>();
        Cache cache = configured(cacheName);
        if (cache != null) {
            for (Iterator it = cache.iterator(); it.hasNext();) {
                Cache.Entry e = (Cache.Entry) it.next();
                all.put((K) e.getKey(), (V) e.getValue());
            }
        } else {
            // The cast is unchecked, so entries of another type only fail when the caller reads
            // them.
            all.putAll((Map<K, V>) local(cacheName));
        }
        return all;
    }

    /**
     * True when the key was cached.
     */
    public boolean remove(String cacheName, Object key) {
        return removeAndReturn(cacheName, key) != null;
    }

    public Object removeAndReturn(String cacheName, Object key) {
        if (key == null) {
            return null;
        }
        Cache cache = configured(cacheName);
        if (cache != null) {
            // For a configured cache the value is read first so it can be returned, and remove is
            // called only when something was there; the read and the remove are two separate
            // calls.
            Object old = cache.get(key);
            if (old != null) {
                cache.remove(key);
            }
            return old;
        }
        // ConcurrentHashMap.remove returns the previous value, or null when the key was absent.
        return local(cacheName).remove(key);
    }

    /**
     * Per cache: the entries held and, for the configured caches, the hits, misses and
     * evictions counted since the start; null when there is no cache.
     */
    public Map getAllCacheStats() {
        // The TreeMap orders the result by cache name.
        Map<String, Map<String, Object>> stats = new java.util.TreeMap<String, Map<String, Object>>();
        ITOMCache itomCache = ITOMCache.getInstance();
        try {
            // Each configured cache gets hits, misses, evictions and hitPercentage, in that order.
            // One exception stops the whole loop, so caches after a failing one are missing from
            // the result.
            for (Object name : itomCache.getCacheList()) {
                Map<String, Object> one = new java.util.LinkedHashMap<String, Object>();
                org.ehcache.core.statistics.CacheStatistics cs = itomCache.getStatisticsService().getCacheStatistics((String) name);
                one.put("hits", cs.getCacheHits());
                one.put("misses", cs.getCacheMisses());
                one.put("evictions", cs.getCacheEvictions());
                one.put("hitPercentage", cs.getCacheHitPercentage());
                stats.put((String) name, one);
            }
        } catch (Exception e) {
            OpManagerLogger.CACHE_OUT.log("ITOMCacheUtil :: no statistics of the configured caches: " + e.getMessage(), 4);
        }
        // Local caches only report an "entries" count. A local name equal to a configured one
        // replaces that cache's statistics, since both are put under the same key.
        for (Map.Entry<String, Map<Object, Object>> e : localCaches.entrySet()) {
            Map<String, Object> one = new java.util.LinkedHashMap<String, Object>();
            one.put("entries", e.getValue().size());
            stats.put(e.getKey(), one);
        }
        // With no caches at all the answer is null rather than an empty map, so callers must check
        // for null.
        return stats.isEmpty() ? null : stats;
    }

    /**
     * Clearing empties the contents only; a local map stays registered under its name.
     */
    public void removeAll(String cacheName) {
        Cache cache = configured(cacheName);
        if (cache != null) {
            cache.clear();
        } else {
            local(cacheName).clear();
        }
    }
}
