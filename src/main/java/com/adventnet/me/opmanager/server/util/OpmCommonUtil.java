/*
 * Collects helpers shared across the server: file copy and delete routines, host and address
 * checks, SQL text builders for device filters, threshold comparison rules, a threads.conf reader
 * and an external command runner. Many helpers are static, while the instance methods hang off a
 * lazily created singleton that caches the parsed threads.conf values, the BuildDetails row and a
 * flag for a POSTGRESQL database. getFilteredCategories hands out General, Infrastructure View and
 * Business View keys that are bare numbers or carry an iv_, vm_ or bv_ prefix. getFilteredDevices
 * turns such a key back into SQL through getFilterQuery, getIVQuery or getBVQuery. The check
 * methods resolve a condition text through the nested enums and switch on the result, and
 * executeCommand reads process output on a CommandOutputListener thread while it waits for the
 * process.
 */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.management.transaction.PreparedStatementWrapper;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.apminteg.CustomerSiteHandler;
import com.adventnet.me.opmanager.server.apminteg.IT360Util;
import com.adventnet.me.opmanager.server.category.CategoryHandler;
import com.adventnet.me.opmanager.server.category.CategoryObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.poll.PollMgr;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.store.relational.CommonPollToRelational;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.opm.util.DBParamsParser;
import com.calvodex.opmanager.server.adauthentication.WinDomainDiscoveryUtil;
import com.calvodex.opmanager.server.diagnostics.OOMErrorUtil;
import com.calvodex.opmanager.server.util.OpManagerFailoverUtil;
import com.zoho.framework.utils.crypto.CryptoUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Scanner;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utility method class, which is used to handle different typess of Operations.
 * 
 */
public class OpmCommonUtil {

	/**
	 * File separator used to build the ncm configuration path in isNCMInstalled.
	 */
	static String fs = File.separator;
	/**
	 * Cache filled by readTheConfFile; once set it is returned on every later call, even when it
	 * is empty because the file was missing.
	 */
	private Properties threadsconf;
	/**
	 * Single shared instance, created on first use by getInstance.
	 */
	private static OpmCommonUtil opmCommonUtil = null;
        /**
         * Fixed once in the constructor from the database name, so it does not change while the
         * instance lives.
         */
        private boolean isPgsqlDB;
        /**
         * Cache for getBuildDetailsFromDB; it is reused only while it is non-empty.
         */
        private Properties buildDetails = null;

        /**
         * Read by the Severity constants when that enum is initialized, so the severity numbers
         * are whatever OpManagerUtil returns at that moment.
         */
        private static final OpManagerUtil OPMUTIL = OpManagerUtil.getInstance();
        
	private OpmCommonUtil (){
            // Compares the database name case-insensitively with POSTGRESQL; any other name gives
            // false.
            isPgsqlDB = PureServerUtils.getDatabaseName().equalsIgnoreCase("POSTGRESQL") ? true : false;
        }

	/**
	 * Get an Instance of the m OpmCommonUtil Class
	 * 
	 * @return Instance of OpmCommonUtil
	 */
	public static OpmCommonUtil getInstance(){
		// The first call builds the instance and later calls return the same object, so all
		// callers share its caches.
		if(opmCommonUtil == null)
			 opmCommonUtil = new OpmCommonUtil();
		return opmCommonUtil;
	}
	
	/**
	 * Check resource name whether specified resource is localhost or not.
	 * 
	 * @param resourceName
	 *            Name of the resource.
	 * @return Value stated about the resource is localhost or not.
	 */
	public static boolean isResourceLocalHost(String resourceName) {

		if (resourceName.equalsIgnoreCase("localhost")
				|| resourceName.equals("127.0.0.1")) {
			return true;
		}
		boolean isLocal = false;
		// Any resolution failure, such as an unknown host, is swallowed and the name is treated as
		// not local.
		try {
			isLocal = InetAddress.getLocalHost().equals(InetAddress.getByName(resourceName));
		}
		catch (Exception exc) {
			
		}
		return isLocal;
	}
        
	/**
	 * Gets the  BUILD_NUMBER from the file specified by fileName.
	 * 
	 * @param fileName
	 *            Name of the file.
	 * @return String  value of BUILD_NUMBER
	 */
	public static String getBuildNumber(String fileName) {
		// Stays null when the file cannot be opened or has no BUILD_NUMBER key, so callers must
		// handle a null result.
		String buildNumber = null;
		FileInputStream fis = null;
		try {

			fis = new FileInputStream(fileName);
			Properties prop = new Properties();
			prop.load(fis);
			buildNumber = prop.getProperty("BUILD_NUMBER");

		} catch (Exception ex) {
			ex.printStackTrace();
			OpManagerLogger.printLog(3," Unable to get OpManager Version. ");
		} finally {
			// Closing happens in finally so the stream is released even when load fails.
			try {
				if (fis != null) {
					fis.close();
				}
			} catch (Exception exp) {

			}
		}
		return buildNumber;
	}

	/**
	 * Copying the source directory to destination directory.
	 * 
	 * @param srcDir
	 *            Source Directory
	 * @param dstDir
	 *            Destination Directory
	 * @param override
	 *            Override stated whether override files or not.
	 */
	public static void copyDirectory(String srcDir, String dstDir, boolean override) {

		File destFile = new File(dstDir);
		File srcFile = new File(srcDir);
		// mkdir creates only the last path level; if the parent of dstDir is missing it fails
		// quietly and each copyFile below then fails inside its own catch.
		if (!destFile.exists()) {
			destFile.mkdir();
		}
		try {
			String srcRootDir = srcDir + File.separator;
			String destRootDir = dstDir + File.separator;
			// list() returns null when srcDir is not a readable directory; the loop then throws a
			// NullPointerException that the catch prints, and nothing is copied.
			String[] listOfFiles = srcFile.list();
			for (int j = 0; j < listOfFiles.length; j++) {
				File f = new File(srcRootDir + listOfFiles[j]);
				// Directories recurse with the same override flag and plain files go through the
				// String overload of copyFile; entries that are neither are skipped.
				if (f.isDirectory()) {
					copyDirectory(srcRootDir + listOfFiles[j], destRootDir
							+ listOfFiles[j], override);
				} else if (f.isFile()) {
					copyFile(srcRootDir + listOfFiles[j], destRootDir
							+ listOfFiles[j], override);
				}
			}
		} catch (Exception exc) {
			exc.printStackTrace();
		}

	}
	public long[] getStringArrAsLongArr(String[] strArr){
		// A null array gives null; any entry that is not a decimal long throws
		// NumberFormatException to the caller, e.g. {"7","x"} fails on "x" after converting 7.
		if(strArr == null){
			return null;
		}
		long[] longArr = new long[strArr.length];
		for(int i = 0; i < strArr.length; i++){
			longArr[i] = Long.parseLong(strArr[i]);
		}
		return longArr;
	}

	/**
	 * Copy file from one location to other location
	 * 
	 * @param src
	 *            Source File
	 * @param des
	 *            Destination File
	 * @param override
	 *            Override stated whether to override the file or not
	 */
	public static void copyFile(String src, String des, boolean override) {
		// Every precondition failure below returns silently without logging, so a caller cannot
		// tell a skipped copy from a completed one.
		if ((src == null) || (des == null)) {
			return;
		}
		File source = new File(src);
		File dest = new File(des);
		// Without override an existing destination is left untouched.
		if (!override) {
			if (dest.exists()) {
				return;
			}
		}
		// The source must exist, be a regular file, be readable and also be writable; a read-only
		// source is therefore not copied.
		if ((!source.exists()) || (!source.isFile()) || (!source.canRead())
				|| (!source.canRead()) || (!source.canWrite())) {
			return;
		}
		FileInputStream fis = null;
		FileOutputStream fos = null;
		try {
			fis = new FileInputStream(source);
			// Opening the output truncates an existing destination; its parent directory must
			// already exist, or the FileNotFoundException is caught and printed.
			fos = new FileOutputStream(dest);
			byte[] buffer = new byte[1024];
			int length;
			// Copies in 1024-byte chunks until read reports the end of the stream.
			while ((length = fis.read(buffer)) > 0) {
				fos.write(buffer, 0, length);
			}
		} catch (Exception exc) {
			exc.printStackTrace();
		} finally {
			// Both streams are released in finally, and any error while closing is ignored.
			try {
				if (fis != null) {
					fis.close();
				}
				if (fos != null) {
					fos.flush();
					fos.close();
				}
			} catch (Exception exc) {
			}
		}
	}

	/**
	 * Copy file from one location to other location
	 * 
	 * @param in
	 *            Source File
	 * @param out
	 *            Destination File
	 * @param override
	 *            Override stated whether to override the file or not
	 * @throws Exception
	 */
	public static void copyFile(File in, File out, boolean override) throws Exception {
		// Uses the same preconditions as the String overload, but I/O errors here are thrown to
		// the caller instead of printed.
		if ((in == null) || (out == null)) {
			return;
		}
		if (!override) {
			if (out.exists()) {
				return;
			}
		}
		if ((!in.exists()) || (!in.isFile()) || (!in.canRead())
				|| (!in.canRead()) || (!in.canWrite())) {
			return;
		}
		// transferTo is called once, from offset 0, with the full source size.
		FileChannel sourceChannel = new FileInputStream(in).getChannel();
		FileChannel destinationChannel = new FileOutputStream(out).getChannel();
		sourceChannel.transferTo(0, sourceChannel.size(),
				destinationChannel);
		sourceChannel.close();
		destinationChannel.close();
	}
	/**
	 * To delete files and directories to which contain in the specified location.
	 * @param path directory to be deleted
	 **/
	public static void deleteDirectory(String path)
	{
		// Works depth first: each subdirectory is emptied by recursion before its own delete call,
		// because delete removes only empty directories.
		File delDirec=new File(path);
		if(delDirec.exists())
		{
			// list() is null for a plain file or an unreadable directory, in which case only the
			// path itself is deleted.
			String[] listOfFiles = delDirec.list();
			if(listOfFiles != null){
				int length = listOfFiles.length;
				for(int i=0;i<length;i++)
				{
					String innerFilePath = path+File.separator+listOfFiles[i];
					File innerFile = new File(innerFilePath);
					if(innerFile.isDirectory())
					{
						deleteDirectory(innerFilePath);
					}
					// The results of delete are ignored, so a file that cannot be removed leaves
					// its parent directory in place without any report.
					innerFile.delete();
				}

			}
			delDirec.delete();
		}
	}

