/*
 * Keeps this process connected as a client to a central notification server and reports connection
 * state back to it. The lazily built singleton reads a retry interval, registers itself with
 * NOCServerCommAPI as module 26, and holds one NCDataProcessor. initializeNotificationClient
 * configures NCProvider from the central server's name, port, protocol and region ID, then
 * connects, sleeping and retrying until it succeeds. The static isConnected and isAlerted flags
 * let it send one success message or one alarm per change of state, each carrying the startID read
 * from the server-details XML.
 */
package com.calvodex.server.websocket;

import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.ModuleListener;
import com.me.opmanager.extranet.remote.communication.fw.SPPCommParser;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCHandler;
import com.me.opmanager.extranet.remote.communication.fw.probe.NOCServerCommAPI;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;

import java.io.File;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class NCInitializer implements ModuleListener  {

    private static NCInitializer instance = null;
    private final static Logger LOGGER = NSLogger.getInstance().getLogger();
    /**
     * Set after an alarm is sent and cleared after a successful connect, so repeated failures
     * raise only one alarm.
     */
    private static boolean isAlerted = false;
    private static boolean isRegistered = false;
    /**
     * True once a successful connect has been reported. An alarm resets it, so the next success is
     * reported again.
     */
    private static boolean isConnected = false;
    /**
     * Seconds to wait between connection attempts. Defaults to 30 and is changed only by a value
     * from 1 to 60.
     */
    private static long timeout = 30;
    /**
     * Public. It is read when deciding whether to alarm and which close reason to report; 1000
     * selects the generic connection-lost text.
     */
    public static int closeCode = 1000;
    private NCDataListener dataProcessor = null;


    private NCInitializer() {
        init();
        registerNotification();
    }

    private void init(){
        dataProcessor = new NCDataProcessor();
        // ReadInterval must parse as a long from 1 to 60. For example "90", "0" or "abc" leave the
        // 30-second default.
        String readInterval = SPPCommParser.getInstance().getMainProperty("ReadInterval");
        if(readInterval != null && !"".equals(readInterval)){
            try{
                long tout = Long.parseLong(readInterval);
                if(tout > 0 && tout <= 60){
                    timeout = tout;
                }
            }catch(NumberFormatException e){
                LOGGER.log(Level.INFO, "NSInitializer:: init:: invalid timeout.", e);
            }
        }
    }

    public static synchronized NCInitializer getInstance() {
        if (instance == null) {
            instance = new NCInitializer();
        }
        return instance;
    }

    private void registerNotification() {
        if (!isRegistered) {
            try {
                // 26 is the module ID used throughout this class: in registration, getModuleID,
                // deregistration and sendData.
                NOCServerCommAPI.getInstance().registerForNotification(26, this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void setRequest(DataObject dataObject) {

    }

    @Override
    public int getModuleID() {
        return 26;
    }

    @Override
    public void shutDown() {
        SPPNOCHandler.getInstance().deRegister(26);
        isRegistered = false;
    }

    public void initializeNotificationClient()  {
        boolean isWebsocketConnected = false;
        // Loops on the calling thread until connect returns without throwing. Each pass re-reads
        // the server settings, so changes take effect on the next attempt.
        while (!isWebsocketConnected) {
            try {
                String centralhost = NOCServerCommAPI.getInstance().getNOCServerName();
                NCProvider.getInstance().setHost(centralhost);

                int centralport = NOCServerCommAPI.getInstance().getNOCServerPort();
                NCProvider.getInstance().setPort(centralport);

                String protocol = NOCServerCommAPI.getInstance().getNOCProtocol();
                // A null protocol throws here and is handled like any other connection failure.
                boolean isSSL = protocol.equals("https")? true : false;
                NCProvider.getInstance().setSSL(isSSL);

                String probeName = NOCServerCommAPI.getInstance().getRegionID();
                NCProvider.getInstance().setClientID(probeName);

                NCProvider.getInstance().setIsServer(false);

                // The listener is set only once, so a listener already on the provider is kept.
                if (NCProvider.getInstance().getDataListener() == null) {
                    NCProvider.getInstance().setDataListener(dataProcessor);
                }

                NCProvider.getInstance().connect();
                isWebsocketConnected = true;
                if(!isConnected){
                    sendDataToCentral(getStartID(), true, "");
                    isConnected = true;
                    isAlerted = false;
                }
            } catch (Exception e) {
                LOGGER.log(Level.INFO, "NCInitializer:: initializeNotificationServer:: Exception :: " + e.getMessage());
                // Close codes 1012 and 1013 suppress the alarm and leave isConnected unchanged, so
                // if it was already true a later success is not reported again.
                if(!isAlerted && closeCode != 1012 && closeCode != 1013){
                    sendDataToCentral(getStartID(), false, e.getMessage());
                    isAlerted = true;
                    isConnected = false;
                }
                try {
                    LOGGER.log(Level.INFO, "NCInitializer:: initializeNotificationServer:: Going to retry with Notification Server after "+ timeout +" seconds");
                    TimeUnit.SECONDS.sleep(timeout);
                } catch (Exception ex1) {}
            }
        }
    }

    private void sendDataToCentral(long probeID, boolean isWebsocketRegistered, String message){
        Properties props = new Properties();
        props.setProperty("probeID", String.valueOf(probeID));
        props.setProperty("isWebsocketRegistered", String.valueOf(isWebsocketRegistered));
         // The alarm text is added only when reporting a failure. Success messages carry just
         // probeID, the flag and errorMessage.
         if(!isWebsocketRegistered){
            props.setProperty("alarmMessage", getCloseReason());
        }
        // A null exception message is sent as an empty string.
        props.setProperty("errorMessage", message == null ? "" : message);
        DataObject sendDo = new DataObject();
        sendDo.setUserProperties(props);
        NOCServerCommAPI.getInstance().sendData(sendDo, 26, 0);
    }

    private long getStartID() {
        long startID = 0;
        File nocFile = new File(FileConstants.NOCSERVERDETAILS_XML);
        try {
            Element root = XmlParseUtil.getXmlDocument(nocFile);
            if (root != null) {
                NodeList list = root.getElementsByTagName("CustomerDetails");
                int len = list.getLength();
                // Each CustomerDetails element overwrites startID, so elements carrying 5 and then
                // 9 yield 9. A missing file, unparsable XML or a non-numeric attribute is printed,
                // and the method returns 0 or the last value parsed before the error.
                for (int i = 0; i < len; i++) {
                    Node node = list.item(i);
                    if (node.getNodeType() == Node.ELEMENT_NODE) {
                        Element elt = (Element) node;
                        startID = Long.parseLong(elt.getAttribute("startID"));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return startID;
    }

    private String getCloseReason(){
        String msg = null;
        // Maps closeCode to a localized message key; for example 1006 selects
        // webclient.websocket.close.reason.1006. 1000, 1012 and any other unlisted code fall to
        // the connection-lost text.
        switch(closeCode){
            case 1001:
              msg = NmsUtil.GetString("webclient.websocket.close.reason.1001");
              break;
            case 1002:
              msg = NmsUtil.GetString("webclient.websocket.close.reason.1002");
              break;
            case 1003:
              msg = NmsUtil.GetString("webclient.websocket.close.reason.1003");
              break;
            case 1006:
              msg = NmsUtil.GetString("webclient.websocket.close.reason.1006");
              break;
            case 1007:
              msg = NmsUtil.GetString("webclient.websocket.close.reason.1007");
              break;
            case 1008:
              msg = NmsUtil.GetString("webclient.websocket.close.reason.1008");
              break;
            case 1009:
              msg = NmsUtil.GetString("webclient.websocket.close.reason.1009");
              break;
            case 1010:
              msg = NmsUtil.GetString("webclient.websocket.close.reason.1010");
              break;
            case 1011:
              msg = NmsUtil.GetString("webclient.websocket.close.reason.1011");
              break;
            case 1015:
              msg = NmsUtil.GetString("webclient.websocket.close.reason.1015");
              break;
            default:
                msg = NmsUtil.GetString("webclient.websocket.connection.lost");
        }
        return msg;
    }

}
