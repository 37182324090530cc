/*
 * Loads the device categories on first use: CategoryDefinition is left-joined with ParentCategory
 * and the rows go into a map keyed by lower-case name. Every lookup (names, ids, display and map
 * names, parents, poll interval and policy, pollers, discovery filters) is answered from that map.
 * While a category is loaded it gets its pollers, either from CATEGORY_POLLERS with instances
 * shared through pollerInstances, or the single default poller. Discovery filters are created on
 * first request and kept on the category. addCategory writes a custom category to the database and
 * to the map. addPollingObject registers a status poll from the category's policy and interval.
 * releaseResources drops the map and the singleton, so the next getInstance reads the database
 * again.
 */
package com.adventnet.me.opmanager.server.category;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.server.DefaultCategoryPoller;
import com.adventnet.me.opmanager.server.poll.CategoryPoller;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PollingObject;
import com.adventnet.nms.topodb.FoundFilter;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/**
 * The device categories (CategoryDefinition, with their parent in ParentCategory), read once and
 * kept: names, display names, map names, ids, parents, poll settings, the category pollers and
 * the discovery filters of the categories that have one.
 */
public class CategoryHandler
{
    /** Categories a device is not moved into or out of by hand or by a device template. */
    public static final List<String> SKIP_CATEGORY_UPDATE = Collections.unmodifiableList(Arrays.asList(new String[]{"WirelessAccessPoint"}));

    /** The discovery filters of the categories that have one, by category. */
    private static final String[][] DISCOVERY_FILTERS = {
        {"DomainController", "com.adventnet.me.opmanager.server.wmi.DCDiscoveryFilter"},
        {"UPS", "com.adventnet.me.opamnager.server.lan.UPSDiscoveryFilter"}};

    /** The pollers of the categories that have their own, by category; the others have the default one. */
    private static final String[][] CATEGORY_POLLERS = {
        {"Server", "com.adventnet.me.opmanager.server.service.ServicePoller", "com.adventnet.me.opmanager.server.process.ProcessPoller"},
        {"Desktop", "com.adventnet.me.opmanager.server.service.ServicePoller", "com.adventnet.me.opmanager.server.process.ProcessPoller"},
        {"DomainController", "com.adventnet.me.opmanager.server.service.DCServicePoller", "com.adventnet.me.opmanager.server.process.ProcessPoller"},
        {"Router", "com.adventnet.me.opmanager.server.wan.RouterPoller"},
        {"Switch", "com.adventnet.me.opmanager.server.lan.SwitchPoller", "com.adventnet.me.opmanager.switchstack.SwitchStackPoller"},
        {"Printer", "com.adventnet.me.opmanager.server.lan.PrinterPoller"},
        {"UPS", "com.adventnet.me.opmanager.server.lan.UPSPoller"}};

    /**
     * Created lazily by the synchronized getInstance and cleared by releaseResources.
     */
    private static CategoryHandler handler = null;

    /**
     * Null until the first successful read. After a failed read it stays null, so the next call
     * queries the database again.
     */
    private Map<String, CategoryObject> categories = null;
    /**
     * The default poller list, built once by getDefaultPollers and shared by every category
     * without pollers of its own.
     */
    private List<CategoryPoller> pollers = null;
    /**
     * Maps a poller class name to its instance, so categories that list the same class share one
     * object. For example, Server, Desktop and DomainController all share ProcessPoller.
     */
    private final Map<String, CategoryPoller> pollerInstances = new LinkedHashMap<String, CategoryPoller>();

    private CategoryHandler()
    {
    }

    public static synchronized CategoryHandler getInstance()
    {
        if (handler == null)
        {
            handler = new CategoryHandler();
        }
        return handler;
    }

    public void releaseResources()
    {
        // Uses the class monitor that getInstance also holds, so the singleton cannot be replaced
        // in the middle of these writes. Afterwards getInstance builds a new handler, which loads
        // everything afresh.
        synchronized (CategoryHandler.class)
        {
            categories = null;
            pollers = null;
            handler = null;
        }
    }

