/*
 * Fetches and installs the certificate material used to verify patches on an installation in one
 * of three product contexts. Before downloading anything, it checks the supplied patch against the
 * current keystore. If that fails, it asks the central server for two files up to a retry limit,
 * then falls back to the certificate download in UMCertificateUtil. A central download builds
 * request details from the context's own settings and proxy configuration. It posts one request
 * per file into the verifier temp directory and runs sanity checks before and after
 * generateKeystore. The JVM-wide proxy tunneling property and default Authenticator may be changed
 * while a download runs.
 */
package com.adventnet.me.itom.framework.enterprise;

import com.adventnet.la.enterprise.FwaEEProperties;
import com.adventnet.me.itom.framework.um.UMCertificateUtil;
import com.adventnet.me.opmanager.server.util.ProxyUtil;
import com.adventnet.nfaee.util.NFAEEConstants;
import com.adventnet.nms.util.FileConstants;
import com.me.opmanager.extranet.remote.communication.fw.EEProxyServerUtil;
import com.me.opmanager.extranet.remote.communication.fw.probe.NOCServerCommAPI;
import com.me.opmanager.extranet.remote.services.probe.DistributedProbeUtil;
import com.me.opmanager.server.util.DefaultURLStreamHandlerFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * Lazily created singleton; its only instance state is static, so every caller shares the same
 * UMCertificateUtil and JVM-wide settings.
 */
public class EEPatchVerificationUtil {

	private static final Logger LOGGER = Logger.getLogger("com.adventnet.opmanager.framework");
	/**
	 * Set once inside the synchronized getInstance and returned on every later call.
	 */
	private static EEPatchVerificationUtil eePatchVerificationUtil = null;

	/**
	 * Product type constants
	 */
	private static final int OPM_CONTEXT_TYPE = 1;
	/**
	 * The context value is sent to the central server as productType and re-read from the request
	 * map to choose which identity headers to add; any other value makes downloadCertFromCentral
	 * return false.
	 */
	private static final int NFA_CONTEXT_TYPE = 2;
	private static final int FWA_CONTEXT_TYPE = 3;

	/**
	 * Shared helper that owns the temp directory, the sanity checks, keystore generation and the
	 * download status flag used by every method here.
	 */
	private static UMCertificateUtil umCertificateUtil = UMCertificateUtil.getInstance();

	private EEPatchVerificationUtil() {

	}

	/**
	 * Synchronization makes the null check and the assignment atomic, so concurrent first callers
	 * get the same object.
	 */
	public static synchronized EEPatchVerificationUtil getInstance() {

		if (eePatchVerificationUtil == null) {
			eePatchVerificationUtil = new EEPatchVerificationUtil();
		}
		return eePatchVerificationUtil;
	}

