/*
 * Lists each Meraki controller with its display name, its count of distinct networks and its count
 * of distinct devices whose managed object has STATE 2. The rows are read as arrays through
 * DBQueryUtil and forwarded to "merakiOverview". When a user name is given, a business-view filter
 * from OpManagerDBUtil is put in before the GROUP BY.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.me.opmanager.server.reports.DataNotFoundException;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.calvodex.opmanager.server.util.DBQueryUtil;

import java.util.List;

public class MerakiOverview extends DefaultWidgetDataSource 
{
	@Override
	public WidgetResponse generateWidget(WidgetParams params) throws DataNotFoundException
	{
		WidgetResponse response = new WidgetResponse();
		String query = getQuery(params.userName);
		OpManagerLogger.printLog(4,"WidgetID : " + params.reportID + " : " + params.name + " Widget Query : \n"+query);
		List siteWiseData =  DBQueryUtil.getDataAsArrays(query,false, false);
		response.reportData=siteWiseData;
		response.forward="merakiOverview";
		return response;
	}
	
	private String getQuery(String userName)
	{
		StringBuffer selQueryBuf = new StringBuffer();
		// The inner joins drop controllers with no networks or no devices. Because STATE=2 sits in
		// the LEFT JOIN's ON clause, every device row is kept but only state-2 devices match
		// moDev. The network and device joins multiply rows, so the counts need distinct: 2
		// networks × 3 devices give 6 rows, yet NetworkCount is 2.
		selQueryBuf.append("select mo.NAME,mo.DISPLAYNAME, count(distinct(MerakiCtrlrNetworkDetails.NETWORKMONAME)) as NetworkCount, "+
                        "count(distinct(moDev.MOID)) as DownDeviceCount from MerakiControllerDetails INNER JOIN ManagedObject mo ON mo.NAME=MerakiControllerDetails.NAME "+
                        "INNER JOIN MerakiCtrlrNetworkDetails ON MerakiControllerDetails.NAME=MerakiCtrlrNetworkDetails.CONTROLLERMONAME "+
                        "INNER JOIN MerakiDeviceDetails ON MerakiControllerDetails.NAME=MerakiDeviceDetails.CONTROLLERMONAME "+
                        "LEFT JOIN ManagedObject moDev ON MerakiDeviceDetails.MOID=moDev.MOID AND moDev.STATE=2 ");
                        
        // The filter must be appended before the GROUP BY below, since it becomes part of the
        // query ahead of grouping.
        if(userName != null)
        {
            String bvQuery = OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("mo.NAME", userName);
            selQueryBuf.append(bvQuery);
        }
        
		selQueryBuf.append(" GROUP BY mo.NAME, mo.DISPLAYNAME ");
		return selQueryBuf.toString();
	}
}
