package com.calvodex.opmanager.hardwaremonitoring.reports;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.chart.ChartGenerator;
import com.adventnet.me.opmanager.ipsla.IPSLADBUtil;
import com.adventnet.me.opmanager.ipsla.reports.IpslaReportObject;
import com.adventnet.me.opmanager.ipsla.reports.IpslaReportTableObject;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.availability.AvailRepGenerator;
import com.adventnet.me.opmanager.server.availability.TimeObject;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.reports.ReportParams;
import com.adventnet.me.opmanager.server.reports.ReportResponse;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.persistence.DataObject;
import com.calvodex.opmanager.hardwaremonitoring.hardware.HardwareDataArchiverUtil;
import com.calvodex.opmanager.server.util.BusinessHoursInReport;
import com.calvodex.opmanager.server.util.ExcludeDaysInReport;

import java.io.File;
import java.io.PrintWriter;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.http.HttpSession;

/**
 * Report for Hardware Health Monitoring, showing sensor data as a Z area chart and in statistics tables.
 */

public class HardwareReport extends IpslaReportObject
{
    /**
     * Static and shared by every instance, so getDeviceList fills a map of its own for each report
     * rather than this one.
     */
    public static Map<Long, String> deviceMap = new HashMap<Long, String>();

    /**
     * Becomes the response headers in generateReport: sensor name, value, date and time, and
     * units. The names are resolved through NmsUtil.GetString once, when the instance is built, so
     * later language changes do not reach an existing instance.
     */
    private String[] localisedColumnNames = { NmsUtil.GetString("webclient.cusreports.sensorname"), NmsUtil.GetString("webclient.widget.value"), NmsUtil.GetString("webclient.reports.devicesHealth.dateAndTime"), NmsUtil.GetString("webclient.report.hardware.units") };
    /**
     * One response object per instance, filled by generateReport. constructQuery also writes
     * reportData here, and generateReport overwrites it at the end, so a caller sees only the
     * final value.
     */
    ReportResponse toRet = new ReportResponse();
    /**
     * Set only when the report runs from an HTTP request. It is passed to getChartFileName, which
     * receives null on requestless runs.
     */
    HttpSession session = null;
    ResultSet chartResultSet = null;
    /**
     * Start of the window as "yyyy-MM-dd HH:mm" text from df, so seconds are dropped: a start at
     * 10:15:42 becomes 10:15. The string goes into SQL as a literal and is parsed back to
     * milliseconds for table selection and timestamp parameters.
     */
    String startingTime = null;
    /**
     * End of the window in the same minute format. Queries compare COLLECTIONTIME with < against
     * it, so the minute it names is excluded.
     */
    String endingTime = null;
    /**
     * The TimeObject that AvailRepGenerator builds from the ReportParams. generateReport also
     * copies it into the inherited timeObject, which initTableProps and the chart calls read.
     */
    TimeObject dynaTableTimeObj = null;
    /**
     * -1 means no device is selected. generateReport falls back to it when the device query
     * returns no rows.
     */
    public long moID = -1;
    /**
     * Lower-cased before it is bound to the TYPE column, so its case in the selection string does
     * not matter for matching.
     */
    public String parameterName = "";
    /**
     * Bound unchanged to the UNITS column and shown as the y-axis label and the column unit.
     */
    public String unitName = "";
    /**
     * Static: each constructor replaces this list for all instances. generateReport hands
     * getDeviceList a list of its own instead, which it appends to without clearing.
     */
    public static List<Long> moidList;
    public static String tableQuery = "";
    /**
     * Joins a parameter value to its type tag in the param lists given to getQueryDetails. For
     * example, MOID 42 becomes "42~Long" and parameter fan becomes "fan~String"; the tag names
     * come from the three constants below.
     */
    public static final String DELIMITER = "~";
    public static final String STRING = "String";
    public static final String INTEGER = "Integer";
    public static final String BIGINT = "Long";
    /**
     * A map with "query" and "param" keys from getQueryDetails. constructQuery sets it and
     * getValuesForParticularTimePeriod then replaces it, so after generateReport's queries it
     * holds the raw-readings query. It stays null until one of those methods reaches its
     * assignment.
     */
    public Map tableQueryMap = null;
    /**
     * Static. getDeviceList restricts the device query to the non-zero site ID in its
     * ReportParams. generateReport copies rp.customerId here before each lookup.
     */
    static Long tempSiteID = null;
    /**
     * Built from the server's configured language and country, and used by both date formats
     * below.
     */
    Locale locale = new Locale(NmsUtil.language, NmsUtil.country);
    /**
     * Minute-precision format shared by every method that turns the report window into text and
     * back. Parsing a string it produced yields the same minute.
     */
    DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm", locale);
    DateFormat genDf = new SimpleDateFormat("d MMM yyyy HH:mm:ss z", locale);
    /*
     * flag to check whether report or for chart
     */
    public boolean forReport = true;

    /**
     * Hands the inherited table logic whichever query map was stored last, normally the
     * raw-readings query from getValuesForParticularTimePeriod.
     */
    @Override
    public void initQueries()
    {
        tableDataQueryMap = tableQueryMap;
    }

    /**
     * Reads the parameter name, the unit and timeObject.subTitle, so it depends on generateReport
     * having set those fields first.
     */
    @Override
    public void initTableProps(IpslaReportTableObject tableObj)
    {
        // The parameter name goes through NmsUtil.GetString as a key, so a type such as "fan"
        // shows its localized label when one exists.
        tableObj.title = NmsUtil.GetString("Hardware Chassis Health Report") + " - " + NmsUtil.GetString(getParameterName());
        tableObj.subTitle = timeObject.subTitle;

        // Four columns: sensor name, then the min, max and average from constructQuery, in that
        // order.
        tableObj.columnNames = new String[] { NmsUtil.GetString("webclient.cusreports.sensorname"), NmsUtil.GetString("ipsla.reports.min"), NmsUtil.GetString("ipsla.reports.max"), NmsUtil.GetString("ipsla.reports.avg") };
        String unit = getUnitName();

        // One unit per column. columnKeys below is read alongside columnNames by position, and
        // names the columns of the min, max and avg query of constructQuery.
        tableObj.columnUnits = new String[] { "", unit, unit, unit };

        tableObj.columnKeys = new String[] { "SENSORNAME", "MIN", "MAX", "AVG" };
    }

    /**
     * Each constructor replaces the static moidList, so building any instance resets the list for
     * every instance.
     */
    public HardwareReport() throws SQLException
    {
        moidList = new ArrayList<Long>();
    }

    /**
     * Lets a caller turn forReport off so the chart and sensor-name methods use their TimeObject
     * argument. generateReport sets it back to true.
     */
    public HardwareReport(boolean forReport) throws SQLException
    {
        moidList = new ArrayList<Long>();
        this.forReport = forReport;
    }

    public void setParameterName(String name)
    {
        this.parameterName = name;
    }

    /**
     * Most query methods call this with their hostMOID argument, so any of them changes moID for
     * later calls on the same instance.
     */
    public void setMOID(long moid)
    {
        this.moID = moid;
    }

    public void setUnitName(String name)
    {
        this.unitName = name;
    }

    public String getParameterName()
    {
        return this.parameterName;
    }

    public long getMOID()
    {
        return this.moID;
    }

    public String getUnitName()
    {
        return this.unitName;
    }

