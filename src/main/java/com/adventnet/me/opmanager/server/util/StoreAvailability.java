package com.adventnet.me.opmanager.server.util;

import com.adventnet.management.transaction.PreparedStatementWrapper;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.store.relational.RelationalUtil;
import com.adventnet.nms.util.NmsUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;

/**
 * This class is to store the availability/downtime of a polled 
 * object and this will be stored in a DB table called  
 * availability_statistics with DOWNTIME & UPTIME columns.
 * 
 * When one poller went down, entry will be made in the table with 
 * UPTIME as some default/dummy value and with DOWNTIME filled with
 * suitable value. Once the poller goes up, UPTIME value will be 
 * filled with suitable value.
 * 
 */

public class StoreAvailability
{
    private StoreAvailability()
    {
        initStatementIds();
    }
    
    private static StoreAvailability as = null;
    
    /*
     * DB Operations which are used commonly by this class
     * will be added as Prepared Statements in DBLayer.
     * Statement Ids to get those prepared statements
     * will be stored in the following variables.
     */
    private int psIDToAddDownStatus;
    private int psIDToSelectUpStatus;
    private int psIDToUpdateUpStatus;
    
    //singleton 
    public static StoreAvailability getInstance()
    {
        if(as == null)
            as = new StoreAvailability();
        return as;
    }
    
    private int dummyValue = 0;
    private String availStatsTable = "availability_statistics";
    
