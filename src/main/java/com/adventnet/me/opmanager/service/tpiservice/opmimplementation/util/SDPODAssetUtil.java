/*
 * Builds SDPOD configuration-item data from monitored devices and writes and bundles SDPOD files.
 * getUDFInputDataModel finds which fields of a category's CI field class are not yet in an
 * existing field set. setAllCiProps enriches a device's properties with protocol, vendor, storage
 * product info, formatted disk and RAM sizes, hardware tags and virtualization details. It then
 * hands them to setProperties, which renames them to the field names given in a JSON object;
 * getVirtualDeviceDetails supplies the virtualization details by dispatching on the virtual type.
 * createFile and createZipFile act only when their target is the SDPOD folder under the server
 * home, which is the working directory cut at its first "bin" segment.
 */
package com.adventnet.me.opmanager.service.tpiservice.opmimplementation.util;

import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.category.CategoryHandler;
import com.adventnet.me.opmanager.server.util.OIDDataUtil;
import com.adventnet.me.opmanager.service.tpiservice.constants.SDPODConstants;
import com.adventnet.me.opmanager.service.tpiservice.dao.TPIDao;
import com.adventnet.me.opmanager.service.tpiservice.handler.SDPODTPIHandler;
import com.adventnet.me.opmanager.service.tpiservice.model.sdpod.SDPODCIField;
import com.adventnet.me.opmanager.service.tpiservice.model.sdpod.SDPODCIFields;
import com.adventnet.me.opmanager.statuspoll.OpmStatusPollDAO;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.hardwaremonitoring.util.HardwareSensorUtil;
import com.calvodex.opmanager.nutanix.NutanixUtil;
import com.calvodex.opmanager.virtual.hyperv.util.HyperVUtil;
import com.calvodex.opmanager.virtual.vmware.util.VMwareUtil;
import com.calvodex.opmanager.virtual.xen.util.XenUtil;
import com.me.opstor.integration.service.OpStorSnapshotService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONObject;

public class SDPODAssetUtil {

    /**
     * Lazily created shared instance. getInstance is synchronized, so concurrent first calls still
     * create only one. Only the non-static methods need it.
     */
    private static SDPODAssetUtil handle = null;

    public static synchronized SDPODAssetUtil getInstance()
    {
        if (handle == null)
        {
            handle = new SDPODAssetUtil();
        }
        return handle;
    }

    /**
     * Returns null when no CMDBModuleID value is stored, and an empty model when the model has no
     * entry in CI_CLASS_MAP. Otherwise the model holds the CI class fields that existingFields
     * lacks, and the module and sub-module are set only if at least one field is missing. A null
     * existingFields also yields an empty model. Exceptions inside the try are printed, and the
     * model as filled so far is returned.
     */
    public SDPODCIFields getUDFInputDataModel(String ciTypeId, String model,JSONObject existingFields) throws Exception {

        SDPODCIFields fieldModel = new SDPODCIFields();

        // This lookup sits outside the try, so an exception it throws reaches the caller instead
        // of being printed.
        String cmdbID = TPIDao.getInstance().getTPIPropValue(SDPODTPIHandler.getInstance().getService().getTpiSettings().getProductName(), "CMDBModuleID").getValue();
        try {

            if(cmdbID == null) {

                return null;
            }

            if(!SDPODConstants.CI_CLASS_MAP.containsKey(model)) {

                return new SDPODCIFields();
            }

            if(SDPODConstants.CI_CLASS_MAP.containsKey(model)) {

                Class c = Class.forName((String) SDPODConstants.CI_CLASS_MAP.get(model));
                Constructor cons = c.getConstructor();
                SDPODCIField obj = (SDPODCIField) cons.newInstance();
                List fields = new ArrayList();
                List fieldKeys = new ArrayList();

                if(existingFields != null) {

                    // Fields and field keys are parallel lists, kept aligned by sharing the index.
                    // For example, fields [a, b, c] with b already present give fields [a, c] and
                    // keys [k0, k2].
                    for(int i=0;i<obj.getFields().size();i++) {
                        if (!existingFields.has((String) obj.getFields().get(i))) {
                            fields.add(obj.getFields().get(i));
                            fieldKeys.add(obj.getFieldKeys().get(i));
                        }
                    }
                }

                if(!fields.isEmpty() && !fieldKeys.isEmpty()) {

                    fieldModel.setFields(fields);
                    fieldModel.setFieldKeys(fieldKeys);
                    fieldModel.setField_type("Single Line");
                    fieldModel.setModule(cmdbID);
                    fieldModel.setSub_module(ciTypeId);
                }
            }

        } catch (Exception e) {

            e.printStackTrace();
        }

        return fieldModel;
    }

