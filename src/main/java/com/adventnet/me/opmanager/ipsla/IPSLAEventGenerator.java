/*
 * Keeps a shared cache of IP SLA thresholds for each probe, loaded from the ThresholdValues and
 * ProbeGroup tables, and turns measured values into trap properties. insertIPSLAThresholdValues
 * fills the cache, keyed by probe id string, with one map per probe from metric name (RTT, MOS,
 * JITTER, LATENCY, PACKETLOSS, AVAILABILITY) to a threshold object; removeIPSLAThresholdValues
 * drops one probe. An instance built with a probe id takes that probe's map, and each check method
 * looks up its metric and hands it to checkAndGenerateIPSLAEvent. That method reads the probe's
 * details from the database, sets Status to clear or critical and passes everything to
 * IPSLATriggerAction.triggerAction. The cache must be loaded before an instance is built, or that
 * instance finds no thresholds.
 */
package com.adventnet.me.opmanager.ipsla;

import com.adventnet.management.transaction.ConnectionPool;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

public class IPSLAEventGenerator {

    /**
     * Static and shared by every instance; keys are the PROBE_ID strings read in
     * insertIPSLAThresholdValues, and values are HashMaps from metric name to
     * IpslaThresholdObject.
     */
    static Hashtable IpslaThresholdValues = new Hashtable();
    /**
     * Written as the Status property: "2" for a clear trap here and "1" for a critical one below.
     */
    private static String clearTrapStatus = "2";
    private static String criticalTrapStatus = "1";
    public String probeId = null;
    public HashMap thresholdsMapForProbe = null;
 
    public IPSLAEventGenerator(){
    
    }

    public IPSLAEventGenerator(String probeid){
        this.probeId = probeid;
        // The map is fetched once here, so a later reload of the cache does not reach an existing
        // instance; it is left empty when the probe has no cached thresholds, so each check method
        // passes a null threshold object and no trap is sent.
        this.thresholdsMapForProbe = (HashMap)IPSLAEventGenerator.IpslaThresholdValues.get(this.probeId);
        if (this.thresholdsMapForProbe == null) {
            this.thresholdsMapForProbe = new HashMap();
        }
    }


    public void checkRTTThreshold(double avgRtt) {
        // The key string must match the one used when the map was filled in
        // insertIPSLAThresholdValues; a mismatch yields null and no trap.
        IpslaThresholdObject thresholdObj = (IpslaThresholdObject)thresholdsMapForProbe.get("RTT");      
        checkAndGenerateIPSLAEvent(thresholdObj,avgRtt);
    }
    public void checkAvailabilityThreshold(double availability) {
        IpslaThresholdObject thresholdObj = (IpslaThresholdObject)thresholdsMapForProbe.get("AVAILABILITY");
        checkAndGenerateIPSLAEvent(thresholdObj,availability);
    }
    public void checkJitterThreshold(double jitter) {
        IpslaThresholdObject thresholdObj = (IpslaThresholdObject)thresholdsMapForProbe.get("JITTER");
        checkAndGenerateIPSLAEvent(thresholdObj,jitter);
    }
    public void checkLatencyThreshold(double latency) {
        IpslaThresholdObject thresholdObj = (IpslaThresholdObject)thresholdsMapForProbe.get("LATENCY");
        checkAndGenerateIPSLAEvent(thresholdObj,latency);
    }
    public void checkMOSThreshold(double mos) {
        IpslaThresholdObject thresholdObj = (IpslaThresholdObject)thresholdsMapForProbe.get("MOS");
        checkAndGenerateIPSLAEvent(thresholdObj,mos);
    }
    public void checkPacketlossThreshold(double packetloss) {
        IpslaThresholdObject thresholdObj = (IpslaThresholdObject)thresholdsMapForProbe.get("PACKETLOSS");
        checkAndGenerateIPSLAEvent(thresholdObj,packetloss);
    }
    
    /**
     * Status starts as clear and only becomes critical when isViolated returns true, so every
     * successful call sends a trap either way. A null thresholdObj, or a probe with no database
     * row (OperationID is then missing), throws a NullPointerException that the catch below
     * prints, and nothing is sent.
     */
    public void checkAndGenerateIPSLAEvent( IpslaThresholdObject thresholdObj, double value) {
        try{
            Properties prop =getProbeDetails();
            // The query returns OperationID as a Long object; it is rewritten as a String because
            // Properties.getProperty returns null for values that are not Strings.
            prop.setProperty("OperationID",((Long)prop.get("OperationID")).toString());
            prop.setProperty("Status", clearTrapStatus);
        
            if (thresholdObj.isViolated(value)) {
                prop.setProperty("Status", criticalTrapStatus);
            }
            prop.setProperty("Trap", thresholdObj.getType()+"");
            prop.setProperty("presentReactValue", value+"");
            // Rising and falling follow the load step, where the error threshold comes from the
            // RISING_ column and the warning threshold from the FALLING_ column.
            prop.setProperty("actualRisingThreshold", thresholdObj.getErrorThreshold()+"");
            prop.setProperty("actualFallingThreshold", thresholdObj.getWarningThreshold()+"");


            IPSLATriggerAction.triggerAction(prop);
    }
        catch(Exception e){
            System.out.println("Exception in checkAndGenerateIPSLAEvent method");
            e.printStackTrace();
    }
    }
    /**
     * Runs the join for this instance's probeId and returns the first row as Properties; later
     * rows are ignored, and with no row an empty Properties is returned.
     */
    private Properties getProbeDetails(){
        Properties props = new Properties();
        String qry ="select SOURCENAME as \"Agent\",PROBE_ID,OPERATION_ID as \"OperationID\", "+
                "ProbeGroup.TARGETDISPLAYNAME as \"targetdisplayname\",Collector.COLLECTORNAME as \"collectorname\" from "+
                "ProbeGroup join Collector on Collector.PROBEGROUP_ID=ProbeGroup.PROBEGROUP_ID join"+
                " Source on Source.SOURCE_ID=Collector.SOURCE_ID where PROBE_ID=?;";
        List param = new ArrayList();
        // The probe id and the type name Long are joined by a tilde for the single ? placeholder
        // in the query.
        param.add(probeId+"~"+"Long");
        List list = IPSLADBUtil.getInstance().executeQuery(IpslaQueryGenerator.getInstance().getQueryDetails(qry, param));
        if(list.size()>0){
            props = (Properties)list.get( 0 );
        }
        return props;
}

