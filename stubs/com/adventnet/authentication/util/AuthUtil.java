/*
 * Stand-in for the sign-in framework's AuthUtil: the current thread's credential, ids of names in
 * the user tables, password hashing and changes, user accounts, sign-in sessions (AaaAccSession)
 * and each user's two-factor handler (AaaUserTwoFactorDetails), through the persistence stand-in.
 * Passwords are stored as the hex digest of salt and password, with the algorithm named in
 * ALGORITHM (new ones: the auth.password.algorithm setting, SHA-512 when unset).
 */
package com.adventnet.authentication.util;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.PasswordException;
import com.adventnet.authentication.twofactor.TwoFactorAuth;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.mfw.FrameworkSettings;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class AuthUtil {

    private static final Logger LOGGER = Logger.getLogger(AuthUtil.class.getName());

    /** The HTTP session attribute that holds the SESSION_ID of the sign-in's AaaAccSession row. */
    public static final String SESSION_ID_ATTRIBUTE = "com.adventnet.authentication.SESSION_ID";

    private static final ThreadLocal<Credential> CREDENTIAL = new ThreadLocal<>();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final AuthHandler AUTH_HANDLER = new AuthHandler();

    public static Credential getUserCredential() {
        return CREDENTIAL.get();
    }

    public static void setUserCredential(Credential credential) {
        CREDENTIAL.set(credential);
    }

    public static void flushCredentials() {
        CREDENTIAL.remove();
    }

    public static AuthHandler getAuthHandler() {
        return AUTH_HANDLER;
    }

    public static Long getRoleId(String roleName) throws DataAccessException {
        return getId("SELECT ROLE_ID FROM AaaRole WHERE NAME=?", roleName);
    }

    public static Long getServiceId(String serviceName) throws DataAccessException {
        return getId("SELECT SERVICE_ID FROM AaaService WHERE NAME=?", serviceName);
    }

    public static Long getAccountProfileId(String profileName) throws DataAccessException {
        return getId("SELECT ACCOUNTPROFILE_ID FROM AaaAccAdminProfile WHERE NAME=?", profileName);
    }

    public static Long getPasswordProfileId(String profileName) throws DataAccessException {
        return getId("SELECT PASSWDPROFILE_ID FROM AaaPasswordProfile WHERE NAME=?", profileName);
    }

    /** The USER_ID of the login in the domain; null when there is no such login. */
    public static Long getUserId(String loginName, String domainName) throws Exception {
        try (Connection con = RelationalAPI.getInstance().getConnection();
                PreparedStatement ps = con.prepareStatement("SELECT USER_ID FROM AaaLogin WHERE NAME=? AND DOMAINNAME=?")) {
            ps.setString(1, loginName);
            ps.setString(2, AuthDBUtil.toStoredDomain(domainName));
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getLong(1) : null;
            }
        }
    }

    private static Long getId(String sql, String name) throws DataAccessException {
        try (Connection con = RelationalAPI.getInstance().getConnection();
                PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, name);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getLong(1) : null;
            }
        } catch (SQLException e) {
            throw new DataAccessException(e.getMessage(), e);
        }
    }

    /** The hex digest, with the algorithm (the default one when null), of the salt followed by the password. */
    public static String getEncryptedPassword(String password, String salt, String algorithm) throws Exception {
        MessageDigest digest = MessageDigest.getInstance(algorithm == null ? defaultAlgorithm() : algorithm);
        byte[] hash = digest.digest(((salt == null ? "" : salt) + password).getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        for (byte b : hash) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /** True when the password matches the stored digest. */
    public static boolean isPasswordValid(String password, String storedPassword, String salt, String algorithm) throws Exception {
        if (password == null || storedPassword == null) {
            return false;
        }
        return MessageDigest.isEqual(getEncryptedPassword(password, salt, algorithm).getBytes(StandardCharsets.UTF_8),
                storedPassword.getBytes(StandardCharsets.UTF_8));
    }

    private static String defaultAlgorithm() {
        return FrameworkSettings.get("auth.password.algorithm", "SHA-512");
    }

    private static String newSalt() {
        byte[] salt = new byte[16];
        RANDOM.nextBytes(salt);
        StringBuilder sb = new StringBuilder();
        for (byte b : salt) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /** Sets a new password for the local login's account of the service. */
    public static void changePassword(String loginName, String serviceName, String newPassword) throws Exception {
        if (newPassword == null || newPassword.isEmpty()) {
            throw new PasswordException("The password is empty");
        }
        AuthDBUtil.Account account = AuthDBUtil.getAccount(loginName, "-", serviceName);
        if (account == null || account.passwordId == null) {
            throw new PasswordException("No password is kept for " + loginName + " of service " + serviceName);
        }
        DataObject dobj = DataAccess.get("AaaPassword", new Criteria(Column.getColumn("AaaPassword", "PASSWORD_ID"), account.passwordId, 0));
        Row row = dobj.getFirstRow("AaaPassword");
        String salt = newSalt();
        String algorithm = defaultAlgorithm();
        row.set("SALT", salt);
        row.set("ALGORITHM", algorithm);
        row.set("PASSWORD", getEncryptedPassword(newPassword, salt, algorithm));
        dobj.updateRow(row);
        DataAccess.update(dobj);
    }

    /** Sets a new password for the local login's account of the service, once its old password is given. */
    public static void changePassword(String loginName, String serviceName, String oldPassword, String newPassword) throws Exception {
        AuthDBUtil.Account account = AuthDBUtil.getAccount(loginName, "-", serviceName);
        if (account == null || account.passwordId == null) {
            throw new PasswordException("No password is kept for " + loginName + " of service " + serviceName);
        }
        if (oldPassword == null || !isPasswordValid(oldPassword, account.password, account.salt, account.algorithm)) {
            throw new PasswordException("The old password of " + loginName + " is not correct");
        }
        changePassword(loginName, serviceName, newPassword);
    }

    /** Adds the rows of a new user; the plain password of each AaaPassword row is stored as its salted digest. */
    public static void createUserAccount(DataObject dobj) throws PasswordException, DataAccessException {
        try {
            Iterator<?> rows = dobj.getRows("AaaPassword");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                Object password = row.get("PASSWORD");
                if (password == null || password.toString().isEmpty()) {
                    throw new PasswordException("The password is empty");
                }
                String salt = newSalt();
                String algorithm = defaultAlgorithm();
                row.set("SALT", salt);
                row.set("ALGORITHM", algorithm);
                row.set("PASSWORD", getEncryptedPassword(password.toString(), salt, algorithm));
            }
        } catch (PasswordException e) {
            throw e;
        } catch (DataAccessException e) {
            throw e;
        } catch (Exception e) {
            throw new PasswordException("Cannot store the password: " + e.getMessage());
        }
        DataAccess.add(dobj);
    }

    /** Closes every open sign-in session of the user. */
    public static void closeAllSessions(long userId) throws Exception {
        closeSessions(userId, null);
    }

    /** Closes every open sign-in session of the request's user but the request's own. */
    public static void closeAllOtherSessions(HttpServletRequest request) throws Exception {
        HttpSession session = request.getSession(false);
        if (session == null) {
            return;
        }
        Object sessionId = session.getAttribute(SESSION_ID_ATTRIBUTE);
        Object userId = session.getAttribute("userId");
        if (userId == null) {
            return;
        }
        closeSessions(Long.parseLong(userId.toString()), sessionId == null ? null : Long.valueOf(sessionId.toString()));
    }

    private static void closeSessions(long userId, Long keepSessionId) throws Exception {
        List<Long> accounts = new ArrayList<>();
        try (Connection con = RelationalAPI.getInstance().getConnection();
                PreparedStatement ps = con.prepareStatement("SELECT a.ACCOUNT_ID FROM AaaAccount a JOIN AaaLogin l ON l.LOGIN_ID=a.LOGIN_ID WHERE l.USER_ID=?")) {
            ps.setLong(1, userId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    accounts.add(rs.getLong(1));
                }
            }
        }
        long now = System.currentTimeMillis();
        for (Long accountId : accounts) {
            DataObject dobj = DataAccess.get("AaaAccSession", new Criteria(Column.getColumn("AaaAccSession", "ACCOUNT_ID"), accountId, 0)
                    .and(new Criteria(Column.getColumn("AaaAccSession", "STATUS"), "ACTIVE", 0)));
            if (dobj == null || dobj.isEmpty()) {
                continue;
            }
            Iterator<?> rows = dobj.getRows("AaaAccSession");
            boolean changed = false;
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                if (keepSessionId != null && keepSessionId.equals(row.get("SESSION_ID"))) {
                    continue;
                }
                row.set("STATUS", "CLOSED");
                row.set("CLOSETIME", now);
                dobj.updateRow(row);
                changed = true;
            }
            if (changed) {
                DataAccess.update(dobj);
            }
        }
        LOGGER.info("Closed the open sign-in sessions of user " + userId);
    }

    /** Records a sign-in session of the account (AaaAccSession, ACTIVE) and returns its SESSION_ID, or null when none was given back. */
    public static Long openSession(long accountId, String userHost) throws Exception {
        DataObject dobj = DataAccess.constructDataObject();
        Row row = new Row("AaaAccSession");
        row.set("ACCOUNT_ID", accountId);
        row.set("USER_HOST", userHost);
        row.set("OPENTIME", System.currentTimeMillis());
        row.set("CLOSETIME", 0L);
        row.set("STATUS", "ACTIVE");
        dobj.addRow(row);
        DataAccess.add(dobj);
        Object id = row.get("SESSION_ID");
        return id instanceof Number ? ((Number) id).longValue() : null;
    }

    public static boolean isTwofactorLoginEnabled(Long userId) throws Exception {
        return getTwoFactorClass(userId) != null;
    }

    /** The user's two-factor handler, of the class the user's enabled AaaUserTwoFactorDetails row names; null when there is none. */
    public static TwoFactorAuth getTwoFactorImpl(Long userId) throws Exception {
        String className = getTwoFactorClass(userId);
        return className == null ? null : (TwoFactorAuth) Class.forName(className).getDeclaredConstructor().newInstance();
    }

    private static String getTwoFactorClass(Long userId) throws Exception {
        if (userId == null) {
            return null;
        }
        try (Connection con = RelationalAPI.getInstance().getConnection();
                PreparedStatement ps = con.prepareStatement("SELECT TWOFACTORAUTHIMPL FROM AaaUserTwoFactorDetails WHERE USER_ID=? AND ENABLED=?")) {
            ps.setLong(1, userId);
            ps.setBoolean(2, true);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }
}
