/* Stand-in for the host framework's SendEmail: the filter action and helper that send mail through
   the primary mail server of the settings (NmsUtil.mailServerDetailsHash, from the MailServer
   table) with JavaMail; the action's subject and message with the alarm's variables replaced, as
   the program's own actions do (OpmVariables). With no mail server set up, sending fails with an
   exception. */
package com.adventnet.nms.eventdb;

import com.adventnet.nms.alertdb.Alert;
import com.adventnet.nms.topodb.TableStore;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.server.util.OpmVariables;

import java.io.File;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.logging.Level;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class SendEmail extends FilterAction
{
    private static final long serialVersionUID = 1L;

    private boolean retryMailConnection;

    /** Whether a failed connection to the mail server is tried once more. */
    public void setRetryMailConnection(boolean retry)
    {
        retryMailConnection = retry;
    }

    /** Mails the alarm's message to the action's toAddress with its subject, the alarm's variables ($name) replaced. */
    public Alert runAction(Alert alert)
    {
        try {
            String to = props.getProperty("toAddress");
            OpmVariables variables = new OpmVariables(alert == null ? null : alert.getProperties());
            String subject = variables.replaceOpmVariables(props.getProperty("subject", alert == null ? "" : alert.getSource()));
            String message = variables.replaceOpmVariables(props.getProperty("message", alert == null ? "" : alert.getMessage()));
            sendMail(message, null, null, null, subject, to == null ? null : to.split(","), props.getProperty("fromAddress"), null);
        } catch (Exception e) {
            isErrorLogged = true;
            TableStore.LOG.log(Level.WARNING, "Mail of alarm " + (alert == null ? "" : alert.getEntity()), e);
        }
        return alert;
    }

    private static Properties server() throws Exception
    {
        Object s = NmsUtil.mailServerDetailsHash == null ? null : NmsUtil.mailServerDetailsHash.get(Integer.valueOf(1));
        if (!(s instanceof Properties) || ((Properties) s).getProperty("mailservername", "").length() == 0) {
            throw new Exception("No mail server is configured");
        }
        return (Properties) s;
    }

    public void sendMail(String message, String htmlMessage, String mailFormat, Properties headers, String subject,
        String[] toAddr, String fromAddress, String attachment) throws Exception
    {
        sendMail(message, htmlMessage, mailFormat, headers, subject, toAddr, null, fromAddress, attachment);
    }

    public void sendMail(String message, String htmlMessage, String mailFormat, Properties headers, String subject,
        String[] toAddr, String[] ccAddr, String fromAddress, String attachment) throws Exception
    {
        final Properties srv = server();
        String[] to = toAddr;
        if (to == null || to.length == 0) {
            String def = srv.getProperty("emailid", "");
            to = def.length() == 0 ? new String[0] : def.split(",");
        }
        if (to.length == 0) {
            throw new Exception("No recipient");
        }
        Properties mp = new Properties();
        mp.setProperty("mail.smtp.host", srv.getProperty("mailservername"));
        mp.setProperty("mail.smtp.port", srv.getProperty("mailserverport", "25"));
        String timeout = srv.getProperty("timeout", "");
        if (timeout.matches("[0-9]+")) {
            mp.setProperty("mail.smtp.connectiontimeout", String.valueOf(Long.parseLong(timeout) * 1000L));
            mp.setProperty("mail.smtp.timeout", String.valueOf(Long.parseLong(timeout) * 1000L));
        }
        // the program's loader (RelationalMailServer) gives both modes as "true" or "false"
        if ("true".equalsIgnoreCase(srv.getProperty("securemode", ""))) {
            mp.setProperty("mail.smtp.ssl.enable", "true");
        } else if ("true".equalsIgnoreCase(srv.getProperty("tlsMode", "false"))) {
            mp.setProperty("mail.smtp.starttls.enable", "true");
        }
        Authenticator auth = null;
        if ("yes".equalsIgnoreCase(srv.getProperty("requiresauth", "no")) || "true".equalsIgnoreCase(srv.getProperty("requiresauth", "no"))) {
            mp.setProperty("mail.smtp.auth", "true");
            auth = new Authenticator() {
                protected PasswordAuthentication getPasswordAuthentication()
                {
                    return new PasswordAuthentication(srv.getProperty("mailusername", ""), srv.getProperty("mailpassword", ""));
                }
            };
        }
        Session session = Session.getInstance(mp, auth);
        MimeMessage msg = new MimeMessage(session);
        String from = fromAddress != null && fromAddress.length() > 0 ? fromAddress : srv.getProperty("fromemailid", "");
        if (from.length() > 0) {
            msg.setFrom(new InternetAddress(from));
        }
        for (String t : to) {
            if (t != null && t.trim().length() > 0) {
                msg.addRecipient(Message.RecipientType.TO, new InternetAddress(t.trim()));
            }
        }
        if (ccAddr != null) {
            for (String c : ccAddr) {
                if (c != null && c.trim().length() > 0) {
                    msg.addRecipient(Message.RecipientType.CC, new InternetAddress(c.trim()));
                }
            }
        }
        if (headers != null) {
            for (Enumeration<?> en = headers.propertyNames(); en.hasMoreElements();) {
                String h = String.valueOf(en.nextElement());
                msg.addHeader(h, headers.getProperty(h));
            }
        }
        msg.setSubject(subject == null ? "" : subject, "UTF-8");
        msg.setSentDate(new Date());
        Multipart mpart = new MimeMultipart("mixed");
        boolean html = htmlMessage != null && htmlMessage.length() > 0 && !"PLAIN".equalsIgnoreCase(mailFormat);
        MimeBodyPart body = new MimeBodyPart();
        if (html) {
            body.setContent(htmlMessage, "text/html; charset=UTF-8");
        } else {
            body.setText(message == null ? "" : message, "UTF-8");
        }
        mpart.addBodyPart(body);
        if (attachment != null && attachment.length() > 0 && new File(attachment).exists()) {
            MimeBodyPart file = new MimeBodyPart();
            file.attachFile(new File(attachment));
            mpart.addBodyPart(file);
        }
        msg.setContent(mpart);
        try {
            Transport.send(msg);
        } catch (javax.mail.MessagingException me) {
            if (!retryMailConnection) {
                throw me;
            }
            Transport.send(msg);
        }
    }
}
