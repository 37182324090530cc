/*
 * Implements authenticator-app (TOTP) two-factor login. Each user's Base32 secret and a configured
 * flag are kept in the TOTPDetails table and mirrored in a static map keyed by user ID, which is
 * loaded when the class is initialised. The generateUserTOTPConfig methods create secrets and
 * write them to both the table and the map. handle prepares the login session, showing a QR code
 * and the secret until the user's app is confirmed. validate and validateOTP check a submitted
 * code through TOTPInfo and, on the first success, mark the app as configured in both places,
 * while lock handling goes to TFAAccountLockManager.
 */
package com.adventnet.me.itom.framework.usermgmnt.tfa;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.me.opmanager.rebrand.RebrandingUtil;
import com.adventnet.me.opmanager.server.cache.ITOMCacheUtil;
import com.adventnet.me.opmanager.server.util.OpManagerAPICache;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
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
import java.security.Principal;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.codec.binary.Base32;

public class TOTPTwoFactorAuth extends ITOMTwoFactorAuth {

    /**
     * Number of random bytes per secret; 10 bytes (80 bits) Base32-encode to exactly 16 characters
     * with no padding.
     */
    private static int keyLength = 10;

    /**
     * Code period in seconds, written into the otpauth URI so the app shows a new code every 30
     * seconds.
     */
    private static final int TIME_PERIOD = 30;

    /**
     * In-memory copy of TOTPDetails keyed by USER_ID; every lookup in this class reads this map
     * rather than the table, so any table change must also be applied here.
     */
    private static Map<Long, TOTPInfo> userTOTPMap = new ConcurrentHashMap<Long, TOTPInfo>();

    static {
        // Runs once at class load, so the map is filled before any login is handled.
        loadTOTPInfo();
    }

