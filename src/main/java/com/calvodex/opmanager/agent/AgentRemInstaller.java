/*
 * Turns a numeric remote installation result code into the audit text for a device. The code picks
 * a resource key, NmsUtil.GetString looks up that key's text, and MessageFormat fills the device
 * name into it. Codes with a case of their own are 8101 to 8109, 8112, 8113 and 60005 to 60009;
 * every other code shares one generic failure text.
 */
package com.calvodex.opmanager.agent;

import com.adventnet.nms.util.NmsUtil;

import java.text.MessageFormat;

/**
 * Remote installation of the monitoring agent on a device, and the texts of its results.
 */
public class AgentRemInstaller {

    /**
     * The audit text of a remote installation result code, formatted with the device's name.
     */
    public static String getErrorMsgForErrorCode(int errorCode, String deviceName) {
        String key;
        switch (errorCode) {
            case 8101:
                key = "webclient.api.deploy.agent.intfexist";
                break;
            case 8102:
                key = "webclient.api.deploy.agent.failstale";
                break;
            case 8103:
                key = "webclient.api.deploy.agent.failure.vhost";
                break;
            case 8104:
                key = "webclient.api.deploy.agent.success";
                break;
            case 8105:
                key = "webclient.api.deploy.agent.notexist";
                break;
            case 8106:
                key = "webclient.api.deploy.agent.configupdate";
                break;
            case 8107:
                key = "webclient.api.deploy.agent.alreadyexist";
                break;
            case 8108:
                key = "webclient.api.deploy.agent.needupgrade";
                break;
            case 8109:
                key = "webclient.api.deploy.agent.diffserver";
                break;
            case 8112:
                key = "webclient.api.deploy.agent.device.alreadyexist";
                break;
            case 8113:
                key = "webclient.api.agent.checksum.failure";
                break;
            case 60005:
                key = "webclient.api.deploy.agent.failure.networkpath";
                break;
            case 60006:
                key = "webclient.api.deploy.agent.failure.credential";
                break;
            case 60007:
                key = "webclient.api.deploy.agent.failure.networkprovider";
                break;
            case 60008:
                key = "webclient.api.deploy.agent.failure.storage";
                break;
            case 60009:
                key = "webclient.api.deploy.agent.failure.access";
                break;
            // Any code without a case, for example 8110, 8111, 0 or a negative number, lands here
            // and gets the generic failure key.
            default:
                key = "webclient.api.deploy.agent.failure";
                break;
        }
        // The device name is the only format argument, so it fills each {0} in the looked-up text,
        // and a text without {0} comes out without the name.
        return MessageFormat.format(NmsUtil.GetString(key), deviceName);
    }
}
