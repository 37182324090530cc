/* Stand-in for the sign-in framework's TwoFactorAuth: a second sign-in step, started by handle and checked by validate. */
package com.adventnet.authentication.twofactor;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface TwoFactorAuth {

    boolean handle(Long userId, ServletRequest request, ServletResponse response) throws Exception;

    boolean validate(Long userId, HttpServletRequest request, HttpServletResponse response) throws Exception;
}
