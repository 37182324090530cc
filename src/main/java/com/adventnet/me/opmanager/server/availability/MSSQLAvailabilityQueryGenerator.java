/*
 * Builds SQL Server query text for availability reports: availability bands per time bucket,
 * least-available elements, overall and per-element availability, averages per bucket, and
 * per-element detail tables. The query builders read the window, time unit and source tables from
 * a TimeObject and append a filter, usually a criteria string that ends inside an open WHERE
 * clause. They then bound COLLECTIONTIME with an exclusive start and an inclusive end. Properties
 * results hold the SQL under "Query" with "TempTable" set to "NO", and sometimes a "Count". When
 * several tables feed one report, a per-table subquery is repeated under UNION ALL, either with
 * its $tableName placeholder replaced by each name or by appending each name directly, and an
 * outer query re-aggregates the sums and counts. Per-sample availability is (1 -
 * down/(down+UPTIME+.0001))*100, where down is ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE; the
 * .0001 keeps the divisor above zero for empty samples.
 */
package com.adventnet.me.opmanager.server.availability;

import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.reports.ReportParams;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.nms.util.NmsLogMgr;
import com.adventnet.nms.util.PureServerUtils;
import com.calvodex.opmanager.server.util.ExcludeDaysInReport;

import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * Overrides the base generator's query hooks using SQL Server syntax such as TOP, DatePart,
 * DATENAME and CONVERT with style 103.
 */
public class MSSQLAvailabilityQueryGenerator extends AvailabilityQueryGenerator
{
    /**
     * Produces rows of (time bucket, availability band, sample count). A single table is queried
     * directly. With several tables, each gets its own grouped subquery, the subqueries are joined
     * by UNION ALL, and their RECCOUNT values are summed per bucket and band, so a pair seen in
     * two tables still comes out as one row. "Count" records how many tables were used.
     */
    @Override
    public Properties getDistributionQuery(TimeObject tObj)
    {
        Properties p = new Properties();
        List tablesList = tObj.tablesList;
        // An empty list returns Properties with no keys at all, so getProperty("Query") on the
        // result gives null.
        if(tablesList.isEmpty()){
            return p;
        }
        Iterator it=tablesList.iterator();

        // Built once by the base class and appended right after each table name, followed by " AND
        // COLLECTIONTIME ...". It therefore has to leave an open WHERE clause, and the same text
        // is reused for every table in the union.
        String criteria=getTableAndCriteriaWithPS(tObj.groupID, tObj.reportGroup, tObj.additionalGroups, tObj.userName,tObj);
        p.setProperty("Count", ""+tablesList.size());
        if(tablesList.size()==1)
        {
            p.setProperty("TempTable","NO");
            String tableName=(String)it.next();
            StringBuffer sb = null;
            // The dashboard variant uses twelve bands: the two narrow top ones, then ten-point
            // steps below 90. CASE takes the first matching WHEN, so the thresholds must stay in
            // descending order. Example: ELEMENTDOWN 720, UPTIME 2880 and the rest zero give
            // 720/3600.0001 ≈ 0.2, so availability is just over 80 and the band is '80 - 90'.
            if(tObj.isAvailabilityDashboard){
            sb=new StringBuffer("select time,timerange,count(*) from (select "+getGroupByExpression(tableName,"COLLECTIONTIME",tObj.timeUnit)+" as time,case when ((1-((ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE)/(ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+.0001)))*100) >= 99.99 then '99.99 - 100' when ((1-((ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE)/(ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+.0001)))*100) >= 99 then '99 - 99.99' when ((1-((ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE)/(ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+.0001)))*100) >= 90 then '90 - 99' when ((1-((ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE)/(ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+.0001)))*100) >= 80 then '80 - 90' when ((1-((ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE)/(ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+.0001)))*100) >= 70 then '70 - 80' when ((1-((ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE)/(ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+.0001)))*100) >= 60 then '60 - 70' when ((1-((ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE)/(ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+.0001)))*100) >= 50 then '50 - 60'  when ((1-((ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE)/(ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+.0001)))*100) >= 40 then '40 - 50' when ((1-((ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE)/(ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+.0001)))*100) >= 30 then '30 - 40' when ((1-((ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE)/(ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+.0001)))*100) >= 20 then '20 - 30' when ((1-((ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE)/(ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+.0001)))*100) >= 10 then '10 - 20' else '0 - 10' end as timerange from "+tableName);
            }else{
            // The report variant collapses to six bands through nested CASE ... ELSE CASE, so the
            // sample from the dashboard example lands in '50 - 90' here. The five closing END
            // keywords must match the five nested CASEs.
            sb=new StringBuffer("select time,timerange,count(*) from (select "+getGroupByExpression(tableName,"COLLECTIONTIME",tObj.timeUnit)+" as time,case when ((1-(((ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE)*1.0)/(ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+.0001)))*100) >= 99.99 then '99.99 - 100' else case when ((1-(((ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE)*1.0)/(ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+.0001)))*100) >= 99 then '99 - 99.99' else case when ((1-(((ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE)*1.0)/(ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+.0001)))*100) >= 90 then '90 - 99' else case when ((1-(((ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE)*1.0)/(ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+.0001)))*100) >= 50 then '50 - 90' else case when ((1-(((ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE)*1.0)/(ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+.0001)))*100) >= 10 then '10 - 50' else '0 - 10' end end end end end as timerange from "+tableName);
            }
            // The start is exclusive and the end inclusive, so two windows that share a boundary
            // never count the same sample twice. The timestamps are quoted through toString with
            // no reformatting.
            sb.append(criteria);
            sb.append(" AND COLLECTIONTIME > '");
            sb.append(tObj.startTime.toString());
            sb.append("' AND COLLECTIONTIME <= '");
            sb.append(tObj.endTime.toString());
            sb.append("' ");
            // The base class's business-hours filter on COLLECTIONTIME is appended as returned,
            // after the closing quote and space, so it has to carry its own leading AND or be
            // empty.
            sb.append(getBusinesshourQuery(tObj,"COLLECTIONTIME"));
            // Excluded days apply only when params, its parameter map and the excludedDays entry
            // are all non-null. The entry's toString is handed to ExcludeDaysInReport, and the
            // returned text is appended directly.
            if(tObj.params != null && tObj.params.parameterMap !=null && tObj.params.parameterMap.get("excludedDays") != null)
                sb.append(ExcludeDaysInReport.getExcludeQuery(tObj.params.parameterMap.get("excludedDays").toString()));
            // Closing DISTTABLE and grouping by band and bucket yields one count per (time, band)
            // pair, ordered by bucket.
            sb.append(") as DISTTABLE group by timerange,time order by time");
            p.setProperty("Query", sb.toString());
        }
        else
        {
            p.setProperty("TempTable","NO");
           String tableName=(String)it.next();
           // Outer layer of the union: the same (time, band) pair can occur once per table, so
           // SUM(RECCOUNT) adds those counts back together.
           StringBuffer mainQuery=new StringBuffer("select time,timerange,SUM(RECCOUNT) from (");          
           StringBuffer sb=null;
           if(tObj.isAvailabilityDashboard){
             // The time expression is built with a null table because this class's
             // getGroupByExpression ignores that argument. $tableName is a literal placeholder
             // that is filled in per table below.
             sb=new StringBuffer(" (select time,timerange,count(*) as RECCOUNT from (select "+getGroupByExpression(null,"COLLECTIONTIME",tObj.timeUnit)+" as time,case when ((1-((ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE)/(ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+.0001)))*100) >= 99.99 then '99.99 - 100' when ((1-((ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE)/(ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+.0001)))*100) >= 99 then '99 - 99.99' when ((1-((ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE)/(ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+.0001)))*100) >= 90 then '90 - 99' when ((1-((ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE)/(ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+.0001)))*100) >= 80 then '80 - 90' when ((1-((ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE)/(ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+.0001)))*100) >= 70 then '70 - 80' when ((1-((ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE)/(ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+.0001)))*100) >= 60 then '60 - 70' when ((1-((ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE)/(ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+.0001)))*100) >= 50 then '50 - 60'  when ((1-((ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE)/(ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+.0001)))*100) >= 40 then '40 - 50' when ((1-((ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE)/(ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+.0001)))*100) >= 30 then '30 - 40' when ((1-((ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE)/(ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+.0001)))*100) >= 20 then '20 - 30' when ((1-((ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE)/(ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+.0001)))*100) >= 10 then '10 - 20' else '0 - 10' end as timerange from $tableName ");
           }else{
             sb=new StringBuffer(" (select time,timerange,count(*) as RECCOUNT from (select "+getGroupByExpression(null,"COLLECTIONTIME",tObj.timeUnit)+" as time,case when ((1-((ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE)/(ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+.0001)))*100) >= 99.99 then '99.99 - 100' else case when ((1-((ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE)/(ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+.0001)))*100) >= 99 then '99 - 99.99' else case when ((1-((ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE)/(ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+.0001)))*100) >= 90 then '90 - 99' else case when ((1-((ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE)/(ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+.0001)))*100) >= 50 then '50 - 90' else case when ((1-((ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE)/(ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+.0001)))*100) >= 10 then '10 - 50' else '0 - 10' end end end end end as timerange from $tableName ");
           }
           sb.append(criteria);
           sb.append(" AND COLLECTIONTIME > '");
           sb.append(tObj.startTime.toString());
           sb.append("' AND COLLECTIONTIME <= '");
           sb.append(tObj.endTime.toString());
           sb.append("' ");
           sb.append(getBusinesshourQuery(tObj,"COLLECTIONTIME"));
           if(tObj.params != null && tObj.params.parameterMap != null && tObj.params.parameterMap.get("excludedDays") != null)
              sb.append(ExcludeDaysInReport.getExcludeQuery(tObj.params.parameterMap.get("excludedDays").toString()));
           // Each per-table copy groups by time and band before the union, so each table feeds at
           // most one row per bucket and band into the outer sum.
           sb.append(") as DISTTABLE GROUP BY time,timerange)");

           // sb is not changed after this point, so every appended copy still contains $tableName.
           // Replacing across the whole buffer only affects the newest copy, because the earlier
           // copies already hold real names. Example: tables A, B and C give three subqueries for
           // A, B and C, joined by two UNION ALLs.
           mainQuery.append(sb);
           mainQuery=new StringBuffer(OpManagerUtil.getInstance().findAndReplaceAll(mainQuery.toString(),"\\$tableName",tableName));
           // The first table was consumed by it.next() above; this loop handles each remaining
           // table in list order.
           while(it.hasNext()){
               mainQuery.append(" UNION ALL ");
               mainQuery.append(sb);
               mainQuery=new StringBuffer(OpManagerUtil.getInstance().findAndReplaceAll(mainQuery.toString(),"\\$tableName",(String)it.next()));
            }
           // AVAILDISTTABLE wraps the whole union so the final grouping and ordering run once over
           // all tables.
           mainQuery.append(") as AVAILDISTTABLE GROUP BY time,timerange ORDER BY time");

            p.setProperty("Query", mainQuery.toString());
        }
        // Logs the whole Properties, SQL included, at level 4.
        NmsLogMgr.OPMMISC.log("getDistributionQuery in MSSQL::"+p,4);
        return p;
    }

