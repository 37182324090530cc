/* Stand-in for the storage add-on's discovery: the add-on is not installed, so no storage device can be tested or added; the reason goes into the error holder. */
package com.me.opstor.discovery.util;

import com.adventnet.me.opmanager.server.api.APIRequestParams;
import com.me.opstor.framework.exception.StorageException;

import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

public class SANDiscoveryUtil {
    private static final String NOT_INSTALLED = "The storage add-on is not installed";

    /** The response code: 5127, the device could not be added. */
    public int addStorageDevice(APIRequestParams params, HttpServletRequest request, Properties auditProps, StorageException exception) {
        exception.addException(StorageException.Type.Critical, 5127, NOT_INSTALLED);
        return 5127;
    }

    public boolean testConnection(String ipAddress, String provider, String deviceTemplate, String credentialName, HttpServletRequest request, StorageException exception) {
        exception.addException(StorageException.Type.Critical, 5000, NOT_INSTALLED);
        return false;
    }
}
