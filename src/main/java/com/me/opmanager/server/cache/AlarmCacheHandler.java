/*
 * Tracks active alarms in the shared ITOMCacheUtil region "AlarmCache", keyed by entity, and keeps
 * a local map from alarm id back to entity. Adding an alarm first removes any existing entry for
 * the same entity, then writes to both stores. Removing deletes from both, so id lookups only find
 * cached alarms.
 */
package com.me.opmanager.server.cache;

import com.adventnet.me.opmanager.server.cache.ITOMCacheUtil;
import com.adventnet.nms.alertdb.Alert;
import com.adventnet.nms.util.NmsLogMgr;
import com.me.opmanager.itomee.OpmeeHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AlarmCacheHandler {

    private static AlarmCacheHandler singleton;
    /**
     * Alarm id to entity. It is updated only by addAlarmWithProbeID and removeAlarm, in step with
     * the cache.
     */
    private Map<String, String> alarmDetails;

    private ITOMCacheUtil cacheUtil = ITOMCacheUtil.getInstance();

    private AlarmCacheHandler() {
        alarmDetails = new HashMap<>();

    }

    public static synchronized AlarmCacheHandler getInstance() {
        if (singleton == null) {
            singleton = new AlarmCacheHandler();
        }
        return singleton;
    }

    private void loadAlarmDetails() {

    }

    public AlarmCache getAlarmCache(String entity) {

        AlarmCache alarmCache = (AlarmCache) cacheUtil.get("AlarmCache", entity);
        if (alarmCache == null) {
            return null;
        }

        return alarmCache;
    }

    public String getEntityById(String id) {
        String entity = alarmDetails.get(id);
        if (entity == null) {
            return null;
        }
        return entity;
    }

    public AlarmCache addAlarm(Alert alt, String entity, String probeName) {
        // Resolves the probe name to its id, then shares the same add path as callers that already
        // hold an id.
        Long probeId = OpmeeHandler.getInstance().getProbeIDForProbeName(probeName);
        return addAlarmWithProbeID(alt, entity, probeId);
    }

    public AlarmCache addAlarmWithProbeID(Alert alert, String entity, Long probeID) {

        // The old entry is removed through removeAlarm so that its alarm id also leaves
        // alarmDetails. Without this, the old id would still map to this entity.
        if (cacheUtil.containsKey("AlarmCache", entity)) {
            NmsLogMgr.ALERT_AUDITUSER
                    .log("AlarmCache: alarm cache already present - " + entity, 3);
            removeAlarm(entity);
        }

        AlarmCache alt = new AlarmCache(alert, probeID);

        // The cache key is the entity read from the alert, which is the key removeAlarm and
        // getAlarmCache look up.
        cacheUtil.put("AlarmCache", alt.getEntity(), alt);

        alarmDetails.put(alt.getAlarmID(), alt.getEntity());

        NmsLogMgr.ALERT_AUDITUSER.log("AlarmCache: alarm has been successfully added to cache - " + entity, 3);

        return alt;
    }

    public void removeAlarms(String entities) {

        // Splits on commas with no trimming, e.g. "a,b" removes "a" and "b", but "a, b" looks up "
        // b".
        List<String> entityList = Arrays.asList(entities.split(","));

        for (String entity : entityList) {
            removeAlarm(entity);
        }
    }

    public void removeAlarm(String entity) {
        // A null result means nothing was cached for this entity. That case is only logged, and
        // alarmDetails is left unchanged.
        AlarmCache al = (AlarmCache) cacheUtil.removeAndReturn("AlarmCache", entity);
        if (al == null) {
            NmsLogMgr.ALERT_AUDITUSER
                    .log("AlarmCache: remove alarm from cache failed. alarm not found in the cache - "
                            + entity, 3);

            return;
        }

        alarmDetails.remove(al.getAlarmID());

        NmsLogMgr.ALERT_AUDITUSER.log("AlarmCache: Alarm has been successfully removed from the cache for " + al.getEntity(), 3);

    }

    /**
     * Copies the cached values into a new list, in the map's iteration order, so callers can
     * change the list without touching the cache.
     */
    public List<AlarmCache> getAllAlarms() {
        List<AlarmCache> alarms = new ArrayList<AlarmCache>();
        Map<String, AlarmCache> data = cacheUtil.getAll("AlarmCache");
        for (Map.Entry<String, AlarmCache> entry : data.entrySet()) {
            alarms.add(entry.getValue());
        }

        return alarms;
    }
}
