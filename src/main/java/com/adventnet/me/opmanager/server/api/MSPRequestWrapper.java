package com.adventnet.me.opmanager.server.api;

public class MSPRequestWrapper {
}
