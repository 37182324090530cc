package com.toremote.gateway.plugin;

public interface RemoteAppInterface {
}