    /**
     * Fills toRet for one report run: it reads the selection, picks a default when part of it is
     * missing, sets the time window, runs the statistics and raw-value queries, adds chart data or
     * a chart image, and attaches table rows. Any exception is logged and the partly filled toRet
     * is returned.
     */
    @Override
    public ReportResponse generateReport(ReportParams rp)
    {
        // Forces the chart and sensor-name queries to use startingTime and endingTime, which are
        // set below from rp.time, rather than a TimeObject argument.
        forReport = true;
        // A new list each run, so callers that change the headers do not change
        // localisedColumnNames.
        toRet.headers = new ArrayList<String>(Arrays.asList(localisedColumnNames));
        toRet.additionalRespData = new HashMap();
        String chassiCategory = "";
        String hardwareDeviceMOID = "";

        try
        {
            // A web request carries the selection as request parameters. Scheduled or API runs
            // pass it in rp.parameterMap, where listComponent is read with toString and so must be
            // present.
            if (rp.request != null)
            {
                chassiCategory = rp.request.getParameter("listCategory");
                hardwareDeviceMOID = rp.request.getParameter("listComponent");
                session = rp.request.getSession();
            }
            else
            {
                chassiCategory = (String)rp.parameterMap.get("listCategory");
                hardwareDeviceMOID = rp.parameterMap.get("listComponent").toString();
            }
            // Puts this run's site ID in the static field. getDeviceList itself reads
            // params.customerId.
            tempSiteID = rp.customerId;
            // This report's own device list, as another report may run at the same time.
            List<Long> moidList = new ArrayList<Long>();
            // This first lookup fills the map that is returned as componentProps and used to name
            // the selected component.
            Map deviceMap = getDeviceList(rp, moidList);
            // The selection string has the form "type-unit", for example "fan-rpm", which the call
            // below splits into parameter fan and unit rpm.
            if ((chassiCategory != null && !chassiCategory.equals("")) && (hardwareDeviceMOID != null && !"".equals(hardwareDeviceMOID)))
            {
                splitAndSetParameterAndUnitName(chassiCategory);
                // The component value is a MOID in text form. Text that is not a number throws,
                // and the outer catch ends the run.
                Long id = Long.parseLong(hardwareDeviceMOID);
                setMOID(id);
            }
            else if ((chassiCategory == null) || (hardwareDeviceMOID == null) || chassiCategory.equals("") || "".equals(hardwareDeviceMOID))
            {
                chassiCategory = "fan-rpm";
                setParameterName("fan");
                setUnitName("rpm");
                // Cleared and queried again so that only this second lookup's rows are in the list
                // when its first entry is picked.
                moidList.clear();
                getDeviceList(rp, moidList);
                if (moidList.size() > 0)
                {
                    // The first row of the device query becomes the default device. Which device
                    // that is depends on the database's row order, because the query has no ORDER
                    // BY.
                    setMOID(moidList.get(0).longValue());
                }
                else
                {
                    // With no devices, MOID -1 matches no readings, and the "noHost" flag tells
                    // the page to show that no host is available.
                    setMOID(-1L);
                    toRet.additionalRespData.put("noHost", "nohost");
                }
            }

            // rp.time.startTime is in epoch milliseconds. Formatting truncates it to the minute,
            // as described for startingTime.
            startingTime = this.df.format(new Date(rp.time.startTime));
            endingTime = this.df.format(new Date(rp.time.endTime));
            AvailRepGenerator availRepGen = AvailRepGenerator.getInstance();
            // Builds the TimeObject, including the subTitle that initTableProps reads.
            dynaTableTimeObj = availRepGen.constructTimeQuery(rp);
            timeObject = dynaTableTimeObj;

            // Generate values from the statistics tables and present them in a table
            List tableRes = new ArrayList();
            // Also stores the min, max and average query in tableQueryMap, which
            // getValuesForParticularTimePeriod then replaces.
            tableRes = constructQuery(rp);
            // Raw "type-unit" pairs for the selector. The localized list that follows differs only
            // in the type part.
            toRet.additionalRespData.put("categoryProps", getCategories());
            toRet.additionalRespData.put("localizedCategoryProps", getLocalizedCategories());
            toRet.additionalRespData.put("firstTimeUnits", getUnits());
            toRet.additionalRespData.put("componentProps", deviceMap);

            // Rebuilt as "type-unit", the same form as the selector entries, so the page can mark
            // the current choice.
            toRet.additionalRespData.put("selectedParameterName", getParameterName() + "-" + getUnitName());
            toRet.additionalRespData.put("selectedUnitName", getUnitName());
            // Null when moID is -1 or the device is missing from the map.
            toRet.additionalRespData.put("selectedComponentName", deviceMap.get(getMOID()));

            toRet.additionalRespData.put("moduleName", "VMware");
            toRet.additionalRespData.put("valuesProps", tableRes);

            // Raw readings for the window. This call also leaves its own query in tableQueryMap
            // and tableDataQueryMap.
            toRet.additionalRespData.put("tableProps", getValuesForParticularTimePeriod());
            
        	// Declared outside the chart try so that table data can still be added below when
        	// chart building fails.
        	Map dataMap = new HashMap();
        	try
            {
    			// Interactive views get series data to draw in the browser. PDF, XLS and EMAIL
    			// views, and runs with no request, get a chart image file instead.
    			if(rp.request != null && (!"PDF".equals(rp.request.getParameter("viewAs")) && !"XLS".equals(rp.request.getParameter("viewAs")) && !"EMAIL".equals(rp.request.getParameter("viewAs")))){
    				List chartData = getZChartData(timeObject, chassiCategory, moID);
    				if(chartData!=null){
    					dataMap = new HashMap();
    					dataMap.put("chartData", chartData);
    				}
    			}
    			else{
    				// Passes a null writer, so the chart generator gets no PrintWriter to write
    				// to.
    				String imageFileName = getChartFileName(timeObject, chassiCategory, moID, null, session);
    				//nodata chart exported for type
    				if( imageFileName.equals("") || imageFileName.equals("nodataareachart.png"))
    				{
    					imageFileName = "/webclient/common/images/nodataareachart.png";
    					toRet.additionalRespData.put("noData", "true");
    				}
    				else
    				{
    					// Generated chart files are served under the /temp path.
    					imageFileName = "/temp/"+imageFileName;
    					toRet.additionalRespData.put("noData", "false");
    				}
    				toRet.additionalRespData.put("chartImage", imageFileName);
    			}
            }
            catch (Exception exception)
            {
                exception.printStackTrace();
            }
            
            List tableQryResult = null;
            // The assignment sits inside the condition, so the result is computed only when the
            // map is not empty. The label passed is the localized parameter name, then " - " and
            // the unit.
            if (!tableQueryMap.isEmpty() && !(tableQryResult = ReportUtil.getResult(tableQueryMap, NmsUtil.GetString(getParameterName()) + " - " + getUnitName())).isEmpty()) {
                // Uses the same view test as the chart step, so the table rows join the chart
                // series in one map only when the chart data was put there.
                if(rp.request != null && (!"PDF".equals(rp.request.getParameter("viewAs")) && !"XLS".equals(rp.request.getParameter("viewAs")) && !"EMAIL".equals(rp.request.getParameter("viewAs")))){
    		       dataMap.put("tableData", tableQryResult);
    		       toRet.reportData = dataMap;
    		    }else{
    		       toRet.reportData = tableQryResult;
    		    }
            }
            else{
                // Null reportData means no rows were found for the selection.
                toRet.reportData=null;
            }
            toRet.pageDef = "hardwarechassis";
            return toRet;
        }
        catch (Exception ex)
        {
            OpManagerLogger.printErr(1, "[HardwareHealthMonitoring Exception] :: Error while generating the report for Hardware Chassis...", ex);
        }
        return toRet;
    }

