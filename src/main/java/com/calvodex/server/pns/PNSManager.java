/*
 * Keeps an in-memory cache of registered mobile devices and per-user alert filters, backed by
 * database tables, and sends alerts to those devices. Apple devices get push notifications through
 * javapns, and Android devices get an HTTP POST to the FCM endpoint. The single instance loads
 * devices and filters when it is built, probes both gateways, and starts one worker thread that
 * takes alerts from a blocking queue and hands each to notifyAlert. Registration, removal and
 * settings changes write the database first and then adjust the cache maps under the instance
 * lock. notifyAlert collects the matching devices under that lock and sends outside it. A failed
 * Apple send or a failed Android probe clears a flag that stops later sends on that platform.
 */
package com.calvodex.server.pns;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.itom.framework.ITOMSecurityUtil;
import com.adventnet.me.opmanager.certificate.CertificateUtil;
import com.adventnet.me.opmanager.message.MessageProvider;
import com.adventnet.me.opmanager.server.util.UserUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.opmanager.extranet.remote.communication.fw.probe.NOCServerCommAPI;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javapns.Push;
import javapns.devices.Device;
import javapns.devices.exceptions.InvalidDeviceTokenFormatException;
import javapns.notification.PushedNotification;
import javapns.notification.PushedNotifications;
import javapns.notification.ResponsePacket;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PNSManager{

	/**
	 * PKCS#12 keystore holding the Apple push certificate. It is used for feedback, for sends and
	 * for reading the expiry date.
	 */
	private String pnsKeystore = FileConstants.LIB_DIR + "OPM_APNS_Cert.p12";
	private String pnsKeystorePassword = null;
	/**
	 * Passed to every javapns call to choose the production Apple gateway rather than the sandbox.
	 */
	private boolean production = true;
	/**
	 * Thread count handed to javapns when a batch has 50 or more Apple devices.
	 */
	private final int notification_threads = 5;

	/**
	 * True when at least one device of either platform is cached. It is recomputed by isPNSEnabled
	 * and set directly by addDevice.
	 */
	public static boolean pnsStatus = false;
	/**
	 * Both device maps hold PNSDevice objects. Casts elsewhere in this class rely on that to read
	 * the login ID.
	 */
	private HashMap<String, Device> pnsAppleDevices = new HashMap<String, Device>(); // deviceId VS device
	private HashMap<String, Device> pnsAndroidDevices = new HashMap<String, Device>(); //deviceId VS device
	/**
	 * Login ID to the IDs of that user's cached devices on both platforms. This is the only way to
	 * find a user's devices without scanning both maps.
	 */
	private HashMap<String, ArrayList<String>> pnsLoginVsId = new HashMap<String, ArrayList<String>>();
	/**
	 * Login ID to member names from the business-view groups mapped to that user. It is filled
	 * only for customer logins. A user with no entry gets alerts from any source.
	 */
	private HashMap<String, ArrayList<String>> bvUserVsMo = new HashMap<String, ArrayList<String>>();
	/**
	 * Login ID to the severities the user chose. A missing entry means every severity passes the
	 * filter in notifyAlert.
	 */
	private HashMap<String, Vector<String>> userVsSeverity = new HashMap<String, Vector<String>>();
	/**
	 * Login ID to the device names the user chose as alert sources. A missing entry means every
	 * source passes.
	 */
	private HashMap<String, Vector<String>> userVsAssociation = new HashMap<String , Vector<String>>();
	/**
	 * Suffix added to notification titles. It stays empty unless the server role is 1 or 2.
	 */
	private String roleName = "";
	private static PNSManager handle = null;
	public String fcm_auth_key = null;
	public String fcm_notify_url = "https://fcm.googleapis.com/fcm/send";
	public String fcm_project_id = null;
	/**
	 * Unbounded queue between addAlertToQueue and the single AppNotificationThread. Alerts are
	 * sent in the order they were queued.
	 */
	BlockingQueue<Properties> queue = new LinkedBlockingQueue<Properties>();
	AppNotificationThread appThread = null;
    /**
     * Set by the feedback probe at startup and cleared by a failed send. Nothing in this class
     * sets it true again after the constructor.
     */
    private boolean isAppleGatewayAllowed = true;
    private boolean isAndroidEnabled = true;
    /**
     * Cached on the first successful checkExpiry call, so the keystore is read only once per
     * instance.
     */
    private Date expiryDate;
    
    /**
     * Returns -1 when no Apple device is registered, so callers can tell "no Apple devices" apart
     * from a real day count.
     */
    public int getAPNSExpiry() {
        if (pnsAppleDevices.size() > 0) {
            return checkExpiry();
        }
        return -1;
    }
	
	/**
	 * Returns whole days until the certificate expires, clamped to 0 once it has expired. Any
	 * exception, such as an unreadable keystore, is printed, and the method returns -1 if no date
	 * has been cached yet. For example, 36 hours left gives 1, and 12 hours left gives 0.
	 */
	public int checkExpiry() {
		int expiry = -1;
		try {
			if (expiryDate == null) {
				KeyStore p12 = KeyStore.getInstance("pkcs12");
				p12.load(new FileInputStream(pnsKeystore), pnsKeystorePassword.toCharArray());
				// With several aliases, each pass overwrites expiryDate, so the certificate of the
				// last alias sets the date.
				Enumeration e = p12.aliases();
				while (e.hasMoreElements()) {
					String alias = (String)e.nextElement();
					X509Certificate c = (X509Certificate)p12.getCertificate(alias);
					Map certificateDetails = CertificateUtil.getInstance().getCertificateDetails(c);
					expiryDate = new Date(certificateDetails.get("ExpiryDate").toString());
				}
			}
			// Integer division by 86,400,000 ms truncates toward zero, so 47 hours left becomes 1
			// day. A past date gives a negative number, which the next check raises to 0.
			expiry = (int) ((expiryDate.getTime() - System.currentTimeMillis()) / (24 * 60 * 60 * 1000));
			if (expiry < 1) {
				expiry = 0;
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		return expiry;
	}
	
	/**
	 * Order matters here: the keys are read before the cache loads, the cache loads before the
	 * gateway probes (which run only for platforms that have devices), and the worker thread
	 * starts last. One exception in the try block skips every later step in it, but the role label
	 * and worker thread are still set up.
	 */
	private PNSManager(){
	    try {
	    	fcm_auth_key = ITOMSecurityUtil.getInstance().getExternalAuthKey("opm", "fcmAuthKey");
	    	fcm_project_id = ITOMSecurityUtil.getInstance().getExternalAuthKey("opm", "fcmProjId");
	    	pnsKeystorePassword = ITOMSecurityUtil.getInstance().getExternalAuthKey("opm", "apnsKeystore");
	    	InitializeNotificationDevicesAndMapping();
	    	// The Apple feedback call is only a reachability probe here. Its result decides
	    	// whether iOS sends are tried at all.
	    	if(pnsAppleDevices.size()>0){isAppleGatewayAllowed = iOS_feedbackServerRequest();}
	    	isPNSEnabled();
	    	OpManagerLogger.MSERR.log("PNS : appleDevices : " + pnsAppleDevices + ", androidDevices : " + pnsAndroidDevices,4);
			
	    	if(pnsAppleDevices.size()>0) {
	    		// Shows the expiry banner when 10 or fewer days remain, including the 0 from an
	    		// expired certificate and the -1 from a failed read.
	    		if(checkExpiry() <= 10) {
	    			MessageProvider.getInstance().unhideMessageForAction("APNS_ACTION");
	    		}
	    		else {
	    			MessageProvider.getInstance().hideMessageForAction("APNS_ACTION");
	    		}
	    	}
            // Only checks that a connection to the FCM URL opens. It sends no message.
            if(pnsAndroidDevices.size()>0){sendTestPushNotificationToAndroid();}
            
	    }catch(Exception e) {
	    	OpManagerLogger.MSERR.log("PNS : Initializing.... Failed "+e.getMessage(),3);
	    }
	    
	    // Role 1 gets the fixed label "[Central]", and role 2 gets its region display name in
	    // brackets. Any other role keeps the empty suffix.
	    if(NmsUtil.getServerRole() == 1){
			roleName = "[Central]";
		    }
		else if(NmsUtil.getServerRole() == 2){
			roleName = "["+ NOCServerCommAPI.getInstance().getRegionDisplayName() +"]";
			}
	    
		// Always true in a new instance, so each construction starts exactly one worker.
		// getInstance makes sure construction happens once.
		if(appThread == null){
			appThread = new AppNotificationThread();
			new Thread(appThread).start();
		    }
	}

	/**
	 * Synchronized so that concurrent first callers cannot build two instances, each with its own
	 * worker thread and cache.
	 */
	public static synchronized PNSManager getInstance(){
		if(handle == null){
			handle = new PNSManager();
		}
		return handle;
	}

	/**
	 * Has the side effect of updating the static pnsStatus flag from the current cache sizes.
	 */
	public boolean isPNSEnabled(){
		pnsStatus = (pnsAppleDevices.size() >0 || pnsAndroidDevices.size()>0);
		return pnsStatus;
	}

	private void InitializeNotificationDevicesAndMapping(){
		InitializeNotificationDevicesAndMapping(null);
	}

	/**
	 * With a null login it loads every enabled device. With a login ID it loads only that user's
	 * devices, provided PNSStatus.ENABLED is true. In both cases it then re-reads the whole
	 * PNSSeverity and PNSAssociation tables and appends their values into the filter maps.
	 */
	private void InitializeNotificationDevicesAndMapping(String loginId){
		try{
			DataObject dObj = null;
			SelectQuery sq = new SelectQueryImpl(new Table("PushNotificationDevices"));
			sq.addSelectColumn(new Column("PushNotificationDevices", "*"));
			sq.addSelectColumn(new Column("PNSStatus", "*"));
			sq.addJoin(new Join("PushNotificationDevices", "PNSStatus", new String[]{"LOGINID"}, new String[]{"LOGINID"}, Join.INNER_JOIN));
			// The inner join on PNSStatus plus this criterion keeps out devices whose owners have
			// no status row or have turned notifications off.
			Criteria cri= new Criteria(new Column("PNSStatus" , "ENABLED"), Boolean.valueOf(true), QueryConstants.EQUAL);
			if(loginId!=null){
				cri.and(new Criteria(new Column("PNSStatus", "LOGINID"), loginId, QueryConstants.EQUAL));
				}
			sq.setCriteria(cri);
			dObj= DataAccess.get(sq);
			if(!dObj.isEmpty()){
				Iterator itr= dObj.getRows("PushNotificationDevices");
				while(itr.hasNext()){
					Row pndRow= (Row)itr.next();
					Properties deviceProps = new Properties();
					deviceProps.setProperty("deviceId",pndRow.get("DEVICEID").toString());
					deviceProps.setProperty("loginID", pndRow.get("LOGINID").toString());
					deviceProps.setProperty("deviceToken", pndRow.get("DEVICETOKEN").toString());
					deviceProps.setProperty("isAndroid", pndRow.get("ISANDROID").toString());
					deviceProps.setProperty("lastRegister", pndRow.get("LASTREGISTER").toString());
					// Each row goes through the same path as a live registration, so the cache,
					// the user mapping and the business-view cache are built the same way.
					initializeDeviceProp(deviceProps);
					} 
				OpManagerLogger.MSERR.log( "PushNotifications: Initialization Device Cache!" ,3);
				}
			// Each table row adds one value to the user's vector. A user with no rows keeps no
			// entry, which notifyAlert reads as "no filter".
			SelectQuery selSevQuery = new SelectQueryImpl(new Table("PNSSeverity"));
			selSevQuery.addSelectColumn(new Column("PNSSeverity", "*"));
			dObj= DataAccess.get(selSevQuery);
			if(!dObj.isEmpty()){
				Iterator itr = dObj.getRows("PNSSeverity");
				while(itr.hasNext()){
					Row pndRow= (Row)itr.next();
					String loginID = pndRow.get("LOGINID").toString();
					String severity = pndRow.get("SEVERITY").toString();
					if(userVsSeverity.get(loginID) == null){
							userVsSeverity.put(loginID, new Vector<String>());
				            }
					userVsSeverity.get(loginID).add(severity);
				}
			}
			SelectQuery selAsQuery = new SelectQueryImpl(new Table("PNSAssociation"));
			selAsQuery.addSelectColumn(new Column("PNSAssociation", "*"));
			dObj= DataAccess.get(selAsQuery);
			if(!dObj.isEmpty()){
				Iterator itr = dObj.getRows("PNSAssociation");
				while(itr.hasNext()){
					Row pndRow= (Row)itr.next();
					String loginID = pndRow.get("LOGINID").toString();
					String severity = pndRow.get("DEVICENAME").toString();
					if(userVsAssociation.get(loginID) == null){
							userVsAssociation.put(loginID, new Vector<String>());
				            }
					userVsAssociation.get(loginID).add(severity);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
			OpManagerLogger.MSERR.log( "PushNotifications: Initialization Failed! " ,3);
		}
      }

	/**
	 * Runs a raw SQL join from business views through group members to logins. It appends each
	 * (member name, login) pair to bvUserVsMo, creating the user's list on first sight.
	 */
	private void initializeUserCache(String userID){
		String query = "SELECT distinct(GroupTable.MEMBERNAME),AaaLogin.LOGIN_ID FROM BusinessViewDetails inner join GroupTable on GroupTable.NAME=BusinessViewDetails.GROUPNAME " +
					   "inner join USERTOBUSINESSVIEWMAPPINGS on BusinessViewDetails.ID=USERTOBUSINESSVIEWMAPPINGS.BV_ID " +
					   "inner join AaaLogin on AaaLogin.LOGIN_ID=USERTOBUSINESSVIEWMAPPINGS.LOGIN_ID";
		// With no user given, the join limits the result to logins that have registered push
		// devices.
		if(userID == null){
			query += " INNER JOIN PushNotificationDevices pnd on pnd.loginID=AaaLogin.login_id";
		}else if(userID != null){
			query += " AND AaaLogin.LOGIN_ID IN ('"+userID+"')"; //No i18n
		}
		ResultSet rs = null;
		try{
			rs = NmsUtil.relapi.executeQuery(NmsUtil.relapi.getPreparedStatement(query));
			// Column 1 is the group member name, which notifyAlert compares with the alert source.
			// Column 2 is the login ID used as the map key.
			while(rs.next()){
				String deviceName = rs.getString(1);
				String loginID = rs.getString(2);
				if(!bvUserVsMo.containsKey(loginID)){
					bvUserVsMo.put(loginID,new ArrayList<String>());
					}
				bvUserVsMo.get(loginID).add(deviceName);
				}
			OpManagerLogger.MSERR.log("PushNotifications: Initialization of user cache..  "+bvUserVsMo.keySet(),4);
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			try{
			if(rs != null)
				rs.close();
		}catch(Exception ee){
			ee.printStackTrace();
			}
		}
	}
	
	/**
	 * Notifications count as enabled by default. A login with no PNSStatus row, or a database
	 * error, returns true.
	 */
	public boolean getNotificationStatus(long loginID){
		try{
			SelectQuery sq = new SelectQueryImpl(new Table("PNSStatus"));
			sq.addSelectColumn(new Column("PNSStatus", "*"));
			sq.setCriteria(new Criteria(new Column("PNSStatus", "LOGINID"), Long.valueOf(loginID), QueryConstants.EQUAL));
			DataObject dObj = DataAccess.get(sq);
			// A missing row means the user never changed the setting.
			if(dObj.isEmpty()){
				return true;
		    }
			Row row = dObj.getRow("PNSStatus");
			// Unboxes ENABLED directly, so the column must hold a Boolean.
			return (Boolean)row.get("ENABLED");
		}catch(DataAccessException dae){
			dae.printStackTrace();
			}return true;
		}
   
	public boolean getAppleGatewayAllowed(){
	   	return isAppleGatewayAllowed;
	   }
	
	public boolean getAndroidEnabled(){
	   	return isAndroidEnabled;
	   }
	
	/**
	 * Builds a PNSDevice from string properties and caches it. Customer logins also get their
	 * business-view members loaded so alerts can be limited to those sources.
	 */
	private void initializeDeviceProp(Properties deviceProp) throws InvalidDeviceTokenFormatException, DataAccessException{
		boolean isAndroid = Boolean.valueOf(deviceProp.getProperty("isAndroid"));
		// remove rather than getProperty, so the token is taken out of the caller's Properties.
		// The log line below then does not print it.
		String deviceToken = (String)deviceProp.remove("deviceToken");
		String loginID = deviceProp.getProperty("loginID");
		String deviceId = deviceProp.getProperty("deviceId");
		// lastRegister must be epoch milliseconds as a decimal string. A non-numeric value throws
		// NumberFormatException before the device is cached.
		Timestamp lastRegister = new Timestamp(Long.valueOf(deviceProp.getProperty("lastRegister")).longValue());
		OpManagerLogger.MSERR.log("INFO : Initiating deviceProps ::: "+deviceProp,4);
		
		PNSDevice device = new PNSDevice(deviceId, deviceToken, lastRegister, loginID, isAndroid);
		addDeviceToCache(device);
		// The login ID must also be numeric, because it is parsed to a long for the customer
		// check.
		if(UserUtil.getInstance().isCustomerLogin(Long.valueOf(loginID).longValue())){
			initializeUserCache(loginID);
		}else{
			OpManagerLogger.MSERR.log("INFO : This is not customer login hence skipping to update this user in cache "+deviceProp,4);
		}
	}

	/**
	 * Upsert of the user's ENABLED flag. It updates the existing row, or inserts one if none
	 * exists. It returns false only on DataAccessException.
	 */
	private boolean updatePNSStatusForUser(String loginID , boolean isNotificationEnabled ){
		try{
			SelectQuery sq = new SelectQueryImpl(new Table("PNSStatus"));
			sq.addSelectColumn(new Column("PNSStatus", "*"));
			sq.setCriteria(new Criteria(new Column("PNSStatus", "LOGINID"), loginID, QueryConstants.EQUAL));
			DataObject dObj = DataAccess.get(sq);
			if(!dObj.isEmpty()){
				UpdateQuery updateQuery = new UpdateQueryImpl("PNSStatus");
				updateQuery.setCriteria(new Criteria(new Column("PNSStatus", "LOGINID"), loginID, QueryConstants.EQUAL));
				updateQuery.setUpdateColumn("ENABLED", Boolean.valueOf(isNotificationEnabled));
				DataAccess.update(updateQuery);
				}
			else{
				DataObject pndRowObj = DataAccess.constructDataObject(); 
				Row pndRow = new Row("PNSStatus");
				pndRow.set("LOGINID" , loginID );
				pndRow.set("ENABLED" , Boolean.valueOf(isNotificationEnabled));
				pndRowObj.addRow(pndRow);
				DataAccess.add(pndRowObj);
			}
			return true;
		}catch (DataAccessException dae){
			dae.printStackTrace();
		}
			return false;
    }

	/**
	 * Keyed by device token rather than device ID. Re-registering a known token moves it to the
	 * given login and refreshes LASTREGISTER. Either branch writes the resulting DEVICEID back
	 * into deviceProps, which initializeDeviceProp needs next.
	 */
	private boolean updateDeviceToDB(Properties deviceProps){
		String deviceToken = deviceProps.getProperty("deviceToken");
		boolean success = false;
		try{
			SelectQuery sq = new SelectQueryImpl(new Table("PushNotificationDevices"));
			sq.addSelectColumn(new Column("PushNotificationDevices", "*"));
			sq.setCriteria(new Criteria(new Column("PushNotificationDevices", "DEVICETOKEN"), deviceToken, QueryConstants.EQUAL));
			DataObject dObj = DataAccess.get(sq);
			// A known token keeps its existing DEVICEID, so a re-registration replaces the cached
			// entry rather than adding a second one.
			if(!dObj.isEmpty()){
				UpdateQuery updateQuery = new UpdateQueryImpl( "PushNotificationDevices");
				updateQuery.setCriteria(new Criteria(new Column("PushNotificationDevices", "DEVICETOKEN"), deviceToken, QueryConstants.EQUAL));
				updateQuery.setUpdateColumn("LOGINID" , deviceProps.getProperty("loginID"));
				updateQuery.setUpdateColumn("LASTREGISTER", deviceProps.getProperty("lastRegister"));
				DataAccess.update(updateQuery);
				deviceProps.setProperty("deviceId",(dObj.getRow("PushNotificationDevices").getOriginalValue("DEVICEID").toString()));
			}else{
				// New tokens are inserted with their platform flag. The new DEVICEID is then read
				// back from the added row.
				DataObject pndObj = DataAccess.constructDataObject();
				Row pndRow = new Row("PushNotificationDevices");
				pndRow.set("DEVICETOKEN" , deviceToken);
				pndRow.set("LOGINID", deviceProps.getProperty("loginID"));
				pndRow.set("LASTREGISTER", deviceProps.getProperty("lastRegister"));
				pndRow.set("ISANDROID", deviceProps.getProperty("isAndroid"));
				pndObj.addRow(pndRow);
				DataAccess.add(pndObj);
				deviceProps.setProperty("deviceId",(pndObj.getRow("PushNotificationDevices").getOriginalValue("DEVICEID").toString()));
			}
			// Registering a device re-enables notifications for its owner, even if they were
			// turned off before.
			updatePNSStatusForUser(deviceProps.getProperty("loginID"), true);
			success = true;
			OpManagerLogger.MSERR.log("SUCCESS : Device Notifications Register with deviceProps in DB " ,4);
		}catch(Exception e){
			OpManagerLogger.MSERR.log("FAILURE : Device Notifications Register with deviceProps in DB " ,3);
			e.printStackTrace();
			}
		return success;
	}

    /**
     * Stamps the registration time, saves to the database and only then caches the device. If the
     * database step fails, nothing reaches the cache and pnsStatus is left as it was.
     */
    public synchronized void addDevice(Properties deviceProp) throws InvalidDeviceTokenFormatException, DataAccessException{
		deviceProp.setProperty("lastRegister", System.currentTimeMillis()+"");
		if(updateDeviceToDB(deviceProp)){
			initializeDeviceProp(deviceProp);
			pnsStatus = true;
		}
	}

	/**
	 * Adds or replaces the device in the map for its platform and records its ID under the owner's
	 * login, with no duplicates in that list.
	 */
	private void addDeviceToCache(PNSDevice device){
		String deviceId = device.getDeviceId();
		boolean isAndroid = device.isAndroid();
		// A re-registration with the same ID replaces the cached Device object and moves the ID
		// out of the previous user's mapping.
		Device previous = isAndroid ? pnsAndroidDevices.put(deviceId, device) : pnsAppleDevices.put(deviceId, device);
		// Example: a device ID cached for login 5 and now registered by login 7 is dropped from
		// login 5's list and added to login 7's.
		if(previous != null && !((PNSDevice)previous).getLoginId().equals(device.getLoginId())){
			removeUserMappingFordevice(((PNSDevice)previous).getLoginId(), deviceId);
		}
		// A user seen for the first time gets a fresh list. It is stored by the put below.
		ArrayList<String> userDevices = pnsLoginVsId.get(device.getLoginId());
		if(pnsLoginVsId.get(device.getLoginId()) == null){
			userDevices = new ArrayList<String>();
		}
		if(!userDevices.contains(deviceId)){
			userDevices.add(deviceId);
		}
		pnsLoginVsId.put(device.getLoginId(), userDevices);
		OpManagerLogger.MSERR.log("SUCCESS : updated new device properties in cache for "+deviceId,4);
	}

	/**
	 * Looks up the DEVICEID stored for a token. It returns null when the token is unknown or the
	 * query fails.
	 */
	private String getDeviceIdByToken(String deviceToken){
		try{
			SelectQuery sq = new SelectQueryImpl(new Table("PushNotificationDevices"));
			sq.addSelectColumn(new Column("PushNotificationDevices", "*"));
			sq.setCriteria(new Criteria(new Column("PushNotificationDevices", "DEVICETOKEN"), deviceToken, QueryConstants.EQUAL));
			DataObject dObj = DataAccess.get(sq);
			if (dObj.isEmpty()) {
				return null;
				}
			return dObj.getRow("PushNotificationDevices").getOriginalValue("DEVICEID").toString();
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Removes a device from the user's mapping, from both caches and from the database, and then
	 * recomputes pnsStatus. The device is found by token through the database, not the cache.
	 */
	public synchronized boolean removeDeviceDetails(String loginID, String deviceToken){
		try{
			String deviceId = getDeviceIdByToken(deviceToken);
			removeUserMappingFordevice(loginID, deviceId);
			removeDeviceInDB(deviceId);
			isPNSEnabled();
			return true;
		}catch(Exception e){
			e.printStackTrace();
			}
		return false;
		}

	/**
	 * Despite its name, it also removes the device from whichever platform map holds it before
	 * deleting the database row. Failures are only logged.
	 */
	public synchronized void removeDeviceInDB(String deviceId){
		try{
			if(pnsAndroidDevices.containsKey(deviceId)){
				pnsAndroidDevices.remove(deviceId);
			}else if(pnsAppleDevices.containsKey(deviceId)){
				pnsAppleDevices.remove(deviceId);
			}
			DataAccess.delete("PushNotificationDevices", new Criteria(new Column("PushNotificationDevices", "DEVICEID"), deviceId,QueryConstants.EQUAL));
			OpManagerLogger.MSERR.log("SUCCESS : Removed from the DB deviceId:"+deviceId,4);
		}catch(Exception e){
			OpManagerLogger.MSERR.log("FAILURE : Failed to remove the deviceId from DB : "+deviceId,4);
			e.printStackTrace();
		}
	}

	/**
	 * Drops one device ID from a user's list. It does nothing if the user or the ID is not mapped.
	 */
	private void removeUserMappingFordevice(String loginID, String deviceId){
		ArrayList<String> userDevices = pnsLoginVsId.get(loginID);
		if(userDevices != null && userDevices.contains(deviceId)){
			userDevices.remove(deviceId);
			pnsLoginVsId.put(loginID, userDevices);
			}
	}

	/**
	 * Removes the user's mapping and every device it listed from the platform caches. Database
	 * rows are left in place, so a restart reloads the devices if PNSStatus is enabled again.
	 */
	private void removeUserMappingForAllDevices(String loginID){
		ArrayList<String> userDevices = pnsLoginVsId.remove(loginID);
		if(userDevices != null){
			for(String deviceId:userDevices){
				if(pnsAndroidDevices.containsKey(deviceId)){
					pnsAndroidDevices.remove(deviceId);
				}
				else if(pnsAppleDevices.containsKey(deviceId)){
					pnsAppleDevices.remove(deviceId);
					}
				OpManagerLogger.MSERR.log("INFO : Removed from cache : "+deviceId,4);
				}
			}
		}
	
	/**
	 * Any exception from the feedback call counts as the Apple gateway being unreachable, and the
	 * caller stores the false result.
	 */
	private boolean iOS_feedbackServerRequest(){
		try{
			Push.feedback(pnsKeystore, pnsKeystorePassword, production);
		}catch(Exception e){
			OpManagerLogger.MSERR.log("PNS : IOS gateway (feedback.push.apple.com:2196 & gateway.sandbox.push.apple.com:2195) is not allowed hence skipping to send iOS app notifications , restart OpManager service required if iOS gateway allowed in your network.",3);
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Logs each pushed notification. For a failure it prints the exception and the Apple error
	 * response when there is one. An exception while logging is caught here so it cannot affect
	 * the send.
	 */
	public void iOS_notificationResponseLogger(List<PushedNotification> notifications){
		try{
			for (PushedNotification notification : notifications) {
				if (notification.isSuccessful()) {
					OpManagerLogger.MSERR.log("Push notification sent successfully ",4);
				}else{
					OpManagerLogger.MSERR.log("Failed to send notification",3);
					Exception theProblem = notification.getException();
					theProblem.printStackTrace();
					ResponsePacket theErrorResponse = notification.getResponse();
					if (theErrorResponse != null) {
						OpManagerLogger.MSERR.log("Push notification failed to send :  "+theErrorResponse.getMessage(),3);
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Collects the cached Device objects for a login, checking the Apple map before the Android
	 * map. It returns an empty list for unknown users.
	 */
	public List<Device> getDevices(String loginID){
		List<Device> devicesList = new ArrayList<Device>();
		ArrayList<String> devices= pnsLoginVsId.get(loginID);
		if(devices!=null && devices.size()>0){
			for(String device :devices){
				if(pnsAppleDevices.containsKey(device)){
					devicesList.add(pnsAppleDevices.get(device));
				}
				else if(pnsAndroidDevices.containsKey(device)){
					devicesList.add(pnsAndroidDevices.get(device));
					}
				}
			}return devicesList;
		}

	/**
	 * Returns every colName value stored for the login in the given table, as strings. It returns
	 * an empty list when there are no rows or the query fails.
	 */
	private List<String> getTableValues(String loginID, String tableName, String colName){
		List<String> toRet = new ArrayList<String>();
		try{
			SelectQuery sq = new SelectQueryImpl(new Table(tableName));
			sq.addSelectColumn(new Column(tableName, "*"));
			sq.setCriteria(new Criteria(new Column(tableName, "LOGINID"), loginID, QueryConstants.EQUAL));
			DataObject dObj = DataAccess.get(sq);
			if(!dObj.isEmpty()) {
				Iterator ite= dObj.getRows(tableName);
				while(ite.hasNext()){
					Row row = (Row)ite.next();
					toRet.add(row.get(colName).toString());
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return toRet;
	}

	/**
	 * Builds the settings map shown to a user: the chosen severities, the chosen sources, the
	 * enabled flag, flags for blocked gateways, and the certificate expiry state.
	 */
	public HashMap getNotificationSettingsForUser(String loginID){
		HashMap toRet = new HashMap();
		try{
			toRet.put("severity" , getTableValues(loginID, "PNSSeverity", "SEVERITY"));
			toRet.put("selectedDevices", getTableValues(loginID, "PNSAssociation", "DEVICENAME"));
			toRet.put("notificationEnabled", getNotificationStatus(Long.valueOf(loginID)));
			if(!isAppleGatewayAllowed){
					toRet.put("gatewayBlocked" , true);
				}
			if(!isAndroidEnabled){
                toRet.put("androidBlocked" , true);
			}
			// checkExpiry is called up to three times here. After the first successful read it
			// reuses the cached date. A failed read returns -1, which falls into this first
			// branch.
			if(checkExpiry() < 1) {
				toRet.put("errmsg", "expired");
			}
			else if(checkExpiry() < 10){
				toRet.put("errmsg", "toExpire");
				toRet.put("dateOfExpiry", checkExpiry());
			}
		}catch(Exception e){
			OpManagerLogger.MSERR.log("FAILURE : Unable to get the settings for the specified user:"+loginID,3);
			e.printStackTrace();
			}
		return toRet;
	}

	/**
	 * Replaces all of a user's rows in tableName with the comma-separated values in colVal and
	 * returns those values. The value "all" only deletes the rows and returns an empty vector.
	 */
	private Vector<String> updateUserSettingsInDB(String loginID, String colName, String colVal, String tableName){
		Vector<String> toRet = new Vector<String>();
		try{
			DataObject dObj = null;
			SelectQuery sq = new SelectQueryImpl(new Table(tableName));
			sq.addSelectColumn(new Column(tableName, "*"));
			sq.setCriteria(new Criteria(new Column(tableName, "LOGINID"), loginID, QueryConstants.EQUAL));
			dObj = DataAccess.get(sq);
			// "all" deletes even when the select found nothing. Other values delete only when rows
			// exist, before the new ones are inserted.
			if(!dObj.isEmpty() || colVal.equals("all")){
					DataAccess.delete(tableName, new Criteria(new Column(tableName, "LOGINID"), loginID, QueryConstants.EQUAL));
				}
			if(!colVal.equals("all")){
				DataObject pndRowObj = DataAccess.constructDataObject();
				// Example: "1,2" inserts two rows, one per value, and returns [1, 2]. Values are
				// not trimmed, so "1, 2" stores " 2".
				for(String value : colVal.split(",")){
					Row pnsRow = new Row(tableName);
					pnsRow.set("LOGINID" , loginID );
			    	pnsRow.set(colName, value);
					pndRowObj.addRow(pnsRow);
					toRet.add(value);
					}
				DataAccess.add(pndRowObj);
				}
			return toRet;
			}catch(Exception e){
				e.printStackTrace();
				}
			return toRet;
		}

	/**
	 * Stores the enabled flag first. Turning notifications off clears the user's filters and
	 * cached devices and stops there. Turning them on reloads the user's enabled devices and
	 * replaces whichever filters were supplied. A null severity or devices property leaves that
	 * filter as it is.
	 */
	public synchronized boolean updateNotificationSettings(Properties settingsProp){
		String loginID = settingsProp.getProperty("loginID");
		String severity = settingsProp.getProperty("severity");
		String devices = settingsProp.getProperty("devices");
		boolean isNotificationEnabled = Boolean.valueOf(settingsProp.getProperty("notificationEnabled")).booleanValue();
		updatePNSStatusForUser(loginID, isNotificationEnabled);
		if(!isNotificationEnabled){
			userVsSeverity.remove(loginID);
			userVsAssociation.remove(loginID);
			removeUserMappingForAllDevices(loginID);
			return true;
		}
		// Needed because disabling removed this user's devices from the cache. The PNSStatus row
		// has just been set to enabled, so the reload query now matches them.
		InitializeNotificationDevicesAndMapping(loginID);
		if(severity!=null){
			userVsSeverity.remove(loginID);
			Vector<String> toRet = updateUserSettingsInDB(loginID, "SEVERITY", severity, "PNSSeverity");
			// For "all" the map entry stays removed, which notifyAlert reads as no severity
			// filter.
			if(!severity.equals("all")){
				userVsSeverity.put(loginID, toRet);
				}
			}	
		if(devices!=null){
			userVsAssociation.remove(loginID);
			Vector<String> toRet = updateUserSettingsInDB(loginID, "DEVICENAME", devices, "PNSAssociation");
			if(!devices.equals("all")){
				userVsAssociation.put(loginID, toRet);
				}
			}
		OpManagerLogger.MSERR.log("PNS : Updated the notification settings : "+settingsProp,4);
		return true;
		}
	
	/**
	 * Sends a silent notification about entityID to the user's other Apple devices, skipping the
	 * one whose token made the request. Android devices in the user's list are not found in the
	 * Apple map and are skipped.
	 */
	public void removeOtherDevicesSilently(Properties deviceProp){
		String loginID = deviceProp.getProperty("loginID");
		String deviceToken = deviceProp.getProperty("deviceToken");
		String entityID = deviceProp.getProperty("entityID");
		List<Device> otherDeviceWithSameUser = new ArrayList<Device>();
		// Candidates are gathered under the lock, so the network send below does not block other
		// cache updates.
		synchronized (this) {
		ArrayList<String> devicesId = pnsLoginVsId.get(loginID);
		// The loop looks up each cached device ID in the Apple cache and skips the caller's own
		// device by token. A user with no mapping has no other devices.
		if(devicesId != null){
		for(String token : devicesId){
			Device other = pnsAppleDevices.get(token);
			if(other == null || deviceToken.equals(other.getToken()))
				continue;
			otherDeviceWithSameUser.add(other);
			}
		}
		}
		if(!otherDeviceWithSameUser.isEmpty()){
			sendSilentNotificationToOthers(entityID, otherDeviceWithSameUser);
			}
		}

	/**
	 * Builds the Apple payload: the aps block carries sound, the mutable-content flag, an action
	 * category, the title and body, and the severity as thread-id. Severity, source and entity sit
	 * beside aps. On JSONException it logs and returns whatever had been built so far.
	 */
	private String createAlertPayLoad(Properties alert) {
		String displayName = alert.getProperty("displayName");
		JSONObject jsonObj = new JSONObject();
		try {
			JSONObject contentJSON = new JSONObject();
			String actionCategory = "";
			contentJSON.put("sound", "default");
			contentJSON.put("mutable-content", 1);
			// A non-numeric severity throws NumberFormatException, which is not caught here and
			// reaches the queue worker.
			int severity = Integer.parseInt(alert.getProperty("severity"));
			// Example: severity 2 with who "Acknowledge" gives "CLEAR_UNACK". Severity 5 with who
			// "Unacknowledge" gives "ACK".
			if(severity < 5) {
				actionCategory = "CLEAR_";
			}
			actionCategory = actionCategory + ("Unacknowledge".equals(alert.getProperty("who")) ? "ACK" : "UNACK");
			contentJSON.put("category",actionCategory);
			JSONObject bodyJSON = new JSONObject();
			bodyJSON.put("title", displayName + roleName);
			String message = alert.getProperty("message");
			// Example: a 300-character message is cut to its first 279 characters plus "...",
			// giving 282.
			if (message.length() > 279) {// truncate long messages //No I18N
				message = message.substring(0, 279) + "..."; //No I18N
			}
			bodyJSON.put("body", message);
			contentJSON.put("alert", bodyJSON);
			contentJSON.put("thread-id", severity+"");
			jsonObj.put("aps", contentJSON);
			jsonObj.put("severity",severity);
			if("URL".equals(alert.getProperty("category"))){
				jsonObj.put("alarmCategory", "URL");
			}
			jsonObj.put("deviceName", alert.getProperty("source"));
			jsonObj.put("entityID", alert.getProperty("entity"));
		} catch (JSONException jse) {
			OpManagerLogger.MSERR.log("FAILURE : Unable to create a payload string with "+alert, 3);
		}
		return jsonObj.toString();
	}
	
	/**
	 * Applies three filters to every cached device of each enabled platform: the owner's chosen
	 * severities, the owner's chosen sources, and, for customer logins, the business-view members.
	 * A device passes a filter when the owner has no entry for it. Android tokens go out in one
	 * FCM request, and Apple devices in one javapns batch.
	 */
	public void notifyAlert(Properties alert) {
		String severity=alert.getProperty("severity");
		String source=alert.getProperty("source");
		if (pnsAndroidDevices.size()>0 && isAndroidEnabled) {
			List<String> androidDevices = new ArrayList<String>();
			synchronized (this) {
			for (Device device : pnsAndroidDevices.values()) {
				String loginID = ((PNSDevice) device).getLoginId();
				List<String> selectedSeverity = userVsSeverity.get(loginID);
				// Example: an owner who chose severities [1, 2] gets nothing for severity "3". An
				// owner with no severity entry gets every severity.
				if (selectedSeverity == null || selectedSeverity.contains(severity)) {
					List<String> selectedDevices = userVsAssociation.get(loginID);
					if (selectedDevices == null || selectedDevices.contains(source)) {
						List<String> deviceList = bvUserVsMo.get(loginID);
						if (deviceList != null) {
							if (deviceList.contains(source)) {
								androidDevices.add(device.getToken());
							}
						} else {
							androidDevices.add(device.getToken());
						}
					}
				}
			}
			}
			if (androidDevices.size() > 0) {
				sendPushNotificationToAndroid(androidDevices, alert);
			}
		}

		// Read after the Android send, so a failed Apple send in an earlier alert skips this
		// branch for every later alert.
		if (pnsAppleDevices.size()>0 && isAppleGatewayAllowed) {
			List<Device> appleDevices = new ArrayList<Device>();
			synchronized (this) {
			for (Device device : pnsAppleDevices.values()) {
				String loginID = ((PNSDevice) device).getLoginId();
				List<String> selectedSeverity = userVsSeverity.get(loginID);
				if (selectedSeverity == null || selectedSeverity.contains(severity)) {
					List<String> selectedDevices = userVsAssociation.get(loginID);
					if (selectedDevices == null || selectedDevices.contains(source)) {
						List<String> deviceList = bvUserVsMo.get(loginID);
						if (deviceList != null) {
							if (deviceList.contains(source)) {
								appleDevices.add(device);
							}
						} else {
							appleDevices.add(device);
						}
					}
				}
			}
			}
			if (appleDevices.size() > 0) {
				String payloadStr = createAlertPayLoad(alert);
				send(payloadStr, appleDevices);
			}
		}
	}

	/**
	 * The payload carries only content-available and the entity ID, with no alert text, so the
	 * receiving apps can refresh without showing a notification.
	 */
	private void sendSilentNotificationToOthers(String entityID, List<Device> otherDevices){
		String silentPayloadJSON = "{'aps':{'content-available':1},'entityID':'"+entityID+"'}";
		send(silentPayloadJSON, otherDevices);
		OpManagerLogger.MSERR.log("SUCCESS : Silent Notification sent to :"+otherDevices +" for the following entity ::: "+entityID,4);
		}

	/**
	 * Sends one payload to all the given Apple devices. Any exception disables iOS sending for the
	 * rest of the process by clearing isAppleGatewayAllowed.
	 */
	public void send(String rawJSON, List<Device> appleDevices){
		PushedNotifications notifications = null;
		List<PushedNotification> pushedNotificationResponse = null;
		try{
			PNSPayload payload = PNSPayload.fromJSON(rawJSON);
			// Example: 49 devices go through the single-threaded call. 50 or more are spread over
			// notification_threads threads.
			if(appleDevices.size()<50){
				notifications = Push.payload(payload, pnsKeystore, pnsKeystorePassword, production, appleDevices);
				}
			else{
				notifications = Push.payload(payload, pnsKeystore, pnsKeystorePassword, production, notification_threads, appleDevices);
				}
			 iOS_notificationResponseLogger((List)notifications);
		     }catch(Exception e){
				OpManagerLogger.MSERR.log("FAILURE : Unable to send push notification :"+appleDevices+ " , Hence stopping the incoming iOS app notifications",3);
				e.printStackTrace();
				isAppleGatewayAllowed = false;
			}
		}

	/**
	 * Only opens and closes a connection to the FCM URL. Failing to connect disables Android
	 * alerts and makes the settings report "androidBlocked".
	 */
	private void sendTestPushNotificationToAndroid(){
		try {
			URL url = new URL(fcm_notify_url);
			HttpURLConnection connection = (HttpURLConnection)url.openConnection();
			connection.connect();
			connection.disconnect();
		} catch(Exception ex) {
			OpManagerLogger.MSERR.fail("FAILURE : Unable to send android push notification \nError:", ex);
			isAndroidEnabled = false;
		}
	}
	
	/**
	 * Posts one FCM request covering all the given tokens, using the legacy key-based
	 * Authorization header. It reads the JSON response and logs how many deliveries failed. Every
	 * exception is logged and swallowed, so one failed request does not disable Android sending.
	 */
	private void sendPushNotificationToAndroid(List<String> androidDevices, Properties alert){
	   	try {
	   		URL url = new URL(fcm_notify_url);
	   		HttpURLConnection connection = (HttpURLConnection)url.openConnection();
	   		connection.setUseCaches(false);
	   		connection.setDoInput(true);
	   		connection.setDoOutput(true);
	   		// The connect timeout is 1 second. A response stalled for 10 seconds is given up, so
	   		// the single queue worker moves on.
	   		connection.setConnectTimeout(1000);
	   		connection.setReadTimeout(10000);
	   		connection.setRequestMethod("POST");
	   		connection.setRequestProperty("Authorization", "key=" + fcm_auth_key);
	   		connection.setRequestProperty("Content-Type", "application/json");
	   		connection.setRequestProperty("project_id", fcm_project_id);

	   		// A null payload means JSON building failed. Nothing is written to the connection in
	   		// that case.
	   		String jsonString = createAndroidAlertPayload(androidDevices, alert);
	   		if (jsonString != null && !jsonString.isEmpty()) {
	   			OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream());
	   			writer.write(jsonString);
	   			writer.flush();
	   			writer.close();

	   			InputStream is = connection.getInputStream();
	   			// The \A delimiter makes Scanner return the whole response body as one token.
	   			String responseString = new Scanner(is, "UTF-8").useDelimiter("\\A").next();
	   			JSONObject response = new JSONObject(responseString);
	   			is.close();

	   			OpManagerLogger.MSERR.log("Android Push notification response data:  "+ response.toString(),4);
	   			// FCM reports per-token results. A positive failure count means some tokens were
	   			// rejected while the rest may still have been delivered.
	   			if(response.getInt("failure")>0){
	   				OpManagerLogger.MSERR.log("FAILURE : Unable to send android push notification to "+ response.getInt("failure") + " device(s)",3);
	   				}
	   			}
	   		else{
	   			OpManagerLogger.MSERR.log("FAILURE : Unable to get JSON data for android push notification :"+jsonString,3);
	   		}
	   	}catch(Exception ex){
	   		OpManagerLogger.MSERR.log("FAILURE : Unable to send android push notification :"+androidDevices,3);
	   		ex.printStackTrace();
	   	}
	}

	/**
	 * Maps each Device to its token, in the same order.
	 */
	private ArrayList<String> getDeviceTokensArrayList(ArrayList<Device> androidDevices){
		ArrayList<String> deviceTokens = new ArrayList<String>();
		for(Device token:androidDevices){
			deviceTokens.add(token.getToken());
		}return deviceTokens;
	}
	   
	/**
	 * Builds an FCM data message addressed to every token in registration_ids. The title is the
	 * display name, the role suffix, " | " and the text severity. The entity is used as both tag
	 * and detail_id. It returns null if building fails.
	 */
	private String createAndroidAlertPayload(List<String> androidDevices, Properties alert){
	   	try {
	   		JSONObject jsonData = new JSONObject();
	   		jsonData.put("registration_ids", new JSONArray(androidDevices));
	   		JSONObject messageData = new JSONObject();
	   		messageData.put("title",alert.getProperty("displayName") + roleName+" | "+alert.getProperty("stringseverity"));
	   		messageData.put("body",alert.getProperty("message"));
	   		messageData.put("sound","default");
	   		messageData.put("tag",alert.getProperty("entity"));
	   		messageData.put("detail_id",alert.getProperty("entity"));
            if("URL".equals(alert.getProperty("category"))){
	   		    messageData.put("alarmCategory", "URL");
	   	   	}
	   		messageData.put("deviceName",alert.getProperty("source"));
	   		jsonData.put("data", messageData);
	   		jsonData.put("restricted_package_name", "com.calvodex.opm");
	   		jsonData.put("priority","high");
	   		// Time to live is 60 seconds, so FCM drops the message if the device cannot be reached
	   		// within a minute.
	   		jsonData.put("time_to_live", 60);
	   		return jsonData.toString();
	   	}
	   	catch(Exception ex){
	   		OpManagerLogger.MSERR.log("FAILURE : Exception occurred during JSON creation for Android Push Notification :"+ex,3);
	   		ex.printStackTrace();
	   	}
	    return null;
	}
	
	/**
	 * Turns notifications off in the database and drops the user's filters and cached devices. The
	 * device rows stay, so re-enabling through updateNotificationSettings brings them back.
	 */
	public synchronized void disableAppNotification(String loginID){
		updatePNSStatusForUser(loginID, false);
		userVsSeverity.remove(loginID);
		userVsAssociation.remove(loginID);
		removeUserMappingForAllDevices(loginID);
	}

	/**
	 * The queue is unbounded, so put does not wait for space. A null alert is ignored rather than
	 * queued.
	 */
	public void addAlertToQueue(Properties alert) {
		try {
			if(alert != null) {
			queue.put(alert);
		    }
		} catch(Exception ex) {
			OpManagerLogger.MSERR.log("Unable to add to App Notification Queue "+ex,4);
			ex.printStackTrace();
		}
	}
	
	/**
	 * True when the login has at least one registered device row, whatever its PNSStatus. A query
	 * failure returns false.
	 */
	public boolean isMobileAppEnabled(long loginID){
		try{
			SelectQuery sq = new SelectQueryImpl(new Table("PushNotificationDevices"));
			sq.addSelectColumn(new Column("PushNotificationDevices", "*"));
			sq.setCriteria(new Criteria(new Column("PushNotificationDevices", "LOGINID"), Long.valueOf(loginID), QueryConstants.EQUAL));
			DataObject dObj = DataAccess.get(sq);
			if(dObj.isEmpty()){
				return false;
			}
		}catch(Exception e){
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * Consumes alerts one at a time in arrival order. An exception from one alert is logged and
	 * the loop moves on to the next queued alert.
	 */
	class AppNotificationThread implements Runnable {
		
	    /**
	     * The inner catch keeps one bad alert from ending the loop. The outer catch ends the
	     * worker, for example when take is interrupted, and after that no queued alert is sent.
	     */
	    @Override
	    public void run() {
		    try {
			    while(true) {
			        // Blocks until an alert is queued, so the worker uses no CPU while idle.
			        Properties alert = queue.take();
			        try {
			            notifyAlert(alert);
			        } catch(Exception ex) {
			            OpManagerLogger.MSERR.log("Exception occurred while sending App Notification "+ex, 4);
			            ex.printStackTrace();
			        }
		        }
		    } catch(Exception e) {
			    OpManagerLogger.MSERR.log("Exception occurred while sending App Notification "+e, 4);
			    e.printStackTrace();
		    }
		}
	}

}
