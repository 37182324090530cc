package com.toremote.gateway.client;

public class ClientException extends Exception {
}
