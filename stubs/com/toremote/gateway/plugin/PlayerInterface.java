/* Stand-in for the remote-desktop gateway's recording player plug-in. */
package com.toremote.gateway.plugin;

public interface PlayerInterface {
}
