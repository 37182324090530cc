/*
 * Serves a dashboard widget that shows one chosen rack or floor. The choice lives in the widget's
 * AddnlReportParams row: KEYCOLUMN holds the type Rack or Floor, and VALUECOLUMN holds the view's
 * MOID or "none". saveEdit writes that row, showEdit offers the managed objects of that type, and
 * generateWidget reads the row back through getWidgetDO. generateWidget then loads the view's
 * details through the data-center rack or floor handler, choosing the access path from the
 * request's widget, CCTV or API keys. It returns the details as reportData with the RackFloorView
 * page.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.reports.DataNotFoundException;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.RackViewUtil;
import com.adventnet.me.opmanager.server.util.UserUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.opmanager.server.datacenter.DataCenterFactory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RackFloorView extends DefaultWidgetDataSource {

        /**
         * Created once per instance, and each generateWidget call fills and returns this same
         * object.
         */
        WidgetResponse response = new WidgetResponse();
        
        @Override
        public WidgetResponse generateWidget(WidgetParams params) throws DataNotFoundException {
        	// Standard edition returns the response untouched, without reading the widget.
        	if (NmsUtil.isOPMStandardEdition) {
        		return response;
        	}
            try {
                Properties viewProps =null;
                // params.reportID is passed here as the widget association ID.
                DataObject widgetDO = getWidgetDO(params.reportID);
                if (!widgetDO.isEmpty()) {
                    Row tempRow = null;
                    // Without an AddnlReportParams row nothing is loaded, and reportData ends up
                    // null.
                    if ((tempRow = widgetDO.getRow("AddnlReportParams")) != null) {
                        String tempVal = tempRow.get("VALUECOLUMN").toString();
                        String type = tempRow.get("KEYCOLUMN").toString();
                        long viewID = -1;
                        String viewDispName = null;
                        String viewName = null;
                        if(tempVal != null && !tempVal.isEmpty()){
                        	// matches requires the whole value to be digits. "1024" becomes viewID
                        	// 1024 and is resolved to its name and display name, while "12a" or
                        	// "-5" leave viewID at -1.
                        	if(tempVal.matches("(\\d+)")) {
                        	     viewID = Long.valueOf(tempVal);
                                 viewName = RackViewUtil.getInstance().getRackFloorName(type,viewID);
                                 viewDispName = OpManagerDBUtil.getInstance().getDisplayName(viewName);
                               }
                        	else if(tempVal.equals("none")){
                        		viewName= NmsUtil.GetString("webclient.admin.devices.None");
                      	        viewDispName = NmsUtil.GetString("webclient.admin.devices.None");
                          	} 
                        }
                        String authKey = params.request.getParameter("authKey");
                        String widgetID = params.request.getParameter("widgetID");
                        String cctvID = params.request.getParameter("cctvID");
                        try {
                            // A widget ID and auth key that pass WidgetUtil.isValidAuth load
                            // details with no user name and the extra true flag, and a widgetID of
                            // the literal text "null" counts as absent. Neither this path nor the
                            // CCTV path below fills additionalRespData.
                            if (widgetID != null && !widgetID.equalsIgnoreCase("null") && authKey != null && WidgetUtil
                                .isValidAuth(widgetID, authKey))
                            {
                                if ("Rack".equals(type)) {
                                    viewProps = DataCenterFactory.getRackHandler().getRackDetails(Long.valueOf(viewID),null,true);
                                }
                                else if ("Floor".equals(type)) {
                                    viewProps = DataCenterFactory.getFloorHandler().getFloorDetails(Long.valueOf(viewID),null,true);
                                }
                            }
                            else if (cctvID != null && authKey != null && CCTVUtil
                                    .isValidAuth(cctvID, authKey))
                            {
                                if ("Rack".equals(type)) {
                                    viewProps = DataCenterFactory.getRackHandler().getRackDetails(Long.valueOf(viewID),null,true);
                                }
                                else if ("Floor".equals(type)) {
                                    viewProps = DataCenterFactory.getFloorHandler().getFloorDetails(Long.valueOf(viewID),null,true);
                                }
                            }
                             else{
                                // Otherwise the caller is identified from the apiKey parameter,
                                // and its USERID and USERNAME properties decide the scope.
                                Properties userProp = APIUtil.getInstance().getUserDetailsForKey(params.request.getParameter("apiKey"));
                    	         if ("Rack".equals(type) && viewID != -1) {
                                     // Customer logins get details filtered by their user name,
                                     // and other users get the unfiltered overload.
                                     if(UserUtil.getInstance().isCustomerLogin(Long.valueOf(userProp.getProperty("USERID")))) {
                                         viewProps = DataCenterFactory.getRackHandler()
                                                 .getRackDetails(Long.valueOf(viewID),userProp.getProperty(
                                                     "USERNAME"));
                                     } else {
                                         viewProps = DataCenterFactory.getRackHandler()
                                                 .getRackDetails(Long.valueOf(viewID));
                                     }
                                     // Extra metadata lets the client label the view, and a rack
                                     // sends its id under rackId.
                                     response.additionalRespData = new HashMap<>();
                                     response.additionalRespData.put("type", "Rack");
                                     response.additionalRespData.put("displayName", viewDispName);
                                     response.additionalRespData.put("viewName", viewDispName);
                                     response.additionalRespData.put("rackId",viewID);
                                 }
                                 else if ("Floor".equals(type) && viewID != -1) 
                                 {
                                     if(UserUtil.getInstance().isCustomerLogin(Long.valueOf(userProp.getProperty("USERID")))) {
                                         viewProps = DataCenterFactory.getFloorHandler().getFloorDetails(Long.valueOf(viewID),userProp.getProperty(
                                             "USERNAME"));
                                     } else {
                                         viewProps = DataCenterFactory.getFloorHandler().getFloorDetails(Long.valueOf(viewID));
                                     }
                                     response.additionalRespData = new HashMap<>();
                                     response.additionalRespData.put("type", "Floor");
                                     response.additionalRespData.put("displayName", viewDispName);
                                     response.additionalRespData.put("viewName", viewName);
                                     // Floors send their id under floorId rather than rackId.
                                     response.additionalRespData.put("floorId",viewID);
                                 }
                                 else if(viewID == -1 || viewName.equals("none") ){
                                     response.additionalRespData = new HashMap<>();
                                     response.additionalRespData.put("type", type);
                                     response.additionalRespData.put("displayName", viewDispName);
                                     response.additionalRespData.put("viewName", viewName);
                                 }
                                 
                             }
                        }catch(Exception ex) {
                            // Failures while loading details are only printed, and viewProps keeps
                            // whatever was assigned before the failure.
                            ex.printStackTrace();
                        }
                    }
               }
                // reportData is null when no row, no access path or no matching type applied.
                response.reportData = viewProps;
            }
            catch (com.adventnet.persistence.DataAccessException e) {
                e.printStackTrace();
            }

            response.forward = "RackFloorView";
            return response;
        }

        @Override
        public EditWidgetResponse showEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response, EditWidgetResponse widgetResponse) throws WidgetException {
            try {
                DataObject widgetDO = getWidgetDO(widgetAssocID);
                String widgetName = widgetDO.getRow("Widget").get("WIDGETNAME").toString();
                // The widget name decides the type: widget.name.viewFloor lists floors, and any
                // other name lists racks.
                String viewType = "widget.name.viewFloor".equals(widgetName) ? "Floor" : "Rack";

                SelectQuery sq = new SelectQueryImpl(new Table("ManagedObject"));
                sq.addSelectColumn(new Column("ManagedObject", "*"));
                sq.setCriteria(new Criteria(new Column("ManagedObject", "TYPE"), viewType, QueryConstants.EQUAL));
                DataObject dObj = DataAccess.get(sq);
                HashMap viewProps = new HashMap();
                if (!dObj.isEmpty()) {
                    Iterator mapItr = dObj.getRows("ManagedObject");
                    while (mapItr.hasNext()) {
                        Row row = (Row) mapItr.next();
                        // Maps each MOID to its display name. A numeric stored selection is what
                        // generateWidget later parses as viewID.
                        viewProps.put(row.get("MOID"), row.get("DISPLAYNAME"));
                    }
                }
                widgetResponse.setResponse("viewList", viewProps);
                Row tempRow = null;
                if ((tempRow = widgetDO.getRow("AddnlReportParams")) != null) {
                    // Sends the current selection so the form can preselect it. Nothing is sent
                    // when the widget has never been saved.
                    widgetResponse.setResponse("selectedView", tempRow.get("VALUECOLUMN").toString());                    
                }
            }
            catch (com.adventnet.persistence.DataAccessException e) {
                throw new WidgetException(e);
            }
            widgetResponse.setPage("editRackFloorView");
            return widgetResponse;
        }

        @Override
        public void saveEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response) throws WidgetException {
            try {
                DataObject widgetDO = getWidgetDO(widgetAssocID);
                String widgetName = widgetDO.getRow("Widget").get("WIDGETNAME").toString();
                String viewName = request.getParameter("viewName");
                String viewType = "widget.name.viewFloor".equals(widgetName) ? "Floor" : "Rack";
                Row row = widgetDO.getRow("AddnlReportParams");
                // For an existing row only VALUECOLUMN changes, so the type key written on the
                // first save stays as it was.
                if (row != null) {
                    row.set("VALUECOLUMN", viewName);
                    widgetDO.updateRow(row);
                }
                else {
                    // On the first save the row is keyed by association ID and records the type,
                    // which generateWidget later reads as KEYCOLUMN.
                    row = new Row("AddnlReportParams");
                    row.set("ID", widgetAssocID);
                    row.set("KEYCOLUMN", viewType);
                    row.set("VALUECOLUMN", viewName);
                    widgetDO.addRow(row);
                }
                // Writes the changed or added row back in one update of the fetched data object.
                DataAccess.update(widgetDO);
            }
            catch (com.adventnet.persistence.DataAccessException e) {
                throw new WidgetException(e);
            }
        }

        /**
         * Fetches the association row together with its Widget and AddnlReportParams rows. Both
         * are LEFT joins, so an association with no extra params is still returned, and callers
         * then get null from getRow for that table.
         */
        protected DataObject getWidgetDO(Long widgetAssocID) throws com.adventnet.persistence.DataAccessException{
            SelectQuery sq = new SelectQueryImpl(new Table("WidgetAssociation"));
            sq.addSelectColumn(new Column("WidgetAssociation", "*"));
            sq.addSelectColumn(new Column("Widget", "*"));
            sq.addSelectColumn(new Column("AddnlReportParams", "*"));
            sq.addJoin(new Join("WidgetAssociation", "Widget", new String[]{"WIDGETID"}, new String[]{"WIDGETID"}, Join.LEFT_JOIN));
            sq.addJoin(new Join("WidgetAssociation", "AddnlReportParams", new String[]{"ASSOCIATIONID"}, new String[]{"ID"}, Join.LEFT_JOIN));
            sq.setCriteria(new Criteria(new Column("WidgetAssociation", "ASSOCIATIONID"), widgetAssocID, QueryConstants.EQUAL));
            return DataAccess.get(sq);
        }

    }
