/*
 * Reads gateway settings from conf/gateway.conf under the product root and runs the gateway on one
 * named background thread. The file is read only when getInstance first builds the instance, so
 * that call must come before start for the file's settings to reach the gateway. Start may add
 * recording settings and always sets ssl from the current scheme, then initialises the gateway,
 * publishes its port and starts it. Stop halts the gateway and its thread and clears the reference
 * so a later start creates a new thread.
 */
package com.adventnet.me.opmanager.server.remotespark;

import com.adventnet.me.itom.framework.concurrent.ITOMThread;
import com.adventnet.me.opmanager.certificate.OPMCertificateManager;
import com.adventnet.ncm.api.RESTApiQueryUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.toremote.gateway.SparkGateway;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SparkgatewayStarterProcess {

	private static SparkgatewayStarterProcess sgpInstance;

	public static Thread t1 = null;

	private static final Logger LOGGER = Logger.getLogger(SparkgatewayStarterProcess.class.getName());

	private SparkgatewayStarterProcess() {
		try {
			spProp.load(new FileInputStream(PureUtils.rootDir + File.separator + "conf" + File.separator
					+ "gateway.conf"));
		} catch (Exception e) {
			// If the file is missing or unreadable, the properties hold only what start adds
			// later.
			e.printStackTrace();
		}
	}

	public static synchronized SparkgatewayStarterProcess getInstance() {
		if (sgpInstance == null) {
			sgpInstance = new SparkgatewayStarterProcess();
		}
		return sgpInstance;
	}

	/**
	 * Shared by the constructor, which fills it, and the start thread, which adds to it.
	 */
	private static Properties spProp = new Properties();

	public static void startSparkgatewayService() {
		
		// While a thread reference exists, further start calls do nothing.
		if (t1 == null) {
			t1 = new ITOMThread(new Runnable() {
				public void run() {
					boolean sparkAuditEnabled = RESTApiQueryUtil.getInstance().isNCMSparkAuditEnabled();
					if(sparkAuditEnabled){
						try{
							String productHome = System.getProperty("server.home");
							String recDir = new File(productHome).getCanonicalPath()+File.separator+"rec";
							// Each backslash is doubled, so C:\app\rec becomes C:\\app\\rec.
							recDir = recDir.replace("\\", "\\\\");
							spProp.setProperty("recording", "1");
							spProp.setProperty("recdir",recDir);
						}catch(Exception e){
							LOGGER.log(Level.FINEST, "### Exception while enabling session recording ###",e);
						}
					}
					spProp.setProperty("ssl", String.valueOf(OPMCertificateManager.getInstance().iscurrentSchemeHttps()));
					SparkGateway.init(spProp);
					// The port is read from the same properties passed to init.
					NmsUtil.setRdpPort(spProp.getProperty("port"));
					SparkGateway.start();
				}
			}, "SparkgatewayService");
			t1.start();
		}
	}

	public static void stopSparkgatewayService() {
		if (t1 != null) {
			SparkGateway.stop();
			t1.stop();
			t1 = null;
		}
	}

	public static String getWebSocketProtocol() {
		boolean ishttps = OPMCertificateManager.getInstance().iscurrentSchemeHttps();
		// The websocket scheme follows the web scheme: wss with https, ws otherwise.
		return (ishttps) ? ("wss://") : ("ws://");
	}

}
