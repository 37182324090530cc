package com.adventnet.nms.mapdb;

public class MapGroup
{
}
