/*
 * A data migration that copies each schedule id found in ScheduleReports into
 * SCHEDULETOUSERMAPPING and pairs it with the super admin user id, which fills both remaining
 * columns. executeUpdate first reads the super admin id, then runs one select, queues one insert
 * per result row and sends the whole batch once after the loop. executeRevert does nothing. Any
 * exception is logged and not rethrown, so the caller cannot tell whether the rows were written.
 */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.me.itom.framework.usermgmnt.ITOMAAAUtil;
import com.adventnet.me.opmanager.tools.confchanges.DBConnection;
import com.adventnet.me.opmanager.tools.confchanges.DBMigrationIfc;
import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Hashtable;

public class ScheduleVsUserTable implements DBMigrationIfc{


	public void executeRevert(Hashtable args)
	{

	}

	public void executeUpdate(Hashtable args)
	{
		PreparedStatement selectStmt = null;
		PreparedStatement insertStmt = null;
		ResultSet rs = null;
		try{
			// This id is read once and reused for every inserted row, in both the second and the
			// third column.
			Long superAdminUserId = ITOMAAAUtil.getSuperAdminUserId();
			String selectQuery = "SELECT SCHEDULEID From ScheduleReports";
			String insertQuery = "INSERT INTO SCHEDULETOUSERMAPPING VALUES (?,?,?)";
			selectStmt = DBConnection.getInstance().getDatabaseConnection().prepareStatement(selectQuery);
			insertStmt = DBConnection.getInstance().getDatabaseConnection().prepareStatement(insertQuery);
			rs = selectStmt.executeQuery();
			while(rs.next())
			{
				// JDBC getLong returns 0 when SCHEDULEID is SQL NULL, so such a row would be
				// inserted with schedule id 0.
				Long scheduleID = rs.getLong("SCHEDULEID");
				insertStmt.setLong(1, scheduleID);
				insertStmt.setLong(2, superAdminUserId);
				insertStmt.setLong(3, superAdminUserId);
				insertStmt.addBatch();
			}
			// Nothing reaches the table until this single call, so an exception thrown while
			// reading rows means no insert is sent. If ScheduleReports is empty, the batch is
			// empty.
			insertStmt.executeBatch();
		}
		catch(Exception ex)
		{
			OpManagerLogger.printErr(1,"Exception while updating SCHEDULETOUSERMAPPING Database Table "+ex.getMessage(), ex);
		}finally
		{
			// Each close has its own try, so a failure closing one resource still lets the others
			// close.
			if(selectStmt != null)
			{
				try{selectStmt.close();}catch(Exception ex){OpManagerLogger.printErr(1,"Exception while closing Select Statement "+ex.getMessage(), ex);}
			}
			if(insertStmt != null)
			{
				try{insertStmt.close();}catch(Exception ex){OpManagerLogger.printErr(1,"Exception while closing Insert Statement "+ex.getMessage(), ex);}
			}
			if(rs != null)
			{
				try{rs.close();}catch(Exception ex){OpManagerLogger.printErr(1,"Exception while closing ResultSet "+ex.getMessage(), ex);}
			}
		}
	}
}
