/* Stand-in for the remote-desktop gateway's connection entry. */
package com.toremote.gateway.connection;

public class Connection {
}
