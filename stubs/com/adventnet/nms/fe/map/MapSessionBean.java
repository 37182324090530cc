package com.adventnet.nms.fe.map;

public interface MapSessionBean {
}
