/*
 * Loads, inspects and checks X.509 certificates and PEM private keys, and handles the file and
 * web-configuration work around importing a certificate. Certificates are parsed either from bytes
 * read by readFileContentAsArray or straight from a File through the BC provider;
 * getCertificateDetails then turns one into a string map of subject, issuer, dates, signature and
 * key data, plus two flags read from the cipher properties file. Trust checks load the trust store
 * path and password supplied by OPMCertificateManager and try each stored certificate's public key
 * against a candidate certificate. A second group edits security-constraint elements of the web
 * descriptor to switch HTTPS redirection on or off, guarded by a cached port check. Static flags
 * share SSL-recommendation state with a single-thread scheduler that turns the recommendation back
 * on fourteen days after the last recorded skip.
 */
package com.adventnet.me.opmanager.certificate;

import com.adventnet.me.itom.framework.MandateSkipUtil;
import com.adventnet.me.opmanager.certificate.downloadmgr.DownloadManager;
import com.adventnet.me.opmanager.certificate.downloadmgr.DownloadStatus;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.server.util.XmlUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.netflow.dbutils.NFInstallUtil;
import com.adventnet.netflow.dbutils.PortCheckerUtil;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.extranet.remote.services.noc.DistributedNocUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.interfaces.DHPublicKey;
import javax.security.auth.x500.X500Principal;
import javax.xml.XMLConstants;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.FilenameUtils;
import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.util.PrivateKeyFactory;
import org.bouncycastle.crypto.util.PublicKeyFactory;
import org.bouncycastle.jce.provider.JCEECPublicKey;
import org.bouncycastle.jce.spec.ECParameterSpec;
import org.bouncycastle.util.io.pem.PemReader;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reached through getInstance; the only instance field caches the port-redirection check, while
 * the SSL reminder state is static and shared by every caller.
 */
public class CertificateUtil {
    
   
   /**
    * Lazily created singleton returned by getInstance.
    */
   private static CertificateUtil certificateUtil=null;

   /**
    * Created on the first startSSLReminder call and shut down by stopsslReminder; it is never set
    * back to null here.
    */
   private static ScheduledExecutorService sslReminder = null;

    /**
     * Set false while HTTPS is in use or while a skip is under fourteen days old, and set back to
     * true by the scheduled reminder task.
     */
    public static boolean showSSLRecommendation = true;

    /**
     * Filled by checkPortRedirectionAllowed with the HTTPS_PORT value, only when the server
     * configuration lists both an HTTP and an HTTPS port.
     */
    public static String https_port;
    /**
     * Three-state cache: null means the server configuration has not been checked yet; afterwards
     * it holds the result of that single check.
     */
    public Boolean isPortRedirectSupported;

    /**
     * Set true when the descriptor already has, or has just been given, a user-data-constraint; no
     * code in this class sets it back to false.
     */
    public static boolean isTomcatRedirectEnabled = false;

    private CertificateUtil() {

    }

    /**
     * Returns the shared instance, creating it on the first call.
     */
    public static CertificateUtil getInstance() {
        if (certificateUtil == null) {
            certificateUtil = new CertificateUtil();
        }
        return certificateUtil;
    }
    
    /**
     * Source class name passed to logp so log records name this class.
     */
    private static String sourceClass = "CertificateUtil";
    private static Logger logger = Logger.getLogger("ImportCertificateLogger");

