/*
 * Stand-in for the sign-in framework's PAMImpl: checks a login's password against the user tables.
 * The domain is the request's domainName parameter (a local login when absent). On success it
 * records the sign-in session and returns a Subject holding the user's UserPrincipal.
 */
package com.adventnet.authentication.internal;

import com.adventnet.authentication.PAM;
import com.adventnet.authentication.PAMException;
import com.adventnet.authentication.UserPrincipal;
import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.authentication.util.AuthUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;

public class PAMImpl {

    private static final Logger LOGGER = Logger.getLogger(PAMImpl.class.getName());

    /** The signed-in Subject; null when there is no such account or the password does not match. */
    public Subject validate(String loginName, String password, String serviceName, HttpServletRequest request) throws PAMException, LoginException {
        String domainName = request == null ? null : request.getParameter(PAM.DOMAINNAME);
        AuthDBUtil.Account account;
        try {
            account = AuthDBUtil.getAccount(loginName, domainName, serviceName);
            if (account == null || !AuthUtil.isPasswordValid(password, account.password, account.salt, account.algorithm)) {
                return null;
            }
        } catch (Exception e) {
            throw new PAMException("Cannot check the password of " + loginName, e);
        }
        if (request != null) {
            try {
                Long sessionId = AuthUtil.openSession(account.accountId, request.getRemoteAddr());
                if (sessionId != null) {
                    request.getSession().setAttribute(AuthUtil.SESSION_ID_ATTRIBUTE, sessionId);
                }
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Cannot record the sign-in session of " + loginName, e);
            }
        }
        Subject subject = new Subject();
        subject.getPrincipals().add(new UserPrincipal(loginName, account.domainName, account.userId, account.loginId, account.accountId, serviceName));
        return subject;
    }
}
