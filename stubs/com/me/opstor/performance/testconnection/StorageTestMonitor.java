package com.me.opstor.performance.testconnection;

public class StorageTestMonitor {
}
