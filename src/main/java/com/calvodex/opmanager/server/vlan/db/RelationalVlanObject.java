/*
 * Maps VlanObject instances to rows of the VlanInfo table, keyed by name, for a relational store
 * that asks for prepared statements per operation. init registers five SQL statements once per
 * class and keeps their IDs in static fields. Each getStatementsFor method fetches a statement by
 * ID, binds values taken from the object's getProperties map, and appends it to the vector the
 * parent returned. An add first looks the name up, and if a row already exists it emits only a
 * parentMoId update instead of an insert. fillProperties runs the reverse path and pushes a loaded
 * property map back into the object.
 */
package com.calvodex.opmanager.server.vlan.db;

import com.adventnet.management.transaction.PreparedStatementWrapper;
import com.adventnet.nms.store.DBInterface;
import com.adventnet.nms.store.relational.RelationalAPI;
import com.adventnet.nms.store.relational.RelationalManagedObject;
import com.adventnet.nms.store.relational.RelationalUtil;
import com.adventnet.nms.util.NmsLogMgr;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.server.vlan.VlanObject;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;
import java.util.Vector;

public class RelationalVlanObject extends RelationalManagedObject 
{
	/**
	 * Shared by all instances, so only the first init call registers the statement IDs below.
	 * Later calls still run super.init.
	 */
	static boolean initialized = false;
	static int psIDForGet;
	static int psIDForAdd;
	static int psIDForDelete;
	static int psIDForUpdate;
	static int psIDForMoIdUpdate;

	@Override
	public void init(RelationalAPI relapi) {
		super.init(relapi);
		if (initialized) {
			return;
		}
				
		// Prepare sql string for preparedStatementForGet
		String prepareSqlStringForGet = "select * from VlanInfo where ( " + RelationalUtil.getAlias("NAME") + " = ? )";
		psIDForGet = relapi.getPreparedStatementID(prepareSqlStringForGet);
		
		
		// Prepare sql string for preparedStatementForInsert
		String prepareSqlStringForAdd ="insert into VlanInfo values (  ?, ?, ?, ?, ?,  ? )";
		psIDForAdd = relapi.getPreparedStatementID(prepareSqlStringForAdd);

		// The seventh parameter is the WHERE name. getStatementsForUpdate binds the same name to
		// it and to the first parameter, so the row's name stays unchanged.
		String prepareSqlStringForUpdate =  "update VlanInfo set " + RelationalUtil.getAlias("NAME") + " = ?," +
				 RelationalUtil.getAlias("SWITCHNAME") + " = ?," + 
				 RelationalUtil.getAlias("VLANINDEX") + " = ?," + 
				 RelationalUtil.getAlias("VLANNAME") + " = ?," + 
				 RelationalUtil.getAlias("VLANSTATUS") + " = ?, "+
				 RelationalUtil.getAlias("PARENTMOID") + " = ?  where ( " + 
				 RelationalUtil.getAlias("NAME") + " = ? )";
		
		psIDForUpdate = relapi.getPreparedStatementID(prepareSqlStringForUpdate);
		
		String prepareSqlStringForDelete = "delete from VlanInfo where ( " + RelationalUtil.getAlias("NAME") + " = ? )";
		psIDForDelete = relapi.getPreparedStatementID(prepareSqlStringForDelete);
		
		String prepareSqlStringForMoIdUpdate = "update VlanInfo set " + RelationalUtil.getAlias("PARENTMOID") + " = ? where ( " + RelationalUtil.getAlias("NAME") + " = ? )";
		psIDForMoIdUpdate = relapi.getPreparedStatementID(prepareSqlStringForMoIdUpdate);
		
		initialized = true;
	}

	
	public boolean fillProperties(DBInterface dbObj, Properties p) {
		VlanObject obj = (VlanObject)dbObj;
		
		// Returns false and leaves obj untouched when the map is null or has no name. Otherwise
		// the name is set through setName before setProperties copies the remaining keys.
		if((p != null) && (p.getProperty("name") != null)) {
			obj.setName(p.getProperty("name"));
			obj.setProperties(p);
			return true;
		}
		else {
			return false;
		}
	}


