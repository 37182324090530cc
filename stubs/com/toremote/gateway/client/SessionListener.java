package com.toremote.gateway.client;

public interface SessionListener {
}
