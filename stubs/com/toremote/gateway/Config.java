package com.toremote.gateway;

public class Config {
}
