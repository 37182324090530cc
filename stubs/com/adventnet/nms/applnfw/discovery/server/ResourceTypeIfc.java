package com.adventnet.nms.applnfw.discovery.server;

public interface ResourceTypeIfc
{
}
