package com.adventnet.me.itom.framework;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.HashSet;
import java.util.Set;

/**
 * An ObjectInputStream that reads only the classes named through setClassName, arrays of them and
 * primitive types. Any other class in the stream fails the read with an InvalidClassException.
 */
public class ITOMObjectInputStream extends ObjectInputStream {

	/**
	 * Fully qualified class names. Nothing is allowed until setClassName is called, so a fresh
	 * stream refuses every class.
	 */
	private final Set<String> allowedClasses = new HashSet<String>();

	public ITOMObjectInputStream(InputStream in) throws IOException {
		super(in);
	}

	public void setClassName(String className) {
		if (className != null) {
			allowedClasses.add(className);
		}
	}

	public void setClassName(String[] classNames) {
		if (classNames != null) {
			for (String className : classNames) {
				setClassName(className);
			}
		}
	}

	@Override
	protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
		// The check runs before super.resolveClass, so a refused class is never loaded through
		// this stream.
		if (!isAllowed(desc.getName())) {
			throw new InvalidClassException(desc.getName(), "Class not allowed for deserialization");
		}
		return super.resolveClass(desc);
	}

	private boolean isAllowed(String name) {
		String component = name;
		// Every array dimension is stripped: "[[Ljava.lang.Long;" becomes "Ljava.lang.Long;", and
		// then "java.lang.Long" below.
		while (component.startsWith("[")) {
			component = component.substring(1);
		}
		if (component.length() == 1) {
			// primitive array element type, such as [J or [B
			return true;
		}
		// Only an "L...;" element descriptor is unwrapped. A plain class name is compared as it
		// stands.
		if (component.startsWith("L") && component.endsWith(";")) {
			component = component.substring(1, component.length() - 1);
		}
		return allowedClasses.contains(component);
	}
}
