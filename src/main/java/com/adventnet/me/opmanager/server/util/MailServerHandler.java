/*
 * Tests whether an SMTP server can be reached and logged into by building JavaMail session
 * properties from the given host, port, credentials, timeout and security mode, then opening and
 * closing an SMTP transport. getSSLTLSProperty turns the chosen mode into STARTTLS or implicit-SSL
 * properties, and getSMTPAuthenticator supplies credentials through an inner authenticator bound
 * to the lazily created singleton. The outcome is reported twice: as the boolean result and as a
 * readable message in the static failureReason, which callers read through getFailureReason after
 * the check. The static isTestWithoutTrust flag must be set before a check to affect its
 * certificate handling, and it stays set until changed.
 */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.management.log.LogMgr;
import com.adventnet.management.log.LogUser;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.service.tpiservice.handler.Office365TPIHandler;
import com.adventnet.nms.util.NmsUtil;

import java.text.MessageFormat;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.AuthenticationFailedException;
import javax.mail.Authenticator;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.net.ssl.SSLHandshakeException;

public class MailServerHandler {
    private static MailServerHandler handler = null;
    /**
     * Null after a successful check and a message after a failed one; it is static, so every
     * caller shares it and the most recent check decides its value.
     */
    private static String failureReason = "";
    private static boolean isTestWithoutTrust = false;
    
    private static LogUser notificationLogs =  LogMgr.getLogUser("NOTIFLOGS");
    /**
     * Read once when the class loads; when true, secured checks trust the server host by name
     * instead of installing the custom socket factory, unless isTestWithoutTrust is set.
     */
    private static Boolean trustAllByDefault = Boolean.parseBoolean(System.getProperty("mail.smtp.ssl.trustAllByDefault", "false"));  //for trusting all certificates
    /**
     * Null when the system property is unset, in which case TLS-mode checks add no protocol list.
     */
    private static String tlsprotocols = System.getProperty("mail.smtp.ssl.protocols");

    private void MailServerHandler() {

    }

    /**
     * Created on first call; SMTPAuthenticator instances need this object as their enclosing
     * instance.
     */
    public static MailServerHandler getInstance() {
        if (handler == null) {
            handler = new MailServerHandler();
        }
        return handler;
    }
    public static String getFailureReason() {
        return failureReason;
    }
    
    /**
     * Stays in effect for all later checks until called again with false.
     */
    public static void isTestWithoutTrust(boolean flag){
    	MailServerHandler.isTestWithoutTrust = flag;
    }

    /**
     * Settings id 1 is the primary server and id 2 the secondary.
     */
    public static Properties getPrimaryMailServer() {
        return RelationalMailServer.getInstance().getMailServerSettings(1);
    }

    public static Properties getSecondaryMailServer() {
        return RelationalMailServer.getInstance().getMailServerSettings(2);
    }

