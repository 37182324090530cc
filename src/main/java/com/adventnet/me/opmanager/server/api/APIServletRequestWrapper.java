/*
 * Wraps a request so API code can add, read and remove parameters. The constructor copies the
 * request's parameters into a private map, and the overridden getters answer from that map.
 */
package com.adventnet.me.opmanager.server.api;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class APIServletRequestWrapper extends HttpServletRequestWrapper {

    private HttpServletRequest request = null;
    private Map<String,String[]> parameterMap = null;

    public APIServletRequestWrapper(HttpServletRequest request) {
        super(request);
        this.request = request;
        this.parameterMap = new HashMap<>();
        this.parameterMap.putAll(request.getParameterMap());
    }

    /*
    * Filter out all leading and trailing whitespace for String parameters
    * */
    @Override
    public String getParameter(String name) {
        // Trims only the first value, so " 5 " becomes "5". Names not in the map fall back to the
        // wrapped request, and that value is trimmed too.
        String[] value = parameterMap.get(name);
        String param = value != null ? value[0] : request.getParameter(name);
        return param != null ? param.trim() : param;
    }

    /**
     * Appends instead of replacing: with a=["1"], setParameter("a","2") gives ["1","2"], and
     * getParameter still returns "1".
     */
    public void setParameter(String name, String value){
        String[] values = parameterMap.get(name);
        List<String> list = new ArrayList<>();
        if(values == null){
            values = new String[0];
        } else {
            list.addAll(Arrays.asList(values));
        }
        list.add(value);
        parameterMap.put(name, list.toArray(new String[]{}));
    }

    @Override
    public Map getParameterMap(){
        if(parameterMap != null) {
            return parameterMap;
        }
        return super.getParameterMap();
    }

    @Override
    public String[] getParameterValues(String name){
        if(parameterMap != null) {
            return parameterMap.get(name);
        }
        return super.getParameterValues(name);
    }

    @Override
    public Enumeration<String> getParameterNames(){
        if(parameterMap != null) {
            return Collections.enumeration(parameterMap.keySet());
        }
        return super.getParameterNames();
    }

    /**
     * Removes the name from the map only, so the map-based getters drop it while getParameter
     * still reads it from the wrapped request.
     */
    public void removeParameter(String name) {
        parameterMap.remove(name);
    }

}
