package com.adventnet.nms.mapdb;

public class MapAPI
{
}
