package com.adventnet.nms.eventdb.trapstore;

public class TrapStore
{
}
