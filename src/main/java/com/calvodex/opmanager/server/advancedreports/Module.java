/*
 * Plain data holder for one report module: its base query and table, its components and filters,
 * its parent-component sequences and its default-condition settings. toString prints only the base
 * query, display name and id.
 */
package com.calvodex.opmanager.server.advancedreports;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Module {

    public String baseQuery;

    public String displayName;

    public Integer id;

    public  Map<Integer,Component> componentData = new HashMap<>();

    public Map<Integer, Filters> filtersData = new HashMap<Integer, Filters>();

    public String basetable;
    public List baseColumns = new ArrayList<>();

    public String defaultConditionColumn;

    public String defaultConditionValue;


    public Map parentComponentSequence = new HashMap<String, String>();
    public Map parentComponentSequenceKey = new HashMap<String, String>();

    public String defaultConditionSQL;

    public String moNameColumn;

    /**
     * A HashSet, so duplicate names collapse into one and the iteration order is not defined.
     */
    public Set<String> defaultFilterComponents = new HashSet<>();

    @Override
    public String toString(){
        return "baseQuery : "+baseQuery+"\n displayName : "+ displayName +"\n Id : "+id;
    }

}
