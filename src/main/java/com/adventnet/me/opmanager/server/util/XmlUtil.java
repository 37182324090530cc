package com.adventnet.me.opmanager.server.util;

import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.io.File;
import java.io.IOException;
import java.util.Objects;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * XML reading and writing with parsers that refuse external entities and DOCTYPE declarations.
 */
public class XmlUtil {

    public static DocumentBuilder getSafeDocumentBuilder() throws ParserConfigurationException {
        return getSafeDocumentBuilder(false);
    }

    /**
     * Every call builds a new factory with these settings, so no builder is shared between threads
     * or callers. A document that declares a DOCTYPE fails to parse with SAXException.
     */
    public static DocumentBuilder getSafeDocumentBuilder(boolean namespaceAware) throws ParserConfigurationException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(namespaceAware);
        // setFeature throws ParserConfigurationException when the parser does not support a
        // feature, so a builder is never returned with one of these settings missing.
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        factory.setXIncludeAware(false);
        factory.setExpandEntityReferences(false);
        return factory.newDocumentBuilder();
    }

    public static Document parseXML(File file) throws ParserConfigurationException, SAXException, IOException {
        return getSafeDocumentBuilder().parse(file);
    }

    public static Document parseXML(String fileName) throws ParserConfigurationException, SAXException, IOException {
        return parseXML(new File(fileName));
    }

    /**
     * The document of the file, or a new empty document when the file does not exist; null when
     * the file cannot be read as XML (the failure is logged).
     */
    public static Document createDocument(String fileName) {
        try {
            File file = new File(fileName);
            // A missing file gives an empty document, so a caller can build a new file and save
            // it. A file that fails to parse gives null, and saveDocument rejects null.
            return file.exists() ? parseXML(file) : getSafeDocumentBuilder().newDocument();
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "XmlUtil :: Unable to read the XML file " + fileName, e);
            return null;
        }
    }

    /** The root element of the file's document, null when the file does not exist. */
    public static Element getElement(String fileName, boolean namespaceAware) throws ParserConfigurationException, SAXException, IOException {
        File file = new File(fileName);
        if (!file.exists()) {
            return null;
        }
        // Unlike createDocument, parse and read failures are thrown to the caller. namespaceAware
        // is the only setting that differs from parseXML.
        return getSafeDocumentBuilder(namespaceAware).parse(file).getDocumentElement();
    }

    /**
     * Writes the document to the file, indented, in UTF-8. A null document (one that could not be
     * created) throws NullPointerException, a failed write IllegalStateException, so nothing is
     * saved in either case.
     */
    public static void saveDocument(Document doc, File file) {
        Objects.requireNonNull(doc, "No document to save to " + file);
        try {
            TransformerFactory factory = TransformerFactory.newInstance();
            // These attributes are set on the factory before newTransformer, so the transformer
            // created below carries them.
            factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
            factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
            Transformer transformer = factory.newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            // The whole document, from its root, replaces the file's contents. The encoding set
            // above also appears in the XML declaration that is written.
            transformer.transform(new DOMSource(doc), new StreamResult(file));
        } catch (TransformerException e) {
            throw new IllegalStateException("Unable to save the XML file " + file, e);
        }
    }

    public static void saveDocument(Document doc, String fileName) {
        saveDocument(doc, new File(fileName));
    }
}
