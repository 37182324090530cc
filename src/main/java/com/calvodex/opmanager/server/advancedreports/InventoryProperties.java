/*
 * Plain holder for one column's report metadata. Component reads isFunction, functionName,
 * tableName and displayName to build select entries, and reads columnType and isCustomFunction
 * when binding filter values.
 */
package com.calvodex.opmanager.server.advancedreports;

import java.util.HashMap;
import java.util.Map;

public class InventoryProperties {

    public String displayName, columnName, columnID;
    public boolean isFunction = false;
    public String functionName;
    public boolean isCustomFunction = false;
    public String columnType;
    public String tableName;
    public Map filterValues = new HashMap();
    public boolean ignoreFilter = false;
    public String filterPropertiesPopulator;
    public boolean isDefaultFilter = false;

}
