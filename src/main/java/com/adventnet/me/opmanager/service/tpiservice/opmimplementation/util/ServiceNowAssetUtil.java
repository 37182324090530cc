package com.adventnet.me.opmanager.service.tpiservice.opmimplementation.util;

import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.devicetype.DevicePackageHandler;
import com.adventnet.me.opmanager.server.intfmonitoring.IntfTemplatesDBUtil;
import com.adventnet.me.opmanager.server.ucs.UCSDeviceUtil;
import com.adventnet.me.opmanager.server.util.CustomFieldsDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.service.tpiservice.constants.ServiceNowConstants;
import com.adventnet.me.opmanager.service.tpiservice.exception.TPIException;
import com.adventnet.me.opmanager.service.tpiservice.handler.ServiceNowTPIHandler;
import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.ServiceNowAssetModel;
import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.asset.ServiceNowDesktop;
import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.asset.ServiceNowDomainController;
import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.asset.ServiceNowFCSwitch;
import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.asset.ServiceNowFCSwitchPort;
import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.asset.ServiceNowGeneralAsset;
import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.asset.ServiceNowHyperVHost;
import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.asset.ServiceNowHyperVVm;
import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.asset.ServiceNowLoadBalancer;
import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.asset.ServiceNowNetworkDevices;
import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.asset.ServiceNowNutanixCluster;
import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.asset.ServiceNowNutanixHost;
import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.asset.ServiceNowNutanixStorageContainer;
import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.asset.ServiceNowNutanixStoragePool;
import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.asset.ServiceNowNutanixVM;
import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.asset.ServiceNowPDU;
import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.asset.ServiceNowPrinter;
import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.asset.ServiceNowRAID;
import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.asset.ServiceNowServer;
import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.asset.ServiceNowStorage;
import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.asset.ServiceNowTapeLibrary;
import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.asset.ServiceNowUCS;
import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.asset.ServiceNowUCSBladeServer;
import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.asset.ServiceNowUCSChassis;
import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.asset.ServiceNowUCSRackUnit;
import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.asset.ServiceNowUPS;
import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.asset.ServiceNowVCenter;
import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.asset.ServiceNowVMWareHost;
import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.asset.ServiceNowVMWareVM;
import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.asset.ServiceNowWANAccelerator;
import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.asset.ServiceNowWAP;
import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.asset.ServiceNowWireless;
import com.adventnet.me.opmanager.service.tpiservice.opmimplementation.dao.ServiceNowDao;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.topodb.UPSObject;
import com.adventnet.ncm.api.RESTApiQueryUtil;
import com.adventnet.ncm.api.impl.InventoryRESTApiModule;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.hardwaremonitoring.util.HardwareSensorUtil;
import com.calvodex.opmanager.nutanix.NutanixUtil;
import com.calvodex.opmanager.virtual.hyperv.util.HyperVUtil;
import com.calvodex.opmanager.virtual.vmware.util.VMwareUtil;
import com.me.opstor.integration.service.OpStorSnapshotService;
import com.me.opstor.utils.MetaDataXMLUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no per-call state, so one shared instance can serve every caller; each method builds fresh
 * model objects from the lookups it makes.
 */
public class ServiceNowAssetUtil {
    
    /**
     * Created on the first getInstance call and reused after that; nothing else in this class
     * assigns it.
     */
    private static ServiceNowAssetUtil instance = null;

    /**
     * Synchronized so that two threads making the first call together cannot each create an
     * instance. The class still has an implicit public constructor, so only callers that go
     * through this method share the instance.
     */
    public static synchronized ServiceNowAssetUtil getInstance() {
		if (instance == null) {
			instance = new ServiceNowAssetUtil ();
		}

		return instance;
	}
    
    /**
     * Returns null when the object has no "category" property. Categories that are not keys of
     * CI_CLASS_MAP become a general asset. "FCSwitch" and "UCS" go to their own builders, and
     * every other mapped category is built by getAsset from the collected properties. Any
     * exception, including ones from the builders, is rethrown as a TPIException with code 7030
     * and the device's display name.
     */
    public ServiceNowAssetModel getAssetModelFromMoObj(ManagedObject mo) throws TPIException {
        ServiceNowAssetModel asset = null;
        try {
            Properties moProps = mo.getProperties();
            if(moProps.getProperty("category")!=null) {
                String category = moProps.getProperty("category");
                // The key test is case-sensitive. For example, a category "Scanner" that is not a
                // map key takes this branch and is published under the "General" class, even
                // though a case-insensitive branch below might match it.
                if(!ServiceNowConstants.CI_CLASS_MAP.containsKey(category)) {
                    Properties assetProps = getPropertiesForThisObject(mo);
                    // The general asset gets only IP, DNS name, display name, site and comments.
                    // Unlike the mapped path, it never receives a moId.
                    asset = new ServiceNowGeneralAsset(assetProps.getProperty("ipAddress"), assetProps.getProperty("dnsName"));
                    asset.setName(moProps.getProperty("displayName"));
                    asset.setCategory("General");
                    asset.setClassName((String)ServiceNowConstants.CI_CLASS_MAP.get("General"));
                    if(assetProps.containsKey("siteName")) {
                        asset.setSite(assetProps.getProperty("siteName"));
                    }
                    if(assetProps.containsKey("comments")) {
                        asset.setComments(assetProps.getProperty("comments"));
                    }
                    return asset;
                }
                // These comparisons ignore case, but a category only reaches them after passing
                // the case-sensitive containsKey test above, so the map must hold the exact
                // spelling.
                if(category.equalsIgnoreCase("FCSwitch")) {
                    asset = this.getDataForFCSwitch(mo,asset);
                }
                else if(category.equalsIgnoreCase("UCS")) {
                    asset = this.getDataForUCS(mo,asset);
                }
                else {
                    Properties assetProps = getPropertiesForThisObject(mo);
                    // getAsset returns its third argument unchanged for a category it has no
                    // constructor for, and that argument is null here. For such a mapped category,
                    // the setName call below throws, and the catch turns that into a TPIException.
                    asset = getAsset(category, assetProps,asset);
                    asset.setName(moProps.getProperty("displayName"));
                    asset.setCategory(category);
                    asset.setClassName((String)ServiceNowConstants.CI_CLASS_MAP.get(category));
                    // Servers start with the class mapped for "Server". The class is then replaced
                    // by the "Server_Linux" entry when the type contains "Linux" or "linux", so a
                    // type "Ubuntu Linux" switches class but "LINUX" does not. A null type throws
                    // inside the try and ends as a TPIException.
                    if(category.equalsIgnoreCase("Server")) {
                        if(assetProps.getProperty("type").contains("Linux") || assetProps.getProperty("type").contains("linux")) {
                            asset.setClassName((String)ServiceNowConstants.CI_CLASS_MAP.get("Server_Linux"));
                        }
                    }
                    // Reads the lower-case "moId" key that getPropertiesForThisObject fills from
                    // the device's "moID" property.
                    asset.setMoId(assetProps.getProperty("moId"));
                    if(assetProps.containsKey("siteName")) {
                        asset.setSite(assetProps.getProperty("siteName"));
                    }
                    
                    if(assetProps.containsKey("comments")) {
                        asset.setComments(assetProps.getProperty("comments"));
                    }
                }
            }
	} catch (Exception e) {
                e.printStackTrace();
		// The message is built from the device's display name and the exception's toString, so the
		// original stack trace appears only in the printStackTrace output above.
		throw new TPIException("Exception while getting properties for device "+ mo.getProperties().getProperty("displayName")+"\n Exception "+e,7030);
	}
        return asset;
    }
    
