/*
 * Decides per cookie whether HTTPClient may send or store it, using the "acceptCookie" entry of
 * UrlDataHandler's current Properties. Cookies pass only when that entry, parsed as an integer,
 * equals the ordinal of COOKIE.ACCEPT, and they pass unconditionally when no Properties is
 * available.
 */
package com.adventnet.me.opmanager.urlmonitor;

import HTTPClient.Cookie;
import HTTPClient.CookieModule;
import HTTPClient.CookiePolicyHandler;
import HTTPClient.RoRequest;
import HTTPClient.RoResponse;

public class OpManagerCookiePolicyHandler implements CookiePolicyHandler {
    @Override
    public boolean sendCookie(Cookie cookie, RoRequest req) {
        if (UrlDataHandler.getInstance().get() != null) {
            if (UrlDataHandler.COOKIE.ACCEPT.ordinal() != Integer.valueOf(
                    UrlDataHandler.getInstance().get().get("acceptCookie").toString())) {
                return false;
            }
        }
        return true;
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean acceptCookie(Cookie cookie, RoRequest req, RoResponse resp) {
        if (UrlDataHandler.getInstance().get() != null) {
            if (UrlDataHandler.COOKIE.ACCEPT.ordinal() != Integer.valueOf(
                    UrlDataHandler.getInstance().get().get("acceptCookie").toString())) {
                // A refused cookie is also taken out of CookieModule's store, not merely left
                // unsaved.
                CookieModule.removeCookie(cookie);
                return false;
            }
        }
        CookieModule.addCookie(cookie);
        return true;
    }
}
