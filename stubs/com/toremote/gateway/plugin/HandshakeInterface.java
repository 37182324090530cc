package com.toremote.gateway.plugin;

public interface HandshakeInterface {
}