    /**
     * Resolves the device, normalizes its category and picks that category's CI field class. It
     * enriches the device properties, then maps them through setProperties. Servers whose virtual
     * type is in CI_CLASS_MAP get the virtual fields as well and return early. Any exception is
     * logged, and an empty Properties is returned, because tempProp is only filled at the end of
     * either path.
     */
    public static Properties setAllCiProps(com.adventnet.nms.topodb.ManagedObject object,JSONObject sdpField) throws Exception {

        Properties tempProp = new Properties();
        try {

            OpManagerLogger.printLog(4," ********** SDPODAssetUtil -> Started *************");
            com.adventnet.me.opmanager.topodb.OpManagerObject opmObj = APIUtil.getInstance().getMO(object.getName());
            String category = opmObj.getCategory();
            OpManagerLogger.printLog(4,"category : "+category);

            List fields = new ArrayList();
            List fieldKeys = new ArrayList();

            // A category with a non-empty parent is replaced by that parent, so a subcategory uses
            // its parent's CI class.
            if(!CategoryHandler.getInstance().getParentCategory(category).isEmpty()) {

                category = CategoryHandler.getInstance().getParentCategory(category);
            }

            // Desktop is folded into Workstation before the class lookup. The storage and Server
            // checks below also see this normalized category.
            if(category.equalsIgnoreCase("Desktop")) {

                category = "Workstation";
            }

            if(SDPODConstants.CI_CLASS_MAP.containsKey(category)) {

                Class c = Class.forName((String) SDPODConstants.CI_CLASS_MAP.get(category));
                Constructor cons = c.getConstructor();
                SDPODCIField obj = (SDPODCIField) cons.newInstance();
                fields = obj.getFields();
                fieldKeys = obj.getFieldKeys();
            }

            Properties moProps = opmObj.getProperties();

            // The status-poll protocol is copied in for every category except Unknown.
            if (!moProps.getProperty("category").equalsIgnoreCase("Unknown")) {

                Map<String,Object> protocolMap = OpmStatusPollDAO.getInstance().getStatusPollProps(object);
                moProps.put("protocol", protocolMap.get("pollUsing"));
            }

            // The dependent property holds a device name. It is replaced by that device's display
            // name.
            if((moProps.getProperty("dependent") != null && !moProps.getProperty("dependent").isEmpty())) {

                OpManagerObject opmObject = APIUtil.getInstance().getMO(moProps.getProperty("dependent"));
                moProps.put("dependent",opmObject.getProperties().getProperty("displayName"));
            }

            moProps.put("pollUsing",opmObj.getName());

            String vendorName = OIDDataUtil.getInstance().getVendorName(opmObj.getName());
            if(vendorName != null) {

                moProps.put("vendorName",vendorName);
            }

            else {

                moProps.put("vendorName","Unknown");
            }

            // Only FC switch, RAID and tape library categories take storage product info, and only
            // from its first row. Null values are removed first, because Properties, being a
            // Hashtable, rejects null values in putAll.
            if(category.equalsIgnoreCase("FCSwitch") || category.equalsIgnoreCase("RAID") || category.equalsIgnoreCase("TapeLibrary")) {

                OpStorSnapshotService opstorSnapshotObj = new OpStorSnapshotService();
                Map productInfo = opstorSnapshotObj.getTabInfo(opmObj.getName(), "ProductInfo");

                if(productInfo != null && productInfo.containsKey("opstor.inventory.productinfo")) {

                    ArrayList infoDeatils = (ArrayList) productInfo.get("opstor.inventory.productinfo");

                    if(!infoDeatils.isEmpty()) {

                        Map props = (Map)infoDeatils.get(0);
                        props.values().removeIf(value -> (value == null));

                        moProps.putAll(props);
                    }
                }

            }

            // A missing or non-numeric hardDiskSize throws here and ends in the catch with empty
            // properties.
            int hardDiskSize =  Integer.valueOf(moProps.getProperty("hardDiskSize"));

            // The size is in gigabytes. Values of 1024 or more use integer division into
            // terabytes, so 2048 gives "2" plus the terabyte label and 1536 gives "1". A value of
            // 500 gives "500" plus the gigabyte label, and zero or negative gives "NA".
            String hardDiskSizeWithUnit = hardDiskSize > 0 ? (hardDiskSize >= 1024) ? (hardDiskSize/1024)+" "+NmsUtil.GetString("webclient.size.terabyte") : hardDiskSize+" "+ NmsUtil.GetString("webclient.map.filefoldermonitor.units.gigabyte") : "NA";

            moProps.put("hardDiskSize",hardDiskSizeWithUnit);

            // RAM is in megabytes, rounded to whole units. 1536 gives round(1.5) = 2 plus the
            // gigabyte label, 512 gives "512" plus the megabyte label, and zero or negative gives
            // "NA".
            double ramSizeInMB =  Double.valueOf(moProps.getProperty("ramSize"));
            moProps.put("ramSize",ramSizeInMB > 0 ? (ramSizeInMB >= 1024) ? Math.round(ramSizeInMB/1024)+" "+NmsUtil.GetString("webclient.map.filefoldermonitor.units.gigabyte") : Math.round(ramSizeInMB)+" "+NmsUtil.GetString("webclient.map.filefoldermonitor.units.megabyte") : "NA");

            // The service tag and serial number overwrite the existing values only when the
            // hardware data has a non-null entry for them.
            java.util.TreeMap map = HardwareSensorUtil.getHardwareInformation(HardwareSensorUtil.getMOIDByMOName(moProps.getProperty("name")));

            if(map != null && map.containsKey("HW_SERVICETAG") && map.get("HW_SERVICETAG") != null){

                moProps.put("servicetag",map.get("HW_SERVICETAG"));
            }

            if(map != null && map.containsKey("HW_SERIALNUMBER") && map.get("HW_SERIALNUMBER") != null){

                moProps.put("serialNumber",map.get("HW_SERIALNUMBER"));
            }

            // Base fields come first and virtual fields after them, in both lists, so each index
            // still pairs a property key with its field name. The virtual details are merged into
            // moProps with nulls removed before the mapping runs.
            if(category.equalsIgnoreCase("Server") && (!opmObj.getVirtualType().isEmpty()) && SDPODConstants.CI_CLASS_MAP.containsKey(opmObj.getVirtualType())) {

                List allFields = new ArrayList();
                List allFieldKeys = new ArrayList();

                Class ci = Class.forName((String) SDPODConstants.CI_CLASS_MAP.get(opmObj.getVirtualType()));
                Constructor constructor = ci.getConstructor();
                SDPODCIField virtualObj = (SDPODCIField)constructor.newInstance();
                List vfields = virtualObj.getFields();
                List vfieldKeys = virtualObj.getFieldKeys();

                allFieldKeys.addAll(fieldKeys);
                allFieldKeys.addAll(vfieldKeys);

                allFields.addAll(fields);
                allFields.addAll(vfields);

                Map virtualMap = getVirtualDeviceDetails(opmObj.getVirtualType(), object);
                if (virtualMap != null) {
                    virtualMap.values().removeIf(value -> (value == null));
                    moProps.putAll(virtualMap);
                }

                Map virtualProps = new HashMap();
                virtualProps = setProperties(moProps, allFieldKeys, allFields, sdpField);
                tempProp.putAll(virtualProps);

                return tempProp;
            }

            // Path for devices without a mapped virtual type: only the category's fields are
            // mapped.
            tempProp = setProperties(moProps, fieldKeys, fields, sdpField);
            OpManagerLogger.printLog(4," tempProp : "+tempProp);
        }

        catch (Exception e) {

            OpManagerLogger.printLog(4," Exception found in SDPODAssetUtil -> setAllCiProps : "+e.getMessage());
            e.printStackTrace();
        }

        return tempProp;
    }

