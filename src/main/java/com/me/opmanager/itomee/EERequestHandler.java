/*
 * Relays one API request from the central server to a probe's web server and copies the probe's
 * status, content type and body into the servlet response. The target URL is the probe's base URL
 * from RegionalServerHandler followed by the request URI. Parameters are re-encoded by
 * encodeParameters and sent in the query string for GET, or as a UTF-8 form body for any other
 * method. The singleton holds no per-request state, so concurrent calls share nothing.
 */
package com.me.opmanager.itomee;

import com.adventnet.me.opmanager.server.api.APIError;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.me.opmanager.extranet.remote.services.noc.RegionalServerHandler;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * On a central server, passes an API request meant for one probe (request parameter eeProbeID)
 * on to that probe's web server and hands the probe's answer back. A probe that is not known, or
 * that does not answer, gets the caller the probe error responses.
 */
public class EERequestHandler {

	/**
	 * Used for both the connect and the read timeout, in milliseconds: 60 * 1000 = 60000, one
	 * minute each.
	 */
	private static final int TIMEOUT = 60 * 1000;

	private static EERequestHandler instance = null;

	private EERequestHandler() {
	}

	public static synchronized EERequestHandler getInstance() {
		if (instance == null) {
			instance = new EERequestHandler();
		}
		return instance;
	}

	public void multiProbeRequestHandler(HttpServletRequest request, HttpServletResponse response) {
		long probeID;
		try {
			// A missing parameter makes trim throw a NullPointerException, which is caught here
			// just like a non-numeric id.
			probeID = Long.parseLong(request.getParameter("eeProbeID").trim());
		} catch (Exception e) {
			APIError.opmeeRequestInvalid(request, response);
			return;
		}
		String probeURL = RegionalServerHandler.getInstance().getProbeURL(probeID);
		if (probeURL == null) {
			APIError.opmeeRequestInvalid(request, response);
			return;
		}
		String params = encodeParameters(request.getParameterMap());
		boolean isGet = "GET".equalsIgnoreCase(request.getMethod());
		String target = probeURL + request.getRequestURI() + (isGet && !params.isEmpty() ? "?" + params : "");
		HttpURLConnection con = null;
		try {
			con = (HttpURLConnection) new URL(target).openConnection();
			con.setConnectTimeout(TIMEOUT);
			con.setReadTimeout(TIMEOUT);
			con.setRequestMethod(request.getMethod().toUpperCase());
			if (!isGet) {
				con.setDoOutput(true);
				con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				try (OutputStream out = con.getOutputStream()) {
					out.write(params.getBytes(StandardCharsets.UTF_8));
				}
			}
			int status = con.getResponseCode();
			// Statuses of 400 and above are read from the error stream because getInputStream
			// throws for them; a null error stream yields an empty body.
			InputStream in = status >= 400 ? con.getErrorStream() : con.getInputStream();
			byte[] body = in == null ? new byte[0] : readAll(in);
			response.setStatus(status);
			if (con.getContentType() != null) {
				response.setContentType(con.getContentType());
			}
			response.setContentLength(body.length);
			response.getOutputStream().write(body);
		} catch (Exception e) {
			OpManagerLogger.printErr(1, "EERequestHandler : the probe " + probeID + " at " + probeURL + " did not answer", e);
			APIError.probeNotReachable(request, response);
		} finally {
			if (con != null) {
				con.disconnect();
			}
		}
	}

	private static String encodeParameters(Map<String, String[]> parameters) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String[]> param : parameters.entrySet()) {
			// Each value of a multi-valued parameter becomes its own pair, so a=[1,2] gives
			// "a=1&a=2"; a null value is sent as "a=".
			for (String value : param.getValue()) {
				if (sb.length() > 0) {
					sb.append('&');
				}
				sb.append(URLEncoder.encode(param.getKey(), StandardCharsets.UTF_8)).append('=')
						.append(URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8));
			}
		}
		return sb.toString();
	}

	private static byte[] readAll(InputStream in) throws Exception {
		try (InputStream is = in) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			// Runs until read returns -1 at the end of the stream; the try-with-resources closes
			// the stream that was passed in.
			while ((n = is.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		}
	}
}
