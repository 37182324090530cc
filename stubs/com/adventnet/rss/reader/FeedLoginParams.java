package com.adventnet.rss.reader;

public class FeedLoginParams {
}
