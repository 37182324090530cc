/*
 * Produces a disk space report of total, free and used space and used percentage per partition,
 * from the latest collected free and used disk values. generateReport calls getData, which runs
 * the SQL from constructQuery with its bind values. For a range type other than 0 it returns a
 * flat top or bottom N list; for type 0 it groups partitions under each device. getDataList turns
 * the MB figures of one result row into GB display cells, and getOrderBy supplies the
 * database-specific ordering and row limit.
 */
package com.adventnet.me.opmanager.server.reports;

import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.util.StatsDataDBUtil;
import com.adventnet.me.opmanager.server.util.TopoDBUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.persistence.DataObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DiskSpaceReports implements ReportDataSource {
   
    /**
     * Headers for the flat top/bottom N layout; the grouped layout uses
     * localisedColumnNamesForAll, which has no device column.
     */
    private String[] localisedColumnNames = {NmsUtil.GetString("webclient.widget.devicename"), NmsUtil.GetString("webclient.reports.tags.Partition"), NmsUtil.GetString("webclient.reports.tags.TotalSpace"), NmsUtil.GetString("webclient.reports.tags.FreeSpace"), NmsUtil.GetString("webclient.reports.tags.UsedSpace"),NmsUtil.GetString("webclient.widget.usedpercen")};
    private String[] localisedColumnNamesForAll = {NmsUtil.GetString("webclient.reports.tags.Partition"), NmsUtil.GetString("webclient.reports.tags.TotalSpace"), NmsUtil.GetString("webclient.reports.tags.FreeSpace"), NmsUtil.GetString("webclient.reports.tags.UsedSpace"),NmsUtil.GetString("webclient.widget.usedpercen")};
        
    @Override
    public ReportResponse generateReport(ReportParams params) throws DataNotFoundException {
        ReportResponse toRet = new ReportResponse();
        toRet.reportData = getData(params, toRet);
        return toRet;
    }

    @Override
    public boolean copyAs(Object originalID, Object toCopyID, DataObject toWrite){
    	return true;
    }
	
    /**
     * Result rows are read by select position: 0 agent, 1 partition name, 2 FreeMB, 3 UsedMB, 4
     * DISPLAYNAME. constructQuery fills psStmtValues and psStmtValTypes, which must stay aligned
     * with one type per value, in bind order.
     */
    private Object getData(ReportParams params, ReportResponse toRet) throws DataNotFoundException  {
       ArrayList psStmtValues = new ArrayList();
       ArrayList<Integer> psStmtValTypes = new ArrayList<Integer>();
       List data = ReportUtil.getResultWithNumericType(constructQuery(params, psStmtValues, psStmtValTypes),psStmtValues, psStmtValTypes);
       
       toRet.headers = new ArrayList(Arrays.asList(localisedColumnNamesForAll));
       if(params.range.type != 0) {
    	   toRet.pageDef = "deviceList";
    	   toRet.headers = new ArrayList(Arrays.asList(localisedColumnNames));
    	   return getTopNData(data);
       }
       toRet.pageDef = "diskUsageDetails";
       // Keyed by display name in query order (display name, then partition). Each entry holds
       // "deviceName", set to the agent, and "repList", one cell list per partition.
       Map reportData = new LinkedHashMap();
       List dataList = null, repList=null, tempData=null;
       Iterator it = data.iterator();
       while (it.hasNext()) {
           tempData = (List)it.next();
           Object devName = tempData.get(4);
           Map dataForDev = (Map)reportData.get(devName);
           if(dataForDev == null){
        	   dataForDev = new HashMap();
           	 repList = new ArrayList();
           	 dataForDev.put("repList", repList);
           	 dataForDev.put("deviceName", tempData.get(0));
           	 reportData.put(devName, dataForDev);
           }else{
        		 repList = (List)dataForDev.get("repList");
        	 }
           dataList = new ArrayList();
           
           dataList = getDataList(tempData,dataList);
           repList.add(dataList);
       }
        
        return reportData;
    }
    
	/**
	 * Flat list in query order, where each row starts with display name and agent, then the cells
	 * from getDataList; the query has already applied the row limit.
	 */
	private List getTopNData(List data) {
		List repList = new ArrayList();
		List tempData=null, dataList = null;
		Iterator it = data.iterator();
		while (it.hasNext()) {
			tempData = (List) it.next();
			dataList = new ArrayList();
			dataList.add(tempData.get(4));
			dataList.add(tempData.get(0));

			dataList = getDataList(tempData,dataList);
			repList.add(dataList);
		}
		return repList;

	}
	
	/**
	 * Appends partition name, total, free, used and percentage. Values arrive in MB, are divided
	 * by 1024 and rounded to one decimal of GB. Example: free 2048 and used 6144 give 2.0 GB, 6.0
	 * GB, total 8.0 GB and 75.
	 */
	private List getDataList(List tempData, List dataList) {
		dataList.add(tempData.get(1));
		
		String freeSpace = (String)tempData.get(2);
		String usedSpace = (String)tempData.get(3);
		String totalSpace = "NA";
		String percentage = "NA";
		String percentageValue = "NA";
		float f=Float.parseFloat(freeSpace);
		float u=Float.parseFloat(usedSpace);
    	float fi=getFloatValue((f/1024),1);
    	float ui=getFloatValue((u/1024),1);
    	float total = 0;
        int per = 0;
        // -1 means the value was not collected
        if(f==-1){
        	freeSpace="NA";
	    	usedSpace=String.valueOf(ui);
	    	usedSpace=usedSpace+" GB";
        }else if(u==-1){
    	    usedSpace="NA";
        	freeSpace=String.valueOf(fi);
    	    freeSpace=freeSpace+" GB";
        }else{
	    	usedSpace=String.valueOf(ui);
	    	freeSpace=String.valueOf(fi);	    	
	    	usedSpace=usedSpace+" GB";
	    	freeSpace=freeSpace+" GB";
	    	// Total and percentage are computed only when both values exist, from the rounded GB
	    	// figures; with one value missing, total stays 0 and both show NA.
	    	total=fi+ui;     
	    	total=getFloatValue(total,1);
	    	per=Math.round((ui*100)/total);
        }
        
        // This also covers free and used both 0: 0/0 rounds to 0, but the zero total still shows
        // NA.
        if(total != 0){
        	totalSpace=String.valueOf(total);
        	percentage=String.valueOf(per);
	    	totalSpace=totalSpace+" GB";
	    	percentageValue=percentage;
        }
        dataList.add(totalSpace);
        dataList.add(freeSpace);
        dataList.add(usedSpace);
        dataList.add(percentageValue);
		return dataList;
	}
	
    private String constructQuery(ReportParams params, ArrayList psStmtValues, ArrayList<Integer> psStmtValTypes) {
        String dbType = PureServerUtils.getDatabaseName();
        
        // Pivots a partition's per-policy rows into two columns. MB policies give val, GB policies
        // val*1024, and any other policy -1, so MAX keeps the real value over the -1 fillers. A
        // partition lacking one policy keeps -1, which getDataList shows as NA.
        String fieldSelectionString = "MAX(CASE policyName WHEN 'Win-FreeDiskSpaceInMB' THEN val ELSE CASE policyName WHEN 'Telnet-FreeDiskSpaceInMB' THEN val ELSE CASE policyName WHEN 'WMI-FreeDiskSpaceInMB' THEN val ELSE CASE policyName WHEN 'Win-FreeDiskSpaceInGB' THEN val*1024 ELSE CASE policyName WHEN 'Telnet-FreeDiskSpaceInGB' THEN val*1024 ELSE CASE policyName WHEN 'WMI-FreeDiskSpaceInGB'  THEN val*1024 ELSE -1 END END END END END END) as FreeMB, MAX(CASE policyName WHEN 'Win-UsedDiskSpaceInMB'  THEN val ELSE CASE policyName WHEN 'Telnet-UsedDiskSpaceInMB' THEN val ELSE CASE policyName WHEN 'WMI-UsedDiskSpaceInMB' THEN val ELSE CASE policyName WHEN 'Win-UsedDiskSpaceInGB' THEN val*1024 ELSE CASE policyName WHEN 'Telnet-UsedDiskSpaceInGB' THEN val*1024 ELSE CASE policyName WHEN 'WMI-UsedDiskSpaceInGB' THEN val*1024 ELSE -1 END END END END END END) as UsedMB"; 
        String statsTable = null;
        // Server role 1 reads the hourly archive table; other roles read today's raw table.
        if ( NmsUtil.getServerRole()==1 ) {
            statsTable = StatsDataDBUtil.getInstance().getArchiveTable("STATSDATA_HOURLY");
        } else {
        	statsTable = ReportUtil.getInstance().getTodayRawTableName();
        }
        StringBuffer queryBuf = new StringBuffer();

		System.out.println("show only:" + params.range.showOnly);

		// MySQL and PostgreSQL limit rows in getOrderBy; MSSQL puts TOP N here, only for
		// top/bottom views with a positive showOnly.
		if (dbType.equals("MYSQL") || dbType.equals("POSTGRESQL")) {
			queryBuf.append("select agent, temp.name, ");
		} else if (dbType.equals("MSSQL")) {
			String topStr = "";
			if (params.range.type != 0 && params.range.showOnly > 0) {
					topStr = "Top " + params.range.showOnly;
			}

			queryBuf.append("select " + topStr + " agent, temp.name, ");
		}
		queryBuf.append(fieldSelectionString);
		queryBuf.append(", DISPLAYNAME,NUMERICTYPE from ");

        queryBuf.append(statsTable);
        queryBuf.append(" st");
        // The subquery finds the latest sample time per poll id for the twelve disk policies,
        // skipping PolledData rows whose policy name equals their name. Joining back on id and
        // time keeps just that sample.
        queryBuf.append(" INNER JOIN (select pollid as id,max(ttime) as maxtime,agent,NUMERICTYPE,policyName,name from "+ statsTable+" as stb INNER JOIN PolledData ON policyname IN ('Win-UsedDiskSpaceInMB','Win-UsedDiskSpaceInGB','Win-FreeDiskSpaceInMB','Win-FreeDiskSpaceInGB','Telnet-UsedDiskSpaceInMB','Telnet-UsedDiskSpaceInGB','Telnet-FreeDiskSpaceInMB','Telnet-FreeDiskSpaceInGB','WMI-UsedDiskSpaceInMB','WMI-UsedDiskSpaceInGB','WMI-FreeDiskSpaceInMB','WMI-FreeDiskSpaceInGB') AND PolledData.policyname!=PolledData.NAME ");
        if(NmsUtil.getServerRole()==1){
        	// Role 1 also limits samples to the last 24 hours, 86,400,000 ms.
        	queryBuf.append(" AND stb.TTIME >= "+(System.currentTimeMillis()-(1*24*60*60*1000))+" AND PolledData.id=stb.pollid group by pollid,agent,policyName,name,NUMERICTYPE) as temp on temp.id=st.POLLID AND temp.maxtime=st.TTIME");
        }else{
        	queryBuf.append(" AND PolledData.id=stb.pollid group by pollid,agent,policyName,name,NUMERICTYPE) as temp on temp.id=st.POLLID AND temp.maxtime=st.TTIME");
        }
        queryBuf.append(" INNER JOIN OpManagerObject ON OpManagerObject.NAME = agent ");
        queryBuf.append(" INNER JOIN ManagedObject ON ManagedObject.NAME = OpManagerObject.NAME");
        
        // Values are appended in the order the placeholders bind: category, then business view or
        // else user name, then customer id.
        if(params.logicalGroupId != 0){
        	queryBuf.append(ReportUtil.getCategoryAndLogicalGroupBlockDev(params,"ManagedObject"));
        }else
        	queryBuf.append(ReportUtil.getCategoryAndBVBlockForPs(params));
        
        if(params.category != null) {
           psStmtValues.add(params.category);
           psStmtValTypes.add(TopoDBUtil.STRING);
        }
        if(params.bview != null) {
           psStmtValues.add(params.bview);
            psStmtValTypes.add(TopoDBUtil.STRING);
        } else if(params.userName != null) {
            psStmtValues.add(params.userName);
            psStmtValTypes.add(TopoDBUtil.STRING);
        }
        
        String customerId = null;
        customerId = params.customerId!=null ? params.customerId.toString():null;
        if(customerId!=null){
            if(customerId!=null){
                // The customer filter adds its own placeholder, bound as a LONG.
                queryBuf.append(" and ManagedObject.SITEID in(?)");
                psStmtValues.add(params.customerId);
                psStmtValTypes.add(TopoDBUtil.LONG);
            }
        }
        
        // Grouping by partition and device merges the free and used rows into one result row,
        // which the MAX pivot relies on.
        queryBuf.append(" group by agent, temp.name, DISPLAYNAME,NUMERICTYPE");
        String query = queryBuf.toString();
        String finalQry = query + getOrderBy(params, dbType);        
        System.out.println("DiskSpaceReports Query :" + finalQry);
        return finalQry;
    }

	/**
	 * Range type 1 sorts by UsedMB descending, type 2 ascending, and any other type by display
	 * name then partition. On MySQL and PostgreSQL, types 1 and 2 also limit rows to showOnly.
	 * Other databases get no ordering clause.
	 */
	protected String getOrderBy(ReportParams params, String dbType) {

		if (dbType.equals("MYSQL")) {
			switch (params.range.type) {
			case 1:
				return " order by UsedMB DESC LIMIT 0, " + params.range.showOnly;

			case 2:
				return " order by UsedMB LIMIT 0, " + params.range.showOnly;

			default:
				return " order by DISPLAYNAME, temp.name";
			}
		} else if (dbType.equals("MSSQL")) {
			switch (params.range.type) {
			case 1:
				return " order by UsedMB DESC ";

			case 2:
				return " order by UsedMB ";

			default:
				return " order by DISPLAYNAME, temp.name";
			}
		} else if (dbType.equals("POSTGRESQL")) {
			switch (params.range.type) {
			case 1:
				return " order by UsedMB DESC LIMIT " + params.range.showOnly + " OFFSET 0";

			case 2:
				return " order by UsedMB LIMIT " + params.range.showOnly + " OFFSET 0";

			default:
				return " order by DISPLAYNAME, temp.name";
			}
		}
		return "";

	}
 /**
  * Rounds num to maxDigits decimals: 5.46 with one digit becomes 54.6, rounds to 55, then divides
  * back to 5.5. The result is still a float, so its decimal form may not be exact.
  */
 public float getFloatValue (float num, int maxDigits) {
       
        long mulitipleOfTen = (long) Math.pow(10, maxDigits);

        num = (long) Math.round(num * mulitipleOfTen);

        num = num / mulitipleOfTen;

        return num;
    }

}
