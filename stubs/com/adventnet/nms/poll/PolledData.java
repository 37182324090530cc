package com.adventnet.nms.poll;

public class PolledData
{
}
