package com.adventnet.me.opmanager.server.api.handler;

import com.adventnet.me.opmanager.server.api.APIRequestParams;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.availability.AvailRepGenerator;
import com.adventnet.me.opmanager.server.availability.AvailabilityDataTableHandler;
import com.adventnet.me.opmanager.server.availability.AvailabilityQueryGenerator;
import com.adventnet.me.opmanager.server.availability.TimeObject;
import com.adventnet.me.opmanager.server.intfmonitoring.IntfTemplatesDBUtil;
import com.adventnet.me.opmanager.server.util.CustomFieldsDBUtil;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.XLUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.SnmpInterface;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;

import java.io.File;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.json.JSONArray;
import org.json.JSONObject;

public class DeviceApiHandler extends DefaultAPIHandler
{

    public void exportIntfXLS(List seriesDataXLS,List header,ArrayList<String> seriesNames,String fileName,Properties intfProps, HttpServletRequest request, HttpServletResponse response) {
        exportIntfXLS(seriesDataXLS,header,seriesNames,fileName,intfProps,request, response, false);
    }

    public void exportIntfXLS(List seriesDataXLS,List header,ArrayList<String> seriesNames,String fileName,Properties intfProps, HttpServletRequest request, HttpServletResponse response, boolean isRaw) {

        try{
            Properties reportSubheader = new Properties();
            reportSubheader.setProperty("webclient.widget.devicename",intfProps.getProperty("name"));
            String title = intfProps.getProperty("intfDisplayName") +" - "+fileName;
            JSONArray colheader = new JSONArray(header);
            JSONArray datavect = util.listToJSONArray(seriesDataXLS);
            JSONArray reportHeader = new JSONArray(seriesNames);
            JSONObject reportSubheaders = new JSONObject(reportSubheader);

            String repName = fileName.replaceAll(" ","_");
            repName = repName.replaceAll("/","");
            repName = repName.replaceAll("\\\\","_");
            repName = repName.replaceAll(":","_");

            String fName=repName+"_"+APIUtil.getInstance().getDateString()+".xlsx";
            String returnFile = NmsUtil.AIM_ROOT + "temp" + File.separator + fName;

            XLUtil xlutil = new XLUtil();
            xlutil.generateXLData(datavect, returnFile, colheader, title, "", response, reportHeader, reportSubheaders, true, isRaw);

            util.saveFile(returnFile, fName, request, response, "application/vnd.ms-excel");
        }
        catch(Exception e){
            e.printStackTrace();
            OpManagerLogger.printErr(4, "XLS Not generated,issue while generating=====>", e);
        }
    }

    public void getInterfaceNotes (APIRequestParams params, HttpServletRequest request, HttpServletResponse response)throws Exception
    {
        String interfaceName = request.getParameter("interfaceName");
        if (interfaceName == null)
        {
            params.resp.prop.put("param", "interfaceName");
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        }
        TopoAPI api = (TopoAPI)NmsUtil.getAPI("TopoAPI");
        ManagedObject mo = api.getByName(interfaceName);
        if (mo == null)
        {
            params.resp.prop.put("param", "interfaceName");
            params.resp.sendResponse(response, getResponseData(params.resp, 5009));
            return;
        }
        boolean isCustomFieldEditAction = request.getParameter("action") != null && request.getParameter("action").toString().equals("edit");
        List customFields = new ArrayList();
        Map fieldProps = CustomFieldsDBUtil.getInstance().getAssignedDeviceCFAsProps(new Integer(2));
        if (fieldProps != null)
        {
            boolean isItUpdation = CustomFieldsDBUtil.getInstance().isItUpdateForThisDevice(interfaceName, "CustomFieldsForInterfaces");
            if (isItUpdation)
            {
                fieldProps = CustomFieldsDBUtil.getInstance().getCFsForThisDevice(interfaceName,new Integer (2),"CustomFieldsForInterfaces");
                for (Iterator itr = fieldProps.keySet().iterator(); itr.hasNext();)
                {

                    Object key = itr.next();
                    Properties fieldsAndProps = (Properties)((Properties)fieldProps.get(key)).clone();
                    String fieldID = String.valueOf(fieldsAndProps.get("CUSTOMFIELDID"));
                    String aliasName = fieldsAndProps.getProperty("ALIASNAME");
                    String fieldValue = fieldsAndProps.getProperty(aliasName);
                    if ((isCustomFieldEditAction) || (fieldValue != null && !(fieldValue.trim().equals(""))))
                    {
                        if (fieldsAndProps.get(aliasName) != null)
                        {
                            fieldsAndProps.put("FIELDVALUE", fieldValue);
                        }
                        customFields.add(fieldsAndProps);
                    }
                }
            }
            else
            {
                if (isCustomFieldEditAction)
                {
                    Collection coll = fieldProps.values();
                    customFields = new ArrayList(coll);
                }
            }
        }
        
        for(Object custmflds: customFields)
        {
        	Properties customFieldsProps = (Properties) custmflds;
        	String dataType = customFieldsProps.getProperty("DATATYPE");
        	if("Text".equals(dataType))
        	{
        		customFieldsProps.put("DATATYPE", NmsUtil.GetString("webclient.additionalfields.type"));
        	} else if("Numeric".equals(dataType))
        	{
        		customFieldsProps.put("DATATYPE", NmsUtil.GetString("webclient.additionalfields.numeric"));
        	} else if("Date".equals(dataType))
        	{
        		customFieldsProps.put("DATATYPE", NmsUtil.GetString("webclient.devices.details.date"));
        	}
        }
        params.resp.sendResponse(response, util.listToJSON (customFields));
    }
    
