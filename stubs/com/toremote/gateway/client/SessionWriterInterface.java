package com.toremote.gateway.client;

public interface SessionWriterInterface {
}