	/**
	 * Downloads patch verifiers from central or ME site based on the target product
	 * 
	 * @param productType
	 * @param ppmPath
	 * @return true/false based on successful or unsuccessful download
	 */
	public boolean downloadPatchVerifiers(int productType, String ppmPath) {

		LOGGER.log(Level.INFO, "EEPatchVerificationUtil.downloadPatchVerifiers() :: Entered");
		// The failure flag is cleared at entry and set to true only at the end, when every method
		// has failed, so a later success resets a failure left by an earlier call.
		umCertificateUtil.setVerifierDownloadStatus(false);
		// If the patch at ppmPath already verifies against the current keystore, nothing is
		// downloaded and the temp directory is not even created.
		if (umCertificateUtil.verifyPatchFromKeyStore(ppmPath)) {
			LOGGER.log(Level.INFO,
					"EEPatchVerificationUtil.downloadPatchVerifiers() :: Supplied PPM Path [ {0} ] is verified and validated with current keystore itself. "
							+ "Hence proceeding without other methods.",
					ppmPath);
			return true;
		}

		int retryCount = 0;
		boolean certFromCentralStatus = false;
		// Both limits come from system properties and are parsed with Integer.parseInt, so a
		// non-numeric value throws NumberFormatException out of this method. With the defaults,
		// delay 2 and max 3, there are up to three central attempts with two 2-second waits
		// between them.
		int retryDelayInSecs = Integer.parseInt(System.getProperty("um.verifier.retry.delay", "2"));
		int retryMaxCount = Integer.parseInt(System.getProperty("um.verifier.retry.max.count", "3"));
		LOGGER.log(Level.INFO,
				"EEPatchVerificationUtil.downloadPatchVerifiers() :: retryDelayInSecs :: {0}, retryMaxCount :: {1}",
				new Object[] { retryDelayInSecs, retryMaxCount });

		// The temp directory must exist before downloadCertFromCentral writes files into it via
		// getUMVerifierTempDir.
		umCertificateUtil.createTempDir();
		// A max count of zero or less skips the central server entirely and goes straight to the
		// fallback download.
		while (retryCount < retryMaxCount && certFromCentralStatus == false) {
			// The counter is incremented inside the log call, so the first attempt logs 1. When
			// attempt 3 of 3 fails, retryCount equals retryMaxCount, the loop logs that it is
			// giving up without sleeping, and then exits.
			LOGGER.log(Level.INFO, "EEPatchVerificationUtil.downloadPatchVerifiers() :: retryCount :: {0}", ++retryCount);

			certFromCentralStatus = downloadCertFromCentral(productType);
			LOGGER.log(Level.INFO, "EEPatchVerificationUtil.downloadPatchVerifiers() :: certFromCentralStatus :: {0}",
					certFromCentralStatus);

			if (certFromCentralStatus) {
				LOGGER.log(Level.INFO,
						"EEPatchVerificationUtil.downloadPatchVerifiers() :: Downloaded and imported certificate from central server.");
				return true;
			}
			else if (retryCount == retryMaxCount) {
				LOGGER.log(Level.SEVERE,
						"EEPatchVerificationUtil.downloadPatchVerifiers() :: Reached maximum retry count [ {0} ], hence giving up.",
						retryMaxCount);
			}
			else {
				try {
					LOGGER.log(Level.INFO,
							"EEPatchVerificationUtil.downloadPatchVerifiers() :: Going to retry in {0} seconds",
							retryDelayInSecs);
					// An interrupt only cuts this wait short; it is logged and the loop continues
					// with the next attempt.
					TimeUnit.SECONDS.sleep(retryDelayInSecs);
				}
				catch (InterruptedException e) {
					LOGGER.log(Level.SEVERE,
							"EEPatchVerificationUtil.downloadPatchVerifiers() :: Exception occurred while trying to sleep ",
							e);
				}
			}
		}

		// Reached only after every central attempt has failed; this is the last way to obtain the
		// certificate.
		if (umCertificateUtil.downloadCertificateFromME()) {
			LOGGER.log(Level.INFO,
					"EEPatchVerificationUtil.downloadPatchVerifiers() :: Online connection. Downloaded and imported certificate from calvodex site.");
			return true;
		}

		LOGGER.log(Level.SEVERE,
				"EEPatchVerificationUtil.downloadPatchVerifiers() :: Unable to download and import certificate in all possible methods. Setting download status as failed");
		// Records the failure for other users of UMCertificateUtil before a failure notification
		// is raised.
		umCertificateUtil.setVerifierDownloadStatus(true);
		umCertificateUtil.generateFailureNotification();
		return false;
	}

