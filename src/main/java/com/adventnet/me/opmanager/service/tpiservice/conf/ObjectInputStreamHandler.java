package com.adventnet.me.opmanager.service.tpiservice.conf;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.Collection;

/**
 * Opens object streams for stored integration data that may only hold the listed classes.
 */
public interface ObjectInputStreamHandler {

    /**
     * The names in allowedClasses are the only classes the returned stream is meant to read.
     */
    ObjectInputStream getObjectInputStream(InputStream in, Collection<String> allowedClasses) throws IOException;
}
