package com.toremote.gateway;

public class SessionConfig {
}
