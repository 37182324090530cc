package com.adventnet.nms.applnfw.datacollection.server;

public abstract class AbstractAsyncOperDataStore
{
}
