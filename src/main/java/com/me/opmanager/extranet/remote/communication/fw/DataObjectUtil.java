package com.me.opmanager.extranet.remote.communication.fw;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.w3c.dom.Element;

/** Wraps a payload into a message (DataObject) to be sent to the other server. */
public class DataObjectUtil {

	/** A message with an XML payload. */
	public static DataObject getDataObject(Element element) {
		DataObject dObj = new DataObject();
		dObj.setElementData(element);
		return dObj;
	}

	/** A message with a persistence DataObject as its payload. */
	public static DataObject getDataObject(com.adventnet.persistence.DataObject data) {
		DataObject dObj = new DataObject();
		dObj.setObjectData(data);
		return dObj;
	}

	/** A message with properties as its payload. */
	public static DataObject getDataObject(Properties props) {
		DataObject dObj = new DataObject();
		dObj.setObjectData(props);
		return dObj;
	}

	/** A message with a map as its payload. */
	public static DataObject getDataObject(HashMap<String, Object> map) {
		// The given map itself is the payload.
		DataObject dObj = new DataObject();
		dObj.setObjectData(map);
		return dObj;
	}

	/**
	 * A message with a map as its payload; with copy a HashMap copy of it is sent, so that later
	 * changes to the given map (or a map that cannot be serialized) do not affect the message.
	 */
	public static DataObject getDataObject(Map map, boolean copy) {
		DataObject dObj = new DataObject();
		// Without copy, or for a null map, the given map itself is the payload.
		dObj.setObjectData(copy && map != null ? new HashMap(map) : map);
		return dObj;
	}

	/** A message with any payload: an XML element is sent as XML, everything else as an object. */
	public static DataObject getDataObject(Object data) {
		// An existing message is returned as it is, not wrapped again.
		if (data instanceof DataObject) {
			return (DataObject) data;
		}
		// An element gets data type 1; null, like any other object, gets data type 0 with a null
		// payload.
		if (data instanceof Element) {
			return getDataObject((Element) data);
		}
		DataObject dObj = new DataObject();
		dObj.setObjectData(data);
		return dObj;
	}
}
