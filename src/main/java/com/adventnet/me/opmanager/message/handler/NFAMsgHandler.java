/*
 * Decides whether each flow-analysis notice is shown for a request, fills its placeholders from
 * live data and records a dismissal. modifyMsgProperty is called once per candidate message with a
 * dataMap that persists across those calls: it returns false to suppress a message, and it stores
 * the first accepted name under "firstMessage", which later calls test against
 * MessagingUtil.isImpMessage. formatFosMessage and encodePathSegment build the content for
 * failover and snapshot messages. closeMessage can set the static MessagingUtil.showNCMMessages
 * flag that modifyMsgProperty reads for NCM-related messages.
 */
package com.adventnet.me.opmanager.message.handler;

import com.adventnet.me.opmanager.message.MessageProvider;
import com.adventnet.me.opmanager.message.MsgHandler;
import com.adventnet.me.opmanager.message.cache.MessageCache;
import com.adventnet.me.opmanager.message.cache.beans.MsgContent;
import com.adventnet.me.opmanager.server.util.UserUtil;
import com.adventnet.netflow.api.ApiDBUtil;
import com.adventnet.netflow.dbutils.PortCheckerUtil;
import com.adventnet.netflow.help.HelpUtil;
import com.adventnet.netflow.help.MessagingUtil;
import com.adventnet.nfaee.util.NFAEEUtil;
import com.adventnet.nms.util.NmsUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class NFAMsgHandler extends MsgHandler
{

    /**
     * Returns true to show msg, possibly with its content rewritten, and false to suppress it.
     * Messages not named in the switch get only the shared checks before and after it.
     */
    @Override
    public boolean modifyMsgProperty(MsgContent msg, Map<String, Object> dataMap,
            HttpServletRequest request) throws Exception
    {
        // Empty defaults, because each case fills only the values it needs.
        String objectString = "";
        String snapType = "";
        String devID = "";
        // Only the snapshot ACL / service policy / add-to-NCM messages depend on NCM visibility
        boolean checkNCMVisibility = false;
        // After an important message has been accepted into this dataMap, every later message is
        // suppressed.
        if (dataMap.containsKey("firstMessage")) {
            String messageName = (String) dataMap.get("firstMessage");
            if (MessagingUtil.getInstance().isImpMessage(messageName)) {
                return false;
            }
        }
        // The license check runs before any per-message work, so a message hidden by licensing
        // never reads request data.
        if (MessagingUtil.getInstance().checkLicenseAndHideMessage(msg.getMsgName())) {
            return false;
        }
        // A null collOpt means the parameter is absent. Several cases treat that like "-1", and
        // others treat it as a value different from "-1".
        String collOpt = request.getParameter("collOpt");
        switch (msg.getMsgName()) {
        case "NFA_Devices_Listener_Port_Is_Occupied":
                objectString = MessagingUtil.getInstance().getUnAvailablePorts();
                // An empty list means there is nothing to report, so the message is suppressed
                // rather than shown with a blank placeholder.
                if (objectString.equals("")) {
                    return false;
                }
                // The stored content is a String.format pattern, so its specifiers must match the
                // arguments supplied here.
                msg.setMsgContent(String.format(msg.getMsgContent(), objectString));
                break;
            case "NFA_Devices_Listener_Port_Is_Blocked":
                // The same port is passed twice to fill two separate specifiers in the template.
                msg.setMsgContent(String.format(msg.getMsgContent(),
                        PortCheckerUtil.getNetFlowPort(), PortCheckerUtil.getNetFlowPort()));
                break;
            case "NFA_Device_Snapshot_ACL":
            case "NFA_Device_Snapshot_Service_Policy":
                // These two messages keep their content unchanged and only take the NCM visibility
                // checks below.
                checkNCMVisibility = true;
                break;
            case "NFA_Device_Snapshot_NBAR":
                snapType = request.getParameter("snapType");
                devID = request.getParameter("devID");
                // When either parameter is missing, the message is still shown with its template
                // unformatted. With snapType "a b" and devID "5", the link becomes
                // index.jsp#/Inventory/Snapshot/a+b/5/NBARConfig.
                if (snapType != null && devID != null) {
                    objectString = "index.jsp#/Inventory/Snapshot/" + encodePathSegment(snapType) + "/"
                            + encodePathSegment(devID) + "/NBARConfig";
                    msg.setMsgContent(String.format(msg.getMsgContent(), objectString));
                }
                break;
            case "NFA_Device_Snapshot_CBQoS":
                snapType = request.getParameter("snapType");
                devID = request.getParameter("devID");
                if (snapType != null && devID != null) {
                    objectString = "index.jsp#/Inventory/Snapshot/" + encodePathSegment(snapType) + "/"
                            + encodePathSegment(devID) + "/CBQoSConfig";
                    msg.setMsgContent(String.format(msg.getMsgContent(), objectString));
                }
                break;
            case "NFA_Device_Snapshot_Add_To_NCM":
                snapType = request.getParameter("snapType");
                devID = request.getParameter("devID");
                if (snapType != null && devID != null) {
                    objectString = "index.jsp#/Inventory/Snapshot/" + encodePathSegment(snapType) + "/"
                            + encodePathSegment(devID) + "/AddToNCM";
                    msg.setMsgContent(String.format(msg.getMsgContent(), objectString));
                    // Unlike the ACL and service policy cases, the NCM checks apply here only when
                    // both parameters were supplied.
                    checkNCMVisibility = true;
                }
                break;
            case "NFA_Bcp_Down":
                objectString = MessagingUtil.getInstance().getBcpErrorString();
                if (objectString.equals("")) {
                    return false;
                }
                msg.setMsgContent(String.format(msg.getMsgContent(), objectString));
                break;
            case "NFA_Devices_Associate_SNMP":
                if (!MessagingUtil.getInstance().showAssociateSNMP(request)) {
                    return false;
                }
                // collOpt "-1" hides this message. Any other value, or none, leaves it visible if
                // SNMP association applies.
                if (collOpt != null && collOpt.equals("-1")) {
                    return false;
                }
                break;
            case "NFA_Associate_SNMP":
                if (collOpt != null && collOpt.equals("-1")) {
                    return false;
                }
                objectString = MessagingUtil.getInstance().getassociateSNMPDevices(request);
                if (objectString.equals("")) {
                    return false;
                }
                msg.setMsgContent(String.format(msg.getMsgContent(), objectString));
                break;
            case "NFA_DE_Fos_Collector_VIP_Failed":
                // Outside the enterprise edition, the message is also passed to
                // MessageProvider.hideMessageForAction before being suppressed for this request.
                if (!NFAEEUtil.getInstance().isEnterpriseEdition()) {
                    MessageProvider.getInstance().hideMessageForAction(msg.getMsgName());
                    return false;
                }
                // With true, only the first row's VIP is listed, while collector names from every
                // row are joined.
                objectString = formatFosMessage(
                        msg,
                        MessagingUtil.getInstance().getCollectorFosFailed(), true);
                // A null result means no failover failures were reported.
                if (objectString == null) {
                    return false;
                }
                msg.setMsgContent(objectString);
                break;
            case "NFA_DE_Fos_Central_VIP_Failed":
                if (!NFAEEUtil.getInstance().isReportingServer()) {
                    MessageProvider.getInstance().hideMessageForAction(msg.getMsgName());
                    return false;
                }
                objectString = formatFosMessage(msg,
                        MessagingUtil.getInstance().getCentralFosFailed(), false);
                if (objectString == null) {
                    return false;
                }
                msg.setMsgContent(objectString);
                break;
            case "NFA_Devices_Export_Flow_Only":
            case "NFA_Devices_Export_Flow_Opm":
            case "NFA_Devices_Export_Flow":
                // The export-flow hints disappear once any flow device, or a WLC device for the
                // device variants, exists for the request.
                if (MessagingUtil.getInstance().isDevicePresent(request)
                        || MessagingUtil.getInstance().isWLCDevicePresent(request)) {
                    return false;
                }
                break;
            case "NFA_Interfaces_Export_Flow":
                if (MessagingUtil.getInstance().isDevicePresent(request)) {
                    return false;
                }
                break;
            case "NFA_Controller_Export_Flow_WLC_Device":
                if (MessagingUtil.getInstance().isWLCDevicePresent(request)) {
                    return false;
                }
                break;
            case "NFA_Devices_Configure_Device_Group":
            case "NFA_Devices_Configure_Interface_Group":
            case "NFA_Controller_Configure_Device_Group":
            case "NFA_Configure_Interface_Group":
            case "NFA_Controller_Configure_SSID_Group":
            case "NFA_Configure_SSID_Group":
            case "NFA_Configure_Access_Point_Group":
            case "NFA_Controller_Configure_Access_Point_Group": 
                // Group configuration messages are not shown on a collector server.
                if (NFAEEUtil.getInstance().isCollectorServer()) {
                    MessageProvider.getInstance().hideMessageForAction(msg.getMsgName());
                    return false;
                }
                break;
            case "NFA_No_Flow_Received":
                // When internal collection is allowed, these no-flow and link-down notices are
                // suppressed before any interface list is fetched.
                if (NFAEEUtil.getInstance().allowForInternalColl()) {
                    return false;
                }
                objectString = MessagingUtil.getInstance().getNoFlowHashInterfaces();
                if (objectString.equals("")) {
                    return false;
                }
                msg.setMsgContent(String.format(msg.getMsgContent(), objectString));
                break;
            case "NFA_Incorrect_Flow_Format_Received":
                objectString = HelpUtil.getInstance().getFlowErrorDevices();
                if (objectString.equals("")) {
                    return false;
                }
                msg.setMsgContent(String.format(msg.getMsgContent(), objectString));
                break;
            case "NFA_Time_is_not_in_Sync":
                objectString = MessagingUtil.getInstance().getTimeUnSyncDevices();
                if (objectString.equals("")) {
                    // Unlike the other empty-list cases, an empty list here also calls
                    // hideMessageForAction.
                    MessageProvider.getInstance().hideMessageForAction(msg.getMsgName());
                    return false;
                }
                msg.setMsgContent(String.format(msg.getMsgContent(), objectString));
                break;
            case "NFA_Link_is_Down" :
                if (NFAEEUtil.getInstance().allowForInternalColl()) {
                      return false;
                }
                objectString = MessagingUtil.getInstance().getLinkDownHashInterfaces();
                if (objectString.equals("")) {
                    return false;
                }
                msg.setMsgContent(String.format(msg.getMsgContent(), objectString));
                break;
            case "NFA_Vector_Wise_Down" :
                objectString = MessagingUtil.getInstance().getVectorWiseErrorString();
                if (objectString.equals("")) {
                    return false;
                }
                msg.setMsgContent(String.format(msg.getMsgContent(), objectString));
                break;
            case "NFA_Configure_Interface_Group_Alert":
            case "NFA_Configure_Link_Down_Alert":
            case "NFA_Configure_No_Flow_Alert":
            case "NFA_Configure_Alert_Profile":
            case "NFA_Configure_Application_Mapping":
            case "NFA_Configure_Application_Alert":
            case "NFA_Configure_DSCP_Mapping":
            case "NFA_Configure_DSCP_Alert":
            case "NFA_Configure_IP_Group":
            case "NFA_Devices_Configure_Link_Down_Alert":
            case "NFA_Devices_Configure_No_Flow_Alert":
            case "NFA_Devices_Configure_Alert_Profile":
            case "NFA_Devices_Configure_Application_Mapping":
            case "NFA_Interface_Snapshot_Custom_App_Mapping":
            case "NFA_Configure_Top_Sites_Mapping":
            case "NFA_Configure_IP_Group_Between_Sites":
            case "NFA_Configure_IP_Group_Alert":
            case "NFA_Configure_Application_Group":
            case "NFA_Configure_DSCP_Group":
            case "NFA_Devices_Configure_IP_Group": 
                // These configuration messages are shown only when collOpt is absent or "-1", and
                // never on a collector server.
                if (collOpt != null && !collOpt.equals("-1")) {
                    return false;
                }
                if (NFAEEUtil.getInstance().isCollectorServer()) {
                    MessageProvider.getInstance().hideMessageForAction(msg.getMsgName());
                    return false;
                }
                break;
            case "NFA_Devices_Configure_Api_Report":
            case "NFA_Configure_Network_Mapping":
            case "NFA_Devices_Configure_User_Management_users":
                if (collOpt != null && !collOpt.equals("-1")) {
                    return false;
                }
                break;
        }
        // NCM-related messages need both the static showNCMMessages flag and the NCM module being
        // visible to the user.
        if (checkNCMVisibility) {
            MessagingUtil.getInstance();
            if (!MessagingUtil.showNCMMessages) {
                return false;
            }
            boolean isNCMVisible = UserUtil.getInstance().isModuleVisible(
                    "isNCMVisible");
            if (!isNCMVisible) {
                return false;
            }
        }

        // Only the first accepted message is recorded, so later accepted messages do not replace
        // it.
        if (!dataMap.containsKey("firstMessage")) {
            dataMap.put("firstMessage", msg.getMsgName());
        }
        return true;
    }

    /**
     * Records that a message was closed. The hide is keyed by the user id resolved from the
     * request's apiKey parameter.
     */
    @Override
    public void closeMessage(Long userId, String pageName, Long msgId, HttpServletRequest request)
    {
        // A null id is ignored, so no cache lookup occurs.
        if (msgId == null) {
            return;
        }
        MsgContent msg = MessageCache.getInstance().getMsgContent(msgId);
        // Closing the API report message sets the static flag to true, which lets the NCM snapshot
        // messages pass the check in modifyMsgProperty for every later request.
        if(msg.getMsgName().equals("NFA_Devices_Configure_Api_Report")) {
            MessagingUtil.getInstance();
            MessagingUtil.showNCMMessages = true;
        }
        MessagingUtil.getInstance().hideMessage(
                ApiDBUtil.getInstance().getuID(request.getParameter("apiKey")), msg.getMsgName());
    }

    
    /**
     * Form-encodes a value as UTF-8 so a "/" becomes "%2F" and a space becomes "+", which keeps
     * the value inside one segment of the hash route.
     */
    private String encodePathSegment(String value) throws UnsupportedEncodingException
    {
        return URLEncoder.encode(value, "UTF-8");
    }

    /**
     * Each row of failedFos holds a collector name at index 0 and a VIP at index 1. A non-null
     * array is expected to have at least one row, because row 0 is read without a check.
     */
    private String formatFosMessage(MsgContent msg , String[][]failedFos,boolean isSameCentralVip){

        if(failedFos == null){
            return null;
        }
        StringBuilder colName = new StringBuilder(failedFos[0][0]);
        StringBuilder vip = new StringBuilder(failedFos[0][1]);
        // With rows {"c1","v1"} and {"c2","v2"}, the names become "c1, c2". The VIP is "v1, v2"
        // when isSameCentralVip is false and "v1" when it is true.
        for(int i = 1 ;i<failedFos.length;i++){
            colName.append(", ").append(failedFos[i][0]);
            if(!isSameCentralVip) {
                vip.append(", ").append(failedFos[i][1]);
            }
        }
        // A central failure with more than one row uses a separate plural resource string instead
        // of the message's own template.
        if("NFA_DE_Fos_Central_VIP_Failed".equalsIgnoreCase(msg.getMsgName()) && failedFos.length > 1){
            return MessageFormat.format(NmsUtil.GetString("nfa.messagingfw.content.defoscentralvipfailed.multiple"), colName.toString(), vip.toString());
        }
        // These templates use MessageFormat placeholders {0} for names and {1} for VIPs, not the
        // String.format specifiers used by the other cases.
        return MessageFormat.format(msg.getMsgContent(), colName.toString(), vip.toString());
    }
}