    /**
     * Chooses a builder by the exact, case-sensitive "virtualType" value and returns null for any
     * other value. A null virtualType makes the String switch throw NullPointerException, which is
     * not wrapped here. The vCenter builder throws TPIException on failure, while the cluster and
     * hyper-host builders catch their own exceptions and may return null.
     */
    public ServiceNowAssetModel getVirtualDeviceProperties(ManagedObject mo) throws TPIException {
        ServiceNowAssetModel model = null;
        String virtualType = mo.getProperties().getProperty("virtualType");
        switch(virtualType){
            case "VMware-vCenter":
                model = this.getVCenterDetails(mo);
                break;
            case "VMware-Host":
                model = this.getVMWareHostDetails(mo);
                break;
            case "Nutanix-Cluster":
                model = this.getNutanixDetails(mo);
                break;
            case "HyperV-Host":
                model = this.getHyperVHostDetails(mo);
                break;
        }
        return model;
    }
    
    /**
     * Maps a category to the matching model constructor and fills it positionally from the
     * collected property keys. Any key missing from prop is passed as null, so each model class
     * receives whatever subset the device actually had. Some branches compare exactly ("Desktop",
     * "Router", "Printer", "Wireless", "DomainController") and others ignore case ("Server",
     * "UPS", "PDU"), so "desktop" falls through while "server" matches.
     */
    private ServiceNowAssetModel getAsset(String category, Properties prop, ServiceNowAssetModel model) {
            // Starting from the incoming model means that an unmatched category returns the
            // caller's argument, which is null from getAssetModelFromMoObj.
            Object o = (Object) model;
            if (category.equals("Desktop")) {
                o = (Object) new ServiceNowDesktop(prop.getProperty("manufacturer"), prop.getProperty("os"), prop.getProperty("serialNumber"), prop.getProperty("ram"), prop.getProperty("description"), prop.getProperty("ipAddress"), prop.getProperty("hardDiskSize"),prop.getProperty("dnsName"),prop.getProperty("serviceTag"),prop.getProperty("os_version"));
            } else if (category.equals("Router") || category.equals("Switch") || category.equals("Firewall")) {
                // Router, Switch and Firewall share one model class, and the category is passed
                // through so the model can still tell them apart.
                o = (Object) new ServiceNowNetworkDevices(prop.getProperty("manufacturer"), prop.getProperty("ipAddress"), prop.getProperty("serialNumber"),prop.getProperty("dnsName"), prop.getProperty("serviceTag"), prop.getProperty("description"), prop.getProperty("location"),prop.getProperty("modelNumber"),prop.getProperty("interfaceCount"),category);
            } else if (category.equals("Printer")) {
                o = (Object) new ServiceNowPrinter(prop.getProperty("manufacturer"), prop.getProperty("ipAddress"), prop.getProperty("serialNumber"),prop.getProperty("dnsName"), prop.getProperty("modelNumber"), prop.getProperty("serviceTag"), prop.getProperty("description"));
            }
            else if(category.equalsIgnoreCase("WirelessAccessPoint")) {
                o = (Object) new ServiceNowWAP(prop.getProperty("ipAddress"), prop.getProperty("manufacturer"), prop.getProperty("macAddress"),prop.getProperty("dnsName"), prop.getProperty("description"), prop.getProperty("channel"), prop.getProperty("modelNumber"));
            }
            else if(category.equalsIgnoreCase("Server")) {
                // The argument order differs from the desktop constructor, with DNS name third,
                // and the literal false is passed in the tenth position.
                o = (Object) new ServiceNowServer(prop.getProperty("manufacturer"), prop.getProperty("ipAddress"), prop.getProperty("dnsName"),prop.getProperty("serialNumber"), prop.getProperty("description"), prop.getProperty("ram"), prop.getProperty("hardDiskSize"), prop.getProperty("os"), prop.getProperty("serviceTag"), false, prop.getProperty("os_version"));
            }
            else if(category.equals("WirelessLANController") || category.equals("Wireless")) {
                // Both the controller and the generic wireless category use one model class, with
                // the category passed as the last argument.
                o = (Object) new ServiceNowWireless(prop.getProperty("ipAddress"), prop.getProperty("manufacturer"), prop.getProperty("dnsName"), prop.getProperty("description"), prop.getProperty("macAddress"),prop.getProperty("serviceTag"), prop.getProperty("location"), prop.getProperty("serialNumber"), prop.getProperty("softwareVersion"), prop.getProperty("modelNumber"), prop.getProperty("interfaceCount"), prop.getProperty("channel"), category);
            }
            else if(category.equals("DomainController")) {
                o = (Object) new ServiceNowDomainController(prop.getProperty("manufacturer"), prop.getProperty("ipAddress"), prop.getProperty("dnsName"),prop.getProperty("serialNumber"), prop.getProperty("description"), prop.getProperty("serviceTag"), prop.getProperty("adType"));
            }
            else if(category.equalsIgnoreCase("UPS")) {
                // Battery status, output current and output volts exist only for UPS devices,
                // because getPropertiesForThisObject sets them only in its UPS branch.
                o = (Object) new ServiceNowUPS(prop.getProperty("manufacturer"), prop.getProperty("ipAddress"), prop.getProperty("dnsName"),prop.getProperty("description"), prop.getProperty("modelNumber"), prop.getProperty("serialNumber"), prop.getProperty("serviceTag"), prop.getProperty("batteryStatus"), prop.getProperty("outputCurrent"), prop.getProperty("outputVolts"));
            }
            else if(category.equalsIgnoreCase("LoadBalancer")) {
                o = (Object) new ServiceNowLoadBalancer(prop.getProperty("ipAddress"), prop.getProperty("manufacturer"), prop.getProperty("dnsName"),prop.getProperty("modelNumber"), prop.getProperty("serviceTag"), prop.getProperty("description"), prop.getProperty("serialNumber"));
            }
            else if(category.equalsIgnoreCase("PDU")) {
                // PDU, RAID, Storage, TapeLibrary and WANAccelerator all take the same seven
                // arguments in the same order: IP, manufacturer, DNS, model, service tag,
                // description and serial.
                o = (Object) new ServiceNowPDU(prop.getProperty("ipAddress"), prop.getProperty("manufacturer"), prop.getProperty("dnsName"),prop.getProperty("modelNumber"), prop.getProperty("serviceTag"), prop.getProperty("description"), prop.getProperty("serialNumber"));
            }
            else if(category.equalsIgnoreCase("RAID")) {
                o = (Object) new ServiceNowRAID(prop.getProperty("ipAddress"), prop.getProperty("manufacturer"), prop.getProperty("dnsName"),prop.getProperty("modelNumber"), prop.getProperty("serviceTag"), prop.getProperty("description"), prop.getProperty("serialNumber"));
            }
            else if(category.equalsIgnoreCase("Storage")) {
                o = (Object) new ServiceNowStorage(prop.getProperty("ipAddress"), prop.getProperty("manufacturer"), prop.getProperty("dnsName"),prop.getProperty("modelNumber"), prop.getProperty("serviceTag"), prop.getProperty("description"), prop.getProperty("serialNumber"));
            }
            else if(category.equalsIgnoreCase("TapeLibrary")) {
                o = (Object) new ServiceNowTapeLibrary(prop.getProperty("ipAddress"), prop.getProperty("manufacturer"), prop.getProperty("dnsName"),prop.getProperty("modelNumber"), prop.getProperty("serviceTag"), prop.getProperty("description"), prop.getProperty("serialNumber"));
            }
            else if(category.equalsIgnoreCase("WANAccelerator")) {
                o = (Object) new ServiceNowWANAccelerator(prop.getProperty("ipAddress"), prop.getProperty("manufacturer"), prop.getProperty("dnsName"),prop.getProperty("modelNumber"), prop.getProperty("serviceTag"), prop.getProperty("description"), prop.getProperty("serialNumber"));
            }
            return (ServiceNowAssetModel)o;
    }
    
