package com.calvodex.opmanager.server.privacy;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.server.privacy.handler.DefaultPrivacyHandler;
import com.calvodex.opmanager.server.privacy.handler.PrivacyDataSourceHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The personal data (PII) types and the modules that keep them, for the privacy screens: the
 * types with their display names, the modules holding a text, and the modules by type.
 */
public class PrivacyHandlerUtil {

    private static final PrivacyHandlerUtil INSTANCE = new PrivacyHandlerUtil();

    /** The PII types, each with the resource key of its display name. */
    static final String[] PII_TYPES = {"ipAddress", "dnsName", "emailId", "phoneNumber", "userName"};

    public static PrivacyHandlerUtil getInstance() {
        return INSTANCE;
    }

    /** PII type to display name. */
    public Map<String, String> getPIIList() {
        Map<String, String> piiList = new LinkedHashMap<String, String>();
        for (String type : PII_TYPES) {
            piiList.put(type, getPiiTypeDisplayName(type));
        }
        return piiList;
    }

    public String getPiiTypeDisplayName(String piiType) {
        // The type "dnsName" is looked up as "webclient.pii.type.dnsName".
        return NmsUtil.GetString("webclient.pii.type." + piiType);
    }

    /** The display name of a sub module; the name itself when no data source has it. */
    public String getModuleDisplayName(String subModule) {
        DefaultPrivacyHandler handler = PrivacyDataSourceHandler.getInstance().getModuleDataSource(subModule);
        return handler != null ? handler.getDisplayName() : subModule;
    }

    /**
     * The sub modules of the given modules that keep the type and hold the text, with the number
     * of rows holding it.
     *
     * @param moduleStr         comma separated modules (OPM, NFA, NCM, ...)
     * @param excludeModuleList comma separated sub modules to leave out, or null
     */
    public List<Map<String, Object>> searchPIIModule(String piiType, String searchText, String moduleStr, String excludeModuleList) {
        List<Map<String, Object>> modules = new ArrayList<Map<String, Object>>();
        // A null type or an empty text gives an empty list. An empty text would otherwise match
        // every row through the pattern "%%".
        if (piiType == null || searchText == null || searchText.isEmpty()) {
            return modules;
        }
        // Names are compared exactly, without trimming, so " events" with a space does not exclude
        // "events".
        List<String> excluded = excludeModuleList == null ? new ArrayList<String>() : Arrays.asList(excludeModuleList.split(","));
        // moduleStr is matched against each source's module name, so "OPM,NFA" covers both
        // products.
        for (DefaultPrivacyHandler handler : PrivacyDataSourceHandler.getInstance().getDataSources(Arrays.asList(moduleStr.split(",")))) {
            if (!handler.getPiiTypes().contains(piiType) || excluded.contains(handler.getSubModule())) {
                continue;
            }
            // A source that fails is logged and skipped, so the other sources are still reported.
            try {
                int count = handler.countMatches(searchText);
                // Sources with no matching row are left out.
                if (count > 0) {
                    Map<String, Object> module = new HashMap<String, Object>();
                    module.put("handlerId", handler.getHandlerId());
                    module.put("moduleName", handler.getSubModule());
                    module.put("displayName", handler.getDisplayName());
                    module.put("product", handler.getModuleName());
                    module.put("count", count);
                    modules.add(module);
                }
            } catch (Exception ex) {
                OpManagerLogger.printErr(1, "PrivacyHandlerUtil :: Error while searching " + handler.getSubModule(), ex);
            }
        }
        return modules;
    }

    /**
     * PII type to the sub modules keeping it (name and display name). A request from the
     * central server to a collector ("CServ"), or one meant for the internal collector, covers
     * only the flow analyser's modules.
     */
    public Map<String, List<Map<String, String>>> getModulesAssociatedToType(String reqFrm, boolean isReqToInterColl) {
        // Null asks for the data sources of every product.
        List<String> products = ("CServ".equalsIgnoreCase(reqFrm) || isReqToInterColl) ? Arrays.asList("NFA") : null;
        Map<String, List<Map<String, String>>> byType = new LinkedHashMap<String, List<Map<String, String>>>();
        // Every type gets a list, empty when no source keeps it, so callers find every type as a
        // key.
        for (String type : PII_TYPES) {
            byType.put(type, new ArrayList<Map<String, String>>());
        }
        for (DefaultPrivacyHandler handler : PrivacyDataSourceHandler.getInstance().getDataSources(products)) {
            for (String type : handler.getPiiTypes()) {
                Map<String, String> module = new HashMap<String, String>();
                module.put("moduleName", handler.getSubModule());
                module.put("displayName", handler.getDisplayName());
                byType.get(type).add(module);
            }
        }
        return byType;
    }
}
