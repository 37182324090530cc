package com.adventnet.me.opmanager.server.api.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.server.api.APIRequestParams;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.devicetype.SyncDeviceTemplateUtil;
import com.adventnet.me.opmanager.server.process.ProcessMonitorDBUtil;
import com.adventnet.me.opmanager.server.util.CustomFieldsUtil;
import com.adventnet.me.opmanager.server.util.LicenseUtil;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.util.MSPUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.RMMEndpointsUtil;
import com.adventnet.me.opmanager.server.util.SystemInfoUtil;
import com.adventnet.me.opmanager.switchstack.SwitchStackUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.me.opmanager.watchdog.dc.FailedPDDBUtil;
import com.adventnet.me.opmanager.watchdog.dc.FailedPDLogger;
import com.adventnet.me.opmanager.watchdog.dc.FailedPDUtil;
import com.adventnet.nms.topodb.DBServer;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.SnmpNode;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.opmanager.itomee.OpmeeHandler;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DeviceApiHandler extends DefaultAPIHandler {
	
	private Map auditOperations = OpManagerServerUtil.auditOperations;



	public void syncDTAndRediscoverDevice(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String moName = request.getParameter("name");
        if (moName == null) {
            params.resp.prop.put("params", "name");
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        }
        final TopoAPI api = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        final OpManagerObject opmObj = (OpManagerObject) api.getByName(moName);
        final ManagedObject mObj = opmObj;
        if ((opmObj != null) && (!opmObj.getManaged())) {
            params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.device.rediscovery.unmanaged")));
            return;
        }
        if ((opmObj != null && opmObj.getCategory().equalsIgnoreCase("UNKNOWN")) || (mObj != null && mObj.getType().equalsIgnoreCase("UNKNOWN"))) {
            final String sysOid = ((SnmpNode) opmObj).getSysOID();
            if(sysOid != null) {
	            final List existDTList = DBServer.filterList.getDeviceType(sysOid);
        		final String vendorDT = SyncDeviceTemplateUtil.getInstance().isVendorDevicePackageSysOID(sysOid);
	            if(vendorDT != null || existDTList == null ) {
	            	if (!SyncDeviceTemplateUtil.getInstance().isInit()) {
	                    params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.sync.initialization.failed")));
	                    return;
	                }
	                if (LicenseUtil.getInstance().isModuleExpired("AMS")) {
	                    params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.share.dt.licenseCheck.fail")));
	                    return;
	                }
	                if (!SyncDeviceTemplateUtil.getInstance().checkInternetConnectivity()) {
	                    params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.admin.devicetype.share.errmsg")));
	                    return;
	                }
	                final int status = SyncDeviceTemplateUtil.getInstance().fetchAndUpdateDeviceTemplate(SyncDeviceTemplateUtil.getInstance().getFormURL(null, sysOid, -1), sysOid, mObj.getProbeID(), moName);
	                switch (status) {
	                    case 2:
	                        params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.template.add.failed")));
	                        return;
	                    case 4:
	                        params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.sync.upload.check.failure")));
	                        return;
	                    case 5:
	                        params.resp.sendResponse(response, params.resp.getErrorResponse(5000, MessageFormat.format(NmsUtil.GetString("webclient.topo.devicetemplate.SyncStatus.FailedMsg"), sysOid)));
	                        return;
	                    case 7:
	                        params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.opmdtsync.upload.key.failure")));
	                        return;
	                    default:
	                        DBServer.filterList.refreshOIDData();
	                        int retries = 0;
	                        // wait until the refreshed device types are available and no longer hold the vendor package type
	                        while(retries++ < 10) {
	                        	List dtList =  DBServer.filterList.getDeviceType(sysOid);
	                        	if(dtList  == null || ( vendorDT != null && dtList.contains(vendorDT) ) ) {
	                        		try {
	                        			Thread.sleep(1000);
			                        }catch(Exception ex) {
	                           	 		ex.printStackTrace();
	                            	}
	                            }else {
	                            	break;
	                            }
	                       } 
	                	   break;
	                    }
             }
                
        	}
	        RediscoverDevice(params, request, response);
	        return;
        }else {
	        params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.topo.dt.sync.not.applicable")));
	        return;
       	}
     
   }
	public void listCustomFields(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
		Map custMap = new HashMap();
		try {
			custMap = CustomFieldsUtil.getInstance().getCustomFieldsList();
		} catch (Exception e) {
			OpManagerLogger.printErr(1,"ListCustomFields:: Exception occured while fetching the list of custom fields", e);
		}
		params.resp.sendResponse(response, util.mapToJSON(custMap));
	}

	public void associateProcessTemplatesfromDevice(APIRequestParams params, HttpServletRequest request,
			HttpServletResponse response) {
			boolean isDone = false;
			String deviceName = request.getParameter("deviceName");
			List<String> errList = new ArrayList<String>();
			String templateIds;
			if (!util.checkParameter(templateIds = request.getParameter("templateId"))) {
				errList.add("templateId");
			}
			if (!util.checkParameter(deviceName = request.getParameter("deviceName"))) {
				errList.add("deviceName");
			}
			if (!errList.isEmpty()) {
				sendErrorResponse(params, response, errList);
				return;
			}

			String[] templateArr = templateIds.split(",");
			List<String> templateList = new ArrayList<String>(Arrays.asList(templateArr));

			long deviceId = MODBUtil.getInstance().getMoID(deviceName);
			try {
				SelectQuery sqi = new SelectQueryImpl(new Table("ProcessTemplateAssociation"));
				sqi.addSelectColumn(new Column("ProcessTemplateAssociation", "*"));
				sqi.addSelectColumn(new Column("ProcessDetails", "*"));
				sqi.addJoin(new Join("ProcessTemplateAssociation", "ProcessDetails", new String[] { "ID" },
						new String[] { "ID" }, 2));
				sqi.setCriteria(new Criteria(new Column("ProcessDetails", "DEVICEID"), Long.valueOf(deviceId), 0));

				DataObject procTempDO = DataAccess.get(sqi);

				if (!procTempDO.isEmpty()) {
					Iterator itr = procTempDO.getRows("ProcessTemplateAssociation");
					Row templateRow;
					while (itr.hasNext()) {
						templateRow = (Row) itr.next();
						templateList.remove(templateRow.get("TID").toString());
					}
				}

				Properties respProps = ProcessMonitorDBUtil.getInstance().associateTemplatesToDevice(deviceId,
						templateList);
				isDone = true;
				String respMsg = respProps.getProperty("response");
				boolean status = Boolean.valueOf(respProps.getProperty("status"));

				if (status) {
					params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString(respMsg)));
				} else {
					params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString(respMsg)));
				}
			} catch (Exception e) {
				e.printStackTrace();
				params.resp.sendResponse(response, getResponseData(params.resp, 5303));
			} finally {
				try {
					if (!isDone) {
						Object[] obj = { templateList, deviceName };
						String desc = MessageFormat
								.format(NmsUtil.GetString("webclient.audit.processtem.assocfail"), obj);
						AuditUtil.getInstance().doAudit((Long) auditOperations.get("webclient.audit.associateprocesstemplate"), desc, 3, null);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
	}
	
	protected Boolean isLicenseRestrictionNeeded(Boolean standardEdition, Boolean liteEdition, Boolean freeEdition, APIRequestParams params, HttpServletResponse response) {
		if(standardEdition && NmsUtil.isOPMStandardEdition){
			params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.api.xml.blockedurl.standardedition")));
			return Boolean.TRUE;
		}
		
		if(liteEdition && NmsUtil.isOPMLiteEdition){
			params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.api.xml.blockedurl.liteedition")));
			return Boolean.TRUE;
		}
		
		if(freeEdition && NmsUtil.isFreeEdition){
			params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.globalurl.restricted.freelicense")));
			return Boolean.TRUE;
		}
		
		return Boolean.FALSE;
	}
	
	public void getManagedEndpoints(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
		String page 		= request.getParameter("pageNo");
		String rows 		= request.getParameter("pageSize");
		String displayName 	= request.getParameter("endpointDisplayName");
		String endpointTypeId 	= request.getParameter("endpointTypeId");
		String sortOrder 	= request.getParameter("sortOrder");
		String sortColumn 	= request.getParameter("sortColumn");
		String customerID = request.getParameter("customerID");
		List endPointIds=null;
		List<Integer> customerIds=null;
		if(endpointTypeId!=null && !endpointTypeId.isEmpty()){
			String[] Ids=endpointTypeId.split(",");
			endPointIds = new ArrayList<String>(Arrays.asList(Ids));
		}
		if(customerID!=null && !customerID.isEmpty()){
			customerIds = new ArrayList<Integer>();
			String[] ids=customerID.split(",");
			for(String id:ids){
				customerIds.add(Integer.parseInt(id));
			}
		}
		List endpointsList = RMMEndpointsUtil.getInstance().getManagedEndpoints(endPointIds, displayName, customerIds);
		if (sortOrder!=null && sortColumn!=null && !sortOrder.isEmpty() && !sortColumn.isEmpty()) {
			if(sortOrder.equals("asc")) {
				SystemInfoUtil.getInstance().sortListOfMaps(endpointsList,sortColumn, false, true);
			}else if(sortOrder.equals("desc")) {
				SystemInfoUtil.getInstance().sortListOfMaps_reverse(endpointsList,sortColumn, false, true);
			}
		}

		if(page != null && rows != null && !page.isEmpty() && !rows.isEmpty()){
			List toRet = new ArrayList();
			int totalRecords = endpointsList.size();
			int range = Integer.parseInt(rows);
			int pageNum = Integer.parseInt(page);
			int frmIndex = (pageNum-1)*range;
			int endIndex = frmIndex+range;
			endIndex = ((endIndex > totalRecords) ? totalRecords : endIndex);

			for(int count=frmIndex; count<endIndex; count++){
				toRet.add(endpointsList.get(count));
			}
			params.resp.sendResponse(response, util.listToJSON(toRet));

		}
			else{
			params.resp.sendResponse(response, util.listToJSON(endpointsList));
		}

	}

	public void listEndpoints(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
		String page = request.getParameter("pageNo");		
		page = ((page == null || page.isEmpty()) ? "1" : page);
		
		String rows = request.getParameter("pageSize");
		rows = ((rows == null || rows.isEmpty()) ? "10" : rows);
		
		String searchKey = request.getParameter("searchKey");
		
		String searchValue = request.getParameter("searchValue");
		
		String sortColumn 	= request.getParameter("sortColumn");
		
		String sortOrder 	= request.getParameter("sortOrder");
		
		String customerID   = request.getParameter("CustomerID");

		String probeName  = request.getParameter("probeName");


			String [] ids = customerID.split(",");
			for(String id:ids) {
				if(!MSPUtil.getInstance().isCustomerExist(Long.valueOf(id))){
					params.resp.sendResponse(response, params.resp.getErrorResponse(10014, NmsUtil.GetString("webclient.customer.notexist")));
					return;
				}
			}
		
		Properties filter = new Properties();
		
		if(searchKey != null && searchValue != null && !searchKey.isEmpty() && !searchValue.isEmpty()){
			filter.setProperty("searchKey",searchKey);
			filter.setProperty("searchValue",request.getParameter("searchValue"));
		}
		filter.setProperty("customerID",customerID);
if(probeName != null)
			{
		long probeId = OpmeeHandler.getInstance().getProbeIDForProbeName(probeName);
				long custId = OpmeeHandler.getInstance().getCustomerIDForProbe(probeId);
				if(!(custId == Long.valueOf(customerID).longValue())){
					params.resp.sendResponse(response, getResponseData(params.resp, 5050));
					return;
				}
			else {
				filter.setProperty("probeID", String.valueOf(probeId));
			}
		}
		List elements = RMMEndpointsUtil.getInstance().listElements(filter);

		if (sortOrder!=null && sortColumn!=null && !sortOrder.isEmpty() && !sortColumn.isEmpty()) {
			if(sortOrder.equals("asc")) {
				SystemInfoUtil.getInstance().sortListOfMaps(elements,sortColumn, false, true);
			}else if(sortOrder.equals("desc")) {
				SystemInfoUtil.getInstance().sortListOfMaps_reverse(elements,sortColumn, false, true);
			}
		}
		//get paginated data
		List toRet = new ArrayList();
		int totalRecords = elements.size();
		int range = Integer.parseInt(rows);
		int pageNum = Integer.parseInt(page);
		int frmIndex = (pageNum-1)*range;
		int endIndex = frmIndex+range;
		endIndex = ((endIndex > totalRecords) ? totalRecords : endIndex);

		for(int count=frmIndex; count<endIndex; count++){
			toRet.add(elements.get(count));
		}
		params.resp.sendResponse(response, util.listToJSON(toRet));
	}
	public void getMonitorDiagnosticsInfo(APIRequestParams params, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		Map resultMap= new HashMap();
			try {
				String[] param = {"monitorType", "monitorID","dataRequired"};
				List errList = util.getMissingParams(request, param);
				if(!errList.isEmpty()) {
					params.resp.prop.put("params", util.getListAsString(errList));
					params.resp.sendResponse(response, getResponseData(params.resp, 5003));
					return;
				}
				
				List emptyList = util.getEmptyParams(request, param);
		        if(!emptyList.isEmpty()){
		            params.resp.prop.put("params", util.getListAsString(emptyList));
		            params.resp.sendResponse(response, getResponseData(params.resp, 5006));
		            return;
		        }
				long monitorID = Long.valueOf(request.getParameter("monitorID"));
				String monitorType = request.getParameter("monitorType");
				boolean requiresAllData = "all".equals(request.getParameter("dataRequired")) ? true : false;
				resultMap = FailedPDDBUtil.getInstance().getMonitorDiagnosticInfo(monitorType, monitorID, requiresAllData);
				
			} catch (Exception e) {
				FailedPDLogger.printErr(1,"DeviceAPI :: Exception :: getMonitorDiagnosticsInfo :: "+ e.getMessage(), e);
				params.resp.sendResponse(response,params.resp.getErrorResponse(5000, 
											NmsUtil.GetString("opm.perf.watchdog.monitor.failed.report.failed")));
				return;
			}
			params.resp.sendResponse(response, util.mapToJSON(resultMap));
		}
	public void getDeviceDiagnosticsInfo(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{
		Properties toRet = null;
		try{
            final String devName = request.getParameter("devName");
           	if((devName != null) && (util.getUserName()!= null) && !dbUtil.isAuthorised(devName))
            {
                params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.general.noprivilege")));
                return;
            }
           	if( !FailedPDUtil.isWatchDogEnabled() ){
           		toRet = new Properties();
                toRet.put("WatchDogNotEnabled", NmsUtil.GetString("opm.perf.watchdog.not.enabled.info.message"));
                params.resp.sendResponse(response, util.mapToJSON(toRet));
                return;
           	}
            toRet = FailedPDUtil.getInstance().getDeviceDiagnosticsInfo(devName, ("true".equals(request.getParameter("needAdvancedInfo"))));
		}catch(Exception e){
			FailedPDLogger.printErr(1,"DeviceAPI :: Exception :: getDeviceDiagnosticsInfo :: "+ e.getMessage(), e);
		}
		if(toRet == null){
			params.resp.sendResponse(response,params.resp.getErrorResponse(5000, 
					NmsUtil.GetString("opm.perf.watchdog.device.diagnostics.failed.to.load")));
		}else{
			params.resp.sendResponse(response, util.mapToJSON(toRet));
		}
	}

	public void getSwitchStackMemberDetails(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
		Map<String, Object> obj;
		String deviceName = request.getParameter("deviceName");
		if(deviceName == null) {
			OpManagerLogger.printLog(4,"getSwitchStackMemberDetails :: DEVICE NAME IS NULL");
			params.resp.prop.put("param", "name");
			params.resp.sendResponse(response, getResponseData(params.resp, 5009));
			return;
		}
		obj = SwitchStackUtil.getInstance().getMOProperties(deviceName);
		if(obj == null) {
			OpManagerLogger.printLog(4,"getSwitchStackMemberDetails :: OpManagerObject is null for "+deviceName);
			params.resp.prop.put("param", "name");
			params.resp.sendResponse(response, getResponseData(params.resp, 5009));
			return;
		}
		if(util.getUserName() != null && !dbUtil.isAuthorised(deviceName)) {
			OpManagerLogger.printLog(4,"getSwitchStackMemberDetails :: NOT AUTHORISED for "+deviceName);
			params.resp.sendResponse(response, getResponseData(params.resp, 5050));
			return;
		}
		List stackData = SwitchStackUtil.getInstance().getStackDetailsData(obj);
		OpManagerLogger.printLog(4,"SwitchStack Member Details :: stackData = "+stackData);
		params.resp.sendResponse(response, util.listToJSON(stackData));  
	}
	}
