package com.toremote.websocket.handler;

public abstract class AbstractHandler {
}
