package com.adventnet.snmp.beans;

public class SnmpRequestServer {
}
