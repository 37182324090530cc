/*
 * Backs a grid widget that lists devices with their interfaces through a JSON API. generateWidget
 * puts the API URL and the category, business-view, group and showOnly filters into reportData. It
 * also copies every AddnlReportParams row of the widget into additionalRespData and forwards to
 * "Grid". showEdit loads the stored widget values and the hideEmptyDevices flag into the edit
 * response. saveEdit writes the request values and inserts or updates the hideEmptyDevices row,
 * then stores both in one DataAccess.update.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.server.reports.DataNotFoundException;
import com.adventnet.me.opmanager.server.util.LogicalGroupUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class InterfaceView extends DefaultWidgetDataSource {

    /**
     * Created once per instance and returned by every generateWidget call on it, so each call
     * overwrites the reportData, additionalRespData and forward left by the previous one.
     */
    WidgetResponse response = new WidgetResponse();

    
    public WidgetResponse generateWidget(WidgetParams params) throws DataNotFoundException {

        Map widgeData = new HashMap();
        widgeData.put("apiUrl", "/client/api/json/v2/device/listDevices?getInterfaces=true");
        if(params.category != null){
            widgeData.put("category",params.category);
        }
        if(params.bview != null){
            String bView=  params.bview;
            // For example "Servers_bv" becomes "Servers"; a name without the suffix passes
            // unchanged.
            if(bView.endsWith("_bv")){
                bView = bView.substring(0, bView.length()-3); // removing the _bv suffix
            }
            widgeData.put("bvName",bView);
        }
        // A group ID of 0 means no logical group, so no groupName is sent.
        if(params.logicalGroupId != 0L){
            widgeData.put("groupName", LogicalGroupUtil.getInstance().getMoName(params.logicalGroupId));
        }
        widgeData.put("showOnly", params.range.showOnly);
        response.reportData = widgeData;
        // Replaces additionalRespData with the map of stored parameters; a stored KEYCOLUMN "type"
        // would overwrite "OpmRemoteGrid", since rows are put after it.
        getAddnlReportValues(params, response);
        response.forward = "Grid";
        return response;
    }
    
    @Override
    public EditWidgetResponse showEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response, EditWidgetResponse editWidgetResponse) throws WidgetException {
        try{
            WidgetUtil.setValuesInRequest(widgetAssocID, request,editWidgetResponse);
            DataObject widgetDo = DataAccess.get(WidgetUtil.getWidgetSQ(widgetAssocID));
            // hideEmptyDevices reaches the edit page only when a row for it was saved before.
            setEmptyDeviceValueInRequest(widgetDo, editWidgetResponse);
        }catch(DataAccessException e){
            throw new WidgetException(e);
        }
        editWidgetResponse.setPage("editInterfaceView"); 
        return editWidgetResponse;
    }
    
    @Override
    public void saveEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response) throws WidgetException {
        try{
            DataObject toUpdate = DataAccess.get(WidgetUtil.getWidgetSQ(widgetAssocID));
            WidgetUtil.setValuesinDO(toUpdate, request);
            // Both changes are made on the same DataObject, so the single update below writes the
            // widget values and the hideEmptyDevices row together.
            setOpmHideEmptyDevicesInDO(toUpdate, request);
            DataAccess.update(toUpdate);
        }catch(DataAccessException e){
            throw new WidgetException(e);
        }
    }
    
    
    private void setOpmHideEmptyDevicesInDO(DataObject widgetDo, HttpServletRequest request) throws DataAccessException{
        String devVal = request.getParameter("hideEmptyDevices");
        // A missing or empty parameter leaves any stored value as it is.
        if(devVal == null || "".equals(devVal)){
            return;
        }
        Iterator devValItr = widgetDo.getRows("AddnlReportParams", new Criteria( new Column("AddnlReportParams", "KEYCOLUMN"), "hideEmptyDevices", QueryConstants.EQUAL ));
        // An existing row is updated in place, so the widget keeps at most the one row this code
        // creates.
        if(devValItr.hasNext()){
            Row devValRow = (Row)devValItr.next();
            devValRow.set("VALUECOLUMN", devVal);
            widgetDo.updateRow(devValRow); 
        }else{
            Row devValRow = new Row("AddnlReportParams");
            // The new row's ID comes from the "widgetID" request parameter; Long.valueOf throws
            // NumberFormatException if it is missing or not numeric.
            devValRow.set("ID", Long.valueOf(request.getParameter("widgetID")));
            devValRow.set("KEYCOLUMN", "hideEmptyDevices");
            devValRow.set("VALUECOLUMN", devVal);
            widgetDo.addRow(devValRow); 
       }
    }
    
  private void setEmptyDeviceValueInRequest(DataObject widgetDo, EditWidgetResponse editRespData) throws DataAccessException {
        Iterator emptyItr = widgetDo.getRows("AddnlReportParams", new Criteria( new Column("AddnlReportParams", "KEYCOLUMN"), "hideEmptyDevices", QueryConstants.EQUAL ));
        // Only the first matching row is read.
        if(emptyItr.hasNext()){
            Row typeValRow = (Row)emptyItr.next();
            editRespData.setResponse("hideEmptyDevices",typeValRow.get("VALUECOLUMN").toString());
        }
    }
    
    private void getAddnlReportValues(WidgetParams params, WidgetResponse resp)
                                      throws DataNotFoundException {
        Map graphMap = new HashMap();
        graphMap.put("type", "OpmRemoteGrid");
        SelectQuery sqi = new SelectQueryImpl(new Table("AddnlReportParams"));
        sqi.addSelectColumn(new Column("AddnlReportParams", "*"));
        // The filter is on ID alone, so every key saved for the widget, such as hideEmptyDevices
        // or viewName, ends up in the map.
        sqi.setCriteria(new Criteria(new Column("AddnlReportParams", "ID"), 
                                     params.reportID, QueryConstants.EQUAL));
        try {
            DataObject addnlDO = DataAccess.get(sqi);
            for (Iterator addnlItr = addnlDO.getRows("AddnlReportParams"); addnlItr.hasNext(); ) {
                Row addnlRow = (Row)addnlItr.next();
                graphMap.put(addnlRow.get("KEYCOLUMN"), addnlRow.get("VALUECOLUMN"));
            }
            resp.additionalRespData = graphMap;
        } catch (DataAccessException dae) {
            // A read failure is rethrown as DataNotFoundException and leaves additionalRespData
            // unchanged.
            throw new DataNotFoundException(dae);
        }
    }
    
}
