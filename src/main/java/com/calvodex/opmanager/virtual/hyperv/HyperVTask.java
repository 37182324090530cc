/*
 * Sends power-on and power-off requests for Hyper-V virtual machines through a native method
 * loaded from HyperVTask.dll. getInstance lazily creates one shared instance. Its constructor
 * loads the library only on Windows, and only when the file's checksum matches the value expected
 * for the JVM's bitness; a successful load sets HyperVConstants.isHypervDLLLoaded.
 * executeHyperVTask checks the VM and its host, finds the credentials, polling machine and WMI
 * namespace, and then calls performTask with the requested state. Every rejection or failure
 * reaches the caller as a HyperVTaskException carrying a localized message.
 */
package com.calvodex.opmanager.virtual.hyperv;

import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.whitelist.util.WhitelistScanUtil;
import com.adventnet.me.opmanager.wmi.WMIDataException;
import com.adventnet.me.opmanager.wmi.WMIDataFetcherUtil;
import com.adventnet.nms.extranet.utils.server.WindowsScriptExecuter;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.virtual.hyperv.discovery.HyperVDiscoveryUtil;
import com.calvodex.opmanager.virtual.hyperv.util.HyperVConstants;
import com.calvodex.opmanager.virtual.hyperv.util.HyperVUtil;
import com.calvodex.opmanager.virtual.util.VirtualLogger;

import java.io.File;
import java.util.Map;
import java.util.Properties;

public class HyperVTask {
    private static  HyperVTask hypervTask = null;
    /**
     * Synchronized so that concurrent first calls create only one instance and attempt the library
     * load only once; later calls return the same object.
     */
    public static synchronized HyperVTask getInstance(){
        if(hypervTask == null){
            hypervTask = new HyperVTask();
        }
        return hypervTask;
    }

    private  HyperVTask(){
        // The load runs only when os.name contains "Windows"; on any other OS only an error is
        // logged.
        if(!(System.getProperty("os.name").indexOf("Windows")==-1)){
            loadHypervTaskDLL();
        }
        else{
            VirtualLogger.logHyperVError(1, "******HyperVTask cannot be instantiated since OS is not Windows.*******");
        }
    }

    /**
     * Bound from HyperVTask.dll. It takes the polling machine, the domain, user name and password,
     * a WMI namespace, a query selecting the VM, a local-host flag and the target state, and
     * returns whether the request succeeded.
     */
    public native boolean performTask(String hypervServer, String domain, String username, String passWord, String nameSpace, String wmiQuery, boolean isLocalHost, int requestState) throws WMIDataException;

    private void loadHypervTaskDLL() {
        // Holds "32" or "64", which selects the checksum the file must match.
        String architecture = System.getProperty("sun.arch.data.model");
        String actualChecksum = "";
        try {
            // The checksum is read before any load, so a file whose checksum cannot be read is
            // never loaded and the loaded flag stays unchanged.
            actualChecksum = WhitelistScanUtil.getInstance().getFileChecksum("lib" + File.separator + "HyperVTask.dll");
        } catch (Exception ex) {
            VirtualLogger.logHyperVOut(1, "******Unable to get checksum for HyperVTask.dll*******" + architecture + " " + actualChecksum);
            return;
        }
        // Both the bitness and the exact checksum must match. Any other pairing falls through to
        // the else branch, which logs the bitness and checksum found.
        if ("32".equals(architecture) && "251f653ea8ec9cb829fbe10c00cbfca35ad6db327dd952a21a1e66b1ab91fdfe".equals(actualChecksum)) {
            System.load(FileConstants.LIB_DIR + "HyperVTask.dll");
            HyperVConstants.isHypervDLLLoaded=true;
            VirtualLogger.logHyperVOut(1, "******HyperVTask 32 bit Successfully Loaded HyperVTask.dll*******");
        } else if ("64".equals(architecture) && "bf61ce2b499afa27fc9f25255c2443a76948ba398345735529edff1297e28483".equals(actualChecksum)) {
            System.load(FileConstants.LIB_DIR + "HyperVTask.dll");
            HyperVConstants.isHypervDLLLoaded=true;
            VirtualLogger.logHyperVOut(1, "******HyperVTask 64 bit Successfully Loaded HyperVTask.dll*******");
        } else {
            VirtualLogger.logHyperVOut(1, "******Unable to load HyperVTask.dll*******" + architecture + " " + actualChecksum);
        }
    }

