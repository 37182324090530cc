/*
 * Loads the product license through a shared license object and answers questions about it:
 * edition and user type, evaluation and subscription expiry, per-addon expiry and counts, and
 * display strings for an addon licensing view. The first use of the class builds a singleton
 * inside the static initializer. Its constructor validates the license and stores the license
 * object in a static field, so every static method can rely on that field afterwards. Addon
 * answers are built from a static map of module names to display names, created once at class
 * load. Enablement results are cached until updateLicenseObject clears the cache.
 */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.ncm.api.RESTApiQueryUtil;
import com.adventnet.netflow.api.ApiDBUtil;
import com.adventnet.netflow.utils.IfInfo;
import com.adventnet.netutils.api.ipam.IPAMAPIUtil;
import com.adventnet.netutils.fw.OpUtilsLicenseManager;
import com.adventnet.netutils.fw.i18n.I18nUtil;
import com.adventnet.netutils.spm.util.SPMUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.tools.prevalent.Wield;
import com.me.opmanager.extranet.utils.common.LicenseQueryUtil;
import com.me.opmanager.server.license.LicenseFrameWorkAPI;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

public class LicenseUtil
{

    /**
     * Shared license handle set by every constructor call; every static and instance query reads
     * module properties, user type and expiry through it.
     */
    private static Wield licenseObj;
    /**
     * Lazily created singleton; the static initializer below also creates it, so it exists before
     * any other static method runs.
     */
    private static LicenseUtil licUtil = null;
    /**
     * Cache of module name to Boolean enablement, filled on the first isAddonEnabled call and
     * reset to null by updateLicenseObject so that a revalidated license is read again.
     */
    private static Map isAddonEnabledProps = null;
    /**
     * Filled only by getManagedDeviceIntfCount; reads return 0 until that method has run once
     * without an exception.
     */
    private static int managedIntfCount = 0;
    private static int managedDeviceCount = 0;
    /**
     * Set from the license type string by setLicenseEditionVariable each time the license is
     * revalidated.
     */
    private static boolean NETWORK_EDITION=false;
    /**
     * Per-instance map from module name to the license property that holds that module's count;
     * filled by the constructor and read by isAddOnComponentPresent and checkAddonLicense.
     */
    private Properties addonComponentProps = new Properties();
    /**
     * Modules that checkAddonLicense walks; it holds a single entry, and that entry is the only
     * name that method's switch acts on.
     */
    private static final String[] ADDON_LICENSEMODULES = {"FWA"};


    public static final String MSEXCHANGE_MONITORING_MODULE = "MSExchangeMonitoring";
    public static final String MSSQL_MONITORING_MODULE = "MSSQLMonitoring";
    public static final String ACTIVEDIRECTORY_MONITORING_MODULE = "ActiveDirectoryMonitoring";
    public static final String SMS_MODULE = "SMSNotification";
    
    
    /**
     * Constructor to load the license
     */

    public LicenseUtil() {
        // Each new instance replaces the shared static handle, so static methods always use the
        // handle from the most recent constructor call.
        licenseObj = Wield.getInstance();
        // Validation must run before the edition flag and addon caches are read, which is why it
        // comes ahead of loading the component map.
        updateLicenseObject();
        loadAddOnComponentProps();
    }

    /**
     * Synchronized so that concurrent first calls create one instance; the static initializer
     * calls this during class loading, so the instance usually exists before any caller reaches
     * it.
     */
    public static synchronized LicenseUtil getInstance()
    {
        if(licUtil == null)
        {
            licUtil = new LicenseUtil();
        }
        return licUtil;
    }

    /*
     * Revalidates the license and refreshes the cached license state.
     */
    public static void updateLicenseObject(){
	   // Revalidates the license against the product name and the server root directory before any
	   // cached state is refreshed.
	   licenseObj.validateInvoke("AdventNet CalvoDex OpManager", PureUtils.rootDir, true,"lib", false);
	   // The edition flag depends on the license type string, which can change after revalidation,
	   // so it is recomputed here.
	   setLicenseEditionVariable();
       // static variable need to update again 
       isAddonEnabledProps=null;
    }

    public static boolean isEvaluationUser()
    {
        try
        {
            // A license that never expires, or a free license, is not an evaluation; any other
            // license counts as one. An exception while reading the license yields false instead
            // of propagating.
            if(licenseObj.getEvaluationExpiryDate().equals("never") || getLicenseType().equals(NmsUtil.GetString("webclient.lic.free")))
            {
                return false;
            }
            else
                return true;
        }
        catch(Exception exp)
        {
            exp.printStackTrace(); 
            return false;
        }
    }
    public static boolean isEvaluationUserNew()
    {
        try
        {
            // Delegates the evaluation test to the licensing framework, passing the shared handle;
            // any exception is printed and reported as not evaluation.
            return LicenseFrameWorkAPI.getInstance().isEvaluationUserNew(licenseObj);
        }
        catch(Exception exp)
        {
            exp.printStackTrace(); 
            return false;
        }
    }


    /**
     * Returns the application name as stored in the license
     *
     * @return String
     */
    public static String getApplicationName()
    {
        return licenseObj.getProductName();
    }

    /**
     * Returns the edition as stored in the license
     *
     * @return String
     */
    public String getLicenseTypeString()
    {
        // Returns the raw license type unless the multi-product system property is "true", in
        // which case the product name selects a short edition code instead.
        String licTypeStrForOpm12PPM = licenseObj.getLicenseTypeString();
        if("true".equalsIgnoreCase(System.getProperty("isMultiPdtSupported"))){
                String prdName = licenseObj.getProductName();
                // For the NetFlow analyzer product, the interface-info license check runs first so
                // that getProductType reflects the current license; product type 2 or a
                // "Device_Expert" type maps to "NCM", and anything else maps to "NETFLOW".
                if("AdventNet CalvoDex NetFlow Analyzer".equalsIgnoreCase(prdName)){
                    IfInfo.getIfInfoInstance().checkLicense(false);
                    if(IfInfo.getIfInfoInstance().getProductType() == 2 || "Device_Expert".equalsIgnoreCase(licTypeStrForOpm12PPM)){
                        licTypeStrForOpm12PPM = "NCM";
                    }else{//no i18n
                        licTypeStrForOpm12PPM = "NETFLOW";
                    }
                }else if(prdName.indexOf("Firewall") > 0){
                    licTypeStrForOpm12PPM = "FIREWALL";
                }
    }
        return licTypeStrForOpm12PPM;
    }

    /**
     * Returns the license type
     *
     * @return String
     */
    public static String getLicenseType()
    {
        return getLicenseUserType();
    }

    /**
     * Returns the user type
     *
     * @return String
     */
    public String getUserType()
    {
        return licenseObj.getUserType();
    }

    /**
     * Returns the license user type
     *
     * @return String
     */
    private static String getLicenseUserType()
    {
        // User type "F", compared without regard to case, yields the localized free label; null or
        // any other type yields the localized professional label, which getLicenseType also
        // returns.
        if(licenseObj.getUserType() != null && licenseObj.getUserType().equalsIgnoreCase("F"))
            return NmsUtil.GetString("webclient.lic.free");
        else
            return NmsUtil.GetString("webclient.lic.prof");
    }

    /**
     * This method returns the user type for the license.
     * @return
     */
    public static String getLicUserType(){

		// The checks run in a fixed order: perpetual, then subscription, then free edition.
		// Anything that matches none of them is labelled evaluation.
		if (isPerpetualUser()) {
			return NmsUtil.GetString("webclient.license.edition.perpetual");
		}

		if (isSubscriptionUser()) {
			return NmsUtil.GetString("webclient.license.edition.subscription");
		}

		if (NmsUtil.IsFreeEdition()) {
			return NmsUtil.GetString("webclient.license.edition.free");
		}

		return NmsUtil.GetString("webclient.license.edition.evaluation");
    }

    /**
     * Returns the evaluation expiry date in a formatted date string as stored in the license file
     *
     * @return String
     */

