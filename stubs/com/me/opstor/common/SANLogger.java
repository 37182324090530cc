package com.me.opstor.common;

public class SANLogger {
}
