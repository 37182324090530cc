/*
 * Ranks devices by the percentage of failed monitoring polls, both as a report and as a widget.
 * generateReport and generateWidget both call getData, which has getQuery fill lists of bound
 * values and types and hands all three to ReportUtil.getResult. getQuery reads the top limit and
 * protocol from the additional parameters. showEdit and saveEdit read and write those same two
 * settings as AddnlReportParams rows of the widget. The SQL differs by database in its row-limit
 * syntax and in how failure responses are matched.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.reports.DataNotFoundException;
import com.adventnet.me.opmanager.server.reports.ReportParams;
import com.adventnet.me.opmanager.server.reports.ReportResponse;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Widget data source that also serves as a report through generateReport; its edit form is the
 * editRange page.
 */
public class AuditFail extends DefaultWidgetDataSource
{
    /**
     * Header labels are resolved through NmsUtil.GetString when the instance is created;
     * generateReport copies them into a new list for each response.
     */
    private String[] localisedColumnNames = {
        NmsUtil.GetString("webclient.widget.devicename"),                                                
        NmsUtil.GetString("webclient.reports.Checks"),
        NmsUtil.GetString("webclient.widget.failpercent")
    };            

    /**
     * Returns the ranked rows with the AuditReportFailDetails page and a fresh header list on each
     * call.
     */
    public ReportResponse generateReport(ReportParams params)throws DataNotFoundException
    {
        ReportResponse toRet = new ReportResponse();
        toRet.pageDef = "AuditReportFailDetails";
        toRet.reportData = getData(params);
        toRet.headers = new ArrayList(Arrays.asList(localisedColumnNames));
        return toRet;
    }
            
    @Override
    public WidgetResponse generateWidget(WidgetParams params)throws DataNotFoundException
    {
        // WidgetParams is passed where ReportParams is expected, so the widget reads the same
        // addnlParams keys as the report.
        WidgetResponse toRet = new WidgetResponse();
        toRet.reportData = getData(params);
        // The rows are also put on the request as ReportObject for the AuditFailDetails page.
        params.request.setAttribute("ReportObject",toRet.reportData);
        toRet.forward = "AuditFailDetails";
        return toRet;
    }
            
    /**
     * Returns true without writing anything to the DataObject.
     */
    public boolean copyAs(Object originalID, Object toCopyID, DataObject toWrite) {
        return true;
    }
            
    /**
     * getQuery appends to stmtValues and stmtTypes in step, one entry per placeholder, and
     * ReportUtil.getResult receives both lists along with the query.
     */
    private Object getData(ReportParams params) throws DataNotFoundException {
        ArrayList stmtValues = new ArrayList();
        ArrayList stmtTypes = new ArrayList();
        return ReportUtil.getResult(getQuery(params, stmtValues, stmtTypes), stmtValues, stmtTypes);
    }
    
