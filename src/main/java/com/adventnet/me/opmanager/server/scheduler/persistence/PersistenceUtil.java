/*
 * Stores and reads scheduler data in the relational store: schedules with their calendar, periodic
 * and composite detail rows, maintenance tasks, their devices, task inputs and group-to-schedule
 * mappings. Reads mostly go through constructDO, which runs a parameterized query through
 * TopoDBUtil and turns each result row into a Row of one named table inside a DataObject. Writes
 * go through insertRow and updateRow, which turn a Row's non-null columns into parameterized
 * insert or update statements. Bind values travel as two parallel lists, one of values and one of
 * TopoDBUtil type codes, and these must stay in placeholder order. The remaining methods prepare
 * statements directly on pooled connections, close them in finally, and often print failures
 * rather than rethrow them.
 */
package com.adventnet.me.opmanager.server.scheduler.persistence;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.management.transaction.TransactionAPI;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.TopoDBUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.store.relational.RelationalAPI;
import com.adventnet.nms.store.relational.RelationalUtil;
import com.adventnet.nms.util.NmsLogMgr;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

public class PersistenceUtil {

    /**
     * Taken from NmsUtil when the class loads. It runs the plain statement-string queries in
     * removeSchedule, removeSchedules, removeTaskInput, deleteRows and getDataFromDB.
     */
    private static RelationalAPI relapi = NmsUtil.relapi;

    /**
     * @return Returns the maximum schedule ID
     * @throws Exception
     */

    public static long getMaxScheduleID () throws Exception {
        long maxID = -1;

        // max() always returns one row. On an empty table that row holds SQL NULL, which JDBC
        // getLong reads as 0, so the result is 0 rather than -1.
        String query = "select max(S_SCHEDULEID) from OPMSchedule";

        maxID = getDataFromDB (query);

        return maxID;
    }

    /**
     * Gets the Schedule ID for the Schedule with the given name.
     *
     * @param name Name of the schedule
     * @return Returns the ID of the schedule with the given name; <br>
     *         -1 if no schedule with the given name is present
     * @throws Exception
     */

    public static long getIDByNameForSchedule (String name) throws Exception {
        long id = -1;

        // Single quotes in the name are doubled so the value stays inside the literal. For
        // example, a'b becomes 'a''b'.
        String query = "select S_SCHEDULEID from OPMSchedule where S_SCHEDULENAME = '" + (name == null ? null : name.replace("'", "''")) + "'";

        // If several schedules share the name, getDataFromDB keeps the ID from the last row read.
        // If none match, -1 comes back.
        id = getDataFromDB (query);

        return id;
    }

// addSchedule :

    /**
     * Adds the given schedule to the persistence.
     *
     * @param sch DataObject which contains the schedule to be added.
     * @throws Exception
     */

    public static long addSchedule (DataObject sch) throws Exception {

        //If OPMSchedule table has no row, do not proceed further
        Row row = sch.getFirstRow("OPMSchedule");
        //If none, do nothing
        if (row == null) {
            // A DataObject without an OPMSchedule row writes nothing at all, not even its detail
            // or device rows.
            return -1;
        }
        TransactionAPI transAPI = null;

        try {
            // Rows are written table by table in this order: OPMSchedule first, then calendar,
            // periodic, composite, the maintenance task, and the devices last. insertRows skips
            // any table that has no rows in the DataObject.
            insertRows (sch, "OPMSchedule");
            insertRows (sch, "CalendarSchedule");
            insertRows (sch, "PeriodicSchedule");
            insertRows(sch, "CompositeSchedule");
            insertRows (sch, "MaintenanceTask");
            addMDs (sch);
        }
        catch (Exception e) {
          // The stack trace is printed and the same exception is rethrown, so callers still see
          // the failure.
          e.printStackTrace();
          throw e;
        }

        // Success also returns -1, so callers get no generated ID from this method.
        return -1;
    }

    /**
     * Deletes every MaintenanceDevices row carrying this name, whichever maintenance task it
     * belongs to. Failures are printed, not thrown.
     */
    public static void removeDevice(String deviceName){
        PreparedStatement ps=null;
    	try{
    		ps=ConnectionPool.getInstance().getRestAPIConnection().prepareStatement("delete from MaintenanceDevices where MD_NAME = ?");
    		ps.setString(1, deviceName);
    		ps.executeUpdate();
    	}catch(Exception x){
    		x.printStackTrace();
    		
    	}
    	finally{
    		try{
    			if(ps!=null){
    				ps.close();
    			}
    		}catch(Exception e){
    			
    		}
    	}
    }

    public static void removeDevices(String deviceNames){
        PreparedStatement ps=null;
    	try{
    		// Names are split on commas without trimming. An empty string splits into one empty
    		// element, so the query binds a single ''.
    		String[] devs = deviceNames.split(",");
    		String temp = "";
    		for(String val:devs) temp += "?,";
    		temp = temp.substring(0, temp.length() -1);
    		ps=ConnectionPool.getInstance().getRestAPIConnection().prepareStatement("delete from MaintenanceDevices where MD_NAME in ("+temp+")");
    		int i = 1;
    		for(String val:devs){
    			ps.setString(i++, val);
    		}
    		ps.executeUpdate();
    	}catch(Exception x){
    		x.printStackTrace();
    		
    	}
    	finally{
    		try{
    			if(ps!=null){
    				ps.close();
    			}
    		}catch(Exception e){
    			
    		}
    	}
    }

