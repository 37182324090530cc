/*
 * Manages the server's TLS material: a lazily built singleton resolves keystore and truststore
 * paths and passwords once from the javax.net.ssl system properties. Later calls open a fresh
 * OPMKeystore on those paths, edit its entries and save it. It imports processed certificate
 * chains, creates self-signed certificates and CSRs with Bouncy Castle, and adds certificates from
 * HTTPS URLs or the bundled JRE cacerts file to the truststore, reloading OPMTrustManager after
 * most truststore writes. Changes that take effect only after a restart set the static
 * restartRequired flag and the in-memory isHttps flag, and notify the FOS peer when ITOMFosUtil
 * reports that mode enabled.
 */
package com.adventnet.me.opmanager.certificate;

import com.adventnet.me.itom.framework.fos.ITOMFosUtil;
import com.adventnet.me.opmanager.server.util.OpmStartupUtil;
import com.adventnet.me.opmanager.server.util.UserUtil;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.start.checks.FileCorruptionHandler;
import com.adventnet.start.opm.StartupHandlerUtil;
import com.me.opmanager.extranet.remote.communication.fw.EEProxyServerUtil;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.bouncycastle.util.IPAddress;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemWriter;
import org.json.JSONArray;

public final class OPMCertificateManager {
	private static OPMCertificateManager instance = null;
	private static final Logger LOGGER = Logger.getLogger(OPMCertificateManager.class.getName());
	/**
	 * Set to true by importProcessedCertificate and enableSSLWithSelfSignedCerts; nothing in this
	 * class resets it, so it stays true for the rest of the process.
	 */
	public static boolean restartRequired = false;

	private String trustStorePath = null;
	private String trustStorePass = null;
	private String keyStorePath = null;
	private String keyStorePass = null;
	/**
	 * The initializer value is overwritten in the constructor by the protocol-name check, so only
	 * that check decides the starting state.
	 */
	private boolean isHttps = NmsUtil.isHttpsEnabled();
	/**
	 * Static but reassigned on each construction; generateSelfSignedCertificate passes this
	 * instance directly, so it works even when a different "BC" provider was registered first.
	 */
	private static Provider bcProvider;
	/**
	 * Defaults to 2048 bits and is replaced by the rsa.key.size system property only when the
	 * constructor runs, so the override applies only after getInstance has been called once.
	 */
	private static int keySize = 2048;

	/**
	 * Requires both javax.net.ssl.trustStore and javax.net.ssl.keyStore to be set: new File(null)
	 * throws NullPointerException before any other setup happens.
	 */
	private OPMCertificateManager() {
		String trustStorePathProp = System.getProperty("javax.net.ssl.trustStore");
		// A relative property value is resolved against PureUtils.rootDir, so "conf/x.jks" becomes
		// an absolute path under the install root rather than one under the working directory.
		trustStorePath = new File(trustStorePathProp).isAbsolute() ? trustStorePathProp : new File(PureUtils.rootDir + File.separator + trustStorePathProp).getAbsolutePath();
		trustStorePass = System.getProperty("javax.net.ssl.trustStorePassword");

		String keyStorePathProp = System.getProperty("javax.net.ssl.keyStore");
		keyStorePath = new File(keyStorePathProp).isAbsolute() ? keyStorePathProp : new File(PureUtils.rootDir + File.separator + keyStorePathProp).getAbsolutePath();

		// Writes the absolute paths back so any later JSSE code that reads these properties sees
		// the same files this manager edits.
		System.setProperty("javax.net.ssl.keyStore", keyStorePath);
		System.setProperty("javax.net.ssl.trustStore", trustStorePath);

		// The password is read before the properties may be cleared below, so getKeyStorePass
		// still returns it on an HTTP-only server.
		keyStorePass = System.getProperty("javax.net.ssl.keyStorePassword");
		isHttps = !"http".equalsIgnoreCase(NmsUtil.getProtocolName());
		// Any protocol name other than "http" (case-insensitive) counts as HTTPS. For plain HTTP
		// the keystore properties are removed, so the JVM's default SSL setup is not pointed at
		// this keystore.
		if (!isHttps) {
			System.clearProperty("javax.net.ssl.keyStore");
			System.clearProperty("javax.net.ssl.keyStorePassword");
		}
		bcProvider = new BouncyCastleProvider();
		if (Security.getProvider("BC") == null) {
			Security.addProvider(bcProvider);
		}
		if (System.getProperty("rsa.key.size") != null) {
			// Integer.valueOf throws NumberFormatException on a non-numeric value, which aborts
			// the construction of the singleton.
			keySize = Integer.valueOf(System.getProperty("rsa.key.size"));
		}
	}