     /**
      * Passes null, so no where clause is added and every probe group's thresholds are loaded.
      */
     public static void insertIPSLAThresholdValues() {
        insertIPSLAThresholdValues(null);
    }

     /**
      * Each returned row replaces the whole map for its probe. Probes that are not returned keep
      * their old cache entries, since nothing is cleared first.
      */
     public static void insertIPSLAThresholdValues(Long probeGroupId) {
        Statement statement = null;
        ResultSet rs = null;
        String whereClause = (probeGroupId!=null)?" where ThresholdValues.PROBEGROUP_ID='"+probeGroupId.toString() +"'":"";
        try {
            String qry = "select ProbeGroup.PROBE_ID,"
                    + "RISING_RTT,FALLING_RTT,"
                    + "RISING_MOS,FALLING_MOS,"
                    + "RISING_JITTER,FALLING_JITTER,"
                    + "RISING_LATENCY,FALLING_LATENCY,"
                    + "RISING_PACKETLOSS,FALLING_PACKETLOSS, "
                    + "RISING_AVAILABILITY, FALLING_AVAILABILITY "
                    + "from "
                    + "ThresholdValues join ProbeGroup on "
                    + "ThresholdValues.PROBEGROUP_ID =ProbeGroup.PROBEGROUP_ID "
                    + whereClause
                    + ";";
            statement = ConnectionPool.getInstance().getConnection().createStatement();
            rs = statement.executeQuery(qry);
            // If the join gives more than one row for the same PROBE_ID, the last row read wins.
            while (rs.next()) {
                HashMap thresholdMap = new HashMap();
                String probeId = rs.getString("PROBE_ID");

                //Availability
                IpslaThresholdObject availThresholdObj = new IpslaAvailThresholdObject();
                // ResultSet.getDouble returns 0 for a SQL NULL, so a missing threshold is stored
                // as 0.0.
                availThresholdObj.setErrorThreshold(rs.getDouble("RISING_AVAILABILITY"));
                availThresholdObj.setWarningThreshold(rs.getDouble("FALLING_AVAILABILITY"));
                thresholdMap.put("AVAILABILITY", availThresholdObj);
                
                //RTT
                IpslaThresholdObject rttThresholdObj = new IpslaRTTThresholdObject();
                rttThresholdObj.setErrorThreshold(rs.getDouble("RISING_RTT"));
                rttThresholdObj.setWarningThreshold(rs.getDouble("FALLING_RTT"));
                thresholdMap.put("RTT", rttThresholdObj);
                
                //MOS
                IpslaThresholdObject mosThresholdObj = new IpslaMOSThresholdObject();
                // MOS thresholds are scaled by 100, so a stored 3.5 is held as 350.0, and the
                // value given to checkMOSThreshold is checked against that scaled figure.
                mosThresholdObj.setErrorThreshold(rs.getDouble("RISING_MOS")*100);
                mosThresholdObj.setWarningThreshold(rs.getDouble("FALLING_MOS")*100);
                thresholdMap.put("MOS", mosThresholdObj);
                
                //JITTER
                IpslaThresholdObject jitterThresholdObj = new IpslaJitterThresholdObject();
                jitterThresholdObj.setErrorThreshold(rs.getDouble("RISING_JITTER"));
                jitterThresholdObj.setWarningThreshold(rs.getDouble("FALLING_JITTER"));
                thresholdMap.put("JITTER", jitterThresholdObj);
                
                //LATENCY
                IpslaThresholdObject latencyThresholdObj = new IpslaLatencyThresholdObject();
                latencyThresholdObj.setErrorThreshold(rs.getDouble("RISING_LATENCY"));
                latencyThresholdObj.setWarningThreshold(rs.getDouble("FALLING_LATENCY"));
                thresholdMap.put("LATENCY", latencyThresholdObj);
                
                //PACKETLOSS
                IpslaThresholdObject packetlossThresholdObj = new IpslaPacketlossThresholdObject();
                packetlossThresholdObj.setErrorThreshold(rs.getDouble("RISING_PACKETLOSS"));
                packetlossThresholdObj.setWarningThreshold(rs.getDouble("FALLING_PACKETLOSS"));
                thresholdMap.put("PACKETLOSS", packetlossThresholdObj);
              
                IpslaThresholdValues.put(probeId, thresholdMap);
            }
        } catch (Exception ex) {
            // Rows put into the cache before the failure stay there.
            ex.printStackTrace();
        }
        finally{
                   // Errors while closing are swallowed so that cleanup never throws.
                   try{
                       if (rs != null)  rs.close();
                       if (statement!=null) statement.close();
                    }
                    catch(Exception e) {
                    }
        }
    }

     /**
      * The Long is turned into a string to match the string keys read with getString. A null
      * probeId throws inside the try and is only printed. Instances already built keep their own
      * copy of the map.
      */
     public static void removeIPSLAThresholdValues(Long probeId) {
        try {
            IpslaThresholdValues.remove(probeId.toString());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
     }
        
}
