/*
 * Runs a bundled installer silently as a child process and verifies the result. silentInstall
 * builds the command: on Windows it wraps the installer in cmd.exe /C and rewrites paths relative
 * to server.home. It then appends the arguments from getInstallerArguments. That method picks a
 * response file by edition and JVM data model, refuses it unless its canonical path lies under the
 * conf directory, and rewrites its directory and port lines in place. Call the port setters before
 * silentInstall, because their values are written into that file during the call. Every failure
 * writes a level 1 audit entry, sets an error status and throws code 5290.
 */
package com.adventnet.me.appmanager.install;

import com.adventnet.me.appmanager.CommonUtil;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Properties;

public class SilentInstallation
{
	/**
	 * Together with the JVM data model, chooses which response file is edited and passed to the
	 * installer.
	 */
	private APMPluginConstants.EDITIONS edition;
	private String probeKey = null;
	/**
	 * These defaults are written into the response file unless setWebServerPort or setSslPort
	 * change them before silentInstall runs.
	 */
	private int webServerPort = 9090;
	private int sslPort = 8443;

	public SilentInstallation(APMPluginConstants.EDITIONS edition){
		this.edition = edition;
	}

	public void setProbeKey(String key){
		probeKey = key;
	}

	public void setWebServerPort(int port){
		webServerPort = port;
	}

	public void setSslPort(int port){
		sslPort = port;
	}

	/**
	 * Returns null when the response file resolves outside the conf directory, and silentInstall
	 * treats null as failure. For a 64-bit JVM on Windows the file is APMPLUGIN_<edition>_64.iss
	 * under the plugin ISS path; on other systems it ends in .properties.
	 */
	private List<String> getInstallerArguments() throws IOException {
		List<String> arguments = new ArrayList<String>();
		// Any reported value other than "64" is treated as 32-bit.
		int osArchitecture = System.getProperty("sun.arch.data.model").equals("64") ? 64 : 32;
		File propertiesFile = new File(new StringBuilder(new File(APMPluginConstants.PLUGIN_ISS_PATH).getCanonicalPath()).append(File.separator).append("APMPLUGIN_").append(edition).append("_").append(osArchitecture).append(CommonUtil.isWindows ? ".iss" : ".properties").toString());
		String filePath = propertiesFile.getCanonicalPath();
		// Both sides are canonical, so symbolic links and ".." segments are resolved before the
		// prefix comparison.
		if(!filePath.startsWith(new File(FileConstants.CONF_DIR).getCanonicalPath())){
			OpManagerLogger.printLog(1, "SilentInstallation.getInstallerArguments() | The installer properties file path is incorrect | It should come under OpManager conf folder | File path provided: "+filePath);
			return null;
		}
		OpManagerLogger.printLog(1, "SilentInstallation.getInstallerArguments() | Installer properties path : "+filePath);
		// Windows gets -s -a -s plus a quoted -f1 option, and the path is glued to the flag. Other
		// systems get -i silent and then -f with the path as a separate argument.
		if(CommonUtil.isWindows){
			arguments.add("-s");
			arguments.add("-a");
			arguments.add("-s");
		}
		else{
			arguments.add("-i");
			arguments.add("silent");
		}
		OpManagerLogger.printLog(1, "SilentInstallation.getInstallerArguments() | Proceeding to update installer properties with build specific values");
		// The file is rewritten before its path is added, so the installer reads the current home
		// folder and ports.
		filePath = updateInstallerProperties(propertiesFile);
		if(CommonUtil.isWindows){
			// Replacing the canonical server.home prefix with "." makes the path relative to the
			// working directory that silentInstall sets. For example, C:\srv\conf\a.iss with home
			// C:\srv becomes .\conf\a.iss.
			arguments.add("-f1\""+filePath.replace(new File(System.getProperty("server.home")).getCanonicalPath(), ".")+"\"");
		}
		else{
			arguments.add("-f");
			arguments.add(filePath);
		}
		return arguments;
	}

	/**
	 * Windows-only -f2 option naming the installer's result log, made relative to server.home in
	 * the same way. It returns an empty string elsewhere, but silentInstall only adds it on
	 * Windows.
	 */
	private String getLogFileArguments() throws IOException{
		return CommonUtil.isWindows ? "-f2\""+new File(APMPluginConstants.PLUGIN_INSTALLER_LOG_FILE).getCanonicalPath().replace(new File(System.getProperty("server.home")).getCanonicalPath(), ".")+"\"" :"";
	}
	
