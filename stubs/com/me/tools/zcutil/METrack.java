/* Stand-in for the usage-tracking client: the tracking service is not part of this installation, so pushing a record fails. */
package com.me.tools.zcutil;

import java.io.IOException;
import java.util.Properties;

public class METrack {
    public static String updateRecord(Properties record, String formName, Object criteria) throws IOException {
        throw new IOException("No usage-tracking service is configured; " + formName + " not sent");
    }
}
