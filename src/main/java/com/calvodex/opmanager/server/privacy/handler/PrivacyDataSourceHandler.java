package com.calvodex.opmanager.server.privacy.handler;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The places where personal data is kept, by handler id. The alarm and event messages of the
 * network monitor carry device addresses and names.
 */
public class PrivacyDataSourceHandler {

    private static final PrivacyDataSourceHandler INSTANCE = new PrivacyDataSourceHandler();

    /**
     * Insertion order is kept, so lookups and getDataSources follow the order of registration.
     */
    private final Map<Long, DefaultPrivacyHandler> dataSources = new LinkedHashMap<Long, DefaultPrivacyHandler>();

    private PrivacyDataSourceHandler() {
        // These sub module names are the ones NCMPrivacyHandlerUtil allows. Renaming them there or
        // here changes what that edition blocks.
        register(new DefaultPrivacyHandler(1L, "OPM", "alarms", "webclient.pii.module.alarms", "Alert", "ID", "MMESSAGE", "ipAddress", "dnsName"));
        register(new DefaultPrivacyHandler(2L, "OPM", "events", "webclient.pii.module.events", "Event", "ID", "TEXT", "ipAddress", "dnsName"));
    }

    public static PrivacyDataSourceHandler getInstance() {
        return INSTANCE;
    }

    private void register(DefaultPrivacyHandler handler) {
        // A second handler with the same id replaces the first and keeps its place in the order.
        dataSources.put(handler.getHandlerId(), handler);
    }

    /** The data source of that id, or null. */
    public DefaultPrivacyHandler getDataSource(Long handlerId) {
        return handlerId == null ? null : dataSources.get(handlerId);
    }

    /** The data source of that sub module, or null. */
    public DefaultPrivacyHandler getModuleDataSource(String subModule) {
        for (DefaultPrivacyHandler handler : dataSources.values()) {
            // When several sources share a sub module, the first one registered wins.
            if (handler.getSubModule().equals(subModule)) {
                return handler;
            }
        }
        return null;
    }

    /** The data sources of the modules, each module given by name. */
    public List<DefaultPrivacyHandler> getDataSources(List<String> modules) {
        List<DefaultPrivacyHandler> handlers = new ArrayList<DefaultPrivacyHandler>();
        for (DefaultPrivacyHandler handler : dataSources.values()) {
            // Null means every module. An empty list gives no data sources.
            if (modules == null || modules.contains(handler.getModuleName())) {
                handlers.add(handler);
            }
        }
        return handlers;
    }
}
