package com.adventnet.netflow.utils;

public class CustomStrBuilder {
}
