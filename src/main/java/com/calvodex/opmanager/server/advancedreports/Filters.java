package com.calvodex.opmanager.server.advancedreports;

/**
 * A filter that a module of the advanced reports offers: the column of a component that can be
 * filtered on, its display name and type, and whether it is one of the default filters.
 */
public class Filters {

    /**
     * Plain public fields with no checks; any of them may stay null.
     */
    public Integer componentId;
    public String componentGroupId;
    public String columnName;
    public String columnDisplayName;
    public String columnType;
    public String columnId;
    public boolean isDefaultFilter;
}
