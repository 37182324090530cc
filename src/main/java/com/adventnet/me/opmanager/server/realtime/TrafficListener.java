/*
 * Handles each poll for an interface traffic graph, turning it into one in/out sample.
 * processData_lazy picks the in and out values, preferring the high-capacity entries when they
 * exist. It caps each value and stores a TrafficData in rtParams.dataMap under the collection
 * time. It then either redraws a JFreeChart image or pushes a JSON update with the newest point
 * and the min/max/avg figures, and finally schedules the next poll. getMMAValues, getData and
 * getDataSet all read the same dataMap that processData_lazy fills under its lock.
 */
package com.adventnet.me.opmanager.server.realtime;

import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.nms.poll.CollectedInfo;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.SnmpInterface;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.jfree.data.XYSeries;
import org.jfree.data.XYSeriesCollection;
import org.json.JSONException;
import org.json.JSONObject;

public class TrafficListener extends MonitorListener {

    /**
     * The same object passed to the superclass, kept with its traffic type so the in/out
     * polled-data entries can be reached.
     */
    TrafficParams tParams = null;

    public TrafficListener(TrafficParams tParams) {
        super(tParams);
        this.tParams = tParams;
    }

    /**
     * The whole selection and store step runs under the dataMap lock, so readers never see a
     * half-updated map.
     */
    @Override
    protected void processData_lazy(CollectedInfo colInfo) {
        Map inVal = null;
        Map outVal = null;

        Long collectionTime = new Long(colInfo.getTime());
        synchronized (rtParams.dataMap) {
            // Both speeds start at 0; any failure in the topology lookup or the cast leaves them
            // at 0, which turns off the speed cap below.
            Long ifSpeedIn = 0L;
            Long ifSpeedOut = 0L;
            try {
                String intfName = rtParams.mainPD.getParentObj();
                ManagedObject intfObj = null;
                TopoAPI tApi = (TopoAPI) OpManagerServerUtil.getAPI("TopoAPI");
                intfObj = tApi.getByName(intfName);
                SnmpInterface snmpIntf = (SnmpInterface) intfObj;
                ifSpeedIn = snmpIntf.getIfSpeedIn();
                ifSpeedOut = snmpIntf.getIfSpeedOut();
            }
            catch (Exception e) {
            }
            // Runs before the new sample is stored.
            cleanupStrayEntries();
            // When both high-capacity entries are configured they are tried first, and the plain
            // pair is the fallback.
            if (tParams.hcInPD != null && tParams.hcOutPD != null) {
                Map val = null;
                if ((inVal = colInfo.getInstanceValuePair(tParams.hcInPD.getKey())) != null
                        && (outVal = colInfo.getInstanceValuePair(tParams.hcOutPD.getKey())) != null) {
                    // A zero high-capacity in value is replaced by the main entry's value when
                    // that is non-zero, e.g. 0 from the high-capacity counter and 5000 from the
                    // main entry gives 5000. The out value below gets the same treatment using
                    // outPD.
                    if ((((Long) inVal.get("-1")).longValue() == 0)
                            && (val = colInfo.getInstanceValuePair(rtParams.mainPD.getKey())) != null) {
                        if (((Long) val.get("-1")).longValue() != 0) {
                            inVal = val;
                        }
                    }
                    if ((((Long) outVal.get("-1")).longValue() == 0)
                            && (val = colInfo.getInstanceValuePair(tParams.outPD.getKey())) != null) {
                        if (((Long) val.get("-1")).longValue() != 0) {
                            outVal = val;
                        }
                    }
                    Long in = (Long) inVal.get("-1");
                    Long out = (Long) outVal.get("-1");
                    // Without "DELTA_TIME*" in the main entry's OID, a value is capped at the
                    // interface speed when the speed is known, e.g. in 1,200,000 with speed
                    // 1,000,000 becomes 1,000,000. With it, values are capped at 100, e.g. 130
                    // becomes 100.
                    if ((rtParams.mainPD != null) && (!rtParams.mainPD.getOid().contains("DELTA_TIME*"))) {
                        in = (ifSpeedIn.longValue() != 0) && (in > ifSpeedIn) ? ifSpeedIn : in;
                        out = (ifSpeedOut.longValue() != 0) && (out > ifSpeedOut) ? ifSpeedOut : out;
                    }
                    else {
                        in = (in > 100) ? 100 : in;
                        out = (out > 100) ? 100 : out;
                    }
                    // The capped values are written back into the instance maps before being
                    // stored, so the stored sample holds the capped numbers.
                    inVal.put("-1", in);
                    outVal.put("-1", out);
                    // Keyed by collection time; getData looks up the newest point by this same
                    // key.
                    rtParams.dataMap.put(collectionTime, new TrafficData(collectionTime, (Long) inVal.get("-1"),
                            (Long) outVal.get("-1")));
                }
                else if ((inVal = colInfo.getInstanceValuePair(rtParams.mainPD.getKey())) != null
                        && (outVal = colInfo.getInstanceValuePair(tParams.outPD.getKey())) != null) {

                    // Reached when a high-capacity value is missing from this poll: the main and
                    // out entries supply the pair instead, with the same caps.
                    Long in = (Long) inVal.get("-1");
                    Long out = (Long) outVal.get("-1");
                    if ((rtParams.mainPD != null) && (!rtParams.mainPD.getOid().contains("DELTA_TIME*"))) {
                        in = (ifSpeedIn.longValue() != 0) && (in > ifSpeedIn) ? ifSpeedIn : in;
                        out = (ifSpeedOut.longValue() != 0) && (out > ifSpeedOut) ? ifSpeedOut : out;
                    }
                    else {
                        in = (in > 100) ? 100 : in;
                        out = (out > 100) ? 100 : out;
                    }
                    inVal.put("-1", in);
                    outVal.put("-1", out);
                    rtParams.dataMap.put(collectionTime, new TrafficData(collectionTime, (Long) inVal.get("-1"),
                            (Long) outVal.get("-1")));
                }
            }
            else {
                // With no high-capacity entries configured, only the main and out entries are
                // used; if either is missing, nothing is stored for this poll.
                if ((inVal = colInfo.getInstanceValuePair(rtParams.mainPD.getKey())) != null
                        && (outVal = colInfo.getInstanceValuePair(tParams.outPD.getKey())) != null) {
                    Long in = (Long) inVal.get("-1");
                    Long out = (Long) outVal.get("-1");
                    if ((rtParams.mainPD != null) && (!rtParams.mainPD.getOid().contains("DELTA_TIME*"))) {
                        in = (ifSpeedIn.longValue() != 0) && (in > ifSpeedIn) ? ifSpeedIn : in;
                        out = (ifSpeedOut.longValue() != 0) && (out > ifSpeedOut) ? ifSpeedOut : out;
                    }
                    else {
                        in = (in > 100) ? 100 : in;
                        out = (out > 100) ? 100 : out;
                    }
                    inVal.put("-1", in);
                    outVal.put("-1", out);
                    rtParams.dataMap.put(collectionTime, new TrafficData(collectionTime, (Long) inVal.get("-1"),
                            (Long) outVal.get("-1")));
                }
            }
        }
        // Runs after the lock is released, and whether or not a sample was stored.
        updateLastTimeValue(colInfo);
        // Output is produced only when isApiclientCount is not -1. The global image mode flag
        // decides between redrawing a chart and pushing JSON.
        if (rtParams.isApiclientCount != -1) {
            if (RealTimeHandler.isImageRenderingMode) {
                updateRealTimeMonitorJFreeChart();
            }
            else {
                updateRealTimeTrafficData(colInfo);
            }
        }
        // The next poll is scheduled only after this poll's output has been produced.
        scheduleNextPoll();

    }

