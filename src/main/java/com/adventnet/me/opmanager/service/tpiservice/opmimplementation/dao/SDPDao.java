/*
 * Database access for the service desk asset mapping. It reads and writes the AssetidMoidMap
 * table, which pairs a managed object MOID with an asset (CI) id, and the ProcessTicket table of
 * id, entity and time rows, and runs a few raw SQL lookups through NmsUtil.relapi. Thirteen
 * methods are static; isDeviceAlreadyMapped, deleteMappedTickets and
 * getAllUDevicesWithUpLinkDependency need the instance from getInstance. Apart from
 * addReqDetailstoDB, which throws, each method prints any exception and returns a default of
 * false, an empty map, an empty list or "". A failure therefore looks the same as an absent row.
 */
package com.adventnet.me.opmanager.service.tpiservice.opmimplementation.dao;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.management.transaction.PreparedStatementWrapper;
import com.adventnet.me.opmanager.service.tpiservice.handler.SDPTPIHandler;
import com.adventnet.me.opmanager.service.tpiservice.model.TPIProps;
import com.adventnet.me.opmanager.service.tpiservice.model.TPISettings;
import com.adventnet.me.opmanager.service.tpiservice.model.sdp.xml.SDPAssetRecord;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class SDPDao
{
    /**
     * Logger instance
     */
    private static Logger tpilogout = Logger.getLogger(SDPTPIHandler.class.getName());

    /**
     * Error Logger instance
     */
    private static Logger tpilogerr = Logger.getLogger(SDPTPIHandler.class.getName());

    public static void setLogger(Logger log,Logger errlog)
    {
    }

    private static SDPDao handle = null;

    public static SDPDao getInstance()
    {
        if (handle == null)
        {
            synchronized (SDPDao.class)
            {
                handle = new SDPDao();
            }
        }
        return handle;
    }

    /**
     * True when any AssetidMoidMap row has this MOID; a query error yields false.
     */
    public boolean isDeviceAlreadyMapped(String moID)
    {
        boolean isPresent = false;
        try
        {
            SelectQuery sq = new SelectQueryImpl(new Table("AssetidMoidMap"));
            sq.addSelectColumn(new Column("AssetidMoidMap", "*"));
            Criteria selCrit = new Criteria(new Column("AssetidMoidMap", "MOID"), moID, QueryConstants.EQUAL);
            sq.setCriteria(selCrit);
            DataObject dObj = DataAccess.get(sq);
            if(!dObj.isEmpty())
            {
                isPresent = true;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return isPresent;
    }

    public static Map<Long, String> getAllAssetsMappings(){
        Map<Long, String> returnMap = new HashMap<>();
        // The inner join limits the result to devices that have a mapping row. The map goes from
        // MOID to the device NAME.
        String query = "select mo.MOID,mo.NAME from managedobject mo INNER JOIN assetidmoidmap map on map.moid=mo.MOID";
        ResultSet rs = null;
        Statement stmt = null;
        try {
            stmt = NmsUtil.relapi.getConnectionPool().getConnection().createStatement();
            rs = stmt.executeQuery(query);
            while(rs.next()){
                // If a MOID appears in several joined rows, the name read last wins.
                returnMap.put(rs.getLong("MOID"), rs.getString("NAME"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            try {
                if(rs!=null){
                    rs.close();
                }
                if(stmt!=null){
                    stmt.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return returnMap;
    }

    public static void addAssetDetailinDB(SDPAssetRecord asset){
        try {
            DataObject dobj = new WritableDataObject();
            Row dtRow = new Row("AssetidMoidMap");
            // The asset's MOID text is parsed to a long. A non-numeric value throws
            // NumberFormatException, which is caught and printed, so no row is written.
            dtRow.set("MOID", Long.parseLong(asset.getMoID()));
            dtRow.set("ASSETID", asset.getCiId());
            dobj.addRow(dtRow);
            DataAccess.update(dobj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same single-row write as the record overload, with both ids given as numbers.
     */
    public static void addAssetDetailinDB(long moid,long ciid){
        try {
            DataObject dobj = new WritableDataObject();
            Row dtRow = new Row("AssetidMoidMap");
            dtRow.set("MOID", moid);
            dtRow.set("ASSETID", ciid);
            dobj.addRow(dtRow);
            DataAccess.update(dobj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the whole mapping table as MOID to asset id; a MOID in several rows keeps the last one
     * iterated.
     */
    public static Map<Long,Long> getAssetsinSDPTable(){
        Map<Long, Long> retMap = new HashMap<>();
        try {
            SelectQuery sq = new SelectQueryImpl(new Table("AssetidMoidMap"));
            sq.addSelectColumn(new Column("AssetidMoidMap", "*"));
            DataObject obj =  DataAccess.get(sq);

            Iterator<Row> rows = obj.getRows("AssetidMoidMap");
            while(rows.hasNext()){
                Row row = rows.next();
                Long moid = (Long) row.get("MOID");
                Long assetid = (Long) row.get("ASSETID");
                retMap.put(moid,assetid);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return retMap;
    }
    /**
     * Reverses the mapping with both sides as text. For example, a row with MOID 101 and ASSETID 5
     * becomes "5" -> "101". When several MOIDs share one asset id, the last row wins.
     */
    public static Map<String,String> getCIIDVsMOIDMap(){
        Map<String, String> retMap = new HashMap<>();
        try {
            SelectQuery sq = new SelectQueryImpl(new Table("AssetidMoidMap"));
            sq.addSelectColumn(new Column("AssetidMoidMap", "*"));
            DataObject obj =  DataAccess.get(sq);

            Iterator<Row> rows = obj.getRows("AssetidMoidMap");
            while(rows.hasNext()){
                Row row = rows.next();
                Long moid = (Long) row.get("MOID");
                Long assetid = (Long) row.get("ASSETID");
                retMap.put(String.valueOf(assetid),String.valueOf(moid));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return retMap;
    }


    public static String getAssetIDForDevice(String moid){
        // A null or empty MOID returns "" without touching the database.
        if(moid==null || "".equals(moid)){
            return "";
        }
        try {
            SelectQuery sq = new SelectQueryImpl(new Table("AssetidMoidMap"));
            sq.addSelectColumn(new Column("AssetidMoidMap", "*"));
            Criteria selCrit= new Criteria(new Column("AssetidMoidMap","MOID"),moid,QueryConstants.EQUAL);
            sq.setCriteria(selCrit);
            DataObject dobj = DataAccess.get(sq);
            if(dobj.isEmpty()){
                return "";
            }
            // Takes the first matching row and returns its asset id as text.
            return  dobj.getRow("AssetidMoidMap").get("ASSETID").toString();
        }catch (Exception ee){
            ee.printStackTrace();
        }
        return "";
    }

    /**
     * Deletes every mapping row for the MOID; with no match nothing changes.
     */
    public static void removeEntryfrommaptable(Long moid){
        try {
            com.adventnet.ds.query.DeleteQuery del = new com.adventnet.ds.query.DeleteQueryImpl("AssetidMoidMap");
            del.setCriteria(new Criteria(new Column("AssetidMoidMap","MOID"),moid,QueryConstants.EQUAL));
            DataAccess.delete(del);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds one ProcessTicket row, storing the time exactly as the given string. Unlike the other
     * writers here, it lets any database exception reach the caller.
     */
    public static void addReqDetailstoDB(Long id, String entity, String time)throws Exception{
            DataObject ticketDO = DataAccess.constructDataObject();
            Row processTicket = new Row("ProcessTicket");
            processTicket.set("ID",id);
            processTicket.set("Entity",entity);
            processTicket.set("Time",time);
            ticketDO.addRow(processTicket);
            DataAccess.add(ticketDO);
    }

    /**
     * Has no criteria, so every row of the processticket table is deleted. Errors are caught here
     * despite the throws clause.
     */
    public void deleteMappedTickets()throws Exception{
        try {
            com.adventnet.ds.query.DeleteQuery deltickets = new com.adventnet.ds.query.DeleteQueryImpl("processticket");
            DataAccess.delete(deltickets);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean checkforEntry(String moid){
        boolean flag = false;
        // The parsed value is discarded, but this call sits outside the try. Null or non-numeric
        // input throws NumberFormatException to the caller instead of returning false.
        Long.valueOf(moid);
        try {
            SelectQuery sq = new SelectQueryImpl(new Table("AssetidMoidMap"));
            sq.addSelectColumn(new Column("AssetidMoidMap", "*"));
            sq.setCriteria(new Criteria(new Column("AssetidMoidMap","MOID"),moid,QueryConstants.EQUAL));
            DataObject obj= DataAccess.get(sq);
            // getRow gives null when no row matched, which maps to false.
            Row row = obj.getRow("AssetidMoidMap");
            if(row==null){
                flag = false;
            }else{
                flag = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return flag;

    }

    /**
     * Reads from the SDP integration's in-memory settings rather than the database. A property
     * listed more than once yields its last value, and one not found yields "".
     */
    public static String getValueForProps(String property){
        String retValue = "";
        TPISettings model = SDPTPIHandler.getInstance().getService().getTpiSettings();
        try {
            List<TPIProps> propList = model.getTpiProps();
            for(TPIProps iter : propList){
                if(iter.getProperty().equals(property)){
                    retValue = iter.getValue();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retValue;
    }

    /**
     * Removes the ProcessTicket rows whose ID equals the given work order id.
     */
    public static void deleteTicketMapping(Long woid){
        try {
            com.adventnet.ds.query.DeleteQuery del = new com.adventnet.ds.query.DeleteQueryImpl("ProcessTicket");
            del.setCriteria(new Criteria(new Column("ProcessTicket","ID"),woid,QueryConstants.EQUAL));
            DataAccess.delete(del);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public List getAllUDevicesWithUpLinkDependency(){
        ResultSet rs = null;
        PreparedStatementWrapper ps = null;
        // Selects devices whose UPDEPENDENCY column holds the text 'true'; only NAME, column 1, is
        // collected and DEPENDENT is ignored.
        String query= new String("Select NAME,DEPENDENT from OpManagerObject where UPDEPENDENCY='true'");
        int psID = NmsUtil.relapi.getPreparedStatementID(query);
        List returnLiset = new ArrayList();
        try {
            // The prepared statement is borrowed from relapi by its id and handed back in the
            // finally block. If the wrapper holds no statement, the list stays empty.
            ps = NmsUtil.relapi.fetchPreparedStatement(psID);
            PreparedStatement preparedStmt = ps.getPreparedStatement();
            if(preparedStmt!=null){
                rs = NmsUtil.relapi.executeQuery(preparedStmt);
                while(rs.next()){
                    String device = rs.getString(1);
                    returnLiset.add(device);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            try {
                if(rs!=null){
                    rs.close();
                }
                if(ps!=null){
                    NmsUtil.relapi.returnPreparedStatement(ps);
                }
            } catch (SQLException se) {
                se.printStackTrace();
            }
        }
        return returnLiset;
    }

}
