package com.adventnet.me.opmanager.service.tpiservice.model.sdp.asset;

public class SDPAssetServer {
}
