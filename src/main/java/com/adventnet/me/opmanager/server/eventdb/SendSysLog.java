/*
 * Sends an alert as a syslog message over UDP. setProperties reads the target host, port,
 * facility, severity and a newline-separated list of message variables into varArr, so it must run
 * before runAction, because varArr is null until then. runAction substitutes each variable from
 * the alert, joins the results with commas and resolves severity 9 to a per-alert value through
 * SysLogProcessUtil. It then formats the message with the device IP and passes it to
 * sendSysLogNotification. Failures set the alert notes and call addErrorLog.
 */
package com.adventnet.me.opmanager.server.eventdb;

import com.adventnet.management.log.LogMgr;
import com.adventnet.management.log.LogUser;
import com.adventnet.me.opmanager.server.syslog.SysLogProcessUtil;
import com.adventnet.nms.alertdb.Alert;
import com.adventnet.nms.eventdb.FilterAction;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.server.util.OpmVariables;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Map;
import java.util.Properties;

/**
 * Sends Sys Log notification
 */
public class SendSysLog extends FilterAction {

    /**
     * These defaults last only until setProperties, which reads each key without a default, so a
     * missing key becomes null.
     */
    private String host = "localhost";    //No I18N
    private String port = "514";          //No I18N
    private String facility = "1";        //No I18N
    private String severity = "5";        //No I18N
    private String variables = "";        //No I18N
    String[] varArr;
    private LogUser notificationLogs = LogMgr.getLogUser("NOTIFLOGS"); // No I18N
    private TopoAPI topoAPI = null;

    public void setProperties(Properties p) {
        host = p.getProperty("sysLogHost");    //No I18N
        port = p.getProperty("sysLogPort");    //No I18N
        facility = p.getProperty("facility");  //No I18N
        severity = p.getProperty("severity");  //No I18N
        variables = p.getProperty("variables");//No I18N
        // Only profileID has a fallback, "-1", when the key is missing.
        profileID = p.getProperty("profileID", "-1"); //No I18N
        profileName = p.getProperty("name");
        name = p.getProperty("type");
        // Splits on newlines, e.g. "a\nb" gives ["a","b"]; a missing "variables" key makes this
        // throw a NullPointerException.
        varArr = variables.split("\\n"); //No I18N
    }

    /**
     * The export omits profileID, which setProperties reads.
     */
    public Properties getProperties() {
        Properties p = new Properties();
        p.setProperty("sysLogHost", host);           //No I18N
        p.setProperty("sysLogPort", port);           //No I18N
        p.setProperty("facility", facility);         //No I18N
        p.setProperty("severity", severity);         //No I18N
        p.setProperty("variables", variables);       //No I18N
        p.setProperty("name", profileName);          //No I18N
        p.setProperty("type", name);                 //No I18N
        return p;
    }

    /**
     * Builds and sends one syslog message for the alert and returns the same alert on every path.
     */
    public Alert runAction(Alert alt) {

        isErrorLogged = false;
        boolean sendSysLog = false;
        Properties altProps = alt.getProperties();
        StringBuffer sbf = new StringBuffer();
        
        try {
            OpmVariables variables = new OpmVariables(altProps);
            int varlen = varArr.length;
            for (int i = 0; i < varlen; i++) {
                String var = varArr[i].trim();
                // Blank lines from the variables text are skipped, which also drops the empty last
                // entry a trailing newline can leave.
                if ("".equals(var)) {
                    continue;
                }

                String fieldValue = ""; //No I18N
                // A test alarm sends the variable text as written, without substitution.
                if ("testCode".equals(altProps.getProperty("ALARMCODE"))) {
                    sbf.append(",").append(var);
                } else if ((fieldValue = variables.replaceOpmVariables(var)) != null) {
                    sbf.append(",").append(fieldValue); //No I18N
                }

            }
            // Parsed before the empty check, so a missing modTime fails with
            // NumberFormatException, which the catch handles, even when nothing would be sent.
            long modTime = Long.valueOf(altProps.getProperty("modTime"));
            // If every variable was blank or resolved to null, the run logs and returns without
            // sending.
            if (sbf.length() == 0) {
                notificationLogs.log("Empty values for the given message variables in SysLog Notification", 1);
                return alt;
            }

            int selectedSev = Integer.parseInt(severity);
            // Severity 9 selects a per-alert severity from the map, keyed by the alert's own
            // severity; a missing mapping throws inside the try.
            if (selectedSev == 9) {
                Map sysSeverity = SysLogProcessUtil.getInstance().getSysLogSeverityMap();
                String opmSeverity = altProps.getProperty("severity");
                selectedSev = Integer.parseInt(sysSeverity.get(opmSeverity).toString());
            }
            Properties moProps = variables.getDeviceProps();
            //Inorder to avoid null pointer exception if devprops is null assigning the default props to it. To support internal entity.
            moProps = moProps == null ? new Properties() : moProps;
            // deleteCharAt(0) removes the leading comma, e.g. ",up,router1" becomes "up,router1".
            // The source IP comes from the device properties or falls back to the local host
            // address.
            String sysLogMsg = SysLogProcessUtil.getInstance().convertToSysLogMsg(Integer.parseInt(facility), selectedSev, modTime,
                    moProps.getProperty("ipAddress", InetAddress.getLocalHost().getHostAddress()), sbf.deleteCharAt(0).toString());

            // A null formatted message sends nothing and logs nothing.
            if (sysLogMsg != null) {
                sendSysLog = sendSysLogNotification(host, Integer.parseInt(port), sysLogMsg);
                if (sendSysLog) {
                    notificationLogs.log("SysLog Notification sent to " + host + ":" + port + " with Message=" + sysLogMsg, 1);    //No I18N
                } else {
                    alt.setNotes(NmsUtil.GetString("webclient.admin.syslogsentfailure"));
                    String errorMsg = "Unable to sent SysLog Notification to " + host + ":" + port + " with Message=" + sysLogMsg;    //No I18N
                    notificationLogs.log(errorMsg, 1);
                    // Only the notes and NOTIFLOGS hold the details; the error log entry is given
                    // an empty string.
                    addErrorLog(alt, "");
                }
            }
        } catch (Exception ex) {
            alt.setNotes(NmsUtil.GetString("webclient.admin.syslogsentfailure"));
            notificationLogs.log(NmsUtil.GetString("Exception occured while executing SysLog action:") + ex, 1);
            ex.printStackTrace();
            addErrorLog(alt, ex);
        }
        return alt;
    }

    /**
     * Sends the Sys log notifications
     *
     * @param hostName
     * @param portNum
     * @param message
     * @return boolean success or failure
     */
    public boolean sendSysLogNotification(String hostName, int portNum, String message) {

        DatagramSocket socket = null;
        DatagramPacket packet = null;
        try {

            socket = new DatagramSocket();
            // The 10-byte buffer is only a placeholder; setData and setLength replace it with the
            // encoded message.
            packet = new DatagramPacket(new byte[10], 10);
            packet.setAddress(InetAddress.getByName(hostName));
            packet.setPort(portNum);
            // UTF-8 encoding means the datagram length is in bytes, which can exceed the character
            // count.
            byte[] data = message.getBytes("UTF-8");
            packet.setData(data);
            packet.setLength(data.length);
            // UDP gives no acknowledgement, so true only means the local send raised no exception.
            socket.send(packet);
            socket.close();
            return true;
        } catch (Exception e) {
            socket.close();
            e.printStackTrace();
        }
        return false;
    }
}