    public static String getEvaluationExpiryDateString()
    {
        // A null expiry from getEvaluationExpiryDate means a non-expiring or free license and is
        // shown as "Never"; otherwise the date is formatted by the report utility's default time
        // format.
        Date date = getEvaluationExpiryDate();
        if(date!=null){
	        String dateStr =  ReportUtil.getInstance().formatDefaultTime(date);
	        return dateStr;
        }else{
        	return "Never";
        }
    }

    /**
     * Returns the evaluation expiry date as stored in the license file
     *
     * @return Date
     */
    public static Date getEvaluationExpiryDate()
    {       
        // The raw expiry is "never" or three whitespace-separated tokens in year, month, day
        // order; the user type read on the next line is not used after that.
        String expiry = licenseObj.getEvaluationExpiryDate();
        String userType  = (licenseObj.getUserType()+"");
        if(expiry.equals("never") || getLicenseType().equals(NmsUtil.GetString("webclient.lic.free")))
            return null;
        else{
	        // Tokens are read three at a time, and the loop keeps only the last triple; a token
	        // count that is not a multiple of three makes nextElement throw.
	        StringTokenizer stk = new StringTokenizer(expiry);
	        String year="", mnth="", day="";
	        while(stk.hasMoreElements())
	        {
	            year = (String)stk.nextElement();
	            mnth = (String)stk.nextElement();
	            day = (String)stk.nextElement();
	        }
	        Calendar cal = Calendar.getInstance();
	        // Calendar months are zero-based, so a month token of 5 becomes index 4; the hour,
	        // minute and second stay those of the current moment, because only the date fields are
	        // set.
	        cal.set(Integer.parseInt(year), Integer.parseInt(mnth)-1, Integer.parseInt(day));
	        return cal.getTime();
        }
    }

/**
 * Loads the total numbers of managed interfaces and devices in the entire application
 */

   public static void getManagedDeviceIntfCount()
   {
        try
        {
            Properties p = new Properties();
            // The returned Properties must contain numeric "intfCount" and "deviceCount" values; a
            // missing or non-numeric value throws, and the catch leaves the previous counts in
            // place.
            p = DeviceDetailsUtil.getDeviceIntfCount();
            managedIntfCount = Integer.parseInt(p.getProperty("intfCount"));
            managedDeviceCount = Integer.parseInt(p.getProperty("deviceCount"));
        }
        catch(Exception e)
        {
            // The exception is not rethrown, so callers cannot tell a failed load from a
            // successful one except by the counts staying unchanged.
            System.out.println("Exception while getting Managed Interface and Device Count");
        }

   }
   
   /**
    * Returns the total number of managed interfaces
    * @return int
    */
   public static int getManagedIntfCount()
   {
       return managedIntfCount;
   }
   
   /**
    * Returns the total number of managed devices
    * @return int
    */
   public static int getManagedDeviceCount()
   {
       return managedDeviceCount;
   }

/**
     * Used to find the remaining evaluation days
     * @return long
     */
    public static long getRemainingEvalDays()
    {
        // Non-evaluation licenses and evaluations past their expiry both return -1; otherwise the
        // day count stored in the license is returned rather than one computed from the expiry
        // date.
        if(isEvaluationUser())
        {
        	Date expiry = getEvaluationExpiryDate();
			java.util.Date now = new java.util.Date();
			// The expiry date keeps the current time of day, so the after and before checks
			// compare it against this moment down to the millisecond.
			long days = (long)licenseObj.getEvaluationDays();
			if(now.after(expiry))
			  return -1;
			 else if (now.before(expiry))
			  return days;
        }
        return -1L;
    }

        /**
         * Public mutable flags that no method here sets or reads; other code owns their values.
         */
        public static boolean ISDEVICE_COUNT_EXCEEDED=false;
    public static boolean ISINTERFACE_COUNT_EXCEEDED=false;
    public static final String IPSLA_MODULE = "IPSLA";
    public static final String VoIP_MODULE = "VoIP";
    public static final String ATTACK_MODULE = "NBA"; 

    public static final String VMWARE_MONITORING_MODULE = "VMWAREMonitoring";
    public static final String VIRTUAL_DEVICES_MONITORING = "VirtualDevicesMonitoring";
    public static final String FAILOVER = "FailOver";
    public static final String SLA_DASHBOARED = "SLADashboard";
    public static final String REALTIME_GRAPH = "RealTimeGraph";
    public static final String SWITCHPORT_MAPPER = "SwitchPortMapper";
    public static final String NETFLOW_ADDON_MODULE = "NetFlowMonitoring";
    public static final String NETFLOW_BILLING_MODULE = "NetFlowBillingModule";
    public static final String CBQOS_MONITORING_MODULE = "NetFlowCBQoSMonitoring";
    
    public static final String AGENT_MODULE = "Agents";

    public static final String RACK3D_MODULE = "Rack3DView";
    public static final String WORKFLOW_MODULE = "Workflow";
    public static final String ROOTCAUSEANALYSIS = "RootCauseAnalysis";
    
    public static final String UCS_MODULE = "UCS";

    public static final String STORAGE = "Storage";
    public static final String WIRELESS_MONITORING = "WirelessMonitoring";
    public static final String DPI_MODULE = "DPIEngine";
    
    
    /**
     * Module name to display name, built once when the class loads; its keys are the module list
     * that isAddonEnabled and getAllAddonModuleProps iterate.
     */
    private static HashMap addonModuleDisplayNamesMap = new HashMap();
    static
    {
        addonModuleDisplayNamesMap.put(MSEXCHANGE_MONITORING_MODULE, "MSExchange Monitoring");
        addonModuleDisplayNamesMap.put(MSSQL_MONITORING_MODULE, "MSSQL Monitoring");
        addonModuleDisplayNamesMap.put(ACTIVEDIRECTORY_MONITORING_MODULE, "ActiveDirectory Monitoring");
        addonModuleDisplayNamesMap.put(SMS_MODULE, "SMS notifications via Modem");
        addonModuleDisplayNamesMap.put(IPSLA_MODULE, "WAN RTT");
        addonModuleDisplayNamesMap.put(VoIP_MODULE, "VoIP");        
        addonModuleDisplayNamesMap.put(SLA_DASHBOARED, "SLADashboard");
        addonModuleDisplayNamesMap.put(FAILOVER, "FailOver");        
        addonModuleDisplayNamesMap.put(ATTACK_MODULE, "NBA");
        addonModuleDisplayNamesMap.put(AGENT_MODULE, "Agents");
        addonModuleDisplayNamesMap.put(UCS_MODULE, "UCS");

        // Calling getInstance here forces the license to load during class initialization. At most
        // one of the two virtualization modules is listed, and the virtual-devices module takes
        // precedence when both are installed.
        if(LicenseUtil.getInstance().isAddonInstalled(VIRTUAL_DEVICES_MONITORING)){
            addonModuleDisplayNamesMap.put(VIRTUAL_DEVICES_MONITORING, "Virtual Devices Monitoring");
        }
        else if(LicenseUtil.getInstance().isAddonInstalled(VMWARE_MONITORING_MODULE)){
            addonModuleDisplayNamesMap.put(VMWARE_MONITORING_MODULE, "VMWARE Monitoring");
        }
        addonModuleDisplayNamesMap.put(RACK3D_MODULE, "Rack 3D View");
        addonModuleDisplayNamesMap.put(WORKFLOW_MODULE, "Workflow");
	addonModuleDisplayNamesMap.put(ROOTCAUSEANALYSIS, "Root Cause Analysis");
        
        // The NetFlow, configuration, port-mapper, IP-manager, firewall, CBQoS, billing and DPI
        // entries are added only when the "isPPM" property is not "true" and the server is not the
        // MSP central build.
        if(!"true".equals(System.getProperty("isPPM"))&&!NmsUtil.isMSPCentral){
            addonModuleDisplayNamesMap.put("NA", "NA");
            addonModuleDisplayNamesMap.put("NCM", "NCM"); //no i18n
            addonModuleDisplayNamesMap.put("Configuration", "Configuration");

            addonModuleDisplayNamesMap.put(SWITCHPORT_MAPPER, SWITCHPORT_MAPPER);
            addonModuleDisplayNamesMap.put("IPAddressManager", "IPAddressManager");
            addonModuleDisplayNamesMap.put("FWA", "FWA");
            addonModuleDisplayNamesMap.put(CBQOS_MONITORING_MODULE, "CBQoS Monitoring"); 
            addonModuleDisplayNamesMap.put(NETFLOW_BILLING_MODULE, "NetFlow Billing"); 
            addonModuleDisplayNamesMap.put(DPI_MODULE, "DPIEngine"); 
        }

        // Storage and wireless monitoring are listed for every build, regardless of the checks
        // above.
        addonModuleDisplayNamesMap.put(STORAGE, "Storage");
        addonModuleDisplayNamesMap.put(WIRELESS_MONITORING, "WirelessMonitoring");
        
    }
    
