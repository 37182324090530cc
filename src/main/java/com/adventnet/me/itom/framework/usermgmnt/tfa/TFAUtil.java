/*
 * Manages two-factor authentication through database tables. A single TFAConfig row holds the
 * method (email or authenticator app) and the cookie validity in days, and one
 * AaaUserTwoFactorDetails row per user binds that user to the handler class. configureTFA writes
 * the user rows through setupTFA before the config row, then runs token cleanup and stops the
 * reminder. disableTFA empties all four tables and resets cached state. The static isTFAEnabled
 * cache and the showMandateTFA flag are shared with the schedulers and the reminder task.
 */
package com.adventnet.me.itom.framework.usermgmnt.tfa;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.me.itom.framework.FrameworkUtil;
import com.adventnet.me.itom.framework.MandateSkipUtil;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.cache.ITOMCacheUtil;
import com.adventnet.me.opmanager.server.util.APIThreadLocal;
import com.adventnet.me.opmanager.server.util.GetModuleListener;
import com.adventnet.me.opmanager.server.util.OpManagerAPICache;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.UserContactInfoUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.Writer;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpSession;

public class TFAUtil {

	public static final String TOTP_APP_NOT_CONFIGURED = "totpAppNotConfigured";
	public static final String COOKIE_PREFIX = "ITOM-TFA-";
	public static final String TOTP = "TOTP_AUTHENTICATOR";
	public static final String EMAIL = "EMAIL";
	
	/**
	 * Used as both width and height, in pixels, of the QR image built by getQR.
	 */
	public static final int QR_DIMENSION = 115;
			
	public static final String CONFIG_QR = "CONFIG_QR";
	public static final String TOTP_SECRET = "totp_secret";
	public static final String TOTP_LABEL = "TOTP_LABEL";

	/**
	 * Session keys that clearTFASessionAttributes removes one by one.
	 */
	private static final List<String> TFA_SESSION_ATTRIBUTES = Arrays.asList("maskedEmail", "TFA_USER_EMAIL", "lockTimeout", TOTP_APP_NOT_CONFIGURED, CONFIG_QR, TOTP_SECRET, TOTP_LABEL, TOTP_APP_NOT_CONFIGURED);

	/**
	 * Stays null until the first isTFAEnabled call loads it from TFAConfig. configureTFA and
	 * disableTFA then set it directly, so rows changed by other code are not reflected here.
	 */
	private static Boolean isTFAEnabled = null;

	/**
	 * 2*7*24*60*60*1000 = 1,209,600,000 ms, the delay startTFAReminder adds to the last skip time.
	 */
	public static Long twoWeeks = Long.valueOf(2 * 7 * 24 * 60 * 60 * 1000l);
	
	/**
	 * Set false by configureTFA and by startTFAReminder when a skip time exists or TFA is on. Set
	 * true by disableTFA, by the reminder task, or when no skip time exists.
	 */
	public static boolean showMandateTFA = true;
	
	/**
	 * Both schedulers are created lazily. Shutting one down does not reset its field to null.
	 */
	private static ScheduledExecutorService tokenCleanupScheduler = null; 
	private static ScheduledExecutorService tfaReminder = null;
	