    /**
     * For each index i, fieldArray[i] is the key read from moProps, and fields[i] is looked up in
     * sdpFields to get the output key. An entry is skipped when either value is null or missing.
     * For example, fieldArray [ipAddress], fields [ip] and sdpFields {ip: udf_ip} give {udf_ip:
     * the device's ipAddress}. An exception stops the loop, and the entries added so far are
     * returned.
     */
    public static Properties setProperties(Properties moProps, List fieldArray, List fields, JSONObject sdpFields) {

        Properties ciProps = new Properties();

        try {

            for (int i = 0; i < fieldArray.size(); i++) {

                if (fieldArray.get(i) != null && moProps.get(fieldArray.get(i)) != null && sdpFields.has((String)fields.get(i)) && sdpFields.get((String)fields.get(i)) != null) {

                    // A sysDescr longer than 250 characters keeps only its first 249 characters.
                    if(fieldArray.get(i).equals("sysDescr") && ((String) moProps.get(fieldArray.get(i))).length() > 250) {

                        ciProps.put(sdpFields.get((String) fields.get(i)), ((String) moProps.get(fieldArray.get(i))).substring(0, 249));
                    }

                    else {

                        ciProps.put(sdpFields.get((String) fields.get(i)), moProps.get(fieldArray.get(i)));
                    }
                }
            }
        }

        catch(Exception e){

            e.printStackTrace();
        }

        return ciProps;
    }

