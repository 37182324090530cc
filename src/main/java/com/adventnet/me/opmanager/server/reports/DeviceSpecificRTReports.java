/*
 * Response-time report and widget editor scoped to a single device. The report hooks narrow the
 * parent's SQL to the MOID tied to the widget: includeMoID calls getMO, which uses params.reportID
 * as the WidgetMOIDDetails ID. showEdit fills the editor with a device list and the current device
 * and time range, and saveEdit stores the chosen device and range and then evicts the widget from
 * the report cache.
 */
package com.adventnet.me.opmanager.server.reports;

import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpmanagerReportCache;
import com.adventnet.me.opmanager.server.widgets.EditWidgetResponse;
import com.adventnet.me.opmanager.server.widgets.WidgetException;
import com.adventnet.me.opmanager.server.widgets.WidgetUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

import java.sql.ResultSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DeviceSpecificRTReports extends ResponseTimeReports {
	
    /**
     * The result is a fragment such as " AND MOID = 42" when the widget's device is 42; if no
     * device is set, getMO throws DataNotFoundException.
     */
    protected String includeMoID(ReportParams params) throws DataNotFoundException{
        StringBuffer moidQuery = new StringBuffer();
  
        moidQuery.append(" AND MOID = " + getMO(params));
        return moidQuery.toString();
    }
    
    /**
     * The empty string adds no ORDER BY clause for any dbType.
     */
    protected String getOrderBy(ReportParams params,String dbType) {
    	return "";
    }
    
    /**
     * Selects the min, the max and the average rounded to two places; instanceSuffix is joined
     * onto pObj to pick the instance column.
     */
    protected String getMasterQuery(ReportParams params,String instanceSuffix,String dbType){
        String qryPrefix = "select DISPLAYNAME,pObj"+instanceSuffix+",min(min),max(max),ROUND(avg(val),2) as val ";
       
        return qryPrefix;
    }
    
    public EditWidgetResponse showEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response, EditWidgetResponse widgetResponse) throws WidgetException{
        try{
            DataObject widgetDO = WidgetUtil.getDeviceSpecificDO( widgetAssocID);
            String userName = WidgetUtil.getUserNameIfCustomer(request);
            // Customers see only the devices tied to their user name; other users get every
            // device.
            if(userName != null) {
            	widgetResponse.setResponse("devices", OpManagerDBUtil.getInstance().getAllDevicesAndID(userName));	
            }
            else {
            	widgetResponse.setResponse("devices", OpManagerDBUtil.getInstance().getAllDevicesAndID());	
            }
            WidgetUtil.setMoIDInRequest(widgetAssocID, widgetResponse);
            WidgetUtil.setTimeRangeInRequest(widgetDO, widgetResponse);
            widgetResponse.setPage("editDeviceRT");
            return widgetResponse;
        }
        catch(DataAccessException e){
            throw new WidgetException(e);
        }
    }
    
    public void saveEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response) throws WidgetException{
        try{
            DataObject widgetDO = WidgetUtil.getDeviceSpecificDO( widgetAssocID);
            WidgetUtil.setTimeRangeInDO(widgetDO, request);
            // deviceID must be a numeric request parameter; a missing or non-numeric value throws
            // a runtime exception rather than WidgetException.
            WidgetUtil.setMoIDInDO(widgetDO, widgetAssocID, new Long(request.getParameter("deviceID")));
            DataAccess.update(widgetDO);
            // Cache eviction runs after the database update, and its failure is only logged, so
            // the saved change stands even when the cached widget is not cleared.
            try {
            	OpmanagerReportCache.getInstance().deleteWidgeIdFromCache(widgetAssocID);
            }
            catch(Exception exception) {
            	OpManagerLogger.printLog(1, "[OpManagerReportCache]::DeviceSpecificRTReports::could not delete widgetID : "+widgetAssocID+" from the widget cache :"+exception.getMessage());
            }
        }
        catch(DataAccessException e){
            throw new WidgetException(e);
        }
    }
    
    public boolean checkUserAccess(Long widgetAssocID, String userName){
    	return WidgetUtil.isMOIDAccessible(widgetAssocID, userName);
    }
    
    private String getMO( ReportParams params ) throws DataNotFoundException {
        String moID = null;
        ResultSet rs = null;
        try {
            System.out.println( "reportId---------------->" + params.reportID );
            // params.reportID is the WidgetMOIDDetails ID here, and only the first matching MOID
            // is used.
            rs = NmsUtil.relapi.query( "select mo.MOID from ManagedObject mo,WidgetMOIDDetails wmd where mo.MOID=wmd.MOID and wmd.ID=" + params.reportID );
            if( ! rs.next() ) {
                throw new DataNotFoundException( "Element not selected to show data." );
            }
            moID = rs.getLong( 1 ) + "";
        }
        catch( Exception e ) {
       	 // Every failure, including the no-row case thrown above, is wrapped again as a
       	 // DataNotFoundException.
       	 throw new DataNotFoundException( e );
        }finally{
    	   if(rs != null) try{rs.close();}catch(Exception e){};
        }
        return moID;
    }
	
}
