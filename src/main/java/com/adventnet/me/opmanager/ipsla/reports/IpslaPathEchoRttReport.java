/*
 * Sets up a path echo round-trip-time chart with a single average series, where each plotted point
 * can carry a javascript link. The link opens a path echo map for that row's collection time.
 * PathEchoURLGenerator builds all links once, in its constructor, from chart.data, so the data
 * must already be on the chart when initChart1Props runs. If it is not, linkMap stays null and
 * every point has no link.
 */
package com.adventnet.me.opmanager.ipsla.reports;

import com.adventnet.me.opmanager.ipsla.IPSLAUtil;
import com.adventnet.me.opmanager.ipsla.IpslaQueryGenerator;
import com.adventnet.me.opmanager.server.availability.TimeObject;
import com.adventnet.nms.util.NmsUtil;

import java.awt.Color;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.jfree.chart.urls.StandardCategoryURLGenerator;
import org.jfree.data.CategoryDataset;

public class IpslaPathEchoRttReport extends IpslaReportObject
{
    IpslaQueryGenerator queryGenerator = IpslaQueryGenerator.getInstance();

    public IpslaPathEchoRttReport(TimeObject timeRange){
       // Unlike the other reports, the id is set in the constructor, and initQueries does not
       // touch it.
       super(timeRange);
       reportId = ICMP_PATH_RTT;
    }

    @Override
    public void initQueries(){
        // Only chart 1 has a query; no table, meter or dial maps are built.
        chart1QueryMap = queryGenerator.getPathEchoGraphData(monitorId, timeObject);
    }

    @Override
    public void initChart1Props(IpslaReportChartObject chart) {

        chart.title = NmsUtil.GetString("ipsla.reports.title.pathHop");

        chart.subTitle = timeObject.subTitle;

        chart.chartSubtitle = NmsUtil.GetString("ipsla.pathecho.chart.subTitle");

        chart.dataIntervalTitle = NmsUtil.GetString("ipsla.wan.dataIntervalTitle");

        chart.xAxisKey = "COLLECTIONTIME";
        chart.yAxisKeys = new String[]{"AVERAGE"};
        chart.yAxisDispNames = new String[]{NmsUtil.GetString("webclient.ipsla.allnodes.avg.rtt")};

        Color[] yaxisColors = new Color[1];
        yaxisColors[0] = new Color(88, 171, 215);

        chart.tooltipSplPattern = new Properties();
        chart.tooltipSplPattern.put(NmsUtil.GetString("webclient.ipsla.allnodes.avg.rtt"), NmsUtil.GetString("ipsla.reports.tooltip.pathEchoRTT"));

        chart.xAxisLabel = timeObject.xAxisLabel;

        chart.yAxisLabel = NmsUtil.GetString("ipsla.reports.rtt(msec)");
        chart.yAxisSeriesColors = yaxisColors;
        chart.width = 850;
        chart.height = 215;

        // chartType 2 here, while the other reports use 1.
        chart.chartType = 2;

        // The generator reads chart.data and chart.timeObject right away, so both must be set
        // before this line.
        chart.urlGenerator = new PathEchoURLGenerator(chart);
    }


    /**
     * Returns the link to be assigned to the points in the chart.
     */
    static class PathEchoURLGenerator extends StandardCategoryURLGenerator {

        /**
         * linkMap maps a row index, as a string, to its link. It stays null when the chart had no
         * data.
         */
        IpslaReportChartObject chartInfo = null;
        HashMap linkMap = null;

        public PathEchoURLGenerator(IpslaReportChartObject chartObj) {

            super();
            chartInfo = chartObj;
            createLinkMap();
        }

        /**
         * The category position is used as the row index, so categories must line up with the
         * order of rows in chart.data; the series is ignored. Null is returned for rows that
         * produced no link.
         */
        public String generateURL(CategoryDataset dataset, int series, int category) {

            String link = null;

            if(linkMap != null) {

                link =  (String) (linkMap.get(category + ""));
            }
            return link;
        }

        /**
         * A null value becomes the text "null" before encoding. Example: "a&b" encodes to "a%26b"
         * and then to "a%2526b". The catch returns an empty string, but UTF-8 is a charset every
         * Java platform must support.
         */
        private static String encodeParam(String value) {
            try {
                // Percent signs are encoded again because the javascript: link is itself URL-decoded.
                return URLEncoder.encode(String.valueOf(value), "UTF-8").replace("%", "%25");
            } catch (UnsupportedEncodingException e) {
                return "";
            }
        }

        private void createLinkMap() {

            List data = chartInfo.data;
            TimeObject timeObj = chartInfo.timeObject;

            if(data != null) {

                 linkMap = new HashMap();
                 int size = data.size();
                 for(int i =  0; i < size; i++) {

                     Map props = (Map) data.get(i);

                     // String concatenation turns a missing PROBE_ID into the text "null".
                     String probeId = props.get("PROBE_ID") + "";
                     int timeUnit = timeObj.getInt("timeUnit");
                     // Links are built only when timeUnit is 10, 11 or 12. For any other unit the
                     // map stays empty and no point gets a link.
                     if(timeUnit == 12 || timeUnit == 10 || timeUnit == 11) {
                         String triggerId = props.get("TRIGGER_ID") + "";

                         // The row's collection time is parsed into epoch milliseconds for the
                         // currTime parameter. If parsing fails, the stack trace is printed and
                         // the row is skipped, so that point has no link.
                         String startTimeStr = props.get("COLLECTIONTIME") + "";
                         long collectionTime = -1;

                         try {

                             collectionTime = IPSLAUtil.getInstance().getTimestamp(startTimeStr).getTime();

                         }
                         catch(Exception e) {
                             e.printStackTrace();
                             continue;
                         }

                         if(triggerId != null) {

                             String collectorName = (String) props.get("COLLECTORNAME");

                             String deviceName = (String) props.get("SOURCENAME");

                             String target = (String) props.get("TARGETNAME");

                             // POLLINTERVAL and probeId are appended without URL encoding; only
                             // the three name values go through encodeParam.
                             String pollInterval =  props.get("POLLINTERVAL") + "";

                             // Name values are URL-encoded before concatenation, and
                             // triggerId is appended last.
                             String url = "/devices/ipslaPathEchoMap.do?collectorName=" + encodeParam(collectorName) + "&probeId=" + probeId + "&deviceName=" + encodeParam(deviceName) + "&target=" + encodeParam(target) + "&pollInterval=" + pollInterval + "&currTime=" + collectionTime + "&triggerId=";

                             String avlLink = url + triggerId;

                             // The link calls the page function openGraphWindow with the built URL
                             // and an 870 by 530 window size.
                             String link =  "javascript:openGraphWindow('" + avlLink +  "','Reports',870,530);" ;

                             // Keyed by the loop index so that generateURL can find it by category
                             // position.
                             linkMap.put(i + "", link);
                         }
                     }
                 }
            }
        }
    }

}