    public void getAvailabiltyGraphData (APIRequestParams params, HttpServletRequest request, HttpServletResponse response)throws Exception
    {
        Properties graphProps = new Properties();
        String elementID = request.getParameter("elementID"); 
        String deviceName = request.getParameter("deviceName");  
        String isInterface = "false";
        IntfTemplatesDBUtil.getInstance().isStatsPolledDataTableEmpty();
        if(elementID == null && deviceName == null)
        {
            params.resp.prop.put("params", "deviceName/elementID");
            params.resp.sendResponse(response, getResponseData(params.resp,5003));
            return;
        }
        if(deviceName != null && util.getUserName() != null && !dbUtil.isAuthorised(deviceName))
        {
            params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.iphone.infraview.noauthorization.message")));
            return;
        }
        if(elementID == null || elementID.equals("") )
        {
            elementID = String.valueOf(MODBUtil.getInstance().getMoID(deviceName));
        }
        
        ManagedObject  obj = null;
        try {
            TopoAPI tApi = (TopoAPI)NmsUtil.getAPI("TopoAPI");
            if(tApi!=null) {
                obj = tApi.getByName(MODBUtil.getInstance().getMONameForId(Long.valueOf(elementID)));
                
            }
           } catch (Exception e) {
               e.printStackTrace();
           }
        
        request.getParameter("operation");
        String period = request.getParameter("period");

        String availPeriod = "6";
        TimeObject timeQuery = null;

        AvailRepGenerator availRepGen = AvailRepGenerator.getInstance();
        if(period != null && period.equalsIgnoreCase("Custom")) {
        	String startTime =request.getParameter("startTime");
        	String startHour=request.getParameter( "startHour" );
        	String endTime =request.getParameter( "endTime" );
        	String endHour=request.getParameter( "endHour" );
        	Date dt1=util.parseAndSetDateWithHour(new Date(),startTime,startHour);
        	Date dt2=util.parseAndSetDateWithHour(new Date(),endTime,endHour);
        	timeQuery = AvailabilityQueryGenerator.getInstance().constructCustomTimeQuery(dt1,dt2, null);
        }else {
            if (period != null)
            {
                if("LAST_24_HOURS".equals( period ))
                {
                    availPeriod = "3";
                }
                else if("LAST_7_DAYS".equals( period ))
                {
                    availPeriod = "4";
                }
                else if("LAST_30_DAYS".equals( period ))
                {
                    availPeriod = "5";
                }
                else if("TODAY".equals( period ))
                {
                    availPeriod = "6";
                }
                else if("YESTERDAY".equals( period ))
                {
                    availPeriod = "7";
                }
                else if("THIS_WEEK".equals( period ))
                {
                    availPeriod = "8";
                }
                else if("LAST_WEEK".equals( period ))
                {
                    availPeriod = "9";
                }
                else if("THIS_MONTH".equals( period ))
                {
                    availPeriod = "10";
                }
                else if("LAST_MONTH".equals( period ))
                {
                    availPeriod = "11";
                }
                else if("LAST_12_HOURS".equals( period ))
                {
                    availPeriod = "16";
                }
            }
            timeQuery = availRepGen.getTimeQuery(availPeriod,null, request);
        }
        long THREE_DAYS_IN_MILLI_SECONDS = 259200000l;

        //------Getting Availability Data--------//
        Properties availData = dbUtil.getAvailData(Long.parseLong(elementID), timeQuery);
        graphProps.put("availData", availData);
        Map availProps = availRepGen.getAvailPercent(Long.parseLong(elementID), request, null, null, null);
        graphProps.put("availProps", availProps);
        graphProps.put("period", availPeriod);
        graphProps.put("deviceName", deviceName);
        graphProps.put("elementID", elementID);
        
        
        String subTitle = timeQuery.subTitle;
        LinkedList stateHistoryProps = null; 
        
        String childDispName= request.getParameter("childDispName");
        String pageHeader = "";
        
        String pdfFileName = elementID;
        if(childDispName != null )
        {
            Object[] args={childDispName,deviceName};
            pageHeader=MessageFormat.format(NmsUtil.GetString("webclient.devices.snapshot.availrep.childheader"),args);
            pdfFileName = "Avail_"+childDispName+"_"+elementID;
        }
        else
        {
            Object[] args={deviceName};
            pageHeader=MessageFormat.format(NmsUtil.GetString("webclient.devices.snapshot.availrep.header"),args);
            pdfFileName = "Avail_"+deviceName+"_"+elementID;
        }
        
        try
        {
            Map ifTemp = new LinkedHashMap();
            if(obj!=null && obj instanceof SnmpInterface)
            {
                SnmpInterface ipaddr=(SnmpInterface)obj;
                String parentName = OpManagerDBUtil.getInstance().getDisplayName(ipaddr.getParentNode());
                graphProps.put("DeviceName", parentName);
                String ifName = ipaddr.getIfName();
                if(ifName==null)
                {
                    ifName =  " - ";
                }
                graphProps.put("IfName", ifName);
                String ifDescr = ipaddr.getIfDescr();
                if(ifDescr==null)
                {
                    ifDescr = " - ";
                }
                graphProps.put("Description", ifDescr);
                String ifAlias = ipaddr.getIfAlias();
                if(ifAlias==null || ifAlias.equals(""))
                {
                    ifAlias = " - "; 
                }
                graphProps.put("IfAlias", ifAlias);
                graphProps.put("Index", ipaddr.getIfIndex()+"");
                String circuitId = ipaddr.getIfCircuitID();
                if(circuitId==null || circuitId.equals(""))
                {
                    circuitId = " - "; 
                }
                graphProps.put("CircuitID",circuitId);
                isInterface 	= "true";
            }
            graphProps.put("isInterface", isInterface);

            graphProps.put("title", subTitle);

            graphProps.put("pageHeader", pageHeader);
            
            stateHistoryProps = (LinkedList)availRepGen.getStateHistoryProps(elementID, timeQuery);
            graphProps.put("StateHistoryProps", stateHistoryProps);
            
            graphProps.put("ReportObject","dummy");
            if(childDispName != null )
            {
               graphProps.put("childDispName",childDispName);
            }

     }catch(Exception ex){
            ex.printStackTrace();
     }
        
        params.resp.sendResponse(response, util.mapToJSON (graphProps));
    }

