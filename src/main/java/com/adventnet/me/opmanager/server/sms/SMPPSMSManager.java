package com.adventnet.me.opmanager.server.sms;

import com.adventnet.management.log.LogMgr;
import com.adventnet.management.log.LogUser;
import com.adventnet.nms.util.NmsUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Speaks a minimal SMPP client over a plain socket: one connection per send, doing
 * bind_transceiver, submit_sm and unbind in that order. Request building goes through the shared
 * bindOrSubmitBytes buffer and requestlength counter, so only one request can be built at a time.
 */
public class SMPPSMSManager
{
    // Buffer of the Bind / Submit / Unbind request
    private byte[] bindOrSubmitBytes;

    // maintaining sequence number
    private int sequenceNumber = 1;

    // maintaining the length of bytes
    private int requestlength;

    private LogUser smsLogger = LogMgr.getLogUser("NOTIFLOGS");

    // Single Instance of the Class
    private static SMPPSMSManager smppMgr = null;

    // for single instance of this class
    public static synchronized SMPPSMSManager getInstance()
    {
        // The method is synchronized, so two racing first callers cannot create two managers, each
        // with its own buffer and sequence counter.
        if (smppMgr == null)
        {
            smppMgr = new SMPPSMSManager();
        }
        return smppMgr;
    }

    /*
    * Method to get SMPP Settings and send SMS via SMPP
    *
    * @param String toNum - recipient's number
    * @param String message - SMS content
    * @param JSONObject smppSmsSettingsJSON - SMPP settings
    *
    * @returns java.util.Map - result of the SMS Sending
    */
    public synchronized Map sendSMS(String toNum, String message, JSONObject smppSmsSettingsJSON)
    {
        // The settings must not be null; an empty JSON object is reported as a failure instead of
        // attempting a connection.
        Map resultMap = new HashMap();

        if(smppSmsSettingsJSON.length() > 0)
        {
            // sendSMS is synchronized because every PDU is assembled in instance fields; two sends
            // overlapping would corrupt each other's buffer and length.
            return sendSMPPSMS(smppSmsSettingsJSON, toNum, message);
        }else{
            resultMap.put("success", false);
            resultMap.put("response", MessageFormat.format(NmsUtil.GetString("webclient.notification.smpp.empty"),"SMPP"));

            smsLogger.log("Skipping SMS notification via SMPP. Since No Settings has been configured.",3);
            return resultMap;
        }
    }

    /*
    * Method to send SMPP SMS Message
    *
    * @param JSONObject smppSettings - SMPP Settings
    * @param String number - Recipient number
    * @param String message - SMS Content
    *
    * @returns java.util.Map - result of the SMS Sending
    */
    private Map sendSMPPSMS(JSONObject smppSettings, String number, String message)
    {
        String smppHost;
        // Any missing key, or a non-integer port, TON or NPI, makes the JSON getters throw, and
        // the catch-all below reports a generic error.
        int smppPort = -1;
        int destAddrTon;
        int destAddrNpi;
        int sourceAddrTon;
        int sourceAddrNpi;
        String sourceAddr;
        String userName;
        String password;
        Map resultMap = new HashMap();
        Socket smppConnection = null;
        DataInputStream in = null;
        DataOutputStream out = null;
        try
        {
            // get values from SMPP Settings
            smppHost = smppSettings.getString("smppServer");
            smppPort = smppSettings.getInt("port");
            userName = smppSettings.getString("userName");
            password = smppSettings.getString("password");
            sourceAddr = smppSettings.getString("sourceAddress");
            sourceAddrTon = smppSettings.getInt("sourceTON");
            sourceAddrNpi = smppSettings.getInt("sourceNPI");
            destAddrTon = smppSettings.getInt("destinationTON");
            destAddrNpi = smppSettings.getInt("destinationNPI");


            // A refused or reset connection surfaces as a SocketException, which is reported as
            // "cannot connect" and not as the generic error.
            smppConnection = new Socket(smppHost, smppPort);
            in = new DataInputStream( new BufferedInputStream(smppConnection.getInputStream(), 65536) );
            out = new DataOutputStream(smppConnection.getOutputStream());

            // read timeout for the responses from the SMSC
            smppConnection.setSoTimeout(5050);

            // The text is encoded as UTF-16BE to match data_coding 8 (UCS2) set in submitMessage,
            // two bytes per BMP character. For example, "Hi" becomes 4 bytes.
            byte[] messageContent = message.getBytes("UTF-16BE");

            smsLogger.log("Sending SMS via SMPP. SMS Content -> "+message,3);

            // Bind Operation
            resultMap = bind(smppConnection,in,out, userName, password);

            // The submit is attempted only after a successful bind. On a failed bind the socket
            // itself is not closed here; the finally block below closes only the streams.
            if((Boolean)resultMap.get("success")){
                // Sending SMS 
                resultMap = submitMessage(smppConnection, in, out, number, messageContent, sourceAddr, sourceAddrTon, sourceAddrNpi, destAddrTon,destAddrNpi);

                //Unbind Operation
                unBind(smppConnection,in, out);
            }
        }catch (UnknownHostException e) {
            resultMap.put("success", false);
            resultMap.put("response", NmsUtil.GetString("webclient.notification.smpp.unknown.smpp.host"));

        }catch (SocketException e) {
            resultMap.put("success", false);
            resultMap.put("response", NmsUtil.GetString("webclient.notification.smpp.cannot.connect"));
        }
        catch (Exception e) {
            resultMap.put("success", false);
            resultMap.put("response", NmsUtil.GetString("webclient.notification.customsms.test.error"));
            smsLogger.log("Send SMPP SMS :: Unexpected Error Occurred. Try again later. Error Trace:"+e.getMessage(),1);

        }finally{
            // Close failures are ignored so that they cannot replace the result already computed.
            if(in != null){
                try {
                    in.close();
                }
                catch (Exception e){}
            }
            if(out != null){
                try {
                    out.close();
                }
                catch (Exception e){}
            }
        }
        return resultMap;
    }

