/*
 * Stand-in for the security library's XSSUtil: finds script that a text would run when shown in a
 * page (script-capable tags, event handler attributes, script URLs, CSS expressions), also after
 * undoing URL and HTML character encoding.
 */
package com.adventnet.iam.xss;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class XSSUtil {

    private static final Pattern[] PATTERNS = {
        Pattern.compile("<\\s*/?\\s*(script|iframe|frame|frameset|object|embed|applet|svg|math|img|body|style|link|meta|base|form|input|button|video|audio|source|marquee)\\b", Pattern.CASE_INSENSITIVE),
        Pattern.compile("\\bon[a-z]+\\s*=", Pattern.CASE_INSENSITIVE),
        Pattern.compile("(javascript|vbscript|livescript)\\s*:", Pattern.CASE_INSENSITIVE),
        Pattern.compile("data\\s*:\\s*text/html", Pattern.CASE_INSENSITIVE),
        Pattern.compile("expression\\s*\\(", Pattern.CASE_INSENSITIVE),
    };

    private static final Pattern ENTITY = Pattern.compile("&#(x?)([0-9a-fA-F]+);?");

    public static boolean detectXSS(String text) {
        if (text == null || text.isEmpty()) {
            return false;
        }
        String decoded = decodeEntities(text);
        try {
            decoded = decodeEntities(URLDecoder.decode(decoded, StandardCharsets.UTF_8));
        } catch (IllegalArgumentException e) {
            // not URL encoded; the text is checked as it is
        }
        for (String candidate : new String[] {text, decoded}) {
            for (Pattern p : PATTERNS) {
                if (p.matcher(candidate).find()) {
                    return true;
                }
            }
        }
        return false;
    }

    private static String decodeEntities(String text) {
        Matcher m = ENTITY.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            int code;
            try {
                code = Integer.parseInt(m.group(2), m.group(1).isEmpty() ? 10 : 16);
            } catch (NumberFormatException e) {
                code = -1;
            }
            m.appendReplacement(sb, code > 0 && code < 0x110000 ? Matcher.quoteReplacement(new String(Character.toChars(code))) : "");
        }
        m.appendTail(sb);
        return sb.toString().replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&");
    }
}
