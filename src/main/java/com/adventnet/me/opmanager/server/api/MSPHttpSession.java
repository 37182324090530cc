/*
 * Provides an HttpSession that only keeps attributes: getAttribute, setAttribute, removeAttribute
 * and getAttributeNames use a map that is created on the first setAttribute. Every other method
 * returns false, zero or null, or does nothing. The older putValue and getValue calls never reach
 * that map.
 */
package com.adventnet.me.opmanager.server.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionContext;

public class MSPHttpSession implements HttpSession {

    /**
     * Stays null until the first setAttribute. Each reader checks for null, so a session that
     * never gets an attribute holds no map.
     */
    private Map<String, Object> attributesMap = null;

    @Override
    public boolean isNew() {
        return false;
    }

    @Override
    public void invalidate() {

    }

    @Override
    public void removeValue(String name) {

    }

    @Override
    public void putValue(String name, Object o) {

    }

    @Override
    public String[] getValueNames() {
        return null;
    }

    @Override
    public Object getValue(String name) {
        return null;
    }

    @Override
    public HttpSessionContext getSessionContext() {
        return null;
    }

    @Override
    public int getMaxInactiveInterval() {
        return 0;
    }

    @Override
    public void setMaxInactiveInterval(int i) {

    }

    @Override
    public long getLastAccessedTime() {
       return 0L ;
    }

    @Override
    public String getId() {
        return null;
    }

    @Override
    public long getCreationTime() {
        return 0L;
    }

    @Override
    public ServletContext getServletContext() {
        return null;
    }

    @Override
    public Object getAttribute(String name) {
        if(attributesMap != null) {
            return attributesMap.get(name);
        }
        return null;
    }

    /**
     * Returns null, not an empty enumeration, when no attribute has ever been set.
     */
    @Override
    public Enumeration<String> getAttributeNames() {
        if (attributesMap != null) {
            Set attributeNames = attributesMap.keySet();
            // The names are copied into a list, so the enumeration does not follow later changes
            // to the map.
            List<String> attributesNamesCollection = new ArrayList<>();
            attributesNamesCollection.addAll(attributeNames);
            return Collections.enumeration(attributesNamesCollection);
        }
        return null;
    }

    @Override
    public void removeAttribute(String name) {
        if (attributesMap != null) {
            attributesMap.remove(name);
        }
    }

    @Override
    public void setAttribute(String name, Object o) {
        // Null keys and values are accepted, since HashMap allows them.
        if(attributesMap == null) {
            attributesMap = new HashMap<>();
        }
        attributesMap.put(name, o);
    }

}
