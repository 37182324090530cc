package com.adventnet.me.opmanager.service.tpiservice.model.sdpod;

public class SDPODRequest {
}
