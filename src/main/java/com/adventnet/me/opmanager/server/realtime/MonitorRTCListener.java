/*
 * Builds the real-time polling setup for one monitor and turns its collected samples into chart
 * data. initialize picks the list of polled data, and initializeM finds the entry named pdName and
 * makes it the main one. It attaches a RealTimeParams and a MonitorListener to that entry and
 * gives every entry a fresh random id. setRealTimeDisplayName fills in the graph title and axis
 * label from the database. getCollectedDataSetForZChart then reads rtParams.dataMap, and destroy
 * stops the listener, so both need initializeM to have succeeded first.
 */
package com.adventnet.me.opmanager.server.realtime;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.nms.poll.CollectedInfo;
import com.adventnet.nms.poll.MultiplePolledData;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

public class MonitorRTCListener {
    public PollAPI pollAPI = null;
    public TopoAPI topoAPI = null;
    public RealTimeParams rtParams = null;

    /**
     * Shared by all instances; getPDID draws every new poll id from it.
     */
    static final Random RD = new Random();
    /**
     * US locale so averages always use a dot as the decimal mark, e.g. 1234.5 becomes "1,234.5"
     * with the default grouping.
     */
    NumberFormat nf = NumberFormat.getInstance(Locale.US);

    public MonitorRTCListener() {
        pollAPI = (PollAPI) NmsUtil.getAPI("PollAPI");
        topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
    }

    /**
     * A pdName that differs from policyName selects the multiple-node lookup; otherwise all
     * real-time entries of the policy for the device are used. A null or empty result throws
     * before any state is set.
     */
    public void initialize(HttpServletRequest request, String policyName, String pdName, String deviceName) throws Exception {
        Vector pdList = null;

        if (!pdName.equals(policyName)) {
            pdList = OpManagerDBUtil.getInstance().getRealTimePDListForMultipleNode(policyName, pdName, deviceName);
        }
        else {
            pdList = OpManagerDBUtil.getInstance().getRealTimePDList(policyName, deviceName);
        }
        if ((pdList == null) || (pdList.isEmpty())) {
            throw new Exception("PolledData not present for pdName : " + pdName + " policyName : " + policyName + " deviceName : " + deviceName);
        }
        initializeM(pdList, pdName);
    }

    /**
     * Removes each entry whose name equals pdName and appends the prepared main entry at the end.
     * The other entries stay in place with new ids. If no entry matches, this throws and rtParams
     * may still be null.
     */
    public void initializeM(Vector pdList, String pdName) throws Exception {
        PolledData mainPD = null;
        PolledData tempPD = null;

        for (Iterator it = pdList.iterator(); it.hasNext();) {
            if ((tempPD = (PolledData) it.next()).getName().equals(pdName)) {
                rtParams = new RealTimeParams();
                // A multiple entry is replaced by a new MultiplePolledData that gets the
                // original's properties, so the listener is attached to the new object and not to
                // the original entry.
                if (tempPD.getIsMultiplePolledData()) {
                    mainPD = new MultiplePolledData();
                    mainPD.setProperties(tempPD.getProperties());
                }
                else {
                    mainPD = tempPD;
                }
                // Runs before the id is replaced below, because the graph lookup needs the entry's
                // current poll id; once setId has run on mainPD, a shared object would carry the
                // random id instead.
                setRealTimeDisplayName(tempPD.getId(), rtParams);
                rtParams.mainPD = mainPD;
                rtParams.pdList = pdList;

                mainPD.rt_listener = new MonitorListener(rtParams);
                // Assigning random ID for polling next polls of the same pollID
                mainPD.setId(getPDID());
                it.remove();
            }
            else {
                tempPD.setId(getPDID());
            }
        }
        if (mainPD == null) {
            throw new Exception("Problem in initializeM");
        }
        else {
            pdList.add(mainPD);
        }
    }

    /**
     * Returns the first negative value among up to ten random draws; if none is negative, the last
     * draw is negated, e.g. 42 becomes -42.
     */
    public long getPDID() {
        long toRet = 1L;

        for (int i = 0; i < 10; i++) {
            if ((toRet = RD.nextLong()) < 0) {
                return toRet;
            }
        }
        return toRet * -1;
    }

