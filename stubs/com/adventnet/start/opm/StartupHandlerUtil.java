/*
 * Stand-in for the startup checks' StartupHandlerUtil: the state of this start (held here), the
 * startup properties (the file named by startup.properties.file, conf/startup.properties under the
 * server home), the actions already taken on a failure (startup.action.file,
 * conf/startup_actions.properties), the database kind (from the database parameters of
 * conf/database_params.conf) and the mail settings used to warn by mail when the server cannot
 * start (kept in the startup properties under "mail.", the password encrypted).
 */
package com.adventnet.start.opm;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.mfw.FrameworkSettings;
import com.adventnet.mfw.service.ServiceStarter;
import com.adventnet.opm.util.DBParamsParser;
import com.zoho.framework.utils.crypto.CryptoUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class StartupHandlerUtil {

    private static final Logger LOGGER = Logger.getLogger("STARTUPLOG");
    private static final String MAIL_PREFIX = "mail.";

    private static StartupHandlerUtil instance;

    private volatile boolean holdOn = false;
    private volatile boolean mickeyFailure = false;
    private volatile boolean dbConnectionFailure = false;
    private volatile boolean maintenanceModeActive = false;

    public static synchronized StartupHandlerUtil getInstance() {
        if (instance == null) {
            instance = new StartupHandlerUtil();
        }
        return instance;
    }

    /** The properties of the file; empty when it cannot be read. */
    public static Properties loadProperties(String fileName) {
        Properties props = new Properties();
        File file = new File(fileName);
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                props.load(in);
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Cannot read " + fileName, e);
            }
        }
        return props;
    }

    /** Writes the properties to the file; false when it cannot. */
    public boolean updateProperties(Properties props, String fileName) {
        File file = new File(fileName);
        if (file.getAbsoluteFile().getParentFile() != null) {
            file.getAbsoluteFile().getParentFile().mkdirs();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            props.store(out, null);
            return true;
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Cannot write " + fileName, e);
            return false;
        }
    }

    private static String startupFile() {
        return FrameworkSettings.getFile("startup.properties.file", "conf/startup.properties").getPath();
    }

    private static String actionFile() {
        return FrameworkSettings.getFile("startup.action.file", "conf/startup_actions.properties").getPath();
    }

    public Properties getStartupProperties() {
        return loadProperties(startupFile());
    }

    public String getStartupPropValue(String key) {
        return getStartupProperties().getProperty(key);
    }

    public synchronized void removeStartupProperties(String key) {
        Properties props = getStartupProperties();
        if (props.remove(key) != null) {
            updateProperties(props, startupFile());
        }
    }

    /** Whether the startup checks run (startup.checks.enabled setting, off when unset). */
    public boolean isChecksEnabled() {
        return Boolean.parseBoolean(FrameworkSettings.get("startup.checks.enabled", "false"));
    }

    /** Whether this server is the primary one: true unless the startup properties say SERVER_ROLE is STANDBY. */
    public boolean isPrimaryServer() {
        return !"STANDBY".equalsIgnoreCase(getStartupPropValue("SERVER_ROLE"));
    }

    public boolean isMaintenanceModeActive() {
        return maintenanceModeActive;
    }

    public void setMaintenanceModeActive(boolean active) {
        this.maintenanceModeActive = active;
    }

    public boolean isHoldOn() {
        return holdOn;
    }

    public void setHoldOn(boolean holdOn) {
        this.holdOn = holdOn;
    }

    public boolean isMickeyFailure() {
        return mickeyFailure;
    }

    public void setMickeyFailure(boolean failure) {
        this.mickeyFailure = failure;
    }

    public boolean isDBConnectionFailure() {
        return dbConnectionFailure;
    }

    public void setDBConnectionFailure(boolean failure) {
        this.dbConnectionFailure = failure;
    }

    /** Clears the failure, hold and maintenance flags once the server has started. */
    public void resetAllFlags() {
        holdOn = false;
        mickeyFailure = false;
        dbConnectionFailure = false;
        maintenanceModeActive = false;
    }

    public boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
    }

    /** The parameters of the database the server uses (conf/database_params.conf under the server home). */
    public DBParamsParser getDbParamsParser() throws Exception {
        return DBParamsParser.getInstance(FrameworkSettings.getFile("db.params.file", "conf/database_params.conf"));
    }

    public boolean isPgsql() {
        return "POSTGRESQL".equals(databaseName());
    }

    public boolean isMssql() {
        return "MSSQL".equals(databaseName());
    }

    private String databaseName() {
        try {
            return getDbParamsParser().getDatabaseName();
        } catch (Exception e) {
            return null;
        }
    }

    /** Whether the action was already taken for a failure of an earlier start. */
    public boolean isActionAlreadyPerformed(String action) {
        return Boolean.parseBoolean(loadProperties(actionFile()).getProperty(action));
    }

    /**
     * Records that the action was taken and restarts: the services are destroyed and the process
     * ends with exit code 10, on which the service wrapper starts it again.
     */
    public void updateHandleErrorPropAndRestart(String action) {
        Properties props = loadProperties(actionFile());
        props.setProperty(action, "true");
        updateProperties(props, actionFile());
        LOGGER.info("Action " + action + " taken; restarting");
        try {
            ServiceStarter.destroyServices();
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Destroying the services failed", e);
        }
        System.exit(10);
    }

    /** Forgets the actions taken on failures of earlier starts. */
    public void deleteStartupLogActionFile() {
        new File(actionFile()).delete();
    }

    /** Nothing was restored from a backup by this framework, so there are no restored settings to keep. */
    public void saveConfigPropsAfterRestoration() {
        LOGGER.fine("No restoration took place");
    }

    /** No database migration is run by this framework, so it leaves no migration settings to clean. */
    public void cleanDBMigrationConfFiles() {
        LOGGER.fine("No database migration settings to clean");
    }

    /** Keeps the primary mail server's settings (MailServer, SETTINGSID 1) in the startup properties. */
    public void updateMailServerSettings() {
        String sql = "SELECT MAILSERVERNAME, MAILSERVERPORT, FROMEMAILID, TOEMAILID, AUTHENTICATE, AUTHUSERNAME, AUTHPASSWORD, TLSENABLED, SSLENABLED, TIMEOUT"
                + " FROM MailServer WHERE SETTINGSID=1";
        try (Connection con = RelationalAPI.getInstance().getConnection();
                PreparedStatement ps = con.prepareStatement(sql);
                ResultSet rs = ps.executeQuery()) {
            if (!rs.next()) {
                return;
            }
            Properties mail = new Properties();
            put(mail, "mailservername", rs.getString(1));
            put(mail, "mailserverport", rs.getString(2));
            put(mail, "fromemailid", rs.getString(3));
            put(mail, "emailid", rs.getString(4));
            put(mail, "requiresauth", rs.getString(5));
            put(mail, "mailusername", rs.getString(6));
            put(mail, "mailpassword", rs.getString(7));
            put(mail, "tlsMode", rs.getString(8));
            put(mail, "securemode", rs.getString(9));
            put(mail, "timeout", rs.getString(10));
            saveMailSettingsInStartupProperties(mail, false);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Cannot read the mail server settings", e);
        }
    }

    private static void put(Properties p, String key, String value) {
        if (value != null) {
            p.setProperty(key, value);
        }
    }

    /** Keeps the mail settings in the startup properties; the password is encrypted unless it already is. */
    public synchronized void saveMailSettingsInStartupProperties(Properties mailProps, boolean passwordEncrypted) {
        Properties props = getStartupProperties();
        for (String key : props.stringPropertyNames()) {
            if (key.startsWith(MAIL_PREFIX)) {
                props.remove(key);
            }
        }
        for (String key : mailProps.stringPropertyNames()) {
            String value = mailProps.getProperty(key);
            if ("mailpassword".equals(key) && !passwordEncrypted && !value.isEmpty()) {
                try {
                    value = CryptoUtil.encrypt(value, 2);
                } catch (Exception e) {
                    LOGGER.log(Level.WARNING, "Cannot encrypt the mail password; it is not kept", e);
                    continue;
                }
            }
            props.setProperty(MAIL_PREFIX + key, value);
        }
        updateProperties(props, startupFile());
    }

    /** The mail settings kept in the startup properties, the password decrypted; null when none are kept. */
    public Properties getMailProperties() {
        Properties props = getStartupProperties();
        Properties mail = new Properties();
        for (String key : props.stringPropertyNames()) {
            if (key.startsWith(MAIL_PREFIX)) {
                mail.setProperty(key.substring(MAIL_PREFIX.length()), props.getProperty(key));
            }
        }
        if (mail.getProperty("mailservername") == null) {
            return null;
        }
        String password = mail.getProperty("mailpassword");
        if (password != null && !password.isEmpty()) {
            try {
                mail.setProperty("mailpassword", CryptoUtil.decrypt(password, 2));
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Cannot decrypt the kept mail password", e);
                mail.remove("mailpassword");
            }
        }
        return mail;
    }

    /** Sends the mail through the mail server of the settings (JavaMail), to the comma separated "to" addresses. */
    public void sendEmail(Properties mailProps, String subject, String content) {
        try {
            Properties session = new Properties();
            session.setProperty("mail.smtp.host", mailProps.getProperty("mailservername"));
            session.setProperty("mail.smtp.port", mailProps.getProperty("mailserverport", "25"));
            String timeout = mailProps.getProperty("timeout");
            if (timeout != null) {
                session.setProperty("mail.smtp.connectiontimeout", String.valueOf(Integer.parseInt(timeout.trim()) * 1000));
                session.setProperty("mail.smtp.timeout", String.valueOf(Integer.parseInt(timeout.trim()) * 1000));
            }
            if ("on".equalsIgnoreCase(mailProps.getProperty("tlsMode")) || "true".equalsIgnoreCase(mailProps.getProperty("tlsMode"))) {
                session.setProperty("mail.smtp.starttls.enable", "true");
            }
            if ("ssl".equalsIgnoreCase(mailProps.getProperty("securemode")) || "true".equalsIgnoreCase(mailProps.getProperty("securemode"))) {
                session.setProperty("mail.smtp.ssl.enable", "true");
            }
            final String user = mailProps.getProperty("mailusername");
            final String password = mailProps.getProperty("mailpassword", "");
            boolean auth = user != null && !user.isEmpty()
                    && !"false".equalsIgnoreCase(mailProps.getProperty("requiresauth")) && !"no".equalsIgnoreCase(mailProps.getProperty("requiresauth"));
            session.setProperty("mail.smtp.auth", String.valueOf(auth));
            Session mailSession = auth ? Session.getInstance(session, new javax.mail.Authenticator() {
                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    return new PasswordAuthentication(user, password);
                }
            }) : Session.getInstance(session);
            MimeMessage message = new MimeMessage(mailSession);
            message.setFrom(new InternetAddress(mailProps.getProperty("fromemailid")));
            message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(mailProps.getProperty("to")));
            message.setSubject(subject, "UTF-8");
            message.setText(content, "UTF-8");
            message.setSentDate(new Date());
            Transport.send(message);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Cannot send the mail " + subject, e);
        }
    }
}