    /**
     * Ranks one table's elements by average per-sample availability and keeps the ten lowest: TOP
     * 10 with avail ascending, ties broken by DISPLAYNAME. The inner query averages per ELEMENTID
     * and rounds to three decimals, and the outer query joins ManagedObject on MOID=ELEMENTID for
     * names. Example: samples of 100, 90 and 95 average to 95.000.
     */
    @Override
    protected String getLeastQueryFromSingleTable(TimeObject tObj, String tableName, String criteria){
        StringBuffer sb=new StringBuffer();

        sb.append("select Top 10 MOID,DISPLAYNAME,avail,NAME from (select ELEMENTID,ROUND(AVG((1-(((ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE)*1.0)/(ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+.0001)))*100), 3) as avail from ");
        sb.append(tableName);
        sb.append(criteria);
        sb.append(" AND COLLECTIONTIME > '");
        sb.append(tObj.startTime.toString());
        sb.append("' AND COLLECTIONTIME <= '");
        sb.append(tObj.endTime.toString()+"'");
        // The time-window block is added only when params exist and ReportUtil returns non-empty
        // text. The block carries no leading AND, so one is written here. The database name passed
        // in comes from PureServerUtils.
        if(tObj.params!=null){
          String dbName = PureServerUtils.getDatabaseName();
          StringBuffer timeWindowBlock = ReportUtil.getAvlTimeWindowBlock(tObj.params, "COLLECTIONTIME", dbName);
		  if(timeWindowBlock.length() > 0){
          	sb.append(" AND ");
          	sb.append(timeWindowBlock);
		  }
        }
        // avail is already a single value per ELEMENTID, so grouping by MOID, DISPLAYNAME, avail
        // and NAME gives one row per matched element.
        sb.append(" group by ELEMENTID) as LeastTable,ManagedObject WHERE MOID=ELEMENTID GROUP BY MOID,DISPLAYNAME,avail,NAME order by avail,DISPLAYNAME");
        NmsLogMgr.OPMMISC.log("getLeastQueryFromSingleTable in MSSQL::"+sb.toString(),4);
        return sb.toString();
    }

    /**
     * The same ranking over many tables. Per element, each table contributes a sample count and a
     * sum of per-sample availability, and the outer layer divides the summed sums by the summed
     * counts, weighting by samples. Example: table A has 2 samples summing 190 and table B has 8
     * summing 800, so the element gets 990/10 = 99.000, not 97.5, the mean of the per-table
     * averages 95 and 100.
     */
    @Override
    protected Properties getLeastQueryFromMultipleTables(TimeObject tObj,String criteria){
        StringBuffer sb=new StringBuffer();

        Iterator it=tObj.tablesList.iterator();
        // prefix holds the outer header only for the first table and becomes " UNION ALL "
        // afterwards, so the header is written once. With no tables, only the closing text is
        // produced, so at least one table is needed.
        String prefix = "select Top 10 MOID,DISPLAYNAME,avail,NAME from (select ELEMENTID,ROUND(((SUM(totalavail)*1.0)/SUM(RECCOUNT)),3) as avail from (" ;
        while(it.hasNext())
        {
            sb.append(prefix);
            sb.append("(select ELEMENTID,RECCOUNT,totalavail,avail from (select ELEMENTID,count(*) as RECCOUNT,SUM((1-(((ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE)*1.0)/(ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+.0001)))*100) as totalavail,ROUND(AVG((1-(((ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE)*1.0)/(ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+.0001)))*100), 3) as avail from ");
            sb.append((String)it.next());
            sb.append(criteria);
            sb.append(" AND COLLECTIONTIME > '");
            sb.append(tObj.startTime.toString());
            sb.append("' AND COLLECTIONTIME <= '");
            sb.append(tObj.endTime.toString()+"'");
            if(tObj.params!=null){
              String dbName = PureServerUtils.getDatabaseName();
              StringBuffer timeWindowBlock = ReportUtil.getAvlTimeWindowBlock(tObj.params, "COLLECTIONTIME", dbName);
			  if(timeWindowBlock.length() > 0){
	          	sb.append(" AND ");
	          	sb.append(timeWindowBlock);
			  }
            }
            // FirstSum closes one table's per-element sums. SecondSum, closed after the loop,
            // wraps the whole union so elements that appear in several tables are merged by the
            // outer GROUP BY ELEMENTID.
            sb.append(" group by ELEMENTID) as FirstSum )");
            prefix = " UNION ALL ";
        }
        sb.append(") as SecondSum group by ELEMENTID) as LeastTable,ManagedObject WHERE MOID=ELEMENTID GROUP BY MOID,DISPLAYNAME,avail,NAME  order by avail,DISPLAYNAME");

        Properties p = new Properties();
        p.setProperty("TempTable","NO");
        p.setProperty("Query",sb.toString());

        NmsLogMgr.OPMMISC.log("getLeastQueryFromMultipleTables in MSSQL::"+p,4);

        return p;
    }

