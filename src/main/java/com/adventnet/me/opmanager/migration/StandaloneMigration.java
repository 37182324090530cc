/*
 * Turns a standalone install into a probe of a central server and ships its data to that server
 * over HTTP or HTTPS. main sets up a rotating log and rejects unsupported editions. It then
 * gathers central address, probe name, contact and installation key through a Swing form or
 * console prompts, and migrate hands them to a worker thread running doMigrate. doMigrate checks
 * the central server's state and rewrites local rows so object names carry the new probe ID. It
 * dumps and zips tables through a DatabaseHandler, posts the zips plus a file-order list to the
 * migration servlet, and renames the local archive tables. A PrintAnimate thread polls the central
 * server for progress until it reports completion. State is shared through fields: the JDBC
 * connection, the static central coordinates, authKey, probeID/startID, zipFileNameVector and the
 * ch flag; most failures end through stopSqlAndExit, which stops PostgreSQL first.
 */
package com.adventnet.me.opmanager.migration;

import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.MetaDataEntityResolver;
import com.adventnet.db.persistence.metadata.MetaDataErrorHandler;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.parser.DataDictionaryParser;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.AlterTableQueryImpl;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.itom.framework.ITOMObjectInputStream;
import com.adventnet.me.itom.framework.ITOMSecurityUtil;
import com.adventnet.me.opmanager.certificate.OPMCertificateManager;
import com.adventnet.me.opmanager.certificate.OPMTrustManager;
import com.adventnet.me.opmanager.migration.handlers.CrossDBHandler;
import com.adventnet.me.opmanager.migration.handlers.DatabaseHandler;
import com.adventnet.me.opmanager.migration.handlers.MSSQLHandler;
import com.adventnet.me.opmanager.migration.handlers.PGSQLHandler;
import com.adventnet.me.opmanager.server.ServerStatusChecker;
import com.adventnet.me.opmanager.server.util.XmlUtil;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.opm.util.DBParamsParser;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.tools.prevalent.ConsoleOut;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.SPPCommParser;
import com.me.opmanager.extranet.remote.communication.fw.probe.NOCServerCommAPI;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;
import com.me.opmanager.itomee.MultiProbeUtil;
import com.me.opmanager.itomee.fw.EEFrameworkUtil;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.HeadlessException;
import java.awt.Toolkit;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Vector;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;
import javax.swing.plaf.basic.BasicComboPopup;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import jdbc.CreateWebNmsDB;

import org.apache.commons.io.FilenameUtils;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Fields are filled by the input path (form or console) and by loadCentralProps before migrate
 * starts the worker thread; that thread and the PrintAnimate poller then read them without
 * locking.
 */
public class StandaloneMigration {
    
    /**
     * sendDataProgressBar is built in createOutputUI for the compress-and-send phase;
     * monitorCentralProgressBar is created lazily by PrintAnimate the first time the central
     * server reports a table in progress, and that moment also disposes the first bar.
     */
    private ProgressFrame sendDataProgressBar, monitorCentralProgressBar;
    /**
     * Poller stop flag: doMigrate clears it before MigrateTables starts PrintAnimate, and
     * PrintAnimate sets it once the central server answers "MigrationCompleted", after which its
     * next loop pass shows the restart warning and exits.
     */
    private boolean ch;
    /**
     * isCentralSSLEnabled becomes true in isCentralUp when the chosen protocol is https;
     * getCentralConnection reads it to decide between a plain and a custom-trust HTTPS connection
     * for every later request.
     */
    private boolean isWindowsAuthentication = false,isCentralSSLEnabled;
    private static String centralProtocol, centralServer, centralPort;
    /**
     * startID begins as "1" and becomes the new managed-object ID at the end of
     * runProbeConversionQueries; renamed archive tables get "_" + startID appended. probeID is
     * max(MOID)+1 and is the suffix appended to object names.
     */
    private String probeBuild, centralDB, probeID, dbUrl, notRunningMessage, startID = "1";
    private static String migrationServlet = "/servlet/MigrationServlet";
    private String dbName = "", hostName = "";
    /**
     * Names of the table dumps in the order they were zipped, plus some archive names added
     * without a dump; sendFileOrder posts this list and PrintAnimate uses its size as the progress
     * total.
     */
    private Vector zipFileNameVector = new Vector();
    private Connection conn;
    /**
     * centralBuild is the fallback compared with the probe build when the central server sends no
     * buildNumber; location is the scratch directory that holds the dumps and zips and is emptied
     * after sending.
     */
    private String centralBuild = "8815", location = FileConstants.STATE_DIR + "communication" + File.separator + "migration" + File.separator + "data";
    private static String logLocation = FileConstants.LOGS_DIR;
    /**
     * True when the user declines sending historical data; sendDataToCentral then skips the
     * MetaTable scan and preProcessTables drops MetaTable itself from the table list.
     */
    private static boolean skipMetadata = false;
    private static Logger migrationLog;
    private static FileHandler logFile;
    /**
     * File names that restoreMigrationFiles and renameFile place one directory deeper than their
     * parent folder name would otherwise give; doMigrate fills it before restoreMigrationFiles
     * runs.
     */
    private static List<String> filesToOpmDir = new ArrayList<>();
    /**
     * authKey first holds the installation key the user typed (args[6]); getCentralDBAndBuild
     * replaces it with the key the central server returns, which is then sent as a header on every
     * later request and stored by setAuthKey.
     */
    private String probeName, probeDB, authKey = "";
    /**
     * Maximum of the send progress bar: conf files plus service files plus processed tables plus,
     * when history is sent, the MetaTable row count.
     */
    private int progressLimit = 0;
    /**
     * Chosen in getCentralDBAndBuild from the central/probe database pair and used by
     * generateDataAndZipFiles to write each table dump; no handler is assigned for pairs outside
     * the listed branches.
     */
    DatabaseHandler dbHandler;
    
    
    
    /**
     * Starts the tool: builds the file logger, exits on editions that cannot migrate, probes the
     * local web port to see whether the server is running, and then picks console mode (argument
     * "-c", or no usable display) or the Swing form.
     */
    public static void main(String[] args) {
        
        try {
            File logDir = new File(logLocation);
            if (!logDir.exists()) {
                logDir.mkdirs();
            }
            
            // With a count above one and no %g in the pattern, FileHandler appends the generation
            // number, so the active log is Migration-Probe.log.0 with up to ten files of about
            // 1,000,000 bytes each; the lines below point stderr at that same path so stack traces
            // land there.
            logFile = new FileHandler(logLocation + File.separator + "Migration-Probe.log", 1000000, 10);
            logFile.setFormatter(new LogFormatter());
            migrationLog = Logger.getLogger("StandaloneMigration");
            // Turning off parent handlers keeps log records off the root logger's console output,
            // so console mode shows only the ConsoleOut prompts.
            migrationLog.setUseParentHandlers(false);
            migrationLog.addHandler(logFile);
            File f = new File(logLocation + File.separator + "Migration-Probe.log.0");
            if (!f.exists()) {
                f.createNewFile();
            }
            System.setErr(new PrintStream(f));
        } catch (Exception e) {
            // Without a logger every later step would fail on migrationLog, so a failure here ends
            // the process with status 1 after the console hint.
            ConsoleOut.print("Unable To create Logger.Please run the batch file with Administrator Privilege.");
            System.exit(1);
            e.printStackTrace();
        }
        
        StandaloneMigration migrate = new StandaloneMigration();
        ServerStatusChecker sc = new ServerStatusChecker();
        NmsUtil.setProductType();
		// Continues only for the plain edition: not the product flag, the MSP variant of it, or
		// the EE variant all end here with -1. With arguments the message is only logged because
		// no dialog should open in console use.
		if(!NmsUtil.isOPM || (NmsUtil.isOPM && NmsUtil.isMSPEdition) || NmsUtil.isOPMEE) {
            // No arguments means GUI mode was intended, so the refusal is also shown as a dialog
            // before the console print.
            if (args.length < 1) {
                migrationLog.log(Level.INFO,"Migration is not supported in this Edition. Kindly contact Support");
				migrate.showErrorMessage("Migration is not supported in this Edition. Kindly contact Support");
			} else {
				migrationLog.log(Level.INFO,"Migration is not supported in this Edition. Kindly contact Support");	
			}
			ConsoleOut.print("\nMigration is not supported in this Edition. Kindly contact Support\n");
            System.exit(-1);
		}
        // Local URL built from the web protocol and WEBSERVER_PORT (or "80" when ports.properties
        // cannot be read); isServerAlreadyRunning decides whether the local server is up.
        String url = NmsUtil.getProtocolName() + "://" + "localhost" + ":" + migrate.loadPortsPropFile();
        boolean serverRunning = sc.isServerAlreadyRunning(url);
        // Any argument selects the console path; here a running server aborts before any prompt,
        // and only "-c" is accepted.
        if (args.length >= 1) {
            if (serverRunning) {
                ConsoleOut.print("\nOpManager Server is running.Please Stop the OpManager Server and then run Migration Batch file.");
                System.exit(1);
            }
            
            if (!args[0].equals("-c")) {
                showUsageInfo();
                System.exit(-1);
            }
            // isConsoleMode must be set before showConsole so every show* helper prints instead of
            // opening dialogs.
            migrate.isConsoleMode = true;
            migrate.showConsole();
        } else {
            try {
                // check screen resolution
                Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
                // A screen under 700 pixels in either dimension throws the same text that the
                // catch tests for, so small screens fall back to console mode exactly like a
                // missing display.
                if (screenSize.height < 700 || screenSize.width < 700) {
                    throw new Exception("No X11 DISPLAY variable was set, but this program performed an operation which requires it.");
                }
                JOptionPane.showMessageDialog(null, "Running in GUI mode", "Message", JOptionPane.INFORMATION_MESSAGE);
                // These are window offsets, not sizes: the form opens at (width, height) and the
                // status and progress frames at (width+120, height+310).
                migrate.height = screenSize.height / 10;
                migrate.width = screenSize.width / 4;
            } catch (Exception ex) {
                // Java words a missing display in its own way, and gives no text under java.awt.headless.
                if (ex instanceof HeadlessException || ex.getMessage().contains("No X11 DISPLAY variable was set, but this program performed an operation which requires it.")) {
                    // Only the headless or missing-display case switches to console mode; any
                    // other exception leaves isConsoleMode false and the GUI path is still tried.
                    ConsoleOut.print("\nGUI mode is not supported in your system proceeding with console mode\n");
                    migrate.isConsoleMode = true;
                }
            }
            // Checked after the mode is settled so the message appears as a dialog or on the
            // console to match.
            if (serverRunning) {
                migrate.showErrorMessage("OpManager Server is running.Please Stop the OpManager Server and then run Migration Batch file.");
                System.exit(-1);
            }
            if (migrate.isConsoleMode) {
                migrate.showConsole();
            } else {
                migrate.showUI();
            }
        }
        
        
    }
    
    private static void showUsageInfo() {
        ConsoleOut.println("Usage : MigrateToEnterprise.bat -c");
    }
    
    /**
     * Shared by both input paths: confirms that a backup exists, prepares the status pane in GUI
     * mode, copies the arguments into fields, and runs doMigrate on a new thread so the Swing
     * event thread that called submit stays free to repaint.
     */
    public void migrate(final String args[]) {

        if(!isConsoleMode){
            String[] options = new String[]{"Proceed", "Quit"};
            int optionSelected = JOptionPane.showOptionDialog(null, "Please take a complete Backup of OpManager before proceeding with Migration.", "Warning", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[1]);
            // Index 0 is "Proceed"; choosing "Quit" returns 1 and closing the dialog returns -1,
            // both of which exit.
            if (optionSelected != 0) {
                System.exit(-1);
            }   
            initOutputPane();
            showUpdateStatus("Migration is in Progress.This may take a few minutes.Please wait......");
            inputFrame.setVisible(true);
            outputFrame.setVisible(true);
        }
        else{
            BufferedReader bufferRead;
            String option;
            try {
                ConsoleOut.print("\nPlease take a complete Backup of OpManager before proceeding with Migration. Type (y) to continue or (e) to exit : ");
                bufferRead = new BufferedReader(new InputStreamReader(System.in));
                // Only "y" in any case continues; end of input makes readLine return null, the
                // trim throws, and the catch exits with -1.
                option = bufferRead.readLine().trim();
                if (option.equals("") || !(option.equalsIgnoreCase("y"))) {
                    System.exit(-1);

                }
            } catch (Exception e) {
                System.exit(-1);
            }

        }

        // Runs on the calling thread so the static central fields and authKey are set before the
        // worker thread reads them.
        loadCentralProps(args);
        Thread clientThread = new Thread(new Runnable() {
            public void run() {
                doMigrate(args);
            }
        });
        clientThread.start();
    }
    
    
    /**
     * Creates the scratch directory for dumps and zips and opens read and write to all users, but
     * only when it did not already exist.
     */
    private void createArchiveFolder() {
        File dataDir = new File(location);
        if (!dataDir.exists()) {
            dataDir.mkdirs();
            dataDir.setReadable(true, false);
            dataDir.setWritable(true, false);
        }
    }
    
    /**
     * Argument layout shared with showConsole and submitActionPerformed: 0 protocol, 1 central
     * host, 2 port, 3 probe name, 4 contact name, 5 e-mail, 6 installation key.
     */
    private void loadCentralProps(String[] args){
        centralProtocol = args[0];
		centralServer = args[1];
        
        try{
            // "localhost" is swapped for this machine's host name, and that resolved name is what
            // later goes into the NOC server file and the CentralDetails row; if the lookup fails
            // the literal value stays.
            if (centralServer.equalsIgnoreCase("localhost")) {
                    centralServer = InetAddress.getLocalHost().getHostName();
            }
        }
        catch(Exception e){
            migrationLog.log(Level.INFO, "Unable to get Central Hostname.Using Localhost");
        }
        centralPort = args[2];
		probeBuild = NmsWrapperUtil.getBuildNumber();
        probeName = args[3];   
        authKey = args[6];
        migrationLog.log(Level.INFO, "Loaded Central Details : \n Protocol : " + centralProtocol + "\n Central Server : " + centralServer + "\n Central Port : " + centralPort + " \n Probe Build : " + probeBuild + "\n Probe Name : " + probeName);
    }
    
    
    /**
     * On non-Windows hosts returns 0 without changes; elsewhere delegates to MultiProbeUtil and
     * logs its status. doMigrate does not act on the returned value, so a non-zero result is only
     * logged.
     */
    private int doMultiProbeChanges() {
        if (!System.getProperty("os.name").toLowerCase().contains("windows")) {
            return 0;
        }
        
        int suc = MultiProbeUtil.doMultiProbeChangesForEssential(probeName, migrationLog);
        if (suc != 0) {
            migrationLog.log(Level.SEVERE, "Error occurred while doing multiprobe related changes");
        } else {
            migrationLog.log(Level.SEVERE, "MultiProbe changes done successfully");
        }
        return suc;
    }
    
    /**
     * Worker-thread body. Order matters: the database must be open before the RegionalServerInfo
     * check, the central details must be fetched before the conversion queries and table export,
     * and PrintAnimate's flag is cleared before MigrateTables starts it.
     */
    private void doMigrate(String args[]) {
        long probeCount;
        try {
            // These names are routed into the deeper conf subfolder by rename and renameFile
            // during restoreMigrationFiles.
            String filesToOpm[] = {"ConfFileChangesForDistribution.xml","MigrationTablesToSkip.conf","NOCServerDetails.dtd","NOCServerDetails.xml"};
            filesToOpmDir = Arrays.asList(filesToOpm);
            initializeDB();
            // The conversion batch inserts a RegionalServerInfo row, so any existing row means
            // this install was already converted.
            probeCount = getCount("RegionalServerInfo");
            
            if (probeCount > 0) {
                showErrorMessage("This StandAlone OpManager Server has been already converted to Probe");
                stopSqlAndExit(1);
            }
            // Built before isCentralUp because that method and the catch below both show it.
            notRunningMessage = "Central May not be running on " + centralProtocol + "://" + centralServer + ":" + centralPort;
            if (isCentralUp()) {
                createArchiveFolder();
                // Sets centralDB, dbHandler and the central-issued authKey; every later step
                // relies on those, so it must precede the conversion queries and the export.
                getCentralDBAndBuild();
				restoreMigrationFiles();

            doMultiProbeChanges();

            // Also fixes probeID and advances startID, which the table renames in
            // sendDataToCentral depend on.
            runProbeConversionQueries(args);

            // Cleared before MigrateTables so the poller it starts keeps polling rather than
            // exiting at once.
            ch = false;
                MigrateTables();
            // Stores the key obtained from the central server (held in authKey), not the one the
            // user typed.
            setAuthKey(probeName, authKey);
			sendMickeyTable();
            } else {
                showErrorMessage(notRunningMessage);
                stopSqlAndExit(1);
            }
        } catch (Exception ae) {
            // getMessage may be null for some exceptions; those get the generic message.
            String aeMsg = ae.getMessage() == null ? "" : ae.getMessage();
            // HttpURLConnection reports error statuses as an IOException whose message contains
            // "HTTP response code: NNN"; 401 and 403 get specific hints and everything else the
            // not-running message.
            if (aeMsg.contains("HTTP response code: 401")) {
                showErrorMessage("Unauthorized Access: Check the Probe Installation Key");
            } else if (aeMsg.contains("HTTP response code: 403")) {
                showErrorMessage("This Migration tool should contact freshly installed Central Server.\nCentral Server Already has a probe installed");
            } else {
                showErrorMessage(notRunningMessage);
            }
            ae.printStackTrace();
            stopSqlAndExit(1);
        }
        finally{
            // Runs when doMigrate returns normally or by exception; System.exit calls in the steps
            // above skip it, which is why they go through stopSqlAndExit.
            stopPgsql();
        }
        
    }

