package com.adventnet.me.opmanager.server.realtime;

import com.adventnet.nms.poll.PolledData;

/**
 * A real-time traffic graph: mainPD is the in traffic, outPD the out traffic, and the 64 bit
 * counters (hcInPD, hcOutPD) are used when the interface has them.
 */
public class TrafficParams extends RealTimeParams {

    public PolledData outPD = null;
    /**
     * Both stay null when the interface has no 64 bit counters.
     */
    public PolledData hcInPD = null;
    public PolledData hcOutPD = null;
}
