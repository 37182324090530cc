/*
 * Supplies dashboard widget data by working out a grid id and returning that grid's API client
 * settings, not table rows. generateWidget picks the grid id from the widget name and then lets
 * the stored extra parameters override it. It passes the id through fetchData to
 * ApiClientGridManager and marks the response type as "remoteGrid". showEdit and saveEdit read and
 * write the widget's "widgetType" and "gridId" rows in AddnlReportParams, the same keys
 * generateWidget looks up in params.addnlParams. The edit page also receives a fixed map from each
 * widget type to the grid ids it offers.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.server.reports.DataNotFoundException;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.ncm.api.ApiClientGrid;
import com.adventnet.ncm.api.ApiClientGridManager;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class NCMDashboardHandler extends DefaultWidgetDataSource{

    /**
     * Forward target placed on every response from generateWidget; protected, so a subclass can
     * point it at another view.
     */
    protected String widgetForward = "NCMWidget";

    @Override
    public WidgetResponse generateWidget(WidgetParams params) throws DataNotFoundException {
        WidgetResponse toRet = new WidgetResponse();
        String widgetName = params.widgetName;
        String gridIdStr = "";
        String jqgridStr = "jqgrid";
        // The main NCM dashboard is treated as the backup type with DEBackupsAllList as its
        // default grid, so it passes the isWidgetName test below.
        if("widget.name.mainNCMDashboards".equals(widgetName)){
            widgetName = "widget.type.backup";
            gridIdStr = "DEBackupsAllList";
        }
        // These firmware vulnerability names only choose a grid id; they are not among the six
        // types in isWidgetName, so their data is fetched only when widgetType resolves to
        // "jqgrid".
        if(widgetName.equals("widget.name.firmVulHighVulDevices")){
           gridIdStr = "FirmVulDeviceDashGrid";
        }
        else if(widgetName.equals("widget.name.firmVulHighRiskVulnerabilities")){
           gridIdStr = "FirmwareVulnerabilityDashBoard";
        }
        else if(widgetName.equals("widget.name.firmVulHighRiskFirmwares")){
           gridIdStr = "FirmVulVersionDashGrid";
        }

        // Stored parameters win over the name-derived values, e.g. a saved gridId of
        // "DEBackupsLastList" replaces DEBackupsAllList for the main dashboard.
        if(params.addnlParams != null){
            if(params.addnlParams.get("widgetType") != null){
                jqgridStr = params.addnlParams.get("widgetType").toString();
            }
            if(params.addnlParams.get("gridId") != null){
                gridIdStr = params.addnlParams.get("gridId").toString();
            }
        }
        // Data is fetched if either test holds; for example, a firmVul widget whose stored
        // widgetType is not "jqgrid" returns a null reportData.
        boolean gridFlag = "jqgrid".equals(jqgridStr);
        boolean isWidgetName = "widget.type.conflict".equals(widgetName) || "widget.type.change".equals(widgetName) || "widget.type.compliance".equals(widgetName) || "widget.type.backup".equals(widgetName) || "widget.type.eol".equals(widgetName) || "widget.type.baselineRunning".equals(widgetName);
        List dataList = null;
        if(gridFlag || isWidgetName){
            dataList = fetchData(gridIdStr);
        }
        toRet.reportData = dataList;
        toRet.forward = widgetForward;
        HashMap addnlParams=new HashMap();
        addnlParams.put("type", "remoteGrid");
        toRet.additionalRespData=addnlParams;
        return toRet;
    }

    /**
     * Always returns a one-element list; when the grid id is unknown that element is an empty map
     * rather than nothing.
     */
    private List fetchData(String gridId) throws DataNotFoundException {
        List data = new ArrayList();
        data.add(getApiClientGridDetails(gridId));
        return data;
    }

    /**
     * Copies the grid's id, URLs, remote flag, time filter parameter and column definitions into a
     * map; if the manager has no grid for the id, the map stays empty.
     */
    private Map getApiClientGridDetails(String gridId) {
        Map resultMap = new HashMap();
        ApiClientGrid apiClientGrid = ApiClientGridManager.getInstance().getApiClientGrid(gridId);
        if(apiClientGrid != null) {
            resultMap.put("id", apiClientGrid.getGridId());
            resultMap.put("apiUrl", apiClientGrid.getApiURL());
            resultMap.put("remote", apiClientGrid.isRemote());
            resultMap.put("dataUrl", apiClientGrid.getDataURL());
            resultMap.put("timefilterParam", apiClientGrid.getTimefilterParam());
            resultMap.put("colNamesList", apiClientGrid.getColNamesLists());
            resultMap.put("colModelList", apiClientGrid.getColModelList());
        }
        return resultMap;
    }

    @Override
    public EditWidgetResponse showEdit(Long widgetAssocID,HttpServletRequest request, HttpServletResponse response,EditWidgetResponse widgetResponse) throws WidgetException {
        try {
            // Loads the widget's stored data object by association id; any DataAccessException
            // from the loading or reading steps is logged and rethrown as WidgetException.
            DataObject widgetDO = DataAccess.get(WidgetUtil.getWidgetSQ(widgetAssocID));
            setTypeInRequest(widgetDO,widgetResponse);
            // Unlike the two calls around it, this one ignores the data object and always sends
            // the same fixed type list.
            setTypeListInRequest(widgetResponse);
            setEntityTypeInRequest(widgetDO,widgetResponse);
        } catch (DataAccessException e) {
            OpManagerLogger.printLog(1, "NCM Top N widget Exception:::" + e);
            throw new WidgetException(e);
        }
        // The edit page is set only after all responses above are filled in; on failure the
        // exception skips it.
        widgetResponse.setPage("editRange");
        return widgetResponse;
    }

    @Override
    public void saveEdit(Long widgetAssocID,HttpServletRequest request, HttpServletResponse response) throws WidgetException {
        try {
            // Both setters change only the in-memory data object; the single update call then
            // persists the type and grid rows together.
            DataObject toUpdate = DataAccess.get(WidgetUtil.getWidgetSQ(widgetAssocID));
            setTypeInDO(toUpdate,request);
            setSubTypeInDO(toUpdate,request);
            DataAccess.update(toUpdate);
        } catch (DataAccessException e) {
            OpManagerLogger.printLog(1, "NCM Top N widget Exception:::" + e);
            throw new WidgetException(e);
        }
    }

    /**
     * Upserts the "widgetType" key/value row; a missing or empty request parameter leaves any
     * stored value untouched.
     */
    private void setTypeInDO(DataObject widgetDo,HttpServletRequest request) throws DataAccessException{
        String type = request.getParameter("widgetType");
        if(type == null || "".equals(type)){
            return;
        }
        // Only the first matching row is updated; any further rows with the same key are left as
        // they are.
        Iterator typeItr = widgetDo.getRows("AddnlReportParams",new Criteria(new Column("AddnlReportParams", "KEYCOLUMN") ,"widgetType", QueryConstants.EQUAL));
        if(typeItr.hasNext()){
            Row typeRow = (Row)typeItr.next();
            typeRow.set("VALUECOLUMN", type);
            widgetDo.updateRow(typeRow);
        }else{
            Row typeRow = new Row("AddnlReportParams");
            // A new row needs the widgetID request parameter; if it is missing or not numeric,
            // Long.valueOf throws NumberFormatException, which is not caught here.
            typeRow.set("ID", Long.valueOf(request.getParameter("widgetID")));
            typeRow.set("KEYCOLUMN","widgetType");
            typeRow.set("VALUECOLUMN", type);
            widgetDo.addRow(typeRow);
        }
    }
    /**
     * Same upsert as setTypeInDO, but the request's "entityType" value is stored under the key
     * "gridId", which generateWidget reads as the grid to show.
     */
    private void setSubTypeInDO(DataObject widgetDo,HttpServletRequest request) throws DataAccessException{
        String type = request.getParameter("entityType");
        if(type == null || "".equals(type)){
            return;
        }
        Iterator typeItr = widgetDo.getRows("AddnlReportParams",new Criteria(new Column("AddnlReportParams", "KEYCOLUMN") ,"gridId", QueryConstants.EQUAL));
        if(typeItr.hasNext()){
            Row typeRow = (Row)typeItr.next();
            typeRow.set("VALUECOLUMN", type);
            widgetDo.updateRow(typeRow);
        }else{
            Row typeRow = new Row("AddnlReportParams");
            typeRow.set("ID", Long.valueOf(request.getParameter("widgetID")));
            typeRow.set("KEYCOLUMN","gridId");
            typeRow.set("VALUECOLUMN", type);
            widgetDo.addRow(typeRow);
        }
    }
    /**
     * Copies the saved widget type to "selectedWidgetType"; if no row exists, nothing is set.
     */
    private void setTypeInRequest(DataObject widgetDo,EditWidgetResponse widgetResponse) throws DataAccessException{
      Iterator typeItr = widgetDo.getRows("AddnlReportParams",new Criteria(new Column("AddnlReportParams", "KEYCOLUMN") ,"widgetType", QueryConstants.EQUAL));
      if(typeItr.hasNext()){
          Row typeValRow = (Row)typeItr.next();
          widgetResponse.setResponse("selectedWidgetType", typeValRow.get("VALUECOLUMN").toString());
      }
    }
    /**
     * Copies the saved grid id to "selectedEntityType"; if no row exists, nothing is set.
     */
    private void setEntityTypeInRequest(DataObject widgetDo,EditWidgetResponse widgetResponse) throws DataAccessException{
      Iterator typeItr = widgetDo.getRows("AddnlReportParams",new Criteria(new Column("AddnlReportParams", "KEYCOLUMN") ,"gridId", QueryConstants.EQUAL));
      if(typeItr.hasNext()){
          Row typeValRow = (Row)typeItr.next();
          widgetResponse.setResponse("selectedEntityType", typeValRow.get("VALUECOLUMN").toString());
      }
    }
    /**
     * Builds the grid ids the edit page offers for each widget type; the lists are rebuilt on
     * every call.
     */
    private void setTypeListInRequest(EditWidgetResponse widgetResponse){
        List conflictList = new ArrayList();
        conflictList.add("DEConflictsList");
        conflictList.add("DEConflictsNAList");
        List changeList = new ArrayList();
        changeList.add("DEConfigsChangeList");
        changeList.add("DEConfigsChangeAuthList");
        changeList.add("DEConfigsChangeUnAuthList");
        List complianceList = new ArrayList();
        complianceList.add("DEResourcePoliciesStausTable");
        complianceList.add("DECompliancePolicyList");
        complianceList.add("DEcomplianceRGroupsList");
        complianceList.add("DEComplianceRulesList");
        List pciList = new ArrayList(); // Not Required
        // These two PCI review grids are appended to complianceList, so the compliance type ends
        // up with six ids while pciList stays empty.
        complianceList.add("DEPCIALLReviewsList");
        complianceList.add("DEPCIMyReviewsList");
        List backupList = new ArrayList();
        backupList.add("DEBackupsAllList");
        backupList.add("DEBackupsLastList");
        backupList.add("DEBackupScheduleList");
        List eolList = new ArrayList();
        eolList.add("DEEOLDevicesList");
        eolList.add("DEEOLNADeviceList");
        List baseRunningList = new ArrayList();
        baseRunningList.add("DEBaseRunningConflictList");
        baseRunningList.add("DEBaseRunningConflictNAList");
         
        // The keys match the six names accepted by isWidgetName in generateWidget, so a type
        // chosen here is fetched even when widgetType is not "jqgrid".
        Map<String,List> typeMap = new HashMap<String, List>();
        typeMap.put("widget.type.conflict",conflictList);
        typeMap.put("widget.type.change",changeList);
        typeMap.put("widget.type.compliance",complianceList);
        typeMap.put("widget.type.backup",backupList);
        typeMap.put("widget.type.eol",eolList);
        typeMap.put("widget.type.baselineRunning",baseRunningList);
        widgetResponse.setResponse("widgetType", typeMap);
    }
}
