/*
 * Creates an object input stream that checks each class descriptor against an allow-list before
 * the class is resolved. The name is tested both as written and as the bare element type left
 * after removing the array brackets and the object wrapper.
 */
package com.adventnet.me.opmanager.service.tpiservice.opmimplementation;

import com.adventnet.me.opmanager.service.tpiservice.conf.ObjectInputStreamHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Object streams that refuse, before loading it, any class outside the given list (arrays of
 * listed classes and primitive types pass too).
 */
public class OPMInputStreamHandler implements ObjectInputStreamHandler
{
    public ObjectInputStream getObjectInputStream(InputStream in, Collection<String> allowedClasses) throws IOException
    {
        // Copied into a HashSet, so lookups are fast and later changes to the caller's collection
        // have no effect on this stream.
        final Set<String> allowed = new HashSet<String>(allowedClasses);
        return new ObjectInputStream(in)
        {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
            {
                String name = desc.getName();
                String element = name;
                // Strips every array dimension, for example "[[Ljava.lang.String;" becomes
                // "Ljava.lang.String;".
                while (element.startsWith("["))
                {
                    element = element.substring(1);
                }
                // Unwraps an object element name, for example "Ljava.lang.String;" becomes
                // "java.lang.String".
                if (element.startsWith("L") && element.endsWith(";"))
                {
                    element = element.substring(1, element.length() - 1);
                }
                // A single remaining character is a primitive array code such as "I" from "[I", so
                // it passes without a list entry.
                if (!allowed.contains(name) && !allowed.contains(element) && element.length() > 1)
                {
                    // Thrown before super.resolveClass runs, so a refused class is never loaded.
                    throw new InvalidClassException(name, "Class not allowed in stored integration data");
                }
                return super.resolveClass(desc);
            }
        };
    }
}
