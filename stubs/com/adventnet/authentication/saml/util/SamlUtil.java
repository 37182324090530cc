/* Stand-in for the sign-in framework's SamlUtil: the web application's context path ("/" for the root). */
package com.adventnet.authentication.saml.util;

import javax.servlet.http.HttpServletRequest;

public class SamlUtil {

    public static String getContextPath(HttpServletRequest request) {
        String path = request.getContextPath();
        return path == null || path.isEmpty() ? "/" : path;
    }
}
