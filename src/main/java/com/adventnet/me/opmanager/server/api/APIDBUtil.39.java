package com.adventnet.me.opmanager.server.api;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.category.CategoryHandler;
import com.adventnet.me.opmanager.server.devicetype.ApplyDeviceType;
import com.adventnet.me.opmanager.server.devicetype.DevicePackageHandler;
import com.adventnet.me.opmanager.server.intfmonitoring.IntfTemplatesDBUtil;
import com.adventnet.me.opmanager.server.util.GetModuleListener;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.SnmpInterface;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.opmanager.server.sdn.ACIUtil;
import com.me.opmanager.server.cache.DeviceCache;
import com.me.opmanager.server.cache.DeviceCacheHandler;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.servlet.http.HttpServletRequest;
import org.w3c.dom.Element;

/**
 * Request-driven helpers that apply device and interface templates, either locally or by sending
 * them to probes. Device and probe calls return 3050 or 3049; interface calls return 3056 or 3055.
 */
public class APIDBUtil {
    
    private static APIDBUtil dbUtil = null;
    
    /**
     * Applies device template typeName to the selected devices. Returns -1 when filtering leaves
     * no device, 3049 on any exception, and 3050 otherwise.
     */
    public int applyDeviceTemplate(HttpServletRequest request){
        String typeName;
        String newDT;
        String newCategory;
        long typeID;
        ExecutorService executor = null;
        try{
            String devicesList = request.getParameter("selectedDevices"); // comma seperated devicesList
            
            typeName = request.getParameter("typeName");
            typeID = DevicePackageHandler.getInstance().getDeviceTemplateID(typeName);
            
            boolean toReplace = "true".equals(request.getParameter("overwriteExisting"));
            boolean applyToDevices = "true".equals(request.getParameter("applyToDevices"));
            String deviceSpecificList = request.getParameter("deviceSpecificList");
            newDT = typeName;
            Map DTCat = DevicePackageHandler.getInstance().getCategoryAndVendor(newDT);
            // getCategoryAndVendor must return a HashMap; any other Map fails the cast and yields
            // 3049.
            HashMap catMap = (HashMap) DTCat;
            newCategory = (String)catMap.get("category");
            String[] deviceStr = devicesList.split(",");
            // split never yields an empty array for a non-null string; an empty parameter gives
            // one empty name. So this filter always runs. A missing parameter throws and yields
            // 3049.
            if (deviceStr.length>0) {
                ArrayList<String> newDeviceList = getAllowedCatDTDevs(newCategory,newDT,deviceStr);
                // -1 means no selected device may take this template's category or type, so
                // nothing is applied or sent.
                if(newDeviceList.isEmpty()) {
                    return -1;
                }
                deviceStr = newDeviceList.toArray(new String[0]);
            }
            if(deviceSpecificList != null) {
                String[] deviceSpecficArr = deviceSpecificList.split(",");
                if (deviceSpecficArr.length>0) {
                    ArrayList<String> newDeviceList = getAllowedCatDTDevs(newCategory,newDT,deviceSpecficArr);
                    if(newDeviceList.isEmpty()) {
                        return -1;
                    }
                    // The filtered list replaces the original, so only allowed devices reach the
                    // probe as selectedDevicesInProbe.
                    deviceSpecificList = String.join(",", newDeviceList);
                }
            }
            Long newTypeID = Long.valueOf(-1);
            Element elem = null;
            if(NmsUtil.getServerRole() != 1) {
                executor = Executors.newFixedThreadPool(4);
                elem = DevicePackageHandler.getInstance().getDevicePackageContent(typeID);
                for(String devName : deviceStr)
                {
                    ApplyDeviceType adt = new ApplyDeviceType();
                    executor.submit(new AssociateTypeRunnable(adt, devName, elem, toReplace));
                }
            }
            
            // Role 0 applies the template locally and stops here. Role 1 skips local work and only
            // forwards the template to probes. Any other role applies locally and then returns at
            // the next role check without sending.
            if( NmsUtil.getServerRole() == 0) {
                return 3050;
            }
            elem = DevicePackageHandler.getInstance().getNewDevicePackageContent(typeID, true);
            com.me.opmanager.extranet.remote.communication.fw.DataObject dObj = new com.me.opmanager.extranet.remote.communication.fw.DataObject();
            dObj.setElementData(elem);
            
            if(NmsUtil.getServerRole() != 1) {
                return 3050;
            }
            if(applyToDevices){
                Properties prop = new Properties();
                prop.setProperty("applyToDevices", "true");
                // Properties rejects null values. applyToDevices without deviceSpecificList
                // therefore throws here, and the method returns 3049.
                prop.setProperty("selectedDevicesInProbe", deviceSpecificList);
                dObj.setUserProperties(prop);
            }
            
            // For role 1, the names in selectedDevices are used as probe names, and each receives
            // the same package under code 219.
            for(String probeName : deviceStr ) {
                GetModuleListener.getInstance().sendData("update", dObj, 219, probeName); //No I18N
            }
            
        }
        catch(Exception e){
             e.printStackTrace();
              return 3049;
        }
        finally {
            // shutdown lets the queued AssociateTypeRunnable tasks finish, but nothing waits for
            // them. A 3050 return does not mean the devices are already updated.
            if(executor != null && !executor.isShutdown()) {
                executor.shutdown();
            }
        }
        return 3050;
    }
    /**
     * Returns the given names minus devices that may not move to newCategory or newDT. A category
     * change is refused when either category is in SKIP_CATEGORY_UPDATE, or when the device has an
     * SDN type with a parent ACI. A type change is refused when the new type is SDN, or the old
     * type is SDN with a parent ACI. A null newDT skips the type check.
     */
    public ArrayList<String> getAllowedCatDTDevs(String newCategory, String newDT, String[] deviceStr){
        ArrayList<String> newDeviceList = new ArrayList<>();
        try {
            String devCategory = null;
            String oldDT = null;
            long moID = -1l;
            if(deviceStr.length>0) {
                newDeviceList = new ArrayList(Arrays.asList(deviceStr));
                TopoAPI topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
                for(String devName : deviceStr) {
                    // The device cache is tried first, and the topology lookup by name covers
                    // devices missing from it.
                    DeviceCache device = DeviceCacheHandler.getInstance().getDevice(devName);
                    if (device == null) {
                        Object obj = topoAPI.getByName(devName);
                        if(obj instanceof OpManagerObject)
                        {
                            OpManagerObject opObj = (OpManagerObject) obj;
                            devCategory = opObj.getCategory();
                            ManagedObject mo = (ManagedObject)obj;
                            oldDT = mo.getType();
                            moID = mo.getMoID();
                        }
                    } else {
                        devCategory = device.getCategory();
                        oldDT = device.getDeviceType();
                        moID = device.getMoID();
                    }
                    // newCategory must not be null; a null makes equals throw and ends all checks.
                    if(!newCategory.equals(devCategory))
                        {
                          if (CategoryHandler.SKIP_CATEGORY_UPDATE.contains(newCategory) || CategoryHandler.SKIP_CATEGORY_UPDATE.contains(devCategory) || (ACIUtil.getInstance().isSDNDT(oldDT) && ACIUtil.getInstance().getParentACI(moID) != null)) {
                            newDeviceList.remove(devName);
                        }
                    }
                    if(newDT != null && !newDT.equals(oldDT)) {
                        if(ACIUtil.getInstance().isSDNDT(newDT) || (ACIUtil.getInstance().isSDNDT(oldDT) && ACIUtil.getInstance().getParentACI(moID) != null)) {
                            newDeviceList.remove(devName);
                        }
                    }
                }
            }
        } catch(Exception e) {
            // After an exception, the list is returned as it stands. Devices not yet checked stay
            // in it.
            e.printStackTrace();
        }
        return newDeviceList;
    }
    public int applyInterfaceTemplateToProbes(HttpServletRequest request){
        
        try
        {
            String selectedProbes = request.getParameter("selectedProbes");
            String[] probes = selectedProbes.split(",");
            String typeName = request.getParameter("typeName");
            Long typeId = dbUtil.getintfTemplateID(typeName);
            boolean applyToInterfaces = "true".equals(request.getParameter("applyToInterfaces"));
            String moidList = request.getParameter("moid");
            // typeId is 0 when no template matched typeName or the lookup failed.
            DataObject ifTypeDO = IntfTemplatesDBUtil.getInstance().getInterfaceTemplatesDOForTypeId(typeId);
            Element elem = IntfTemplatesDBUtil.getInstance().interfaceTemplateData(ifTypeDO, request);

            com.me.opmanager.extranet.remote.communication.fw.DataObject dObj = new com.me.opmanager.extranet.remote.communication.fw.DataObject();
            dObj.setElementData(elem);
            if(applyToInterfaces){
                Properties prop = new Properties();
                prop.setProperty("applyToInterfaces", "true");
                prop.setProperty("moidForSelectedInterfaces", moidList);
                dObj.setUserProperties(prop);
            }
            
            for(String probeName : probes ) {
                // Every probe in selectedProbes receives the same template data under code 359. A
                // missing selectedProbes parameter throws and yields 3049.
                GetModuleListener.getInstance().sendData("update", dObj, 359, probeName);
            }
            
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            return 3049;
        }
        return 3050;
    }
    
