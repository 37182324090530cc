/* Stand-in for the sign-in framework's LoginCallbackHandler: answers a login module's name and password callbacks from what it was given. */
package com.adventnet.authentication.callback;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.servlet.http.HttpServletRequest;

public class LoginCallbackHandler implements CallbackHandler {

    private final String loginName;
    private final String password;
    private final String serviceName;
    private final String domainName;
    private final HttpServletRequest request;

    public LoginCallbackHandler(String loginName, String password, String serviceName, String domainName, HttpServletRequest request) {
        this.loginName = loginName;
        this.password = password;
        this.serviceName = serviceName;
        this.domainName = domainName;
        this.request = request;
    }

    @Override
    public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
        for (Callback callback : callbacks) {
            if (callback instanceof NameCallback) {
                ((NameCallback) callback).setName(loginName);
            } else if (callback instanceof PasswordCallback) {
                ((PasswordCallback) callback).setPassword(password == null ? null : password.toCharArray());
            } else {
                throw new UnsupportedCallbackException(callback);
            }
        }
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getDomainName() {
        return domainName;
    }

    public HttpServletRequest getRequest() {
        return request;
    }
}
