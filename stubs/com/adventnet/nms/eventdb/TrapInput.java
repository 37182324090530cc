package com.adventnet.nms.eventdb;

public class TrapInput
{
}
