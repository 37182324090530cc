package com.adventnet.rss.utils;

public class Utils {
}
