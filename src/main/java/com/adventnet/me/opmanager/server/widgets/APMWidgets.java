/*
 * Builds the data behind a set of dashboard widgets whose contents come from a remote monitoring
 * service reached through AppManagerRequestUtil. It also stores one per-widget setting, the
 * monitor type (health or availability), in the AddnlReportParams table. generateWidget fetches
 * data only when the auth checks pass and the user's cached module map marks APM as visible. It
 * then switches on the widget name, fetches JSON for the current user, and turns each result entry
 * into a Properties object, a count table or a chart series in response.reportData. The heatmap
 * and status widgets first call setAPMMonitorType, whose request attribute drives the rest of
 * their case, while saveEdit writes that setting and showEdit reads it back for the edit form.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.appmanager.AppManagerAuthUtil;
import com.adventnet.me.appmanager.AppManagerRequestUtil;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.cache.ITOMCacheUtil;
import com.adventnet.me.opmanager.server.reports.DataNotFoundException;
import com.adventnet.me.opmanager.server.util.OpManagerAPICache;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.Property;

/**
 * Overrides the generate, show-edit and save-edit hooks of DefaultWidgetDataSource and holds no
 * fields of its own, so each call works only from its parameters, the request and the database.
 */
public class APMWidgets extends DefaultWidgetDataSource {

