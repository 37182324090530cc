/*
 * Builds the data for a per-category infrastructure widget and edits its settings. generateWidget
 * runs one SQL statement that, for each category definition, counts devices, alerts and devices
 * with status below 5, optionally narrowed by customer, business view or logical groups, and user,
 * and turns each row into a Properties entry. When none of the view, group or user filters is set,
 * it appends summary entries for URL monitors and two IPSLA monitor types, each built from its own
 * query. It then reads the hide-empty setting into the request and uses it to filter the list.
 * showEdit loads the category order and hide flag for the editor, and saveEdit writes back the
 * category order, the default business view, the default logical group and the hide flag.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.ipsla.IpslaQueryGenerator;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.apminteg.IT360Util;
import com.adventnet.me.opmanager.server.reports.DataNotFoundException;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.UserUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.opmanager.extranet.remote.services.noc.CustomerHandler;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Widget data source. Besides the keys listed below, entries may carry "siteId" when the server
 * role is 1, and the URL and IPSLA entries also carry "redirectTo".
 */
public class InfrastructureView extends DefaultWidgetDataSource{
	
	/*Properties	- name 			- category Name
	 * 				- displayName	- category Display name
	 * 				- total			- total count of devices
	 * 				- error			- total in error
	 * 				- alarms		- alerts count
	 * 				- status		- minimum status
	 * 				- tipDisplay	- Display Message
	 * */

