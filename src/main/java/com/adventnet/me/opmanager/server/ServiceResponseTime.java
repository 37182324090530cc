/*
 * Looks up the response-time poll for an agent and reads its collected values, either from a stats
 * table or through the poll API and its cache. getResponseTimes turns the per-instance table from
 * getResponse into Properties that hold DEVICE plus one entry per requested service, with an empty
 * string where no value exists. getDeviceResponseTime and getURLResponseTime each return one
 * latest sample, or -1 when the poll, the cached entry or the data is missing or an error occurs.
 * Every method finds the poll through the same tab-separated key built from the agent name.
 */
package com.adventnet.me.opmanager.server;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.dataarchiver.DataMgmtHandler;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.poll.CollectedData;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.server.cache.PolledDataCache;
import com.me.opmanager.server.cache.PolledDataCacheHandler;
import com.me.opmanager.server.cache.PolledDataCacheUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

public class ServiceResponseTime {
	private static final long ONEMINUTE = 1000*60;
  public static Properties getResponseTimes(String agentName, Properties prop, String statsTableName)
  {
    // Stays empty when no polled data matches the key, so the caller gets an empty Properties;
    // null is returned only when an exception reaches the outer catch.
    Properties responseTimes = new Properties();
    try
    {
      PollAPI pollAPI = (PollAPI) NmsUtil.getAPI("PollAPI");
      // The key is "stat", the trimmed agent name and a fixed suffix joined by tabs; it must match
      // the key built in the other two methods for them to read the same PolledData.
      String key = "stat\t" + agentName.trim() + "\t2.2.1.16";
      PolledData pollData = pollAPI.getPolledData(key);
      if (pollData != null)
      {
        String serviceName = null;
        Hashtable resphash = new Hashtable();
        // If this fails, resphash keeps its empty table, which leads to DEVICE being set to an
        // empty string below.
        try
        {
          resphash = getResponse(pollData, statsTableName);
        }
        catch (Exception e)
        {
          OpManagerLogger.printErr(2, "Exception while getting poll data ",e);
        }
        if(!resphash.isEmpty())
        {
           // Removing the Device entry means a key "Device" in prop gets an empty value in the
           // loop below rather than the device time.
           Object devicerestime = resphash.remove("Device");
           String deviceresponsetime = null;
           if(devicerestime!= null)
            {
                deviceresponsetime = devicerestime.toString();
            }
           else
            {
                deviceresponsetime = "";
            }
            responseTimes.setProperty("DEVICE", deviceresponsetime);
           if(!prop.isEmpty())
            {
          // Only keys of prop are reported, and instances with no matching key are dropped; e.g.
          // prop {HTTP, FTP} with resphash {Device=12, HTTP=30} gives DEVICE=12, HTTP=30, FTP="".
          for (Enumeration keys = prop.keys(); keys.hasMoreElements(); ) {
            serviceName = (String)keys.nextElement();
            Object resptime = resphash.get(serviceName);
            String responsetime = null;
            if(resptime!=null)
              {
                  responsetime = resptime.toString();
              }
            else
              {
                  responsetime = "";
              }
            responseTimes.setProperty(serviceName, responsetime);
          }
            }
        }
        else
        {
            responseTimes.setProperty("DEVICE", "");
        }
      }
      return responseTimes;
    }
    catch (Exception e) {
      OpManagerLogger.printErr(2, "Error while getting poll data ",e);
    }
    return null;
  }

