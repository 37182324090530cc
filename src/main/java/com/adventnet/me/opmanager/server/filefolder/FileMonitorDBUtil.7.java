package com.adventnet.me.opmanager.server.filefolder;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.util.APIThreadLocal;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.nms.alertdb.Alert;
import com.adventnet.nms.alertdb.AlertAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.opmanager.agent.utils.AgentUtil;
import com.me.opmanager.extranet.remote.communication.fw.MonitorNotifier;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

public class FileMonitorDBUtil {

	static FileMonitorPollOperation fileMonPollOper = FileMonitorPollOperation
			.getInstance();
	 Map auditOperations = OpManagerServerUtil
			.getAllAuditOperations();
	
	public void bulkDeleteMonitorsAndAlarms(Object[] monitorIdsToDelete, long deviceId) throws Exception{
		AlertAPI api = null;
		try{
			api = (AlertAPI) NmsWrapperUtil.getAPI("AlertAPI");
		}catch(Exception ex){
			throw new Exception(ex);
		}
		// Each id is parsed with toString, so a non-numeric entry throws NumberFormatException and
		// stops the loop, leaving alarms of later monitors in place.
		for(int j = 0; j < monitorIdsToDelete.length; j++){
			long monitorId = Long.parseLong(monitorIdsToDelete[j].toString());
			// Every possible file and folder alarm name is tried for each monitor, because the
			// monitor's type is not known here; names that have no alarm are simply skipped.
			String[] entity =new String[]{ 
					"FileMonitor_FileSize_" + monitorId,
					"FileMonitor_FileAge_" + monitorId,
					"FileMonitor_FileExist_" + monitorId,
					"FileMonitor_FileModified_" + monitorId,
					"FolderMonitor_FolderExist_" + monitorId,
					"FolderMonitor_FolderSize_" + monitorId,
					"FolderMonitor_FileCount_" + monitorId,
					"FolderMonitor_FileContains_" + monitorId,
					"FolderMonitor_FolderModified_" + monitorId,
					"FolderMonitor_FileAge_" + monitorId,
					"FolderMonitor_FileSize_" + monitorId,
					"FileFolderMonitor_ErrorMsg_" + deviceId ,
					"FileMonitor_FileContains_" + monitorId};
			for(int i = 0 ; i < entity.length; i++){
				Alert alert = null;
				try{
					alert = api.checkOutIfAvailable(entity[i]);
					if(alert!=null)
					{
						api.deleteAlert(alert, true);
						OpManagerServerUtil.sendNotification(entity[i], 38,
						null, "rmiuser", null);
					}
				}catch(Exception ex){
					throw new Exception(ex);
				}
			}
		}
	}
	
