/*
 * Keeps one shared set of self-monitoring configurations, loaded once from SelfMonitoringUtil, and
 * updates them in place with collected values, configuration rows and alert results. Collected
 * data arrives through updateCache and updateValuesInCache; for the DataCollection monitor,
 * updateValuesInCache also passes the success percentage on for an event check. Configuration
 * changes and cleared alerts remove the monitor's instant alert, while other alerts push a
 * notification when notifications are enabled.
 */
package com.adventnet.me.opmanager.server;

import com.adventnet.me.opmanager.server.sm.SMConfiguration;
import com.adventnet.me.opmanager.server.sm.SelfMonitoringUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.alertdb.Alert;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.opmanager.server.info.OpManagerInfoFetcher;

import java.util.Iterator;
import java.util.Map;

public class SystemPerformanceDetails {
    // create a singleton object...
    private static SystemPerformanceDetails singleton;
    private SelfMonitoringUtil util;

    /**
     * Keyed by monitor name; the entries are changed in place, so every caller of getConfiguration
     * sees the latest state.
     */
    private Map<String,SMConfiguration> configurationMap;
    private SystemPerformanceDetails(){
        try{
            util = SelfMonitoringUtil.getInstance();
            configurationMap = util.getConfigurationDetails();
        }catch(Exception ex){
            OpManagerLogger.DAIO_ERR.logException(ex, 3);
        }
    }

    /**
     * To get the object
     */
    public static SystemPerformanceDetails getInstance(){
        // The first check skips locking once the instance exists, and the second check under the
        // class lock lets only one of several concurrent first callers create it.
        if (singleton == null) {
            synchronized( SystemPerformanceDetails.class ){
                singleton = (singleton==null) ? new SystemPerformanceDetails() : singleton;
            }
        }
        return singleton;
    }

    public SMConfiguration getConfiguration(String monitorName){
        return configurationMap.get(monitorName);
    }

    /**
     * Stores the latest collected value of the monitor in the cache.
     */
    public void updateCache(String monitorName,Object value,Long collectedTime){
        SMConfiguration smConfiguration = getConfiguration(monitorName);
        if(smConfiguration == null){
            OpManagerLogger.DAIO_ERR.log("SelfMonitoring: updateCache: Unable to get monitor details for "+monitorName,3);
            return;
        }
        // Time and value are stored together so the cached value carries its collection time.
        smConfiguration.setCollectedTime(collectedTime);
        smConfiguration.setValue(value);
    }

    public void updateValuesInCache(String monitorName,Map map,Long collectedTime){
        SMConfiguration smConfiguration = getConfiguration(monitorName);
        if(smConfiguration == null){
            OpManagerLogger.DAIO_ERR.log("SelfMonitoring: updateCache: Unable to get monitor details for "+monitorName,3);
            return;
        }
        smConfiguration.setCollectedTime(collectedTime);
        smConfiguration.setData(map);

        // Only the DataCollection monitor, and only while enabled, feeds its overall success
        // percentage to the event check; the map must hold a Float under that key or the cast
        // throws.
        if(monitorName.equals("DataCollection") && smConfiguration.isEnabled()){
            Float pollPercentage = (Float)map.get("overAllSuccessPercentage");
            OpManagerLogger.DAIO_ERR.log("SelfMonitoring: Last one hour poll percentage "+ pollPercentage,3);
            util.checkAndGenerateEvent(smConfiguration,pollPercentage);
        }
    }

    public void updateConfigurationCache(DataObject dataObj) throws DataAccessException{
        // For each configuration row the flags are copied, then alertInterval is read from the
        // row's child parameter rows; other parameter names are ignored.
        Iterator<Row> ite = dataObj.getRows("SMConfiguration");
        while(ite.hasNext()){
            Row configRow = ite.next();
            Boolean isEnabled = (Boolean) configRow.get("ENABLED");
            Boolean isShowNotification = (Boolean) configRow.get("SHOWNOTIFICATION");
            Boolean isSendMail = (Boolean) configRow.get("SENDEMAIL");

            // The monitor name must already be in the map loaded at construction, since the
            // returned entry is used without a null check.
            SMConfiguration smConfiguration = getConfiguration(configRow.get("MONITORNAME").toString());
            smConfiguration.setEnabled(isEnabled);
            smConfiguration.setShowNotification(isShowNotification);
            smConfiguration.setSendEmail(isSendMail);
            Iterator<Row> ite1 = dataObj.getRows("SMConfigurationParams",configRow);
            while(ite1.hasNext()){
                Row configParamRow = ite1.next();
                String paramName = configParamRow.get("PARAMNAME").toString();
                String paramValue = configParamRow.get("PARAMVALUE").toString();
                if(paramName.equalsIgnoreCase("alertInterval")){
                    // A non-numeric value throws NumberFormatException, which stops the remaining
                    // rows from being processed.
                    Long alertInterval = Long.parseLong(paramValue);
                    smConfiguration.setAlertInterval(alertInterval);
                }
            }
            // A monitor that is disabled or has notifications turned off loses any instant alert
            // being shown.
            if(!smConfiguration.isEnabled() || !(smConfiguration.isNotificationEnabled())){
                OpManagerInfoFetcher.getInstance().removeInstantAlert(smConfiguration.getMonitorName());
            }
        }
    }

    public void notify(Alert alt,SMConfiguration smConfiguration){
        // A severity of -1 is treated as clear, so such an alert removes the instant alert instead
        // of pushing a notification.
        int severity = alt.getSeverity() == -1 ? SeverityInfo.getInstance().getClear() : alt.getSeverity();
        if(severity == SeverityInfo.getInstance().getClear()){
            OpManagerInfoFetcher.getInstance().removeInstantAlert(smConfiguration.getMonitorName());
        }else{
            if(smConfiguration.isNotificationEnabled()){
                util.pushInstantNotification(smConfiguration);
            }
        }
    }

}
