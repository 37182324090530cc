/* Stand-in for the sign-in framework's AuthorizationAdmin: the project only declares a variable of this type. */
package com.adventnet.security.authorization;

public class AuthorizationAdmin {
}
