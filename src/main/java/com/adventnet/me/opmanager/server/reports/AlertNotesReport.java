/*
 * Produces the alert notes report. getData takes the total from getTotalCount, runs the prepared
 * query from getQuery with values bound through ReportUtil, and turns each row into three leading
 * result columns, a severity name, a localized category, the latest note, a formatted time and the
 * raw time. generateReport moves the count that getData places at the head of its list into
 * RECORDS and returns the remaining rows with fixed headers. Notes are fetched with one extra
 * query per row through getNotes and formatNotes.
 */
package com.adventnet.me.opmanager.server.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AlertNotesReport extends AlertReports 
{
	/**
	 * Column titles in display order (LinkedHashMap keeps insertion order), each mapped to a width
	 * percentage. The last entry is untitled with 0%.
	 */
	Map headers = null;
	
	public AlertNotesReport()
	{
		headers = new LinkedHashMap();
		headers.put(NmsUtil.GetString("webclient.common.widgets.devicename"), "15%");
		headers.put(NmsUtil.GetString("webclient.common.widgets.message"), "30%");
		headers.put(NmsUtil.GetString("webclient.common.widgets.severity"), "5%");
		headers.put(NmsUtil.GetString("webclient.common.widgets.category"), "5%");
		headers.put(NmsUtil.GetString("webclient.common.widgets.notes"), "30%");
		headers.put(NmsUtil.GetString("webclient.common.widgets.alerttime"), "15%");
		headers.put("", "0%");
	}
  
	@Override
	public ReportResponse generateReport(ReportParams rparams) 
	{
		ReportResponse retResp = new ReportResponse();
		List repData = this.getData(rparams);
		retResp.reportData = repData;
		retResp.pageDef = "alertNotes";
		retResp.headers = headers;
		// getData always returns a list whose first element is the total count as a string. That
		// element goes to RECORDS and is removed, so reportData holds only rows. SKIPCOLUMNS lists
		// columns 1 and 7.
		if(repData != null){
			Map addnlMap = new HashMap();
			addnlMap.put("RECORDS",repData.get(0));
			List skipCol = new ArrayList();
			skipCol.add(1);
			skipCol.add(7);
			addnlMap.put("SKIPCOLUMNS",skipCol);
			repData.remove(0);
			retResp.additionalRespData = addnlMap;
		}
		return retResp;
	}

	private List getData(ReportParams rParams) 
	{	
		List repData = new ArrayList();
		List dataList = null;
		evtType = (String[])rParams.parameterMap.get("eventType");
		long totalCount = getTotalCount(rParams); 
		
		if(rParams.parameterMap != null)
		{
		    // When viewAs is present, paging is set to start at index 1 and span totalCount rows.
		    // These entries are in place before getQuery builds the statement.
		    String viewAs = (String)rParams.parameterMap.get("viewAs");
		    if(viewAs != null){
		        rParams.parameterMap.put("FROM_INDEX", "1");
		        rParams.parameterMap.put("viewLength", totalCount+"");
		    }
		}
		// The total count string goes first because generateReport reads it from position 0.
		repData.add(totalCount+"");
		ResultSet rs = null;
	    PreparedStatement ps = null;
	    Connection con = null;
		ArrayList stmtValues = new ArrayList();
		ArrayList<Integer> stmtTypes = new ArrayList<Integer>();
	    	
	    try
	    {
	    	con = NmsUtil.relapi.getConnection();
	    	ps = con.prepareStatement(getQuery(rParams,stmtValues, stmtTypes));
			// getQuery fills stmtValues and stmtTypes while building the SQL, so binding must come
			// after it and use the same order.
			ReportUtil.addPreparedStatementValues(ps, stmtValues, stmtTypes);
			rs = ps.executeQuery();
			while(rs.next()) 
			{
				repData.add(dataList = new ArrayList());
			  	// Column 7 holds the alert entity, used only to look up its latest note. Column 6
			  	// holds epoch milliseconds, which are added both formatted and raw.
			  	dataList.add(rs.getObject(1));
			  	dataList.add(rs.getObject(2));
			  	dataList.add(rs.getObject(3).toString());
			  	dataList.add(sevInfo.getName(rs.getInt(4)));
			  	dataList.add(NmsUtil.GetString(rs.getString(5)));
			  	dataList.add(this.getNotes(rs.getString(7)));
			  	dataList.add(ReportUtil.getInstance().formatDefaultTime(rs.getLong(6)));
			  	dataList.add(rs.getLong(6));
		   }
	    }
		catch(Exception e)
		{
		  e.printStackTrace();
    	}
	    finally
	    {
	    	if(rs != null)
    		{
			  	try
			  	{
			  		rs.close();
			  	}
			  	catch(Exception e)
			  	{
			  		e.printStackTrace();
			  	}
    		}
    		if(ps != null)
    		{
			  	try
			  	{
			  		ps.close();
			  	}
			  	catch (Exception e)
			  	{
			  		e.printStackTrace();
			  	}
    		}
    		if(con != null)
    		{
			  	try
			  	{
			  		con.close();
			  	}
			  	catch (Exception e)
			  	{
			  		e.printStackTrace();
			  	}
    		}
    	}
	    return repData;
	}
	
	/**
	 * Returns the newest note for the entity as "who : text", or - when there is none or the
	 * lookup fails. The inner join keeps only notes that also have a RecentAlertNotes row, and
	 * sorting by MODTIME descending with Range(0,1) narrows the result to the first row. Any
	 * further rows would be joined with commas.
	 */
	private String getNotes(String entity)
	{
		String notes = "";
		SelectQuery sq = new SelectQueryImpl(Table.getTable("AlertNotes"));
		sq.addSelectColumn(Column.getColumn("AlertNotes", "*"));
		sq.addSelectColumn(new Column("RecentAlertNotes", "*"));
		sq.addJoin(new Join("AlertNotes","RecentAlertNotes",new String[] {"NOTEID"},new String[] {"NOTEID"}, Join.INNER_JOIN));
		sq.addSortColumn(new SortColumn("AlertNotes","MODTIME", false));
		sq.setCriteria(new Criteria(Column.getColumn("AlertNotes", "ENTITY"), entity, QueryConstants.EQUAL));
		Range range = new Range(0,1);
		sq.setRange(range);
		try 
		{
			DataObject notesDO = DataAccess.get(sq);
			
			if(!notesDO.isEmpty())
			{
				Row notesRow = null;
				Iterator itr = notesDO.getRows("AlertNotes");
				while(itr.hasNext())
				{
					notesRow = (Row)itr.next();
	
					if(notes == "")
					{
						notes = formatNotes(notesRow);
					}
					else
					{
						notes = notes + "," + formatNotes(notesRow);
					}
				}
			}			
		} 
		catch (Exception ex) 
		{
			ex.printStackTrace();
		}
		return notes != "" ? notes : "-";
	}
	
	/**
	 * Formats a note row as "technician : text" from its WHO and NOTES values, or returns - for a
	 * null row.
	 */
	private String formatNotes(Row notesRow)
	{
		if (notesRow != null)
		{
			String technician = notesRow.get("WHO").toString();
			String notes = notesRow.get("NOTES").toString();
			return (technician != null) ? technician + " : " + notes : notes;
		}
		return "-";
	}

}
