package com.adventnet.nms.applnfw.discovery.server;

public class SnmpTest
{
}
