/* Stand-in for the security filter's ThrottlesRule, in the kind of user key a throttle counts by. */
package com.adventnet.iam.security;

public class ThrottlesRule {

    public enum UserKeysName {
        ZUID
    }
}
