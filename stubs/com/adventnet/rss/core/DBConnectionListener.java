/* Stand-in for the feed reader's connection source: gives the database connection the feed settings are read from. */
package com.adventnet.rss.core;

import java.sql.Connection;
import java.sql.SQLException;

public interface DBConnectionListener {
    Connection getConnection() throws SQLException;
}
