/*
 * Builds and runs one SQL report of interface errors (INERRORS+OUTERRORS) and discards
 * (INDISCARDS+OUTDISCARDS) for a time range, for both the report page and the dashboard widget.
 * getQuery picks the interface data tables that cover the range, fills a per-table template, joins
 * the per-table queries with UNION ALL and wraps them in an outer query that sums again per
 * interface and device. getQuery must run before getResult on the same response object, because it
 * stores the table list in additionalRespData and getResult reads that list to bind one set of
 * parameters per table. getOrderBy supplies the dialect-specific sort and row limit for MySQL,
 * PostgreSQL and MSSQL.
 */
package com.adventnet.me.opmanager.server.reports;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.intfmonitoring.IntfDataTableHandler;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.util.GroupUserUtil;
import com.adventnet.me.opmanager.server.util.OpManagerTimeStamp;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.server.widgets.DefaultWidgetDataSource;
import com.adventnet.me.opmanager.server.widgets.EditWidgetResponse;
import com.adventnet.me.opmanager.server.widgets.WidgetException;
import com.adventnet.me.opmanager.server.widgets.WidgetParams;
import com.adventnet.me.opmanager.server.widgets.WidgetResponse;
import com.adventnet.me.opmanager.server.widgets.WidgetUtil;
import com.adventnet.me.opmanager.utils.DefaultLogger;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The class is used to fetch the interface errors and discards data from database and process it in form of <CODE> ReportResponse </CODE>
 * @see ReportResponse
 */
public class ErrorsAndDiscardsReport extends DefaultWidgetDataSource implements ReportDataSource
{

	/**
	 * Used to fill the $-placeholders in the query templates and to format counter values.
	 */
	OpManagerUtil opmUtil = OpManagerUtil.getInstance() ;

    /**
     * When false, getResult adds a formatted errors-plus-discards total after the discards column,
     * so each row has seven entries instead of six.
     */
    protected boolean errors = true;

	/**
	 * Per-table template for MySQL and PostgreSQL. $tableName is filled once per data table; the
	 * other placeholders are filled by getInitialPart. It sums the counters per interface inside
	 * the collection-time window.
	 */
	private static final String IFBLOCK = "select mo.NAME as NAME, mo.DISPLAYNAME DISPNAME,"
											+"sum($firstCol) FIRSTCOL,sum($secondCol) SECONDCOL,sum($total) TOTAL ,ipa.PARENTNODE DEVICENAME "
											+ "from SnmpInterface si INNER JOIN ManagedObject mo ON si.NAME=mo.NAME INNER JOIN IpAddress ipa ON si.NAME=ipa.NAME "
											+ "INNER JOIN $tableName comm ON mo.MOID=comm.ID AND COLLECTIONTIME BETWEEN '$startTime' AND '$endTime'" ;



	/**
	 * MSSQL form of the same template; it differs only in writing the NAME alias without AS.
	 */
	private static final String IFBLOCKMSSQL = "select mo.NAME NAME, mo.DISPLAYNAME DISPNAME, "
											+"sum($firstCol) FIRSTCOL,sum($secondCol) SECONDCOL,sum($total) TOTAL , ipa.PARENTNODE DEVICENAME "
											+"from SnmpInterface si INNER JOIN ManagedObject mo ON si.NAME=mo.NAME INNER JOIN IpAddress ipa ON si.NAME=ipa.NAME "
											+"INNER JOIN $tableName comm ON mo.MOID=comm.ID AND COLLECTIONTIME BETWEEN '$startTime' AND '$endTime'" ;

	/**
	 * Copies nothing and always reports success.
	 */
	public boolean copyAs(Object originalID,Object toCopyID,DataObject toWrite) throws ReportException
	{
		return true ;
	}

