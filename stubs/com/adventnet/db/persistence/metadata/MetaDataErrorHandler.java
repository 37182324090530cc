/* Stand-in for the persistence framework's MetaDataErrorHandler: warnings are printed, errors stop the
 * parse of a data dictionary. */
package com.adventnet.db.persistence.metadata;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class MetaDataErrorHandler implements ErrorHandler
{
    public void warning(SAXParseException e)
    {
        System.err.println("Data dictionary warning: " + e.getMessage());
    }

    public void error(SAXParseException e) throws SAXException
    {
        throw e;
    }

    public void fatalError(SAXParseException e) throws SAXException
    {
        throw e;
    }
}
