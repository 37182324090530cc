package com.adventnet.nms.eventdb;

public abstract class FilterAction
{
}