    /**
     * One overall availability figure for the criteria across all tables. Each table yields a
     * single row holding a sample count and summed availability, and the outer query divides the
     * totals. Example: 4 samples summing 380 plus 6 summing 600 give 980/10 = 98.000. No
     * business-hour or time-window filter is added here, and "Count" is the number of tables.
     */
    @Override
    protected Properties getAvailQueryFromMultipleTables(TimeObject tObj,String criteria){
        StringBuffer sb=new StringBuffer();

        Iterator it=tObj.tablesList.iterator();
        // As in the least-available query, prefix supplies the header once and " UNION ALL " after
        // that. Each subquery closes its parenthesis right after the end time.
        String prefix = "select ROUND(((SUM(avail)*1.0)/SUM(RECCOUNT)),3) as availability from (";
        while(it.hasNext())
        {
            sb.append(prefix);
            sb.append("(select count(*) as RECCOUNT,SUM((1-(((ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE)*1.0)/(ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+.0001)))*100) as avail from ");
            sb.append(it.next());
            sb.append(criteria);
            sb.append(" AND COLLECTIONTIME > '");
            sb.append(tObj.startTime.toString());
            sb.append("' AND COLLECTIONTIME <= '");
            sb.append(tObj.endTime.toString()+"')");
            prefix = " UNION ALL ";
        }
        sb.append(") as AvailPercent");

        Properties p = new Properties();
        p.setProperty("TempTable","NO");
        p.setProperty("Count",""+tObj.tablesList.size());
        p.setProperty("Query",sb.toString());

        NmsLogMgr.OPMMISC.log("getAvailQueryFromMultipleTables in MSSQL::"+p,4);

        return p;
    }
	/**
	 * The same overall figure for one element. Each table is aliased at and filtered on
	 * at.ELEMENTID, with the moId number written straight into the text. The down terms are listed
	 * in a different order but add up to the same value as in the other queries.
	 */
	@Override
	protected Properties getAvailQueryFromMultipleTables(TimeObject tObj,long moId){
        StringBuffer sb=new StringBuffer();
        Iterator it=tObj.tablesList.iterator();
        String prefix = "select ROUND(((SUM(avail)*1.0)/SUM(RECCOUNT)),3) as availability from (";
        while(it.hasNext())
        {
            sb.append(prefix);
            sb.append("(select count(*) as RECCOUNT,SUM((1-(((ELEMENTDOWN+DEPENDENTUNAVAILABLE+PARENTDOWN)*1.0)/(ELEMENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+PARENTDOWN+.0001)))*100) as avail from ");
            sb.append(it.next());
			sb.append(" at where at.ELEMENTID=");
	 		sb.append(moId);
            sb.append(" AND COLLECTIONTIME > '");
            sb.append(tObj.startTime.toString());
            sb.append("' AND COLLECTIONTIME <= '");
            sb.append(tObj.endTime.toString()+"')");
            prefix = " UNION ALL ";
        }
        sb.append(") as AvailPercent");

        Properties p = new Properties();
        p.setProperty("TempTable","NO");
        p.setProperty("Count",""+tObj.tablesList.size());
        p.setProperty("Query",sb.toString());

        NmsLogMgr.OPMMISC.log("getAvailQueryFromMultipleTables in MSSQL::"+p,4);

        return p;
    }

    /**
     * Average availability per time bucket across tables. Despite its alias, down holds the sum of
     * per-sample availability percentages, so SUM(down)/SUM(RECCOUNT) is the sample-weighted mean
     * availability of each bucket. The first it.next() runs without a hasNext check, so the list
     * must hold at least one table or a NoSuchElementException is thrown.
     */
    @Override
    protected Properties getAverageQueryFromMultipletables(TimeObject tObj,String criteria)
    {
        Iterator it=tObj.tablesList.iterator();
        Properties p = new Properties();
        p.setProperty("TempTable","NO");

        StringBuffer mainQuery=new StringBuffer("select time,ROUND((SUM(down)/SUM(RECCOUNT)),3) from (");
        StringBuffer recurringPart= new StringBuffer(" (select "+getGroupByExpression(null,"COLLECTIONTIME",tObj.timeUnit)+" as time,count(*) as RECCOUNT,SUM((1-(((ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE)*1.0)/(ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+.0001)))*100) as down from $tableName ");
        recurringPart.append(criteria);
        recurringPart.append(" AND COLLECTIONTIME > '");
        recurringPart.append(tObj.startTime.toString());
        recurringPart.append("' AND COLLECTIONTIME <= '");
        recurringPart.append(tObj.endTime.toString());
        // GROUP BY repeats the select's time expression, because SQL Server does not accept the
        // select alias time there. Passing "$tableName" as the table has no effect, since this
        // class ignores that argument.
        recurringPart.append("' GROUP BY ");
        recurringPart.append( getGroupByExpression("$tableName","COLLECTIONTIME",tObj.timeUnit));
        recurringPart.append(")");

        mainQuery.append(recurringPart);
        // Fills the first copy with the first table. Each later copy is appended with its
        // placeholder and then filled, so each copy ends up with its own table name.
        mainQuery = new StringBuffer(OpManagerUtil.getInstance().findAndReplaceAll(mainQuery.toString(),"\\$tableName",(String)it.next()));
        while(it.hasNext())
        {
            mainQuery.append(" UNION ALL ");
            mainQuery.append(recurringPart);
            mainQuery = new StringBuffer(OpManagerUtil.getInstance().findAndReplaceAll(mainQuery.toString(),"\\$tableName",(String)it.next()));
        }
        // AVGAVAILTABLE groups the union by bucket, so a bucket present in several tables yields
        // one averaged row.
        mainQuery.append(") as AVGAVAILTABLE ");
        mainQuery.append(" GROUP BY time ORDER BY time");

        p.setProperty("Query",mainQuery.toString());
        return p;
    }

    /**
     * State percentages per time bucket for one element. Per bucket, each table yields a sample
     * count and the raw sums of each state column, and the outer query divides each summed state
     * by RECCOUNT*timeDiff, treating every sample as covering timeDiff. Example: 4 samples,
     * timeDiff 3600 and ELEMENTDOWN summing 1800 give 1800*100.0/(4*3600) = 12.500 downpercent.
     * timeDiff is pasted into the SQL as text, so it must be numeric.
     */
    @Override
    protected Properties getElementDetailQueryFromMultipletables(String elementID,TimeObject tObj,String timeDiff){
        Iterator it=tObj.tablesList.iterator();
        Properties p = new Properties();
        p.setProperty("TempTable","NO");

        StringBuffer mainQuery=new StringBuffer("select time,ROUND((SUM(down)*100.0)/(SUM(RECCOUNT)*"+timeDiff+"),3) as downpercent,ROUND((SUM(parentdown)*100.0)/(SUM(RECCOUNT)*"+timeDiff+"),3) as parentdownpercent,ROUND((SUM(depdown)*100.0)/(SUM(RECCOUNT)*"+timeDiff+"),3) as depdownpercent,ROUND((SUM(onhold)*100.0)/(SUM(RECCOUNT)*"+timeDiff+"),3) as onholdpercent,ROUND((SUM(onmain)*100.0)/(SUM(RECCOUNT)*"+timeDiff+"),3) as onmainpercent,ROUND((SUM(notmon)*100.0)/(SUM(RECCOUNT)*"+timeDiff+"),3) as notmonpercent,ROUND((SUM(uptime)*100.0)/(SUM(RECCOUNT)*"+timeDiff+"),3) as uppercent from (");
        StringBuffer recurringPart= new StringBuffer(" (select "+getGroupByExpression(null,"COLLECTIONTIME",tObj.timeUnit)+" as time,count(*) as RECCOUNT,SUM(ELEMENTDOWN) as down,SUM(PARENTDOWN) as parentdown,SUM(DEPENDENTUNAVAILABLE) as depdown,SUM(ONHOLD) as onhold,SUM(ONMAINTENANCE) as onmain,SUM(NOTMONITORED) as notmon,SUM(UPTIME) as uptime from $tableName where ELEMENTID=");
        // elementID is written as raw text after ELEMENTID=, so it has to be a plain numeric
        // literal.
        recurringPart.append(elementID);
        recurringPart.append(" AND COLLECTIONTIME > '");
        recurringPart.append(tObj.startTime.toString());
        recurringPart.append("' AND COLLECTIONTIME <= '");
        recurringPart.append(tObj.endTime.toString());
        recurringPart.append("' GROUP BY ");
        recurringPart.append(getGroupByExpression("$tableName","COLLECTIONTIME",tObj.timeUnit));
        recurringPart.append(" )");

        mainQuery.append(recurringPart);
        mainQuery = new StringBuffer(OpManagerUtil.getInstance().findAndReplaceAll(mainQuery.toString(),"\\$tableName",(String)it.next()));
        while(it.hasNext())
        {
            mainQuery.append(" UNION ALL ");
            mainQuery.append(recurringPart);
            mainQuery = new StringBuffer(OpManagerUtil.getInstance().findAndReplaceAll(mainQuery.toString(),"\\$tableName",(String)it.next()));
        }
        mainQuery.append(") as ELEMENTVAILTABLE GROUP BY time ORDER BY time");

        p.setProperty("Query",mainQuery.toString());
        return p;
    }