	/**
	 * Resets every file and folder monitor on the device that owns the given monitor to status 5
	 * with zero failures and error code 0 on the ErrorMsg attribute, and returns that device id,
	 * or -1 if no mapping row exists.
	 */
	public long updateErrorStatus(Long monitorId){
		
		SelectQuery sqi = new SelectQueryImpl(new Table("filemonitorsvsmoid"));
		sqi.addSelectColumn(new Column("filemonitorsvsmoid","*"));
		sqi.setCriteria(new Criteria(new Column("filemonitorsvsmoid","filefoldermonitorid"), monitorId,0));
		long deviceId = -1;
		try{
			// The query runs twice, once to test emptiness and once to read the value; a row
			// removed in between makes getFirstValue fail, which lands in the catch and keeps -1.
			if (!DataAccess.get(sqi).isEmpty()) {

				deviceId = (Long) DataAccess.get(sqi).getFirstValue(
						"filemonitorsvsmoid", "deviceid");
			}
			
			int status = 5;
			int failureCount = 0;
			int errorCode = 0;
			
		   // With deviceId still -1 the lookups run for device -1, so an unmapped monitor normally
		   // updates nothing.
		   List fileList = getFileDetails(deviceId);
		   if(!fileList.isEmpty()){
			   Iterator itr = fileList.iterator();
			   while(itr.hasNext()){
				   Properties fileProp = (Properties) itr.next();
                    long monId = Long.parseLong(fileProp.getProperty("filemonitorid"));
				    updateFileMonitorStatus(monId, "ErrorMsg", status, failureCount, errorCode);

			   }
		   }
		   
		    List folderList = getFolderDetails(deviceId);
		   
		   if(!folderList.isEmpty()){
			   Iterator itr = folderList.iterator();
			   while(itr.hasNext()){
				   Properties folderProp = (Properties) itr.next();
				   long monId = Long.parseLong(folderProp.getProperty("foldermonitorid"));
				   updateFileMonitorStatus(monId, "ErrorMsg", status, failureCount, errorCode);

			   }
		   }
		   
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		
		   return deviceId;
	}
	
	/**
	 * Removes threshold values, file-contains values and the polled-data mapping for one poll id,
	 * and sends each delete criteria to the remote side with code 335 so it mirrors the local
	 * delete.
	 */
	public void deleteThreshold(Long id) throws DataAccessException {
		DataObject delDO = DataAccess.get("COMMONTHRESHOLDASSOCIATION", new Criteria(new Column("COMMONTHRESHOLDASSOCIATION", "COMMONPOLLID"), id, 0));
		if (!delDO.isEmpty()) {
			for (Iterator itr = delDO.getRows("COMMONTHRESHOLDASSOCIATION"); itr.hasNext();) {
				Row delRow = (Row) itr.next();
				DataAccess.delete("COMMONTHRESHOLDVALUES", new Criteria(new Column("COMMONTHRESHOLDVALUES", "COMMONTHRESHOLDID"), delRow.get("COMMONASSOCIATIONID"), 0));
				MonitorNotifier.sendDeleteCriteria(new Criteria(new Column("COMMONTHRESHOLDVALUES", "COMMONTHRESHOLDID"), delRow.get("COMMONASSOCIATIONID"), 0), 335);
			}
		}
		DataObject delDO1 = DataAccess.get("FILECONTAINSASSOCIATION", new Criteria(new Column("FILECONTAINSASSOCIATION", "COMMONPOLLID"), id, 0));
		if (!delDO1.isEmpty()) {
			for (Iterator itr = delDO1.getRows("FILECONTAINSASSOCIATION"); itr.hasNext();) {
				Row delRow = (Row) itr.next();
				DataAccess.delete("FILECONTAINSVALUES", new Criteria(new Column("FILECONTAINSVALUES", "FILECONTAINSID"), delRow.get("FILEASSOCIATIONID"), 0));
				MonitorNotifier.sendDeleteCriteria(new Criteria(new Column("FILECONTAINSVALUES", "FILECONTAINSID"), delRow.get("FILEASSOCIATIONID"), 0), 335);
			}
			// Only when file-contains rules were removed does the agent on the device get a fresh
			// request; -1 means the monitor has no device mapping, so nothing is sent.
			long deviceId = getDeviceIdFromMonitorId(id);
			if(deviceId != -1){
				AgentUtil.getInstance().sendRequest(Long.toString(deviceId));
			}
		}
		DataAccess.delete("COMMONPOLLEDDATAID", new Criteria(new Column("COMMONPOLLEDDATAID", "COMMONPOLLID"), id, 0));
		MonitorNotifier.sendDeleteCriteria(new Criteria(new Column("COMMONPOLLEDDATAID", "COMMONPOLLID"), id, 0), 335);
	}
	
	/**
	 * Bulk form of deleteThreshold using IN criteria (operator 8) over all ids. Unlike the single
	 * delete it never notifies the agent.
	 */
	public void bulkDeleteThreshold(Object[] ids) throws DataAccessException {
		DataObject delDO = DataAccess.get("COMMONTHRESHOLDASSOCIATION", new Criteria(new Column("COMMONTHRESHOLDASSOCIATION", "COMMONPOLLID"), ids, 8));
		List commonThresholdIds = new ArrayList();
		if (!delDO.isEmpty()) {
			for (Iterator itr = delDO.getRows("COMMONTHRESHOLDASSOCIATION"); itr.hasNext();) {
				Row delRow = (Row) itr.next();
				commonThresholdIds.add(delRow.get("COMMONASSOCIATIONID"));
			}
		}
		// The delete and notification run even when no association rows were found, with an empty
		// id array in the IN criteria.
		DataAccess.delete("COMMONTHRESHOLDVALUES", new Criteria(new Column("COMMONTHRESHOLDVALUES", "COMMONTHRESHOLDID"), commonThresholdIds.toArray(), 8));
		MonitorNotifier.sendDeleteCriteria(new Criteria(new Column("COMMONTHRESHOLDVALUES", "COMMONTHRESHOLDID"), commonThresholdIds.toArray(), 8), 335);
		DataObject delDO1 = DataAccess.get("FILECONTAINSASSOCIATION", new Criteria(new Column("FILECONTAINSASSOCIATION", "COMMONPOLLID"), ids, 8));
		List fileContainsIds = new ArrayList();
		if (!delDO1.isEmpty()) {
			for (Iterator itr = delDO1.getRows("FILECONTAINSASSOCIATION"); itr.hasNext();) {
				Row delRow = (Row) itr.next();
				fileContainsIds.add(delRow.get("FILEASSOCIATIONID"));
			}
		}
		DataAccess.delete("FILECONTAINSVALUES", new Criteria(new Column("FILECONTAINSVALUES", "FILECONTAINSID"), fileContainsIds.toArray(), 8));
		MonitorNotifier.sendDeleteCriteria(new Criteria(new Column("FILECONTAINSVALUES", "FILECONTAINSID"), fileContainsIds.toArray(), 8), 335);
		DataAccess.delete("COMMONPOLLEDDATAID", new Criteria(new Column("COMMONPOLLEDDATAID", "COMMONPOLLID"), ids, 8));
		MonitorNotifier.sendDeleteCriteria(new Criteria(new Column("COMMONPOLLEDDATAID", "COMMONPOLLID"), ids, 8), 335);
	}
	
	/**
	 * Returns the device id mapped to a file or folder monitor, or -1 when no mapping exists or
	 * the lookup fails.
	 */
	public long getDeviceIdFromMonitorId(Long monitorId) {

		SelectQuery sqi = new SelectQueryImpl(new Table("filemonitorsvsmoid"));
		sqi.addSelectColumn(new Column("filemonitorsvsmoid", "*"));
		sqi.setCriteria(new Criteria(new Column("filemonitorsvsmoid",
				"filefoldermonitorid"), monitorId, 0));
		long deviceId = -1;
		try {
			if (!DataAccess.get(sqi).isEmpty()) {

				deviceId = (Long) DataAccess.get(sqi).getFirstValue(
						"filemonitorsvsmoid", "deviceid");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return deviceId;
	}
	
	/**
	 * Associates the given templates with the device named in the request parameter deviceName,
	 * auditing each one, then stores and polls all new monitors in one batch.
	 */
	public void assoFromDevice(String[] templateArray,
			HttpServletRequest request) throws Exception, DataAccessException {
		DataObject addDO = new WritableDataObject();
		List templateList = new ArrayList(Arrays.asList(templateArray));

		String monitorType = request.getParameter("monitorType");
		DataObject dObj = null;
		 // Read from the session but never put into the audit properties.
		 String userName= (String)request.getSession().getAttribute("userName");
         Properties auditProps=new Properties();
         if(templateList.size()>0)
         {
		try {
		// The "+ \"\"" turns a missing operation id into the string "null" rather than failing.
		auditProps.put("OPERATIONID",auditOperations.get("webclient.audit.addfilefoldertemplate")+"");
         auditProps.put("MOID",MODBUtil.getInstance().getMoID(request.getParameter("deviceName"))+"");
         auditProps.put("LEVEL",3);
        					
			for (int i = 0; i < templateList.size(); i++) {
				Long templateId = Long.valueOf((String) templateList.get(i));

				dObj = getMonitorDetailsDO(monitorType, templateId);
				addMonitorForEachDevice(templateId, MODBUtil.getInstance()
						.getMoID(request.getParameter("deviceName")),
						monitorType, dObj, addDO);
				
				 String monName=getMonitorNameByTemplateId(templateId)+" - ";
	               auditProps.put("TIME",System.currentTimeMillis()+"");
	             if(monitorType.equals("FILE")){
	               auditProps.put("DESCRIPTION",(monName+NmsUtil.GetString("webclient.audit.filemon.associate.success")));
	             }else{
	                 auditProps.put("DESCRIPTION",(monName+NmsUtil.GetString("webclient.audit.foldmon.associate.success")));
	             }
	               AuditUtil.getInstance().auditEntry(auditProps);	
				
			}
			
			if (monitorType.equals("FILE")){
				boolean isAgentDevice = APIUtil.getInstance().isAgentMonitoredDevice(request.getParameter("deviceName"));
				if(isAgentDevice){
					AgentUtil.sendRequestbyMoName(request.getParameter("deviceName"));
				}
			}

		} catch (Exception ex) {
			ex.printStackTrace();
			auditProps.put("DESCRIPTION",templateList+" - "+NmsUtil.GetString("webclient.audit.filefolder.monitor.associate.failure"));
            auditProps.put("LEVEL",1);
			
		}
       }
		// Runs even for an empty template array, storing and sending an empty data object.
		DataAccess.add(addDO);
		MonitorNotifier.sendData(addDO, 335);
				if (monitorType.equals("FILE")) {
					fileMonPollOper.pollFileProperties(addDO);
				} else {
					fileMonPollOper.pollFolderProperties(addDO);
				}

	}
	/**
	 * Returns the template name, or null when the template is missing or the query fails; callers
	 * then build descriptions starting with "null".
	 */
	public  static String  getMonitorNameByTemplateId(Long templateId)
    {
         String toRet=null;
        try {
            SelectQuery sq=new SelectQueryImpl(new Table("filemonitortemplates"));
            sq.addSelectColumn(new Column("filemonitortemplates","*"));
            sq.setCriteria(new Criteria(new Column("filemonitortemplates","filefoldermonitorid"),templateId,0));
            DataObject dobj=DataAccess.get(sq);
            if(!dobj.isEmpty())
            {
                Row row=dobj.getRow("filemonitortemplates");
                toRet=(String)row.get("templatename");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return toRet;
    }
	
	/**
	 * Fetches the device's monitors with their template links and file or folder rows; any type
	 * other than FILE is treated as FOLDER.
	 */
	public DataObject getAddedTemplatesDO(Long deviceId, String monitorType)
			throws Exception {
		String tableName = "", columnName = "";
		if (monitorType.equals("FILE")) {
			tableName = "filemonitors";
			columnName = "filemonitorid";
		} else {
			tableName = "foldermonitors";
			columnName = "foldermonitorid";
		}
		SelectQuery selQ = new SelectQueryImpl(new Table("filemonitorsvsmoid"));
		selQ.addSelectColumn(new Column("filemonitorsvsmoid", "*"));
		selQ.addSelectColumn(new Column("filemonitorsvstemplateid", "*"));
		selQ.addSelectColumn(new Column(tableName, "*"));

		// Join type 1 and 2 are passed as plain numbers; the second join ties the template link to
		// the per-type monitor table.
		selQ.addJoin(new Join("filemonitorsvsmoid", "filemonitorsvstemplateid",
				new String[] { "filefoldermonitorid" },
				new String[] { "monitorId" }, 1));
		selQ.addJoin(new Join("filemonitorsvstemplateid", tableName,
				new String[] { "monitorId" }, new String[] { columnName },
				2));
		selQ.setCriteria(new Criteria(new Column("filemonitorsvsmoid",
				"deviceid"), deviceId, 0));
		return DataAccess.get(selQ);
	}

	/**
	 * Programmatic form of assoFromDevice: adds monitors for each template id, audits them, then
	 * sends and polls the batch. Any type other than FILE or FOLDER gets an empty audit suffix but
	 * is still polled as a folder.
	 */
	public void assoFromDevice(Long deviceId, List templates, String monitorType)
			throws Exception {
		DataObject addDO = new WritableDataObject();
		DataObject dO = null;
		if (!templates.isEmpty()) {
			for (int i = 0; i < templates.size(); i++) {
				Long templateId = Long.valueOf((String) templates.get(i));
				dO = getMonitorDetailsDO(monitorType, templateId);
				addMonitorForEachDevice(templateId, deviceId, monitorType, dO,
						addDO);
			}
		}
		DataAccess.add(addDO);
		String desc="";
		if (monitorType.equals("FILE")) {
		    desc =" - "+ NmsUtil.GetString("webclient.audit.filemon.associate.success");
		} else if(monitorType.equals("FOLDER")) {
			desc =" - "+ NmsUtil.GetString("webclient.audit.foldmon.associate.success");;
		}
		Properties auditProps=new Properties();
        auditProps.put("OPERATIONID",auditOperations.get("webclient.audit.addfilefoldertemplate")+"");
        
        Properties auditMap = (Properties)APIThreadLocal.get();
		// Without a caller identity in the thread-local, the entry is attributed to "System" at
		// this host's canonical name.
		if(auditMap == null || (auditMap != null && !auditMap.containsKey("USERNAME") && !(auditMap.containsKey("CLIENTADDRESS")) )){
			auditProps.put("USERNAME", "System");
			auditProps.put("CLIENTADDRESS",InetAddress.getLocalHost().getCanonicalHostName());
		}
		auditProps.put("MOID",deviceId.toString());
		auditProps.put("LEVEL",3);
        
		for(int i = 0; i < templates.size(); i++){
		    Long templateId = Long.valueOf(templates.get(i).toString());
		    // A failing audit entry for one template is ignored so the remaining ones are still
		    // audited.
		    try{
            String monDesc=getMonitorNameByTemplateId(templateId)+desc;
            auditProps.put("DESCRIPTION",monDesc);
            auditProps.put("TIME",System.currentTimeMillis()+"");
            AuditUtil.getInstance().auditEntry(auditProps);
		    }catch(Exception e){
		        
		    }
		}
		
		MonitorNotifier.sendData(addDO, 335);
		if (monitorType.equals("FILE")) {

			fileMonPollOper.pollFileProperties(addDO);
		} else {
			fileMonPollOper.pollFolderProperties(addDO);
		}
	}
	
	/**
	 * Applies template settings to an existing monitor row, reading them from the plain file or
	 * folder monitor tables.
	 */
	private void updateFileFolderForEachDevice(Long monitorId,
			String monitorType, DataObject templDataObject)
			throws DataAccessException {

		updateFileFolderForEachDevice(monitorId, monitorType, templDataObject,false);
	}
	/**
	 * With isFromMonitorProfile the poll interval, and for folders subfolder, wildcard and
	 * basedon, come from the monitor group tables instead; the protocol id always comes from the
	 * monitor table. The casts need each value present with the matching type.
	 */
	private void updateFileFolderForEachDevice(Long monitorId,
			String monitorType, DataObject templDataObject,boolean isFromMonitorProfile)
			throws DataAccessException {

		UpdateQuery updateMon = null;

		if (monitorType.equals("FILE")) {
			updateMon = new UpdateQueryImpl("filemonitors");

			updateMon.setCriteria(new Criteria(new Column("filemonitors",
					"filemonitorid"), monitorId, 0));

			// Writes the key back to its own value, which is harmless because the criteria already
			// match that id.
			updateMon.setUpdateColumn("filemonitorid", monitorId);
			if(isFromMonitorProfile){
			   updateMon.setUpdateColumn("pollinterval", (Integer) templDataObject.getFirstValue("MONITORGROUPTOFILEMONITORS", "POLLINTERVAL"));	
			}else{
			updateMon.setUpdateColumn("pollinterval", (Integer) templDataObject
					.getFirstValue("filemonitors", "pollinterval"));
			}
			updateMon.setUpdateColumn("protocolid", (Long) templDataObject
					.getFirstValue("filemonitors", "protocolid"));
		} else {
			updateMon = new UpdateQueryImpl("foldermonitors");

			updateMon.setCriteria(new Criteria(new Column("foldermonitors",
					"foldermonitorid"), monitorId, 0));

			updateMon.setUpdateColumn("foldermonitorid", monitorId);

			updateMon.setUpdateColumn("protocolid", (Long) templDataObject
					.getFirstValue("foldermonitors", "protocolid"));
			if(isFromMonitorProfile){
				updateMon.setUpdateColumn("subfolder", (Boolean)templDataObject.getFirstValue("MONITORGROUPTOFOLDERMONITORS", "SUBFOLDER"));
				updateMon.setUpdateColumn("pollinterval", (Integer)templDataObject.getFirstValue("MONITORGROUPTOFOLDERMONITORS", "POLLINTERVAL"));
				updateMon.setUpdateColumn("wildcard", (String)templDataObject.getFirstValue("MONITORGROUPTOFOLDERMONITORS", "WILDCARD"));
				updateMon.setUpdateColumn("basedon", (Integer)templDataObject.getFirstValue("MONITORGROUPTOFOLDERMONITORS", "BASEDON"));
			}else{
			updateMon.setUpdateColumn("subfolder", (Boolean) templDataObject
					.getFirstValue("foldermonitors", "subfolder"));
			updateMon.setUpdateColumn("pollinterval", (Integer) templDataObject
					.getFirstValue("foldermonitors", "pollinterval"));
			updateMon.setUpdateColumn("wildcard", (String) templDataObject.getFirstValue("foldermonitors", "wildcard"));
			updateMon.setUpdateColumn("basedon", (Integer) templDataObject.getFirstValue("foldermonitors", "basedon"));
			}
		}
		DataAccess.update(updateMon);
		// The same update is sent to the remote side so both stores stay in step.
		MonitorNotifier.sendUpdateQuery(updateMon, 335);

	}
	
}
