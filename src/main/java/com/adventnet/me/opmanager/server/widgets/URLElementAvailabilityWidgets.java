/*
 * Supplies the URL list for the availability widget edit page and decides whether a user may see a
 * widget's monitored object. A customer user sees only their own URLs. Access is decided from the
 * widget's stored MOID.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import javax.servlet.http.HttpServletRequest;

/**
 * ElementAvailabilityWidgets implementation for URLs
 */

public class URLElementAvailabilityWidgets extends ElementAvailabilityWidgets {

	@Override
	protected void setAllElements(HttpServletRequest request, EditWidgetResponse widgetResponse) {
		// A non-null name means the request comes from a customer user, whose URL list is limited
		// to that user.
		String userName = WidgetUtil.getUserNameIfCustomer(request);
		if(userName != null) {
			widgetResponse.setResponse("devices", OpManagerDBUtil.getInstance().getAllURLs(userName));
		}else {
			widgetResponse.setResponse("devices", OpManagerDBUtil.getInstance().getAllURLs());
		}
		widgetResponse.setResponse("availRepConstant", 23);
	}
	
	@Override
	public boolean checkUserAccess(Long widgetAssocID, String userName) {
		try {
			// No WidgetMOIDDetails row for the widget grants access. With a row, access depends on
			// the filtered ManagedObject query returning non-null. Any exception denies access.
			DataObject widDetailsDO = DataAccess.get("WidgetMOIDDetails", new Criteria(new Column("WidgetMOIDDetails", "ID"), widgetAssocID, QueryConstants.EQUAL));
			Row idRow = widDetailsDO.getRow("WidgetMOIDDetails");
			if(idRow != null){
				if(OpManagerDBUtil.getInstance().executeQuery("select * from ManagedObject "+OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("ManagedObject.PARENTKEY", userName)+" and ManagedObject.MOID="+idRow.get("MOID").toString()) != null){
					return true;
				}
			}else{
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return false;
	}
}
