package com.adventnet.snmp.beans;

public interface ResultListener {
}
