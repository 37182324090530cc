/* Stand-in for the host framework's EventFilterAPI: the event filters (FilterObject: a name, match
   criteria and actions) set up while the server runs, by name. */
package com.adventnet.nms.eventdb;

import com.adventnet.nms.server.FilterObject;
import com.adventnet.nms.util.CommonModuleAPI;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EventFilterAPI implements CommonModuleAPI
{
    private final Map<String, FilterObject> filters = new LinkedHashMap<String, FilterObject>();

    private static String nameOf(FilterObject fo)
    {
        if (fo.filtername != null) {
            return fo.filtername;
        }
        return fo.criteria == null ? null : fo.criteria.getProperty("name");
    }

    public synchronized void setFilters(FilterObject[] fos)
    {
        for (FilterObject fo : fos == null ? new FilterObject[0] : fos) {
            if (fo != null && nameOf(fo) != null) {
                if (fo.filtername == null) {
                    fo.filtername = nameOf(fo);
                }
                filters.put(fo.filtername, fo);
            }
        }
    }

    /** The filters with these names; null when none of them is set up. */
    public synchronized FilterObject[] getFilters(String[] names)
    {
        List<FilterObject> found = new ArrayList<FilterObject>();
        for (String n : names == null ? new String[0] : names) {
            FilterObject fo = filters.get(n);
            if (fo != null) {
                found.add(fo);
            }
        }
        return found.isEmpty() ? null : found.toArray(new FilterObject[0]);
    }

    public synchronized FilterObject[] getCompleteList()
    {
        return filters.values().toArray(new FilterObject[0]);
    }

    public synchronized boolean deleteFilters(String[] names)
    {
        boolean any = false;
        for (String n : names == null ? new String[0] : names) {
            any |= filters.remove(n) != null;
        }
        return any;
    }

    public synchronized boolean setFilterActions(String name, FilterAction[] actions, boolean replace)
    {
        FilterObject fo = filters.get(name);
        if (fo == null) {
            return false;
        }
        if (replace || fo.actions == null) {
            fo.actions = actions;
        } else {
            List<FilterAction> all = new ArrayList<FilterAction>(java.util.Arrays.asList(fo.actions));
            all.addAll(java.util.Arrays.asList(actions));
            fo.actions = all.toArray(new FilterAction[0]);
        }
        return true;
    }

    public synchronized boolean setFilterActions(String name, UserFilter[] actions, boolean replace)
    {
        return setFilterActions(name, (FilterAction[]) actions, replace);
    }
}
