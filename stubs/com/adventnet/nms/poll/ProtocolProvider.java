/* Stand-in for the host framework's ProtocolProvider: collects the data of the polls of one protocol. */
package com.adventnet.nms.poll;

import java.util.Vector;

public interface ProtocolProvider
{
    void collectData(Vector polledData);
}
