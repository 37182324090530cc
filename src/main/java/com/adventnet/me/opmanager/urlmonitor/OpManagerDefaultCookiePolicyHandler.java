/*
 * Lets HTTPClient send every cookie and stores every received cookie in CookieModule, without
 * consulting UrlDataHandler's cookie setting.
 */
package com.adventnet.me.opmanager.urlmonitor;

import HTTPClient.Cookie;
import HTTPClient.CookieModule;
import HTTPClient.CookiePolicyHandler;
import HTTPClient.RoRequest;
import HTTPClient.RoResponse;

public class OpManagerDefaultCookiePolicyHandler implements CookiePolicyHandler {

    @SuppressWarnings("deprecation")
    @Override
    public boolean sendCookie(Cookie cookie, RoRequest req) {
        return true;
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean acceptCookie(Cookie cookie, RoRequest req, RoResponse resp) {
        // The cookie is stored before true reports it as accepted.
        CookieModule.addCookie(cookie);
        return true;
    }
}
