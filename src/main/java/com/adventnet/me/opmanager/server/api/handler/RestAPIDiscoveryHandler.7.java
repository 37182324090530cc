package com.adventnet.me.opmanager.server.api.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.me.opmanager.server.api.APIRequestParams;
import com.adventnet.me.opmanager.server.api.APIResponse;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.eventdb.TrapUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

/**
 * REST handler for discovery requests. getResponseData turns a numeric response code into a
 * message for the client. Codes not listed there still reach getErrorResponse, with a null
 * message.
 */
public class RestAPIDiscoveryHandler extends DefaultAPIHandler {

	/**
	 * Stores the IPMI address for a monitored device as one CONFIGIPMI row keyed by the device's
	 * MOID. It inserts the row when none exists and overwrites the address otherwise. Each
	 * validation failure sends its response and returns before any database write.
	 */
	public void updateIPMIDetails(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
		String nameOfTheMO = request.getParameter("deviceName");
		String ipmiIpAddress = request.getParameter("ipmiIP");
		// A missing parameter (null) and an empty one ("") get separate codes, 5003 and 5006. Both
		// codes read the offending name from the "params" key.
		if (nameOfTheMO == null) {
			params.resp.prop.put("params", "deviceName");
			params.resp.sendResponse(response, getResponseData(params.resp, 5003));
			return;
		} else if ("".equals(nameOfTheMO)) {
			params.resp.prop.put("params", "deviceName");
			params.resp.sendResponse(response, getResponseData(params.resp, 5006));
			return;
		}
		// The device must exist before the IPMI address is checked. A request with an unknown
		// device and no ipmiIP therefore reports the device first.
		OpManagerObject obj = util.getMO(nameOfTheMO);
		if (obj == null) {
			// Code 5009 formats its message from the "param" key, not "params". Putting the name
			// under "params" here would leave the placeholder unfilled.
			params.resp.prop.put("param", "deviceName");
			params.resp.sendResponse(response, getResponseData(params.resp, 5009));
			return;
		}
		if (ipmiIpAddress == null) {
			params.resp.prop.put("params", "ipmiIP");
			params.resp.sendResponse(response, getResponseData(params.resp, 5003));
			return;
		} else if ("".equals(ipmiIpAddress)) {
			params.resp.prop.put("params", "ipmiIP");
			params.resp.sendResponse(response, getResponseData(params.resp, 5006));
			return;
		}
		Properties moProp = obj.getProperties();
		moProp.getProperty("ipAddress");
		// The row is keyed by the numeric MOID resolved from the name, not by the name itself.
		long moid = MODBUtil.getInstance().getMoID(nameOfTheMO);
		// Fetches the existing CONFIGIPMI rows for this MOID. The final 0 is the comparison
		// operator passed to Criteria.
		DataObject dataObject = DataAccess.get("CONFIGIPMI", new Criteria(new Column("CONFIGIPMI", "MOID"), Long.valueOf(moid), 0));
		Row row;
		// No existing row means insert, and the success message then says the address was saved.
		// When a row exists, only IPADDRESS is rewritten and the message says it was updated.
		if (dataObject.isEmpty()) {
			row = new Row("CONFIGIPMI");
			row.set("MOID", Long.valueOf(moid));
			row.set("IPADDRESS", ipmiIpAddress);
			dataObject.addRow(row);
			DataAccess.add(dataObject);
			params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.api.ipmi.ipaddress.save")));
		} else {
			// getRow returns one CONFIGIPMI row from the result. If more than one row matched this
			// MOID, only that row is changed.
			row = dataObject.getRow("CONFIGIPMI");
			row.set("IPADDRESS", ipmiIpAddress);
			dataObject.updateRow(row);
			DataAccess.update(dataObject);
			params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.api.ipmi.ipaddress.update")));
		}
		// Reloads the trap-device cache after the write so the new address takes effect there.
		// This runs only when the insert or update did not throw.
		TrapUtil.getInstance().loadTrapDevicesCache();
	}	

