/*
 * Answers license questions for the server: how many units of each numbered module the license
 * allows, how many are in use, whether a limit is exceeded or reached, and which add-ons are
 * enabled, all read from a Wield license object held by a lazily created singleton. There are two
 * counting schemes. One reads per-module limits from license properties. The other, used when
 * isElementBasedLicense holds, shares a pool of elements split into network (100), server (101)
 * and storage (102) bundles. Usage is cached in the static availableModuleCountMap, which is
 * loaded at construction, by a periodic scheduler and at the start of getLicenseDetails.
 */
package com.me.opmanager.server.license;

import com.adventnet.dpi.db.DPIDataDumper;
import com.adventnet.fa.server.FirewallLicenseManager;
import com.adventnet.me.appmanager.AppManagerAuthUtil;
import com.adventnet.me.appmanager.AppManagerRequestUtil;
import com.adventnet.me.itom.framework.FrameworkUtil;
import com.adventnet.me.opmanager.server.util.DeviceDetailsUtil;
import com.adventnet.me.opmanager.server.util.LicenseUtil;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.util.UserUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.netflow.flow.util.NetFlowExtendedUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.tools.prevalent.Wield;
import com.me.opmanager.extranet.utils.common.LicenseQueryUtil;
import com.me.opstor.license.SANLicenseChecker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class LicenseFrameWorkAPI {
    /**
     * Source of the license properties this class reads; assigned once in the constructor from
     * Wield.getInstance() and handed out by getLicenseObject, so callers share the object this
     * class answers from.
     */
    private Wield licenseObj = null;
    /**
     * Lazily built single instance; getInstance is synchronized so concurrent first callers still
     * construct only one, and module rows and the scheduler are set up once.
     */
    private static LicenseFrameWorkAPI licFrmWorkAPI = null;
    /**
     * Module id to LicenseDetails row, static but filled by the constructor through
     * loadModuleProps; the ids present (1, 3, 10 to 16, 19, 20) never collide with the bundle ids
     * 100, 101 and 102 that share availableModuleCountMap.
     */
    private static Map<Integer, LicenseDetails> moduleProps = new HashMap<>();
    /**
     * Usage cache keyed both by module id (managed units of that module) and by bundle id 100, 101
     * or 102 (bundles consumed). It is written by loadAvailableCountCache, updateBundleCounts, the
     * scheduled task on its own thread and outside callers through
     * updateAvailableModuleCountInCache; readers treat a missing key as 0 or fall back to a live
     * count.
     */
    private static Map<Integer, Integer> availableModuleCountMap = new HashMap<>();
    /**
     * Module id of the network module that consumes the most bundles, recorded as a side effect of
     * getAvailableNWBundleCount; it stays 0 until that runs, and getLicenseDetails uses it to flag
     * the primary network module.
     */
    private static int primaryNWModule = 0;
    /**
     * Static guard so only the first construction with an element-based license starts the
     * periodic cache refresh.
     */
    private static boolean isSchedulerCalled = false;
    
    /** OpManager related addons */
    public static final String NFA_PERFORM_MONITORING   = "PERFORM_MONITORING";
    public static final String NFA_CAPACITYPLANNING     = "CAPACITYPLANNING";
    /**
     * NBAR/CBQoS and billing each have two accepted module names; the availability checks test
     * both, so a license carrying either name enables the feature.
     */
    public static final String NFA_NBAR_CBQOS1          = "NBAR_CBQOSMONITORING";
    public static final String NFA_NBAR_CBQOS2          = "NetFlowCBQoSMonitoring";
    public static final String NFA_BILLING1             = "BILLING";
    public static final String NFA_BILLING2             = "NetFlowBillingModule";
    public static final String NFA_NBA                  = "NBA";
    public static final String NFA_VECTORWISE           = "Vectorwise";
    public static final String NFA_WLC                  = "WLC";
    public static final String NFA_DPI                  = "DPI";
    public static final String NFA_CSTORE               = "HighPerfCStore";
    
    /** OpManager modules */
    public static final String NCM                      = "NCM";
    public static final String DPI_ENGINE               = "DPIEngine";
    
    /**
     * Order matters here. licenseObj must be set before startLicenseCacheScheduler calls
     * isElementBasedLicense, and moduleProps must be filled before the first
     * loadAvailableCountCache walks it.
     */
    private LicenseFrameWorkAPI(){
        licenseObj = Wield.getInstance();
        loadModuleProps();
        startLicenseCacheScheduler();
    }
    
    /**
     * Construction runs inside the synchronized call, so the first caller also pays for loading
     * module rows and, with an element-based license, the first full cache load.
     */
    public static synchronized LicenseFrameWorkAPI getInstance(){
        if(licFrmWorkAPI == null){
            licFrmWorkAPI = new LicenseFrameWorkAPI();
        }
        return licFrmWorkAPI;
    }
    
    public Wield getLicenseObject() {
       return licenseObj; 
    }
    
    public String getUserType(){
        return licenseObj.getUserType();
    }
    
    public String getProductName(){
        return licenseObj.getProductName();
    }
    
    public String getLicenseTypeString(){
        return licenseObj.getLicenseTypeString();
    }
    
    /**
     * Delegates directly to the license object; the counting helpers use it to decide whether a
     * module's properties are consulted at all.
     */
    public boolean isModulePresent(String moduleName) {
        return licenseObj.isModulePresent(moduleName);
    }
    
    private Properties getModuleProperties(String moduleName){
        return licenseObj.getModuleProperties(moduleName);
    }
   
    /**
     * Uses the held license object; callers holding another Wield instance can pass it to the
     * overload.
     */
    public boolean isEvaluationUserNew(){
        return isEvaluationUserNew(licenseObj);
    }
    
    /**
     * Decides evaluation status from the user type code. T is always evaluation and F never is. R
     * with an expiry of "never" is not evaluation. R with a real expiry counts only while
     * unexpired, and only if the LicenseDetails property licenseusertype equals Extended, ignoring
     * case. Any other code, or any exception such as a null user type, yields false.
     */
    public boolean isEvaluationUserNew(Wield licObj) {
        Properties licenseProp = null;
        try {
            // Read up front but consulted only on the R-with-expiry branch; a missing
            // LicenseDetails module leaves it null, which that branch treats as not Extended.
            licenseProp = licObj.getModuleProperties("LicenseDetails");
            if (licObj.getUserType().equalsIgnoreCase("T")) {
                return true;
            } else if (licObj.getUserType().equalsIgnoreCase("F")
                    || (licObj.getUserType().equalsIgnoreCase("R") && licObj.getEvaluationExpiryDate().equals("never"))) {
                return false;
            } else if (licObj.getUserType().equalsIgnoreCase("R") && !licObj.getEvaluationExpiryDate().equals("never")) {
                if(isLicenseExpired(licObj)){
                    return false;
                }
                else{
                    if(licenseProp != null && "Extended".equalsIgnoreCase(licenseProp.getProperty("licenseusertype"))){
                        return true;
                    }
                    return false;
                }            
            }
        } catch (Exception exp) {
            // Failures are printed and fall through to false, so a license reading error makes the
            // user look non-evaluation.
            exp.printStackTrace();
        }
        return false;
    }

    /**
     * Parses the expiry as whitespace-separated year, month and day tokens and reports expired
     * once the current time is past that date; an expiry of "never" is not expired.
     */
    private boolean isLicenseExpired(Wield licObj) {
        if (!licObj.getEvaluationExpiryDate().equals("never")) {
            String expiryDate = licObj.getEvaluationExpiryDate();
            StringTokenizer stk = new StringTokenizer(expiryDate);
            String year = "";
            String mnth = "";
            String day = "";
            // Each pass consumes three tokens, so when the string holds more than one triple the
            // last one wins.
            while (stk.hasMoreElements()) {
                year = (String) stk.nextElement();
                mnth = (String) stk.nextElement();
                day = (String) stk.nextElement();
            }
            Calendar cal = Calendar.getInstance();
            // The month in the string is 1-based while Calendar months are 0-based, hence the
            // minus one. The Calendar keeps the current time of day, so the comparison below is
            // against that clock time on the expiry date.
            cal.set(Integer.parseInt(year), Integer.parseInt(mnth) - 1, Integer.parseInt(day));
            Date expiry = cal.getTime();
            Date now = new Date();
            if (now.after(expiry)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Fills moduleProps with one row per module id. Long-form rows are element-based and name
     * their bundle, units per bundle and tie-break priority; for example id 14 says one network
     * bundle (100) covers 10 switch ports at priority 5. Short-form rows keep bundle 0 and are
     * counted only against their own license property.
     */
    private void loadModuleProps(){
        try {
            moduleProps.put(3, new LicenseDetails(1, "VoIP", "NumberOfMonitors", "IPSLA", false, "#/Inventory/List/IPSLA/VoIP", "ISIPSLA_COUNT_EXCEEDED") );
            moduleProps.put(19, new LicenseDetails(2, "Users", "NumberOfUsers", "Users", false, "#/Settings/Basic/UserMgmt/List", "ISUSER_COUNT_EXCEEDED") );
            moduleProps.put(12, new LicenseDetails(3, "FWA", "NumberOfFirewalls", "Firewall", false, "#/Inventory/List/LogMgmt/Devices", "ISFWADEVICE_COUNT_EXCEEDED") );
            // Monitoring devices and NCM devices both count one per network bundle at priority 1;
            // NCM is left out of bundle consumption elsewhere and takes the monitoring count in
            // the cache.
            moduleProps.put(1, new LicenseDetails(4, "Topo", "NumberOfDevices", "Monitoring", true, 100, 1, 1, "","ISDEVICE_COUNT_EXCEEDED"));
            moduleProps.put(11, new LicenseDetails(5, NCM, "NumberOfDevices", "NCM", true, 100, 1, 1, "","ISNCMDEVICE_COUNT_EXCEEDED"));
            moduleProps.put(10, new LicenseDetails(6, "NA", "NumberOfInterfaces", "Flow", true, 100, 1, 2, "#/Inventory/List/FlowAnalysis/Devices", "ISNFA_INF_COUNT_EXCEEDED"));
            moduleProps.put(16, new LicenseDetails(7, "WirelessMonitoring", "NumberOfAccessPoints", "AccessPoints", true, 100, 2, 3, "#/Inventory/List/Monitoring/Wireless", "ISWIRELESS_AP_COUNT_EXCEEDED"));
            // One network bundle covers 10 IP addresses here, and 10 switch ports on the next row,
            // so large counts convert into few bundles.
            moduleProps.put(13, new LicenseDetails(8, "IPAddressManager", "NumberOfIPs", "IPAM", true, 100, 10, 4, "#/Inventory/List/OpUtils/Subnets", "ISOPUTILS_SUBNET_IPCOUNT_EXCEEDED"));
            moduleProps.put(14, new LicenseDetails(9, "SwitchPortMapper", "NumberOfPorts", "SPM", true, 100, 10, 5, "#/Inventory/List/OpUtils/Switches", "ISOPUTILS_SPM_PORTCOUNT_EXCEEDED"));
            // The only storage-bundle (102) row, with one disk per bundle.
            moduleProps.put(15, new LicenseDetails(10, "Storage", "NumberOfDisks", "Storage", true, 102, 1, 1, "","STORAGE_COUNT_EXCEEDED"));
            moduleProps.put(20, new LicenseDetails(11, DPI_ENGINE, "NumberOfDPIEngines", "DPI", false, "#/Settings/Agents/NPS", "ISDPI_ENGINE_COUNT_EXCEEDED") );
           
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Formats the allowed count for display: Integer.MAX_VALUE, the internal marker for unlimited,
     * becomes "unlimited"; errors leave "0".
     */
    public String getAllowedModuleCountAsString(int module) {
        String moduleCount = "0";
        try {
            int count = getAllowedModuleCount(module);
            moduleCount = (count != Integer.MAX_VALUE)? String.valueOf(count) : "unlimited";
        } catch (Exception ex) {
                ex.printStackTrace();
        }
        return moduleCount;
    }
    
    /**
     * This method returns the allowed module count(license count)
     * @param module
     * @return 
     */
    public int getAllowedModuleCount(int module) {
        // Element-based licenses take the bundle-aware path for every module; otherwise the
        // module's row supplies the license module and property names, and ids without a row give
        // 0.
        int moduleCount = 0;
        try {
            if(isElementBasedLicense()){
                return getAllowedModuleCountForOPMPlus(module);
            }
            LicenseDetails licenseDetails = moduleProps.get(module);
            if(licenseDetails != null){
                String moduleName = licenseDetails.getModuleName();
                String propertyName = licenseDetails.getPropertyName();
                if (moduleName != null && propertyName != null) {
                    moduleCount = getAllowedModuleCount(moduleName, propertyName, module);
                }
            } 
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return moduleCount;
    }

    /**
     * Routes modules with their own counting rules to dedicated helpers and reads every other
     * module straight from its license property; errors give 0.
     */
    private int getAllowedModuleCount(String moduleName, String propertyName, int module) {
        int moduleCount = 0;
        try {
            switch (module) {
                case 3: /** IPSLA monitors count */
                    moduleCount = getIpslaMonitorCount();
                    break;
                    
                case 10: /** netFlow Analysis interface count */
                    moduleCount = getNFAIntfAndAPCount();
                    break;
                    
                case 11: /** NCM device count */
                    moduleCount = getNcmLicenseCount();
                    break;
                case 12: /** Firewall devices */
                    moduleCount = getFWALicenseCount(moduleName, propertyName);
                    break;
                case 19: /** Users count */
                    moduleCount = getUsersCount();
                    break;
                case 20: /** DPI Engine */
                    moduleCount = getDPIEngineCount();
                    break;
                // Among the ids in moduleProps, this is reached by 1, 13, 14, 15 and 16.
                default:
                    moduleCount = getAllowedLicenseCount(moduleName, propertyName);
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return moduleCount;
    }
    
    /**
     * True when the text parses as a Java int; null, blank, decimal and out-of-range values return
     * false through the caught exception.
     */
    private boolean isInteger(String value) {
        try {
            Integer.parseInt(value);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }
    
    /**
     * This method returns the available module count
     * @param module
     * @return 
     */
    public int getAvailableModuleCount(int module) {
        // Counts units currently in use per module from live queries; unknown ids and failed
        // queries give 0. Under element-based licensing the monitoring and NCM cases both count
        // managed devices excluding storage, so NCM usage equals monitoring usage.
        int availableCount = 0;
        try {
            switch (module) {
                case 1: // Monitoring
                    if(isElementBasedLicense()){
                        availableCount = LicenseQueryUtil.getManagedDeviceCountExcludingStorage();
                    }
                    else{
                        availableCount = LicenseQueryUtil.getAvailableDeviceCount();
                    }
                    break;
                case 3: 
                    availableCount = LicenseQueryUtil.getAvailableIpslaMonitorsCount();
                    break;
                case 10: 
                    availableCount = LicenseQueryUtil.getManagedNfaIntfCount();
                    break;
                case 11: // NCM
                    if(isElementBasedLicense()){
                        availableCount = LicenseQueryUtil.getManagedDeviceCountExcludingStorage();
                    }
                    else{
                        availableCount = LicenseQueryUtil.getManagedNCMDeviceCount();
                    }
                    break;
                case 12:
                    availableCount = LicenseQueryUtil.getManagedFWADeviceCount();
                    break;
                case 13:
                    availableCount = LicenseQueryUtil.getTotalIpamIPCount();
                    break;
                case 14:
                    availableCount = LicenseQueryUtil.getTotalSpmPortCount();
                    break;
                case 15:
                    if(isElementBasedLicense()){
                        // With element-based licensing, storage usage comes from the Managed entry
                        // of SANLicenseChecker's disk map rather than from the query helper.
                        Long storageUnManagedCount = (Long) SANLicenseChecker.getInstance().getManagedDiskMap().get("Managed"); //NO I18N
                        availableCount = storageUnManagedCount.intValue();
                    }else {
                       availableCount = LicenseQueryUtil.getManagedStorageDiskCount();
                    }
                    break;
                case 16:
                    availableCount = LicenseQueryUtil.getManagedWirelessApsCount();
                    break;
                case 19:
                    availableCount = LicenseQueryUtil.getAvailableUsersCount();
                    break;
                case 20: // DPI
                    availableCount = LicenseQueryUtil.getManagedDPIEngineCount();
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return availableCount;
    }
    
    /**
     * This method returns the unmanaged module count
     * @param module
     * @return 
     */
    private String getUnManagedModuleCount(int module) {
        // Builds the unmanaged count string shown next to each module in the bundle view; modules
        // without a case report "0".
        String unManagedCount = "0";
        try {
            switch (module) {
                case 1:
                    int deviceUnManagedCount = DeviceDetailsUtil.getUnManagedDeviceCountExcludingStorage();
                    unManagedCount =  String.valueOf(deviceUnManagedCount);
                    break;
                case 10:
                    // The flow state map is read at key 2L, as is the DPI state map further down.
                    Map<Long, Long> resultMap=NetFlowExtendedUtil.getInstance().getInterfaceStateCount();
                    unManagedCount=String.valueOf( resultMap.get(2L));
                    break;
                 case 12: 
                     int fwaUnManagedCount = FirewallLicenseManager.getInstance().getUnManagedDeviceCount();
                     unManagedCount =  String.valueOf(fwaUnManagedCount);
                     break;
                case 15:                
                    Long storageUnManagedCount = (Long) SANLicenseChecker.getInstance().getManagedDiskMap().get("UnManaged"); //NO I18N
                    unManagedCount = String.valueOf(storageUnManagedCount);
                    break;
                case 16:
                    int apUnManagedCount = (int) MODBUtil.getInstance().getManagedAndUnManagedDevices("WirelessAccessPoint,MerakiRadio,MerakiVision,MerakiCellularGateway").get("unManagedDeviceCount");
                    unManagedCount = String.valueOf(apUnManagedCount);
                    break;
                case 20: // DPI
                        Map<Long, Long> dpiresultMap = NetFlowExtendedUtil.getInstance().getDPIStateCount();
                        unManagedCount = String.valueOf(dpiresultMap.get(2L));
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // A null result still reaches the caller as "0".
        return unManagedCount == null? "0" : unManagedCount;
    }
    
    /**
     * This method returns the allowed license count for the given componentName and propName
     * @param componentName
     * @param propName
     * @return 
     */
    private int getAllowedLicenseCount(String componentName, String propName) {
        // The default of 0 means an absent or non-numeric property yields 0 unless the user is on
        // evaluation.
        return getAllowedLicenseCount(componentName, propName, 0);
    }
    
    /**
     * Reads propName from componentName's license properties. "unlimited" gives Integer.MAX_VALUE,
     * an integer string gives its value, and anything else keeps defaultCount. When the default is
     * kept and isEvaluationUserNew is true, the result becomes unlimited. For example,
     * NumberOfPorts=250 gives 250, while a missing module gives 0 for a paying user but
     * Integer.MAX_VALUE during evaluation.
     */
    private int getAllowedLicenseCount(String componentName, String propName, int defaultCount) {
        String moduleCount = null;
        int result = defaultCount;
        boolean isDefault = true;
        try {
            if (licenseObj.isModulePresent(componentName)) {
                Properties prop = licenseObj.getModuleProperties(componentName);
                if (prop != null) {
                    moduleCount = prop.getProperty(propName);
                    if (moduleCount != null) {
                        if (moduleCount.equalsIgnoreCase("unlimited")) {
                            isDefault = false;
                            result = Integer.MAX_VALUE;
                        } else if (isInteger(moduleCount)) {
                            isDefault = false;
                            result = Integer.parseInt(moduleCount);
                        }
                    }
                }
            }
            // isDefault is cleared only when a usable value was read, so evaluation users get
            // unlimited exactly when the license gave no number.
            if(isDefault && isEvaluationUserNew()) {
                result = Integer.MAX_VALUE;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }
    
    /**
     * Combines the VoIP add-on's monitor count with the IPSLA add-on's. If VoIP is already
     * unlimited the IPSLA lookup is skipped, and an unlimited IPSLA count makes the result
     * unlimited.
     */
    private int getIpslaMonitorCount() {
        int moduleCount = 0;
        try {
            //IPSLA count from VoIP addon
            if (isModulePresent("VoIP")) {
                moduleCount = getAllowedLicenseCount("VoIP", "NumberOfMonitors");
            }
            // Check if IPSLA count is unlimited from VoIP addon or not
            if (moduleCount != Integer.MAX_VALUE) {
                //If unlimited IPSLA in VoIP is not present then get the IPSLA limit from IPSLA addon and add with
                //VoIP count
                if (isModulePresent("IPSLA")) {
                    int ipslaModuleCount = getAllowedLicenseCount("IPSLA", "NumberOfMonitors");
                    // Example: VoIP 5 and IPSLA 10 give 15. VoIP 5 and an unlimited IPSLA give
                    // Integer.MAX_VALUE instead of an overflowing sum.
                    moduleCount = (ipslaModuleCount != Integer.MAX_VALUE) ? 
                            moduleCount + ipslaModuleCount : ipslaModuleCount;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // With neither add-on present the count is 0, and this raises it to 2; a count of 15 stays
        // 15.
        return Math.max(moduleCount,2); //Always allow minimum of 2 monitors
    }
    
    /**
     * Reads NumberOfClients when NmsUtil.isOpUtils is set and NumberOfUsers otherwise. The default
     * is unlimited, so a license without the Users module places no cap.
     */
    private int getUsersCount() {
        int moduleCount = 0;
        try {
            if(NmsUtil.isOpUtils) {
                moduleCount = getAllowedLicenseCount("Users", "NumberOfClients", Integer.MAX_VALUE);
            } else {
                moduleCount = getAllowedLicenseCount("Users", "NumberOfUsers", Integer.MAX_VALUE);
            }
            if(moduleCount != Integer.MAX_VALUE){
                // Adds 2 to any finite limit, so a license of 5 users allows 7; unlimited stays
                // Integer.MAX_VALUE, which keeps the addition from overflowing.
                moduleCount = moduleCount + 2;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return moduleCount;
    }
    
    /**
     * Allowed flow interfaces are the NA module's NumberOfInterfaces plus the WLC module's
     * NumberOfAccessPoint, so 50 interfaces and 10 access points allow 60. Either side being
     * unlimited makes the total unlimited.
     */
    private int getNFAIntfAndAPCount(){
        int moduleCount = 0;
        try {
            LicenseDetails licenseDetails = moduleProps.get(10);
             //If OPM license type is expired, then returns trial count
            if( (NmsUtil.isOPM) && LicenseUtil.getInstance().getRemainingEvalutionDaysForAddon(licenseDetails.getModuleName())  < 0){
                // Under isOPM, once the NA add-on's remaining evaluation days turn negative, the
                // limit drops to a fixed 2 whatever the license properties say.
                moduleCount = 2;
            } else{
                moduleCount = getAllowedLicenseCount(licenseDetails.getModuleName(), licenseDetails.getPropertyName());
                if(moduleCount != Integer.MAX_VALUE){
                    // Without a WLC module this is 0 for a paying user, which leaves the interface
                    // count unchanged.
                    int allowedWLCCount = getAllowedLicenseCount("WLC", "NumberOfAccessPoint");
                    moduleCount = (allowedWLCCount != Integer.MAX_VALUE)? allowedWLCCount+moduleCount : Integer.MAX_VALUE ;
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return moduleCount;
    }
    
    /**
     * Prefers the NCM module and falls back to the Configuration module; with neither present the
     * limit is 0.
     */
    private int getNcmLicenseCount() {
        int moduleCount = 0;
        try {
            if (isModulePresent(NCM)) {
                if(NmsUtil.isOPM || NmsUtil.isNetFlow) {
                    // Under isOPM or isNetFlow the NCM add-on's evaluation days decide the result:
                    // 0 or more reads NumberOfDevices, and negative days cap the limit at 2.
                    int remainingDays = LicenseUtil.getInstance().getRemainingEvalutionDaysForAddon(NCM);
                    if(remainingDays > -1) {
                        moduleCount = getAllowedLicenseCount(NCM, "NumberOfDevices");
                    }
                    else {
                        moduleCount = 2;
                    }
                }
                else {
                    moduleCount = getAllowedLicenseCount(NCM, "NumberOfDevices");
                }
            } else if (isModulePresent("Configuration")) {
                moduleCount = getAllowedLicenseCount("Configuration", "NumberOfDevices");
            }
        }catch (Exception ex) {
            ex.printStackTrace();
        }
        return moduleCount;
    }
        
    /**
     * Firewall device limit. Under isOPM it depends on the FWA add-on's evaluation days; elsewhere
     * it depends on which module carries the firewall count.
     */
    private int getFWALicenseCount(String moduleName, String propertyName) {
          int moduleCount = 0;
          try {
              if(NmsUtil.isOPM) {
                  int remainingDays = LicenseUtil.getInstance().getRemainingEvalutionDaysForAddon("FWA");
                  // Reads the license when days remain (0 or more), or when days are negative but
                  // the user is still on evaluation; negative days for a non-evaluation user leave
                  // 0.
                  if((isEvaluationUserNew() && (remainingDays < 0)) || (remainingDays > -1)) {
                      moduleCount = getAllowedLicenseCount(moduleName, propertyName);
                  }
              }
              else {
                  // When the product name contains "Firewall" after its first character and the NA
                  // module exists, the count is NA's NumberOfFirewalls instead of the FWA
                  // property.
                  if(getProductName().indexOf("Firewall") > 0 && isModulePresent("NA")){
                      moduleCount = getAllowedLicenseCount("NA", "NumberOfFirewalls");                      
                  }
                  else{
                      moduleCount = getAllowedLicenseCount(moduleName, propertyName);
                  }
              }
          } catch (Exception e) {
              e.printStackTrace();
          }
          return moduleCount;
    }
    
    
    /**
     * This method checks whether the module count is exceeded. If yes, returns true, otherwise returns false
     * @param module
     * @return true if 'available count on DB is greater than the allowed count, otherwise false
     */
    public boolean isModuleCountExceeded(int module) {
        // Exceeded means strictly more in use than allowed, with both counts computed live. The
        // users module (19) is not exceeded while UserUtil's skip-user-check flag is on, and
        // errors give false.
        try {
            switch (module) {
                case 19:
                    if(UserUtil.getInstance().isSkipUserCheckEnabled()) {
                        return false;
                    }
                    break;
            }
            int allowedModuleCount = getAllowedModuleCount(module);
            int availableModuleCount = getAvailableModuleCount(module);
            // Example: allowed 10 with 10 in use is not exceeded, but 11 in use is. An allowance
            // of Integer.MAX_VALUE cannot be exceeded by an int count.
            if (allowedModuleCount >= availableModuleCount) {
                return false;
            }
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }
    
    /**
     * Applies the same rule to counts the caller already holds, letting getExceededLicenseDetails
     * reuse cached usage.
     */
    private boolean isModuleCountExceeded(int module, int allowedModuleCount, int availableModuleCount) {
        try {
            switch (module) {
                case 19:
                    if(UserUtil.getInstance().isSkipUserCheckEnabled()) {
                        return false;
                    }
                    break;
            }
            if (allowedModuleCount >= availableModuleCount) {
                return false;
            }
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }
    
    /**
     * This method checks whether the module count is reached. If yes, returns true, otherwise returns false
     * @param module
     * @return true if available count is greater than or equal to the allowed count, otherwise false
     */
    public boolean isModuleCountReached(int module) {
        // Reached means usage is at least the allowance, so allowed 10 with 10 in use is reached
        // but not exceeded. The users skip flag and errors give false.
        try {
            switch(module) {
                case 19:
                    if(UserUtil.getInstance().isSkipUserCheckEnabled()) {
                        return false;
                    }
                    break;
                }
            int allowedModuleCount = getAllowedModuleCount(module);
            int availableModuleCount = getAvailableModuleCount(module);
             if (allowedModuleCount > availableModuleCount) {
                return false;
            }
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }
       
    /**
     * Answers whether one more unit may be added: true only while usage is strictly below the
     * allowance. Unlike the checks above, the users skip flag and any exception answer true, so a
     * failure here does not block additions.
     */
    public boolean isAllowed(int module){
        try {
            switch(module) {
                case 19:
                    if(UserUtil.getInstance().isSkipUserCheckEnabled()) {
                        return true;
                    }
                    break;
            }
            int allowedModuleCount = getAllowedModuleCount(module);
            int availableModuleCount = getAvailableModuleCount(module);
            if(allowedModuleCount > availableModuleCount){
                return true;   
            }
            return false;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return true;
    }
    
    /**
     * Element-based bundle licensing applies only when NmsUtil.isOPMPLUS is set and the license
     * carries an Elements module. It changes how allowed counts are computed for every module, and
     * how usage is counted for monitoring, NCM and storage.
     */
    public boolean isElementBasedLicense() {
        if(NmsUtil.isOPMPLUS && licenseObj.isModulePresent("Elements")){
            return true;
        }
        return false;
    }
    
   
    /**
     * Runs once per JVM and only for element-based licenses: it loads the cache synchronously,
     * then keeps refreshing it on a single-thread scheduler.
     */
    private void startLicenseCacheScheduler(){
        if(isElementBasedLicense() && !isSchedulerCalled){
            isSchedulerCalled = true;
            loadAvailableCountCache();
            ScheduledExecutorService exec = Executors.newScheduledThreadPool(1);
            // The first scheduled refresh comes 60 minutes after start, and each later one 300
            // minutes after the previous run ends, because scheduleWithFixedDelay measures from
            // completion. loadAvailableCountCache catches its own exceptions, so a failed load
            // does not cancel later runs.
            exec.scheduleWithFixedDelay(new Runnable() {
                @Override
                public void run() {
                    loadAvailableCountCache();     
                }
            }, 60, 300, TimeUnit.MINUTES);

        }
    }
    
    /**
     * The default refreshes bundle counts before computing, so callers see current bundle usage.
     */
    private int getAllowedModuleCountForOPMPlus(int module){
        return getAllowedModuleCountForOPMPlus(module, true);
    }
    
    /**
     * For element-based rows the allowance is the module's own add-on count plus the allowed
     * bundles of its type times the units per bundle. Non-element rows use the ordinary per-module
     * rules. loadCache=false skips updateBundleCounts when the caller has just refreshed, and a
     * missing row or name gives 0.
     */
    private int getAllowedModuleCountForOPMPlus(int module, boolean loadCache){
        int moduleCount = 0;
        try {
            LicenseDetails licenseDetails = moduleProps.get(module);
            if(licenseDetails != null){
                String moduleName = licenseDetails.getModuleName();
                String propertyName = licenseDetails.getPropertyName();
                boolean isElementBased = licenseDetails.isElementBased();
                if(moduleName != null && propertyName != null){
                    if(isElementBased){
                        // The add-on count comes first; if it is already unlimited, the bundle
                        // arithmetic is skipped.
                        moduleCount = getAdditionalCountFromElementBasedLic(module, moduleName, propertyName);
                        if(moduleCount != Integer.MAX_VALUE){
                            if(loadCache){
                                updateBundleCounts();
                            }
                            OpManagerLogger.printLog(2, "LicenseFrameWorkAPI.getAllowedModuleCountForOPMPlus() :: moduleName :: "+moduleName+ " moduleCount from License : "+moduleCount);
                            int bundleName  = licenseDetails.getBundleName();
                            int bundleCount = licenseDetails.getBundleCount();
                            int allowedElementsCount = 0;
                            if(bundleName == 100){
                                allowedElementsCount = getAllowedNWBundleCount();
                            } else if(bundleName == 102) {
                                allowedElementsCount = getAllowedStorageBundleCount();
                            }
                            OpManagerLogger.printLog(2, "LicenseFrameWorkAPI.getAllowedModuleCountForOPMPlus() :: moduleName :: "+moduleName+ " AllowedCountFromBundle : "+allowedElementsCount);
                            if(allowedElementsCount != Integer.MAX_VALUE){
                                // Example: switch ports with no add-on, 40 allowed network bundles
                                // and 10 ports per bundle give 0 + 40 times 10 = 400 ports.
                                // Wireless with 5 add-on access points and 2 per bundle gives 5 +
                                // 80 = 85.
                                allowedElementsCount = allowedElementsCount * bundleCount;
                                moduleCount = moduleCount + allowedElementsCount;
                            }
                            else{
                                // An unlimited bundle allowance makes the module unlimited
                                // whatever its add-on count is.
                                moduleCount = allowedElementsCount;
                            }
                        }
                    }
                    else{
                        moduleCount = getAllowedModuleCount(moduleName, propertyName, module);
                    }
                    OpManagerLogger.printLog(2, "LicenseFrameWorkAPI.getAllowedModuleCountForOPMPlus() :: moduleName :: "+moduleName+ " Total Count : "+moduleCount);
                }
            } 
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return moduleCount;
    }
    
    /**
     * Total elements the license allows, read from Elements/NumberOfElements; an absent value
     * gives 0, or unlimited during evaluation.
     */
    public int getMaxElementsCount(){        
        return getAllowedLicenseCount("Elements", "NumberOfElements");
    }
    
    /**
     * Server bundles consumed equal the largest of the external service's server, application and
     * internet-service managed counts; the result is 0 when the service is unavailable or the call
     * fails.
     */
    private int getServerBundleCountFromAPM(){
        try {
            Map output = getSAMBundleModuleDetails(0, true); 
            if(output == null){
                return 0;
            }
            int count = (int) output.getOrDefault("CurrentConsumedCount", 0);
            return count;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return 0;
    }
    
    
    /**
     * Add-on units a module has beyond its bundles. Flow interfaces use the interface-plus-WLC
     * count, and monitoring, NCM and storage have none. The rest read their own license property.
     */
    private int getAdditionalCountFromElementBasedLic(int module, String moduleName, String propertyName) {
        int count = 0;
        try {
            if(module == 10){
                count = getNFAIntfAndAPCount(); // Special case to handle interface and WLC licenses
            }else if (module == 11 || module == 1 ||  module == 15) {
                count = 0;
            } else {
                count = getAllowedLicenseCount(moduleName, propertyName);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return count;
    }
    
    /**
     * Network bundles consumed. For each element-based network module except NCM, it converts the
     * units in use into bundles after subtracting add-on units, then keeps the largest result as
     * the count. It also records that module in primaryNWModule.
     */
    private int getAvailableNWBundleCount(){
        int count = 0;
        try {
            Map<Integer, LicenseDetails> result  = moduleProps.entrySet().stream()
                    .filter(e -> e.getKey() != 11 && 
                            e.getValue().isElementBased() &&
                            e.getValue().getBundleName()== 100)
                    .collect(Collectors.toMap(e -> e.getKey(), e -> e.getValue()));
            
            int maxBundleCount =0;
            int maxModule = 0;
            int maxModulePriority = 0;
            for(Map.Entry<Integer, LicenseDetails> map:result.entrySet()){
                int module = map.getKey();
                // Monitoring (1) always uses a live count; the other modules prefer the cached
                // count.
                int elementConsumed = (module == 1)?
                        getAvailableModuleCount(module) : availableModuleCountMap.getOrDefault(module, 
                        getAvailableModuleCount(module));
                LicenseDetails licenseDetails = map.getValue();
                String moduleName = licenseDetails.getModuleName();
                String propertyName = licenseDetails.getPropertyName();
                int bundleCount = licenseDetails.getBundleCount();
                OpManagerLogger.printLog(4, "LicenseFrameworkAPI.getAvailableNWBundleCount() :: moduleName :: "+moduleName+ " elementConsumed :: "+ elementConsumed);
                // Example: 950 IPs in use, 100 add-on IPs and 10 IPs per bundle give ceil(850 /
                // 10) = 85 bundles, while usage within the add-on gives 0. Monitoring skips this
                // step; with one device per bundle and no add-on, its raw count already equals
                // bundles.
                if(elementConsumed != 0 && elementConsumed != Integer.MAX_VALUE && module != 1){
                    int additionalCountFromLicense = getAdditionalCountFromElementBasedLic(module, moduleName, propertyName);
                    OpManagerLogger.printLog(4, "LicenseFrameworkAPI.getAvailableNWBundleCount() :: moduleName :: "+moduleName+ " additionalCountFromLicense :: "+ additionalCountFromLicense);
                    if(additionalCountFromLicense < elementConsumed){
                        elementConsumed = (int) Math.ceil( (double) (elementConsumed - additionalCountFromLicense) / bundleCount);
                    } else{
                        elementConsumed = 0;
                    }
                }
                OpManagerLogger.printLog(4, "LicenseFrameworkAPI.getAvailableNWBundleCount() :: moduleName :: "+moduleName+ " Elements consumed after excluding additionalCountFromLicense :: "+ elementConsumed);
                // Keeps the largest bundle count. On a tie, the entry replaces the current holder
                // only when the holder's priority number is higher than the entry's, so ties
                // favour lower numbers. If every module consumes 0, the primary module stays 0.
                if(elementConsumed > maxBundleCount || (elementConsumed == maxBundleCount && maxModulePriority > licenseDetails.getPriority())){
                    maxModule = module;
                    maxBundleCount = elementConsumed;
                    maxModulePriority = licenseDetails.getPriority();
                }                
            }
            primaryNWModule = maxModule;
            count = maxBundleCount;
            OpManagerLogger.printLog(2, "LicenseFrameworkAPI.getAvailableNWBundleCount() :: Available Network Bundle Count "+count);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return count;
    }
    
    // Bundle ids: 100 - network, 101 - server, 102 - storage
    private int getConsumedBundleCount(int bundleName){
        if(bundleName == 100){
            return getAvailableNWBundleCount();
        }
        else if(bundleName == 102){
            return getAvailableModuleCountFromCache(15);
        }
        return getAvailableModuleCountFromCache(bundleName);
    }
    
    private int getConsumedBundleCountFromCache(int bundleName){
        return getAvailableModuleCountFromCache(bundleName);
    }
    
    /**
     * Stores freshly computed network and storage bundle totals under ids 100 and 102; the server
     * entry 101 changes only in loadAvailableCountCache. The network figure reads per-module cache
     * entries, so it reflects the last module-level load.
     */
    private void updateBundleCounts(){
        try {
            availableModuleCountMap.put(100,getConsumedBundleCount(100));
            availableModuleCountMap.put(102,getConsumedBundleCount(102));
        } catch (Exception ex) {
        ex.printStackTrace();
        }
        
    }
    
    /**
     * Network bundles available to network modules. The result is unlimited when elements are
     * unlimited. When total consumption already exceeds the element limit, it is the smaller of
     * the limit and current network consumption; otherwise it is whatever the limit leaves after
     * storage and server consumption.
     */
    private int getAllowedNWBundleCount(){
        int allowedCount = 0;
        try {
          allowedCount = getMaxElementsCount();
          if(allowedCount == Integer.MAX_VALUE){
              return allowedCount;
          }
          if(isElementCountExceeded(true)){ //Calculate available number of NW bundles
            return Math.min(allowedCount,getConsumedBundleCountFromCache(100));
          } else {
              // Example: a limit of 100 with 20 storage and 15 server bundles consumed leaves 65
              // network bundles. Over the limit, say 60 network, 30 storage and 20 server against
              // 100, the answer is min(100, 60) = 60.
              return (allowedCount - getConsumedBundleCountFromCache(102)-getConsumedBundleCountFromCache(101));
          }
        } catch (Exception ex) {
          ex.printStackTrace();
        }
        return allowedCount;
    }
    
    /**
     * Mirrors the network rule for storage bundles: the limit minus network and server
     * consumption, or the smaller of the limit and storage consumption when the total is over.
     */
    private int getAllowedStorageBundleCount(){
        int allowedCount = 0;
        try {
            allowedCount = getMaxElementsCount();
            if(allowedCount == Integer.MAX_VALUE){
              return allowedCount;
            }
            if(isElementCountExceeded(true)){ //Calculate available number of Storage bundles
              return Math.min(allowedCount,getConsumedBundleCountFromCache(102));
            } else {
                return (allowedCount - getConsumedBundleCountFromCache(100) -getConsumedBundleCountFromCache(101));
            }
          } catch (Exception ex) {
            ex.printStackTrace();
        }
        return allowedCount;
    }
    
    public int getAvailableElementsCount(){
        return getAvailableElementsCount(false);
    }
    
    /**
     * Total bundles consumed across network, storage and server. fromCache=false recomputes
     * network and storage first; the server figure is always the cached one.
     */
    private int getAvailableElementsCount(boolean fromCache){
        if(!fromCache) {
            updateBundleCounts();
        }
        return (getConsumedBundleCountFromCache(100)+getConsumedBundleCountFromCache(102) + getConsumedBundleCountFromCache(101));
    }
    
    public boolean isElementCountExceeded(){
        return isElementCountExceeded(false);
    }
    
    /**
     * Over the element limit when consumed bundles strictly exceed NumberOfElements; an unlimited
     * limit of Integer.MAX_VALUE cannot be passed by an int total.
     */
    private boolean isElementCountExceeded(boolean fromCache){
        try {
            int allowedModuleCount = getMaxElementsCount();
            int availableModuleCount = getAvailableElementsCount(fromCache);
            if (allowedModuleCount >= availableModuleCount) {
                return false;
            }
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    } 
        
    /**
     * Rebuilds the cache when licensing is element-based. It takes server bundles from the
     * external service, live usage for every element-based module except NCM, and then copies the
     * monitoring count to NCM. It does not refresh the network and storage bundle entries;
     * getLicenseDetails follows it with updateBundleCounts for that.
     */
    public void loadAvailableCountCache(){
        try {
            OpManagerLogger.printLog(3, "LicenseFrameworkAPI.loadAvailableCountCache()");
            if(!isElementBasedLicense()){
                return;
            }
            availableModuleCountMap.put(101,getServerBundleCountFromAPM());
            for(Map.Entry<Integer, LicenseDetails> map:moduleProps.entrySet()){
                LicenseDetails licenseDetails = map.getValue();
                boolean isElementBased = licenseDetails.isElementBased();
                int module = map.getKey();
                if(isElementBased && module != 11){ // Ignoring NCM module as it is special case and operates based on Monitor bundle
                    int moduleCount =  getAvailableModuleCount(module);
                    availableModuleCountMap.put(module,moduleCount );
                }
            }
            // NCM is skipped in the loop and takes the monitoring count, matching
            // getAvailableModuleCount, which returns the same device total for both under
            // element-based licensing.
            availableModuleCountMap.put(11,availableModuleCountMap.get(1));
            OpManagerLogger.printLog(3, "LicenseFrameworkAPI.loadAvailableCountCache() :: Cache uploaded successfully");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        
    }
    
    /**
     * Missing entries read as 0, so bundle sums and allowances treat an unloaded cache as nothing
     * consumed.
     */
    private int getAvailableModuleCountFromCache(int module){
        return (availableModuleCountMap.containsKey(module))? availableModuleCountMap.get(module) : 0;        
    }
    
    /**
     * Lets other code push a fresh usage count for a module or bundle id; the value holds until
     * loadAvailableCountCache or updateBundleCounts next overwrites that key.
     */
    public void updateAvailableModuleCountInCache(int module, int count){
        OpManagerLogger.printLog(2, "LicenseFrameWorkAPI.updateAvailableModuleCountInCache() :: ModuleId :: "+module+" count :: "+count);
        availableModuleCountMap.put(module, count);
    }
    
    /**
     * Fetches one of two JSON documents from the external service. It returns null when the
     * service is not installed, lacks token-based authentication, the action is not recognised or
     * the request fails, and callers treat null as no data.
     */
    private JSONObject getSAMBundleDetailsFromAPM(String action){
        try {
            boolean isAPMInstalled = AppManagerAuthUtil.isAppManagerInstalled();
            boolean isAPMAuthenticated = AppManagerAuthUtil.isAuthTokenBasedAPMPlugin;
            OpManagerLogger.printLog(2, "LicenseFrameWorkAPI.getSAMBundleDetailsFromAPM() :: isAPMInstalled "+isAPMInstalled+ " isAPMAuthenticated :: "+isAPMAuthenticated);
            if(!isAPMInstalled || !isAPMAuthenticated){
                return null;
            }
            JSONObject jsonObj = null;
            switch(action){
                case "APMCountDetails":
                    jsonObj= AppManagerRequestUtil.getLicenseCountDetailsFromAPM();
                    break;
                case "APMAddonDetails":
                    jsonObj= AppManagerRequestUtil.getAPMAddonDetails();
                    break;
            }
            return jsonObj;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    return null;
    }
    
    private Map getSAMBundleModuleDetails(int totalElementsAllowed){
        return getSAMBundleModuleDetails(totalElementsAllowed, false);
    }
    /**
     * Turns the service's managed counts for servers, applications and internet services into
     * bundle data. Non-numeric counts read as 0, and the largest count is the number of server
     * bundles consumed. With isMaxCountAlone only that figure is returned, under
     * CurrentConsumedCount; otherwise one row per category is built. An unreachable service yields
     * an empty map.
     */
    private Map getSAMBundleModuleDetails(int totalElementsAllowed, boolean isMaxCountAlone) {
        Map output = new HashMap();
          try {
              JSONObject jsonObj = getSAMBundleDetailsFromAPM("APMCountDetails");
              if(jsonObj == null){
                  return output;
              }
              int maxCount = 0;
              Map bundleProp = new HashMap();
              Map<String,Integer> samBundleMap = new LinkedHashMap();
              String serverManagedCount = jsonObj.getString("ServerManagedCount");
              String applicationManagedCount = jsonObj.getString("ApplicationManagedCount");
              String internetServicesManagedCount = jsonObj.getString("InternetServicesManagedCount");
              samBundleMap.put("Server", isInteger(serverManagedCount)?Integer.parseInt(serverManagedCount):0);
              samBundleMap.put("Applications", isInteger(applicationManagedCount)?Integer.parseInt(applicationManagedCount):0);
              samBundleMap.put("InternetServices", isInteger(internetServicesManagedCount)?Integer.parseInt(internetServicesManagedCount):0);
              maxCount = Collections.max(samBundleMap.values());
              if (!isMaxCountAlone) {
                  // Each category may use up to the smaller of the element limit and the consumed
                  // server bundles; with a limit of 100 and counts of 12, 30 and 30, every row
                  // shows 30.
                  int allowedElementsCount = Math.min(totalElementsAllowed, maxCount);
                  OpManagerLogger.printLog(2, "LicenseFrameWorkAPI.getSAMBundleModuleDetails() :: allowedElementsCount " + allowedElementsCount);
                  boolean flag = false;
                  for (Map.Entry<String, Integer> entry : samBundleMap.entrySet()) {
                      String displayName = entry.getKey();
                      Properties prop = new Properties();
                      // The first category in insertion order (Server, Applications,
                      // InternetServices) that holds the maximum becomes primary, so with 30 and
                      // 30 Applications wins; when every count is 0, none is primary.
                      if (maxCount != 0 && entry.getValue() == maxCount && !flag) {
                          OpManagerLogger.printLog(2, "LicenseFrameWorkAPI.getSAMBundleModuleDetails() :: Primary Module " + displayName);
                          flag = true;
                          prop.put("isPrimaryModule", true);
                          output.put("PrimaryModule", displayName);
                          output.put("PrimaryModuleCount", (allowedElementsCount != Integer.MAX_VALUE) ? String.valueOf(allowedElementsCount) : NmsUtil.GetString("webclient.unlimited"));
                      } else {
                          prop.put("isPrimaryModule", false);
                      }
                      prop.put("additionalLicenseAllowed", false);
                      prop.setProperty("allowedElementsCount", (allowedElementsCount != Integer.MAX_VALUE) ? String.valueOf(allowedElementsCount) : NmsUtil.GetString("webclient.unlimited"));
                      prop.setProperty("usedElementsCount", entry.getValue() + "");
                      prop.setProperty("totalManagedCount", prop.getProperty("usedElementsCount"));
                      prop.setProperty("totalAllowedCount", prop.getProperty("allowedElementsCount"));
                      // The unmanaged count comes from the key that matches the category, and
                      // non-numeric values show as 0.
                      String unManagedCount = "Server".equalsIgnoreCase(displayName) ? jsonObj.getString("ServerUnManagedCount") : ("Applications".equalsIgnoreCase(displayName) ? jsonObj.getString("ApplicationUnManagedCount") : jsonObj.getString("InternetServicesUnManagedCount"));
                      prop.setProperty("totalUnManagedCount", (isInteger(unManagedCount)) ? unManagedCount : "0");
                      bundleProp.put(displayName, prop);
                  }
                  output.put("BundleDetails", bundleProp);
                  output.put("isAPMStarted", true);
                  return output;
              } else {
                  output.put("CurrentConsumedCount",maxCount);
              } 
          } catch (Exception ex) {
            ex.printStackTrace();
        }
         return output;
    }
        
    /**
     * Maps add-on names reported by the service to the suffix used for that add-on's display
     * resource keys and addonID; names outside this map are not listed.
     */
    private Map<String, String> getAPMAddonForOPMPlus(){
        Map<String,String> apmAddonMap = new HashMap();
        apmAddonMap.put("ApmInsightJava", "ApmInsightJava");
        apmAddonMap.put("ApmInsightDotnet","ApmInsightDotnet");
        apmAddonMap.put("ApmInsightNodeJS", "ApmInsightNodejs");
        apmAddonMap.put("ApmInsightPHP", "ApmInsightPhp");
        apmAddonMap.put("ADDM", "ApmAddm");
        apmAddonMap.put("EUM", "ApmEum");
        apmAddonMap.put("AS400AddOn", "ApmISeries");
        apmAddonMap.put("MSOfficeSharePointAddOn", "ApmSharePoint");
        apmAddonMap.put("OracleEBSAddOn", "ApmOracleEbs");
        apmAddonMap.put("SAPAddOn", "ApmSapMonitor");
        apmAddonMap.put("SiebelAddOn", "ApmSiebelMonitor");
        apmAddonMap.put("IBMWebsphereMQAddOn", "ApmWebSphereMonitor");         
        return apmAddonMap;
    }
    
    /**
     * Appends one row for each add-on the service reports with enabled equal to true, ignoring
     * case, and a name in the map above. A missing or empty AddOn array adds nothing.
     */
    private void getAPMAddonDetails(List<Properties> addonList){
        try {
             Map<String,String> apmAddonMap = getAPMAddonForOPMPlus();
             JSONObject jsonObj = getSAMBundleDetailsFromAPM("APMAddonDetails");
             if(jsonObj == null){ 
                 return;
             }
             JSONArray jsonArray = jsonObj.optJSONArray("AddOn");
             if(jsonArray == null || jsonArray.length() <=0) {
                 return;
             }
             for(int i=0; i<jsonArray.length(); i++) {
                 Properties prop = new Properties();
                 JSONObject obj = (JSONObject)jsonArray.get(i);
                 String name = obj.getString("Name");
                 String status = obj.getString("enabled");
                 if("true".equalsIgnoreCase(status) && apmAddonMap.containsKey(name)){
                     String displayname = apmAddonMap.get(name);
                     prop.setProperty("DisplayName", NmsUtil.GetString("webclient.licenseinfo."+displayname+".name"));
                     prop.setProperty("InfoMsg", NmsUtil.GetString("webclient.licenseinfo."+displayname+".infomsg"));
                     prop.setProperty("nodeValue", NmsUtil.GetString("Enabled"));
                     prop.setProperty("addonID", displayname);
                     addonList.add(prop);
                 }
             }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Builds the add-on rows of the license summary in LicenseDetails id order, then the failover
     * row, then the service's add-ons. Non-element modules always get a row of used over allowed.
     * Element-based modules get a row only when they carry add-on units, and it shows add-on
     * usage.
     */
    private List getAdditionalModules(){
        List<Properties> addonList = new ArrayList<>();
        try {
            Properties prop = new Properties();
            Map<Integer, LicenseDetails> result = new LinkedHashMap<>();
            // Sorting by value uses LicenseDetails.compareTo, which orders by id, and the
            // LinkedHashMap keeps that order for the loop.
            moduleProps.entrySet().stream()
                    .sorted(Map.Entry.<Integer, LicenseDetails>comparingByValue())
                    .forEachOrdered(e -> result.put(e.getKey(), e.getValue()));
			
            for(Map.Entry<Integer, LicenseDetails> map:result.entrySet()){
                int module = map.getKey();
                LicenseDetails licenseDetails = map.getValue();
                String displayName = licenseDetails.getDisplayName();
                // Uses the cached usage when present and a live query otherwise.
                int totalManagedCount = (availableModuleCountMap.containsKey(module))? availableModuleCountMap.get(module): getAvailableModuleCount(module);
                String moduleAllowedCount = ""; 
                String moduleManagedCount = "";
				 moduleManagedCount = totalManagedCount + "";
                boolean flag = false;
                prop = new Properties();
                
                if(!licenseDetails.isElementBased()){    //For all non - element based licenses 
                    flag = true;
                    // false skips refreshing bundle counts, since getLicenseDetails has already
                    // refreshed them before building these rows.
                    int totalAllowedCount = getAllowedModuleCountForOPMPlus(module, false);
                    moduleAllowedCount = (totalAllowedCount != Integer.MAX_VALUE) ? String.valueOf(totalAllowedCount) :NmsUtil.GetString("webclient.unlimited");
                } else {    // For element based module
                    int additionalLicenseCount = getAdditionalCountFromElementBasedLic(module, licenseDetails.getModuleName(), licenseDetails.getPropertyName());
                    if( additionalLicenseCount > 0){                        
                        flag = true;
                        // Units beyond the add-on count are charged to bundles, and the remainder
                        // counts as add-on usage. Example: 130 IPs with 100 add-on IPs show
                        // 100/100, and 60 IPs show 60/100; an unlimited add-on absorbs all usage.
                        int usedElementsCount = (additionalLicenseCount == Integer.MAX_VALUE || totalManagedCount <= additionalLicenseCount)? 0: (totalManagedCount - additionalLicenseCount);
                        int usedAdditionalLicenseCount = totalManagedCount - usedElementsCount;
                        moduleAllowedCount = (additionalLicenseCount != Integer.MAX_VALUE) ? String.valueOf(additionalLicenseCount) : NmsUtil.GetString("webclient.unlimited");
                        moduleManagedCount = (usedAdditionalLicenseCount != Integer.MAX_VALUE) ? String.valueOf(usedAdditionalLicenseCount) : NmsUtil.GetString("webclient.unlimited");
                    }
                }
                if(flag){
                   prop.setProperty("DisplayName", NmsUtil.GetString("webclient.licenseinfo."+displayName+".name"));
                   prop.setProperty("InfoMsg", NmsUtil.GetString("webclient.licenseinfo."+displayName+".infomsg"));
                   prop.setProperty("nodeValue", moduleManagedCount+"/"+moduleAllowedCount);
                   prop.setProperty("addonID", displayName);
                   // Only rows with a non-empty path get a navigation path.
                   if(licenseDetails.getPath() != null && !"".equals(licenseDetails.getPath())){
                    prop.setProperty("path", licenseDetails.getPath());
                   }
                   addonList.add(prop);
               }
            }
            /**Failover addon details*/
            prop = new Properties();
            // The failover row only reports whether the FailOver module is present.
            prop.setProperty("DisplayName", NmsUtil.GetString("webclient.licenseinfo.failover.name"));
            prop.setProperty("InfoMsg", NmsUtil.GetString("webclient.licenseinfo.failover.infomsg"));
            prop.setProperty("nodeValue", isModulePresent("FailOver")? NmsUtil.GetString("Enabled") : NmsUtil.GetString("Disabled"));
            prop.setProperty("addonID", "FailOver");
            addonList.add(prop);
            getAPMAddonDetails(addonList);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return addonList; 
    }
    
    
    /**
     * Serves the license view. It refreshes the module cache and then the bundle totals, in that
     * order, because bundle totals read module entries. With isLicenseExceededView equal to true
     * it returns the over-limit list; with no bundleName it returns the summary; otherwise it
     * returns the per-module rows of the named bundle.
     */
    public Map getLicenseDetails(String bundleName, String isLicenseExceededView, HttpSession session){
        Map output = new HashMap();
        try {
            loadAvailableCountCache();
            updateBundleCounts();
            if(isLicenseExceededView != null && "true".equalsIgnoreCase(String.valueOf(isLicenseExceededView))){
                output = getExceededLicenseDetails(session);
            } else{
                int maxCount = getMaxElementsCount();
                int totalElementsConsumed = getAvailableElementsCount(true);
                if(bundleName == null){
                    // Summary branch: license type, one expiry date, element limit and usage,
                    // bundle totals and add-on rows.
                    String licenseType = LicenseUtil.getInstance().getLicUserType();
                    output.put("LicenseType", licenseType);
                    SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy");
                    String amsExpiry = LicenseUtil.getInstance().getAmsExpiry();
                    // Perpetual users with an amsExpiry value in yyyy-MM-dd show that date as dd
                    // MMM yyyy; everyone else sees the evaluation expiry, which is omitted when
                    // absent.
                    if(amsExpiry != null && LicenseUtil.getInstance().isPerpetualUser()){
                        Date ams = new SimpleDateFormat("yyyy-MM-dd").parse(amsExpiry);
                        output.put("amsExpiry", dateFormat.format(ams));
                    } else{
                        Date expiryDate = LicenseUtil.getInstance().getEvaluationExpiryDate();
                        if(expiryDate != null) {
                            output.put("expiryDate", dateFormat.format(expiryDate));
                        }
                    }
                    output.put("licensedElementsCount", (maxCount != Integer.MAX_VALUE) ? String.valueOf(maxCount) : NmsUtil.GetString("webclient.unlimited"));
                    output.put("UsedElementsCount", totalElementsConsumed+ "");
                    // Example: a limit of 100 with 110 bundles consumed reports 10 exceeded, and
                    // an unlimited limit reports 0.
                    int excessElements = (totalElementsConsumed > maxCount )? (totalElementsConsumed - maxCount) : 0;
                    output.put("ExceededElementsCount", excessElements + "");
                    output.put("NetworkBundleCount", availableModuleCountMap.get(100)+"");
                    output.put("ServerBundleCount", availableModuleCountMap.get(101)+"");
                    output.put("StorageBundleCount", availableModuleCountMap.get(102)+"");
                    List additionalModules = getAdditionalModules();
                    output.put("AdditionalModules", additionalModules);
                } else{
                    // Network maps to 100 and Storage to 102, ignoring case; any other name
                    // selects the server bundle 101.
                    int bundle = (bundleName.equalsIgnoreCase("Network")) ? 100 : bundleName.equalsIgnoreCase("Storage") ? 102: 101;
                    if(bundle == 101){
                        // Server rows need the external service; without it, only
                        // isAPMStarted=false is returned.
                        if(AppManagerAuthUtil.isAppManagerInstalled() &&  AppManagerAuthUtil.isAuthTokenBasedAPMPlugin){
                            output = getSAMBundleModuleDetails(maxCount);
                        } else{
                            output.put("isAPMStarted", false);
                        }
                      
                    } else{
                        Map bundleProp = new HashMap();
                        // Selects the element-based modules of the requested bundle, excluding
                        // NCM. For the network bundle it also adds the firewall module, which is
                        // not element-based and so is shown with its own limit.
                        Map<Integer, LicenseDetails> result  = moduleProps.entrySet().stream()
                        .filter(e -> e.getKey() != 11 &&
                                    ( (e.getValue().isElementBased() &&
                                       e.getValue().getBundleName() == bundle) || (bundle == 100 && e.getKey() == 12) ) ) // Firewall also moved to NW bundles
                        .collect(Collectors.toMap(e -> e.getKey(), e -> e.getValue()));
                        for(Map.Entry<Integer, LicenseDetails> map:result.entrySet()){
                            String moduleCount = "";
                            int module = map.getKey();
                            int totalManagedCount = (availableModuleCountMap.containsKey(module))? availableModuleCountMap.get(module): getAvailableModuleCount(module);
                            LicenseDetails licenseDetails = map.getValue();
                            String displayName = licenseDetails.getDisplayName() ;
                            Properties prop = new Properties();
                             if(licenseDetails.isElementBased()){
                                int additionalLicenseCount = getAdditionalCountFromElementBasedLic(module, licenseDetails.getModuleName(), licenseDetails.getPropertyName());
                                // Allowed bundles are the smaller of the element limit and the
                                // bundles this bundle type has consumed, scaled by units per
                                // bundle. For example, 85 consumed network bundles at 2 access
                                // points per bundle allow 170 access points. The total allowed
                                // adds add-on units unless either side is unlimited.
                                int allowedElementsCount = Math.min(maxCount,availableModuleCountMap.get(licenseDetails.getBundleName()));
                                int usedElementsCount = totalManagedCount;
                                if(allowedElementsCount != Integer.MAX_VALUE){
                                    allowedElementsCount = allowedElementsCount * licenseDetails.getBundleCount();
                                }
                                moduleCount = (allowedElementsCount != Integer.MAX_VALUE && additionalLicenseCount != Integer.MAX_VALUE)? (allowedElementsCount + additionalLicenseCount) + "" : NmsUtil.GetString("webclient.unlimited");
                                prop.put("additionalLicenseAllowed", additionalLicenseCount > 0);
                                prop.put("isPrimaryModule", (module == 15 || module == primaryNWModule));
                                if(additionalLicenseCount > 0){
                                    // With add-on units, usage beyond them is reported as element
                                    // usage and the rest as add-on usage, the same split
                                    // getAdditionalModules makes.
                                    usedElementsCount = (additionalLicenseCount == Integer.MAX_VALUE || totalManagedCount <= additionalLicenseCount)? 0: (totalManagedCount - additionalLicenseCount);
                                    int usedAdditionalLicenseCount = totalManagedCount - usedElementsCount;
                                    prop.setProperty("allowedAdditionalLicenseCount", (additionalLicenseCount != Integer.MAX_VALUE) ? String.valueOf(additionalLicenseCount) :NmsUtil.GetString("webclient.unlimited"));
                                    prop.setProperty("usedAdditionalLicenseCount", usedAdditionalLicenseCount+"");
                                }                                
                                // Storage (15) and the network module chosen by
                                // getAvailableNWBundleCount set the primary module, whose count is
                                // usage capped at the allowance.
                                if((licenseDetails.bundleName == 100 && module == primaryNWModule) || module == 15){
                                    output.put("PrimaryModule", displayName);
                                    output.put("PrimaryModuleCount", Math.min(usedElementsCount,allowedElementsCount));
                                }
                                prop.setProperty("allowedElementsCount", (allowedElementsCount != Integer.MAX_VALUE) ? String.valueOf(allowedElementsCount) : NmsUtil.GetString("webclient.unlimited"));
                                prop.setProperty("usedElementsCount", usedElementsCount + ""); 
                                prop.setProperty("totalAllowedCount", moduleCount);
                                prop.setProperty("totalManagedCount", totalManagedCount + "");
                            } else{ //non element based modules
                                // Non-element modules such as the firewall report their own limit
                                // without bundle arithmetic.
                                int allowedElementsCount = getAllowedModuleCountForOPMPlus(module, false);
                                prop.setProperty("allowedElementsCount", (allowedElementsCount != Integer.MAX_VALUE) ? String.valueOf(allowedElementsCount) : NmsUtil.GetString("webclient.unlimited"));
                                prop.setProperty("usedElementsCount", totalManagedCount + ""); 
                                prop.setProperty("totalManagedCount", totalManagedCount + "");
                                prop.setProperty("totalAllowedCount", prop.getProperty("allowedElementsCount"));
                            }
                           
                            // Every row gets the unmanaged count, which is "0" for modules without
                            // an unmanaged source.
                            prop.setProperty("totalUnManagedCount", getUnManagedModuleCount(module));
                            bundleProp.put(displayName, prop) ;
                            
                        }
                         output.put("BundleDetails", bundleProp);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return output;
    }
    
     /**
      * Lists what is over its limit and records matching session flags: first the element total
      * from cached bundle counts, then each non-element module. The element flag is stored as a
      * Boolean, while module flags are stored as the strings true and false, so session readers
      * must expect both types.
      */
     private Map getExceededLicenseDetails(HttpSession session)
    {
        Map output = new HashMap();
        try {
            List<Properties> exceededLicenseDetails = new ArrayList<>();
            Properties prop = new Properties();
            // Uses cached counts, which getLicenseDetails refreshes just before calling.
            if (isElementCountExceeded(true)) {
                prop.setProperty("ID", "Elements"); 
                prop.setProperty("DisplayName", NmsUtil.GetString("webclient.licenseinfo.elements.name"));
                prop.setProperty("allowedCount", getMaxElementsCount()+"");
                prop.setProperty("usedCount", getAvailableElementsCount(true)+"");
                exceededLicenseDetails.add(prop);
                session.setAttribute("ISELEMENT_COUNT_EXCEEDED",true);
            } else{
               session.setAttribute("ISELEMENT_COUNT_EXCEEDED",false); 
            }
            for(Map.Entry<Integer, LicenseDetails> map:moduleProps.entrySet()) {
                LicenseDetails licenseDetails = map.getValue();
                boolean isElementBased = licenseDetails.isElementBased();
                if(!isElementBased) {    // cache has data only for element based modules, so for remaining getting data from database always
                    String displayName =   licenseDetails.getDisplayName() ;
                    String licenseAttributeName = licenseDetails.getSessionAttributeName();
                    int moduleId = map.getKey();
                    int allowedModuleCount = getAllowedModuleCount(moduleId);
                    // loadAvailableCountCache does not fill non-element modules, so this resolves
                    // to the live count unless updateAvailableModuleCountInCache has stored one.
                    int availableModuleCount = availableModuleCountMap.getOrDefault(moduleId, getAvailableModuleCount(moduleId));
                    if (isModuleCountExceeded(moduleId, allowedModuleCount, availableModuleCount)) {
                        prop = new Properties();
                        prop.setProperty("ID", displayName); 
                        prop.setProperty("DisplayName",NmsUtil.GetString("webclient.licenseinfo."+displayName+".name"));
                        prop.setProperty("allowedCount", (allowedModuleCount != Integer.MAX_VALUE) ? String.valueOf(allowedModuleCount) : NmsUtil.GetString("webclient.unlimited"));
                        prop.setProperty("usedCount", availableModuleCount+"");
                        exceededLicenseDetails.add(prop);
                        session.setAttribute(licenseAttributeName,"true");
                    } else {
                        session.setAttribute(licenseAttributeName,"false");
                    }
                }
            }
            output.put("ExceededModuleDetails", exceededLicenseDetails);
        } catch (Exception ex) {
               ex.printStackTrace();
        }
        return output;
    }
    
    
    /**
     * One row of moduleProps: which license module and property hold the limit, how the module is
     * shown, and, for element-based modules, its bundle id, units per bundle and tie-break
     * priority. The id fixes display order through compareTo.
     */
    private class LicenseDetails implements Comparable<LicenseDetails> {    
        private int id = 0;
        private String moduleName = null;
        private String propertyName = null;
        private String displayName = null;
        private boolean isElementBased = false;
        /**
         * Bundle id 100 (network) or 102 (storage) for element-based rows, and 0 for the others.
         */
        private int bundleName = 0;
        /**
         * Units of this module that one bundle covers: consumed units are divided by it, and
         * allowed bundles are multiplied by it.
         */
        private int bundleCount = 1;
        private int priority = 0;     //lower the number higher the priority
        private String path = null;
        private String sessionAttributeName = null;
        
        /**
         * Non-element form: the bundle stays 0, with one unit per bundle and priority 0.
         */
        public LicenseDetails (int id, String moduleName, String propertyName, String displayName,boolean isElementBased, String path, String sessionAttributeName){
            this.id = id;
            this.moduleName = moduleName;
            this.propertyName = propertyName;
            this.displayName = displayName;
            this.isElementBased =  isElementBased;
            this.path = path;
            this.sessionAttributeName = sessionAttributeName;
        }
        
        public LicenseDetails (int id, String moduleName, String propertyName, String displayName,boolean isElementBased, int bundleName, int bundleCount, int priority, String path, String sessionAttributeName){
            this.id = id;
            this.moduleName = moduleName;
            this.propertyName = propertyName;
            this.displayName = displayName;
            this.isElementBased =  isElementBased;
            this.bundleName = bundleName;
            this.bundleCount = bundleCount;
            this.priority    = priority;
            this.path = path;
            this.sessionAttributeName = sessionAttributeName;
        }
        
        public String getModuleName(){
            return moduleName;
        }
        
        public String getPropertyName(){
            return propertyName;
        }
        
        public String getDisplayName(){
            return displayName;
        }
        
        public boolean isElementBased(){
           return isElementBased;
        }
        
        public int getBundleName(){
            return bundleName;
        }
        
        public int getBundleCount() {
            return bundleCount;
        }
        
        public int getPriority(){
            return priority;
        }
        
        public int getId(){
            return id;
        }
        
        public String getPath(){
            return path;
        }
        
        public String getSessionAttributeName() {
            return sessionAttributeName;
        }
        
        @Override
        public int compareTo(LicenseDetails licenseDetails) {
            // Orders ascending by id; the ids in use are small positive values, so the subtraction
            // cannot overflow.
            return this.id - licenseDetails.getId();
        }
    }
    
    /**
     * True on isNetFlow when the license has PERFORM_MONITORING or its type string is
     * EnterpriseNGPlus or ProfessionalNGPlus. Such licenses grant the NetFlow features checked
     * below without their individual modules.
     */
    private boolean checkNetFlowAddonForOldLicense() {
        if (!NmsUtil.isNetFlow) {
            return false;
        }

        if (!this.isModulePresent(NFA_PERFORM_MONITORING) && !"EnterpriseNGPlus".equalsIgnoreCase(this.getLicenseTypeString()) && !"ProfessionalNGPlus".equalsIgnoreCase(this.getLicenseTypeString())) {
            return false;
        }
        return true;
    }
    
    public boolean isNetFlowCapacityPlanningAvailable() {
        // Granted by the CAPACITYPLANNING module or by the checkNetFlowAddonForOldLicense rule.
        if (!this.isModulePresent(NFA_CAPACITYPLANNING) && !checkNetFlowAddonForOldLicense()) {
            return false;
        }
        return true;
    }
    
    public boolean isNetFlowNbarCBQosAvailable() {
        // Either module name, or the same fallback rule, enables the feature.
        if (!this.isModulePresent(NFA_NBAR_CBQOS1) && !this.isModulePresent(NFA_NBAR_CBQOS2) && !checkNetFlowAddonForOldLicense()) {
            return false;
        }
        return true;
    }
    
    public boolean isNetFlowBillingAvailable() {
        if (!this.isModulePresent(NFA_BILLING1) && !this.isModulePresent(NFA_BILLING2) && !checkNetFlowAddonForOldLicense()) {
            return false;
        }
        return true;
    }

    public boolean isNetFlowVectorwiseAvailable() {

        //Vectorwise is available only for OPM, NFA and OPM+ users who are not on trial
        if (!(FrameworkUtil.isNetFlow || FrameworkUtil.isOPM || FrameworkUtil.isOPMPLUS) || this.isEvaluationUserNew()) {
            return false;
        }

        // Non-trial users of the listed products still need the Vectorwise module.
        return this.isModulePresent(NFA_VECTORWISE);
    }

    /**
     * Requires the NBA module. A module with no properties counts as enabled; otherwise an
     * unlimited or positive NumberOfInterfaces, or Enabled=true, enables it.
     */
    public boolean isNetFlowNBAAvailable() {
        if (!this.isModulePresent(NFA_NBA)) {
            return false;
        }
        try {

            Properties prop = this.getModuleProperties(LicenseFrameWorkAPI.NFA_NBA);

            if (prop == null || prop.isEmpty()) {
                return true;
            }

            // unlimited is tested before parseInt because parseInt would throw on it; other
            // non-numeric values end in the catch and return false.
            return "unlimited".equalsIgnoreCase(prop.getProperty("NumberOfInterfaces")) || Integer.parseInt(prop.getProperty("NumberOfInterfaces", "0")) > 0 || "true".equalsIgnoreCase(prop.getProperty("Enabled"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return false;
    }
    
    /**
     * Evaluation users get the raw column-store add-on regardless of their modules.
     */
    public boolean isNetFlowCstoreRawAddonEnabled() {
        if(this.isEvaluationUserNew()) {
            return true;
        }
        return this.isModulePresent(NFA_CSTORE);
    }
    
    /**
     * DPI engine limit: the DPIEngine module's NumberOfDPIEngines if present, otherwise 10 when
     * only the DPI module exists, otherwise DPIDataDumper's trial count for evaluation users, and
     * 0 in every other case.
     */
    private int getDPIEngineCount() {
        int moduleCount = 0;
        try {
            if ( isModulePresent(DPI_ENGINE) ) {
                moduleCount = getAllowedLicenseCount(DPI_ENGINE, "NumberOfDPIEngines");
            } else if ( isModulePresent(NFA_DPI) ) {
                moduleCount = 10; // Default DPI engine count
            } else if (isEvaluationUserNew()) {
                  moduleCount = (int)DPIDataDumper.trialUserCount; 
             }
        }catch (Exception ex) {
            ex.printStackTrace();
        }
        return moduleCount;
    }
    
}
