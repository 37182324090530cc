/*
 * Servlet response that writes its body into an in-memory byte buffer and keeps the content type
 * and headers in its own fields, so that the caller can read them after the servlet returns and
 * forward them elsewhere.
 */
package com.adventnet.me.opmanager.server.api;

import com.adventnet.iam.security.APIResponseWrapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

public class MSPResponseWrapper extends APIResponseWrapper{

    private ByteArrayOutputStream out = new ByteArrayOutputStream();
    private long regReqID;
    private String contentType;
    private Map<String, String> headerMap = new HashMap<String, String>();

    /**
     * Each call returns a new PrintWriter over the same buffer; written text reaches the buffer
     * only once that writer is flushed or closed.
     */
    @Override
    public PrintWriter getWriter()
        throws IOException
    {
        return new PrintWriter(out);
    }

    public byte[] getResponseBytes(){
        return out.toByteArray();
    }

    /**
     * Decodes the buffered bytes with the platform default charset.
     */
    public String getResponseString(){
        return out.toString();
    }

    /**
     * Returns the body under "data" and the region request ID under "regReqID".
     */
    public Map getResponseMap(){
        Map toRet = new HashMap();
        try{
            toRet.put("data",out.toString());
        }catch(Exception e){
            e.printStackTrace();
            toRet.put("data","");
        }
        toRet.put("regReqID",regReqID);
        return toRet;
    }

    public void setRegionReqID(long regReqID){
        this.regReqID = regReqID;
    }
    @Override
    public void setContentType(String type)
    {
        this.contentType = type;
    }

    public String getContentType()
    {
        return contentType;
    }
    @Override
    public void setHeader(String name, String value)
    {
        headerMap.put(name, value);
    }

    /**
     * Lookup is by exact name, and a repeated setHeader with the same name keeps only the last
     * value.
     */
    public String getHeader(String name)
    {
        return headerMap.get(name);
    }
}