    /**
     * Always reports success and copies nothing.
     */
    @Override
    public boolean copyAs(Object obj1, Object obj2, DataObject dataObject)
    {
        return true;
    }

    /**
     * Returns the distinct units recorded for the current parameter type, matched on the
     * lower-cased name. Units equal to 'unknown' are left out. On any error the list gathered so
     * far is returned after logging.
     */
    public List getUnits() throws SQLException
    {
        List unitList = new ArrayList();
        ResultSet rs = null;
        PreparedStatement ps = null;
        try
        {
            String query = "SELECT distinct(UNITS) FROM HardwareParameter hp JOIN HardwareCategory hc ON hc.CATEGORYID = hp.CATEGORYID AND UNITS <> 'unknown' AND TYPE=?";
            ps = (ConnectionPool.getInstance()).getPreparedStatement(query);
            // getParameterName must already hold the type, for example after
            // splitAndSetParameterAndUnitName, or nothing matches.
            ps.setString(1, getParameterName().toLowerCase());
            rs = ps.executeQuery();
            while (rs.next())
            {
                unitList.add(rs.getString(1));
            }
        }
        catch (Exception ex)
        {
            OpManagerLogger.printErr(1, "[HardwareHealthMonitoring Exception] :: Error while retrieving the units for the parameter : ", ex);
        }
        finally
        {
            if (rs != null)
                rs.close();

            if (ps != null)
                ps.close();
        }
        return unitList;
    }

    // returns the Parameter names
    public List getCategories() throws SQLException
    {
        List parameterList = new ArrayList();
        ResultSet rs = null;
        try
        {
            String query = "SELECT TYPE, UNITS FROM HardwareParameter hp JOIN HardwareCategory hc ON hc.CATEGORYID = hp.CATEGORYID AND UNITS <> 'na'";
            rs = NmsUtil.relapi.query(query);
            while (rs.next())
            {
                parameterList.add(rs.getString(1) + "-" + rs.getString(2));
            }
        }
        catch (Exception ex)
        {
            OpManagerLogger.printErr(1, "[HardwareChassis Exception] :: Error while retrieving the Parameter names...", ex);
        }
        finally
        {
            if (rs != null)
                rs.close();
        }
        return parameterList;
    }

    /**
     * Same rows as getCategories, but with the type passed through NmsUtil.GetString. The unit
     * stays as stored.
     */
    private List getLocalizedCategories() throws SQLException
    {
        List parameterList = new ArrayList();
        ResultSet rs = null;
        try
        {
            String query = "SELECT TYPE, UNITS FROM HardwareParameter hp JOIN HardwareCategory hc ON hc.CATEGORYID = hp.CATEGORYID AND UNITS <> 'na'";
            rs = NmsUtil.relapi.query(query);
            while (rs.next())
            {
                parameterList.add(NmsUtil.GetString(rs.getString(1)) + "-" + rs.getString(2));
            }
        }
        catch (Exception ex)
        {
            OpManagerLogger.printErr(1, "[HardwareChassis Exception] :: Error while retrieving the Parameter names...", ex);
        }
        finally
        {
            if (rs != null)
                rs.close();
        }
        return parameterList;
    }

    /**
     * This builds the MOID-to-display-name map of hardware components, optionally limited by user,
     * category, business view or logical groups, and by site. It fills a new map for each call and
     * also appends to the given moidList.
     */
    private static Map getDeviceList(ReportParams params, List<Long> moidList) throws SQLException
    {
        Map<Long, String> deviceMap = new HashMap<Long, String>();
        ResultSet rs = null;
        // Keys are placeholder positions, so the binding loops below set each value at the index
        // where its clause put the "?". LinkedHashMap keeps them in insertion order.
        LinkedHashMap<Integer, String> paramsStrMap = new LinkedHashMap<Integer, String>();
        LinkedHashMap<Integer, Long> paramsLongMap = new LinkedHashMap<Integer, Long>();
        PreparedStatement ps = null;
        // Next free placeholder position. For example, with a user name and a category set, they
        // take positions 1 and 2, and the site ID is bound at 3.
        int paramsKey = 1;
        Long siteID = params.customerId;
        try
        {
            StringBuilder query = new StringBuilder();
            query.append("SELECT HardwareComponent.MOID, DISPLAYNAME FROM HardwareComponent JOIN ManagedObject ON ManagedObject.MOID = HardwareComponent.MOID");
            // Limits devices to those in business views mapped to the given login name.
            if (params.userName != null && !params.userName.equals("")) //No I18N
            {
                query.append(" inner join GroupTable on ManagedObject.NAME=GroupTable.MEMBERNAME inner join BusinessViewDetails on GroupTable.NAME=BusinessViewDetails.GROUPNAME inner join USERTOBUSINESSVIEWMAPPINGS on BusinessViewDetails.ID=USERTOBUSINESSVIEWMAPPINGS.BV_ID inner join AaaLogin on AaaLogin.LOGIN_ID=USERTOBUSINESSVIEWMAPPINGS.LOGIN_ID and AaaLogin.NAME=?"); ////No I18N
                paramsStrMap.put(paramsKey, params.userName);
                paramsKey++;
            }

            if (params.category != null)
            {
                query.append(" JOIN OpManagerObject ON ManagedObject.NAME=OpManagerObject.NAME AND OpManagerObject.CATEGORY=?"); //No I18N
                paramsStrMap.put(paramsKey, params.category);
                paramsKey++;
            }

            // A business view and a logical group filter are mutually exclusive here. When bview
            // is set, selectedGroupIds is ignored.
            if (params.bview != null)
            {
                query.append(" INNER JOIN GroupTable as GT ON ManagedObject.NAME=GT.MEMBERNAME AND GT.NAME=?"); //No I18N
                paramsStrMap.put(paramsKey, params.bview);
                paramsKey++;
            }

            else if (params.logicalGroupId != 0)
            {
                // Inserts one placeholder per selected group ID and limits devices to members of
                // those groups.
                query.append(" INNER JOIN (SELECT DISTINCT ManagedObject.MOID as MANAGEDID from ManagedObject INNER JOIN LOGICALGROUPTODEVICE as LGD ON ManagedObject.MOID=LGD.MOID  INNER JOIN LOGICALGROUP LG ON LG.GROUPID=LGD.GROUPID and LG.GROUPID IN (" + ReportUtil.getQueryParamsFromIdsList(params.selectedGroupIds) + ")) as GroupMO ON ManagedObject.MOID=GroupMO.MANAGEDID");//No I18N
                // Records each group ID as a Long at consecutive positions and returns the next
                // free position, so the site ID lands after them.
                paramsKey = ReportUtil.populateQueryParamsMapFromIdsList(params.selectedGroupIds, paramsLongMap, paramsKey);
            }

            //When siteid is introduced to the Report
            if( (siteID != null) && (siteID != 0) ){
                // There is no WHERE clause, so this condition extends the ON condition of the join
                // appended last.
                query.append(" and ManagedObject.SITEID=?");
            }
            NmsUtil.relapi.getConnectionPool();
            ps = (ConnectionPool.getInstance()).getPreparedStatement(query.toString());
            for(Map.Entry<Integer, String> entry : paramsStrMap.entrySet()){
                ps.setString((int)entry.getKey(), entry.getValue());
            }
            for(Map.Entry<Integer, Long> entry : paramsLongMap.entrySet()){
                ps.setLong((int)entry.getKey(), entry.getValue());
            }
            
            // paramsKey now points just past every string and group placeholder, which is where
            // the site placeholder was appended.
            if ((siteID != null) && (siteID != 0))
                ps.setLong(paramsKey, siteID);
            rs = APIDBUtil.getInstance().getResultSet(ps);
            // If an earlier step fails, the map is returned empty.
            while (rs.next())
            {
                // Rows go to both the caller's list and the map. A MOID that appears in several
                // rows is added to the list each time but only once to the map.
                Long moid = rs.getLong(1);
                moidList.add(moid);
                String deviceName = rs.getString(2);
                deviceMap.put(moid, deviceName);
            }
        }
        catch (Exception ex)
        {
            OpManagerLogger.printErr(1, "[HardwareHealthMonitoring Exception] :: Error while retrieving the Device details...", ex);
        }
        finally
        {
            if (rs != null)
                rs.close();
            if (ps != null)
                ps.close();
        }
        return deviceMap;
    }