    /**
     * Called by updateRealTimeTrafficData while it holds the dataMap lock. Max starts at 0 and min
     * at Long.MAX_VALUE, and the averages use whole-number division.
     */
    @Override
    HashMap getMMAValues() {
        String inSeriesName = NmsUtil.GetString("webclient.devices.intfgraph.In");
        String outSeriesName = NmsUtil.GetString("webclient.devices.intfgraph.Out");

        long inSum = 0;
        long inMax = 0;
        long inMin = Long.MAX_VALUE;
        long outSum = 0L;
        long outMax = 0;
        long outMin = Long.MAX_VALUE;
        Long inArr[] = null;
        Long outArr[] = null;
        ArrayList inSeries = new ArrayList();
        ArrayList outSeries = new ArrayList();

        TrafficData tData = null;

        long totalSize = rtParams.dataMap.size();
        for (Iterator it = rtParams.dataMap.values().iterator(); it.hasNext();) {
            tData = (TrafficData) it.next();
            inArr = new Long[2];
            inArr[0] = tData.collectionTime;
            inArr[1] = tData.inTraffic;
            inMax = Math.max(inMax, inArr[1]);
            inMin = Math.min(inMin, inArr[1]);
            inSum += inArr[1];

            outArr = new Long[2];
            outArr[0] = tData.collectionTime;
            outArr[1] = tData.outTraffic;
            outMax = Math.max(outMax, outArr[1]);
            outMin = Math.min(outMin, outArr[1]);
            outSum += outArr[1];

            inSeries.add(inArr);
            outSeries.add(outArr);
        }

        HashMap mmaRet = new HashMap(); // min, max and average details as hashmap with series name as key.
        HashMap mmaProp = new HashMap();
        // Prepare In Traffic Consolidated data
        mmaProp.put("seriesName", inSeriesName);
        mmaProp.put("minVal", OpManagerUtil.getInstance().getFormattedIfSpeed((double) inMin));
        mmaProp.put("maxVal", OpManagerUtil.getInstance().getFormattedIfSpeed((double) inMax));
        // Whole-number average, e.g. samples 10 and 15 give 25/2 = 12 before formatting.
        mmaProp.put("avgVal", OpManagerUtil.getInstance().getFormattedIfSpeed((double) (inSum / totalSize)));
        mmaRet.put(inSeriesName, mmaProp);

        // Prepare Out Traffic Consolidated data
        mmaProp = new HashMap();
        mmaProp.put("seriesName", outSeriesName);
        mmaProp.put("minVal", OpManagerUtil.getInstance().getFormattedIfSpeed((double) outMin));
        mmaProp.put("maxVal", OpManagerUtil.getInstance().getFormattedIfSpeed((double) outMax));
        mmaProp.put("avgVal", OpManagerUtil.getInstance().getFormattedIfSpeed((double) (outSum / totalSize)));
        mmaRet.put(outSeriesName, mmaProp);
        return mmaRet;
    }

