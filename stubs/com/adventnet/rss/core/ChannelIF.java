package com.adventnet.rss.core;

public interface ChannelIF {
}
