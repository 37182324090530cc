/*
 * Builds SQL strings for the diagnostics reports and reads and writes rows of
 * DataCollectionStatistics. A lazily created singleton loads a map from protocol name to protocol
 * id using query 1. Query 6 reads ids from that static map, so getInstance must have run before
 * getQuery(6, ...) is called. Until then the map is still null. Time bounds passed to getQuery
 * have their single quotes doubled before they are spliced into the statements.
 */
package com.calvodex.opmanager.server.diagnostics.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.server.util.OpManagerTimeStamp;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.opmanager.server.util.DBQueryUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class DiagnosticsDBUtil
{
    private static DiagnosticsDBUtil handle =  null;
    
    /**
     * Static so that the static getQuery can read it, but it is filled only by the constructor.
     */
    private static Map<String,Long> protocolDetails= null;
    
    private  DiagnosticsDBUtil()
    {
        protocolDetails =  new HashMap();
        ArrayList protocolIdList =  new ArrayList();
        // Each row comes back as a String array in select order, so index 0 is PROTOCOLNAME and
        // index 1 is PROTOCOLID.
        protocolIdList = DBQueryUtil.getDataAsArrays(DiagnosticsDBUtil.getQuery(1, null, null,"PROTOCOLDETAILS"), false, false);
        for(int i=0 ; i < protocolIdList.size() ; i++){
            String[] temp =(String[])protocolIdList.get(i);
            // A non-numeric id makes parseLong throw out of the constructor and so out of
            // getInstance. A repeated name keeps the last id read.
            protocolDetails.put(temp[0], Long.parseLong(temp[1]));
        }
            
    }
        
    
    /**
     * Synchronized so that two first callers cannot both run the constructor.
     */
    public static synchronized DiagnosticsDBUtil getInstance()
    {
        
        if(handle == null)
        {
            handle = new DiagnosticsDBUtil();
        }
        return handle;
    }
    
    public  Map<String,Long> getProtocolDetails()
    {
        return protocolDetails;
    }
    
   
    /**
     * Cases 3, 4 and 6 use startTime and endTime, and cases 1 and 6 use tableName. An unknown
     * number is logged and yields the empty string.
     */
    public static String getQuery(int qryNo, String startTime, String endTime,String tableName)
    {
        String query = "";
        // The times are wrapped in single quotes below, so a'b becomes a''b and stays one literal.
        // Null stays null and would be concatenated as the text null.
        startTime = escapeLiteral(startTime);
        endTime = escapeLiteral(endTime);
        switch(qryNo)
        {
            case 1: query = "SELECT PROTOCOLNAME,PROTOCOLID FROM "+tableName+"";
                    break;
            case 2: query = "select protocol,sum(pollCount) from (select ID,protocol,900/period as pollCount from PolledData where protocol IN ('SNMP','WMI','CLI','SCRIPT','INTF','SPOLL') and active='true' group by PROTOCOL,ID,PERIOD) as temp group by temp.protocol";
                    break;
            case 3: query = "SELECT Time,SUM(actualpollspersecond)/900 FROM DataCollectionRate WHERE Time BETWEEN '" + startTime + "' AND '" + endTime + "' GROUP BY TIME ORDER BY Time";
                    break;
            case 4: query = "SELECT Time,ActualRowCount FROM DataCollectionStatistics WHERE Time BETWEEN '" + startTime + "' AND '" + endTime +"' ORDER BY Time";
                    break;
            case 5: query = "select t.Time,t.ActualRowCount,t1.ActualRowCount,T2.ActualRowCount from (SELECT Time,ActualRowCount FROM DataCollectionStatistics where type='STRINGDATA' ) as t  left join (SELECT Time,ActualRowCount FROM DataCollectionStatistics where type='STATSDATA') as t1 on t.Time=t1.Time left join (SELECT Time,ActualRowCount FROM DataCollectionStatistics where type='IFHCRAW') as t2 on t.Time=t2.Time order by time";
                    break;  
            // Every join is keyed on the SNMP subquery's Time, so a time with no SNMP row is
            // dropped. Other columns are null where they have no row at that time. A protocol name
            // missing from protocolDetails is written as protocolid=null.
            case 6:query = "SELECT temp.Time,temp.actualschedulecount,temp2.actualschedulecount,temp3.actualschedulecount,temp4.actualschedulecount,temp5.actualschedulecount,temp6.allevent_count,temp7.trap_count FROM (SELECT protocolid,TIME,actualschedulecount FROM " + tableName+ " WHERE protocolid="+protocolDetails.get("SNMP")+" " +"AND Time between '" + startTime + "' AND '" + endTime + "')AS temp LEFT JOIN (SELECT TIME,actualschedulecount FROM " + tableName+ " WHERE protocolid="+protocolDetails.get("CLI")+" " +"AND Time between '" + startTime + "' AND '" + endTime + "') AS temp2 ON temp.time=temp2.time LEFT JOIN (SELECT TIME,actualschedulecount FROM " + tableName+ " WHERE protocolid="+protocolDetails.get("WMI")+" " +"AND Time between '" + startTime + "' AND '" + endTime + "') AS temp3 ON temp.time=temp3.time LEFT JOIN (SELECT TIME,actualschedulecount FROM " + tableName+ " WHERE protocolid="+protocolDetails.get("INTF")+" " +"AND Time between '" + startTime + "' AND '" + endTime + "') AS temp4 ON temp4.time=temp.time LEFT JOIN (SELECT TIME,actualschedulecount FROM " + tableName+ " WHERE protocolid="+protocolDetails.get("SPOLL")+"" +" AND Time between '" + startTime + "' AND '" + endTime + "') AS temp5 on temp5.time=temp.time LEFT JOIN (SELECT TIME,allevent_count FROM FaultRate WHERE Time between '" + startTime + "' AND '" + endTime + "') as temp6 on temp.time=temp6.time LEFT JOIN(SELECT TIME,trap_count FROM FaultRate WHERE Time between '" + startTime + "' AND '" + endTime + "') as temp7 on temp.time=temp7.time ORDER BY temp.time";
                    break;
            default: OpManagerLogger.printLog(1, "Query No specified wrong");
                    break;
        }
        OpManagerLogger.printLog(1,"DiagnosticsDBUtil Query : "+query);
        return query;
    }

    private static String escapeLiteral(String value)
    {
        return value == null ? null : value.replace("'", "''");
    }
    
     /**
      * Returns true whenever DataAccess.delete returns normally, even if no row matched, and false
      * after printing any exception.
      */
     public  boolean deleteDataCollectionRowDetails(String time,String value)
     {
         try
         {
             Criteria cri = ((new Criteria(new Column("DataCollectionStatistics","Time"),time,QueryConstants.EQUAL)).and(new Column("DataCollectionStatistics","ActualRowCount"),value,QueryConstants.EQUAL));
             DataAccess.delete("DataCollectionStatistics",cri );
             return true;
         }catch(Exception ex){
             ex.printStackTrace();         
         }
         return false;
     }
    
    /**
     * A DataAccessException is only printed, so the caller is never told that an insert failed.
     */
    public void addDataCollectionRowDetails(String type,int expectedCount,long actualCount)
    {
        try {
            WritableDataObject dcDO = new WritableDataObject();
            Row dataCollRow = new Row("DataCollectionStatistics");
            Calendar currentTime = Calendar.getInstance();
            // Record the row against the start of the last 15-minute polling window
            currentTime.add(Calendar.MINUTE, -15);

            // For example, a call at 10:15 is stamped 10:00.
            dataCollRow.set("Time", new OpManagerTimeStamp(currentTime.getTimeInMillis()));
            dataCollRow.set("ExpectedRowCount", expectedCount);
            dataCollRow.set("ActualRowCount", actualCount);
            dataCollRow.set("Type", type);
            dcDO.addRow(dataCollRow);
            DataAccess.add(dcDO);
            
       } catch (DataAccessException dae) {
            dae.printStackTrace();
       }
    }
    
}
