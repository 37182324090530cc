package com.adventnet.me.opmanager.server.util;
import com.adventnet.me.opmanager.server.availability.AvailRepGenerator;
import com.adventnet.me.opmanager.server.availability.TimeObject;
import com.adventnet.me.opmanager.server.process.ProcessMonitorDBUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import java.io.PrintWriter;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import org.jfree.data.XYSeries;
import org.jfree.data.XYSeriesCollection;

public class OpManagerChartUtil {

    // --- Process Monitor Graph Methods ---

    public Properties getProcessZoomGraphDetails(Long procId, String TimeKey, HttpServletRequest request, PrintWriter out, boolean isPWriterNeeded) {
        String sTime = null;
        String eTime = null;
        long st = 0;
        long et = 0;
        String domainRange = null;
        try {
            Properties timeProp = getTimeForGraph(TimeKey);
            sTime = timeProp.getProperty("startTime");
            eTime = timeProp.getProperty("endTime");
            domainRange = timeProp.getProperty("title");
            // When parsing fails both times stay 0 and the graph is built for that empty range.
            st = Long.parseLong(sTime);
            et = Long.parseLong(eTime);
        } catch(Exception e) {
            e.printStackTrace();
        }
        Properties timeMap = new Properties();
        timeMap.put("startTime", st+"");
        timeMap.put("endTime", et+"");
        String availPeriod = AvailRepGenerator.getInstance().getAvailPeriodFromIntfPeriod(TimeKey);
        TimeObject timeQuery = AvailRepGenerator.getInstance().getTimeQuery(availPeriod,null,request);
        timeMap.put("timeQuery",timeQuery);
        timeMap.put("title", domainRange);
        String devicename = getDeviceNameFromProcId(procId);
        timeMap.put("deviceName", devicename);

        // The map carries times, title and device name for the overload that draws the graph.
        return getProcessZoomGraphDetails(procId, timeMap, request, out, isPWriterNeeded);
    }

    public Properties getProcessZoomGraphDetails(Long procId, Properties timeMap, HttpServletRequest request, PrintWriter out, boolean isPWriterNeeded) {
        String customGraphTitle = ProcessMonitorDBUtil.getInstance().getProcessDisplayName(procId);
        // Fixed chart size and a percent y axis label for the process zoom graph.
        timeMap.put("Width","400");
        timeMap.put("Height","190");
        timeMap.put("YaxisLabel","%");
        timeMap.put("childDispName", customGraphTitle);
        long sTime = 0;
        long eTime = 0;
        try{

            sTime = Long.parseLong(timeMap.getProperty("startTime"));
            eTime = Long.parseLong(timeMap.getProperty("endTime"));
        }catch(Exception e){}
        Properties procPerfProp = new Properties();
        Vector dataProp = getDataPropsForGraph(procId, sTime, eTime);
        if(dataProp != null) {
            List dataList = getGraphDataDetails(dataProp);
            if(isPWriterNeeded){
                // The session is passed only when the graph goes to the writer; otherwise it is
                // built without one.
                procPerfProp = generateGraph(dataProp, request.getSession(), timeMap, out, isPWriterNeeded);
                request.setAttribute("DataList", dataList);
            }
            else{
                procPerfProp = generateGraph(dataProp, null, timeMap, out, isPWriterNeeded);
            }

            procPerfProp.put("dataList", dataList);
        }
        Properties procProp = new Properties();
        procProp.put("perfProp", procPerfProp);
        Properties procAvailProp = getProcessAvailDetails(procId, request, out, timeMap, customGraphTitle);

        Object[] args = {customGraphTitle, timeMap.get("deviceName")};
        procAvailProp.setProperty("title", MessageFormat.format(NmsUtil.GetString("webclient.devices.snapshot.processmonitor.graph.title"), args));
        // The title must have been put in the map by the caller, or this line throws.
        procAvailProp.setProperty("TimeSubTitle", timeMap.get("title").toString());
        procAvailProp.setProperty("dispName", customGraphTitle);

        procProp.put("procAvailProp", procAvailProp);
        // Availability details above already use the request, so a null request is only checked
        // here.
        if(request != null) {
            request.setAttribute("ProcessGraph", procProp);
        }
        return procProp;
    }

