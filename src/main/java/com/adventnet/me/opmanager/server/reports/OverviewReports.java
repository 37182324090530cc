/*
 * Assembles the overview page as a map from each localized chart title to either a generated chart
 * or the marker NODATA. The charts are an availability stacked bar, device response time, packet
 * loss, and one utilization chart per snapshot dial of the category, with Desktop used when no
 * category is given. Each sub-report reuses the same ReportParams, so the method rewrites the
 * parameterMap keys instance and graphNameBlock between calls, and it sets a top range for the
 * whole run, then clears it. The finished map goes into parameterMap under Charts, and also into
 * the request attributes when there is a request. The returned response carries only the page
 * definition.
 */
package com.adventnet.me.opmanager.server.reports;

import com.adventnet.me.opmanager.server.report.OverviewReportsGenerator;
import com.adventnet.me.opmanager.server.util.SnapshotDialsHandler;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataObject;

import java.io.PrintWriter;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpSession;

public class OverviewReports implements ReportDataSource {
    AvailabilityReports availRep = new AvailabilityReports();

    ResponseTimeReports respRep = new ResponseTimeReports();

    UtilizationNodeReport utilRep = new UtilizationNodeReport();

    SnapshotDialsHandler dialHandle = SnapshotDialsHandler.getInstance();

    OverviewReportsGenerator repGen = OverviewReportsGenerator.getInstance();

    public ReportResponse generateReport(ReportParams params) throws DataNotFoundException {
        ReportResponse toRet = new ReportResponse();
        toRet.pageDef = "overview";
        HttpSession session = null;
        String viewAs = null;
        PrintWriter writer = null;
        boolean isBase64EncodingNeeded=false;
        // With no request there is no session, writer or view mode, so every chart is generated
        // with null for these.
        if(params.request != null){
            session = params.request.getSession();
            viewAs = params.request.getParameter("viewAs");
            String isOpmeeCentralReq= (String) params.request.getAttribute("isOpmeeCentralReq");
            // Charts are Base64 encoded only when a central request asks for JSON.
            if("true".equalsIgnoreCase(isOpmeeCentralReq) && "json".equalsIgnoreCase(viewAs)){
                isBase64EncodingNeeded=true;
            }
            params.response.setContentType("text/html;charset=UTF-8");
            // A response writer is taken only for a plain page view that does not come from an API
            // client; if this fails, the error is printed and charts are generated with a null
            // writer.
            if(viewAs==null){
                try{
                    if(params.parameterMap.get("Apiclient")==null){
                        writer = params.response.getWriter();
                    }
                }catch(Exception e){
                    System.out.println("Exception while getting PrintWriter for OverviewReports"+e);
                    e.printStackTrace();
                }
            }
        }
        // A new range of type TOP, with the default showOnly of 10, applies to every sub-report
        // below; it is set back to null before returning so later users of params do not inherit
        // it.
        params.initializeRange();
        params.range.type = ReportParams.RANGE_TOP;
        Map graphsList = new LinkedHashMap();

        Map availData = availRep.getOverviewData(params);
        // An empty availability map records NODATA instead of drawing an empty chart.
        graphsList.put(NmsUtil.GetString("Availability"), availData.isEmpty() ? "NODATA" : repGen.generateStackedBarGraph(new String[] {"Available","Unavailable"}, (LinkedHashMap)availData, session,writer,repGen.colorMap,"%","Availability",isBase64EncodingNeeded));

        List result = null;
        params.parameterMap.put("instance", "Device");
        //ResponseTime
        try{
            // result is assigned inside the condition; an empty list and a DataNotFoundException
            // both record NODATA for this title.
            graphsList.put(NmsUtil.GetString("ResponseTime"), (result = (List)respRep.generateReport(params).reportData).isEmpty() ? "NODATA" : repGen.generateChart(result,"ms","ResponseTime",session,writer,isBase64EncodingNeeded));
        }catch(DataNotFoundException dnf){
            dnf.printStackTrace();
            graphsList.put(NmsUtil.GetString("ResponseTime"), "NODATA");
        }
        //PacketLoss
        params.parameterMap.put("instance", "Packet_Loss");
        try{
            graphsList.put(NmsUtil.GetString("PacketLoss"), (result = (List)respRep.generateReport(params).reportData).isEmpty() ? "NODATA" : repGen.generateChart(result,"%","PacketLoss",session,writer,isBase64EncodingNeeded));
        }catch(DataNotFoundException dnf){
            dnf.printStackTrace();
            graphsList.put(NmsUtil.GetString("PacketLoss"), "NODATA");
        }
        //Other Dials Graph
        params.parameterMap.remove("instance");
        Properties dialProps = null;
        for(Iterator it = dialHandle.getDials(params.category==null ? "Desktop" : params.category, null).iterator(); it.hasNext(); ){
            dialProps = (Properties)it.next();
            String displayNameIs = dialProps.getProperty("displayName");
            // Without a category, a dial is matched by its name through a LIKE pattern on the
            // policy name, and the chart is titled by that name. With a category, the filter lists
            // the dial's pollKey values exactly.
            if(params.category == null){
                displayNameIs = dialProps.getProperty("name");
                params.parameterMap.put("graphNameBlock", "PolledData.POLICYNAME like '%"+displayNameIs+"%'");
            }else{
                params.parameterMap.put("graphNameBlock", getPKsAsString((List)dialProps.get("pollKey")));
            }
            try{
                // The map key always uses the dial's displayName, even when the chart itself is
                // titled by name.
                graphsList.put(NmsUtil.GetString(dialProps.getProperty("displayName")), (result = (List)utilRep.generateReport(params).reportData).isEmpty() ? "NODATA" : repGen.generateChart(result,dialProps.getProperty("unit"),displayNameIs,session,writer,isBase64EncodingNeeded));
            }catch(DataNotFoundException dnf){
                dnf.printStackTrace();
                graphsList.put(NmsUtil.GetString(dialProps.getProperty("displayName")), "NODATA");
            }
        }

        if(params.request != null){
            params.request.setAttribute("Charts", graphsList);
            params.parameterMap.put("Charts", graphsList);
        }else{
            params.parameterMap.put("Charts", graphsList);
        }
        params.range = null;
        return toRet;
    }

    public boolean copyAs(Object originalID, Object toCopyID, DataObject toWrite) {
        // Returns true without writing anything to toWrite.
        return true;
    }

    private String getPKsAsString(List pkList){
        // Example: [a, b, c] gives PolledData.POLICYNAME IN ('a','b','c'). The inner loop takes
        // every remaining key, so the outer loop body runs at most once, and an empty list gives
        // PolledData.POLICYNAME IN ().
        StringBuffer sb = new StringBuffer("PolledData.POLICYNAME IN (");
        for(Iterator it = pkList.iterator(); it.hasNext(); ){
            sb.append("'").append(it.next()).append("'");
            while(it.hasNext()){
                sb.append(",'").append(it.next()).append("'");
            }
        }
        sb.append(")");
        return sb.toString();
    }
}
