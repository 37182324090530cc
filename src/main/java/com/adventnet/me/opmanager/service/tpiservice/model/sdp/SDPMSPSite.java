package com.adventnet.me.opmanager.service.tpiservice.model.sdp;

public class SDPMSPSite {
}