    /*
    * Method to Bind to SMPP Server
    *
    * @param Socket smppConnection
    * @param DataInputStream in
    * @param DataOutputStream out
    * @param String userName
    * @param String password
    *
    * @returns java.util.Map - result of the Bind Operation
    */
    private Map bind(Socket smppConnection,DataInputStream in, DataOutputStream out, String userName, String password) throws Exception
    {
        Map result = new HashMap();
        try{
            // Layout is the 16-byte header (length, command id, status, sequence) followed by
            // system_id, password, system_type, interface version, TON, NPI and address_range,
            // each string null-terminated.
            String sysId = null;
            
            // Initialize the buffer with the command length field
            bindOrSubmitBytes = new byte[4];
            // requestlength starts at 4 because the first four bytes are reserved for
            // command_length, which every append rewrites with the running total.
            requestlength = 4;

            assignLength(requestlength);

            // command id (bind_transceiver)
            append(2);

            // command status
            append(0);

            // sequence number
            append(sequenceNumber);
            // The sequence number grows for the life of the singleton and is never reset.
            // Responses are not matched against it.
            sequenceNumber++;

            // Bind Request Body
            append(userName);
            append(password);
            // This is the system_type field; the value is sent exactly as written.
            append("cp");
            // interface version
            append((byte) 52);
            // addr_ton
            append((byte) 0);
            // addr_npi
            append((byte) 0);
            // address_range
            append((byte) 0);

            // write bytes to OutPutStream
            out.write(bindOrSubmitBytes);
            out.flush();

            // A non-null id means status 0. "JVM_OOM" is a sentinel for a response body too large
            // to buffer, and it is reported as a connection problem.
            sysId = processBindOrSubmitResponse(smppConnection, in, out);

            if (sysId != null && !"JVM_OOM".equals(sysId)){
                result.put("success", true);
            }else{
                result.put("success", false);
                result.put("response","JVM_OOM".equals(sysId) ? NmsUtil.GetString("webclient.notification.smpp.cannot.connect") : NmsUtil.GetString("webclient.notification.smpp.bind.failed"));
            }

            smsLogger.log("SMPPSMSManager.bind() :: SystemId =  " + sysId,1);
        }catch(Exception e){
            result.put("success", false);
            result.put("response", NmsUtil.GetString("webclient.notification.smpp.bind.response.exception"));
            smsLogger.log("Send SMPP SMS :: Exception while Submitting Bind and Getting response: "
                                                        + e.getLocalizedMessage(),1);
        }
        return result;
    }