	/**
	 * Reads every line, passes each through parseAndUpdateInstallerProperties and overwrites the
	 * same file. readLine strips the original terminators and every line gets "\n", so the
	 * rewritten file uses LF endings. A failed write is printed and not rethrown, and the path is
	 * still returned.
	 */
	private String updateInstallerProperties(File installerFile) throws IOException{
		BufferedReader lineReader = new BufferedReader(new FileReader(installerFile));
		StringBuffer fileBuffer = new StringBuffer();
		String line = null;
		while((line = lineReader.readLine()) != null){
			fileBuffer.append(parseAndUpdateInstallerProperties(line)+"\n");
		}
		// getBytes uses the platform default charset.
		byte[] b2 = fileBuffer.toString().getBytes();
		FileOutputStream fos = null;
		try{
			fos = new FileOutputStream(installerFile);
			fos.write(b2);
		}
		catch(Exception e){
			e.printStackTrace();
		}
		finally{
			if(fos != null){
				fos.close();
			}
		}
		lineReader.close();
		return installerFile.getCanonicalPath();
	}

	/**
	 * Lines are trimmed, and the first matching key prefix replaces the whole line; unmatched
	 * lines come back trimmed but otherwise unchanged. For example, with default ports,
	 * "WEB_SERVER_PORT=1234" becomes "WEB_SERVER_PORT=9090" and "szEdit2=x" becomes
	 * "szEdit2=8443". The prefix test also matches longer keys such as "szDirX".
	 */
	private String parseAndUpdateInstallerProperties(String line) throws IOException{
		line = line.trim();
		if(line.startsWith("szDir"))
			return new StringBuffer("szDir=").append(getOpManagerHome()).toString();
		else if(line.startsWith("USER_INSTALL_DIR"))
			return new StringBuffer("USER_INSTALL_DIR=").append(getOpManagerHome()).append(APMPluginConstants.FS).append("AppManager").toString();
		else if(line.startsWith("WEB_SERVER_PORT"))
			return new StringBuffer("WEB_SERVER_PORT=").append(webServerPort).toString();
		else if(line.startsWith("WEB_SERVER_SSL_PORT"))
			return new StringBuffer("WEB_SERVER_SSL_PORT=").append(sslPort).toString();
		else if(line.startsWith("szEdit1"))
			return new StringBuffer("szEdit1=").append(webServerPort).toString();
		else if(line.startsWith("szEdit2"))
			return new StringBuffer("szEdit2=").append(sslPort).toString();
		return line;
	}

