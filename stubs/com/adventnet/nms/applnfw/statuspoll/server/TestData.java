package com.adventnet.nms.applnfw.statuspoll.server;

public abstract class TestData
{
}
