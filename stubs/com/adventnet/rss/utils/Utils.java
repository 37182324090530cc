/* Stand-in for the feed reader's helpers: stored passwords are Base64 text. */
package com.adventnet.rss.utils;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class Utils {
    public static String convertToBase(String value) {
        return value == null ? null : Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8));
    }

    public static String convertFromBase(String value) {
        return value == null ? null : new String(Base64.getDecoder().decode(value), StandardCharsets.UTF_8);
    }
}