    /**
     * Builds the property set that the asset builders read, from several lookups in a fixed order;
     * later steps may override earlier ones. Properties rejects null values, so a null
     * displayName, category, moID, sysDescr, ipAddress, ramSize, hardDiskSize or type makes
     * setProperty throw, and the whole call fails as a TPIException with code 7030. Optional
     * values such as manufacturer, serial number or DNS name are stored only when non-empty, so
     * callers must treat their keys as possibly absent.
     */
    private Properties getPropertiesForThisObject(ManagedObject mo) throws TPIException {
        Properties prop = new Properties();
        try {
            Properties moProps = mo.getProperties();
            String category = moProps.getProperty("category");
            prop.setProperty("name", moProps.getProperty("displayName"));
            prop.setProperty("category", category);
            // Stored under "moId" with a lower-case d. Readers of this Properties object must use
            // that spelling to get a value.
            prop.setProperty("moId", moProps.getProperty("moID"));
            prop.setProperty("description", moProps.getProperty("sysDescr"));
            prop.setProperty("ipAddress", moProps.getProperty("ipAddress"));
            prop.setProperty("ram", moProps.getProperty("ramSize"));
            prop.setProperty("hardDiskSize",moProps.getProperty("hardDiskSize"));
            // The vendor ID must parse as a long; a missing or non-numeric value throws
            // NumberFormatException and aborts the whole collection.
            String manufacturer = DevicePackageHandler.getInstance().getVendorName(Long.parseLong(moProps.getProperty("vendorID")));
            if(manufacturer!=null&&!manufacturer.equals("")) {
                prop.setProperty("manufacturer", manufacturer);
            }
            String type = moProps.getProperty("type");
            prop.setProperty("type", type);
            // The raw type doubles as the OS for servers and desktops and as the model number for
            // everything else. For example, a Server with type "Linux" gets os "Linux" and no
            // modelNumber from this step.
            if(category.equalsIgnoreCase("Server")||category.equalsIgnoreCase("Desktop")) {
                prop.setProperty("os", type);
            }
            else {
                prop.setProperty("modelNumber", type);
            }
            // Hardware inventory is looked up through the MOID resolved from the device name. Each
            // HW_ value below is copied only when present and non-empty, and HW_OS replaces the os
            // value set from the type just above.
            TreeMap map = HardwareSensorUtil.getHardwareInformation(HardwareSensorUtil.getMOIDByMOName(moProps.getProperty("name")));
            if(map.containsKey("HW_SERVICETAG")) {
                if(map.get("HW_SERVICETAG")!=null&&!map.get("HW_SERVICETAG").equals("")) {
                    prop.setProperty("serviceTag", (String)map.get("HW_SERVICETAG"));
                }
            }
            if(map.containsKey("HW_SERIALNUMBER")) {
                if(map.get("HW_SERIALNUMBER")!=null&&!map.get("HW_SERIALNUMBER").equals("")) {
                    prop.setProperty("serialNumber", (String)map.get("HW_SERIALNUMBER"));
                }
            }
            if(map.containsKey("HW_OS")) {
                if(map.get("HW_OS")!=null&&!map.get("HW_OS").equals("")) {
                    prop.setProperty("os", (String)map.get("HW_OS"));
                }
            }
            if(map.containsKey("HW_OSVERSION")) {
                if(map.get("HW_OSVERSION")!=null&&!map.get("HW_OSVERSION").equals("")) {
                    prop.setProperty("os_version", (String)map.get("HW_OSVERSION"));
                }
            }
            // Custom fields are matched by field name ignoring case. A custom SerialNumber is used
            // only when the hardware data gave none, while a Comments field is always taken.
            Map<String,String> additionalMap = getCustomFieldsForThisDevice(moProps.getProperty("name"));
            for(Map.Entry<String,String> entry : additionalMap.entrySet()) {
                if(entry.getKey().equalsIgnoreCase("SerialNumber")) {
                    if(!prop.containsKey("serialNumber")) {
                        prop.setProperty("serialNumber", entry.getValue());
                    }
                }
                else if(entry.getKey().equalsIgnoreCase("Comments")) {
                    prop.setProperty("comments", entry.getValue());
                }
            }
            // The DNS name is kept only when non-empty, so callers that read "dnsName" get null
            // for devices without one.
            String dnsName = OpManagerDBUtil.getInstance().getDNSName(moProps.getProperty("name"));
            if(dnsName!=null&&!dnsName.equals("")) {
                prop.setProperty("dnsName", dnsName);
            }
            // The inventory record is found by IP address. Every entry whose key equals
            // "SystemLocation" ignoring case is written to "location", so when several match, the
            // last one the iterator returns wins.
            Long deviceId = RESTApiQueryUtil.getInstance().getResourceFromIP(moProps.getProperty("ipAddress"), -1L);
            Map ncmDetails = new InventoryRESTApiModule().getNCMDetails(deviceId, -1L);
            Iterator iter = ncmDetails.entrySet().iterator();
            while(iter.hasNext()) {
                Map.Entry innerVal = (Map.Entry)iter.next();
               if(((String)innerVal.getKey()).equalsIgnoreCase("SystemLocation")) {
                    String location = (String)innerVal.getValue();
                    prop.setProperty("location", location);
               }
            }
            // The probe name for the device's site is recorded as "siteName" only under server
            // roles 1 and 2, and only when a name exists.
            if(NmsUtil.getServerRole() == 1||NmsUtil.getServerRole() == 2) {
                String probeName = ServiceNowDao.getProbeName(mo.getSiteID());
                if(probeName!=null) {
                    prop.setProperty("siteName", probeName);
                }
            }
            TopoAPI topoApi = (TopoAPI)OpManagerServerUtil.getAPI("TopoAPI"); 
            // The topology object is looked up by name and cast to OpManagerObject before
            // interface data is read, so a different object type here throws ClassCastException.
            OpManagerObject opmObj = (OpManagerObject)topoApi.getByName(moProps.getProperty("name"));
            Map<String,String> intfMap = new HashMap<>();
            IntfTemplatesDBUtil.getInstance().getInterfaceData(opmObj, intfMap);
            // The interface count is copied only when the interface lookup put a non-null value
            // under "interfaceCount".
            if(intfMap.containsKey("interfaceCount") && intfMap.get("interfaceCount")!=null) {
                prop.setProperty("interfaceCount", intfMap.get("interfaceCount"));
            }
            // MAC address and channel are read only for the three wireless categories, compared
            // exactly, and only when the device properties contain the upper-case keys.
            if(category.equals("WirelessAccessPoint") || category.equals("WirelessLANController") || category.equals("Wireless")) {
                if(moProps.containsKey("MACADDRESS")) {
                    prop.setProperty("macAddress",moProps.getProperty("MACADDRESS"));
                }
                if(moProps.containsKey("CHANNEL")) {
                    prop.setProperty("channel",moProps.getProperty("CHANNEL"));
                }
                if(category.equals("WirelessLANController") || category.equals("Wireless")) {
                    if(moProps.containsKey("softwareVersion")) {
                        prop.setProperty("softwareVersion", moProps.getProperty("softwareVersion"));
                    }
                    // When both versions are present, the description is rebuilt as sysDescr, a
                    // blank line, then localized "hardware version : x" and "software version : y"
                    // lines. This replaces the plain sysDescr set earlier.
                    if(moProps.containsKey("hardwareVersion") && moProps.containsKey("softwareVersion")) {
                        prop.setProperty("description", moProps.getProperty("sysDescr")+"\n\n "+NmsUtil.GetString("webclient.devices.details.hardwareversion")+" : "+moProps.getProperty("hardwareVersion")+"\n "+NmsUtil.GetString("webclient.devices.details.softwareversion")+" : "+moProps.getProperty("softwareVersion"));
                    }
                }
            }
            // Because && binds tighter than ||, adType is set when a DomainController's type
            // contains "Windows", or when any category's type contains lower-case "windows". Every
            // other case gets an empty string, so "adType" is always present.
            if((category.equals("DomainController") && moProps.getProperty("type").contains("Windows")) || moProps.getProperty("type").contains("windows")) {
                prop.setProperty("adType", "Windows Active Directory");
            }
            else {
                prop.setProperty("adType", "");
            }

            // For UPS devices the topology object is cast to UPSObject. Its model overrides the
            // type-based modelNumber unless it is null, empty or "NA" in any case. A null battery
            // status, volts or current value would make setProperty throw.
            if(category.equalsIgnoreCase("UPS")) {
                TopoAPI tApi = (TopoAPI)OpManagerServerUtil.getAPI("TopoAPI"); 
                UPSObject upsObj = (UPSObject)tApi.getByName(moProps.getProperty("name"));
                prop.setProperty("batteryStatus", upsObj.getBatteryStatus());
                if(upsObj.getModel()!=null && !upsObj.getModel().equalsIgnoreCase("") && !upsObj.getModel().equalsIgnoreCase("NA")) {
                    prop.setProperty("modelNumber", upsObj.getModel());
                }
                prop.setProperty("outputVolts", upsObj.getOutputVolts());
                prop.setProperty("outputCurrent", upsObj.getOutputCurrent());
            }
        }catch (Exception e) {
            e.printStackTrace();
            throw new TPIException("Exception in  getPropertiesForThisObject "+e,7030);
        }
        return prop;
    }
    
