package com.adventnet.wifi.mediation.relational;

public class DataObject {
}