	/**
	 * Synchronized so that concurrent first calls build only one instance and run the provider
	 * registration and property rewrites once.
	 */
	public static synchronized OPMCertificateManager getInstance() {
		if (instance == null) {
			instance = new OPMCertificateManager();
		}
		return instance;
	}

	/**
	 * Builds the chain with the server certificate at index 0 and any intermediates after it. For
	 * example, one server certificate and two intermediates give a chain of length 3, with the
	 * intermediates at indexes 1 and 2.
	 */
	public boolean importProcessedCertificate(CertificateChainObject certificateChainObject) throws Exception {
		Certificate certChain[] = {certificateChainObject.getServerCertificate()};
		if(certificateChainObject.getIntermediateCertificate() != null) {
			certChain = Arrays.copyOf(certChain, certChain.length+certificateChainObject.getIntermediateCertificate().length);
			System.arraycopy(certificateChainObject.getIntermediateCertificate(), 0, certChain, 1, certificateChainObject.getIntermediateCertificate().length);
		}
		String alias = CertificateConstants.getCertAlias(NmsUtil.getServerRole());

		OPMKeystore opmKeystore = new OPMKeystore(getKeyStorePath(),getKeyStorePass());

		// Emptying first leaves the keystore with exactly one key entry, under the role-based
		// alias, so getSSLCertificateDetails finds this key and no stale one.
		opmKeystore.emptyKeystore();
		opmKeystore.setKeyEntry(alias, certificateChainObject.getServerKey(), certChain);
		opmKeystore.saveKeystore();

		// Mirrors the whole chain into the truststore under the same alias, then reloads the trust
		// manager.
		saveCertificateChainToTruststore(alias,certChain);

		// Only an HTTP server is switched to HTTPS and shown the restart popup; an HTTPS server
		// only gets the flags set below.
		if (!NmsUtil.isHttpsEnabled()) {
			OpmStartupUtil.getInstance().setHttpsProperties("https","Enable");
			CertificateUtil.showSSLRecommendation = false;
			CertificateUtil.getInstance().stopsslReminder();
			UserUtil.getInstance().showHTTPSRestartPopup();
		}

		ITOMFosUtil itomFosUtil = ITOMFosUtil.getInstance();
		if(itomFosUtil.isMickeyFosEnabled()) {
			itomFosUtil.notifySslUpdateToPeer();
		}
		restartRequired=true;
		isHttps = true;
		return true;
	}

	/**
	 * Picks the first alias that holds a private key, in the keystore's enumeration order, and
	 * returns its certificate details.
	 */
	public Map<String, String> getSSLCertificateDetails() throws Exception {

		OPMKeystore opmKeystore = new OPMKeystore(getKeyStorePath(), getKeyStorePass());

		Enumeration<String> aliases = opmKeystore.getAliases();
		String alias = null;

		while (aliases.hasMoreElements()) {
			String tAlias = aliases.nextElement();
			if (opmKeystore.isKeyEntry(tAlias)) {
				alias = tAlias;
				break;
			}
		}

		X509Certificate cert = (X509Certificate) opmKeystore.getCertificate(alias);

		return CertificateUtil.getInstance().getCertificateDetails(cert);
	}

	/**
	 * Skips null entries and certificates already in the truststore. The alias is the
	 * certificate's name when that name is non-null and unused, name + "-" + a random UUID when
	 * the name is taken, and a bare UUID when there is no name. Non-X509 certificates fail the
	 * cast with ClassCastException.
	 */
	public boolean addTrustedCertificates(Certificate... certificates) throws Exception {

		//Add all the trusted certificates to truststore
		OPMKeystore opmKeystore = new OPMKeystore(getTrustStorePath(), getTrustStorePass());

		boolean newCertAdded = false;
		//Add the new certificate to the truststore only if it doesn't contains
		for (Certificate cert : certificates) {
			if (cert != null) {
				X509Certificate x509Cert = (X509Certificate) cert;
				if (!opmKeystore.contains(cert)) {
					String alias = CertificateUtil.getInstance().getCertificateName(x509Cert);
					opmKeystore.setCertificateEntry(((alias != null && !opmKeystore.containsAlias(alias)) ? alias : ((alias == null ? "" : alias + "-") + UUID.randomUUID().toString())), x509Cert);
					newCertAdded = true;
				}
			}
		}
		// The store is saved even when nothing was added. The method returns true on every path
		// that does not throw.
		opmKeystore.saveKeystore();
		//Reload the truststore only if a new certificate was added
		if(newCertAdded) {
			OPMTrustManager.getInstance().reload();
		}
		return true;
	}

