package com.adventnet.me.opmanager.service.tpiservice.api;

public class SDPV3APIHandler {
}
