/*
 * Accumulates per-probe, per-notification-type processing statistics in memory and lets a caller
 * drain them for storage. One process-wide instance holds a map from probe name plus notification
 * type to a DataCollectionStatistics entry, and each addorUpdateValue call either starts an entry
 * or adds one occurrence and its time to the existing one. getClonedProbeVsModuleMap returns
 * everything gathered since the last drain and starts an empty map, and each returned entry can
 * write itself as a DataCollectionStatistics row through addObject. Every read and write of the
 * map happens in a method synchronized on the instance.
 */
package com.calvodex.opmanager.server.diagnostics;

import com.adventnet.me.opmanager.server.api.DiagnosticsApiUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

public class EEDataProcessingStatHandler {

    private static EEDataProcessingStatHandler handle = null;
    /**
     * Keyed by probeName + "_" + notificationType, so probe "P1" with type "7" maps to "P1_7"; the
     * whole map is replaced on each drain.
     */
    private Map<String, DataCollectionStatistics> probe_module_Map = new HashMap<>();


    /**
     * Candidate values for the type argument of addorUpdateValue; the shorter overloads pass 1.
     */
    public final int object = 1;
    public final int file = 2;
    public final int object_recevied_from_central = 3;

    public static synchronized EEDataProcessingStatHandler getInstance(){
        return handle == null ? (handle = new EEDataProcessingStatHandler()) : handle;
    }

    /**
     * Counts one occurrence with time 0 and type 1, so the count rises while the total and maximum
     * stay unchanged.
     */
    public void addorUpdateValue( String probeName, String notificationType){
        addorUpdateValue(probeName, notificationType, 0l);
    }

    public void addorUpdateValue( String probeName, String notificationType, long time){
        addorUpdateValue(probeName, notificationType, time, 1);
    }

    /**
     * Negative times are clamped to 0 so they cannot lower the total. The type is stored only when
     * a key is first seen; later calls with another type keep the first one.
     */
    public synchronized void addorUpdateValue( String probeName, String notificationType, long time, int type){

        if(time < 0){
            time = 0;
        }
        String key =  probeName+"_"+notificationType;
        if (probe_module_Map.containsKey(key)){

            DataCollectionStatistics dpr = probe_module_Map.get(key);
            dpr.updateValue(time);
        }
        else {
            // A new entry starts at count 1 with the given time as both the total and the maximum.
            DataCollectionStatistics dpr = new DataCollectionStatistics(time,time,1,notificationType,type,probeName);
            probe_module_Map.put(key,dpr);
        }

    }
    /**
     * Swaps in a fresh map under the lock, so the caller alone holds the returned map and later
     * adds land in the new one; each call returns only what arrived since the previous call.
     */
    public synchronized Map getClonedProbeVsModuleMap(){
        Map<String,DataCollectionStatistics> clonedprobeMap = new HashMap<>(probe_module_Map);
        probe_module_Map = new HashMap<>();
        return clonedprobeMap;
    }


    class DataCollectionStatistics implements Serializable{
         private long processingTime;
         private long maximumProcessingTime;
         private long moduleCount;
         private String module;
         private String probeName;
         private int type;

        public DataCollectionStatistics(long processingTime, long maximumProcessingTime, long moduleCount, String module,int type ,String probeName) {
            this.processingTime = processingTime;
            this.maximumProcessingTime = maximumProcessingTime;
            this.moduleCount = moduleCount;
            this.module = module;
            this.type = type;
            this.probeName = probeName;
        }

        /**
         * Example: an entry at count 1, total 40, max 40 becomes count 2, total 140, max 100 after
         * updateValue(100).
         */
        public void updateValue(long time){
            moduleCount = moduleCount+1;
            processingTime = processingTime+time;
            if(time > maximumProcessingTime){
                maximumProcessingTime = time;
            }
        }

        /**
         * module must parse as an integer key of the modules map; a parse or insert failure is
         * caught and logged with data(). The average uses long division: total 140 over count 2
         * gives 70, and total 250 over 3 gives 83.
         */
        public void addObject(Timestamp currTime){
            Map<Integer,String> modulesMap = DiagnosticsApiUtil.getInstance().getModulesMap();
            try {
                DataObject dataObj = DataAccess.constructDataObject();
                Row row = new Row("DataCollectionStatistics");
                row.set("MODULE", modulesMap.get(Integer.parseInt(module)));
                row.set("COLLECTIONTIME", currTime);
                row.set("AVGPROCESSTIME", Math.round(processingTime/moduleCount));
                row.set("MAXPROCESSTIME", maximumProcessingTime);
                row.set("COUNT", moduleCount);
                row.set("PROBENAME",probeName);
                row.set("TYPE",type);
                dataObj.addRow(row);
                DataAccess.add(dataObj);
            } catch (Exception e) {
                OpManagerLogger.DISTERR.fail("Enterprise Data collection statistics :: Failed to insert a row in DB :: "+ data(), e);
            }
        }

        public String data(){
            return "Probe={"+probeName+"}, module={"+module+"}, moduleCount={"+moduleCount+"},total processing time={"+processingTime+"},max processing time={"+maximumProcessingTime+"}";
        }
    }
}