    public Properties getProcessZoomGraphDetailsNew(Long procId, Properties timeMap, HttpServletRequest request, PrintWriter out, boolean isGraphView) {
        // The display name result is not used in this method.
        ProcessMonitorDBUtil.getInstance().getProcessDisplayName(procId);
        long sTime = 0;
        long eTime = 0;
        try{
            sTime = Long.parseLong(timeMap.getProperty("startTime"));
            eTime = Long.parseLong(timeMap.getProperty("endTime"));
        }
        catch(Exception e){
            e.printStackTrace();
        }
        Properties procPerfProp = new Properties();
        Properties procProp = new Properties();
        Vector dataProp = getDataPropsForGraph(procId, sTime, eTime, isGraphView);
        if(dataProp != null) {
            // A table selection error is passed on as error code 8314 with an empty performance
            // set.
            if(dataProp.contains("error")){
                procProp.put("error", 8314);
                procProp.put("perfProp", procPerfProp);
                return procProp;
            }
            List dataList = getGraphDataDetails(dataProp);
            List orgGraphDataList = getGraphDataDetails(dataProp,true);
            Properties prop =getXYDataset(dataProp);

            Properties legendProps = (Properties)prop.get("LegendProps");
            procPerfProp.put("dataList", dataList);
            procPerfProp.put("legendProps",legendProps);
            procProp.put("graphDataList", orgGraphDataList);
        }
        procProp.put("perfProp", procPerfProp);
        return procProp;
    }

    public Vector getDataPropsForGraph(Long procId, long sTime, long eTime) {
        return getDataPropsForGraph(procId, sTime, eTime, false);
    }

    /**
     * Picks the storage tables for the period and reads each one's rows in the period. Returns
     * null when no rows are found, a one element vector holding "error" when table selection
     * reports an error, and otherwise four series properties for CPU, memory, count and absolute
     * memory.
     */
    public Vector getDataPropsForGraph(Long procId, long sTime, long eTime, boolean isGraphView) {
        String tableName = null;
        List tableList = null;
        Vector toReturn = null;
        int arraySize = 0;
        // Insertion order of the tables decides the order of samples in the arrays built from
        // them.
        LinkedHashMap doMap = new LinkedHashMap();
        DataObject tableDO = null;
        boolean isRawTable = true;
        tableList = new ArrayList();
        if(isGraphView){
            tableList = ProcessMonitorDBUtil.getInstance().selectLastingTableForGraphs(procId, sTime, eTime);
        }else{
            tableList = ProcessMonitorDBUtil.getInstance().selectLastingTableForReports(procId.longValue(), sTime, eTime);
        }
        if(tableList.contains("error")){
            toReturn = new Vector();
            toReturn.add("error");
            return toReturn;
        }
        // Only the raw statistics tables lack stored min/max columns
        if(!tableList.isEmpty()){
            if(!tableList.get(0).toString().startsWith("ProcessStatistics_")){
                isRawTable = false;
            }
        }
        for(Iterator itr = tableList.iterator(); itr.hasNext(); ) {
            tableName = (String)itr.next();

            try{
                tableDO = ProcessMonitorDBUtil.getInstance().getDOFromStorageTables(procId, sTime, eTime, tableName);
                // Tables with no rows are left out of the map, so they add no slots to the arrays.
                if(tableDO==null || tableDO.isEmpty()){
                    continue;
                }
                arraySize +=tableDO.size(tableName);
            }catch(Exception e){
                e.printStackTrace();
            }
            doMap.put(tableName,tableDO);

        }
        // Also reached when every table was empty or failed, so the result stays null.
        if(arraySize <= 0) {
            return toReturn;
        }
        toReturn = arrangeDODataInArraysForGraph(doMap, arraySize, isRawTable);
        return toReturn;
    }

