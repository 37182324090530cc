package com.adventnet.me.opmanager.server.api.handler;

import com.adventnet.iam.security.ITOMSecurityRequestWrapper;
import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.me.opmanager.message.MessageProvider;
import com.adventnet.me.opmanager.server.api.APIRequestParams;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.discovery.InterfaceDiscoveryUtil;
import com.adventnet.me.opmanager.server.util.APIThreadLocal;
import com.adventnet.me.opmanager.server.util.DisplayNameUpdater;
import com.adventnet.me.opmanager.server.util.OIDDataUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.netutils.fw.plugin.PluginUtil;
import com.adventnet.netutils.spm.SPMCsvModifyAction;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.server.license.LicenseFrameWorkAPI;
import com.me.opstor.discovery.util.SANDiscoveryUtil;
import com.me.opstor.framework.exception.StorageException;
import com.me.opstor.license.SANLicenseChecker;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.apache.commons.io.FilenameUtils;
import org.json.JSONArray;

public class RestAPIDiscoveryHandler extends DefaultAPIHandler {

	
	/**
	 * Turns the uploaded CSV into a JSON array of {ipAddress, displayName, deviceType} rows and
	 * stores it under "rangeDetails" in reqProps. It returns false only when the upload is
	 * rejected. Any parsing error is printed, and the rows read up to that point are still stored
	 * with a true result.
	 */
	private boolean getDevices(APIRequestParams params,  SecurityRequestWrapper securityRequest, HttpServletResponse response, Properties reqProps ) {
		JSONArray resultObj = new JSONArray();
		try {			
			BufferedReader buff=null;
			UploadedFileItem uploadedFileItem = securityRequest.getMultipartParameter("file");
			InputStream is = null; 
			File f = null;
			if( uploadedFileItem != null )
			{
				String uploadedFileName = uploadedFileItem.getFileName();
				String fileExt=FilenameUtils.getExtension(uploadedFileName);
				if(!fileExt.equalsIgnoreCase("csv")){
					params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.api.file.notsupport")));
					return false;
				}
				f = uploadedFileItem.getUploadedFile();
				is = new FileInputStream(f);
				if(is==null) {
					params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.api.import.fileerror")));
					return false;
				}
				// The HTML check opens a second stream on the same file, so the stream in is still
				// unread when parsing starts.
				if (util.isHTMLContentPresent(new FileInputStream(f))) {
					params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.api.csv.html")));
					return false;
				}
			}
			// Column positions default to ip=0, displayName=1, type=2. A non-numeric value throws
			// NumberFormatException, which is caught, so an empty array is stored.
			int ipIndex = (String)reqProps.get("ipIndex") == null ? 0 : Integer.parseInt((String)reqProps.get("ipIndex"));
			int displayIndex = (String)reqProps.get("displayIndex") == null ? 1 : Integer.parseInt((String)reqProps.get("displayIndex"));
			int typeIndex = (String)reqProps.get("typeIndex") == null ? 2 : Integer.parseInt((String)reqProps.get("typeIndex"));
			int index = 0;

			// For a Japanese server, the charset comes from the CHAR_ENCODING parameter. Every
			// other language reads the file as UTF-8.
			if(NmsUtil.language.equals("ja")) {
				buff = new BufferedReader(new InputStreamReader(is, NmsUtil.getParameter("CHAR_ENCODING")));
			} else {
				buff = new BufferedReader(new InputStreamReader(is, Charset.forName("UTF-8")));
			}
			String line ="";
			// The first line is a header and is always discarded, so a one-line file yields an
			// empty array "[]".
			buff.readLine();
			// If no file was uploaded, is stays null and the InputStreamReader constructor throws.
			// The catch then leaves resultObj empty.
			while((line=buff.readLine())!=null) {
				Map detailsMap = new HashMap<String, String>(3);
				// This is a plain comma split with no quote handling, so a quoted value that
				// contains a comma shifts the columns.
				String[] csvArry = line.split(",");
				String ipAddress ="";
				String displayName ="";
				String deviceType = "";
				// With a single column, the value is always taken as the IP. The display name
				// copies the IP only when displayIndex is 0, and the type becomes "Unknown" only
				// when typeIndex is 0.
				if ( csvArry.length == 1 ) {
					ipAddress = csvArry[0];
					displayName = (displayIndex == 0) ? ipAddress : "";
					deviceType = (typeIndex == 0) ? "Unknown" : "";
				} else if ( csvArry.length == 2 ) {
					// A two-column row cannot hold an IP at index 2 or higher, so the row is
					// skipped. A display or type index past column 1 yields "".
					if(ipIndex  >= 2) {
						continue;
					}
					ipAddress = csvArry[ipIndex];
					displayName = (displayIndex <= 1) ?  csvArry[displayIndex] : "";
					deviceType = (typeIndex <= 1) ?  csvArry[typeIndex] : "";
				} else {
					ipAddress = csvArry[ipIndex];
					displayName = csvArry[displayIndex];
					deviceType = csvArry[typeIndex];
				}

				detailsMap.put("ipAddress",ipAddress);
				detailsMap.put("displayName",displayName);	
				detailsMap.put("deviceType",deviceType);
				resultObj.put(index++,detailsMap);

			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		reqProps.put("rangeDetails", resultObj.toString());
		return true;
	}
	private String getSingleDeviceIP(HttpServletRequest request) {
		String resultStr = request.getParameter("rangeDetails");
		try {
			String rangeDetails = request.getParameter("rangeDetails");
			String[] rangeArr = rangeDetails.split(",");
			String fromIP = rangeArr[0].replaceAll("FromIP=", "");
			rangeArr[1].replaceAll("ToIP=", "");
			resultStr = fromIP;
		}catch(Exception e ) {
			e.printStackTrace();
		}
		return resultStr;
	}

	/**
	 * Collects the OpUtils switch parameters for ipAddress and passes them to
	 * PluginUtil.addSwitchParams. Failures are logged and not rethrown.
	 */
	private void addOpUtilsParamstoMap(String ipAddress, HttpServletRequest request) {
		try
		{
			String deviceName = request.getParameter("deviceName");
			String groupName = request.getParameter("newgroupname");
			String selectedGroupName = request.getParameter("addGroupNameID");
			String snmpPingSweepEnable = request.getParameter("snmpPingSweepEnable");
			String sysDetails=request.getParameter("sysDetails");
			String arpDetails=request.getParameter("arpDetails");
			String parentID = request.getParameter("parentID");
			HashMap paramsMap = new HashMap();
			if((snmpPingSweepEnable!=null) && (Boolean.valueOf(snmpPingSweepEnable))){
				Vector subAdd=new Vector();
				Vector subMask=new Vector();
				SPMCsvModifyAction.constructParamList(subAdd,subMask, request);
				Object[] addressObject=subAdd.toArray();
				Object[] maskObject=subMask.toArray();
				// Addresses and masks are sorted separately, so the i-th address is paired with
				// the i-th mask by sort order, not by request position.
				Arrays.sort(maskObject);
				Arrays.sort(addressObject);
				HashMap pingSweepMap = new HashMap();
				for(int i=0;i<addressObject.length;i++){
					String givenIP=request.getParameter(addressObject[i].toString()).trim();
					String givenMask=request.getParameter(maskObject[i].toString()).trim();
					// Pairs where either the IP or the mask is blank are dropped. A repeated IP
					// keeps the last mask.
					if(givenIP.length()>0&&givenMask.length()>0){
						pingSweepMap.put(givenIP,givenMask);
					}
				}
				paramsMap.put("pingSweepMap", pingSweepMap);
			}
			paramsMap.put("selectedGroupName",selectedGroupName);
			// A new group name is recorded only when no existing group was selected.
			if (selectedGroupName == null) 
			{
				paramsMap.put("newgroupname",groupName);
			}
			paramsMap.put("snmpPingSweepEnable",snmpPingSweepEnable);
			paramsMap.put("deviceName", deviceName);
			paramsMap.put("sysDetails", sysDetails);
			paramsMap.put("arpDetails", arpDetails);
			paramsMap.put("parentID", parentID);
			PluginUtil.addSwitchParams(ipAddress, paramsMap);
		} catch(Exception ex){
			OpManagerLogger.printLog(1, "Exception occurred in processRequestAndAddOpUtilsParams in RestAPIDiscoveryHandler.java ");
			ex.printStackTrace();
		}
	}

	/**
	 * Returns the managed object with the given name.
	 * @param objName name of the managed object
	 * @return ManagedObject, or null if it cannot be found
	 */
	public ManagedObject getManagedObject(String objName) {
		// Null is returned both when TopoAPI is unavailable and when no object has that name. An
		// exception also leaves obj null.
		ManagedObject obj = null;
		TopoAPI tApi = (TopoAPI) NmsUtil.getAPI("TopoAPI");
		try {
			if (tApi == null || (obj = tApi.getByName(objName)) == null)
				return null;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return obj;
	}

	public void addStorageDevice(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Free editions may not add storage devices, except for the RMM edition.
		if (NmsUtil.isFreeEdition && !NmsUtil.isRMMEdition) {
			params.resp.sendResponse(response, params.resp.getErrorResponse(5127, NmsUtil.GetString("webclient.opstor.manageDisable")));
			return;
		}
		String missingParams = "";
		ArrayList<String> parametersRequired = new ArrayList<>(Arrays.asList("ipAddress", "deviceTemplateSelected", "provider"));
		for (int i = 0; i < parametersRequired.size(); i++) {
			if (request.getParameter(parametersRequired.get(i)) == null || request.getParameter(parametersRequired.get(i)).trim().equals("")) {
				// Missing names are appended without a separator, so ipAddress and provider both
				// missing give "ipAddressprovider".
				missingParams = missingParams + parametersRequired.get(i);
			}
		}
		if (missingParams.length() > 0) {
			params.resp.prop.put("params", missingParams);
			params.resp.sendResponse(response, getResponseData(params.resp, 5003));
			return;
		}
		Properties auditProps = new Properties();
		Properties userProps = (Properties) APIThreadLocal.get();
		SANLicenseChecker license = SANLicenseChecker.getInstance();

		// Enable the storage add-on when it is not enabled and no storage module is licensed
		if (!NmsUtil.isOPMPLUS && !license.isAddonEnabled() && LicenseFrameWorkAPI.getInstance().getAllowedModuleCount(15) == 0) {
			license.enableStorageAddOn(request);
		}
		StorageException exception = new StorageException();
		int respCode = new SANDiscoveryUtil().addStorageDevice(params, request, auditProps, exception);
		// 3002 is the success path. Every other code is reported, using the first non-empty
		// critical message when one exists, otherwise the generic text for the code.
		if (respCode != 3002) {
			Map<String, Map<Integer, List<String>>> exceptionMap = exception.getExceptionMap();
			if (exceptionMap.containsKey(StorageException.Type.Critical.key)) {
				Map<Integer, List<String>> map = exceptionMap.get(StorageException.Type.Critical.key);
				if (!map.isEmpty()) {
					for (Integer key : map.keySet()) {
						List<String> exceptionList = map.get(key);
						if (!exceptionList.isEmpty()) {
							params.resp.sendResponse(response, params.resp.getErrorResponse(respCode, exceptionList.get(0)));
							// The audit entry is written here because this branch returns before
							// the shared audit below, so each request is audited exactly once.
							auditProps.put("USERNAME", userProps.getProperty("USERNAME"));
							auditProps.put("CLIENTADDRESS", userProps.getProperty("clientAddress"));
							AuditUtil.getInstance().auditEntry(auditProps);
							return;
						}
					}
				}
			}
			params.resp.sendResponse(response, getResponseData(params.resp, respCode));
		} else {
			MessageProvider msgProvider = MessageProvider.getInstance();
			// On success, the pending ALARM_ACTION5 message is hidden.
			msgProvider.hideMessageForAction("ALARM_ACTION5");
		}

		auditProps.put("USERNAME", userProps.getProperty("USERNAME"));
		auditProps.put("CLIENTADDRESS", userProps.getProperty("clientAddress"));
		AuditUtil.getInstance().auditEntry(auditProps);
	}
	/**
	 * Returns credential, vendor, type, category and sysOID for the object. An exception part-way
	 * leaves only the keys put before it. A missing vendor becomes "Unknown" and a missing sysOID
	 * becomes "".
	 */
	private Map getDeviceDiscoveryDetails(String moName,String credentials) {
		Map toRet = new HashMap();
		OpManagerObject opmObj = new OpManagerObject();
		try{
			opmObj = util.getMO(moName);
			String vendorName =  OIDDataUtil.getInstance().getVendorName(moName);
			Map associatedCredential = util.getAssociatedCredentials(moName);
			toRet.put("credential", associatedCredential);
			toRet.put("vendorName", vendorName == null ? "Unknown" : vendorName);
			toRet.put("moType",opmObj.getType());
			toRet.put("category",opmObj.getCategory());
			String sysOID = opmObj.getSysOID();
			toRet.put("sysOID",sysOID == null ? "" : sysOID);

		}catch(Exception ex) {
			ex.printStackTrace();
		}
		return toRet;
	}

	/**
	 * API to update the display name of devices.<br>
	 * <i>NOTE</i>
	 * <ul>
	 * <li>Provide either the IP/Display name as an uploaded CSV file (type=csv, field "file") OR the devices in the "selectedDevices" request parameter.</li>
	 * <li>The maximum number of devices that can be updated at a time is 250.</li>
	 * <li>The first line of the CSV file is a header and is skipped; each further line holds the IP and the display name.</li>
	 * <li>The update runs in a background thread.</li>
	 * </ul>
	 * @param params see #APIRequestParams
	 * @param request see #HttpServletRequest
	 * @param response see #HttpServletResponse
	 * @throws Exception throws if exception occurs during the updating display name process
	 */
	public void updateDeviceDisplayName(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
		Properties userProps = (Properties) APIThreadLocal.get();
		String MOName = null;
		String selectedDevices = "";
		String type = "";
		String ipAddress = "";
		String displayName = "";
		Map<String, String> csvDevices = null;
		String[] devicesArray = null;
		String msg = "";
		String module = "webclient.module.updateDeviceName.inProgress";
		type = request.getParameter("type");
		// The type parameter must be present, because calling equalsIgnoreCase on null throws.
		if (!type.equalsIgnoreCase("csv")) {
			selectedDevices = request.getParameter("selectedDevices");
			devicesArray = selectedDevices.split(",");
			// At most 250 comma-separated devices are accepted, matching the CSV limit below.
			if(devicesArray.length > 250) {
				msg = NmsUtil.GetString("webclient.api.file.devicescountexceeds");
				AuditUtil.getInstance().addAuditEntry(module, msg);
				params.resp.sendResponse(response, params.resp.getErrorResponse(5000, msg));
				return;				
			}
		}
		if (type.equalsIgnoreCase("csv")) {
			BufferedReader buff = null;
			SecurityRequestWrapper securityRequest = SecurityRequestWrapper.getInstance(request);
			ITOMSecurityRequestWrapper wrapper = new ITOMSecurityRequestWrapper(securityRequest);
			UploadedFileItem uploadedFileItem = wrapper.getMultipartParameter("file");
			InputStream istream = null;
			csvDevices = new HashMap<String, String>();
			File file = null;
			if (uploadedFileItem != null) {
				String uploadedFileName = uploadedFileItem.getFileName();
				String fileExt = FilenameUtils.getExtension(uploadedFileName);
				if (!fileExt.equalsIgnoreCase("csv")) {
					msg = NmsUtil.GetString("webclient.api.file.notsupport");
					AuditUtil.getInstance().addAuditEntry(module, msg);
					params.resp.sendResponse(response, params.resp.getErrorResponse(5000, msg));
					return;
				}
				file = uploadedFileItem.getUploadedFile();
				Path path = Paths.get(file.getPath());
				long lineCount = Files.lines(path).count();
				// 251 lines allows one header line plus 250 devices.
				if (lineCount > 251) {
					msg = NmsUtil.GetString("webclient.api.file.devicescountexceeds");
					AuditUtil.getInstance().addAuditEntry(module, msg);
					params.resp.sendResponse(response, params.resp.getErrorResponse(5000, msg));
					return;
				}
				istream = new FileInputStream(file);
				if (istream == null) {
					msg = NmsUtil.GetString("webclient.api.import.fileerror");
					AuditUtil.getInstance().addAuditEntry(module, msg);
					params.resp.sendResponse(response, params.resp.getErrorResponse(5000, msg));
					return;
				}
				if (util.isHTMLContentPresent(new FileInputStream(file))) {
					msg = NmsUtil.GetString("webclient.api.csv.html");
					AuditUtil.getInstance().addAuditEntry(module, msg);
					params.resp.sendResponse(response, params.resp.getErrorResponse(5000, msg));
					return;
				}
			}

			int ipIndex = 0;
			int displayIndex = 1;
			String sessionLanguage = (String) request.getSession().getAttribute("language");
			OpManagerLogger.printLog(4,
					"updateDeviceDisplayname(): sessionLanguage: " + sessionLanguage + ", NmsUtil.language: " + NmsUtil.language);
			// Shift_JIS is used when the server language is Japanese, or when the server is
			// English but this session is Japanese. Otherwise UTF-8 is used.
			if (NmsUtil.language.equals("ja") || (NmsUtil.language.equals("en") && "ja".equals(sessionLanguage))) {
				buff = new BufferedReader(new InputStreamReader(istream, Charset.forName("Shift_JIS")));
			} else {
				buff = new BufferedReader(new InputStreamReader(istream, Charset.forName("UTF-8")));
			}
			String line = "";
			buff.readLine();
			while ((line = buff.readLine()) != null) {
				String[] csvArry = line.split(",");
				// Only rows with exactly two columns are used, and all other rows are silently
				// ignored. A repeated IP keeps the display name from its last row.
				if (csvArry.length == 2) {
					if (ipIndex >= 2) {
						continue;
					}
					ipAddress = csvArry[ipIndex].trim();
					displayName = (displayIndex <= 1) ? csvArry[displayIndex].trim() : "";
					if ((ipAddress == null) || (ipAddress.equals("")) || (displayName == null) || (displayName.equals(""))) {
						OpManagerLogger.printLog(1,
								"UpdateDeviceDisplayName:: IpAddress/DisplayName is null or empty : IpAddress: " + ipAddress
								+ " ," + "DisplayName: " + displayName);
						continue;
					}
					// A single unsafe IP or display name rejects the whole file, and nothing is
					// updated.
					if (util.isHTMLContentPresent(ipAddress) || util.isJSEventExist(ipAddress)) {
						params.resp.prop.put("param1", "\\/:*?\"<>|%#&");
						params.resp.prop.put("param2", NmsUtil.GetString("webclient.topo.actions.deviceinfo.ipaddress"));
						msg = getResponseData(params.resp, 5007);
						AuditUtil.getInstance().addAuditEntry(module, msg);
						params.resp.sendResponse(response, msg);
						return;
					} else {
						if (util.isHTMLContentPresent(displayName) || util.isJSEventExist(displayName, true) || !dbUtil.isValidQuery(displayName, true)) {
							msg = MessageFormat.format((NmsUtil.GetString("webclient.vulnerable.content.ispresent")),
									NmsUtil.GetString("webclient.map.actions.displayname"));
							AuditUtil.getInstance().addAuditEntry(module, msg);
							params.resp.sendResponse(response, params.resp.getErrorResponse(5000, msg));
							return;
						} else {
							csvDevices.put(ipAddress, displayName);
						}
					}
				}
			}
		}
		// The update runs on its own thread, so the "in progress" response is sent before any name
		// has changed. Errors from the thread itself are not reported back to the caller.
		try {
			DisplayNameUpdater displayNameUpdater = new DisplayNameUpdater(devicesArray, csvDevices, type);
			new Thread(displayNameUpdater).start();
		} catch (Exception e) {
			OpManagerLogger.printErr(1,
					"UpdateDeviceDisplayName:: Error occured while trying to update display name for devices.", e);
		}
		msg = NmsUtil.GetString("webclient.module.updateDeviceName.inProgress");
		AuditUtil.getInstance().addAuditEntry(module, msg);
		params.resp.sendResponse(response, params.resp.generateResponse(msg));
	}
	/**
	 * API to get the interface discovery rule properties as JSON.
	 * @param params see #APIRequestParams
	 * @param request see #HttpServletRequest
	 * @param response see #HttpServletResponse
	 * @throws Exception throws if exception occurs during the process of getting Discovery rule properties
	 */
	public void getInterfaceDiscoveryRuleProps(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
		Map criteriaMap = InterfaceDiscoveryUtil.getInstance().getIntfDiscCriteriaProps();
		params.resp.sendResponse(response, util.mapToJSON(criteriaMap));
	}

}
