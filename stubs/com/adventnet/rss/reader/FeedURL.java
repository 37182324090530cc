/* Stand-in for the feed reader's feed address: name, address and the login it belongs to. */
package com.adventnet.rss.reader;

public class FeedURL {
    private long feedLoginID;
    private String feedName;
    private String feedUrl;

    public long getFeedLoginID() {
        return feedLoginID;
    }

    public void setFeedLoginID(long feedLoginID) {
        this.feedLoginID = feedLoginID;
    }

    public String getFeedName() {
        return feedName;
    }

    public void setFeedName(String feedName) {
        this.feedName = feedName;
    }

    public String getFeedUrl() {
        return feedUrl;
    }

    public void setFeedUrl(String feedUrl) {
        this.feedUrl = feedUrl;
    }
}