	/**
	 * The first certificate is stored under the alias itself and each later one as alias +
	 * "_chain_" + index; a 3-element chain yields alias, alias_chain_1 and alias_chain_2. An empty
	 * array only saves and reloads.
	 */
	private void saveCertificateChainToTruststore(String alias, Certificate... serverCertificates) throws Exception {

		OPMKeystore opmTruststore = new OPMKeystore(getTrustStorePath(), getTrustStorePass());
		if(serverCertificates.length > 0) {
			opmTruststore.setCertificateEntry(alias, serverCertificates[0]);
		}

		if(serverCertificates.length > 1) {
			//Adding certificate chain
			for (int i = 1; i < serverCertificates.length; i++) {
				opmTruststore.setCertificateEntry(alias + "_chain_" + i, serverCertificates[i]);
			}
		}

		opmTruststore.saveKeystore();
		OPMTrustManager.getInstance().reload();
	}

	public Map<String, String> trustCertificateFromURL(String url, boolean importCert, boolean eeProxyNeeded) throws Exception {


		if (!url.startsWith("https")) {
			return Collections.singletonMap("message", "Certificate can be fetched only from an HTTPS URL.");
		}

		URL urltoTrust = new URL(url);
		HttpsURLConnection httpsURLConnection = null;
		if(eeProxyNeeded){
			// Through the proxy, the proxy authorization header must be set before connect()
			// below, since request headers cannot be changed after the connection is made.
			httpsURLConnection = (HttpsURLConnection) urltoTrust.openConnection(EEProxyServerUtil.getInstance().getProxy());
			EEProxyServerUtil.getInstance().setProxyAuthorizationHeader(httpsURLConnection);
		}else{
			httpsURLConnection = (HttpsURLConnection) urltoTrust.openConnection();
		}
		makeConnectionTrustAll(httpsURLConnection);
		httpsURLConnection.connect();

		// Index 0 is the peer's own certificate in the order JSSE returns, so the details map
		// describes the server itself; the whole array is imported when importCert is set.
		Certificate[] serverCerts = httpsURLConnection.getServerCertificates();

		Map<String, String> certInfo = CertificateUtil.getInstance().getCertificateDetails((X509Certificate) serverCerts[0]);

//Add Trusted Certificate only if admin wants
		if (importCert) {
			addTrustedCertificates(serverCerts);
		}

		// Reached only when no exception occurs; a failure in addTrustedCertificates leaves the
		// connection to be cleaned up by the JDK.
		httpsURLConnection.disconnect();
		return certInfo;
	}

	/**
	 * Convenience form that connects directly, without the proxy.
	 */
	public Map<String, String> trustCertificateFromURL(String url, boolean importCert) throws Exception {
		return trustCertificateFromURL(url, importCert, false);
	}
	

	private void makeConnectionTrustAll(final HttpsURLConnection httpsURLConnection) throws NoSuchAlgorithmException, KeyManagementException {
		TrustManager[] trustAllCerts = new TrustManager[]{new X509TrustManager() {
			@Override
			public X509Certificate[] getAcceptedIssuers() {
				return null;
			}

			@Override
			public void checkClientTrusted(X509Certificate[] certs, String authType) {
			}

			@Override
			public void checkServerTrusted(X509Certificate[] certs, String authType) {
			}
		}};
		final SSLContext sc = SSLContext.getInstance("SSL");
		sc.init(null, trustAllCerts, new java.security.SecureRandom());

		httpsURLConnection.setSSLSocketFactory(sc.getSocketFactory());

		httpsURLConnection.setHostnameVerifier(new HostnameVerifier() {

			@Override
			public boolean verify(String hostname, SSLSession session) {
				return true;
			}
		});
	}

