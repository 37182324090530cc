/*
 * Turns a managed device from the topology store into an asset record for the SDP integration, or
 * into a minimal record used when an asset is deleted. getAssetModelFrommoobj drives the build:
 * getPropertiesForthisobject flattens the device's details into one Properties object,
 * getCustomFeildsandValues collects its custom fields, and getAssetRecord picks the typed record
 * class from the category. The deletion helpers skip that path and set only type, name and, where
 * the device still resolves, its id. Every method is static and no state is kept between calls.
 */
package com.adventnet.me.opmanager.service.tpiservice.opmimplementation.util;

import com.adventnet.me.opmanager.server.category.CategoryHandler;
import com.adventnet.me.opmanager.server.devicetype.DevicePackageHandler;
import com.adventnet.me.opmanager.server.intfmonitoring.IntfTemplatesDBUtil;
import com.adventnet.me.opmanager.server.util.CustomFieldsDBUtil;
import com.adventnet.me.opmanager.server.util.MSPUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.service.tpiservice.handler.SDPTPIHandler;
import com.adventnet.me.opmanager.service.tpiservice.model.sdp.asset.SDPAssetFirewall;
import com.adventnet.me.opmanager.service.tpiservice.model.sdp.asset.SDPAssetPrinter;
import com.adventnet.me.opmanager.service.tpiservice.model.sdp.asset.SDPAssetRouter;
import com.adventnet.me.opmanager.service.tpiservice.model.sdp.asset.SDPAssetServer;
import com.adventnet.me.opmanager.service.tpiservice.model.sdp.asset.SDPAssetSwitch;
import com.adventnet.me.opmanager.service.tpiservice.model.sdp.asset.SDPAssetUPS;
import com.adventnet.me.opmanager.service.tpiservice.model.sdp.asset.SDPAssetUnknown;
import com.adventnet.me.opmanager.service.tpiservice.model.sdp.asset.SDPAssetWorkstation;
import com.adventnet.me.opmanager.service.tpiservice.model.sdp.asset.SDPDomainController;
import com.adventnet.me.opmanager.service.tpiservice.model.sdp.xml.SDPAssetRecord;
import com.adventnet.me.opmanager.service.tpiservice.opmimplementation.dao.SDPMSPDao;
import com.adventnet.me.opmanager.statuspoll.OpmStatusPollDAO;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.hardwaremonitoring.util.HardwareSensorUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

public class SDPAssetUtil {

