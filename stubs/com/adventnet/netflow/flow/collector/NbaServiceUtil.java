package com.adventnet.netflow.flow.collector;

public class NbaServiceUtil {
}
