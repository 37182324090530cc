/*
 * Switches the installation to the free license. It copies lib/Free.xml into a temp_license
 * directory under the root, validates it, and on success installs it and refreshes
 * license-dependent state: product type, report cache, license object, FOS module, topology user
 * license, device counts and probes. Validation failures are logged with the license library's
 * error code and messages rather than thrown. applyLicense is static but uses the TopoAPI that
 * only the constructor sets, so getInstance must be called first; otherwise the AnalyzeUser step
 * fails after the earlier steps have run, and the error is logged. defaultLCP separately reads a
 * product name from the LCPDETAILS table.
 */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.me.itom.framework.fos.ITOMFosUtil;
import com.adventnet.me.opmanager.server.report.ReportsDataHelper;
import com.adventnet.me.opmanager.tools.confchanges.DBConnection;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.topodb.AnalyzeUser;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.topodb.TopoDB;
import com.adventnet.nms.util.CheckLicense;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.tools.prevalent.CMDClass;
import com.adventnet.tools.prevalent.LUtil;
import com.adventnet.tools.prevalent.Validation;
import com.adventnet.tools.prevalent.Wield;
import com.me.opmanager.extranet.utils.common.LicenseQueryUtil;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

public class ApplyFreeLicense{

	/**
	 * Set on the first getInstance call; the constructor also fills the static licenseObj and
	 * topoAPI.
	 */
	private static ApplyFreeLicense licChange = null; 
	private static Wield licenseObj;
	/**
	 * These paths are rebuilt by setUpDirs on each applyLicense call.
	 */
	private static String free_License; 
	private static String def_License; 
	private static String license_install_dir;
	private static String registered_license_dir;
	private static String freeLicenseFile = "Free.xml";
	/**
	 * Set only through the constructor; applyLicense casts it to TopoDB to reach its AnalyzeUser.
	 */
	private static TopoAPI topoAPI = null;

	public static ApplyFreeLicense getInstance(){
		if(licChange == null){
			licChange = new ApplyFreeLicense();
		}
		return licChange;	
	}

	private ApplyFreeLicense(){
		try{
			licenseObj = Wield.getInstance();
			initTopoAPI();
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Apply Free license.
	 */
	public static void applyLicense(){
		try{
			setUpDirs();
			// The copy goes into registered_license_dir, which the install step below reads from.
			LicenseQueryUtil.getInstance().copyFile(free_License, registered_license_dir +freeLicenseFile, true);
            boolean success = validateLicense();
            // LUtil's error details are read whether or not validation passed, but they are logged
            // only on failure.
            String errorCode = LUtil.getErrorCode();
			String message = LUtil.getErrorMessage();
			String detailMessage = LUtil.getDetailedErrorMessage();
			if(success ){ // Free license
				// Runs before the edition check on the next line, which reads NmsUtil flags.
				NmsUtil.setProductType();
				if(NmsUtil.isOPM || NmsUtil.isOPMPLUS || NmsUtil.isNCM){
					ReportsDataHelper.getInstance().reloadCacheReportsData();
                }
                // Installs the validated copy from temp_license into the root directory.
                Validation.getInstance().copyLicenseFile(license_install_dir, registered_license_dir +freeLicenseFile);
				CheckLicense.getInstance().setLicenseUpdate(true);
				// Update the license data
				LicenseUtil.getInstance();
				LicenseUtil.updateLicenseObject();
				// Disable the FOS module when FOS is enabled
				ITOMFosUtil itomFosUtil = ITOMFosUtil.getInstance();
				if(itomFosUtil.isMickeyFosEnabled()) {
					Properties props = new Properties();
					props.setProperty("disableFosModule", "true");
					itomFosUtil.doFOSLicenseHandling(props, true);
				}
				AnalyzeUser au = ((TopoDB)topoAPI).au;
				au.updateLicense();
				LicenseQueryUtil.updateDeviceAndIntfCount();
				// Probes receive the file by its name, Free.xml.
				LicenseQueryUtil.getInstance().sendLicenseFileToAllProbe(freeLicenseFile);
				OpManagerLogger.printLog(3, "Free License Applied Successfully...");
			}
			else{
				OpManagerLogger.printLog(3, "License Validation Failed");
				OpManagerLogger.printLog(3, "errorCode:\t"+errorCode);
				OpManagerLogger.printLog(3, "errorMessage:\t"+message);
				OpManagerLogger.printLog(3, "detailMessage:\t"+detailMessage);

			}

		}
		catch(Exception e){
			OpManagerLogger.printErr(3, "Error occured while applying Free License:", e);
		}
	}

	/**
	 * Validate Free license.
	 * @return true if the free license is valid
	 */
	private static boolean validateLicense(){
			try{
				CMDClass cmd= new CMDClass();
			    Wield w = Wield.getInstance();
				LUtil.setISMP(true);
				// Sets a JVM-wide system property, which stays set for all code after this call.
				System.setProperty("IsWeb", "true");
			    // Validation runs against the first user listed in the free license file; an empty
			    // list throws, and the method then returns false.
			    String user = (String) cmd.getUserList(free_License).elementAt(0);
			    boolean f= w.doValidation(license_install_dir,user ,free_License,false,true);				
				return f;
				
			}
			catch(Exception ex){
				OpManagerLogger.printErr(3, "License Validation Failed:", ex);
			}
			return false;
	}

	/**
	 *  Initialize the required paths.
	 */
	private static void setUpDirs(){	

		// Created relative to the process working directory if it is not already a directory.
		File tempDir = new File("temp_license");
		if(!tempDir.isDirectory())
		{
			tempDir.mkdir();
		}
		free_License = PureUtils.rootDir+File.separator+"lib"+File.separator+freeLicenseFile;
		def_License = PureUtils.rootDir+File.separator+"lib"+File.separator+"backup.xml";
		registered_license_dir = PureUtils.rootDir+File.separator+"temp_license"+File.separator;
		license_install_dir = PureUtils.rootDir+File.separator;
	}

	private void initTopoAPI()
	{
		if(topoAPI == null)
		{
			topoAPI = (TopoAPI)NmsUtil.getAPI("TopoAPI");
		}
	}

	/**
	 * Returns PRODUCTNAME from the first LCPDETAILS row, or an empty string when there is no row
	 * or the query fails. A null connection is thrown, caught and printed inside the try, so it
	 * also gives an empty string. Only the close calls can throw out of this method.
	 */
	public String defaultLCP() throws Exception {
		Statement stmt = null;
		ResultSet rs = null;
		Connection conn = null;
		String ProdName = "";
		try {
			conn = DBConnection.getInstance().getDatabaseConnection();
			if (conn == null) {
				throw new Exception("DBConnection in ApplyFreeLicense is null");
			}
			stmt = conn.createStatement();

			rs = stmt.executeQuery("Select PRODUCTNAME from LCPDETAILS");
			if (rs.next()) {
				ProdName = rs.getString(1);	
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (rs != null) {
				rs.close();
			}
			if (stmt != null) {
				stmt.close();
			}
			if (conn != null) {
				conn.close();
			}
		}
		return ProdName;
	}

}
