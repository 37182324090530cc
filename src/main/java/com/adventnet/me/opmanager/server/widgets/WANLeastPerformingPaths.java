/*
 * Supplies a widget that lists up to ten IP SLA paths by average round-trip time over the last
 * hour. Rows are read directly through a prepared statement on the REST API connection. When a
 * user is set, sources that user is not authorised for are skipped. Each kept row gets a trimmed
 * name, a fallback target name and a bar width relative to the first kept row. Failures are
 * printed; the rows gathered so far are returned and the statement and result set are always
 * closed.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.ipsla.IPSLADBUtil;
import com.adventnet.me.opmanager.ipsla.IPSLAUtil;
import com.adventnet.me.opmanager.ipsla.IpslaQueryGenerator;
import com.adventnet.me.opmanager.ipsla.IpslaReportsGenerator;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.availability.TimeObject;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.nms.util.NmsUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class WANLeastPerformingPaths extends DefaultWidgetDataSource 
{
    public String type = "WANLeastPerfPaths";
    public String showPage = "WANLeastPerformingPaths";

    public WidgetResponse generateWidget(WidgetParams params) 
    {
        WidgetResponse response = new  WidgetResponse();
        try{
            String srcName = null;
            String deviceName = params.request.getParameter("name");
            if(deviceName != null)
            {
                srcName = deviceName;
            }
            Map widgetInfo = new HashMap();
            List viewData = fetchTop10RttPerfReport(params, srcName, widgetInfo);
            if(!viewData.isEmpty()){
            params.request.setAttribute("viewData", viewData);
            response.reportData = viewData;
            }
            Map widgetDetails = new HashMap();
            widgetDetails.put("displayName", widgetInfo.get("timeValue"));
            response.additionalRespData = widgetDetails;
        } catch (Exception e){
            e.printStackTrace();
        }
        response.forward   = showPage;
        return response;
    }

    public List fetchTop10RttPerfReport(WidgetParams params,String srcName){
        return fetchTop10RttPerfReport(params, srcName, null);
    }
    public List fetchTop10RttPerfReport(WidgetParams params, String srcName, Map widgetInfo)
    {
        String userName = params.userName;

        IPSLAUtil.getInstance();
        TimeObject to = IPSLAUtil.getLastOneHour();
        widgetInfo = IpslaReportsGenerator.getWidgetInfo(to, widgetInfo);
        String unit = "msec";
        List list = new ArrayList();
        // ps and rs are declared outside the try block so that the finally block can close them
        // whether or not the query fails.
        PreparedStatement ps=null; ResultSet rs=null;
        Map map = IpslaQueryGenerator.getInstance().getTopCallPathsByRTT(to, 10, srcName);
        try {

            // The generator's map carries the SQL under "query" and the bind values under "param",
            // each written as "value~Type".
            String query = (String)map.get("query");
            List paramList = (List) map.get("param");
            ps = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement(query);
            // Each parameter is split on "~" and bound by its type, e.g. "10~Integer" becomes
            // setInt(i, 10). A type that is not String, Integer or Long binds nothing and does not
            // advance i.
            if(paramList.size()>0) {
                int i=1;
                for(Iterator itr=paramList.iterator();itr.hasNext();) {
                    String param = (String) itr.next();
                    String[] arr = param.split("~");
                    if(arr[1].equalsIgnoreCase("String"))
                        ps.setString(i++, arr[0]);
                    else if(arr[1].equalsIgnoreCase("Integer"))
                        ps.setInt(i++, Integer.valueOf(arr[0]).intValue());
                    else if(arr[1].equalsIgnoreCase("Long"))
                        ps.setLong(i++, Long.valueOf(arr[0]).longValue());
                }
            }
            rs = APIDBUtil.getInstance().getResultSet(ps);

            int count=0;
            double maxValue=0.0;
            Map<String,String> deviceMap = IPSLADBUtil.getInstance().getMoNameVsDisplayName();
            while(rs.next()) {
                Properties prop=new Properties();
                String sourceName=rs.getString("SOURCENAME");
                // The authorisation check runs only when userName is non-null. Skipped rows do not
                // increment count, so the scale comes from the first authorised row.
                if(userName!=null && !APIDBUtil.getInstance().isAuthorised(sourceName)) {
                    continue;
                }
                prop.put("SOURCENAME",sourceName);
                // PROBEID is added only when the server role equals 1.
                if(NmsUtil.getServerRole() == 1) {
                    prop.put("PROBEID",rs.getLong("PROBEID"));
                }
                IPSLAUtil.getInstance().setMonitorSourceName(prop, deviceMap);
                // sourceName is read again because setMonitorSourceName may have replaced it, and
                // the trimmed label must match the stored name.
                sourceName= (String) prop.get("SOURCENAME");
                String srcTrim=sourceName;
                // Names longer than 15 characters are cut for display, e.g. a 20-character name
                // becomes its first 15 characters plus "...".
                if(sourceName.length()>15){
                      srcTrim=sourceName.substring(0, 15) + "...";
                }
                prop.put("TRIMNAME",srcTrim);
                String trgtName=rs.getString("TARGETNAME");
                // When TARGETNAME is null or empty, TARGETVAL is shown instead.
                if(trgtName==null || trgtName.length()==0){
                    trgtName=rs.getString("TARGETVAL");
                }
                prop.put("TARGETNAME",trgtName);
                prop.put("PROBE_ID",rs.getString("PROBE_ID"));
                prop.put("AVERAGE",rs.getDouble("AVERAGE"));
                prop.put("status",rs.getString("status"));
                // The first kept row's AVERAGE becomes the 100% scale for every row, e.g. 200 ms
                // first and 50 ms later gives widths 100 and 25.
                if(count==0) {
                    maxValue=rs.getDouble("AVERAGE");
                }

                // If the scale is 0.0, no row gets imageWidth, which avoids division by zero.
                if(maxValue!=0.0) {
                      double imgWidth=(rs.getDouble("AVERAGE")/maxValue)*100;
                      prop.put("imageWidth", new Double(imgWidth));
                    }
                prop.put("unit", unit);
                list.add(prop);
                count ++;
            }
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
        finally {
            // This runs on success and on failure alike, so the connection resources are released
            // in both cases.
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs,ps);
        }
            // After an exception this returns the rows collected before the failure, not an empty
            // list.
            return list;
    }


}
