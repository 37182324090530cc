package com.adventnet.me.opmanager.server.util;
import com.adventnet.me.opmanager.chart.ChartGenerator;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.report.ReportingAPI;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.fe.common.ModuleNotInitializedException;
import com.adventnet.nms.util.NmsUtil;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import javax.servlet.http.HttpSession;

public class OpManagerChartUtil
{
  private static ReportUtil rep = ReportUtil.getInstance();

  public Properties getDeviceGraphDetails(String nameOfTheMO,String userName, int requestid,String domainRange,String Instance, Properties chartProp, HttpSession session, PrintWriter out, String graphName) throws ModuleNotInitializedException 
  {
    String chartType = chartProp.getProperty("chartType");
    String deviceDisplayName = chartProp.getProperty("deviceDisplayName") ;
    if(deviceDisplayName == null){    
      deviceDisplayName = nameOfTheMO;
    }
    // clone() copies only the Vector. The Hashtables inside are the same objects held by the
    // snapshot info, so the puts below ("thresholdPrp", "start", "end") are written into those
    // entries too.
    Vector chartsVect = (Vector)SnapShotInfoParser.getInstance().getSingleSnapShotInfo(graphName).clone();
    String Title = null;
    Properties prop = new Properties();
    if(chartsVect == null)
    {
      OpManagerLogger.printLog( 1 ,"Error while Collecting Snapshot Graph Info  details. " );
      return null;
    }
    Enumeration enu = chartsVect.elements();
    while(enu.hasMoreElements())
    {
      Properties legendProp = null;
      // Each element describes one chart. The result maps that chart's "Name" to either its image
      // properties or "NODATA".
      Hashtable chartProps = (Hashtable)enu.nextElement();

      Vector thPrp = null;
      if( (thPrp = (Vector)chartProp.get("thresholdPrp") ) != null){
        chartProps.put("thresholdPrp", thPrp);
      }
      Title = (String)chartProps.get("Title");
      OpManagerLogger.printLog( 4 ,"\nChart name "+chartProps.get("Name") );
      OpManagerLogger.printLog( 4 ,"Chart Type "+chartProps.get("Type") );
      Vector chartInfoVect =(Vector) chartProps.get("ChartInfo");
      Vector v = new Vector();
      String filename="";
      filename = (String)chartProps.get("Name");
      Enumeration enu1 = chartInfoVect.elements();
      while(enu1.hasMoreElements())
      {
        Properties chartInfoProps = (Properties)enu1.nextElement();
        Properties chartInfoProps2 = new Properties();
        // This refers to the same Properties object as chartInfoProps, not a copy. The time and
        // polled-data properties set below stay on the snapshot's ChartInfo entry and are seen by
        // later calls.
        chartInfoProps2 = ( chartInfoProps );
        String name = chartInfoProps2.getProperty("PolledDataName");
        // The "stat" series are keyed by the device itself, so the polled-data name lookup is not
        // applied to them.
        if(!name.equals("stat") ){
          getPolledDataName(nameOfTheMO,chartInfoProps2 ,Instance);
        }
        // The per-series times use the lowercase "startTime"/"endTime" keys. getChartProperties
        // turns them into epoch-millisecond "StartTime"/"EndTime".
        if(domainRange != null && domainRange.equalsIgnoreCase("CUSTOM") ){
          chartInfoProps2.setProperty("startTime",chartProp.getProperty("startTime"));
          chartInfoProps2.setProperty("endTime",chartProp.getProperty("endTime"));
          String nPeriodRanges = chartProp.getProperty("NewPeriodRanges");
          if(nPeriodRanges != null){
            chartInfoProps2.setProperty("NewPeriodRanges",chartProp.getProperty("NewPeriodRanges"));            
          }
        }
        Properties p = getData(nameOfTheMO,userName,requestid,domainRange,Instance,chartInfoProps2);
        // A series with no data is left out rather than failing the whole chart. A chart whose
        // series are all empty is reported as "NODATA".
        if(p == null){
        }
        else{
        v.addElement(p);
        OpManagerLogger.printLog( 4 ,"\tChart info PolledDataName "+chartInfoProps.get("PolledDataName") );
        OpManagerLogger.printLog( 4 ,"\tChart info Color "+chartInfoProps.get("Color")+"\n");
        }
      }
      try
      {
        String imgFile="";
        if(v != null && v.size()>0){
          chartType = (String)chartProps.get("Type");
          if(domainRange != null && domainRange.equalsIgnoreCase("CUSTOM")){
            Date startDate1 = new Date();
            Date endDate1 = new Date();
            // The chart-level range for CUSTOM is read from the capitalised "StartTime"/"EndTime"
            // keys of chartProp, not the lowercase ones copied into each series.
            chartProps.put("start",chartProp.getProperty("StartTime"));
            chartProps.put("end",chartProp.getProperty("EndTime"));
          }else{
            Properties timeProp = getTimeForGraph(domainRange);
            chartProps.put("start",timeProp.getProperty("startTime"));
            chartProps.put("end",timeProp.getProperty("endTime"));
          }
          // The device-level graph reads "<title> of <device>". Per-instance graphs read "<title>
          // - <instance>  - <device>".
          if(Instance.equals("device")){
            Title = Title+" of "+deviceDisplayName ;
          }else{
            Title = Title+" - "+Instance+"  - "+deviceDisplayName ;
          }
          if(chartType != null ){

            if(chartType.equals("STACKEDAREA"))
            {
              imgFile = ChartGenerator.generateStackedAreaChart(Title,v,session, out,chartProps);
            }
            else if(chartType.equals("AREA"))
            {
              imgFile = ChartGenerator.generateAreaChart(Title,v,session, out,chartProps);
            }
            else if(chartType.equals("AREAWITHOUTLEGEND"))
            {
              Properties resProp = ChartGenerator.generateAreaChartWithLegend(Title,v,session, out,chartProps);
              if(resProp != null) {
                imgFile = resProp.getProperty("FileStr");                
                legendProp = (Properties)resProp.get("LegendProps");
              }              
            }
            else if(chartType.equals("COMBINED"))
            {
              Properties resProp; 
              // COMBINED with a single series falls back to the area chart. Two or more series go
              // to the traffic chart.
              if(v != null && v.size()==1){
                resProp = ChartGenerator.generateAreaChartWithLegend(Title,v,session, out,chartProps);
              }else{
                resProp = ChartGenerator.generateTrafficChartWithLegend(Title,v,session, out,chartProps);
              }
              if(resProp != null) {
                imgFile = resProp.getProperty("FileStr");                
                legendProp = (Properties)resProp.get("LegendProps");
              }
            }
            else if(chartType.equals("LINE"))
            {
              Properties resProp = ChartGenerator.generateTrafficLineChart(Title,v,session, out,chartProps);
              if(resProp != null) {
                imgFile = resProp.getProperty("FileStr");     
                legendProp = (Properties)resProp.get("LegendProps");
              }
            }

            else
            {
              imgFile = ChartGenerator.generateMultiLineChart(Title,v,session, out,chartProps);
            }
            Properties p = new Properties();

            if(imgFile!= null){
              p.setProperty("Title",Title);
              p.setProperty("imageFileName", imgFile);
              // Legend entries are flattened into the same Properties as Title and imageFileName.
              // A legend key named "Title" or "imageFileName" would replace that value.
              if(legendProp != null){
                Enumeration en1 = legendProp.keys();
                while(en1.hasMoreElements()){
                  String keyName = (String)en1.nextElement();
                  p.setProperty(keyName, legendProp.getProperty(keyName));                  
                }
              }
              prop.put(filename, p);
            }else{
              prop.setProperty(filename,"NODATA" );
            }        
            
          } 
        }else{
          prop.setProperty(filename,"NODATA" );
        }
      }catch(Exception e)
      {
        e.printStackTrace();
      }      
    }
    return prop;
  }
  
