/* Stand-in for the feed reader's fetcher: the reader that logs in to the other product and reads its feed is not installed, so reading a feed fails. */
package com.adventnet.rss.reader;

import java.io.IOException;

public class RetrieveFeed {
    private final FeedObject feedObject;

    public RetrieveFeed(FeedObject feedObject) {
        this.feedObject = feedObject;
    }

    public void initializeConnections() {
    }

    public void getDataAndParse(FeedURL feedUrl) throws IOException {
        throw new IOException("The feed reader is not installed: " + feedUrl.getFeedName() + " cannot be read");
    }

    public void releaseConnection() {
    }
}
