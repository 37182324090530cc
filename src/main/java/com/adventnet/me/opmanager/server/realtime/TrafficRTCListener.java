/*
 * Builds the polls behind one real-time traffic graph of an SNMP interface and turns the values
 * they collect into chart series. initialize finds the interface by its id and takes the SNMP
 * settings of the device's first SNMP poll. It then creates in and out polls, plus 64 bit ones
 * when the interface has them, whose OID is a rate expression, and stores them in a TrafficParams
 * as rtParams. The TrafficListener on the in-traffic poll fills rtParams.dataMap, which
 * getCollectedDataSetForZChart reads into in and out series with their minimum, maximum and
 * average.
 */
package com.adventnet.me.opmanager.server.realtime;

import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.SnmpInterface;
import com.adventnet.nms.util.NmsUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

/**
 * Sets up one real-time traffic graph of an interface: polls of the in and out octets (and the
 * 64 bit counters when the interface has them) as bits a second, or as a percentage of the
 * interface speed for a utilization graph, taken with the SNMP settings of the device's polls.
 */
public class TrafficRTCListener extends MonitorRTCListener {

    /**
     * Each prefix ends in a dot, so appending the interface's ifIndex gives the instance OID; with
     * index 3, IF_IN_OCTETS becomes the prefix followed by 3.
     */
    private static final String IF_IN_OCTETS = ".1.3.6.1.2.1.2.2.1.10.";
    private static final String IF_OUT_OCTETS = ".1.3.6.1.2.1.2.2.1.16.";
    private static final String IF_HC_IN_OCTETS = ".1.3.6.1.2.1.31.1.1.1.6.";
    private static final String IF_HC_OUT_OCTETS = ".1.3.6.1.2.1.31.1.1.1.10.";

    public TrafficRTCListener() {
        super();
    }

    /**
     * intfID is the interface's id; type "BWUtilization" (or any type naming utilization) graphs
     * the percentage of the interface speed.
     */
    public void initialize(HttpServletRequest request, String intfID, String type) throws Exception {
        String intfName = MODBUtil.getInstance().getMONameForId(Long.valueOf(intfID));
        // An id with no name, or a name whose object is not an SnmpInterface, ends in the
        // exception below.
        ManagedObject mo = intfName == null ? null : topoAPI.getByName(intfName);
        if (!(mo instanceof SnmpInterface)) {
            throw new Exception("No interface with the id " + intfID);
        }
        SnmpInterface intf = (SnmpInterface) mo;
        Object devAttr = request.getAttribute("deviceName");
        // A deviceName request attribute takes precedence over the request parameter of the same
        // name.
        String deviceName = devAttr != null ? devAttr.toString() : request.getParameter("deviceName");
        if (deviceName == null) {
            throw new Exception("No device for the interface " + intfName);
        }
        PolledData template = getSnmpTemplate(deviceName);
        if (template == null) {
            throw new Exception("The device " + deviceName + " has no SNMP poll to take the settings from");
        }
        // Any type containing "util" in any case selects the percentage graph. A widgetType
        // attribute of BWUtilization selects it too, even when type is null.
        boolean utilization = (type != null && type.toLowerCase().contains("util")) || "BWUtilization".equals(request.getAttribute("widgetType"));
        long index = intf.getIfIndex();
        // A direction speed of zero or less falls back to the interface's common speed. If that is
        // also zero or less, rate draws bits a second for that direction.
        long inSpeed = intf.getIfSpeedIn() > 0 ? intf.getIfSpeedIn() : intf.getIfSpeed();
        long outSpeed = intf.getIfSpeedOut() > 0 ? intf.getIfSpeedOut() : intf.getIfSpeed();

        TrafficParams tParams = new TrafficParams();
        PolledData mainPD = newPD(template, "RealTimeInTraffic", deviceName, intfName, rate(IF_IN_OCTETS + index, utilization, inSpeed));
        tParams.outPD = newPD(template, "RealTimeOutTraffic", deviceName, intfName, rate(IF_OUT_OCTETS + index, utilization, outSpeed));
        Vector pdList = new Vector();
        pdList.add(tParams.outPD);
        // Without 64 bit counters the graph has only the in and out polls, and hcInPD and hcOutPD
        // stay null.
        if (intf.getHcTraffic()) {
            tParams.hcInPD = newPD(template, "RealTimeHCInTraffic", deviceName, intfName, rate(IF_HC_IN_OCTETS + index, utilization, inSpeed));
            tParams.hcOutPD = newPD(template, "RealTimeHCOutTraffic", deviceName, intfName, rate(IF_HC_OUT_OCTETS + index, utilization, outSpeed));
            pdList.add(tParams.hcInPD);
            pdList.add(tParams.hcOutPD);
        }
        tParams.mainPD = mainPD;
        tParams.pdList = pdList;
        tParams.displayName = intf.getIfDescr() != null ? intf.getIfDescr() : intfName;
        tParams.yAxisLabel = utilization ? NmsUtil.GetString("webclient.devices.intfgraph.utilization") : NmsUtil.GetString("webclient.devices.intfgraph.traffic");
        // Only the in-traffic poll gets the listener that feeds tParams. rtParams is set last, so
        // an exception earlier in this method leaves it as it was.
        mainPD.rt_listener = new TrafficListener(tParams);
        pdList.add(mainPD);
        rtParams = tParams;
    }

