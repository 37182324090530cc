/* Stand-in for the host framework's RunProcessInterface: a module the host starts with its
 * arguments, asks whether it has initialized, and shuts down. */
package com.adventnet.nms.util;

public interface RunProcessInterface
{
    void callMain(String[] args);

    boolean isInitialized();

    void shutDown();
}
