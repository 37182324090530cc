/*
 * Runs periodic background jobs for the server and pushes banner notifications to connected
 * websocket sessions. A singleton owns a two-thread scheduler. scheduleFetcher builds task
 * descriptors and wraps each one in a runnable that finds the named method by reflection, invokes
 * it on the singleton, and stores any returned value as a PerformanceStatistics row. Two
 * concurrent maps hold pending notices. notificationMap is broadcast again on every round of the
 * pushInstantNotification task. oneTimeNotification is filled by checks such as checkBCP and
 * checkPrevUpgrade, and is sent once, five minutes after pushOTAInNewThread starts its thread.
 */
package com.calvodex.opmanager.server.info;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.sm.SelfMonitoringUtil;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.ncm.ncmee.NCMEEUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.start.opm.StartupHandlerUtil;
import com.calvodex.server.pns.PNSProvider;

import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpSession;
import javax.websocket.Session;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class OpManagerInfoFetcher {

    /**
     * Lazily created singleton, returned by getInstance and used by InfoFetcherRunnable as the
     * target of every reflective task call.
     */
    private static OpManagerInfoFetcher fetcher;
    /**
     * Two threads serve all scheduled tasks, so a task that sleeps holds one of them while it
     * waits. pushInstantNotification can sleep for up to about 120 seconds per round.
     */
    private ScheduledExecutorService executor;
    /**
     * True unless the TOPALERT setting equals "off" in any letter case. pushOTAInNewThread clears
     * it, so the one-time batch starts at most once per instance.
     */
    private boolean toBeNotified;
    /**
     * Gives the TASKID that StoreInfoValues writes. Every task whose method returns a non-null
     * result must have its task name here.
     */
    private final Map<String,Integer> nameIDMap = new HashMap();
    /**
     * Keyed by alert key. Each value holds a "data" JSON string and a "showAdminOnly" Boolean,
     * plus optional "notifyInterval" (Integer seconds), "lastNotifiedTime" (Long millis) and
     * "oneTimeNotification" (Boolean).
     */
    private Map<String, Map> notificationMap = new ConcurrentHashMap();//maintain notify interval & lastnotifiedTime
    /**
     * Filled by the check methods. pushOTNotification sends each entry but does not remove any.
     */
    private Map<String, Map> oneTimeNotification = new ConcurrentHashMap();
    /**
     * Device count at or above which checkDeviceCount queues a notice: 10000 when the server role
     * is 1, otherwise 1000.
     */
    private int maxDeviceLimit;
    
    public static OpManagerInfoFetcher getInstance(){
        // The unlocked null check skips the lock once the instance exists. The second check inside
        // the lock stops two racing callers from each constructing one.
        if(fetcher==null){
            synchronized(OpManagerInfoFetcher.class){
                fetcher=(fetcher==null)?new OpManagerInfoFetcher():fetcher;
            }
        }
        return fetcher;
    }

    private OpManagerInfoFetcher() {
        executor=Executors.newScheduledThreadPool(2);
        
        nameIDMap.put("CLEANUP",3);
        nameIDMap.put("BCP",5);
        nameIDMap.put("instantNotifications", 10);
        Collections.unmodifiableMap(nameIDMap);
        
        // Read once at construction, so a later role change has no effect on this instance.
        maxDeviceLimit = (NmsUtil.getServerRole() == 1) ? 10000 : 1000;
        
        String notifyFlag = (String) OpManagerServerUtil.systemSettingsProps.get("TOPALERT");
        toBeNotified = notifyFlag == null || !notifyFlag.equalsIgnoreCase("off");
    }

    /**
     * Tasks with an "interval" repeat every that many seconds after a 30-second first delay;
     * CLEANUP, with "86400", runs at 30 s and then daily. Tasks without an interval run once after
     * 300 seconds. Each call schedules the full task list again.
     */
    public void scheduleFetcher(){
        try{
            List<InfoTaskObject> taskList = getTaskList();
            for(InfoTaskObject infoTask : taskList){
                Map<String,Object> taskMap = infoTask.get();
                String interval = (String)taskMap.get("interval");
                InfoFetcherRunnable runnable = new InfoFetcherRunnable(infoTask);
                if(interval != null){
                    // A non-numeric interval makes parseLong throw. The exception is caught below,
                    // and any tasks after it in the list are not scheduled.
                    executor.scheduleAtFixedRate(runnable, 30, Long.parseLong(interval), TimeUnit.SECONDS);
                }
                else{
                    executor.schedule(runnable, 300, TimeUnit.SECONDS);
                }
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * CLEANUP and instantNotifications are always listed. BCP is listed only when both the edition
     * condition and the database check below hold.
     */
    private List<InfoTaskObject> getTaskList() throws Exception{
        List<InfoTaskObject> taskList=new ArrayList();

        Map<String,Object> cleanUp=new HashMap();
		cleanUp.put("taskName", "CLEANUP");
		cleanUp.put("interval", "86400");
		cleanUp.put("methodName", "cleanUp");
		InfoTaskObject.addTask(cleanUp, taskList);
                
                
                Map<String, Object> notitification = new HashMap();
                notitification.put("taskName", "instantNotifications");
                notitification.put("interval", "120");//displays the notification every 2 mins
                notitification.put("methodName", "pushInstantNotification");
                InfoTaskObject.addTask(notitification, taskList);


            // Holds when the NetFlow, FWA or OPMPLUS flag is set, or when the server role is 1
            // outside the enterprise edition.
            if(NmsUtil.isNetFlow ||(NmsUtil.getServerRole()==1 && !NCMEEUtil.getInstance().isEnterpriseEdition()) || NmsUtil.isFWA || NmsUtil.isOPMPLUS){
                String dbType=PureServerUtils.getDatabaseName();
                // Compares the database name ignoring case; BCP has no interval, so it runs once,
                // 300 seconds after scheduling.
                if(dbType.equalsIgnoreCase("MSSQL")){
                    Map<String,Object> mssql=new HashMap();
                    mssql.put("taskName","BCP");
                    mssql.put("methodName", "checkBCP");
                    InfoTaskObject.addTask(mssql, taskList);
                }
            }


        return taskList;
    }
    
    /**
     * Queues an admin-only notice under the key "deviceCount" when the available device count
     * reaches maxDeviceLimit; for example, 1000 devices on a server whose role is not 1. Returning
     * null makes the runnable store nothing.
     */
    public InfoTaskObject checkDeviceCount(InfoTaskObject taskObj){
        try{
                int deviceCount = MODBUtil.getInstance().getAvailableDeviceCount();
                if(deviceCount>=maxDeviceLimit){
                    String message= "<span>" + NmsUtil.GetString("webclient.settings.advancedmode.msg") + "</span>";
                    Properties dataProps = new Properties();
                    // Message and key are joined by "%--%", the same layout that addInstantAlert
                    // uses.
                    dataProps.put("showInstantNotification", message + "%--%deviceCount");
                    JSONObject jsonObj = APIUtil.getInstance().propertiesToJSONObject(dataProps);
                    // A Properties object serves as a plain map here, so Boolean values can be
                    // added through put.
                    Map notifProps = new Properties();
                    notifProps.put("data", jsonObj.toString());
                    notifProps.put("showAdminOnly", true);
                    oneTimeNotification.put("deviceCount",notifProps);
                }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        return null;
    }
    /**
     * A null or empty result from checkBcp queues nothing. Otherwise the notice is stored under
     * "bcp" and replaces any earlier BCP entry.
     */
    public InfoTaskObject checkBCP(InfoTaskObject taskObj){
         try{
            String message=SelfMonitoringUtil.getInstance().checkBcp();
            if(StringUtils.isEmpty(message)){
                return null;
            }
            Properties dataProps=new Properties();
            // Login-failure messages are shown unchanged. Any other message gets an extra sentence
            // appended, unless the NetFlow or OPMPLUS flag is set.
            if(message.contains(NmsUtil.GetString("webclient.bcp.notification.bcploginfailure"))){
               dataProps.put("showInstantNotification", message);
            }
            else{
               dataProps.put("showInstantNotification", (!NmsUtil.isNetFlow && !NmsUtil.isOPMPLUS)?message + " " + NmsUtil.GetString("webclient.bcp.notification.opmanageraddedmessage"):message);
            }
           
            JSONObject jsonObj = APIUtil.getInstance().propertiesToJSONObject(dataProps);
            Map notifProps = new Properties();
            notifProps.put("data",jsonObj.toString());
            notifProps.put("showAdminOnly", true);
            // Only pushInstantNotification reads this flag. pushOTNotification, which sends this
            // map, ignores it.
            notifProps.put("oneTimeNotification",true);
            oneTimeNotification.put("bcp",notifProps);
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
         return null;
    }

    
    /**
     * Runs daily as CLEANUP. It prunes the table that StoreInfoValues writes to, deleting rows
     * whose TIMEVALUE is strictly less than the cutoff, and returns null.
     */
    public InfoTaskObject cleanUp(InfoTaskObject taskObj){
        // The 30L literal makes the cutoff arithmetic 64-bit: 30 days is 2,592,000,000 ms, which
        // is above the int maximum of 2,147,483,647.
        try{
			// The cutoff lies 30 days before the current time; the rows older than it are deleted.
			long timeVal=System.currentTimeMillis()-(30L*24*60*60*1000);
			DataAccess.delete("PerformanceStatistics", new Criteria(new Column("PerformanceStatistics", "TIMEVALUE"), (Object)timeVal, QueryConstants.LESS_THAN));
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
        return null;
    }
    
    /**
     * Builds a notice for all users whose text is message + "%--%" + key and stores it under key,
     * replacing any entry with the same key. Without a notifyInterval it is sent on every
     * 120-second round until removeInstantAlert drops it.
     */
    public void addInstantAlert(String key,String message){
        try{
            Properties dataProps = new Properties();
            dataProps.put("showInstantNotification", message + "%--%" + key);
            JSONObject jsonObj = APIUtil.getInstance().propertiesToJSONObject(dataProps);
            Map notifProps = new Properties();
            notifProps.put("data",jsonObj.toString());
            notifProps.put("showAdminOnly", false);
            notificationMap.put(key,notifProps);
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Stores the caller's map as given. It needs non-null "data" and "showAdminOnly" entries;
     * otherwise the exception ends the current push round. pushInstantNotification writes
     * "lastNotifiedTime" back into this same map.
     */
    public void addInstantAlert(String key, Map map) {
        notificationMap.put(key, map);
    }


    public void removeInstantAlert(String key){
        notificationMap.remove(key);
    }
    
    /**
     * Only the first call while toBeNotified is true starts a thread; later calls do nothing.
     */
    public void pushOTAInNewThread(){
        if(toBeNotified) {
            (new Thread(new notifyRunnable())).start();
            toBeNotified = false;
        }
    }
    
    public boolean isPGSQL(){
        String dbType=PureServerUtils.getDatabaseName();
        return dbType.equalsIgnoreCase("POSTGRESQL");
    }
    /**
     * Runs every 120 seconds. With no alerts it sends an empty showInstantNotification to every
     * session. Otherwise it splits the 120 seconds among the entries and sleeps that share after
     * each entry it sends.
     */
    public void pushInstantNotification(InfoTaskObject obj){
        try{
            if(notificationMap.isEmpty()){
                for(Object session : PNSProvider.getAllSessions().values()){
                    HttpSession httpSession = (HttpSession)((Session)session).getUserProperties().get("httpSession");
                    Properties notifObj=new Properties();
                    notifObj.put("showInstantNotification", "");
                    JSONObject dataObj = APIUtil.getInstance().propertiesToJSONObject(notifObj);
                    PNSProvider.sendToSession((Session)session, dataObj.toString());
                }
            }
            else{
                // Integer division: 3 alerts give 40 seconds each, 7 give 17, and more than 120
                // give 0.
                int showTime = 120/notificationMap.size();
                for(Map.Entry<String,Map> entry : notificationMap.entrySet()){
                    Map map = entry.getValue();
                    map.get("data").toString();
                    Integer notifyInterval = (Integer) map.get("notifyInterval");
                    if(notifyInterval!=null){
                        Long lastNotifiedTime = (Long) map.get("lastNotifiedTime");
                        long currTime = System.currentTimeMillis();
                        // Interval is in seconds. With notifyInterval 600 and the last send 300 s
                        // ago, 300,000 < 600,000, so the entry is skipped. A skipped entry also
                        // skips its sleep, which shortens the round.
                        if(lastNotifiedTime!=null && ((currTime - lastNotifiedTime) < (notifyInterval * 1000))){
                            continue;
                        }
                        map.put("lastNotifiedTime",currTime);
                    }
                    Boolean showAdminOnly = (Boolean) map.get("showAdminOnly");
                    Boolean isAuthorized;
                    for(Object session : PNSProvider.getAllSessions().values()){
                        isAuthorized = true;
                        // An admin-only notice is withheld only when the session's isAuthorized
                        // attribute is exactly "false". A missing attribute counts as authorized.
                        if(showAdminOnly){
                            HttpSession httpSession = (HttpSession)((Session)session).getUserProperties().get("httpSession");
                            String authorized = (String)httpSession.getAttribute("isAuthorized");
                            if(authorized != null && authorized.equals("false")){
                                isAuthorized=false;
                            }
                        }
                        if(isAuthorized){
                            PNSProvider.sendToSession((Session)session, map.get("data").toString());
                        }
                    }
                    Boolean oneTimeNotification = (Boolean) map.get("oneTimeNotification");
                    // The entry is removed after one broadcast. Removing it during iteration is
                    // allowed because ConcurrentHashMap iterators are weakly consistent.
                    if(oneTimeNotification !=null && oneTimeNotification){
                        notificationMap.remove(entry.getKey());
                    }
                    Thread.sleep(showTime*1000);
                }
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }
    /**
     * Sends every queued one-time notice to the sessions, pausing 120 divided by the entry count
     * seconds after each one. It returns at once when the map is empty.
     */
    private void pushOTNotification(){
        try{
            if(oneTimeNotification.isEmpty()) return;
            Boolean isAuthorized;
            int showTime=120/oneTimeNotification.size();
            for(Map.Entry<String,Map> entry : oneTimeNotification.entrySet()){
                Map map=entry.getValue();
                map.get("data").toString();
                Boolean showAdminOnly=(Boolean)map.get("showAdminOnly");
                for(Object session : PNSProvider.getAllSessions().values()){
                        isAuthorized=true;
                        // Same rule as in pushInstantNotification: only sessions whose
                        // isAuthorized attribute is exactly "false" miss admin-only notices.
                        if(showAdminOnly){
                            HttpSession httpSession = (HttpSession)((Session)session).getUserProperties().get("httpSession");
                            String authorized = (String)httpSession.getAttribute("isAuthorized");
                            if(authorized != null && authorized.equals("false")){
                                isAuthorized=false;
                            }                                        
                        }
                        if(isAuthorized){
                            PNSProvider.sendToSession((Session)session, map.get("data").toString());
                        }
                }
                Thread.sleep(showTime*1000);
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Sorts InstalledPatchDetails by ID in descending order and inspects the first row. Any STATUS
     * other than SUCCESS, in any letter case, queues an admin-only notice.
     */
    public void checkPrevUpgrade(){
        try{
            SelectQuery selectQuery=new SelectQueryImpl(new Table("InstalledPatchDetails"));
            selectQuery.addSelectColumn(new Column("InstalledPatchDetails","*"));
            selectQuery.addSortColumn(new SortColumn("InstalledPatchDetails","ID",false));
            DataObject dObject = DataAccess.get(selectQuery);
            if(!dObject.isEmpty()){
                Row row = dObject.getRow("InstalledPatchDetails");
                String status=(String)row.get("STATUS");
                // A null STATUS throws here, and the catch below means nothing is queued.
                if(!status.equalsIgnoreCase("SUCCESS")){
                    // The startup property overrides the default address, and MessageFormat places
                    // it into the localized message's {0} slot.
                    String supportMailID = StartupHandlerUtil.getInstance().getStartupProperties().getProperty("SUPPORT_MAIL_ID", "support@helpdesk.example");
                    String message = MessageFormat.format(NmsUtil.GetString("webclient.previous.upgrade.failed.notification"), supportMailID);
                    JSONObject jsonObj=new JSONObject();
                    // Uses the showPrevUpgradeFailed key rather than showInstantNotification.
                    jsonObj.put("showPrevUpgradeFailed",message);
                    Map notifProps = new Properties();
                    notifProps.put("data",jsonObj.toString());
                    notifProps.put("showAdminOnly", true);
                    notifProps.put("oneTimeNotification",true);
                    oneTimeNotification.put("Previous Upgrade Failure", notifProps);
                }
            }

        }
        catch(Exception ex){
            ex.printStackTrace();
        }

    }

    /**
     * Waits five minutes, then sends the one-time notices once. An interrupted sleep goes to the
     * catch, so nothing is sent.
     */
    private class notifyRunnable implements  Runnable{
        @Override
        public void run(){
            try{
             Thread.sleep(5*60*1000);
             pushOTNotification();
             }
            catch(Exception ex){
                ex.printStackTrace();
            }
        }
    }
    
    /**
     * Task descriptor. "info" holds taskName, methodName and an optional interval. value and
     * instance are set only through setInfoData, and instance defaults to the text "null".
     */
    private static class InfoTaskObject{

        Map<String,Object> info=null;
        Double value;
        String instance="null";

        /**
         * Wraps the map without copying it and appends the new descriptor to the list.
         */
        static void addTask(Map<String,Object> taskMap,List<InfoTaskObject> taskList){
            InfoTaskObject infoTaskObj=new InfoTaskObject();
            infoTaskObj.set(taskMap);
            taskList.add(infoTaskObj);
        }

        void set(Map<String,Object> info){
            this.info=info;
        }
        Map<String,Object> get(){
            return info;
        }
        String getTaskName(){
            if(info!=null){
                return (String)info.get("taskName");
            }
            return null;
        }
        String getMethodName(){
            if(info!=null){
                return (String)info.get("methodName");
            }
            return null;
        }
        /**
         * A task method fills these before it returns the object, so that InfoFetcherRunnable
         * stores them as a row.
         */
        void setInfoData(Double value,String instance){
            this.value=value;
            this.instance=instance;

        }
    }
    
    /**
     * Runs one task. The named method must be public and take a single InfoTaskObject, because
     * getMethod finds only public methods with that exact signature.
     */
    private class InfoFetcherRunnable implements Runnable{

        final InfoTaskObject task;

        InfoFetcherRunnable(InfoTaskObject task){
            this.task=task;
        }
 
        @Override
        public void run() {
            try{
                String taskName = task.getMethodName();
                // task methods are looked up by name and run on the singleton
                Method method=OpManagerInfoFetcher.class.getMethod(taskName, new Class[]{InfoTaskObject.class});
                // Every shown task method returns null or is void, and invoke gives null for void,
                // so none of them leads to a stored row.
                Object info=method.invoke(fetcher, task);
                if(info!=null){
                    InfoTaskObject obj=(InfoTaskObject)info;
                    // The row is filed under the returned object's task name, not necessarily the
                    // one that was scheduled.
                    StoreInfoValues storeInfo=new StoreInfoValues(obj.getTaskName());
                    storeInfo.store(obj.value, obj.instance);
                }
            }
            catch(Exception ex){
                ex.printStackTrace();
            }
        }  
    }

    /**
     * Writes one PerformanceStatistics row per store call, with TIMEVALUE set to the current time.
     * cleanUp deletes these rows once they are 30 days old.
     */
    private class StoreInfoValues{

        String taskName;
        int taskID;
        Double value;
        String instance=null;

        StoreInfoValues(String taskName){
            this.taskName=taskName;
            // A task name missing from nameIDMap unboxes null and throws NullPointerException,
            // which the run method catches.
            this.taskID=nameIDMap.get(taskName);
        }
        void store(Double value,String instance){
            this.value=value;
            this.instance=instance;
            insert();
        }
        /**
         * A failed insert is printed and swallowed, so the task keeps running on its schedule.
         */
        private void insert(){
            try{
                DataObject dObj=new WritableDataObject();
                Row infoRow=new Row("PerformanceStatistics");
                infoRow.set("TASKID",taskID);
                infoRow.set("INSTANCE",instance);
                infoRow.set("TIMEVALUE", System.currentTimeMillis() );
                infoRow.set("VALUE",value);
                dObj.addRow(infoRow);
                DataAccess.add(dObj);
            }
            catch(Exception ex){
                ex.printStackTrace();
            }
        }
    }
}