	public WidgetResponse generateWidget(WidgetParams wParams) throws DataNotFoundException {
		// Failures while building or running the category query are printed and swallowed, so a
		// broken query still returns a response. That response holds whatever rows were built,
		// plus any monitor entries.
		WidgetResponse widgetResponse = new WidgetResponse();
		// customerId is non-null exactly when wParams.customerId is set. That decides both whether
		// the SITEID placeholders are appended and whether they are bound, so the two checks must
		// stay in step.
		String customerId= wParams.customerId != null ? wParams.customerId.toString() : null;
		List cateList=new ArrayList();;
		ResultSet resultSet=null;
		PreparedStatement prparedStatement = null;
		try
		{
			// Every CategoryDefinition row is listed and left-joined to two per-category
			// aggregates, so a category with no matching devices still appears with null TOTALDEV,
			// ERRDEV, STATUS and ALERTS. Columns are read by position below, so reordering this
			// select list means changing the getString/getObject indexes.
			StringBuffer query = new StringBuffer("select CATEGORYNAME,MAPDISPLAY,MAPNAME,TOTALDEV,ERRDEV,STATUS,ALERTS from CategoryDefinition cd LEFT JOIN " +
												"(select oo.CATEGORY,count(distinct(oo.NAME)) as TOTALDEV,count(al.ID) as ALERTS from OpManagerObject oo INNER JOIN ManagedObject mo on mo.NAME = oo.NAME ");
			// The site condition follows the ON clause of the ManagedObject join, so it narrows
			// that inner join rather than a WHERE clause. Its one placeholder takes the customer
			// id as a long.
			if(customerId!=null){
				query.append(" and mo.SITEID in(?)");
			}
			// The business view and logical group filters exclude each other. When bview is set,
			// the group join is not appended and the bind loop binds no group ids.
			if(wParams.bview!=null){
				query.append(getBusinessViewQuery());
			}else if(wParams.logicalGroupId != 0){
				query.append(getLogicalGroupQuery(wParams));
			}
			// The user filter does not depend on the view or group choice and can combine with
			// either.
			if(wParams.userName!=null){
				query.append(getUserQuery());
			}
			// TotalDevs counts distinct device names per category, so a device with several alerts
			// counts once in TOTALDEV. ALERTS counts the joined Alert rows with SEVERITY below 5.
			// For example, one device with three such alerts gives TOTALDEV 1 and ALERTS 3.
			query.append(" LEFT JOIN Alert al ON oo.NAME=al.SOURCE AND SEVERITY<5 group by oo.CATEGORY) as TotalDevs ON cd.CATEGORYNAME=TotalDevs.CATEGORY LEFT JOIN" +
							" (select CATEGORY,min(STATUS) as STATUS,count(*) as ERRDEV from OpManagerObject oo INNER JOIN ManagedObject mo on oo.NAME=mo.NAME and STATUS<5");
			// FailedDevs repeats the same filter sequence, so it needs the same placeholders in
			// the same order. It yields the count and the minimum STATUS of devices with STATUS
			// below 5 per category.
			if(wParams.customerId != null){
				query.append(" and SITEID = ? ");
			}
			if(wParams.bview != null){
				query.append(getBusinessViewQuery());
			}else if(wParams.logicalGroupId != 0){
				query.append(getLogicalGroupQuery(wParams));
			}
			if(wParams.userName != null){
				query.append(getUserQuery());
			}
            //MSP - Central
            if (NmsUtil.isMSPCentral && wParams.customerId != null && !"".equals(String.valueOf(wParams.customerId).trim()))
            {
                String mspCentral = "";
                if ("-1".equals(String.valueOf(wParams.customerId))) {
                    mspCentral = CustomerHandler.getInstance().getCustomerFilter("mo");
                }
                else {
                    mspCentral = CustomerHandler.getInstance().getCustomerFilter("mo", Long.valueOf(wParams.customerId));
                }
                query.append(mspCentral + " ");
            }
			// The last placeholder ties InfraWidgetDetails to this widget association, so LEVEL
			// reflects the order saveEdit stored for this widget. Categories without a stored
			// level still join, with a null LEVEL.
			query.append(" group by CATEGORY) as FailedDevs ON cd.CATEGORYNAME=FailedDevs.CATEGORY LEFT JOIN InfraWidgetDetails as iw ON cd.CATEGORYID=iw.CATEGORYID and iw.ASSOCIATIONID=?"); 
			query.append(" order by LEVEL,cd.CATEGORYID");
            NmsUtil.relapi.getConnectionPool();
	    	Connection con  = ConnectionPool.getInstance().getRestAPIConnection();
			prparedStatement = con.prepareStatement(query.toString());
			// The bind order here must match the order the placeholders were appended above. Each
			// of the two subqueries takes the customer id, then one id per selected logical group
			// when no business view is set, else the business view name, then the user name. The last placeholder is the
			// InfraWidgetDetails association id. Adding a filter to the query means adding its
			// bind at the matching position in both passes.
			int m=1;
				// the parameters appear twice, once for each sub query
				for(int s=0;s<2;s++){
					if(customerId!=null){
						prparedStatement.setLong(m++, wParams.customerId);
					}
					if(wParams.bview == null && wParams.logicalGroupId != 0){
						// Group ids are parsed with Long.valueOf, so a non-numeric entry throws
						// and the catch below swallows it. The number of binds must equal the
						// placeholders from getLogicalGroupQuery. Both split selectedGroupIds on
						// ",", so "3,7" gives two placeholders and two binds in each pass.
						List<String> list = Arrays.asList(wParams.selectedGroupIds.split(","));
						for(String group : list){
							prparedStatement.setLong(m++, Long.valueOf(group));
						}
					}
					if(wParams.bview != null){
						prparedStatement.setString(m++, wParams.bview);
					}
					if(wParams.userName != null){
						prparedStatement.setString(m++, wParams.userName);
					}
				}
			// reportID fills the InfraWidgetDetails association placeholder. With customer,
			// business view and user all set, each pass binds three values, so this bind lands at
			// index 7.
			prparedStatement.setLong(m++, wParams.reportID);
			resultSet = APIDBUtil.getInstance().getResultSet(prparedStatement);
            OpManagerLogger.printLog(4, "WidgetID : " + wParams.reportID + " : " + wParams.name + " Widget Query : \n" + query.toString());
	    	// Each Properties entry is added to cateList before it is filled, so it stays in the
	    	// list even if filling it throws part way.
	    	while(resultSet.next()){
	    		Properties infraProps = new Properties();
				cateList.add(infraProps);

				infraProps.setProperty("name",resultSet.getString(1));
				infraProps.setProperty("displayName",NmsUtil.GetString(resultSet.getString(2)));
                
                // When the server role is 1, each entry gets a siteId, "0" when no customer is
                // set. This reassigns the local customerId, which the query no longer uses at this
                // point.
                if(NmsUtil.getServerRole() == 1)
                {
                    if(wParams.customerId == null)
                    {
                        customerId = "0";
                    }else
                    {
                        customerId = wParams.customerId.toString();
                    }
                    infraProps.setProperty("siteId",customerId);
                }
				// A null TOTALDEV means the left join found no device for the category. The else
				// branch then fills zeros and the "no devices" tip, and the hide-empty filter
				// later drops the entry because total is "0".
				Object total   = resultSet.getObject(4);
				if(total!=null)
				{
					infraProps.setProperty("total",total.toString());
					
	    			// A null ERRDEV means no device in the category had status below 5, so error
	    			// becomes "0" and the tip uses the none-in-error text. For example, total 12
	    			// with ERRDEV 3 gives "Total devices 12, 3 in error" after localisation.
	    			Object temp = resultSet.getObject(5);
					if(temp!=null)
					{
						infraProps.setProperty("error",temp.toString());
						infraProps.setProperty("tipDisplay",MessageFormat.format(NmsUtil.GetString("Total devices {0}, {1} in error"),total,temp));
	    			}
					else
					{
						infraProps.setProperty("error","0");
						infraProps.setProperty("tipDisplay",MessageFormat.format(NmsUtil.GetString("Total devices {0}, none in error"),total));
					}
					
					temp = resultSet.getObject(6);
					// Status falls back to "5" and alarms to "0" when their aggregates are null.
					infraProps.setProperty("status",(temp != null)? temp.toString() : "5");

					temp = resultSet.getObject(7);
					infraProps.setProperty("alarms",(temp != null)? temp.toString() : "0");  //Alert count
	    		}
	    		else
				{
	    			infraProps.setProperty("total","0");
	    			infraProps.setProperty("error","0");
	    			infraProps.setProperty("alarms","0");
	    			infraProps.setProperty("status","5");
	    			infraProps.setProperty("tipDisplay", NmsUtil.GetString("webclient.widget.infra.nodevices"));
				}
			}

		}catch(Exception e){
			e.printStackTrace();
		}
		finally
		{
			// The result set and statement are released here even when the query or row handling
			// fails.
			OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(resultSet, prparedStatement);
		}
		// Monitor entries are added only for the unfiltered widget, because their queries apply no
		// view, group or user filter. The URL entry is also skipped on IT360 and MSP editions.
		if(wParams.userName == null && wParams.bview == null && wParams.logicalGroupId == 0){
			if(!IT360Util.isIT360 && !NmsUtil.isMSPEdition) {
				cateList.add(fetchURLMonitorData(wParams));
			}
			cateList.add(fetchIPSLAMonitorData("WAN RTT Monitor",wParams));
			cateList.add(fetchIPSLAMonitorData("VoIP Monitor",wParams));
		}
		// This must run before the next line, which reads the hideCategory request attribute this
		// call sets.
		updateHideEmptyCategory(wParams,widgetResponse);
		String isEmptyCategoryHide = wParams.request.getAttribute("hideCategory").toString();
		List toRet = null;
		// When hiding is on, entries whose total is exactly "0" are left out of reportData. The
		// cateList request attribute still gets the full list, empty categories included.
		if("true".equals(isEmptyCategoryHide)){
			toRet = new ArrayList();
			Iterator itr = cateList.iterator();
			while(itr.hasNext()){
				Properties prop = (Properties) itr.next();
				if(!"0".equals(prop.getProperty("total"))){
					toRet.add(prop);
				}
			}
		}else{
			toRet = cateList;
		}
		widgetResponse.reportData = toRet;
		wParams.request.setAttribute("cateList",cateList);
		widgetResponse.forward="CategoryList";
		return widgetResponse;
	}
	/**
	 * Builds an inner join that keeps only devices belonging to any of the selected logical
	 * groups. DISTINCT gives one row per MOID, so a device in two selected groups does not add
	 * extra rows to the device counts.
	 */
	private String getLogicalGroupQuery(WidgetParams wParams){
    	StringBuffer buff = new StringBuffer();
    	buff.append(" INNER JOIN (SELECT DISTINCT ManagedObject.MOID as MANAGEDID from ManagedObject INNER JOIN LOGICALGROUPTODEVICE as LGD ON ManagedObject.MOID=LGD.MOID "
    			+ " INNER JOIN LOGICALGROUP LG ON LG.GROUPID=LGD.GROUPID and LG.GROUPID IN ( ");
    	List list = Arrays.asList(wParams.selectedGroupIds.split(","));
    	// Emits one "?," per comma-separated id. For "3,7" this gives "?,?,", and the trim below
    	// turns it into "IN ( ?,? )".
    	for(int i=0; i<list.size(); i++){
    		buff.append("?,");
    	}
    	buff.setLength(buff.length()-1);
    	buff.append(" )) as GroupMO ON mo.MOID=GroupMO.MANAGEDID ");
    	return buff.toString();
	}
	private String getBusinessViewQuery(){
		StringBuffer buff = new StringBuffer();
		// Matches business view members by device name, with the view name as the single
		// placeholder.
		buff.append(" INNER JOIN GroupTable GT ON MO.NAME=GT.MEMBERNAME AND GT.NAME=? ");
		return buff.toString();
	}
	