    /**
     * An empty virtual type, or one matching no branch, yields an empty map. Nutanix types first
     * resolve an id from the device name and use the first list entry only when the id is neither
     * null nor -1. Hyper-V and Xen look up by name. VMware types match case-insensitively and look
     * up by MO id. A utility may return null, which setAllCiProps checks for.
     */
    public static Map getVirtualDeviceDetails(String virtualType, com.adventnet.nms.topodb.ManagedObject moObj){

        Properties moProps = new Properties();
        Map result = new HashMap();

        if(virtualType.isEmpty()) {

            return new HashMap();
        }

        if (virtualType.equals("Nutanix-Cluster")) {

            Long nxClusterId = NutanixUtil.getInstance().getClusterId(moObj.getName());
            if(nxClusterId != null && nxClusterId != -1) {

                result = NutanixUtil.getInstance().getNxClusterList(false, nxClusterId).get(0);
            }
        }

        else if (virtualType.equals("Nutanix-Host")) {

            Long nxHostId = NutanixUtil.getInstance().getHostId(moObj.getName());
            if(nxHostId != null && nxHostId != -1) {

                result = NutanixUtil.getInstance().getNxHostList(false, nxHostId).get(0);
            }
        }

        else if (virtualType.equals("Nutanix-VM")) {

            Long nxVmId = NutanixUtil.getInstance().getVMId(moObj.getName());
            if(nxVmId != null && nxVmId != -1) {

                result = NutanixUtil.getInstance().getNxVmList(false, nxVmId).get(0);
            }
        }

        else if (virtualType.equals("HyperV-Host")) {

            result = HyperVUtil.getInstance().getHyperVHostDetails(moObj.getName());
        }

        else if (virtualType.equals("HyperV-VM")) {

            result = HyperVUtil.getInstance().getHyperVVMDetails(moObj.getName());
        }

        else if (virtualType.equals("Xen-Host")) {

            result=  XenUtil.getInstance().getXenServerDetails(moObj.getName());
        }

        else if (virtualType.equals("Xen-VM")) {

            result = XenUtil.getInstance().getXenVMDetails(moObj.getName());
        }

        else if (virtualType.equalsIgnoreCase("VMware-Host")) {

            result = VMwareUtil.getHostDetails(moObj.getMoID());
        }

        else if (virtualType.equalsIgnoreCase("VMware-VM")) {

            result = VMwareUtil.getVMDetails(moObj.getMoID());
        }

        else if (virtualType.equalsIgnoreCase("VMware-vCenter")) {

            // vCenter uses the VM details of its MO id and adds its property list under
            // vcenterPropsList.
            List vcenterPropsList = VMwareUtil.getvCenterPropsCount(moObj.getMoID());
            result = VMwareUtil.getVMDetails(moObj.getMoID());
            result.put("vcenterPropsList",vcenterPropsList);
        }

        return result;
    }

