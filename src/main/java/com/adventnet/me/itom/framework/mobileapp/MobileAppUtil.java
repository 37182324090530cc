/*
 * Keeps an in-memory record of when each mobile app device of each user was last seen and writes
 * it to the MobileAppDetails table. updateLastAccessTimeCache fills the shared
 * MobileAppRunnable.mobileAppObjects map, keyed first by user ID and then by device ID.
 * moveAllCacheToDB reads the whole table once, merges every cached entry into it through
 * addOrUpdateMobileAppDetails, and saves with a single DataAccess.update. Building the singleton
 * also starts a repeating MobileAppRunnable task, so the first getInstance call starts that
 * schedule.
 */
package com.adventnet.me.itom.framework.mobileapp;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Utility Class for Monitoring Mobile app
 *
 */
public class MobileAppUtil {
    /**
     * Created lazily and assigned only inside the synchronized getInstance.
     */
    private static MobileAppUtil mobileUtil = null;
    
    private MobileAppUtil() {
        init();
    }

    /**
     * Starts a single-threaded scheduler that runs MobileAppRunnable 30 minutes after construction
     * and then every 30 minutes. The executor is not kept in a field, so nothing in this class can
     * stop it.
     */
    private void init(){
	    ScheduledExecutorService scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
	    //Time interval value is hard-coded here ; if required we can take it from DB or config file
	    scheduledExecutorService.scheduleAtFixedRate(new Thread(new MobileAppRunnable(), "MobileAppDetails_Thread"), 30, 30, TimeUnit.MINUTES);
    }

    
    public static synchronized MobileAppUtil getInstance() {
        if(mobileUtil == null) {
            mobileUtil = new MobileAppUtil();
        }
        return mobileUtil;
    }
    /**
     * Records one access in the cache. For a known user and device only lastAccessTime changes, so
     * appType and appVersion passed on later calls are not stored. A new device gets every field,
     * with registerTime set to this first access. For example, calls at 100 and then 200 for the
     * same device leave registerTime 100 and lastAccessTime 200. Exceptions are printed and
     * swallowed.
     */
    public void updateLastAccessTimeCache(String deviceID,long userID,String appType, String appVersion,long lastAccessTime) {
            try {
                Map<String,MobileAppObject> mobileMap = MobileAppRunnable.mobileAppObjects.get(userID);
                if(mobileMap != null) {
                    MobileAppObject mobileAppObject = mobileMap.get(deviceID);
                    if(mobileAppObject != null) {
                        mobileAppObject.lastAccessTime = lastAccessTime;
                    } else {
                        mobileAppObject = new MobileAppObject();
                        mobileAppObject.lastAccessTime = lastAccessTime;
                        mobileAppObject.userID = userID;
                        mobileAppObject.deviceID = deviceID;
                        mobileAppObject.appType = appType;
                        mobileAppObject.appVersion = appVersion;
                        mobileAppObject.registerTime = lastAccessTime;
                        mobileMap.put(deviceID,mobileAppObject);

                    }
                } else {
                    MobileAppObject mobileAppObject = new MobileAppObject();
                    mobileAppObject.lastAccessTime = lastAccessTime;
                    mobileAppObject.userID = userID;
                    mobileAppObject.deviceID = deviceID;
                    mobileAppObject.appType = appType;
                    mobileAppObject.appVersion = appVersion;
                    mobileAppObject.registerTime = lastAccessTime;
                    // Each new user gets a ConcurrentHashMap for its devices, so moveAllCacheToDB
                    // can iterate it while other threads add devices without a
                    // ConcurrentModificationException.
                    mobileMap = new ConcurrentHashMap<String,MobileAppObject>();
                    mobileMap.put(deviceID,mobileAppObject);
                    MobileAppRunnable.mobileAppObjects.put(userID,mobileMap);
                }
            }catch(Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Merges the whole cache into the table and leaves the cache unchanged afterwards. An
         * empty cache skips the query entirely. Any exception, including one from the final save,
         * is printed and swallowed.
         */
        public void moveAllCacheToDB() {
            try {
                OpManagerLogger.printLog(1, "Shutdown called. Going to move all the cache to DB. mobileObject size: "+MobileAppRunnable.mobileAppObjects.size());
                if(MobileAppRunnable.mobileAppObjects.size() > 0) {
                    DataObject mobileAppDO = getMobileAppDetailsDO();
                    for(Map.Entry<Long,Map<String,MobileAppObject>> entry : MobileAppRunnable.mobileAppObjects.entrySet() ) {
                        Map<String,MobileAppObject> map = entry.getValue();
                        for(Map.Entry<String,MobileAppObject> entry1 : map.entrySet()) {
                            MobileAppObject mobileAppObject = entry1.getValue();
                            addOrUpdateMobileAppDetails(mobileAppDO,mobileAppObject);
                        }
                    }
                    // Every added and changed row is written in this one call, after all entries
                    // have been merged.
                    DataAccess.update(mobileAppDO);
                }
            }catch(Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Loads every MobileAppDetails row. On failure it logs and returns an empty DataObject, so
         * every cached device would then be added as a new row rather than updated.
         */
        DataObject getMobileAppDetailsDO() throws Exception {
            try {
                SelectQuery sq = new SelectQueryImpl(new Table("MobileAppDetails"));
                sq.addSelectColumn(new Column("MobileAppDetails", "*"));
                return DataAccess.get(sq);
            } catch (Exception e) {
                e.printStackTrace();
                OpManagerLogger.printErr(1, "Exception while loading the Mobile App details to cache:: ", e);
                return DataAccess.constructDataObject();
            }
        }

        /**
         * Looks for a row with the same DEVICEID and USERID. If one is found, only LASTACCESSTIME
         * and APPVERSION are overwritten and the method returns. Otherwise a full row is added and
         * a feature-tracking entry is recorded for that device. Changes stay in mobileAppDO until
         * the caller saves it.
         */
        void  addOrUpdateMobileAppDetails(DataObject mobileAppDO,MobileAppObject mobileAppObject) {
            try {
                // An empty DataObject has no rows to match, so the lookup is skipped and the entry
                // goes straight to the insert path.
                if (!mobileAppDO.isEmpty()) {
                    Row selRow = mobileAppDO.getRow("MobileAppDetails", new Criteria(new Column("MobileAppDetails", "DEVICEID"), mobileAppObject.deviceID, QueryConstants.EQUAL).and(new Criteria(new Column("MobileAppDetails", "USERID"), mobileAppObject.userID, QueryConstants.EQUAL)));
                    if (selRow != null) {
                        selRow.set("LASTACCESSTIME", mobileAppObject.lastAccessTime);
                        selRow.set("APPVERSION",mobileAppObject.appVersion);
			mobileAppDO.updateRow(selRow);
                        OpManagerLogger.printLog(4, "Updated  Mobile device Last access time : " + mobileAppObject.deviceID + ":: Apptype: " + mobileAppObject.appType + ":: Appversion: " + mobileAppObject.appVersion + "::  LastAccessTime: " + mobileAppObject.lastAccessTime);
                        OpManagerLogger.printLog(1, "Updated  Mobile device Last access time : Apptype: " + mobileAppObject.appType + ":: Appversion: " + mobileAppObject.appVersion);
                        return;
                    }
                }
                Row mbRow = new Row("MobileAppDetails");
                mbRow.set("DEVICEID", mobileAppObject.deviceID);
                mbRow.set("USERID", mobileAppObject.userID);
                mbRow.set("REGISTRATIONTIME", mobileAppObject.registerTime);
                mbRow.set("APPTYPE", mobileAppObject.appType);
                mbRow.set("APPVERSION", mobileAppObject.appVersion);
                mbRow.set("LASTACCESSTIME", mobileAppObject.lastAccessTime);
                mobileAppDO.addRow(mbRow);
                APIDBUtil.getInstance().updateMETrackFeatureDetails("mobileapp_installation_time");
                OpManagerLogger.printLog(4, "Added Mobile device : " + mobileAppObject.deviceID + ":: Apptype: " + mobileAppObject.appType + ":: Appversion: " + mobileAppObject.appVersion + " :: LastAccessTime: " + mobileAppObject.lastAccessTime);
                OpManagerLogger.printLog(1, "Added Mobile device : Apptype: " + mobileAppObject.appType + ":: Appversion: " + mobileAppObject.appVersion);
            }catch(Exception e) {
                OpManagerLogger.printErr(1, "Exception while adding the Mobile App details", e);
                e.printStackTrace();
            }
        }

}
