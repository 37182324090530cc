/*
 * Downloads the plugin installer without user interaction, and records each step in the audit log
 * and the installer status. download() first calls getTargetSiteDetails(), which fetches a URL
 * template through getCreatorURL(), fills in build, OS and architecture, and parses the JSON
 * reply. It then checks the package name and checksum, stores the checksum, streams the file into
 * the plugin folder through getFile(), and marks it executable. Every HTTPS call goes through
 * getHttpsURLConnection(), which applies the configured proxy and its credentials.
 */
package com.adventnet.me.appmanager.install;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.me.appmanager.CommonUtil;

import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.server.util.ProxyUtil;
import com.adventnet.me.opmanager.server.whitelist.handler.WhitelistHandler;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.bind.DatatypeConverter;

import org.json.JSONException;
import org.json.JSONObject;

public class SilentDownload {
	
	/**
	 * URL template from getCreatorURL(), cached across calls. Once getTargetSiteDetails() has
	 * substituted the placeholders, the stored string has none left, so later calls reuse the
	 * first substitution.
	 */
	public static String creatorAPI = null;
	/**
	 * Set by each download() from the reply; it is also used in the error and log messages of that
	 * call.
	 */
	static String downloadUrl = null;
	
	/**
	 * Returns the downloaded installer, or throws APMPluginInstallerException after setting a
	 * DOWNLOAD_ERROR status. The edition argument is not read here.
	 */
	public static File download(APMPluginConstants.EDITIONS edition) throws Exception  {
		OpManagerLogger.printLog(1,"SilentDownload.download() | Going to get target download site details from ZCreator");
		JSONObject metaJson = getTargetSiteDetails();
		// Only a reply whose "code" equals 3000 is accepted. A null reply, from an unparsable or
		// non-200 response, falls through to the error at the end of the method.
		if (metaJson!=null && metaJson.has("code") && metaJson.getInt("code") == 3000) {
			// Only the first element of the "data" array is used.
			JSONObject dataObj = metaJson.getJSONArray("data").getJSONObject(0);
			downloadUrl = dataObj.getString("Package_Location");
					
			String packageName = dataObj.getString("Package_Name");
			
			// matches() requires the whole string to fit. For example,
			// "CalvoDex_OpManager_APM_PlugIn_64bit.bin" passes, while a name with a directory
			// prefix fails. The checksum must be letters and digits only, which includes an empty
			// string.
			if (isRegexMatched(packageName, "^CalvoDex_OpManager_APM_PlugIn(_64bit)?.(exe|bin){1}") && isRegexMatched(dataObj.getString("Checksum_Value"), "^[a-zA-Z0-9]*$")) {
				// The checksum is persisted before the download starts, so it is stored even if
				// the download later fails.
				updateChecksumValue(dataObj.getString("Checksum_Value"));
				File apmPluginPath = new File(APMPluginConstants.PLUGIN_CONF_FOLDER_PATH);
				if (!apmPluginPath.exists()) {
					OpManagerLogger.printLog(1,"SilentDownload.download() | Creating APMPlugin folder under OpManager");
					// mkdir creates only the last folder level, and its result is not checked.
					apmPluginPath.mkdir();
				}			
				OpManagerLogger.printLog(1,"SilentDownload.download() | Proceeding to download APM Plugin using the URL: "+downloadUrl);
				
				long downloadTime = System.currentTimeMillis();
				
				// Built from the canonical folder path, so ".." can only remain here if
				// packageName itself introduced it.
				String installerPath = new StringBuilder(new File(APMPluginConstants.PLUGIN_CONF_FOLDER_PATH).getCanonicalPath()).append(File.separator).append(packageName).toString();
				if (installerPath.indexOf("..\\") != -1 || installerPath.indexOf("../") != -1) {
					OpManagerLogger.printLog(1,"SilentDownload.download() | Found an absolute path after appending packageName, this could lead to File path traversal : "+installerPath);
					DownloadAndInstallAPMPlugin.getInstance().updateStatus(APMPluginConstants.STATUS.DOWNLOAD_ERROR, "Found an absolute path after appending packageName, this could lead to File path traversal : "+installerPath);
					throw new APMPluginInstallerException(5288, NmsUtil.GetString("apm.silent.download.security.error"));
				}
				
				// The same property set is reused for every audit entry of this download. Only
				// TIME, DESCRIPTION and LEVEL change per outcome.
				Properties auditProps = new Properties();
	    		auditProps.put("OPERATIONID", OpManagerServerUtil.auditOperations.get("webclient.audit.apmplugin.download")+"");
	    		auditProps.put("USERNAME", Objects.toString(DownloadAndInstallAPMPlugin.getInstance().getTriggereduserName(), ""));
	    		auditProps.put("CLIENTADDRESS", Objects.toString(DownloadAndInstallAPMPlugin.getInstance().getTrigggeredHostAddrr(), ""));
	    		
				File installer = null;
				// Both exception types are audited as a failure with level 1 and then rethrown
				// unchanged, so the caller still sees the original error.
				try {
					installer = getFile(downloadUrl, installerPath);
				} catch (IOException excep) {
					auditProps.put("TIME", System.currentTimeMillis()+"");
		 			auditProps.put("DESCRIPTION", NmsUtil.GetString("webclient.audit.apmplugin.download.failure"));
		 			auditProps.put("LEVEL", 1);
		 			AuditUtil.getInstance().auditEntry(auditProps);
					
					throw excep;
				}
				catch (APMPluginInstallerException exc) {
					auditProps.put("TIME", System.currentTimeMillis()+"");
		 			auditProps.put("DESCRIPTION", NmsUtil.GetString("webclient.audit.apmplugin.download.failure"));
		 			auditProps.put("LEVEL", 1);
		 			AuditUtil.getInstance().auditEntry(auditProps);
					
					throw exc;
				}
				
				// A null result covers a non-200 response and a target path that falls outside the
				// plugin folder. Both are reported as a connection error that includes the
				// manual-download URL in quotes.
				if(installer == null) {
					auditProps.put("TIME", System.currentTimeMillis()+"");
		 			auditProps.put("DESCRIPTION", NmsUtil.GetString("webclient.audit.apmplugin.download.failure"));
		 			auditProps.put("LEVEL", 1);
		 			AuditUtil.getInstance().auditEntry(auditProps);
		 			
					DownloadAndInstallAPMPlugin.getInstance().updateStatus(APMPluginConstants.STATUS.DOWNLOAD_ERROR, "Unable to download installer from "+ downloadUrl);
					throw new APMPluginInstallerException(5287, NmsUtil.GetString("apm.silent.download.connection.error")+MessageFormat.format(NmsUtil.GetString("apm.silent.manual.download.message"), new StringBuffer("'").append(downloadUrl).append("'").toString()));
				}
				
				auditProps.put("TIME", System.currentTimeMillis()+"");
	 			auditProps.put("DESCRIPTION", NmsUtil.GetString("webclient.audit.apmplugin.download.success"));
	 			auditProps.put("LEVEL", 3);
	 			AuditUtil.getInstance().auditEntry(auditProps);
	 			
				// Elapsed time in milliseconds, logged as whole seconds. For example, 95400 ms is
				// logged as 95.
				downloadTime = System.currentTimeMillis() - downloadTime;
				OpManagerLogger.printLog(1,"SilentDownload.download() | APM Plugin download completed | Time taken to download : "+(downloadTime / 1000) + " seconds | Going to update permission for downloaded binary");
				// Whitelisting runs on Windows only. Its failure is logged and does not stop the
				// download from being returned.
				try {
					OpManagerLogger.printLog(1,"SilentDownload.download() | Downloaded file : "+installer.getCanonicalPath() + " | File size in bytes : "+installer.length());
					if(CommonUtil.isWindows) {
						OpManagerLogger.printLog(1,"SilentDownload.download() | Proceeding to whitelist the downloaded exe");
						WhitelistHandler.getInstance().addNewWhitelistedFile("APMPlugin", packageName, "Whitelisted");
					}
				}
				catch(Exception excep) {
					excep.printStackTrace();
					OpManagerLogger.printLog(1,"SilentDownload.download() | Exception while whitelisting the downloaded binary | An entry might have found for the same file in Whitelist module | Hence, customer needs to manually whitelist this new file");
				}
								
				// Has an effect only on non-Windows systems. See updatePermissionForFile.
				updatePermissionForFile(installer.getCanonicalPath(), "755");
				return installer;
			}
			OpManagerLogger.printLog(1,"SilentDownload.download() | Regex check failed against data received from creator | packageName : "+packageName);
			DownloadAndInstallAPMPlugin.getInstance().updateStatus(APMPluginConstants.STATUS.DOWNLOAD_ERROR, "Regex check failed against data received from creator | packageName : "+packageName);
			throw new APMPluginInstallerException(5288, NmsUtil.GetString("apm.silent.download.security.error"));
		}
		DownloadAndInstallAPMPlugin.getInstance().updateStatus(APMPluginConstants.STATUS.DOWNLOAD_ERROR, "Error in fetching Target site details\nResponse received : "+metaJson);
		throw new APMPluginInstallerException(5287, NmsUtil.GetString("apm.silent.download.connection.error")+NmsUtil.GetString("apm.silent.download.compatibility.page.redirection"));
	}

	
	/**
	 * Returns the written file, or null when the server does not answer 200 or when the target is
	 * not inside the plugin folder. The connect timeout is 60 s.
	 */
	private static File getFile(String downloadUrl, String filePath) throws IOException, APMPluginInstallerException {
		URL url = new URL(downloadUrl);
		HttpsURLConnection urlc = getHttpsURLConnection(url);
		urlc.setConnectTimeout(60000);
		urlc.setRequestMethod("GET");
		if(urlc.getResponseCode()!=200)
		{
			return null;
		}
		InputStream inputStream = urlc.getInputStream();	
		File file = checkAndCreateFile(filePath);
		// Checked again here on the canonical path, after checkAndCreateFile has run.
		if (file == null || !file.getCanonicalPath().startsWith(new File(APMPluginConstants.PLUGIN_CONF_FOLDER_PATH).getCanonicalPath())) {
			return null;
		}
		FileOutputStream fileOutputStream = new FileOutputStream(file);
		try {
			// transferFrom with Long.MAX_VALUE as the limit copies until the source channel yields
			// no more bytes. The channel position starts at 0, so the file begins empty.
			ReadableByteChannel readableByteChannel = Channels.newChannel(inputStream);
			// transfer data from given readable byte channel to this channel's file 
			fileOutputStream.getChannel().transferFrom(readableByteChannel, 0, Long.MAX_VALUE);
			
		} catch (IOException e) {
			throw e;
		}finally{
			if (fileOutputStream!=null) {
				try{
					fileOutputStream.flush();
					fileOutputStream.close();
				}catch(Exception e) {e.printStackTrace();}
			}
			if (inputStream!=null) {
				try{
					inputStream.close();
				}catch(Exception e){e.printStackTrace();}
			}
			
			urlc.disconnect();
		}
		return file;
	}


