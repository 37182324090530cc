/* Stand-in for the remote-management add-on's API registry: the add-on is not installed, so no API is registered and none has headers. */
package com.me.rmm.ads.api;

import java.util.Properties;

public class RestAPIUtil {
    public static Long getAPIId(Long productID, String apiName) {
        return null;
    }

    public static Properties getAPIHeaders(Long apiID) {
        return new Properties();
    }
}
