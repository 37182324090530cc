/*
 * Holds one service definition: name, port, timeout, failure threshold, auto-discovery flag, and
 * test and discovery class names. toProperties flattens it into Properties for callers. Both class
 * names start with ExpectScript defaults that the setters can replace.
 */
package com.adventnet.me.opmanager.server.service;

import java.net.URLEncoder;
import java.util.Properties;

public class ServiceObject
{
    private String name;
    private int portNo;
    private int timeout;
    private int failureThreshold;
    private boolean autoDiscovery;
    private String className="com.adventnet.me.opmanager.server.services.ExpectScriptTest";
    private String discClassName="com.adventnet.me.opmanager.server.services.ExpectScriptDiscovery";

    public void setName(String name)
    {
        this.name=name;
    }

    public void setPortNo(int portNo)
    {
        this.portNo=portNo;
    }
    
    /**
     * Stores the value that getTimeout returns and that toProperties writes under "timeout".
     */
    public void setTimout(int timeout)
    {
        this.timeout=timeout;
    }

    public void setFailureThreshold(int failureThreshold)
    {
        this.failureThreshold=failureThreshold;
    }

    public void setAutoDiscovery(boolean autoDiscovery)
    {
        this.autoDiscovery=autoDiscovery;
    }

    public void setClassName(String className)
    {
        this.className=className;
    }

    public void setDiscClassName(String discClassName)
    {
        this.discClassName=discClassName;
    }
    
    public String getName()
    {
        return name;
    }

    public int getPortNo()
    {
        return portNo;
    }

    public int getTimeout()
    {
        return timeout;
    }

    public int getFailureThreshold()
    {
        return failureThreshold;
    }

    public boolean getAutoDiscovery()
    {
        return autoDiscovery;
    }
    
    public String getClassName()
    {
        return className;
    }

    public String getDiscClassName()
    {
        return discClassName;
    }

    /**
     * Numbers and the flag become decimal or "true"/"false" text. The name is stored raw and
     * URL-encoded as UTF-8, so "My Service" gives EncodedServiceName "My+Service". discClassName
     * is not written. A null name makes setProperty throw NullPointerException, which is caught,
     * so the result is empty.
     */
    public Properties toProperties(){
         Properties prp = new Properties();
         try{
             prp.setProperty("serviceName",name);
             prp.setProperty("portNo",String.valueOf(portNo));
             prp.setProperty("EncodedServiceName",URLEncoder.encode(name,"UTF-8"));
             prp.setProperty("timeout",String.valueOf(timeout));
             prp.setProperty("failureThreshold",String.valueOf(failureThreshold));
             prp.setProperty("autoDiscovery",String.valueOf(autoDiscovery));
             // String.valueOf turns a null className into the text "null" instead of throwing.
             prp.setProperty("className",String.valueOf(className));
         }catch(Exception ex){
             ex.printStackTrace();
         }
         return prp;
     }
}