  public Properties getZoomGraphDetails(String nameOfTheMO,String userName, int requestid,String domainRange,String Instance, Properties chartProp, HttpSession session, PrintWriter out) throws ModuleNotInitializedException 
  {
    String chartType = chartProp.getProperty("chartType");
    String snapshotName = chartProp.getProperty("snapshot");
    String graphName = chartProp.getProperty("graphName");
    String deviceDisplayName = chartProp.getProperty("deviceDisplayName") ;
    if(deviceDisplayName == null){    
      deviceDisplayName = nameOfTheMO;
    }
    // No clone here, so the ChartInfo entries of the cached snapshot are modified directly by the
    // time settings below.
    Vector chartsVect = SnapShotInfoParser.getInstance().getSingleSnapShotInfo(snapshotName);
    String Title = null;
    LinkedHashMap prop = new LinkedHashMap();
    Properties p = new Properties();
    Vector csvVec = new Vector();
    if(chartsVect == null)
    {
      return null;
    }
    Enumeration enu = chartsVect.elements();
    while(enu.hasMoreElements())
    {
      Properties legendProp = null;
      Hashtable chartProps =(Hashtable) enu.nextElement();
      String chartName = (String)chartProps.get("Name");
      // Only the chart whose Name equals the requested graphName is rendered. The others are
      // skipped.
      if(chartName.equals(graphName)){
        OpManagerLogger.printLog( 4 ,"\nChart name "+chartProps.get("Name") );
        OpManagerLogger.printLog( 4 ,"Chart Type "+chartProps.get("Type") );
        if(chartType != null && chartType.equals("AREA")){
          chartType = (String)chartProps.get("Type");
        }
        Vector chartInfoVect = (Vector)chartProps.get("ChartInfo");
       
        Vector v = new Vector();
        Title = (String)chartProps.get("Name");
        String	filename = "";
        Enumeration enu1 = chartInfoVect.elements();
        while(enu1.hasMoreElements())
        {
          Properties chartInfoProps = (Properties)enu1.nextElement();                
          // filename ends up as the PolledDataName of the last series, and that name is the key
          // used for "NODATA".
          filename = (String)chartInfoProps.get("PolledDataName");
          if(!filename.equals("stat")){
            getPolledDataName(nameOfTheMO,chartInfoProps ,Instance);
          }          
          if(domainRange != null && domainRange.equalsIgnoreCase("CUSTOM") ){
            chartInfoProps.setProperty("startTime",chartProp.getProperty("startTime"));
            chartInfoProps.setProperty("endTime",chartProp.getProperty("endTime"));
            String nPeriodRanges = chartProp.getProperty("NewPeriodRanges");
            if(nPeriodRanges != null){
              chartInfoProps.setProperty("NewPeriodRanges",chartProp.getProperty("NewPeriodRanges"));           
            }
          }
          Properties chartData = getData(nameOfTheMO,userName,requestid,domainRange,Instance,chartInfoProps);
          if(chartData == null){
          }else{
            v.addElement(chartData);
            // Every series with data also feeds the CSV table returned under "data", even when
            // chart generation later fails.
            csvVec.addElement(chartData);
          }
        }
        setTimeInChartProps(domainRange, chartProp, chartProps);
        try
        {
          String imgFile = "";
          if(v != null && v.size()>0){
            chartType = (String)chartProps.get("Type");
            if(chartType != null ){
              if(chartType.equals("AREA") || chartType.equals("STACKEDAREA") || chartType.equals("COMBINED") || chartType.equals("AREAWITHOUTLEGEND"))
              {
                prop = ChartGenerator.generateZoomAreaChart(Title+" of "+deviceDisplayName,v,session, out,chartProps);
                if(chartType.equals("COMBINED") || chartType.equals("AREAWITHOUTLEGEND")){
                  legendProp =  (Properties) prop.get("LegendProps");
                }
              }
              else if(chartType.equals("BAR")){
                chartProps.put("graphTitle", "true");
                prop = ChartGenerator.generateZoomBarChart(Title+" of "+deviceDisplayName,v,session, out,chartProps );
              }
              else
              {
                imgFile = ChartGenerator.generateMultiLineChart(Title+" of "+deviceDisplayName,v,session, out,chartProps);
              }
              if(legendProp != null){
               if(legendProp.keySet().size() == 24){
                 legendProp.put("ctype", "AREAWITHOUTLEGEND");
               } 
               prop.put("legend", legendProp); 
              }
            }else{
              // A chart with no Type produces no graph entry, but its data still reaches the CSV.
              continue;
            }
            
          }else{
            prop.put(filename, "NODATA");
          }
        }catch(Exception e)
        {
          e.printStackTrace(); 
        }
      }
    }
    // csvVec collects series only from the matching chart, so this is the tabular form of the
    // zoomed graph. It is null when any of those series has no time points.
    Properties csv = getCSVData(userName, csvVec);  
    prop.put("data", csv);
    p.put("graph", prop);
    return p;
  }
  