	private String getUserQuery(){
		StringBuffer buff = new StringBuffer();
		// Restricts devices to members of business views mapped to the named login. The chain runs
		// through GroupTable, BusinessViewDetails and the user-to-view mapping, with the login
		// name as the single placeholder.
		buff.append(" inner join GroupTable on oo.NAME=GroupTable.MEMBERNAME " +
                    "inner join BusinessViewDetails on GroupTable.NAME=BusinessViewDetails.GROUPNAME " +
                    "inner join USERTOBUSINESSVIEWMAPPINGS on BusinessViewDetails.ID=USERTOBUSINESSVIEWMAPPINGS.BV_ID " +
                    "inner join AaaLogin on AaaLogin.LOGIN_ID=USERTOBUSINESSVIEWMAPPINGS.LOGIN_ID and AaaLogin.NAME=? ");
		return buff.toString();
	}
    
    /**
     * Reads this widget's hideCategory row from AddnlReportParams and publishes it in two places.
     * The request attribute is a string read by generateWidget. additionalRespData gets the stored
     * value, or Boolean false when the row or its value is missing. Exceptions are printed and not
     * rethrown.
     */
    private void updateHideEmptyCategory(WidgetParams wParams, WidgetResponse widgetResponse){
        try{
            SelectQuery sqi2 = new SelectQueryImpl(new Table("AddnlReportParams"));
            sqi2.addSelectColumn(new Column("AddnlReportParams","*"));
            sqi2.setCriteria(new Criteria(new Column("AddnlReportParams","ID"),wParams.reportID,QueryConstants.EQUAL)
            .and(new Column("AddnlReportParams","KEYCOLUMN"),"hideCategory",QueryConstants.EQUAL));
            DataObject addProps =DataAccess.get(sqi2);
            Row addPropsRow = addProps.getRow("AddnlReportParams");
            widgetResponse.additionalRespData = new HashMap();
            if(addPropsRow == null || addPropsRow.get("VALUECOLUMN") == null){ //show the Categories by Default
                wParams.request.setAttribute("hideCategory", "false");
                widgetResponse.additionalRespData.put("hideCategory", false); //Show by Default
            }
            else{
                widgetResponse.additionalRespData.put("hideCategory", addPropsRow.get("VALUECOLUMN"));
                wParams.request.setAttribute("hideCategory", addPropsRow.get("VALUECOLUMN").toString());
            }
        }catch(Exception e){
            e.printStackTrace();
        }
	}

