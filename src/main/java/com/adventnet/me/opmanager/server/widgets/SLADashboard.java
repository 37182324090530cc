/*
 * Builds the SLA availability-distribution widget and its edit form. generateWidget checks for the
 * SLADashboard add-on, sets up chart properties and swaps the time-period name in params for a
 * numeric code. It then either renders a chart image through setFileNameAndGetForwardPath or
 * fetches raw distribution data through generateWidgetData. Both methods choose which devices to
 * chart in the same order: logical group, then business view, then category. A report type found
 * by getTypeID overrides that choice. showEdit and saveEdit load and store the widget's settings
 * through WidgetUtil.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.server.availability.AvailRepGenerator;
import com.adventnet.me.opmanager.server.availability.TimeObject;
import com.adventnet.me.opmanager.server.reports.DataNotFoundException;
import com.adventnet.me.opmanager.server.util.LicenseUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SLADashboard extends DefaultWidgetDataSource{

    /**
     * Stops at the license check and forwards to licenseCheckFailPage without building any chart.
     * Otherwise it rewrites params.time.timePeriod in place, so both chart methods read a code
     * such as "4" rather than a name such as "Last_7_Days".
     */
    public WidgetResponse generateWidget(WidgetParams params)
    throws DataNotFoundException
    {

        params.response.setContentType("text/html;charset=UTF-8");
        WidgetResponse response = new WidgetResponse();
        
        
        if(!LicenseUtil.getInstance().isAddonPresent("SLADashboard")){
	        String licenseMessage = NmsUtil.GetString("widget.license.sla.errormessage");
	        params.request.setAttribute("licenseMessage", licenseMessage);
	        response.forward = "licenseCheckFailPage";
	        return response;
        }
        
        String forwardTo = null;

        Properties graphProp = new Properties();
        // The chart is kept 30 pixels narrower than the widget, so a 400-pixel widget yields a
        // WIDTH of "370".
        int width = params.width - 30;

        graphProp.setProperty("graphType","StackedBar3D");
        graphProp.setProperty("WIDTH",width+"");
        graphProp.setProperty("OpenInNewWindow","true");
        graphProp.setProperty("HEIGHT","180");
        graphProp.setProperty("drawCategory","TOP");

        // This must run before either branch below, because both branches pass
        // params.time.timePeriod straight to getTimeQuery.
        if(params.time != null) {
            String timePeriod = getTimePeriod(params.time.timePeriod);
            params.time.timePeriod = timePeriod;
        }
        // API calls and v2 requests get a data map in reportData. All other requests get a
        // rendered chart file plus request attributes. Both paths end at SLAWidgetPage.
        if(params.apiCall || "v2".equals(params.apiVersion)) {
            generateWidgetData(params, graphProp, response);
            forwardTo = "SLAWidgetPage";
        }
        else{
            forwardTo = setFileNameAndGetForwardPath(params, graphProp, response);
        }
        response.forward = forwardTo;
        return response;
    }


    /**
     * Marks the form as shown, fills in the stored widget values, then drops the three time-window
     * entries so the SLA edit page offers none. Any failure is wrapped in WidgetException, and the
     * page is set only on success.
     */
    public EditWidgetResponse showEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response, EditWidgetResponse widgetResponse) throws WidgetException {
        try{
            widgetResponse.setResponse("show","1");

            WidgetUtil.setValuesInRequest(widgetAssocID,request,widgetResponse);

            widgetResponse.removeResponse("timeWindow");
            widgetResponse.removeResponse("timeWindowList");
            widgetResponse.removeResponse("timeWindowListValues");
        }
        catch(Exception ex){
            throw new WidgetException(ex);
        }
        widgetResponse.setPage("editSLAPage");

        return widgetResponse;
    }


    /**
     * Maps a period name to the code string that getTimeQuery expects. Null, empty or unknown
     * names all give "6". The match is case-sensitive, so "Yesterday" gives "7" but "yesterday"
     * gives "6".
     */
    private String getTimePeriod(String domainRange) {
        String timeRange = "6";
        if (domainRange != null && !domainRange.equals("")) {
            if (domainRange.equals("onehour")) {
                timeRange = "36";
            } else if (domainRange.equals("twohours")) {
                timeRange = "37";
            } else if (domainRange.equals("fourhours")) {
                timeRange = "38";
            } else if (domainRange.equals("sixhours")) {
                timeRange = "39";
            } else if (domainRange.equals("twelvehours")) {
                timeRange = "16";
            } else if(domainRange.equals("twfourhours")){
                timeRange = "3";
            } else if (domainRange.equals("Last_7_Days")) {
                timeRange = "4";
            } else if (domainRange.equals("Last_30_Days")) {
                timeRange = "5";
            } else if (domainRange.equals("Yesterday")) {
                timeRange = "7";
            } else if (domainRange.equals("thisweek")) {
                timeRange = "8";
            } else if (domainRange.equals("lastweek")) {
                timeRange = "9";
            } else if (domainRange.equals("thismonth")) {
                timeRange = "10";
            } else if (domainRange.equals("Last_Month")) {
                timeRange = "11";
            }
        }
        return timeRange;
    }


    

    /**
     * Loads the widget's stored data by association ID, copies in the submitted request values and
     * writes it back. Only DataAccessException is wrapped; other runtime exceptions pass through
     * unchanged.
     */
    public void saveEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response) throws WidgetException {
        try{
            DataObject dObj = DataAccess.get(WidgetUtil.getWidgetSQ(widgetAssocID));
            WidgetUtil.setValuesinDO(dObj,request);
            DataAccess.update(dObj);
        }catch (DataAccessException e) {
            throw new WidgetException(e);
        }
    }



     /**
      * Joins the association's WIDGETID to AvailabilityReport.REPORTID and returns that report's
      * TYPE. The left join keeps the association row even when there is no report, so getRow then
      * returns null and the method returns -1. Any exception is printed and also yields -1.
      */
     public int getTypeID(Long widgetAssociationID){
         try{
            SelectQuery selQuery = new SelectQueryImpl (new Table("WidgetAssociation"));
            selQuery.addSelectColumn(new Column("WidgetAssociation","*"));
            selQuery.addSelectColumn(new Column("AvailabilityReport","*"));
            // join type 1, criteria comparator 0
            selQuery.addJoin(new Join("WidgetAssociation", "AvailabilityReport",new String[] {"WIDGETID"}, new String[] {"REPORTID"}, Join.LEFT_JOIN));
            selQuery.setCriteria(new Criteria(new Column("WidgetAssociation","ASSOCIATIONID"),widgetAssociationID,QueryConstants.EQUAL));
            DataObject reportDO = DataAccess.get(selQuery);
            Row availRow = reportDO.getRow("AvailabilityReport");
            if(availRow == null ) return -1;
            // TYPE is cast to Integer and unboxed, so a null column would throw and be caught
            // below, giving -1.
            int typeID = (Integer)availRow.get("TYPE");
            return typeID;
         }
         catch(Exception ex){
             ex.printStackTrace();
             return -1;
         }
     }
    /**
     * Renders the chart to a file and publishes its paths both as request attributes and as
     * reportData. Unlike generateWidget, it reads params.time directly.
     */
    public String setFileNameAndGetForwardPath(WidgetParams params,Properties graphProps,WidgetResponse response){

        AvailRepGenerator avr=AvailRepGenerator.getInstance();

        String selectedSkin=(String) params.request.getSession().getAttribute("selectedskin");
        // With no skin in the session, "CreamyBlue" is used, giving a y-axis image path of
        // /webclient/common/images/CreamyBlue/distribution.png.
        selectedSkin = selectedSkin==null?"CreamyBlue":selectedSkin;
        String chartName="", yAxisLabel = "";
        String graphHeader = "Availability Distribution";

        String title=null,paramValue="";
        String defaultAvailPeriod = params.time.timePeriod;
        String reportGroup = params.category;
        Long customerId = params.customerId;
        TimeObject timeQuery = new TimeObject();
        // params.reportID is treated as a widget association ID here, not as a report ID.
        int reportID = getTypeID(  params.reportID);

        if(params.customerId!=null) {
            params.request.setAttribute("CUSTOMERID",params.customerId);
        }

        // A missing category falls back to group "12". Only the category branch below goes on to
        // use title.
        if (reportGroup == null) {
            title = "All Devices";
            reportGroup = "12";
        }
        // A logical group takes priority over a business view, and a business view over the
        // category. Each branch builds a new TimeObject and sets its own groupID.
        if(params.logicalGroupId != 0) {
            timeQuery = avr.getTimeQuery(defaultAvailPeriod, reportGroup,params.request);
            timeQuery.groupID = 52;
            timeQuery.customerId = customerId;
            timeQuery.additionalGroups = new String[]{params.selectedGroupIds};
        }
        else if (params.bview != null) {
            String bvName = params.bview;
            // The display name is the text before "_bv", so "Core_bv" shows "Core", while the full
            // "Core_bv" is passed as the additional group.
            String titleBV = bvName.substring(0, bvName.indexOf("_bv"));

            graphHeader = NmsUtil.GetString("webclient.availdistribution.bv.title");
            paramValue = titleBV;

            timeQuery = avr.getTimeQuery(defaultAvailPeriod, reportGroup,params.request);
            timeQuery.groupID = 21;
            timeQuery.customerId = customerId;
            timeQuery.additionalGroups = new String[]{bvName};
        } else {
            // Group "12" takes its label from the all-devices resource key. Any other category is
            // itself looked up as a resource key.
            title = reportGroup;

            timeQuery = avr.getTimeQuery(defaultAvailPeriod, reportGroup,params.request);
            timeQuery.groupID = 17;
            timeQuery.customerId = customerId;
            graphHeader = NmsUtil.GetString("webclient.availdistribution.title");

            if (title != null && title.trim().equals("12")) {
                paramValue=NmsUtil.GetString("webclient.reports.alldevices.id");
            } else {
                paramValue=NmsUtil.GetString(title);
            }
        }
        // A report type replaces the TimeObject built above, dropping any additionalGroups set
        // there. paramValue is kept, but graphHeader is replaced with the WAN-link header.
        if(reportID != -1){
            timeQuery = avr.getTimeQuery(defaultAvailPeriod, reportGroup,params.request);
            timeQuery.groupID = reportID;
            timeQuery.customerId = customerId;
            graphHeader = NmsUtil.GetString("webclient.wanlinks.distributionchart");
        }

            // The returned name is the chart file, served under /temp/.
            chartName = avr.createDistributionChart(graphProps, params.request, params.response, timeQuery);

        yAxisLabel = "/webclient/common/images/"+selectedSkin+"/distribution.png";
        // The same six values are set here as request attributes and again below in respProps, so
        // JSP pages and reportData callers see matching data.
        params.request.setAttribute("LEGENDIMAGE", "/webclient/common/images/availability_Legend.jpg");
        params.request.setAttribute("YAXISLABEL", yAxisLabel);
        params.request.setAttribute("IMAGE", "/temp/" + chartName);
        params.request.setAttribute("IMAGENAME", chartName);
        params.request.setAttribute("GRAPHHEADER", graphHeader);
        params.request.setAttribute("PARAMVALUE", paramValue);

        Properties respProps = new Properties();
        respProps.setProperty("LEGENDIMAGE" , "/webclient/common/images/availability_Legend.jpg");
        respProps.setProperty("YAXISLABEL" ,  yAxisLabel);
        respProps.setProperty("IMAGE" ,       "/temp/" + chartName);
        respProps.setProperty("IMAGENAME" ,   chartName);
        respProps.setProperty("GRAPHHEADER" , graphHeader);
        respProps.setProperty("PARAMVALUE" ,  paramValue);

        response.reportData = respProps;

        return "SLAWidgetPage";
    }
    /**
     * Uses the same selection steps as setFileNameAndGetForwardPath but returns data rather than
     * an image. Apart from CUSTOMERID, it sets no request attributes, so graphHeader and
     * paramValue are computed here without being used.
     */
    public void generateWidgetData(WidgetParams params,Properties graphProps,WidgetResponse response){

        AvailRepGenerator avr=AvailRepGenerator.getInstance();
        String graphHeader = "Availability Distribution";

        String title=null,paramValue="";
        String defaultAvailPeriod = params.time.timePeriod;
        String reportGroup = params.category;
        Long customerId = params.customerId;
        TimeObject timeQuery = new TimeObject();
        int reportID = getTypeID(  params.reportID);

        if(params.customerId!=null) {
            params.request.setAttribute("CUSTOMERID",params.customerId);
        }

        if (reportGroup == null) {
            title = "All Devices";
            reportGroup = "12";
        }
        if(params.logicalGroupId != 0) {
            timeQuery = avr.getTimeQuery(defaultAvailPeriod, reportGroup,params.request);
            timeQuery.groupID = 52;
            timeQuery.customerId = customerId;
            timeQuery.additionalGroups = new String[]{params.selectedGroupIds};
        }
        else if (params.bview != null) {
            String bvName = params.bview;
            String titleBV = bvName.substring(0, bvName.indexOf("_bv"));

            graphHeader = NmsUtil.GetString("webclient.availdistribution.bv.title");
            paramValue = titleBV;

            timeQuery = avr.getTimeQuery(defaultAvailPeriod, reportGroup,params.request);
            timeQuery.groupID = 21;
            timeQuery.customerId = customerId;
            timeQuery.additionalGroups = new String[]{bvName};
        } else {
            title = reportGroup;

            timeQuery = avr.getTimeQuery(defaultAvailPeriod, reportGroup,params.request);
            timeQuery.groupID = 17;
            timeQuery.customerId = customerId;
            graphHeader = NmsUtil.GetString("webclient.availdistribution.title");

            if (title != null && title.trim().equals("12")) {
                paramValue=NmsUtil.GetString("webclient.reports.alldevices.id");
            } else {
                paramValue=NmsUtil.GetString(title);
            }
        }
        if(reportID != -1){
            timeQuery = avr.getTimeQuery(defaultAvailPeriod, reportGroup,params.request);
            timeQuery.groupID = reportID;
            timeQuery.customerId = customerId;
            graphHeader = NmsUtil.GetString("webclient.wanlinks.distributionchart");
        }

        Map dataMap = null;
        // v2 requests use getDistributionData; other API calls use createDistributionData. Either
        // map becomes reportData as is.
        if("v2".equals(params.apiVersion)) {
            dataMap = avr.getDistributionData(graphProps, params.request, params.response, timeQuery);
        }
        else {
            dataMap = avr.createDistributionData(graphProps, params.request, params.response, timeQuery);
        }
        response.reportData = dataMap;
    }
}