    /**
     * Builds one chart series per property set, together with arrays of names, 95th percentile
     * averages and maxima indexed the same as the input. Returns null for an empty vector.
     * startTime and endTime come from the last series that has times.
     */
    public Properties getXYDataset(Vector dataVec) {
        int size = dataVec.size();
        if(size <= 0) {
            return null;
        }
        Properties legendProps = new Properties();
        Properties resData = new Properties();

        Long startTime = null;
        Long endTime = null;
        String[] series = new String[size];
        String[] seriesName = new String[size];
        String[] avg=new String[size];
        String[] max=new String[size];

        String yaxis="";
        XYSeriesCollection dataset = new XYSeriesCollection();

        for(int j=0;j<size;j++){
            Properties prop = (Properties)dataVec.elementAt(j);
            Double values[] = (Double[])prop.get("Values");
            Long time[]= (Long[])prop.get("Times");
            Double zero = new Double(0);

            yaxis = prop.getProperty("YaxisLabel");
            String NameOfSeries = (String) prop.getProperty("seriesName");
            // Without a series name the y axis label is used.
            if(NameOfSeries != null){
                seriesName[j] = NameOfSeries;
            }
            else{
                seriesName[j] = yaxis;
            }
            if ( (values.length == 0) || (values  == null)) {
                continue;
            }

            Properties seriesProp = getRequiredSeriesNameFromValues(NameOfSeries,values);
            legendProps=setLegendProps(seriesName[j],seriesProp,legendProps,prop);
            avg[j]=(String)seriesProp.getProperty("avg");
            max[j]=(String)seriesProp.getProperty("maxVal");
            series[j] =(String)seriesProp.getProperty("seriesName");
            XYSeries xy= new XYSeries(series[j]);
            if(time.length > 0) {
                startTime = time[0];
                endTime = time[time.length-1];
                for ( int i = 0; i < time.length; i++) {
                    Long times = time[i];
                    Double val = values[i];
                    // Samples stored as -1 are plotted as 0.
                    if(val.doubleValue() == -1 ){
                        val = zero;
                    }
                    Date date=new Date(times.longValue());
                    xy.add(date.getTime(), val);
                }
                dataset.addSeries(xy);
            }
        }

        resData.put("seriesName", seriesName);
        resData.put("dataset", dataset);
        resData.put("avg", avg);
        resData.put("max", max);
        resData.put("yaxis", yaxis);
        resData.put("series", series);
        resData.put("startTime",startTime);
        resData.put("endTime",endTime);
        if(legendProps!=null){
            resData.put("LegendProps",legendProps);
        }
        return resData;
    }

    public Properties getRequiredSeriesNameFromValues(String NameOfSeries,Double values[]){
        int len=values.length;
        // The current value is read before the clone is sorted, so it stays the last sample in
        // time order rather than the largest value.
        double currVal =values[len-1];
        // Sorting works on a copy so the caller's array, which stays paired index by index with
        // its time array, keeps its order.
        values = (Double[])values.clone();
        Properties prop=new Properties();
        Arrays.sort(values);
        // Integer division truncates the cut: 40 samples give 38 kept for the 95th percentile
        // average and the top 2 dropped; under 20 samples give 0, leaving the 95th average at 0.0.
        int _95thLength = (len*95)/100;
        double min=0.0;
        double max=0.0;
        double sum=0.0;
        int noOfNagativeVals=0;
        min=values[noOfNagativeVals];
        max=values[len-1];
        int i=0;
        for(;i<len;i++){
            sum+=values[i];
        }
        // Sum of the top 5% of sorted values, left out of the 95th percentile average
        double discardValuesFor95th = 0.0;
        for(i=_95thLength;i<len;i++)
        {
            discardValuesFor95th += values[i];
        }
        // With no samples dropped, this is the plain mean of all values.
        double avg=sum/(len-noOfNagativeVals);
        double avg95th = 0.0;
        if( ( _95thLength - noOfNagativeVals ) > 0){
            avg95th = (sum - discardValuesFor95th)/(_95thLength - noOfNagativeVals) ;
        }


        // Names longer than 25 characters become the first 20, "..." and the last 5, for 28
        // characters.
        if( NameOfSeries.length()>25){
            NameOfSeries=NameOfSeries.substring(0,20)+"..."+NameOfSeries.substring(NameOfSeries.length()-5,NameOfSeries.length());
        }
        NameOfSeries += " -   "+NmsUtil.GetString("webclient.devices.graph.Min")+" "+OpManagerServerUtil.roundOff(min)+"   "+NmsUtil.GetString("webclient.devices.graph.Max")+" "+OpManagerServerUtil.roundOff(max)+"   "+NmsUtil.GetString("webclient.devices.graph.Avg")+" "+OpManagerServerUtil.roundOff(avg)+"  "+NmsUtil.GetString("webclient.devices.graph.95Avg")+" "+OpManagerServerUtil.roundOff(avg95th);
        // Short labels are padded with a third more spaces than the gap to 100 characters; a 70
        // character label gets 30 + 10 = 40 spaces.
        if(NameOfSeries.length()< 100){
            int Remain=100-NameOfSeries.length();
            Remain=Remain+(Remain/3);
            for(i=0; i<Remain;i++){
                NameOfSeries+=" ";
            }
        }
        prop.setProperty("seriesName",NameOfSeries);
        // "avg" holds the unrounded 95th percentile average, while "avgVal" holds the rounded
        // plain mean.
        prop.setProperty("avg",avg95th+"");
        prop.setProperty("minVal",OpManagerServerUtil.roundOff(min)+"");
        prop.setProperty("maxVal",OpManagerServerUtil.roundOff(max)+"");
        prop.setProperty("avgVal",OpManagerServerUtil.roundOff(avg)+"");
        prop.setProperty("currVal",OpManagerServerUtil.roundOff(currVal)+"");
        prop.setProperty("95thperc",OpManagerServerUtil.roundOff(avg95th)+"");
        return prop;
    }

