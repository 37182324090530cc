/* Stand-in for the host framework's ServerFailureHandler: what the server hands a start failure to. */
package com.adventnet.mfw;

public interface ServerFailureHandler {

    void handle(ServerFailureException sfe);
}