	/**
	 * Returns the parsed JSON reply, or null when the server does not answer 200 or the body is
	 * not valid JSON. It throws when no template can be obtained or the connection fails.
	 */
	private static JSONObject getTargetSiteDetails() throws IOException, APMPluginInstallerException {
		OpManagerLogger.printLog(1,"SilentDownload.getTargetSiteDetails() | Going to get creator API properties from ME site");
		// getCreatorURL runs only while no template is cached. A null result from it aborts the
		// download with a connection error.
		if (creatorAPI == null && (creatorAPI = getCreatorURL())==null) {
			DownloadAndInstallAPMPlugin.getInstance().updateStatus(APMPluginConstants.STATUS.DOWNLOAD_ERROR, "Unable to get creator API details");
			throw new APMPluginInstallerException(5287, NmsUtil.GetString("apm.silent.download.connection.error")+NmsUtil.GetString("apm.silent.download.compatibility.page.redirection"));
		}
		String os = CommonUtil.isWindows ? "Windows" : "Ubuntu";
		// The JVM's data model, not the OS, decides the value. Any value other than "64" yields
		// 32.
		int osArchitecture = System.getProperty("sun.arch.data.model").equals("64") ? 64 :32;
		
		// The placeholders param1, param2 and param3 receive the build number, "Windows" or
		// "Ubuntu", and 64 or 32. For example, a 64-bit JVM on Linux replaces param2 with "Ubuntu"
		// and param3 with "64".
		creatorAPI =creatorAPI.replace("param1", OpManagerUtil.getInstance().getBuildNumber());
		creatorAPI =creatorAPI.replace("param2", os);
		creatorAPI =creatorAPI.replace("param3", String.valueOf(osArchitecture));
		OpManagerLogger.printLog(1,"SilentDownload.getTargetSiteDetails() | Executing creator API with following params : Build: "+OpManagerUtil.getInstance().getBuildNumber()+" | OS: "+os+" | osArchitecture: "+osArchitecture);
		Properties auditProps = new Properties();
		auditProps.put("OPERATIONID", OpManagerServerUtil.auditOperations.get("webclient.audit.apmplugin.hitting.creator")+"");
		auditProps.put("USERNAME", Objects.toString(DownloadAndInstallAPMPlugin.getInstance().getTriggereduserName(), ""));
		auditProps.put("CLIENTADDRESS", Objects.toString(DownloadAndInstallAPMPlugin.getInstance().getTrigggeredHostAddrr(), ""));
		
		HttpsURLConnection urlc = null;
		try {
			URL url = new URL(creatorAPI);
			urlc = getHttpsURLConnection(url);
			urlc.addRequestProperty("Accept", "application/json");
			urlc.setRequestMethod("GET");
			// A non-200 reply and an IOException are both audited as unreachable with level 2. The
			// former returns null and the latter is rethrown.
			if(urlc.getResponseCode()!=200)
			{
				auditProps.put("TIME", System.currentTimeMillis()+"");
				auditProps.put("DESCRIPTION", NmsUtil.GetString("webclient.audit.apmplugin.creator.unreachable"));
				auditProps.put("LEVEL", 2);
				AuditUtil.getInstance().auditEntry(auditProps);
				
				return null;
			}
		}
		catch (IOException ioe) {
			auditProps.put("TIME", System.currentTimeMillis()+"");
			auditProps.put("DESCRIPTION", NmsUtil.GetString("webclient.audit.apmplugin.creator.unreachable"));
			auditProps.put("LEVEL", 2);
			AuditUtil.getInstance().auditEntry(auditProps);
			
			throw ioe;
		}
		
		// The success entry is written once the status is 200, before the body is read or parsed.
		auditProps.put("TIME", System.currentTimeMillis()+"");
		auditProps.put("DESCRIPTION", NmsUtil.GetString("webclient.audit.apmplugin.creator.success"));
		auditProps.put("LEVEL", 3);
		AuditUtil.getInstance().auditEntry(auditProps);
		
		StringBuffer response = new StringBuffer();
		String apiResponseLine = null;
		BufferedReader br = new BufferedReader(new InputStreamReader(urlc.getInputStream(), "UTF-8"));
		// readLine drops the line breaks, so the lines are joined directly. JSON parsing does not
		// depend on them.
		while ((apiResponseLine=br.readLine())!=null) {
			response.append(apiResponseLine);
		}
		urlc.disconnect();
		OpManagerLogger.printLog(1,"SilentDownload.getTargetSiteDetails() | Response received from creator API | Going to parse it to JSONObject");
		JSONObject toReturn = null;
		try {
			// A parse failure is only printed, and the method returns null, which download()
			// treats as a bad reply.
			toReturn = new JSONObject(response.toString());
		} catch (JSONException jsonexc) {
			jsonexc.printStackTrace();
		}
		return toReturn;
	}
	
	
	/**
	 * Reads a properties file and returns its "compatibleVersion" value, the URL template with the
	 * param1 to param3 placeholders. It returns null on a non-200 status or when the key is
	 * missing. Connect and read timeouts are 20 s each.
	 */
	public static String getCreatorURL() throws IOException, APMPluginInstallerException {
		OpManagerLogger.printLog(1,"SilentDownload.getCreatorURL() | Going to get creator API from https://downloads.example/products/applications_manager/source/apmPluginSilentInstallation.properties");
		String url = "https://downloads.example/products/applications_manager/source/apmPluginSilentInstallation.properties";
		URL urlObj = new URL(url);
		HttpsURLConnection urlc = getHttpsURLConnection(urlObj);
		urlc.addRequestProperty("Accept", "text/html");
		urlc.setRequestMethod("GET");
		urlc.setConnectTimeout(20000);
		urlc.setReadTimeout(20000);
		if(urlc.getResponseCode()!=200)
		{
			return null;
		}
		InputStream inputStream = urlc.getInputStream();
		Properties urlProps = new Properties();
		urlProps.load(inputStream);
		urlc.disconnect();
		if (!urlProps.containsKey("compatibleVersion")) {
			OpManagerLogger.printLog(1,"SilentDownload.getCreatorURL() | Failed to get creator API | Response received : "+urlProps.toString());
			return null;
		}
		return urlProps.getProperty("compatibleVersion");
	}
	
