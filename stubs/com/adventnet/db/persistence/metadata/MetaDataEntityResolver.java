/* Stand-in for the persistence framework's MetaDataEntityResolver: resolves no outside entity (DTDs
 * are read as empty), so parsing a data dictionary never reaches the network. */
package com.adventnet.db.persistence.metadata;

import java.io.StringReader;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class MetaDataEntityResolver implements EntityResolver
{
    public InputSource resolveEntity(String publicId, String systemId)
    {
        return new InputSource(new StringReader(""));
    }
}
