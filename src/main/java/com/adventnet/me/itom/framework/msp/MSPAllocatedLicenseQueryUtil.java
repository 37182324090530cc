/*
 * Keeps an in-memory cache, per customer, of license allocation and usage counts for six element
 * kinds, and answers reports and limit checks from it. The cache is built when the singleton is
 * created: it writes live module counts into CustomerLicenseAllocation and then reads that table
 * back with CustomerInfo and CustomerLicenseNotification. Each customer entry is a map holding
 * allocation and notification flags, an allocation map, a usage map, a per-element exceed map and,
 * when notifications were on at build time, notification properties. Device add and delete events
 * reach updateAddedElementCount, which adjusts cached usage and may push a threshold notice to web
 * sessions. When notifications are on, it also updates the exceed flag, mails the customer's
 * addresses once per crossing and sends allocation details to the customer's probes. On a probe,
 * updateLicenseCountInProbe writes the received counts into the database.
 */
package com.adventnet.me.itom.framework.msp;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.itom.framework.concurrent.ITOMThread;
import com.adventnet.me.itom.framework.usermgmnt.ITOMAAAUtil;
import com.adventnet.me.opmanager.ipsla.IPSLADBUtil;
import com.adventnet.me.opmanager.server.util.DeviceDetailsUtil;
import com.adventnet.me.opmanager.server.util.GetModuleListener;
import com.adventnet.me.opmanager.server.util.LicenseUtil;
import com.adventnet.me.opmanager.server.util.MSPUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.wireless.utils.WLCLicenseUtil;
import com.adventnet.ncm.ncmee.NCMEEUtil;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.server.pns.PNSProvider;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.services.noc.DistributedNocUtil;
import com.me.opmanager.extranet.utils.common.LicenseQueryUtil;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;
import com.me.opmanager.itomee.OpmeeHandler;
import com.me.opmanager.server.license.LicenseFrameWorkAPI;
import com.me.opstor.license.SANLicenseChecker;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpSession;
import javax.websocket.Session;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This util class will perform all activities related to Allocated license count in MSP and MSP Probe
 *
 */
public class MSPAllocatedLicenseQueryUtil {

    /**
     * Shared logger. Nearly every caught exception in this class is logged here at SEVERE. The
     * per-device lookup failure in handleBulkDelete is logged at INFO instead, and the probe
     * branch of isAnyElementExceededForUser prints the stack trace instead.
     */
    private static final Logger LOGGER = Logger.getLogger("com.adventnet.opmanager.framework.msp");
    /**
     * Lazily created singleton. It stays null when the edition flags checked in getInstance do not
     * match, and once set it is never replaced.
     */
    private static MSPAllocatedLicenseQueryUtil instance = null;

    /**
     * Maps a customer ID to that customer's state map. Keys in each inner map are
     * isAllocationEnabled, isNotificationEnabled, deviceAllocationMap, deviceUsageMap and
     * deviceExceedMap. A notificationDetails key is present only for customers whose notifications
     * were enabled at build time. Every call to initializeCustomerLicenseCache assigns a brand new
     * map to this static field, so usage changes made in memory since the last build are
     * discarded.
     */
    private static Map<Long, ConcurrentHashMap<String, Object>> customerLicenseCache;
    /**
     * Maps each element key to a localized label. The labels serve as keys in the results of
     * getElementCountForCustomer and as entries in the exceeded-element lists, so two elements
     * with the same label would share one entry there.
     */
    private static Map<String, String> elementDisplayNameMap;

    /**
     * Fixed element keys. Every loop over elements in this class follows this order, so lists
     * returned by getAllElementCountForCustomer, getOverallDeviceCount and similar methods come
     * back in this order. A new element needs a case in each switch below and an entry in the
     * display map, otherwise it falls into the default branches.
     */
    private static String[] elements = new String[]{"OPM", "NCM", "Storage", "IPSLA", "WLC", "URL"};

    /**
     * Private, so instances are obtained only through getInstance. It builds the cache first, with
     * its database reads and writes for every customer, and then resolves the display labels.
     */
    private MSPAllocatedLicenseQueryUtil() {
        initializeCustomerLicenseCache();
        initializeElementDisplayNameMap();
    }

    /**
     * Synchronized, so concurrent first calls build at most one instance. An instance is created
     * only when the MSP edition flag is set and the RMM flag is not. On any other edition this
     * returns null on every call, so callers must check for null before using the result.
     */
    public static synchronized MSPAllocatedLicenseQueryUtil getInstance() {
        if (NmsUtil.isMSPEdition && !NmsUtil.isRMMEdition && instance == null) {
            instance = new MSPAllocatedLicenseQueryUtil();
        }
        return instance;
    }

    /**
     * Labels are resolved once at construction. getInstance never builds a second instance, so
     * later resource changes are not reflected here.
     */
    private void initializeElementDisplayNameMap() {
        elementDisplayNameMap = new HashMap<>();
        elementDisplayNameMap.put("OPM", NmsUtil.GetString("webclient.licenseinfo.elements.name"));
        elementDisplayNameMap.put("NCM", NmsUtil.GetString("webclient.element.ncmdevices"));
        elementDisplayNameMap.put("Storage", NmsUtil.GetString("webclient.element.storage"));
        elementDisplayNameMap.put("IPSLA", NmsUtil.GetString("webclient.licenseinfo.IPSLA.name"));
        elementDisplayNameMap.put("WLC", NmsUtil.GetString("webclient.devices.details.wlc.accessPoints"));
        elementDisplayNameMap.put("URL", NmsUtil.GetString("webclient.map.url.http"));
    }

