package com.adventnet.me.opmanager.server.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.AlterTableQueryImpl;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsLogMgr;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.opmanager.extranet.remote.communication.fw.MonitorNotifier;
import com.me.opmanager.server.util.CustomFieldsDDGenerator;

import java.sql.Connection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/** 
 * This class does all the hardwork related to Fields collection
 * This goes on with a initialisation, later on all works on the fields are
 * done by this common handle
 * There would be only one single instance of this file
 */
public class CustomFieldsUtil
{
    
    private static CustomFieldsUtil handle = null;
    private static TopoAPI tApi = null;
    
    /** 
     * This initialize function creates an instance of this class
     * @return handle returns an instance of this CustomFieldsUtil class
     */
    public static synchronized CustomFieldsUtil getInstance()
    {
        // Blocks every caller, while holding the class lock, until the TopoAPI service is
        // registered, polling every 100 ms. It never gives up.
        while(tApi == null){
            tApi = (TopoAPI)NmsUtil.getAPI("TopoAPI");
            try{ Thread.sleep(100);} catch(Exception exp){exp.printStackTrace();}
        }
        OpManagerLogger.printLog(4,"Inside CustomFieldsUtil");
        // The lazy creation is safe only because the method is synchronized.
        if(handle==null){
            handle=new CustomFieldsUtil();
        }
        return handle;
    }
    
