package com.theorem.radius3;

public class ClientSendException extends RADIUSException {
}
