package com.theorem.radius3;

public class ClientReceiveException extends RADIUSException {
}
