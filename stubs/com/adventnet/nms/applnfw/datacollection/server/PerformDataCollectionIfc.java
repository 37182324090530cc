package com.adventnet.nms.applnfw.datacollection.server;

public interface PerformDataCollectionIfc
{
}
