package com.adventnet.me.opmanager.server.api;

import com.adventnet.me.opmanager.server.intfmonitoring.IntfTemplatesDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.utils.DefaultLogger;
import com.adventnet.nms.util.NmsUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

public class APIDBUtil {
    private static APIDBUtil dbUtil = null;

    /**
     * Fills the caller's chartList, seriesNames and seriesDataXLS in place and returns the
     * interface details, consolidated values, unit suffix and report type. Returns null on a graph
     * error, before any of those lists has been touched.
     */
    public LinkedHashMap getIntfBWUtilData(long intfId, Properties intfProps, long fromDate, long toDate, boolean isRaw, boolean isXLS, boolean isPDF, Map archiveTables, List chartList, ArrayList<String> seriesNames, List seriesDataXLS) {
        LinkedHashMap toRet = new LinkedHashMap();
        String inMin = "";
        String inMax = "";
        String outMin = "";
        String outMax = "";
        double exactInMin = 0.0;
        double exactInMax = 0.0;
        double exactOutMin = 0.0;
        double exactOutMax = 0.0;
        // Maximum value to be set for y-axis range
        double exactMaxRange = 0.0;
        // Percentile series are kept apart and appended after the traffic series
        List chartListPercentile = new ArrayList();
        ArrayList<String> seriesNamesPercentile = new ArrayList<String>();
        List seriesDataXLSPercentile = new ArrayList();
        String[] titles = null;
        Properties graphData = null;

        if (isRaw) {
            titles = new String[]{"InTraffic", "OutTraffic", "Total"};
            // Each rate is octets times 8 times 1000 over DELTATIME, rounded to 2 places. For
            // example, 1250 octets with a DELTATIME of 10 gives 1250*8*1000/10 = 1,000,000.
            graphData = IntfTemplatesDBUtil.getInstance().getGraphProperties(intfId, null, null, "round((INOCTETS*8*1000.0)/DELTATIME,2),round((OUTOCTETS*8*1000.0)/DELTATIME,2),round(((INOCTETS+OUTOCTETS)*8*1000.0)/DELTATIME,2)", titles, fromDate, toDate, false, isXLS, true, false, null);
        } else {
            titles = new String[]{"InTraffic", "OutTraffic", "Total", "InTrafficMax", "InTrafficMin", "OutTrafficMax", "OutTrafficMin"};
            graphData = IntfTemplatesDBUtil.getInstance().bandwidthGraphProperties(intfId, null, null, "round((INOCTETS*8*1000.0)/DELTATIME,2),round((OUTOCTETS*8*1000.0)/DELTATIME,2),round(((INOCTETS+OUTOCTETS)*8*1000.0)/DELTATIME,2)", titles, fromDate, toDate, false, isXLS, true, true, null);
        }
        if (graphData.get("error") != null) {
            return null;
        }
        Object[] collectionTime = null;
        if (isXLS) {
            // The cast must match isXLS: times come as strings for XLS and as Longs otherwise.
            collectionTime = (String[]) graphData.remove("CollectionTime");
        } else {
            collectionTime = (Long[]) graphData.remove("CollectionTime");
        }

        String unit = (String) graphData.remove("unit");

        ArrayList<Properties> consolidatedProps = new ArrayList<Properties>();
        Map<String, Map> trafficData = new HashMap<String, Map>();
        for (String seriesName : titles) {

            // Outside XLS every title, min and max series included, is listed along with a -95th
            // name. XLS lists only the three traffic series.
            if (!isXLS) {
                seriesNames.add(seriesName);
                seriesNamesPercentile.add(seriesName + "-95th");
            } else if (isXLS && !(seriesName.equals("InTrafficMax") || seriesName.equals("InTrafficMin") || seriesName.equals("OutTrafficMax") || seriesName.equals("OutTrafficMin"))) {
                seriesNames.add(seriesName);
                seriesNamesPercentile.add(seriesName + "-95th");
            }

            Double[] valArr = (Double[]) graphData.get(seriesName);
            // indexOf finds the first equal Double, so when an extreme repeats, the earliest time
            // wins. If the parsed min or max is not in the list exactly, indexOf gives -1, the
            // array lookup throws, and the catch below leaves both times unset.
            List<Double> dataList = Arrays.asList(valArr);
            int valArrSize = valArr.length;
            Map seriesMap = new HashMap();
            List seriesData = new ArrayList();

            if (isXLS) {
                for (int i = 0; i < valArrSize; i++) {
                    List xy = new ArrayList();
                    xy.add(collectionTime[i].toString());

                    xy.add(String.valueOf(APIUtil.getInstance().getFormattedIfSpeed(unit, valArr[i].doubleValue())));
                    String temp = OpManagerUtil.getInstance().getFormattedIfSpeed(valArr[i]);
                    xy.add(temp);

                    // Total has no min or max series, so it repeats its own value in those two
                    // columns to match the five-column In and Out rows.
                    if (seriesName.equals("Total")) {
                        xy.add(temp);
                        xy.add(temp);
                    }
                    seriesData.add(xy);
                }
                // Min and max series are left out of the XLS data
                if (!(seriesName.equals("InTrafficMax") || seriesName.equals("InTrafficMin") || seriesName.equals("OutTrafficMax") || seriesName.equals("OutTrafficMin"))) {
                    seriesDataXLS.add(seriesData);
                }
            } else if (isRaw) {
                for (int i = 0; i < valArrSize; i++) {
                    Object xy[] = new Object[3];
                    xy[0] = collectionTime[i];

                    xy[1] = APIUtil.getInstance().getFormattedIfSpeed(unit, valArr[i]);
                    xy[2] = OpManagerUtil.getInstance().getFormattedIfSpeed(valArr[i]);
                    seriesData.add(xy);
                }
            } else {
                for (int i = 0; i < valArrSize; i++) {
                    // Slots hold time, value in the unit, value with unit, then min and max. Slots
                    // 3 and 4 are filled later for In and Out, and here for Total.
                    Object xy[] = new Object[5];
                    xy[0] = collectionTime[i];

                    xy[1] = APIUtil.getInstance().getFormattedIfSpeed(unit, valArr[i]);
                    xy[2] = OpManagerUtil.getInstance().getFormattedIfSpeed(valArr[i]);
                    if (seriesName.equals("Total")) {
                        xy[3] = xy[2];
                        xy[4] = xy[2];
                    }

                    seriesData.add(xy);
                }
            }

            dbUtil.getInterfaceSpeed(intfId);
            Properties consolidatedValues = null;
            // With IfHCRaw among the archive tables, the min and max series are consolidated from
            // the InTraffic or OutTraffic values instead of from their own arrays.
            if (!archiveTables.containsKey("IfHCRaw")) {
                consolidatedValues = dbUtil.getMinMaxAvgValues(seriesName, valArr, "interface", dbUtil.getInterfaceSpeed(Long.valueOf(intfId)), intfId, archiveTables, fromDate, toDate, unit);
            } else if (!seriesName.equals("InTrafficMax") && !seriesName.equals("InTrafficMin")) {
                if (!seriesName.equals("OutTrafficMax") && !seriesName.equals("OutTrafficMin")) {
                    consolidatedValues = dbUtil.getMinMaxAvgValues(seriesName, valArr, "interface", dbUtil.getInterfaceSpeed(Long.valueOf(intfId)), intfId, archiveTables, fromDate, toDate, unit);
                } else {
                    consolidatedValues = dbUtil.getMinMaxAvgValues(seriesName, (Double[]) graphData.get("OutTraffic"), "interface", dbUtil.getInterfaceSpeed(Long.valueOf(intfId)), intfId, archiveTables, fromDate, toDate, unit);
                }
            } else {
                consolidatedValues = dbUtil.getMinMaxAvgValues(seriesName, (Double[]) graphData.get("InTraffic"), "interface", dbUtil.getInterfaceSpeed(Long.valueOf(intfId)), intfId, archiveTables, fromDate, toDate, unit);
            }

            // The y-axis range takes the largest exactMaxVal across all series, min and max series
            // included.
            if (consolidatedValues.get("exactMaxVal") != null) {
                // To get the maximum among all values for y axis range
                double exactMaxVal = (double) consolidatedValues.get("exactMaxVal");
                exactMaxRange = (exactMaxRange > exactMaxVal) ? exactMaxRange : exactMaxVal;
            }
            // Total drops exactMaxVal only after it has counted toward the range, so it still
            // widens the axis but does not report the value.
            if (seriesName.equals("Total")) {
                consolidatedValues.remove("exactMaxVal");
            }

            try {
                // min and max are removed so that only their collection times stay in the output.
                String min = (String) consolidatedValues.remove("min");
                String max = (String) consolidatedValues.remove("max");
                if (min != null && max != null) {
                    consolidatedValues.setProperty("minCollectionTime", String.valueOf(collectionTime[dataList.indexOf(Double.parseDouble(min))]));
                    consolidatedValues.setProperty("maxCollectionTime", String.valueOf(collectionTime[dataList.indexOf(Double.parseDouble(max))]));
                }
            } catch (Exception e) {
                DefaultLogger.INTF_DEBUG.printErr(Level.INFO, "Exception occured when setting min-max values", e);
            }

            // Only the minimum of each Min series and the maximum of each Max series are kept, and
            // they later replace the min and max of the matching traffic series. The unboxing
            // casts need exactMinVal or exactMaxVal to be present, or they throw
            // NullPointerException.
            if (seriesName.equals("InTrafficMin")) {
                inMin = consolidatedValues.getProperty("minVal");
                exactInMin = (double) consolidatedValues.get("exactMinVal");
            } else if (seriesName.equals("InTrafficMax")) {
                inMax = consolidatedValues.getProperty("maxVal");
                exactInMax = (double) consolidatedValues.get("exactMaxVal");
            } else if (seriesName.equals("OutTrafficMin")) {
                outMin = consolidatedValues.getProperty("minVal");
                exactOutMin = (double) consolidatedValues.get("exactMinVal");
            } else if (seriesName.equals("OutTrafficMax")) {
                outMax = consolidatedValues.getProperty("maxVal");
                exactOutMax = (double) consolidatedValues.get("exactMaxVal");
            }

            // Only the three traffic series reach the consolidated output; the min and max series
            // just feed their values into them.
            if (seriesName.equals("InTraffic") || seriesName.equals("OutTraffic") || seriesName.equals("Total")) {
                consolidatedValues.setProperty("seriesName", seriesName);
                consolidatedValues.setProperty("legendType", "intfGraph");
                consolidatedProps.add(consolidatedValues);
            }

            seriesMap.put("seriesname", seriesName);
            seriesMap.put("xyTitles", Arrays.asList(new String[]{NmsUtil.GetString("webclient.devices.intftypes.time"), NmsUtil.GetString("webclient.devices.intfgraph.traffic")}));
            seriesMap.put("data", seriesData);
            seriesMap.put("isRaw", isRaw);

            if (!(seriesName.equalsIgnoreCase("InTrafficMin") || seriesName.equalsIgnoreCase("InTrafficMax") || seriesName.equalsIgnoreCase("OutTrafficMin") || seriesName.equalsIgnoreCase("OutTrafficMax"))) {
                chartList.add(seriesMap);
            } else {
                // Min and max series are kept apart and merged into the traffic series below
                trafficData.put(seriesName, seriesMap);
            }

            // An empty series gets no percentile line, which also keeps collectionTime[valArrSize
            // - 1] from reading index -1.
            if (!seriesData.isEmpty()) {
                Map series95 = new HashMap();
                List percentileSeries = new ArrayList();
                // The consolidated values must carry a numeric 95thpercRawVal. Null or non-numeric
                // text throws here, outside the try block.
                double percentileVal = Double.parseDouble(consolidatedValues.getProperty("95thpercRawVal"));
                double formattedValue = APIUtil.getInstance().getFormattedIfSpeed(unit, percentileVal);
                String valueWithUnit = OpManagerUtil.getInstance().getFormattedIfSpeed(percentileVal);
                // For the traffic series this Properties object is already held in
                // consolidatedProps, so the value set now still reaches the output.
                consolidatedValues.setProperty("95thpercVal", formattedValue + "");

                if (isXLS) {
                    // The percentile is drawn as a flat line: two points at the first and last
                    // collection times, both at the same value.
                    List firstPlot = new ArrayList();
                    firstPlot.add(collectionTime[0].toString());
                    firstPlot.add(String.valueOf(formattedValue));
                    firstPlot.add(valueWithUnit);

                    List lastPlot = new ArrayList();
                    lastPlot.add(collectionTime[valArrSize - 1].toString());
                    lastPlot.add(String.valueOf(formattedValue));
                    lastPlot.add(valueWithUnit);

                    percentileSeries.add(firstPlot);
                    percentileSeries.add(lastPlot);
                    if (!(seriesName.equalsIgnoreCase("InTrafficMin") || seriesName.equalsIgnoreCase("InTrafficMax") || seriesName.equalsIgnoreCase("OutTrafficMin") || seriesName.equalsIgnoreCase("OutTrafficMax"))) {
                        seriesDataXLSPercentile.add(percentileSeries);
                    }
                } else {
                    if (!(seriesName.equalsIgnoreCase("InTrafficMin") || seriesName.equalsIgnoreCase("InTrafficMax") || seriesName.equalsIgnoreCase("OutTrafficMin") || seriesName.equalsIgnoreCase("OutTrafficMax"))) {
                        Object firstPlot[] = new Object[3];
                        firstPlot[0] = collectionTime[0];
                        firstPlot[1] = formattedValue;
                        firstPlot[2] = valueWithUnit;

                        Object lastPlot[] = new Object[3];
                        lastPlot[0] = collectionTime[valArrSize - 1];
                        lastPlot[1] = formattedValue;
                        lastPlot[2] = valueWithUnit;

                        percentileSeries.add(firstPlot);
                        percentileSeries.add(lastPlot);
                    } else {
                        continue;
                    }
                }

                series95.put("seriesname", seriesName + "-95th");
                series95.put("xyTitles", Arrays.asList(new String[]{NmsUtil.GetString("webclient.devices.intftypes.time"), NmsUtil.GetString("webclient.devices.intfgraph.traffic")}));
                series95.put("data", percentileSeries);
                chartListPercentile.add(series95);
            }
        }
        // Percentile series are appended after all traffic series, so the base series come first
        // in both charts and names. The merge loop below skips them by name.
        chartList.addAll(chartListPercentile);
        seriesNames.addAll(seriesNamesPercentile);
        if (isXLS) {
            seriesDataXLS.addAll(seriesDataXLSPercentile);
        }
        if (!isRaw) {
            // Attach the min and max values to each point of the in and out traffic series
            for (int i = 0; i < chartList.size(); i++) {
                Object seriesDataMap = chartList.get(i);
                HashMap seriesListMap = (HashMap) seriesDataMap;
                String seriesName = (String) seriesListMap.get("seriesname");

                if (!isXLS) {
                    if (seriesName.equalsIgnoreCase("InTraffic")) {
                        List seriesData = (ArrayList) seriesListMap.get("data");
                        Map minInTraffic = trafficData.get("InTrafficMin");
                        List trafficMinData = (ArrayList) minInTraffic.get("data");
                        Map maxInTraffic = trafficData.get("InTrafficMax");
                        List trafficMaxData = (ArrayList) maxInTraffic.get("data");
                        for (int j = 0; j < seriesData.size(); j++) {
                            Object xy[] = (Object[]) seriesData.get(j);
                            Object minXy[] = (Object[]) trafficMinData.get(j);
                            xy[3] = minXy[2];
                            Object maxXy[] = (Object[]) trafficMaxData.get(j);
                            xy[4] = maxXy[2];
                        }
                    } else if (seriesName.equalsIgnoreCase("OutTraffic")) {
                        List seriesData = (ArrayList) seriesListMap.get("data");
                        Map minOutTraffic = trafficData.get("OutTrafficMin");
                        List trafficMinData = (ArrayList) minOutTraffic.get("data");
                        Map maxOutTraffic = trafficData.get("OutTrafficMax");
                        List trafficMaxData = (ArrayList) maxOutTraffic.get("data");
                        for (int j = 0; j < seriesData.size(); j++) {
                            Object xy[] = (Object[]) seriesData.get(j);
                            Object minXy[] = (Object[]) trafficMinData.get(j);
                            xy[3] = minXy[2];
                            Object maxXy[] = (Object[]) trafficMaxData.get(j);
                            xy[4] = maxXy[2];
                        }
                    }
                } else {
                    if (seriesName.equalsIgnoreCase("InTraffic")) {
                        List seriesData = (ArrayList) seriesListMap.get("data");
                        Map minInTraffic = trafficData.get("InTrafficMin");
                        List trafficMinData = (ArrayList) minInTraffic.get("data");
                        Map maxInTraffic = trafficData.get("InTrafficMax");
                        List trafficMaxData = (ArrayList) maxInTraffic.get("data");
                        for (int j = 0; j < seriesData.size(); j++) {
                            List xy = (ArrayList) seriesData.get(j);
                            List minXy = (ArrayList) trafficMinData.get(j);
                            xy.add(minXy.get(2));
                            List maxXy = (ArrayList) trafficMaxData.get(j);
                            xy.add(maxXy.get(2));
                        }
                    } else if (seriesName.equalsIgnoreCase("OutTraffic")) {
                        List seriesData = (ArrayList) seriesListMap.get("data");
                        Map minOutTraffic = trafficData.get("OutTrafficMin");
                        List trafficMinData = (ArrayList) minOutTraffic.get("data");
                        Map maxOutTraffic = trafficData.get("OutTrafficMax");
                        List trafficMaxData = (ArrayList) maxOutTraffic.get("data");
                        for (int j = 0; j < seriesData.size(); j++) {
                            List xy = (ArrayList) seriesData.get(j);
                            List minXy = (ArrayList) trafficMinData.get(j);
                            xy.add(minXy.get(2));
                            List maxXy = (ArrayList) trafficMaxData.get(j);
                            xy.add(maxXy.get(2));
                        }
                    }
                }

            }
        }
        Map displayTable = new HashMap();
        displayTable.put(NmsUtil.GetString("webclient.devices.details.parentname"), intfProps.getProperty("name"));
        displayTable.put(NmsUtil.GetString("webclient.devices.details.ifname"), intfProps.getProperty("IfName"));
        displayTable.put(NmsUtil.GetString("webclient.devices.details.circuitid"), intfProps.getProperty("CircuitID"));
        displayTable.put(NmsUtil.GetString("webclient.map.actions.ifindex"), intfProps.getProperty("IfIndex"));
        displayTable.put(NmsUtil.GetString("webclient.map.actions.ifdescr"), intfProps.getProperty("IfDesc"));
        displayTable.put(NmsUtil.GetString("webclient.devices.details.ifalias"), intfProps.getProperty("IfAlias"));
        toRet.put("interfaceDetails", displayTable);
        // Raw reports carry no min/max series, so the consolidated values keep their own min and max.
        if (!isRaw) {
            // Non-raw reports replace the traffic series' own min and max with the values taken
            // from the dedicated min and max series.
            for (Properties intfData : consolidatedProps) {
                String trafficName = intfData.getProperty("seriesName");
                if (trafficName.equals("InTraffic")) {
                    intfData.setProperty("minVal", inMin);
                    intfData.setProperty("maxVal", inMax);
                    intfData.put("exactMinVal", exactInMin);
                    intfData.put("exactMaxVal", exactInMax);
                } else if (trafficName.equals("OutTraffic")) {
                    intfData.setProperty("minVal", outMin);
                    intfData.setProperty("maxVal", outMax);
                    intfData.put("exactMinVal", exactOutMin);
                    intfData.put("exactMaxVal", exactOutMax);
                }
            }
        }
        toRet.put("consolidatedValues", consolidatedProps);
        toRet.put("suffix", unit);

        // exactMaxRange is returned only when the SHOW_EXACT_MIN_MAX_VALUES parameter equals
        // "true", ignoring case.
        if("true".equalsIgnoreCase(NmsUtil.getParameter("SHOW_EXACT_MIN_MAX_VALUES"))){
            toRet.put("exactMaxRange", exactMaxRange);
        }
        toRet.put("repType", 9);
        toRet.put("seriesNames", seriesNames);
        // Series names are always returned, but the chart data and axis titles only for PDF.
        if (isPDF) {//Axis titles and graph data for the PDF
            toRet.put("xyTitles", Arrays.asList(new String[]{NmsUtil.GetString("webclient.devices.intftypes.time"), NmsUtil.GetString("webclient.devices.intfgraph.traffic")}));
            toRet.put("graphData", chartList);
        }
        return toRet;
    }
}
