/*
 * Builds a device widget that lists the custom links attached to one managed object, filling the
 * device placeholders in each URL from that device's topology record. generateWidget resolves the
 * object through WidgetUtil.getMO and lets showCustomLinks place the source, display name and link
 * list on the request. It then copies those request attributes into the response. The edit pair
 * offers a device list and stores the chosen device ID against the widget association, and
 * checkUserAccess defers to WidgetUtil for whether the user may see that object.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.server.apminteg.CustomerSiteHandler;
import com.adventnet.me.opmanager.server.apminteg.IT360Util;
import com.adventnet.me.opmanager.server.reports.DataNotFoundException;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CustomLinks extends DefaultWidgetDataSource{

	@Override
	public WidgetResponse generateWidget(WidgetParams params) throws DataNotFoundException {
		WidgetResponse response = new WidgetResponse();
		try {
			Properties prop = WidgetUtil.getMO(params);
			// In the service-provider edition, an object outside the selected customer site is
			// reported as having no data.
			if(IT360Util.isSPEdition && !CustomerSiteHandler.isObjectUnderSelectedCustomerSite(prop.getProperty("source"))) {
				throw new DataNotFoundException();
			}
			showCustomLinks(params, prop);
			response.additionalRespData = new HashMap<>();
			response.additionalRespData.put("source", params.request.getAttribute("source"));
			response.additionalRespData.put("displayName", params.request.getAttribute("displayName"));
			response.additionalRespData.put("type", "Device");
		} catch (Exception e) {
			throw new DataNotFoundException(e);
		}
		// The "Links" attribute is set only when the query returned rows, so for a device without
		// links reportData is null.
		response.reportData = params.request.getAttribute("Links");
		response.forward = "CustomLinks";
		return response;
	}

	@Override
	public EditWidgetResponse showEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response, EditWidgetResponse widgetResponse) throws WidgetException {
		try {
			// A non-null name marks a customer user, whose device list is limited to that user;
			// otherwise the unfiltered list is offered.
			String userName = WidgetUtil.getUserNameIfCustomer(request);
			if(userName != null){
				widgetResponse.setResponse("devices", OpManagerDBUtil.getInstance().getAllDevicesAndID(userName));
			} else {
				widgetResponse.setResponse("devices", OpManagerDBUtil.getInstance().getAllDevicesAndID());
			}
			WidgetUtil.setMoIDInRequest(widgetAssocID, widgetResponse);
			widgetResponse.setPage("editMonPolVal");
		} catch (Exception e) {
			throw new WidgetException(e);
		}
		return widgetResponse;
	}

	@Override
	public void saveEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response) throws WidgetException {
		try {
			DataObject widgetDO = WidgetUtil.getDeviceSpecificDO(widgetAssocID);
			request.setAttribute("devices", OpManagerDBUtil.getInstance().getAllDevicesAndID());
			// deviceID must be a numeric request parameter; a missing or non-numeric value throws
			// an unchecked exception that the DataAccessException handler does not catch.
			WidgetUtil.setMoIDInDO(widgetDO, widgetAssocID, new Long(request.getParameter("deviceID")));
			DataAccess.update(widgetDO);
		} catch (DataAccessException e) {
			throw new WidgetException(e);
		}
	}
	
	@Override
	public boolean checkUserAccess(Long widgetAssocID, String userName) {
		return WidgetUtil.isMOIDAccessible(widgetAssocID, userName);
	}

	private void showCustomLinks(WidgetParams params, Properties data) throws WidgetException {
		try {
			Long moid = (Long) data.get("moID");
			String source = data.getProperty("source");
			String displayName = data.getProperty("displayName");
			OpManagerObject obj = null;
			try{
				obj = (OpManagerObject) NmsWrapperUtil.getTopoAPI().getByName(source);
			}
			catch(Exception e){
				e.printStackTrace();
			}
			params.request.setAttribute("source", source);
			params.request.setAttribute("displayName", displayName);
			Hashtable linkDetails = new Hashtable();
			Vector linkVec = new Vector();
			SelectQuery customLinksQuery = new SelectQueryImpl(new Table("CustomLinks"));
			customLinksQuery.addSelectColumn(new Column("CustomLinks", "*"));
			customLinksQuery.addSelectColumn(new Column("CLAssociation", "*"));
			// The MOID condition appears in the join and again in the WHERE criteria, so despite
			// the left join only links associated with this object come back.
			customLinksQuery.addJoin(new Join("CustomLinks", "CLAssociation", new Criteria(new Column("CustomLinks", "LINKID"), new Column("CLAssociation", "LINKID"), QueryConstants.EQUAL).and(new Criteria(new Column("CLAssociation", "MOID"), moid, QueryConstants.EQUAL)), Join.LEFT_JOIN));
            Criteria linkCriteria= new Criteria(new Column("CLAssociation","MOID"),moid,QueryConstants.EQUAL);
            customLinksQuery.setCriteria(linkCriteria);
            DataObject dObj = DataAccess.get(customLinksQuery);
            if (! dObj.isEmpty()) {
            	Iterator links = dObj.getRows("CustomLinks");
            	while (links.hasNext()) {
            		Row row = (Row) links.next();
            		String linkName = (String) row.get("NAME");
            		String url = (String) row.get("URL");
            		// substitute the device placeholders in the link URL
            		url = findAndReplaceAll(url, "\\$name", obj.getDnsName());
            		url = findAndReplaceAll(url, "\\$displayName", obj.getDisplayName());
            		url = findAndReplaceAll(url, "\\$ipAddress", obj.getIpAddress());
            		url = findAndReplaceAll(url, "\\$type", obj.getType());
            		url = findAndReplaceAll(url, "\\$category", obj.getCategory());
            		linkDetails.put("linkName",linkName);
            		linkDetails.put("url",url);
            		// One Hashtable is reused across iterations, so each entry added is a clone
            		// taken after both keys are set for the current link.
            		linkVec.add(linkDetails.clone());
            	}
            	params.request.setAttribute("Links",linkVec);
            }
		} catch (Exception e) {
			throw new WidgetException(e);
		}
	}

	/**
	 * find is a regular expression, while replace is quoted with Matcher.quoteReplacement, so a
	 * "$" or "\" in a device value is inserted as text rather than read as a group reference.
	 */
	private String findAndReplaceAll(String source, String find, String replace) {
		return Pattern.compile(find).matcher(source).replaceAll(Matcher.quoteReplacement(replace));
	}
}
