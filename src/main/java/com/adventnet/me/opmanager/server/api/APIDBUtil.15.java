package com.adventnet.me.opmanager.server.api;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.dataarchiver.DataMgmtHandler;
import com.adventnet.me.opmanager.server.dynamictables.DynamicTableHandler;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

public class APIDBUtil
{
   
    
        /*
         * Interface status {status: value} map
         */
        public int getIntfStatusVal(String status ){
            Map<String,Integer> intfStatusMap = new HashMap<String,Integer>();
            intfStatusMap.put("up", 1);
            intfStatusMap.put("down", 2);
            intfStatusMap.put("testing", 3);
            intfStatusMap.put("unknown", 4);
            intfStatusMap.put("dormant", 5);
            intfStatusMap.put("not present", 6);
            return intfStatusMap.get(status);
        }
        /*
         * Maps an interface status value to its status image
         */
        public String getIntfStatusImage(int val){
            switch(val){
                case 1:
                case 5: return "/images/devices/status5.gif";
                    
                case 2: return "/images/devices/status2.gif";
                    
                default : return "/images/devices/status3.gif";
            }
        }
        
        

        /*
         * Returns the string which is used to get the graph data
         */
        public String getGraphDataQuery(String nameOfTheMO, String policyName,String index, String period, String pollid,String devInstance, Date startDate, Date endDate)
        {
            Properties timeProps = new Properties();
            if(startDate != null && endDate != null)
            {
                timeProps = APIUtil.getInstance().getTimeForGraph(period,startDate,endDate);
            }
            else
            {
                timeProps = APIUtil.getInstance().getTimeForGraph(period);
            }
            long    startTime = Long.valueOf( (String) timeProps.getProperty("startTime"));
            long    endTime   = Long.valueOf( (String) timeProps.getProperty("endTime"));
            List tableList = null;
            long currTime = System.currentTimeMillis();
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.HOUR,0);
            cal.set(Calendar.MINUTE,0);
            cal.set(Calendar.SECOND,0);
            if((startTime > currTime - DataMgmtHandler.getInstance().getCleanupInterval(1) ) && (period == null || period.equals("") || period.equalsIgnoreCase("Today")))
            {
                tableList = new ArrayList();
                tableList.add(ReportUtil.getInstance().getTodayRawTableName());
            }
            else
            {
                String tableName = ReportUtil.getInstance().getTable(startTime, endTime);
                tableList = DynamicTableHandler.getInstance().getTables(tableName, startTime, endTime);
            }
            
            String statsquery = ""; 
            String instanceQuery="";
            if(devInstance!=null){
                instanceQuery=" and pollid="+Long.valueOf(pollid)+" and INSTANCE='"+ (devInstance.equals("packetLoss")?"Packet_Loss":(devInstance.equalsIgnoreCase("responseTime")?"Device":"Url")) +"' ";
            }
            if(tableList != null && tableList.size() > 1)
            {
                Iterator itr = tableList.iterator();
                statsquery="(";
                while(itr.hasNext())
                {
                    if(statsquery.equals("("))
                    {
                        statsquery = statsquery +"SELECT pollid,INSTANCE,TTIME,VAL from "+itr.next()+" where ttime>="+startTime+" and ttime<="+endTime+instanceQuery;
                    }
                    else
                    {
                        statsquery = statsquery +" UNION ALL SELECT pollid,INSTANCE,TTIME,VAL from "+itr.next()+" where ttime>="+startTime+" and ttime<="+endTime+instanceQuery;
                    }
                }
                statsquery = statsquery +") ";
            }
            
            else if(tableList != null && tableList.size() == 1)
                statsquery = "(SELECT pollid,INSTANCE,TTIME,VAL from "+tableList.get(0)+" where ttime>="+startTime+" and ttime<="+endTime+instanceQuery+") ";
            else
                return null;