    /**
     * Reads toplimit and protocol, checks the limit, and picks one of four statements by database
     * name and by whether protocol is All. A missing key, or missing addnlParams, surfaces as a
     * NullPointerException and becomes DataNotFoundException. For a database name other than
     * MYSQL, POSTGRESQL or MSSQL, no branch assigns the query and the empty string is returned.
     */
    private String getQuery(ReportParams params, ArrayList stmtValues, ArrayList stmtTypes) throws DataNotFoundException{
        String topStr = "";
        String protocol = "";
        String query = "";
        try{
            topStr = ""+params.addnlParams.get("toplimit").toString();
            protocol = params.addnlParams.get("protocol").toString();
        }
        catch(NullPointerException e){
            throw new DataNotFoundException("Parameter is missing");
        }
        
        // the limit is concatenated into the query, so it must be a plain integer
        try{
            // Only the check matters here; topStr itself is concatenated unchanged, so "25" is
            // accepted while "25 " or "ten" is rejected.
            Integer.parseInt(topStr);
        }
        catch(Exception ex){
            throw new IllegalArgumentException("Top Limit should be a proper Integer");
        }
        
        
        String dbType = PureServerUtils.getDatabaseName();
        if(dbType.equals("MYSQL") || dbType.equals("POSTGRESQL")){
            
            if(!protocol.equals("All")){
                // Per device, failures are schedule rows with no response plus responses starting
                // with 'failure' in any letter case. The percentage is 100 * failures / (successes
                // + failures), and other responses count in neither. For 6 Success, 2 'Failure:
                // timeout' and 2 missing responses this gives 100*4/10 = 40. NULLIF turns a zero
                // denominator into NULL rather than a division error.
                query = "select temp.devicename,100*(SUM(CASE WHEN temp.response IS NULL THEN temp.c ELSE CASE WHEN lower(temp.response) like 'failure%' THEN temp.c ELSE 0 END END))/NULLIF(SUM(CASE WHEN temp.response= 'Success' THEN temp.c ELSE 0 END)+SUM(CASE WHEN temp.response IS NULL THEN temp.c ELSE CASE WHEN lower(temp.response) like 'failure%' THEN temp.c ELSE 0 END END),0) AS failurePercent from (SELECT sch.DEVICENAME,sch.PROTOCOL,res.RESPONSE ,count(*) as c FROM MonitorScheduleLog AS sch LEFT JOIN MonitorResponseLog AS res ON sch.SCHEDULE_ID=res.SCHEDULE_ID GROUP BY DEVICENAME,sch.PROTOCOL,RESPONSE) as temp where temp.protocol=? group by temp.devicename order by failurepercent desc limit "+topStr;
                // The protocol filter is the only placeholder and is bound as a string.
                stmtValues.add(protocol);
                stmtTypes.add(ReportUtil.STRING);
            }
            else{
                // With protocol All, the WHERE clause and its binding are left out, so each
                // device's counts are summed across every protocol.
                query = "select temp.devicename,100*(SUM(CASE WHEN temp.response IS NULL THEN temp.c ELSE CASE WHEN lower(temp.response) like 'failure%' THEN temp.c ELSE 0 END END))/NULLIF(SUM(CASE WHEN temp.response= 'Success' THEN temp.c ELSE 0 END)+SUM(CASE WHEN temp.response IS NULL THEN temp.c ELSE CASE WHEN lower(temp.response) like 'failure%' THEN temp.c ELSE 0 END END),0) AS failurePercent from (SELECT sch.DEVICENAME,sch.PROTOCOL,res.RESPONSE ,count(*) as c FROM MonitorScheduleLog AS sch LEFT JOIN MonitorResponseLog AS res ON sch.SCHEDULE_ID=res.SCHEDULE_ID GROUP BY DEVICENAME,sch.PROTOCOL,RESPONSE) as temp group by temp.devicename order by failurepercent desc limit "+topStr;
            }
        }
        else if(dbType.equals("MSSQL")){
            if(!protocol.equals("All")){
                // Same calculation with TOP instead of LIMIT; the failure test here matches
                // 'Failure%' without lower().
                query = "select top "+topStr+" temp.devicename,100*(SUM(CASE WHEN temp.response IS NULL THEN temp.c ELSE CASE WHEN temp.response like 'Failure%' THEN temp.c ELSE 0 END END))/NULLIF(SUM(CASE WHEN temp.response= 'Success' THEN temp.c ELSE 0 END)+SUM(CASE WHEN temp.response is null THEN temp.c ELSE CASE WHEN temp.response like 'Failure%' THEN temp.c ELSE 0 END END),0) AS failurePercent from (SELECT sch.DEVICENAME,sch.PROTOCOL,res.RESPONSE ,count(*) as c FROM MonitorScheduleLog AS sch LEFT JOIN MonitorResponseLog AS res ON sch.SCHEDULE_ID=res.SCHEDULE_ID GROUP BY DEVICENAME,sch.PROTOCOL,RESPONSE) as temp where temp.protocol=? group by temp.devicename order by failurepercent desc";
                stmtValues.add(protocol);
                stmtTypes.add(ReportUtil.STRING);
            }
            else{
                query = "select top "+topStr+" temp.devicename,100*(SUM(CASE WHEN temp.response IS NULL THEN temp.c ELSE CASE WHEN temp.response like 'Failure%' THEN temp.c ELSE 0 END END))/NULLIF(SUM(CASE WHEN temp.response= 'Success' THEN temp.c ELSE 0 END)+SUM(CASE WHEN temp.response is null THEN temp.c ELSE CASE WHEN temp.response like 'Failure%' THEN temp.c ELSE 0 END END),0) AS failurePercent from (SELECT sch.DEVICENAME,sch.PROTOCOL,res.RESPONSE ,count(*) as c FROM MonitorScheduleLog AS sch LEFT JOIN MonitorResponseLog AS res ON sch.SCHEDULE_ID=res.SCHEDULE_ID GROUP BY DEVICENAME,sch.PROTOCOL,RESPONSE) as temp group by temp.devicename order by failurepercent desc";
            }
        }
        return query;
    }
    
