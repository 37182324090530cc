/*
 * Subscribes to a UCS device's event stream and turns incoming fault instances into events, run as
 * a Runnable per device. listenForEvent gets the logged-in cookie, protocol and port from
 * UCSLoginHandler, resolves the address to poll through APIUtil, and checks the resulting /nuova
 * URL against a pattern before POSTing an eventSubscribe request. It then reads the response line
 * by line until setStop(true) is seen, the stream ends or the edition check trips; each line
 * holding a closing methodVessel tag is parsed by convertStringToDoc, and each created or modified
 * faultInst that has a severity goes to UCSDeviceUtil.generateEvent.
 */
package com.adventnet.me.opmanager.server.ucs.fault;

import com.adventnet.me.opmanager.certificate.OPMCertificateManager;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.ucs.UCSDeviceUtil;
import com.adventnet.me.opmanager.server.ucs.UCSLoginHandler;
import com.adventnet.me.opmanager.server.util.XmlUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;
import java.util.Scanner;
import java.util.regex.Pattern;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class UCSEventChannelListener implements Runnable {
	/**
	 * Checked before each line is read, so setStop(true) takes effect at the next line boundary,
	 * not in the middle of a blocked read.
	 */
	private Boolean stop = false;
	/**
	 * $COOKIE$ is replaced with the session cookie; the empty inFilter places no filter on the
	 * subscription.
	 */
	private String eventSub = "<eventSubscribe cookie=\"$COOKIE$\"><inFilter></inFilter></eventSubscribe>";
	String deviceName = null;
	public UCSEventChannelListener(String devName) {
		deviceName = devName;
	}
	
	public void run(){
		// The same edition check is repeated inside the read loop.
		if (NmsUtil.isOPMStandardEdition || NmsUtil.isOPMLiteEdition) return;
		try {
			listenForEvent();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void setStop(Boolean stop){
		this.stop = stop;
	}
	
	@SuppressWarnings("resource")
	private void listenForEvent() throws Exception {
		InputStream in = null;
		try{
			Properties ucsLoginDetails = UCSLoginHandler.getInstance().getUCSLoggedProps(deviceName);
			// A null result means no logged-in session; the listener logs it and returns without
			// opening a connection.
			if(ucsLoginDetails == null){
				OpManagerLogger.printLog(3, "UCS Status Polling: login failed for "+deviceName);
				return;
			}
			String protocol = ucsLoginDetails.getProperty("protocol");
			String port = ucsLoginDetails.getProperty("port");
			String inputXml = eventSub.replace("$COOKIE$",ucsLoginDetails.getProperty("cookie"));
			
			String collectMachineName = APIUtil.getInstance().getPollUsing(deviceName,true);
			OpManagerLogger.printLog(4,"HADebug :: UCSEventChannelListener.listenForEvent() :: address for "+deviceName+" is "+collectMachineName);

			String url = protocol.toLowerCase()+"://"+collectMachineName+":"+port+"/nuova";
			// Accepts only an http or https URL with no "../" in the host part, a numeric port and
			// a path of exactly /nuova; anything else is logged and the listener returns.
			String regex = "^https?\\:\\/\\/((?!\\.\\.\\/).)*:((6553[0-5])|(655[0-2][0-9])|(65[0-4][0-9]{2})|(6[0-4][0-9]{3})|([1-5][0-9]{4})|([0-5]{0,5})|([0-9]{1,4}))\\/nuova$";
			boolean isValid = Pattern.compile(regex).matcher(url).matches();
			if(!isValid){
				OpManagerLogger.printLog(1, "UCS Event Listener sikked for device : "+deviceName+" since connection url is invalid!");
				return;
			}	
			HttpURLConnection conn = null;
			URL uri = new URL(url);
			if("https".equalsIgnoreCase(protocol)){
				OPMCertificateManager cert = OPMCertificateManager.getInstance();
				// The device's certificate is handed to OPMCertificateManager before the
				// connection is opened.
				cert.trustCertificateFromURL(url,true);
				conn = (HttpsURLConnection) uri.openConnection();
				((HttpsURLConnection) conn).setHostnameVerifier(new HostnameVerifier() {
					 public boolean verify(String hostname, SSLSession session) {
				            return true;
				        }
				});
				
			}else{
				conn = ((HttpURLConnection) uri.openConnection());
			}
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("content-type", "text/xml");
			// The request body is written and closed before getInputStream, which sends the
			// request and waits for the response.
			OutputStream out = conn.getOutputStream();
			out.write(inputXml.getBytes());
			out.close();
			in = conn.getInputStream();
			Scanner scanner = new Scanner(in);
			
			// hasNextLine blocks until the device sends more data, so this loop runs for as long
			// as the subscription stays open.
			while(!stop && scanner.hasNextLine()){
				if(NmsUtil.isOPMStandardEdition || NmsUtil.isOPMLiteEdition)
					break;
				String line = scanner.nextLine();
				if(line.contains("</methodVessel>")){
					// Keeps the text up to and including the closing tag, whose length is 15
					// characters; anything after it on the same line is dropped, and the whole
					// vessel has to sit on this one line to parse.
					String vessel = line.substring(0,line.lastIndexOf("</methodVessel>")+15);
					Document doc = convertStringToDoc(vessel);
					NodeList nodeList = doc.getElementsByTagName("faultInst");
					for (int i = 0; i < nodeList.getLength(); i++) {
						Node node = nodeList.item(i);
						if (node.getNodeType() == Node.ELEMENT_NODE) {
							Element ele = (Element) node;
							String status = ele.getAttribute("status");
							String severity = ele.getAttribute("severity");
							// DOM getAttribute returns an empty string for a missing attribute, so
							// the isEmpty test is what skips faults without a severity; other
							// status values such as deletions are ignored.
							if (status != null && (status.equalsIgnoreCase("created") || status.equalsIgnoreCase("modified")) && severity!=null && !severity.isEmpty()) {
								Properties mesgProps = new Properties();
									
								mesgProps.setProperty("affectedObj", ele.getAttribute("dn"));
								mesgProps.setProperty("descr", ele.getAttribute("descr"));
								mesgProps.setProperty("severity", ele.getAttribute("severity"));
									
								// The event time is when the line was received here, not the
								// fault's own transition time.
								mesgProps.setProperty("lastTransition",System.currentTimeMillis()+"");
								// A failure for one fault is printed and the loop moves on to the
								// next.
								try {
									UCSDeviceUtil.getInstance().generateEvent(deviceName,mesgProps);
								} catch (Exception e) {
									e.printStackTrace();
								}
									
							}
						
						}
					}
				}	
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(in!=null){
				in.close();
			}
		}
	}
	
	/**
	 * Returns null when parsing fails, after printing the stack trace.
	 */
	public Document convertStringToDoc(String xmlString) {
		InputSource stream = new InputSource(new StringReader(xmlString));
		Document doc = null;
		DocumentBuilder db = null;
		try {
			db =XmlUtil.getSafeDocumentBuilder();
			doc = db.parse(stream);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return doc;
	}
}
