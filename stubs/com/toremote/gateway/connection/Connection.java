package com.toremote.gateway.connection;

public class Connection {
}
