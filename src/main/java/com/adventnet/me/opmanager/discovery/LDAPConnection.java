package com.adventnet.me.opmanager.discovery;

import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

public class LDAPConnection 
{
    private static final int LDAP_PORT = 389;
    /**
     * Stays -1 until a connection succeeds, and a failed attempt keeps whatever value was there
     * before.
     */
    private int responseTime = -1;
    
    public LDAPConnection() 
    {
        
    }
    
    public boolean openConnection(String targetHost, int targetPort, String searchBase, String authenticationMethod, String password)
    {
        DirContext ctx = null;
        try 
        {
            Hashtable env = new Hashtable();
            env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
            String ldapURL = "ldap://"+targetHost + ":" + targetPort+"/";
            if(searchBase !=null)
            {
                ldapURL = ldapURL + searchBase;
            }
            env.put(Context.PROVIDER_URL, ldapURL);
            // The credentials are set only when both values are present; otherwise neither key is
            // set and JNDI uses its default authentication.
            if(authenticationMethod!=null && password !=null){
                env.put(Context.SECURITY_AUTHENTICATION, authenticationMethod);
                env.put(Context.SECURITY_CREDENTIALS, password);
            }
            long initTime = System.currentTimeMillis();
            ctx = new InitialDirContext(env);
            // Only the context creation, which covers connecting and binding, is timed; if it
            // throws, the catch returns false before this assignment runs.
            this.responseTime = (int)(System.currentTimeMillis() - initTime);
        }
        catch(Exception e)
        {   
            return false;
        }
                
        try
        {
            // A failure to close is only logged; the connection already succeeded, so true is
            // still returned.
            ctx.close();    
        } catch(Exception e)
        {
            OpManagerLogger.printLog(4, "Error while closing DirContext");
            e.printStackTrace();
        }
        
        return true;
    }
    
    public boolean openConnection(String targetHost, int port, String searchBase) 
    {
        return openConnection(targetHost, port, searchBase, null, null);
    }

    public boolean openConnection(String targetHost, int port) 
    {
        return openConnection(targetHost, port, null);
    }

    public boolean openConnection(String targetHost) 
    {
        return openConnection(targetHost, LDAP_PORT);
    }
    
    public int getResponseTime()
    {
        return this.responseTime;
    }
    
    public static void main(String args[]) throws Exception
    {
        // The tool's results are logged at level 4, which the server's logging settings leave out;
        // this tool's own JVM shows them.
        OpManagerLogger.OpManagerOutLogger.setLevel(4);
        LDAPConnection connection = new LDAPConnection();
        // args[0] is the host, and the one-argument overload uses port 389 with no search base or
        // credentials.
        OpManagerLogger.printLog(4, "Opening conn "+connection.openConnection(args[0]));
        OpManagerLogger.printLog(4, "RESP TIME: "+connection.getResponseTime());
    }
}
