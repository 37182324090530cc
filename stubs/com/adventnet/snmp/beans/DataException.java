package com.adventnet.snmp.beans;

public class DataException extends Exception {
}
