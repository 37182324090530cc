/*
 * Stand-in for the security framework's request filter, in the part the program relies on: it
 * hands the request on as its SecurityRequestWrapper (a multipart request's form fields read as
 * parameters, its files as UploadedFileItems) and makes that the current request
 * (SecurityUtil.getCurrentRequest) while it is served.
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
        HttpServletRequest wrapped = SecurityRequestWrapper.getInstance((HttpServletRequest) request);
        SecurityUtil.setCurrentRequest(wrapped);
        try {
            chain.doFilter(wrapped, response);
        } finally {
            SecurityUtil.setCurrentRequest(null);
        }
    }
}
