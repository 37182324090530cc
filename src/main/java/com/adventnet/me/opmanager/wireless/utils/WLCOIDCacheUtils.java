package com.adventnet.me.opmanager.wireless.utils;

import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The OIDs of the wireless templates, read once per template (or device type) and element kind by
 * WLCTemplateParser and kept. Each kind is the element of that name in the template file:
 * APInstanceOID, APPropertyOIDs, ClientInstanceOID, ClientPropertyOIDs, RogueAPInstanceOID,
 * RogueAPPropertyOIDs, APSSIDInstanceOID, APSSIDPropertyOIDs, WLCPropertyOIDs and StatusPollOID.
 */
public class WLCOIDCacheUtils {

    private static WLCOIDCacheUtils oidCacheUtils = null;

    /**
     * Keyed by name and element kind. Values are WLCInstanceDataOID or WLCPropertyPollOIDs
     * depending on the kind, which the getters cast to.
     */
    private final Map<String, Object> cache = new ConcurrentHashMap<String, Object>();

    public static synchronized WLCOIDCacheUtils getInstance() {
        if (oidCacheUtils == null) {
            oidCacheUtils = new WLCOIDCacheUtils();
        }
        return oidCacheUtils;
    }

    private WLCOIDCacheUtils() {
    }

    public WLCInstanceDataOID getAPInstanceOID(String templateName) {
        return (WLCInstanceDataOID) load(templateName, "APInstanceOID", true);
    }

    public WLCPropertyPollOIDs getAPPropOIDs(String templateName) {
        return (WLCPropertyPollOIDs) load(templateName, "APPropertyOIDs", false);
    }

    public WLCInstanceDataOID getClientInstanceOID(String deviceType) {
        return (WLCInstanceDataOID) load(deviceType, "ClientInstanceOID", true);
    }

    public WLCPropertyPollOIDs getClientPropOIDs(String deviceType) {
        return (WLCPropertyPollOIDs) load(deviceType, "ClientPropertyOIDs", false);
    }

    public WLCInstanceDataOID getRogueAPInstanceOID(String deviceType) {
        return (WLCInstanceDataOID) load(deviceType, "RogueAPInstanceOID", true);
    }

    public WLCPropertyPollOIDs getRogueAPPropOIDs(String deviceType) {
        return (WLCPropertyPollOIDs) load(deviceType, "RogueAPPropertyOIDs", false);
    }

    public WLCInstanceDataOID getAPSSIDInstanceOID(String deviceType) {
        return (WLCInstanceDataOID) load(deviceType, "APSSIDInstanceOID", true);
    }

    public List<WLCOIDProps> getAPSSIDNameOID(String deviceType) {
        return ((WLCPropertyPollOIDs) load(deviceType, "APSSIDPropertyOIDs", false)).getOidProps();
    }

    public List<WLCOIDProps> getWLCPropOIDs(String templateName) {
        return ((WLCPropertyPollOIDs) load(templateName, "WLCPropertyOIDs", false)).getOidProps();
    }

    public WLCPropertyPollOIDs getStatusPollOID(String templateName) {
        return (WLCPropertyPollOIDs) load(templateName, "StatusPollOID", false);
    }

    /**
     * The OIDs to GET for one instance: each property's OID followed by the part of the instance its
     * index OID stands for (the index OIDs take the instance's sub-identifiers in order, each its
     * instance length), or by the whole instance when it names no index OID.
     */
    public String[] getOIDArray(List<WLCOIDProps> oidProps, String instance, Map<String, String> indexOIDs) {
        String inst = instance == null ? "" : instance.trim();
        // The leading dot is dropped: ".1.2.3" and "1.2.3" both give [1, 2, 3]. An empty instance
        // gives one empty element.
        String[] subIds = inst.startsWith(".") ? inst.substring(1).split("\\.") : inst.split("\\.");
        String[] oids = new String[oidProps.size()];
        for (int i = 0; i < oidProps.size(); i++) {
            WLCOIDProps props = oidProps.get(i);
            // The default part is the whole instance with one leading dot: "1.2.3" becomes
            // ".1.2.3", and an empty instance stays empty.
            String part = inst.startsWith(".") || inst.isEmpty() ? inst : "." + inst;
            String indexOID = props.getInstanceOID();
            // A property with no index OID, or one not among the instance's index OIDs, takes the
            // whole instance.
            if (indexOIDs != null && !indexOID.isEmpty() && indexOIDs.containsKey(indexOID)) {
                int offset = 0;
                for (Map.Entry<String, String> entry : indexOIDs.entrySet()) {
                    // Example: with index OIDs A=6 and B=1 and instance .0.1.2.3.4.5.7, A takes
                    // .0.1.2.3.4.5 and B starts at offset 6 and takes .7. A non-numeric length
                    // counts as every sub-identifier, so later index OIDs get an empty part.
                    int length = parseLength(entry.getValue(), subIds.length);
                    if (entry.getKey().equals(indexOID)) {
                        StringBuilder sb = new StringBuilder();
                        // Stopping at subIds.length keeps a short instance in bounds; the part is
                        // then shorter, or empty.
                        for (int j = offset; j < offset + length && j < subIds.length; j++) {
                            sb.append('.').append(subIds[j]);
                        }
                        part = sb.toString();
                        break;
                    }
                    offset += length;
                }
            }
            oids[i] = props.getOID() + part;
        }
        return oids;
    }

    private static int parseLength(String length, int whole) {
        try {
            // Lengths are never null here, because putIndexOids stores empty instead.
            return Integer.parseInt(length.trim());
        } catch (NumberFormatException e) {
            return whole;
        }
    }

    /** Drops the kept OIDs, so the templates are read again (after they were populated anew). */
    public void clearCache() {
        cache.clear();
    }

    private Object load(String name, String tagName, boolean instanceOID) {
        // The tab keeps, for example, name "AB" with kind "C" apart from "A" with "BC", as long as
        // no name holds a tab.
        String key = name + "\t" + tagName;
        Object obj = cache.get(key);
        if (obj != null) {
            return obj;
        }
        // Two threads missing together may both parse the template; the later put replaces the
        // earlier one.
        obj = instanceOID ? new WLCInstanceDataOID() : new WLCPropertyPollOIDs();
        String fileName;
        try {
            fileName = new WLCTemplateParser().loadObj(name, obj, tagName);
        } catch (Exception e) {
            OpManagerLogger.WIRELESS_ERR.fail("WLCOIDCacheUtils.load : cannot read " + tagName + " of template " + name, e);
            // Nothing is cached on failure, so the next call reads the template again.
            throw new RuntimeException("Cannot read " + tagName + " of WLC template " + name + " : " + e.getMessage(), e);
        }
        // A null file name means no template file exists for the name; the empty object is not
        // cached.
        if (fileName == null) {
            throw new RuntimeException("No WLC template file for " + name);
        }
        OpManagerLogger.WIRELESS_OUT.log("WLCOIDCacheUtils.load : " + tagName + " of " + name + " from " + fileName + " : " + obj, 4);
        cache.put(key, obj);
        return obj;
    }
}