    // Return the graph data and minimum, maximum, average details required for showing the consolidated values.
    public HashMap getCollectedDataSetForZChart() {

        HashMap mmaRet = new HashMap(); // min, max and average details as hashmap with series name as key.
        String instance = null;

        Hashtable instVal = null;
        Hashtable instVsXY = new Hashtable();
        CollectedInfo colInfo = null;

        ArrayList xy = null;
        Object arr[] = null;
        Double max, min, sum;

        // Holds the dataMap lock while reading so that poll handling, which writes under the same
        // lock, cannot change the samples mid-scan.
        synchronized (rtParams.dataMap) {
            for (Iterator colIt = rtParams.dataMap.values().iterator(); colIt.hasNext();) {
                colInfo = (CollectedInfo) colIt.next();
                if ((instVal = colInfo.getInstanceValuePair(rtParams.mainPD.getKey())) == null) {
                    continue;
                }

                int numericType = rtParams.mainPD.getNumericType();
                for (Iterator it = instVal.keySet().iterator(); it.hasNext();) {
                    // Each instance key gets its own list of [time, value] pairs. A list is
                    // created only when a value is about to be added, so every list used below has
                    // at least one point.
                    if ((xy = (ArrayList) instVsXY.get(instance = it.next().toString())) == null) {
                        instVsXY.put(instance, xy = new ArrayList());
                    }
                    arr = new Object[2];
                    arr[0] = new Long(colInfo.getTime());
                    if (instVal.get(instance) instanceof Double) {
                        // numeric type 3 keeps the decimal places, others are truncated
                        if (numericType == 3) {
                            // For example 7.9 with another numeric type becomes 7.0 in the branch
                            // below; Long values are turned into doubles as they are.
                            arr[1] = Double.parseDouble(ReportUtil.getGraphDecimalFormat((Double) instVal.get(instance)));
                        }
                        else {
                            arr[1] = (double) ((Double) instVal.get(instance)).longValue();
                        }
                    }
                    else {
                        arr[1] = ((Long) instVal.get(instance)).doubleValue();
                    }
                    xy.add(arr);
                }
            }
        }

        List seriesList = new ArrayList();
        for (Iterator it = instVsXY.keySet().iterator(); it.hasNext(); ) {
            String seriesName = (String) it.next();
            ArrayList tempXY = (ArrayList) instVsXY.get(seriesName);
            // Finding max, min and average of every series.
            max = Double.NEGATIVE_INFINITY;
            sum = new Double(0);
            min = Double.MAX_VALUE;

            for (Iterator itk = tempXY.iterator(); itk.hasNext(); ) {
                Object arrStochast[] = (Object[]) itk.next();
                max = Math.max(max, (Double) arrStochast[1]);
                min = Math.min(min, (Double) arrStochast[1]);
                sum = sum + (Double) arrStochast[1];
            }

            // The "-1" instance is shown under the graph's display name, and that name also
            // becomes the key in the consolidated map.
            seriesName = "-1".equals(seriesName) ? rtParams.displayName : seriesName;
            HashMap mmaProp = new HashMap();
            mmaProp.put("seriesName", seriesName);
            mmaProp.put("minVal", min);
            mmaProp.put("maxVal", max);
            // Min and max stay Doubles, but the average is a formatted string; for values 2, 4 and
            // 9 the average is 15/3, shown as "5".
            mmaProp.put("avgVal", nf.format(sum / tempXY.size()));
            mmaRet.put(seriesName, mmaProp);

            Map series = new HashMap();
            series.put("seriesname", seriesName);
            series.put("data", tempXY);
            seriesList.add(series);
        }
        HashMap toRet = new HashMap();
        toRet.put("graphData", seriesList);
        toRet.put("consolidatedValues", mmaRet);
        return toRet;
    }

    /**
     * Stops the listener that initializeM attached to the main entry.
     */
    public void destroy() {
        rtParams.mainPD.rt_listener.destroy();
    }

    /**
     * Left-joins the poll-to-graph mapping with the graph details for this poll id. It takes the
     * first GRAPHDETAILS row for the display name, and the y-axis text is a resource key passed
     * through NmsUtil.GetString.
     */
    private void setRealTimeDisplayName(long pollId, RealTimeParams rtParams) throws Exception {

        SelectQuery sqi = new SelectQueryImpl(new Table("GRAPHTOPOLLMAP"));
        sqi.addSelectColumn(new Column("GRAPHTOPOLLMAP", "*"));
        sqi.addSelectColumn(new Column("GRAPHDETAILS", "*"));
        sqi.addJoin(new Join("GRAPHTOPOLLMAP", "GRAPHDETAILS", new String[] {"GRAPHID"}, new String[] {"GRAPHID"}, Join.LEFT_JOIN));
        sqi.setCriteria(new Criteria(new Column("GRAPHTOPOLLMAP", "POLLID"), new Long(pollId), QueryConstants.EQUAL));
        DataObject pollDO = DataAccess.get(sqi);

        Row graphRow = pollDO.getRow("GRAPHDETAILS");
        rtParams.displayName = graphRow.get("DISPLAYNAME").toString();
        rtParams.yAxisLabel = NmsUtil.GetString(graphRow.get("YAXISTEXT").toString());
    }
}
