/*
 * Maintains the certificate keystore used to verify patch files, and writes the proxy settings
 * used by the update tooling. A single shared instance, created lazily under synchronization,
 * offers separate entry points. generateKeystore reads certificates from a keystore and instance
 * config staged in a temp directory under PATCH_DIR, imports them into the keystore under
 * CONF_ACTUALDIR, then deletes the staged files. downloadCertificateFromME fetches a public
 * certificate into that temp directory and imports it, and verifyPatchFromKeyStore checks a patch
 * file against the existing keystore. Each keystore read or write takes its password from an
 * instance config loaded through UpdateManagerUtil, and a static flag records whether the verifier
 * download failed.
 */
package com.adventnet.me.itom.framework.um;

import com.adventnet.la.enterprise.FwaEEProperties;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.util.ProxyUtil;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.tools.update.UpdateManagerUtil;
import com.adventnet.tools.update.installer.InstanceConfig;
import com.adventnet.tools.update.installer.PatchIntegrityState;
import com.adventnet.tools.update.installer.PatchIntegrityVerifier;
import com.calvodex.opmanager.OpManagerService;
import com.calvodex.server.pns.PNSProvider;
import com.zoho.tools.CertificateUtil;
import com.zoho.tools.util.NetworkUtil;
import com.zoho.tools.util.ProxyProperties;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.websocket.Session;

import org.json.JSONObject;

public class UMCertificateUtil {
    private final static Logger LOGGER = Logger.getLogger("com.adventnet.opmanager.framework");
    /**
     * Created on the first getInstance call and never reset.
     */
    private static UMCertificateUtil umCertificateUtil = null;
    private static final String CALVODEX_KEYSTORE = "calvodex.keystore";
    private static final String UM_INSTANCE_CONFIG = "um_instance.config";
    private static final String UM_VERIFIER_TEMP_DIR;
    /**
     * Static, so one value is shared by all callers; it changes only through
     * setVerifierDownloadStatus.
     */
    private static boolean isVerifierDownloadFailed = false;

    static {
        // Set once at class load and ends with a separator, so staged paths are built by appending
        // a file name directly, as in temp dir plus the keystore file name.
        UM_VERIFIER_TEMP_DIR =  FileConstants.PATCH_DIR + "um_verifier_temp" + File.separator;
    }

