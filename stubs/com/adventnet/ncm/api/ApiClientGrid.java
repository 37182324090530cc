/* Stand-in for the configuration-manager add-on's grid description: the fields a grid definition holds. */
package com.adventnet.ncm.api;

import java.util.List;

public class ApiClientGrid {
    private String gridId;
    private String apiURL;
    private boolean remote;
    private String dataURL;
    private String timefilterParam;
    private List colNamesLists;
    private List colModelList;

    public String getGridId() {
        return gridId;
    }

    public String getApiURL() {
        return apiURL;
    }

    public boolean isRemote() {
        return remote;
    }

    public String getDataURL() {
        return dataURL;
    }

    public String getTimefilterParam() {
        return timefilterParam;
    }

    public List getColNamesLists() {
        return colNamesLists;
    }

    public List getColModelList() {
        return colModelList;
    }
}