    /**
     * Fills legend keys by the prefix of the series name; names matching none of the four prefixes
     * add nothing. The "Memory" check comes before "AbsoluteMemory", but the two prefixes do not
     * overlap.
     */
    public Properties setLegendProps(String NameOfSeries,Properties Prop,Properties legendProps,Properties maxProp){
        if(NameOfSeries.startsWith("CPU")){
            legendProps.setProperty("CPUAvgVal",Prop.getProperty("avgVal"));
            legendProps.setProperty("CPUCurrVal",Prop.getProperty("currVal"));
            legendProps.setProperty("CPU95thPercent",Prop.getProperty("95thperc"));
            // Min and max stored with the rows, when present in the series properties, take the
            // place of the ones computed from the plotted samples.
            if(maxProp.get("minCPU")!=null){
                legendProps.setProperty("CPUMinVal",maxProp.getProperty("minCPU"));
                legendProps.setProperty("CPUMaxVal",maxProp.getProperty("maxCPU"));
                return legendProps;
            }
            legendProps.setProperty("CPUMinVal",Prop.getProperty("minVal"));
            legendProps.setProperty("CPUMaxVal",Prop.getProperty("maxVal"));
        }
        else if(NameOfSeries.startsWith("Memory")){
            legendProps.setProperty("MemAvgVal",Prop.getProperty("avgVal"));
            legendProps.setProperty("MemCurrVal",Prop.getProperty("currVal"));
            legendProps.setProperty("Mem95thPercent",Prop.getProperty("95thperc"));
            if(maxProp.get("minMEM")!=null){
                legendProps.setProperty("MemMinVal",maxProp.getProperty("minMEM"));
                legendProps.setProperty("MemMaxVal",maxProp.getProperty("maxMEM"));
                return legendProps;
            }
            legendProps.setProperty("MemMinVal",Prop.getProperty("minVal"));
            legendProps.setProperty("MemMaxVal",Prop.getProperty("maxVal"));
        }
        else if(NameOfSeries.startsWith("IC")){
            // The count legend values are rounded, truncated to a whole number and shown with
            // ".0".
            legendProps.setProperty("ICAvgVal",new Double(OpManagerServerUtil.roundOff(new Double(Prop.getProperty("avgVal")).doubleValue())).intValue()+".0");

            legendProps.setProperty("ICCurrVal",Prop.getProperty("currVal"));
            legendProps.setProperty("IC95thPercent",new Double(OpManagerServerUtil.roundOff(new Double(Prop.getProperty("95thperc")).doubleValue())).intValue()+".0");
            if(maxProp.get("minIC")!=null){
                legendProps.setProperty("ICMinVal",maxProp.getProperty("minIC"));
                legendProps.setProperty("ICMaxVal",maxProp.getProperty("maxIC"));
                return legendProps;
            }
            legendProps.setProperty("ICMinVal",Prop.getProperty("minVal"));
            legendProps.setProperty("ICMaxVal",Prop.getProperty("maxVal"));
        }
        else if(NameOfSeries.startsWith("AbsoluteMemory")){
            legendProps.setProperty("absMemAvgVal",ProcessMonitorDBUtil.getInstance().getAbsoluteMemory(Prop.getProperty("avgVal")));
            legendProps.setProperty("absMemCurrVal",ProcessMonitorDBUtil.getInstance().getAbsoluteMemory(Prop.getProperty("currVal")));
            legendProps.setProperty("absMem95thPercent",ProcessMonitorDBUtil.getInstance().getAbsoluteMemory(Prop.getProperty("95thperc")));
            if(maxProp.get("minABSMEM")!=null){
                legendProps.setProperty("absMemMinVal",ProcessMonitorDBUtil.getInstance().getAbsoluteMemory(maxProp.getProperty("minABSMEM")));
                legendProps.setProperty("absMemMaxVal",ProcessMonitorDBUtil.getInstance().getAbsoluteMemory(maxProp.getProperty("maxABSMEM")));
                return legendProps;
            }
            legendProps.setProperty("absMemMinVal",ProcessMonitorDBUtil.getInstance().getAbsoluteMemory(Prop.getProperty("minVal")));
            legendProps.setProperty("absMemMaxVal",ProcessMonitorDBUtil.getInstance().getAbsoluteMemory(Prop.getProperty("maxVal")));
        }
        return legendProps;
    }

