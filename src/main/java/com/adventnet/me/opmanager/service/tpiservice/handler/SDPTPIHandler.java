package com.adventnet.me.opmanager.service.tpiservice.handler;

public class SDPTPIHandler {
}
