package com.adventnet.rss.core;

public interface FeedReceiveListener {
}