	/**
	 * Configure TFA
	 * 
	 * @param tfaType
	 * @param cookieValidity
	 * @return
	 */
	public static boolean configureTFA(String tfaType, int cookieValidity) {
		// Returns false with no changes when EMAIL is requested without primary mail server
		// settings. If the stored type matches, only the validity changes. Otherwise existing TFA
		// data is wiped and rebuilt. For example, stored EMAIL with a call for TOTP and 7 clears
		// caches, runs disableTFA, then creates TOTP rows with validity 7. Any exception gives
		// false.
		try {
			if(EMAIL.equals(tfaType) && !NmsUtil.hasPrimaryMailServerSettings()) {
				return false;
			}
			
			DataObject dobj = DataAccess.get("TFAConfig", (Criteria) null);
			
			if (!dobj.isEmpty()) {
				Row config = dobj.getFirstRow("TFAConfig");
				// Same type: COOKIE_VALIDITY is updated on every row. The early return skips the
				// audit, feature tracking and reminder stop below.
				if(tfaType.equals(config.get("TFA_TYPE"))) {
					UpdateQuery  upd = new UpdateQueryImpl("TFAConfig");
					upd.setUpdateColumn("COOKIE_VALIDITY", cookieValidity);
					upd.setCriteria(null);
					DataAccess.update(upd);
					return true;
				} else {
					// A type change first removes all config, TOTP, token and per-user rows, so
					// the rows added below are not duplicated.
					clearTFACache();
					disableTFA();
				}
			}
			
			dobj = DataAccess.constructDataObject();
			Row config = new Row("TFAConfig");
			config.set("TFA_TYPE", tfaType);
			config.set("COOKIE_VALIDITY", cookieValidity);
			dobj.addRow(config);
			
			// User rows are written before the TFAConfig row; if setupTFA fails, TFAConfig is
			// not added and false is returned.
			if (!setupTFA(tfaType)) {
				return false;
			}
			// Runs only after the user rows exist, so a failed setup leaves no TFAConfig row.
			DataAccess.add(dobj);
			// Setting the cache directly avoids a later re-query in isTFAEnabled.
			isTFAEnabled = true;
			// Purges tokens older than the new validity right away instead of waiting for the
			// daily run.
			twoFactorTokenCleanUp();

			// adding Data to Audit
			String auditMessage = MessageFormat.format(NmsUtil.GetString("webclient.usermgmt.tfa.configure.auditmsg"), tfaType, cookieValidity);
            // The audit operation id is looked up by key and parsed from its string form.
            AuditUtil.getInstance().doAudit(Long.valueOf(Long.parseLong(OpManagerServerUtil.auditOperations.get("webclient.audit.tfa.enable").toString())), auditMessage, 3, null);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		// Reached only on first setup or a type change, never on a validity-only update.
		APIDBUtil.getInstance().updateMETrackFeatureDetails("UM_TFA");
		showMandateTFA = false;
		stopTFAReminder();
		return true;
	}

	/**
	 * Get uri as String and return Base64 encoded QR code.
	 * 
	 * @param uri
	 * @return
	 */
	private static String getQR(String uri) {
		// Encodes the URI as a QR_DIMENSION-square QR code with zero quiet-zone margin. It returns
		// a PNG data URI, or null on any failure.
		try {
			Writer writer = new QRCodeWriter();
			Map<EncodeHintType, Object> options = new HashMap<EncodeHintType, Object>(1);
			options.put(EncodeHintType.MARGIN, 0);
			BitMatrix matrix = writer.encode(uri, BarcodeFormat.QR_CODE, QR_DIMENSION, QR_DIMENSION, options);

			BufferedImage bufferedImage = MatrixToImageWriter.toBufferedImage(matrix);

			return getImageBase64(bufferedImage);
		} catch (Exception ex) {
			OpManagerLogger.printLog(1, "Exception in generating QRBarCode" + ex);
			return null;
		}
	}


	/**
	 * convert Buffered Image to Base64 encoded string
	 * 
	 * @param image
	 * @return base64 encoded string
	 */
	public static String getImageBase64(BufferedImage image) {
		// The "data:image/png;base64," prefix lets the result be used directly as an image source.
		// Any exception yields null.
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ImageIO.write(image, "png", baos);
			String encodedImage = new String(Base64.getEncoder().encodeToString(baos.toByteArray()));

			if (encodedImage == null) {
				return null;
			}

			return "data:image/png;base64," + encodedImage;
		} catch (Exception e) {
			OpManagerLogger.printLog(1, "Exception in converting image to Base64" + e);
			return null;
		}
	}