	//Populate Default CA certificates which reside in OPMANAGER_HOME/jre/lib/security/cacerts
	public void populateTruststoreWithCACerts() {
		try {
			// Reads the cacerts file shipped inside the bundled JRE under the install root.
			OPMKeystore cacerts = new OPMKeystore(PureUtils.rootDir + File.separator + "jre" + File.separator + "lib" + File.separator + "security" + File.separator + "cacerts", "changeit");
			OPMKeystore opmTruststore = new OPMKeystore(getTrustStorePath(), getTrustStorePass());

			// Entries from earlier runs are removed first, so a CA that is gone from the JRE file
			// does not remain in the truststore.
			deleteDefaultCACertsEntries(opmTruststore);

			Enumeration<String> aliases = cacerts.getAliases();
			while (aliases.hasMoreElements()) {
				String alias = aliases.nextElement();
				// The "cacerts_" prefix keeps these copies apart from the server's own and
				// user-added entries; deleteDefaultCACertsEntries relies on the same prefix.
				String opmTrustStoreAlias = "cacerts_" + alias;
				opmTruststore.setCertificateEntry(opmTrustStoreAlias, cacerts.getCertificate(alias));
			}

			opmTruststore.saveKeystore();
			// Runs only after a successful save; any exception above goes to the catch, which
			// skips this backup step.
			doStartupFailureHandlingChangesAfterLoadTruststore(FileConstants.OPMANAGER_TRUSTSTORE);
		} catch (Exception e) {
			e.printStackTrace();
			// On failure, checks whether the truststore file itself can still be opened before
			// treating the error as file corruption.
			checkAndHandleTrustoreExceptionInStartup(FileConstants.OPMANAGER_TRUSTSTORE);
		}
	}
	 /**
	  * Probes the file by opening it with the truststore password. Success means the earlier error
	  * is ignored. A failure that is an IOException (EOFException included) or a
	  * CertificateException is passed to FileCorruptionHandler with code 1003; other failures are
	  * only logged.
	  */
	 private void checkAndHandleTrustoreExceptionInStartup(String path) {
	        try {
	            LOGGER.log(Level.INFO, "OPMCertificateManager.checkTrustoreExceptionInStartup() FileCorruptionHandling:: Trying to open " + path);
	            new OPMKeystore(path, getTrustStorePass());
	            LOGGER.log(Level.INFO, "OPMCertificateManager.checkTrustoreExceptionInStartup() FileCorruptionHandling:: Open " + path + " successful. Ignoring exception for file corruption handling");
	        } catch (Exception ex) {
	            LOGGER.log(Level.INFO, "OPMCertificateManager.checkAndHandleTrustoreExceptionInStartup() FileCorruptionHandling:: Error trying to open " + path + " :" + ex.getMessage());
	            if (ex instanceof EOFException || ex instanceof IOException || ex instanceof CertificateException) {
	                LOGGER.log(Level.INFO, "OPMCertificateManager.checkAndHandleTrustoreExceptionInStartup() FileCorruptionHandling:: Known exception, so handling the error for file " + path + " :" + ex.getMessage());
	                FileCorruptionHandler.getInstance().handleError(1003);
	            }
	        }
	    }
	 /**
	  * Clears the OPM_TRUSTSTORE_CORRUPTED startup marker and backs up the file that just loaded.
	  * Errors here are printed but not rethrown, so the truststore population still counts as
	  * done.
	  */
	 private void doStartupFailureHandlingChangesAfterLoadTruststore(String path){
			try
			{
				 StartupHandlerUtil.getInstance().removeStartupProperties("OPM_TRUSTSTORE_CORRUPTED");
				 List<String> fileToBackup = new ArrayList<String>();
			   fileToBackup.add(path);
				 FileCorruptionHandler.getInstance().doFileBackup(fileToBackup);
			}catch(Exception e) {
				e.printStackTrace();
			}
		}

	private void deleteDefaultCACertsEntries(OPMKeystore opmTruststore) throws KeyStoreException {
		// Copies the aliases into a list first, so deleting entries cannot disturb the enumeration
		// being walked.
		Enumeration<String> aliases = Collections.enumeration(Collections.list(opmTruststore.getAliases()));
		while (aliases.hasMoreElements()) {
			String alias = aliases.nextElement();
			if (alias.startsWith("cacerts_")) {
				opmTruststore.deleteEntry(alias);
			}
		}
	}

