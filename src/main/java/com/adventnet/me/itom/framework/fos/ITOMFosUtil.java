/*
 * Manages this server's failover setup. It reads settings from the itom_fos.conf file and the
 * FOSParams table, and enables failover by editing the module start-stop processor XML, writing a
 * batch script and merging values into the conf file. It exchanges state with the peer server in
 * three ways: HTTP requests, robocopy runs over the peer's share, and flag rows in FOSParams that
 * the other node reads later. A single lazily created instance caches the conf properties, the
 * params, the peer IP, host details and URLs for every caller. Each conf save or delete and each
 * FOSParams write reloads the matching cache, so readers see the new values straight away.
 */
package com.adventnet.me.itom.framework.fos;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.management.log.LogMgr;
import com.adventnet.management.log.LogUser;
import com.adventnet.me.itom.framework.FrameworkUtil;
import com.adventnet.me.itom.plugin.PluginFrameworkUtil;
import com.adventnet.me.opmanager.certificate.CertificateUtil;
import com.adventnet.me.opmanager.certificate.OPMCertificateManager;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.mfw.OpmPreprocessor;
import com.adventnet.me.opmanager.server.util.LicenseUtil;
import com.adventnet.me.opmanager.server.util.OpmStartupUtil;
import com.adventnet.me.opmanager.server.util.XmlUtil;
import com.adventnet.me.opmanager.server.whitelist.dao.WhitelistDao;
import com.adventnet.me.opmanager.server.whitelist.util.WhitelistScanUtil;
import com.adventnet.mfw.ConsoleOut;
import com.adventnet.netflow.flow.util.NetFlowParamsHandler;
import com.adventnet.nms.admin.BEFailOverManager;
import com.adventnet.nms.admin.BEServerData;
import com.adventnet.nms.admin.ShutDownServer;
import com.adventnet.nms.util.FailOverUtil;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.fos.FOS;
import com.adventnet.start.checks.StartupCheckHandler;
import com.adventnet.start.opm.StartupConstants;
import com.adventnet.start.opm.StartupHandlerUtil;
import com.calvodex.opmanager.server.info.OpManagerInfoFetcher;
import com.calvodex.opmanager.server.util.OpManagerFailoverUtil;
import com.me.opmanager.extranet.remote.communication.fw.probe.NOCServerCommAPI;
import com.zoho.clustering.failover.FOSUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ITOMFosUtil {

    /**
     * Singleton holder filled by getInstance. Because getInstance is synchronized, concurrent
     * first callers still end up with one shared instance and one run of the constructor's loading
     * steps.
     */
    private static ITOMFosUtil fosUtil = null; // No I18N
    /**
     * These three statics are assigned inside the private constructor. Code that reaches them
     * before the first getInstance call sees null.
     */
    private static StartupHandlerUtil shUtil = null;
    private static RelationalAPI relApi = null;
    private static LogUser fosLogger = null;
    /**
     * Cached result of FOS.isEnabled, refreshed by enableFOS. It gates virtual IP use, maintenance
     * mode, probe status pushes, the takeover mail and the secondary-activation lookup.
     */
    private boolean isMickeyFosEnabled = false;
    /**
     * Set once in the constructor from the startup role. Calls that target the peer pass
     * !isPrimary() to sendRequest, and the license flags read from FOSParams are chosen by this
     * role.
     */
    private boolean isPrimary = false;
    /**
     * Name/value snapshot of the whole FOSParams table. loadFosParams replaces it with a fresh
     * object before querying, so a failed query leaves it empty rather than stale.
     */
    private Properties fosParams = null;
    /**
     * Operation name to id map for the failover module, loaded on the first audit entry and not
     * refreshed afterwards.
     */
    private Map<String, Long> operationMap = null;
    /**
     * Last segment of the canonical install root. It is used as the share name in the batch script
     * and as repl.remoteinstallationDir in the conf file.
     */
    private String installationDirName = null;
    /**
     * When set through loadSharedFolder, this always ends with File.separator.
     */
    private String sharedFolder = null;
    private static final String DOUBLE_SLASH = "\\\\"; // No I18N
    private static final String SLASH = "\\"; // No I18N
    /**
     * Stays null while the peer IP is unknown, so getPeerOpmFolderPath keeps retrying the lookup
     * until a path is built.
     */
    private String peerOpmFolderPath = null;
    /**
     * Only written while virtualIpEnabled is true. loadFosConfProps sets the enabled flag first so
     * this setter sees the new flag.
     */
    private String virtualIP = null;
    private boolean virtualIpEnabled;
    /**
     * In-memory copy of itom_fos.conf. It is replaced by loadFosConfProps after every
     * saveItomFosConf and deleteItomFosConf, whether or not the write succeeded.
     */
    private Properties fosConfProps = null;
    /**
     * These four resource keys double as operation names and are turned into ids through
     * operationMap when an audit entry is written.
     */
    private static final String AUDIT_OPERATION_START = "webclient.audit.mickey.fos.operation.start"; // No I18N
    private static final String AUDIT_OPERATION_STOP = "webclient.audit.mickey.fos.operation.stop"; // No I18N
    private static final String AUDIT_OPERATION_MONITOR = "webclient.audit.mickey.fos.operation.monitor"; // No I18N
    private static final String AUDIT_SHARED_FOLDER_WRITE_OPERATION = "webclient.audit.mickey.fos.sharedfolder.write.operation"; // No I18N

    /**
     * Lazily creates the single instance. The constructor's DB and file loads run inside this lock
     * on the first call only.
     */
    public static synchronized ITOMFosUtil getInstance() {
        if(fosUtil == null) {
            fosUtil = new ITOMFosUtil();
        }
        return fosUtil;
    }


    /**
     * The order matters: the logger comes first because every later step logs through it, and conf
     * props are loaded before params. Loading params also derives the shared folder and
     * notification mail ids.
     */
    private ITOMFosUtil(){
        shUtil = StartupHandlerUtil.getInstance();
        relApi = RelationalAPI.getInstance();
        initFosLogger();
        loadIsMickeyFosEnabled();
        setPrimary(shUtil.isPrimaryServer());
        loadFosConfProps();
        loadFosParams();
    }

    /**
     * If logging setup throws, the trace goes to standard error, because the log user may not
     * exist yet.
     */
    private void initFosLogger(){
        try {
            LogMgr.init(PureUtils.rootDir, FileConstants.LOGGING_PARAMETERS_CONF);
            fosLogger = LogMgr.getLogUser("FOSLOGS"); // No I18N
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Called lazily by getProduct and getProductDisplayName. When either key is absent from the
     * brand properties, the built-in default text is used.
     */
    private void loadProductInfo(){
        Properties defaultBrandProps = shUtil.loadProperties(FileConstants.DEFAULTBRANDPROP_PROPERTIES);
        product = defaultBrandProps.getProperty("trayDisplayName", "CalvoDex OpManager");
        productDisplayName = defaultBrandProps.getProperty("productName", "OpManager");
    }

    /**
     * The isFosInitialized flag is set only after FOS.initialize returns, so a call that throws
     * leaves the flag false and the next call tries again. The "done" line is logged even when
     * initialization was skipped because it had already run.
     */
    public void initializeFOS() {
        try{
            if(!isFosInitialized()){
                new FOS().initialize();
                setFosInitialized(true);
            } 
            fosLogger.log("ITOMFosUtil.initializeFOS() :: done", 3);// No I18N
        } catch (Exception e){
            fosLogger.log("ITOMFosUtil.initializeFOS() :: Exception occured ", 3);// No I18N
            fosLogger.logException(e, 3);
        }
    }


    /**
     * Rereads itom_fos.conf from disk. If publicIP.enabled is false, setVirtualIP ignores the
     * address and virtualIP keeps whatever value it already held.
     */
    private void loadFosConfProps(){
        fosConfProps = shUtil.loadProperties(FileConstants.ITOM_FOS_CONF);
        setVirtualIpEnabled(Boolean.valueOf(fosConfProps.getProperty("publicIP.enabled", "false")));//No I18N
        setVirtualIP(fosConfProps.getProperty("publicIP.ipaddr"));
    }


    /**
     * If FOS.isEnabled throws, the exception is logged and the previously cached flag is kept.
     */
    private void loadIsMickeyFosEnabled(){
        try {
            isMickeyFosEnabled = FOS.isEnabled();
            fosLogger.log("ITOMFosUtil.loadIsMickeyFosEnabled() :: isMickeyFosEnabled "+isMickeyFosEnabled, 3);// No I18N
        } catch (Exception ex) {
            fosLogger.logException(ex, 3);
        }
    }

    /**
     * Rebuilds the params cache from every FOSParams row. The shared folder and mail ids are
     * derived only after the rows load, and getFosParams finds the cache non-null here, so there
     * is no recursion. A query failure leaves both derived fields untouched.
     */
    protected void loadFosParams(){
        fosParams = new Properties();
        try{
            try(Connection con = relApi.getConnection();
                    Statement stmt = con.createStatement();
                    ResultSet rs = stmt.executeQuery("SELECT PARAM_NAME, PARAM_VALUE FROM FOSParams");) {
            // When two rows share a PARAM_NAME, the later row read overwrites the earlier one in
            // the Properties.
            while(rs.next()) {
                fosParams.setProperty(rs.getString(1), rs.getString(2));
            }
            loadSharedFolder();
            loadNotificationEmailIds();
            }
        } catch(Exception e){
            fosLogger.log("ITOMFosUtil.loadFosParams() :: Error occured ", 3);// No I18N
            fosLogger.logException(e, 3);
        }
    }

    /**
     * Selects the operations whose module is named 'failover'. On failure the map stays empty, and
     * later audit lookups yield the string "null" as the operation id.
     */
    private void loadOperationIds() {
        operationMap = new HashMap<String, Long>();
        try{
            try(Connection con = relApi.getConnection();
                    Statement stmt = con.createStatement();
                    ResultSet rs = stmt.executeQuery("SELECT OPERATIONNAME, OPERATIONID FROM Operation WHERE MODULEID IN (SELECT MODULEID FROM OPMModule WHERE MODULENAME='failover')");) {
            while(rs.next()) {
                operationMap.put(rs.getString(1), rs.getLong(2));
            }
            }
        } catch(Exception e){
            fosLogger.log("ITOMFosUtil.loadOperationIds() :: Error occured ", 3);// No I18N
            fosLogger.logException(e, 3);
        }
    }

    /**
     * Runs the enable sequence in a fixed order: restore the processor XML, register the FOS
     * processors and the self-monitor, refresh the enabled flag, create folders, write the batch
     * script, reset the conf from its template, copy product.dat, write the node details and
     * regenerate the certificate. Any exception along the way returns false, but steps that
     * already ran are not undone.
     */
    public boolean enableFOS(Properties fosConfig){
        try{
            File file = new File(FileConstants.MODULE_STARTSTOP_PROCESSORS_XML);
            fosLogger.log("ITOMFosUtil.enableOrDisableFOS() :: module-startstop-processors.xml file exists ::  "+file.exists(), 3);// No I18N

            if(!file.exists()){ // Restore the file from the itom_fos template when it is missing
                // The template copy lives under conf/itom_fos. Files.copy without options would
                // throw if the target existed, but the exists check above rules that out.
                Path source = Paths.get(PureUtils.rootDir + File.separator + "conf" + File.separator + "itom_fos" + File.separator + "module-startstop-processors.xml"); // No I18N
                Files.copy(source, file.toPath());
                fosLogger.log("ITOMFosUtil.enableOrDisableFOS() :: module-startstop-processors.xml file moved successfully.", 3);// No I18N
            }

            // The boolean result of addFosNode is not checked, so a parse failure here does not
            // stop the sequence.
            addFosNode();
            //Add Failover PD
            FOSSelfMonitorUtil.getInstance().addFOSSelfMonitorPD();

            // Re-reads FOS.isEnabled now that the processor file has changed, so later code in
            // this run uses the current answer.
            loadIsMickeyFosEnabled();
            // Called for its side effect only; the returned key is discarded.
            PluginFrameworkUtil.getInstance().getCommunicationKey("FOS");


            createFolders();

            // Returning here leaves itom_fos.conf as it was, because the template reset and the
            // detail merge come after this step.
            if(!updateBatFile(fosConfig)){
                fosLogger.log("ITOMFosUtil.enableOrDisableFOS() :: Failed to update bat file.", 3);// No I18N
                return false;
            }

            // force=true copies the template over the existing conf. Any earlier keys, such as
            // standby or takeover state, go back to their template values before the node details
            // are merged in.
            createItomFosConf(true);
            copyProductDat();

            // The method's result is the result of saving these details. The certificate step that
            // follows can still turn it into false by throwing.
            boolean result = addFosDetailsToItomFosConf(fosConfig);
            // Runs after the conf is written. An exception here reaches the catch below, so
            // enableFOS returns false even though the conf already holds the new details.
            regenerateSelfSignedSSLCertificate();

            fosLogger.log("ITOMFosUtil.enableOrDisableFOS() :: completed successfully, result is :: "+result, 3);// No I18N
            return result;
        } catch (Exception ex){
            fosLogger.log("Exception while parsing ModuleStartStopProcessor.xml file: ", 3);// No I18N
            fosLogger.logException(ex, 3);
        }
        return false;
    }


    /**
     * Appends two processor entries, FOSChecks first and FOS second, when no FOS entry exists,
     * then saves the file. When a FOS entry already exists it returns true without writing. It
     * returns false when parsing yields no document or when any exception occurs.
     */
    private boolean addFosNode() {
        try{
            File fosProcessorFile = new File(FileConstants.MODULE_STARTSTOP_PROCESSORS_XML);
            Document doc = XmlUtil.parseXML(fosProcessorFile);
            if(doc == null) {
                return false;
            }

            Element rootElement = doc.getDocumentElement();
            NodeList nList = rootElement.getElementsByTagName("ModuleStartStopProcessor"); // No I18N

            // Only an entry named FOS (case-insensitive) counts as present. An existing FOSChecks
            // entry on its own does not stop both entries from being appended.
            if(!isFosElementExists(nList)){
                Element fosChecksNode = doc.createElement("ModuleStartStopProcessor"); // No I18N
                fosChecksNode.setAttribute("CLASSNAME", "com.adventnet.me.itom.framework.fos.FOSChecks"); // No I18N
                fosChecksNode.setAttribute("PROCESSOR_NAME", "FOSChecks"); // No I18N
                rootElement.appendChild(fosChecksNode);

                Element fosNode = doc.createElement("ModuleStartStopProcessor"); // No I18N
                fosNode.setAttribute("CLASSNAME", "com.adventnet.persistence.fos.FOS"); // No I18N
                fosNode.setAttribute("PROCESSOR_NAME", "FOS"); // No I18N
                rootElement.appendChild(fosNode);
                XmlUtil.saveDocument(doc,fosProcessorFile);
            }
            return true;
        }catch (Exception e) {
            fosLogger.log("addFosNode() : Exception occurred.",1); // No I18N
            fosLogger.logException(e, 3);
        }
        return false;
    }


    /**
     * Scans the processor elements for a PROCESSOR_NAME equal to FOS, ignoring case. Text and
     * comment nodes in the list are skipped. An empty list yields false.
     */
    private boolean isFosElementExists( NodeList nList) {
        for (int temp = 0; temp < nList.getLength(); temp++) {
            Node nNode = nList.item(temp);
            if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                Element moduleProcessor = (Element) nNode;
                if ("FOS".equalsIgnoreCase(moduleProcessor.getAttribute("PROCESSOR_NAME"))) { // No I18N
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Removes the FOSChecks entry, then the FOS entry. It returns true in every case, including
     * when parsing yields null or an exception is logged, so callers cannot detect a failed
     * removal.
     */
    private boolean removeFosNode() {
        try{
            File fosProcessorFile = new File(FileConstants.MODULE_STARTSTOP_PROCESSORS_XML);
            Document doc = XmlUtil.parseXML(fosProcessorFile);

            if(doc != null) {
                Element rootElement = doc.getDocumentElement();
                NodeList nList = rootElement.getElementsByTagName("ModuleStartStopProcessor"); // No I18N
                removeNode(doc, nList, "FOSChecks");// No I18N
                removeNode(doc, nList, "FOS");// No I18N
            }

        }catch (Exception e) {
            fosLogger.log("ITOMFosUtil.removeFosNode() : Exception occurred.",1); // No I18N
            fosLogger.logException(e, 3);
        }
        return true;
    }

    /**
     * Matches PROCESSOR_NAME exactly and case-sensitively, unlike isFosElementExists. The file is
     * rewritten whenever the list is non-empty, even if nothing matched, so removeFosNode writes
     * it twice.
     */
    private void removeNode(Document doc, NodeList nList, String nodeName){
        if(nList.getLength()>0) {
            for (int temp = 0; temp < nList.getLength(); temp++) {
                Node nNode = nList.item(temp);
                if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                    Element moduleProcessor = (Element) nNode;
                    String processorName = moduleProcessor.getAttribute("PROCESSOR_NAME");// No I18N
                    fosLogger.log("ITOMFosUtil.removeFosNode() : processorName : "+processorName,1); // No I18N
                    if(nodeName.equals(processorName)) {
                        fosLogger.log("ITOMFosUtil.removeFosNode() : removeChild : "+moduleProcessor,1); // No I18N
                        moduleProcessor.getParentNode().removeChild(moduleProcessor);
                    }
                }
            }
            XmlUtil.saveDocument(doc, new File(FileConstants.MODULE_STARTSTOP_PROCESSORS_XML));
        }
    }


    /**
     * Reads create.folders straight from the conf file rather than the cache. It creates each
     * comma-separated, trimmed name under the install root, and mkdirs also makes missing parents.
     * For example, "logs/fos, state" creates rootDir/logs/fos and rootDir/state. A missing key
     * makes the tokenizer throw, which enableFOS catches and reports as false.
     */
    private void createFolders() {
        String folders = shUtil.loadProperties(FileConstants.ITOM_FOS_CONF).getProperty("create.folders"); // No I18N
        StringTokenizer folderToken = new StringTokenizer(folders, ","); // No I18N
        while (folderToken.hasMoreTokens()) {
            String folderName = folderToken.nextToken().trim();
            File newFolder = new File(PureUtils.rootDir + File.separator + folderName);
            fosLogger.log("ITOMFosUtil.createFolders() :: folder to create :: "+folderName, 3);// No I18N
            if (!newFolder.exists()) {
                newFolder.mkdirs();
                fosLogger.log("ITOMFosUtil.createFolders() :: created folder :: "+folderName, 3);// No I18N
            }
        }
    }


    /**
     * Fills the Configure_Failover_Server template from conf/itom_fos and writes
     * bin/Configure_Failover_Server.bat in UTF-8. It then registers the new file as a whitelisted
     * custom file. A failure in the whitelist step is only logged and does not change the true
     * result.
     */
    private boolean updateBatFile(Properties fosConfig){
        try(BufferedReader reader = new BufferedReader(new FileReader(PureUtils.rootDir+File.separator+"conf"+File.separator+"itom_fos"+File.separator+"Configure_Failover_Server.txt"));// No I18N
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(FileConstants.BIN_DIR+"Configure_Failover_Server.bat"), StandardCharsets.UTF_8));) {
            StringBuffer stringBuffer = new StringBuffer("");// No I18N
            String line;
            while ((line = reader.readLine()) != null) {
                // Every line is rejoined with a bare \n, so the written script uses LF line
                // endings whatever the template had.
                stringBuffer.append(line).append("\n");// No I18N
            }
            String content = stringBuffer.toString();
            // For a root that canonicalizes to D:\apps\OpManager, the share placeholder becomes
            // OpManager.
            content = content.replace("%OPM_FOLDER_SHARE_NAME%", getInstallationDirName());
            content = content.replace("%PRIMARY_SERVER_NAME%", fosConfig.getProperty("primaryServer"));// No I18N
            // The region ID goes into the probe placeholder only in OPM builds whose product
            // context is 2 or 6. In every other case the placeholder is removed by replacing it
            // with an empty string.
            if(FrameworkUtil.isOPM && (FrameworkUtil.getProductContext() == 2 || FrameworkUtil.getProductContext() == 6) ) {
                content = content.replace("%OPM_PROBE_NAME%", NOCServerCommAPI.getInstance().getRegionID());
            } else {
                content = content.replace("%OPM_PROBE_NAME%", "");
            }

            writer.write(content);
            writer.flush();
            // The writer has been flushed but is still open here, so the checksum is taken from
            // the content just written. The path is recorded relative to the install root, under
            // bin.
            if(new File(FileConstants.BIN_DIR+"Configure_Failover_Server.bat").exists()) {
				try {
					JSONArray json = new JSONArray();  
					JSONObject obj = new JSONObject();
					obj.put("fileName", "Configure_Failover_Server.bat");
					obj.put("filePath",File.separator+"bin");
					obj.put("currentChecksum", WhitelistScanUtil.getInstance().getFileChecksum("bin"+File.separator+"Configure_Failover_Server.bat"));
					json.put(obj);					
					new WhitelistDao().addCustomFilesInDB(json,"Whitelisted","System"); 
				} catch (Exception e2) {
					e2.printStackTrace();
					fosLogger.log("ITOMFOSUtil.updateBatFile() :: Error occurred during Custom Whitelist Configure_Failover_Server.bat.",3);// No I18N
				}
			}
            return true;
        } catch (Exception e) {
            fosLogger.log("ITOMFOSUtil.updateBatFile() :: Error occurred.", 3);// No I18N
            fosLogger.logException(e, 3);
        }
        return false;
    }


    /**
     *
     * @param fosConfig The FOS configuration holding the primary server, secondary server and virtual IP
     * @return Returns true if the configuration of FOS is successful otherwise false
     */
    private boolean addFosDetailsToItomFosConf(Properties fosConfig){
        // Builds the keys the FOS module reads. ipaddr starts as the primary server. Virtual IP
        // and replication are switched on unconditionally. The interface name, web port, protocol
        // and share name come from this machine. saveItomFosConf merges these keys into the
        // freshly reset conf file.
        Properties itomFosProps = new Properties();
        itomFosProps.setProperty("ipaddr", fosConfig.getProperty("primaryServer"));// No I18N
        itomFosProps.setProperty("fos.primary.server", fosConfig.getProperty("primaryServer"));// No I18N
        itomFosProps.setProperty("fos.secondary.server", fosConfig.getProperty("secondaryServer"));// No I18N
        itomFosProps.setProperty("publicIP.enabled", "true");// No I18N
        itomFosProps.setProperty("repl.enabled", "true");// No I18N
        itomFosProps.setProperty("publicIP.ipaddr", fosConfig.getProperty("virtualIP"));// No I18N
        // getNICForIP can return an empty string, in which case publicIP.Ifname is saved empty.
        itomFosProps.setProperty("publicIP.Ifname", getNICForIP());// No I18N
        itomFosProps.setProperty("http.poll.connectorport", NmsUtil.getWebServerPort());// No I18N
        itomFosProps.setProperty("http.poll.protocol", NmsUtil.getProtocolName());// No I18N
        itomFosProps.setProperty("repl.remoteinstallationDir",getInstallationDirName());// No I18N
        return saveItomFosConf(itomFosProps);
    }

    /**
     * Runs bin/networkAdapter.exe with this host's first IPv4 address and returns everything it
     * printed. On IOException the text read so far (usually empty) is returned after logging. The
     * reader is closed and the process destroyed in the finally block either way.
     */
    public String getNICForIP() {
        String localIPV4Address = getLocalIPV4Address();
        String nic = "";

        Process process = null;
        BufferedReader buf = null;
        try {
            process = new ProcessBuilder(FileConstants.BIN_DIR + "networkAdapter.exe", localIPV4Address) // No I18N
                    .start();
            buf = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String str = buf.readLine();
            while(str != null) {
                // Output lines are concatenated without separators. Two lines "Ethernet" and " 2"
                // give "Ethernet 2".
                nic+=str;
                str = buf.readLine();
            }
            fosLogger.log("ITOMFOSUtil.getNICForIP() :: nic retrived successfully ",3);// No I18N
            return nic;
        } catch (IOException ex) {
            fosLogger.log("ITOMFOSUtil.getNICForIP() :: Error occurred.",3);// No I18N
            fosLogger.logException(ex, 3);
        } finally {
            try {
                if(buf != null) {
                    buf.close();
                }
            } catch(IOException e) {
                fosLogger.logException(e, 3);
            }
            if(process != null) {
                process.destroy();
            }
        }
        fosLogger.log("ITOMFOSUtil.getNICForIP() :: nic is empty.",3);// No I18N
        return nic;
    }


    public boolean isIPPresent(String ipAddr){
        Enumeration<NetworkInterface> adapters;
        try {
            adapters = NetworkInterface.getNetworkInterfaces();
        } catch (SocketException exp) {
            throw new RuntimeException(exp);
        }

        while (adapters != null && adapters.hasMoreElements()) {
            NetworkInterface adapter = adapters.nextElement();
            Enumeration<InetAddress> addrList = adapter.getInetAddresses();
            while (addrList.hasMoreElements()) {
                InetAddress inetAddress = addrList.nextElement();
                if(ipAddr.equals(inetAddress.getHostAddress())){
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Writes only fos.mode.standby. saveItomFosConf merges it into the existing file, and the save
     * result is not checked.
     */
    protected void updateStandbyMode(boolean isStandby){
        Properties fosConfProps = new Properties();
        fosConfProps.setProperty("fos.mode.standby", (isStandby ? "true": "false")); // No I18N
        saveItomFosConf(fosConfProps);
        fosLogger.log("ITOMFOSUtil.updateStandbyMode() :: updated ["+isStandby+"] in itom_fos.conf", 3);// No I18N
    }

    /**
     * Writes only fos.is.takeover. sendTakeOverEmail reads this flag and resets it to false after
     * mailing.
     */
    protected void updateTakeOver(boolean isTakeOver){
        Properties fosConfProps = new Properties();
        fosConfProps.setProperty("fos.is.takeover", (isTakeOver ? "true": "false")); // No I18N
        saveItomFosConf(fosConfProps);
        fosLogger.log("ITOMFOSUtil.updateTakeOver() :: updated ["+isTakeOver+"] in itom_fos.conf", 3);// No I18N
    }

    /**
     * Merges the given keys onto the current file contents, not the cache, so keys the caller did
     * not pass keep their on-disk values. The finally block reloads the cache even when the write
     * fails or throws. For example, saving {fos.mode.standby=true} leaves publicIP.ipaddr in the
     * file unchanged.
     */
    protected boolean saveItomFosConf(Properties props){
        try {
            Set<Object> keySet = props.keySet();
            Properties itomFosConfProps = shUtil.loadProperties(FileConstants.ITOM_FOS_CONF);
            for(Object key: keySet){
                String paramName = String.valueOf(key);
                itomFosConfProps.setProperty(paramName, props.getProperty(paramName));
            }
            if(!shUtil.updateProperties(itomFosConfProps, FileConstants.ITOM_FOS_CONF)){
                return false;
            }
            fosLogger.log("ITOMFosUtil.saveItomFosConf() :: completed successfully.", 3);// No I18N
            return true;
        } finally {
            loadFosConfProps();
        }
    }


    /**
     * Reads the cached conf. A missing key or any text other than "true" (ignoring case) counts as
     * not in standby.
     */
    public boolean isInStandbyMode(){
        return Boolean.valueOf(getFosConfProps().getProperty("fos.mode.standby", "false"));// No I18N
    }


    /**
     * Stops Tomcat first if the startup checks started it, then deletes the FOS page. The virtual
     * IP is dropped only if setRemoveUpdatedVirtualIP(true) was called earlier. Finally the
     * standby flag is written back to false.
     */
    protected void fosStandbyPreShutdown(){
        boolean tomcatStarted = StartupCheckHandler.getInstance().isTomcatStarted();
        fosLogger.log("ITOMFosUtil.fosStandbyPreShutdown() :: was tomcat started ? "+tomcatStarted, 3);// No I18N
        if(tomcatStarted){
            //stop tomcat
            fosLogger.log("ITOMFosUtil.fosStandbyPreShutdown() :: Going to stop tomcat.", 3);// No I18N
            StartupCheckHandler.getInstance().stopTomcat();
        }

        removeFosHtmlFile();

        if(isRemoveUpdatedVirtualIP()) {
            removeVirtualIP();
        }

        // Reset standby state
        updateStandbyMode(false);
    }


    /**
     * Deletes the generated FOS HTML page if present. A missing file is not an error, and a delete
     * failure is only logged.
     */
    protected void removeFosHtmlFile(){
        try{
            File htmlFile = new File(StartupConstants.FOS_HTML_FILE);
            if(htmlFile.exists()){
                Files.delete(htmlFile.toPath());
            }
        } catch (Exception e){
            fosLogger.logException(e, 3);
        }
    }

    /**
     * Persists a new virtual IP through saveItomFosConf, whose reload also refreshes virtualIP
     * when the virtual IP is enabled.
     */
    public boolean updateVirtualIpInItomFosConf(String virtualIp){
        Properties virtualIpProps = new Properties();
        virtualIpProps.setProperty("publicIP.ipaddr", virtualIp);// No I18N
        return saveItomFosConf(virtualIpProps);
    }


    /**
     * Returns hasReadAccess set to whether the path is a directory. Only for directories, it also
     * returns hasWriteAccess, set to whether a probe folder named Test-<millis> could be created.
     * The probe folder is deleted again right away. For a missing path the result is
     * {hasReadAccess=false} with no write key.
     */
    public Properties checkFolderAccess(String folderPath) {
        Properties result = new Properties();
        boolean retVal = false;
        try {
            File sharePathLocation = new File(folderPath);
            boolean isDirectory = sharePathLocation.isDirectory();
            fosLogger.log("checkFolderAccess :  [" + folderPath + "]  isDirectory : " + isDirectory, // No I18N
                    3);
            result.put("hasReadAccess", isDirectory);// No I18N
            if (isDirectory) {
                String tempDirName = "Test-" + System.currentTimeMillis();// No I18N
                String targetDir = sharePathLocation.getAbsolutePath() + File.separator + tempDirName;
                File testDir = new File(targetDir);
                retVal = testDir.mkdir();
                result.put("hasWriteAccess", retVal);// No I18N
                fosLogger.log("checkFolderAccess :  [" + folderPath + "]  canWrite : " + retVal, 3); // No I18N
                if (retVal && testDir.isDirectory()) {
                    testDir.delete();
                }
            }
        } catch (Exception e) {
            fosLogger.logException(e, 3);
        }
        fosLogger.log("checkFolderAccess :  [" + folderPath + "]  result : " + result, 3); // No I18N
        return result;
    }


    /**
     * A false or missing read result returns first, so the write key, which is absent for
     * non-directories, is never read in that case.
     */
    public boolean checkFolderWriteAccess(String folderPath){
        Properties accessResult = checkFolderAccess(folderPath);
        if(! Boolean.valueOf((Boolean)accessResult.get("hasReadAccess"))) {// No I18N
            return false;
        }
        if(!Boolean.valueOf((Boolean)accessResult.get("hasWriteAccess"))) {// No I18N
            return false;
        }
        return true;
    }


    /**
     * Lazy cache. Null means undecided, and only "true" is ever stored, so a local database is
     * checked again on every call.
     */
    private String isRemoteDB = null;
    protected boolean hasRemoteDB(){
        if(isRemoteDB == null){
            try{
                String dbHostName = shUtil.getDbParamsParser().getDbHost();
                String localAddr = "127.0.0.1";
                if(dbHostName != null
                        && !dbHostName.equalsIgnoreCase("localhost") // No I18N
                        && !dbHostName.equalsIgnoreCase(localAddr)
                        && !dbHostName.equalsIgnoreCase(InetAddress.getLocalHost().getHostName())
                        && !dbHostName.equalsIgnoreCase(InetAddress.getLocalHost().getHostAddress())){
                    isRemoteDB = "true";// No I18N
                }
            }  catch (Exception e){
                fosLogger.logException(e, 3);
            }
        }
        return Boolean.valueOf(isRemoteDB);
    }

    public boolean isRemote(String path) {
        try {
            fosLogger.log("ITOMFosUtil.isRemote() : path : " + path, 4);// No I18N
            path = path.replace(SLASH, "/");
            // matches() needs the whole string to fit, which means one ASCII letter followed by a
            // colon and anything after it, as in C:/x.
            String regexFileExtensionPattern = "([a-zA-Z]:.*)";// No I18N
            Pattern pattern = Pattern.compile(regexFileExtensionPattern);
            Matcher m = pattern.matcher(path);
            if(path.startsWith("..") || (path.startsWith("//" + InetAddress.getLocalHost().getHostName())) || (isLocationLocalWithIP(path)) || m.matches()) { // No I18N
                fosLogger.log("ITOMFosUtil.isRemote() : false ", 3);// No I18N
                return false;
            }
        } catch (Exception ex) {
            fosLogger.log("ITOMFosUtil.isRemote() : Exception occured.", 3);// No I18N
            fosLogger.logException(ex, 3);
            return false;
        }
        fosLogger.log("ITOMFosUtil.isRemote() : true ", 3);// No I18N
        return true;
    }

    /**
     * Local when the path starts with "//" followed by any address from getHostAddresses. The
     * check is a plain prefix test on the string.
     */
    private boolean isLocationLocalWithIP(String path) {
        fosLogger.log("ITOMFosUtil.isLocationLocalWithIP() : path : " + path, 4);// No I18N
        ArrayList<String>  hostAddress = getHostAddresses();
        Iterator<String> addrIterator = hostAddress.iterator();
        while (addrIterator.hasNext()) {
            if (path.startsWith("//" + addrIterator.next())) { // No I18N
                fosLogger.log("ITOMFosUtil.isLocationLocalWithIP() : true  ", 3);// No I18N
                return true;
            }
        }
        fosLogger.log("ITOMFosUtil.isLocationLocalWithIP() : false", 3);// No I18N
        return false;
    }

    /**
     * Collects the textual form of every address on every interface, whether up or down, loopback
     * or not. If the interface list cannot be read, it returns an empty list after logging.
     */
    private ArrayList<String> getHostAddresses() {
        ArrayList<String> hostAddresses = new ArrayList<String>();
        Enumeration<NetworkInterface> adapters = null;

        try {
            adapters = NetworkInterface.getNetworkInterfaces();
        } catch (SocketException exp) {
            fosLogger.log("Cannot get Network Interface details:{0}", 3);// No I18N
            fosLogger.logException(exp, 3);
        }

        while (adapters != null && adapters.hasMoreElements()) {
            NetworkInterface adapter = adapters.nextElement();
            Enumeration<InetAddress> addrList = adapter.getInetAddresses();
            while (addrList.hasMoreElements()) {
                InetAddress inetAddress = addrList.nextElement();
                String ip = inetAddress.getHostAddress();
                hostAddresses.add(ip);
            }
        }
        return hostAddresses;
    }

    /*Getters and setters*/

    public boolean isMickeyFosEnabled() {
        return isMickeyFosEnabled;
    }

    /**
     * Loads the table on first use only. Later writes through this class reload it themselves.
     */
    public Properties getFosParams() {
        if(fosParams == null){
            loadFosParams();
        }
        return fosParams;
    }

    /**
     * Loaded once. Operations added to the table after the first audit entry are not picked up.
     */
    private Map<String, Long> getOperationMap() {
        if(operationMap == null){
            loadOperationIds();
        }
        return operationMap;
    }

    /**
     * Sets the shared folder only when SHARED_FOLDER_PATH is non-empty, so removing the param
     * leaves the previously cached path in place. A missing trailing separator is appended. For
     * example, \\nas\fos becomes \\nas\fos\.
     */
    private void loadSharedFolder() {
        Properties fosParamsTableProps = getFosParams();
        String sf = fosParamsTableProps.getProperty("SHARED_FOLDER_PATH", "");// No I18N
        if (( fosParamsTableProps != null) && !"".equals(sf)) {
            sf = sf.endsWith(File.separator) ? sf : sf.concat(File.separator);
            setSharedFolder(sf);
        }
    }

    /**
     * Prefers NOTIFICATION_EMAIL from FOSParams and falls back to MAIL_SERVER_TOID from the
     * startup properties. The fallback applies when the param is missing or empty, and an empty
     * string results if both are missing.
     */
    private void loadNotificationEmailIds() {
        Properties fosParamsTableProps = getFosParams();
        if (fosParamsTableProps != null) {
            setNotificationEmailIds(fosParamsTableProps.getProperty("NOTIFICATION_EMAIL", ""));// No I18N
        }
        if(notificationEmailIds == null || "".equals(notificationEmailIds)){//no i18n
            Properties startupProperties = shUtil.getStartupProperties();
            setNotificationEmailIds(startupProperties.getProperty("MAIL_SERVER_TOID", ""));//no i18n
        }
    }


    /**
     * Returns the install root unless FOS is enabled and a usable shared folder (non-null and
     * without "..") is set.
     */
    public String getSharedPathOrHomeDir(){
        String homeDir = PureUtils.rootDir;
        if(isMickeyFosEnabled() 
                && getSharedFolder() != null) {
            homeDir = getSharedFolder();
        }
        return homeDir;
    }

    /**
     * Appends state plus a trailing separator to getSharedFolder's value, which already ends with
     * a separator when it was set from FOSParams.
     */
    public String getFOSStateFolder() {
        return getSharedFolder() + File.separator + "state" + File.separator; // No I18N
    }

    /**
     * The canonical form resolves "." and ".." segments first, so a root of
     * D:\apps\OpManager\bin\.. yields OpManager. On failure the field stays null and the next call
     * tries again.
     */
    private String getInstallationDirName() {
        if(installationDirName == null) {
            try {
                installationDirName = new File(PureUtils.rootDir).getCanonicalFile().getName();
                fosLogger.log("ITOMFosUtil.setInstallationDirName() :: installationDirName :: "+installationDirName, 3);// No I18N
            } catch(Exception e) {
                fosLogger.log("ITOMFosUtil.setInstallationDirName() :: Error occured ",3);// No I18N
                fosLogger.logException(e, 3);
            }
        }
        return installationDirName;
    }

    /**
     * A path containing ".." is reported as null on every read, while the field itself is kept as
     * it is.
     */
    public String getSharedFolder() {
        if(sharedFolder != null && sharedFolder.contains("..")){
            fosLogger.log("ITOMFosUtil.getSharedFolder() :: Shared folder path contains vulnerable content.",3);// No I18N
            return null;
        }
        return sharedFolder;
    }

    private void setSharedFolder(String sharedFolder) {
        this.sharedFolder = sharedFolder;
    }

    /**
     * Sends a POST to the chosen node's host. Both detail sets carry this server's own protocol
     * and web port, so the peer is addressed on the same port and scheme. The first HTTPS request
     * also imports the peer's certificate. The caller owns the returned stream and must close it.
     */
    public InputStream sendRequest(boolean reqToPrimary, String[] params) throws Exception {
        Properties props = reqToPrimary ? getPrimaryFosDetails() : getSecondaryFosDetails();
        fosLogger.log("ITOMFosUtil.sendRequest() :: reqToPrimary :: "+reqToPrimary, 4);// No I18N
        fosLogger.log("ITOMFosUtil.sendRequest() :: props :: "+props, 4);// No I18N
        
        boolean isHttps = "https".equalsIgnoreCase(props.getProperty("protocol", "http"));// No I18N
        // The trusted flag becomes true only after a successful import, so a failed import is
        // tried again on the next HTTPS request.
        if(isHttps && !isHttpsPeerTrusted) {
        	checkAndTrustPeerCertificate(props.getProperty("hostName"), props.getProperty("port")); //No I18N
        }
        return BEFailOverManager.getInstance().sendRequestToRemoteWebServer(
                props.getProperty("hostName"), props.getProperty("port"), 
                params, "POST", isHttps);// No I18N
    }
    
    private boolean isHttpsPeerTrusted = false; //No I18N
    /**
     * Checks and automatically trusts the peer server's certificate when HTTPS is enabled for request operations.
     * This method ensures that HTTPS requests to peer servers in a failover setup automatically trust the peer's certificate.
     * 
     * @param host The hostname or IP address of the peer server
     * @param webServerPort The web server port of the peer server
     */
    private void checkAndTrustPeerCertificate(String host, String webServerPort) {
        String peerUrl = "https" + "://" + host + ":" + webServerPort;//No I18N
        try {
            OPMCertificateManager.getInstance().trustCertificateFromURL(peerUrl, true);
            isHttpsPeerTrusted = true;
            fosLogger.log("ITOMFosUtil.checkAndTrustPeerCertificate() : Trusted certificate from https enabled peer url", 3); //No I18N
            // The trust manager is reset only after the certificate import succeeds. An exception
            // from either call is logged and leaves the flag false.
            new OpmPreprocessor().setOPMTrustManager();
        } catch (Exception e) {
            fosLogger.log("ITOMFosUtil.checkAndTrustPeerCertificate() :: Error occured.", 3);// No I18N
            fosLogger.logException(e, 3);
        }
    }

    private void loadPeerOpmFolderPath() {
        String peerOpMFolderPath = "";
        String peerIP = getPeerIP();
        fosLogger.log("ITOMFosUtil.loadPeerOpmFolderPath() :: peerIP :: " +peerIP, 4);// No I18N
        if(peerIP != null) {
            peerOpMFolderPath = DOUBLE_SLASH + peerIP + SLASH + getPeerFolderShareName();
            setPeerOpmFolderPath(peerOpMFolderPath);
        }
        fosLogger.log("ITOMFosUtil.loadPeerOpmFolderPath() :: " +peerOpMFolderPath, 4);// No I18N
    }

    /**
     * Read once from repl.remoteinstallationDir, defaulting to OpManager, and never refreshed, so
     * later conf reloads do not change it.
     */
    private String peerFolderShareName = null;
    private String getPeerFolderShareName(){
        if(peerFolderShareName == null){
            peerFolderShareName = getFosConfProps().getProperty("repl.remoteinstallationDir", "OpManager");// No I18N
        }
        return peerFolderShareName;
    }

    /**
     * The new ID comes from a MAX(ID)+1 subquery when the cache holds at least one param, and is
     * the literal 1 when the cache is empty. This relies on the cache matching the table. For
     * example, with rows up to ID 7 the insert uses 8. The finally block reloads the cache whether
     * or not the insert worked.
     */
    private boolean addToFosParams(String paramName, String paramValue) {
        String idStr = (getFosParams()!=null && getFosParams().size()>=1) ? "(SELECT MAX(ID)+1 from FOSParams)" : "1";// No I18N
        String insertQuery = "INSERT INTO FOSParams VALUES ("+idStr+", ?,?)";//No I18N
        try (Connection con = relApi.getConnection(); PreparedStatement insertPS = con.prepareStatement(insertQuery);) {
            insertPS.setString(1, paramName);
            insertPS.setString(2, paramValue);
            insertPS.execute();
            fosLogger.log("ITOMFosUtil.addToFosParams() :: ParamName : ["+paramName+"] , ParamValue : ["+paramValue+"] added successfully. ", 4);// No I18N
            return true;
        } catch (Exception e) {
            fosLogger.log("ITOMFosUtil.addToFosParams() :: Error occured ", 3);// No I18N
            fosLogger.logException(e, 3);
            return false;
        } finally {
            loadFosParams();
        }
    }

    /**
     * Stops at the first key whose write returns false. Keys written before that point stay
     * written. An empty Properties returns true without touching the database.
     */
    public boolean updateOrAddFosParams(Properties fosParamProps) {
        for(Object paramKey : fosParamProps.keySet()){
            String paramName = String.valueOf(paramKey);
            if(!updateOrAddFosParams(paramName, fosParamProps.getProperty(paramName))){
                return false;
            }
        }
        return true;
    }

    /**
     * Tries an UPDATE first and inserts only when no row matched. A SQLException from the update
     * path is logged and the method still returns true, so only a failed insert yields false. The
     * cache is reloaded in the finally block, after any reload the insert already did.
     */
    public boolean updateOrAddFosParams(String paramName, String paramValue) {
        String updateSql = "UPDATE FosParams SET PARAM_VALUE=? WHERE PARAM_NAME=?";//No I18N 
        try (Connection con = relApi.getConnection(); PreparedStatement updatePS = con.prepareStatement(updateSql);){
           updatePS.setString(1, paramValue);
           updatePS.setString(2, paramName);
           int rowsUpdated = updatePS.executeUpdate();
           if(rowsUpdated == 0) {
               return addToFosParams(paramName, paramValue);
           }
            return true;
        } catch(SQLException e){
            fosLogger.log("ITOMFosUtil.updateFosParam() :: Error occured ", 3);// No I18N
            fosLogger.logException(e, 3);
        } finally {
            loadFosParams();
        }
        return true;
     }
    
    /**
     * Returns true when the statement ran, even if no row had that name. The cache is reloaded
     * afterwards either way.
     */
    public boolean deleteFromFosParam(String paramName) {
        String deleteSql = "DELETE FROM FosParams WHERE PARAM_NAME = ?";// No I18N
        try(Connection con = relApi.getConnection(); PreparedStatement deletePs = con.prepareStatement(deleteSql);) {
           deletePs.setString(1, paramName);
           deletePs.executeUpdate();
           fosLogger.log("ITOMFosUtil.deleteFromFosParam() :: ParamName : ["+paramName+"] , ParamValue : deleted successfully. ", 3);// No I18N
           return true;
        } catch (Exception ex) {
            fosLogger.log("ITOMFosUtil.deleteFromFosParam() :: Error occured ", 3);// No I18N
            fosLogger.logException(ex, 3);
        } finally {
            loadFosParams();
        }
        return false;
    }

    /**
     * Severity 1 maps to the critical label, severities 2 and 3 to the warning label, and anything
     * else to the information label. The text shown is label | message. The alert is marked for
     * all users and for one-time display, and any failure is only logged.
     */
    public void pushInstantNotification(String monitorName, int severity, String message) {
        try{
            String level = (severity == 1) ? NmsUtil.GetString("webclient.alarm.critical") :
                (severity==2 || severity==3) ? NmsUtil.GetString("webclient.alarm.warning") :
                    NmsUtil.GetString("webclient.admin.syslogrules.information");
                    Properties dataProps = new Properties();
                    dataProps.put("showInstantNotification", level +" | "+ message);// No I18N
                    JSONObject jsonObj = APIUtil.getInstance().propertiesToJSONObject(dataProps);

                    Map notifProps = new Properties();
                    notifProps.put("data", jsonObj.toString());// No I18N
                    notifProps.put("showAdminOnly", Boolean.FALSE);// No I18N
                    notifProps.put("oneTimeNotification", true);// No I18N
                    OpManagerInfoFetcher.getInstance().addInstantAlert(monitorName, notifProps);
        } catch(Exception ex){
            fosLogger.logException(ex, 3);
        }
    }

    /**
     * Fills the alert text for SharedFolderAccess* monitors with the shared folder, and for
     * PeerStatus with the product name and peer IP. For any other monitor the key passed in is
     * returned unchanged. A null monitorName fails at startsWith.
     */
    public String getFOSSMAlertMessage(String monitorName, String alertMsg){
        if(monitorName.startsWith("SharedFolderAccess")) { // No I18N
            alertMsg = MessageFormat.format(NmsUtil.GetString(alertMsg), getSharedFolder());
        } else if("PeerStatus".equals(monitorName)) { // No I18N
            alertMsg = MessageFormat.format(NmsUtil.GetString(alertMsg), getProductDisplayName(), getPeerIP());
        }
        return alertMsg;
    }

    /**
     * Same formatting as getFOSSMAlertMessage, except that unknown monitors get an empty string
     * instead of the key.
     */
    public String getFOSSMClearMessage(String monitorName, String alertMsg){
        String clrMsg = "";
        if(monitorName.startsWith("SharedFolderAccess")) { // No I18N
            clrMsg = MessageFormat.format(NmsUtil.GetString(alertMsg), getSharedFolder());
        } else if("PeerStatus".equals(monitorName)) { // No I18N
            clrMsg = MessageFormat.format(NmsUtil.GetString(alertMsg), getProductDisplayName(), getPeerIP());
        }
        return clrMsg;
    }

    /**
     * Reads the cache. An empty or null cache yields null, the same as a missing name.
     */
    protected String getFosParamsValue(String paramName){
        Properties fosParams = getFosParams();
        if(fosParams != null && !fosParams.isEmpty()){
            return fosParams.getProperty(paramName);
        }
        return null;
    }

    /**
     * Reads the table directly, bypassing the cache, so it sees rows written by the peer. It
     * returns the first matching value, or null when no row matches or the query fails.
     */
    public String getFosParamsValueFromDB(String paramName) {
        ResultSet rs = null;
        String query = "SELECT PARAM_VALUE FROM FOSParams WHERE PARAM_NAME=?";// No I18N
        try {
            try (Connection con = relApi.getConnection();
                    PreparedStatement ps = con.prepareStatement(query);) {
                ps.setString(1, paramName);
                rs = ps.executeQuery();

                if(rs.next()) {
                    return rs.getString(1);
                }
            } 
        } catch(Exception e) {
            fosLogger.logException(e, 3);
        } finally {
            if(rs != null) {
                try {
                    rs.close();
                } catch (SQLException e) {
                    fosLogger.logException(e, 3);
                }
            }
        }
        return null;
    }
    

    /**
     * Builds one placeholder per name and returns only the names that exist in the table. Missing
     * names are simply absent from the map, and errors yield whatever was read before the failure.
     */
    protected Map<String,String> getFosParamsValueFromDB(String[] paramNames) {
        Map<String,String> resultMap = new HashMap();
        StringBuilder sb = new StringBuilder();
        for(String paramName : paramNames) {
            sb.append("?,"); // No I18N
        }
        // For two names this leaves "?,?". An empty array throws here, before the try, so callers
        // must pass at least one name.
        String quesMarks = sb.deleteCharAt(sb.length() - 1).toString();
        String query = "SELECT PARAM_NAME, PARAM_VALUE FROM FOSParams WHERE PARAM_NAME IN  ("+quesMarks+")";// No I18N
        fosLogger.log("ITOMFosUtil.getFosParamsValueFromDB() :: query : "+query, 3);// No I18N
        ResultSet rs = null;
        try {
            try (Connection con = relApi.getConnection(); 
                    PreparedStatement ps = con.prepareStatement(query);) {
                int index = 1;
                for(String paramName : paramNames) {
                    ps.setString(index++, paramName);
                }
                rs = ps.executeQuery();
                while(rs.next()) {
                    resultMap.put(rs.getString(1), rs.getString(2));
                }
            }
        } catch(Exception e) {
            fosLogger.logException(e, 3);
        } finally {
            if(rs != null) {
                try {
                    rs.close();
                } catch (SQLException e) {
                    fosLogger.logException(e, 3);
                }
            }
        }
        return resultMap;
    }


    /**
     * The message is filled with the role label, the product display name and the host of the node
     * whose role is passed in.
     */
    public void auditFosStarted(boolean isPrimary) {
        String fosMode = isPrimary ? NmsUtil.GetString("webclient.audit.mickey.fos.primary") : NmsUtil.GetString("webclient.audit.mickey.fos.secondary");// No I18N
        String auditMsg = MessageFormat.format(NmsUtil.GetString("webclient.audit.mickey.fos.msg.start"), fosMode, getProductDisplayName(), getFosHostName(isPrimary));

        addAuditEntry(AUDIT_OPERATION_START, auditMsg);
    }


    public void auditFosDown(boolean isPrimary) {
        String fosMode = isPrimary ? NmsUtil.GetString("webclient.audit.mickey.fos.primary") : NmsUtil.GetString("webclient.audit.mickey.fos.secondary");// No I18N
        String auditMsg = MessageFormat.format(NmsUtil.GetString("webclient.audit.mickey.fos.msg.stop"), fosMode, getProductDisplayName(), getFosHostName(isPrimary));
        addAuditEntry(AUDIT_OPERATION_STOP, auditMsg);
    }

    public void auditFosMonitorMode(boolean isPrimary) {
        String auditMsg = MessageFormat.format(NmsUtil.GetString("webclient.audit.mickey.fos.msg.monitor"), getProductDisplayName(), getFosHostName(isPrimary));// No I18N
        addAuditEntry(AUDIT_OPERATION_MONITOR, auditMsg);
    }

    public void auditFosSharedFolderWriteOperation(String auditMsg) {
        addAuditEntry(AUDIT_SHARED_FOLDER_WRITE_OPERATION, auditMsg);
    }

    /**
     * Audits as user System from this host with MOID -1 and LEVEL 3. LEVEL is stored as an Integer
     * while the other values are strings. An operation missing from the map is recorded with the
     * id text "null".
     */
    private void addAuditEntry(String operation, String auditMsg) {
        Properties auditProps = new Properties();
        auditProps.put("OPERATIONID", getOperationMap().get(operation)+"");// No I18N
        auditProps.put("TIME", System.currentTimeMillis()+"");// No I18N
        auditProps.put("USERNAME", "System");// No I18N
        auditProps.put("CLIENTADDRESS", FailOverUtil.getLocalHostName());// No I18N
        auditProps.put("MOID", "-1");// No I18N
        auditProps.put("DESCRIPTION", auditMsg);// No I18N
        auditProps.put("LEVEL", 3);// No I18N
        AuditUtil.getInstance().auditEntry(auditProps);
    }

    /**
     * Runs only when the DB reports another live node. It asks the peer for its mail settings,
     * expecting one flat JSON object, and saves every key locally as a string. An empty object
     * changes nothing, and any failure is logged.
     */
    public void syncMailServerSettings(){
        InputStream stream = null;
        try{
            String alivePeer = ITOMFosDbUtil.getOtherNodeIP(true);
            fosLogger.log("ITOMFosUtil.updateMailServerSettings() :: alivePeer :: "+alivePeer, 4);// No I18N
            if(alivePeer!=null){
                String[] params = {"operation=fetchMailServerSettings"};// No I18N
                // The request goes to the node with the opposite role, which is the other server
                // in the pair.
                stream = sendRequest(!isPrimary(), params);
                String mailSettings = readResponse(stream);
                fosLogger.log("ITOMFosUtil.updateMailServerSettings() :: mailSettings :: "+mailSettings, 4);// No I18N
                JSONObject mailJson = new JSONObject(mailSettings);
                fosLogger.log("ITOMFosUtil.updateMailServerSettings() :: mailJson.length :: "+mailJson.length(), 4);// No I18N
                if(mailJson.length() > 0){
                    Properties mailProps = new Properties();
                    Iterator keys = mailJson.keys();
                    while (keys.hasNext()) {
                        String mailKey = (String) keys.next();
                        mailProps.setProperty(mailKey, mailJson.getString(mailKey));
                    }
                    shUtil.saveMailSettingsInStartupProperties(mailProps, false);
                }
            }
            fosLogger.log("ITOMFosUtil.updateMailServerSettings() :: completed :: ", 4);// No I18N
        }catch(Exception e){
            fosLogger.log("ITOMFosUtil.updateMailServerSettings() :: Error occured ", 3);// No I18N
            fosLogger.logException(e, 3);
        } finally{
            try{
                if(stream != null){
                    stream.close();
                }
            }catch(Exception e){
                fosLogger.logException(e, 3);
            }
        }
    }


    /**
     * Sends only when mail settings exist, addressed to the cached notification ids. The shared
     * settings object gets its to field overwritten.
     */
    protected void sendFOSNotificationEmail(String subject, String mailContent) {
        Properties mailProperties = shUtil.getMailProperties();
        if (mailProperties != null) {
            mailProperties.setProperty("to", getNotificationEmailIds());// No I18N
            shUtil.sendEmail(mailProperties, subject, mailContent);
        }
    }


    /**
     * Joins the response lines without separators, using the platform default charset, and closes
     * the stream whether reading succeeds or fails. For example, the lines {"a": and "b"} become
     * {"a":"b"}.
     */
    public String readResponse(InputStream stream) throws IOException {
        StringBuilder mailSettings = new StringBuilder("");
    try(BufferedReader br = new BufferedReader(new InputStreamReader(stream));){
            String line;
            while ((line = br.readLine()) != null) {
                mailSettings.append(line);
            }
            return mailSettings.toString();
        } finally{
            if(stream != null){
                stream.close();
            }
        }
    }

    /**
     * Fills this node's view of the pair, asks the peer for its own view when it is alive, and
     * merges the peer's keys over same-named local ones. An exception partway through is logged
     * and the partly filled object is still returned.
     */
    public JSONObject getFosDetailsJson(){
        JSONObject fosObj = new JSONObject();
        try{
            fosObj.put("secondaryActivated", isMickeyFosEnabled() ? isSecondaryActivated(): false);// No I18N
            fosObj.put("fosLicense", LicenseUtil.getInstance().isAddonEnabled("FailOver"));// No I18N
            fosObj.put("primaryServer", getPrimaryHostName());// No I18N
            fosObj.put("secondaryServer", getSecondaryHostName());// No I18N
            fosObj.put("virtualIP", getVirtualIP() != null ? getVirtualIP() : "");// No I18N
            fosObj.put("sharedFolder", getSharedFolder() != null ? getSharedFolder() : "");// No I18N
            fosObj.put("notificationEmailIds", getFosParamsValue("NOTIFICATION_EMAIL"));// No I18N
            fosObj.put("activeServer", getFosConfProps().getProperty("ipaddr"));// No I18N
            fosObj.put("activeServer_peerOpmFolderPath", getPeerOpmFolderPath());// No I18N
            // Checks whether the peer's install share is currently a writable directory from this
            // node.
            fosObj.put("activeServer_peerOpmFolderStatus", checkFolderWriteAccess(getPeerOpmFolderPath()));// No I18N
            fosObj.put("activeServer_sharedFolderStatus", getSharedFolder() != null ? checkFolderWriteAccess(getSharedFolder()) : false);// No I18N
            
            String otherAliveNode = ITOMFosDbUtil.getOtherNodeIP(true);
            fosLogger.log("ITOMFosUtil.getFosDetailsJson() :: otherAliveNode :: "+otherAliveNode, 4);// No I18N
            fosObj.put("standbyServer", getFosHostName(!isPrimary()));// No I18N
            fosObj.put("standbyServer_status", otherAliveNode != null);// No I18N
            fosObj.put("standbyServer_dbStatus", otherAliveNode != null);// No I18N
            fosObj.put("standbyServer_peerOpmFolderPath", DOUBLE_SLASH + getFosConfProps().getProperty("ipaddr") + SLASH + getPeerFolderShareName());// No I18N
            if(otherAliveNode != null){
                InputStream stream = null;
                try{
                    // Peer failures fall back to false folder statuses, and keys already merged
                    // stay in place.
                    stream = sendRequest(!isPrimary(), new String[]{"operation=getFosDetails"});// No I18N
                    JSONObject responseJson = new JSONObject(readResponse(stream));
                    fosLogger.log("ITOMFosUtil.getFosDetailsJson() :: responseJson:: "+responseJson, 4);// No I18N
                    
                    fosObj = mergeJson(fosObj, responseJson);
                }catch(Exception e){
                    fosLogger.logException(e, 3);
                    fosObj.put("standbyServer_peerOpmFolderStatus", false);// No I18N
                    fosObj.put("standbyServer_sharedFolderStatus", false);// No I18N
                }finally{
                    try{
                        if(stream != null){
                            stream.close();
                        }
                    }catch(Exception e){
                        fosLogger.logException(e, 3);
                    }
                }
            } else {
                fosObj.put("standbyServer_peerOpmFolderStatus", false);// No I18N
                fosObj.put("standbyServer_sharedFolderStatus", false);// No I18N
            }
            // Both values come straight from the table. A missing value is shown as "-", and a
            // present result is treated as a resource key and translated.
            Map<String,String> replicationStatus = getFosParamsValueFromDB(new String[]{"REPL_LAST_EXECUTION_TIME","REPL_LAST_EXECUTION_RESULT"});
            String replLastExecutionTime = replicationStatus.get("REPL_LAST_EXECUTION_TIME");
            String replLastExecutionResult =  replicationStatus.get("REPL_LAST_EXECUTION_RESULT");
            // Falls back to 2 followed by the localized minutes label when repl.scheduledelay is
            // unset.
            fosObj.put("repl_period", getFosConfProps().getProperty("repl.scheduledelay", "2 "+NmsUtil.GetString("webclient.admin.schedulereports.mins")));// No I18N
            fosObj.put("repl_lastExecutedTime", replLastExecutionTime != null ? replLastExecutionTime : "-" );// No I18N
            fosObj.put("repl_lastExecutionResult", replLastExecutionResult != null ? NmsUtil.GetString(replLastExecutionResult) : "-" );// No I18N
            
        } catch(Exception e){
            fosLogger.log("ITOMFosUtil.getFosDetailsJson() :: Error occurred", 3);// No I18N
            fosLogger.logException(e, 3);
        }
        return fosObj;
    }


    /**
     * Uses the interface name and netmask from the cached conf and returns FOSUtil's result code
     * unchanged. getIPAddResponseMsg turns codes into user messages.
     */
    public int addIP(String ipAddr) {
        int addIP = FOSUtil.getInst().addIP(ipAddr, fosConfProps.getProperty("publicIP.Ifname"), fosConfProps.getProperty("publicIP.netmask"));// No I18N
        fosLogger.log("ITOMFosUtil.addIP() result : "+addIP, 3);// No I18N
        return addIP;
    }

    public int addIP(String ipAddr, String ifName, String netMask) {
        int addIP = FOSUtil.getInst().addIP(ipAddr, ifName, netMask);
        fosLogger.log("ITOMFosUtil.addIP() :: ipadd result is : " + addIP, 3);// No I18N
        return addIP;
    }

    public boolean removeVirtualIP(){
        return removeIP(getVirtualIP());
    }

    /**
     * Only result code 0 counts as success.
     */
    public boolean removeIP(String ipAddr) {
        int deleteIP = FOSUtil.getInst().deleteIP(ipAddr);
        fosLogger.log("ITOMFosUtil.removeIP() result : "+deleteIP, 3);// No I18N
        return deleteIP == 0;
    }

    /**
     * Returns at once. A separate thread sleeps for delay milliseconds and then removes the
     * address, logging any interruption or failure.
     */
    public void removeIpAfterDelay(String vip,long delay) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    Thread.sleep(delay);
                    removeIP(vip);
                } catch(Exception e){
                    fosLogger.logException(e, 3);
                }
            }
        }).start();

    }

    protected boolean isVirtualIpUpdateHandled() {
        String vipInDB = getFosParamsValueFromDB("VIRTUAL_IP");// No I18N
        String vipInFile = getFosConfProps().getProperty("publicIP.ipaddr");
        if(vipInDB != null && !vipInFile.equals(vipInDB)) {
            fosLogger.log("Virtual IP has been updated.", 3);// No I18N
            return updateVirtualIpInItomFosConf(vipInDB);
        }
        return false;
    }

    /**
     * Compares the DB copies of web port, protocol and NetFlow port with the local files and
     * applies any differences. The result becomes true as soon as the NetFlow port changes, but if
     * any conf key needed saving, the save result replaces it.
     */
    protected boolean isPortProtocolUpdateHandled() {
        boolean updated = false;
        Map<String,String> fosParamsMap = getFosParamsValueFromDB(new String[]{"WEBSERVER_PORT", "HTTP_POLL_PROTOCOL", "NETFLOW_PORT"});// No I18N
        String webserverPortInDB = fosParamsMap.get("WEBSERVER_PORT");// No I18N
        String webserverPortFile = getFosConfProps().getProperty("http.poll.connectorport");// No I18N
        String protocolInDB = fosParamsMap.get("HTTP_POLL_PROTOCOL");// No I18N
        Properties updatedProps = new Properties();
        fosLogger.log("isPortProtocolUpdateHandled() : webserverPortInDB : " + webserverPortInDB + " , webserverPortFile : " + webserverPortFile, 3);// No I18N

        // A web port change rewrites the server XML under the HTTPS_PORT key when the DB protocol
        // is https, and under HTTP_PORT otherwise, including when the protocol is missing. The new
        // port is also queued for the conf file.
        if( webserverPortInDB != null && !webserverPortFile.equals(webserverPortInDB)){
            updatedProps.setProperty("http.poll.connectorport", webserverPortInDB);// No I18N
            fosLogger.log("Webserver port has been updated. Old port : "+webserverPortFile+" , new port : "+webserverPortInDB, 3);// No I18N
            Properties props = new Properties();
            props.setProperty("https".equalsIgnoreCase(protocolInDB) ? "HTTPS_PORT" : "HTTP_PORT", webserverPortInDB);// No I18N
            NetFlowParamsHandler.getInstance().updateSeverXML(props);
        }

        String netflowPortInDB = fosParamsMap.get("NETFLOW_PORT");// No I18N
        String netflowPortInFile = NetFlowParamsHandler.getInstance().getPort("NETFLOW_LISTENER_PORT"); //no i18n
        fosLogger.log("isPortProtocolUpdateHandled() : netflowPortInDB : " + netflowPortInDB + " , netflowPortInFile : " + netflowPortInFile, 3);// No I18N
        // The NetFlow port is written to its XML immediately and is not part of the conf save
        // below.
        if( netflowPortInDB != null && !netflowPortInFile.equals(netflowPortInDB)){
            fosLogger.log("Netflow listener port has been updated. Old port : "+netflowPortInFile+" , new port : "+netflowPortInDB, 3);// No I18N
            Properties props = new Properties();
            props.setProperty("NETFLOW_LISTENER_PORT", netflowPortInDB); //No I18N
            NetFlowParamsHandler.getInstance().updatePortXml(props);
            updated = true;
        }

        String protocolInFile = getFosConfProps().getProperty("http.poll.protocol");// No I18N
        fosLogger.log("isPortProtocolUpdateHandled() : Old protocol : "+protocolInFile + " , new protocol : "+protocolInDB, 3);// No I18N
        // A protocol change first pulls server.xml and both key stores from the peer's conf
        // folder. The pull result is not checked before the new protocol is queued.
        if(protocolInDB != null && !protocolInFile.equals(protocolInDB)) {
            fosLogger.log("Protocol has been updated.", 3);// No I18N
            pullSslFromPeer();
            updatedProps.setProperty("http.poll.protocol", protocolInDB);// No I18N
        }

        // With nothing queued, the NetFlow result stands. Otherwise the save result decides the
        // return value.
        if(updatedProps.size() > 0) {
            updated = saveItomFosConf(updatedProps);
        }
        fosLogger.log("isPortProtocolUpdateHandled() : "+updated, 3);// No I18N
        return updated;
    }

    /**
     * Returns the first IPv4 address on the first interface that is up and not loopback, in the
     * order the OS lists them. It returns null when there is none or when listing fails.
     */
    private String getLocalIPV4Address() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface iface = interfaces.nextElement();
                if (iface.isLoopback() || !iface.isUp()) continue;

                Enumeration<InetAddress> addresses = iface.getInetAddresses();
                while(addresses.hasMoreElements()) {
                    InetAddress addr = addresses.nextElement();
                    if (addr instanceof Inet4Address) {
                        return addr.getHostAddress();
                    }
                }
            }
        }catch(SocketException e) {
            fosLogger.logException(e, 3);
        }
        return null;
    }

    /**
     * Copies every top-level key of the child into the parent, overwriting duplicates, and returns
     * the parent. The length check avoids getNames, which returns null for an empty object.
     */
    private JSONObject mergeJson(JSONObject parentJsonObj, JSONObject childJsonObj ) throws JSONException {
        if (childJsonObj.length() > 0){
            for( String key : JSONObject.getNames( childJsonObj ) ){
                parentJsonObj.put( key, childJsonObj.get( key) );
            }
        }
        return parentJsonObj;
    }

    /*Getters and setters*/
    public boolean isPrimary() {
        return isPrimary;
    }

    private void setPrimary(boolean isPrimary) {
        this.isPrimary = isPrimary;
    }

    /**
     * Tries to build the path on each call until a peer IP is known.
     */
    public String getPeerOpmFolderPath() {
        if(peerOpmFolderPath == null) {
            loadPeerOpmFolderPath();
        }
        return peerOpmFolderPath;
    }

    private void setPeerOpmFolderPath(String peerOpmFolderPath) {
        this.peerOpmFolderPath = peerOpmFolderPath;
    }

    public String getVirtualIP() {
        return virtualIP;
    }

    /**
     * Ignores the value unless the virtual IP is enabled, so the enabled flag must be set first.
     */
    private void setVirtualIP(String virtualIP) {
        if(virtualIpEnabled) {
            this.virtualIP = virtualIP;
        }
    }


    public boolean isVirtualIpEnabled() {
        return virtualIpEnabled;
    }

    private void setVirtualIpEnabled(boolean vitualIpEnabled) {
        this.virtualIpEnabled = vitualIpEnabled;
    }

    private String peerIP = null;
    /**
     * Asks the DB for the other node first, then falls back to the conf entry for the opposite
     * role. Once non-null, the value is cached for the life of the instance.
     */
    public String getPeerIP() {
        if(peerIP == null) {
            try{
                peerIP = ITOMFosDbUtil.getOtherNodeIP(false);
            }  catch (Exception e){
                fosLogger.logException(e, 3);
            }
            fosLogger.log("ITOMFOSUtil.getPeerIP() :: peerIP from DB - "+peerIP, 3);// No I18N
            if(peerIP == null){
                fosLogger.log("ITOMFOSUtil.getPeerIP() :: peerIP is null from DB, hence fetching from conf file, since fos module is not initialized yet.", 3);// No I18N
                peerIP = getFosConfProps().getProperty(isPrimary() ? "fos.secondary.server" : "fos.primary.server");// No I18N
                fosLogger.log("ITOMFOSUtil.getPeerIP() :: peerIP from conf file - "+peerIP, 3);// No I18N
            }
        }
        return peerIP;
    }

    /**
     * These host names and detail sets are built on first use and are not cleared when the conf
     * reloads.
     */
    private String primaryHostName = null;
    private String secondaryHostName = null;
    private Properties primaryFosDetails = null;
    private Properties secondaryFosDetails = null;
    private boolean inMaintenanceMode = false;
    private String urlWithVIP = null;
    private String hostNameOrVip = null;
    private String product = null;
    private String productDisplayName = null;
    private String notificationEmailIds;
    /**
     * Set by setRemoveUpdatedVirtualIP and read only by fosStandbyPreShutdown.
     */
    private boolean removeUpdatedVirtualIP = false;
    private int copyReplFailureCount = 0;

    /**
     * Picks the primary or secondary host name from the conf, according to the flag passed rather
     * than this node's role.
     */
    public String getFosHostName(boolean isPrimary){
        return isPrimary ? getPrimaryHostName() : getSecondaryHostName();
    }

    public String getPrimaryHostName() {
        if(primaryHostName == null){
            primaryHostName = getPrimaryFosDetails().getProperty("hostName");
        }
        return primaryHostName;
    }

    public String getSecondaryHostName() {
        if(secondaryHostName == null){
            secondaryHostName = getSecondaryFosDetails().getProperty("hostName");
        }
        return secondaryHostName;
    }

    /**
     * Built once from fos.primary.server. The protocol and port are this server's own, on the
     * assumption that both nodes use the same ones.
     */
    protected Properties getPrimaryFosDetails() {
        if(fosConfProps == null){
            loadFosConfProps();
        }
        if(primaryFosDetails == null){
            primaryFosDetails = new Properties();
            primaryFosDetails.setProperty("hostName", fosConfProps.getProperty("fos.primary.server"));// No I18N
            primaryFosDetails.setProperty("protocol", NmsUtil.getProtocolName());// No I18N
            primaryFosDetails.setProperty("port", NmsUtil.getWebServerPort());// No I18N
            fosLogger.log("ITOMFosUtil.getPrimaryFosDetails() :: getPrimaryFosDetails :: "+primaryFosDetails, 4);// No I18N
        }
        return primaryFosDetails;
    }


    /**
     * Same as the primary details, but for fos.secondary.server.
     */
    protected Properties getSecondaryFosDetails() {
        if(fosConfProps == null){
            loadFosConfProps();
        }
        if(secondaryFosDetails == null){
            secondaryFosDetails = new Properties();
            secondaryFosDetails.setProperty("hostName", fosConfProps.getProperty("fos.secondary.server"));// No I18N
            secondaryFosDetails.setProperty("protocol", NmsUtil.getProtocolName());// No I18N
            secondaryFosDetails.setProperty("port", NmsUtil.getWebServerPort());// No I18N
            fosLogger.log("ITOMFosUtil.getSecondaryFosDetails() :: secondaryFosDetails :: "+secondaryFosDetails, 4);// No I18N
        }
        return secondaryFosDetails;
    }



    public boolean isInMaintenanceMode() {
        return inMaintenanceMode;
    }

    /**
     * Maintenance mode can only be turned on while FOS is enabled. Otherwise it is stored as
     * false.
     */
    public void setInMaintenanceMode(boolean inMaintenanceMode) {
        this.inMaintenanceMode = isMickeyFosEnabled ? inMaintenanceMode : false;
    }

    protected String getProduct() {
        if(product == null){
            loadProductInfo();
        }
        return product;
    }

    public String getProductDisplayName() {
        if(productDisplayName == null){
            loadProductInfo();
        }
        return productDisplayName;
    }

    public String getUrlWithVIP(){
        if(urlWithVIP == null){
            setUrlWithVIP();
        }
        return urlWithVIP;
    }

    private void setUrlWithVIP() {
        Properties fosDetails = isPrimary() ? getPrimaryFosDetails() : getSecondaryFosDetails();
        String hostNameOrVip = isMickeyFosEnabled() && getVirtualIP() != null ? getVirtualIP() : fosDetails.getProperty("hostName");// No I18N
        this.urlWithVIP = fosDetails.getProperty("protocol") + "://" + hostNameOrVip + ":" + fosDetails.getProperty("port"); // No I18N
    }

    /**
     * Same choice as the URL, cached on its own, so the two can diverge if only one was built
     * before a change.
     */
    public String getHostNameOrVip() {
        if(hostNameOrVip == null){
            if(isMickeyFosEnabled() && getVirtualIP() != null) {
                hostNameOrVip = getVirtualIP();
            } else {
                Properties fosDetails = isPrimary() ? getPrimaryFosDetails() : getSecondaryFosDetails();
                hostNameOrVip = fosDetails.getProperty("hostName");// No I18N
            }
        }
        return hostNameOrVip;
    }


    public String getNotificationEmailIds() {
        return notificationEmailIds;
    }


    private void setNotificationEmailIds(String notificationEmailIds) {
        this.notificationEmailIds = notificationEmailIds;
    }

    public Properties getFosConfProps() {
        return fosConfProps;
    }

    private boolean isRemoveUpdatedVirtualIP() {
        return removeUpdatedVirtualIP;
    }

    public void setRemoveUpdatedVirtualIP(boolean removeVirtualIP) {
        this.removeUpdatedVirtualIP = removeVirtualIP;
    }

    /**
     * At Integer.MAX_VALUE the count goes back to 0 before the increment, so it continues at 1
     * instead of overflowing to a negative value.
     */
    protected void incrementCopyReplFailureCount() {
        if(copyReplFailureCount == Integer.MAX_VALUE) {
            resetCopyReplFailureCount();
        }
        this.copyReplFailureCount++;
    }

    protected void resetCopyReplFailureCount() {
        this.copyReplFailureCount = 0;
    }

    protected int getCopyReplFailureCount() {
        return copyReplFailureCount;
    }


    /**
     * When FOS_LICENSE_DISABLED exists, returns a fixed error response built from the conf file
     * and the DB. In that case isRemoteDb and fosError are reported as true. Otherwise it flags an
     * error when the FailOver add-on is missing or the DB is local, and reports the current
     * settings. Exceptions return whatever keys were filled.
     */
    public JSONObject validateFos(){
        JSONObject responseJson = new JSONObject();
        try {
            if(getFosParamsValueFromDB("FOS_LICENSE_DISABLED") != null){// No I18N
                responseJson.put("fosLicenseDisabled", true);// No I18N
                responseJson.put("fosLicense", false);// No I18N
                responseJson.put("isRemoteDb", true);// No I18N
                responseJson.put("fosError", true);// No I18N
                Properties itomFosConfProps = shUtil.loadProperties(FileConstants.ITOM_FOS_CONF);
                responseJson.put("primaryServer", itomFosConfProps.getProperty("fos.primary.server"));// No I18N
                responseJson.put("secondaryServer", itomFosConfProps.getProperty("fos.secondary.server"));// No I18N
                responseJson.put("virtualIP", itomFosConfProps.getProperty("publicIP.ipaddr"));// No I18N
                Map<String,String> fosParamsValueFromDB = getFosParamsValueFromDB(new String[]{"SHARED_FOLDER_PATH","NOTIFICATION_EMAIL"});
                responseJson.put("sharedFolder", fosParamsValueFromDB.get("SHARED_FOLDER_PATH"));// No I18N
                responseJson.put("emailIds", fosParamsValueFromDB.get("NOTIFICATION_EMAIL") != null ? fosParamsValueFromDB.get("NOTIFICATION_EMAIL") : "");// No I18N
                responseJson.put("installDir", new File(FileConstants.BIN_DIR).getCanonicalPath());// No I18N
                responseJson.put("secondaryActivated", false);
                return responseJson;
            }
            boolean fosError = false;
            if(LicenseUtil.getInstance().isAddonEnabled("FailOver")){//No I18N
                responseJson.put("fosLicense", true);// No I18N
            } else {
                responseJson.put("fosLicense", false);// No I18N
                fosError = true;
            }
            if(hasRemoteDB()){//No I18N
                responseJson.put("isRemoteDb", true);// No I18N
            } else {
                responseJson.put("isRemoteDb", false);// No I18N
                fosError = true;
            }
            Properties itomFosConfProps = getFosConfProps();
            responseJson.put("fosLicenseDisabled", false);// No I18N
            responseJson.put("fosEnabled", isMickeyFosEnabled());// No I18N
            // Before FOS is enabled, the primary is shown as this host's local name, because the
            // conf may not have it yet.
            responseJson.put("primaryServer", isMickeyFosEnabled() ? itomFosConfProps.getProperty("fos.primary.server") : FailOverUtil.getLocalHostName());// No I18N
            responseJson.put("secondaryServer", itomFosConfProps.getProperty("fos.secondary.server", ""));// No I18N
            responseJson.put("virtualIP", itomFosConfProps.getProperty("publicIP.ipaddr", ""));// No I18N
            responseJson.put("sharedFolder", getFosParams().getProperty("SHARED_FOLDER_PATH", ""));// No I18N
            responseJson.put("emailIds" , getFosParams().getProperty("NOTIFICATION_EMAIL", ""));// No I18N
            responseJson.put("installDir", new File(FileConstants.BIN_DIR).getCanonicalPath());// No I18N
            responseJson.put("fosError", fosError);// No I18N
            responseJson.put("secondaryActivated", isMickeyFosEnabled() ? isSecondaryActivated() : false);// No I18N
        } catch(Exception e){
            fosLogger.logException(e, 3);
        }
        return responseJson;
    }

    /**
     * Runs only while fos.central.standby is true in the conf. It asks the primary for the
     * centralStandbyUpdateInProbe operation once the DB reports a serving node. Only an exact
     * "success" reply removes the key, so any other outcome repeats the request next time.
     */
    protected void doEEStandbyInstallHandling() {
        fosLogger.log("ITOMFosUtil.doEEHandling() is CENTRAL_STANDBY key exists :: "+getFosConfProps().getProperty("fos.central.standby"), 3);// No I18N
        if(Boolean.valueOf(getFosConfProps().getProperty("fos.central.standby", "false"))){// No I18N
            InputStream stream = null;
            try{
                String aliveNode = ITOMFosDbUtil.getServingNodeIP();
                if(aliveNode != null){
                    fosLogger.log("ITOMFosUtil.doEEHandling() : centralStandbyUpdateInProbe : other node is alive.", 3);// No I18N
                    String[] params = {"operation=centralStandbyUpdateInProbe"};// No I18N
                    stream = sendRequest(true, params);
                    String response = readResponse(stream);
                    fosLogger.log("ITOMFosUtil.doEEHandling() : centralStandbyUpdateInProbe : response : "+response, 3); // No I18N
                    if("success".equals(response)){// No I18N
                        List<String> keysToDelete = new ArrayList<>();
                        keysToDelete.add("fos.central.standby");// No I18N
                        deleteItomFosConf(keysToDelete);
                    }
                } else {
                    fosLogger.log("ITOMFosUtil.doEEHandling() other node is NOT alive.", 3); // No I18N
                }

            }catch(Exception e){
                fosLogger.logException(e, 3);
            } finally{
                try{
                    if(stream != null){
                        stream.close();
                    }
                }catch(Exception e){
                    fosLogger.logException(e, 3);
                }
            }
        }

    }


    /**
     * Removes the keys from the on-disk file and reloads the cache in the finally block, even when
     * the write fails. Missing keys are ignored.
     */
    private boolean deleteItomFosConf(List<String> keysToDelete) {
        try {
                Properties itomFosConfProps = shUtil.loadProperties(FileConstants.ITOM_FOS_CONF);
                for(String keyToDelete: keysToDelete){
                    itomFosConfProps.remove(keyToDelete);
                }
                if(!shUtil.updateProperties(itomFosConfProps, FileConstants.ITOM_FOS_CONF)){
                    return false;
                }
                fosLogger.log("ITOMFosUtil.deleteItomFosConf() :: "+keysToDelete+" deleted successfully.", 3);// No I18N
                return true;
        } finally {
            loadFosConfProps();
        }
    }



    /**
     * Drops the address from this host first, so a reply can only come from some other machine. It
     * returns the ping result, and the removal result is not checked.
     */
    public boolean isIPAddressPingable(String ip) {
        removeIP(ip);
        boolean isPresent = FOSUtil.getInst().ping(ip);
        if(!isPresent) {
            return false;
        }
        return true;
    }

    public boolean isFosInitialized() {
        return isFosInitialized;
    }

    public void setFosInitialized(boolean isFosInitialized) {
        this.isFosInitialized = isFosInitialized;
     }

    /**
     * Works only when FOS is enabled and the server role is 2 or 6. On a new thread it sends
     * status for the primary or secondary conf host, labelled PRIMARY or STANDBY. The isPrimary
     * parameter here hides the field of the same name.
     */
    public void sendProbeStatusToCentral(boolean isPrimary, String status) {
        if(isMickeyFosEnabled() && (getServerRole() == 2 || getServerRole() == 6)) {
            new Thread(new Runnable() {               
                @Override
                public void run() {
                    BEServerData be = new BEServerData();
                    String fosProbeServer = getFosConfProps().getProperty(isPrimary ? "fos.primary.server" : "fos.secondary.server");// No I18N
                    be.setHostAddress(fosProbeServer);
                    be.setWebServerPort(Integer.parseInt(NmsUtil.getWebServerPort()));
                    be.setWebProtocol(NmsUtil.getProtocolName());
                    fosLogger.log("ITOMFosUtil.sendProbeStatusToCentral(isPrimary,status) ::Sending probe status : ["+status+"] in central. isPrimary : "+isPrimary ,3);// No I18N
                    OpManagerFailoverUtil.sendStandbyStatusToCentral(status, be, isPrimary ? "PRIMARY" : "STANDBY");// No I18N
                    fosLogger.log("ITOMFosUtil.sendProbeStatusToCentral(isPrimary,status) ::Sent probe status : ["+status+"] in central. isPrimary : "+isPrimary ,3);// No I18N
                }
            }).start();
        }
    }

    /**
     * Sends both the primary and the standby status read from the DB health table, each in its own
     * try, so a failure for one does not block the other. A status outside serving, alive and down
     * maps to null.
     */
    public void sendProbeStatusToCentral() {
        if(isMickeyFosEnabled() && (getServerRole() == 2 || getServerRole() == 6)) {
            new Thread(new Runnable() {               
                @Override
                public void run() {
                    try{
                        BEServerData be = new BEServerData();
                        be.setHostAddress(getFosConfProps().getProperty("fos.primary.server"));// No I18N
                        Object primaryProbeStatus = ITOMFosDbUtil.getHealthStatus(getFosConfProps().getProperty("fos.primary.server")).get(0);// No I18N
                        if(primaryProbeStatus != null) {
                            String status = getProbeFosStatus(String.valueOf(primaryProbeStatus));
                            be.setWebServerPort(Integer.parseInt(NmsUtil.getWebServerPort()));
                            be.setWebProtocol(NmsUtil.getProtocolName());
                            fosLogger.log("ITOMFosUtil.sendProbeStatusToCentral() ::Sending Primary probe status : ["+status+"] in central."+isPrimary ,3);// No I18N
                            OpManagerFailoverUtil.sendStandbyStatusToCentral(status, be, "PRIMARY");// No I18N
                        }
                    } catch( Exception e){
                        fosLogger.logException(e, 3);
                    }

                    try{
                        BEServerData be = new BEServerData();
                        be.setHostAddress(getFosConfProps().getProperty("fos.secondary.server"));// No I18N
                        Object standbyStandbyStatus = ITOMFosDbUtil.getHealthStatus(getFosConfProps().getProperty("fos.secondary.server")).get(0);// No I18N
                        if( standbyStandbyStatus != null) {
                            String status = getProbeFosStatus(String.valueOf(standbyStandbyStatus));
                            be.setWebServerPort(Integer.parseInt(NmsUtil.getWebServerPort()));
                            be.setWebProtocol(NmsUtil.getProtocolName());
                            fosLogger.log("ITOMFosUtil.sendProbeStatusToCentral() ::Sending Secondary probe status : ["+status+"] in central."+isPrimary ,3);// No I18N
                            OpManagerFailoverUtil.sendStandbyStatusToCentral(status, be, "STANDBY");// No I18N
                        }
                    } catch( Exception e){
                        fosLogger.logException(e, 3);
                    }
                }
            }).start();
        }
    }

    /**
     * Maps health table states to the labels sent to central: serving becomes ACTIVE, alive
     * becomes STANDBY and down becomes SHUTDOWN. Any other text, including null, gives null.
     */
    private String getProbeFosStatus(String status) {
        if("serving".equals(status)){//No I18N
            return "ACTIVE";
        }
        if("alive".equals(status)){//No I18N
            return "STANDBY";
        }
        if("down".equals(status)){//No I18N
            return "SHUTDOWN";
        }
        return null;
    }

    private int serverRole = -1;
    /**
     * Caches the product context only for product ids 1 and 4. Other products keep -1 and repeat
     * the check on each call.
     */
    public int getServerRole() {
        if( serverRole == -1 && ( FrameworkUtil.getProductId() == 1 || FrameworkUtil.getProductId() == 4)) {
            serverRole = FrameworkUtil.getProductContext();
        }
        return serverRole;
    }

    private boolean secondaryActivated = false;
    private boolean isFosInitialized = false;
    /**
     * Latches true once the node table holds more than one FOSNodeDetails row. A false result is
     * looked up again on every call.
     */
    public boolean isSecondaryActivated() {
        if(!secondaryActivated ) {
            try {
                DataObject fosNodeDetailsDO = ITOMFosDbUtil.getFOSDO(null);
                secondaryActivated = !fosNodeDetailsDO.isEmpty() && fosNodeDetailsDO.size("FOSNodeDetails") > 1; // No I18N
            } catch (InterruptedException e) {
                fosLogger.logException(e, 3);
            }
        }
        return secondaryActivated;
    }


    /**
     * Runs only while MOVE_FILES_TO_SHARE is true, and only on Windows with a writable shared
     * folder. It copies each configured resource folder, including subfolders, to the share. If no
     * folder failed outright, it deletes the param so the move happens once, and audits the list
     * of copied folders.
     */
    public void moveFilesToSharedFolder(){
        if(!Boolean.valueOf(getFosParams().getProperty("MOVE_FILES_TO_SHARE", "false"))) {// No I18N
            fosLogger.log("Files have been moved already", 3);// No I18N
            return;
        }

        if(shUtil.isWindows()){
            String foldersCsv ="";
            try{
                String sharedFolderPath = getSharedFolder();
                if(sharedFolderPath != null && checkFolderWriteAccess(sharedFolderPath)){
                    foldersCsv = getFosConfProps().getProperty("shared.folder.resources", "");// No I18N
                    StringTokenizer folderToken = new StringTokenizer(foldersCsv, ","); // No I18N
                    boolean noError = true;
                    String existingDir = "";
                    while (folderToken.hasMoreTokens()){
                        String folderName = folderToken.nextToken();
                        // No separator is inserted here, so each name in shared.folder.resources
                        // must carry one or the root must end with one.
                        String sourceDir = PureUtils.rootDir + folderName;
                        if(new File(sourceDir).exists()) {
                            existingDir = existingDir+folderName+",";
                            String destionationDir = sharedFolderPath + File.separator + folderName;
                            int result = runRoboCopy(sourceDir, destionationDir,null, true);
                            // Codes 8 to 15 are only logged as warnings and still count as no
                            // error here, unlike in runRoboCopyCommand. Codes 16 and -1 block the
                            // param deletion.
                            if (result > 7 && result < 16)  {
                                fosLogger.log("Warning: Some of the files or directories could not be copied. " + " [" + folderName + "] to the remote directory [" + destionationDir + "]", 3);
                            } else if (result == 16 || result == -1)  {
                                noError = false;
                                fosLogger.log("Error: Robocopy did not copy any files. " + " [" + folderName + "] to the remote directory [" + destionationDir + "]", 3);
                            } else {
                                fosLogger.log("Copied  [" + folderName + "] to the remote directory [" + destionationDir + "]", 3);
                            }
                        } else {
                            fosLogger.log("moveFilesToSharedFolder() - Soure Directory "+sourceDir+" does not exists. Skipping Move operation.", 3);// No I18N
                        }
                    }
                    fosLogger.log("moveFilesToSharedFolder : noError : "+noError, 3);// No I18N
                    if(noError){
                        deleteFromFosParam("MOVE_FILES_TO_SHARE");// No I18N
                        existingDir = existingDir.substring(0, existingDir.length()-1);
                        auditFosSharedFolderWriteOperation(MessageFormat.format(NmsUtil.GetString("webclient.fos.audit.sharedfolder.write.action"), existingDir, sharedFolderPath));
                    }
                }
            } catch(Exception e){
                fosLogger.logException(e, 3);
            }
        }
    }
    
    /**
     * Checks both paths before running robocopy with /Z, optional /E, /B, no retries or waits, and
     * quiet output copied to stdout. A local path must canonicalize under the install root with no
     * ../ or ..\ after the root prefix. A UNC path must not contain "..". It returns robocopy's
     * exit code, or -1 when a check fails or the process cannot be run.
     */
    private int runRoboCopy(String sourceDir, String destinationDir, List<String> files, boolean includeSubDir) {
        int exitValue = -1;
        String rootCanonicalPath = null;
        String sourceCanonicalPath = null;
        String destinationCanonicalPath = null;
        try {
            rootCanonicalPath = new File(PureUtils.rootDir).getCanonicalPath();
            sourceCanonicalPath = new File(sourceDir).getCanonicalPath();
            destinationCanonicalPath = new File(destinationDir).getCanonicalPath();
        } catch (IOException e) {
            e.printStackTrace();
        }
            fosLogger.log("ItomFosUtil.runRoboCopy() :: sourceDir - "+sourceDir, 3);// No I18N
            fosLogger.log("ItomFosUtil.runRoboCopy() :: destinationDir - "+destinationDir, 3);// No I18N

        if("".equals(sourceDir) || "".equals(destinationDir)) {// No I18N
            fosLogger.log("ItomFosUtil.runRoboCopy() :: Source / Destination directory validation failed - "+sourceDir+"  "+destinationDir, 3);// No I18N
            return exitValue;
        }
        // The source check tests the raw path for a leading \\, while the destination check below
        // tests the canonical form.
        if(!sourceDir.startsWith(DOUBLE_SLASH)) {
            if(!sourceCanonicalPath.startsWith(rootCanonicalPath)) {
                fosLogger.log("ItomFosUtil.runRoboCopy() :: Source directory validation failed since the path is outside <OpManager> Home - "+sourceDir ,3);// No I18N
                return exitValue;
            }
            // For root C:\OpManager and source C:\OpManager\conf this leaves \conf, which passes
            // the ".." test.
            String srcFilePath = sourceDir.substring(PureUtils.rootDir.length());
            if(srcFilePath.indexOf("..\\") != -1 || srcFilePath.indexOf("../") != -1 ) { // No I18N
                fosLogger.log("ItomFosUtil.runRoboCopy() :: Source directory validation failed with .. after <OpManager> Home - "+sourceDir, 3);// No I18N
                return exitValue;
            }
        } else if (sourceDir.contains("..")) { // No I18N
            fosLogger.log("ItomFosUtil.runRoboCopy() :: Source directory validation failed for shared path - "+destinationDir, 3);// No I18N
            return exitValue;
        }
        if(!destinationCanonicalPath.startsWith(DOUBLE_SLASH)) {
            if(!destinationCanonicalPath.startsWith(rootCanonicalPath)) {
                fosLogger.log("ItomFosUtil.runRoboCopy() :: Destination directory validation failed since the path is outside <OpManager> Home  - "+destinationDir ,3);// No I18N
                return exitValue;
            }
            String destFilePath = destinationDir.substring(PureUtils.rootDir.length());
            if(destFilePath.indexOf("..\\") != -1 || destFilePath.indexOf("../") != -1 ) { // No I18N
                fosLogger.log("ItomFosUtil.runRoboCopy() :: Destination directory validation failed .. after <OpManager> Home - "+destinationDir, 3);// No I18N
                return exitValue;
            }
        } else if (destinationDir.contains("..")) { // No I18N
            fosLogger.log("ItomFosUtil.runRoboCopy() :: Destination directory validation failed for shared path - "+destinationDir, 3);// No I18N
            return exitValue;
        }
        // Any Robocopy.exe under bin is deleted before the run, and the copy is aborted with -1 if
        // it cannot be deleted. The command itself uses robocopy from FileConstants.WIN_SYS_ROOT.
        File roboCopyFile = new File(PureUtils.rootDir + File.separator + "bin" + File.separator + "Robocopy.exe");
        if(roboCopyFile.exists()) {
            boolean delStatus = roboCopyFile.delete();
            fosLogger.log("ItomFosUtil.runRoboCopy :: Deletion status for Robocopy present under bin - "+delStatus, 3);// No I18N
            if(!delStatus) {
                return exitValue;
            }
        }
        Process p = null;
        ProcessBuilder pb = new ProcessBuilder();
        List<String> cmds = new ArrayList<String>();
        cmds.add(FileConstants.WIN_SYS_ROOT + "robocopy");// No I18N
        cmds.add(sourceDir);
        cmds.add(destinationDir);
        // Optional file names come after the two folders, so only those files are copied, not the
        // whole folder.
        if(files != null && files.size() > 0 ) {
            for(String file : files) {
                cmds.add(file);
            }
        }
        cmds.add("/z");// No I18N
        if(includeSubDir) {
            cmds.add("/E");// No I18N
        }
        cmds.add("/B");// No I18N
        cmds.add("/R:0");// No I18N
        cmds.add("/W:0");// No I18N
        cmds.add("/np");// No I18N
        cmds.add("/ndl");// No I18N
        cmds.add("/nfl");// No I18N
        cmds.add("/tee");// No I18N
        pb.command(cmds);
        List<String> command = pb.command();
        fosLogger.log("command :: "+command, 4);//No i18N
        BufferedReader reader = null;
        try {
        p = pb.start();
        reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
        String line;
        // Output is drained line by line before waitFor, so the process cannot block on a full
        // output pipe.
        while ((line = reader.readLine()) != null) {
            fosLogger.log(line, 3 );
        }
        p.waitFor();
        exitValue = p.exitValue();
    }catch (Exception e) {
        fosLogger.logException(e, 3);
    } finally {
        if (p != null) {
            p.destroy();
        }
        try {
            if(reader != null) {
                reader.close();
            }
        } catch (IOException e) {
            fosLogger.logException(e, 3);
        }
    }
    return exitValue;
    }

    /**
     * Returns false for exit codes 8 to 16 and for -1, and true for everything else, such as 0 to
     * 7.
     */
    private boolean runRoboCopyCommand(String sourceDir, String destinationDir, List<String> files, boolean includeSubDir) {
        fosLogger.log("Going to sync  files ["+files+"]  from ["+sourceDir+"]  to  ["+destinationDir+"]",3);// No I18N
        int result = runRoboCopy(sourceDir, destinationDir, files, includeSubDir);
        fosLogger.log("runRoboCopy : result : "+result, 3);// No I18N
                if (result > 7 && result < 16)  {
                    fosLogger.log("Warning: Some of the files or directories could not be copied. " + " [" + sourceDir + "] to the remote directory [" + destinationDir + "]", 3);
                    return false;
                } else if (result == 16 || result == -1)  {
                    fosLogger.log("Error: Robocopy did not copy any files. " + " [" + sourceDir + "] to the remote directory [" + destinationDir + "]", 3);
                    return false;
                } else {
                    fosLogger.log("Copied  files ["+files+"]  from ["+sourceDir+"] to the remote directory ["+destinationDir+"]", 3);
                }
        return true;
    }
    /**
     * Saves a new web port locally and copies Ports.properties and server.xml to the peer's share.
     * It copies nfa.properties for a new NetFlow port. The new values are written to FOSParams
     * whatever the copies returned, and isPortProtocolUpdateHandled compares them on the peer.
     * Null arguments are skipped.
     */
    public void updatePortsInFosParams(String webserverPort, String nfaPort) {
        Properties ports = new Properties();
        if(webserverPort != null) {
            Properties portProps = new Properties();
            portProps.setProperty("http.poll.connectorport", webserverPort);// No I18N
            saveItomFosConf(portProps);
            List<String> portPropsFile = new ArrayList<String>();
            portPropsFile.add("Ports.properties");  // No I18N
            List<String> serverXmlFile = new ArrayList<String>();
            serverXmlFile.add("server.xml");  // No I18N
            // Because of the ||, server.xml is not copied when the Ports.properties copy fails.
            if(! runRoboCopyCommand(FileConstants.CONF_DIR, getPeerOpmFolderPath() + SLASH + "conf" + SLASH + "OpManager", portPropsFile, false)
                    ||  ! runRoboCopyCommand(PureUtils.rootDir + File.separator + "conf", getPeerOpmFolderPath() + SLASH + "conf", serverXmlFile, false)) {
                fosLogger.log("ItomFosUtil.updatePortsInFosParams() failed to sync server.xml or port.properties.", 3);// No I18N
            }
            ports.setProperty("WEBSERVER_PORT", webserverPort);// No I18N
        }
        if( nfaPort != null) {
            List<String> nfaPortFile = new ArrayList<String>();
            nfaPortFile.add("nfa.properties"); // No I18N
            if(! runRoboCopyCommand(PureUtils.rootDir + File.separator + "conf" + File.separator +"netflow" , getPeerOpmFolderPath() + SLASH + "conf" + SLASH + "netflow", nfaPortFile, false)) {
                fosLogger.log("ItomFosUtil.updatePortsInFosParams() failed to sync netflow port file.", 3);// No I18N
            }
            ports.setProperty("NETFLOW_PORT", nfaPort);// No I18N
        }
        updateOrAddFosParams(ports);
    }


    /**
     * Records the current scheme in FOSParams, where the peer's isPortProtocolUpdateHandled
     * detects it and pulls the SSL files. The local conf is updated to the same value so this node
     * does not treat its own change as new.
     */
    public void notifySslUpdateToPeer() {
        Properties protocol = new Properties();
        String updatedProtocol = OpmStartupUtil.getInstance().isHttpsEnabled() ? "https" : "http";
        fosLogger.log("ItomFosUtil.notifySslUpdateToPeer()  updatedProtocol  " + updatedProtocol, 3);// No I18N
        protocol.setProperty("HTTP_POLL_PROTOCOL", updatedProtocol);// No I18N
        updateOrAddFosParams(protocol);
        Properties protocolProps = new Properties();
        protocolProps.setProperty("http.poll.protocol", updatedProtocol);// No I18N
        saveItomFosConf(protocolProps);
    }

    private List<String> getSSLFiles() {
        List<String> sslFiles = new ArrayList<String>();
        sslFiles.add("server.xml");
        sslFiles.add("itom.truststore");
        sslFiles.add("itom.keystore");
        return sslFiles;
    }

    /**
     * Copies server.xml, itom.truststore and itom.keystore from the peer's conf folder into the
     * local conf folder. It returns true only for the exit codes runRoboCopyCommand accepts.
     */
    private boolean pullSslFromPeer(){
        fosLogger.log("ITOMFosUtil.pullSslFromPeer() :: Pull ssl files from peer.", 3);// No I18N
        boolean pulled = runRoboCopyCommand(getPeerOpmFolderPath() + SLASH + "conf", PureUtils.rootDir + File.separator + "conf", getSSLFiles(), false);
        fosLogger.log("ITOMFosUtil.pullSslFromPeer() :: Pulled ssl from peer ? "+pulled, 3);// No I18N
        return pulled;
    }


    /**
     * Builds the FOS HTML page from its template. Each product logo placeholder becomes block or
     * none from the build flags, and the messages and the active URL are filled in. Failures are
     * only logged and may leave a partly written file.
     */
    public void generateFosHtml() {
        try (BufferedReader reader = new BufferedReader(new FileReader(StartupConstants.FOS_TEMPLATE_HTML_FILE));
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(StartupConstants.FOS_HTML_FILE), StandardCharsets.UTF_8));) {

            StringBuffer stringBuffer = new StringBuffer(""); // No I18N
            String line;
            while ((line = reader.readLine()) != null) {
                stringBuffer.append(line).append("\n"); // No I18N
            }
            String htmlContent = stringBuffer.toString();
            htmlContent = htmlContent.replace("%title%", getProduct());
            htmlContent = htmlContent.replace("%opm_logo%", NmsUtil.isOPM ? "block" : "none");
            htmlContent = htmlContent.replace("%opmplus_logo%", NmsUtil.isOPMPLUS ? "block" : "none");
            htmlContent = htmlContent.replace("%nfa_logo%", NmsUtil.isNetFlow ? "block" : "none");
            htmlContent = htmlContent.replace("%ncm_logo%", NmsUtil.isNCM ? "block" : "none");
            htmlContent = htmlContent.replace("%fwa_logo%", NmsUtil.isFWA ? "block" : "none");
            htmlContent = htmlContent.replace("%opu_logo%", NmsUtil.isOpUtils ? "block" : "none");
            htmlContent = htmlContent.replace("%msg1%", NmsUtil.GetString("webclient.fos.msg1"));
            htmlContent = htmlContent.replace("%msg2%", MessageFormat.format(NmsUtil.GetString("webclient.fos.msg2"), getProductDisplayName()));
            htmlContent = htmlContent.replace("%activeUrl%", activeServerUrl());
            writer.write(htmlContent);
        } catch (Exception e){
            fosLogger.logException(e, 3);
        }

    }


    public String activeServerUrl() {
        String[] params = new String[]{"HTTP_POLL_PROTOCOL","WEBSERVER_PORT","VIRTUAL_IP"};// No I18N
        Map<String,String> fosParamsValueFromDB = getFosParamsValueFromDB(params);
        String virtualIpInDB = fosParamsValueFromDB.get("VIRTUAL_IP");// No I18N
        Properties fosDetails = isPrimary() ? getSecondaryFosDetails() : getPrimaryFosDetails() ;
        String hostNameOrVip = isMickeyFosEnabled() && isVirtualIpEnabled() && virtualIpInDB !=null ? virtualIpInDB : fosDetails.getProperty("hostName");// No I18N
        String activeServerUrl = fosParamsValueFromDB.get("HTTP_POLL_PROTOCOL") + "://" + hostNameOrVip + ":" + fosParamsValueFromDB.get("WEBSERVER_PORT"); // No I18N
        return activeServerUrl;
    }


     /**
      * Checks this node's UPDATE_LICENSE flag first, which leads to a pull followed by an apply.
      * Otherwise it checks the APPLY_LICENSE flag and applies the file already pushed. With
      * neither flag it returns false.
      */
     public boolean handleLicenseUpdate() {
        String isUpdated = getFosParamsValueFromDB(isPrimary() ? "UPDATE_LICENSE_IN_PRIMARY" : "UPDATE_LICENSE_IN_SECONDARY");// No I18N
        fosLogger.log("ITOMFosUtil.handleLicenseUpdate() :: licenseUpdated :: "+isUpdated, 3);// No I18N
        if(isUpdated != null) {
            return pullLicenseFromPeer();
        }
        String isApply = getFosParamsValueFromDB(isPrimary() ? "APPLY_LICENSE_IN_PRIMARY" : "APPLY_LICENSE_IN_SECONDARY");// No I18N
        fosLogger.log("ITOMFosUtil.handleLicenseUpdate() :: isApply :: "+isApply, 3);// No I18N
        if(isApply != null) {
            return applyLicense();
        }
        return false;
    }

    /**
     * Validates temp/temp_lic/AdventNetLicense.xml against the install root, passed with a
     * trailing separator. On success it clears this node's APPLY_LICENSE flag. A missing file
     * returns false with nothing changed.
     */
    private boolean applyLicense() {
        String rootDir = new File(PureUtils.rootDir).getAbsolutePath() + File.separator;
        File file = new File(PureUtils.rootDir + File.separator + "temp" + File.separator + "temp_lic" + File.separator + "AdventNetLicense.xml"); // No I18N
        fosLogger.log("ItomFosUtil.applyLicense() : temp lic : "+file.getAbsolutePath() ,4);// No I18N

        if(!file.exists()){
            fosLogger.log("ItomFosUtil.applyLicense() : temp lic file does not exists. License not applied. ", 3);// No I18N
            return false;
        }

        boolean isApplied = FailOverUtil.doValidateLicense(rootDir, file.getAbsolutePath());
        fosLogger.log("ItomFosUtil.applyLicense() : Is license applied ? "+isApplied, 3);// No I18N
        if(isApplied) {
            deleteFromFosParam(isPrimary() ? "APPLY_LICENSE_IN_PRIMARY" : "APPLY_LICENSE_IN_SECONDARY");// No I18N
        }
        return isApplied;
    }

    /**
     * Copies this node's license file into the peer's temp_lic folder. On success it sets the
     * peer's APPLY_LICENSE flag, and on failure the peer's UPDATE_LICENSE flag so the peer pulls
     * the file itself.
     */
    public boolean pushLicenseToPeer() {
        fosLogger.log("pushLicenseToPeer() : Going to pushing to peer.", 3);// No I18N
        boolean pushed = runRoboCopyCommand(FileConstants.LIB_DIR, getPeerOpmFolderPath() + SLASH + "temp" + SLASH + "temp_lic", getLicenseFiles(), false);
        fosLogger.log("pushLicenseToPeer() : License file push result ? "+pushed, 3);// No I18N
        if(pushed){
            fosLogger.log("ItomFosUtil.pushLicenseToPeer() copied license to peer", 3);// No I18N
            updateOrAddFosParams(isPrimary() ? "APPLY_LICENSE_IN_SECONDARY" : "APPLY_LICENSE_IN_PRIMARY", "true");// No I18N
            fosLogger.log("ItomFosUtil.pushLicenseToPeer() : successfully synced license to peer.",3);// No I18N
            return true;
        } else {
            fosLogger.log("ItomFosUtil.pushLicenseToPeer() failed to sync license file.", 3);// No I18N
            updateOrAddFosParams(isPrimary() ? "UPDATE_LICENSE_IN_SECONDARY" : "UPDATE_LICENSE_IN_PRIMARY" , "true");// No I18N
            return false;
        }
    }

    private List<String> getLicenseFiles() {
        List<String> licenseFile = new ArrayList<String>();
        licenseFile.add("AdventNetLicense.xml");// No I18N
        return licenseFile;
    }


    /**
     * Copies the peer's lib license into local temp_lic and applies it. The UPDATE_LICENSE flag is
     * cleared only after a successful apply, so a failed copy or apply is retried on the next
     * handleLicenseUpdate.
     */
    protected boolean pullLicenseFromPeer(){
        fosLogger.log("ITOMFosUtil.pullLicenseFromPeer() :: Pull license from peer.", 3);// No I18N
        boolean pulled = runRoboCopyCommand(getPeerOpmFolderPath() + SLASH + "lib", PureUtils.rootDir + File.separator + "temp" + File.separator + "temp_lic", getLicenseFiles(), false);
        fosLogger.log("ITOMFosUtil.pullLicenseFromPeer() :: Pulled license from peer ? "+pulled, 3);// No I18N
        boolean applied = false;
        if(pulled) {
            fosLogger.log("ItomFosUtil.pullLicenseFromPeer() : successfully copied license from peer. going to apply it locally",3);// No I18N
            applied = applyLicense();
            fosLogger.log("ItomFosUtil.pullLicenseFromPeer() : applied license locally ? "+applied,3);// No I18N
            if(applied) {
                deleteFromFosParam(isPrimary() ? "UPDATE_LICENSE_IN_PRIMARY" : "UPDATE_LICENSE_IN_SECONDARY");// No I18N
            }
            return applied;
        } else {
            fosLogger.log("ItomFosUtil.pullLicenseFromPeer() failed to copy license file. Will retry later.", 3);// No I18N
            return false;
        }

    }


    /**
     * Pushes a freshly applied license to the peer while FOS is enabled. The enable branch is
     * checked before the disable branch, so they never both run. Each branch edits the processor
     * file, toggles FOS_LICENSE_DISABLED and the self-monitor, sets a user message and can restart
     * the service. Only IOException is caught.
     */
    public void doFOSLicenseHandling(Properties result, boolean isRestart){
        try{
        	if(result.containsKey("fosLicenseUpdated") && isMickeyFosEnabled()) { // No I18N 
        	    fosLogger.log("doFOSLicenseHandling() : successfully applied license. Pushing to peer.", 3);// No I18N
        		pushLicenseToPeer();
        	} 
        	
            if(result.containsKey("enableFosModule")) {// No I18N
                fosLogger.log("doFOSLicenseHandling() : Existing license has no Failover component, but FOS was configured earlier. and new license applied has FOS component, so enable FOS module in background", 3);// No I18N

                File file = new File(FileConstants.MODULE_STARTSTOP_PROCESSORS_XML);
                if(!file.exists()) {
                    // Same template restore as enableFOS. Files.copy would fail if the target
                    // existed, which the check rules out.
                    Path source = Paths.get(PureUtils.rootDir + File.separator + "conf" + File.separator + "itom_fos" + File.separator + "module-startstop-processors.xml"); // No I18N
                    Files.copy(source, file.toPath());
                }

                addFosNode();
                deleteFromFosParam("FOS_LICENSE_DISABLED");// No I18N
                FOSSelfMonitorUtil.getInstance().activateFosPD();
                result.setProperty("message", MessageFormat.format(NmsUtil.GetString("webclient.fos.license.enabled.restart.msg"), getProductDisplayName()));// No I18N
                if(isRestart) {
                    ConsoleOut.println("Failover module has been enabled. \nRestarting the service to changes to take effect...");// No I18N
                    fosLogger.log("Restarting service to changes to take effect.", 3);// No I18N
                    ShutDownServer.restartService();
                }
            }  else if(result.containsKey("disableFosModule")) {// No I18N
                removeFosNode();
                updateOrAddFosParams("FOS_LICENSE_DISABLED", "true");// No I18N
                FOSSelfMonitorUtil.getInstance().inactivateFosPD();
                fosLogger.log("doFOSLicenseHandling() : successfully applied license without failover component. so disable the FOS functionality in background.", 3);// No I18N
                result.setProperty("message", MessageFormat.format(NmsUtil.GetString("webclient.eval.fos.disabled.license.success"), getProductDisplayName()));// No I18N
                if(isRestart) {
                    ConsoleOut.println("Failover module has been disabled. \nRestarting the service to changes to take effect...");// No I18N
                    fosLogger.log("Restarting service to changes to take effect.", 3);// No I18N
                    ShutDownServer.restartService();
                }
            }
        }catch(IOException e){
            fosLogger.logException(e, 3);
        }
    }


    /**
     * Releases the virtual IP only when FOS is enabled, the virtual IP is turned on and an address
     * is known.
     */
    public void removeVirtualIPOnShutDown() {
        if(isMickeyFosEnabled() && isVirtualIpEnabled() && getVirtualIP() != null) {
            boolean removeIP = removeIP(getVirtualIP());
            fosLogger.log("Removed virutal ip ?  "+removeIP, 3);// No I18N
        }
    }

    /**
     * Code 5 gives the access-denied message. Any other code gives the generic failure text with
     * SUPPORT_MAIL_ID filled in.
     */
    public String getIPAddResponseMsg(int code) {
        if(code == 5) {
            return NmsUtil.GetString("webclient.settings.fos.ipadd.accessdenied");
        }
        String supportMailId = StartupHandlerUtil.getInstance().getStartupProperties().getProperty("SUPPORT_MAIL_ID");
        return MessageFormat.format(NmsUtil.GetString("webclient.fos.configure.vip.failed"), supportMailId);
    }


    /**
     * Mails only when FOS is enabled and the conf's takeover flag is true. The peer role's host is
     * named as down and this role's host as taking over. The flag is reset afterwards whatever the
     * mail outcome, so a takeover is reported at most once.
     */
    public void sendTakeOverEmail() {
        if(!isMickeyFosEnabled()){
            return;
        }
        Boolean isTakeOver = Boolean.valueOf(getFosConfProps().getProperty("fos.is.takeover"));// No I18N
        fosLogger.log("sendTakeOverEmail() : isTakeOver : "+isTakeOver, 3);// No I18N
        if(!isTakeOver){
            return;
        }
        String subject = MessageFormat.format(NmsUtil.GetString("webclient.fos.takeover.mail.subject"), getProductDisplayName());// No I18N
        String downNode = getFosHostName(!isPrimary());
        String takeOverNode = getFosHostName(isPrimary());
        String body = MessageFormat.format(NmsUtil.GetString("webclient.fos.takeover.mail.body"), getProductDisplayName(), downNode, takeOverNode, getUrlWithVIP(), getProduct());// No I18N
        sendFOSNotificationEmail(subject, body);
        updateTakeOver(false);
    }


    /**
     * Releases the virtual IP before the SHUTDOWN status is queued on its own background thread.
     */
    public void immediateShutdownAction() {
        fosLogger.log("Entering immediateShutdownAction() ", 3);// No I18N
        removeVirtualIPOnShutDown();
        sendProbeStatusToCentral(StartupHandlerUtil.getInstance().isPrimaryServer(), "SHUTDOWN");
    }


    /**
     * Copies the template over itom_fos.conf when the file is missing, or always when force is
     * true, replacing any existing content.
     */
    public void  createItomFosConf(boolean force) throws IOException {
        File fosConfFile = new File(FileConstants.ITOM_FOS_CONF);
        fosLogger.log("createItomFosConfTemplate() itom_fos.conf file exists :: ? "+fosConfFile.exists()+"  :: force :: "+force, 3);// No I18N
        if(!fosConfFile.exists() || force) {
            Files.copy(new File(FileConstants.ITOM_FOS_TEMPLATE_FILE).toPath(), fosConfFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            fosLogger.log("createItomFosConfTemplate() itom_fos.conf file replaced :: ? "+fosConfFile.exists(), 3);// No I18N
        }
    }

    /**
     * Replaces lib/product.dat with the copy under conf/itom_fos when that copy exists. A copy
     * failure is only logged.
     */
    private void copyProductDat(){
        File macFalseDatFile = new File(PureUtils.rootDir + File.separator + "conf" + File.separator+ "itom_fos" + File.separator + "product.dat");// No I18N
        File productDatFile = new File(FileConstants.LIB_DIR + "product.dat");// No I18N
        boolean macDatFileExists = macFalseDatFile.exists();
        fosLogger.log("ITOMFosUtil.copyProductDat() :: conf/itom_fos.conf/product.dat File exists :: "+macDatFileExists, 3);// No I18N
        if(macDatFileExists){
            try {
                Files.copy(macFalseDatFile.toPath(), productDatFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                fosLogger.log("ITOMFosUtil.copyProductDat() :: product.dat from conf/itom_fos.conf File replaced successfully.", 3);// No I18N
            }catch (Exception e){
                fosLogger.log("ITOMFosUtil.copyProductDat() :: Unable to replaced product.dat file from conf/itom_fos.conf successfully.", 3);// No I18N
                fosLogger.logException(e, 3);
            }
        }
    }


     /**
      * Does nothing unless HTTPS is on and the current certificate is self-signed. It then
      * regenerates the self-signed certificates and clears the restart flag. Exceptions propagate
      * to enableFOS, which reports false.
      */
     private void regenerateSelfSignedSSLCertificate() throws Exception{
         fosLogger.log(":::::: Entering ITOMFosUtil.regenerateSelfSignedSSLCertificate() :::::: ", 3); // No I18N         

         if( !NmsUtil.isHttpsEnabled() ) {
             fosLogger.log("ITOMFosUtil.regenerateSelfSignedSSLCertificate() :: Skipping this as https is not enabled.", 3); // No I18N
             return;
         }

         Boolean selfSigned = CertificateUtil.getInstance().isSelfSigned();
         fosLogger.log("ITOMFosUtil.regenerateSelfSignedSSLCertificate() :: selfSigned :: "+selfSigned, 3); // No I18N
         if(selfSigned){
             OPMCertificateManager.getInstance().generateSelfSignedCerts();
             OPMCertificateManager.restartRequired = false;

             fosLogger.log("ITOMFosUtil.regenerateSelfSignedSSLCertificate() :: regenerated self signed with both hostnames..", 3); // No I18N
             OPMCertificateManager.restartRequired = false;
         }
     }
}
