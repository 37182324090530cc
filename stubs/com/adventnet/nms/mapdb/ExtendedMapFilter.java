package com.adventnet.nms.mapdb;

public interface ExtendedMapFilter
{
}
