package com.adventnet.nms.fe.topo;

public class TopoFE {
}
