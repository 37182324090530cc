package com.adventnet.nms.eventdb;

public interface TrapFilter
{
}
