/*
 * Associates event log rules with a device as a rule-engine action, and lists those rules for the
 * action UI and the action map. doAction checks the device for host resource details, assigns each
 * rule id through EventLogDBUtil, splits the ids into succeeded and failed lists, refreshes the
 * device's event log runnables when any succeeded, and logs both lists by rule name.
 * removeInvalidnDuplicateTemplates prunes a requested id list in three stages: every id goes for
 * non-Microsoft or MON-AGENT devices, then deleted rules go, then rules already on the device go.
 * getDispArray4Property and getActionsMap turn EventLogRule rows into display entries, grouped by
 * log file with localized names from a fixed map.
 */
package com.calvodex.opmanager.server.re.actions.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.server.hostresource.HRDetails;
import com.adventnet.me.opmanager.server.hostresource.HostResourceAPI;
import com.adventnet.me.opmanager.server.util.OIDDataUtil;
import com.adventnet.me.opmanager.server.wineventlog.EventLogDBUtil;
import com.adventnet.me.opmanager.server.wineventlog.EventLogScheduler;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.opmanager.server.re.LogBuffer;
import com.calvodex.opmanager.server.re.actions.ActionTypes;
import com.calvodex.opmanager.server.re.rules.RuleAPI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class EventLogActionHandler implements ActionHandler {

        /**
         * Maps lower-case log file names to i18n keys. The lookup is exact-case, so a logFile
         * value such as "Application" misses, and the raw name is shown instead.
         */
        private static final Map FMTMESSAGEMAP=new HashMap();
        static {
            FMTMESSAGEMAP.put("application","webclient.eventlog.application");
            FMTMESSAGEMAP.put("security","webclient.eventlog.security");
            FMTMESSAGEMAP.put("system","webclient.eventlog.system");
            FMTMESSAGEMAP.put("dns server","webclient.eventlog.DNSserver");
            FMTMESSAGEMAP.put("file replication service","webclient.eventlog.filereplication");
            FMTMESSAGEMAP.put("directory service","webclient.eventlog.directoryservice");
        }

    @Override
    public void doAction(OpManagerObject opmObject, List properties, LogBuffer logBuffer, Object dTId) {
        HostResourceAPI hrAPI = new HostResourceAPI();
        // The lookup is by device name; a null result is what the log message below reports as
        // missing WMI credentials.
        HRDetails hrDetails = hrAPI.getHRDetails(opmObject.getName());
	    if (hrDetails != null) {
	        List successList =new ArrayList();
            List failList =new ArrayList();
            for (Object ruleId:properties){
                // Appending "" lets ids stored as either strings or numbers be parsed. A
                // non-numeric id throws NumberFormatException out of doAction, so rules assigned
                // before it stay assigned but nothing is logged.
                if(EventLogDBUtil.getInstance().assignRuleToDevice(opmObject.toString(),Integer.parseInt(ruleId+""))) {
                    successList.add(ruleId);
                }else{
                    failList.add(ruleId);
                }
            }
            if(!successList.isEmpty()) {
                // Runnables are refreshed only when at least one rule was newly assigned; any
                // failure inside the helper is printed and swallowed.
                addOrUpdateEventLogMonitorDetails(opmObject.toString());
            }
            // Both entries are written even when one of the lists is empty.
            logBuffer.add2ActionBuffer(getTemplatesMap(successList),"Event Log Rules successfully added",dTId);
            logBuffer.add2ActionBuffer(getTemplatesMap(failList),"Failed to add these Event Log Rules",dTId);
        } else {
            // The whole requested list is logged as skipped; no rule is assigned.
            logBuffer.add2ActionBuffer(getTemplatesMap(properties),"Device is not associated with WMI credentials. Skipping EventLog monitor association ",dTId);
        }
        hrDetails = null;
    }
    private void addOrUpdateEventLogMonitorDetails(String deviceName){
        try
        {
            EventLogDBUtil.getInstance().addOrUpdateEventLogRunnables(deviceName);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    /**
     * Queues the device with the given time value, then activates the scheduler. A scheduler
     * failure is printed and does not undo the queued entry.
     */
    private void addIntoRunnable(String deviceName,long timeVal){
        EventLogDBUtil.getInstance().addIntoRunnable(deviceName,timeVal);
        try {
            EventLogScheduler.getInstance().setActive(true);
        } catch (Exception x) {
            x.printStackTrace();
        }
    }

   /**
    * Resolves rule ids to names by loading their EventLogRule rows; ids with no row are left out.
    * On any exception the map built so far, possibly empty, is returned, so logging never fails
    * the caller.
    */
   private Map getTemplatesMap(List properties){
       Map returnMap=new HashMap();
       try {
           DataObject dO=EventLogDBUtil.getInstance().getEventLogRules(properties.toArray());
           Iterator it= dO.getRows("EventLogRule");
           while(it.hasNext()){
               Row row=(Row)it.next();
               returnMap.put(row.get("ID"),row.get("name"));
           }
       }catch (Exception e){
           e.printStackTrace();
       }
       return returnMap;
   }

    @Override
    public JSONArray getDispArray4Property() throws Exception {
        JSONArray jArray = new JSONArray();
        JSONObject jObject = new JSONObject();
        // One JSONObject is filled per row and then replaced, so every array entry is a distinct
        // object.
        DataObject eventLogRulesDO=EventLogDBUtil.getInstance().getEventLogRules();
        Iterator itr=eventLogRulesDO.getRows("EventLogRule");
        while(itr.hasNext()){
            Row row=(Row)itr.next();
            jObject.put("tId", row.get("ID"));
            // Reads the EventLogFile row linked to this rule within the same DataObject. The group
            // name is localized when the log file is a key of FMTMESSAGEMAP, and is the raw file
            // name otherwise.
            Object logFileName=eventLogRulesDO.getRow("EventLogFile",row).get("logFile");
            Object i18nKey=FMTMESSAGEMAP.get(logFileName);
            jObject.put("groupName", (i18nKey !=null) ? NmsUtil.GetString(i18nKey+""):logFileName);
            jObject.put("dispName", NmsUtil.GetString(row.get("name").toString()));
            jArray.put(jObject);
            jObject = new JSONObject();
        }
        // The last entry holds a navigation path instead of a rule id, as a link for creating a
        // new rule.
        jObject.put("tId", "Settings/Monitors/SubMonitors/eventLogs/Add");
        jObject.put("dispName", NmsUtil.GetString("webclient.admin.re.actions.addneweventlog"));
        jArray.put(jObject);
        return jArray;
    }

    @Override
    public void removeInvalidnDuplicateTemplates(OpManagerObject opmObject, List templates, Object dTId, LogBuffer logBuffer) {
        // Removing templates that are invalid
        removeInvalidTemplates(opmObject, templates, dTId, logBuffer);

        // Removing deleted templates
        if(!templates.isEmpty()){
            removeandReturnUnavailableTemplates(templates, dTId);
        }

        // Removing templates already added
        if(!templates.isEmpty()) {
            removeDuplicateTemplates(opmObject, templates, dTId, logBuffer);
        }
    }

    /*
     *Removing deleted templates based on actiontypeid and dtid
     */

    @Override
    public List removeandReturnUnavailableTemplates(List templates, Object dTId) {
        // The subquery lists existing rule ids for RuleAPI.getDeletedTemplates, which finds stored
        // action properties that no longer match a rule. On PostgreSQL the id is cast to text so
        // that it can be compared with the text-valued properties.
        String subQuery = "select ID from EventLogRule";                                        // No i18N
        if(PureServerUtils.getDatabaseName().equalsIgnoreCase("POSTGRESQL"))                    // No i18N
        {
            subQuery = "select ID::text from EventLogRule";                                     // No i18N
        }
        List unavailableTemplates = RuleAPI.getDeletedTemplates(subQuery, ActionTypes.ADDEVENTLOG.getValue(), dTId);

        // Returns null, not an empty list, when nothing was deleted. The caller in this class
        // ignores the return value.
        if(unavailableTemplates.isEmpty()) {
            return null;
        } else {
            if(templates != null) {
                for(Object unavailableTemplate : unavailableTemplates) {
                    // remove(Object) drops only the first equal element, and equality is
                    // type-sensitive: a String "5" does not match an Integer 5.
                    templates.remove(unavailableTemplate);
                }
            }
        }

        return unavailableTemplates;
    }

    private void removeDuplicateTemplates(OpManagerObject opmObject, List templates, Object dTId, LogBuffer logBuffer) {
        // removeAll drops every copy of each assigned rule. The log entry lists all rules already
        // on the device, not only those that were requested.
        List dupRules = EventLogDBUtil.getInstance().getRulesForDevice(opmObject.toString());
        templates.removeAll(dupRules);
        logBuffer.add2ActionBuffer(getTemplatesMap(dupRules),"Event Log Rules already available are ",dTId);
    }

    /* Removing invalid templates
         * (i)Device Vendor check
         * (ii)should not be applicable for agent based monitoring
         */

    private void removeInvalidTemplates(OpManagerObject opmObject, List templates, Object dTId, LogBuffer logBuffer) {
        // If the vendor is not Microsoft, or the device is monitored by MON-AGENT, the whole list
        // is cleared. This leaves the later pruning stages nothing to do.
        if(!"Microsoft".equalsIgnoreCase(OIDDataUtil.getInstance().getVendorName(Long.valueOf(opmObject.getVendorID()))) || opmObject.getAgentType().equalsIgnoreCase("MON-AGENT"))                                                                                 // No I18N
        {
            logBuffer.add2ActionBuffer(null, "Event Log Rules are not associated because of invalid Type or Agent based Monitoring", dTId);
            templates.clear();
        }
    }

    @Override
    public void getActionsMap(Map actionsMap, Iterator actionIte, Object dTId) throws Exception {
        List templateIds = new ArrayList();
        // Action rows go into a writable DataObject, and their PROPERTIES values (rule ids) are
        // collected. The matching rules are then merged in, so both tables can be joined in
        // memory.
        DataObject dO=new WritableDataObject();
        while(actionIte.hasNext()) {
            Row actionRow = (Row) actionIte.next();
            dO.addRow(actionRow);
            templateIds.add(actionRow.get("PROPERTIES"));
        }
        dO.merge(EventLogDBUtil.getInstance().getEventLogRules(templateIds.toArray()));
        Iterator itr=dO.getRows("EventLogRule");
        while (itr.hasNext()){
            Row row=(Row)itr.next();
            // Finds the ACTIONDEFINITION row whose PROPERTIES equals the rule id as text. next()
            // is called without hasNext(), so a match is expected. If several actions hold the
            // same rule, only the first one's id is used.
            Object actionId=((Row) dO.getRows("ACTIONDEFINITION",new Criteria(new Column("ACTIONDEFINITION","PROPERTIES"), row.get("ID")+"",QueryConstants.EQUAL)).next()).get("ACTIONID");
            Properties prop=new Properties();
            prop.put("actionTypeId",ActionTypes.ADDEVENTLOG.getValue());
            prop.put("actionTypeDispName",NmsUtil.GetString("webclient.admin.re.actions.associateeventlog"));
            prop.put("tId",row.get("ID"));
            Object logFileName=dO.getRow("EventLogFile",row).get("logFile");
            Object i18nKey=FMTMESSAGEMAP.get(logFileName);
            // For example, log file "system" with a rule named "Disk Error" gives the localized
            // "webclient.eventlog.system" text, then " - ", then the localized rule name.
            prop.put("dispName",((i18nKey !=null) ? NmsUtil.GetString(i18nKey+""):logFileName)+" - "+ NmsUtil.GetString(row.get("name").toString()));
            prop.put("actionId", actionId);
            // Keyed by action id, so a later rule that resolves to the same action overwrites the
            // earlier entry.
            actionsMap.put(actionId, prop);
        }

    }
}
