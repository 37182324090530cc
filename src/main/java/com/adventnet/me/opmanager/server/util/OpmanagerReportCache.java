/*
 * Caches rendered widget responses in the shared "widgets" cache region and keeps in-memory
 * indexes so that changes elsewhere can drop exactly the stale entries. Each cache entry is keyed
 * by widget association ID and holds a map from a login ID string, or "default" when no user is
 * given, to that user's report data. addIdToCache fills both the cache entry and the indexes by
 * table name, business view name and logical group ID; deleteCacheForTable, handleBVModification,
 * handleGroupModification, deleteWidgetDataForUser, deleteWidgetDataForDashboard and
 * clearWidgetCache consume those indexes or query the database to find which entries to evict.
 * Writes and evictions run on the single instance from getInstance, and those methods are
 * synchronized.
 */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.server.cache.ITOMCacheUtil;
import com.adventnet.me.opmanager.server.widgets.WidgetParams;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class OpmanagerReportCache {

    /**
     * Maps a table name, or a combined "XSUM:XRATE" name, to the widget IDs whose cached data came
     * from it; entries are added in addIdToCache and removed by deleteCacheForTable and
     * clearWidgetCache, but not by deleteWidgeIdFromCache.
     */
    public HashMap<String, ArrayList<Long>> tableNameVsID = new HashMap<>();
    private static OpmanagerReportCache instance = null;
    /**
     * Set only in the constructor in this code; while false, most methods here return without
     * touching the cache or the indexes.
     */
    public boolean isCacheInitialized = false;
    private ITOMCacheUtil cacheUtil;
    private static final String WIDGET_CACHE = "widgets";
    private static final String DEFAULT_USER = "default";
    public HashMap<String, ArrayList<Long>> bvNameVsWidgetID = new HashMap<>();
    public HashMap<Long, ArrayList<Long>> groupIDVsWidgetID = new HashMap<>();

    /**
     * Caching is enabled only when the server role is not 1 and the edition is neither RMM nor
     * MSP; otherwise the flag stays false.
     */
    private OpmanagerReportCache() {
        cacheUtil = ITOMCacheUtil.getInstance();
        if(NmsUtil.getServerRole() != 1 && !NmsUtil.isRMMEdition && !NmsUtil.isMSPEdition) {
            isCacheInitialized = true;
        }
    }

    public Object getObject(Long widgetAssociationID) {
    	return getObject(widgetAssociationID, null);
    }
    
    /**
     * A non-empty user name is resolved to a login ID and used as the key inside the widget's
     * per-user map; null or empty falls back to "default". Returns null both on a cache miss and
     * when the widget is cached but has no entry for that user.
     */
    public Object getObject(Long widgetAssociationID, String userName) {
        if (this.isCacheInitialized) {
        	Map obj = (Map)cacheUtil.get(WIDGET_CACHE, widgetAssociationID);
            if (obj != null){
                String loginIdStr = DEFAULT_USER;
                if(userName != null && !userName.equals("")) {
	                Long loginId = MickeyLiteUtil.getLoginId(userName);
	                loginIdStr = loginId.toString();
	            }
            	Object responseObj = obj.get(loginIdStr);
                OpManagerLogger.printLog(1, "[OpmanagerReportCache] : Widget Response got from the cache for id ==>" + widgetAssociationID);
                return responseObj;
            } else {
                OpManagerLogger.printLog(1, "[OpmanagerReportCache] : No Widget Response Present in  the cache for id ==>" + widgetAssociationID);
                return null;
            }
        }
        return null;
    }
    
    /*
    * Returns the Object Map for the given widget-association-id
    */
    public Object getWidgetObject(Long widgetAssociationID) {
        if (this.isCacheInitialized) {
            Object obj = cacheUtil.get(WIDGET_CACHE, widgetAssociationID);
            if (obj != null){
                OpManagerLogger.printLog(1, "[OpmanagerReportCache] : Widget response got from the cache for id ==>" + widgetAssociationID);
                return obj;
            } else {
                OpManagerLogger.printLog(1, "[OpmanagerReportCache] : No Widget response Present in  the cache for id ==>" + widgetAssociationID);
                return null;
            }
        }
        return null;
    }

    public void addIdToCache(Long widgetAssociationID, Object reportData, ArrayList<String> tableNames) {
    	addIdToCache(widgetAssociationID, reportData, tableNames, null);
    }
    
    /**
     * Synchronized so that two callers cannot both read the per-user map and each write back a
     * copy that lacks the other's entry. For example, with params holding user "admin" and bview
     * "BV1", the data is stored under admin's login ID and the widget ID is appended to BV1's list
     * unless already present.
     */
    public synchronized void addIdToCache(Long widgetAssociationID, Object reportData, ArrayList<String> tableNames, WidgetParams params) {
        if (this.isCacheInitialized) {
            String userName = params != null ? params.userName : null;
            String loginIdStr = DEFAULT_USER;
            String filterByBVName = params != null ? params.bview : null;
            Long logicalGroupID = params != null ? params.logicalGroupId : null;
            try {
                if(userName != null && !userName.equals("")) {
                	Long loginId = MickeyLiteUtil.getLoginId(userName);
                	loginIdStr = loginId.toString();
                }
                // Reuses the existing per-user map so that other users' entries for the same
                // widget survive; a missing or empty map is replaced by a fresh one.
                Map widgetObj = (Map)getWidgetObject(widgetAssociationID);
                if(widgetObj == null || widgetObj.isEmpty()){
                	widgetObj = new HashMap<>();
                }
                widgetObj.put(loginIdStr, reportData);
                cacheUtil.put(WIDGET_CACHE, widgetAssociationID, widgetObj);
                if(filterByBVName != null) {
                	ArrayList<Long> widgetList = bvNameVsWidgetID.get(filterByBVName);
                	if(widgetList != null && !widgetList.contains(widgetAssociationID)) {
                		widgetList.add(widgetAssociationID);
                		bvNameVsWidgetID.put(filterByBVName, widgetList);
                	} else if(widgetList == null) {
                		widgetList = new ArrayList<>();
                		widgetList.add(widgetAssociationID);
                		bvNameVsWidgetID.put(filterByBVName, widgetList);
                	}
                }
                // A group ID of 0 is treated like no group, so nothing is indexed for it.
                if(logicalGroupID != null && logicalGroupID != 0L) {
                	ArrayList<Long> wList = groupIDVsWidgetID.get(logicalGroupID);
                	if(wList != null && !wList.contains(widgetAssociationID)) {
                		wList.add(widgetAssociationID);
                		groupIDVsWidgetID.put(logicalGroupID, wList);
                	} else if(wList == null) {
                		wList = new ArrayList<>();
                		wList.add(widgetAssociationID);
                		groupIDVsWidgetID.put(logicalGroupID, wList);
                	}
                }                
                OpManagerLogger.printLog(1, "[OpmanagerReportCache] : Successfully inserted WidgetResponse in the cache for id ==> " + widgetAssociationID);
            } catch (Exception e) {
                OpManagerLogger.printErr(1, "[OpmanagerReportCache] Exception while adding widget to cache :" + widgetAssociationID, e);
            }
	        // This loop sits outside the try, so table indexing still happens if storing the
	        // response threw; duplicate IDs are skipped.
	        for (String table : tableNames) {
	            ArrayList<Long> widgetIdList = tableNameVsID.get(table);
	            if (widgetIdList != null && !widgetIdList.contains(widgetAssociationID)) {
	                widgetIdList.add(widgetAssociationID);
	                OpManagerLogger.printLog(1, "[OpmanagerReportCache] : Updated the WidgetID for the tableName==>" + table + " in the List " + widgetIdList);
	            } else if(widgetIdList == null) {
	                widgetIdList = new ArrayList<Long>();
	                widgetIdList.add(widgetAssociationID);
	                tableNameVsID.put(table, widgetIdList);
	                OpManagerLogger.printLog(1, "[OpmanagerReportCache] : Added the WidgetID for the tableName==>" + table + " in the List " + widgetIdList);
	            }
	        }
        }
    }

    /**
     * Synchronized lazy creation ensures a single instance even when the first calls race.
     */
    public static synchronized OpmanagerReportCache getInstance() {
        if (instance == null) {
            instance = new OpmanagerReportCache();
        }
        return instance;
    }

    /**
     * Does not check isCacheInitialized; it evicts every widget indexed under the table name and
     * also those indexed under the combined SUM/RATE name built from it. The index entries are
     * removed, so a later call for the same table finds nothing.
     */
    public synchronized void deleteCacheForTable(String tableName) throws Exception {
        if (tableName != null && !tableName.equals("")) {
            ArrayList<Long> widgetList = tableNameVsID.remove(tableName);
            if (widgetList != null) {
                for (Long widgetId : widgetList) {
                    OpManagerLogger.printLog(1, "[OpmanagerReportCache] : Successfully deleted WidgetResponse from the cache for id ==>" + widgetId+" associated with the table :"+tableName);
                    cacheUtil.remove(WIDGET_CACHE, widgetId);
                }
            }
            // The combined name drops the last three characters and appends "RATE": for "CPUSUM"
            // it becomes "CPUSUM:CPURATE".
            if (tableName.contains("SUM")) {
                String bothName = tableName + ":" + tableName.substring(0, tableName.length() - 3) + "RATE";
                ArrayList<Long> bothwidgetList = tableNameVsID.remove(bothName);
                if(bothwidgetList == null) {
                    // An early return here is harmless because the plain-name eviction has already
                    // run.
                    return;
                }
                for (Long widgetId : bothwidgetList) {
                    OpManagerLogger.printLog(4, "[OpmanagerReportCache] : Successfully deleted WidgetResponse from the cache for id ==>" + widgetId+" associated with the table :"+bothName);
                    cacheUtil.remove(WIDGET_CACHE, widgetId);
                }
            } else if (tableName.contains("RATE")) {
                // Drops the last four characters and rebuilds the same combined form: "CPURATE"
                // gives "CPUSUM:CPURATE", so both table names reach the same index key.
                String bothName = tableName.substring(0, tableName.length() - 4) + "SUM" + ":" + tableName;
                ArrayList<Long> bothwidgetList = tableNameVsID.remove(bothName);
                if(bothwidgetList == null) {
                    return;
                }
                for (Long widgetId : bothwidgetList) {
                    OpManagerLogger.printLog(4, "[OpmanagerReportCache] : Successfully deleted WidgetResponse from the cache for id ==>" + widgetId+" associated with the table :"+bothName);
                    cacheUtil.remove(WIDGET_CACHE, widgetId);
                }
            }
        }
    }
    
    /**
     * Removes the whole cache entry, all users included, and cleans the BV and group indexes only
     * when the cache reports a successful removal; tableNameVsID is left unchanged.
     */
    public synchronized void deleteWidgeIdFromCache(Long widgetId) throws Exception{
    	if (this.isCacheInitialized) {
    		try {
	            boolean result = cacheUtil.remove(WIDGET_CACHE, widgetId);
	            if (result){
	                OpManagerLogger.printLog(1, "[OpmanagerReportCache] : Successfully deleted WidgetResponse for id ==>" + widgetId);
	                for(ArrayList<Long> widgetList : bvNameVsWidgetID.values()){
	                	if(widgetList.contains(widgetId)){
	                		// widgetId is a Long, so this calls List.remove(Object) and removes by
	                		// value, not by index.
	                		widgetList.remove(widgetId);
	                	}
	                }
	                for(ArrayList<Long> wList : groupIDVsWidgetID.values()){
	                	if(wList.contains(widgetId)){
	                		wList.remove(widgetId);
	                	}
	                }
	            } else {
	                OpManagerLogger.printLog(1, "[OpmanagerReportCache] : WidgetResponse is not deleted for id ==>" + widgetId);
	            }
    		} catch(Exception e) {
    			OpManagerLogger.printErr(1, "[OpmanagerReportCache] Exception while deleting widgetID : " + widgetId, e);
    		}
        }
    
    }
    
    /**
     * The BV's list is taken out of the map before iterating, so deleteWidgeIdFromCache, which
     * edits the lists still in the maps, never modifies the list being looped over; the nested
     * synchronized call reuses the lock already held.
     */
    public synchronized void deleteBVFilterByWidgets(String bvName){
    	try{
	    	ArrayList<Long> widgetList = bvNameVsWidgetID.remove(bvName);
	        if (widgetList != null) {
	            for (Long widgetId : widgetList) {
	                deleteWidgeIdFromCache(widgetId);
	            }
	            OpManagerLogger.printLog(4, "[OpmanagerReportCache] : Successfully deleted WidgetResponse of widgets having filter by as bvName ==>" + bvName);
	        }
    	} catch(Exception e) {
    		OpManagerLogger.printErr(1, "[OpmanagerReportCache] Exception while deleting widgets associated for BV : " + bvName, e);
    	}
    }
    
    /**
     * Not synchronized itself; finds every login mapped to a business view with this GROUPNAME by
     * joining USERTOBUSINESSVIEWMAPPINGS.BV_ID to BusinessViewDetails.ID, then drops each login's
     * entries from all widgets. A login appearing in more than one row is processed again, which
     * only repeats a removal.
     */
    public void deleteBVScopeUsersWidgetDataForBV(String bvName){
    	try{
    		SelectQueryImpl selQ = new SelectQueryImpl(new Table("USERTOBUSINESSVIEWMAPPINGS"));
    		selQ.addSelectColumn(new Column("USERTOBUSINESSVIEWMAPPINGS", "*"));
    		selQ.addSelectColumn(new Column("BusinessViewDetails", "*"));
    		selQ.addJoin(new Join("USERTOBUSINESSVIEWMAPPINGS", "BusinessViewDetails", new String[] { "BV_ID" },new String[] { "ID" }, Join.INNER_JOIN));
    		Criteria crit = new Criteria(new Column("BusinessViewDetails", "GROUPNAME"), bvName, QueryConstants.EQUAL);
    		selQ.setCriteria(crit);
    		
    		DataObject bvDO = DataAccess.get(selQ);
    		if(bvDO != null && !bvDO.isEmpty()) {
    			Iterator<Row> bvIter = bvDO.getRows("USERTOBUSINESSVIEWMAPPINGS");
                while (bvIter.hasNext()) {
                	Row bvRow = bvIter.next();
                	Long loginID = (Long)bvRow.get("LOGIN_ID");
                    deleteWidgetDataForUser(loginID);
                }
    		}
    		
            OpManagerLogger.printLog(4, "[OpmanagerReportCache] : Successfully deleted WidgetResponse of BV Scope Users widgets for bvName ==>" + bvName);
        } catch(Exception e) {
            OpManagerLogger.printErr(1, "[OpmanagerReportCache] Exception while deleting widget data for users having BV : " + bvName, e);
        }
    }
    
    /**
     * Removes only this login's key from each widget map returned by getAll, editing those maps in
     * place without a put; "default" entries and other users' entries stay.
     */
    public synchronized void deleteWidgetDataForUser(Long loginID){
    	if (this.isCacheInitialized) {
    		try {
    			Map cacheData = cacheUtil.getAll(WIDGET_CACHE);
    			for(Object widgetID : cacheData.keySet()) {
    				Map widgetMap = (Map)cacheData.get(widgetID);
    				widgetMap.remove(loginID.toString());
    			}
            	OpManagerLogger.printLog(1, "[OpmanagerReportCache] : Successfully deleted Widget Data For User ==>"+loginID);
            } catch(Exception e) {
            	OpManagerLogger.printErr(1, "[OpmanagerReportCache] Exception while deleting widget data for user : " + loginID, e);
            }
    	}
    }
    
    /**
     * Runs in two steps: first every widget filtered by this BV is evicted for all users, then
     * users scoped to the BV lose their personal entries on every other widget.
     */
    public void handleBVModification(String bvName){
    	if (this.isCacheInitialized) {
    		try {
    		 //remove all widgets having Businessview = bvName
    		 deleteBVFilterByWidgets(bvName);
   		  	 //remove widgets for individual users having business view scope
   			 deleteBVScopeUsersWidgetDataForBV(bvName);
   			 OpManagerLogger.printLog(1, "[OpmanagerReportCache] : BV modification changes in widget cache for bvName : ==>"+bvName);
            } catch(Exception e) {
            	OpManagerLogger.printErr(1, "[OpmanagerReportCache] Exception while handling BV modification changes in widget cache for BV : " + bvName, e);
            }
    	}
    }
    
    /**
     * Same pattern as deleteBVFilterByWidgets: the group's list is removed from groupIDVsWidgetID
     * before iterating, so the per-widget cleanup cannot alter it mid-loop, and the group is
     * forgotten even if some evictions fail.
     */
    public synchronized void handleGroupModification(Long groupID) {
    	if (this.isCacheInitialized) {
    		try {
    			ArrayList<Long> wList = groupIDVsWidgetID.remove(groupID);
    			if(wList != null) {
    				for(Long widgetId : wList) {
    					deleteWidgeIdFromCache(widgetId);
    				}
    				OpManagerLogger.printLog(1, "[OpmanagerReportCache] : Logical group modification changes in widget cache for groupID : ==>"+groupID);
    			}
    		} catch(Exception e) {
    			OpManagerLogger.printErr(1, "[OpmanagerReportCache] Exception while handling Logical group modification changes in widget cache for groupID : " + groupID, e);
    		}
    	}
    }
    
    /**
     * Evicts every widget placed on the given dashboards, all users included; a null result from
     * the query leaves the cache untouched.
     */
    public void deleteWidgetDataForDashboard(List<Long> dashIDList){
    	if (this.isCacheInitialized) {
    		try {
    			DataObject dashBoardDO = getWidgetsForDashboard(dashIDList);
    			if(dashBoardDO != null && !dashBoardDO.isEmpty()){
    				Iterator<Row> dashIter = dashBoardDO.getRows("WidgetAssociation");
    				while (dashIter.hasNext()) {
                    	Row dRow = dashIter.next();
                    	Long widgetID = (Long)dRow.get("ASSOCIATIONID");
    					deleteWidgeIdFromCache(widgetID);
    				}
    			}
    		 	OpManagerLogger.printLog(1, "[OpmanagerReportCache] : Deleted Widget Data For Dashboard list ==>"+dashIDList);
            } catch(Exception e) {
            	OpManagerLogger.printErr(1, "[OpmanagerReportCache] Exception while deleting widgets for dashboard list: " + dashIDList, e);
            }
    	}
    }
    
    /**
     * Joins Dashboard to WidgetAssociation on DASHBOARDID and filters with an IN list built from
     * dashIDList; returns null if the query throws, so callers must check for null.
     */
    public DataObject getWidgetsForDashboard(List<Long> dashIDList){
    	DataObject dashBoardDO = null;
    	try {
    		SelectQueryImpl selQ = new SelectQueryImpl(new Table("Dashboard"));
    		selQ.addSelectColumn(new Column("Dashboard","DASHBOARDID"));
    		selQ.addSelectColumn(new Column("Dashboard","DASHBOARDNAME"));
    		selQ.addSelectColumn(new Column("WidgetAssociation","ASSOCIATIONID"));
    		selQ.addJoin(new Join("Dashboard", "WidgetAssociation",new String[] { "DASHBOARDID" },new String[] { "DASHBOARDID" }, Join.INNER_JOIN));
    		Criteria crit = new Criteria(new Column("Dashboard","DASHBOARDID"), dashIDList.toArray(), QueryConstants.IN);
    		selQ.setCriteria(crit);
    		dashBoardDO = DataAccess.get(selQ);
    		return dashBoardDO;
    		} catch(Exception e) {
        		OpManagerLogger.printErr(1, "[OpmanagerReportCache] Exception while getting widgets for dashboard list: " + dashIDList, e);
    		}
    	return dashBoardDO;
    }
    
    /**
     * Empties the cache region and all three indexes together so that no index keeps IDs for
     * entries that are gone.
     */
    public synchronized void clearWidgetCache(){
    	if (this.isCacheInitialized) {
    		try {
    			cacheUtil.removeAll(WIDGET_CACHE);
    			tableNameVsID.clear();
    	    	bvNameVsWidgetID.clear();
    	    	groupIDVsWidgetID.clear();
    		 	OpManagerLogger.printLog(1, "[OpmanagerReportCache] : Widget cache is cleared");
            } catch(Exception e) {
            	OpManagerLogger.printErr(1, "[OpmanagerReportCache] Exception while deleting complete widget cache data", e);
            }
    	}
    }
}