    /**
     * Lays out every row of every table into shared arrays of length size, in map order, so index
     * i is the same sample across time, CPU, memory, absolute memory and count. size must equal
     * the total row count or the arrays overflow or keep trailing nulls.
     */
    public Vector arrangeDODataInArraysForGraph(HashMap doMap, int size, boolean isRawTable) {
        Vector toReturn = new Vector();
        Properties prop1 = new Properties();
        Properties prop2 = new Properties();
        Properties prop3 = new Properties();
        Properties prop4 = new Properties();
        int i = 0;
        Double pcpu[] = new Double[size];
        Double pmem[] = new Double[size];
        Double abspmem[] = new Double[size];
        Double instanceCount[] = new Double[size];
        // One time array is shared by all four series.
        Long colTime[] = new Long[size];
        String tableName;
        Row procRow; DataObject procDO;
        Set commTables = doMap.keySet();
        for(Iterator itr = commTables.iterator();itr.hasNext();){

            tableName = (String)itr.next();
            procDO = (DataObject) doMap.get(tableName);
            try {
                for(Iterator iter = procDO.getRows(tableName); iter.hasNext();) {
                    procRow = (Row)iter.next();
                    colTime[i] = new Long(((Timestamp)procRow.get("COLLECTIONTIME")).getTime());
                    pcpu[i] = new Double(procRow.get("PCPU").toString());
                    pmem[i] = new Double(procRow.get("PMEM").toString());
                    abspmem[i] = new Double(procRow.get("ABSPMEM").toString());
                    instanceCount[i] = new Double(procRow.get("INSTANCECOUNT").toString());
                    i++;
                }
                // Only aggregated tables carry stored MIN and MAX columns. Each table overwrites
                // the min and max of the one before, so the last table in the map decides the
                // stored values.
                if(!isRawTable){
                    double maxCPU = 0;
                    double maxMEM = 0;
                    double maxABSMEM = 0;
                    double maxIC = 0;
                    // Minimums start at Double.MAX_VALUE and maximums at 0 so the first row always
                    // replaces them.
                    double minCPU = Double.MAX_VALUE;
                    double minMEM = Double.MAX_VALUE;
                    double minABSMEM = Double.MAX_VALUE;
                    double minIC = Double.MAX_VALUE;
                    for(Iterator it = procDO.getRows(tableName); it.hasNext();){
                        Row maxRow = (Row)it.next();
                        maxCPU = Math.max(maxCPU, Double.parseDouble(maxRow.get("MAXCPU").toString()));
                        maxMEM = Math.max(maxMEM, Double.parseDouble(maxRow.get("MAXMEM").toString()));
                        maxABSMEM = Math.max(maxABSMEM, Double.parseDouble(maxRow.get("MAXABSMEM").toString()));
                        maxIC = Math.max(maxIC, Double.parseDouble(maxRow.get("MAXIC").toString()));
                        minCPU = Math.min(minCPU, Double.parseDouble(maxRow.get("MINCPU").toString()));
                        minMEM = Math.min(minMEM, Double.parseDouble(maxRow.get("MINMEM").toString()));
                        minABSMEM = Math.min(minABSMEM, Double.parseDouble(maxRow.get("MINABSMEM").toString()));
                        minIC = Math.min(minIC, Double.parseDouble(maxRow.get("MINIC").toString()));
                    }
                    prop1.setProperty("maxCPU",maxCPU+"");
                    prop2.setProperty("maxMEM",maxMEM+"");
                    prop3.setProperty("maxIC",maxIC+"");
                    prop4.setProperty("maxABSMEM",maxABSMEM+"");

                    prop1.setProperty("minCPU",minCPU+"");
                    prop2.setProperty("minMEM",minMEM+"");
                    prop3.setProperty("minIC",minIC+"");
                    prop4.setProperty("minABSMEM",minABSMEM+"");
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        prop1.put("Values", pcpu);
        prop1.put("Times", colTime);
        prop1.setProperty("YaxisLabel", "Percentage");
        prop1.setProperty("seriesName","CPU");
        toReturn.add(prop1);

        prop2.put("Values", pmem);
        prop2.put("Times", colTime);
        prop2.setProperty("YaxisLabel", "Percentage");
        prop2.setProperty("seriesName","Memory");
        toReturn.add(prop2);

        prop3.put("Values", instanceCount);
        prop3.put("Times", colTime);
        prop3.put("YaxisLabel", "Percentage");
        prop3.put("seriesName","IC");
        toReturn.add(prop3);

        prop4.put("Values", abspmem);
        prop4.put("Times", colTime);
        prop4.setProperty("YaxisLabel", "Bytes");
        prop4.setProperty("seriesName","AbsoluteMemory");
        toReturn.add(prop4);


        return toReturn;
    }
}
