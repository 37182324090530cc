/*
 * Maps logical group objects to rows of the LOGICALGROUP table, supplying prepared statements that
 * get, add, update and delete rows keyed by the group name. init registers the four SQL strings
 * with the relational API once per class and keeps the returned statement IDs in static fields.
 * The getStatementsFor methods later fetch those statements by ID, bind the object's values and
 * append them to the vector built by the superclass. Group values come from the Properties held by
 * the object, which fillProperties installs. The remaining overrides only delegate to the
 * superclass.
 */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.management.transaction.PreparedStatementWrapper;
import com.adventnet.nms.store.DBInterface;
import com.adventnet.nms.store.relational.RelationalAPI;
import com.adventnet.nms.store.relational.RelationalManagedObject;
import com.adventnet.nms.store.relational.RelationalUtil;
import com.adventnet.nms.util.NmsLogMgr;

import java.sql.PreparedStatement;
import java.util.Vector;

public class RelationalGroupObject extends RelationalManagedObject{
    
    /**
     * Shared by all instances. Once true, later init calls run only super.init and reuse the
     * stored IDs.
     */
    static boolean initialized = false;
    
    /**
     * IDs from getPreparedStatementID, passed back to fetchPreparedStatement when statements are
     * built.
     */
    static int psIDForGet;
    static int psIDForAdd;
    static int psIDForDelete;
    static int psIDForUpdate;
    
    public void init(RelationalAPI relapi) {
        super.init(relapi);
        if ( initialized ) return;
        
        String prepareSqlStringForGet = "select * from LOGICALGROUP where ( "+ RelationalUtil.getAlias("NAME") + " = ? )";
        psIDForGet = relapi.getPreparedStatementID(prepareSqlStringForGet);

        // The insert binds by position, so the table's column order must match the binding order
        // in getStatementsForAdd: groupID, groupName, description, isEnabled, groupType.
        String prepareSqlStringForAdd = "insert into LOGICALGROUP values (?,?,?,?,?)";
        psIDForAdd = relapi.getPreparedStatementID(prepareSqlStringForAdd);
        
        // Updates the name, description, enabled flag and type of the row matched by name.
        String prepareSqlStringForUpdate = "update LOGICALGROUP set "+
	RelationalUtil.getAlias("NAME")+" = ?,"+
	RelationalUtil.getAlias("DESCRIPTION")+" = ?,"+
	RelationalUtil.getAlias("ISENABLED")+" = ?, "+
	RelationalUtil.getAlias("GROUPTYPE")+" = ?  where ( "+
	 RelationalUtil.getAlias("NAME")+" = ? )";
        psIDForUpdate = relapi.getPreparedStatementID(prepareSqlStringForUpdate);
        
        String prepareSqlStringForDelete = "delete from LOGICALGROUP where ( "+ RelationalUtil.getAlias("NAME") + " = ? )";
        psIDForDelete = relapi.getPreparedStatementID(prepareSqlStringForDelete);
        // Set last, so an exception while registering leaves the flag false and a later init
        // registers all four again.
        initialized = true;
    }
    
    /**
     * Returns false for null or name-less properties. Otherwise the name sets both the object's
     * name and its group name, and the whole Properties is kept for later statement binding.
     */
    public boolean fillProperties(DBInterface dbObj, java.util.Properties p) {
        LogicalGroupObject obj = (LogicalGroupObject)dbObj;
        if ( p == null || p.get("name") == null ) {
            return false;
        }
        obj.setName((String)p.get("name"));
        obj.setGroupName((String)p.get("name"));
        obj.setProperties(p);
        return true;
    }
    
    @Override
    public Vector getStatementsForGet(String[] args) {
        Vector v = super.getStatementsForGet(args);
        PreparedStatementWrapper ps = relapi.fetchPreparedStatement(psIDForGet);
        PreparedStatement preparedStatementForGet = ps.getPreparedStatement();
        // If the fetched statement is null, the superclass vector is returned without a get
        // statement.
        if ( preparedStatementForGet != null ) {
            try {
                // args[0] is the group name matched against NAME. The statement is added only if
                // the binding succeeds.
                preparedStatementForGet.setString(1,args[0]);
                v.addElement(ps);
            } catch ( java.sql.SQLException sqle ) {
                NmsLogMgr.TOPOERR.fail("Exception setting prepared statement for LogicalGroupObject "+args[0]+":",sqle);
            }
        }
        return v;
    }
    
