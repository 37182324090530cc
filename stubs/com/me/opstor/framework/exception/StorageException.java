package com.me.opstor.framework.exception;

public class StorageException extends Exception {
}