    /**
     * Same check with TLS and OAuth both off, so security depends only on isSecureMode.
     */
    public static boolean checkMailServer(String mailserver, String portStr, String userName, String password, boolean isSecureMode, String timeOut) {
        return checkMailServer(mailserver, portStr, userName, password, isSecureMode, timeOut, false, false);
    }
    public static boolean checkMailServer(String mailserver, String portStr, String userName, String password, boolean isSecureMode, String timeOut, boolean isTlsMode, boolean isOAuth) {
        // While this static override is set, every check reports success without opening a
        // connection and leaves failureReason untouched.
        if (Office365TPIHandler.mailServerOverride) {
            return true;
        }
        Session session = null;
        try {
            boolean requiresAuth = false;
            Properties props = new Properties();
            // timeOut is in seconds: "30" becomes "30000" milliseconds for both the read and
            // connect timeouts; a non-numeric value throws NumberFormatException, which the catch
            // blocks below do not handle.
            int n = Integer.parseInt(timeOut);
            String time = Integer.toString(n * 1000);
            props.put("mail.smtp.host", mailserver);
            props.put("mail.smtp.port", portStr);
            props.put("mail.debug", "true");
            props.put("mail.smtp.timeout", time);
            props.put("mail.smtp.connectiontimeout", time);
            // TLS takes precedence: with both isTlsMode and isSecureMode true the mode is "tls".
            getSSLTLSProperty(props, (isTlsMode ? "tls" : (isSecureMode ? "ssl" : "none")), portStr);
            Authenticator smtpAuth = null;
            // Authentication is turned on only when both the user name and the password are
            // non-blank; otherwise the connect is attempted anonymously with no authenticator.
            if (userName != null && userName.trim().length() > 0 && password != null && password.trim().length() > 0) {
                props.put("mail.smtp.auth", "true");
                if(isOAuth) {
                    // With XOAUTH2 the value passed as password is what the authenticator hands to
                    // the server as the token.
                    props.put("mail.smtp.auth.mechanisms", "XOAUTH2");
                }
                smtpAuth = getSMTPAuthenticator(userName, password);
                requiresAuth = true;
            } else {
                props.put("mail.smtp.auth", "false");
            }
            
            // Certificate handling applies only to secured modes; plain connections get neither
            // the trust entry nor the custom factory.
            if(isTlsMode || isSecureMode) {
            if(trustAllByDefault && !MailServerHandler.isTestWithoutTrust) {
                    props.put("mail.smtp.ssl.trust", mailserver);
                }
            else {
                    props.put("mail.smtp.ssl.socketFactory.class", "com.adventnet.me.opmanager.certificate.OPMSMTPSSLSocketFactory");
                }
            }

            if(isTlsMode && tlsprotocols != null ){
                    props.put("mail.smtp.ssl.protocols", tlsprotocols);
            } else if(isSecureMode) {
                // With the system property unset this yields "SSLv3 TLSv1"; in TLS mode with no
                // configured protocols nothing is added here.
                props.put("mail.smtp.ssl.protocols", "SSLv3 "+System.getProperty("mail.smtp.ssl.protocols", "TLSv1"));
            }
            session = Session.getInstance(props, smtpAuth);

            Transport transport = session.getTransport("smtp");

            // Connects with the host, port and authenticator carried by the session; failures
            // surface as the MessagingException subclasses handled below.
            transport.connect();
            if (transport.isConnected()) {
                transport.close();
                failureReason = null;
                return true;
            } else {
                transport.close();
                failureReason = "Unable to connect to the smtp server";
                return false;
            }
        } catch (AuthenticationFailedException ex) {
            ex.printStackTrace();
            // The message combines the localized auth-failure text, filled with the host name, and
            // a hint to check the user name.
            failureReason = MessageFormat.format(NmsUtil.GetString("webclient.admin.mailserver.authfailedfor"), mailserver) + ". " + NmsUtil.GetString("webclient.admin.mailserver.checkusername");
            return false;
        } catch (MessagingException mex) {
            mex.printStackTrace();
            MailServerHandler.notificationLogs.fail("Exception occured while sending mail", mex);
            Exception ex = mex;
            String cause = "";
            if (ex.getCause() != null) 
            	cause = ex.getCause().toString();
            String exMessage = "";
            if(ex.getMessage() != null) 
            	exMessage = ex.getMessage();
            // A certificate path failure during the handshake triggers an import of the server's
            // certificate, so a later check can pass, but this check still returns false.
            if(mex.getNextException() != null && mex.getNextException() instanceof SSLHandshakeException && cause.contains("PKIX path building failed")){
                failureReason = "5452 "+NmsUtil.GetString("webclient.mailserver.sslCertRequired");
                APIUtil.getInstance().importCertificate(mailserver, portStr);
                return false;
            }
            // Message patterns are tested in this order and the first match decides failureReason.
            if (exMessage.indexOf("Domain of sender") != -1) {
                failureReason = NmsUtil.GetString("webclient.admin.mailserver.invaliddomain");
                return false;
            } else if (exMessage.indexOf("port:") != -1) {
                failureReason = NmsUtil.GetString("webclient.admin.mailserver.invalidport");
                return false;
            } else if (exMessage.contains("response: -1") || exMessage.contains("Could not convert socket to TLS")) {
                failureReason = NmsUtil.GetString("webclient.mailserver.unabletoconnect")+"<br>"+exMessage;
                return false;
            } else if (cause.contains("Unrecognized SSL message, plaintext connection?")) {
                failureReason = NmsUtil.GetString("webclient.mailserver.unabletoconnect")+"<br>"+cause;
                return false;
            } else if (ex.getMessage().indexOf("Unknown SMTP host:") != -1) {
                failureReason = NmsUtil.GetString("webclient.admin.mailserver.unknownsmtphost");
                return false;
            } else if (ex.getMessage().indexOf("java.net.SocketTimeoutException") != -1) {
                failureReason = "Unable to send due to java.net.SocketTimeoutException";
                return false;
            } else {
                // Walks the chain of nested exceptions through getNextException; failureReason is
                // set only when a SendFailedException carrying invalid addresses appears, each one
                // overwriting the last, so otherwise the earlier value remains.
                do {
                    if (ex instanceof SendFailedException) {
                        SendFailedException sfex = (SendFailedException) ex;
                        Address[] invalid = sfex.getInvalidAddresses();
                        if ((invalid != null)) {
                            if ((invalid != null)) {
                                String invalidIds = "";
                                for (int i = 0; i < invalid.length; i++) {
                                    System.err.println("         "
                                            + invalid[i]);
                                    invalidIds += " " + invalid[i];
                                }
                                failureReason = NmsUtil.GetString("webclient.mailserver.error.cantsendmailsto") + invalidIds;
                            }

                        }
                    }
                } while (ex instanceof MessagingException && (ex = ((MessagingException) ex).getNextException()) != null);
            }
            return false;
        }
    }

