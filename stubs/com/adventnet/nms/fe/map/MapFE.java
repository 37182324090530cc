package com.adventnet.nms.fe.map;

public class MapFE {
}