    /**
     * Remove the schedule with the given ID from the persistence.
     *
     * @param scheduleID ID of the schedule to be removed.
     * @throws Exception
     */
    public static void removeSchedule (long scheduleID) throws Exception {

        // Only the OPMSchedule row is deleted by this statement. The detail, task and device
        // tables are not named here.
        String sql = "delete from OPMSchedule where S_SCHEDULEID = " + scheduleID;

        Statement sta = null;
        try {
            sta = relapi.query (sql, true);
        }
        finally {
            close (sta, 0);
        }
    }

    /**
     * Remove the schedules with the given ids from the persistence.
     * @param scheduleID IDs of the schedule to be removed.
     * @throws Exception
     */
    public static void removeSchedules (long[] scheduleID) throws Exception {
        //First: Find out the sub-schedule ids from the schedule id array
        StringBuffer selectBuffer = new StringBuffer(100);
        // The first step collects the composite rows whose parent is one of the given IDs, so
        // their sub-schedules can be deleted together with the parents.
        selectBuffer.append("select * from CompositeSchedule where COS_PARENT_SCHEDULEID in ( ");

        // An empty array runs no query at all.
        if (scheduleID.length>0){
            // Arrays.toString of {5, 7} gives "[5, 7]". Stripping the brackets and spaces leaves
            // "5,7", which TopoDBUtil turns into placeholders and LONG bind values.
            String scheduleIDs = Arrays.toString(scheduleID).replace("[", "").replace("]", "").replace(" ", "");
            ArrayList psStmtValues = new ArrayList();
            ArrayList<Integer> psStmtValTypes = new ArrayList();
            selectBuffer.append(TopoDBUtil.getInstance().getQuesCommasforPS(scheduleIDs));
            selectBuffer.append(")");
            TopoDBUtil.getInstance().addPsValueTypeForList(scheduleIDs,psStmtValues,psStmtValTypes,TopoDBUtil.LONG);
            Statement sta = null;
            try {
                DataObject dataObj = constructDO(selectBuffer.toString(), "CompositeSchedule", psStmtValues, psStmtValTypes);
                List rowsList = dataObj.getRows("CompositeSchedule");
                StringBuffer sb = new StringBuffer (70);
                sb.append ("delete from OPMSchedule where S_SCHEDULEID in ( ");
                // Each composite row adds its two sub-schedule IDs followed by a comma. The parent
                // IDs then close the list, which is never empty here.
                for (int i=0;i<rowsList.size();i++) {
                    Row row = (Row) rowsList.get(i);
                    Long sub1 = row.getLong("COS_SUB_SCHEDULEID1");
                    Long sub2 = row.getLong("COS_SUB_SCHEDULEID2");
                    sb.append(String.valueOf(sub1) + ",");
                    sb.append(String.valueOf(sub2) + ",");
                }
                // Example: parent 5 has sub-schedules 8 and 9, and 7 is not composite. The
                // statement becomes "delete from OPMSchedule where S_SCHEDULEID in ( 8,9,5,7)".
                for (int i=0; i<scheduleID.length; i++) {
                    sb.append(String.valueOf(scheduleID[i]));
                    if ((i+1) != scheduleID.length) {
                        sb.append(",");
                    }
                }
                sb.append(")");
                sta = relapi.query (sb.toString(), true);
            }
            finally {
                close (sta, 0);
            }
        }

    }

    /**
     * Updates the schedule object in the persistence.
     *
     * @param schedule DataObject which contains the schedule to be updated..
     * @throws Exception
     */

    public static void updateSchedule (DataObject schedule) throws Exception {
        // Delegates to updateDO, which issues one update per row of every table in the DataObject,
        // matched by that row's primary key.
        updateDO (schedule);
    }

// getSchedule :

    public static DataObject getSchedule (Long id) throws Exception
    {
        // Shallow fetch: only OPMSchedule columns are read, and the result has at most the rows
        // matching this ID.
        String sql = "select * from OPMSchedule where S_SCHEDULEID = ?";
      
        ArrayList psStmtValues = new ArrayList();
        ArrayList<Integer> psStmtValTypes = new ArrayList();      
        // The ID is passed as its string form and tagged LONG, leaving TopoDBUtil to bind it. A
        // null id becomes the string "null".
        psStmtValues.add(String.valueOf(id));
        psStmtValTypes.add(TopoDBUtil.LONG);
        return constructDO (sql, "OPMSchedule", psStmtValues, psStmtValTypes);
    }
    /**
     * Returns the schedule with the given ID from the persistence.
     *
     * @param scheduleID ID of the schedule to be returned.
     * @param deepFetch whether the periodic, calendar and composite details are joined in
     * @return DataObject containing the schedule details with the given ID
     * @throws Exception
     */

    public static DataObject getSchedule (Long scheduleID, boolean deepFetch) throws Exception
    {
        if ( deepFetch )
        {
            // Left joins keep the schedule even when it has no periodic, calendar or composite
            // row. constructDO then places every joined column into a single Row labelled
            // OPMSchedule, keyed by column alias.
            String sql = "select * from OPMSchedule left join PeriodicSchedule on OPMSchedule.S_SCHEDULEID = PeriodicSchedule.PS_SCHEDULEID left join CalendarSchedule on OPMSchedule.S_SCHEDULEID = CalendarSchedule.CS_SCHEDULEID left join CompositeSchedule on OPMSchedule.S_SCHEDULEID = CompositeSchedule.COS_SCHEDULEID where OPMSchedule.S_SCHEDULEID= ?";

            ArrayList psStmtValues = new ArrayList();
            ArrayList<Integer> psStmtValTypes = new ArrayList();      
            psStmtValues.add(String.valueOf(scheduleID));
            psStmtValTypes.add(TopoDBUtil.LONG);
            return constructDO(sql, "OPMSchedule", psStmtValues, psStmtValTypes);
        } else {
            // Without deep fetch, this falls back to the single-table query above.
            return getSchedule(scheduleID);
        }
    }

