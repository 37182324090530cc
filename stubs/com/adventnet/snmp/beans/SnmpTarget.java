package com.adventnet.snmp.beans;

public class SnmpTarget {
}