    /**
     * The server home is the working directory up to its first "bin" segment, so /opt/app/bin
     * becomes /opt/app and the folder is /opt/app/SDPOD. With no such segment, substring throws
     * outside the try and the exception reaches the caller. The file name gets "." plus fileType
     * appended, and the File is returned whether or not anything was written.
     */
    public File createFile(String ciObj,String filename,String fileType)throws IOException {

        String serverHome = System.getProperty("user.dir") + File.separator;
        serverHome = serverHome.substring(0, serverHome.indexOf(File.separator+"bin"+File.separator));

        // A filename without a directory has no parent file. The parent check below then throws,
        // the exception is printed, and nothing is written.
        File ciFile = new File(filename+"."+fileType);
        FileWriter writer = null;

        File defaultFolder = new File(serverHome + File.separator + "SDPOD");

        try {

            // only files directly inside the SDPOD folder are written
            if (ciFile.getParentFile().getCanonicalPath().equalsIgnoreCase(defaultFolder.getCanonicalPath())) {

                // FileWriter has already created or truncated the file, so createNewFile finds it
                // existing.
                writer = new FileWriter(ciFile);
                ciFile.createNewFile();
                writer.write(ciObj);
                writer.close();
            }
        }

        catch (Exception e) {

            e.printStackTrace();
        }

        finally {

            try {
                if(writer != null) {

                    writer.close();
                }
            } catch (IOException io) {

                io.printStackTrace();
            }
        }

        return ciFile;
    }

    /**
     * Acts only when inputFolder's canonical path equals the SDPOD folder, compared
     * case-insensitively. Each file with the exact extension json or txt becomes an entry named by
     * its file name. The caller's stream is closed here on that path, but left open when the
     * folder does not match.
     */
    public void createZipFile(ZipOutputStream out,File inputFolder) {

        String serverHome = System.getProperty("user.dir") + File.separator;
        serverHome = serverHome.substring(0, serverHome.indexOf(File.separator+"bin"+File.separator));

        File defaultFolder = new File(serverHome + File.separator + "SDPOD");

        try {

            if (inputFolder.getCanonicalPath().equalsIgnoreCase(defaultFolder.getCanonicalPath())) {

                byte[] bytes = new byte[3072];
                File[] listOfFiles = inputFolder.listFiles();

                for (int i = 0; i < listOfFiles.length; i++) {

                    FileInputStream fis = null;

                    try {

                        String fileName = listOfFiles[i].getName();

                        if(FilenameUtils.getExtension(fileName).equals("json") || FilenameUtils.getExtension(fileName).equals("txt")) {

                            File inputFile = new File(fileName);
                            fis = new FileInputStream(inputFolder.getAbsolutePath() + File.separator + inputFile);

                            ZipEntry entry = new ZipEntry(inputFile.getName());
                            out.putNextEntry(entry);

                            int length;

                            // Copies in chunks of 3072 bytes until read returns -1 at end of file.
                            while ((length = fis.read(bytes)) >= 0) {

                                out.write(bytes, 0, length);
                            }

                            fis.close();
                        }
                    } catch (Exception e) {

                        e.printStackTrace();
                    }

                    finally {

                        if(fis != null) {

                            fis.close();
                        }
                    }
                }

                // Closing the stream finishes the zip. After this, the caller cannot add entries.
                out.close();
            }
        }

        catch (Exception e) {

            e.printStackTrace();
        }
    }
}