    /** 
     * The function <B>addNewField</B> adds the newly added field in the common repository table
     * <B>CustomFieldsDefinition</B> with the assiciate object type
     * @param fieldName display name given by the user to the field added
     * @param dataType can be any one among [text, numeric, date]
     * @param fieldLength valid only if the dataType is [text]
     * @param description describes the purpose of the field added
     * @param objectType represents the entities which this field is supposed to be apllied on
     * @throws Exception if data manipulation fails due to some reason
     */
    public void addNewField(String fieldName,String dataType,Integer fieldLength,String description,Integer objectType) throws Exception
    {
        DataObject addFieldDO=new WritableDataObject();
        Row addFieldRow=new Row("CustomFieldsDefinition");
        addFieldRow.set("FIELDNAME",fieldName);
        addFieldRow.set("OBJECTTYPE",objectType);
        addFieldRow.set("DATATYPE",dataType);
        // Only Text fields carry a length. Numeric and Date rows leave FIELDLENGTH null, and getId
        // relies on that when matching slots.
        if(fieldLength!=null){
            addFieldRow.set("FIELDLENGTH",fieldLength);
        }
        // A blank or whitespace-only description is replaced, so the column never holds the user's
        // empty text.
        if(description!=null && !description.trim().equals(""))
        {
            addFieldRow.set("DESCRIPTION",description);
        }
        else{
            addFieldRow.set("DESCRIPTION",NmsUtil.GetString(" "));
        }
        addFieldRow.set("FIELDTYPEID",new Integer(2));
        addFieldDO.addRow(addFieldRow);
        // The definition must be stored before associateIt, which reads its generated ID back by
        // name and object type.
        DataAccess.add(addFieldDO);
        OpManagerLogger.printLog(4,"Custom Field added. GetModuleListener.sendData called! fieldName:"+fieldName+" dataType:"+dataType+" fieldLength:"+fieldLength+" objectType:"+objectType);
        // Every change here is also pushed to the other servers with the same message code, so
        // their tables stay in step.
        GetModuleListener.getInstance().sendData("add", addFieldDO, 321, null);
        associateIt(fieldName,dataType,objectType,fieldLength);
    }
    /** 
     * The function <B>associateIt</B> does the following:
     * <pre>step1: finds whether there is a free entry in the <B>FieldsMetaData</B> table
     * if not adds a new entry in <B>FieldsMetaData</B> table and adds a column in the <B>CustomFieldsForDevices</B> or
     * <B>CustomFieldsForInterfaces</B> as per the object type and returns the ID of the newly added entry
     * step2: by using the <B>CustomFieldId</B> that came as argument and <B>ID</B> of the metadata table
     * this function adds a new entry in the <B>RelationshipTable</B> table
     * step3:using the <B>ID</B> generated in <B>FieldsMetaData</B>, this function enters the ocupied field information in <B>occupiedCFs</B> table
     * </pre>
     * @see com.adventnet.me.opmanager.server.util.CustomFieldsUtil#addToOccupiedCFsTable(java.lang.Integer)
     * @param customFieldId ID that was added newly in the CFD table pertaining to the new field added
     * @throws Exception if data population fails due to some reason
     */
    public void associateIt(Integer customFieldId) throws Exception
    {
        // Re-reads the stored definition so a field already defined can be linked to a storage
        // slot without passing its details again.
        Criteria crit=new Criteria(new Column("CustomFieldsDefinition","CUSTOMFIELDID"),customFieldId,QueryConstants.EQUAL);

        SelectQueryImpl customFieldIdSQI=new SelectQueryImpl(new Table("CustomFieldsDefinition"));
        customFieldIdSQI.addSelectColumn(new Column("CustomFieldsDefinition","*"));
        customFieldIdSQI.setCriteria(crit);
        DataObject cfIdDO=DataAccess.get(customFieldIdSQI);

        String fieldName=(String)cfIdDO.getFirstValue("CustomFieldsDefinition","FIELDNAME");
        Integer objectType=(Integer)cfIdDO.getFirstValue("CustomFieldsDefinition","OBJECTTYPE");
        String dataType=(String)cfIdDO.getFirstValue("CustomFieldsDefinition","DATATYPE");
        Integer fieldLength=null;
        // FIELDLENGTH stays null for non-Text fields. That null must reach getId unchanged,
        // because null and non-null lengths are matched differently.
        if(cfIdDO.getFirstValue("CustomFieldsDefinition","FIELDLENGTH")!=null){
            fieldLength=(Integer)cfIdDO.getFirstValue("CustomFieldsDefinition","FIELDLENGTH");
        }
        associateIt(fieldName,dataType,objectType,fieldLength);
    }
    /** 
     * The function <B>associateIt</B> does the following:
     * <pre>step1: finds whether there is a free entry in the <B>FieldsMetaData</B> table
     * if not adds a new entry in <B>FieldsMetaData</B> table and adds a column in the <B>CustomFieldsForDevices</B> or
     * <B>CustomFieldsForInterfaces</B> as per the object type and returns the ID of the newly added entry
     * step2: by using the <B>CustomFieldId</B> of the given field and <B>ID</B> of the metadata table
     * this function adds a new entry in the <B>RelationshipTable</B> table
     * step3:using the <B>ID</B> generated in <B>FieldsMetaData</B>, this function enters the ocupied field information in <B>occupiedCFs</B> table
     * </pre>
     * @see com.adventnet.me.opmanager.server.util.CustomFieldsUtil#addToRelationshipTable(java.lang.Integer, java.lang.Integer)
     * @see com.adventnet.me.opmanager.server.util.CustomFieldsUtil#addToOccupiedCFsTable(java.lang.Integer)
     * @param fieldName display name of the field added
     * @param dataType takes any one among [Text, Date, Numeric]
     * @param objectType takes any one among [Device, Interface] of an OpManager object
     * @param fieldLength takes valid value only if the dataType is [Text]
     * @throws Exception if data population fails due to some reason
     */
    private void associateIt(final String fieldName,final String dataType,final Integer objectType,final Integer fieldLength) throws Exception
    {
        // The definition row must already exist, because its ID is looked up again by name and
        // object type. With two definitions sharing both, only the first one found is linked.
        final Integer customFieldId=getCustomFieldId(fieldName,objectType);
        // This may add a FieldsMetaData row and a new table column, or alter an existing column,
        // before any link row is written.
        final Integer id=getId(dataType,objectType,fieldLength);
        
        NmsLogMgr.OPMMISC.log("Inside CustomFieldsDBUtil-associateIt the field added in addToRelationshipTable&addToOccupiedCFsTable has CFID>:"+customFieldId+" ID>:"+id,4);
        
        // The slot is linked to the field first and only then marked occupied in OccupiedCFs. That
        // mark is what stops getId from handing out the same ID again.
        addToRelationshipTable(customFieldId,id);
        addToOccupiedCFsTable(id);
    }
    /** 
     * The function <B>dissociateIt</B> does the following:
     * <pre>step1: the deletion of field is done in <B>RelationshipTable</B> using the CustomFieldId
     * step2: the relevant data in <B>OccupiedCFs</B> using <B>ID</B> of FMD pertaining to the CustomFieldId in RELATIONSHIP table
     * step3: modifying the aliasName used in <B>FieldsMetaData</B> with its corresponding column option
     * in the <B>CustomFieldsForDevices</B> or <B>CustomFieldsForInterfaces</B>, to make it null
     * </pre>
     * @param customFieldId ID that was added newly in the CFD table pertaining to the new field added
     * @param tableName the name of the table to be updated
     * @throws Exception if data population fails due to some reason
     */
    public void dissociateIt(final Integer customFieldId,final String tableName) throws Exception
    {
        // Assumes the field is associated. Without a RelationshipTable row, id is null and the
        // alias lookup fails.
        DataObject dobj=DataAccess.get("RelationshipTable",new Criteria(new Column("RelationshipTable","CUSTOMFIELDID"),customFieldId,QueryConstants.EQUAL));
        final Integer id=(Integer)dobj.getFirstValue("RelationshipTable","ID");
        DataObject dobj1=DataAccess.get("FieldsMetaData",new Criteria(new Column("FieldsMetaData","ID"),id,QueryConstants.EQUAL));
        final String aliasName=(String)dobj1.getFirstValue("FieldsMetaData","ALIASNAME");
        UpdateQuery updateQuery=new UpdateQueryImpl(tableName);
        // The update has no criteria, so the column is cleared in every row of the table. A slot
        // reused later then starts empty.
        updateQuery.setUpdateColumn(aliasName,null);
        
        // Values are cleared before the slot is freed, so another field can never see this field's
        // data.
        DataAccess.update(updateQuery);
        sendUpdateQueryToAll(updateQuery);
        // Deleting the OccupiedCFs row is what makes the slot free again for getId.
        DataAccess.delete(new Criteria(new Column("OccupiedCFs","ID"),id,QueryConstants.EQUAL));
        sendDeleteCriteriaToAll(new Criteria(new Column("OccupiedCFs","ID"),id,QueryConstants.EQUAL));
        DataAccess.delete(new Criteria(new Column("RelationshipTable","CUSTOMFIELDID"),customFieldId,QueryConstants.EQUAL));
        sendDeleteCriteriaToAll(new Criteria(new Column("RelationshipTable","CUSTOMFIELDID"),customFieldId,QueryConstants.EQUAL));
    }
    /**
     * This function sends the delete criteria across all servers
     */
    private void sendDeleteCriteriaToAll(final Criteria crit) //GetModuleListener.sendData for del
    {
        GetModuleListener.getInstance().sendData("delete", crit, 321, null);
    }
    /**
     * This function send the update query across all servers
     */
    private void sendUpdateQueryToAll(final UpdateQuery updateQry) //GetModuleListener.sendData for update column to null
    {
        GetModuleListener.getInstance().sendData("updateQuery", updateQry, 321, null);
    }
    /**
     * This function marks the given FieldsMetaData ID as occupied in the OccupiedCFs table
     */
    private void addToOccupiedCFsTable(final Integer id) throws Exception//GetModuleListener.sendData for add..
    {
        DataObject newFieldDO=new WritableDataObject();
        Row newFieldRow=new Row("OccupiedCFs");
        newFieldRow.set("ID",id);
        newFieldDO.addRow(newFieldRow);

        DataAccess.add(newFieldDO);
        GetModuleListener.getInstance().sendData("add", newFieldDO, 321, null);
    }
    /**
     * This function adds the newly formed relation between the fields details and customFieldId in to the 
     * RelationShip table
     */
    private void addToRelationshipTable(final Integer customFieldId,final Integer id) throws Exception//GetModuleListener.sendData for add..
    {
        DataObject newRelationDO=new WritableDataObject();
        Row newRelationRow=new Row("RelationshipTable");
        newRelationRow.set("CUSTOMFIELDID",customFieldId);
        newRelationRow.set("ID",id);
        newRelationDO.addRow(newRelationRow);

        DataAccess.add(newRelationDO);
        GetModuleListener.getInstance().sendData("add", newRelationDO, 321, null);
    }
    /**
     * This API gets the ID of the free occupant in the FieldsMetaData
     * and if it is unavailable it returns with the PK of FieldsMetaData after adding a new column name
     * in the query with its relative option nameing with UDFi(Numerical Suffix expression gets incremented eachtime)
     * and an entry into the FieldsMetaData
     * @throws Exception 
     */
    private Integer getId(final String dataType,final Integer objectType,final Integer fieldLength) throws Exception
    {
        // A slot is reusable only when data type, object type and length all match and it has no
        // OccupiedCFs row.
        final Criteria crit=new Criteria(new Column("FieldsMetaData","DATATYPE"),dataType,QueryConstants.EQUAL);
        final Criteria crit1=crit.and(new Column("FieldsMetaData","OBJECTTYPE"),objectType,QueryConstants.EQUAL);
        Criteria crit2=null;
        // A null length (Numeric fields) is matched with the same equality operator used for the
        // other columns. A given length uses a different comparison operator.
        if(fieldLength==null){
            crit2=crit1.and(new Column("FieldsMetaData","FIELDLENGTH"),fieldLength,QueryConstants.EQUAL);
        }
        else{
            crit2=crit1.and(new Column("FieldsMetaData","FIELDLENGTH"),fieldLength,QueryConstants.GREATER_EQUAL);
        }
        // With the outer join on OccupiedCFs below, a null OccupiedCFs.ID selects only metadata
        // rows that no field is using.
        Criteria crit3=crit2.and(new Column("OccupiedCFs","ID"),null,QueryConstants.EQUAL);
        
        SelectQueryImpl idSQI=new SelectQueryImpl(new Table("FieldsMetaData"));
        idSQI.addSelectColumn(new Column("FieldsMetaData","ID"));
        final Criteria crit4=new Criteria(new Column("FieldsMetaData","ID"),new Column("OccupiedCFs","ID"),QueryConstants.EQUAL);
        idSQI.addJoin(new Join("FieldsMetaData","OccupiedCFs",crit4,Join.LEFT_JOIN));
        idSQI.setCriteria(crit3);
        DataObject idDO=DataAccess.get(idSQI);
        DataObject dobj=null;
        final int objType=objectType.intValue();
        // Preferred path: reuse a free slot with a matching shape, so no schema change is needed.
        if(!idDO.isEmpty()){
            NmsLogMgr.OPMMISC.log("Inside CustomFieldsDBUtil-getID the ID is free n to ber returned is>:"+idDO.getFirstValue("FieldsMetaData","ID"),4);
            return (Integer)idDO.getFirstValue("FieldsMetaData","ID");
        }else if((dataType.equals("Text") || dataType.equals("Date")) &&(!(dobj=isTableModification(objectType,dataType)).isEmpty())){
            String columnToBeModified=(String)dobj.getFirstValue("FieldsMetaData","ALIASNAME");
            final Integer id=(Integer)dobj.getFirstValue("FieldsMetaData","ID");
            NmsLogMgr.OPMMISC.log("Inside CustomFieldsDBUtil-getID just updation of FMD table n alteration of CF4DrI table with ID>"+id,4);
            // The metadata row is updated before the column is altered, so both describe the new
            // length.
            updateFieldsMetadataTable(id,columnToBeModified,objectType,dataType,fieldLength);
            // Object type 1 maps to the device table. Every other value maps to the interface
            // table.
            if(objType==1){
                alterObjectLevelTable("CustomFieldsForDevices",columnToBeModified,dataType,fieldLength);
            }
            else{
                alterObjectLevelTable("CustomFieldsForInterfaces",columnToBeModified,dataType,fieldLength);
            }
            return id;
        }
        else{
            if(objType==1){
                NmsLogMgr.OPMMISC.log("Inside CustomFieldsDBUtil-getID addNewEntryInFieldsMetaDataTable is called with table CF4D",4);
                addNewEntryInFieldsMetaDataTable(objectType,dataType,fieldLength,"CustomFieldsForDevices");
            }
            else{
                NmsLogMgr.OPMMISC.log("Inside CustomFieldsDBUtil-getID addNewEntryInFieldsMetaDataTable is called with table CF4I",4);
                addNewEntryInFieldsMetaDataTable(objectType,dataType,fieldLength,"CustomFieldsForInterfaces");
            }
        }
        // After a new row is added, this recursive call finds it as a free, matching slot and
        // returns its generated ID. If the insert did not produce a matching row, the recursion
        // does not stop.
        return getId(dataType,objectType,fieldLength);
    }
    /**
     * This function does alteration of the object table level(CF4D/CF4I) to the modified column
     * and updates the field length in the DD
     */
    private void alterObjectLevelTable(final String tableName,final String aliasName,final String dataType,final Integer fieldLength) throws Exception
    {
        NmsLogMgr.OPMMISC.log("Inside CustomFieldsDBUtil-alterObjectLevelTable..tableName:"+tableName+" columnToBeModified:"+aliasName+" dataType:"+dataType+" fieldLength:"+fieldLength,4);
        // The column is always altered to CHAR with the given length. This is only reached for
        // Text or Date fields.
        AlterTableQuery alterQuery=new AlterTableQueryImpl(tableName,aliasName,2);
        alterQuery.setColumnName(aliasName);
        alterQuery.setDataType("CHAR");
        alterQuery.setMaxLength(fieldLength);
        
        DataAccess.alterTable(alterQuery);
        // The data dictionary is kept in step with the database column. fieldLength+"" turns a
        // null length into the text "null".
        new CustomFieldsDDGenerator().updateFieldLengthInDD(aliasName,fieldLength+"",tableName);
        // Peer servers are told to apply the same alteration, tagged "ObjectLevel" to tell it
        // apart from the new-column case.
        GetModuleListener.getInstance().sendData("alter", tableName, aliasName, dataType, fieldLength, 321, null, "ObjectLevel");
    }
    /**
     * This function updates the FieldsMetadata with the new dataType,objectType specified
     */
    private void updateFieldsMetadataTable(Integer id,String aliasName,Integer objectType,String dataType,Integer fieldLength) throws Exception
    {
        DataObject dobj=DataAccess.get("FieldsMetaData",new Criteria(new Column("FieldsMetaData","ID"),id,QueryConstants.EQUAL));
        Row row=new Row("FieldsMetaData");
        row.set("ID",id);
        row.set("ALIASNAME",aliasName);
        row.set("OBJECTTYPE",objectType);
        row.set("DATATYPE",dataType);
        row.set("FIELDLENGTH",fieldLength);
        dobj.updateRow(row);
        // The clone is taken before DataAccess.update, and that clone is what is broadcast to the
        // other servers.
        DataObject cloneDO=(DataObject)dobj.clone();
        DataAccess.update(dobj);
        GetModuleListener.getInstance().sendData("update", cloneDO, 321, null);
    }
    /**
     * This function creates a entry in the FieldsMetaData table depending on the args with AliasName
     */
    private void addNewEntryInFieldsMetaDataTable(Integer objectType,String dataType,Integer fieldLength,String tableName) throws Exception
    {
        // The alias number comes from the count of metadata rows for this object type. For
        // example, 3 existing rows give UDF4. Rows are never removed here, so the count only
        // grows. getCount returns 0 on failure, which would give UDF1 again.
        int columnCount=getCount(objectType);
        // Aliases are numbered per object type, so UDF1 can exist in both the device and the
        // interface table.
        String aliasName="UDF"+(columnCount+1);
        DataObject dobj=new WritableDataObject();
        Row row=new Row("FieldsMetaData");
        row.set("ALIASNAME",aliasName);
        row.set("OBJECTTYPE",objectType);
        row.set("DATATYPE",dataType);
        if(fieldLength!=null){
            row.set("FIELDLENGTH",fieldLength);
        }
        dobj.addRow(row);
        // The metadata row is stored before the column exists. If the later ALTER fails, the row
        // stays behind, unoccupied.
        DataAccess.add(dobj);
        GetModuleListener.getInstance().sendData("add", dobj, 321, null);
        addNewColumnInObjectLevelTable(aliasName,fieldLength,dataType,tableName);
    }
    /**
     * This function add a new column in the respective object level tables depending on their previous field count
     */
    private void addNewColumnInObjectLevelTable(String aliasName,Integer fieldLength,String dataType,String tableName) throws Exception
    {
        NmsLogMgr.OPMMISC.log("Inside CustomFieldsDBUtil-addNewColumnInObjectLevelTable..tableName:"+tableName+" columnToBeModified:"+aliasName+" dataType:"+dataType+" fieldLength:"+fieldLength,4);
        AlterTableQuery alterQuery=new AlterTableQueryImpl(tableName,aliasName,1);
        alterQuery.setColumnName(aliasName);
        // Numeric fields become nullable DOUBLE columns with no length. Text and Date both become
        // CHAR with the given length.
        if(dataType.equals("Numeric")){
            alterQuery.setDataType("DOUBLE");
        }
        else{
            alterQuery.setDataType("CHAR");
            alterQuery.setMaxLength(fieldLength);
        }
        alterQuery.setNullable(true);
        DataAccess.alterTable(alterQuery);
        // As with the alter path, a null length reaches the dictionary as the text "null".
        new CustomFieldsDDGenerator().addNewColumnInDD(aliasName,dataType,fieldLength+"",tableName);
        GetModuleListener.getInstance().sendData("alter", tableName, aliasName, dataType, fieldLength, 321, null, "NewColumn");
    }
    /**
     * This function deletes the field definition and, if it is associated, frees its metadata entry
     * and clears its column in the given object level table
     * @param customFieldId ID of the field to be deleted
     * @param tableName the object level table whose column has to be cleared
     */
    public void deleteField(Integer customFieldId,String tableName) throws Exception
    {
        NmsLogMgr.OPMMISC.log("Inside CustomFieldsDBUtil-deleteField the CFID is.. "+customFieldId,4);
        // The link must be read before the definition is deleted, or the slot to free cannot be
        // found.
        DataObject dobj=DataAccess.get("RelationshipTable",new Criteria(new Column("RelationshipTable","CUSTOMFIELDID"),customFieldId,QueryConstants.EQUAL));
        //deleting from CFD and all correspnding tables
        DataAccess.delete("CustomFieldsDefinition",new Criteria(new Column("CustomFieldsDefinition","CUSTOMFIELDID"),customFieldId,QueryConstants.EQUAL));
        sendDeleteCriteriaToAll(new Criteria(new Column("CustomFieldsDefinition","CUSTOMFIELDID"),customFieldId,QueryConstants.EQUAL));
        // A field with no link only loses its definition, and no column is touched.
        if(!dobj.isEmpty()){
            final Integer id=(Integer)dobj.getFirstValue("RelationshipTable","ID");
            DataObject dobj1=DataAccess.get("FieldsMetaData",new Criteria(new Column("FieldsMetaData","ID"),id,QueryConstants.EQUAL));
            final String aliasName=(String)dobj1.getFirstValue("FieldsMetaData","ALIASNAME");
            DataAccess.delete("OccupiedCFs",new Criteria(new Column("OccupiedCFs","ID"),id,QueryConstants.EQUAL));
            sendDeleteCriteriaToAll(new Criteria(new Column("OccupiedCFs","ID"),id,QueryConstants.EQUAL));
            DataAccess.delete("RelationshipTable",new Criteria(new Column("RelationshipTable","CUSTOMFIELDID"),customFieldId,QueryConstants.EQUAL));
            sendDeleteCriteriaToAll(new Criteria(new Column("RelationshipTable","CUSTOMFIELDID"),customFieldId,QueryConstants.EQUAL));
            // As in dissociateIt, this clears the column for every row in the table.
            UpdateQuery updateQuery=new UpdateQueryImpl(tableName);
            updateQuery.setUpdateColumn(aliasName,null);
            DataAccess.update(updateQuery);
            OpManagerLogger.printLog(4,"Custom Field Deleted. GetModuleListener.sendData called! field id:"+customFieldId);
            sendUpdateQueryToAll(updateQuery);
            // Group listeners are notified only when the system setting is the string "true",
            // ignoring case. A missing setting counts as false.
            if(Boolean.valueOf((String) OpManagerServerUtil.systemSettingsProps.get("UPDATE_GROUP_ON_CF_UPDATE"))){
                //to update in the group alert executor
                CustomFieldsUpdateObservable.getInstance().notify("CustomFieldDeleted");
            }
        }
    }
    /**
     * This function will update rows of values of the each fields that a device has
     * @param deviceName name of the device for which details has to be updated
     * @param propsToUpdate its values are Properties holding the field's ALIASNAME, DATATYPE and the value keyed by the aliasName
     */
    public void updateFieldsForThisDevice(final String tableName,final String deviceName,final Map propsToUpdate) throws Exception
    {
        // The existing device row is loaded so that only the given columns change.
        DataObject dobj=DataAccess.get(tableName,new Criteria(new Column(tableName,"DEVICENAME"),deviceName,QueryConstants.EQUAL));
        Row row=new Row(tableName);
        row.set("DEVICENAME",deviceName);
        
        Iterator it=propsToUpdate.entrySet().iterator();
        while(it.hasNext()){
            Map.Entry e=(Map.Entry)it.next();
            Properties nextElement=(Properties)e.getValue();
            String aliasName=nextElement.getProperty("ALIASNAME");
            String fieldValue=nextElement.getProperty(aliasName);
            // Blank values are skipped, not written as null, so this method cannot clear a stored
            // value.
            if(fieldValue==null || fieldValue.trim().equals("")){
                continue;
            }
            // Numeric values are parsed as Double. Text that is not a number throws
            // NumberFormatException and stops the whole update.
            if(nextElement.getProperty("DATATYPE").equals("Numeric")){
                row.set(aliasName,new Double(nextElement.getProperty(aliasName)));//incase if we are to store double values in number format in db
            }
            else{
                row.set(aliasName,nextElement.getProperty(aliasName));
            }
        }
        // A row with only DEVICENAME and the changed columns is merged into the loaded row. This
        // relies on DEVICENAME identifying it.
        dobj.updateRow(row);
        // The clone taken before the update is what gets sent to the monitors.
        DataObject cloneDo=(DataObject)dobj.clone();
        DataAccess.update(dobj);
        MonitorNotifier.sendData(cloneDo, 337, 1);
    }
    /**
     * This function will add the fields for a new device in respective tables
     * @param deviceName name of the device for which details has to be added
     * @param propsToAdd its values are Properties holding the field's ALIASNAME, DATATYPE and the value keyed by the aliasName
     */
    public void addFieldsForThisDevice(final String tableName,final String deviceName,final Map propsToAdd) throws Exception
    {
        DataObject dobj=new WritableDataObject();
        Row row=new Row(tableName);
        row.set("DEVICENAME",deviceName);
        
        Iterator it=propsToAdd.entrySet().iterator();
        while(it.hasNext()){
            Map.Entry e=(Map.Entry)it.next();
            Properties nextElement=(Properties)e.getValue();
            String aliasName=nextElement.getProperty("ALIASNAME");
            String fieldValue=nextElement.getProperty(aliasName);
            // Blank values are left out, so those columns start as null in the new row.
            if(fieldValue==null || fieldValue.trim().equals("")){
                continue;
            }
            if(nextElement.getProperty("DATATYPE").equals("Numeric")){
                row.set(aliasName,new Double(nextElement.getProperty(aliasName)));// incase if we were to store double in number format in db
            }
            else{
                row.set(aliasName,nextElement.getProperty(aliasName));
            }
        }
        dobj.addRow(row);
        DataAccess.add(dobj);
        MonitorNotifier.sendData(dobj, 337);
    }
    /**
     * This API gives the count of the rows prsent in FMD table
     * @return it returns the count of the number of fields associated with a object
     */
    private int getCount(Integer objectType) throws Exception
    {
        Connection conn = null;
        DataSet ds = null;
        try {
            RelationalAPI relAPI = RelationalAPI.getInstance();
            SelectQueryImpl sqi = new SelectQueryImpl(new Table("FieldsMetaData"));

            // Counts all metadata rows for the object type, occupied or not, so the next alias
            // number stays unique.
            Column crit1 = new Column(null, "*").count();
            crit1.setColumnAlias("COLUMN_COUNT");
            sqi.addSelectColumn(crit1);
            sqi.setCriteria(new Criteria(new Column("FieldsMetaData","OBJECTTYPE"),objectType,QueryConstants.EQUAL));

            conn = relAPI.getConnection();
            ds = relAPI.executeQuery(sqi, conn);
            // An empty result or any exception returns 0. Callers cannot tell this apart from "no
            // fields yet".
            if (ds.next()) {
                return ((Integer)ds.getValue("COLUMN_COUNT")).intValue();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            return 0;
        } finally {
            if (ds != null) {
                ds.close();
            }
            if (conn != null) {
                conn.close();
            }
        }
        return 0;
    }
    /**
     * This API deletes the custom field details of a device
     */
    public void deleteDeviceDetails(String nodeName)
            throws Exception
    {
        // Interface rows are removed only when the device itself has a custom field row.
        if(CustomFieldsDBUtil.getInstance().isItUpdateForThisDevice(nodeName,"CustomFieldsForDevices")){
            DataAccess.delete(new Criteria(new Column("CustomFieldsForDevices","DEVICENAME"),nodeName,QueryConstants.EQUAL));
            MonitorNotifier.sendDeleteCriteria(new Criteria(new Column("CustomFieldsForDevices","DEVICENAME"),nodeName,QueryConstants.EQUAL),337);
            handleInterfaceDeletion(nodeName);
        }
    }
    /**
     * This API is used for deleting all custom ficld details of the interface objects for an
     * already deleted device.
     */
    private void handleInterfaceDeletion(String nodeName){
        Properties matchCriteria = new Properties();
        matchCriteria.setProperty("parentNode",nodeName);
        Vector interfaceObjects = null;
        try{
            interfaceObjects = tApi.getObjectNamesWithProps(matchCriteria);
            OpManagerLogger.printLog(4,"CustomFieldsDBUtil::handleInterfaceDeletion::Interface objects :"+interfaceObjects);
            if(interfaceObjects != null && !interfaceObjects.isEmpty()){
                int i = 0;
                // The array is sized for every interface, but only those with rows are filled. The
                // unused tail entries stay null.
                String[] ifsToDelete = new String[interfaceObjects.size()];
                Enumeration en = interfaceObjects.elements();
                while(en.hasMoreElements()){
                    String ifToBeDeleted = (String)en.nextElement();
                    if(CustomFieldsDBUtil.getInstance().isItUpdateForThisDevice(ifToBeDeleted,"CustomFieldsForInterfaces")){
                        ifsToDelete[i] = ifToBeDeleted;
                        i++;
                    }
                }
                // All matching interface rows are removed in one delete and one notification.
                DataAccess.delete(new Criteria(new Column("CustomFieldsForInterfaces","DEVICENAME"),ifsToDelete,QueryConstants.IN));
                MonitorNotifier.sendDeleteCriteria(new Criteria(new Column("CustomFieldsForInterfaces","DEVICENAME"),ifsToDelete,QueryConstants.IN),337);
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This function deletes the custom field details of array of devices 
     * @param nodes
     */
    public void deleteDeviceArrayAndDetails(final String[] nodes) throws Exception
    {
        // Device rows are removed in one statement. Interfaces are handled per device, and a
        // failure for one device does not stop the next.
        DataAccess.delete(new Criteria(new Column("CustomFieldsForDevices","DEVICENAME"),nodes,QueryConstants.IN));
        MonitorNotifier.sendDeleteCriteria(new Criteria(new Column("CustomFieldsForDevices","DEVICENAME"),nodes,QueryConstants.IN),337);
        int j=nodes.length;
        for(int i=0;i<j;i++){
            handleInterfaceDeletion(nodes[i]);
        }
    }
    /**
     * This API gets the CustomFieldId of the required field
     * @param fieldName display name of the field
     * @param objectType object type the field belongs to
     */
    public Integer getCustomFieldId(String fieldName,Integer objectType) throws Exception
    {
        Criteria crit=new Criteria(new Column("CustomFieldsDefinition","FIELDNAME"),fieldName,QueryConstants.EQUAL);
        Criteria crit1=crit.and(new Column("CustomFieldsDefinition","OBJECTTYPE"),objectType,QueryConstants.EQUAL);

        SelectQueryImpl customFieldIdSQI=new SelectQueryImpl(new Table("CustomFieldsDefinition"));
        customFieldIdSQI.addSelectColumn(new Column("CustomFieldsDefinition","CUSTOMFIELDID"));
        customFieldIdSQI.setCriteria(crit1);
        DataObject cfIdDO=DataAccess.get(customFieldIdSQI);
        // Returns null when no definition matches. With duplicates, the first row found wins.
        return (Integer)cfIdDO.getFirstValue("CustomFieldsDefinition","CUSTOMFIELDID");
    }
    /**
     * This API checks whether the field details are available with the conditions of the parameters
     * specified in the metadata
     */
    private DataObject isTableModification(Integer objectType,String dataType) throws Exception
    {
        SelectQueryImpl idSQI=new SelectQueryImpl(new Table("FieldsMetaData"));
        // Finds free slots of the given object and data type, whatever their length. The outer
        // join makes OccupiedCFs.ID null for unused slots.
        Criteria crit=(new Criteria(new Column("OccupiedCFs","ID"),null,QueryConstants.EQUAL));
        Criteria crit1=crit.and(new Column("FieldsMetaData","OBJECTTYPE"),objectType,QueryConstants.EQUAL);
        Criteria crit2=crit1.and(new Column("FieldsMetaData","DATATYPE"),dataType,QueryConstants.EQUAL);
        
        idSQI.setCriteria(crit2);
        idSQI.addSelectColumn(new Column("FieldsMetaData","ID"));
        idSQI.addSelectColumn(new Column("FieldsMetaData","ALIASNAME"));
        idSQI.addSelectColumn(new Column("FieldsMetaData","FIELDLENGTH"));
        idSQI.addSelectColumn(new Column("OccupiedCFs","ID"));

        Criteria crit3=(new Criteria(new Column("FieldsMetaData","ID"),new Column("OccupiedCFs","ID"),QueryConstants.EQUAL));
        idSQI.addJoin(new Join("FieldsMetaData","OccupiedCFs",crit3,Join.LEFT_JOIN));

        RelationalAPI relAPI=RelationalAPI.getInstance();
        // The generated SQL text is not used. Only the query below affects the result.
        relAPI.getSelectSQL(idSQI);
        DataObject idDO=DataAccess.get(idSQI);
        return idDO;
    }


    public void addCustomField(String[] deviceList) throws Exception {
        try{
            // Only devices that came back with a serial number are processed.
            HashMap<String,String> deviceSerialNumbersMap = CustomFieldsDBUtil.getInstance().getSerialNumberforDevice(deviceList);
            HashMap<String,String> fieldAlaisNames = null;
            // Aliases are looked up only when there is a device to handle, and the loop below runs
            // only in that case, so a null map is never read.
            if(!deviceSerialNumbersMap.isEmpty()){
                String[] fieldNames ={"SerialNumber"};
                fieldAlaisNames = CustomFieldsDBUtil.getInstance().getCustomFieldAliasNames(fieldNames);
            }
            /**
             * fieldProps contains the aliasname and values for a device
             * Add each device's custom field value into the respective device row
             * **/
            for(Map.Entry<String, String> obj : deviceSerialNumbersMap.entrySet()){
                String deviceName = obj.getKey();
                String serialNumber = obj.getValue();
                String aliasName = fieldAlaisNames.get("SerialNumber");
                Properties reqProps = new Properties();
                reqProps.put("ALIASNAME",fieldAlaisNames.get("SerialNumber"));
                reqProps.put(aliasName,serialNumber);
                // The table name is given in lower case here, unlike the other methods of this
                // class.
                String tableName ="customfieldsfordevices";
                Integer objectType = new Integer(1);
                // Decides between updating the device's existing row and inserting a new one.
                boolean isItUpdation = CustomFieldsDBUtil.getInstance().isItUpdateForThisDevice(deviceName,tableName);
                Map fieldProps = APIUtil.getInstance().constructDetailsForUpdate(deviceName,tableName,objectType,isItUpdation);
                APIUtil.getInstance().saveData(fieldProps,reqProps,deviceName,tableName,isItUpdation);
            }
        }catch(Exception e){
            e.printStackTrace();
        }

    }

    public Map getCustomFieldsList() throws Exception {
        Map custMap = new HashMap();
        SelectQuery customFieldQuery = new SelectQueryImpl(new Table("CustomFieldsDefinition"));
        customFieldQuery.addSelectColumn(new Column("CustomFieldsDefinition", "*"));
        customFieldQuery.addSelectColumn(new Column("FieldsMetaData", "*"));
        // Inner joins limit the result to fields of type 1 that are linked to a metadata slot.
        // Unlinked fields are left out.
        customFieldQuery.addJoin(new Join("CustomFieldsDefinition", "CustomFieldType",
                new String[]{"OBJECTTYPE"}, new String[]{"TYPEID"}, Join.INNER_JOIN));
        customFieldQuery.addJoin(new Join("CustomFieldsDefinition", "RelationshipTable",
                new String[]{"CUSTOMFIELDID"}, new String[]{"CUSTOMFIELDID"}, Join.INNER_JOIN));
        customFieldQuery.addJoin(new Join("RelationshipTable", "FieldsMetaData",
                new String[]{"ID"}, new String[]{"ID"}, Join.INNER_JOIN));
        customFieldQuery.setCriteria(new Criteria(new Column("CustomFieldType", "TYPEID"), Integer.valueOf(1), QueryConstants.EQUAL));
        DataObject customFieldsDO = DataAccess.get(customFieldQuery);
        if (customFieldsDO != null && !customFieldsDO.isEmpty()) {
            // Definition and metadata rows are paired by position. This works only if both
            // iterators return the rows in the same joined order.
            Iterator<Row> CFDefinitionItr = customFieldsDO.getRows("CustomFieldsDefinition");
            Iterator<Row> FMetaDataItr = customFieldsDO.getRows("FieldsMetaData");
            while (CFDefinitionItr.hasNext()) {
                Row CFDefinitionRow = CFDefinitionItr.next();
                Row FMetaDataRow = FMetaDataItr.next();
                // Keyed by column alias, with the localized field name as value. A repeated alias
                // would overwrite the earlier entry.
                custMap.put((String) FMetaDataRow.get("ALIASNAME"), NmsUtil.GetString((String) CFDefinitionRow.get("FIELDNAME")));
            }
        }
        return custMap;
    }
}