    /**
     * Mode is trimmed and compared case-insensitively: "none" or "off" clears secure settings,
     * "tls" enables required STARTTLS, and any other value, such as "ssl", selects implicit SSL on
     * the given port.
     */
    public static void getSSLTLSProperty(Properties prop, String usetls, String port) {
        usetls = usetls.trim();
        if (usetls.equalsIgnoreCase("none") || usetls.equalsIgnoreCase("off")) {
            // Removes every key the other branches may have set, so a reused Properties object
            // carries nothing over from an earlier mode.
            prop.remove("mail.smtp.starttls.enable");
            prop.remove("mail.smtp.starttls.required");
            prop.remove("mail.smtp.ssl.enable");
            prop.remove("mail.smtps.socketFactory.port");
            prop.remove("mail.smtps.socketFactory.class");
            prop.remove("mail.smtps.socketFactory.fallback");
        } else if (usetls.equalsIgnoreCase("tls")) {
            prop.put("mail.smtp.starttls.enable", "true");
            prop.put("mail.smtp.starttls.required", "true");
            prop.remove("mail.smtps.socketFactory.port");
            prop.remove("mail.smtps.socketFactory.class");
            prop.remove("mail.smtps.socketFactory.fallback");
        } else {
            prop.put("mail.smtp.ssl.enable", "true");
            // The socket factory port is the same port string as the SMTP port.
            prop.put("mail.smtps.socketFactory.port", port);
            prop.put("mail.smtps.socketFactory.class",
                    "javax.net.ssl.SSLSocketFactory");
            prop.put("mail.smtps.socketFactory.fallback", "false");
            prop.remove("mail.smtp.starttls.enable");
        }

    }

    /**
     * A non-static inner class, so each instance is created through an enclosing
     * MailServerHandler, here the singleton.
     */
    public class SMTPAuthenticator extends Authenticator {

        String userN = null;
        String userPass = null;

        public SMTPAuthenticator(String userName, String pass) {
            userN = userName;
            userPass = pass;
        }

        @Override
        public PasswordAuthentication getPasswordAuthentication() {
            return new PasswordAuthentication(userN, userPass);
        }
    }

    /**
     * Returns null for a null or empty user name, and the Session is then created without an
     * authenticator.
     */
    public static SMTPAuthenticator getSMTPAuthenticator(String uName, String pass) {
        SMTPAuthenticator smtpAuth = null;
        if (uName != null && uName.length() > 0) {
            smtpAuth = MailServerHandler.getInstance().new SMTPAuthenticator(uName, pass);
        }
        return smtpAuth;
    }

}