    @Override
    public Vector getCustomStatements(DBInterface dbObj, String[] args) {
        return super.getCustomStatements(dbObj,args);
    }
    
    @Override
    public void fillCustomProperties(DBInterface dbObj, java.sql.ResultSet rs, String text) {
	super.fillCustomProperties(dbObj,rs,text);
    }
    
    @Override
    public void fillCustomProperties(DBInterface dbObj, java.sql.ResultSet rs, java.sql.PreparedStatement prstmt) {
	super.fillCustomProperties(dbObj,rs,prstmt);
    }
    
    @Override
    public void fillCustomProperties(DBInterface dbObj, java.sql.ResultSet rs, int id) {
	super.fillCustomProperties(dbObj,rs,id);
    }
    
    @Override
    public Vector getStatementsForAdd(DBInterface dbObj) {
        LogicalGroupObject obj = (LogicalGroupObject)dbObj;
        Vector v = super.getStatementsForAdd(dbObj);
        PreparedStatementWrapper ps = relapi.fetchPreparedStatement(psIDForAdd);
        PreparedStatement preparedStatementForAdd = ps.getPreparedStatement();
        if ( preparedStatementForAdd != null ) {
	    java.util.Properties p = obj.getProperties();
            try {
		// groupID must parse as a long. A missing or non-numeric value throws
		// NumberFormatException, which the SQLException catch below does not handle.
		preparedStatementForAdd.setLong(1,Long.valueOf(p.getProperty("groupID")));
		preparedStatementForAdd.setString(2,db2str(p.getProperty("groupName")));
		preparedStatementForAdd.setString(3,db2str(p.getProperty("description")));
		// String.valueOf accepts either a Boolean or a String here. Anything other than a
		// case-insensitive "true", including a missing value, binds false.
		boolean en = Boolean.parseBoolean(String.valueOf(p.get("isEnabled")));
		preparedStatementForAdd.setBoolean(4,en);
		preparedStatementForAdd.setString(5,db2str(p.getProperty("groupType")));
                v.addElement(ps);
            } catch ( java.sql.SQLException sqle ) {
                NmsLogMgr.TOPOERR.fail("Exception setting preparedStatement for LogicalGroupObject :",sqle);
                sqle.printStackTrace();
            }
        }
        return v;
    }
    
    @Override
    public Vector getStatementsForDelete(DBInterface dbObj)	{
	LogicalGroupObject obj = (LogicalGroupObject)dbObj;
        Vector v = super.getStatementsForDelete(dbObj);
        PreparedStatementWrapper ps = relapi.fetchPreparedStatement(psIDForDelete);
        PreparedStatement preparedStatementForDelete = ps.getPreparedStatement();
        if ( preparedStatementForDelete != null ) {
	    obj.getProperties();
            try {
                // The delete key comes from getName, not from the Properties.
                preparedStatementForDelete.setString(1,db2str(obj.getName()));
                v.addElement(ps);
            } catch ( java.sql.SQLException sqle ) {
                NmsLogMgr.TOPOERR.fail("Exception setting preparedStatement for LogicalGroupObject :",sqle);
            }
        }
        return v;
    }
    
    @Override
    public Vector getStatementsForUpdate(DBInterface dbObj)	{
      LogicalGroupObject obj = (LogicalGroupObject)dbObj;
        Vector v = super.getStatementsForUpdate(dbObj);
        PreparedStatementWrapper ps = relapi.fetchPreparedStatement(psIDForUpdate);
        PreparedStatement preparedStatementForUpdate = ps.getPreparedStatement();
        if ( preparedStatementForUpdate != null ) {
          java.util.Properties p = obj.getProperties();
            try {
		// groupName fills both the SET name and the WHERE name, so the row is found by the name it
		// already has.
		preparedStatementForUpdate.setString(1,db2str(p.getProperty("groupName")));
                preparedStatementForUpdate.setString(2,db2str(p.getProperty("description")));
		preparedStatementForUpdate.setBoolean(3,Boolean.parseBoolean(String.valueOf(p.get("isEnabled"))));
		preparedStatementForUpdate.setString(4,db2str(p.getProperty("groupType")));
		preparedStatementForUpdate.setString(5,db2str(p.getProperty("groupName")));
		v.addElement(ps);
            } catch ( java.sql.SQLException sqle ) {
                NmsLogMgr.TOPOERR.fail("Exception setting preparedStatement for LogicalGroupObject :",sqle);
            }
        }
        return v;
    }
    
}