    /**
     * "(oid*8)/$DELTA_TIME" in bits a second, or "(oid*8*100)/($DELTA_TIME*speed)" in percent.
     */
    private static String rate(String oid, boolean utilization, long speed) {
        // Example: with an oid value of 1000, a delta time of 10 and a speed of 8000, the percent
        // form gives 1000*8*100/(10*8000) = 10, and the bits form gives 1000*8/10 = 800.
        if (utilization && speed > 0) {
            return "(" + oid + "*8*100)/($DELTA_TIME*" + speed + ")";
        }
        return "(" + oid + "*8)/$DELTA_TIME";
    }

    private PolledData getSnmpTemplate(String deviceName) throws Exception {
        Vector polls = pollAPI.getPollsForAgent(deviceName);
        if (polls == null) {
            return null;
        }
        // The first SNMP poll in the returned order is the template; polls of other protocols are
        // skipped.
        for (Iterator it = polls.iterator(); it.hasNext();) {
            Object o = it.next();
            if (o instanceof PolledData && "SNMP".equalsIgnoreCase(((PolledData) o).getProtocol())) {
                return (PolledData) o;
            }
        }
        return null;
    }

    private PolledData newPD(PolledData template, String name, String agent, String intfName, String oid) {
        PolledData pd = new PolledData();
        // The template supplies the SNMP settings. The name, agent, parent, OID and single-poll
        // flag are then set for the new poll, with a fresh id from getPDID.
        pd.setProperties(template.getProperties());
        pd.setName(name);
        pd.setAgent(agent);
        pd.setParentObj(intfName);
        pd.setOid(oid);
        pd.setIsMultiplePolledData(false);
        pd.setId(getPDID());
        return pd;
    }

    /**
     * The in and out series ({time, bits}) and their minimum, maximum and average.
     */
    public HashMap getCollectedDataSetForZChart() {
        List inSeries = new ArrayList();
        List outSeries = new ArrayList();
        // Locking dataMap keeps the listener from changing it during the read. The TreeMap yields
        // entries in ascending collection time, so both series come out in time order and share
        // the same times.
        synchronized (rtParams.dataMap) {
            for (Iterator it = rtParams.dataMap.values().iterator(); it.hasNext();) {
                Object o = it.next();
                if (!(o instanceof TrafficListener.TrafficData)) {
                    continue;
                }
                TrafficListener.TrafficData td = (TrafficListener.TrafficData) o;
                inSeries.add(new Object[]{td.collectionTime, Double.valueOf(td.inTraffic.doubleValue())});
                outSeries.add(new Object[]{td.collectionTime, Double.valueOf(td.outTraffic.doubleValue())});
            }
        }
        String inName = NmsUtil.GetString("webclient.devices.intfgraph.In");
        String outName = NmsUtil.GetString("webclient.devices.intfgraph.Out");
        List seriesList = new ArrayList();
        HashMap mma = new HashMap();
        addSeries(seriesList, mma, inName, inSeries);
        addSeries(seriesList, mma, outName, outSeries);
        HashMap toRet = new HashMap();
        toRet.put("graphData", seriesList);
        toRet.put("consolidatedValues", mma);
        return toRet;
    }

    private void addSeries(List seriesList, HashMap mma, String name, List data) {
        // Starting max at negative infinity and min at Double.MAX_VALUE lets the first value
        // replace both. An empty series reports 0 for its minimum, maximum and average.
        double max = Double.NEGATIVE_INFINITY;
        double min = Double.MAX_VALUE;
        double sum = 0;
        for (Object o : data) {
            double v = ((Double) ((Object[]) o)[1]).doubleValue();
            max = Math.max(max, v);
            min = Math.min(min, v);
            sum += v;
        }
        HashMap prop = new HashMap();
        prop.put("seriesName", name);
        prop.put("minVal", data.isEmpty() ? Double.valueOf(0) : Double.valueOf(min));
        prop.put("maxVal", data.isEmpty() ? Double.valueOf(0) : Double.valueOf(max));
        prop.put("avgVal", nf.format(data.isEmpty() ? 0 : sum / data.size()));
        mma.put(name, prop);
        Map series = new HashMap();
        series.put("seriesname", name);
        series.put("data", data);
        seriesList.add(series);
    }
}
