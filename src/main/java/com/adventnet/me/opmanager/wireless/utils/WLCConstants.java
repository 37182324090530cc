/*
 * Wireless-module settings loaded once, when the class is first loaded. The static block reads
 * name/value pairs from the WLCSettings table and fills each tunable constant from them, using the
 * built-in default when a name is missing or its value cannot be parsed. Values changed in the
 * table later are not seen until the class is loaded again.
 */
package com.adventnet.me.opmanager.wireless.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Iterator;
import java.util.Properties;

public class WLCConstants {

  public static final String WLC = "WLC"; 
  
  public static final String AP_SSID_NAME_OID     = "WLCAPSSIDName";
  public static final String AP_SSID_STATS_PD_NAME = "WLCAPSSIDStats";
  
  /**
   * 5*60 evaluates to 300.
   */
  public static final int    COUNTER_DATA_POLL_DELAY      = 5*60;  
  
  public static final Long   AP_SSID_STATS_POLL_INTERVAL;
  
  public static final int ACCESS_POINT_LIMIT = 2500;
  
  public static final Long MIN_DISCOVERY_TIME_GAP;
  public static final Long DISCOVERY_THREAD_TIMEOUT ;
  public static final Long WLC_DISCOVERY_INTERVAL;  
  public static final Long WLC_AP_DISCOVERY_INTERVAL;
    
  public static final int SNMP_MAX_REPETITION_COUNT;

  public static final int SCHEDULER_MAX_TASKS;
  
  public static final boolean POPULATE_WLC_TEMPLATE;
  
  public static final boolean UPDATE_AP_DISPLAYNAME;
  
  public static final boolean UPDATE_AP_IPADDRESS;
  
  public static final boolean UNMANAGE_AP;
  
  public static final boolean WLC_AP_DISCOVERY;
  
  public static final boolean CLIENT_GLOBAL_SEARCH;

  static {
    // If the table read fails, prop stays empty and every setting takes its default.
    Properties prop = getWLCProps() ;
    SCHEDULER_MAX_TASKS             = 2500;
    SNMP_MAX_REPETITION_COUNT       = getIntegerValue(prop,"SNMP_MAX_REPETITION_COUNT", "10");
    MIN_DISCOVERY_TIME_GAP          = getLongValue(prop,"MIN_DISCOVERY_TIME_GAP", "1200000");
    DISCOVERY_THREAD_TIMEOUT        = getLongValue(prop,"DISCOVERY_THREAD_TIMEOUT", "1200000");
    WLC_DISCOVERY_INTERVAL          = getLongValue(prop,"WLC_DISCOVERY_INTERVAL", "7200000");
    // The default 21600000 is six hours in milliseconds; WLCAPDiscoveryProcess uses this value
    // both to compute the next run and as the Timer period.
    WLC_AP_DISCOVERY_INTERVAL       = getLongValue(prop,"WLC_AP_DISCOVERY_INTERVAL", "21600000");
    AP_SSID_STATS_POLL_INTERVAL = getLongValue(prop,"AP_SSID_STATS_POLL_INTERVAL", "3600000");
    POPULATE_WLC_TEMPLATE = getBooleanValue(prop, "POPULATE_WLC_TEMPLATE", "false");
    UPDATE_AP_DISPLAYNAME = getBooleanValue(prop, "UPDATE_AP_DISPLAYNAME", "false");
    UPDATE_AP_IPADDRESS = getBooleanValue(prop, "UPDATE_AP_IPADDRESS", "false");
    UNMANAGE_AP = getBooleanValue(prop, "UNMANAGE_AP", "false");
    WLC_AP_DISCOVERY = getBooleanValue(prop, "WLC_AP_DISCOVERY", "false");
	CLIENT_GLOBAL_SEARCH = getBooleanValue(prop, "CLIENT_GLOBAL_SEARCH", "false");
  }
  
  private static Properties getWLCProps(){
    Properties prop = new Properties();
    
    try{
        SelectQuery sq = new SelectQueryImpl(new Table("WLCSettings"));
        sq.addSelectColumn(new Column("WLCSettings", "*"));
        DataObject dObj = DataAccess.get(sq);
        // Each row maps PROPNAME to PROPVAL; if two rows share a PROPNAME, the later row read
        // wins.
        for (Iterator itr = dObj.getRows("WLCSettings"); itr.hasNext();) {
          Row row = (Row) itr.next();
          prop.setProperty((String)row.get("PROPNAME"), (String)row.get("PROPVAL"));
        }
      } catch(Exception exc){
        exc.printStackTrace();
      }
    return prop ;
  }
  
  /**
   * A value that is not a valid int, such as "ten", is logged and replaced by the default.
   */
  private static int getIntegerValue(Properties prop,String propVal, String defaultValue){
    try {
      return Integer.parseInt(prop.getProperty(propVal, defaultValue));
    } catch (NumberFormatException e) {
      e.printStackTrace();
      return Integer.parseInt(defaultValue);
    }
  }
  
  private static long getLongValue(Properties prop,String propVal, String defaultValue){
    try {
      return Long.parseLong(prop.getProperty(propVal, defaultValue));
    } catch (NumberFormatException e) {
      e.printStackTrace();
      return Long.parseLong(defaultValue);
    }
  }
  
  /**
   * Boolean.parseBoolean yields true only for "true" in any letter case, so any other stored text
   * reads as false.
   */
  private static boolean getBooleanValue(Properties prop, String propVal, String defaultValue){
    return Boolean.parseBoolean(prop.getProperty(propVal, defaultValue));
  }

}