	/**
	 * forceCreate makes a new key pair every time. Otherwise the key saved in the PFX file is
	 * reused, and restoreToSelfSignedCerts creates one only when that file is missing.
	 */
	public void enableSSLWithSelfSignedCerts(boolean forceCreate) throws Exception {
		if(forceCreate) {
			generateSelfSignedCerts();
		}
		else {
			restoreToSelfSignedCerts();
		}

		CertificateUtil.showSSLRecommendation = false;
		CertificateUtil.getInstance().stopsslReminder();

		ITOMFosUtil itomFosUtil = ITOMFosUtil.getInstance();
		if(itomFosUtil.isMickeyFosEnabled()) {
			itomFosUtil.notifySslUpdateToPeer();
		}

		if (!NmsUtil.isHttpsEnabled()) {
			OpmStartupUtil.getInstance().setHttpsProperties("https","Enable");
			UserUtil.getInstance().showHTTPSRestartPopup();
		}

		restartRequired=true;
		isHttps = true;
	}

	/**
	 * Returns null when the file cannot be opened or holds no aliases. When aliases exist but
	 * keyEntries filters all of them out, an empty list is returned instead.
	 */
	public List<Map<String, String>> getAllAliasFromKeystore(String keystoreFile, String password, boolean keyEntries) throws Exception {

		OPMKeystore keystore = OPMKeystore.openKeystoreFile(keystoreFile, password);

		if(keystore == null)
			return null;

		Enumeration<String> aliases = keystore.getAliases();
		List<Map<String, String>> aliasList = null;
		if(aliases.hasMoreElements()) {
			aliasList = new LinkedList<>();
		}

		while (aliases.hasMoreElements()) {
			String alias = aliases.nextElement();
			if(!keyEntries || (keyEntries && keystore.isKeyEntry(alias))) {
				Map<String, String> aliasEntry = new HashMap<>(2);
				aliasEntry.put("alias", alias);
				aliasEntry.put("commonName", CertificateUtil.getInstance().getCertificateName((X509Certificate) keystore.getCertificate(alias)));

				aliasList.add(aliasEntry);
			}
		}

		return aliasList;
	}

	public CertificateChainObject processSSLCertificate(Properties userconfig, Map<String,String> uploadedFiles,String uploadType) throws Exception{

		// remove() takes the server certificate and key paths out of the map, so every value left
		// is treated as an uploaded intermediate certificate.
		String serverCertPath = uploadedFiles.remove("serverCert");
		String certKeyFile = uploadedFiles.remove("certKeyFile");

		List<String> uploadedIntermediateCertificates = new ArrayList<>(uploadedFiles.values());

		String password = userconfig.getProperty("filePassword");
		Boolean intermediateManualUpload = false;
		// Any manual intermediate upload turns off automatic download of intermediates in
		// userconfig. Without uploads, that property keeps whatever value the caller set.
		if(uploadedIntermediateCertificates!=null && !uploadedIntermediateCertificates.isEmpty()) {
			intermediateManualUpload = true;
			userconfig.setProperty("isAutoDownloadIntermediateCerts", String.valueOf(!intermediateManualUpload).toString());
		}
		userconfig.setProperty("pfxIntermediateManualUplaod", Boolean.toString(intermediateManualUpload));

		CertificateChainBuilder certImportHandler= null;

		// "certificateStore" selects the PFX builder, which reads the key from the store using the
		// password. "certificateFile" selects the DER/CRT builder, which uses the separate key
		// file.
		if("certificateStore".equals(uploadType)) {
			if(intermediateManualUpload) {
				userconfig.setProperty("pfxIntermediateManualUplaod", Boolean.toString(intermediateManualUpload));
				certImportHandler = new PFXCertificateChainBuilder(serverCertPath, password, uploadedIntermediateCertificates, userconfig);
			}else {
				certImportHandler = new PFXCertificateChainBuilder(serverCertPath, password, userconfig);
			}
		}else if ("certificateFile".equals(uploadType)) {
			if(intermediateManualUpload) {
				certImportHandler = new DEROrCRTCertificateChainBuilder(serverCertPath, certKeyFile, uploadedIntermediateCertificates, userconfig);
			}else {
				certImportHandler = new DEROrCRTCertificateChainBuilder(serverCertPath, certKeyFile, userconfig);
			}
		}

		CertificateChainObject certData = certImportHandler.processRequest();

		return certData;
	}

