package com.adventnet.snmp.mibs;

public class LeafSyntax {
}
