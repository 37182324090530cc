/* Stand-in for the remote-desktop gateway's server list plug-in. */
package com.toremote.gateway.connection;

import java.util.List;

public interface ServerListInterface {
    Connection getConnectionById(String id);

    Connection getConnectionByIdOrServer(String idOrServer);

    String getListType();

    boolean isAllowed(String server);

    boolean modifiedSince(long time);

    boolean isDisplay();

    String toJson();

    String toJsonNotConnected();

    void updateServerUsageInfo(String serverName, String connectionID, long id, boolean flag);

    void createUsageUpdateTask();

    List<Connection> getConnectionsByIds(List<String> ids);
}