	/**
	 * Configure TFA for all the users
	 * 
	 * @return boolean
	 */
	private static boolean setupTFA(String tfaType) {
		String tfaHandlerClass = getTFAClass(tfaType);
		// An unknown type fails before any database write.
		if (tfaHandlerClass == null) {
			return false;
		}

		try {
			// Every AaaUser row gets an enabled detail row with an empty password. All rows are
			// added in one call, so a DataAccessException there returns false.
			DataObject dObj = DataAccess.get("AaaUser", (Criteria) null);
			Iterator<Row> users = dObj.getRows("AaaUser");
			DataObject tfaConfigDO = DataAccess.constructDataObject();
			while (users.hasNext()) {
				Row userRow = users.next();
				Long userId = (Long) userRow.get("USER_ID");

				Row userConfigRow = new Row("AaaUserTwoFactorDetails");
				userConfigRow.set("USER_ID", userId);
				userConfigRow.set("TWOFACTORAUTHIMPL", tfaHandlerClass);
				userConfigRow.set("ENABLED", true);
				userConfigRow.set("TWOFACTORPASSWORD", "");

				tfaConfigDO.addRow(userConfigRow);
			}

			PersistenceDBUtil.getPersistence().add(tfaConfigDO);
			// TOTP secrets are generated only after the per-user rows are stored.
			if (TOTP.equals(tfaType)) {
				TOTPTwoFactorAuth.generateUserTOTPConfig();
			}
		} catch (DataAccessException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	private static String getTFAClass(String tfaType) {
		String tfaHandlerClass;

		// A string switch throws NullPointerException on a null type. Unknown values return null.
		switch (tfaType) {
		case EMAIL:
			tfaHandlerClass = MailTwoFactorAuth.class.getCanonicalName();
			break;

		case TOTP:
			tfaHandlerClass = TOTPTwoFactorAuth.class.getCanonicalName();
			break;

		default:
			return null;
		}

		return tfaHandlerClass;
	}

	/**
	 * Disable TFA
	 */
	public static void disableTFA() {
		// A null criteria makes each delete remove every row of its table.
		DeleteQuery deleteTFA = new DeleteQueryImpl("TFAConfig");
		deleteTFA.setCriteria(null);

		DeleteQuery deleteTOTP = new DeleteQueryImpl("TOTPDetails");
		deleteTOTP.setCriteria(null);

		DeleteQuery deleteTFAtokens = new DeleteQueryImpl("TFATokenDetails");
		deleteTFAtokens.setCriteria(null);

		DeleteQuery deleteMickeyTFA = new DeleteQueryImpl("AaaUserTwoFactorDetails");
		deleteMickeyTFA.setCriteria(null);

		try {
			// A DataAccessException stops the remaining deletes, but the cache and flag reset
			// below still runs.
			PersistenceDBUtil.getPersistence().delete(deleteTFA);
			PersistenceDBUtil.getPersistence().delete(deleteTOTP);
			PersistenceDBUtil.getPersistence().delete(deleteMickeyTFA);
			PersistenceDBUtil.getPersistence().delete(deleteTFAtokens);
		} catch (DataAccessException e) {
			e.printStackTrace();
		}

		clearTFACache();
		isTFAEnabled = false;
		showMandateTFA = true;
		MandateSkipUtil.updateLastMandateSkipTime("TFA_LastSkipTime");
	}

	/**
	 * Clear cache and active locks
	 */
	private static void clearTFACache() {
		// Shared by configureTFA and disableTFA so in-memory OTP data and account locks match the
		// tables.
		TOTPTwoFactorAuth.loadTOTPInfo();
		MailTwoFactorAuth.clearMailOTPCache();
		TFAAccountLockManager.clearLocks();
	}

	/**
	 * @return TFA Config as Map
	 */
	public static Map<String, Object> getTFAConfig() {
		// With no config row, the map holds only "enabled" as false plus "isEmailIdConfigured". If
		// the read throws, the map can be empty.
		Map<String, Object> configMap = new HashMap<String, Object>();
		try {
			DataObject dobj = DataAccess.get("TFAConfig", (Criteria) null);
			if (!dobj.isEmpty()) {
				Row config = dobj.getFirstRow("TFAConfig");
				configMap.put("tfaType", config.get("TFA_TYPE"));
				configMap.put("cookieValidity", config.get("COOKIE_VALIDITY"));
				configMap.put("enabled", Boolean.TRUE);
			} else {
				configMap.put("enabled", Boolean.FALSE);
			}

			configMap.put("isEmailIdConfigured", isEmailIdConfigured());
			
		} catch (DataAccessException e) {
			e.printStackTrace();
		}
		return configMap;
	}

	/**
	 * setup TFA for new user
	 * 
	 * @param userId
	 */
	public static void handleNewUser(Long userId) {
		Map<String, Object> details = getTFAConfig();
		// Does nothing unless TFA is on. regenerateTOTPSecret then acts only when the configured
		// type is TOTP.
		if ((Boolean) details.get("enabled")) {
			try {
				DataObject tfaConfigDO = DataAccess.constructDataObject();
				String tfaHandlerClass = getTFAClass((String) details.get("tfaType"));

				Row userConfigRow = new Row("AaaUserTwoFactorDetails");
				userConfigRow.set("USER_ID", userId);
				userConfigRow.set("TWOFACTORAUTHIMPL", tfaHandlerClass);
				userConfigRow.set("ENABLED", true);
				userConfigRow.set("TWOFACTORPASSWORD", "");
				tfaConfigDO.addRow(userConfigRow);

				PersistenceDBUtil.getPersistence().add(tfaConfigDO);

				regenerateTOTPSecret(userId);
			} catch (DataAccessException e) {
				e.printStackTrace();
			}
		}
	}

	public static String generateRandomPassword() {
		SecureRandom gen = new SecureRandom();
		// nextInt(900000) gives 0–899999, so the result is always six digits, 100000–999999. For
		// example, 42 becomes "100042".
		Integer in = 100000 + gen.nextInt(900000);
		return in.toString();
	}

	/**
	 * * clean two factor token details after cookie validity time
	 */
	public static void twoFactorTokenCleanUp() throws Exception {
		try {
			Calendar calendar = Calendar.getInstance();
			// The cutoff is now minus cookieValidity days. With validity 30, tokens created 30 or
			// more days ago are deleted. With no config the default 0 puts the cutoff at now, so
			// every existing token goes.
			calendar.add(Calendar.DATE, -((Integer)(getTFAConfig().getOrDefault("cookieValidity", 0))).intValue());
			Criteria criteria = new Criteria(Column.getColumn("TFATokenDetails", "CREATED_TIME"), calendar.getTimeInMillis(), QueryConstants.LESS_EQUAL);
			DataAccess.delete(criteria);
			OpManagerLogger.printLog(3, "Two factor token cleanup completed successfully ");
		} catch (Exception ex) {
			// Failures are logged, not rethrown, despite the throws clause.
			OpManagerLogger.printLog(1, "Exception in cleaning two factor token details " + ex);
		}

	}
	
	public static void regenerateTOTPSecret(Long userId) {
		// Only for TOTP. After a new secret is made, the user's stored tokens are deleted so none
		// issued under the old secret remain.
		if (TOTP.equals(getTFAConfig().get("tfaType"))) {
			TOTPTwoFactorAuth.generateUserTOTPConfig(userId.longValue());
			
			try {
				DeleteQuery deleteTFATokens = new DeleteQueryImpl("TFATokenDetails");
				deleteTFATokens.setCriteria(new Criteria(Column.getColumn("TFATokenDetails", "USER_ID"), userId, QueryConstants.EQUAL));
				PersistenceDBUtil.getPersistence().delete(deleteTFATokens);
			} catch (DataAccessException e) {
				e.printStackTrace();
			}
		}
	}

	public static List<String> getUsersWithoutEmail() {
		List<String> users = new ArrayList<String>();
		SelectQuery usersQuery = new SelectQueryImpl(Table.getTable("AaaUser"));
		// A left join keeps users that have no ContactDetails row at all.
		usersQuery.addJoin(new Join("AaaUser", "ContactDetails", new String[]
				{ "USER_ID" }, 
				new String[]
				{ "USERID" }, Join.LEFT_JOIN));
		// Excludes users whose FIRST_NAME is csreporter or whose DESCRIPTION is NOC_USERDetails.
		usersQuery.setCriteria(
				new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), "csreporter", QueryConstants.NOT_EQUAL)
				.and(Column.getColumn("AaaUser", "DESCRIPTION"), "NOC_USERDetails", QueryConstants.NOT_EQUAL));
		usersQuery.addSelectColumn(Column.getColumn(null, "*"));
		
		try {
			DataObject dObj = DataAccess.get(usersQuery);
			Iterator<Row> userRows = dObj.getRows("AaaUser");
			while(userRows.hasNext()) {
				Row userRow = userRows.next();
				// The contact row is matched on USERID within the fetched DataObject. A missing
				// row, or a null or empty EMAILID, adds the user's FIRST_NAME to the list.
				Row contactRow = dObj.getRow("ContactDetails", new Criteria(Column.getColumn("ContactDetails", "USERID"), userRow.get("USER_ID"), QueryConstants.EQUAL));
				if(contactRow == null) {
					users.add((String)userRow.get("FIRST_NAME"));
				} else {
					String email = (String)contactRow.get("EMAILID");
					if (email == null || "".equals(email)) {
						users.add((String)userRow.get("FIRST_NAME"));
					}
				}
			}
			
		} catch (DataAccessException e) {
			e.printStackTrace();
		}
		
		return users;
	}
	
