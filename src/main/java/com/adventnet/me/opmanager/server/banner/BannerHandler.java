/*
 * Manages banners kept in the BannerDetails table (global) and the BannerToUserMapping table (per
 * user). It also holds a static cache from banner id to a map keyed by user id string, or "-1" for
 * the global entry, with Properties as values. Each write method updates the database and then
 * rebuilds the whole cache through loadUserVsBannerDetailsCache. getUserBannerDetails reads the
 * cache, picks the user's entry or the global one for each banner, and filters by edition flags,
 * status and fromTime.
 */
package com.adventnet.me.opmanager.server.banner;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.server.util.MickeyLiteUtil;
import com.adventnet.me.opmanager.server.util.OnLineDemoXMLParser;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.ncm.ncmee.NCMEEUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.server.pns.PNSManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

public class BannerHandler {

	private static BannerHandler bannerHandler = null;
	private static Map<Long, Map<String, Properties>> bannerToUserMap;
	// 30 days in milliseconds
	private static long bannerScheduleInterval = 2592000000L; 

	public static synchronized BannerHandler getInstance() {
		if (bannerHandler == null) {
			bannerHandler = new BannerHandler();
		}
		return bannerHandler;
	}

	private BannerHandler() {
		loadUserVsBannerDetailsCache();
	}

