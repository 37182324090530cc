package com.adventnet.nms.fault;

public class FaultUtil
{
}
