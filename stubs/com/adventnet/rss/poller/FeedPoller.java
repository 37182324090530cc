/* Stand-in for the feed reader's poller: the reader that logs in to the other product and fetches its feeds is not installed, so a fetch fails. */
package com.adventnet.rss.poller;

import com.adventnet.rss.core.DBConnectionListener;
import com.adventnet.rss.core.FeedReceiveListener;

import java.io.IOException;

public class FeedPoller {
    private DBConnectionListener dbConnectionListener;
    private FeedReceiveListener feedReceiveListener;
    private String criteria;

    public void setDBConnectionListener(DBConnectionListener listener) {
        this.dbConnectionListener = listener;
    }

    public void setFeedReceiveListener(FeedReceiveListener listener) {
        this.feedReceiveListener = listener;
    }

    /** The product whose feeds are fetched. */
    public void setCriteria(String criteria) {
        this.criteria = criteria;
    }

    public void initialize() {
    }

    public void fetchRss() throws IOException {
        throw new IOException("The feed reader is not installed: the feeds of " + criteria + " cannot be fetched");
    }
}