    /**
     * The categories by lower case name, read from the database on first use.
     */
    private synchronized Map<String, CategoryObject> getCategories()
    {
        if (categories != null)
        {
            return categories;
        }
        Map<String, CategoryObject> toRet = new LinkedHashMap<String, CategoryObject>();
        try
        {
            SelectQuery sq = new SelectQueryImpl(new Table("CategoryDefinition"));
            sq.addSelectColumn(new Column("CategoryDefinition", "*"));
            sq.addSelectColumn(new Column("ParentCategory", "*"));
            // The left join keeps categories that have no ParentCategory row; their parent stays
            // null.
            sq.addJoin(new Join("CategoryDefinition", "ParentCategory", new String[]{"CATEGORYID"}, new String[]{"CATEGORYID"}, Join.LEFT_JOIN));
            DataObject dObj = DataAccess.get(sq);
            for (Iterator it = dObj.getRows("CategoryDefinition"); it.hasNext();)
            {
                Row row = (Row) it.next();
                CategoryObject cat = new CategoryObject((String) row.get("CATEGORYNAME"));
                // toLong accepts either a Number or a numeric string from the row.
                cat.setCategoryID(toLong(row.get("CATEGORYID")));
                cat.setMapDisplay((String) row.get("MAPDISPLAY"));
                cat.setMapName((String) row.get("MAPNAME"));
                cat.setPolicyName((String) row.get("POLICYNAME"));
                cat.setImage((String) row.get("IMAGE"));
                // ISCUSTOM counts as true either as a Boolean or as the text "true" in any case;
                // every other value, including null, is false.
                cat.setIsCustom(Boolean.TRUE.equals(row.get("ISCUSTOM")) || "true".equalsIgnoreCase(String.valueOf(row.get("ISCUSTOM"))));
                // Polling is on unless the value reads "false"; a null becomes "null" through
                // String.valueOf and so counts as enabled.
                cat.setIsPollEnabled(!"false".equalsIgnoreCase(String.valueOf(row.get("ISPOLLENABLED"))));
                // A missing or non-numeric interval leaves the CategoryObject default in place.
                if (row.get("POLLINTERVAL") instanceof Number)
                {
                    cat.setPollInterval(((Number) row.get("POLLINTERVAL")).intValue());
                }
                // getRow returns the ParentCategory row joined to this category, or null when the
                // join found none.
                Row parentRow = dObj.getRow("ParentCategory", row);
                if (parentRow != null && parentRow.get("PARENTNAME") != null)
                {
                    cat.setParentCategory((String) parentRow.get("PARENTNAME"));
                }
                // Pollers are resolved during the load, so poller instances are created and
                // initialized at this point.
                cat.setPollers(getPollersOf(cat.getName()));
                // Keys are lower case, which makes getCategory lookups case-insensitive; a later
                // row whose name differs only in case replaces the earlier one.
                toRet.put(cat.getName().toLowerCase(), cat);
            }
            // The map is kept only when every row was read. On an exception, categories stays null
            // and the partial toRet is still returned to this caller.
            categories = toRet;
        }
        catch (Exception e)
        {
            OpManagerLogger.printErr(1, "CategoryHandler: could not read the categories", e);
        }
        return toRet;
    }

    private static Long toLong(Object value)
    {
        // Examples: Integer 5 gives 5L, "12" gives 12L, null gives null; a non-numeric string
        // throws NumberFormatException.
        return value instanceof Number ? Long.valueOf(((Number) value).longValue()) : (value == null ? null : Long.valueOf(value.toString()));
    }

    /**
     * The default category poller, for the categories without pollers of their own.
     */
    private synchronized List<CategoryPoller> getDefaultPollers()
    {
        if (pollers == null)
        {
            List<CategoryPoller> list = new ArrayList<CategoryPoller>();
            CategoryPoller poller = new DefaultCategoryPoller();
            // The default poller is initialized with a null category because it is not tied to any
            // one category.
            poller.initialize(null);
            list.add(poller);
            // Made unmodifiable because the same list is handed to every category that uses it.
            pollers = Collections.unmodifiableList(list);
        }
        return pollers;
    }

