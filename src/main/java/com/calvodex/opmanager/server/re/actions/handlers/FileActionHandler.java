/*
 * Associates file monitor templates with a device as a rule-engine action, and lists those
 * templates for the action UI and the action map. doAction skips a device that lacks host resource
 * details unless it is MON-AGENT monitored. Otherwise it associates all requested ids at once
 * through FileMonitorDBUtil, by MO id with type "FILE". removeInvalidnDuplicateTemplates clears
 * every id for a device of the wrong type, category or vendor, then removes deleted templates,
 * then removes and logs templates already associated. The listing methods build display entries
 * from filemonitortemplates rows.
 */
package com.calvodex.opmanager.server.re.actions.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.server.category.CategoryHandler;
import com.adventnet.me.opmanager.server.filefolder.FileMonitorDBUtil;
import com.adventnet.me.opmanager.server.hostresource.HRDetails;
import com.adventnet.me.opmanager.server.hostresource.HostResourceAPI;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.util.OIDDataUtil;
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

public class FileActionHandler implements ActionHandler {

    @Override
    public void doAction(OpManagerObject opmObject, List properties, LogBuffer logBuffer, Object dTId) {
	try {
	    HostResourceAPI hrAPI = new HostResourceAPI();
	    HRDetails hrDetails = hrAPI.getHRDetails(opmObject.getName());
	    // Agent-monitored devices go ahead even without host resource details.
	    if (hrDetails == null && !opmObject.getAgentType().equalsIgnoreCase("MON-AGENT")) {
	        logBuffer.add2ActionBuffer(getTemplatesMap(properties),"Device is not associated with WMI credentials. Skipping File monitor association ",dTId);
	    } else {
	        // The whole list is associated in one call with no per-template result, so the log
	        // entry reports every id as associated. Any exception, including one from the lookups,
	        // is printed, and nothing is logged.
	        FileMonitorDBUtil.getInstance().assoFromDevice(MODBUtil.getInstance().getMoID(opmObject.toString()), properties, "FILE");
			logBuffer.add2ActionBuffer(getTemplatesMap(properties), NmsUtil.GetString("webclient.admin.re.rerun.file.asso"), dTId);
	    }
	    hrDetails = null;
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    /**
     * Resolves template ids to template names. Ids with no row are left out, and on any exception
     * the partial map is returned.
     */
    private Map getTemplatesMap(List properties) {
        Map returnMap=new HashMap();
        try {
            DataObject dO=FileMonitorDBUtil.getInstance().getTemplates(properties.toArray());
            Iterator it= dO.getRows("filemonitortemplates");
            while(it.hasNext()){
                Row row=(Row)it.next();
                returnMap.put(row.get("filefoldermonitorid"),row.get("templatename"));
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
	try {
	    // An exception part way through keeps the entries already added but skips the trailing
	    // add-new link.
	    List<Map> list = FileMonitorDBUtil.getInstance().getTemplateMonitors("FILE");
	    for (Iterator<Map> ite = list.iterator(); ite.hasNext();) {
		Map map = ite.next();
		jObject.put("tId", map.get("fileFolderMonitiorID").toString());
		jObject.put("dispName",map.get("templateName").toString());
		jArray.put(jObject);
		jObject = new JSONObject();
	    }
	    // The last entry holds a navigation path instead of a template id, as a link for creating
	    // a new template.
	    jObject.put("tId", "Settings/Monitors/SubMonitors/files/Add");
	    jObject.put("dispName", NmsUtil.GetString("webclient.admin.re.addnewfiletemplate"));
	    jArray.put(jObject);

	} catch (Exception e) {
	    e.printStackTrace();
	}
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
        // The device is resolved to its MO id because already-added templates are looked up by
        // that id.
        removeDuplicateTemplates(MODBUtil.getInstance().getMoID(opmObject.toString()), templates, dTId, logBuffer);
    }
    }

    /*
     *Removing deleted templates based on actiontypeid and dtid
     */

    @Override
    public List removeandReturnUnavailableTemplates(List templates, Object dTId) {
        // On PostgreSQL the id is cast to text so that it can be compared with the text-valued
        // action properties.
        String subQuery = "select filefoldermonitorid from filemonitortemplates";                // No i18N
        if(PureServerUtils.getDatabaseName().equalsIgnoreCase("POSTGRESQL"))                    // No i18N
        {
            subQuery = "select filefoldermonitorid::text from filemonitortemplates";                // No i18N
        }
        List unavailableTemplates = RuleAPI.getDeletedTemplates(subQuery, ActionTypes.ADDFILE.getValue(), dTId);

        // Returns null, not an empty list, when nothing was deleted.
        if(unavailableTemplates.isEmpty()) {
            return null;
        } else {
            if(templates != null) {
                for(Object unavailableTemplate : unavailableTemplates) {
                    templates.remove(unavailableTemplate);
                }
            }
        }

        return unavailableTemplates;
    }

    /**
     * Unlike the event log version, only overlapping ids are logged. Ids are compared as Strings,
     * so the list must hold Strings for remove to match. For example, with ["3","7"] requested and
     * template 7 already on the device, the list becomes ["3"] and 7 is logged.
     */
    private void removeDuplicateTemplates(Long deviceId, List templates, Object dTId, LogBuffer logBuffer) {
        try {
	        List dupTemplates = new ArrayList();
	        DataObject alreadyAddedTemplatesDO = FileMonitorDBUtil.getInstance().getAddedTemplatesDO(deviceId, "FILE");
            Iterator it = alreadyAddedTemplatesDO.getRows("filemonitorsvstemplateid");                                              // No i18N
            String templateId;
            while (it.hasNext()) {
                templateId = ((Row) it.next()).get("templateId").toString();
                if (templates.remove(templateId)) {
                    dupTemplates.add(templateId);
                }
            }
            if(!dupTemplates.isEmpty()){
                logBuffer.add2ActionBuffer(getTemplatesMap(dupTemplates), NmsUtil.GetString("webclient.admin.re.rerun.file.alasso"), dTId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /* Removing invalid templates
     * (i)Device Category check
     * (ii)Device Type check
     * (iii)Device Vendor check
     */

    private void removeInvalidTemplates(OpManagerObject opmObject, List templates, Object dTId, LogBuffer logBuffer) {
        String type = opmObject.getType();
        String category = CategoryHandler.getInstance().getParentCategory(opmObject.getCategory());

        // Every template is rejected for type Unknown or ESXServer, for a parent category other
        // than Server, Desktop or DomainController, or for a vendor other than Microsoft.
        if(type.equalsIgnoreCase("Unknown") || type.equalsIgnoreCase("ESXServer") || (!category.equalsIgnoreCase("Server") && !category.equalsIgnoreCase("Desktop") && !category.equalsIgnoreCase("DomainController")) || !"Microsoft".equalsIgnoreCase(OIDDataUtil.getInstance().getVendorName(Long.valueOf(opmObject.getVendorID()))))                                                                                 // No I18N
        {
            logBuffer.add2ActionBuffer(null, NmsUtil.GetString("webclient.admin.re.rerun.file.invalid"), dTId);
            templates.clear();
        }
    }

    @Override
    public void getActionsMap(Map actionsMap, Iterator actionIte, Object dTId) throws Exception {
	    List templateIds = new ArrayList();
	    DataObject dO=new WritableDataObject();
	    while(actionIte.hasNext()) {
	        Row actionRow = (Row) actionIte.next();
	        dO.addRow(actionRow);
	        templateIds.add(actionRow.get("PROPERTIES"));
	    }
	    // Action rows and their PROPERTIES ids are collected, then the matching templates are
	    // merged in so both tables can be joined in memory.
	    dO.merge(FileMonitorDBUtil.getInstance().getTemplates(templateIds.toArray()));
        Iterator itr=dO.getRows("filemonitortemplates");
        while (itr.hasNext()){
            Row row=(Row)itr.next();
            // The id is converted with toString to match the text PROPERTIES value, and a match is
            // expected. If several actions hold the same template, only the first one's id is
            // used.
            Object actionId=((Row) dO.getRows("ACTIONDEFINITION",new Criteria(new Column("ACTIONDEFINITION","PROPERTIES"), row.get("filefoldermonitorid").toString(),QueryConstants.EQUAL)).next()).get("ACTIONID");
            Properties prop=new Properties();
            prop.put("actionTypeId",ActionTypes.ADDFILE.getValue());
            prop.put("actionTypeDispName",NmsUtil.GetString("webclient.admin.re.actions.associatefile"));
            prop.put("tId",row.get("filefoldermonitorid"));
            // The template name is shown as stored, without localization or a group prefix.
            prop.put("dispName",row.get("templatename"));
            prop.put("actionId", actionId);
            actionsMap.put(actionId, prop);
        }
    }
}