    /**
     * Returns field name to value for the device's custom fields, leaving out empty values. It
     * starts from the assigned field definitions for argument 1 and switches to the device's own
     * set when isItUpdateForThisDevice reports one. Each entry names its value key by ALIASNAME.
     * For example, an entry with ALIASNAME "CF1", FIELDNAME "SerialNumber" and CF1 "ABC" yields
     * {"SerialNumber": "ABC"}.
     */
    private static Map<String, String> getCustomFieldsForThisDevice(String name) throws Exception {
        Map<String, String> returnMap = new HashMap<>();
        Map fieldProps = CustomFieldsDBUtil.getInstance().getAssignedDeviceCFAsProps(1);
        // A null definition map gives an empty result, and then getPropertiesForThisObject adds
        // neither serial number nor comments from custom fields.
        if (fieldProps != null) {
            boolean isUpdate = CustomFieldsDBUtil.getInstance().isItUpdateForThisDevice(name, "CustomFieldsForDevices");
            if (isUpdate) {
                fieldProps = CustomFieldsDBUtil.getInstance().getCFsForThisDevice(name, 1, "CustomFieldsForDevices");
            }
            for (Object key : fieldProps.keySet()) {
                // Each entry's Properties is cloned before its keys are read, so the lookups below
                // work on a shallow copy of the map's entry.
                Properties props = (Properties) ((Properties) fieldProps.get(key)).clone();
                String aliasName = props.getProperty("ALIASNAME");
                String fieldName = props.getProperty("FIELDNAME");
                String fieldValue = props.getProperty(aliasName);
                if (fieldValue != null && !fieldValue.equals("")) {
                    returnMap.put(fieldName, fieldValue);
                }
            }
        }
        return returnMap;
    }
    
    
    //For UCS

    private ServiceNowAssetModel getDataForUCS(ManagedObject obj, ServiceNowAssetModel asset) throws Exception {
        // Builds a single UCS asset that contains the chassis list, each chassis with its blade
        // servers, and the rack-unit list. A null object returns the incoming asset unchanged. The
        // class name is fixed rather than taken from CI_CLASS_MAP, and any exception propagates to
        // getAssetModelFromMoObj, which wraps it.
        if(obj!=null) {
            Properties moProps = obj.getProperties();
            String manufacturer = DevicePackageHandler.getInstance().getVendorName(Long.parseLong(moProps.getProperty("vendorID")));
            String dnsName = OpManagerDBUtil.getInstance().getDNSName(moProps.getProperty("name"));
            // The chassis and fabric interconnect counts arrive as strings and are parsed with
            // Integer.parseInt, so a missing count throws NumberFormatException.
            Properties ucsProps = UCSDeviceUtil.getInstance().ucsComponetsCount(obj.getProperties().getProperty("name"));
            asset = new ServiceNowUCS(manufacturer, moProps.getProperty("type"), dnsName, Integer.parseInt(ucsProps.getProperty("chassisCount")), Integer.parseInt(ucsProps.getProperty("fabricInterConnectCount")),getChassisList(obj) ,getRackUnitsList(obj));
            asset.setName(moProps.getProperty("displayName"));
            asset.setCategory(moProps.getProperty("category"));
            asset.setClassName("cmdb_ci_ucs_equipment");
            asset.setMoId(moProps.getProperty("moID"));
            if(NmsUtil.getServerRole() == 1||NmsUtil.getServerRole() == 2) {
                String probeName = ServiceNowDao.getProbeName(obj.getSiteID());
                if(probeName!=null) {
                   asset.setSite(probeName);
                }
            }
            // The full property collection runs here only to obtain comments; a failure in any of
            // its lookups fails the whole UCS build.
            Properties deviceProps = this.getPropertiesForThisObject(obj);
            asset.setComments(deviceProps.getProperty("comments"));
            
        }
        return asset;
    }
    
    /**
     * Creates one chassis model per chassis record and attaches the blade servers whose equipment
     * name matches the chassis. The blade list is re-fetched for each chassis, so three chassis
     * mean three full server queries.
     */
    private List<ServiceNowUCSChassis> getChassisList(ManagedObject obj) throws Exception {
        Properties moProps = obj.getProperties();
        List<ServiceNowUCSChassis> returnList = new ArrayList<>();
        List<Properties> chassisProps = UCSDeviceUtil.getInstance().getAllChassisDetails(moProps.getProperty("name"));
        Iterator itr = chassisProps.iterator();
        while(itr.hasNext()) {
            Properties iterator = (Properties) itr.next();
                ServiceNowUCSChassis chassis = new ServiceNowUCSChassis();
                chassis.setName(iterator.getProperty("chassisName"));
                chassis.setClassName("cmdb_ci_ucs_chassis");
                // The probe lookup repeats for every chassis, but because it uses the parent
                // device's site ID it always yields the same name.
                if(NmsUtil.getServerRole() == 1||NmsUtil.getServerRole() == 2) {
                    String probeName = ServiceNowDao.getProbeName(obj.getSiteID());
                    if(probeName!=null) {
                       chassis.setSite(probeName);
                    }
                }
                chassis.setCategory("UCSChassis");
                // The counts are read with get rather than getProperty and cast to Integer, so the
                // records must hold Integer objects; a String value throws ClassCastException.
                chassis.setNoOfIOModules((Integer)iterator.get("ioModulesCount"));
                chassis.setNoOfFans((Integer)iterator.get("fanCount"));
                chassis.setNoOfPSU((Integer)iterator.get("psuCount"));
                chassis.setNoOfServers((Integer)iterator.get("serverCount"));
                // String.valueOf turns a missing chassis ID into the text "null" instead of
                // failing.
                chassis.setChassisId(String.valueOf(iterator.get("chassisID")));
                chassis.setServers(getBladeServersList(obj, iterator.getProperty("chassisName")));
                returnList.add(chassis);
        }
        return returnList;
    }
    
