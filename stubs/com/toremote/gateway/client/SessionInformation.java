package com.toremote.gateway.client;

public class SessionInformation {
}
