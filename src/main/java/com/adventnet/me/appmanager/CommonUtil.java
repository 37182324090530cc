/*
 * Gathers the host server's database settings and rewrites the APM plug-in's configuration files
 * to match them. It also holds helpers for build numbers, crypt keys, APM DB connections and file
 * copying. When the class loads, its static initializers read the plug-in build numbers from
 * properties files. InitializeDBDetails parses the host's database params and caches them under
 * APMDBCache; getOPMDBDetails, updateDatabaseDetails, the URL rewriters and the connection helpers
 * all read that cache, so it must have run for them to find details. updateDatabaseDetails
 * rewrites install.txt, AMServer.properties and database_params.conf in turn, and the mutable
 * statics apm_dbname, opm_dbtype, isJDBC and cryptKey carry state between these calls.
 */
package com.adventnet.me.appmanager;

import com.adventnet.me.appmanager.install.APMPluginConstants;
import com.adventnet.me.itom.framework.ITOMSecurityUtil;
import com.adventnet.me.opmanager.server.cache.ITOMCacheUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.opm.util.DBParamsParser;
import com.adventnet.persistence.PersistenceUtil;
import com.me.opmanager.extranet.remote.communication.fw.probe.NOCServerCommAPI;
import com.zoho.framework.utils.crypto.CryptoUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Base64;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommonUtil {

    /**
     * Set once by the static block from os.name; updateInjectorInfo does nothing unless it is
     * true.
     */
    public static boolean isWindows;
    private static final String OSNAME = System.getProperty("os.name").trim();

    /**
     * The same key that updateDBName writes, as a literal, into Plugin.properties.
     */
    public static  final String PLUGIN_CONTEXT_KEY = "APM_Context";
    public static final String FS = File.separator;
    /**
     * Ends with a separator, so the paths below append folder names directly.
     */
    public static final String APM_HOME = PureUtils.rootDir + FS + "AppManager" + FS;
    public static final String APM_BUILD_NUMBER = "APM_BUILD_NUMBER";
    public static final String APM_PLUGIN_PROP_FILE_LOC = APM_HOME + "conf" + FS + "Plugin.properties";
    /**
     * Install state comes from two marker files: isAppManagerInstalled accepts either one, while
     * updateDatabaseDetails and writeAPMEarKeyToFile treat "install.txt present but no
     * installed.lock" as the first start.
     */
    public static final String APM_INSTALL_LOCK_FILE_LOC = APM_HOME + "working" + FS + "installed.lock";
	public static final File APM_INSTALL_LOCK_FILE = new File(APM_INSTALL_LOCK_FILE_LOC);
	public static final String APM_INSTALL_TXT_FILE_LOC = APM_HOME + "conf" + FS + "install.txt";
	public static final File APM_INSTALL_TXT_FILE = new File(APM_INSTALL_TXT_FILE_LOC);
    public static final String OPM_PLUGIN_PROP_FILE_LOC = FileConstants.HTML_DIR + "PlugInDetails.properties";
    public static final int PREFERRED_PLUGIN_BUILD_NO = buildNoFromOpManager(APM_BUILD_NUMBER);
    public static final File PLUGIN_FILE_LOC = new File(APM_PLUGIN_PROP_FILE_LOC);
    public static final String LOG_LOC = APM_HOME + "logs";
    public static final  String PLUGIN_START_LOG_FILE = LOG_LOC + FS + "pluginStart.log";
    public static final  String PLUGIN_STOP_LOG_FILE = LOG_LOC + FS + "pluginStop.log";
    public static final String APM_INJECTOR_INFO = APM_HOME + "working" + FS + "InjectorInfo.txt";
    public static final String OPM_INJECTOR_INFO = PureUtils.rootDir + FS + "InjectorInfo.txt";
    public static Properties apm_buildProps = null;
    public static String apm_dbname = "AMDB";
    /**
     * Declared after apm_dbname, because static initializers run top-down: the default "AMDB" must
     * be set before actualPluginBuildNo can replace it with APM_DBNAME from Plugin.properties.
     */
    public static final int ACTUAL_PLUGIN_BUILD_NO = actualPluginBuildNo(APM_BUILD_NUMBER);
    /**
     * Built from both build-number fields, so it must follow them; when neither properties file
     * exists it reports -1 for both.
     */
    public static final String MSG_BUILD_NOT_COMPATIBLE = "The current plugin build no " + ACTUAL_PLUGIN_BUILD_NO +
                                    " is not compatible with the current version of OpManager. The preferred plugin build no is " +
                                    PREFERRED_PLUGIN_BUILD_NO;
    /**
     * Stays "pgsql" until InitializeDBDetails sets it to "pgsql" or "mssql"; it picks the
     * install.txt fields, the database_params template and the URL rewriter.
     */
    public static String opm_dbtype = "pgsql";
    /**
     * Reloaded from am.db.sqlJdbcDriver in updateDatabaseDetails; for mssql, "true" selects the
     * MicrosoftJDBC template and updateJDBCURL, and any other value selects JTDS and
     * updateJTDSURL.
     */
    public static String isJDBC = "true";
    /**
     * createAMCryptKey replaces this with the Base64 form of the decoded stored key,
     * ParseAndUpdateDBDetails encrypts passwords with it, and readAndUpdateFile sets it to null
     * when done.
     */
    private static String cryptKey = "AM_CryptKey";

	static
	{
		// Lowercasing under Locale.ENGLISH keeps the match independent of the default locale's
		// case rules.
		if(OSNAME.toLowerCase(Locale.ENGLISH).contains("windows"))
		{
			isWindows = true;
		}
		else
		{
			isWindows = false;
		}
	}

    /**
     * Reads the preferred build number from the host's PlugInDetails.properties; it returns -1
     * when the file is missing or the key is absent or blank. As a side effect it fills
     * apm_buildProps with the loaded file.
     */
    private static int buildNoFromOpManager(String key)
    {
        String preferredBuildNo = "-1";
        apm_buildProps = new Properties();
        try
        {
            File file = new File(OPM_PLUGIN_PROP_FILE_LOC);
            if (file.exists())
            {
                apm_buildProps.load(new FileInputStream(file));
                preferredBuildNo = apm_buildProps.getProperty(key,preferredBuildNo);
                OpManagerLogger.printLog(1,"Application Manager preferred build number: " +preferredBuildNo);
				// A blank value is reset to "-1", because Integer.parseInt("") would throw.
				if(!((preferredBuildNo!=null) && (!preferredBuildNo.equals(""))))
				{
					preferredBuildNo = "-1";
                }
            }
        }
        catch (Exception ee)
        {
            ee.printStackTrace();
        }
        return Integer.parseInt(preferredBuildNo);
    }

    /**
     * Reads the plug-in's own Plugin.properties. It returns -1 when the file is missing or on any
     * read or parse error, which is logged as the plug-in not being started.
     */
    private static int actualPluginBuildNo(String key)
    {
        int buildNumber = -1;
        try
        {
            File f = new File(APM_PLUGIN_PROP_FILE_LOC);
            if(f.exists())
            {
                Properties buildProp = new Properties();
                buildProp.load(new FileInputStream(f));
                String bNo = (String)buildProp.get(key);
                // As a side effect, apm_dbname takes the trimmed APM_DBNAME value when that key is
                // present; this is how a name saved by updateDBName survives restarts.
                apm_dbname = (buildProp.get("APM_DBNAME")!=null)?((String)buildProp.get("APM_DBNAME")).trim():apm_dbname;
                OpManagerLogger.printLog(1,"APM_PLUGIN: Application Manager actual build number: "+bNo);
                OpManagerLogger.printLog(1,"APM_PLUGIN: Application Manager db name: "+apm_dbname);
                // If the file exists without the key the result is 10820; a non-numeric value such
                // as "abc" throws into the catch, so -1 is returned.
                buildNumber = Integer.parseInt(bNo != null ? bNo : "10820");
            }
        }
        catch (Exception e)
        {
            OpManagerLogger.printLog(1,"APM_PLUGIN: Application Manager Plug-In is not Started");
            e.printStackTrace();
        }
        return buildNumber;
    }
	
    /**
     * Get build number from APM properties file.
     * @return int
     */
    public static int fetchBuildNumber() {
        // Reads product.build.number from About.properties. When that key is absent it falls back
        // to ACTUAL_PLUGIN_BUILD_NO, and it returns -1 when the file is missing or the value is
        // not an integer.
        int buildNumber = -1;
        try
        {
        File f = new File(APM_HOME+"conf"+FS+"About.properties");
        if(f.exists())
        {
            Properties buildProp = new Properties();
            buildProp.load(new FileInputStream(f));
            String bNo = (String)buildProp.get("product.build.number");
            OpManagerLogger.printLog(1,"APM_PLUGIN: Application Manager build number from About.properties: "+bNo);
            buildNumber = Integer.parseInt(bNo != null ? bNo :String.valueOf(ACTUAL_PLUGIN_BUILD_NO));
            OpManagerLogger.printLog(1,"APM_PLUGIN: Application Manager build number from About.properties: "+buildNumber);
        }
            }
        catch (Exception e)
        {
            OpManagerLogger.printLog(1,"APM_PLUGIN: Application Manager Plug-In is not Started");
            e.printStackTrace();
        }
        return buildNumber;
    }

    /**
     * To check whether APM is installed or not. If installed returns true.
     * @return boolean
     */
    public static boolean isAppManagerInstalled()
    {
        boolean status = false;
		// Plugin.properties is required in every case; for example, install.txt alone without
		// Plugin.properties gives false.
		if(PLUGIN_FILE_LOC.exists() && (APM_INSTALL_LOCK_FILE.exists() || APM_INSTALL_TXT_FILE.exists()))
		{
			status = true;
		}
        return status;
    }

    /**
     * Builds a string table from DBParamsParser over the host's DBPARAMS_CONF, sets opm_dbtype,
     * and caches the table. Any exception is logged and the cache is left as it was. Hashtable.put
     * throws on a null value, so a null from any unguarded getter aborts the whole caching step.
     */
    public static void InitializeDBDetails(){
        Hashtable<String, String> opm_db_details = new Hashtable<String, String>();

        File dbFile = new File(FileConstants.DBPARAMS_CONF);
        String dbHost = "";
        String dbPort = "";
        String dbDriver = "";
        String dbUser = "";
        String dbPass = "";
        String dbType = "POSTGRESQL";
        String dbURL = "";
        String dbName = "";

        try {
            DBParamsParser parser = DBParamsParser.getInstance(dbFile);
            parser.getURL();
            dbHost = parser.getDbHost();
            dbPort = String.valueOf(parser.getPort());
            try{
				if(dbPort == null || "".equals(dbPort)){
                    OpManagerLogger.printLog(1,"APM_plugin: Getting DB Port from the parser, Unable to split from URL");
                    dbPort = Integer.toString(parser.getPort());
                }
            } catch (Exception e) {
                OpManagerLogger.printLog(1,"APM_plugin: Error in getting db port from the parser : " + e.getMessage());
            }
            dbDriver = parser.getDriverName();
            dbUser = parser.getUserName();
            // The password is kept encrypted in the cache; decryptPasswordForAPM decrypts it only
            // when it is used.
            dbPass = parser.getEncryptedPassword() != null ? parser.getEncryptedPassword() : dbPass;
            dbURL = parser.getURL();
            dbType = parser.getDatabaseName();
            dbName = parser.getDBName();
            // every database other than PostgreSQL is treated as mssql
            opm_dbtype = (dbType.equalsIgnoreCase("POSTGRESQL") ? "pgsql" : "mssql");

            opm_db_details.put("dbUser",dbUser);
            opm_db_details.put("dbPass", dbPass);
            opm_db_details.put("dbHost",dbHost);
            opm_db_details.put("dbPort",dbPort);
            opm_db_details.put("dbDriver",dbDriver);
            opm_db_details.put("opmDbType",opm_dbtype);
            opm_db_details.put("dbURL",dbURL);
            opm_db_details.put("dbName",dbName);
            String rousername  = parser.getROUserName();
            String rouserpass = parser.getEncryptedROPassword();
            // Guarded because the read-only credentials may be absent and Hashtable rejects null
            // values.
            if(rousername != null) {
                opm_db_details.put("rousername",rousername);
            }
            if(rouserpass != null) {
                opm_db_details.put("rouserpass",rouserpass);
            }
            String dbDomain=parser.getDomainName();
            if(dbDomain != null && !dbDomain.trim().equals("")){
                opm_db_details.put("dbDomain",dbDomain);
}
            // Cached so that later calls read these values without parsing the params file again.
            ITOMCacheUtil.getInstance().put("APMDBCache", "opm_db_details", opm_db_details);
        } catch (Exception e1) {
            OpManagerLogger.printLog(1,"APM_PLUGIN: Not able to get OPM DB details for APM Plugin...");
            e1.printStackTrace();
        }
    }
    
    /**
     * Returns the table cached by InitializeDBDetails; if the cache lookup throws, the empty table
     * created here is returned instead.
     */
    public static Hashtable<String, String> getOPMDBDetails() {
		Hashtable<String, String> opm_db_details = new Hashtable<String, String>();
		try{
                            opm_db_details = (Hashtable) ITOMCacheUtil.getInstance().get("APMDBCache", "opm_db_details");
		}catch (Exception ex) {
                            OpManagerLogger.printErr(1,"APM_PLUGIN: AppManagerAuthUtil: Exception while getting OPM DB details", ex);
		}
		return opm_db_details;
	}

	/**
	 * Returns "" for null or empty input and on any decryption failure, so callers always get a
	 * non-null string.
	 */
	private static String decryptPasswordForAPM(String encryptedPassword){
		try {
			if(encryptedPassword == null || encryptedPassword.equalsIgnoreCase("")){
				return "";
			}
			String decryptedPassword;
			// Boolean.getBoolean reads the system property isPPM; when it is true, the persistence
			// layer's password provider decrypts, and otherwise CryptoUtil does.
			if (Boolean.getBoolean("isPPM")) {
				decryptedPassword = PersistenceUtil.getDBPasswordProvider().getPassword(encryptedPassword);
			}else{
				                    decryptedPassword = CryptoUtil.decrypt(encryptedPassword,2);
			}
			return decryptedPassword;
		}
		catch (Exception ex){
			ex.printStackTrace();
			return "";
		}
	}


	/**
	 * Aligns the plug-in's files with the cached host DB details in three steps: rebuild
	 * install.txt on first start, patch AMServer.properties, then regenerate database_params.conf.
	 * A missing file or an IO error ends the remaining steps through the catches at the end.
	 */
	public static void updateDatabaseDetails()
    {
		String dbPass = "";
		try
		{
			Hashtable<String, String> opm_db_details = CommonUtil.getOPMDBDetails();
			String dbHost = opm_db_details.get("dbHost");
            String dbPort = opm_db_details.get("dbPort");
			String dbUser = opm_db_details.get("dbUser");
			dbPass = opm_db_details.get("dbPass");
			dbPass =  CommonUtil.decryptPasswordForAPM(dbPass);
			String dbDomain = opm_db_details.get("dbDomain");
            String language = NmsUtil.language;
            String country = NmsUtil.country;
            //when user installs APM Plug-In on the fly, there is chance that null value is coming from
            //NmsUtil.language and NmsUtil.country, Then setting language en, country 'US' if it is null
            //else setting the values from NmsUtil itself
            language = (!language.equalsIgnoreCase("null") && !"it".equalsIgnoreCase(language)) ? language : "en";
            country = (!country.equalsIgnoreCase("null") && !"it".equalsIgnoreCase(language)) ? country : "US";
            if("sp".equalsIgnoreCase(language)) {
                language = "es";
                country = "ES";
            }
            OpManagerLogger.printLog(1,"APM_PLUGIN: update database called host:"+dbHost+" port:"+dbPort+" user"+dbUser);
			OpManagerLogger.printLog(1,"APM_PLUGIN: Updating install.txt if this is the first time APM is starting...");

			// On first start install.txt is rebuilt from scratch: only the keys copied below
			// survive, followed by a blank line and a generated database block.
			if(!APM_INSTALL_LOCK_FILE.exists() && APM_INSTALL_TXT_FILE.exists())
			{
			try
			{
				Properties props = new Properties();
				props.load(new FileInputStream(APM_INSTALL_TXT_FILE));
				BufferedReader installreader = new BufferedReader(new FileReader(APM_INSTALL_TXT_FILE));
				String lines = "";
				StringBuffer linesbuffer = new StringBuffer();
					if(props.getProperty("WebServerPort") != null)
					{
				lines += "WebServerPort=" + props.getProperty("WebServerPort") + "\n";
					}
					if(props.getProperty("WebServerSSLPort") != null)
				{
				lines += "WebServerSSLPort=" + props.getProperty("WebServerSSLPort") + "\n";
				}
					// For mssql an instance placeholder is written, with auth "sql" when there is
					// no domain and "windows" when there is one.
					if(opm_dbtype.equals("mssql"))
					{
				lines += "msinstance=--Named Instance--\n";
						if((dbDomain==null) || dbDomain.trim().equals("")){
							lines+="mssqlauth=sql\n";
				}
						else{
							lines+="mssqlauth=windows\n";
			}
					}
					// On first start getApmDBName may derive a role-specific name, rewrite
					// Plugin.properties and create db.lock.
					apm_dbname = getApmDBName();
					if(props.getProperty("ServerType") != null)
					{
						lines += "ServerType=" + props.getProperty("ServerType") + "\n";
					}
					if(props.getProperty("AdminServerPort") != null)
					{
						lines += "AdminServerPort=" + props.getProperty("AdminServerPort") + "\n";
					}
					if(props.getProperty("AdminServerHost") != null)
					{
						lines += "AdminServerHost=" + props.getProperty("AdminServerHost") + "\n";
					}
					if(props.getProperty("ProxyConfigRequired") != null)
					{
						lines += "ProxyConfigRequired=" + props.getProperty("ProxyConfigRequired") + "\n";
					}
					if(props.getProperty("ProbeKey") != null)
					{
				lines += "ProbeKey=" + props.getProperty("ProbeKey") + "\n";
					}
				// The extra newline separates the copied server settings from the database block.
				linesbuffer.append(lines+"\n");

					lines = "DBType=" + opm_dbtype + "\n";
					lines += "HOSTNAME=" + dbHost + "\n";
					lines += "PORTNUMBER=" + dbPort + "\n";
					if((dbDomain!=null)&&!dbDomain.trim().equals("")){
						// Example: domain CORP and user sa give USERNAME=CORP\sa.
						lines += "USERNAME="+dbDomain+"\\"+dbUser + "\n";
					}else{
						lines += "USERNAME="+dbUser + "\n";
					}
					lines += "DATABASE="+apm_dbname + "\n";
                    lines += "Locale=" + language + "_" + country + "\n";
				lines += "am.registrationForTechnicalSupport=false\n";
				linesbuffer.append(lines);

				byte[] b2 = linesbuffer.toString().getBytes();
				FileOutputStream fos = null;
				try {
                    installreader.close();
						// The reader is closed before the file is reopened for writing; the write
						// replaces the whole file with the rebuilt content.
						fos = new FileOutputStream(APM_INSTALL_TXT_FILE);
						fos.write(b2);
				} catch ( Exception e ) {
						e.printStackTrace();
				} finally {
                    if(fos != null) {
						fos.close();
				}
			}
			}catch(Exception e){
				e.printStackTrace();
		}
			}

			//updating APM AMServer.properties
			OpManagerLogger.printLog(1,"APM_PLUGIN: Updating AMServer.properties of APM Plugin...");
			// Each line is matched by substring, and the first matching branch wins; lines with no
			// match are copied unchanged. A server-type line containing MAS or AAM is kept as it
			// is, but it triggers getApmDBName.
			File serverprop = new File(APM_HOME+"conf"+FS+"AMServer.properties");

            // If the file is missing, FileReader throws FileNotFoundException, which the outer
            // catch handles, so the later steps do not run.
            if(serverprop != null) {
                OpManagerLogger.printLog(1,"APM_PLUGIN: update am server properties called");
                BufferedReader envreader = new BufferedReader(new FileReader(serverprop));
                StringBuffer buffer = new StringBuffer();
				String line = null;

				while((line=envreader.readLine())!=null)
				{
					if(line.indexOf("am.db.port") != -1)
					{
                        line = "am.db.port=" + dbPort;
					}
                    else if(line.indexOf("am.dbport.check") != -1)
                    {
                        line = "am.dbport.check=false";
                    }
                    else if(line.indexOf("am.dbserver.type") != -1)
					{
						line = "am.dbserver.type=" + opm_dbtype;
                    }
                    else if(line.indexOf("am.edition.type") != -1) {
						line = "am.edition.type=PlugIn";
					}
                    else if(line.contains("am.server.language")) {
						line = "am.server.language=" + language;
					}
                    else if(line.contains("am.server.country")) {
						line = "am.server.country=" + country;
					}
					else if(line.contains("am.server.type") && (line.contains("MAS") || line.contains("AAM")) ){
						apm_dbname = getApmDBName();
					}
					buffer.append(line+"\n");
				}
				envreader.close();
                byte[] b = buffer.toString().getBytes();
                FileOutputStream fos = null;
				try {
                    envreader.close();
                    fos = new FileOutputStream(serverprop);
                    fos.write(b);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (fos != null) {
						fos.close();
					}
				}
            }
            // When am.db.sqlJdbcDriver is absent it defaults to "true" and is saved;
            // Properties.store rewrites the whole file from the loaded keys.
            Properties amServerProperties = new Properties();
            amServerProperties.load(new FileReader(serverprop));
            if(amServerProperties.getProperty("am.db.sqlJdbcDriver")==null)
            {
                amServerProperties.setProperty("am.db.sqlJdbcDriver","true");
                amServerProperties.store(new FileOutputStream(serverprop),"");
            }
            isJDBC =  amServerProperties.getProperty("am.db.sqlJdbcDriver");
            OpManagerLogger.printLog(1,"APM_PLUGIN :: isJDBC: "+isJDBC+" :: opm_dbtype: "+opm_dbtype);

//updating Database_params.conf of APM
		OpManagerLogger.printLog(1,"APM_PLUGIN: Updating database_params.conf of APM Plugin...");
		// Template choice: pgsql uses PGSQL, mssql with isJDBC "true" uses MSSQL/MicrosoftJDBC,
		// and any other mssql setup uses MSSQL/JTDS. The chosen template is edited in place, then
		// copied to working/conf/database_params.conf.
		String sourceFilePath = APM_HOME+"working"+FS+"conf"+FS;
		String mssqlDBParamsPath=APM_HOME+"working"+FS+"conf"+FS+"MSSQL"+FS+"database_params.conf";
		String targetFilePath =APM_HOME+"working"+FS+"conf"+FS+"database_params.conf";
		if("pgsql".equals(opm_dbtype)){
			sourceFilePath = sourceFilePath+"PGSQL"+FS+"database_params.conf"; 
		}else if("true".equals(isJDBC)){
			sourceFilePath = sourceFilePath+"MSSQL"+FS+"MicrosoftJDBC"+FS+"database_params.conf"; 
		}else{
			sourceFilePath = sourceFilePath+"MSSQL"+FS+"JTDS"+FS+"database_params.conf"; 
		}

		// This must come before readAndUpdateFile, because the password lines are encrypted with
		// cryptKey and readAndUpdateFile clears it afterwards.
		createAMCryptKey();
		// For mssql the edited template is also copied to MSSQL/database_params.conf first, and
		// that copy is then placed as the target.
		if("mssql".equals(opm_dbtype)){
			readAndUpdateFile(sourceFilePath);
			copyFile(sourceFilePath,mssqlDBParamsPath);
			copyFile(mssqlDBParamsPath,targetFilePath);
			}else{
			readAndUpdateFile(sourceFilePath);
			copyFile(sourceFilePath,targetFilePath);
		}
		}catch (FileNotFoundException e){
			e.printStackTrace();
			dbPass = null;
                } catch (IOException e) {
			e.printStackTrace();
		}finally{
			dbPass = null;
		}
    }

	/**
	 * Returns the stored AMCryptKey, or null when the file is missing or has no non-blank key;
	 * empty or keyless files are deleted so that createAMCryptKey writes a fresh one. Any read
	 * error also gives null.
	 */
	private static String getValidAMCryptKey(File amdbcrypt){
		try{

			if(!amdbcrypt.exists()){
				return null;
			}
			if(amdbcrypt.length()==0){
				amdbcrypt.delete();
				return null;
			}

			FileReader fr = new FileReader(amdbcrypt);

			Properties p = new Properties();
			p.load(fr);

			String cryptkey = p.getProperty("AMCryptKey");
			if(cryptkey==null || "".equals(cryptkey)){
				amdbcrypt.delete();
				return null;
			}

			return p.getProperty("AMCryptKey");

		}catch(Exception e){
		OpManagerLogger.printLog(1,"APM_PLUGIN: CommonUtil: Exception in reading DB_Crypt.properties file. "+e);
		}
		return null;
	}
	/**
	 * Reuses a stored key or creates a random one. The key is hex-encoded into DB_Crypt.properties
	 * under a comment line, then decoded back and Base64-encoded into cryptKey. Example: a decoded
	 * key "ab" gives cryptKey "YWI=". Errors are logged and leave cryptKey unchanged.
	 */
	public static void createAMCryptKey()
	{
		try
		{
        String amCryptPath = new File(APM_HOME+"conf"+FS+"DB_Crypt.properties").getCanonicalPath();

			File      amdbcrypt = new File(amCryptPath);
			OpManagerLogger.printLog(1,"APM_PLUGIN: CommonUtil: Writing AMCryptKey in DB_Crypt");
			String tempCryptKey = getValidAMCryptKey(amdbcrypt);
			if(tempCryptKey == null || "".equals(tempCryptKey))
			{
        amdbcrypt.createNewFile();
        BufferedReader bf = new BufferedReader(new FileReader(amdbcrypt));
        StringBuffer buff = new StringBuffer();
        String line = null;
        // The random key is lowercased before encoding, so the stored form always decodes to
        // lowercase text.
        String randKey =  ITOMSecurityUtil.getInstance().getSecureRandomKey().toLowerCase();
			byte[] dkbyte = randKey.getBytes();
			tempCryptKey = CommonUtil.BASE16_ENCODE(dkbyte);
			line = "AMCryptKey="+tempCryptKey;
			String comment = "# encoded Crypt key , which is used for DB Password Encryption";
			buff.append(comment+"\n");
			buff.append(line);
            byte[] b = buff.toString().getBytes();
                FileOutputStream fos = null;
            try {
					fos = new FileOutputStream(amdbcrypt);
                fos.write(b);
					OpManagerLogger.printLog(1,"APM_PLUGIN: CommonUtil: DB_Crypt = success");
                } catch (Exception e) {
					OpManagerLogger.printErr(1,"APM_PLUGIN: Exception while creating crypt tag",e);
                } finally {
                    if (fos != null) {
						fos.close();
					}
				}
            bf.close();
			}
			// Decoding reverses BASE16_ENCODE, so both the new-key path and the stored-key path
			// reach cryptKey the same way.
			byte[] decodedCryptKey = CommonUtil.BASE16_DECODE(tempCryptKey);
			String decodedCryptKeyStr = new String(decodedCryptKey);
			cryptKey = new String(Base64.getEncoder().encode(decodedCryptKeyStr.getBytes()));
        }
        catch(Exception e)
        {
			OpManagerLogger.printErr(1,"APM_PLUGIN: Exception while getting crypt key : ", e);
        }
	}


	/**
	 * Output is two characters per input byte, high nibble first, each taken from
	 * APMPluginConstants.HEX; an empty array gives an empty string.
	 */
	public static String BASE16_ENCODE(byte[] input)
	{
		char[] b16 = new char[input.length*2];

		int i =0;
		for (byte c : input) {
			// Masking keeps the indexes in 0–15 even for negative bytes: byte -1 (0xFF) gives high
			// 15 and low 15, not a negative index.
			int low = (int)c & 0x0f;
			int high = ((int)c & 0xf0) >> 4;
			b16[i++] = APMPluginConstants.HEX[high];
			b16[i++] = APMPluginConstants.HEX[low];
		}
		return new String(b16);
	}

	/**
	 * Reads the string in pairs of characters, first as the high nibble and second as the low
	 * nibble. An odd length throws StringIndexOutOfBoundsException, and a non-hex character throws
	 * NumberFormatException.
	 */
	public static byte[] BASE16_DECODE(String b16str)
	{

		int len = b16str.length();
		byte[] out = new byte[len/2];
		int j=0;
		for(int i=0; i<len; i+=2)
		{

			// Each single character is parsed as a hex digit: "4a" gives 4 << 4 | 10 = 74.
			int c1 = Integer.decode("0x"+b16str.charAt(i));
			int c2 =  Integer.decode("0x"+b16str.charAt(i+1));

			int bt = (c1 << 4) | c2 ;
			out[j++] = (byte)bt;
		}

		return out;
	}


		/**
		 * Rewrites every line of the file through ParseAndUpdateDBDetails using the current
		 * opm_dbtype, then writes the result back over the same path. All lines are read into
		 * memory first, so truncating the file for writing loses nothing.
		 */
		public static void readAndUpdateFile(String sourceFilePath)throws IOException{
			OpManagerLogger.printLog(1,"APM_PLUGIN: source file"+sourceFilePath);
			BufferedReader paramreader = new BufferedReader(new FileReader(new File(sourceFilePath)));
			StringBuffer linesbuffer = new StringBuffer();
			String line = null;
			while ((line=paramreader.readLine())!=null)
			{


				linesbuffer.append(ParseAndUpdateDBDetails(line,opm_dbtype) + "\n");
			}
				byte[] b2 = linesbuffer.toString().getBytes();
				FileOutputStream fos = null;

				try {
						fos = new FileOutputStream(new File(sourceFilePath));
						fos.write(b2);
				} catch ( Exception e ) {
						e.printStackTrace();
				} finally {
                    if (fos != null) {
						fos.close();
					}
					// cryptKey is cleared even if writing fails, so createAMCryptKey must run
					// again before any further password encryption.
					cryptKey=null;
				}

			paramreader.close();
	}
    /**
     * Returns the APM database name. Only while db.lock is absent does it derive a role-specific
     * name, save it to Plugin.properties and create db.lock; after that it returns apm_dbname
     * unchanged. On an exception it returns whatever name it had reached.
     */
    private static String getApmDBName() {

        String probename = apm_dbname;
        try {
            File dbLock = new File(APM_HOME + "working" + FS + "db.lock");

            if (!dbLock.exists()) {
                // Role 1 appends "_central"; role 2 builds a probe name from the region ID; any
                // other role keeps apm_dbname.
                if (NmsUtil.getServerRole() == 1) {
                probename = apm_dbname + "_central";
            } else if (NmsUtil.getServerRole() == 2) {
                // Example: "AMDB" with region ID "East Zone.1" becomes "AMDB_east_zone_1_probe",
                // since spaces and dots turn into underscores after lowercasing.
                probename = NOCServerCommAPI.getInstance().getRegionID();
                    probename = ((probename!=null) ? probename.toLowerCase().replaceAll(" ", "_").replaceAll("\\.", "_") : probename);
                probename = apm_dbname + "_" + probename + "_probe";
            }
            // The name is saved before db.lock is created, so the lock only appears once
            // Plugin.properties holds the derived name.
            updateDBName(probename);
                dbLock.createNewFile();
        }
            return probename;
        } catch (Exception e) {
            e.printStackTrace();
        }

    return probename;
}
    /**
     * Overwrites Plugin.properties with exactly three keys: the given DB name,
     * ACTUAL_PLUGIN_BUILD_NO and a context of "/". Any other keys in the file are not kept.
     */
    private static void updateDBName(String probename) {
        FileOutputStream out = null;
        try {
            Properties buildProp = new Properties();
            out = new FileOutputStream(PLUGIN_FILE_LOC);
            buildProp.setProperty("APM_DBNAME", probename);
            buildProp.setProperty("APM_BUILD_NUMBER", ACTUAL_PLUGIN_BUILD_NO+"");
            buildProp.setProperty("APM_Context", "/");
            buildProp.store(out, null);
    }
    catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                out.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
    }

	/**
	 * Rewrites one database_params line: JDBC URLs, AppModules username and password entries, and
	 * PostgreSQL read-only credentials. Lines that match none of these come back unchanged. If any
	 * step throws, the line is returned as modified up to that point.
	 */
	private static String ParseAndUpdateDBDetails(String line ,String  dbType) {
		String password = "";
		try{
		Hashtable<String, String> opm_db_details = getOPMDBDetails();
            apm_dbname = getApmDBName();
            // PostgreSQL gets a lowercased database name; for example, "AMDB_central" becomes
            // "amdb_central".
            if (dbType.equals("pgsql")) {
                apm_dbname = apm_dbname.toLowerCase();
		}
		if (line != null) {
                // Only mssql with isJDBC "true" goes through updateJDBCURL; every other case,
                // pgsql included, goes through updateJTDSURL.
                if (line.trim().startsWith("url jdbc:")) {
                    if ("mssql".equals(dbType)) {
                        if ("true".equals(isJDBC)) {
                            line = updateJDBCURL(line, dbType);
                        } else {
                            line = updateJTDSURL(line, dbType);
                        }
                    } else {
                        line = updateJTDSURL(line, dbType);
                    }
				}

                // The +9 skips "username" plus one separator. Example: "username sa AppModules..."
                // with dbUser postgres gives "username postgres AppModules...", because the tail
                // starts one character before "AppModules".
                if (line.indexOf("username") != -1 && line.indexOf("AppModules") != -1) {
					int index = line.indexOf("username") + 9;
					StringBuffer buffer = new StringBuffer();
					buffer.append(line.substring(0,index));
					buffer.append(opm_db_details.get("dbUser"));
                    buffer.append(line.substring((line.indexOf("AppModules") - 1), line.length()));
					line = buffer.toString();
				}
                // The line becomes "encryptedpassword <cipher>" followed by the AppModules tail,
                // encrypted with cryptKey; the original prefix is not kept.
                if (line.indexOf("password") != -1 && line.indexOf("AppModules") != -1) {
					password = opm_db_details.get("dbPass");
                    password = decryptPasswordForAPM(password);
					if(password != null && !password.equals("")) {						
						StringBuffer buffer = new StringBuffer();
						String encryptedpass =  ITOMSecurityUtil.getInstance().encryptWithKey(cryptKey, password);
						buffer.append("encryptedpassword "+ encryptedpass);
						buffer.append(line.substring((line.indexOf("AppModules")-1),line.length()));
						line = buffer.toString();
						OpManagerLogger.printLog(1,"APM_PLUGIN: DB Password is encrypted.");
					} else{
                        // With no usable password, the entry is commented out once; a line already
                        // starting with "#" is left as it is.
                        line = line.startsWith("#") ? line : "#" + line;
                    }
                }
                // Read-only lines are replaced whole, with the values InitializeDBDetails cached
                // from the host parser.
                if (dbType.equals("pgsql") && line.indexOf("ro_username=") != -1) {
						line = new StringBuffer("ro_username=").append(opm_db_details.get("rousername")).toString();
                }
                if (dbType.equals("pgsql") && (line.indexOf("ro_encryptedpassword=") != -1 || line.indexOf("ro_password=") != -1)) {
						String decryptedPass = decryptPasswordForAPM(opm_db_details.get("rouserpass"));
						String encryptedpass =  ITOMSecurityUtil.getInstance().encryptWithKey(cryptKey, decryptedPass);

						line = new StringBuffer("ro_encryptedpassword=").append(encryptedpass).toString();
						OpManagerLogger.printLog(1,"APM_PLUGIN: RO Password is encrypted.");
						decryptedPass = null;
					}
		}
                }catch (Exception e) {
                    e.printStackTrace();
        }finally{
            password = null;
            }
		return line;
	}


	/**
	 * Keeps the text up to and including "//", then inserts host:port/apm_dbname. For SQL Server
	 * it appends the options and the AppModules tail; otherwise it keeps everything from "?"
	 * onward. Example: host db1, port 5432 and name amdb give "...//db1:5432/amdb?...".
	 */
	private static String updateJTDSURL(String line, String dbType) throws Exception {
		Hashtable<String, String> opm_db_details = getOPMDBDetails();
		int index = line.indexOf("//") + 2;
		StringBuffer buffer = new StringBuffer();
		buffer.append(line.substring(0,index));
		buffer.append(opm_db_details.get("dbHost") + ":"+ opm_db_details.get("dbPort")+"/"+apm_dbname);
		// Each added option also sets its system property, msdomain or msinstance, as a side
		// effect; useNTLMv2 is added only when the host's URL contains it.
		if(line.contains("sqlserver") || dbType.equals("mssql")){
			if(opm_db_details.get("dbDomain") != null){
				buffer.append(";domain="+  opm_db_details.get("dbDomain"));
				System.setProperty("msdomain",opm_db_details.get("dbDomain"));
			}
			if(opm_db_details.get("dbURL").indexOf("useNTLMv2") != -1){
				buffer.append(";useNTLMv2=true");
			}
			if(opm_db_details.get("dbInstance") != null && !opm_db_details.get("dbInstance").equals("--Named Instance--")){
				buffer.append(";instance="+  opm_db_details.get("dbInstance"));
				System.setProperty("msinstance",opm_db_details.get("dbInstance"));
			}
			buffer.append(";appName=ApplicationsManager");
            buffer.append(line.substring((line.indexOf("AppModules")-1),line.length()));
		}
		else{
            // Everything between the old host and "?" is dropped, so the old database name is
            // replaced.
            buffer.append(line.substring(line.indexOf("?")));
		}
		line = buffer.toString();
		return line;
	}
	private static String updateJDBCURL(String line, String dbType) throws Exception {
		Hashtable<String, String> opm_db_details = getOPMDBDetails();
		String updatedLine ="";
		String urlHead = line.substring(0, line.indexOf("//") + 2);
		String hostName = opm_db_details.get("dbHost");
		String instance = "";
		if(opm_db_details.get("dbInstance") != null && !opm_db_details.get("dbInstance").equals("--Named Instance--")){
			instance=opm_db_details.get("dbInstance");
			System.setProperty("msinstance",opm_db_details.get("dbInstance"));
		}
		String port = opm_db_details.get("dbPort");
		String dbName = apm_dbname;

		// Options are read between the first ";" and " AppModules"; the old host:port part before
		// the first ";" is discarded.
		int firstIndex = line.indexOf(";");
		int lastIndex = line.indexOf(" AppModules");
		String[] queries = null;
		if ((firstIndex != -1 && lastIndex != -1)) {
			queries = (line.substring(firstIndex + 1, lastIndex)).split(";");
		}
		String appName = "ApplicationsManager" ;
		for (String query : queries) {
			// The +16 is the length of "applicationName=", so an existing application name carries
			// over in place of the default.
			if (query.indexOf("applicationName=") != -1) {
				appName=query.substring(query.indexOf("applicationName")+16);
			}
		}
		String dbDomain="";
		if(opm_db_details.get("dbDomain") != null){
			dbDomain = opm_db_details.get("dbDomain");
			System.setProperty("msdomain",opm_db_details.get("dbDomain"));
		}
		String ntlmv2 = "";
		if(opm_db_details.get("dbURL").indexOf("useNTLMv2") != -1){
			ntlmv2 = "true";
		}

		// A named instance replaces the port entirely: host\instance, with no ":port" added.
		updatedLine = urlHead + hostName;
		if (instance != "") {
			updatedLine += "\\" + instance;
		} else {
			updatedLine += ":" + port;
		}
		updatedLine += ";databaseName=" + dbName;
		updatedLine += ";applicationName=" + appName;
		if(dbDomain != ""){
			updatedLine += ";domain=" + dbDomain;
		}
		if(ntlmv2 != ""){
			updatedLine += ";useNTLMv2=" + ntlmv2;
		}

		// Old databaseName and applicationName options are always dropped; an old domain or
		// useNTLMv2 option is kept only when no new value was set above.
		for(String query:queries){
			if ((query.indexOf("databaseName=") == -1) && (query.indexOf("applicationName=") == -1)) {
				if (query.indexOf("domain=") != -1) {
					if (dbDomain == "") {
						updatedLine += ";" + query;
					}
				}else if (query.indexOf("useNTLMv2=") != -1) {
					if (ntlmv2 == "") {
						updatedLine += ";" + query;
					}
				}else{
					updatedLine += ";" + query;
				}
			}
		}
        updatedLine += line.substring(lastIndex);
		return updatedLine;
	}

        /**
         * Loads the plug-in auth token from the APM DB into cache APMAuthCache under
         * apm_authToken. When several rows match, the last one wins; when none match or no
         * connection is made, the cache is left as it was.
         */
        public static void setAuthTokenFromAPMDB() {
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        ITOMCacheUtil  cacheUtil = ITOMCacheUtil.getInstance();
        try {
            conn = getAPMDBConnection();
            if(conn != null) {
                ps = conn.prepareStatement("select * from AM_PLUGIN_AUTHKEY where TYPE='APMPLUGIN'");
                rs = ps.executeQuery();

                // Every matching row overwrites the same cache key.
                while(rs.next()) {
                    String value = rs.getString("AUTHTOKEN");
                    cacheUtil.put("APMAuthCache", "apm_authToken", value);
                }
            }
            else {
                OpManagerLogger.printLog(1,"APM_PLUGIN: CommonUtil: Unable to connect APM DB");
        }
        }catch (Exception ex) {
            OpManagerLogger.printLog(1,"APM_PLUGIN: CommonUtil: Exception while fetching Authtoken from APM DB");
            ex.printStackTrace();
        }finally{
            closeAPMDBConnection(conn, ps, rs);
    }
    }
    
    /**
     * Opens a connection to the APM DB with the host's driver and credentials, or returns null on
     * any failure. The caller owns the connection and should release it with closeAPMDBConnection.
     */
    public static Connection getAPMDBConnection(){
		Connection conn = null;
		String password = "";
		try{
			Hashtable<String, String> opm_db_details = getOPMDBDetails();

			String opm_dbURL = opm_db_details.get("dbURL");
			String dbusername = opm_db_details.get("dbUser");
			password = opm_db_details.get("dbPass");
			password = decryptPasswordForAPM(password);
			String dbDriver= opm_db_details.get("dbDriver");
			String opm_dbName = opm_db_details.get("dbName");
			String apm_dbName = getApmDBName();

			String apmDBURL = opm_dbURL.replace(opm_dbName,apm_dbName);

			Class.forName(dbDriver);
			conn =  DriverManager.getConnection(apmDBURL, dbusername, password);
			password = null;
        } catch (Exception ex) {
            OpManagerLogger.printLog(1,"APM_PLUGIN: CommonUtil: Exception while Connecting to APM DB");
            ex.printStackTrace();
        } finally{
        	 password = null;
        }
		return conn;
    }

    /**
     * Closes the result set, then the statement, then the connection, skipping nulls; the
     * connection is closed only if it is still open. Errors are logged, not thrown.
     */
    public static void closeAPMDBConnection(Connection conn, PreparedStatement ps ,ResultSet rs){
		try {
			if(rs != null) {
			rs.close();
			}
			if(ps != null) {
			ps.close();
			}
			if (conn != null && !conn.isClosed()) {
				conn.close();
            }
        } catch (Exception ex) {
            OpManagerLogger.printLog(1,"APM_PLUGIN: CommonUtil: Exception while closing APM DB connection");
            ex.printStackTrace();
        }
	}

    /**
     * Gets the APM user id of the given user from the APM DB
     * @param userName
     * @param domainName
     * @return  the user id, or null if not found
     */
    public String getAPMUserIDFromDB(String userName, String domainName) {

        // Returns the USERID for the user from AM_UserPasswordTable, or null when the plug-in is
        // not installed, the user is not found, or any error occurs. When several rows match, the
        // last row's value wins.
        String apm_userID = null;
        if (isAppManagerInstalled()) {
            Connection conn = null;
            PreparedStatement pSt = null;
            ResultSet rs = null;
            String password = "";
            try {
                Hashtable<String, String> opm_db_details = getOPMDBDetails();
                String opm_dbURL = opm_db_details.get("dbURL");
                String dbusername = opm_db_details.get("dbUser");
                password = opm_db_details.get("dbPass");
                password = decryptPasswordForAPM(password);
                String dbDriver = opm_db_details.get("dbDriver");
                String opm_dbName = opm_db_details.get("dbName");
                String apm_dbName = getApmDBName();
                String apmDBURL = opm_dbURL.replace(opm_dbName, apm_dbName);
                Class.forName(dbDriver);
                conn = DriverManager.getConnection(apmDBURL, dbusername, password);
                pSt = conn.prepareStatement("Select USERNAME,USERID from AM_UserPasswordTable where USERNAME=?");
                String opm_userName = userName;
                if (domainName != null && !domainName.equalsIgnoreCase("NULL")) {
                    opm_userName = domainName + "\\" + userName;
                }
                pSt.setString(1, opm_userName);
                rs = pSt.executeQuery();
                while (rs.next()) {
                    apm_userID = rs.getString(2);
                }
            } catch (Exception ex) {
                OpManagerLogger.printLog(1, "APM_PLUGIN: Exception while getting USERID from DB");
                ex.printStackTrace();
            } finally {
                password = null;
                try {
                    if (rs != null) {
                        rs.close();
                    }
                    if (pSt != null) {
                        pSt.close();
                    }
                    if (conn != null) {
                        conn.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return apm_userID;
    }

    /**
     * Copies the file byte for byte in 1 KB chunks. Close errors are ignored, while open and read
     * errors reach the caller.
     */
    public static void copyFile(String sourceFileArg, String destinationFileArg)
        throws FileNotFoundException, IOException {
        FileInputStream sourceFis = null;
        FileOutputStream destinationFos = null;
        File destinationFile = new File(destinationFileArg);
        try {
            try {
                sourceFileArg = new File(sourceFileArg).getCanonicalPath();
                destinationFileArg = destinationFile.getCanonicalPath();
            }
            catch (IOException ioe) {
                sourceFileArg = new File(sourceFileArg).getAbsolutePath();
                destinationFileArg = destinationFile.getAbsolutePath();
            }
     
            // The check works on canonical paths (absolute paths if those fail), so a copy onto
            // itself returns at once; without it, FileOutputStream would truncate the source
            // before it was read.
            if (sourceFileArg.equals(destinationFileArg)) {
             return;
            }
             
            sourceFis = new FileInputStream(sourceFileArg);
            destinationFos = new FileOutputStream(destinationFileArg);
             
            int read = 0;
            byte[] arr = new byte[1024];
            while ((read = sourceFis.read(arr)) != -1) {
                destinationFos.write(arr,0,read);
            }
        }
        finally {
            try {
                if (sourceFis != null) {
                    sourceFis.close();
                }
                if (destinationFos != null) {
                    destinationFos.close();
                }
            }
            catch (IOException e) {
                //Ignoring this exception
            }
        }
        return;
    }

    /**
     * Loads PortCheckerUtil from lib/NetFlowUtils.jar through its own class loader and calls it by
     * reflection. Returns the host web port, with HTTPS preferred over HTTP, or null on any
     * failure.
     */
    public static String getOPMWebServerPort() {
        String portNumber = null;
        try {
            URL netflowJARURL = new File(PureUtils.rootDir + File.separator + "lib" + File.separator + "NetFlowUtils.jar").toURL();
            URLClassLoader ucl = new URLClassLoader(new URL[]{netflowJARURL});
            String classToLoad = "com.adventnet.netflow.dbutils.PortCheckerUtil";

            Class pcUtil = ucl.loadClass(classToLoad);
            Object pcObj = pcUtil.newInstance();

            Class[] intParams = { String.class };
            Method pxml = pcUtil.getMethod("parseXml", intParams);
            Object[] serverxml = {(PureUtils.rootDir+File.separator+"conf"+File.separator+"server.xml")};
            // parseXml must run on conf/server.xml before getWebServerPort, which reads the parsed
            // result.
            pxml.invoke(pcObj, serverxml);

            Method rM1 = pcUtil.getMethod("getWebServerPort");
            HashMap hm = (HashMap) rM1.invoke(pcObj);
            // The HTTPS port wins when present, even if an HTTP port also exists.
            if (hm.get("HTTPS_PORT") != null) {
                portNumber =(String) hm.get("HTTPS_PORT");
            } else {
                portNumber = (String) hm.get("HTTP_PORT");
            }
            OpManagerLogger.printLog(1,"APM_PLUGIN: OpManager Web Server port details : " + hm);
        } catch (Exception e) {
            OpManagerLogger.printLog(1,"APM_PLUGIN: Exception while getting port number of OpManager");
            e.printStackTrace();
        }
        return portNumber;
    }

	/**
	 * Checks the port by trying to bind a server socket: a failure to bind means in use. For
	 * example, a port held by a running server gives true, and a free port is bound, released and
	 * reported as false.
	 */
	public static boolean isPortOccupied(int port)
	{
		try {
			ServerSocket ss = new ServerSocket(port);
			ss.close();
			ss = null;
		} catch (IOException e) {
			return true;
		}

		return false;
	}

	/**
	 * Runs only on the listed host editions and on first start (install.txt without
	 * installed.lock). It writes the module key as APM_TAG into conf/apmconfig.properties,
	 * replacing that file's contents. Only the key's length is logged.
	 */
	public static void writeAPMEarKeyToFile() {
	    OpManagerLogger.printLog(1, "APM_PLUGIN :: writeAPMEarKeyToFile : Inside the method.");
	    if((NmsUtil.isOPM || NmsUtil.isOPMPLUS) && !APM_INSTALL_LOCK_FILE.exists() && APM_INSTALL_TXT_FILE.exists()) {
	        String path = PureUtils.rootDir + File.separator + "conf" + File.separator + "apmconfig.properties";
	        OpManagerLogger.printLog(1, "APM_PLUGIN :: writeAPMEarKeyToFile : Path of apmconfig.properties : "+path);
	        try {
                String apm_earKey = ITOMSecurityUtil.getInstance().getModuleSpecificEARKey("APM_PLUGIN");
	            if(apm_earKey != null) {
	                OpManagerLogger.printLog(1, "APM_PLUGIN :: writeAPMEarKeyToFile : APM_EARKEY length : "+apm_earKey.length());
	            }
	            Properties props = new Properties();
	            props.setProperty("APM_TAG",apm_earKey);
	            props.store(new FileOutputStream(path), null);
	        }catch (Exception e) {
	            e.printStackTrace();
	        }
	    }
	}

    /**
     * Windows only: copies the dash-number suffix matched in the host's InjectorInfo.txt into the
     * plug-in's copy when that copy lacks one. Each file is read only when its canonical path lies
     * under the expected directory. If a file is unread, its content stays null, the matcher call
     * throws, and the outer catch leaves everything unchanged.
     */
    public static void updateInjectorInfo() {
        try {
            if (isWindows) {
                // The pattern matches "-", four digits, five groups of "-" and two digits, then
                // "-" and five digits, for example "-1234-01-02-03-04-05-12345".
                final Pattern pattern = Pattern.compile("(-\\d{4}(-\\d{2}){5}-\\d{5})\\s*");
                File apmInjectorInfo = new File(APM_INJECTOR_INFO);
                String apmDID = null;
    
                // getCanonicalPath resolves ".." and links before the prefix check, so the check
                // applies to the real location.
                if (apmInjectorInfo.getCanonicalPath().startsWith(new File(CommonUtil.APM_HOME + "working").getCanonicalPath())) {
                    apmDID = getFileContent(apmInjectorInfo);
                }
    
                String opmDID = null;
                File opmInjectorInfo = new File(OPM_INJECTOR_INFO);
    
                if (opmInjectorInfo.getCanonicalPath().startsWith(new File(System.getProperty("server.home")).getCanonicalPath())) {
                    opmDID = getFileContent(opmInjectorInfo);
                }
    
                // The write happens only when the plug-in content has no such suffix and the host
                // content does.
                Matcher opmDIDValue = pattern.matcher(opmDID);
                if (!pattern.matcher(apmDID).find() && opmDIDValue.find()) {
                    // FileWriter truncates the file at once, which is safe only because apmDID
                    // already holds its full content.
                    BufferedWriter apmInjectorInfoWriter = new BufferedWriter(new FileWriter(apmInjectorInfo));
                    String opmTimeStamp = opmDIDValue.group(1);
                    try {
                        // If the plug-in content starts with an "Id read - d-dddd" prefix, the
                        // host suffix is inserted right after it; otherwise the host content is
                        // written as a whole.
                        Pattern productId = Pattern.compile("^Id\\s*read\\s*-\\s*\\d-\\d{4}");
                        Matcher matcher = productId.matcher(apmDID);
                        if (matcher.find()) {
                            String did = matcher.group();
                            apmDID = apmDID.replace(did, did + opmTimeStamp);
                            apmInjectorInfoWriter.write(apmDID);
                        } else {
                            apmInjectorInfoWriter.write(opmDID);
                        }
                        apmInjectorInfoWriter.flush();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        apmInjectorInfoWriter.close();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the whole file with every line ending in "\n", or null when the file does not exist
     * or reading fails.
     */
    private static String getFileContent(File file) {
        String didValue = null;
        BufferedReader bufferedReader = null;
        try {
            if (file.exists()) {
                bufferedReader = new BufferedReader(new FileReader(file));
                StringBuffer buffer = new StringBuffer();
                String currentLine = null;
                while ((currentLine = bufferedReader.readLine()) != null) {
                    buffer.append(currentLine).append("\n");
                }
                didValue = buffer.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                bufferedReader.close();
            } catch (IOException e) {
                e.printStackTrace();;
            }
        }
        return didValue;
    }
    
    /**
     * Returns the lowercased APM DB name; it triggers the same first-time naming side effects as
     * getApmDBName.
     */
    public static String getAPMBNamePGMigrate() {
        
        return getApmDBName().toLowerCase();
    }

    /**
     * Exits with 1 when the host web port is taken or cannot be found or parsed (a null port makes
     * parseInt throw), and with 0 when the port is free.
     */
    public static void main(String args[]){
        String opmPort = getOPMWebServerPort();
        try {
            boolean portOccupied = isPortOccupied(Integer.parseInt(opmPort));
            if (portOccupied) {
                System.exit(1);
            } else {
                System.exit(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
    }
}
