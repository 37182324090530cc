/*
 * Stand-in for part of the host framework's web layer: the realm of the web server, through which
 * the container signs in the user of a web session (SignIn, HTTP basic, the session kept). A name
 * and password are checked by the sign-in framework (PAM, with the request signed in from); the
 * signed-in user's principal is the framework's UserPrincipal, which the session's requests (and
 * its websocket handshakes) carry.
 */
package com.adventnet.mfw;

import com.adventnet.authentication.PAM;
import com.adventnet.authentication.UserPrincipal;

import java.security.Principal;
import java.util.Collections;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.Subject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.authenticator.BasicAuthenticator;
import org.apache.catalina.connector.Request;
import org.apache.catalina.realm.GenericPrincipal;
import org.apache.catalina.realm.RealmBase;

public class SignInRealm extends RealmBase {

    private static final Logger LOGGER = Logger.getLogger(SignInRealm.class.getName());

    /** The request being signed in, which the sign-in framework reads. */
    private static final ThreadLocal<HttpServletRequest> SIGNING_IN = new ThreadLocal<HttpServletRequest>();

    /** The container's sign-in (HTTP basic) that hands the request to the realm; its session keeps the user. */
    public static class SignIn extends BasicAuthenticator {

        public SignIn() {
            setAlwaysUseSession(true);
        }

        @Override
        protected boolean doAuthenticate(Request request, HttpServletResponse response) throws java.io.IOException {
            SIGNING_IN.set(request.getRequest());
            try {
                return super.doAuthenticate(request, response);
            } finally {
                SIGNING_IN.remove();
            }
        }
    }

    @Override
    public Principal authenticate(String username, String credentials) {
        try {
            Subject subject = PAM.login(username, credentials, "System", SIGNING_IN.get());
            if (subject != null) {
                for (UserPrincipal user : subject.getPrincipals(UserPrincipal.class)) {
                    return new GenericPrincipal(username, null, Collections.<String>emptyList(), user);
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Cannot sign in " + username, e);
        }
        return null;
    }

    @Override
    protected String getPassword(String username) {
        return null;
    }

    @Override
    protected Principal getPrincipal(String username) {
        return null;
    }
}
