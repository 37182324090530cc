/* Stand-in for the device-configuration library's entry point: the library that writes a configuration to the device is not installed, so every configuration ends as not executed, with no command run. */
package com.adventnet.wifi.mediation;

import com.adventnet.wifi.mediation.beans.AbstractBean;
import com.adventnet.wifi.mediation.exception.InvalidInputsException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.logging.Logger;

public class MediationAPI {
    private static final Logger LOGGER = Logger.getLogger(MediationAPI.class.getName());

    public static ConfigResult configureAccessPoint(Device device, AbstractBean bean) throws InvalidInputsException {
        LOGGER.warning("Device configuration is not installed; " + bean.getClass().getSimpleName() + " not written to " + (device == null ? null : device.getIpAddress()));
        return new ConfigResult(ConfigResult.EXECUTION_FAILED, new ArrayList<CmdResult>(), new LinkedHashMap<String, Object>());
    }
}