    /**
     * Creates one rack-unit model per rack-mount record. Each unit carries the parent UCS device's
     * moID, not an ID of its own.
     */
    private List<ServiceNowUCSRackUnit> getRackUnitsList(ManagedObject obj) throws Exception {
        Properties moProps = obj.getProperties();
        List<ServiceNowUCSRackUnit> returnList = new ArrayList<>();
        List<Properties> rackProps = UCSDeviceUtil.getInstance().getRackMountServerDetails(moProps.getProperty("name"));
        Iterator itr = rackProps.iterator();
        while(itr.hasNext()) {
            Properties iterator = (Properties) itr.next();
                ServiceNowUCSRackUnit rackUnit = new ServiceNowUCSRackUnit();
                rackUnit.setName(iterator.getProperty("name"));
                rackUnit.setMoId(moProps.getProperty("moID"));
                rackUnit.setClassName("cmdb_ci_ucs_rack_unit");
                if(NmsUtil.getServerRole() == 1||NmsUtil.getServerRole() == 2) {
                    String probeName = ServiceNowDao.getProbeName(obj.getSiteID());
                    if(probeName!=null) {
                       rackUnit.setSite(probeName);
                    }
                }
                rackUnit.setCategory("UCSRackUnit");
                // Cores, adaptors and total memory are parsed from strings, so a missing or
                // non-numeric value throws and aborts the UCS build.
                rackUnit.setNumberOfCores(Integer.parseInt(iterator.getProperty("cores")));
                rackUnit.setNumberOfAdaptors(Integer.parseInt(iterator.getProperty("adaptors")));
                rackUnit.setModelNumber(iterator.getProperty("model"));
                rackUnit.setRackSerial(iterator.getProperty("serial"));
                rackUnit.setTotalMemory(Long.parseLong(iterator.getProperty("totalMemory")));
                returnList.add(rackUnit);
        }
        return returnList;
    }
    
    /**
     * Fetches every chassis server of the UCS device and keeps those whose "equipment" equals the
     * chassis name exactly. A record without "equipment" throws NullPointerException. Unlike rack
     * units, cores and adaptors are passed on as strings without parsing.
     */
    private List<ServiceNowUCSBladeServer> getBladeServersList(ManagedObject obj, String chassisName) throws Exception {
        Properties moProps = obj.getProperties();
        List<ServiceNowUCSBladeServer> returnList = new ArrayList<>();
        List<Properties> serverProps = UCSDeviceUtil.getInstance().getChassisServerDetails(moProps.getProperty("name"));
        Iterator itr = serverProps.iterator();
        while(itr.hasNext()) {
            Properties iterator = (Properties) itr.next();
            if(iterator.getProperty("equipment").equals(chassisName)) {
                ServiceNowUCSBladeServer bladeServer = new ServiceNowUCSBladeServer();
                bladeServer.setName(iterator.getProperty("name"));
                bladeServer.setClassName("cmdb_ci_ucs_blade");
                bladeServer.setCategory("UCSBlade");
                bladeServer.setMoId(moProps.getProperty("moID"));
                if(NmsUtil.getServerRole() == 1||NmsUtil.getServerRole() == 2) {
                    String probeName = ServiceNowDao.getProbeName(obj.getSiteID());
                    if(probeName!=null) {
                       bladeServer.setSite(probeName);
                    }
                }
                bladeServer.setModelNumber(iterator.getProperty("model"));
                bladeServer.setCpuCoreCount(iterator.getProperty("cores"));
                bladeServer.setBladeSerialNumber(iterator.getProperty("serial"));
                bladeServer.setNumberOfAdaptors(iterator.getProperty("adaptors"));
                returnList.add(bladeServer);
            }
        }
        return returnList;
    }
    
   //FC Switch 
    
   private ServiceNowAssetModel getDataForFCSwitch(ManagedObject mo, ServiceNowAssetModel asset) throws Exception {
       // A null object returns the incoming asset, which is null from the caller. The switch asset
       // is assembled from three sources: device properties for name, DNS and IP; the storage
       // summary for WWN; and product info for manufacturer, serial, model and description. Any
       // JSON or lookup failure propagates to getAssetModelFromMoObj.
       if(mo!=null) {
        Properties moProps = mo.getProperties();
        OpStorSnapshotService snapObj = new OpStorSnapshotService();
        // The model ID found from the object name is translated through uiXMLProps, falling back
        // to itself when it has no entry, and its metadata is loaded into this first service
        // instance. The summary and product-info reads below each use a new instance.
        String modelId = snapObj.commonServiceHelper.getModelIdFromMoName(mo.getName());
        modelId = snapObj.parser.uiXMLProps.getProperty(modelId, modelId);
        snapObj.deviceModelMetaData = MetaDataXMLUtil.loadDeviceMetadata(modelId);
        OpStorSnapshotService opstorSnapshotObj = new OpStorSnapshotService();
        Map switchData = opstorSnapshotObj.getDeviceData(moProps.getProperty("name") , "webclient.storage.summary");
        opstorSnapshotObj = new OpStorSnapshotService();
        Map productInfo = opstorSnapshotObj.getTabInfo(moProps.getProperty("name"), "ProductInfo");
        // Only the first element of the "opstor.inventory.rhs.deviceinfo" array is used. If the
        // key is missing or the array is empty, the JSON library throws.
        JSONObject dataObject = new JSONObject(APIUtil.getInstance().mapToJSON(switchData)).getJSONArray("opstor.inventory.rhs.deviceinfo").getJSONObject(0);
        JSONObject prodObj = new JSONObject(APIUtil.getInstance().mapToJSON(productInfo)).getJSONArray("opstor.inventory.productinfo").getJSONObject(0);
        // PRODUCT_DESC is read with get and toString, so it may be any JSON type. The other fields
        // use getString and must be strings. The DNS name comes from the raw device properties
        // rather than a DNS lookup.
        asset = new ServiceNowFCSwitch(prodObj.getString("MANUFACTURER"), moProps.getProperty("dnsName"), prodObj.getString("SERIAL_NO"), prodObj.getString("MODEL"), prodObj.get("PRODUCT_DESC").toString(), moProps.getProperty("ipAddress"), dataObject.getString("WWN"), this.getFCSwitchPortDetails(mo));
        asset.setName(moProps.getProperty("displayName"));
        asset.setCategory(moProps.getProperty("category"));
        asset.setClassName("cmdb_ci_storage_switch");
        if(NmsUtil.getServerRole() == 1||NmsUtil.getServerRole() == 2) {
            String probeName = ServiceNowDao.getProbeName(mo.getSiteID());
            if(probeName!=null) {
               asset.setSite(probeName);
            }
        }
       }
        return asset;
    }
   