    /*
    * Method to send SMS via SMPP Server
    *
    * @param Socket smppConnection
    * @param String number - Recipient Number
    * @param byte[] message - Message Content
    * @param String sourceAddr, int sourceAddrTon, int sourceAddrNpi - source address details
    * @param int destAddrTon, int destAddrNpi - destination address details
    *
    * @return java.util.Map - result of the SMS Sending
    */
    private Map submitMessage(Socket smppConnection, DataInputStream in, DataOutputStream out, String number, byte[] message, String sourceAddr, int sourceAddrTon, int sourceAddrNpi, int destAddrTon, int destAddrNpi)
    {
        Map resultMap = new HashMap();
        try{
            String messageId = null;
            
            // Initialize the buffer with the command length field
            bindOrSubmitBytes = new byte[4];
            requestlength = 4;

            assignLength(requestlength);

            // command id (submit_sm)
            append(4);

            // command status
            append(0);

            // sequence number
            append(sequenceNumber);
            sequenceNumber++;

            // Submit Request Body
            append("");
            // The casts keep only the low 8 bits, so TON and NPI settings must lie in the range 0
            // to 255.
            append((byte)sourceAddrTon);
            append((byte)sourceAddrNpi);
            append(sourceAddr);

            append((byte)destAddrTon);
            append((byte)destAddrNpi);

            // The leading empty string is the null-terminated service_type. The concatenation
            // turns a null number into the text "null", not an empty field.
            append("" + number + "");

            // esm_class
            append((byte) 0);
            // protocol_id
            append((byte) 0);
            // priority_flag
            append((byte) 3);
            // schedule_delivery_time
            append((byte) 0);
            // validity_period
            append((String) null);
            // registered_delivery
            append((byte) 0);
            // replace if present
            append((byte) 0);
            // data coding (UCS2)
            append((byte) 8);
            // sm default msg id
            append((byte) 0);

            // In this format, sm_length is one unsigned byte. Longer bodies use a zero sm_length
            // and put the text in a TLV: a 2-byte tag, a 2-byte length, then the value. For
            // example, 200 UCS2 characters make 400 bytes, which go to the TLV with length 0x0190.
            int messageByteLen = message.length;
            if (messageByteLen <= 254) {
                append((byte) messageByteLen);
                append(message);
            } else {
                // too long for short_message, send it in the message_payload TLV
                append((byte) 0x00);
                // The short cast limits the TLV length to 65535 bytes; larger messages would
                // produce a wrong length field.
                append(shortToBytes((short) 1060));
                append(shortToBytes((short) messageByteLen));
                append(message);
            }

            out.write(bindOrSubmitBytes);
            out.flush();

            messageId = processBindOrSubmitResponse(smppConnection, in, out);


            // Any non-null id counts as success, including the "Empty SystemID " placeholder and
            // the "JVM_OOM" sentinel.
            if (messageId != null)
            {
                resultMap.put("success", true);
            }else{
                resultMap.put("success", false);
                resultMap.put("response", NmsUtil.GetString("webclient.notification.smpp.submit.failed"));
            }
            smsLogger.log("SMPPSMSManager.submitMessage() :: MessageId = " + messageId,1);

        }catch(Exception e){
            resultMap.put("success", false);
            resultMap.put("response", NmsUtil.GetString("webclient.notification.smpp.submit.message.exception"));
            smsLogger.log("SMPPSMSManager.submitMessage() :: Exception while Submitting MSG and Gettting response : " + e.getLocalizedMessage(),1);
        }
        return resultMap;
    }

    /*
    * Method to UnBind from SMPP Server
    *
    * @param Socket smppConnection
    */
    private void unBind(Socket smppConnection,DataInputStream in, DataOutputStream out)
    {
        try
        {
            // Initialize the buffer with the command length field
            bindOrSubmitBytes = new byte[4];
            // unbind has a header only, so the final length is 16. Its response is never read; the
            // socket is closed right after the write.
            requestlength = 4;

            assignLength(requestlength);

            // command id (unbind)
            append(6);

            // command status
            append(0);

            // sequence number
            append(sequenceNumber);
            sequenceNumber++;

            out.write(bindOrSubmitBytes);
            out.flush();

        }catch(Exception e){
            smsLogger.log("SMPPSMSManager.unbind() :: Error in un binding SMPP connection.",1);
        }finally{
            try{
                // Closing in finally ensures the socket is released even when writing the unbind
                // fails.
                smppConnection.close();
            }catch(Exception e){}
        }
    }

