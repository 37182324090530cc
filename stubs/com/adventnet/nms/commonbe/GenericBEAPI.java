/* Stand-in for the host framework's GenericBEAPI: the back-end server's general API. */
package com.adventnet.nms.commonbe;

public interface GenericBEAPI
{
    /** Whether the back end has started all its modules and takes connections. */
    boolean isReadyForConnection();
}
