package net.protocol.rdp.interfaces;

public class RdpConfig {
}
