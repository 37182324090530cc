package com.adventnet.me.opmanager.server.util;

import java.io.File;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * XML reading and writing with parsers that refuse external entities and DOCTYPE declarations.
 */
public class XmlUtil {

    public static DocumentBuilder getSafeDocumentBuilder() throws ParserConfigurationException {
        return getSafeDocumentBuilder(false);
    }

    public static DocumentBuilder getSafeDocumentBuilder(boolean namespaceAware) throws ParserConfigurationException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(namespaceAware);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        factory.setXIncludeAware(false);
        factory.setExpandEntityReferences(false);
        return factory.newDocumentBuilder();
    }

    public static Document parseXML(File file) throws Exception {
        return getSafeDocumentBuilder().parse(file);
    }

    public static Document parseXML(String fileName) throws Exception {
        return parseXML(new File(fileName));
    }

    /** The document of the file, or a new empty document when the file does not exist. */
    public static Document createDocument(String fileName) throws Exception {
        File file = new File(fileName);
        return file.exists() ? parseXML(file) : getSafeDocumentBuilder().newDocument();
    }

    /** The root element of the file's document, null when the file does not exist. */
    public static Element getElement(String fileName, boolean namespaceAware) throws Exception {
        File file = new File(fileName);
        if (!file.exists()) {
            return null;
        }
        return getSafeDocumentBuilder(namespaceAware).parse(file).getDocumentElement();
    }

    public static void saveDocument(Document doc, File file) throws Exception {
        TransformerFactory factory = TransformerFactory.newInstance();
        factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
        Transformer transformer = factory.newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        transformer.transform(new DOMSource(doc), new StreamResult(file));
    }

    public static void saveDocument(Document doc, String fileName) throws Exception {
        saveDocument(doc, new File(fileName));
    }
}
