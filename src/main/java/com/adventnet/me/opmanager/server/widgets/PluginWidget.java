/*
 * Serves the plugin widget view. A static block registers two prepared statements once, when the
 * class loads: one maps a widget association to its type name, and the other reads the
 * association's additional report parameters. generateWidget borrows the type-name statement and
 * logs when the type is the device-expert type. It always points the response at
 * "PluginWidgetView" and returns the borrowed statement in its finally block.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.management.transaction.PreparedStatementWrapper;
import com.adventnet.me.opmanager.server.reports.DataNotFoundException;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class PluginWidget extends DefaultWidgetDataSource {

	/**
	 * A single response object per instance, which every generateWidget call fills and returns.
	 */
	WidgetResponse response = new WidgetResponse();
	private static int preStmtTypeQueryID;
	private static int preStmtURLQueryID;
	
	static {
		// If registration fails, the error is only printed and the statement IDs keep their
		// default of 0.
		try
		{
	  		preStmtTypeQueryID = NmsUtil.relapi.getPreparedStatementID(
	  				"select wtype.TYPENAME  from  WidgetType wtype left join Widget on Widget.TYPEID=wtype.TYPEID left join WidgetAssociation wassoc " +
	  				"on wassoc.WIDGETID=Widget.WIDGETID where wassoc.ASSOCIATIONID=?");
		
	  		preStmtURLQueryID = NmsUtil.relapi.getPreparedStatementID(
	  				"select addParam.KEYCOLUMN, addParam.VALUECOLUMN from AddnlReportParams addParam left join WidgetAssociation wassoc " +
	  				"on addParam.ID=wassoc.WIDGETID where wassoc.ASSOCIATIONID=?");
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	@Override
	public WidgetResponse generateWidget(WidgetParams params) throws DataNotFoundException
	{
		// The borrowed statement must go back to the pool; the finally block below returns it even
		// when the query throws.
		PreparedStatementWrapper preWrapper = NmsUtil.relapi.fetchPreparedStatement(preStmtTypeQueryID);
		ResultSet rset = null; 
		try
		{
			long id =  params.reportID;
			PreparedStatement prestate = preWrapper.getPreparedStatement();
			prestate.setLong(1,id);
			rset = NmsUtil.relapi.executeQuery(prestate);
			if(rset.next())
			{
				
				String type = rset.getString(1);
				// Matches either the localized type name or the raw resource key.
				if ((type.equals (NmsUtil.GetString("widget.typename.deviceexpert")))  || 
	    				(type.equals ("widget.typename.deviceexpert")) ){
		    		OpManagerLogger.printLog(4, "PluginWiget: Inside the Device Expert widget Type. Widget Association ID is "+ id );
		    	}
			}			
			// The forward is set whether or not a row was found or the type matched.
			response.forward = "PluginWidgetView";
			
		}
		catch(Exception excep)
		{
			excep.printStackTrace();
		}
		finally{
			try
			{
				if(rset != null){
					rset.close();
				}
			}
			catch (Exception ex) {
				ex.printStackTrace ();
				}
			NmsUtil.relapi.returnPreparedStatement (preWrapper);
			
		}
		return response;
	
	}
	

}
