package com.adventnet.netflow.api.handler;

public class DeviceApiHandler {
}
