/*
 * Produces an availability widget for the one managed object stored against a widget association
 * in WidgetMOIDDetails. generateWidget first resolves the object's name with getMoName for the
 * customer-site check, with interfaces and IP addresses mapped to their parent device. It then
 * reads the MOID with getMoID, which also fills the subtitle and response metadata.
 * getElementAvailability fetches availability figures for the requested time range, stores them on
 * the request as "availProps" and renders them to an image path. API version v2 returns the
 * figures as label/value pairs, and other callers get the image path or "NODATA". showEdit and
 * saveEdit read and write the stored MOID together with the widget's time range.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.me.opmanager.server.apminteg.CustomerSiteHandler;
import com.adventnet.me.opmanager.server.apminteg.IT360Util;
import com.adventnet.me.opmanager.server.availability.AvailRepGenerator;
import com.adventnet.me.opmanager.server.availability.TimeObject;
import com.adventnet.me.opmanager.server.report.AvailabilityStatistics;
import com.adventnet.me.opmanager.server.reports.DataNotFoundException;
import com.adventnet.me.opmanager.server.util.GroupUserUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.TopoDBUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.PrintWriter;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class ElementAvailabilityWidgets extends DefaultWidgetDataSource 
{
   /**
    * Shared singleton that provides both the time-range query and the availability figures.
    */
   AvailRepGenerator availRepGen = AvailRepGenerator.getInstance();
   
   @Override
   @SuppressWarnings("unchecked")
   public WidgetResponse generateWidget(WidgetParams params) throws DataNotFoundException {
	   WidgetResponse toRet = new WidgetResponse();
	   toRet.forward = "elementAvailability";
		System.out.println(" USERNAME is ... "+params.request.getSession().getAttribute("userName"));
		PrintWriter out = null;
	    try {
	    	// A response writer is only obtained for non-API requests. With an apiKey the writer
	    	// stays null and storeAvailAsImage receives null.
	    	if(params.request.getParameter("apiKey")==null) {
		    	out = params.response.getWriter();
		    }
		    params.response.setContentType("text/html; charset=utf-8");
		    String source = getMoName(params);
			if(IT360Util.isSPEdition && !CustomerSiteHandler.isObjectUnderSelectedCustomerSite(source)) {
				throw new DataNotFoundException();
			}
		    // This call must run before the v2 branch, because passing params makes
		    // getElementAvailability store "availProps" on the request, which that branch reads
		    // back.
		    String availImagePath = getElementAvailability(getMoID(params,toRet),
		    		(String)params.request.getSession().getAttribute("userName"), params.request.getSession(), out, availRepGen.constructTimeQuery(params), "true", params);
		    params.request.setAttribute("AvailabilityImagePath",(availImagePath!=null)?availImagePath:"NODATA");
		    
		    if("v2".equals(params.apiVersion)) {
		    	ArrayList dataList = new ArrayList();
		    	Properties tempProp = (Properties)params.request.getAttribute("availProps");
		    	Iterator listItr = tempProp.keySet().iterator();
		    	while(listItr.hasNext()){
		    		String key = (String)listItr.next();
		    		// Each figure is parsed as a float and rounded, for example "99.6" becomes
		    		// 100. Its key is replaced by the localized string from NmsUtil.GetString.
		    		long value = Math.round(new Float(tempProp.get(key).toString()).floatValue());
		    		String[] t={NmsUtil.GetString(key),String.valueOf(value)};
		    		dataList.add(t);
		    	}
		    	toRet.reportData = dataList;
		    }else {
		    	toRet.reportData = availImagePath!=null ? availImagePath : "NODATA";
		    }
		    		    
	    } catch (Exception e) {
	    	throw new DataNotFoundException(e);
	    }
	    
	    return toRet;
	}
	
	@Override
	public EditWidgetResponse showEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response, EditWidgetResponse widgetResponse)
			throws WidgetException {
		try {
			setAllElements(request, widgetResponse);
			// This calls the private setMoIDInRequest below, not the WidgetUtil method of the same
			// name.
			setMoIDInRequest(widgetAssocID,widgetResponse);
			WidgetUtil.setTimeRangeInRequest(DataAccess.get(WidgetUtil.getWidgetSQ(widgetAssocID)), widgetResponse);
			widgetResponse.setPage("editElementAvail");
			return widgetResponse;
		}catch (DataAccessException dae) {
			throw new WidgetException(dae);
		}
	}
	
	protected void setAllElements(HttpServletRequest request, EditWidgetResponse widgetResponse)
    {
    	// When an interface-group user login ID exists, only that user's authorised parent devices
    	// are offered, with probe names. Otherwise the list covers the customer's devices, or all
    	// devices.
    	Long intfGrpLoginID = GroupUserUtil.getInstance().getIntfGroupUserLoginID();
		if(intfGrpLoginID!=null)
		{
			Properties customProps = new Properties();
			customProps.setProperty("needProbeName", "true");
			widgetResponse.setResponse("devices", GroupUserUtil.getInstance().getAuthorisedParentDevices(intfGrpLoginID, customProps));
		}
		else
		{
			String userName = WidgetUtil.getUserNameIfCustomer(request);
			if(userName != null) {
				widgetResponse.setResponse("devices", OpManagerDBUtil.getInstance().getAllDevicesAndID(userName));
			} else {
				widgetResponse.setResponse("devices", OpManagerDBUtil.getInstance().getAllDevicesAndID());
			}
		}	
    }
	
	@Override
	public void saveEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response) throws WidgetException {
		// The moID parameter is parsed outside the try, so a bad value throws
		// NumberFormatException instead of WidgetException.
		Long moID = new Long(request.getParameter("moID"));
		try {
			SelectQuery sq = WidgetUtil.getWidgetSQ(widgetAssocID);
			sq.addSelectColumn(new Column("WidgetMOIDDetails","*"));
			// The left join returns the association even without a WidgetMOIDDetails row, which
			// decides below between adding a new row and updating the existing one.
			sq.addJoin(new Join("WidgetAssociation", "WidgetMOIDDetails",new String[] {"ASSOCIATIONID"},new String[] {"ID"},Join.LEFT_JOIN));
			DataObject idDO = DataAccess.get(sq);
			// The time range is written into the same DataObject, so the single DataAccess.update
			// persists both it and the MOID.
			WidgetUtil.setTimeRangeInDO(idDO, request);
			Row idRow = idDO.getRow("WidgetMOIDDetails");
			if (idRow == null) { 
				idRow = new Row("WidgetMOIDDetails");
				idRow.set("ID", widgetAssocID);
				idRow.set("MOID", moID);
				idDO.addRow(idRow);
			}
			else {
				idRow.set("MOID",moID);
				idDO.updateRow(idRow);
			}
			DataAccess.update(idDO);
		}catch (DataAccessException dae) {
			throw new WidgetException(dae);
		}
	}
	
	@Override
	public boolean checkUserAccess(Long widgetAssocID, String userName) {
		return WidgetUtil.isMOIDAccessible(widgetAssocID, userName);
	}
	
	@Override
	public void associateWidget(Object widgetAssocID, Long widgetID, DataObject associationDO) throws WidgetException {

	}
	
	private void setMoIDInRequest(Long widgetAssocID, EditWidgetResponse widgetResponse) throws WidgetException {
		try {
			Row idRow = (DataAccess.get("WidgetMOIDDetails", new Criteria(new Column("WidgetMOIDDetails","ID"),widgetAssocID,QueryConstants.EQUAL)).getRow("WidgetMOIDDetails"));
			if(idRow != null) {
				widgetResponse.setResponse("selectedDevice", idRow.get("MOID"));
			} 
		} catch (DataAccessException dae) {
			throw new WidgetException(dae);
		}
	}
   
   /**
    * reportID is concatenated into the SQL as the association ID. No matching row gives
    * DataNotFoundException. Besides returning the MOID, this fills additionalRespData and the
    * request's "subTitle".
    */
   private long getMoID(WidgetParams params, WidgetResponse toRet) throws DataNotFoundException {
	   ResultSet rs = null;
	   long moID;
	   String name, className;
	   String subtitle = null;
	   String displayName,parentKey,type;
	   try {
		   String qry = "select mo.MOID,NAME,DISPLAYNAME,PARENTKEY,TYPE,CLASSNAME from ManagedObject mo,WidgetMOIDDetails wmd where mo.MOID=wmd.MOID" +
		   		" and wmd.ID="+params.reportID;
		   rs = NmsUtil.relapi.query(qry);
		   if(!rs.next()) {
			   throw new DataNotFoundException("Element not selected to show availability details.");
		   }
		   moID = rs.getLong(1);
		   name = rs.getString(2);
		   displayName = rs.getString(3);
		   parentKey = rs.getString(4);
		   type = rs.getString(5);
		   className = rs.getString(6);
	   } catch (Exception e) {
		   throw new DataNotFoundException(e);
	   } finally {
		   if(rs != null) {
			   try {rs.close();} catch (Exception e) {}
		   }
	   }
	   toRet.additionalRespData = new HashMap();
	   toRet.additionalRespData.put("source", name);
	   toRet.additionalRespData.put("displayName", displayName);
	   toRet.additionalRespData.put("type", "Device");
	   // The subtitle format is chosen by class. InetService uses the service title with the type
	   // and the parent's display name. Interfaces and IP addresses link to the interface page and
	   // set the type to Interface. UrlObject links to URL details, and any other class links to
	   // object details. Every value is HTML-escaped before it goes into markup.
	   if(className.equals("InetService")) {
			Object[] args = {escapeHtml(type),escapeHtml(OpManagerDBUtil.getInstance().getDisplayName(parentKey))};
			subtitle = MessageFormat.format(NmsUtil.GetString("webclient.widget.serviceavail.title"), args);
		} else if(className.equals("SnmpInterface") || className.equals("IpAddress")) {
			toRet.additionalRespData.put("type", "Interface");
			Object[] args = {"<a title=\"View Details\" href=\"/devices/intfdata.do?interfacename="+escapeHtml(name)+"\"><b>"+escapeHtml(displayName)+"</b></a>"};
			subtitle = MessageFormat.format(NmsUtil.GetString("webclient.widget.elmntavail.title"), args);
		} else if(className.equals("UrlObject")) {
			toRet.additionalRespData.put("type", "URL");
			// A parent key of "probe1" appends " - probe1" to the display name. A null parent key,
			// or the text "NULL" in any case, appends nothing.
			parentKey = (parentKey != null && !parentKey.equalsIgnoreCase("NULL")) ? " - "+parentKey : "";
			Object[] args = {"<a title=\"View Details\" href=\"/devices/urldetails.do?requestid=SNAPSHOT&urlName="+escapeHtml(name)+"\"><b>"+escapeHtml(displayName+parentKey)+"</b></a>"};
			subtitle = MessageFormat.format(NmsUtil.GetString("webclient.widget.elmntavail.title"), args);
		} else {
			Object[] args = {"<a title=\"View Details\" href=\"/devices/objectdetails.do?requestid=SNAPSHOT&name="+escapeHtml(name)+"\"><b>"+escapeHtml(displayName)+"</b></a>"};
			subtitle = MessageFormat.format(NmsUtil.GetString("webclient.widget.elmntavail.title"), args);
		}
	   
		params.request.setAttribute("subTitle", subtitle);
	    return moID;
   }
   
   /**
    * Replaces the five HTML-special characters and returns null for null. For example a<b"c
    * becomes a&lt;b&quot;c.
    */
   protected static String escapeHtml(String value) {
	   if (value == null) {
		   return null;
	   }
	   StringBuilder sb = new StringBuilder(value.length());
	   for (int i = 0; i < value.length(); i++) {
		   char c = value.charAt(i);
		   switch (c) {
			   case '&': sb.append("&amp;"); break;
			   case '<': sb.append("&lt;"); break;
			   case '>': sb.append("&gt;"); break;
			   case '"': sb.append("&quot;"); break;
			   case '\'': sb.append("&#39;"); break;
			   default: sb.append(c);
		   }
	   }
	   return sb.toString();
   }
   
   /**
    * The graph is a fixed 300x200 3D chart. availProps goes onto the request only when params is
    * non-null, and the six-argument overload always passes null.
    */
   public String getElementAvailability(long moId, String userName, HttpSession session, PrintWriter out, TimeObject tObj, String legend, WidgetParams params)
   {
       java.util.Properties graphProps = new java.util.Properties();
	   graphProps.put("legend", new HashMap());
	   graphProps.setProperty("deviceName",String.valueOf(moId)); 
	   graphProps.put("moId", new Long(moId));
	   graphProps.setProperty("Width","300");
	   graphProps.setProperty("Height","200");
	   graphProps.setProperty("3D","true");
	   graphProps.setProperty("Alapha","1.0");
	   graphProps.setProperty("LabelType","0");

       Properties availProps = availRepGen.getAvailData(moId,tObj);
       if(params !=null){
	      params.request.setAttribute("availProps", availProps);} //NO I18N
	   graphProps.setProperty("snapshot","yes"); 
	   graphProps.setProperty("timeRange",tObj.timeRange); 
	   String path = AvailabilityStatistics.getInstance().storeAvailAsImage(availProps,graphProps,userName,"",session,out,"");
	   
	   return path;
   }
   
   public String getElementAvailability(long moId, String userName, HttpSession session, PrintWriter out, TimeObject tObj, String legend)
   {
       return getElementAvailability(moId, userName, session, out, tObj, legend,null);
   }
   
   
   /**
    * Uses a bound parameter instead of concatenation. For SnmpInterface or IpAddress it returns
    * the IpAddress row's PARENTNODE, so the customer-site check runs against the owning device. A
    * missing IpAddress row gives DataNotFoundException.
    */
   private String getMoName(WidgetParams params) throws DataNotFoundException {
	   ResultSet rs = null;
	   PreparedStatement ps1 = null;
	   String name, className;
	   String displayName,parentKey,type;
	   
	   try {
		   String qry = "select mo.MOID,NAME,DISPLAYNAME,PARENTKEY,TYPE,CLASSNAME from ManagedObject mo,WidgetMOIDDetails wmd where mo.MOID=wmd.MOID" +
		   		" and wmd.ID=?";
		   ArrayList psStmtValues1 = new ArrayList();
		   ArrayList<Integer> psStmtValTypes1 = new ArrayList<Integer>();
		   psStmtValues1.add(params.reportID);
		   psStmtValTypes1.add(TopoDBUtil.LONG);
		   // ps1 is still null when it is passed here. The finally block closes the returned
		   // ResultSet together with ps1.
		   rs = TopoDBUtil.getInstance().getResultSet(ps1, qry, psStmtValues1, psStmtValTypes1);
		   if(!rs.next()) {
			   throw new DataNotFoundException("Element not selected to show availability details.");
		   }
		   long moID = rs.getLong(1);
		   name = rs.getString(2);
		   displayName = rs.getString(3);
		   parentKey = rs.getString(4);
		   type = rs.getString(5);
		   className = rs.getString(6);
		   
		   // interfaces and IP addresses resolve to their parent device
		   if("SnmpInterface".equals(className) || "IpAddress".equals(className))
		   {
			    ResultSet rs1 = null;
			    PreparedStatement ps2 = null;
		 	    try {
				   String qry2 = "select NAME, PARENTNODE from IpAddress where Name=?";
				   ArrayList psStmtValues2 = new ArrayList();
				   ArrayList<Integer> psStmtValTypes2 = new ArrayList<Integer>();
				   psStmtValues2.add(name);
				   psStmtValTypes2.add(TopoDBUtil.STRING);
				   rs1 = TopoDBUtil.getInstance().getResultSet(ps2, qry2, psStmtValues2, psStmtValTypes2);
				   if(!rs1.next()) {
					   throw new DataNotFoundException("Element not selected to show availability details.");
				   }
				   name = rs1.getString("PARENTNODE");
			    }
			    catch (Exception e)
			    {
			    	throw new DataNotFoundException(e);
			    }
			    finally {
					   OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs1, ps2);
				   }
		    }
	   
	   }catch(Exception e){
		   throw new DataNotFoundException(e);
	   }finally{
		   OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps1);
	   }
	   
	   return name;
   }
   
}