	/**
	 * Returns false without changes on the listed editions, server roles or online demo. Enabling
	 * a banner whose FROMTIME is -1 sets it to now plus the interval, so the banner appears only
	 * after that instant. Later enables keep the existing FROMTIME; enabling at time T stores
	 * T+2592000000.
	 */
	public boolean enableBannerDetails(String bannerName, boolean status) {
		try {
			if (NmsUtil.isNetFlowDE || NCMEEUtil.getInstance().isEnterpriseEdition() || NmsUtil.isFWADistributed || NmsUtil.getServerRole() == 2 || NmsUtil.getServerRole() == 1 || OnLineDemoXMLParser.getInstance().isOnLineDemo() || NmsUtil.isMSPEdition) {
				return false;
			}
			DataObject bannerDO = loadBannerDetails();
			Row bannerRow = bannerDO.getRow("BannerDetails",new Criteria(new Column("BannerDetails","BANNER_NAME"),bannerName,QueryConstants.EQUAL));
			if((long) (bannerRow.get("FROMTIME")) == -1 && status) {
				long time = System.currentTimeMillis()+bannerScheduleInterval;
				bannerRow.set("FROMTIME", time);
			}
			bannerRow.set("STATUS", status);
			bannerDO.updateRow(bannerRow);
			DataAccess.update(bannerDO);
			loadUserVsBannerDetailsCache();
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}


	public boolean saveBannerDetailsForUser(String bannerName,long userId,boolean status) {
		try {
			// MobileAppPromotion has its own gate (not MSP and not FWA), while every other banner
			// uses the same edition gate as enableBannerDetails. When the gate fails, nothing
			// changes but the method still returns true.
			if((!bannerName.equalsIgnoreCase("MobileAppPromotion") && !NmsUtil.isNetFlowDE && !NCMEEUtil.getInstance().isEnterpriseEdition() && !NmsUtil.isFWADistributed && NmsUtil.getServerRole() != 2 && NmsUtil.getServerRole() != 1 && !OnLineDemoXMLParser.getInstance().isOnLineDemo() && !NmsUtil.isMSPEdition) || (bannerName.equalsIgnoreCase("MobileAppPromotion") && !NmsUtil.isMSPEdition && !NmsUtil.isFWA) ) {
				long time = System.currentTimeMillis() + bannerScheduleInterval ;
				// Banners and mappings are loaded into one merged object so the mapping row can be
				// found and updated there.
				DataObject bannerDO = loadUserSpecificBannerDetails();
				Row bannerRow = bannerDO.getRow("BannerDetails",new Criteria(new Column("BannerDetails","BANNER_NAME"),bannerName,QueryConstants.EQUAL));
				long bannerId = (long) (bannerRow.get("ID"));
				Criteria criteria = new Criteria(new Column("BannerToUserMapping","USER_ID"), userId, QueryConstants.EQUAL).and(new Criteria(new Column("BannerToUserMapping","BANNER_ID"), bannerId, QueryConstants.EQUAL));
				Row bannerToUserMappingRow = bannerDO.getRow("BannerToUserMapping", criteria);
				if(bannerToUserMappingRow != null) {
					// Saving with status true pushes the user's FROMTIME forward by the interval
					// again; saving with false keeps the old FROMTIME.
					if(status) {
						bannerToUserMappingRow.set("FROMTIME", time);
					} 
					bannerToUserMappingRow.set("STATUS", status);
					bannerDO.updateRow(bannerToUserMappingRow);
					DataAccess.update(bannerDO);
				} else {
					// A first-time mapping gets FROMTIME of now plus the interval, whatever the
					// status.
					DataObject dataObj = DataAccess.constructDataObject();
					Row row = new Row("BannerToUserMapping");
					row.set("BANNER_ID",bannerId);
					row.set("FROMTIME",time);
					row.set("STATUS",status);
					row.set("USER_ID",userId);
					dataObj.addRow(row);
					DataAccess.add(dataObj);
				}
				loadUserVsBannerDetailsCache();
			}
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}

	public DataObject loadBannerDetails() throws DataAccessException {
		SelectQuery bannerDetails = new SelectQueryImpl(new Table("BannerDetails"));
		bannerDetails.addSelectColumn(Column.getColumn("BannerDetails", "*"));
		// Rows come back in ascending ID order, which sets the order in which the cache is built.
		bannerDetails.addSortColumn(new SortColumn("BannerDetails", "ID", true));
		DataObject dataObj = DataAccess.get(bannerDetails);
		return dataObj;
	}

	public DataObject loadUserSpecificBannerDetails() throws DataAccessException {
		SelectQuery bannertoUserMapDetails= new SelectQueryImpl(new Table("BannerToUserMapping"));
		bannertoUserMapDetails.addSelectColumn(Column.getColumn("BannerToUserMapping", "*"));
		DataObject dataObj = DataAccess.get(bannertoUserMapDetails);			
		DataObject mergedDO = loadBannerDetails();
		// Mapping rows are merged into the banner-details object so a single DataObject can be
		// queried on both tables.
		mergedDO.merge(dataObj);
		return mergedDO;
	}

	public Map<Long, Map<String, Properties>> getUserVsBannerDetails(){
		try {
			// The cache is built lazily here when the constructor's load has not set it.
			if(bannerToUserMap == null) {
				loadUserVsBannerDetailsCache();
			}			
		} catch(Exception ex) {
			ex.printStackTrace();	
		}
		return bannerToUserMap;
	}

	public void loadUserVsBannerDetailsCache() {
		try {
			// The map is replaced before any rows are read, so if loading throws, it stays as far
			// as it got.
			bannerToUserMap = new HashMap();
			DataObject bannerDO = loadUserSpecificBannerDetails();
			Iterator itr = bannerDO.getRows("BannerDetails");
			while(itr.hasNext()) {
				Row bannerRow = (Row) itr.next();
				long id = (long) bannerRow.get("ID");
				String bannerName = (String) bannerRow.get("BANNER_NAME");
				long time = (long) bannerRow.get("FROMTIME");
				boolean status = (boolean) bannerRow.get("STATUS");
				Map<String,Properties> bannerMap = bannerToUserMap.get(id);
				if(bannerMap == null) {
					bannerMap = new HashMap();
				}	
				Properties bannerDetails = new Properties();
				bannerDetails.setProperty("id", id+"");
				bannerDetails.setProperty("fromTime", time+"");
				bannerDetails.setProperty("bannerName", bannerName);
				bannerDetails.setProperty("IsUserSpecific","false");
				bannerDetails.setProperty("status", status ? "true" : "false");
				// Key "-1" always holds the banner's global settings, with IsUserSpecific set to
				// "false".
				bannerMap.put("-1", bannerDetails);
				// Per-user entries are added only for globally enabled banners. A disabled banner
				// keeps only its "-1" entry with status "false", which getUserBannerDetails
				// filters out.
				if(status) {
					Iterator itr1 = bannerDO.getRows("BannerToUserMapping",new Criteria(new Column("BannerToUserMapping","BANNER_ID"),id,QueryConstants.EQUAL));
					while(itr1.hasNext()) {
						Row bannerToUserMapRow = (Row) itr1.next();
						long user_id = (long) bannerToUserMapRow.get("USER_ID"); 
						time = (long) bannerToUserMapRow.get("FROMTIME");
						status = (boolean) bannerToUserMapRow.get("STATUS");
						Properties bannerUserDetails = new Properties();
						bannerUserDetails.setProperty("id", id+"");
						bannerUserDetails.setProperty("IsUserSpecific" , "true");
						bannerUserDetails.setProperty("bannerName", bannerName);
						bannerUserDetails.setProperty("fromTime", time+"");
						bannerUserDetails.setProperty("status", status ? "true" : "false");
						bannerMap.put(user_id+"", bannerUserDetails);
					}	
				}
				bannerToUserMap.put(id, bannerMap);
			}
			OpManagerLogger.printLog(1,"Banner Details List: "+bannerToUserMap);
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}

    /**
     * Checks the banners against the current system time.
     */
    public List<Properties> getUserBannerDetails(String userId) {
        long currentTime = System.currentTimeMillis();
        return getUserBannerDetails(userId, currentTime);
    }
	public List<Properties> getUserBannerDetails (String userId, long currentTime) {
        List<Properties> result = new ArrayList<>();
        try{
	        List<Properties> output = new ArrayList<>();
	        Map<Long, Map<String, Properties>> userBannerCache = getUserVsBannerDetails();
	        // For each banner, the user's own entry wins; otherwise the global "-1" entry is used.
	        userBannerCache.entrySet().stream().forEach(e -> output.add(e.getValue().getOrDefault(userId, e.getValue().get("-1"))));
	        // MobileAppPromotion passes with status "true" and fromTime not "-1", with no time
	        // check. Other banners also need the edition gate and currentTime greater than
	        // fromTime. With fromTime 1000 and currentTime 900, a normal banner is dropped while
	        // the mobile banner is kept.
	        result = output.stream().filter(e -> e.getProperty("bannerName").equals("MobileAppPromotion") ? ((!NmsUtil.isMSPEdition && !NmsUtil.isFWA) && (e.getProperty("status").equals("true") && !"-1".equals(e.getProperty("fromTime")))) : ((!NmsUtil.isNetFlowDE && !NCMEEUtil.getInstance().isEnterpriseEdition() && !NmsUtil.isFWADistributed && NmsUtil.getServerRole() != 2 && NmsUtil.getServerRole() != 1 && !OnLineDemoXMLParser.getInstance().isOnLineDemo() && !NmsUtil.isMSPEdition))&& e.getProperty("status").equals("true") && !"-1".equals(e.getProperty("fromTime")) && (currentTime > Long.parseLong(e.getProperty("fromTime"))) ).collect(Collectors.toList());
	        for(Properties bannerDetails : result) {
	        	if(bannerDetails.getProperty("bannerName").equals("MobileAppPromotion") && bannerDetails.getProperty("status").equals("true")){
					PNSManager pnsHandler = PNSManager.getInstance();
					// userId must parse as a long. If this step throws, the already filtered list
					// is still returned, possibly without the added properties.
					long loginId = MickeyLiteUtil.getLoginId(MickeyLiteUtil.getUserNameById(Long.parseLong(userId)));
					bannerDetails.setProperty("pnsStatus",pnsHandler.isMobileAppEnabled(loginId)+"");
					// Because the filter skipped the time check for this banner, the comparison is
					// passed on so the receiver can tell whether the scheduled time has passed.
					bannerDetails.setProperty("currentTimeExceeds",(currentTime > Long.parseLong(bannerDetails.getProperty("fromTime"))) ? "true" : "false"); 
				} 
	        } 
	        OpManagerLogger.printLog(1,"Banner List for user_Id :: "+userId+" when currentTime is :: "+new Date(currentTime)+" is :: "+result);
	    } catch(Exception ex) {
	        ex.printStackTrace();
	    }
	    return result;
	}

}
