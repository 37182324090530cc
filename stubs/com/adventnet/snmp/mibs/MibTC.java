package com.adventnet.snmp.mibs;

public class MibTC {
}
