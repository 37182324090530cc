package com.adventnet.me.opmanager.server.filefolder;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.hostresource.HRDetails;
import com.adventnet.me.opmanager.server.hostresource.HostResourceAPI;
import com.adventnet.me.opmanager.server.util.DeviceDetailsUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.opmanager.agent.utils.AgentUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

public class FileMonitorDBUtil {
	
	static OpManagerDBUtil opmDBUtil = OpManagerDBUtil.getInstance();
	Map auditOperations = OpManagerServerUtil.getAllAuditOperations();
	
	private void addMonitorForEachDevice(Long templateId, long deviceId,
			String monitorType, DataObject dObj, DataObject addDO,
			boolean isFromMonitorProfile) throws DataAccessException {

		// Every row added below, across file, folder, threshold, rearm and status tables, is keyed
		// by this one poll-data id, so it must be taken before any of them is built.
		long commonPolledDataId = addCommonPollDataId(addDO);
		Row filemonitorRow = null;
		Row foldermonitorRow = null;
		Row insertMonRow = null;
		if (monitorType.equals("FILE")) {
			filemonitorRow = dObj.getRow("filemonitors");
			insertMonRow = new Row("filemonitors");
			insertMonRow.set("filemonitorid", commonPolledDataId);
			insertMonRow.set("monitorname", filemonitorRow.get("monitorname"));
			insertMonRow.set("filepath", filemonitorRow.get("filepath"));
			insertMonRow.set("protocolid", filemonitorRow.get("protocolid"));
			if (isFromMonitorProfile) {
				Row montiorGroupToFileMonitorsRow = dObj.getRow("MONITORGROUPTOFILEMONITORS");
				insertMonRow.set("pollinterval", montiorGroupToFileMonitorsRow.get("POLLINTERVAL"));
			} else {
				insertMonRow.set("pollinterval", filemonitorRow.get("pollinterval"));
			}
			addDO.addRow(insertMonRow);
		} else {
			foldermonitorRow = dObj.getRow("foldermonitors");
			insertMonRow = new Row("foldermonitors");
			insertMonRow.set("foldermonitorid", commonPolledDataId);
			insertMonRow.set("monitorname", foldermonitorRow.get("monitorname"));
			insertMonRow.set("folderpath", foldermonitorRow.get("folderpath"));
			insertMonRow.set("protocolid", foldermonitorRow.get("protocolid"));

			if (isFromMonitorProfile) {
				Row montiorGroupToFolderMonitorsRow = dObj.getRow("MONITORGROUPTOFOLDERMONITORS");
				insertMonRow.set("subfolder", montiorGroupToFolderMonitorsRow.get("SUBFOLDER"));
				insertMonRow.set("pollinterval", montiorGroupToFolderMonitorsRow.get("POLLINTERVAL"));
				insertMonRow.set("wildcard", montiorGroupToFolderMonitorsRow.get("WILDCARD"));
				insertMonRow.set("basedon", montiorGroupToFolderMonitorsRow.get("BASEDON"));
			} else {
				insertMonRow.set("subfolder", foldermonitorRow.get("subfolder"));
				insertMonRow.set("pollinterval", foldermonitorRow.get("pollinterval"));
				insertMonRow.set("wildcard", foldermonitorRow.get("wildcard"));
				insertMonRow.set("basedon", foldermonitorRow.get("basedon"));
			}
			addDO.addRow(insertMonRow);
		}
		if (isFromMonitorProfile) {
			Iterator iter = dObj.getRows("MONITORGROUPTHRESHOLDVALUES");
			while (iter.hasNext()) {
				Row commonThresRow = (Row) iter.next();
				// getRow returns only one association per threshold id; the INSTANCE read from it
				// decides whether the threshold becomes a FileContains string match or a common
				// threshold.
				Row thAssociationRow = dObj.getRow("MONITORGROUPTHRESHOLDASSOCIATION", new Criteria(new Column(
								"MONITORGROUPTHRESHOLDASSOCIATION", "THRESHOLDID"), commonThresRow.get("THRESHOLDID"), 0 ));
				String instance = thAssociationRow.get("INSTANCE").toString();
				// A FileContains threshold on a folder monitor does not take this branch; it falls
				// through and is stored as a common threshold instead.
				if (instance.equals("FileContains") && (monitorType.equals("FILE"))) {
					Row fileContainsRow = dObj.getFirstRow("MONITORGROUPFILECONTAINS");
					Row fileContainsValues = new Row("FILECONTAINSVALUES");
					fileContainsValues.set("STRINGVALUE", commonThresRow.get("STRINGTHRESHOLDVALUES"));
					fileContainsValues.set("MATCHCASE", fileContainsRow.get("MATCHCASE"));
					// Profile-sourced string matches carry no regex or logical-operator settings,
					// so both flags are fixed to false rather than copied.
					fileContainsValues.set("USEREGEXP", false);
					fileContainsValues.set("USELOGICALOPERATORS", false);
					fileContainsValues.set("SEVERITY", commonThresRow.get("SEVERITY"));
					fileContainsValues.set("MESSAGE", commonThresRow.get("MESSAGE"));
					fileContainsValues.set("FAILURETHRESHOLD",commonThresRow.get("FAILURETHRESHOLD"));
					addDO.addRow(fileContainsValues);
					Row fileContainsAssoc = null;
					Row insertFileConAssoc = new Row("FILECONTAINSASSOCIATION");
					// FILECONTAINSID is read back from the row just added to addDO, so the
					// association must be built after addRow for the generated id to be present.
					insertFileConAssoc.set("FILEASSOCIATIONID", fileContainsValues.get("FILECONTAINSID"));
					insertFileConAssoc.set("COMMONPOLLID", commonPolledDataId);
					addDO.addRow(insertFileConAssoc);
					addFileMonitorStatus(addDO, commonPolledDataId, "FileContains");
				} else {
					Row insertComThValues = new Row("COMMONTHRESHOLDVALUES");
					insertComThValues.set("THRESHOLDCONDITION",commonThresRow.get("THRESHOLDCONDITION"));
					insertComThValues.set("THRESHOLDVALUES",commonThresRow.get("THRESHOLDVALUES"));
					insertComThValues.set("THRESHOLDUNITS",commonThresRow.get("THRESHOLDUNITS"));
					insertComThValues.set("SEVERITY",commonThresRow.get("SEVERITY"));
					insertComThValues.set("MESSAGE",commonThresRow.get("MESSAGE"));
					insertComThValues.set("FAILURETHRESHOLD",commonThresRow.get("FAILURETHRESHOLD"));
					addDO.addRow(insertComThValues);

					Row insertComRmValues = new Row("COMMONREARMVALUES");
					// Modified-type instances get no rearm row, because a rearm condition is only
					// written for value-based thresholds.
					if(!instance.equals("FileModified") && !instance.equals("FolderModified")){
						insertComRmValues.set("COMMONREARMID", insertComThValues
								.get("COMMONTHRESHOLDID"));
						insertComRmValues.set("REARMCONDITION", commonThresRow
								.get("REARMCONDITION"));
						insertComRmValues.set("REARMVALUES", commonThresRow
								.get("REARMVALUES"));
						insertComRmValues.set("REARMUNITS", commonThresRow
								.get("REARMUNITS"));
						insertComRmValues.set("MESSAGE", commonThresRow
								.get("MESSAGE"));
						addDO.addRow(insertComRmValues);
					}
					Row insertComThAssoc = new Row("COMMONTHRESHOLDASSOCIATION");
					// COMMONTHRESHOLDID is taken from the row already in addDO, linking the new
					// association to the new threshold rather than to the profile's threshold id.
					insertComThAssoc.set("COMMONASSOCIATIONID",insertComThValues.get("COMMONTHRESHOLDID"));
					insertComThAssoc.set("COMMONPOLLID", commonPolledDataId);
					insertComThAssoc.set("INSTANCE", instance);
					addDO.addRow(insertComThAssoc);

					Iterator commonThresAssocs = null;
					Row commonThreshAssoc = null;
					if ((commonThresAssocs = dObj.getRows("MONITORGROUPTHRESHOLDASSOCIATION",new Criteria(new Column(
							"MONITORGROUPTHRESHOLDASSOCIATION","THRESHOLDID"), commonThresRow.get("THRESHOLDID"), 0))).hasNext()) {
						commonThreshAssoc = (Row) commonThresAssocs.next();
					}
					// commonThreshAssoc stays null when no association matches, so this call
					// throws NullPointerException for a profile threshold without an association
					// row.
					addFileMonitorStatus(addDO, commonPolledDataId, commonThreshAssoc.get("INSTANCE").toString());
				}
			}
		} else {
			// The non-profile path copies an existing monitor's threshold, rearm and association
			// rows, re-keying each one to the new threshold id and the new poll id.
			Iterator iter = dObj.getRows("COMMONTHRESHOLDVALUES");
			while (iter.hasNext()) {
				Row commonThresRow = (Row) iter.next();
				Row insertComThValues = new Row("COMMONTHRESHOLDVALUES");
				insertComThValues.set("THRESHOLDCONDITION", commonThresRow
						.get("THRESHOLDCONDITION"));
				insertComThValues.set("THRESHOLDVALUES", commonThresRow
						.get("THRESHOLDVALUES"));
				insertComThValues.set("THRESHOLDUNITS", commonThresRow
						.get("THRESHOLDUNITS"));
				insertComThValues.set("SEVERITY", commonThresRow
						.get("SEVERITY"));
				insertComThValues
						.set("MESSAGE", commonThresRow.get("MESSAGE"));
				insertComThValues.set("FAILURETHRESHOLD",commonThresRow.get("FAILURETHRESHOLD"));
				addDO.addRow(insertComThValues);

				Iterator commonThresRows = null;
				Row commonRearmRow = null;
				// A threshold without a rearm row is copied without one; the rearm row is optional
				// here, as it is on the profile path.
				if ((commonThresRows = dObj.getRows("COMMONREARMVALUES",
						new Criteria(new Column("COMMONREARMVALUES",
								"COMMONREARMID"), commonThresRow
								.get("COMMONTHRESHOLDID"), 0))).hasNext()) {

					commonRearmRow = (Row) commonThresRows.next();
					Row insertComRmValues = new Row("COMMONREARMVALUES");
					insertComRmValues.set("COMMONREARMID", insertComThValues
							.get("COMMONTHRESHOLDID"));
					insertComRmValues.set("REARMCONDITION", commonRearmRow
							.get("REARMCONDITION"));
					insertComRmValues.set("REARMVALUES", commonRearmRow
							.get("REARMVALUES"));
					insertComRmValues.set("REARMUNITS", commonRearmRow
							.get("REARMUNITS"));
					insertComRmValues.set("MESSAGE", commonRearmRow
							.get("MESSAGE"));
					addDO.addRow(insertComRmValues);
				}

				Iterator commonThresAssocs = null;
				Row commonThreshAssoc = null;
				if ((commonThresAssocs = dObj
						.getRows("COMMONTHRESHOLDASSOCIATION", new Criteria(
								new Column("COMMONTHRESHOLDASSOCIATION",
										"COMMONASSOCIATIONID"), commonThresRow
										.get("COMMONTHRESHOLDID"), 0)))
						.hasNext()) {

					commonThreshAssoc = (Row) commonThresAssocs.next();
					Row insertComThAssoc = new Row(
							"COMMONTHRESHOLDASSOCIATION");
					insertComThAssoc.set("COMMONASSOCIATIONID",
							insertComThValues.get("COMMONTHRESHOLDID"));
					insertComThAssoc.set("COMMONPOLLID", commonPolledDataId);
					insertComThAssoc.set("INSTANCE", commonThreshAssoc
							.get("INSTANCE"));
					addDO.addRow(insertComThAssoc);
				}
				// As on the profile path, this dereferences commonThreshAssoc, so a copied
				// threshold with no association row stops the whole method.
				addFileMonitorStatus(addDO, commonPolledDataId, commonThreshAssoc
						.get("INSTANCE").toString());
			}
		}
		// String-match rows only exist on the source monitor in the non-profile case; profile
		// string matches were already handled inside the threshold loop.
		if (!isFromMonitorProfile) {
			Iterator iter = dObj.getRows("FILECONTAINSVALUES");
			while (iter.hasNext()) {
				Row fileContainsRow = (Row) iter.next();
				Row fileContainsValues = new Row("FILECONTAINSVALUES");
				fileContainsValues.set("STRINGVALUE", fileContainsRow
						.get("STRINGVALUE"));
				fileContainsValues.set("MATCHCASE", fileContainsRow
						.get("MATCHCASE"));
				fileContainsValues.set("USEREGEXP", fileContainsRow
						.get("USEREGEXP"));
				fileContainsValues.set("USELOGICALOPERATORS", fileContainsRow
						.get("USELOGICALOPERATORS"));
				fileContainsValues
						.set("SEVERITY", fileContainsRow.get("SEVERITY"));
				fileContainsValues
						.set("MESSAGE", fileContainsRow.get("MESSAGE"));
				fileContainsValues.set("FAILURETHRESHOLD",fileContainsRow.get("FAILURETHRESHOLD"));
				addDO.addRow(fileContainsValues);
				Iterator fileContainsAssocs = null;
				Row fileContainsAssoc = null;
				if ((fileContainsAssocs = dObj.getRows(
						"FILECONTAINSASSOCIATION",
						new Criteria(new Column("FILECONTAINSASSOCIATION",
								"FILEASSOCIATIONID"), fileContainsRow
								.get("FILECONTAINSID"), 0))).hasNext()) {

					fileContainsAssoc = (Row) fileContainsAssocs.next();
					Row insertFileConAssoc = new Row(
							"FILECONTAINSASSOCIATION");
					insertFileConAssoc.set("FILEASSOCIATIONID", fileContainsValues.get("FILECONTAINSID"));
					insertFileConAssoc.set("COMMONPOLLID", Long.valueOf(commonPolledDataId));
					addDO.addRow(insertFileConAssoc);
				}
				// A request is sent to the device once for each copied string-match row, so a
				// monitor with no FILECONTAINSVALUES rows sends none.
				AgentUtil.getInstance();
				AgentUtil.sendRequest(Long.toString(deviceId));
				addFileMonitorStatus(addDO, commonPolledDataId, "FileContains");
			}
		}
		// The managed-object row gets its MOID when it is added to addDO; the mapping row below
		// reads that id, so the order of these two steps matters.
		Row moRow = new Row("MANAGEDOBJECTID");
		addDO.addRow(moRow);
		Row rowFileMonitorVsMOID = new Row("filemonitorsvsmoid");
		rowFileMonitorVsMOID.set("moid", moRow.get("MOID"));
		rowFileMonitorVsMOID.set("filefoldermonitorid", commonPolledDataId);
		rowFileMonitorVsMOID.set("deviceid", deviceId);
		addDO.addRow(rowFileMonitorVsMOID);
		
		// This row ties the new monitor to its template and is what lets template edits find the
		// per-device monitors.
		Row rowMonVsTemp = new Row("filemonitorsvstemplateid");
		rowMonVsTemp.set("monitorId", commonPolledDataId);
		rowMonVsTemp.set("templateId", templateId);
		addDO.addRow(rowMonVsTemp);
		
		// An ErrorMsg status row is always added, whatever thresholds were copied, so every
		// monitor has a place to record polling errors.
		addFileMonitorStatus(addDO, commonPolledDataId, "ErrorMsg");
	}
	