    public int applyInterfaceTemplate(HttpServletRequest request) {
        List intfList = null; // list of interfaces to apply a selected template
        // The split runs outside the try, so a missing intfName parameter throws out of this
        // method instead of returning 3055.
        String[] moName =  request.getParameter("intfName").split(",");
        intfList = getInterfaceList(moName);
        try{
            TopoAPI tApi = (TopoAPI)OpManagerServerUtil.getAPI("TopoAPI");
            Long ifType1 = new Long(request.getParameter("typeId"));
            // get interface threshold values from InterfaceDefinitionTemplate
            DataObject ifTypeDO = IntfTemplatesDBUtil.getInstance().getInterfaceTemplatesDOForTypeId(ifType1);
            int failureThreshold = 1;
            Row row = ifTypeDO.getRow("InterfaceDefinitionTemplate");
            if(row != null){
                // The threshold stays 1 when the template has no InterfaceDefinitionTemplate row.
                // The cast requires STATUSPOLLFT to hold an Integer.
                failureThreshold = (Integer)row.get("STATUSPOLLFT");
            }
            // Nothing is rolled back. Interfaces handled before an exception keep their changes,
            // and the remaining ones are left untouched.
            if(intfList != null && !intfList.isEmpty())
            {
                int intfListSize = intfList.size();
                for(int i=0;i<intfListSize;i++)
                {
                    SnmpInterface intfObj = null;
                        Map intfDetails = (Map)intfList.get(i);
                        String intfName = (String)intfDetails.get("intfName");
                        // These casts fix what getInterfaceList must supply: MANAGED and
                        // STATUSPOLLENABLED as "true"/"false" strings, STATE and FAILURETHRESHOLD
                        // as Integer, and MOID as Long. A mismatch aborts the whole loop with
                        // 3055.
                        boolean intfManaged = ((String)intfDetails.get("managed")).equals("true");
                        boolean statusPollEnabled = ((String)intfDetails.get("statusPoll")).equals("true");
                        int state = ((Integer)intfDetails.get("state")).intValue();
                        int failureTh = ((Integer)intfDetails.get("failureThreshold")).intValue();
                        String parentNode = intfDetails.get("parentNode").toString();
                        boolean statChanged = false;
                        // remove threshold data for interface
                        if(intfManaged)
                        {
                            statChanged = true;
                            // IntfID is same as ManagedObject MOID
                            IntfTemplatesDBUtil.getInstance().removeAllTemplateDataForInterface( ((Long)intfDetails.get("moid")).longValue());
                        }
                        if(statChanged)   //update the interface details only if the monitoring changed
                        {
                            if(intfObj == null)
                            {
                                intfObj = (SnmpInterface)tApi.getByName(intfName);
                                    if(intfObj ==null)
                                    {
                                        // An interface missing from topology is skipped entirely,
                                        // including its threshold sync below.
                                        continue;
                                    }
                            }
                            intfObj.setManaged(false);
                            intfObj.setStatusPollEnabled(false);
                             tApi.updateObject(intfObj,false,false);
                         }
                         // update failure threshold from interfaceTemplate if value differs
                        if(failureThreshold != failureTh){
                            if(intfObj == null){
                                intfObj = (SnmpInterface)tApi.getByName(intfName);
                            }
                            intfObj.setFailureThreshold(failureThreshold);
                            tApi.updateObject(intfObj,false,false);
                        }
                         // This runs for every listed interface, managed or not. parentNode serves
                         // as the device name for the cache update.
                         updateValuesForTopo(request,(Long)intfDetails.get("moid"), parentNode, ifTypeDO, intfName);
                }
            }

        }
        catch(Exception e)
        {
            e.printStackTrace();
            return 3055;
        }
        return 3056;
    }
    
