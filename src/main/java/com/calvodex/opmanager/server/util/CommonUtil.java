/*
 * Combines servlet cookie helpers, date conversions and database-backed startup checks behind a
 * lazily created singleton. Cookie writes, reads and erasures are gated by whether the session
 * holds a userId, except for the fixed set of sign-in cookie names built in the constructor. The
 * static methods share four flags: isDefaultPWDChanged and updateDefAdminPWDStatus set them by
 * reading or writing the super admin's IS_DEF_PWD_CHANGED property, and other code reads them
 * afterwards. isDefaultPWDChanged may also reset the super admin password with
 * generateRandomPassword when the last login, from getLastLoginTimeForUser, is more than seven
 * days old.
 */
package com.calvodex.opmanager.server.util;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.me.itom.framework.usermgmnt.ITOMAAAUtil;
import com.adventnet.me.opmanager.server.util.LicenseUtil;
import com.adventnet.me.opmanager.server.util.PasswordPolicyUtil;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;

import java.io.File;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class CommonUtil {
	/**
	 * Created on first getInstance call and reused for the life of the class.
	 */
	private static CommonUtil util = null;
	/**
	 * Names of cookies that may be created, erased or collected without a logged-in session;
	 * filled once in the constructor.
	 */
	private List<String> unauthenticatedCookie = null;

	/**
	 * Set by isDefaultPWDChanged and updateDefAdminPWDStatus; other code reads it directly as
	 * static state.
	 */
	public static boolean isPWDChanged = false;
	public static boolean isSuperAdminPWDChanged = false;
	/**
	 * Only set when the stored status is "true": from the login halt flag in
	 * updateDefAdminPWDStatus, or from inactivity plus the halt file in isDefaultPWDChanged.
	 */
	private static boolean blockSuperAdminAPIAccess = false;
	public static boolean startPWDChangeScheduler = false;

	private CommonUtil() {
		unauthenticatedCookie = new ArrayList<String>();
		unauthenticatedCookie.add("f2RedirectUrl"); // NO I18N
		unauthenticatedCookie.add("CountryName"); // NO I18N
		unauthenticatedCookie.add("signInAutomatically"); // NO I18N
		unauthenticatedCookie.add("dynamicLang"); // NO I18N
		unauthenticatedCookie.add("CountryCode"); // NO I18N
		unauthenticatedCookie.add("region"); // NO I18N
		// The remember-me cookie name comes from persistence configuration, so it is resolved once
		// when the singleton is built.
		unauthenticatedCookie.add(PersistenceInitializer.getConfigurationValue("rememberMeCookieName"));
	}

	/**
	 * Synchronized so concurrent first calls cannot build two instances.
	 */
	public static synchronized CommonUtil getInstance() {
		if (util == null) {
			util = new CommonUtil();
		}
		return util;
	}

	public static boolean isSuperAdminAPIAccessBlocked() {
		return blockSuperAdminAPIAccess;
	}

	/**
	 * Parses a "yyyy-MM-dd HH:mm:ss" string in the JVM default time zone and returns epoch
	 * milliseconds.
	 */
	public long timeInMilliseconds(String timeStr) {
		Date date = null;
		try {
			DateFormat formatter;
			// A new SimpleDateFormat per call because that class is not thread-safe and the
			// singleton is shared.
			formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			date = formatter.parse(timeStr);
		} catch (Exception ee) {
			ee.printStackTrace();
		}
		return date.getTime();
	}

	/**
	 * Same as the one-argument version, but the caller supplies the SimpleDateFormat pattern.
	 */
	public long timeInMilliseconds(String timeStr, String format) {
		Date date = null;
		DateFormat formatter;
		try {
			formatter = new SimpleDateFormat(format);
			date = formatter.parse(timeStr);
		} catch (Exception ee) {
			ee.printStackTrace();
		}
		return date.getTime();

	}

	/**
	 * Formats epoch milliseconds for display; returns an empty string if formatting throws.
	 */
	public String millisecondsToDate(long milli) {
		Date date = new Date(milli);
		String fdate = "";
		try {
			DateFormat formatter;
			// HH gives a 24-hour hour, and the "a" marker is printed after it.
			formatter = new SimpleDateFormat("dd MMMM yy, HH:mm a");
			fdate = formatter.format(date);
		} catch (Exception ee) {
			ee.printStackTrace();
		}
		return fdate;
	}

	/**
	 * Returns true when every Properties entry has a "y" value that parses to zero, and also for
	 * an empty list; stops at the first non-zero value.
	 */
	public boolean CheckIfZeroes(ArrayList al) {
		Iterator ir = al.iterator();
		boolean flag = true;
		while (ir.hasNext()) {
			Properties p = (Properties) ir.next();
			if (Long.parseLong(p.get("y").toString()) != 0) {

				flag = false;
				break;
			}
		}
		return flag;
	}

	/**
	 * Clears cookies other than the sign-in, language, country, region and TFA cookies
	 * @param request
	 * @param response
	 */
	public void clearCookie(HttpServletRequest request, HttpServletResponse response) {
		// Without a userId in the session nothing is cleared.
		if (isValidSession(request)) {
			Cookie ck[] = request.getCookies();
			if (ck != null) {
				for (Cookie ck1 : ck) {
					// Language, country, region, automatic sign-in and any cookie whose name
					// starts with "ITOM-TFA-" survive; every other cookie is expired.
					if (!ck1.getName().equals("signInAutomatically") && !ck1.getName().equals("dynamicLang") && !ck1.getName().equals("CountryCode") && !ck1.getName().equals("region") && !ck1.getName().startsWith("ITOM-TFA-")) {
						ck1.setValue("");
						ck1.setMaxAge(0);
						// Path "/" is set before re-adding so the expiring cookie replaces the one
						// set site-wide.
						ck1.setPath("/");
						response.addCookie(ck1);
					}
				}
			}
		}
	}

	/**
	 * Erases given cookie
	 * @param request
	 * @param response
	 * @param name
	 */
	public void eraseCookie(HttpServletRequest request, HttpServletResponse response, String name) {
		boolean isValidSession = false;
		// Sign-in cookie names skip the session check so they can be removed before login.
		if (unauthenticatedCookie.contains(name)) {
			// Sign-in cookies are allowed without an authenticated session.
			isValidSession = true;
		} else {
			isValidSession = isValidSession(request);
		}
		if (isValidSession) {
			Cookie cookie = new Cookie(name, "");
			// Max age 0 tells the browser to drop the cookie at once.
			cookie.setMaxAge(0);
			cookie.setPath("/");
			response.addCookie(cookie);
		}
	}

	/**
	 * Used to create new cookies using values given by request param.
	 * @param request
	 * @param response
	 */
	public void createCookie(HttpServletRequest request, HttpServletResponse response) {
		// Missing cookieExpiry becomes 0, which gives an immediately expired cookie; a null name
		// makes the overload return without writing anything.
		String name = request.getParameter("cookieName");
		String value = request.getParameter("cookieValue");
		String exp = request.getParameter("cookieExpiry");
		int expiry = exp != null ? Integer.parseInt(exp) : 0;
		createCookie(request, response, name, value, expiry);
	}

	/**
	 * Creates cookie with given parameters.
	 * @param request
	 * @param response
	 * @param name
	 * @param value
	 * @param expiry
	 */
	public void createCookie(HttpServletRequest request, HttpServletResponse response, String name, String value, int expiry) {
		// Nothing can be created without a name, so return silently.
		if (name == null) {
			return;
		}
		boolean isValidSession = false;
		if (unauthenticatedCookie.contains(name)) {
			// Sign-in cookies are allowed without an authenticated session.
			isValidSession = true;
		} else {
			isValidSession = isValidSession(request);
		}
		if (isValidSession) {
			try {
				// The value is URL-encoded as UTF-8; readCookie and readSignInCookies decode it
				// the same way.
				Cookie cookie = new Cookie(name, URLEncoder.encode(value, "UTF-8"));
				cookie.setPath("/");
				// The Secure flag follows the request scheme, so on plain http the cookie is still
				// sent.
				cookie.setSecure(request.getScheme().equals("https")); // NO OUTPUTENCODING
				// -1 keeps it a session cookie; otherwise the expiry is given in days.
				expiry = expiry == -1 ? expiry : expiry * 24 * 60 * 60;
				cookie.setMaxAge(expiry);
				// HttpOnly keeps the cookie away from page scripts.
				cookie.setHttpOnly(true);
				response.addCookie(cookie);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Reads cookie values based on the name
	 * @param request
	 * @param name
	 * @return
	 */
	public String readCookie(HttpServletRequest request, String name) {
		try {
			// Without a session only the language, country and region cookies can be read; every
			// other name returns null.
			if (!isValidSession(request)) {
				if (name.equals("dynamicLang") || name.equals("CountryCode") || name.equals("region")) {
					// Do nothing, allow this to xtract further
				} else {
					return null;
				}
			}
			Cookie ck[] = request.getCookies();
			if (ck != null) {
				for (Cookie ck1 : ck) {
					if (name.equals(ck1.getName())) {
						// The first cookie with a matching name wins; its value is URL-decoded as
						// UTF-8.
						return URLDecoder.decode(ck1.getValue(), "UTF-8");
					}
				}
			} else {
				return null;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
		// Reached when cookies exist but none has the requested name.
		return null;
	}

	/**
	 * Fetches Sign In support cookie values received from SIGN IN page
	 * @param request
	 * @return
	 */
	public Map readSignInCookies(HttpServletRequest request) {
		// Collects only the sign-in cookies listed in the constructor, decoded, with no session
		// check, so it works on the sign-in page; a decode failure keeps what was gathered so far.
		Map map = new HashMap();
		try {
			Cookie ck[] = request.getCookies();
			if (ck != null) {
				for (Cookie ck1 : ck) {
					String name = ck1.getName();
					if (unauthenticatedCookie.contains(name)) {
						map.put(name, URLDecoder.decode(ck1.getValue(), "UTF-8"));
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return map;
	}

	/**
	 * Erases the sign-in cookies except the sign-in, language, country and region cookies
	 * @param response
	 */
	public void eraseSigninCookie(HttpServletResponse response) {
		// Expires the sign-in cookies other than automatic sign-in, language, country and region,
		// which leaves f2RedirectUrl, CountryName and the configured remember-me cookie.
		for (String name : unauthenticatedCookie) {
			if (!name.equals("signInAutomatically") && !name.equals("dynamicLang") && !name.equals("CountryCode") && !name.equals("region")) {
				Cookie cookie = new Cookie(name, "");
				cookie.setMaxAge(0);
				cookie.setPath("/");
				response.addCookie(cookie);
			}
		}
	}

	/**
	 * A session counts as valid only when it carries a userId attribute.
	 */
	private boolean isValidSession(HttpServletRequest request) {
		HttpSession sess = request.getSession();
		if (sess != null) {
			Object userId = sess.getAttribute("userId");
			if (userId == null) {
				return false;
			}
		} else {
			return false;
		}
		return true;
	}

	/**
	 * This method will update dbprepoulatedDetails table with the given module
	 * name and its prepoulated details
	 * @param moduleName
	 * @param value
	 */
	public void updatePrePopulatePropValue(String moduleName, String value) {
		// Upsert keyed by MODULE_NAME: updates ISPREPOPULATED on the existing row, otherwise adds
		// a new row; both paths are written by the single DataAccess.update call.
		try {
			SelectQuery sq = new SelectQueryImpl(new Table("DBPrepopulatedDetails"));
			sq.addSelectColumn(new Column("DBPrepopulatedDetails", "*"));
			sq.setCriteria(new Criteria(new Column("DBPrepopulatedDetails", "MODULE_NAME"), moduleName, QueryConstants.EQUAL));
			DataObject dObj = DataAccess.get(sq);
			if (!dObj.isEmpty()) {
				// Only the first matching row is changed if several share the module name.
				Row r = dObj.getRow("DBPrepopulatedDetails");
				r.set("ISPREPOPULATED", value);
				dObj.updateRow(r);
			} else {
				Row row = new Row("DBPrepopulatedDetails");
				row.set("MODULE_NAME", moduleName);
				row.set("ISPREPOPULATED", value);
				dObj.addRow(row);
			}
			DataAccess.update(dObj);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * This method will update DBPrepopulatedDetails table with needed operations
	 * Fresh Start - true or false
	 */
	public static void updateFreshStart() {
		// When the isDataPrePopulationStart system property is "true", the fresh-start flag is
		// forced off and the table is not touched.
		Boolean isPreBundle = "true".equals(System.getProperty("isDataPrePopulationStart"));
		if (isPreBundle) {
			NmsUtil.setFreshStart(false);
			return;
		}
		SelectQuery sq = new SelectQueryImpl(new Table("DBPrepopulatedDetails"));
		sq.addSelectColumn(new Column("DBPrepopulatedDetails", "*"));
		sq.setCriteria(new Criteria(new Column("DBPrepopulatedDetails", "MODULE_NAME"), "isFreshStart", QueryConstants.EQUAL));
		try {
			DataObject dObj = DataAccess.get(sq);
			if (!dObj.isEmpty()) {
				Row r = dObj.getRow("DBPrepopulatedDetails");
				// The stored string is parsed with Boolean.parseBoolean, so anything other than
				// "true" (ignoring case) gives false.
				NmsUtil.setFreshStart(Boolean.parseBoolean((String) r.get("ISPREPOPULATED")));
			} else {
				// With no stored row this is treated as the first start: the flag is set to true
				// and a row recording "true" is inserted.
				NmsUtil.setFreshStart(true);
				Row row = new Row("DBPrepopulatedDetails");
				row.set("MODULE_NAME", "isFreshStart");
				row.set("ISPREPOPULATED", "true");
				dObj.addRow(row);
				DataAccess.add(dObj);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * This method erases old signin cookies used applied in the older SignIn process.
	 * @param response
	 */
	@Deprecated
	public void eraseOldSigninCookie(HttpServletResponse response) {
		// Fixed names of older sign-in cookies, expired unconditionally with no session check.
		List<String> oldCookie = new ArrayList<String>();
		oldCookie.add("userNameForAutomaticSignin");
		oldCookie.add("domainNameForAutomaticSignin");
		oldCookie.add("encryptPassForAutomaticSignin");
		oldCookie.add("authrule_name");
		for (String name : oldCookie) {
			Cookie cookie = new Cookie(name, "");
			cookie.setMaxAge(0);
			cookie.setPath("/");
			response.addCookie(cookie);
		}
	}

	/**
	 * Reads the super admin's IS_DEF_PWD_CHANGED property, sets the shared flags from it and
	 * returns isPWDChanged; on exception the flags keep their earlier values.
	 */
	public static boolean isDefaultPWDChanged() {
		try {
			Criteria crit = new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), ITOMAAAUtil.getSuperAdminUserName(), QueryConstants.EQUAL);
			Criteria crit1 = new Criteria(Column.getColumn("AaaUserProperty", "PROP_NAME"), "IS_DEF_PWD_CHANGED", QueryConstants.EQUAL);
			SelectQuery sq = new SelectQueryImpl(new Table("AaaUser"));
			sq.addSelectColumn(Column.getColumn("AaaUser", "*"));
			sq.addSelectColumn(Column.getColumn("AaaUserProperty", "*"));
			Join join = new Join("AaaUser", "AaaUserProperty", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.INNER_JOIN);
			sq.addJoin(join);
			sq.setCriteria(crit.and(crit1));
			DataObject obj = DataAccess.get(sq);
			if (!obj.isEmpty()) {
				// The inner join with both criteria yields the super admin's property row; its
				// USER_ID is reused for the last-login lookup.
				Row r = obj.getFirstRow("AaaUserProperty");
				long userid = (Long) r.get("USER_ID");
				String propVal = (String) r.get("PROP_VALUE");
				if (propVal.equals("false")) {
					LicenseUtil.getInstance();
					// A new evaluation user with more than 23 evaluation days left is treated as
					// changed while the change scheduler still starts; an ITOMAzureInstance
					// environment value of "true" turns the changed flag back off.
					if (LicenseUtil.isEvaluationUserNew() && LicenseUtil.getRemainingEvalDays() > 23) {
						isPWDChanged = true;
						startPWDChangeScheduler = true;
						if ((System.getenv("ITOMAzureInstance") != null) && (System.getenv("ITOMAzureInstance").equals("true"))) {
							isPWDChanged = false;
							startPWDChangeScheduler = true;
						}
						return isPWDChanged;
					}
				}

				// 604,800,000 ms, which still fits in an int before widening to long.
				long seven_days = 7 * 24 * 60 * 60 * 1000; // 7 days
				long lastLoginTime = getLastLoginTimeForUser(userid);
				// A result of -1 (no session ever recorded) never counts as inactive; more than
				// seven days since the latest session open does.
				boolean superAdminLoginInactive = (lastLoginTime != -1 && ((System.currentTimeMillis() - lastLoginTime) > seven_days));
				File loginHaltTmpFile = new File(FileConstants.ADMIN_ACC_LOGIN_HALT);
				if (propVal.equals("true")) {
					isSuperAdminPWDChanged = true;
					isPWDChanged = true;
					startPWDChangeScheduler = false;
					// API access is blocked only if the halt file exists and the admin is still
					// inactive.
					blockSuperAdminAPIAccess = superAdminLoginInactive && loginHaltTmpFile.exists();
				} else if (propVal.equals("reset")) {
					isPWDChanged = false;
					startPWDChangeScheduler = true;
				} else {
					// Reached for "false" outside the evaluation case and for any other value.
					if (superAdminLoginInactive) {
						Map passwordPolicy = PasswordPolicyUtil.getInstance().getPasswordPolicy();
						// Uses the policy's minLength, defaulting to 8 when the policy has none.
						int passwordLength = passwordPolicy.get("minLength") == null ? 8 : (int) passwordPolicy.get("minLength");
						String pwd = generateRandomPassword(passwordLength);
						// The super admin password is replaced with a random one, so the unchanged
						// default can no longer be used after a week of inactivity.
						AuthUtil.changePassword(ITOMAAAUtil.getSuperAdminUserName(), "System", pwd);
						// Writing admin account login halt tmp file
						if(!loginHaltTmpFile.exists()) {
							// The halt file marks that the password was reset for inactivity;
							// isDefaultPWDChanged later checks it before blocking API access.
							loginHaltTmpFile.createNewFile();
						}
						isPWDChanged = true;
						startPWDChangeScheduler = false;
						// Persists "true" with the login halt flag, which also sets
						// blockSuperAdminAPIAccess.
						updateDefAdminPWDStatus("true", true);
					} else {
						isPWDChanged = false;
						startPWDChangeScheduler = true;
					}
				}
			} else {
				// No property row at all: only the scheduler flag is raised.
				startPWDChangeScheduler = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isPWDChanged;
	}

	/**
	 * Writes the status without flagging a login halt.
	 */
	public static boolean updateDefAdminPWDStatus(String propVal) {
		return updateDefAdminPWDStatus(propVal, false);
	}

	/**
	 * Updates the stored property when it exists; otherwise inserts it as "false" regardless of
	 * propVal. Returns the shared isPWDChanged flag.
	 */
	public static boolean updateDefAdminPWDStatus(String propVal, boolean isLoginHalt) {
		try {
			Criteria crit = new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), ITOMAAAUtil.getSuperAdminUserName(), QueryConstants.EQUAL);
			Criteria crit1 = new Criteria(Column.getColumn("AaaUserProperty", "PROP_NAME"), "IS_DEF_PWD_CHANGED", QueryConstants.EQUAL);
			SelectQuery sq = new SelectQueryImpl(new Table("AaaUser"));
			sq.addSelectColumn(Column.getColumn("AaaUser", "*"));
			sq.addSelectColumn(Column.getColumn("AaaUserProperty", "*"));
			Join join = new Join("AaaUser", "AaaUserProperty", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.INNER_JOIN);
			sq.addJoin(join);
			sq.setCriteria(crit.and(crit1));
			DataObject obj = DataAccess.get(sq);
			if (!obj.isEmpty()) {
				Row r = obj.getFirstRow("AaaUserProperty");
				r.set("PROP_VALUE", propVal);
				// Flags change only for "true"; other values just update the stored string.
				if (propVal.equals("true")) {
					isSuperAdminPWDChanged = true;
					isPWDChanged = true;
					startPWDChangeScheduler = false;
					blockSuperAdminAPIAccess = isLoginHalt;
				}
				obj.updateRow(r);
				DataAccess.update(obj);
			} else {
				// The property row is missing, so the super admin's USER_ID is fetched from
				// AaaUser alone to create it.
				DataObject superAdminDO = DataAccess.get("AaaUser", crit);
				long userid = (Long) superAdminDO.getFirstRow("AaaUser").get("USER_ID");
				Row r = new Row("AaaUserProperty");
				r.set("USER_ID", userid);
				r.set("PROP_NAME", "IS_DEF_PWD_CHANGED");
				r.set("PROP_VALUE", "false");
				obj.addRow(r);
				DataAccess.add(obj);
				isPWDChanged = true;
				startPWDChangeScheduler = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isPWDChanged;
	}

	/**
	 * Creates the IS_DEF_PWD_CHANGED row with value "false" for the given user id only when the
	 * super admin has none; an existing row is left alone.
	 */
	public static void populateDefPWDStatus(long userid) {
		try {
			SelectQuery sq = new SelectQueryImpl(new Table("AaaUser"));
			Join join = new Join("AaaUser", "AaaUserProperty", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.INNER_JOIN);
			sq.addJoin(join);
			sq.addSelectColumn(Column.getColumn("AaaUser", "*"));
			sq.addSelectColumn(Column.getColumn("AaaUserProperty", "*"));
			Criteria cr = new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), ITOMAAAUtil.getSuperAdminUserName(), QueryConstants.EQUAL);
			cr = cr.and(new Criteria(Column.getColumn("AaaUserProperty", "PROP_NAME"), "IS_DEF_PWD_CHANGED", QueryConstants.EQUAL));
			sq.setCriteria(cr);
			DataObject obj = DataAccess.get(sq);
			if (obj.isEmpty()) {
				Row r = new Row("AaaUserProperty");
				r.set("USER_ID", userid);
				r.set("PROP_NAME", "IS_DEF_PWD_CHANGED");
				r.set("PROP_VALUE", "false");
				obj.addRow(r);
				DataAccess.add(obj);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Walks AaaAccSession through AaaAccount and AaaLogin to AaaUser, sorts by OPENTIME descending
	 * and keeps one row, giving the latest session open time.
	 */
	public static long getLastLoginTimeForUser(long userID) {
		// If the query throws, the current time is returned, so callers compute zero elapsed time
		// and see the user as active.
		long lastLoginTime = System.currentTimeMillis();
		try {
			SelectQuery loginTimeQuery = new SelectQueryImpl(new Table("AaaAccSession"));
			loginTimeQuery.addJoin(new Join("AaaAccSession", "AaaAccount", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, Join.INNER_JOIN));
			loginTimeQuery.addJoin(new Join("AaaAccount", "AaaLogin", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.INNER_JOIN));
			loginTimeQuery.addJoin(new Join("AaaLogin", "AaaUser", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.INNER_JOIN));
			loginTimeQuery.addSortColumn(new SortColumn(new Column("AaaAccSession", "OPENTIME"), false));
			loginTimeQuery.addSelectColumn(new Column("AaaAccSession", "*"));
			loginTimeQuery.addSelectColumn(new Column("AaaUser", "*"));
			loginTimeQuery.setCriteria(new Criteria(new Column("AaaUser", "USER_ID"), userID, QueryConstants.EQUAL));
			loginTimeQuery.setRange(new Range(1, 1));
			DataObject loginTimeDO = DataAccess.get(loginTimeQuery);
			if (loginTimeDO.isEmpty()) {
				// -1 signals that the user has no recorded sessions.
				return -1;
			}
			Row accSessRow = loginTimeDO.getFirstRow("AaaAccSession");
			if (accSessRow != null) {
				lastLoginTime = (long) accSessRow.get("OPENTIME");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return lastLoginTime;
	}

	public static String generateRandomPassword(int passwordLength) {
		// Lengths below 5 are raised to 5.
		if (passwordLength < 5) {
			passwordLength = 5;
		}

		final String UPPERCASE = "AZERTYUIOPMLKJHGFDSQWXCVBN";
		final String LOWERCASE = "qwertyuiopzxcvbnmasdfghjkl";
		final String SPLCHAR = "!~@#$%^&+=_*";
		final String NUMBERS = "1357924680";

		// A pool of 26 + 26 + 12 + 10 = 74 characters for the positions after the first four.
		final String combinedChars = UPPERCASE + LOWERCASE + SPLCHAR + NUMBERS;
		SecureRandom random = new SecureRandom();
		List pwd = new ArrayList();
		StringBuffer password = new StringBuffer("");

		// One character from each class is added first, so every password has a lowercase letter,
		// an uppercase letter, a special character and a digit.
		pwd.add(LOWERCASE.charAt(random.nextInt(LOWERCASE.length())));
		pwd.add(UPPERCASE.charAt(random.nextInt(UPPERCASE.length())));
		pwd.add(SPLCHAR.charAt(random.nextInt(SPLCHAR.length())));
		pwd.add(NUMBERS.charAt(random.nextInt(NUMBERS.length())));
		for (int i = 4; i < passwordLength; i++) {
			pwd.add(combinedChars.charAt(random.nextInt(combinedChars.length())));
		}
		// Shuffling with the same SecureRandom spreads the four guaranteed characters across the
		// password instead of leaving them at the front.
		Collections.shuffle(pwd, random);
		for (int i = 0; i < passwordLength; i++) {
			password.append(pwd.get(i));
		}
		return password.toString();
	}
}
