package com.adventnet.fa.server;

public class FAServerUtil {
}
