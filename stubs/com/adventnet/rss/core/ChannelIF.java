/* Stand-in for the feed reader's channel: the items of one feed. */
package com.adventnet.rss.core;

import java.util.Collection;

public interface ChannelIF {
    Collection getItems();
}
