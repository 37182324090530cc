/*
 * Fetches RSS feeds through one shared FeedPoller. The single connector instance sets the poller's
 * connection source and criteria once, in its constructor. Each fetchRss call attaches the given
 * handler as listener, then initializes the poller and fetches.
 */
package com.adventnet.me.opmanager.server.rss.firewall;

import com.adventnet.nms.util.NmsUtil;
import com.adventnet.rss.core.DBConnectionListener;
import com.adventnet.rss.core.FeedReceiveListener;
import com.adventnet.rss.poller.FeedPoller;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * This class will fetch the RSS Feeds from the server
 *
 *
 */

public class FirewallRssConnector  {
    private static FirewallRssConnector rssConnector;

    /**
     * Static, so all fetches share this poller and the criteria set on it by the constructor.
     */
    private static FeedPoller feedPoll = new FeedPoller();

    /**
     * Synchronized so concurrent first calls create a single connector and run the poller setup
     * once.
     */
    public static synchronized FirewallRssConnector getInstance() {
        if(rssConnector == null){
            rssConnector = new FirewallRssConnector();
        }
        return rssConnector;
    }

    private FirewallRssConnector() {
        try {
            feedPoll.setDBConnectionListener(new DBConnection());
            feedPoll.setCriteria("FirewallAnalyzer");
        } catch (Exception e) {
            // A failure here escapes getInstance before rssConnector is assigned, so the next call
            // tries the setup again.
            throw new RuntimeException("Error occurred while trying to connect to RSS feed for Firewall Analyzer", e);
        }
    }

    /**
     * This method will get RSS feeds from server and will parse them
     * using the given handler.
     */

    public void fetchRss(FirewallRetreiveFeedHandler rfh) {
        try {
            FeedReceiveListener feedListener = rfh;
            feedPoll.setFeedReceiveListener(feedListener);
            // Setting the listener first ensures the events of this fetch go to the handler passed
            // in.
            feedPoll.initialize();
            feedPoll.fetchRss();
        } catch (Exception e) {
            throw new RuntimeException("Error occurred while trying to connect to RSS feed", e);
        }
    }

    class DBConnection implements DBConnectionListener {
        public Connection getConnection() throws SQLException {
            // Gives the poller connections from the server's shared relational API.
            return NmsUtil.relapi.getConnection();
        }
    }
}
