/* Stand-in for the sign-in framework's UserPrincipal: the signed-in user of a Subject. */
package com.adventnet.authentication;

import java.security.Principal;

public class UserPrincipal implements Principal {

    private final String name;
    private final String domainName;
    private final Long userId;
    private final Long loginId;
    private final Long accountId;
    private final String serviceName;

    public UserPrincipal(String name, String domainName, Long userId, Long loginId, Long accountId, String serviceName) {
        this.name = name;
        this.domainName = domainName;
        this.userId = userId;
        this.loginId = loginId;
        this.accountId = accountId;
        this.serviceName = serviceName;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getDomainName() {
        return domainName;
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

    public String getServiceName() {
        return serviceName;
    }

    @Override
    public String toString() {
        return name;
    }
}