	/**
	 * method which will take the intererface packet data between the startTime and endTime and sort them according to errors and discards
	 * param Report Params
	 * @return ReportResponse The List of List containing the InterfaceName and error and discard packet's between the given time
	 */
	public ReportResponse generateReport(ReportParams params) throws DataNotFoundException
	{
		// Builds the report response in the same order as generateWidget: headers, then query,
		// then result.
		ReportResponse toRet = new ReportResponse() ;
		toRet.pageDef = "intfErrors";
		toRet.headers = getHeaders();
		// Must run before getResult, because it sets toRet.additionalRespData, which getResult
		// dereferences to bind parameters.
		String finalQry = getQuery(params, toRet);
		toRet.reportData = getResult(finalQry, params, toRet) ;
                DefaultLogger.INTF_DEBUG.printLog(Level.FINE, "ErrorsAndDiscardsReport :: generateReport : finalQry : " +finalQry);
                DefaultLogger.INTF_DEBUG.printLog(Level.FINE, "ErrorsAndDiscardsReport :: generateReport : toRet.reportData : " +toRet.reportData);
		return toRet ;
	}

	/**
	 * Method which returns the Headers of the  report
	 */
	protected ArrayList getHeaders()
	{
		// Four localized labels: device, interface, errors, discards. The rows from getResult also
		// carry two trailing name columns that have no header.
		return new ArrayList(Arrays.asList(new String[]{ NmsUtil.GetString("webclient.common.widgets.devicename"),NmsUtil.GetString("webclient.common.widgets.intfname"),NmsUtil.GetString("webclient.map.view.errors"),NmsUtil.GetString("webclient.common.widgets.discards")}));

	}

	public WidgetResponse generateWidget(WidgetParams params) throws DataNotFoundException
	{
		// A non-null login ID marks an interface-group-scoped user. Such a user must name a
		// nonzero logical group they are authorised for, or no data is returned.
		Long intfGrpLoginID = GroupUserUtil.getInstance().getIntfGroupUserLoginID();
		if ( intfGrpLoginID != null && ( params.logicalGroupId == 0 || !GroupUserUtil.getInstance().isAuthorisedIntfGroup(intfGrpLoginID,params.logicalGroupId) ) )
		{
			throw new DataNotFoundException("No authorised group for Intf Scope user");
		}

		WidgetResponse response = new WidgetResponse();
		response.forward = "Intferrors";
		// Also fills response.additionalRespData with the table list that getResult needs.
		String finalQry = getQuery(params, response);
		OpManagerLogger.printLog( 4,"WidgetID : "+params.reportID+" : "+params.name+ " Widget Query : \n" +finalQry);
		List data = getResult(finalQry, params, response) ;
		List headers = new ArrayList(Arrays.asList( new String[]{NmsUtil.GetString("webclient.common.widgets.devicename"),NmsUtil.GetString("webclient.common.widgets.intfname"),NmsUtil.GetString("webclient.map.view.errors"),NmsUtil.GetString("webclient.common.widgets.discards")}));
		// The headers go both to the JSP through the request attribute "headerList" and into the
		// response itself.
		params.request.setAttribute("headerList",headers);
		response.headers = headers;
		response.reportData = data;
		// Once the result is fetched, the table list is taken out and the extra-data map is
		// dropped before the response is returned.
		List tableNames = (List) response.additionalRespData.remove("tableNames");
		response.additionalRespData = null;
		return response;
	}

