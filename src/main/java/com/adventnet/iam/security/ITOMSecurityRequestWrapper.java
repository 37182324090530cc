/*
 * Looks up uploaded multipart files by form field name on a SecurityRequestWrapper. When
 * NmsUtil.isMSPProbe is set, both lookups scan the list in the request attribute
 * MULTIPART_FORM_REQUEST, which MSPSecurityUtil fills; otherwise they delegate to the wrapped
 * request.
 */
package com.adventnet.iam.security;

import com.adventnet.nms.util.NmsUtil;

import java.util.ArrayList;
import java.util.List;

public class ITOMSecurityRequestWrapper {
	
	private SecurityRequestWrapper request=null;
	public ITOMSecurityRequestWrapper(SecurityRequestWrapper request){
		this.request= request;
	}
	public List<UploadedFileItem> getMultipartFiles(){
		return (List) request.getAttribute("MULTIPART_FORM_REQUEST");
	}
	
	/**
	 * Returns the first item whose field name equals paramName, or null when the attribute list is
	 * missing or nothing matches.
	 */
	public UploadedFileItem getMultipartParameter(final String paramName) {
		if(NmsUtil.isMSPProbe) {
			
			if(getMultipartFiles()!=null) {
				for ( final UploadedFileItem uf: getMultipartFiles() ) {
					if ( uf.getFieldName().equals(paramName) ) {
						return uf;
					}
				}
			}
			return null;
		}
		return request.getMultipartParameter(paramName);
	}
	
	/**
	 * Unlike the single lookup, a missing attribute list gives null, while a list with no match
	 * gives an empty list.
	 */
	public List<UploadedFileItem> getMultipartParameters(final String paramName) {
		if(NmsUtil.isMSPProbe) {			
			if ( this.getMultipartFiles() == null ) {
				return null;
			}
			final List<UploadedFileItem> files = new ArrayList<UploadedFileItem>();
			for ( final UploadedFileItem uf: getMultipartFiles() ) {
				if ( uf.getFieldName().equals(paramName) ) {
					files.add(uf);
				}
			}
			return files;
		}
		return request.getMultipartParameters(paramName);
	}
}