	/**
	 * The URL must be HTTPS, because the opened connection is cast to HttpsURLConnection. Without
	 * a usable proxy the connection is direct.
	 */
	private static HttpsURLConnection getHttpsURLConnection(URL url) throws IOException {
		
		HttpsURLConnection httpsConnection = null;
		Proxy proxy = getProxyDetails();
		
		httpsConnection = (HttpsURLConnection) (proxy == null ?
				url.openConnection() :
					url.openConnection(proxy));
		
		setProxyAuthentication(httpsConnection);
		
		return httpsConnection;
	}

	/**
	 * Returns a new empty file at filePath, or null when its canonical path does not start with
	 * the plugin folder's canonical path. An existing file at that path is deleted first, so each
	 * download starts from an empty file.
	 */
	private static File checkAndCreateFile(String filePath) throws IOException {
		File file = new File(filePath);
		if (file.getCanonicalPath().startsWith(new File(APMPluginConstants.PLUGIN_CONF_FOLDER_PATH).getCanonicalPath())) {
			if(file.exists())
			{
				file.delete();
			}
			file.createNewFile();
			return file;
		}
		return null;
	}

	/**
	 * Runs "chmod -R <permission> <path>" as a separate process and waits for it. The exit code is
	 * not checked, and any exception is only printed. On Windows the method does nothing.
	 */
	private static void updatePermissionForFile(String filePath,
			String permission) {
		
		if (!CommonUtil.isWindows) {
			try {
				List<String> command = new ArrayList<String>();
				command.add("chmod");
				command.add("-R");
				command.add(permission);
				command.add(filePath);
				ProcessBuilder processbuilder = new ProcessBuilder(command);
				Process process = processbuilder.start();
				process.waitFor();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Adds a Basic Proxy-Authorization header, the Base64 of "username:password" in the platform's
	 * default charset. It is skipped when the proxy is disabled, no properties exist, or the
	 * username is an empty string. Errors are printed and the connection is left unchanged.
	 */
	private static void setProxyAuthentication(HttpsURLConnection con) {
		try {
			ProxyUtil proxyUtil = ProxyUtil.getInstance();			
			Properties proxyProps = proxyUtil.getProxyProps();			
			if(proxyUtil.isProxyEnabled() && proxyProps!=null && !"".equals(proxyProps.getProperty("username"))) {
				String userNameAndPwd = proxyProps.getProperty("username") + ":" + proxyProps.getProperty("password");
				String encodedUserNameAndPwd = DatatypeConverter.printBase64Binary(userNameAndPwd.getBytes());
				con.setRequestProperty ("Proxy-Authorization", "Basic " + encodedUserNameAndPwd);
			}			
		}catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Builds an HTTP proxy from the "host" and "port" properties. It returns null when the proxy
	 * is disabled or any step throws, for example when the port is not a number, so callers then
	 * connect directly.
	 */
	private static Proxy getProxyDetails() {
		Proxy proxy = null;
		try {
			ProxyUtil proxyUtil = ProxyUtil.getInstance();
			Properties proxyProps = proxyUtil.getProxyProps();			
			if(!(proxyUtil.isProxyEnabled() && proxyProps!=null)) {
				return null;
			}						
			proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyProps.getProperty("host"), Integer.valueOf(proxyProps.getProperty("port"))));			
		}catch(Exception ex) {
			ex.printStackTrace();
			return null;
		}
		return proxy;
	}
	
	/**
	 * The pattern is compiled on every call. matches() tests the whole string, so the "^" anchors
	 * in the callers' patterns are redundant.
	 */
	private static boolean isRegexMatched(String checkString, String regex) {
		Pattern p = Pattern.compile(regex);
		return p.matcher(checkString).matches();
	}
	
	/**
	 * Returns the CHECKSUM of the first row of the status table. It returns null when the table is
	 * empty or the query fails, since the error is only printed.
	 */
	public static String getChecksumValue()
	{
		String checkSumFromSite = null;
		try
		{
			SelectQuery sq = new SelectQueryImpl(new Table("APMPluginSilentInstallationStatus"));
			sq.addSelectColumn(new Column("APMPluginSilentInstallationStatus", "*"));
			DataObject dObject = DataAccess.get(sq);
			if (!dObject.isEmpty())
			{
				Row row = dObject.getRow("APMPluginSilentInstallationStatus");
				checkSumFromSite = (String) row.get("CHECKSUM");
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return checkSumFromSite;
	}
	
	/**
	 * The update has no criteria set, so the checksum is written to the status table's existing
	 * rows. It inserts nothing when the table is empty, and failures are only printed.
	 */
	public static void updateChecksumValue(String checksum)
	{
		try
		{
			UpdateQuery updateQuery = new UpdateQueryImpl("APMPluginSilentInstallationStatus");
			updateQuery.setUpdateColumn("CHECKSUM", checksum);
			DataAccess.update(updateQuery);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