	public Vector getStatementsForGet(String[] args) {
		Vector v = super.getStatementsForGet(args);
		PreparedStatementWrapper ps = relapi.fetchPreparedStatement(psIDForGet);
		PreparedStatement preparedStatementForGet = ps.getPreparedStatement();
		if (preparedStatementForGet != null) {
			try {
				// args[0] is taken as the VLAN name. The wrapper is appended only if binding
				// succeeds; otherwise the failure is logged and only the parent's statements are
				// returned.
				preparedStatementForGet.setString(1, args[0]);
				v.addElement(ps);
			} catch (SQLException sqle) {
				NmsLogMgr.TOPOERR.fail("Exception setting prepared statement for VlanObject "+args[0]+":",sqle);
			}
		}
		return v;
	}

	public Vector getCustomStatements(DBInterface dbObj, String[] args) {
		return super.getCustomStatements(dbObj, args);
	}

	public void fillCustomProperties(DBInterface dbObj, ResultSet rs, String key) {
		super.fillCustomProperties(dbObj, rs, key);
	}

	public void fillCustomProperties(DBInterface dbObj, ResultSet rs, PreparedStatement prstmt) {
		super.fillCustomProperties(dbObj, rs, prstmt);
	}

	public void fillCustomProperties(DBInterface dbObj, ResultSet rs, int id) {
		super.fillCustomProperties(dbObj, rs, id);
	}

	
	public Vector getStatementsForAdd(DBInterface dbObj) 
	{
		VlanObject obj = (VlanObject)dbObj;
		Vector v = null;
		v = super.getStatementsForAdd(dbObj);

		String name = obj.getName();
		
		// The parent may return null, so an empty vector is used in that case.
		v = (v == null)?new Vector():v;
		
		// If a row with this name exists, the add becomes an update of parentMoId only. In that
		// case the vector receives the bare PreparedStatement rather than its wrapper.
		boolean isVlanInfoExists = isVlanInfoExists(name);
		if(isVlanInfoExists)
		{
			PreparedStatement stmt = getStatementsForMoIdUpdate(dbObj);
			v.addElement(stmt);
		}	
		else
		{
			PreparedStatementWrapper ps = relapi.fetchPreparedStatement(psIDForAdd);
			PreparedStatement preparedStatementForAdd = ps.getPreparedStatement();
			
			if(preparedStatementForAdd!=null)
			{
				Properties p = obj.getProperties();
				
				try
				{
					preparedStatementForAdd.setString(1,db2str(p.getProperty("name")));
					preparedStatementForAdd.setString(2,db2str(p.getProperty("switchName")));
					// vlanIndex has no default, so it must be set before adding. A missing key
					// reaches Integer.parseInt(null) and throws NumberFormatException.
					preparedStatementForAdd.setLong(3,Integer.parseInt(p.getProperty("vlanIndex")));
					preparedStatementForAdd.setString(4,db2str(p.getProperty("vlanName")));
					preparedStatementForAdd.setInt(5,Integer.parseInt(p.getProperty("vlanStatus")));
					preparedStatementForAdd.setLong(6,Long.parseLong(p.getProperty("parentMoId")));
					v.addElement(ps);
				}
				catch(SQLException sqle)
				{
					NmsLogMgr.TOPOERR.fail("Exception setting preparedStatement for VlanObject :",sqle);
				}
			}
		}
		return v;
	}
	