    public HashMap getAddonModuleDisplayNamesMap()
    {
        return addonModuleDisplayNamesMap;
    }

    public boolean isAddonEnabled(String addonName)
    {
        // The first call computes enablement for every module in the display map at once; later
        // calls only read the cache until updateLicenseObject sets it back to null.
        if(isAddonEnabledProps == null)
        {
            isAddonEnabledProps = new HashMap();
            
            HashMap addonModules = getAddonModuleDisplayNamesMap();
            Iterator moduleIte = addonModules.keySet().iterator();
            while(moduleIte.hasNext())
            {
                String currAddonName = (String)moduleIte.next();
                // Any result of 0 or more counts as enabled, including Integer.MAX_VALUE for
                // premium or non-expiring modules; -1 means the module is absent or its remaining
                // time has run out.
                int remainingDays = getRemainingEvalutionDaysForAddon(currAddonName);
                if (remainingDays > -1) {
                    isAddonEnabledProps.put(currAddonName, new Boolean(true));
                } else {
                    isAddonEnabledProps.put(currAddonName, new Boolean(false));
                }
            }
        }
        // A name that is not a key of the display map has no cached entry and is reported as
        // disabled.
        if(isAddonEnabledProps.get(addonName) != null)
        {
            return ((Boolean)isAddonEnabledProps.get(addonName)).booleanValue();
        }
        return false;
    }
    
    /**
     * Each value names the property whose "0" value marks the module as holding no units. "NA" and
     * the attack module share "NumberOfInterfaces".
     */
    private Properties loadAddOnComponentProps() {
        addonComponentProps.put(AGENT_MODULE, "NumberOfAgents");
        addonComponentProps.put(VoIP_MODULE, "NumberOfMonitors");
        addonComponentProps.put(SLA_DASHBOARED, "Enable");
        addonComponentProps.put(VIRTUAL_DEVICES_MONITORING, "NumberOfVirtualHosts");
        addonComponentProps.put(RACK3D_MODULE, "NumberOfRacks");
        addonComponentProps.put(UCS_MODULE, "NumberOfUCS");
        addonComponentProps.put("NA", "NumberOfInterfaces");
        addonComponentProps.put(ATTACK_MODULE, "NumberOfInterfaces");
        addonComponentProps.put("NCM", "NumberOfDevices");
        addonComponentProps.put("FWA", "NumberOfFirewalls");
        addonComponentProps.put(SWITCHPORT_MAPPER, "NumberOfPorts");
        addonComponentProps.put("IPAddressManager", "NumberOfIPs");
        addonComponentProps.put("LicenseModel", "IsUsed");
        addonComponentProps.put("WLC", "NumberOfAccessPoint");
        addonComponentProps.put(IPSLA_MODULE, "NumberOfMonitors");
        addonComponentProps.put("DPI", "NumberOfAccessPoint");
        addonComponentProps.put("Users", "NumberOfUsers");
        addonComponentProps.put(STORAGE, "NumberOfDisks");
        addonComponentProps.put("Technicians", "NumberOfTechnicians");
        addonComponentProps.put(DPI_MODULE, "NumberOfDPIEngines");
        return addonComponentProps;
    }

