/* Stand-in for the configuration-manager add-on's grid registry: the add-on is not installed, so no grid is defined. */
package com.adventnet.ncm.api;

public class ApiClientGridManager {
    private static final ApiClientGridManager INSTANCE = new ApiClientGridManager();

    public static ApiClientGridManager getInstance() {
        return INSTANCE;
    }

    /** No grid is registered without the add-on; returns null. */
    public ApiClientGrid getApiClientGrid(String gridId) {
        return null;
    }
}