    /**
     * Sample counts per time bucket over all tables, summed across the union so each bucket
     * appears once. Like the average query, it reads the first table without a check, so the list
     * must not be empty.
     */
    @Override
    protected Properties getDistributionCountQueryFromMultipletables(TimeObject tObj,String criteria)
    {
        Iterator it=tObj.tablesList.iterator();
        Properties p = new Properties();
        p.setProperty("TempTable","NO");

        StringBuffer mainQuery=new StringBuffer("select time,SUM(RECCOUNT) from (");
        StringBuffer sb=new StringBuffer(" (select "+getGroupByExpression(null,"COLLECTIONTIME",tObj.timeUnit)+" as time,count(*) as RECCOUNT from $tableName ");
        sb.append(criteria);
        sb.append(" AND COLLECTIONTIME > '");
        sb.append(tObj.startTime.toString());
        sb.append("' AND COLLECTIONTIME <= '");
        sb.append(tObj.endTime.toString());
        sb.append("' GROUP BY ");
        sb.append(getGroupByExpression("$tableName","COLLECTIONTIME",tObj.timeUnit));
        sb.append(")");

        mainQuery.append(sb);
        mainQuery = new StringBuffer(OpManagerUtil.getInstance().findAndReplaceAll(mainQuery.toString(),"\\$tableName",(String)it.next()));
        while(it.hasNext())
        {
            mainQuery.append(" UNION ALL ");
            mainQuery.append(sb);
            mainQuery = new StringBuffer(OpManagerUtil.getInstance().findAndReplaceAll(mainQuery.toString(),"\\$tableName",(String)it.next()));
        }
        // DISTCOUNTTABLE lets the outer GROUP BY time add each table's per-bucket counts.
        mainQuery.append(") as DISTCOUNTTABLE GROUP BY time ORDER BY time");
        p.setProperty("Query",mainQuery.toString());

        return p;
    }

    /**
     * One row of state percentages for one element over all tables. Each table gives the raw sums
     * of all seven state columns and their total, and every percentage is divided by the summed
     * totaltime, so the seven values add up to about 100. Example: ELEMENTDOWN 60 and UPTIME 540
     * with the rest zero give totaltime 600, downpercent 10.000 and uppercent 90.000.
     */
    @Override
    protected Properties getAvailPercentQueryFromMultipletables(long moId,TimeObject tObj,String timeDiff){
        Iterator it=tObj.tablesList.iterator();
        Properties p = new Properties();
        p.setProperty("TempTable","NO");

        StringBuffer mainQuery=new StringBuffer("select ROUND((SUM(down)*100.0)/SUM(totaltime),3) as downpercent,ROUND((SUM(parentdown)*100.0)/SUM(totaltime),3) as parentdownpercent,ROUND((SUM(depdown)*100.0)/SUM(totaltime),3) as depdownpercent,ROUND((SUM(onhold)*100.0)/SUM(totaltime),3) as onholdpercent,ROUND((SUM(onmain)*100.0)/SUM(totaltime),3) as onmainpercent,ROUND((SUM(notmon)*100.0)/SUM(totaltime),3) as notmonpercent,ROUND((SUM(uptime)*100.0)/SUM(totaltime),3) as uppercent from (");
        StringBuffer recurringPart= new StringBuffer(" (select count(*) as RECCOUNT,SUM(ELEMENTDOWN) as down,SUM(PARENTDOWN) as parentdown,SUM(DEPENDENTUNAVAILABLE) as depdown,SUM(ONHOLD) as onhold,SUM(ONMAINTENANCE) as onmain,SUM(NOTMONITORED) as notmon,SUM(UPTIME) as uptime,SUM(ELEMENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+PARENTDOWN+ONHOLD+ONMAINTENANCE+NOTMONITORED) as totaltime from $tableName where ELEMENTID=");
        recurringPart.append(moId);
        recurringPart.append(" AND COLLECTIONTIME > '");
        recurringPart.append(tObj.startTime.toString());
        recurringPart.append("' AND COLLECTIONTIME <= '");
        recurringPart.append(tObj.endTime.toString());
	    recurringPart.append("'");
        // The window block is added only when params exist and params.time.timeWindow is set. That
        // flag, not the block's length, decides whether the AND is written.
        if(tObj.params != null && tObj.params.time.timeWindow){
	       recurringPart.append(" AND ");	  
		   recurringPart.append(ReportUtil.getAvlTimeWindowBlock(tObj.params,"COLLECTIONTIME",PureServerUtils.getDatabaseName()));
	    }					
        recurringPart.append(")");

        mainQuery.append(recurringPart);
        // Each copy of the template receives one table name in turn, as in the other union
        // builders.
        mainQuery = new StringBuffer(OpManagerUtil.getInstance().findAndReplaceAll(mainQuery.toString(),"\\$tableName",(String)it.next()));
        while(it.hasNext())
        {
            mainQuery.append(" UNION ALL ");
            mainQuery.append(recurringPart);
            mainQuery = new StringBuffer(OpManagerUtil.getInstance().findAndReplaceAll(mainQuery.toString(),"\\$tableName",(String)it.next()));
        }
        mainQuery.append(") as AVAILPERCENTTABLE ");

        p.setProperty("Query",mainQuery.toString());
        return p;
    }

    /**
     * Ranks elements by availability over all tables, returning each element's summed downtime and
     * its availability as summed per-sample availability divided by the summed sample count. The
     * per-table subquery selects mo.MOID, so the criteria must bring in ManagedObject under the
     * alias mo. The outer query joins ManagedObject mo again on MOID to fetch names. No TOP is
     * applied, so every matching element is returned, lowest availability first.
     */
    @Override
    protected Properties getLeastQueryFromMultipleTablesForRO(TimeObject tObj,String criteria){
        Iterator it=tObj.tablesList.iterator();
        StringBuffer mainQuery=new StringBuffer("select mo.MOID,mo.DISPLAYNAME,SUM(downtime),ROUND((SUM(avail)/SUM(RECCOUNT)),3) as availability,mo.NAME from (");
        StringBuffer recurringPart= new StringBuffer(" (select mo.MOID,count(*) as RECCOUNT,SUM(ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE) as downtime,SUM((1-((ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE)/(ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+.0001)))*100) as avail from $tableName ");
        recurringPart.append(criteria);
        recurringPart.append(" AND COLLECTIONTIME > '");
        recurringPart.append(tObj.startTime.toString());
        recurringPart.append("' AND COLLECTIONTIME <= '");
        recurringPart.append(tObj.endTime.toString());
        recurringPart.append("' group by mo.MOID )");

        mainQuery.append(recurringPart);
        // The template's placeholder is replaced for the first table here; the loop adds one
        // filled copy per remaining table.
        mainQuery = new StringBuffer(OpManagerUtil.getInstance().findAndReplaceAll(mainQuery.toString(),"\\$tableName",(String)it.next()));
        while(it.hasNext()){
            mainQuery.append(" UNION ALL ");
            mainQuery.append(recurringPart);
            mainQuery = new StringBuffer(OpManagerUtil.getInstance().findAndReplaceAll(mainQuery.toString(),"\\$tableName",(String)it.next()));
        }
        // With no availabilityRange, the outer rows are grouped per element. Otherwise the base
        // generator's getAvailabilityRangeQuery("multiple", range) supplies the text between the
        // join and ORDER BY in place of that grouping.
        if (tObj.availabilityRange == null) {
            mainQuery.append(")" +
                    " as AVAILTABLERO" +
                    " INNER JOIN ManagedObject mo ON " +
                    "AVAILTABLERO.MOID=mo.MOID " +
                    "group by mo.MOID," +
                    "mo.DISPLAYNAME,mo.NAME order by availability ");
        } else {
            mainQuery.append(")" +
                    " as AVAILTABLERO" +
                    " INNER JOIN ManagedObject mo ON " +
                    "AVAILTABLERO.MOID=mo.MOID " +
                    AvailabilityQueryGenerator.getInstance().getAvailabilityRangeQuery("multiple", tObj.availabilityRange) +
                    " order by availability ");
        }
        Properties p = new Properties();
        p.setProperty("TempTable","NO");
        p.setProperty("Query",mainQuery.toString());
        return p;
    }
    /**
     * Per-element totals of each state plus averaged availability for one table, ordered from
     * least available. getCorrectTimeObject replaces tObj first, so every later read, startTime
     * and endTime included, uses the returned object.
     */
    @Override
    protected String getDetailsQueryFromSingleTable(TimeObject tObj,String tableName, String criteria,String startTimeHour,String endTimeHour){
        StringBuffer sb=new StringBuffer();
        tObj=getCorrectTimeObject(tObj);
        sb.append("select DISPLAYNAME,mo.NAME,mo.PARENTKEY");
        sb.append(",SUM(UPTIME),SUM(ONHOLD),SUM(ONMAINTENANCE),SUM(DEPENDENTUNAVAILABLE),SUM(PARENTDOWN),SUM(ELEMENTDOWN),ROUND(AVG((1-((ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE)/(ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+.0001)))*100), 3) as avail,SUM(UPTIME+ONHOLD+ONMAINTENANCE+DEPENDENTUNAVAILABLE+PARENTDOWN+ELEMENTDOWN) as totaltime,SUM(NOTMONITORED) from ");
        sb.append(tableName);
        sb.append(criteria);
	    // A non-empty ScheduleReportFor value is placed inside IN ( ) unchanged, so it must
	    // already be a comma-separated list of SQL literals.
	    if(tObj.get("ScheduleReportFor")!=null && !((String)tObj.get("ScheduleReportFor")).equals("")){
            sb.append(" AND mo.NAME in ("+(String)tObj.get("ScheduleReportFor")+")");
        }
        // Tables whose names contain "Daily" skip the hour-of-day filter. For the others,
        // startTimeHour 9 and endTimeHour 18 keep samples from hour 9 through hour 17, because the
        // upper bound is exclusive.
        if(tableName.indexOf("Daily")==-1)
          sb.append(" AND DatePart(hour,COLLECTIONTIME) >= ").append(startTimeHour).append(" AND DatePart(hour,COLLECTIONTIME) < ").append(endTimeHour);
        sb.append(" AND COLLECTIONTIME > '");
        // Only the text before the first '.' of each timestamp is kept, which drops fractional
        // seconds. A timestamp printed without a dot is used whole.
        String[] s = tObj.startTime.toString().split("\\.");
        sb.append(s[0].toString());
        sb.append("' AND COLLECTIONTIME <= '");
        String[] e = tObj.endTime.toString().split("\\.");
        sb.append(e[0].toString());
        sb.append("' group by DISPLAYNAME,mo.NAME,mo.PARENTKEY order by avail,DISPLAYNAME");
        return sb.toString();
    }

