package com.calvodex.opmanager.server.privacy;

import com.calvodex.opmanager.server.privacy.handler.DefaultPrivacyHandler;
import com.calvodex.opmanager.server.privacy.handler.PrivacyDataSourceHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * What the privacy screens of the configuration manager edition (NCM) may touch: the alarm and
 * event messages, for device addresses and names. Every other sub module is blocked.
 */
public class NCMPrivacyHandlerUtil {

    private static final NCMPrivacyHandlerUtil INSTANCE = new NCMPrivacyHandlerUtil();

    /**
     * The getters hand out copies, so a caller may change what it gets without changing these
     * lists.
     */
    private static final List<String> ALLOWED_MODULES = Arrays.asList("alarms", "events");
    private static final List<String> ALLOWED_PII_TYPES = Arrays.asList("ipAddress", "dnsName");

    public static NCMPrivacyHandlerUtil getInstance() {
        return INSTANCE;
    }

    public List<String> getAllowedModules() {
        return new ArrayList<String>(ALLOWED_MODULES);
    }

    public List<String> getAllowedPIITypes() {
        return new ArrayList<String>(ALLOWED_PII_TYPES);
    }

    /** The sub modules of all data sources that are not allowed, comma separated. */
    public String getBlockedModulesAsCommaString() {
        List<String> blocked = new ArrayList<String>();
        for (DefaultPrivacyHandler handler : PrivacyDataSourceHandler.getInstance().getDataSources(null)) {
            // A sub module kept by several data sources is listed once, in the order the data
            // sources were registered.
            if (!ALLOWED_MODULES.contains(handler.getSubModule()) && !blocked.contains(handler.getSubModule())) {
                blocked.add(handler.getSubModule());
            }
        }
        // When nothing is blocked the result is an empty string.
        return String.join(",", blocked);
    }
}
