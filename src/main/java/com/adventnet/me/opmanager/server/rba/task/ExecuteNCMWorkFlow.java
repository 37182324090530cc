package com.adventnet.me.opmanager.server.rba.task;

import com.adventnet.me.opmanager.utils.OpManagerLogger;

import org.json.JSONObject;

/**
 * Hands the configuration tasks of a workflow (backup, command, template, configuration
 * difference) to the configuration management add-on. Without the add-on no device is
 * available to it, and each request answers with the device-not-available status (3304) in the
 * shape the task reads.
 */
public class ExecuteNCMWorkFlow {

    /**
     * This is the status every method here answers with, keyed by the address or put under
     * response.
     */
    static final int DEVICE_NA = 3304;

    /**
     * {ipAddress: status} of the backup.
     */
    public static JSONObject backUpDevice(String ipAddress, Long resId, String userName, String fileName, Long[] resIDs) throws Exception {
        // Only ipAddress is read. resId, userName, fileName and resIDs do not change the answer.
        OpManagerLogger.RBA_OUT.log("ExecuteNCMWorkFlow: no configuration management to back up " + ipAddress, 4);
        JSONObject resp = new JSONObject();
        resp.put(ipAddress, DEVICE_NA);
        return resp;
    }

    /**
     * {IPADDRESS: status} when the command could not run (else EXECUTION_RESULT).
     */
    public static JSONObject executeCommand(JSONObject reqJSON, Long resId) throws Exception {
        // Only IPADDRESS is read from the request.
        String ip = reqJSON.optString("IPADDRESS");
        OpManagerLogger.RBA_OUT.log("ExecuteNCMWorkFlow: no configuration management to run a command on " + ip, 4);
        JSONObject resp = new JSONObject();
        resp.put(ip, DEVICE_NA);
        return resp;
    }

    /**
     * {response: {IPADDRESS: status}} when the template could not run.
     */
    public static JSONObject executeTemplate(JSONObject reqJSON, Long resId, String userName) throws Exception {
        // The status is the same as in executeCommand, but nested under response.
        String ip = reqJSON.optString("IPADDRESS");
        OpManagerLogger.RBA_OUT.log("ExecuteNCMWorkFlow: no configuration management to run a template on " + ip, 4);
        JSONObject status = new JSONObject();
        status.put(ip, DEVICE_NA);
        JSONObject resp = new JSONObject();
        resp.put("response", status);
        return resp;
    }

    /**
     * {response: status} when no difference could be made.
     */
    public static JSONObject getDiff(JSONObject reqJSON, Long resId) throws Exception {
        OpManagerLogger.RBA_OUT.log("ExecuteNCMWorkFlow: no configuration management to compare the configurations of " + reqJSON.optString("IPADDRESS"), 4);
        JSONObject resp = new JSONObject();
        // Here the status sits directly under response, with no address key.
        resp.put("response", DEVICE_NA);
        return resp;
    }
}
