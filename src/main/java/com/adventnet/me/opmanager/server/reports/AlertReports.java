/*
 * Builds a paged alert report from the Alert table joined to ManagedObject, filtered by customer,
 * category, group, event type, time range, product and a stored per-report criteria block.
 * generateReport calls getData, which stores the event type in a field, runs the count query, then
 * runs the row query. Both query builders read that field. Each builder appends SQL text and
 * pushes each bind value and its type onto two parallel lists, in the same order as the
 * placeholders. ReportUtil.addPreparedStatementValues later binds them from those lists. The total
 * count travels as the first element of the result list until generateReport moves it into the
 * extra response data.
 */
package com.adventnet.me.opmanager.server.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.server.api.AlarmApiUtil;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AlertReports implements ReportDataSource {

    SeverityInfo sevInfo = SeverityInfo.getInstance();
    /**
     * Maps each header label to its column width; a LinkedHashMap keeps the labels in insertion
     * order, so columns show in the order they are put.
     */
    Map headers = null;
    /**
     * Set by getData on every run and read later by getQuery and getCountQuery, so it carries
     * state between those calls within one report run.
     */
    String[] evtType = null;

    public AlertReports() {
        headers = new LinkedHashMap();
        headers.put(NmsUtil.GetString("webclient.common.widgets.devicename"), "20%");
        headers.put(NmsUtil.GetString("webclient.common.widgets.message"), "40%");
        headers.put(NmsUtil.GetString("webclient.common.widgets.severity"), "10%");
        headers.put(NmsUtil.GetString("webclient.common.widgets.category"), "10%");
        headers.put(NmsUtil.GetString("webclient.common.widgets.alerttime"), "20%");
        // A blank sixth header with zero width, so the header map has six entries.
        headers.put("", "0%"); //ENTITY
    }

    @Override
    public ReportResponse generateReport(ReportParams params) {
        ReportResponse toRet = new ReportResponse();
        List repData = getData(params);
        toRet.reportData = repData;
        toRet.pageDef = "eventList";
        toRet.headers = headers;
        if (repData != null) {
            Map addnlMap = new HashMap();
            // getData always puts the total count string at index 0; it is copied to RECORDS here
            // and removed below, leaving only the row lists in reportData.
            addnlMap.put("RECORDS", repData.get(0));
            ArrayList skipCol = new ArrayList();
            //hide column 1 and the last column
            skipCol.add(Integer.valueOf(1));
            // Each row holds seven values; counting from zero, 6 is the raw MODTIME long and 1 is
            // ManagedObject.NAME.
            skipCol.add(Integer.valueOf(6));
            addnlMap.put("SKIPCOLUMNS", skipCol);
            repData.remove(0);
            toRet.additionalRespData = addnlMap;
        }
        return toRet;
    }

    @Override
    public boolean copyAs(final Object originalID, final Object toCopyID, final DataObject toWrite) {
        // Writes nothing to toWrite and always reports success.
        System.out.println(" copyAs method in AlertReports...");
        return true;
    }

    private List getData(final ReportParams params) {
        final List reportData = new ArrayList();
        List dataList = null;
        // Stored before the count query runs because getCountQuery and getQuery both read it. Only
        // its first element is ever bound.
        this.evtType = (String[]) params.parameterMap.get("eventType");
        // The count runs first so that, for viewAs requests, it can size the page.
        final long totalCnt = getTotalCount(params);
        if (params.parameterMap != null) {
            String viewAs = (String) params.parameterMap.get("viewAs");
            if (viewAs != null) {
                // With viewAs set, the page starts at row 1 and is as long as the total, so 230
                // matching alerts come back as one page of 230 rows on MySQL and PostgreSQL.
                params.parameterMap.put("FROM_INDEX", "1");
                params.parameterMap.put("viewLength", totalCnt + "");
            }
        }
        System.out.println("tot cnt:" + totalCnt);
        // Kept as a string at index 0; generateReport takes it from there.
        reportData.add(totalCnt + "");
        ResultSet rs = null;
        PreparedStatement ps = null;
        final ArrayList stmtValues=new ArrayList();
        final ArrayList<Integer> stmtTypes=new ArrayList();
        try {
            // getQuery fills stmtValues and stmtTypes while building the SQL, so it must run
            // before the values are bound.
            ps = NmsUtil.relapi.getConnection().prepareStatement(getQuery(params, stmtValues,stmtTypes));
            ReportUtil.addPreparedStatementValues(ps,stmtValues,stmtTypes);
            rs = ps.executeQuery();
            while (rs.next()) {
                reportData.add(dataList = new ArrayList());
                dataList.add(rs.getObject(1));
                dataList.add(rs.getObject(2));
                dataList.add(rs.getObject(3).toString());
                // The stored severity number is turned into its display name, and the category
                // text on the next line is looked up as a resource key.
                dataList.add(sevInfo.getName(rs.getInt(4)));
                dataList.add(NmsUtil.GetString(rs.getString(5)));
                // MODTIME is added twice: once formatted for display and once as the raw long.
                dataList.add(ReportUtil.getInstance().formatDefaultTime(rs.getLong(6)));
                dataList.add(rs.getLong(6));
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }finally{
	    // The result set is closed before the statement; close errors are ignored so that the
	    // other close still runs.
	    if ( rs != null ) {
		try {
		    rs.close();
		} catch ( final Exception ex ) {
		}
	    }
	    if ( ps != null ) {
		try {
		    ps.close();
		} catch ( final Exception ex ) {
		}
	    }
        }
        return reportData;
    }

    protected long getTotalCount(final ReportParams params) {
        long cnt = 0;
        ResultSet rs = null;
        PreparedStatement ps = null;
        final ArrayList stmtValues=new ArrayList();
        final ArrayList<Integer> stmtTypes=new ArrayList();
        try {
            ps = NmsUtil.relapi.getConnection().prepareStatement(getCountQuery(params,stmtValues,stmtTypes));
            ReportUtil.addPreparedStatementValues(ps,stmtValues,stmtTypes);
            rs = ps.executeQuery();
            // count(*) yields one row; if the query fails the count stays 0.
            while (rs.next()) {
                cnt = rs.getLong(1);
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
        finally{
	    if ( rs != null ) {
		try {
		    rs.close();
		} catch ( final Exception ex ) {
		}
	    }
	    if ( ps != null ) {
		try {
		    ps.close();
		} catch ( final Exception ex ) {
		}
	    }
        }
        return cnt;
    }

    protected String getQuery(final ReportParams params,final ArrayList stmtValues,final ArrayList<Integer> stmtTypes) {
        String dbType = PureServerUtils.getDatabaseName();
        // Missing paging values fall back to FROM_INDEX 1 and a page of 50. A viewLength that is
        // not a valid long also becomes 50.
        String viewLength = (String) params.parameterMap.get("viewLength");
        String startIndex=(String) params.parameterMap.get("FROM_INDEX");
        String endIndex=(String) params.parameterMap.get("TO_INDEX");
        if ( startIndex == null) {
            startIndex = "1";
        }
        if ( viewLength == null || !ReportUtil.isValidLong(viewLength)) {
            viewLength = "50";
        }
        
        int stInd = Integer.parseInt(startIndex);
        final String additionalCriteria = getAdditionalCriteria(params);
        StringBuffer queryBuf = new StringBuffer();
        // MySQL and PostgreSQL share one select and page with LIMIT later. MSSQL caps rows with
        // TOP instead.
        if ( dbType.equals("MYSQL")) {
           queryBuf.append("select ManagedObject.DISPLAYNAME,ManagedObject.NAME,Alert.MMESSAGE,Alert.SEVERITY,COALESCE(CategoryDefinition.MAPDISPLAY,Alert.CATEGORY),Alert.MODTIME,Alert.ENTITY from Alert LEFT JOIN CategoryDefinition ON CategoryDefinition.CATEGORYNAME=Alert.CATEGORY INNER JOIN ManagedObject ON Alert.SOURCE=ManagedObject.NAME");
        }else if(dbType.equals("POSTGRESQL")){
            queryBuf.append("select ManagedObject.DISPLAYNAME,ManagedObject.NAME,Alert.MMESSAGE,Alert.SEVERITY,COALESCE(CategoryDefinition.MAPDISPLAY,Alert.CATEGORY),Alert.MODTIME,Alert.ENTITY from Alert LEFT JOIN CategoryDefinition ON CategoryDefinition.CATEGORYNAME=Alert.CATEGORY INNER JOIN ManagedObject ON Alert.SOURCE=ManagedObject.NAME");
        } else if (dbType.equals("MSSQL")) {
            // TOP takes TO_INDEX when it is a valid long, else the page length; TO_INDEX 100 gives
            // "select Top 100".
            if(endIndex != null && ReportUtil.isValidLong(endIndex)){
                queryBuf.append("select Top "+ endIndex);
                
            }else{
                queryBuf.append("select Top "+ viewLength);
                
            }
            queryBuf.append(" ManagedObject.DISPLAYNAME,ManagedObject.NAME,Alert.MMESSAGE,Alert.SEVERITY,COALESCE(CategoryDefinition.MAPDISPLAY,Alert.CATEGORY),Alert.MODTIME,Alert.ENTITY from Alert LEFT JOIN CategoryDefinition ON CategoryDefinition.CATEGORYNAME=Alert.CATEGORY INNER JOIN ManagedObject ON Alert.SOURCE=ManagedObject.NAME");                
        }
        final StringBuffer customerCon = new StringBuffer();
        final String customerId = (params.customerId != null) ? params.customerId.toString() : null;
        if (customerId != null) {
            // No WHERE has been written yet, so this and the category test extend the ON condition
            // of the ManagedObject join.
            customerCon.append(" AND ManagedObject.SITEID in (").append(ReportUtil.inQueryFormation(customerId,stmtValues,stmtTypes)).append(")");
            queryBuf.append(customerCon.toString());
        }
		if ( params.category != null && !params.category.equals("")) {
			queryBuf.append(" AND Alert.CATEGORY=? ");
			stmtValues.add(params.category);
			stmtTypes.add(ReportUtil.STRING);
		}
		// Only one device restriction is used here, in priority order: logical group, then named
		// business view, then the business views mapped to the login name.
		if ( params.logicalGroupId != 0 ) {
			queryBuf.append(ReportUtil.getInstance().getLogicalGroupQuery(params,stmtValues, stmtTypes));
		} 
		//ToDo combine all these checks and make it as one 
		else if ( params.bview != null && !params.bview.equals("")) {
			queryBuf.append(" INNER JOIN GroupTable as GT ON ManagedObject.NAME=GT.MEMBERNAME AND GT.NAME=? ");
			stmtValues.add(params.bview);
			stmtTypes.add(ReportUtil.STRING);
    	} else if(params.userName != null && !params.userName.equals("")) {//get the bviView set for a user
    		queryBuf.append(" INNER JOIN GroupTable as GT ON ManagedObject.NAME=GT.MEMBERNAME INNER JOIN BusinessViewDetails on GT.NAME=BusinessViewDetails.GROUPNAME inner join USERTOBUSINESSVIEWMAPPINGS on BusinessViewDetails.ID=USERTOBUSINESSVIEWMAPPINGS.BV_ID inner join AaaLogin on AaaLogin.LOGIN_ID=USERTOBUSINESSVIEWMAPPINGS.LOGIN_ID and AaaLogin.NAME=? ");
                        stmtValues.add(params.userName);
			stmtTypes.add(ReportUtil.STRING);       
    	}	
        // The event type clause ends in AND because the time block from getTimeBlock always
        // follows it.
        queryBuf.append(" WHERE ");
        if (((this.evtType != null && !this.evtType.equals("")))) {
            queryBuf.append("EVENTTYPE =? AND ");
                            stmtValues.add(evtType[0]);
			stmtTypes.add(ReportUtil.STRING);
        }
        queryBuf.append(ReportUtil.getTimeBlock(params, "MODTIME"));
        // The product filter is added only when the helper returns non-empty text.
        final String productFilter = AlarmApiUtil.getInstance().getProductFilterAlertQuery("Alert", params.userId);
        if (!productFilter.isEmpty()) {
            queryBuf.append(" AND ").append(productFilter);
        }
        if (additionalCriteria != null) {
            queryBuf.append(" AND ").append(additionalCriteria);
        }
	
        // MSSQL paging nests three selects. The inner one takes the newest TO_INDEX rows, the
        // middle one reverses them and keeps the oldest limit rows, and the outer one sorts newest
        // first again. With FROM_INDEX 51, TO_INDEX 100 and viewLength 50: diff is 49, which is
        // not 50, so limit is 50, giving rows 51 to 100.
        if(dbType.equals("MSSQL")){            
            String mssqlQry = "";
            if(endIndex != null){
                int diff = Integer.parseInt(endIndex) - stInd;
                String limit = (diff != Integer.parseInt(viewLength)) ? Integer.toString((diff+1)) : viewLength;
                mssqlQry = "select * from (select Top "+limit+" * from ( "+ queryBuf.toString() +" ORDER BY MODTIME DESC ) as table1  ORDER BY MODTIME ) as table2 ORDER BY MODTIME DESC "; 
            }else{
                 // Without TO_INDEX, the TOP viewLength set above already caps the rows, and only
                 // the newest-first order is added.
                 mssqlQry = queryBuf.append("ORDER BY MODTIME DESC ").toString();
            }
            queryBuf = new StringBuffer();
            queryBuf.append(mssqlQry);         
        }
        
        // The one-based start index becomes a zero-based offset. FROM_INDEX 51 with viewLength 50
        // gives "limit 50,50" on MySQL and "limit 50 offset 50" on PostgreSQL, with rows in
        // ascending MODTIME.
        if ( dbType.equals("MYSQL")) {
            queryBuf.append(" ORDER BY MODTIME");
            queryBuf.append(" limit " + (--stInd) + "," + viewLength);
        } else if(dbType.equals("POSTGRESQL")){
            queryBuf.append(" ORDER BY MODTIME");
            queryBuf.append(" limit " + viewLength+ " offset " +(--stInd) );
        }
        
        System.out.println("New AlertReports queryBuf.toString() in AlertReports " + queryBuf.toString());
        return queryBuf.toString();
    }

    private String getCountQuery(final ReportParams params,final ArrayList stmtValues,final ArrayList<Integer> stmtTypes) {
        final String additionalCriteria = getAdditionalCriteria(params);
        // The count needs no category display name, so the CategoryDefinition join is left out.
        // Customer and category conditions again extend the ManagedObject ON clause.
        final StringBuffer queryBuf = new StringBuffer("select count(*) from Alert INNER JOIN ManagedObject ON Alert.SOURCE=ManagedObject.NAME ");
        final String customerId = (params.customerId != null) ? params.customerId.toString() : null;
        if (customerId != null) {
            queryBuf.append(" AND ManagedObject.SITEID in (").append(ReportUtil.inQueryFormation(customerId,stmtValues,stmtTypes)).append(")");
        }
		
		if (params.category != null && !params.category.equals("")) {
			queryBuf.append(" AND Alert.CATEGORY= ? ");
			stmtValues.add(params.category);
			stmtTypes.add(ReportUtil.STRING);
		}
		// Here a named business view takes priority over the user mapping. The user mapping is
		// skipped whenever a logical group is set.
		if ( params.bview != null && !params.bview.equals("")) {
			queryBuf.append(" INNER JOIN GroupTable as GT ON ManagedObject.NAME=GT.MEMBERNAME AND GT.NAME= ? ");
			stmtValues.add(params.bview);
			stmtTypes.add(ReportUtil.STRING);
    	} else if (params.logicalGroupId == 0 && params.userName != null && !params.userName.equals("")) {//get the bviView set for a user
    		queryBuf.append(" INNER JOIN GroupTable as GT ON ManagedObject.NAME=GT.MEMBERNAME INNER JOIN BusinessViewDetails on GT.NAME=BusinessViewDetails.GROUPNAME inner join USERTOBUSINESSVIEWMAPPINGS on BusinessViewDetails.ID=USERTOBUSINESSVIEWMAPPINGS.BV_ID inner join AaaLogin on AaaLogin.LOGIN_ID=USERTOBUSINESSVIEWMAPPINGS.LOGIN_ID and AaaLogin.NAME=? ");
    		stmtValues.add(params.userName);
    		stmtTypes.add(ReportUtil.STRING);
    	}	
        //query for device creteria
		if ( params.logicalGroupId != 0 ) {
			queryBuf.append(ReportUtil.getInstance().getLogicalGroupQuery(params,  stmtValues, stmtTypes));
		} 
        // Unlike getQuery, a logical group and a business view can both be applied here.
        queryBuf.append(" WHERE ");
        if (((this.evtType != null) && !this.evtType.equals(""))) {
            queryBuf.append("EVENTTYPE = ? AND ");
            stmtValues.add(evtType[0]);
			stmtTypes.add(ReportUtil.STRING);
        }
        final String productFilter=AlarmApiUtil.getInstance().getProductFilterAlertQuery("Alert",params.userId);
        if(!productFilter.equals("")){
            // Unlike getQuery, the product filter comes before the time block and ends with AND.
            // It adds no bind values here, so the placeholder order is unaffected.
            queryBuf.append(productFilter).append(" AND ");            
        }
        queryBuf.append(ReportUtil.getTimeBlock(params, "MODTIME"));
        if (additionalCriteria != null) {
            queryBuf.append(" AND ").append(additionalCriteria);
        }
        System.out.println("New AlertReports queryBuf.toString() in AlertReports " + queryBuf.toString());
        return queryBuf.toString();
    }
    
    private String getAdditionalCriteria(final ReportParams params) {
        try {
            // Reads the first ReportAdditionalCriteria row for this report ID. Its CRITERIABLOCK
            // text is appended as raw SQL by both query builders.
            final Row critRow = DataAccess.get("ReportAdditionalCriteria", new Criteria(new Column("ReportAdditionalCriteria", "REPORTID"), params.reportID, QueryConstants.EQUAL)).getRow("ReportAdditionalCriteria");
            if (critRow == null) {
                return null;
            }
            return (String) critRow.get("CRITERIABLOCK");
        } catch (final DataAccessException dae) {
            dae.printStackTrace();
            return null;
        }
    }
}
