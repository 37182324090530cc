/*
 * Stand-in for the sign-in framework's PAM: signs a user in with the PAMImpl named by the
 * auth.pam.impl setting (PAMImpl itself when none is set).
 */
package com.adventnet.authentication;

import com.adventnet.authentication.internal.PAMImpl;
import com.adventnet.mfw.FrameworkSettings;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;

public class PAM {

    /** The request parameter that names the domain signed in to. */
    public static final String DOMAINNAME = "domainName";

    /** The signed-in Subject, or null when the name or password does not match. */
    public static Subject login(String loginName, String password, String serviceName, HttpServletRequest request) throws PAMException, LoginException {
        PAMImpl impl;
        try {
            impl = (PAMImpl) Class.forName(FrameworkSettings.get("auth.pam.impl", PAMImpl.class.getName())).getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new PAMException("Cannot make the sign-in handler", e);
        }
        return impl.validate(loginName, password, serviceName, request);
    }
}
