/* Stand-in for the feed reader's event: the channel that was read. */
package com.adventnet.rss.core;

public class RssEvent {
    private final ChannelIF channel;

    public RssEvent(ChannelIF channel) {
        this.channel = channel;
    }

    public ChannelIF getChannel() {
        return channel;
    }
}