    /**
     * To generate certificate Object. If any exceptions occurred then function
     * will return null
     *
     * @param serverCertificateFile
     * @return
     */
    public X509Certificate generateCertificateFromFile(String serverCertificateFile) {
        // Reads the whole file into memory and parses one certificate from it with the default
        // X.509 factory; every failure is logged and turns into a null return rather than an
        // exception.
        String sourceMethod = "generateCertificateFromFile";
        X509Certificate cert = null;
        InputStream in = null;
        try {
            // Returns null when the file does not exist; the ByteArrayInputStream constructor then
            // throws a NullPointerException, which the general handler below logs, so a missing
            // file also yields null.
            byte[] certificateBytes = readFileContentAsArray(serverCertificateFile);
            CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
            in = new ByteArrayInputStream(certificateBytes);
            // The standard X.509 factory accepts both DER bytes and Base64 text wrapped in
            // BEGIN/END CERTIFICATE lines.
            cert = (X509Certificate) certFactory.generateCertificate(in);
        } catch (CertificateException ex) {
            logger.logp(Level.SEVERE, sourceClass, sourceMethod, "Tool doesn't support this certificate..Given certificate is not proper/corrupted..Certificate generation failed..", ex);
        } catch (IOException ex) {
            logger.logp(Level.SEVERE, sourceClass, sourceMethod, "Reading the file " + serverCertificateFile + " failed", ex);
        } catch (Exception ex) {
            logger.logp(Level.SEVERE, sourceClass, sourceMethod, "Couldn't read the file " + serverCertificateFile + ".. it may be in use/not accessible..Certificate generation failed..", ex);
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception ex) {
                logger.log(Level.INFO, "Exceptin in closing the stream..you canignore this..");
            }
        }
        return cert;
    }
    
    /**
     * Downloads a URL to a local path through DownloadManager and reports the outcome in a map:
     * isSuccess and downloadStatus are always set, downloadLink only on failure.
     */
    public HashMap downloadFile(String theLink, String downloadFilePath) {
        HashMap map = new HashMap();
        Boolean isSuccess = Boolean.FALSE;
        DownloadManager downloadMgr = DownloadManager.getInstance();
        DownloadStatus downloadStatus;
        try {
            // Writes a one-byte placeholder first, which also creates missing parent directories;
            // if this fails it is only logged and the download is still attempted.
            writeFile(downloadFilePath, "0".getBytes());
        } catch (IOException ex) {
            logger.log(Level.SEVERE, downloadFilePath + " File creation failed..", ex);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, downloadFilePath + " File creation failed..", ex);
        }
        downloadStatus = downloadMgr.downloadFile(theLink, downloadFilePath);
        int statusCode = downloadStatus.getStatus();
        // A status code of 0 is the only value treated as success; any other code is reported as a
        // failure along with the status's error message and key.
        if (statusCode == 0) {
            logger.log(Level.INFO, "Successfully Downloaded the  File intermediate.cer from the link: " + theLink);
            isSuccess = Boolean.TRUE;
        } else {
            logger.log(Level.INFO, " Download Failed for  File : intermediate.cer for the link " + theLink);
            logger.info("Error message " + downloadStatus.getErrorMessage());
            logger.info("Error message key " + downloadStatus.getErrorMessageKey());
            isSuccess = Boolean.FALSE;
            map.put("downloadLink", theLink);
        }
        map.put("isSuccess", isSuccess);
        map.put("downloadStatus", downloadStatus);
        return map;
    }
    
    public String getExtension(String certificateFile) {
        return FilenameUtils.getExtension(certificateFile);
    }
    
    public String getNameOfTheFile(String serverCertificateFile) {
        return FilenameUtils.getName(serverCertificateFile);
    }
    
       
    /**
     * Builds a flat string map describing the certificate; a null certificate gives null, not an
     * empty map.
     */
    public Map<String, String> getCertificateDetails(X509Certificate cert) {
        if (cert == null) {
            return null;
        }
        Map<String, String> certificateDetails = new HashMap<String, String>();
        Date notAfter = cert.getNotAfter();
        Date notBefore = cert.getNotBefore();
        Principal subjectPrincipal = cert.getSubjectDN();
        String subjectName = subjectPrincipal.getName();
        if (subjectName != null) {
            // The tokenizer splits on both commas and spaces, and each token contributes the text
            // between its first and second '=', so "CN=host" stores "host" under CertificateName.
            StringTokenizer tokenizer = new StringTokenizer(subjectName, ", ");
            while (tokenizer.hasMoreElements()) {
                String token = (String) tokenizer.nextElement();
                String[] strArray = token.split("=");

                if (token.startsWith("CN=")) {
                    certificateDetails.put("CertificateName", strArray[1]);

                } else if (token.startsWith("UID=")) {
                    certificateDetails.put("Topic", strArray[1]);

                }
            }
        }
        X500Principal issuerPrincipal = cert.getIssuerX500Principal();
        String issuerDistinguishedName = issuerPrincipal.getName();
        if (issuerDistinguishedName != null) {
            // getName() on an X500Principal returns the comma-separated RFC 2253 form without
            // spaces, so splitting on "," alone yields one attribute per element; if an attribute
            // repeats, the last one wins.
            String[] strIssuerNameArray = issuerDistinguishedName.split(",");
            for (int issuerNameIndex = 0; issuerNameIndex < strIssuerNameArray.length; issuerNameIndex++) {
                String issuerName = strIssuerNameArray[issuerNameIndex];
                String[] strArray = issuerName.split("=");
                if (issuerName.startsWith("CN=")) {
                    certificateDetails.put("IssuerName", strArray[1]);
                } else if (issuerName.startsWith("OU=")) {
                    certificateDetails.put("IssuerOrganizationalUnitName", strArray[1]);
                } else if (issuerName.startsWith("O=")) {
                    certificateDetails.put("IssuerOrganizationName", strArray[1]);

                }
            }
        }
        // Uses the JVM's default locale and time zone, giving day name, day, month name, year and
        // 24-hour time.
        SimpleDateFormat sdf = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss");        
        certificateDetails.put("CreationDate", sdf.format(notBefore));
        certificateDetails.put("ExpiryDate", sdf.format(notAfter));       
        certificateDetails.put("SignatureAlgorithm", cert.getSigAlgName()); 
        // These two entries are the strings "true" or "false" produced by reading the cipher
        // properties file, not booleans.
        certificateDetails.put("disableWeakTLS",getCurrentTLSDetails());
        certificateDetails.put("disableWeakCiphers",getCurrentCipherDetails());
        // Adds KeyAlgorithm and KeyLength only when the key type is recognised; an unrecognised
        // key adds nothing.
        certificateDetails.putAll(getKeyInformation(cert));
        return certificateDetails;
    }

    /**
     * Method that gets the public key information in the certificate.
     * Currently handles information for certificates that have RSA, ECC, DSA and DH public keys
     * @param cert
     * @return Map contains two entries: <code>KeyAlgorithm</code> key contains the key algorithm, <code>KeyLength</code> key contains the key length
     */
    private Map<String, String> getKeyInformation(X509Certificate cert) {
        // Derives the key size from the value that defines each algorithm's strength: the RSA
        // modulus, the EC group order, or the DSA/DH prime p. A 2048-bit RSA modulus gives
        // KeyLength "2048", and a P-256 curve, whose order is 256 bits, gives "256".
        Map<String, String> keyInfo = new HashMap<String, String>(2);
        PublicKey publicKey = cert.getPublicKey();
        try {
            // Stays -1 for unrecognised keys and is set to 0 when an EC key carries no parameters;
            // both make the length "N/A" when an algorithm was found.
            int len = -1;
            String keyAlgorithm = null;
            if (publicKey instanceof RSAPublicKey) {
                RSAPublicKey rsapub = (RSAPublicKey) publicKey;
                len = rsapub.getModulus().bitLength();
                keyAlgorithm = "RSA";
            } else if (publicKey instanceof JCEECPublicKey) {
                JCEECPublicKey ecpriv = (JCEECPublicKey) publicKey;
                ECParameterSpec spec = ecpriv.getParameters();
                if (spec != null) { //strange case that it can be null
                    len = spec.getN().bitLength();
                } else { //we support the key, but we don't know the key length
                    len = 0;
                }
                keyAlgorithm = "ECC";
            } else if (publicKey instanceof ECPublicKey) {
                ECPublicKey ecpriv = (ECPublicKey) publicKey;
                java.security.spec.ECParameterSpec spec = ecpriv.getParams();
                if (spec != null) { //strange case that it can be null
                    len = spec.getOrder().bitLength();
                } else { //we support the key, but we don't know the key length
                    len = 0;
                }
                keyAlgorithm = "ECC";
            } else if (publicKey instanceof DSAPublicKey) {
                DSAPublicKey dsapub = (DSAPublicKey) publicKey;
                if (dsapub.getParams() != null) {
                    len = dsapub.getParams().getP().bitLength();
                } else { //strange case that it can be null
                    // Without domain parameters the bit length of the public value Y is used
                    // instead of p.
                    len = dsapub.getY().bitLength();
                }
                keyAlgorithm = "DSA";
            } else if (publicKey instanceof DHPublicKey) {
                DHPublicKey dhpub = (DHPublicKey) publicKey;
                if (dhpub.getParams() != null) {
                    len = dhpub.getParams().getP().bitLength();
                } else { //strange case that it can be null
                    len = dhpub.getY().bitLength();
                }
                keyAlgorithm = "DH";
            }
            if (keyAlgorithm != null) {
                keyInfo.put("KeyAlgorithm", keyAlgorithm);
                if(len>0) {
                keyInfo.put("KeyLength", String.valueOf(len));
                }else{
                keyInfo.put("KeyLength", "N/A");
                }
            }
            return keyInfo;
        } catch (Exception e) {
            // Any failure while reading the key gives an empty immutable map, so callers get no
            // key entries at all.
            return Collections.emptyMap(); //TODO: Log the exception
        }
    }
        
    /**
     * After importing a CA signed certificate, we need to import it's intermediate certificate.
     * This method downloads the Intermediate certificate of the given CA signed certificate 
     * from PKI vendor's site.
     * @param certificateObj
     * @param toDownloadFilePath
     * @return 
     */
    public HashMap downloadIntermediateFromServerCertificate(X509Certificate certificateObj, String toDownloadFilePath) {
        // Downloads the intermediate certificate from the link that CertificateAttributeManager
        // extracts from the given certificate, then converts the file at that path from DER to PEM
        // on success or deletes it on failure.
        String sourceMethod = "downloadIntermediateFromServerCertificate";
        HashMap resultMap = CertificateUtil.getInstance().downloadFile(CertificateAttributeManager.getInstance().getIntermediateFileLink(certificateObj), toDownloadFilePath);  
        // isSuccess is always put by downloadFile, so unboxing here does not meet a null.
        if ((Boolean) resultMap.get("isSuccess") == true) {
            CertificateConversionUtil.getInstance().initiateDERtoPEMConversion(toDownloadFilePath);
        } else {
            try {
                deleteFile(toDownloadFilePath);
            } catch (Exception ex) {              
                 logger.logp(Level.SEVERE, sourceClass, sourceMethod, toDownloadFilePath + "deleting the file failed..", ex);              
            }
        }
        return resultMap;
    }
    
    /**
     * Loads the X509Certificate from the given File object. It also validates the certificate 
     *
     * @param x509CertificateFile the X509 certificate file
     * @return the generated certificates
     *
     * @throws IOException file doesn't exist/can't be read
     * @throws CertificateNotYetValidException certificate not yet valid
     * @throws CertificateExpiredException certificate expired
     *
     * @see #loadX509CertificateFromFile(java.io.File, java.lang.Boolean)
     */
    public X509Certificate loadX509CertificateFromFile(File x509CertificateFile) throws IOException, CertificateNotYetValidException, CertificateExpiredException, CertificateException, Exception {
        X509Certificate x509Certificate = null;
        // Delegates with validation enabled, so expired or not-yet-valid certificates are
        // rejected.
        return this.loadX509CertificateFromFile(x509CertificateFile, Boolean.TRUE);
    }
    
    /**
     * Loads the X509Certificate from the given file.
     *
     * @param x509CertificateFile a file to load X509 certificate from
     * @param performValidation true if validation is to be performed, otherwise
     * false
     * @return the loaded certificate
     *
     * @throws IOException file doesn't exist/can't be read
     * @throws CertificateNotYetValidException certificate not yet valid
     * @throws CertificateExpiredException certificate expired
     *
     * @see #loadX509CertificateFromFile(java.io.File)
     */
    private X509Certificate loadX509CertificateFromFile(File x509CertificateFile, Boolean performValidation) throws IOException, CertificateNotYetValidException, CertificateExpiredException, CertificateException, Exception {
        // Parses one certificate with the BouncyCastle provider and optionally checks its validity
        // dates against the current time.
        X509Certificate x509Certificate = null;
        InputStream in = null;
        try {
            x509CertificateFile.getPath();
            // Existence and readability are checked first so the caller gets an IOException naming
            // the path instead of a lower-level stream error.
            if (!x509CertificateFile.exists()) {
                String message = "The given file \"" + x509CertificateFile + "\" does not exist.";
                throw new IOException(message);
            }
            if (!x509CertificateFile.canRead()) {
                String message = "The given file \"" + x509CertificateFile + "\" cannot be read.";
                throw new IOException(message);
            }
            
            CertificateFactory certificateFactory = null;
            
            try {
                certificateFactory = CertificateFactory.getInstance("X.509", "BC");
            } catch (NoSuchProviderException e) {
                // The BC provider must already be registered; without it the checked exception
                // becomes an unchecked RuntimeException.
                throw new RuntimeException("Certificate provider not found.", e);
            }
            
            Certificate certificate = null;
            // try-with-resources closes the file stream whether or not parsing succeeds.
            try (FileInputStream certFile = new FileInputStream(x509CertificateFile)) {
                certificate = certificateFactory.generateCertificate(certFile);
            }
            if (certificate == null) {
                String message = "The given file \"" + x509CertificateFile + "\" does not contain a X.509 certificate.";
                throw new CertificateException(message);
            }
            if (!certificate.getType().equalsIgnoreCase("x.509")) {
                String message = "The certificate contained in the given file \"" + x509CertificateFile + "\" is not a X.509 certificate.";
                throw new CertificateException(message);
            }
            x509Certificate = (X509Certificate) certificate;
            if(performValidation)
                x509Certificate.checkValidity();
        } finally {
            if (in != null) {
                in.close();
            }
        }
        return x509Certificate;
    }
    
    /**
     * Reads the first PEM block and treats its content as an unencrypted PKCS#8 key, so only the
     * BEGIN PRIVATE KEY form works, and builds the key as RSA with the BC provider.
     */
    public PrivateKey loadPrivateKey(InputStreamReader privateKeyFile) throws Exception {
        PemReader pemReader = null;
        PrivateKey caKey = null;
        try {
            pemReader = new PemReader(privateKeyFile);
            // When the reader holds no PEM block, readPemObject returns null and this line fails
            // with a NullPointerException.
            PKCS8EncodedKeySpec caKeySpec = new PKCS8EncodedKeySpec(pemReader.readPemObject().getContent());
            KeyFactory kf = KeyFactory.getInstance("RSA", "BC");
            caKey = kf.generatePrivate(caKeySpec);
        } finally {
            if (pemReader != null) {
                // Closing the PemReader also closes the reader passed in, so callers must not
                // reuse it.
                pemReader.close();
            }
        }
        return caKey;
    }
    
    /**
     * Loads the private key from the given file.
     *
     * @param privateKeyFile containing the private key.
     * @return loaded private key
     *
     * @throws IOException file doesn't exist/can't be read
     * @throws Exception private key format is not supported
     *
     * @see #loadPrivateKey(java.io.InputStreamReader)
     */
    public PrivateKey loadPrivateKeyFromFile(File privateKeyFile) throws Exception {
        // The FileReader is handed to loadPrivateKey, which closes it through the PemReader once
        // the key is read.
        FileReader file = new FileReader(privateKeyFile);
        return loadPrivateKey(file);
    }
    
    /**
     * A certificate counts as self-signed when its signature verifies with its own public key;
     * only signature and key mismatches map to false, and algorithm, provider or encoding problems
     * propagate to the caller.
     */
    public Boolean isCertificateSelfSigned(X509Certificate cert) throws CertificateException, NoSuchAlgorithmException, NoSuchProviderException {
        try {
            PublicKey key = cert.getPublicKey();
            cert.verify(key);
            return true;
        } catch (SignatureException sigEx) {
            // Invalid signature --> not self-signed
            return false;
        } catch (InvalidKeyException keyEx) {
            // Invalid key --> not self-signed
            return false;
        }
    }
    
    /**
     * Opens the configured keystore and returns true at the first private-key entry whose
     * certificate is self-signed; trusted-certificate entries are ignored, and a keystore without
     * key entries gives false.
     */
    public Boolean isSelfSigned() throws KeyStoreException, NoSuchAlgorithmException, CertificateException, FileNotFoundException, IOException, NoSuchProviderException {

        OPMCertificateManager certManager = OPMCertificateManager.getInstance();
        OPMKeystore opmKeystore = new OPMKeystore(certManager.getKeyStorePath(), certManager.getKeyStorePass());
        Enumeration<String> aliases = opmKeystore.getAliases();
        while (aliases.hasMoreElements()) {
            String alias = aliases.nextElement();
            if (opmKeystore.isKeyEntry(alias)) {
                Certificate certificate = opmKeystore.getCertificate(alias);
                if (this.isCertificateSelfSigned((X509Certificate) certificate)) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Returns true as soon as any certificate in the chain is signed by a trusted certificate in
     * the trust store; a missing trust store file or a load failure gives false, with load
     * failures logged.
     */
    public Boolean verifyCertificateChainAgainstCACertsFile(List<Certificate> certificateChain) {
        Boolean isVerified = Boolean.FALSE;
        KeyStore keyStore = null;
        OPMCertificateManager certificateManager = OPMCertificateManager.getInstance();
        try {
            if (new File(certificateManager.getTrustStorePath()).exists()) {
                keyStore = this.loadAndReturnKeyStore(certificateManager.getTrustStorePath(), certificateManager.getTrustStorePass(), "JKS");
                for (Certificate certificate : certificateChain) {
                    isVerified = this.verifyCertificateAgainstCACertsFile((X509Certificate) certificate, keyStore);
                    if (isVerified) {
                        break;
                    }
                }
            }
        } catch (KeyStoreException ex) {
            Logger.getLogger(CertificateUtil.class.getName()).log(Level.SEVERE, null, ex);
        } catch (FileNotFoundException ex) {
            Logger.getLogger(CertificateUtil.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(CertificateUtil.class.getName()).log(Level.SEVERE, null, ex);
        } catch (NoSuchAlgorithmException ex) {
            Logger.getLogger(CertificateUtil.class.getName()).log(Level.SEVERE, null, ex);
        } catch (CertificateException ex) {
            Logger.getLogger(CertificateUtil.class.getName()).log(Level.SEVERE, null, ex);
        }      
        return isVerified;
    }
    
    /**
     * Opens the store file, loads it with the given password and type, and always closes the
     * stream; a null password causes a NullPointerException before the store is opened.
     */
    private KeyStore loadAndReturnKeyStore(String keyStorePath, String keyStorePass, String storeType) throws KeyStoreException, FileNotFoundException, NoSuchAlgorithmException, CertificateException, IOException {
        FileInputStream fis = null;
        KeyStore keyStore = null;
        try {
            char[] keyStorePassword = keyStorePass.toCharArray();
            keyStore = KeyStore.getInstance(storeType);
            fis = new FileInputStream(keyStorePath);
            keyStore.load(fis, keyStorePassword);
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException ex) {
                    Logger.getLogger(CertificateUtil.class.getName()).log(Level.SEVERE, "Exception while closing file in loadAndReturnKeyStore", ex);
                }
            }
        }

        return keyStore;
    }
    
    /**
     * Tries the public key of every trusted-certificate entry against the certificate's signature
     * and stops at the first that verifies; private-key entries are skipped and each failed
     * verification is silently ignored.
     */
    private Boolean verifyCertificateAgainstCACertsFile(X509Certificate cert, KeyStore keyStore) throws KeyStoreException {
        Boolean isVerified = Boolean.FALSE;
        X509Certificate certImport = cert;
        certImport.getSubjectDN().getName();
        certImport.getIssuerDN().getName();
                
        Enumeration en = keyStore.aliases();
        X509Certificate signingcert = null;
        while (en.hasMoreElements()) {
            X509Certificate storecert = null;
            String ali = (String) en.nextElement();
            if (!keyStore.isCertificateEntry(ali)) {
                continue;
            }
            storecert = (X509Certificate) keyStore.getCertificate(ali);
            try {
                certImport.verify(storecert.getPublicKey());
                Logger.getLogger(CertificateUtil.class.getName()).log(Level.INFO, "Signature verified on certificate");
                signingcert = storecert;
                isVerified = Boolean.TRUE;
                break;
            } catch (Exception e) {
                //Ignore exception
            }
        }      
        // signingcert is only set when a verification succeeded, so a null value means no store
        // certificate signed this one.
        if (signingcert == null) {
            isVerified = Boolean.FALSE;
            Logger.getLogger(CertificateUtil.class.getName()).log(Level.SEVERE, "!! FAILED to find a signing certificate in keystore which matches or authenticates the certificate file");           
        }
        return isVerified;
    }
    
    /**
     *
     * To check whether the private key and certificate are valid. This method
     * will verify only public private key matching
     *
     * @param certificate which we want to verify
     * @param privateKey which we want to check wheter it is matching for the
     * given certificate
     * @return true or false
     * @throws java.io.IOException
     */
    public boolean isValidCertificateAndPrivateKey(Certificate certificate, PrivateKey privateKey) throws IOException {
        // For RSA keys the pair matches when the certificate's public modulus equals the modulus
        // inside the private key, since both halves of an RSA pair share n; for any other public
        // key type the method returns true without comparing anything.
        AsymmetricKeyParameter keyParameter = PublicKeyFactory.createKey(certificate.getPublicKey().getEncoded());
        if (keyParameter instanceof RSAKeyParameters) {
            // The key is decoded a second time here to get a typed RSAKeyParameters whose modulus
            // can be read.
            RSAKeyParameters publicKeyParams = (RSAKeyParameters) PublicKeyFactory.createKey(certificate.getPublicKey().getEncoded());
            BigInteger publicKeyModulus = publicKeyParams.getModulus();
            RSAKeyParameters privKeyParams = (RSAKeyParameters) PrivateKeyFactory.createKey(privateKey.getEncoded());
            BigInteger privateKeyModulus = privKeyParams.getModulus();
            if (publicKeyModulus.equals(privateKeyModulus)) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }
    
    /**
     * Returns the root CA certificate from the given certificates array
     * @param certificates
     * @return
     * @throws CertificateException
     * @throws NoSuchAlgorithmException
     * @throws NoSuchProviderException 
     */
    public Certificate getRootCACertificateFromCertificates(Certificate[] certificates) throws CertificateException, NoSuchAlgorithmException, NoSuchProviderException{
        // Returns the first self-signed certificate in array order, treated as the chain's root,
        // or null when none is self-signed; every element must be an X509Certificate or the cast
        // fails.
        Certificate rootCACert = null;
        for (Certificate certificate : certificates) {
            X509Certificate x509Certificate = (X509Certificate) certificate;
            if(this.isCertificateSelfSigned(x509Certificate)) { //To find the root CA of the chain
                rootCACert = certificate;
                break;
            }
        }
        return rootCACert;
    }
    
    /**
     * Returns a list of trusted root CA certificates.
     * @return
     */
    public List<Certificate> getTrustedRootCACertificatesFromCACerts() throws FileNotFoundException, KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException, InvalidAlgorithmParameterException {
        // Returns the trusted-certificate entries of the configured trust store as a list, or an
        // empty list when the trust store file does not exist.
        List<Certificate> trustedRootCACertificates = new ArrayList<>();
        OPMCertificateManager certificateManager = OPMCertificateManager.getInstance();
        if (new File(certificateManager.getTrustStorePath()).exists()) {
            KeyStore keystore = this.loadAndReturnKeyStore(certificateManager.getTrustStorePath(), certificateManager.getTrustStorePass(), "JKS");
            // PKIXParameters turns every trusted-certificate entry of the store into a trust
            // anchor and throws InvalidAlgorithmParameterException when the store has none.
            PKIXParameters params = new PKIXParameters(keystore);
            for (TrustAnchor ta : params.getTrustAnchors()) {
                X509Certificate cert = ta.getTrustedCert();
                trustedRootCACertificates.add(cert);
            }
        }
        return trustedRootCACertificates;
    }
    
    public String getCertificateName(X509Certificate certificate) {
        // Unlike getCertificateDetails, this splits only on comma plus space, so the CN value
        // keeps any inner spaces; the first CN attribute is returned, or null when there is none.
        String subjectName = certificate.getSubjectDN().getName();
        for (String param : subjectName.split(", ")) {
            String[] prop = param.split("=");
            if("CN".equals(prop[0])){
                return prop[1];
            }            
        }
        return null;
    }
    
    /**
     * To read a file
     * 
     * @param fileName
     * @return the input stream of the file
     * @throws Exception
     */
    public InputStream readFile(String fileName) throws Exception 
    {
        // Returns an open stream, or null when the file does not exist; the caller owns the stream
        // and must close it.
        InputStream fis = null;
        try
        {
            if(new File(fileName).exists())
            {
                fis = new FileInputStream(fileName);
            }
            return fis;
        }
        catch (Exception e)
        {
            logger.log(Level.WARNING, "Exception occurred while reading file", e);
            if(fis != null)
            {
                fis.close();
            }
            throw e;
        }
    }
    
    /**
     * To read a file content
     * 
     * @param fileName
     * @return
     * @throws Exception
     */
    public byte[] readFileContentAsArray(String fileName) throws Exception
    {
        // Returns the file's bytes, or null when the file does not exist; I/O errors are logged
        // and rethrown, and the stream is closed in every case.
        FileInputStream fis = null;
        byte[] content = null;
        try
        {
            if(new File(fileName).exists())
            {
                fis = new FileInputStream(fileName);
                content = new byte[fis.available()];
                fis.read(content);
            }
        }
        catch (IOException e)
        {
            logger.log(Level.WARNING, "Exception occurred while reading file", e);
            throw e;
        }
        finally
        {
            if(fis != null)
            {
                try
                {
                    fis.close();
                }
                catch (Exception ex)
                {
                    logger.log(Level.WARNING, "Exception occurred while closing file output stream", ex);
                }
            }
        }
        return content;
    }
        
    /**
     * To write a file
     * 
     * @param fileName
     * @param fileInput
     * @throws IOException
     */
    public void writeFile(String fileName, InputStream fileInput) throws IOException
    {
        // Copies the input stream to the file in 8 KiB chunks until read returns -1, creating
        // parent directories first and replacing any existing file. The input stream is not closed
        // here; the caller keeps ownership of it.
        FileOutputStream fos = null;
        try
        {
            File fname = new File(fileName).getParentFile();
            if(!fname.exists())
            {
                fname.mkdirs();
            }
            fos = new FileOutputStream(fileName);
            byte[] buf = new byte[8192];
            int len;
            while((len = fileInput.read(buf)) != -1)
            {
                fos.write(buf, 0, len);
            }
            logger.log(Level.INFO, "Writing completed for the file : {0}", fileName);
            
        }
        catch (IOException e)
        {
            logger.log(Level.WARNING, "Exception occurred while writing file", e);
            throw e;
        }
        finally
        {
            if(fos != null)
            {
                try
                {
                    fos.close();
                }
                catch (Exception ex)
                {
                    logger.log(Level.WARNING, "Exception occurred while closing file output stream", ex);
                }
            }
        }
    }
    
    /**
     * To write a file
     * 
     * @param fileName
     * @param content
     * @throws IOException 
     */
    public void writeFile(String fileName, byte[] content) throws IOException
    {
        // Writes the whole array in one call, replacing any existing file and creating parent
        // directories first.
        FileOutputStream fos = null;
        try
        {
            File fname = new File(fileName).getParentFile();
            if(!fname.exists())
            {
                fname.mkdirs();
            }
            fos = new FileOutputStream(fileName);
            fos.write(content);
        }
        catch (IOException e)
        {
            logger.log(Level.WARNING, "Exception occurred while writing file", e);
            throw e;
        }
        finally
        {
            if(fos != null)
            {
                try
                {
                    fos.close();
                }
                catch (Exception ex)
                {
                    logger.log(Level.WARNING, "Exception occurred while closing file output stream", ex);
                }
            }
        }
    }

    /**
     * To write a file
     * 
     * @param fileName
     */
    public OutputStream writeFile(String fileName) throws IOException
    {
        // Returns an open stream to a new or truncated file; the caller must close it, since
        // nothing here does.
        OutputStream fos = null;
        try
        {
            File fname = new File(fileName).getParentFile();
            if(!fname.exists())
            {
                fname.mkdirs();
            }
            fos = new FileOutputStream(fileName);
            return fos;
        }
        catch (IOException e)
        {
            logger.log(Level.WARNING, "Exception occurred while writing file", e);
            throw e;
        }
    }

    /**
     * To delete a file
     *
     * @param fileName
     * @throws Exception
     */
    public boolean deleteFile(String fileName) throws Exception {
        // Returns false, without throwing, when the file does not exist or cannot be removed.
        return new File(fileName).delete();
    }
    
    /**
     * To delete a directory
     *
     * @param dirPath
     * @throws Exception
     */
    public boolean deleteDirectory(String dirPath) throws Exception {
        // Deletes the directory tree depth-first so each directory is empty before its own delete;
        // only the result of deleting the top path is returned, and a missing path gives false.
        File path = new File(dirPath);
        if (path.isFile()) {
            return path.delete();
        } else if (path.exists()) {
            File[] files = path.listFiles();
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    deleteDirectory(files[i].toString());
                } else {
                    files[i].delete();
                }
            }
        }
        return path.delete();
    }
    
	/**
     * To enable HTTP redirection port
     * 
     */
    public boolean enableHTTPRedirectionPort() {

        // Only proceeds when the server configuration has both HTTP and HTTPS ports; returns true
        // only when the descriptor was changed and written back.
        if (!checkPortRedirectionAllowed()) {
            return false;
        }

        boolean isXmlModified = false;
        try {
            Document doc = XmlUtil.parseXML(FileConstants.WEB_XML_FILE);

            NodeList secConstraints = doc.getElementsByTagName("security-constraint");
            for (int c = 0; c < secConstraints.getLength(); c++) {

                Node constraint = secConstraints.item(c);
                NodeList subCons = constraint.getChildNodes();
                Node authNode = null;
                for (int i = 0; i < subCons.getLength(); i++) {
                    Node subNode = subCons.item(i);
                    if (subNode.getNodeName().equals("auth-constraint")) {
                        authNode = subNode;
                    }
                    // Any existing user-data-constraint is taken to mean redirection is already
                    // on, so the method returns false at once without saving.
                    if (subNode.getNodeName().equals("user-data-constraint")) {

                        //HTTP redirection is already enabled
                        isTomcatRedirectEnabled = true;
                        return false;
                    }
                }

                // Only constraints whose auth-constraint has child nodes get the CONFIDENTIAL
                // transport guarantee, which makes the servlet container require HTTPS for the
                // URLs that constraint covers.
                if (authNode != null && authNode.getChildNodes().getLength() != 0) {

                    Element transport = doc.createElement("transport-guarantee");
                    transport.setTextContent("CONFIDENTIAL");
                    Element userDataConstraint = doc.createElement("user-data-constraint");
                    userDataConstraint.appendChild(transport);
                    constraint.appendChild(userDataConstraint);
                    isXmlModified = true;
                }
            }
            if (isXmlModified) {
                saveXmlDoc(doc, FileConstants.WEB_XML_FILE);
                isTomcatRedirectEnabled = true;
                OpManagerLogger.printLog(1, "HTTP Redirection port enabled. HTTP port cannot be accessed here after.");
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Any parse or save error is printed and the method reports false, even if in-memory
            // edits were made.
            isXmlModified = false;
        }
        return isXmlModified;
    }


    /**
     * To disable HTTP redirection port
     *
     */
    public void disableHTTPRedirectionPort() {
        // Strips user-data-constraint children from every security-constraint and saves the
        // descriptor only when something was removed; errors are printed and swallowed.
        try {

            Document doc = XmlUtil.parseXML(FileConstants.WEB_XML_FILE);
            NodeList secConstraints = doc.getElementsByTagName("security-constraint");
            boolean isXmlModified = false;
            for (int c = 0; c < secConstraints.getLength(); c++) {

                Node constraint = secConstraints.item(c);
                NodeList subCons = constraint.getChildNodes();
                for (int i = 0; i < subCons.getLength(); i++) {

                    Node subNode = subCons.item(i);

                    if (subNode.getNodeName().equals("user-data-constraint")) {
                        subNode.getParentNode().removeChild(subNode);
                        isXmlModified = true;
                    }
                }
            }
            if (isXmlModified) {
                saveXmlDoc(doc, FileConstants.WEB_XML_FILE);
                OpManagerLogger.printLog(1, "HTTP Redirection port disabled due to SSL Disable.");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * On a central server of the EE editions with the flag set, the recommendation is shown only
     * when the lowest probe version is at least this server's build number; otherwise the flag is
     * returned as is. For example a minimum probe version of 125000 against build 126000 gives
     * false.
     */
    public static boolean showSSLRecommendation() {

        if (showSSLRecommendation && NmsUtil.isCentral && (NmsUtil.isOPMEE || NmsUtil.isNCMEE)) {
			
            // The build number is parsed with Long.valueOf, so a non-numeric build number throws
            // NumberFormatException to the caller.
            return DistributedNocUtil.getInstance().getMinimumProbeVersion() >= Long.valueOf(OpManagerUtil.getInstance().getBuildNumber());

        }

        return showSSLRecommendation;

    }

    /**
     * Decides whether to show the SSL recommendation now and, after a recorded skip, schedules it
     * to reappear fourteen days after that skip.
     */
    public static void startSSLReminder() {
         
        if (sslReminder == null) {
            sslReminder = Executors.newSingleThreadScheduledExecutor();
        }

        // When the current scheme is already HTTPS the recommendation is switched off and nothing
        // is scheduled.
        if (OPMCertificateManager.getInstance().iscurrentSchemeHttps()) {
            showSSLRecommendation = false;
            return;
        }

        try {
            Long lastSkipTime = MandateSkipUtil.getLastMandateSkipTime("SSL_LastSkipTime");
            if (lastSkipTime == null) {
                showSSLRecommendation = true;
            } else {
                showSSLRecommendation = false;
                Long currentTime = System.currentTimeMillis();
                // Time left until fourteen days after the skip: a skip three days ago gives about
                // eleven days, and one twenty days ago gives a negative value, clamped to zero so
                // the task runs at once.
                Long delay = ((lastSkipTime + TimeUnit.DAYS.toMillis(14)) - currentTime);
                delay = delay < 0 ? 0 : delay;

                Runnable task = new Runnable() {
                    @Override
                    public void run() {
                        showSSLRecommendation = true;
                        // The task also shuts the scheduler down and clears the stored skip time,
                        // so the next startSSLReminder call shows the recommendation right away.
                        stopsslReminder();
                    }
                };

                sslReminder.schedule(task, delay, TimeUnit.MILLISECONDS);
                OpManagerLogger.printLog(1, "SSL Recommendation reminder scheduled");
				
            }
        } catch (Exception e) {
            OpManagerLogger.printLog(1, "Exception occurred while starting SSL Reminder " + e);
        }

    }

    /**
     * Shuts the scheduler down and deletes the stored skip time, but only when a scheduler has
     * been created; the skip time is left alone otherwise.
     */
    public static void stopsslReminder() {
        if (sslReminder != null) {
            sslReminder.shutdown();
            MandateSkipUtil.deleteLastSkipTime("SSL_LastSkipTime");
        }
    }
	
    /**
     * Checks once whether the server configuration defines both an HTTP and an HTTPS port, records
     * the HTTPS port, and caches the answer for later calls.
     */
    public boolean checkPortRedirectionAllowed() {

        if (isPortRedirectSupported != null) {
            return isPortRedirectSupported;
        }

        // Set false before parsing so a parse that returns no ports leaves a cached false.
        isPortRedirectSupported = false;

        PortCheckerUtil.getInstance().parseXml(NFInstallUtil.getServerXML());
        HashMap portDet = PortCheckerUtil.getInstance().getWebServerPort();

        if (portDet.containsKey("HTTP_PORT") && portDet.containsKey("HTTPS_PORT")) {
            isPortRedirectSupported = true;
            https_port = (String) portDet.get("HTTPS_PORT");
        }
        return isPortRedirectSupported;
    }

    /**
     * Serialises the DOM back over the file as indented UTF-8; a null document or path returns
     * without writing.
     */
    private void saveXmlDoc(Document doc, String filePath) throws Exception{
        if(doc == null || filePath == null){
            return ;
        }
        DOMSource source = new DOMSource(doc); 
        StreamResult result = new StreamResult(new File(filePath));
        TransformerFactory tFactory = TransformerFactory.newInstance();
        tFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        tFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
        Transformer transformer = tFactory.newTransformer();
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.transform(source, result);
    }

    /**
     * Returns "true" only when jdk.tls.server.protocols in the cipher properties file is exactly
     * TLSv1.2; a missing file or property throws inside the try and ends as "false".
     */
    private String getCurrentTLSDetails(){
        String result="false";
        String tls="jdk.tls.server.protocols";
        String tlsVal="TLSv1.2";

        try {
        File itomCipherPropsFile = null;
        itomCipherPropsFile = new File(FileConstants.ITOM_CIPHER_PROPS);
        FileReader reader = null;
	reader = new FileReader(itomCipherPropsFile);
        Properties   itomCipherProps = new Properties();
	itomCipherProps.load(reader);
        if (!itomCipherProps.getProperty(tls).equals(tlsVal)) {
            return result;
        }
        else return "true";
		
        }
        catch(Exception e) {
                logger.log(Level.INFO, "Exception while verifying Current TLS version details {0} " + e);
        }
                return result;
        }

    /**
     * Returns "true" only when server.https.ciphers equals the strongCipher list character for
     * character, so a different order or extra spaces give "false"; a missing file or property
     * also gives "false".
     */
    private String getCurrentCipherDetails(){
            String result="false";
            String sslCipher = "server.https.ciphers";
            String strongCipher="TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384,TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384,TLS_ECDH_RSA_WITH_AES_256_GCM_SHA384,TLS_ECDH_ECDSA_WITH_AES_256_GCM_SHA384,TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256,TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256,TLS_ECDH_RSA_WITH_AES_128_GCM_SHA256,TLS_ECDH_ECDSA_WITH_AES_128_GCM_SHA256,TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384,TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA384,TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA,TLS_ECDH_RSA_WITH_AES_256_CBC_SHA384,TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA384,TLS_ECDH_RSA_WITH_AES_256_CBC_SHA,TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA,TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256,TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256,TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA,TLS_ECDH_RSA_WITH_AES_128_CBC_SHA256,TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA256,TLS_ECDH_RSA_WITH_AES_128_CBC_SHA,TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA";
            String weakCipher="ECDHE-ECDSA-CHACHA20-POLY1305,ECDHE-RSA-CHACHA20-POLY1305,ECDHE-ECDSA-AES128-GCM-SHA256,ECDHE-RSA-AES128-GCM-SHA256,ECDHE-ECDSA-AES256-GCM-SHA384,ECDHE-RSA-AES256-GCM-SHA384,DHE-RSA-AES128-GCM-SHA256,DHE-RSA-AES256-GCM-SHA384,ECDHE-ECDSA-AES128-SHA256,ECDHE-RSA-AES128-SHA256,ECDHE-ECDSA-AES128-SHA,ECDHE-RSA-AES256-SHA384,ECDHE-RSA-AES128-SHA,ECDHE-ECDSA-AES256-SHA384,ECDHE-ECDSA-AES256-SHA,ECDHE-RSA-AES256-SHA,DHE-RSA-AES128-SHA256,DHE-RSA-AES128-SHA,DHE-RSA-AES256-SHA256,DHE-RSA-AES256-SHA,ECDHE-ECDSA-DES-CBC3-SHA,ECDHE-RSA-DES-CBC3-SHA,EDH-RSA-DES-CBC3-SHA,AES128-GCM-SHA256,AES256-GCM-SHA384,AES128-SHA256,AES256-SHA256,AES128-SHA,AES256-SHA,DES-CBC3-SHA,!DSS";

            try {
            File itomCipherPropsFile = null;
            itomCipherPropsFile = new File(FileConstants.ITOM_CIPHER_PROPS);
            FileReader reader = null;
            reader = new FileReader(itomCipherPropsFile);
            Properties   itomCipherProps = new Properties();
            itomCipherProps.load(reader);

            if (!itomCipherProps.getProperty(sslCipher).equals(strongCipher)) {
                return result;
            }
            else {
                return "true";
            }
            }
            catch(Exception e) {
                    logger.log(Level.INFO, "Exception while verifying Current Cipher details {0} " + e);
            }
            return result;
    }


}
