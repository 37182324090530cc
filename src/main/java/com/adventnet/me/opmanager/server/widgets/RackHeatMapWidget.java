/*
 * Serves a heat-map widget for a single rack. generateWidget takes the rack from the call's
 * additional parameters, by id or by name, and returns the rack handler's details as reportData
 * with the RackHeatmapView page. showEdit and saveEdit read and write the widget's
 * AddnlReportParams rows fetched through WidgetUtil.getWidgetSQ. On save, a row still keyed
 * rackName is rekeyed to rackId.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.server.reports.DataNotFoundException;
import com.adventnet.me.opmanager.server.util.RackViewUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.opmanager.server.datacenter.DataCenterFactory;

import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RackHeatMapWidget extends DefaultWidgetDataSource {

    /**
     * One response per instance, filled and returned by every generateWidget call.
     */
    WidgetResponse response = new WidgetResponse();


    @Override
    public WidgetResponse generateWidget(WidgetParams params) throws DataNotFoundException {
    	// Standard edition returns without loading any rack.
    	if (NmsUtil.isOPMStandardEdition) {
    		return response;
    	}
        Map addnlParams=params.addnlParams;
        long rackMoId=-1;
        // With no additional parameters no rack is loaded, and this call sets no reportData.
        if(addnlParams!=null)
        {
            // rackId wins when present. Otherwise rackName is read and resolved to a MOID with the
            // type Rack.
            if(addnlParams.get("rackId")==null)
            {
                String rackName=addnlParams.get("rackName").toString();
                 rackMoId = RackViewUtil.getInstance().getRackFloorMoId(rackName, "Rack");
            }
            else{
                String rackId=addnlParams.get("rackId").toString();
                 // rackId must be a decimal long such as "1024", and other text makes Long.valueOf
                 // throw NumberFormatException.
                 rackMoId = Long.valueOf(rackId);
            }
            // Loads the details without any user scoping.
            Properties rackProps = DataCenterFactory.getRackHandler().getRackDetails(Long.valueOf(rackMoId));
            response.reportData=rackProps;
        }
        response.forward = "RackHeatmapView";
        return response;
    }

    @Override
    public EditWidgetResponse showEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response, EditWidgetResponse widgetResponse) throws WidgetException {
        try {
            // Loads the widget's stored rows, then hands them to setAddnlParamsInRequest for the
            // form.
            DataObject widgetDO = DataAccess.get(WidgetUtil.getWidgetSQ(widgetAssocID));
            setAddnlParamsInRequest(widgetDO, widgetResponse);
        }
        catch (DataAccessException e) {
           throw new WidgetException(e);
        }
        // The edit form uses the same page name as the widget view.
        widgetResponse.setPage("RackHeatmapView");
        return widgetResponse;
    }

    @Override
    public void saveEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response) throws WidgetException {

        try {
            DataObject toUpdate = DataAccess.get(WidgetUtil.getWidgetSQ(widgetAssocID));
            // setValuesInDO changes the fetched object in memory, and the update call then
            // persists it.
            setValuesInDO(toUpdate, request);
            DataAccess.update(toUpdate);
        }
        catch (DataAccessException ex) {
            // The error is printed, then rethrown as WidgetException.
            ex.printStackTrace();
            throw new WidgetException(ex);
        }
    }
    /**
     * Gives the edit form the stored value under KEYCOLUMN "rackId" (or "rackName" if none), sent
     * back as "rackId", plus the list of all racks.
     */
    private void setAddnlParamsInRequest(DataObject widgetDO, EditWidgetResponse widgetResponse) throws DataAccessException{
        // Only the first matching row is read, and its VALUECOLUMN is sent under rackId whichever
        // key it was stored with.
        Iterator nameItr = widgetDO.getRows("AddnlReportParams", new Criteria(new Column("AddnlReportParams", "KEYCOLUMN"), "rackId", QueryConstants.EQUAL));
        if (!nameItr.hasNext()) {
            nameItr = widgetDO.getRows("AddnlReportParams", new Criteria(new Column("AddnlReportParams", "KEYCOLUMN"), "rackName"
                                                                                  , QueryConstants.EQUAL));
        }
        String entityName =null;
        if( nameItr.hasNext()) {
            Row entityRow = (Row)nameItr.next();
            entityName = entityRow.get("VALUECOLUMN").toString(); 
        }
        // With no rackId or rackName row, rackId is sent as null.
        widgetResponse.setResponse("rackId", entityName);
        widgetResponse.setResponse("AllRacks", DataCenterFactory.getRackHandler().getAllRacks());
        
    }
    private void setValuesInDO(DataObject widgetDO, HttpServletRequest request) throws DataAccessException{
              
        String entityName = request.getParameter("rackId");
        // widgetID must be present and numeric, and it becomes the ID of any new row.
        Long widgetID = Long.parseLong(request.getParameter("widgetID").toString());
        // A row keyed "rackId" is looked up first, then one still keyed "rackName".
        Iterator nameItr = widgetDO.getRows("AddnlReportParams", new Criteria(new Column("AddnlReportParams", "KEYCOLUMN"), "rackId", QueryConstants.EQUAL));
        if (!nameItr.hasNext()) {
            nameItr = widgetDO.getRows("AddnlReportParams", new Criteria(new Column("AddnlReportParams", "KEYCOLUMN"), "rackName", QueryConstants.EQUAL));
        }

        // Without a rackId parameter the data object is left unchanged.
        if(entityName!=null)
        {
            // An existing row, even one keyed rackName, is rekeyed to rackId and given the new
            // value, so later reads find it under the preferred key. With no existing row, a new
            // rackId row is added.
            if( nameItr.hasNext()){
                Row nameRow= (Row)nameItr.next();
                nameRow.set("KEYCOLUMN","rackId");
                nameRow.set("VALUECOLUMN",entityName);
                widgetDO.updateRow(nameRow);
            }
            else {
                Row nameRow = new Row("AddnlReportParams");
                nameRow.set("KEYCOLUMN", "rackId");
                nameRow.set("VALUECOLUMN",entityName);
                nameRow.set("ID",widgetID);
                widgetDO.addRow(nameRow);
            }
        }
    }
}
