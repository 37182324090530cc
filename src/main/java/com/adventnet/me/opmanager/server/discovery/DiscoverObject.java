/*
 * Adds one discovered device to the topology database, or merges it into the device already stored
 * under the same name. The constructor fetches the topology API and calls run() at once, so
 * building a DiscoverObject performs the whole add-or-update. run() fixes the router flag,
 * category, poll interval and polling mode, then passes the object through the category's
 * discovery filter before adding it. When the add does not report success, getUpdatedObject
 * decides which stored values give way to newly discovered ones, and the merged object is written
 * back.
 */
package com.adventnet.me.opmanager.server.discovery;

import com.adventnet.management.transaction.UserTransactionException;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.category.CategoryHandler;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.applnfw.discovery.server.model.InetService;
import com.adventnet.nms.store.NmsStorageException;
import com.adventnet.nms.topodb.FoundFilter;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.topodb.TopoObject;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.server.sdn.ACIUtil;
import com.calvodex.opmanager.virtual.util.VirtualizationUtil;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;

import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/**
 * Each instance handles one device; opmObj is replaced by the filter's result in run(), so later
 * steps act on whatever the filter returned.
 */
public class DiscoverObject {
    private OpManagerObject opmObj = null;
    private TopoAPI tApi = null;
    private CategoryFinder cf = new CategoryFinder();

    /**
     * All the work happens here through run(), so callers get a fully processed object, or a
     * logged failure, once construction returns.
     */
    public DiscoverObject(OpManagerObject mo) {
        opmObj = mo;
        tApi = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        run();
    }