    /**
     * Builds one map per matching ManagedObject row, keyed by the names applyInterfaceTemplate
     * reads. Names without a row are simply absent. An error yields an empty or partial list.
     */
    public List getInterfaceList(String[] name)
    {
        List intfList = new ArrayList();
        try
        {
            SelectQuery sq = new  SelectQueryImpl(new Table("ManagedObject")); // No I18N
            sq.addSelectColumn(new Column("ManagedObject","NAME")); // No I18N
            sq.addSelectColumn(new Column("ManagedObject","MANAGED")); // No I18N
            sq.addSelectColumn(new Column("ManagedObject","STATUSPOLLENABLED")); // No I18N
            sq.addSelectColumn(new Column("ManagedObject","STATE")); // No I18N
            sq.addSelectColumn(new Column("ManagedObject","MOID")); // No I18N
            sq.addSelectColumn(new Column("ManagedObject","FAILURETHRESHOLD"));
            sq.setCriteria(new Criteria(new Column("ManagedObject","NAME"), name, 8)); // No I18N
            DataObject moDO = DataAccess.get(sq);
            if(!moDO.isEmpty())
            {
                Iterator it = moDO.getRows("ManagedObject"); // No I18N
                while(it.hasNext())
                {
                    Row moRow = (Row)it.next();
                    Map intfDetails = new HashMap(6);
                    intfDetails.put("intfName", moRow.get("NAME")); // No I18N
                    intfDetails.put("managed", moRow.get("MANAGED")); // No I18N
                    intfDetails.put("statusPoll", moRow.get("STATUSPOLLENABLED")); // No I18N
                    intfDetails.put("state", moRow.get("STATE")); // No I18N
                    intfDetails.put("moid", moRow.get("MOID")); // No I18N
                    intfDetails.put("failureThreshold", moRow.get("FAILURETHRESHOLD"));
                    intfList.add(intfDetails);
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return intfList;
    }
    /**
     * Returns 0 both when no template has this name and when the query fails, so callers cannot
     * tell the two apart.
     */
    public long getintfTemplateID(String tempName){
        try {
            SelectQuery sq = new SelectQueryImpl(new Table("InterfaceDefinitionTemplate"));
            sq.addSelectColumn(new Column("InterfaceDefinitionTemplate", "TYPEID")); // No I18N
            Criteria selCrit    = new Criteria(new Column("InterfaceDefinitionTemplate", "NAME"), tempName, 0); // No I18N
            sq.setCriteria(selCrit);
            DataObject dobj = DataAccess.get(sq);
            if(dobj.isEmpty()){
                return 0;
            }
            else{
                return (Long)dobj.getFirstValue("InterfaceDefinitionTemplate", "TYPEID");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }
    public boolean compareAndSaveIntervalData(Boolean checkMonitoring,Boolean checkFailureThreshold,Long intfId,DataObject intfDO,DataObject ifTypeDO,String intfName, boolean checkUtilThreshold, boolean checkErrorThreshold, boolean checkDiscThreshold) {
        boolean toRet = false;
        try{
            Row intfRow = intfDO.getRow("IntfCommonThresholdDetails"); // No I18N
            Row ifTypeRow = ifTypeDO.getRow("DefaultTemplateValues"); // No I18N
            // If the template has no DefaultTemplateValues row, or POLLINTERVAL or
            // FAILURETHRESHOLD is null, this throws. The method then returns false with no poll or
            // row changed.
            Long pollInterval = (Long)ifTypeRow.get("POLLINTERVAL");
            Long failureThreshold = (Long)ifTypeRow.get("FAILURETHRESHOLD");
            // Poll changes go straight to PollAPI and never set toRet, because they are not held
            // in intfDO. The return value covers only the IntfCommonThresholdDetails row.
            if(checkMonitoring){
                    PollAPI pollAPI = (PollAPI)NmsUtil.getAPI("PollAPI"); // To update the poll interval
                    Properties pollProps = new Properties();
                    pollProps.setProperty("parentObj",intfName); // No I18N
                    Vector pds = pollAPI.getObjects("PolledData", pollProps); // No I18N
                    Enumeration en = pds.elements();
                    while(en.hasMoreElements()){
                        PolledData pData = (PolledData)en.nextElement();
                        pData.setPeriod(pollInterval.intValue());
                        pData.setFailureThreshold(failureThreshold.intValue());
                        pData.setWebNMS(null);
                        pData.setOwnerName(null);
                        pollAPI.modifyPoll(pData,false);
                    }
            }
            if(checkFailureThreshold){
                    // The common row is deleted only when all three threshold kinds are being
                    // applied and the template disables every one of them. Any other mix keeps the
                    // row, creating or updating it as needed.
                    if(intfRow != null && checkUtilThreshold && !(Boolean)ifTypeRow.get("UTILTHENABLE") && checkErrorThreshold && !(Boolean)ifTypeRow.get("ERRTHENABLE") && checkDiscThreshold && !(Boolean)ifTypeRow.get("DISCTHENABLE")){                                                    
                        intfDO.deleteRow(intfRow);
                        return true;
                    }
                    else if(intfRow == null){
                        try
                        {
                            Row rowToAdd = new Row("IntfCommonThresholdDetails");
                            rowToAdd.set("ID",intfId);
                            rowToAdd.set("FAILURETHRESHOLD",failureThreshold);
                            intfDO.addRow(rowToAdd);
                            return true;
                        }
                        catch(Exception ex)
                        {
                            ex.printStackTrace();
                            return true;
                        }
                        
                    }
                    else if(!intfRow.get("FAILURETHRESHOLD").equals(failureThreshold)) { //update the failurethreshold
                        intfRow.set("FAILURETHRESHOLD",failureThreshold);
                        intfDO.updateRow(intfRow);
                        toRet = true;
                    }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return toRet;
    }

    private boolean compareAndSaveThresholdValues(Long intfId,DataObject intfDO,DataObject ifTypeDO,String tableName) {
            boolean toRet = false;
            try{
                Row intfRow = intfDO.getRow(tableName);
                Row ifTypeRow = ifTypeDO.getRow(tableName);
                if(ifTypeRow == null)
                {
                    if(intfRow != null) // delete the row
                    {
                        intfDO.deleteRow(intfRow);
                        return true;
                    }
                    return false;
                }
                Float threshold = (Float)ifTypeRow.get("THRESHOLDVALUE");
                Float rearm = (Float)ifTypeRow.get("REARMVALUE");
                String thCondition = (String)ifTypeRow.get("THRESHOLDTYPE");
                if(intfRow == null){ // Add the row
                        Row rowToAdd = new Row(tableName);
                        rowToAdd.set("ID",intfId);
                        rowToAdd.set("THRESHOLDVALUE",threshold);
                        rowToAdd.set("REARMVALUE",rearm);
                        rowToAdd.set("THRESHOLDTYPE",thCondition);
                        intfDO.addRow(rowToAdd);
                        return true;
                }
                else{ // check for differences in threshold values
                            if(!intfRow.get("THRESHOLDVALUE").equals(threshold))
                            {
                                intfRow.set("THRESHOLDVALUE",threshold);
                                intfDO.updateRow(intfRow);
                                toRet = true;
                            }
                            if(!intfRow.get("REARMVALUE").equals(rearm))
                            {
                                intfRow.set("REARMVALUE",rearm);
                                intfDO.updateRow(intfRow);
                                toRet = true;
                            }
                            if(!intfRow.get("THRESHOLDTYPE").equals(thCondition))
                            {
                                intfRow.set("THRESHOLDTYPE",thCondition);
                                intfDO.updateRow(intfRow);
                                toRet = true;
                            }                
                  }
            }catch(Exception e){
                    e.printStackTrace();
            }
            return toRet;
        }    
    public void updateValuesForTopo(HttpServletRequest reqParams,Long intfId,String deviceName, DataObject ifTypeDO,String intfName)
    {
        try{
            boolean checkUtilThreshold = "true".equals(reqParams.getParameter("checkApplyUtil"));
            boolean checkErrorThreshold = "true".equals(reqParams.getParameter("checkApplyError"));
            boolean checkDiscThreshold = "true".equals(reqParams.getParameter("checkApplyDisc"));
            DataObject intfDO = IntfTemplatesDBUtil.getInstance().getInterfaceTemplateDOForInterface(intfId);
                
            boolean updateInDB  =false;                
            // Each step below edits intfDO only in memory and reports whether it changed anything.
            // Their combined result decides the single database write at the end.
            updateInDB =    compareAndSaveIntervalData(Boolean.valueOf("true".equals(reqParams.getParameter("checkMonitoring"))),Boolean.valueOf("true".equals(reqParams.getParameter("checkFailureThreshold"))),intfId,intfDO,ifTypeDO,intfName,checkUtilThreshold,checkErrorThreshold,checkDiscThreshold);
            if(checkUtilThreshold)
            {
                // The call is placed before "|| updateInDB" so it always runs. With the operands
                // reversed, short-circuiting would skip this sync once an earlier step had
                // reported a change.
                updateInDB = compareAndSaveUtilThresholdValues(intfId,intfDO,ifTypeDO,"IntfUtilThreshold","IntfTempUtilThreshold") || updateInDB; // No I18N
            }
            if(checkErrorThreshold)
            {
                    updateInDB = compareAndSaveErrorThresholdValues(intfId,intfDO,ifTypeDO,"IntfErrorThreshold","IntfTempErrorThreshold") || updateInDB; // No I18N
            }
            if(checkDiscThreshold)
            {
                    updateInDB = compareAndSaveDiscThresholdValues(intfId,intfDO,ifTypeDO,"IntfDiscThreshold","IntfTempDiscThreshold") || updateInDB; // No I18N
            }            
            // The device cache is refreshed only after DataAccess.update returns. A failed write
            // therefore leaves both the database and the cache with the old values.
            if(updateInDB){
                DataAccess.update(intfDO);
                // Update interface details in DeviceCacheHandler as well
                DeviceCacheHandler.getInstance().updateIntfThresholdDetails(deviceName,intfId,intfDO);
            }         
                }catch(Exception e)
                {
                    e.printStackTrace();
                }
    }    
    /**
     * Returns a Vector of two parallel Vectors. Index 0 holds MIBMODNAME_TRAPNAME and index 1 the
     * bare TRAPNAME from the same row; module A with trap B gives "A_B" and "B" at the same
     * position. On error it holds whatever was added before the failure.
     */
    public java.util.Vector getMibNames() {
        java.util.Vector resultVec = null;
        java.util.Vector actualTrapNames = null;
        java.util.Vector trapNames = null;
        Statement s = null;
        ResultSet rs = null;
        String query = null;
        try {

            resultVec = new java.util.Vector();
            actualTrapNames = new java.util.Vector();
            trapNames = new java.util.Vector();
            String dbType = PureServerUtils.getDatabaseName();
            s = ConnectionPool.getInstance().getConnection().createStatement();
            // MySQL and PostgreSQL join strings with CONCAT, MSSQL with +. Any other database name
            // leaves query null.
            if (dbType.equals("MYSQL") || dbType.equals("POSTGRESQL")) {
                query = "SELECT CONCAT(MIBMODNAME,'_',TRAPNAME),TRAPNAME FROM MIBDETAILS"; // No I18N
            } else if(dbType.equals("MSSQL")) {
                query = "SELECT (MIBMODNAME + '_' + TRAPNAME),TRAPNAME FROM MIBDETAILS";
            }
            rs = getResultSet(query);
            while (rs.next()) {
                actualTrapNames.addElement(rs.getString(1));
                trapNames.addElement(rs.getString(2));
            }
            resultVec.addElement(actualTrapNames);
            resultVec.addElement(trapNames);
        } catch (Exception e) {
            e.printStackTrace();
        }
        finally{
            try{
                if(rs != null)
                    rs.close();
                if(s != null)
                    s.close();
            }catch(Exception ex){
                ex.printStackTrace();
            }
        }
        return resultVec;
    }    
  /**
   * Inserts one ProfileCriteria row and returns its CRITERIAID, or null if the insert fails. A
   * null name is stored as "GLOBAL".
   */
  public Long setProfileCriteria(String  criteriaName){
            DataObject dataObj = new WritableDataObject();
            try 
            {
                TableDefinition tableDefn = MetaDataUtil.getTableDefinitionByName("ProfileCriteria");
                List<String> list = tableDefn.getColumnNames();
                Row critRow = new Row("ProfileCriteria"); // No I18N
                if(criteriaName == null)
                {
                    criteriaName = "GLOBAL"; // No I18N
                }
                critRow.set("CRITERIANAME", criteriaName);
                critRow.set("STATUSPOLL", "3");
                // Column names come from table metadata, so every column other than the ID, name,
                // description and STATUSPOLL gets "no" without being listed here.
                for(String columnName : list)
                {
                    if(!((columnName.equals("CRITERIAID")) || (columnName.equals("CRITERIANAME"))                      // No I18N
                                            || (columnName.equals("CRITERIADESCRIPTION")) || (columnName.equals("STATUSPOLL"))))   // No I18N
                    {
                        critRow.set(columnName, "no");
                    }
                }
                dataObj.addRow(critRow);
                DataAccess.add(dataObj);            
                // CRITERIAID is never set above, so it is read back from the row after
                // DataAccess.add has filled it in.
                return (Long)dataObj.getRow("ProfileCriteria").getOriginalValue("CRITERIAID");
            }
            catch (Exception ex) {
               ex.printStackTrace();                
            }
          return null;              
          }
}
