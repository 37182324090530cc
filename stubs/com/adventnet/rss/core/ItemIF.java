/* Stand-in for the feed reader's item: one entry of a feed. */
package com.adventnet.rss.core;

import java.net.URL;

public interface ItemIF {
    String getGuid();

    URL getLink();
}
