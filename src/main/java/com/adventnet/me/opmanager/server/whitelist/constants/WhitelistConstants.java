package com.adventnet.me.opmanager.server.whitelist.constants;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * What the file integrity scan leaves alone: the folders of data that changes while the server
 * runs (paths below the server folder), the extensions that are checked only when known (an
 * unknown file with them is not reported), and the generated agent and query files.
 */
public class WhitelistConstants {

    private static final String S = File.separator;

    /**
     * Each entry begins with the platform separator, so on Windows they read \logs, \pgsql\data
     * and so on.
     */
    public static final List<String> FILES_TO_EXCLUDE = Arrays.asList(S + "logs", S + "temp", S + "backup", S + "pgsql" + S + "data",
            S + "reports", S + "support", S + "ext_conf", S + "webapps" + S + "client" + S + "temp");

    public static final List<String> ADDITIONAL_EXTENSION = Arrays.asList(".xml", ".conf", ".properties", ".txt", ".json", ".html", ".js", ".css");

    /** Data collection scripts written for the agents, e.g. conf/agent/dc/123.vbs */
    public static final String AGENT_DCFILE_REGEX = ".*[\\\\/]agent[\\\\/]dc[\\\\/].*";

    /** Query files written per device, e.g. conf/query/host_query.conf */
    public static final String QUERYCONF_REGEX = ".*[\\\\/]query[\\\\/].*\\.conf";
}