    /**
     * Prepares TLS settings before talking to an https central server: reads server.xml, decides
     * protocol and cipher lists from what the connector already has, rewrites the SSL connector to
     * use property placeholders, and stores the chosen values in the cipher props file and in
     * system properties. Failures are logged and the migration carries on.
     */
    private void setCipherProps(){
        String strongCipher = "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384,TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384,TLS_ECDH_RSA_WITH_AES_256_GCM_SHA384,"
            + "TLS_ECDH_ECDSA_WITH_AES_256_GCM_SHA384,TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256,TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256,TLS_ECDH_RSA_WITH_AES_128_GCM_SHA256,"
            + "TLS_ECDH_ECDSA_WITH_AES_128_GCM_SHA256,TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384,TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA384,TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA,"
            + "TLS_ECDH_RSA_WITH_AES_256_CBC_SHA384,TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA384,TLS_ECDH_RSA_WITH_AES_256_CBC_SHA,TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA,"
            + "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256,TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256,TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA,TLS_ECDH_RSA_WITH_AES_128_CBC_SHA256,"
            + "TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA256,TLS_ECDH_RSA_WITH_AES_128_CBC_SHA,TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA";

        String weakCipher = "ECDHE-ECDSA-CHACHA20-POLY1305,ECDHE-RSA-CHACHA20-POLY1305,ECDHE-ECDSA-AES128-GCM-SHA256,ECDHE-RSA-AES128-GCM-SHA256,ECDHE-ECDSA-AES256-GCM-SHA384,"
            + "ECDHE-RSA-AES256-GCM-SHA384,DHE-RSA-AES128-GCM-SHA256,DHE-RSA-AES256-GCM-SHA384,ECDHE-ECDSA-AES128-SHA256,ECDHE-RSA-AES128-SHA256,ECDHE-ECDSA-AES128-SHA,"
            + "ECDHE-RSA-AES256-SHA384,ECDHE-RSA-AES128-SHA,ECDHE-ECDSA-AES256-SHA384,ECDHE-ECDSA-AES256-SHA,ECDHE-RSA-AES256-SHA,DHE-RSA-AES128-SHA256,DHE-RSA-AES128-SHA,"
            + "DHE-RSA-AES256-SHA256,DHE-RSA-AES256-SHA,ECDHE-ECDSA-DES-CBC3-SHA,ECDHE-RSA-DES-CBC3-SHA,EDH-RSA-DES-CBC3-SHA,AES128-GCM-SHA256,AES256-GCM-SHA384,AES128-SHA256,"
            + "AES256-SHA256,AES128-SHA,AES256-SHA,DES-CBC3-SHA,!DSS";
            
        try{
            // ITOM cipher properties file that is overwritten at the end with only the two keys
            // chosen below.
            File itomCipherPropsFile = new File(FileConstants.ITOM_CIPHER_PROPS);
            Properties itomCipherProps = new Properties();
            String TLSValue = "";
            String cipherValue = "";

            File  serverXmlFile = new File(PureUtils.rootDir+File.separator+"conf"+File.separator+"server.xml");
            // The connector type decides which element holds the TLS attributes: Connector for
            // "singleConnector", SSLHostConfig for "doubleConnector"; any other value leaves both
            // strings empty.
            String connectorType = ITOMSecurityUtil.getInstance().getConnectorType(serverXmlFile);
            Document serverXmlDocument = XmlUtil.getSafeDocumentBuilder().parse(serverXmlFile);
            XPathFactory xPathfactory = XPathFactory.newInstance();
            XPath xpath = xPathfactory.newXPath();
            if(connectorType.equals("singleConnector")){
                // A connector already limited to exactly TLSv1.2 keeps only TLSv1.2; otherwise the
                // wider list of three versions is used.
                XPathExpression expr = xpath.compile("//Connector [@sslEnabledProtocols='TLSv1.2']");
                NodeList nl = (NodeList)expr.evaluate(serverXmlDocument, XPathConstants.NODESET);
                // item(0) on an empty NodeList returns null, so no matching connector selects the
                // fallback branch.
                Node currentItem = nl.item(0);
                if(currentItem != null){
                    TLSValue = "TLSv1.2";
                }
                else{
                    TLSValue = "TLSv1.2,TLSv1.1,TLSv1";
                }

                currentItem = null;
                // An existing ciphers attribute that starts with the first suite of the strong
                // list selects the strong list; anything else selects the other list.
                expr = xpath.compile("//Connector[starts-with(@ciphers, 'TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384')]");
                nl = (NodeList)expr.evaluate(serverXmlDocument, XPathConstants.NODESET);
                currentItem = nl.item(0);
                if(currentItem != null){
                    cipherValue = strongCipher;
                }
                else{
                    cipherValue = weakCipher;
                }

                currentItem = null;
                // Only the first connector with SSLEnabled="true" is rewritten; its protocols and
                // ciphers become placeholders whose keys match the two properties set below.
                expr = xpath.compile("//Connector [@SSLEnabled='true']");
                nl = (NodeList)expr.evaluate(serverXmlDocument, XPathConstants.NODESET);
                currentItem = nl.item(0);
                if(currentItem != null){
                    ((Element)currentItem).setAttribute("sslEnabledProtocols","${jdk.tls.server.protocols}");
                    ((Element)currentItem).setAttribute("sslProtocol","TLS");
                    ((Element)currentItem).setAttribute("ciphers","${server.https.ciphers}");
                    ((Element)currentItem).setAttribute("honorCipherOrder","true");
                }
            }
            else if(connectorType.equals("doubleConnector")){
                // Same decisions as the single-connector case, read from SSLHostConfig attributes
                // instead.
                XPathExpression expr = xpath.compile("//SSLHostConfig [@protocols='TLSv1.2']");
                NodeList nl = (NodeList)expr.evaluate(serverXmlDocument, XPathConstants.NODESET);
                Node currentItem = nl.item(0);
                if(currentItem != null){
                    TLSValue = "TLSv1.2";
                }
                else{
                    TLSValue = "TLSv1.2,TLSv1.1,TLSv1";
                }

                currentItem = null;
                expr = xpath.compile("//SSLHostConfig [starts-with(@ciphers, 'TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384')]");
                nl = (NodeList)expr.evaluate(serverXmlDocument, XPathConstants.NODESET);
                currentItem = nl.item(0);
                if(currentItem != null){
                   cipherValue = strongCipher; 
                }
                else{
                    cipherValue = weakCipher;
                } 

                currentItem = null;
                // Rewrites the first SSLHostConfig element found, whatever its attributes.
                expr = xpath.compile("//SSLHostConfig");
                nl = (NodeList)expr.evaluate(serverXmlDocument, XPathConstants.NODESET);
                currentItem = nl.item(0);
                ((Element)currentItem).setAttribute("protocols","${jdk.tls.server.protocols}");
                ((Element)currentItem).setAttribute("ciphers","${server.https.ciphers}");
                ((Element)currentItem).setAttribute("honorCipherOrder","true");  
            }
            // The same two keys named by the placeholders are put both in the props file and in
            // the running JVM's system properties.
            itomCipherProps.put("jdk.tls.server.protocols",TLSValue);
            itomCipherProps.put("server.https.ciphers",cipherValue);
            System.setProperty("jdk.tls.server.protocols", TLSValue);
            System.setProperty("server.https.ciphers", cipherValue);
            // A default Transformer writes the whole modified DOM back over server.xml.
            Transformer xformer = TransformerFactory.newInstance().newTransformer();
            xformer.transform(new DOMSource(serverXmlDocument), new StreamResult(new File(serverXmlFile.getAbsolutePath())));

            storeFile(itomCipherPropsFile,itomCipherProps,"ITOM TLS/Ciphers values updated after applying PPM ");
                    
        }
        catch(Exception e){
            // Any parse, XPath or write failure lands here and is only logged; the HTTPS checks
            // that follow still run.
            migrationLog.log(Level.INFO, "Exception occurred at setCipherProps :: {0} ", e);
        }
    }

    /**
     * Sets the JVM truststore and keystore properties from system_properties.conf (paths) and the
     * certificate store props file (encrypted passwords). Returns early when the props file is
     * missing or empty, leaving the JVM defaults.
     */
    private void setSystemPropForTruststore(){
        File systemPropFile=new File(PureUtils.rootDir +File.separator+"conf"+File.separator+"system_properties.conf");
        Properties systemProp=new Properties();
        // A missing system_properties.conf leaves systemProp empty, which later skips the
        // truststore setup.
        if(systemPropFile.exists()){
            try {
                systemProp.load(new FileInputStream(systemPropFile));
            } catch (IOException e) {
                e.printStackTrace();
            }
        } 
        File itomCertificateStoreFile = new File(FileConstants.ITOM_CERTIFICATE_STORE_PROPS);
        if(!itomCertificateStoreFile.exists()){
            return;
        }
        Properties itomCertificateStoreFileProps=new Properties();
        Properties itomCertificateStoreProps=new Properties();
        try {
            itomCertificateStoreFileProps.load(new FileInputStream(itomCertificateStoreFile));
        } catch (IOException e) {
            e.printStackTrace();
        }
        List<String> certificateStoreList = Arrays.asList("javax.net.ssl.trustStorePassword", "javax.net.ssl.keyStorePassword");
        // Checked after loading so an unreadable or empty props file ends the method without
        // touching system properties.
        if(itomCertificateStoreFileProps.isEmpty()){
            return;
        }
        // Each stored value has the form ciphertext_key split on "_": index 0 is the cipher text
        // and index 1 the decryption key given to ITOMSecurityUtil.decryptWithKey; a null result
        // leaves the entry unset.
        for( String certificateStore : certificateStoreList) {
           String valueStr=itomCertificateStoreFileProps.getProperty(certificateStore);
            if(valueStr!=null){
                String[] value=valueStr.split("_");
                String decryptionKey=value[1];
                String cipherText=value[0];
                String plainKey=ITOMSecurityUtil.getInstance().decryptWithKey(decryptionKey,cipherText);
                if(plainKey!=null) {
                    itomCertificateStoreProps.setProperty(certificateStore, plainKey);
                }
            }
        }
        // The keystore path is set when the truststore condition holds and
        // system_properties.conf has a keyStore key.
        if(systemProp.containsKey("javax.net.ssl.trustStore") && itomCertificateStoreProps.getProperty("javax.net.ssl.trustStorePassword")!=null && itomCertificateStoreProps.containsKey("javax.net.ssl.trustStorePassword")){
            System.setProperty("javax.net.ssl.trustStore", systemProp.getProperty("javax.net.ssl.trustStore"));
            System.setProperty("javax.net.ssl.trustStorePassword", itomCertificateStoreProps.getProperty("javax.net.ssl.trustStorePassword"));
            // The keystore path and password are set independently and only when present.
            if(systemProp.getProperty("javax.net.ssl.keyStore")!=null){
                System.setProperty("javax.net.ssl.keyStore", systemProp.getProperty("javax.net.ssl.keyStore"));
            }
            if(itomCertificateStoreProps.getProperty("javax.net.ssl.keyStorePassword")!=null){
                System.setProperty("javax.net.ssl.keyStorePassword", itomCertificateStoreProps.getProperty("javax.net.ssl.keyStorePassword"));
            }
        }
    }

    /**
     * Fetches and trusts the certificate of the central base URL via OPMCertificateManager. A
     * timeout or other error shows the not-running message, a handshake failure a truststore
     * message, and each case exits with -1.
     */
    private void trustCertificateFromCentral(String centralURL){
        OPMCertificateManager certManager=OPMCertificateManager.getInstance();
        try{
            certManager.trustCertificateFromURL(centralURL,true);
        }
        catch(java.net.SocketTimeoutException ste){
            ste.printStackTrace();
            showErrorMessage(notRunningMessage);
            System.exit(-1);
        }
        catch(javax.net.ssl.SSLHandshakeException ssl){
           ssl.printStackTrace();
            showErrorMessage("Problem while downloading truststore file.");
            System.exit(-1);
        }
        catch(Exception e){
            e.printStackTrace();
            showErrorMessage(notRunningMessage);
            System.exit(-1);
        }
    }
    
    /**
     * Stops the bundled PostgreSQL through CreateWebNmsDB; a failure is shown but not rethrown, so
     * callers continue to exit normally.
     */
    private void stopPgsql(){
        try {
            CreateWebNmsDB.stopPgsqld();
        } catch (Exception ex) {
            showErrorMessage("Unable to stop PGSQL");
        }
    }

    /**
     * Copies the files shipped under rootDir+"migration" into the install tree. rootDir is joined
     * with no separator here and in rename, so the path only resolves when rootDir ends with one.
     */
    private void restoreMigrationFiles() {

        File f = new File(PureUtils.rootDir + "migration");
        rename(f);

    }

    private void rename(File f) {
        File[] farray = f.listFiles();
        String home = PureUtils.rootDir;
        for (int i = 0; i < farray.length; i++) {
            if (farray[i].isDirectory()) {
                rename(farray[i]);
            }
            else{
                File loc = farray[i].getParentFile();
                String file = farray[i].getName();
			String filename = home + loc.getName() + File.separator + file;
                // These four files go to conf's subfolder rather than to their parent-named
                // folder.
                if(filesToOpmDir.contains(file)){
                	filename = home + "conf" + File.separator + "OpManager" + File.separator+ file;
			}
                // An existing target is first renamed to <name>_backup, then overwritten. The
                // backup folder is rootDir/<parent name>, which for the deeper conf files is one
                // level above their target.
                if (new File(filename).exists()) {
                    takeFileBackup(home + loc.getName(), filename);
                    renameFile(loc.getName(), home + "migration", farray[i].getName(), home);
                } else {
                    renameFile(loc.getName(), home + "migration", farray[i].getName(), home);
                }
            }
        }
    }