    @Override
    public EditWidgetResponse showEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response, EditWidgetResponse widgetResponse) throws WidgetException{
        try{
            // Loads the widget's stored rows once and fills the protocol and top-limit choices
            // from them before selecting the editRange page.
            DataObject toUpdate = DataAccess.get(WidgetUtil.getWidgetSQ(widgetAssocID));
            setProtocolListInRequest(toUpdate,widgetResponse);
            setTopListsInRequest(toUpdate,widgetResponse);
        }catch(DataAccessException e){
            throw new WidgetException(e);
        }
        widgetResponse.setPage("editRange");
        return widgetResponse;
    }
    
    @Override
    public void saveEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response)throws WidgetException{
        try{
            DataObject toUpdate = DataAccess.get(WidgetUtil.getWidgetSQ(widgetAssocID));
            
            // Both settings are applied to the same DataObject and written by one
            // DataAccess.update.
            setTopListsInDO(toUpdate,request);
            setProtocolInDO(toUpdate,request);
            
            DataAccess.update(toUpdate);
        }catch(DataAccessException e){
            throw new WidgetException(e);
        }
    }
    
    /**
     * Offers 10, 25, 50, 100 and 500 and preselects 10 unless an AddnlReportParams row with key
     * toplimit exists, in which case the first such row's value is preselected.
     */
    private void setTopListsInRequest(DataObject widgetDo,EditWidgetResponse widgetResponse)throws DataAccessException{
        List typeList = new ArrayList();
        typeList.add("10");
        typeList.add("25");
        typeList.add("50");
        typeList.add("100");
        typeList.add("500");
        widgetResponse.setResponse("toplimit","10");
         Iterator typeItr = widgetDo.getRows("AddnlReportParams",new Criteria(new Column("AddnlReportParams","KEYCOLUMN"),"toplimit",QueryConstants.EQUAL));
        if(typeItr.hasNext()){
            Row typeValRow = (Row)typeItr.next();
            widgetResponse.setResponse("toplimit",typeValRow.get("VALUECOLUMN").toString());
        }
        widgetResponse.setResponse("toplimitList",typeList);
    }
    
    /**
     * An absent or empty toplimit parameter leaves the stored value untouched. Otherwise the first
     * existing toplimit row is updated, or a new row is added with its ID taken from the widgetID
     * parameter, which Long.valueOf must be able to parse.
     */
    private void setTopListsInDO(DataObject widgetDo, HttpServletRequest request) throws DataAccessException{
        String toplimit = request.getParameter("toplimit");
        if(toplimit != null && !"".equals(toplimit)){
            Iterator typeItr = widgetDo.getRows("AddnlReportParams",new Criteria(new Column("AddnlReportParams","KEYCOLUMN"),"toplimit",QueryConstants.EQUAL));
            if(typeItr.hasNext()){
                Row typeRow = (Row)typeItr.next();
                typeRow.set("VALUECOLUMN",toplimit);
                widgetDo.updateRow(typeRow);
            }
            else{
                Row typeRow = new Row("AddnlReportParams");
                typeRow.set("ID",Long.valueOf(request.getParameter("widgetID")));
                typeRow.set("KEYCOLUMN","toplimit");
                typeRow.set("VALUECOLUMN",toplimit);
                widgetDo.addRow(typeRow);
            }
        }
    }

    /**
     * Offers All and the polling protocol names, preselecting All unless a protocol row is stored,
     * in which case the first such row's value is used.
     */
    private void setProtocolListInRequest(DataObject widgetDo, EditWidgetResponse widgetResponse) throws DataAccessException{
        List typeList = new ArrayList();
        typeList.add("All");
        typeList.add("WMI");
        typeList.add("SNMP");
        typeList.add("INTF");
        typeList.add("SPOLL");
        typeList.add("CLI");
        typeList.add("URL");
        typeList.add("VIWMI");
        typeList.add("VI_SPOLL");
        typeList.add("HWMON");
        typeList.add("SCRIPT");
        typeList.add("SNMP_BULK");
        typeList.add("VIWebService");
        typeList.add("IPMI");
        
        
        widgetResponse.setResponse("protocol","All");
         Iterator typeItr = widgetDo.getRows("AddnlReportParams",new Criteria(new Column("AddnlReportParams","KEYCOLUMN"),"protocol",QueryConstants.EQUAL));
        if(typeItr.hasNext()){
            Row typeValRow = (Row)typeItr.next();
            widgetResponse.setResponse("protocol",typeValRow.get("VALUECOLUMN").toString());
        }
        widgetResponse.setResponse("protocolList",typeList);
    }
    
    /**
     * Unlike setTopListsInDO, there is no empty check, so the stored protocol is set to whatever
     * value the request carries. The insert path also takes its ID from the widgetID parameter.
     */
    private void setProtocolInDO(DataObject widgetDo, HttpServletRequest request) throws DataAccessException{
        String protocol = request.getParameter("protocol");
            Iterator typeItr = widgetDo.getRows("AddnlReportParams",new Criteria(new Column("AddnlReportParams","KEYCOLUMN"),"protocol",QueryConstants.EQUAL));
            if(typeItr.hasNext()){
                Row typeRow = (Row)typeItr.next();
                typeRow.set("VALUECOLUMN",protocol);
                widgetDo.updateRow(typeRow);
            }
            else{
                Row typeRow = new Row("AddnlReportParams");
                typeRow.set("ID",Long.valueOf(request.getParameter("widgetID")));
                typeRow.set("KEYCOLUMN","protocol");
                typeRow.set("VALUECOLUMN",protocol);
                widgetDo.addRow(typeRow);
            }
    }
}
