/* Stand-in for the host framework's SAXErrorHandler: logs parser warnings and stops on errors. */
package com.adventnet.nms.extranet.utils.server;

import com.adventnet.nms.util.NmsLogMgr;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class SAXErrorHandler implements ErrorHandler
{
    public void warning(SAXParseException e)
    {
        NmsLogMgr.MISCUSER.log("XML warning at line " + e.getLineNumber() + ": " + e.getMessage(), 3);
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