    /**
     * Rebuilds the map from every TOTPDetails row: existing entries are cleared first, then each
     * USER_ID is mapped to a TOTPInfo holding SECRET_KEY and the CONFIGURED flag. On a
     * DataAccessException the trace is printed and the map keeps only what was loaded before the
     * failure.
     */
    public static void loadTOTPInfo() {
        final String SELECT_USER_TOTP_CONFIG = "TOTPDetails";
        try {
            if ( !userTOTPMap.isEmpty() ) {
                userTOTPMap.clear();
            }
            DataObject dobj = DataAccess.get(SELECT_USER_TOTP_CONFIG, (Criteria) null);
            Iterator<Row> totpdetails = dobj.getRows(SELECT_USER_TOTP_CONFIG);
            while ( totpdetails.hasNext() ) {
                Row userConfig = totpdetails.next();
                // CONFIGURED is unboxed, so each row is expected to hold a non-null value.
                userTOTPMap.put((Long) userConfig.get("USER_ID"), new TOTPInfo((String)userConfig.get("SECRET_KEY"),((Boolean) userConfig.get("CONFIGURED")).booleanValue()));
            }
        } catch ( DataAccessException e ) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false only when the browser already passes the trust check, so login proceeds
     * without a code. Every other path returns true after preparing either the retry page or the
     * code-entry session.
     */
    @Override
    public boolean handle (Long userId, ServletRequest request, ServletResponse response) throws Exception {
        if ( this.checkBrowserTrust(userId, (HttpServletRequest) request) ) {
            return false;
        }
        // A locked account still has the attempt recorded and is sent back to the retry page
        // without any code being checked.
        if ( TFAAccountLockManager.isAccountLocked(userId) ) {
            TFAAccountLockManager.recordAttempt(userId, (HttpServletRequest) request);
            this.retryTFA((HttpServletRequest)request, (HttpServletResponse) response);
            return true;
        }
        // A verification=failed parameter (case-insensitive) sends the user to retry instead of
        // re-preparing the session.
        if (request.getParameter("verification") != null && request.getParameter("verification").equalsIgnoreCase("failed")) {
            this.retryTFA((HttpServletRequest)request, (HttpServletResponse) response);
            return true;
        }
        setTOTPInfoForFirstLogin(userId, request);
        return true;
    }

    /**
     * Fills the session for the code-entry page from the user's map entry and the name of the
     * 2FactorPrincipal session attribute. Until the app is configured, the session holds the QR
     * image as Base64, the raw secret and the label so the user can enroll; afterwards those
     * attributes are removed. lockTimeout is removed in both cases.
     */
    private void setTOTPInfoForFirstLogin(Long userId, ServletRequest request) {
        TOTPInfo totpInfo = userTOTPMap.get(userId);
        Principal twoFactorPrincipal = (Principal) ((HttpServletRequest)request).getSession().getAttribute("2FactorPrincipal");
        String userName = twoFactorPrincipal.getName();
        HttpSession session = ((HttpServletRequest)request).getSession();
        if ( !userTOTPMap.get(userId).isAppConfigured() ) {
            session.setAttribute("totpAppNotConfigured", true);
            session.setAttribute("CONFIG_QR", TFAUtil.getImageBase64(generateQRCode(userName, totpInfo.getSecret())));
            session.setAttribute("totp_secret", totpInfo.getSecret());
            session.setAttribute("TOTP_LABEL", getTOTPLabel(userName));
            session.removeAttribute("lockTimeout");
        }
        else {
            session.setAttribute("totpAppNotConfigured", false);
            session.removeAttribute("CONFIG_QR");
            session.removeAttribute("totp_secret");
            session.removeAttribute("TOTP_LABEL");
            session.removeAttribute("lockTimeout");
        }

    }

    /**
     * Reads the code from 2factor_password, using -1 when the parameter is absent, and checks it
     * against the user's TOTPInfo. Success sets the browser-trust cookie and unlocks the account.
     * Failure writes an audit entry, records the attempt for locking and sends the user to retry.
     */
    @Override
    public boolean validate(Long userId, HttpServletRequest request, HttpServletResponse response) throws Exception {
        Long twoFactorPass = Long.valueOf(request.getParameter("2factor_password") != null ? request.getParameter("2factor_password") : "-1");
        TOTPInfo userTOTPConf = userTOTPMap.get(userId);
        boolean result = userTOTPConf.checkCode(twoFactorPass);
        if ( result ) {
            setBrowserTrustCookie(request, response);
            TFAAccountLockManager.unlockAccount(userId);
            // The first accepted code proves the app was enrolled, so the flag is set in memory
            // and persisted to TOTPDetails; later logins then skip the QR setup.
            if ( !userTOTPConf.isAppConfigured() ) {
                userTOTPConf.setAppConfigured(true);
                UpdateQuery userAppUpdate = new UpdateQueryImpl("TOTPDetails");
                userAppUpdate.setUpdateColumn("CONFIGURED", Boolean.TRUE);
                userAppUpdate.setCriteria(new Criteria(Column.getColumn("TOTPDetails", "USER_ID"), userId, QueryConstants.EQUAL));
                DataAccess.update(userAppUpdate);
            }
        }
        else {
            addTFALoginAuditEntry("webclient.audit.tfa.invalidotp", "webclient.usermgmt.tfa.otpinvalid", request.getRemoteHost(), userId);
            TFAAccountLockManager.recordAttempt(userId, request);
            this.retryTFA(request, response);
        }
        return result;
    }

    /**
     * Creates a new secret for every AaaUser row and collects all the rows into one DataObject,
     * added in a single call; the map entries are put before that add runs.
     */
    public static void generateUserTOTPConfig() {
        try {
            DataObject dObj = DataAccess.get("AaaUser", (Criteria) null);
            Iterator<Row> users = dObj.getRows("AaaUser");
            DataObject totpConfigDO = DataAccess.constructDataObject();
            while ( users.hasNext() ) {
                Row userRow = users.next();
                Long userId = (Long) userRow.get("USER_ID");
                Row userConfigRow = constructUserTOTPEntry(userId);
                totpConfigDO.addRow(userConfigRow);
                userTOTPMap.put(userId, new TOTPInfo((String) userConfigRow.get("SECRET_KEY")));
            }
            PersistenceDBUtil.getPersistence().add(totpConfigDO);
        } catch ( DataAccessException e ) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces one user's secret. The old TOTPDetails row is deleted first so the user keeps a
     * single row, then a new row with only USER_ID and SECRET_KEY is built and added. The map
     * entry is replaced with a TOTPInfo built from the secret alone.
     */
    public static void generateUserTOTPConfig(long userId) {
        try {
            DeleteQuery deleteOldSecret = new DeleteQueryImpl("TOTPDetails");
            deleteOldSecret.setCriteria(new Criteria(Column.getColumn("TOTPDetails","USER_ID"),Long.valueOf(userId),QueryConstants.EQUAL));
            PersistenceDBUtil.getPersistence().delete(deleteOldSecret);
            DataObject totpConfigDO = DataAccess.constructDataObject();
            Row userConfigRow = constructUserTOTPEntry(userId);
            totpConfigDO.addRow(userConfigRow);
            userTOTPMap.put(userId, new TOTPInfo((String) userConfigRow.get("SECRET_KEY")));
            PersistenceDBUtil.getPersistence().add(totpConfigDO);
        } catch ( DataAccessException e ) {
            e.printStackTrace();
        }
    }

    private static Row constructUserTOTPEntry(Long userId) {
        Row userConfigRow = new Row("TOTPDetails");
        userConfigRow.set("USER_ID", userId);
        String secret = generateSecretKey();
        userConfigRow.set("SECRET_KEY", secret);
        return userConfigRow;
    }

    /**
     * Fills keyLength bytes from SecureRandom and Base32-encodes them; with 10 bytes the result is
     * a 16-character string.
     */
    private static String generateSecretKey() {
        byte[] buffer = new byte[keyLength];
        new SecureRandom().nextBytes(buffer);
        byte[] secretKey = Arrays.copyOf(buffer, keyLength);
        String encodedKey = new Base32().encodeAsString(secretKey);
        return encodedKey;
    }

    private static BufferedImage generateQRCode(final String userName, final String secret) {
        BufferedImage bufferedImage = null;
        try {
            String productName = RebrandingUtil.getInstance().getRebrandProps().getProperty("productName");
            String uri = "otpauth://totp/%s?secret=%s&period=%s&issuer=%s";
            String label = getTOTPLabel(userName);
            final String frmStr = String.format(uri, IAMEncoder.encodeURL(label, false), secret, TIME_PERIOD, IAMEncoder.encodeURL(productName, false));
            Writer writer = new QRCodeWriter();
            Map<EncodeHintType, Object> options = new HashMap<EncodeHintType, Object>(1);
            options.put(EncodeHintType.MARGIN, 0);
            BitMatrix matrix = writer.encode(frmStr, BarcodeFormat.QR_CODE, 115, 115, options);
            bufferedImage = MatrixToImageWriter.toBufferedImage(matrix);
        } catch ( Exception ex ) {
            OpManagerLogger.printLog(1,"Exception in generating QRBarCode"+ex);
        }
        return bufferedImage;
    }

    /**
     * Builds the label shown in the app as productName:userName from the rebranding properties;
     * for product P and user admin it is P:admin.
     */
    private static String getTOTPLabel(final String userName) {
        String productName = RebrandingUtil.getInstance().getRebrandProps().getProperty("productName");
        final String label = productName+":"+userName;
        return label;
    }

    /**
     * Always returns true, because codes come from the user's app and nothing has to be sent.
     */
    @Override
    public  boolean sendOTP(Long userId, HttpServletRequest request, HttpServletResponse response) throws Exception {
        return true;
    }

    /**
     * Performs the same check as validate with the code passed in directly, but without the trust
     * cookie, audit entry or retry redirect. Success unlocks the account and, on first use, marks
     * the app configured; failure only records the attempt.
     */
    @Override
    public  boolean validateOTP(Long userId, Long twoFactorPass, HttpServletRequest request, HttpServletResponse response) throws Exception {
        TOTPInfo userTOTPConf = userTOTPMap.get(userId);
        boolean result = userTOTPConf.checkCode(twoFactorPass);
        if ( result ) {
            TFAAccountLockManager.unlockAccount(userId);
            if ( !userTOTPConf.isAppConfigured() ) {
                userTOTPConf.setAppConfigured(true);
                UpdateQuery userAppUpdate = new UpdateQueryImpl("TOTPDetails");
                userAppUpdate.setUpdateColumn("CONFIGURED", Boolean.TRUE);
                userAppUpdate.setCriteria(new Criteria(Column.getColumn("TOTPDetails", "USER_ID"), userId, QueryConstants.EQUAL));
                DataAccess.update(userAppUpdate);
            }
        }
        else {
            TFAAccountLockManager.recordAttempt(userId, request);
        }
        return result;
    }

   /**
    * Returns null once the user's app is configured. Otherwise it returns a map with CONFIG_QR,
    * totp_secret and TOTP_LABEL, the same values handle puts into the session, with the user name
    * taken from the userIdcache entry.
    */
   public static Map getTOTPInfo(Long userId) {
        Map toRet = null;
        if (!isAppConfigured(userId)) {
            toRet=new HashMap();
            OpManagerAPICache apiCache=(OpManagerAPICache) ITOMCacheUtil.getInstance().get("userIdcache", userId);
            String userName  = apiCache.getUserName();
            TOTPInfo totpInfo = userTOTPMap.get(userId);
            toRet.put("CONFIG_QR",     TFAUtil.getImageBase64(generateQRCode(userName, totpInfo.getSecret())));
            toRet.put("totp_secret"  , totpInfo.getSecret());
            toRet.put("TOTP_LABEL"   , getTOTPLabel(userName));
        }
        return toRet;
    }

    /**
     * Reads the flag from the map, so it reflects enrollment done through either validate method.
     */
    public static Boolean isAppConfigured(Long userId) {
        return userTOTPMap.get(userId).isAppConfigured();
    }
}