   /**
    * Returns an empty list when the port data has no "opstor.inventory.portdetails" key, and
    * otherwise one port model per array element.
    */
   private List<ServiceNowFCSwitchPort> getFCSwitchPortDetails(ManagedObject mo) throws Exception {
       List<ServiceNowFCSwitchPort> returnList = new ArrayList<>();
       Properties moProps = mo.getProperties();
       OpStorSnapshotService opstorSnapshotObj = new OpStorSnapshotService();
       Map deviceData = opstorSnapshotObj.getDeviceData(moProps.getProperty("name") , "webclient.storage.port");
       if(deviceData.containsKey("opstor.inventory.portdetails")) {
            JSONArray array = new JSONObject(APIUtil.getInstance().mapToJSON(deviceData)).getJSONArray("opstor.inventory.portdetails");
            for(int i=0;i<array.length();i++){
                JSONObject innerObject = array.getJSONObject(i);
                ServiceNowFCSwitchPort port = new ServiceNowFCSwitchPort();
                port.setName(innerObject.getString("DISPLAYNAME"));
                port.setSpeed(innerObject.getString("SPEED"));
                // Types are compared exactly, including the trailing space, so "G_PORT " maps to
                // "G" and "F_PORT " to "F". Any other value, including "G_PORT" without the space,
                // leaves the port type unset.
                if(innerObject.getString("TYPE").equals("G_PORT ")) {
                   port.setPortType("G");
                }
                else if(innerObject.getString("TYPE").equals("F_PORT ")) {
                   port.setPortType("F");
                }
                port.setWWNN(innerObject.getString("WWN"));
                port.setCategory("FCPort");
                port.setClassName("cmdb_ci_storage_port");
                returnList.add(port);
            }
       }
       return returnList;
   }
   
   //VCenter
   
   public ServiceNowAssetModel getVCenterDetails(ManagedObject mo) throws TPIException{
       // The checks before equals reduce to the virtualType being exactly "VMware-vCenter";
       // otherwise null is returned. A null or empty vCenter info map also returns null. Each host
       // found for the vCenter ID is resolved to its managed object by name and expanded into a
       // host with its VMs.
       ServiceNowVCenter model = null;
       try {
            Properties props = mo.getProperties();
            String virtualType = props.getProperty("virtualType");
            if(virtualType!=null && !virtualType.equals("") && virtualType.equals("VMware-vCenter")) {
                Map vCenterProps = VMwareUtil.getvCenterInfo(Long.parseLong(props.getProperty("moID")));
                if(vCenterProps!=null && !vCenterProps.isEmpty()) {
                    // The device's "dnsName" property is passed in both the first and the fifth
                    // constructor position.
                    model = new ServiceNowVCenter(props.getProperty("dnsName"), (String)vCenterProps.get("INSTANCE_UUID"), (String)vCenterProps.get("VCENTER_VERSION"), props.getProperty("ipAddress"), props.getProperty("dnsName"), (String)vCenterProps.get("PRODUCT_TYPE"), (String)vCenterProps.get("VCENTER_BUILD_NUMBER"));
                    // The collected properties supply name, site and comments. A failure there,
                    // such as a null required property, ends this method with a TPIException.
                    Properties deviceProps = this.getPropertiesForThisObject(mo);
                    model.setName(deviceProps.getProperty("name"));
                    model.setCategory("VMware-vCenter");
                    model.setClassName( (String)ServiceNowConstants.CI_CLASS_MAP.get("VMware-vCenter"));
                    model.setMoId(deviceProps.getProperty("moID"));
                    model.setSite(deviceProps.getProperty("siteName"));
                    model.setComments(deviceProps.getProperty("comments"));
                    List<ManagedObject> hostMoList = new ArrayList<>();
                    // When no vCenter ID is found by name, the host list stays empty and an empty
                    // host list is set on the model.
                    Long vCenterId = VMwareUtil.getvCenterId(mo.getProperties().getProperty("name"));
                    if(vCenterId!=null) {
                        List<Map> hostDetails = VMwareUtil.getHostDetailsForVcenter(vCenterId);
                        for(Map iterator : hostDetails) {
                            hostMoList.add(ServiceNowTPIHandler.getManagedObject((String) iterator.get("NAME")));
                        }
                    }
                    model.setVmWareHostList(getVMWareHostDetails(hostMoList));
                }
            }
       } catch(Exception e) {
            e.printStackTrace();
            throw new TPIException("Exception while getting properties for device "+ mo.getProperties().getProperty("displayName")+"\n Exception "+e,7030);    
       }
       return model;
   }
   
   /**
    * Adds exactly one entry per input object. A null object, or a host whose build failed, is
    * added as null, so for example three host names with one unknown give a list of three with one
    * null.
    */
   private List<ServiceNowVMWareHost> getVMWareHostDetails(List<ManagedObject> hostMoList) throws TPIException {
       List<ServiceNowVMWareHost> hostList = new ArrayList<>();
       for(ManagedObject iterator : hostMoList) {
           ServiceNowVMWareHost host = null;
           if(iterator!=null) {
                host = this.getVMWareHostDetails(iterator);
            }
           hostList.add(host);
       }
       return hostList;
   }
   
   /**
    * Returns null for a null object or when any step throws before construction. If a step after
    * construction throws, the exception is printed and the partly filled host is returned.
    */
   private ServiceNowVMWareHost getVMWareHostDetails(ManagedObject hostMo) throws TPIException {
       ServiceNowVMWareHost host = null;
       try {
            if(hostMo!=null) {
                Properties moProps = hostMo.getProperties();
                String hostName = moProps.getProperty("name");
                Map hostProps = VMwareUtil.getHostDetails(hostName);
                this.getPropertiesForThisObject(hostMo);
                // CPU_CORES is cut at the first "x" and trimmed, so "2 x 8" becomes "2"; a null
                // CPU_CORES throws. CPU_MODEL is passed in two positions.
                host = new ServiceNowVMWareHost((String)hostProps.get("CONNECTION_STATUS"),((String)hostProps.get("CPU_CORES")).split("x")[0].trim(), (String)hostProps.get("CPU_MODEL"), (String)hostProps.get("CPU_MODEL"), String.valueOf(hostProps.get("CPU_PACKAGES")), String.valueOf(hostProps.get("CPU_SPEED_MHZ")), String.valueOf(hostProps.get("CPU_THREADS")), moProps.getProperty("dnsName"), moProps.getProperty("ipAddress"), (String)hostProps.get("MEM_CAPACITY_MB"), (String)hostProps.get("OS_TYPE"), (String)hostProps.get("POWER_STATE"), moProps.getProperty("manufacturer"));
                host.setName(moProps.getProperty("name"));
                host.setCategory("VMware-Host");
                host.setClassName((String)ServiceNowConstants.CI_CLASS_MAP.get("VMware-Host"));
                host.setMoId(moProps.getProperty("moID"));
                host.setSite(moProps.getProperty("siteName"));
                host.setComments(moProps.getProperty("comments"));
                // The vCenter display name is attached only when the host details contain that
                // key.
                if(hostProps.containsKey("VCENTERDISPLAYNAME")) {
                    host.setvCenterReference((String)hostProps.get("VCENTERDISPLAYNAME"));   
                }
                VMwareUtil.getHostID(hostName);
                host.setVmList(getVMWareVMs(hostName));
            }
        } catch(Exception e) {
            e.printStackTrace();
       }
       return host;
   }
   