    /**
     * Returns null when the object, its properties or its category are missing, when the category
     * matches no branch in getAssetRecord, or when an exception is thrown before the record
     * exists. Exceptions are printed and swallowed, so one raised after the record is built
     * returns it with only the fields set up to that point.
     */
    public static SDPAssetRecord getAssetModelFrommoobj (ManagedObject obj) throws Exception {
        SDPAssetRecord assetRecord = null;
        try{
            if(obj != null && obj.getProperties()!=null && obj.getProperties().getProperty("category")!=null){
                // getAssetRecord only knows "Workstation", so "Desktop" devices are renamed here
                // to get a typed record instead of null.
                String category = obj.getProperties().getProperty("category").equals("Desktop") ? "Workstation" : obj.getProperties().getProperty("category");
                Properties assetProps = getPropertiesForthisobject(obj);
                Map<String,String> additionalPropsMap =  getCustomFeildsandValues(obj) ;
                // A null record is passed in as the fallback; getAssetRecord returns it unchanged
                // when no branch matches, so an unhandled category yields null.
                assetRecord = getAssetRecord(category, assetProps, assetRecord, additionalPropsMap);
                if(assetRecord != null){
                    // These values come from the flattened properties: "id" holds the moID, "type"
                    // holds the category with Desktop mapped to Workstation, and "name" holds the
                    // display name.
                    assetRecord.setMoID(assetProps.getProperty("id"));
                    assetRecord.setCiType(assetProps.getProperty("type"));
                    assetRecord.setCiName(assetProps.getProperty("name"));
                    assetRecord.setProductName(assetProps.getProperty("Product Name"));
                    // Account and Site are only filled in MSP central mode (see
                    // getPropertiesForthisobject), and are only copied when the integration's
                    // product name equals SDPMSPRESTAPI, ignoring case.
                    if(SDPTPIHandler.getInstance().getService().getTpiSettings().getProductName().equalsIgnoreCase("SDPMSPRESTAPI") && NmsUtil.isMSPCentral){
                        assetRecord.setMspaccount(assetProps.getProperty("Account"));
                        assetRecord.setMspsite(assetProps.getProperty("Site"));
                    }
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return assetRecord;
    }

    /**
     * Matches the category exactly and case-sensitively, so callers must already have mapped
     * "Desktop" to "Workstation". Each record class takes its arguments in its own order, so keep
     * each branch's order when editing. Keys that are absent arrive as null; when the properties
     * come from getPropertiesForthisobject, "vendor", "noofvlan", "sysLocation", "contactPerson",
     * "eosDate" and "loginDetails" are never set there.
     */
    public static SDPAssetRecord getAssetRecord (String category,Properties assetProps,SDPAssetRecord assetRecord,Map<String,String> additionalPropsMap){

        // Starts as the caller's record so that an unmatched category returns it as is.
        Object o = assetRecord;

        if(category.equals("Server")){
            o = new SDPAssetServer(assetProps.getProperty("ipAddress"),assetProps.getProperty("dnsName"),assetProps.getProperty("sysDescription"),
                                                          assetProps.getProperty("ram"),assetProps.getProperty("hardDiskSize"),assetProps.getProperty("vendor"),assetProps.getProperty("interfaceCount"),
                                                          assetProps.getProperty("uplinkDependency"),assetProps.getProperty("monitoringProtocol"),assetProps.getProperty("manufacturer"),
                                                          assetProps.getProperty("serialNumber"),assetProps.getProperty("serviceTag"),additionalPropsMap);

        }
        else if(category.equals("Firewall")){
            // Unlike Server, Firewall takes serviceTag before serialNumber and manufacturer last.
            o = new SDPAssetFirewall(assetProps.getProperty("ipAddress"),assetProps.getProperty("dnsName"),assetProps.getProperty("sysDescription"),assetProps.getProperty("vendor"),
                                                          assetProps.getProperty("interfaceCount"),assetProps.getProperty("uplinkDependency"),assetProps.getProperty("monitoringProtocol"),assetProps.getProperty("serviceTag"),
                                                          assetProps.getProperty("serialNumber"),assetProps.getProperty("manufacturer"),additionalPropsMap);
        }
        else if(category.equals("Printer")){
            // Printer orders the tail as serialNumber, serviceTag, manufacturer.
            o =new SDPAssetPrinter(assetProps.getProperty("ipAddress"),assetProps.getProperty("dnsName"),assetProps.getProperty("sysDescription"),assetProps.getProperty("vendor"),
                                                          assetProps.getProperty("interfaceCount"),assetProps.getProperty("uplinkDependency"),assetProps.getProperty("monitoringProtocol"),
                                                          assetProps.getProperty("serialNumber"),assetProps.getProperty("serviceTag"),assetProps.getProperty("manufacturer"),additionalPropsMap);
        }
        else if(category.equals("Router")){
            // Router and Switch take five extra network fields between serialNumber and
            // manufacturer.
            o =new SDPAssetRouter(assetProps.getProperty("ipAddress"),assetProps.getProperty("dnsName"),assetProps.getProperty("sysDescription"),assetProps.getProperty("vendor"),
                                                          assetProps.getProperty("interfaceCount"),assetProps.getProperty("uplinkDependency"),assetProps.getProperty("monitoringProtocol"),
                                                          assetProps.getProperty("serviceTag"),assetProps.getProperty("serialNumber"),assetProps.getProperty("noofvlan"),assetProps.getProperty("sysLocation"),
                                                          assetProps.getProperty("contactPerson"),assetProps.getProperty("eosDate"),assetProps.getProperty("loginDetails"),assetProps.getProperty("manufacturer"),additionalPropsMap);
        }
        else if(category.equals("Switch")){
            o = new SDPAssetSwitch(assetProps.getProperty("ipAddress"),assetProps.getProperty("dnsName"),assetProps.getProperty("sysDescription"),assetProps.getProperty("vendor"),
                                                          assetProps.getProperty("interfaceCount"),assetProps.getProperty("uplinkDependency"),assetProps.getProperty("monitoringProtocol"),
                                                          assetProps.getProperty("serviceTag"),assetProps.getProperty("serialNumber"),assetProps.getProperty("noofvlan"),assetProps.getProperty("sysLocation"),
                                                          assetProps.getProperty("contactPerson"),assetProps.getProperty("eosDate"),assetProps.getProperty("loginDetails"),assetProps.getProperty("manufacturer"),additionalPropsMap);
        }
        else if(category.equals("UPS")){
            o =new SDPAssetUPS(assetProps.getProperty("ipAddress"),assetProps.getProperty("dnsName"),assetProps.getProperty("sysDescription"),assetProps.getProperty("vendor"),
                                                          assetProps.getProperty("interfaceCount"),assetProps.getProperty("uplinkDependency"),assetProps.getProperty("monitoringProtocol"),
                                                          assetProps.getProperty("serviceTag"),assetProps.getProperty("serialNumber"),assetProps.getProperty("manufacturer"),additionalPropsMap);
        }
        else if(category.equals("Workstation")){
            o = new SDPAssetWorkstation(assetProps.getProperty("ipAddress"),assetProps.getProperty("dnsName"),assetProps.getProperty("sysDescription"),assetProps.getProperty("ram"),
                                                          assetProps.getProperty("hardDiskSize"),assetProps.getProperty("vendor"),assetProps.getProperty("interfaceCount"),assetProps.getProperty("uplinkDependency"),
                                                          assetProps.getProperty("monitoringProtocol"),assetProps.getProperty("manufacturer"),assetProps.getProperty("serialNumber"),assetProps.getProperty("serviceTag"),additionalPropsMap);
        }
        else if(category.equals("Unknown")){
            o =new SDPAssetUnknown(assetProps.getProperty("ipAddress"),assetProps.getProperty("dnsName"),assetProps.getProperty("sysDescription"),assetProps.getProperty("ram"),
                                                          assetProps.getProperty("hardDiskSize"),assetProps.getProperty("vendor"),assetProps.getProperty("interfaceCount"),assetProps.getProperty("uplinkDependency"),
                                                          assetProps.getProperty("monitoringProtocol"),assetProps.getProperty("manufacturer"),assetProps.getProperty("serialNumber"),assetProps.getProperty("serviceTag"),additionalPropsMap);
        }
        else if(category.equals("DomainController") && !NmsUtil.isMSPCentral){
            // Only built outside MSP central mode; in MSP central a DomainController falls through
            // and the caller's record is returned. There is no serial number argument; a domain
            // controller's serial reaches the record through the custom field renamed in
            // getCustomFeildsandValues.
            o =new SDPDomainController(assetProps.getProperty("ipAddress"),assetProps.getProperty("dnsName"),assetProps.getProperty("sysDescription"),assetProps.getProperty("ram"),
                                                          assetProps.getProperty("hardDiskSize"),assetProps.getProperty("vendor"),assetProps.getProperty("interfaceCount"),assetProps.getProperty("uplinkDependency"),
                                                          assetProps.getProperty("monitoringProtocol"),assetProps.getProperty("manufacturer"),assetProps.getProperty("serviceTag"),additionalPropsMap);
        }
        // The cast holds because every branch assigns an SDPAssetRecord subtype and the fallback
        // is already that type.
        return (SDPAssetRecord) o;
    }

    /**
     * Precondition: the name must resolve to an existing managed object, because getManagedObject
     * returns null otherwise and its properties are read at once. Only type, moID and display name
     * are set, which is all a deletion needs.
     */
    public static SDPAssetRecord getAssetObjectForDeletion(String category , String name){

        SDPAssetRecord assetRecord = new SDPAssetRecord();
        ManagedObject mObj = getManagedObject(name);
        Properties properties = mObj.getProperties();
        assetRecord.setCiType(properties.getProperty("category"));
        // This comparison ignores case, unlike the exact "Desktop" checks elsewhere in the class.
        if(properties.getProperty("category").equalsIgnoreCase("Desktop")){
            assetRecord.setCiType("Workstation");
        }
        assetRecord.setMoID(properties.getProperty("moID"));
        assetRecord.setCiName(properties.getProperty("displayName"));
        return assetRecord;
    }

    /**
     * For devices that no longer resolve by name: the record has type "Unknown", the given name
     * and no moID.
     */
    public static SDPAssetRecord getUnknownAssetObjectForDeletion(String name){
        SDPAssetRecord assetRecord = new SDPAssetRecord();
        assetRecord.setCiType("Unknown");
        assetRecord.setCiName(name);
        return assetRecord;
    }

    /**
     * Returns null in three cases: the TopoAPI is not available, no object has that name, or the
     * lookup throws.
     */
    public static ManagedObject getManagedObject(String objName){
        ManagedObject obj = null;
        TopoAPI tApi = (TopoAPI)NmsUtil.getAPI("TopoAPI");
        try{
            if(tApi != null){
                if((obj = tApi.getByName(objName)) == null){
                    return null;
                }
            }
            else{
                return null;
            }
        }catch(Exception e){
            e.printStackTrace();
            return null;
        }
        return obj;
    }

    /**
     * Builds the flat key set that getAssetRecord reads. One try block covers every step, so the
     * first exception stops filling and the partly filled object is returned. For example, a
     * non-numeric ramSize leaves out uplinkDependency and every key after it. Properties rejects
     * null values, so a missing value passed to setProperty also ends filling there.
     */
    public static Properties getPropertiesForthisobject(ManagedObject object){
        Properties prop = new Properties();
        try{
            Properties moProps = object.getProperties();
            // In MSP central mode the probe id leads to the customer, and the customer leads to
            // the mapped account and site names.
            if(NmsUtil.isMSPCentral){
                Long probeId = object.getProbeID();
                Long cxId = MSPUtil.getInstance().getCustomerIDForProbeId(probeId);
                Properties account = SDPMSPDao.getInstance().getMappedAccountForCustomer(cxId);
                Properties site = SDPMSPDao.getInstance().getMappedSiteForProbe(cxId,probeId);
                prop.setProperty("Account",account.getProperty("accountName"));
                prop.setProperty("Site",site.getProperty("siteName"));
            }
            if(moProps.getProperty("category").equals("Desktop")){
                prop.setProperty("type", "Workstation");
            }
            else{
                prop.setProperty("type", moProps.getProperty("category"));
            }
            prop.setProperty("name", moProps.getProperty("displayName"));
            prop.setProperty("id", moProps.getProperty("moID"));
            // A device whose type is "Unknown" but whose category is known gets a derived product
            // name, for example category "Router" gives "Unknown Router"; otherwise the device
            // type is used.
            if(moProps.getProperty("type").equalsIgnoreCase("Unknown") && !moProps.getProperty("category").equals("Unknown")){
                prop.setProperty("Product Name","Unknown "+ moProps.getProperty("category"));
            }
            else{
                prop.setProperty("Product Name", moProps.getProperty("type"));
            }
            prop.setProperty("ipAddress",moProps.getProperty("ipAddress"));
            // The DNS name stored in the database comes first; an empty result is replaced with
            // the object's own dnsName property.
            String dnsName = OpManagerDBUtil.getInstance().getDNSName(moProps.getProperty("name"));
            prop.setProperty("dnsName",dnsName);
            if(dnsName == null || dnsName.equals("")){
                prop.setProperty("dnsName",moProps.getProperty("dnsName"));
            }
            prop.setProperty("sysDescription",moProps.getProperty("sysDescr"));

            String category = moProps.getProperty("category");
            // The parent category lets subcategories of Desktop, Server and DomainController get
            // the same OS, RAM and disk fields as their parents.
            String parentCategory = CategoryHandler.getInstance().getParentCategory(category);

            if(category.equals("Desktop") || parentCategory.equals("Desktop")){
                prop.setProperty("OS",moProps.getProperty("type"));
            }
            // RAM of zero or less becomes "NA". The disk figure is split at 1024 using integer
            // division: 2048 gives "2" plus the terabyte label, 1536 gives "1" plus the terabyte
            // label, 500 gives "500" plus the gigabyte label, and 0 gives "NA".
            if(category.equals("Server") || parentCategory.equals("Server") || category.equals("Desktop") || parentCategory.equals("Desktop") || category.equals("DomainController") || parentCategory.equals("DomainController")){
                int ramSize = Integer.valueOf(moProps.getProperty("ramSize"));
                prop.setProperty("ram", ramSize > 0 ? String.valueOf(ramSize) : "NA");
                int hardDiskSize = Integer.valueOf(moProps.getProperty("hardDiskSize"));
                String sizeasString =  hardDiskSize > 0 ? hardDiskSize >= 1024 ? (hardDiskSize/1024)+" "+NmsUtil.GetString("webclient.size.terabyte") :
                    hardDiskSize+" "+NmsUtil.GetString("webclient.map.filefoldermonitor.units.gigabyte") : "NA";
                prop.setProperty("hardDiskSize",sizeasString);
            }
            // A missing or blank dependency is stored as "None" so the field always has a value.
            String dependency = moProps.getProperty("dependent");
            if(dependency == null || dependency.trim().equals("")){
                dependency = "None";
            }
            prop.setProperty("uplinkDependency",dependency);
            // Devices in the Unknown category (any case) get no status poll lookup, so
            // monitoringProtocol stays absent for them.
            if(!moProps.getProperty("category").equalsIgnoreCase("Unknown")){
                Map<String,Object> protocolMap = OpmStatusPollDAO.getInstance().getStatusPollProps(object);
                prop.setProperty("monitoringProtocol", (String)protocolMap.get("pollUsing"));
            }
            // The object is fetched again by name as an OpManagerObject because the interface
            // lookup needs that type; interfaceCount is only set when the lookup puts a non-null
            // value in the map.
            OpManagerObject mo = (OpManagerObject)((TopoAPI)OpManagerServerUtil.getAPI("TopoAPI")).getByName(moProps.getProperty("name"));
            Map<String,String> intfMap = new HashMap<String,String>();
            IntfTemplatesDBUtil.getInstance().getInterfaceData(mo, intfMap);
            if(intfMap.containsKey("interfaceCount") && intfMap.get("interfaceCount") != null){
                prop.setProperty("interfaceCount", intfMap.get("interfaceCount"));
            }
            // vendorID must parse as a long or filling stops here; an empty vendor name leaves
            // manufacturer unset.
            String manufacturer = DevicePackageHandler.getInstance().getVendorName(Long.parseLong(moProps.getProperty("vendorID")));
            if(manufacturer != null && !manufacturer.equals("")){
                prop.setProperty("manufacturer",manufacturer);
            }
            // Hardware data is found through the moID looked up from the name; the service tag and
            // serial number are only stored when present and non-empty.
            TreeMap map = HardwareSensorUtil.getHardwareInformation(HardwareSensorUtil.getMOIDByMOName(moProps.getProperty("name")));
            if(map.containsKey("HW_SERVICETAG") && map.get("HW_SERVICETAG") != null && !((String)map.get("HW_SERVICETAG")).equals("")){
                prop.setProperty("serviceTag",((String)map.get("HW_SERVICETAG")));
            }
            if(map.containsKey("HW_SERIALNUMBER") && map.get("HW_SERIALNUMBER") != null && !((String)map.get("HW_SERIALNUMBER")).equals("")){
                prop.setProperty("serialNumber",((String)map.get("HW_SERIALNUMBER")));
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return prop;
    }

    /**
     * Flattens the device's custom field maps into a display name to value map. Fields with an
     * empty value are left out, and when two fields share a display name the one seen later
     * replaces the earlier one.
     */
    public static Map<String, String> getCustomFeildsandValues(ManagedObject obj) throws Exception{
        Map<String,String> returnMap = new HashMap<String,String>();
        Properties moProps = obj.getProperties();
        List<Map> customFieldList = getCustomFieldsforthiDevice(moProps.getProperty("name"));
        for(Map iter : customFieldList){
            String fieldName = "";
            String fieldValue = "";
            // Only FIELDVALUE and FIELDNAME are read; the other keys built by
            // getCustomFieldsforthiDevice are ignored here.
            for (Iterator innerIter = iter.entrySet().iterator(); innerIter.hasNext();) {
                Map.Entry entry = (Map.Entry) innerIter.next();
                if(entry.getKey().equals("FIELDVALUE")){
                    fieldValue = (String)entry.getValue();
                }
                else if(entry.getKey().equals("FIELDNAME")){
                    fieldName = (String)entry.getValue();
                }
            }
            // The name compared here is the string returned by NmsUtil.GetString in
            // getCustomFieldsforthiDevice, not the raw field name.
            if(moProps.getProperty("category").equals("DomainController") && fieldName.equals("SerialNumber")){
                  fieldName="Serial Number";
            }
            if(fieldValue != null && !fieldValue.equals("")){
                returnMap.put(fieldName,fieldValue); 
            }
        }
        return returnMap;
    }
    /**
     * Starts from the custom field definitions assigned for id 1. When the device has its own
     * saved values for "CustomFieldsForDevices", the device's set replaces them. An empty list is
     * returned when no definitions exist.
     */
    private static List<Map> getCustomFieldsforthiDevice(String name) throws Exception{
        List<Map> notes = new ArrayList<Map>();
        Map fieldMap = null;
        Map fieldProps = CustomFieldsDBUtil.getInstance().getAssignedDeviceCFAsProps(new Integer(1));
        if (fieldProps != null) {
            boolean isItUpdation = CustomFieldsDBUtil.getInstance().isItUpdateForThisDevice(name,"CustomFieldsForDevices");
            if(isItUpdation){
                fieldProps = CustomFieldsDBUtil.getInstance().getCFsForThisDevice(name,new Integer(1),"CustomFieldsForDevices");
            }
            for (Iterator itr = fieldProps.keySet().iterator(); itr.hasNext();) {
                Object key = itr.next();
                // Each entry is cloned, so reading it cannot change the maps held by
                // CustomFieldsDBUtil.
                Properties fieldsAndProps = (Properties)((Properties) fieldProps.get(key)).clone();
                String aliasName = fieldsAndProps.getProperty("ALIASNAME");
                String fieldName = fieldsAndProps.getProperty("FIELDNAME");
                String fieldValue = "";
                // A field's value is stored under its alias name as the key; when there is none
                // the value stays an empty string, which getCustomFeildsandValues then drops.
                if(fieldsAndProps.get(aliasName) != null){
                    fieldValue = fieldsAndProps.getProperty(aliasName);
                }
                fieldMap = new LinkedHashMap();
                fieldMap.put("ALIASNAME", aliasName);
                // The field name is passed through the resource lookup, so later steps see the
                // display string.
                fieldMap.put("FIELDNAME", NmsUtil.GetString(fieldName));
                fieldMap.put("FIELDVALUE", fieldValue);
                fieldMap.put("DESCRIPTION", fieldsAndProps.getProperty("DESCRIPTION"));
                fieldMap.put("FIELDLENGTH", fieldsAndProps.get("FIELDLENGTH"));
                fieldMap.put("DATATYPE", fieldsAndProps.getProperty("DATATYPE"));
                notes.add(fieldMap);
            }
        }
        return notes;
    }}