    /*
    * Method to process the response for Bind or Send SMS Operations
    *
    * @param Socket smppConnection
    *
    * @returns String sysOrMsgId - system Id or message Id
    */
    private String processBindOrSubmitResponse(Socket smppConnection, DataInputStream in, DataOutputStream out)
    {
        int responseLength;
        int responseCommandId;
        int responseCommandStatus;
        int responseSequenceNumber;
        String sysOrMsgId = null;

        try
        {
            // Every read is limited by the 5050 ms SO_TIMEOUT set earlier. A timeout throws, is
            // caught below, and yields null, which counts as failure.
            responseLength = in.readInt();

            // Any length below 16 cannot hold the header. This also rejects negative lengths
            // before they reach the chunk size calculation.
            if(responseLength < 16)
            {
                throw new Exception("SMPPSMSManager.processBindOrSubmitResponse() ::  Response from Short Message Service Center (SMSC Server) should not less than 16 Byte. ");
            }

            responseCommandId = in.readInt();
            responseCommandStatus = in.readInt();
            responseSequenceNumber = in.readInt();

            smsLogger.log("SMPPSMSManager.processBindOrSubmitResponse() : responseLength = " + responseLength + " responseCommandId = " + responseCommandId + " responseCommandStatus = " + responseCommandStatus + " responseSequenceNumber = " + responseSequenceNumber,1);

            byte[] b = null;
            int unReadedLen = responseLength - 16;
            int totalReaded = 0;
            try{
                // the buffer grows only with the bytes actually received
                ByteArrayOutputStream received = new ByteArrayOutputStream();
                received.write(intToBytes(responseLength),0,4);
                received.write(intToBytes(responseCommandId),0,4);
                received.write(intToBytes(responseCommandStatus),0,4);
                received.write(intToBytes(responseSequenceNumber),0,4);

                // The chunk is at most 8 KB, so an oversized advertised length costs memory only
                // as bytes actually arrive. With exactly 16 bytes the chunk is empty and the loop
                // does not run.
                byte[] chunk = new byte[Math.min(unReadedLen, 8192)];
                synchronized(in)
                {
                    while (totalReaded < unReadedLen)
                    {
                        int len = in.read(chunk, 0, Math.min(chunk.length, unReadedLen - totalReaded));
                        // If the peer closes early, the loop stops and the length check below
                        // turns the short read into a failure.
                        if (len == -1)
                        {
                            break;
                        }
                        received.write(chunk, 0, len);
                        totalReaded += len;
                    }
                }
                b = received.toByteArray();
            }catch(OutOfMemoryError e){
                smsLogger.log("SMPPSMSManager.processBindOrSubitResponse() : OutOfMemoryError : Response Length : " + responseLength + ". Please verify the SMPP Settings or increase JVM heap space.",1);
                return "JVM_OOM";
            }

            if(totalReaded != unReadedLen)
            {
                throw new Exception("Send SMPP SMS :: Cannot read the mentioned length from the Response buffer.");
            }

            // The body is parsed only on success status, so an error response gives null, even
            // when it carries a body.
            if(responseLength > 16 && responseCommandStatus == 0x00000000)
            {
                sysOrMsgId = readCString(b);
            }

            // Some servers answer success with an empty id. A placeholder keeps that case from
            // being read as a failure.
            if (responseCommandStatus == 0x00000000 && sysOrMsgId == null)
            {
                smsLogger.log("SMPPSMSManager.processBindOrSubmitResponse() : responseCommandStatus is success but some SMPP Server sends Empty SystemID",1);
                sysOrMsgId = "Empty SystemID ";
            }

        }catch(Exception e){
            smsLogger.log("SMPPSMSManager.processBindOrSubitResponse() : Exception occured : " + e.getLocalizedMessage(),1);
        }
        return sysOrMsgId;
    }

    /*
    * Method to return String (Terminated with Zero Byte)
    *
    * @param byte[] bytes
    *
    * @return String val
    */
    private String readCString(byte bytes[])
    {
        int i = 16;
        // The scan assumes a zero byte follows index 16. A body with no terminator runs past the
        // array and throws, which the caller's catch turns into null.
        while(bytes[i] != 0x0) 
        {
           i++;
        }
        int length = i-16;
        if(length == 0)
        {
            return null;
        }
        // Decoding uses the platform default charset.
        String val = new String(bytes, 16, length);
         return val;
    }

