/* Stand-in for the remote-management add-on's service: the add-on is not installed, so the service has nothing to create or stop and cannot start. */
package com.me.rmm.util;

import com.adventnet.persistence.DataObject;

public class ADSService {
    public void create(DataObject serviceProps) throws Exception {
    }

    public void start() throws Exception {
        throw new Exception("The remote-management add-on is not installed");
    }

    public void stop() throws Exception {
    }

    public void destroy() throws Exception {
    }
}
