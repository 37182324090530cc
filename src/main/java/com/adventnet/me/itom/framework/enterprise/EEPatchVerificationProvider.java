/*
 * Serves a file from the conf directory over POST to a remote collector or probe that proves its
 * identity. The productType parameter is first matched against the running product's flags and
 * context. The request headers for that type are then checked with the matching authentication
 * helper. Only after that is copyFileName joined to the conf path, checked to resolve inside that
 * directory, and streamed back in the response body. GET requests are answered with 405.
 */
package com.adventnet.me.itom.framework.enterprise;

import com.adventnet.la.enterprise.startup.StartUPUtil;
import com.adventnet.me.itom.framework.FrameworkUtil;
import com.adventnet.nfaee.servlet.ServletUtil;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.extranet.remote.communication.fw.noc.ProbeAuthenticationHandler;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.MessageFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class EEPatchVerificationProvider extends HttpServlet {

	private static final long serialVersionUID = 1L;
	private static final Logger LOGGER = Logger.getLogger("com.adventnet.opmanager.framework");
	
	/**
	 * Product codes compared against the productType parameter. 0 marks a request the running
	 * server does not accept.
	 */
	private static final int INVALID_CONTEXT_TYPE = 0;
	private static final int OPM_CONTEXT_TYPE = 1;
	private static final int NFA_CONTEXT_TYPE = 2;
	private static final int FWA_CONTEXT_TYPE = 3;

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		// Authentication runs first, so the file name is only read and logged for authenticated
		// callers.
		if (!isValidRequest(request)) {
			LOGGER.log(Level.SEVERE, "EEPatchVerificationProvider.doPost() :: Unauthorized access from host :: {0}", request.getRemoteHost());
			response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Unauthorized access.");
			return;
		}
		String copyFileName = request.getParameter("copyFileName");
		LOGGER.log(Level.INFO, "EEPatchVerificationProvider.doPost() :: Valid request. Going to copy the file [ {0} ]", copyFileName);

		// The name is appended as received, so it may contain separators or "..". The containment
		// check that follows handles this.
		String copyFilePath = FileConstants.CONF_ACTUALDIR + copyFileName;
		if (!isInsideConfDir(copyFilePath)) {
			LOGGER.log(Level.SEVERE, "EEPatchVerificationProvider.doPost() :: Requested file is outside the conf directory :: {0}", copyFileName);
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid file name.");
			return;
		}
		copyFile(copyFilePath, response);
	}

	// Only files below the conf directory may be served
	private boolean isInsideConfDir(String filePath) throws IOException {
		// Appending the separator stops a sibling folder that shares the prefix, such as conf2
		// next to conf, from passing. Canonical paths also resolve ".." and links, so conf/../x is
		// rejected.
		String confDir = new File(FileConstants.CONF_ACTUALDIR).getCanonicalPath() + File.separator;
		return new File(filePath).getCanonicalPath().startsWith(confDir);
	}

	private boolean isValidRequest(HttpServletRequest request) {

		// A missing or non-numeric productType throws NumberFormatException here, outside the try
		// below. The exception then propagates out of doPost instead of returning false.
		int reqProductType = Integer.valueOf(request.getParameter("productType"));
		int productType = getProductType(reqProductType);

		LOGGER.log(Level.INFO, "EEPatchVerificationProvider.isValidRequest() :: reqProductType :: {0}, productType :: {1}", new Object[] {reqProductType, productType});
		if (productType != INVALID_CONTEXT_TYPE) {
			try {
				boolean isValidRequest = validateRequest(request, productType);

				if (!isValidRequest) {
					LOGGER.log(Level.SEVERE, "EEPatchVerificationProvider.isValidRequest() :: Incoming request from host [ {0} ] is trying to access the central server with invalid or wrong key for product type [ {1} ]", new Object[] { request.getRemoteHost(),  productType});
				}
				return isValidRequest;

			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "EEPatchVerificationProvider.isValidRequest() :: Exception occured while validating the request ",e);
				return false;
			}
		}
		return false;
	}

	/**
	 * Returns the requested type only when the running product flag and the product context both
	 * match it. Every other combination, including unknown codes, yields INVALID_CONTEXT_TYPE.
	 */
	private int getProductType(int reqProductType) {
		if ((reqProductType == OPM_CONTEXT_TYPE) && FrameworkUtil.isOPM && ((FrameworkUtil.getProductContext() == 1) || (FrameworkUtil.getProductContext() == 5))) {
			return OPM_CONTEXT_TYPE;
		} else if ((reqProductType == OPM_CONTEXT_TYPE) && FrameworkUtil.isRMM && (FrameworkUtil.getProductContext() == 0)) {
			return OPM_CONTEXT_TYPE;	
		} else if ((reqProductType == OPM_CONTEXT_TYPE) && FrameworkUtil.isNCMEE && (FrameworkUtil.getProductContext() == 1)) {
			return OPM_CONTEXT_TYPE;	
		} else if ((reqProductType == NFA_CONTEXT_TYPE ) && FrameworkUtil.isNetFlowDE && (FrameworkUtil.getProductContext() == 1)) {
			return NFA_CONTEXT_TYPE;
		} else if ((reqProductType == FWA_CONTEXT_TYPE) && FrameworkUtil.isFWADistributed && (FrameworkUtil.getProductContext() == 1)) {
			return FWA_CONTEXT_TYPE;
		}
		return INVALID_CONTEXT_TYPE;
	}

	/**
	 * Each product type reads its own pair of headers and rejects the request if either is missing
	 * or empty. Otherwise it defers to that product's authentication helper. Any other type stays
	 * false.
	 */
	private boolean validateRequest(HttpServletRequest request, int productType) {

		boolean isValidRequest = false;

		if (productType == OPM_CONTEXT_TYPE) {

			String regionid = request.getHeader("regionid");
			String authkey = request.getHeader("authkey");
			if(!isValidAuthParams(regionid,authkey,request)) {
				return false;
			}
			// Only the region id is URL-decoded. The auth key is passed on as received.
			regionid = decodeValue(regionid);
			isValidRequest = ProbeAuthenticationHandler.getInstance().validateAuthKey(regionid, authkey);

		} else if (productType == NFA_CONTEXT_TYPE) {

			String collectorid = request.getHeader("collectorid");
			String uniqueid = request.getHeader("uniqueid");
			if(!isValidAuthParams(collectorid,uniqueid,request)) {
				return false;
			}
			isValidRequest = ServletUtil.getInstance().isValidCollector(collectorid, uniqueid);

		} else if (productType == FWA_CONTEXT_TYPE) {
			String collid = request.getHeader("collid");
			String uid = request.getHeader("uid");
			if(!isValidAuthParams(collid,uid,request)) {
				return false;
			}
			isValidRequest = StartUPUtil.getInstance().validateCollectorReq(uid, collid);

		}
		LOGGER.log(Level.INFO, "EEPatchVerificationProvider.validateRequest() :: isValidRequest :: {0}, Product Type :: {1}", new Object[] {isValidRequest, productType});
		return isValidRequest;
	}
	
	private boolean isValidAuthParams(String val1, String val2, HttpServletRequest request) {
		if (val1 == null || val1.isEmpty() || val2 == null || val2.isEmpty()) {
			LOGGER.log(Level.SEVERE, "EEPatchVerificationProvider.isValidAuthParams() :: Incoming request from host [ {0} ] has missing parameters" , request.getRemoteHost());
			return false;
		}
		return true;
	}

	/**
	 * On a decoding failure the original value is returned unchanged, so validation still goes
	 * ahead with the raw header.
	 */
	private String decodeValue(String encodedValue) {
		try {
			return URLDecoder.decode(encodedValue, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			LOGGER.log(Level.SEVERE, "EEPatchVerificationProvider.decodeValue() :: Exception occured while trying to decode the value ",e);
		}
		return encodedValue;
	}

	/**
	 * Reads the whole file into memory one byte at a time through the buffered stream, then writes
	 * it out in one go. The content type is a Java keystore unless the file is um_instance.config.
	 * Failures are only logged, so the client gets no error status.
	 */
	private void copyFile(String copyFilePath, ServletResponse response) {
		
		ServletOutputStream serOutStream = null; 
		try {
			String contentType = "application/x-java-keystore";
			try(BufferedInputStream inStream = new BufferedInputStream(new FileInputStream(copyFilePath));
				ByteArrayOutputStream outStream = new ByteArrayOutputStream(512);){
				
				int byteRead = 0;
				// Content length and the fileLength header both come from File.length(). The int
				// cast covers files up to Integer.MAX_VALUE bytes.
				response.setContentLength((int) new File(copyFilePath).length());
				File file = new File(copyFilePath);
				if(file.getName().equals("um_instance.config")){
					contentType = "application/octet-stream";
				}
				while ((byteRead = inStream.read()) != -1) {
					outStream.write(byteRead);
				}
				
				if (response instanceof HttpServletResponse) {
					HttpServletResponse httpResponse = (HttpServletResponse) response;
					httpResponse.addHeader("fileLength",file.length()+"");
					httpResponse.addHeader("Content-Type",contentType);
					// The servlet stream is taken from the HTTP response here, or from the plain
					// response otherwise. The finally block closes it however the copy ends.
					serOutStream = httpResponse.getOutputStream();
				} else {
					serOutStream = response.getOutputStream();
				}
				outStream.writeTo(serOutStream);
				
				LOGGER.log(Level.INFO, "EEPatchVerificationProvider.copyFile() :: Requested file has been copied in the response successfully.");
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "EEPatchVerificationProvider.copyFile() :: Exception occured while trying to copy the file [ {0} ], {1}", new Object[] {copyFilePath, e});
		} finally { 
			if (serOutStream != null) { 
				try { 
					serOutStream.close(); 
				} catch (IOException e) { 
					LOGGER.log(Level.SEVERE, "EEPatchVerificationProvider.copyFile() :: Exception occured while trying to close serOutStream ",e); 
				} 
			} 
		}

	}

	/**
	 * GET is refused with 405 and a localized message naming POST as the supported method.
	 */
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response)throws IOException, ServletException {
		response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED, MessageFormat.format(NmsUtil.GetString("webclient.api.xml.unsupportedmethod"), "POST" ));
	}

}
