package com.adventnet.netflow.flow.util;

public class NetFlowPersistenceRemote {
}