	/**
	 * Maps a response code to a client message. Some success codes return a plain generated
	 * response straight away. Every other code builds msg and falls through to getErrorResponse.
	 */
	protected String getResponseData(final APIResponse resp, final int respCode) {
		String msg = null;
		// Parameterised messages take their arguments from resp.prop, so the caller must fill the
		// matching key before calling. For example, 5003 and 5006 read "params", 5009 reads
		// "param", 5007 and 5008 read "param1" and "param2", and most device codes read
		// "deviceName". A key that was never set leaves a null in the formatted text.
		switch (respCode) {
			// These cases return early. They skip getErrorResponse and are sent as normal,
			// non-error responses.
			case 3013:
				return resp.generateResponse(NmsUtil.GetString("webclient.interface.rediscovery.succmessage"));
			case 3014:
				return resp.generateResponse(NmsUtil.GetString("webclient.interface.rediscovery.failmessage"));
			case 3001:
				return resp.generateResponse(NmsUtil.GetString("webclient.api.deletedevice.success"));
			case 3003:
				return resp.generateResponse(NmsUtil.GetString("webclient.api.bv.adddevice.success"));
			case 3004:
				return resp.generateResponse(NmsUtil.GetString("webclient.api.gm.adddevice.success"));
			case 3005:
				return resp.generateResponse(NmsUtil.GetString("webclient.api.np.adddevice.success"));
			case 3007:
				return resp.generateResponse(NmsUtil.GetString("webclient.api.bv.addbv.addsuccess"));
			case 3061:
				return resp.generateResponse(NmsUtil.GetString("webclient.api.bv.removedevice.success"));
			case 3063:
				msg = NmsUtil.GetString("webclient.bv.rmdevice.failed");
				break;
            case 5135:
                msg = NmsUtil.GetString("webclient.topo.addnode.failure.strayentries");
                break;
            case 5132:
    			msg = MessageFormat.format(NmsUtil.GetString("webclient.api.bv.adddevice.alreadyexists"),resp.prop.get("deviceName"));
    			break;
            case 7006:
    			msg = NmsUtil.GetString("webclient.audit.adddevice.networkip");
    			break;
            case 5127:
    			msg = NmsUtil.GetString("webclient.api.adddevice.failed");
    			break;
            case 5121:
				msg = NmsUtil.GetString("webclient.api.adddevice.invalidip");
				break;
			case 5122:
				msg = NmsUtil.GetString("webclient.api.adddevice.networkipnotallowed");
				break;
			case 5123:
				msg = NmsUtil.GetString("webclient.api.adddevice.alreadyexist");
				break;
			case 5120:
				msg = NmsUtil.GetString("webclient.api.wlcdevice.snmp.crednotexist");
				break;
            case 15210:
            	msg = NmsUtil.GetString("webclient.bv.connectnow.notdiscoverd");
            	break;
			case 5152:
				msg = MessageFormat.format(NmsUtil.GetString("webclient.api.np.adddevice.invalidcriteria"), resp.prop.get("criteria"));
				break;
			case 5153:
				msg = MessageFormat.format(NmsUtil.GetString("webclient.api.np.adddevice.nocriteriagiven"), resp.prop.get("criteria"));
				break;
			case 5003:
				msg = MessageFormat.format(NmsUtil.GetString("webclient.api.parametermissing"), resp.prop.get("params"));
				break;
			case 5006:
				msg = MessageFormat.format(NmsUtil.GetString("webclient.api.parameterempty"), resp.prop.get("params"));
				break;				
			case 5007:
				msg = MessageFormat.format(NmsUtil.GetString("webclient.api.unsupportedchars"), resp.prop.get("param1"), resp.prop.get("param2"));
				break;
			case 5008:
				msg = MessageFormat.format(NmsUtil.GetString("webclient.api.parameterlengthexceed"), resp.prop.get("param1"), resp.prop.get("param2"));
				break;
			case 5009:
				msg = MessageFormat.format(NmsUtil.GetString("webclient.api.parameterinvalidvalue"), resp.prop.get("param"));
				break;		
			case 5011:
				msg = MessageFormat.format(NmsUtil.GetString("webclient.api.parametervaluenotexists"), resp.prop.get("categoryName"));
				break;
			case 5050:
				msg = NmsUtil.GetString("webclient.general.noprivilege");
				break;
			case 5052:
				msg = MessageFormat.format(NmsUtil.GetString("webclient.api.opmanager.deviceduplicated"), resp.prop.get("deviceName"));
				break;
			case 5051:
				msg = MessageFormat.format(NmsUtil.GetString("webclient.api.opmanager.devicenotexist"), resp.prop.get("deviceName"));
				break;
			case 5053:
				msg = MessageFormat.format(NmsUtil.GetString("webclient.map.notexists"), NmsUtil.GetString("webclient.wf.category.device"));
				break;
			case 7000:
				msg = MessageFormat.format(NmsUtil.GetString("webclient.addDevice.notreachable.errorMsg"), resp.prop.get("deviceName"));
				break;
			case 5126:
				msg = MessageFormat.format(NmsUtil.GetString("webclient.api.adddevice.crednotexist"), resp.prop.get("credName"));
				break;
			case 5128:
				msg = MessageFormat.format(NmsUtil.GetString("webclient.api.adddevice.categorynotexist"), resp.prop.get("deviceType"));
				break;				
			case 5129:
				msg = MessageFormat.format(NmsUtil.GetString("webclient.api.wlcdevice.modelnotexist"), resp.prop.get("wlcModel"));
				break;
			case 5130:
				msg = MessageFormat.format(NmsUtil.GetString("webclient.api.wlcdevice.modelmismatch"), resp.prop.get("wlcModel"));
				break;
			case 5131:
				msg = MessageFormat.format(NmsUtil.GetString("webclient.api.bv.adddevice.bvnotexist"), resp.prop.get("bvName"));
				break;
			case 5380:
				msg = NmsUtil.GetString("webclient.api.discovery.csv.invalid");
				break;
			case 5203:
				msg = NmsUtil.GetString("webclient.discovery.nocredential.error");
				break;
			case 5200:
				return resp.generateResponse(NmsUtil.GetString("webclient.api.discovernetwork.success"));
			case 3060:
				return resp.generateResponse(NmsUtil.GetString("webclient.api.deletebv.success"));
			case 5157:
				msg = NmsUtil.GetString("webclient.api.bv.addbv.addfailed");
				break;
			case 5156:
				msg = NmsUtil.GetString("webclient.api.bv.addbv.alreadyexist");
				break;
			case 5141:
				msg = MessageFormat.format(NmsUtil.GetString("webclient.api.gm.adddevice.alreadyexists"), resp.prop.get("deviceName"));
				break;
			case 5142:
				msg = NmsUtil.GetString("webclient.api.gm.adddevice.failed");
				break;
			case 5151:
				msg = MessageFormat.format(NmsUtil.GetString("webclient.api.np.adddevice.profilenotexist"), resp.prop.get("profileName"));
				break;				
			case 5133:
				msg = NmsUtil.GetString("webclient.api.wlcdevice.wrongcredential");
				break;
			case 5376:
				return resp.generateResponse(NmsUtil.GetString("webclient.api.networkdiscovery.progress"));
			case 5900:
				msg = NmsUtil.GetString("webclient.api.freeEdition.block.wlc");
				break;
			case 5500:
				msg = NmsUtil.GetString("webclient.api.xml.blockedurl.standardedition");
				break;
			case 5800:
				msg = NmsUtil.GetString("webclient.api.xml.blockedurl.liteedition");
				break;
			case 5375:
				msg = NmsUtil.GetString("webclient.api.admin.intfdiscovery.notallowedmsg");
				break;
			case 5274:
				// This message is taken verbatim from the "resultMsg" property rather than looked
				// up by key. The caller is responsible for its wording.
				msg = (String) resp.prop.get("resultMsg");
				break;
			case 5242:
				msg = MessageFormat.format(NmsUtil.GetString("webclient.map.layer2.seed.credentialfailed"), resp.prop.get("mapName"));
				break;
			case 5412:
				msg = NmsUtil.GetString("webclient.map.storage.disk.length.exceeds");
				break;
			case 5183:
				msg = MessageFormat.format(NmsUtil.GetString("webclient.api.layer2.mapnotexists"), resp.prop.get("mapName"));
				break;
			case 5184:
				msg = MessageFormat.format(NmsUtil.GetString("webclient.api.layer2.mapalreadyexists"), resp.prop.get("mapName"));
				break;
			case 5185:
				msg = NmsUtil.GetString("webclient.api.layer2.deletemapfailed");
				break;
			case 5186:
				msg = NmsUtil.GetString("webclient.api.layer2.notarouter");
				break;
			case 5187:
				msg = MessageFormat.format(NmsUtil.GetString("webclient.api.layer2.mapping.notexist"), resp.prop.get("mapName"));
				break;
			case 3015:
				return resp.generateResponse(NmsUtil.GetString("webclient.api.layer2.addmapsuccess"));
			case 3016:
				return resp.generateResponse(NmsUtil.GetString("webclient.api.layer2.deletemapsuccess"));
			case 3017:
				return resp.generateResponse(NmsUtil.GetString("webclient.api.layer2.editmapsuccess"));
			case 3018:
				msg = NmsUtil.GetString("webclient.api.layer2.editmapfailed");
				break;
			case 5124:
				msg = NmsUtil.GetString("webclient.admin.addnode.error.notreachable");
				break;
			case 5125:
				msg = NmsUtil.GetString("webclient.admin.addnode.error.notexist");
				break;
			case 5276:
				msg = NmsUtil.GetString("webclient.vimonitor.topo.err.credential");
				break;
			case 5280:
				msg = NmsUtil.GetString("webclient.virtual.hyperv.credential.failed");
				break;
			case 5281:
				msg = NmsUtil.GetString("webclient.virtual.hyperv.nocred");
				break;
			case 5282:
				msg = NmsUtil.GetString("webclient.nutanix.discovery.err.credential");
				break;
			case 5284:
				msg = NmsUtil.GetString("webclient.nutanix.discovery.err.proxy");
				break;
			case 5374:
				msg = NmsUtil.GetString("webclient.api.admin.csvdiscovery.notallowedmsg");
				break;
			case 7010:
				msg = MessageFormat.format(NmsUtil.GetString("webclient.api.adddevice.broadcastipnotallowed"), resp.prop.get("deviceName"));
				break;
			case 7007:
				msg = NmsUtil.GetString("webclient.api.adddevice.timeout");
				break;
			case 7008:
				msg = NmsUtil.GetString("webclient.api.admin.discoverdevice.initiated");
				break;
			case 5600:
				msg = NmsUtil.GetString("webclient.api.ipmi.nocredential");
				break;
			case 5601:
				msg = NmsUtil.GetString("webclient.api.ipmi.wrongcredential");
				break;
			case 5602:
				msg = MessageFormat.format(NmsUtil.GetString("webclient.api.ipmi.vendormismatch"), resp.prop.get("vendor"));
				break;
			case 5603:
				msg = MessageFormat.format(NmsUtil.GetString("webclient.api.ipmi.vendorinvalid"), resp.prop.get("vendor"));
				break;
			case 8101:
				msg = MessageFormat.format(NmsUtil.GetString("webclient.api.deploy.agent.intfexist"), resp.prop.get("deviceName"));
				break;				
			case 8102:
				msg = MessageFormat.format(NmsUtil.GetString("webclient.api.deploy.agent.failstale"), resp.prop.get("deviceName"));
               	break;
			case 8103:
            	msg = MessageFormat.format(NmsUtil.GetString("webclient.api.deploy.agent.failure.vhost"), resp.prop.get("deviceName"));
            	break;
			case 8104:
				// Agent deploy success, like 8112, returns a non-error response even though it is
				// formatted with the device name.
				return resp.generateResponse(MessageFormat.format(NmsUtil.GetString("webclient.api.deploy.agent.success"), resp.prop.get("deviceName")));
			case 8105:
				msg = NmsUtil.GetString("webclient.api.deploy.agent.notexist");
				break;
			case 8106:
				msg = NmsUtil.GetString("webclient.api.deploy.agent.configupdate");
				break;
			case 8107:
				msg = MessageFormat.format(NmsUtil.GetString("webclient.api.deploy.agent.alreadyexist"), resp.prop.get("deviceName"));
				break;
			case 8108:
				msg = MessageFormat.format(NmsUtil.GetString("webclient.api.deploy.agent.needupgrade"), resp.prop.get("deviceName"));
				break;
			case 8109:
				msg = MessageFormat.format(NmsUtil.GetString("webclient.api.deploy.agent.diffserver"), resp.prop.get("deviceName"));
				break;
			case 8110:
				msg = MessageFormat.format(NmsUtil.GetString("webclient.api.deploy.agent.failure"), resp.prop.get("deviceName"));
				break;
			case 8112:
				return resp.generateResponse(MessageFormat.format(NmsUtil.GetString("webclient.api.deploy.agent.device.alreadyexist"), resp.prop.get("deviceName")));
			case 8113:
				msg = NmsUtil.GetString("webclient.api.agent.checksum.failure");
				break;
			case 60006:
				msg = MessageFormat.format(NmsUtil.GetString("webclient.api.deploy.agent.failure.credential"), resp.prop.get("deviceName"));
				break;
			case 60009:
				msg = MessageFormat.format(NmsUtil.GetString("webclient.api.deploy.agent.failure.access"), resp.prop.get("deviceName"));
				break;
			case 60008:
				msg = MessageFormat.format(NmsUtil.GetString("webclient.api.deploy.agent.failure.storage"), resp.prop.get("deviceName"));
				break;
			case 60005:
				msg = MessageFormat.format(NmsUtil.GetString("webclient.api.deploy.agent.failure.networkpath"), resp.prop.get("deviceName"));
				break;
			case 60007:
				msg = MessageFormat.format(NmsUtil.GetString("webclient.api.deploy.agent.failure.networkprovider"), resp.prop.get("deviceName"));
				break;
			case 8114:
				msg = NmsUtil.GetString("webclient.api.deploy.agent.filenotfound");
				break;
			// For an unlisted code, msg stays null and the code is still passed to
			// getErrorResponse.
			default:
				break;
		}
		return resp.getErrorResponse(respCode, msg);
	}
	
