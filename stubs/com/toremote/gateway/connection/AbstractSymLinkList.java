package com.toremote.gateway.connection;

public abstract class AbstractSymLinkList {
}
