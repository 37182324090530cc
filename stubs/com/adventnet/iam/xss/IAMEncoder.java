/* Stand-in for the security library's IAMEncoder: URL encoding of a text (UTF-8), spaces as %20 unless asked for as "+". */
package com.adventnet.iam.xss;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class IAMEncoder {

    public static String encodeURL(String text, boolean spaceAsPlus) {
        if (text == null) {
            return null;
        }
        String encoded = URLEncoder.encode(text, StandardCharsets.UTF_8);
        return spaceAsPlus ? encoded : encoded.replace("+", "%20");
    }
}
