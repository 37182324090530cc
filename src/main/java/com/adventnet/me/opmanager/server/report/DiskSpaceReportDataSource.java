/*
 * Builds the rows of a disk space report from today's raw poll table. getResultVector asks three
 * query builders for SQL text plus bound parameters and runs each through ReportingAPI. It joins
 * the three result sets in order and reshapes them: into per-agent groups of partition Properties
 * for the detailed report, or into flat formatted rows otherwise, with a column header row put
 * first. calculateTotalSpace turns each raw row's free and used megabytes into gigabyte strings, a
 * total and a percentage, using getFloatValue for two-decimal rounding. The three builders share
 * the same user, business view, category and range handling and differ only in which polled data
 * they read.
 */
package com.adventnet.me.opmanager.server.report;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsLogMgr;
import com.adventnet.nms.util.PureServerUtils;

import java.util.ArrayList;
import java.util.Properties;
import java.util.Vector;

/**
 * Keeps no fields, so every call works only from the Properties passed in.
 */
public class DiskSpaceReportDataSource implements JRDataSourceProvider
{
    public DiskSpaceReportDataSource()
    {
        OpManagerLogger.printLog(4, "DiskSpaceReportDataSource");
    }

    /**
     * Always asks for unit suffixes, so used, free and total values come back with " GB" and the
     * percentage text with " %".
     */
    public Vector getResultVector(Properties reqProps)
    {
        return getResultVector(reqProps, true);
    }
    /**
     * Returns the header row followed by the data rows. If all three queries return no rows, it
     * returns the empty vector without a header. If any step throws, the trace is printed and null
     * is returned.
     */
    private Vector getResultVector(Properties reqProps,boolean appendUnit)
    {
        try
        {
			Vector newResult    = new Vector();
			Vector instanceResult = new Vector();
			Vector nonSnmpResult = new Vector();
			ArrayList stmtValues  = new ArrayList();
			ArrayList stmtValues1 = new ArrayList();
			ArrayList stmtValues2 = new ArrayList();
			ArrayList stmtTypes  = new ArrayList();
			ArrayList stmtTypes1 = new ArrayList();
			ArrayList stmtTypes2 = new ArrayList();
			
            // Each builder adds its category parameter only to its own pair of lists, so each
            // query must be run with the lists filled by its own builder.
            String query = this.constructQuery(reqProps,stmtValues,stmtTypes);
			String query2 = this.constructQueryForInstance(reqProps,stmtValues1,stmtTypes1);
			String query3 = this.constructQueryForNonSNMP(reqProps,stmtValues2,stmtTypes2);
            OpManagerLogger.printLog(4, "Disk usage Query "+query);
			// Rows are concatenated in a fixed order: partition policies first, then instance
			// policies, then CLI/WMI policies. Any ordering from a range clause therefore applies
			// only within each of the three blocks.
			newResult = ReportingAPI.getInstance().getResultVector(query,0L, 0L,stmtValues,stmtTypes);
			instanceResult = ReportingAPI.getInstance().getResultVector(query2,0L, 0L,stmtValues1,stmtTypes1);
			nonSnmpResult = ReportingAPI.getInstance().getResultVector(query3,0L, 0L,stmtValues2,stmtTypes2);
			newResult.addAll(instanceResult);
			newResult.addAll(nonSnmpResult);
			if (newResult != null && newResult.size() > 0)
			{
				String instance = reqProps.getProperty("InstanceName");
				// A missing InstanceName or any other value takes the flat-row path.
				if (instance !=null && instance.equals("Detailed_Reports")) {
					newResult = convertToHTMLDetailedDatas(newResult,appendUnit);
				}
				else {
					// Passes true whatever appendUnit holds, so flat rows always carry units.
					newResult = convertToCustomDatas(newResult,true);
				}
				// The header has seven names, but each flat row has eight columns: column 0 holds
				// the display name and column 7 holds the raw agent name, which has no header.
				Vector colHeader = new Vector();
				colHeader.add("Agent");
				colHeader.add("Partition");
				colHeader.add("UsedMB");
				colHeader.add("FreeMB");
				colHeader.add("Total");
				colHeader.add("PercentageValue");
				colHeader.add("Percentage");
				// In the detailed path, every element after this header is a Properties group, not
				// a Vector row.
				newResult.add(0, colHeader);
            }
            return newResult;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }

    public Vector getHTMLReports(Properties reqProps)
    {
        return null;
    }

     /*
      * Each row holds agent, partition, free MB, used MB and display name;
      * it is replaced in place by the formatted report row.
      */
     private Vector convertToCustomDatas(Vector v,boolean appendUnit)
     {
        for(int i=0; i<v.size(); i++)
        {
            // Removing the row and reinserting its replacement at the same index keeps both the
            // size and the order, so index i stays valid. Each input row must hold agent,
            // partition, free MB, used MB and display name as Strings at indexes 0 to 4.
            Vector r = (Vector)v.remove(i);

			String agentName = (String)r.get(0);
			// For example, free "2048" and used "6144" become freeSpace "2.0 GB", usedSpace "6.0
			// GB", totalSpace "8.0 GB", percentage "75" and percentageValue "75 %".
			Properties p = calculateTotalSpace(r,appendUnit);
            r = new Vector();
			r.add(0,p.getProperty("displayName"));
			r.add(1,p.getProperty("partition"));
            r.add(2,p.getProperty("usedSpace"));
            r.add(3,p.getProperty("freeSpace"));
            r.add(4,p.getProperty("totalSpace"));
			r.add(5,p.getProperty("percentageValue"));
            r.add(6,p.getProperty("percentage"));
			r.add(7, agentName);
            v.add(i, r);
         }
         return v;
     }


	/**
	 * Groups consecutive rows that share an agent into one Properties entry. The entry holds the
	 * agent name, the first row's display name, a "list" of per-partition Properties and
	 * "listSize". Only adjacent rows are merged, so an agent whose rows fall in more than one of
	 * the three concatenated result blocks produces more than one entry.
	 */
	private Vector convertToHTMLDetailedDatas(Vector v,boolean appendUnit)
     {
         Vector ret = new Vector();  
         int i =0;
         while(i<v.size())
         {
			 Vector r = (Vector)v.get(i);
			 Properties p1 = new Properties();
		 	 String agent = (String)r.get(0);
             String displayName = (String)r.get(4);
		 	 Vector l = new Vector();
             // Runs at least once per group. It stops when the next row's agent differs or when
             // the input runs out.
             do
             {
				 Properties p2 = calculateTotalSpace(r,appendUnit);
                 l.add(p2);
				 i++;
				 // Breaking at the end avoids comparing the last row with itself, which would loop
				 // again with i past the end.
				 if( i < v.size() )
				 	r = (Vector)v.get(i);
				 else
				 	break;
             }while(agent.equals(r.get(0)));
             p1.setProperty("agentName", agent);
             p1.setProperty("displayName", displayName);
             // Uses put instead of setProperty because the value is a Vector.
             // Properties.getProperty returns null for non-String values, so readers must use
             // get("list").
             p1.put("list", l);
             p1.setProperty("listSize", String.valueOf(l.size()));
             ret.add(p1);
         }
		 return ret;
 	}
	
	/**
	 * Converts one raw row into display strings. Free and used arrive in MB and are divided by
	 * 1024 and rounded to two decimals. The total is the sum of the rounded gigabyte values, and
	 * the percentage is used over total, rounded to a whole number.
	 */
	private Properties calculateTotalSpace(Vector r,boolean appendUnit)
	{
		Properties p2 = new Properties();
		p2.setProperty("partition", (String)r.get(1));
		String freeSpace  = (String)r.get(2);
		String usedSpace  = (String)r.get(3);
		String totalSpace = "NA";
        String percentage = "NA";
        String percentageValue = "NA";
        // A null or non-numeric column throws here. The exception reaches the catch in
        // getResultVector, so the whole report becomes null.
        float f1 = Float.parseFloat(freeSpace);
        float f2 = Float.parseFloat(usedSpace);
		// Both values are converted before the -1 checks, so fr or us is computed even for the -1
		// value. It is then simply not used.
		float  fr = getFloatValue(f1 / 1024, 2);
		float  us = getFloatValue(f2 / 1024, 2);
		float  ts = 0;
		int per = 0;
		// -1 is the value the SQL pivot gives when a group had no free or used policy row. If
		// either side is missing, ts stays 0, so total and percentage stay "NA".
		if (f1 == -1)
		{
			freeSpace = "NA";
			usedSpace = String.valueOf(us);
		}
		else if (f2 == -1)
		{
			usedSpace = "NA";
			freeSpace = String.valueOf(fr);
		}
		else
		{
			usedSpace = String.valueOf(us);
			freeSpace = String.valueOf(fr);
			ts = getFloatValue(fr + us, 2);
			// For example, us 6.0 and ts 8.0 give 600 / 8 = 75. When both sides are 0, ts is 0,
			// and Math.round of the resulting NaN is 0, which the ts check below then hides.
			per = Math.round((us * 100) / ts);
		}
		
		// The check is on the total, not on per, so a known total with 0 percent still shows "0".
		if (ts != 0)
		{
			totalSpace = String.valueOf(ts);
			percentage = String.valueOf(per);
		}

        // percentageValue is filled only here, so callers that pass false get "NA" for it even
        // when percentage is known.
        if(appendUnit)
        {
            if(!usedSpace.equals("NA"))
            {
                usedSpace += " GB";
            }
            if(!freeSpace.equals("NA"))
            {
                freeSpace += " GB";
            }
            if(!totalSpace.equals("NA"))
            {
                totalSpace += " GB";
            }
            if(!percentage.equals("NA"))
            {
                percentageValue = percentage + " %";
            }
        }

		p2.setProperty("usedSpace", usedSpace);
		p2.setProperty("freeSpace", freeSpace);
		p2.setProperty("totalSpace", totalSpace);
		p2.setProperty("percentage", percentage);
		p2.setProperty("percentageValue", percentageValue);
		p2.setProperty("displayName", (String)r.get(4));
		return p2;
	}


    /**
     * Turns a range such as "Top_10" into "Top 10" and "Bottom_5" into "Top 5", used as a
     * row-limit prefix in the MSSQL select list. A null range gives "".
     */
    private String getRangeSelection(String range)
    {
        if (range == null) {
            return "";
        }
        String selection = range.replaceAll("_", " ");
        if (selection.indexOf("Bottom") != -1) {
            selection = selection.replaceAll("Bottom", "Top");
        }
        // Only a single run of letters, optionally followed by one space and digits, is kept.
        // Anything else becomes "", so nothing but that shape reaches the select text.
        return selection.matches("[A-Za-z]+( [0-9]+)?") ? selection : "";
    }

    /**
     * Builds the query for disk policies whose policy name differs from the polled data name.
     * po.name supplies the partition column. It returns null if building throws or the database is
     * neither MYSQL nor MSSQL.
     */
    private String constructQuery(Properties reqProps,ArrayList stmtValues,ArrayList stmtTypes)
    {
        try
        {
		String category = reqProps.getProperty("Category");
		String  range = reqProps.getProperty("Range");
		String userName = reqProps.getProperty("userName");
		String bview = reqProps.getProperty("bview");
		String agentStr = null;
		String agentName = getRangeSelection(range);
		if (userName != null)
		{
			// The user's agent list is replaced by the business view's list when a specific view
			// other than "All" is requested. It stays null when neither is given, which selects
			// the unrestricted query.
			agentStr = ReportQueryUtil.getAgentsForUser(userName); 		
		}
            if(bview != null && !bview.equals("") && !bview.equals("All"))
            {
                agentStr = ReportQueryUtil.getAgentsForBusinessView(bview);
            }
		String query = null;
		String rangeQuery="";
		
		String fieldSelectionString = "";
		// Pivots the many policy rows of one agent and partition into a single row. Each CASE
		// picks the value of a matching free or used policy, multiplying GB policies by 1024 to
		// get MB. All other rows yield -1, so MAX gives the real value when one exists and -1
		// otherwise.
		fieldSelectionString = "MAX(CASE policyName WHEN 'Win-FreeDiskSpaceInMB' THEN val ELSE CASE policyName WHEN 'Telnet-FreeDiskSpaceInMB' THEN val ELSE CASE policyName WHEN 'WMI-FreeDiskSpaceInMB' THEN val ELSE CASE policyName WHEN 'Win-FreeDiskSpaceInGB' THEN val*1024 ELSE CASE policyName WHEN 'Telnet-FreeDiskSpaceInGB' THEN val*1024 ELSE CASE policyName WHEN 'WMI-FreeDiskSpaceInGB'  THEN val*1024 ELSE -1 END END END END END END) as FreeMB, "+
				"MAX(CASE policyName WHEN 'Win-UsedDiskSpaceInMB'  THEN val ELSE CASE policyName WHEN 'Telnet-UsedDiskSpaceInMB' THEN val ELSE CASE policyName WHEN 'WMI-UsedDiskSpaceInMB' THEN val ELSE CASE policyName WHEN 'Win-UsedDiskSpaceInGB' THEN val*1024 ELSE CASE policyName WHEN 'Telnet-UsedDiskSpaceInGB' THEN val*1024 ELSE CASE policyName WHEN 'WMI-UsedDiskSpaceInGB' THEN val*1024 ELSE -1 END END END END END END) as UsedMB"; 

            String InstanceName = reqProps.getProperty("InstanceName");

			// A non-blank range adds ordering by FreeMB, except for the detailed report. In every
			// other case both the ordering and the MSSQL row-limit prefix are cleared.
			if(range != null && !range.trim().equals("") && !"Detailed_Reports".equalsIgnoreCase(InstanceName)){
                rangeQuery = " order by FreeMB " + ReportUtil.getRangeQuery(range);
            }else{
                rangeQuery = " ";
                agentName = "";
            }
		
		// Reads only today's raw table, so the report reflects samples stored today.
		String rawTable = ReportUtil.getInstance().getTodayRawTableName();
		System.currentTimeMillis();
		String dbType = PureServerUtils.getDatabaseName();

		// For any database name other than MYSQL or MSSQL, query stays null and null is returned.
		if(agentStr ==  null)
		{
			if(dbType.equals("MYSQL"))
			{
				// The MySQL form never uses the range prefix. Any limit must come from the text
				// returned by ReportUtil.getRangeQuery.
				query = "select agent, po.name, "+fieldSelectionString+", DISPLAYNAME from "+rawTable+" st, PolledData po, ManagedObject mo, OpManagerObject opm where po.id=st.pollid and mo.NAME = opm.NAME and opm.NAME = po.agent ";
				if (category != null && !category.trim().equals("")) 
				{
					// The single "?" placeholder is matched by the one value and type added here.
					// No other parameters are bound.
					query += "and opm.category= ? ";
					stmtValues.add(category);
					stmtTypes.add(ReportUtil.STRING);
				}
				// Keeps only samples at or after the polled data's LASTTIMEVALUE, and only the
				// listed Win, Telnet and WMI free and used policies.
				query += "AND st.ttime >= po.LASTTIMEVALUE AND po.policyname!=po.NAME AND policyname IN ('Win-UsedDiskSpaceInMB','Win-UsedDiskSpaceInGB','Win-FreeDiskSpaceInMB','Win-FreeDiskSpaceInGB','Telnet-UsedDiskSpaceInMB','Telnet-UsedDiskSpaceInGB','Telnet-FreeDiskSpaceInMB','Telnet-FreeDiskSpaceInGB','WMI-UsedDiskSpaceInMB','WMI-UsedDiskSpaceInGB','WMI-FreeDiskSpaceInMB','WMI-FreeDiskSpaceInGB') group by po.agent, po.name"+rangeQuery; 
			}
			else if(dbType.equals("MSSQL"))
			{
				// Here agentName may be a prefix such as "Top 10", giving "select Top 10 agent,
				// ...". DISPLAYNAME is added to the GROUP BY because it is selected without an
				// aggregate.
				query = "select "+agentName+" agent, po.name, "+fieldSelectionString+", DISPLAYNAME from "+rawTable+" st, PolledData po, ManagedObject mo, OpManagerObject opm where po.id=st.pollid and mo.NAME = opm.NAME and opm.NAME = po.agent ";
				if (category != null && !category.trim().equals("")) 
				{
					query += "and opm.category= ? ";
					stmtValues.add(category);
					stmtTypes.add(ReportUtil.STRING);
				}
				query += " AND st.ttime >= po.LASTTIMEVALUE AND po.policyname!=po.NAME AND policyname IN ('Win-UsedDiskSpaceInMB','Win-UsedDiskSpaceInGB','Win-FreeDiskSpaceInMB','Win-FreeDiskSpaceInGB','Telnet-UsedDiskSpaceInMB','Telnet-UsedDiskSpaceInGB','Telnet-FreeDiskSpaceInMB','Telnet-FreeDiskSpaceInGB','WMI-UsedDiskSpaceInMB','WMI-UsedDiskSpaceInGB','WMI-FreeDiskSpaceInMB','WMI-FreeDiskSpaceInGB') group by DISPLAYNAME, po.agent, po.name"+rangeQuery;  
			}
		}
		else
		{
			if(dbType.equals("MYSQL"))
			{
				query = "select agent, po.name, "+fieldSelectionString+", DISPLAYNAME from "+rawTable+" st, PolledData po, ManagedObject mo, OpManagerObject opm where po.id=st.pollid AND st.ttime >= po.LASTTIMEVALUE and mo.NAME = opm.NAME and opm.NAME = po.agent  ";
				if (category != null && !category.trim().equals("")) 
				{
					query += "and opm.category= ? ";
					stmtValues.add(category);
					stmtTypes.add(ReportUtil.STRING);
				}
				// agentStr is inserted verbatim as the contents of the IN list, so it must already
				// be a valid SQL value list.
				query += "AND po.policyname!=po.NAME AND policyname IN ('Win-UsedDiskSpaceInMB','Win-UsedDiskSpaceInGB','Win-FreeDiskSpaceInMB','Win-FreeDiskSpaceInGB','Telnet-UsedDiskSpaceInMB','Telnet-UsedDiskSpaceInGB','Telnet-FreeDiskSpaceInMB','Telnet-FreeDiskSpaceInGB','WMI-UsedDiskSpaceInMB','WMI-UsedDiskSpaceInGB','WMI-FreeDiskSpaceInMB','WMI-FreeDiskSpaceInGB') and agent in ("+agentStr+") group by po.agent, po.name"+rangeQuery;  
			}
			else if(dbType.equals("MSSQL"))
			{
				query = "select "+agentName+" agent, po.name, "+fieldSelectionString+", DISPLAYNAME from "+rawTable+" st, PolledData po, ManagedObject mo, OpManagerObject opm where po.id=st.pollid AND st.ttime >= po.LASTTIMEVALUE and mo.NAME = opm.NAME and opm.NAME = po.agent  ";
				if (category != null && !category.trim().equals("")) 
				{
					query += "and opm.category= ? ";
					stmtValues.add(category);
					stmtTypes.add(ReportUtil.STRING);
				}
				query += "AND po.policyname!=po.NAME AND policyname IN ('Win-UsedDiskSpaceInMB','Win-UsedDiskSpaceInGB','Win-FreeDiskSpaceInMB','Win-FreeDiskSpaceInGB','Telnet-UsedDiskSpaceInMB','Telnet-UsedDiskSpaceInGB','Telnet-FreeDiskSpaceInMB','Telnet-FreeDiskSpaceInGB','WMI-UsedDiskSpaceInMB','WMI-UsedDiskSpaceInGB','WMI-FreeDiskSpaceInMB','WMI-FreeDiskSpaceInGB') and agent in ("+agentStr+") group by DISPLAYNAME, po.agent, po.name"+ rangeQuery;  
			}
		}	
            NmsLogMgr.REPORTS.log("DiskSpaceReportDataSource Query :" + query, 4);
            return query;
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return null;
     }
 
	private String constructQueryForInstance(Properties reqProps,ArrayList stmtValues,ArrayList stmtTypes) //covers instance-level disk policies whose values are in MB and GB
    {
        try
        {
		String category = reqProps.getProperty("Category");
		String  range = reqProps.getProperty("Range");
		String userName = reqProps.getProperty("userName");
		String bview = reqProps.getProperty("bview");
		String agentStr = null;
		String agentName = getRangeSelection(range);
		if (userName != null)
		{
			agentStr = ReportQueryUtil.getAgentsForUser(userName); 		
		}
            if(bview != null && !bview.equals("") && !bview.equals("All"))
            {
                agentStr = ReportQueryUtil.getAgentsForBusinessView(bview);
            }
		String query = null;
		String rangeQuery="";
		
		String fieldSelectionString = "";
		// Same pivot shape as the partition query, but it switches on po.NAME instead of
		// policyName.
		fieldSelectionString = "MAX(CASE po.NAME WHEN 'Win-FreeDiskSpaceInMB' THEN val ELSE CASE po.NAME WHEN 'Telnet-FreeDiskSpaceInMB' THEN val ELSE CASE po.NAME WHEN 'WMI-FreeDiskSpaceInMB' THEN val ELSE CASE po.NAME WHEN 'Win-FreeDiskSpaceInGB' THEN val*1024 ELSE CASE po.NAME WHEN 'Telnet-FreeDiskSpaceInGB' THEN val*1024 ELSE CASE po.NAME WHEN 'WMI-FreeDiskSpaceInGB' THEN val*1024 ELSE -1 END END END END END END) as FreeMB, "+
				"MAX(CASE po.NAME WHEN 'Win-UsedDiskSpaceInMB' THEN val ELSE CASE po.NAME WHEN 'Telnet-UsedDiskSpaceInMB' THEN val ELSE CASE po.NAME WHEN 'WMI-UsedDiskSpaceInMB' THEN val ELSE CASE po.NAME WHEN 'Win-UsedDiskSpaceInGB' THEN val*1024 ELSE CASE po.NAME WHEN 'Telnet-UsedDiskSpaceInGB' THEN val*1024 ELSE CASE po.NAME WHEN 'WMI-UsedDiskSpaceInGB' THEN val*1024 ELSE -1 END END END END END END) as UsedMB";
            
            String InstanceName = reqProps.getProperty("InstanceName");

			if(range != null && !range.trim().equals("") && !"Detailed_Reports".equalsIgnoreCase(InstanceName)){
                rangeQuery = " order by FreeMB " + ReportUtil.getRangeQuery(range);
            }else{
                rangeQuery = " ";
                agentName = "";
            }
		
		String rawTable = ReportUtil.getInstance().getTodayRawTableName();
		System.currentTimeMillis();
		String dbType = PureServerUtils.getDatabaseName();
		if(agentStr ==  null)
		{
			if(dbType.equals("MYSQL"))
			{
				query = "select agent, insData.value, "+fieldSelectionString+", DISPLAYNAME from "+rawTable+" st, PolledData po, ManagedObject mo, OpManagerObject opm ,InstanceData insData where po.id=st.pollid AND insData.POLLID=po.id and mo.NAME = opm.NAME and opm.NAME = po.agent  ";
				if (category != null && !category.trim().equals("")) 
				{
					query += " and opm.category= ? ";
					stmtValues.add(category);
					stmtTypes.add(ReportUtil.STRING);
				}
				// Keeps rows whose policy name equals the polled data name. The partition label
				// comes from InstanceData.value, joined on both poll id and the sample's instance.
				query += "AND st.ttime >= po.LASTTIMEVALUE AND po.policyname = po.name AND insData.INSTANCE=st.INSTANCE AND (policyname='UsedDiskSpaceInMB' or policyname='UsedDiskSpaceInGB' or policyname='FreeDiskSpaceInMB' or policyname='FreeDiskSpaceInGB') group by po.agent, insData.value "+rangeQuery;
			}
			else if(dbType.equals("MSSQL"))
			{
				query = "select "+agentName+" agent, insData.value, "+fieldSelectionString+", DISPLAYNAME from "+rawTable+" st, PolledData po, ManagedObject mo, OpManagerObject opm,InstanceData insData where po.id=st.pollid AND insData.POLLID=po.id and mo.NAME = opm.NAME and opm.NAME = po.agent  ";
				if (category != null && !category.trim().equals("")) 
				{
					query += " and opm.category= ? ";
					stmtValues.add(category);
					stmtTypes.add(ReportUtil.STRING);
				}
				// As in the other MSSQL forms, agentName may carry the row-limit prefix, and
				// DISPLAYNAME is grouped because it is selected plainly.
				query +=  "AND st.ttime >= po.LASTTIMEVALUE AND po.policyname = po.name AND insData.INSTANCE=st.INSTANCE AND (policyname='UsedDiskSpaceInMB' or policyname='UsedDiskSpaceInGB' or policyname='FreeDiskSpaceInMB' or policyname='FreeDiskSpaceInGB') group by DISPLAYNAME, po.agent, insData.value "+rangeQuery;  
			}
		}
		else
		{
			if(dbType.equals("MYSQL"))
			{
				query = "select agent, insData.value, "+fieldSelectionString+", DISPLAYNAME from "+rawTable+" st, PolledData po, ManagedObject mo, OpManagerObject opm,InstanceData insData where po.id=st.pollid AND insData.POLLID=po.id AND st.ttime >= po.LASTTIMEVALUE and mo.NAME = opm.NAME and opm.NAME = po.agent  ";
				if (category != null && !category.trim().equals("")) 
				{
					query += " and opm.category= ? ";
					stmtValues.add(category);
					stmtTypes.add(ReportUtil.STRING);
				}
				// Same filters as the unrestricted form, plus the user or business view agent
				// list.
				query += "AND po.policyname = po.name AND insData.INSTANCE=st.INSTANCE AND (policyname='UsedDiskSpaceInMB' or policyname='UsedDiskSpaceInGB' or policyname='FreeDiskSpaceInMB' or policyname='FreeDiskSpaceInGB') and agent in ("+agentStr+") group by po.agent,  insData.value "+rangeQuery; 
			}
			else if(dbType.equals("MSSQL"))
			{
				query = "select "+agentName+" agent, insData.value, "+fieldSelectionString+", DISPLAYNAME from "+rawTable+" st, PolledData po, ManagedObject mo, OpManagerObject opm,InstanceData insData where po.id=st.pollid AND insData.POLLID=po.id AND st.ttime >= po.LASTTIMEVALUE and mo.NAME = opm.NAME and opm.NAME = po.agent ";
				if (category != null && !category.trim().equals("")) 
				{
					query += " and opm.category= ? ";
					stmtValues.add(category);
					stmtTypes.add(ReportUtil.STRING);
				}
				query += " AND po.policyname = po.name AND insData.INSTANCE=st.INSTANCE AND (policyname='UsedDiskSpaceInMB' or policyname='UsedDiskSpaceInGB' or policyname='FreeDiskSpaceInMB' or policyname='FreeDiskSpaceInGB') and agent in ("+agentStr+") group by DISPLAYNAME, po.agent,  insData.value "+ rangeQuery;  
			}
		}	
            NmsLogMgr.REPORTS.log("DiskSpaceReportDataSource Query :" + query, 4);
            return query;
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return null;
     }
	
	private String constructQueryForNonSNMP(Properties reqProps,ArrayList stmtValues,ArrayList stmtTypes) //covers CLI and WMI disk policies whose values are in MB and GB
    {
        try
        {
		String category = reqProps.getProperty("Category");
		String  range = reqProps.getProperty("Range");
		String userName = reqProps.getProperty("userName");
		String bview = reqProps.getProperty("bview");
		String agentStr = null;
		String agentName = getRangeSelection(range);
		if (userName != null)
		{
			agentStr = ReportQueryUtil.getAgentsForUser(userName); 		
		}
            if(bview != null && !bview.equals("") && !bview.equals("All"))
            {
                agentStr = ReportQueryUtil.getAgentsForBusinessView(bview);
            }
		String query = null;
		String rangeQuery="";
		
		String fieldSelectionString = "";
		// Only the plain free and used names are mapped. GB values are multiplied by 1024, and
		// anything else gives -1, which MAX and calculateTotalSpace then treat as missing.
		fieldSelectionString = "MAX(CASE po.NAME WHEN 'FreeDiskSpaceInMB' THEN val ELSE CASE po.NAME WHEN 'FreeDiskSpaceInGB' THEN val*1024 ELSE -1 END END) as FreeMB, "+
				"MAX(CASE po.NAME WHEN 'UsedDiskSpaceInMB' THEN val ELSE CASE po.NAME WHEN 'UsedDiskSpaceInGB' THEN val*1024 ELSE -1 END END) as UsedMB"; 

             String InstanceName = reqProps.getProperty("InstanceName");
            
		// This builder follows the same range rule as the other two, so all three blocks are
		// ordered the same way.
		if(range != null && !range.trim().equals("") && !"Detailed_Reports".equalsIgnoreCase(InstanceName)){
                rangeQuery = " order by FreeMB " + ReportUtil.getRangeQuery(range);
            }else{
                rangeQuery = " ";
                agentName = "";
            }
		
		String categoryQuery = "";
		if (category != null && !category.trim().equals(""))
		{
			categoryQuery = " and opm.category='"+category+"' "; 
		}else{
			categoryQuery = " ";
		}
		String rawTable = ReportUtil.getInstance().getTodayRawTableName();
		System.currentTimeMillis();
		String dbType = PureServerUtils.getDatabaseName();
		if(agentStr ==  null)
		{
			if(dbType.equals("MYSQL"))
			{
				query = "select agent, st.INSTANCE, "+fieldSelectionString+", DISPLAYNAME from "+rawTable+" st, PolledData po, ManagedObject mo, OpManagerObject opm where po.id=st.pollid and mo.NAME = opm.NAME and opm.NAME = po.agent  ";
				if (category != null && !category.trim().equals("")) 
				{
					query += " and opm.category= ? ";
					stmtValues.add(category);
					stmtTypes.add(ReportUtil.STRING);
				}
				// Limited to CLI and WMI polled data. The raw sample's INSTANCE column is used
				// directly as the partition label instead of a joined name.
				query += "AND st.ttime >= po.LASTTIMEVALUE AND po.policyname = po.name AND (po.PROTOCOL='CLI' OR po.PROTOCOL='WMI') AND (policyname='UsedDiskSpaceInMB' or policyname='UsedDiskSpaceInGB' or policyname='FreeDiskSpaceInMB' or policyname='FreeDiskSpaceInGB') group by po.agent, st.INSTANCE "+rangeQuery; 
			}
			else if(dbType.equals("MSSQL"))
			{
				query = "select "+agentName+" agent, st.INSTANCE, "+fieldSelectionString+", DISPLAYNAME from "+rawTable+" st, PolledData po, ManagedObject mo, OpManagerObject opm where po.id=st.pollid and mo.NAME = opm.NAME and opm.NAME = po.agent  ";
				if (category != null && !category.trim().equals("")) 
				{
					query += " and opm.category= ? ";
					stmtValues.add(category);
					stmtTypes.add(ReportUtil.STRING);
				}
				// The MSSQL form adds the optional row-limit prefix and groups by DISPLAYNAME as
				// well.
				query +=  "AND st.ttime >= po.LASTTIMEVALUE AND po.policyname = po.name AND (po.PROTOCOL='CLI' OR po.PROTOCOL='WMI') AND (policyname='UsedDiskSpaceInMB' or policyname='UsedDiskSpaceInGB' or policyname='FreeDiskSpaceInMB' or policyname='FreeDiskSpaceInGB') group by DISPLAYNAME, po.agent, st.INSTANCE "+rangeQuery;  
			}
		}
		else
		{
			if(dbType.equals("MYSQL"))
			{
				query = "select agent, st.INSTANCE, "+fieldSelectionString+", DISPLAYNAME from "+rawTable+" st, PolledData po, ManagedObject mo, OpManagerObject opm where po.id=st.pollid  AND st.ttime >= po.LASTTIMEVALUE and mo.NAME = opm.NAME and opm.NAME = po.agent ";
				if (category != null && !category.trim().equals("")) 
				{
					query += " and opm.category= ? ";
					stmtValues.add(category);
					stmtTypes.add(ReportUtil.STRING);
				}
				// The agent restriction is appended after the protocol and policy filters, before
				// grouping and ordering.
				query += " AND po.policyname = po.name AND (po.PROTOCOL='CLI' OR po.PROTOCOL='WMI') AND (policyname='UsedDiskSpaceInMB' or policyname='UsedDiskSpaceInGB' or policyname='FreeDiskSpaceInMB' or policyname='FreeDiskSpaceInGB') and agent in ("+agentStr+") group by po.agent,  st.INSTANCE "+rangeQuery; 
			}
			else if(dbType.equals("MSSQL"))
			{
				query = "select "+agentName+" agent, st.INSTANCE, "+fieldSelectionString+", DISPLAYNAME from "+rawTable+" st, PolledData po, ManagedObject mo, OpManagerObject opm where po.id=st.pollid AND st.ttime >= po.LASTTIMEVALUE and mo.NAME = opm.NAME and opm.NAME = po.agent  ";
				if (category != null && !category.trim().equals("")) 
				{
					query += " and opm.category= ? ";
					stmtValues.add(category);
					stmtTypes.add(ReportUtil.STRING);
				}
				query += "AND po.policyname = po.name AND (po.PROTOCOL='CLI' OR po.PROTOCOL='WMI')  AND (policyname='UsedDiskSpaceInMB' or policyname='UsedDiskSpaceInGB' or policyname='FreeDiskSpaceInMB' or policyname='FreeDiskSpaceInGB') and agent in ("+agentStr+") group by DISPLAYNAME, po.agent, st.INSTANCE "+ rangeQuery;  
			}
		}	
            NmsLogMgr.REPORTS.log("DiskSpaceReportDataSource Query :" + query, 4);
            return query;
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return null;
     }

	/**
	 * Rounds to maxDigits decimals by scaling, rounding and scaling back. For example, 1.23456
	 * with 2 digits gives 123.456, which rounds to 123 and then becomes 1.23. Math.round on a
	 * float returns an int, so scaled values beyond the int range are clamped to it.
	 */
	public static float getFloatValue(float num, int maxDigits)
	{
		long mulitipleOfTen = (long)Math.pow(10, maxDigits);
		num = Math.round(num * mulitipleOfTen);
		num /= (float)mulitipleOfTen;
		return num;
	}
}
