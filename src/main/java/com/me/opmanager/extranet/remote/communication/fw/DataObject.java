package com.me.opmanager.extranet.remote.communication.fw;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Properties;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * One message exchanged between a probe and its central server: either an object payload (data
 * type 0: a persistence DataObject, a Criteria, Properties, a map or a text) or an XML element
 * (data type 1), with the module it is meant for (notification type), the operation (0 add,
 * 1 update, 2 update query, 4 other), the sending probe (region id) and free properties such as
 * the operation name.
 */
public class DataObject implements Serializable {

	/**
	 * Fixed, so files written by DataObjectBuffer stay readable as long as the fields remain
	 * compatible.
	 */
	private static final long serialVersionUID = 1L;

	public static final int OBJECT_DATA = 0;
	public static final int ELEMENT_DATA = 1;

	/**
	 * Defaults to object data, so a message with no payload set reports data type 0.
	 */
	private int dataType = OBJECT_DATA;
	private int notificationType;
	private int operationType;
	private String regionID;
	private Properties userProperties;
	private Object objectData;
	/**
	 * Kept out of default serialization; writeObject writes it as XML text instead.
	 */
	private transient Element elementData;

	public int getDataType() {
		return dataType;
	}

	public int getNotificationType() {
		return notificationType;
	}

	public void setNotificationType(int notificationType) {
		this.notificationType = notificationType;
	}

	public int getOperationType() {
		return operationType;
	}

	public void setOperationType(int operationType) {
		this.operationType = operationType;
	}

	public String getRegionID() {
		return regionID;
	}

	public void setRegionID(String regionID) {
		this.regionID = regionID;
	}

	public Properties getUserProperties() {
		return userProperties;
	}

	public void setUserProperties(Properties userProperties) {
		this.userProperties = userProperties;
	}

	public Object getObjectData() {
		return objectData;
	}

	/** Sets an object payload; the message then carries data type 0. */
	public void setObjectData(Object objectData) {
		this.objectData = objectData;
		// Setting one payload clears the other, so getDataType always matches the payload present.
		this.elementData = null;
		this.dataType = OBJECT_DATA;
	}

	public Element getElementData() {
		return elementData;
	}

	/** Sets an XML payload; the message then carries data type 1. */
	public void setElementData(Element elementData) {
		this.elementData = elementData;
		this.objectData = null;
		this.dataType = ELEMENT_DATA;
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		// Written after the default fields; readObject must read in the same order. Null is
		// written when there is no element.
		out.writeObject(elementData == null ? null : toXml(elementData));
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		String xml = (String) in.readObject();
		// The element read belongs to a new document, not to the sender's document.
		elementData = xml == null ? null : fromXml(xml);
	}

	private static String toXml(Element element) throws IOException {
		try {
			TransformerFactory factory = TransformerFactory.newInstance();
			factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
			Transformer transformer = factory.newTransformer();
			// Without an XML declaration the text holds only the element.
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter writer = new StringWriter();
			transformer.transform(new DOMSource(element), new StreamResult(writer));
			return writer.toString();
		} catch (Exception e) {
			// Wrapped into IOException, the only checked exception writeObject may throw.
			throw new IOException("Unable to write the XML data of the message", e);
		}
	}

	private static Element fromXml(String xml) throws IOException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			// Any XML with a DOCTYPE is refused, and reading the message then fails with
			// IOException.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			// Only the document element is kept as the payload.
			return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
		} catch (Exception e) {
			throw new IOException("Unable to read the XML data of the message", e);
		}
	}
}
