/* Stand-in for the remote-management framework's service: the framework is not installed, so the service has nothing to create or stop and cannot start. */
package com.calvodex.ads.fw.service;

import com.adventnet.persistence.DataObject;

public class ADSFService {
    public void create(DataObject serviceProps) {
    }

    public void start() throws Exception {
        throw new Exception("The remote-management framework is not installed");
    }

    public void stop() {
    }

    public void destroy() {
    }
}