    /*
     * Initialises SQL Ids for PreparedStatements which will be used for 
     * adding/updating/getting DownStatus/UpStatus
     */
    private void initStatementIds()
    {
        try
        {
            /*
            *  The default UPTIME value (i.e. dummyValue) is stored
            *  instead of an empty value in the UPTIME column.
            */        

            String prepareSqlStringToAddDownStatus = "insert into " + availStatsTable + " values ( "
            		+ " ?, ?, ?, " + dummyValue + " )";

            psIDToAddDownStatus = NmsUtil.relapi.getPreparedStatementID(prepareSqlStringToAddDownStatus);
             
           /*
            * Rows whose UPTIME still holds the dummy value are matched.
            */
            String prepareSqlStringToSelectUpStatus = "select UPTIME from " + availStatsTable + " "
            		+ "where ( ( " + RelationalUtil.getAlias("POLLID") + " = ?" + " ) AND ( " 
            		+ RelationalUtil.getAlias("INSTANCE") + " = ?" + " ) AND ( " 
            		+ RelationalUtil.getAlias("UPTIME") + " = "+ dummyValue + " ))";
           
            psIDToSelectUpStatus = NmsUtil.relapi.getPreparedStatementID(prepareSqlStringToSelectUpStatus);       
            /*
             * Only rows whose UPTIME still holds the dummy value are updated.
             */
            String prepareSqlStringToUpdateUpStatus = "update " + availStatsTable + " set "+ RelationalUtil.getAlias("UPTIME") 
            		+  " = ? where ( ( " + RelationalUtil.getAlias("POLLID") 
            		+ " = ?" + " ) AND ( " + RelationalUtil.getAlias("INSTANCE") + " = ?" + " ) AND ( " 
            		+ RelationalUtil.getAlias("UPTIME") + " = "+ dummyValue +" ))";
            
            psIDToUpdateUpStatus = NmsUtil.relapi.getPreparedStatementID(prepareSqlStringToUpdateUpStatus);        
            
   
       }
        catch(Exception e)
        {		
 			e.printStackTrace();
 		}
    }
    
    
    /*
     * When a polled data goes down, then this function will be 
     * called with PolledData Identification details and DOWNTIME.  
     * 
     * It will add down status and UPTIME as some default value.  
     * When data comes up UPTIME will be filled. So while 
     * storing the downstatus we do few checks as below
     * 
     * - Retrieve the row for this polled data whose UPTIME value 
     *   is the dummy/default value.
     * - If such a row exists, there is some entry for 
     *    this polled data which was added when the polled data 
     *    went down the first time. So dont add the down status again.
     * - Otherwise a new row is added.
     */
   public synchronized void storeDownStatus(long pollid , String instance, long ttime)
   {
       OpManagerLogger.printLog(4, "Polled data with id " + pollid + " and with instance "+ 
    		   instance + "  went down at " + ttime + " (" + new Date(ttime) + ")");      
       try
       {
    	   //Get prepared statement for doing select
    	   PreparedStatementWrapper pswSelect = NmsUtil.relapi.fetchPreparedStatement(psIDToSelectUpStatus);
    	   PreparedStatement preparedStatementForSelect = pswSelect.getPreparedStatement();
    	   if(preparedStatementForSelect != null)
    	   {
    		   // Poll id and times are bound as strings.
    		   preparedStatementForSelect.setString(1, pollid+"");
    		   preparedStatementForSelect.setString(2, instance);
    		   ResultSet upTimeValsRS = NmsUtil.relapi.executeQuery(preparedStatementForSelect);
    		   // An open row means the object is still down since the earlier report, so a new
    		   // DOWNTIME would be a duplicate.
    		   if(upTimeValsRS.next())
    		   {
    			   OpManagerLogger.printLog(4, "There is some default UPTIME value(i.e. UPTIME not yet stored) already present."
    					   +  "  It means device never comes up." + "  So no need to store the DOWNTIME again.");
    			   return;
    		   }
    	   }

    	   /*
    	    * If you are here that means no row with the dummy UPTIME
    	    * was found for current polledid and instance.
    	    * Either way a new row has to be added here. 
    	    */   
    	   PreparedStatementWrapper pswAdd = NmsUtil.relapi.fetchPreparedStatement(psIDToAddDownStatus);
    	   PreparedStatement preparedStatementForAdd = pswAdd.getPreparedStatement();
    	   if(preparedStatementForAdd != null)
    	   {
    		   preparedStatementForAdd.setString(1, pollid + "");
    		   preparedStatementForAdd.setString(2, instance);
    		   preparedStatementForAdd.setString(3, ttime+"");
    		   
    		   NmsUtil.relapi.executeUpdate(preparedStatementForAdd);
    	   }
        }
       catch(Exception sqle)
       {
    	   System.err.println("Exception setting preparedStatement for psIDToAddDownStatus :" + sqle);
    	   sqle.printStackTrace();
       }
    }
   
   
   /*
    * When a polled data comes up after stopping poll, then
    * this function will be called with polldata 
    * identification details and UPTIME. 
    * 
    * Only the row for this polled data whose UPTIME still holds
    * the dummy/default value is updated with the given UPTIME.
    */
   public synchronized void storeUpStatus(long pollid, String instance, long ttime)
   {       
       OpManagerLogger.printLog(4, "Polled data with id " + pollid + " and with instance "+ 
    		   instance + "  is responding from " + ttime + " (" + new Date(ttime) + ")");         
       try
       {    	   	   
    	   //Get prepared statement for doing update
    	   PreparedStatementWrapper pswUpdate = NmsUtil.relapi.fetchPreparedStatement(psIDToUpdateUpStatus);
    	   PreparedStatement preparedStatementForUpdate = pswUpdate.getPreparedStatement();
    	   if(preparedStatementForUpdate != null)
    	   {   		   
    		   preparedStatementForUpdate.setString(1, ttime + "" );			
    		   preparedStatementForUpdate.setString(2, pollid + "");
    		   preparedStatementForUpdate.setString(3, instance);
    		   
    		   NmsUtil.relapi.executeUpdate(preparedStatementForUpdate);
    	   }
       }
       catch(Exception sqle)
       {
    	   System.err.println("Exception setting preparedStatement for psIDToUpdateUpStatus :" + sqle);
    	   sqle.printStackTrace();
       }
   }
}
