/*
 * Builds the threshold filter for a response-time widget and handles the widget's edit form.
 * getThresholdValue reads the stored threshold type and value from WidgetThresholdDetails for the
 * report's ID and turns them into a where-clause suffix. It falls back to DEFAULT_THRESHOLD when
 * no row exists or the lookup fails. showEdit loads the same row to fill the edit form, using the
 * DEF_ values when none is stored. saveEdit writes the submitted type and value back, then removes
 * the widget from the report cache so the next render uses the new threshold.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.server.reports.ReportParams;
import com.adventnet.me.opmanager.server.reports.ResponseTimeReports;
import com.adventnet.me.opmanager.server.util.OpmanagerReportCache;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class OverNResponseTime extends ResponseTimeReports {
	
	/**
	 * Returned whenever no threshold row is found or the query fails; it matches the form defaults
	 * below, type "1" with value 10.
	 */
	protected String DEFAULT_THRESHOLD = " where val>10";
	
	/**
	 * Form defaults shown when no threshold row exists; in getThresholdValue type 1 means "above"
	 * and any other type means "below".
	 */
	protected String DEF_THRESH_TYPE="1";
	protected String DEF_THRESH_VAL="10";
	/**
	 * Sent to the edit page as the unit label beside the threshold value.
	 */
	protected String UNIT="ms";
	
	/**
	 * Produces " where val>25.0" for a stored type 1 and value 25, or " where val<25.0" for any
	 * other type; the value is read as a float, so it always prints with a decimal point.
	 */
	@Override
	protected String getThresholdValue(ReportParams params) {
	
		ResultSet rs = null;
		PreparedStatement ps=null;
		try {
						
			String query = "select THRESHOLDTYPE,THRESHOLDVALUE from WidgetThresholdDetails where ID=?"; 
			Connection con=NmsUtil.relapi.getConnectionPool().getInstance().getRestAPIConnection();
			ps= con.prepareStatement(query);
			ps.setLong(1, params.reportID);
			rs = NmsUtil.relapi.executeQuery(ps);
			if(rs.next()){
				// The type column is compared as a float, so only a stored 1 selects ">" and every
				// other value selects "<".
				if(rs.getFloat(1)==1){
					return " where val>"+ rs.getFloat(2);
				}
				else{
					return " where val<"+ rs.getFloat(2);
				}
			}
		}catch(Exception e){
			// Failures are only printed; control then reaches the default clause at the end.
			e.printStackTrace();
		}
		finally{
			// Close errors are swallowed so they cannot replace the clause already being returned.
			try
			{
			if(rs!=null)	rs.close();
			if(ps!=null)	ps.close();
			}catch(Exception e){}
			
		}
		return DEFAULT_THRESHOLD;
	}

	/**
	 * Fills the edit response in order: shared widget values, the threshold type choices, the
	 * stored or default threshold, the unit, and finally the "editOverNUtil" page name.
	 */
	@Override
	public EditWidgetResponse showEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response,EditWidgetResponse widgetResponse) throws WidgetException {

		try  {
			WidgetUtil.setValuesInRequest( widgetAssocID, request,widgetResponse);
			widgetResponse.setResponse("threshTypeDisp", WidgetUtil.threshTypeDisp);
			widgetResponse.setResponse("threshTypeVal", WidgetUtil.threshTypeVal);
			SelectQuery sq = new SelectQueryImpl(new Table("WidgetThresholdDetails"));
			sq.addSelectColumn(new Column("WidgetThresholdDetails","*"));
			sq.setCriteria(new Criteria(new Column("WidgetThresholdDetails","ID"),widgetAssocID,QueryConstants.EQUAL));
			DataObject widgetThreshDO = DataAccess.get(sq);
			Row widgetThreshRow = widgetThreshDO.getRow("WidgetThresholdDetails");
			// With no stored row the defaults are sent as strings, in the same form as the
			// toString values of a stored row.
			if(widgetThreshRow!=null){	
				widgetResponse.setResponse("threshType", widgetThreshRow.get("THRESHOLDTYPE").toString());	
				widgetResponse.setResponse("thresh", widgetThreshRow.get("THRESHOLDVALUE").toString());
			}
			else {
				widgetResponse.setResponse("threshType", DEF_THRESH_TYPE);	
				widgetResponse.setResponse("thresh", DEF_THRESH_VAL);
			}			
			widgetResponse.setResponse("unit", UNIT);
			
		} catch(DataAccessException e){
			throw new WidgetException(e);
		}
	widgetResponse.setPage("editOverNUtil");
	return widgetResponse;
  }
	/**
	 * Loads the widget association row with its threshold row and applies the general request
	 * values. It then updates or inserts the threshold and commits everything in one
	 * DataAccess.update call.
	 */
	@Override
	public void saveEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response) throws WidgetException {
		try {
			SelectQuery sq = WidgetUtil.getWidgetSQ(widgetAssocID);
			sq.addSelectColumn(new Column("WidgetThresholdDetails","*"));			
			// A left join keeps the WidgetAssociation row even when no threshold row exists yet,
			// which lets the else branch below add one.
			sq.addJoin(new Join("WidgetAssociation","WidgetThresholdDetails",new String[]{"ASSOCIATIONID"},new String[]{"ID"},Join.LEFT_JOIN));
			DataObject toUpdate = DataAccess.get(sq);
			WidgetUtil.setValuesinDO(toUpdate, request);
			// Reads the threshold row linked to the association row; null means none has been
			// stored.
			Row widThreshDetRow = toUpdate.getRow("WidgetThresholdDetails",toUpdate.getRow("WidgetAssociation"));
			if(widThreshDetRow!=null){
				// Integer.valueOf and Float.valueOf throw an unchecked NumberFormatException on a
				// missing or non-numeric parameter, which the DataAccessException handler below
				// does not catch.
				widThreshDetRow.set("THRESHOLDTYPE",Integer.valueOf(request.getParameter("threshType")));
				widThreshDetRow.set("THRESHOLDVALUE", Float.valueOf(request.getParameter("thresh")));
				toUpdate.updateRow(widThreshDetRow);
			}
			else {
				widThreshDetRow = new Row("WidgetThresholdDetails");
				// The new row's ID comes from the "widgetID" request parameter.
				widThreshDetRow.set("ID",Long.valueOf(request.getParameter("widgetID")));
				widThreshDetRow.set("THRESHOLDTYPE",Integer.valueOf(request.getParameter("threshType")));
				widThreshDetRow.set("THRESHOLDVALUE", Float.valueOf(request.getParameter("thresh")));
				toUpdate.addRow(widThreshDetRow);
			}
	
			DataAccess.update(toUpdate);
			
			// Cache removal runs only after the update has committed; if it fails, the failure is
			// logged and the saved threshold stays.
			try{
				OpmanagerReportCache.getInstance().deleteWidgeIdFromCache(widgetAssocID);
			}catch(final Exception exception){
				OpManagerLogger.printLog(1, "[OpManagerReportCache]::OverNResponseTime::could not delete widgetID : "+widgetAssocID+" from the widget cache :"+exception.getMessage());
			}
		} catch(DataAccessException e){
			throw new WidgetException(e);
		}
	}

}
