/*
 * Stand-in for the database parameters parser: reads a database parameters file, a properties file
 * with url, drivername, username, password (encrypted with CryptoUtil when password.encrypted is
 * true), ro.username, ro.password, domainname, connections.transactional and
 * connections.nontransactional. When the file does not exist, the classpath resource
 * conf/<its name> is read instead, and without that the program's database settings
 * (database.properties on the classpath: db.host, db.port, db.name, db.user, db.password, a system
 * property of the same name overriding a value). Host, port and database name come from the URL.
 */
package com.adventnet.opm.util;

import com.zoho.framework.utils.crypto.CryptoUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DBParamsParser {

    private static final Map<String, DBParamsParser> INSTANCES = new ConcurrentHashMap<>();

    /** jdbc:type://host:port/database?... or jdbc:type://host:port;databaseName=... */
    private static final Pattern URL = Pattern.compile("jdbc:([^:]+)://([^:/;]+)(?::(\\d+))?(?:/([^?;]*)|;(.*))?.*");

    private volatile Properties params = new Properties();

    public static DBParamsParser getInstance(File file) throws IOException {
        String key = file.getAbsolutePath();
        DBParamsParser parser = INSTANCES.get(key);
        if (parser == null) {
            parser = new DBParamsParser();
            parser.refreshDBParams(file);
            INSTANCES.put(key, parser);
        }
        return parser;
    }

    /** Reads the parameters again from the file. */
    public void refreshDBParams(File file) throws IOException {
        Properties props = new Properties();
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                props.load(in);
            }
        } else {
            try (InputStream in = DBParamsParser.class.getClassLoader().getResourceAsStream("conf/" + file.getName())) {
                if (in != null) {
                    props.load(in);
                } else {
                    props = fromDatabaseSettings(file);
                }
            }
        }
        params = props;
    }

    private static Properties fromDatabaseSettings(File file) throws IOException {
        Properties db = new Properties();
        try (InputStream in = DBParamsParser.class.getClassLoader().getResourceAsStream("database.properties")) {
            if (in == null) {
                throw new FileNotFoundException("Database parameters " + file + " not found");
            }
            db.load(in);
        }
        for (String key : db.stringPropertyNames()) {
            String value = System.getProperty(key);
            if (value != null) {
                db.setProperty(key, value);
            }
        }
        if (db.getProperty("db.host") == null || db.getProperty("db.port") == null || db.getProperty("db.name") == null) {
            throw new IOException("database.properties does not give db.host, db.port and db.name");
        }
        Properties props = new Properties();
        props.setProperty("url", "jdbc:postgresql://" + db.getProperty("db.host") + ":" + db.getProperty("db.port") + "/" + db.getProperty("db.name"));
        props.setProperty("drivername", "org.postgresql.Driver");
        if (db.getProperty("db.user") != null) {
            props.setProperty("username", db.getProperty("db.user"));
        }
        if (db.getProperty("db.password") != null) {
            props.setProperty("password", db.getProperty("db.password"));
        }
        return props;
    }

    public String getURL() {
        return params.getProperty("url");
    }

    public String getDriverName() {
        return params.getProperty("drivername");
    }

    public String getUserName() {
        return params.getProperty("username");
    }

    /** The password in plain text. */
    public String getPassword() {
        String password = params.getProperty("password");
        if (password == null || !Boolean.parseBoolean(params.getProperty("password.encrypted"))) {
            return password;
        }
        try {
            return CryptoUtil.decrypt(password, 2);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot decrypt the database password", e);
        }
    }

    /** The password encrypted with CryptoUtil. */
    public String getEncryptedPassword() {
        return encrypted(params.getProperty("password"), Boolean.parseBoolean(params.getProperty("password.encrypted")));
    }

    public String getROUserName() {
        return params.getProperty("ro.username");
    }

    public String getEncryptedROPassword() {
        return encrypted(params.getProperty("ro.password"), false);
    }

    private static String encrypted(String password, boolean alreadyEncrypted) {
        if (password == null || alreadyEncrypted) {
            return password;
        }
        try {
            return CryptoUtil.encrypt(password, 2);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot encrypt the database password", e);
        }
    }

    public String getDomainName() {
        return params.getProperty("domainname");
    }

    /** The database server: POSTGRESQL, MSSQL or MYSQL, from the URL; null when the URL names none of them. */
    public String getDatabaseName() {
        String url = getURL();
        if (url == null) {
            return null;
        }
        String lower = url.toLowerCase();
        if (lower.startsWith("jdbc:postgresql")) {
            return "POSTGRESQL";
        }
        if (lower.startsWith("jdbc:sqlserver") || lower.startsWith("jdbc:jtds")) {
            return "MSSQL";
        }
        if (lower.startsWith("jdbc:mysql")) {
            return "MYSQL";
        }
        return null;
    }

    public String getDbHost() {
        Matcher m = match();
        return m == null ? null : m.group(2);
    }

    /** The port of the URL, or the server's usual port when the URL gives none; -1 when unknown. */
    public int getPort() {
        Matcher m = match();
        if (m != null && m.group(3) != null) {
            return Integer.parseInt(m.group(3));
        }
        String type = getDatabaseName();
        if ("POSTGRESQL".equals(type)) {
            return 5432;
        }
        if ("MSSQL".equals(type)) {
            return 1433;
        }
        if ("MYSQL".equals(type)) {
            return 3306;
        }
        return -1;
    }

    /** The database of the URL (its path, or the databaseName property of an MSSQL URL). */
    public String getDBName() {
        Matcher m = match();
        if (m == null) {
            return null;
        }
        if (m.group(4) != null) {
            return m.group(4);
        }
        if (m.group(5) != null) {
            for (String part : m.group(5).split(";")) {
                String[] kv = part.split("=", 2);
                if (kv.length == 2 && kv[0].trim().equalsIgnoreCase("databaseName")) {
                    return kv[1].trim();
                }
            }
        }
        return null;
    }

    public String getProductDBName() {
        return getDBName();
    }

    public int getNumberOfTransactionalConnections() {
        return Integer.parseInt(params.getProperty("connections.transactional", "10").trim());
    }

    public int getNumberOfNonTransactionalConnections() {
        return Integer.parseInt(params.getProperty("connections.nontransactional", "10").trim());
    }

    private Matcher match() {
        String url = getURL();
        if (url == null) {
            return null;
        }
        Matcher m = URL.matcher(url);
        return m.matches() ? m : null;
    }
}