	/**
	 * Request-based variant; monitorType and templateId come from request parameters, and the
	 * result map is stored on the request.
	 */
	private void setDeviceInfo(String[] deviceStrArray, List updateDevLst, HttpServletRequest request)
    throws   Exception,DataAccessException {
		setDeviceInfo(deviceStrArray, updateDevLst, request, null);

	}

	/**
	 * Builds a per-device result message and writes one audit entry per device. With a null
	 * request, tempProps must hold monitorType and templateId, or the lookups below fail.
	 */
	private void setDeviceInfo(String[]deviceStrArray, List updateDevLst, HttpServletRequest request,Properties tempProps) throws Exception,DataAccessException {
		Properties assoRes = new Properties();
		Properties assoResProp = null;
		List selectedDeviceList = new ArrayList(Arrays.asList(deviceStrArray));
		Properties auditProps = new Properties();
		String monitorType = "";
		if(request != null){
			monitorType = request.getParameter("monitorType");
		}else{
			monitorType = tempProps.getProperty("monitorType");
		}
		// An empty device array skips all auditing, and the request still gets an empty result
		// map.
		if (selectedDeviceList.size() > 0) {
			try {
				// The audit map is reused across devices; MOID and DESCRIPTION are overwritten on
				// each pass, and OPERATIONID, TIME and LEVEL stay the same for the whole batch.
				auditProps.put("OPERATIONID", auditOperations.get("webclient.audit.addfilefoldertemplate")+"");
				auditProps.put("TIME", System.currentTimeMillis() + "");
				auditProps.put("LEVEL", 3);

				for (int i = 0; i < selectedDeviceList.size(); i++) {
					String deviceId = (String) selectedDeviceList.get(i);
					// parseLong checks the device id. A non-numeric id throws, and the catch below
					// then abandons all remaining devices, not just this one.
					auditProps.put("MOID", Long.parseLong(deviceId) + "");
					Long templateId = new Long(0);
					if(request !=null){
						// new Long on a missing or non-numeric templateId throws
						// NumberFormatException, which also ends the loop through the outer catch.
						templateId = new Long(request.getParameter("templateId"));
					}else{
						templateId = new Long(tempProps.getProperty("templateId"));
					}
					assoResProp = new Properties();
					OpManagerObject opmObj = opmDBUtil.getOpmObj(Long.valueOf(deviceId));
					assoResProp.setProperty("displayName", opmObj.getDisplayName());
					HRDetails hrd = HostResourceAPI.getInstance().getHRDetails(opmObj.getName());
					DeviceDetailsUtil.getMOProperties(opmObj.getName());

                    boolean isAgentMonitoring = Boolean.FALSE;
                    if (opmObj.getAgentType() != null && opmObj.getAgentType().equals("MON-AGENT")) {
                    	isAgentMonitoring = Boolean.TRUE;
                    }
                    
                    
					String monName = getMonitorNameByTemplateId(templateId) + " - ";
					// Devices in updateDevLst are reported as edited and the rest as newly
					// associated. Each case uses the same three-way outcome: host-resource or
					// agent data present, local or remote reachable, or credentials still needed.
					if (updateDevLst.contains(deviceId)) {
						// A host-resource entry or a MON-AGENT agent type counts as success
						// without checking whether the device is local or remote.
						if (hrd != null || (isAgentMonitoring )) {
							assoResProp.setProperty("message",NmsUtil.GetString("webclient.admin.edit.filemonitor.template.resultsuccess"));
							assoResProp.setProperty("imageIcon","/webclient/devices/images/servicestatus5.gif");
							if(monitorType.equals("FILE")){
								auditProps.put("DESCRIPTION", monName + NmsUtil.GetString("webclient.map.filemonitor.updated.successfully"));
							}else{
								auditProps.put("DESCRIPTION", monName + NmsUtil.GetString("webclient.map.foldermonitor.updated.successfully"));
							}
						} else if (FileMonitorUtil.getInstance().getLocalHostOrRemote(opmObj)) {
							assoResProp.setProperty("message", NmsUtil.GetString("webclient.admin.edit.filemonitor.template.resultsuccess"));
							assoResProp.setProperty("imageIcon","/webclient/devices/images/servicestatus5.gif");
							if(monitorType.equals("FILE")){
								auditProps.put("DESCRIPTION", monName + NmsUtil.GetString("webclient.map.filemonitor.updated.successfully"));
							}else{
								auditProps.put("DESCRIPTION", monName + NmsUtil.GetString("webclient.map.foldermonitor.updated.successfully"));
							}
						} else {
							// This branch still writes an audit entry, with a "configure
							// credentials" description and the warning icon instead of the success
							// icon.
							assoResProp.setProperty("message", NmsUtil.GetString("webclient.admin.edit.filemonitor.template.resultconfigure"));
							assoResProp.setProperty("imageIcon", "/webclient/devices/images/servicestatus1.gif");
							if(monitorType.equals("FILE")){
								auditProps.put("DESCRIPTION", monName + NmsUtil.GetString("webclient.audit.filemon.edit.success.configurecredentials"));
							}else{
								auditProps.put("DESCRIPTION", monName + NmsUtil.GetString("webclient.audit.foldmon.edit.success.configurecredentials"));
							}
						}
					} else {
						if (hrd != null || (isAgentMonitoring)) {
							assoResProp.setProperty("message",NmsUtil.GetString("webclient.admin.filemonitor.template.resultsuccess"));
							assoResProp.setProperty("imageIcon","/webclient/devices/images/servicestatus5.gif");
							if(monitorType.equals("FILE")){
								auditProps.put("DESCRIPTION", monName + NmsUtil.GetString("webclient.audit.filemon.associate.success"));
							}else{
								auditProps.put("DESCRIPTION", monName + NmsUtil.GetString("webclient.audit.foldmon.associate.success"));
							}
						} else if (FileMonitorUtil.getInstance().getLocalHostOrRemote(opmObj)) {
							assoResProp.setProperty("message", NmsUtil.GetString("webclient.admin.filemonitor.template.resultsuccess"));
							assoResProp.setProperty("imageIcon","/webclient/devices/images/servicestatus5.gif");
							if(monitorType.equals("FILE")){
								auditProps.put("DESCRIPTION", monName + NmsUtil.GetString("webclient.audit.filemon.associate.success"));
							}else{
								auditProps.put("DESCRIPTION", monName + NmsUtil.GetString("webclient.audit.foldmon.associate.success"));
							}
						} else {
							assoResProp.setProperty("message", NmsUtil.GetString("webclient.admin.filemonitor.template.resultconfigure"));
							assoResProp.setProperty("imageIcon", "/webclient/devices/images/servicestatus1.gif");
							if(monitorType.equals("FILE")){
								auditProps.put("DESCRIPTION", monName + NmsUtil.GetString("webclient.audit.filemon.associate.success.configurecredentials"));
							}else{
								auditProps.put("DESCRIPTION", monName + NmsUtil.GetString("webclient.audit.foldmon.associate.success.configurecredentials"));
							}
						}
					}
					// Results are keyed by device name, so two selected devices that share a name
					// keep only the last result.
					assoRes.put(opmObj.getName(), assoResProp);
					AuditUtil.getInstance().auditEntry(auditProps);
					hrd = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (request != null) {
			// These attributes are set only for the request-based call; the tempProps path
			// produces audit entries but returns no results.
			request.setAttribute("message", assoRes);
			request.setAttribute("monitorType",
					request.getParameter("monitorType"));
			request.setAttribute("fromFileTemplate", "true");
		}

	}
}