     @Override
     protected Properties getDetailsQueryFromMultipleTables(TimeObject tObj,String criteria,  String startTimeHour,String endTimeHour)
    {
        // The multi-table form of the details query. For groups 20, 22 and 25, the criteria are
        // rebuilt here and the passed value is ignored. The select shape, the grouping and the
        // final join all depend on the group ID, and interface-shaped results are flagged with
        // intfAvail=true.
        Iterator it=tObj.tablesList.iterator();
        tObj=getCorrectTimeObject(tObj);
        StringBuffer mainQuery=new StringBuffer();
        StringBuffer recurringPart= new StringBuffer();
        String[] additionalGroups = tObj.additionalGroups;

        // The base class's WAN interface ids become the body of a PHYSMEDIA IN ( ) list in the
        // criteria for group 22 and group 20.
        String wanInterfaceIds = getWanInterfaceIds();

        // Group 22 joins each interface to its parent device and to that device's GroupTable
        // membership. The trailing ? is a parameter marker for gta.NAME.
        if (tObj.groupID == 22) {
            criteria = " , ManagedObject mo, IpAddress ipa, OpManagerObject ob, SnmpInterface si , GroupTable gta where ELEMENTID=mo.MOID AND mo.NAME=ipa.NAME AND ipa.PARENTNODE=ob.NAME AND ipa.PARENTNODE=gta.MEMBERNAME AND mo.NAME=si.NAME AND si.PHYSMEDIA in (" + wanInterfaceIds + ") AND gta.NAME=? ";
        }
        // With a user name, group 20 joins through BusinessViewDetails, USERTOBUSINESSVIEWMAPPINGS
        // and AaaLogin, so its ? marker stands for the login name. Without one, all WAN interfaces
        // qualify and no marker is left.
        if (tObj.groupID == 20) {

		    String userName = tObj.userName;
            if (userName != null) {
                criteria = " , ManagedObject mo, IpAddress ipa, SnmpInterface si, GroupTable gta, BusinessViewDetails bv, USERTOBUSINESSVIEWMAPPINGS ubv, AaaLogin aaa where ELEMENTID=mo.MOID AND mo.NAME=ipa.NAME AND ipa.PARENTNODE=gta.MEMBERNAME AND mo.NAME=si.NAME AND si.PHYSMEDIA in (" + wanInterfaceIds + ") AND gta.NAME=bv.GROUPNAME AND bv.ID=ubv.BV_ID AND ubv.LOGIN_ID=aaa.LOGIN_ID AND aaa.NAME=? ";
            } else {
                criteria = " , ManagedObject mo, IpAddress ipa, OpManagerObject ob, SnmpInterface si where ELEMENTID=mo.MOID AND mo.NAME=si.NAME AND mo.NAME=ipa.NAME AND ipa.PARENTNODE=ob.NAME AND si.PHYSMEDIA in (" + wanInterfaceIds + ")";
            }
        }
        // Group 25 follows the same two cases without the PHYSMEDIA restriction, so interfaces of
        // any media type qualify.
        if (tObj.groupID == 25) {
            String userName = tObj.userName;
            if (userName != null) {
                criteria = " , ManagedObject mo, IpAddress ipa, SnmpInterface si, GroupTable gta, BusinessViewDetails bv, USERTOBUSINESSVIEWMAPPINGS ubv, AaaLogin aaa where ELEMENTID=mo.MOID AND mo.NAME=ipa.NAME AND ipa.PARENTNODE=gta.MEMBERNAME AND mo.NAME=si.NAME AND gta.NAME=bv.GROUPNAME AND bv.ID=ubv.BV_ID AND ubv.LOGIN_ID=aaa.LOGIN_ID AND aaa.NAME=? ";
            } else {
                criteria = " , ManagedObject mo, IpAddress ipa, OpManagerObject ob, SnmpInterface si where ELEMENTID=mo.MOID AND mo.NAME=si.NAME AND mo.NAME=ipa.NAME AND ipa.PARENTNODE=ob.NAME ";
            }
        }
	    // Groups 20, 22, 25 and 53 use the interface shape, which adds the parent device name
	    // (DEVICENAME), the interface name (SNAME) and the display name to each row. All other
	    // groups sum per MOID only.
	    if(tObj.groupID !=  20 && tObj.groupID !=  22 && tObj.groupID != 25 && tObj.groupID != 53 ){
         mainQuery=new StringBuffer("select mo.DISPLAYNAME,mo.NAME,mo.PARENTKEY,SUM(uptime),SUM(onhold),SUM(onmaintenance),SUM(dependentunavailable),SUM(parentdown),SUM(downtime),ROUND((SUM(avail)/SUM(RECCOUNT)),3) as availability,SUM(totaltime),SUM(notmonitored) from (");
             recurringPart= new StringBuffer(" (select mo.MOID,count(*) as RECCOUNT,SUM(UPTIME) as uptime,SUM(ONHOLD) as onhold,SUM(ONMAINTENANCE) as onmaintenance,SUM(DEPENDENTUNAVAILABLE) as dependentunavailable,SUM(PARENTDOWN) as parentdown,SUM(ELEMENTDOWN) as downtime,SUM((1-((ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE)/(ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+.0001)))*100) as avail,SUM(UPTIME+ONHOLD+ONMAINTENANCE+DEPENDENTUNAVAILABLE+PARENTDOWN+ELEMENTDOWN) as totaltime,SUM(NOTMONITORED) as notmonitored from $tableName ");
	    }
        else{
	      mainQuery=new StringBuffer("select DISPNAME,SNAME,mo.MOID,SUM(uptime),SUM(onhold),SUM(onmaintenance),SUM(dependentunavailable),SUM(parentdown),SUM(downtime),ROUND((SUM(avail)/SUM(RECCOUNT)),3) as availability,SUM(totaltime),SUM(notmonitored),DEVICENAME,mo.DISPLAYNAME from (");
              recurringPart= new StringBuffer(" (select ipa.PARENTNODE DEVICENAME,si.NAME SNAME,mo.DISPLAYNAME DISPNAME,MOID,count(*) as RECCOUNT,SUM(UPTIME) as uptime,SUM(ONHOLD) as onhold,SUM(ONMAINTENANCE) as onmaintenance,SUM(DEPENDENTUNAVAILABLE) as dependentunavailable,SUM(PARENTDOWN) as parentdown,SUM(ELEMENTDOWN) as downtime,SUM((1-((ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE)/(ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+.0001)))*100) as avail,SUM(UPTIME+ONHOLD+ONMAINTENANCE+DEPENDENTUNAVAILABLE+PARENTDOWN+ELEMENTDOWN) as totaltime,SUM(NOTMONITORED) as notmonitored from $tableName ");
        }
       recurringPart.append(criteria);
       if (tObj.get("ScheduleReportFor") != null && !((String) tObj.get("ScheduleReportFor")).equals("")) {
            recurringPart.append(" AND mo.NAME in (" + (String) tObj.get("ScheduleReportFor") + ")");
       }
       // The first table is read here because its name decides the hour filter. That decision is
       // made once from the first table and built into the template, so it applies to every table
       // in the union.
       String tablename = (String) it.next();
       if (tablename.indexOf("Daily") == -1) {
            recurringPart.append(" AND DatePart(hour,COLLECTIONTIME) >= ").append(startTimeHour).append(" AND DatePart(hour,COLLECTIONTIME) < ").append(endTimeHour);
       }
       recurringPart.append(" AND COLLECTIONTIME > '");
       // Fractional seconds are dropped here as in the single-table form, before the bounds go
       // into the shared template.
       String[] s = tObj.startTime.toString().split("\\.");
       recurringPart.append(s[0].toString());
       recurringPart.append("' AND COLLECTIONTIME <= '");
       String[] e = tObj.endTime.toString().split("\\.");
       recurringPart.append(e[0].toString());
	   // Groups 20, 22, 25, 52 and 53 group by MOID together with the interface name, the parent
	   // node and the display name. All other groups group by MOID alone.
	   if(tObj.groupID !=  20 && tObj.groupID != 22 && tObj.groupID != 25 && tObj.groupID != 52 && tObj.groupID != 53){
         recurringPart.append("' group by mo.MOID )");
	   }
	   else{
	     recurringPart.append("' group by mo.MOID,si.NAME,ipa.PARENTNODE,mo.DISPLAYNAME )");
	   }

        mainQuery.append(recurringPart);
        mainQuery = new StringBuffer(OpManagerUtil.getInstance().findAndReplaceAll(mainQuery.toString(), "\\$tableName", tablename));
        while(it.hasNext())
        {
            mainQuery.append(" UNION ALL ");
            mainQuery.append(recurringPart);
            mainQuery = new StringBuffer(OpManagerUtil.getInstance().findAndReplaceAll(mainQuery.toString(),"\\$tableName",(String)it.next()));
        }
		Properties p = new Properties();
		// Non-interface groups join back to ManagedObject on MOID. The interface groups join on
		// DEVICENAME=mo.NAME, so mo there is the parent device, whose PARENTKEY and NAME fill the
		// row, and intfAvail is set to "true".
		if (tObj.groupID != 20 && tObj.groupID != 22 && tObj.groupID != 25 && tObj.groupID != 53) {
            mainQuery.append(") as AVAILTABLERO INNER JOIN ManagedObject mo ON AVAILTABLERO.MOID=mo.MOID group by mo.PARENTKEY,mo.MOID,mo.DISPLAYNAME,mo.NAME order by availability ");
		} else {
            mainQuery.append(") as AVAILTABLERO, ManagedObject mo where AVAILTABLERO.DEVICENAME=mo.NAME group by mo.PARENTKEY,DEVICENAME,mo.MOID,DISPNAME,SNAME,mo.DISPLAYNAME,mo.NAME order by availability ");
            p.setProperty("intfAvail","true");
        }
        p.setProperty("TempTable","NO");
        p.setProperty("Query",mainQuery.toString());
        return p;
    }

