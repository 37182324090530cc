/* Stand-in for the storage add-on's device metadata reader: the add-on and its metadata files are not installed, so no model can be loaded. */
package com.me.opstor.utils;

import com.me.opstor.common.metadata.device.Component;

import java.util.HashMap;
import java.util.Map;

public class MetaDataXMLUtil {
    /** The components of one device model. */
    public static class DeviceMetadata {
        private final Map<Long, Component> components = new HashMap<Long, Component>();

        public Component getComponentById(long id) {
            return components.get(id);
        }
    }

    public static DeviceMetadata loadDeviceMetadata(String modelId) throws Exception {
        throw new Exception("The storage add-on is not installed; no metadata for model " + modelId);
    }
}
