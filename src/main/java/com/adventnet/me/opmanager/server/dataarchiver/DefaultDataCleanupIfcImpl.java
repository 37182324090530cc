/*
 * Deletes rows older than a configured age from each table in a comma-separated list. The age
 * comes from DataMgmtHandler for the daily-data set and otherwise from properties in hours or
 * days. All deletes run on one back-end connection locked to the current thread and handed back in
 * the finally block; on MSSQL with column store indexes the index is dropped before each delete.
 */
package com.adventnet.me.opmanager.server.dataarchiver;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.util.OpManagerTimeStamp;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.nms.util.NmsLogMgr;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;

import java.sql.ResultSet;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

public class DefaultDataCleanupIfcImpl implements DataCleanupIfc
{
	
  /**
   * Returns false when the age, table list or time column is missing or bad, or when any delete
   * fails; a failure stops the tables that follow.
   */
  public  boolean  doCleanup(Properties prop)
  {
  		long cleanupOlderThan=-1;
  		if(prop.getProperty("id").equals("CLEANUP_DAILY_DATA"))// Check for Tables Archived Daily
	   	{
	  			// This interval is used as it is, with no unit conversion.
	  			cleanupOlderThan=DataMgmtHandler.getInstance().getCleanupInterval(3);
	   	}
		else
		{
			try
			{
				cleanupOlderThan=Long.parseLong(prop.getProperty("CLEANUP_DATA_OLDER_THAN"));
			}
			catch(Exception e)
			{
				e.printStackTrace();
				return false;
			}
			String cleanupOlderThanUnit=prop.getProperty("CLEANUP_DATA_OLDER_THAN_UNIT");
			if(cleanupOlderThanUnit==null)
			{
				NmsLogMgr.MISCERR.fail(NmsUtil.GetString(" Unit is null. setting default to HOURS"),null);
				cleanupOlderThanUnit="HOURS";
			}
			// A missing or unknown unit is treated as hours; for example 7 DAYS gives 604,800,000
			// ms.
			if(cleanupOlderThanUnit.equals("HOURS"))
			{
				cleanupOlderThan=cleanupOlderThan*1000*60*60;
			}	
			else if(cleanupOlderThanUnit.equals("DAYS"))
			{
				cleanupOlderThan=cleanupOlderThan*1000*60*60*24;
			}
			else
			{
				NmsLogMgr.MISCERR.fail(NmsUtil.GetString("Invalid Unit. setting default to HOURS"),null);
				cleanupOlderThan=cleanupOlderThan=cleanupOlderThan*1000*60*60;;
			}
		}
		String tableList=prop.getProperty("TABLE_LIST");
		if(tableList==null)
		{
			NmsLogMgr.MISCERR.fail(NmsUtil.GetString(" Table list is null cannot proceed cleanup."),null);
			return false;
		}
		String timeColumn=prop.getProperty("TIME_FIELD");
		if(timeColumn==null)
		{
			NmsLogMgr.MISCERR.fail(NmsUtil.GetString(" Time Column is null cannot proceed cleanup"),null);
			return false;
		}
		
		StringTokenizer tokenizer=new StringTokenizer(tableList,",");
		Vector tableListVect=new Vector ();
		while(tokenizer.hasMoreTokens())
			tableListVect.add(tokenizer.nextToken());
		if(tableListVect.size()==0)
			return false;
		ResultSet rs=null;
		
		try
		{	
			ConnectionPool connPool = NmsUtil.relapi.getConnectionPool();
			
			// The lock ties the back-end connection to this thread so that executeUsingBECon and
			// returnBEConnection act on the same connection.
			boolean islocked = connPool
					.lockBEConnectionForCurrentThread();

			if (!islocked) {
				throw new Exception(
						"[DefaultDataCleanupIfcImpl] could not acquire the lock for be connection for thread "
								+ Thread.currentThread());
			}

			Enumeration en=tableListVect.elements();
			
			while(en.hasMoreElements())
			{
				String tableName=(String)en.nextElement();
				 //In MSSQL, dropping the ColumnStore Index before modifying the data in table
				 String dbType = PureServerUtils.getDatabaseName();
				if(dbType.equals("MSSQL") && OpManagerUtil.getInstance().useColumnStoreIndex){
				 try{
					 connPool.dropArchiveTableIndex(tableName);
				 	}
				 catch(Exception exception){
				 	NmsLogMgr.MISCERR.fail("[DefaultDataCleanupIfcImpl] : Could not drop the  ColumnStore Index :: Exception while drop Index for "
				 						+ " Table " + tableName + " ::" + exception.getMessage(), exception);
				 	}
				} 
				String timeFieldType=prop.getProperty("TIME_FIELD_TYPE");
				Object time=null;
				// The cutoff is now minus the age, sent as a timestamp for DATE columns and as
				// epoch milliseconds otherwise; both forms are quoted in the SQL.
				long timeInMillis = System.currentTimeMillis()-cleanupOlderThan;
					if(timeFieldType!=null && timeFieldType.equals("DATE"))
						time=new OpManagerTimeStamp(timeInMillis);
					else
						time=timeInMillis;
				
				String deleteQuery="delete from "+tableName+" where "+timeColumn+" < '"+time.toString()+"'";
				connPool.executeUsingBECon ( deleteQuery);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return false;
		}
		finally
		   {   
			NmsUtil.relapi.getConnectionPool()
				.returnBEConnection();
		   }
		return true;	
  }	
}
