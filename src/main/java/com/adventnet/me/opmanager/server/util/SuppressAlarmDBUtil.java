/*
 * Keeps an in-memory map of alarm suppression rules, keyed by trimmed managed object name, so
 * checks can run without a database query. The map is filled from a join of ManagedObject and
 * SuppressAlarmRules when the singleton is first created. The add, update and delete methods write
 * SuppressAlarmRules through DataAccess first and touch the map only afterwards, so a failed write
 * leaves the map unchanged. isDeviceInSuppressionState reads only the map, while
 * getSuppressAlarmRule reads the table directly.
 */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.management.transaction.PreparedStatementWrapper;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SuppressAlarmDBUtil 
{
	/**
	 * Each value is a HashMap holding Long values under MOID, STARTTIME and ENDTIME. The map is
	 * static and public, so it is shared by all callers.
	 */
	public static HashMap suppressAlarmMap = new HashMap();
	private static SuppressAlarmDBUtil handle = null;
	public static SuppressAlarmDBUtil getInstance()
	{
		if(handle == null)
		{
			handle = new SuppressAlarmDBUtil();
		}
		return handle;
	}

	/**
	 * Creation of HashMap from SuppressAlarmRules table for
	 * faster alarm suppression management.
	 */
	private SuppressAlarmDBUtil()
	{
		updateSuppressAlarmMap();
	}

	private void updateSuppressAlarmMap()
	{
		ResultSet rs = null;
		PreparedStatement preparedStmt = null;
		try
		{
			HashMap rulemap = new HashMap();
			String query = "select mo.NAME,sa.MOID,sa.STARTTIME,sa.ENDTIME from ManagedObject mo,SuppressAlarmRules sa where mo.MOID=sa.MOID";
			int prepareStmtForsuppressmap =  NmsUtil.relapi.getPreparedStatementID(query);
			PreparedStatementWrapper psw = NmsUtil.relapi.fetchPreparedStatement(prepareStmtForsuppressmap);
			preparedStmt = psw.getPreparedStatement();
			rs = preparedStmt.executeQuery();
			while(rs.next())
			{
				// A fresh map is made per row, so entries never share state. If two rows yield the
				// same trimmed name, the later one overwrites the earlier.
				rulemap	= new HashMap();
				rulemap.put("MOID", new Long(rs.getLong("MOID")));
				rulemap.put("STARTTIME", new Long(rs.getLong("STARTTIME")));
				rulemap.put("ENDTIME", new Long(rs.getLong("ENDTIME")));
				suppressAlarmMap.put(rs.getString("NAME").trim(), rulemap);
			}
		}
		catch(Exception e){
			System.err.println("Exception while contructing suppressAlarmMap memory variable from DB" +e.getMessage());
			e.printStackTrace();
		}finally{
			try{
				// Both resources are closed only when both exist. Errors while closing are
				// ignored.
				if(preparedStmt != null && rs != null){	
					rs.close();
					preparedStmt.close();				
				}
			}catch(Exception e){
			}            
		}
	}

	public void deleteFromsuppressAlarmMap(String[] nodes)
	{
		try
		{
			for(int i=0;i< nodes.length;i++)
			{
				// Names are trimmed to match the trimmed keys used when the map was built. Only
				// the cache is changed; the table rows remain.
				suppressAlarmMap.remove(nodes[i].trim());
			}
		}
		catch(Exception e){
			System.err.println("Exception while deleting entry from SuppressAlarmMap memory variable" +e.getMessage());
			e.printStackTrace();
		}
	}

	public boolean addSuppressAlarmRule(HashMap rulemap)
	{
		Row rulerow  = new Row("SuppressAlarmRules");
		try
		{
			rulerow.set("MOID", rulemap.get("MOID"));
			rulerow.set("STARTTIME", rulemap.get("STARTTIME"));
			rulerow.set("ENDTIME", rulemap.get("ENDTIME"));
			DataObject doo = DataAccess.constructDataObject();
			doo.addRow(rulerow);
			DataAccess.add(doo);

			// remove both takes MONAME out of the caller's map and returns it as the key. The
			// caller's own map object, now holding only the rule keys, becomes the cached value. A
			// missing MONAME becomes a null key.
			suppressAlarmMap.put(rulemap.remove("MONAME"), rulemap);
			return true;
		}
		catch(Exception e)
		{
			System.err.println("Exception while adding SuppressAlarmRule" +e.getMessage());
			e.printStackTrace();
		}
		return false;
	}

	public boolean deleteSuppressAlarmRule(Long moid,String moName)
	{
		try
		{
			// Every row with this MOID is deleted, but the cache entry is removed by moName. The
			// caller must therefore pass the name that belongs to this MOID.
			Criteria delCrit = new Criteria(new Column("SuppressAlarmRules","MOID"), moid, QueryConstants.EQUAL);
			DataAccess.delete(delCrit);
			suppressAlarmMap.remove(moName);
			return true;
		}
		catch(Exception e)
		{
			System.err.println("Exception while deleting SuppressAlarmRule" +e.getMessage());
			e.printStackTrace();
			return false;
		}
	}

	public boolean updateSuppressAlarmRule(HashMap rulemap)
	{
		try
		{
			UpdateQueryImpl uimpl = new UpdateQueryImpl("SuppressAlarmRules");
			// MOID must be a Long in rulemap, or this cast throws and the method returns false.
			Criteria updateCrit  = new Criteria(new Column("SuppressAlarmRules","MOID") , (Long)rulemap.get("MOID") ,  QueryConstants.EQUAL);
			uimpl.setCriteria(updateCrit);
			uimpl.setUpdateColumn("STARTTIME",rulemap.get("STARTTIME"));
			uimpl.setUpdateColumn("ENDTIME", rulemap.get("ENDTIME"));
			DataAccess.update(uimpl);

			// As in addSuppressAlarmRule, MONAME is removed and used as the key. The cache is
			// updated even when no row matched the MOID.
			suppressAlarmMap.put(rulemap.remove("MONAME"), rulemap);
			return true;
		} 
		catch (Exception e) {
			System.err.println("Exception while updating SuppressAlarmRule" +e.getMessage());
			e.printStackTrace();
		}
		return false;
	}

	public Map getSuppressAlarmRule(Long moid)
	{
		try
		{
			Row rulerow = null;
			HashMap rulemap = new HashMap();
			SelectQuery sq = new SelectQueryImpl((new Table("SuppressAlarmRules")));
			sq.addSelectColumn(new Column("SuppressAlarmRules","*"));
			Criteria selCrit = new Criteria(new Column("SuppressAlarmRules","MOID"), moid, QueryConstants.EQUAL);
			sq.setCriteria(selCrit);
			DataObject dobj = DataAccess.get(sq);
			Iterator itr = dobj.getRows("SuppressAlarmRules");
			// Only the first matching row is used. No match returns an empty map, while an
			// exception returns null.
			if(itr.hasNext())
			{
				rulerow = (Row)itr.next();
				rulemap.put("MOID",rulerow.get("MOID"));
				rulemap.put("STARTTIME",rulerow.get("STARTTIME"));
				rulemap.put("ENDTIME",rulerow.get("ENDTIME"));
			}
			return rulemap;
		}
		catch(Exception e)
		{
			System.err.println("Exception while getting SuppressAlarmRule from DB" +e.getMessage());
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Both bounds are inclusive, and ENDTIME -1 removes the upper bound. With STARTTIME 1000 and a
	 * current time of 5000, ENDTIME -1 or 6000 gives true, ENDTIME 4000 gives false, and STARTTIME
	 * 6000 always gives false.
	 */
	public static boolean isDeviceInSuppressionState(String moName)
	{
		HashMap deviceAlarmMap = (HashMap)suppressAlarmMap.get(moName);
		if(deviceAlarmMap!=null && !deviceAlarmMap.isEmpty())
		{
			// ENDTIME of -1 means the suppression has no end
			if(((((Long)deviceAlarmMap.get("ENDTIME")).longValue())>= System.currentTimeMillis()||((Long)deviceAlarmMap.get("ENDTIME")).longValue()== -1) && ((Long)deviceAlarmMap.get("STARTTIME")).longValue() <= System.currentTimeMillis())
			{
				return true;
			}
		}
		return false;
	}
}
