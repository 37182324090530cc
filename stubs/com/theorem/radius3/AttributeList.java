/* Stand-in for the RADIUS client library's attribute list: attribute types with their encoded values. */
package com.theorem.radius3;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class AttributeList {
    /** One attribute: its type and its value as sent. */
    public static class Attribute {
        public final int type;
        public final byte[] value;

        public Attribute(int type, byte[] value) {
            this.type = type;
            this.value = value;
        }

        @Override
        public String toString() {
            return type + "=" + new String(value, StandardCharsets.UTF_8);
        }
    }

    private final List<Attribute> attributes = new ArrayList<Attribute>();

    public void addAttribute(int type, byte[] value) {
        attributes.add(new Attribute(type, value));
    }

    public void addAttribute(int type, String value) {
        addAttribute(type, value.getBytes(StandardCharsets.UTF_8));
    }

    public void addAttribute(int type, int value) {
        addAttribute(type, ByteBuffer.allocate(4).putInt(value).array());
    }

    public void addAttribute(int type, InetAddress value) {
        addAttribute(type, value.getAddress());
    }

    public List<Attribute> getAttributes() {
        return attributes;
    }

    /** The first attribute of the type, or null. */
    public Attribute getAttribute(int type) {
        for (Attribute a : attributes) {
            if (a.type == type) {
                return a;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return attributes.toString();
    }
}
