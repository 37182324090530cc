/*
 * Builds a hardware record (OS version, serial number, vendor, model, timestamp) for a managed
 * device from OIDs read out of an XML file and then polled over SNMP. readOIDsFromXML fills the
 * static hardwareTypeVsOIDMap, and fetchHardwareInfo checks that map first, so device-type lookups
 * only match after the XML has been loaded; without it, only the vendor-based path applies.
 * fetchHardwareInfo sends an SNMP GET for the OID pair and retries with GETNEXT when the second
 * value is empty or "NULL". When the serial is still empty, it falls back to a vendor-keyed pair
 * chosen in getSerialAndOSInfoFromVendorOID. Each finished map is cached by MOID in the static
 * moidVsHWProps and passed to HardwareSensorUtil.addOrUpdateHardwareInfo; both static maps are
 * shared by every instance.
 */
package com.calvodex.opmanager.hardwaremonitoring.util;

import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.util.OIDDataUtil;
import com.adventnet.me.opmanager.server.util.XmlUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.SnmpNode;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.snmp.beans.SnmpTarget;

import java.io.File;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class HardwareInformation{
    /**
     * Maps a device type name to a two-element OID array: index 0 is read as the software version
     * and index 1 as the serial number, and the SNMP responses keep that order.
     */
    public static HashMap<String, String[]> hardwareTypeVsOIDMap = new HashMap<>();

    /**
     * Holds the latest hardware map per MOID; each fetch for the same device replaces the earlier
     * entry.
     */
    public static Map<Long, Map> moidVsHWProps = new HashMap<>();

    /**
     * Method to load device type based OID information from XML
     */

    public HashMap readOIDsFromXML() {

        // The map is never cleared, so a reload overwrites matching device types and keeps the
        // rest; a failure part way through is printed and swallowed, and the entries added before
        // it are still returned.
        try {
            File coords = new File(FileConstants.HWINFO_XML);
            DocumentBuilder docBuilder =XmlUtil.getSafeDocumentBuilder();
            Document document = docBuilder.parse(coords);
            // normalize text representation
            document.getDocumentElement().normalize();
            // Every Hardware element in the document is read, whatever its depth.
            NodeList nodeList = document.getElementsByTagName("Hardware");
            for (int i = 0; i < nodeList.getLength(); i++) {
                Node node = nodeList.item(i);
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    Element element = (Element) node;
                    String deviceType = element.getAttribute("deviceTypeName");
                    // Only the first SoftwareVersion and SerialNumber children are used; if either
                    // is absent, item(0) gives null, the call throws, and the outer catch ends the
                    // loop for all remaining elements.
                    String softwareVersion = element.getElementsByTagName("SoftwareVersion").item(0).getTextContent();
                    String serialNumber = element.getElementsByTagName("SerialNumber").item(0).getTextContent();
                    String[] hardwareOIDs={softwareVersion,serialNumber};
                    // A repeated deviceTypeName replaces the OIDs stored by the earlier element.
                    hardwareTypeVsOIDMap.put(deviceType, hardwareOIDs);
                }
            }
        }catch (Exception ex) {
            ex.printStackTrace();
        }
        return hardwareTypeVsOIDMap;
    }

    /**
     * Method to check for device type and initiate Hardware information discovery by fetching vendor specific OIDs
     */
    public void fetchHardwareInfo(ManagedObject managedObject){
        HashMap hardwareInfoMap=null;
        try {
            String deviceType = managedObject.getType();
            String vendorname = OIDDataUtil.getInstance().getVendorName(managedObject.getName());
            // Device types listed in the XML take this branch; other devices are handled only when
            // a vendor name is known, and devices with neither are skipped without any record.
            if (hardwareTypeVsOIDMap.containsKey(deviceType)) {
                // The component table is populated with "Added" before any polling, in both
                // branches.
                HardwareSensorUtil.populateHardwareComponentTable(managedObject,"Added");
                String[] hardwareInfoOID = hardwareTypeVsOIDMap.get(deviceType);
                SnmpNode node = (SnmpNode) managedObject;
                // The response follows the OID order, so response[0] is the version value and
                // response[1] the serial value.
                String[] response = getSnmpValues(node,hardwareInfoOID);
                // retry with GETNEXT when the exact OID returned no value
                if(response != null && (response[1].equalsIgnoreCase("NULL") || response[1].isEmpty())){
                    // GETNEXT returns the object that follows each OID, which yields a value when
                    // the configured OID has no exact instance on the device.
                    response = getNextSnmpValues(node,hardwareInfoOID);
                }
                if (response != null) {
                    hardwareInfoMap =new HashMap();
                    hardwareInfoMap.put("HW_OSVERSION", response[0]);
                    // serial number empty, fall back to vendor specific OIDs
                    if(response[1].isEmpty()){
                        // The vendor response replaces only the serial number; the OS version
                        // already stored comes from the first response.
                        response = getSerialAndOSInfoFromVendorOID(managedObject);
                    }
                    hardwareInfoMap.put("HW_SERIALNUMBER", response[1]);
                }
                hardwareInfoMap.put("HW_UUID",null);
                hardwareInfoMap.put("HW_OS",null);
                // The manufacturer is looked up by device name through OIDDataUtil, while the
                // model is simply the device type.
                hardwareInfoMap.put("HW_MANUFACTURER",vendorname);
                hardwareInfoMap.put("HW_MODEL", deviceType);
                hardwareInfoMap.put("HW_ARCHITECTURE",null);
                hardwareInfoMap.put("HW_SERVICETAG",null);
                Timestamp st = new Timestamp(System.currentTimeMillis());
                hardwareInfoMap.put("LAST_UPDATED_TIME", st);
                long moid = managedObject.getMoID();
                hardwareInfoMap.put("MOID", new Long(moid));
                // The map is cached before it is persisted, so the cache still holds it if
                // addOrUpdateHardwareInfo throws.
                moidVsHWProps.put(moid, hardwareInfoMap);
                HardwareSensorUtil.addOrUpdateHardwareInfo(hardwareInfoMap);
            }else{
                // check if matching vendor name available then check for vendor specific OIDs associated with Hardware Information
                if(!vendorname.isEmpty()){
                    HardwareSensorUtil.populateHardwareComponentTable(managedObject,"Added");
                    // Here both the version and the serial come from the vendor-specific pair,
                    // since the XML has no entry for this type.
                    String[] response = getSerialAndOSInfoFromVendorOID(managedObject);
                    hardwareInfoMap =new HashMap();
                    hardwareInfoMap.put("HW_OSVERSION", response[0]);
                    hardwareInfoMap.put("HW_SERIALNUMBER", response[1]);
                    hardwareInfoMap.put("HW_UUID",null);
                    hardwareInfoMap.put("HW_OS",null);
                    hardwareInfoMap.put("HW_MANUFACTURER",vendorname);
                    hardwareInfoMap.put("HW_MODEL", deviceType);
                    hardwareInfoMap.put("HW_ARCHITECTURE",null);
                    hardwareInfoMap.put("HW_SERVICETAG",null);
                    Timestamp st = new Timestamp(System.currentTimeMillis());
                    hardwareInfoMap.put("LAST_UPDATED_TIME", st);
                    long moid = managedObject.getMoID();
                    hardwareInfoMap.put("MOID", new Long(moid));
                    moidVsHWProps.put(moid, hardwareInfoMap);
                    HardwareSensorUtil.addOrUpdateHardwareInfo(hardwareInfoMap);
                }
            }
        } catch (Exception ex) {
            // Every exception in either branch ends here and is logged with the device's display
            // name; nothing is rethrown, so the caller's loop over devices continues.
            OpManagerLogger.printErr(1, "Error while fetching hardware information for the device : " + managedObject.getDisplayName(), ex);
        }
   }

    /**
     * Method to get SNMP index by querying next to the given OID to fetch the serial number
     */
    private static String[] getNextSnmpValues(SnmpNode nd, String[] oids) {

        // Builds the SNMP target from the node's stored address, port, community, timeout and
        // retries; the setup is the same as in getSnmpValues, and only the request type differs.
        String host = nd.getIpAddress();
        int port = nd.getSnmpport();
        String community = nd.getCommunity();
        String version = nd.getVersion();

        SnmpTarget target = new SnmpTarget();
        target.setTargetHost(host);
        target.setTimeout(nd.getSnmpTimeout());
        target.setRetries(nd.getSnmpRetries());
        target.setTargetPort(port);
        target.setCommunity(community);
        // Version strings are compared case-insensitively: "v2" maps to 1, "v3" maps to 3 and also
        // sets the principal and context name, and any other value, such as "v1", maps to 0.
        if (version.equalsIgnoreCase("v2")) {
            target.setSnmpVersion(1);
        } else if (version.equalsIgnoreCase("v3")) {
            target.setSnmpVersion(3);
            target.setPrincipal(nd.getUserName());
            target.setContextName(nd.getContextName());
        } else {
            target.setSnmpVersion(0);
        }
        // The returned array has one entry per OID, in the same order as this list.
        target.setObjectIDList(oids);
        String[] response=null;
            response = target.snmpGetNextList();
            // Resources are released right after the single request, whether or not it succeeded.
            target.releaseResources();
            // A null response means the request failed; the target's error string is logged and
            // null is returned to the caller.
            if (response == null) {
                OpManagerLogger.printErr(1, "[Hardware Monitoring] Error while doing deep discovery of device  : " + nd.getName() + ". Error : " + target.getErrorString(), null);
            }

        return response;
    }

    /**
     * Method to get SNMP values using given OIDs
     */
    private String[] getSnmpValues(SnmpNode nd, String[] oids) throws Exception {

        // Unlike getNextSnmpValues, this method declares Exception, so any failure reaches the
        // caller's catch block.
        String host = nd.getIpAddress();
        int port = nd.getSnmpport();
        String community = nd.getCommunity();
        String version = nd.getVersion();

        SnmpTarget target = new SnmpTarget();
        target.setTargetHost(host);
        target.setTimeout(nd.getSnmpTimeout());
        target.setRetries(nd.getSnmpRetries());
        target.setTargetPort(port);
        target.setCommunity(community);
        if (version.equalsIgnoreCase("v2")) {
            target.setSnmpVersion(1);
        } else if (version.equalsIgnoreCase("v3")) {
            target.setSnmpVersion(3);
            target.setPrincipal(nd.getUserName());
            target.setContextName(nd.getContextName());
        } else {
            target.setSnmpVersion(0);
        }
        target.setObjectIDList(oids);
        String[] response=null;
            // A plain GET, which reads only the exact OIDs given.
            response = target.snmpGetList();
            target.releaseResources();
            if (response == null) {
                OpManagerLogger.printErr(1, "[Hardware Monitoring] Error while doing deep discovery of device  : " + nd.getName() + ". Error : " + target.getErrorString(), null);
            }
        return response;
    }

    /**
     * Method to get serial number using Vendor specific OIDs
     */
    private String[] getSerialAndOSInfoFromVendorOID(ManagedObject mObj){
        // The cast sits outside the try block, so a node that is not an SnmpNode throws to
        // fetchHardwareInfo's catch.
        SnmpNode node = (SnmpNode) mObj;
        String[] serialOID =null;
        String[] serialInfo = null;
        // Each pair is laid out like the XML entries: index 0 becomes HW_OSVERSION and index 1
        // HW_SERIALNUMBER in the caller. Some vendors share identical pairs, such as HP and
        // Alcatel.
        String[] ENTITY_OID ={".1.3.6.1.2.1.47.1.1.1.1.10",".1.3.6.1.2.1.47.1.1.1.1.11"};
        String[] HP_OID ={".1.3.6.1.2.1.47.1.1.1.1.10.1",".1.3.6.1.2.1.47.1.1.1.1.11.1"};
        String[] JUNIPER_OID ={".1.3.6.1.4.1.2636.3.1.13.1.5",".1.3.6.1.4.1.2636.3.1.3.0"};
        String[] CHECKPOINT_OID ={".1.3.6.1.4.1.2620.1.6.5.4",".1.3.6.1.4.1.2620.1.6.16.3"};
        String[] ADTRAN_OID ={".1.3.6.1.4.664.5.53.4.2.0.1.1.13",".1.3.6.1.4.1.664.5.53.1.1.13"};
        String[] THREECOM_OID ={".1.3.6.1.4.1.43.2.13.1.1",".1.3.6.1.4.1.43.10.27.1.1.1.13"};
        String[] NETSCREEN_OID ={".1.3.6.1.4.1.3224.7.1.5.0",".1.3.6.1.4.1.2636.3.1.3.0"};
        String[] PALOALTO_OID ={".1.3.6.1.4.1.25461.2.1.2.1.1.0",".1.3.6.1.4.1.25461.2.1.2.1.3.0"};
        String[] ARUBA_OID ={".1.3.6.1.4.1.14823.2.2.1.2.1.19.1.4",".1.3.6.1.4.1.14823.2.2.1.5.2.1.4.1.6"};
        String[] EXTREME_OID ={".1.3.6.1.4.1.1916.1.1.1.13.0",".1.3.6.1.2.1.47.1.1.1.1.11"};
        String[] BROCADE_OID ={".1.3.6.1.4.1.1991.1.1.2.1.11",".1.3.6.1.4.1.1991.1.1.1.1.29"};
        String[] CEREGON_OID ={".1.3.6.1.4.1.2281.2.2.7.1",".1.3.6.1.4.1.2281.2.1.8.1.13"};
        String[] MIKROTIK_OID ={".1.3.6.1.4.1.14988.1.1.7.4",".1.3.6.1.4.1.14988.1.1.7.3.0"};
        String[] CIENA_OID ={".1.3.6.1.4.1.6141.2.60.10.1.1.4.1.0",".1.3.6.1.4.1.6141.2.60.11.1.1.1.52.1"};
        String[] RUCKUS_ZD_OID ={".1.3.6.1.4.1.25053.1.2.1.1.1.1.15",".1.3.6.1.4.1.25053.1.2.1.1.1.5.52"};
        String[] ALCATEL_OID ={".1.3.6.1.2.1.47.1.1.1.1.10.1",".1.3.6.1.2.1.47.1.1.1.1.11.1"};
        String[] RUIJIE_OID ={".1.3.6.1.4.1.4881.1.1.10.2.1.1.3.0",".1.3.6.1.4.1.4881.1.1.10.2.1.1.24.0"};
        String[] SOPHOS_OID ={".1.3.6.1.4.1.21067.2.1.1.3",".1.3.6.1.4.1.21067.2.1.1.1"};
        String[] SYNOLOGY_OID ={".1.3.6.1.4.1.6574.1.5.3",".1.3.6.1.4.1.6574.1.5.2"};
        String[] FORTINET_OID ={".1.3.6.1.4.1.12356.101.4.1.1",".1.3.6.1.4.1.12356.100.1.1.1"};
        String[] RIVERSTONE_OID ={".1.3.6.1.4.1.17163.1.1.1.2.0",".1.3.6.1.4.1.17163.1.1.1.3"};
        String[] APC_OID ={".1.3.6.1.4.1.318.1.1.1.1.2.1.0",".1.3.6.1.4.1.318.1.1.1.1.2.3"};
        String[] SONICWALL_OID ={".1.3.6.1.4.1.8741.2.1.1.3",".1.3.6.1.4.1.8741.2.1.1.2"};
        String[] MELLANOX_OID={".1.3.6.1.4.1.33049.2.1.1.1.3",".1.3.6.1.4.1.33049.2.1.1.1.2"};
        String[] H3C_OID={".1.3.6.1.4.1.25506.2.6.1.2.1.1.3",".1.3.6.1.4.1.25506.2.6.1.2.1.1.2"};
        String[] NETGEAR_OID={".1.3.6.1.4.1.4526.10.1.1.1.10",".1.3.6.1.4.1.4526.10.1.1.1.4.0"};
        String[] DELL_OID ={".1.3.6.1.4.1.674.10892.5.4.300.60.1.11",".1.3.6.1.4.1.674.10892.5.4.1100.50.1.23.1.1"};
        try {
            // The vendor is resolved by device type through MODBUtil, not by device name as in
            // fetchHardwareInfo; names are compared case-insensitively, and the first matching
            // branch wins.
            String vendor = MODBUtil.getInstance().getVendorName(mObj.getType());
            if(vendor.equalsIgnoreCase("Cisco") || vendor.equalsIgnoreCase("Dell")|| vendor.equalsIgnoreCase("Dell Inc.") || vendor.equalsIgnoreCase("Huawei") || vendor.equalsIgnoreCase("Arista")){
                // Both checks are case-sensitive. For example, vendor "Dell Inc." with a type
                // containing "idrac" gets DELL_OID, while vendor "dell" passes the group test
                // above but fails startsWith, so it gets ENTITY_OID.
                if(vendor.startsWith("Dell") && mObj.getType().contains("idrac")){
                    serialOID = DELL_OID;
                }else{
                    serialOID = ENTITY_OID;
                }
            }else if(vendor.equalsIgnoreCase("HP")|| vendor.equalsIgnoreCase("Hewlett-Packard")||vendor.equalsIgnoreCase("HPE")){
                serialOID = HP_OID;
            }else if(vendor.equalsIgnoreCase("Juniper")){
                serialOID = JUNIPER_OID;
            }else if(vendor.equalsIgnoreCase("CheckPoint")){
                serialOID = CHECKPOINT_OID;
            }else if(vendor.equalsIgnoreCase("Adtran")){
                serialOID = ADTRAN_OID;
            }else if(vendor.equalsIgnoreCase("3Com")){
                serialOID = THREECOM_OID;
            }else if(vendor.equalsIgnoreCase("Netscreen")|| vendor.equalsIgnoreCase("NetScreen Technologies, Inc.")){
                serialOID = NETSCREEN_OID;
            }else if(vendor.equalsIgnoreCase("Palo Alto Networks")){
                serialOID = PALOALTO_OID;
            }else if(vendor.equalsIgnoreCase("Aruba")|| vendor.equalsIgnoreCase("Aruba Networks")){
                serialOID = ARUBA_OID;
            }else if(vendor.equalsIgnoreCase("Extreme")|| vendor.equalsIgnoreCase("Extreme Networks")){
                serialOID = EXTREME_OID;
            }else if(vendor.equalsIgnoreCase("Brocade")){
                serialOID = BROCADE_OID;
            }else if(vendor.equalsIgnoreCase("Ceragon")){
                serialOID = CEREGON_OID;
            }else if(vendor.equalsIgnoreCase("MiKroTik")){
                serialOID = MIKROTIK_OID;
            }else if(vendor.equalsIgnoreCase("CIENA")){
                serialOID = CIENA_OID;
            }else if(vendor.equalsIgnoreCase("Ruckus") && mObj.getType().contains("ZD")){
                serialOID = RUCKUS_ZD_OID;
            }else if(vendor.equalsIgnoreCase("Alcatel") || vendor.equalsIgnoreCase("Alcatel-Lucent")){
                serialOID = ALCATEL_OID;
            }else if(vendor.equalsIgnoreCase("RuiJie")){
                serialOID = RUIJIE_OID;
            }else if(vendor.equalsIgnoreCase("Sophos")){
                serialOID = SOPHOS_OID;
            }else if(vendor.equalsIgnoreCase("Synology")){
                serialOID = SYNOLOGY_OID;
            }else if(vendor.equalsIgnoreCase("Fortinet, Inc.") || vendor.equalsIgnoreCase("Fortinet")) {
                serialOID = FORTINET_OID;
            }else if(vendor.equalsIgnoreCase("Riverstone Networks")){
                serialOID = RIVERSTONE_OID;
            }else if(vendor.equalsIgnoreCase("APC")|| vendor.equalsIgnoreCase("American Power Conversion Corp.")){
                serialOID = APC_OID;
            }else if(vendor.equalsIgnoreCase("SonicWALL, Inc.")){
                serialOID = SONICWALL_OID;
            }else if(vendor.equalsIgnoreCase("Mellanox")|| vendor.equalsIgnoreCase("Mellanox Technologies")){
                serialOID = MELLANOX_OID;
            }else if(vendor.equalsIgnoreCase("H3C")){
                serialOID = H3C_OID;
            }else if(vendor.equalsIgnoreCase("Netgear")){
                serialOID = NETGEAR_OID;
            }
            
            // A vendor that matches no branch leaves serialOID null, so no request is sent and
            // null is returned.
            if(serialOID !=null){
                serialInfo = getSnmpValues(node,serialOID);
              // retry with GETNEXT when the exact OID returned no value
                if(serialInfo != null && (serialInfo[1].equalsIgnoreCase("NULL") || serialInfo[1].isEmpty())){
                    serialInfo = getNextSnmpValues(node,serialOID);
                }
            }
        }catch(Exception ex){
            // The exception is printed, and whatever serialInfo held at that point, null or the
            // GET result, is returned.
            ex.printStackTrace();
        }
        return serialInfo;
    }
}