        /**
         *This Method returns EditWidgetResponse which is passed to JSON
         */
        public EditWidgetResponse showEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response, EditWidgetResponse widgetResponse) throws WidgetException
        {
                try
                {
                        // Loads the widget's stored settings into the request and response, then
                        // sends the user to the time-range edit page.
                        WidgetUtil.setValuesInRequest(widgetAssocID, request, widgetResponse);
                        widgetResponse.setPage("editTimeRange");
                        return widgetResponse ;
                }
                catch(DataAccessException e)
                {
                        throw new WidgetException(e);
                }
        }

        /**
         *This Method would save all the content which are all set in request Object
         */
        public void saveEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response) throws WidgetException
        {
                try
                {
                        // Reads the widget's stored row set, overwrites it from the request
                        // parameters, and writes it back. Any persistence failure is wrapped as a
                        // WidgetException.
                        DataObject toUpdate = DataAccess.get(WidgetUtil.getWidgetSQ(widgetAssocID));
                        WidgetUtil.setValuesinDO(toUpdate, request);
                        DataAccess.update(toUpdate);
                }
                catch(DataAccessException e)
                {
                        throw new WidgetException(e);
                }
        }

        /**
         *This Method returns the <CODE> String Query</CODE> which is to be passed to
         * <CODE> getResult</CODE> method of this Class
         */
        private String getQuery(ReportParams params, ReportResponse rr) throws DataNotFoundException
        {
                //Validations
                long startTime = params.time.startTime ;
                long endTime = params.time.endTime ;
                if(params.time.timeWindow)
                {
                        // 3888000000 ms is 45 days × 86,400,000 ms. A span of exactly 45 days
                        // passes, because the test is strictly greater than. Longer spans put a
                        // change-period message on the request and yield no data.
                        if((endTime-startTime)>(3888000000l))//More than 45days
                        {
                                params.request.setAttribute("errorMessage", NmsUtil.GetString("webclient.reports.tags.changePeriod"))  ;
                                throw new DataNotFoundException();
                        }
                }
                //Generating the table Names to be loaded
                Map tables = IntfDataTableHandler.getInstance().selectLastingTableForReports(startTime, endTime, params.time.timeWindow, true);

                // No SQL is built when no data table covers the period.
                if(tables.isEmpty())   // Case : no data tables for the given period
				throw new DataNotFoundException();
                String groupByBlock = "" ;

                List tableNamesList = IntfDataTableHandler.getInstance().getTableList(tables, false);
                // The database name chooses the template, the grouping and sorting form, and the
                // outer select.
                String dbType = PureServerUtils.getDatabaseName() ;
                System.out.println("tableNameList Errors & Discards::"+tableNamesList);

		StringBuffer queryBuf = new StringBuffer( );

                        if (dbType.equals("MYSQL") || dbType.equals("POSTGRESQL") )
			{
                                queryBuf.append(getInitialPart(params,IFBLOCK));
			}
                        else if (dbType.equals("MSSQL") )
			{
                                queryBuf.append(getInitialPart(params,IFBLOCKMSSQL));
			}
                        // With a customer set, only managed objects whose SITEID is in that
                        // customer's list are kept.
                        String customerId = (params.customerId != null) ? params.customerId.toString() : null;
                        if(customerId != null) {
                            queryBuf.append(" AND mo.SITEID in(").append(customerId).append(")");
                        }
			// The time-window block (for example, business hours) from ReportUtil is joined to the
			// collection-time condition with AND.
			StringBuffer addBuf = ReportUtil.getTimeWindowBlock(params, "COLLECTIONTIME", dbType);

			if(addBuf.length() > 0)
			{
				queryBuf.append(" AND").append(addBuf);
			}

			// A logical group selects the group filter; otherwise the category / business-view
			// filter is used. getResult binds category, business view or user name values once per
			// table, and these must line up with the placeholders this block adds.
			if(params.logicalGroupId != 0)
			{
				addBuf = ReportUtil.getCategoryAndLogicalGroupBlockPS(params, "common", "");
			}
			else
			{
				addBuf = ReportUtil.getCategoryAndBVBlockForPs(params);
			}
			
			if(addBuf.length() > 0)
			{
                                // The filter block needs the device row, so OpManagerObject is
                                // joined on the interface's parent node first.
                                queryBuf.append(" INNER JOIN OpManagerObject ON ipa.PARENTNODE=OpManagerObject.NAME").append(addBuf);
                        }

                        if (dbType.equals("MYSQL") || dbType.equals("POSTGRESQL") )
			{
				// On MySQL and PostgreSQL, each per-table part is already sorted and limited, to
				// showOnly×5 rows. With showOnly 10, each table contributes at most 50 rows before
				// the outer query applies the final limit.
				groupByBlock = " group by comm.ID,mo.NAME,mo.DISPLAYNAME,ipa.PARENTNODE " + getOrderBy(params, 5, dbType);
			}
                        else if (dbType.equals("MSSQL") )
			{
				groupByBlock = " group by comm.ID,mo.NAME,mo.DISPLAYNAME,ipa.PARENTNODE ";
			}
			
			queryBuf.append(groupByBlock);

			// The text still contains $tableName; it becomes the template for each part of the
			// union.
			String unionSelQuery = queryBuf.toString();

			Iterator it = tableNamesList.iterator();
			StringBuffer unionQueryBuf = new StringBuffer();
			String tableName;
			unionQueryBuf.append("(");

                        // The first next() assumes the list holds at least one table name.
                        unionQueryBuf.append(opmUtil.findAndReplaceAll(unionSelQuery, "\\$tableName", (tableName = it.next()
                                        .toString())));
			while (it.hasNext()) {
				// With tables A and B the result is "(query on A) UNION ALL (query on B)". The
				// outer parentheses are added just after.
				unionQueryBuf.append(") UNION ALL (").append(opmUtil.findAndReplaceAll(unionSelQuery, "\\$tableName",
                                                (tableName = it.next().toString())));
			}
			unionQueryBuf.append(")");

			String unionQuery = unionQueryBuf.toString();
			String intfTempTableSelQuery = "";
                        if (dbType.equals("MYSQL") || dbType.equals("POSTGRESQL") )
			{
                                // The outer select sums errors and discards again per interface
                                // across all tables. Its columns are, in order: device display
                                // name, interface display name, errors, discards, device NAME,
                                // interface NAME, total. getResult reads them by these positions.
                                intfTempTableSelQuery = "select mo.DISPLAYNAME DISPNAME, "
		        +"temp.DISPNAME as INTFDISPNAME,sum(FIRSTCOL) ERRTEMP, sum(SECONDCOL) DISCTEMP, mo.NAME,temp.NAME,sum(FIRSTCOL+SECONDCOL) TOTAL from ";

			}
                        else if (dbType.equals("MSSQL") )
			{
                                String topStr = " ";
				// MSSQL gets no LIMIT from getOrderBy, so a top or bottom range is capped here
				// with TOP showOnly.
				if(params.range.type != 0 && params.range.showOnly > 0)
				{
					topStr = "Top "+params.range.showOnly;
				}

				intfTempTableSelQuery = "select " + topStr+ " " +
                                " mo.DISPLAYNAME DISPNAME, temp.DISPNAME as INTFDISPNAME,sum(FIRSTCOL) ERRTEMP, sum(SECONDCOL) DISCTEMP, mo.NAME, temp.NAME,"
                                + "sum(FIRSTCOL+SECONDCOL) TOTAL from ";
			}
			// The union is aliased temp and joined to ManagedObject on the device name. The final
			// sort uses magnitude 1, so MySQL and PostgreSQL return exactly showOnly rows for a
			// top or bottom range.
			String finalQry = intfTempTableSelQuery + "(" + unionQuery + ") as temp, " +
                                "ManagedObject mo where mo.NAME=temp.DEVICENAME group by temp.NAME,mo.DISPLAYNAME,mo.NAME,temp.DISPNAME "
		                                + getOrderBy(params, 1, dbType);

                // A new map replaces any earlier extra data on the response.
                rr.additionalRespData = new HashMap();
		rr.additionalRespData.put("tableNames", tableNamesList);
                return finalQry;
        }

        /**
         * Fills the counter sums and the quoted time bounds into a template. The patterns escape
         * $, so the placeholders are matched literally rather than as a regex end anchor.
         */
        protected String getInitialPart(ReportParams params, String initBlock)
        {
                initBlock = opmUtil.findAndReplaceAll(initBlock,"\\$firstCol","INERRORS+OUTERRORS");

                initBlock = opmUtil.findAndReplaceAll(initBlock,"\\$secondCol","INDISCARDS+OUTDISCARDS");

                initBlock = opmUtil.findAndReplaceAll(initBlock,"\\$total","INERRORS+OUTERRORS+INDISCARDS+OUTDISCARDS");

                initBlock = opmUtil.findAndReplaceAll(initBlock,"\\$startTime",new OpManagerTimeStamp(params.time.startTime).toString());

                initBlock = opmUtil.findAndReplaceAll(initBlock,"\\$endTime",new OpManagerTimeStamp(params.time.endTime).toString());
                return initBlock;
	}

        /**
         * This Method will return List which object containsed in it is another object list which is passeed to
         * the JSP as the result object
         */
        private List getResult(String unionQuery, ReportParams params, ReportResponse rr)
	{
                System.out.println(" unionQuery "+unionQuery);
                List toRet = new ArrayList();
		ResultSet rs = null;
                PreparedStatement ps = null;

                Connection conn = null;
		// The choice between the report connection and the general connection depends on
		// NmsUtil.leeEnabled.
		if(NmsUtil.leeEnabled)
		{
			NmsUtil.relapi.getConnectionPool();
			conn = ConnectionPool.getInstance().getReportConnection();
		}
		else
		{
			NmsUtil.relapi.getConnectionPool();
			conn = ConnectionPool.getInstance().getConnection();
		}
                try
                {
                        // The parameter index runs across the whole union. It is not reset per
                        // table.
                        int i = 1;
                        ps = conn.prepareStatement(unionQuery);
                        if(rr.additionalRespData.get("tableNames") != null)
                        {
                                List tables = (List)rr.additionalRespData.get("tableNames") ;
                                int count = tables.size() ;

                                // one set of parameters per table in the union
                                do{
                                        // The do-while binds one set per table. Each set is
                                        // category if present, then business view if present,
                                        // otherwise user name if present. With three tables and
                                        // both category and business view set, indices 1 to 6 are
                                        // bound. With an empty list the body still runs once.
                                        if(params.category!=null)
                                        {
                                                ps.setString(i++,params.category);
                                        }

                                        if(params.bview!=null)
                                        {
                                                ps.setString(i++,params.bview);
                                        }
                                        else
                                        {
                                                if(params.userName!=null)
                                                {
                                                        ps.setString(i++,params.userName);
                                                }
					}
                        }while(--count > 0) ;
                        }
			rs = ps.executeQuery();
			List row = null ;
			while(rs.next())
			{
                                row = new ArrayList();
                                // Column positions follow the outer select. Errors and discards
                                // are read as doubles and passed through getFormattedIfSpeed
                                // before display.
                                row.add(rs.getObject(1));   //DISPNAME
                                row.add(rs.getString(2));   //INTF DISPNAME
                                row.add(OpManagerUtil.getInstance().getFormattedIfSpeed(rs.getDouble(3)));
                                row.add(OpManagerUtil.getInstance().getFormattedIfSpeed(rs.getDouble(4)));

                                if(!errors)
                                {
					// Column 7 is the outer sum of FIRSTCOL+SECONDCOL.
					row.add(OpManagerUtil.getInstance().getFormattedIfSpeed(rs.getDouble(7)));		//Total=TOTAL ERRORS + TOTAL DISCARDS
                                }

                                // Positions 5 and 6 hold the device NAME and the interface NAME
                                // selected by the outer query.
                                row.add(rs.getObject(5));   //DEVICENAME
                                row.add(rs.getObject(6));// interface name
                                toRet.add(row);
			}
		}
		catch(Exception e)
		{
                        // Any SQL failure is only printed. The caller gets whatever rows were read
                        // before it, or an empty list.
                        e.printStackTrace();
		}
		finally
		{
                        // Close failures are ignored so that the second close is still attempted.
                        try{
                                if(rs!=null)
                                rs.close();
                        }
                        catch(Exception e)
                        {
                        }
                        try{
                                if(ps!=null)
                                ps.close();
                        }
                        catch(Exception e)
                        {
                        }
                }
                return toRet ;
        }

        /**
         * Range type 1 sorts by TOTAL descending (top N), type 2 ascending (bottom N), and
         * anything else sorts by DISPNAME with no limit. N is showOnly×magnitude, written as LIMIT
         * 0, N on MySQL and LIMIT N OFFSET 0 on PostgreSQL. MSSQL only sorts, since its limit
         * comes from TOP. Any other database gets an empty string.
         */
        private String getOrderBy(ReportParams params, int magnitude, String dbType) {
                if (dbType.equals("MYSQL") )
		{
			switch(params.range.type)
			{
				case 1:
					return " order by TOTAL DESC LIMIT 0, "+(params.range.showOnly*magnitude);
				case 2:
					return " order by TOTAL LIMIT 0, "+(params.range.showOnly*magnitude);
				default :
					return " order by DISPNAME";
			}
		}
                else if(dbType.equals("MSSQL") )
		{
			switch(params.range.type)
			{
				case 1:
					return " order by TOTAL DESC";
				case 2:
					return " order by TOTAL";
				default :
					return " order by DISPNAME";
			}
		}
                else if (dbType.equals("POSTGRESQL") )
		{
			switch(params.range.type)
			{
				case 1:
					return " order by TOTAL DESC LIMIT "+(params.range.showOnly*magnitude)+" OFFSET 0";
				case 2:
					return " order by TOTAL  LIMIT "+(params.range.showOnly*magnitude)+" OFFSET 0";
				default :
					return " order by DISPNAME";
			}
		}
		else
		{
			return "";
		}
	}
}
