package com.adventnet.me.opmanager.server.utils;

import com.adventnet.me.opmanager.server.statuspoll.DevicePollingConfigurations;

import java.util.HashMap;
import java.util.Map;

/**
 * The status polling settings of the devices: after how many failed polls a device is in
 * attention, trouble and critical state, and the messages of those states.
 */
public class StatusPollUtil {

    public static Map getDevicePollingConfigurations() {
        // A value of -1 means the settings are not loaded yet. The first call loads them, and
        // later calls read the fields as they stand.
        if (DevicePollingConfigurations.criticalPollCount == -1) {
            DevicePollingConfigurations.setDevicePollingConfigurations();
        }
        Map map = new HashMap();
        map.put("attentionPollCount", DevicePollingConfigurations.attentionPollCount);
        map.put("troublePollCount", DevicePollingConfigurations.troublePollCount);
        map.put("criticalPollCount", DevicePollingConfigurations.criticalPollCount);
        map.put("attentionMsg", DevicePollingConfigurations.attentionMsg);
        map.put("troubleMsg", DevicePollingConfigurations.troubleMsg);
        map.put("criticalMsg", DevicePollingConfigurations.criticalMsg);
        return map;
    }
}