    public void executeHyperVTask(String moName, Boolean isManaged, int taskID) throws Exception {

        // isManaged is unboxed here, so a null Boolean throws NullPointerException before any
        // lookup.
        if(!isManaged){
            VirtualLogger.logHyperVError(1,"Cannot proceed with performing the task since the VM "+moName+" is unmanaged");
            throw new HyperVTaskException(NmsUtil.GetString("webclient.wf.task.unmanage"));
        }
        Map<String,String> vmDetails  = HyperVUtil.getInstance().getVMDetails(moName);
        String hostMOName = "";
        String managed = "";
        String vmUUID = "";
        // Values are read only when the map has exactly three entries. Otherwise hostMOName stays
        // "" and the next check rejects the VM as having no parent.
        if(vmDetails !=null && vmDetails.size() == 3){
            hostMOName = vmDetails.get("hostmoname");
            managed = vmDetails.get("ishostmanaged");
            vmUUID = vmDetails.get("vmUUID");
        }
        if (hostMOName != null && hostMOName.equals("")) {
            VirtualLogger.logHyperVError(1, "Parent does not exist for " + moName);
            throw new HyperVTaskException(NmsUtil.GetString("webclient.vimonitor.powerops.operationfailed"));
        }
        if (managed != null && managed.equals("false")) {
            VirtualLogger.logHyperVError(1, "Cannot proceed with performing the task since corresponding Host " + hostMOName + " is unmanaged");
            throw new HyperVTaskException(NmsUtil.GetString("webclient.vimonitor.powerops.operationfailed"));
        }
        // Requests go to this polling machine rather than to hostMOName directly.
        String collectMachineName = APIUtil.getInstance().getPollUsing(hostMOName, true);
        Properties credentialProps = HyperVUtil.getInstance().getAssociatedHyperVHostCredential(hostMOName);
        if (credentialProps == null) {
            VirtualLogger.logHyperVError(1, "no credential associated with the server " + hostMOName);
            throw new HyperVTaskException(NmsUtil.GetString("webclient.map.bulkCredentialTest.noCredential"));
        }
        String hyperVType = HyperVDiscoveryUtil.getInstance().getHyperVType(collectMachineName, credentialProps);
        Map<String,String> isVMExist = HyperVDiscoveryUtil.getInstance().isVMExistInEnvironment(collectMachineName, credentialProps, hyperVType, vmUUID);
        
        String isHyperV = "FALSE";
        String doesVMExist = "FALSE";
        int existingPowerState = 2;

        // The same three-entry rule applies: any other size leaves isHyperV as "FALSE", so the
        // request fails as "not a HyperV Server". EnabledState is parsed outside the try block, so
        // a non-numeric value propagates as NumberFormatException.
        if (isVMExist != null && isVMExist.size() == 3) {
            isHyperV = isVMExist.get("isHyperV");
            doesVMExist = isVMExist.get("vmExist");
            existingPowerState = Integer.parseInt(isVMExist.get("EnabledState"));
        }
        if (isHyperV != null && !isHyperV.equals("TRUE")) {
            VirtualLogger.logHyperVError(1, collectMachineName + " is not a HyperV Server");
            throw new HyperVTaskException(NmsUtil.GetString("webclient.vimonitor.powerops.operationfailed"));
        }
        if (doesVMExist != null && !doesVMExist.equals("TRUE")) {
            VirtualLogger.logHyperVError(1, "This VM does not exist in " + collectMachineName);
            throw new HyperVTaskException(NmsUtil.GetString("webclient.vimonitor.powerops.operationfailed"));
        }
        // State 2 is treated as powered on and state 3 as powered off. Task 12 is refused for a
        // running VM and task 13 for a stopped one; any other existing state lets the request
        // through.
        if (existingPowerState == 2 && taskID==12) {
            VirtualLogger.logHyperVError(1, "This VM is already in powerOn state");
            throw new HyperVTaskException(NmsUtil.GetString("webclient.vimonitor.powerops.operationfailed"));
        }
        if (existingPowerState == 3 && taskID==13) {
            VirtualLogger.logHyperVError(1, "This VM is already in powerOff state");
            throw new HyperVTaskException(NmsUtil.GetString("webclient.vimonitor.powerops.operationfailed"));
        }
        // Produces domain, user name and password, which are passed to performTask in that order.
        String[] credentialArray = WMIDataFetcherUtil.getDomainUsernPwd((String)credentialProps.get("userName"), (String)credentialProps.get("password"));
        String nameSpace = "ROOT\\VIRTUALIZATION\\V2";
        // HYPERV1 hosts use the older namespace; every other type keeps the V2 namespace.
        if(hyperVType.equalsIgnoreCase("HYPERV1")){
            nameSpace = "ROOT\\VIRTUALIZATION";
        }
        WindowsScriptExecuter wse = new WindowsScriptExecuter();
        Boolean isLocalHost = wse.isResourceLocalHost(collectMachineName);
        wse = null;
        // The VM is selected by matching its UUID against the Name property of
        // Msvm_ComputerSystem.
        String wmiQuery = "SELECT * FROM Msvm_ComputerSystem WHERE NAME='"+vmUUID+"'";
        try{
            // The default is 2, so a taskID other than 12 or 13 requests state 2 with an empty
            // task name.
            int requestStateOfVM=2;
            String taskName = "";
            if(taskID == 12){
                taskName = "Power On";
                requestStateOfVM=2;
            }
            else if(taskID == 13){
                taskName = "Power Off";
                requestStateOfVM=3;
            }
            Boolean taskSuccessful = performTask(collectMachineName, credentialArray[0], credentialArray[1], credentialArray[2], nameSpace, wmiQuery, isLocalHost,requestStateOfVM);
            if(!taskSuccessful){
                VirtualLogger.logHyperVError(1, "The task is not executed successfully (Native method returned false)");
                throw new HyperVTaskException(NmsUtil.GetString("webclient.vimonitor.powerops.operationfailed"));
            }
            else{
                VirtualLogger.logHyperVError(1, taskName+" task has been executed successfully for requestState "+requestStateOfVM);
            }
        }
        catch (WMIDataException wde) {
            // When an error code is present and maps to a readable message, that message is
            // written into the exception and the log. The caller still receives only the generic
            // localized failure.
            String errCode = wde.getErrorCode();
            String errMsg = wde.getMessage();
            if (errCode != null) {
                errMsg = WMIDataFetcherUtil.getErrorMsgForErrorCode(errCode);
                if (errMsg != null) {
                    wde.setMessage(errMsg);
                }
            }
            VirtualLogger.logHyperVError(1, "Error code = " + errCode + " Error Message = " + errMsg);
            VirtualLogger.logHyperVError(1,"Exception while performing hyperv task ",wde);
            throw new HyperVTaskException(NmsUtil.GetString("webclient.vimonitor.powerops.operationfailed"));
        } catch (Exception ex) {
            throw new HyperVTaskException(NmsUtil.GetString("webclient.vimonitor.powerops.operationfailed"));
        }

    }

    /**
     * A non-static inner class, so each instance is tied to a HyperVTask instance. Its message is
     * always a string taken from NmsUtil.GetString.
     */
    public class HyperVTaskException extends Exception {
        public HyperVTaskException(String message) {
            super(message);
        }
    }
}
