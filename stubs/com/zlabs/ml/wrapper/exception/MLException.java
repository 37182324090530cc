package com.zlabs.ml.wrapper.exception;

public class MLException extends Exception {
}
