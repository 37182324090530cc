package com.adventnet.me.opmanager.service.tpiservice.opmimplementation.model.opmmsp;

public class OPMMSPProbe {
}
