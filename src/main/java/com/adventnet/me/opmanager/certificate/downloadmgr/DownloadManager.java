/*
 * Fetches a URL into a local file in three stages: parsing the link, opening the connection (which
 * must answer 200 for http and https) and streaming the body to disk. Each stage maps its failures
 * to its own DownloadStatus code, and a status is returned instead of an exception being thrown,
 * so callers must check getStatus. Only SUCCESS carries no message. One lazily created instance is
 * shared, and it holds no per-call state.
 */
package com.adventnet.me.opmanager.certificate.downloadmgr;

import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

/**
 * Downloads files (the issuers' certificates) from http, https or ftp addresses into files of the
 * server, through the proxy the server is set to use.
 */
public class DownloadManager {

    /**
     * Milliseconds, used for both the connect and the read timeout: a stalled server ends as
     * CONNECTION_FAILED while the response is awaited, or as WRITE_FAILED while the body is
     * streamed.
     */
    private static final int TIMEOUT = 30000;

    private static DownloadManager instance = null;

    private DownloadManager() {
    }

    public static synchronized DownloadManager getInstance() {
        if (instance == null) {
            instance = new DownloadManager();
        }
        return instance;
    }

    /** Downloads the link into the file (replacing it); the status says how it went. */
    public DownloadStatus downloadFile(String link, String filePath) {
        URL url;
        try {
            // Null or blank links get the same INVALID_LINK status as malformed ones, only with a
            // different message.
            if (link == null || link.trim().length() == 0) {
                return new DownloadStatus(DownloadStatus.INVALID_LINK, "No address to download from", "webclient.certificate.download.invalidlink");
            }
            url = new URL(link.trim());
        } catch (MalformedURLException e) {
            return new DownloadStatus(DownloadStatus.INVALID_LINK, "Not a valid address: " + link, "webclient.certificate.download.invalidlink");
        }
        InputStream in;
        URLConnection connection;
        try {
            connection = url.openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            if (connection instanceof HttpURLConnection) {
                HttpURLConnection http = (HttpURLConnection) connection;
                // HttpURLConnection does not follow a redirect that changes protocol, so an http
                // link redirected to https reaches the check below as a 3xx code and ends as
                // HTTP_ERROR.
                http.setInstanceFollowRedirects(true);
                int code = http.getResponseCode();
                // Any code other than 200, including other 2xx codes, counts as a failure, and the
                // connection is released before returning.
                if (code != HttpURLConnection.HTTP_OK) {
                    http.disconnect();
                    return new DownloadStatus(DownloadStatus.HTTP_ERROR, "The server answered " + code + " " + http.getResponseMessage(), "webclient.certificate.download.httperror");
                }
            }
            in = connection.getInputStream();
        } catch (IOException e) {
            OpManagerLogger.printLog(2, "DownloadManager :: cannot connect to " + link + " : " + e);
            return new DownloadStatus(DownloadStatus.CONNECTION_FAILED, "Cannot connect to " + url.getHost() + ": " + e.getMessage(), "webclient.certificate.download.connectionfailed");
        }
        // The result of mkdirs is ignored; a directory that cannot be created shows up as
        // WRITE_FAILED when the FileOutputStream opens.
        File file = new File(filePath);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        // Declaring the already open stream as a resource closes it even when the file cannot be
        // opened; an existing file at filePath is truncated and overwritten.
        try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = input.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            OpManagerLogger.printLog(2, "DownloadManager :: cannot save " + link + " into " + filePath + " : " + e);
            return new DownloadStatus(DownloadStatus.WRITE_FAILED, "Cannot save the download: " + e.getMessage(), "webclient.certificate.download.writefailed");
        } finally {
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
        }
        return new DownloadStatus(DownloadStatus.SUCCESS, null, null);
    }
}
