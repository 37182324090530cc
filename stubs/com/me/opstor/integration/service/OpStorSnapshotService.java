/* Stand-in for the storage add-on's snapshot service: the add-on is not installed, so no storage device has snapshot data and no model is known. */
package com.me.opstor.integration.service;

import com.me.opstor.common.metadata.device.Component;
import com.me.opstor.utils.MetaDataXMLUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class OpStorSnapshotService {
    /** Looks up the device model of a managed object. */
    public static class CommonServiceHelper {
        public String getModelIdFromMoName(String moName) throws Exception {
            throw new Exception("The storage add-on is not installed; no model for " + moName);
        }
    }

    /** The model mappings of the add-on's page descriptions: none. */
    public static class UIXMLParser {
        public Properties uiXMLProps = new Properties();
    }

    public CommonServiceHelper commonServiceHelper = new CommonServiceHelper();

    public UIXMLParser parser = new UIXMLParser();

    public MetaDataXMLUtil.DeviceMetadata deviceModelMetaData;

    public Map getDeviceData(String moName, String tabName) {
        return new HashMap();
    }

    public Map getTabInfo(String moName, String tabName) {
        return new HashMap();
    }

    public List getSnapshotData(String moName, String widgetName) {
        return null;
    }

    public Map getV2DeviceData(long moID, Map<String, String> parameters, String moName, String tabName) {
        return new HashMap();
    }

    public Map getV2ComponentData(long moID, Map<String, String> parameters, Component component, boolean isV2) {
        return new HashMap();
    }
}
