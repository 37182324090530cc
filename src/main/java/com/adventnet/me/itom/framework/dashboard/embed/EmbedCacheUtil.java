/*
 * Keeps two in-memory lookups of embed auth keys in step with the CCTVAuthKey and WidgetAuthKey
 * tables: one for CCTVs and one for widgets. Each load reads every row of its table and puts an
 * entry object under the row's auth key in the "embedCctvCache" or "embedWidgetCache" region of
 * the shared ITOMCacheUtil. A reload clears the region before loading it again, and single keys or
 * lists of keys can be evicted. When a dashboard's permissions change, widget keys whose users
 * lost access are deleted from the table first and then evicted from the cache.
 */
package com.adventnet.me.itom.framework.dashboard.embed;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.server.api.UserApiUtil;
import com.adventnet.me.opmanager.server.cache.ITOMCacheUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class EmbedCacheUtil {

	/**
	 * Lazily created singleton. getInstance assigns cacheUtil in the same step, so it is set
	 * before any instance method can run.
	 */
	private static EmbedCacheUtil embedCacheUtil = null;
	private static ITOMCacheUtil cacheUtil = null;

	private EmbedCacheUtil() {

	}

	/**
	 * Synchronized so that concurrent first calls create only one instance.
	 */
	public static synchronized EmbedCacheUtil getInstance() {
		if (embedCacheUtil == null) {
			embedCacheUtil = new EmbedCacheUtil();
			cacheUtil = ITOMCacheUtil.getInstance();

		}
		return embedCacheUtil;
	}

	public void loadEmbedCCTVCache() {
		try {
			String cctvAuthKey;
			Long cctvId,userId;
			
			SelectQuery sq = new SelectQueryImpl(new Table("CCTVAuthKey"));
			sq.addSelectColumn(new Column("CCTVAuthKey", "*"));

			DataObject obj = DataAccess.get(sq);
			if (!obj.isEmpty()) {
				Iterator itr = obj.getRows("CCTVAuthKey");
				while (itr.hasNext()) {
					Row authKeyRow = (Row) itr.next();
					cctvAuthKey = (String) authKeyRow.get("AUTHKEY");
					cctvId= (Long) authKeyRow.get("cctvID");
					userId= (Long) authKeyRow.get("USER_ID");
					
					// A failure on any row, such as a null id unboxed into the long setters, jumps
					// to the catch and leaves the remaining rows uncached.
					setEmbedCCTVCache(cctvAuthKey,cctvId,userId);
				}

			}
		} catch (Exception ex) {
			OpManagerLogger.printErr(4,"Error occured while caching embed CCTV details from DB :: ",ex);
		}

	}
	
	/**
	 * Between removeAll and the end of loading, lookups in the region find nothing. If loading
	 * fails, the region stays partly or fully empty.
	 */
	public void reloadEmbedCCTVCache() {
		cacheUtil.removeAll("embedCctvCache");
		loadEmbedCCTVCache();
	}

	/**
	 * The auth key is the cache key, so a null or empty key returns false and caches nothing.
	 * Otherwise a new entry is stored and true is returned.
	 */
	public boolean setEmbedCCTVCache(String cctvAuthKey, Long cctvId, Long userId) {
		if (cctvAuthKey != null && !cctvAuthKey.equals("")) {

			EmbedCCTVCache embedCCTVCache = new EmbedCCTVCache();
			embedCCTVCache.setCctvId(cctvId);
			embedCCTVCache.setCctvAuthKey(cctvAuthKey);
			embedCCTVCache.setUserId(userId);
			cacheUtil.put("embedCctvCache", cctvAuthKey, embedCCTVCache);

			return true;
		} else {
			return false;
		}
	}

	/**
	 * Null or empty keys are ignored, matching setEmbedCCTVCache, which never caches such keys.
	 */
	public void deleteEntryInEmbedCCTVCache(String cctvAuthKey) {
		if (cctvAuthKey == null || cctvAuthKey.equals("")) {
			return;
		}
		cacheUtil.remove("embedCctvCache", cctvAuthKey);
	}

	public void loadEmbedWidgetCache() {
		try {
			String widgetAuthKey;
			Long widgetId, userId;

			SelectQuery sq = new SelectQueryImpl(new Table("WidgetAuthKey"));
			sq.addSelectColumn(new Column("WidgetAuthKey", "*"));

			DataObject obj = DataAccess.get(sq);
			if (!obj.isEmpty()) {
				Iterator itr = obj.getRows("WidgetAuthKey");
				while (itr.hasNext()) {
					Row authKeyRow = (Row) itr.next();
					widgetAuthKey = (String) authKeyRow.get("AUTHKEY");
					widgetId = (Long) authKeyRow.get("WIDGETID");
					userId = (Long) authKeyRow.get("USER_ID");

					setEmbedWidgetCache(widgetAuthKey, widgetId, userId);
				}

			}
		} catch (Exception ex) {
			OpManagerLogger.printErr(4,"Error occured while caching embed Widget details from DB :: ",ex);
		}

	}

	
	public void reloadEmbedWidgetCache() {
		cacheUtil.removeAll("embedWidgetCache");
		loadEmbedWidgetCache();
	}

	public boolean setEmbedWidgetCache(String widgetAuthKey, Long widgetId, Long userId) {
		if (widgetAuthKey != null && !widgetAuthKey.equals("")) {
			EmbedWidgetCache embedWidgetCache = new EmbedWidgetCache();
			embedWidgetCache.setWidgetId(widgetId);
			embedWidgetCache.setWidgetAuthKey(widgetAuthKey);
			embedWidgetCache.setUserId(userId);

			cacheUtil.put("embedWidgetCache", widgetAuthKey, embedWidgetCache);

			return true;
		} else {
			return false;
		}
	}

	public void deleteEntryInEmbedWidgetCache(String widgetAuthKey) {
		if (widgetAuthKey == null || widgetAuthKey.equals("")) {
			return;
		}
		cacheUtil.remove("embedWidgetCache", widgetAuthKey);
	}

	/**
	 * Null or empty keys in the list are skipped rather than ending the loop. A null list itself
	 * throws from the for-each.
	 */
	public void deleteEntryInEmbedWidgetCache(List<String> widgetAuthKeys) {
		for (String authKey : widgetAuthKeys) {
			if (authKey == null || authKey.equals("")) {
				continue;
			}
			cacheUtil.remove("embedWidgetCache", authKey);
		}
	}
	
	/**
	 * Rescans every WidgetAuthKey row and looks up each widget's dashboard. A key is collected
	 * only when that dashboard is the one whose permissions changed and the key's user is no
	 * longer authorized for it.
	 */
	public void handleDashboardUpdate(Long permissionModifiedDashboardId) {

		String widgetAuthKey;
		Long widgetId;
		Long userId;
		Long dashboardId;
		List<String> authKeysToDelete = new ArrayList<>();
		UserApiUtil apiUtil = UserApiUtil.getInstance();

		try {

			SelectQuery sq = new SelectQueryImpl(new Table("WidgetAuthKey"));
			sq.addSelectColumn(new Column("WidgetAuthKey", "*"));

			DataObject dataObject = DataAccess.get(sq);
			if (!dataObject.isEmpty()) {

				Iterator itr = dataObject.getRows("WidgetAuthKey");
				while (itr.hasNext()) {
					Row authKeyRow = (Row) itr.next();
					widgetAuthKey = (String) authKeyRow.get("AUTHKEY");
					widgetId = (Long) authKeyRow.get("WIDGETID");
					userId = (Long) authKeyRow.get("USER_ID");

					dashboardId = apiUtil.getAssociatedDashboardId(widgetId);
					if (dashboardId.equals(permissionModifiedDashboardId) && !apiUtil.isUserAuthorizedForDashboard(dashboardId, userId)) {
						authKeysToDelete.add(widgetAuthKey);
					}
				}

			}
			// 8 is the IN comparator
			Criteria delCriteria = new Criteria(new Column("WidgetAuthKey", "AUTHKEY"), authKeysToDelete.toArray((new String[0])), QueryConstants.IN);
			// Table rows are deleted before cache entries are evicted. An exception in the lookups
			// or in this delete reaches the catch before any cache entry is evicted.
			DataAccess.delete(delCriteria);
			
			deleteEntryInEmbedWidgetCache(authKeysToDelete);

		} catch (Exception ex) {
			OpManagerLogger.printErr(4,"Error occured while handling dashboard-update changes in the table 'WidgetAuthKey' ", ex);
		}

	}

}
