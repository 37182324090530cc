/* Stand-in for the host framework's BEServerContext: the properties of the back-end server. */
package com.adventnet.nms.commonbe;

import java.util.Properties;

public interface BEServerContext
{
    Properties getProperties();
}
