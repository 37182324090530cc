package com.toremote.gateway.client;

public class SessionListenerExt {
}