	public static void startTFATokenCleanupScheduler() {
		// A second call is a no-op while the field is set.
		if (tokenCleanupScheduler != null) {
			return;
		}
		
		Runnable task = new Runnable() {
			@Override
			public void run() {
				try {
					TFAUtil.twoFactorTokenCleanUp();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		
		tokenCleanupScheduler = Executors.newSingleThreadScheduledExecutor();
		// The first run is immediate, then every 86,400 seconds on one thread.
		tokenCleanupScheduler.scheduleAtFixedRate(task, 0, TimeUnit.DAYS.toSeconds(1), TimeUnit.SECONDS);
	}
	
	public static void shutdownTFATokenCleanupScheduler() {
		if(tokenCleanupScheduler != null) {
			// The field is not reset, so a later start call returns early without rescheduling.
			tokenCleanupScheduler.shutdown();
		}
	}
	
	public static boolean isEmailIdConfigured() {
		try {
			// Without an API thread-local context there is no current user, so the answer is
			// false.
			if (APIThreadLocal.get() == null) {
				return false;
			}
			Long userId = APIUtil.getInstance().getUserId();
			Properties contactInfo = UserContactInfoUtil.getInstance().getLoginContactDetails(userId.longValue());
			String email = contactInfo.getProperty("eId");
			// Only a null "eId" counts as missing. An empty string still returns true.
			if (email == null) {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	public static boolean isTFAEnabled() {
		try {
			if(isTFAEnabled == null) {
				// A missing "enabled" key defaults to false. The loaded value is cached for later
				// calls.
				isTFAEnabled = ((Boolean) getTFAConfig().getOrDefault("enabled", false)).booleanValue();
			}
		} catch(Exception e) {
			e.printStackTrace();
			return false;
		}
		
		return isTFAEnabled;		
	}
	
	/**
	 * @param userId
	 * @return mail id if configured else null
	 */
	public static String getUserEmailId(Long userId) {
		// Returns the "eId" property, or null when none is stored.
		Properties contactInfo = UserContactInfoUtil.getInstance().getLoginContactDetails(userId.longValue());
		return contactInfo.getProperty("eId");
	}
	
	public static void updateContactDetails(Long userId, String emailId) {
		UserContactInfoUtil.getInstance().updateEmailId(userId, emailId);
		// The change is forwarded only for product id 4 with context 1, or for the MSP edition
		// with server role 1.
		if (FrameworkUtil.getProductId() == 4 && FrameworkUtil.getProductContext() == 1 || (NmsUtil.isMSPEdition && NmsUtil.getServerRole() == 1)) {
			Properties contactProps = new Properties();
			Map<String, Object> userMap = new HashMap<String,Object>();
			ITOMCacheUtil cacheUtil = ITOMCacheUtil.getInstance();
			OpManagerAPICache apicache = (OpManagerAPICache) cacheUtil.get("userIdcache", userId);
			String userName = apicache.getUserName();
			String domainName = apicache.getDomainName();
			// A null domain is sent as the literal string "NULL".
			if (domainName == null) {
				domainName = "NULL";
			}
			userMap.put("userId", userId.longValue());
			contactProps.put("userName", userName);
			contactProps.put("domainName", domainName);
			contactProps.put("userId", userId);
			contactProps.setProperty("emailId",emailId);
			userMap.put("contacts", contactProps);
			OpManagerLogger.printLog(4, "Sending update contact details request to probes for the user ::::" + userName);
			GetModuleListener.getInstance().sendData("Update", userMap, 401, null, 1);
		}
		
	}

	public static void startTFAReminder() {
		// The system property is compared case-insensitively. Only "true" skips the prompt.
		String skipMandateTFAProp = System.getProperty("skipMandateTFA", "false");
		boolean skipMandateTFA = "true".equalsIgnoreCase(skipMandateTFAProp);
		if(isTFAEnabled() || skipMandateTFA) {
			showMandateTFA = false;
			return;
		}
		
		if(tfaReminder == null) {
			tfaReminder = Executors.newSingleThreadScheduledExecutor();
		}
		
		try {
			Long lastSkipTime = MandateSkipUtil.getLastMandateSkipTime("TFA_LastSkipTime");
			// With no recorded skip, the prompt shows now and no task is scheduled.
			if(lastSkipTime == null) {
				showMandateTFA = true;
				return;
			}
			showMandateTFA = false;
			Long currentTime = System.currentTimeMillis();
			// Delay = last skip + two weeks − now, floored at 0. A skip three days ago gives
			// 1,209,600,000 − 259,200,000 = 950,400,000 ms, about 11 days.
			Long delay = (lastSkipTime + twoWeeks) - currentTime;
			delay = delay < 0? 0: delay;
			Runnable task = new Runnable() {
				@Override
				public void run() {
					// When the delay elapses, the prompt is shown again, the executor shuts down
					// and the skip record is deleted.
					showMandateTFA = true;
					stopTFAReminder();	
				}
			};
			tfaReminder.schedule(task, delay, TimeUnit.MILLISECONDS);
		} catch (Exception e) {
			OpManagerLogger.printLog(1, "Exception occurred while starting TFA Reminder " + e);
		}
	}
	
	private static void stopTFAReminder() {
		// Acts only if startTFAReminder created an executor. It then also deletes the stored TFA
		// skip time.
		if(tfaReminder != null) {
			tfaReminder.shutdown();
			MandateSkipUtil.deleteLastSkipTime("TFA_LastSkipTime");
		}
	}

	public static void clearTFASessionAttributes(HttpSession session) {
		// Removing an attribute that is absent has no effect, so repeated keys in the list are
		// harmless.
		for (String attribute : TFA_SESSION_ATTRIBUTES) {
			session.removeAttribute(attribute);
		}
	}
}
