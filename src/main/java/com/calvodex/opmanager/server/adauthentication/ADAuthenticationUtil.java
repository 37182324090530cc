/*
 * Singleton that checks a user's directory credentials through LDAPAuthenticator, using LDAPS port
 * 636 when SSL is requested and LDAP port 389 otherwise.
 */
package com.calvodex.opmanager.server.adauthentication;

import com.zoho.authentication.lm.LDAPAuthenticator;

public class ADAuthenticationUtil 
{
    private LDAPAuthenticator ldapAuth = new LDAPAuthenticator();
    private static ADAuthenticationUtil util=null;
    
    ADAuthenticationUtil(){  
    }
    
	/**
	 * Lazily creates the shared instance; synchronization keeps concurrent first calls from
	 * building two.
	 */
	public static synchronized ADAuthenticationUtil getInstance() throws Exception
    {
        if(util == null)
        {
            util = new ADAuthenticationUtil();
        }
        return util;
    }
    
    public boolean authenticateUser(String machineName, String domainName, String userName, String passWord, boolean isSSL) throws Exception
	{
        int port =isSSL?636:389;
        return ldapAuth.authenticateUser(machineName, domainName, userName, passWord, isSSL, port);
    }
}