	public Vector getStatementsForDelete(DBInterface dbObj) 
	{
		VlanObject obj = (VlanObject)dbObj;
		Vector v = new Vector();
		// The empty vector is replaced by the parent's statements, and the row to delete is
		// matched by name alone.
		v = super.getStatementsForDelete(dbObj);
		
		PreparedStatementWrapper ps = relapi.fetchPreparedStatement(psIDForDelete);
		PreparedStatement preparedStatementForDelete = ps.getPreparedStatement();
		
		if(preparedStatementForDelete!=null)
		{
			try
			{
				obj.getProperties();
				preparedStatementForDelete.setString(1,db2str(obj.getName()));
				v.addElement(ps);
			}
			catch(SQLException sqle)
			{
				NmsLogMgr.TOPOERR.fail("Exception setting preparedStatement for VlanObject :",sqle);
			}
		}
		return v;
	}
	
	public PreparedStatement getStatementsForMoIdUpdate(DBInterface dbObj) 
	{
		VlanObject obj = (VlanObject)dbObj;
		
		PreparedStatementWrapper ps = relapi.fetchPreparedStatement(psIDForMoIdUpdate);
		PreparedStatement preparedStatementForUpdate = ps.getPreparedStatement();
		if(preparedStatementForUpdate!=null)
		{
			// Binds parentMoId and then name. Unlike the other statement builders, this one
			// returns the statement itself and leaves adding it to the caller.
			Properties p = obj.getProperties();
			try
			{
				preparedStatementForUpdate.setLong(1,Long.parseLong(p.getProperty("parentMoId")));
				preparedStatementForUpdate.setString(2,db2str(p.getProperty("name")));
			}
			catch(SQLException sqle)
			{
				NmsLogMgr.TOPOERR.fail("Exception setting preparedStatement for VlanObject :",sqle);
			}
		}
		return preparedStatementForUpdate;
	}
	
	public Vector getStatementsForUpdate(DBInterface dbObj) 
	{
		VlanObject obj = (VlanObject)dbObj;

		Vector v = new Vector();
		v = super.getStatementsForUpdate(dbObj);

		PreparedStatementWrapper ps = relapi.fetchPreparedStatement(psIDForUpdate);
		PreparedStatement preparedStatementForUpdate = ps.getPreparedStatement();
		if(preparedStatementForUpdate!=null)
		{
			Properties p = obj.getProperties();
			
			try
			{
				preparedStatementForUpdate.setString(1,db2str(p.getProperty("name")));
				preparedStatementForUpdate.setString(2,db2str(p.getProperty("switchName")));
				// Bound in the same order as the insert. vlanIndex is again parsed without a
				// default, so it must be present.
				preparedStatementForUpdate.setLong(3,Integer.parseInt(p.getProperty("vlanIndex")));
				preparedStatementForUpdate.setString(4,db2str(p.getProperty("vlanName")));
				preparedStatementForUpdate.setInt(5,Integer.parseInt(p.getProperty("vlanStatus")));
				preparedStatementForUpdate.setLong(6,Long.parseLong(p.getProperty("parentMoId")));
				preparedStatementForUpdate.setString(7,db2str(p.getProperty("name")));
				v.addElement(ps);
			}
			catch(SQLException sqle)
			{
				NmsLogMgr.TOPOERR.fail("Exception setting preparedStatement for VlanObject :",sqle);
			}
		}
		
		return v;
	}
	
	private boolean isVlanInfoExists(String name)
	{
		PreparedStatementWrapper ps = relapi.fetchPreparedStatement(psIDForGet);
		PreparedStatement preparedStatementForGet = null;
		ResultSet rs = null;
		try
		{
			// Any failure here, including a null statement, is printed and reported as no existing
			// row, which sends getStatementsForAdd down the insert path.
			preparedStatementForGet = ps.getPreparedStatement();
			preparedStatementForGet.setString(1, name);
			rs = NmsUtil.relapi.executeQuery(preparedStatementForGet);
			if(rs.next())
			{
				return true;
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			if(rs != null)
			{
				try
				{
					rs.close();
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
			}
			// Runs on every exit, including the early true return, so the wrapper fetched above is
			// always handed back.
			NmsUtil.relapi.returnPreparedStatement(ps);
		}
		return false;
	}
}
