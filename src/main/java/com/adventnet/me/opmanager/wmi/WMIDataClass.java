/*
 * Loads the native WMI library and exposes its query entry points through one lazily built
 * instance. The private constructor loads the library only on Windows, and only when the file's
 * checksum matches the one expected for the JVM's 32- or 64-bit data model. Otherwise it marks the
 * library as not loaded in WMIUtil and starts the corruption alert thread; callers check that flag
 * before issuing queries.
 */
package com.adventnet.me.opmanager.wmi;

import com.adventnet.me.opmanager.server.hostresource.WMIUtil;
import com.adventnet.me.opmanager.server.whitelist.util.WhitelistScanUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.poll.PollStatsRecord;
import com.adventnet.nms.util.FileConstants;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.table.DefaultTableModel;

public class WMIDataClass {

	private Logger logger = Logger.getLogger(WMIDataClass.class.getName());

	/**
	 * Implemented in the native library; calling it when the library was not loaded fails with
	 * UnsatisfiedLinkError.
	 */
	public native DefaultTableModel getWMIDataAsDefaultTableModel(String machineName, String domainName,
			String userName, String passWord, String nameSpace, String query, boolean isLocalHost) throws WMIDataException;

	public native int isAD()throws WMIDataException;

	/**
	 * Ignores the connection and query arguments: it sleeps custPDSlpTime milliseconds, then
	 * returns the table that PollStatsRecord holds for task. An interrupted or negative sleep is
	 * only printed, and the lookup still runs.
	 */
	public DefaultTableModel getWMIDataAsDefaultTableModel(String machineName, String domainName, String userName,
			String passWord, String namespace, String wmi_query, boolean isLocalHost,String task,long custPDSlpTime) throws WMIDataException {
        try{
     	   Thread.sleep(custPDSlpTime);
        }catch(Exception ex){
     	   ex.printStackTrace();
        }
        return PollStatsRecord.getWMIData(task);
	}

	private WMIDataClass() {
		if (System.getProperty("os.name").indexOf("Windows") != -1) {
			String fileName = "lib" + File.separator + "WMIData.dll";
			String libPath = FileConstants.LIB_DIR + "WMIData.dll";
			// A sun.arch.data.model of "32" selects the 32-bit checksum; any other value, or none,
			// selects the 64-bit one.
			String archBasedDllChecksum = "32".equals(System.getProperty("sun.arch.data.model")) ? 
					WMIUtil.getInstance().getWMIData32BitDllCheckSum() : WMIUtil.getInstance().getWMIData64BitDllCheckSum();
			boolean dllLoaded=false;
			try {
				// A null checksum or a failed read lands in the catch below and counts as not
				// loaded.
				String currentChecksum = WhitelistScanUtil.getInstance().getFileChecksum(fileName);
				if (currentChecksum.equals(archBasedDllChecksum)) {
					OpManagerLogger.WMI_JNI.log("Loading " + libPath, 1);
					System.load(libPath);
					dllLoaded = true;
					// The clear-event check for the corruption alert runs only after a successful
					// load.
					WMIUtil.getInstance().checkAndGenerateClearEvent("OpManagerWMIDatadllCorrupt");
				}
			} catch (Exception ex) {
				dllLoaded = false;
				OpManagerLogger.WMI_JNI.log("Exception while loading "+libPath,1);
				OpManagerLogger.WMI_JNI.logException(ex,1);	
			}

			if (!dllLoaded) {
				WMIUtil.getInstance().setWMIDatadllLoaded(false);
				OpManagerLogger.WMI_JNI.log("Going to check and start WMIData.dll corruption alert and mail thread", 1);
				WMIUtil.getInstance().startDllCorrputionAlertThread();
			}
		}else {
			OpManagerLogger.WMI_JNI.log("WMIDataClass can be instantiated only when server is running in Windows OS.", 1);
			WMIUtil.getInstance().setWMIDatadllLoaded(false);
		}

	}

	private static WMIDataClass wmiDataObject = null;

	public static synchronized WMIDataClass getInstance() {
		if (wmiDataObject == null) {
			wmiDataObject = new WMIDataClass();
		}
		return wmiDataObject;
	}

	// Function for handling log from native
	public void agentLog(String message){
		logger.log(Level.INFO,"Log message from Agent : {0}", message);
		System.out.println("");
	}


	/**
	 * Maps the native error strings to the numeric codes 12001 to 12007. The strings are distinct,
	 * so at most one branch matches, and an unknown string returns 0. A null errStr throws
	 * NullPointerException.
	 */
	public int getAdventNetErrorCode(String errStr) throws Exception{
		int errorCode=0;
		if (errStr.equals("0xffffffff"))   
		{   
			errorCode=12001;  
		}  
		if (errStr.equals("0xfffffffe"))   
		{   
			errorCode=12002;  
		}
		if (errStr.equals("0xfffffffd"))   
		{   
			errorCode=12003;  
		}
		if (errStr.equals("0xfffffffc"))   
		{   
			errorCode=12004;  
		}
		if (errStr.equals("0x80041003"))   
		{   
			errorCode=12005;  
		}  
		if (errStr.equals("0x80070005"))   
		{   
			errorCode=12006;  
		}  
		if (errStr.equals("0x800706ba"))   
		{   
			errorCode=12007;  
		}  
		return errorCode;
	}
}
