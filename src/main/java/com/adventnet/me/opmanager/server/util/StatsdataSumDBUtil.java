/*
 * A lazily created singleton that registers hourly and daily summary table parameter sets with the
 * DynamicTableHandler. It resolves a logical table name to the physical table currently in use.
 * STATSDATA names are built here from today's date, and the two summary names are read from the
 * registered TableParams' currentTable. Any other name yields null.
 */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.me.opmanager.server.dynamictables.TableParams;
import com.adventnet.nms.util.NmsUtil;

import java.util.Calendar;

public class StatsdataSumDBUtil
{
  public static StatsdataSumDBUtil handle = null;
  TableParams statsdataSumHourlyTP = null;
  TableParams statsdataSumDailyTP = null;
  Calendar c = null;
  
  
  public StatsdataSumDBUtil()
  {
    this.statsdataSumHourlyTP = new TableParams("StatsdataSumHourly");
    this.statsdataSumHourlyTP.tableType = 2;
    
    
    this.statsdataSumDailyTP = new TableParams("StatsdataSumDaily");
    this.statsdataSumDailyTP.tableType = 3;
    
    this.statsdataSumHourlyTP.swapTime = 4;
    
    // Registration happens once, when getInstance first builds the singleton. getCurrentTable then
    // reads currentTable from these same objects.
    com.adventnet.me.opmanager.server.dynamictables.DynamicTableHandler.getInstance().register(this.statsdataSumHourlyTP);
    com.adventnet.me.opmanager.server.dynamictables.DynamicTableHandler.getInstance().register(this.statsdataSumDailyTP);
  }
  
  public static synchronized StatsdataSumDBUtil getInstance()
  {
    if (handle == null)
    {
      handle = new StatsdataSumDBUtil();
    }
    return handle;
  }
  
  
  /**
   * The name must match exactly and is case-sensitive. A null tableName throws a
   * NullPointerException.
   */
  public String getCurrentTable(String tableName)
  {
    String toReturn = null;
    if(tableName.equals("STATSDATA"))
    {
      c = Calendar.getInstance();
      // Calendar.MONTH is zero-based, hence the +1, and no field is zero-padded. On the fifth day
      // of month index 2, the prefix becomes "3_5_", followed by the four-digit year.
      String addDate = (c.get(Calendar.MONTH)+1)+"_"+c.get(Calendar.DAY_OF_MONTH)+"_"+c.get(Calendar.YEAR);     
      toReturn = "STATSDATA"+addDate;
      // server role 2: append the probe key
      if(NmsUtil.getServerRole() == 2)
      {
        toReturn += "_"+NmsUtil.getProbeKey();
      }
    }
    else if(tableName.equals("StatsdataSumHourly"))
    {
      toReturn = statsdataSumHourlyTP.currentTable;
    }
    else if(tableName.equals("StatsdataSumDaily"))
    {
      toReturn = statsdataSumDailyTP.currentTable;
    }
    return toReturn;
    
  }
}
