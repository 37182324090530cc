/*
 * Fetches RSS feeds through one shared FeedPoller. The single connector instance sets the poller's
 * connection source and criteria once, in its constructor. Each fetchRss call attaches the
 * caller's handler as listener, then initializes the poller and fetches.
 */
package com.adventnet.me.opmanager.server.rss.deviceexpert;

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

public class DeviceExpertRssConnector  {
    private static DeviceExpertRssConnector rssConnector;

    /**
     * Static, so every fetch reuses this one poller together with the settings the constructor
     * applied to it.
     */
    private static FeedPoller feedPoll = new FeedPoller();

    /**
     * Synchronized so concurrent first calls build only one connector and configure the poller
     * only once.
     */
    public static synchronized DeviceExpertRssConnector getInstance() {
        if(rssConnector == null){
            rssConnector = new DeviceExpertRssConnector();
        }
        return rssConnector;
    }

    private DeviceExpertRssConnector() {
        try {
            feedPoll.setDBConnectionListener(new DBConnection());
            feedPoll.setCriteria("DeviceExpert");
        } catch (Exception e) {
            // Rethrowing unchecked aborts getInstance before the assignment, leaving rssConnector
            // null so a later call retries the setup.
            throw new RuntimeException("Error occurred while trying to connect to RSS feed", e);
        }
    }

    /**
     * This method will get RSS feeds from server and will parse them
     * using the given handler.
     */
    public void fetchRss(DeviceExpertRetreiveFeedHandler rfh) {
        try {
            FeedReceiveListener feedListener = rfh;
            feedPoll.setFeedReceiveListener(feedListener);
            // The listener is set before initialize and fetchRss so the events of this fetch reach
            // the handler passed in.
            feedPoll.initialize();
            feedPoll.fetchRss();
        } catch (Exception e) {
            throw new RuntimeException("Error occurred while trying to connect to RSS feed", e);
        }
    }

    class DBConnection implements DBConnectionListener {
        public Connection getConnection() throws SQLException {
            // Supplies the poller with connections from the server's shared relational API.
            return NmsUtil.relapi.getConnection();
        }

    }

}
