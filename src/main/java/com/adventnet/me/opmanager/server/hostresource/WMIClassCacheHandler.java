/*
 * Maps each collect-data name to a WMIClassCache held in memory. getWMIClassCache answers from the
 * map and, on a miss, builds an entry from the name's WMIPolledData row and the WMIClass row its
 * CLASSID points to. addToWMIClassCache builds entries straight from properties, and
 * updateCriteriaInWMIClassCache changes the criteria of the shared entry in place. Names with no
 * row are never stored, so each lookup of such a name queries the database again.
 */
package com.adventnet.me.opmanager.server.hostresource;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The WMI classes of the collect-data names (WMIPolledData with its WMIClass), read from the
 * database on first use and kept.
 */
public class WMIClassCacheHandler
{
	private static WMIClassCacheHandler handler = null;

	/**
	 * A concurrent map; two threads that miss on the same name may both load it, and the later put
	 * wins.
	 */
	private final Map<String, WMIClassCache> cache = new ConcurrentHashMap<String, WMIClassCache>();

	private WMIClassCacheHandler()
	{
	}

	public static synchronized WMIClassCacheHandler getInstance()
	{
		if(handler == null) {
			handler = new WMIClassCacheHandler();
		}
		return handler;
	}

	/** The class read by the collect-data name; null when there is none. */
	public WMIClassCache getWMIClassCache(String collectDataName)
	{
		if(collectDataName == null) {
			return null;
		}
		WMIClassCache wmiCache = cache.get(collectDataName);
		// A null load is not stored, so an unknown name is looked up again on every call.
		if(wmiCache == null) {
			wmiCache = load(collectDataName);
			if(wmiCache != null) {
				cache.put(collectDataName, wmiCache);
			}
		}
		return wmiCache;
	}

	private WMIClassCache load(String collectDataName)
	{
		try {
			DataObject pdDO = DataAccess.get("WMIPolledData", new Criteria(new Column("WMIPolledData", "COLLECTDATANAME"), collectDataName, QueryConstants.EQUAL));
			if(pdDO.isEmpty()) {
				return null;
			}
			Row pdRow = pdDO.getFirstRow("WMIPolledData");
			// A missing class row still gives an entry, with a null namespace and class name.
			Row classRow = getClassRow(pdRow.get("CLASSID"));
			return new WMIClassCache(collectDataName, classRow == null ? null : (String)classRow.get("NAMESPACE"), classRow == null ? null : (String)classRow.get("CLASSNAME"), (String)pdRow.get("EXPRESSION"), (String)pdRow.get("CRITERIA"), (String)pdRow.get("INSTANCE"));
		} catch(Exception e) {
			OpManagerLogger.printErr(1, "WMIClassCacheHandler : cannot read the WMI class of " + collectDataName, e);
			return null;
		}
	}

	private Row getClassRow(Object classID) throws Exception
	{
		if(classID == null) {
			return null;
		}
		// The ID is turned into a Long through its string form; a non-numeric ID throws, which the
		// callers catch and log.
		DataObject classDO = DataAccess.get("WMIClass", new Criteria(new Column("WMIClass", "CLASSID"), Long.valueOf(classID.toString()), QueryConstants.EQUAL));
		return classDO.isEmpty() ? null : classDO.getFirstRow("WMIClass");
	}

	/**
	 * Keeps the class of a collect-data name just stored: COLLECTDATANAME (or the graph's oid),
	 * NAMESPACE and CLASSNAME (or the class of CLASSID or wmiclassid), EXPRESSION, CRITERIA and
	 * INSTANCE.
	 */
	public void addToWMIClassCache(Properties props)
	{
		// COLLECTDATANAME is used when present; oid is used only when it is absent.
		String name = props.getProperty("COLLECTDATANAME", props.getProperty("oid"));
		if(name == null) {
			return;
		}
		String nameSpace = props.getProperty("NAMESPACE");
		String className = props.getProperty("CLASSNAME");
		try {
			// CLASSID is read with get rather than getProperty, so a non-string value is also
			// found; wmiclassid is used only when CLASSID is absent.
			Object classID = props.get("CLASSID") != null ? props.get("CLASSID") : props.getProperty("wmiclassid");
			// The class row is read only when the namespace or the class name is missing, and then
			// both are taken from that row.
			if((nameSpace == null || className == null) && classID != null) {
				Row classRow = getClassRow(classID);
				if(classRow != null) {
					nameSpace = (String)classRow.get("NAMESPACE");
					className = (String)classRow.get("CLASSNAME");
				}
			}
		} catch(Exception e) {
			// A failed class read is only logged; the entry below is still stored with the values
			// given.
			OpManagerLogger.printErr(1, "WMIClassCacheHandler : cannot read the WMI class of " + name, e);
		}
		// Replaces any entry already held for the name.
		cache.put(name, new WMIClassCache(name, nameSpace, className, props.getProperty("EXPRESSION"), props.getProperty("CRITERIA"), props.getProperty("INSTANCE")));
	}

	public void updateCriteriaInWMIClassCache(String collectDataName, String criteria)
	{
		// Goes through getWMIClassCache, so a name not yet held is loaded from the database first;
		// the change is seen by every holder of the entry.
		WMIClassCache wmiCache = getWMIClassCache(collectDataName);
		if(wmiCache != null) {
			wmiCache.setCriteria(criteria);
		}
	}
}