	// Collects the first comma-separated column of every line in the uploaded files; null when nothing was read
	private List getDevicesList(final HttpServletRequest request) {
		// Lines from every uploaded file are appended in order to this one list. Duplicates are
		// kept.
		final List toRet = new ArrayList();
		try{
			BufferedReader buff = null;
			FileItemFactory factory = new DiskFileItemFactory();
			ServletFileUpload upload = new ServletFileUpload(factory);
			// Parses the whole multipart body. File parts go through a DiskFileItemFactory, which
			// may keep large uploads in temporary files.
			List list = upload.parseRequest(request);
			Iterator iter = list.iterator();
			while(iter.hasNext()) {
				FileItem item = (FileItem) iter.next();
				// Ordinary form fields are skipped; only uploaded file content is read.
				if(!item.isFormField()) {
					// The reader uses the platform default charset, so non-ASCII names depend on
					// the server's locale.
					buff = new BufferedReader(new InputStreamReader(item.getInputStream()));
					String line = "";
					while((line = buff.readLine()) != null){						
						toRet.add(line.split(",")[0]);						
					}
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		// Returning null instead of an empty list lets callers treat "no upload" and "nothing
		// read" as the same case with one null check.
		if(toRet.isEmpty()){
			return null;
		}
		return toRet;
	}
	
}
