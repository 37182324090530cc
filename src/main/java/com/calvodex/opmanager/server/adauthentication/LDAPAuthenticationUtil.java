/*
 * Queries an Active Directory domain controller over JNDI. getMembers binds, finds one user by
 * sAMAccountName and gathers its memberOf group DNs plus its primary group's name, using decodeSID
 * and getResult for that second lookup. checkConnection only tests that a context opens, and
 * fetchGroupsFromDomain lists group DNs under a container. Each JNDI method builds its own
 * environment, choosing ldaps on 636 or ldap on 389. For SSL it sets a JVM-wide
 * endpoint-identification property that its finally block clears. getDNForDomain reads the default
 * naming context through the UnboundID SDK.
 */
package com.calvodex.opmanager.server.adauthentication;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.RootDSE;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.net.ssl.SSLSocketFactory;

public class LDAPAuthenticationUtil
{
    /**
     * Lazily created by the synchronized getInstance; the class keeps no other state between
     * calls.
     */
    private static LDAPAuthenticationUtil util=null;

    private LDAPAuthenticationUtil() {
        
    }
   
    public static synchronized LDAPAuthenticationUtil getInstance() throws Exception
    {
        if(util == null)
        {
            util = new LDAPAuthenticationUtil();
        }
        return util;
    }
    
