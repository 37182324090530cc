/*
 * Reads and writes the per-instance thresholds of a device's multi-instance polled data, and lists
 * the devices whose polled data policy name contains a graph name. A lazily created shared
 * instance's constructor stores the poll API in a static field. Reads copy the first matching
 * polled data into a MultiplePolledData to get its instance-to-threshold-name table, then fetch
 * each threshold's properties. Writes rebuild that table, replacing threshold objects, then check
 * out the stored polled data and modify the poll with the new threshold list. releaseResources
 * clears both static fields, so the next getInstance builds a new instance and fetches the API
 * again.
 */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.poll.MultiplePolledData;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.util.NmsUtil;

import java.sql.ResultSet;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

public class CustomGraphHandler
{
    /**
     * Static, so it is shared by every instance, and each constructor call overwrites it.
     */
    private static  PollAPI pollAPI = null;
    private static CustomGraphHandler customGraphHandler;
    
    public CustomGraphHandler() {
        CustomGraphHandler.pollAPI = (PollAPI)OpManagerServerUtil.getAPI("PollAPI");
    }
    
    /**
     * Creates the instance on the first call, and again after releaseResources has cleared it.
     */
    public static CustomGraphHandler getInstance() {
        if (CustomGraphHandler.customGraphHandler == null) {
            CustomGraphHandler.customGraphHandler = new CustomGraphHandler();
        }
        return CustomGraphHandler.customGraphHandler;
    }
    
