/* Stand-in for the sign-in framework's Credential: who the current request acts for (user, login, account, session, service, host, time zone, locale, roles). */
package com.adventnet.authentication;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class Credential {

    private final Long userId;
    private final Long loginId;
    private final Long accountId;
    private final Long sessionId;
    private final Long localeId;
    private final String loginName;
    private final String serviceName;
    private final String hostAddress;
    private final TimeZone timeZone;
    private final Locale locale;
    private final List<String> roles;

    public Credential(Long userId, Long loginId, Long accountId, Long sessionId, Long localeId, String loginName, String serviceName,
            String hostAddress, TimeZone timeZone, Locale locale, List<String> roles) {
        this.userId = userId;
        this.loginId = loginId;
        this.accountId = accountId;
        this.sessionId = sessionId;
        this.localeId = localeId;
        this.loginName = loginName;
        this.serviceName = serviceName;
        this.hostAddress = hostAddress;
        this.timeZone = timeZone;
        this.locale = locale;
        this.roles = roles == null ? new ArrayList<>() : roles;
    }

    public Long getUserId() {
        return userId;
    }

    public Long getLoginId() {
        return loginId;
    }

    public Long getAccountId() {
        return accountId;
    }

    public Long getSessionId() {
        return sessionId;
    }

    public Long getLocaleId() {
        return localeId;
    }

    public String getLoginName() {
        return loginName;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getHostAddress() {
        return hostAddress;
    }

    public TimeZone getTimeZone() {
        return timeZone;
    }

    public Locale getLocale() {
        return locale;
    }

    public List<String> getRoles() {
        return roles;
    }
}
