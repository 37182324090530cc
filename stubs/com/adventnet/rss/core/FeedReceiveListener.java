/* Stand-in for the feed reader's listener: told of each feed read and of each error. */
package com.adventnet.rss.core;

public interface FeedReceiveListener {
    void processFeed(RssEvent event);

    void errorOccured(RssEvent event);
}
