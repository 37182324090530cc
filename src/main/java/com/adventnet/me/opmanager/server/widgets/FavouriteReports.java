/*
 * Lists the current user's favourite reports for the dashboard widget. A prepared query joins the
 * user's favourites with their report definitions and types, and rows whose report ID fails
 * validation are skipped. Each kept report becomes a Properties object with its ID, localized name
 * and description. The resulting Vector is placed both in response.reportData and in the
 * "favReports" request attribute, and the response forwards to "FavReports".
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.report.ReportDataUtil;
import com.adventnet.me.opmanager.server.reports.DataNotFoundException;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;
import java.util.Vector;

/**
 * Generating Favourite Reports Widget Listing for in OpManager
 */
public class FavouriteReports extends DefaultWidgetDataSource{
	/**
	 * These are instance fields, so repeated calls on the same object reuse and return the same
	 * response.
	 */
	WidgetResponse response = new WidgetResponse();
	PreparedStatement ps = null;
	ResultSet rs = null;
	
	@Override
	public WidgetResponse generateWidget(WidgetParams params) throws DataNotFoundException
	{
		try{
			long userId = APIUtil.getInstance().getUserId();

			// An empty description is replaced in SQL by the text 'No Description Available'.
			String query = "select ReportDefinition.ID,ReportDefinition.NAME,case when ReportDefinition.DESCRIPTION like '' then 'No Description Available' else ReportDefinition.DESCRIPTION end as DESCRIPTION,datasource,ReportType.NAME from "
						 + "MyFavouriteReports inner join ReportDefinition on MyFavouriteReports.ID=ReportDefinition.ID inner join "
						 + "ReportType on ReportDefinition.TYPE=ReportType.ID where USERID=?";

			OpManagerLogger.printLog(4, "WidgetID : " + params.reportID + " : " + params.name + " Widget Query : \n" + query);
			ps = NmsUtil.relapi.getPreparedStatement(query);
			ps.setLong(1, userId);


			rs = ps.executeQuery();
			Vector favReports = new Vector();

			while(rs.next()){
                            try{
                                // Reports that fail validation are skipped; a validation exception
                                // is logged with the report name and also skips the row.
                                if(!ReportDataUtil.getInstance().validateReportId((Long)rs.getObject(1), null)){
                                    continue;
                                }
                            }catch(Exception ex){
                                OpManagerLogger.printErr(1, "FavouriteReports:: Failed in Validate report id for Report Name: "+rs.getObject(2).toString(), ex);
                                continue;
                            }
				Properties prop = new Properties();
				prop.setProperty("ID", rs.getObject(1)+"");
				// Concatenating with "" turns a null column into the string "null" before
				// localization.
				prop.setProperty("NAME", NmsUtil.GetString(rs.getObject(2)+""));
				prop.setProperty("DESCRIPTION", NmsUtil.GetString(rs.getObject(3)+""));

				favReports.add(prop);
			}

			response.reportData = favReports;
			params.request.setAttribute("favReports",favReports);


		}catch(Exception e){
			// On failure the response is still returned, with reportData unchanged from any
			// earlier call.
			e.printStackTrace();
		}finally{
			if(rs != null){
				try{
					rs.close();
				}catch(Exception e){
					e.printStackTrace();
				}
			}

			if(ps != null){
				try{
					ps.close();
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}
		response.forward = "FavReports";
		return response;
	}
}