    /**
     * Returns only the newest point: in and out each map to a one-element list of [time, value].
     */
    @Override
    HashMap getData(CollectedInfo colInfo) {
        ArrayList inTraffficList = new ArrayList();
        ArrayList outTrafficList = new ArrayList();
        String inSeriesName = NmsUtil.GetString("webclient.devices.intfgraph.In");
        String outSeriesName = NmsUtil.GetString("webclient.devices.intfgraph.Out");

        TrafficData tData = null;
        Long collectedTime = colInfo.getTime();
        tData = (TrafficData) rtParams.dataMap.get(collectedTime);
        // Null when this poll stored no sample, e.g. when neither value pair was present; the
        // caller then sends nothing.
        if (tData == null) {
            return null;
        }

        Object inTrafficArr[] = new Object[2];
        inTrafficArr[0] = collectedTime;
        inTrafficArr[1] = tData.inTraffic;
        inTraffficList.add(inTrafficArr);

        Object outTrafficArr[] = new Object[2];
        outTrafficArr[0] = collectedTime;
        outTrafficArr[1] = tData.outTraffic;
        outTrafficList.add(outTrafficArr);

        HashMap seriesMap = new HashMap();
        seriesMap.put(inSeriesName, inTraffficList);
        seriesMap.put(outSeriesName, outTrafficList);

        return seriesMap;
    }