    /**
     * Returns the columns of the first maintenance task matched by the given query.
     *
     * @param sql query with one string parameter
     * @param taskName value bound to the query parameter
     * @return Properties of column name to value, or null if nothing matched
     * @throws Exception
     */

    public static Properties getSpecificMaintenanceTask(String sql, String taskName) throws Exception {
        // The caller's SQL must have exactly one string placeholder, which receives taskName. Only
        // the first matching row is read.
        Properties valProps = null;
        PreparedStatement preparedStatment = null;
        ResultSet rs = null;
        NmsLogMgr.SCHEDULE.log("sql inside getSpecificMaintenanceTask() is :" + sql ,4);

        try
        {
            preparedStatment = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement(sql);
            preparedStatment.setString(1, taskName);
            rs = preparedStatment.executeQuery();
            valProps = new Properties();
            ResultSetMetaData rsmd = rs.getMetaData();
            int count = rsmd.getColumnCount();
            // Columns are copied only from the first row. Any further matching rows are ignored.
            if (rs.next())
            {
                for(int i=1;i<=count;i++)
                {
                    String columnName = RelationalUtil.getAlias(rsmd.getColumnName(i));
                    // Concatenating with "" turns an SQL NULL into the string "null" rather than
                    // leaving the property out.
                    String value = rs.getObject(columnName) + "";
                    valProps.setProperty(columnName, value);
                }
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, preparedStatment);
        }
        System.out.println(" Value of valProps before returning... "+valProps);
        // An empty Properties means nothing matched, and it is reported as null.
        if(valProps.size() == 0)
        {
          return null;
        }
        return valProps;
    }
    
    
    /**
     * Works like getSpecificMaintenanceTask, but binds a long instance ID and takes its statement
     * from ConnectionPool.getConnection rather than the REST API connection.
     */
    public static Properties getPrepStatSpecificMaintenanceTask(String sql, long instanceID) throws Exception {
        Properties valProps = null;
        PreparedStatement preparedStatment = null;
        Connection connection = null;
        ResultSet rs = null;
        NmsLogMgr.SCHEDULE.log("sql inside getSpecificMaintenanceTask() is :" + sql ,4);
        OpManagerLogger.printLog( 3,"sql inside getSpecificMaintenanceTask() is : "+sql+" instanceID is :: "+instanceID);
        try
        {
            NmsUtil.relapi.getConnectionPool();
            connection = ConnectionPool.getInstance().getConnection();
            preparedStatment = connection.prepareStatement(sql);
            preparedStatment.setLong(1, instanceID);
            rs = preparedStatment.executeQuery();
            valProps = new Properties();
            ResultSetMetaData rsmd = rs.getMetaData();
            int count = rsmd.getColumnCount();
            if (rs.next())
            {
                for(int i=1;i<=count;i++)
                {
                    // Values are looked up by alias, so each alias must name a column in the
                    // result set.
                    String columnName = RelationalUtil.getAlias(rsmd.getColumnName(i));
                    String value = rs.getObject(columnName) + "";
                    valProps.setProperty(columnName, value);
                }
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
                rs.close();
            }
            if(preparedStatment != null)
            {
                preparedStatment.close();
            }
        }
        // No matching row gives null, the same as in the string variant.
        if(valProps.size() == 0)
        {
          return null;
        }
        return valProps;
    }
    