    public void getAvailabilityStatistics (APIRequestParams params, HttpServletRequest request, HttpServletResponse response)throws Exception
    {
        Properties graphProps = new Properties();
        String elementID = request.getParameter("elementID"); 
        String deviceName = request.getParameter("deviceName");  
        String isInterface = "false";
        IntfTemplatesDBUtil.getInstance().isStatsPolledDataTableEmpty();
        if(elementID == null && deviceName == null)
        {
            params.resp.prop.put("params", "deviceName/elementID");
            params.resp.sendResponse(response, getResponseData(params.resp,5003));
            return;
        }
        if(elementID == null || elementID.equals("") )
        {
            elementID = String.valueOf(MODBUtil.getInstance().getMoID(deviceName));
        }
        
        ManagedObject  obj = null;
        try {
            TopoAPI tApi = (TopoAPI)NmsUtil.getAPI("TopoAPI");
            if(tApi!=null) {
                obj = tApi.getByName(MODBUtil.getInstance().getMONameForId(Long.valueOf(elementID)));
                
            }
           } catch (Exception e) {
               e.printStackTrace();
           }
        String period = request.getParameter("period");

        String availPeriod = "6";
        TimeObject timeQuery = null;

        AvailRepGenerator availRepGen = AvailRepGenerator.getInstance();
        if(period != null && period.equalsIgnoreCase("Custom")) {
            String[] parameter = {"startTime","startHour","endTime","endHour"};
            List errList = util.getMissingParams(request,parameter);  
                if(!errList.isEmpty()) 
                {
                     params.resp.prop.put("params", util.getListAsString(errList));
                     params.resp.sendResponse(response, getResponseData(params.resp,5003));
                    return;
                }
              errList = util.getEmptyParams(request,parameter);  
                if(!errList.isEmpty()) 
                {
                    params.resp.prop.put("params", util.getListAsString(errList));
                    params.resp.sendResponse(response, getResponseData(params.resp,5006));
                    return;
                }
        	String startTime =request.getParameter("startTime");
        	String startHour=request.getParameter( "startHour" );
        	String endTime =request.getParameter( "endTime" );
        	String endHour=request.getParameter( "endHour" );
        	Date dt1=util.parseAndSetDateWithHour(new Date(),startTime,startHour);
        	Date dt2=util.parseAndSetDateWithHour(new Date(),endTime,endHour);
        	timeQuery = AvailabilityQueryGenerator.getInstance().constructCustomTimeQuery(dt1,dt2, null);
        }else {
            if (period != null)
            {
                if("LAST_24_HOURS".equals( period ))
                {
                    availPeriod = "3";
                }
                else if("LAST_7_DAYS".equals( period ))
                {
                    availPeriod = "4";
                }
                else if("LAST_30_DAYS".equals( period ))
                {
                    availPeriod = "5";
                }
                else if("TODAY".equals( period ))
                {
                    availPeriod = "6";
                }
                else if("YESTERDAY".equals( period ))
                {
                    availPeriod = "7";
                }
                else if("THIS_WEEK".equals( period ))
                {
                    availPeriod = "8";
                }
                else if("LAST_WEEK".equals( period ))
                {
                    availPeriod = "9";
                }
                else if("THIS_MONTH".equals( period ))
                {
                    availPeriod = "10";
                }
                else if("LAST_MONTH".equals( period ))
                {
                    availPeriod = "11";
                }
                else if("LAST_12_HOURS".equals( period ))
                {
                    availPeriod = "16";
                }
            }
            timeQuery = availRepGen.getTimeQuery(availPeriod,null, request);
        }
        long THREE_DAYS_IN_MILLI_SECONDS = 259200000l;

        // Collect outage entries from each availability table
        String[] tables = {"ParentDown","DownTime","DependentUnavailable","OnHold","OnMaintenance"};
        List toRet = new ArrayList();
        long moID = Long.parseLong(elementID);
        Vector notClearList = new Vector();
        
        Date date = new Date();
        Timestamp endTime =  new Timestamp(date.getTime());
        for(String tableName : tables) {
            List tableList = AvailabilityDataTableHandler.getInstance().getTableListForTimeFrame(new Long(timeQuery.startTime.getTime()),new Long(endTime.getTime()),tableName);
            dbUtil.getAvailabilityForDevice(moID,tableName,tableList,timeQuery.startTime,endTime,toRet,notClearList);
        }
        if("Today".equalsIgnoreCase(period))
            dbUtil.getNotMonitoredData(moID, toRet, notClearList, timeQuery.startTime, endTime);
        //to add the up entries if the notClearList is empty
        //and to add up entries before the first and after the last entry of notClearList
        String entry;
        Collections.sort(notClearList);
        long periodStartTime =  timeQuery.startTime.getTime();
        long periodEndTime =  endTime.getTime();
        if(notClearList.isEmpty() && toRet.isEmpty())
        {
            entry = "UP,"+periodStartTime+","+periodEndTime;
            toRet.add(entry);
        }
        
        int notClearSize = notClearList.size();
        for(int i=0;i<notClearSize-1;i++){
            long outageStartTime = ((Long)notClearList.get(i)).longValue();
            long outageEndTime = ((Long)notClearList.get(notClearSize-1)).longValue();
            if(i==0) 
            {   
                if(outageStartTime>periodStartTime) 
                {
                    entry = "UP,"+periodStartTime+","+outageStartTime;
                    toRet.add(entry);
                }
                if(outageEndTime!=periodEndTime) 
                {
                    entry = "UP,"+outageEndTime+","+periodEndTime;
                    toRet.add(entry);
                }
            }   
            else
            {
                entry = "UP,"+notClearList.get(i)+","+notClearList.get(i+1);
                toRet.add(entry);
                i++;
            }
        }
        
        graphProps.put("availData", toRet);
        Map availProps = availRepGen.getAvailPercent(Long.parseLong(elementID), request, null, null, null);
        graphProps.put("availProps", availProps);
        graphProps.put("period", availPeriod);
        graphProps.put("deviceName", deviceName);
        graphProps.put("elementID", elementID);
        
        
        String subTitle = timeQuery.subTitle;
        LinkedList stateHistoryProps = null; 
        
        String childDispName= request.getParameter("childDispName");
        String pageHeader = "";
        
        String pdfFileName = elementID;
        if(childDispName != null )
        {
            Object[] args={childDispName,deviceName};
            pageHeader=MessageFormat.format(NmsUtil.GetString("webclient.devices.snapshot.availrep.childheader"),args);
            pdfFileName = "Avail_"+childDispName+"_"+elementID;
        }
        else
        {
            Object[] args={deviceName};
            pageHeader=MessageFormat.format(NmsUtil.GetString("webclient.devices.snapshot.availrep.header"),args);
            pdfFileName = "Avail_"+deviceName+"_"+elementID;
        }
        
        try
        {
            Map ifTemp = new LinkedHashMap();
            if(obj!=null && obj instanceof SnmpInterface)
            {
                SnmpInterface ipaddr=(SnmpInterface)obj;
                String parentName = OpManagerDBUtil.getInstance().getDisplayName(ipaddr.getParentNode());
                graphProps.put("DeviceName", parentName);
                String ifName = ipaddr.getIfName();
                if(ifName==null)
                {
                    ifName =  " - ";
                }
                graphProps.put("IfName", ifName);
                String ifDescr = ipaddr.getIfDescr();
                if(ifDescr==null)
                {
                    ifDescr = " - ";
                }
                graphProps.put("Description", ifDescr);
                String ifAlias = ipaddr.getIfAlias();
                if(ifAlias==null || ifAlias.equals(""))
                {
                    ifAlias = " - "; 
                }
                graphProps.put("IfAlias", ifAlias);
                graphProps.put("Index", ipaddr.getIfIndex()+"");

                String circuitId = ipaddr.getIfCircuitID();
                if(circuitId==null || circuitId.equals(""))
                {
                    circuitId = " - "; 
                }
                graphProps.put("CircuitID",circuitId);

                isInterface 	= "true";
            }
            graphProps.put("isInterface", isInterface);

            graphProps.put("title", subTitle);

            graphProps.put("pageHeader", pageHeader);
            
            stateHistoryProps = (LinkedList)availRepGen.getStateHistoryProps(elementID, timeQuery);
            graphProps.put("StateHistoryProps", stateHistoryProps);
            
            graphProps.put("ReportObject","dummy");
            if(childDispName != null )
            {
               graphProps.put("childDispName",childDispName);
            }

     }catch(Exception ex){
            ex.printStackTrace();
     }
        
        params.resp.sendResponse(response, util.mapToJSON (graphProps));
    }

}