    private UMCertificateUtil() {

    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized UMCertificateUtil getInstance(){
        if (umCertificateUtil == null){
            umCertificateUtil = new UMCertificateUtil();
        }
        return umCertificateUtil;
    }

    /**
     * Only delegates to the probe path; its exceptions reach the caller after cleanup has run.
     */
    public void generateKeystore()throws Exception{
        //For Probe server
        LOGGER.log(Level.INFO, "UMCertificateUtil.createKeystore() :: Going to call generateKeystoreForProbe() for Probe server");
        generateKeystoreForProbe();
    }

    /**
     * Expects the keystore and instance config to be staged in the temp directory beforehand. Both
     * staged files are deleted in finally, so they go whether the import succeeds or fails, and
     * any exception is logged and rethrown.
     */
    private void generateKeystoreForProbe() throws Exception{
        try {
            List<X509Certificate> certificateList = fetchCertificates();
            importCertificates(certificateList);
        }catch (Exception e){
            LOGGER.log(Level.SEVERE, "UMCertificateUtil.generateKeystoreForProbe() :: Exception occurred while trying to generating keystore ",e);
            throw e;
        }finally{
            LOGGER.log(Level.INFO, "UMCertificateUtil.generateKeystoreForProbe() :: Going to perform cleanup");
            deleteFile(getUMVerifierTempDir() + CALVODEX_KEYSTORE);
            deleteFile(getUMVerifierTempDir() + UM_INSTANCE_CONFIG);
        }
    }
    
    public String getUMVerifierTempDir(){
        return UM_VERIFIER_TEMP_DIR;
    }
    
    public void createTempDir() {
        LOGGER.log(Level.INFO, "UMCertificateUtil.createTempDir() :: Going to create temporary directory [ {0} ] if not exist", getUMVerifierTempDir());
        File tempDir = new File(getUMVerifierTempDir());
        // mkdirs returns false when the directory already exists, so false is logged and not
        // treated as an error.
        boolean tempDirMkdirs = tempDir.mkdirs();
        LOGGER.log(Level.INFO, "UMCertificateUtil.createTempDir() :: Created dir if not exist :: [ {0} ]", tempDirMkdirs);
    }
    
    /**
     * A missing file is skipped. A file that cannot be deleted now is scheduled for deletion when
     * the JVM exits.
     */
    public void deleteFile(String filePath) {
        File file =  new File(filePath);
        boolean  fileExists = file.exists();
        LOGGER.log(Level.INFO, "UMCertificateUtil.deleteFile() :: Path to delete [ {0} ], fileExists [ {1} ]", new Object[]{file.getAbsolutePath(), fileExists});
        if (fileExists) {
            boolean deleteStatus = file.delete();
            LOGGER.log(Level.INFO, "UMCertificateUtil.deleteFile() :: deleteStatus :: {0}", deleteStatus);
            if (!deleteStatus) {
                LOGGER.log(Level.WARNING, "UMCertificateUtil.deleteFile() :: Marking path [ {0} ] to delete on exit", file.getAbsolutePath());
                file.deleteOnExit();
            }
        }
    }

    /**
     * Moves the live keystore and instance config into the temp directory under the names
     * fetchCertificates and the cleanup use, replacing earlier copies, so the source paths no
     * longer hold them afterwards.
     */
    private void moveFiles() throws IOException {
        LOGGER.log(Level.INFO, "UMCertificateUtil.moveFiles() :: Going to move [ {0} ] to [ {1} ] directory", new Object[]{FileConstants.CALVODEX_KEYSTORE, getUMVerifierTempDir()});
        Files.move(Paths.get(FileConstants.CALVODEX_KEYSTORE), Paths.get(getUMVerifierTempDir() + CALVODEX_KEYSTORE), StandardCopyOption.REPLACE_EXISTING);
        LOGGER.log(Level.INFO, "UMCertificateUtil.moveFiles() :: Going to move [ {0} ] to [ {1} ] directory", new Object[]{FileConstants.UM_INSTANCE_CONFIG, getUMVerifierTempDir()});
        Files.move(Paths.get(FileConstants.UM_INSTANCE_CONFIG), Paths.get(getUMVerifierTempDir() + UM_INSTANCE_CONFIG), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * The password comes from the staged instance config, matching the staged keystore that
     * CertificateUtil reads from the temp directory.
     */
    private List<X509Certificate> fetchCertificates() throws Exception{
        LOGGER.log(Level.INFO, "UMCertificateUtil.fetchCertificates() :: Going to fetch certificates from Central keystore");
        String cenInstConfigPath  = getUMVerifierTempDir() + UM_INSTANCE_CONFIG;
        String cenKeyStorePass = getKeyStorePassword(cenInstConfigPath);
        LOGGER.log(Level.INFO, "UMCertificateUtil.fetchCertificates() :: Getting certificates");
        return CertificateUtil.getCertificates(getUMVerifierTempDir(),cenKeyStorePass);
    }

    /**
     * Each call loads the instance config again from the given path; nothing is cached between
     * calls.
     */
    private String getKeyStorePassword(String instanceConfigPath) throws Exception{
        LOGGER.log(Level.INFO, "UMCertificateUtil.getKeyStorePassword() :: Going to fetch details for the instanceConfigPath [ {0} ]", instanceConfigPath);
        return getInstanceConfig(instanceConfigPath).getKeyStorePassword();
    }

    private InstanceConfig getInstanceConfig(String instanceConfigPath) throws Exception
    {
        LOGGER.log(Level.INFO, "UMCertificateUtil.getKeyStorePassword() :: Going to get instance for the instanceConfigPath [ {0} ]", instanceConfigPath);
        return UpdateManagerUtil.getInstanceConfig(instanceConfigPath);
    }

    /**
     * Imports one certificate file into the keystore under CONF_ACTUALDIR, using the password from
     * the live instance config. A null or missing path fails the sanity check and throws before
     * the config is read.
     */
    public void importCertificate(String certificateFilePath) throws Exception {
        if(!doSanityCheck(certificateFilePath)){
            throw new Exception("Invalid certificate file supplied");
        }
        String instanceConfigPath  = FileConstants.UM_INSTANCE_CONFIG;
        String keyStorePass = getKeyStorePassword(instanceConfigPath);
        LOGGER.log(Level.INFO, "UMCertificateUtil.importCertificate() :: Going to import certificate of given path [ {0} ]", certificateFilePath);
        CertificateUtil.importCertificate(certificateFilePath,FileConstants.CONF_ACTUALDIR,keyStorePass);
    }

    /**
     * An empty list throws, so generateKeystoreForProbe fails but its cleanup still runs.
     * Otherwise the password is looked up once and the certificates are imported in list order.
     */
    private void importCertificates(List<X509Certificate> certificateList)throws Exception{
        int certificateListsize = certificateList.size();
        LOGGER.log(Level.INFO, "UMCertificateUtil.generateKeystoreForPPM() :: certificateListsize :: {0}", certificateListsize);
        if(certificateListsize == 0){
            throw new Exception("Certificates does not exist");
        }
        String instanceConfigPath = FileConstants.UM_INSTANCE_CONFIG;
        String keyStorePass = getKeyStorePassword(instanceConfigPath);
        LOGGER.log(Level.INFO, "UMCertificateUtil.fetchCertificates() :: Going to import certificates");
        for (X509Certificate certificate : certificateList) {
            CertificateUtil.importCertificate(certificate,FileConstants.CONF_ACTUALDIR,keyStorePass);
        }
        LOGGER.log(Level.INFO, "UMCertificateUtil.fetchCertificates() :: Certificates imported successfully");
    }

    /**
     * Returns true only if the keystore exists, the path is non-null and exists on disk, and
     * verification reports SUCCESS. Any exception is logged and yields false instead of
     * propagating.
     */
    public boolean verifyPatchFromKeyStore(String ppmPath){
        LOGGER.log(Level.INFO, "UMCertificateUtil.verifyPatchFromKeyStore() :: Going to verify PPM path if PPM and keystore exist already");
        boolean isKeyStoreExists = false;
        try {
            isKeyStoreExists = isKeyStoreExists();
            LOGGER.log(Level.INFO, "UMCertificateUtil.verifyPatchFromKeyStore() :: ppmPath :: {0}, isKeyStoreExists :: {1}", new Object[]{ppmPath, isKeyStoreExists});
            if(isKeyStoreExists && ppmPath!=null && new File(ppmPath).exists()){
                boolean isSuccess = verifyPatch(ppmPath);
                if (isSuccess){
                    LOGGER.log(Level.INFO, "UMCertificateUtil.verifyPatchFromKeyStore() :: Supplied PPM Path [ {0} ] is verified and validated with current keystore itself. Hence returning true", ppmPath);
                    return true;
                }
            }
        }catch (Exception e){
            LOGGER.log(Level.SEVERE, "UMCertificateUtil.verifyPatchFromKeyStore() :: Exception occurred while trying to verify the patch with existing keystore ",e);
        }
        LOGGER.log(Level.INFO, "UMCertificateUtil.verifyPatchFromKeyStore() :: Supplied PPM Path [ {0} ] is not verified. Hence returning false", ppmPath);
        return false;
    }

    private boolean isKeyStoreExists(){
        return CertificateUtil.isKeyStoreExists(FileConstants.CONF_ACTUALDIR);
    }

    private boolean verifyPatch(String ppmPath)throws Exception{
        // Any state other than SUCCESS counts as not verified.
        return getPatchIntegrityState(ppmPath) == (PatchIntegrityState.SUCCESS);
    }

    /**
     * Uses the live instance config password and the keystore under CONF_ACTUALDIR. Exceptions
     * propagate to verifyPatchFromKeyStore, which turns them into false.
     */
    private PatchIntegrityState getPatchIntegrityState(String ppmPath)throws Exception{
        String instanceConfigPath = FileConstants.UM_INSTANCE_CONFIG;
        String keyStorePass = getKeyStorePassword(instanceConfigPath);
        LOGGER.log(Level.INFO, "UMCertificateUtil.verifyPatch() :: Going to verify PatchIntegrityState for PPM path :: {0}", ppmPath);
        PatchIntegrityState patchIntegrityState = PatchIntegrityVerifier.verifyPatch(ppmPath,FileConstants.CONF_ACTUALDIR,keyStorePass);
        LOGGER.log(Level.INFO, "UMCertificateUtil.verifyPatch() :: patchIntegrityState :: {0}", patchIntegrityState);
        return patchIntegrityState;
    }
    
    /**
     * Checks only that the path is non-null and exists; the file content is not inspected.
     */
    public boolean doSanityCheck(String filePath) {
        LOGGER.log(Level.INFO, "UMCertificateUtil.doSanityCheck() :: Going to do sanity check for file path [ {0} ]", filePath);
        return filePath!=null && new File(filePath).exists();
    }

    public boolean downloadCertificateFromME() {
        LOGGER.log(Level.INFO, "UMCertificateUtil.verifyPatchFromKeyStore() :: Trying to download and import certificate from calvodex site");
        String certFilePath = getUMVerifierTempDir() + "ppmsigner_publickey.crt";
        // The returned config is discarded, and a failure to load it is logged without stopping
        // the download.
        try {
            getInstanceConfig(FileConstants.UM_INSTANCE_CONFIG);
        } catch (Exception e) {
           LOGGER.log(Level.SEVERE, "UMCertificateUtil.downloadCertificateFromME() :: Exception occurred while trying to get instance config ",e);
        }
        // Kept outside the try so the finally block can disconnect whichever connection was
        // opened.
        HttpURLConnection conn = null;
        try {
        	// The temp directory must exist before downloadFile writes the certificate into it.
        	createTempDir();
            ProxyProperties properties = NetworkUtil.getProxy();
            // Try a direct connection first, then fall back to the configured proxy
            if(NetworkUtil.urlReachable("https://downloads.example/certificate/ppmsigner_publickey.crt", null))
            {
                conn = NetworkUtil.getConnection("https://downloads.example/certificate/ppmsigner_publickey.crt",null);
                NetworkUtil.downloadFile(certFilePath,conn);
                LOGGER.log(Level.INFO, "UMCertificateUtil.downloadCertificateFromME() :: Online connection. Downloaded certificate from calvodex site without proxy");
            }
            else if (properties != null && NetworkUtil.urlReachable("https://downloads.example/certificate/ppmsigner_publickey.crt", properties))
            {
                conn = NetworkUtil.getConnection("https://downloads.example/certificate/ppmsigner_publickey.crt",NetworkUtil.getProxy());
                NetworkUtil.downloadFile(certFilePath,conn);
                LOGGER.log(Level.INFO, "UMCertificateUtil.downloadCertificateFromME() :: Online connection. Downloaded certificate from calvodex site with proxy");   
            }
            else{
                // With neither route reachable, it returns false without attempting an import.
                LOGGER.log(Level.INFO, "UMCertificateUtil.downloadCertificateFromME() :: Online connection is not active or the site not reachable, hence skipping download and import of certificate from calvodex site");
                return false;
            }
            LOGGER.log(Level.INFO, "UMCertificateUtil.downloadCertificateFromME() :: Going to import of certificate downloaded from calvodex site");
            // importCertificate checks again that the downloaded file exists, and throws into the
            // catch below if it does not.
            importCertificate(certFilePath);
            LOGGER.log(Level.INFO, "UMCertificateUtil.downloadCertificateFromME() :: Successfully downloaded and imported certificate from calvodex site");
            return true;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "UMCertificateUtil.downloadCertificateFromME() :: Exception occurred while downloading or importing certificate from calvodex site ", e);
            return false;
        } finally {
            // Disconnects on every path where a connection was opened, including after a failed
            // import.
            if(conn != null){
                conn.disconnect();
            }
        }
    }

    /**
     * Takes settings from FwaEEProperties when isFWADE is true, otherwise from ProxyUtil only when
     * it reports the proxy enabled, and then either writes them or deletes the existing UM_PROXY
     * file. For example, a FwaEE source with proxy.host set but no proxy.port gives three entries,
     * so the file is deleted.
     */
    public void writeProxyDetailsForUM(boolean isFWADE)
    {
        Properties proxyProps = new Properties();
        LOGGER.log(Level.INFO, "UMCertificateUtil.writeProxyDetailsForUM() :: isFWADE [ {0} ]", isFWADE);
        
        if (isFWADE) {
            Properties tempProxyProps = FwaEEProperties.getInstance().getProxyDetails(); 
            // The proxy.-prefixed keys are renamed to the short names used below, and a missing
            // username or password becomes an empty string.
            if (tempProxyProps != null && !tempProxyProps.isEmpty() && tempProxyProps.getProperty("proxy.host") != null && !tempProxyProps.getProperty("proxy.host").isEmpty()) {
                proxyProps.setProperty("host", tempProxyProps.getProperty("proxy.host"));
                if (tempProxyProps.getProperty("proxy.port") != null) {
                    proxyProps.setProperty("port", tempProxyProps.getProperty("proxy.port"));
                }
                proxyProps.setProperty("username", tempProxyProps.getProperty("proxy.username", ""));
                proxyProps.setProperty("password", tempProxyProps.getProperty("proxy.password", ""));
            }
        } else {
            if (ProxyUtil.getInstance().isProxyEnabled()) {
                Properties tempProxyProps = ProxyUtil.getInstance().getProxyProps();
                if (tempProxyProps != null && !tempProxyProps.isEmpty() && tempProxyProps.getProperty("host") != null && !tempProxyProps.getProperty("host").isEmpty()) {
                    // Each of the four values is copied unchanged under the same key name.
                    proxyProps.setProperty("host", tempProxyProps.getProperty("host"));
                    proxyProps.setProperty("port", tempProxyProps.getProperty("port"));
                    proxyProps.setProperty("username", tempProxyProps.getProperty("username"));
                    proxyProps.setProperty("password", tempProxyProps.getProperty("password"));
                }
            }
        }
        // A missing port is not stored, so it leaves fewer than 4 entries; a missing username or
        // password is stored empty, as ProxyUtil gives them. With fewer than 4 entries the settings
        // count as empty, and the existing proxy file is deleted rather than written.
        if (proxyProps != null && proxyProps.size() == 4 && (proxyProps.getProperty("host") != null && !proxyProps.getProperty("host").isEmpty())) {
            // Example: host h, port 8080, and an empty username and password give four entries
            // with a non-empty host, so they are passed on for writing.
            writeProxyDetailsForUM(proxyProps);
        }else{
            LOGGER.log(Level.INFO, "UMCertificateUtil.writeProxyDetailsForUM() :: Proxy details are empty, hence going to delete if file exists");
            // Removing the file clears earlier written settings once no complete proxy
            // configuration is collected.
            File umProxyFile = new File(FileConstants.UM_PROXY);
            if(umProxyFile.exists()){
                LOGGER.log(Level.INFO, "UMCertificateUtil.writeProxyDetailsForUM() :: Proxy details are empty, hence deleting the file");
                umProxyFile.delete();
            }
        }
    }
    
    /**
     * Private overload that takes the four collected values. The instance config result is
     * discarded, and any failure, including in that load, is logged without rethrowing, so the
     * public caller never sees it.
     */
    private void writeProxyDetailsForUM(Properties proxyProps)
    {
        try
        {
            getInstanceConfig(FileConstants.UM_INSTANCE_CONFIG);
            LOGGER.log(Level.INFO, "UMCertificateUtil.writeProxyDetailsForUM() :: Going to write proxy details in um_proxy.props file.");
            ProxyProperties props = new ProxyProperties();
            props.setProxyAddress(proxyProps.getProperty("host"));
            props.setProxyPort(proxyProps.getProperty("port"));
            props.setProxyUserName(proxyProps.getProperty("username"));
            props.setProxyPass(proxyProps.getProperty("password"));
            ProxyProperties.write(props);
        }
        catch(Exception e)
        {
            LOGGER.log(Level.SEVERE,"UMCertificateUtil.writeProxyDetailsForUM() :: Exception occured while trying to write the proxy details in um_proxy.props file.");
        }
    }
    
    public void generateFailureNotification() {
        LOGGER.log(Level.INFO, "UMCertificateUtil.generateFailureNotification() :: isServerStartedCompletely :: {0}", OpManagerService.isServerStartedCompletely());
        // Returns early until OpManagerService reports full startup, so nothing is pushed during
        // startup.
        if(!OpManagerService.isServerStartedCompletely()){
            LOGGER.log(Level.INFO, "UMCertificateUtil.generateFailureNotification() :: Server has not started completely. Hence returning without pushing failure notification.");
            return;
        }
        try{
            LOGGER.log(Level.INFO, "UMCertificateUtil.generateFailureNotification() :: Going to generate SUM patch verifier download failure notification for the users");
            Properties props = new Properties();
            // The message is a localized string, wrapped under showWebSocketMessage in the JSON
            // text sent to each session.
            props.setProperty("message",NmsUtil.GetString("webclient.notify.sum.patch.verifier.download.failed"));
            JSONObject dataObj = APIUtil.getInstance().propertiesToJSONObject(props);
            JSONObject notifObj = new JSONObject();
            notifObj.put("showWebSocketMessage", dataObj);
            // Each value in the PNSProvider session map is cast to a web socket Session. An
            // exception on one session ends the loop and is logged, leaving later sessions without
            // the message.
            for(Object session : PNSProvider.getAllSessions().values()){
                Session webSocketSession = (Session) session;
                PNSProvider.sendToSession(webSocketSession, notifObj.toString());    
            }
            LOGGER.log(Level.INFO, "UMCertificateUtil.generateFailureNotification() :: Generation SUM patch verifier download failure notification for the users is successful");
        }catch (Exception e){
            LOGGER.log(Level.SEVERE, "UMCertificateUtil.generateFailureNotification() :: Exception occurred while trying to generate SUM patch verifier download failure notification ",e);
        }
    }

    /**
     * Plain static field without synchronization, written and read only through these two methods.
     */
    public void setVerifierDownloadStatus(boolean status){
        isVerifierDownloadFailed = status;
    }

    public boolean isVerifierDownloadFailed(){
        return isVerifierDownloadFailed;
    }

}
