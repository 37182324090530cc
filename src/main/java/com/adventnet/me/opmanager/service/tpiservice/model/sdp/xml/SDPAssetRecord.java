package com.adventnet.me.opmanager.service.tpiservice.model.sdp.xml;

public class SDPAssetRecord {
}
