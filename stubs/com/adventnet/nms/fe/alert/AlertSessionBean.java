package com.adventnet.nms.fe.alert;

public interface AlertSessionBean {
}