	public static void deleteTempAPMLicense(String apmLicenseName,boolean isAPMLicenseUpdated){
		try{
			File file = new File(apmLicenseName);
			// The file is deleted only when isAPMLicenseUpdated is true; otherwise the call does
			// nothing.
			if(isAPMLicenseUpdated){
				if(file.exists()){
					file.delete();
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	public static void copyAPMLicense(String srcfilePath, String destfilePath){
		try{
			File apmFile = new File(destfilePath);
			// The destination is created empty first, so it exists afterwards even when the source
			// is missing.
			if(!apmFile.exists()){
				apmFile.createNewFile();
			}
			Path srcPath = Paths.get(srcfilePath);
			Path destPath = Paths.get(destfilePath);
			if(Files.exists(srcPath)){
				// Replaces the destination and then deletes the source, so the pair acts as a
				// move; if the copy throws, the source is kept.
				Files.copy(srcPath, destPath,StandardCopyOption.REPLACE_EXISTING);
				Files.delete(srcPath);
			}

		}catch(Exception ex){
			ex.printStackTrace();
		}

	}
	/**
	 * Returns the host name for the specifed ip address. 
	 * 
	 * @param ipAddress   the IP address to resolve.
	 * 
	 * @return String  the string representing the host name
	 */
	public String getHostName(String ipAddress) {
		String displayName = "";
		String tempName = "";
		try {
			// Resolves the address to its canonical name, then tries ever longer leading parts of
			// that name, such as a and then a.b for a.b.c, looking for one that resolves back to
			// the same address.
			String hostName = java.net.InetAddress.getByName(ipAddress.trim())
			.getCanonicalHostName();
			System.out.println("hostName :: " + hostName);
			String temp[] = hostName.split("\\.");
			for (int i = 0; i < temp.length; i++) {
				tempName = temp[i];
				displayName = displayName + tempName;
				System.out.println("displayName : " + displayName);
				try {
					String tempIPAddr = java.net.InetAddress.getByName(
							displayName.trim()).getHostAddress();
					System.out.println("tempIPAddr : " + tempIPAddr);
					// If the first label resolves to ipAddress it is returned as the short name;
					// if it resolves to anything else the full canonical name is returned at once,
					// so later labels are tried only after lookup failures.
					if (tempIPAddr.equals(ipAddress)) {
						return displayName;
					}
					return hostName;
				} catch (Exception ex) {
					System.out.println("ex.getMessage() = " + ex.getMessage());
					// A failed lookup whose message contains the tried name after its first
					// character adds a dot, so the next label extends it, e.g. a becomes a.b;
					// otherwise the next label is appended without a dot.
					if (ex.getMessage().indexOf(displayName) > 0) {
						displayName = displayName + ".";
					}
				}
			}
			// Reached when every partial name failed to resolve; the input address then serves as
			// the display name, as it does when the canonical lookup itself fails.
			return ipAddress;
		} catch (Exception exc) {
			exc.printStackTrace();
		}
		return ipAddress;
	}
	
	/**
	 * Check whether ncm is installed or not
	 * 
	 * @return boolean
	 */
	public static boolean isNCMInstalled()	{
		
		// PureUtils.rootDir is concatenated directly, so it must already end with a separator;
		// only the presence of server.xml is checked.
		File f = new File(PureUtils.rootDir+"ncm"+fs+"conf"+fs+"server.xml");
		if(f.exists())
			return true;
		
		return false;
	}
	/**
	 * Check whether ncm is active or not
	 * 
	 * @param conn connection object
	 * 
	 * @return boolean value whether ncm is active or not
	 */
	public static boolean isNCMActive(Connection conn){
		boolean found = false;
		try{
		// A null connection is replaced with one taken from NmsUtil.relapi.
		if(conn == null)
			conn = NmsUtil.relapi.getConnection();
		
		// Any row for the product name in the query counts as active; a query failure is printed
		// and gives false.
		String sqlString = "SELECT PROTOCOL,HOST,PORT FROM FEED_LOGIN_PARAMS WHERE PRODUCT_NAME='DeviceExpert'";
		ResultSet rs = conn.createStatement().executeQuery(sqlString);
		if(rs.next()){
			found = true;
		}
		}catch(Exception e){e.printStackTrace();}
		return found;
	}

	/**
	 * Returns sms conf file contains property sms_split
	 * 
	 * @param smsConfFile sms conf file
	 * 
	 * @return boolean value whether conf file contains the property sms_split or not.
	 */
	public static boolean getSMSSplitString(String smsConfFile)
	{
		Properties prp = new Properties();
		try
		{
			// True only for a sms_split value equal to true in any case; a missing key, any other
			// value or an unreadable file gives false.
			prp.load( new FileInputStream(smsConfFile) );
			String splitStr = prp.getProperty("sms_split");
			if(splitStr != null && splitStr.equalsIgnoreCase("true"))
				return true;
			else
				return false;
		}	
		catch(Exception exc)
		{
			exc.printStackTrace();
		}
		return false;
	}
	/**
	 * Copy file from one location to other location
	 * 
	 * @param src
	 *            Source File
	 * @param des
	 *            Destination File
	 * @param override
	 *            Override stated whether to override the file or not
	 */
	public static boolean copyFileInRestore(String src, String des, boolean override) {
		boolean isFileCopied = false;
		if ((src == null) || (des == null)) {
			return isFileCopied;
		}

		File source = new File(src);
		File dest = new File(des);
		// When the destination is missing, its parent directories are created first; des must
		// contain File.separator, otherwise substring(0, -1) throws
		// StringIndexOutOfBoundsException outside the try.
		if(!dest.exists())
		{
			File destDir = new File(des.substring(0, des.lastIndexOf(File.separator)));
			destDir.mkdirs();
		}
		// Without override an existing destination makes the method return false.
		if (!override) {
			if (dest.exists()) {
				return isFileCopied;
			}
		}
		// As in copyFile, the source must be an existing, readable and writable regular file,
		// otherwise the result is false.
		if ((!source.exists()) || (!source.isFile()) || (!source.canRead())
				|| (!source.canRead()) || (!source.canWrite())) {
			return isFileCopied;
		}
		BufferedReader bufferedreader = null;
		PrintWriter printwriter = null;
		try {
			bufferedreader = new BufferedReader(new FileReader(source));
			printwriter = new PrintWriter(new BufferedWriter(new FileWriter(dest)));
			String s2;
			// Copies line by line with println, so line endings become the platform separator and
			// a final line break is added even if the source had none; this suits text content
			// only.
			while ((s2 = bufferedreader.readLine()) != null)
			{
				printwriter.println(s2);
			}
			// Set only after the whole source was read without an exception.
			isFileCopied = true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (bufferedreader != null) {
				try {
					bufferedreader.close();
				} catch (Exception exc) {
				}
			}
			if (printwriter != null) {
				printwriter.flush();
				printwriter.close();
			}
		}
		return isFileCopied;
	}

	/**
	 * Returns comma saperated String for prepared statement 
	 * 
	 * @param arrayListObj  the object of ArrayList contains the list of the Strings which are to separate by comma.
	 * 
	 * @return String  the String which contains all the strings of arrayListObj separated by comma 
	 */
	public static String getCommaSeperatedStringForPreparedStmt(List arrayListObj) {
		String toRet = "";
		// A null or empty list gives an empty string.
		if (arrayListObj == null || arrayListObj.size() == 0) {
			return toRet;
		}

		// Produces one ? per element, e.g. three elements give ?,?,?.
		for (int j = 0; j < arrayListObj.size(); j++) {
			if (j != 0) {
				toRet += ",";
			}
			toRet += "?";
		}
		return toRet;
	}
	
	/**
	 * Returns comma saperated String of all strings in the List.
	 * 
	 * @param stringList the list of strings which are to separate by comma
	 * 
	 * @return String  the string which contains the comma separated values of all the elements in stringList.
	 */
	public static String getCommaSeperatedString(List stringList) {
		// Wraps each element's text in single quotes and joins them with commas, e.g. [a, b] gives
		// 'a','b'; null or empty input returns null, unlike the placeholder builder above, which
		// returns an empty string.
		if (stringList != null && !stringList.isEmpty()) {
			StringBuilder sb = new StringBuilder();
			int size = stringList.size();
			for (int i = 0; i < size; i++) {
				sb.append("'" + stringList.get(i) + "'");
				if (i < size - 1) {
					sb.append(",");
				}
			}
			return sb.toString();
		}
		return null;
	}
	
	
	
	public String getListAsString(List list) {
		StringBuffer buf = new StringBuffer();
		// Joins the elements with newlines and adds no trailing newline; an empty list gives an
		// empty string and a null list throws NullPointerException.
		if (list.size() > 0) {
			buf.append(list.get(0));
			for (int i = 1; i < list.size(); i++) {
				buf.append("\n").append(list.get(i));
			}
		}
		return buf.toString();
	}
	/**
	 * Returns a unique string built from the current time and a random number
	 * 
	 * @return the unique number string
	 */
	public String getUniqueNumberString() {
		// The format is milliseconds, then #, then a value from 0 to 999, e.g. 12345#678; two
		// calls in the same millisecond draw from only 1000 values.
		long currentTime = System.currentTimeMillis();
		Random random = new Random();
		return currentTime + "#" + random.nextInt(1000);
	}

	/**
	 * gets icon details for all the devices in business view
	 * 
	 * @param bviewName
	 * @return Map containing icon details of all devices in the business view
	 */
	public Map<String, String> getIconDetailsForBviewDevices(String bviewName) {
		return getIconDetailsForBviewDevices(bviewName, false);
	}
	
	public Map<String, String> getIconDetailsForBviewDevices(String bviewName,boolean isFlash) {
		ResultSet rs = null;
		PreparedStatement ps = null;
		Map<String, String> deviceNameVsIcon = new HashMap<String, String>();
		String imagesDir = "";
		try {
			// With isFlash every icon path is prefixed by /images; otherwise paths start at /.
			if(isFlash)
			{
				imagesDir = "/images";
			}
			// MapSymbol rows of the named map are joined to their ManagedObject, and the LEFT JOIN
			// keeps devices whose TYPE has no DevicePackage row, whose ICONNAME is then null.
			String deviceIconQuery = "select mo.NAME, mo.TYPE,dp.ICONNAME  from MapDB md INNER JOIN MapSymbol sym ON sym.MAPNAME=md.NAME  AND md.NAME=? INNER JOIN ManagedObject mo ON mo.NAME=sym.OBJNAME LEFT JOIN DevicePackage dp ON  mo.TYPE=dp.DEVICETYPE";

			ArrayList psStmtValues = new ArrayList();
			ArrayList psStmtValTypes = new ArrayList();

			// for MapDB
			psStmtValues.add(bviewName);
			psStmtValTypes.add(TopoDBUtil.STRING);

			rs = TopoDBUtil.getInstance().getResultSet(ps, deviceIconQuery,
					psStmtValues, psStmtValTypes);
			// Three TYPE values get fixed icons and any other uses ICONNAME, e.g. router.png with
			// isFlash gives /images/router.png, while a null ICONNAME gives the text null after
			// the slash; a repeated NAME keeps the last row's icon.
			while (rs.next()) {
				if(rs.getString("TYPE").equals("Unknown")) {
					deviceNameVsIcon.put(rs.getString("NAME"), imagesDir + "/pc.png");
				} else if(rs.getString("TYPE").equals("MOGroup")) {
					deviceNameVsIcon.put(rs.getString("NAME"), imagesDir + "/businessview.png");
				} else if(rs.getString("TYPE").equals("ESXServer")) {
					deviceNameVsIcon.put(rs.getString("NAME"), imagesDir + "/esx.png");
				} else {
				deviceNameVsIcon.put(rs.getString("NAME"), imagesDir + "/"+rs.getString("ICONNAME"));
			}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}finally {
			try { 
				OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
			}catch(Exception e) {}
		}
		return deviceNameVsIcon;
	}
	
	/**
	 * updates iconname of symbols under business view
	 * 
	 * @param mapObjects
	 * @param bviewName
	 */
	public void updateIconNameForBViewSymbolProps(Vector mapObjects, String bviewName) {
		updateIconNameForBViewSymbolProps(mapObjects,bviewName, false); 
	}
	
	public void updateIconNameForBViewSymbolProps(Vector mapObjects, String bviewName,boolean isFlash) {
		try {
			// Icon paths are looked up once for the whole view, then written into the caller's
			// Properties objects in place.
			Map<String, String> deviceNameVsIcon = getIconDetailsForBviewDevices(
					bviewName, isFlash);
			Iterator it = mapObjects.iterator();
			while (it.hasNext()) {
				Properties tempProps = (Properties) it.next();
				String className = tempProps.getProperty("className");
				String objName = tempProps.getProperty("objName");
				// Only map symbols of the named class, with a known icon and an objType of exactly
				// 14, are changed; an entry without objType that passes the first checks throws,
				// which ends the loop and leaves later entries unchanged.
				if ((className != null)
						&& (className.equals("com.adventnet.nms.mapdb.MapSymbol"))
						&& (deviceNameVsIcon.get(objName) != null)
						&& (tempProps.getProperty("objType").equals("14"))) {

					tempProps.setProperty("iconName", deviceNameVsIcon.get(objName));
				}
			}
		} catch (Exception exp) {
			exp.printStackTrace();
		}
	}

	/**
	 * get filtered categories
	 * 
	 * @return Map containing all filtered categories
	 */
	public Map getFilteredCategories() {
		// Passing null skips every optional exclusion and treats type as unset, so every section
		// is built.
		return getFilteredCategories(null);
	}
	
	
	
	/**
	 * get filtered categories
	 * 
	 * @return Map containing all filtered categories
	 */
	public Map getFilteredCategories(Properties exParams) {
		// Insertion order is kept; outside NCM mode Probes, when added, comes before General
		// because General is put last in that branch.
		Map map = new LinkedHashMap();
		Hashtable filterMap1 = new Hashtable();
		String type = null;
		if(exParams != null)
		{
			type = exParams.getProperty("type");
		}
		// NCM mode offers only filter 4 under General.
		if (NmsUtil.isNCM) {
			filterMap1.put(Integer.toString(4), NmsUtil.GetString("All Devices"));
			map.put("General", filterMap1);
		} else {
			filterMap1.put(
					Integer.toString(1),
					NmsUtil.GetString("webclient.general.allwindowsdevices"));
			filterMap1.put(
					Integer.toString(2),
					NmsUtil.GetString("webclient.general.allunixdevices"));
			filterMap1.put(
					Integer.toString(3),
					NmsUtil.GetString("webclient.general.networkingdevices"));
			
			// Layer 2 filter 6 is offered only outside server role 1 and outside standard edition,
			// and never for type group; in the other case an empty Probes section is added
			// instead.
			if (NmsUtil.getServerRole() != 1 && !NmsUtil.isOPMStandardEdition) {
				if(type == null || !type.equalsIgnoreCase("group"))
				{
					filterMap1.put(Integer.toString(6), NmsUtil.GetString("webclient.bv.connectnow.layer2devices"));
				}
			} else {
				Map probeMap = new HashMap();
	
				map.put("Probes", probeMap);
			}
			filterMap1.put(Integer.toString(4), NmsUtil.GetString("All Devices"));
			// Rack and floor filters 7 and 8 need embodyDCDevices equal to exactly true and are
			// not offered in standard edition.
			if(exParams != null && !NmsUtil.isOPMStandardEdition){
				String embodyDCDevices = exParams.getProperty("embodyDCDevices");
				if(embodyDCDevices != null && embodyDCDevices.equals("true")){
					filterMap1.put(Integer.toString(7), NmsUtil.GetString("webclient.general.allracks"));
					filterMap1.put(Integer.toString(8), NmsUtil.GetString("webclient.general.allfloors"));
				}
			}
			map.put("General", filterMap1);
		}
			
		List<CategoryObject> categories = CategoryHandler.getInstance().getAllCategoriesInfo();
		List catList = new ArrayList();
		// The _exclude_categories UI property is split on commas and compared exactly with
		// getName, without trimming, so a space after a comma becomes part of the next name.
		String categoriesToExclude = OpManagerUtil.getInstance().getUIProps().getProperty("_exclude_categories");
		if(categoriesToExclude != null && !categoriesToExclude.equals(""))
		{
			String catArr[] = categoriesToExclude.split(",");
			catList = Arrays.asList(catArr);
		}
		Hashtable filterMap2 = new Hashtable();
		for (CategoryObject category : categories) {
			String categoryName = category.getMapDisplay();
			    
			// The four flags are read again for every category; each accepts true in any case with
			// surrounding spaces.
			if(exParams != null){
				String excludeStorageStr = exParams.getProperty("excludeStorage");
				String excludeWLCStr = exParams.getProperty("excludeWLC");
				String excludeAPStr = exParams.getProperty("excludeAP");
				String excludeIPMIStr = exParams.getProperty("excludeIPMI");
				boolean excludeStorage  = (excludeStorageStr != null && excludeStorageStr.trim().equalsIgnoreCase("true")) ? true : false;
				boolean excludeWLC =  (excludeWLCStr != null && excludeWLCStr.trim().equalsIgnoreCase("true")) ? true : false;
				boolean excludeAP = (excludeAPStr != null && excludeAPStr.trim().equalsIgnoreCase("true")) ? true : false;
				boolean excludeIPMI = (excludeIPMIStr != null && excludeIPMIStr.trim().equalsIgnoreCase("true")) ? true : false;
			    // Storage exclusion checks the map display name, the others check getName, and WLC
			    // exclusion checks both, so it also removes access points.
			    if(excludeStorage && (categoryName.equals("RAID") || categoryName.equals("FCSwitch") || categoryName.equals("TapeLibrary"))){
				    continue;
			    }else if(excludeWLC && (category.getName().equals("WirelessLANController") || category.getName().equals("WirelessAccessPoint") || categoryName.equals("Meraki Controller") || categoryName.equals("SDN"))){
			    	continue;
			    }else if(excludeAP && category.getName().equals("WirelessAccessPoint")){
			    	continue;
			    }else if(excludeIPMI && category.getName().equals("IPMI")){
			    	continue;
			    }
			}
			String catName = category.getName();
			// A category is kept when no exclusions were configured or its name is not in the
			// list.
			if(catList.isEmpty() || !catList.contains(catName))
			{
				// Virtual Devices gets a vm_ key and all others an iv_ key, both followed by the
				// category id; getFilteredDevices strips either prefix and builds the same query
				// for both.
				if (categoryName.equals("Virtual Devices")) {
					filterMap2.put("vm_" + category.getCategoryID(), NmsUtil.GetString(categoryName));
				} else {
					// In NCM mode only these six display names are offered and the rest are
					// dropped.
					if (NmsUtil.isNCM) {
						if (categoryName.equals("Routers")
							|| categoryName.equals("Switches")
							|| categoryName.equals("Firewalls")
							|| categoryName.equals("Load Balancers")
							|| categoryName.equals("Wireless")
							|| categoryName.equals("Unknown")) {

						filterMap2.put("iv_" + category.getCategoryID(), NmsUtil.GetString(categoryName));
						}
					} else {
						filterMap2.put("iv_" + category.getCategoryID(), NmsUtil.GetString(categoryName));
					}
				}
			}
		}

		map.put("Infrastructure View", filterMap2);
		// Business views come back keyed by MOID and ordered by display name; the Hashtable below
		// does not keep that order.
		Map<Long, String> bViews = getSortedBusinessViews();
		Hashtable filterMap3 = new Hashtable();
		for(long bView : bViews.keySet())
		{
			filterMap3.put("bv_" + String.valueOf(bView), bViews.get(bView));
		}
		// For type group the Business View and Groups sections are left out.
		if(type == null || !type.equalsIgnoreCase("group"))
		{
			map.put("Business View", filterMap3);
			HashMap filterMap4 = LogicalGroupUtil.getInstance().getGroupNamesForFilters("device");
			map.put("Groups", filterMap4);
		}
		return map;
	}

	/**
	 * Get filtered devices based on the Filter ID
	 * 
	 * @param filterID
	 *            Filter ID
	 * @return Map containing the set of filtered devices
	 */
	public Map getFilteredDevices(String filterID) {
		String query = null;
		// Each prefix is three characters long, so substring(3) leaves the bare id, e.g. iv_12
		// gives 12.
		if (filterID.startsWith("iv_") || filterID.startsWith("vm_")) {
			query = getIVQuery(filterID.substring(3));
		} else if (filterID.startsWith("bv_")) {
			query = getBVQuery(filterID.substring(3));
		}else {
			// A key without a known prefix must be an int; otherwise NumberFormatException is
			// thrown before the try.
			query = getFilterQuery(Integer.parseInt(filterID));
		}
		ResultSet rs = null;
		LinkedHashMap map = new LinkedHashMap();
		try {
			rs = NmsUtil.relapi.query(query);
			// Column 1 is MOID and column 2 DISPLAYNAME; LinkedHashMap keeps the query's ORDER BY,
			// and a repeated MOID keeps its first position but takes the later name.
			while (rs.next()) {
				map.put(rs.getString(1), rs.getString(2));
			}
		} catch (Exception exc) {
			// Query failures are printed and the rows read so far are returned.
			exc.printStackTrace();
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception exp1) {
					// Exception handled
				}
			}
		}
		return map;
	}

	/**
	 * Method to get VM query. 
	 * 
	 * @return String Returns VM query.
	 */
	public static String getVMQuery(){
		// Lists virtual machine objects by MOID and DISPLAYNAME through the VIEntityMOMap link
		// table; no ordering or user filter is applied.
		String query = "select MOID,DISPLAYNAME from VMProperties join VIEntityMOMap"+
		" on VIEntityMOMap.ENTITY_ID=VMProperties.VM_ID join ManagedObject on VIEntityMOMap.MO_ID=ManagedObject.MOID";
		return query;
	}
	
	/**
	 * Method to get Infrastructure View query. 
	 * 
	 * @return String Returns Infrastructure View query.
	 */
	public static String getIVQuery(String catID) {
		
        // catID goes through Long.parseLong before it is concatenated, so a non-numeric id throws
        // NumberFormatException instead of reaching the SQL.
        StringBuffer sb = new StringBuffer(
            "select MOID, DISPLAYNAME from ManagedObject mo INNER JOIN OpManagerObject oo ON mo.NAME = oo.NAME INNER JOIN CategoryDefinition cd ON oo.CATEGORY = cd.CATEGORYNAME and CATEGORYID = "+Long.parseLong(catID));
		           // The user filter is appended right after the join condition, before any site
		           // clause.
		           sb.append(" "+OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("mo.NAME",APIUtil.getInstance().getUserName()));
		
		       if(IT360Util.isSPEdition){
		    	   // The site scope comes from siteId, or else from allSiteIds with its first and
		    	   // last characters removed, e.g. (3,5) becomes 3,5; with neither value the
		    	   // clause reads SITEID in (null).
		    	   Properties csProps = CustomerSiteHandler.getCSProperties(); 
		           String siteId = csProps.getProperty("siteId");
		    	   if(siteId == null){
		               String siteIds = csProps.getProperty("allSiteIds");
		               if((siteIds != null) && !(siteIds.equals(""))){
		                   siteId = siteIds.substring(1, siteIds.length()-1);
		               }
		           }
		    	   sb.append(" AND mo.SITEID in ("+siteId+") ");
		       }
        sb.append(" order by DISPLAYNAME");
        return sb.toString();
    }
	
	/**
	 * Method to get Remote Probe query. 
	 * 
	 * @return String Returns Remote Probe query.
	 */
	public static String getProbeQuery(String probeId) {
        // Here the user filter text sits between the join and the WHERE clause; probeId is trimmed
        // and parsed as a long, so surrounding spaces are allowed but any other text throws.
        StringBuffer sb = new StringBuffer("select MOID, DISPLAYNAME from ManagedObject mo INNER JOIN OpManagerObject oo ON mo.NAME = oo.NAME "+OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("mo.NAME",APIUtil.getInstance().getUserName())+" Where mo.SITEID="+Long.parseLong(probeId.trim()));
        return sb.toString();
    }

	/**
	 * Method to get Business View query.
	 * 
	 * @return String Returns Business View query.
	 */
	public static String getBVQuery(String bvID) {
		// The subselect turns the view's MOID into its NAME, GroupTable supplies the members, and
		// members whose type is MOGroup are left out.
		String query = "select MOID,DISPLAYNAME from ManagedObject mo, GroupTable gt where mo.NAME=gt.MEMBERNAME and gt.NAME=(select NAME from ManagedObject where MOID="
				+ Long.parseLong(bvID) + ") and type!='MOGroup' order by DISPLAYNAME";
		return query;
	}

	
	public static String getLogicalGroupQuery(String groupID) {
		// The IN list comes from LogicalGroupUtil for the parsed group id; devices in any group of
		// that list are returned, so a device in two listed groups appears twice.
		String query = "select mo.MOID,DISPLAYNAME from ManagedObject mo INNER JOIN  LOGICALGROUPTODEVICE LGD ON LGD.MOID=mo.MOID where LGD.GROUPID in "
				+ "("+LogicalGroupUtil.getInstance().getLogicalGroupChildGroups(Long.parseLong(groupID))+") order by DISPLAYNAME";
		return query;
	}
	
	/**
	 * Method to get Filter query.
	 * 
	 * @return String Returns Filter query.
	 */
	public static String getFilterQuery(int filterID) {
		String query = null;
		// ilike gives case-insensitive matching on POSTGRESQL; other databases get plain like.
		String likeStr = (PureServerUtils.getDatabaseName().equalsIgnoreCase("POSTGRESQL")) ? "ilike" : "like";

        String queryFilterIfBVUser = OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("mo.NAME",
                                                                                             APIUtil.getInstance().getUserName());

		StringBuffer sb = new StringBuffer("select MOID,DISPLAYNAME from ManagedObject ");
		sb.append("mo inner join OpManagerObject oo on mo.NAME=oo.NAME " +queryFilterIfBVUser );
		// Filters 1, 2, 3 and 5 add a condition; any other id, including 4, adds none and returns
		// every device the user filter allows.
		switch (filterID) {
			case 1: sb.append(" and VENDORID = (select VENDORID from VENDORDETAILS where NAME='Microsoft')");
					break;
			// '%linux' matches any type ending in linux, plus the listed exact types.
			case 2: sb.append(" and (type "+likeStr+" '%linux' or type in ('Solaris', 'HP-UX', 'HP-UX System', 'IBM AIX', 'IBM X'))");
					break;
			// Covers the four listed categories and any category whose parent, through
			// ParentCategory, is one of them.
			case 3: sb.append(" and (CATEGORY IN('Router','Firewall','Switch','Wireless') or CATEGORY IN (select CATEGORYNAME from CategoryDefinition cd, ParentCategory pd where cd.CATEGORYID=pd.CATEGORYID and "
							+ "PARENTNAME IN('Router','Firewall','Switch','Wireless')))");
					break;
			case 5: sb.append(" and mo.TYPE!='unknown' and (CATEGORY IN('Desktop','DomainController','Server') or CATEGORY IN (select CATEGORYNAME from CategoryDefinition cd, ParentCategory pd where "
							+ "cd.CATEGORYID=pd.CATEGORYID and PARENTNAME IN('Desktop','DomainController','Server')))");
					break;
		}
        // Uses the same site scope rule as getIVQuery, applied to SITEID without a table alias.
        if(IT360Util.isSPEdition){
			Properties csProps = CustomerSiteHandler.getCSProperties(); 
			String siteId = csProps.getProperty("siteId");
			if(siteId == null){
			    String siteIds = csProps.getProperty("allSiteIds");
			    if((siteIds != null) && !(siteIds.equals(""))){
			        siteId = siteIds.substring(1, siteIds.length()-1);
			    }
			}
			sb.append(" AND SITEID in ("+siteId+") ");
		}
		sb.append(" order by DISPLAYNAME");
		query = sb.toString();
		return query;
	}

	public String getInputStreamAsString(ByteArrayInputStream is) {
		// Reads line by line and appends a newline after each line, so a non-empty result always
		// ends with a newline and CR LF pairs become LF.
		Scanner s = new Scanner(is);
		StringBuilder sb = new StringBuilder();
		while (s.hasNextLine()) {
			sb.append(s.nextLine()).append("\n");
		}
		return sb.toString();
	}
	public static boolean checkServerIsRunning(String host,String port,boolean isHttps) {
		try {
			// The servlet path is fixed; host and port are used as given, and isHttps selects the
			// scheme.
			URL url = new URL((isHttps?"https://":"http://")+host+":"+port+"/unauthenticatedservlets/com.adventnet.nms.servlets.ConnectionCheckServlet");
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			// Both timeouts come from server parameters with a 60000 ms default; a negative
			// setting makes the setter throw IllegalArgumentException, which is caught and
			// reported as not running.
			conn.setConnectTimeout(getConnectTimeout());
			conn.setReadTimeout(getReadTimeout());
			InputStream content = conn.getInputStream();
			BufferedReader in = new BufferedReader(new InputStreamReader(content));
			String line = null;
			// Reading stops at the first line containing Successfully; reaching the end without it
			// still returns true, so any readable response counts as running.
			while((line = in.readLine()) != null) {
				if(line.indexOf("Successfully") != -1) {
					break;
				}
			}
		} catch (Exception e) {
			OpManagerLogger.printLog(3,(isHttps?"https://":"http://")+host+":"+port+" is not running. Error Message. "+e.getMessage());
			return false;
		}

		return true;
	}
	
	public static int getConnectTimeout(){
		int conTimeout=60000;
		// A missing or empty parameter keeps 60000 ms, and a non-integer value such as 30s also
		// falls back to 60000.
		String timeout = NmsUtil.getParameter("CENTRAL_CONNECTION_WAIT_TIMEOUT");
		if(timeout != null && timeout.length() > 0){
			try{
				conTimeout = Integer.parseInt(timeout);
			}catch(Exception ex){
				conTimeout = 60000;//if timeout value is not proper number					
			}
		}
		return conTimeout;
	}

	public static int getReadTimeout(){
		int readTimeout=60000;
		// Applies the same parsing rule as getConnectTimeout to the parameter name shown here.
		String timeout = NmsUtil.getParameter("CENTRAL_CONNECTION_READ_TIMEOUTT");
		if(timeout != null && timeout.length() > 0){
			try{
				readTimeout = Integer.parseInt(timeout);
			}catch(Exception ex){
				readTimeout =60000;//if timeout value is not proper number					
			}
		}
		return readTimeout;
	}
	
	//For HotStandBy if Standby probe is running return true
	public static boolean isStandbyProbeRunning(String probeName,String serverRole) {
		return OpManagerFailoverUtil.isStandbyProbeRunning(probeName, serverRole);
		
	}
	
	public static boolean isIPValid(String ipAddress){
		if(ipAddress == null){
			return false;
		}else if((ipAddress != null) && (ipAddress.equals(""))){
			return false;
		}else if((ipAddress != null) && (ipAddress.trim().equals("0.0.0.0"))){
			return false;
		}
		// Any character other than a digit or a dot makes the text count as valid without further
		// checks, so a host name such as server1 returns true.
		char[] carr = ipAddress.toCharArray();
		for(int i=0;i<carr.length;i++){
			if(!Character.isDigit(carr[i]) && carr[i] != '.'){
				return true;
			}
		}
		StringTokenizer netTokenizer = new StringTokenizer(ipAddress, ".");
		while(netTokenizer.hasMoreTokens()){
			int octet = -1;
			String oStr = netTokenizer.nextToken();
			if((oStr != null) && (oStr.trim().equals(""))){
				return false;
			}
			try{
				// A digits-only token too long for int, e.g. 99999999999, fails to parse and
				// becomes -1, so it is rejected.
				octet = Integer.parseInt(oStr);
			}catch(Exception xp){
				octet = -1;
			}
			if(octet < 0){
				return false;
			}
			if((octet < 0) || (octet > 255)){
				return false;
			}
		}
		return true;
	}
	
	public String getUnicodeString(String uni) {
		char[] japChrArr1 = uni.toCharArray();
		String convertedString = "";
		
		for (int i = 0; i < japChrArr1.length; i++) {
			int charInt = (int) japChrArr1[i];
			// Characters below 256 are kept and every other char becomes a decimal reference, e.g.
			// char code 12354 becomes &#12354;; the two halves of a surrogate pair are written as
			// separate references.
			if (charInt < 256) {
				convertedString = convertedString + japChrArr1[i];
			} else {
				convertedString = convertedString+"&#"+charInt+";";
			}
		}
		return convertedString;
    }
	
	
	public boolean isInteger(String val) {
		try {
			// Null, the empty string, decimals and values outside the int range such as 3000000000
			// all give false.
			Integer.parseInt(val);
			return true;
		} catch (Exception ex) {
			return false;
		}
	}
	
	public Map<Long, String> getSortedBusinessViews(){
		// With false the keys are MOID longs; the boolean overload called with true keys the map
		// by NAME strings.
		return executeQuery(false);
	}
	
	public Map<String, String> getSortedBusinessViews(boolean isBview){
		return executeQuery(isBview);
	}
	
	private Map executeQuery(boolean isBview){
		Map toReturn = new LinkedHashMap();
		ResultSet rs = null;
		// isBview chooses NAME or MOID as column 1, which decides the key type stored below.
		StringBuffer sb = new StringBuffer("select "+(isBview?"NAME":"MOID")+",DISPLAYNAME from ManagedObject");
		// The filter text from BusinessViewUtil is inserted before the WHERE clause.
		sb.append(BusinessViewUtil.getInstance().getCentralBVSkipFilter("ManagedObject.NAME"));
		sb.append(" where TYPE='MOGroup' ");
		if(IT360Util.isSPEdition){
			Properties csProps = CustomerSiteHandler.getCSProperties(); 
			String siteId = csProps.getProperty("siteId");
			String custName = csProps.getProperty("custName");
        	// The site scope follows the same siteId and allSiteIds rule as getIVQuery.
        	if(siteId == null){
                String siteIds = csProps.getProperty("allSiteIds");
                if((siteIds != null) && !(siteIds.equals(""))){
                    siteId = siteIds.substring(1, siteIds.length()-1);
                }
            }
        	// Single quotes in custName are doubled before it goes inside the LIKE text; a missing
        	// custName becomes the word null through String.valueOf. Views already listed in
        	// OBJECT_SITE_MAPPING are left out.
        	sb.append(" AND NAME in (select NAME from GroupTable where Name like '%-"+String.valueOf(custName).replace("'", "''")+"_bv') AND SITEID in ("+siteId+") AND NAME NOT IN (select BVNAME from OBJECT_SITE_MAPPING) ");
		}
		sb.append("order by DISPLAYNAME");
		try {
			rs = NmsUtil.relapi.query(sb.toString());
			// LinkedHashMap keeps the DISPLAYNAME order; a failure is printed and the rows read so
			// far are returned.
			while(rs.next()){
				if(isBview){
					toReturn.put(rs.getString(1), rs.getString(2));
				}else{
					toReturn.put(rs.getLong(1), rs.getString(2));					
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch(SQLException exception ) {
				// do nothing						
			}
		}
		return toReturn;
	}
	
	/**
	 * Each constant's number comes from OPMUTIL when the enum is first initialized.
	 */
	public enum Severity {

	    CRITICAL(OPMUTIL.getCriticalSeverity()), TROUBLE(OPMUTIL.getTroubleSeverity()),
	    WARNING(OPMUTIL.getAttentionSeverity()), REARM(OPMUTIL.getClearSeverity());

	    private final int severity;

	    Severity(int severity) {
	        this.severity = severity;
	    }

	    public final int getSeverity() {
	        return severity;
	    }

	    /**
	     * Returns the first constant, in declaration order, whose number equals value, or null
	     * when none does; if two constants got the same number, the later one can never be found
	     * this way.
	     */
	    public static Severity valueOf(int value) {
			for (Severity severity : values()) {
				if (severity.getSeverity() == value) {
					return severity;
				}
			}
			return null;
	    }
	}
	
    public enum ThresholdCondition { 
        /**
         * Each constant carries the text used in threshold settings: max for GT, min for LT, then
         * equal and notEqual.
         */
        GT("max"), LT("min"),EQ("equal"),NEQ("notEqual");

	    private final String condn;

	    ThresholdCondition(String condn) {
	        this.condn = condn;
	    }
	    
	    /**
	     * Matches case-insensitively after trimming, e.g. " MAX " gives GT; no match gives null,
	     * and a null argument throws NullPointerException.
	     */
	    public static ThresholdCondition getIdentifier(String condn){
			for(ThresholdCondition thCondn: values()){
	        	if(thCondn.getValue().equalsIgnoreCase(condn.trim()))
	        		return thCondn;
	        }
	        return null;
	    }

	    public final String getValue() {
	        return condn;
	    }	    
	}
    
    /**
     * Text conditions use the spaced names shown and are matched the same way as in
     * ThresholdCondition.
     */
    public enum StringThresholdCondition { 
        CONTAINS("Contains"), NOT_CONTAINS("Not Contains"),EQUALS("Equals"),NOT_EQUALS("Not Equals"),REGEX("Regex");

	    private final String condn;

	    StringThresholdCondition(String condn) {
	        this.condn = condn;
	    }
	    
	    public static StringThresholdCondition getIdentifier(String condn){
			for(StringThresholdCondition thCondn: values()){
	        	if(thCondn.getValue().equalsIgnoreCase(condn.trim()))
	        		return thCondn;
	        }
	        return null;
	    }

	    public final String getValue() {
	        return condn;
	    }	    
	}

    public static boolean checkThresholdValue(long val, String thCondn,long thValue){
	    // An unknown condition makes getIdentifier return null, and switching on null throws
	    // NullPointerException, so the default branch is reached in form only.
	    switch(ThresholdCondition.getIdentifier(thCondn)){
	    case GT:  return val > thValue;
	    case LT:  return val < thValue;
	    case EQ:  return val == thValue;
	    case NEQ:  return val != thValue;
	   	default : return false;
	   }
    }

    /**
     * Decides when an alert clears: for max with rearm 80, val 80 gives true and 85 gives false;
     * for min the test is reversed; for equal the value must equal rearmValue; for notEqual it
     * must return to thValue.
     */
    public static boolean checkRearmValue(long val, String thCondn,long thValue,long rearmValue){
	    switch(ThresholdCondition.getIdentifier(thCondn)){
	    case GT:  return val <= rearmValue;
	    case LT:  return val >= rearmValue;
	    case EQ:  return val == rearmValue;
	    case NEQ:  return val == thValue;
	   	default : return false;
	   }
    }
    
    /**
     * Follows the same rules as the long version; EQ and NEQ use exact double equality, so 0.1 +
     * 0.2 does not equal 0.3.
     */
    public static boolean checkThresholdValue(double val, String thCondn,double thValue){
    	switch(ThresholdCondition.getIdentifier(thCondn)){
    	case GT:  return val > thValue;
    	case LT:  return val < thValue;
    	case EQ:  return val == thValue;
    	case NEQ:  return val != thValue;
    	default : return false;
    	}
    }
    
    /**
     * Double counterpart of the long rearm check, with the same rules and exact equality.
     */
    public static boolean checkRearmValue(double val, String thCondn,double thValue,double rearmValue){
    	switch(ThresholdCondition.getIdentifier(thCondn)){
    	case GT:  return val <= rearmValue;
    	case LT:  return val >= rearmValue;
    	case EQ:  return val == rearmValue;
    	case NEQ:  return val == thValue;
    	default : return false;
    	}
    }
    
    public static boolean checkTextualThresholdValue(String val,String thCondn,String thValue){
		// The case-insensitive index is computed for every condition, so val and thValue must be
		// non-null even for REGEX.
		int indexVal = val.toLowerCase().indexOf(thValue.toLowerCase());
		switch(StringThresholdCondition.getIdentifier(thCondn)){
			case CONTAINS:  return indexVal != -1;
			case NOT_CONTAINS:  return indexVal == -1;
			case EQUALS:  return val.equalsIgnoreCase(thValue);
			case NOT_EQUALS:  return !val.equalsIgnoreCase(thValue);
			// REGEX compiles thValue on each call and requires the whole of val to match,
			// case-sensitively, and an invalid pattern throws PatternSyntaxException; by contrast
			// CONTAINS with val Disk Full and thValue full finds index 5 and gives true.
			case REGEX:    Pattern thPaturn = Pattern.compile(thValue);
						   return thPaturn.matcher(val).matches();
			default : return false;
		}
    }

    public static boolean checkTextualRearmValue(String val,String thCondn,String rearmValue){
		// Mirrors the threshold check with rearmValue as the comparison text; the condition
		// applied is the one passed in, not its opposite.
		int indexVal = val.toLowerCase().indexOf(rearmValue.toLowerCase());
		switch(StringThresholdCondition.getIdentifier(thCondn)){
			case CONTAINS:  return indexVal != -1;
			case NOT_CONTAINS:  return indexVal == -1;
			case EQUALS:  return val.equalsIgnoreCase(rearmValue);
			case NOT_EQUALS:  return !val.equalsIgnoreCase(rearmValue);
			case REGEX:    Pattern rearmPaturn = Pattern.compile(rearmValue);
						   return rearmPaturn.matcher(val).matches();

			default : return false;
		}
    }
    
    public String getRearmTypeFor(String thresholdType){
    	// Maps a condition to the one used for rearm: max gives min, min gives max, and both equal
    	// and notEqual give equal; every constant has its own case, so default is reached in form
    	// only.
    	switch(ThresholdCondition.getIdentifier(thresholdType)){
	    case GT:  return ThresholdCondition.LT.getValue();
	    case LT:  return ThresholdCondition.GT.getValue();
	    case EQ:  return ThresholdCondition.EQ.getValue();
	    case NEQ:  return ThresholdCondition.EQ.getValue();
	   	default : return ThresholdCondition.GT.getValue();
    	}
    }
    
	public static Set<Severity> getSeveritiesSet(){
    	// A fresh, mutable EnumSet is built on each call and holds every severity except REARM, in
    	// declaration order.
    	Set<Severity> severitySet = EnumSet.allOf(Severity.class);
    	severitySet.remove(Severity.REARM);
    	return severitySet;
    }
	
	public boolean isMSSQLMonitor(long graphID) {
		Statement stmt = null;
		ResultSet rs = null;
		try{
			// graphID is compared with GraphToPollMap.pollid, and any row joined to mssqlgraphs
			// makes the result true; query errors give false.
			stmt = ConnectionPool.getInstance().getConnection().createStatement();
			String query = "select * from GraphToPollMap gtpm inner join mssqlgraphs sqlg on gtpm.graphid=sqlg.graphid where gtpm.pollid="+graphID;
			rs = stmt.executeQuery(query);
			if(rs.next()){
				return true;
			}
		}catch(Exception ex){
			return false;
		}
		finally {
			OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs, stmt);
		}
		return false;
	}
	
	public String getMSSQLInstanceFromPD(PolledData pd) {
		String oid = pd.getOid();
		// Splits the OID on dots: exactly three parts means the default instance, otherwise the
		// fourth part names the instance, e.g. a.b.c.INST1 gives [INST1]; fewer than three parts
		// throw NoSuchElementException.
		StringTokenizer tokens = new StringTokenizer(oid, ".");
		if (tokens.countTokens() == 3) {
			return "MSSQL Instance [DEFAULT] - ";
		} else {
			tokens.nextToken();
			tokens.nextToken();
			tokens.nextToken();
			return "MSSQL Instance ["+ tokens.nextToken()+"] - ";
		}
	}
	
	public Map getCategoryMap(){
		Map catMap = new LinkedHashMap();
		ResultSet rs = null;
		String qry = "SELECT CATEGORYNAME,MAPDISPLAY FROM CategoryDefinition";
		try{
			rs = NmsUtil.relapi.query(qry);
			while(rs.next()){
				// Keys are CATEGORYNAME and values the localized MAPDISPLAY, in the order the
				// query returns them.
				catMap.put(rs.getString(1), NmsUtil.GetString(rs.getString(2)));
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(rs != null){
				try{
					rs.close();
				}catch(Exception e){}
			}
		}
		return catMap;
	}
	
	public String isAdminUser(String userName, String domainName) {
        try{
        	// Group membership decides the role text: Administrators gives Admin, or CustomAdmin
        	// when the user is also in Customers; otherwise ReadOnly or CustomReadOnly. A lookup
        	// failure is logged and gives ReadOnly.
        	Vector groupNames = WinDomainDiscoveryUtil.getInstance().getAllGroupNames(userName, domainName);
            if(groupNames.contains("Administrators")) {
                return groupNames.contains("Customers") ? "CustomAdmin" : "Admin";
            } else {
                return groupNames.contains("Customers") ? "CustomReadOnly" : "ReadOnly";
            }
        } catch(Exception ex) {
            OpManagerLogger.printLog(1,"OpmCommonUtil : isAdminUser :: Failed to check user privilege : "+ex);
        }
        return "ReadOnly";
    }
	
	public Properties readTheConfFile() {
        // The map is cached on the first call, including a partial map after a read error and an
        // empty one when the file is missing, so later edits to the file are not seen.
        if (this.threadsconf != null) {
            return this.threadsconf;
        }
        this.threadsconf = new Properties();
        String line = null;
        File ff = new File(FileConstants.THREADS_CONF);
        if (!ff.exists()) {
            return this.threadsconf;
        }
        try (BufferedReader is = new BufferedReader(new InputStreamReader(new FileInputStream(ff)))) {
            while ((line = is.readLine()) != null) {
                if (line.trim().equals("")) {
                	continue;
                }
                // Only a # in the first column marks a comment; an indented # line is parsed like
                // any other line.
                if (line.startsWith("#")) {
                	continue;
                }
                // A data line is a name and a count separated by whitespace, e.g. datapoll 30; a
                // count outside 0 to 100, or a non-numeric one, is skipped without a log.
                StringTokenizer tok = new StringTokenizer(line);
                if (tok.countTokens() == 2) {
                    String s = tok.nextToken();
                    int numb = -1;
                    try {
                        numb = Integer.parseInt(tok.nextToken());
                    }
                    catch (NumberFormatException e) {
                    }
                    if (numb >= 0 && numb <= 100) {
                        this.threadsconf.put(s, new Integer(numb));
                    }
                    continue;
                }
                OpManagerLogger.printLog(3,"Invalid line in the conf file threads.conf :" + line);
            }
            // Every value stored above is an Integer in 0..100; lines with any other token count,
            // a non-numeric count or an out-of-range count are logged or skipped. A missing
            // datapoll, statuspoll or SAVE_POLL entry is read as 0 and is only written back when
            // LEE mode raises it.
            Integer dataPollConf = (Integer) threadsconf.get("datapoll");
            int dataPollThreadCount = (dataPollConf != null) ? dataPollConf.intValue() : 0;
            // LEE mode lifts datapoll to at least 40 and statuspoll to at least 20; values that
            // are already higher stay.
            if (NmsUtil.leeEnabled && dataPollThreadCount < 40) {
            	dataPollThreadCount = 40;
            	threadsconf.put("datapoll", dataPollThreadCount);
            }
            Integer statusPollConf = (Integer) threadsconf.get("statuspoll");
            int statusPollThreadCount = (statusPollConf != null) ? statusPollConf.intValue() : 0;
            if (NmsUtil.leeEnabled && statusPollThreadCount < 20) {
            	statusPollThreadCount = 20;
            	threadsconf.put("statuspoll", statusPollThreadCount);
            } else if (!NmsUtil.leeEnabled && statusPollThreadCount ==1 && dataPollConf != null) {
              statusPollThreadCount = dataPollThreadCount / 2;
              threadsconf.put("statuspoll", statusPollThreadCount);
            }
            // Read as a nullable Integer, so a missing INTF_POLL entry becomes 40 in LEE mode and
            // stays absent otherwise.
            Integer intfPoll = (Integer) threadsconf.get("INTF_POLL");
            if (NmsUtil.leeEnabled) {
            	intfPoll = (intfPoll != null && intfPoll >= 40) ? intfPoll.intValue() : 40;
            	threadsconf.put("INTF_POLL",intfPoll);
            }
            Integer savePollConf = (Integer) threadsconf.get("SAVE_POLL");
            int savePoll = (savePollConf != null) ? savePollConf.intValue() : 0;
            // Outside LEE mode a SAVE_POLL above 20 is replaced by the mean of the two counts when
            // both were in the file, e.g. 30 and 15 give 22 by integer division.
            if (!NmsUtil.leeEnabled && savePoll > 20 && dataPollConf != null && statusPollConf != null) {
            	savePoll = (dataPollThreadCount + statusPollThreadCount) / 2;
            	threadsconf.put("SAVE_POLL", savePoll);
            }
            // The map is logged here and again after the NP_EMAIL adjustment.
            OpManagerLogger.DAIO_ERR.log("Thread.conf : "+ threadsconf, 3);
            int mailAlertThread=0;
            // NP_EMAIL defaults to 5 when absent and is capped at 20 outside LEE mode; the result
            // is always written back.
            if(threadsconf.get("NP_EMAIL") != null){
            	mailAlertThread=(Integer)threadsconf.get("NP_EMAIL");
            }else{
            	mailAlertThread=5;
            }
            if(!NmsUtil.leeEnabled && mailAlertThread > 20){
            	mailAlertThread = 20;
            }
            threadsconf.put("NP_EMAIL",mailAlertThread );
            OpManagerLogger.DAIO_ERR.log("Thread.conf : "+ threadsconf, 3);
        }
        catch (IOException e) {
            // An I/O error is logged and the map keeps what was read so far; a SecurityException
            // is ignored.
            OpManagerLogger.printErr(3,"Scheduler  File read Error:threads.conf : ",e);
        }
        catch (SecurityException e) {
        }
        return this.threadsconf;
    }
	public Map getMoDetails(String source) {
		ResultSet rs = null;
		PreparedStatementWrapper preSt = null;
		Map map = new HashMap();
		try{
			// The prepared statement is fetched by the id CommonPollToRelational.idForGetMo, and
			// source fills its single parameter.
			preSt = NmsUtil.relapi.fetchPreparedStatement(CommonPollToRelational.idForGetMo);
			PreparedStatement ps = preSt.getPreparedStatement();
			ps.setString(1, source);
			rs = NmsUtil.relapi.executeQuery(ps);
			// Only the first row is used; with no row or on error the map is empty, otherwise it
			// holds displayName and category.
			if (rs.next()) {
				map.put("displayName", rs.getString(1));
				map.put("category", rs.getString(2));
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			try{
				if (rs != null ) rs.close();
			}catch(Exception e){}
		}
		return map;
	}
	
	//execute OS command
	/**
	 * Returns Proeperties containing the command output and exit value of the commmand
	 * 
	 * @param command  command to execute
	 * 
	 * @throws Exception
	 * 
	 * @return Properties
	 */
	public Properties executeCommand(String command) throws Exception {
		// Splits on single spaces only, so an argument cannot contain spaces, and two adjacent
		// spaces produce an empty argument.
		return executeCommand(command.split(" "));
	}

	/**
	 * Returns Proeperties containing the command output and exit value of the commmand
	 * 
	 * @param cmdArr  String[] array of strings containing the arguments of the command 
	 * 
	 * @throws Exception
	 * 
	 * @return Properties
	 */
	public Properties executeCommand(String[] cmdArr) throws Exception {
		// The nulls passed on mean no working directory change, the inherited environment and the
		// 5000 ms default.
		return executeCommand(cmdArr,null,null,null);
	}


	/**
	 * Returns Proeperties containing the command output and exit value of the commmand
	 * 
	 * @param cmdArr  String[] array of strings containing the arguments of the command 
	 * @param execDir String working directory of the process
	 * 
	 * @throws Exception
	 * 
	 * @return Properties
	 */
	public Properties executeCommand(String[] cmdArr,String execDir) throws Exception {
		return executeCommand(cmdArr,execDir,null,null);
	}

	/**
	 * Returns Proeperties containing the command output and exit value of the commmand
	 * 
	 * @param cmdArr  String[] array of strings containing the arguments of the command 
	 * @param execDir String working directory of the process
	 * @param envMap Map containing environment variable 
	 * 
	 * @throws Exception
	 * 
	 * @return Properties
	 */
	public Properties executeCommand(String[] cmdArr,String execDir,Map<String, String> envMap) throws Exception {
		return executeCommand(cmdArr,execDir,envMap,null);
	}
	
	/**
	 * Returns Proeperties containing the command output and exit value of the commmand
	 * 
	 * @param cmdArr  String[] array of strings containing the arguments of the command 
	 * @param execDir String working directory of the process
	 * @param envMap Map containing environment variable 
	 * @param timeoutInMillis Specifies timeout for the command execution. Takes 5 seconds as default value.
	 * 
	 * @throws Exception
	 * 
	 * @return Properties
	 */
	public Properties executeCommand(String[] cmdArr,String execDir,Map<String, String> envMap,Integer timeoutInMillis) throws Exception {
		Process p = null;
		try{
			Properties toRet = new Properties();
			ProcessBuilder pb = new ProcessBuilder(cmdArr);
			// stderr is merged into stdout so the one reader thread sees both.
			pb.redirectErrorStream(true);
			if(execDir != null){
				pb.directory(new File(execDir));
			}
			// envMap entries are added to the inherited environment and replace any entry with the
			// same name.
			if (envMap != null && !envMap.isEmpty()) {
				Map<String, String> env = pb.environment();
				env.putAll(envMap);
			}
			// Timing starts before the process is launched.
			Date d0 = new Date();
			p = pb.start();
			// Closing stdin right away means a command that reads input sees the end of the stream
			// instead of waiting.
			p.getOutputStream().close();
			StringBuilder sb = new StringBuilder();
			StringBuilder buffer = new StringBuilder();
			for (String cmd : cmdArr) {
				buffer.append(cmd).append(" ");
			}
			String command = buffer.toString();
			// The listener fills sb on its own thread while this thread waits for the process to
			// exit.
			CommandOutputListener col = new CommandOutputListener(p, sb,command);
			col.start();
			// waitFor blocks without a limit until the process ends; the timeout below bounds only
			// the wait for the reader to finish.
			toRet.put("exitCode", p.waitFor());
			// The deadline counts from d0, so with the 5000 ms default, a command that ran 7 s has
			// its reader interrupted at the first check if the reader is still alive.
			int timeout=timeoutInMillis!=null?timeoutInMillis:5000;
			while(col.isAlive()){
				try{
					Thread.sleep(10);
				}catch(Exception ex){
					OpManagerLogger.printErr(1,"Exception while reading output for the command: " + command, ex);
				}
				Date d1 = new Date();
				if(d1.getTime() > (d0.getTime() + timeout)){
					OpManagerLogger.printLog(1, "Timed out. Thread interrupted for the command " + command);
					// After the interrupt the loop breaks and the output gathered so far is
					// returned.
					col.interrupt();
					break;
				}
			}
			// Output is trimmed; exitCode is stored as an Integer entry through put, not as a
			// string property.
			toRet.setProperty("output", sb.toString().trim());
			return toRet;
		}finally {
			// destroy runs in every case, after a normal exit as well as after an exception.
			if(p!=null) p.destroy();
		}
	}

	
	/**
	 * Reads the merged process output as UTF-8 lines into the StringBuilder it shares with
	 * executeCommand.
	 */
	private class CommandOutputListener extends Thread {
		
		Process p;
		StringBuilder sb;
		String command;

		public CommandOutputListener(Process p, StringBuilder sb,String command) {
			this.p = p;
			this.sb = sb;
			this.command = command;
		}

		public void run() {
			Scanner s = null;
			try {
				s = new Scanner(new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8")));

				// The first line is appended bare and later ones after a newline, so the text has
				// no trailing newline.
				if (s.hasNextLine()) {
					sb.append(s.nextLine());
				}

				while (s.hasNextLine()) {
					sb.append("\n").append(s.nextLine());
				}

			} catch (Exception ex) {
				OpManagerLogger.printErr(1,"Exception while reading output for the command " + command, ex);
			} finally {
				try {
					if (s != null) {
						s.close();
					}
				} catch (Exception ex) {
					OpManagerLogger.printErr(4, "Exception while closing Scanner :", ex);
				}
			}
		}
	}
	
	public Properties getDBProps(String fileName) {
		Properties dbProp = null;
        try {
            String hostName = null;
            String dbName = null;
            String port = null;
            dbProp = new Properties();
            // DBParamsParser supplies the raw settings; a null user name or password becomes an
            // empty string.
            DBParamsParser dbpp = DBParamsParser.getInstance(new File(fileName));
            String dbServerName = dbpp.getDatabaseName();
            String userName = (dbpp.getUserName() == null) ? "" : dbpp.getUserName();
            String password = (dbpp.getPassword() == null) ? "" : dbpp.getPassword();
            String driverName = dbpp.getDriverName();
            String url = dbpp.getURL();
            dbProp.setProperty("url", url);
            Pattern pMysql = Pattern.compile("(jdbc.*)://(.*):(\\d+)/(.*)");
            Matcher matMysql = pMysql.matcher(url);
            Pattern pMssql = Pattern.compile("(jdbc.*)://(.*):(\\d+);(.*)");
            Matcher matMssql = pMssql.matcher(url);
            if (matMysql.matches()) {
                hostName = matMysql.group(2);
                port = matMysql.group(3);
                dbName = matMysql.group(4);
                if (dbName.indexOf(63) != -1) {
                    dbName = dbName.substring(0, dbName.indexOf(63));
                }
            }
            else if (matMssql.matches()) {
                hostName = matMssql.group(2);
                port = matMssql.group(3);
                dbName = matMssql.group(4);
                if (dbName.indexOf("=") != -1) {
                    // The substring starts after '=', so the stored dbName is only the value.
                    dbName = dbName.substring(dbName.indexOf("=") + 1, dbName.length()).trim();
                }
            }
            dbProp.setProperty("userName", userName);
            dbProp.setProperty("password", password);
            // If neither pattern matched, port is null and setProperty throws
            // NullPointerException, which is logged, leaving only url, userName and password set.
            dbProp.setProperty("port", port);
            dbProp.setProperty("dbName", dbName);
            dbProp.setProperty("hostName", hostName);
            dbProp.setProperty("driverName", driverName);
            dbProp.setProperty("dbServerName", dbServerName);
        }
        catch (Exception ex) {
            OpManagerLogger.printErr(1, "Error Occurred : ", ex);
        }
		return dbProp;
	}
	
	public boolean doLEEChanges() {
		return doLEEChanges(new HashMap<String,Object>());
	}
	
	public boolean doLEEChanges(Map<String, Object> map) {
		// Lee.properties is recreated empty on each call and deleted again on failure.
		String filePath = FileConstants.CONF_DIR+"Lee.properties";
		File file = new File(filePath);
		
		try {
			if(file.exists()) {
				file.delete();
			}
			file.createNewFile();
			// Interface polled data is switched off except on server role 1.
			if(NmsUtil.getServerRole() != 1) {
				disableIntfPD();	
			}
			OOMErrorUtil oomErrorUtil = OOMErrorUtil.getInstance();
			// heapSize must be an Integer in the map, or the cast fails and the failure path runs;
			// an absent value means 4096.
			Integer heapSize = (Integer) map.get("heapSize");
			if(heapSize == null) {
				heapSize = 4096;
			}
			oomErrorUtil.updateHeapSize(heapSize);
			oomErrorUtil.updateJvmPermSize();
			
			return true;
		} catch(Exception ex) {
			// On any failure the marker file is removed and a critical event is raised with the
			// local address as source; the method then returns false.
			ex.printStackTrace();
			if(file.exists()) {
				file.delete();
			}
			try {
				String source = InetAddress.getLocalHost().getHostAddress();
				OpManagerServerUtil.generateEvent(source,OpmCommonUtil.Severity.CRITICAL.getSeverity(),(source + "_OpManager"),"OpManager",NmsUtil.GetString("webclient.alarm.leemigration.failed"),("LEE_" + "OpManager"),source);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		
		return false;
	}
	
	private void disableIntfPD() {
		// Marks every PolledData row with PROTOCOL INTF inactive in one update; errors are
		// printed, not thrown, so doLEEChanges continues.
		String updateQuery = "UPDATE PolledData SET ACTIVE='false' WHERE PROTOCOL='INTF' ";
		Connection con = null;
		Statement stmt = null;
		try{
			NmsUtil.relapi.getConnectionPool();
			con = ConnectionPool.getInstance().getConnection();
			stmt = con.createStatement();
			stmt.executeUpdate(updateQuery);
			OpManagerLogger.printLog(3, " OpmCommonUtil disableIntfPD done...  ");
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			try{
				if(stmt != null){
					stmt.close();
				}
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
	}
	
	void setPreparedStatement(PreparedStatement stmt,Map polledDataMap) throws SQLException{
		try{
			// Fills 41 parameters in a fixed order, so the statement must list its placeholders in
			// this order; agent is used for both parameter 3 and parameter 32.
			stmt.setString(1, (String)polledDataMap.get("name"));
			// Each call takes a fresh poll id from PollMgr.
			stmt.setLong(2, PollMgr.getNextPollId());
			stmt.setString(3, (String)polledDataMap.get("agent"));
			stmt.setString(4, (String)polledDataMap.get("community"));
			// Numeric entries are cast and unboxed, so a missing key throws NullPointerException,
			// which is printed and leaves the remaining parameters unset.
			stmt.setInt(5, (Integer)polledDataMap.get("pollinterval"));
			// Parameter 6 is false on server role 1 and true otherwise.
			if(NmsUtil.getServerRole() == 1){
				stmt.setString(6, "false");
			}else{
				stmt.setString(6, "true");
			}
			stmt.setString(7, (String)polledDataMap.get("oid"));
			stmt.setString(8,(String) polledDataMap.get("logdirectly"));
			stmt.setString(9, (String)polledDataMap.get("logfile"));
			stmt.setString(10, (String)polledDataMap.get("ssave"));
			stmt.setString(11, (String)polledDataMap.get("threshold"));
			stmt.setString(12,(String) polledDataMap.get("ismultiplepolleddata"));
			stmt.setInt(13, (Integer)polledDataMap.get("previousseverity"));
			stmt.setInt(14, (Integer)polledDataMap.get("numerictype"));
			stmt.setString(15, (String)polledDataMap.get("saveabsolutes"));
			stmt.setString(16, (String)polledDataMap.get("timeavg"));
			stmt.setInt(17, (Integer)polledDataMap.get("port"));
			stmt.setString(18,(String) polledDataMap.get("webnms"));
			stmt.setString(19, (String)polledDataMap.get("groupname"));
			stmt.setLong(20, (Long)polledDataMap.get("lastcountervalue"));
			stmt.setLong(21, (Long)polledDataMap.get("lasttimevalue"));
			stmt.setLong(22, (Long)polledDataMap.get("timeval"));
			stmt.setString(23, (String)polledDataMap.get("policyname"));
			stmt.setString(24, (String)polledDataMap.get("thresholdlist"));
			stmt.setString(25, (String)polledDataMap.get("dnsname"));
			stmt.setString(26, (String)polledDataMap.get("suffix"));
			stmt.setString(27, (String)polledDataMap.get("statsdatatablename"));
			stmt.setString(28, (String)polledDataMap.get("pollername"));
			stmt.setInt(29, (Integer)polledDataMap.get("failurecount"));
			stmt.setInt(30, (Integer)polledDataMap.get("failurethreshold"));
			stmt.setString(31, (String)polledDataMap.get("ownername"));
			stmt.setString(32, (String)polledDataMap.get("agent"));
			stmt.setString(33, (String)polledDataMap.get("protocol"));
			stmt.setInt(34, (Integer)polledDataMap.get("savepollcount"));
			stmt.setInt(35, (Integer)polledDataMap.get("currentsavecount"));
			stmt.setString(36, (String)polledDataMap.get("saveonthreshold"));
			stmt.setString(37, (String)polledDataMap.get("snmpversion"));
			stmt.setString(38, (String)polledDataMap.get("username"));
			stmt.setString(39, (String)polledDataMap.get("contextname"));
			stmt.setInt(40, (Integer)polledDataMap.get("snmptimeout"));
			stmt.setInt(41, (Integer)polledDataMap.get("snmpretries"));
			PollMgr.pdCount = PollMgr.pdCount++;
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	 public ArrayList getSystemInfoInGrid(Map sysInfo) {
	        ArrayList listData = new ArrayList();
	        // Rows follow the map's own iteration order, and every key must be a String.
	        Iterator it = sysInfo.entrySet().iterator();
	        Map.Entry pair = null;
	        Properties entryData = null;
	        String key = null;
	        HashMap<String, String> newKeys = new HashMap();
	        
	        newKeys.put("opmversion", "OPManager Version");
	        newKeys.put("workingdirectory", "Installation Directory");
	        newKeys.put("databasetype", "DataBase Type");
	        newKeys.put("harddisksize", "Hard Disk size");
	        newKeys.put("ramsize", "RAM size");
	        newKeys.put("totaljvm", "Total JVM Heap size");
	        newKeys.put("usedjvm", "Used JVM Heap size");
	        newKeys.put("threadcount", "Thread Count");
	        while (it.hasNext()) {
	            pair = (Map.Entry)it.next();
	            key = (String)pair.getKey();
	            // These seven keys are left out of the grid.
	            if ((key.equalsIgnoreCase("ostype")) || (key.equalsIgnoreCase("processorname")) || (key.equalsIgnoreCase("Load")) || (key.equalsIgnoreCase("configJvmHeap")) || (key.equalsIgnoreCase("newConfigJvmHeap")) || (key.equalsIgnoreCase("freejvm")) || (key.equalsIgnoreCase("bitedition")))
	            {
	                continue;
	            }
	            entryData = new Properties();
	            // Known keys get a display label, e.g. ramsize becomes RAM size; other keys keep
	            // their raw text.
	            if (newKeys.get(key) != null)
	            {
	                key = newKeys.get(key);
	            }
	            entryData.put("name", key);
	            entryData.put("value", pair.getValue());
	            listData.add(entryData);
	        }
	        return listData;
	    }
	    
	 public Map convertToGraphFormat(Properties data)
	        throws Exception
	    {
	        HashMap finalData = new HashMap();
	        // Expects data to hold perfProp, a Properties with an ArrayList under dataList; a
	        // missing perfProp throws NullPointerException.
	        ArrayList perfProp = (ArrayList)((Properties)data.get("perfProp")).get("dataList");
	        ArrayList<Properties> cpuDetails = new ArrayList();
	        ArrayList<Properties> memDetails = new ArrayList();
	        SimpleDateFormat formatter = new SimpleDateFormat("dd MMM yyyy h:mm:ss a z");
	        Properties cpuProps;
            Properties memProps;
	        if(perfProp!=null){
	        	int size = perfProp.size()-1;
	        	// Walks the list from the end, so the output is in the reverse of the input order.
	        	for (int i = size; i >= 0; i--) {
		            Map temp =(Map) perfProp.get(i);
		            cpuProps = new Properties();
		            memProps = new Properties();
		            // Each time text must match the pattern above; x holds whole seconds, e.g.
		            // 12345 ms gives 12.
		            Date time = formatter.parse(temp.get("time").toString());
		            long timeInLong = time.getTime();
		            cpuProps.put("x", timeInLong / 1000L);
		            cpuProps.put("y", Double.parseDouble(temp.get("cpu").toString()));
		            cpuDetails.add(cpuProps);
		            memProps.put("x", timeInLong / 1000L);
		            String memory = temp.get("absmemory").toString();
		            // Memory text is taken up to its first space and parsed as an int, e.g. 512 MB
		            // gives 512; text without a space throws StringIndexOutOfBoundsException.
		            memProps.put("y", Integer.parseInt(memory.substring(0, memory.indexOf(" "))));
		            memDetails.add(memProps);
		        }
	        }
	       
	        finalData.put("CPU", cpuDetails);
	        finalData.put("MEMORY", memDetails);
	        return finalData;
	    }
	 public String getCustomerInfo(String key) {
        // Default result when the file is missing or no line matches.
        String toRet = "N\\A";
        File customerInfo = new File(FileConstants.BLOG_DIR + "customerInfo.txt");
        if (customerInfo.exists()) {
            try (BufferedReader br = new BufferedReader(new FileReader(customerInfo))) {
                String line;
                while ((line = br.readLine()) != null) {
                    // startsWith means a key also matches longer keys, and the last matching line
                    // wins; only the text between the first and second = is returned, e.g. k=a=b
                    // gives a.
                    if (line.startsWith(key)) {
                        String[] toRetNew = line.split("=");
                        if (toRetNew.length > 1) {
                            toRet = toRetNew[1];
                        }
                    }
                }
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        return toRet;
    }
	 
	 public static Long getAlarmsCountFromEventType(String eventType) {
	        PreparedStatement stmt = null;
	        ResultSet rs = null;
	        try {
	            // Counts alerts whose EVENTTYPE starts with eventType; a % or _ inside eventType
	            // acts as a LIKE wildcard, and errors give 0.
	            String query = "SELECT COUNT(*) FROM Alert WHERE EVENTTYPE LIKE ?";
	            stmt = ConnectionPool.getInstance().getConnection().prepareStatement(query);
	            stmt.setString(1, eventType + "%");
	            rs = stmt.executeQuery();
	            if(rs.next()) {
	                return rs.getLong(1);
	            }
	        }
	        catch (Exception e) {
	            e.printStackTrace();
	        }
	        finally {
	            OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs, stmt);
	        }
	        return 0L;
	    }
	 
	 public static String encryptPassword(String password) throws Exception {
        // Both methods pass the same second argument, 2, to CryptoUtil, and any exception passes
        // to the caller.
        return CryptoUtil.encrypt(password,2);
    }

    public static String decryptPassword(String encryptedPassword) throws Exception {
        return CryptoUtil.decrypt(encryptedPassword,2);
    }
    
    public Properties getBuildDetailsFromDB (){
        // Only a non-empty cache is reused; an empty one, left by a missing row or a failed query,
        // means the table is queried again on the next call.
        if(buildDetails == null || buildDetails.isEmpty()) {
            buildDetails = new Properties();
        }
        else {
            return buildDetails;
        }
        String query = "SELECT BASE_BUILD_VERSION, CURRENT_BUILD_VERSION, BASE_INSTALLED_DATE FROM BuildDetails";
        try(Statement stmt = ConnectionPool.getInstance().getConnection().createStatement();
                ResultSet rs = stmt.executeQuery(query);) {
            if(rs.next()) {
                String baseBuildVersion = rs.getString(1);
                String currentBuildVersion = rs.getString(2);
                String buildInstalledDate = rs.getString(3);
                // Null columns are stored as empty strings, because Properties cannot hold null
                // values.
                buildDetails.setProperty("BASE_BUILD_VERSION",baseBuildVersion!=null?baseBuildVersion:"");
                buildDetails.setProperty("CURRENT_BUILD_VERSION",currentBuildVersion!=null?currentBuildVersion:"");
                buildDetails.setProperty("BASE_INSTALLED_DATE",buildInstalledDate!=null?buildInstalledDate:"");
                return buildDetails;
            }
        }catch(Exception ex) {
            ex.printStackTrace();
        }
       return buildDetails;
    }
    
    /**
     * Reflects the database name read when the singleton was built.
     */
    public boolean isPgsqlDB() {
        return isPgsqlDB;
    }
    
    public boolean isPPMSetup() {
        // Goes through the singleton's cached details; e.g. base 100 and current 120 give true,
        // while a row with both columns null yields two empty strings and false.
        Properties buildDetail = getInstance().getBuildDetailsFromDB();
        String baseBuild = buildDetail.getProperty("BASE_BUILD_VERSION");
        String currentBuild = buildDetail.getProperty("CURRENT_BUILD_VERSION");
        // With no build details there was no upgrade pack applied.
        return baseBuild != null && !baseBuild.equals( currentBuild);
    }
   }
