/*
 * Carries the inputs of one report run: the report identity, scope filters such as business view,
 * user, logical group, customer and sites, a free-form parameter map, and the servlet request and
 * response. The time and range settings stay null until initializeTimeObject or initializeRange
 * creates them.
 */
package com.adventnet.me.opmanager.server.reports;

import java.io.Serializable;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Class that holds all the parameters required to create the report.
 */
public class ReportParams implements Serializable{

   public String apiVersion = "v1";

   public Long reportID = null;
   public String name = null;
   public ReportDataSource dataSource = null;
   public  String category = null;
   public String pollingObject = null;
   public String deviceName = null;
   public String userName = null;
   public Long userId = null;
   public String bview = null;
   public String logicalGroup = null;
   /**
    * 0 means no logical group; as a primitive, it cannot be null the way the other scope fields
    * can.
    */
   public long logicalGroupId = 0;
   public String selectedGroupIds;
   public Map parameterMap = null;
   public Map addnlParams = null;

   public String groupSubCategory = null;
   public String businessRuleID = null;
  public String ssidName=null;
  public String probeId=null;
  public String orgMoid=null;
  public String downAPs=null;
  public String unmanagedAPs=null;
 
  public boolean addTimeWindowOrBHRule = true;
  public Long customerId = null;
  public String siteIds = null;

  public HttpServletRequest request = null;
  public HttpServletResponse response = null;

  public TimeObject time = null;
  public RangeObject range = null;
  public String availabilityRange = null;
  public boolean isAvailabilityDashboard = false;
  public boolean isIntf = false;

  public void initializeTimeObject() {
   time = new TimeObject();
  }

  public void initializeRange() {
   range = new RangeObject();
  }

  /**
   * Declared as an inner class rather than a static one, so each TimeObject belongs to the
   * ReportParams that created it.
   */
  public class TimeObject implements Serializable {
   public String timePeriod;
   public long startTime;
   public long endTime;
   public boolean timeWindow;
   public int startHour;
   public int endHour;
  }

  public class RangeObject implements Serializable {
   /**
    * type holds one of the RANGE constants below, and its default of 0 is RANGE_ALL; showOnly
    * defaults to 10.
    */
   public int type = 0;
   public int showOnly = 10;
  }

  public static final int RANGE_ALL=0; // fetch all the result and no need to filter
  public static final int RANGE_TOP=1; // fetch all the result and return only the top
  public static final int RANGE_BOTTOM=2; // fetch all the result and return only the bottom

}
