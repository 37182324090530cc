package com.adventnet.wifi.mediation.beans;

public class IpslaUDPEchoBean {
}