    /**
     * The table argument is never read; only the time unit picks the expression, and any unit not
     * listed falls through to the raw column.
     */
    @Override
    protected String getGroupByExpression(String table,String timeColumn, int timeUnit) {
        // only units 2 and 1 are bucketed into a month / year start timestamp; all others use the raw column
        if(timeUnit == 11 || timeUnit == 10 ){
            return timeColumn;
        }else if(timeUnit == 7 || timeUnit == 5 ){
            return timeColumn;
        }else if(timeUnit == 2 ){
            // Concatenates the year name, a '-', and characters 4 and 5 of the dd/mm/yyyy text
            // that CONVERT style 103 produces, which are the month. A fixed first-of-month
            // midnight suffix follows. Example: a timestamp on the 17th of March in year YYYY
            // becomes 'YYYY-03-01 00:00:00.000000000', so all samples of that month share one key.
            return "DATENAME(yyyy,"+timeColumn+")+'-'+substring(convert(char(20),"+timeColumn+",103),4,2)+'-01 00:00:00.000000000'";
        }else if(timeUnit == 1 ){
            // Keeps only the year, so every sample from year YYYY maps to 'YYYY-01-01
            // 00:00:00.000000000'.
            return "DATENAME(yyyy,"+timeColumn+")+'-01-01 00:00:00.000000000'";
        }
        return timeColumn;
    }