	/**
	 * Blocks until the installer process exits. It then checks the exit code, on Windows the
	 * result log, and finally that an installation can be found.
	 */
	public void silentInstall(String installerPath) throws IOException, APMPluginInstallerException{
		Properties auditProps = new Properties();
		// Operation id, user and client address are set once and shared by every audit entry
		// below. A null user or address becomes an empty string.
		auditProps.put("OPERATIONID", OpManagerServerUtil.auditOperations.get("webclient.audit.apmplugin.silent.install") + "");
		auditProps.put("USERNAME", Objects.toString(DownloadAndInstallAPMPlugin.getInstance().getTriggereduserName(), ""));
		auditProps.put("CLIENTADDRESS", Objects.toString(DownloadAndInstallAPMPlugin.getInstance().getTrigggeredHostAddrr(), ""));
		// Reject installer paths containing relative traversal segments
		if(installerPath.indexOf("..\\") != -1 || installerPath.indexOf("../") != -1)
		{
			auditProps.put("TIME", System.currentTimeMillis()+"");
			auditProps.put("DESCRIPTION", NmsUtil.GetString("webclient.audit.apmplugin.silent.install.failure"));
			auditProps.put("LEVEL", 1);
			AuditUtil.getInstance().auditEntry(auditProps);
			OpManagerLogger.printLog(1, "SilentInstallation.silentInstall() | Found the installer path as absolute instead of canonical. Hence, aborting installation process " + installerPath);
			DownloadAndInstallAPMPlugin.getInstance().updateStatus(APMPluginConstants.STATUS.INSTALLATION_ERROR, "Found the installer path as absolute instead of canonical. Hence, aborting installation process " + installerPath);
			throw new APMPluginInstallerException(5290, NmsUtil.GetString("apm.silent.download.security.error"));
		}
		// Built before the run so every later failure reports the same text. Argument 0 is the
		// file name and argument 1 the folder, so /opt/x/inst.bin gives inst.bin and /opt/x. A
		// path without File.separator makes the second substring throw
		// StringIndexOutOfBoundsException.
		String errorMessage = MessageFormat.format(NmsUtil.GetString("apm.silent.installation.failed.message")+NmsUtil.GetString("apm.silent.installation.binary.location.message"), installerPath.substring(installerPath.lastIndexOf(File.separator)+1), installerPath.substring(0, installerPath.lastIndexOf(File.separator)));
		List<String> command = new ArrayList<String>();
		if(CommonUtil.isWindows){
			command.add("cmd.exe");
			command.add("/C");
			// Made relative to server.home, which becomes the process working directory.
			installerPath = installerPath.replace(new File(System.getProperty("server.home")).getCanonicalPath(), ".");
		}
		command.add(installerPath);
		// A null result means the response file was outside the conf directory.
		List<String> installerCommand = getInstallerArguments(); 
		if(installerCommand == null){
			auditProps.put("TIME", System.currentTimeMillis()+"");
			auditProps.put("DESCRIPTION", NmsUtil.GetString("webclient.audit.apmplugin.silent.install.failure"));
			auditProps.put("LEVEL", 1);
			AuditUtil.getInstance().auditEntry(auditProps);
			DownloadAndInstallAPMPlugin.getInstance().updateStatus(APMPluginConstants.STATUS.INSTALLATION_ERROR, "Problem in constructing installer arguments. Hence, aborting installation process ");
			throw new APMPluginInstallerException(5290, NmsUtil.GetString("apm.silent.download.security.error"));
		}
		command.addAll(installerCommand);
		if(CommonUtil.isWindows)
			command.add(getLogFileArguments());
		OpManagerLogger.printLog(1, "SilentInstallation.silentInstall() | Command generated for initiating silent installation : "+command.toString());
		try
		{
			ProcessBuilder processBuilder = new ProcessBuilder(command);
			// Must be the same canonical server.home that the "." replacements were taken from;
			// otherwise the relative paths point elsewhere.
			processBuilder.directory(new File(new File(System.getProperty("server.home")).getCanonicalPath()));
			Process process = processBuilder.start();
			OpManagerLogger.printLog(1, "SilentInstallation.silentInstall() | Initiated silent installation at "+new Date(System.currentTimeMillis())+" | Will wait for the process to complete");
			// The installer's output streams are not read here.
			int exitCode = process.waitFor();
			OpManagerLogger.printLog(1, "SilentInstallation.silentInstall() | Silent installation process completed at "+new Date(System.currentTimeMillis())+" with exit code : "+exitCode);
			// A non-zero exit fails at once, without consulting the installer log.
			if(exitCode != 0){
				auditProps.put("TIME", System.currentTimeMillis()+"");
				auditProps.put("DESCRIPTION", NmsUtil.GetString("webclient.audit.apmplugin.silent.install.failure"));
				auditProps.put("LEVEL", 1);
				AuditUtil.getInstance().auditEntry(auditProps);
				DownloadAndInstallAPMPlugin.getInstance().updateStatus(APMPluginConstants.STATUS.INSTALLATION_ERROR, errorMessage);
				throw new APMPluginInstallerException(5290, errorMessage);
			}
			// On Windows an exit code of 0 is not enough. The -f2 log must exist and hold
			// ResultCode=0. A ResultCode that is not an integer makes parseInt throw
			// NumberFormatException.
			if(CommonUtil.isWindows){
				File installerLog = new File(APMPluginConstants.PLUGIN_INSTALLER_LOG_FILE);
				if(!installerLog.exists()){
					auditProps.put("TIME", System.currentTimeMillis()+"");
					auditProps.put("DESCRIPTION", NmsUtil.GetString("webclient.audit.apmplugin.silent.install.failure"));
					auditProps.put("LEVEL", 1);
					AuditUtil.getInstance().auditEntry(auditProps);
					OpManagerLogger.printLog(1, "SilentInstallation.silentInstall() | Installation log not found");
					DownloadAndInstallAPMPlugin.getInstance().updateStatus(APMPluginConstants.STATUS.INSTALLATION_ERROR, errorMessage);
					throw new APMPluginInstallerException(5290, errorMessage);
				}
				Properties installerLogProps = new Properties();
				InputStream is = new FileInputStream(installerLog);
				installerLogProps.load(is);
				if(!installerLogProps.containsKey("ResultCode")){
					auditProps.put("TIME", System.currentTimeMillis()+"");
					auditProps.put("DESCRIPTION", NmsUtil.GetString("webclient.audit.apmplugin.silent.install.failure"));
					auditProps.put("LEVEL", 1);
					AuditUtil.getInstance().auditEntry(auditProps);
					OpManagerLogger.printLog(1, "SilentInstallation.silentInstall() | Result code not found from installation log");
					DownloadAndInstallAPMPlugin.getInstance().updateStatus(APMPluginConstants.STATUS.INSTALLATION_ERROR, errorMessage);
					throw new APMPluginInstallerException(5290, errorMessage);
				}
				int resultCode = Integer.parseInt(installerLogProps.getProperty("ResultCode"));
				if(resultCode != 0){
					auditProps.put("TIME", System.currentTimeMillis()+"");
					auditProps.put("DESCRIPTION", NmsUtil.GetString("webclient.audit.apmplugin.silent.install.failure"));
					auditProps.put("LEVEL", 1);
					AuditUtil.getInstance().auditEntry(auditProps);
					OpManagerLogger.printLog(1, "SilentInstallation.silentInstall() | Result code received from installation log is : "+resultCode);
					DownloadAndInstallAPMPlugin.getInstance().updateStatus(APMPluginConstants.STATUS.INSTALLATION_ERROR, errorMessage);
					throw new APMPluginInstallerException(5290, errorMessage);
				}
				try {
					if(is != null)
						is.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Checked on every platform as the final proof that the installation is in place.
			if(!CommonUtil.isAppManagerInstalled()){
				auditProps.put("TIME", System.currentTimeMillis()+"");
				auditProps.put("DESCRIPTION", NmsUtil.GetString("webclient.audit.apmplugin.silent.install.failure"));
				auditProps.put("LEVEL", 1);
				AuditUtil.getInstance().auditEntry(auditProps);
				OpManagerLogger.printLog(1, "SilentInstallation.silentInstall() | Couldn't locate proper AppManager installation");
				DownloadAndInstallAPMPlugin.getInstance().updateStatus(APMPluginConstants.STATUS.INSTALLATION_ERROR, errorMessage);
				throw new APMPluginInstallerException(5290, errorMessage);
			}
			// Status and GUI are updated before the level 3 success audit entry.
			DownloadAndInstallAPMPlugin.getInstance().updateStatus(APMPluginConstants.STATUS.INSTALLATION_COMPLETED, "Silent installation successfully completed at "+new Date(System.currentTimeMillis()));
			DownloadAndInstallAPMPlugin.sendUpdateToGUI();
			auditProps.put("TIME", System.currentTimeMillis()+"");
			auditProps.put("DESCRIPTION", NmsUtil.GetString("webclient.audit.apmplugin.silent.install.success"));
			auditProps.put("LEVEL", 3);
			AuditUtil.getInstance().auditEntry(auditProps);
		}
		catch(InterruptedException ie){
			auditProps.put("TIME", System.currentTimeMillis()+"");
			auditProps.put("DESCRIPTION", NmsUtil.GetString("webclient.audit.apmplugin.silent.install.failure"));
			auditProps.put("LEVEL", 1);
			AuditUtil.getInstance().auditEntry(auditProps);
			OpManagerLogger.printLog(1, "SilentInstallation.silentInstall() | Process interrupted while silently installing APM Plugin | "+ie.getMessage());
			DownloadAndInstallAPMPlugin.getInstance().updateStatus(APMPluginConstants.STATUS.INSTALLATION_ERROR, errorMessage);
			throw new APMPluginInstallerException(5290, errorMessage);
		}
	}

	/**
	 * Canonical plugin root, written as szDir and, with AppManager appended, as USER_INSTALL_DIR.
	 */
	private static String getOpManagerHome() throws IOException{
		return new File(APMPluginConstants.PLUGIN_ROOT_FOLDER_PATH).getCanonicalPath();
	}
}