    /**
     * The pollers of the category (CATEGORY_POLLERS), one instance of each class for all the
     * categories; the default pollers for a category without its own.
     */
    private synchronized List<CategoryPoller> getPollersOf(String name)
    {
        // Names match ignoring case; for example "switch" gets SwitchPoller and SwitchStackPoller.
        for (String[] entry : CATEGORY_POLLERS)
        {
            if (entry[0].equalsIgnoreCase(name))
            {
                List<CategoryPoller> list = new ArrayList<CategoryPoller>();
                for (int i = 1; i < entry.length; i++)
                {
                    CategoryPoller poller = pollerInstances.get(entry[i]);
                    try
                    {
                        // A class is instantiated and initialized with the name of the first
                        // loaded category that lists it. Later categories reuse that instance
                        // without calling initialize again.
                        if (poller == null)
                        {
                            poller = (CategoryPoller) Class.forName(entry[i]).getDeclaredConstructor().newInstance();
                            poller.initialize(name);
                            pollerInstances.put(entry[i], poller);
                        }
                        list.add(poller);
                    }
                    catch (Exception e)
                    {
                        // A class that fails to load or construct is logged and left out. The
                        // category keeps the pollers that did load, possibly none.
                        OpManagerLogger.printErr(1, "CategoryHandler: could not create the poller " + entry[i] + " of " + name, e);
                    }
                }
                return Collections.unmodifiableList(list);
            }
        }
        // Categories that are not listed share the default poller list.
        return getDefaultPollers();
    }

    private CategoryObject getCategory(String name)
    {
        // A null name answers null without loading; any other name triggers the load on first use.
        return name == null ? null : getCategories().get(name.toLowerCase());
    }

    public boolean isCategoryPresent(String name)
    {
        return getCategory(name) != null;
    }

    public List getAllCategories()
    {
        List toRet = new ArrayList();
        for (CategoryObject cat : getCategories().values())
        {
            toRet.add(cat.getName());
        }
        return toRet;
    }

    public Vector getCategoryVector()
    {
        return new Vector(getAllCategories());
    }

    public List<CategoryObject> getAllCategoriesInfo()
    {
        return new ArrayList<CategoryObject>(getCategories().values());
    }

    /**
     * The parent category; a category without one is its own parent. "" for no category.
     */
    public String getParentCategory(String name)
    {
        if (name == null)
        {
            return "";
        }
        CategoryObject cat = getCategory(name);
        // For an unknown category, or one without a parent, the answer is the name exactly as
        // passed, with its case unchanged.
        if (cat == null || cat.getParentCategory() == null)
        {
            return name;
        }
        return cat.getParentCategory();
    }

    /**
     * The id of the category, null for an unknown one.
     */
    public Long getCategoryID(String name)
    {
        CategoryObject cat = getCategory(name);
        return cat == null ? null : cat.getCategoryID();
    }

    public String getCategoryName(Long categoryID)
    {
        for (CategoryObject cat : getCategories().values())
        {
            // A linear scan comparing with Long.equals, so a null id never matches.
            if (cat.getCategoryID() != null && cat.getCategoryID().equals(categoryID))
            {
                return cat.getName();
            }
        }
        return null;
    }

    /**
     * The display name of the category; the name itself when none is stored.
     */
    public String getMapDisplay(String name)
    {
        CategoryObject cat = getCategory(name);
        return (cat == null || cat.getMapDisplay() == null) ? name : cat.getMapDisplay();
    }

    /**
     * The category whose map is the given one ("Server.netmap"), null for a map of no category.
     */
    public String getCategoryForMap(String mapName)
    {
        for (CategoryObject cat : getCategories().values())
        {
            // Map names are compared exactly and case-sensitively, unlike category names.
            if (mapName != null && mapName.equals(cat.getMapName()))
            {
                return cat.getName();
            }
        }
        return null;
    }

    /**
     * The categories, name to localised display name.
     */
    public LinkedHashMap getLocalizedCatMap()
    {
        LinkedHashMap toRet = new LinkedHashMap();
        for (CategoryObject cat : getCategories().values())
        {
            // The stored display name, or the category name when none is stored, is used as a key
            // for NmsUtil.GetString.
            toRet.put(cat.getName(), NmsUtil.GetString(cat.getMapDisplay() == null ? cat.getName() : cat.getMapDisplay()));
        }
        return toRet;
    }