    /**
     * This returns the time details of the elements..
     */
    @Override
    protected String getDetailsQuery(TimeObject tObj,List tablesList,String criteria)
    {
        // Uses the given tablesList, not tObj.tablesList, and builds the query in three layers.
        // First, per-table sums grouped by grpByStr. Second, TEMP merged by finalGrpByStr and then
        // merged again by it in finalBlock. Third, an outer select that recomputes availability
        // from the summed totals. Example: summed ELEMENTDOWN 100 with uptime 900 gives about
        // 90.000. tObj.params is read without a null check, so it must be set.
        Iterator it = tablesList.iterator();
        
        StringBuffer sb =new StringBuffer();
        // Each group branch below fills these in as a matching set: selectPrefix for the per-table
        // select, innerQryPrefix and qryPrefix for the merge layers, and grpByStr and
        // finalGrpByStr for their GROUP BY clauses. Every selected plain column must appear in the
        // matching GROUP BY, or SQL Server rejects the query.
        String selectPrefix = "";
        String qryPrefix = "";
        String innerQryPrefix = "";
        String topStr = "";
        String grpByStr="";
        String finalGrpByStr="";
        String finalGrpByStr2 = "";
        String tempGrpByStr = "";
        String qryPrefix1="";
           String ipCriteria = "";
        String ipAddrCol = "";
        String selCols = "";
        // The row limit applies only when the range type is non-zero and showOnly is positive.
        // Example: showOnly 5 gives "Top 5", and qryPrefix supplies the space before the column
        // list.
        if(tObj.params.range.type != 0 && tObj.params.range.showOnly > 0) 
            topStr = "Top "+ tObj.params.range.showOnly;
        //this is for interface. we have to fetch the proper table columns in order to construct links.
        if(tObj.groupID == 24){
            // getInnerQryPrefix is always called with false in this method, so no inner TOP is
            // added and the limit comes only from topStr in the outermost select.
            selectPrefix = getInnerQryPrefix("TYPE,mo.NAME,mo.PARENTKEY",false,tObj.params.range.showOnly);
            qryPrefix = " TYPE,NAME,PARENTKEY";
            innerQryPrefix = "select TYPE,NAME,PARENTKEY";
            grpByStr = "group by mo.NAME,mo.PARENTKEY,TYPE ";
            finalGrpByStr = "group by NAME,PARENTKEY,TYPE ";
        } else if(tObj.groupID == 20 || tObj.groupID == 22 || tObj.groupID == 53) {//WAN
            selectPrefix = getInnerQryPrefix("DISPLAYNAME,mo.NAME,ipA.PARENTNODE",false,tObj.params.range.showOnly);
            qryPrefix = " DISPLAYNAME,NAME,PARENTNODE";
            innerQryPrefix = "select DISPLAYNAME,NAME,PARENTNODE";
            grpByStr = "group by DISPLAYNAME,mo.NAME,ipA.PARENTNODE ";
            finalGrpByStr = "group by DISPLAYNAME,NAME,PARENTNODE ";
        }else if(tObj.groupID == 23){//URL
            // The URL group writes its selectPrefix directly and includes URL. qryPrefix1, which
            // adds DNSNAME, and tempGrpByStr, which adds URL, are read only by the URL query at
            // the end.
            selectPrefix = "select DISPLAYNAME,mo.NAME,mo.PARENTKEY,URL";
            qryPrefix1 = " DISPLAYNAME,finalBlock.NAME,DNSNAME,PARENTKEY";
            qryPrefix = " DISPLAYNAME,NAME,DNSNAME";
            innerQryPrefix = "select DISPLAYNAME,NAME,PARENTKEY";
            grpByStr = "group by DISPLAYNAME,mo.NAME,mo.PARENTKEY,URL ";
            finalGrpByStr = "group by DISPLAYNAME,finalBlock.NAME,DNSNAME,PARENTKEY,URL ";
            tempGrpByStr = "group by DISPLAYNAME,NAME,PARENTKEY,URL ";
        }else if(tObj.groupID == 25){
            selectPrefix = getInnerQryPrefix("DISPLAYNAME,mo.NAME,ipA.PARENTNODE",false,tObj.params.range.showOnly);
            // selCols prefixes NAME with t1 because the outer query joins TopoObject, which also
            // has a NAME column. ipCriteria and ipAddrCol add that join and its IPADDRESS column;
            // for group 25 the join matches the parent node.
            selCols = " DISPLAYNAME,t1.NAME,PARENTNODE";
            qryPrefix = " DISPLAYNAME,NAME,PARENTNODE";
            innerQryPrefix = "select DISPLAYNAME,NAME,PARENTNODE";
            grpByStr = "group by DISPLAYNAME,mo.NAME,ipA.PARENTNODE ";
            finalGrpByStr = "group by DISPLAYNAME,NAME,PARENTNODE ";
            ipCriteria = ", TopoObject where TopoObject.NAME=parentnode";
            ipAddrCol =",IPADDRESS";
        }else if( tObj.groupID == 17 || tObj.groupID == 21 || tObj.groupID == 52){
            // Groups 17, 21 and 52 match TopoObject on the element's own NAME rather than on a
            // parent node.
            selectPrefix = getInnerQryPrefix("DISPLAYNAME,mo.NAME,mo.PARENTKEY",false,tObj.params.range.showOnly);
            selCols = " DISPLAYNAME,t1.NAME,PARENTKEY";
            qryPrefix = " DISPLAYNAME,NAME,PARENTKEY";
            innerQryPrefix = "select DISPLAYNAME,NAME,PARENTKEY";
            grpByStr = "group by DISPLAYNAME,mo.NAME,mo.PARENTKEY ";
            finalGrpByStr = "group by DISPLAYNAME,NAME,PARENTKEY ";
            ipCriteria = ", TopoObject where t1.NAME=TopoObject.NAME";
            ipAddrCol =",IPADDRESS";
        }else if( tObj.groupID == 28){
            // Group 28 selects REPORTSERVER through the alias ap, so the criteria must provide
            // that alias.
            selectPrefix = getInnerQryPrefix("DISPLAYNAME,mo.NAME,ap.REPORTSERVER",false,tObj.params.range.showOnly);
            selCols = " DISPLAYNAME,t1.NAME,REPORTSERVER";
            qryPrefix = " DISPLAYNAME,NAME,REPORTSERVER";
            innerQryPrefix = "select DISPLAYNAME,NAME,REPORTSERVER";
            grpByStr = "group by DISPLAYNAME,mo.NAME,ap.REPORTSERVER ";
            finalGrpByStr = "group by DISPLAYNAME,NAME,REPORTSERVER ";
            ipCriteria = ", TopoObject where t1.NAME=TopoObject.NAME";
            ipAddrCol =",IPADDRESS";
        }else {
            //this case is for node as well other groups.
            selectPrefix = getInnerQryPrefix("DISPLAYNAME,mo.NAME,mo.PARENTKEY",false,tObj.params.range.showOnly);
            qryPrefix = " DISPLAYNAME,NAME,PARENTKEY";
            innerQryPrefix = "select DISPLAYNAME,NAME,PARENTKEY";
            grpByStr = "group by DISPLAYNAME,mo.NAME,mo.PARENTKEY ";
            finalGrpByStr = "group by DISPLAYNAME,NAME,PARENTKEY ";
        }
        // Built once with the literal "MSSQL" as the database name and reused for every table. It
        // is appended with a leading AND only when non-empty.
        StringBuffer timeWindowBlock = ReportUtil.getAvlTimeWindowBlock(tObj.params,"COLLECTIONTIME","MSSQL");

        // The first table is written without UNION ALL and each later one with it, giving
        // parenthesised per-table selects joined in list order. With an empty list, sb stays
        // empty.
        if ( it.hasNext() )
        {
            sb.append(" ( ");
            sb.append(selectPrefix);
            sb.append(",SUM(UPTIME) AS UPTIME,SUM(ONHOLD) AS ONHOLD,SUM(ONMAINTENANCE) AS ONMAINTENANCE,SUM(DEPENDENTUNAVAILABLE) AS DEPENDENTUNAVAILABLE,SUM(PARENTDOWN) AS PARENTDOWN,SUM(ELEMENTDOWN) AS ELEMENTDOWN,SUM(NOTMONITORED) AS  NOTMONITORED,ROUND(AVG((1-((ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE)/(ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+.0001)))*100), 3) as avail,SUM(UPTIME+ONHOLD+ONMAINTENANCE+DEPENDENTUNAVAILABLE+PARENTDOWN+ELEMENTDOWN) as totaltime from ");
            sb.append(it.next());
            sb.append(criteria);
            sb.append(" AND COLLECTIONTIME > '");
            sb.append(tObj.startTime.toString());
            sb.append("' AND COLLECTIONTIME <= '");
            sb.append(tObj.endTime.toString());
            sb.append("' ");
            if(timeWindowBlock.length() > 0){
		        sb.append(" AND "+timeWindowBlock);
            }
            sb.append(grpByStr);
            sb.append(" ) ");
        }
        while ( it.hasNext() )
        {
            sb.append(" UNION ALL ( ");
            sb.append(selectPrefix);
            sb.append(",SUM(UPTIME) AS UPTIME,SUM(ONHOLD) AS ONHOLD,SUM(ONMAINTENANCE) AS ONMAINTENANCE,SUM(DEPENDENTUNAVAILABLE) AS DEPENDENTUNAVAILABLE,SUM(PARENTDOWN) AS PARENTDOWN,SUM(ELEMENTDOWN) AS ELEMENTDOWN,SUM(NOTMONITORED) AS  NOTMONITORED,ROUND(AVG((1-((ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE)/(ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+.0001)))*100), 3) as avail,SUM(UPTIME+ONHOLD+ONMAINTENANCE+DEPENDENTUNAVAILABLE+PARENTDOWN+ELEMENTDOWN) as totaltime from ");
            sb.append(it.next());
            sb.append(criteria);
            sb.append(" AND COLLECTIONTIME > '");
            sb.append(tObj.startTime.toString());
            sb.append("' AND COLLECTIONTIME <= '");
            sb.append(tObj.endTime.toString());
            sb.append("' ");
            if(timeWindowBlock.length() > 0){
		        sb.append(" AND "+timeWindowBlock);
            }
            sb.append(grpByStr);
            sb.append(" ) ");
        }
        // Interfaces (group 24) sort by TYPE and every other group by DISPLAYNAME, after any
        // availability ordering that getOrderBy adds.
        String orderByCol = "DISPLAYNAME";
        if(tObj.groupID == 24) {
            orderByCol = "TYPE";
        }
        // Only groups 25, 17, 21, 52 and 28 set selCols. For the rest it falls back to qryPrefix,
        // so the first select list is always filled.
        if (selCols == null || "".equals(selCols) || selCols.isEmpty()) {
           selCols = qryPrefix;
        }
       // The default query, kept for any group not handled by a branch below. The per-table avail
       // column is not carried upward; availability is recomputed from the summed downtime and
       // uptime columns.
       String finalQry="select "+topStr+qryPrefix+" ,uptime,  onhold, ONMAINTENANCE,  DEPENDENTUNAVAILABLE,  PARENTDOWN,  ELEMENTDOWN , NOTMONITORED, ROUND(((1-((ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE)/(ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE+uptime+.0001)))*100), 3) as avail,totaltime from"+
             "(select "+qryPrefix+", SUM(TEMP_UPTIME) as uptime, SUM(TEMP_ONHOLD) as onhold,SUM(TEMP_ONMAINTENANCE) as ONMAINTENANCE, SUM(TEMP_DEPENDENTUNAVAILABLE) as DEPENDENTUNAVAILABLE, SUM(TEMP_PARENTDOWN) as PARENTDOWN, SUM( TEMP_ELEMENTDOWN) as ELEMENTDOWN ,SUM(NOTMONITORED) as NOTMONITORED, SUM(temp_totaltime) as totaltime from (" +
             innerQryPrefix+", SUM(UPTIME) AS TEMP_UPTIME,SUM(ONHOLD) AS TEMP_ONHOLD,SUM(ONMAINTENANCE) AS TEMP_ONMAINTENANCE,SUM(DEPENDENTUNAVAILABLE) AS TEMP_DEPENDENTUNAVAILABLE,SUM(PARENTDOWN) AS TEMP_PARENTDOWN,SUM(ELEMENTDOWN) AS TEMP_ELEMENTDOWN ,SUM(totaltime) as temp_totaltime,SUM(NOTMONITORED) as NOTMONITORED from ("+sb.toString()+" ) as TEMP "+finalGrpByStr+" ) as finalBlock "+finalGrpByStr+")as t1 "+getOrderBy(tObj.params,orderByCol); 
	  // These groups select selCols plus IPADDRESS by joining TopoObject after t1 through
	  // ipCriteria.
	  if(tObj.groupID == 25 || tObj.groupID == 17 || tObj.groupID == 21 || tObj.groupID == 52){
	   finalQry="select "+topStr+ selCols+" ,uptime,  onhold, ONMAINTENANCE,  DEPENDENTUNAVAILABLE,  PARENTDOWN,  ELEMENTDOWN , NOTMONITORED, ROUND(((1-((ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE)/(ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE+uptime+.0001)))*100), 3) as avail,totaltime"+ipAddrCol+""+
              " from(select "+qryPrefix+", SUM(TEMP_UPTIME) as uptime, SUM(TEMP_ONHOLD) as onhold,SUM(TEMP_ONMAINTENANCE) as ONMAINTENANCE, SUM(TEMP_DEPENDENTUNAVAILABLE) as DEPENDENTUNAVAILABLE, SUM(TEMP_PARENTDOWN) as PARENTDOWN, SUM( TEMP_ELEMENTDOWN) as ELEMENTDOWN ,SUM(NOTMONITORED) as NOTMONITORED, SUM(temp_totaltime) as totaltime from ("+
              innerQryPrefix+", SUM(UPTIME) AS TEMP_UPTIME,SUM(ONHOLD) AS TEMP_ONHOLD,SUM(ONMAINTENANCE) AS TEMP_ONMAINTENANCE,SUM(DEPENDENTUNAVAILABLE) AS TEMP_DEPENDENTUNAVAILABLE,SUM(PARENTDOWN) AS TEMP_PARENTDOWN,SUM(ELEMENTDOWN) AS TEMP_ELEMENTDOWN ,SUM(totaltime) as temp_totaltime,SUM(NOTMONITORED) as NOTMONITORED from ("+
              sb.toString()+" ) as TEMP "+finalGrpByStr+" ) as finalBlock "+finalGrpByStr+")as t1"+ipCriteria+" "+getOrderBy(tObj.params,orderByCol);
      } else if(tObj.groupID == 28){ //resolves each report server to its device
        // mo.NAME is matched against finalBlock.REPORTSERVER with an inner JOIN, so report rows
        // whose server has no ManagedObject entry drop out of the result.
        finalQry="select "+topStr+" DEVICEDISPLAYNAME,DEVICENAME,t1.DISPLAYNAME,t1.NAME,t1.REPORTSERVER ,uptime,  onhold, ONMAINTENANCE,  DEPENDENTUNAVAILABLE,  PARENTDOWN,  ELEMENTDOWN , NOTMONITORED, ROUND(((1-((ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE)/(ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE+uptime+.0001)))*100), 3) as avail,totaltime"+ipAddrCol+""+
              " from(select mo.NAME DEVICENAME,mo.DISPLAYNAME DEVICEDISPLAYNAME,finalBlock.DISPLAYNAME,finalBlock.NAME,finalBlock.REPORTSERVER, SUM(TEMP_UPTIME) as uptime, SUM(TEMP_ONHOLD) as onhold,SUM(TEMP_ONMAINTENANCE) as ONMAINTENANCE, SUM(TEMP_DEPENDENTUNAVAILABLE) as DEPENDENTUNAVAILABLE, SUM(TEMP_PARENTDOWN) as PARENTDOWN, SUM( TEMP_ELEMENTDOWN) as ELEMENTDOWN ,SUM(NOTMONITORED) as NOTMONITORED, SUM(temp_totaltime) as totaltime from ("+
              innerQryPrefix+", SUM(UPTIME) AS TEMP_UPTIME,SUM(ONHOLD) AS TEMP_ONHOLD,SUM(ONMAINTENANCE) AS TEMP_ONMAINTENANCE,SUM(DEPENDENTUNAVAILABLE) AS TEMP_DEPENDENTUNAVAILABLE,SUM(PARENTDOWN) AS TEMP_PARENTDOWN,SUM(ELEMENTDOWN) AS TEMP_ELEMENTDOWN ,SUM(totaltime) as temp_totaltime,SUM(NOTMONITORED) as NOTMONITORED from ("+
              sb.toString()+" ) as TEMP "+finalGrpByStr+" ) as finalBlock "+"JOIN ManagedObject mo ON mo.NAME=finalBlock.REPORTSERVER group by mo.NAME,mo.DISPLAYNAME,finalBlock.DISPLAYNAME,finalBlock.NAME,finalBlock.REPORTSERVER)as t1"+ipCriteria+" "+getOrderBy(tObj.params,orderByCol);
      }else if(tObj.groupID == 24 && tObj.reportGroup != null && tObj.params.range.type == 0) {// interfaces joined to their parent device and ordered by its display name
          // With range type 0, getOrderBy returned " order by TYPE", so lastIndexOf finds that
          // text and the substring removes it. The rest of the query is wrapped, joined to
          // ManagedObject by PARENTKEY and re-sorted by the parent's display name. topStr is empty
          // in this case because the type is 0.
          finalQry = "select availTables.* from (" + finalQry.substring(0, finalQry.lastIndexOf("order by TYPE")) + ") as availTables,ManagedObject where availTables.PARENTKEY=ManagedObject.NAME order by ManagedObject.DISPLAYNAME";
      } else if(tObj.groupID == 23) { // for URL
            // URL rows: TEMP is grouped with URL through tempGrpByStr, and finalBlock is
            // left-joined to Node on PARENTKEY so rows without a Node match are kept. URL is
            // carried up to the outer select.
            finalQry = "select " + topStr + qryPrefix + " ,uptime,  onhold, ONMAINTENANCE,  DEPENDENTUNAVAILABLE,  PARENTDOWN,  ELEMENTDOWN , NOTMONITORED, ROUND(((1-((ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE)/(ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE+uptime+.0001)))*100), 3) as avail,totaltime, URL from"
                         + "(select " + qryPrefix1 + ", SUM(TEMP_UPTIME) as uptime, SUM(TEMP_ONHOLD) as onhold,SUM(TEMP_ONMAINTENANCE) as ONMAINTENANCE, SUM(TEMP_DEPENDENTUNAVAILABLE) as DEPENDENTUNAVAILABLE, SUM(TEMP_PARENTDOWN) as PARENTDOWN, SUM( TEMP_ELEMENTDOWN) as ELEMENTDOWN ,SUM(NOTMONITORED) as NOTMONITORED, SUM(temp_totaltime) as totaltime, URL from ("
                         + innerQryPrefix + ", SUM(UPTIME) AS TEMP_UPTIME,SUM(ONHOLD) AS TEMP_ONHOLD,SUM(ONMAINTENANCE) AS TEMP_ONMAINTENANCE,SUM(DEPENDENTUNAVAILABLE) AS TEMP_DEPENDENTUNAVAILABLE,SUM(PARENTDOWN) AS TEMP_PARENTDOWN,SUM(ELEMENTDOWN) AS TEMP_ELEMENTDOWN ,SUM(totaltime) as temp_totaltime,SUM(NOTMONITORED) as NOTMONITORED,URL from (" 
                         + sb.toString() + " ) as TEMP " + tempGrpByStr + " ) as finalBlock left join Node on finalBlock.PARENTKEY=Node.NAME "+finalGrpByStr + ")as t1 " + getOrderBy(tObj.params, orderByCol);
            
      }
      
      return finalQry;
    }
    
    /**
     * Range type 1 sorts by availability descending, type 2 ascending, and any other type only by
     * the column. Example: type 2 with DISPLAYNAME gives " order by avail,DISPLAYNAME". Combined
     * with topStr, type 1 keeps the most available rows and type 2 the least.
     */
    protected String getOrderBy(ReportParams params, String orderByCol){
        switch(params.range.type){
        case 1:
            return " order by avail DESC,"+orderByCol;
        case 2:
            return " order by avail,"+orderByCol;
        default :
             return " order by "+orderByCol;      
    }
    }
    
    /**
     * With the flag set, the limit is ten times showOnly: showOnly 5 gives "select Top 50 "
     * followed by the columns. Without the flag, only the select keyword and the columns are
     * emitted. Both forms end with a space.
     */
    protected String getInnerQryPrefix(String selecCol,boolean isIncludeOrderBy,int showOnly) {
        if(isIncludeOrderBy) {
            return "select Top "+(showOnly*10)+" "+selecCol+" ";
        }else {
            return "select "+selecCol+" ";
        }
    }
    }
