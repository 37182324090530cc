/* Stand-in for the remote-desktop gateway's symbolic link entry. */
package com.toremote.gateway.connection;

public class SymLink {
}