    /**
     * Renames the file to <name>_backup inside the given folder; the boolean result of renameTo is
     * not checked.
     */
    private void takeFileBackup(String home, String file) {
        try {
            File f = new File(file);
            f.renameTo(new File(home + File.separator + f.getName() + "_backup"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies rather than moves despite the name: reads migration/<parent>/<name> line by line and
     * writes it to home/<parent>[/subfolder]/<name>, leaving the source in place. newLine converts
     * line endings to the platform separator, so binary files would not copy correctly.
     */
    private void renameFile(String parent, String file, String name, String home) {
		// Same routing rule as rename: names in filesToOpmDir get one extra folder under the
		// parent.
		String destParent = filesToOpmDir.contains(name) ? parent + File.separator + "OpManager":parent;
        migrationLog.log(Level.INFO, "About to Rename File : " + file + File.separator + parent + File.separator + name + " as " + home + File.separator + destParent + File.separator + name);
        BufferedReader in = null;
        BufferedWriter out = null;
        try {
            in = new BufferedReader(new FileReader(new File(file + File.separator + parent + File.separator + name)));
            out = new BufferedWriter(new FileWriter(new File(home + File.separator + destParent + File.separator + name)));
            String line = null;
            // A failed open leaves in or out null; the closes in finally then throw and are
            // swallowed.
            while ((line = in.readLine()) != null) {
                out.write(line);
                out.newLine();
            }

        } catch (Exception e) {
            migrationLog.log(Level.INFO, "Unable to rename File : " + name + " Error Message : " + e.getMessage());
            e.printStackTrace();
        } finally {
            try {
                in.close();
            } catch (Exception d) {
            }
            try {
                out.close();
            } catch (Exception e) {
            }
        }
    }
    
    
    /**
     * Renames the daily STATSDATA tables for the retention window so central-side names do not
     * collide. The window is the RAW cleanup interval in days; -1 (query failed or no row) falls
     * back to 30.
     */
    private void renameProbeStatsTables() {
        
        Calendar c = Calendar.getInstance();
        // The "getValue" action makes getCount select CLEANUPINTERVAL where TABLETYPE is 'RAW',
        // not a row count.
        long i = getCount("DatabaseMaintenance", "getValue");
        i = i == -1 ? 30 : i;
        String table;
        try {
            for (int j = 0; j < i; j++) {
                // Calendar.MONTH is zero-based, hence +1; no zero padding, so month 3 and day 5
                // give STATSDATA3_5_ followed by the four-digit year.
                table = "STATSDATA" + (c.get(Calendar.MONTH) + 1) + "_" + c.get(Calendar.DAY_OF_MONTH) + "_" + c.get(Calendar.YEAR);
                // Steps one day back per iteration, starting with today's table.
                c.add(Calendar.DATE, -1);
                renameTable(table);
            }
        } catch (Exception e) {
        }
        
    }
    
    /**
     * Renames the raw interface or process-statistics archive tables through the persistence API
     * and updates their MetaTable rows so ARCHIVETABLENAME keeps pointing at the new table. module
     * "ifTables" selects IfRaw and IfHCRaw rows; any other value selects ProcessStatistics rows.
     */
    private void mickeyRenameProbeTables(String module) {
        
        try {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("MetaTable"));
            sq.addSelectColumn(Column.getColumn("MetaTable", "*"));
            if (module.equals("ifTables")) {
                sq.setCriteria(new Criteria(Column.getColumn("MetaTable", "LOOKUPTABLENAME"), new String[]{"IfRaw", "IfHCRaw"}, QueryConstants.IN));
            } else {
                sq.setCriteria(new Criteria(Column.getColumn("MetaTable", "LOOKUPTABLENAME"), "ProcessStatistics", QueryConstants.EQUAL));
            }
            DataObject metaDO = DataAccess.get(sq);
            Iterator<Row> itr = metaDO.getRows("MetaTable");
            while (itr.hasNext()) {
                Row metaRow = itr.next();
                String archiveTableName = metaRow.get("ARCHIVETABLENAME").toString();
                String lookupTableName = metaRow.get("LOOKUPTABLENAME").toString();
                // Physical name rule: "ifTables" uses the upper-cased lookup name, "_" and the
                // archive name (IFRAW_<archive>); "processTables" uses the archive name alone; any
                // other module joins lookup and archive directly.
                String tableName = lookupTableName + archiveTableName;
                
                if (module.equals("ifTables")) {
                    tableName = lookupTableName.toUpperCase() + "_" + archiveTableName;
                } else if (module.equals("processTables")) {
                    tableName = archiveTableName;
                }
                try {
                    // With startID 1001 and archive A, IFRAW_A becomes IFRAW_A_1001, and the row's
                    // archive name A_1001 rebuilds exactly that name by the rule above.
                    AlterTableQuery atq = new AlterTableQueryImpl(tableName);
                    atq.renameTable(tableName + "_" + startID);
                    DataAccess.alterTable(atq);
                    migrationLog.log(Level.INFO, "About to rename table : " + tableName + " -> " + tableName + "_" + startID);
                    // The row is changed only after alterTable succeeds, so a failed rename leaves
                    // its MetaTable entry untouched.
                    metaRow.set("ARCHIVETABLENAME", archiveTableName + "_" + startID);
                    metaDO.updateRow(metaRow);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                
            }
            // All row changes are written in one update after the loop; an exception before this
            // line drops every pending change.
            DataAccess.update(metaDO);
        } catch (Exception e) {
            e.printStackTrace();
        }
        
    }
    
    
    /**
     * Appends "_" + startID to one table over raw JDBC. PostgreSQL uses IF EXISTS so a missing
     * table is not an error; MSSQL uses sp_rename, which fails on a missing table and ends in the
     * catch. Every failure is logged as a missing table.
     */
    private void renameTable(String table) {
        
        try {
            if (probeDB.equalsIgnoreCase("POSTGRESQL")) {
                migrationLog.log(Level.INFO, "About to rename table[POSTGRESQL] : " + table + " to " + table + "_" + startID);
                conn.createStatement().executeUpdate("ALTER TABLE IF EXISTS " + table + " RENAME TO " + table + "_" + startID);
            } else {
                migrationLog.log(Level.INFO, "About to rename table[MSSQL] : " + table + " to " + table + "_" + startID);
                conn.createStatement().executeUpdate("sp_rename '" + table + "','" + table + "_" + startID + "'");
            }
        } catch (Exception e) {
            e.printStackTrace();
            migrationLog.log(Level.SEVERE, "Table : " + table + " Does not Exist");
        }
        
    }
    
    /**
     * Deletes ConfFile rows whose URL is one of the listed data XML paths; the ${server.home} text
     * is part of the stored URL value. A failure is logged and not rethrown.
     */
    private void runConfFileModificationQuery() {
        String query = "DELETE FROM ConfFile WHERE URL in ('file:/${server.home}//conf/OpManager/do/CustomFieldType.xml','file:/${server.home}//conf/OpManager/do/criteriaoptions.xml','file:/${server.home}//conf/OpManager/do/WMIData.xml'"
            + ",'file:/${server.home}//conf/OpManager/do/ExchangeServicesDefinition.xml','file:/${server.home}//conf/OpManager/do/ADServicesDefinition.xml','file:/${server.home}//conf/OpManager/do/MSSQLServicesDefinition.xml'"
            + ",'file:/${server.home}//conf/OpManager/do/IntfTemplateDefinition.xml','file:/${server.home}//conf/OpManager/do/DefaultCredentials.xml','file:/${server.home}//conf/OpManager/do/DatabaseMaintenance.xml'"
            + ",'file:/${server.home}//conf/OpManager/do/IPSLA.xml','file:/${server.home}//conf/OpManager/do/GraphInfoData.xml','file:/${server.home}//conf/OpManager/do/SysLogRules.xml'"
            + ",'file:/${server.home}//conf/OpManager/do/ProcessTemplates.xml','file:/${server.home}//conf/OpManager/do/VMWare.xml','file:/${server.home}//conf/OpManager/do/TrapProcessorDetails.xml')";
        try {
            migrationLog.log(Level.INFO, "Modifying ConfFile Table Entries : " + query);
            conn.createStatement().executeUpdate(query);
        } catch (Exception e) {
            migrationLog.log(Level.INFO, "Unable to execute query : " + query + " Error Message : " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * Recursive delete: a directory's contents are removed before the directory itself. The
     * parameter shadows the location field.
     */
    private void deleteFiles(String location) {
        migrationLog.log(Level.INFO, "Deleting files in : " + location);
        File archiveFile;
        File dir = new File(location);
        File[] archiveFiles = dir.listFiles();
        for (int i = 0; i < archiveFiles.length; i++) {
            archiveFile = archiveFiles[i];
            if (archiveFile.isDirectory()) {
                deleteFiles(archiveFile.getPath());
            }
            archiveFile.delete();
        }
    }
    
    private void startDB() throws Exception {
        // Key/value argument pairs for CreateWebNmsDB.main: the install root and the JDBC URL from
        // database_params.conf, plus the CREATE_DB and EXIT flags as literals.
        final String[] arg = {"NMS_HOME", PureUtils.rootDir, "URL", dbUrl,"CREATE_DB","false","EXIT","false"};
        try {
            CreateWebNmsDB.main(arg);
            migrationLog.log(Level.INFO, "POSTGRESQL DB Started");
        } catch (Exception e) {
            migrationLog.log(Level.INFO, "Unable to Start POSTGRESQL" + e.getMessage());
            throw e;
        }
    }
    
    /**
     * Reads database_params.conf, starts PostgreSQL when that is the configured database, and
     * opens conn. It is called from doMigrate and again from sendDataToCentral, and each call
     * replaces conn with a new connection.
     */
    private void initializeDB() throws Exception {
        
        try {
            DBParamsParser parser = DBParamsParser.getInstance(new File(FileConstants.DBPARAMS_CONF));
            String driverName = parser.getDriverName();
            String dbUser = parser.getUserName();
            String dbPass = parser.getPassword();
            probeDB = parser.getDatabaseName();
            dbUrl = parser.getURL();
            Class.forName(driverName);
            
            // PostgreSQL is started before getConnection because the connection needs a running
            // server.
            if (probeDB.equalsIgnoreCase("POSTGRESQL")) {
                startDB();
            }
            conn = DriverManager.getConnection(dbUrl, dbUser, dbPass);
            // For MSSQL the bcp tool that table dumps rely on is checked in order: files present,
            // runs, Windows-auth login works, major version matches the server; the first failing
            // check shows its hint and exits -1.
            if (probeDB.equalsIgnoreCase("MSSQL")) {
                if (!isBCPPresent()) {
                    showErrorMessage("BCP files are missing, Please copy the bcp.exe and bcp.rll files from the MSSQL Server to the OpManager\\bin directory and restart the migration process.");
                    System.exit(-1);
                } else if (!checkBcpRun()) {
                    showErrorMessage("Unable to run BCP,Please install the SQL Native Client in the OpManager server and restart the migration process.\n if issue persists, please contact support. ");
                    System.exit(-1);
                } else if (!checkWindowAuth()) {
                    showErrorMessage("BCP Login Failure for Windows Authentication.Kindly verify if your system has permission to access the SQL server studio and restart the migration process.");
                    System.exit(-1);
                } else if (!checkVersionMismatch()) {
                    showErrorMessage("The version number of the BCP file in OpManager\\bin folder and MSSQL server do not match. Please copy the bcp.exe and bcp.rll files from the MSSQL Server to the OpManager\\bin directory and restart the migration process.");
                    System.exit(-1);
                }
            }
            
        } catch (IOException ex) {
            showErrorMessage("Failed to load database_params.conf... Please refer Migration-Probe.log file");
            migrationLog.log(Level.SEVERE, "Failed to load database_params.conf", ex);
            throw ex;
        } catch (ClassNotFoundException ex) {
            showErrorMessage("Failed to initialize driver... Please refer Migration-Probe.log file");
            migrationLog.log(Level.SEVERE, "Failed to initialize driver", ex);
            throw ex;
        } catch (SQLException ex) {
            showErrorMessage("Failed to create connection... Please refer Migration-Probe.log file");
            migrationLog.log(Level.SEVERE, "Failed to create connection", ex);
            throw ex;
        }
        
    }
    
	/**
	 * Reads the EarKey rows whose MODULENAME is TOPOLOGY_COMMUNITY, converts them into the
	 * communication framework's DataObject, and posts them as a named object; errors are printed
	 * only.
	 */
	private void sendMickeyTable(){
		try {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("EarKey"));
            sq.addSelectColumn(Column.getColumn("EarKey", "*"));
            Criteria crit = new Criteria(new Column("EarKey", "MODULENAME"), new String[] { "TOPOLOGY_COMMUNITY" }, QueryConstants.IN);
            sq.setCriteria(crit);
            DataObject earDO = DataAccess.get(sq);
			com.me.opmanager.extranet.remote.communication.fw.DataObject dataObj = DataObjectUtil.getDataObject(earDO);
			sendMickeyDOtoCentral(dataObj,"EarKey");
		} catch (Exception e) {
            e.printStackTrace();
		}
	}
	
	/**
	 * Posts a serialized framework DataObject to the migration servlet with mickeyDO and
	 * mickeyTableName headers. Calling getInputStream completes the exchange and raises an
	 * IOException for error statuses, which is only printed here.
	 */
	private void sendMickeyDOtoCentral(com.me.opmanager.extranet.remote.communication.fw.DataObject dataObj,String tableName) {
        HttpURLConnection connection = null;
        ObjectOutputStream oos = null;
        InputStream in = null;
        try {
            String operationParam = "?operation=object";
            String url = centralProtocol + "://" + centralServer + ":" + centralPort + migrationServlet + operationParam;
            URL migrateUrl = new URL(url);
            connection = getCentralConnection(migrateUrl);
            if (connection == null) {
                return;
            }
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            connection.setConnectTimeout(60000);
            connection.setRequestProperty("authKey", authKey);
            connection.setRequestProperty("ProbeName", URLEncoder.encode(probeName, "UTF-8"));
            connection.setRequestProperty("DBType", probeDB);
            connection.setRequestProperty("OSType", System.getProperty("os.name"));
            connection.setRequestProperty("mickeyDO", "true");
            connection.setRequestProperty("mickeyTableName", tableName);
            connection.setDoOutput(true);
            oos = new ObjectOutputStream((connection.getOutputStream()));
            oos.writeObject(dataObj);
            oos.flush();
			// The stream is closed here and again in finally; the second close has no further
			// effect.
			oos.close();
			in = connection.getInputStream();
        } catch (Exception e) {
            e.printStackTrace();
        }
        finally{
            try{
				if(oos!=null){
					oos.close();
				}
				 if(in!=null){
					in.close();
				}
            }
            catch(Exception e){}
        }
    }
	
    /**
     * Starts the progress poller first so central-side progress is shown while tables are
     * compressed and sent. The processed table list is kept in a field.
     */
    private void MigrateTables() {
                startAnimate("send");
                processedTables = preProcessTables();
                sendDataToCentral(processedTables);
            }
    
    private Vector preProcessTables() {
        // Tables from the schema conf file come first, then data-dictionary tables not already
        // listed, so dumps follow that order.
        Vector processedTables = loadSchemaTables();
        loadMickeyTables(processedTables);
        Vector skipVector = loadSkipTables();
        // removeAll compares with equals, so skip entries must match table names with exact case.
        processedTables.removeAll(skipVector);
        if (skipMetadata) {
            processedTables.remove("MetaTable");
        }
        migrationLog.log(Level.INFO, "Tables to be processed, to send Data to Central : " + processedTables);
        return processedTables;
    }
    
    /**
     * Reads MigrationTablesToSkip.conf: lines starting with "#" are comments, other lines are
     * trimmed and added. An unreadable file yields an empty list, so nothing is skipped.
     */
    private Vector loadSkipTables() {
        Vector skipVector = new Vector();
        File skipTables = new File(FileConstants.CONF_DIR + "MigrationTablesToSkip.conf");
        BufferedReader b = null;
        String str;
        try {
            b = new BufferedReader(new FileReader(skipTables));
            while ((str = b.readLine()) != null) {
                if (!(str.startsWith("#"))) {
                    skipVector.add(str.trim());
                }
                
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                b.close();
            } catch (Exception cl) {
            }
        }
        return skipVector;
    }
    
    /**
     * Collects table names from the schema conf file. A line qualifies when its lower-cased text
     * starts with "create table"; the name is the text between "create table " and the first "(",
     * trimmed, in its original case, so "CREATE TABLE Alert (" gives Alert.
     */
    private Vector loadSchemaTables() {
        
        Vector schemaVector = new Vector();
        File schemaFile = new File(FileConstants.DATABASE_SCHEMA_CONF);
        BufferedReader b = null;
        String str;
        try {
            b = new BufferedReader(new FileReader(schemaFile));
            while ((str = b.readLine()) != null) {
                String buffer = str.toLowerCase();
                if (buffer.startsWith("create table")) {
                    String tableName = str.substring(buffer.indexOf("create table ") + 13, buffer.indexOf("(")).trim();
                    schemaVector.add(tableName);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                b.close();
            } catch (Exception cl) {
            }
        }
        return schemaVector;
        
    }
    
    /**
     * Initializes the persistence layer, parses the data dictionary and appends each table name
     * not yet in v, returning the same vector. Errors are printed and v comes back with what was
     * added so far.
     */
    private Vector loadMickeyTables(Vector v) {
        
        try {
            initializeDD();
            DataDictionary dd = getDataDictionary((new File(FileConstants.DATA_DICTIONARY_XML)).toURL());
            // Only a cross-database handler needs the dictionary, so it is handed over when
            // central and probe databases differ.
            if (!centralDB.equalsIgnoreCase(probeDB)) {
                dbHandler.setDataDictionary(dd);
            }
            
            List tds = dd.getTableDefinitions();
            Iterator itt = tds.iterator();
            TableDefinition td;
            String tName;
            while (itt.hasNext()) {
                td = (TableDefinition) itt.next();
                tName = td.getTableName();
                if (!v.contains(tName)) {
                    v.add(tName);
                }
            }
        } catch (Exception ee) {
            ee.printStackTrace();
        }
        return v;
    }
    
    /**
     * Points the persistence framework at the current working directory: sets server.home,
     * server.dir, server.conf, tier-type, customer.config and skipOpmPreProcessor first, so they
     * are in place when the three initializer calls run.
     */
    public void initializeDD() {
        try {
            String serverHome = System.getProperty("user.dir");
            System.setProperty("server.home", serverHome);
            System.setProperty("server.dir", serverHome);
            System.setProperty("server.conf", serverHome + "/conf");
            System.setProperty("tier-type", "BE");
            String path = "conf" + File.separator + "Persistence" + File.separator + "DBconfig.xml";
            System.setProperty("customer.config", path);
            System.setProperty("skipOpmPreProcessor", "true");
            PersistenceInitializer.loadPersistenceConfigurations();
            PersistenceInitializer.initializeDB(path);
            PersistenceInitializer.initializeMickey(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses the data dictionary XML into a DataDictionary. The first openStream makes a missing
     * or unreadable file fail with an exception before parsing starts.
     */
    private static DataDictionary getDataDictionary(URL ddURL) throws Exception {
        ddURL.openStream();
        org.w3c.dom.Document document = getDocumentForDD(ddURL);
        DataDictionaryParser ddParser = new DataDictionaryParser(document, ddURL.toString());
        ddParser.parseDocument();
        DataDictionary newDD = ddParser.getDataDictionary();
        return newDD;
    }

    /**
     * Uses the framework's error handler and entity resolver so DTD references in the dictionary
     * resolve without network access through MetaDataEntityResolver.
     */
    private static org.w3c.dom.Document getDocumentForDD(URL url) throws Exception {
        DocumentBuilder builder = XmlUtil.getSafeDocumentBuilder();
        builder.setErrorHandler(new MetaDataErrorHandler());
        builder.setEntityResolver(new MetaDataEntityResolver());
        return builder.parse(url.openStream());
    }
    
    /**
     * Returns all MetaTable archive entries ordered by lookup name, or null on failure. The
     * scroll-insensitive type lets sendDataToCentral jump to last() to count rows and then rewind
     * with beforeFirst().
     */
    private ResultSet getMetaTables() {
        ResultSet rs = null;
        try {
            rs = conn.prepareStatement("SELECT ARCHIVETABLENAME,LOOKUPTABLENAME FROM MetaTable ORDER BY LOOKUPTABLENAME", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY).executeQuery();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return rs;
    }
    
    /**
     * Exports the history tables listed in MetaTable. Each row's lookup name picks the handling:
     * interface summaries dump two tables, availability tables dump lookup+archive, skip-list
     * tables are ignored, "other" tables and the raw interface tables only add a name to the file
     * order, and anything else dumps the archive table. Dumps here pass flag false, so empty
     * tables are still zipped.
     */
    private void zipMetaTables(ResultSet rs) {
        
        ArrayList intfTables = new ArrayList();
        intfTables.add("IfHourly");
        intfTables.add("IfDaily");
        intfTables.add("IfHCHourly");
        intfTables.add("IfHCDaily");
        
        ArrayList availTables = new ArrayList();
        availTables.add("DownTime");
        availTables.add("DependentUnavailable");
        availTables.add("OnHold");
        availTables.add("OnMaintenance");
        availTables.add("ParentDown");
        availTables.add("ElementAvailabilityHourly");
        availTables.add("ElementAvailabilityDaily");
        
        ArrayList otherTables = new ArrayList();
        otherTables.add("ChassisPowerStats");
        otherTables.add("DataCollectionLog");
        otherTables.add("FabricPortStats");
        otherTables.add("HardwareSensorStatistics");
        otherTables.add("IntfDataCollectionLog");
        otherTables.add("LogDetails");
        otherTables.add("SystemLog");
        otherTables.add("ReportLog");
        otherTables.add("OPMAudit");
        otherTables.add("ProcessStatistics");
        otherTables.add("RunBookExecution");
        otherTables.add("RunBookLog");
        otherTables.add("RunBookTaskLog");
        otherTables.add("UCSFanStats");
        otherTables.add("UCSPowerStats");
        otherTables.add("UCSFanModuleStats");
        otherTables.add("VDatastoreStats");
        otherTables.add("VHostCPUStats");
        otherTables.add("VHostDatastoreStats");
        otherTables.add("VHostDiskStats");
        otherTables.add("VHostNetStats");
        otherTables.add("VHostStats");
        otherTables.add("VMCPUStats");
        otherTables.add("VMDiskStats");
        otherTables.add("VMMemStats");
        otherTables.add("VMNICStats");
        otherTables.add("VMStats");
        otherTables.add("VMNetworkAdapters");
        otherTables.add("VMStorageAdapters");
        otherTables.add("PollAudit");
        otherTables.add("ForecastedValues_AT");
        
        // Lookup names whose rows are passed over entirely.
        ArrayList skipDataTables = new ArrayList();
        skipDataTables.add("Audit");
        skipDataTables.add("TempDownTimeHourly");
        skipDataTables.add("TempDependentUnavailableHourly");
        skipDataTables.add("TempOnHoldHourly");
        skipDataTables.add("TempOnMaintenanceHourly");
        skipDataTables.add("TempParentDownHourly");
        skipDataTables.add("TempNotMonitoredHourly");
        
        
                    String archive, intfTable, lookup;
        try {
                        showProgressMessage("Compressing migration data");
                        int i = 0;
                        // One progress-bar step per MetaTable row, matching the row count added to
                        // progressLimit.
                        while (rs.next()) {
                            if (!isConsoleMode) {
                                sendDataProgressBar.updateProgressBar();
                            }
                            archive = rs.getString(1);
                            lookup = rs.getString(2);
                            
                            // Lookup IfHourly with archive X dumps IFHOURLYRATE_X and
                            // IFHOURLYSUM_X.
                            if (intfTables.contains(lookup)) {
                                intfTable = lookup.toUpperCase() + "RATE_" + archive;
                                generateDataAndZipFiles(intfTable, false);
                                intfTable = lookup.toUpperCase() + "SUM_" + archive;
                                generateDataAndZipFiles(intfTable, false);
                                continue;
                            } else if (availTables.contains(lookup)) {
                                // Availability tables are named lookup followed directly by
                                // archive, for example DownTime plus the archive name.
                                String tableName = lookup + archive;
                                generateDataAndZipFiles(tableName, false);
                                continue;
                            }
                            if (skipDataTables.contains(lookup)) {
                                continue;
                            } else if (otherTables.contains(lookup)) {
                                // Only the archive name is recorded in the file order; no dump is
                                // written for these rows here.
                                zipFileNameVector.add(archive);
                                continue;
                            } else if (lookup.matches("IfHCRaw||IfRaw")) {
                                zipFileNameVector.add(lookup.toUpperCase() + "_" + archive);
                                continue;
                            }
                            // Default case: the archive name itself is the physical table.
                            generateDataAndZipFiles(archive, false);
                            
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            rs.close();
                        } catch (Exception cl) {
                        }
        }
    }
    
    
    /**
     * Export driver: reopens the database, sizes the progress bar, zips history and current
     * tables, posts conf files, service files, zips and the file order, then cleans the scratch
     * and state folders and renames local archive tables. Any exception shows an error and exits
     * 1.
     */
    private void sendDataToCentral(Vector processedTables) {

        File mickeyFile = new File(FileConstants.DATA_DICTIONARY_XML);
        try {
            initializeDB();
            // Conf files sent ahead of the data: the data dictionary XML and the polling conf; the
            // service file list holds ExpectScriptInfo.xml.
            File[] confFileArray = {mickeyFile, new File(FileConstants.POLLING_CONF)};
            File[] serviceFileArray = {new File(FileConstants.CONF_APPLICATION_DIR + "ExpectScriptInfo.xml")};
            // For 2 conf files, 1 service file, 300 tables and 500 MetaTable rows the limit is
            // 803.
            progressLimit = confFileArray.length + serviceFileArray.length + processedTables.size();
            ResultSet rs = null;
            try {
                if (!skipMetadata) {
                    rs = getMetaTables();
                    // last() then getRow() gives the row count; beforeFirst() rewinds so
                    // zipMetaTables still sees every row.
                    rs.last();
                    progressLimit += rs.getRow();
                    rs.beforeFirst();
                }
                // The progress frame is created only after the total is known, because
                // ProgressFrame fixes its maximum at construction.
                if (!isConsoleMode) {
                    createOutputUI(progressLimit);
                }
                // zipMetaTables closes the result set itself; the close in finally repeats that on
                // an already closed set.
                if (!skipMetadata) {
                    zipMetaTables(rs);
                }
            } finally {
                if (rs != null) {
                    try {
                        rs.close();
                    } catch (Exception cl) {}
                
            }
            }
            
            showProgressMessage("Compressing migration data");
            int i = 0;
            String table;
            Enumeration e = processedTables.elements();
            // Current tables pass flag true, so tables with zero rows produce no dump or zip.
            while (e.hasMoreElements()) {
                table = (String) e.nextElement();
                generateDataAndZipFiles(table, true);
                showUpdateProgress((++i) + "of " + progressLimit + " tables compressed");
            }
            // Conf and service files go first, then every zip in the scratch folder, then the
            // ordered name list, so the central side has all archives before it learns the
            // processing order.
            sendConfFiles(confFileArray, "conf");
            sendConfFiles(serviceFileArray, "application");
            postArchives();
            sendFileOrder(zipFileNameVector);
            
            // Removes the sent zips and then everything under the install's state folder.
            deleteFiles(location);
            deleteFiles(PureUtils.rootDir + "state");
            // Free.xml is removed unless the edition is RMM.
            File freeLicense = new File(PureUtils.rootDir + "lib" + File.separator + "Free.xml");
            if (freeLicense.exists() && !NmsUtil.isRMMEdition) {
                freeLicense.delete();
            }
            // Renames run only after every dump was read under the original names, and use startID
            // as set by runProbeConversionQueries.
            mickeyRenameProbeTables("ifTables");
            mickeyRenameProbeTables("processTables");
            renameProbeStatsTables();
            // Adds SeqGenStartValue 1 to customer-config.xml when that entry is missing.
            updateCustomerConfigProps(1);
        } catch (Exception ex) {
            ex.printStackTrace();
            showErrorMessage("Problem while sending data to Central. Please refer Migration-Probe.log file");
            stopSqlAndExit(1);
        }
    }
    
    /**
     * Posts each file with the conf-file headers; location is sent as a header and also appears in
     * the progress text. Failures for these files are printed but do not stop the run.
     */
    private void sendConfFiles(File[] fileArray, String location) {
        int size = fileArray.length;
            showProgressMessage("Sending " + location + " Files");
            int i = 0;
            for (File confFile : fileArray) {
                migrationLog.log(Level.INFO, "About to Send Conf file " + confFile.getName());
                sendZip(confFile, true, location);
        showUpdateProgress((++i) + "of " + size + " Files sent");
            }
    }
    
    private void postArchives() {
        
        File archiveFile;
        File dir = new File(location);
        // Sends every file left in the scratch folder, which after zipping holds only the .zip
        // files. listFiles gives no particular order, which is why the order is sent separately by
        // sendFileOrder.
        File[] archiveFiles = dir.listFiles();
        showProgressMessage("Sending compressed data to Central");
        int i = 0;
        for (File archiveFile_ : archiveFiles) {
            archiveFile = archiveFile_;
            migrationLog.log(Level.INFO, "About to Send Archive file " + archiveFile.getName());
            sendZip(archiveFile, false, "");
        }
        
    }
    
    /**
     * Posts the ordered dump names as a serialized Vector with the FILEORDER header. A failure is
     * logged and the migration continues; in GUI mode the input frame is shown again afterwards.
     */
    private void sendFileOrder(Vector processedTables) {
        HttpURLConnection connection = null;
        ObjectOutputStream oos = null;
        InputStream in = null;
        try {
            String operationParam = "?operation=object";
            String url = centralProtocol + "://" + centralServer + ":" + centralPort + migrationServlet + operationParam;
            URL migrateUrl = new URL(url);
            connection = getCentralConnection(migrateUrl);
            if (connection == null) {
                return;
            }
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            connection.setConnectTimeout(60000);
            connection.setRequestProperty("authKey", authKey);
            connection.setRequestProperty("ProbeName", URLEncoder.encode(probeName,"UTF-8"));
            connection.setRequestProperty("DBType", probeDB);
            connection.setRequestProperty("OSType", System.getProperty("os.name"));
            // This header marks the body as the order list, as opposed to the mickeyDO object
            // posted by sendMickeyDOtoCentral.
            connection.setRequestProperty("FILEORDER", "true");
            connection.setDoOutput(true);
            oos = new ObjectOutputStream((connection.getOutputStream()));
            oos.writeObject(processedTables);
            oos.flush();
            oos.close();
            in = connection.getInputStream();
            migrationLog.log(Level.INFO, "Sent File Order to be processed to Central : " + processedTables);
        } catch (Exception ex) {
            migrationLog.log(Level.INFO, "Unable to Send File Order to be processed to Central : " + ex.getMessage());
            ex.printStackTrace();
        }
        finally{
            try{
                if(oos!=null){
                    oos.close();
                }
                if(in!=null){
                    in.close();
                }
            }
            catch(Exception e){}

        }
        if (!isConsoleMode) {
            inputFrame.setVisible(true);
        }
        
    }
    
    /**
     * Posts one file's raw bytes to the migration servlet. Conf files carry ConfFileName and
     * location headers with an octet-stream type; archives carry FILENAME with a zip type. A
     * failed archive upload ends the run with status 1, a failed conf upload is only printed.
     */
    private void sendZip(File zipFile, boolean isConfFile, String location) {
        HttpURLConnection connection = null;
        BufferedOutputStream bos = null;
        FileInputStream fis = null;
        try {
            String operationParam = "?operation=file";
            String url = centralProtocol + "://" + centralServer + ":" + centralPort + migrationServlet + operationParam;
            URL migrateUrl = new URL(url);
            
            connection = getCentralConnection(migrateUrl);
            if (connection == null) {
                return;
            }
            
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(60000);
            connection.setRequestProperty("authKey", authKey);
            connection.setRequestProperty("ProbeName", URLEncoder.encode(probeName,"UTF-8"));
            connection.setRequestProperty("DBType", probeDB);
            connection.setRequestProperty("OSType", System.getProperty("os.name"));
            
            if (isConfFile) {
                connection.setRequestProperty("ConfFileName", zipFile.getName());
                connection.setRequestProperty("location", location);
                connection.setRequestProperty("Content-Type", "application/octet-stream");
            } else {
                connection.setRequestProperty("FILENAME", zipFile.getName());
                connection.setRequestProperty("Content-Type", "application/zip");
            }
            connection.setDoOutput(true);
            bos = new BufferedOutputStream(connection.getOutputStream());
            fis = new FileInputStream(zipFile);
            // The buffer is sized from available(), which for a local file normally reports the
            // remaining length, so the loop usually reads the file in one pass.
            byte[] bytes = new byte[fis.available()];
            int i = 0;
            while ((i = fis.read(bytes)) != -1) {
                bos.write(bytes, 0, i);
            }
            bos.flush();
            
            // getInputStream completes the request and turns error statuses into an IOException,
            // which the catch below handles.
            InputStream in = connection.getInputStream();
            in.close();
        } catch (Exception ex) {
            ex.printStackTrace();
            if (!isConfFile) {
                showErrorMessage("Unable to send " + zipFile.getName() + " to Central. Please refer Migration-Probe.log file");
                stopSqlAndExit(1);
            }
        } finally {
            try {
                if (bos != null) {
                    bos.close();
                }
                if (fis != null) {
                    fis.close();
                }
            } catch (Exception e) {
            }
        }
    }
    
    /**
     * Fetches the central server's Properties in one POST and validates them in order: server
     * role, matching build, no existing user data, a supported database pair, no existing probes,
     * and a usable auth key. Any failed check exits with status 1; exceptions propagate to
     * doMigrate.
     */
    private void getCentralDBAndBuild() throws Exception {
        HttpURLConnection urlc = null;
        ITOMObjectInputStream ois = null;
        String build, dbType, count, isUserDataAvail;
        try {
            String operationParam = "?operation=object";
            URL centralURL = new URL(centralProtocol + "://" + centralServer + ":" + centralPort + migrationServlet + operationParam);
            urlc = getCentralConnection(centralURL);
            urlc.setConnectTimeout(5000);
            urlc.setReadTimeout(5000);
            urlc.setRequestProperty("Content-Type", "application/octet-stream");
            urlc.setRequestProperty("authKey", authKey);
            urlc.setRequestProperty("ProbeName", URLEncoder.encode(probeName,"UTF-8"));
            urlc.setRequestProperty("DBType", probeDB);
            urlc.setRequestProperty("OSType", System.getProperty("os.name"));
            // isFreshMigration and getCentralDB headers request the server's description rather
            // than a data upload.
            urlc.setRequestProperty("isFreshMigration", "true");
            urlc.setRequestProperty("getCentralDB", "true");
            urlc.setRequestMethod("POST");
            ois = new ITOMObjectInputStream(urlc.getInputStream());
            // The stream is given the expected class name before readObject, and the result is
            // cast to Properties.
            ois.setClassName("java.util.Properties");
            Properties centralProps = (Properties) ois.readObject();
            ois.close();
            
            String serverRole = centralProps.getProperty("serverRole");
            // A role other than "1" is rejected; a missing role makes equals throw, which reaches
            // doMigrate's catch and its not-running message.
            if (!serverRole.equals("1")) {
                showErrorMessage("This server is not trying to communicate with a Central Server");
                stopSqlAndExit(1);
            }
            
            // When the central server sends no build number the default in centralBuild is
            // compared, so a probe on a different build is rejected.
            build = centralProps.getProperty("buildNumber");
            if (build != null) {
                migrationLog.log(Level.INFO, "Central Build : " + build);
                centralBuild = build;
            }
            if (!centralBuild.equals(probeBuild)) {
                migrationLog.log(Level.INFO, "Central Build : " + centralBuild + " Probe Build : " + probeBuild + ". Both Central and Probe should be in same build version");
                showErrorMessage("Both Central and Probe Should be in the same build. Please download central with build number " + probeBuild);
                stopSqlAndExit(1);
            }
            // Only the exact string "true" blocks migration; a missing value passes.
            isUserDataAvail= centralProps.getProperty("isNewUserMgmtDataAvailable");
            if (("true").equals(isUserDataAvail)) {
                migrationLog.log(Level.INFO, "Users data already available in Central. Please delete user's data or re-install Central to proceed with migration.");
                showErrorMessage("Users data already available in Central. Please delete user's data or re-install Central to proceed with migration.");
                stopSqlAndExit(1);
            }
            
            dbType = centralProps.getProperty("dbName");
            if (dbType != null) {
                migrationLog.log(Level.INFO, "Central DB Type : " + dbType);
                centralDB = dbType;
            }
            
            // Pair table: PostgreSQL central with MSSQL probe is rejected; PostgreSQL/PostgreSQL
            // uses PGSQLHandler; MSSQL/MSSQL uses MSSQLHandler; MSSQL central with PostgreSQL
            // probe uses CrossDBHandler. A missing dbName leaves centralDB null and the first
            // comparison throws.
            if (centralDB.equalsIgnoreCase("POSTGRESQL") && !probeDB.equalsIgnoreCase("POSTGRESQL")) {
                showErrorMessage("Central in POSTGRESQL and Probe in MSSQL is not Supported");
                stopSqlAndExit(1);
            } else if (centralDB.equalsIgnoreCase("POSTGRESQL") && probeDB.equalsIgnoreCase("POSTGRESQL")) {
                dbHandler = new PGSQLHandler(conn,migrationLog);
            } else if (centralDB.equalsIgnoreCase("MSSQL") && probeDB.equalsIgnoreCase("MSSQL")) {
                dbHandler = new MSSQLHandler(conn,migrationLog);
            } else if (centralDB.equalsIgnoreCase("MSSQL") && probeDB.equalsIgnoreCase("POSTGRESQL")) {
                dbHandler = new CrossDBHandler(conn,migrationLog);
            }
            
            // A non-zero probe count means the central server is not freshly installed; a
            // non-numeric value makes parseInt throw into doMigrate's catch.
            count = centralProps.getProperty("probeCount");
            if (count != null && Integer.parseInt(count) != 0) {
                migrationLog.log(Level.INFO, "Count of Probes in Central : " + count);
                showErrorMessage("This Migration tool should contact freshly installed Central Server.\nCentral Server Already has a probe installed");
                stopSqlAndExit(1);
            }
            // From here on the central-issued key replaces the user's installation key in all
            // request headers.
            authKey = centralProps.getProperty("authKey");
            if(authKey==null || authKey.trim().equals("")){
                migrationLog.log(Level.INFO, "Authentication key obtained from central is wrong");
                stopSqlAndExit(1);
            }

        } catch (Exception e) {
            throw e;
        } finally {
            if (ois != null) {
                ois.close();
            }
        }
    }
    
    /**
     * Returns true only when the connection-check servlet answers with a line containing
     * "Successfully". For https it first prepares ciphers, truststore properties and the central
     * certificate. Connect and read timeouts are 5 seconds each.
     */
    private boolean isCentralUp() {
        InputStream content = null;
        BufferedReader in = null;
        URLConnection uc = null;
                boolean isUp = false;
                // This servlet is under the unauthenticated path, so no authKey header is sent on
                // this check.
                String connectionServlet = "/unauthenticatedservlets/com.adventnet.nms.servlets.ConnectionCheckServlet";
                try {
            URL centralURL = new URL(centralProtocol + "://" + centralServer + ":" + centralPort + connectionServlet);
            // isCentralSSLEnabled must be set before getCentralConnection below, which uses it to
            // pick the HTTPS setup.
            if(centralProtocol.equalsIgnoreCase("https")){
                isCentralSSLEnabled=true;
                setCipherProps();
                setSystemPropForTruststore();
                trustCertificateFromCentral(centralProtocol + "://" + centralServer + ":" + centralPort);
            }
            uc = getCentralConnection(centralURL);
            uc.setConnectTimeout(5000);
            uc.setReadTimeout(5000);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
                try {
                    // The request goes out here; timeouts, handshake failures and unknown hosts
                    // are reported by the catches below and the method then returns false.
                    content = uc.getInputStream();
                    in = new BufferedReader(new InputStreamReader(content));
            String line = null;
            while ((line = in.readLine()) != null) {
                if (line.indexOf("Successfully") != -1) {
                    isUp = true;
                    migrationLog.log(Level.INFO, "Central Server is Up and Running ");
                            break;
                    }
            }
        } catch (java.net.SocketTimeoutException ste) {
            migrationLog.log(Level.INFO, notRunningMessage);
            showErrorMessage(notRunningMessage);
            ste.printStackTrace();
        }
        catch (javax.net.ssl.SSLHandshakeException ssl) {
            // On an https handshake failure the two manual steps are shown and logged, and the run
            // ends with status 1.
            ssl.printStackTrace();
            migrationLog.log(Level.INFO, "Invalid truststore file provided.");
            showErrorMessage("Invalid truststore file provided.");
            if(centralProtocol.equalsIgnoreCase("https")){
                String message = "1.Please copy the truststore file from <OpManagerCentral\\conf> and save it under <OpManagerHome\\conf> replace the file if it already exists.\n"
                                + "2.Please edit InitImpl parameter in <EssentialHome>/conf/OpManager/CommunicationInfo.xml to com.me.opmanager.extranet.remote.communication.https.probe.HTTPSProbeCommInit.\n"
                                + "Try to Migrate after performing these operations";
                showErrorMessage(message);
                StringWriter  errors = new StringWriter();
                ssl.printStackTrace(new PrintWriter(errors));
                migrationLog.log(Level.INFO, errors.toString());
                migrationLog.log(Level.INFO, "-------Alert------");
                migrationLog.log(Level.INFO,"\n"+message);
                migrationLog.log(Level.INFO, "\n------------------\n");
                stopSqlAndExit(1);
            }

        } catch (UnknownHostException uhe) {
                    migrationLog.log(Level.INFO, notRunningMessage);
                    showErrorMessage(notRunningMessage);
            uhe.printStackTrace();
        } catch (Exception e) {
                    e.printStackTrace();
            String msg = e.getMessage();
            // An SSL context that cannot initialise with this message text is reported as an empty
            // truststore before the generic message.
            if(msg.indexOf("Default SSL context init failed: null")!=-1){
                migrationLog.log(Level.INFO, "Empty truststore file provided.");
                showErrorMessage("Invalid truststore file provided.");
            }
            migrationLog.log(Level.INFO, notRunningMessage);
                    showErrorMessage(notRunningMessage);

                }
        finally {
                    try {
                if(content!=null) {
                    content.close();
                }
                if (in != null) {
                    in.close();
                }
                    } catch (Exception cl) {
                    }
                }
                // Also false when the servlet answered without the success text.
                return isUp;
            }
    
    /**
     * Dumps one table through dbHandler and zips it. A negative count (count query failed) is
     * logged but the table is still dumped; a zero count is skipped when flag is true and dumped
     * when false. Example: flag true with 0 rows returns at once, flag false with 0 rows produces
     * a zip of an empty dump.
     */
    private void generateDataAndZipFiles(String tableName, boolean flag) {
        
        
        long tableDataCount = getCount(tableName);
        boolean needBuffer = false;
        if (tableDataCount <= 0) {
            if (tableDataCount < 0) {
                migrationLog.log(Level.INFO, "Problem while fetching count for table : " + tableName);
            } else if (flag) {
                return;
            }
        }
        needBuffer = tableDataCount > 1000;
        // getName drops any directory part, so the dump and zip land directly in the scratch
        // folder.
        tableName = FilenameUtils.getName(tableName);
        // A false result from the handler ends the run with status 1.
        if (!dbHandler.createFile(tableName, location + File.separator + tableName)) {
            stopSqlAndExit(1);
        }
        
        createZip(tableName);
        // The raw dump is removed after zipping, leaving only the .zip for postArchives.
        if (new File(location + File.separator + tableName).exists()) {
            new File(location + File.separator + tableName).delete();
        }
        
    }
    
    /**
     * Records the table in the file order, then writes the dump into <table>.zip as a single
     * entry. A failure shows an error and exits with -1.
     */
    private void createZip(String table) {
        
        // Added before compression, so the order list follows the sequence in which tables were
        // zipped.
        zipFileNameVector.add(table);
        File zipFile = new File(location + File.separator + table + ".zip");
        FileInputStream in = null;
        ZipOutputStream out = null;
        byte[] buffer = new byte[18024];
        try {
            in = new FileInputStream(location + File.separator + table);
            out = new ZipOutputStream(new FileOutputStream(zipFile));
            out.setLevel(Deflater.DEFAULT_COMPRESSION);
            // The entry name is the dump's full scratch path, not just the table name.
            out.putNextEntry(new ZipEntry(location + File.separator + table));
            int len;
            while ((len = in.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }
        } catch (Exception e) {
            e.printStackTrace();
            showErrorMessage("Problem while fetching data for" + table);
            stopSqlAndExit(-1);
        } finally {
            try {
                if (out != null) {
                    out.closeEntry();
                    out.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
    }
    
    private long getCount(String tableName) {
        return getCount(tableName, null);
    }
    
    /**
     * performAction selects the query: null counts rows, "getMax" takes max(MOID), any other value
     * reads the RAW CLEANUPINTERVAL. Returns -1 when the query fails or returns no row.
     */
    private long getCount(String tableName, String performAction) {
        String query = null;
        if (performAction == null) {
            query = "Select count(*) from " + tableName;
        } else if (performAction.equals("getMax")) {
            query = "Select max(MOID) from " + tableName;
        } else {
            query = "Select CLEANUPINTERVAL from " + tableName + " where TABLETYPE = 'RAW'";
        }
        
        ResultSet rs = null;
        long count = -1;
        try {
            rs = conn.prepareStatement(query).executeQuery();
            migrationLog.log(Level.INFO, "Query Executed : " + query);
            // max(MOID) on an empty table is SQL NULL and getLong maps it to 0, so the first new
            // ID would then be 1.
            if (rs.next()) {
                count = rs.getLong(1);
            }
        } catch (Exception e) {
            migrationLog.log(Level.INFO, "Unable to get Data for the query : " + query + " Error Message : " + e.getMessage());
            e.printStackTrace();
        } finally {
            try {
                rs.close();
            } catch (Exception cl) {}
        }
        migrationLog.log(Level.INFO, "About to Return Data " + count);
        return count;
    }
    
    /**
     * System.exit skips pending finally blocks, so PostgreSQL is stopped explicitly before
     * exiting.
     */
    private void stopSqlAndExit(int status) {
        stopPgsql();
        System.exit(status);
    }
    
    /**
     * Converts the local database into probe form: derives the organisation from the e-mail, takes
     * max(MOID)+1 as the new probe and object ID, builds one SQL batch and runs it. On MSSQL the
     * batch is a stored procedure that is called and then dropped; on PostgreSQL the
     * semicolon-separated statements run in a single executeUpdate.
     */
    private void runProbeConversionQueries(String[] args) throws Exception {
        
        try {
            
            String organisation, contactName, emailId, currentTime, os, time, moID, queries, webPort;
            String ip, host, tz, webProtocol;
            Object[] eventTable;
            
            contactName = args[4];
            emailId = args[5];
            // The organisation comes from the e-mail's domain part, with "ExampleOrg" when no
            // match is found.
            organisation = parseEmailID(emailId);
            webProtocol = NmsUtil.getProtocolName();
            webPort = loadPortsPropFile();
            currentTime = time = String.valueOf(System.currentTimeMillis());
            // With max(MOID) 1000 the new ID is 1001; it becomes probeID here and startID at the
            // end.
            moID = String.valueOf(getCount("MANAGEDOBJECTID", "getMax") + 1);
            probeID = moID;
            host = InetAddress.getLocalHost().getHostName();
            ip = InetAddress.getLocalHost().getHostAddress();
            os = System.getProperty("os.name");
            TimeZone zone = Calendar.getInstance().getTimeZone();
            tz = zone.getID();
            // Newest Event archive tables first; the batch rewrites at most the first five.
            eventTable = getCurrentEventTable();
            CallableStatement cs;
            Statement stmt;
            
            migrationLog.log(Level.INFO, "About to run Probe Conversion Queries with the arguments : \n"
                + " startID : " + startID + "\n Organization : " + organisation + "\n Contact : " + contactName + "\n Email : " + emailId + "\n Device IP : " + ip + "\n Time Zone : " + tz + "\n OS : " + os + "\n Server Name : " + host + "\n MOID : " + moID + "\n Web Server Port : " + webPort + "\n Protocol : " + webProtocol + "\n Current Time : " + time);
            
            // Built while startID still holds its old value, so MetaTable PROBEID and BatchStartID
            // receive that value, not the new ID.
            queries = getConversionQueries(eventTable, organisation, contactName, emailId, ip, tz, os, host, moID, webPort, webProtocol, probeName, currentTime);
            // With an https central server the communication config is switched to the HTTPS probe
            // implementation.
            if(isCentralSSLEnabled){
                SPPCommParser.getInstance().editInitImpl("com.me.opmanager.extranet.remote.communication.https.probe.HTTPSProbeCommInit");
                migrationLog.log(Level.INFO,"Edited Implementation class to : com.me.opmanager.extranet.remote.communication.https.probe.HTTPSProbeCommInit");
            }
            // Written before the SQL runs; a NOC configuration error reported by
            // checkNocProperties exits before any data changes.
            modifyNocServerFile(centralServer, centralPort, probeName, organisation, contactName, emailId);
            migrationLog.log(Level.INFO, "Modified NocServerDetails.xml with the data : \n Central Server : " + centralServer + "\n Central Web Server Port : " + centralPort + "\n Probe Name : " + probeName + "\n Organization : " + organisation + "\n Contact : " + contactName + "\n Email : " + emailId);
            stmt = null;
            cs = null;
            
            try {
                stmt = conn.createStatement();
                migrationLog.log(Level.INFO, "About to Prepare Migration Queries :::: " + queries);
                // On MSSQL this only creates sp_standaloneToEnterprise; the call below runs it.
                stmt.executeUpdate(queries);
                
                showUpdateStatus("Migration is in Progress.This may take a few minutes.Please wait......");
                
                migrationLog.log(Level.INFO, "Migration is in Progress.This may take a few minutes.Please wait......");
                if (!probeDB.equals("POSTGRESQL")) {
                    cs = conn.prepareCall("{call sp_standaloneToEnterprise}");
                    cs.execute();
                }
                migrationLog.log(Level.INFO, "Migration Queries Completed.");
            } catch (Exception e) {
                    migrationLog.log(Level.INFO, "Unable to Execute Procedure : " + e.getMessage());
                    e.printStackTrace();
                    throw e;
            } finally {
                // The procedure is dropped whether or not the call succeeded, so a rerun can
                // create it again.
                if (!probeDB.equals("POSTGRESQL")) {
                    try {
                        stmt = conn.createStatement();
                        stmt.execute("DROP PROCEDURE sp_standaloneToEnterprise");
                    } catch (Exception d) {
                        migrationLog.log(Level.INFO, "Unable to Drop Procedure : " + d.getMessage());
                        d.printStackTrace();
                    }
                }
                try {
                            if (stmt != null) {
                                stmt.close();
                    }
                    if (cs != null) {
                        cs.close();
                    }
                        } catch (Exception all) {
                    all.printStackTrace();
                }
                // Runs even when the batch failed; the exception is still rethrown and doMigrate
                // then exits.
                startID = moID;
            }
        } catch (Exception e) {
            throw e;
        }
    }
	
	/**
	 * Adds one EEPIKDetails row pairing the probe name with the key; failures are printed and the
	 * migration continues.
	 */
	private void setAuthKey(String probeName,String authKey){
		try{
			DataObject dataObj = DataAccess.constructDataObject();
			Row row=new Row("EEPIKDetails");
			row.set("REGIONID", probeName);
            row.set("AUTHKEY", authKey);
			dataObj.addRow(row);
			DataAccess.add(dataObj);
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}
    
    /**
     * Rewrites every Details element's central name, port and DMSID and every CustomerDetails
     * element's customer, organisation and contact attributes, then saves and validates the file.
     * A validation error exits with status 1; other exceptions are printed and the method returns
     * normally.
     */
    private void modifyNocServerFile(String centralisp, String centralPort, String probeName, String orgName, String contactPerson, String contactEmail) {
        Element root;
        Node n;
        String fileLoc = FileConstants.NOCSERVERDETAILS_XML;
        NodeList commNode, commNode1;
        NamedNodeMap nnm;
        try {
            root = XmlParseUtil.getXmlDocument(new File(fileLoc), true);
            int len;
            commNode = root.getElementsByTagName("Details");
            len = commNode.getLength();
            for (int i = 0; i < len; i++) {
                n = commNode.item(i);
                nnm = n.getAttributes();
                Node central = nnm.getNamedItem("NOCServerName");
                Node portStr = nnm.getNamedItem("NOCServerPort");
                Node probe = nnm.getNamedItem("DMSID");
                central.setNodeValue(centralisp);
                portStr.setNodeValue(centralPort);
                probe.setNodeValue(probeName);
            }
            commNode1 = root.getElementsByTagName("CustomerDetails");
            len = commNode1.getLength();
            for (int i = 0; i < len; i++) {
                n = commNode1.item(i);
                nnm = n.getAttributes();
                Node site = nnm.getNamedItem("CustomerName");
                Node organisation = nnm.getNamedItem("Organisation");
                Node contactName = nnm.getNamedItem("ContactPerson");
                Node emailId = nnm.getNamedItem("ContactEmail");
                site.setNodeValue(probeName);
                organisation.setNodeValue(orgName);
                contactName.setNodeValue(contactPerson);
                emailId.setNodeValue(contactEmail);
            }
            saveFile(root, fileLoc);
            // Any text other than the CONFIGPARAMSCORRECT marker is a startup configuration error
            // to show.
            String errStatus=checkNocProperties();
            if(errStatus.equals("CONFIGPARAMSCORRECT")){}
            else{
                    showErrorMessage(errStatus);
                    stopSqlAndExit(1);
            }
            
        } catch (Exception e) {
            e.printStackTrace();
        }
        
    }
    
    /**
     * Returns the marker CONFIGPARAMSCORRECT when the startup check's ErrorMessage is blank,
     * otherwise that message.
     */
    public String checkNocProperties() {
        java.util.Properties p = NOCServerCommAPI.getInstance().checkStartupNocProperties();
        String error = p.getProperty("ErrorMessage");
        if (error.trim().equals("")) {
            return "CONFIGPARAMSCORRECT";
        } else {
            return error;
        }
    }
    
    private void saveFile(Element root, String fileLoc) {
        Transformer trans;
        DOMSource domSource;
        StreamResult result;
        try {
            TransformerFactory fac = TransformerFactory.newInstance();
            trans = fac.newTransformer();
            trans.setOutputProperty(OutputKeys.INDENT, "yes");
            // Restores the DOCTYPE so the saved file still references NOCServerDetails.dtd; output
            // is indented UTF-8.
            trans.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, "NOCServerDetails.dtd");
            trans.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            domSource = new DOMSource(root);
            result = new StreamResult(new File(fileLoc));
            trans.transform(domSource, result);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Reads WEBSERVER_PORT from the ports properties file; an unreadable file gives "80", while a
     * file without the key gives null.
     */
    public String loadPortsPropFile() {
        
        String confFilePath = FileConstants.PORT_PROPERTIES;
        Properties tempProp = new Properties();
        String portNumber;
        try {
            tempProp.load(new FileInputStream(new File(confFilePath)));
            portNumber = tempProp.getProperty("WEBSERVER_PORT");
        } catch (Exception exc) {
            portNumber = "80";
            exc.printStackTrace();
        }
        return portNumber;
    }
    
    private String parseEmailID(String mailId) {
        String s = "ExampleOrg";
        // Greedy pattern from "@" to the last dot; the substring drops both ends, so a domain
        // a.b.c yields a.b, and a domain without a dot falls back to "ExampleOrg".
        Pattern p = Pattern.compile("[@].*[\\.]");
        Matcher m = p.matcher(mailId);
        if (m.find()) {
            s = mailId.substring(m.start() + 1, m.end() - 1);
        }
        return s;
    }
    
    private Object[] getCurrentEventTable() {
        ResultSet rs = null;
        // Event archive tables sorted newest FROMTIME first.
        String query = "Select ARCHIVETABLENAME from MetaTable where LOOKUPTABLENAME = 'Event' order by FROMTIME desc";
        ArrayList eventArray = new ArrayList();
        try {
            rs = conn.prepareStatement(query).executeQuery();
            while (rs.next()) {
                eventArray.add(rs.getString(1));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                rs.close();
            } catch (Exception cl) {}
       
        }
        return eventArray.toArray();
    }
    
    /**
     * Fills the concat template with the column and the literal '.<probeID>'; with probeID 1001
     * and column NAME the PostgreSQL form gives CONCAT(NAME,'.1001') and the MSSQL form
     * (NAME+'.1001').
     */
    private String concatFunc(String columnName) {
        return concatFunc.replace("$columnName", columnName).replace("$replaceVal", "'." + probeID + "'");
    }

    /**
     * Fills the $tableName, $columnName and $matchColumn placeholders. An empty matchCol swaps the
     * "from MapLink ... and" join for a plain WHERE, so the query updates MapLink from its own
     * columns.
     */
    private String bvConcatFunc(String query, String tableName, String columnName, String matchCol) {
        if (matchCol.equals("")) {
            return query.replace("from MapLink where $matchColumn=$tableName.$columnName and", " WHERE ").replace("$tableName", tableName).replace("$columnName", columnName);
        }
        return query.replace("$tableName", tableName).replace("$columnName", columnName).replace("$matchColumn", matchCol);
    }
    /**
     * Template read by concatFunc; getConversionQueries replaces it with the MSSQL + form before
     * first use when the probe is not PostgreSQL.
     */
    private String concatFunc = "CONCAT($columnName,$replaceVal)";

    /**
     * Builds the full conversion batch as one string. Object names gain a '.<probeID>' suffix,
     * alert entities get it inserted before their poll suffix, and probe registration rows are
     * inserted. Statement order matters because many updates join on names that later statements
     * change.
     */
    private String getConversionQueries(Object eventTable[], String organisation, String contactName, String emailId, String ip, String tz, String os, String host, String moID, String webPort, String webProtocol, String probeName, String currentTime) {
        
        StringBuffer procedureForMigration = new StringBuffer("");
        String semiColon = ";";
        // MSSQL wraps everything in CREATE PROCEDURE with spaces between statements; PostgreSQL
        // runs the statements directly, separated by semicolons.
        if (!probeDB.equalsIgnoreCase("POSTGRESQL")) {
            procedureForMigration.append(" CREATE PROCEDURE sp_standaloneToEnterprise AS ");
            semiColon = " ";
            concatFunc = "($columnName+$replaceVal)";
        }

        // Each RCAToAlerts update joins Alert on the old ENTITY, so these run before Alert itself
        // is renamed further down.
        procedureForMigration.append("UPDATE RCADetails set PROBEID =").append(probeID).append(semiColon);
        // Poll-based entities get the ID before "_Poll": with ID 1001, router_Poll becomes
        // router.1001_Poll.
        procedureForMigration.append("UPDATE RCAToAlerts set ENTITY=replace(RCAToAlerts.ENTITY,'_Poll','." + probeID + "_Poll') from Alert where Alert.ENTITY=RCAToAlerts.ENTITY"
            + " and Alert.EVENTTYPE in ('Device Down','Device Up','ONE POLL','ONE-POLL-CLEAR','THREE POLL','THREE-POLL-CLEAR','PRINTER UP','Service Down','Service Up','Interface Up','Interface Down')").append(semiColon);
        procedureForMigration.append("UPDATE RCAToAlerts set ENTITY=replace(RCAToAlerts.ENTITY,'_ExchangeService_Poll','." + probeID + "_ExchangeService_Poll') from Alert where Alert.ENTITY=RCAToAlerts.ENTITY"
            + " and Alert.EVENTTYPE in ('Windows Services Down','Windows Services Up') and (ALARMCODE like 'Exchange%')").append(semiColon);
        procedureForMigration.append("UPDATE RCAToAlerts set ENTITY=replace(RCAToAlerts.ENTITY,'_MSSQLService_Poll','." + probeID + "_MSSQLService_Poll') from Alert where Alert.ENTITY=RCAToAlerts.ENTITY"
            + " and Alert.EVENTTYPE in ('Windows Services Down','Windows Services Up') and (ALARMCODE like 'MSSQL%')").append(semiColon);
        procedureForMigration.append("UPDATE RCAToAlerts set ENTITY=replace(RCAToAlerts.ENTITY,'_ADService_Poll','." + probeID + "_ADService_Poll') from Alert where Alert.ENTITY=RCAToAlerts.ENTITY"
            + " and Alert.EVENTTYPE in ('Windows Services Down','Windows Services Up') and (ALARMCODE like 'AD_SERVICE%')").append(semiColon);
        procedureForMigration.append("UPDATE RCAToAlerts set ENTITY=replace(RCAToAlerts.ENTITY,'_Poll','." + probeID + "_Poll') from Alert where Alert.ENTITY=RCAToAlerts.ENTITY"
            + " and Alert.EVENTTYPE in ('Windows Services Down','Windows Services Up') and ALARMCODE like 'WINNT%'").append(semiColon);
        // For event-log and trap alarms the source name inside the entity is replaced by source
        // plus the suffix.
        procedureForMigration.append("UPDATE RCAToAlerts set ENTITY=replace(RCAToAlerts.ENTITY,Alert.SOURCE,"+ concatFunc("Alert.SOURCE") +") from Alert where Alert.ENTITY=RCAToAlerts.ENTITY"
            + " and Alert.EVENTTYPE in ('Eventlog Alarm','Trap')").append(semiColon);
        // Inserts the suffix before each comma and then appends it, so a device list a,b with ID
        // 1001 becomes a.1001,b.1001.
        procedureForMigration.append("UPDATE AddnlReportParams SET VALUECOLUMN="+concatFunc("(REPLACE(VALUECOLUMN,',','."+probeID+",'))")+" WHERE KEYCOLUMN='deviceList'").append(semiColon);
        procedureForMigration.append("UPDATE TestCredentialDeviceMap SET DEVICENAME="+concatFunc("DEVICENAME")).append(semiColon);
        procedureForMigration.append("UPDATE TestCredentialReports SET DEVICENAME="+concatFunc("DEVICENAME")).append(semiColon);
        procedureForMigration.append("UPDATE RackObject set NAME="+concatFunc("NAME")).append(semiColon);
        procedureForMigration.append("UPDATE FloorObject set NAME="+concatFunc("NAME")).append(semiColon);
        // Recent Alert Notes Starts
        procedureForMigration.append("UPDATE RecentAlertNotes set ENTITY=replace(RecentAlertNotes.ENTITY,'_Poll','." + probeID + "_Poll') from Alert where Alert.ENTITY=RecentAlertNotes.ENTITY"
            + " and Alert.EVENTTYPE in ('Device Down','Device Up','ONE POLL','ONE-POLL-CLEAR','THREE POLL','THREE-POLL-CLEAR','PRINTER UP','Service Down','Service Up','Interface Up','Interface Down')").append(semiColon);
        // Same five patterns as RCAToAlerts, again joined on the unchanged Alert.ENTITY.
        procedureForMigration.append("UPDATE RecentAlertNotes set ENTITY=replace(RecentAlertNotes.ENTITY,'_ExchangeService_Poll','." + probeID + "_ExchangeService_Poll') from Alert where Alert.ENTITY=RecentAlertNotes.ENTITY"
            + " and Alert.EVENTTYPE in ('Windows Services Down','Windows Services Up') and (ALARMCODE like 'Exchange%')").append(semiColon);
        procedureForMigration.append("UPDATE RecentAlertNotes set ENTITY=replace(RecentAlertNotes.ENTITY,'_MSSQLService_Poll','." + probeID + "_MSSQLService_Poll') from Alert where Alert.ENTITY=RecentAlertNotes.ENTITY"
            + " and Alert.EVENTTYPE in ('Windows Services Down','Windows Services Up') and (ALARMCODE like 'MSSQL%')").append(semiColon);
        procedureForMigration.append("UPDATE RecentAlertNotes set ENTITY=replace(RecentAlertNotes.ENTITY,'_ADService_Poll','." + probeID + "_ADService_Poll') from Alert where Alert.ENTITY=RecentAlertNotes.ENTITY"
            + " and Alert.EVENTTYPE in ('Windows Services Down','Windows Services Up') and (ALARMCODE like 'AD_SERVICE%')").append(semiColon);
        procedureForMigration.append("UPDATE RecentAlertNotes set ENTITY=replace(RecentAlertNotes.ENTITY,'_Poll','." + probeID + "_Poll') from Alert where Alert.ENTITY=RecentAlertNotes.ENTITY"
            + " and Alert.EVENTTYPE in ('Windows Services Down','Windows Services Up') and ALARMCODE like 'WINNT%'").append(semiColon);
        procedureForMigration.append("UPDATE RecentAlertNotes set ENTITY=replace(RecentAlertNotes.ENTITY,Alert.SOURCE,"+concatFunc("Alert.SOURCE")+") from Alert where Alert.ENTITY=RecentAlertNotes.ENTITY"
            + " and Alert.EVENTTYPE in ('Eventlog Alarm','Trap')").append(semiColon);
        // Recent AlertNotes end
        // AlertNotes Starts
        procedureForMigration.append("UPDATE AlertNotes set ENTITY=replace(AlertNotes.ENTITY,'_Poll','." + probeID + "_Poll') from Alert where Alert.ENTITY=AlertNotes.ENTITY"
            + " and Alert.EVENTTYPE in ('Device Down','Device Up','ONE POLL','ONE-POLL-CLEAR','THREE POLL','THREE-POLL-CLEAR','PRINTER UP','Service Down','Service Up','Interface Up','Interface Down')").append(semiColon);
        procedureForMigration.append("UPDATE AlertNotes set ENTITY=replace(AlertNotes.ENTITY,'_ExchangeService_Poll','." + probeID + "_ExchangeService_Poll') from Alert where Alert.ENTITY=AlertNotes.ENTITY"
            + " and Alert.EVENTTYPE in ('Windows Services Down','Windows Services Up') and (ALARMCODE like 'Exchange%')").append(semiColon);
        procedureForMigration.append("UPDATE AlertNotes set ENTITY=replace(AlertNotes.ENTITY,'_MSSQLService_Poll','." + probeID + "_MSSQLService_Poll') from Alert where Alert.ENTITY=AlertNotes.ENTITY"
            + " and Alert.EVENTTYPE in ('Windows Services Down','Windows Services Up') and (ALARMCODE like 'MSSQL%')").append(semiColon);
        procedureForMigration.append("UPDATE AlertNotes set ENTITY=replace(AlertNotes.ENTITY,'_ADService_Poll','." + probeID + "_ADService_Poll') from Alert where Alert.ENTITY=AlertNotes.ENTITY"
            + " and Alert.EVENTTYPE in ('Windows Services Down','Windows Services Up') and (ALARMCODE like 'AD_SERVICE%')").append(semiColon);
        procedureForMigration.append("UPDATE AlertNotes set ENTITY=replace(AlertNotes.ENTITY,'_Poll','." + probeID + "_Poll') from Alert where Alert.ENTITY=AlertNotes.ENTITY"
            + " and Alert.EVENTTYPE in ('Windows Services Down','Windows Services Up') and ALARMCODE like 'WINNT%'").append(semiColon);
        procedureForMigration.append("UPDATE AlertNotes set ENTITY=replace(AlertNotes.ENTITY,Alert.SOURCE,"+concatFunc("Alert.SOURCE")+") from Alert where Alert.ENTITY=AlertNotes.ENTITY"
            + " and Alert.EVENTTYPE in ('Eventlog Alarm','Trap')").append(semiColon);
        // AlertNotes End
        procedureForMigration.append("UPDATE Alert set ENTITY = replace(ENTITY,'_Poll','." + probeID + "_Poll') where EVENTTYPE in ('Device Down','Device Up','ONE POLL','ONE-POLL-CLEAR','THREE POLL','THREE-POLL-CLEAR','PRINTER UP','Service Down','Service Up','Interface Up','Interface Down')").append(semiColon);
        // Alert itself is rewritten only after the three note tables that join on it.
        procedureForMigration.append("UPDATE Alert set ENTITY = replace(Alert.ENTITY,'_Poll','." + probeID + "_Poll') where Alert.EVENTTYPE in ('Windows Services Down','Windows Services Up') and ALARMCODE like 'WINNT%'").append(semiColon);
        procedureForMigration.append("UPDATE Alert set ENTITY = replace(Alert.ENTITY,'_ExchangeService_Poll','." + probeID + "_ExchangeService_Poll') where Alert.EVENTTYPE in ('Windows Services Down','Windows Services Up') and ALARMCODE like 'Exchange%'").append(semiColon);
        procedureForMigration.append("UPDATE Alert set ENTITY = replace(Alert.ENTITY,'_MSSQLService_Poll','." + probeID + "_MSSQLService_Poll') where Alert.EVENTTYPE in ('Windows Services Down','Windows Services Up') and ALARMCODE like 'MSSQL%'").append(semiColon);
        procedureForMigration.append("UPDATE Alert set ENTITY = replace(Alert.ENTITY,'_ADService_Poll','." + probeID + "_ADService_Poll') where Alert.EVENTTYPE in ('Windows Services Down','Windows Services Up') and ALARMCODE like 'AD_SERVICE%'").append(semiColon);
        // Uses the old SOURCE to find it inside ENTITY, so it must run before SOURCE is suffixed
        // on the next line.
        procedureForMigration.append("UPDATE Alert set ENTITY = replace(Alert.ENTITY,SOURCE," + concatFunc("SOURCE") + ") where Alert.EVENTTYPE in ('Eventlog Alarm','Trap')").append(semiColon);
        procedureForMigration.append("UPDATE Alert set SOURCE =" + concatFunc("SOURCE")).append(semiColon);
        
        // At most the five newest event archive tables are rewritten.
        for(int i=0;i<5&&i<eventTable.length;i++){
            String event=(String)eventTable[i];
            procedureForMigration.append("UPDATE " + event + " set ENTITY = replace(ENTITY,'_Poll','." + probeID + "_Poll') where EVENTTYPE in ('Device Down','Device Up','ONE POLL','ONE-POLL-CLEAR','THREE POLL','THREE-POLL-CLEAR','PRINTER UP','Service Down','Service Up','Interface Up','Interface Down')").append(semiColon);
            procedureForMigration.append("UPDATE " + event + " set ENTITY = replace(ENTITY,'_Poll','." + probeID + "_Poll') where EVENTTYPE in ('Windows Services Down','Windows Services Up') and ALARMCODE like 'WINNT%'").append(semiColon);
            procedureForMigration.append("UPDATE " + event + " set ENTITY = replace(ENTITY,'_ExchangeService_Poll','." + probeID + "_ExchangeService_Poll') where EVENTTYPE in ('Windows Services Down','Windows Services Up') and ALARMCODE like 'Exchange%'").append(semiColon);
            procedureForMigration.append("UPDATE " + event + " set ENTITY = replace(ENTITY,'_MSSQLService_Poll','." + probeID + "_MSSQLService_Poll') where EVENTTYPE in ('Windows Services Down','Windows Services Up') and ALARMCODE like 'MSSQL%'").append(semiColon);
            procedureForMigration.append("UPDATE " + event + " set ENTITY = replace(ENTITY,'_ADService_Poll','." + probeID + "_ADService_Poll') where EVENTTYPE in ('Windows Services Down','Windows Services Up') and ALARMCODE like 'AD_SERVICE%'").append(semiColon);
            procedureForMigration.append("UPDATE " + event + " set ENTITY = replace(ENTITY,SOURCE," + concatFunc("SOURCE") + ") where EVENTTYPE in ('Eventlog Alarm','Trap')").append(semiColon);
            // Rows whose NODE is the text 'null' or empty keep their value.
            procedureForMigration.append("UPDATE " + event + " set NODE = " + concatFunc("NODE") + " where NODE != 'null' and NODE !=''").append(semiColon);
            procedureForMigration.append("UPDATE " + event + " set SOURCE = " + concatFunc("SOURCE")).append(semiColon);
        }
        
        procedureForMigration.append("UPDATE CLIDetails set AGENTNAME = " + concatFunc("AGENTNAME")).append(semiColon);
        procedureForMigration.append("UPDATE HRDetails set AGENTNAME = " + concatFunc("AGENTNAME")).append(semiColon);
        procedureForMigration.append("UPDATE CustomFieldsForDevices set DEVICENAME = " + concatFunc("DEVICENAME")).append(semiColon);
        procedureForMigration.append("UPDATE CustomFieldsForInterfaces set DEVICENAME = " + concatFunc("DEVICENAME")).append(semiColon);
        procedureForMigration.append("UPDATE DeviceToEventLogRuleMap set deviceName = " + concatFunc("deviceName")).append(semiColon);
        procedureForMigration.append("UPDATE EventLogDeviceInfo set deviceName = " + concatFunc("deviceName")).append(semiColon);
        procedureForMigration.append("UPDATE EventLogRunnable set deviceName = " + concatFunc("deviceName")).append(semiColon);
        // Joins ManagedObject by its old NAME, so it runs before ManagedObject names change below.
        procedureForMigration.append("UPDATE MaintenanceDevices set MD_NAME = " + concatFunc("MD_NAME") + " from ManagedObject where ManagedObject.NAME=MaintenanceDevices.MD_NAME and ManagedObject.CLASSNAME='OpManagerObject'").append(semiColon);
        // Uses ProfileAssociation.AGENT while it is unchanged; the next statement suffixes AGENT
        // by joining OpManagerObject before that table is renamed.
        procedureForMigration.append("UPDATE ProfileCriteria set CRITERIANAME=replace(CRITERIANAME,AGENT," + concatFunc("AGENT") + ") from ProfileAssociation where ProfileCriteria.CRITERIAID=ProfileAssociation.CRITERIAID and ProfileCriteria.CRITERIANAME != 'GLOBAL'").append(semiColon);
        procedureForMigration.append("UPDATE ProfileAssociation set AGENT = " + concatFunc("AGENT") + " from OpManagerObject where ProfileAssociation.AGENT=OpManagerObject.NAME").append(semiColon);
        procedureForMigration.append("UPDATE NamedInstanceObject set PARENTDEVICENAME = " + concatFunc("PARENTDEVICENAME")).append(semiColon);
        procedureForMigration.append("UPDATE Services set PARENTDEVICENAME = " + concatFunc("PARENTDEVICENAME")).append(semiColon);
        // Inserts the ID before "Special" in each key instead of appending it.
        procedureForMigration.append("UPDATE TOPODBSPECIALKEY set KEYSTRING = replace(KEYSTRING,'Special','." + probeID + "Special')").append(semiColon);
        procedureForMigration.append("UPDATE TOPODBSPECIALKEY set VALUESTRING = " + concatFunc("VALUESTRING")).append(semiColon);
        procedureForMigration.append("UPDATE CHILDRENSTATUS set keystring = " + concatFunc("KEYSTRING")).append(semiColon);
        procedureForMigration.append("UPDATE DBINTERFACES set VALUESTRING = " + concatFunc("VALUESTRING")).append(semiColon);
        procedureForMigration.append("UPDATE DeletedInterfaces set INTERFACENAME=" + concatFunc("INTERFACENAME")).append(semiColon);
        procedureForMigration.append("UPDATE DeletedInterfaces set PARENTDEVICE= " + concatFunc("PARENTDEVICE")).append(semiColon);
        procedureForMigration.append("UPDATE TOPOUSERPROPS  set NAME= " + concatFunc("TOPOUSERPROPS.NAME") + " from OpManagerObject where TOPOUSERPROPS.NAME=OpManagerObject.NAME").append(semiColon);
        procedureForMigration.append("UPDATE TOPOUSERPROPS set PROPVAL= " + concatFunc("PROPVAL") + " from OpManagerObject where TOPOUSERPROPS.NAME=OpManagerObject.NAME and TOPOUSERPROPS.PROPNAME='deviceName' and TOPOUSERPROPS.PROPVAL!=''").append(semiColon);
        // Service rows of ManagedObject are found through the old InetService names, so this
        // precedes the InetService updates that follow.
        procedureForMigration.append("UPDATE ManagedObject set NAME= replace(ManagedObject.NAME,INTERFACENAME," + concatFunc("INTERFACENAME") + "),DISPLAYNAME= replace(ManagedObject.DISPLAYNAME,INTERFACENAME," + concatFunc("INTERFACENAME") + ") from InetService where InetService.NAME=ManagedObject.NAME").append(semiColon);
        procedureForMigration.append("UPDATE InetService set NAME=replace(NAME,INTERFACENAME," + concatFunc("INTERFACENAME") + ")").append(semiColon);
        procedureForMigration.append("UPDATE InetService set INTERFACENAME=" + concatFunc("INTERFACENAME") + ",TARGETNAME=" + concatFunc("TARGETNAME")).append(semiColon);
        // Link names are source~dest. Ends whose names end in "_bv" keep their name, and IpSla
        // links suffix only the source. With ID 1001 and neither end _bv, A~B becomes
        // A.1001~B.1001. matchCol joins NAME and MAPNAME with a tab, as CONCAT with a literal tab
        // or as char(9) on MSSQL.
        String replStr = "CONCAT(MapLink.SOURCE,'~',MapLink.DEST)", destOnlyRep = "CONCAT(MapLink.SOURCE,'~',MapLink.DEST,'." + probeID + "')", srcOnlyRep = "CONCAT(MapLink.SOURCE,'." + probeID + "','~',MapLink.DEST)", srcAndDest = "CONCAT(MapLink.SOURCE,'." + probeID + "','~',MapLink.DEST,'." + probeID + "')", matchCol = "CONCAT(MapLink.NAME,'\t',MapLink.MAPNAME)";
        // MSSQL builds the same strings with + instead of CONCAT.
        if (!probeDB.equalsIgnoreCase("POSTGRESQL")) {
            replStr = "MapLink.SOURCE+'~'+MapLink.DEST";
            destOnlyRep = "MapLink.SOURCE+'~'+MapLink.DEST+'." + probeID + "'";
            srcOnlyRep = "MapLink.SOURCE+'." + probeID + "'+'~'+MapLink.DEST";
            srcAndDest = "MapLink.SOURCE+'." + probeID + "'+'~'+MapLink.DEST+'." + probeID + "'";
            matchCol = "MapLink.NAME+char(9)+MapLink.MAPNAME";
        }
       
        // The first three queries cover neither end, only the destination, and only the source
        // ending in _bv; the fourth covers IpSla links.
        String bvQry1 = "UPDATE $tableName set $columnName=REPLACE($tableName.$columnName,"+replStr+","+srcAndDest+") from MapLink where $matchColumn=$tableName.$columnName and MapLink.OBJNAME not like 'IpSla%' and MapLink.SOURCE not like '%_bv' and MapLink.DEST not like '%_bv'"+semiColon;
        String bvQry2 = "UPDATE $tableName set $columnName=REPLACE($tableName.$columnName,"+replStr+","+srcOnlyRep+") from MapLink where $matchColumn=$tableName.$columnName and MapLink.OBJNAME not like 'IpSla%' and MapLink.SOURCE not like '%_bv' and MapLink.DEST like '%_bv'"+semiColon;
        String bvQry3 = "UPDATE $tableName set $columnName=REPLACE($tableName.$columnName,"+replStr+","+destOnlyRep+") from MapLink where $matchColumn=$tableName.$columnName and MapLink.OBJNAME not like 'IpSla%' and MapLink.SOURCE like '%_bv' and MapLink.DEST not like '%_bv'"+semiColon;
        String bvQry4 = "UPDATE $tableName set $columnName=REPLACE($tableName.$columnName,"+replStr+","+srcOnlyRep+") from MapLink where $matchColumn=$tableName.$columnName and MapLink.OBJNAME like 'IpSla%'"+semiColon;
        
        // DBMAP, OBJECTSTOLINK and MAPUSERPROPS match against MapLink's old values, so MapLink
        // itself is updated after them.
        procedureForMigration.append(bvConcatFunc(bvQry1, "DBMAP", "KEYSTRING", matchCol));
        procedureForMigration.append(bvConcatFunc(bvQry2, "DBMAP", "KEYSTRING", matchCol));
        procedureForMigration.append(bvConcatFunc(bvQry3, "DBMAP", "KEYSTRING", matchCol));
        procedureForMigration.append(bvConcatFunc(bvQry4, "DBMAP", "KEYSTRING", matchCol));
        // Remaining DBMAP keys that are plain managed objects (not groups or IpSla types) get the
        // suffix here.
        procedureForMigration.append("UPDATE DBMAP Set KEYSTRING=" + concatFunc("KEYSTRING") + " from ManagedObject WHERE ManagedObject.NAME=DBMAP.KEYSTRING AND ManagedObject.TYPE NOT IN ('MOGroup','IpSlaMonitor','IpSlaTarget')").append(semiColon);
        procedureForMigration.append(bvConcatFunc(bvQry1, "OBJECTSTOLINK", "VALUESTRING", matchCol));
        procedureForMigration.append(bvConcatFunc(bvQry2, "OBJECTSTOLINK", "VALUESTRING", matchCol));
        procedureForMigration.append(bvConcatFunc(bvQry3, "OBJECTSTOLINK", "VALUESTRING", matchCol));
        procedureForMigration.append(bvConcatFunc(bvQry4, "OBJECTSTOLINK", "VALUESTRING", matchCol));
        procedureForMigration.append("UPDATE OBJECTSTOLINK Set KEYSTRING=" + concatFunc("KEYSTRING") + " from ManagedObject WHERE ManagedObject.NAME=OBJECTSTOLINK.KEYSTRING AND ManagedObject.TYPE NOT IN ('IpSlaMonitor','IpSlaTarget')").append(semiColon);
        procedureForMigration.append(bvConcatFunc(bvQry1, "MAPUSERPROPS", "NAME", "MAPLINK.NAME"));
        procedureForMigration.append(bvConcatFunc(bvQry2, "MAPUSERPROPS", "NAME", "MAPLINK.NAME"));
        procedureForMigration.append(bvConcatFunc(bvQry3, "MAPUSERPROPS", "NAME", "MAPLINK.NAME"));
        procedureForMigration.append(bvConcatFunc(bvQry4, "MAPUSERPROPS", "NAME", "MAPLINK.NAME"));
        procedureForMigration.append("UPDATE MAPUSERPROPS Set NAME=" + concatFunc("MAPUSERPROPS.NAME") + " from ManagedObject WHERE ManagedObject.NAME=MAPUSERPROPS.NAME AND ManagedObject.TYPE NOT IN ('MOGroup','IpSlaMonitor','IpSlaTarget')").append(semiColon);
        // Empty matchCol turns these into self-updates of MapLink.NAME.
        procedureForMigration.append(bvConcatFunc(bvQry1, "MAPLINK", "NAME", ""));
        procedureForMigration.append(bvConcatFunc(bvQry2, "MAPLINK", "NAME", ""));
        procedureForMigration.append(bvConcatFunc(bvQry3, "MAPLINK", "NAME", ""));
        procedureForMigration.append(bvConcatFunc(bvQry4, "MAPLINK", "NAME", ""));
        // Source, destination and object names are suffixed only when they name a managed object
        // outside the excluded types, matched before ManagedObject names change.
        procedureForMigration.append("UPDATE MapLink Set SOURCE=" + concatFunc("SOURCE") + " from ManagedObject WHERE ManagedObject.NAME=MapLink.SOURCE AND ManagedObject.TYPE NOT IN ('MOGroup','IpSlaMonitor','IpSlaTarget')").append(semiColon);
        procedureForMigration.append("UPDATE MapLink Set DEST=" + concatFunc("DEST") + " from ManagedObject WHERE ManagedObject.NAME=MapLink.DEST AND ManagedObject.TYPE NOT IN ('MOGroup','IpSlaMonitor','IpSlaTarget')").append(semiColon);
        procedureForMigration.append("UPDATE MapLink Set OBJNAME=" + concatFunc("OBJNAME") + " from ManagedObject WHERE ManagedObject.NAME=MapLink.OBJNAME AND ManagedObject.TYPE NOT IN ('MOGroup','IpSlaMonitor','IpSlaTarget')").append(semiColon);
        // The text 'null' marks a symbol with no parent.
        procedureForMigration.append("UPDATE MapSymbol set PARENTNAME=" + concatFunc("PARENTNAME") + " where PARENTNAME != 'null'").append(semiColon);
        procedureForMigration.append("UPDATE MapSymbol set NAME=" + concatFunc("MapSymbol.NAME") + ",OBJNAME=" + concatFunc("OBJNAME") + " from ManagedObject where ManagedObject.NAME = MapSymbol.NAME  and ManagedObject.TYPE not in ('IpSlaTarget','MOGroup','IpSlaMonitor')").append(semiColon);
        procedureForMigration.append("UPDATE GroupTable set MEMBERNAME=" + concatFunc("MEMBERNAME") + " from ManagedObject where ManagedObject.NAME=GroupTable.MEMBERNAME and ManagedObject.TYPE not in ('IpSlaTarget','MOGroup','IpSlaMonitor')").append(semiColon);
        procedureForMigration.append("UPDATE MapContainer set NAME = " + concatFunc("NAME") + ",OBJNAME=" + concatFunc("OBJNAME")).append(semiColon);
        procedureForMigration.append("UPDATE DCObject set NAME = " + concatFunc("NAME")).append(semiColon);
        procedureForMigration.append("UPDATE SwitchObject set NAME = " + concatFunc("NAME")).append(semiColon);
        procedureForMigration.append("UPDATE SwitchPortTable set Host = " + concatFunc("Host")).append(semiColon);
        procedureForMigration.append("UPDATE TopoObject set NAME = " + concatFunc("NAME")).append(semiColon);
        // DOMAINNAME is set to the bare ID, without the dot.
        procedureForMigration.append("UPDATE TopoObject set DOMAINNAME = " + probeID).append(semiColon);
        
        procedureForMigration.append("UPDATE UPSObject set NAME = " + concatFunc("NAME")).append(semiColon);
        procedureForMigration.append("UPDATE SnmpNode set NAME = " + concatFunc("NAME")).append(semiColon);
        procedureForMigration.append("UPDATE Source set SOURCENAME = " + concatFunc("SOURCENAME")).append(semiColon);
        procedureForMigration.append("UPDATE Node set NAME = " + concatFunc("NAME")).append(semiColon);
        procedureForMigration.append("UPDATE OPMPrinter set NAME = " + concatFunc("NAME")).append(semiColon);
        procedureForMigration.append("UPDATE IpAddress set NAME = " + concatFunc("NAME")).append(semiColon);
        procedureForMigration.append("UPDATE IpAddress set PARENTNODE = " + concatFunc("PARENTNODE") + " where PARENTNODE != ''").append(semiColon);
        procedureForMigration.append("UPDATE IpAddress set PARENTNET = " + concatFunc("PARENTNET")).append(semiColon);
        procedureForMigration.append("UPDATE OpManagerObject set NAME = " + concatFunc("NAME")).append(semiColon);
        procedureForMigration.append("UPDATE OpManagerObject set DEPENDENT=" + concatFunc("DEPENDENT") + " where DEPENDENT != ''").append(semiColon);
        procedureForMigration.append("UPDATE OPMNetwork set NAME = " + concatFunc("NAME")).append(semiColon);
        procedureForMigration.append("UPDATE OPMNetwork set PARENTNETWORK = " + concatFunc("PARENTNETWORK") + " where PARENTNETWORK != 'null'").append(semiColon);
        procedureForMigration.append("UPDATE SnmpInterface set NAME = " + concatFunc("NAME")).append(semiColon);
        // The text 'NULL' marks a managed object without a parent key.
        procedureForMigration.append("UPDATE ManagedObject set PARENTKEY=" + concatFunc("PARENTKEY") + " where PARENTKEY != 'NULL'").append(semiColon);
        procedureForMigration.append("UPDATE ManagedObject set NAME=" + concatFunc("NAME")+",DISPLAYNAME="+concatFunc("DISPLAYNAME") +" where TYPE = 'Network'").append(semiColon);
        // Networks were handled on the line above; groups, IpSla, URL, Vlan, URL template and
        // logical-group types and InetService rows keep their names.
        procedureForMigration.append("UPDATE ManagedObject set NAME=" + concatFunc("NAME")+" where TYPE not in ('Network','MOGroup','IpSlaTarget','IpSlaMonitor','URL','Vlan','URLTEMPLATE','LogicalGroup') and CLASSNAME not in ('InetService')").append(semiColon);
        // URL polls keep their agent and parent names.
        procedureForMigration.append("UPDATE PolledData set AGENT=" + concatFunc("AGENT") + ",PARENTOBJ=" + concatFunc("PARENTOBJ") + " where PROTOCOL != 'URL'").append(semiColon);
        procedureForMigration.append("UPDATE PolledData SET REPORTSERVER = " + concatFunc("REPORTSERVER") + " WHERE REPORTSERVER!=''").append(semiColon);
        procedureForMigration.append("UPDATE FailedCredentials set DeviceName = " + concatFunc("DeviceName")).append(semiColon);
        // Only the e-mail has single quotes doubled; the probe and contact names are limited by
        // the input patterns.
        procedureForMigration.append("INSERT into CustomerInfo values('1','" + probeName + "','" + organisation + "','" + contactName + "','" + emailId.replace("'", "''") + "','','','false','false')").append(semiColon);
        procedureForMigration.append("INSERT into CustomerToRegionalServerMap values(" + probeID + ",1)").append(semiColon);
        // This row is what doMigrate's RegionalServerInfo count finds on a rerun.
        procedureForMigration.append("INSERT into RegionalServerInfo values('" + probeName + "','NULL','" + ip + "','0','" + tz + "','" + os + "','" + currentTime + "','" + host + "','10','300','1','false','" + host + "','" + webPort + "','" + webProtocol + "')").append(semiColon);
        // Registers the probe itself as a Region managed object using the new ID.
        procedureForMigration.append("INSERT into ManagedObject  values('" + probeName + "','" + probeName + "','NULL','Region','true','5','1','0','300','" + currentTime + "','" + currentTime + "','usertest','com.me.opmanager.extranet.remote.topo.server.noc.RegionalServerTester','RegionalServerInfo','" + probeName + "','NULL','false','false','false','1','" + moID + "','" + probeID + "','1')").append(semiColon);
        // startID here is still the value from before this run (initially "1").
        procedureForMigration.append("UPDATE MetaTable set PROBEID=" + startID).append(semiColon);
        procedureForMigration.append("UPDATE ManagedObject set PROBEID=" + probeID + ", SITEID=1").append(semiColon);
        // Records the new ID in MANAGEDOBJECTID, the table the next run's max(MOID) reads.
        procedureForMigration.append("INSERT into MANAGEDOBJECTID values(" + probeID + ")").append(semiColon);
        procedureForMigration.append("UPDATE FailOverDetails SET ID=" + probeID).append(semiColon);
        // Stores the central server's protocol, host and port as given on input; the fourth column
        // is the fixed literal 'http'.
        procedureForMigration.append("INSERT INTO CentralDetails VALUES('" + centralProtocol + "','" + centralServer + "','" + centralPort + "','http','','0','0','0','0','" + probeName + "')").append(semiColon);
		
		// BatchStartID also receives the old startID value.
		procedureForMigration.append("UPDATE BatchStartID set StartID = " + startID).append(semiColon);
        procedureForMigration.append("UPDATE SanManagedObject set NAME = " + concatFunc("NAME")).append(semiColon);
        procedureForMigration.append("UPDATE FcInfo set PORT_NAME = " + concatFunc("PORT_NAME")).append(semiColon);
        procedureForMigration.append("UPDATE FcInfo set NODE_NAME = " + concatFunc("NODE_NAME")).append(semiColon);
        procedureForMigration.append("UPDATE EMCIsilonDisk set DISK_MO_NAME = " + concatFunc("DISK_MO_NAME")).append(semiColon);
        procedureForMigration.append("UPDATE SANLUN set RAID_MO_NAME = " + concatFunc("RAID_MO_NAME")).append(semiColon);


		
		procedureForMigration.append("UPDATE NetworkPathDetails set MONAME = " + concatFunc("MONAME")).append(semiColon);
        // Four ProbeBackUpConfig rows with IDs 1 to 4, each starting at 0.
        procedureForMigration.append("INSERT into ProbeBackUpConfig values(1,'NetFlow_Router',0)").append(semiColon);
        procedureForMigration.append("INSERT into ProbeBackUpConfig values(2,'NetFlow_Interface',0)").append(semiColon);
        procedureForMigration.append("INSERT into ProbeBackUpConfig values(3,'NetFlow_APMAC',0)").append(semiColon);
        procedureForMigration.append("INSERT into ProbeBackUpConfig values(4,'OPMToNFAMapping',0)").append(semiColon);
        // ConvProbe=true is stored in SystemConfigurations as the last statement of the batch.
        procedureForMigration.append("INSERT into SystemConfigurations values('ConvProbe','true')").append(semiColon);
        return procedureForMigration.toString();
    }
    
    /**
     * The new thread is named after str and runs a PrintAnimate; only its run method is used.
     */
    private void startAnimate(String str) {
        PrintAnimate pran = new PrintAnimate();
        Thread t = new Thread(pran, str);
        t.start();
    }
    
    /**
     * Progress poller: every two seconds asks the central server which table it is processing and
     * how many are done. The display updates only when the reported table name changes; a count of
     * -1 ends the run as incomplete, and "MigrationCompleted" sets ch so the next pass warns and
     * exits.
     */
    class PrintAnimate extends Thread {
        String migrTable = "";
        Properties migrProperties = new Properties();
        String tableLastProcessed = "";
        int tableCount = 0;
        public void run() {
            
                // polls Central for progress; once Central reports completion, warns and exits
                while (true) {
                    
                try {
                    
                    // While ch is false keep polling; once it is true the else branch shows the
                    // restart warning and exits with 0.
                    if (!ch) {
                        
                        Thread.sleep(2000);
                        // Remembers the previous table so an unchanged report does not redraw
                        // progress.
                        tableLastProcessed = migrTable;
                        migrProperties = getTableNameAndCount();
                        migrTable = migrProperties.getProperty("tableName", "");
                        tableCount = Integer.parseInt(migrProperties.getProperty("count", "0"));
                        // -1 is the central server's failure signal; the tool exits with 0 after
                        // the message.
                        if(tableCount == -1) {
                            showErrorMessage("Migration is incomplete please revert the essential and central installations and contact support with logs for solution");
                            stopSqlAndExit(0);
                        }
                        if (migrTable.equals("MigrationCompleted")) {
                            ch = true;
                        }
                        // Empty (request failed), completion and repeated names are not shown as
                        // progress.
                        if (!migrTable.equals("") && !migrTable.equals("MigrationCompleted") && !tableLastProcessed.equals(migrTable)) {
                            if (!isConsoleMode) {
                                // First visible progress disposes the send bar and opens a monitor
                                // bar sized by the number of file-order entries.
                                if (monitorCentralProgressBar == null) {
                                    sendDataProgressBar.dispose();
                                    monitorCentralProgressBar = new ProgressFrame(zipFileNameVector.size(), width + 120, height + 310, 450, 70);
                                    monitorCentralProgressBar.setText("Monitoring Migration in Central Server.");
                                    
                                }
                                monitorCentralProgressBar.setVisible(true);
                                monitorCentralProgressBar.updateProgressBar(tableCount);
                                monitorCentralProgressBar.setText("Monitoring Migration in Central Server. ");
                                
                            } else {
                                // Console output reads N tables out of M, with M the size of the
                                // file-order list.
                                ConsoleOut.print("\n" + tableCount + " tables out of " + zipFileNameVector.size() + " tables migrated");
                            }
                        }
                    } else {
                        showWarningMessage("***OpManagerCentral will be stopped automatically for Memory clean up.Please restart OpManagerCentral***");
                        stopSqlAndExit(0);
                    }
                } catch (Exception ee) {
                    ee.printStackTrace();
                }
            }
        }
    }
    
    /**
     * One status request with the getTableName header. Any failure returns an empty Properties, so
     * the poller sees its defaults "" and "0" and simply keeps waiting.
     */
    private Properties getTableNameAndCount() {
        HttpURLConnection urlc = null;
        String tableInProgress = "";
        ITOMObjectInputStream ois = null;
        Properties centralProps = new Properties();
        try {
            String operationParam = "?operation=object";
            URL centralURL = new URL(centralProtocol + "://" + centralServer + ":" + centralPort + migrationServlet + operationParam);
            urlc = getCentralConnection(centralURL);
            urlc.setConnectTimeout(5000);
            // The read timeout is 60 seconds, longer than the 5-second connect timeout.
            urlc.setReadTimeout(60000);
            urlc.setRequestMethod("POST");
            urlc.setRequestProperty("Content-Type", "application/octet-stream");
            urlc.setRequestProperty("authKey", authKey);
            urlc.setRequestProperty("ProbeName", URLEncoder.encode(probeName,"UTF-8"));
            urlc.setRequestProperty("DBType", probeDB);
            urlc.setRequestProperty("OSType", System.getProperty("os.name"));
            urlc.setRequestProperty("getTableName", "true");
            ois = new ITOMObjectInputStream(urlc.getInputStream());
            ois.setClassName("java.util.Properties");
            centralProps = (Properties) ois.readObject();
            ois.close();
            
        } catch (Exception e) {
            e.printStackTrace();
            return centralProps;
        }
        finally{
            try{
                if (ois != null) {
                    ois.close();
                }
            }
            catch(Exception e){}

        }
        return centralProps;
    }
    
    /**
     * Adds a SeqGenStartValue configuration element with the given value to customer-config.xml
     * when none exists. Returns false for -1, a missing file or a failure; true when the file was
     * read, whether or not an element was added.
     */
    private static boolean updateCustomerConfigProps(long batchStartID) {
        File cusConfigFile = new File(PureUtils.rootDir + File.separator + "conf" + File.separator + "customer-config.xml");
        if (batchStartID == -1) {
            return false;
        }
        if(cusConfigFile.exists()){
	        try {
	            Document root = getDocument(cusConfigFile, false);
	
	            XPathFactory xPathfactory = XPathFactory.newInstance();
	            XPath xpath = xPathfactory.newXPath();
	            XPathExpression expr = xpath.compile("//configuration [@name = 'SeqGenStartValue']");
	            NodeList nl = (NodeList) expr.evaluate(root, XPathConstants.NODESET);
	            // An existing entry is left untouched, so a rerun does not change the stored start
	            // value.
	            if (nl == null || nl.getLength() == 0) {
	                Element ele = root.createElement("configuration");
	                ele.setAttribute("name", "SeqGenStartValue");
	                ele.setAttribute("value", String.valueOf(batchStartID));
	                root.getDocumentElement().appendChild(ele);
	                saveDocument(root, cusConfigFile);
	            }
                    return true;
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
        }
        return false;
    }
    
    /**
     * Parses the file with the shared safe builder; any parse error is rethrown as a plain
     * Exception carrying only its message.
     */
    private static Document getDocument(File file, boolean validating) throws Exception {
        DocumentBuilder documentBuilder;
        Document doc = null;
        try {
            documentBuilder = XmlUtil.getSafeDocumentBuilder();
            doc = documentBuilder.parse(file);
        } catch (Exception e) {
            throw new Exception(e.getMessage());
        }
        return doc;
    }
    
    
    
    private static void saveDocument(Document doc, File f) {
        Transformer trans;
        DOMSource domSource;
        StreamResult result;
        try {
            String dtdName = null;
            // Keeps the document's DTD reference, shortened by getDTDName, so the rewritten file
            // still declares it.
            DocumentType docType = doc.getDoctype();
            if (docType != null) {
                dtdName = getDTDName(docType.getSystemId());
            }
            TransformerFactory fac = TransformerFactory.newInstance();
            trans = fac.newTransformer();
            trans.setOutputProperty(OutputKeys.INDENT, "yes");
            // Written as indented ISO-8859-1 text.
            trans.setOutputProperty(OutputKeys.ENCODING, "ISO-8859-1");
            if (dtdName != null) {
                trans.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, dtdName);
            }
            domSource = new DOMSource(doc.getDocumentElement());
            // The target is given as the file URI's path string.
            result = new StreamResult(f.toURI().getPath());
            trans.transform(domSource, result);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    

    
    /**
     * Shortens a DTD system id. If it contains "../" it keeps the text from the last "../", so
     * a/../../x.dtd gives ../x.dtd. Otherwise it keeps what follows the last "/" or "\", so
     * conf/x.dtd gives x.dtd; a bare name is returned unchanged.
     */
    private static String getDTDName(String fileName) {
        int index = fileName.lastIndexOf("../");
        if (index >= 0) {
            fileName = fileName.substring(index);
            return fileName;
        }
        index = fileName.lastIndexOf("/");
        if (index < 0) {
            index = fileName.lastIndexOf("\\");
        }
        if (index >= 0) {
            fileName = fileName.substring(index + 1);
        }
        return fileName;
    }
    
    /**
     * Builds the borderless status frame holding an HTML text pane; showUpdateStatus writes into
     * that pane and createOutputUI disposes the frame when the progress bar takes over.
     */
    public void initOutputPane() {
        try {
            jTextPane1 = new JTextPane();
            jTextPane1.setText("");
            jTextPane1.setEditable(false);
            jTextPane1.setSize(518, 90);
            jTextPane1.setFont(font.deriveFont(25f));
            jTextPane1.setContentType("text/html");
            jScrollPane1 = new JScrollPane(jTextPane1);
            jScrollPane1.setLocation(630, 1);
            jScrollPane1.setSize(518, 98);
            outputFrame = new JFrame();
            outputFrame.setUndecorated(true);
            // Placed at the same offset as the progress frames.
            outputFrame.setBounds(width + 120, height + 310, 450, 90);
            jTextPane1.setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));
            jTextPane1.requestFocus();
            jTextPane1.setBackground(Color.WHITE);
            jTextPane1.setForeground(Color.BLACK);
            outputFrame.setVisible(true);
            outputFrame.getContentPane().add(jScrollPane1);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        
    }
    
    /**
     * Builds the input form with absolute positions. The bundled font must exist, since every
     * label and field uses it; a missing font file exits with -1. Each field gets its own pattern
     * and length limit that colours its label on focus loss.
     */
    private void initDetailsFrame() {
        Color msgColor;
        inputFrame = new javax.swing.JFrame();
        jPanel1 = new javax.swing.JPanel();
        try {
            File fontFile = new File(FileConstants.FONT_DIR + "Lato-Regular.ttf");
            if (!fontFile.exists()) {
                ConsoleOut.print("\nFont doee not exist");
                System.exit(-1);
            }
            font = Font.createFont(Font.TRUETYPE_FONT, fontFile);
            font = font.deriveFont(20f);
            GraphicsEnvironment.getLocalGraphicsEnvironment().registerFont(font);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        jComboBox1 = new javax.swing.JComboBox<Object>();
        contactLabel = myLabel("Contact Name", 40, 300, 310, 20);
        // Fields are listed as pattern then maximum length; submitActionPerformed checks them
        // again with its own limits.
        contactField = myTextField(40, 330, 310, 40, contactLabel, "[\\p{L}]+", 50);
        portLabel = myLabel("Port", 540, 40, 90, 20);
        portField = myTextField(540, 70, 90, 40, portLabel, "[\\p{N}]+", 5);
        hostLabel = myLabel("Central server HostName", 140, 40, 250, 20);
        hostField = myTextField(140, 70, 390, 40, hostLabel, "^[^\\s]+$", 50);
        emailLabel = myLabel("Contact E-Mail id", 360, 300, 240, 20);
        emailField = myTextField(360, 330, 290, 40, emailLabel, "^[\\w]([\\w\\-\\.\\+\\'\\/]*)@([\\w\\-\\.]*)(\\.[a-zA-Z]{2,22}(\\.[a-zA-Z]{2}){0,2})", 100);
        keyLabel = myLabel("Probe Installation Key", 40, 410, 570, 30);
        keyField = myTextField(40, 450, 610, 40, keyLabel, "[\\p{L}\\p{N}]+", 100);
        nameLabel = myLabel("Probe Name", 40, 170, 440, 20);
        nameField = myTextField(40, 200, 610, 40, nameLabel, "[\\p{L}\\p{N}_\\s]+", 100);
        jCheckBox1 = new JCheckBox();
        
        inputFrame.setTitle("Migration Tool - Enterprise Migration");
        inputFrame.setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        inputFrame.setResizable(false);
        inputFrame.setBackground(new java.awt.Color(255, 51, 102));
        inputFrame.setBounds(width, height, 500, 500);
        inputFrame.setMinimumSize(new java.awt.Dimension(710, 730));
        inputFrame.getContentPane().setLayout(null);
        
        jPanel1.setBackground(new java.awt.Color(235, 235, 235));
        jPanel1.setLayout(null);
        
        jComboBox1.setModel(new javax.swing.DefaultComboBoxModel<>(new String[]{"http", "https"}));
        jPanel1.add(jComboBox1);
        jComboBox1.setBounds(40, 70, 90, 40);
        jComboBox1.setFont(font);
        jComboBox1.setBackground(Color.WHITE);
        // The combo's popup is reached as accessible child 0 to colour its list selection; the
        // cast assumes the Basic look-and-feel popup.
        BasicComboPopup popup = (BasicComboPopup) jComboBox1.getAccessibleContext().getAccessibleChild(0);
        JList list = popup.getList();
        list.setSelectionBackground(Color.GRAY);
        list.setSelectionForeground(Color.WHITE);
        jPanel1.add(contactField);
        jPanel1.add(portField);
        msgColor = new Color(120, 120, 120);
        jPanel1.add(contactLabel);
        jPanel1.add(hostLabel);
        jPanel1.add(portLabel);
        // Grey hint text explaining where the installation key is found.
        jPanel1.add(myLabel1("In the Central Server page,click on 'Settings->Configuration->Probe Details' to obtain Probe Installation key", 40, 500, 610, 20, msgColor));
        jPanel1.add(myLabel1("(Eg:\"80\")", 550, 120, 80, 20, msgColor));
        jPanel1.add(hostField);
        hostField.addAncestorListener(new javax.swing.event.AncestorListener() {
            public void ancestorMoved(javax.swing.event.AncestorEvent evt) {
            }
            
            public void ancestorAdded(javax.swing.event.AncestorEvent evt) {
                hostField.requestFocus(true);
            }
            
            public void ancestorRemoved(javax.swing.event.AncestorEvent evt) {
            }
        });
        jPanel1.add(emailLabel);
        jPanel1.add(emailField);
        jPanel1.add(keyField);
        jPanel1.add(myLabel1("(Eg: \"NOCServer/172.16.254.1\")", 150, 120, 270, 20, msgColor));
        jPanel1.add(keyLabel);
        jPanel1.add(nameField);
        jPanel1.add(myLabel1("(Eg:\"USProbe\")", 40, 250, 430, 20, msgColor));
        jPanel1.add(nameLabel);
        
        jCheckBox1.setBackground(new java.awt.Color(235, 235, 235));
        jCheckBox1.setFont(font);
        jCheckBox1.setText("<html>Send historical data to Central.</html>");
        jCheckBox1.setSelected(true);
        jPanel1.add(jCheckBox1);
        jCheckBox1.setBounds(40, 530, 600, 40);
        
        metaLabel = new JLabel("<html><b>Note: This process can be time consuming depending on the size of the data.</b><html>");
        metaLabel.setFont(font.deriveFont(15f));
        metaLabel.setVisible(true);
        metaLabel.setBounds(62, 565, 600, 40);
        
        jPanel1.add(metaLabel);
        jPanel1.add(myLabel("Protocol", 40, 40, 90, 20));
        inputFrame.getContentPane().add(jPanel1);
        jPanel1.setBounds(0, 0, 710, 730);
        
        // A styled JLabel serves as the MIGRATE button; clicks go to submitActionPerformed.
        submit = myButtonLabel("MIGRATE", font, new Color(200, 200, 200), new Color(215, 215, 215), Color.BLACK, Color.BLACK, 260, 630, 170, 40);
        submit.setHorizontalAlignment(JLabel.CENTER);
        submit.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                submitActionPerformed(evt);
            }
        });
        jPanel1.add(submit);
        
        jCheckBox1.addMouseListener(new MouseAdapter() {
            public void mouseEntered(MouseEvent evt) {
                jCheckBox1.setCursor(new Cursor(Cursor.HAND_CURSOR));
            }
        });
        // pack runs after all components are added to the fixed-layout panel.
        inputFrame.pack();
    }
    
    /**
     * Uses the font field, so it is only meaningful after initDetailsFrame has loaded the font.
     */
    private JLabel myLabel(String txt, int x, int y, int width, int height) {
        JLabel jl = new JLabel(txt);
        jl.setBounds(x, y, width, height);
        jl.setFont(font);
        return jl;
    }
    
    /**
     * Turns a JLabel into a button look: opaque background, hover swaps to the alternate colours
     * and hand cursor, leaving restores them. Click handling is added by the caller.
     */
    private JLabel myButtonLabel(String txt, Font f, final Color bg, final Color bcg, final Color fg, final Color fcg, int x, int y, int width, int height) {
        final JLabel button = new JLabel(txt);
        button.setBackground(bg);
        button.setFont(f);
        button.setForeground(fg);
        button.setOpaque(true);
        button.setBounds(x, y, width, height);
        button.addMouseListener(new MouseAdapter() {
            public void mouseEntered(MouseEvent evt) {
                button.setBackground(bcg);
                button.setForeground(fcg);
                button.setCursor(new Cursor(Cursor.HAND_CURSOR));
            }
            
            public void mouseExited(MouseEvent evt) {
                button.setForeground(fg);
                button.setBackground(bg);
            }
        });
        return button;
    }
    
    /**
     * Creates a field whose label turns red on focus loss when the text is empty, longer than
     * length, or not a whole-string match of pattern, and black otherwise. This only colours the
     * label; it does not block submission.
     */
    private JTextField myTextField(int x, int y, int width, int height, final JLabel label, final String pattern, final int length) {
        JTextField jTF = new JTextField(100);
        jTF.setFont(font);
        jTF.setBounds(x, y, width, height);
        final Pattern p = Pattern.compile(pattern, Pattern.DOTALL);
        jTF.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent evt) {
                if (jTF.getText().equals("")) {
                    label.setForeground(Color.red);
                } else if (jTF.getText().length() > length) {
                    label.setForeground(Color.red);
                } else if (!p.matcher(jTF.getText()).matches()) {
                    label.setForeground(Color.red);
                } else {
                    label.setForeground(Color.black);
                }
            }
        }
        );
        return jTF;
    }
    
    private JLabel myLabel1(String txt, int x, int y, int width, int height, Color c) {
        JLabel jl = new JLabel(txt);
        jl.setBounds(x, y, width, height);
        jl.setForeground(c);
        return jl;
    }
    
    /**
     * Below function takes user inputs for configuring connection to central server.
     * Before submitting inputs it validates the inputs using pattern.
     */
    public void showUI() {
        initDetailsFrame();
        inputFrame.setVisible(true);
        inputFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        inputFrame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                System.exit(1);
            }
        });
    }
    
    
	
	
    
    /**
     * Console input loop. Each field is asked until it passes, in the same order and indexes as
     * the GUI arguments; the summary then offers y to proceed, e to exit, or anything else to ask
     * every field again. Read errors or end of input exit with status 1.
     */
    public void showConsole() {
        BufferedReader bufferRead;
        String[] args = new String[7];
        try {
            bufferRead = new BufferedReader(new InputStreamReader(System.in));
            // The outer loop repeats the whole questionnaire when the final answer is neither y
            // nor e.
            while (true) {
                while (true) {
                    ConsoleOut.print("Central Server Protocol :");
                    args[0] = (bufferRead.readLine()).trim();
                    // Only lower-case http or https is accepted.
                    if (args[0] != null && (args[0].equals("http") || args[0].equals("https"))) {
                        break;
                    }
                    ConsoleOut.print("Central Server Protocol Incorrect\n Please try again\n");
                }
                while (true) {
                    ConsoleOut.print("Central Server Name :");
                    args[1] = bufferRead.readLine().trim();
                    // validateField returns true for invalid input, so a false result breaks out;
                    // an empty line gets no message and the prompt simply repeats.
                    if (!validateField(args[1], "Central Server Name", "^[^\\s]+$", 50, "Central server HostName should not have spaces.\n")) {
                        break;
                    }
                }
                while (true) {
                    ConsoleOut.print("Central Server Port :");
                    args[2] = (bufferRead.readLine()).trim();
                    // portValidate returns true for an invalid port.
                    if (portValidate(args[2])) {
                        ConsoleOut.println("Enter a valid Port Number");
                        continue;
                    }
                    break;
                }
                while (true) {
                    ConsoleOut.print("Probe Name :");
                    args[3] = bufferRead.readLine().trim();
                    // The probe name is limited to 15 characters here.
                    if (!validateField(args[3], "Probe Name", "[\\p{L}\\p{N}_\\s]+", 15, "ProbeName should have only alphanumeric, underscore('_') and space(' ') characters.")) {
                        break;
                    }
                }
                while (true) {
                    ConsoleOut.print("Contact Name :");
                    args[4] = bufferRead.readLine().trim();
                    if (!validateField(args[4], "Contact Name", "[\\p{L}]+", 50, "Contact Name should have only alphabets.\n")) {
                        break;
                    }
                }
                while (true) {
                    ConsoleOut.print("Contact E-Mail Id :");
                    args[5] = bufferRead.readLine().trim();
                    if (!validateField(args[5], "Contact E-Mail Id", "^[\\w]([\\w\\-\\.\\+\\'\\/]*)@([\\w\\-\\.]*)(\\.[a-zA-Z]{2,22}(\\.[a-zA-Z]{2}){0,2})", 100, "Enter a valid E-Mail\n")) {
                        break;
                    }
                }
                ConsoleOut.println("In the Central Server page,click on 'Settings->Configuration->Probe Details' to obtain Probe Installation key");
                ConsoleOut.print("Probe Installation Key :");
                // The installation key is taken as entered, without a pattern check.
                args[6] = bufferRead.readLine().trim();
                String option ="";
                // Only Y or N in any case is accepted; N sets skipMetadata so history is not sent.
                while(true){
                    ConsoleOut.print("Do you want to send historical data to central? (y/n):");
                    option = bufferRead.readLine().trim();
                    if(option.equalsIgnoreCase("N")){
                        skipMetadata = true;
                        break;
                    }
                    else if(option.equalsIgnoreCase("Y")){
                        skipMetadata = false;
                        break;
                    }
                    else{
                        ConsoleOut.print("Enter the correct option\n");
                    }
                }
                ConsoleOut.println("Central Server Protocol: " + args[0] + "\nCentral Server Name: " + args[1] + "\nCentral Server Port: " + args[2] + "\nProbe Name: " + args[3] + "\nContact Name: " + args[4] + "\nContact E-Mail Id: " + args[5] + "\nProbe Installation Key: " + args[6] + "\nSending historical data: " + (skipMetadata ? "no" : "yes"));
                
                ConsoleOut.print("Do you wish to proceed? (y/n/e) : ");
                option = bufferRead.readLine().trim();
                if (option.equalsIgnoreCase("Y")) {
                    break;
                }
                if (option.equalsIgnoreCase("E")) {
                    System.exit(-1);
                }
                
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            System.exit(1);
        }
        migrate(args);
    }
    
            
        
    /**
     * Returns true for invalid input: "abc" fails parsing and "70000" is over 65535, both true;
     * "8080" gives false. Zero passes.
     */
    private boolean portValidate(String args){
        try{
        int port = Integer.parseInt(args);
            if(port<0||port>65535){
                return true;
            }
        }
        catch(NumberFormatException ex){
            return true;
        }
        return false;
        
    }
    
    /**
     * Borderless frame holding one string-painted progress bar. Text reads message...NN%, where
     * the percentage is truncated from the bar's fraction.
     */
    class ProgressFrame extends javax.swing.JFrame {
        
        private JProgressBar jp;
        private int val = 0;
        private String msg;
        
        public ProgressFrame(int max, int x, int y, int width, int height) {
            setUndecorated(true);
            jp = new JProgressBar();
            jp.setMaximum(max);
            jp.setValue(val);
            jp.setBounds(0, 0, width, height);
            setBounds(x, y, width, height);
            jp.setVisible(true);
            add(jp);
            setLayout(null);
            setVisible(true);
            jp.setStringPainted(true);
            jp.setFont(font);
            jp.setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));
        }
        
        public void setText(String s) {
            msg = s;
            // getPercentComplete is value/max, so 3 of 8 shows 37%.
            jp.setString(s + "..." + (int) (jp.getPercentComplete() * 100) + "%");
            if (!isVisible()) {
                setVisible(true);
            }
            
        }
        
        
        /**
         * Steps the frame's own counter by one and refreshes the label with the last message.
         */
        public void updateProgressBar() {
            jp.setValue(++val);
            jp.setString(msg + "..." + (int) (jp.getPercentComplete() * 100) + "%");
            if (!isVisible()) {
                setVisible(true);
            }
            
        }
        /**
         * Sets an absolute value, as reported by the central server, without refreshing the text.
         */
        public void updateProgressBar(int val) {
            jp.setValue(val);
            if (!isVisible()) {
                setVisible(true);
            }
        }
    }
    
    
    /**
     * Prints in console mode, otherwise shows a modal warning dialog; display errors are printed
     * only.
     */
    public void showWarningMessage(String message) {
        
        try {
            if (isConsoleMode) {
                ConsoleOut.print("\n" + message);
            } else {
                JOptionPane.showMessageDialog(null, message, "Warning", JOptionPane.WARNING_MESSAGE);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        
    }
    
    public void showErrorMessage(String message) {
        try {
            if (isConsoleMode) {
                ConsoleOut.print("\n" + message);
            } else {
                JOptionPane.showMessageDialog(null, message, "Warning", JOptionPane.ERROR_MESSAGE, null);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        
    }
    
    /**
     * In GUI mode replaces the status pane's HTML and repaints it at once through
     * update(getGraphics()), since it is called from the worker thread.
     */
    public void showUpdateStatus(String message) {
        
        try {
            if (isConsoleMode) {
                ConsoleOut.print("\n" + message);
            } else {
                jTextPane1.setFont(font.deriveFont(25f));
                jTextPane1.setText("<html><br/><font face='Lato' size='5'><center>" + message + "</center></font></html>");
                jTextPane1.update(jTextPane1.getGraphics());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        
    }
    
    /**
     * In GUI mode the message is not shown; the send bar just advances one step. Called before
     * createOutputUI, the bar is still null and the exception is caught and printed.
     */
    public void showUpdateProgress(String message) {
        
        try {
            if (isConsoleMode) {
                ConsoleOut.print("\n" + message);
            } else {
                sendDataProgressBar.updateProgressBar();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        
    }
    /**
     * Sets the label of the send progress bar, or prints the message in console mode.
     */
    public void showProgressMessage(String message) {
        
        try {
            if (isConsoleMode) {
                ConsoleOut.print("\n" + message);
            } else {
                sendDataProgressBar.setText(message);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Validates host, port, probe name, contact, e-mail and key in that order, stopping at the
     * first failure, then assembles the same seven-argument array as the console path and starts
     * migrate.
     */
    private void submitActionPerformed(java.awt.event.MouseEvent evt) {
        
        int optionSelected;
        String[] args = new String[7];
        String[] options;
        // Invalid host text stops submission and turns the label red.
        if(validateField(hostField, hostLabel, "^[^\\s]+$", 50, "Central server HostName should not have spaces.")){
            return;
        }
        if(validateField(hostField, hostLabel, "^[^\\s]+$", 50, "Central server HostName should not have spaces.")){
            return;
        }
        if (portValidate(portField.getText())) {
            portLabel.setForeground(Color.red);
            showErrorMessage("Enter a valid Port Number");
            return;
        }
        // The limit here is 15 characters, while the field's focus check allows 100, so a longer
        // name shows black but is rejected here.
        if(validateField(nameField, nameLabel, "[\\p{L}\\p{N}_\\s]+", 15, "ProbeName should have only alphanumeric, underscore('_') and space(' ') characters.")){
            return;
        }
        if(validateField(contactField, contactLabel, "[\\p{L}]+", 50, "Contact Name should have only alphabets.")){
            return;
        }
        if(validateField(emailField, emailLabel, "^[\\w]([\\w\\-\\.\\+\\'\\/]*)@([\\w\\-\\.]*)(\\.[a-zA-Z]{2,22}(\\.[a-zA-Z]{2}){0,2})", 100, "Enter a valid E-Mail")){
            return;
        }
        if(validateField(keyField, keyLabel, "[\\p{L}\\p{N}]+", 100, "Enter a valid Probe Installation Key")){
            return;
        }
        // Argument indexes match loadCentralProps.
        args[0] = (String) jComboBox1.getSelectedItem();
        args[1] = hostField.getText();
        args[2] = portField.getText();
        args[3] = nameField.getText();
        args[4] = contactField.getText();
        args[5] = emailField.getText();
        args[6] = keyField.getText();
        optionSelected = 0;
        options = new String[]{"Yes", "No"};

        // Unchecked history asks for confirmation. "No" returns 1 and closing returns -1, so
        // migrate does not start, although skipMetadata is already true.
        if (jCheckBox1.isSelected()) {
            skipMetadata = false;
        } else {
            optionSelected = JOptionPane.showOptionDialog(null, "You have opted to skip historical data sync with Central. Do you wish to proceed?", "Warning", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[0]);
            skipMetadata = true;
            migrationLog.log(Level.INFO, "Historical data skipped.");
        }
        // The form is disabled so a second click cannot start another migration.
        if (optionSelected == 0) {
            inputFrame.setEnabled(false);
            migrate(args);
        }
    }
    
    /**
     * Delegates to the text check, using the label text as the field name in messages, and turns
     * the label red when the value is invalid.
     */
    private boolean validateField(JTextField jTF, JLabel label, String pattern, int length, String msg) {
        if(validateField(jTF.getText(), label.getText(), pattern, length, msg)){
            label.setForeground(Color.red);
            return true;
        }
        return false;
    }
    
    /**
     * Returns true when invalid. Empty input is rejected silently, a value longer than length gets
     * a length message, and a value that is not a whole-string match of pattern gets msg.
     */
    private boolean validateField(String arg, String name, String pattern, int length, String msg) {
        Pattern p = Pattern.compile(pattern, Pattern.DOTALL);
        if (arg.equals("")) {
            return true;
        } else if (arg.length() > length) {
            showErrorMessage(name + " should contain less than " + length + " characters.");
            return true;
        } else if (!p.matcher(arg).matches()) {
            showErrorMessage(msg);
            return true;
        }
        return false;
    }
    
    /**
     * UI defaults are set before the bar is built so the new JProgressBar picks up these colours;
     * the status frame is disposed and the input frame shown again.
     */
    private void createOutputUI(int max) {
        UIManager.put("ProgressBar.background", Color.WHITE);
        UIManager.put("ProgressBar.foreground", new Color(51, 122, 183));
        UIManager.put("ProgressBar.selectionBackground", Color.BLACK);
        UIManager.put("ProgressBar.selectionForeground", Color.WHITE);
        outputFrame.dispose();
        inputFrame.setVisible(true);
        sendDataProgressBar = new ProgressFrame(max, width + 120, height + 310, 450, 70);
        sendDataProgressBar.setVisible(true);
    }
    
    /**
     * Decides for every show* helper whether to print or open Swing dialogs; set in main and read
     * by the worker thread.
     */
    public boolean isConsoleMode = false;
    private javax.swing.JTextPane jTextPane1;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JFrame inputFrame;
    private javax.swing.JFrame outputFrame;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JComboBox<Object> jComboBox1;
    private javax.swing.JTextField contactField;
    private javax.swing.JTextField portField;
    private javax.swing.JTextField hostField;
    private javax.swing.JTextField emailField;
    private javax.swing.JTextField keyField;
    private javax.swing.JTextField nameField;
    private javax.swing.JLabel contactLabel;
    private javax.swing.JLabel hostLabel;
    private javax.swing.JLabel portLabel;
    private javax.swing.JLabel emailLabel;
    private javax.swing.JLabel heading;
    private javax.swing.JLabel keyLabel;
    private javax.swing.JLabel nameLabel;
    private javax.swing.JLabel submit;
    private javax.swing.JLabel metaLabel;
    private javax.swing.JLabel close;
    private javax.swing.JLabel minimize;
    private javax.swing.JCheckBox jCheckBox1;
    private Font font = null;
    Vector processedTables;
    /**
     * Window offsets computed in main as a tenth of the screen height and a quarter of its width;
     * they stay 0 when GUI setup is skipped.
     */
    public int height, width;
	
	/**
	 * Verifies that bcp can log in with Windows authentication. With no domain name configured it
	 * returns true without a test. Otherwise it runs bcp queryout of a constant SELECT with a
	 * trusted connection into checkLogin.txt; a "Login failed for user" line or a missing output
	 * file gives false, and the output file is deleted on success.
	 */
	private boolean checkWindowAuth(){
        boolean isBcpRun=true;
        BufferedReader in = null;
        Process p =null;
        try {
	    String domainName = DBParamsParser.getInstance(new File(FileConstants.DBPARAMS_CONF)).getDomainName();
            if( domainName == null ) { 
                return true;
            }
            String ServerName, fileNam, dbName;
            int port;
            fileNam = PureUtils.rootDir + File.separator + "checkLogin.txt";
            dbName = DBParamsParser.getInstance(new File(FileConstants.DBPARAMS_CONF)).getProductDBName();
            ServerName = DBParamsParser.getInstance(new File(FileConstants.DBPARAMS_CONF)).getDbHost();
            port = DBParamsParser.getInstance(new File(FileConstants.DBPARAMS_CONF)).getPort();
            // The list goes through cmd /c, with quote tokens around the bcp invocation and the
            // delimiter options written as -t"|" and -r"\n".
            List<String> cmdList1 = new ArrayList();
            cmdList1.add("cmd");
            cmdList1.add("/c");
            cmdList1.add("\"");
            cmdList1.add(FileConstants.BCP_EXE);
            cmdList1.add("\"SELECT 'Test'\"");
            cmdList1.add("queryout");
            cmdList1.add("\"" + fileNam + "\"");
            cmdList1.add("-c");
            cmdList1.add("-d");
            cmdList1.add(dbName);
            cmdList1.add("-T");
            cmdList1.add("-t\"|\"");
            cmdList1.add("-r\"\\n\"");
            cmdList1.add("-S");
            cmdList1.add(ServerName + "," + port);
            cmdList1.add("\"");
            ProcessBuilder processBuilder = new ProcessBuilder(cmdList1);
            p = processBuilder.start();
            in = new BufferedReader(new InputStreamReader(p.getInputStream()));
            int i = 0;
            // Waits up to 30 seconds, one second per check, for output; it then reads whatever
            // arrives.
            while (!in.ready()) {
                if (i == 30) {
                    break;
                }

                Thread.sleep(1000);
                i++;
            }
            String s = null;
            while( ( s = in.readLine() ) != null ) {
                if(s.contains("Login failed for user")) {
                    return false;
                }
            }
            File f = new File(fileNam);
            if (f.exists()) {
                f.delete();
            }
            else{ 
                return false;
            }
        } catch (Exception ex) {
            migrationLog.log(Level.INFO,"Exception while Checking BCP login");
            return false;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (p != null) {
                    p.destroy();
                }
            } catch (Exception ignored) {
            }
        }
        return true;
    }
    
    /**
     * True only when both bcp files exist at their configured paths.
     */
    private boolean isBCPPresent(){
        try {
            return (new File(FileConstants.BCP_EXE)).exists() && (new File(FileConstants.BCP_RLL)).exists();
        } catch (Exception e) {
            migrationLog.log(Level.INFO, "BCP file not present");
            return false;
        }
    }

    /**
     * Runs bcp -? and returns true when any output becomes readable within 30 one-second checks; a
     * start failure or silence gives false.
     */
    private boolean checkBcpRun(){
        boolean isBcpRun=true;
        BufferedReader in = null;
        Process p = null;
        try {
            List<String> cmdList1 =new ArrayList();
            cmdList1.add("cmd");
            cmdList1.add("/c");
            cmdList1.add(FileConstants.BCP_EXE);
            cmdList1.add("-?");
            ProcessBuilder processBuilder = new ProcessBuilder(cmdList1);
            p = processBuilder.start();
            in = new BufferedReader(new InputStreamReader(p.getInputStream()));
            int i=0;
            while (!in.ready()) {
                if (i == 30) {
                    isBcpRun=false;
                    break;
                }
                Thread.sleep(1000);
                i++;
            }
        } catch (Exception ex) {
            isBcpRun = false;
            migrationLog.log(Level.INFO, "Unable to run BCP");
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (p != null) {
                    p.destroy();
                }
            } catch (Exception ignored) {
            }
        }
        return isBcpRun;
    }

    /**
     * True when the major versions of bcp and the server match, and also when either version could
     * not be read; initializeDB treats false as a mismatch.
     */
    private boolean checkVersionMismatch() {
        String mssqlVersion = getMssqlVersion();
        String bcpVersion = getBCPVersion();
        return mssqlVersion != null && bcpVersion != null ? mssqlVersion.equals(bcpVersion) : true;
    }

    /**
     * Takes the last output line of bcp -v that contains "Version", keeps the text after the first
     * ":" and returns its part before the first dot, so a version 15.0.2000 gives 15. Returns null
     * when nothing matches or the run fails.
     */
    private String getBCPVersion() {
        String line;
        Process p = null;
        String bcpOut = null;
        BufferedReader in = null;
        try {
            List<String> cmdList = new ArrayList<String>();
            cmdList.add(FileConstants.BCP_EXE);
            cmdList.add("-v");
            ProcessBuilder processBuilder = new ProcessBuilder(cmdList);
            p = processBuilder.start();
            in = new BufferedReader(new InputStreamReader(p.getInputStream()));
            while ((line = in.readLine()) != null) {
                if (line.contains("Version")) {
                    line = line.substring(line.indexOf(":") + 1);
                    bcpOut = line.split("\\.")[0].trim();
                }
            }
        } catch (Exception e) {
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception ex) {

            }
            try {
                if (p != null) {
                    p.destroy();
                }
            } catch (Exception ex) {

            }
        }
        return bcpOut;
    }

    /**
     * Reads SERVERPROPERTY('productversion') over conn and keeps the major part, so 15.0.2000.5
     * gives 15; any failure returns null.
     */
    private String getMssqlVersion() {
        String mssqlVersionStr = null;
        Statement stmt = null;
        ResultSet rs = null;
        try {
            stmt = conn.createStatement();
            rs = stmt.executeQuery("SELECT SERVERPROPERTY('productversion') as 'Version'");
            if (rs.next()) {
                mssqlVersionStr = rs.getString("Version");
                mssqlVersionStr = mssqlVersionStr.split("\\.")[0].trim();
            }
        } catch (Exception ex) {
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception e) {

            }
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception ex) {

            }
        }
        return mssqlVersionStr;
    }

    /**
     * Overwrites the file with the given properties under commentStr; write errors are printed,
     * not rethrown.
     */
    private void storeFile(File propsFile, Properties props, String commentStr) {
        FileOutputStream fout = null;
        try {
            fout = new FileOutputStream(propsFile);
            props.store(fout, commentStr);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fout != null) {
                    fout.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Opens a connection to the central server. With SSL enabled it builds an HTTPS connection
     * whose socket factory trusts through OPMTrustManager and passes it to EEFrameworkUtil.setHNV;
     * if the SSL context fails it keeps the default factory. Otherwise it opens a plain HTTP
     * connection.
     */
    private HttpURLConnection getCentralConnection(URL centralUrl) throws Exception{
        HttpURLConnection httpConnection=null;
        HttpsURLConnection httpsConnection=null;
        if(isCentralSSLEnabled){
            
            httpsConnection = (HttpsURLConnection) (centralUrl.openConnection());
            try {
                SSLContext sslContext = SSLContext.getInstance("SSL");
                sslContext.init(null, new TrustManager[]{OPMTrustManager.getInstance()}, null);
                httpsConnection.setSSLSocketFactory(sslContext.getSocketFactory());
            } catch (KeyManagementException | NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
            EEFrameworkUtil.setHNV(httpsConnection, true);
            
        }
        else{
            httpConnection = (HttpURLConnection) centralUrl.openConnection();
        }
        // Exactly one of the two variables is set, so whichever was opened is returned.
        return  (httpConnection==null)?httpsConnection:httpConnection;
    }
 }
