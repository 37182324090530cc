package com.adventnet.rss.core;

public class RssEvent {
}