    public boolean isAddOnComponentPresent(String addonName) {
        boolean isAddOnPresent = false;
        try {
            // The addon counts as present only when the license contains the module; if the module
            // exists but has no properties, it counts as present with no count check.
            boolean modulePresent = licenseObj.isModulePresent(addonName);
            if (modulePresent) {
                Properties addonProps = getModuleProperties(addonName);
                if (addonProps != null && !addonProps.isEmpty()) {
                    String componentPropName = (String) addonComponentProps.get(addonName);
                    // On OpUtils builds the "Users" module is checked through "NumberOfClients"
                    // instead of its mapped property.
                    if (NmsUtil.isOpUtils && "Users".equals(addonName)) {
                        if (!"0".equals(addonProps.get("NumberOfClients"))) {
                            isAddOnPresent = true;
                        }
                    }else if (!"0".equals(addonProps.get(componentPropName))) {
                        isAddOnPresent = true;
                    } else if (SLA_DASHBOARED.equals(addonName) && "yes".equals(addonProps.get(componentPropName))) {
                        isAddOnPresent = true;
                    }
                } else {
                    isAddOnPresent = true;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return isAddOnPresent;
    }
    
    public HashMap getAllAddonModuleProps()
    {
        // Builds, for each module in the display map, a Properties of license values plus two
        // computed display entries: "Nodes" in the form managed count / licensed count with a unit
        // label, and "Expiry" as a formatted date or a fixed status word.
        HashMap modulePropsMap = new HashMap();
        HashMap addonModules = getAddonModuleDisplayNamesMap();
        // Computed once before the loop; it decides whether modules missing from the license are
        // shown as unlimited during evaluation.
        boolean isEvaluationUser = isEvaluationUserNew();
        Iterator allModulesEnu = addonModules.keySet().iterator();
        while(allModulesEnu.hasNext())
        {
            String moduleName = (String)allModulesEnu.next();                     
            Properties moduleProps = new  Properties();

            // Modules present in the license take this branch; the name may be rewritten below,
            // which changes both the branch taken and the key used in the result map.
            if(licenseObj.isModulePresent(moduleName)){
                moduleProps = licenseObj.getModuleProperties(moduleName);			            
                String nodeValue = "";
                // The "Configuration" module is reported as "NCM" when the product is the main
                // monitoring product, so it falls into the NCM branch and is stored under that
                // key.
                if(moduleName.equalsIgnoreCase("Configuration")){
                    String productName = licenseObj.getProductName();
                    if(productName.equalsIgnoreCase("AdventNet CalvoDex OpManager")){
                        moduleName = "NCM"; //no i18n
                    }
                }

                // Both IPSLA and VoIP read counts from licensing-framework category 3, so they
                // show the same figures. An empty allowed count leaves "Nodes" empty; otherwise,
                // for example, 4 active and "10" allowed gives "4 / 10" followed by the monitors
                // label.
                if(moduleName.equals(IPSLA_MODULE) || moduleName.equals(VoIP_MODULE) ){

                    nodeValue = LicenseFrameWorkAPI.getInstance().getAllowedModuleCountAsString(3);//no i18n

                    int activeIPSLAMonitorsCount = LicenseFrameWorkAPI.getInstance().getAvailableModuleCount(3);
                    moduleProps.setProperty("activeIPSLAMonitorsCount", activeIPSLAMonitorsCount+ "");
                    nodeValue = "".equals(nodeValue)?"":activeIPSLAMonitorsCount + " / " + nodeValue + " "+NmsUtil.GetString("webclient.lic.monitors");
                }
                else if(moduleName.equals(VIRTUAL_DEVICES_MONITORING)|| moduleName.equals(VMWARE_MONITORING_MODULE)){
                    // Virtual host count with its unit; an absent count leaves the value empty,
                    // with no unit appended.
                    nodeValue = moduleProps.getProperty("NumberOfVirtualHosts", "");
                    nodeValue = "".equals(nodeValue)?"":nodeValue + " " +NmsUtil.GetString("webclient.lic.hosts");
                }
                else if(moduleName.equals(AGENT_MODULE)){
                    nodeValue = moduleProps.getProperty("NumberOfAgents", "");
                }
                else if(moduleName.equals(RACK3D_MODULE)){
                    nodeValue = moduleProps.getProperty("NumberOfRacks", "");
                }
                else if(moduleName.equals(WORKFLOW_MODULE)){
                    nodeValue = moduleProps.getProperty("NumberOfWorkflows", "");
                }
                else if(moduleName.equals(UCS_MODULE)){
                    nodeValue = moduleProps.getProperty("NumberOfUCS", "");
                }
                else if(moduleName.equals(STORAGE)){
                    // Storage sets only the licensed and managed disk counts from framework
                    // category 15, so its "Nodes" value stays empty.
                    moduleProps.setProperty("licensedDiskCount", LicenseFrameWorkAPI.getInstance().getAllowedModuleCountAsString(15));//no i18n
                    moduleProps.setProperty("managedDiskCount", LicenseFrameWorkAPI.getInstance().getAvailableModuleCount(15)+ "");
                }else if(moduleName.equals(WIRELESS_MONITORING)){
                    // The allowed access-point count is stored both as a raw property and in the
                    // display text, where the managed count from category 16 comes first.
                    nodeValue = LicenseFrameWorkAPI.getInstance().getAllowedModuleCountAsString(16);
                    moduleProps.setProperty("licensedAccessPoints", nodeValue);//no i18n
                    int totalAPs = LicenseFrameWorkAPI.getInstance().getAvailableModuleCount(16);
                    moduleProps.setProperty("managedAccessPoints", totalAPs + "");
                    nodeValue = "".equals(nodeValue)?"":totalAPs + " / " + nodeValue + " "+NmsUtil.GetString("webclient.devices.details.wlc.accessPoints");
                }
                else if(moduleName.equals("NA"))
                {
                    // On the firewall product the "NA" module is reported as the firewall addon,
                    // renamed to "FWA" and shown with firewall counts from framework category 12.
                    String productName = licenseObj.getProductName();
                    if(productName.indexOf("Firewall") > 0)
                    {
                        moduleName = "FWA";
                        nodeValue = moduleProps.getProperty("NumberOfFirewalls", "");
                        int managedFWADeviceCount = LicenseFrameWorkAPI.getInstance().getAvailableModuleCount(12);

                        moduleProps.setProperty("managedFWADeviceCount", managedFWADeviceCount + ""); //No I18N
                        String appendTxt ="";
                        // A trial addon with an Expiry property whose remaining days are 0 or less
                        // has its licensed firewall count forced to "0"; a trial with days left
                        // gets the trial message with the day count appended instead.
                        if(RESTApiQueryUtil.getInstance().isAddOnTrialLicApplied("FWA")){
                            String expiry = moduleProps.getProperty("Expiry");
                            if(expiry != null){
                                long noOfDaysToExpire = RESTApiQueryUtil.getInstance().getPromAddOnRemainingDays("FWA");
                                // The remaining-day count comes from the REST query utility, not
                                // from the Expiry property itself; the property only has to exist
                                // for this check to run.
                                if (noOfDaysToExpire <= 0) {
                                    moduleProps.setProperty("NumberOfFirewalls", "0"); //No I18N
                                    nodeValue = "0";
                                }else{
                                    appendTxt = "("+I18nUtil.getMsg("Clientheader.trialmsg1")+ " " + noOfDaysToExpire + " " + I18nUtil.getMsg("Clientheader.trialmsg2")+")";
                                }
                            }
                        }
                        // Example: 3 managed firewalls and "10" licensed give "3 / 10" with the
                        // firewall label; the edition suffix is then added only when no trial text
                        // was built.
                        nodeValue= "".equals(nodeValue)?"":managedFWADeviceCount+" / "+nodeValue + "  "+NmsUtil.GetString("webclient.firewall.header");
                        if(appendTxt.equals("")){
                            // An "FWAEdition" of "Standard" gives " (Std)"; any other value,
                            // including a missing one, gives " (Prof)". An empty count gets no
                            // suffix.
                            nodeValue = nodeValue +  ("".equals(nodeValue)?"":("Standard".equals(moduleProps.getProperty("FWAEdition", ""))?" (Std)":" (Prof)"));//No I18N
                        }else{
                            nodeValue = nodeValue + " " + appendTxt;
                        }
                    }
                    else
                    {
                        // On other products the allowed interface count comes from framework
                        // category 10; an expired trial falls back to a fixed interface count that
                        // replaces both the property and the display value.
                        nodeValue = LicenseFrameWorkAPI.getInstance().getAllowedModuleCountAsString(10);//no i18n
                        String appendTxt ="";
                        if(RESTApiQueryUtil.getInstance().isAddOnTrialLicApplied("NFA")){
                            String expiry = moduleProps.getProperty("Expiry");
                            if(expiry != null){
                                long noOfDaysToExpire = RESTApiQueryUtil.getInstance().getPromAddOnRemainingDays("NFA");
                                if (noOfDaysToExpire <= 0) {
                                    moduleProps.setProperty("NumberOfInterfaces", "2");//No I18N
                                    nodeValue = "2";
                                }else{
                                    appendTxt = "("+I18nUtil.getMsg("Clientheader.trialmsg1")+ " " + noOfDaysToExpire + " " + I18nUtil.getMsg("Clientheader.trialmsg2")+")";
                                }
                            }
                        }
                        // The managed side is the NetFlow interface count from the license query
                        // utility; the trial text is appended even when empty, leaving a trailing
                        // space.
                        nodeValue= "".equals(nodeValue)?"":LicenseQueryUtil.getManagedNfaIntfCount()+" / "+nodeValue + "  "+NmsUtil.GetString("NFAWidget.routVia")+ " " + appendTxt;//No I18N
                    }
                }
                else if(moduleName.equals("NCM"))
                {
                    nodeValue = moduleProps.getProperty("NumberOfDevices", "");
                    String appendTxt ="";
                    // An expired trial changes the NCM display count only on the main monitoring
                    // and NetFlow builds, and it leaves the license property itself untouched.
                    if(RESTApiQueryUtil.getInstance().isAddOnTrialLicApplied("NCM")){
                        String expiry = moduleProps.getProperty("Expiry");
                        if(expiry != null){
                            long noOfDaysToExpire = RESTApiQueryUtil.getInstance().getPromAddOnRemainingDays("NCM");
                            if (noOfDaysToExpire <= 0) {
                                if(NmsUtil.isOPM || NmsUtil.isNetFlow){ //no i18n
                                    nodeValue = "2";
                                }
                            }else{
                                appendTxt = "("+I18nUtil.getMsg("Clientheader.trialmsg1")+ " " + noOfDaysToExpire + " " + I18nUtil.getMsg("Clientheader.trialmsg2")+")";
                            }
                        }
                    }
                    int mangedDev = LicenseFrameWorkAPI.getInstance().getAvailableModuleCount(11);
                    moduleProps.setProperty("managedNCMDeviceCount", mangedDev + "");
                    // A managed count of -1 from framework category 11 is shown as 0, although the
                    // raw -1 is still stored in "managedNCMDeviceCount".
                    nodeValue = "".equals(nodeValue)?"":(mangedDev != -1 ?mangedDev:0) + " / " + nodeValue + " "+NmsUtil.GetString("NFAWidget.devices") + " " + appendTxt;//No I18N
                }
                else if(moduleName.equals(SWITCHPORT_MAPPER))
                {
                    nodeValue = moduleProps.getProperty("NumberOfPorts", "");
                    // Unlike the trial checks above, port-mapper expiry does not test whether a
                    // trial is applied; it uses the IP-manager addon's remaining days from the
                    // OpUtils license manager.
                    String expiry = moduleProps.getProperty("Expiry");
                    String appendTxt ="";
                    if(expiry != null){
                        // Past expiry, the port count falls back to a fixed value chosen by
                        // product build; on other builds the licensed count is kept.
                        long noOfDaysToExpire = OpUtilsLicenseManager.getIPAMAddonRemainingDays();
                        if (noOfDaysToExpire <= 0) {
                            if(NmsUtil.isOPM){//no i18n
                                nodeValue = "50";//no i18n
                            }else if(NmsUtil.isNetFlow ||  NmsUtil.isNetFlowDE){//no i18n 
                                nodeValue = "51";//no i18n
                            }
                        }else{
                            appendTxt = "("+I18nUtil.getMsg("Clientheader.trialmsg1")+ " " + noOfDaysToExpire + " " + I18nUtil.getMsg("Clientheader.trialmsg2")+")";
                        }
                    }
                    // Only the exact value "50" switches to the single-switch display, with the
                    // scanned switch count in front on the monitoring, monitoring-plus and OpUtils
                    // builds; any other value, including "51", uses the ports format.
                    if(nodeValue != null && nodeValue.equalsIgnoreCase("50") ){
                        if(NmsUtil.isOPM || NmsUtil.isOPMPLUS || NmsUtil.isOpUtils){
                            nodeValue = SPMUtil.getScannedSwitchCount() + " /"+"  1 "+NmsUtil.GetString("Switch");
                        }else{
                            nodeValue = " 1 "+NmsUtil.GetString("Switch");
                        }
                    }else
                        nodeValue= "".equals(nodeValue)?"":LicenseQueryUtil.getTotalSpmPortCount()+" / "+nodeValue + "  "+NmsUtil.GetString("webclient.switchport.header.ports") + " " + appendTxt;
                }
                else if(moduleName.equals("IPAddressManager"))
                {
                    nodeValue = moduleProps.getProperty("NumberOfIPs", ""); //no i18n
                    String expiry = moduleProps.getProperty("Expiry");
                    String appendTxt ="";
                    // Past expiry on the monitoring or NetFlow builds, the IP count is forced to
                    // "50" in both the property and the display; in every other case, including
                    // expiry on other builds, the trial text is built.
                    if(expiry != null){
                        long noOfDaysToExpire = OpUtilsLicenseManager.getIPAMAddonRemainingDays();
                        if (noOfDaysToExpire <= 0 && (NmsUtil.isOPM || NmsUtil.isNetFlow ||  NmsUtil.isNetFlowDE)) {//no i18n
                            nodeValue = "50";//no i18n
                            moduleProps.setProperty("NumberOfIPs", nodeValue); //no i18n
                        }else{
                            appendTxt = "("+I18nUtil.getMsg("Clientheader.trialmsg1")+ " " + noOfDaysToExpire + " " + I18nUtil.getMsg("Clientheader.trialmsg2")+")";
                        }
                    }
                    // A value of "50" produces the single class C subnet display, with the scanned
                    // subnet count in front on the monitoring, monitoring-plus and OpUtils builds;
                    // any other value uses the IP count format.
                    if(nodeValue != null && nodeValue.equalsIgnoreCase("50")  ){
                        if(NmsUtil.isOPM || NmsUtil.isOPMPLUS || NmsUtil.isOpUtils){
                            nodeValue = IPAMAPIUtil.getScannedSubnetCount() +" /  1 "+I18nUtil.getMsg("opu.common.CLASS_X",new Object[]{"C"}) + "  "+I18nUtil.getMsg("opu.views.SUBNET");//no i18n
                        }else{
                            nodeValue = " 1 "+I18nUtil.getMsg("opu.common.CLASS_X",new Object[]{"C"}) + "  "+I18nUtil.getMsg("opu.views.SUBNET");//no i18n
                        }
                    }else 
                        nodeValue= "".equals(nodeValue)?"":LicenseQueryUtil.getTotalIpamIPCount()+" / "+nodeValue + "  "+NmsUtil.GetString("webclient.switchport.header.ips")+ " " + appendTxt;
                }
                else if(moduleName.equals("FWA"))
                {
                    nodeValue = moduleProps.getProperty("NumberOfFirewalls", "");//no i18n
                    String appendTxt ="";
                    // Same trial handling and display format as the firewall case under "NA"
                    // above, for licenses that list "FWA" as a separate module.
                    if(RESTApiQueryUtil.getInstance().isAddOnTrialLicApplied("FWA")){
                        String expiry = moduleProps.getProperty("Expiry");
                        if(expiry != null){
                            long noOfDaysToExpire = RESTApiQueryUtil.getInstance().getPromAddOnRemainingDays("FWA");
                            if (noOfDaysToExpire <= 0) {
                                moduleProps.setProperty("NumberOfFirewalls", "0");//no i18n
                                nodeValue = "0";//no i18n
                            }else{
                                appendTxt = "("+I18nUtil.getMsg("Clientheader.trialmsg1")+ " " + noOfDaysToExpire + " " + I18nUtil.getMsg("Clientheader.trialmsg2")+")";
                            }
                        }
                    }
                    int managedFWADeviceCount = LicenseFrameWorkAPI.getInstance().getAvailableModuleCount(12);

                    moduleProps.setProperty("managedFWADeviceCount", managedFWADeviceCount + ""); //No I18N
                    
                    nodeValue= "".equals(nodeValue)?"":managedFWADeviceCount+" / "+nodeValue + "  "+NmsUtil.GetString("webclient.firewall.header");
                    if(appendTxt.equals("")){
                        nodeValue = nodeValue +  ("".equals(nodeValue)?"":("Standard".equals(moduleProps.getProperty("FWAEdition", ""))?" (Std)":" (Prof)"));
                    }else{
                            nodeValue = nodeValue + " " + appendTxt;
                    }

                }            
                else if(moduleName.equals(ATTACK_MODULE))
                    nodeValue = moduleProps.getProperty("NumberOfInterfaces", "");
                else if(moduleName.equals(DPI_MODULE)){
                    nodeValue = moduleProps.getProperty("NumberOfDPIEngines", "");
                }

                // "Nodes" is always set on this path, even to an empty string, so the entry ends
                // up in the result map.
                moduleProps.setProperty("Nodes", nodeValue);//no i18n

                // No Expiry means the module does not expire, unless its Enable property is "no",
                // in which case it is shown as not registered.
                String expiryDateStr = moduleProps.getProperty("Expiry");//no i18n
                if(expiryDateStr == null) {
                    if(!isAddonPresent(moduleName)){
                        moduleProps.setProperty("Expiry", "Not Registered");//no i18n
                    }else{
                        moduleProps.setProperty("Expiry", "Never");
                    }
                } else if(moduleName.equals("FWA") && RESTApiQueryUtil.getInstance().isAddOnTrialLicApplied("FWA")){
                    long remainingDays = RESTApiQueryUtil.getInstance().getPromAddOnRemainingDays("FWA");
                    if (remainingDays <= 0) {
                        moduleProps.setProperty("Expiry", "Never");//no i18n
                    } else {
                        moduleProps.setProperty("Expiry", getFormattedExpiryString(expiryDateStr, "-", true));

                    }
                }else if(moduleName.equals("NA") && RESTApiQueryUtil.getInstance().isAddOnTrialLicApplied("NFA")){
                    long remainingDays = RESTApiQueryUtil.getInstance().getPromAddOnRemainingDays("NFA");
                    if (remainingDays <= 0) {
                        moduleProps.setProperty("Expiry", "Never");//no i18n
                    } else {
                        moduleProps.setProperty("Expiry", getFormattedExpiryString(expiryDateStr, "-", true));

                    }
                }
                else if(moduleName.equals("NCM") && RESTApiQueryUtil.getInstance().isAddOnTrialLicApplied("NCM")){
                    long remainingDays = RESTApiQueryUtil.getInstance().getPromAddOnRemainingDays("NCM");
                    if (remainingDays <= 0) {
                        moduleProps.setProperty("Expiry", "Never");//no i18n
                    } else {
                        moduleProps.setProperty("Expiry", getFormattedExpiryString(expiryDateStr, "-", true));
                    }
                }
                else     {
                    moduleProps.setProperty("Expiry", getFormattedExpiryString(expiryDateStr, "-", true));
                }
            }
            
            else if(isEvaluationUser && (moduleName.equals(SWITCHPORT_MAPPER)||moduleName.equals("IPAddressManager")||moduleName.equals("FWA")||moduleName.equals(WIRELESS_MONITORING) ))
            {
                String nodeVal = null;
                if(SWITCHPORT_MAPPER.equals(moduleName))
                {
                    int totalSpmPortCount = LicenseQueryUtil.getTotalSpmPortCount();
                    moduleProps.setProperty("totalSpmPortCount", totalSpmPortCount + ""); //No I18N

                    nodeVal  = totalSpmPortCount+" / unlimited  "+NmsUtil.GetString("webclient.switchport.header.ports");
                }
                else if("IPAddressManager".equals(moduleName))
                {
                    int totalIpamIPCount = LicenseQueryUtil.getTotalIpamIPCount();
                    moduleProps.setProperty("totalIpamIPCount", totalIpamIPCount + ""); //No I18N
                    nodeVal  = totalIpamIPCount+" / unlimited  "+NmsUtil.GetString("webclient.switchport.header.ips");
                }
                else if("FWA".equals(moduleName))
                {
                    int managedFWADeviceCount = LicenseFrameWorkAPI.getInstance().getAvailableModuleCount(12);
                    moduleProps.setProperty("managedFWADeviceCount", managedFWADeviceCount + ""); //No I18N
                    nodeVal  = managedFWADeviceCount+" / unlimited  "+NmsUtil.GetString("webclient.firewall.header");
                }
                else if(WIRELESS_MONITORING.equals(moduleName))
                {
                    int managedAPs = LicenseFrameWorkAPI.getInstance().getAvailableModuleCount(16);
                    moduleProps.setProperty("managedAccessPoints", managedAPs + ""); //No I18N
                    nodeVal  = managedAPs+" / unlimited "+NmsUtil.GetString("webclient.devices.details.wlc.accessPoints");
                }
                else
                {
                    moduleProps.setProperty("Expiry", "unlimited");//no i18n
                }
                
                if(nodeVal != null)
                {
                    moduleProps.setProperty("Nodes",nodeVal );//no i18n
                }
                
            }
            else if(moduleName.equals("NA"))
            {
                String productName = licenseObj.getProductName();
                if(productName.indexOf("Firewall") > 0)
                {
                    moduleProps.setProperty("NumberOfFirewalls", "0");//no i18n
                }
                else
                {
                    moduleProps.setProperty("NumberOfInterfaces", "0");//no i18n
                }
                moduleProps.setProperty("Expiry", "Not Registered");//no i18n
            }
            else if(moduleName.equals(ATTACK_MODULE))
            {
                moduleProps.setProperty("NumberOfInterfaces", "0");//no i18n
                moduleProps.setProperty("Expiry", "Not Registered");//no i18n
            }
            else if(moduleName.equals("NCM")){
                moduleProps.setProperty("NumberOfDevices", "0");//no i18n
                moduleProps.setProperty("Expiry", "Not Registered");//no i18n
            }
            else if(moduleName.equals(SWITCHPORT_MAPPER))
            {
                moduleProps.setProperty("NumberOfPorts", "0");//no i18n
                moduleProps.setProperty("Expiry", "Not Registered");//no i18n
            }
            else if(moduleName.equals("IPAddressManager"))
            {
                moduleProps.setProperty("NumberOfIPs", "0");//no i18n
                moduleProps.setProperty("Expiry", "Not Registered");//no i18n
            }
            else if(moduleName.equals("FWA"))
            {
                moduleProps.setProperty("NumberOfFirewalls", "0");//no i18n
                moduleProps.setProperty("Expiry", "Not Registered");//no i18n
            }
            else if(moduleName.equals(STORAGE))
            {
                moduleProps.setProperty("licensedDiskCount", "0");//no i18n
                moduleProps.setProperty("managedDiskCount", "" + LicenseQueryUtil.getManagedStorageDiskCount());//no i18n
            }
            else if(moduleName.equals(WIRELESS_MONITORING))
            {
                moduleProps.setProperty("licensedAccessPoints", "0");//no i18n
                moduleProps.setProperty("Expiry", "Not Registered");//no i18n
            }

            else
            {
                moduleProps.setProperty("Expiry", "Not Registered");//no i18n
            }
            // Only non-empty Properties are kept; the key is the name after any rewrite to "NCM"
            // or "FWA".
            if(moduleProps != null && !moduleProps.isEmpty())
            {
                modulePropsMap.put(moduleName, moduleProps);
            }
        }        
        return modulePropsMap;
    }
    

    public int getRemainingEvalutionDaysForAddon(String addonName){
         // On a "premium" license, every addon except IPSLA, VoIP and FailOver, and also a null
         // name, is treated as unlimited and returns Integer.MAX_VALUE.
         if(licenseObj.getLicenseTypeString().equalsIgnoreCase("premium") &&
            (addonName == null ||(!addonName.equals(IPSLA_MODULE) && !addonName.equals(VoIP_MODULE)&&!addonName.equals(FAILOVER)))){//no i18n
            return Integer.MAX_VALUE;
        }
        int remainingDays=-1;
        // A module missing from the license returns -1, which isAddonEnabled treats as disabled.
        Properties addonLicenseProps = licenseObj.getModuleProperties(addonName);
        if(addonLicenseProps != null) {
            String expiryDateStr = addonLicenseProps.getProperty("Expiry");
            // A module without an Expiry property never expires and returns Integer.MAX_VALUE.
            if(expiryDateStr==null){
                remainingDays=Integer.MAX_VALUE;
            }
            else {
                // Expiry is parsed as year-month-day separated by "-"; the Calendar keeps the
                // current time of day, so the difference to now is whole days minus the few
                // milliseconds elapsed since getInstance.
                StringTokenizer dateToks = new StringTokenizer(expiryDateStr,"-");//no i18n
                int year = Integer.parseInt(dateToks.nextToken());
                int month = Integer.parseInt(dateToks.nextToken())-1;
                int date = Integer.parseInt(dateToks.nextToken());
                Calendar cal=Calendar.getInstance();
                cal.set(year,month,date);
                Date expiryDate=cal.getTime();
                System.out.println("expiryDate "+expiryDate);
                long expiryInMillis=expiryDate.getTime();
                long remainingDaysInMillis=expiryInMillis-System.currentTimeMillis();
                System.out.println("remainingDaysInMillis "+remainingDaysInMillis);
                // Integer division truncates toward zero, and the result is then reduced by one.
                // Example: an expiry 10 days ahead gives just under 10 days in milliseconds, so 9,
                // then 8; an expiry today gives a small negative value, so 0, then -1.
                remainingDays=(int)(remainingDaysInMillis/(24*60*60*1000));
                remainingDays--;
            }
        }
        return remainingDays;
    }
    
    public Properties getModuleProperties(String moduleName)    
    {
        Properties prop = licenseObj.getModuleProperties(moduleName);
       return prop;
    }


    public String getMaxInterfacesCountAllowed(){
        // Reads the interface limit from the "Topo" module; on the RMM edition a missing module
        // means no limit.
        Properties moduleProps = licenseObj.getModuleProperties("Topo");
        if(moduleProps == null && NmsUtil.isRMMEdition){
            return "unlimited"; //no i18n
        }
        return moduleProps.getProperty("NumberOfInterfaces");
    }

private String getFormattedExpiryString(String unformattedExpiryDate,String delim,boolean decrementMonth){
        OpManagerLogger.printLog(2, "unformattedExpiryDate " + unformattedExpiryDate);
        String formattedExpiryDate="";
        // "never" in any case, or a blank string, gives "Never" without parsing.
        if (unformattedExpiryDate.equalsIgnoreCase("never") || unformattedExpiryDate.trim().equals("")) {
            formattedExpiryDate = "Never";
        } else {
            // Tokens are taken three at a time in year, month, day order, with the last triple
            // kept; both branches below convert the month to a zero-based Calendar index, whatever
            // decrementMonth is.
            StringTokenizer stk = new StringTokenizer(unformattedExpiryDate,delim);
            String year="", mnth="", day="";
            while(stk.hasMoreElements())
            {
                year = (String)stk.nextElement();
                mnth = (String)stk.nextElement();
                day = (String)stk.nextElement();
            }
            Calendar cal = Calendar.getInstance();
            if(decrementMonth){
                cal.set(Integer.parseInt(year), Integer.parseInt(mnth)-1, Integer.parseInt(day));
            }else {
               cal.set(Integer.parseInt(year), Integer.parseInt(mnth)-1, Integer.parseInt(day));
            }
            Date expiryDate = cal.getTime();
            Date todaysDate = new Date();
            // Only a date strictly after this moment is shown, formatted by the report utility;
            // today or any past date becomes "Not Registered".
            if (expiryDate.after(todaysDate)) {
               String expiryDateStr =  ReportUtil.getInstance().formatDefaultTime(expiryDate);
               formattedExpiryDate = expiryDateStr;
            } else {
                formattedExpiryDate =  "Not Registered";
            }
        }
        return formattedExpiryDate;
    }
    
    private static void setLicenseEditionVariable(){
          String licenseTypeString = licenseObj.getLicenseTypeString();
          NETWORK_EDITION =false;
          // The flag is cleared first, so revalidating to any type other than the two network
          // editions turns it back off.
          if(licenseTypeString.equalsIgnoreCase("Network Edition") || licenseTypeString.equalsIgnoreCase("Network Premium Edition")){
              NETWORK_EDITION= true;
          }
    }
    public static boolean isNetworkEdition(){
        return NETWORK_EDITION;
    }
    /**
     * Defaults to true: a module missing from the license, or one without an Enable property, is
     * treated as present, and only an Enable value of "no", in any case, returns false.
     */
    public boolean isAddonPresent(String addonName){
        boolean enable=true;
         System.out.println(" addonName "+addonName);
        Properties addonLicenseProps = licenseObj.getModuleProperties(addonName);
        if(addonLicenseProps != null) {
            String enabledStr = addonLicenseProps.getProperty("Enable");
            if (enabledStr!=null && enabledStr.equalsIgnoreCase("no")) {  
                return false;
            }
        }
        return enable;
    }
    
    public boolean isAddonInstalled(String addonName){
        // Installed means only that the license holds properties for the module; counts, expiry
        // and Enable are not checked.
        Properties addonLicenseProps = licenseObj.getModuleProperties(addonName);
        if(addonLicenseProps != null) {
            return Boolean.TRUE;  
            }
        return Boolean.FALSE;
    }
    
    
    public String getAmsExpiry()
    {
        // Returns the raw AMS Expiry string, or null when there is no AMS module or reading it
        // fails.
        if (licenseObj.getModuleProperties("AMS") != null)
        {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            try {
                return licenseObj.getModuleProperties("AMS").getProperty("Expiry");
            }
            catch (Exception e)
            {
                e.printStackTrace();
                return null;
            }
        }   
        else
        {
            return null;
        }
    
    }

      public String getAmsRemainingdays()
    {
        // "false" is returned when there is no AMS expiry or the expiry does not parse as
        // yyyy-MM-dd.
        String amsExpiry = getAmsExpiry();
        String remDays = "false";
        if (amsExpiry != null)
        {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            try {
                
                Date dt = dateFormat.parse(amsExpiry);
                long time = dt.getTime() - System.currentTimeMillis();
                // Whole days, truncated toward zero. Example: an expiry 36 hours away gives 1, and
                // one 12 hours past gives 0.
                long time2=time/(24*60*60*1000);
                remDays= String.valueOf(time2);                
            }
            catch (Exception e)
            {
               e.printStackTrace();
            }
        }
        return remDays;
    }

    public String isAMSExpired()
    {
        String amsExpiry = getAmsExpiry();
        // Without an AMS module the status is "No AMS"; a parse failure is reported as "valid".
        if (amsExpiry == null)
        {
            return "No AMS";   
        }
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        try {
            Date dt = dateFormat.parse(amsExpiry);
            // The parsed date is midnight at the start of the expiry day. Truncation keeps any
            // time less than a full day past it at 0 and therefore "valid"; for example, 36 hours
            // past gives -1, which is "expired".
            long remDays = (dt.getTime()-System.currentTimeMillis())/(24*60*60*1000);
            if (remDays >= 0)
            {
                return "valid";
            }
            else
            {
                return "expired";
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
       return "valid";
    }
    
       public String isASFExpired()
    {
           // When an AMS module exists the subscription check is skipped and "Is AMS" is returned;
           // otherwise the result follows isSubscriptionLicenseExpired.
           if (licenseObj.getModuleProperties("AMS") != null)
           {
               return "Is AMS";
           }
           else
           {
                if (LicenseUtil.isSubscriptionLicenseExpired())
            {
                return "expired";
            }
            else
            {
                return "valid";
            }

           }
       
    }

        
    
    public boolean isCrackerLicense(){
        Properties licenseProp = licenseObj.getModuleProperties("LicenseDetails");
        // Returns true only for a non-evaluation license that has a "LicenseDetails" module
        // missing either CustomerID or LicenseID; a license without that module returns false.
        if(licenseProp != null && !isEvaluationUserNew()){
	        
	        String customerId = licenseProp.getProperty("CustomerID");
	        String licenseId = licenseProp.getProperty("LicenseID");
	        if(customerId != null && licenseId != null){
	        	return false;
	        }
	        return true;
        }else{
        	return false;
        }
    }

    public static HashMap getOpUtilsLicensedCount() {
        // Both counts start at "0", so a module missing from the license is reported as zero.
        HashMap hm = new HashMap();
        hm.put("NumberOfPorts", "0");//no i18n
        hm.put("NumberOfIPs", "0");//no i18n
        try {
            // During evaluation on any of the listed builds, both counts are "Unlimited" and the
            // license modules are not read.
            if (isEvaluationUserNew() && ((NmsUtil.isOpUtils || NmsUtil.isOPMPLUS || NmsUtil.getServerRole() == 2)
                    || (NmsUtil.isOPM || NmsUtil.isNetFlow ||  NmsUtil.isNetFlowDE))) {
                hm.put("NumberOfPorts", "Unlimited");//no i18n
                hm.put("NumberOfIPs", "Unlimited");//no i18n
                return hm;
            }
            // Port-mapper expiry, like the IP manager's, uses the IP-manager addon's remaining
            // days; past expiry only the monitoring and NetFlow builds get a fallback count.
            if (licenseObj.isModulePresent("SwitchPortMapper")) {
                hm.put("NumberOfPorts", licenseObj.getModuleProperties("SwitchPortMapper").getProperty("NumberOfPorts"));//no i18n
                String expiry = licenseObj.getModuleProperties("SwitchPortMapper").getProperty("Expiry");
                if (expiry != null) {
                    // A present module with no "NumberOfPorts" property stores null in the map; if
                    // reading the module throws, the exception is logged and the values set so far
                    // are returned.
                    long noOfDaysToExpire = OpUtilsLicenseManager.getIPAMAddonRemainingDays();
                    if (noOfDaysToExpire <= 0) {
                        if (NmsUtil.isOPM) {
                            hm.put("NumberOfPorts", "50"); //No I18N
                        }else if (NmsUtil.isNetFlow || NmsUtil.isNetFlowDE) {
                            hm.put("NumberOfPorts", "51"); //No I18N
                        }
                    }
                }
            }
            if (licenseObj.isModulePresent("IPAddressManager")) { //no i18n
                hm.put("NumberOfIPs", licenseObj.getModuleProperties("IPAddressManager").getProperty("NumberOfIPs"));//no i18n
                String expiry = licenseObj.getModuleProperties("IPAddressManager").getProperty("Expiry");
                if (expiry != null) {
                    long noOfDaysToExpire = OpUtilsLicenseManager.getIPAMAddonRemainingDays();
                    if (noOfDaysToExpire <= 0) {//no i18n
                        if (NmsUtil.isOPM || NmsUtil.isNetFlow ||  NmsUtil.isNetFlowDE) {
                            hm.put("NumberOfIPs", "50"); //No I18N
                        }
                    }
                }
            }
        }catch (Exception ex) {
            ex.printStackTrace();
            OpManagerLogger.printErr(2, "Exception occured in getOpUtilsLicensedCount ", ex);//no i18n
        }
        return hm;
    }


    public static HashMap getNetflowLicenseDetails() {
        HashMap hm = new HashMap();
        try {
            // Replaces the empty map with the NetFlow database's license info; on failure the
            // empty map is returned.
            hm = new ApiDBUtil().getLicenseInfo(); 
        } catch (Exception ex) {
            ex.printStackTrace();
            OpManagerLogger.printErr(2, "Exception occured getNetflowLicenseDetails ", ex);//no i18n
        }
        return hm;
    }

    public boolean isModuleExpired(String moduleName) {
		    if(licenseObj.isModulePresent(moduleName)){ //No I18N
			try{
				int noOfDays = licenseObj.getRemainingDaysForModule(moduleName);
				// Only -1 from the license counts as expired; -2 and every other value, as well as
				// a missing module or an exception, count as not expired.
				switch (noOfDays) {
					
					case -2:
						return false;
					case -1:
						return true;
					default:
						return false;
								
				}
			
			}catch(Exception e){
				e.printStackTrace();
				return false;
			}
		}
		 return false;	
	}

    /**
     * Returns null when the module is absent, has no properties or has no Expiry, and also when
     * any call throws.
     */
    public String getAddonExpiryDate(String moduleName){    
        try{
            if(licenseObj.isModulePresent(moduleName)){ 
                Properties prop = getModuleProperties(moduleName);
                if(prop == null){
                    return null;	    
                }
                String expiry = prop.getProperty("Expiry",null);
                return expiry;
                
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return null;
    }

    
    public static boolean isSubscriptionUser(){
        try{
            Properties licenseProp = licenseObj.getModuleProperties("LicenseDetails");
            // A subscription needs user type "R", a "LicenseDetails" module and a
            // "licenseusertype" other than "Extended"; a null user type throws and is reported as
            // false.
            if(!licenseObj.getUserType().equalsIgnoreCase("R") || licenseProp == null || "Extended".equalsIgnoreCase(licenseProp.getProperty("licenseusertype"))){
                return false;
            }
            return true;
        }catch(Exception e){
            e.printStackTrace();
            return false;
        }
    }
    
 public Properties getLicenseDetails() {
        try {
            return licenseObj.getModuleProperties("LicenseDetails");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    
    public static boolean isSubscriptionLicenseExpired(){
        try{
            // Only "R" licenses with a real expiry date can be expired subscriptions; all other
            // licenses return false.
            if(!licenseObj.getUserType().equalsIgnoreCase("R") || licenseObj.getEvaluationExpiryDate().equals("never")){
                return false;
            }
            Date expiry = getEvaluationExpiryDate();
            java.util.Date now = new java.util.Date();
            // Expiry carries the current time of day, so a license counts as expired on its expiry
            // date from the moment this check runs, not from midnight.
            if(now.equals(expiry) || now.after(expiry) ){
                OpManagerLogger.printLog(2,"LicenseUtil : Subscription License expiry on : " +expiry+" current date :"+now);
                return true;
            }
        }catch(Exception e){
            e.printStackTrace();

        }
        return false;
    }
    
    public static boolean isPerpetualUser(){
    	
    	try{
            // Perpetual means user type "R" with an expiry of exactly "never"; an exception, such
            // as a null user type, gives false.
            return licenseObj.getUserType().equalsIgnoreCase("R") && licenseObj.getEvaluationExpiryDate().equals("never");
    	}catch(Exception ex){
            ex.printStackTrace();
            return false;
    	}
    }

    public static String getLicenseExpiryDate() {
        try {
            String dateStr = licenseObj.getEvaluationExpiryDate();
            // Non-evaluation licenses return an empty string; otherwise the stored space-separated
            // date is returned joined with "-".
            if (!isEvaluationUser()) {
                return "";
            }
            return (dateStr.trim().replaceAll(" ", "-"));
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
    
    public boolean isModulePresent(String moduleName) {
        return licenseObj.isModulePresent(moduleName);
    }
    
    public static String getProductName() {
        String edition = LicenseUtil.getInstance().getLicenseTypeString();
        // Maps the short edition codes from getLicenseTypeString to product codes, grouping the
        // main product's tiers under "OPM"; unknown editions are returned unchanged.
        if (edition.equals("NETFLOW")) {//no i18n
            return "NFA";//no i18n
        } else if(edition.equals("FIREWALL")){
            return "FWA";
        }else if(edition.equals("Essential") || edition.equals("Professional") || edition.equals("Enterprise") || edition.equals("LEE")){
              return "OPM";//no i18n
        }
        return edition;
    }
    
    public static String getLicenseTypeDisplayString(String edition) {
        String licenseType = "";
        // Groups edition and product codes into tier labels; an unlisted code is returned as
        // given, and a null argument makes the switch throw.
        switch (edition) {
            case "Standard":
            case "FWASTD":
                licenseType = "Standard";//no i18n
                break;
            case "Essential":
            case "NETFLOW":
            case "NCM":
            case "FIREWALL":
            case "OPUTILS":
                licenseType = "Professional";//no i18n
                break;
            case "Enterprise":
            case "FWADE":
            case "NFADE":
            case "NCMEE":
                licenseType = "Enterprise";//no i18n
                break;
            case "Lite":
                licenseType = "Lite";//no i18n
                break;
            
            default:
                licenseType = edition;
                break;
        }
        return licenseType;
    }

    public void checkAddonLicense() {
        // For each listed addon whose count property is not "0", it sets global NmsUtil flags;
        // nothing here sets them back to false when the addon is missing.
        for (String addonName : ADDON_LICENSEMODULES) {
            boolean modulePresent = licenseObj.isModulePresent(addonName);
            if (modulePresent) {
                Properties addonProps = getModuleProperties(addonName);
                if (addonProps != null && !addonProps.isEmpty()) {
                    String componentPropName = (String) addonComponentProps.get(addonName);
                    if (!"0".equals(addonProps.get(componentPropName))) {//no i18n
                        switch (addonName) {
                            case "FWA":
                                String licenseType = addonProps.getProperty("FWAEdition");
                                NmsUtil.isFWAAddonEnabled = true;
                                // The standard-edition flag changes only when "FWAEdition" is
                                // present; otherwise it keeps its earlier value.
                                if (licenseType != null) {
                                    NmsUtil.isFWAStdEdition = licenseType.equalsIgnoreCase("Standard");
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }

    }

    public String getMaxAllowedURLCount() {
        String maxAllowedCount = "unlimited";
        // On the standard edition, the URL limit comes from the "URL" module, and a missing module
        // means "0".
        if (NmsUtil.isOPMStandardEdition) {
            if (licenseObj.getModuleProperties("URL") != null) { //no i18n
                maxAllowedCount = licenseObj.getModuleProperties("URL").getProperty("NumberOfURLs"); //no i18n
            }else{
                maxAllowedCount = "0";
            }
        } else {
            String baseBuildVersion = OpmCommonUtil.getInstance().getBuildDetailsFromDB()
                    .getProperty("BASE_BUILD_VERSION");
            boolean isPerpetualUser = isPerpetualUser();
            // Otherwise the URL module count is used when the module exists and the license is not
            // perpetual, or there is no build version, or a numeric build version is at least the
            // threshold shown; every other case stays "unlimited".
            if (licenseObj.getModuleProperties("URL") != null && (!isPerpetualUser || 
                    (baseBuildVersion == null || 
                        (baseBuildVersion != "" && !baseBuildVersion.equalsIgnoreCase("NA") 
                        && (baseBuildVersion == "" || baseBuildVersion.equalsIgnoreCase("NA") 
                                || Long.parseLong(baseBuildVersion) >= 125375))))) { //no i18n
                maxAllowedCount = licenseObj.getModuleProperties("URL").getProperty("NumberOfURLs"); //no i18n
            }
        }
        return maxAllowedCount;
    }

}
