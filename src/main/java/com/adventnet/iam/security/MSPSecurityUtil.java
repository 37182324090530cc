/*
 * Turns uploaded files given as plain maps into validated UploadedFileItem objects and publishes
 * them on a new SecurityRequestWrapper. Each map's bytes are written to a temporary disk file and
 * wrapped with the map's name, field and content types, and the items are collected in
 * multiPartValues. The list is then set as the MULTIPART_FORM_REQUEST attribute, and the wrapper
 * is stored on the original request under the SecurityRequestWrapper class name.
 */
package com.adventnet.iam.security;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.disk.DiskFileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;

public class MSPSecurityUtil {

	/**
	 * Created on first use and never cleared, so items from every call on the same instance
	 * accumulate here; it stays null until a file is given.
	 */
	private List<UploadedFileItem> multiPartValues=null;

	/**
	 * Wraps the request in a SecurityRequestWrapper, marks the given parameters as validated
	 * and attaches the given multipart files to it as validated uploaded file items.
	 */
	
	public void setMultipartFiles(List<Map> multiPart,final Set<String> secParameterList, HttpServletRequest request) {
		 SecurityRequestWrapper secureRequest = new SecurityRequestWrapper(request);
		secureRequest.init();		
		 if(secParameterList!=null) {
			 for(String param: secParameterList) {
				secureRequest.addValidatedParameter(param);
			 }			
		}
		 Iterator<Map> it=multiPart.iterator();
		UploadedFileItem fileItem = null;
		while(it.hasNext()) {
			Map entry=it.next();
			final String fileName = (String) entry.get("fileName");
			// The cast expects a boxed Long under fileSize, but the size given to the item comes
			// from the written disk file instead.
			final long fileSize = (long) entry.get("fileSize");
			final String detectedContentType = (String) entry.get("detectedContentType");
			final String requestContentType=(String) entry.get("requestContentType");
			final String fieldName = (String) entry.get("fieldName");
			final byte[] fileContent = (byte[]) entry.get("uploadedFile");
			final Map<String,List<String>> headerFields = (Map<String,List<String>>) entry.get("headerFields");
			DiskFileItemFactory factory=null;
	        DiskFileItem item=null;
	        File tmpDir = new File(System.getProperty("java.io.tmpdir"));
	        // A threshold of zero makes the item keep its content in a file under java.io.tmpdir
	        // rather than in memory, so getStoreLocation below returns that file.
	        factory = new DiskFileItemFactory( 0, tmpDir ); // no in-memory caching
	        item = (DiskFileItem) factory.createItem( fieldName, null, false, fileName );
	        java.io.OutputStream fos = null;
	               
            try {
                fos = item.getOutputStream();
                fos.write( fileContent );
            }catch (Exception ex) {
            	ex.printStackTrace();
			}finally {
				try {
					if(fos!=null) {
				     fos.close();
					}
			    } catch (Exception e) {
					e.printStackTrace();
				}
			}		
					
		   File uploadedFile = item.getStoreLocation();		   
		   fileItem = new UploadedFileItem(fileName, item.getSize(), uploadedFile, fieldName, requestContentType, detectedContentType, item);
		   fileItem.setValidated(true);
		   if ( headerFields != null ) {
				fileItem.setHeaderFields(headerFields);
		    }
		   
		   if(multiPartValues==null) { 
			   multiPartValues = new ArrayList<UploadedFileItem>();			   
		    }
		   if(fileItem!=null) {
			   multiPartValues.add(fileItem);
		   }		  		   
		}
		secureRequest.setAttribute("MULTIPART_FORM_REQUEST", multiPartValues);
		request.setAttribute(SecurityRequestWrapper.class.getName(), secureRequest);		
	}
	
}
