/*
 * Runs a periodic server diagnostics job that rebuilds the SERVERDIAGNOSTICS table with polls that
 * have stopped producing data. A single shared instance owns one Timer; InitializeHealhReportTimer
 * reads the delay and period from the system settings and schedules executeHealthRepQry on it.
 * Each run first empties the table. It then inserts stale performance polls, taken from today's
 * raw table, and stale interface polls, taken from a chosen IfHCRaw table. A poll counts as stale
 * when it has no sample or its newest sample is older than the DIAGNOSTICS_CONSECUTIVE_TIME
 * setting times its own poll period. Every statement is built fresh for the run and closed by
 * executeAction.
 */
package com.adventnet.me.opmanager.server;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.intfmonitoring.IntfDataTableHandler;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.TopoDBUtil;
import com.adventnet.nms.util.PureServerUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Timer;
import java.util.TimerTask;

public class HealthReport 
{
	/**
	 * Created lazily by getInstance, so every caller shares one instance and its single timer
	 * thread.
	 */
	private static HealthReport healthRepInstance = null;
	private Timer hlrtTimer = null;
	private HealthReport()
	{
		try
		{
			// A java.util.Timer starts its non-daemon thread as soon as it is constructed, before
			// anything is scheduled.
			hlrtTimer = new Timer();
		}
		catch ( Exception e ) 
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Synchronized so that two concurrent first callers cannot each build an instance with its own
	 * timer thread.
	 */
	public synchronized static HealthReport getInstance() 
	{
        if ( healthRepInstance == null )
        {
        	healthRepInstance = new HealthReport();
        }
        return healthRepInstance;
    }
	
	/**
	 * Needs the system settings loaded first. Each call adds another fixed-rate task to the same
	 * timer, so calling it twice doubles the runs.
	 */
	public void InitializeHealhReportTimer()
	{
		// Timer takes milliseconds. A missing or non-numeric setting makes parseLong throw
		// NumberFormatException, and then nothing is scheduled.
		long delay = Long.parseLong((String)OpManagerServerUtil.systemSettingsProps.get("DIAGNOSTICS_SCHEDULE_DELAY"));
		long period = Long.parseLong((String)OpManagerServerUtil.systemSettingsProps.get("DIAGNOSTICS_SCHEDULE_PERIOD"));
        hlrtTimer.scheduleAtFixedRate(new TimerTask(){
            @Override
			public void run(){
				// The catch matters because an exception escaping a TimerTask ends the Timer
				// thread and cancels every later run.
				try
				{
                    executeHealthRepQry();
				}
				catch ( Exception ec )
				{
					ec.printStackTrace();
				}
			}
        },delay,period);
	}
	
	/**
	 * Deleting before the inserts leaves only this run's rows in SERVERDIAGNOSTICS. Performance
	 * polls are written before interface polls.
	 */
	private void executeHealthRepQry()
	{
		PreparedStatement stmt = null;
		try 
		{
			String delQry = "DELETE FROM SERVERDIAGNOSTICS";
			stmt = ConnectionPool.getInstance().getPreparedStatement(delQry);
			String dbname = PureServerUtils.getDatabaseName();
			String consecutiveTime = (String)OpManagerServerUtil.systemSettingsProps.get("DIAGNOSTICS_CONSECUTIVE_TIME");
			
			executeAction(stmt);
			// Each builder returns a newly prepared statement and executeAction closes it, so no
			// statement is reused between runs.
			executeAction(perfMonQry(dbname, consecutiveTime));
			executeAction(intfQuery(dbname, consecutiveTime));
		} 
		catch ( Exception e ) 
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Example: with consecutiveTime 3 and PERIOD 300 seconds, the cutoff is now minus 900000 ms,
	 * so a poll last sampled 20 minutes ago is recorded.
	 */
	private PreparedStatement perfMonQry( String dbname, String consecutiveTime ) 
	{
		String todaysRawTable = ReportUtil.getInstance().getTodayRawTableName();
		PreparedStatement stmt = null;
		
		try
		{
			StringBuffer permonQuery = new StringBuffer("INSERT INTO SERVERDIAGNOSTICS SELECT POLLID,PROTOCOL,LASTCOLLECTEDTIME FROM (SELECT AGENT,PolledData.id AS POLLID,PolledData.PROTOCOL AS PROTOCOL,LASTCOLLECTEDTIME,PolledData.PERIOD AS PERIOD  FROM PolledData LEFT JOIN") ;
			// TTIME holds epoch milliseconds, so each dialect divides MAX(TTIME) by 1000 before
			// turning the seconds into a timestamp.
			if(dbname.equals("MYSQL"))
			{
				permonQuery.append(" (SELECT POLLID,FROM_UNIXTIME(MAX(TTIME)/1000) AS LASTCOLLECTEDTIME FROM " + todaysRawTable + " GROUP BY POLLID )") ;
			}
			else if(dbname.equals("POSTGRESQL"))
			{
				permonQuery.append(" (SELECT POLLID,to_timestamp(MAX(TTIME)/1000) AS LASTCOLLECTEDTIME FROM " + todaysRawTable + " GROUP BY POLLID )") ;
			}
			else if(dbname.equals("MSSQL"))
			{
				// SQL Server has no epoch conversion here. It adds the seconds to 1970-01-01, then
				// shifts the result by the server's local-minus-UTC offset to get local time.
				permonQuery.append(" (SELECT POLLID,DATEADD(ms, DATEDIFF(ms, GETUTCDATE(), GETDATE()), dateadd(ss,((MAX(TTIME))/1000),'1970-01-01')) AS LASTCOLLECTEDTIME FROM " + todaysRawTable + " GROUP BY POLLID )") ;
			}
					
			// The LEFT JOIN keeps polls that have no sample today; their LASTCOLLECTEDTIME is
			// NULL, and the outer WHERE records them.
			permonQuery.append(" AS temp  ON temp.POLLID=PolledData.ID WHERE PolledData.NAME NOT IN ('hrStorageType_RAM','hrStorageAllocationUnits_RAM','hrStorageUsed_RAM','hrStorageType','hrStorageAllocationUnits','esxTotal_RAM','vmUsed_RAM','IntfStats') ");
			permonQuery.append( " AND ACTIVE='true' AND PROTOCOL NOT IN ('SPOLL','VIWebService','VI_SPOLL','VIWMI','HWMON') AND POLICYNAME !='IPSLA') AS temp2");
			if(dbname.equals("MYSQL") )
			{
				// The current time is written into the SQL text when the statement is built, and
				// the single ? takes consecutiveTime. PERIOD is in seconds, hence the * 1000.
				permonQuery.append(" WHERE (temp2.LASTCOLLECTEDTIME IS NULL OR (temp2.LASTCOLLECTEDTIME <=  FROM_UNIXTIME((" + System.currentTimeMillis() + " - (? * PERIOD  * 1000))/1000)))");
			}
			else if(dbname.equals("POSTGRESQL"))
			{
				permonQuery.append(" WHERE (temp2.LASTCOLLECTEDTIME IS NULL OR (temp2.LASTCOLLECTEDTIME <=  to_timestamp((" + System.currentTimeMillis() + " - (? * PERIOD  * 1000 :: bigint))/1000)))");
			}
			else if(dbname.equals("MSSQL"))
			{
				permonQuery.append( " WHERE (temp2.LASTCOLLECTEDTIME IS NULL OR (temp2.LASTCOLLECTEDTIME <= DATEADD(ms, DATEDIFF(ms, GETUTCDATE(), GETDATE()), DATEADD(ss,(("+System.currentTimeMillis()+" - (? * PERIOD * 1000))/1000),'1970-01-01'))))");
			}   
			stmt = ConnectionPool.getInstance().getPreparedStatement(permonQuery.toString());
			stmt.setLong(1, new Long(consecutiveTime));
		}
		catch ( Exception e ) 
		{
			e.printStackTrace();
		} 
		return stmt;
	}
	
	/**
	 * Picks an IfHCRaw table, then selects polls on interface objects in state 1 whose newest
	 * COLLECTIONTIME is missing or older than consecutiveTime poll periods.
	 */
	private PreparedStatement intfQuery(String dbname, String consecutiveTime)
	{
		PreparedStatement ps = null;
		String table = null;
		try
		{
			// The current table (ENDTIME=-1) is used only if it began more than the longest
			// IntfStats poll period ago, so that it covers at least one full interval.
			String qry = "SELECT ARCHIVETABLENAME FROM MetaTable WHERE LOOKUPTABLENAME='IfHCRaw' AND ENDTIME=-1 AND FROMTIME < (("+System.currentTimeMillis()+") - (SELECT MAX(PERIOD) * 1000  FROM PolledData WHERE NAME='IntfStats'))";
			table = getIfHCRawTable(qry);
			if(table == null || table.equals(""))
			{
				// Otherwise it takes a table whose ENDTIME lies after the current table's FROMTIME
				// minus that longest period.
				qry = "SELECT ARCHIVETABLENAME FROM MetaTable WHERE LOOKUPTABLENAME='IfHCRaw' AND ENDTIME!=1 AND ENDTIME > ((SELECT FROMTIME FROM MetaTable WHERE LOOKUPTABLENAME='IfHCRaw' AND ENDTIME=-1) - (SELECT MAX(period) * 1000 FROM PolledData WHERE NAME='IntfStats'))";
				table = getIfHCRawTable(qry);
			}
			// Last fallback: the table name comes from IntfDataTableHandler.
			if(table == null || table.equals("")) table = IntfDataTableHandler.getInstance().getIfHCRaw();
			StringBuffer intfQuery = new StringBuffer("INSERT INTO SERVERDIAGNOSTICS SELECT POLLID,'Intfstats',coltime FROM (SELECT p.ID AS POLLID,coltime,p.PERIOD AS DEVICEPOLLINTERVAL FROM ManagedObject mo INNER JOIN PolledData p ON p.PARENTOBJ=mo.NAME AND mo.TYPE='Interface' AND mo.STATE=1 LEFT JOIN ");
			// Grouping by ID gives one latest collection time per interface, joined by MOID. Polls
			// attach to interfaces through PARENTOBJ matching the object NAME.
			intfQuery.append(" (SELECT ID,MAX(COLLECTIONTIME) AS coltime FROM "+table+" GROUP BY ID) AS temp ON temp.ID=mo.MOID ) temp2");
			if(dbname.equals("MYSQL") )
			{
				intfQuery.append(" WHERE ( temp2.coltime IS NULL OR (temp2.coltime <=  FROM_UNIXTIME((" + System.currentTimeMillis() + " - (? * DEVICEPOLLINTERVAL * 1000))/1000)))");
			}
			else if(dbname.equals("POSTGRESQL"))
			{
				intfQuery.append(" WHERE ( temp2.coltime IS NULL OR (temp2.coltime <=  to_timestamp((" + System.currentTimeMillis() + " - (? * DEVICEPOLLINTERVAL * 1000))/1000)))");
			}
			else if( dbname.equals("MSSQL") )
			{
				intfQuery.append(" WHERE ( temp2.coltime IS NULL OR (temp2.coltime <=  DATEADD(ms, DATEDIFF(ms, GETUTCDATE(), GETDATE()), dateadd(ss,(("+System.currentTimeMillis()+" - (? * DEVICEPOLLINTERVAL * 1000))/1000),'1970-01-01'))))");
			}
			ps = ConnectionPool.getInstance().getPreparedStatement(intfQuery.toString());
			ps.setLong(1, new Long(consecutiveTime));
		}
		catch ( Exception ex )
		{
			ex.printStackTrace();
		}
		return ps;
	}
	
    /**
     * Runs the statement once and closes it whenever it is non-null. Errors are printed rather
     * than thrown, so a failing step does not stop the steps after it.
     */
    public void executeAction( PreparedStatement statement )
    {
        try 
        {
        	statement.execute();
        } 
        catch( Exception ex ) 
        {
        	ex.printStackTrace();
        }
        finally
        {
        	try 
        	{
        		if ( statement != null ) 
        		{
        			statement.close();
        		}
        	} 
        	catch( Exception e ) 
        	{
        		e.printStackTrace();
        	}
        }
    }

	/**
	 * Returns "IFHCRAW_" plus the first column of the first row. It returns null when there is no
	 * row or the query fails, and intfQuery then falls back to the next choice.
	 */
	public String getIfHCRawTable(String qry) {
        ResultSet rs = null;
       PreparedStatement ps = null;
        String tableName = null;
        
        try {
            TopoDBUtil.getInstance();
            rs = TopoDBUtil.getResultSet(ps, qry, null, null);
            if (rs.next()) {
                tableName = "IFHCRAW_" + rs.getString(1);
            }
        }
        catch (final Exception e) {
           e.printStackTrace();
        } finally{
    	   OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
       }
        
        return tableName;
    }
}