	/**
	 * Unlike generateSelfSignedCerts, it does not empty the keystore and does not touch the
	 * truststore; it only overwrites the key entry under the role alias with the key and chain
	 * from the PKCS12 file.
	 */
	private void restoreToSelfSignedCerts() throws KeyStoreException, NoSuchAlgorithmException, CertificateException, FileNotFoundException, IOException, UnrecoverableKeyException, OperatorCreationException {
		if(!new File(CertificateConstants.OPM_PFX_PATH).exists()) {
			generateSelfSignedCerts();
		}
		String alias = CertificateConstants.getCertAlias(NmsUtil.getServerRole());
		// The PFX file is opened with the keystore password, the same one generateSelfSignedCerts
		// uses when it writes that file.
		OPMKeystore opmGeneratedPFX = new OPMKeystore(CertificateConstants.OPM_PFX_PATH, getKeyStorePass(),"PKCS12");

		PrivateKey key = opmGeneratedPFX.getKey(alias);
		Certificate[] chain = opmGeneratedPFX.getCertificateChain(alias);

		OPMKeystore opmKeystore = new OPMKeystore(getKeyStorePath(),getKeyStorePass());
		opmKeystore.setKeyEntry(alias, key, chain);
		opmKeystore.saveKeystore();
	}

	/**
	 * One key pair and certificate are written to three stores in turn: the truststore, the
	 * emptied main keystore, and the PKCS12 file that restoreToSelfSignedCerts reads later. A
	 * failure partway leaves the earlier stores already saved.
	 */
	public void generateSelfSignedCerts() throws NoSuchAlgorithmException, OperatorCreationException, CertificateException, IOException, KeyStoreException, FileNotFoundException {

		KeyPair keyPair = generateKeyPair(keySize);
		Certificate cert = generateSelfSignedCertificate(keyPair);
		String alias = CertificateConstants.getCertAlias(NmsUtil.getServerRole());

		//Add self Signed certificate to truststore
		OPMKeystore opmTruststore = new OPMKeystore(getTrustStorePath(), getTrustStorePass());
		opmTruststore.setCertificateEntry(alias, cert);
		opmTruststore.saveKeystore();

		// Add the Self signed certificate to Java KeyStore
		OPMKeystore opmKeystore = new OPMKeystore(getKeyStorePath(), getKeyStorePass());
		opmKeystore.emptyKeystore();
		opmKeystore.setKeyEntry(alias, keyPair.getPrivate(), cert);
		opmKeystore.saveKeystore();

		// Add the Self signed certificate to PKCS12 Keystore
		OPMKeystore opmGeneratedPFX = new OPMKeystore(CertificateConstants.OPM_PFX_PATH, getKeyStorePass(), "PKCS12");
		opmGeneratedPFX.setKeyEntry(alias, keyPair.getPrivate(), cert);
		opmGeneratedPFX.saveKeystore();
	}

	public KeyPair generateKeyPair(int keySize) throws NoSuchAlgorithmException {
		KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
		keyGen.initialize(keySize, new SecureRandom());
		KeyPair keypair = keyGen.generateKeyPair();
		return keypair;
	}

	public Certificate generateSelfSignedCertificate(KeyPair keyPair) throws OperatorCreationException, CertificateException, IOException, NoSuchAlgorithmException {
		// Uses a validity of 27 months and the parameters from CertificateParams.properties, with
		// the FOS host name added to the SANs when that mode is enabled.
		return generateSelfSignedCertificate(keyPair, 27, getSelfSignedCertParams());
	}

