/* Stand-in for the host framework's ServerStartupHooks: code run before and after the server's services start. */
package com.zoho.mickey.startup;

public interface ServerStartupHooks {

    void preStartServer();

    void postStartServer();
}
