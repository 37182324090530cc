package com.adventnet.nms.applnfw.statuspoll.server;

public class TestResult
{
}