    /**
     * Returns the user's group DNs followed by the primary group's sAMAccountName. If any step
     * after setup fails, it logs the error and returns whatever was gathered so far, which may be
     * an empty array. When the domain has bind credentials, the connection uses them, but the
     * search still looks for the caller's userName.
     */
    public String[] getMembers(String machineName, String domainName, String userName, String passWord, boolean isSSL, String customContainer) 
    {
		Hashtable ldap = new Hashtable();
        DirContext dir = null;
        String objectSID="";
        SSLSocketFactory socketFactory = null;

        // use the bind credentials of the domain, if any, to connect
        String bindUserName = null;
        String bindPassword = null;
		String memberUserName = null;
		Map<String,String> creds = WinDomainDiscoveryUtil.getInstance().getBindCredentials(domainName);
        if (creds != null && creds.get("bindUserName") != null) {
			// Keeps the caller's user so it can be restored for the search after the bind
			// credentials replace userName and passWord.
			memberUserName = userName;	
            userName = creds.get("bindUserName");
            passWord = creds.get("bindPassword");
        }
       
        String protocol = (isSSL) ? "ldaps://" : "ldap://";
        int portNum = isSSL? 636 : 389;
        String port = ":" + portNum;

        ldap.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        ldap.put(Context.PROVIDER_URL, protocol + machineName + port);
        ldap.put(Context.SECURITY_AUTHENTICATION, "simple");
        ldap.put(Context.SECURITY_PRINCIPAL, userName + "@" + domainName);
        ldap.put(Context.SECURITY_CREDENTIALS, passWord);
        // Makes JNDI return objectSID as a byte array rather than a string, which decodeSID needs.
        ldap.put("java.naming.ldap.attributes.binary", "objectSID");
        List<String> members = new ArrayList();
		if(isSSL)
        {
            LDAPSocketFactory ldapSocketFactory = new LDAPSocketFactory();
            socketFactory = (SSLSocketFactory) ldapSocketFactory.socketFactory;
            ldap.put("java.naming.security.protocol", "ssl");
            ldap.put("java.naming.ldap.factory.socket","com.calvodex.opmanager.server.adauthentication.LDAPSocketFactory");
            // Set only for SSL calls and cleared in the finally block once the call ends.
            System.setProperty("com.sun.jndi.ldap.object.disableEndpointIdentification", "true");
        }
		try
        {
            dir = new InitialDirContext(ldap);

            SearchControls ctls = new SearchControls();
            String[] returnAttribute = { "memberOf", "objectSID", "sAMAccountName", "primaryGroupID" };
            ctls.setReturningAttributes(returnAttribute);
            ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);
		
			// Stays empty when no user matches, so the primary-group lookup is skipped and the
			// result has no entries.
			byte[] SID = new byte[0];
			
			if (memberUserName != null) {
				OpManagerLogger.printLog(1, "Using " + userName + " Credentials for fetching group details");
				userName = memberUserName;
			}
			// getDNForDomain opens its own connection; if it fails, the catch below runs and no
			// groups are returned.
			String defaultContainer = "CN=users," + getDNForDomain(isSSL,machineName);
			// A custom container is used only if it contains "dc=" in any letter case; otherwise
			// the search runs under CN=users of the default naming context.
			String usersContainer = customContainer.toLowerCase().contains("dc=") ? customContainer : defaultContainer;
            NamingEnumeration answer = dir.search(usersContainer,
                    "(&(objectCategory=person)(objectclass=user)(sAMAccountName=" + escapeFilterValue(userName) + "))", ctls);
            while(answer.hasMore())
            {
                SearchResult rslt = (SearchResult) answer.next();
                Attributes attrs = rslt.getAttributes();
				// If several entries match, SID keeps the last entry's value, while the memberOf
				// groups of all entries are added.
				SID = (byte[])attrs.get("objectSID").get();
                if (attrs.get("memberOf") != null) {
                String groups = attrs.get("memberOf").toString();
                // The attribute prints as "memberOf: dn1, dn2". Skipping two characters past the
                // colon drops the label, and splitting on ", " separates the values as long as no
                // DN contains a comma followed by a space. For example, "memberOf: CN=A,DC=x,
                // CN=B,DC=x" yields CN=A,DC=x and CN=B,DC=x.
                groups = groups.substring((groups.indexOf(":")+2));
                String groupnames[] = groups.split(", ");
                members.addAll(Arrays.asList(groupnames));
                }
            }
            String primaryGroupId = "";
            if(SID != null && SID.length != 0 ) {
                objectSID = decodeSID(SID);
				OpManagerLogger.printLog(4, "Authentication Log Message : Retrived all groups");
				// Looks the user up again by decoded SID to read primaryGroupID, which comes back
				// as text like "primaryGroupID: 1200".
				primaryGroupId = getResult(dir,usersContainer,"(&(objectCategory=person)(objectsid="+objectSID+"))",ctls,"primaryGroupID");
				OpManagerLogger.printLog(4, "Authentication Log Message : Obtained primary group Id");

			}
			int lastIndex = primaryGroupId.lastIndexOf(" ");
			if(lastIndex != -1) {

				// the primary group's SID is the user's domain SID with the primary group id as last part
				objectSID = objectSID.substring(0,objectSID.lastIndexOf('-')+1)+primaryGroupId.substring(lastIndex+1);
				String primaryGroup = "";
				 primaryGroup = getResult(dir,usersContainer,"(&(objectclass=group)(objectsid="+objectSID+"))",ctls,"sAMAccountName");

				if(primaryGroup != null && !primaryGroup.isEmpty()) {
					// Keeps the text after the last ": ", so "sAMAccountName: Staff" adds Staff.
					primaryGroup = primaryGroup.substring(primaryGroup.lastIndexOf(": ")+2).trim();
					OpManagerLogger.printLog(4, "Authentication Log Message : Retrived Primary group name : "+primaryGroup);
					members.add(primaryGroup);
				}
			}
        }
		catch( Exception ex )
        {
			ex.printStackTrace();
			OpManagerLogger.printLog(1, "Authentication Log Message : Unable to retrive groups (or) partial groups retrived. "+ex.getMessage());
        }
		finally
		{
			// Runs on every path, including non-SSL calls, before the context is closed.
			System.clearProperty("com.sun.jndi.ldap.object.disableEndpointIdentification");
            if (dir != null) {
                try {
                    dir.close();
                } catch (Exception e) {
                    OpManagerLogger.printLog(4, "Authentication Log Message : Unable to close the connection with directory");
                }
            }
		}
       return members.toArray(new String[0]);
    }

    // escapes the characters that have a meaning in an LDAP search filter
    private static String escapeFilterValue(String value)
    {
        // A null value comes back unchanged and then appears in the filter as the text null. As an
        // example of escaping, a*b becomes a\2ab.
        if(value == null)
        {
            return null;
        }
        StringBuilder escaped = new StringBuilder();
        for(char c : value.toCharArray())
        {
            switch(c)
            {
                case '\\':
                    escaped.append("\\5c");
                    break;
                case '*':
                    escaped.append("\\2a");
                    break;
                case '(':
                    escaped.append("\\28");
                    break;
                case ')':
                    escaped.append("\\29");
                    break;
                case '\0':
                    escaped.append("\\00");
                    break;
                default:
                    escaped.append(c);
            }
        }
        return escaped.toString();
    }
    
    /**
     * Returns the searchAttr attribute of the last result as "name: value" text, or "" when
     * nothing matches; search exceptions reach the caller.
     */
    public String getResult(DirContext dir,String usersContainer, String searchQuery,SearchControls ctls,String searchAttr) throws Exception 
    {
        String result = "";
        NamingEnumeration answer = dir.search(usersContainer,searchQuery,ctls);
        while (answer.hasMore()) {
            SearchResult rslt = (SearchResult) answer.next();
            Attributes attrs = rslt.getAttributes();
            result = attrs.get(searchAttr).toString();
        }
        return result;
    }
    
	/**
	 * Converts a binary SID to text. Byte 0 is the revision and byte 1 the sub-authority count.
	 * Bytes 2–7 hold a big-endian authority printed in hex, followed by 4-byte little-endian
	 * sub-authorities printed in decimal. For example, bytes 1,1,0,0,0,0,0,5,21,0,0,0 give
	 * S-1-5-21. The array must hold 8 + 4 × count bytes.
	 */
	public String decodeSID(byte[] sid)
    {
        StringBuilder strSid = new StringBuilder("S-");

        // get version
        int revision = sid[0];
        strSid.append(Integer.toString(revision));

        //next byte is the count of sub-authorities
        int countSubAuths = sid[1] & 0xFF;

        //get the authority
        long authority = 0;
        for(int i = 2; i <= 7; i++) {
        // Byte i lands at shift 8*(7-i), so byte 2 is the most significant and byte 7 the least.
        authority |= ((long)sid[i]) << (8 * (5 - (i - 2)));
        }
        strSid.append("-");
        strSid.append(Long.toHexString(authority));

        //iterate all the sub-auths
        int offset = 8;
        int size = 4; //4 bytes each
        for(int j = 0; j < countSubAuths; j++)
        {
            long subAuthority = 0;
            for(int k = 0; k < size; k++)
            {
                // Masking with 0xFF stops bytes above 127 from sign-extending, so 0xC8 adds 200
                // rather than -56.
                subAuthority |= (long)(sid[offset + k] & 0xFF) << (8 * k);
            }

            strSid.append("-");
            strSid.append(subAuthority);
            offset += size;
        }
        return strSid.toString();
    }
	
	
	/**
	 * Connects without binding, reads defaultNamingContext from the root DSE, and returns it, or
	 * "" when it is absent. Connect failures reach the caller, and the connection is closed in
	 * finally once it is open.
	 */
	public String getDNForDomain(boolean isSSL,String machineName) throws Exception
	{
        SSLSocketFactory socketFactory = null;
		if(isSSL)
        {
            LDAPSocketFactory ldapSocketFactory = new LDAPSocketFactory();
			socketFactory = (SSLSocketFactory) ldapSocketFactory.socketFactory;
        }
		int portNum = isSSL? 636 : 389;
		LDAPConnection ldapConnection = new LDAPConnection(socketFactory,machineName, portNum);
		try
		{
			RootDSE rootDSE = ldapConnection.getRootDSE();
			String baseDN = rootDSE.getAttributeValue("defaultNamingContext");
			return (baseDN != null) ? baseDN : "";
		}
		finally
		{
			ldapConnection.close();
		}
	}

    /**
     * No credentials are set, so success only shows that the controller accepts a connection.
     * Returns true in that case, or false after logging any failure.
     */
    public boolean checkConnection(String machineName,boolean isSSL) {
        Hashtable ldap = new Hashtable();
        DirContext dir = null;
        boolean ret = false;
        String protocol = (isSSL)?"ldaps://":"ldap://";
        String port = (isSSL)?":636":":389";
        
        OpManagerLogger.printLog(4, "Connection check Log Message : Connecting to the domain controller "+machineName);
		ldap.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        ldap.put(Context.PROVIDER_URL, protocol + machineName + port);
        
        if(isSSL)
        {
            ldap.put("java.naming.security.protocol", "ssl");
            ldap.put("java.naming.ldap.factory.socket","com.calvodex.opmanager.server.adauthentication.LDAPSocketFactory");
            System.setProperty("com.sun.jndi.ldap.object.disableEndpointIdentification", "true");
        }
        try
        {
            dir = new InitialDirContext(ldap);
			ret = true;
			OpManagerLogger.printLog(4, "Connection Log Message : Connection succeeded");
        }
        catch( Exception ex )
        {
			ret = false;
			ex.printStackTrace();
			OpManagerLogger.printLog(1, "Connection Log Message : Connection to the domain controller failed. "+ex.getMessage());
        }
		finally
		{
			System.clearProperty("com.sun.jndi.ldap.object.disableEndpointIdentification");
            if (dir != null) {
                try {
                    dir.close();
                } catch (Exception e) {
                    OpManagerLogger.printLog(4, "Connection Log Message : Unable to close the connection with directory");
                }
            }
		}
		return ret;
    }

    /**
     * Returns null when the context cannot be opened, for example when the bind fails. It returns
     * an empty or partial list when the search fails after connecting.
     */
    public List<String> fetchGroupsFromDomain(String machineName, String domainName, String userName, String passWord,String container, boolean isSSL) 
    {
		Hashtable ldap = new Hashtable();
        DirContext dir = null;
        SSLSocketFactory socketFactory = null;
        List<String> data = new ArrayList();
        String protocol = (isSSL)?"ldaps://":"ldap://";
        int portNum = isSSL? 636 : 389;
        String port = ":"+portNum;
		OpManagerLogger.printLog(4, "LDAP Log Message : Fetching available groups from the domain "+domainName);
        ldap.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        ldap.put(Context.PROVIDER_URL, protocol + machineName + port);
        ldap.put(Context.SECURITY_AUTHENTICATION, "simple");
        ldap.put(Context.SECURITY_PRINCIPAL, userName + "@" + domainName);
        ldap.put(Context.SECURITY_CREDENTIALS, passWord);
        if(isSSL)
        {
            LDAPSocketFactory ldapSocketFactory = new LDAPSocketFactory();
            socketFactory = (SSLSocketFactory) ldapSocketFactory.socketFactory;
            ldap.put("java.naming.security.protocol", "ssl");
            ldap.put("java.naming.ldap.factory.socket","com.calvodex.opmanager.server.adauthentication.LDAPSocketFactory");
            System.setProperty("com.sun.jndi.ldap.object.disableEndpointIdentification", "true");
        }
        try
        {
            dir = new InitialDirContext(ldap);
        }
        catch (Exception ex)
        {
            // This early return bypasses the later finally, so the property is cleared here.
            System.clearProperty("com.sun.jndi.ldap.object.disableEndpointIdentification");
            return null;
        }
        try
        {
            SearchControls ctls = new SearchControls();
            String[] returnAttribute = { "distinguishedName" };
            ctls.setReturningAttributes(returnAttribute);
            ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);
			NamingEnumeration answer = dir.search(container,"(objectCategory=group)", ctls);
            while(answer.hasMore()) 
            {
                SearchResult rslt = (SearchResult) answer.next();
                Attributes attrs = rslt.getAttributes();
                
                String dataCN = attrs.get("distinguishedName").toString();
                // Drops the label, so "distinguishedName: CN=Admins,DC=x" becomes CN=Admins,DC=x.
                dataCN = dataCN.substring(dataCN.indexOf(":")+2);
                data.add(dataCN);
            }
        }
        catch( Exception ex )
        {
			ex.printStackTrace();
			OpManagerLogger.printLog(1, "LDAP Log Message : Exception while fetching group data from the domain "+ex.getMessage());
        }
		finally
		{
			System.clearProperty("com.sun.jndi.ldap.object.disableEndpointIdentification");
            if (dir != null) {
                try {
                    dir.close();
                } catch (Exception e) {
                    OpManagerLogger.printLog(4, "LDAP Log Message : Unable to close the connection with directory");
                }
            }
		}
        return data;
    }
  
}
