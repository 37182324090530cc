/*
 * Tracks, for each notification profile and alert entity, the last non-clear severity for which a
 * notification was sent. The record is kept both in the NotificationTriggeredDetails table and in
 * a static map keyed "profileId_entity". A single lazily built instance loads the map from the
 * table and starts a background thread that prunes stale rows and logs profile counts.
 * addNotifSentLog records or updates a severity; isDownAlertSentAlready later checks that record
 * to decide whether a clear alert follows, and drops it. The remove methods keep table and map in
 * step when alerts or profiles are deleted or cleared.
 */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.management.log.LogMgr;
import com.adventnet.management.log.LogUser;
import com.adventnet.nms.alertdb.Alert;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class NotificationSentLogs {

	private static NotificationSentLogs notificationSentLogs = null;
	private LogUser notificationLog = LogMgr.getLogUser("NOTIFLOGS");
	/**
	 * Static and package-visible, so it is shared by everything in the package; every key is the
	 * profile id, an underscore and the entity, e.g. profile 12 and entity "router1" give
	 * "12_router1".
	 */
	static ConcurrentMap<String, NotificationSentDetails> notifTriggeredMap = new ConcurrentHashMap<>();
	/**
	 * Read once when the singleton is built; alerts at this severity are never recorded.
	 */
	int clearSev = SeverityInfo.getInstance().getClear();

	/**
	 * Holds the severity last recorded for one key; it is changed in place on update, so the map
	 * entry never needs replacing.
	 */
	private class NotificationSentDetails {

		private Long profileId;
		private String entity;
		private int severity;

		private NotificationSentDetails(Long profileId, String entity, int severity) {
			this.profileId = profileId;
			this.entity = entity;
			this.severity = severity;
		}

		private void setSeverity(int sev) {
            this.severity = sev;
		}

		private int getSeverity() {
			return this.severity;
		}
	}

	private NotificationSentLogs() {
		updateNotificationEntityCache();
	}

	/**
	 * Synchronized so only one instance is built; the first caller waits while the constructor
	 * reads the whole table into the map.
	 */
	public static synchronized NotificationSentLogs getInstance() {
		if (notificationSentLogs == null) {
			notificationSentLogs = new NotificationSentLogs();
		}
		return notificationSentLogs;
	}
	public void addNotifSentLog(Long profileId, Alert alert) {
		// Alarm codes on the skip list are never recorded; isDownAlertSentAlready treats the same
		// codes as already sent.
		if(isAlarmCodeToSkip((String)alert.getUserProperty("ALARMCODE"))) {
			return;
		}
		int severity = alert.getSeverity();
		String entity = alert.getEntity();
		if(severity == clearSev) {
			return;
		}else {		//log or update the severity sent for this profile and entity
			// A missing entry means a new table row, an entry with a different severity means an
			// update, and the same severity needs no write. Example: cached 2 and an alert at 3
			// lead to an update to 3.
			NotificationSentDetails notifSentDetails = notifTriggeredMap.get(profileId+"_"+entity);
            if(notifSentDetails == null) {
	           addToNotificationSentLog(profileId, entity, severity);
            }else if(notifSentDetails.getSeverity() != severity) {
	           updateNotificationSentLog(profileId, entity, severity, notifSentDetails);
            }
		}
	}

	private void addToNotificationSentLog(Long profileId, String entity, int severity) {
		DataObject toWrite = new com.adventnet.persistence.WritableDataObject();
        try{
            Row logRow = new Row("NotificationTriggeredDetails");
			logRow.set("PROFILEID", profileId);
            logRow.set("ENTITY", entity );
			logRow.set("SEVERITY", severity);
		    toWrite.addRow(logRow);
			DataAccess.add(toWrite); 
			// The map is filled only after the insert succeeds, so a failed insert leaves no cache
			// entry and the next alert for the same key tries the insert again.
			notifTriggeredMap.put(profileId+"_"+entity, new NotificationSentDetails(profileId, entity, severity));
			notificationLog.log("NotificationTriggeredDetails:: Notification has been sent by profileID :"+profileId+" for the entity :"+entity+" and severity: "+ severity +" has been logged", 4);
		} 
		catch(Exception e){
			notificationLog.log("NotificationTriggeredDetails:: Failed to add entries table " + e.getMessage(), 1); 
			e.printStackTrace();
		} 
	}

	private void updateNotificationSentLog(Long profileId, String entity, int severity, NotificationSentDetails notifSentDetails) {
		DataObject toWrite = new com.adventnet.persistence.WritableDataObject();
        try{
			UpdateQuery notificationSentuq = new UpdateQueryImpl("NotificationTriggeredDetails");
			notificationSentuq.setUpdateColumn("SEVERITY",severity);
			// Profile id and entity together select the row, matching the map key.
			Criteria updateCriteria = new Criteria(new Column("NotificationTriggeredDetails", "PROFILEID"), profileId, QueryConstants.EQUAL).and(new Criteria(new Column("NotificationTriggeredDetails", "ENTITY"), entity, QueryConstants.EQUAL));
			notificationSentuq.setCriteria(updateCriteria);
			DataAccess.update(notificationSentuq);
			// The cached severity changes only after the update call returns without error.
			notifSentDetails.setSeverity(severity);
			notificationLog.log("NotificationTriggeredDetails:: Notification sent by profileID :"+profileId+" for the entity :"+entity+"'s log have been updated with new severity: "+ severity, 4);
		} 
		catch(Exception e){
			notificationLog.log("NotificationTriggeredDetails:: Failed to update severity table for entity "+entity+" and profileId :"+profileId+" :" + e.getMessage(), 1); 
			e.printStackTrace();
		} 
	}

	/**
	 * Clears only the map, not the table. The underscore added to the prefix keeps profile 12 from
	 * matching keys of profile 123, such as "123_router1".
	 */
	public void removeFromNotificationSentLogFromCache(String profileId) {
		for(String key : notifTriggeredMap.keySet()) {
        	if(key.startsWith(profileId+"_")) {
				// Removing during the key-set loop is allowed because ConcurrentHashMap iterators
				// do not throw on concurrent change.
				notifTriggeredMap.remove(key);
				notificationLog.log("NotificationTriggeredDetails:: Notification sent for the profileId :"+profileId+"'s log have been removed on Profile delete. Entry removed :"+key, 4);
			}
        }
	}

	//removes the entry from both the table and the cache
	private void removeFromNotificationSentLog(Long profileId, String entity) {
        try{
        	// With a null profile id or entity nothing is deleted and the map is left alone.
        	if(entity == null || profileId == null) {

        	}else{
            	Criteria entityCrit = new Criteria(new Column("NotificationTriggeredDetails", "ENTITY"), entity, QueryConstants.EQUAL);
            	Criteria profIdCrit = new Criteria(new Column("NotificationTriggeredDetails", "PROFILEID"), profileId, QueryConstants.EQUAL);
        	    // The table row is deleted before the map entry, so if the delete throws, the
        	    // cached entry stays.
        	    DataAccess.delete(profIdCrit.and(entityCrit));
				notifTriggeredMap.remove(profileId+"_"+entity);
				notificationLog.log("NotificationTriggeredDetails:: Notification sent for the entity :"+entity+"'s log have been removed on SystemClear of alarm", 4);
			}
		}catch(Exception e) {
					notificationLog.log("NotificationTriggeredDetails:: Failed to remove while delete profile / Auto Clear alarm for entity "+entity+" and profileId :"+profileId+" :" + e.getMessage(), 1); 
  					e.printStackTrace();
		}
	}

	/**
	 * Rows are read before deleting because each map key needs a profile id, which only the table
	 * holds for a given entity; when no row matches, nothing is deleted or logged.
	 */
	public void removeFromNotificationSentLog(String entity) {//used while delete alert or manual clear of alarm
        try{
	    	SelectQuery sq = new SelectQueryImpl(new Table("NotificationTriggeredDetails"));
            sq.addSelectColumn(new Column("NotificationTriggeredDetails", "*"));
            Criteria entityCrit = new Criteria(new Column("NotificationTriggeredDetails", "ENTITY"), entity, QueryConstants.EQUAL);
	        sq.setCriteria(entityCrit);
	        DataObject dObj = DataAccess.get(sq);
            if (!dObj.isEmpty()) {
				DataAccess.delete(entityCrit);
				Iterator itr=dObj.getRows("NotificationTriggeredDetails");
	            while(itr.hasNext()){
                    Row row = (Row)itr.next();
                    // The PROFILEID value concatenates to the same text as the Long id used when
                    // the key was built, so the keys match.
                    notifTriggeredMap.remove(row.get("PROFILEID")+"_"+entity);
			     }
                notificationLog.log("NotificationTriggeredDetails:: Notification sent for the entity :"+entity+"'s log have been removed on Delete/ManualClear of alarm", 4);
            }
		} catch(Exception e) {
		    notificationLog.log("NotificationTriggeredDetails:: Failed to remove while Delete/Clear alarm for entity "+entity+" :" + e.getMessage(), 1); 
		    e.printStackTrace();
        }
	}

	/**
	 * Each element must already be a full "profileId_entity" key. Only the map is touched, and a
	 * log line is written for each element even if it had no entry.
	 */
	public void removeFromNotificationSentLogFromCache(List<String> toRemoveList) { //while bulk delete of profiles
		for(String toRemove : toRemoveList) {
			notifTriggeredMap.remove(toRemove);
			notificationLog.log("NotificationTriggeredDetails:: Notification sent for the profileId_entity :"+toRemove+" has been removed in bulk delete", 4);
		}
	}

	/**
	 * A null code is never skipped. The first six codes must match exactly, while IF-DOWN, IF-UP
	 * and Trap- match as prefixes, so "IF-DOWN-eth0" is skipped.
	 */
	private boolean isAlarmCodeToSkip(String ac) {
	    if(ac != null && (ac.equals("ONE POLL") || ac.equals("ONE-POLL-CLEAR") || 
				ac.equals("THREE POLL") || ac.equals("THREE-POLL-CLEAR") || 
				ac.equals("DEVICE DOWN") || ac.equals("DEVICE-DOWN-CLEAR") || 
				ac.startsWith("IF-DOWN") || ac.startsWith("IF-UP") ||
				ac.startsWith("Trap-"))) {
			return true;
		}
		return false;
	}

	/**
	 * Returns true, meaning the clear alert may be sent, for skip-list codes or when the recorded
	 * severity for this profile and entity is among the NotificationSeverity rows in dobj;
	 * otherwise false. Example: recorded 2 with rows "1" and "2" gives true; recorded 3 with the
	 * same rows gives false.
	 */
	public boolean isDownAlertSentAlready(String profileId, DataObject dobj, String entity, String alarmcode, String profileName) {
		boolean isDownAlertSentAlready = false;
		try{
			if(isAlarmCodeToSkip(alarmcode)) {
				return true;
			}
			NotificationSentDetails notifSentDetails = null;
		 	if ((notifSentDetails = notifTriggeredMap.get(profileId+"_"+entity)) != null) {
				Iterator<Row> ite = dobj.getRows("NotificationSeverity");
	            while(ite.hasNext()){
                   String sev = (String)ite.next().get("SEVERITY");
                   // SEVERITY is held as text in these rows, so it is parsed; a non-numeric value
                   // throws into the catch and the method returns false without removing the
                   // record.
                   if (Integer.parseInt(sev) == notifSentDetails.getSeverity()) {
	                  isDownAlertSentAlready = true;
					  break;
		           }
				}
		        // The record is dropped whenever one existed, match or not, so a second clear for
		        // the same key finds nothing and returns false. Long.parseLong throws on a
		        // non-numeric profile id, sending control to the catch.
		        removeFromNotificationSentLog(Long.parseLong(profileId),entity);
				 if (isDownAlertSentAlready) {
					notificationLog.log("NotificationTriggeredDetails:: Down alert have been sent for the entity :: "+entity+" by Profile :"+profileName, 1); 
				    return isDownAlertSentAlready;
				}
		    }
		}catch(Exception e) {
		    notificationLog.log("NotificationTriggeredDetails:: Error while checking, if down alert already sent for the entity :: "+entity+" by Profile :"+profileName+" " + e.getMessage(), 1); 
		    e.printStackTrace();
		}
		// Reached when no record exists, when the recorded severity did not match, or after an
		// exception; all three return false.
		notificationLog.log("NotificationTriggeredDetails:: Down alert have not been sent for the entity :: "+entity+" by Profile :"+profileName+" so skipping clear alert..", 1); 
		return isDownAlertSentAlready;     
	}

	private void updateNotificationEntityCache(){
        try{
			// The cleanup thread runs alongside the load below and nothing here waits for it.
			new Thread(
			new Runnable(){
			 	public void run() {
					removeStaleEntriesFromTable();
				    printMultipleCriteriaCount();
				}
			}).start();
	    	SelectQuery sq = new SelectQueryImpl(new Table("NotificationTriggeredDetails"));
            sq.addSelectColumn(new Column("NotificationTriggeredDetails", "*"));
	    	DataObject dObj = DataAccess.get(sq);
			if (!dObj.isEmpty()) {
	    	    Iterator itr=dObj.getRows("NotificationTriggeredDetails");
	    	    while(itr.hasNext()){
			        Row row = (Row)itr.next();
					// The casts expect PROFILEID as Long and SEVERITY as Integer; a mismatch or
					// null throws into the catch, leaving the map holding only the rows read so
					// far.
					long profileId = (Long)row.get("PROFILEID");
					String entity = (String)row.get("ENTITY");
		         	int severity = (Integer)row.get("SEVERITY");
					notifTriggeredMap.put(profileId+"_"+entity, new NotificationSentDetails(profileId, entity, severity));
	   		     }
				notificationLog.log("NotificationTriggeredDetails:: Cache updated on server start :" + notifTriggeredMap, 4);
			}
		} catch(Exception e) {
		    notificationLog.log("NotificationTriggeredDetails:: Failed to update cache " + e.getMessage(), 1); 
		    e.printStackTrace();
		}
	}

	/**
	 * Diagnostic only: runs three counting queries against the profile tables and logs each count,
	 * changing no data.
	 */
	private void printMultipleCriteriaCount() {
		java.sql.ResultSet rs = null;
		try {
		    // Counts profiles associated with more than one distinct criterion; the inner grouping
		    // first collapses duplicate profile and criterion pairs.
		    PreparedStatement ps = NmsUtil.relapi.getPreparedStatement("Select count(PROFILEID) from (SELECT PROFILEID FROM (SELECT PROFILEID,CRITERIAID FROM ProfileAssociation GROUP BY PROFILEID,CRITERIAID) AS temp GROUP BY PROFILEID HAVING (COUNT(CRITERIAID)>1)) as temp1");
		    rs = NmsUtil.relapi.executeQuery(ps);
		    while(rs.next()) {
				notificationLog.log("MULTIPLE CRITERIA NOTIFICATION PROFILE COUNT:: " + rs.getInt(1), 1);      
      		}
            // Counts distinct profiles having a criterion with no NotificationSeverity row whose
            // AGENT matches the '%_URL' pattern.
            PreparedStatement ps1 = NmsUtil.relapi.getPreparedStatement("Select count(DISTINCT PROFILEID) from ProfileAssociation left join NotificationSeverity on ProfileAssociation.CRITERIAID=NotificationSeverity.CRITERIAID where SEVERITY IS NULL and AGENT like '%_URL'");
		    rs = NmsUtil.relapi.executeQuery(ps1);
		    while(rs.next()) {
				notificationLog.log("ADDITIONAL URL CRITERIA NOTIFICATION PROFILE COUNT:: " + rs.getInt(1), 1);      
      		}
            // Counts profiles associated with at least one criterion named DEVICE_IPSLA.
            PreparedStatement ps2 = NmsUtil.relapi.getPreparedStatement("Select count(PROFILEID) from (SELECT PROFILEID FROM (SELECT ProfileAssociation.PROFILEID,ProfileAssociation.CRITERIAID,CRITERIANAME FROM ProfileAssociation left join ProfileCriteria on ProfileAssociation.CRITERIAID=ProfileCriteria.CRITERIAID where CRITERIANAME='DEVICE_IPSLA' GROUP BY ProfileAssociation.PROFILEID,ProfileAssociation.CRITERIAID,CRITERIANAME) AS temp GROUP BY PROFILEID) as temp1");
		    rs = NmsUtil.relapi.executeQuery(ps2);
		    while(rs.next()) {
				notificationLog.log("ADDITIONAL IPSLA CRITERIA NOTIFICATION PROFILE COUNT:: " + rs.getInt(1), 1);      
      		}
      	} catch(Exception ex) {			
			notificationLog.log("NotificationTriggeredDetails:: Failed printMultipleCriteriaCount " + ex.getMessage(), 1);      
			ex.printStackTrace();			
			} finally {			
			try {				
				if (rs != null) {					
				    rs.close();				
				}			
			} catch (Exception e) {				
				//do nothing			
			}		
		}
	}

	/**
	 * Runs on the background thread started in updateNotificationEntityCache. Errors are only
	 * printed, and if the first delete fails the second is skipped.
	 */
	private void removeStaleEntriesFromTable() {
        Statement stmt = null;
		try{
			stmt = NmsUtil.relapi.getConnection().createStatement();
		 	// Removes records whose entity has no Alert row with SEVERITY other than 5.
		 	stmt.executeUpdate("Delete from NotificationTriggeredDetails where ENTITY NOT IN (Select ENTITY from Alert where SEVERITY != 5 ) ");
			notificationLog.log("NotificationTriggeredDetails:: Deleted stale entries from NotificationTriggeredDetails table ", 4);
            // Deletes criteria that no profile association refers to.
            stmt.executeUpdate("Delete from ProfileCriteria where CriteriaID NOT IN (Select CRITERIAID from ProfileAssociation) ");
			notificationLog.log("NotificationTriggeredDetails:: Deleted stale entries from ProfileCriteria table ", 4);
		}catch(Exception e) {
			e.printStackTrace();
		}finally {
		    try{if (stmt != null) stmt.close();
			}catch(Exception e) {}
		}
	}

}