    /*
    * Method to assign the Length to the ByteArray object
    *
    * @param int value - requestLength
    */
    private void assignLength(int value){
        byte[] intBytes = intToBytes(value);
        // Only the first four bytes are overwritten, so the header can be rewritten after the body
        // has been appended.
        System.arraycopy(intBytes, 0, bindOrSubmitBytes, 0, 4);
    }

    /*
    * Method to Change the short value to byte
    *
    * @param short value - short value
    *
    * @return byte[] shortBytes
    */
    private byte[] shortToBytes(short value){
        byte[] shortBytes = new byte[2];
        // The value is written big-endian, as SMPP requires. For example, 1060 becomes the bytes
        // 0x04 0x24.
        shortBytes[1] = (byte)(value & 0xff);
        shortBytes[0] = (byte)((value >> 8) & 0xff);
        return shortBytes;
    }

    /*
    * Method to Change the int value to byte
    *
    * @param int value
    *
    * @return byte[] intBytes
    */
    private byte[] intToBytes(int value){
        byte[] intBytes = new byte[4];
        // Integers are written big-endian, in network order. For example, 16 becomes 00 00 00 10.
        intBytes[0] = (byte)((value >> 24) & 0xff);
        intBytes[1] = (byte)((value >> 16) & 0xff);
        intBytes[2] = (byte)((value >> 8) & 0xff);
        intBytes[3] = (byte)(value & 0xff);
        return intBytes;
    }

    /*
    * Method to Change the int value to byte and append to the buffer
    *
    * @param int intValue
    *
    * @returns int - length of bindOrSubmitBytes
    */
    private int append(int intValue){
        return append(intToBytes(intValue));
    }

    /*
    * Method to copy the byte[] value to the main buffer (bindOrSubmitBytes)
    *
    * @param byte[] bytes - value to append
    * @param int offset - length to skip
    * @param int length - length to append
    *
    * @returns int - length of bindOrSubmitBytes
    */
    private int append(byte[] bytes, int offset, int length) 
    {
        int oldlen = requestlength;
        this.requestlength += length;

        // The array grows to exactly the required size on each append, so the total work grows
        // quadratically with the number of appends. That is acceptable for PDUs of this size.
        int newcap = (requestlength > bindOrSubmitBytes.length) ? requestlength : bindOrSubmitBytes.length;

        if (newcap > bindOrSubmitBytes.length) 
        {
          byte[] tmpbyte = new byte[newcap];
          System.arraycopy(bindOrSubmitBytes, 0, tmpbyte, 0, bindOrSubmitBytes.length);
          bindOrSubmitBytes = tmpbyte;
        }
        System.arraycopy(bytes, offset, bindOrSubmitBytes, oldlen, length);
        // command_length is updated after every append, so a buffer taken at any point carries its
        // true total length.
        assignLength(requestlength);
        return requestlength;
    }

    /*
    * Method to copy the byte[] value to the main buffer (bindOrSubmitBytes)
    *
    * @param byte[] bytes - value to append
    *
    * @return int - length of bindOrSubmitBytes
    */
    private int append(byte[] bytes) 
    {
        return append(bytes, 0, bytes.length);
    }

    /*
    * Method to Change the byte value to byte[] and append to the buffer
    *
    * @param byte b
    *
    * @return int - length of bindOrSubmitBytes
    */
    private int append(byte b) 
    {
        byte[] obj = new byte[1];
        obj[0] = b;
        return append(obj);
    }

   /*
    * Method to Change the String value to byte and append to the buffer
    *
    * @param String string
    * @param boolean nullTerminated - to add '0'
    *
    * @return int - length of bindOrSubmitBytes
    */
    private int append(String string, boolean nullTerminated) 
    {
        if (string != null) 
        {
          // Encoding uses the platform default charset. A null string still gets the terminator,
          // which is how the empty validity_period is written.
          append(string.getBytes());
        }

        if (nullTerminated)
        {
          append((byte) 0x00);
        }

        return requestlength;
    }

    /*
    * Method to append the NULL terminated String value
    *
    * @param String string
    *
    * @return int - length of bindOrSubmitBytes
    */
    private int append(String string)
    {
        return append(string, true); // default
    }
}
