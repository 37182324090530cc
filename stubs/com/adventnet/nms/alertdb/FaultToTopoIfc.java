package com.adventnet.nms.alertdb;

public interface FaultToTopoIfc
{
}