    /**
     * statusQuery must take one long placeholder and return a count in its first column. The
     * result is true only for a count above zero, and any failure is printed and reads as false.
     */
    public static boolean getStatusOfTheScheduler(String statusQuery, Long msInstanceID) throws Exception {
        ResultSet rs = null;
        PreparedStatement ps = null;
        int totalCnt=0;
        try{
            ArrayList psStmtValues = new ArrayList();
            ArrayList<Integer> psStmtValTypes = new ArrayList();      
            // The ID is added as a Long object, unlike the other lookups, which pass its string
            // form.
            psStmtValues.add(msInstanceID);
            psStmtValTypes.add(TopoDBUtil.LONG);
            rs = TopoDBUtil.getInstance().getResultSet(ps, statusQuery, psStmtValues, psStmtValTypes);
            if(rs.next()) {
                totalCnt = rs.getInt(1);
            }
        }
        catch(Exception exc){
            exc.printStackTrace();
        }
        finally{
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        return (totalCnt>0);
    }
    
    
    
    

    /**
     * Reads the task by instance ID and returns only its first row.
     */
    public static Row getMaintenanceTask(long id) throws Exception {
        String sql = "select * from MaintenanceTask where MS_INSTANCEID= ?";
        ArrayList psStmtValues = new ArrayList();
        ArrayList<Integer> psStmtValTypes = new ArrayList();
        psStmtValues.add(String.valueOf(id));
        psStmtValTypes.add(TopoDBUtil.LONG);
        return getMaintenanceTask(sql, "MaintenanceTask", psStmtValues, psStmtValTypes);
    }

    private static Row getMaintenanceTask(String sql, String tableName, ArrayList psStmtValues, ArrayList<Integer> psStmtValTypes) throws Exception {
        DataObject dataObj = constructDO(sql, "MaintenanceTask", psStmtValues, psStmtValTypes);
        Row mRow = dataObj.getFirstRow("MaintenanceTask");
        // A missing task raises an exception instead of returning null, so callers must catch it.
        if(mRow == null){
            throw new Exception("No Maintenance Tasks Present");
        }
        return mRow;
    }

    /**
     * Only the MaintenanceTask row is deleted. Device rows are removed separately through
     * removeMDs or removeMDsInBulk. Errors are printed, not thrown.
     */
    public static void removeMaintenanceTask(long instanceID) throws Exception {

        String sql = "delete from MaintenanceTask where MS_INSTANCEID = ?";
        PreparedStatement preparedStatment = null;
        Connection connection = null;
        try
        {
            preparedStatment = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement(sql);
            preparedStatment.setLong(1, instanceID);
            preparedStatment.executeUpdate();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            if(preparedStatment != null)
            {
                preparedStatment.close();
            }
        }
    }

    /**
     * Inserts every MaintenanceDevices row found in the DataObject. addSchedule calls this as its
     * last step.
     */
    public static void addMDs (DataObject dataObj) throws Exception  {
        insertRows(dataObj, "MaintenanceDevices");
    }

    /**
     * Removes all device rows of one maintenance task instance. Errors are printed, not thrown.
     */
    public static void removeMDs (long instanceID) throws Exception {
        String sql = "delete from MaintenanceDevices where MD_INSTANCEID = ?";

        PreparedStatement preparedStatment = null;
        Connection connection = null;
        try
        {
            NmsUtil.relapi.getConnectionPool();
            connection = ConnectionPool.getInstance().getConnection();
            preparedStatment = connection.prepareStatement(sql);
            preparedStatment.setLong(1, instanceID);
            preparedStatment.executeUpdate();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            if(preparedStatment != null)
            {
                preparedStatment.close();
            }
        }
    }
	
    //One placeholder per instance ID in the IN clause
    public static void  removeMDsInBulk(Set instanceIDs) throws Exception {
        String param = "";
        for(int i=0;i<instanceIDs.size();i++)
        {
            param += "?,";
        }
        String query = "delete from MaintenanceDevices where MD_INSTANCEID in (";
        query += param.substring(0, param.length()-1)+")";
        int index=1;
        PreparedStatement preparedStatment = null;
        try
        {
            NmsUtil.relapi.getConnectionPool();
            preparedStatment = ConnectionPool.getInstance().getConnection().prepareStatement(query);
            // The set's iteration order fixes the binding order. Each element's toString must
            // parse as a long, otherwise a NumberFormatException is printed and nothing is
            // deleted.
            Iterator instIt = instanceIDs.iterator();
            while (instIt.hasNext()) {
                String instanceId = instIt.next().toString();
                preparedStatment.setLong(index++, Long.parseLong(instanceId));
            }
            preparedStatment.executeUpdate();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        finally 
        {
            closeResultSetAndPrepStmt(null, preparedStatment);
        }
    }

    /**
     * Returns every device row of the task instance, which may be an empty DataObject.
     */
    public static DataObject getMDs(long instanceID) throws Exception {
        String sql = "select * from MaintenanceDevices where MD_INSTANCEID= ?";
        ArrayList psStmtValues = new ArrayList();
        ArrayList<Integer> psStmtValTypes = new ArrayList();
        psStmtValues.add(String.valueOf(instanceID));
        psStmtValTypes.add(TopoDBUtil.LONG);
        DataObject dataObj = constructDO(sql, "MaintenanceDevices", psStmtValues, psStmtValTypes);		
        return dataObj;
    }

    public static DataObject getTaskInput(long id) throws Exception {
        // Task inputs are keyed by the instance ID that they share with the maintenance task.
        String sql = "select * from TaskInput where TI_INSTANCEID = ?";
        ArrayList psStmtValues = new ArrayList();
        ArrayList<Integer> psStmtValTypes = new ArrayList();
        psStmtValues.add(String.valueOf(id));
        psStmtValTypes.add(TopoDBUtil.LONG);
        return constructDO(sql, "TaskInput", psStmtValues, psStmtValTypes);
    }

    /**
     * Only the first TaskInput row is inserted. A DataObject without one writes nothing.
     */
    public static void addTaskInput(DataObject taskInput) throws Exception {
        Row row = taskInput.getFirstRow ("TaskInput");
        if (row == null)
            return;
        insertRow(row);
    }

    public static void updateTaskInput(DataObject taskInput) throws Exception {
        updateDO(taskInput);
    }

    public static void removeTaskInput(long taskInputID) throws Exception {
        // The long is concatenated into the SQL directly and run through relapi.
        String sql = "delete from TaskInput where TI_INSTANCEID = " + taskInputID;
        Statement sta = null;
        try {
            sta = relapi.query(sql, true);
        } finally {
            close(sta, 0);
        }
    }

    /**
     * Tables are visited in getTableNames order and rows in list order. A failure stops the loop,
     * leaving earlier updates already applied.
     */
    public static void updateDO(DataObject dataObj) throws Exception {
        List tableNames = dataObj.getTableNames ();

        for (int i=0; i<tableNames.size(); i++)
        {
            String tableName = (String)tableNames.get(i);
            List rows = dataObj.getRows (tableName);

            for (int j=0; j<rows.size(); j++) {
                Row row = (Row) rows.get(j);
                updateRow(row);
            }
        }
    }

// getDataFromDB :

    private static long getDataFromDB (String query) throws Exception
    {
        // Returns the first column of the last row read. It gives -1 only when the query returns
        // no row, and an SQL NULL reads as 0.
        Statement sta = null;
        ResultSet rs = null;
        long scheduleID = -1;
        try {
            sta = relapi.query(query, true);
            rs = sta.getResultSet();
            while (rs.next()) {
            	scheduleID = rs.getLong(1);
            }
            return scheduleID;
        }
        finally {
            // The statement is closed before its result set. The close helper ignores nulls and
            // swallows close errors.
            close(sta, 0);
            close(rs, 1);
        }
    }

// constructDO :

    public static DataObject constructDO (String sql, String tableName, ArrayList psStmtValues, ArrayList<Integer> psStmtValTypes) throws Exception {
        // Wraps the private overload with a fresh DataObject. An empty result gives an empty
        // DataObject rather than null.
        DataObject dataObj = new DataObject();
        constructDO (sql, dataObj, tableName, psStmtValues, psStmtValTypes);
        return dataObj;
    }

    private static void constructDO (String sql, DataObject dataObj, String tableName, ArrayList psStmtValues, ArrayList<Integer> psStmtValTypes) throws Exception {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // TopoDBUtil binds psStmtValues using the matching type codes in psStmtValTypes. The
            // two lists must have the same length and order.
            rs = TopoDBUtil.getInstance().getResultSet(ps, sql, psStmtValues, psStmtValTypes);
            constructDO(rs, dataObj, tableName);
        }
        finally {
            close(ps, 2);
            close(rs, 1);
        }
    }
	
    /**
     * Runs the caller's SQL as given, with no bind values.
     */
    public static void deleteRows (String sql) throws Exception {
        Statement sta = null;
        try {
            sta = relapi.query (sql, true);
        }
        finally {
            close (sta, 0);
        }
    }

    //Builds one Row per result row; a row is added only if at least one column is non-null
    private static DataObject constructDO (ResultSet rs, DataObject dataObj, String tableName) throws Exception {
        // Every result row becomes a new Row for tableName, whatever tables the query joined. The
        // first map therefore only ever holds that one Row.
        ResultSetMetaData rsmd = rs.getMetaData();

        while (rs.next())
        {
            HashMap hashMap = new HashMap(10);
            HashMap testMap = new HashMap(10);
            int count = rsmd.getColumnCount();

            for(int i=1;i<=count;i++)
            {
                // Column names pass through RelationalUtil.getAlias, so the Row keys are aliases
                // rather than raw names.
                String columnName = RelationalUtil.getAlias(rsmd.getColumnName(i));
                Row row = (Row) hashMap.get(tableName);
                if(row == null) {
                    row= new Row(tableName);
                    hashMap.put(tableName, row);
                }
                Object obj = rs.getObject(i);
                // testMap records the Row only once some column is non-null. A result row that is
                // entirely NULL is dropped, while a NULL column in a kept row is still stored as
                // null.
                if(obj != null)
                {
                    testMap.put(tableName, row);
                }
                // Logs each column's value and Java class at level 4, which helps trace the type
                // conversions insertRow and updateRow later depend on.
                NmsLogMgr.SCHEDULE.log (" CONST DO : Column Name " + columnName + " Obj " + obj + " Instance " + (obj!=null?obj.getClass().getName():"NULL") , 4);
                row.set(columnName,obj);
            }

            Iterator iterator = testMap.keySet().iterator();
            while(iterator.hasNext())
            {
                String tableName1 = (String)iterator.next();
                Row row = (Row) testMap.get(tableName1);
                dataObj.addRow(row);
            }
        }
        return dataObj;
    }

    /**
     * The type code picks the cast: 0 closes a Statement, 1 a ResultSet and 2 a PreparedStatement.
     * A null object is ignored, and errors on close are swallowed.
     */
    private static void close (Object obj, int type)
    {
        if(obj == null)
        {
            return ;
        }
        try
        {
            if(type == 0)
            {
                ((Statement)obj).close();
            }
            else if(type == 1)
            {
                ((ResultSet)obj).close();
            }
            else if(type == 2)
            {
                ((PreparedStatement)obj).close();
            }
        }
        catch(Exception ex)
        {
        }
    }

// insertRows :

    private static void insertRows (DataObject sch,String tableName) throws Exception {
        // A null list from getRows means the DataObject has no rows for the table, and nothing is
        // written.
        List rowsList = sch.getRows(tableName);

        if (rowsList == null)
            return;

        for(int i=0;i<rowsList.size();i++)
        {
            Row  row  = (Row)rowsList.get(i);
            insertRow(row);
        }
    }

    /**
     * Builds a column list and a matching placeholder list from the Row. Columns whose value is
     * null are left out entirely, so the database supplies their values.
     */
    private static void insertRow (Row row) throws Exception
    {
      PreparedStatement ps = null;
        try
        {
            if (row == null)
                return;
            String tableName  = row.getTableName();
            StringBuffer cnsb = new StringBuffer(100);
            StringBuffer cvsb = new StringBuffer(100);
           
            ArrayList psStmtValues = new ArrayList();
            ArrayList<Integer> psStmtValTypes = new ArrayList(); 

            String[] columns  = row.getColumns();

            cnsb.append("(");
            cvsb.append("(");

            if(columns == null)
                return;

            for(int i=0; i<columns.length; i++)
            {
                String columnName = columns[i];
                Object val        = row.get(columnName);
                if(val == null)
                    continue;

                cnsb.append(columnName);

                // Timestamp, String, Long and Integer keep their own type codes. Anything else is
                // bound as its toString under STRING.
                if(val instanceof Timestamp) {
                    cvsb.append("?");
                    psStmtValues.add((Timestamp)val);
                    psStmtValTypes.add(TopoDBUtil.TIMESTAMP);
                }
                else if(val instanceof String) {
                    cvsb.append("?");
                    psStmtValues.add((String)val);
                    psStmtValTypes.add(TopoDBUtil.STRING);
                }
                else if(val instanceof Long) {
                    cvsb.append("?");
                    psStmtValues.add((Long)val);
                    psStmtValTypes.add(TopoDBUtil.LONG);
                }
                else if(val instanceof Integer) {
                    cvsb.append("?");
                    psStmtValues.add((Integer)val);
                    psStmtValTypes.add(TopoDBUtil.INT);
                }
                else {
                    cvsb.append("?");
                    psStmtValues.add(val.toString());
                    psStmtValTypes.add(TopoDBUtil.STRING);
                }
                
                cnsb.append(",");
                cvsb.append(",");
            }

            // Each kept column left a trailing comma, and these two calls remove it before the
            // parentheses are closed.
            cnsb.deleteCharAt(cnsb.length()-1);
            cvsb.deleteCharAt(cvsb.length()-1);

            cnsb.append(")");
            cvsb.append(")");

            // Example: A="x", B=null, C=5L gives "insert into T (A,C) values(?,?)" with bind
            // values x and 5, typed STRING and LONG.
            String sql = "insert into " + tableName + " " + cnsb + " values" + cvsb;
            TopoDBUtil.execute(ps, sql, psStmtValues, psStmtValTypes);
        } finally{
          OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(null,ps);
        }
    }

// updateRow :

    public static void updateRow (Row row) throws Exception {
        if (row == null)
            return;
        PreparedStatement ps = null;
        try
            {
            ArrayList psStmtValues = new ArrayList();
            ArrayList<Integer> psStmtValTypes = new ArrayList();  

            String tableName = row.getTableName();

            String[] columns = row.getColumns();
            // SET values are added to the lists before the key values, which matches the order of
            // the placeholders in the final statement.
            String setPart = formUpdateQuery (row, columns, " , ",psStmtValues,psStmtValTypes);

            String[] pkColumns = row.getPKColumns();
            String wherePart = formUpdateQuery (row, pkColumns, " and ",psStmtValues,psStmtValTypes);

            // Example: columns NAME="n" and ID=3L with key ID give "update T set NAME=? , ID=?
            // where ID=?" bound to n, 3 and 3.
            String sql = "update " + tableName + " set " + setPart + " where " + wherePart;

            TopoDBUtil.execute(ps, sql, psStmtValues, psStmtValTypes);
        }
        finally
            {
                OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(null,ps);
            }
    }

    /**
     * Null-valued columns are skipped, and the delimiter is written only between emitted terms. If
     * every column is null, the result is an empty string.
     */
    private static String formUpdateQuery (Row row, String[] columns, String delim, ArrayList psStmtValues, ArrayList<Integer> psStmtValTypes) {
        String tableName = row.getTableName();
        StringBuffer sb = new StringBuffer(100);
        for (int i=0; i<columns.length; i++) {
            String columnName = columns[i];
            Object val = row.get(columnName);
            if (val == null)
                continue;

            if (sb.length() > 0) {
                sb.append(delim);
            }
            sb.append(columnName);

            if(val instanceof Timestamp) {
                sb.append("=?");
                psStmtValues.add((Timestamp)val);
                psStmtValTypes.add(TopoDBUtil.TIMESTAMP);
            }
            else if(val instanceof String) {
                sb.append("=?");
                psStmtValues.add((String)val);
                psStmtValTypes.add(TopoDBUtil.STRING);
            }
            else if(val instanceof Long) {
                sb.append("=?");
                psStmtValues.add((Long)val);
                psStmtValTypes.add(TopoDBUtil.LONG);
            }
            else if(val instanceof Integer) {
                sb.append("=?");
                psStmtValues.add((Integer)val);
                psStmtValTypes.add(TopoDBUtil.INT);
            }
            else {
                sb.append("=?");
                psStmtValues.add(val.toString());
                psStmtValTypes.add(TopoDBUtil.STRING);
            }
        }
        return sb.toString();
    }

    /**
     * This method fetches the groupID based on the given scheduleID or the vice versa based on the isGroupId flag value
     *
     * @param moId groupID or scheduleID based on the value of isGroupId flag
     * @param isGroupId if true gets the scheduleID(s) or gets the groupID(s) if false
     * @return mappedIDs comma separated IDs mapped to the given group or schedule
     */

    public static String getGroupScheduleMappings(long moId, boolean isGroupId) throws Exception {
        // The result is a comma-separated list such as "4,9". It is empty when nothing maps or
        // when the query fails, because errors are printed rather than thrown.
        String mappedIDs = "";
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        String scheduleSql = "select GROUPID from GroupToScheduleMap where DOWNTIMESCHEDULEID = ?";
        String groupSql = "select DOWNTIMESCHEDULEID from GroupToScheduleMap where GROUPID = ?";
        try {
            // A true flag looks up schedules by GROUPID, while a false flag looks up groups by
            // DOWNTIMESCHEDULEID.
            if(isGroupId){
                NmsUtil.relapi.getConnectionPool();
                pstmt = ConnectionPool.getInstance().getConnection().prepareStatement(groupSql);
            }
            else{
                NmsUtil.relapi.getConnectionPool();
                pstmt = ConnectionPool.getInstance().getConnection().prepareStatement(scheduleSql);
            }
            pstmt.setLong(1, moId);
            rs = pstmt.executeQuery();
            while(rs.next()) {
            	mappedIDs += "," + rs.getLong(1);
            }
            if(!mappedIDs.isEmpty()) {
            	mappedIDs = mappedIDs.substring(1);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            closeResultSetAndPrepStmt(rs, pstmt);
        }
        return mappedIDs;
    }

    /**
     * This method adds mapping details for corresponding group into the table
     *
     * @param instanceID downtime schedule instance ID
     * @param groupID
     */

    public static void addGroupScheduleMappings(long instanceID, long groupID) throws Exception {
        // The insert lists no columns, so the values fill the table's columns in declared order:
        // instanceID goes to the first and groupID to the second. Errors are printed, not thrown.
        String sql = "insert into GroupToScheduleMap values (?,?)";
        PreparedStatement pstmt = null;
        try {
            NmsUtil.relapi.getConnectionPool();
            pstmt = ConnectionPool.getInstance().getConnection().prepareStatement(sql);
            pstmt.setLong(1, instanceID);
            pstmt.setLong(2, groupID);
            pstmt.executeUpdate();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            closeResultSetAndPrepStmt(null, pstmt);
        }
    }

    /**
     * This method removes the group mappings of the given downtime schedule from the table
     *
     * @param instanceID downtime schedule instance ID
     */

    public static void removeGroupScheduleMappings(long instanceID) throws Exception {
        // Removes every group mapping of the schedule in one statement.
        String sql = "delete from GroupToScheduleMap where DOWNTIMESCHEDULEID = ?";
        PreparedStatement pstmt = null;
        try {
            NmsUtil.relapi.getConnectionPool();
            pstmt = ConnectionPool.getInstance().getConnection().prepareStatement(sql);
            pstmt.setLong(1, instanceID);
            pstmt.executeUpdate();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            closeResultSetAndPrepStmt(null, pstmt);
        }
    }

    /**
     * This method helps to detect if any DT Schedules are having records in it.
     *
     * @return status true if atleast one record is present in it
     */

    public static boolean isDTSchedule() throws Exception {
        boolean status = false;
        // Counts all maintenance tasks. Any non-zero count, or no failure with rows present, makes
        // the result true, and errors leave it false.
        String sql = "select count(*) as COUNT from MaintenanceTask";
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            NmsUtil.relapi.getConnectionPool();
            pstmt = ConnectionPool.getInstance().getConnection().prepareStatement(sql);
            rs = pstmt.executeQuery();
            if(rs.next() && rs.getInt("COUNT") != 0) {
                status = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            closeResultSetAndPrepStmt(rs, pstmt);
        }
        return status;
    }

    /**
     * This method gives the schedule status and its corresponding devices to the groupID
     *
     * @param groupIDs respective groupID which is associated to schedule
     * @return groupScheduleDetails schedule details about the group
     */

    public HashMap getGroupScheduleDetails(Set groupIDs) throws Exception {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        String dbType = PureServerUtils.getDatabaseName();
        String param = "";
        for(int i = 0; i < groupIDs.size(); i++) {
            param += "?,";
        }
        param = param.substring(0, param.length() - 1);
        // STATUS is MS_STATUS when the task has no ElementsOnMaintenance row. Otherwise it is
        // MS_STATUS with "Running" appended, for example "XRunning" when MS_STATUS is X.
        String grpSchQuery = "select gsm.GROUPID as GROUPID, mt.MS_INSTANCEID as SCHEDULEID, md.MD_NAME as DEVICE, case when currentstatus is NULL then mt.MS_STATUS else ";
        HashMap<String,HashMap<String, Properties>> groupScheduleDetails = new HashMap<String,HashMap<String, Properties>>();
        // String concatenation is written differently for each database: concat for PostgreSQL and
        // + for SQL Server.
        if(dbType.equals("POSTGRESQL")) {
            grpSchQuery += "concat(mt.MS_STATUS,'Running') end as STATUS ";
        }
        else if(dbType.equals("MSSQL")) {
            grpSchQuery += "mt.MS_STATUS+'Running' end as STATUS ";
        }
        grpSchQuery += "from MaintenanceTask mt left join CalendarSchedule cs1 on mt.MS_UNMANAGE_SCHEDULEID = cs1.CS_SCHEDULEID left join CalendarSchedule cs2 on mt.MS_MANAGE_SCHEDULEID = cs2.CS_SCHEDULEID left join TaskInput ti on mt.MS_UNMANAGE_SCHEDULEID = ti.TI_SCHEDULEID left join (select distinct (TASKID) as currentstatus from ElementsOnMaintenance) as currentstats on mt.MS_INSTANCEID=currentstats.currentstatus ";
        String grpSchMD="inner join MaintenanceDevices md on md.MD_INSTANCEID = mt.MS_INSTANCEID ";
        // The inner joins keep only tasks that have devices and are mapped to one of the requested
        // groups. Each task therefore yields one row per device.
        grpSchQuery += grpSchMD+"inner join GroupToScheduleMap gsm on gsm.DOWNTIMESCHEDULEID = mt.MS_INSTANCEID where gsm.GROUPID IN ("+param+") order by gsm.GROUPID";
        OpManagerLogger.printLog( 4,"DTS Update >>> getGroupScheduleDetails() Query : "+grpSchQuery+" >>> GroupIDs : "+groupIDs);
        int index = 1;
        try {
            NmsUtil.relapi.getConnectionPool();
            pstmt = ConnectionPool.getInstance().getConnection().prepareStatement(grpSchQuery);
            Iterator grpIt = groupIDs.iterator();
            while (grpIt.hasNext()) {
                String scheduleId = grpIt.next().toString();
                // Group IDs are bound in the set's iteration order, and each must parse as a long.
                pstmt.setLong(index++, Long.parseLong(scheduleId));
            }
            rs = pstmt.executeQuery();
            while(rs.next()) {
                String groupId = rs.getString("GROUPID");
                String scheduleID = rs.getString("SCHEDULEID");
                String device = rs.getString("DEVICE");
                String status = rs.getString("STATUS");
                // The result nests as group ID, then schedule ID, then Properties. Each Properties
                // holds "status" as a string and "deviceList" as a List, one device name per
                // result row.
                HashMap<String, Properties> scheduleMap = groupScheduleDetails.get(groupId) == null ? new HashMap<String, Properties>() : groupScheduleDetails.get(groupId);
                Properties scheduleProp = scheduleMap.get(scheduleID) == null ? new Properties() : scheduleMap.get(scheduleID);

                // All rows of one schedule carry the same status, so overwriting it on every row
                // leaves it unchanged.
                scheduleProp.setProperty("status", status);
                List deviceList = scheduleProp.get("deviceList") == null ? new ArrayList() : (List)scheduleProp.get("deviceList");
                deviceList.add(device);
                scheduleProp.put("deviceList", deviceList);

                scheduleMap.put(scheduleID, scheduleProp);
                groupScheduleDetails.put(groupId, scheduleMap);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            closeResultSetAndPrepStmt(rs, pstmt);
        }
        return groupScheduleDetails;
    }

    /**
     * This method gives the devices associated to either group or subgroup of which the schedule is mapped
     *
     * @return schGrpDevices device names per schedule, parent group ("NIL" for directly mapped groups) and group
     */

    public HashMap getScheduleGroupDevices() throws Exception {
        // The result nests as schedule ID, then parent group ID, then group ID, then device names.
        // Groups mapped directly to a schedule sit under the parent key "NIL".
        PreparedStatement grpPstmt = null;
        ResultSet grpRs = null;
        PreparedStatement subGrpPstmt = null;
        ResultSet subGrpRs = null;
        String schGrpDevQuery = "select distinct gsm.DOWNTIMESCHEDULEID as DTSID, lgd.GROUPID as GROUPID, mo.NAME as NAME from ManagedObject mo inner join LOGICALGROUPTODEVICE lgd ON lgd.MOID=mo.MOID inner join GroupToScheduleMap gsm on gsm.GROUPID = lgd.GROUPID order by gsm.DOWNTIMESCHEDULEID";
        // This second query finds devices of subgroups whose parent group is mapped to a schedule,
        // and keeps that parent's ID.
        String schSubGrpDevQuery = "select distinct gsm.DOWNTIMESCHEDULEID as DTSID, lgsg.GROUPID as PARENTGROUPID, lgd.GROUPID as GROUPID, mo.NAME as NAME from ManagedObject mo inner join LOGICALGROUPTODEVICE lgd ON lgd.MOID=mo.MOID inner join LOGICALGROUPTOSUBGROUP lgsg ON lgsg.MOID=lgd.GROUPID inner join GroupToScheduleMap gsm on gsm.GROUPID = lgsg.GROUPID order by gsm.DOWNTIMESCHEDULEID";
        HashMap<String,HashMap<String, HashMap<String, List<String>>>> schGrpDevices = new HashMap<String,HashMap<String, HashMap<String, List<String>>>>();
        try {
            NmsUtil.relapi.getConnectionPool();
            grpPstmt = ConnectionPool.getInstance().getConnection().prepareStatement(schGrpDevQuery);
            NmsUtil.relapi.getConnectionPool();
            // Both statements are prepared before either runs. Both are closed in finally, whether
            // or not the reads succeed.
            subGrpPstmt = ConnectionPool.getInstance().getConnection().prepareStatement(schSubGrpDevQuery);
            grpRs = grpPstmt.executeQuery();
            while(grpRs.next()) {
                String DTSID = grpRs.getString("DTSID");
                String parentGroupId = "NIL";
                HashMap<String, HashMap<String, List<String>>> parentGrpDevices = schGrpDevices.get(DTSID) == null ? new HashMap<String, HashMap<String, List<String>>>() : schGrpDevices.get(DTSID);
                String groupId = grpRs.getString("GROUPID");
                HashMap<String, List<String>> grpDevices = parentGrpDevices.get(parentGroupId) == null ? new HashMap<String, List<String>>() : parentGrpDevices.get(parentGroupId);
                // computeIfAbsent creates the device list on the first device of a group. Later
                // rows append to the same list.
                grpDevices.computeIfAbsent(groupId, k -> new ArrayList<String>()).add(grpRs.getString("NAME"));
                parentGrpDevices.put(parentGroupId, grpDevices);
                schGrpDevices.put(DTSID, parentGrpDevices);
            }
            subGrpRs = subGrpPstmt.executeQuery();
            while(subGrpRs.next()) {
                String DTSID = subGrpRs.getString("DTSID");
                String parentGroupId = subGrpRs.getString("PARENTGROUPID");
                HashMap<String, HashMap<String, List<String>>> parentGrpDevices = schGrpDevices.get(DTSID) == null ? new HashMap<String, HashMap<String, List<String>>>() : schGrpDevices.get(DTSID);
                String groupId = subGrpRs.getString("GROUPID");
                // Subgroup rows are merged into the same schedule map, under their real parent ID
                // beside the "NIL" entry.
                HashMap<String, List<String>> grpDevices = parentGrpDevices.get(parentGroupId) == null ? new HashMap<String, List<String>>() : parentGrpDevices.get(parentGroupId);
                grpDevices.computeIfAbsent(groupId, k -> new ArrayList<String>()).add(subGrpRs.getString("NAME"));
                parentGrpDevices.put(parentGroupId, grpDevices);
                schGrpDevices.put(DTSID, parentGrpDevices);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            closeResultSetAndPrepStmt(grpRs, grpPstmt);
            closeResultSetAndPrepStmt(subGrpRs, subGrpPstmt);
        }
        return schGrpDevices;
    }

    /**
     * Each object is closed in its own try, so a failure closing the result set still lets the
     * statement close. Nulls are skipped and errors are swallowed.
     */
    private static void closeResultSetAndPrepStmt(ResultSet rs, PreparedStatement preStmt) {
        try{
            if(rs != null) rs.close();
        }catch(Exception e){}
        try{
            if(preStmt != null) preStmt.close();
        }catch(Exception e){}
    }

}
