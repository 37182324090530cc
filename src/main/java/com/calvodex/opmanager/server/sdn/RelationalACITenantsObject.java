/*
 * Maps tenant records between an ACITenantsObject and the ACITenants table through four prepared
 * statements that are built once and shared by every instance. init must run first: it registers
 * the select, insert, update and delete SQL with the RelationalAPI and keeps only the returned IDs
 * in static fields. Each getStatementsFor method then fetches its statement by ID, binds values
 * from the object's Properties or the key argument, and appends the wrapper to the Vector the
 * parent class returned. Every WHERE clause filters on the name column, which is why
 * fillProperties refuses property sets without a name.
 */
package com.calvodex.opmanager.server.sdn;

import com.adventnet.management.transaction.PreparedStatementWrapper;
import com.adventnet.nms.store.DBInterface;
import com.adventnet.nms.store.relational.RelationalAPI;
import com.adventnet.nms.store.relational.RelationalManagedObject;
import com.adventnet.nms.store.relational.RelationalUtil;
import com.adventnet.nms.util.NmsLogMgr;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;
import java.util.Vector;

public class RelationalACITenantsObject extends RelationalManagedObject
{
/**
 * Set by the first init so that later instances reuse the statement IDs below instead of preparing
 * the SQL again; super.init still runs on every call.
 */
static boolean initialized = false;
/**
 * IDs returned by getPreparedStatementID; they are only valid after init and are turned back into
 * statements through fetchPreparedStatement.
 */
static int psIDForGet; 
static int psIDForAdd;
static int psIDForDelete;
static int psIDForUpdate;

public void init (RelationalAPI relapi)
{
  super.init (relapi);
  if (initialized)
	return;
  String prepareSqlStringForGet = "select * from ACITenants where ( " +
     RelationalUtil.getAlias ("name") + " = ? ) ";
  psIDForGet = relapi.getPreparedStatementID(prepareSqlStringForGet);
  // The insert lists no columns, so its nine placeholders follow the table's column order, which
  // getStatementsForAdd binds as tenantId, name, tenantName, nameAlias, description, dName, uid,
  // aciId, healthScore.
  String prepareSqlStringForAdd = "insert into ACITenants values (  ?, ?, ?, ?, ?, ?, ?, ?, ? )";
  psIDForAdd = relapi.getPreparedStatementID(prepareSqlStringForAdd);
  String prepareSqlStringForUpdate;
  // The order of the set clause fixes parameter indices 1 to 6 in getStatementsForUpdate, with
  // name as parameter 7; tenantId and aciId are not in the set list.
  prepareSqlStringForUpdate = "update ACITenants set " +RelationalUtil.getAlias("tenantName")+" = ?,"+RelationalUtil.getAlias("description")+ " = ?,"+
                              RelationalUtil.getAlias("dName")+ " = ?,"+RelationalUtil.getAlias("uid")+"=?," +
                              RelationalUtil.getAlias("nameAlias")+"=?," +RelationalUtil.getAlias("healthScore")+"=?"+
  " where  " +
    RelationalUtil.getAlias ("name") + " = ? ";
  psIDForUpdate = relapi.getPreparedStatementID(prepareSqlStringForUpdate);
  String prepareSqlStringForDelete = "delete from ACITenants where " +
    RelationalUtil.getAlias ("name") + " = ? ";
  psIDForDelete = relapi.getPreparedStatementID(prepareSqlStringForDelete);
  initialized = true;
}

public boolean fillProperties (DBInterface dbObj, Properties p)
{
  ACITenantsObject obj = (ACITenantsObject) dbObj;
  // Returns false without touching obj when there are no properties or no name, since name is the
  // key that every statement filters on.
  if (p == null ||  p.get ("name") == null)
  	return false;
  obj.setName((String)p.get("name"));
  obj.setProperties (p);
  return true;
}

public Vector getCustomStatements (DBInterface dbObj, String[] args)
{
	return super.getCustomStatements (dbObj,args);
}

public void fillCustomProperties (DBInterface dbObj, ResultSet rs, String key)
{
	super.fillCustomProperties (dbObj,rs,key);
}

public void fillCustomProperties (DBInterface dbObj, ResultSet rs, PreparedStatement prstmt)
{
	super.fillCustomProperties (dbObj,rs,prstmt);
}

public void fillCustomProperties (DBInterface dbObj, ResultSet rs, int dummy)
{
	super.fillCustomProperties (dbObj,rs,dummy);
}

public Vector getStatementsForGet (String[] args)
{
  Vector v = super.getStatementsForGet (args);
  PreparedStatementWrapper ps = relapi.fetchPreparedStatement(psIDForGet);
  PreparedStatement preparedStatementForGet = ps.getPreparedStatement();
  // With no statement available, the parent's list is returned unchanged, so the caller gets no
  // select for this table.
  if (preparedStatementForGet == null)
  	return v;
  try
  {
    preparedStatementForGet.setString( 1, args[0] );
    v.addElement (ps);
  }
  catch (SQLException sqle)
  {
    // On a binding failure the wrapper is not added, so the returned list holds only the parent's
    // statements.
    NmsLogMgr.TOPOERR.fail ("Exception setting prepared statement for ACITenantsObject " + args[0] + ":", sqle);
  }
  return v;
}
  
public Vector getStatementsForAdd (DBInterface dbObj)
{
  ACITenantsObject obj = (ACITenantsObject)dbObj;
  Vector v = super.getStatementsForAdd (dbObj);
  PreparedStatementWrapper ps = relapi.fetchPreparedStatement( psIDForAdd);
  PreparedStatement preparedStatementForAdd = ps.getPreparedStatement();
  if (preparedStatementForAdd == null)
	return v;
  Properties p = obj.getProperties();
  try
  {
    // Appending "" turns a missing key into the text "null", whose parse throws
    // NumberFormatException; only SQLException is caught below, so that exception reaches the
    // caller.
    preparedStatementForAdd.setLong(1, Long.parseLong(p.get("tenantId")+""));
    preparedStatementForAdd.setString(2, db2str(p.getProperty("name")));
    preparedStatementForAdd.setString(3, db2str(p.getProperty("tenantName")));
    preparedStatementForAdd.setString(4, db2str(p.getProperty("nameAlias")));
    preparedStatementForAdd.setString(5, db2str(p.getProperty("description")));
    preparedStatementForAdd.setString(6, db2str(p.getProperty("dName")));
    preparedStatementForAdd.setString(7, db2str(p.getProperty("uid")));
    preparedStatementForAdd.setLong(8, Long.parseLong(p.get("aciId")+""));
    // healthScore is parsed as an int and widened to long for the bind, so a value outside the int
    // range throws.
    preparedStatementForAdd.setLong(9, Integer.parseInt(p.get("healthScore")+""));                                                 
    v.addElement (ps);
  }
  catch (SQLException sqle)
  {
    NmsLogMgr.TOPOERR.fail ("Exception setting preparedStatement for ACITenantsObject :", sqle);
  }
  return v;
}

public Vector getStatementsForUpdate (DBInterface dbObj)
{
  ACITenantsObject obj = (ACITenantsObject)dbObj;
  Vector v = super.getStatementsForUpdate (dbObj);
  PreparedStatementWrapper ps = relapi.fetchPreparedStatement( psIDForUpdate);
  PreparedStatement preparedStatementForUpdate = ps.getPreparedStatement();
  if (preparedStatementForUpdate == null)
	return v;
  Properties p = obj.getProperties();
  try 
  {
    // Indices follow the set clause order from init, not the insert order: nameAlias is 5 here but
    // 4 in getStatementsForAdd.
    preparedStatementForUpdate.setString( 1, db2str(p.getProperty("tenantName")));
    preparedStatementForUpdate.setString( 2, db2str(p.getProperty("description")));
    preparedStatementForUpdate.setString( 3, db2str(p.getProperty("dName")));
    preparedStatementForUpdate.setString( 4, db2str(p.getProperty("uid")));
    preparedStatementForUpdate.setString( 5, db2str(p.getProperty("nameAlias")));
    preparedStatementForUpdate.setLong( 6, Integer.parseInt(p.get("healthScore")+""));
    preparedStatementForUpdate.setString( 7, db2str(p.getProperty("name")));
    v.addElement (ps);
  }
  catch (SQLException sqle)
  {
    NmsLogMgr.TOPOERR.fail ("Exception setting preparedStatement for ACITenantsObject :", sqle);
  }
  return v;
}

public Vector getStatementsForDelete (DBInterface dbObj)
{
  ACITenantsObject obj = (ACITenantsObject)dbObj;
  Vector v = super.getStatementsForDelete (dbObj);
  PreparedStatementWrapper ps = relapi.fetchPreparedStatement( psIDForDelete);
  PreparedStatement preparedStatementForDelete = ps.getPreparedStatement();
  if (preparedStatementForDelete == null)
	return v;
  obj.getProperties();
  try
  {
    // The delete is keyed on the object's name from getName, not on the properties.
    preparedStatementForDelete.setString( 1, db2str(obj.getName()));
    v.addElement(ps);
  }
  catch (SQLException sqle)
  {
    NmsLogMgr.TOPOERR.fail ("Exception setting preparedStatement for ACITenantsObject :", sqle);
  }
  return v;
}


}
