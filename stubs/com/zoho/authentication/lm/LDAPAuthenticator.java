/*
 * Stand-in for the directory sign-in's LDAPAuthenticator: checks a directory user's password by
 * binding as user@domain to the domain controller, with UnboundID LDAP (over TLS, with the JVM's trusted certificates, when asked).
 */
package com.zoho.authentication.lm;

import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.util.ssl.SSLUtil;

public class LDAPAuthenticator {

    /**
     * True when the bind succeeds, false when the directory refuses the name or password; an
     * exception when the controller cannot be reached.
     */
    public boolean authenticateUser(String machineName, String domainName, String userName, String password, boolean isSSL, int port) throws Exception {
        if (password == null || password.isEmpty()) {
            return false;
        }
        String bindName = userName.contains("@") || userName.contains("\\") ? userName : userName + "@" + domainName;
        LDAPConnection connection = isSSL
                ? new LDAPConnection(new SSLUtil().createSSLSocketFactory(), machineName, port)
                : new LDAPConnection(machineName, port);
        try {
            connection.bind(bindName, password);
            return true;
        } catch (LDAPException e) {
            if (e.getResultCode() == ResultCode.INVALID_CREDENTIALS) {
                return false;
            }
            throw e;
        } finally {
            connection.close();
        }
    }
}