  /**
   * Maps each instance to its value as a string, truncated to a whole number (12.9 becomes "12");
   * when an instance has several rows in the window, the last row read wins.
   */
  public static Hashtable getResponse(PolledData pd, String statTableName) {
    ResultSet rs = null;
    PreparedStatement ps = null;
    Hashtable toRet = new Hashtable();
    String query = null;
    // In MSP central mode the window runs from one hour and one minute before now up to now; at
    // time T that is T-3,660,000 ms to T.
    if(NmsUtil.isMSPCentral){
      long time = System.currentTimeMillis() - ONEMINUTE - 3600000;
      query = "select val,instance from "+statTableName+" where (pollid = ? and ttime between "+time +" and "+new Date().getTime()+")";
    }
    else{
      // values collected within one minute of the latest poll time
      String subQuery = "Select POLLID, MAX(TTIME) as MAXTTIME from " + statTableName + " where POLLID=? group by POLLID";
      // The subquery finds the newest TTIME for this poll, and the join keeps only rows from the
      // minute before it; the table name is concatenated into the SQL, while the poll id is bound
      // as the single parameter.
      query = "Select val, instance from (" + subQuery + ") as maxTimes inner join " + statTableName + " st on st.POLLID=maxTimes.POLLID and TTIME between maxTimes.MAXTTIME-"+ONEMINUTE+" and maxTimes.MAXTTIME";
    }
    try {
      ps = ConnectionPool.getInstance().getPreparedStatement(query);
      ps.setLong(1, pd.getId());
      rs = ps.executeQuery();
      if (rs != null) {
        while (rs.next()) {
          // getDouble returns 0 for an SQL NULL, so such rows come out as "0".
          String val = "" + (long) rs.getDouble(1);
          String instance = rs.getString(2);
          toRet.put(instance, val);
        }
      }
    } catch (Exception ee) {

      // On an error the trace is printed and whatever rows were already read are returned.
      ee.printStackTrace();
    } finally{
      try{
        if(ps!=null) ps.close();
        if(rs!=null) rs.close();
      }catch(Exception e){}
    }
    return toRet;
  }
    public static long getDeviceResponseTime(String agentName) {
        try {
            PollAPI pollAPI = (PollAPI) NmsUtil.getAPI("PollAPI");
            String key = "stat\t" + agentName.trim() + "\t2.2.1.16";
            PolledData pollData = pollAPI.getPolledData(key);
            if (pollData == null) {
                return -1;
            }
            // Starting one minute before the last poll time puts the newest sample in range.
            long time = pollData.getLastTimeValue()-1000*60;
            CollectedData respTimeData = pollAPI.getCollectedData("Device",key,time);
            if(respTimeData==null) {
                return -1;
            }
            Double[] drpValues = (Double[])respTimeData.getValues();
            // The last element is taken as the latest value; an empty array throws, which the
            // catch turns into -1.
            long drpTime = drpValues[drpValues.length-1].longValue();
            return drpTime;
        } catch (Exception e) {
            OpManagerLogger.printErr(2, "Error while getting poll data ",e);
            return -1;
        }
    }

    public static long getURLResponseTime(String agentName){

        try {
            PollAPI pollAPI = (PollAPI) NmsUtil.getAPI("PollAPI");
            String key = "stat\t" + agentName.toLowerCase().trim() + "\t2.2.1.16";
            PolledData pollData = pollAPI.getPolledData(key);
            if (pollData == null) {
                return -1;
            }
            // With the cache enabled the answer comes only from the cache; it is -1 when there is
            // no entry, when the numeric type is 2 or when the last value is not a Map.
            if(PolledDataCacheUtil.isCacheEnabled()){
                long respTime = -1;
                PolledDataCache pdc = PolledDataCacheHandler.getInstance().getPolledData(pollData);
                if(pdc != null){
                    // Locking the entry keeps the type check and the read consistent with other
                    // code that locks the same entry.
                    synchronized(pdc){
                        if(pdc.getNumericType() != 2){
                            Object lastCollObj = pdc.getLastCollectedValue();
                            if((lastCollObj != null) && (lastCollObj instanceof Map)){
                                Map mp = (Map)lastCollObj;
                                Object valObj = mp.get("Url");
                                respTime = PolledDataCacheUtil.getLongValue(valObj);
                            }
                        }
                    }
                }
                return respTime;
            }
            long time = pollData.getLastTimeValue()-1000*60;
            // For server role 1 the start is the top of the previous hour; at 10:37 it becomes
            // 09:00.
            if(NmsUtil.getServerRole() == 1){
                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);
               time = cal.getTimeInMillis()-(1000*60*60);
            }
            // Data older than the cleanup interval before today's midnight counts as purged, so -1
            // is returned without a query; with a one-day interval the earliest usable time is
            // yesterday's midnight.
            long clearInterval = DataMgmtHandler.getInstance().getCleanupInterval(1);
            Date today = new Date();
            today.setHours(0);
            today.setMinutes(0);
            today.setSeconds(0);
            long currentDayTime = today.getTime();
            long latestDataAvailableTime = currentDayTime - clearInterval;   
            if(time < latestDataAvailableTime){
                return -1;
            }
            // Reads the Url samples from time onward, and the last of them is returned.
            CollectedData respTimeData = pollAPI.getCollectedData("Url",key,time);
            if(respTimeData==null) {
                return -1;
            }
            Double[] drpValues = (Double[])respTimeData.getValues();
            long drpTime = drpValues[drpValues.length-1].longValue();
            return drpTime;
        } catch (Exception e) {
            OpManagerLogger.printErr(2, "Error while getting poll data ",e);
            return -1;
        }

    }
}
