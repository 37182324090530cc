/* Stand-in for the host framework's EntityObject: how an entity's values are parsed out of the
   output of a host-resource command (lines to skip, the token of the entity, the named values at
   their lines and tokens with their include/exclude options, what to store and what a threshold
   applies to). */
package com.adventnet.nms.appln.hostresource.datacollection.common.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EntityObject
{
    private String entityId;
    private String entityName;
    private String category;
    private int entityToken;
    private int linesToSkip;
    private boolean parseAll;
    private String storeValue;
    private String applyThresholdOver;
    private final List<String> names = new ArrayList<String>();
    private final List<Integer> lines = new ArrayList<Integer>();
    private final List<Integer> tokens = new ArrayList<Integer>();
    /** name -> {include option, exclude option} */
    private final Map<String, String[]> options = new HashMap<String, String[]>();

    public EntityObject(String entityId, String entityName, String category, int entityToken, int linesToSkip, boolean parseAll, String storeValue, String applyThresholdOver)
    {
        this.entityId = entityId;
        this.entityName = entityName;
        this.category = category;
        this.entityToken = entityToken;
        this.linesToSkip = linesToSkip;
        this.parseAll = parseAll;
        this.storeValue = storeValue;
        this.applyThresholdOver = applyThresholdOver;
    }

    /** Adds a value to parse: its name, line, token and include/exclude options. */
    public void addParse(String name, int line, int token, String includeOption, String excludeOption)
    {
        names.add(name);
        lines.add(Integer.valueOf(line));
        tokens.add(Integer.valueOf(token));
        options.put(name, new String[] {includeOption, excludeOption});
    }

    public String getEntityId() { return entityId; }
    public String getEntityName() { return entityName; }
    public String getCategory() { return category; }
    public int getEntityToken() { return entityToken; }
    public int getLinesToSkip() { return linesToSkip; }
    public boolean getParseAll() { return parseAll; }
    public String getStoreValue() { return storeValue; }
    public String getApplyThresholdOver() { return applyThresholdOver; }
    public int getParseListCount() { return names.size(); }
    public String getName(int i) { return names.get(i); }
    public int getLine(int i) { return lines.get(i).intValue(); }

    /** The token of the i-th value to parse. */
    public int getToken(int i)
    {
        return i >= 0 && i < tokens.size() ? tokens.get(i).intValue() : i;
    }

    public boolean doesOptionExist(String name)
    {
        return options.containsKey(name);
    }

    /** The include (0) or exclude (1) option of the named value, or null. */
    public String getParseOption(String name, int which)
    {
        String[] o = options.get(name);
        return o == null || which < 0 || which > 1 ? null : o[which];
    }
}
