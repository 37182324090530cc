package com.toremote.websocket.handler;

public class HandlerManager {
}
