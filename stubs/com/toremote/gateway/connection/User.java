/* Stand-in for the remote-desktop gateway's user entry: name, password, the servers allowed and the session. */
package com.toremote.gateway.connection;

public class User {
    public String name;
    public String password;
    public String[] servers;
    public String session;
}
