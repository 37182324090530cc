package com.adventnet.nms.fe.alert;

public class AlertCountData {
}
