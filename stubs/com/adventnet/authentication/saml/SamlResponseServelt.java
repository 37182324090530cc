/*
 * Stand-in for the sign-in framework's SAML response servlet: takes the identity provider's
 * response and signs the named user in. With SAML not enabled (see AuthHandler) or a response that
 * cannot be taken, the error goes into the session attribute SAML_errorCode and the browser is sent
 * back to the context path.
 */
package com.adventnet.authentication.saml;

import com.adventnet.authentication.saml.util.SamlUtil;
import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.authentication.util.AuthUtil;

import java.io.IOException;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SamlResponseServelt extends HttpServlet {

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        doPost(request, response);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String contextPath = SamlUtil.getContextPath(request);
        if (!AuthUtil.getAuthHandler().isSamlEnabled(request)) {
            request.getSession().setAttribute("SAML_errorCode", "SAML authentication is disabled");
            response.sendRedirect(contextPath);
            return;
        }
        Auth auth = new Auth(AuthUtil.getAuthHandler().getSamlSettings(request), request, response);
        try {
            auth.processResponse();
            Properties account = getAccountDetails(request, auth);
            if (!auth.isAuthenticated() || !validateUserAccount(account.getProperty("userName"), account.getProperty("domain"), request, auth)) {
                request.getSession().setAttribute("SAML_errorCode", "SAML authentication failed");
            }
        } catch (SamlException e) {
            request.getSession().setAttribute("SAML_errorCode", e.getMessage());
        }
        response.sendRedirect(contextPath);
    }

    /** The local account the response names: its name id as userName, a local login. */
    protected Properties getAccountDetails(HttpServletRequest request, Auth auth) {
        Properties props = new Properties();
        if (auth.getNameId() != null) {
            props.setProperty("userName", auth.getNameId());
        }
        return props;
    }

    /** True when a login of that name and domain exists in the user tables. */
    protected boolean validateUserAccount(String name, String domain, HttpServletRequest request, Auth auth) {
        if (name == null) {
            return false;
        }
        try {
            return AuthDBUtil.getAccount(name, domain, "System") != null;
        } catch (Exception e) {
            return false;
        }
    }
}