	/**
	 * Builds one entry for URL monitors from its own query over ManagedObject rows of class
	 * UrlObject. The result columns are total, error count, alerts, then minimum status; status
	 * and alerts come in the opposite order to the category query.
	 */
	public Properties fetchURLMonitorData(WidgetParams wParams) {
		Properties infraProps = new Properties();
		
		infraProps.setProperty("name","URL");
		infraProps.setProperty("displayName","URLs");
        if(NmsUtil.getServerRole() == 1){
            Long customerId = wParams.customerId;
            if(customerId == null){
                customerId = 0L;
            }
            infraProps.setProperty("siteId", String.valueOf(customerId));
        }
		infraProps.setProperty("redirectTo","URL");
		ResultSet resultSet=null;
		try{
			resultSet = NmsUtil.relapi.query(getQueryForUrlMonitorData(wParams));
			// The query ends with "where TOTALM!=0", so no row comes back when there are no URL
			// monitors. The else branch then supplies zeros and its own hint message.
			if(resultSet.next()){
				String total = Long.toString(resultSet.getLong(1));
				infraProps.setProperty("total",total);
				
				Object temp = resultSet.getObject(2);
				if(temp!=null){
					infraProps.setProperty("error", temp.toString());
					infraProps.setProperty("tipDisplay", MessageFormat.format(NmsUtil.GetString("webclient.widget.infra.totalmonitors"), total, temp.toString()));
				}	else{
					infraProps.setProperty("error","0");
					infraProps.setProperty("tipDisplay",MessageFormat.format(NmsUtil.GetString("webclient.widget.infra.monitors.noerror"),total));
    			}

    			temp = resultSet.getObject(3);
    			infraProps.setProperty("alarms",(temp != null)? temp.toString() : "0");

				temp = resultSet.getObject(4);
				infraProps.setProperty("status",(temp != null)? temp.toString() : "5");
			}
			else{
				infraProps.setProperty("total","0");
    			infraProps.setProperty("error","0");
    			infraProps.setProperty("alarms","0");
    			infraProps.setProperty("status","5");
    			infraProps.setProperty("tipDisplay", NmsUtil.GetString("webclient.devices.snapshot.urlmonitor.asso"));
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		finally{
			try {
				if (resultSet!=null) {
					resultSet.close();
				}
            } catch (Exception e) {
            }
		}
		return infraProps;
	}

	/**
	 * Builds the URL summary as one literal SQL string with no placeholders, which is why it runs
	 * through relapi.query. The two branches differ only in how the constant 'URL' category, used
	 * to join the two subqueries, is produced. For customer 4 it adds " and mo.SITEID = 4" to the
	 * totals part and "and SITEID = 4" to the error part.
	 */
	private String getQueryForUrlMonitorData(WidgetParams wParams) {
        StringBuffer query = null;
		if(PureServerUtils.getDatabaseName().equalsIgnoreCase("postgresql")) {
            query = new StringBuffer("select TOTALM,ERRM,ALERTS,STATUS from (select concat('URL') as CATEGORY,count(distinct(NAME)) as TOTALM,count(al.ID) as ALERTS from " +
					"ManagedObject mo LEFT JOIN Alert al ON mo.NAME=al.SOURCE AND SEVERITY<5 where CLASSNAME='UrlObject' AND PARENTKEY='NULL' AND TYPE='URL'");
            if(wParams.customerId != null)
			{
				query.append(" and mo.SITEID = ").append(wParams.customerId);
			}
			query.append(") as TotalU LEFT JOIN " +
					"(select concat('URL') as CATEGORY,min(STATUS) as STATUS,count(NAME) as ERRM from ManagedObject where CLASSNAME='UrlObject' AND PARENTKEY='NULL' AND TYPE='URL' AND STATUS<5 ");
			// No leading space is needed here because the preceding fragment ends with "STATUS<5
			// ".
			if(wParams.customerId != null)
			{
				query.append("and SITEID = ").append(wParams.customerId);
			}
			query.append(") as ErrU ON TotalU.CATEGORY=ErrU.CATEGORY where TOTALM!=0");
		} else {
			query = new StringBuffer("select TOTALM,ERRM,ALERTS,STATUS from (select 'URL' as CATEGORY,count(distinct(NAME)) as TOTALM,count(al.ID) as ALERTS from " +
					"ManagedObject mo LEFT JOIN Alert al ON mo.NAME=al.SOURCE AND SEVERITY<5 where CLASSNAME='UrlObject' AND PARENTKEY='NULL' AND TYPE='URL'");
            if(wParams.customerId != null)
			{
				query.append(" and mo.SITEID = ").append(wParams.customerId);
			}
			query.append(") as TotalU LEFT JOIN " +
					"(select 'URL' as CATEGORY,min(STATUS) as STATUS,count(NAME) as ERRM from ManagedObject where CLASSNAME='UrlObject' AND PARENTKEY='NULL' AND TYPE='URL' AND STATUS<5 ");
			if(wParams.customerId != null)
			{
				query.append("and SITEID = ").append(wParams.customerId);
			}
			query.append(") as ErrU ON TotalU.CATEGORY=ErrU.CATEGORY where TOTALM!=0");
		}
			return query.toString();
		
	}

	/**
	 * Builds an entry with the same shape and column order as the URL entry, but its SQL comes
	 * from IpslaQueryGenerator for the given monitor type and customer. displayName is the
	 * localised type name plus "s".
	 */
	public Properties fetchIPSLAMonitorData(String monitorType,WidgetParams wParams) {
		Properties infraProps = new Properties();
		infraProps.setProperty("name",monitorType);
		infraProps.setProperty("displayName",NmsUtil.GetString(monitorType+"s"));
		// In server role 1 with no customer, the 0 substituted below also reaches the query
		// generator. Otherwise the generator gets wParams.customerId as it is, possibly null.
		Long customerId = wParams.customerId;
        if(NmsUtil.getServerRole() == 1){
            if(customerId == null)
            {
                customerId = 0L;
            }
            infraProps.setProperty("siteId", String.valueOf(customerId));
        }
		// "VOIP" is the default target, replaced by "WANRTT" only for the exact type string "WAN
		// RTT Monitor".
		infraProps.setProperty("redirectTo","VOIP");
        if(monitorType.equals("WAN RTT Monitor")){
            infraProps.setProperty("redirectTo","WANRTT");
        }
		ResultSet resultSet = null;
		try{
			String qry=IpslaQueryGenerator.getInstance().getInfrastructureViewData(monitorType,customerId);
			resultSet = NmsUtil.relapi.query(qry);
			if(resultSet.next()){
				String total = Long.toString(resultSet.getLong(1));
				
				infraProps.setProperty("total",total);
				
				Object temp = resultSet.getObject(2);
				
				if(temp!=null){
					infraProps.setProperty("error", temp.toString());
					infraProps.setProperty("tipDisplay", MessageFormat.format(NmsUtil.GetString("webclient.widget.infra.totalmonitors"), total, temp.toString()));
				}else{
					infraProps.setProperty("error","0");
					infraProps.setProperty("tipDisplay",MessageFormat.format(NmsUtil.GetString("webclient.widget.infra.monitors.noerror"), total));
    			}

    			temp = resultSet.getObject(3);
    			infraProps.setProperty("alarms",(temp != null)? temp.toString() : "0");

				temp = resultSet.getObject(4);
				infraProps.setProperty("status",(temp != null)? temp.toString() : "5");
			}
			else{
				infraProps.setProperty("total","0");
    			infraProps.setProperty("error","0");
    			infraProps.setProperty("alarms","0");
    			infraProps.setProperty("status","5");
    			// With no row, the tip is formatted with the raw monitor type rather than the
    			// localised display name.
    			infraProps.setProperty("tipDisplay", MessageFormat.format(NmsUtil.GetString("webclient.widget.infra.monitortype"), monitorType));
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		finally{
			try {
				if (resultSet!=null) {
					resultSet.close();
				}
            } catch (Exception e) {
            }
		}
		return infraProps;
	}

	/**
	 * Fills the edit page data: every category with its display name in stored order, the hide
	 * flag as a string, and the business view and logical group taken from the widget's
	 * association record. DataAccessException from the queries is wrapped in WidgetException,
	 * while errors in the logical group step are printed and ignored.
	 */
	public EditWidgetResponse showEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response,EditWidgetResponse widgetResponse) throws WidgetException{
        try {
			widgetResponse.setPage("editInfraView");
			SelectQuery sq = new SelectQueryImpl(new Table("CategoryDefinition"));
			sq.addSelectColumn(new Column("CategoryDefinition","*"));
			sq.addSelectColumn(new Column("InfraWidgetDetails","*"));
			// The association id sits in the join condition, not a WHERE clause, so categories
			// without a stored level for this widget are still listed. Sorting by LEVEL then
			// CATEGORYID matches the order generateWidget uses.
			sq.addJoin(new Join("CategoryDefinition","InfraWidgetDetails",new Criteria(new Column("CategoryDefinition","CATEGORYID"),
				new Column("InfraWidgetDetails","CATEGORYID"),QueryConstants.EQUAL).and(new Column("InfraWidgetDetails","ASSOCIATIONID"),widgetAssocID,QueryConstants.EQUAL),Join.LEFT_JOIN));
			sq.addSortColumn(new SortColumn(new Column("InfraWidgetDetails","LEVEL"),true));
			sq.addSortColumn(new SortColumn(new Column("CategoryDefinition","CATEGORYID"),true));
			DataObject levelDO =DataAccess.get(sq);
			List levelList = new ArrayList();
			for(Iterator it = levelDO.getRows("CategoryDefinition");it.hasNext();)
			{
				Row r = (Row)it.next();
				Properties p = new Properties();
				p.setProperty("catid",r.get("CATEGORYID").toString());
				p.setProperty("catname",NmsUtil.GetString(r.get("MAPDISPLAY").toString()));
				levelList.add(p);
			}
			
            SelectQuery sqi2 = new SelectQueryImpl(new Table("AddnlReportParams"));
            sqi2.addSelectColumn(new Column("AddnlReportParams","*"));
            sqi2.setCriteria(new Criteria(new Column("AddnlReportParams","ID"),widgetAssocID,QueryConstants.EQUAL)
            .and(new Column("AddnlReportParams","KEYCOLUMN"),"hideCategory",QueryConstants.EQUAL));
            DataObject addProps =DataAccess.get(sqi2);
            Row addPropsRow = addProps.getRow("AddnlReportParams");
			// A missing row or null value gives "false", the same default updateHideEmptyCategory
			// applies.
			if(addPropsRow != null && addPropsRow.get("VALUECOLUMN") != null){
				widgetResponse.setResponse("hideCategory",addPropsRow.get("VALUECOLUMN").toString());
			}
			else{
				widgetResponse.setResponse("hideCategory","false");
			}
            widgetResponse.setResponse("levelList",levelList);
            
            DataObject widgetDO = getWidgetSQ(widgetAssocID);
            
            //Set Business View
            WidgetUtil.setBVInRequest(widgetDO, request, widgetResponse);	
            
            //To get the Logical Group in Report
			try {
				// Logical group data is added only for admin users.
				if(UserUtil.getInstance().isAdminUser()) {
					WidgetUtil.setLogicalGroupInRequest(widgetDO,widgetResponse);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
            
			return widgetResponse;
		} catch (DataAccessException e) {
			throw new WidgetException(e);
		}
	}

    /**
     * Loads the WidgetAssociation row with its Widget and its optional ReportDefaultBV and
     * ReportDefaultLogicalGroup rows. All three are left joins, so missing defaults do not drop
     * the association row. saveBV and saveLogicalGroup edit this DataObject and write it back.
     */
    private DataObject getWidgetSQ(Long widgetAssocID) throws DataAccessException {
        SelectQuery sqi = new SelectQueryImpl(new Table("WidgetAssociation"));
        sqi.addSelectColumn(new Column("WidgetAssociation","*"));
        sqi.addSelectColumn(new Column("Widget","*"));
        sqi.addSelectColumn(new Column("ReportDefaultBV","*"));
        sqi.addSelectColumn(new Column("ReportDefaultLogicalGroup","*"));
        sqi.addJoin(new Join("WidgetAssociation","Widget",new String[]{"WIDGETID"},new String[]{"WIDGETID"},Join.LEFT_JOIN));
        sqi.addJoin(new Join("WidgetAssociation","ReportDefaultBV",new String[]{"ASSOCIATIONID"},new String[]{"REPORTID"},Join.LEFT_JOIN));
        sqi.addJoin(new Join("WidgetAssociation","ReportDefaultLogicalGroup",new String[]{"ASSOCIATIONID"},new String[]{"REPORTID"},Join.LEFT_JOIN));
        sqi.setCriteria(new Criteria(new Column("WidgetAssociation","ASSOCIATIONID"),widgetAssocID,QueryConstants.EQUAL));
        return DataAccess.get(sqi);
    }
    
    /**
     * Reads the business view id from the "bview" parameter, treating blank or missing as 0. A 0
     * deletes an existing default or adds nothing. A non-zero id updates or creates the
     * ReportDefaultBV row with that id and its looked-up name. A non-numeric value throws
     * NumberFormatException, which saveEdit does not wrap.
     */
    private void saveBV(Long widgetAssocID, HttpServletRequest request) throws DataAccessException{
        Long bview = 0L;
        String bvID = request.getParameter("bview");
        if(bvID != null && !bvID.trim().equals("")) {
            bview = Long.valueOf(bvID);
        }
        
        DataObject dObj = getWidgetSQ(widgetAssocID);
        // Passing the association row picks the ReportDefaultBV row tied to it, or null when the
        // left join found none.
        Row repDefBVRow = dObj.getRow("ReportDefaultBV", dObj.getRow("WidgetAssociation"));
        
        if(repDefBVRow != null){
            if(bview != 0){
                repDefBVRow.set("MOID", bview);
                repDefBVRow.set("BVNAME", MODBUtil.getInstance().getMONameForId(bview));
                dObj.updateRow(repDefBVRow);    
            }
            else{
                dObj.deleteRow(repDefBVRow);
            }
        }else{
            if(bview != 0){
                repDefBVRow = new Row("ReportDefaultBV");
                // A new row takes REPORTID from the "widgetID" request parameter, not from
                // widgetAssocID.
                repDefBVRow.set("REPORTID", Long.valueOf(request.getParameter("widgetID")));
                repDefBVRow.set("MOID", bview);
                repDefBVRow.set("BVNAME", MODBUtil.getInstance().getMONameForId(bview));
                dObj.addRow(repDefBVRow);
            }
        }
        DataAccess.update(dObj);
    }
    
    /**
     * Same pattern as saveBV, using the "logicalGroup" parameter and the LOGICALGROUPID column.
     */
    private void saveLogicalGroup(Long widgetAssocID, HttpServletRequest request) throws DataAccessException{
        Long groupID = 0L;
        String groupId = request.getParameter("logicalGroup");
        if(groupId != null && !groupId.trim().equals("")) {
            groupID = Long.valueOf(groupId);
        }
        
        DataObject dObj = getWidgetSQ(widgetAssocID);
        Row repDefLogicalGroupRow = dObj.getRow("ReportDefaultLogicalGroup", dObj.getRow("WidgetAssociation"));
        
        if(repDefLogicalGroupRow != null){
            if(groupID != 0){
                repDefLogicalGroupRow.set("LOGICALGROUPID", groupID);
                dObj.updateRow(repDefLogicalGroupRow);
            }
            else{
                dObj.deleteRow(repDefLogicalGroupRow);
            }
        }else{
            if(groupID != 0){
                repDefLogicalGroupRow = new Row("ReportDefaultLogicalGroup");
                repDefLogicalGroupRow.set("REPORTID", Long.valueOf(request.getParameter("widgetID")));
                repDefLogicalGroupRow.set("LOGICALGROUPID", groupID);
                dObj.addRow(repDefLogicalGroupRow);
            }
        }
        DataAccess.update(dObj);
    }
    
	/**
	 * Saves, in this order, the category levels, the default business view, the default logical
	 * group and the hide flag, each through its own DataAccess.update call. catIdSorted must be a
	 * comma-separated id list. If it is missing, split throws NullPointerException, and a
	 * non-numeric id throws NumberFormatException; neither is wrapped.
	 */
	public void saveEdit(Long widgetAssocID, HttpServletRequest request,HttpServletResponse response)throws WidgetException {
		String catIDs = request.getParameter("catIdSorted");
		String hideOption = request.getParameter("categoryHideOption");
		// Any value other than exactly "true", including a missing one, is stored as "false".
		if(hideOption == null || !hideOption.equals("true")){
			hideOption = "false";
		}
		String[] catIDStrArr =  catIDs.split(",");
		List catIDList = new ArrayList();
		for(int i=0;i<catIDStrArr.length;i++)
		{
			catIDList.add(new Long(catIDStrArr[i]));
		}
		Long [] catIDArr = (Long[])catIDList.toArray(new Long[0]);
		
		try {
			// Loads all InfraWidgetDetails rows of this association once, then filters them in
			// memory for each category.
			DataObject levelDO =DataAccess.get("InfraWidgetDetails",new Criteria(new Column("InfraWidgetDetails","ASSOCIATIONID"),widgetAssocID,QueryConstants.EQUAL));
			// Each category's level is its position in catIdSorted. For "4,1,9", category 4 gets
			// level 0, category 1 gets 1 and category 9 gets 2. Existing rows are updated and
			// missing ones added; rows for categories not in the list are left as they are.
			for(int i=0;i<catIDArr.length;i++)
			{
				Iterator itr = levelDO.getRows("InfraWidgetDetails",new Criteria(new Column("InfraWidgetDetails","CATEGORYID"),catIDArr[i],QueryConstants.EQUAL));
				if(itr.hasNext())
				{
					Row r = (Row)itr.next();
					r.set("LEVEL",new Integer(i));
					levelDO.updateRow(r);
				}
				else
				{
					Row r = new Row("InfraWidgetDetails");
					r.set("ASSOCIATIONID",widgetAssocID);
					r.set("CATEGORYID",catIDArr[i]);
					r.set("LEVEL",new Integer(i));
					levelDO.addRow(r);
				}
			}
			DataAccess.update(levelDO);
            saveBV(widgetAssocID, request);
            saveLogicalGroup(widgetAssocID, request);
			DataObject hideDo =DataAccess.get("AddnlReportParams",new Criteria(new Column("AddnlReportParams","ID"),widgetAssocID,QueryConstants.EQUAL));
			// Picks this widget's hideCategory row from the loaded rows, updating it if present
			// and adding it otherwise.
			Iterator itr2 = hideDo.getRows("AddnlReportParams",new Criteria(new Column("AddnlReportParams","ID"),widgetAssocID,QueryConstants.EQUAL).and(new Column("AddnlReportParams","KEYCOLUMN"),"hideCategory",QueryConstants.EQUAL));
			if(itr2.hasNext())
			{
				Row r = (Row)itr2.next();
				r.set("VALUECOLUMN",hideOption);
				hideDo.updateRow(r);
			}
			else
			{
				Row r = new Row("AddnlReportParams");
				r.set("ID",widgetAssocID);
				r.set("KEYCOLUMN","hideCategory");
				r.set("VALUECOLUMN",hideOption);
				hideDo.addRow(r);
			}
			DataAccess.update(hideDo);
		} catch (DataAccessException e) {
			throw new WidgetException(e);
		}
	}
}
