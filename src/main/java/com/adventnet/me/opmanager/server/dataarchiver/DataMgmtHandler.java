/*
 * Singleton that owns the "DataManagement" scheduler and builds cleanup and archive runnables from
 * the data-management XML. It also keeps two lazily loaded caches of intervals, converted to
 * milliseconds and keyed by table ID, from the DatabaseMaintenance and GraphDisplaySettings
 * tables. The constructor skips initialize when the system property isDataPrePopulationStart is
 * "true". In that case the scheduler, the prepared statement IDs and the runnables stay unset. The
 * two update methods write rows through the prepared statements registered in initialize and then
 * refresh the matching cache entry. releaseResources stops the scheduler and clears the singleton,
 * so the next getInstance builds a fresh handler.
 */
package com.adventnet.me.opmanager.server.dataarchiver;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.management.scheduler.Scheduler;
import com.adventnet.management.transaction.PreparedStatementWrapper;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsLogMgr;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.sql.PreparedStatement;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

public class DataMgmtHandler
   {
   /**
    * Static and shared by scheduleTask, so scheduleTask needs initialize to have run first.
    */
   private static Scheduler scheduler = null;
   private DataMgmtXmlParser parser = null;
   private static volatile DataMgmtHandler handler = null;
   /**
    * Maps each cleanup id from the XML to its CleanupRunnable. It stays empty on a remote poller
    * or during data pre-population.
    */
   private Hashtable cleanupRunnableList = null;
   
   /**
    * Handles returned by relapi for the two update statements. They are fetched and returned on
    * each update call.
    */
   private static int prepareStmtToUpdateCleanupIntervals ;
   private static int prepareStmtToUpdateGraphViewIntervals;
   /**
    * 1 × 24 × 60 × 60 × 1000 = 86,400,000, which fits in int arithmetic before being widened to
    * long.
    */
   private static long DAY_IN_MILLISECONDS = 1 * 24 * 60 * 60 * 1000;
   private static long HOUR_IN_MILLISECONDS = 60 * 60 * 1000;
   
   /* Private constructor for the singleton pattern */
   private DataMgmtHandler()
   {
      cleanupRunnableList = new Hashtable();
      
      // During pre-population none of the scheduler, database or XML setup is done, and only the
      // empty runnable table exists.
      if("true".equals(System.getProperty("isDataPrePopulationStart"))){
    	 return;
      }
      
      initialize();
   }

   /**
    * Returns the Run time list
    */
   public Hashtable getRunnableList()
   {
      return cleanupRunnableList;
   }
   
   /**
    * Get the value of a cleanup property
    * @param key Represents the name of the property to be retrieved
    * @return String value of the property retrieved
    */
   public String getCleanupProperty(String runnableName, String key)
   {
      if(runnableName != null)
         {
         // An unknown or unregistered name yields null here, and the method then returns null.
         CleanupRunnable cupRunnable = (CleanupRunnable)cleanupRunnableList.get(runnableName);
         if(cupRunnable != null)
            {
            Properties prps = cupRunnable.getProperties();
            return prps.getProperty(key);
            }
         }
         
      return null;
   }

   /**
    * Updates the cleanup properties
    * @param props The properties containing the updations
    * @param runnableName
    */
   public void updateCleanUpParameters(String runnableName, Properties props)
   {
      if(runnableName != null)
         {
         CleanupRunnable cupRunnable = (CleanupRunnable)cleanupRunnableList.get(runnableName);
         if(cupRunnable != null)
            {
            // Keys whose value is not a String give a null getProperty result and are skipped, so
            // only string pairs reach the runnable.
            Enumeration enums = props.keys();
            while(enums.hasMoreElements())
               {
               String key = (String)enums.nextElement();
               String value = props.getProperty(key);
               if(key != null && value != null)
                  {
                  cupRunnable.setProperty(key, value);
                  }
               }
            }
         
         // Writing the cleanup settings to the xml
         if(parser == null){ parser = DataMgmtXmlParser.getInstance(); }
         // The XML is rewritten whenever runnableName is non-null, even if no runnable is
         // registered under that name.
         parser.updateCleanUpInterval(runnableName, props);
         parser.writeXML();   
         OpManagerLogger.printLog(4, " Setting written to the data management xml file... ");
         }
   }

   /**
    * Initializes the data management handling and instantiates the runnables necessary to schedule jobs at
    * predefined intervals
    */
   private void initialize()
   {
	  // Parameter order is type, interval, unit and then the ID used in the where clause. The
	  // update methods bind values in exactly this order.
	  prepareStmtToUpdateCleanupIntervals = NmsUtil.relapi.getPreparedStatementID(new String("update DatabaseMaintenance set TABLETYPE=? , CLEANUPINTERVAL=? , CLEANUPUNIT=? where ID=?"));
	  prepareStmtToUpdateGraphViewIntervals = NmsUtil.relapi.getPreparedStatementID(new String("Update GraphDisplaySettings set TABLETYPE=?, DISPLAYINTERVAL=? , DISPLAYUNIT=? where ID=?"));  	  
	  
      // An existing scheduler with this name is reused and started on a new thread. Otherwise a
      // new one is created and started.
      scheduler = Scheduler.getScheduler( "DataManagement" );
      if(scheduler == null)
      {
      	scheduler = Scheduler.createScheduler("DataManagement");
        scheduler.start();
      }
      else
      {
      	new Thread(scheduler).start();
      }
      
      // Returning here leaves parser null on a remote poller; updateCleanUpParameters obtains it
      // when it is needed.
      if(NmsUtil.isRemotePoller)
      {	//Cleanup thread has to run only in the Master Poller. so returning 
      	return ;
      }
      
      parser = DataMgmtXmlParser.getInstance();
      Hashtable cleanupList = parser.getAllCleanupList();
      // Initialize the cleanup and archive runnables with the values read from the xml file
      for(Enumeration en = cleanupList.elements(); en.hasMoreElements(); )
         {
         Properties clnProps = (Properties)en.nextElement();
         // Each XML cleanup entry becomes an initialized runnable. Entries without an "id" are
         // initialized but not stored, so getCleanupProperty and updateCleanUpParameters cannot
         // reach them.
         CleanupRunnable cleanRun = new CleanupRunnable();
         cleanRun.initialize(clnProps);
         String runnableName = clnProps.getProperty("id"); 
         if(runnableName != null)
            {
            cleanupRunnableList.put(runnableName, cleanRun);
            }
         OpManagerLogger.printLog(4, " CLEANUP RUNNABLE NAME : "+ cleanupRunnableList);
         }

      if(NmsUtil.getServerRole() != 1)
      {
         // Archive runnables are built only when the server role is not 1, and this class keeps no
         // reference to them after initialize.
         Hashtable archiveList = parser.getAllArchiveList();
         for(Enumeration en2 = archiveList.elements(); en2.hasMoreElements(); )
            {
            Vector arcVect = (Vector)en2.nextElement();
            ArchiveRunnable arcRun = new ArchiveRunnable();
            // Each archive entry is a Vector of Properties, copied into an array because
            // ArchiveRunnable.initialize takes an array.
            Properties arcProps[] = new Properties[arcVect.size()]; 
            for(int i=0; i<arcVect.size(); i++)
            {
            	arcProps[i] = (Properties)arcVect.elementAt(i);
            }
            arcRun.initialize(arcProps);
            }
      }
   }
   
   
   /**
    * Singleton for the DataManageHandler Class
    * @return The handle to the DataManageHandler object
    */
   public static DataMgmtHandler getInstance()
   {
      // Double-checked locking on the volatile field, so at most one handler is built until
      // releaseResources clears it.
      if (handler == null)
      {
         synchronized (DataMgmtHandler.class)
         {
            handler = (handler == null) ? new DataMgmtHandler() : handler;
         }
      }
      return handler;
   }
   
   public static void scheduleTask(Runnable runnable, long time){
   	scheduler.scheduleTask(runnable,time);
   }
  
   public void updateTableCleanupParameters(Properties dbProps)
   {
	   NmsLogMgr.CONFIG.log("Inside DataMgmtHandler - updateTableCleanupParameters::"+dbProps,4);
	   PreparedStatement preparedStmt = null;
	   PreparedStatementWrapper ps = null;
	   try{
		   Integer id;
		   String cleanupUnit;
		   Integer interval;
		   ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtToUpdateCleanupIntervals);
		   preparedStmt = ps.getPreparedStatement();
		   // dbProps maps arbitrary keys to nested Properties holding ID, TABLETYPE,
		   // CLEANUPINTERVAL and CLEANUPUNIT. Each nested entry updates one row.
		   for(Enumeration en =  dbProps.propertyNames();en.hasMoreElements();)
		   {
			   String propsKey = (String) en.nextElement();
			   Properties props = (Properties) dbProps.get(propsKey);
			   id = Integer.valueOf(props.getProperty("ID"));
			   cleanupUnit = props.getProperty("CLEANUPUNIT");
			   interval = Integer.valueOf(props.getProperty("CLEANUPINTERVAL"));	     
			   preparedStmt.setString(1,props.getProperty("TABLETYPE"));
			   preparedStmt.setObject(2, interval,java.sql.Types.INTEGER);
			   preparedStmt.setString(3, cleanupUnit);
			   preparedStmt.setObject(4, id,java.sql.Types.INTEGER);
			   NmsUtil.relapi.executeUpdate(preparedStmt);

			   // "DAYS" and "HOURS" are converted to milliseconds, while "ROWS" stays a plain
			   // count; any other unit is treated as hours. For example, 7 DAYS gives 7 ×
			   // 86,400,000 = 604,800,000 and 24 HOURS gives 86,400,000. The Integer is multiplied
			   // by a long, so the product does not overflow int.
			   long cleanupInterval = interval * (cleanupUnit.equals("DAYS") ? DAY_IN_MILLISECONDS : (cleanupUnit.equals("ROWS") ? 1 : HOUR_IN_MILLISECONDS));
			   // Loads the cache first if needed, so that it holds all IDs and not only the updated ones.
			   getCleanupInterval(id.intValue());
			   cleanupInt.put(id, new Long(cleanupInterval));		      
		   }
	   }catch(Exception e)
	   {
		   // An exception ends the loop. Rows updated before it stay changed in the database and
		   // in the cache, and the finally block still returns the statement.
		   e.printStackTrace();
		   return;
	   }
	   finally{
		   NmsUtil.relapi.returnPreparedStatement(ps);
	   }
   }
   
   
   /**
    * Returns true once at least one row has been written, even if a later entry then throws.
    */
   public boolean updateGraphDisplayStats(Properties dbProps)
   {
	   boolean isUpdated = false;
	   OpManagerLogger.printLog(4, "Inside DataMgmtHandler - updateGraphDisplayStats -->"+dbProps);
	   PreparedStatement preparedStmt = null;
	   PreparedStatementWrapper ps = null;
	   try{
		   Integer id;
		   String displayUnit;
		   Integer interval;
		   ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtToUpdateGraphViewIntervals);
		   preparedStmt = ps.getPreparedStatement();
		   for(Enumeration en =  dbProps.propertyNames();en.hasMoreElements();)
		   {
			   String propsKey = (String) en.nextElement();
			   Properties props = (Properties) dbProps.get(propsKey);
			   id = Integer.valueOf(props.getProperty("ID"));
			   displayUnit= props.getProperty("DISPLAYUNIT");
			   interval = Integer.valueOf(props.getProperty("DISPLAYINTERVAL"));	     
			   preparedStmt.setString(1,props.getProperty("TABLETYPE"));
			   preparedStmt.setInt(2, interval);
			   preparedStmt.setString(3, displayUnit);
			   preparedStmt.setInt(4, id);
			   NmsUtil.relapi.executeUpdate(preparedStmt);

			   long graphDisplayInterval = interval * (displayUnit.equals("DAYS") ? DAY_IN_MILLISECONDS : (displayUnit.equals("ROWS") ? 1 : HOUR_IN_MILLISECONDS));
			   // Called only so that the cache is loaded before the one entry below is replaced.
			   getGraphDisplayInterval(id.intValue());
			   graphDisplayInt.put(id, new Long(graphDisplayInterval));	
			   isUpdated = true;
		   }
	   }catch(Exception e)
	   {
		OpManagerLogger.printErr(4, "Inside DataMgmtHandler - updateGraphDisplayStats Failed -->"+dbProps,e);   
	   }
	   finally{
		   NmsUtil.relapi.returnPreparedStatement(ps);
	   }
	   return isUpdated;
   }
   
   
   /**
    * Created as a Properties but used as a plain Hashtable from Integer IDs to Long intervals. It
    * is filled by the first getCleanupInterval call and patched by updateTableCleanupParameters.
    */
   Hashtable cleanupInt = null;
   public long getCleanupInterval(int tableType)
   {
      // The table is read only once. If the query throws, the cache stays empty and later calls
      // return 0 without querying again.
      if(cleanupInt == null)
         {
    	 cleanupInt = new Properties();
         SelectQuery sq = new SelectQueryImpl(new Table("DatabaseMaintenance"));
         sq.addSelectColumn(new Column("DatabaseMaintenance","*"));
         try{
        	 RelationalAPI relAPI = RelationalAPI.getInstance();
             NmsLogMgr.CONFIG.log("Inside DataMgmtHandler - MetaQry in getCleanupInterval::"+relAPI.getSelectSQL(sq),4);
        	 DataObject dObj = DataAccess.get(sq);
             for(Iterator itr = dObj.getRows("DatabaseMaintenance");itr.hasNext();)
                {
                Row row = (Row) itr.next();
                Integer id = (Integer)row.get("ID");
                int interval = ((Integer)row.get("CLEANUPINTERVAL")).intValue();			      
                String cleanupUnit = (String) row.get("CLEANUPUNIT");
                // The unit conversion here is the same as in updateTableCleanupParameters, so
                // values loaded from the database and values written by updates stay comparable.
                long cleanupInterval = interval * (cleanupUnit.equals("DAYS") ? DAY_IN_MILLISECONDS : (cleanupUnit.equals("ROWS") ? 1 : HOUR_IN_MILLISECONDS));
                cleanupInt.put(id, new Long(cleanupInterval));
                }
         }catch (Exception ex){
        	 ex.printStackTrace();
         }
         }
      
      Long cleanupInterval = (Long)(cleanupInt.get(new Integer(tableType))) ;
      // An ID with no row, or a cache whose load failed, gives 0.
      return (cleanupInterval == null) ? 0 : cleanupInterval.longValue();
   }
   
   Hashtable graphDisplayInt = null;
   public long getGraphDisplayInterval(int tableType)
   {
      // The cache is loaded once in the same way as the cleanup cache, and 0 is returned for IDs
      // it does not hold.
      if(graphDisplayInt == null)
      {
    	 graphDisplayInt = new Properties();
         SelectQuery sq = new SelectQueryImpl(new Table("GraphDisplaySettings"));
         sq.addSelectColumn(new Column("GraphDisplaySettings","*"));
         try{
        	 RelationalAPI relAPI = RelationalAPI.getInstance();
             OpManagerLogger.printLog(4, "Inside DataMgmtHandler - MetaQry in getGraphDisplayInterval:: --> "+relAPI.getSelectSQL(sq));
             NmsLogMgr.CONFIG.log("Inside DataMgmtHandler - MetaQry in getGraphDisplayInterval::"+relAPI.getSelectSQL(sq),4);
        	 DataObject dObj = DataAccess.get(sq);
             for(Iterator itr = dObj.getRows("GraphDisplaySettings");itr.hasNext();)
                {
                Row row = (Row) itr.next();
                Integer id = (Integer)row.get("ID");
                int interval = ((Integer)row.get("DISPLAYINTERVAL")).intValue();			      
                String displayUnit = (String) row.get("DISPLAYUNIT");
                long graphDisplayInterval = interval * (displayUnit.equals("DAYS") ? DAY_IN_MILLISECONDS : (displayUnit.equals("ROWS") ? 1 : HOUR_IN_MILLISECONDS));
                graphDisplayInt.put(id, new Long(graphDisplayInterval));
                }
         }catch (Exception ex){
        	 ex.printStackTrace();
         }
         }
      
      Long graphDisplayInterval = (Long)(graphDisplayInt.get(new Integer(tableType))) ;       
      return (graphDisplayInterval == null) ? 0 : graphDisplayInterval.longValue();
   }
   
   public void releaseResources()
   {
      try
      {
      	// The scheduler is looked up by name, so this works even when it was created outside
      	// initialize.
      	Scheduler mgmtScheduler = Scheduler.getScheduler("DataManagement");
      	if(mgmtScheduler != null)
      	{
      		mgmtScheduler.stopThis();
      		mgmtScheduler.cleanUp();
      	}
      	mgmtScheduler = null;
         // Clearing the singleton makes the next getInstance run the constructor, and with it
         // initialize, again.
         handler = null;
      }
      catch (Exception ex)
      {  
    	 ex.printStackTrace();
         handler  = null;
      }
   }
   
   }
