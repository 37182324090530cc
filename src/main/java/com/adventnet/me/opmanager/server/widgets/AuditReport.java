/*
 * Ranks devices by how many entries they have in the monitor schedule log and returns only the top
 * N, where N is the "toplimit" setting. It serves both a full report and a dashboard widget. Both
 * entry points call getData, which builds an SQL string for the current database in getQuery and
 * passes it to ReportUtil.getResult. showEdit and saveEdit load the widget's persisted data object
 * and read or write its "toplimit" row in AddnlReportParams, the same key that getQuery reads from
 * params.addnlParams.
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

public class AuditReport extends DefaultWidgetDataSource
{
	/**
	 * Localised header labels, looked up once per instance through NmsUtil.GetString and copied
	 * into every report response.
	 */
	private String[] localisedColumnNames = new String[]{ NmsUtil.GetString("webclient.widget.devicename"),
															NmsUtil.GetString("webclient.reports.Checks"),
															NmsUtil.GetString("webclient.widget.failpercent")
	};

	public ReportResponse generateReport(ReportParams params) throws DataNotFoundException
	{
		ReportResponse toRet = new ReportResponse();
		toRet.pageDef = "AuditReportDetails";
		toRet.reportData = getData(params);
		// Arrays.asList is backed by the shared array, so its contents are copied into a new
		// ArrayList and each response gets its own header list.
		toRet.headers = new ArrayList<String>(Arrays.asList(localisedColumnNames));
		return toRet;
	}

	public WidgetResponse generateWidget(WidgetParams params) throws DataNotFoundException
	{
		WidgetResponse toRet = new WidgetResponse();
		toRet.reportData =  getData(params);
		// The result object is also exposed to the forwarded "AuditDetails" view as the request
		// attribute "ReportObject".
		params.request.setAttribute("ReportObject", toRet.reportData);
		toRet.forward = "AuditDetails";
		return toRet;
	}

	/**
	 * Nothing is written into toWrite; the method only reports success.
	 */
	public boolean copyAs(Object originalID, Object toCopyID, DataObject toWrite) {
		return true;
	}

	private Object getData(ReportParams params) throws DataNotFoundException
	{
		return ReportUtil.getResult(getQuery(params));
	}

	private String getQuery(ReportParams params)  throws DataNotFoundException
	{
		String topStr ="";
		String query ="";
		try
		{
			// If "toplimit" is absent, get returns null and toString throws NullPointerException,
			// which is turned into DataNotFoundException below.
			topStr =  ""+params.addnlParams.get("toplimit").toString();
		}
		catch(NullPointerException e) {
			throw new DataNotFoundException( "Parameter device is missing");
		}
		
		// the limit is concatenated into the query, so it must be a plain integer
		try {
		     // The parsed value is discarded, so this call only validates. "25" passes and is
		     // spliced in unchanged, while "ten" or "25 " throws IllegalArgumentException.
		     Integer.parseInt(topStr);
		     } catch (Exception ex) {
		    	 throw new IllegalArgumentException( "Top Limit should be a proper Integer");
		     }
		
		// The database name selects the row-limit syntax. MySQL and PostgreSQL append LIMIT n,
		// while MSSQL puts TOP n after SELECT; for example, a limit of 10 gives "select Top 10
		// devicename,...".
		String dbType = PureServerUtils.getDatabaseName();

			if((dbType.equals("MYSQL")) || dbType.equals("POSTGRESQL"))
			{
				// count(devicename) counts log rows per device, and sorting on that count
				// descending puts the most-scheduled devices first.
				query = "select devicename,count(devicename) as count from monitorschedulelog group by devicename order by count desc limit "+topStr;
			}
			else if(dbType.equals("MSSQL"))
			{
				query = "select Top "+topStr+" devicename,count(devicename) as count from monitorschedulelog group by devicename order by count desc";
			}
		
		return query;
	}
	
	public EditWidgetResponse showEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response,EditWidgetResponse widgetResponse) throws WidgetException {
	    try {
	      // A DataAccessException from loading or reading the widget's data object is rethrown as
	      // WidgetException.
	      DataObject toUpdate = DataAccess.get(WidgetUtil.getWidgetSQ(widgetAssocID));
	      setTopListsInRequest(toUpdate,widgetResponse);
	    }
	    catch(DataAccessException e) {
	      throw new WidgetException(e);
	    }
	    widgetResponse.setPage("editRange");
	    return widgetResponse;
	  }
	  
	  public void saveEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response) throws WidgetException {
	    try {
		      DataObject toUpdate = DataAccess.get(WidgetUtil.getWidgetSQ(widgetAssocID));
		      setTopListsInDO(toUpdate, request);
		      DataAccess.update(toUpdate);
	    }
	    catch(DataAccessException e) {
	      throw new WidgetException(e);
	    }
	  }
	  
	  
	  
	  /**
	   * Offers the fixed choices 10 to 500. The preselected value defaults to "10" and is replaced
	   * by the stored value only when a matching row exists; only the first matching row is used.
	   */
	  private void setTopListsInRequest(DataObject widgetDo,EditWidgetResponse widgetResponse) throws DataAccessException{
		    List typeList = new ArrayList();
		    typeList.add("10");
		    typeList.add("25");
		    typeList.add("50");
		    typeList.add("100");
		    typeList.add("500");
		    widgetResponse.setResponse("toplimit","10");
		    
		    Iterator typeItr = widgetDo.getRows("AddnlReportParams", new Criteria(new Column("AddnlReportParams", "KEYCOLUMN"), "toplimit", QueryConstants.EQUAL));
		    if(typeItr.hasNext()) {
		    	Row typeValRow = (Row)typeItr.next();
		    	widgetResponse.setResponse( "toplimit",typeValRow.get("VALUECOLUMN").toString());
		    }
		    widgetResponse.setResponse("toplimitList", typeList);
		  }

		  private void setTopListsInDO(DataObject widgetDo,HttpServletRequest request) throws DataAccessException {
		    String toplimit = request.getParameter("toplimit");
		    // A null or empty parameter leaves the data object unchanged, so the previously stored
		    // limit is kept.
		    if(toplimit!=null && !"".equals(toplimit)) {
		    	Iterator typeItr = widgetDo.getRows("AddnlReportParams", new Criteria(new Column("AddnlReportParams", "KEYCOLUMN"), "toplimit", QueryConstants.EQUAL));
		    	// An existing row is updated in place; otherwise a new row keyed by the widgetID
		    	// request parameter is added. Long.valueOf throws NumberFormatException if
		    	// widgetID is missing or not numeric. Nothing reaches the database until saveEdit
		    	// calls DataAccess.update.
		    	if(typeItr.hasNext()) {
		    		Row typeRow = (Row)typeItr.next();
		    		typeRow.set("VALUECOLUMN", toplimit);
		    		widgetDo.updateRow(typeRow);
		    	}
		    	else {
		    		Row typeRow = new Row("AddnlReportParams");
		    		typeRow.set("ID", Long.valueOf(request.getParameter("widgetID")));
		    		typeRow.set("KEYCOLUMN", "toplimit");
		    		typeRow.set("VALUECOLUMN",toplimit);
		    		widgetDo.addRow(typeRow);
		    	}
		    }
		  }
}
