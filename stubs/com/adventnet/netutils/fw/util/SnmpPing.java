package com.adventnet.netutils.fw.util;

public class SnmpPing {
}
