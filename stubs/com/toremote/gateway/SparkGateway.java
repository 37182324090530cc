package com.toremote.gateway;

public class SparkGateway {
}