  public Properties getData(String nameOfTheMO,String userName,int requestid,String domainRange,String Instance,Properties chartInfoProps)throws ModuleNotInitializedException
  {
    try
    {
      Properties reqProp = getChartProperties(nameOfTheMO,Instance, chartInfoProps, domainRange);
      // Returns null when the report API call throws. getData then reports no data for this
      // series.
      Properties toReturn = getDataForRouter(reqProp,102,0);
      if(toReturn == null){
        return null;
      }
      Double[] value = (Double[])toReturn.get("Values");
      if(value ==null)
      {
        return null;
      }
      else 
      {
        // When the values were converted, the unit is appended to the axis text, e.g. "Traffic"
        // plus "kbps" gives "Traffic kbps".
        if(toReturn.getProperty("YAXIS") != null ){
          toReturn.put("YAXISTEXT", chartInfoProps.getProperty("YAXISTEXT")+" "+toReturn.getProperty("YAXIS")); 
        }else{
          toReturn.put("YAXISTEXT", chartInfoProps.getProperty("YAXISTEXT")); 
        }
      }
      return toReturn;
    }
    catch(Exception e )
    {
      OpManagerLogger.printLog(1 , "Error while Collecting data for Graph." + nameOfTheMO+" "+e);
    }
    return null;
  }
  
