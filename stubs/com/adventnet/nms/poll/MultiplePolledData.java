package com.adventnet.nms.poll;

public class MultiplePolledData extends PolledData
{
}