    /**
     * Returns one Properties per sensor with the min, max and average of its readings in the
     * report window, for the current MOID, type and unit. It also stores the query in
     * tableQueryMap and writes a ReportUtil result into toRet.reportData. startingTime and
     * endingTime must already be set.
     */
    public List constructQuery(ReportParams rp) throws SQLException
    {
        ResultSet rs = null;
        PreparedStatement ps = null;
        List tableDataList = new ArrayList();
        String queryTemplate = "";

        try
        {
            String union = "";
            String subquery = "";
            // The table list decides how many subqueries and placeholder sets follow. Each entry
            // is placed into the SQL text as a table name.
            List statisticsTables = HardwareDataArchiverUtil.getCurrentTable("HardwareSensorStatistics", df.parse(startingTime).getTime(), df.parse(endingTime).getTime(), forReport);

            int tablecount = statisticsTables.size();
            queryTemplate = "SELECT SENSORNAME, min(VALUE), max(VALUE), avg(VALUE) FROM (";

            // Each table adds one subquery with three placeholders (MOID, type, unit). For
            // example, two tables give "(...) UNION (...)" and six placeholders. UNION drops rows
            // whose sensor, value and time are all the same.
            for (int i = 0; i < tablecount; i++)
            {
                subquery = subquery + union;
                // The window bounds go into the text as quoted minute strings, not as bound
                // parameters.
                subquery = subquery + "(SELECT SENSORNAME , VALUE, COLLECTIONTIME FROM HardwareSensor hs JOIN HardwareComponent hc ON hc.COMPONENTID = hs.COMPONENTID JOIN " + statisticsTables.get(i) + " hsstat ON hsstat.SENSORID = hs.SENSORID JOIN HardwareParameter hp ON hp.PARAMETERID = hsstat.PARAMETERID JOIN HardwareCategory hcat ON hcat.CATEGORYID = hp.CATEGORYID WHERE MOID = ? and  TYPE = ? and UNITS = ? and COLLECTIONTIME >= '" + startingTime + "' and COLLECTIONTIME < '" + endingTime + "' )";
                union = " UNION ";
            }
            queryTemplate += subquery + ") as HWTable";
            // Created when absent so that the flags below can be stored in one place.
            if(rp.parameterMap==null){
                rp.parameterMap = new HashMap();
            }
            try {
                // Query update to get Business Hour.
                    if(rp.request != null && rp.request.getParameter("isBusinessHour") != null && rp.request.getParameter("isBusinessHour").equals("true")){
                        rp.parameterMap.put("isBusinessHour", "true");
                    }
                    if (rp.parameterMap.get("isBusinessHour") != null && rp.parameterMap.get("isBusinessHour").equals("true")) {
                        String businessHourQuery = "";

                        // The rule ID comes from rp when set, otherwise from the request, and
                        // picks the business-hour condition on COLLECTIONTIME.
                        if (rp.businessRuleID != null) {
                            businessHourQuery = BusinessHoursInReport.getBusinessConditionQuery(ReportUtil.businessHour.get(rp.businessRuleID), "COLLECTIONTIME");
            			} else {
            			    String businessRuleID = rp.request.getParameter("businessRuleID");
            			    businessHourQuery = BusinessHoursInReport.getBusinessConditionQuery(ReportUtil.businessHour.get(businessRuleID), "COLLECTIONTIME");
            		    }

                        // Appended between the derived table and GROUP BY, so the condition text
                        // must fit at that point in the query.
                        queryTemplate += businessHourQuery + " ";
                    }

                // Query update to exclude days.
                Object excludedDays = null;
                if(rp.request != null){
                    excludedDays = rp.request.getAttribute("excludedDays");
                    if (excludedDays != null) {
                        rp.parameterMap.put("excludedDays", excludedDays);
                    }
                }
                if (rp.parameterMap.get("excludedDays") != null) {
                    // Builds the excluded-days condition from the stored value's string form and
                    // appends it at the same point.
                    String appendQuery = ExcludeDaysInReport.getExcludeQuery(rp.parameterMap.get("excludedDays").toString());
                    queryTemplate += appendQuery + " ";
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            queryTemplate += " GROUP BY SENSORNAME";

            // One "value~Type" entry per placeholder, in binding order and three per table. For
            // MOID 42, fan and rpm that is "42~Long", "fan~String" and "rpm~String", repeated for
            // each table.
            List param = new ArrayList();
            for (int i = 0; i < tablecount; i++)
            {
                param.add(getMOID() + DELIMITER + BIGINT);
                param.add(getParameterName().toLowerCase() + DELIMITER + STRING);
                param.add(getUnitName() + DELIMITER + STRING);
            }
            Map queryMap = getQueryDetails(queryTemplate, param);
            // generateReport replaces this reportData at the end of its run.
            toRet.reportData = ReportUtil.getResult(queryMap, getUnitName());
            tableQueryMap = queryMap;
            NmsUtil.relapi.getConnectionPool();
            ps = (ConnectionPool.getInstance()).getPreparedStatement(queryTemplate);
            // j counts positions across all subqueries, so table i binds positions 3i+1 to 3i+3.
            // This matches the param list order above.
            int j = 0;
            for (int i = 0; i < tablecount; i++)
            {
                j++;
                ps.setLong(j, getMOID());
                j++;
                ps.setString(j, getParameterName().toLowerCase());
                j++;
                ps.setString(j, getUnitName());
            }
            rs = NmsUtil.relapi.executeQuery(ps);
            while (rs.next())
            {
                Properties prop = new Properties();
                prop.setProperty("sensorname", rs.getString(1));
                // Min, max and average are read as long and stored as text, together with the
                // unit.
                prop.setProperty("min", String.valueOf(rs.getLong(2)));
                prop.setProperty("max", String.valueOf(rs.getLong(3)));
                prop.setProperty("avg", String.valueOf(rs.getLong(4)));
                prop.setProperty("queryUnits", getUnitName());
                tableDataList.add(prop);

            }
        }

        catch (Exception ex)
        {
            OpManagerLogger.printErr(1, "[HardwareHealthMonitoring Exception] :: Error while constructing the query..." + ex.toString(), ex);
        }

        finally
        {
            if (rs != null)
                rs.close();
            if (ps != null)
                ps.close();
        }
        return tableDataList;
    }

    /**
     * Chart-side version of the statistics query, which takes its window from the TimeObject
     * instead of startingTime and endingTime. It sets parameterName, unitName and moID as a side
     * effect and stores the query in tableQueryMap and toRet.reportData.
     */
    public List constructQuery(TimeObject hardwareTimeObject, String hardwareParameterName, long hostMOID) throws SQLException
    {
        ResultSet rs = null;
        PreparedStatement ps = null;
        List tableDataList = new ArrayList();
        String queryTemplate = "";

        splitAndSetParameterAndUnitName(hardwareParameterName);
        // Captured once, so every row is labelled with the unit split from hardwareParameterName.
        String unitName = getUnitName();
        setMOID(hostMOID);
        // The TimeObject times are turned into minute strings, which go into the SQL text as
        // literals.
        String startingTimePeriod = this.df.format(new Date(hardwareTimeObject.startTime.getTime()));
        String endingTimePeriod = this.df.format(new Date(hardwareTimeObject.endTime.getTime()));

        try
        {
            String union = "";
            String subquery = "";
            List statisticsTable = HardwareDataArchiverUtil.getCurrentTable("HardwareSensorStatistics", hardwareTimeObject.startTime.getTime(), hardwareTimeObject.endTime.getTime(), forReport);
            int tablecount = statisticsTable.size();
            queryTemplate = "SELECT SENSORNAME, min(VALUE), max(VALUE), avg(VALUE) FROM (";
            for (int i = 0; i < tablecount; i++)
            {
                subquery = subquery + union;
                // The columns are qualified by table alias here (hc.MOID, hcat.TYPE, hp.UNITS).
                // The placeholder order is the same: MOID, type, unit.
                subquery = subquery + "(SELECT SENSORNAME, VALUE FROM HardwareSensor hs JOIN HardwareComponent hc ON hc.COMPONENTID = hs.COMPONENTID JOIN " + statisticsTable.get(i) + " hsstat ON hsstat.SENSORID = hs.SENSORID JOIN HardwareParameter hp ON hp.PARAMETERID = hsstat.PARAMETERID JOIN HardwareCategory hcat ON hcat.CATEGORYID = hp.CATEGORYID WHERE hc.MOID = ? and  hcat.TYPE = ? and hp.UNITS = ? and COLLECTIONTIME >= '" + startingTimePeriod + "' and COLLECTIONTIME < '" + endingTimePeriod + "' )";
                union = " UNION ALL ";
            }
            // The SELECT names only SENSORNAME and VALUE. UNION ALL keeps identical sensor and
            // value pairs from different tables, so the avg counts every reading.
            queryTemplate += subquery + ") as chartTable GROUP BY SENSORNAME ";
            NmsUtil.relapi.getConnectionPool();
            ps = (ConnectionPool.getInstance()).getPreparedStatement(queryTemplate);
            int j = 0;
            for (int i = 0; i < tablecount; i++)
            {
                j++;
                ps.setLong(j, getMOID());
                j++;
                ps.setString(j, getParameterName().toLowerCase());
                j++;
                ps.setString(j, getUnitName());
            }
            if (queryTemplate.equals("null") || queryTemplate.equals(""))
            {
                return tableDataList;
            }
            List param = new ArrayList();
            for (int i = 0; i < tablecount; i++)
            {
                param.add(getMOID() + DELIMITER + BIGINT);
                param.add(getParameterName().toLowerCase() + DELIMITER + STRING);
                param.add(getUnitName() + DELIMITER + STRING);
            }
            // Builds the same "value~Type" list as the report overload, three entries per table in
            // binding order.
            Map queryMap = getQueryDetails(queryTemplate, param);
            toRet.reportData = ReportUtil.getResult(queryMap, getUnitName());
            tableQueryMap = queryMap;
            rs = NmsUtil.relapi.executeQuery(ps);
            while (rs.next())
            {
                Properties prop = new Properties();
                prop.setProperty("sensorname", rs.getString(1));
                prop.setProperty("min", String.valueOf(rs.getLong(2)));
                prop.setProperty("max", String.valueOf(rs.getLong(3)));
                prop.setProperty("avg", String.valueOf(rs.getLong(4)));
                prop.setProperty("queryUnits", unitName);
                tableDataList.add(prop);

            }
        }

        catch (Exception ex)
        {
            OpManagerLogger.printErr(1, "[HardwareHealthMonitoring Exception] :: Error while constructing the query..." + ex.toString(), ex);
        }

        finally
        {
            if (rs != null)
                rs.close();
            if (ps != null)
                ps.close();
        }
        return tableDataList;
    }

    /**
     * Splits at every "-" and keeps the first two parts: "fan-rpm" gives fan and rpm, and "a-b-c"
     * gives a and b. With no "-", only the parameter name changes, and the unit keeps its earlier
     * value.
     */
    public void splitAndSetParameterAndUnitName(String parameterAndUnitName)
    {
        String parameterAndUnit[] = parameterAndUnitName.split("-");
        setParameterName(parameterAndUnit[0]);
        if (parameterAndUnit.length > 1)
        {
            setUnitName(parameterAndUnit[1]);
        }
    }

    /**
     * 	This method will return the data in format:
     * 	Array List object contains Map -> Each map contain the series name, data of the series and y-axis column position 
     * 	if multiple column is there then based on the column sequences y-axis display will be handled.  
     */
    public List getZChartData(TimeObject chartTimeObject, String chartParameterName, long hostMOID)throws SQLException{
    	// Leaves the split names and the MOID set for getUnitName below and for later calls.
    	splitAndSetParameterAndUnitName(chartParameterName);
        setMOID(hostMOID);
        // While forReport is true this uses startingTime and endingTime, not chartTimeObject.
        List sensorName =  getDistinctSensorNames(chartTimeObject,  chartParameterName,  hostMOID);
       
        if ((sensorName != null) && (sensorName.size() > 0))
        {
            int totalNumberOfSensors = sensorName.size();
            
            if(totalNumberOfSensors<=0){
                return null;
            }
            
            int i = 0;
            
            List chartData = new ArrayList();
            while (i < totalNumberOfSensors)
            {
                ResultSet rs = null;
                PreparedStatement ps = null;
                PreparedStatement ps1 = null;
                try
                {
                    String sensor = (String)sensorName.get(i);
                    // Each sensor gets its own statement. A null statement means building it
                    // failed before preparation, and the sensor is skipped.
                    ps = getChartQuery(chartTimeObject,  chartParameterName,  sensor,  hostMOID);
                    if( null == ps){
                        i++;
                        continue;
                    }
                    
                    // The index moves on before the count query, so the continue below still
                    // advances to the next sensor.
                    i++;
                    ps1 = getChartCountQuery(chartTimeObject,  chartParameterName,  sensor,  hostMOID);
                    if(null == ps1){
                        continue;
                    }
                    rs = ps1.executeQuery();
                    int count = 0;
                    if (rs.next())
                    {
                        count = rs.getInt(1);
                    }
                    // The count result set is closed before rs is reassigned. The last result set
                    // is closed in finally.
                    rs.close();
                    rs = ps.executeQuery();
                    Double[] value = new Double[count];
                    Long[] timeValue = new Long[count];
                    int j = -1;
                    String seriesName = "";
                    List seriesData = new ArrayList();
                    Map seriesMap = new HashMap();
                    
                    // Each row becomes a [epoch milliseconds, value] pair in the time order that
                    // getChartQuery sorts by. The series is named by the sensor name in the last
                    // row.
                    while (rs.next())
                    {
                        j++;
                        Object[] xy = new Object[2];
                        Timestamp timestamp = rs.getTimestamp(3);
                        xy[0] = timestamp.getTime();
                        xy[1] = (double)rs.getLong(2);
                        seriesName = rs.getString(1);
                        seriesData.add(xy);
                    }
                   
                    // A one-element int array holds 0, so every series goes on the first y-axis.
                    seriesMap.put("yaxiscolumnorder", new int[1]);
                    seriesMap.put("seriesname", seriesName);
                    seriesMap.put("xyTitles", Arrays.asList("Time" , getUnitName()));
                    seriesMap.put("data", seriesData);
                    chartData.add(seriesMap);
                }
                catch (Exception ex)
                {
                    OpManagerLogger.printErr(1, "[HardwareHealthMonitoring Exception] :: Error while drawing the chart.." + ex.toString(), ex);
                }
                finally
                {
                    if (rs != null)
                        rs.close();
                    if (ps1 != null)
                        ps1.close();
                    if (ps != null)
                        ps.close();
                }
            }
        	// The list can be empty when every sensor was skipped or failed. Null is returned only
        	// when no sensor names were found.
        	return chartData;
        }
        else
        {
    		OpManagerLogger.printLog(2, "No Sensor Data exists for the given time period for the MOID :: " + hostMOID);
    		return null;
        }
    }
    
    /**
     * Renders a multi-line chart image with one series per sensor and returns its file name. It
     * returns "nodataareachart.png" when no sensor names are found, and an empty string when an
     * exception escapes the per-sensor loop or chart generation fails.
     */
    public String getChartFileName(TimeObject chartTimeObject, String chartParameterName, long hostMOID, PrintWriter out, HttpSession session) throws SQLException
    {
        String chartFileName = "";
        ResultSet chartRS = null;
        splitAndSetParameterAndUnitName(chartParameterName);
        setMOID(hostMOID);

        try
        {
            List sensorName =  getDistinctSensorNames(chartTimeObject,  chartParameterName,  hostMOID);
            Vector<Properties> dataVector = new Vector<Properties>();
            if ((sensorName == null) || (sensorName.size() <= 0))
            {
        		OpManagerLogger.printLog(2, "No Sensor Data exists for the given time period for the MOID :: " + hostMOID);
        		return "nodataareachart.png";
            }
            int totalNumberOfSensors = sensorName.size();
            int i = 0;
            if(totalNumberOfSensors<=0){
                chartFileName = "nodataareachart.png";
                return chartFileName;
            }
            
            String dbName = PureServerUtils.getDatabaseName();
            while (i < totalNumberOfSensors)
            {
                ResultSet rs = null;
                PreparedStatement ps = null;
                PreparedStatement ps1 = null;
                try
                {
                    String sensor = (String)sensorName.get(i);
                    // On MySQL, each backslash in a sensor name is replaced by two File.separator
                    // characters before the name is bound. Where the separator is a backslash,
                    // "a\b" becomes "a\\b".
                    if (sensor.indexOf("\\") >= 0 && dbName.equalsIgnoreCase("MYSQL")){
                        String replacement = File.separator + File.separator;
                        sensor = sensor.replace("\\", replacement);
                    }

                    ps = getChartQuery(chartTimeObject,  chartParameterName,  sensor,  hostMOID);
                    if(null==ps){
                        i++;
                        continue;
                    }
                    
                    i++;
                    ps1 = getChartCountQuery(chartTimeObject,  chartParameterName,  sensor,  hostMOID);
                    if(null==ps1){
                        continue;
                    }
                    
                    rs = ps1.executeQuery();
                    int count = 0;
                    if (rs.next())
                    {
                        count = rs.getInt(1);
                    }
                    rs.close();
                    // The row count fetched first sizes the time and value arrays that the rows
                    // fill in order.
                    rs = ps.executeQuery();
                    Double[] value = new Double[count];
                    Long[] timeValue = new Long[count];
                    int j = -1;
                    String seriesName = "";
                    while (rs.next())
                    {
                        j++;
                        Timestamp timestamp = rs.getTimestamp(3);
                        // Points are stored in COLLECTIONTIME order, so timeValue[0] is the
                        // earliest reading.
                        timeValue[j] = timestamp.getTime();
                        value[j] = (double)rs.getLong(2);
                        seriesName = rs.getString(1);
                    }

                    // One Properties per sensor in the form ChartGenerator.generateMultiLineChart
                    // reads. maxVal and avg hold the same value array as Values.
                    Properties prop = new Properties();
                    prop.put("Times", timeValue);
                    prop.put("Values", value);
                    prop.put("seriesName", seriesName);
                    prop.put("YAXISTEXT", getUnitName());
                    prop.put("maxVal", value);
                    prop.put("avg", value);

                    dataVector.add(prop);
                }
                catch (Exception ex)
                {
                    OpManagerLogger.printErr(1, "[HardwareHealthMonitoring Exception] :: Error while drawing the chart.." + ex.toString(), ex);
                }

                finally
                {
                    if (rs != null)
                        rs.close();
                    if (ps1 != null)
                        ps1.close();
                    if (ps != null)
                        ps.close();
                }
            }
            Hashtable chartProps = new Hashtable();
            // A fixed 850 by 400 image. start and end give the axis range in epoch milliseconds.
            chartProps.put("Width", "850"); // No I18N
            chartProps.put("Height", "400"); // No I18N
            chartProps.put("start", String.valueOf(chartTimeObject.startTime.getTime()));
            chartProps.put("end", String.valueOf(chartTimeObject.endTime.getTime()));
            chartProps.put("yaxisLabel", getUnitName());
            chartProps.put("isHardwareReport", "true"); // No i18N
            // Both flags are passed as the string "true" in chartProps.
            chartProps.put("trimMinMaxFromSeriesName", "true");

            Date sdate = new Date(chartTimeObject.startTime.getTime());
            Date tdate = new Date(chartTimeObject.endTime.getTime());

            // The title uses the raw parameter name. The returned name is what generateReport
            // prefixes with /temp/.
            chartFileName = ChartGenerator.generateMultiLineChart("Hardware Health - " + getParameterName(), dataVector, session, out, chartProps); // get the chart image file name
        }

        catch (Exception ex)
        {
            OpManagerLogger.printErr(1, "[HardwareHealthMonitoring Exception] :: Error while drawing the chart.." + ex.toString(), ex);
        }

        finally
        {
            if (chartRS != null)
                chartRS.close();
        }
        return chartFileName;
    }
    
    /**
     * Same per-sensor loop as getChartFileName, but it returns the series as Properties with
     * Times, Values and seriesName instead of drawing an image. Sensors whose count is zero are
     * left out.
     */
    public List getChartData(TimeObject chartTimeObject, String chartParameterName, long hostMOID) throws SQLException
    {
        String chartFileName = "";
        splitAndSetParameterAndUnitName(chartParameterName);
        setMOID(hostMOID);
        List sensorName =  getDistinctSensorNames(chartTimeObject,  chartParameterName,  hostMOID);
        List<Properties> dataList = new ArrayList<Properties>();
        if ((sensorName != null) && (sensorName.size() > 0))
        {
            int totalNumberOfSensors = sensorName.size();
            int i = 0;
            if(totalNumberOfSensors<=0){ 
                return dataList;
            }
            
            String dbName = PureServerUtils.getDatabaseName();
            while (i < totalNumberOfSensors)
            {
                ResultSet rs = null;
                PreparedStatement ps = null;
                PreparedStatement ps1 = null;
                try
                {
                    String sensor = (String)sensorName.get(i);
                    if (sensor.indexOf("\\") >= 0 && dbName.equalsIgnoreCase("MYSQL")){
                        String replacement = File.separator + File.separator;
                        sensor = sensor.replace("\\", replacement);
                    }

                    ps = getChartQuery(chartTimeObject,  chartParameterName,  sensor,  hostMOID);
                    if(null==ps){
                        i++;
                        continue;
                    }
                    
                    i++;
                    ps1 = getChartCountQuery(chartTimeObject,  chartParameterName,  sensor,  hostMOID);
                    if(null==ps1){
                        continue;
                    }
                    
                    rs = ps1.executeQuery();
                    int count = 0;
                    if (rs.next())
                    {
                        count = rs.getInt(1);
                    }
                    rs.close();
                    rs = ps.executeQuery();
                    Double[] value = new Double[count];
                    Long[] timeValue = new Long[count];
                    int j = -1;
                    String seriesName = "";
                    // A zero count skips both reading the rows and adding the entry, so no empty
                    // series reach the list.
                    if (count > 0){
	                    while (rs.next())
	                    {
	                        j++;
	                        Timestamp timestamp = rs.getTimestamp(3);
	                        timeValue[j] = timestamp.getTime();
	                        value[j] = (double)rs.getLong(2);
	                        seriesName = rs.getString(1);
	                    }
	
	                    Properties prop = new Properties();
	                    prop.put("Times", timeValue);
	                    prop.put("Values", value);
	                    prop.put("seriesName", seriesName);
	                    dataList.add(prop);
                    }
                }
                catch (Exception ex)
                {
                    OpManagerLogger.printErr(1, "[HardwareHealthMonitoring Exception] :: Error while drawing the chart.." + ex.toString(), ex);
                }

                finally
                {
                    if (rs != null)
                        rs.close();
                    if (ps1 != null)
                        ps1.close();
                    if (ps != null)
                        ps.close();
                }
            }
        }
        else
        {
        	OpManagerLogger.printLog(2, "No Sensor Data exists for the given time period for the MOID :: " + hostMOID);
        }
        return dataList;
    }
    
    /**
     * Returns the names of sensors with at least one reading for the current MOID, type and unit
     * in the window. It sets the MOID and the split names as a side effect, and on error logs the
     * query text and returns what it has collected.
     */
    public List<String> getDistinctSensorNames(TimeObject sensorTimeObject, String hardwareParameter, long hostMOID) throws SQLException
    {
        List<String> sensorNames = new ArrayList<String>();
        String queryTemplate = "";
        ResultSet rs = null;
        PreparedStatement ps = null;

        try
        {
            setMOID(hostMOID);
            splitAndSetParameterAndUnitName(hardwareParameter);
            List statisticsTables = new ArrayList();
            String startingTimePeriod = "";
            String endingTimePeriod = "";
            // The window source depends on forReport: the stored report strings when true, the
            // TimeObject when false. Both end up as minute strings, so the table lookup and the
            // bounds match.
            if(forReport) {
                statisticsTables = HardwareDataArchiverUtil.getCurrentTable("HardwareSensorStatistics", df.parse(startingTime).getTime(), df.parse(endingTime).getTime(),forReport);
                startingTimePeriod = startingTime;
                endingTimePeriod = endingTime;
            }
            else {
                statisticsTables = HardwareDataArchiverUtil.getCurrentTable("HardwareSensorStatistics", sensorTimeObject.startTime.getTime(), sensorTimeObject.endTime.getTime(),forReport);
                startingTimePeriod = df.format(new Date(sensorTimeObject.startTime.getTime()));
                endingTimePeriod = df.format(new Date(sensorTimeObject.endTime.getTime()));
            }
            String union = "";
            String subquery = "";
            int tablecount = statisticsTables.size();
            queryTemplate = "SELECT distinct(SENSORNAME) FROM (";
            for (int i = 0; i < tablecount; i++)
            {
                subquery = subquery + union;
                // Five placeholders per table: MOID, type, unit, start and end. Two tables
                // therefore take ten parameters. The outer DISTINCT merges names found in more
                // than one table.
                subquery = subquery + "(SELECT distinct(SENSORNAME) FROM HardwareSensor hs JOIN HardwareComponent hc ON hc.COMPONENTID = hs.COMPONENTID JOIN " + statisticsTables.get(i) + " hsstat ON hsstat.SENSORID = hs.SENSORID JOIN HardwareParameter hp ON hp.PARAMETERID = hsstat.PARAMETERID JOIN HardwareCategory hcat ON hcat.CATEGORYID = hp.CATEGORYID WHERE MOID = ? and  TYPE = ? and UNITS= ? and COLLECTIONTIME >= ? and COLLECTIONTIME < ? )";
                union = " UNION ";
            }
            queryTemplate += subquery + ") as DistinctSensor ";
            ps =  (ConnectionPool.getInstance()).getPreparedStatement(queryTemplate);
            int j = 0;
            for (int i = 0; i < tablecount; i++)
            {
                j++;
                ps.setLong(j, getMOID());
                j++;
                ps.setString(j, getParameterName().toLowerCase());
                j++;
                ps.setString(j, getUnitName());
                j++;
                // The bounds are bound as Timestamps parsed back from the minute strings, so they
                // carry no seconds.
                ps.setTimestamp(j, new Timestamp(df.parse(startingTimePeriod).getTime()));
                j++;
                ps.setTimestamp(j, new Timestamp(df.parse(endingTimePeriod).getTime()));
            }
            rs = ps.executeQuery();

            while (rs.next())
            {
                sensorNames.add(rs.getString(1));
            }
        }

        catch (Exception ex)
        {
            OpManagerLogger.printErr(1, "[HardwareHealthMonitoring Exception] :: Error while constructing the query..." + queryTemplate, ex);
        }
        finally
        {
            if (rs != null)
                rs.close();
            if (ps != null)
                ps.close();
        }
        return sensorNames;
    }
    /**
     * Builds, but does not run, the time-ordered series query for one sensor and returns the
     * statement. The caller executes and closes it. It returns null when the failure happens
     * before the statement is prepared.
     */
    public PreparedStatement getChartQuery(TimeObject chartTimeObject, String chartParameterName, String sensorName, long hostMOID)
    {
        String queryTemplate = "";
        splitAndSetParameterAndUnitName(chartParameterName);
        setMOID(hostMOID);
        PreparedStatement ps = null;

        try
        {
            String statisticsTable = "";
            String startingTimePeriod = "";
            String endingTimePeriod = "";
            List statisticsTables = new ArrayList();
            if(forReport) {
                statisticsTables = HardwareDataArchiverUtil.getCurrentTable("HardwareSensorStatistics", df.parse(startingTime).getTime(), df.parse(endingTime).getTime(),forReport);
                startingTimePeriod = startingTime;
                endingTimePeriod = endingTime;
            }
            else {
                statisticsTables = HardwareDataArchiverUtil.getCurrentTable("HardwareSensorStatistics", chartTimeObject.startTime.getTime(), chartTimeObject.endTime.getTime(),forReport);
                startingTimePeriod = df.format(new Date(chartTimeObject.startTime.getTime()));
                endingTimePeriod = df.format(new Date(chartTimeObject.endTime.getTime()));
            }
            String union = "";
            String subquery = "";
            int tablecount = statisticsTables.size();
            
            queryTemplate = "SELECT SENSORNAME, VALUE, COLLECTIONTIME FROM (";
            for (int i = 0; i < tablecount; i++)
            {
                subquery = subquery + union;
                // Six placeholders per table: MOID, sensor name, type, unit, start and end. The
                // binding loop below follows that order.
                subquery = subquery + "(SELECT SENSORNAME , VALUE, COLLECTIONTIME FROM HardwareSensor hs JOIN HardwareComponent hc ON hc.COMPONENTID = hs.COMPONENTID JOIN " + statisticsTables.get(i) + " hsstat ON hsstat.SENSORID = hs.SENSORID JOIN HardwareParameter hp ON hp.PARAMETERID = hsstat.PARAMETERID JOIN HardwareCategory hcat ON hcat.CATEGORYID = hp.CATEGORYID WHERE MOID = ? and  SENSORNAME = ? and TYPE = ? and UNITS= ? and COLLECTIONTIME >= ? and COLLECTIONTIME < ? )";
                union = " UNION ";
            }
            // Sorting by COLLECTIONTIME lets the chart callers append points in time order.
            queryTemplate += subquery + ") as chartTable ORDER BY COLLECTIONTIME";
            ps =  (ConnectionPool.getInstance()).getPreparedStatement(queryTemplate);
            int j = 0;
            for (int i = 0; i < tablecount; i++)
            {
                j++;
                ps.setLong(j, getMOID());
                j++;
                ps.setString(j, sensorName);
                j++;
                ps.setString(j, getParameterName().toLowerCase());
                j++;
                ps.setString(j, getUnitName());
                j++;
                ps.setTimestamp(j, new Timestamp(df.parse(startingTimePeriod).getTime()));
                j++;
                ps.setTimestamp(j, new Timestamp(df.parse(endingTimePeriod).getTime()));
            }
        }

        catch (Exception ex)
        {
            OpManagerLogger.printErr(1, "[HardwareHealthMonitoring Exception] :: Error while constructing the query..." + ex.toString(), ex);
        }
        return ps;
    }
    
    /**
     * Wraps the same per-table subqueries as getChartQuery in COUNT(*). With the same arguments it
     * counts the rows that getChartQuery returns, which the chart methods use to size their
     * arrays.
     */
    public PreparedStatement getChartCountQuery(TimeObject chartTimeObject, String chartParameterName, String sensorName, long hostMOID)
    {
        String queryTemplate = "";
        splitAndSetParameterAndUnitName(chartParameterName);
        setMOID(hostMOID);
        PreparedStatement ps = null;
        try
        {
            String startingTimePeriod = "";
            String endingTimePeriod = "";
            List statisticsTables = new ArrayList();
            if(forReport) {
                statisticsTables = HardwareDataArchiverUtil.getCurrentTable("HardwareSensorStatistics", df.parse(startingTime).getTime(), df.parse(endingTime).getTime(),forReport);
                startingTimePeriod = startingTime;
                endingTimePeriod = endingTime;
            }
            else {
                statisticsTables = HardwareDataArchiverUtil.getCurrentTable("HardwareSensorStatistics", chartTimeObject.startTime.getTime(), chartTimeObject.endTime.getTime(),forReport);
                startingTimePeriod = df.format(new Date(chartTimeObject.startTime.getTime()));
                endingTimePeriod = df.format(new Date(chartTimeObject.endTime.getTime()));
            }
            String union = "";
            String subquery = "";
            int tablecount = statisticsTables.size();
            
            // The UNION removes duplicate rows before counting, as it does in getChartQuery, so
            // the two row counts agree.
            queryTemplate = "SELECT COUNT(*) FROM (";
            for (int i = 0; i < tablecount; i++)
            {
                subquery = subquery + union;
                subquery = subquery + "(SELECT SENSORNAME , VALUE, COLLECTIONTIME FROM HardwareSensor hs JOIN HardwareComponent hc ON hc.COMPONENTID = hs.COMPONENTID JOIN " + statisticsTables.get(i) + " hsstat ON hsstat.SENSORID = hs.SENSORID JOIN HardwareParameter hp ON hp.PARAMETERID = hsstat.PARAMETERID JOIN HardwareCategory hcat ON hcat.CATEGORYID = hp.CATEGORYID WHERE MOID = ? and  SENSORNAME = ? and TYPE = ? and UNITS= ? and COLLECTIONTIME >= ? and COLLECTIONTIME < ? )";
                union = " UNION ";
            }
            queryTemplate += subquery + ") as chartCountTable";
            ps =  (ConnectionPool.getInstance()).getPreparedStatement(queryTemplate);
            int j = 0;
            for (int i = 0; i < tablecount; i++)
            {
                j++;
                ps.setLong(j, getMOID());
                j++;
                ps.setString(j, sensorName);
                j++;
                ps.setString(j, getParameterName().toLowerCase());
                j++;
                ps.setString(j, getUnitName());
                j++;
                ps.setTimestamp(j, new Timestamp(df.parse(startingTimePeriod).getTime()));
                j++;
                ps.setTimestamp(j, new Timestamp(df.parse(endingTimePeriod).getTime()));
            }
        }

        catch (Exception ex)
        {
            OpManagerLogger.printErr(1, "[HardwareHealthMonitoring Exception] :: Error while constructing the query..." + ex.toString(), ex);
        }
        return ps;
    }
    
    /**
     * Returns every raw reading (sensor name, value, collection time) for the current MOID, type
     * and unit in the report window, or null after logging a failure. startingTime and endingTime
     * must already be set.
     */
    public List getValuesForParticularTimePeriod()
    {
        List valuesList = null;

        try
        {
            String query = "";
            String union = "";
            String subquery = "";

            List statisticsTables = HardwareDataArchiverUtil.getCurrentTable("HardwareSensorStatistics", df.parse(startingTime).getTime(), df.parse(endingTime).getTime(),forReport);
            int tablecount = statisticsTables.size();
            // The quoted aliases fix the column keys as SENSORNAME and COLLECTIONTIME whatever
            // case the database uses.
            query = "SELECT SENSORNAME \"SENSORNAME\", VALUE, COLLECTIONTIME \"COLLECTIONTIME\" FROM ("; // No i18N
            for (int i = 0; i < tablecount; i++)
            {
                subquery = subquery + union;
                subquery = subquery + "(SELECT SENSORNAME , VALUE, COLLECTIONTIME FROM HardwareSensor hs JOIN HardwareComponent hc ON hc.COMPONENTID = hs.COMPONENTID JOIN " + statisticsTables.get(i) + " hsstat ON hsstat.SENSORID = hs.SENSORID JOIN HardwareParameter hp ON hp.PARAMETERID = hsstat.PARAMETERID JOIN HardwareCategory hcat ON hcat.CATEGORYID = hp.CATEGORYID WHERE MOID = ? and  TYPE = ? and UNITS= ? and COLLECTIONTIME >= '" + startingTime + "' and COLLECTIONTIME < '" + endingTime + "' )";
                union = " UNION "; // No i18N
            }
            query += subquery + ") as HWTable";
            // Three "value~Type" entries per table, in the order of the placeholders in each
            // subquery.
            List param = new ArrayList();
            for (int i = 0; i < tablecount; i++)
            {
                param.add(getMOID() + DELIMITER + BIGINT);
                param.add(getParameterName().toLowerCase() + DELIMITER + STRING);
                param.add(getUnitName() + DELIMITER + STRING);
            }

            Map queryMap = getQueryDetails(query, param);
            // Both maps are replaced, so later table rendering and generateReport's final query
            // use these raw readings.
            tableQueryMap = queryMap;
            tableDataQueryMap = queryMap;
            valuesList = IPSLADBUtil.executeQuery(queryMap);

        }

        catch (Exception ex)
        {
            OpManagerLogger.printErr(1, "[HardwareHealthMonitoring Exception] :: Error while fetch the values...", ex);
        }
        return valuesList;
    }
    
    
    /**
     * The local map shadows the toRet field, so building query details never touches the response.
     * The param list is stored as given.
     */
    public Map getQueryDetails(String query, List param)
    {
        Map toRet = new HashMap();
        toRet.put("query", query); // No I18N
        toRet.put("param", param); // No i18N
        return toRet;
    }

}
