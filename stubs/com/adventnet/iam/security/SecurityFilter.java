/*
 * Stand-in for the security framework's request filter, in the part the program relies on: it
 * makes each request the current one (SecurityUtil.getCurrentRequest) while it is served.
 */
package com.adventnet.iam.security;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

public class SecurityFilter implements Filter {

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        SecurityUtil.setCurrentRequest((HttpServletRequest) request);
        try {
            chain.doFilter(request, response);
        } finally {
            SecurityUtil.setCurrentRequest(null);
        }
    }
}
