/*
 * Builds the rack asset widget by counting, per category, the devices that are mapped to racks.
 * generateWidget returns an empty response on the standard edition. For apiVersion "v2" it returns
 * the rows as two-string arrays together with a label. For any other version it returns maps and
 * also stores them as the "viewData" request attribute. Query errors are printed, and the data is
 * left with whatever rows were read.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.reports.DataNotFoundException;
import com.adventnet.nms.util.NmsUtil;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class RackAssetDetails extends DefaultWidgetDataSource{
	protected String type="racks";
	/**
	 * The page name the response forwards to.
	 */
	protected String showPage="RackAssetDetails";
	
	@Override
	public WidgetResponse generateWidget(final WidgetParams params) throws DataNotFoundException {
		final WidgetResponse response = new WidgetResponse();
		// The standard edition returns here, before the forward page is set.
		if(NmsUtil.isOPMStandardEdition){
			return response;
		}
		try{
				if("v2".equals(params.apiVersion) ){
				response.reportData = this.getV2RackAssetDetails();
				response.additionalRespData = new HashMap() {
						{
							put("Label", NmsUtil.GetString("webclient.common.widgets.eventcount"));
						}
					};
			}
				else{
			List viewData = getRackAssetDetails();
			// An empty result leaves reportData unset and adds no request attribute.
			if(!viewData.isEmpty()){
				params.request.setAttribute("viewData",viewData);
				response.reportData = viewData;
			}
		}
		}catch(Exception e){
			e.printStackTrace();
		}
		response.forward=showPage;
		return response;
	}
	public List getRackAssetDetails(){
		final List data=new ArrayList();
		LinkedHashMap map = null;
		ResultSet rs = null ;
		try{
			// The subquery lists the distinct names of devices in RackToDeviceMap; the outer query
			// matches them to OpManagerObject by name and counts per category, so three rack
			// servers and one switch give two rows, counts 3 and 1.
			final String query = "select CATEGORY,count(o.CATEGORY) from OpManagerObject o inner join (select NAME as labelname from ManagedObject mo,RackToDeviceMap r where r.DEVICEMOID=mo.MOID group by mo.NAME) as temp on temp.labelname=o.NAME group by o.CATEGORY";
			rs = APIDBUtil.getInstance().getResultSet(query);
			while(rs.next()){
				// A LinkedHashMap keeps DeviceCategory ahead of DeviceCount when the map is
				// iterated.
				map=new LinkedHashMap();
				map.put("DeviceCategory", rs.getObject(1));
				map.put("DeviceCount", rs.getObject(2));
				data.add(map);
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			try{
				if(rs != null){
					rs.close();
				}
			}
			catch(Exception ex){
					ex.printStackTrace();
			}
		}
		return data;
	}
	public List getV2RackAssetDetails(){
		List data=new ArrayList();
		ResultSet rs = null ;
		try{
			String query = "select CATEGORY,count(o.CATEGORY) from OpManagerObject o inner join (select NAME as labelname from ManagedObject mo,RackToDeviceMap r where r.DEVICEMOID=mo.MOID group by mo.NAME) as temp on temp.labelname=o.NAME group by o.CATEGORY";
			rs = APIDBUtil.getInstance().getResultSet(query);
			while(rs.next()){
				// Both columns are read as strings, so a count of 3 becomes "3".
				String[] arr = new String[2];
				arr[0] = rs.getString(1);
				arr[1] = rs.getString(2);
				data.add(arr);
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			try{
				if(rs != null){
					rs.close();
				}
			}
			catch(Exception ex){
					ex.printStackTrace();
			}
		}
		return data;
	}
}
