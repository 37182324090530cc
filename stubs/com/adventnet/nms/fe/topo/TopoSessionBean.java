package com.adventnet.nms.fe.topo;

public interface TopoSessionBean {
}