            String query = "";
            if(devInstance==null){
             query = "select VAL,TTIME,INSTANCE FROM PolledData INNER JOIN ("+statsquery+") as statsdatatable on statsdatatable.pollid=id inner join GRAPHDETAILS  on PolledData.POLICYNAME=GRAPHDETAILS.GRAPHNAME LEFT JOIN GRAPHDIAGNOSTICS ON GRAPHDETAILS.GRAPHID=GRAPHDIAGNOSTICS.GRAPHID where  PARENTOBJ='"+quoteLiteral(nameOfTheMO)+"' AND POLICYNAME='"+quoteLiteral(policyName)+"' AND NAME='"+quoteLiteral(index)+"' ORDER BY TTIME";
            }
            else{
                query="select VAL,TTIME,INSTANCE FROM "+statsquery+" as table1  ORDER BY TTIME";
            }
            return query;
        }

        private static String quoteLiteral(String value)
        {
            return value == null ? null : value.replace("'", "''");
        }

        public List<String> getStatsDataTableList(long startTime, long endTime, Date startDate, Date endDate)
        {
        	return getStatsDataTableList(startTime, endTime, startDate, endDate, false);
        }

        public List<String> getStatsDataTableList(long startTime, long endTime, Date startDate, Date endDate, boolean isGraphView)
        {
            List<String> tableList = null;
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.HOUR,0);
            cal.set(Calendar.MINUTE,0);
            cal.set(Calendar.SECOND,0);
            tableList = DynamicTableHandler.getInstance().getMoreGranularTables(startTime, endTime, isGraphView);
            String startDayStr = getDateString(startTime);
            String endDayStr = getDateString(endTime);
            if(tableList == null)
            {
                tableList = new ArrayList<String>();
                tableList.add("error");
                return tableList;
            }
            if(tableList.isEmpty()){
                return null;
            }
            // Raw polled data is kept in one table per day; list each day's table in the range
            if(tableList.contains("PollAPI"))
            {
                tableList.remove("PollAPI");
                String tableName = "STATSDATA"+startDayStr;
                tableName = tableName.replace('-','_');
                String tableSuffix = "_"+NmsUtil.getProbeKey();
                if(NmsUtil.getServerRole() == 2)
                {
                    tableName = tableName+tableSuffix;
                }
                if(startDayStr.equals(endDayStr))
                {
                    tableList = new ArrayList();
                    tableList.add(tableName);
                }
                else
                {
                    long oneDay = 86400000;
                    long beginTimeStartDay = getBeginTimeofDay(startTime);           
                   
                    long endTimeStartDay = beginTimeStartDay+oneDay;
                    tableList.add(tableName);

                    long tmp = endTimeStartDay +1;
                    while(tmp+oneDay < endTime)
                    {
                        tableName = "STATSDATA"+getDateString(tmp);
                        tableName = tableName.replace('-','_');
                        if(NmsUtil.getServerRole() == 2)
                        {
                            tableName = tableName+tableSuffix;
                        }
                        tableList.add(tableName);
                        tmp +=oneDay;
                    }
                    tableName = "STATSDATA"+getDateString(tmp);
                    tableName = tableName.replace('-','_');
                    if(NmsUtil.getServerRole() == 2)
                    {
                        tableName = tableName+tableSuffix;
                    }
                    tableList.add(tableName);
                }//else
            }//if
            
            return tableList;
        }//getStatsDataTableList

        public Map getGraphData(String nameOfTheMO, String policyName,String index, String period, String pollid,String devInstance, Date startDate, Date endDate) 
        {
                return getGraphData(nameOfTheMO, policyName,index, period, pollid,devInstance, startDate, endDate,null,false);
        }

        public Map getGraphData(String nameOfTheMO, String policyName,String index, String period, String pollid,String devInstance, Date startDate, Date endDate,String oid) 
        {
                return getGraphData(nameOfTheMO, policyName,index, period, pollid,devInstance, startDate, endDate,oid,false);
        }

        public Map getGraphData(String nameOfTheMO, String policyName,String index, String period, String pollid,String devInstance, Date startDate, Date endDate,String oid,boolean withMMA) 
        {
        	return getGraphData(nameOfTheMO, policyName, index, period, pollid, devInstance, startDate, endDate, oid, withMMA, false);
        }
        
        public Map getGraphData(String nameOfTheMO, String policyName,String index, String period, String pollid,String devInstance, Date startDate, Date endDate,String oid,boolean withMMA, boolean isGraphView)
        {
                Map toRet = new LinkedHashMap();
                Properties timeProps = new Properties();
                if(startDate != null && endDate != null)
                {
                    timeProps = APIUtil.getInstance().getTimeForGraph(period,startDate,endDate);
                }
                else
                {
                    timeProps = APIUtil.getInstance().getTimeForGraph(period);
                }
                long    startTime = Long.valueOf( (String) timeProps.getProperty("startTime"));
                long    endTime   = Long.valueOf( (String) timeProps.getProperty("endTime"));
                List tableList = null;
                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.HOUR,0);
                cal.set(Calendar.MINUTE,0);
                cal.set(Calendar.SECOND,0);

                String statsTable = ReportUtil.getInstance().getStatsTableName(nameOfTheMO, policyName);
                statsTable=statsTable.substring(0, statsTable.length()-1);
                tableList = DynamicTableHandler.getInstance().getStatsTables(statsTable,startTime,endTime, isGraphView);
                OpManagerLogger.printLog(4,"tableList:::::::::::"+tableList);
                String startDayStr = getDateString(startTime);
                String endDayStr = getDateString(endTime);
                if(tableList == null)
                {
                            HashMap gMap = APIUtil.getInstance().getGraphUnitAndDisplayName(nameOfTheMO, policyName,index,devInstance);
                            toRet.put("displayName", gMap.get("displayName"));
                            toRet.put("error",8314);
                            toRet.put("message",NmsUtil.GetString("webclient.graphdisplaystats.outofrange.message"));
                            return toRet;
                }
                if(tableList.isEmpty()){
                            HashMap gMap = APIUtil.getInstance().getGraphUnitAndDisplayName(nameOfTheMO, policyName,index,devInstance);
                            toRet.put("graphData",new ArrayList());
                            toRet.put("consolidatedValues",new Properties());
                            toRet.put("displayName", gMap.get("displayName"));
                                return toRet;
                }

                boolean isRawTable = false;
                if(tableList.contains("PollAPI"))
                {
                    tableList.remove("PollAPI");
                    String tableName = statsTable+startDayStr;
                    tableName = tableName.replace('-','_');
                    String tableSuffix = "_"+NmsUtil.getProbeKey();
                    if(NmsUtil.getServerRole() == 2)
                    {
                        tableName = tableName+tableSuffix;
                    }

                    if(startDayStr.equals(endDayStr))
                    {
                        tableList = new ArrayList();
                        tableList.add(tableName);
                    }
                    else
                    {
                        long oneDay = 86400000;
                        long beginTimeStartDay = getBeginTimeofDay(startTime);           
                       
                        long endTimeStartDay = beginTimeStartDay+oneDay;
                        tableList.add(tableName);

                        long tmp = endTimeStartDay +1;
                        while(tmp+oneDay < endTime)
                        {
                            tableName = statsTable+getDateString(tmp);
                            tableName = tableName.replace('-','_');
                            if(NmsUtil.getServerRole() == 2)
                            {
                                tableName = tableName+tableSuffix;
                            }
                            tableList.add(tableName);
                            tmp +=oneDay;
                        }
                        tableName = statsTable+getDateString(tmp);
                        tableName = tableName.replace('-','_');
                        if(NmsUtil.getServerRole() == 2)
                        {
                            tableName = tableName+tableSuffix;
                        }
                        tableList.add(tableName);
                    }//else
                    isRawTable = true;
                }//if

            Iterator itr = tableList.iterator();
            Map resultMap =new LinkedHashMap();
            while(itr.hasNext())
            {
                String tableName = (String)itr.next();
                                Map dataMap = new LinkedHashMap();
                                try
                                {
                                    if(isRawTable)
                                    {
                                        dataMap = getRawTableData(tableName,devInstance,index,pollid, startTime,endTime);
                                    }//if
                                    else
                                    {
                                        dataMap = getTableData(nameOfTheMO,tableName,devInstance,index,oid,startTime,endTime);
                                    }//else
                                    if(dataMap != null)
                                            resultMap.putAll(dataMap);                  
                                }
                                catch(SQLException ex)
                                {
                                    ex.printStackTrace();
                                }
                                catch(Exception ex)
                                {
                                    ex.printStackTrace();
                                }
            }
            Map mmaMap = new LinkedHashMap();
            if(withMMA){
                if(isRawTable){
                    Map rickshawData = processTimeValMonitors(resultMap,isRawTable);
                    toRet = getMonitorStatistics(rickshawData,policyName,mmaMap);
                }else{
                    Map rickshawData = processTimeValMonitors(resultMap,mmaMap);
                    toRet = getMonitorStatistics(rickshawData,policyName,mmaMap);
                }
            }else{
                toRet = processTimeValMonitors(resultMap,isRawTable);
            }
                HashMap gMap = APIUtil.getInstance().getGraphUnitAndDisplayName(nameOfTheMO, policyName,index,devInstance);
                
                if(!(gMap.isEmpty())) {
                    String [] xyTitles = new String[2];
                    xyTitles[0] = NmsUtil.GetString("webclient.devices.intftypes.time");
                    xyTitles[1] = ((String)gMap.get("unit"));
                    toRet.put("xyTitles", xyTitles);
                    toRet.put("displayName", gMap.get("displayName"));
                    
                }
            
            return toRet;
        }


        private String getDateString(long time)
        {
            Calendar cal = Calendar.getInstance();
            cal.setTime(new Date(time));
            String tmp = ""+(cal.get(Calendar.MONTH) + 1)+"-" + cal.get(Calendar.DATE) + "-" + cal.get(Calendar.YEAR);
            return tmp;
        }
        
        private long getBeginTimeofDay(long time)
        {
            Calendar cal = Calendar.getInstance();
            cal.setTime(new Date(time));
            String dater = ""+(cal.get(Calendar.MONTH) + 1)+"-" + cal.get(Calendar.DATE) + "-" + cal.get(Calendar.YEAR);
            return getBeginTime(dater);
        }
       private long getBeginTime(final String dater)
        {
            long tim1 = 0;
           StringTokenizer tok = new StringTokenizer(dater,"-");
           if(tok.countTokens()!=3){
                  OpManagerLogger.printLog(4,NmsUtil.GetString(" Cannot get StatsData invalid date format ")+dater+NmsUtil.GetString(" .Valid format is MM-DD-YYYY "));
                 return 0;
            }
            try{
                
             int mon=Integer.parseInt(tok.nextToken()) - 1;
             int dat=Integer.parseInt(tok.nextToken());
             final int year=Integer.parseInt(tok.nextToken());
             final Calendar cal = Calendar.getInstance();
             cal.set(year, mon, dat, 0, 0, 0);
             tim1=cal.getTime().getTime();

            }catch(Exception e){
                   OpManagerLogger.printLog(4,NmsUtil.GetString(" Cannot get StatsData invalid date format ")+dater+NmsUtil.GetString(" .Valid format is MM-DD-YYYY "));
                  return 0;
            }

          return tim1;
        }

        public Map getRawTableData(String tableName,String devInstance,String policyName, String pollid,long startTime, long endTime) throws Exception
        {
            ResultSet rs = null;
            Map map = new LinkedHashMap();
            List list = new ArrayList();
            List innerList = null;
            PreparedStatement ps=null;
           String instanceQuery="";
            if(devInstance!=null){
                   instanceQuery=" AND ST.INSTANCE=? ";
            }
            try
            {
                String query = "select VAL,TTIME,ST.INSTANCE,ID.VALUE FROM "+tableName+" ST LEFT JOIN InstanceData ID ON ST.POLLID=ID.POLLID AND ST.INSTANCE=ID.INSTANCE WHERE (ST.POLLID =? "+instanceQuery+"  AND TTIME BETWEEN  "+startTime+"  AND  "+endTime+" ) order by TTIME";
                                     ps = ConnectionPool.getInstance().getPreparedStatement(query);
                                     ps.setLong(1,Long.valueOf(pollid));
                                    if(devInstance!=null)
                                    ps.setString(2,devInstance.equals("packetLoss")?"Packet_Loss":(devInstance.equalsIgnoreCase("responseTime")?"Device":"Url"));

                                    OpManagerLogger.printLog(4,"Query executed to get RawTableData ::::::::"+ps.toString()+"\npollid:"+pollid+"  devInstance:"+devInstance);
                                     rs = ps.executeQuery();

                if(rs == null)
                    return null;
                String numericType="1";
                if(!policyName.equals("stat"))
                    numericType=""+APIUtil.getPollNumericType(pollid);
                while(rs.next())
                {
                    innerList = new LinkedList();
                    if(numericType.equals("3")){
                        innerList.add(new Double(Double.parseDouble(ReportUtil.getGraphDecimalFormat(rs.getDouble(1)))));
                    }else{
                        innerList.add(new Long(rs.getLong(1)));
                    }
                    innerList.add(new Long(rs.getLong(2)));
                    
                    String instance = rs.getString(3);
                    String value = rs.getString(4);
                    if("urlResponseTime".equalsIgnoreCase(devInstance) || "ResponseTime".equalsIgnoreCase(devInstance))
                    {
                        instance=NmsUtil.GetString("webclient.devices.details.responsetime"); 
                    	
                    }else {
						if(instance.equals("-1"))
						{
							instance=policyName;
						}else{
							if(value!=null){
							instance=value;
	                            	}
								}
					} 
                    innerList.add(instance);
                    list.add(innerList);
                }

                        map.put(tableName, list);
                return  map;
             }
            catch(SQLException ex)
                {
                    ex.printStackTrace();
                }
                catch(Exception ex)
                {
                    ex.printStackTrace();
                }
                finally
                {
                    try{
                        if(rs != null)
                            rs.close();
                    }
                    catch(Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
            return map;
        }//getRawTableData
        
        public Map getTableData(String nameOfTheMO,String tableName,String devInstance,String policyName,String oid,long startTime, long endTime) throws Exception
        {
            ResultSet rs = null;
            Map map = new LinkedHashMap();
            List list = new ArrayList();
            List innerList = null;
             String instanceQuery="";
            PreparedStatement ps=null;
           if(devInstance!=null){
            instanceQuery=" AND INSTANCE=? ";
            }
            try
            {
                String query = "select POLLID, INSTANCE, TTIME, VAL, MINVALUE, MAXVALUE, NUMERICTYPE from "+tableName+" ,PolledData where id=POLLID and TTIME>="+startTime+"  and TTIME <="+endTime+" and AGENT=? and NAME=? AND OID=? "+instanceQuery+" order by TTIME";
                                     ps = ConnectionPool.getInstance().getPreparedStatement(query);
                                    if(devInstance!=null&&devInstance.equalsIgnoreCase("urlResponseTime"))
                                    ps.setString(1,nameOfTheMO.toLowerCase());
                                    else
                                    ps.setString(1,nameOfTheMO);
                                    ps.setString(2,policyName);
                                    ps.setString(3,oid);
                                    if(devInstance!=null)
                                    ps.setString(4,devInstance.equals("packetLoss")?"Packet_Loss":(devInstance.equalsIgnoreCase("responseTime") ? "Device":"Url"));

                 OpManagerLogger.printLog(4,"Query executed to get Daily/Hourly TableData ::::::::"+ps.toString()+"\nnameOfTheMO:"+nameOfTheMO+"  policyName:"+policyName+"  oid:"+oid+"  devInstance:"+devInstance);
                          rs = ps.executeQuery();

                if(rs == null)
                    return null;
               
                while(rs.next())
                {
                    innerList = new LinkedList();
                    
                  if(rs.getInt(7)==3)
                    {
                       innerList.add(new Double(Double.parseDouble(ReportUtil.getGraphDecimalFormat(rs.getDouble(4)))));
                       innerList.add(new Long(rs.getLong(3)));
                       innerList.add(new Double(Double.parseDouble(ReportUtil.getGraphDecimalFormat(rs.getDouble(5)))));
                       innerList.add(new Double(Double.parseDouble(ReportUtil.getGraphDecimalFormat(rs.getDouble(6)))));
                    }
                    else
                    {
                        innerList.add(new Long(rs.getLong(4)));
                        innerList.add(new Long(rs.getLong(3)));
                        innerList.add(new Long(rs.getLong(5)));
                        innerList.add(new Long(rs.getLong(6)));
                    }
                    
                    String instance = rs.getString(2);
                    if("urlResponseTime".equals(devInstance) || "ResponseTime".equals(devInstance))
                    {
                        instance=NmsUtil.GetString("webclient.devices.details.responsetime");
                        
                    }else if(instance.equals("-1"))
                    {
                        instance=policyName;
                    }
                    innerList.add(instance);
                    list.add(innerList);
                }

                        map.put(tableName, list);
                return  map;
            }
            catch(SQLException ex)
                {
                    ex.printStackTrace();
                }
                catch(Exception ex)
                {
                    ex.printStackTrace();
                }
                finally
                {
                    try{
                        if(rs != null)
                            rs.close();
                    }
                    catch(Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
            return map;
        }//getTableData

}