    /**
     * The categories of the comma separated list that exist, comma separated.
     */
    public String getAvailCategories(String categoryList)
    {
        StringBuilder sb = new StringBuilder();
        if (categoryList != null)
        {
            // Each item is trimmed and looked up ignoring case, and the stored spelling is written
            // out. For example, with stored "Server" and "Switch", the input "server, Foo ,SWITCH"
            // gives "Server,Switch".
            for (String name : categoryList.split(","))
            {
                CategoryObject cat = getCategory(name.trim());
                if (cat != null)
                {
                    sb.append(sb.length() == 0 ? "" : ",").append(cat.getName());
                }
            }
        }
        return sb.toString();
    }

    /**
     * Each category (the storage ones left out when asked) with its id, display name, parent and
     * image, for the category lists of the pages.
     */
    public AbstractList getCategoryDetails(boolean isFluidic, boolean excludeStorage)
    {
        ArrayList toRet = new ArrayList();
        for (CategoryObject cat : getCategories().values())
        {
            // The parent name is compared exactly with these four names; a category with a null
            // parent is always kept.
            if (excludeStorage && Arrays.asList(new String[]{"RAID", "FCSwitch", "TapeLibrary", "Storage"}).contains(cat.getParentCategory()))
            {
                continue;
            }
            toRet.add(getDetails(cat));
        }
        return toRet;
    }

    /**
     * The categories users added.
     */
    public AbstractList getCustomCategory(boolean isFluidic)
    {
        ArrayList toRet = new ArrayList();
        for (CategoryObject cat : getCategories().values())
        {
            if (cat.getIsCustom())
            {
                toRet.add(getDetails(cat));
            }
        }
        return toRet;
    }

    private Properties getDetails(CategoryObject cat)
    {
        Properties p = new Properties();
        p.setProperty("name", cat.getName());
        p.setProperty("displayName", NmsUtil.GetString(cat.getMapDisplay() == null ? cat.getName() : cat.getMapDisplay()));
        // A category without an id shows the text "null" here.
        p.setProperty("id", String.valueOf(cat.getCategoryID()));
        // The parent falls back to the category itself, just as in getParentCategory.
        p.setProperty("parentCategory", cat.getParentCategory() == null ? cat.getName() : cat.getParentCategory());
        p.setProperty("isCustom", String.valueOf(cat.getIsCustom()));
        if (cat.getImage() != null)
        {
            p.setProperty("image", cat.getImage());
        }
        return p;
    }

    /**
     * Seconds between status polls of the category's devices.
     */
    public int getPollInterval(String name)
    {
        // The interval comes from the parent category first, then from the category itself, then
        // from the CategoryObject default. For example, a category whose parent is Server polls at
        // Server's interval. For an unknown name, getParentCategory returns the name itself, so
        // both lookups miss and the default is used.
        CategoryObject cat = getCategory(getParentCategory(name));
        if (cat == null)
        {
            cat = getCategory(name);
        }
        return cat == null ? new CategoryObject().getPollInterval() : cat.getPollInterval();
    }

    /**
     * The polling policy of the category's status poll: its stored policy, else the category
     * name.
     */
    public String getPolicyName(String name)
    {
        CategoryObject cat = getCategory(name);
        // A blank or whitespace-only stored policy falls back to the category name.
        if (cat != null && cat.getPolicyName() != null && !cat.getPolicyName().trim().equals(""))
        {
            return cat.getPolicyName();
        }
        return name;
    }

    /**
     * The pollers of the category's devices; none for an unknown category.
     */
    public List getPollers(String name)
    {
        CategoryObject cat = getCategory(name);
        if (cat == null || cat.getPollers() == null)
        {
            // Returns the shared immutable empty list.
            return Collections.EMPTY_LIST;
        }
        return cat.getPollers();
    }

