/* Stand-in for the host framework's Ftp client: an FTP session (commons-net FTPClient) with the
   framework's result codes: 0 done, -1 login refused, -3 timed out, -4 unknown host, -5 other
   failure (errorMessage tells it), a positive FTP reply code when the server refuses an operation. */
package com.adventnet.nms.appln.ftp.discovery.server;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

public class Ftp
{
    public String errorMessage = "";

    private final FTPClient client = new FTPClient();

    public int ftpConnect(String host, String user, String password, int timeoutMillis)
    {
        try {
            client.setConnectTimeout(timeoutMillis);
            client.setDefaultTimeout(timeoutMillis);
            client.connect(host);
            if (!FTPReply.isPositiveCompletion(client.getReplyCode())) {
                errorMessage = client.getReplyString();
                client.disconnect();
                return -5;
            }
            client.setSoTimeout(timeoutMillis);
            if (!client.login(user, password)) {
                errorMessage = client.getReplyString();
                return -1;
            }
            client.enterLocalPassiveMode();
            return 0;
        } catch (UnknownHostException e) {
            errorMessage = String.valueOf(e.getMessage());
            return -4;
        } catch (SocketTimeoutException e) {
            errorMessage = String.valueOf(e.getMessage());
            return -3;
        } catch (Exception e) {
            errorMessage = String.valueOf(e.getMessage());
            return -5;
        }
    }

    private int done(boolean ok)
    {
        return ok ? 0 : client.getReplyCode();
    }

    public int fileDelete(String path)
    {
        try {
            return done(client.deleteFile(path));
        } catch (Exception e) {
            errorMessage = String.valueOf(e.getMessage());
            return -5;
        }
    }

    public int fileRename(String from, String to)
    {
        try {
            return done(client.rename(from, to));
        } catch (Exception e) {
            errorMessage = String.valueOf(e.getMessage());
            return -5;
        }
    }

    /** Sends a local text file, its lines ended with the given separator; a failed transfer throws. */
    public int putAsciiFile(String localPath, String remotePath, String lineSeparator) throws IOException
    {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(localPath), StandardCharsets.UTF_8))) {
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = in.readLine()) != null) {
                sb.append(line).append(lineSeparator == null ? "\r\n" : lineSeparator);
            }
            client.setFileType(FTP.BINARY_FILE_TYPE);
            return done(client.storeFile(remotePath, new ByteArrayInputStream(sb.toString().getBytes(StandardCharsets.UTF_8))));
        }
    }

    /** The last reply of the server. */
    public String getReply()
    {
        String r = client.getReplyString();
        return r == null ? null : r.trim();
    }

    public String getReplyMessage()
    {
        return errorMessage;
    }

    public void close()
    {
        try {
            if (client.isConnected()) {
                client.logout();
                client.disconnect();
            }
        } catch (Exception e) {
            errorMessage = String.valueOf(e.getMessage());
        }
    }
}
