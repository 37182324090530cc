/*
 * Builds a snapshot list for MSP central of alert counts and device counts, one row per customer,
 * or one per probe and customer for the probe widget. The query counts only alerts below severity
 * 5. Customer-type users see only the customers mapped to them, and their user id is bound as the
 * query's sole parameter. Each result row becomes a Properties object. The list goes to the
 * response, to a request attribute and to a list view forward. Outside MSP central an empty
 * response is returned.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.reports.DataNotFoundException;
import com.adventnet.me.opmanager.server.util.UserUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class MSPSnapshotWidget extends DefaultWidgetDataSource
{
	@Override
	public WidgetResponse generateWidget(WidgetParams params)throws DataNotFoundException
	{
		WidgetResponse response= new WidgetResponse();
		if(NmsUtil.isMSPCentral)
		{
			long userID =  APIUtil.getInstance().getUserId();
			String customerQuery = "";
			boolean isCustomerAccess = false;
			try
			{
				if("Customer".equals(UserUtil.getInstance().getMSPUserType(userID)))
				{
					customerQuery = "where ci.CUSTOMERID in (select CUSTOMERID from UserToCustomerMap where USERID = ?)";
					isCustomerAccess = true;
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				// If the user type cannot be read, the empty response is returned and no query
				// runs.
				return response;
			}
			List snapShotData = new ArrayList();
			boolean isProbeSnapShotWidget = false;
			String widgetName = params.widgetName;
			if(widgetName.equals("widget.name.probe.snapshot"))
				isProbeSnapShotWidget = true;
			
			// The LEFT JOIN makes count(alt.ID) 0 for names with no alert, and the outer sums roll
			// names up per customer. In LIKE, '_' matches any one character. For example, two
			// devices with 3 and 0 alerts plus a name ending "_URL" with 1 alert give ALERTCOUNT 4
			// and Devicecount 2.
			String query = "select sum(temp.ALERTCOUNT) as ALERTCOUNT,sum(case when NAME not like '%_URL' then 1 else 0 end) as Devicecount,CUSTOMERNAME "
						+" from (select count(alt.ID) as ALERTCOUNT,DName.NAME ,CUSTOMERNAME "
						+" from ManagedObject mo INNER JOIN " 
						+" (select Distinct(NAME) from OpmanagerObject union select NAME from UrlObject) as DName on mo.NAME=DName.NAME"
						+" LEFT JOIN Alert alt on alt.SOURCE=mo.NAME and SEVERITY < 5 INNER JOIN CustomerInfo ci ON mo.SITEID = ci.CustomerID "
						+ customerQuery + " GROUP BY CUSTOMERNAME,DName.NAME) as temp GROUP BY CUSTOMERNAME";
			
			// The probe variant keeps only devices whose PROBEID matches a RegionalServerInfo
			// STARTID. The probe's display name comes through a LEFT JOIN, so it can be null.
			if(isProbeSnapShotWidget)
				query = "select sum(temp.ALERTCOUNT) as ALERTCOUNT,sum(case when NAME not like '%_URL' then 1 else 0 end) as Devicecount,CUSTOMERNAME,PROBEID,temp.ProbeName as ProbeName "
						+" from (select count(alt.ID) as ALERTCOUNT, DName.NAME, CUSTOMERNAME, mo.PROBEID, probe_mo.DISPLAYNAME as ProbeName"
						+" from ManagedObject mo INNER JOIN (SELECT Distinct(NAME) from OpmanagerObject union SELECT NAME from UrlObject) as DName" 
						+" on mo.NAME = DName.NAME LEFT JOIN Alert alt on alt.SOURCE = mo.NAME and SEVERITY < 5 INNER JOIN CustomerInfo ci ON mo.SITEID = ci.CustomerID"
						+" INNER JOIN RegionalServerInfo rsi ON mo.PROBEID = rsi.STARTID LEFT JOIN ManagedObject probe_mo ON probe_mo.MOID=mo.PROBEID "
						+ customerQuery + " GROUP BY mo.PROBEID, CUSTOMERNAME, probe_mo.DISPLAYNAME, DName.NAME) as temp GROUP BY PROBEID, CUSTOMERNAME,temp.ProbeName";
			
			ResultSet rs = null;
			try
			{
				try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement stmt = con.prepareStatement(query)) 
				{
					OpManagerLogger.printLog(4, "WidgetID : " + params.reportID + " : " + params.name + " isProbeSnapShotWidget : " + isProbeSnapShotWidget + " Widget Query : \n"+query);
					if(isCustomerAccess)
						stmt.setLong(1, userID);
					rs = stmt.executeQuery();
					while(rs.next())
					{
						Properties snapShotProps = new Properties();
						// Columns are read by position in select order: alarms, devices, customer,
						// then probe id and probe name for the probe widget.
						int i =1;
						String alarms = rs.getString(i++);
						// Properties.setProperty throws on a null value, so the probe name, null
						// when its left join finds no probe, is set only when present.
						snapShotProps.setProperty("alarms",alarms);
						String devices = rs.getString(i++);
						snapShotProps.setProperty("devices",devices);
						String customer = rs.getString(i++);
						snapShotProps.setProperty("customer",customer);
						if(isProbeSnapShotWidget){
							String probeid = rs.getString(i++);
							snapShotProps.setProperty("probeid",probeid);
							// The probe name is the last column, so i is not advanced again.
							String probe = rs.getString(i);
							if(probe != null)
								snapShotProps.setProperty("probe",probe);
						}
						snapShotData.add(snapShotProps);
					}
				}
			} 
			catch (Exception e) 
			{
				// On a failure, the rows read so far are still returned.
				e.printStackTrace();
			}
			finally
			{
				// rs is declared outside the try-with-resources, so it is closed here by hand.
				if(rs != null){
					try {
						rs.close();
					} catch (SQLException e) {
						e.printStackTrace();
					}
				}
			}
			
			response.reportData = snapShotData;
			// The widget type picks both the attribute name and the forward view.
			params.request.setAttribute(isProbeSnapShotWidget ? "probeWiseData" : "customerWiseData", snapShotData);
			response.forward = isProbeSnapShotWidget ? "ProbeListWidget" : "CustomerListWidget";
		}
		return response;
	}

}
