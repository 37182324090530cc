/*
 * Supplies outage report rows. constructQuery builds a per-database SQL string for one instance,
 * optionally limited to a user's or business view's agents, and ReportingAPI runs it over the
 * requested period. convertToCustomDatas then turns each count and failure percentage into
 * success, failure, total and average columns. The query text and its bound values travel
 * together, with stmtValues and stmtTypes filled in the same order as the ? placeholders, and a
 * header row is put first only when data comes back.
 */
package com.adventnet.me.opmanager.server.report;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsLogMgr;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OutageReportDataSource implements JRDataSourceProvider {

  TopoAPI tapi;
  /**
   * Read once per instance; constructQuery builds queries only for "MYSQL" and "MSSQL".
   */
  String dbType = PureServerUtils.getDatabaseName();

    public OutageReportDataSource() {
	OpManagerLogger.printLog(4,"OutageReportDataSource");
	tapi = (TopoAPI) NmsUtil.getAPI("TopoAPI");
    }
    
    /**
     * Reads the StartDate and EndDate lists plus the InstanceName, Range, userName and bview
     * settings from reqProps. Any exception is printed, and the rows held at that point are
     * returned, an empty Vector if none.
     */
    public Vector getResultVector(Properties reqProps) {
	Vector rows = new Vector();
	ResultSet rs=null;
	try {
	    String query;
	    String kpbsNeeded = reqProps.getProperty("KPBSNEEDED");
		ArrayList startTimeList=(ArrayList)reqProps.get("StartDate");
		ArrayList endTimeList = (ArrayList)reqProps.get("EndDate");
		
		long startTime=ReportUtil.getTime(startTimeList, false);
		long endTime=ReportUtil.getTime(endTimeList, true);
	    
	    boolean isKpbsNeeded = false;
	    if(kpbsNeeded!=null && kpbsNeeded.trim().equals("true"))isKpbsNeeded=true;
	    
	    ArrayList stmtValues=new ArrayList();
	    ArrayList<Integer> stmtTypes = new ArrayList<Integer>();
	    query=constructQuery(reqProps,stmtValues,stmtTypes);
	    rows = ReportingAPI.getInstance().getResultVector(query,startTime,endTime,stmtValues,stmtTypes);		    
	    if(rows !=null && rows.size() >0) {
		rows =  convertToCustomDatas(rows);
		Vector columnNames = new Vector();
		columnNames.add("Name");
		columnNames.add("Success");
		columnNames.add("Failure");
		columnNames.add("Total");
		columnNames.add("Avg");
		rows.add(0,columnNames);
	    }

	} catch(Exception e) {
	    e.printStackTrace();
	}
	finally{
		try {
			if(rs!=null){
				rs.close();
				}
			}catch(Exception e){}
	}
	return rows;
    }
    
    public Vector getHTMLReports(Properties reqProps) {
	return null;
    }

    /**
     * Each input row must hold name, count and percentage first. The two removes both take index
     * 1, so they consume count and then percentage from the input row itself. The percentage is
     * truncated and failures use integer division: total 7 at 42.9 gives 42, so failure is
     * 7*42/100 = 2 and success is 5.
     */
    private Vector convertToCustomDatas(Vector dataVector) {
	Vector ret = new Vector();
	Enumeration enu = dataVector.elements();
	while(enu.hasMoreElements()) {
	    Vector rowData = (Vector)enu.nextElement();
	    int total = Integer.parseInt(rowData.remove(1).toString());
	    int percen = (int)Float.parseFloat(rowData.remove(1).toString());
	    int failure = 0;
	    if(percen > 0)failure = (total*percen)/100;
	    int success = total - failure;
	    Vector newRowData = new Vector();
	    newRowData.addElement(rowData.elementAt(0));
	    newRowData.addElement(String.valueOf(success)); 
	    newRowData.addElement(String.valueOf(failure));
	    newRowData.addElement(String.valueOf(total));
	    newRowData.addElement(String.valueOf(percen));
	    ret.add(newRowData);
	}
	return ret;
    }
    

  /**
   * Builds the query and appends its one bound value, the instance name, to stmtValues and
   * stmtTypes. A non-empty bview other than "All" replaces the user's agent list. Returns null for
   * databases other than MYSQL and MSSQL, and $tableName stays as literal text in the string.
   */
  private String constructQuery(Properties reqProps,ArrayList stmtValues,ArrayList<Integer> stmtTypes)
  {
	
	  String range = reqProps.getProperty("Range");
	    String instanceName = reqProps.getProperty("InstanceName");
	    String userName = reqProps.getProperty("userName");
	    
	    String bview = reqProps.getProperty("bview");
	    String agentStr = null;
	    
	    String replace="";
	    // Only MSSQL queries use this prefix. "Bottom_5" becomes "Bottom 5", then "Top 5", while
	    // sorting comes from the rangeQuery suffix appended after order by percentage.
	    if(range!=null){
	    	replace=range.replaceAll("_"," ");
	    	if(replace.indexOf("Bottom")!=-1){
	    		replace=replace.replaceAll("Bottom","Top");
	    	}
	    	replace=getTopClause(replace);
	    }
	    
	    if(userName!= null) {
			agentStr = ReportQueryUtil.getAgentsForUser(userName);
	    }
	    
	    if(bview!=null && (!bview.equals("")) && (!bview.equals("All"))) {
	    	agentStr=ReportQueryUtil.getAgentsForBusinessView(bview);
	    }
	    String rangeQuery=ReportUtil.getRangeQuery(range);
	    
	    String query=null;
	    if(agentStr==null){
	    	if(dbType.equals("MYSQL")){
				// val-abs(val) is 2*val for negative val and 0 otherwise, so percentage is minus
				// the average negative part times 100; four rows with val -1, -1, 1, 1 give 50.
				query="select DISPLAYNAME, count(*), -(avg(val-abs(val))/2) * 100 as percentage, AGENT from $tableName, PolledData p, OpManagerObject o, ManagedObject mo where mo.NAME = o.NAME and o.name=p.agent and pollid=p.id and instance= ? group by(pollid) order by percentage "+rangeQuery;
				stmtValues.add(instanceName);
				stmtTypes.add(ReportUtil.STRING);
			}else if(dbType.equals("MSSQL")){
				query="select "+replace+" DISPLAYNAME, count(*), -(avg(val-abs(val))/2) * 100 as percentage, AGENT from "+"$tableName"+", PolledData p, OpManagerObject o, ManagedObject mo where mo.NAME = o.NAME and o.name=p.agent and pollid=p.id and instance= ? group by DISPLAYNAME, pollid order by percentage "+rangeQuery;
				stmtValues.add(instanceName);
				stmtTypes.add(ReportUtil.STRING);
			}
	    }else{
	    	if(dbType.equals("MYSQL")){
				query="select DISPLAYNAME, count(*), -(avg(val-abs(val))/2) * 100 as percentage, AGENT from $tableName, PolledData p, OpManagerObject o, ManagedObject mo where mo.NAME = o.NAME and o.name=p.agent and pollid=p.id and instance= ? and agent in ("+agentStr+") group by(pollid) order by percentage "+rangeQuery;
				stmtValues.add(instanceName);
				stmtTypes.add(ReportUtil.STRING);
			}else if(dbType.equals("MSSQL")){
				query="select "+replace+" DISPLAYNAME, count(*), -(avg(val-abs(val))/2) * 100 as percentage, AGENT from "+"$tableName"+", PolledData p, OpManagerObject o, ManagedObject mo where mo.NAME = o.NAME and o.name=p.agent and pollid=p.id and instance= ? and agent in ("+agentStr+") group by DISPLAYNAME, pollid order by percentage "+rangeQuery;
				stmtValues.add(instanceName);
				stmtTypes.add(ReportUtil.STRING);
			}    
	    }
	    NmsLogMgr.REPORTS.log("OutageReportDataSource Query:"+query,4);
	  return query;
  }

  private String getTopClause(String range)
  {
	  // Accepts only a whole string of the form "Top n", in any case and with surrounding spaces,
	  // and returns "Top n"; anything else gives an empty prefix.
	  Matcher m = Pattern.compile("^\\s*Top\\s+(\\d+)\\s*$", Pattern.CASE_INSENSITIVE).matcher(range);
	  return m.matches() ? "Top " + m.group(1) : "";
  }
 
}