    @Override
    public WidgetResponse generateWidget(WidgetParams params) throws DataNotFoundException {
        WidgetResponse response = new WidgetResponse();
        try {
        	HttpServletRequest request = params.request;
            String userName = OpManagerUtil.getInstance().getUserName(params.request);
            
            String apiKey = params.request.getParameter("apiKey");
            // The whole widget switch is skipped unless the backend is installed, token-based
            // plugin auth is on and the user token loaded, and is also skipped for requests whose
            // apiKey is exactly "EmbedView"; then reportData stays unset and only forward is
            // filled in.
            if (AppManagerAuthUtil.isAppManagerInstalled() &&
            		AppManagerAuthUtil.isAuthTokenBasedAPMPlugin && AppManagerAuthUtil.isLoadUserTokenSuccess && !"EmbedView".equals(apiKey)) {
                // Looks up the cached module-visibility map for the current API user id; its
                // isAPMVisible entry decides whether any data is fetched at all.
                OpManagerAPICache apicache = (OpManagerAPICache) ITOMCacheUtil.getInstance().get("userIdcache", APIUtil.getInstance().getUserId());
                Boolean isAPMVisible = apicache.getVisibleModuleMap().get("isAPMVisible");
                if(isAPMVisible){
                    // Matched exactly and case-sensitively; a widget name with no case leaves
                    // reportData unset.
                    switch (params.widgetName) {
                        case "widget.apm.name.infrasnap":
                            // Fetches every monitor type for the user and reads response.result as
                            // an array, adding one Properties object per entry; for example, three
                            // type objects in the result give a list of three Properties.
                            JSONObject monitorTypesresponseData = new JSONObject(AppManagerRequestUtil.getApplicationsMonitorTypeDetails("?type=all", userName));
                            List<Properties> listMonitorTypes = new ArrayList<>();
                            if(monitorTypesresponseData != null && monitorTypesresponseData.get("response")!=null) {
                                JSONArray apmMonitorsList = (JSONArray) ((JSONObject) monitorTypesresponseData.get("response")).get("result");
                                for(int i = 0; i < apmMonitorsList.length(); i++){
                                    listMonitorTypes.add(Property.toProperties(apmMonitorsList.getJSONObject(i)));
                                }
                            }
                            response.reportData = listMonitorTypes;
                            break;
                        case "widget.apm.name.monitorgroups":
                            // Same pattern as the monitor-type case, applied to the monitor-group
                            // listing with the same "?type=all" query.
                            JSONObject monitorGroupsresponseData = new JSONObject(AppManagerRequestUtil.getApplicationsMonitorGroups("?type=all", userName));
                            List<Properties> listMonitorGroups = new ArrayList<>();
                            if(monitorGroupsresponseData != null && monitorGroupsresponseData.get("response")!=null) {
                                JSONArray apmMonitorGroupsList = (JSONArray) ((JSONObject) monitorGroupsresponseData.get("response")).get("result");
                                for(int i = 0; i < apmMonitorGroupsList.length(); i++){
                                    listMonitorGroups.add(Property.toProperties(apmMonitorGroupsList.getJSONObject(i)));
                                }
                            }
                            response.reportData = listMonitorGroups;
                            break;
                        case "widget.apm.name.availabilityandhealthstatus":
                            // The paged monitor list is fetched only when getAPMMonitorData is
                            // exactly "true"; otherwise this case sets no reportData.
                            if(request.getParameter("getAPMMonitorData") != null && request.getParameter("getAPMMonitorData").equals("true")) {
                                // Builds a query string from up to four optional parameters in
                                // fixed order, appending each value as received; the first one
                                // present gets "?" and later ones "&". For example
                                // sortByColumn=name and page=2 give "?sortByColumn=name&page=2",
                                // and with none present the string stays empty.
                                StringBuilder queryParams = new StringBuilder();
								if(request.getParameter("sortByColumn") != null) {
									if(queryParams.indexOf("?") == -1) {
										queryParams.append("?sortByColumn=").append(request.getParameter("sortByColumn"));
									} else {
										queryParams.append("&sortByColumn=").append(request.getParameter("sortByColumn"));
									}
								}
								if(request.getParameter("sortByType") != null) {
									if(queryParams.indexOf("?") == -1) {
										queryParams.append("?sortByType=").append(request.getParameter("sortByType"));
									} else {
										queryParams.append("&sortByType=").append(request.getParameter("sortByType"));
									}
								}
								if(request.getParameter("rows") != null) {
									if(queryParams.indexOf("?") == -1) {
										queryParams.append("?rows=").append(request.getParameter("rows"));
									} else {
										queryParams.append("&rows=").append(request.getParameter("rows"));
									}
								}
								if(request.getParameter("page") != null) {
									if(queryParams.indexOf("?") == -1) {
										queryParams.append("?page=").append(request.getParameter("page"));
									} else {
										queryParams.append("&page=").append(request.getParameter("page"));
									}
								}
                                // Here the whole JSON reply, not just its result array, becomes
                                // reportData.
                                JSONObject monitorresponseData = new JSONObject(AppManagerRequestUtil.getV3ApplicationsMonitorsListDetails(queryParams.toString(), userName));
                                response.reportData = monitorresponseData;
                            }
                            break;
                        case "widget.apm.name.heatmap":
                            //call for health or availability monitors
                            setAPMMonitorType(params,response);
                            // setAPMMonitorType has just stored the saved monitor type as the
                            // apmMonitorType request attribute, which is read below; this fetch
                            // then returns every monitor for the user.
                            JSONObject monitormapresponseData = new JSONObject(AppManagerRequestUtil.getApplicationsMonitorsListDetails("?type=all", userName));
                            List<Properties> listHeatmapMonitors = new ArrayList<>();
                            // Counts monitors per status string: the key is the status value and
                            // the value an Integer count.
                            Hashtable propObj = new Hashtable();
                            if(monitormapresponseData != null && monitormapresponseData.get("response")!=null) {
                                JSONArray apmHeatmapMonitorsList = (JSONArray) ((JSONObject) monitormapresponseData.get("response")).get("result");
                                // Defaults to the health columns; an apmMonitorType of
                                // "availability" switches both the severity key and the status key
                                // to the availability ones.
                                String apmMonitorType = "HEALTHSEVERITY";
                                String apmMonitorStatus = "HEALTHSTATUS";
                                if(((String)params.request.getAttribute("apmMonitorType")).equals("availability")) {
                                    apmMonitorType = "AVAILABILITYSEVERITY";
                                    apmMonitorStatus = "AVAILABILITYSTATUS";
                                }
                                for(int i = 0; i < apmHeatmapMonitorsList.length(); i++){
                                    Properties monitorProps = Property.toProperties(apmHeatmapMonitorsList.getJSONObject(i));
                                    // Monitors whose Managed property is "false" have the chosen
                                    // severity set to "8" and the chosen status set to
                                    // "unmanaged", so they are counted under that status instead
                                    // of the one in the reply.
                                    if(monitorProps.getProperty("Managed").equals("false")) {
                                        monitorProps.setProperty(apmMonitorType, "8");
                                        monitorProps.setProperty(apmMonitorStatus, "unmanaged");
                                    }
                                    listHeatmapMonitors.add(monitorProps);
                                    String severity = monitorProps.getProperty(apmMonitorStatus);
                                    // The first monitor with a status stores 1; each later one
                                    // reads the stored count back and adds 1. For example,
                                    // statuses clear, critical, clear give {clear=2, critical=1}.
                                    if (propObj.containsKey(severity)) {
                                        propObj.put(severity, Integer.parseInt(propObj.get(severity).toString()) + 1);
                                    } else {
                                        propObj.put(severity, 1);
                                    }
                                }
                            }
                            // The map's List entry holds every monitor, with unmanaged ones
                            // rewritten, and its Details entry holds the per-status counts.
                            HashMap heatMapData = new HashMap();
                            heatMapData.put("List", listHeatmapMonitors);
                            heatMapData.put("Details", propObj);
                            response.reportData = heatMapData;
                            break;
                        case "widget.apm.name.monitorstatus":
                            //call for health or availability monitors
                            setAPMMonitorType(params,response);
                            // Same fetch, unmanaged rewrite and per-status counting as the heatmap
                            // case, but only the counts are kept, and they feed a pie chart.
                            JSONObject monitorStatusData = new JSONObject(AppManagerRequestUtil.getApplicationsMonitorsListDetails("?type=all", userName));
                            List<Properties> listMonitorStatus = new ArrayList<>();
                            Hashtable propSevObjTemp = new Hashtable();
                            // Declared outside the response check so the color and slice choices
                            // below still see the health default when no result is read.
                            String apmMonitorType = "HEALTHSEVERITY";
                            String apmMonitorStatus = "HEALTHSTATUS";
                            if(monitorStatusData != null && monitorStatusData.get("response")!=null) {
                                JSONArray apmMonitorStatusList = (JSONArray) ((JSONObject) monitorStatusData.get("response")).get("result");
                                if(((String)params.request.getAttribute("apmMonitorType")).equals("availability")) {
                                    apmMonitorType = "AVAILABILITYSEVERITY";
                                    apmMonitorStatus = "AVAILABILITYSTATUS";
                                }
                                for(int i = 0; i < apmMonitorStatusList.length(); i++){
                                    Properties monitorProps = Property.toProperties(apmMonitorStatusList.getJSONObject(i));
                                    if(monitorProps.getProperty("Managed").equals("false")) {
                                        monitorProps.setProperty(apmMonitorType, "8");
                                        monitorProps.setProperty(apmMonitorStatus, "unmanaged");
                                    }
                                    String severity = monitorProps.getProperty(apmMonitorStatus);
                                    if (propSevObjTemp.containsKey(severity)) {
                                        propSevObjTemp.put(severity, Integer.parseInt(propSevObjTemp.get(severity).toString()) + 1);
                                    } else {
                                        propSevObjTemp.put( severity, 1);
                                    }
                                }
                            }

                            // Chart settings for the client; assigning this map replaces the one
                            // setAPMMonitorType stored in additionalRespData, so the monitor type
                            // is copied back in from the request attribute.
                            HashMap addnlParams = new HashMap();
                            addnlParams.put("graphType","PieChart");
                            addnlParams.put("pieType","boundBoxType2");
                            addnlParams.put("apmMonitorType",params.request.getAttribute("apmMonitorType"));
            
                            // One color per slice, matching the slice count built below: five for
                            // health and four for availability.
                            JSONArray colorJson = new JSONArray();
                
                            if(apmMonitorType.equals("HEALTHSEVERITY")) {
                                colorJson.put("#fa5b5a");
                                colorJson.put("#fbaf55");
                                colorJson.put("#46bb7d");
                                colorJson.put("#7f7f7f");
                                colorJson.put("#9F9FEB");
                            } else {
                                colorJson.put("#fa5b5a");
                                colorJson.put("#46bb7d");
                                colorJson.put("#7f7f7f");
                                colorJson.put("#9F9FEB");
                            }
                
                            addnlParams.put("Color", colorJson);
                
                            response.additionalRespData = addnlParams;
                
                            // Each slice is a two-element array of a localized label and its
                            // count; a status no monitor had gets null from the count table.
                            JSONArray widgetJson = new JSONArray();
                            JSONArray resultJSON = new JSONArray();
                            // Lookups use the keys critical, warning and clear for health or down
                            // and up for availability, plus UnKnown and unmanaged for both; a
                            // status spelled any other way is counted but lands in no slice.
                            if(apmMonitorType.equals("HEALTHSEVERITY")) {
                                resultJSON = new JSONArray();
                                resultJSON.put(NmsUtil.GetString("webclient.admin.syslogrules.critical"));
                                resultJSON.put(propSevObjTemp.get("critical"));
                                widgetJson.put(resultJSON);
                                
                                resultJSON = new JSONArray();
                                resultJSON.put(NmsUtil.GetString("dbmaintanence.ui.warning"));
                                resultJSON.put(propSevObjTemp.get("warning"));
                                widgetJson.put(resultJSON);
                                
                                resultJSON = new JSONArray();
                                resultJSON.put(NmsUtil.GetString("act.Clear"));
                                resultJSON.put(propSevObjTemp.get("clear"));
                                widgetJson.put(resultJSON);
                                
                            } else {
                                resultJSON = new JSONArray();
                                resultJSON.put(NmsUtil.GetString("webclient.widget.down"));
                                resultJSON.put(propSevObjTemp.get("down"));
                                widgetJson.put(resultJSON);
                                
                                resultJSON = new JSONArray();
                                resultJSON.put(NmsUtil.GetString("Up"));
                                resultJSON.put(propSevObjTemp.get("up"));
                                widgetJson.put(resultJSON);
                            }
                            
                            // The unknown and unmanaged slices are appended for both monitor
                            // types, after the type-specific ones.
                            resultJSON = new JSONArray();
                            resultJSON.put(NmsUtil.GetString("managedserver.power.unknown"));
                            resultJSON.put(propSevObjTemp.get("UnKnown"));
                            widgetJson.put(resultJSON);
                            
                            resultJSON = new JSONArray();
                            resultJSON.put(NmsUtil.GetString("webclient.map.view.unmanaged"));
                            resultJSON.put(propSevObjTemp.get("unmanaged"));
                            widgetJson.put(resultJSON);
                            
                            response.reportData = widgetJson;
                            break;
                            //MonitorGroups
                        case "widget.apm.name.monitorgroupstreeview":
                            // Passes monitorGroupId on as groupId when present; the builder starts
                            // empty, so the "?" check always passes, and with no id an empty query
                            // string is sent.
                            StringBuilder queryParams = new StringBuilder();
                            if(request.getParameter("monitorGroupId") != null) {
                                if (queryParams.indexOf("?") == -1) {
                                    queryParams.append("?groupId=").append(request.getParameter("monitorGroupId"));
                                }
                            }
                            // Each group entry of response.result becomes one Properties object in
                            // the list set as reportData.
                            JSONObject monitorGrpsresponseData = new JSONObject(AppManagerRequestUtil.getApplicationsMonitorGroupDetails(queryParams.toString(), userName));
                            List<Properties> listMonitorGroupsDetails = new ArrayList<>();
                            if(monitorGrpsresponseData != null && monitorGrpsresponseData.get("response")!=null) {
                                JSONArray apmMonitorsGroupsList = (JSONArray) ((JSONObject) monitorGrpsresponseData.get("response")).get("result");
                                for(int i = 0; i < apmMonitorsGroupsList.length(); i++){
                                    listMonitorGroupsDetails.add(Property.toProperties(apmMonitorsGroupsList.getJSONObject(i)));
                                }
                            }
                            response.reportData = listMonitorGroupsDetails;
                            break;
                    }
                }
            }
            // Set after the switch, so it is filled in whether or not any data was fetched, but it
            // is skipped when an exception leaves the try earlier.
            response.forward = "APMWidget";
        } catch (Exception e) {
            e.printStackTrace();
        }
        return response;
    }

