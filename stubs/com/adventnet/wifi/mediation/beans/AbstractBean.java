package com.adventnet.wifi.mediation.beans;

public abstract class AbstractBean {
}