    /**
     * Bundles the newest point, the consolidated figures, the widget id, the poll interval and the
     * time window into one JSON message sent to the real-time sessions.
     */
    void updateRealTimeTrafficData(CollectedInfo colInfo) {
        synchronized (rtParams.dataMap) {
            Map toRet = new HashMap();
            HashMap collectedData = getData(colInfo);

            if (collectedData != null) {
                toRet.put("consolidatedValues", getMMAValues());
                toRet.put("widgetData", collectedData);
                toRet.put("widgetID", rtParams.requestID);
                toRet.put("pollInterval", rtParams.pollInterval);
                toRet.put("timeWindow", rtParams.timeWindow);
                // Pending removal times are sent once and then replaced with an empty vector, so
                // the next message carries only new removals.
                if (rtParams.removeCollectedData.size() != 0) {
                    Vector tempVec = rtParams.removeCollectedData;
                    toRet.put("clearTimes", tempVec);
                    rtParams.removeCollectedData = new Vector<Long>();
                }
                try {
                    JSONObject notifObj = new JSONObject();
                    notifObj.put("showRealTimeWidgetData", toRet);
                    sendToRealtimeSessions(notifObj.toString());
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // get organized data for jFree chart
    @Override
    XYSeriesCollection getDataSet() {
        // Fills "In" and "Out" series with every stored sample for the JFreeChart image. When
        // there is at least one sample, each series name is replaced with a label showing min, max
        // and whole-number average.
        XYSeriesCollection dataSet = new XYSeriesCollection();
        XYSeries inSeries = new XYSeries("In");
        XYSeries outSeries = new XYSeries("Out");
        dataSet.addSeries(inSeries);
        dataSet.addSeries(outSeries);

        TrafficData tData = null;

        long inMax = 0;
        long inMin = Long.MAX_VALUE;
        long outMax = 0;
        long outMin = Long.MAX_VALUE;
        long inSum = 0;
        long outSum = 0;
        boolean hasData = false;

        // Reads under the same lock that processData_lazy uses to write.
        synchronized (rtParams.dataMap) {
            for (Iterator it = rtParams.dataMap.values().iterator(); it.hasNext();) {
                hasData = true;
                tData = (TrafficData) it.next();

                inMax = Math.max(inMax, tData.inTraffic);
                inMin = Math.min(inMin, tData.inTraffic);
                inSum += tData.inTraffic;

                outMax = Math.max(outMax, tData.outTraffic);
                outMin = Math.min(outMin, tData.outTraffic);
                outSum += tData.outTraffic;

                inSeries.add(tData.collectionTime, tData.inTraffic);
                outSeries.add(tData.collectionTime, tData.outTraffic);
            }

            // Skipped when the map is empty, so the averages below never divide by a size of zero.
            if (hasData) {

                // The in label ends with a line break; the out label does not.
                inSeries.setName(NmsUtil.GetString("webclient.devices.intfgraph.In") + "   "
                        + NmsUtil.GetString("webclient.reports.tags.min") + " : "
                        + OpManagerUtil.getInstance().getFormattedIfSpeed((double) inMin) + "   "
                        + NmsUtil.GetString("webclient.reports.tags.max") + " : "
                        + OpManagerUtil.getInstance().getFormattedIfSpeed((double) inMax) + "   "
                        + NmsUtil.GetString("webclient.reports.tags.avg") + " : "
                        + OpManagerUtil.getInstance().getFormattedIfSpeed((double) (inSum / rtParams.dataMap.size())) + "\n");

                outSeries.setName(NmsUtil.GetString("webclient.devices.intfgraph.Out") + "   "
                        + NmsUtil.GetString("webclient.reports.tags.min") + " : "
                        + OpManagerUtil.getInstance().getFormattedIfSpeed((double) outMin) + "   "
                        + NmsUtil.GetString("webclient.reports.tags.max") + " : "
                        + OpManagerUtil.getInstance().getFormattedIfSpeed((double) outMax) + "   "
                        + NmsUtil.GetString("webclient.reports.tags.avg") + " : "
                        + OpManagerUtil.getInstance().getFormattedIfSpeed((double) (outSum / rtParams.dataMap.size())));
            }
        }
        return dataSet;
    }

    /**
     * One stored poll sample: its collection time and the capped in and out values.
     */
    public class TrafficData {

        public TrafficData(Long collectionTime, Long inTraffic, Long outTraffic) {
            this.collectionTime = collectionTime;
            this.inTraffic = inTraffic;
            this.outTraffic = outTraffic;
        }

        public Long collectionTime = null;
        public Long inTraffic = null;
        public Long outTraffic = null;
    }
}
