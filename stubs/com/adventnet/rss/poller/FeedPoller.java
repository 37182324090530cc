package com.adventnet.rss.poller;

public class FeedPoller {
}
