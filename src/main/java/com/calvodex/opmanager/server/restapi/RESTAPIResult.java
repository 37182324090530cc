/*
 * Carries one API poll result: values in dataMap, raw output, a type code and ids; toString prints
 * only dataMap.
 */
package com.calvodex.opmanager.server.restapi;

import java.util.HashMap;
import java.util.Map;

public class RESTAPIResult {
    public String apiName;
    public Map<Object,Object> dataMap = new HashMap<>();
    public String output;
    public int dataType;
    public long apiPdID;
    
    @Override
    public String toString (){
        return this.dataMap.toString();
    }
}
