/* Stand-in for the feed reader's store: the login settings and feed addresses of other products in FEED_LOGIN_PARAMS and FEED_URL, over JDBC. */
package com.adventnet.rss.db;

import com.adventnet.rss.reader.FeedLoginParams;
import com.adventnet.rss.reader.FeedURL;
import com.adventnet.rss.utils.Utils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class DBPersistence {
    private static final String LOGIN_COLUMNS = "PRODUCT_NAME, HOST, PORT, PROTOCOL, USERNAME, PASSWORD, CONTEXT_PATH, ACTION_CLASS, LABEL_USER, LABEL_PASS, PROXY_ID, LOGIN_URL";

    private final Connection connection;

    public DBPersistence(DBAdaptor adaptor) {
        this.connection = adaptor.getConnection();
    }

    /** The FEED_LOGIN_PARAMS row whose column holds the value, or null; other tables are not kept here. */
    public Object getRowObject(String tableName, String columnName, String value) {
        if (!"FEED_LOGIN_PARAMS".equalsIgnoreCase(tableName) || !columnName.matches("[A-Za-z_]+")) {
            return null;
        }
        try (PreparedStatement ps = connection.prepareStatement("SELECT LOGIN_ID, " + LOGIN_COLUMNS + " FROM FEED_LOGIN_PARAMS WHERE " + columnName + " = ?")) {
            ps.setString(1, value);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    return null;
                }
                FeedLoginParams params = new FeedLoginParams();
                params.setFeedLoginID(rs.getLong("LOGIN_ID"));
                params.setProductName(rs.getString("PRODUCT_NAME"));
                params.setRemoteHost(rs.getString("HOST"));
                params.setRemotePort(rs.getInt("PORT"));
                params.setProtocol(rs.getString("PROTOCOL"));
                params.setUserName(rs.getString("USERNAME"));
                params.setPassword(Utils.convertFromBase(rs.getString("PASSWORD")));
                params.setContextPath(rs.getString("CONTEXT_PATH"));
                params.setActionClass(rs.getString("ACTION_CLASS"));
                params.setLabelUser(rs.getString("LABEL_USER"));
                params.setLabelPass(rs.getString("LABEL_PASS"));
                params.setProxyID(rs.getLong("PROXY_ID"));
                params.setLoginUrl(rs.getString("LOGIN_URL"));
                return params;
            }
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Stores the settings and gives them the new LOGIN_ID. */
    public void addFeedLoginParams(FeedLoginParams params) throws SQLException {
        try (PreparedStatement ps = connection.prepareStatement("INSERT INTO FEED_LOGIN_PARAMS (" + LOGIN_COLUMNS + ") VALUES (?,?,?,?,?,?,?,?,?,?,?,?)", new String[] {"login_id"})) {
            setLoginValues(ps, params);
            ps.executeUpdate();
            try (ResultSet keys = ps.getGeneratedKeys()) {
                if (keys.next()) {
                    params.setFeedLoginID(keys.getLong(1));
                }
            }
        }
    }

    public void updateFeedLoginParams(FeedLoginParams params) throws SQLException {
        try (PreparedStatement ps = connection.prepareStatement("UPDATE FEED_LOGIN_PARAMS SET PRODUCT_NAME=?, HOST=?, PORT=?, PROTOCOL=?, USERNAME=?, PASSWORD=?, CONTEXT_PATH=?, ACTION_CLASS=?, LABEL_USER=?, LABEL_PASS=?, PROXY_ID=?, LOGIN_URL=? WHERE LOGIN_ID=?")) {
            setLoginValues(ps, params);
            ps.setLong(13, params.getFeedLoginId());
            ps.executeUpdate();
        }
    }

    public void addFeedUrl(FeedURL feedUrl) throws SQLException {
        try (PreparedStatement ps = connection.prepareStatement("INSERT INTO FEED_URL (LOGIN_ID, FEED_NAME, FEED_URL) VALUES (?,?,?)")) {
            ps.setLong(1, feedUrl.getFeedLoginID());
            ps.setString(2, feedUrl.getFeedName());
            ps.setString(3, feedUrl.getFeedUrl());
            ps.executeUpdate();
        }
    }

    /** Updates the address of the login's feed of that name. */
    public void updateFeedUrl(FeedURL feedUrl) throws SQLException {
        try (PreparedStatement ps = connection.prepareStatement("UPDATE FEED_URL SET FEED_URL=? WHERE LOGIN_ID=? AND FEED_NAME=?")) {
            ps.setString(1, feedUrl.getFeedUrl());
            ps.setLong(2, feedUrl.getFeedLoginID());
            ps.setString(3, feedUrl.getFeedName());
            ps.executeUpdate();
        }
    }

    private void setLoginValues(PreparedStatement ps, FeedLoginParams params) throws SQLException {
        ps.setString(1, params.getProductName());
        ps.setString(2, params.getRemoteHost());
        ps.setInt(3, params.getRemotePort());
        ps.setString(4, params.getProtocol());
        ps.setString(5, params.getUserName());
        ps.setString(6, Utils.convertToBase(params.getPassword()));
        ps.setString(7, params.getContextPath());
        ps.setString(8, params.getActionClass());
        ps.setString(9, params.getLabelUser());
        ps.setString(10, params.getLabelPass());
        ps.setLong(11, params.getProxyID());
        ps.setString(12, params.getLoginUrl());
    }
}
