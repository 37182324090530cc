package com.adventnet.nms.applnfw.discovery.server.model;

public class InetService
{
}
