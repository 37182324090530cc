/*
 * Turns a component's attribute map into an XML document and hands it to SendToApm along with a
 * new OpManagerDeviceDetails. The notification argument must be a HashMap of strings whose
 * "COMPONENT" value names a child element under a COMPONENTS root. Every entry, including
 * COMPONENT itself, becomes an attribute of that child.
 */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.me.opmanager.server.apminteg.OpManagerDeviceDetails;

import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ComponentObserver implements Observer {

	@Override
	public void update(Observable o, Object arg) {
		Map<String, String> compObj = new HashMap(4);
		// An argument that is not a HashMap throws ClassCastException back to the notifier.
		compObj = (HashMap) arg;

		String compName = compObj.get("COMPONENT");
		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder docBuilder;
		try {
			docBuilder = docFactory.newDocumentBuilder();
			Document doc = docBuilder.newDocument();
			Element root = doc.createElement("COMPONENTS");
			doc.appendChild(root);
			// The component name becomes an element tag, so it must be a valid XML name, or
			// createElement throws DOMException.
			Element child = doc.createElement(compName);
			root.appendChild(child);
			for (Map.Entry<String, String> entry : compObj.entrySet()) {
				Attr attr = doc.createAttribute(entry.getKey());
				attr.setValue(entry.getValue());
				child.setAttributeNode(attr);
			}

			SendToApm obj = new SendToApm(new OpManagerDeviceDetails(), doc);

			obj.start();

		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}

	}

}
