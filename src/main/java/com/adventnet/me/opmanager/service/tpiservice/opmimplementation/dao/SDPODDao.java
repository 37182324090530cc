/*
 * Stores and looks up the links between monitored objects and a service-desk integration through
 * the DataAccess persistence layer. It keeps three tables: tickets keyed by entity and creation
 * time (SDPODTicketDetails), CI type records (SDPODCITypes) and MOID-to-asset pairs
 * (SDPODAssetMap). Most methods build a SelectQueryImpl or DeleteQueryImpl on one table, run it
 * through DataAccess, and turn the returned rows into strings, lists or maps. Most methods catch
 * their own exceptions and print the stack trace, so callers get an empty string, zero, an empty
 * collection or no change rather than an error. getAllCIApiName calls SDPODTPIHandler once per
 * stored CI type, and the last method reads OpManagerObject through a pooled prepared statement.
 */
package com.adventnet.me.opmanager.service.tpiservice.opmimplementation.dao;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.management.transaction.PreparedStatementWrapper;
import com.adventnet.me.opmanager.service.tpiservice.handler.SDPODTPIHandler;
import com.adventnet.me.opmanager.service.tpiservice.httpclient.OauthClient;
import com.adventnet.me.opmanager.service.tpiservice.model.sdpod.SDPODRequest;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class SDPODDao { 
    /**
     * Shared instance created lazily by getInstance; instance methods keep no fields of their own,
     * so every call reads or writes the database directly.
     */
    private static SDPODDao handle = null;
    
    public static SDPODDao getInstance(){   
        if(handle == null){
            synchronized(SDPODDao.class){
                handle=new SDPODDao();   
            }   
        } 
        return handle;   
    }
    
    /**
     * Upserts the work order ID for a request, keyed on ENTITY plus Time, with the create time
     * parsed as a long. Calling it twice with the same entity and create time but different IDs
     * leaves one row holding the second ID. If the create time is not numeric, Long.valueOf
     * throws, the exception is printed and nothing is written.
     */
    public void addRequestIDtoDB(String woID,SDPODRequest model){
        try {
            String entity=model.getEntity();
            String timeString=model.getCreateTime();
            Long time=Long.valueOf(timeString);
            SelectQueryImpl sq = new SelectQueryImpl(new Table("SDPODTicketDetails"));
            sq.addSelectColumn(new Column("SDPODTicketDetails", "*"));
            sq.setCriteria(new Criteria(new Column("SDPODTicketDetails", "ENTITY"),entity, QueryConstants.EQUAL).and(new Criteria(new Column("SDPODTicketDetails", "Time"), time, QueryConstants.EQUAL)));
            DataObject obj = DataAccess.get(sq);
            Row row = obj.getRow("SDPODTicketDetails");            
            if(row!=null)
            {
                // An existing row is updated in place, so only ID changes and ENTITY and Time keep
                // their matched values.
                row.set("ID", woID);
                obj.updateRow(row);
                DataAccess.update(obj);
            }
            else
            {
                // No matching row, so a fresh row with all three columns is inserted.
                DataObject dobj = DataAccess.constructDataObject();
                Row newRow = new Row("SDPODTicketDetails");
                newRow.set("ID",woID);
                newRow.set("ENTITY",entity);
                newRow.set("Time",time);
                dobj.addRow(newRow);
                DataAccess.add(dobj);                
            }
        } catch (Exception e) {
            e.printStackTrace();
        }   
    }
    
    /**
     * Deletes every ticket row regardless of entity. Despite the throws clause, failures are
     * caught and printed here, not passed to the caller.
     */
    public void deleteMappedTickets() throws Exception{
        try {
            DeleteQuery deltickets = new DeleteQueryImpl("SDPODTicketDetails");        
            DataAccess.delete(deltickets);
        } catch (Exception e) {
            e.printStackTrace(); 
        }        
    }
    
    
    /**
     * Deletes ticket rows by the model's ID only; entity and create time are not part of the
     * criteria.
     */
    public void removeSDPODRequestIDfromDB(SDPODRequest model){
        try {
            String entity=model.getEntity();
            String timeString=model.getCreateTime();
            // Parsing still runs first, so a non-numeric create time throws here and skips the
            // delete.
            Long time=Long.valueOf(timeString);
            DeleteQuery del = new DeleteQueryImpl("SDPODTicketDetails");
            del.setCriteria(new Criteria(new Column("SDPODTicketDetails", "ID"), model.getId(), QueryConstants.EQUAL));
            DataAccess.delete(del);
        } catch (Exception e) {
            e.printStackTrace();
        }        
    }
    
    /**
     * Empties the CI type, asset map and ticket tables in that order. All three share one try
     * block, so a failure on one delete skips the ones after it.
     */
    public void clearCMDBMapping(){
        try {
            DeleteQuery delCItypeMap= new DeleteQueryImpl("SDPODCITypes");
            DataAccess.delete(delCItypeMap);
            
            DeleteQuery delCIMap= new DeleteQueryImpl("SDPODAssetMap");
            DataAccess.delete(delCIMap);
            
            DeleteQuery delTicketsMap= new DeleteQueryImpl("SDPODTicketDetails");
            DataAccess.delete(delTicketsMap);
        } catch (Exception e) {
            e.printStackTrace();
        }                        
    }
    
    /**
     * Removes every relationship type mapping row in one unconditional delete.
     */
    public void clearRelationshipTypeMapping(){
        try{
            DeleteQuery delCItypeMap= new DeleteQueryImpl("TPIRelationshipTypeMapping");
            DataAccess.delete(delCItypeMap);
        } catch (Exception e) {
            e.printStackTrace();
        }        
    }
    
    /**
     * Returns the stored work order ID for an entity and create time. It returns an empty string
     * when no row matches, the time is not numeric or the query fails. A matching row whose ID is
     * null yields the text "null" through String.valueOf.
     */
    public String getSDPOnDemandWOID(String entity,String timeString){
        String woID=new String();
        try {
            Long time=Long.valueOf(timeString);
            SelectQueryImpl sq = new SelectQueryImpl(new Table("SDPODTicketDetails"));
            sq.addSelectColumn(new Column("SDPODTicketDetails", "*"));
            sq.setCriteria(new Criteria(new Column("SDPODTicketDetails", "ENTITY"),entity, QueryConstants.EQUAL).and(new Criteria(new Column("SDPODTicketDetails", "Time"), time, QueryConstants.EQUAL)));
            DataObject obj = DataAccess.get(sq);
            Row row = obj.getRow("SDPODTicketDetails");            
            if(row!=null)
            {
                woID=String.valueOf(row.get("ID"));
            }            
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return woID;
    }
    
    /**
     * Delegates with isOPM false, so rows added this way are left out of getAllCITypeID.
     */
    public void addCMDBDetailstoDB(String ci_id,Long categoryId,String category,String apiName) throws Exception
    {
        addCMDBDetailstoDB(ci_id,categoryId,category,apiName,false);
    }
    
    /**
     * Has no try block, so a non-numeric ci_id throws NumberFormatException and DataAccess
     * failures reach the caller. It inserts without first checking for an existing CITypeID.
     */
    public void addCMDBDetailstoDB(String ci_id,Long categoryId,String category,String apiName,boolean isOPM) throws Exception   {
        DataObject dobj = DataAccess.constructDataObject();
        Row newRow = new Row("SDPODCITypes");
        newRow.set("CITypeID",Long.parseLong(ci_id));
        newRow.set("CategoryID",categoryId);
        newRow.set("CI_Type",category);
        newRow.set("ApiName",apiName);
        newRow.set("isOPM", isOPM);
        dobj.addRow(newRow);
        DataAccess.add(dobj);
    }   

    /**
     * Writes a single MOID/asset pair through DataAccess.update on a new WritableDataObject; any
     * error is printed and the pair is not written.
     */
    public static void addAssetDetailinDB(Long moid,Long ci_id) {
        try
        {   
            
            DataObject dobj= new WritableDataObject();
            Row dtRow = new Row("SDPODAssetMap");
            dtRow.set("MOID",moid);
            dtRow.set("ASSETID",ci_id);
            dobj.addRow(dtRow);
            DataAccess.update(dobj);
            
        }catch(Exception e){         
            e.printStackTrace();
        }
    }
    /**
     * Collects one row per map entry into a single data object and writes them all with one update
     * call. An empty map reaches update with no rows.
     */
    public static void bulkAddAssetDetailinDB(HashMap<Long,Long> moid_ciid_details) {
        try
        {   
            OpManagerLogger.printLog(4,"***** Bulk Load DB Operation -> Stared ********");
            DataObject dobj= new WritableDataObject();
            for(Object key:moid_ciid_details.keySet()){
                // Keys go through toString and Long.valueOf. The get call below autoboxes the long
                // back to a Long, so the lookup hits the same key.
                long moid = Long.valueOf(key.toString());
                long ciid = Long.valueOf(moid_ciid_details.get(moid).toString());
                Row dtRow = new Row("SDPODAssetMap");
                dtRow.set("MOID",moid);
                dtRow.set("ASSETID",ciid);
                dobj.addRow(dtRow);
            }
            
            DataAccess.update(dobj);
            OpManagerLogger.printLog(4,"***** Bulk Load DB Operation -> Completed ********");
        }catch(Exception e){         
            e.printStackTrace();
        }
    }
    /**
     * Returns the ASSETID mapped to a MOID, or 0 when there is no mapping or the query fails, so
     * both cases look the same to the caller.
     */
    public static Long getCiidForMoid(Long moid) {
        long ciid =0;
        try{      
            SelectQueryImpl sq = new SelectQueryImpl(new Table("SDPODAssetMap"));
            sq.addSelectColumn(new Column("SDPODAssetMap", "*"));
            sq.setCriteria(new Criteria(new Column("SDPODAssetMap", "MOID"), moid, QueryConstants.EQUAL));
            DataObject obj = DataAccess.get(sq);
            Row row = obj.getRow("SDPODAssetMap");            
            if(row!=null){
               // If ASSETID is null, unboxing into the long throws NullPointerException, which the
               // catch turns into a result of 0.
               ciid=(Long)row.get("ASSETID");
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return ciid;
  }
    
    /**
     * Builds a Long-keyed map of every asset mapping. A MOID present in several rows keeps the
     * value from the last row iterated.
     */
    public static HashMap<Long,Long> getAllMOID_Vs_CIID(){
        HashMap<Long,Long> moid_vs_ciid= new HashMap<Long, Long>();
        try{      
            SelectQueryImpl sq = new SelectQueryImpl(new Table("SDPODAssetMap"));     
            sq.addSelectColumn(new Column("SDPODAssetMap", "*"));
            DataObject obj = DataAccess.get(sq);
            Iterator it = obj.getRows("SDPODAssetMap");            
            while (it.hasNext()) {
            Row row = (Row) it.next();
                if (row != null) {
                    moid_vs_ciid.put((Long)row.get("MOID"),(Long)row.get("ASSETID"));
                }                
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return moid_vs_ciid;
    }
    
    /**
     * Looks up the API name for a CI type name. It returns an empty string when nothing matches or
     * the query fails.
     */
    public String getCIApiName(String ciType){
        String apiName=new String();
        try {
            SelectQueryImpl sq = new SelectQueryImpl(new Table("SDPODCITypes"));
            sq.addSelectColumn(new Column("SDPODCITypes", "*"));
            sq.setCriteria(new Criteria(new Column("SDPODCITypes", "CI_Type"),ciType, QueryConstants.EQUAL));
            DataObject obj = DataAccess.get(sq);
            Row row = obj.getRow("SDPODCITypes");            
            if(row!=null)
            {
                apiName=String.valueOf(row.get("ApiName"));                
            }            
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return apiName;
    }
    
    /**
     * Same lookup as getCIApiName, but matched on CITypeID, with the ID handed to the criteria as
     * the given String.
     */
    public String getCIApiNameWithID(String ciTYpeId){
        String apiName=new String();
        try {
            SelectQueryImpl sq = new SelectQueryImpl(new Table("SDPODCITypes"));
            sq.addSelectColumn(new Column("SDPODCITypes", "*"));
            sq.setCriteria(new Criteria(new Column("SDPODCITypes", "CITypeID"),ciTYpeId, QueryConstants.EQUAL));
            DataObject obj = DataAccess.get(sq);
            Row row = obj.getRow("SDPODCITypes");            
            if(row!=null)
            {
                apiName=String.valueOf(row.get("ApiName"));                
            }            
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return apiName;
    }
    
    
    
    /**
     * Fetches field metadata for each stored CI type from the service desk and caches it by API
     * name. Rows whose API name is "cmdb", in any letter case, are skipped. An exception from any
     * handler call stops the loop, and the entries gathered up to that point are returned.
     */
    public Map<String,JSONObject> getAllCIApiName(OauthClient sdpOauthClient, String portalName){
        String apiName=new String();
        Map<String,JSONObject> cacheMap = new HashMap<>();
        try {
            SelectQueryImpl sq = new SelectQueryImpl(new Table("SDPODCITypes"));
            sq.addSelectColumn(new Column("SDPODCITypes", "*"));
            DataObject obj = DataAccess.get(sq);
            Iterator it = obj.getRows("SDPODCITypes");
            while(it.hasNext())
            {
                Row row = (Row) it.next();
                // A null ApiName becomes the string "null" here, and it is then requested from the
                // handler like any other name.
                apiName=String.valueOf(row.get("ApiName"));
                OpManagerLogger.printLog(4, " APIName : "+apiName);
                if(!apiName.equalsIgnoreCase("cmdb")){
                    JSONObject sdpFields = new JSONObject();
                    sdpFields = SDPODTPIHandler.getInstance().getMetaInforForCI(sdpOauthClient,portalName,apiName);
                    // Rows sharing an API name overwrite each other, so only the metadata from the
                    // last one remains.
                    cacheMap.put(apiName, sdpFields);
                }
                // Logged once per row, including rows skipped by the check above.
                OpManagerLogger.printLog(4, " SDP Category & their field values successfully added in cache");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return cacheMap;
    }
    
    /**
     * Returns the CITypeID of the row whose CI_Type equals the category, as a string. It returns
     * an empty string when nothing matches.
     */
    public String getCITypeID(String category){
        String id=new String();
        try {
            SelectQueryImpl sq = new SelectQueryImpl(new Table("SDPODCITypes"));
            sq.addSelectColumn(new Column("SDPODCITypes", "*"));
            sq.setCriteria(new Criteria(new Column("SDPODCITypes", "CI_Type"),category, QueryConstants.EQUAL));
            DataObject obj = DataAccess.get(sq);
            Row row = obj.getRow("SDPODCITypes");            
            if(row!=null)
            {
                id=String.valueOf(row.get("CITypeID"));
            }            
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return id;
    }
    
    /**
     * Returns the CITypeID strings of rows flagged isOPM true; rows added through the
     * four-argument addCMDBDetailstoDB never appear here.
     */
    public ArrayList getAllCITypeID(){
        ArrayList idList=new ArrayList();
        try {
            SelectQueryImpl sq = new SelectQueryImpl(new Table("SDPODCITypes"));
            sq.addSelectColumn(new Column("SDPODCITypes", "*"));
            sq.setCriteria(new Criteria(new Column("SDPODCITypes", "isOPM"),true, QueryConstants.EQUAL));
            DataObject obj = DataAccess.get(sq);
            Iterator it = obj.getRows("SDPODCITypes");
            while(it.hasNext())
            {
                Row row = (Row) it.next();
                idList.add(String.valueOf(row.get("CITypeID")));
            }            
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return idList;
    }
    
    /**
     * Returns one HashMap per asset map row, with keys "ASSETID" and "MOID" holding the column
     * values as stored.
     */
    public ArrayList<HashMap> getAllCI(){
        ArrayList idList=new ArrayList();
        try {
            SelectQueryImpl sq = new SelectQueryImpl(new Table("SDPODAssetMap"));
            sq.addSelectColumn(new Column("SDPODAssetMap", "*"));
            DataObject obj = DataAccess.get(sq);
            Iterator it = obj.getRows("SDPODAssetMap");
            while(it.hasNext())
            {
                HashMap ciData=new HashMap();
                Row row = (Row) it.next();
                ciData.put("ASSETID",row.get("ASSETID"));
                ciData.put("MOID",row.get("MOID"));
                idList.add(ciData);                
            }            
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return idList;
    }
    
    /**
     * Builds a String-keyed map of MOID to ASSETID. A null column makes toString throw; the catch
     * then returns the rows mapped so far.
     */
    public HashMap getMOIDVsCIID(){
        HashMap ciData=new HashMap();
        try {
            SelectQueryImpl sq = new SelectQueryImpl(new Table("SDPODAssetMap"));
            sq.addSelectColumn(new Column("SDPODAssetMap", "*"));
            DataObject obj = DataAccess.get(sq);
            Iterator it = obj.getRows("SDPODAssetMap");
            while(it.hasNext())
            {
                Row row = (Row) it.next();                
                ciData.put(row.get("MOID").toString(),row.get("ASSETID").toString());               
            }            
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return ciData;
    }

    /**
     * Inverse of getMOIDVsCIID. When several MOIDs share one ASSETID, only the MOID from the last
     * row iterated is kept.
     */
    public HashMap getCIIDVsMOIDMap(){
        HashMap ciData=new HashMap();
        try {
            SelectQueryImpl sq = new SelectQueryImpl(new Table("SDPODAssetMap"));
            sq.addSelectColumn(new Column("SDPODAssetMap", "*"));
            DataObject obj = DataAccess.get(sq);
            Iterator it = obj.getRows("SDPODAssetMap");
            while(it.hasNext())
            {
                Row row = (Row) it.next();                
                ciData.put(row.get("ASSETID").toString(),row.get("MOID").toString());               
            }            
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return ciData;
    }
    
    /**
     * Returns the raw MOID values of every asset mapping in row order. Despite the throws clause,
     * query errors are caught and printed.
     */
    public static ArrayList getAllSyncedMoid() throws Exception{
        ArrayList moidList =new ArrayList();
        try{      
            SelectQueryImpl sq = new SelectQueryImpl(new Table("SDPODAssetMap"));     
            sq.addSelectColumn(new Column("SDPODAssetMap", "*"));
            DataObject obj = DataAccess.get(sq);
            Iterator it = obj.getRows("SDPODAssetMap");            
            while (it.hasNext()) {
                Row row = (Row) it.next();
                moidList.add(row.get("MOID"));
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return moidList;
    }

     /**
      * Returns the NAME of the managed object with this MOID, or an empty string when there is
      * none or the query fails.
      */
     public static String getDeviceNameforMoid(String moid)throws Exception{
        String retString=new String();
        // Parsed outside the try, so a non-numeric moid throws NumberFormatException to the
        // caller.
        Long id=Long.parseLong(moid);             
        try {
            
            SelectQueryImpl sq = new SelectQueryImpl(new Table("ManagedObject"));
            sq.addSelectColumn(new Column("ManagedObject", "*"));
            Criteria crit = new Criteria(new Column("ManagedObject", "MOID"), id, QueryConstants.EQUAL);
            sq.setCriteria(crit);
            DataObject obj = DataAccess.get(sq);
            Row row = obj.getRow("ManagedObject");            
                if(row!=null)
                {                
                    retString=(String) row.get("NAME");
                }            
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retString;
    }
     
     /**
      * Removes every asset mapping row for the given MOID; a MOID with no rows leaves the table
      * unchanged.
      */
     public static void deleteCIMapping(long moid)throws Exception{
        try {
            DeleteQuery del = new DeleteQueryImpl("SDPODAssetMap");
            del.setCriteria(new Criteria(new Column("SDPODAssetMap", "MOID"),moid, QueryConstants.EQUAL));
            DataAccess.delete(del);
        } catch (Exception e) {
            e.printStackTrace();
        }        
    }
     /**
      * Runs raw SQL for objects whose UPDEPENDENCY column holds the text 'true' and collects only
      * the first selected column, NAME.
      */
     public List getAllUDevicesWithUpLinkDependency() {
        ResultSet rs = null;
        PreparedStatementWrapper ps = null;
        String query = "Select NAME,DEPENDENT from OpManagerObject where UPDEPENDENCY='true'";
        // The statement ID is looked up before the try block, so a failure here propagates to the
        // caller rather than being printed.
        int psID = NmsUtil.relapi.getPreparedStatementID(query);
        List returnLiset = new ArrayList();
        try {
            ps = NmsUtil.relapi.fetchPreparedStatement(psID);
            PreparedStatement preparedStmt = ps.getPreparedStatement();
            // If the pool hands back no statement, the query is skipped and the empty list is
            // returned.
            if (preparedStmt != null) {
                rs = NmsUtil.relapi.executeQuery(preparedStmt);
                while (rs.next()) {
                    String device = rs.getString(1);
                    returnLiset.add(device);                
                }                
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally{
            try {
                if (rs != null) {
                    rs.close();
                }
                if (ps != null) {
                    NmsUtil.relapi.returnPreparedStatement(ps);
                }
            } catch (SQLException se) {
                se.printStackTrace();
            }
        }
        return returnLiset;
    }
    
}