    /**
     * This method will initialize concurrent hash map with all customer details.
     */
    public void initializeCustomerLicenseCache() {
        // The cache field is replaced before the loop, so readers during a rebuild see only the
        // customers added so far. One catch wraps the whole loop, so an exception for one customer
        // stops the build for that customer and for all customers after it.
        customerLicenseCache = new ConcurrentHashMap<>();
        try {
            // Customer IDs arrive as strings. Long.valueOf below throws on a non-numeric ID, and
            // that ends the build at that point.
            List<String> customerIDs = OpmeeHandler.getInstance().getAllCustomerIDs();
            for (String cusID : customerIDs) {
                long customerID = Long.valueOf(cusID);
                // For each element, the live module count is written as USAGE_COUNT before the
                // table is read back below, so the cached usage starts from current counts rather
                // than from stored ones. A customer without a row for an element gets a new row
                // with ALLOCATION_COUNT 0. A module that throws is logged and counted as 0.
                for (String element : elements) {
                    int elementCount = getAddedElementCountForCustomer(customerID, element);
                    updateAddedElementCountForCustomer(customerID, element, elementCount);
                }

                ConcurrentHashMap<String, Object> customerMap = new ConcurrentHashMap<>();
                // Both flags default to false when no CustomerInfo row matches. In that case
                // neither key is put into customerMap, and isAllocationEnabledForCustomer and
                // isNotificationEnabledForCustomer then fall into their catch blocks and return
                // false.
                boolean isAllocationEnabled = false;
                boolean isNotificationEnabled = false;

                Criteria cri = new Criteria(new Column("CustomerInfo", "CUSTOMERID"), customerID, QueryConstants.EQUAL);
                DataObject obj = DataAccess.get("CustomerInfo", cri);
                if (!obj.isEmpty()) {
                    Iterator<Row> it = obj.getRows("CustomerInfo");
                    // If several rows match, the last row's flags win, because each pass
                    // overwrites both keys.
                    while (it.hasNext()) {
                        Row row = it.next();
                        // Boolean.valueOf on the string form is true only for a case-insensitive
                        // "true". A null column becomes the text "null" and reads as false.
                        isAllocationEnabled = Boolean.valueOf("" + row.get("IS_ALLOCATION_ENABLED"));
                        customerMap.put("isAllocationEnabled", isAllocationEnabled);

                        isNotificationEnabled = Boolean.valueOf("" + row.get("IS_NOTIFICATION_ENABLED"));
                        customerMap.put("isNotificationEnabled", isNotificationEnabled);
                    }
                }

                // The loop above inserts a row for every element that has none, so these three
                // maps normally hold all six elements. An element whose insert failed is left out
                // of them.
                ConcurrentHashMap<String, Integer> deviceAllocationMap = new ConcurrentHashMap<>();
                ConcurrentHashMap<String, Integer> deviceUsageMap = new ConcurrentHashMap<>();
                ConcurrentHashMap<String, Boolean> deviceExceedMap = new ConcurrentHashMap<>();

                Criteria crit = new Criteria(new Column("CustomerLicenseAllocation", "CUSTOMERID"), customerID, QueryConstants.EQUAL);
                DataObject dObj = DataAccess.get("CustomerLicenseAllocation", crit);
                if (!dObj.isEmpty()) {
                    Iterator<Row> it = dObj.getRows("CustomerLicenseAllocation");
                    while (it.hasNext()) {
                        Row row = it.next();
                        String element = (String) row.get("ELEMENT");
                        // Integer.parseInt on the string form throws on a null or non-numeric
                        // column, and that aborts the build as described above.
                        int allocatedCount = Integer.parseInt("" + row.get("ALLOCATION_COUNT"));
                        int usageCount = Integer.parseInt("" + row.get("USAGE_COUNT"));
                        // Exceeded means strictly more in use than allocated. With allocation 10,
                        // usage 10 gives false and usage 11 gives true. These flags are what
                        // isAnyElementExceeded later reads when deciding on mail and on the mailed
                        // flag.
                        boolean isExceeded = (allocatedCount < usageCount) ? true : false;
                        deviceAllocationMap.put(element, allocatedCount);
                        deviceUsageMap.put(element, usageCount);
                        deviceExceedMap.put(element, isExceeded);
                    }
                }
                customerMap.put("deviceAllocationMap", deviceAllocationMap);
                customerMap.put("deviceUsageMap", deviceUsageMap);
                customerMap.put("deviceExceedMap", deviceExceedMap);
                
                // Notification details are loaded only when the flag is on.
                // updateAddedElementCount reaches sendNotificationMail only under that same cached
                // flag, so the details exist whenever that path reads them.
                if (isNotificationEnabled) {
                    customerMap.put("notificationDetails", getNotificationDetailsForCustomer(customerID));
                }
                // The customer entry is published only after all of its keys are set, so a reader
                // never sees a partly filled customer map for this customer.
                customerLicenseCache.put(customerID, customerMap);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception occured while creating customer license cache", ex);
        }
    }

    /**
     * This method will update customer specific map with device allocation count.
     *
     * @param customerID
     * @param data
     */
    public void setDeviceAllocationCount(long customerID, ConcurrentHashMap<String, Integer> data) {
        // The customer must already be cached. The caller's map object itself is stored, not a
        // copy, so later changes the caller makes to data appear in the cache. deviceExceedMap is
        // not recomputed here; an element's flag changes only on its next pass through
        // sendNotificationMail.
        ConcurrentHashMap<String, Object> customerMap = customerLicenseCache.get(customerID);
        customerMap.put("deviceAllocationMap", data);
        customerLicenseCache.put(customerID, customerMap);
    }

    /**
     * This method will return Device allocation Map for specific customer.
     *
     * @param customerID
     * @return
     */
    public ConcurrentHashMap<String, Integer> getDeviceAllocationCount(long customerID) {
        // Returns the cached map object itself, so a caller that modifies it changes the cache.
        // After removeDeviceAllocationCount this returns null, and getAllocatedElementCount treats
        // that as 0 for every element.
        ConcurrentHashMap<String, Object> customerMap = customerLicenseCache.get(customerID);
        return (ConcurrentHashMap<String, Integer>) customerMap.get("deviceAllocationMap");
    }

    /**
     * This method will remove allocation map from customer map.
     *
     * @param customerID
     */
    public void removeDeviceAllocationCount(long customerID) {
        // Removes only the allocation map; usage, exceed flags and notification details stay.
        // Afterwards every allocated count reads 0, so getDeviceMap reports isLimitExceed for any
        // element in use while allocation is enabled.
        ConcurrentHashMap<String, Object> customerMap = customerLicenseCache.get(customerID);
        customerMap.remove("deviceAllocationMap");
        customerLicenseCache.put(customerID, customerMap);
    }

    /**
     * This method will update customer specific map with device usage count.
     *
     * @param customerID
     * @param element
     * @param count
     */
    public void setDeviceUsageCount(long customerID, String element, int count) {
        // The usage map is changed in place. Putting it back into customerMap and the cache
        // re-stores the same objects, so readers holding the map already see the new count.
        ConcurrentHashMap<String, Object> customerMap = customerLicenseCache.get(customerID);
        ConcurrentHashMap<String, Integer> deviceUsageMap = (ConcurrentHashMap<String, Integer>) customerMap.get("deviceUsageMap");
        deviceUsageMap.put(element, count);
        customerMap.put("deviceUsageMap", deviceUsageMap);
        customerLicenseCache.put(customerID, customerMap);
    }

    /**
     * This method will return Device usage Map for specific customer.
     *
     * @param customerID
     * @return
     */
    public ConcurrentHashMap<String, Integer> getDeviceUsageCount(long customerID) {
        // IPSLA and Storage are re-queried from their modules on every read, while the other four
        // elements come only from values that updateAddedElementCount adjusts. A module that
        // throws is logged and stored as 0, overwriting the cached value for that element. Each
        // call costs two module queries.
        setDeviceUsageCount(customerID, "IPSLA", getAddedElementCountForCustomer(customerID, "IPSLA"));//Updating count of IPSLA while getting
        setDeviceUsageCount(customerID, "Storage", getAddedElementCountForCustomer(customerID, "Storage")); //Updating count of Storage while getting
        ConcurrentHashMap<String, Object> customerMap = customerLicenseCache.get(customerID);
        return (ConcurrentHashMap<String, Integer>) customerMap.get("deviceUsageMap");
    }

    /**
     * This method will remove usage map from customer map.
     *
     * @param customerID
     */
    public void removeDeviceUsageCount(long customerID) {
        // Removes only the usage map. Allocation, exceed flags and notification details stay
        // cached.
        ConcurrentHashMap<String, Object> customerMap = customerLicenseCache.get(customerID);
        customerMap.remove("deviceUsageMap");
        customerLicenseCache.put(customerID, customerMap);
    }

    /**
     * This method will return count of all elements i.e. OPM, NCM, Storage, IPSLA, WLC and URL for specific customer.
     *
     * @param customerID
     * @return
     */
    public List getAllElementCountForCustomer(long customerID) {
        // Returns one map per element, in elements order, each built by getDeviceMap from cached
        // usage and allocation with the customer's allocation flag applied.
        List elementProps = new ArrayList();
        for (String element : elements) {
            elementProps.add(getDeviceMap(customerID, element));
        }
        return elementProps;
    }

    /**
     * This method will return count of all elements i.e. OPM, NCM, Storage, IPSLA, WLC and URL for specific probe.
     *
     * @param probeID
     * @return
     */
    public List getAllElementCountForProbe(long probeID) {
        // Unlike the customer version, counts are read live from the module utilities for the
        // probe. The maps carry only a label, the element key and addedCount, with no allocation
        // or limit fields.
        List elementProps = new ArrayList();
        for (String element : elements) {
            elementProps.add(getDeviceMapForProbe(probeID, element));
        }
        return elementProps;
    }

    /**
     * This method will return added and allocated count of specific element for specific customer.
     *
     * @param customerID
     * @param element
     * @return
     */
    private Map getDeviceMap(long customerID, String element) {
        // isLimitExceed needs both strictly more added than allocated and allocation enabled. For
        // example, allocated 5 and added 7 gives true only when the customer's allocation flag is
        // set; without the flag it is false even though usage is higher.
        Map deviceMap = new HashMap();
        int addedCount = getAddedElementCount(customerID, element);
        int allocatedCount = getAllocatedElementCount(customerID, element);
        String displayName = elementDisplayNameMap.get(element);

        deviceMap.put("displayName", displayName);
        deviceMap.put("elementType", element);
        deviceMap.put("addedCount", addedCount);
        deviceMap.put("allocatedCount", allocatedCount);
        deviceMap.put("isLimitExceed", (allocatedCount < addedCount) && (isAllocationEnabledForCustomer(customerID)) ? true : false);
        return deviceMap;
    }

    /**
     * This method will return added count of specific element for specific probe.
     *
     * @param probeID
     * @param element
     * @return
     */
    private Map getDeviceMapForProbe(long probeID, String element) {
        // If a module throws, the map is returned with a label and element type but no addedCount,
        // so consumers must allow for a missing key. An element outside the six returns null
        // instead of a map.
        Map deviceMap = new HashMap();
        String displayName = elementDisplayNameMap.get(element);

        deviceMap.put("displayName", displayName);
        deviceMap.put("elementType", element);

        int deviceCount = 0;
        try {
            switch (element) {
                case "OPM":
                    // The probe ID goes in the second argument with -1L in the first, the reverse
                    // of the argument order used in getAddedElementCountForCustomer.
                    deviceCount = DeviceDetailsUtil.getDeviceCount(-1L, probeID);
                    deviceMap.put("addedCount", deviceCount);
                    break;
                case "NCM":
                    deviceCount = NCMEEUtil.getInstance().getManagedDeviceCountForCustomer(-1L, probeID);
                    deviceMap.put("addedCount", deviceCount);
                    break;
                case "Storage":
                    deviceCount = SANLicenseChecker.getInstance().getCountOfAddedDisks(-1L, probeID);
                    deviceMap.put("addedCount", deviceCount);
                    break;
                case "IPSLA":
                    deviceCount = IPSLADBUtil.getInstance().getActiveMonitorsCount(-1L, probeID);
                    deviceMap.put("addedCount", deviceCount);
                    break;
                case "WLC":
                    deviceCount = WLCLicenseUtil.getInstance().getAvailableAPsCount(-1L, probeID);
                    deviceMap.put("addedCount", deviceCount);
                    break;
                case "URL":
                    deviceCount = LicenseQueryUtil.getInstance().getAvailableURLCount(-1L, probeID);
                    deviceMap.put("addedCount", deviceCount);
                    break;
                default:
                    return null;
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception occured in getDeviceMapForProbe", ex);
        }
        return deviceMap;
    }

    /**
     * This method will return count of specific element from Allocation Map of specific customer.
     *
     * @param customerID
     * @param element
     * @return
     */
    private int getAllocatedElementCount(long customerID, String element) {
        // The allocation map is looked up twice. The null check covers a removed map, giving 0.
        // The value is unboxed to int, so the map must hold the element.
        if (getDeviceAllocationCount(customerID) != null) {
            return (int) getDeviceAllocationCount(customerID).get(element);
        }
        return 0;
    }

    /**
     * This method will return count of specific element from Usage Map of specific customer.
     *
     * @param customerID
     * @param element
     * @return
     */
    private int getAddedElementCount(long customerID, String element) {
        // Each of the two getDeviceUsageCount calls re-queries IPSLA and Storage, so one call here
        // makes four module queries before returning the cached value for element. Callers that
        // loop over customers and elements multiply this cost.
        if (getDeviceUsageCount(customerID) != null) {
            return (int) getDeviceUsageCount(customerID).get(element);
        }
        return 0;
    }

    /**
     * This method will return purchased count of specific element from license.
     *
     * @param element
     * @return
     */
    private int getPurchasedElementCount(String element) {
        // Module limits come from LicenseFrameWorkAPI by a fixed numeric ID per element. An
        // element outside the six matches no case and yields 0.
        int purchasedCount = 0;
        switch (element) {
            case "OPM":
                purchasedCount = LicenseFrameWorkAPI.getInstance().getAllowedModuleCount(1);
                break;
            case "NCM":
                purchasedCount = LicenseFrameWorkAPI.getInstance().getAllowedModuleCount(11);
                break;
            case "Storage":
                purchasedCount = LicenseFrameWorkAPI.getInstance().getAllowedModuleCount(15);
                break;
            case "IPSLA":
                purchasedCount = LicenseFrameWorkAPI.getInstance().getAllowedModuleCount(3);
                break;
            case "WLC":
                purchasedCount = LicenseFrameWorkAPI.getInstance().getAllowedModuleCount(16);
                break;
            case "URL":
                // The URL limit is read as a string. Any casing of "unlimited" maps to
                // Integer.MAX_VALUE, which callers turn back into an unlimited label. Any other
                // non-numeric value throws NumberFormatException; this method has no catch, so the
                // exception reaches the caller.
                String count = LicenseUtil.getInstance().getMaxAllowedURLCount();
                purchasedCount = (count.equalsIgnoreCase("unlimited")) ? Integer.MAX_VALUE : Integer.parseInt(count);
                break;
        }
        return purchasedCount;
    }

    /**
     * This method will return actual added count of specific element for customer.
     *
     * @param customerID
     * @param element
     * @return
     */
    private int getAddedElementCountForCustomer(long customerID, String element) {
        // An exception from a module is logged and yields 0, so a failing module looks the same as
        // a customer with nothing added. An element outside the six returns -1, the only negative
        // result.
        int addedDeviceCount = 0;
        try {
            switch (element) {
                case "OPM":
                    // The customer ID is passed first, with -1L in the probe position;
                    // getDeviceMapForProbe reverses this order.
                    addedDeviceCount = DeviceDetailsUtil.getDeviceCount(customerID, -1L);
                    break;
                case "NCM":
                    addedDeviceCount = NCMEEUtil.getInstance().getManagedDeviceCountForCustomer(customerID, -1L);
                    break;
                case "Storage":
                    addedDeviceCount = SANLicenseChecker.getInstance().getCountOfAddedDisks(customerID, -1L);
                    break;
                case "IPSLA":
                    addedDeviceCount = IPSLADBUtil.getInstance().getActiveMonitorsCount(customerID, -1L);
                    break;
                case "WLC":
                    addedDeviceCount = WLCLicenseUtil.getInstance().getAvailableAPsCount(customerID, -1L);
                    break;
                case "URL":
                    addedDeviceCount = LicenseQueryUtil.getInstance().getAvailableURLCount(customerID, -1L);
                    break;
                default:
                    return -1;
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception occured in getAddedElementCountForCustomer", ex);
        }
        return addedDeviceCount;
    }

    /**
     * This method will return details of element from Allocation and Usage Map for specific customer, i.e. added and allocated count for the element
     * (together with OPM for Storage and WLC), or for all elements when no element is passed.
     *
     * @param customerID
     * @param element
     * @return
     */
    public Map getElementCountForCustomer(long customerID, String element) {
        // Results are keyed by display label, not by element key. A null or empty element gives
        // all six entries. Storage and WLC each also include the OPM entry, so those calls return
        // two entries. An element outside the six returns null rather than an empty map.
        Map elementMap = new HashMap();
        if (element == null || element.equals("")) {
            for (String ele : elements) {
                elementMap.put(elementDisplayNameMap.get(ele), getDeviceMap(customerID, ele));
            }
        } else {
            switch (element) {
                case "OPM":
                    elementMap.put(elementDisplayNameMap.get("OPM"), getDeviceMap(customerID, "OPM"));
                    break;
                case "NCM":
                    elementMap.put(elementDisplayNameMap.get("NCM"), getDeviceMap(customerID, "NCM"));
                    break;
                case "Storage":
                    elementMap.put(elementDisplayNameMap.get("Storage"), getDeviceMap(customerID, "Storage"));
                    elementMap.put(elementDisplayNameMap.get("OPM"), getDeviceMap(customerID, "OPM"));
                    break;
                case "IPSLA":
                    elementMap.put(elementDisplayNameMap.get("IPSLA"), getDeviceMap(customerID, "IPSLA"));
                    break;
                case "WLC":
                    elementMap.put(elementDisplayNameMap.get("WLC"), getDeviceMap(customerID, "WLC"));
                    elementMap.put(elementDisplayNameMap.get("OPM"), getDeviceMap(customerID, "OPM"));
                    break;
                case "URL":
                    elementMap.put(elementDisplayNameMap.get("URL"), getDeviceMap(customerID, "URL"));
                    break;
                default:
                    return null;
            }
        }
        return elementMap;
    }

    /**
     * This method will return true if allocation license enabled for specific customer.
     *
     * @param customerID
     * @return
     */
    public boolean isAllocationEnabledForCustomer(long customerID) {
        boolean isAllocationEnabled = false;
        try {
            // A customer missing from the cache, or a missing flag key, makes the lookup or the
            // unboxing throw. The exception is logged and the method returns false, so such a
            // customer is treated as not allocated.
            ConcurrentHashMap<String, Object> customerMap = customerLicenseCache.get(customerID);
            isAllocationEnabled = (boolean) customerMap.get("isAllocationEnabled");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occured in isAllocationEnabledForCustomer", e);
        }
        return isAllocationEnabled;
    }

    /**
     * This method will return true if notification enabled for specific customer.
     *
     * @param customerID
     * @return
     */
    public boolean isNotificationEnabledForCustomer(long customerID) {
        boolean isNotificationEnabled = false;
        try {
            // Uses the same fallback as isAllocationEnabledForCustomer: any lookup failure is
            // logged and reads as notifications disabled. In that case updateAddedElementCount
            // skips sendNotificationMail.
            ConcurrentHashMap<String, Object> customerMap = customerLicenseCache.get(customerID);
            isNotificationEnabled = (boolean) customerMap.get("isNotificationEnabled");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occured in isNotificationEnabledForCustomer", e);
        }
        return isNotificationEnabled;
    }

    /**
     * This method will return map which contain flag and list for devices exceeded count for any of the customer.
     *
     * @return
     */
    public Map isAnyDeviceCountExceeded() {
        // Only customers with allocation enabled are checked. elementList is a set of display
        // labels, so an element exceeded by several customers appears once. If an exception occurs
        // before the puts below, the map is returned empty, without either key.
        Map elementMap = new HashMap();
        boolean isCountExceed = false;
        try {
            Set elementList = new HashSet();
            List<String> customerIDs = OpmeeHandler.getInstance().getAllCustomerIDs();
            for (String customerID : customerIDs) {
                if (isAllocationEnabledForCustomer(Long.valueOf(customerID))) {
                    for (int i = 0; i < elements.length; i++) {
                        String element = elements[i];
                        String displayName = elementDisplayNameMap.get(element);
                        int usedCount = getAddedElementCount(Long.valueOf(customerID), element);
                        int allocatedCount = getAllocatedElementCount(Long.valueOf(customerID), element);
                        // The test is strictly greater, so 8 used against 8 allocated is not
                        // exceeded.
                        if (usedCount > allocatedCount) {
                            isCountExceed = true;
                            elementList.add(displayName);
                        }
                    }
                }
            }
            elementMap.put("isCountExceed", isCountExceed);
            elementMap.put("elementList", elementList);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occured in isAnyDeviceCountExceeded", e);
        }
        return elementMap;
    }

    /**
     * This method will return list of maps which contain managed and purchased count for all elements. i.e. OPM, NCM, Storage, IPSLA, WLC, URL.
     *
     * @return
     */
    public List getOverallDeviceCount() {
        // Returns one map per element, with managedCount summed over all customers and
        // purchasedCount as text.
        List deviceList = new ArrayList();
        for (String element : elements) {
            deviceList.add(getDeviceCountMap(element));
        }
        return deviceList;
    }

    /**
     * This method will return map which contain managed (higher of added and allocated) and purchased count for specific element.
     *
     * @param element
     * @return
     */
    private Map getDeviceCountMap(String element) {
        // managedCount sums, for each customer, the larger of usage and allocation, so allocation
        // that is reserved but unused still counts. For example, customer A allocated 10 using 4
        // and customer B allocated 3 using 5 gives 10 + 5 = 15. purchasedCount shows
        // Integer.MAX_VALUE as the literal "unlimited"; getCustomerMapforElement uses a localized
        // label instead.
        Map deviceMap = new HashMap();
        String displayName = elementDisplayNameMap.get(element);
        deviceMap.put("displayName", displayName);
        int purchasedCount = 0;
        switch (element) {
            case "OPM":
                purchasedCount = getPurchasedElementCount(element);
                deviceMap.put("managedCount", getMaximumCountOfElement(element));
                deviceMap.put("purchasedCount", (purchasedCount != Integer.MAX_VALUE) ? String.valueOf(purchasedCount) : "unlimited");
                break;
            case "NCM":
                purchasedCount = getPurchasedElementCount(element);
                deviceMap.put("managedCount", getMaximumCountOfElement(element));
                deviceMap.put("purchasedCount", (purchasedCount != Integer.MAX_VALUE) ? String.valueOf(purchasedCount) : "unlimited");
                break;
            case "Storage":
                purchasedCount = getPurchasedElementCount(element);
                deviceMap.put("managedCount", getMaximumCountOfElement(element));
                deviceMap.put("purchasedCount", (purchasedCount != Integer.MAX_VALUE) ? String.valueOf(purchasedCount) : "unlimited");
                break;
            case "IPSLA":
                purchasedCount = getPurchasedElementCount(element);
                deviceMap.put("managedCount", getMaximumCountOfElement(element));
                deviceMap.put("purchasedCount", (purchasedCount != Integer.MAX_VALUE) ? String.valueOf(purchasedCount) : "unlimited");
                break;
            case "WLC":
                purchasedCount = getPurchasedElementCount(element);
                deviceMap.put("managedCount", getMaximumCountOfElement(element));
                deviceMap.put("purchasedCount", (purchasedCount != Integer.MAX_VALUE) ? String.valueOf(purchasedCount) : "unlimited");
                break;
            case "URL":
                purchasedCount = getPurchasedElementCount(element);
                deviceMap.put("managedCount", getMaximumCountOfElement(element));
                deviceMap.put("purchasedCount", (purchasedCount != Integer.MAX_VALUE) ? String.valueOf(purchasedCount) : "unlimited");
                break;
            default:
                return null;
        }
        return deviceMap;
    }

    /**
     * This method will check the requested count of each element, added to the count already taken by the other customers,
     * against the purchased count and return true if exceeded.
     *
     * @param custID
     * @param deviceCount
     * @return
     */
    public boolean isAllocationCountExceeded(long custID, Map<String, Integer> deviceCount) {
        // For each element with a nonzero request, this sums every other customer's larger of
        // allocated and added, adds the request and compares the total with the purchased count.
        // The first element over the limit returns true. For example, with 100 purchased and
        // others at 40 and 35, a request of 30 gives 105 and returns true, while 25 gives exactly
        // 100 and passes.
        for (String element : elements) {
            // The map must hold a value for each of the six elements, since each is unboxed to
            // int. A zero request skips the element entirely, including its purchase lookup.
            int count = deviceCount.get(element);
            if (count != 0) {
                int purchasedCount = getPurchasedElementCount(element);
                int existingCount = 0;
                // The customer list is fetched again for every element that has a nonzero request.
                List<String> customerIDs = OpmeeHandler.getInstance().getAllCustomerIDs();
                for (String customerID : customerIDs) {
                    // With custID -1, no customer is skipped. Otherwise the customer's own current
                    // counts are left out, so the requested count takes their place rather than
                    // adding to them.
                    if (custID != -1 && Long.valueOf(customerID) == custID) {
                        continue;
                    }
                    int allocatedCount = getAllocatedElementCount(Long.valueOf(customerID), element);
                    int addedCount = getAddedElementCount(Long.valueOf(customerID), element);
                    existingCount += (allocatedCount > addedCount) ? allocatedCount : addedCount;
                }
                if ((count + existingCount) > purchasedCount) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * This method will check Map is having no elements count and return true.
     *
     * @param deviceCount
     * @return
     */
    public boolean isAllElementCountZero(Map<String, Integer> deviceCount) {
        // Sums the six requested counts and returns true only when the sum is not positive.
        // Negative entries can offset positive ones: OPM 3 and NCM -3 with the rest 0 sums to 0
        // and returns true. Every element key must be present, since each value is unboxed.
        int count = 0;
        for (String element : elements) {
            count += deviceCount.get(element);
        }
        if (count > 0) {
            return false;
        }
        return true;
    }

    /**
     * This method will return allocated count for specific element.
     *
     * @param element
     * @return
     */
    private int getAllocatedCountOfElement(String element) {
        // Sums the cached allocation for the element across all customers. A customer whose
        // allocation map was removed adds 0.
        int deviceCount = 0;
        List<String> customerIDs = OpmeeHandler.getInstance().getAllCustomerIDs();
        for (String customerID : customerIDs) {
            deviceCount += getAllocatedElementCount(Long.valueOf(customerID), element);
        }
        return deviceCount;
    }

    /**
     * This method will return managed count for specific element.
     *
     * @param element
     * @return
     */
    private int getManagedCountOfElement(String element) {
        // Sums cached usage across all customers, whether or not their allocation is enabled.
        // isElementCountExceeded compares this total with the purchased count.
        int addedDeviceCount = 0;
        List<String> customerIDs = OpmeeHandler.getInstance().getAllCustomerIDs();
        for (String customerID : customerIDs) {
            addedDeviceCount += getAddedElementCount(Long.valueOf(customerID), element);
        }
        return addedDeviceCount;
    }

    /**
     * This method will return max of added and allocated count for specific element.
     *
     * @param element
     * @return
     */
    private int getMaximumCountOfElement(String element) {
        // Takes the larger of usage and allocation for each customer and sums the results across
        // customers. isAllocationCountExceeded applies the same per-customer rule to the other
        // customers.
        int maximumCount = 0;
        List<String> customerIDs = OpmeeHandler.getInstance().getAllCustomerIDs();
        for (String customerID : customerIDs) {
            int addedCount = getAddedElementCount(Long.valueOf(customerID), element);
            int allocatedCount = getAllocatedElementCount(Long.valueOf(customerID), element);
            maximumCount += (addedCount > allocatedCount) ? addedCount : allocatedCount;
        }
        return maximumCount;
    }

    /**
     * This method will return all notification details for specific customer.
     *
     * @param customerID
     * @return
     */
    public Properties getNotificationDetailsForCustomer(long customerID) {
        // Reads only the customer's first CustomerLicenseNotification row. Keys are added one at a
        // time, so if any step throws, the exception is logged and the returned Properties holds
        // only the keys set before the failure, possibly none.
        Properties notificationDetails = new Properties();
        try {
            DataObject dobj = DataAccess.get("CustomerLicenseNotification", new Criteria(new Column("CustomerLicenseNotification", "CUSTOMERID"), customerID, QueryConstants.EQUAL));
            long notificationID = Long.valueOf("" + dobj.getFirstValue("CustomerLicenseNotification", "ID"));

            boolean sendMail = false;
            boolean isThresholdEnabled = false;
            boolean isMailSent = false;

            Row row = dobj.getFirstRow("CustomerLicenseNotification");
            isThresholdEnabled = Boolean.valueOf("" + row.get("IS_THRESHOLD_ENABLED"));
            notificationDetails.put("isThresholdEnabled", isThresholdEnabled);
            if (isThresholdEnabled) {
                // The threshold is stored as an int and only when thresholds are on.
                // getThresholdViolatedCustomers casts it back to int, while sendNotificationMail
                // turns it into text and parses it only when thresholds are enabled.
                notificationDetails.put("thresholdValue", (int) row.get("USAGE_THRESHOLD"));
            }
            sendMail = Boolean.valueOf("" + row.get("SEND_MAIL"));
            notificationDetails.put("sendMail", sendMail);
            if (sendMail) {
                // The mailed flag and the message template are loaded only when sendMail is set.
                // MAIL_CONTENT must parse as a JSON object, and sendNotificationMail later reads
                // its mailSubject and mailMessage fields.
                isMailSent = Boolean.valueOf("" + row.get("IS_MAIL_SENT"));
                notificationDetails.put("isMailSent", isMailSent);

                String mailContent = (String) row.get("MAIL_CONTENT");
                notificationDetails.put("notificationMessage", new JSONObject(mailContent));
            }
            // Recipients are looked up by the notification row's ID, not by the customer ID. They
            // are stored as a JSONArray, which sendNotificationMail rebuilds from its string form.
            if (sendMail) {
                dobj = DataAccess.get("LicenseNotificationMail", new Criteria(new Column("LicenseNotificationMail", "NOTIFICATION_ID"), notificationID, QueryConstants.EQUAL));
                Iterator<Row> it = dobj.getRows("LicenseNotificationMail");
                JSONArray mailIDs = new JSONArray();
                while (it.hasNext()) {
                    Row r = it.next();
                    mailIDs.put((String) r.get("EMAILID"));
                }
                notificationDetails.put("mailIDs", mailIDs);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception occured in getNotificationDetailsForCustomer", ex);
        }
        return notificationDetails;
    }

    /**
     * This method will return, per customer, properties which contain list of maps with elements details i.e. used, allocated and purchased count.
     * If exceededComponents is set, only customers with a probe and only elements exceeding the purchased count are included.
     *
     * @param exceededComponents
     * @return
     */
    public List<Properties> getLicenseAllocationDetails(boolean exceededComponents) {
        // In exceeded mode, customers without a probe are skipped entirely. For the rest, an
        // element is listed only when its total usage across all customers is above the purchased
        // count, so every listed customer gets the same elements. Otherwise all six elements are
        // listed for every customer.
        List<Properties> customerDeviceList = new ArrayList<>();
        List<String> customerIDs = OpmeeHandler.getInstance().getAllCustomerIDs();
        for (String customerID : customerIDs) {
            Properties customerProps = new Properties();
            boolean isProbeInstalled = MSPUtil.getInstance().isProbeInstalledForCustomer(Long.valueOf(customerID));

            if (exceededComponents && !isProbeInstalled) {
                continue;
            }

            customerProps.put("customerName", OpmeeHandler.getInstance().getCustomerName(customerID));
            customerProps.put("customerID", customerID);
            customerProps.put("isProbeInstalled", isProbeInstalled);

            boolean isAllocatedModel = isAllocationEnabledForCustomer(Long.valueOf(customerID));
            customerProps.put("isAllocatedModel", isAllocatedModel);
            // allocationType is a localized label chosen from the cached allocation flag;
            // isAllocatedModel carries the same choice as a boolean.
            customerProps.put("allocationType", (isAllocatedModel) ? NmsUtil.GetString("webclient.allocated") : NmsUtil.GetString("webclient.nonallocated"));

            List elementProps = new ArrayList();
            if (exceededComponents && isProbeInstalled) {
                for (String element : elements) {
                    if (isElementCountExceeded(element)) {
                        elementProps.add(getCustomerMapforElement(Long.valueOf(customerID), element));
                    }
                }
            } else {
                for (String element : elements) {
                    elementProps.add(getCustomerMapforElement(Long.valueOf(customerID), element));
                }
            }
            customerProps.put("elementDetails", elementProps);
            customerDeviceList.add(customerProps);
        }
        return customerDeviceList;
    }

    /**
     * This method will return map which contain used, allocated and purchased count for specific element of specific customer.
     *
     * @param customerID
     * @param element
     * @return
     */
    private Map getCustomerMapforElement(long customerID, String element) {
        // purchasedCount is text, with Integer.MAX_VALUE shown as the localized unlimited label.
        // isLimitExceed uses the same rule as getDeviceMap: strictly more used than allocated, and
        // allocation enabled.
        Map deviceMap = new HashMap();
        String displayName = elementDisplayNameMap.get(element);
        int usedCount = getAddedElementCount(customerID, element);
        int allocatedCount = getAllocatedElementCount(customerID, element);
        int purchasedCount = getPurchasedElementCount(element);

        deviceMap.put("elementType", element);
        deviceMap.put("displayName", displayName);
        deviceMap.put("usedCount", usedCount);
        deviceMap.put("allocatedCount", allocatedCount);
        deviceMap.put("purchasedCount", (purchasedCount != Integer.MAX_VALUE) ? String.valueOf(purchasedCount) : NmsUtil.GetString("webclient.unlimited"));
        deviceMap.put("isLimitExceed", (allocatedCount < usedCount) && (isAllocationEnabledForCustomer(customerID)) ? true : false);
        return deviceMap;
    }

    /**
     * This method will return, for each probe of the customer, a map with probe details and the added count of all elements.
     *
     * @param customerID
     * @return
     */
    public List getProbeElementDetailsOfCustomer(long customerID) {
        // Probes are listed by name, and each name is resolved to an ID. The ID drives the display
        // name and getAllElementCountForProbe, while isProbeUp is asked by name. Each probe's
        // counts are live module queries.
        List elementList = new ArrayList();
        List<String> probes = OpmeeHandler.getInstance().getProbeNameList(String.valueOf(customerID));
        for (String probeName : probes) {
            Map probeDetails = new HashMap();
            long probeID = OpmeeHandler.getInstance().getProbeIDForProbeName(probeName);

            probeDetails.put("probeID", probeID);
            probeDetails.put("probeName", probeName);
            probeDetails.put("probeDisplayName", OpmeeHandler.getInstance().getProbeDisplayName(probeID));
            probeDetails.put("isProbeUp", DistributedNocUtil.getInstance().isProbeUp(probeName));
            probeDetails.put("deviceDetails", getAllElementCountForProbe(probeID));
            elementList.add(probeDetails);
        }
        return elementList;
    }

    /**
     * This method will return true if any element managed count exceeded license count.
     *
     * @return
     */
    public boolean isLicenseLimitExceeded() {
        // The || stops evaluating once an element is found exceeded, so later elements are not
        // checked. The result is true when any element's total usage across customers is above its
        // purchased count.
        boolean isLicenseExceed = false;
        for (String element : elements) {
            isLicenseExceed = isLicenseExceed || isElementCountExceeded(element);
        }
        return isLicenseExceed;
    }

    /**
     * This method will return true if managed count exceeded license count for specific element.
     *
     * @param element
     * @return
     */
    private boolean isElementCountExceeded(String element) {
        // Compares summed cached usage, not the larger of usage and allocation used elsewhere,
        // with the purchased count. Totals of 101 against 100 purchased are exceeded, while 100 is
        // not. An element outside the six returns false, and an unlimited URL license never counts
        // as exceeded.
        boolean isElementCountExceeded = false;
        int purchasedCount = 0;
        int addedCount = 0;
        switch (element) {
            case "OPM":
                addedCount = getManagedCountOfElement(element);
                purchasedCount = getPurchasedElementCount(element);
                isElementCountExceeded = (addedCount > purchasedCount) ? true : false;
                break;
            case "NCM":
                addedCount = getManagedCountOfElement(element);
                purchasedCount = getPurchasedElementCount(element);
                isElementCountExceeded = (addedCount > purchasedCount) ? true : false;
                break;
            case "Storage":
                addedCount = getManagedCountOfElement(element);
                purchasedCount = getPurchasedElementCount(element);
                isElementCountExceeded = (addedCount > purchasedCount) ? true : false;
                break;
            case "IPSLA":
                addedCount = getManagedCountOfElement(element);
                purchasedCount = getPurchasedElementCount(element);
                isElementCountExceeded = (addedCount > purchasedCount) ? true : false;
                break;
            case "WLC":
                addedCount = getManagedCountOfElement(element);
                purchasedCount = getPurchasedElementCount(element);
                isElementCountExceeded = (addedCount > purchasedCount) ? true : false;
                break;
            case "URL":
                addedCount = getManagedCountOfElement(element);
                purchasedCount = getPurchasedElementCount(element);
                isElementCountExceeded = (addedCount > purchasedCount) ? true : false;
                break;
            default:
                break;
        }
        return isElementCountExceeded;
    }

    /**
     * This method will return true if usage count exceeded allocation count for any of the element for specific customer.
     *
     * @param customerID
     * @return
     */
    private boolean isAnyElementExceeded(long customerID) {
        // Reads the cached exceed flags set at build time and later per element by
        // sendNotificationMail; it does not recompute them from current counts. An element whose
        // usage changed without passing through sendNotificationMail keeps its old flag.
        ConcurrentHashMap<String, Object> customerMap = customerLicenseCache.get(customerID);
        ConcurrentHashMap<String, Boolean> elementMap = (ConcurrentHashMap<String, Boolean>) customerMap.get("deviceExceedMap");
        for (String element : elementMap.keySet()) {
            if (elementMap.get(element)) {
                return true;
            }
        }
        return false;
    }

    /**
     * This method will reduce the usage count for every managed device among the passed device names.
     *
     * @param requestID
     * @param devices
     */
    public void handleBulkDelete(String requestID, String[] devices) {
        // Each device is resolved by name, and only managed ones lower their customer's usage by
        // one; the customer is taken from the object's site ID. A lookup or update that throws is
        // logged at INFO, and the rest of the list continues. This runs on the calling thread,
        // unlike checkAndUpdateElementCount.
        ManagedObject obj = null;
        try {
            for (String deviceName : devices) {
                try {
                    obj = NmsWrapperUtil.getTopoAPI().getByName(deviceName);
                    if (obj.getManaged()) { //only managed objects are counted.
                        // requestID is passed on unchanged, so the decrement happens only when it
                        // contains "Add" or "Delete" or equals "Manage Update".
                        updateAddedElementCount(requestID, obj.getSiteID(), obj.getType(), ((OpManagerObject) obj).getCategory(), -1);
                    }
                } catch (Exception e) {
                    LOGGER.log(Level.INFO, "Device already deleted :::: {0}", deviceName);
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception occured while handling bulk device delete", ex);
        }
    }

    /**
     * This method will update usage map for specific customer in a separate thread and will notify through mail if enabled.
     *
     * @param requestID
     * @param customerID
     * @param type
     * @param category
     * @param count
     */
    public void checkAndUpdateElementCount(final String requestID, final long customerID, final String type, final String category, final int count) {
        // Starts a new ITOMThread for each call and returns at once. The count update and any
        // notification therefore take place after this method returns.
        Thread licenseNotification = new ITOMThread("LicenseNotification") {

            @Override
            public void run() {
                updateAddedElementCount(requestID, customerID, type, category, count);
            }
        };
        licenseNotification.start();
    }

    /**
     * This method will update usage map for specific customer and will notify through mail if enabled.
     *
     * @param requestID
     * @param customerID
     * @param type
     * @param category
     * @param count
     */
    private void updateAddedElementCount(String requestID, long customerID, String type, String category, int count) {
        // Picks the element from category and type, tested in this order: category
        // WirelessAccessPoint gives WLC, then type DISK, IpSlaMonitor, NCM and URL. Anything else
        // counts as OPM. A request ID that contains neither Add nor Delete and is not Manage
        // Update is ignored completely.
        String element = "OPM";
        if (requestID.contains("Add") || requestID.contains("Delete") || requestID.equals("Manage Update")) {
            if (category != null && category.equals("WirelessAccessPoint")) {
                element = "WLC";
            } else if (type != null && type.equals("DISK")) {
                element = "Storage";
            } else if (type != null && type.equals("IpSlaMonitor")) {
                element = "IPSLA";
            } else if (type != null && type.equals("NCM")) {
                element = "NCM";
            } else if (type != null && type.equals("URL")) {
                element = "URL";
            }
            // The new count is current usage plus count, where count may be negative, such as -1
            // from handleBulkDelete. The base is freshly queried for IPSLA and Storage and cached
            // for the other elements. A result below zero is not stored, so usage 0 with -1 stays
            // 0.
            int elementCount = (int) getDeviceUsageCount(customerID).get(element) + count;
            if (elementCount >= 0) {
                setDeviceUsageCount(customerID, element, elementCount);
            }
            // Notification handling also refreshes this element's exceed flag. With notifications
            // off, deviceExceedMap keeps the values it had when the cache was built.
            if (isNotificationEnabledForCustomer(customerID)) {
                sendNotificationMail(customerID, element, elementCount);
            }
        }
    }

    /**
     * This method will update Usage count in the DB.
     *
     * @param customerID
     * @param element
     * @param count
     */
    private void updateAddedElementCountForCustomer(long customerID, String element, int count) {
        // Inserts or updates the usage count for one customer and element. When no row exists, it
        // inserts one with ALLOCATION_COUNT 0; otherwise it updates only USAGE_COUNT, so an
        // existing allocation is kept. Insert and update failures are logged separately and not
        // rethrown, so the cache build continues with the next element.
        try {
            Criteria crit1 = new Criteria(new Column("CustomerLicenseAllocation", "CUSTOMERID"), customerID, QueryConstants.EQUAL);
            Criteria crit2 = new Criteria(new Column("CustomerLicenseAllocation", "ELEMENT"), element, QueryConstants.EQUAL);
            crit1 = crit1.and(crit2);
            DataObject obj = DataAccess.get("CustomerLicenseAllocation", crit1);
            if (obj.isEmpty()) {
                DataObject dobj = new WritableDataObject();
                try {
                    Row row = new Row("CustomerLicenseAllocation");
                    row.set("CUSTOMERID", customerID);
                    row.set("ELEMENT", element);
                    row.set("ALLOCATION_COUNT", 0);
                    row.set("USAGE_COUNT", count);
                    dobj.addRow(row);
                    DataAccess.add(dobj);
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "Exception occured while adding usage count details for Customer", e);
                }
            } else {
                try {
                    UpdateQuery updateQuery = new UpdateQueryImpl("CustomerLicenseAllocation");
                    updateQuery.setCriteria(crit1);
                    updateQuery.setUpdateColumn("USAGE_COUNT", count);
                    DataAccess.update(updateQuery);
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "Exception occured while updating usage count details for Customer", e);
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception occured while updating usage count in DB", ex);
        }
    }

    /**
     * This method will send notification mail.
     *
     * @param customerID
     * @param element
     * @param elementCount
     */
    private void sendNotificationMail(long customerID, String element, int elementCount) {
        try {
            // Refreshes this element's exceed flag with the strict rule: allocated 10 with 11 in
            // use is exceeded. It then recomputes whether any of the customer's elements is
            // exceeded, and that result decides the mail.
            boolean isExceeded = (int) getDeviceAllocationCount(customerID).get(element) < elementCount;
            ConcurrentHashMap<String, Object> customerMap = customerLicenseCache.get(customerID);
            ConcurrentHashMap<String, Boolean> deviceExceedMap = (ConcurrentHashMap<String, Boolean>) customerMap.get("deviceExceedMap");
            deviceExceedMap.put(element, isExceeded);
            customerMap.put("deviceExceedMap", deviceExceedMap);
            customerLicenseCache.put(customerID, customerMap);
            isExceeded = isAnyElementExceeded(customerID);

            // The caller reaches this method only when the cached notification flag is on, which
            // is the same condition under which these details were loaded during the build.
            Properties customerProps = (Properties) customerMap.get("notificationDetails");

            String thresholdValue = String.valueOf(customerProps.get("thresholdValue"));
            boolean isMailSent = Boolean.valueOf("" + customerProps.get("isMailSent"));
            boolean isThresholdEnabled = Boolean.valueOf("" + customerProps.get("isThresholdEnabled"));

            // Threshold alarm failures are caught here, so the mailed-flag and mail steps below
            // still run.
            try {
                if (isThresholdEnabled) {
                    sendNotificationAlarm(customerID, element, elementCount, Integer.parseInt(thresholdValue));
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception occured in sendNotificationAlarm flow", e);
            }

            // The mailed flag is synced before the mail check, but with the isMailSent value read
            // earlier. On a first crossing, the flag becomes true here and the mail below is still
            // sent; later events see true and send nothing. Once no element is exceeded, the flag
            // is cleared and the next crossing mails again.
            checkAndUpdateSendMailFlag(isMailSent, customerID);
            if (isExceeded && !isMailSent) {
                boolean sendMail = Boolean.valueOf("" + customerProps.get("sendMail"));
                if (sendMail) {
                    // Recipients and the message template are rebuilt from the string forms of
                    // their cached JSON values.
                    JSONArray mailIDs = new JSONArray("" + customerProps.get("mailIDs"));
                    String[] toMail = new String[mailIDs.length()];
                    for (int i = 0; i < toMail.length; i++) {
                        toMail[i] = mailIDs.optString(i);
                    }
                    JSONObject mailContent = new JSONObject("" + customerProps.get("notificationMessage"));
                    // Subject and body go through the same placeholder replacement with
                    // thresholdValue as text. When thresholds are off, that text is "null",
                    // because String.valueOf received no value.
                    String mailSubject = replaceKeysByValues(customerID, thresholdValue, (String) mailContent.get("mailSubject"));
                    String mailMessage = replaceKeysByValues(customerID, thresholdValue, (String) mailContent.get("mailMessage"));
                    // Sends a single mail to all collected recipients.
                    OpManagerUtil.getInstance().sendMail(mailMessage, null, "PLAIN", null, mailSubject, toMail, null, null);
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception occured while sending notofication mail", ex);
        }
    }

    /**
     * This method will push a threshold notification to the sessions of admins and of customer admins of the customer,
     * when the usage count crosses the threshold percentage of the allocated count.
     */
    private void sendNotificationAlarm(long customerID, String element, int elementCount, int thresholdValue) {
        // The threshold test uses integer division. Allocated 10 at threshold 85 gives 850 / 100 =
        // 8, so 9 or more in use trips it. Allocated 3 at 50 gives 1, so 2 or more trips it.
        boolean isExceeded = (((int) getDeviceAllocationCount(customerID).get(element) * thresholdValue) / 100) < elementCount;
        if (isExceeded) {
            JSONObject notifObj = new JSONObject();
            // The alarm content lists every customer past its threshold, not only this one. A null
            // result, meaning none is past, sends nothing.
            JSONObject paramObj = getAlarmObject();
            if (paramObj == null) {
                return;
            }
            notifObj.put("showUserNotificationInstantlyJS", paramObj);
            // Each push session carries its HTTP session under the key httpSession. Only sessions
            // with a userId attribute are considered.
            for (Object session : PNSProvider.getAllSessions().values()) {
                HttpSession httpSession = (HttpSession) ((Session) session).getUserProperties().get("httpSession");
                if (httpSession.getAttribute("userId") != null) {
                    Long sessuserId = new Long(String.valueOf(httpSession.getAttribute("userId")));
                    // && binds tighter than ||, so the test reads adminAccess ||
                    // (customerAdminAccess && owns this customer). Admins always receive the
                    // alarm, and customer admins receive it only for their own customers.
                    if (ITOMAAAUtil.checkUserPermission(sessuserId, "adminAccess") || ITOMAAAUtil.checkUserPermission(sessuserId, "customerAdminAccess") && MSPUtil.getInstance().getCustomersForUser(sessuserId).contains(customerID)) {
                        PNSProvider.sendToSession((Session) session, notifObj.toString());
                    }
                }
            }
        }
    }

    /**
     * This method will return the notification content listing all threshold violated customers, or null if there are none.
     *
     * @return
     */
    public JSONObject getAlarmObject() {
        // Returns null when no customer is past its threshold. Otherwise the content is the
        // localized message filled with the comma-joined customer names, plus a timestamp
        // formatted in the default locale.
        JSONObject paramObj = new JSONObject();
        String customerNames = getThresholdViolatedCustomers();
        if (customerNames.length() == 0) {
            return null;
        }
        paramObj.put("isGeneral", true);
        paramObj.put("isMSPThresholdNotification", true);
        paramObj.put("Content", MessageFormat.format(NmsUtil.GetString("webclient.threshold.limit.exceeded.notification"), customerNames));
        paramObj.put("formattedDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Long(new Date().getTime())));
        return paramObj;
    }

    /**
     * This method will return comma separated names of customers whose usage count of any element crossed the threshold percentage of its allocated count.
     *
     * @return
     */
    private String getThresholdViolatedCustomers() {
        // Customers without thresholds enabled are skipped. For the rest, the first element whose
        // usage is above allocation times the threshold percent adds the customer's name once. Any
        // exception stops the scan, and the names gathered so far are returned.
        List<String> customerNames = new ArrayList<>();
        try {
            List<String> customerIDs = OpmeeHandler.getInstance().getAllCustomerIDs();
            for (String customerID : customerIDs) {
                int thresholdValue = 100;
                ConcurrentHashMap<String, Object> customerMap = customerLicenseCache.get(Long.valueOf(customerID));
                Properties customerProps = (Properties) customerMap.get("notificationDetails");

                boolean isThresholdEnabled = Boolean.valueOf("" + customerProps.get("isThresholdEnabled"));
                if (!isThresholdEnabled) {
                    continue;
                }

                thresholdValue = (int) customerProps.get("thresholdValue");
                for (String element : elements) {
                    // Uses the same integer-division rule as sendNotificationAlarm. Usage comes
                    // from getDeviceUsageCount, so IPSLA and Storage are re-queried for each
                    // element tested.
                    boolean isExceeded = (((int) getDeviceAllocationCount(Long.valueOf(customerID)).get(element) * thresholdValue) / 100) < (int) getDeviceUsageCount(Long.valueOf(customerID)).get(element);
                    if (isExceeded) {
                        customerNames.add(OpmeeHandler.getInstance().getCustomerName(customerID));
                        break;
                    }
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception occured in getThresholdViolatedCustomers", ex);
        }
        return String.join(",", customerNames);
    }

    /**
     * This method will check all element count for specific customer and will update send mail flag.
     *
     * @param isMailSent
     * @param customerID
     */
    private void checkAndUpdateSendMailFlag(boolean isMailSent, long customerID) {
        // Acts only when the stored flag disagrees with the current exceed state. Exceeded and not
        // yet mailed sets the flag to true; no longer exceeded but mailed clears it. Each change
        // is written to the database and the cache and then pushed to the customer's probes. When
        // state and flag agree, nothing is written or sent.
        boolean isExceeded = isAnyElementExceeded(customerID);
        if (isExceeded && !isMailSent) {
            updateSendMailFlag(customerID, true);
            sendDetailsToProbes(customerID);
        } else if (!isExceeded && isMailSent) {
            updateSendMailFlag(customerID, false);
            sendDetailsToProbes(customerID);
        }
    }

    /**
     * This method will update send mail flag in DB and cache.
     *
     * @param customerID
     * @param flag
     */
    private void updateSendMailFlag(long customerID, boolean flag) {
        // The database is written first, and the cache is changed only after DataAccess.update
        // returns without throwing.
        try {
            Criteria crit = new Criteria(new Column("CustomerLicenseNotification", "CUSTOMERID"), customerID, QueryConstants.EQUAL);
            UpdateQuery updateQuery = new UpdateQueryImpl("CustomerLicenseNotification");
            updateQuery.setCriteria(crit);
            updateQuery.setUpdateColumn("IS_MAIL_SENT", flag);
            DataAccess.update(updateQuery);

            ConcurrentHashMap<String, Object> customerMap = customerLicenseCache.get(customerID);
            Properties customerProps = (Properties) customerMap.get("notificationDetails");
            customerProps.put("isMailSent", flag);
            customerMap.put("notificationDetails", customerProps);

            customerLicenseCache.put(customerID, customerMap);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception occured while updating send mail flag", ex);
        }
    }

    /**
     * This method will check usage count against allocation count for the customers of the user (on central) or for all rows in the DB (on probe) and return true if exceeded
     *
     * @param userID
     * @return
     */
    public boolean isAnyElementExceededForUser(long userID) {
        // The central and probe flags are checked independently. On central, the cached counts of
        // the user's customers are checked whether or not their allocation is enabled, returning
        // at the first element with usage above allocation. The probe branch does not use userID.
        if (NmsUtil.isMSPCentral) {
            List<Long> customerList = MSPUtil.getInstance().getCustomersForUser(userID);
            for (long customerID : customerList) {
                for (String element : elements) {
                    int usedCount = getAddedElementCount(customerID, element);
                    int allocatedCount = getAllocatedElementCount(customerID, element);
                    if (usedCount > allocatedCount) {
                        return true;
                    }
                }
            }
        }

        if (NmsUtil.isMSPProbe) {
            try {
                // A null criteria is passed, so rows are not filtered by customer here. Any row
                // with usage above allocation returns true.
                DataObject dObj = DataAccess.get("CustomerLicenseAllocation", (Criteria) null);
                if (!dObj.isEmpty()) {
                    Iterator<Row> it = dObj.getRows("CustomerLicenseAllocation");
                    while (it.hasNext()) {
                        Row row = it.next();
                        int allocatedCount = Integer.parseInt("" + row.get("ALLOCATION_COUNT"));
                        int usageCount = Integer.parseInt("" + row.get("USAGE_COUNT"));
                        if (usageCount > allocatedCount) {
                            return true;
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return false;
    }

    /**
     * This method will replace the placeholder keys in the passed mail subject or content with the customer's values and return the content.
     *
     * @param customerID
     * @param thresholdValue
     * @param content
     * @return
     */
    private String replaceKeysByValues(long customerID, String thresholdValue, String content) {
        // Each placeholder is replaced everywhere it occurs. Usage values come from
        // getDeviceUsageCount, which re-queries IPSLA and Storage on each of its six calls, and
        // allocation values come from the cached allocation map. For example, "$CustomerName uses
        // $ManagedDevices of $AllocatedDeviceLimit" with 12 in use and 10 allocated becomes
        // "<name> uses 12 of 10".
        String customerName = OpmeeHandler.getInstance().getCustomerName(String.valueOf(customerID));
        content = content.replaceAll("\\$CustomerName", customerName);
        content = content.replaceAll("\\$ManagedDevices", String.valueOf(getDeviceUsageCount(customerID).get("OPM")));
        content = content.replaceAll("\\$ManagedAccessPoints", String.valueOf(getDeviceUsageCount(customerID).get("WLC")));
        content = content.replaceAll("\\$ManagedNCMDevices", String.valueOf(getDeviceUsageCount(customerID).get("NCM")));
        content = content.replaceAll("\\$ManagedStorageDisks", String.valueOf(getDeviceUsageCount(customerID).get("Storage")));
        content = content.replaceAll("\\$ManagedIPSLA", String.valueOf(getDeviceUsageCount(customerID).get("IPSLA")));
        content = content.replaceAll("\\$ManagedURLMonitors", String.valueOf(getDeviceUsageCount(customerID).get("URL")));
        content = content.replaceAll("\\$AllocatedDeviceLimit", String.valueOf(getAllocatedElementCount(customerID, "OPM")));
        content = content.replaceAll("\\$AllocatedAccessPointsLimit", String.valueOf(getAllocatedElementCount(customerID, "WLC")));
        content = content.replaceAll("\\$AllocatedNCMDeviceLimit", String.valueOf(getAllocatedElementCount(customerID, "NCM")));
        content = content.replaceAll("\\$AllocatedStorageDiskLimit", String.valueOf(getAllocatedElementCount(customerID, "Storage")));
        content = content.replaceAll("\\$AllocatedIPSLALimit", String.valueOf(getAllocatedElementCount(customerID, "IPSLA")));
        content = content.replaceAll("\\$AllocatedURLMonitorsLimit", String.valueOf(getAllocatedElementCount(customerID, "URL")));
        // $devicePercentage is replaced with the threshold text exactly as received.
        content = content.replaceAll("\\$devicePercentage", thresholdValue);
        content = content.replaceAll("\\$exceededElements", getAllocationExceededElements(customerID));
        return content;
    }

    /**
     * This method will return exceeded elements in String with comma separated for notification.
     *
     * @param customerID
     * @return
     */
    private String getAllocationExceededElements(long customerID) {
        // Lists the display labels of the flagged elements from the cached exceed map, in elements
        // order, joined by commas with no spaces. Every element key must be present, since each
        // flag is unboxed.
        List<String> exceededElements = new ArrayList<>();
        ConcurrentHashMap<String, Object> customerMap = customerLicenseCache.get(customerID);
        ConcurrentHashMap<String, Boolean> deviceExceedMap = (ConcurrentHashMap<String, Boolean>) customerMap.get("deviceExceedMap");
        for (String element : elements) {
            if (deviceExceedMap.get(element)) {
                exceededElements.add(elementDisplayNameMap.get(element));
            }
        }
        return String.join(",", exceededElements);
    }

    /**
     * This method will send allocation details for specific customer to all probes of the customer.
     *
     * @param customerID
     */
    public void sendDetailsToProbes(long customerID) {
        // Probe names are joined with commas into a single target string for one sendData call.
        // The allocation and usage maps are included only when allocation is enabled. When it is
        // off, updateLicenseCountInProbe deletes the customer's rows on the receiving side.
        try {
            Map centralDetails = new HashMap();
            List<String> probeNameList = MSPUtil.getInstance().getProbeListForCustomer(customerID);
            String probeNames = String.join(",", probeNameList);
            centralDetails.put("customerID", customerID);

            boolean isAllocationEnabled = isAllocationEnabledForCustomer(customerID);
            centralDetails.put("isAllocationEnabled", isAllocationEnabled);
            if (isAllocationEnabled) {
                centralDetails.put("allocationDetails", getDeviceAllocationCount(customerID));
                // getDeviceUsageCount re-queries IPSLA and Storage just before sending, so those
                // two values are current.
                centralDetails.put("usageDetails", getDeviceUsageCount(customerID));
            }
            GetModuleListener.getInstance().sendData("update", DataObjectUtil.getDataObject(centralDetails, true), 537, probeNames);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception occured while sending details to Probe", ex);
        }
    }

    /**
     * This method will update allocation and usage license count in the DB.
     *
     * @param data
     */
    public void updateLicenseCountInProbe(Map data) {
        // Expects the keys that sendDetailsToProbes puts: customerID, isAllocationEnabled and,
        // when allocation is enabled, the two count maps. A missing or wrongly typed value throws
        // on the cast or unboxing, and the outer catch logs it.
        try {
            long customerID = (long) data.get("customerID");
            boolean isAllocationEnabled = (boolean) data.get("isAllocationEnabled");
            if (isAllocationEnabled) {
                ConcurrentHashMap<String, Integer> allocationMap = (ConcurrentHashMap<String, Integer>) data.get("allocationDetails");
                ConcurrentHashMap<String, Integer> usageMap = (ConcurrentHashMap<String, Integer>) data.get("usageDetails");

                DataObject obj = DataAccess.get("CustomerLicenseAllocation", new Criteria(new Column("CustomerLicenseAllocation", "CUSTOMERID"), customerID, QueryConstants.EQUAL));
                // With no rows for the customer, one row per allocated element is inserted in a
                // single add. Otherwise each element is updated by customer and element, which
                // changes only rows that already exist, so an element without a row stays absent.
                // Elements missing from usageMap, or a null usageMap, get usage 0.
                if (obj.isEmpty()) {
                    DataObject dobj = new WritableDataObject();
                    try {
                        for (String element : allocationMap.keySet()) {
                            int allocationCount = allocationMap.get(element);
                            int usageCount = usageMap != null ? usageMap.getOrDefault(element, 0) : 0;
                            Row row = new Row("CustomerLicenseAllocation");
                            row.set("CUSTOMERID", customerID);
                            row.set("ELEMENT", element);
                            row.set("ALLOCATION_COUNT", allocationCount);
                            row.set("USAGE_COUNT", usageCount);
                            dobj.addRow(row);
                        }
                        DataAccess.add(dobj);
                    } catch (Exception e) {
                        LOGGER.log(Level.SEVERE, "Exception occured while adding allocation count details in Probe", e);
                    }

                } else {
                    try {
                        for (String element : allocationMap.keySet()) {
                            int allocationCount = allocationMap.get(element);
                            int usageCount = usageMap != null ? usageMap.getOrDefault(element, 0) : 0;
                            Criteria crit1 = new Criteria(new Column("CustomerLicenseAllocation", "CUSTOMERID"), customerID, QueryConstants.EQUAL);
                            Criteria crit2 = new Criteria(new Column("CustomerLicenseAllocation", "ELEMENT"), element, QueryConstants.EQUAL);
                            crit1 = crit1.and(crit2);
                            UpdateQuery updateQuery = new UpdateQueryImpl("CustomerLicenseAllocation");
                            updateQuery.setCriteria(crit1);
                            updateQuery.setUpdateColumn("ALLOCATION_COUNT", allocationCount);
                            updateQuery.setUpdateColumn("USAGE_COUNT", usageCount);
                            DataAccess.update(updateQuery);
                        }
                    } catch (Exception e) {
                        LOGGER.log(Level.SEVERE, "Exception occured while updating allocation count details in Probe", e);
                    }
                }
            } else {
                // With allocation disabled, all of the customer's rows are deleted, so the probe
                // branch of isAnyElementExceededForUser no longer sees them.
                DataObject obj = DataAccess.get("CustomerLicenseAllocation", new Criteria(new Column("CustomerLicenseAllocation", "CUSTOMERID"), customerID, QueryConstants.EQUAL));
                if (!obj.isEmpty()) {
                    DataAccess.delete("CustomerLicenseAllocation", new Criteria(new Column("CustomerLicenseAllocation", "CUSTOMERID"), customerID, QueryConstants.EQUAL));
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception occured in updateLicenseCountInProbe", ex);
        }
    }
}
