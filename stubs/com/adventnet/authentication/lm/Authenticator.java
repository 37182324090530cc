/*
 * Stand-in for the sign-in framework's login module: checks the name and password its callback
 * handler gives against the user tables (service and domain from a LoginCallbackHandler, else
 * "System" and a local login).
 */
package com.adventnet.authentication.lm;

import com.adventnet.authentication.UserPrincipal;
import com.adventnet.authentication.callback.LoginCallbackHandler;
import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.authentication.util.AuthUtil;

import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

public class Authenticator implements LoginModule {

    private Subject subject;
    private CallbackHandler callbackHandler;
    private UserPrincipal principal;

    @Override
    public void initialize(Subject subject, CallbackHandler callbackHandler, Map<String, ?> sharedState, Map<String, ?> options) {
        this.subject = subject;
        this.callbackHandler = callbackHandler;
    }

    @Override
    public boolean login() throws LoginException {
        if (callbackHandler == null) {
            throw new LoginException("No callback handler");
        }
        NameCallback name = new NameCallback("name");
        PasswordCallback password = new PasswordCallback("password", false);
        try {
            callbackHandler.handle(new Callback[] {name, password});
        } catch (Exception e) {
            LoginException le = new LoginException("Cannot read the name and password");
            le.initCause(e);
            throw le;
        }
        String serviceName = "System";
        String domainName = null;
        if (callbackHandler instanceof LoginCallbackHandler) {
            LoginCallbackHandler handler = (LoginCallbackHandler) callbackHandler;
            if (handler.getServiceName() != null) {
                serviceName = handler.getServiceName();
            }
            domainName = handler.getDomainName();
        }
        char[] pwd = password.getPassword();
        password.clearPassword();
        AuthDBUtil.Account account;
        try {
            account = AuthDBUtil.getAccount(name.getName(), domainName, serviceName);
            if (account == null || pwd == null || !AuthUtil.isPasswordValid(new String(pwd), account.password, account.salt, account.algorithm)) {
                throw new FailedLoginException("Invalid name or password for " + name.getName());
            }
        } catch (LoginException e) {
            throw e;
        } catch (Exception e) {
            LoginException le = new LoginException("Cannot check the password of " + name.getName());
            le.initCause(e);
            throw le;
        }
        principal = new UserPrincipal(name.getName(), account.domainName, account.userId, account.loginId, account.accountId, serviceName);
        return true;
    }

    @Override
    public boolean commit() throws LoginException {
        if (principal == null) {
            return false;
        }
        if (subject != null) {
            subject.getPrincipals().add(principal);
        }
        return true;
    }

    @Override
    public boolean abort() throws LoginException {
        principal = null;
        return true;
    }

    @Override
    public boolean logout() throws LoginException {
        if (subject != null && principal != null) {
            subject.getPrincipals().remove(principal);
        }
        principal = null;
        return true;
    }
}
