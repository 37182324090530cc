/* Stand-in for the configuration-manager add-on's remote-session listener: the add-on is not installed, so no recording is queued. */
package com.adventnet.ncm.SparkGateway;

public class NCMSparkGatewayListener {
    private static final NCMSparkGatewayListener INSTANCE = new NCMSparkGatewayListener();

    public static NCMSparkGatewayListener getInstance() {
        return INSTANCE;
    }

    /** Without the add-on there is no session audit to attach the recording to; returns false. */
    public boolean addRecordedFileToQueue(Long auditID, String recordingFile) {
        return false;
    }
}