    /**
     * The discovery filter of the category, null when it has none.
     */
    public FoundFilter getDiscFilter(String name)
    {
        CategoryObject cat = getCategory(name);
        if (cat != null && cat.getDiscFilter() != null)
        {
            // A filter already stored on the category is reused; otherwise one is created from
            // DISCOVERY_FILTERS.
            return cat.getDiscFilter();
        }
        for (String[] filter : DISCOVERY_FILTERS)
        {
            if (filter[0].equalsIgnoreCase(name))
            {
                try
                {
                    // For a known category the new filter is stored, so it is made once. For a
                    // name that is not loaded (cat null), each call creates a new instance.
                    FoundFilter discFilter = (FoundFilter) Class.forName(filter[1]).getDeclaredConstructor().newInstance();
                    if (cat != null)
                    {
                        cat.setDiscFilter(discFilter);
                    }
                    return discFilter;
                }
                catch (Exception e)
                {
                    // A failure is logged, and the loop then ends in null.
                    OpManagerLogger.printErr(1, "CategoryHandler: could not create the discovery filter of " + name, e);
                }
            }
        }
        return null;
    }

    /**
     * Stores a category under its id (from the central server) with its parent, and keeps it.
     */
    public void addCategory(String name, String parentCategory, Long categoryID)
    {
        try
        {
            // Both rows go into one DataObject so that a single DataAccess.add stores them
            // together.
            DataObject dObj = DataAccess.constructDataObject();
            Row row = new Row("CategoryDefinition");
            // When no id is given, CATEGORYID is left unset for the persistence layer to fill.
            if (categoryID != null)
            {
                row.set("CATEGORYID", categoryID);
            }
            row.set("CATEGORYNAME", name);
            row.set("MAPDISPLAY", name);
            row.set("MAPNAME", name + ".netmap");
            row.set("ISCUSTOM", Boolean.TRUE);
            dObj.addRow(row);
            Row parentRow = new Row("ParentCategory");
            parentRow.set("CATEGORYID", row.get("CATEGORYID"));
            // A category without a parent is stored as its own parent.
            parentRow.set("PARENTNAME", parentCategory == null ? name : parentCategory);
            dObj.addRow(parentRow);
            dObj = DataAccess.add(dObj);
            CategoryObject cat = new CategoryObject(name);
            // The id is read back from the DataObject that add returns, so an id filled in by the
            // database reaches the cached object.
            cat.setCategoryID(toLong(dObj.getFirstValue("CategoryDefinition", "CATEGORYID")));
            cat.setMapDisplay(name);
            cat.setMapName(name + ".netmap");
            cat.setIsCustom(true);
            cat.setIsPollEnabled(true);
            cat.setParentCategory(parentCategory == null ? name : parentCategory);
            // A category added here always gets the default pollers, even when its name appears in
            // CATEGORY_POLLERS.
            cat.setPollers(getDefaultPollers());
            // Stored under the lower-case name so that getCategory finds it at once.
            getCategories().put(name.toLowerCase(), cat);
        }
        catch (Exception e)
        {
            OpManagerLogger.printErr(1, "CategoryHandler: could not add the category " + name, e);
        }
    }

    /**
     * Adds the status polling object of the category's policy, polling at the category's
     * interval, when the poll engine has none.
     */
    public void addPollingObject(String name)
    {
        // The policy is the category's stored policy, or else its name; the poll engine looks the
        // object up by this name.
        String policyName = getPolicyName(name);
        try
        {
            PollAPI pollAPI = (PollAPI) NmsUtil.getAPI("PollAPI");
            // If a polling object of that name already exists nothing is added, so a changed
            // interval does not reach it through this method.
            if (pollAPI.getPollingObject(policyName) != null)
            {
                return;
            }
            Properties props = new Properties();
            props.setProperty("name", policyName);
            Properties common = new Properties();
            // The period is the category's poll interval as text; for example an interval of 300
            // gives "300".
            common.setProperty("pollingPeriod", String.valueOf(getPollInterval(name)));
            props.put("CommonCriteria", common);
            Properties match = new Properties();
            // The match criteria select devices whose category property equals this name.
            match.setProperty("category", name);
            props.put("MatchCriteria", match);
            PollingObject pObject = new PollingObject();
            pObject.setProperties(props);
            pollAPI.addPollingObject(pObject);
        }
        catch (Exception e)
        {
            OpManagerLogger.printErr(1, "CategoryHandler: could not add the polling object " + policyName, e);
        }
    }
}