	/**
	 * Downloads and imports keystore file from NOC/NFA/FWA central server
	 * 
	 * @param productType
	 * @return true/false based on successful or unsuccessful download
	 */
	private boolean downloadCertFromCentral(int productType) {

		try {
			LOGGER.log(Level.INFO, "EEPatchVerificationUtil.downloadCertFromCentral() :: productType :: {0}",
					productType);
			// Collects the server address, the context-specific identity values and the per-file
			// name and content type consumed by the overloaded downloader.
			Map<String, String> requestDetailsMap = new HashMap<String, String>();
			// Stays empty when no usable proxy is configured, which makes the downloader connect
			// directly.
			Properties proxyProps = new Properties();
			if (productType == OPM_CONTEXT_TYPE) { // OpManager EE
				requestDetailsMap.put("protocol", NOCServerCommAPI.getInstance().getNOCProtocol());
				requestDetailsMap.put("hostName", NOCServerCommAPI.getInstance().getNOCServerName());
				requestDetailsMap.put("port", String.valueOf(NOCServerCommAPI.getInstance().getNOCServerPort()));
				requestDetailsMap.put("regionid", NOCServerCommAPI.getInstance().getRegionID());
				requestDetailsMap.put("authkey", DistributedProbeUtil.getAuthKey());

				if (EEProxyServerUtil.getInstance().isProxyEnabled()) {
					Properties tempProxyProps = EEProxyServerUtil.getInstance().getProxyServerProps();
					// Proxy settings are copied only when a non-empty host is present; otherwise
					// the request goes direct even though a proxy is enabled.
					if (tempProxyProps != null && !tempProxyProps.isEmpty()
							&& tempProxyProps.getProperty("host") != null
							&& !(tempProxyProps.getProperty("host").isEmpty())) {
						proxyProps.setProperty("host", tempProxyProps.getProperty("host"));
						proxyProps.setProperty("port", tempProxyProps.getProperty("port"));
						proxyProps.setProperty("username", tempProxyProps.getProperty("username"));
						proxyProps.setProperty("password", tempProxyProps.getProperty("password"));
					}
				}
			}
			else if (productType == NFA_CONTEXT_TYPE) { // NFA EE
				requestDetailsMap.put("protocol", NFAEEConstants.isHttp ? "http" : "https");
				requestDetailsMap.put("hostName", NFAEEConstants.serverIP);
				requestDetailsMap.put("port", String.valueOf(NFAEEConstants.httpsPort));
				requestDetailsMap.put("collectorid", String.valueOf(NFAEEConstants.collDetails.getCollID()));
				requestDetailsMap.put("uniqueid", NFAEEConstants.collDetails.getUniqueID());

				// No proxy is used when the central server's address is in the no-proxy host list.
				if (ProxyUtil.getInstance().isProxyEnabled()
						&& !ProxyUtil.getInstance().getNoProxyHostList().contains(NFAEEConstants.serverIP)) {
					Properties tempProxyProps = ProxyUtil.getInstance().getProxyProps();

					if (tempProxyProps != null && !tempProxyProps.isEmpty()
							&& tempProxyProps.getProperty("host") != null
							&& !(tempProxyProps.getProperty("host").isEmpty())) {
						proxyProps.setProperty("host", tempProxyProps.getProperty("host"));
						proxyProps.setProperty("port", tempProxyProps.getProperty("port"));
						proxyProps.setProperty("username", tempProxyProps.getProperty("username"));
						proxyProps.setProperty("password", tempProxyProps.getProperty("password"));
					}
				}
			}
			else if (productType == FWA_CONTEXT_TYPE) { // FWA
				Properties fwaEEProperties = FwaEEProperties.getInstance().getPropDetails();

				requestDetailsMap.put("protocol",
						fwaEEProperties.getProperty("adminserver.webserver.protocol", "http"));
				requestDetailsMap.put("hostName", fwaEEProperties.getProperty("adminserver.hostname"));
				requestDetailsMap.put("port", fwaEEProperties.getProperty("adminserver.webserver.port"));
				requestDetailsMap.put("collid", fwaEEProperties.getProperty("startIDRange"));
				requestDetailsMap.put("uid", FwaEEProperties.getInstance().getSeq());

				Properties tempProxyProps = FwaEEProperties.getInstance().getProxyDetails();
				// FWA proxy keys carry a "proxy." prefix and are mapped to the plain keys the
				// downloader reads. A missing username or password becomes an empty string. A
				// missing port is left out, which leaves three keys and so fails the downloader's
				// four-key check.
				if (tempProxyProps != null && !tempProxyProps.isEmpty()
						&& tempProxyProps.getProperty("proxy.host") != null
						&& !(tempProxyProps.getProperty("proxy.host").isEmpty())) {
					proxyProps.setProperty("host", tempProxyProps.getProperty("proxy.host"));
					if (tempProxyProps.getProperty("proxy.port") != null) {
						proxyProps.setProperty("port", tempProxyProps.getProperty("proxy.port"));
					}
					proxyProps.setProperty("username", tempProxyProps.getProperty("proxy.username", ""));
					proxyProps.setProperty("password", tempProxyProps.getProperty("proxy.password", ""));
				}
			}
			else {
				LOGGER.log(Level.SEVERE, "EEPatchVerificationUtil.downloadCertFromCentral() :: Invalid product context");
				return false;
			}

			// Set after the branch so that all three contexts send the same productType parameter.
			requestDetailsMap.put("productContext", String.valueOf(productType));
			requestDetailsMap.put("copyFileName", "calvodex.keystore");
			requestDetailsMap.put("contentType", "application/x-java-keystore");
			// The same map is reused for both downloads, with only copyFileName and contentType
			// replaced. An exception from either download jumps to the catch below and returns
			// false, so the second file is not fetched after a first-file failure.
			downloadCertFromCentral(requestDetailsMap, proxyProps);

			requestDetailsMap.put("copyFileName", "um_instance.config");
			requestDetailsMap.put("contentType", "application/octet-stream");
			downloadCertFromCentral(requestDetailsMap, proxyProps);

			/**
			 * Perform sanity check on downloaded files to ensure everything fine
			 */
			if (!umCertificateUtil.doSanityCheck(umCertificateUtil.getUMVerifierTempDir() + "calvodex.keystore")
					|| !umCertificateUtil
							.doSanityCheck(umCertificateUtil.getUMVerifierTempDir() + "um_instance.config")) {
				// Both temp files must pass the sanity check before generateKeystore is allowed to
				// run on them.
				throw new Exception("Invalid patch verification temporary files");
			}

			// Uses the verified temp files to produce the keystore and config at the FileConstants
			// paths, which are checked again below.
			umCertificateUtil.generateKeystore();

			/**
			 * Still enforcing sanity check to ensure no broken or empty files
			 * gets stuck in the original directory.
			 */
			if (!umCertificateUtil.doSanityCheck(FileConstants.CALVODEX_KEYSTORE)
					|| !umCertificateUtil.doSanityCheck(FileConstants.UM_INSTANCE_CONFIG)) {
				// Thrown inside the try, so it is logged by the catch below and the method returns
				// false, causing another retry.
				throw new Exception("Invalid patch verification files");
			}
			return true;
		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE,
					"EEPatchVerificationUtil.downloadCertFromCentral() :: Exception occurred while trying to download "
							+ "and generate keystore from Central server ",
					e);
		}
		return false;
	}

	/**
	 * Downloads file from NOC/NFA/FWA central server
	 * 
	 * @param requestDetailsMap
	 * @param proxyProps
	 * @throws Exception
	 */
	private void downloadCertFromCentral(Map<String, String> requestDetailsMap, Properties proxyProps)
			throws Exception {

		LOGGER.log(Level.INFO,
				"EEPatchVerificationUtil.downloadCertFromCentral() :: Going to download the file [ {0} ] from Central server",
				requestDetailsMap.get("copyFileName"));

		String centralURL = requestDetailsMap.get("protocol") + "://" + requestDetailsMap.get("hostName") + ":"
				+ requestDetailsMap.get("port");
		String eePatchVerifierServletURI = "/servlets/EEPatchVerificationProvider";

		// Only productType and copyFileName go in the query string; the identity values are sent
		// as request headers below.
		String requestURL = centralURL + eePatchVerifierServletURI + "?" + "productType="
				+ requestDetailsMap.get("productContext") + "&" + "copyFileName="
				+ requestDetailsMap.get("copyFileName");

		HttpURLConnection connection = null;
		InputStream inStream = null;
		FileOutputStream fileOutputStream = null;
		// Each file is written into the verifier temp directory under the same name it was
		// requested with, so the sanity checks can find it by that name.
		File downloadFile = new File(umCertificateUtil.getUMVerifierTempDir() + requestDetailsMap.get("copyFileName"));

		Proxy proxy = null;
		String tunnelingProperty = null;
		String tunnelingPropertyKey = "jdk.http.auth.tunneling.disabledSchemes";
		boolean isPropertyPresent = false;

		try {
			// A proxy is used only when exactly four proxy keys are set and the host is non-empty;
			// the port must then parse as an integer or an exception is thrown.
			if (proxyProps != null && proxyProps.size() == 4 && proxyProps.getProperty("host") != null
					&& !(proxyProps.getProperty("host").isEmpty())) {
				// The earlier value of the tunneling property is saved so the finally block can
				// put it back or remove the key.
				if (System.getProperties().containsKey(tunnelingPropertyKey)) {
					tunnelingProperty = System.getProperty(tunnelingPropertyKey);
					isPropertyPresent = true;
				}
				// An empty value means no authentication scheme is disabled for HTTPS proxy
				// tunneling in the JDK, so the Basic credentials registered by authenticate can be
				// used through the proxy. This is a JVM-wide change that lasts until the finally
				// block.
				System.setProperty(tunnelingPropertyKey, "");

				proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyProps.getProperty("host"),
						Integer.parseInt(proxyProps.getProperty("port"))));
				// Credentials are registered only when both are non-blank; otherwise the proxy is
				// used without authentication.
				authenticate(proxyProps.getProperty("username"), proxyProps.getProperty("password"));
			}

			// Any protocol other than exactly "https", including "HTTPS", takes the plain http
			// branch.
			if (requestDetailsMap.get("protocol").equals("https")) {
				connection = (HttpURLConnection) new URL(null, requestURL,
						new DefaultURLStreamHandlerFactory().createURLStreamHandler("https"))
								.openConnection(proxy == null ? Proxy.NO_PROXY : proxy);
				((HttpsURLConnection) connection).setHostnameVerifier(new HostnameVerifier() {

					@Override
					public boolean verify(String hostname, SSLSession session) {
						return true;
					}
				});
			}
			else {
				connection = (HttpURLConnection) new URL(null, requestURL,
						new DefaultURLStreamHandlerFactory().createURLStreamHandler("http"))
								.openConnection(proxy == null ? Proxy.NO_PROXY : proxy);
			}

			if (connection != null) {
				// POST is used although no body is written; the response carries the file.
				connection.setDoOutput(true);
				connection.setRequestMethod("POST");
				connection.setRequestProperty("Content-Type", requestDetailsMap.get("contentType"));

				// The identity headers depend on the product context, mirroring the keys that
				// downloadCertFromCentral(int) put into the map for that context.
				if (Integer.valueOf(requestDetailsMap.get("productContext")) == OPM_CONTEXT_TYPE) { // OpManager EE
					connection.setRequestProperty("regionid", encodeValue(requestDetailsMap.get("regionid")));
					connection.setRequestProperty("authkey", requestDetailsMap.get("authkey"));
				}
				else if (Integer.valueOf(requestDetailsMap.get("productContext")) == NFA_CONTEXT_TYPE) { // NFA EE
					connection.setRequestProperty("collectorid", requestDetailsMap.get("collectorid"));
					connection.setRequestProperty("uniqueid", requestDetailsMap.get("uniqueid"));
				}
				else if (Integer.valueOf(requestDetailsMap.get("productContext")) == FWA_CONTEXT_TYPE) { // FWA EE
					connection.setRequestProperty("collid", requestDetailsMap.get("collid"));
					connection.setRequestProperty("uid", requestDetailsMap.get("uid"));
				}

				// This call sends the request; any status other than 200 throws below, so the
				// caller sees the failure.
				int responseCode = connection.getResponseCode();
				LOGGER.log(Level.INFO, "EEPatchVerificationUtil.downloadCertFromCentral() :: responseCode :: [ {0} ]",
						responseCode);
				if (responseCode == HttpURLConnection.HTTP_OK) {
					inStream = connection.getInputStream();
					byte[] data;
					int bytesRead = 0;

					int contentLength = connection.getContentLength();
					// The server must send a fileLength header; if it is missing, parseInt fails
					// with an exception and no file is written.
					int fileLength = Integer.parseInt(connection.getHeaderField("fileLength"));
					// For example, a keystore of 40960 bytes is 40.0 KB and is accepted, while
					// 52224 bytes is 51.0 KB and is rejected. The um_instance.config limit is 20
					// KB.
					double lengthInKB = (contentLength / 1024.0);
					double maxLengthInKB = 50;
					if (requestDetailsMap.get("copyFileName").equals("um_instance.config")) {
						maxLengthInKB = 20;
					}
					LOGGER.log(Level.INFO,
							"EEPatchVerificationUtil.downloadCertFromCentral() :: contentLength [ {0} ], fileLength [ {1} ], lengthInKB [ {2} ], maxLengthInKB [ {3} ]",
							new Object[] { contentLength, fileLength, lengthInKB, maxLengthInKB });
					// The body is accepted only if the Content-Length equals the server's
					// fileLength header and does not exceed the per-file limit.
					if (contentLength == fileLength && !(lengthInKB > maxLengthInKB)) {
						data = new byte[contentLength];
						int offset = 0;
						// read may return fewer bytes than requested, so the loop continues until
						// the buffer is full or the stream ends early.
						while (offset < contentLength) {
							bytesRead = inStream.read(data, offset, data.length - offset);
							if (bytesRead == -1) {
								break;
							}
							offset += bytesRead;
						}
						// A short read is only logged; the full buffer, including its unfilled
						// zero bytes, is still written, and it is left to the later sanity check
						// to catch problems.
						if (offset != contentLength) {
							LOGGER.log(Level.SEVERE,
									"EEPatchVerificationUtil.downloadCertFromCentral() :: Read [ {0} ] bytes; Expected [ {1} ] bytes",
									new Object[] { Integer.valueOf(offset), Integer.valueOf(contentLength) });
						}

						// Overwrites any earlier copy of the file in the temp directory.
						fileOutputStream = new FileOutputStream(downloadFile);
						fileOutputStream.write(data);
						fileOutputStream.flush();
						LOGGER.log(Level.INFO,
								"EEPatchVerificationUtil.downloadCertFromCentral() :: [ {0} ] file downloaded in [ {1} ] successfully from Central Server",
								new Object[] { requestDetailsMap.get("copyFileName"), downloadFile });
					}
					else {
						LOGGER.log(Level.SEVERE,
								"EEPatchVerificationUtil.downloadCertFromCentral() :: File length exceeding the maximum limit.");
						// Both a size mismatch and an oversized body end up here, and the caller's
						// catch turns this into a failed attempt.
						throw new Exception("File length exceeding the maximum limit");
					}
				}
				else {
					LOGGER.log(Level.SEVERE,
							"EEPatchVerificationUtil.downloadCertFromCentral() :: Not able to connect the Central server for downloading the file(s) successfully.");
					throw new Exception("Invalid connection object. HTTP Status-Code " + responseCode);
				}
			}
			else {
				LOGGER.log(Level.SEVERE, "EEPatchVerificationUtil.downloadCertFromCentral() :: Connection is null.");
				throw new Exception("Invalid connection object");
			}
		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE,
					"EEPatchVerificationUtil.downloadCertFromCentral() :: Exception occurred while trying to download the file from Central server ",
					e);
			// Rethrown after logging so that downloadCertFromCentral(int) stops and returns false.
			throw e;
		}
		finally {
			// The tunneling property is restored to its saved value, or removed if it had not been
			// set, even when the download fails. The default Authenticator set by authenticate is
			// not reset here.
			if (isPropertyPresent) {
				System.setProperty(tunnelingPropertyKey, tunnelingProperty);
			}
			else {
				System.getProperties().remove(tunnelingPropertyKey);
			}

			try {
				if (fileOutputStream != null) {
					fileOutputStream.close();
				}
			}
			catch (Exception e) {
				LOGGER.log(Level.SEVERE,
						"EEPatchVerificationUtil.downloadCertFromCentral() :: Exception occured while trying to close fileOutputStream ",
						e);
			}

			try {
				if (inStream != null) {
					inStream.close();
				}
			}
			catch (Exception e) {
				LOGGER.log(Level.SEVERE,
						"EEPatchVerificationUtil.downloadCertFromCentral() :: Exception occured while trying to close inStream ",
						e);
			}

			// Runs after both streams are closed, on success or failure.
			closeConnection(connection);
		}
	}

	/**
	 * Authenticates using proxy details
	 * 
	 * @param userName
	 * @param password
	 */
	private void authenticate(final String userName, final String password) {
		// Blank or null credentials register no Authenticator, so any previously installed default
		// stays in effect.
		if (userName != null && !(userName.trim().isEmpty()) && password != null && !(password.trim().isEmpty())) {
			LOGGER.log(Level.INFO, "EEPatchVerificationUtil.authenticate() :: Going to authenticate using proxy details");
			// This replaces the JVM-wide default Authenticator, so its credentials are offered for
			// any authentication request in the process, not only this download.
			Authenticator.setDefault(new Authenticator() {

				@Override
				public PasswordAuthentication getPasswordAuthentication() {
					return new PasswordAuthentication(userName, password.toCharArray());
				}
			});
		}
	}

	/**
	 * Encodes the plain value using URL encoder
	 * 
	 * @param plainValue
	 * @return encoded value
	 */
	private String encodeValue(String plainValue) {

		try {
			// Only the regionid header value is encoded, so characters such as spaces become
			// form-encoded; for example, "a b" becomes "a+b".
			return URLEncoder.encode(plainValue, "UTF-8");
		}
		catch (UnsupportedEncodingException e) {
			LOGGER.log(Level.SEVERE,
					"EEPatchVerificationUtil.encodeValue() :: Exception occured while trying to encode the value ", e);
		}
		// Reached only if UTF-8 is reported as unsupported; in that case the raw value is sent
		// unchanged.
		return plainValue;
	}

	/**
	 * Safely closes http\https connection
	 * 
	 * @param connection
	 */
	private void closeConnection(HttpURLConnection connection) {

		LOGGER.log(Level.INFO, "EEPatchVerificationUtil.closeConnection() :: Going to close connection");
		// disconnect releases the connection.
		if (connection != null) {
			connection.disconnect();
			connection = null;
		}
	}
}
