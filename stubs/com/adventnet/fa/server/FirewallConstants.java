package com.adventnet.fa.server;

public class FirewallConstants {
}
