/*
 * Holds one shared map from module id to Module, reached through a lazily created single instance:
 * setModulesData fills the map and the two getters read it, and both getters return null rather
 * than an empty result.
 */
package com.calvodex.opmanager.server.advancedreports;

import java.util.HashMap;
import java.util.Map;

public class AdvancedReportsDataStore {
    private Map<Integer, Module> modulesData = new HashMap<>();

    private static AdvancedReportsDataStore dataStore;
    private AdvancedReportsDataStore(){
    }

    public static AdvancedReportsDataStore getInstance() {
        if(dataStore == null) {
            dataStore = new AdvancedReportsDataStore();
        }
        return dataStore;
    }

    public void setModulesData(Integer id,Module moduleData) {
            // An id of -1 or a null module is dropped without notice, and a repeated id replaces
            // the module stored before. A null id throws NullPointerException when it is unboxed
            // for the comparison.
            if (id != -1 && moduleData != null) {
                modulesData.put(id, moduleData);
            }
    }

    public Map<Integer,Module> getModulesData() {
        // An empty map yields null, so callers must test for null rather than for emptiness.
        if(modulesData != null && !modulesData.isEmpty()) {
            return modulesData;
        }
        return null;
    }

    public Module getModuleData(Integer id) {
        if(modulesData != null && !modulesData.isEmpty() && modulesData.containsKey(id)) {
            return modulesData.get(id);
        }
        return null;
    }

}
