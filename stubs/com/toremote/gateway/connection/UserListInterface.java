package com.toremote.gateway.connection;

public interface UserListInterface {
}
