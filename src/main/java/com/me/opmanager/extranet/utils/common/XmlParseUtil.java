package com.me.opmanager.extranet.utils.common;

import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Enumeration;
import java.util.Properties;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/** Building and reading the XML elements exchanged between servers and kept in configuration files. */
public class XmlParseUtil {

	/**
	 * Secure processing is on and external general and parameter entities are off, so parsing does
	 * not fetch external entity content.
	 */
	private static DocumentBuilder newBuilder(boolean ignoreDTD) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		factory.setExpandEntityReferences(false);
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		DocumentBuilder builder = factory.newDocumentBuilder();
		// The resolver answers every external entity with empty input, so a file whose DTD cannot
		// be found still parses.
		if (ignoreDTD) {
			// the document type is kept but its DTD is not read
			builder.setEntityResolver((publicId, systemId) -> new org.xml.sax.InputSource(new ByteArrayInputStream(new byte[0])));
		}
		return builder;
	}

	/** A new empty document; null when no XML parser is available. */
	public static Document createNewDocument() {
		try {
			return newBuilder(false).newDocument();
		} catch (Exception e) {
			OpManagerLogger.printErr(1, "XmlParseUtil : unable to create an XML document", e);
			return null;
		}
	}

	/** An element of the given tag, in a new document, with each property as an attribute. */
	public static Element createNodeFromProperties(Properties props, String tagName) {
		Document doc = createNewDocument();
		Element element = doc.createElement(tagName);
		if (props != null) {
			// propertyNames also lists the keys of the properties' defaults, so those become
			// attributes too.
			for (Enumeration<?> names = props.propertyNames(); names.hasMoreElements();) {
				String name = (String) names.nextElement();
				element.setAttribute(name, props.getProperty(name));
			}
		}
		return element;
	}

	/**
	 * Makes the element the document element of a document, so that it can be sent as the data of
	 * a message: its own document when that has none yet, else a copy in a new document.
	 */
	public static Element createDocElement(Element element) {
		Document owner = element.getOwnerDocument();
		// A document takes only one document element, and an element that already has a parent
		// would be moved. Reusing the element therefore needs all three conditions.
		if (owner != null && owner.getDocumentElement() == null && element.getParentNode() == null) {
			owner.appendChild(element);
			return element;
		}
		Document doc = createNewDocument();
		// The deep import copies attributes and children. After this, the caller holds the copy,
		// and later changes to the original do not reach it.
		Element copy = (Element) doc.importNode(element, true);
		doc.appendChild(copy);
		return copy;
	}

	/** The first child element; null when the element has none. */
	public static Element getFirstChild(Element element) {
		if (element == null) {
			return null;
		}
		// Text, comment and whitespace nodes between tags are skipped.
		for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				return (Element) child;
			}
		}
		return null;
	}

	/** The attributes of the element as properties. */
	public static Properties loadAttributes(Element element) {
		Properties props = new Properties();
		if (element != null) {
			NamedNodeMap attributes = element.getAttributes();
			for (int i = 0; i < attributes.getLength(); i++) {
				Node attr = attributes.item(i);
				props.setProperty(attr.getNodeName(), attr.getNodeValue());
			}
		}
		return props;
	}

	/** The root element of the XML file; null when it cannot be read. */
	public static Element getXmlDocument(File file) {
		return getXmlDocument(file, false);
	}

	/** The root element of the XML file, its DTD not read when ignoreDTD; null when it cannot be read. */
	public static Element getXmlDocument(File file, boolean ignoreDTD) {
		try {
			// A missing file, malformed XML or a parser setup failure is logged and gives null.
			return newBuilder(ignoreDTD).parse(file).getDocumentElement();
		} catch (Exception e) {
			OpManagerLogger.printErr(1, "XmlParseUtil : unable to read " + file, e);
			return null;
		}
	}
}
