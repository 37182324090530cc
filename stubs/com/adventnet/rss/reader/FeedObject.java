/* Stand-in for the feed reader's feed source: the login settings to use. */
package com.adventnet.rss.reader;

public class FeedObject {
    private FeedLoginParams feedLoginParams;

    public FeedLoginParams getFeedLoginParams() {
        return feedLoginParams;
    }

    public void setFeedLoginParams(FeedLoginParams feedLoginParams) {
        this.feedLoginParams = feedLoginParams;
    }
}
