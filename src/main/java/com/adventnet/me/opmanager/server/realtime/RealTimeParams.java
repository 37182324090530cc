package com.adventnet.me.opmanager.server.realtime;

import com.adventnet.nms.poll.PolledData;

import java.util.TreeMap;
import java.util.Vector;

/**
 * The state of one real-time graph: the poll (mainPD, and the other polls of the same request in
 * pdList), how often it polls and how far back it shows (milliseconds), the values collected by
 * time, the clients watching it and how it is drawn.
 */
public class RealTimeParams {

    public PolledData mainPD = null;
    public Vector pdList = null;
    public String requestID = null;
    public String displayName = null;
    public String chartTitle = null;
    public String xAxisLabel = "Time";
    public String yAxisLabel = "";
    /**
     * 10 seconds between polls.
     */
    public long pollInterval = 10000L;
    /**
     * 10 minutes are shown: 600000 ms, which is about 60 points at the default interval.
     */
    public long timeWindow = 10 * 60 * 1000L;
    public long lastPolledTime = 0L;
    public long lastGraphedTime = 0L;
    public int width = 600;
    public int darkTheme = 0;
    public boolean isEmbedView = false;
    /** How many clients watch the graph; -1 when none is left. */
    public int isApiclientCount = -1;
    public boolean stopPolling = false;
    /** collection time -> collected data */
    public final TreeMap dataMap = new TreeMap();
    /** Times dropped from dataMap since the clients were last told. */
    public Vector removeCollectedData = new Vector();
    /** Push sessions of the watching clients. */
    public final Vector sessionVector = new Vector();
}