    /**
     * Reads the apmMonitorType value saved for params.reportID and publishes it both in a new
     * additionalRespData map and as the apmMonitorType request attribute, falling back to "health"
     * when no row or value exists. Exceptions are printed and swallowed, which can leave the
     * attribute unset.
     */
    private void setAPMMonitorType(WidgetParams params, WidgetResponse response){
        try{
            SelectQuery sqi2 = new SelectQueryImpl(new Table("AddnlReportParams"));
            sqi2.addSelectColumn(new Column("AddnlReportParams", "*"));
            sqi2.setCriteria(
                    new Criteria(new Column("AddnlReportParams", "ID"), params.reportID, QueryConstants.EQUAL)
                    .and(new Column("AddnlReportParams", "KEYCOLUMN"), "apmMonitorType", QueryConstants.EQUAL));
            DataObject addProps = DataAccess.get(sqi2);
            // getRow yields a single row of the result, so only one stored value is used even if
            // several rows match.
            Row addPropsRow = addProps.getRow("AddnlReportParams");
            response.additionalRespData = new HashMap();
            if (addPropsRow != null && addPropsRow.get("VALUECOLUMN") != null) {
                response.additionalRespData.put("apmMonitorType", addPropsRow.get("VALUECOLUMN"));
                params.request.setAttribute("apmMonitorType",addPropsRow.get("VALUECOLUMN").toString());
            } else {
                params.request.setAttribute("apmMonitorType","health");
                response.additionalRespData.put("apmMonitorType","health");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public EditWidgetResponse showEdit(Long widgetAssocID, HttpServletRequest request,
                                       HttpServletResponse response, EditWidgetResponse widgetResponse) throws WidgetException {
        try {
            DataObject widgetDO = DataAccess.get(getWidgetSQ(widgetAssocID));
            if (widgetDO != null) {
                String widgetName = (String) widgetDO.getFirstValue("Widget", "WIDGETNAME");
                if (widgetName != null && !widgetName.isEmpty()) {
                    // Compared ignoring case, so any casing of these two names selects the
                    // monitor-type lookup.
                    if (widgetName.equalsIgnoreCase("widget.apm.name.heatmap") || widgetName.equalsIgnoreCase("widget.apm.name.monitorstatus")) {
                        SelectQuery sqi2 = new SelectQueryImpl(new Table("AddnlReportParams"));
                        sqi2.addSelectColumn(new Column("AddnlReportParams", "*"));
                        // Keyed by the widget association id, the same ID value that saveEdit
                        // writes.
                        sqi2.setCriteria(
                                new Criteria(new Column("AddnlReportParams", "ID"), widgetAssocID, QueryConstants.EQUAL)
                                .and(new Column("AddnlReportParams", "KEYCOLUMN"), "apmMonitorType", QueryConstants.EQUAL));
                        DataObject addProps = DataAccess.get(sqi2);
                        Row addPropsRow = addProps.getRow("AddnlReportParams");
                        if (addPropsRow != null && addPropsRow.get("VALUECOLUMN") != null) {
                            widgetResponse.setResponse("apmMonitorType",addPropsRow.get("VALUECOLUMN").toString());
                        } else {
                            widgetResponse.setResponse("apmMonitorType","health");
                        }
                    }
                }
            }
            return widgetResponse;
        } catch (DataAccessException e) {
            throw new WidgetException(e);
        }
    }

    @Override
    public void saveEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response) throws WidgetException {
        try {
            DataObject widgetDO = DataAccess.get(WidgetUtil.getWidgetSQ(widgetAssocID));
            if (widgetDO != null) {
                String widgetName = (String) widgetDO.getFirstValue("Widget", "WIDGETNAME");
                if (widgetName != null && !widgetName.isEmpty()) {
                    if (widgetName.equalsIgnoreCase("widget.apm.name.heatmap") || widgetName.equalsIgnoreCase("widget.apm.name.monitorstatus")) {
                        String apmMonitorType = request.getParameter("apmMonitorType");
                        apmMonitorType = apmMonitorType == null ? "health" : apmMonitorType;
                        
                        // Loads every AddnlReportParams row for this id, then filters that loaded
                        // object in memory for the apmMonitorType key, so any update or insert
                        // happens on the same object that is saved.
                        DataObject dObj = DataAccess.get("AddnlReportParams", new Criteria(new Column("AddnlReportParams", "ID"), widgetAssocID, QueryConstants.EQUAL));
                        Iterator itr = dObj.getRows("AddnlReportParams", new Criteria(new Column("AddnlReportParams", "ID"), widgetAssocID, QueryConstants.EQUAL).and(new Column("AddnlReportParams", "KEYCOLUMN"), "apmMonitorType", QueryConstants.EQUAL));
                        Row row;
                        // Only the first matching row is updated; when none matches, a new row
                        // carrying the id, the key and the value is added.
                        if (itr.hasNext()) {
                            row = (Row) itr.next();
                            row.set("VALUECOLUMN", apmMonitorType);
                            dObj.updateRow(row);
                        } else {
                            row = new Row("AddnlReportParams");
                            row.set("ID", widgetAssocID);
                            row.set("KEYCOLUMN", "apmMonitorType");
                            row.set("VALUECOLUMN", apmMonitorType);
                            dObj.addRow(row);
                        }
                        // Writes the pending update or insert back to the database in one call.
                        DataAccess.update(dObj);
                    }
                }
            }
        } catch (DataAccessException e) {
            throw new WidgetException(e);
        }
    }

    /**
     * Selects the WidgetAssociation row with this ASSOCIATIONID together with its Widget row
     * through a left join on WIDGETID, so callers can read Widget.WIDGETNAME; when no Widget row
     * matches, that value is absent.
     */
    private SelectQuery getWidgetSQ(Long widgetAssocID) throws DataAccessException {
        SelectQuery sqi = new SelectQueryImpl(new Table("WidgetAssociation"));
        sqi.addSelectColumn(new Column("WidgetAssociation", "*"));
        sqi.addSelectColumn(new Column("Widget", "*"));
        sqi.addJoin(new Join("WidgetAssociation", "Widget", new String[]{"WIDGETID"}, new String[]{"WIDGETID"}, Join.LEFT_JOIN));
        sqi.setCriteria(new Criteria(new Column("WidgetAssociation", "ASSOCIATIONID"), widgetAssocID, QueryConstants.EQUAL));
        return sqi;
    }
}