   /**
    * Returns null, not an empty list, when the host ID is unknown or the host has no VMs. VMs
    * without a matching managed object are left out. An exception stops the loop, and the VMs
    * collected so far are returned.
    */
   private List<ServiceNowVMWareVM> getVMWareVMs(String hostName) throws TPIException {
       List<ServiceNowVMWareVM> returnList = null;
       try {
            Long hostId = VMwareUtil.getHostID(hostName);
            if(hostId!=null){
                List<Map> vmsList = VMwareUtil.getVMDetailsForHost(hostId, true);
                if(vmsList!=null&&!vmsList.isEmpty()) {
                    returnList = new ArrayList<>();
                    for(Map iterator : vmsList) {
                        String moID = String.valueOf(iterator.get("MOID"));
                        // The MOID is turned into text and parsed back to a long, so a missing
                        // MOID becomes "null" and fails here.
                        Map vmDetailsMap = VMwareUtil.getVMDetails(Long.parseLong(moID));
                        ManagedObject vmObj = ServiceNowTPIHandler.getManagedObject((String) iterator.get("NAME"));
                        if(vmObj!=null) {
                            Properties moProps = this.getPropertiesForThisObject(vmObj);
                            ServiceNowVMWareVM vm = new ServiceNowVMWareVM(moProps.getProperty("ipAddress"), moProps.getProperty("dnsName"),String.valueOf(vmDetailsMap.get("MAX_MEMORY_MB")),String.valueOf(vmDetailsMap.get("NUM_VCPU")),String.valueOf(vmDetailsMap.get("NUM_VDISK")),String.valueOf(vmDetailsMap.get("NUM_ETHERNET")),(String)vmDetailsMap.get("INSTANCE_UUID"),(String)vmDetailsMap.get("PATH_NAME"));
                            // The VM name comes from the DISPLAYNAME column, while the
                            // managed-object lookup above uses NAME.
                            vm.setName((String) iterator.get("DISPLAYNAME"));
                            vm.setVmInstanceId(String.valueOf(iterator.get("VM_ID")));
                            vm.setCategory("VMWare-VM");
                            vm.setClassName((String)ServiceNowConstants.CI_CLASS_MAP.get("VMWare-VM"));
                            vm.setMoId(moProps.getProperty("moID"));
                            vm.setSite(moProps.getProperty("siteName"));
                            vm.setComments(moProps.getProperty("comments"));
                            if(vmDetailsMap.containsKey("VCENTERDISPLAYNAME")) {
                                vm.setvCenterReference((String)vmDetailsMap.get("VCENTERDISPLAYNAME"));   
                            }
                            returnList.add(vm);
                        }
                    }
                }
            }
       } catch(Exception e){
           e.printStackTrace();
       }
       return returnList;
   }
   
   //Nutanix
   
   private ServiceNowAssetModel getNutanixDetails(ManagedObject mo) throws TPIException {
       // A cluster ID of -1 means no cluster matched the name, and the method returns null.
       // Otherwise the first cluster record is used; an empty list throws, is caught and also
       // gives null. Containers, pools and hosts are each gathered by the cluster ID, and each can
       // be null or partial on its own failure.
       ServiceNowNutanixCluster model = null;
       try{
            Properties moProps = mo.getProperties();
            long clusterId = NutanixUtil.getInstance().getClusterId(moProps.getProperty("name"));
            if(clusterId!=-1) {
                Map clusterMap = NutanixUtil.getNxClusterList(false, clusterId).get(0);
                // The device properties are collected before the cluster record is checked, so a
                // failure there also ends with null.
                Properties assetProps = getPropertiesForThisObject(mo);
                if(clusterMap!=null && !clusterMap.isEmpty()) {
                    // The map keys mix upper-case names with a lower-case "uuid", and CLUSTER_ID
                    // is turned into text with String.valueOf.
                    model = new ServiceNowNutanixCluster((String)clusterMap.get("AOSVERSION"), assetProps.getProperty("ipAddress"), assetProps.getProperty("dnsName"), (String)clusterMap.get("NCC_VERSION"),(String)clusterMap.get("uuid"),String.valueOf(clusterMap.get("CLUSTER_ID")));
                    model.setName(assetProps.getProperty("name"));
                    model.setCategory("Nutanix-Cluster");
                    model.setClassName((String)ServiceNowConstants.CI_CLASS_MAP.get("Nutanix-Cluster"));
                    model.setMoId(assetProps.getProperty("moID"));
                    model.setSite(assetProps.getProperty("siteName"));
                    model.setComments(assetProps.getProperty("comments"));
                    model.setStorageContainers(getNutanixStorageContainers(clusterId));
                    model.setStoragePools(getNutanixStoragePools(clusterId));
                    model.setHosts(getNutanixHosts(clusterId));
                }
            }
       } catch(Exception e) {
           e.printStackTrace();
       }
       return model;
   }
   
   /**
    * Returns null only when the container query itself fails. A failure inside the loop returns
    * the containers built so far. Numeric columns pass through String.valueOf, so a missing
    * CAPACITY becomes "null".
    */
   private List<ServiceNowNutanixStorageContainer> getNutanixStorageContainers(long clusterId) throws TPIException {
       List<ServiceNowNutanixStorageContainer> containers = null;
       try {
            List<Map> containersMap = NutanixUtil.getClusterSCProps(clusterId);
            containers = new ArrayList<>();
            for(Map iterator : containersMap) {
                ServiceNowNutanixStorageContainer container = new ServiceNowNutanixStorageContainer((String)iterator.get("CACHEDUPLICATION"),String.valueOf(iterator.get("CAPACITY")),String.valueOf(iterator.get("COMPRESSION")),(String)iterator.get("ERASUREENCODING"),String.valueOf(iterator.get("RF")),String.valueOf(iterator.get("SC_ID")));
                container.setName((String) iterator.get("NAME"));
                container.setClassName("cmdb_ci_nutanix_storage_container");
                containers.add(container);
            }
       } catch(Exception e){
           e.printStackTrace();
       }
       return containers;
   }
   
   private List<ServiceNowNutanixStoragePool> getNutanixStoragePools(long clusterId) throws TPIException {
       List<ServiceNowNutanixStoragePool> pools = null;
       try {
            List<Map> poolMap = NutanixUtil.getClusterSPProps(clusterId);
            pools = new ArrayList<>();
            for(Map iterator : poolMap) {
                // CAPACITY is cast to String here, unlike the container code, so a numeric value
                // throws ClassCastException and ends the loop with the pools built so far.
                ServiceNowNutanixStoragePool pool = new ServiceNowNutanixStoragePool((String)iterator.get("CAPACITY"),String.valueOf(iterator.get("SP_ID")));
                pool.setName((String) iterator.get("NAME"));
                pool.setClassName("cmdb_ci_nutanix_storage_pool");
                pools.add(pool);
            }
       } catch(Exception e){
           e.printStackTrace();
       }
       return pools;
   }
   
