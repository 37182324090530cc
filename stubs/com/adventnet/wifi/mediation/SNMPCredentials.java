package com.adventnet.wifi.mediation;

public class SNMPCredentials {
}