	/**
	 * Subject and issuer are the same DN, so the certificate is self-signed. Each missing property
	 * falls back to a built-in default, and a missing CN falls back to the local host name.
	 */
	public Certificate generateSelfSignedCertificate(KeyPair keyPair, int validity, Properties certParams) throws OperatorCreationException, CertificateException, IOException, NoSuchAlgorithmException {
		// current time in milliseconds
		long now = System.currentTimeMillis();
		Date startDate = new Date(now);

		// subject DN, also used as the issuer since the certificate is self-signed
		X500NameBuilder nb = new X500NameBuilder(BCStyle.INSTANCE);
		nb.addRDN(BCStyle.CN, certParams.getProperty("CN", InetAddress.getLocalHost().getHostName()))
				.addRDN(BCStyle.C, certParams.getProperty("Country", "US"))
				.addRDN(BCStyle.ST, certParams.getProperty("State", "California"))
				.addRDN(BCStyle.L, certParams.getProperty("City", "Pleasanton"))
				.addRDN(BCStyle.O, certParams.getProperty("Organization", "CalvoDex"))
				.addRDN(BCStyle.OU, certParams.getProperty("OrganizationUnit", "OpManager"));

		X500Name dnName = nb.build();

		// cert serial number taken from the current time
		BigInteger certSerialNumber = new BigInteger(Long.toString(now));

		// validity period in months
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(startDate);
		// Calendar adds whole months and clamps the day of month; with validity 27, the
		// certificate expires 27 months after it was created.
		calendar.add(Calendar.MONTH, validity);
		Date endDate = calendar.getTime();

		// use the Signature Algorithm
		String signatureAlgorithm = "SHA256WithRSA";

		// build the certificate
		ContentSigner contentSigner = new JcaContentSignerBuilder(signatureAlgorithm).build(keyPair.getPrivate());
		JcaX509v3CertificateBuilder certBuilder = new JcaX509v3CertificateBuilder(dnName, certSerialNumber, startDate, endDate, dnName, keyPair.getPublic());
		// add certificate extensions
		certBuilder.addExtension(Extension.subjectKeyIdentifier, false, new JcaX509ExtensionUtils().createSubjectKeyIdentifier(keyPair.getPublic()));

		String[] sansInParams = null;
		// The value is split on commas without trimming, so "a, b" yields " b" with its leading
		// space as a SAN entry.
		if(certParams.containsKey("SubjectAlternateNames")) {
			sansInParams = certParams.getProperty("SubjectAlternateNames").split(",");
		}

		GeneralName[] subjectAlternateNames = getSAN(certParams.getProperty("CN", InetAddress.getLocalHost().getHostName()), sansInParams);
		certBuilder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(subjectAlternateNames));
		// Only serverAuth is listed as the extended key usage.
		certBuilder.addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(KeyPurposeId.id_kp_serverAuth));
		// build the certificate holder
		return new JcaX509CertificateConverter().setProvider(bcProvider).getCertificate(certBuilder.build(contentSigner));
	}

	private Properties getSelfSignedCertParams(){
		Properties certParams = new Properties();

		// The file name is appended directly to PureUtils.confDir, so confDir must end with a
		// separator. A load failure is printed and the defaults apply to the missing keys.
		File certParamsFile = new File(PureUtils.confDir+"CertificateParams.properties");
		if(certParamsFile.exists()) {
			try {
				certParams.load(new FileInputStream(certParamsFile));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		updateSANforFOS(certParams);

		return certParams;
	}

	/**
	 * When the FOS check is on, appends the host name returned by getFosHostName(!isPrimary()) to
	 * the SAN list, adding a comma separator when needed. "a,b" becomes "a,b,<host>", "a," stays
	 * "a,<host>", and an empty value becomes just "<host>".
	 */
	private void updateSANforFOS(Properties certParams) {
		LOGGER.log(Level.INFO, "Entering OPMCertificateManager.updateSANforFOS() ");

		ITOMFosUtil itomFosUtil = ITOMFosUtil.getInstance();

		if(itomFosUtil.isMickeyFosEnabled()) {
			String san = certParams.getProperty("SubjectAlternateNames","").trim();
			if(san.length()>0 && !san.endsWith(",")) {
				san = san.concat(",");
			}
			certParams.setProperty("SubjectAlternateNames", san.concat(itomFosUtil.getFosHostName(!itomFosUtil.isPrimary())));
			LOGGER.log(Level.INFO, "OPMCertificateManager.updateSANforFOS() : SAN :: "+certParams.getProperty("SubjectAlternateNames"));

		}
	}

	public PKCS10CertificationRequest generateCertificateSigningRequest(Map<String, String> cerParams) throws OperatorCreationException, CertificateException, IOException, NoSuchAlgorithmException {

		KeyPair keyPair = generateKeyPair(keySize);

		X500NameBuilder nb = new X500NameBuilder(BCStyle.INSTANCE);
		nb.addRDN(BCStyle.CN, cerParams.get("CN"))
				.addRDN(BCStyle.C, cerParams.get("country"))
				.addRDN(BCStyle.O, cerParams.get("Organization"))
				.addRDN(BCStyle.OU, cerParams.get("OrganizationUnit"))
				.addRDN(BCStyle.ST, cerParams.get("State"))
				.addRDN(BCStyle.L, cerParams.get("City"));

		X500Name dnName = nb.build();

		// use the Signature Algorithm
		String signatureAlgorithm = "SHA256WithRSA";

		ContentSigner contentSigner = new JcaContentSignerBuilder(signatureAlgorithm).build(keyPair.getPrivate());
		PKCS10CertificationRequestBuilder certRequestBuilder = new PKCS10CertificationRequestBuilder(dnName, SubjectPublicKeyInfo.getInstance(ASN1Sequence.getInstance(keyPair.getPublic().getEncoded())));

		String[] sanInRequest = null;
		String sansRequested = cerParams.get("SAN");
		if(sansRequested != null && !sansRequested.isEmpty()) {
			JSONArray sanJSONArray = new JSONArray(sansRequested);
			List<String> sanJSONList = new ArrayList<>();
			for(int i=0;i<sanJSONArray.length();i++){
				sanJSONList.add(sanJSONArray.getString(i));
			}
			sanInRequest = sanJSONList.toArray(new String[sanJSONList.size()]);
		}
		GeneralName[] subjectAlternateNames = getSAN(cerParams.get("CN"), sanInRequest);

		// The SAN, key identifier and serverAuth extensions travel inside a PKCS#9
		// extensionRequest attribute, which is where a CA reads requested extensions from.
		ExtensionsGenerator extGen = new ExtensionsGenerator();
		extGen.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(subjectAlternateNames));
		extGen.addExtension(Extension.subjectKeyIdentifier, false, new JcaX509ExtensionUtils().createSubjectKeyIdentifier(keyPair.getPublic()));
		extGen.addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(KeyPurposeId.id_kp_serverAuth));

		certRequestBuilder.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, extGen.generate());

		PKCS10CertificationRequest csr = certRequestBuilder.build(contentSigner);

		PemObject csrPem = new PemObject("CERTIFICATE REQUEST", csr.getEncoded());
		// The CSR and its private key go to fixed names in the temp directory, replacing files
		// left by an earlier request. The key is written as a PKCS#8 "PRIVATE KEY" PEM block.
		PemWriter csrWriter = new PemWriter(new FileWriter(new File(PureUtils.rootDir + File.separator + "temp" + File.separator + "OpManager.csr")));
		csrWriter.writeObject(csrPem);
		csrWriter.close();

		PemWriter privateKeyWriter = new PemWriter(new FileWriter(new File(PureUtils.rootDir + File.separator + "temp" + File.separator + "OpManager_server.key")));
		privateKeyWriter.writeObject(new PemObject("PRIVATE KEY", keyPair.getPrivate().getEncoded()));
		privateKeyWriter.close();

		return csr;
	}

	private GeneralName[] getSAN(String commonName, String[] sanInRequest) {
		Set<String> sanList = new HashSet<>();
		sanList.add(commonName);
		if (sanInRequest != null && sanInRequest.length > 0) {
			for (String san : sanInRequest) {
				sanList.add(san);
			}
		}

		GeneralName[] subjectAlternateNames = new GeneralName[sanList.size()];
		int i = 0;
		for (String SAN : sanList) {
			GeneralName generalName;
			if (IPAddress.isValid(SAN)) {
				generalName = new GeneralName(GeneralName.iPAddress, SAN);
			} else {
				generalName = new GeneralName(GeneralName.dNSName, SAN);
			}
			subjectAlternateNames[i++] = generalName;
		}

		return subjectAlternateNames;
	}

	/**
	 * Reports the in-memory flag only; after an import it is true even though the server serves
	 * HTTPS only after a restart.
	 */
	public boolean iscurrentSchemeHttps() {
		return isHttps;
	}

	/**
	 * Flips the flag without touching the keystore properties cleared or kept by the constructor.
	 */
	public void toggleHttpState() {
		isHttps = !isHttps;
	}

	public String getTrustStorePath() {
		return trustStorePath;
	}

	public String getTrustStorePass() {
		return trustStorePass;
	}

	public String getKeyStorePath() {
		return keyStorePath;
	}

	public String getKeyStorePass() {
		return keyStorePass;
	}
}