   /**
    * Builds one host per record with a non-empty HOST_ID, each with its VMs. String.valueOf never
    * returns null, so a missing HOST_ID becomes "null", which parseLong rejects; the catch then
    * returns the hosts collected so far.
    */
   private List<ServiceNowNutanixHost> getNutanixHosts(long clusterId) throws TPIException {
       List<ServiceNowNutanixHost> hosts = null;
       try {
            List<Map> hostMap = NutanixUtil.getHostDetailsForCluster(clusterId);
            hosts = new ArrayList<>();
            for(Map iterator : hostMap) {
                String hostId = String.valueOf(iterator.get("HOST_ID"));
                if(hostId!=null&&!hostId.equals("")) {
                    Map hostDetailsMap = NutanixUtil.getNxHostList(false, Long.parseLong(hostId)).get(0);
                    // The host's managed object is found by the record's "deviceName", and its
                    // properties supply DNS name, name, site and comments. The IP address comes
                    // from the detailed host record instead.
                    Properties hostProps = this.getPropertiesForThisObject(ServiceNowTPIHandler.getManagedObject((String) iterator.get("deviceName")));
                    // The UUID is passed with the prefix "UUID :", and CPUMODEL fills two
                    // positions.
                    ServiceNowNutanixHost host = new ServiceNowNutanixHost( (String)hostDetailsMap.get("IPADDRESS"),hostProps.getProperty("dnsName"),(String)hostDetailsMap.get("DISKCAPACITY"),String.valueOf(iterator.get("NUMCPUCORES")),"UUID :"+hostDetailsMap.get("uuid"),(String)hostDetailsMap.get("CPUMODEL"),(String)hostDetailsMap.get("CPUMODEL"));
                    host.setName(hostProps.getProperty("name"));
                    host.setCategory("Nutanix-Host");
                    host.setClassName( (String)ServiceNowConstants.CI_CLASS_MAP.get("Nutanix-Host"));
                    host.setMoId(hostProps.getProperty("moID"));
                    host.setSite(hostProps.getProperty("siteName"));
                    host.setComments(hostProps.getProperty("comments"));
                    host.setVms(this.getNutanixVMsForHost(Long.parseLong(hostId)));
                    hosts.add(host);
                }
            }
       } catch(Exception e){
           e.printStackTrace();
       }
       return hosts;
   }
   
   /**
    * Uses the same pattern as the host list. An empty VM_ID is skipped, and the first failure
    * returns the VMs built so far. Each VM's managed object is found by NAME, and an unknown name
    * fails inside getPropertiesForThisObject and ends the loop.
    */
   private List<ServiceNowNutanixVM> getNutanixVMsForHost(long hostId) throws TPIException {
       List<ServiceNowNutanixVM> vms = null;
       try {
            List<Map> vmMap = NutanixUtil.getVMDetailsForHost(hostId, false);
            vms = new ArrayList<>();
            for(Map iterator : vmMap) {
                String vmId = String.valueOf(iterator.get("VM_ID"));
                if(vmId!=null&&!vmId.equals("")) {
                    Map vmDetailsMap = NutanixUtil.getNxVmList(false, Long.parseLong(vmId)).get(0);
                    Properties vmProps = this.getPropertiesForThisObject(ServiceNowTPIHandler.getManagedObject((String) iterator.get("NAME")));
                    ServiceNowNutanixVM vm = new ServiceNowNutanixVM( (String)vmDetailsMap.get("IPADDRESS"),vmProps.getProperty("dnsName"),(String)vmDetailsMap.get("MEMORYCAPACITY"),(String)vmDetailsMap.get("DISKCAPACITY"),String.valueOf(vmDetailsMap.get("NOOFNETWORKADAPTERS")),String.valueOf(vmDetailsMap.get("VCPUCOUNT")),String.valueOf(vmDetailsMap.get("VM_ID")),(String)vmDetailsMap.get("uuid"));
                    vm.setName(vmProps.getProperty("name"));
                    vm.setCategory("Nutanix-VM");
                    vm.setClassName( (String)ServiceNowConstants.CI_CLASS_MAP.get("Nutanix-VM"));
                    vm.setMoId(vmProps.getProperty("moID"));
                    vm.setSite(vmProps.getProperty("siteName"));
                    vm.setComments(vmProps.getProperty("comments"));
                    vms.add(vm);
                }
            }
       } catch(Exception e){
           e.printStackTrace();
       }
       return vms;
   }
   
   //HyperV
   
   private ServiceNowAssetModel getHyperVHostDetails(ManagedObject mo) throws TPIException {
       // Returns null when any step fails before construction, including an unknown host name or a
       // property collection error. A failure after construction, such as looking up the host ID
       // or VMs, returns the partly filled host.
       ServiceNowHyperVHost host = null;
       try {
            Properties moProps = mo.getProperties();
            Map hyperVMap = HyperVUtil.getInstance().getHyperVHostDetails(moProps.getProperty("name"));
            Properties assetProps = getPropertiesForThisObject(mo);
            String couCores = "";
            // CPUCORES is cut at the first "x" and trimmed, so "4 x 6" gives "4"; when it is
            // absent or empty, an empty string is passed.
            if(hyperVMap.get("CPUCORES")!=null&&!hyperVMap.get("CPUCORES").equals("")) {
                couCores = ((String)hyperVMap.get("CPUCORES")).split("x")[0].trim();
            }
            // CPUMODEL is passed in two positions, and the literal true fills the twelfth
            // argument.
            host = new ServiceNowHyperVHost(assetProps.getProperty("ipAddress"),assetProps.getProperty("description"),assetProps.getProperty("dnsName"),assetProps.getProperty("manufacturer"),assetProps.getProperty("serialNumber"),assetProps.getProperty("os"),couCores,String.valueOf(hyperVMap.get("AVGCPUSPEEDMHZ")),(String)hyperVMap.get("CPUMODEL"),(String)hyperVMap.get("CPUMODEL"),(String)hyperVMap.get("MEMCAPACITY"),true,(String)hyperVMap.get("UUID"));
            host.setName(assetProps.getProperty("name"));
            host.setCategory("HyperV-Host");
            host.setClassName( (String)ServiceNowConstants.CI_CLASS_MAP.get("HyperV-Host"));
            host.setMoId(assetProps.getProperty("moID"));
            host.setSite(assetProps.getProperty("siteName"));
            host.setComments(assetProps.getProperty("comments"));
            long hostID = HyperVUtil.getInstance().getHyperVHostID(moProps.getProperty("name"));
            host.setVms(this.getHyperVVms(hostID));
       } catch(Exception e) {
           e.printStackTrace();
       }
       return host;
   }
   
   /**
    * Builds one VM per record returned for the host ID, looking up both details and the managed
    * object by the record's NAME. A name without a managed object makes getPropertiesForThisObject
    * throw, and the catch returns the VMs built before it.
    */
   private List<ServiceNowHyperVVm> getHyperVVms(long hostId) throws TPIException {
       List<ServiceNowHyperVVm> vms = null;
       try {
            List<Map> vmMap = HyperVUtil.getInstance().getHyperVVMListForHost(hostId);
            vms = new ArrayList<>();
            for(Map iterator : vmMap) {
                Map hyperVMap = HyperVUtil.getInstance().getHyperVVMDetails((String)iterator.get("NAME"));
                Properties assetProps = getPropertiesForThisObject(ServiceNowTPIHandler.getManagedObject((String) iterator.get("NAME")));
                ServiceNowHyperVVm vm = new ServiceNowHyperVVm(assetProps.getProperty("ipAddress"),assetProps.getProperty("dnsName"),String.valueOf(hyperVMap.get("NUMOFVCPUS")),String.valueOf(hyperVMap.get("NUMOFVDISKS")),String.valueOf(hyperVMap.get("NUMOFNICS")),(String)hyperVMap.get("UUID"),(String)hyperVMap.get("OSNAME"));
                vm.setName(assetProps.getProperty("name"));
                vm.setCategory("HyperV-VM");
                vm.setClassName( (String)ServiceNowConstants.CI_CLASS_MAP.get("HyperV-VM"));
                vm.setMoId(assetProps.getProperty("moID"));
                vm.setSite(assetProps.getProperty("siteName"));
                vm.setComments(assetProps.getProperty("comments"));
                vms.add(vm);
            }
       } catch(Exception e) {
           e.printStackTrace();
       }
       return vms;
   }
}