    public void run() {
        // An SNMP device whose type is any Windows type, Linux or Solaris is never kept as a
        // router, even if the SNMP data marked it as one.
        if (opmObj.getIsSNMP() && opmObj.getIsRouter()) {
            OpManagerLogger.printLog(4, "MOType  " + opmObj.getType());
            if (opmObj.getType().startsWith("Windows") || opmObj.getType().equals("Linux") || opmObj.getType().equals("Solaris")) {
                opmObj.setIsRouter(false);
            }
        }

        String category  = opmObj.getCategory();

        // The category is looked up only when none was given, because the poll interval and the
        // discovery filter below are both chosen by category.
        if (category == null || category.equals("")) {
            category = CategoryFinder.getInstance().checkAndGetCategory(opmObj);
            opmObj.setCategory(category);
        }
        int pollInterval = DiscoveryUtil.getInstance().getPollingInterval(opmObj.getName(), opmObj.getType(), opmObj.getCategory());
        opmObj.setPollInterval(pollInterval);

        Map<String, String> settingMap = OpManagerServerUtil.getSystemSettings();
        opmObj.setPollUsingIPAddress(settingMap.get("POLL_USING_IPADDRESS"));

        FoundFilter discFilter = CategoryHandler.getInstance().getDiscFilter(category);


        opmObj.getName();
        // A filter may return a different object or null; null stops processing, so that device is
        // neither added nor updated. If the filter throws, the error is printed and the unfiltered
        // object goes on to be added.
        if (discFilter != null) {
            try {
                opmObj = (OpManagerObject) discFilter.filterObject(opmObj, tApi);
                if (opmObj == null) {
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
		}


        try {
            opmObj.setEncoding(NmsUtil.getParameter("CHAR_ENCODING"));
            String result = NmsWrapperUtil.getTopoAPI().addObject(this.opmObj, false, false);
            OpManagerLogger.printLog(4, "[DISCOVERY-DEBUG-DiscoverObject] add object result : " + result);
            boolean added = false;
            // Success is detected by searching the result text for the localized "Successfully
            // Added to Database" message. Any other text, including a null result, is treated as
            // "already present" and leads to the merge path.
            if (result != null && result.trim().indexOf(NmsUtil.GetString("Successfully Added to Database")) != -1) {
                added = true;
            }
            if (!added) {
                // The stored device is looked up by the new object's name, so a duplicate is
                // matched on name alone.
                TopoObject oldMO = (TopoObject) NmsWrapperUtil.getTopoAPI().getByName(opmObj.getName());

                // The write happens only when getUpdatedObject reports a change; otherwise the
                // stored device is left untouched.
                if (getUpdatedObject(oldMO, opmObj)) {
                    //Commit the changed object
                    if (((OpManagerObject) oldMO).getEncoding().equals(NmsUtil.getParameter("CHAR_ENCODING")))
                        NmsWrapperUtil.getTopoAPI().updateObject(this.opmObj, false, false);
                    else {
                        // When the stored encoding differs from the configured one, the system
                        // description of an SNMP device is refreshed before the write.
                        if (opmObj.getIsSNMP()) {
                        OpManagerServerUtil.updateSysDescr(opmObj);
                        }
                        NmsWrapperUtil.getTopoAPI().updateObject(this.opmObj, false, false);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure in adding, looking up or merging ends here, including a non-numeric
            // exchangeVersion in getUpdatedObject, so the device is simply skipped.
            OpManagerLogger.printErr(2, "Unable to Add Object " + opmObj.getName(), e);
        }
    }

    /**
     * update already present related info..
     */
    private boolean getUpdatedObject(TopoObject oldMO, TopoObject newMO) {
        // Merges by subtraction. Every key removed from oldProps lets the value already on newMO
        // stand, and whatever is left in oldProps is applied on top of newMO at the end, so all
        // other stored values win. Returns true only if at least one rule removed a key.
        boolean update = false;
        Properties oldProps = oldMO.getProperties();

        // On an IP change the stored network details are dropped, and every service whose
        // interfaceName equals the device name is re-pointed to the new address. The stored
        // ipAddress itself is replaced only if the IPADDRESS rediscovery setting is on and the
        // stored device does not poll by IP address.
        if (!oldMO.getIpAddress().equals(newMO.getIpAddress())) {
            oldProps.remove("parentNet");
            if (Boolean.valueOf(DiscoveryUtil.rediscProps.getProperty("IPADDRESS")) && !Boolean.valueOf(((OpManagerObject) oldMO).getPollUsingIPAddress())) {
                oldProps.remove("ipAddress");
            }
            oldProps.remove("netmask");
            oldProps.remove("isDHCP");
            oldProps.remove("hostNetmask");
            try {
                Properties prop = new Properties();
                prop.setProperty("interfaceName", newMO.getName());
                Vector services = NmsWrapperUtil.getTopoAPI().getObjectNamesWithProps(prop);
                InetService inetServ;
                if (services != null) {
                    Enumeration enu = services.elements();
                    while (enu.hasMoreElements()) {
                        String serviceName = (String) enu.nextElement();
                        inetServ = (InetService) NmsWrapperUtil.getTopoAPI().checkOut(serviceName);
                        inetServ.setTargetAddress(newMO.getIpAddress());
                        NmsWrapperUtil.getTopoAPI().updateObject(inetServ, true, true);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            update = true;
        }
        String virtualType = ((OpManagerObject) oldMO).getVirtualType();

        Boolean isEntityNameAsDisplayNameEnabled = Boolean.FALSE;
        // Only VMware hosts and VMs are checked for the "entity name as display name" option; for
        // every other device it stays false and display names may be refreshed.
        if (virtualType != null && (virtualType.equals("VMware-Host") || virtualType.equals("VMware-VM"))) {
            isEntityNameAsDisplayNameEnabled = VirtualizationUtil.isEntityNameAsDisplayNameEnabled(((OpManagerObject) oldMO).getName());
        }

        // SNMP data is considered when the SNMP state changed or the new object uses SNMP. The
        // SNMP fields are replaced when the new object uses SNMP, or when the old one did and no
        // SNMP credential name is mapped to it.
        if ((oldMO.getIsSNMP() != newMO.getIsSNMP()) || newMO.getIsSNMP()) {
            String snmpCredential = null;
            try {
                snmpCredential = APIDBUtil.getInstance().getSnmpCredentialName(oldMO.getMoID(), "SNMPCredentialMap");
            } catch (Exception ex) {}
            if ((snmpCredential == null || snmpCredential.equals("")) && oldMO.getIsSNMP() || newMO.getIsSNMP()) {
                oldProps.remove("isSNMP");
                oldProps.remove("version");
                oldProps.remove("snmpport");
                oldProps.remove("community");
                oldProps.remove("writeCommunity");
                oldProps.remove("userName");
                oldProps.remove("contextName");
                oldProps.remove("sysName");
                oldProps.remove("sysDescr");
                oldProps.remove("sysOID");
                oldProps.remove("isRouter");
                update = true;
            }

        }
        // Any exchangeVersion other than the default -1 on the new object replaces the stored one;
        // for example 15 replaces it, and a missing value parses as -1 and keeps the old one.
        if (Integer.parseInt(newMO.getProperties().getProperty("exchangeVersion", "-1")) != -1) {
            oldProps.remove("exchangeVersion");
            update = true;
        }
        // The display name is refreshed only when the DISPLAYNAME setting is on, the names differ,
        // the VMware option is off, and the new name is non-null and not an IP address.
        if (Boolean.valueOf(DiscoveryUtil.rediscProps.getProperty("DISPLAYNAME"))) {
            if (!oldMO.getDisplayName().equals(newMO.getDisplayName())) {
                if (!isEntityNameAsDisplayNameEnabled) {
                    String dispName = newMO.getDisplayName();
                    if (dispName != null && !DiscoveryUtil.getInstance().isIPAddress(dispName)) { //To ensure only if the name is present
                        oldProps.remove("displayName");
                        update = true;
                    }
                }
            }
        }
        // Devices of an SDN type that have a parent ACI keep their stored type. For others, with
        // DEVICETYPE on, a new type other than "unknown" replaces type, vendor, OS, category and
        // poll interval together.
        boolean isACIChild = ACIUtil.getInstance().isSDNDT(oldMO.getType()) && ACIUtil.getInstance().getParentACI(oldMO) != null;
        if (!isACIChild && Boolean.valueOf(DiscoveryUtil.rediscProps.getProperty("DEVICETYPE"))) {
            if (!oldMO.getType().equals(newMO.getType())) {
                if (!newMO.getType().trim().equalsIgnoreCase("unknown")) {//Unknown is newtype detected then update not required
                    oldProps.remove("vendorID");
                    oldProps.remove("OS");
                    oldProps.remove("type");
                    oldProps.remove("category");
                    oldProps.remove("pollInterval");
                    update = true;
                }
            }
        }
        String oldCategory = oldMO.getProperties().getProperty("category") != null ? oldMO.getProperties().getProperty("category") : "";
        String newCategory = newMO.getProperties().getProperty("category");
        // Example: stored "unknown" and new "Server" takes "Server". Stored "Server" and new
        // "DomainController" takes "DomainController". Stored "Server" and new "Desktop" keeps
        // "Server".
        if (("unknown".equalsIgnoreCase(oldCategory) || "DomainController".equals(newCategory)) && !oldCategory.equals(newCategory)) {
            oldProps.remove("category");
            update = true;
        }

        if (update) {
            // The name is never taken from the stored properties, so newMO keeps its own name.
            oldProps.remove("name");
            newMO.setProperties(oldProps);
        }
        return update;
    }


    /**
     * Returns false when a device with this name already exists with the same category, or when
     * the lookup fails. It returns true when no such device exists or the categories differ.
     */
    private boolean isCustomerUpdateRequired(String objName, String category) {
        OpManagerLogger.printLog(4, "isCustomerUpdateRequired [objName] " + objName);
        OpManagerLogger.printLog(4, "isCustomerUpdateRequired  [category] " + category);

        boolean required = true;
        try {
            if (NmsWrapperUtil.getTopoAPI().isManagedObjectPresent(objName)) {
                OpManagerObject opmObject = (OpManagerObject) NmsWrapperUtil.getTopoAPI().getByName(objName);
                String categoryFromDB = opmObject.getCategory();
                OpManagerLogger.printLog(4, "isCustomerUpdateRequired  [category From DB] " + categoryFromDB);

                if (categoryFromDB.equals(category))
                    required = false;
            }
        } catch (RemoteException e) {
            required = false;
            e.printStackTrace();
        } catch (NmsStorageException e) {
            required = false;
            e.printStackTrace();
        } catch (UserTransactionException e) {
            required = false;
            e.printStackTrace();
        }
        OpManagerLogger.printLog(4, "isCustomerUpdateRequired [boolean] " + required);
        return required;
    }
}