  private Properties getDataForRouter(Properties reqProp, int requestid ,int temp)
  {
    String instance = reqProp.getProperty("Instance");
    String startTime = reqProp.getProperty("StartTime");
    String endTime = reqProp.getProperty("EndTime");
    // The key is removed so that reqProp, passed on to getDataForAgent, no longer carries it. The
    // key travels as a separate argument.
    String pollDataKey = (String)reqProp.remove("PollDataKey");
    try
    {
      // Interface octet counters are converted to kbps
      if(pollDataKey.indexOf("InterfaceInOctets")!= -1 || pollDataKey.indexOf("InterfaceOutOctets")!= -1)
      {
        // Start and end must be epoch-millisecond strings. A null or non-numeric value throws and
        // is caught below, giving null.
        return  getCustomizedDataForAgent (ReportingAPI.getInstance().getDataForInterface(instance,pollDataKey,Long.parseLong(startTime),Long.parseLong(endTime)));
      }
      else
      {
        return  ReportingAPI.getInstance().getDataForAgent(instance,pollDataKey,Long.parseLong(startTime),Long.parseLong(endTime),reqProp);
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return null;
  }
  
  
  public Properties getCustomizedDataForAgent(Properties prop)
  {
    Double[] val = (Double[])prop.get("Values");
    // Series with no values are returned unchanged and get no "YAXIS" unit.
    if( val != null && val.length > 0 ) 
    {
      Double[] values = ReportingAPI.getInstance().convertValues(val,1000L,2) ; 
      prop.put("Values",values);
      prop.put("YAXIS","kbps");
    }
    return prop;
  }

  
  public Properties getChartProperties(String nameOfTheMO,String Instance,Properties reqProp,String domainRange)
  { 
	  try{
    	 // The managed-object name is lower-cased and trimmed before it goes into PollDataKey, so
    	 // keys are case-insensitive in the name only.
    	 String MOname = nameOfTheMO.toLowerCase().trim();
        if(domainRange != null && domainRange.equalsIgnoreCase("CUSTOM") ){
            
            Date startDateSel= new Date();
            Date endDateSel = new Date();
            
            // With NewPeriodRanges present, the start and end are taken as already-encoded values
            // and copied without parsing. Otherwise they must match the "yyyy-MM-dd HH:mm" form
            // read by parseAndSetDate.
            if(reqProp.getProperty("NewPeriodRanges") != null){
            	reqProp.setProperty("StartTime", reqProp.getProperty("startTime"));
            	reqProp.setProperty("EndTime", reqProp.getProperty("endTime"));
            }else{
                startDateSel = parseAndSetDate(startDateSel,reqProp.getProperty("startTime"));
                endDateSel = parseAndSetDate(endDateSel,reqProp.getProperty("endTime"));
                
                reqProp.setProperty("StartTime", startDateSel.getTime()+"");
            	reqProp.setProperty("EndTime", endDateSel.getTime()+"");
            }
         }else{
        	 Properties timeGraph =  getTimeForGraph(domainRange);
        	 reqProp.setProperty("StartTime",timeGraph.getProperty("startTime"));
        	 reqProp.setProperty("EndTime",timeGraph.getProperty("endTime"));
         }
        String info = "";
        String oid = "";
        // The *ForMultiple values are removed once used. A later call on the same Properties falls
        // back to PolledDataName and oid.
        if(reqProp.getProperty("PolledDataNameForMultiple")!= null && !reqProp.getProperty("PolledDataNameForMultiple").equals("")){
          info = (String)reqProp.remove("PolledDataNameForMultiple");
        }else{
          info = (String)reqProp.getProperty("PolledDataName");
        }
        if(reqProp.getProperty("oidForMultiple") != null && !reqProp.getProperty("oidForMultiple").equals("") ){
          oid = (String)	reqProp.remove("oidForMultiple");
        }else{
          oid = (String)	reqProp.getProperty("oid");
        }
      // The "stat" key always uses a fixed OID and defaults the instance to "Device". Other series
      // use the oid property.
      if(info.equals("stat")){
      
		        if( Instance != null) 
				{
					reqProp.setProperty("Instance",Instance);
				}
				else
				{
					reqProp.setProperty("Instance","Device");
				}
				
		        String PollDataKey = info +"\t"+ MOname +"\t"+"2.2.1.16";
					reqProp.setProperty("PollDataKey",PollDataKey);
				
      }else{
            // An empty or null Instance leaves any "Instance" already in reqProp untouched.
            if( Instance != null && (!Instance.equals("")) )
		    {
		      // CPU/RAM/DISK usage, "device" and DatabaseUsedSpacePercen keep the instance as
		      // given. Every other instance is prefixed with ".", e.g. "3" becomes ".3".
		      if((Instance.equals("CPUUSAGE") || Instance.equals("RAMUSAGE")) || Instance.equals("DISKUSAGE"))
		      {
		        reqProp.setProperty("Instance",Instance);
		      }
		      else
		      {
		        if(Instance.equals("device"))
			      {
                reqProp.setProperty("Instance",Instance);
		        }else if(info.equals("DatabaseUsedSpacePercen")){
                reqProp.setProperty("Instance",Instance);
		        }else{
                reqProp.setProperty("Instance","."+Instance);
		        }
		      }
		    }
            
	        // The key is "<PolledDataName>\t<moname>\t<oid>", tab-separated, which
	        // getDataForRouter searches for the interface octet names.
	        String PollDataKey = info +"\t"+ MOname +"\t"+oid;
      	    reqProp.setProperty("PollDataKey",PollDataKey);
        }
      return reqProp;
        }
		    catch(Exception e){
          e.printStackTrace();
        }
        return null;
      }
 
  
  
  public Properties getInterfaceGraph(String nameOfTheMO,String userName, int requestid,String domainRange,String Instance, Properties chartProp, HttpSession session, PrintWriter out) throws ModuleNotInitializedException 
  {
    Properties prop = new Properties();
    String snapshot  = chartProp.getProperty("snapshot");
    String chartType = chartProp.getProperty("chartType");
    String graphName = chartProp.getProperty("graphName");
    // With no snapshot named, the fixed "Interface" graph set is drawn. Otherwise chartType must
    // be non-null, or the call throws.
    if(snapshot == null || snapshot.equals("")){
      prop  = getDeviceGraphDetails(nameOfTheMO,userName,requestid,domainRange,Instance,chartProp,session,out, "Interface");
    }else{
      if(chartType.equals("ZOOM")){
        prop  = getZoomGraphDetails(nameOfTheMO,userName,requestid,domainRange,Instance, chartProp, session, out);
      }else{
        prop  = getSingleGraphDetails(nameOfTheMO,userName,requestid,domainRange,Instance,chartProp,session,out);
      }    
    }
    return prop;
  }
  
  // Parses "yyyy-MM-dd HH:mm" into the given date
  public Date parseAndSetDate(Date dt, String str){
	  int i =	str.indexOf(" ");
	  String s1 = str.substring(0,i);
	  String s2 = str.substring(i+1);
	  
	  StringTokenizer tk1 = new StringTokenizer(s1,"-");
	  
	  String yr = tk1.nextToken();
	  String mon = tk1.nextToken();
	  String date = tk1.nextToken();
	  String hr = s2.substring(0,s2.indexOf(":"));
	  String min = s2.substring(s2.indexOf(":")+1);
	  
	  dt.setYear(Integer.parseInt(yr) - 1900);
	  dt.setMonth(Integer.parseInt(mon)-1);
	  dt.setDate(Integer.parseInt(date));
	  dt.setHours(Integer.parseInt(hr));
	  dt.setMinutes(Integer.parseInt(min));
	  
	  return dt;
  }
  
  public Properties getCSVData(String userName, Vector chartData){
	   Vector vc = new Vector();
	   Properties tempProp;
	   Properties p = new Properties();
	   int count = 0;
       String strArr = "";
       String strheader = "";
       // Each series becomes one entry keyed by its seriesName, or by YAXISTEXT when there is
       // none. Two series with the same key overwrite each other.
       int total =  chartData.size();
       String arrStr = "";
       String dateTime = "";
		Enumeration enu = chartData.elements();
		while(enu.hasMoreElements()){
			Vector v = new Vector();
			Properties pr = new Properties();
			Properties prop = (Properties)enu.nextElement();	
			Double[] l1 = (Double[]) prop.get("Times");
			Double[] l2 = (Double[])prop.get("Values");
			int len = l1.length;
			Vector polldata = new Vector();
			Vector list = new Vector();
			// A single series with no time points makes the whole table null, not just that
			// column.
			if(len <=0){
			 return null;
			}
			
			// Times and Values are assumed to be the same length. Rows are keyed by their Integer
			// index from 0.
			for(int i =0;i<len ;i++){
				tempProp = new Properties();
			    Date date = new Date( l1[i].longValue());
			    String date1 = rep.formatDefaultTime(date);
			    int min = date.getMinutes();
			    String minuteStr = "";
			    // Only minutes are zero-padded, so 9:05 is written as "9:05", while 14:30 is
			    // written as "14:30".
			    if(min < 10){
			    	minuteStr ="0"+min;
			    }else{
                   minuteStr = min+"";
			    }
			    dateTime =  date.getHours()+":"+minuteStr;
			    tempProp.setProperty("Date",date1);
			    tempProp.setProperty("Hours",dateTime);
			    tempProp.setProperty("Values",l2[i]+"");
			    pr.put(new Integer(i+""),tempProp);
			}
			String col = prop.getProperty("seriesName");
			if(col == null){
				col = prop.getProperty("YAXISTEXT");
			}
			
			p.put(col, pr);
			count++;

		}
		return p;
  }  
	

  /**
   * The localized title pattern gets the formatted start and end as arguments {0} and {1}. The sdf
   * parameter is not used.
   */
  public String getReportTitle(String title,Date startTime,Date endTime,SimpleDateFormat sdf)
  {
    Object[] args = {rep.formatDefaultTime( startTime),rep.formatDefaultTime( endTime)};
    return  (  (String) title +  MessageFormat.format( (String) NmsUtil.GetString( "webclient.reports.ataglance.title" ), args ) ); 
    
  }

  private Date setDate(Date dt, int hr, int min, int sec){
    dt.setHours(hr);
    dt.setMinutes(min);
    dt.setSeconds(sec);
    
    return dt;
  }

}