    public Properties getMultipleThreshold(final Properties reqProps) {
        Properties resProps = new Properties();
        try {
            OpManagerLogger.printLog(4, "reqProps " + reqProps);
            // Only the first match is used; an empty result throws, and the catch below then
            // returns empty Properties.
            final PolledData pd = (PolledData)CustomGraphHandler.pollAPI.getObjects("PolledData", reqProps).elementAt(0);
            final MultiplePolledData statPD = new MultiplePolledData();
            statPD.setProperties(pd.getProperties());
            final Properties resultProps = new Properties();
            final Hashtable threshNames = statPD.getMulThresholdNames();
            final Enumeration enu = threshNames.keys();
            while (enu.hasMoreElements()) {
                final String instance = enu.nextElement() + "";
                // Only the first threshold name stored for each instance is read, and the instance
                // key maps to that threshold's properties.
                final String threshName = ((Vector<Object>)threshNames.get(instance)).elementAt(0) + "";
                final Properties threshProps = ThresholdSupport.getInstance().getThresholdObjectProps(threshName);
                resultProps.put(instance, threshProps);
            }
            // Results are assigned only after the loop finishes, so any failure returns empty
            // Properties rather than partial results.
            resProps = resultProps;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return resProps;
    }
    
    /**
     * Expects "agent" plus a "ThresholdProps" Vector of Properties, each with name, THRESHOLDNAME,
     * THRESHOLDENABLED and thresholdProp. A missing or empty Vector changes nothing, and the
     * returned Properties is always empty.
     */
    public Properties setMultipleThreshold(final Properties reqProps) throws Exception {
        final Properties resProps = new Properties();
        try {
            OpManagerLogger.printLog(4, "reqProps " + reqProps);
            final String agent = reqProps.getProperty("agent");
            final Vector dumpVect = (Vector)reqProps.get("ThresholdProps");
            if (dumpVect != null && dumpVect.size() >= 1) {
                final Properties matchProps = new Properties();
                matchProps.setProperty("agent", agent);
                // Only the agent's polled data named "stat" is updated.
                matchProps.setProperty("name", "stat");
                final PolledData pd = (PolledData)CustomGraphHandler.pollAPI.getObjects("PolledData", matchProps).elementAt(0);
                final MultiplePolledData statPD = new MultiplePolledData();
                statPD.setProperties(pd.getProperties());
                final Hashtable threshNames = this.updateThresholdAndGetThresholdNames(dumpVect, statPD);
                statPD.setMulThresholdNames(threshNames);
                // The tab-joined name, agent and OID identify the stored polled data to check out.
                final String key = statPD.getName() + "\t" + statPD.getAgent() + "\t" + statPD.getOid();
                final String failureThreshold = ((Properties)dumpVect.elementAt(0)).getProperty("FAILURETHRESHOLD");
                // The first entry's FAILURETHRESHOLD applies to the whole polled data; a
                // non-numeric value throws and is rethrown below.
                final int failureCount = Integer.parseInt(failureThreshold);
                final PolledData coPD = CustomGraphHandler.pollAPI.checkOutIfAvailable(key);
                coPD.setThreshold(true);
                coPD.setFailureThreshold(failureCount);
                final Properties pdProps = coPD.getProperties();
                // Only thresholdList is copied from the rebuilt copy, and the checked-out object's
                // other properties are kept.
                pdProps.setProperty("thresholdList", statPD.getProperties().getProperty("thresholdList"));
                coPD.setProperties(pdProps);
                CustomGraphHandler.pollAPI.modifyPoll(coPD, true);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            // Rethrown after printing so the caller sees that the update failed.
            throw e;
        }
        return resProps;
    }
    
    /**
     * For each entry, deletes the service's old threshold object, adds the new one if enabled, and
     * records the new name in the table taken from statPD.
     */
    private Hashtable updateThresholdAndGetThresholdNames(final Vector dumpVect, final MultiplePolledData statPD) {
        final Hashtable oldAndNewThreshTable = statPD.getMulThresholdNames();
        final Enumeration enu = dumpVect.elements();
        while (enu.hasMoreElements()) {
            final Properties pollProps = (Properties)enu.nextElement();
            final String serviceName = pollProps.getProperty("name");
            final String newThreshName = pollProps.getProperty("THRESHOLDNAME");
            final String newThreshEnabled = pollProps.getProperty("THRESHOLDENABLED");
            final Properties newThreshProps = (Properties)pollProps.get("thresholdProp");
            final Vector oldThreshs = (Vector)oldAndNewThreshTable.get(serviceName);
            if (oldThreshs != null) {
                oldAndNewThreshTable.remove(serviceName);
                final String oldThreshName = oldThreshs.elementAt(0) + "";
                ThresholdSupport.getInstance().deleteThresholdObject(oldThreshName);
            }
            // A disabled threshold still deletes the old object and still records the new name
            // below, but adds no object.
            if (newThreshEnabled.equals("true")) {
                ThresholdSupport.getInstance().addThresholdObject(newThreshName, newThreshProps);
            }
            // If the threshold name equals the service name, no mapping is kept. For example,
            // service "cpu" with threshold "cpu" loses its earlier entry.
            if (!serviceName.equals(newThreshName)) {
                final Vector threshObjVect = new Vector();
                threshObjVect.addElement(newThreshName);
                oldAndNewThreshTable.put(serviceName, threshObjVect);
            }
        }
        OpManagerLogger.printLog(4, "serivceThreshTable " + oldAndNewThreshTable);
        return oldAndNewThreshTable;
    }
    
    public Properties getAssignedDevices(String graphName) {
        Properties p = new Properties();
        // Text before the first hyphen is dropped, so "Perf-CPU Load" searches for "CPU Load".
        if (graphName.indexOf("-") != -1) {
            final int in = graphName.indexOf("-");
            final String category = graphName.substring(0, in);
            graphName = graphName.substring(in + 1);
        }
        OpManagerLogger.printLog(4, "Getting Details of Assigned Devices for  " + graphName);
        // quotes are doubled so the name stays inside the LIKE literal
        final String sql = "select distinct PolledData.AGENT, ManagedObject.DISPLAYNAME from PolledData, ManagedObject where ( PolledData.POLICYNAME like '%" + graphName.replace("'", "''") + "%') and ManagedObject.NAME  = PolledData.AGENT order by " + "DISPLAYNAME";
        ResultSet rs = null;
        final Vector list = new Vector();
        final Vector displayList = new Vector();
        try {
            rs = NmsUtil.relapi.query(sql);
            while (rs.next()) {
                final String name = rs.getString(1);
                final String displayName = rs.getString(2);
                list.add(name);
                // Differing names show the agent in brackets. For example, agent "host1" with
                // display name "Router" becomes "Router [host1]". Both lists stay parallel by
                // index.
                if (name.equals(displayName)) {
                    displayList.add(displayName);
                }
                else {
                    displayList.add(displayName + " [" + name + "]");
                }
            }
        }
        catch (Exception e) {
            // A query or read error leaves whatever rows were already collected in the lists.
            e.printStackTrace();
        }
        finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            }
            catch (Exception ex) {}
        }
        // Both lists are always returned, and they are empty when nothing matched or the query
        // failed.
        p.put("list", list);
        p.put("displayList", displayList);
        return p;
    }
    
    public void releaseResources() {
        CustomGraphHandler.pollAPI = null;
        if (CustomGraphHandler.customGraphHandler != null) {
            CustomGraphHandler.customGraphHandler = null;
        }
    }
}
