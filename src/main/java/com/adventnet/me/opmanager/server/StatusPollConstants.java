package com.adventnet.me.opmanager.server;

public interface StatusPollConstants {
}
